/*
 * Gson-mapped reply to a discovery call: beyond the inherited code and msg, result holds one
 * Result per device with its type, zone, icon, id, name and a Properties block of online and
 * switch state.
 */
package rsd.hytlife.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiscoveryResponse extends BaseResponse {
    public static final String deviceType_outlet = "outlet";
    public static final int switch_open = 1;
    public static final int switch_close = 0;
    /**
     * Null when the JSON has no result field, since the field has no initializer and Gson leaves
     * missing fields unset.
     */
    public List<Result> result;

    @Override
    public String toString() {
        return "DiscoveryResponse{" +
                "result=" + result +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    public static class Result {
        public String deviceType;
        public String zone;
        public Properties properties;
        public String icon;
        public String deviceId;
        public String deviceName;

        @Override
        public String toString() {
            return "Result{" +
                    "deviceType='" + deviceType + '\'' +
                    ", zone='" + zone + '\'' +
                    ", icon='" + icon + '\'' +
                    ", deviceId='" + deviceId + '\'' +
                    ", deviceName='" + deviceName + '\'' +
                    ", properties=" + properties +
                    '}';
        }
    }

    public static class Properties {
        public int online;
        @SerializedName(value = "switch")
        public int switch1;

        @Override
        public String toString() {
            return "Properties{" +
                    "online=" + online +
                    ", switch1=" + switch1 +
                    '}';
        }
    }
}
