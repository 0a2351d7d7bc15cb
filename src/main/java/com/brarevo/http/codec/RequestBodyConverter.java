/*
 * Turns any request object into a JSON body with a UTF-8 JSON media type, using one Gson shared by
 * all instances.
 */
package com.brarevo.http.codec;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Converter;

public class RequestBodyConverter<T> implements Converter<T, RequestBody> {
    /**
     * Parsed once, when the class loads.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Gson gson = new Gson();

    /**
     * 把请求对象转换为json请求体
     */
    @Override
    public RequestBody convert(T value) {
        return RequestBody.create(MEDIA_TYPE, gson.toJson(value));
    }
}
