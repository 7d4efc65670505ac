package com.renvivex.activatelib.model;

public class ApiResponse {
	private int statusCode;
	private String data;
	private String message;

	public ApiResponse(int statusCode, String data, String message) {
		this.statusCode = statusCode;
		this.data = data;
		this.message = message;
	}

	public boolean isSuccess() {
		return statusCode == 200;
	}

	public boolean isAlreadyActivated() {
		return statusCode == 40002;
	}

	public boolean isBadRequest() {
		return statusCode == 400;
	}

	// the server answered with a status code of its own (not a missing or unparsable reply)
	public boolean hasErrorCode() {
		return statusCode != -100;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return "[statusCode:" + statusCode + ",data:" + data + ",message:"
				+ message + "]";
	}
}
