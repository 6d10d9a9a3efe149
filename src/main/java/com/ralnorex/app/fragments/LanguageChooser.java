/*
 * Dialog listing the given languages as radio buttons, one per entry in list order, with the
 * button at index current checked at the start. The buttons sit in a plain LinearLayout rather
 * than a RadioGroup, so checking one unchecks the others by hand. It then records the new index,
 * reports that language to the listener if one was given, and closes the dialog.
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

import java.util.ArrayList;
import java.util.List;

public class LanguageChooser extends DialogFragment {
	
	private List<String> languages;
	/**
	 * Index into languages of the checked button; -1 from the no-argument constructor matches no
	 * button.
	 */
	private int currentButton;
	private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private OnLanguageSelectedListener languageSelectedListener;
	
	
	/**
	 * For the framework, which recreates a shown dialog after a rotation or a restart without its
	 * list and listener: it then shows no buttons.
	 */
	public LanguageChooser() {
		this(new ArrayList<String>(), -1, null);
	}

	public LanguageChooser(List<String> list, int current, OnLanguageSelectedListener languageSelectedListener) {
		this.languages = list;
		this.currentButton = current;
		this.languageSelectedListener = languageSelectedListener;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		LinearLayout retval = (LinearLayout) inflater.inflate(R.layout.quality_chooser, container);
		retval.setOrientation(LinearLayout.VERTICAL);
		
		for(String l: languages){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 8, 8, 8);
			final RadioButton tmpButton = new RadioButton(getActivity());
			tmpButton.setLayoutParams(params);
			tmpButton.setText(l); 
			retval.addView(tmpButton);
			// Checked before its listener is set, so the current language reports nothing.
			if (radioButtons.size() == currentButton) {
				tmpButton.setChecked(true);
			}
			radioButtons.add(tmpButton);
			tmpButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only a check acts: the unchecks made in the loop below fire this listener
					// again with false and are ignored.
					if(isChecked){
						for(int i = 0; i < radioButtons.size(); i++){
							RadioButton radioButton = radioButtons.get(i);
							if(radioButton != buttonView){
								radioButton.setChecked(false);
							}else{
								currentButton = i;
							}
						}
						if(languageSelectedListener != null){
							// currentButton was set in the loop above, so the language reported is
							// the one just tapped.
							languageSelectedListener.onLanguageSelected(languages.get(currentButton));
						}
						LanguageChooser.this.dismiss();
					}
				}
			});
		}
	
		// The title comes from the application resources, not the activity's.
		getDialog().setTitle(App.getInstance().getResources().getString(R.string.language_choser_text));
		return retval;
	}
	
	public interface OnLanguageSelectedListener {
		public void onLanguageSelected(String language);
	}
	
}
