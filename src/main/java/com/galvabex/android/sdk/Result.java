package com.galvabex.android.sdk;

/**
 * Outcome of an SDK call: code 0 success, 1 cancel, 2 failure, with an optional message and
 * payload.
 */
public class Result {
	private int code;
	private String message;
	private Object object;

	public Result(int code, String message, Object object) {
		this.code = code;
		this.message = message;
		this.object = object;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public boolean isCancell() {
		return code == 1;
	}

	public boolean isFailure() {
		return code == 2;
	}

	public int getResponse() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return "Result{code=" + code + ", message=" + message + ", object=" + object + "}";
	}
}
