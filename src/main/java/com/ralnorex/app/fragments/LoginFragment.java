/*
 * Login screen where the button or the keyboard's done action runs startLogin. With internet, the
 * email format is checked and a LoginUser task logs in through the user service in the background.
 * Without internet, the input is matched against the user saved on the device, and on a match the
 * same task runs. On success, MainActivity swaps in HomeFragment, and LoginActivity goes through
 * startMain. On failure, the session's error description is shown.
 */
package com.ralnorex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnorex.app.LoginActivity;
import com.ralnorex.app.MainActivity;
import com.ralnorex.app.R;
import com.ralnorex.app.components.SimpleProgressDialog;
import com.ralnorex.app.models.User;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.utils.L;
import com.ralnorex.app.utils.LanguageUtils;
import com.ralnorex.app.utils.Utils;
import com.ralnorex.app.utils.Validator;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends Fragment {

	private String mEmail;
	private String mPassword;

	private Button login_btn;

	private EditText login_email;
	private EditText login_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(getActivity().getResources().getString(R.string.empty_string));
		
		View view = inflater.inflate(R.layout.fragment_login_new, null);
		login_email = (EditText) view.findViewById(R.id.login_email);
		login_password = (EditText) view.findViewById(R.id.login_password);
		login_btn = (Button) view.findViewById(R.id.login_btn);
		
		login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                startLogin();
            }
        });

		login_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startLogin();
                }
                // Returning false lets the editor also run its default handling of the action.
                return false;
            }
        });
		
		return view;
	}
	
	
	private void startMain() {
		LoginActivity loginActivity = ((LoginActivity) getActivity());
		// A normal login replaces LoginActivity with MainActivity. In the purchase flow, the
		// activity finishes and returns a "LOGIN_OK" intent carrying assetId to its caller, under
		// the RESULT_CANCELED code.
		if (!loginActivity.purchase) {
			Intent i = new Intent(getActivity(), MainActivity.class);
			startActivity(i);
			loginActivity.finish();
		} else {
			Intent data = new Intent("LOGIN_OK");
			data.putExtra("assetId", loginActivity.assetId);
			loginActivity.setResult(Activity.RESULT_CANCELED, data);
			loginActivity.finish();
		}
	}
	
	
	private void startLogin() {
		if (Utils.isInternetAvailable(getActivity())) {
			// Both fields are kept in encoded form, the same form used when comparing with the
			// saved offline user; the email is decoded again so the format check sees the text as
			// typed.
			mEmail = Utils.encodeString(login_email.getText().toString().trim());
			mPassword = Utils.encodeString(login_password.getText().toString().trim());
			
			boolean valid = validateLogin(Utils.decodeString(mEmail), mPassword);
			
			if(valid){
				User user = new User(LanguageUtils.getLanguage(),
						mEmail, mPassword, Utils.getDeviceName(),
						User.TYPE_NORMAL);
				new LoginUser(user).execute();
			}
			
		} else {
			
			// Offline, only the user saved on the device can log in.
			User user = User.loadOfflineUserFromInternalStorage(getActivity());
			
			if(user == null){
				
				Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_available), Toast.LENGTH_LONG).show();
				
			}else{
				
				mEmail = Utils.encodeString(login_email.getText().toString().trim());
				mPassword = Utils.encodeString(login_password.getText().toString().trim());
				
				// The encoded email and password must exactly equal the saved user's values.
				if(user.getUser().equals(mEmail) && user.getPass().equals(mPassword)){
					
					// offline login
					new LoginUser(user).execute();
				
				}else{

					List<String> errors = new ArrayList<String>();
					errors.add(getString(R.string.err_invalid_email_or_password));
					
					if(errors.size() > 0) {
						final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
						ab.setMessage(Utils.join(errors, "\n"));
						ab.setTitle(R.string.error);
						ab.setPositiveButton(R.string.ok, null);
						ab.show();
					}
				}
			}				
		}
	}
	
	
	/**
	 * Shows an error dialog and returns false when the email fails Validator.isValidEmail;
	 * otherwise it returns true with no dialog.
	 */
	private boolean validateLogin(String mEmail, String mPassword) {

		boolean valid = true;
		List<String> errors = new ArrayList<String>();

		if(!Validator.isValidEmail(mEmail)) {
			errors.add(getString(R.string.err_invalid_email_or_password));
		}

		if(errors.size() > 0) {
			final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setMessage(Utils.join(errors, "\n"));
			ab.setTitle(R.string.error);
			ab.setPositiveButton(R.string.ok, null);
			ab.show();
			valid = false;
		}

		return valid;
	}
	
	class LoginUser extends AsyncTask<Void, Void, Boolean> {

		private User user;
		private SimpleProgressDialog spd;

		public LoginUser(User user) {
			this.user = user;
		}

		@Override
		protected void onPreExecute() {

			// The progress dialog is shown only while the fragment is attached; otherwise spd
			// stays null, which onPostExecute checks before dismissing.
			if (isAdded()) {
				spd = SimpleProgressDialog.show(getActivity());
			}

			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The login call runs off the UI thread; its Boolean decides the success or error
			// branch.
			return ServiceManager.getInstance().userService().loginUser(getActivity(), user);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (spd != null) {
				spd.dismiss();
			}

			if (result && (user != null)) {

				Utils.hideKeyboard(login_btn);
				// The fragment can be hosted by either activity: MainActivity swaps in the home
				// list, and LoginActivity goes through startMain.
				if ((getActivity() != null) && (getActivity() instanceof MainActivity)) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.switchContent(new HomeFragment(), false, true);
				} else if ((getActivity() != null) && (getActivity() instanceof LoginActivity)) {
					startMain();
				}
				

				L.d("OK");

			} else {

				// A missing session or description throws NullPointerException, which is logged in
				// place of showing the dialog.
				try {

					L.d("Error: " + user.getUserSession().getError() + " \n " + user.getUserSession().getDescription());

					final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setMessage(user.getUserSession().getDescription());
					ab.setTitle(R.string.error);
					ab.setPositiveButton(R.string.ok, null);
					ab.show();

				} catch (NullPointerException e) {

					L.e(e);

				}

			}
		}
	}

}
