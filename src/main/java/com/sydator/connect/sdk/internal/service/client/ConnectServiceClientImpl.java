/*
 * Sends requests to the Connect server and hands the replies back through callbacks. Each call
 * builds a GET URL from the server base URL and the device id, adds the stored session key for
 * every call except the session request, and runs a NetworkTask on a new thread. The task joins
 * the response lines and passes the text to the caller's callback on that background thread. Calls
 * return at once, so replies may arrive in any order.
 */
package com.sydator.connect.sdk.internal.service.client;

import com.sydator.connect.sdk.internal.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLException;

/**
 * HTTP implementation of the Connect service client
 * 
 */
public class ConnectServiceClientImpl implements ConnectServiceClient {
	
	private final String apiKey;
	private final String serverBaseUrl;
	private final String deviceId;
	/**
	 * This is read only when a URL is built, so setting a new key later does not change a request
	 * already started; until it is set, URLs carry "sessionKey=null".
	 */
	private String sessionKey;
	private String subscribeKey;
	private String publishKey;
	
	/**
	 * @param apiKey - AppId
	 * @param serverBaseUrl - BasePath
	 * @param deviceId - Broadcaster or participant id
	 */
	public ConnectServiceClientImpl (final String deviceId, final String apiKey, final String serverBaseUrl) {
		this.deviceId = deviceId;
		this.apiKey = apiKey;

		this.serverBaseUrl = serverBaseUrl;
		
	}
	
	/**
	 * 
	 * @param callback callback of the http connection
	 */
	@Override
	public void auth(ConnectApiCallback callback) {
		getSession(callback);
	}
	
	@Override
	public void reconnect(ConnectApiCallback callback) {
		final NetworkTask nwt = new NetworkTask(serverBaseUrl+"/device/auth/"+deviceId+"?sessionKey="+sessionKey);
		nwt.callback = callback;
		// The FutureTask result is null and nothing keeps the future, so the caller cannot wait on
		// it; an exception thrown from run, including one from the callback, is caught by
		// FutureTask and not seen by the caller.
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();	
	}
	
	@Override
	public void unpair(ConnectApiCallback callback) {
		final NetworkTask nwt = new NetworkTask(serverBaseUrl+"/device/unpair/"+deviceId+"?sessionKey="+sessionKey);
		nwt.callback = callback;
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();
	}
	
	private void getSession(ConnectApiCallback callback) {
		// The session request uses only the api key, which is how a session is obtained before a
		// session key exists.
		final NetworkTask nwt = new NetworkTask(serverBaseUrl+"/auth/"+apiKey);
	
		nwt.callback = callback;
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();
		
	}
	
	@Override
	public void pair(ConnectApiCallback callback) {
		// Passing null makes the other overload leave out the pairingCode parameter.
		this.pair(null, callback);
	}
	
	@Override
	public void pair(String pairingCode, ConnectApiCallback callback) {
		Logger.debug("pair: " + pairingCode);
		StringBuilder urlSb = new StringBuilder();
		urlSb.append(serverBaseUrl);
		urlSb.append("/device");
		urlSb.append("/pair");
		urlSb.append("/");
		urlSb.append(deviceId);
		urlSb.append("?sessionKey=");
		urlSb.append(sessionKey);
		
		// With code "1234" the URL ends "?sessionKey=k&pairingCode=1234"; values are appended as
		// given, with no URL encoding.
		if (pairingCode!= null) {
			urlSb.append("&pairingCode=");
			urlSb.append(pairingCode);
		}
		
		final NetworkTask nwt = new NetworkTask(urlSb.toString());
		nwt.callback = callback;
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPublishKey() {
		return publishKey;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSubscribeKey() {
		return subscribeKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPublishKey(String publishKey) {
		this.publishKey = publishKey;	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSubscribeKey(String subscribeKey) {
		this.subscribeKey = subscribeKey;
	}
	

	
	
	/**
	 * Network Task
	 * 
	 */
	private class NetworkTask implements Runnable  {
		private ConnectApiCallback callback;
		private String url;

		public NetworkTask(String _url) {

			url = _url;
		}

		@Override
		public void run() {
			HttpURLConnection urlConnection = null;
			StringBuilder jsonResponseSb = new StringBuilder();
			BufferedReader bufferedReader;
			try {				
				bufferedReader = HttpConnection.request(url, urlConnection); 
				
				jsonResponseSb = new StringBuilder();
		
				// A null reader leaves the builder empty, so the callback receives an empty
				// string.
				if(bufferedReader != null){
					String line = null;			
					// Lines are appended without separators, so line breaks in the body are lost;
					// the masked URL and each line are logged per line read.
					while ((line = bufferedReader.readLine()) != null) {				
						Logger.info("************************");						
						// the session key is masked in the log output
						Logger.info("Request Url: " + url.replaceAll("sessionKey=[^&]*", "sessionKey=***"));						
						Logger.info("Response: "+line);
						Logger.info("************************");						
						jsonResponseSb.append(line);
					}
					bufferedReader.close();
				}			
				
			} catch (SSLException e) {
			  Logger.error("SSL exception", e.getLocalizedMessage());
			} catch (IOException e) {
			  Logger.error("IO exception, could not read error object response form server", e.getLocalizedMessage());
			  
			} catch (Exception e) {
			  Logger.error("Exception", e.getLocalizedMessage());
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			// This calls success() rather than error() when a request or read fails. The response
			// is then empty or partial.
			callback.success(jsonResponseSb.toString());
		}
	}

	/**
	 * Sends the same session request as auth.
	 */
	public void hasPair( final ConnectApiCallback callback) {
		this.getSession(callback);
	}

	@Override
	public void listDevices(String channelName, ConnectApiCallback callback) {
		// The channel name is placed in the path after the device id, as in
		// /device/list/d1/chan?sessionKey=k.
		final NetworkTask nwt = new NetworkTask(serverBaseUrl+"/device/list/"+deviceId+"/"+channelName+"?sessionKey="+sessionKey);
		nwt.callback = callback;
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();
		
	}

	@Override
	public void kick(String strChannelId, String strDeviceId,
			ConnectApiCallback callback) {
		// The path holds this device's id first, then the channel and the device to remove.
		final NetworkTask nwt = new NetworkTask(serverBaseUrl+"/device/kick/"+deviceId+"/"+strChannelId+"/"+strDeviceId+"?sessionKey="+sessionKey);
		nwt.callback = callback;
		Thread t = new Thread(new FutureTask<ConnectApiCallback>(nwt, null));
		t.start();				
	}

	@Override
	public String getSessionKey() {	
		return sessionKey;
	}

	@Override
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
		
	}

}
