package com.ralnorex.app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sydator.connect.sdk.Channel;
import com.sydator.connect.sdk.ChannelCallback;
import com.sydator.connect.sdk.Connect;
import com.sydator.connect.sdk.ConnectCallback;
import com.sydator.connect.sdk.ResponseCode;
import com.sydator.connect.sdk.internal.provider.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The tests' own Connect client against the stand-in, acting as the TV or as another device. It
 * records each call that the SDK (or a MessageService subscription) makes to it, for the test to
 * take in turn.
 */
public class ConnectClient implements ConnectCallback, ChannelCallback, Callback {

    static final String API_KEY = "YOUR_ACCEDO_CONNECT_API_KEY";
    static final String SERVER = "http://connect-api.cloud.accedo.tv";
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true)
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
    /** The clients with a channel, which disconnectAll leaves. */
    private static final List<ConnectClient> OPEN = new CopyOnWriteArrayList<>();

    final String uuid;
    final Connect connect;
    volatile Channel channel;
    private final List<Object[]> calls = new ArrayList<>();

    ConnectClient(String uuid, String apiKey, String server) {
        this.uuid = uuid;
        connect = new Connect(uuid, apiKey, server, this);
    }

    /** A client whose init has succeeded. */
    static ConnectClient started(String uuid) throws InterruptedException {
        ConnectClient client = new ConnectClient(uuid, API_KEY, SERVER);
        client.connect.init();
        assertEquals(ResponseCode.OK, client.take("init")[1]);
        return client;
    }

    /** A TV paired without a code: its channel is subscribed and shows the code a phone pairs with. */
    static ConnectClient tv() throws InterruptedException {
        ConnectClient tv = started(Connect.createNewUUID());
        tv.connect.pair(tv);
        assertEquals(ResponseCode.OK, tv.take("pair")[2]);
        tv.take("connected");
        return tv;
    }

    /**
     * Leaves the clients' channels and waits until no subscription of any Connect client runs, so
     * that none calls into a later test.
     */
    static void disconnectAll() throws InterruptedException {
        for (ConnectClient client : OPEN) {
            client.channel.disconnect();
        }
        OPEN.clear();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith(".RunnableSubscription"))) {
            Thread.sleep(50);
        }
    }

    static Map<?, ?> json(String text) throws Exception {
        return JSON.readValue(text, Map.class);
    }

    /** Takes the first recorded call of that name, waiting up to 30 s for one. */
    synchronized Object[] take(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return call;
                }
            }
            long left = end - System.currentTimeMillis();
            assertTrue("no " + name, left > 0);
            wait(left);
        }
    }

    /** The next message received, JSON text or a JSONObject, as a map. */
    Map<?, ?> message() throws Exception {
        return json(take("message")[1].toString());
    }

    /** The next presence event or entry with this action and uuid; others before it are dropped. */
    JSONObject presence(String action, String uuid) throws InterruptedException {
        while (true) {
            JSONObject presence = (JSONObject) take("presence")[1];
            if (action.equals(presence.optString("action")) && uuid.equals(presence.optString("uuid"))) {
                return presence;
            }
        }
    }

    private synchronized void add(Object... call) {
        calls.add(call);
        notifyAll();
    }

    private void opened(Channel channel) {
        if (channel != null) {
            this.channel = channel;
            OPEN.add(this);
        }
    }

    @Override
    public void onInit(ResponseCode code) {
        add("init", code);
    }

    @Override
    public void onConnect(Channel channel, ResponseCode code) {
        opened(channel);
        add("connect", channel, code);
    }

    @Override
    public void onPair(Channel channel, ResponseCode code) {
        opened(channel);
        add("pair", channel, code);
    }

    @Override
    public void onUnPair(Channel channel, ResponseCode code) {
        add("unpair", channel, code);
    }

    @Override
    public void onIsPaired(Boolean paired, ResponseCode code) {
        add("isPaired", paired, code);
    }

    @Override
    public void onListDevices(List<String> devices, ResponseCode code) {
        add("list", devices, code);
    }

    @Override
    public void onKick(String uuid, ResponseCode code) {
        add("kick", uuid, code);
    }

    @Override
    public void connected() {
        add("connected");
    }

    @Override
    public void reconnected() {
        add("reconnected");
    }

    @Override
    public void disconnected() {
        add("disconnected");
    }

    @Override
    public void errorCallback(Object error) {
        add("error", error);
    }

    @Override
    public void presenceCallback(Object message) {
        add("presence", message);
    }

    @Override
    public void messageRecieved(Object message, String from) {
        add("message", message, from);
    }

    @Override
    public boolean subscribeCallback(String channel, Object message) {
        add("message", message, channel);
        return true;
    }

    @Override
    public boolean presenceCallback(String channel, Object message) {
        add("presence", message);
        return true;
    }

    @Override
    public void errorCallback(String channel, Object error) {
        add("error", error);
    }

    @Override
    public void connectCallback(String channel) {
        add("connected", channel);
    }

    @Override
    public void reconnectCallback(String channel) {
        add("reconnected");
    }

    @Override
    public void disconnectCallback(String channel) {
        add("disconnected", channel);
    }
}
