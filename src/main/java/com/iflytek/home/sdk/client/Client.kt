/*
 * Lets IFlyHome swap its HTTP stack; createApi returns an implementation of the requested
 * interface.
 */
package com.iflytek.home.sdk.client

/**
 * The HTTP client behind IFlyHome: initRetrofit builds it, createApi hands out the API interfaces.
 */
interface Client {

    fun initRetrofit()

    fun <T> createApi(clazz: Class<out T>): T
}
