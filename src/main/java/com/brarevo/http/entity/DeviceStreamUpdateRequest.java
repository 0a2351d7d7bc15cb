/*
 * Body that carries a feed id plus a names/orders map already turned into a JSON string with
 * GsonUtils.
 */
package com.brarevo.http.entity;

import java.util.Map;

public class DeviceStreamUpdateRequest {
    public long feedid;
    // map序列化成的json字符串，map为null时为空串
    public String namesorders;

    /**
     * The two constructors take their arguments in opposite order because Map<Integer, String> and
     * Map<String, String> erase to the same type, so two (long, Map) overloads would not compile.
     * With Gson, {1="a"} becomes the string {"1":"a"}.
     */
    public DeviceStreamUpdateRequest(long feedId, Map<Integer, String> namesOrdersMap) {
        this.feedid = feedId;
        this.namesorders = namesOrdersMap == null ? "" : GsonUtils.parseObjectToJsonString(namesOrdersMap);
    }

    public DeviceStreamUpdateRequest(Map<String, String> namesOrdersMap, long feedid) {
        this.feedid = feedid;
        this.namesorders = namesOrdersMap == null ? "" : GsonUtils.parseObjectToJsonString(namesOrdersMap);
    }

    @Override
    public String toString() {
        return "DeviceStreamUpdateRequest{" +
                "feedid=" + feedid +
                ", namesorders='" + namesorders + '\'' +
                '}';
    }
}
