/*
 * Receives each parsed TV action name together with the full decoded message map.
 */
package com.ralnorex.app.connect;

import java.util.Map;

public interface OnTVEventsListenerCallback {
    public void onTVEventReceived(String event, Map rawMessage);
}
