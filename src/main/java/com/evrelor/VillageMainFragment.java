/*
 * Each time the view is created, it shows a progress dialog and fires three independent requests:
 * the village counts, the contact sync followed by the contact list, and the Facebook friends when
 * Facebook ids are stored. Each reply fills its own views on the UI thread. The contact reply
 * builds the SyncContactFriendList rows and re-enables the activity's four tabs, which
 * RunningVillageActivity disabled when the tab opened. Search, spread the word and expand village
 * replace this screen in content_layout_appnowactive under their own back-stack names. The static
 * getInstance() and the public getVillageCount() let other code reach the latest instance and
 * refresh its counts.
 */
package com.evrelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrelor.database.Contact;
import com.evrelor.database.DatabaseHelper;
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
import com.evrelor.service.json.SyncContactFriendRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The village tab: the counts of the user's village, the user's contacts with their add and invite
 * buttons, the Facebook friends not yet in the village, the search box, "spread the word" and the
 * way to ExpandYourVillage. On open it syncs the phone's contacts first.
 */
public class VillageMainFragment extends Fragment {

	/**
	 * Overwritten in each onCreateView; holds the latest instance and is never cleared here.
	 */
	private static VillageMainFragment instance;
	/** Set by the lists after an add: the next getVillageCount() also lists the Facebook friends again. */
	public boolean isFacebook;

	/**
	 * The named preferences holding userID and accessTokenVillager; the Facebook ids live in the
	 * default preferences instead.
	 */
	private SharedPreferences spref;
	/**
	 * Passed to both list adapters as a constructor argument.
	 */
	private ProgressDialog pb;
	private TextView myVillageCount, otherVillageCount, avgVillageCount;
	private ListView contactList, facebookList;
	/**
	 * These are the activity's tab buttons, not this fragment's views.
	 */
	private Button homeButton, villageButton, escalateButton, childrenButton;

	public static VillageMainFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.village_main, container, false);
		instance = this;
		spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		myVillageCount = (TextView) v.findViewById(R.id.my_village_count);
		otherVillageCount = (TextView) v.findViewById(R.id.other_village_count);
		avgVillageCount = (TextView) v.findViewById(R.id.avg_village_count);
		contactList = (ListView) v.findViewById(R.id.network_contact_listview);
		facebookList = (ListView) v.findViewById(R.id.network_facebook_listview);
		contactList.setEmptyView(v.findViewById(R.id.no_network_contacts));

		final AutoCompleteTextView search = (AutoCompleteTextView) v.findViewById(R.id.network_search_contactfriends);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("spreadfragment", "networkfragment");
				open(new SearchContactFriendFragment(), bundle, "Invite");
			}
		});
		v.findViewById(R.id.network_spread_word).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// commit() stores the value synchronously before the spread screen is opened.
				spref.edit().putString("spreadbacktrace", "networkscreen").commit();
				Bundle bundle = new Bundle();
				bundle.putString("spreadwordparentfragment", "networkscreenfragment");
				open(new SpreadTheWordFragment(), bundle, "Spread");
			}
		});
		v.findViewById(R.id.network_expand_village).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ExpandYourVillage gets an empty Bundle, since open() sets arguments on every
				// screen.
				open(new ExpandYourVillage(), new Bundle(), "ExpandYourVillage");
			}
		});

		pb = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Loading...");
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);
		// Only the contact callbacks here dismiss it; the counts and Facebook callbacks leave it
		// as it is.
		pb.show();
		// The three requests do not wait for each other, so their replies can arrive in any order.
		getVillageCount();
		syncContacts(getActivity(), spref, new UIThreadResultTransferListener<>(getActivity(), new ContactsListener()));
		getFacebookFriends();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Found through getActivity() once the activity has its views, so enable() can reach them.
		homeButton = (Button) getActivity().findViewById(R.id.page0);
		villageButton = (Button) getActivity().findViewById(R.id.page1);
		escalateButton = (Button) getActivity().findViewById(R.id.page2);
		childrenButton = (Button) getActivity().findViewById(R.id.page3);
	}

	/**
	 * Like PersonalNetworkViewPagerFragment.open, but with this fragment's own FragmentManager.
	 */
	private void open(Fragment fragment, Bundle bundle, String name) {
		fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, fragment);
		fragmentTransaction.addToBackStack(name);
		fragmentTransaction.commit();
	}

	/**
	 * Called from both contact callbacks, so the tabs come back whether the load worked or failed.
	 */
	private void enable() {
		homeButton.setEnabled(true);
		villageButton.setEnabled(true);
		escalateButton.setEnabled(true);
		childrenButton.setEnabled(true);
	}

	/**
	 * Adds the phone's contacts to the local database (DatabaseHelper.addContact), sends those it
	 * found new or changed (userscontactssync), then asks for the user's contacts (userscontacts).
	 */
	static void syncContacts(Activity activity, SharedPreferences spref, final RequestResultListener contactsListener) {
		// The database work below runs on the caller's thread before any request is sent.
		DatabaseHelper db = new DatabaseHelper(activity);
		List<String> known = new ArrayList<String>();
		// When isContactAdd is missing or true, known stays empty, so every stored contact counts
		// as changed and is sent. Otherwise the getSecEmail() values stored before this sync
		// become known.
		if (!spref.getBoolean("isContactAdd", true)) {
			for (Contact contact : db.getAllContacts()) {
				known.add(contact.getSecEmail());
			}
		}
		db.addContact(activity, spref);
		ArrayList<Contact> changed = new ArrayList<Contact>();
		// Contacts are compared by getSecEmail() before and after addContact. Example: known holds
		// a and b, and the table afterwards holds a, b and c, so only c is sent.
		for (Contact contact : db.getAllContacts()) {
			if (!known.contains(contact.getSecEmail())) {
				changed.add(contact);
			}
		}
		final EvrelorRestServices svc = EvrelorRestServices.service;
		final GetContactFriendRequest contactsRequest = new GetContactFriendRequest();
		contactsRequest.userID = spref.getString("userID", null);
		contactsRequest.accessToken = spref.getString("accessTokenVillager", null);
		// With nothing new, the sync request is skipped and the list is asked for directly with
		// the same listener.
		if (changed.isEmpty()) {
			svc.getInviteContact(contactsRequest, contactsListener);
			return;
		}
		SyncContactFriendRequest request = new SyncContactFriendRequest();
		request.userID = contactsRequest.userID;
		request.accessToken = contactsRequest.accessToken;
		// The changed contacts go as one JSON array string that Gson builds from the Contact
		// objects.
		request.contacts = new Gson().toJson(changed);
		// The sync reply is wrapped for the UI thread and its data is ignored; it only chains the
		// list request.
		svc.syncDatabaseContact(request, new UIThreadResultTransferListener<>(activity, new RequestResultListener() {
			@Override
			public void fireResponse(RestResponse response) {
				// contactsListener is passed on unwrapped, so callers wrap it themselves, as both
				// callers in this document do.
				svc.getInviteContact(contactsRequest, contactsListener);
			}

			@Override
			public void fireResponseError(RestError error) {
				// A sync failure reaches the caller's listener as if the list request had failed,
				// and the list is never requested.
				contactsListener.fireResponseError(error);
			}
		}));
	}

	/**
	 * Handles the list reply for the village tab; NewInviteContactFriendFragment uses its own
	 * listener with the same filter.
	 */
	class ContactsListener implements RequestResultListener {
		@Override
		public void fireResponse(RestResponse response) {
			GetContactFriendResponse r = (GetContactFriendResponse) response.data;
			// Parallel lists: index i across all seven describes one contact, and getData relies
			// on that.
			ArrayList<String> name = new ArrayList<String>();
			ArrayList<String> phone = new ArrayList<String>();
			ArrayList<String> invitedOn = new ArrayList<String>();
			ArrayList<String> isOnPersonalNetwork = new ArrayList<String>();
			ArrayList<String> contactUserId = new ArrayList<String>();
			ArrayList<String> isRecommendedContactName = new ArrayList<String>();
			ArrayList<String> hasError = new ArrayList<String>();
			// Only contacts not yet invited nor in the village get a button, as in the search.
			for (Data data : r.data) {
				if (data.invitedOn == null && data.isOnPersonalNetwork == null) {
					name.add(data.name);
					phone.add(data.phone);
					// Given the filter above, invitedOn and isOnPersonalNetwork are always null
					// for the rows that are kept.
					invitedOn.add(data.invitedOn);
					isOnPersonalNetwork.add(data.isOnPersonalNetwork);
					contactUserId.add(data.contactUserId);
					isRecommendedContactName.add(data.isRecommendedContactName);
					hasError.add(data.hasError);
				}
			}
			getData(spref, "networkfragment", name, phone, invitedOn, isOnPersonalNetwork, contactUserId,
					isRecommendedContactName, hasError);
			// With at least one row the dialog is not dismissed here; the adapter was given pb.
			if (name.isEmpty()) {
				pb.dismiss();
			}
			enable();
		}

		@Override
		public void fireResponseError(RestError error) {
			pb.dismiss();
			enable();
			Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns the contact lists into the rows SyncContactFriendList shows (sorted by name), with the
	 * caller's tag, and shows them in the village's contact list.
	 */
	public ArrayList<ContactData> getData(SharedPreferences spref, String tag, ArrayList<String> name,
			ArrayList<String> phone, ArrayList<String> invitedOn, ArrayList<String> isOnPersonalNetwork,
			ArrayList<String> contactUserId, ArrayList<String> isRecommendedContactName, ArrayList<String> hasError) {
		// One row per index, so all seven lists need the same length or get(i) throws
		// IndexOutOfBoundsException.
		ArrayList<ContactData> rows = new ArrayList<ContactData>();
		for (int i = 0; i < name.size(); i++) {
			rows.add(new ContactData(name.get(i), phone.get(i), invitedOn.get(i), isOnPersonalNetwork.get(i),
					contactUserId.get(i), isRecommendedContactName.get(i), hasError.get(i)));
		}
		// Case-insensitive, so "alice" comes before "Bob".
		Collections.sort(rows, new Comparator<ContactData>() {
			@Override
			public int compare(ContactData first, ContactData second) {
				return first.getName().compareToIgnoreCase(second.getName());
			}
		});
		// A reply can arrive after the fragment is detached, when getActivity() is null; then no
		// adapter is set, but the rows are still returned.
		if (getActivity() != null) {
			contactList.setAdapter(new SyncContactFriendList(getActivity(), rows, tag, pb));
		}
		return rows;
	}

	/** Asks the counts again (getdatastuff "getvillagesize") and shows them. */
	public void getVillageCount() {
		GetDataStuffRequest request = new GetDataStuffRequest();
		request.userID = spref.getString("userID", null);
		request.accessToken = spref.getString("accessTokenVillager", null);
		request.action = "getvillagesize";
		class VillageSizeListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				// The reply must hold at least one datastuff entry; only the first one is read.
				DataStuff size = ((GetDataStuffResponse) response.data).datastuff.get(0);
				// Each count sits on its own line above its label; for example, a size of 12 shows
				// as 12 with "in my village" beneath it.
				myVillageCount.setText(size.getMyVillageSize() + "\nin my village");
				otherVillageCount.setText(size.myOtherVillageSize + "\nvillages joined");
				avgVillageCount.setText(size.AvgVillageSize + "\naverage village");
			}

			@Override
			public void fireResponseError(RestError error) {
				// On error only the village count shows the placeholder; the other two counts keep
				// their text.
				myVillageCount.setText("--\nin my village");
			}
		}
		EvrelorRestServices.service.getDatastuff(request,
				new UIThreadResultTransferListener<>(getActivity(), new VillageSizeListener()));
		// The flag is cleared before the call, so each time it is set leads to exactly one
		// Facebook refresh.
		if (isFacebook) {
			isFacebook = false;
			getFacebookFriends();
		}
	}

	/** With Facebook ids stored, the friends not yet in the village (getfacebookfriendsnotinvillage). */
	private void getFacebookFriends() {
		// The ids come from the default preferences, not from spref; without them the Facebook
		// list is hidden and no request is sent.
		String ids = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("IdObject", null);
		if (ids == null) {
			facebookList.setVisibility(View.GONE);
			return;
		}
		// IdObject holds a JSON array of strings.
		ArrayList<String> friendsId = new Gson().fromJson(ids, new TypeToken<ArrayList<String>>() {
		}.getType());
		FacebookFriendRequest facebookRequest = new FacebookFriendRequest();
		// ArrayList.toString gives the bracketed form with comma-space separators. Example: ids 1
		// and 2 print as [1, 2], which becomes 1,2 for fbids.
		facebookRequest.fbids = friendsId.toString().replace("[", "").replace("]", "").replace(", ", ",");
		GetDataStuffRequest request = new GetDataStuffRequest();
		request.userID = spref.getString("userID", null);
		request.accessToken = spref.getString("accessTokenVillager", null);
		request.action = "getfacebookfriendsnotinvillage";
		request.payload = new Gson().toJson(facebookRequest);
		class FacebookFriendListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				ArrayList<String> name = new ArrayList<String>();
				ArrayList<String> photo = new ArrayList<String>();
				ArrayList<String> id = new ArrayList<String>();
				// The same all-null list fills two adapter parameters; it has one entry per
				// friend, so the indexes line up.
				ArrayList<String> none = new ArrayList<String>();
				for (DataStuff friend : ((GetDataStuffResponse) response.data).datastuff) {
					name.add(friend.name);
					photo.add(friend.photo);
					id.add(friend._id);
					none.add(null);
				}
				// Hidden when the reply lists no friends.
				facebookList.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
				if (getActivity() != null) {
					// Same detached-fragment check as in getData.
					facebookList.setAdapter(new FacebookFriendCustomList(getActivity(), name, photo, id, none, none, pb));
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				// On error the Facebook list is hidden rather than left showing stale rows.
				facebookList.setVisibility(View.GONE);
			}
		}
		EvrelorRestServices.service.getDatastuff(request,
				new UIThreadResultTransferListener<>(getActivity(), new FacebookFriendListener()));
	}
}
