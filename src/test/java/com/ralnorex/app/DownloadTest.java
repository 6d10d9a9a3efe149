/*
 * Drives the offline-download feature through anna's My movies rows, the intent service, a
 * DownloadService built directly and the offline adapter, then checks what lands on disk, in
 * ObjectToFile records and in broadcasts. Helpers from MoviesTestCase open rows, pick a quality
 * and a language, and wait with await until the download service reports a state. Several tests
 * make a download by hand with record, which writes the data file named by the MD5 of its URL and
 * a FileInfo under that name plus ".info". DownloadService and CleanerService then read these
 * files back. broadcastStates collects every DownloadState sent on DownloadService.BROADCAST, and
 * awaitState polls that list.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnorex.app.adapters.OfflineDownloadsAdapter;
import com.ralnorex.app.models.SavedSubtitleRows;
import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.cleanup.CleanerService;
import com.ralnorex.app.services.download.DownloadIntentService;
import com.ralnorex.app.services.download.DownloadService;
import com.ralnorex.app.services.download.ObjectToFile;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.services.download.pojos.FileInfo;
import com.ralnorex.app.utils.Hash;
import com.ralnorex.app.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 9 to 12: saving a movie offline, pausing, resuming and deleting it, cleaning up, commands by intent. */
public class DownloadTest extends MoviesTestCase {

    /**
     * The HD URL of asset 1001. The intent tests send it, and the reopened drop-down is expected
     * to download it.
     */
    private static final String HD_1001 = "http://media.videoshop.example/media/ca1001_en_6000000.mp4";

    @Test
    public void savesAMovieOfflineWithItsTagsAndSubtitles() throws Exception {
        MainActivity main = myMovies();
        View row = row(main, "The Northern Light");
        row.findViewById(R.id.movie_save_offline_button).performClick();
        RadioGroup qualities = row.findViewById(R.id.movie_dropdown_quality_frame);
        ViewGroup languages = row.findViewById(R.id.movie_dropdown_language_frame);
        // The language rows fill in later than the quality buttons, so the test waits until both
        // rows exist before reading either frame.
        await(() -> languages.getChildCount() == 2);
        assertEquals("hd 3.8 MB", ((RadioButton) qualities.getChildAt(0)).getText().toString());
        assertEquals("mobile 585.9 kB", ((RadioButton) qualities.getChildAt(2)).getText().toString());
        assertEquals("Swedish", ((TextView) languages.getChildAt(1).findViewById(R.id.language_item_title)).getText().toString());
        View dropDown = row.findViewById(R.id.movie_dropdown_frame);
        // The expected drop-down height is 180 + 2 * 40 = 260 dp, turned into pixels by
        // Utils.dp2px.
        assertEquals(Utils.dp2px(180 + 2 * 40), dropDown.getHeight());
        // A second click on the same button closes the drop-down, which must end as GONE.
        row.findViewById(R.id.movie_save_offline_button).performClick();
        await(() -> dropDown.getVisibility() == View.GONE);

        // Taken before the download starts, so the saved validTimeInMillis can be compared to now
        // plus 720 hours with one hour of slack.
        long now = System.currentTimeMillis();
        // Picks quality button 2 and language row 1, the Swedish one, so the saved URL is the
        // Swedish file checked below.
        saveOffline(row, 2, 1);
        DownloadState state = downloaded("1001");
        assertEquals("http://media.videoshop.example/media/ca1001_sv_500000.mp4", state.getUrl());
        assertEquals(600000, new File(state.getFilePath()).length());
        assertEquals(1, state.getTag("languageIndex"));
        assertEquals(0, state.getTag("qualityIndex"));
        assertEquals(now + 720 * 3600000L, (Long) state.getTag("validTimeInMillis"), 3600000); // thirty days
        assertEquals("The Northern Light", state.getTag("title"));
        // The refusal dialog is awaited here, and the subtitle record is checked only after it
        // shows.
        dialog("This movie cannot be played.");
        // Subtitles are saved under the asset id, not under the URL hash that names the .info
        // record.
        await(() -> ObjectToFile.exists(app, "1001"));
        assertEquals(2, ((SavedSubtitleRows) ObjectToFile.read(app, "1001")).getSavedSubtitleRowsData().size());
        await(() -> languages.getChildAt(1).findViewById(R.id.language_downloaded_check).getVisibility() == View.VISIBLE);
        // The first notification posted must report the finished download.
        assertEquals("Download complete", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void reopenedDropDownDownloadsTheChosenQualityAndEstimatesItsTime() {
        saveOffline(row(myMovies(), "The Northern Light"), 2, 1);
        // The first download must finish so that its tags exist when the screen is rebuilt.
        downloaded("1001");
        // My movies opened again rebuilds the drop-down from the saved download's tags.
        chooseToSaveOffline(row(mainScreen(), "The Northern Light"), 0, 0);
        AlertDialog confirm = dialog("Save offline");
        String message = String.valueOf(shadowOf(confirm).getMessage());
        // The estimate rounds to 0 minutes but must still name a non-zero number of seconds.
        assertTrue(message, message.startsWith("The download takes about 0 min, ") && !message.contains(" 0 s."));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once any download of HD_1001 is reported as downloaded.
        await(() -> Film2HomeDownloadService.getInstance().getDownloads().stream()
                .anyMatch(d -> HD_1001.equals(d.getUrl()) && d.getState() == DownloadState.State.downloaded));
    }

    @Test
    public void tooLittleSpaceShowsTheNotEnoughSpaceDialog() {
        MainActivity main = myMovies();
        // Gives the cache directory only 100 blocks in total, free and available, instead of the 1
        // << 20 set in setUpDevice, so the size check refuses the download.
        ShadowStatFs.registerStats(app.getCacheDir(), 100, 100, 100);
        chooseToSaveOffline(row(main, "Harbour Days"), 1, 0);
        dialog("Not enough space");
        // The refusal comes before anything is queued, so the service lists no download at all.
        assertTrue(Film2HomeDownloadService.getInstance().getDownloads().isEmpty());
    }

    @Test
    public void pausesResumesAndDeletesADownloadInItsRow() throws Exception {
        MainActivity main = myMovies();
        // saveOffline returns the language frame, and its first child is the row that carries the
        // pause, resume and delete controls.
        View item = saveOffline(row(main, "The Northern Light"), 0, 0).getChildAt(0);
        View pause = item.findViewById(R.id.download_item_pause_button);
        View resume = item.findViewById(R.id.download_item_resume_button);
        TextView info = item.findViewById(R.id.download_item_download_info);
        await(pause::isShown);
        // Before any estimate exists, the line ends with the percentage and "Estimerar.".
        assertTrue(info.getText().toString().endsWith("% - Estimerar."));

        pause.performClick();
        await(() -> resume.isShown() && !pause.isShown());
        assertEquals("Download paused", info.getText().toString());
        DownloadState paused = Film2HomeDownloadService.getInstance().getDownloadForAssetId("1001");
        assertEquals(DownloadState.State.paused, paused.getState());
        File file = new File(paused.getFilePath());
        // A paused file holds only part of the 4000000 bytes that the finished file has.
        assertTrue(file.length() < 4000000);

        resume.performClick();
        downloaded("1001");
        // Resume continues the same file until it holds all 4000000 bytes.
        assertEquals(4000000, file.length());
        await(() -> item.findViewById(R.id.language_downloaded_check).getVisibility() == View.VISIBLE);

        item.findViewById(R.id.download_item_delete_button).performClick();
        // Deletion is not finished when the click returns, so the test waits for the file to go
        // before checking the service and the frame.
        await(() -> !file.exists());
        assertNull(Film2HomeDownloadService.getInstance().getDownloadForAssetId("1001"));
        assertEquals(View.GONE, item.findViewById(R.id.download_item_download_frame).getVisibility());
    }

    @Test
    public void expiredDownloadIsCleanedAfterBootAndMyMoviesRefreshed() throws Exception {
        MainActivity main = myMovies();
        saveOffline(row(main, "The Northern Light"), 2, 0);
        DownloadState state = downloaded("1001");
        await(() -> ObjectToFile.exists(app, "1001"));
        await(() -> row(main, "The Northern Light").findViewById(R.id.movie_saved_offline).getVisibility() == View.VISIBLE);
        // The .info record is named like the data file, the MD5 of the URL plus ".info", as record
        // below also writes it.
        String record = Hash.md5Hash(state.getUrl()) + ".info";
        // Rewrites the record with a validTimeInMillis one millisecond in the past, so the
        // download counts as expired.
        ObjectToFile.write(app, ((FileInfo) ObjectToFile.read(app, record)).setTag("validTimeInMillis", System.currentTimeMillis() - 1), record);

        // Clearing the started services first means the next one peeked can only come from the
        // boot broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CleanerService.class.getName(), start.getComponent().getClassName());
        // The system hands the start to its one CleanerService, the one bound to MainActivity.
        cleaner.onStartCommand(start, 0, 1);
        // The data file, its .info record and the subtitle record stored under the asset id must
        // all be gone.
        assertFalse(new File(state.getFilePath()).exists());
        assertFalse(ObjectToFile.exists(app, record));
        assertFalse(ObjectToFile.exists(app, "1001"));
        // The row's saved-offline marker goes away only once My movies refreshes.
        await(() -> row(main, "The Northern Light").findViewById(R.id.movie_saved_offline).getVisibility() == View.GONE);
    }

    @Test
    public void downloadCommandsSentByIntent() throws Exception {
        List<DownloadState> states = broadcastStates();
        send(DownloadIntentService.COMMAND_DOWNLOAD);
        // The file path is read from the first downloading broadcast that carries a total.
        File file = new File(awaitState(states, DownloadState.State.downloading).getFilePath());
        send(DownloadIntentService.COMMAND_PAUSE);
        awaitState(states, DownloadState.State.paused);
        assertTrue(file.length() < 4000000);
        send(DownloadIntentService.COMMAND_RESUME);
        awaitState(states, DownloadState.State.downloaded);
        assertEquals(4000000, file.length());

        // Cleared so that the next awaitState sees only what follows the intent without a command.
        states.clear();
        send(null);
        // An intent with no command and no URL must still lead to a downloaded state tagged "job
        // 12".
        assertEquals("job 12", awaitState(states, DownloadState.State.downloaded).getTag("tag"));
        send(DownloadIntentService.COMMAND_DELETE);
        awaitState(states, DownloadState.State.deleted);
        assertFalse(file.exists());
    }

    /** The states DownloadService broadcasts from now on. */
    private static List<DownloadState> broadcastStates() {
        // A CopyOnWriteArrayList lets awaitState loop over the list while the receiver adds to it,
        // without a ConcurrentModificationException.
        List<DownloadState> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries its DownloadState under the "download_state" extra.
                states.add((DownloadState) intent.getSerializableExtra("download_state"));
            }
        }, new IntentFilter(DownloadService.BROADCAST));
        return states;
    }

    /** Sends a command for HD_1001 to DownloadIntentService, or with no command, no URL. */
    private static void send(Integer command) {
        Intent intent = new Intent(app, DownloadIntentService.class);
        if (command != null) {
            // The command, the URL and the tag "job 12" travel together as extras.
            intent.putExtra(DownloadIntentService.EXTRA_COMMAND, command).putExtra(DownloadIntentService.EXTRA_URL, HD_1001)
                    .putExtra(DownloadIntentService.EXTRA_TAG, "job 12");
        }
        // Each call builds a new service instance and runs its onStartCommand at once.
        Robolectric.buildService(DownloadIntentService.class, intent).create().startCommand(0, 1);
    }

    private static DownloadState awaitState(List<DownloadState> states, DownloadState.State state) {
        // A one-element array, because the lambda passed to await can only write into an
        // effectively final holder.
        DownloadState[] found = new DownloadState[1];
        await(() -> {
            for (DownloadState s : states) {
                // A state with a total of 0 is skipped, so the returned state always has a known
                // size. The loop keeps the last match, so a later broadcast of the same state
                // wins.
                if (s.getState() == state && s.getTotal() > 0) {
                    found[0] = s;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void downloadStateComesFromTheFilesOnDisk() throws Exception {
        // Built straight on external storage, so it reads whatever records lie there.
        DownloadService service = new DownloadService(app, Environment.getExternalStorageDirectory());
        // Writes 4 of 10 bytes, so a is partial, while 10 of 10 makes b whole.
        File partial = record("a", 4, 0);
        File whole = record("b", 10, 0);
        // A subtitle record keyed by the asset id "b" that record set.
        ObjectToFile.write(app, new SavedSubtitleRows(), "b");
        assertEquals(2, service.getDownloads().size());
        // A partial file counts as paused with its byte count as progress, here 4, and a full one
        // counts as downloaded.
        assertEquals(DownloadState.State.paused, service.getState(url("a")).getState());
        assertEquals(DownloadState.State.downloaded, service.getState(url("b")).getState());
        assertEquals(4, service.getState(url("a")).getProgress());

        // Deleting b removes its data file and its subtitle record, and leaves a in place.
        service.delete(url("b"));
        assertFalse(whole.exists());
        assertFalse(ObjectToFile.exists(app, "b"));
        assertTrue(partial.exists());
        assertEquals(1, service.getDownloads().size());
    }

    @Test
    public void failuresAndQuickResumesLeaveTheRightState() throws Exception {
        DownloadService service = new DownloadService(app, Environment.getExternalStorageDirectory());
        List<DownloadState> states = broadcastStates();
        // An error answer stops the download, and its listeners hear that it is paused.
        service.download(url("missing.mp4"), new Pair<String, Serializable>("assetId", "x"));
        await(() -> states.stream().anyMatch(s -> s.getState() == DownloadState.State.paused));
        assertEquals(DownloadState.State.paused, service.getState(url("missing.mp4")).getState());

        // A resume whose partial file is gone downloads it again under the saved record.
        String harbour = url("ca1002_sv_500000.mp4");
        // The record points at a data file that this test never writes, and it carries the asset
        // id 1002 as a tag.
        ObjectToFile.write(app, new FileInfo(harbour, new File(Environment.getExternalStorageDirectory(), Hash.md5Hash(harbour)).getPath(), 500000).setTag("assetId", "1002"), Hash.md5Hash(harbour) + ".info");
        service.resume(harbour);
        await(() -> service.getState(harbour).getState() == DownloadState.State.downloaded);
        assertEquals("1002", service.getState(harbour).getTag("assetId"));

        // Paused and resumed at once: the end of the paused task leaves the resumed one running.
        String northern = url("ca1001_sv_2500000.mp4");
        service.download(northern);
        File partial = new File(Environment.getExternalStorageDirectory(), Hash.md5Hash(northern));
        // Waits until bytes have arrived, so that the pause hits a running task.
        await(() -> partial.length() > 0);
        service.pause(northern);
        service.resume(northern);
        // The one-second sleep gives the paused task time to end. Idling the main looper then runs
        // what that task posted before the state is read.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadState.State.downloading, service.getState(northern).getState());
        service.pause(northern);
        // A pause right after the check still takes effect.
        assertEquals(DownloadState.State.paused, service.getState(northern).getState());
    }

    @Test
    public void aRecycledOfflineRowShowsItsOwnStatus() {
        FileInfo info = new FileInfo(url("a"), null, 10).setTag("title", "a");
        OfflineDownloadsAdapter adapter = new OfflineDownloadsAdapter(Robolectric.setupActivity(Activity.class)).setDownloads(Arrays.asList(
                new DownloadState(info, 4, 0, DownloadState.State.paused), new DownloadState(info, 6, 0, DownloadState.State.downloading)));
        // With no view to reuse, a new row is made for the paused download.
        View row = adapter.getView(0, null, null);
        TextView message = row.findViewById(R.id.textViewMessage);
        assertEquals("Download paused", message.getText().toString());
        // Passing the first row as the view to recycle makes the adapter bind the downloading
        // state into it. The message must then be blank, not keep "Download paused".
        adapter.getView(1, row, null);
        assertEquals("", message.getText().toString());
    }

    @Test
    public void cleanerDeletesOnlyDownloadsWhoseTimeHasRunOut() throws Exception {
        // Its valid time ended one millisecond ago, so this is the only record past its time.
        File expired = record("a", 10, System.currentTimeMillis() - 1);
        // A valid time of 0 is kept, like a bought movie.
        File bought = record("b", 10, 0);
        // One hour ahead, so not yet expired.
        File rented = record("c", 10, System.currentTimeMillis() + 3600000);
        cleaner.cleanMovies();
        assertFalse(expired.exists());
        assertTrue(bought.exists());
        assertTrue(rented.exists());
        // Only the two remaining records are listed.
        assertEquals(2, new DownloadService(app, Environment.getExternalStorageDirectory()).getDownloads().size());
    }

    private static String url(String name) {
        // Every test download sits under the same media path.
        return "http://media.videoshop.example/media/" + name;
    }

    /** A download of 10 bytes as DownloadService records it: its file with bytes on disk, and its .info. */
    private static File record(String name, int bytes, long validTimeInMillis) throws Exception {
        // Named by the MD5 of the URL, the name that DownloadService gives its files.
        File file = new File(Environment.getExternalStorageDirectory(), Hash.md5Hash(url(name)));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // The total stays 10 whatever bytes is, so a value below 10 leaves a partial download. The
        // cleaner test shows that a validTimeInMillis of 0 is kept.
        ObjectToFile.write(app, new FileInfo(url(name), file.getPath(), 10).setTag("assetId", name)
                .setTag("validTimeInMillis", validTimeInMillis), file.getName() + ".info");
        return file;
    }
}
