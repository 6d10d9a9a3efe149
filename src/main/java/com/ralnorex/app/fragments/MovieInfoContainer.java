/*
 * Base for titled content fragments that handle the back key inside MainActivity. Back on the home
 * fragment finishes the activity; back on any other fragment returns to MainActivity's home
 * fragment.
 */
package com.ralnorex.app.fragments;

import android.support.v4.app.FragmentActivity;

import com.ralnorex.app.MainActivity;

public abstract class MovieInfoContainer extends TitleOwnerFragment {

    public MovieInfoContainer(int title) {
        super(title);
    }

    /**
     * Returns true when the press was consumed, which happens only with a MainActivity host.
     * Otherwise it returns false so the caller keeps its default back handling.
     */
    public boolean handleBack() {
        FragmentActivity act = getActivity();
        if (act instanceof MainActivity) {
            MainActivity main = (MainActivity) act;

            if (isHomeFragment()) {
                main.finish();
            } else {
                // navigate back to home fragment
                main.switchContent(main.homeFragment, false, true);
                main.changeHomeButton();
            }
            return true;
        }

        return false;
    }

    protected abstract boolean isHomeFragment();
}
