/*
 * Shows one contact passed in through Intent extras and lets the user invite that contact by SMS
 * or email. onCreate fills the text views from the extras and hides each invite button whose value
 * is empty, then attaches four click listeners. The SMS listeners read the current number from the
 * screen and send only when detectSimCard reports a ready or absent SIM; otherwise they toast the
 * reason. Every invite is started with request code 1, and onActivityResult toasts on success or
 * pops back and finishes on cancel. Invite texts end with the user's own mobile number read from
 * shared preferences.
 */
package com.evrelor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.evrelor.util.Util;
import com.squareup.picasso.Picasso;

public class InviteContactActivity extends AbstractActivity {

	private TextView contactName, contactNumber, contactEmail, secondaryContact, secondaryEmail;
	private Button btnPhoneInvite, btnEmailInvite, btnHomeInvite, btnEmailHomeInvite;
	private SharedPreferences spref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_contact);
		// The same preference file holds "userMobile", which every invite message appends to its
		// join link.
		this.spref = getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);

		setTitle("All Contacts");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		this.contactName = (TextView) findViewById(R.id.textView_name);
		this.contactNumber = (TextView) findViewById(R.id.txt_phone);
		this.contactEmail = (TextView) findViewById(R.id.txt_primaryemail);
		this.secondaryContact = (TextView) findViewById(R.id.txt_contactnumber);
		this.secondaryEmail = (TextView) findViewById(R.id.txt_emailhome);
		btnPhoneInvite = (Button) findViewById(R.id.btn_phone_invite);
		btnEmailInvite = (Button) findViewById(R.id.btn_email_invite);
		btnHomeInvite = (Button) findViewById(R.id.btn_homenumber_invite);
		btnEmailHomeInvite = (Button) findViewById(R.id.btn_emailhome_invite);
		ImageView contactImage = (ImageView)findViewById(R.id.prof_imageView);

		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		String phonenumber = intent.getStringExtra("phonenumber");
		String email = intent.getStringExtra("email");
		String photo = intent.getStringExtra("photo");
		String secondaryNumber = intent.getStringExtra("secondarynumber");
		String secEmail = intent.getStringExtra("secondaryemail");

		System.out.println("                          " + name + " " + phonenumber + " " + email);
		System.out.println("                          " + photo + " " + secondaryNumber + " " + secEmail);

		this.contactName.setText(name);
		this.contactNumber.setText(phonenumber);
		this.contactEmail.setText(email);
		this.secondaryContact.setText(secondaryNumber);
		this.secondaryEmail.setText(secEmail);

		primaryPhoneListener();
		secondaryPhoneListener();
		primaryEmailListener();
		secondaryEmailListener();

		// The phonenumber, email, secondarynumber and secondaryemail extras must all be present,
		// since equalsIgnoreCase is called on each; an empty string hides the matching invite
		// button.
		if (phonenumber.equalsIgnoreCase("")) {
			btnPhoneInvite.setVisibility(View.INVISIBLE);
		} else {
			btnPhoneInvite.setVisibility(View.VISIBLE);
		}
		if (email.equalsIgnoreCase("")) {
			btnEmailInvite.setVisibility(View.INVISIBLE);
		} else {
			btnEmailInvite.setVisibility(View.VISIBLE);
		}
		if (secondaryNumber.equalsIgnoreCase("")) {
			btnHomeInvite.setVisibility(View.INVISIBLE);
		} else {
			btnHomeInvite.setVisibility(View.VISIBLE);
		}
		if (secEmail.equalsIgnoreCase("")) {
			btnEmailHomeInvite.setVisibility(View.INVISIBLE);
		} else {
			btnEmailHomeInvite.setVisibility(View.VISIBLE);
		}
		// A missing photo extra loads the placeholder drawable itself; otherwise the extra is
		// parsed as a Uri and the placeholder shows only while loading.
		if(photo == null){
			Picasso.with(this)
			.load(R.drawable.card_placeholder)
			.transform(new BitmapTransform(512, 384))
			.skipMemoryCache()
			.resize(Constant.alertSize, Constant.alertSize)
			.centerInside()
			.placeholder(getResources().getDrawable(R.drawable.card_placeholder))
			.into(contactImage);
		}else{
			Picasso.with(this)
			.load(Uri.parse(photo))
			.transform(new BitmapTransform(512, 384))
			.skipMemoryCache()
			.resize(Constant.alertSize, Constant.alertSize)
			.centerInside()
			.placeholder(getResources().getDrawable(R.drawable.card_placeholder))
			.into(contactImage);
		}
	}

	private void primaryPhoneListener() {
		this.btnPhoneInvite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The number is read back from the text view, so it is the value set in onCreate
				// from the phonenumber extra.
				String number = contactNumber.getText().toString();
				new Util().getTracker(v,"button_press","LP_contactDetails_invitedByTextMessage");
				// detectSimCard is queried again for each comparison. Code 6 (ready) or 2 (absent)
				// goes on to send; for example SIM_STATE_READY maps to 6 and takes this branch.
				// Code 1 matches no branch, so the click only records the tracker event.
				if(detectSimCard() == 6 || detectSimCard() == 2) {
					try {
						// Above API 19 the SMS is addressed through an sms: URI with
						// ACTION_SENDTO; at 19 and below ACTION_VIEW with the mms-sms type is used
						// and the number goes in the "address" extra.
						if(android.os.Build.VERSION.SDK_INT>19){
							String smsMessage = "sms:"+number;
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsMessage));
							sendIntent.putExtra("sms_body", "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
							// Request code 1 is the one onActivityResult checks.
							startActivityForResult(sendIntent, 1);
						}else{
							Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							smsIntent.setType("vnd.android-dir/mms-sms");
							smsIntent.putExtra("address", number);
							smsIntent.putExtra("sms_body", "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
							startActivityForResult(smsIntent, 1);
						}
					}catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Something went worng with SMS service!", Toast.LENGTH_LONG).show();
					}
				}
				else if(detectSimCard() == 3) {
					Toast.makeText(getApplicationContext(), "requires a network PIN to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 4) {
					Toast.makeText(getApplicationContext(), "requires the user's SIM PIN to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 5) {
					Toast.makeText(getApplicationContext(), "requires the user's SIM PUK to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 7) {
					Toast.makeText(getApplicationContext(), "SIM card state is unknown!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void secondaryPhoneListener() {
		// Behaves like primaryPhoneListener but sends to the secondary number shown on screen.
		this.btnHomeInvite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String number = secondaryContact.getText().toString();
				new Util().getTracker(v, "button_press", "LP_contactDetails_invitedByTextMessage");
				if(detectSimCard() == 6 || detectSimCard() == 2) {
					try {
						if(android.os.Build.VERSION.SDK_INT>19){
							String smsMessage = "sms:"+number;
							Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsMessage));
							sendIntent.putExtra("sms_body", "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
							startActivityForResult(sendIntent, 1);
						}else{
							Intent smsIntent = new Intent(Intent.ACTION_VIEW);
							smsIntent.setType("vnd.android-dir/mms-sms");
							smsIntent.putExtra("address", number);
							smsIntent.putExtra("sms_body", "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
							startActivityForResult(smsIntent, 1);
						}
					}catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Something went worng with SMS service!", Toast.LENGTH_LONG).show();
					}
				}
				else if(detectSimCard() == 3) {
					Toast.makeText(getApplicationContext(), "requires a network PIN to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 4) {
					Toast.makeText(getApplicationContext(), "requires the user's SIM PIN to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 5) {
					Toast.makeText(getApplicationContext(), "requires the user's SIM PUK to unlock!", Toast.LENGTH_LONG).show();
				}
				else if(detectSimCard() == 7) {
					Toast.makeText(getApplicationContext(), "SIM card state is unknown!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void primaryEmailListener() {
		btnEmailInvite.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new Util().getTracker(v, "button_press", "LP_contactDetails_invitedByEmail");
				// The address comes from the primary email text view, so it is the email extra
				// given in onCreate.
				String mailUri = "mailto:" + contactEmail.getText().toString();
				// ACTION_VIEW with a mailto: URI. If no app handles it, a toast says so.
				Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailUri));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help Prevent Child Abd...");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
				try {
					startActivityForResult(emailIntent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "No email app found!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void secondaryEmailListener() {
		// Behaves like primaryEmailListener but addresses the secondary email view.
		btnEmailHomeInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new Util().getTracker(v,"button_press","LP_contactDetails_invitedByEmail");
				String mailUri = "mailto:" + secondaryEmail.getText().toString();
				Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mailUri));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help Prevent Child Abd...");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Will you join my network? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://villagenet.example/1"+spref.getString("userMobile",null));
				try {
					startActivityForResult(emailIntent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), "No email app found!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// Maps the telephony SIM state to the app's own status codes
	private int detectSimCard() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		// The mapping is unknown 7, absent 2, network locked 3, PIN required 4, PUK required 5 and
		// ready 6. The listeners branch on these numbers.
		switch (simState) {

		case TelephonyManager.SIM_STATE_UNKNOWN: return 7;
		case TelephonyManager.SIM_STATE_ABSENT: return 2;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED: return 4;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED: return 5;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return 3;
		case TelephonyManager.SIM_STATE_READY: return 6;
		}
		// Any SIM state not listed above falls through to 1, which neither SMS listener handles.
		return 1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every invite in this class is started with request code 1.
		if (requestCode == 1) {
			// RESULT_OK shows the "Mail sent." toast for SMS invites too, since all four invites
			// share this request code.
			if (requestCode == 1 && resultCode == RESULT_OK) {
				Toast.makeText(this, "Mail sent.", Toast.LENGTH_SHORT).show();
			} else if (requestCode == 1 && resultCode == RESULT_CANCELED) {
				// With flags 0, popBackStack removes the entries above the one named
				// "VillageFragment" and keeps it; finish then closes this activity.
				getFragmentManager().popBackStack("VillageFragment", 0);
				finish();
			} else {
				Toast.makeText(this, "Plz try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
