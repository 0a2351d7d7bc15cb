/*
 * Reply that adds nothing to BaseResponse; only its code and message are read.
 */
package com.brarevo.http.entity;

public class DeviceSoftversionIssueResponse extends BaseResponse {
}
