/*
 * Shows the user's village: a count and a list of villagers and pending invites fetched with
 * getvillagehood, plus buttons to go back, invite contacts or spread the word. onCreateView stores
 * the fragment in a static field, builds the progress dialog and then calls getVillageInfo, which
 * needs that dialog. The dialog pb is shown before each fetch or invite. It is dismissed here only
 * on error or an empty list; otherwise it is handed to the list adapter or left for the invite
 * screen. The other screens open in the same content area on the back stack.
 */
package com.evrelor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.util.ArrayList;

/**
 * "My village": the user's villagers and pending invites (CustomVillageList), the way to invite
 * the phone's contacts (InviteContactFriendFragment) and "spread the word".
 */
public class VillagerFragment extends Fragment {

	/**
	 * Set in each onCreateView and never cleared here, so it refers to the fragment whose view was
	 * made last.
	 */
	private static VillagerFragment instance;
	ProgressDialog pb;
	private SharedPreferences spref;
	private TextView villagerCount;
	private ListView listView;

	public static VillagerFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.villager_fragment, container, false);
		instance = this;
		// The same preferences file supplies the session ids and takes the spread-the-word back
		// trace.
		spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		villagerCount = (TextView) v.findViewById(R.id.villager_count);
		listView = (ListView) v.findViewById(R.id.villager_listview);
		// A placeholder until the server answers; without a "villagercount" argument the
		// concatenation prints "null in my village".
		villagerCount.setText(getArguments().getString("villagercount") + " in my village");

		v.findViewById(R.id.villager_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns to whatever fragment was shown before this one.
				getFragmentManager().popBackStack();
			}
		});
		v.findViewById(R.id.villager_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The invite screen reads the phone's contacts from the database, then dismisses pb.
				pb.show();
				open(new InviteContactFriendFragment(), new Bundle(), "InviteContactFriend");
			}
		});
		v.findViewById(R.id.villager_spread_word).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Committed synchronously, so the value is stored before the next fragment is
				// opened.
				spref.edit().putString("spreadbacktrace", "personalnetworkhomescreen").commit();
				Bundle bundle = new Bundle();
				bundle.putString("spreadwordparentfragment", "personalnetworkfragment");
				open(new SpreadTheWordFragment(), bundle, "Spread");
			}
		});

		// Built before getVillageInfo runs, because that method calls pb.show().
		pb = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Loading...");
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);
		getVillageInfo();
		return v;
	}

	/**
	 * Replaces the main content area and puts the step on the back stack under the given name, so
	 * Back returns to this fragment.
	 */
	private void open(Fragment fragment, Bundle bundle, String name) {
		fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, fragment);
		fragmentTransaction.addToBackStack(name);
		fragmentTransaction.commit();
	}

	/** Lists the villagers (getvillagehood); a pending invite has no vid and its mobile as status. */
	public void getVillageInfo() {
		// Shown for the whole fetch; the listener below decides when it goes away.
		pb.show();
		GetVillageHoodRequest request = new GetVillageHoodRequest();
		request.userID = spref.getString("userID", null);
		request.accessToken = spref.getString("accessTokenVillager", null);

		class GetVillagerData implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				GetVillageHoodResponse r = (GetVillageHoodResponse) response.data;
				ArrayList<String> name = new ArrayList<String>();
				ArrayList<String> vid = new ArrayList<String>();
				ArrayList<String> status = new ArrayList<String>();
				int villagers = 0;
				// The three lists are filled in step, so index i of each describes the same row.
				for (VillagerRequest villager : r.villagers) {
					name.add(villager.name);
					vid.add(villager.vid);
					status.add(villager.status);
					// Only entries with a vid are counted: 3 villagers and 2 pending invites give
					// "3 in my village" over 5 rows.
					villagers += villager.vid != null ? 1 : 0;
				}
				villagerCount.setText(villagers + " in my village");
				// The adapter gets pb along with the rows, so it is left showing here.
				listView.setAdapter(new CustomVillageList(getActivity(), name, vid, status, spref, pb));
				// With no rows, dismissing is done here instead.
				if (name.isEmpty()) {
					pb.dismiss();
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				// On a failed fetch, the dialog closes and the list keeps its previous adapter.
				pb.dismiss();
				Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
		// The result is handed through a listener bound to the current activity.
		EvrelorRestServices.service.getvillagehoodRequest(request,
				new UIThreadResultTransferListener<>(getActivity(), new GetVillagerData()));
	}
}
