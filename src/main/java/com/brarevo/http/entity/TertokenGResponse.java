/*
 * Reply whose result holds tokenData as text, which must be parsed a second time into
 * TertokenData.
 */
package com.brarevo.http.entity;

public class TertokenGResponse extends BaseResponse {
    public Result result;

    public static class Result {
        // TertokenData的json字符串
        public String tokenData;
    }
}
