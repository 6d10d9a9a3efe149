package com.ralnorex.app;

import static org.junit.Assert.assertTrue;

import com.ralnorex.app.models.User;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.utils.LanguageUtils;
import com.ralnorex.app.utils.Utils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the app runs under Robolectric against the stand-in server
 * (stubs/server.py). Users come from stubs/data/shop.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String ANNA = "anna@example.com";
    public static final String ANNA_PASSWORD = "secret1";

    /**
     * Runs the main looper until the condition holds; background work (AsyncTasks, the network)
     * goes on meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Logs the user in through the user service, as LoginFragment does.
     */
    public static User logIn(String email, String password) {
        User user = new User(LanguageUtils.getLanguage(), Utils.encodeString(email), Utils.encodeString(password),
                Utils.getDeviceName(), User.TYPE_NORMAL);
        assertTrue(ServiceManager.getInstance().userService().loginUser(RuntimeEnvironment.getApplication(), user));
        return user;
    }

    @After
    public void logOut() {
        ServiceManager.getInstance().userService().logoutUser(RuntimeEnvironment.getApplication());
    }
}
