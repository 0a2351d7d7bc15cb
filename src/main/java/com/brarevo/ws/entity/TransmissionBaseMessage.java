/*
 * Outgoing message built from a code and a data string that is already encoded.
 */
package com.brarevo.ws.entity;

public class TransmissionBaseMessage {
    public int code;
    public String data;

    public TransmissionBaseMessage(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
