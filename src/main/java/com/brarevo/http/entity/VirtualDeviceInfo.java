/*
 * One virtual device as read from GetVirtualDevListResponse; keys are camelCase here, unlike the
 * lowercase keys of AddVirtualDevRequest, and sortNo is a number.
 */
package com.brarevo.http.entity;

public class VirtualDeviceInfo {
    public String id;
    public String deviceId;
    public String name;
    public String modelNo;
    // 1 电视，2 空调，3/4 机顶盒，5 投影仪
    public String deviceType;
    public String remark;
    public int sortNo;
    public String ext1;
    public String ext2;
    public String brand;
    public String codeId;
    public String codeType;
}
