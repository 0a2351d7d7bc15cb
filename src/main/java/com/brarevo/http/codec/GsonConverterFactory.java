/*
 * A Retrofit converter factory. It parses every response body into the requested type with a held
 * Gson, and hands every request body to RequestBodyConverter.
 */
package com.brarevo.http.codec;

import com.google.gson.Gson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterFactory extends Converter.Factory {
    /**
     * 创建方法
     *
     * @return GsonConverterFactory
     */
    public static GsonConverterFactory create() {
        // Uses a Gson with default settings: no custom adapters or naming policy.
        return new GsonConverterFactory(new Gson());
    }

    private final Gson gson;

    public GsonConverterFactory(Gson gson) {
        // Rejecting null here makes a bad setup fail at construction instead of on the first
        // response.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    /**
     * 处理返回结果
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                              Retrofit retrofit) {
        // Returns a converter for every type. Retrofit uses the first factory that does not return
        // null, so once registered this one handles all responses ahead of factories added later.
        return new GsonResponseBodyConverter<>(gson, type);
    }

    /**
     * 处理请求体
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // The type and annotations are not consulted. Every request body goes through the same
        // converter.
        return new RequestBodyConverter<>();
    }

}
