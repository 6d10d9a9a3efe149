package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.cleanup.CleanerService;
import com.ralnorex.app.services.download.DownloadIntentService;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Base of the player and download tests: anna's My movies, downloads made from its rows, and the
 * player built from the intent the app records. The test plays the device: its disk, its decoder,
 * its surface and the services the system runs.
 */
public abstract class MoviesTestCase extends AppTestCase {

    static Application app;
    /** The CleanerService that the system runs and binds to MainActivity. */
    static CleanerService cleaner;

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static singletons outlive a test, each with the storage and context of its first test.
        for (Field singleton : new Field[] {Film2HomeDownloadService.class.getDeclaredField("instance"),
                DownloadIntentService.class.getDeclaredField("downloadService"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowStatFs.registerStats(app.getCacheDir(), 1 << 20, 1 << 19, 1 << 19);
        cleaner = Robolectric.buildService(CleanerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CleanerService.class), cleaner.onBind(null));
    }

    /**
     * Lets the app's serial AsyncTasks, such as My movies' rentals, end in their own test: one that
     * ends in the next would make the singletons again with this test's activity and storage.
     */
    @After
    public void finishTheAppsTasks() throws Exception {
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Reads a private field of the app's object, for what the app shows only to a device. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** anna's My movies, as the app starts it after log-in, once its rows are shown. */
    static MainActivity myMovies() {
        logIn(ANNA, ANNA_PASSWORD);
        return mainScreen();
    }

    /** MainActivity with its My movies rows shown; online, anna's three rentals, not the downloads shown meanwhile. */
    protected static MainActivity mainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.home_list_view);
        await(() -> list.getChildCount() > 0 && (!Utils.isInternetAvailable(app) || list.getAdapter().getCount() == 3));
        return activity;
    }

    /** The My movies row of the movie with this title, once it shows. */
    static View row(MainActivity main, String title) {
        ListView list = main.findViewById(R.id.home_list_view);
        View[] row = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.movie_title)).getText().toString())) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Starts saving a movie offline from its row as a user does: quality, language, Download. */
    static ViewGroup saveOffline(View row, int quality, int language) {
        ViewGroup languages = chooseToSaveOffline(row, quality, language);
        dialog("Save offline").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return languages;
    }

    /** Opens the row's offline drop-down, picks a quality button and clicks a language row. */
    static ViewGroup chooseToSaveOffline(View row, int quality, int language) {
        row.findViewById(R.id.movie_save_offline_button).performClick();
        ViewGroup languages = row.findViewById(R.id.movie_dropdown_language_frame);
        await(() -> languages.getChildCount() > language);
        ((RadioGroup) row.findViewById(R.id.movie_dropdown_quality_frame)).getChildAt(quality).performClick();
        languages.getChildAt(language).findViewById(R.id.language_item_title).performClick();
        return languages;
    }

    /** The download of the movie, once it is on disk in full. */
    static DownloadState downloaded(String assetId) {
        DownloadState[] state = new DownloadState[1];
        await(() -> (state[0] = Film2HomeDownloadService.getInstance().getDownloadForAssetId(assetId)) != null
                && state[0].getState() == DownloadState.State.downloaded);
        return state[0];
    }

    /** The shown alert dialog whose title or message is text, once it shows. */
    static AlertDialog dialog(String text) {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The player the app started last, built from its recorded intent, once its surface exists. */
    static PlayerActivity player() {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return player;
    }

    static MediaPlayer mediaPlayer(PlayerActivity player) throws Exception {
        return field(field(player, "customPlayer"), "mediaPlayer");
    }
}
