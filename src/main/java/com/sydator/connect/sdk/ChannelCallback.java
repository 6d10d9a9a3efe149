package com.sydator.connect.sdk;

/**
 * Channel callback interface.
 */

public interface ChannelCallback {

	/**
	 * Function is called when connection to channel is established
	 */
	void connected();
	
	/**
	 * Function is called when re-connection to channel is established
	 */
	void reconnected();
	
	/**
	 * Function is called when you disconnects from channel
	 */
	void disconnected();
	
	/**
	 * Callback for all error messages on this channel
	 *  
	 * @param callback
	 */
	void errorCallback(Object callback);
	
	/**
	 * Returns the presence event when a subscriber in current channel becomes active or inactive.
	 * 
	 * @param message
	 */
	void presenceCallback(Object message);
	
	/**
	 * Callback for receiving incoming messages on this channel
	 *  
	 * @param message
	 * @param channel
	 */
	void messageRecieved(Object message, String channel);
}
