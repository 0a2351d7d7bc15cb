/*
 * Converts Retrofit bodies between JSON and objects with one Gson instance. Replies are parsed by
 * a Gson TypeAdapter chosen for the method's declared return type. Every request body, whatever
 * its declared type, is handed to RequestBodyConverter.
 */
package com.brarevo.http.codec;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Unlike GsonConverterFactory, a body that does not parse is an error of the call, not a null.
 */
public class JsonConverterFactory extends Converter.Factory {

    /**
     * Each call makes a new factory with its own Gson, to be added to a Retrofit builder.
     */
    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    private final Gson gson = new Gson();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The adapter is looked up once, when Retrofit builds the converter for a method, and is
        // reused for every reply to that method.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return value -> {
            try {
                // A parse error thrown here leaves convert, so the call fails with it.
                return adapter.fromJson(value.charStream());
            } finally {
                // Closing in finally frees the body even when fromJson throws.
                value.close();
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Type and annotations are not consulted; the value is written by its runtime class.
        return new RequestBodyConverter<>();
    }
}
