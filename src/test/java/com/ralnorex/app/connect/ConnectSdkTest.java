/*
 * Drives the Connect SDK through ConnectClient objects, which record each callback for take to
 * return by name. The tests pair a TV with a phone and exchange messages and presence between
 * them. They check the ResponseCode each call gives in the wrong state, check which Logger lines
 * reach standard output, and subscribe to a MessageService directly. After each test,
 * disconnectAll leaves every opened channel and waits for the subscription threads to end, so
 * callbacks from one test cannot land in the next.
 */
package com.ralnorex.app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydator.connect.sdk.Connect;
import com.sydator.connect.sdk.LoggerLevel;
import com.sydator.connect.sdk.ResponseCode;
import com.sydator.connect.sdk.internal.provider.MessageService;
import com.sydator.connect.sdk.internal.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Job 17: the Connect SDK's calls between two devices through the stand-in, its error codes, its
 * Logger levels and the MessageService it rests on. Plain JUnit: the SDK needs no Android.
 */
public class ConnectSdkTest {

    @After
    public void disconnect() throws InterruptedException {
        // An @After method runs even when the test fails, so channels opened before a failure are
        // left too.
        ConnectClient.disconnectAll();
    }

    @Test
    public void twoDevicesPairTalkAndPart() throws Exception {
        // tv() returns a client that has paired without a code and is connected, and whose channel
        // offers a pairing code.
        ConnectClient tv = ConnectClient.tv();
        ConnectClient phone = ConnectClient.started(Connect.createNewUUID());
        // Pairing with the TV's code puts the phone on the TV's channel, as the name check below
        // confirms.
        phone.connect.pair(tv.channel.getPairingCode(), phone);
        assertEquals(ResponseCode.OK, phone.take("pair")[2]);
        assertEquals(tv.channel.getName(), phone.channel.getName());
        // Taking "connected" waits for the phone's subscription before it queries or sends.
        phone.take("connected");
        phone.connect.isPaired();
        assertEquals(true, phone.take("isPaired")[1]);
        phone.connect.listDevices();
        // The TV, which paired first, is listed before the phone.
        assertEquals(Arrays.asList(tv.uuid, phone.uuid), phone.take("list")[1]);

        // A JSONObject reaches the TV as a JSONObject, and the sender's uuid is recorded at index
        // 2.
        phone.channel.sendMessage(new JSONObject().put("n", 1));
        Object[] message = tv.take("message");
        assertEquals(1, ((JSONObject) message[1]).getInt("n"));
        assertEquals(phone.uuid, message[2]);
        // A plain string arrives as the same string.
        tv.channel.sendMessage("hello");
        assertEquals("hello", phone.take("message")[1]);

        // the TV joined before the phone subscribed, so only presence() reports it
        phone.channel.presence();
        // Occupancy 2 counts both devices. presence() drops events with another action or uuid,
        // such as the phone's own join.
        assertEquals(2, phone.presence("join", tv.uuid).getInt("occupancy"));
        tv.channel.disconnect();
        tv.take("disconnected");
        // After the TV leaves and has seen "disconnected", the phone gets a leave event for the
        // TV, with occupancy down to 1.
        assertEquals(1, phone.presence("leave", tv.uuid).getInt("occupancy"));
        phone.connect.kick(tv.uuid);
        // The kick answer echoes the kicked uuid at index 1.
        assertEquals(tv.uuid, phone.take("kick")[1]);
        phone.connect.isPaired();
        // After the kick, the phone's isPaired answers DEVICE_NOT_PAIRED.
        assertEquals(ResponseCode.DEVICE_NOT_PAIRED, phone.take("isPaired")[2]);
    }

    @Test
    public void answersWithErrorCodes() throws Exception {
        // init is never called on this client, so every call below must answer
        // CONNECT_NOT_INITIALIZED.
        ConnectClient idle = new ConnectClient(Connect.createNewUUID(), ConnectClient.API_KEY, ConnectClient.SERVER);
        idle.connect.connect(idle);
        idle.connect.pair(idle);
        idle.connect.pair("1234", idle);
        idle.connect.isPaired();
        idle.connect.listDevices();
        idle.connect.kick("tv");
        idle.connect.unPair();
        // Answers are taken by name, so the two "pair" takes use up both pair answers in turn. The
        // call name serves as the assertion message.
        for (String call : new String[] {"connect", "pair", "pair", "isPaired", "list", "kick", "unpair"}) {
            assertEquals(call, ResponseCode.CONNECT_NOT_INITIALIZED, idle.take(call)[2]);
        }
        // An unknown key makes init answer CONNECT_APIKEY_NOT_AUTHORIZED.
        ConnectClient stranger = new ConnectClient(Connect.createNewUUID(), "NOT_A_KEY", ConnectClient.SERVER);
        stranger.connect.init();
        assertEquals(ResponseCode.CONNECT_APIKEY_NOT_AUTHORIZED, stranger.take("init")[1]);
        // nothing answers on that port: the empty reply does not parse
        ConnectClient lost = new ConnectClient(Connect.createNewUUID(), ConnectClient.API_KEY, ConnectClient.SERVER + ":9");
        lost.connect.init();
        assertEquals(ResponseCode.CONNECT_JSON_PARSE_ERROR, lost.take("init")[1]);

        // An initialised client that has never paired.
        ConnectClient alone = ConnectClient.started(Connect.createNewUUID());
        alone.connect.connect(alone);
        assertEquals(ResponseCode.DEVICE_NOT_PAIRED, alone.take("connect")[2]);
        alone.connect.pair("none", alone);
        assertEquals(ResponseCode.DEVICE_NOT_PAIRED, alone.take("pair")[2]);
        alone.connect.unPair();
        // In this same unpaired state, unPair gives CONNECT_BADRESPONSE and listDevices
        // GENERIC_ERROR, so each call reports its own code.
        assertEquals(ResponseCode.CONNECT_BADRESPONSE, alone.take("unpair")[2]);
        alone.connect.listDevices();
        assertEquals(ResponseCode.GENERIC_ERROR, alone.take("list")[2]);

        // a device paired by code neither connects nor pairs again
        ConnectClient tv = ConnectClient.tv();
        ConnectClient phone = ConnectClient.started(Connect.createNewUUID());
        phone.connect.pair(tv.channel.getPairingCode(), phone);
        assertEquals(ResponseCode.OK, phone.take("pair")[2]);
        // Pairing by code already connected the phone, so connect answers
        // CONNECT_ALREADY_CONNECTED.
        phone.connect.connect(phone);
        assertEquals(ResponseCode.CONNECT_ALREADY_CONNECTED, phone.take("connect")[2]);
        phone.connect.pair(phone);
        assertEquals(ResponseCode.DEVICE_ALREADY_PAIRED, phone.take("pair")[2]);
        phone.connect.pair(tv.channel.getPairingCode(), phone);
        assertEquals(ResponseCode.DEVICE_ALREADY_PAIRED, phone.take("pair")[2]);
        // Besides the two DEVICE_ALREADY_PAIRED answers, an error callback with this text is
        // recorded.
        assertEquals("Device is already paired", phone.take("error")[1]);
    }

    @Test
    public void loggerPrintsUpToItsLevel() {
        // System.out is swapped for a buffer so that the Logger's lines can be checked. The
        // finally block restores it and puts the Logger back at INFO and enabled for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Logger.setLevel(LoggerLevel.NONE);
            // At NONE nothing prints; at INFO the debug line is dropped; at DEBUG it shows;
            // setEnabled(false) silences even info.
            Logger.info("T", "quiet");
            Logger.setLevel(LoggerLevel.INFO);
            Logger.info("T", "said");
            Logger.debug("T", "detail");
            Logger.setLevel(LoggerLevel.DEBUG);
            Logger.debug("T", "shown");
            Logger.setEnabled(false);
            Logger.info("T", "switched off");
        } finally {
            System.setOut(out);
            Logger.setLevel(LoggerLevel.INFO);
            Logger.setEnabled(true);
        }
        String text = printed.toString();
        // The expected form is "[LEVEL] tag :message". The full output serves as the assertion
        // message, so a failure shows everything printed.
        assertTrue(text, text.contains("[INFO] T :said") && text.contains("[DEBUG] T :shown"));
        assertFalse(text, text.contains("quiet") || text.contains("detail") || text.contains("switched off"));
    }

    @Test
    public void messageServiceDeliversUntilUnsubscribed() throws Exception {
        // The last argument and heard's uuid are both "me", the uuid that the join below is
        // matched against.
        MessageService service = new MessageService("pub-ralnorex", "sub-ralnorex", "", "", false, "me");
        ConnectClient heard = new ConnectClient("me", ConnectClient.API_KEY, ConnectClient.SERVER);
        String channel = "channel-" + MessageService.uuid();
        // The "-pnpres" channel is subscribed and confirmed first, so its subscription runs before
        // the join on the plain channel happens.
        subscribe(service, channel + "-pnpres", heard);
        assertEquals(channel + "-pnpres", heard.take("connected")[1]);
        subscribe(service, channel, heard);
        assertEquals(channel, heard.take("connected")[1]);
        assertEquals(1, heard.presence("join", "me").getInt("occupancy"));

        // publish returns a JSONArray whose element 1 is "Sent".
        assertEquals("Sent", service.publish(channel, new JSONObject().put("n", 1)).getString(1));
        Object[] message = heard.take("message");
        assertEquals(1, ((JSONObject) message[1]).getInt("n"));
        assertEquals(channel, message[2]);
        HashMap<String, Object> args = new HashMap<>();
        args.put("channel", channel);
        // here_now lists the channel's occupants, here a single entry for "me".
        JSONArray here = service.here_now(args);
        assertEquals(1, here.length());
        assertEquals("me", here.getJSONObject(0).getString("uuid"));

        service.unsubscribe(channel);
        // Two "disconnected" callbacks are awaited, matching the two subscriptions made above.
        heard.take("disconnected");
        heard.take("disconnected");
        // Polls up to 100 times at 50 ms each, about 5 s, until here_now is empty.
        for (int i = 0; i < 100 && service.here_now(args).length() > 0; i++) {
            Thread.sleep(50); // the stand-in hears the leave when the subscription's connection closes
        }
        assertEquals(0, service.here_now(args).length());
    }

    private static void subscribe(MessageService service, String channel, ConnectClient callback) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("channel", channel);
        args.put("callback", callback);
        // Each subscribe runs on a new thread, so the test thread can take callbacks while the
        // subscription runs.
        new Thread(() -> service.subscribe(args)).start();
    }
}
