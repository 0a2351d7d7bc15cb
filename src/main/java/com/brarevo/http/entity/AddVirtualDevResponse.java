/*
 * Reads JSON "id" into virtualDevId on top of BaseResponse.
 */
package com.brarevo.http.entity;

import com.google.gson.annotations.SerializedName;

public class AddVirtualDevResponse extends BaseResponse {
    @SerializedName("id")
    public String virtualDevId;
}
