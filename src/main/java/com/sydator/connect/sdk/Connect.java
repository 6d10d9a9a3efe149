package com.sydator.connect.sdk;

import com.sydator.connect.sdk.internal.machinery.ChannelManager;
import com.sydator.connect.sdk.internal.utils.Logger;

/**
 * Central Connect class. This is in charge of controlling and administration of
 * connections to different channels. All implementation is delegated to the
 * ChannelManager.
 */
public final class Connect {

	/**
	 * Current version
	 */
	private static final String VERSION = "2.1.1";

	/**
	 * ApiKey for security in requests
	 */
	final String apiKey;
	/**
	 * Server address to use
	 */
	final String serverAdress;
	/**
	 * Callback for all init related calls.
	 */
	private ConnectCallback connectCallback;
	/**
	 * Reference to the manager class. This is where all implementation is done.
	 * Connect class is only in charge of having simple access.
	 */
	private ChannelManager manager;

	/**
	 * Creates a Connect instance and its channel manager.
	 *  
	 * @param uuid Unique identifier for group of devices being connected
	 * @param apiKey Authentication of the connection
	 * @param serverAddress Host that the client is communicating with
	 * @param callback Callback for all connect related calls
	 */
	public Connect(String uuid, String apiKey, String serverAddress, ConnectCallback callback) {
		// Kept as package-visible final fields; init() passes these same values on every call.
		this.apiKey = apiKey;
		this.serverAdress = serverAddress;
		this.connectCallback = callback;

		// One manager per Connect instance. Every public method delegates to it, so results come
		// back through ConnectCallback, not return values.
		manager = new ChannelManager(connectCallback, uuid);

		// set the default level to info
		Logger.setLevel(LoggerLevel.INFO);
	}

	/**
	 * 
	 * This function calls the init server call. Use the callback for monitoring
	 * status.
	 * 
	 */
	public void init() {
		// The outcome is reported through ConnectCallback.onInit.
		manager.init(apiKey, serverAdress);
	}

	/**
	 * 
	 * Establishes a connection to a channel.
	 * 
	 * @param callback
	 *            Every implementation of a Connection establish must include a
	 *            callback for handling.
	 */
	public void connect(ChannelCallback callback) {
		manager.connect(callback);
	}

	/**
	 * 
	 * Checking if this device is already paired with other devices.
	 * 
	 * Handle the result with the onIsPaired callback in ConnectCallback
	 */
	public void isPaired() {
		manager.isPaired();
	}

	/**
	 * 
	 * List/fetch all connections using same UUID. See also callback
	 * onListDevices in connectCallback
	 */
	public void listDevices() {
		manager.listDevices();
	}

	/**
	 * 
	 * Kick a device uuid if it is connected to your group (all devices using
	 * same UUID).
	 * 
	 * @param uuid
	 *            UUID of the device to disconnect.
	 */
	public void kick(String uuid) {
		manager.kick(uuid);
	}

	/**
	 * 
	 * Return current version
	 * 
	 * @return String
	 */
	public static String getVersion() {
		return VERSION;
	}

	/***
	 * 
	 * Get the current UUID used by the Connect instance
	 * 
	 * @return String the UUID set for this client
	 */
	public String getUUID() {
		// Read from the manager on each call rather than stored here.
		return manager.getUUID();
	}

	/**
	 * Creates a new universally unique identifier (UUID)
	 * 
	 * @return String an UUID
	 */
	public static String createNewUUID() {
		// Static, so it works without a Connect instance. It does not change the UUID an existing
		// instance uses.
		return ChannelManager.createUUID();
	}

	/**
	 * Unpairs this device. Handle the result with the onUnPair callback in
	 * ConnectCallback
	 */
	public void unPair() {
		manager.unpair();
	}

	/**
	 * Pairs this device. Handle the result with the onPair callback in
	 * ConnectCallback
	 */
	public void pair(ChannelCallback callback) {
		manager.pair(callback);
	}

	/**
	 * Pairs this device using the given pairing code. Handle the result with the
	 * onPair callback in ConnectCallback
	 */
	public void pair(String pairingCode, ChannelCallback callback) {
		// Same as pair(callback), but the caller supplies the pairing code. Both overloads report
		// through onPair.
		manager.pair(pairingCode, callback);
	}
}
