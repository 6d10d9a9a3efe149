/*
 * Shows the current user's username and full name. onCreateView takes the user from the user
 * service. If its settings are missing, UserSettingsTask fetches them in the background and then
 * fills the two text views; otherwise they are filled at once.
 */
package com.ralnorex.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnorex.app.R;
import com.ralnorex.app.components.TextViewCustom;
import com.ralnorex.app.models.User;
import com.ralnorex.app.services.ServiceManager;

public class MyAccountFragment extends MovieInfoContainer {

    /**
     * A single instance is created at class load and handed out by getInstance, so MenuFragment
     * reuses the same object each time the account row is chosen.
     */
    private static MyAccountFragment mInstance = new MyAccountFragment();

    public static MyAccountFragment getInstance() {
        return mInstance;
    }

    private User user;

    private TextViewCustom myaccount_email;
    private TextViewCustom myaccount_fullname;

    public MyAccountFragment() {
        super(R.string.menu_myaccount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_myaccount, null);

        myaccount_email = (TextViewCustom) view.findViewById(R.id.myaccount_email);
        myaccount_fullname = (TextViewCustom) view.findViewById(R.id.myaccount_fullname);

        // UserSettingsTask may reassign this field, so showUserData reads whichever User was
        // stored last.
        user = ServiceManager.getInstance().userService().getUser();

        // Existing settings are shown right away. Otherwise the views stay unset until the
        // background fetch returns a user.
        if (user.getUserSettings() == null) {
            new UserSettingsTask().execute();
        } else {
            showUserData();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(getString(R.string.menu_myaccount));
    }

    private void showUserData() {
        myaccount_email.setText(user.getUserSettings().getUsername());
        // The full name is first and last name joined by one space; for example "A" and "B" give
        // "A B".
        myaccount_fullname.setText(user.getUserSettings().getFirstname() + " " + user.getUserSettings().getLastname());
    }

    @Override
    protected boolean isHomeFragment() {
        // Not the home fragment, so back from this screen returns to MainActivity's home fragment.
        return false;
    }


    class UserSettingsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs off the main thread and replaces the field with the returned User, which is
            // null when the fetch yields nothing.
            user = ServiceManager.getInstance().userService().getUserSettings(getActivity());

            if (user != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // onPostExecute runs on the main thread, so the views are filled only here. On a false
            // result they are left empty.
            if (result) {
                showUserData();
            }
        }
    }
}
