/*
 * Request body for adding a virtual device; Gson writes each public field under its exact name, so
 * renaming a field changes the JSON key.
 */
package com.brarevo.http.entity;

public class AddVirtualDevRequest {
    public String id;
    public String token;
    public String deviceid;
    public String name;
    public String modelno;
    public String devicetype;
    public String remark;
    public String sortno;
    public String ext1;
    public String ext2;
    public String brand;
    public String codeid;
    public String codetype;
}
