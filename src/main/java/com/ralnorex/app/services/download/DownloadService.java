/*
 * Downloads files over HTTP into a directory, running one AsyncTask per URL and reporting progress
 * as local broadcasts that carry a DownloadState. Each URL maps to a file under path named by
 * Hash.md5Hash of the URL. It also maps to a serialized FileInfo record in app storage with the
 * same name plus ".info". That record and the file length are the only persisted state; getState,
 * getDownloads and getFileState derive everything from them. The downloadTasks list holds running
 * tasks, looked up by URL; tasks remove themselves when they finish or are cancelled.
 */
package com.ralnorex.app.services.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.ralnorex.app.App;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.services.download.pojos.FileInfo;
import com.ralnorex.app.utils.Hash;
import com.ralnorex.app.utils.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DownloadService implements IDownloadService {

    public static final String BROADCAST = "broadcast_download";
    private static final String INFO_SUFFIX = ".info";
    private static final String TAG = "DOWNLOADSERVICE";
    /**
     * Used only to format the progress log in megabytes and kilobytes per second.
     */
    private static final long KILOBYTE = 1024, MEGABYTE = KILOBYTE * 1024;
    /**
     * Milliseconds between progress broadcasts from a running task.
     */
    private static final long PUBLISH_INTERVAL = 1000;
    private Context context;
    private File path;
    /**
     * At most one task per URL, because download and resume start a task only when getTaskIndex
     * finds none.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

    public DownloadService(Context context, File path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public void download(String url, Pair<String, Serializable>... tags) {

        // A null URL is ignored and sends no broadcast.
        if (url != null) {
            int index = getTaskIndex(url);

            if (index == -1) {
                // With append false, any partial file is deleted and the download restarts from
                // zero.
                DownloadTask newTask = new DownloadTask(url, false);
                newTask.setTags(tags);
                downloadTasks.add(newTask);
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Sent even when a task is already running. The FileInfo holds only the URL, with a
            // null path and a total of 0, and progress is whatever length is on disk now.
            publishBroadcast(new FileInfo(url, null, 0), getFileProgress(url), 0, DownloadState.State.downloading);

        }
    }

    @Override
    public void resume(String url) {
        if (url != null) {

            int index = getTaskIndex(url);

            // Resume requires the saved record. Its task has no tags, so doInBackground reuses
            // that record and requests the rest of the file with a Range header. Without a record,
            // only the broadcast is sent.
            if (getFileInfo(url) != null && index == -1) {
                DownloadTask newTask = new DownloadTask(url, true);
                downloadTasks.add(newTask);
                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            publishBroadcast(getFileInfo(url), getFileProgress(url), 0, DownloadState.State.resumed);

        }
    }

    @Override
    public void pause(String url) {

        if (url != null) {
            int index = getTaskIndex(url);
            if (index != -1) {
                DownloadTask task = downloadTasks.get(index);
                // The task leaves the list at once so a resume can start a new one. The partial
                // file and its record stay on disk.
                task.cancelAndPause();
                downloadTasks.remove(index);
            }
            publishBroadcast(getFileInfo(url), getFileProgress(url), 0, DownloadState.State.paused);
        }
    }

    @Override
    public void delete(String url) {
        if (url != null) {
            int index = getTaskIndex(url);
            // When a task is running, its onCancelled removes the files later on the main thread.
            // Otherwise the files are removed here, and a broadcast goes out only if a record
            // existed.
            if (index != -1) {
                DownloadTask task = downloadTasks.get(index);
                task.cancelAndDelete();
                downloadTasks.remove(index);
            } else {
                FileInfo fileInfo = getFileInfo(url);
                deleteFiles(url);
                if (fileInfo != null) {
                    publishBroadcast(fileInfo, 0, 0, DownloadState.State.deleted);
                }
            }
        }
    }

    @Override
    public DownloadState getState(String url) {
        FileInfo fileInfo = getFileInfo(url);
        // Speed is nonzero only while a task for the URL is running.
        return new DownloadState(fileInfo, getFileProgress(url), getFileBytesPerSec(url), getFileState(url));
    }

    @Override
    public List<DownloadState> getDownloads() {

        ArrayList<DownloadState> downloadStates = new ArrayList<DownloadState>();
        // Only names ending in ".info" are treated as records; every other stored name is skipped.
        String[] list = ObjectToFile.listFiles(context);
        for (String filename : list) {
            if (filename.endsWith(INFO_SUFFIX)) {
                FileInfo fileInfo = (FileInfo) ObjectToFile.read(context, filename);
                if (fileInfo != null) {
                    String url = fileInfo.getUrl();
                    downloadStates.add(new DownloadState(fileInfo, getFileProgress(url), getFileBytesPerSec(url), getFileState(url)));
                }
            }
        }

        return downloadStates;
    }

    /**
     * The record must be read before it is deleted, because the assetId tag exists only inside it.
     */
    private void deleteFiles(String url) {

        new File(path, getFileName(url)).delete();

        FileInfo fileInfo = getFileInfo(url);
        if (fileInfo != null) {
            String assetId = (String) fileInfo.getTag("assetId");
            if (assetId != null) {
                // This object is deleted through the application instance, not through
                // this.context.
                ObjectToFile.delete(App.getInstance(), assetId);
            }
        }


        ObjectToFile.delete(context, getFileName(url) + INFO_SUFFIX);

    }

    private FileInfo getFileInfo(String url) {
        return (FileInfo) ObjectToFile.read(context, getFileName(url) + INFO_SUFFIX);
    }

    private long getFileProgress(String url) {
        File file = new File(path, getFileName(url));
        return file.exists() ? file.length() : 0;
    }

    private DownloadState.State getFileState(String url) {
        FileInfo fileInfo = getFileInfo(url);
        if (fileInfo == null) return DownloadState.State.nop;
        // Complete when the file length equals the saved total. With a total of 5000, 5000 bytes
        // on disk is downloaded; 3000 bytes with no task is paused, and 3000 with a task is
        // downloading.
        if (fileInfo.getTotal() == getFileProgress(url)) return DownloadState.State.downloaded;
        if (getTaskIndex(url) == -1) return DownloadState.State.paused;
        return DownloadState.State.downloading;
    }

    private long getFileBytesPerSec(String url) {
        int index = getTaskIndex(url);
        return index == -1 ? 0 : downloadTasks.get(index).getCurrentBytesPerSec();
    }

    private String getFileName(String url) {
        return Hash.md5Hash(url);
    }

    private int getTaskIndex(String url) {
        int index = 0;

        // Linear search by URL equality; returns -1 when no task matches.
        while (index < downloadTasks.size() && !url.equals(downloadTasks.get(index).getUrl())) {
            index++;
        }
        if (index >= downloadTasks.size()) {
            index = -1;
        }
        return index;
    }

    private void publishBroadcast(FileInfo fileInfo, long progress, long bytesPerSec, DownloadState.State state) {
        Intent intent = new Intent(BROADCAST);
        intent.putExtra("download_state", new DownloadState(fileInfo, progress, bytesPerSec, state));
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /**
     * One download of one URL. doInBackground streams the response to the file on a pool thread.
     * onProgressUpdate, onCancelled and onPostExecute run on the main thread, where they send
     * broadcasts and update the task list.
     */
    private class DownloadTask extends AsyncTask<Void, Long, Void> {

        private FileInfo fileInfo;
        private String url;
        private long currentBytesPerSec;
        /**
         * delete decides whether onCancelled removes the files; append selects a ranged request
         * that continues the file on disk.
         */
        private boolean append, delete = false;
        private Pair<String, Serializable>[] tags;

        public DownloadTask(String url, boolean append) {
            this.url = url;
            this.append = append;
        }

        public long getCurrentBytesPerSec() {
            return currentBytesPerSec;
        }

        public String getUrl() {
            return url;
        }

        public DownloadTask setTags(Pair<String, Serializable>[] tags) {
            this.tags = tags;
            return this;
        }

        public void cancelAndPause() {
            this.delete = false;
            this.cancel(true);
        }

        public void cancelAndDelete() {
            this.delete = true;
            this.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            currentBytesPerSec = values[2];
            L.d("NIK", "%.2f Mb (%d) of %.2f Mb (%d) downloaded. Speed: %d kbyte/s (%d)", values[0] / (double) MEGABYTE, values[0], values[1] / (double) MEGABYTE, values[1], currentBytesPerSec / KILOBYTE, currentBytesPerSec);
            // The values are downloaded, total and bytes per second, in the order passed to
            // publishProgress. The final call (5000, 5000, 0) reports downloaded; (3000, 5000, x)
            // reports downloading.
            publishBroadcast(fileInfo, values[0], values[2], (!values[0].equals(values[1])) ? DownloadState.State.downloading : DownloadState.State.downloaded);
        }

        @Override
        protected void onCancelled() {
            if (delete) {
                FileInfo fileInfo = getFileInfo(url);
                deleteFiles(url);
                if (fileInfo != null) {
                    publishBroadcast(fileInfo, 0, 0, DownloadState.State.deleted);
                }
            }
            // This task, not whichever task now runs for the URL: a resume may already have
            // started a new one.
            int index = downloadTasks.indexOf(this);
            if (index != -1) {
                downloadTasks.remove(index);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            long total, downloaded = 0;

            try {
                File targetFile = new File(path, getFileName(url));
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

                if (targetFile.exists()) {
                    if (append) {
                        // continue from the bytes already on disk
                        downloaded = targetFile.length();
                        // With 3000 bytes on disk this sends "bytes=3000-". Because downloaded
                        // starts at 3000, progress includes the earlier part.
                        String rangeProperty = "bytes=" + targetFile.length() + "-";
                        urlConnection.setRequestProperty("Range", rangeProperty);
                    } else {
                        targetFile.delete();
                    }
                }

                // Request properties must be set before getHeaderField below, which opens the
                // connection.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");

                // A missing or non-numeric Content-Length is logged and leaves total at 0. For a
                // ranged request the header covers only the remainder, so the bytes already on
                // disk are added: 2000 remaining plus 3000 on disk gives 5000.
                total = 0;
                try {
                    String lenHeader = urlConnection.getHeaderField("Content-Length");
                    total = Long.parseLong(lenHeader);
                } catch (NumberFormatException e) {
                    L.e(e);
                }
                total += downloaded;

                // Saving file info. A resume has no tags and keeps the saved record, also when its
                // partial file is gone.
                if (!targetFile.exists() && tags != null) {
                    // A fresh download writes its record before any data arrives, so the total and
                    // tags exist while the file grows.
                    fileInfo = new FileInfo(url, targetFile.getAbsolutePath(), total);
                    for (Pair<String, Serializable> tag : tags) {
                        fileInfo.setTag(tag.first, tag.second);
                    }

                    ObjectToFile.write(context, fileInfo, getFileName(url) + INFO_SUFFIX);
                } else {
                    fileInfo = getFileInfo(url);
                }

                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                // Opens in append mode whenever bytes were already counted, so ranged data extends
                // the partial file instead of replacing it.
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile, downloaded != 0), 1024);
                byte[] data = new byte[1024];
                int bytesRead = 0;

                long current = System.currentTimeMillis();
                long bytesDownloadedForInternval = 0;

                while ((bytesRead = bufferedInputStream.read(data, 0, data.length)) >= 0) {
                    // Checked after each read of up to 1024 bytes. The bytes just read are not
                    // written once the task is cancelled.
                    if (isCancelled()) break;
                    bufferedOutputStream.write(data, 0, bytesRead);

                    downloaded += bytesRead;
                    bytesDownloadedForInternval += bytesRead;

                    // At most one update per interval. For example, 200000 bytes over 1250 ms
                    // gives 1000 * 200000 / 1250 = 160000 bytes per second, and then both counters
                    // restart.
                    if (current + PUBLISH_INTERVAL < System.currentTimeMillis()) {
                        long bytesPerSec = PUBLISH_INTERVAL * bytesDownloadedForInternval / (System.currentTimeMillis() - current);
                        publishProgress(downloaded, total, bytesPerSec);

                        current = System.currentTimeMillis();
                        bytesDownloadedForInternval = 0;
                    }
                }
                bufferedOutputStream.flush();
                // Final update with speed 0. AsyncTask does not deliver progress published after
                // cancellation, so a paused or deleted task sends nothing here.
                publishProgress(downloaded, total, 0l);
            } catch (Exception e) {
                // The partial file and its record remain, so the download reads as paused, and
                // listeners are told so. Pause and delete send their own broadcasts.
                L.e(e);
                if (!isCancelled()) {
                    publishBroadcast(fileInfo != null ? fileInfo : new FileInfo(url, null, 0), downloaded, 0, DownloadState.State.paused);
                }

            } finally {
                // The output stream is closed first so its buffer reaches the file. closeQuietly
                // skips nulls and ignores close errors.
                IOUtils.closeQuietly(bufferedOutputStream);
                IOUtils.closeQuietly(bufferedInputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Frees the URL so a later download or resume can start a new task for it.
            int index = getTaskIndex(url);
            if (index != -1) {
                downloadTasks.remove(index);
            }
        }
    }
}
