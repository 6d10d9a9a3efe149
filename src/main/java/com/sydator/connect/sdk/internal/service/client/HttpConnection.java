package com.sydator.connect.sdk.internal.service.client;

import com.sydator.connect.sdk.internal.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * 
 * Http connection generic
 *
 */
public class HttpConnection {
	/**
	 * Used as the log tag for this class.
	 */
	private final static String TAG = HttpConnection.class.getSimpleName();

	/**
	 * Connect with an http connection to endpoint
	 * @param strUrl endpoint url
	 * @param urlConnection connection reference, replaced locally
	 * @return reader over the response body, or over the error stream for non-200 responses
	 * @throws IOException
	 * @throws SSLException
	 * @throws Exception
	 */
	public static BufferedReader request(String strUrl, HttpURLConnection urlConnection) 
			throws IOException, SSLException, Exception{
		
		URL url = new URL(strUrl);
		// the session key is masked in the log output
		Logger.debug(TAG, "Url: " + strUrl.replaceAll("sessionKey=[^&]*", "sessionKey=***"));
		
		// This assignment changes only the local parameter; the caller's reference stays as it
		// was.
		urlConnection = strUrl.startsWith("https://") ? (HttpsURLConnection)url.openConnection() : (HttpURLConnection)url.openConnection();
		
		InputStream in;
		
		// Calling getResponseCode opens the connection and reads the status line. The int result
		// is autoboxed here.
		Integer responseCode = urlConnection.getResponseCode();
		// Only exactly 200 reads the normal body. Every other status, including other 2xx codes,
		// reads the error stream.
		if (responseCode != null && responseCode.compareTo(HttpURLConnection.HTTP_OK) == 0) {
				in = new BufferedInputStream(urlConnection.getInputStream());
			} else {
				in = new BufferedInputStream(urlConnection.getErrorStream());
			}
		// Without a charset argument, the reader decodes with the platform default charset.
		return new BufferedReader(new InputStreamReader(in));

	}


}
