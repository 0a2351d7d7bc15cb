/*
 * An OkHttp interceptor that lets each request proceed, reads a copy of the reply body and passes
 * it, with the URL's token parameter, to the subclass's onResponseBody. Logging happens only after
 * setLevel(Level.BODY); the default NONE logs nothing.
 */
package rsd.account;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 输出请求与应答日志，并把每个应答的内容连同请求地址所带的 token（没有时为空串）交给 onResponseBody。
 */
public abstract class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    private Level level = Level.NONE;

    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public LoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    public abstract void onResponseBody(String token, String bodyString);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // peekBody with Long.MAX_VALUE buffers the whole body in memory yet leaves the returned
        // response readable by the caller; a reply without a body yields null.
        String body = response.body() == null ? null : response.peekBody(Long.MAX_VALUE).string();
        if (level == Level.BODY) {
            logger.log(request.method() + " " + request.url() + " -> " + response.code() + " " + body);
        }
        String token = request.url().queryParameter("token");
        onResponseBody(token == null ? "" : token, body);
        return response;
    }
}
