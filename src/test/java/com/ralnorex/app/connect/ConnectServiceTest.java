package com.ralnorex.app.connect;

import static com.ralnorex.app.connect.ConnectClient.json;
import static com.ralnorex.app.connect.library.ConnectManager.AC_CLIENT_CONNECTED;
import static com.ralnorex.app.connect.library.ConnectManager.AC_CLIENT_DISCONNECTED;
import static com.ralnorex.app.connect.library.ConnectManager.AC_CONNECTION_FAILED;
import static com.ralnorex.app.connect.library.ConnectManager.AC_HOST_QUIT;
import static com.ralnorex.app.connect.library.ConnectManager.AC_HOST_UNPAIRED;
import static com.ralnorex.app.connect.library.ConnectManager.AC_PAIRED;
import static com.ralnorex.app.connect.library.ConnectManager.AC_UNPAIRED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralnorex.app.AppTestCase;
import com.ralnorex.app.PlayerActivity;
import com.ralnorex.app.connect.entity.Message;
import com.ralnorex.app.connect.helper.ConnectProtocol;
import com.ralnorex.app.connect.library.ConnectManager;
import com.ralnorex.app.connect.message.KeyPress;
import com.ralnorex.app.connect.message.PlayContent;
import com.ralnorex.app.connect.service.ConnectService;
import com.sydator.connect.sdk.Connect;
import com.sydator.connect.sdk.ResponseCode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's TV link (jobs 13 to 16) against the Connect stand-in, with a second Connect client
 * acting as the TV.
 */
public class ConnectServiceTest extends AppTestCase {

    private static final String TRAILER = "https://media.videoshop.example/media/trailer1003";

    private Application app;
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private ConnectClient tv;

    @Before
    public void setUp() throws Exception {
        // ConnectManager is a singleton that outlives a test: each test starts with a new one
        Field instance = ConnectManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        MessageModelManager.getInstance().clear();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (Field action : ConnectManager.class.getFields()) {
            filter.addAction((String) action.get(null));
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_EXPORTED);
        tv = ConnectClient.tv();
    }

    @After
    public void disconnect() throws InterruptedException {
        manager().leaveChannel();
        ConnectClient.disconnectAll();
    }

    private static ConnectManager manager() {
        return ConnectManager.getInstance();
    }

    private int count(String action) {
        return Collections.frequency(broadcasts, action);
    }

    /** How many entries of this type ChannelCallbackImpl recorded. */
    private static long recorded(String type) {
        List<Message> model = MessageModelManager.getInstance().getModel();
        synchronized (model) {
            return model.stream().filter(m -> m.getType().equals(type)).count();
        }
    }

    /** Starts the TV link as App.onCreate asks, and pairs it with the code the TV shows. */
    private ServiceController<ConnectService> startAndPair() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectService.class.getName(), started.getComponent().getClassName());
        ServiceController<ConnectService> service = Robolectric.buildService(ConnectService.class, started).create().startCommand(0, 0);
        // init reached the stand-in, which knows no pairing of this new device yet
        await(() -> broadcasts.contains(AC_CONNECTION_FAILED));
        ConnectService.doPair(tv.channel.getPairingCode());
        await(() -> manager().isPaired() && recorded("Connected") == 1);
        assertEquals(1, count(AC_PAIRED));
        assertEquals(tv.channel.getName(), manager().getChannel().getName());
        return service;
    }

    /** Job 13: started with the app, init, screen off leaves and screen on reconnects, a new start reconnects. */
    @Test
    public void startsWithTheAppAndFollowsTheScreen() throws Exception {
        ServiceController<ConnectService> service = startAndPair();
        String device = manager().getDeviceId();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> recorded("Disconnected") == 1);
        assertNull(manager().getChannel());
        tv.presence("leave", device);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> count(AC_PAIRED) == 2);
        assertEquals(tv.channel.getName(), manager().getChannel().getName());
        tv.presence("join", device);

        // the app starts anew: init reconnects to the pairing
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> recorded("Disconnected") == 2);
        service.destroy();
        Robolectric.buildService(ConnectService.class).create().startCommand(0, 0);
        await(() -> count(AC_PAIRED) == 3);
        assertTrue(manager().isPaired());
    }

    /** Job 14: pairing with the TV's code, presence, unpairing (the TV gets Unpair), pairing without a code. */
    @Test
    public void pairsWithOrWithoutACodeAndUnpairs() throws Exception {
        startAndPair();
        // the TV joined first, so only the presence request reports it
        ConnectService.doPresence(tv.channel.getName());
        await(() -> ShadowLog.getLogsForTag("ChannelCallbackImpl").stream()
                .anyMatch(log -> log.msg.startsWith("Presence callback") && log.msg.contains(tv.uuid))
                && manager().isTVOnline());

        ConnectService.doUnpair();
        assertEquals(json("{Unpair:'true'}"), tv.message());
        await(() -> broadcasts.contains(AC_UNPAIRED) && recorded("Disconnected") == 1);
        assertFalse(manager().isPaired());
        tv.connect.isPaired();
        assertEquals(ResponseCode.DEVICE_NOT_PAIRED, tv.take("isPaired")[2]);

        // without a code the app gets one, which another TV pairs with
        ConnectService.doPair("");
        await(() -> count(AC_PAIRED) == 2);
        ConnectClient other = ConnectClient.started(Connect.createNewUUID());
        other.connect.pair(manager().getChannel().getPairingCode(), other);
        assertEquals(ResponseCode.OK, other.take("pair")[2]);
        assertEquals(manager().getChannel().getName(), other.channel.getName());
    }

    /** Job 15: what the TV receives for the app's commands. */
    @Test
    public void sendsCommandsToTheTv() throws Exception {
        startAndPair();
        ACCommandEngine engine = ACCommandEngine.getInstance();
        engine.sendPlayAsset("1001", "ca1001", "sv", 120, "en", "anna", "HD");
        assertEquals(json("{action:'video_to_tv',data:{movie_id:'1001',guid:'ca1001',audio:'sv',position:'120',"
                + "subtitles:'en',user_data:'anna',quality:'HD'}}"), tv.message());
        engine.sendPlayTrailerUrl(TRAILER, 30);
        assertEquals(json("{action:'video_to_tv',data:{trailer_url:'" + TRAILER + "',position:'30'}}"), tv.message());
        engine.sendRevokePlayback();
        assertEquals(json("{action:'revoke'}"), tv.message());
        engine.sendKeyEvent(ACCommandEngine.ACKeyCode.KEY_PLAY, "tv");
        assertEquals(json("{command:'KEY_EVENT',payload:{key:'KEY_PLAY'},target:'tv',device_type:'IOS',"
                + "device_name:'ANDROID_DEVICE',sender:'ASD'}"), tv.message());
        engine.sendIdentPairingPersistent(true, "operator", "anna", "se");
        assertEquals(json("{paired:'PERSISTANT'}"), tv.message().get("payload"));
        // an unknown duration goes out as 0
        engine.sendPlaybackStatusUpdates(12.5, Double.NaN, ACCommandEngine.MoviePlaybackState.MoviePlaybackStatePaused,
                "ca1001", "sv", 7, "tv", false, "phone");
        assertEquals(json("{current_playback_time:'12.5',duration:'0.0',selected_subtitle:'sv',volume:'7',"
                + "playback_state:'MoviePlaybackStatePaused',asset_id:'ca1001',stream:'false'}"), tv.message().get("payload"));
        ConnectProtocol.sendPlayContent(PlayContent.Type.MOVIE, "1001");
        assertEquals(json("{type:'MOVIE',guid:'1001'}"), tv.message());
        ConnectProtocol.sendKeyEvent(KeyPress.Key.KEY_UP);
        assertEquals(json("{key:'KEY_UP'}"), tv.message());
    }

    /** Job 16: the TV's playback events, a trailer handed back (played here and acknowledged), quit. */
    @Test
    public void followsTheTvsEvents() throws Exception {
        startAndPair();
        List<Boolean> playing = new CopyOnWriteArrayList<>();
        ACCommandEngine.getInstance().setOnTVPlaybackChangeCallback(playing::add);
        tv.channel.sendMessage("{\"action\":\"tv_playing\"}");
        await(() -> manager().isTVPlaying());
        tv.channel.sendMessage("{\"action\":\"tv_playback_ended\"}");
        await(() -> !manager().isTVPlaying());
        // the TV hands the trailer back: it plays here, and the TV is told so
        tv.channel.sendMessage("{\"action\":\"return\",\"data\":{\"trailer_url\":\"" + TRAILER + "\",\"position\":30}}");
        assertEquals(json("{action:'ios_playing',data:{trailer_url:'" + TRAILER + "'}}"), tv.message());
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TRAILER, play.getStringExtra("assetUrl"));
        assertEquals(30, play.getIntExtra("position", 0));
        assertEquals(Arrays.asList(true, false, false), playing);
        tv.channel.sendMessage(new JSONObject().put("type", "quit"));
        await(() -> broadcasts.contains(AC_HOST_QUIT));
    }

    /**
     * Jobs 16 and 14: the TV leaving and coming back is broadcast and sets the TV-online flag; the
     * pairing check that a leave runs keeps the device paired until the TV unpairs.
     */
    @Test
    public void followsTheTvsPresenceUntilItUnpairs() throws Exception {
        startAndPair();
        tv.channel.disconnect();
        await(() -> broadcasts.contains(AC_CLIENT_DISCONNECTED));
        assertFalse(manager().isTVOnline());
        int joins = count(AC_CLIENT_CONNECTED);
        ConnectClient restarted = ConnectClient.started(tv.uuid);
        restarted.connect.connect(restarted);
        assertEquals(ResponseCode.OK, restarted.take("connect")[2]);
        await(() -> count(AC_CLIENT_CONNECTED) > joins);
        assertTrue(manager().isTVOnline());

        restarted.connect.unPair();
        assertEquals(ResponseCode.OK, restarted.take("unpair")[2]);
        restarted.channel.disconnect();
        await(() -> broadcasts.contains(AC_HOST_UNPAIRED) && !manager().isPaired());
        assertNull(manager().getChannel());
    }
}
