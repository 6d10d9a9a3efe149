/*
 * Plays rented movies, trailers and downloaded files through PlayerActivity and checks the
 * player's controls and helpers. Each case starts playback as the app does, from a row's play
 * button or through PlayBackUtil. player() then builds the activity from the recorded intent and
 * fires its surface callbacks. The MediaPlayer is read from the private customPlayer field, and
 * its Robolectric shadow gives the data source, so a refused rights request shows as no source.
 * Every media has the 600000 ms duration set in setUpDevice, and the seek test relies on it.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnorex.app.PlayerActivity.Quality;
import com.ralnorex.app.adapters.RentalsMovieAdapter;
import com.ralnorex.app.models.SubtitleRow;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.download.ObjectToFile;
import com.ralnorex.app.utils.PlayBackUtil;
import com.ralnorex.app.utils.SubtitleUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 5 to 8: playing a rented movie, a trailer and a downloaded movie, and the player's controls. */
public class PlayerTest extends MoviesTestCase {

    /**
     * The trailer URL that both the Long Winter row and playTrailer are expected to play.
     */
    private static final String TRAILER = "http://media.videoshop.example/media/trailer_1003.mp4";

    @Test
    public void rentedMovieResumesAsksTheLanguageAndIsRefusedRights() throws Exception {
        MainActivity main = myMovies();
        // A saved position of 42000 ms makes the play button ask whether to continue before
        // starting.
        ServiceManager.getInstance().playPositionService().savePosition(main, "1001", 42000);
        row(main, "The Northern Light").findViewById(R.id.imagePlay).performClick();
        dialog("Continue where you left off?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PlayerActivity player = player();
        // Answering yes passes the saved position to the player in the "position" extra.
        assertEquals(42000, player.getIntent().getIntExtra("position", 0));
        AlertDialog audio = dialog("Audio");
        ListAdapter languages = audio.getListView().getAdapter();
        assertEquals("Original", languages.getItem(0));
        assertEquals("Swedish", languages.getItem(1));
        // Item 1 is Swedish, chosen before rights are asked.
        shadowOf(audio).clickOnItem(1);

        AlertDialog refused = dialog("This movie cannot be played.");
        // Rights are refused, so no data source was ever set.
        assertNull(shadowOf(mediaPlayer(player)).getDataSource());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the refusal closes the player.
        await(player::isFinishing);
    }

    @Test
    public void trailerRentalPlaysItsUrlWithoutRights() throws Exception {
        MainActivity main = myMovies();
        row(main, "Long Winter").findViewById(R.id.imagePlay).performClick();
        PlayerActivity player = player();
        MediaPlayer mediaPlayer = mediaPlayer(player);
        await(mediaPlayer::isPlaying);
        assertEquals(DataSource.toDataSource(TRAILER), shadowOf(mediaPlayer).getDataSource());
        // A trailer plays without any DRM object.
        assertNull(field(player, "drm"));
    }

    @Test
    public void trailerHandedBackByTheTvStartsWhereTheTvWas() throws Exception {
        PlayBackUtil.playTrailer(app, TRAILER, 25000);
        MediaPlayer mediaPlayer = mediaPlayer(player());
        await(mediaPlayer::isPlaying);
        assertEquals(DataSource.toDataSource(TRAILER), shadowOf(mediaPlayer).getDataSource());
        // Playback must begin at the 25000 ms handed over, allowing 1000 ms of slack.
        assertEquals(25000, mediaPlayer.getCurrentPosition(), 1000);
    }

    @Test
    public void downloadedMoviePlaysOfflineWithItsSavedSubtitles() throws Exception {
        MainActivity main = myMovies();
        saveOffline(row(main, "The Northern Light"), 2, 1);
        String file = downloaded("1001").getFilePath();
        await(() -> ObjectToFile.exists(app, "1001"));
        // With no active network, the row's play button must pick the file on disk.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        row(mainScreen(), "The Northern Light").findViewById(R.id.imagePlay).performClick();
        PlayerActivity player = player();
        // Lets 500 ms of the player's main-looper tasks run, so that playback can begin.
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(500));
        MediaPlayer mediaPlayer = mediaPlayer(player);
        await(mediaPlayer::isPlaying);
        assertEquals(DataSource.toDataSource(file), shadowOf(mediaPlayer).getDataSource());

        player.findViewById(R.id.media_subtitle).performClick();
        AlertDialog subtitles = dialog("Subtitles");
        // Only the saved Swedish subtitles are offered offline.
        assertEquals("Swedish", subtitles.getListView().getAdapter().getItem(0));
        shadowOf(subtitles).clickOnItem(0);
        // Two seconds of looper time let the subtitle display update.
        shadowOf(player.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView text = player.findViewById(R.id.subtitle_text);
        await(() -> "Fyren lyser i natt.".equals(text.getText().toString()));
        assertEquals(View.VISIBLE, text.getVisibility());

        int position = mediaPlayer.getCurrentPosition();
        player.finish();
        // On finish, the position is saved to shared preferences under "position".
        assertEquals(position, App.sharedPreferences().getInt("position", 0));
    }

    @Test
    public void controlsPauseSeekAndSaveThePositionOnTheServer() throws Exception {
        MainActivity main = myMovies();
        saveOffline(row(main, "Harbour Days"), 1, 0);
        downloaded("1002");
        row(main, "Harbour Days").findViewById(R.id.imagePlay).performClick();
        PlayerActivity player = player();
        shadowOf(player.getMainLooper()).idleFor(Duration.ofMillis(500));
        MediaPlayer mediaPlayer = mediaPlayer(player);
        await(mediaPlayer::isPlaying);

        View play = player.findViewById(R.id.play_button);
        play.performClick();
        // The play button toggles between pause and play.
        assertFalse(mediaPlayer.isPlaying());
        play.performClick();
        assertTrue(mediaPlayer.isPlaying());

        SeekBar seekBar = player.findViewById(R.id.progressBar);
        // With the 600000 ms duration from setUpDevice, progress 500 is expected to land at 300000
        // ms, half the movie. The seek happens only when the drag ends.
        seekBar.setProgress(500);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onStopTrackingTouch(seekBar);
        await(() -> mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() >= 300000);
        assertEquals(300000, mediaPlayer.getCurrentPosition(), 1000);
        // A file on disk offers no quality choice, so the quality label is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.media_quality).getVisibility());

        int position = mediaPlayer.getCurrentPosition();
        player.finish();
        // The position saved at finish must reach the position service, read back for asset 1002.
        await(() -> ServiceManager.getInstance().playPositionService().getPosition(app, "1002") == position);
    }

    @Test
    public void streamControlsAskRightsAgainAndLoadTheSubtitleFile() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        PlayBackUtil.playMovie(app, "1001");
        PlayerActivity player = player();
        // Picks the original audio, then dismisses the refusal so the controls can be used.
        shadowOf(dialog("Audio")).clickOnItem(0);
        dialog("This movie cannot be played.").dismiss();

        TextView quality = player.findViewById(R.id.media_quality);
        // The player starts at Low.
        assertEquals("Low", quality.getText().toString());
        quality.performClick();
        AlertDialog qualities = dialog("Quality");
        // Item 2 in the quality list is HD.
        assertEquals("HD", qualities.getListView().getAdapter().getItem(2));
        shadowOf(qualities).clickOnItem(2);
        // Changing the quality asks for rights again, and they are refused again.
        dialog("This movie cannot be played.");
        assertEquals("HD", quality.getText().toString());
        assertNull(shadowOf(mediaPlayer(player)).getDataSource());

        player.findViewById(R.id.media_subtitle).performClick();
        AlertDialog subtitles = dialog("Subtitles");
        // Like a device, the player reports the start of a stream it never got as an error.
        shadowOf(mediaPlayer(player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(subtitles).clickOnItem(1);
        await(player::isFinishing);
        // Reads the subtitle rows parsed from the subtitle file out of customPlayer through
        // reflection.
        List<SubtitleRow> rows = field(field(player, "customPlayer"), "movieSubtitle");
        assertEquals("Someone is out there.", rows.get(1).getText());
        assertEquals("", rows.get(3).getText()); // the file ends on a SYNC line with no text
    }

    @Test
    public void aLanguageWithoutTheChosenQualityOrSdPlaysTheOneItHas() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        PlayBackUtil.playMovie(app, "1002"); // its original has HD and a rate above, and the player starts at Low
        PlayerActivity player = player();
        shadowOf(dialog("Audio")).clickOnItem(0);
        dialog("This movie cannot be played.");
        // The asset URL uses the widevine scheme in place of http, on the file that the original
        // language has.
        assertEquals("widevine://media.videoshop.example/media/ca1002_en_6000000.mp4", field(player, "assetUrl"));
    }

    @Test
    public void aRefusedStreamClosesThePlayer() {
        logIn(ANNA, ANNA_PASSWORD);
        PlayBackUtil.playMovie(app, "1003"); // rented as a trailer only: the video API refuses its token
        await(player()::isFinishing);
    }

    @Test
    public void qualityIsTheLowestWhoseBitRateCoversTheStream() {
        // 600000 still counts as Mobile and one more bit per second makes it SD, so each quality
        // covers rates up to and including its own bound.
        assertEquals(Quality.Mobile, Quality.findByBitrate(600000));
        assertEquals(Quality.SD, Quality.findByBitrate(600001));
        assertEquals(Quality.HD, Quality.findByBitrate(6000000));
        // 7700001 is above every quality, so none is found.
        assertNull(Quality.findByBitrate(7700001));
        // The adapter's own Quality enum is checked against the same top bound.
        assertEquals(RentalsMovieAdapter.Quality.SD, RentalsMovieAdapter.Quality.findByBitrate(2500000));
        assertNull(RentalsMovieAdapter.Quality.findByBitrate(7700001));
    }

    @Test
    public void subtitleRowLastsUntilTheNextOneStarts() {
        List<SubtitleRow> rows = Arrays.asList(new SubtitleRow(1000, 0, "a"), new SubtitleRow(4000, 0, "b"));
        // Nothing shows before the first row starts.
        assertEquals("", SubtitleUtil.getSubtitle(rows, 999));
        assertEquals("a", SubtitleUtil.getSubtitle(rows, 1000));
        // Row a lasts until 3999, one millisecond before b starts at 4000.
        assertEquals("a", SubtitleUtil.getSubtitle(rows, 3999));
        assertEquals("b", SubtitleUtil.getSubtitle(rows, 4000));
        // The last row has no end and stays shown even an hour in.
        assertEquals("b", SubtitleUtil.getSubtitle(rows, 3600000));
        // An empty list gives the empty string.
        assertEquals("", SubtitleUtil.getSubtitle(Collections.emptyList(), 1000));
    }
}
