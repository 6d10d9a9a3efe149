/*
 * Told whether the TV is playing whenever a playback start, end or return event arrives.
 */
package com.ralnorex.app.connect;

public interface OnTVPlayBackChangeCallback {

    public void OnTVPlayBackChanged(boolean isPlaying);
}
