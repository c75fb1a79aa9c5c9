/*
 * Carries a status string, an HTTP-style code and any exception, built either from a parsed reply
 * or from a failed call.
 */
package com.brimeto.newCore.jsonMirrors;

import com.google.gson.annotations.SerializedName;

import retrofit2.HttpException;

public class StatusOnlyJM {

	@SerializedName("status")
	public String status;

	public int code;

	public Exception exception;

	public StatusOnlyJM() {
	}

	public StatusOnlyJM(String status) {
		this.status = status;
		// Only the exact lowercase "ok" sets 200; "OK" or any other status leaves code at 0.
		if ("ok".equals(status)) {
			code = 200;
		}
	}

	@SuppressWarnings("ConstantConditions")
	public StatusOnlyJM(Exception exception) {
		this.exception = exception;
		if (exception instanceof HttpException) {
			code = ((HttpException) exception).code();
		}
	}

	public StatusOnlyJM(Exception exception, int code) {
		this.exception = exception;
		this.code = code;
	}
}
