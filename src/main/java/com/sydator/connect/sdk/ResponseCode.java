/*
 * Result codes passed to ConnectCallback methods; OK is zero, and the other codes sit in blocks
 * starting at 1, 10 and 20, read through getCode.
 */
package com.sydator.connect.sdk;

public enum ResponseCode {
	OK(0),

	CONNECT_APIKEY_NOT_AUTHORIZED(1),
	CONNECT_BADRESPONSE(2),
	CONNECT_JSON_RESPONSE_NULL(3),
	CONNECT_JSON_PARSE_ERROR(4),
	CONNECT_NOT_INITIALIZED(5),
	CONNECT_ALREADY_CONNECTED(6),

	DEVICE_NOT_PAIRED(10),
	DEVICE_ALREADY_PAIRED(11),

	GENERIC_ERROR(20);

	private int code;

	ResponseCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
