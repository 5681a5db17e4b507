/*
 * Code-and-message pair with no setters, sent as the JSON body of responses such as the 401 from
 * CurrentUserFilter.
 */
package com.welranix.util;

/**
 * 接口返回的状态码和信息
 */
public class ReturnObject {
	private int code;
	private String message;

	public ReturnObject(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
