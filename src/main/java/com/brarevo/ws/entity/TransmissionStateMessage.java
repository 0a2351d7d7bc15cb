/*
 * Data point report: the feed id of the reporting device and, for each stream, a list of values
 * with their times.
 */
package com.brarevo.ws.entity;

import java.util.List;

// code 1005, 内层 code 103: 设备数据点上报
public class TransmissionStateMessage {
    public int code;
    public Data data;

    public TransmissionStateMessage(int code, Data data) {
        this.code = code;
        this.data = data;
    }

    public static class Data {
        public Device device;
        public List<Streams> streams;
    }

    public static class Device {
        public long feed_id;
    }

    public static class Streams {
        public String stream_id;
        /**
         * A stream may carry several data points in one message; values and times stay strings.
         */
        public List<Datapoints> datapoints;
    }

    public static class Datapoints {
        public String value;
        public String at;
    }
}
