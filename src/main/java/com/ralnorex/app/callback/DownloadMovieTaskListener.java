/*
 * Callback for a movie download task: success hands over the movie and its playback, and failure
 * carries no details.
 */
package com.ralnorex.app.callback;

import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.Playback;

public interface DownloadMovieTaskListener {
    void success(Movie movie, Playback playback);
    void failure();
}
