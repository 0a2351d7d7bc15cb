/*
 * Pairs a code with a message; with no serialization annotations, any JSON mapping uses these
 * property names.
 */
package com.iflytek.home.sdk.model

data class Message(val code: String, val message: String)
