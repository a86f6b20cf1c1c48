/*
 * Loads and shows the current user's list fetched with action "getchildren". The list is switched
 * to an empty-state layout when nothing comes back. onCreateView opens a non-cancelable progress
 * dialog and sends the request with the token and user ID from "com.evrelor.prefs". The result
 * arrives through UIThreadResultTransferListener. It stores the item count, fills a CustomList
 * into the activity's list view and wires row taps to AddChildFragment. The four navigation
 * buttons are looked up in onActivityCreated and re-enabled by enable() after a response or an
 * error.
 */
package com.evrelor;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.DataStuff;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ChildrenFragment extends Fragment {

	private Button btnAddOriginal;
	private LinearLayout original;
	private Button btnAddInitial;
	private RelativeLayout initial;
	/**
	 * Kept so that a tapped row position can be mapped back to its DataStuff item; replaced on
	 * each response.
	 */
	private List<DataStuff> lassylist;
	private ProgressDialog progressDialog;
	private SharedPreferences spref;
	private Button homeButton;
	private Button villageButton;
	private Button escalateButton;
	private Button childrenButton;

	public ChildrenFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);

		// Not cancelable by Back or outside taps, so it stays up until a result handler or
		// CustomList dismisses it.
		progressDialog = new ProgressDialog(getActivity(),
				ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// The request goes out before initial and original are assigned below. The handler reads
		// those fields, and the buttons set in onActivityCreated, so it relies on the response
		// arriving after both have run.
		fetchLassys();

		View v = inflater.inflate(R.layout.children_fragment, container, false);
		
		initial = (RelativeLayout) v.findViewById(R.id.initial);
		original = (LinearLayout) v.findViewById(R.id.original);
		new Util().getTracker(v,"page_load","LP_ChildrenView");

		btnAddOriginal = (Button) v.findViewById(R.id.btnAddChildOrignal);
		btnAddInitial = (Button) v.findViewById(R.id.btnAddChildInitial);

		btnAddOriginal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddChild();
			}
		});

		btnAddInitial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddChild();
			}
		});

		return v;
	}

	/**
	 * Opened from either add button with only the "zerostatescreen" key, so AddChildFragment gets
	 * no lassy fields this way.
	 */
	public void showAddChild() {
		Bundle bundle = new Bundle();
		AddChildFragment addChildFragment = new AddChildFragment();
		bundle.putString("zerostatescreen", "childrenzerostatescreen");
		addChildFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive,
				addChildFragment);
		fragmentTransaction.addToBackStack("AddChild");
		fragmentTransaction.commit();
	}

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

	
	private void fetchLassys() {
		progressDialog.show();
		final GetDataStuffRequest req = new GetDataStuffRequest();

		
		// Both values are null when the keys are absent from the prefs file.
		req.accessToken = spref.getString("accessTokenVillager", null);
		// The count goes to the default shared preferences, a different file from spref.
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		req.userID = spref.getString("userID", null);
		req.action = "getchildren";

		class GetLassysResultListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {

				// Assumes the service delivers a GetDataStuffResponse in response.data for this
				// request.
				final GetDataStuffResponse r = (GetDataStuffResponse) response.data;
			
																						
				lassylist = r.datastuff;
				SharedPreferences.Editor e = sharedPrefs.edit();
				// The size is read before success is checked, so datastuff must be non-null even
				// on a failed response. For example, three items store "childCount" as "3".
				String s = Integer.toString(r.datastuff.size());
				e.putString("childCount", s);

				e.commit();
				
				
				// The list layout is shown only for a successful, non-empty result; a failure or
				// an empty list shows the initial layout.
				if(r.success && r.datastuff.size() > 0){

					original.setVisibility(View.VISIBLE);
					initial.setVisibility(View.INVISIBLE);
					
					// Both lists are filled in datastuff order, so row position i in the adapter
					// is also lassylist index i.
					ArrayList<String> name = new ArrayList<String>();
					ArrayList<String> photo = new ArrayList<String>();
					for (final DataStuff lass : r.datastuff) {
					
						name.add(lass.name);
						photo.add(lass.photo);
					}
					
					// When the fragment has no activity the list is not built, but the navigation
					// buttons are still re-enabled below.
					if (getActivity() != null) {
						CustomList adapter = new CustomList(getActivity(), name,
								photo,progressDialog);
						// The list view is looked up in the activity's hierarchy, not in the view
						// this fragment inflated.
						ListView listview = (ListView) getActivity().findViewById(R.id.lassys_listview);
						listview.setClickable(true);
						listview.setAdapter(adapter);
						listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								DataStuff lassy = lassylist.get(position);
								AddChildFragment acf = new AddChildFragment();
								Bundle bundle = new Bundle();
								bundle.putString("lassyid", lassy._id);
								bundle.putString("lassyphotourl", lassy.photo);
								bundle.putString("lassyname", lassy.name);
								// A single space is the default info; it is replaced only when
								// both stats and medical_conditions are present.
								bundle.putString("lassyinfo", " ");
								bundle.putString("currentfragment", "childrenscreen");
								if(lassy.stats != null && lassy.stats.medical_conditions != null){
									bundle.putString("lassyinfo", lassy.stats.medical_conditions);
								}
								acf.setArguments(bundle);
								FragmentTransaction fragmentTransaction = getFragmentManager()
										.beginTransaction();
								fragmentTransaction.replace(R.id.content_layout_appnowactive,
										acf);
								fragmentTransaction.addToBackStack("AddChild");
								fragmentTransaction.commit();
								
							}
						});
						
					}
					// The dialog is not dismissed in this branch; CustomList.getView dismisses it
					// as each row is drawn.
					enable();
				}
				else{
					original.setVisibility(View.INVISIBLE);
					initial.setVisibility(View.VISIBLE);	
					
					
					progressDialog.dismiss();
					enable();
				}
				
			}

			@Override
			public void fireResponseError(RestError error) {
				
				// On error the current layout visibility is left as inflated.
				progressDialog.dismiss();
				enable();
				
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				getActivity(), new GetLassysResultListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(req, listener);
	}
	
	/**
	 * Nothing in this class disables these buttons; this only turns all four on again.
	 */
	private void enable(){
		homeButton.setEnabled(true);
		childrenButton.setEnabled(true);
		escalateButton.setEnabled(true);
		villageButton.setEnabled(true);

	}
}
