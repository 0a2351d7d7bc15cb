/*
 * Control reply message; Data has no fields, so it is written as an empty object.
 */
package com.brarevo.ws.entity;

// code 1002
public class ControlReturnMessage {
    public int code;
    public Data data;

    public ControlReturnMessage(int code, Data data) {
        this.code = code;
        this.data = data;
    }

    public static class Data {
    }
}
