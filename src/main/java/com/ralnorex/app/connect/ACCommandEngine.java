/*
 * Exchanges JSON control messages with a TV through ConnectManager. processRawMessage parses an
 * incoming string and routes its action to processTVEvent, then passes the raw message to the
 * events callback. processTVEvent updates the TV-playing flag and notifies the playback-change
 * callback; on a return it also restarts playback on the phone and acknowledges it. The send
 * methods either build an action/data map, serialize it with Jackson and send it raw, or call
 * sendMessage with a message type, data map and target. getInstance hands out one shared instance.
 */
package com.ralnorex.app.connect;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnorex.app.connect.library.ConnectManager;
import com.ralnorex.app.utils.L;
import com.ralnorex.app.utils.PlayBackUtil;

import java.util.HashMap;
import java.util.Map;

public class ACCommandEngine {

    /**
     * These two are passed as device type and device name on every sendMessage call below.
     */
    public static final String DEVICE_NAME = "ANDROID_DEVICE";
    public static final String DEVICE_TYPE = "IOS";

    public static final String AC_ACTION_VIDEO_TO_TV = "video_to_tv";
    public final static String AC_ACTION_TV_PLAYING = "tv_playing";
    public final static String AC_ACTION_TV_PLAYING_ERROR = "tv_playing_error";
    public final static String AC_ACTION_TV_PLAYBACK_ENDED = "tv_playback_ended";
    public final static String AC_ACTION_TV_PLAYBACK_RETURN = "return";
    public final static String AC_ACTION_IOS_PLAYING = "ios_playing";
    public final static String AC_ACTION_IOS_REVOKE = "revoke";

    /**
     * Both callbacks are optional: each stays null until set and is checked before use.
     */
    private OnTVEventsListenerCallback onTVEventsListenerCallback;
    private OnTVPlayBackChangeCallback onTVPlayBackChangeCallback;

    public void setOnTVEventsListenerCallback(OnTVEventsListenerCallback callback){
        onTVEventsListenerCallback = callback;
    }

    public void setOnTVPlaybackChangeCallback(OnTVPlayBackChangeCallback callback){
        onTVPlayBackChangeCallback = callback;
    }

    /**
     * event is compared with equals, so a null action throws NullPointerException. Coming from
     * processRawMessage, that lands in its catch and the events callback is skipped. Unknown
     * actions and tv_playing_error change nothing.
     */
    public void processTVEvent(Context context, String event, Map rawMessage){
        ConnectManager connectManager = ConnectManager.getInstance();
        if(event.equals(AC_ACTION_TV_PLAYING)){
            connectManager.setTVPlaying(true);
            if(onTVPlayBackChangeCallback != null)
                onTVPlayBackChangeCallback.OnTVPlayBackChanged(true);
        }else if(event.equals(AC_ACTION_TV_PLAYING_ERROR)){
        }else if(event.equals(AC_ACTION_TV_PLAYBACK_ENDED)){
            connectManager.setTVPlaying(false);
            if(onTVPlayBackChangeCallback != null)
                onTVPlayBackChangeCallback.OnTVPlayBackChanged(false);
        } else if(event.equals(AC_ACTION_TV_PLAYBACK_RETURN)){
            connectManager.setTVPlaying(false);
            if(onTVPlayBackChangeCallback != null)
                onTVPlayBackChangeCallback.OnTVPlayBackChanged(false);
            // playback handed back from the TV: resume it locally and acknowledge
            Map data = (Map<String,Object>) rawMessage.get("data");
            if(data != null){
                String movieId = (String) data.get("movie_id");
                String trailerUrl = (String) data.get("trailer_url");
                Integer position = (Integer) data.get("position");
                if(trailerUrl != null){
                    PlayBackUtil.playTrailer(context,trailerUrl,(position != null) ? position : 0);
                    sendAcknowledgeReturnWithTrailerUrl(trailerUrl);
                }
                if(movieId != null){
                    PlayBackUtil.playMovie(context,movieId);
                    sendAcknowledgeReturnWithMovieId(movieId);
                }
            }
        }
    }




    /**
     * Jackson maps a JSON object to a Map, an array to a List and a scalar to its value, and only
     * the Map case is dispatched. Any parse or cast failure is logged along with the raw text and
     * swallowed, so a bad message never reaches the callbacks.
     */
    public void processRawMessage(Context context,String msg) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object obj = mapper.readValue(msg, Object.class);
            if(obj != null && obj instanceof Map){
                Map rawMessage = (Map) obj;
                String event = (String) rawMessage.get("action");
                processTVEvent(context, event, rawMessage);
                // This runs after processTVEvent, so a listener sees the TV-playing flag already
                // updated for this event.
                if(onTVEventsListenerCallback != null){
                    onTVEventsListenerCallback.onTVEventReceived(event,rawMessage);
                }
            }
            Log.e("ACCEDO PROCESSRAWMESSAGE ", obj.toString());
        }catch (Exception ex){
            Log.e("ACCEDO",ex.toString());
            L.e("ACCEDO MESSAGE",msg);
            ex.printStackTrace();
        }
    }

    /**
     * Position is sent as a string: trailer url u at position 120 becomes action video_to_tv with
     * data {"trailer_url":u,"position":"120"}. Serialization or send failures are logged and
     * dropped, so the caller never sees an error.
     */
    public void sendPlayTrailerUrl(String trailerUrl, int position){
        Map<String,String > dataMap = new HashMap<String,String>() {
            {
                put("trailer_url",trailerUrl);
                put("position",""+position);
            }};

        Map<String,Object> msgMap = new HashMap<String,Object>() {
            {
                put("action",AC_ACTION_VIDEO_TO_TV);
                put("data",dataMap);
            }};

        try {
            ConnectManager con = ConnectManager.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(msgMap);
            con.sendRawMessage(json);
        }catch (Exception ex){
            Log.e("F2H",ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Same envelope and action as sendPlayTrailerUrl. The data carries the asset guid, movie id,
     * position as a string, quality, audio and subtitle languages, and user data.
     */
    public void sendPlayAsset(String movieId, String assetId, String audioLang, int pos,
                              String subtitleLang, String udata,String quality){
        Map<String,String > dataMap = new HashMap<String,String>() {
            {
                put("guid",assetId);
                put("movie_id",movieId);
                put("position",""+pos);
                put("quality",quality);
                put("audio",audioLang);
                put("subtitles",subtitleLang);
                put("user_data",udata);
            }};

        Map<String,Object> msgMap = new HashMap<String,Object>() {
            {
                put("action",AC_ACTION_VIDEO_TO_TV);
                put("data",dataMap);
            }};

        try {
            ConnectManager con = ConnectManager.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(msgMap);
            con.sendRawMessage(json);
        }catch (Exception ex){
            Log.e("F2H",ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Sends only the revoke action, with no data field.
     */
    public void sendRevokePlayback(){
        Map<String,Object> msgMap = new HashMap<String,Object>() {
            {
                put("action",AC_ACTION_IOS_REVOKE);
            }};
        try {
            ConnectManager con = ConnectManager.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(msgMap);
            con.sendRawMessage(json);
        }catch (Exception ex){
            Log.e("F2H",ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Acknowledges a return handed back from the TV by echoing the trailer url under action
     * ios_playing.
     */
    public void sendAcknowledgeReturnWithTrailerUrl(String trailerUrl){
        Map<String,String > dataMap = new HashMap<String,String>() {
            {
                put("trailer_url",trailerUrl);
            }};

        Map<String,Object> msgMap = new HashMap<String,Object>() {
            {
                put("action",AC_ACTION_IOS_PLAYING);
                put("data",dataMap);
            }};

        try {
            ConnectManager con = ConnectManager.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(msgMap);
            con.sendRawMessage(json);
        }catch (Exception ex){
            Log.e("F2H",ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Same acknowledgement as for a trailer, but keyed by movie_id.
     */
    public void sendAcknowledgeReturnWithMovieId(String movieId){
        Map<String,String > dataMap = new HashMap<String,String>() {
            {
                put("movie_id",movieId);
            }};

        Map<String,Object> msgMap = new HashMap<String,Object>() {
            {
                put("action",AC_ACTION_IOS_PLAYING);
                put("data",dataMap);
            }};

        try {
            ConnectManager con = ConnectManager.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(msgMap);
            con.sendRawMessage(json);
        }catch (Exception ex){
            Log.e("F2H",ex.toString());
            ex.printStackTrace();
        }
    }


    /**
     * Unlike the raw JSON senders, these two go through sendMessage with a message type, no data
     * and the given target.
     */
    public void sendPlaybackStartedToTarget(String target){
        ConnectManager con = ConnectManager.getInstance();
        con.sendMessage("PLAYBACK_STARTED",null,target,DEVICE_TYPE,DEVICE_NAME);
    }

    public void sendPlaybackTerminatedToTarget(String target){
        ConnectManager con = ConnectManager.getInstance();
        con.sendMessage("PLAYBACK_ENDED",null,target,DEVICE_TYPE,DEVICE_NAME);
    }

    public enum ACKeyCode {
        KEY_UP,KEY_DOWN,KEY_LEFT,KEY_RIGHT,KEY_ENTER,KEY_RED,
        KEY_GREEN,KEY_YELLOW,KEY_BLUE,KEY_BACK,KEY_INFO,
        KEY_EXIT,KEY_TOOLS,KEY_PRE_CH,KEY_PLAY,KEY_PAUSE,
        KEY_STOP,KEY_FF,KEY_RW
    }

    public void sendKeyEvent(final ACKeyCode keyCode, String target){
        ConnectManager con = ConnectManager.getInstance();
        // String.valueOf on the enum yields its name, so KEY_PLAY is sent as "KEY_PLAY".
        Map<String,String > dataMap = new HashMap<String,String>() {{put("key",String.valueOf(keyCode));}};
         con.sendMessage("KEY_EVENT",dataMap,target,DEVICE_TYPE,DEVICE_NAME);
    }

    public void sendIdentPairingPersistent(boolean persistant, String operatorName, String userId, String country){
        ConnectManager con = ConnectManager.getInstance();
        Map<String,String > dataMap = new HashMap<String,String>() {
            {
                // true sends "PERSISTANT" and false sends "WITH_CODE". The message has no target.
                put("paired",persistant ? "PERSISTANT" : "WITH_CODE");
            }};
        con.sendMessage("IDENT",dataMap,null,DEVICE_TYPE,DEVICE_NAME);
    }

    enum MoviePlaybackState {
        MoviePlaybackStateStopped,
        MoviePlaybackStatePlaying,
        MoviePlaybackStatePaused,
        MoviePlaybackStateInterrupted,
        MoviePlaybackStateSeekingForward,
        MoviePlaybackStateSeekingBackward,
    }

    public void sendPlaybackStatusUpdates(double current_playback_time, double duration,
                                          MoviePlaybackState state, String asset_id,
                                          String selected_subtitle, int volume,String target,
                                          boolean isStream, String deviceType){
        // NaN becomes 0 before stringifying, so a NaN time is sent as "0.0". For streams, time and
        // duration are forced to 0 and the subtitle is emptied whatever was passed in.
        if(Double.isNaN(current_playback_time))
            current_playback_time = 0;
        if(Double.isNaN(duration))
            duration = 0;
        if(isStream){
            current_playback_time = 0;
            duration = 0;
            selected_subtitle = "";
        }
        ConnectManager con = ConnectManager.getInstance();
        // The parameters are reassigned above, so these final copies are what the anonymous map
        // initializer can capture.
        final double playbackTime = current_playback_time;
        final double playbackDuration = duration;
        final String subtitle = selected_subtitle;
        Map<String,String > dataMap = new HashMap<String,String>() {{
            put("current_playback_time",""+playbackTime);
            put("duration",""+playbackDuration);
            // ""+ turns null into "null", so a null subtitle or asset id is sent as the text
            // "null". The state is sent as its enum name.
            put("selected_subtitle",""+subtitle);
            put("volume",""+volume);
            put("playback_state",String.valueOf(state));
            put("asset_id",""+asset_id);
            put("stream",""+isStream);
        }};
        con.sendMessage("PLAYBACK_STATUS",dataMap,target,DEVICE_TYPE,DEVICE_NAME);

    }



    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ACCommandEngine INSTANCE = null;

    public static ACCommandEngine getInstance(){
        if(INSTANCE == null)
            INSTANCE = new ACCommandEngine();
        return INSTANCE;
    }
}
