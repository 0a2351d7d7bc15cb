/*
 * Converts a response body to the target type with Gson. Malformed or unreadable bodies become
 * null instead of an exception, and the body's reader is always closed afterwards.
 */
package com.brarevo.http.codec;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;

public class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final Type type;

    public GsonResponseBodyConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    /**
     * 转换类型
     * 利用gson转换为bean，解析出错时返回null。
     */
    @Override
    public T convert(ResponseBody value) throws IOException {
        // charStream decodes the bytes with the charset from the body's content type.
        Reader reader = value.charStream();
        try {
            return gson.fromJson(reader, type);
        } catch (Exception e) {
            // Every exception from parsing or reading is swallowed, so callers must null-check.
            // For example, an HTML error page parsed as a bean gives null.
            return null;
        } finally {
            // Closing the reader releases the underlying response body.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
