/*
 * Fluent builder for the JSON objects JsNotifier sends; each putParam adds one key and returns the
 * same builder.
 */
package com.iflytek.voiceplatform.response;

import com.iflytek.ys.core.util.log.Logging;
import com.iflytek.ys.core.util.string.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParamBuilder {

    private JSONObject params;

    private JsonParamBuilder() {
        params = new JSONObject();
    }

    public static JsonParamBuilder create() {
        return new JsonParamBuilder();
    }

    public JsonParamBuilder putParam(String key, String... value) {
        // An empty key or an absent value list changes nothing.
        if (StringUtils.isEmpty(key) || value == null || value.length <= 0) {
            Logging.d("JsonCustomParam", "setParam()| param is empty");
            return this;
        }

        Object valObj;
        // One value is stored as it is and several as a JSONArray, so putParam("ids","a","b")
        // gives {"ids":["a","b"]}. A single null value removes the key, because JSONObject.put
        // with null does so.
        if (value.length == 1) {
            valObj = value[0];
        } else {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < value.length; i++) {
                jsonArray.put(value[i]);
            }
            valObj = jsonArray;
        }

        try {
            params.put(key, valObj);
        } catch (Exception e) {
            Logging.d("JsonCustomParam", "setParam()| error happed");
        }
        return this;
    }

    /**
     * Returns the live object, not a copy, so later putParam calls still change it.
     */
    public JSONObject getParams() {
        return params;
    }
}
