/*
 * Dialog listing subtitle languages as radio buttons in list order, with the current index
 * pre-checked. Checking one clears the others by walking radioButtons, stores its index, passes
 * that Subtitle to the listener if one is set, and dismisses the dialog. Four language codes are
 * shown with localized names from resources; any other code is shown as it is.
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

import com.ralnorex.app.App;
import com.ralnorex.app.R;
import com.ralnorex.app.models.Subtitle;

import java.util.ArrayList;
import java.util.List;

public class SubtitleChooser extends DialogFragment {

    private List<RadioButton> radioButtons = new ArrayList<>();
    /**
     * Position in subtitles of the selected language. A value of -1 leaves every button unchecked
     * at first.
     */
    private int currentButton;
    private List<Subtitle> subtitles;
    private OnSubtitleSelectedListener subtitleSelectedListener;

    /**
     * For the framework, which recreates a shown dialog after a rotation or a restart without its
     * list and listener: it then shows no buttons.
     */
    public SubtitleChooser() {
        this(new ArrayList<Subtitle>(), -1, null);
    }

    public SubtitleChooser(List<Subtitle> subtitles ,int current, OnSubtitleSelectedListener subtitleSelectedListener){
        this.subtitles = subtitles;
        currentButton = current;
        this.subtitleSelectedListener = subtitleSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reuses the quality dialog's layout to hold the subtitle buttons, so the returned view
        // must be a LinearLayout for the cast.
        LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.quality_chooser, container);
        dialog.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < subtitles.size(); i++) {
            Subtitle subtitle = subtitles.get(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, not density-independent units.
            lp.setMargins(8, 8, 8, 8);

            // add buttons
            final RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setLayoutParams(lp);
            String language = subtitle.getLanguage();
            // Codes are compared ignoring case, so "SV" also gets the Swedish label. A code not
            // listed here is shown unchanged as the button text.
            if ("sv".equalsIgnoreCase(language)) {
                language = getResources().getString(R.string.swedish);
            } else if ("da".equalsIgnoreCase(language)) {
                language = getResources().getString(R.string.danish);
            } else if ("fi".equalsIgnoreCase(language)) {
                language = getResources().getString(R.string.finnish);
            } else if ("no".equalsIgnoreCase(language)) {
                language = getResources().getString(R.string.norwegian);
            }
            radioButton.setText(language);
            dialog.addView(radioButton);

            // The preselected button is checked before its listener is registered, so it neither
            // calls back nor closes the dialog.
            if (i == currentButton) {
                radioButton.setChecked(true);
            }

            radioButtons.add(radioButton);

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // a new button is selected, deactivate the others..
                        for (int index = 0; index < radioButtons.size(); index++) {
                            RadioButton button = radioButtons.get(index);
                            if (button != buttonView) {
                                button.setChecked(false);
                            }else{
                                currentButton = index;
                            }
                        }
                        if ( subtitleSelectedListener != null){
                            // Reports the Subtitle at the tapped index; for example, the second
                            // button yields subtitles.get(1).
                            subtitleSelectedListener.onSubtitleSelected(subtitles.get(currentButton));
                        }
                        // A tap on the button that is already checked changes nothing, so the
                        // dialog only closes after a different language is picked.
                        dismiss();
                    }
                }
            });

        }

        // The title text is read through the application's resources.
        getDialog().setTitle(App.getInstance().getResources().getString(R.string.language_choser_text));

        return dialog;
    }

    /**
     * The listener is null in the framework-recreated dialog, and then a selection only dismisses
     * the dialog.
     */
    public interface OnSubtitleSelectedListener {
        void onSubtitleSelected(Subtitle subtitle);
    }
}
