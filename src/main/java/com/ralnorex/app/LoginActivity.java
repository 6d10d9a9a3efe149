package com.ralnorex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnorex.app.fragments.LoginFragment;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.UserService;

/**
 * Start screen: goes on to MainActivity when a logged-in user is stored, else shows LoginFragment.
 * "purchase" and "assetId" from the intent tell LoginFragment to hand the log-in back to the
 * caller instead.
 */
public class LoginActivity extends FragmentActivity {

    public boolean purchase;
    public String assetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purchase = getIntent().getBooleanExtra("purchase", false);
        assetId = getIntent().getStringExtra("assetId");

        UserService userService = ServiceManager.getInstance().userService();
        userService.loadUserData(this);
        if (userService.isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commit();
        }
    }
}
