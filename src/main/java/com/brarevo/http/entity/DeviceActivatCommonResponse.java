/*
 * Reply type whose subclasses must supply a result string, a feed id, an id and an access key.
 */
package com.brarevo.http.entity;

public abstract class DeviceActivatCommonResponse extends BaseResponse {

    protected abstract String getResultStr();

    public abstract int getFeed_id();

    public abstract String getId();

    public abstract String getAccessKey();
}
