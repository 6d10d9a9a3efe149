/*
 * Broadcast receiver that starts CleanerService for one cleaning pass whenever it receives a
 * broadcast.
 */
package com.ralnorex.app.services.cleanup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartCleanerService extends BroadcastReceiver {

    private static final String TAG = "StartCleanerService";

    public StartCleanerService() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Start Cleaner Service - Recieved");
        // The incoming intent's contents are ignored; the service intent carries no extras.
        Intent cleanerServiceIntent = new Intent(context, CleanerService.class);
        context.startService(cleanerServiceIntent);
    }
}
