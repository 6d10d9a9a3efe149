package com.sydator.connect.sdk.internal.service.client;

/**
 * Api callback
 * 
 */
public interface ConnectApiCallback {
	/**
	 * On success
	 * @param response response body
	 */
	void success(String response);

	/**
	 * On error
	 * @param error error message
	 * @param code error code
	 */
	void error(String error, Integer code);
}
