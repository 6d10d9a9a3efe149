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
        await(() -> list.getAdapter().getCount() == 3); // 1004 has expired
        String[] titles = {"Long Winter", "The Northern Light", "Harbour Days"}; // by time left, bought last
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], text(row, R.id.movie_title));
            assertEquals(i != 1, row.findViewById(R.id.movie_section_header_frame).getVisibility() == View.VISIBLE);
            assertEquals(i < 2 ? "Rented movies" : "Bought movies", text(row, R.id.movie_section_header_title));
            assertEquals(i < 2, row.findViewById(R.id.movie_date).getVisibility() == View.VISIBLE);
        }
        // pull to refresh fetches the list again
        SwipeRefreshLayout pull = activity.findViewById(R.id.home_pull_to_refresh);
        ((RentalsMovieAdapter) list.getAdapter()).removeAllItems();
        pull.setRefreshing(true);
        activity.homeFragment.mOnRefreshListener.onRefresh();
        await(() -> !pull.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewOffline).getVisibility());
    }

    @Test
    public void validityTextFollowsTheTimeLeft() {
        RentalsMovieAdapter adapter = new RentalsMovieAdapter(start(), new ArrayList<RentalsMovie>());
        adapter.addAllItems(rentals("900:00", "100:30", "24:00", "800:00"));
        long now;
        String tomorrow, later;
        do { // read within one minute
            now = System.currentTimeMillis();
            SystemClock.setCurrentTimeMillis(now); // the device's clock, that DateUtils reads
            tomorrow = text(adapter.getView(0, null, null), R.id.movie_date);
            later = text(adapter.getView(1, null, null), R.id.movie_date);
        } while (now / 60000 != System.currentTimeMillis() / 60000);
        assertEquals("Valid until tomorrow at " + format("HH:mm", now + 24 * 3600000L), tomorrow);
        long expiry = now + 100 * 3600000L + 30 * 60000L;
        assertEquals("Valid until " + format("dd/MM", expiry) + " at " + format("HH:mm", expiry), later);
        assertEquals(View.VISIBLE, adapter.getView(2, null, null).findViewById(R.id.movie_section_header_frame).getVisibility());
        assertEquals(View.GONE, adapter.getView(3, null, null).findViewById(R.id.movie_section_header_frame).getVisibility());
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
        String url = "http://media.videoshop.example/media/ca1002_sv_500000.mp4";
        File movie = new File(Environment.getExternalStorageDirectory(), Hash.md5Hash(url));
        Files.write(movie.toPath(), new byte[3]);
        ObjectToFile.write(RuntimeEnvironment.getApplication(), new FileInfo(url, movie.getPath(), 3)
                .setTag("assetId", "1002").setTag("title", "Harbour Days").setTag("validTimeInMillis", 0L), Hash.md5Hash(url) + ".info");
        LoginTest.setOffline();
        ListView list = start().findViewById(R.id.home_list_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewOffline).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour Days", text(row, R.id.movie_title));
        assertEquals("Valid until: unlimited", text(row, R.id.movie_date));
    }

    @Test
    public void theMenuSwitchesTheContent() {
        logIn(ANNA, ANNA_PASSWORD);
        start();
        menu(2);
        assertTrue(content() instanceof SupportFragment);
        menu(1);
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
        menu.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static ArrayList<RentalsMovie> rentals(String... validTo) {
        ArrayList<RentalsMovie> rentals = new ArrayList<RentalsMovie>();
        for (String time : validTo) {
            RentalsMovie rental = new RentalsMovie();
            rental.setValidTo(time);
            rentals.add(rental);
        }
        return rentals;
    }
}
