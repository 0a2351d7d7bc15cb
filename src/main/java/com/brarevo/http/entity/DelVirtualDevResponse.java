/*
 * Delete result: BaseResponse code/msg plus the affected virtualId.
 */
package com.brarevo.http.entity;

public class DelVirtualDevResponse extends BaseResponse {
    public String virtualId;

    public DelVirtualDevResponse(String code, String msg, String virtualId) {
        super(code, msg);
        this.virtualId = virtualId;
    }

    public DelVirtualDevResponse() {
    }
}
