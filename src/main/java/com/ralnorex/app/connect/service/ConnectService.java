/*
 * Android service that passes the app's connect operations to the ConnectManager singleton and
 * follows the screen state. Each start request initializes the manager with the application
 * context. While the service lives, a receiver leaves the channel when the screen goes off and
 * connects again when it comes on. The static do methods let other code pair, send messages, join
 * presence, check pairing and unpair without binding, since onBind returns null.
 */
package com.ralnorex.app.connect.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.ralnorex.app.connect.helper.ConnectProtocol;
import com.ralnorex.app.connect.library.ConnectManager;

public class ConnectService extends Service {
	private static final String TAG = "MyService";
	
	
	private ScreenStateReceiver mReceiver;
	private ConnectManager connectManager;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenStateReceiver();
        // Screen on/off broadcasts reach only receivers registered at runtime, so the receiver is
        // registered here and unregistered in onDestroy.
        ConnectService.this.registerReceiver(mReceiver, theFilter);
        
        
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on every start request, so init can be called more than once in one service
		// lifetime.
		ConnectManager.getInstance().init(getApplicationContext());
	}

	public static void doPair(String code) {
		ConnectManager.getInstance().pair(code);
	}

	public static void doSendMessage(String string) {
		ConnectManager.getInstance().sendMessage(string);
	}

	public static void doConnect() {
		ConnectManager.getInstance().connect();
	}

	public static void doPresence(String channelName) {
		ConnectManager.getInstance().presenceInChannel(channelName);
	}

	public static void doCheckPairing() {
		ConnectManager.getInstance().checkPairing();
	}
	
	public static void doUnpair() {
		// Sends the unpair notice through the protocol helper first, then clears the pairing in
		// the manager.
		ConnectProtocol.sendUnpair();
		ConnectManager.getInstance().unpair();
	}
	
	public static void doLeave() {
		ConnectManager.getInstance().leaveChannel();
	}


	/**
	 * Leaves the TV channel while the screen is off and connects again when it comes on.
	 */
	public static class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				doLeave();
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				doConnect();
			}
		}
	}
}
