/*
 * Lists the contacts stored in the local database and filters them as the user types. onCreateView
 * wires the search field and the two cancel controls, then getContactFriend copies every Contact
 * into ContactData. searchFriends binds those entries to a ListViewAdapter and re-filters on each
 * text change. An empty database shows the no-contact view, and a search with no match switches
 * the list's empty view to the no-result view.
 */
package com.evrelor;

import android.app.Fragment;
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

import com.evrelor.database.Contact;
import com.evrelor.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InviteContactFriendFragment extends Fragment{

	private ListView listview = null;
	private TextView cancelSearchText, cancelInviteFriend;
	private AutoCompleteTextView searchFriends;
	/**
	 * The list is never cleared before getContactFriend fills it, so it grows across calls.
	 */
	private ArrayList<ContactData> arraylist = new ArrayList<ContactData>();
	SharedPreferences spref;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.invite_contact_friend, container, false);

		this.spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);

		listview = (ListView) v.findViewById(R.id.contact_list_view);
		searchFriends = (AutoCompleteTextView) v.findViewById(R.id.search_friends);
		cancelSearchText = (TextView) v.findViewById(R.id.cancel_search);
		cancelInviteFriend = (TextView) v.findViewById(R.id.cancel_invite_friend);

		searchFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Touching the field makes it focusable in touch mode; cancelInviteFriend later
				// turns focus off with setFocusable(false).
				searchFriends.setFocusableInTouchMode(true);
			}
		});

		cancelSearchText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text also fires onTextChanged with an empty string, which hides
				// this control again.
				cancelSearchText.setVisibility(View.GONE);
				searchFriends.setText(""); 
				searchFriends.clearFocus();
			}
		});
		
		cancelInviteFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchFriends.setFocusable(false);
				searchFriends.clearFocus();
				// Returns to the back-stack entry named "My Village clicked" and keeps that entry.
				getFragmentManager().popBackStack("My Village clicked", 0);
			}
		});
		getContactFriend(spref, v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The progress dialog belongs to the VillagerFragment singleton and is closed once the
		// list is ready.
		VillagerFragment.getInstance().pb.dismiss();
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

	public void getContactFriend(SharedPreferences spref, View v) {
		DatabaseHelper db = new DatabaseHelper(getActivity());
		List<Contact> contactList = db.getAllContacts();
		// With no contacts no adapter is set and the list shows the no_contact_msg view instead.
		if (contactList.size() > 0) {
			for (int i = 0; i < contactList.size(); i++) {
				ContactData contactData = new ContactData(contactList.get(i).getName(), contactList.get(i).getID(), contactList.get(i).getPhoneNumber(), contactList.get(i).getEmail(), contactList.get(i).getSecNumber(), contactList.get(i).getSecEmail());
				arraylist.add(contactData);
			}
			searchFriends(arraylist);
		} else {
			listview.setEmptyView(v.findViewById(R.id.no_contact_msg));
		}
	}

	private void searchFriends(ArrayList arraylist) {
		final ListViewAdapter listAdapter = new ListViewAdapter(getActivity(), arraylist);
		listview.setAdapter(listAdapter);

		searchFriends.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The query is lower-cased with the default locale before it is handed to the
				// adapter; filter returns whether any entry matched.
				String text = searchFriends.getText().toString().toLowerCase(Locale.getDefault());
				boolean matched = listAdapter.filter(text);

				if (!matched) {
					// The list is found through the activity's view tree, so the fragment must be
					// attached when text changes.
					ListView listview = (ListView) getActivity().findViewById(R.id.contact_list_view);
					listview.setEmptyView(getActivity().findViewById(R.id.no_search_result));
				}

				// The cancel control is shown only while the query is non-empty.
				if("".equals(text)) {
					cancelSearchText.setVisibility(View.GONE);  
				} else {
					cancelSearchText.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
