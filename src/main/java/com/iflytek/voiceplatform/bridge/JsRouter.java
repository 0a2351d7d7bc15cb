/*
 * Maps an action name from the JS bridge to the matching JsMethods call, passing the raw JSON
 * string through unchanged. Matching is exact and case-sensitive. A null or unknown action calls
 * nothing and yields an Error result, while a match yields OK even when the method ignored bad
 * arguments.
 */
package com.iflytek.voiceplatform.bridge;

import android.content.Context;

import com.iflytek.voiceplatform.common.jsbridge.JsBridge;
import com.iflytek.voiceplatform.common.jsbridge.handler.JsHandler;
import com.iflytek.voiceplatform.common.jsbridge.handler.JsResult;

/**
 * Js router
 */
class JsRouter implements JsHandler {

    private JsMethods jsMethods;

    JsRouter(JsMethods jsMethods) {
        this.jsMethods = jsMethods;
    }

    @Override
    public JsResult route(String action, String jsonParams) {
        boolean match = false;

        if ("getInitParam".equals(action)) {
            jsMethods.getInitParam(jsonParams);
            match = true;
        } else if ("startRecord".equals(action)) {
            jsMethods.startRecord(jsonParams);
            match = true;
        } else if ("stopRecord".equals(action)) {
            jsMethods.stopRecord(jsonParams);
            match = true;
        } else if ("playAudio".equals(action)) {
            jsMethods.playAudio(jsonParams);
            match = true;
        } else if ("stopPlay".equals(action)) {
            jsMethods.stopPlay(jsonParams);
            match = true;
        } else if ("uploadFile".equals(action)) {
            jsMethods.uploadFile(jsonParams);
            match = true;
        } else if ("trainFinish".equals(action)) {
            jsMethods.trainFinish(jsonParams);
            match = true;
        } else if ("trainError".equals(action)) {
            jsMethods.trainError(jsonParams);
            match = true;
        } else if ("pageFinish".equals(action)) {
            jsMethods.pageFinish(jsonParams);
            match = true;
        }

        // The result reports only whether an action name matched, not whether the call succeeded.
        return match ? new JsResult("OK", "handled") : new JsResult("Error",
                "action not match");
    }

    /**
     * Routing depends only on the JsMethods given at construction, so nothing is set up here.
     */
    @Override
    public void init(Context context, JsBridge bridge) {
    }

}
