package com.brarevo.ws;

public class WsConfig {
    /**
     * Value is 51 seconds. ConnectSubscriber pings every readTimeout - 1 seconds, which is 50.
     */
    public static int readTimeout = 3 + 48;   // 读超时, 0 : infinite timeout, 单位 second
    public static int connectTimeout = 10;  // 连接超时, 0 : infinite timeout, 单位 second
    public static int retryInterval = 1;      // 重连前的等待时间, 单位 second
}
