/*
 * Download operations keyed by URL: start with optional tags, resume, pause, delete, and read one
 * state or all saved ones.
 */
package com.ralnorex.app.services.download;

import android.util.Pair;

import com.ralnorex.app.services.download.pojos.DownloadState;

import java.io.Serializable;
import java.util.List;

public interface IDownloadService {

    void download(String url, Pair<String, Serializable>... tags);
    void resume(String url);
    void pause(String url);
    void delete(String url);

    DownloadState getState(String url);
    List<DownloadState> getDownloads();

}
