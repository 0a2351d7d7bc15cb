/*
 * Body for deleting timers; ids is built through ListBuilder from the single id.
 */
package com.brarevo.http.entity;

import java.util.List;

public class DeviceTimeDelRequest {
    public long feed_id;
    // 定时任务ID
    public List<Integer> ids;

    public DeviceTimeDelRequest(long feed_id, int id) {
        this.feed_id = feed_id;
        this.ids = new ListBuilder<Integer>().add(id).build();
    }

    @Override
    public String toString() {
        return "DeviceTimeDelRequest{" +
                "feed_id=" + feed_id +
                ", ids=" + ids +
                '}';
    }
}
