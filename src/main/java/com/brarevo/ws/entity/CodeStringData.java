/*
 * Outer socket message; subclasses only name the code they stand for, and data is parsed in a
 * second step.
 */
package com.brarevo.ws.entity;

/**
 * 消息外层: code 为消息类型, data 为内层 json 字符串
 */
public class CodeStringData {
    public int code;
    public String data;

    @Override
    public String toString() {
        return "CodeStringData{" +
                "code=" + code +
                ", data='" + data + '\'' +
                '}';
    }
}
