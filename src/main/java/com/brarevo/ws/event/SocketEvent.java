package com.brarevo.ws.event;

import c.f;

import okhttp3.ac;
import okhttp3.ag;

public class SocketEvent {

    // 1 打开, 2 文本消息, 3 二进制消息, 4 关闭中, 5 已关闭或失败, 7 重新连接
    public int type;
    public ag webSocket;
    public ac response;
    public Throwable error;
    public String text;
    public f bytes;
    /**
     * Filled later by parseTextMessage for type 2 events. It stays null if parsing fails.
     */
    public Object data;
    public int code;
    public String reason;

    public SocketEvent(int type) {
        this.type = type;
    }

    public SocketEvent(int type, ag webSocket, ac response) {
        this.type = type;
        this.webSocket = webSocket;
        this.response = response;
    }

    public SocketEvent(int type, ag webSocket, Throwable error, ac response) {
        this.type = type;
        this.webSocket = webSocket;
        this.error = error;
        this.response = response;
    }

    public SocketEvent(int type, ag webSocket, String text) {
        this.type = type;
        this.webSocket = webSocket;
        this.text = text;
    }

    public SocketEvent(int type, ag webSocket, f bytes) {
        this.type = type;
        this.webSocket = webSocket;
        this.bytes = bytes;
    }

    /**
     * Used for types 4 and 5 after a close. A failure also uses type 5, but with error and
     * response set instead.
     */
    public SocketEvent(int type, ag webSocket, int code, String reason) {
        this.type = type;
        this.webSocket = webSocket;
        this.code = code;
        this.reason = reason;
    }
}
