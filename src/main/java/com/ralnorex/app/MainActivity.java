/*
 * Sets up the side menu and the content frame, with My movies as the first content. It binds
 * CleanerService and makes itself the service's callback. Each cleanUpdate from the service is
 * passed on as a local broadcast. While the activity is resumed, the "activity_active" preference
 * is true. A back press goes first to the shown MovieInfoContainer.
 */
package com.ralnorex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;

import com.ralnorex.app.fragments.HomeFragment;
import com.ralnorex.app.fragments.MenuFragment;
import com.ralnorex.app.fragments.MovieInfoContainer;
import com.ralnorex.app.services.cleanup.CleanerService;
import com.ralnorex.app.services.cleanup.ICleanedCallback;

/**
 * The main screen: the side menu (MenuFragment) in a drawer beside the content, My movies first.
 * While it runs it keeps CleanerService bound and tells My movies when expired downloads are gone.
 */
public class MainActivity extends FragmentActivity implements ICleanedCallback {

    public HomeFragment homeFragment;

    private DrawerLayout drawer;
    private MenuFragment menuFragment;

    /**
     * On connect the activity registers itself as the callback before it asks for cleanMovies, so
     * the callback is already set when the cleaning reports back.
     */
    private final ServiceConnection cleanerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CleanerService cleanerService = ((CleanerService.MyBinder) binder).getService();
            cleanerService.setCleanedUpdateCallBack(MainActivity.this);
            cleanerService.cleanMovies();
        }

        // Nothing is kept from the binding, so there is nothing to clear when the service drops.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A new HomeFragment is made on each onCreate and kept in a public field for other code to
        // reuse.
        homeFragment = new HomeFragment();
        menuFragment = new MenuFragment();
        // The menu is committed before switchContent runs. Commits are asynchronous, so the menu's
        // adapter may still be null, which is why switchContent checks it.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
        // It is not added to the back stack, so a back press from My movies falls through to the
        // default handling.
        switchContent(homeFragment, false, true);
        changeHomeButton();
        // BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
        // onDestroy.
        bindService(new Intent(this, CleanerService.class), cleanerConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.sharedPreferences().edit().putBoolean("activity_active", true).apply();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so it reads false from the moment the pause
        // starts.
        App.sharedPreferences().edit().putBoolean("activity_active", false).apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(cleanerConnection);
        super.onDestroy();
    }

    /**
     * Shows fragment as the content and closes the menu. home marks My movies as the menu's
     * selected entry, for callers that return to it.
     */
    public void switchContent(Fragment fragment, boolean addToBackStack, boolean home) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Menu position 0 is the My movies entry.
        if (home && menuFragment.adapter != null) {
            menuFragment.adapter.setSelectedPosition(0);
            menuFragment.adapter.notifyDataSetChanged();
        }
        drawer.closeDrawers();
    }

    /**
     * The action bar's home button opens and closes the menu.
     */
    public void changeHomeButton() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer at the START edge instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawers();
            } else {
                drawer.openDrawer(Gravity.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The back press is used up only when the shown fragment is a MovieInfoContainer and its
        // handleBack returns true.
        if (!(shown instanceof MovieInfoContainer) || !((MovieInfoContainer) shown).handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void cleanUpdate() {
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CleanerService.CLEANED_UPDATE_BROADCAST));
    }
}
