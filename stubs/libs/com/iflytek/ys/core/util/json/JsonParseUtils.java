// Stand-in for iFlytek ys-core's JsonParseUtils.
package com.iflytek.ys.core.util.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonParseUtils {
    /** The objects of the array under key, each through parser; empty if there is no such array. */
    public static <T> List<T> parseList(JSONObject json, String key, JsonObjectParser<T> parser) {
        List<T> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(parser.parseObject(item));
            }
        }
        return list;
    }
}
