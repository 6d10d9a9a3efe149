/*
 * Runs download commands sent as intents, one at a time on the IntentService worker thread.
 * onHandleIntent reads the command, URL and tag extras and forwards them to a single static
 * DownloadService. That service is created only when null, so every start of this component shares
 * one list of running tasks. This lets a pause or delete reach a task that an earlier download
 * command began. Publish commands rebroadcast the current state locally on
 * DownloadService.BROADCAST.
 */
package com.ralnorex.app.services.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ralnorex.app.services.download.pojos.DownloadState;

import java.io.Serializable;

public class DownloadIntentService extends IntentService {

    public static final int COMMAND_DOWNLOAD = 0;
    public static final int COMMAND_RESUME = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_DELETE = 3;
    public static final int COMMAND_PUBLISH = 4;

    public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TAG = "EXTRA_TAG";

    /**
     * Shared by every start, so a later command finds the download task an earlier one started.
     */
    private static DownloadService downloadService;

    public DownloadIntentService() {
        super("DownloadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (downloadService == null) {
            downloadService = new DownloadService(getApplicationContext(), Environment.getExternalStorageDirectory());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onHandleIntent(Intent intent) {
        // A missing command defaults to publish. An intent with no extras therefore rebroadcasts
        // the state of every saved download.
        int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_PUBLISH);
        String url = intent.getStringExtra(EXTRA_URL);
        String tag = intent.getStringExtra(EXTRA_TAG);

        switch (command) {
            case COMMAND_DOWNLOAD:
                download(url, tag);
                break;
            case COMMAND_RESUME:
                resume(url);
                break;
            case COMMAND_PAUSE:
                pause(url);
                break;
            case COMMAND_DELETE:
                delete(url);
                break;
            case COMMAND_PUBLISH:
                if (url != null) {
                    publish(url);
                } else {
                    publishAll();
                }
                break;
        }
    }

    private void download(String url, String tag) {
        // The tag string is kept in the saved record under the key "tag".
        downloadService.download(url, new Pair<String, Serializable>("tag", tag));
    }

    private void resume(String url) {
        downloadService.resume(url);
    }

    private void pause(String url) {
        downloadService.pause(url);
    }

    private void delete(String url) {
        downloadService.delete(url);
    }

    private void publish(String url) {
        Intent intent = new Intent(DownloadService.BROADCAST);
        // getState derives the state from the saved record and the file length on disk, so this
        // works even when no task is running for the URL.
        intent.putExtra("download_state", downloadService.getState(url));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void publishAll() {
        // Only URLs with a saved ".info" record are published here; a download without a record
        // sends nothing.
        for (DownloadState state : downloadService.getDownloads()) {
            publish(state.getUrl());
        }
    }


}
