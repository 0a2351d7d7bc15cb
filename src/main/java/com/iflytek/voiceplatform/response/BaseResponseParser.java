/*
 * Builds a BaseResponse from the reply's nested base object.
 */
package com.iflytek.voiceplatform.response;

import org.json.JSONObject;

public class BaseResponseParser {
    public static BaseResponse parse(JSONObject json) {
        if (null == json) return null;
        JSONObject baseObj = json.optJSONObject("base");
        // Returns null when the reply or its base object is missing; missing codes become empty
        // strings.
        if (null == baseObj) return null;
        BaseResponse response = new BaseResponse();
        response.setRetCode(baseObj.optString("ret_code"));
        response.setRetDesc(baseObj.optString("ret_desc"));
        return response;
    }
}
