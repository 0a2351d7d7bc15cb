/*
 * Reply with only BaseResponse's code and message; success is read through isSuccess.
 */
package com.brarevo.http.entity;

public class DeviceBindResponse extends BaseResponse {
}
