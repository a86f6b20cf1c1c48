/*
 * Runs the last signup step as two requests in a row. Pressing Done sends the stored mobile and
 * the typed code to signupCodeConfirm2. CodeResultListener then sends the stored details, that
 * mobile, the code and the password to signupConfirmVillager2. SignupResultListener stores the
 * LoginResponse and restarts on MainViewPagerActivity. One progress dialog stays up from the click
 * until the second answer or either error.
 */
package com.evrelor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.evrelor.rest.AbstractRestService;
import com.evrelor.rest.AuthListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadAuthTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.LoginResponse;
import com.evrelor.service.json.VillageSignupCodeConfirm_v2_Request;
import com.evrelor.service.json.VillageSignupConfirm_v2_Request;

/**
 * Third signup screen: the code sent by SMS to the stored mobile and a password. The code is
 * confirmed first ("confirmsignupcodevillager2"), then the signup is completed with the stored
 * details ("confirmsignupvillager2"), which logs the new villager in.
 */
public class VillageSignupSecurityActivity extends AbstractActivity {

	/**
	 * Read twice: once for the first request and again when its answer arrives, so the second
	 * request carries whatever the field holds then.
	 */
	private EditText code;
	private EditText password;
	/**
	 * Set on each Done click and shared by both listeners: errors pass it to showError, and it is
	 * dismissed only after the second request succeeds.
	 */
	private ProgressDialog dialog;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes to the parent activity declared for this screen rather than simply finishing.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_security);

		setTitle("Security");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		code = (EditText) findViewById(R.id.signupCode);
		password = (EditText) findViewById(R.id.signupPassword);
		Button doneButton = (Button) findViewById(R.id.signupSecurityDoneButton);

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = ProgressDialog.show(VillageSignupSecurityActivity.this, "", "Verifying...");

				VillageSignupCodeConfirm_v2_Request req = new VillageSignupCodeConfirm_v2_Request();
				// Null if "userMobile" was never stored, the default given to getString.
				req.mobile = getPrefs().getString("userMobile", null);
				req.code = code.getText().toString();
				EvrelorRestServices.service.signupCodeConfirm2(req,
						new UIThreadAuthTransferListener(VillageSignupSecurityActivity.this, new CodeResultListener()));
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	private class CodeResultListener implements AuthListener {

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore
		}

		@Override
		public void fireResponse(RestResponse response) {
			// Only the mobile comes from preferences here; the other details come from the
			// inherited getters.
			SharedPreferences prefs = getPrefs();
			VillageSignupConfirm_v2_Request req = new VillageSignupConfirm_v2_Request();
			req.firstName = getUserFirstName();
			req.lastName = getUserLastName();
			req.email = getUserEmail();
			req.zipcode = getUserZipcode();
			req.mobile = prefs.getString("userMobile", null);
			// Taken from the field again rather than kept from the first request, so an edit made
			// meanwhile would be sent.
			req.code = code.getText().toString();
			req.password = password.getText().toString();
			EvrelorRestServices.service.signupConfirmVillager2(req,
					new UIThreadAuthTransferListener(VillageSignupSecurityActivity.this, new SignupResultListener()));
		}

		@Override
		public void fireResponseError(RestError error) {
			showError(dialog, error);
		}
	}

	private class SignupResultListener implements AuthListener {

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore
		}

		@Override
		public void fireResponse(RestResponse response) {
			// Success of the second request ends the wait the click began.
			dialog.dismiss();
			// Stored as a login stores it.
			storeVillager((LoginResponse) response.data).commit();

			Intent intent = new Intent(VillageSignupSecurityActivity.this, MainViewPagerActivity.class);
			// NEW_TASK with CLEAR_TASK makes the main screen the only activity in a fresh task, so
			// Back can't return to the signup screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Called right after startActivity so the slide animations replace the default
			// transition.
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}

		@Override
		public void fireResponseError(RestError error) {
			showError(dialog, error);
		}
	}
}
