/*
 * Runs the second signup step: it sends a phone number together with the first step's name, email
 * and zipcode (from getUserFirstName and the related getters) to "signup/sendauth". On success it
 * saves the number under "userMobile" and opens VillageSignupSecurityActivity. It uses the same
 * lock and initiating_signup guard as the first step: a click sets the flag, and either result
 * callback clears it in finally. Errors show an alert with the server's message, with two known
 * messages replaced.
 */
package com.evrelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.NotifyResponse;
import com.evrelor.service.json.VillageSignupInitRequest;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VillageSignupContactActivity extends AbstractActivity {

	/**
	 * The lock guards the check-and-set of the flag, which stays true while a request is pending.
	 */
	private Lock lock = new ReentrantLock();
	private volatile boolean initiating_signup = false;

	private EditText signupPhoneNumber;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup_contact);

		setTitle("Phone Number");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		signupPhoneNumber = (EditText) findViewById(R.id.signupPhoneNumber);
		Button nextButton = (Button) findViewById(R.id.signupContactNextbutton);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The early return below still passes through finally, so the lock is always
				// released.
				try {
					lock.lock();

					if (initiating_signup) {
						return;
					}

					initiating_signup = true;

					ProgressDialog dialog = ProgressDialog.show(
							VillageSignupContactActivity.this, "", "Verifying...");

					AuthListener listener = new UIThreadAuthTransferListener(
							VillageSignupContactActivity.this,
							new VillageSignupContactResultListener(dialog));

					VillageSignupInitRequest signupReq = new VillageSignupInitRequest();

					signupReq.firstName = getUserFirstName();
					signupReq.lastName = getUserLastName();
					signupReq.email = getUserEmail();
					signupReq.zipcode = getUserZipcode();
					// The number is sent as typed, with no trimming or format check; an empty
					// field sends "".
					signupReq.mobile = signupPhoneNumber.getText().toString();

					// Uses the same request type as the first step, sent to a different path.
					EvrelorRestServices.service.signupVillagerInit(signupReq,
							listener, "signup/sendauth");
				} finally {
					lock.unlock();
				}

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

	/*
	 * This method is used to fire the security signup activity
	 */

	protected void fireSignupContactCode() {
		// No extras are passed on. fireResponse saves the number before calling this.
		Intent intent = new Intent(VillageSignupContactActivity.this,
				VillageSignupSecurityActivity.class);
		startActivity(intent);
	}

	private class VillageSignupContactResultListener implements AuthListener {

		private ProgressDialog dialog = null;

		public VillageSignupContactResultListener(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore

		}

		@Override
		public void fireResponse(RestResponse response) {
			try {

				lock.lock();

				dialog.dismiss();

				@SuppressWarnings("unused")
				NotifyResponse data = (NotifyResponse) response.data;

				SharedPreferences prefs = getPrefs();
				SharedPreferences.Editor e = prefs.edit();
				// Saved untrimmed, exactly as it was sent.
				e.putString("userMobile", signupPhoneNumber.getText()
						.toString());
				e.commit();

				fireSignupContactCode();

			} catch (Throwable t) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VillageSignupContactActivity.this);
				builder.setTitle("ERROR");
				builder.setMessage("A client side error prevented the login process from completing");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						});
				AlertDialog d2 = builder.create();
				d2.show();

			} finally {
				initiating_signup = false;
				lock.unlock();
			}

		}

		@Override
		public void fireResponseError(RestError error) {
			try {
				lock.lock();

				dialog.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VillageSignupContactActivity.this);
				builder.setTitle("ERROR");

				// Used when the server gave no ErrorResponse or its error is null.
				String errorMessage = "unexpected server response";

				if (error.restError instanceof ErrorResponse) {
					ErrorResponse er = (ErrorResponse) error.restError;
					if (er.error != null) {
						errorMessage = er.error;
					}
				}
				// Known server messages are swapped for friendlier text. Both checks run in turn.
				if(errorMessage .contains("Nay."))
				{ 
				errorMessage = "All fields must be filled out.";
				}
				// This test sees any replacement made just above. A message containing both
				// phrases becomes "All fields must be filled out.", which no longer matches here.
				// Both tests are case-sensitive.
				if(errorMessage .contains("Mobile number already registered"))
				{
				errorMessage = "Please enter valid phone number.";
				}

				builder.setMessage(errorMessage);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog d2 = builder.create();
				d2.show();

			} finally {
				// Cleared on every path, so another Next tap is accepted after the alert.
				initiating_signup = false;
				lock.unlock();
			}

		}

	}

}
