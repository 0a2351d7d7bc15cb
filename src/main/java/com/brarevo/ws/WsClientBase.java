/*
 * Holds what a WebSocket client needs to connect: the Gson used for messages, an OkHttpClient, the
 * prepared GET Request, and the retry interval with its unit. The convenience constructor builds
 * the client from the timeouts and a request to the URL carrying the header
 * Sec-WebSocket-Protocol: chat; the other takes ready-made objects. Subclasses supply logging, the
 * wait before a retry and the Scheduler that results are delivered on.
 */
package com.brarevo.ws;

import io.reactivex.Scheduler;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.OkHttpClient;

public abstract class WsClientBase {
    public final Gson gson;
    public final OkHttpClient client;
    public final Request request;
    public final long retryInterval;
    public final TimeUnit timeUnit;

    /**
     * connectTimeout and readTimeout are always applied in seconds. timeUnit only describes
     * retryInterval.
     */
    public WsClientBase(Gson gson, String url, long connectTimeout, long readTimeout, long retryInterval, TimeUnit timeUnit) {
        this(gson, new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                        .readTimeout(readTimeout, TimeUnit.SECONDS).build(),
                new Request.Builder()
                        .get().url(url)
                        .addHeader("Sec-WebSocket-Protocol", "chat").build(),
                retryInterval, timeUnit);
    }

    public WsClientBase(Gson gson, OkHttpClient client, Request request, long retryInterval, TimeUnit timeUnit) {
        this.gson = gson;
        this.client = client;
        this.request = request;
        this.retryInterval = retryInterval;
        this.timeUnit = timeUnit;
    }

    public abstract void logMessage(String msg);

    public abstract void logError(String msg, Throwable error);

    /**
     * The argument is in milliseconds, converted from retryInterval by the caller.
     */
    public abstract void waitBeforeRetry(long milliseconds);

    /**
     * SocketClient observes its event stream on this scheduler.
     */
    public abstract Scheduler getScheduler();

    public Gson getGson() {
        return gson;
    }

}
