/*
 * Logs users in and out, holds the current user, and builds the account endpoints on top of the
 * shared REST client. A non-anonymous login runs on the AsyncTask thread pool, and the caller
 * waits for it. The same login is then scheduled to repeat every 25 minutes on a timer. Successful
 * logins store the user through the ServiceManager singleton's user service and persist it. Logout
 * clears storage, cancels the timer task and drops the other services. Session, registration and
 * settings requests always bypass the cache.
 */
package com.ralnorex.app.services;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnorex.app.models.User;
import com.ralnorex.app.models.UserSession;
import com.ralnorex.app.models.UserSettings;
import com.ralnorex.app.utils.LanguageUtils;
import com.ralnorex.app.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class UserService extends RestServiceClient {

    public static final User ANONYM_USER = new User(LanguageUtils.getLanguage(), User.LABEL_ANONYMOUS, User.LABEL_ANONYMOUS, Utils.getDeviceName(), User.TYPE_ANONYMOUS);
    private static final String SERVICE_URL_ACCOUNT = "Authenticate.ashx?lang=%s&user=%s&pass=%s&client=%s";
    private static final String SERVICE_URL_ACCOUNT_ANONYMOUS = "GetAnonymousSession.ashx?lang=%s";
    private static final String SERVICE_REGISTRATION = "AddAccount.ashx?lang=%s&user=%s&pass=%s&mobile=%s";
    private static final String SERVICE_URL_ACCOUNT_USER_SETTINGS = "UserSettings.ashx?lang=%s&guid=%s";
    /**
     * 25 * 60 * 1000 = 1,500,000 ms, used both as the first delay and as the period of the login
     * timer.
     */
    public static final int USER_SESSION_TIMEOUT = 25 * 60 * 1000;
    private User user;
    private TimerTask timerTask;

    public UserService(NetworkExceptionHandler networkExceptionHandler) {
        super(networkExceptionHandler);
    }


    public void loadUserData(Context context) {

        // The stored language is replaced with the current one before the user becomes active.
        User user = User.loadFromInternalStorage(context);
        if (user != null) {
            user.setLang(LanguageUtils.getLanguage());
            setUser(user);
        }
    }

    public void logoutUser(Context context) {
        User.deleteFromInternalStorage(context);
        user = null;
        if (timerTask != null) {
            timerTask.cancel();
        }
        ServiceManager.dropServices();
    }

    /**
     * Returns true on success. A non-anonymous or null user is logged in on the thread pool while
     * this thread waits; an anonymous user is handled inline without a timer.
     */
    public boolean loginUser(final Context context, final User user) {

        boolean result = false;

        if (user == null || user.getType() != User.TYPE_ANONYMOUS) {
            Timer t = new Timer("login timer");
            final Callable<Boolean> callable = new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {

                    return loginUserInternal(context, user);
                }
            };
            FutureTask<Boolean> futureTask = new FutureTask<Boolean>(callable);

            // The callable is wrapped in a new FutureTask for each run, because a FutureTask runs
            // only once.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(futureTask);

            // Only the previous task is cancelled; each call starts a new Timer thread.
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Reuses the same user object, so once the first run has stored a session,
                    // later runs take the branch that only re-sets the user.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new FutureTask<Boolean>(callable));

                }
            };
            t.schedule(timerTask, USER_SESSION_TIMEOUT, USER_SESSION_TIMEOUT);
            try {

                // Any failure or interruption while waiting leaves the result false.
                result = futureTask.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            result = loginUserInternal(context, user);
        }

        return result;


    }

    /**
     * Returns false for a null user. A user that already has a session counts as logged in with no
     * request made.
     */
    private boolean loginUserInternal(Context context, User user) {

        boolean loginSucceed = false;

        if (user != null) {
            if (user.getUserSession() == null) {
                final UserSession userSession;
                if (user.getType() == User.TYPE_ANONYMOUS) {
                    userSession = ServiceManager.getInstance().userService().fetchUserSessionAnonymous(context, LanguageUtils.getLanguage());
                } else {
                    userSession = ServiceManager.getInstance().userService().fetchUserSession(context, LanguageUtils.getLanguage(), user.getUser(), user.getPass(), user.getClient());
                }

                // Success needs a session whose error Utils.nullify reduces to null; the user is
                // then persisted and stored on the singleton's user service.
                if (userSession != null && Utils.nullify(userSession.getError()) == null) {
                    user.setUserSession(userSession);
                    User.saveUserForOffline(context, user);
                    User.saveToInternalStorage(context, user);
                    ServiceManager.getInstance().userService().setUser(user);
                    loginSucceed = true;


                } else {
                    // The failed session, which may be null or carry an error, is still attached
                    // to the user.
                    user.setUserSession(userSession);
                }
            } else {
                ServiceManager.getInstance().userService().setUser(user);
                loginSucceed = true;
            }

        }

        return loginSucceed;

    }

    /**
     * Needs a logged-in user whose session has a guid; with no user it just returns null.
     */
    public User getUserSettings(final Context context) {


        if (user != null) {
            user.setUserSettings(fetchUserSettings(context, user));
            User.saveUserForOffline(context, user);
        }

        return user;
    }


    private UserSettings fetchUserSettings(Context context, User user) {
        String url = SERVER_URL + String.format(SERVICE_URL_ACCOUNT_USER_SETTINGS, LanguageUtils.getLanguage(), user.getUserSession().getGuid());

        return fetchUrl(context, url, UserSettings.class, false);
    }


    public UserSession fetchUserSession(Context context, String lang, String username, String pass, String client) {

        // The username, password and client are encoded before being put into the query string.
        String url = SERVER_URL + String.format(SERVICE_URL_ACCOUNT, lang, Utils.encodeString(username), Utils.encodeString(pass), Utils.encodeString(client));
        return fetchUrl(context, url, UserSession.class, false);
    }

    public UserSession fetchUserSessionAnonymous(Context context, String lang) {

        String url = SERVER_URL + String.format(SERVICE_URL_ACCOUNT_ANONYMOUS, lang);

        return fetchUrl(context, url, UserSession.class, false);

    }

    public UserSession registrateAndLogin(Context context, String lang, String username, String pass, String phoneNumber, String client) {
        String url = SERVER_URL + String.format(SERVICE_REGISTRATION, lang, Utils.encodeString(username), Utils.encodeString(pass), Utils.encodeString(phoneNumber));
        // The client parameter is added only when it is non-null and not empty.
        if (client != null && !client.equals("")) {
            url += "&client=" + Utils.encodeString(client);
        }
        return fetchUrl(context, url, UserSession.class, false);
    }


    /**
     * With no user, both this and isAnonym return false.
     */
    public boolean isLoggedIn() {
        return user != null && user.getType() != User.TYPE_ANONYMOUS;
    }

    public boolean isAnonym() {
        return user != null && user.getType() == User.TYPE_ANONYMOUS;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


}
