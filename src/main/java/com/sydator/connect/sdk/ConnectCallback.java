package com.sydator.connect.sdk;

import java.util.List;

/**
 * Each Connect request answers through one method here. When responseCode is not OK, the data
 * arguments should be ignored.
 */
public interface ConnectCallback {

	/**
	 * Callback function to handle the connections through Connect init requests.
	 *
	 * @param responseCode
	 */
	void onInit(ResponseCode responseCode);

	/**
	 * 
	 * Callback function for establishing a connection through the channel
	 * requests.
	 *
	 * @param connection
	 *            - Connection object
	 * @param responseCode
	 */
	void onConnect(Channel connection, ResponseCode responseCode);

	/**
	 * Callback function for listDevices of a connection group. If the request
	 * failed, 'responseCode' is not OK and the 'list' parameter could be ignored
	 *
	 * @param list
	 *            - list of all devices connected to your UUID
	 */
	void onListDevices(List<String> list, ResponseCode responseCode);

	/**
	 *
	 * Callback function for isPaired. If the request failed, 'responseCode' is
	 * not OK and the 'paired' parameter could be ignored
	 *
	 * @param paired
	 *            - This device is already paired with other
	 */
	void onIsPaired(Boolean paired, ResponseCode responseCode);

	/**
	 * Reports the outcome of Connect.kick for the given uuid.
	 */
	void onKick(String uuid, ResponseCode responseCode);

	void onUnPair(Channel channel, ResponseCode responseCode);

	void onPair(Channel channel, ResponseCode responseCode);

}
