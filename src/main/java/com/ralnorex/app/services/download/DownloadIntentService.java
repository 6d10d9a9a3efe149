package com.ralnorex.app.services.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Dispatches on the EXTRA_COMMAND int extra, using EXTRA_URL and EXTRA_TAG as arguments. onBind
 * returns null, so the service cannot be bound.
 */
public class DownloadIntentService extends Service {

    public static final int COMMAND_DOWNLOAD = 0;
    public static final int COMMAND_RESUME = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_DELETE = 3;
    public static final int COMMAND_PUBLISH = 4;

    public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TAG = "EXTRA_TAG";

    private ConcurrentSkipListSet<String> runningUrls = new ConcurrentSkipListSet<String>();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onHandleIntent(Intent intent) {
        // When no command is given, the intent is treated as a publish request.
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
                // A publish request without a URL covers every download. Unknown command values
                // fall through and are ignored.
                if (url != null) {
                    publish(url);
                } else {
                    publishAll();
                }
                break;
        }
    }

    private void download(String url, String tag) {
    }

    private void resume(String url) {
    }

    private void pause(String url) {
    }

    private void delete(String url) {
    }

    private void publish(String url) {
    }

    private void publishAll() {
    }


}
