package com.sydator.connect.sdk.internal.service.client;

/**
 * Connect Service API
 * 
 */
public interface  ConnectServiceClient {
	
	/**
	 * The session key is appended to the reconnect, unpair, pair, listDevices and kick requests.
	 * It is stored as given and never obtained by the client itself.
	 */
	void setSessionKey(String sessionKey);
	String getSessionKey();
	
	/**
	 * Login with the endpoint
	 * @param callback callback of the http connection
	 */
	void auth(ConnectApiCallback callback);
	
	/**
	 * Relink the device with endpoint
	 * @param callback callback of the http connection
	 */
	void reconnect(ConnectApiCallback callback);
	
	/**
	 * Unpair the device with the endpoint
	 * @param callback callback of the http connection
	 */
	void unpair(ConnectApiCallback callback);
	
	/**
	 * Pair with endpoint using the given pairing code
	 * @param pairingCode pairing code, may be null
	 * @param callback  callback of the http connection
	 */
	void pair(String pairingCode, ConnectApiCallback callback);
	
	/**
	 * Pair with endpoint without a pairing code
	 * @param callback  callback of the http connection
	 */
	void pair(ConnectApiCallback callback);
	
	/**
	 * The channel value goes into the request path unencoded, after this client's own device id.
	 */
	void listDevices(String channelRole, ConnectApiCallback callback);
	
	/**
	 * Both ids go into the request path unencoded, after this client's own device id.
	 */
	void kick(String strChannelId, String strDeviceId, ConnectApiCallback callback);
	
	/**
	 * @return endpoint subscribe key
	 */
	String getSubscribeKey();
	
	/**
	 * @return endpoint publish key
	 */
	String getPublishKey();
	
	/**
	 * Internally sets the endpoint subscribe key
	 * @param subscribeKey subscribe key
	 */
	void setSubscribeKey(String subscribeKey);
	
	/**
	 * Internally sets the endpoint publish key
	 * @param publishKey publish key
	 */
	void setPublishKey(String publishKey);
}
