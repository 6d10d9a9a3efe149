/*
 * Authenticates this device with a connect server, pairs it to a channel, and routes traffic
 * between one shared MessageService and the application's callbacks. init must succeed first: it
 * creates the server client and, once auth returns a session, builds the provider from the publish
 * and subscribe keys. The other server operations reply asynchronously through ConnectCallback
 * with a ResponseCode. A successful connect or pair goes through createChannel, which starts
 * subscription threads for the channel and its "-pnpres" presence twin and passes this manager to
 * the provider as the callback. Incoming events then come back through subscribeCallback,
 * presenceCallback and the connection callbacks, which find their Channel by name in the channels
 * map. Publishing, presence queries and leaving each run on a new thread.
 */
package com.sydator.connect.sdk.internal.machinery;

import com.sydator.connect.sdk.Channel;
import com.sydator.connect.sdk.ChannelCallback;
import com.sydator.connect.sdk.ConnectCallback;
import com.sydator.connect.sdk.ResponseCode;
import com.sydator.connect.sdk.internal.data.Pairing;
import com.sydator.connect.sdk.internal.provider.Callback;
import com.sydator.connect.sdk.internal.provider.MessageService;
import com.sydator.connect.sdk.internal.service.client.ConnectApiCallback;
import com.sydator.connect.sdk.internal.service.client.ConnectServiceClient;
import com.sydator.connect.sdk.internal.service.client.ConnectServiceClientImpl;
import com.sydator.connect.sdk.internal.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager implements Callback {

    private static final String TAG = ChannelManager.class.getSimpleName();
    /**
     * Milliseconds LeaveChannelRunnable waits, through Thread.sleep, before it unsubscribes.
     */
    private static final Integer SLEEP_ON_DISCONNECT = 700;
    /**
     * One provider for every channel; it stays null until an auth response with a session arrives,
     * and each later successful init replaces it.
     */
    private MessageService provider;
    /**
     * Keyed by channel name; connect and pair(String, ...) treat a non-empty map as "already
     * connected or paired", so entries must be removed before either can run again.
     */
    private final Map<String, Channel> channels = new HashMap<String, Channel>();
    /**
     * Null until init is called; every server operation checks it first and answers
     * CONNECT_NOT_INITIALIZED without contacting the server.
     */
    private ConnectServiceClient serviceConsumer;
    private String uuid;
    /**
     * Name of the current paired channel: set by connect and both pair methods, sent with
     * listDevices and kick, used by unpair for its lookup and cleared by disconnectCallback.
     */
    private String channelName;
    private ConnectCallback connectCallback;
    private Boolean secureConnection = false;

    /**
     * Only stores its arguments; init must follow before any server call, and the uuid is the
     * identity compared against each message's "from" field.
     */
    public ChannelManager(ConnectCallback connectCallback, String uuid) {
        this.connectCallback = connectCallback;
        this.uuid = uuid;
    }

    /**
     * Creates the server client and starts authentication; the outcome arrives only through
     * connectCallback.onInit, and the provider does not exist until that success path runs.
     */
    public void init(final String apiKey, final String serverAdress) {
        this.serviceConsumer = new ConnectServiceClientImpl(uuid, apiKey, serverAdress);

        serviceConsumer.auth(new ConnectApiCallback() {

            @Override
            public void success(String jsonResponse) {
                // A null body gets its own code, distinct from a body that fails to parse.
                if (jsonResponse == null) {
                    connectCallback.onInit(ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                } else {
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(jsonResponse);
                        // getString throws JSONException when a session field is missing, so an
                        // incomplete session ends in the catch below with
                        // CONNECT_JSON_PARSE_ERROR.
                        if (jsonObj.has("session")) { //JSONObject not null and jsonObj.has("session")
                            JSONObject session = (JSONObject) jsonObj.get("session"); // using the key to get the value: session
                            String key = session.getString("key");
                            String publishKey = session.getString("publishKey");
                            String subscribeKey = session.getString("subscribeKey");
                            if (session == null || key == null) {
                                connectCallback.onInit(ResponseCode.CONNECT_JSON_PARSE_ERROR);
                                return;
                            }
                            // The client keeps the session, publish and subscribe keys for every
                            // later request it makes.
                            serviceConsumer.setSessionKey(session.getString("key"));
                            serviceConsumer.setPublishKey(publishKey);
                            serviceConsumer.setSubscribeKey(subscribeKey);
                            // On re-init the current channel is unsubscribed from the old provider
                            // before that provider is replaced, so its subscription does not keep
                            // running on an object this manager no longer references.
                            if (provider != null && channelName != null) {
                                provider.unsubscribe(channelName); //reinitialise and unsubscribe from the current channel
                            }

                            if (serverAdress.startsWith("https://")) {  //If we have set a secure protocol in the URL use a secure connection
                                secureConnection = true;
                            }

                            //one provider object for all channels
                            provider = new MessageService(publishKey, subscribeKey, "", "", secureConnection, uuid);
                            // OK is reported only after the new provider exists, so channel
                            // creation that follows this callback subscribes through it.
                            connectCallback.onInit(ResponseCode.OK);
                        }
                        // This check is independent of the session branch: a body carrying both
                        // keys produces two onInit calls, and a body with neither key produces
                        // none.
                        if (jsonObj.has("error")) {
                            connectCallback.onInit(ResponseCode.CONNECT_APIKEY_NOT_AUTHORIZED);
                        }

                    } catch (JSONException ex) {
                        Logger.error(getClass().getSimpleName(), "Could not authenticate with connect server");
                        connectCallback.onInit(ResponseCode.CONNECT_JSON_PARSE_ERROR);
                    }
                }
            }

            @Override
            public void error(String errorMsg, Integer responceCode) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
    }

    /**
     * Resumes an existing pairing; it is refused while any channel is registered, and on success
     * it creates and subscribes the channel named by the server.
     */
    public void connect(final ChannelCallback callback) {
        if (serviceConsumer == null) {
            connectCallback.onConnect(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else if (!channels.isEmpty()) {
            connectCallback.onConnect(null, ResponseCode.CONNECT_ALREADY_CONNECTED);
        } else {
            // The reconnect endpoint answers with a "pairing" object for a paired device or an
            // "error" key otherwise.
            serviceConsumer.reconnect(new ConnectApiCallback() {

                @Override
                public void success(String jsonResponse) {
                    if (jsonResponse == null) {
                        connectCallback.onConnect(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonResponse);
                            Pairing pairing = new Pairing();

                            if (jsonObj.has("pairing")) {
                                pairing.setChannelName(((JSONObject) jsonObj.get("pairing")).getString("channelName"));

                                if (pairing != null) {
                                    // Records the channel as current so listDevices, kick and
                                    // unpair act on it.
                                    channelName = pairing.getChannelName();
                                    // createChannel has already stored the channel under this name
                                    // and started its subscription threads; the put below stores
                                    // the same object under the same key.
                                    Channel channel = createChannel(pairing.getChannelName(), callback);
                                    channels.put(channelName, channel);
                                    connectCallback.onConnect(channel, ResponseCode.OK);
                                }
                            }
                            // An "error" key means the server knows no pairing for this device.
                            if (jsonObj.has("error")) {
                                Logger.error(TAG, "Device is not paired");
                                connectCallback.onConnect(null, ResponseCode.DEVICE_NOT_PAIRED);
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, "JSon parse error");
                            connectCallback.onConnect(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                        }
                    }
                }

                @Override
                public void error(String errorMsg, Integer responceCode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        }
    }

    /**
     * Uses the same reconnect endpoint as connect but only reports true or false; it creates no
     * channel and ignores whether one is registered.
     */
    public void isPaired() {
        if (serviceConsumer == null) {
            connectCallback.onIsPaired(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            serviceConsumer.reconnect(new ConnectApiCallback() {

                @Override
                public void success(String jsonResponse) {
                    if (jsonResponse == null) {
                        connectCallback.onIsPaired(false, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonResponse);

                            if (jsonObj.has("pairing")) {
                                connectCallback.onIsPaired(true, ResponseCode.OK);
                            }
                            if (jsonObj.has("error")) {
                                connectCallback.onIsPaired(false, ResponseCode.DEVICE_NOT_PAIRED);
                                Logger.error(TAG, "Device has no Pairing");
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, "JSon parse error on Connect Server Device IsPaired");
                            connectCallback.onIsPaired(false, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                        }
                    }
                }

                @Override
                public void error(String errorMsg, Integer responceCode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        }
    }

    public String getUUID() {
        return this.uuid;
    }

    public static String createUUID() {
        return MessageService.uuid();
    }

    /**
     * Requests a pairing without a code; the server may return a pairing code with the channel
     * name, which is stored on the channel.
     */
    public void pair(final ChannelCallback callback) {
        if (serviceConsumer == null) {
            connectCallback.onPair(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            // A stored channel whose pairing code is null counts as fully paired and is refused; a
            // channel still holding a code lets the request repeat, which refreshes that code.
            if (channels.containsKey(channelName) && channels.get(channelName).getPairingCode() == null) {
                callback.errorCallback("Device is already paired");
                connectCallback.onPair(null, ResponseCode.DEVICE_ALREADY_PAIRED);
            } else {
                serviceConsumer.pair(new ConnectApiCallback() {

                    @Override
                    public void success(String jsonResponse) {
                        if (jsonResponse == null) {
                            connectCallback.onPair(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonResponse);
                                Pairing pairing = new Pairing();

                                if (jsonObj.has("pairing")) {
                                    JSONObject jsonPairing = (JSONObject) jsonObj.get("pairing");
                                    pairing.setChannelName(jsonPairing.getString("channelName"));

                                    // The pairing code is optional in the response and is copied
                                    // only when present.
                                    if (jsonPairing.has("pairingCode")) {
                                        pairing.setPairingCode(jsonPairing.getString("pairingCode"));
                                    }

                                    channelName = pairing.getChannelName();
                                    Channel channel;
                                    // The first pair creates and subscribes the channel; a repeat
                                    // pair reuses the channel stored under the returned name and
                                    // only updates its pairing code.
                                    if (channels.isEmpty()) {
                                        channel = createChannel(pairing.getChannelName(), callback);
                                        channel.setPairingCode(pairing.getPairingCode());
                                        channels.put(channelName, channel);
                                    } else {
                                        channel = channels.get(channelName);
                                        channel.setPairingCode(pairing.getPairingCode());
                                    }
                                    connectCallback.onPair(channel, ResponseCode.OK);
                                }
                                if (jsonObj.has("error")) {
                                    Logger.error(TAG, "Error on Connect Server Device Pair");
                                    connectCallback.onPair(null, ResponseCode.DEVICE_NOT_PAIRED);
                                }
                            } catch (JSONException e) {
                                Logger.error(getClass().getSimpleName(), "Error parsing json on Connect Device Pair");
                                connectCallback.onPair(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                            }
                        }
                    }

                    @Override
                    public void error(String errorMsg, Integer responceCode) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                });
            }
        }
    }

    /**
     * Joins a pairing using a code obtained elsewhere; it is refused while any channel is
     * registered.
     */
    public void pair(String pairingCode, final ChannelCallback callback) {
        if (serviceConsumer == null) {
            connectCallback.onPair(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            if (!channels.isEmpty()) {
                callback.errorCallback("Device is already paired");
                connectCallback.onPair(null, ResponseCode.DEVICE_ALREADY_PAIRED);
            } else {
                serviceConsumer.pair(pairingCode, new ConnectApiCallback() {

                    @Override
                    public void success(String jsonResponse) {
                        if (jsonResponse == null) {
                            Logger.error(getClass().getSimpleName(), "Server return null on Connect Device Pair");
                            connectCallback.onPair(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject(jsonResponse);
                                Pairing pairing = new Pairing();

                                // Unlike the other handlers, this uses else-if, so one response
                                // yields at most one onPair call.
                                if (jsonObj.has("pairing")) {
                                    pairing.setChannelName(((JSONObject) jsonObj.get("pairing")).getString("channelName"));
                                    channelName = pairing.getChannelName();
                                    Channel channel = createChannel(pairing.getChannelName(), callback);
                                    channels.put(channelName, channel);
                                    connectCallback.onPair(channel, ResponseCode.OK);
                                } else if (jsonObj.has("error")) {
                                    Logger.error(TAG, "Error on Connect Server Device Pair");
                                    connectCallback.onPair(null, ResponseCode.DEVICE_NOT_PAIRED);
                                }
                            } catch (JSONException e) {
                                Logger.error(getClass().getSimpleName(), "Error parsing json on Connect Device Pair");
                                connectCallback.onPair(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                            }
                        }
                    }

                    @Override
                    public void error(String errorMsg, Integer responceCode) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                });
            }
        }
    }

    /**
     * Asks the server to end the pairing; on success it reports the current channel but leaves it
     * in the map and subscribed.
     */
    public void unpair() {
        if (serviceConsumer == null) {
            connectCallback.onUnPair(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            serviceConsumer.unpair(new ConnectApiCallback() {

                @Override
                public void success(String jsonResponse) {
                    if (jsonResponse == null) {
                        connectCallback.onUnPair(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonResponse);
                            Pairing pairing = new Pairing();
                            if (jsonObj.has("pairing")) {//JSONObject not null and jsonObj.has("pairing")
                                pairing.setChannelName(((JSONObject) jsonObj.get("pairing")).getString("channelName"));
                                // The channel is looked up by the stored channelName, not by the
                                // name in the response, and OK is reported only when such a
                                // channel is registered.
                                Channel channel = channels.get(channelName);
                                if (pairing != null && channel != null) {
                                    connectCallback.onUnPair(channel, ResponseCode.OK);
                                }
                            }
                            if (jsonObj.has("error")) {
                                Logger.error(TAG, "Error on Connect Server Un Pair");
                                connectCallback.onUnPair(null, ResponseCode.CONNECT_BADRESPONSE);
                            }
                        } catch (JSONException e) {
                            Logger.error(getClass().getSimpleName(), "Error parsing json on Connect Device Un Pair");
                            connectCallback.onUnPair(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                        }
                    }
                }

                @Override
                public void error(String errorMsg, Integer responceCode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        }
    }

    /**
     * Registers the channel before starting its threads, so events the subscriptions deliver can
     * already find it in the map. Two threads are started, one for the channel and one for its
     * presence twin, both using the provider current at call time.
     */
    public Channel createChannel(String newChannelName, ChannelCallback callback) {
        Channel channel = new Channel(newChannelName, callback, this);
        channels.put(newChannelName, channel);

        RunnableSubscription subscription = new RunnableSubscription();
        subscription.setChannelName(newChannelName);
        subscription.setManager(this);
        subscription.setProvider(provider);
        // The FutureTask only wraps the runnable; no reference to it is kept, so its result is
        // never read.
        Thread subscriptionThread = new Thread(new FutureTask<String>(subscription, null));
        subscriptionThread.start();
        /*
         * Also subscribe to the presence event channel
         */
        RunnableSubscription presenceSubscription = new RunnableSubscription();
        //The channel name contains the -pnpres suffix used for presence.
        presenceSubscription.setChannelName(newChannelName + "-pnpres");
        presenceSubscription.setManager(this);
        presenceSubscription.setProvider(provider);
        Thread presenceSubscriptionThread = new Thread(new FutureTask<String>(presenceSubscription, null));
        presenceSubscriptionThread.start();

        return channel;
    }

    /**
     * Returns true when the channel is known or is a presence channel. Expected messages are JSON
     * objects with "from" and "message"; with uuid "ABC" and from "abc", isOwn is true because the
     * comparison ignores case, so the message is delivered only if the channel accepts its own
     * messages.
     */
    @Override
    public boolean subscribeCallback(String channel, Object message) {
        boolean found;
        // Presence traffic is handled by presenceCallback; here it is only acknowledged.
        if (channel.contains("-pnpres")) {
            found = true;
            return found;
        }
        Channel connectChannel = channels.get(channel);
        if (connectChannel != null) {
            ChannelCallback callback = connectChannel.getCallback();
            // A message that is not a JSONObject, or a channel without a callback, is acknowledged
            // as found without any delivery.
            if (message instanceof JSONObject && callback != null) {

                try {
                    String from = ((JSONObject) message).getString("from");
                    Object realMessage = ((JSONObject) message).get("message");
                    boolean isOwn = uuid.equalsIgnoreCase(from);
                  
                    if(connectChannel.acceptsOwnMessages() || !isOwn) { 
                        callback.messageRecieved(realMessage, from);
                    }
                } catch (JSONException ex) {
                    Logger.error(TAG, "Unknown format, Unable to parse incomming message" + ex);
                    callback.messageRecieved(message, "Unknown format");
                }
            }

            found = true;
        } else {
            found = false;
        }
        return found;
    }

    @Override
    public boolean presenceCallback(String channel, Object message) {
        //remove the -pnpres suffix
        String channelName = channel.contains("-pnpres") ? channel.replace("-pnpres", "") : channel;
        ChannelCallback callback = getCallback(channelName);
        // False tells the provider no registered channel handled the event.
        if (callback != null) {
            callback.presenceCallback(message);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void errorCallback(String channel, Object error) {
        ChannelCallback callback = getCallback(channel);
        // Events for the presence twin are not forwarded, so the application sees each error,
        // connect or disconnect once per channel.
        if (callback != null && !channel.contains("-pnpres")) {
            callback.errorCallback(error);
        }
    }

    @Override
    public void connectCallback(String channel) {
        ChannelCallback callback = getCallback(channel);
        if (callback != null && !channel.contains("-pnpres")) {
            callback.connected();
        }
    }

    @Override
    public void reconnectCallback(String channel) {
        ChannelCallback callback = getCallback(channel);
        if (callback != null && !channel.contains("-pnpres")) {
            callback.reconnected();
        }
    }

    /**
     * Notifies the channel's callback and drops the current channel from the map. Once the map is
     * empty on a secure connection, it publishes a PEER_LEAVE presence event to the base channel
     * and then asks the provider to force this uuid out.
     */
    @Override
    public void disconnectCallback(String channel) {
        ChannelCallback callback = getCallback(channel);
        if (callback != null && !channel.contains("-pnpres")) {
            callback.disconnected();
            // Removal uses the manager's current channelName, not the parameter, and then clears
            // it, so connect and pair(String, ...) are no longer refused when that channel was the
            // only one.
            channels.remove(channelName);
            channelName = null;
        }
        /*
         * If all channels disconnected on a secure connection publish a leave message
         */
        if (channels.isEmpty() && secureConnection) {
            try {
                JSONObject toPublish = new JSONObject();
                toPublish.put("event", "PRESENCE");
                toPublish.put("action", "PEER_LEAVE");
                toPublish.put("from", uuid);
                toPublish.put("timestamp", new Date());

                //Remove the -pnpres suffix
                String channelToDisconnect = channel.contains("-pnpres") ? channel.replace("-pnpres", "") : channel;
                JSONArray response = provider.publish(channelToDisconnect, toPublish);
                // forceLeave runs only when publish returned an array with more than one element;
                // it receives the original name, which may still carry the suffix.
                if (response != null && response.length() > 1) {
                    Logger.debug(TAG, "Publish leave response");
                    response.getInt(0);

                    if (channels.isEmpty()) {
                        provider.forceLeave(uuid, channel);
                    }
                }
            } catch (JSONException ex) {
            }
        }

    }

    /**
     * Returns null for an unknown channel, which each connection callback treats as "do nothing".
     */
    private ChannelCallback getCallback(String channelName) {
        Channel channel = channels.get(channelName);
        return channel != null ? channel.getCallback() : null;
    }

    /**
     * Returns at once; the unsubscribe happens on a new thread after the SLEEP_ON_DISCONNECT
     * delay.
     */
    public void disconnectChannel(String channel) {
        Thread channelDisconnectThread = new Thread(new FutureTask<String>(new LeaveChannelRunnable(channel), null));
        channelDisconnectThread.start();
    }

    /**
     * Asks the provider who is on the channel, on a new thread; each JSON object in the answer
     * goes to the channel's presence callback.
     */
    public void presence(final Channel channel) {
        Thread thread = new Thread(new FutureTask<String>(new PresenceRequest(channel), null));
        thread.start();
    }

    public void listDevices() {
        if (serviceConsumer == null) {
            connectCallback.onListDevices(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            // Lists the devices on the current channel; a null channelName is passed through to
            // the client as is.
            serviceConsumer.listDevices(channelName, new ConnectApiCallback() {

                @Override
                public void success(String jsonResponse) {
                    if (jsonResponse == null) {
                        connectCallback.onListDevices(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonResponse);
                            if (jsonObj.has("stringList")) {
                                JSONArray jsonArray = jsonObj.getJSONArray("stringList");
                                List<String> devices = new ArrayList<String>();
                                // A stringList of ["a","b"] yields the list [a, b]; an empty array
                                // yields an empty list reported with OK.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    devices.add(jsonArray.getString(i));
                                }
                                connectCallback.onListDevices(devices, ResponseCode.OK);
                            }
                            if (jsonObj.has("error")) {
                                connectCallback.onListDevices(null, ResponseCode.GENERIC_ERROR);
                                Logger.error(TAG, "List devices");
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, "JSon parse error on Connect Server List Devices");
                            connectCallback.onListDevices(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                        }
                    }
                }

                @Override
                public void error(String errorMsg, Integer responceCode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        }
    }

    public void kick(String device) {
        // Held in a final local so the anonymous callback can report which device was removed.
        final String deviceToKick = device;
        if (serviceConsumer == null) {
            connectCallback.onKick(null, ResponseCode.CONNECT_NOT_INITIALIZED);
        } else {
            serviceConsumer.kick(channelName, deviceToKick, new ConnectApiCallback() {

                @Override
                public void success(String jsonResponse) {
                    if (jsonResponse == null) {
                        connectCallback.onKick(null, ResponseCode.CONNECT_JSON_RESPONSE_NULL);
                    } else {
                        try {
                            JSONObject jsonObj = new JSONObject(jsonResponse);
                            // Success is recognised by a "pairing" key; the reply carries the
                            // requested device id, not data from the response.
                            if (jsonObj.has("pairing")) {//JSONObject not null and jsonObj.has("pairing")
                                connectCallback.onKick(deviceToKick, ResponseCode.OK);
                            }
                            if (jsonObj.has("error")) {
                                connectCallback.onKick(null, ResponseCode.GENERIC_ERROR);
                                Logger.error(TAG, "List devices");
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, "JSon parse error on Connect Server Kick Device");
                            connectCallback.onKick(null, ResponseCode.CONNECT_JSON_PARSE_ERROR);
                        }
                    }
                }

                @Override
                public void error(String errorMsg, Integer responceCode) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            });
        }
    }

    /**
     * Publishes without waiting; the provider's answer is discarded inside PublishRequest.
     */
    public void publishMessage(final Channel channel, final JSONObject toPublish) {
        new Thread(new FutureTask<String>(new PublishRequest(channel, toPublish), null)).start();

    }

    class PublishRequest implements Runnable {

        private Channel channel;
        private JSONObject toPublish;

        public PublishRequest(Channel channel, JSONObject toPublish) {
            this.channel = channel;
            this.toPublish = toPublish;
        }

        @Override
        public void run() {
            // Reads the manager's provider when the thread runs, not when the request was created,
            // so a re-init in between sends through the new provider.
            provider.publish(channel.getName(), toPublish);
        }
    }

    private class PresenceRequest implements Runnable {

        private Channel channel;

        public PresenceRequest(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("channel", channel.getName());
            // The args map uses the same "channel" key that RunnableSubscription passes to
            // subscribe.
            JSONArray resp = provider.here_now(args);
            for (int i = 0; i < resp.length(); i++) {
                try {
                    JSONObject jo_inside = resp.getJSONObject(i);
                    // Each presence entry is delivered separately; an element that is not a JSON
                    // object is logged and skipped while the loop continues.
                    channel.getCallback().presenceCallback(jo_inside);
                } catch (JSONException ex) {
                    Logger.error(TAG, "Error getting jsonObject from jsonArray, pos: " + i);
                }
            }
        }
    }

    private class LeaveChannelRunnable implements Runnable {

        /**
         * Shadows the manager's field: this is the channel to leave, not necessarily the current
         * one.
         */
        private String channelName;

        public LeaveChannelRunnable(String channel) {
            this.channelName = channel;
        }

        @Override
        public void run() {
            try {
                // If the sleep is interrupted, the exception is only logged and the unsubscribe
                // below still runs.
                Thread.sleep(SLEEP_ON_DISCONNECT);
            } catch (Exception ex) {
                Logger.error(TAG, "Sleep before disconnect: " + ex);
            }
            provider.unsubscribe(channelName);

        }
    }
}
