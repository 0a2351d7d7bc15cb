/*
 * Mutable record of one WebSocket callback as it passes through SocketClient's stream. type
 * decides which fields matter; each constructor fills only those of its kind and leaves the rest
 * null or 0.
 */
package com.brarevo.ws.event;

import okio.ByteString;

import okhttp3.Response;
import okhttp3.WebSocket;

public class SocketEvent {

    // 1 打开, 2 文本消息, 3 二进制消息, 4 关闭中, 5 已关闭或失败, 7 重新连接
    public int type;
    public WebSocket webSocket;
    public Response response;
    public Throwable error;
    public String text;
    public ByteString bytes;
    /**
     * Set only for text events, by parseTextMessage; null otherwise or when decoding fails.
     */
    public Object data;
    /**
     * Close status for types 4 and 5 from the close callbacks; 0 for a failure event, which
     * carries error instead.
     */
    public int code;
    public String reason;

    public SocketEvent(int type) {
        this.type = type;
    }

    public SocketEvent(int type, WebSocket webSocket, Response response) {
        this.type = type;
        this.webSocket = webSocket;
        this.response = response;
    }

    public SocketEvent(int type, WebSocket webSocket, Throwable error, Response response) {
        this.type = type;
        this.webSocket = webSocket;
        this.error = error;
        this.response = response;
    }

    public SocketEvent(int type, WebSocket webSocket, String text) {
        this.type = type;
        this.webSocket = webSocket;
        this.text = text;
    }

    public SocketEvent(int type, WebSocket webSocket, ByteString bytes) {
        this.type = type;
        this.webSocket = webSocket;
        this.bytes = bytes;
    }

    public SocketEvent(int type, WebSocket webSocket, int code, String reason) {
        this.type = type;
        this.webSocket = webSocket;
        this.code = code;
        this.reason = reason;
    }
}
