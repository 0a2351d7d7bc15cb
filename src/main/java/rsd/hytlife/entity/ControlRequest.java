/*
 * JSON body of a control call: fixed type "control", the target deviceId, and switch1 sent under
 * the key "switch".
 */
package rsd.hytlife.entity;

import com.google.gson.annotations.SerializedName;

public class ControlRequest {
    public String type = "control";
    public String deviceId;
    @SerializedName(value = "switch")
    public int switch1;

    public ControlRequest(String deviceId, int switch1) {
        this.deviceId = deviceId;
        this.switch1 = switch1;
    }
}
