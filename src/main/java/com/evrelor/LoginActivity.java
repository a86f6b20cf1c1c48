/*
 * At start it looks at the stored credentials in order: first the villager's userID and
 * accessTokenVillager, then the child phone's ids from getEvrelorId() and getAccessToken(). The
 * first complete pair marks the shared service as authenticated and opens that role's screen
 * without ever inflating the layout. Otherwise the form is shown. Login sends the mobile number
 * and password through loginVillager. Activate sends the secret together with the device's
 * ANDROID_ID. Each reply reaches a listener through UIThreadAuthTransferListener; the listener
 * closes the progress dialog and then either stores the returned credentials and opens the role's
 * screen, or hands the error to showError.
 */
package com.evrelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrelor.rest.AbstractRestService;
import com.evrelor.rest.AuthListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadAuthTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ActivateRequest;
import com.evrelor.service.json.ActivateResponse;
import com.evrelor.service.json.LoginRequest;
import com.evrelor.service.json.LoginResponse;

/**
 * The launcher. With a villager's or a child's phone's credentials stored it goes straight to
 * that role's screen; otherwise it offers login, sign-up and activating this phone for a child.
 */
public class LoginActivity extends AbstractActivity {

	private EditText mobile;
	private EditText password;
	private EditText secret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getPrefs();
		// Both values must be present; a userID or a token alone falls through. The villager role
		// is checked first, so a phone holding both roles' credentials opens the villager screen.
		if (prefs.getString("userID", null) != null && prefs.getString("accessTokenVillager", null) != null) {
			// As RunningService does: stored credentials count as authenticated.
			EvrelorRestServices.service.setAuthenticated(true);
			open(RunningVillageActivity.class);
			// Returning here skips setContentView, so the view fields stay null in this path;
			// open() has already called finish().
			return;
		}
		if (getEvrelorId() != null && getAccessToken() != null) {
			EvrelorRestServices.service.setAuthenticated(true);
			open(RunningActivity.class);
			return;
		}

		setContentView(R.layout.login);
		setTitle("Log In");

		mobile = (EditText) findViewById(R.id.loginMobile);
		password = (EditText) findViewById(R.id.loginPassword);
		secret = (EditText) findViewById(R.id.activateSecret);

		((Button) findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is passed to the result listener, which dismisses it on success or
				// hands it to showError on failure.
				ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...");
				LoginRequest req = new LoginRequest();
				req.mobile = mobile.getText().toString();
				req.pwd = password.getText().toString();
				EvrelorRestServices.service.loginVillager(req,
						new UIThreadAuthTransferListener(LoginActivity.this, new LoginResultListener(dialog)));
			}
		});

		((Button) findViewById(R.id.loginSignupButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, VillageSignupActivity.class));
			}
		});

		((Button) findViewById(R.id.activateButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, "", "Activating...");
				ActivateRequest req = new ActivateRequest();
				req.secret = secret.getText().toString();
				// The device's ANDROID_ID is sent together with the secret.
				req.deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				EvrelorRestServices.service.activate(req,
						new UIThreadAuthTransferListener(LoginActivity.this, new ActivateResultListener(dialog)));
			}
		});
	}

	/**
	 * Opens a role's screen in a new task, as SendChildAlertActivity does, so Back does not return here.
	 */
	private void open(Class<? extends Activity> screen) {
		Intent intent = new Intent(this, screen);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		finish();
	}

	/**
	 * Handles the loginVillager reply; fireAuthorized is left empty in this flow.
	 */
	private class LoginResultListener implements AuthListener {

		private ProgressDialog dialog;

		public LoginResultListener(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore
		}

		@Override
		public void fireResponse(RestResponse response) {
			dialog.dismiss();
			LoginResponse data = (LoginResponse) response.data;
			// storeVillager(data) returns the editor that the keys below join, so a single
			// commit() writes them all together.
			SharedPreferences.Editor e = storeVillager(data);
			// The mobile field is read when the reply arrives, not when the request was sent, so
			// an edit made during the request is what gets stored.
			e.putString("userMobile", mobile.getText().toString());
			// A returning villager is not shown the home screen's first-run popup.
			e.putBoolean("isrunningloginvillage", true);
			// commit() writes synchronously, so the values are stored before the next screen
			// opens.
			e.commit();
			open(RunningVillageActivity.class);
		}

		@Override
		public void fireResponseError(RestError error) {
			showError(dialog, error);
		}
	}

	/**
	 * Handles the activate reply for a child's phone.
	 */
	private class ActivateResultListener implements AuthListener {

		private ProgressDialog dialog;

		public ActivateResultListener(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore
		}

		@Override
		public void fireResponse(RestResponse response) {
			dialog.dismiss();
			ActivateResponse data = (ActivateResponse) response.data;
			SharedPreferences.Editor e = getPrefs().edit();
			// These keys differ from the villager's userID and accessTokenVillager, so the two
			// roles' credentials sit side by side in the same preferences.
			e.putString("accessToken", data.accessToken);
			e.putString("evrelorID", data.evrelorID);
			e.commit();
			open(RunningActivity.class);
		}

		@Override
		public void fireResponseError(RestError error) {
			showError(dialog, error);
		}
	}
}
