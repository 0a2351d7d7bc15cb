/*
 * Maps JSON "resultlist" to keyDataList of IrcDeviceKeyInfo.
 */
package com.brarevo.http.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetVirDevKeyDataListResponse extends BaseResponse {
    @SerializedName("resultlist")
    public List<IrcDeviceKeyInfo> keyDataList;
}
