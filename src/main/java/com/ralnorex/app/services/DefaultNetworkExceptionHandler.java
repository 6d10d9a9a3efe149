/*
 * Each of the three failure callbacks logs a short message under the app tag and releases one
 * permit on the given semaphore. Whichever thread waits on that semaphore can then go on after the
 * failure.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.ralnorex.app.utils.L;

import java.util.concurrent.Semaphore;

/**
 * Logs the network failure and releases the lock that RestServiceClient waits on.
 */
public class DefaultNetworkExceptionHandler implements RestServiceClient.NetworkExceptionHandler {

    @Override
    public void onSocketTimeout(Context context, Semaphore lock) {
        L.e("Socket timeout");
        lock.release();
    }

    @Override
    public void onSslHandshakeException(Context context, Semaphore lock) {
        L.e("SSL handshake failed");
        lock.release();
    }

    @Override
    public void onIoException(Context context, Semaphore lock) {
        L.e("Network error");
        lock.release();
    }
}
