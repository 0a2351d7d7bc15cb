/*
 * Reply to an app version check: BaseResponse's code and message plus the details of the published
 * version, which Gson fills into public fields.
 */
package com.brarevo.http.entity;

public class CheckAppVersionResponse extends BaseResponse {
    public String versioncode;
    public String versionname;
    public String originalname;
    // 1表示强制更新
    public int necessary;
    public String remark;
    public String appsize;
    public String createDate;
    /**
     * Has no getter; callers read the field itself, and toString includes it.
     */
    public String resourceurl;

    public String getVersioncode() {
        return versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getOriginalname() {
        return originalname;
    }

    /**
     * A reply without this key leaves it at 0, which is not the forced-update value.
     */
    public int getNecessary() {
        return necessary;
    }

    public String getRemark() {
        return remark;
    }

    public String getAppsize() {
        return appsize;
    }

    public String getCreateDate() {
        return createDate;
    }

    /**
     * Lists only what decides an update; remark, size, date and original name are left out.
     */
    @Override
    public String toString() {
        return "CheckAppVersionResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", versioncode='" + versioncode + '\'' +
                ", versionname='" + versionname + '\'' +
                ", necessary=" + necessary +
                ", resourceurl='" + resourceurl + '\'' +
                '}';
    }
}
