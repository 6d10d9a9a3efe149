/*
 * Dialog listing video qualities as radio buttons, one per entry, with the current one
 * pre-checked. Checking a button unchecks all others, records its index, reports that quality to
 * the listener and closes the dialog. The buttons are not in a RadioGroup, so radioButtons holds
 * the list that the exclusivity loop walks.
 */
package com.ralnorex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ralnorex.app.PlayerActivity;
import com.ralnorex.app.R;

import java.util.ArrayList;
import java.util.List;

public class QualityChooser extends DialogFragment {

    private List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * Index into qualities of the checked button. A value of -1 matches no index, so no button
     * starts checked.
     */
    private int currentButton;

    private List<PlayerActivity.Quality> qualities;
    private OnQualitySelectedListener qualitySelectedListener;

    /**
     * For the framework, which recreates a shown dialog after a rotation or a restart without its
     * list and listener: it then shows no buttons.
     */
    public QualityChooser() {
        this(new ArrayList<PlayerActivity.Quality>(), -1, null);
    }

    public QualityChooser(List<PlayerActivity.Quality> qualities, int current, OnQualitySelectedListener qualitySelectedListener) {
        this.qualities = qualities;
        this.currentButton = current;
        this.qualitySelectedListener = qualitySelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast relies on the view returned here being a LinearLayout.
        LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.quality_chooser, container);
        dialog.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < qualities.size(); i++) {
            PlayerActivity.Quality quality = qualities.get(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so this spacing is not scaled by screen density.
            lp.setMargins(8, 8, 8, 8);

            // add buttons
            final RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setLayoutParams(lp);
            radioButton.setText(quality.name());
            dialog.addView(radioButton);
            // The initial check happens before the listener is attached, so it fires no callback
            // and does not dismiss the dialog.
            if (i == currentButton) {
                radioButton.setChecked(true);
            }
            radioButtons.add(radioButton);

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // a new button is selected, deactivate the others...
                        for (int index = 0; index < radioButtons.size(); index++) {
                            RadioButton button = radioButtons.get(index);
                            if (button != buttonView) {
                                button.setChecked(false);
                            } else {
                                currentButton = index;
                            }
                        }
                        // callback with selected quality
                        if (qualitySelectedListener != null) {
                            // currentButton was just set to the tapped button's index; for
                            // example, tapping the third button sends qualities.get(2).
                            qualitySelectedListener.onQualitySelected(qualities.get(currentButton));
                        }
                        // Closes on the first new choice. Tapping the already checked button does
                        // not change its state, so it neither calls back nor closes.
                        dismiss();
                    }
                }
            });

        }

        getDialog().setTitle(R.string.quality);

        return dialog;
    }

    /**
     * Implemented by the caller to receive the chosen quality. When it is null, a selection only
     * closes the dialog.
     */
    public interface OnQualitySelectedListener {
        void onQualitySelected(PlayerActivity.Quality quality);
    }
}
