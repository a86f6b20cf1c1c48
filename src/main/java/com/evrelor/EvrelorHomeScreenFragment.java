/*
 * Builds the home screen: it reads the stored zipcode, user id and mobile number from shared
 * preferences, subscribes to Parse push channels, shows a one-time popup with shortcuts to other
 * screens, and starts two REST calls. The villager-count call fills a text view. The alerts call
 * stores the returned list and loads cards from a bundled JSON asset into one list view. When
 * alerts exist, it also fills a second list view whose rows open an alert page. Screens are
 * swapped into the activity's content container with back-stack entries, and the running
 * activity's tab buttons are recolored to match. Both callbacks share one progress dialog and end
 * by re-enabling the tabs through enable().
 */
package com.evrelor;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.DataStuff;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.service.json.ZipcountRequest;
import com.evrelor.service.json.ZipcountResponse;
import com.evrelor.util.Util;
import com.parse.ParsePush;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvrelorHomeScreenFragment extends Fragment {

	private TextView villagerCount;
	private TextView zipcode;
	
	private LinearLayout footer ;
	/**
	 * Mirrors the "ispopup" preference, which becomes true once any of the popup's four actions
	 * has been used.
	 */
	private boolean isPopupOpen;
	private SharedPreferences spref;
	private Button missingChild;
	private Button homeButton;
	private Button villageButton;
	private Button escalateButton;
	private Button childrenButton;
	private String userzipcode;
	private String userid;
	private String usermobilenumber;
	private ProgressDialog progressDialog;
	private PopupWindow pwindo;
	/**
	 * Alerts from the latest response; a row click looks up its alert by list position, so this
	 * list must keep the same order as the alert adapter's data.
	 */
	private List<DataStuff> lassylist;


	/**
	 * Builds the view, wires every listener and starts both network requests. Because onResume
	 * also calls fetchAlerts, alerts are requested twice when the fragment is first shown.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = inflater.inflate(R.layout.home_screen, container, false);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs",Context.MODE_PRIVATE);
		
		/**Initialize the progress dialog.*/
		progressDialog = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		/**Get the zipcode, userid and mobile of the user*/
		userzipcode = spref.getString("userZipcode",null);
		userid =spref.getString("userID", null);
		usermobilenumber = spref.getString("userMobile",null);
		
		// Channels are subscribed only when both values are stored; each name is the value with a
		// prefix, e.g. mobile 5551234 gives channel "mobilenumber_5551234".
		if(usermobilenumber != null && userid != null ){
			ParsePush.subscribeInBackground("mobilenumber_"+ usermobilenumber);
			ParsePush.subscribeInBackground("userid_"+ userid);
		}
		else{
			Log.d("lassyproject","null id and number so no parse subbing");
		}
		
		/* Get the footer */
		footer = (LinearLayout) view.findViewById(R.id.footer);

		villagerCount =  (TextView) view.findViewById(R.id.villagerCount);
		(new Util()).getTracker(view, "page_load", "LP_HomeView"); 
		
		/** Set the text view to the user zipcode.*/
		zipcode = (TextView) view.findViewById(R.id.zipcodeID);
		zipcode.setText(userzipcode);

		/* Initialize the missing child */
		missingChild = (Button) view.findViewById(R.id.missingChild);

		// Opens the escalate screen and marks the escalate tab as current (green, unclickable)
		// while making the home tab grey and clickable again.
		missingChild.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						new EscalateFragment());
				fragmentTransaction.addToBackStack("EscalateFragment");
				fragmentTransaction.commit();
				
				
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);

				RunningVillageActivity rva = RunningVillageActivity
						.getInstance();
				rva.escalateButton.setTextColor(getResources().getColor(
						R.color.evrelor_green));
				rva.escalateButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.escalategreen, 0, 0);
				rva.escalateButton.setClickable(false);
				rva.homeButton.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.homegrey, 0, 0);
				rva.homeButton.setTextColor(getResources().getColor(
						R.color.evrelor_gray));
				rva.homeButton.setClickable(true);
			}
		});

		/** Inflate the dialog box to send alert confirmation.*/
		LayoutInflater popupInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = popupInflater.inflate(
				R.layout.sendalert_confirmation_dialog,
				(ViewGroup) getActivity()
						.findViewById(R.id.send_alert_layout));

		// A focusable popup sized to fill the parent, so it covers the home screen until
		// dismissed.
		pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		

		ImageView cancelSendAlert = (ImageView) layout.findViewById(R.id.cancel_send_alert);
		TextView addChildView = (TextView) layout.findViewById(R.id.add_child_view);
		TextView inviteNetworkView = (TextView) layout.findViewById(R.id.invite_network_view);
		TextView spreadWordView =(TextView) layout.findViewById(R.id.spread_theword_view);
		
		isPopupOpen = spref.getBoolean("ispopup", false);
		boolean isPopupShow =  spref.getBoolean("isrunningloginvillage",false); 
		// The popup appears only when neither "ispopup" nor "isrunningloginvillage" is true;
		// because every action below writes ispopup=true, it stays hidden on later visits.
		if (!isPopupOpen && !isPopupShow) 
		{
			pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
		} else {
			pwindo.dismiss();
		}
		
		// Closing with the cancel icon counts as using the popup, so it is not shown again.
		cancelSendAlert.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("ispopup",true);
				editor.commit();
				pwindo.dismiss();
			}
		});
		
		// Opens the children screen and moves the current-tab styling from home to the children
		// tab.
		addChildView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						new ChildrenFragment());
				fragmentTransaction.addToBackStack("ChildrenFragment");
				fragmentTransaction.commit();
				
				RunningVillageActivity rva = RunningVillageActivity
						.getInstance();
				rva.homeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.homegrey, 0, 0);
				rva.homeButton.setTextColor(getResources().getColor(R.color.evrelor_gray));
				rva.homeButton.setClickable(true);
				rva.childrenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beargreen, 0, 0);
				rva.childrenButton.setTextColor(getResources().getColor(R.color.evrelor_green));
				rva.childrenButton.setClickable(false);
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("ispopup",true);
				editor.commit();
				pwindo.dismiss();
			}
		});
		
		// Opens the village screen under back-stack name "VillageFragment" and moves the
		// current-tab styling to the village tab.
		inviteNetworkView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						new VillageMainFragment());
				fragmentTransaction.addToBackStack("VillageFragment");
				fragmentTransaction.commit();
				
				RunningVillageActivity rva = RunningVillageActivity
						.getInstance();
				rva.homeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.homegrey, 0, 0);
				rva.homeButton.setTextColor(getResources().getColor(R.color.evrelor_gray));
				rva.homeButton.setClickable(true);
				rva.villageButton.setClickable(false);
				rva.villageButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.villagegreen,0, 0);
				rva.villageButton.setTextColor(getResources().getColor(R.color.evrelor_green));
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("ispopup",true);
				editor.commit();
				pwindo.dismiss();
			}
		});
		// Opens the spread-the-word screen. The caller is recorded both in the fragment arguments
		// and in the "spreadbacktrace" preference. No tab is recolored here.
		spreadWordView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				SpreadTheWordFragment spreadWord = new SpreadTheWordFragment();
				bundle.putString("spreadwordparentfragment","homescreenfragment");
				spreadWord.setArguments(bundle);

				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						spreadWord);
				fragmentTransaction.addToBackStack("Spread");
				fragmentTransaction.commit();
			
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("ispopup",true);
				editor.putString("spreadbacktrace", "lassyhomescreen");
				editor.commit();
				pwindo.dismiss();
			}
		});
		
		
		/**Get the number of villagers in the user zipcode.*/
		getVillagerCount();
		
		/**Get the number of alerts and the cards associated of the user.*/
		fetchAlerts();
		
		return view;
		
	}

	/**
	 * Looks up the activity's four tab buttons by ids page0 to page3; enable() works through these
	 * fields.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		homeButton = (Button) getActivity().findViewById(R.id.page0);
		villageButton = (Button) getActivity().findViewById(R.id.page1);
		escalateButton = (Button) getActivity().findViewById(R.id.page2);
		childrenButton = (Button) getActivity().findViewById(R.id.page3);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches alerts each time the fragment resumes, including when returning from a screen
		// on the back stack.
		fetchAlerts();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView shows the popup again while it has not been used.
		pwindo.dismiss();
	}

	public void onDetach() {
		super.onDetach();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * To get the number of villagers in the user's zipcode. Calls a webservice
	 * zipcount
	 * 
	 * 
	 */
	private void getVillagerCount() {
		// Sends the stored access token and user id to the zipcount service; either value is null
		// when it was never saved.
		EvrelorRestServices svc = EvrelorRestServices.service;

		// Load accessToken from SharedPreferences
		String aToken = spref.getString("accessTokenVillager",null);

		// Load userId from SharedPreferences
		String userID = spref.getString("userID", null);

		// The service zipcount requires the accessToken and userId.
		ZipcountRequest zipcountRequest = new ZipcountRequest();
		zipcountRequest.userID = userID;
		zipcountRequest.accessToken = aToken;

		// Callbacks for the zipcount request. Both the success and error paths re-enable the tabs.
		class GetVillagerCountListener implements RequestResultListener {

			public void fireResponse(RestResponse response) {

				ZipcountResponse zipcountResponse = (ZipcountResponse) response.data;

				// When the response reports failure, the text view keeps whatever it already
				// showed.
				if (zipcountResponse.success) {
					String count = zipcountResponse.zipcount;
					villagerCount.setText(count);

				}
				enable();
			}

			public void fireResponseError(RestError error) {
				enable();
				Toast.makeText(
						getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
			}

		};

		// The local listener is wrapped together with the activity in
		// UIThreadResultTransferListener before being handed to the service.
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				getActivity(), new GetVillagerCountListener());

		svc.zipcountRequest(zipcountRequest, listener);

	}

	/**
	 * Reads the cards from a JSON asset file and displays them in a list view.
	 */
	public void fetchCards() {


		// Show the ProgressDialog
		if(!progressDialog.isShowing()){
		progressDialog.show();
		}
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			// The asset is read only while the fragment is attached, because getResources needs an
			// attached fragment.
			if (isAdded()) {
				AssetManager assetManager = getResources().getAssets();
				br = new BufferedReader(new InputStreamReader(assetManager
						.open("JSonTextFile.txt")));
				String temp;
				// readLine drops line breaks, so the lines are joined with no separator; this
				// keeps the JSON valid as long as no string value spans lines.
				while ((temp = br.readLine()) != null)
					sb.append(temp);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) 
			{
				try {
					br.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		// Get the JSON String
		String myjsonstring = sb.toString();

		JSONObject jsonObjMain;

		try {
			jsonObjMain = new JSONObject(myjsonstring);
			JSONArray jsonArray = jsonObjMain.getJSONArray("lassycards");

			// Create arrayList objects
			ArrayList<String> cardList = new ArrayList<String>();
			ArrayList<String> titleLink = new ArrayList<String>();
			ArrayList<String> authorLink = new ArrayList<String>();
			ArrayList<String> navigationUrlLink = new ArrayList<String>();
			ArrayList<String> message = new ArrayList<String>();
			ArrayList<String> shareUrl = new ArrayList<String>();
			// "success" is read as a string and passed to Boolean.parseBoolean, so only "true" in
			// any letter case counts as success. A missing key throws JSONException.
			boolean status = Boolean.parseBoolean(jsonObjMain.getString("success"));
			if (status) 
			{
				// Fills six parallel lists in step, so index i in each list describes card i. The
				// share message is the title and the share URL is the navigation URL.
				for (int i = 0; i < jsonArray.length(); i++) 
				{
					JSONObject jsonObj = jsonArray.getJSONObject(i);

					// Get data from JSON and add that data as items in the ArrayList.
					String cardURL = jsonObj.getString("card_url");
					String navigationURL = jsonObj.getString("navigation_url");
					String author = jsonObj.getString("author");
					String title = jsonObj.getString("title");
					String shareMessage = title;
					String shareURL = navigationURL;
					
					cardList.add(cardURL);
					titleLink.add(title);
					authorLink.add(author);
					navigationUrlLink.add(navigationURL);
					message.add(shareMessage);
					shareUrl.add(shareURL);

				}

			}
			
			// The adapter is built even when status is false; the lists are then empty and the
			// card list view is cleared.
			EvrelorCardsCustomList adapter = new EvrelorCardsCustomList(getActivity(), cardList,
			 titleLink, authorLink, navigationUrlLink, message, shareUrl, progressDialog);
			 

			ListView imagelistview = (ListView) getActivity().findViewById(R.id.imageListView);
			imagelistview.setClickable(true);
			// Saving and restoring the list state around setAdapter keeps the scroll position when
			// cards reload on each resume.
			Parcelable state = imagelistview.onSaveInstanceState();
			imagelistview.setAdapter(adapter);
			imagelistview.onRestoreInstanceState(state);
			
			// On success this dismisses the dialog shown by fetchAlerts and re-enables the tabs.
			progressDialog.dismiss();
			enable();

		} catch (JSONException e) {
			progressDialog.dismiss();
			e.printStackTrace();

		}

	}

	/**
	 * Shows the dialog, then requests the user's alerts with action "getalertsforuser". The
	 * response callback loads the cards and, if alerts exist, the alert list.
	 */
	public void fetchAlerts() {
		progressDialog.show();
		// Request the alerts of the user.
		final GetDataStuffRequest req = new GetDataStuffRequest();
		req.accessToken = spref.getString("accessTokenVillager",null);
		req.userID = spref.getString("userID",null);
		req.action = "getalertsforuser";

		class GetAlertsResultListener implements RequestResultListener {

			public void fireResponse(RestResponse response) {

				final GetDataStuffResponse r = (GetDataStuffResponse) response.data;
				// The list is stored and the cards are loaded on every response, before the
				// success flag is checked.
				lassylist = r.datastuff;
				fetchCards();

				// The footer holding the alert list is shown only when the call succeeded and
				// returned at least one alert.
				if (r.success && r.datastuff.size() > 0) {
						footer.setVisibility(View.VISIBLE);
						ArrayList<String> timeStamp = new ArrayList<String>();
						ArrayList<String> photo = new ArrayList<String>();

						// Builds one formatted timestamp and one photo per alert, in response
						// order, as parallel inputs to the alert adapter.
						for (DataStuff alert : r.datastuff) {
							String alertTimeStamp = Util.changeTimeFormat(alert.timeStamp);
							timeStamp.add(alertTimeStamp);
							photo.add(alert.evrelorID.photo);
						}

						if (getActivity() != null) {

							EvrelorAlertCustomList adapter = new EvrelorAlertCustomList(
									getActivity(), timeStamp, photo, progressDialog);
							ListView listView = (ListView) getActivity()
									.findViewById(R.id.alertListView);
							listView.setClickable(true);
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {
									// The clicked position indexes lassylist, and that alert's _id
									// is passed to the alert page along with the calling screen's
									// marker.
									DataStuff alert = lassylist.get(position);
									Bundle bundle = new Bundle();
									WebViewAlertFragment childAlertView = new WebViewAlertFragment();
									bundle.putString("lassyid",alert._id);
									bundle.putString("parentfragment","homescreenfragment");
									childAlertView.setArguments(bundle);

									FragmentTransaction fragmentTransaction = getFragmentManager()
											.beginTransaction();
									fragmentTransaction.replace(R.id.content_layout_appnowactive,
													childAlertView);
									fragmentTransaction.addToBackStack("childwebviewalert");
									fragmentTransaction.commit();

									getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

								}

							});

						}

						enable();
				}

				else {
					
					// With no alerts, or a failed response, the footer is hidden and the dialog is
					// closed.
					footer.setVisibility(View.GONE);
					progressDialog.dismiss();
				}

			}

			/**
			 * A transport error closes the dialog, re-enables the tabs and shows a short toast.
			 */
			public void fireResponseError(RestError error) {
				progressDialog.dismiss();
				enable();
				Toast.makeText(
						getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();

			}

		};

		RequestResultListener listener = new UIThreadResultTransferListener<>(
				getActivity(), new GetAlertsResultListener());
		EvrelorRestServices restServices = EvrelorRestServices.service;
		restServices.getDatastuff(req, listener);

	}

	/**
	 * Re-enables all four tab buttons. The request callbacks call this when they finish.
	 */
	private void enable() {

		homeButton.setEnabled(true);
		childrenButton.setEnabled(true);
		escalateButton.setEnabled(true);
		villageButton.setEnabled(true);
	}

	

}
