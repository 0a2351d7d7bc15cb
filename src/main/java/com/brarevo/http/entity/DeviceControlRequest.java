/*
 * Request body that sends a list of stream commands to the device named by a numeric feed id. Gson
 * writes the nested Command objects as a JSON array.
 */
package com.brarevo.http.entity;

import java.util.List;

public class DeviceControlRequest {
    public long feedid;
    /**
     * Any List works, such as one from ListBuilder; with the default Gson a null list is left out
     * of the JSON.
     */
    public List<Command> commands;

    public DeviceControlRequest(long feedid, List<Command> commands) {
        this.feedid = feedid;
        this.commands = commands;
    }

    /**
     * Prints the list through Command.toString, so logs show each stream id and its value.
     */
    @Override
    public String toString() {
        return "DeviceControlRequest{" +
                "feedid=" + feedid +
                ", commands=" + commands +
                '}';
    }

    /**
     * One write to a data stream: its id and the value, both sent as strings.
     */
    public static class Command {
        public String stream_id;
        public String value;

        public Command(String stream_id, String value) {
            this.stream_id = stream_id;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Command{" +
                    "stream_id='" + stream_id + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
