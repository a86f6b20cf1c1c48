/*
 * Shows the personal-network step's fixed title and text. It also has two buttons that open the
 * contact search or the invite list over the pager. Both screens are opened with the hosting
 * activity's platform FragmentManager, not the support one that holds this page.
 */
package com.evrelor;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The onboarding's personal network page: searching the user's contacts and inviting them.
 */
public class PersonalNetworkViewPagerFragment extends Fragment {

	private static final String ARG_PAGE = "page";

	public static PersonalNetworkViewPagerFragment create(int pageNumber) {
		PersonalNetworkViewPagerFragment fragment = new PersonalNetworkViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pager_network_page, container, false);
		((TextView) v.findViewById(R.id.page_title)).setText(R.string.onboarding_network_title);
		((TextView) v.findViewById(R.id.page_text)).setText(R.string.onboarding_network_text);
		v.findViewById(R.id.page_search_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back and done of the search screen open the pager again on this page.
				Bundle bundle = new Bundle();
				bundle.putString("spreadfragment", "personalnetworkfragment");
				open(new SearchContactFriendFragment(), bundle, "Invite");
			}
		});
		v.findViewById(R.id.page_invite_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The invite list reads no arguments here, but an empty Bundle is still set so
				// open() treats both screens alike.
				open(new NewInviteContactFriendFragment(), new Bundle(), "NewInvite");
			}
		});
		return v;
	}

	/** The screens open over the pager, in the activity's content_layout_appnowactive. */
	private void open(android.app.Fragment fragment, Bundle bundle, String name) {
		// Arguments are set before the transaction, while the fragment is not yet added, as
		// setArguments requires.
		fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, fragment);
		// The back-stack name lets screens pop to this entry by name; Back from the opened screen
		// returns to the pager page.
		fragmentTransaction.addToBackStack(name);
		fragmentTransaction.commit();
	}
}
