/*
 * Body holding a one-element feedids list built from the constructor's feed id.
 */
package com.brarevo.http.entity;

import java.util.ArrayList;
import java.util.List;

public class DeviceSoftversionQueryRequest {
    List<Long> feedids = new ArrayList<>();

    public DeviceSoftversionQueryRequest(long feedid) {
        this.feedids.add(feedid);
    }

    @Override
    public String toString() {
        return "DeviceSoftversionQueryRequest{" +
                "feedids=" + feedids +
                '}';
    }
}
