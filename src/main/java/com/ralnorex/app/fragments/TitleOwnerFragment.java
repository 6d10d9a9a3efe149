package com.ralnorex.app.fragments;

import android.support.v4.app.Fragment;

/**
 * A content fragment that owns the screen title: its string is shown as the activity title while
 * the fragment is resumed.
 */
public abstract class TitleOwnerFragment extends Fragment {

    private final int title;

    public TitleOwnerFragment(int title) {
        this.title = title;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(title);
    }
}
