package com.sydator.connect.sdk.internal.provider;

import com.sydator.connect.sdk.internal.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publish/subscribe client of the Connect message server. A subscription long-polls the server on
 * the calling thread until unsubscribe; presence events of a channel arrive on its "-pnpres"
 * channel.
 */
public class MessageService {

    private static final String TAG = MessageService.class.getSimpleName();
    private static final String HOST = "messages.connect.example";
    private static final String PRESENCE_SUFFIX = "-pnpres";
    /**
     * Milliseconds. The server holds a poll for at most 20 seconds.
     */
    private static final int READ_TIMEOUT = 30000;
    private static final int RETRY_DELAY = 2000;

    private final String publishKey;
    private final String subscribeKey;
    private final String origin;
    private final String uuid;
    private final Set<String> subscribed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * The poll each subscribed channel is waiting on; unsubscribe breaks it off.
     */
    private final Map<String, HttpURLConnection> polls = new ConcurrentHashMap<String, HttpURLConnection>();

    /**
     * The secret and cipher keys are not used.
     */
    public MessageService(String publishKey, String subscribeKey, String secretKey, String cipherKey, boolean ssl, String uuid) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
        this.origin = (ssl ? "https://" : "http://") + HOST;
        this.uuid = uuid;
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Blocks while subscribed to args' "channel", handing what arrives to args' "callback"
     * (a Callback). Returns after disconnectCallback, once unsubscribe has ended it.
     */
    public void subscribe(HashMap<String, Object> args) {
        String channel = (String) args.get("channel");
        Callback callback = (Callback) args.get("callback");
        boolean presence = channel.endsWith(PRESENCE_SUFFIX);
        String timetoken = "0";
        boolean failed = false;
        subscribed.add(channel);
        while (subscribed.contains(channel)) {
            try {
                String path = "/subscribe/" + subscribeKey + "/" + encode(channel) + "/" + timetoken + "?uuid=" + encode(uuid);
                JSONArray reply = new JSONArray(request(path, channel, null));
                if ("0".equals(timetoken)) {
                    callback.connectCallback(channel);
                } else if (failed) {
                    callback.reconnectCallback(channel);
                }
                failed = false;
                timetoken = reply.getString(1);
                JSONArray messages = reply.getJSONArray(0);
                for (int i = 0; i < messages.length() && subscribed.contains(channel); i++) {
                    if (presence) {
                        callback.presenceCallback(channel, messages.get(i));
                    } else {
                        callback.subscribeCallback(channel, messages.get(i));
                    }
                }
            } catch (Exception ex) {
                if (subscribed.contains(channel)) {
                    failed = true;
                    Logger.error(TAG, "Subscribe to " + channel + ": " + ex);
                    callback.errorCallback(channel, ex.toString());
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        Logger.error(TAG, "Retry delay: " + ie);
                    }
                }
            }
        }
        callback.disconnectCallback(channel);
    }

    /**
     * Ends the subscriptions to the channel and to its presence channel, and leaves the channel.
     */
    public void unsubscribe(String channel) {
        for (String name : new String[] {channel, channel + PRESENCE_SUFFIX}) {
            subscribed.remove(name);
            HttpURLConnection poll = polls.remove(name);
            if (poll != null) {
                poll.disconnect();
            }
        }
        forceLeave(uuid, channel);
    }

    /**
     * @return the server's reply, [1, "Sent", timetoken], or null when the publish failed
     */
    public JSONArray publish(String channel, JSONObject message) {
        try {
            return new JSONArray(request("/publish/" + publishKey + "/" + encode(channel), null, message.toString()));
        } catch (Exception ex) {
            Logger.error(TAG, "Publish to " + channel + ": " + ex);
            return null;
        }
    }

    /**
     * @return one JSONObject (action, uuid, occupancy, timestamp) per uuid subscribed to args'
     * "channel"; empty when the request failed
     */
    public JSONArray here_now(HashMap<String, Object> args) {
        String channel = (String) args.get("channel");
        try {
            return new JSONArray(request("/here_now/" + subscribeKey + "/" + encode(channel), null, null));
        } catch (Exception ex) {
            Logger.error(TAG, "Here now in " + channel + ": " + ex);
            return new JSONArray();
        }
    }

    /**
     * Makes the uuid leave the channel at once, as if it had stopped polling.
     */
    public void forceLeave(String uuid, String channel) {
        try {
            request("/leave/" + subscribeKey + "/" + encode(channel) + "?uuid=" + encode(uuid), null, null);
        } catch (IOException ex) {
            Logger.error(TAG, "Leave " + channel + ": " + ex);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Sends a GET, or a POST of the body when there is one, and returns the reply's body. A poll
     * is registered under its channel meanwhile.
     */
    private String request(String path, String channel, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setReadTimeout(READ_TIMEOUT);
        if (channel != null) {
            polls.put(channel, connection);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            if (channel != null) {
                polls.remove(channel);
            }
            connection.disconnect();
        }
    }
}
