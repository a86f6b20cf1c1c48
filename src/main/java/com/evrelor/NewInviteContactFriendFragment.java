/*
 * Loads the user's contacts through VillageMainFragment.syncContacts while a progress dialog
 * blocks the screen. From the reply it keeps only the entries with neither invitedOn nor
 * isOnPersonalNetwork set, sorts them by name ignoring case, and hands them to a
 * SyncContactFriendList adapter tagged invitefragment. The search box filters that adapter; when
 * nothing matches, the list's empty view switches to the no-result text. The static getInstance()
 * exposes the most recently created fragment. Callers set isInvite and call changeText() to
 * relabel Skip.
 */
package com.evrelor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.json.Data;
import com.evrelor.service.json.GetContactFriendResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The onboarding's invite list: the phone's contacts (synced first) with their add and invite
 * buttons and a search box. Its Skip turns into Done once someone was added or invited.
 */
public class NewInviteContactFriendFragment extends Fragment {

	/**
	 * Set in onCreateView, so it holds the latest created instance; it is null until the first
	 * view is made.
	 */
	private static NewInviteContactFriendFragment instance;
	/**
	 * Set from outside; changeText() reads it.
	 */
	public boolean isInvite;
	private TextView skip;
	private ListView listview;
	private AutoCompleteTextView searchFriends;
	private ProgressDialog pb;
	/**
	 * Filled once by the contacts reply and handed to the adapter itself.
	 */
	private final ArrayList<ContactData> arraylist = new ArrayList<ContactData>();

	public static NewInviteContactFriendFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.new_invite_contact_friend, container, false);
		instance = this;
		SharedPreferences spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		skip = (TextView) v.findViewById(R.id.invite_skip);
		listview = (ListView) v.findViewById(R.id.invite_contact_listview);
		searchFriends = (AutoCompleteTextView) v.findViewById(R.id.invite_search_contactfriends);
		listview.setEmptyView(v.findViewById(R.id.no_invite_contacts));
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});

		pb = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Loading...");
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);
		// Shown before the sync starts; both callbacks dismiss it, and it is also passed to the
		// adapter.
		pb.show();

		class ContactsListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				for (Data data : ((GetContactFriendResponse) response.data).data) {
					// A non-null value in either field excludes the contact, which leaves out
					// contacts already invited or already in the personal network.
					if (data.invitedOn == null && data.isOnPersonalNetwork == null) {
						arraylist.add(new ContactData(data.name, data.phone, data.invitedOn, data.isOnPersonalNetwork,
								data.contactUserId, data.isRecommendedContactName, data.hasError));
					}
				}
				// Case-insensitive, so "anna" sorts before "Bob".
				Collections.sort(arraylist, new Comparator<ContactData>() {
					@Override
					public int compare(ContactData first, ContactData second) {
						return first.getName().compareToIgnoreCase(second.getName());
					}
				});
				showContacts(v);
				pb.dismiss();
			}

			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
		// syncContacts may first upload new or changed phone contacts and only then ask for the
		// list; in both cases the reply reaches ContactsListener through the wrapper.
		VillageMainFragment.syncContacts(getActivity(), spref,
				new UIThreadResultTransferListener<>(getActivity(), new ContactsListener()));
		return v;
	}

	private void showContacts(final View v) {
		// The tag invitefragment is the counterpart of networkfragment, which the village tab's
		// getData passes.
		final SyncContactFriendList listAdapter = new SyncContactFriendList(getActivity(), arraylist, "invitefragment", pb);
		listview.setAdapter(listAdapter);
		searchFriends.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// filter returns false when no row matches; only then is the empty view changed
				// after onCreateView.
				if (!listAdapter.filter(s.toString().toLowerCase(Locale.getDefault()))) {
					listview.setEmptyView(v.findViewById(R.id.no_invite_search_result));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/** After the first add or invite, Skip becomes Done. */
	public void changeText() {
		// Unless isInvite was set first, the call leaves the label as it is.
		if (isInvite) {
			skip.setText("Done");
		}
	}
}
