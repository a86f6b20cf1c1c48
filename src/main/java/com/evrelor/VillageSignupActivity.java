/*
 * Runs the first signup step: it collects first name, last name, email and zipcode, checks each
 * field as it is edited and again when Next is tapped, and sends them with an optional photo to
 * "signup/init". The Next click and the result listener share lock and initiating_signup. The
 * click sets the flag under the lock and returns early while a request is pending, and only
 * fireResponse or fireResponseError clears it. On success the entered values are saved through
 * getPrefs() and VillageSignupContactActivity starts. On error a dialog is shown, with a login
 * shortcut when the message mentions email.
 */
package com.evrelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evrelor.util.Util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VillageSignupActivity extends AbstractActivity {

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText zipcode;
	private Button nextButton;

	/**
	 * Guards the check-and-set of initiating_signup, so two quick taps cannot both send a request.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * True from the moment a request is sent until a result callback finishes. It is volatile
	 * because the click handler and the listener callbacks both read and write it.
	 */
	private volatile boolean initiating_signup = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up arrow in the action bar goes to this activity's parent instead of being
			// handled by the superclass.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.villagesignup);

		setTitle("Sign Up");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		firstName = (EditText) findViewById(R.id.signupFirstName);
		lastName = (EditText) findViewById(R.id.signupLastName);
		email = (EditText) findViewById(R.id.signupEmail);
		zipcode = (EditText) findViewById(R.id.signupZipcode);
		nextButton = (Button) findViewById(R.id.signupSecurityNextButton);

		// Each watcher revalidates only its own field after every edit. Whichever field was edited
		// last decides whether nextButton is enabled, so a valid edit in one field can re-enable
		// the button while another field is still invalid. An empty field only gets an error and
		// leaves the button as it was.
		firstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				isValidName(firstName);

			}
		});

		lastName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				isValidName(lastName);

			}
		});

		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				isValidEmail(email);

			}
		});

		zipcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				isValidzipcode(zipcode);

			}
		});

		// Prefills the names and email passed in by the caller; the zipcode is never prefilled.
		// setText fires the watchers above, so a prefilled invalid value shows its error at once.
		Bundle extrasbundle = getIntent().getExtras();

		if (extrasbundle != null) {

			firstName.setText(extrasbundle.getString("FNAME"));
			lastName.setText(extrasbundle.getString("LNAME"));

			email.setText(extrasbundle.getString("EMAIL"));

		}

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The network check comes before validation, so offline taps only show the toast.
				if(!Util.isNetworkAvailable(VillageSignupActivity.this))
				{
					Toast networktoast = Toast.makeText(VillageSignupActivity.this,
					          "Please check the network connection", Toast.LENGTH_SHORT);
					networktoast.show();
					return;
				}
				// Each watcher judged only its own field, so all four are checked again here.
				if (!isValidNameField(firstName.getText().toString()) || !isValidNameField(lastName.getText().toString())
						|| !isValidEmailAddress(email.getText().toString()) || !isValidzipcode(zipcode.getText().toString())) {
					// These calls only mark every failing field with its error text; the return
					// then leaves the form for correction.
					isValidName(firstName);
					isValidName(lastName);
					isValidEmail(email);
					isValidzipcode(zipcode);
					return;
				}
				try {
					// The return below still passes through finally, so the lock is always
					// released.
					lock.lock();

					if (initiating_signup) {
						return;
					}

					initiating_signup = true;

					// The listener gets this dialog and dismisses it when either callback runs.
					ProgressDialog dialog = ProgressDialog.show( VillageSignupActivity.this, "",
							"Initiating Signup...");

					AuthListener listener = new UIThreadAuthTransferListener( VillageSignupActivity.this,
							new VillageSignupResultListener( dialog ) );

					// Read again here because the earlier local is out of scope. When the activity
					// was started with any extras, UserFbImage from them takes precedence over the
					// stored photo.
					final Bundle extrasbundle = getIntent().getExtras();

					VillageSignupInitRequest signupReq = new VillageSignupInitRequest();

					SharedPreferences spref = getSharedPreferences( "com.evrelor.prefs",
							MODE_PRIVATE );
					// The photo is attached only when both the Facebook ID and the token are
					// stored. For example, if the ID is present but the token is null, no photo is
					// sent.
					final String fbId = spref.getString( "userFacebookID", null );
					final String fbaccesstoken = spref.getString(
							"userFacebookAccessToken", null );

					// Names are trimmed, but email and zipcode are sent as typed. The zipcode
					// check trims before matching, so surrounding spaces pass it and reach the
					// request.
					signupReq.firstName = firstName.getText().toString().trim();
					signupReq.lastName = lastName.getText().toString().trim();
					signupReq.email = email.getText().toString();
					signupReq.zipcode = zipcode.getText().toString();
					
				
					if (fbId != null && fbaccesstoken != null) {
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences( getApplicationContext() );
						// With extras present, UserFbImage (possibly null) is both sent and saved
						// to the default preferences under userfacebookimage. Without extras, the
						// last saved image is reused.
						if (extrasbundle != null) {
							signupReq.photo = extrasbundle.getString( "UserFbImage" );
							SharedPreferences.Editor e = sharedPrefs.edit();
							e.putString( "userfacebookimage", extrasbundle.getString( "UserFbImage" ) );
							e.commit();
						} else {
							signupReq.photo = sharedPrefs.getString( "userfacebookimage",
									null );
						}
					}
					
					

					// The lock is released right after this call, but initiating_signup stays true
					// until a listener callback resets it.
					EvrelorRestServices.service.signupVillagerInit( signupReq, listener, "signup/init" );
				} finally {
					lock.unlock();
				}
			}

		});
	}

	/**
	 * There are three outcomes. An empty field gets "Enter your email" and the button is
	 * untouched. An invalid address gets an error and disables Next. A valid address enables Next.
	 */
	public void isValidEmail(EditText edt) {
		if (edt.getText().toString() == null || edt.getText().toString().equals("")) {
			edt.setError("Enter your email");

			return;
		}

		boolean valid = isValidEmailAddress(edt.getText().toString());

		if (!valid) {
			edt.setError("Invalid Email Address");
			nextButton.setEnabled(false);

		} else {

			nextButton.setEnabled(true);
		}
	}

	private boolean isValidEmailAddress(String email) {
		String ePattern = "^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Follows the same three-way pattern as isValidEmail. The click handler calls the String
	 * overload below directly, which sets no errors.
	 */
	public void isValidzipcode(EditText edt) {
		if (edt.getText().toString() == null || edt.getText().toString().equals("")) {
			edt.setError("Enter correct zipcode");

			return;
		}

		boolean valid = isValidzipcode(edt.getText().toString());

		if (!valid) {
			edt.setError("Invalid zipcode");
			nextButton.setEnabled(false);

		} else {

			nextButton.setEnabled(true);
		}
	}

	private boolean isValidzipcode(String zipcode) {
		// Accepts 3 to 12 ASCII digits after trimming. "02134" passes, while "12" (too short) and
		// "12345-6789" (hyphen) fail.
		String ePattern = "^[0-9]{3,12}$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(zipcode.trim());
		return m.matches();
	}

	/**
	 * Follows the same three-way pattern as isValidEmail, used for both name fields.
	 */
	public void isValidName(EditText edt) {
		if (edt.getText().toString() == null || edt.getText().toString().equals("")) {
			edt.setError("Enter correct Name");

			return;
		}

		boolean valid = isValidNameField(edt.getText().toString());

		if (!valid) {
			edt.setError("Invalid Name");
			nextButton.setEnabled(false);

		} else {

			nextButton.setEnabled(true);
		}
	}

	private boolean isValidNameField(String fname) {
		// A separator may be followed by nothing, so "Ann-" and "O'" match. Only matches() anchors
		// the start, since there is no "^".
		String ePattern = "[a-zA-Z0-9]+([ '-][a-zA-Z0-9]*)*$";
		// Other traces: "Mary Ann" matches, and "Jo--e" also matches, because the first '-' takes
		// zero following characters. "-Ann" fails since the name must open with a letter or digit,
		// and "José" fails because 'é' is outside a-z.
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(fname.trim());
		return m.matches();
	}
	
	
	@Override
    public void onStop() {
            super.onStop();
            // Analytics activity tracking is paired with the start call in onStart.
            EasyTracker.getInstance(this).activityStop(this);
            
    }
    @Override
    public void onStart() {
            super.onStart();
            EasyTracker.getInstance(this).activityStart(this);
           
    }

	/*
	 *This method is used to fire the contact signup activity 
	 *
	 */
	protected void fireSignupCode() {
		// No extras are passed on. fireResponse saves the entered values to getPrefs() before
		// calling this.
		Intent intent = new Intent( VillageSignupActivity.this,
				VillageSignupContactActivity.class );
		startActivity( intent );
	}

	/**
	 * Each instance belongs to one request and dismisses that request's progress dialog.
	 */
	private class VillageSignupResultListener implements AuthListener {

		private ProgressDialog dialog = null;

		public VillageSignupResultListener(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void fireAuthorized(AbstractRestService service) {
			// ignore

		}

		@Override
		public void fireResponse(RestResponse response) {
			try {

				// Taken so the flag reset cannot interleave with a click's check-and-set.
				lock.lock();

				dialog.dismiss();

				@SuppressWarnings("unused")
				NotifyResponse data = (NotifyResponse) response.data;

				SharedPreferences prefs = getPrefs();
				SharedPreferences.Editor e = prefs.edit();
				// Values are read from the fields at response time and saved untrimmed, unlike the
				// trimmed names in the request.
				e.putString( "userEmail", email.getText().toString() );
				e.putString( "userFirstname", firstName.getText().toString() );
				e.putString( "userLastname", lastName.getText().toString() );
				e.putString( "userZipcode", zipcode.getText().toString() );
				e.commit();

				fireSignupCode();

			} catch (Throwable t) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VillageSignupActivity.this );
				builder.setTitle( "ERROR" );
				builder.setMessage( "A client side error prevented the login process from completing" );
				builder.setPositiveButton( "OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

							}
						} );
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

				// This default is shown unless the server returned an ErrorResponse with a
				// non-null error.
				String errorMessage = "unexpected server response";

				AlertDialog.Builder builder = new AlertDialog.Builder(
						VillageSignupActivity.this );
				builder.setTitle( "ERROR" );
				builder.setMessage( errorMessage );
				if (error.restError instanceof ErrorResponse) {
					ErrorResponse er = (ErrorResponse) error.restError;
					if (er.error != null) {
						errorMessage = er.error;
					}
					builder.setMessage( errorMessage );
				}

				// This is a case-sensitive substring test. "email already in use" opens the custom
				// dialog, while "Email taken" falls through to the plain alert. On the email
				// branch the builder is never shown, and the dialog shows fixed text, not the
				// server message.
				if (errorMessage.contains( "email" )) {

					
					runOnUiThread(new Runnable() {
						public void run() {
							final Dialog Odialog = new Dialog(VillageSignupActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
							Odialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							Odialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));   
							Odialog.setContentView( R.layout.email_verification_dialog_box );
							TextView message = (TextView) Odialog.findViewById( R.id.dialogMessage ); 
							TextView bmessage =(TextView)Odialog.findViewById(R.id.dilogueMessageBold);
							bmessage.setText( "That email is already in use." );
							message.setText( " Please use a different email or login" );
							Odialog.show();

							// Buttons are looked up in the dialog's own content view, which is set
							// above.
							Button btnCancel = (Button) Odialog.findViewById( R.id.customAlertBoxOneCancel );
							Button btnEscalate = (Button) Odialog.findViewById( R.id.customAlertBoxOneEscalate );

							/**
							 * Set onclick listener for cancel button
							 */
							btnCancel
									.setOnClickListener( new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											Odialog.dismiss();

										}
									} );

							/**
							 * Set onclick listener for escalate button
							 */
							btnEscalate
									.setOnClickListener( new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Opens login and finishes this activity, so Back does
											// not return to the signup form.
											Intent i = new Intent(VillageSignupActivity.this,LoginActivity.class);
							        		startActivity( i );
							        		finish();
							        		

										}
									} );
					
						}

					});
				} else {

					builder.setPositiveButton( "OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							} );
					AlertDialog d2 = builder.create();
					d2.show();
				}

			} finally {
				// Cleared on every path, so Next works again after any error.
				initiating_signup = false;
				lock.unlock();
			}

		}

	}

}
