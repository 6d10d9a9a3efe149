package com.ralnorex.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnorex.app.connect.service.ConnectService;

/**
 * The application: one instance, the app's one preferences file, and the TV link started with the
 * app.
 */
public class App extends Application {

    private static final String PREFERENCES = "ralnorex";

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static SharedPreferences sharedPreferences() {
        return instance.getSharedPreferences();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(new Intent(this, ConnectService.class));
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }
}
