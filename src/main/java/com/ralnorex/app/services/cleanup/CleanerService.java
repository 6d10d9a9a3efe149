/*
 * Removes rentals whose expiry has passed. cleanMovies reads every saved download record through a
 * new DownloadService. For each record whose validTimeInMillis tag is nonzero and earlier than
 * now, it deletes the stored asset object, the ".info" record and the media file.
 * StartCleanerService starts this service, which runs one pass in onStartCommand and then stops
 * itself. A bound client gets the instance through MyBinder and may register an ICleanedCallback.
 */
package com.ralnorex.app.services.cleanup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.ralnorex.app.App;
import com.ralnorex.app.services.download.DownloadService;
import com.ralnorex.app.services.download.ObjectToFile;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.utils.L;

import java.io.File;
import java.util.ArrayList;

public class CleanerService extends Service {

    public static final String CLEANED_UPDATE_BROADCAST = "update_rentals_movie";

    private static final String TAG = "CleanerService";
    private static final String INFO_SUFFIX = ".info";

    private final IBinder mBinder = new MyBinder();
    private DownloadService mDownloadService;
    private ICleanedCallback mCleanedCallback;


    /**
     * Local binder that returns the running instance, so a bound client can call cleanMovies and
     * set the callback directly.
     */
    public class MyBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.d("Cleaner Service started");

        // The pass runs on the calling thread before stopSelf. START_NOT_STICKY means the system
        // does not restart the service after it is killed, so the next broadcast must start it
        // again.
        cleanMovies();
        stopSelf(startId);

        return START_NOT_STICKY;
    }

    private void cleanMovieFiles(String movieFile, String assetId) {
        Context context = App.getInstance().getApplicationContext();
        File fileToDelete = new File(movieFile);

        ObjectToFile.delete(App.getInstance(), assetId);
        // The record name is the media file's own name plus ".info", the same name DownloadService
        // gives a URL's record.
        context.getApplicationContext().deleteFile(fileToDelete.getName() + INFO_SUFFIX);

        fileToDelete.delete();
    }

    public void cleanMovies() {
        long currentTime = System.currentTimeMillis();
        L.d("Clean Movies");

        mDownloadService = new DownloadService(App.getInstance().getApplicationContext(), Environment.getExternalStorageDirectory());
        ArrayList<DownloadState> rentedMovies = (ArrayList<DownloadState>) mDownloadService.getDownloads();

        for (DownloadState rentedMovie : rentedMovies) {
            Long validTimeInMillis = (Long) rentedMovie.getTag("validTimeInMillis");
            String assetId = (String) rentedMovie.getTag("assetId");
            String itemMovieUrl = rentedMovie.getFilePath();

            // A zero expiry is never cleaned. With expiry 1000 and now 2000 the movie is removed;
            // with expiry 3000 it stays.
            if (currentTime > validTimeInMillis && validTimeInMillis != 0) {
                Log.d(TAG, "Performing clean of movie with assetId: " + assetId);
                cleanMovieFiles(itemMovieUrl, assetId);

                // Fires once for each removed movie, not once per pass.
                if (mCleanedCallback != null) {
                   mCleanedCallback.cleanUpdate();
                }
            }
        }
    }

    public void setCleanedUpdateCallBack(ICleanedCallback callback) {
        mCleanedCallback = callback;
    }
}
