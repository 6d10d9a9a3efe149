/*
 * A singleton that owns the Connect SDK client and the current Channel. It implements
 * ConnectCallback to track pairing state and to announce each outcome as a broadcast intent. init
 * must run first: it stores the context and device id, builds the client and starts SDK
 * initialization. onInit then connects, and onConnect or onPair store the channel and decide
 * isPaired. Outgoing text goes through sendMessage, which parses it as a JSON object and sends it
 * on the channel, or only logs when no channel is held.
 */
package com.ralnorex.app.connect.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.sydator.connect.sdk.Channel;
import com.sydator.connect.sdk.Connect;
import com.sydator.connect.sdk.ConnectCallback;
import com.sydator.connect.sdk.ResponseCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnorex.app.connect.ACCommandEngine;
import com.ralnorex.app.connect.helper.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectManager implements ConnectCallback {

	/**
	 * Singleton for ConnectManager
	 * 
	 **/
	private static ConnectManager INSTANCE;
	private final String TAG = "ACCEDO_CONNECT";

	private Connect connect;
	private Channel channel;

	private Context context;

	private String apiKey;
	private String serverAdress;
	private String deviceId;

	/**
	 * Null until init sets it to false. After that only the SDK callbacks change it.
	 */
	private Boolean isPaired;

	/**
	 * Written by ChannelCallbackImpl from presence occupancy.
	 */
	private Boolean isTVOnline = false;
	private boolean isTVPlaying = false;
	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	private static final String PREF_APP_ID = "app_id";
	
	
	/**
	 * Intent actions for the broadcasts sent through the stored context.
	 */
	public final static String AC_CLIENT_CONNECTED = "tv.accedo.connect.AC_CLIENT_CONNECTED";
	public final static String AC_CLIENT_DISCONNECTED = "tv.accedo.connect.AC_CLIENT_DISCONNECTED";
	public final static String AC_PAIRED = "tv.accedo.connect.AC_PAIRED";
	public final static String AC_UNPAIRED = "tv.accedo.connect.AC_UNPAIRED";
	public final static String AC_HOST_UNPAIRED = "tv.accedo.connect.AC_HOST_UNPAIRED";
	public final static String AC_PAIRING_FAILED = "tv.accedo.connect.AC_PAIRING_FAILED";
	public final static String AC_CONNECTED = "tv.accedo.connect.AC_CONNECTED";
	public final static String AC_CONNECTION_FAILED = "tv.accedo.connect.AC_CONNECTION_FAILED";

	public final static String AC_MESSAGE_RECEIVED = "tv.accedo.connect.AC_MESSAGE_RECEIVED";
	public final static String AC_HOST_QUIT = "tv.accedo.connect.AC_HOST_QUIT";
	
	private ACCommandEngine commandEngine;

	/**
	 * Private constructor for the singleton
	 * 
	 **/
	private ConnectManager() {
		this.commandEngine = ACCommandEngine.getInstance();
	}

	
	public Boolean isPaired() {
		return isPaired;
	}
	
	public Boolean isTVOnline(){
		return isTVOnline;
	}
	
	public void setIsTVOnline(Boolean newVal) {
		isTVOnline = newVal;
		
	}
	
	public boolean isTVPlaying() {
		return isTVPlaying;
	}
	
	public void setTVPlaying(boolean TVPlaying) {
		isTVPlaying = TVPlaying;
	}

	
	
	/**
	 * Returns ConnectManager singleton instance
	 * 
	 * @return the connectmanager for this application.
	 **/
	public static ConnectManager getInstance() {
		// Created lazily on the first call; every caller after that shares the one instance.
		if (INSTANCE == null) {
			INSTANCE = new ConnectManager();
		}
		return INSTANCE;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Reads the persisted id. When none is stored, a fresh UUID from Connect.createNewUUID becomes
	 * the default and is written back, so the same id comes back after a restart. A new UUID is
	 * generated on every call but is thrown away when an id already exists. Returns null when no
	 * preferences object is available.
	 */
	private String getDeviceID(Context applicationContext) {
		String appId = null;
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREF_APP_ID, Context.MODE_PRIVATE);
		if(null == sharedPreferences){
			L.e(getClass().getSimpleName(), "Could not get shared preferences to persist application id");
		} else {
			appId = sharedPreferences.getString(PREF_APP_ID, Connect.createNewUUID());
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			prefsEditor.putString(PREF_APP_ID, appId);
			prefsEditor.commit();
		}
		return appId;

	}

	/**
	 * Initializes the AccedoConnect SDK.
	 * 
	 * @param appContext
	 *            Application context
	 * 
	 **/
	public void init(Context appContext) {
		// The context must be set first, because every ChannelCallbackImpl and broadcast uses it.
		// deviceId must exist before the Connect client is built from it. The result of
		// connect.init() arrives later in onInit.
		this.context = appContext;

		isPaired = false;
		apiKey = "YOUR_ACCEDO_CONNECT_API_KEY";
		serverAdress = "http://connect-api.cloud.accedo.tv";
		deviceId = getDeviceID(appContext);
		connect = new Connect(this.deviceId, this.apiKey, this.serverAdress, this);
		connect.init();
	}

	
	/**
	 * Pairs the device with a TV. An empty pairing code pairs without a code.
	 * 
	 * @param pairingCode
	 *            The pairing code used to pair with a TV
	 * 
	 **/
	public void pair(String pairingCode) {
		// pairingCode must be non-null. Each call builds a new ChannelCallbackImpl on the stored
		// context, so init must already have run. The outcome arrives in onPair.
		if (pairingCode.equals("")) {
			connect.pair(new ChannelCallbackImpl("", context));
		} else {
			connect.pair(pairingCode, new ChannelCallbackImpl("", context));
		}

	}

	
	/**
	 * Unpairs the device from the current TV.
	 * 
	 **/
	public void unpair() {
		// The outcome arrives in onUnPair.
		connect.unPair();
	}

	
	/**
	 * Retrieves the pairings from current device.
	 * 
	 **/
	public void checkPairing() {
		// The answer arrives in onIsPaired.
		connect.isPaired();
	}

	// Channel
	public void presenceInChannel(String channelName) {
		if (channel != null) {
			channel.presence();
			channel.presence();

		} else {
			L.l("ACCEDO_CONNECT", "Application not connected to a channel");
		}
	}
	
	/**
	 * Leaves the current channel.
	 * 
	 **/
	public void exitApp() {
		if (channel != null) {
			channel.disconnect();
			L.l("ACCEDO_CONNECT", "Leaving channel: " + channel.getName());

			// Clearing the reference makes later sends log and drop their message instead of
			// sending.
			channel = null;
		} else {
			L.l("ACCEDO_CONNECT", "Application not connected to a channel");
		}
	}

	/**
	 * Leaves the current channel.
	 * 
	 **/
	public void leaveChannel() {
		if (channel != null) {
			channel.disconnect();
			L.l("ACCEDO_CONNECT", "Leaving channel: " + channel.getName());

			channel = null;
		} else {
			L.l("ACCEDO_CONNECT", "Application not connected to a channel");
		}
	}

	/**
	 * Sends a JSON message to the paired TV.
	 * 
	 * @param msg
	 *            The message body
	 * 
	 **/
	public void sendMessage(String msg) {
		// msg must be the text of a JSON object. For example, "{\"a\":1}" is sent, while "[1]" or
		// malformed text is logged as Invalid JSON and dropped.
		if (channel != null) {
			try {

				channel.sendMessage(new JSONObject(msg));

			} catch (JSONException e) {

				L.l("ACCEDO_CONNECT", "Invalid JSON");
			}
		} else {
			L.l("ACCEDO_CONNECT", "Application not connected to a channel");
		}
	}


	/**
	 * Sends the string unparsed and drops it without logging when there is no channel.
	 */
	public void sendRawMessage(String msg) {
		if (channel != null) {
			channel.sendMessage(msg);
		}
	}

	public void sendMessage(String msg, Map payload, String target, String deviceType, String deviceName) { 
		sendChunk(msg, payload, target, deviceType, deviceName);
	}
	

	/**
	 * Builds an envelope with command, device_type, device_name, a fixed sender, target ("" when
	 * null) and, if given, payload. It serializes the envelope with a new ObjectMapper and sends
	 * it through sendMessage, which parses it back into a JSONObject. For example, ("play", null,
	 * null, "phone", "P1") becomes command play, target "", with no payload key. Any exception is
	 * logged and the message is dropped.
	 */
	public void sendChunk(String msg, Map<String, Object> payload, String target, String deviceType, String deviceName) {
		try {
			Map<String, Object> objMap = new HashMap<String, Object>();
			objMap.put("command",msg);
			objMap.put("device_type", deviceType);
			objMap.put("device_name", deviceName);
			objMap.put("sender", "ASD");
			objMap.put("target", target == null ? "" : target);

			if (payload != null) {
				objMap.put("payload", payload);
			}

			ObjectMapper mapper = new ObjectMapper();

			String json = mapper.writeValueAsString(objMap);
			sendMessage(json);

		} catch (Exception e) {
			Log.e("F2H", e.toString());
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Reconnects using the SDK's stored pairing; the outcome arrives in onConnect.
	 */
	public void connect() {
		Log.d("ACCEDO_CONNECT", "Get pairing and reconnect to channel");
		connect.connect(new ChannelCallbackImpl("", context));
	}

	
	
	private void broadcastACHostUnpaired() {
		Intent intent = new Intent(AC_HOST_UNPAIRED);
		context.sendBroadcast(intent);
	}

	private void broadcastACPaired() {
		Intent intent = new Intent(AC_PAIRED);
		context.sendBroadcast(intent);
	}

	private void broadcastACUnpaired() {
		Intent intent = new Intent(AC_UNPAIRED);
		context.sendBroadcast(intent);
	}
	private void broadcastACPairingFailed() {
		Intent intent = new Intent(AC_PAIRING_FAILED);
		context.sendBroadcast(intent);
	}
	private void broadcastACConnected() {
		Intent intent = new Intent(AC_CONNECTED);
		context.sendBroadcast(intent);
	}
	
	private void broadcastACConnectionFailed() {
		Intent intent = new Intent(AC_CONNECTION_FAILED);
		context.sendBroadcast(intent);
	}
	
	
	@Override
	public void onConnect(Channel channel, ResponseCode responseCode) {
		// The previous channel is kept so it can be disconnected when the SDK reports no channel
		// while paired.
		Channel tmpChannel = this.channel;
		this.channel = channel;

		if (this.channel == null && isPaired == true) {
			if (tmpChannel != null)
				tmpChannel.disconnect();
			broadcastACHostUnpaired();
		}
		// isPaired is reset here and becomes true again only on OK with a non-null channel. For
		// example, paired then OK with a null channel gives a host-unpaired broadcast, isPaired
		// false and no AC_PAIRED.
		isPaired = false;

		if (responseCode.equals(ResponseCode.OK)) {
			if (this.channel != null) {
				isPaired = true;
				broadcastACPaired();
			}
		} else if (responseCode.equals(ResponseCode.CONNECT_BADRESPONSE)) {
			L.l("ACCEDO_CONNECT", "error: " + responseCode);
			broadcastACConnected();
			
		}else {
			broadcastACConnectionFailed();
		}

	}

	@Override
	public void onPair(Channel channel, ResponseCode responseCode) {

		this.channel = channel;

		if (this.channel == null && isPaired == true) {
			broadcastACHostUnpaired();
		}
		isPaired = false;

		if (responseCode.equals(ResponseCode.OK)) {
			this.channel = channel;
			if (channel != null) {
				L.l("ACCEDO_CONNECT", "Created channel: " + channel.getName() + " " + channel.getPairingCode());

				// A channel with no pairing code is set not to deliver this device's own messages
				// back to it.
				if (channel.getPairingCode() == null) {
					L.l("ACCEDO_CONNECT", "Created channel: " + channel.getName());
					channel.setAcceptsOwnMessages(false);
				}
				isPaired = true;

				broadcastACPaired();
			}
		} else {
			broadcastACPairingFailed();
			L.l("ACCEDO_CONNECT", " " + responseCode);
		}

	}

	@Override
	public void onUnPair(Channel channel, ResponseCode responseCode) {
		// The channel is left before the response code is checked. Both branches broadcast
		// AC_UNPAIRED, so listeners see the device as unpaired even when the SDK call failed.
		leaveChannel();
		isPaired = false;

		if (responseCode.equals(ResponseCode.OK)) {
			L.l("ACCEDO_CONNECT", "Successfully unpaired device");
			broadcastACUnpaired();

		} else {
			L.l("ACCEDO_CONNECT", " " + responseCode);
			L.l("ACCEDO_CONNECT", " onUpair, Could not unpair device, ResponseCode: " + responseCode);
			broadcastACUnpaired();
		}
	}

	@Override
	public void onInit(ResponseCode responseCode) {
		// On OK this connects at once, so a successful init leads on to onConnect. A failure is
		// only logged and nothing is broadcast.
		if (responseCode.equals(ResponseCode.OK)) {
			L.l("ACCEDO_CONNECT", " Init callback, code: " + responseCode);
			connect.connect(new ChannelCallbackImpl("", context));
		} else {
			L.l("ACCEDO_CONNECT", " " + responseCode);
		}
	}

	@Override
	public void onIsPaired(Boolean paired, ResponseCode responseCode) {

		L.l("ACCEDO_CONNECT", " Is Paired,  " + paired + " code: " + responseCode);

		// Only a change from paired to unpaired leaves the channel and broadcasts
		// AC_HOST_UNPAIRED. For example, a change from false to true only updates the flag below.
		if (isPaired == true && paired == false) {
			
			if (channel != null) {
				leaveChannel();
				
			}
	
			broadcastACHostUnpaired();

		}
		isPaired = paired;

	}

	@Override
	public void onKick(String uuid, ResponseCode responseCode) {
		L.l("ACCEDO_CONNECT", " Is Kicked, " + uuid);

	}

	@Override
	public void onListDevices(List<String> devices, ResponseCode responseCode) {

	}

	/**
	 * Null before a connect or pair succeeds and after the channel is left.
	 */
	public Channel getChannel() {
		return channel;
	}

}
