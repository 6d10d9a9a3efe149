/*
 * Robolectric tests of the main screen: each test logs in, builds MainActivity with start, then
 * reads rows from the My movies adapter, clicks side-menu entries or answers the log-out dialog.
 * Downloads are faked by writing a three-byte media file named by the MD5 hash of its URL, with a
 * FileInfo record beside it, so both the offline list and the saved-offline marker can find them.
 * Time-dependent texts are checked by pinning SystemClock to the wall clock and formatting the
 * expected dates the same way. The activity field is set by start and then read by menu, content
 * and the assertions.
 */
package com.ralnorex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnorex.app.LoginActivity;
import com.ralnorex.app.LoginTest;
import com.ralnorex.app.MainActivity;
import com.ralnorex.app.MoviesTestCase;
import com.ralnorex.app.R;
import com.ralnorex.app.adapters.RentalsMovieAdapter;
import com.ralnorex.app.models.RentalsMovie;
import com.ralnorex.app.models.User;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.download.ObjectToFile;
import com.ralnorex.app.services.download.pojos.FileInfo;
import com.ralnorex.app.utils.Hash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen: the side menu (job 2), My movies (job 3) and My account (job 4).
 */
public class MainScreenTest extends MoviesTestCase {

    private MainActivity activity;

    @Test
    public void myMoviesListsTheActiveRentalsUnderRentedAndBought() {
        logIn(ANNA, ANNA_PASSWORD);
        ListView list = start().findViewById(R.id.home_list_view);
        // The adapter is filled asynchronously, so the test polls until all three rows are in.
        await(() -> list.getAdapter().getCount() == 3); // 1004 has expired
        String[] titles = {"Long Winter", "The Northern Light", "Harbour Days"}; // by time left, bought last
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], text(row, R.id.movie_title));
            // Only the first row of each section shows its header frame: row 0 opens Rented and
            // row 2 opens Bought, while row 1 shares row 0's header. The title is still set on
            // every row, which is why the next line checks it for all three.
            assertEquals(i != 1, row.findViewById(R.id.movie_section_header_frame).getVisibility() == View.VISIBLE);
            assertEquals(i < 2 ? "Rented movies" : "Bought movies", text(row, R.id.movie_section_header_title));
            assertEquals(i < 2, row.findViewById(R.id.movie_date).getVisibility() == View.VISIBLE);
        }
        // pull to refresh fetches the list again
        SwipeRefreshLayout pull = activity.findViewById(R.id.home_pull_to_refresh);
        ((RentalsMovieAdapter) list.getAdapter()).removeAllItems();
        // Emptying the adapter first means a count of 3 afterwards can only come from the refresh.
        // The listener is called directly, and the spinner being cleared marks the end of the
        // reload.
        pull.setRefreshing(true);
        activity.homeFragment.mOnRefreshListener.onRefresh();
        await(() -> !pull.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());
        // The offline banner stays hidden while the app is online.
        assertEquals(View.GONE, activity.findViewById(R.id.textViewOffline).getVisibility());
    }

    @Test
    public void validityTextFollowsTheTimeLeft() {
        RentalsMovieAdapter adapter = new RentalsMovieAdapter(start(), new ArrayList<RentalsMovie>());
        // The expected texts show the adapter sorts by time left: row 0 is 24:00, row 1 is 100:30
        // and row 2 is 720:00. Rows 3 and 4 hold the two longest entries, and only row 3 shows a
        // section header.
        adapter.addAllItems(rentals("900:00", "100:30", "24:00", "800:00", "720:00"));
        long now;
        String tomorrow, later, month;
        // The HH:mm expectations are built from now, so the reads are repeated if the minute
        // rolled over while they ran.
        do { // read within one minute
            now = System.currentTimeMillis();
            SystemClock.setCurrentTimeMillis(now); // the device's clock, that DateUtils reads
            tomorrow = text(adapter.getView(0, null, null), R.id.movie_date);
            later = text(adapter.getView(1, null, null), R.id.movie_date);
            month = text(adapter.getView(2, null, null), R.id.movie_date);
        } while (now / 60000 != System.currentTimeMillis() / 60000);
        assertEquals("Valid until tomorrow at " + format("HH:mm", now + 24 * 3600000L), tomorrow);
        // 100 h 30 min ahead is 360,000,000 + 1,800,000 = 361,800,000 ms.
        long expiry = now + 100 * 3600000L + 30 * 60000L;
        assertEquals("Valid until " + format("dd/MM", expiry) + " at " + format("HH:mm", expiry), later);
        // 720 hours is exactly 30 days, so the time of day is the same as now's.
        assertEquals("Valid until " + format("dd/MM", now + 720 * 3600000L) + " at " + format("HH:mm", now), month);
        assertEquals(View.VISIBLE, adapter.getView(3, null, null).findViewById(R.id.movie_section_header_frame).getVisibility());
        assertEquals(View.GONE, adapter.getView(4, null, null).findViewById(R.id.movie_section_header_frame).getVisibility());
    }

    @Test
    public void noRentalsShowTheNoActiveMoviesFrame() {
        logIn("erik@example.com", "p@ss word+%");
        start();
        await(() -> activity.findViewById(R.id.home_no_active_movies_frame).getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineMyMoviesListsTheDownloadedMovies() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        // The clock is pinned so the 100-hour expiry lines up with what the adapter computes.
        long now = System.currentTimeMillis(), expiry = now + 100 * 3600000L;
        SystemClock.setCurrentTimeMillis(now);
        // A validTimeInMillis of 0 is listed as "Valid until: unlimited", as the loop below
        // asserts.
        download("ca1002_sv_500000.mp4", "1002", "Harbour Days", 0L);
        download("ca1001_sv_500000.mp4", "1001", "The Northern Light", expiry);
        // The app is switched offline before the activity is built, so it starts in offline mode
        // and lists only the downloads.
        LoginTest.setOffline();
        ListView list = start().findViewById(R.id.home_list_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewOffline).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row order is not asserted, so each row's expected date is chosen by its title.
            assertEquals(text(row, R.id.movie_title).equals("Harbour Days") ? "Valid until: unlimited"
                    : "Valid until " + format("dd/MM", expiry) + " at " + format("HH:mm", expiry), text(row, R.id.movie_date));
        }
    }

    @Test
    public void downloadsShowOnlineWhenThereAreNoRentals() throws Exception {
        logIn("erik@example.com", "p@ss word+%");
        download("ca1002_sv_500000.mp4", "1002", "Harbour Days", 0L);
        ListView list = start().findViewById(R.id.home_list_view);
        // Erik has no rentals, yet his downloaded movie is still listed while online.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Harbour Days", text(list.getAdapter().getView(0, null, list), R.id.movie_title));
    }

    @Test
    public void aRecycledRowLosesTheSavedOfflineDesign() throws Exception {
        logIn(ANNA, ANNA_PASSWORD);
        download("ca1002_sv_500000.mp4", "1002", "Harbour Days", 0L);
        RentalsMovieAdapter adapter = myMovies(); // Long Winter, The Northern Light, Harbour Days
        View row = adapter.getView(2, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.movie_saved_offline).getVisibility());
        // Passing row as convertView reuses it for Long Winter, which has no download, so the
        // saved-offline marker must be hidden again.
        adapter.getView(0, row, null);
        assertEquals(View.GONE, row.findViewById(R.id.movie_saved_offline).getVisibility());
    }

    @Test
    public void aRecycledRowOpensTheDropDownOfItsNewMovie() {
        logIn(ANNA, ANNA_PASSWORD);
        RentalsMovieAdapter adapter = myMovies();
        View row = adapter.getView(1, null, null);
        ViewGroup languages = row.findViewById(R.id.movie_dropdown_language_frame);
        row.findViewById(R.id.movie_save_offline_button).performClick();
        // Tapping save offline fills the language drop-down asynchronously with two entries.
        await(() -> languages.getChildCount() == 2);
        assertEquals("Original", text(languages.getChildAt(0), R.id.language_item_title));
        adapter.getView(2, row, null);
        row.findViewById(R.id.movie_save_offline_button).performClick();
        // The same language frame is reused, so the count alone cannot tell the old list from the
        // new one. The test also waits for the first entry to change to Swedish.
        await(() -> languages.getChildCount() == 2 && text(languages.getChildAt(0), R.id.language_item_title).equals("Swedish"));
    }

    @Test
    public void theMenuSwitchesTheContent() {
        logIn(ANNA, ANNA_PASSWORD);
        start();
        // Menu positions, as the assertions show: 0 home, 1 my account, 2 support, 3 log out.
        menu(2);
        assertTrue(content() instanceof SupportFragment);
        menu(1);
        // The account fields are filled asynchronously, so the test waits for the name.
        await(() -> text(activity.findViewById(R.id.content_frame), R.id.myaccount_fullname).equals("Anna Berg"));
        assertEquals(ANNA, text(activity.findViewById(R.id.content_frame), R.id.myaccount_email));
        menu(0);
        assertTrue(content() instanceof HomeFragment);
    }

    @Test
    public void logOutAsksThenDeletesTheStoredUser() {
        logIn(ANNA, ANNA_PASSWORD);
        start();
        menu(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted before the stored user
        // is checked.
        ShadowLooper.idleMainLooper();
        assertNull(User.loadFromInternalStorage(activity));
        assertNull(ServiceManager.getInstance().userService().getUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private void menu(int position) {
        ListView menu = activity.findViewById(R.id.menu_list);
        // A null view and an id of 0 are enough to fire the list's item-click listener.
        menu.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** My movies' adapter once anna's rentals are in it. */
    private static RentalsMovieAdapter myMovies() {
        return (RentalsMovieAdapter) ((ListView) mainScreen().findViewById(R.id.home_list_view)).getAdapter();
    }

    /** A whole download of the movie's media file, as DownloadService records it. */
    private static void download(String file, String assetId, String title, long validTimeInMillis) throws Exception {
        String url = "http://media.videoshop.example/media/" + file;
        // The media file lives in external storage under the MD5 hash of its URL, and its record
        // is saved as that hash plus ".info".
        File movie = new File(Environment.getExternalStorageDirectory(), Hash.md5Hash(url));
        // Three bytes matches the size of 3 given to FileInfo, so the download counts as whole.
        Files.write(movie.toPath(), new byte[3]);
        ObjectToFile.write(RuntimeEnvironment.getApplication(), new FileInfo(url, movie.getPath(), 3)
                .setTag("assetId", assetId).setTag("title", title).setTag("validTimeInMillis", validTimeInMillis), Hash.md5Hash(url) + ".info");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String format(String pattern, long time) {
        // Uses the JVM's default time zone and locale to build the expected strings.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static ArrayList<RentalsMovie> rentals(String... validTo) {
        ArrayList<RentalsMovie> rentals = new ArrayList<RentalsMovie>();
        for (String time : validTo) {
            RentalsMovie rental = new RentalsMovie();
            // validTo is given in hours:minutes left; in the validity test, "24:00" yields "Valid
            // until tomorrow".
            rental.setValidTo(time);
            rentals.add(rental);
        }
        return rentals;
    }
}
