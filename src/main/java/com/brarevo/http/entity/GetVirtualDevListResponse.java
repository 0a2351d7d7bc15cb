/*
 * Reply whose resultlist holds VirtualDeviceInfo entries; it stays null when the key is absent.
 */
package com.brarevo.http.entity;

import java.util.List;

public class GetVirtualDevListResponse extends BaseResponse {
    public List<VirtualDeviceInfo> resultlist;
}
