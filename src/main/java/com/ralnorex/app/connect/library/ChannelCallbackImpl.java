/*
 * Receives channel events from the Connect SDK and records each one as a dated Message in the
 * shared MessageModelManager. Some events also trigger app actions. A String message goes to
 * ACCommandEngine, and a JSON message of type "quit" broadcasts AC_HOST_QUIT. Presence events set
 * ConnectManager's TV-online flag and broadcast that a client joined or left.
 */
package com.ralnorex.app.connect.library;

import android.content.Context;
import android.content.Intent;

import com.sydator.connect.sdk.ChannelCallback;
import com.ralnorex.app.connect.ACCommandEngine;
import com.ralnorex.app.connect.MessageModelManager;
import com.ralnorex.app.connect.entity.Message;
import com.ralnorex.app.connect.helper.L;
import com.ralnorex.app.connect.service.ConnectService;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelCallbackImpl implements ChannelCallback {

	private String TAG;
	private Context context;

	private MessageModelManager messageModelManager;

	/**
	 * channelName is not stored, and the log tag is always this class's simple name.
	 */
	public ChannelCallbackImpl(String channelName, Context context) {
		this.TAG = getClass().getSimpleName();
		this.messageModelManager = MessageModelManager.getInstance();

		this.context = context;

	}

	/**
	 * Calls msg.toString(), so msg must be non-null, and the date is stamped when this method
	 * runs.
	 */
	private void addMessageToModel(Object msg, String from, String type) {
		Message message = new Message();
		message.setType(type);
		message.setData(msg.toString());
		message.setFrom(from);
		message.setDate(new Date());
		messageModelManager.addMessage(message);
	}

	@Override
	public void connected() {
		L.l(TAG, "Connected");
		addMessageToModel("Connected", null, "Connected");
	}

	@Override
	public void disconnected() {
		L.l(TAG, "Disconnected");
		addMessageToModel("Disconnected", null, "Disconnected");

	}

	@Override
	public void errorCallback(Object arg) {
		L.l(TAG, "error");
		addMessageToModel(arg, "Channel", "Error");
	}

	@Override
	public void messageRecieved(Object msg, String from) {
		L.l(TAG, "Message recieved: \n" + msg);

		// The message is recorded before it is dispatched, so a quit message also appears in the
		// model.
		addMessageToModel(msg, from, "Message");
		// Only a JSON object is checked for quit; String payloads go to the command engine, and
		// other types are only recorded.
		if (msg instanceof JSONObject && "quit".equals(((JSONObject) msg).optString("type"))) {
			Intent intent = new Intent();
			intent.setAction(ConnectManager.AC_HOST_QUIT);
			context.sendBroadcast(intent);
		} else if (msg instanceof String) {
			ACCommandEngine commandEngine = ACCommandEngine.getInstance();
			commandEngine.processRawMessage(context, (String) msg);
		}
	}

	@Override
	public void presenceCallback(Object msg) {
		L.l(TAG, "Presence callback: " + msg.toString());

		// The cast requires the SDK to deliver presence as a JSONObject.
		JSONObject presence = (JSONObject) msg;

		try {
			String action = presence.getString("action");
			// getString throws when a key is missing. A presence without action, uuid or occupancy
			// therefore skips the online flag and the broadcasts, but it is still recorded below.
			presence.getString("uuid");
			Long occupancy = presence.getLong("occupancy");

			ConnectManager connectManager = ConnectManager.getInstance();
			// The TV counts as online when both ends are present in the channel
			if (occupancy == 2)
				connectManager.setIsTVOnline(true);
			else
				connectManager.setIsTVOnline(false);

			if ("join".equals(action)) {
				Intent intent = new Intent();
				intent.setAction(ConnectManager.AC_CLIENT_CONNECTED);
				context.sendBroadcast(intent);
			} else if ("leave".equals(action)) {
				Intent intent = new Intent();
				intent.setAction(ConnectManager.AC_CLIENT_DISCONNECTED);
				context.sendBroadcast(intent);
				ConnectService.doCheckPairing();
			}

		} catch (JSONException e) {
			L.l(TAG, "JSON error: \n" + e.getMessage());
		}
		// Recording runs after the try block, so presence is stored even when its JSON could not
		// be read.
		addMessageToModel(msg, "Channel", "Presence");
	}

	@Override
	public void reconnected() {
		L.l(TAG, "Reconnected");
		addMessageToModel("Reconnected", "Channel", "Reconnected");

	}
}
