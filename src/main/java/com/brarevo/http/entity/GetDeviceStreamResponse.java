/*
 * Reply with a device's feed id, its online flag and the current value and time of each stream.
 */
package com.brarevo.http.entity;

import java.util.List;

public class GetDeviceStreamResponse extends BaseResponse {
    public Result result;

    public static class Result {
        public long feed_id;
        public boolean onLine;
        public List<Stream> streams;

        /**
         * The JSON key is onLine; this getter only gives it a different name.
         */
        public boolean isOnline() {
            return onLine;
        }
    }

    public static class Stream {
        public String stream_id;
        public String current_value;
        public String at;
    }
}
