/*
 * The nested Data reads only the inner code of a payload, from which the full type is picked.
 */
package com.brarevo.ws.entity;

// code 1005, 内层 code 区分数据类型
public class TransmissionMessage {

    public static class Data {
        public int code;
    }
}
