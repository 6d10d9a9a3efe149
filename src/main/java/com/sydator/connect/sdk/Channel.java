package com.sydator.connect.sdk;

import com.sydator.connect.sdk.internal.machinery.ChannelManager;
import com.sydator.connect.sdk.internal.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class representing a Connect Channel
 */
public final class Channel {

	private static final String TAG = Channel.class.getSimpleName();

	/**
	 * Name of the channel
	 */
	private final String name;
	/**
	 * Process all callback for this channel
	 */
	private final ChannelCallback callback;
	/**
	 * Keeps track of ChannelManager to access physical implementation
	 */
	private ChannelManager manager;

	/**
	 * Stays null until setPairingCode is called.
	 */
	private String pairingCode;

	/**
	 * Only the constructor and disconnect() assign this, and it is private, so once disconnect()
	 * runs this instance never becomes active again.
	 */
	private Boolean active = true;

	/**
	 * Accept messages from self (acceptsOwnMessages) True = Accept messages from
	 * sender with same uuid. Default is false
	 */
	private boolean acceptsOwnMessages = false;

	/**
	 * Creates a channel with the given name, callback and manager.
	 *
	 * @param name
	 *            - name of the channel
	 */
	public Channel(String name, ChannelCallback callback, ChannelManager manager) {
		this.name = name;
		this.callback = callback;
		this.manager = manager;
		this.active = true;
	}

	/**
	 * Requests the presence of the subscribers within this channel.
	 */
	public void presence() {
		// An inactive channel drops the request and only logs it; no callback fires from here.
		if (active) {
			manager.presence(this);
		} else {
			Logger.info(TAG, "Channel inactive, you must reconnect or create a connection by pairing");
		}
	}

	/**
	 * 
	 * Publishing message to all subscribers on current channel.
	 * 
	 * @param message
	 *            complex object or simple String
	 */
	public void sendMessage(Object message) {
		if (active) {

			/*
			 * Create an anonymous JSONObject with three fields
			 */
			Map<String, Object> messageMap = new HashMap<String, Object>(2);
			// The caller's message is wrapped with the manager's UUID as "from" and the send time
			// in epoch milliseconds as "timestamp".
			messageMap.put("message", message);
			messageMap.put("from", manager.getUUID());
			messageMap.put("timestamp", new Date().getTime());
			JSONObject toPublish = new JSONObject(messageMap);
			manager.publishMessage(this, toPublish);
		} else {
			Logger.info(TAG, "Channel inactive, you must reconnect or create a connection by pairing");
		}
	}

	/**
	 * Unsubscribe to message queue on current channel.
	 */
	public void disconnect() {
		// Cleared before the manager call, so the channel already refuses sends if
		// disconnectChannel fails or calls back into it.
		this.active = false;
		manager.disconnectChannel(name);
	}

	/**
	 * Accept messages from self (acceptsOwnMessages) True = Accept messages
	 * from sender with same uuid. Default is false
	 */
	public boolean acceptsOwnMessages() {
		return acceptsOwnMessages;
	}

	/**
	 * Accept messages from self (acceptsOwnMessages) True = Accept messages
	 * from sender with same uuid. Default is false
	 */
	public void setAcceptsOwnMessages(boolean acceptsOwnMessages) {
		this.acceptsOwnMessages = acceptsOwnMessages;
	}

	/**
	 * Retrieving the name of the current channel
	 * 
	 * @return String the name of the current channel
	 */
	public String getName() {
		return name;
	}

	public ChannelCallback getCallback() {
		return callback;
	}

	public String getPairingCode() {
		return pairingCode;
	}

	public void setPairingCode(String pairingCode) {
		this.pairingCode = pairingCode;
	}

}
