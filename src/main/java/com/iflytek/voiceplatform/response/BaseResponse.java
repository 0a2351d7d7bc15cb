/*
 * Holds the return code and description of a server reply.
 */
package com.iflytek.voiceplatform.response;

/**
 * http请求响应
 */
public class BaseResponse {
	/**
	 * 错误码
	 */
	private String retCode;
	/**
	 * 错误描述
	 */
	private String retDesc;
	
	public String getRetCode() {
		return retCode;
	}
	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}
	public String getRetDesc() {
		return retDesc;
	}
	public void setRetDesc(String retDesc) {
		this.retDesc = retDesc;
	}
	
	/**
	 * Counts as success only for the code 000000, compared ignoring case; a null or empty code is
	 * never a success.
	 */
	public boolean isSuccess() {
		return "000000".equalsIgnoreCase(retCode) ;
	}

	@Override
	public String toString() {
		return "BaseResponse{" +
				"mRetCode='" + retCode + '\'' +
				", mDesc='" + retDesc + '\'' +
				'}';
	}


}
