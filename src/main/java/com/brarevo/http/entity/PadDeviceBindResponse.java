/*
 * Reply that adds nothing to BaseResponse; only code and message are read.
 */
package com.brarevo.http.entity;

public class PadDeviceBindResponse extends BaseResponse {
}
