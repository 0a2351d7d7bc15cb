package com.brarevo.ws;

import a.a.n;

import com.b.a.e;

import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.x;

/**
 * Holds the shared connection settings. Subclasses supply logging, the retry wait and the event
 * scheduler.
 */
public abstract class WsClientBase {
    public final e gson;
    public final x client;
    public final aa request;
    public final long pingInterval;
    public final TimeUnit timeUnit;

    /**
     * connectTimeout and readTimeout are always applied in seconds. timeUnit only describes
     * pingInterval.
     */
    public WsClientBase(e gson, String url, long connectTimeout, long readTimeout, long pingInterval, TimeUnit timeUnit) {
        this(gson, new x.a_2()
                        .a(connectTimeout, TimeUnit.SECONDS)
                        .b(readTimeout, TimeUnit.SECONDS).a(),
                new aa.a_2()
                        .a().a(url)
                        .b("Sec-WebSocket-Protocol", "chat").b(),
                pingInterval, timeUnit);
    }

    public WsClientBase(e gson, x client, aa request, long pingInterval, TimeUnit timeUnit) {
        this.gson = gson;
        this.client = client;
        this.request = request;
        this.pingInterval = pingInterval;
        this.timeUnit = timeUnit;
    }

    public abstract void logMessage(String msg);

    public abstract void logError(String msg, Throwable error);

    /**
     * The argument is in milliseconds, converted from pingInterval by the caller.
     */
    public abstract void waitBeforeRetry(long milliseconds);

    /**
     * Scheduler on which connect delivers its events.
     */
    public abstract n getScheduler();

    public e getGson() {
        return gson;
    }

}
