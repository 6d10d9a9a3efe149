package com.sydator.connect.sdk.internal.provider;

/**
 * Receives what a MessageService subscription delivers, by channel name.
 */
public interface Callback {

    /**
     * A message published on the channel: the JSONObject that was published, or a String.
     *
     * @return whether the channel is known
     */
    boolean subscribeCallback(String channel, Object message);

    /**
     * A presence event of a "-pnpres" channel: a JSONObject with action (join or leave), uuid,
     * occupancy and timestamp.
     *
     * @return whether the channel is known
     */
    boolean presenceCallback(String channel, Object message);

    void errorCallback(String channel, Object error);

    /**
     * The subscription is established.
     */
    void connectCallback(String channel);

    /**
     * The subscription works again after an error.
     */
    void reconnectCallback(String channel);

    /**
     * The subscription ended after unsubscribe.
     */
    void disconnectCallback(String channel);
}
