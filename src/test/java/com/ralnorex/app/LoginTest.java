/*
 * Checks log-in through LoginActivity's form. A good password leads to MainActivity, a wrong one
 * shows the server's text, a malformed e-mail is refused before any request, and an offline log-in
 * is checked against the user saved by an earlier online one. A stored session opens MainActivity
 * straight from LoginActivity's setup. Each case builds a fresh LoginActivity with logInWith, and
 * setOffline cuts the network by clearing the active network info.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.utils.Validator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTestCase {

    @Test
    public void logInReachesTheMainScreen() {
        LoginActivity activity = logInWith(ANNA, ANNA_PASSWORD);
        // MainActivity starts only after the server answers, so its start is awaited rather than
        // read at once.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersDescription() {
        logInWith(ANNA, "wrong");
        // The server's answer arrives later, so the test waits until an AlertDialog is the latest
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Wrong e-mail address or password.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theEmailIsCheckedBeforeTheServerIsAsked() {
        LoginActivity activity = logInWith("anna.example.com", ANNA_PASSWORD);
        // No await is needed, because the e-mail check runs on the click itself and the dialog is
        // already shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invalid email or password.", shadowOf(dialog).getMessage().toString());
        // No user was set, since the server was never asked.
        assertNull(ServiceManager.getInstance().userService().getUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Dots and a plus in the local part pass, while a domain without a dot, a space or a
        // second @ fails.
        assertTrue(Validator.isValidEmail("a.b+c@mail.example.com"));
        assertFalse(Validator.isValidEmail("anna@example"));
        assertFalse(Validator.isValidEmail("anna @example.com"));
        assertFalse(Validator.isValidEmail("anna@ex@ample.com"));
    }

    @Test
    public void offlineLogInChecksTheSavedOfflineUser() {
        // The online log-in first saves the user that the offline check uses.
        logIn(ANNA, ANNA_PASSWORD);
        logOut();
        setOffline();
        logInWith(ANNA, "wrong");
        // The dialog comes from the saved-user check, which runs on the click itself.
        assertEquals("Invalid email or password.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        LoginActivity activity = logInWith(ANNA, ANNA_PASSWORD);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved user name holds the @ as %40, so it is turned back before comparing.
        assertEquals(ANNA, ServiceManager.getInstance().userService().getUser().getUser().replace("%40", "@"));
    }

    @Test
    public void aStoredSessionSkipsTheLogInScreen() {
        logIn(ANNA, ANNA_PASSWORD);
        ServiceManager.getInstance().userService().setUser(null); // as after a restart: only the file is left
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a stored session, the activity finishes itself during setup and hands over to
        // MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ServiceManager.getInstance().userService().isLoggedIn());
    }

    private static LoginActivity logInWith(String email, String password) {
        // A fresh activity for each try, so input or dialogs from an earlier try carry nothing
        // over.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    /** No network: the device reports no active connection. */
    public static void setOffline() {
        // With no active network info, the device reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }
}
