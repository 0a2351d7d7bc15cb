/*
 * Reply listing the devices bound to a user, as a list of flat Result records. Each record carries
 * both the device's own ids and its parent ids (pDeviceId, pFeedId), access data, online state and
 * a message-receive time window. toString on both levels prints every field, so logging a response
 * writes out accessKey and directpwd as well.
 */
package com.brarevo.http.entity;

import java.util.List;

public class DeviceCustomerbindlistResponse extends BaseResponse {

    /**
     * Stays null when the reply has no "resultlist" key; toString then prints "null".
     */
    public List<Result> resultlist;

    @Override
    public String toString() {
        return "DeviceCustomerbindlistResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", resultlist=" + resultlist +
                '}';
    }

    public static class Result {
        public String id;
        /**
         * creater, customerId, mainSubType, msgreceive and weekvalid are int while the feed ids
         * are long; a value above 2147483647 in an int field makes Gson fail the whole parse.
         */
        public int creater;
        public int customerId;
        public String phone;
        public String deviceId;
        public long feedId;
        public String deviceName;
        public String accessKey;
        public String device;
        public int mainSubType;
        public String uuid;
        public String model;
        public String brand;
        public String accesspermission;
        public String servertime;
        public String source;
        public String directuser;
        public String directpwd;
        public String ext1;
        public String ext2;
        public String ext3;
        public String pDeviceId;
        public long pFeedId;
        public boolean onLine;
        public int msgreceive;
        public String timebegin;
        public String timeend;
        public String datebegin;
        public String dateend;
        public int weekvalid;


        @Override
        public String toString() {
            return "Result{" +
                    "id='" + id + '\'' +
                    ", creater=" + creater +
                    ", customerId=" + customerId +
                    ", phone='" + phone + '\'' +
                    ", deviceId='" + deviceId + '\'' +
                    ", feedId=" + feedId +
                    ", deviceName='" + deviceName + '\'' +
                    ", accessKey='" + accessKey + '\'' +
                    ", device='" + device + '\'' +
                    ", mainSubType=" + mainSubType +
                    ", uuid='" + uuid + '\'' +
                    ", model='" + model + '\'' +
                    ", brand='" + brand + '\'' +
                    ", accesspermission='" + accesspermission + '\'' +
                    ", servertime='" + servertime + '\'' +
                    ", source='" + source + '\'' +
                    ", directuser='" + directuser + '\'' +
                    ", directpwd='" + directpwd + '\'' +
                    ", ext1='" + ext1 + '\'' +
                    ", ext2='" + ext2 + '\'' +
                    ", ext3='" + ext3 + '\'' +
                    ", pDeviceId='" + pDeviceId + '\'' +
                    ", pFeedId=" + pFeedId +
                    ", onLine=" + onLine +
                    ", msgreceive=" + msgreceive +
                    ", timebegin='" + timebegin + '\'' +
                    ", timeend='" + timeend + '\'' +
                    ", datebegin='" + datebegin + '\'' +
                    ", dateend='" + dateend + '\'' +
                    ", weekvalid=" + weekvalid +
                    '}';
        }
    }


}
