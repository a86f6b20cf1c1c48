/*
 * Shows a searchable list of phone contacts that are neither invited nor on the personal network,
 * optionally merged with Facebook friends, and sends the user elsewhere when they press back or
 * done. onCreateView wires the header, search field and buttons, builds the progress dialog and
 * calls getContactFriend. That response keeps only contacts whose invitedOn and
 * isOnPersonalNetwork are both null and fills arraylist. It then either hands the lists to
 * VillageMainFragment, starts getUserdata to append Facebook friends before showContacts, or binds
 * the list directly. arraylist is the state both responses share, and searchFriends binds it to
 * the adapter and the live text filter.
 */
package com.evrelor;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.Data;
import com.evrelor.service.json.DataStuff;
import com.evrelor.service.json.FacebookFriendRequest;
import com.evrelor.service.json.GetContactFriendRequest;
import com.evrelor.service.json.GetContactFriendResponse;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchContactFriendFragment extends Fragment {

	private ListView listview = null;
	/**
	 * Rows given to the adapter. Each contact response clears it, and a later Facebook response
	 * appends to it, so the Facebook rows only appear if that response arrives after the contact
	 * response.
	 */
	private ArrayList<ContactData> arraylist = new ArrayList<ContactData>();
	private LinearLayout back_layout, search_contactfriend_layout,
			searchheaderlayout;
	SharedPreferences spref;
	private InputMethodManager inputMethodManager;
	private TextView backSearchFriend, searchFriendDone, cancelContactSearch;
	private AutoCompleteTextView searchFriends;
	/**
	 * Read from the "spreadfragment" argument. Back and Done compare it against "spreadfragment"
	 * and "networkfragment". Any other value, including null, restarts the personal network
	 * activity.
	 */
	private String searchParentFragment;
	/**
	 * Built in onCreateView before getContactFriend shows it, and also handed to the list adapter.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set on every view creation, so it points at the most recently created instance; cleared
	 * when that instance's view is destroyed.
	 */
	public static SearchContactFriendFragment instance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("hi...........");
		View v = inflater.inflate(R.layout.search_contact_friend, container,
				false);
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);
		instance = this;

		listview = (ListView) v.findViewById(R.id.searchcontact_list_view);

		backSearchFriend = (TextView) v.findViewById(R.id.back_search_friend);
		searchFriendDone = (TextView) v.findViewById(R.id.search_friend_done);
		cancelContactSearch = (TextView) v
				.findViewById(R.id.cancel_contactsearch);
		searchFriends = (AutoCompleteTextView) v
				.findViewById(R.id.search_contactfriends);
		search_contactfriend_layout = (LinearLayout) v
				.findViewById(R.id.searchbar_contactfriend_layout);
		back_layout = (LinearLayout) v.findViewById(R.id.back_layout);
		searchheaderlayout = (LinearLayout) v
				.findViewById(R.id.searchheaderlayout);

		// The fragment must be created with an arguments bundle, because getArguments() is
		// dereferenced directly here.
		searchParentFragment = getArguments().getString("spreadfragment");

		searchFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resizes the three header rows to fractions of the screen height. With a 1920 px
				// display, integer division gives 192 px for the search bar, 106 px for the back
				// row and 112 px for the search header.
				searchFriends.setFocusableInTouchMode(true);
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				int height = display.getHeight();
				search_contactfriend_layout
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height / 10));
				back_layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height / 18));
				searchheaderlayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height / 17));

			}
		});

		cancelContactSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Makes the field unfocusable until the touch listener turns touch-mode focus back
				// on. Clearing the text also runs any attached TextWatcher, which refilters with
				// an empty string.
				searchFriends.setFocusable(false);
				cancelContactSearch.setVisibility(View.GONE);
				searchFriends.setText("");
				searchFriends.clearFocus();

			}
		});

		searchFriends.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard. The cancel button's clearFocus call reaches
				// this path.
				if (!hasFocus) {
					inputMethodManager.hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}
			}
		});
		searchFriends.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Applies the same height fractions as the click handler, then enables focus, asks
				// for the keyboard and shows the cancel button.
				Display display = getActivity().getWindowManager()
						.getDefaultDisplay();
				@SuppressWarnings("deprecation")
				int height = display.getHeight();
				search_contactfriend_layout
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, height / 10));
				back_layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height / 18));
				searchheaderlayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, height / 17));

				searchFriends.setFocusableInTouchMode(true);
				inputMethodManager.showSoftInput(searchFriends,
						InputMethodManager.SHOW_IMPLICIT);
				cancelContactSearch.setVisibility(View.VISIBLE);

				// Returning false leaves the touch unconsumed, so the text view still handles it
				// normally, for focus, cursor placement and the click listener.
				return false;
			}
		});

		backSearchFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back has three targets: Spread the Word with a parent tag, the village screen,
				// or a fresh personal network activity.
				if ("spreadfragment".equals(searchParentFragment)) {

					// Maps the stored trace to the parent name that SpreadTheWordFragment expects.
					// A missing or unknown trace leaves the bundle empty.
					String backTrace = spref.getString("spreadbacktrace", null);
					Bundle bundle = new Bundle();
					SpreadTheWordFragment spreadWord = new SpreadTheWordFragment();

					if ("lassyhomescreen".equals(backTrace)) {

						bundle.putString("spreadwordparentfragment",
								"homescreenfragment");

					} else if ("personalnetworkhomescreen".equals(backTrace)) {

						bundle.putString("spreadwordparentfragment",
								"personalnetworkfragment");
					} else if ("networkscreen".equals(backTrace)) {
						bundle.putString("spreadwordparentfragment",
								"networkscreenfragment");
					}

					spreadWord.setArguments(bundle);
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.content_layout_appnowactive, spreadWord);
					// Putting the transaction on the back stack lets system back return to this
					// search screen.
					fragmentTransaction.addToBackStack("Spread");
					fragmentTransaction.commit();

				} else if ("networkfragment".equals(searchParentFragment)) {
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.content_layout_appnowactive,
							new VillageMainFragment());
					fragmentTransaction.addToBackStack("VillageFragment");
					fragmentTransaction.commit();
				} else {
					displayPersonalNetworkContactScreen();

				}

			}

		});

		// Done navigates exactly as Back does, with the same three targets chosen by the same
		// argument.
		searchFriendDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("spreadfragment".equals(searchParentFragment)) {

					String backTrace = spref.getString("spreadbacktrace", null);
					Bundle bundle = new Bundle();
					SpreadTheWordFragment spreadWord = new SpreadTheWordFragment();

					if ("lassyhomescreen".equals(backTrace)) {

						bundle.putString("spreadwordparentfragment",
								"homescreenfragment");

					} else if ("personalnetworkhomescreen".equals(backTrace)) {

						bundle.putString("spreadwordparentfragment",
								"personalnetworkfragment");
					} else if ("networkscreen".equals(backTrace)) {
						bundle.putString("spreadwordparentfragment",
								"networkscreenfragment");
					}

					spreadWord.setArguments(bundle);
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.content_layout_appnowactive, spreadWord);
					fragmentTransaction.addToBackStack("Spread");
					fragmentTransaction.commit();

				} else if ("networkfragment".equals(searchParentFragment)) {
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(
							R.id.content_layout_appnowactive,
							new VillageMainFragment());
					fragmentTransaction.addToBackStack("VillageFragment");
					fragmentTransaction.commit();
				} else {

					displayPersonalNetworkContactScreen();

				}
			}
		});

		// Non-cancelable, so the user waits until one of the response callbacks dismisses it.
		progressDialog = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		// Starts a fresh load each time the view is created.
		getContactFriend();

		return v;
	}

	/**
	 * Returns null before any view has been created, and after the most recent instance's view has
	 * been destroyed.
	 */
	public static SearchContactFriendFragment getInstance() {
		return instance;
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
		// Clears the reference only if it still points at this instance, so a newer instance's
		// registration is not wiped out.
		if (instance == this) {
			instance = null;
		}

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
	 * Sends the stored user id and access token, either of which may be null if it was never
	 * saved. The result arrives through a GetInviteContactListener wrapped together with the
	 * activity.
	 */
	public void getContactFriend() {

		// The fireResponse and fireResponseError callbacks each dismiss it.
		progressDialog.show();
		EvrelorRestServices service = EvrelorRestServices.service;

		String accessToken = spref.getString("accessTokenVillager", null);

		String userID = spref.getString("userID", null);

		GetContactFriendRequest getContactFriendRequest = new GetContactFriendRequest();
		getContactFriendRequest.userID = userID;
		getContactFriendRequest.accessToken = accessToken;

		class GetInviteContactListener implements RequestResultListener {

			@Override
			public void fireResponse(RestResponse response) {

				GetContactFriendResponse getContactFriendResponse = (GetContactFriendResponse) response.data;
				ArrayList<String> name = new ArrayList<String>();
				ArrayList<String> phone = new ArrayList<String>();
				ArrayList<String> invitedOn = new ArrayList<String>();
				ArrayList<String> isOnPersonalNETWORK = new ArrayList<String>();
				ArrayList<String> contactUserId = new ArrayList<String>();
				ArrayList<String> isrecommendedContactName = new ArrayList<String>();
				ArrayList<String> haserror = new ArrayList<String>();
				// Cleared first so that a repeated load does not duplicate rows.
				arraylist.clear();

				// When success is false, no rows are built and only the dialog is dismissed.
				// Whatever was bound earlier stays on screen.
				if (getContactFriendResponse.success) {

					for (Data data : getContactFriendResponse.data) {

						// Keeps only contacts that are neither invited nor on the personal
						// network. As a result, the invitedOn and isOnPersonalNETWORK lists hold
						// nothing but nulls.
						if (data.invitedOn == null
								&& data.isOnPersonalNetwork == null) {

							name.add(data.name);
							phone.add(data.phone);
							invitedOn.add(data.invitedOn);
							isOnPersonalNETWORK.add(data.isOnPersonalNetwork);
							contactUserId.add(data.contactUserId);
							isrecommendedContactName
									.add(data.isRecommendedContactName);
							haserror.add(data.hasError);

						}
					}

					// The seven lists are parallel, so index i across all of them forms one
					// contact. Three kept entries produce three ContactData rows.
					if (name.size() > 0) {

						for (int i = 0; i < name.size(); i++) {
							ContactData contactFriends = new ContactData(
									name.get(i), phone.get(i),
									invitedOn.get(i),
									isOnPersonalNETWORK.get(i),
									contactUserId.get(i),
									isrecommendedContactName.get(i),
									haserror.get(i));

							arraylist.add(contactFriends);

						}

					}

					// Sorts the rows case-insensitively by name, so "bob", "Alice", "carl" becomes
					// Alice, bob, carl. The parallel lists keep the response order.
					Collections.sort(arraylist, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {

							ContactData contactFriends1 = (ContactData) o1;
							ContactData contactFriends2 = (ContactData) o2;

							return contactFriends1.getName()
									.compareToIgnoreCase(
											contactFriends2.getName());
						}
					});

					String fbid = spref.getString("userFacebookID", null);
					String facebookHandleToken = spref.getString(
							"userFacebookAccessToken", null);

					// The branches are checked in order: a stored JsonId wins, then Facebook
					// credentials, then the local list alone.
					String jsonId = spref.getString("JsonId", null);

					if (jsonId != null) {

						String searchContactFragment = "searchcontactfragment";

						// Passes the filtered but unsorted parallel lists, tagged with this
						// screen's name. This requires VillageMainFragment.getInstance() to be
						// non-null at this point.
						VillageMainFragment.getInstance().getData(spref,
								searchContactFragment, name, phone, invitedOn,
								isOnPersonalNETWORK, contactUserId,
								isrecommendedContactName, haserror);

					} else if (fbid != null && facebookHandleToken != null) {

						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity());

						String idJson = sharedPrefs.getString(
								"IdObject", null);

						// The preference holds a JSON array of strings. Without it, only the phone
						// contacts are shown.
						if (idJson != null) {
							Gson gsonFacebookId = new Gson();

							Type typeFacebook = new TypeToken<ArrayList<String>>() {
							}.getType();
							ArrayList<String> friendsId = gsonFacebookId.fromJson(
									idJson, typeFacebook);
							// Turn the stored id list into a comma-separated string
							String csv = friendsId.toString()
									.replace("[", "")
									.replace("]", "")
									.replace(", ", ",");
							// For a stored ["11","22"], toString gives "[11, 22]" and the
							// replacements give "11,22". The Facebook response then adds rows and
							// calls showContacts.
							getUserdata(csv);

						} else {
							showContacts();
						}

					} else if (arraylist.size() > 0) {

						// No Facebook path applies, so the rows are bound straight away.
						searchFriends(arraylist);

					} else {
						System.out.println("hi get activity" + getActivity()
								+ " " + listview);
						if (getActivity() != null) {

							// The empty-message view is looked up in the activity's layout, not in
							// this fragment's inflated view.
							listview.setEmptyView(getActivity().findViewById(
									R.id.no_searchcontact_msg));
						}

					}

				}

				// Runs after every branch. In the Facebook branch it dismisses the dialog while
				// that second request is still pending.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}

			@Override
			public void fireResponseError(RestError error) {
				// On error arraylist is left untouched, and nothing is rebound.
				progressDialog.dismiss();

				Toast.makeText(getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();

			}

		}

		RequestResultListener requestResultListenerInviteContact = new UIThreadResultTransferListener<>(
				getActivity(), new GetInviteContactListener());
		service.getInviteContact(getContactFriendRequest,
				requestResultListenerInviteContact);

	}

	/**
	 * Builds an adapter over the given list, the parent tag and the dialog. It then attaches a
	 * watcher that filters the adapter on every edit of the search field.
	 */
	private void searchFriends(ArrayList arraylist) {
		if (getActivity() != null) {

			final SyncContactFriendList listAdapter = new SyncContactFriendList(
					getActivity(), arraylist, searchParentFragment,
					progressDialog);
			listview.setAdapter(listAdapter);

			searchFriends.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The text is lowercased with the default locale, so typing "Al" filters with
					// "al". What counts as a match is decided by the adapter's filter.
					String text = searchFriends.getText().toString()
							.toLowerCase(Locale.getDefault());
					boolean filter = listAdapter.filter(text);
					// A false result swaps in the no-result message as the list's empty view.
					if (!filter) {

						listview.setEmptyView(getActivity().findViewById(
								R.id.no_contactsearch_result));
					}
					// The cancel button is visible only while the search text is non-empty.
					if (text.equals("")) {
						cancelContactSearch.setVisibility(View.GONE);
					} else {
						cancelContactSearch.setVisibility(View.VISIBLE);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

		}

	}

	/**
	 * Restarts MainViewPagerActivity with an extra telling it the caller was this search screen.
	 * NEW_TASK together with CLEAR_TASK clears the existing task, so this activity and fragment
	 * are removed.
	 */
	public void displayPersonalNetworkContactScreen() {

		Intent personalNetworkView = new Intent(getActivity(),
				MainViewPagerActivity.class);
		personalNetworkView
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Bundle b = new Bundle();
		b.putString("parentactivity", "searchcontact");
		personalNetworkView.putExtras(b);
		startActivity(personalNetworkView);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	/**
	 * Asks the service for the Facebook friends matching the comma-separated ids, under the
	 * "getfacebookfriendsnotinvillage" action. The ids travel as the Gson-serialised
	 * FacebookFriendRequest in the payload. The response appends rows to arraylist and then calls
	 * showContacts.
	 */
	public void getUserdata(String csv) {

		String accessToken = spref.getString("accessTokenVillager", null);

		String userID = spref.getString("userID", null);

		GetDataStuffRequest getDatastuffrequest = new GetDataStuffRequest();
		getDatastuffrequest.userID = userID;
		getDatastuffrequest.accessToken = accessToken;
		getDatastuffrequest.action = "getfacebookfriendsnotinvillage";

		Gson gson = new Gson();

		FacebookFriendRequest facebookIdRequest = new FacebookFriendRequest();
		facebookIdRequest.fbids = csv;
		String idString = gson.toJson(facebookIdRequest);

		getDatastuffrequest.payload = idString;

		class GetFacebookFriendListener implements RequestResultListener {

			@Override
			public void fireResponse(RestResponse response) {
				GetDataStuffResponse getDataStuffResponse = (GetDataStuffResponse) response.data;
				// When success is false only the contacts are shown, and the progress dialog is not
				// touched here because the first response already dismissed it.
				if (getDataStuffResponse.success) {

					if (getDataStuffResponse.success
							&& getDataStuffResponse.datastuff.size() > 0) {

						ArrayList<String> name = new ArrayList<String>();
						ArrayList<String> id = new ArrayList<String>();
						ArrayList<String> phone = new ArrayList<String>();
						ArrayList<String> invitedOn = new ArrayList<String>();
						ArrayList<String> isOnPersonalNETWORK = new ArrayList<String>();
						ArrayList<String> isrecommended = new ArrayList<String>();
						ArrayList<String> haserror = new ArrayList<String>();

						ArrayList<FacebookUserData> contactFacebookFriends = new ArrayList<FacebookUserData>();

						// Each returned entry keeps only its name, photo and _id. The other three
						// constructor slots are null.
						for (DataStuff data : getDataStuffResponse.datastuff) {

							FacebookUserData facebookUserData = new FacebookUserData(
									data.name, data.photo, data._id, null,
									null, null, null);
							contactFacebookFriends.add(facebookUserData);

						}

						// Sorts the friends by name before they are copied into the parallel
						// lists.
						Collections.sort(contactFacebookFriends,
								new Comparator() {
									@Override
									public int compare(Object o1, Object o2) {

										FacebookUserData frdlist1 = (FacebookUserData) o1;
										FacebookUserData frdlist2 = (FacebookUserData) o2;

										return frdlist1.getName()
												.compareToIgnoreCase(
														frdlist2.getName());
									}
								});

						// Only the name and the contact id carry values for Facebook rows; phone,
						// invitation, network, recommendation and error fields are null.
						for (FacebookUserData facebookFriendList : contactFacebookFriends) {

							name.add(facebookFriendList.getName());
							phone.add(null);
							invitedOn.add(null);
							isOnPersonalNETWORK.add(null);
							isrecommended.add(null);
							haserror.add(null);

							id.add(facebookFriendList.getContactID());

						}

						if (name.size() > 0) {

							for (int i = 0; i < name.size(); i++) {
								ContactData facebookContactFriends = new ContactData(
										name.get(i), phone.get(i),
										invitedOn.get(i),
										isOnPersonalNETWORK.get(i),
										id.get(i), isrecommended.get(i),
										haserror.get(i));

								// Friend rows are appended after the existing contact rows.
								arraylist.add(facebookContactFriends);

							}
							// Re-sorting mixes both sources alphabetically. Contacts "Bea" and
							// "Dan" plus friend "Cy" give Bea, Cy, Dan.
							Collections.sort(arraylist, new Comparator() {
								@Override
								public int compare(Object o1, Object o2) {

									ContactData contactFriends1 = (ContactData) o1;
									ContactData contactFriends2 = (ContactData) o2;

									return contactFriends1.getName()
											.compareToIgnoreCase(
													contactFriends2.getName());
								}
							});

						}

					}

				}

				// Reached even when the friend list came back empty or unsuccessful, so the
				// contacts alone are still shown.
				showContacts();

			}

			@Override
			public void fireResponseError(RestError error) {

				// Unlike the first request's error path, this one does not touch the dialog, which
				// was already dismissed.
				Toast.makeText(getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
				// The contacts fetched before are still shown.
				showContacts();
			}

		}

		RequestResultListener requestResultFacebookFriend = new UIThreadResultTransferListener<>(
				getActivity(), new GetFacebookFriendListener());
		EvrelorRestServices service = EvrelorRestServices.service;
		service.getDatastuff(getDatastuffrequest, requestResultFacebookFriend);

	}

	/**
	 * Binds and enables filtering when there are rows. Otherwise it shows the empty message, but
	 * only while attached to an activity.
	 */
	private void showContacts() {
		if (arraylist.size() > 0) {
			searchFriends(arraylist);
		} else if (getActivity() != null) {
			listview.setEmptyView(getActivity().findViewById(
					R.id.no_searchcontact_msg));
		}
	}
}
