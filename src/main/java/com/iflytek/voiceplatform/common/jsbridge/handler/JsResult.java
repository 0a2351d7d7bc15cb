/*
 * An immutable pair of code and message; toJson builds it with JsonParamBuilder under the keys
 * code and message, and the bridge hands that string to the page.
 */
package com.iflytek.voiceplatform.common.jsbridge.handler;

import com.iflytek.voiceplatform.response.JsonParamBuilder;

/**
 * Js result: returned to the page as JSON
 */
public class JsResult {
    private final String code;
    private final String message;

    public JsResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String toJson() {
        return JsonParamBuilder.create().putParam("code", code).putParam("message", message)
                .getParams().toString();
    }
}
