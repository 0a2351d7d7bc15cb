/*
 * Reply listing results that each carry one _soft_version string, named to match the JSON key.
 */
package com.brarevo.http.entity;

import java.util.List;

public class DeviceSoftversionQueryResponse extends BaseResponse {
    public List<Result> resultlist;

    public static class Result {
        public String _soft_version;
    }
}
