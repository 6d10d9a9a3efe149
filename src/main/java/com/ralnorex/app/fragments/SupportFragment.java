/*
 * Shows the support text in a TextView built in code, with no layout file. The menu_support string
 * goes to MovieInfoContainer as this page's title.
 */
package com.ralnorex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnorex.app.R;

/**
 * The side menu's support page.
 */
public class SupportFragment extends MovieInfoContainer {

    public SupportFragment() {
        super(R.string.menu_support);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setText(R.string.support_text);
        return view;
    }

    @Override
    protected boolean isHomeFragment() {
        return false;
    }
}
