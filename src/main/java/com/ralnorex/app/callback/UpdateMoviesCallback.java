/*
 * Single callback through which a caller is told to refresh its movie list.
 */
package com.ralnorex.app.callback;

public interface UpdateMoviesCallback {
    void updateMoviesList();
}
