/*
 * Mutable process-wide default timeouts. Because they are non-final statics, any code can change
 * them for every later reader.
 */
package com.brarevo.http;

public class HttpDefaults {

    public static int connectTimeout = 5;
    public static int readTimeout = 5;
}
