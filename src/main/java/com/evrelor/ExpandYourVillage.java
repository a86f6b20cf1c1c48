/*
 * Shows how many villagers are in the user's village and how many villages the user has joined,
 * and lets the user invite a phone contact by text message. When the view is created,
 * getVillageCount reads the saved token and user ID and sends a request. Its listener then fills
 * the villager and village lists and the two counters. Tapping either counter puts the matching
 * list and count in a Bundle and swaps a new fragment into the content layout with a back-stack
 * entry. The invite button opens the contacts picker, and onActivityResult turns the chosen
 * contact's number into an SMS intent.
 */
package com.evrelor;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.GetVillageHoodRequest;
import com.evrelor.service.json.GetVillageHoodResponse;
import com.evrelor.service.json.VillagerRequest;
import com.evrelor.service.json.VillagesRequest;
import com.evrelor.util.Constant;

import java.io.Serializable;
import java.util.List;

public class ExpandYourVillage extends Fragment implements
		View.OnClickListener {
	
	private TextView textVillagers,textVillages;
	private Button inviteContact;
	/**
	 * Filled from the village-hood response and passed on through the Bundle in onClick; until a
	 * successful response arrives, a tap passes null lists.
	 */
	private List<VillagerRequest> villager;
	private List<VillagesRequest> villages;
	/**
	 * Counts are kept as strings so that null can mean not yet known; the listener shows "--" for
	 * a null count.
	 */
	private String villagerCount = null,villagesCount = null, lastVillagerName = null;
	private SharedPreferences spref;

	/**
	 * Request code that onActivityResult matches to recognise the contact picker's result.
	 */
	private static final int PICK_CONTACT = 3;  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				View v = inflater.inflate(R.layout.expand_your_village, container,
					false);
		// Same preference file that holds the access token, user ID and mobile number read later
		// in this class.
		spref = getActivity().getSharedPreferences("com.evrelor.prefs",
				getActivity().MODE_PRIVATE);
		textVillagers = (TextView) v.findViewById(R.id.textVillagers);
		textVillages = (TextView) v.findViewById(R.id.textVillages);
		LinearLayout myVillage = (LinearLayout) v
				.findViewById(R.id.layoutMyVillage);
		myVillage.setOnClickListener(this);
		LinearLayout villagesIJoined = (LinearLayout) v
				.findViewById(R.id.layoutVillagesIJoined);
		villagesIJoined.setOnClickListener(this);
		inviteContact = (Button) v.findViewById(R.id.btnInviteContacts);
		
		inviteContact.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Create intent to Open Contacts
	            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	            startActivityForResult(intent, PICK_CONTACT);
	        }
	    });

		// Runs on every view creation, so coming back through the back stack fetches the counts
		// again.
		getVillageCount();
		return v;
	}
	
	/**
	 * Only PICK_CONTACT results with RESULT_OK are handled; a cancelled pick or any other request
	 * code does nothing beyond the super call.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);
	 
	    switch (reqCode) {
	    case (PICK_CONTACT):
	        if (resultCode == Activity.RESULT_OK) {
	            Uri contactData = data.getData();
	            Cursor c =  getActivity().managedQuery(contactData, null, null, null, null);
	            // An empty cursor means no contact row was returned, and the method ends without a
	            // message.
	            if (c.moveToFirst()) {
	            	String phoneNo = null ;
	                c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	 
	                // The contact's _ID is concatenated straight into the selection string below.
	                String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
	 
	                Cursor num = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
	                // Each phone row of the contact overwrites phoneNo, so a contact with numbers
	                // A then B gets a text to B; with no rows phoneNo stays null.
	                while (num.moveToNext()) 
	                {
	                	phoneNo = num.getString(num.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

	                }
	                num.close();
	                
	                if(phoneNo==null)
	                {
	                	 Toast.makeText(getActivity().getApplicationContext(),
	                             	 "Phone number is missing", Toast.LENGTH_SHORT).show();
	                }
	                else
	                 {
	                  	 Toast.makeText(getActivity().getApplicationContext(),
	                          	 phoneNo, Toast.LENGTH_SHORT).show();
	                  	 //Starting a intent to Send messages
                		 Uri sms_uri = Uri.parse("smsto:"+phoneNo);
                		 Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                		 // The stored userMobile preference is appended directly after the fixed
                		 // invite text in the SMS body.
                		 sms_intent.putExtra("sms_body", "Will you join my village? It's a group of people I trust to look for my child if I ever need help. Use this link to join http://invite.example/1"+spref.getString("userMobile", null));
                		 startActivity(sms_intent);
	                }
	            }
	        }
	        break;
	    }
	}
	 
	@Override
	public void onClick(View v)
	{
		// One Bundle is built per tap, and only the branch for the tapped layout fills it.
		Bundle bundle = new Bundle();
		if (v.getId() == R.id.layoutMyVillage) {
			VillagerFragment villagers = new VillagerFragment();

			//Create a bundle to pass data, add data, set the bundle to your fragment and show the fragment
			bundle.putString("villagercount", villagerCount);
			// The literal "villagerName" is stored here, not the lastVillagerName field.
			bundle.putString("name", "villagerName");
			// The list is cast to Serializable, so the concrete list type from the response must
			// implement it or the cast throws at runtime.
			bundle.putSerializable("villagerList", (Serializable)villager);
			villagers.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_layout_appnowactive, villagers);
			// The back-stack entry lets Back return to this fragment instead of leaving the
			// screen.
			fragmentTransaction.addToBackStack("My Village clicked");
			fragmentTransaction.commit();
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			
		else if(v.getId() == R.id.layoutVillagesIJoined)
		{
			VillagesJoinedFragment villagesJoined = new VillagesJoinedFragment();
			bundle.putString("villagescount", villagesCount);
			bundle.putSerializable("villagesList", (Serializable)villages);
			villagesJoined.setArguments(bundle);
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.content_layout_appnowactive,
					villagesJoined);
			fragmentTransaction.addToBackStack("Villages I've joined clicked");
			fragmentTransaction.commit();
			getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Copies the stored token and user ID into the request and into the static Constant fields,
	 * then sends the village-hood request. The result goes to the local listener, which is wrapped
	 * together with the activity in UIThreadResultTransferListener.
	 */
	private void getVillageCount() {
			
		final EvrelorRestServices svc = EvrelorRestServices.service;
		String aToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		// Static fields shared with other code; each call overwrites them with the stored values,
		// which may be null.
		Constant.ACCESSTOKEN=spref.getString("accessTokenVillager", null);
		Constant.USERID=spref.getString("userID", null);


		
		final GetVillageHoodRequest request = new GetVillageHoodRequest();
		request.userID = userID;
			
		request.accessToken = aToken;
		class GetVillageCountListener implements RequestResultListener {
			@Override
			
			public void fireResponse(RestResponse response) {
				
				GetVillageHoodResponse getVillageHoodResponse = (GetVillageHoodResponse) response.data;
				// A response with success false changes nothing, so the previous counts stay on
				// screen.
				if (getVillageHoodResponse.success) {
					villager = getVillageHoodResponse.villagers;
					// Only the last villager's name stays in lastVillagerName.
					if (villager != null) {
						for (VillagerRequest villagerData : getVillageHoodResponse.villagers) {
							lastVillagerName = villagerData.name;
						}
					}
					villages = getVillageHoodResponse.villages;
					// If the villager list is null, villagerCount keeps the value from an earlier
					// response, or null, which shows as "--". For example, a list of 4 shows
					// "4\nvillagers".
					if (villager != null) {
						villagerCount = Integer.toString(villager.size());
					}
					if (villagerCount != null) {
						textVillagers.setText(villagerCount + "\nvillagers");
					} else {
						textVillagers.setText("--" + "\nvillagers");
					}
					// Same rule for villages: a list of 2 shows "2\nvillages ", and a null list
					// keeps the earlier count or "--".
					if (villages != null) {
						villagesCount = Integer.toString(villages.size());
						System.out.println("VillageCount is"+villagesCount);
					}
					if (villagesCount != null) {
						textVillages.setText(villagesCount + "\nvillages ");
					} else {
						textVillages.setText("--" + "\nvillages ");
					}
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				// On an error only a toast is shown; the fields and counter text stay as they
				// were.
				Toast.makeText(getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
			}
		}

		RequestResultListener listener = new UIThreadResultTransferListener(
				getActivity(), new GetVillageCountListener());
		svc.getvillagehoodRequest(request, listener);
	}
}
