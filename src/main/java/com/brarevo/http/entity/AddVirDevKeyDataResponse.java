/*
 * Response for adding key data: JSON "result" maps to keyDataId.
 */
package com.brarevo.http.entity;

import com.google.gson.annotations.SerializedName;

public class AddVirDevKeyDataResponse extends BaseResponse{

    @SerializedName("result")
    public String keyDataId;
}
