// Stand-in for iFlytek ys-core's JsonObjectParser: turns one JSON object into an item.
package com.iflytek.ys.core.util.json;

import org.json.JSONObject;

public abstract class JsonObjectParser<T> {
    protected abstract T parseObject(JSONObject jsonObject);
}
