/*
 * Timer list reply that must be parsed in two passes. Gson fills streams as a raw JSON string.
 * Calling secondParse afterwards decodes each result's streams into streamList. Until it is
 * called, streamList stays null.
 */
package com.brarevo.http.entity;

import java.util.List;

public class DeviceTimeGetResponse extends BaseResponse {
    public List<Result> resultlist;

    public static class Result {
        public int id;
        public long feed_id;
        public int type;
        public int state;
        public int synchronState;
        public String streams;// json
        public List<Stream> streamList;//非bean字段,可供解析后加载
        public String expression;

        /**
         * If streams is empty, or cannot be parsed as an array (parseJsonArray returns null),
         * streamList stays null. For example, [{"stream_id":"s1","value":"1"}] gives one Stream
         * with stream_id s1.
         */
        public void secondParse() {
            if (TextUtils.isEmpty(streams)) {
                return;
            }
            streamList = GsonUtils.parseJsonArray(Stream.class, streams);
        }

        @Override
        public String toString() {
            return "Result{" +
                    "id=" + id +
                    ", feed_id=" + feed_id +
                    ", type=" + type +
                    ", state=" + state +
                    ", synchronState=" + synchronState +
                    ", expression='" + expression + '\'' +
                    ", streams='" + streams + '\'' +
                    ", streamList=" + streamList +
                    '}';
        }
    }

    /**
     * A null or empty list returns at once, and null entries are skipped, so a partial list does
     * not throw.
     */
    public void secondParse() {
        if (resultlist == null || resultlist.isEmpty()) {
            return;
        }
        for (Result re : resultlist) {
            if (re == null) {
                continue;
            }
            re.secondParse();
        }
    }

    public static class Stream {
        public String stream_id;
        public String value;

        @Override
        public String toString() {
            return "Stream{" +
                    "stream_id='" + stream_id + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "DeviceTimeGetResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", resultlist=" + resultlist +
                '}';
    }
}
