/*
 * Exercises the app's service layer through ServiceManager's shared services, using the
 * Robolectric application as the context of every call. Each test first sets up a user: an
 * anonymous login, a registration, the inherited logIn helper, or a User set directly on the user
 * service. It then checks the titles, counts, errors or session state that the services give back.
 * The services come from one singleton, so the user set in one step is the one every later call in
 * that test acts for.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.User;
import com.ralnorex.app.models.UserSession;
import com.ralnorex.app.services.DefaultNetworkExceptionHandler;
import com.ralnorex.app.services.MovieService;
import com.ralnorex.app.services.PlayPositionService;
import com.ralnorex.app.services.RestServiceClient;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.UserService;
import com.ralnorex.app.utils.LanguageUtils;
import com.ralnorex.app.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The shop services' calls against the stand-in shop (job 18).
 */
public class ShopServicesTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anAnonymousSessionBrowsesTheShop() {
        UserService users = ServiceManager.getInstance().userService();
        // Anonymous login passes the anonymous label as both the user name and the password, with
        // the anonymous type, and isAnonym then confirms that the service took it.
        assertTrue(users.loginUser(app, new User(LanguageUtils.getLanguage(), User.LABEL_ANONYMOUS, User.LABEL_ANONYMOUS,
                Utils.getDeviceName(), User.TYPE_ANONYMOUS)));
        assertTrue(users.isAnonym());
        MovieService movies = ServiceManager.getInstance().movieService();
        Movie movie = movies.fetchMovieInfo(app, "1001", false);
        assertEquals("The Northern Light", movie.getTitle());
        // An anonymous session still gets the info for movie "1001", but without stream access.
        assertFalse(movie.isUserHasAccessToStream());
        assertEquals("Long Winter", movies.fetchMovieListNews(app).get(0).getTitle());
        assertEquals("Harbour Days", movies.fetchMovieListTop(app).get(0).getTitle());
        // With the arguments 10, 0, "3" and "title", only two movies come back, in the order Quiet
        // Streets then The Northern Light, which is alphabetical.
        assertEquals("[Quiet Streets, The Northern Light]", titles(movies.fetchAllMovies(app, 10, 0, "3", "title")));
        // Null for both last arguments must be accepted, and here the call returns exactly two
        // movies.
        assertEquals("[The Northern Light, Long Winter]", titles(movies.fetchAllMovies(app, 2, 2, null, null))); // by year
        assertEquals(3, ServiceManager.getInstance().genresService().fetchGenres(app).size());
    }

    @Test
    public void registrationOpensASessionOncePerAddress() {
        UserService users = ServiceManager.getInstance().userService();
        // System.nanoTime makes the address new on each run, so the first registration cannot meet
        // an existing account.
        String email = "new" + System.nanoTime() + "@example.com";
        UserSession session = users.registrateAndLogin(app, "SV", email, "pw 1", "0701112233", Utils.getDeviceName());
        assertNull(session.getError());
        assertNotNull(session.getGuid());
        // Registering the same address again gives a session whose error is "user_exists". This
        // time the device name is passed as null.
        assertEquals("user_exists", users.registrateAndLogin(app, "SV", email, "pw 1", "0701112233", null).getError());
    }

    @Test
    public void playPositionsAreSavedPerUserAndMovie() {
        // The password holds a space, '@', '+' and '%', which have their own meaning in URL
        // encoding.
        logIn("erik@example.com", "p@ss word+%");
        PlayPositionService positions = ServiceManager.getInstance().playPositionService();
        assertTrue(positions.savePosition(app, "1002", 4321));
        // A second movie gets its own position, so the read below shows that positions are kept
        // per movie and not overwritten by the last save.
        assertTrue(positions.savePosition(app, "1003", 7));
        assertEquals(4321, positions.getPosition(app, "1002"));
    }

    @Test
    public void aLostSessionLogsInAgainAndRetries() {
        User user = logIn(ANNA, ANNA_PASSWORD);
        // Replacing the GUID with "forgotten" sends the rental request below with an unknown
        // session. The two asserts after it expect the list to arrive anyway and a new GUID to be
        // stored.
        user.getUserSession().setGuid("forgotten");
        assertEquals(4, ServiceManager.getInstance().previousRentalService().fetchRentalsMovies(app).size());
        assertNotEquals("forgotten", ServiceManager.getInstance().userService().getUser().getUserSession().getGuid());
        // isReloginStarted is static and so shared across clients; it must be false again once the
        // relogin has ended.
        assertFalse(RestServiceClient.isReloginStarted);
    }

    @Test
    public void aFailedReLogInGivesNoList() {
        // The session has run out and the password was changed elsewhere.
        User user = new User(LanguageUtils.getLanguage(), Utils.encodeString(ANNA), "changed", Utils.getDeviceName(), User.TYPE_NORMAL);
        // The session is set directly instead of through a login, so the first request carries the
        // unknown GUID.
        user.setUserSession(new UserSession(null, false, true, "forgotten", true, true, null));
        ServiceManager.getInstance().userService().setUser(user);
        // When the relogin fails, both calls, on two different services, return null rather than a
        // list.
        assertNull(ServiceManager.getInstance().previousRentalService().fetchRentalsMovies(app));
        assertNull(ServiceManager.getInstance().genresService().fetchGenres(app));
    }

    @Test
    public void anUnreachableHostGivesNullOnceTheHandlerReleases() throws Exception {
        // A fresh client with the default network handler, apart from the shared services.
        RestServiceClient client = new RestServiceClient(new DefaultNetworkExceptionHandler());
        // The fetch runs on another thread and get waits at most 30 seconds, so a handler that
        // never releases fails the test with a timeout instead of hanging it.
        assertNull(CompletableFuture.supplyAsync(() -> client.getUrlToStringWithoutCache(app, "https://unknown.videoshop.example/"))
                .get(30, TimeUnit.SECONDS));
    }

    private static String titles(List<Movie> movies) {
        // List.toString gives the "[a, b]" form that the title asserts compare against.
        return movies.stream().map(Movie::getTitle).collect(Collectors.toList()).toString();
    }
}
