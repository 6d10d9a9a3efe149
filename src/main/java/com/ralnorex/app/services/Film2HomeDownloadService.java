/*
 * Fetches a movie's details and its playback description, probes each stream URL of the first
 * video for its byte size, and manages downloads and their progress notifications.
 * DownloadMovieTask loads the Movie and the Playback in the background, then starts
 * GetContentLengthAsync on the UI thread. That task fills in the playback's content sizes and
 * reports success or failure to a DownloadMovieTaskListener. The singleton wraps a
 * DownloadService, which receives the download, pause, resume, delete and state calls by URL, and
 * a NotificationService fed by a local broadcast receiver. The lookup methods find downloads by
 * their assetId tag.
 */
package com.ralnorex.app.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.drm.DrmInfoRequest;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.ralnorex.app.App;
import com.ralnorex.app.R;
import com.ralnorex.app.callback.DownloadMovieTaskListener;
import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.PlayUrl;
import com.ralnorex.app.models.Playback;
import com.ralnorex.app.models.Video;
import com.ralnorex.app.services.download.DownloadService;
import com.ralnorex.app.services.download.IDownloadService;
import com.ralnorex.app.services.download.NotificationService;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.utils.Configuration;
import com.ralnorex.app.utils.Drm;
import com.ralnorex.app.utils.L;
import com.ralnorex.app.utils.Net;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class Film2HomeDownloadService implements IDownloadService {

    /**
     * First stage of the fetch chain. movie and playback stay null when loading fails, and the
     * next stage turns that into a failure report.
     */
    public static class DownloadMovieTask extends AsyncTask<Void, Void, Void> {
        protected Movie movie;
        protected Playback playback;

        private Activity activity;
        private String assetId;

        private DownloadMovieTaskListener downloadMovieTaskListener;

        public DownloadMovieTask(Activity activity, String assetId, DownloadMovieTaskListener downloadMovieTaskListener) {
            this.activity = activity;
            this.assetId = assetId;
            this.downloadMovieTaskListener = downloadMovieTaskListener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Any exception is logged and swallowed. If fetchMovieInfo returns null, for example
            // when no user session exists, reading the asset id throws. The exception is caught,
            // so playback stays null as well.
            try {
                // The Qbrick asset id and read token taken from these movie details drive the
                // playback request on the next line.
                movie = ServiceManager.getInstance().movieService().fetchMovieInfo(activity, assetId, true);
                playback = Net.getJson(String.format("https://video.api.qbrick.com/v1/videos/%s?format=json&useragent=flash", movie.getQbrickAssetId()), Collections.singletonMap("Authorization", "Bearer " + movie.getQbrickReadToken()), Playback.class);
            } catch (Exception e) {
                L.e(e);
            }
            return null;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Void arg0) {
            // Runs on the UI thread after the background work ends, so the second task is started
            // from here, as AsyncTask requires. It also runs when loading failed, and then passes
            // the null values on.
            GetContentLengthAsync getContentLengthAsync = new GetContentLengthAsync(downloadMovieTaskListener, movie, playback, activity);
            getContentLengthAsync.execute();

        }

        private void doDrm(String cencUrl, Movie movie) {
            final Drm drm = new Drm(activity);

            DrmInfoRequest req = Drm.RequestBuilder.create()
                    .licenseUrl(Configuration.getInstance().widevineLicenseUrl)
                    .assetUrl(cencUrl)
                    .portalKey(Configuration.getInstance().widevinePortal)
                    .clientId(Configuration.getInstance().widevineClientId)
                    .userData(movie.getQbrickOptDataField())
                    .putAdaptationKey(Configuration.getInstance().widevineAdaptationKey)
                    .deviceId(Configuration.getInstance().widevineDeviceId)
                    .build();

            drm.acquireRights(req, new Drm.DrmInfoProcessedCallback() {
                @Override
                public void drmInfoProcessed() {
                    L.d("drm info processed.");

                    drm.release();
                }
            });
        }

        private void showSelectorDialog(String title, ListAdapter listAdapter, final DialogInterface.OnClickListener onClickListener) {
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setCancelable(true);
            adb.setTitle(title);
            adb.setAdapter(listAdapter, onClickListener);
            Dialog dialog = adb.show();
            dialog.setCanceledOnTouchOutside(true);
        }

        protected void onPostDialog() {

        }

        private String getLanguageLongName(String shortName) {
            if ("sv".equalsIgnoreCase(shortName)) {
                return activity.getString(R.string.swedish);
            } else if ("da".equalsIgnoreCase(shortName)) {
                return activity.getString(R.string.danish);
            } else if ("fi".equalsIgnoreCase(shortName)) {
                return activity.getString(R.string.finnish);
            } else if ("no".equalsIgnoreCase(shortName)) {
                return activity.getString(R.string.norwegian);
            } else if ("en".equalsIgnoreCase(shortName)) {
                return activity.getString(R.string.original);
            }
            return null;
        }
    }

    /**
     * Second stage: measures stream sizes off the UI thread, then reports the outcome to the
     * listener and, on failure, to the user.
     */
    public static class GetContentLengthAsync extends AsyncTask<String, Integer, Playback> {
        private Activity activity;

        private DownloadMovieTaskListener downloadMovieTaskListener;

        private Movie movie;
        private Playback playback;

        public GetContentLengthAsync(DownloadMovieTaskListener downloadMovieTaskListener, Movie movie, Playback playback, Activity activity) {
            this.downloadMovieTaskListener = downloadMovieTaskListener;
            this.movie = movie;
            this.playback = playback;
            this.activity = activity;
        }

        @Override
        protected Playback doInBackground(String... arg0) {
            // Nothing to measure; onPostExecute reports the failure
            if (playback == null || playback.getVideos() == null || playback.getVideos().isEmpty()) {
                return playback;
            }

            //First of all we have to get the length of the URL...
            Video v = playback.getVideos().get(0);
            for (int f = 0;f<v.getUrls().size();f++) {
                String url = v.getUrls().get(f).getUrl();
                try {
                    //Open a connection to the server
                    Log.d("DERP2", "URL IS: " + url);
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setRequestMethod("GET");
                    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                    // This setter is static on HttpURLConnection, so it applies to every
                    // connection in the process, not only this one.
                    HttpURLConnection.setFollowRedirects(true);
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(8000);

                    // getResponseCode sends the GET and waits for the status, limited by the 5 s
                    // connect and 8 s read timeouts set above.
                    int responseCode = c.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        //Read the content length reported by the server, -1 when it gives none
                        String length = c.getHeaderField("Content-Length");
                        playback.getContentSize().add(length != null ? Long.parseLong(length) : -1);
                    }
                    c.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Returns the same Playback object, which now carries the sizes gathered above.
            return playback;
        }

        @Override
        protected void onPostExecute(Playback playbackUpdated) {
            // Failure when the movie could not be loaded or the playback has no videos. The toast
            // is shown even when no listener is set.
            if (movie == null || playbackUpdated == null || playbackUpdated.getVideos() == null || playbackUpdated.getVideos().isEmpty()) {
                if (downloadMovieTaskListener!=null) {
                    downloadMovieTaskListener.failure();
                }
                Toast.makeText(activity, "Error fetching movie information", Toast.LENGTH_LONG).show();
                return;
            }
            if (downloadMovieTaskListener!=null) {
                downloadMovieTaskListener.success(movie, playbackUpdated);
            }
        }
    }

    /**
     * Set by the first getInstance(Activity) call and kept for the life of the process.
     */
    private static Film2HomeDownloadService instance;

    private DownloadService downloadService;
    private NotificationService notificationService;

    /**
     * Turns each download-state broadcast into a notification update for that download's URL.
     */
    private BroadcastReceiver broadcastReceiverNotifications = new BroadcastReceiver() {

        private static final long MEGABYTE = 1024l * 1024l;
        private static final long KILOBYTE = 1024l;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a DownloadState under "download_state". Its URL keys the
            // notification and its title tag labels it.
            DownloadState state = (DownloadState) intent.getSerializableExtra("download_state");
            String assetId = (String) state.getTag("assetId");
            String title = (String) state.getTag("title");
            String url = state.getUrl();

            // Sizes are shown in megabytes and speed in whole kilobytes per second. A total of
            // 52,428,800 bytes gives 50.0 MB, and 1,500 bytes per second gives 1 KB/s because of
            // integer division.
            double megaBytesTotal = ((double) state.getTotal()) / MEGABYTE;
            double megaBytesProg = ((double) state.getProgress()) / MEGABYTE;
            long kiloBytesSpeed = state.getBytesPerSec() / KILOBYTE;

            if (notificationService != null) {

                switch (state.getState()) {
                    case downloading:
                        // A total of zero means the size is not known yet. A starting notification
                        // with an empty title is shown in place of a progress bar.
                        if (megaBytesTotal == 0.0) {
                            notificationService.startNotification(url, "", App.getInstance().getResources().getString(R.string.notification_service_starting_download));
                        } else{
                            String progressMessage = String.format(App.getInstance().getResources().getString(R.string.notification_service_progress),
                                    megaBytesProg, megaBytesTotal, kiloBytesSpeed);
                            // The progress bar values are whole megabytes, truncated, so 50.7 MB
                            // becomes 50.
                            notificationService.publishProgress(url, title, progressMessage, (int) megaBytesTotal, (int) megaBytesProg);
                        }
                        break;
                    case downloaded:
                        notificationService.publishEndProgress(url, title, App.getInstance().getString(R.string.notification_service_download_complete), false);
                        break;
                    case paused:
                        notificationService.publishEndProgress(url, title, App.getInstance().getResources().getString(R.string.notification_service_download_paused), true);
                        break;
                    case resumed:
                        notificationService.startNotification(url, title, App.getInstance().getString(R.string.notification_service_download_resumed));
                        break;
                    case deleted:
                        notificationService.publishEndProgress(url, title, App.getInstance().getResources().getString(R.string.notification_service_download_deleted), true);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Creates the singleton on first use. On later calls the activity argument is ignored and the
     * first activity stays in use.
     */
    public static Film2HomeDownloadService getInstance(Activity activity) {
        if (instance == null) {
            instance = new Film2HomeDownloadService(activity);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Activity) has been called once.
     */
    public static Film2HomeDownloadService getInstance() {
        return instance;
    }

    private Film2HomeDownloadService(Activity activity) {
        // Downloads are stored under the root of external storage.
        downloadService = new DownloadService(activity, Environment.getExternalStorageDirectory());
        notificationService = new NotificationService(activity);

        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // with the action "broadcast_download" reach the receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiverNotifications, new IntentFilter("broadcast_download"));
    }

    /**
     * Returns the first download whose assetId tag matches, ignoring case, in any state. Returns
     * null when none matches or assetId is null.
     */
    public DownloadState getDownloadForAssetId(String assetId) {
        if (assetId == null) {
            return null;
        } else {
            List<DownloadState> list = downloadService.getDownloads();
            int i = 0;
            for (; i < list.size(); i++) {
                if (assetId.equalsIgnoreCase((String)list.get(i).getTag("assetId"))) {
                    break;
                }
            }
            if (i < list.size()) {
                return list.get(i);
            } else {
                return null;
            }
        }
    }

    /**
     * Only finished downloads count, and the assetId match is case-sensitive. Returns that
     * download's file path, or null.
     */
    public String getLocalUrlForAssetId(String assetId) {
        if (assetId == null) {
            return null;
        } else {
            List<DownloadState> list = downloadService.getDownloads();
            int i = 0;
            for (; i < list.size(); i++) {
                if (DownloadState.State.downloaded.equals(list.get(i).getState())) {
                    if (assetId.equals(list.get(i).getTag("assetId"))) {
                        break;
                    }
                }
            }
            if (i < list.size()) {
                return list.get(i).getFilePath();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the playback tag of the first download whose assetId matches exactly, in any state.
     * Returns null when no download matches or when that tag is absent.
     */
    public Playback getPlaybackInfoForAssetId(String assetId) {
        if (assetId == null) {
            return null;
        } else {
            List<DownloadState> list = downloadService.getDownloads();
            for (int i = 0; i < list.size(); i++) {
                if (assetId.equals(list.get(i).getTag("assetId"))) {
                    return (Playback)list.get(i).getTag("playback");
                }
            }
            return null;
        }
    }

    /**
     * Same lookup as above, but returns the stored movie tag.
     */
    public Movie getMovieForAssetId(String assetId) {
        if (assetId == null) {
            return null;
        } else {
            List<DownloadState> list = downloadService.getDownloads();
            for (int i = 0; i < list.size(); i++) {
                if (assetId.equals(list.get(i).getTag("assetId"))) {
                    return (Movie)list.get(i).getTag("movie");
                }
            }
            return null;
        }
    }

    /**
     * Passes the URL and tags straight to DownloadService. The lookups above read tags named
     * assetId, movie and playback back from its download states.
     */
    @Override
    public void download(String url, Pair<String, Serializable>... tagsArr) {
        downloadService.download(url, tagsArr);
    }

    @Override
    public void pause(String url) {
        downloadService.pause(url);
    }

    @Override
    public void resume(String url) {
        downloadService.resume(url);
    }

    @Override
    public void delete(String url) {
        downloadService.delete(url);
    }

    @Override
    public DownloadState getState(String url) {
        return downloadService.getState(url);
    }

    @Override
    public List<DownloadState> getDownloads() {
        return downloadService.getDownloads();
    }


}
