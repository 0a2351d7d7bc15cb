/*
 * Turns an OkHttp WebSocket session into a shared Flowable of SocketEvent that reconnects after IO
 * errors and timeouts. connect wraps a ConnectSubscriber whose subscribe opens the socket; its
 * listener sends an auth message on open, starts periodic pings and emits one event per callback.
 * Down the chain, open events store the socket, text events are decoded by parseTextMessage into
 * event.data, and results are multicast on the subclass scheduler. A retry resubscribes the same
 * ConnectSubscriber, which is how it knows to wait and emit a reconnect event first.
 */
package com.brarevo.ws.client;

import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.brarevo.ws.WsClientBase;
import com.brarevo.ws.WsConfig;
import com.brarevo.ws.event.SocketEvent;
import com.brarevo.ws.entity.AuthMessage;
import com.brarevo.ws.entity.AuthRetMessage;
import com.brarevo.ws.entity.CodeStringData;
import com.brarevo.ws.entity.ControlReturnMessage;
import com.brarevo.ws.entity.IrLearnWebMessage;
import com.brarevo.ws.entity.PingMessage;
import com.brarevo.ws.entity.PingReplayMessage;
import com.brarevo.ws.entity.SubDeviceListChangeMessage;
import com.brarevo.ws.entity.TransmissionBaseMessage;
import com.brarevo.ws.entity.TransmissionMessage;
import com.brarevo.ws.entity.TransmissionStateMessage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class SocketClient extends WsClientBase {


    private WebSocket webSocket;

    public SocketClient(Gson gson, String url) {
        this(gson, url, WsConfig.connectTimeout, WsConfig.readTimeout,
                WsConfig.retryInterval, TimeUnit.SECONDS);
    }

    public SocketClient(Gson gson, String url, long connectTimeout, long readTimeout, long retryInterval, TimeUnit timeUnit) {
        super(gson, url, connectTimeout, readTimeout, retryInterval, timeUnit);
    }

    /**
     * Synchronized because doOnNext calls it on whichever thread emits, the socket listener's
     * callback thread.
     */
    private synchronized void setWebSocket(WebSocket ws) {
        webSocket = ws;
    }

    /**
     * timeout limits the wait for the first event and between any two events, and its
     * TimeoutException reaches retry below it. Because share comes after map, events are decoded
     * once for all subscribers; share connects on the first subscriber and cancels upstream,
     * closing the socket, when the last one leaves.
     */
    public Flowable<SocketEvent> connect(String token, final long timeout, final TimeUnit timeUnit) {
        // BackpressureMode.BUFFER 消费发射不平衡时， 缓存数据。
        // 每一个connect 相当于 ConnectSubscriber 的一次 开始订阅和 结束订阅 (异常, 终止, 完成)
        return Flowable.create(new ConnectSubscriber(token), io.reactivex.BackpressureStrategy.BUFFER)
                .timeout(timeout, timeUnit)
                // whether the source should be re-subscribed in case of an error
                .retry(t -> SocketClient.this.shouldRetry(t))
                // 取消订阅时记录日志
                .doOnCancel(() -> SocketClient.this.logMessage("flowable doOnCancel"))
                // 设置全局变量给出去
                .doOnNext(event -> {
                    // Type 1 is the open event from onOpen, the only one whose socket is kept.
                    if (event.type == 1) {
                        setWebSocket(event.webSocket);
                    }
                })
                .map(event -> {
                    if (event.type == 2) {
                        // A decoding failure, including an unknown code, is only logged; the event
                        // still passes on, with data possibly null.
                        try {
                            parseTextMessage(event);
                        } catch (Exception e) {
                            SocketClient.this.logError("parse", e);
                        }
                    } else if (event.type == 3) {
                        SocketClient.this.logMessage("parse Could not parse binary messages");
                    }
                    return event;
                })
                .share()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(getScheduler());
    }

    /**
     * 只对 IOException (连接异常, 如连接超时) 与 TimeoutException 重新连接
     */
    private boolean shouldRetry(Throwable t) throws Exception {
        SocketClient.this.logError("retry", t);
        // IOException covers OkHttp failures passed on by onFailure, and TimeoutException comes
        // from the timeout operator in connect; any other error ends the stream.
        return t instanceof IOException || t instanceof TimeoutException;
    }

    /**
     * 解析message json to data Object
     *
     * @param event event.text
     */
    public void parseTextMessage(SocketEvent event) {
        // Reads the text once as CodeStringData to get its numeric code and inner data string,
        // then decodes again by code. Gson returns null for null or empty text, which leaves
        // event.data unset. Example: {"code":1004,...} is decoded whole as
        // SubDeviceListChangeMessage.
        CodeStringData codeStringData = getGson().fromJson(event.text, CodeStringData.class);
        if (codeStringData == null) {
            logMessage("textParse codeStringData == null");
            return;
        }
        switch (codeStringData.code) {
            case 1000:
                event.data = getGson().fromJson(event.text, AuthRetMessage.class);
                break;
            case 1001:
                event.data = getGson().fromJson(event.text, PingReplayMessage.class);
                break;
            case 1002:
                // Like 1005, this decodes the inner data string rather than the full text.
                ControlReturnMessage.Data data = getGson().fromJson(codeStringData.data, ControlReturnMessage.Data.class);
                event.data = new ControlReturnMessage(1002, data);
                break;
            case 1003:
                event.data = getGson().fromJson(event.text, IrLearnWebMessage.class);
                break;
            case 1004:
                event.data = getGson().fromJson(event.text, SubDeviceListChangeMessage.class);
                break;
            case 1005:
                parseTransmission(codeStringData, event);
                break;
            default:
                // connect's map catches and logs this, so the stream continues.
                throw new JsonParseException("Unknown type " + codeStringData);
        }
    }

    /**
     * Decodes the data string as TransmissionMessage.Data only to read its code: 103 selects a
     * second decode as TransmissionStateMessage.Data, while any other code, or data decoding to
     * null, keeps the raw string in a TransmissionBaseMessage. Both wrappers take the outer code,
     * 1005 from parseTextMessage.
     */
    public void parseTransmission(CodeStringData codeStringData, SocketEvent event) {
        TransmissionMessage.Data data = getGson().fromJson(codeStringData.data, TransmissionMessage.Data.class);
        if (null != data && 103 == data.code) {
            TransmissionStateMessage.Data stateData = getGson().fromJson(codeStringData.data, TransmissionStateMessage.Data.class);
            event.data = new TransmissionStateMessage(codeStringData.code, stateData);
        } else {
            event.data = new TransmissionBaseMessage(codeStringData.code, codeStringData.data);
        }
    }


    /**
     * 构建 登录认证的json message
     *
     * @param accessToken String
     * @return messageJson
     */
    public String buildAuthJson(String accessToken) {
        // Sent from onOpen as the first message on each new socket, with the token given to
        // connect.
        AuthMessage authMessage = new AuthMessage(accessToken);
        return getGson().toJson(authMessage);
    }

    /**
     * 构建 ping message json
     *
     * @return messageJson
     */
    public String buildPingJson() {
        // Sent by the ping timer started in onOpen, once at once and then every pingPeriod
        // seconds.
        PingMessage pingMessage = new PingMessage();
        return getGson().toJson(pingMessage);
    }

    /**
     * ConnectSubscriber
     * ConnectSubscriber 负责发送 socket event 事件
     */
    private class ConnectSubscriber implements FlowableOnSubscribe<SocketEvent> {

        private final String token;
        // ping 间隔, 单位 second
        private final int pingPeriod;
        /**
         * Last socket this subscriber opened; it stays set across retries, so non-null in
         * subscribe means a reconnect.
         */
        private WebSocket webSocket;
        private Disposable pingDisposable;

        public ConnectSubscriber(String token) {
            // One second shorter than readTimeout: 51 - 1 = 50 seconds with the defaults. A
            // readTimeout of 1 or less gives pingPeriod 0 or less, which disables pinging.
            this(token, WsConfig.readTimeout - 1);
        }

        public ConnectSubscriber(String token, int pingPeriod) {
            this.token = token;
            this.pingPeriod = pingPeriod;
        }

        @Override
        public void subscribe(final FlowableEmitter<SocketEvent> emitter) {
            // Stops pings from the previous socket so they do not run during the wait.
            disposePing();
            if (webSocket != null) {
                // With the defaults, 1 second gives 1000 ms; a negative result falls back to 1000
                // ms.
                final long retryDelay = SocketClient.this.timeUnit.toMillis(SocketClient.this.retryInterval);
                final long reconnect = retryDelay < 0 ? 1000L : retryDelay;
                SocketClient.this.waitBeforeRetry(reconnect);
                // Type 7 announces the reconnect after the wait, before the new socket is opened.
                emitter.onNext(new SocketEvent(7));
            }
            try {
                // newWebSocket returns at once and connects in the background; the outcome comes
                // as onOpen or onFailure.
                webSocket = openWebSocket(emitter);
                // Runs cancelSubscription when the subscription ends, so neither the ping nor the
                // socket outlives it.
                emitter.setCancellable(() -> cancelSubscription());
            } catch (Exception e) {
                SocketClient.this.logError("newWebSocket", e);
                // Flowable.create turns the rethrown exception into onError, where shouldRetry
                // decides whether to resubscribe.
                throw e;
            }
        }

        private void cancelSubscription() throws Exception {
            SocketClient.this.logMessage("setCancellable");
            disposePing();
            // webSocket is assigned before setCancellable registers this, so it is non-null; 1000
            // is the normal-closure status.
            webSocket.close(1000, null);
        }

        private void disposePing() {
            // Nulling after dispose makes repeat calls no-ops; it runs on subscribe, open, failure
            // and cancel.
            if (pingDisposable != null && !pingDisposable.isDisposed()) {
                pingDisposable.dispose();
                pingDisposable = null;
            }
        }

        private WebSocket openWebSocket(final FlowableEmitter<SocketEvent> emitter) {
            return client.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    SocketClient.this.logMessage("onOpen");
                    // Each callback checks isCancelled so nothing is emitted to a subscription
                    // that has ended.
                    if (!emitter.isCancelled()) {
                        emitter.onNext(new SocketEvent(1, webSocket, response));
                    }
                    // 需要在onOpen方法中做认证工作
                    boolean sendAuth = webSocket.send(buildAuthJson(token));
                    // The flag only says whether OkHttp queued the message.
                    logMessage("authMessage = " + sendAuth);

                    // A pingPeriod of zero or less skips the timer; otherwise the old timer is
                    // disposed first so one runs per subscriber.
                    if (pingPeriod > 0) {
                        disposePing();

                        // Initial value 0 and period pingPeriod, in seconds. The ticks run off the
                        // connection callback thread.
                        pingDisposable = Observable.interval(0L, pingPeriod, TimeUnit.SECONDS)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .subscribe(tick -> sendPing(webSocket, tick), error -> onPingError(error));
                    }
                }

                private void sendPing(WebSocket webSocket, Long tick) throws Exception {
                    boolean sendPing = webSocket.send(buildPingJson());
                    logMessage("pingMessage = " + sendPing);
                }

                // Ping errors are only logged and never reach the emitter, so they neither end nor
                // retry the connection.
                private void onPingError(Throwable error) throws Exception {
                    logError("pingMessage", error);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    SocketClient.this.logMessage("onMessage text = " + text);
                    if (!emitter.isCancelled()) {
                        emitter.onNext(new SocketEvent(2, webSocket, text));
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, okio.ByteString bytes) {
                    SocketClient.this.logMessage("onMessage bytes = " + bytes);
                    if (!emitter.isCancelled()) {
                        emitter.onNext(new SocketEvent(3, webSocket, bytes));
                    }
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    // 发送 断开指令, 继而onClose
                    SocketClient.this.logMessage("onClosing code = " + code + ", reason = " + reason);
                    // Answers the peer's close with the normal code 1000 so the close handshake
                    // completes and onClosed follows.
                    webSocket.close(1000, null);
                    if (!emitter.isCancelled()) {
                        emitter.onNext(new SocketEvent(4, webSocket, code, reason));
                    }
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    SocketClient.this.logMessage("onClosed code = " + code + ", reason = " + reason);
                    if (!emitter.isCancelled()) {
                        // Only emits an event; the stream continues until it is cancelled, fails
                        // or times out.
                        emitter.onNext(new SocketEvent(5, webSocket, code, reason));
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    SocketClient.this.logError("onFailure", t);
                    disposePing();
                    if (!emitter.isCancelled()) {
                        // onNext must come first because nothing can follow onError; shouldRetry
                        // then decides whether subscribe runs again.
                        emitter.onNext(new SocketEvent(5, webSocket, t, response));
                        emitter.onError(t);
                    }
                }
            });
        }
    }
}
