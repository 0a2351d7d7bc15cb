package com.brarevo.ws.client;

import a.a.b.b_2;
import a.a.d_2;
import a.a.e.f;
import a.a.e.h;
import a.a.e_2;
import a.a.f_2;
import a.a.i_2;

import com.b.a.e;
import com.b.a.n;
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

import okhttp3.ac;
import okhttp3.ag;
import okhttp3.ah;

/**
 * One ConnectSubscriber is created per connect call and reused for every resubscription. Its state
 * therefore survives retries.
 */
public abstract class SocketClient extends WsClientBase {


    /**
     * Holds the socket from the most recent type 1 event. It is written only through the
     * synchronized setter.
     */
    private ag webSocket;

    public SocketClient(e gson, String url) {
        this(gson, url, WsConfig.connectTimeout, WsConfig.readTimeout,
                WsConfig.pingInterval, TimeUnit.SECONDS);
    }

    public SocketClient(e gson, String url, long connectTimeout, long readTimeout, long pingInterval, TimeUnit timeUnit) {
        super(gson, url, connectTimeout, readTimeout, pingInterval, timeUnit);
    }

    private synchronized void setWebSocket(ag ws) {
        webSocket = ws;
    }

    /**
     * Errors other than IOException and TimeoutException end the stream without a retry.
     */
    public d_2<SocketEvent> connect(String url, final long retryCount, final TimeUnit timeUnit) {
        // BackpressureMode.BUFFER 消费发射不平衡时， 缓存数据。
        // 每一个connect 相当于 ConnectSubscriber 的一次 开始订阅和 结束订阅 (异常, 终止, 完成)
        return d_2.a(new ConnectSubscriber(url), a.a.a_2.BUFFER)
                .a(retryCount, timeUnit)
                // whether the source should be re-subscribed in case of an error
                .a((h<Throwable>) t -> SocketClient.this.shouldRetry(t))
                // 取消订阅时记录日志
                .a(() -> SocketClient.this.logMessage("flowable doOnCancel"))
                // 设置全局变量给出去
                .a(event -> {
                    // Only open events replace the stored socket. Close and failure events leave
                    // the old one in place.
                    if (event.type == 1) {
                        setWebSocket(event.webSocket);
                    }
                })
                .a((f<SocketEvent, SocketEvent>) event -> {
                    if (event.type == 2) {
                        // A parse error is logged and the event still passes on with data null, so
                        // one bad message does not end the stream.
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
                .f()
                .b(a.a.i.a_2.b())
                .a(getScheduler());
    }

    /**
     * 只对 IOException (连接异常, 如连接超时) 与 TimeoutException 重新连接
     */
    private boolean shouldRetry(Throwable t) throws Exception {
        // Every error is logged, including those that will not be retried.
        SocketClient.this.logError("retry", t);
        return t instanceof IOException || t instanceof TimeoutException;
    }

    /**
     * 解析message json to data Object
     *
     * @param event event.text
     */
    public void parseTextMessage(SocketEvent event) {
        // A null result is logged and the event keeps data null.
        CodeStringData codeStringData = getGson().a(event.text, CodeStringData.class);
        if (codeStringData == null) {
            logMessage("textParse codeStringData == null");
            return;
        }
        switch (codeStringData.code) {
            case 1000:
                event.data = getGson().a(event.text, AuthRetMessage.class);
                break;
            case 1001:
                event.data = getGson().a(event.text, PingReplayMessage.class);
                break;
            case 1002:
                // Only the inner data string is parsed here, so the code 1002 is supplied
                // explicitly.
                ControlReturnMessage.Data data = getGson().a(codeStringData.data, ControlReturnMessage.Data.class);
                event.data = new ControlReturnMessage(1002, data);
                break;
            case 1003:
                event.data = getGson().a(event.text, IrLearnWebMessage.class);
                break;
            case 1004:
                event.data = getGson().a(event.text, SubDeviceListChangeMessage.class);
                break;
            case 1005:
                parseTransmission(codeStringData, event);
                break;
            default:
                // Caught in connect, where it is logged rather than ending the stream.
                throw new n("Unknown type " + codeStringData);
        }
    }

    public void parseTransmission(CodeStringData codeStringData, SocketEvent event) {
        TransmissionMessage.Data data = getGson().a(codeStringData.data, TransmissionMessage.Data.class);
        // Only inner code 103 is decoded into a state message. Any other code, or unparseable
        // data, keeps the raw data string in a TransmissionBaseMessage.
        if (null != data && 103 == data.code) {
            TransmissionStateMessage.Data data1 = getGson().a(codeStringData.data, TransmissionStateMessage.Data.class);
            event.data = new TransmissionStateMessage(codeStringData.code, data1);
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
        AuthMessage authMessage = new AuthMessage(accessToken);
        return getGson().a(authMessage);
    }

    /**
     * 构建 ping message json
     *
     * @return messageJson
     */
    public String buildPingJson() {
        PingMessage pingMessage = new PingMessage();
        return getGson().a(pingMessage);
    }

    /**
     * ConnectSubscriber
     * ConnectSubscriber 负责发送 socket event 事件
     */
    private class ConnectSubscriber implements f_2<SocketEvent> {

        private final String url;
        // ping 间隔, 单位 second
        private final int pingCount;
        private ag webSocket;
        private b_2 pingDisposable;

        public ConnectSubscriber(String url) {
            // One second shorter than readTimeout: 51 - 1 = 50 seconds with the defaults. A
            // readTimeout of 1 or less gives pingCount 0 or less, which disables pinging.
            this(url, WsConfig.readTimeout - 1);
        }

        public ConnectSubscriber(String url, int pingCount) {
            this.url = url;
            this.pingCount = pingCount;
        }

        @Override
        public void a(final e_2<SocketEvent> emitter) {
            // Stops the ping left over from the previous attempt before reconnecting.
            disposePing();
            // Non-null only on a resubscription, so the first connection neither waits nor emits
            // type 7.
            if (webSocket != null) {
                final long pingReconnect = SocketClient.this.timeUnit.toMillis(SocketClient.this.pingInterval);
                // A negative interval falls back to 1000 ms. The default of 1 second becomes 1000
                // ms, and zero passes through as 0.
                final long reconnect = pingReconnect < 0 ? 1000L : pingReconnect;
                SocketClient.this.waitBeforeRetry(reconnect);
                emitter.a(new SocketEvent(7));
            }
            try {
                webSocket = openWebSocket(emitter);
                // Runs cancelSubscription when the subscription ends, so no ping outlives it.
                emitter.a(() -> cancelSubscription());
            } catch (Exception e) {
                SocketClient.this.logError("newWebSocket", e);
                // Rethrown so the error still reaches the retry check instead of being swallowed.
                throw e;
            }
        }

        private void cancelSubscription() throws Exception {
            SocketClient.this.logMessage("setCancellable");
            disposePing();
        }

        private void disposePing() {
            // Skips an already disposed ping. In that case the field is not reset to null.
            if (pingDisposable != null && !pingDisposable.b()) {
                pingDisposable.a();
                pingDisposable = null;
            }
        }

        private ag openWebSocket(final e_2<SocketEvent> emitter) {
            return client.a(request, new ah() {

                @Override
                public void a(ag webSocket, ac response) {
                    SocketClient.this.logMessage("onOpen");
                    if (!emitter.b()) {
                        emitter.a(new SocketEvent(1, webSocket, response));
                    }
                    // 需要在onOpen方法中做认证工作
                    boolean sendAuth = webSocket.a(buildAuthJson(url));
                    logMessage("authMessage = " + sendAuth);

                    if (pingCount > 0) {
                        // Keeps a single ping sequence per subscriber even if onOpen runs again.
                        disposePing();

                        // Initial value 0 and period pingCount, in seconds. The ticks run off the
                        // connection callback thread.
                        pingDisposable = i_2.a(0L, pingCount, TimeUnit.SECONDS)
                                .b(a.a.i.a_2.b())
                                .a(tick -> sendPing(webSocket, tick), error -> onPingError(error));
                    }
                }

                private void sendPing(ag webSocket, Long aLong) throws Exception {
                    boolean sendPing = webSocket.a(buildPingJson());
                    logMessage("pingMessage = " + sendPing);
                }

                private void onPingError(Throwable error) throws Exception {
                    logError("pingMessage", error);
                }

                @Override
                public void a(ag webSocket, String text) {
                    SocketClient.this.logMessage("onMessage text = " + text);
                    if (!emitter.b()) {
                        emitter.a(new SocketEvent(2, webSocket, text));
                    }
                }

                @Override
                public void a(ag webSocket, c.f bytes) {
                    SocketClient.this.logMessage("onMessage bytes = " + bytes);
                    if (!emitter.b()) {
                        emitter.a(new SocketEvent(3, webSocket, bytes));
                    }
                }

                @Override
                public void a(ag webSocket, int code, String reason) {
                    // 发送 断开指令, 继而onClose
                    SocketClient.this.logMessage("onClosing code = " + code + ", reason = " + reason);
                    // 1000 is the WebSocket normal-closure code. It answers the peer's close so
                    // the closed callback follows.
                    webSocket.a(1000, null);
                    if (!emitter.b()) {
                        emitter.a(new SocketEvent(4, webSocket, code, reason));
                    }
                }

                @Override
                public void b(ag webSocket, int code, String reason) {
                    SocketClient.this.logMessage("onClosed code = " + code + ", reason = " + reason);
                    if (!emitter.b()) {
                        // Emits type 5 but neither ends the stream nor stops the ping. Only a
                        // failure ends the stream.
                        emitter.a(new SocketEvent(5, webSocket, code, reason));
                    }
                }

                @Override
                public void a(ag webSocket, Throwable t, ac response) {
                    SocketClient.this.logError("onFailure", t);
                    // Stops pinging at once, since the socket is unusable after a failure.
                    disposePing();
                    if (!emitter.b()) {
                        // The event goes out before the error, so subscribers see type 5 before
                        // the stream ends and shouldRetry decides on a reconnect.
                        emitter.a(new SocketEvent(5, webSocket, t, response));
                        emitter.a(t);
                    }
                }
            });
        }
    }
}
