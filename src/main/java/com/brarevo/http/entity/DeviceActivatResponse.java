/*
 * Activation reply whose payload sits in the nested Result. It overrides the accessors of
 * DeviceActivatCommonResponse so that callers read feed id, id and access key without handling
 * result themselves. Each accessor falls back to 0 or null when result is absent.
 */
package com.brarevo.http.entity;

public class DeviceActivatResponse extends DeviceActivatCommonResponse {
    public Result result;

    @Override
    public String toString() {
        return "DeviceActivatResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", result=" + result +
                '}';
    }


    /**
     * Field names are the JSON keys, e.g. feed_id and access_key keep their underscores.
     */
    public static class Result {

        public String id;
        public long creater;
        public long updater;
        public String createtime;
        public String updatetime;
        public int feed_id;
        public String access_key;
        public String brand;
        public String model;
        public String device;
        public String type;
        public String uuid;
        public String mac;

        @Override
        public String toString() {
            return "ShareItem{" +
                    "id='" + id + '\'' +
                    ", creater=" + creater +
                    ", updater=" + updater +
                    ", createtime='" + createtime + '\'' +
                    ", updatetime='" + updatetime + '\'' +
                    ", feed_id=" + feed_id +
                    ", access_key='" + access_key + '\'' +
                    ", brand='" + brand + '\'' +
                    ", model='" + model + '\'' +
                    ", device='" + device + '\'' +
                    ", type='" + type + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", mac='" + mac + '\'' +
                    '}';
        }
    }

    /**
     * Returns null instead of throwing when the reply had no result object.
     */
    @Override
    protected String getResultStr() {
        return result != null ? result.toString() : null;
    }

    /**
     * 0 means "no result", so callers cannot tell a missing result from a feed id that really is
     * 0.
     */
    @Override
    public int getFeed_id() {
        return result != null ? result.feed_id : 0;
    }

    @Override
    public String getId() {
        return result != null ? result.id : null;
    }

    @Override
    public String getAccessKey() {
        return result != null ? result.access_key : null;
    }
}
