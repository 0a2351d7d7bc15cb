/*
 * Ping sent on the socket; Gson writes only the preset code.
 */
package com.brarevo.ws.entity;

/**
 * ping 消息, code 1001
 */
public class PingMessage {
    public int code = 1001;
}
