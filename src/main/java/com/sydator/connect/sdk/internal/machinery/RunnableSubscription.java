/*
 * Runs one provider subscribe call on the thread ChannelManager starts for a channel or its
 * presence twin. All three setters must be called before run, because run packs the channel name
 * and the manager (the callback for all events) into the args map. Exceptions are logged, not
 * rethrown, and the closing log marks when subscribe returns.
 */
package com.sydator.connect.sdk.internal.machinery;

import com.sydator.connect.sdk.internal.provider.MessageService;
import com.sydator.connect.sdk.internal.utils.Logger;

import java.util.HashMap;

public class RunnableSubscription implements Runnable {

    private ChannelManager manager;
    private MessageService provider;
    private String channelName;

    @Override
    public void run() {

        Logger.debug("Start subscription runnable by future task: " + channelName);
        try {
            HashMap<String, Object> args = new HashMap<String, Object>(2);
            args.put("channel", channelName);
            args.put("callback", manager);
            provider.subscribe(args);
        } catch (Exception ex) {
            Logger.error(getClass().getSimpleName(), "ERROR, Subscribe for channel name: " + channelName + " trace" + ex);

        }
        Logger.info(getClass().getSimpleName(), "Closed background thread for: " + channelName);
    }

    public void setManager(ChannelManager manager) {
        this.manager = manager;
    }

    public void setChannelName(String channel) {
        this.channelName = channel;
    }

    public void setProvider(MessageService provider) {
        this.provider = provider;
    }
}
