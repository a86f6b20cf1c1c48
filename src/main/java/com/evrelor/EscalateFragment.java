/*
 * Shows the escalate screen, a grid of the user's children where a child with an open alert gets
 * an alert-styled card. Loading runs as two chained requests: fetchAlerts gets the user's alerts
 * and builds maps from child id to alert time and to alert id, then fetchLassys gets the children
 * and binds them with those maps to an EscalateCustomList. One progress dialog covers both
 * requests and the adapter; fetchAlerts shows it, and error paths, empty results or the adapter's
 * first drawn row close it. Every request chain ends by calling enable, which turns the four page
 * buttons back on. With no children, the zero-state layout and its add-child button show instead.
 */
package com.evrelor;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EscalateFragment extends Fragment{
	private List<DataStuff> evrelorList;
	private SharedPreferences spref;
	private Button addChild;
	private LinearLayout original;
	private RelativeLayout initial;
	/**
	 * Created non-cancelable, so it stays up until a request path or the adapter dismisses it.
	 */
	private ProgressDialog pb;
	
	private Button escalateButton;
	private Button villageButton;
	private Button homeButton;
	private Button childrenButton;
	/**
	 * pb has to exist before fetchAlerts runs, because fetchAlerts shows it first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		pb = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Loading...");
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);
		fetchAlerts();
		View v = inflater.inflate(R.layout.escalate_fragment, container, false);
		original = (LinearLayout) v.findViewById(R.id.original);
		initial = (RelativeLayout) v.findViewById(R.id.initial);
		new Util().getTracker(v, "page_load", "LP_EscalateView");
		addChild = (Button) v.findViewById(R.id.btnAddChildEscalate);
		addChild.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showAddChild();
			}
		});
		return v;
	}
	/**
	 * Opens AddChildFragment on the back stack, flagged as coming from this screen's zero state,
	 * then restyles the activity's tab buttons.
	 */
	public void showAddChild(){
		final Bundle bundle = new Bundle();
		final Fragment addChildFragment = new AddChildFragment();
		bundle.putString("zerostatescreen", "escalatezerostatescreen");
		addChildFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, addChildFragment);
		fragmentTransaction.addToBackStack("AddChild");
		fragmentTransaction.commit();
    	displayChildrenScreen();
	}
	
	/**
	 * The four page buttons belong to the activity's layout, so they are looked up here; enable
	 * relies on them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	homeButton = (Button) getActivity().findViewById(R.id.page0);
	villageButton = (Button)  getActivity().findViewById(R.id.page1);
	escalateButton = (Button)  getActivity().findViewById(R.id.page2);
	childrenButton = (Button)  getActivity().findViewById(R.id.page3);		
	}
	/**
	 * Also runs after onCreateView, so each showing of the fragment starts the alert request from
	 * both places.
	 */
	@Override
	public void onResume(){
		super.onResume();
		fetchAlerts();
	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}
	@Override
	public void onDetach(){
		super.onDetach();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	/**
	 * Second request of the chain. Both maps come from fetchAlerts, and both are null when no
	 * alerts were returned.
	 */
	private void fetchLassys(final Map alertTimeMap,final Map alertIdMap){
		GetDataStuffRequest req = new GetDataStuffRequest();
		req.accessToken = spref.getString("accessTokenVillager", null);
		req.userID = spref.getString("userID", null);
		req.action = "getchildren";
		class GetLassysResultListener implements RequestResultListener{
			@Override
			public void fireResponse(RestResponse response) {
				GetDataStuffResponse r = (GetDataStuffResponse)response.data;
				// evrelorList is replaced by whichever response arrives last, alerts or children.
				evrelorList = r.datastuff;

				// When the list is non-empty, pb is left showing until the adapter draws a row,
				// because getView dismisses it; with no grid to bind it is dismissed here.
				if(r.success && r.datastuff.size() > 0){			
					original.setVisibility(View.VISIBLE);
					initial.setVisibility(View.INVISIBLE);
					// The three lists are filled in the same order, so index i describes the same
					// child in the adapter.
					ArrayList<String> name = new ArrayList<String>();
					ArrayList<String> photo = new ArrayList<String>();
					ArrayList<String> lassyid = new ArrayList<String>();
					for(DataStuff lass :r.datastuff) {
						name.add(lass.name);
						photo.add(lass.photo);
						lassyid.add(lass._id);
					}
					if(getActivity() != null){
						EscalateCustomList adapter = new EscalateCustomList(getActivity(), name,photo,lassyid,alertTimeMap,alertIdMap,pb);
						GridView listview = (GridView) getActivity().findViewById(R.id.grid_view);
						if(listview != null){
							listview.setClickable(false);
							listview.setAdapter(adapter);
						} else {
							pb.dismiss();
						}
					} else {
						pb.dismiss();
					}
					enable();
				} else {
					// A failed or empty children result hides the grid and shows the zero-state
					// layout.
					original.setVisibility(View.INVISIBLE);
					initial.setVisibility(View.VISIBLE);
					pb.dismiss();
					enable();
				}
			}
			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				enable();
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(getActivity(),new GetLassysResultListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(req, listener);
	}
	
	/**
	 * Starts the chain: the dialog is shown here and closed later by whichever path ends the
	 * chain.
	 */
	public void fetchAlerts(){
		pb.show();
		GetDataStuffRequest req = new GetDataStuffRequest();
		req.accessToken = spref.getString("accessTokenVillager", null);
		req.userID = spref.getString("userID", null);
		req.action = "getalertsforuser";
		class GetAlertsResultListener implements RequestResultListener{
			@Override
			public void fireResponse(RestResponse response) {
				GetDataStuffResponse r = (GetDataStuffResponse)response.data;
				evrelorList = r.datastuff;
				HashMap<String,String> alertTimeMap = new HashMap<String,String>();
				HashMap<String,String> alertIdMap = new HashMap<String,String>();
				if(r.success && r.datastuff.size() > 0){
					// Both maps are keyed by the alerted child's id. If a child has two alerts,
					// the later one in the list overwrites both entries, so the time and the id
					// still come from the same alert.
					for(DataStuff alert : r.datastuff){
						alertTimeMap.put(alert.evrelorID._id, alert.timeStamp);
						alertIdMap.put(alert.evrelorID._id,alert._id);
					}
					fetchLassys(alertTimeMap,alertIdMap);
				}else{
					// Without alerts the children still load, with null maps so every card is
					// drawn normally; the dialog is dismissed right after the children request is
					// sent.
					fetchLassys(null,null);
					pb.dismiss();
				}
			}
			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				enable();
				// After a detach there is no activity to show the message in.
				if(getActivity() != null){
					Toast.makeText(getActivity(),"Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
				}
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(getActivity(),new GetAlertsResultListener());
		EvrelorRestServices restServices = EvrelorRestServices.service;
		restServices.getDatastuff(req, listener);
	}
	/**
	 * Called at the end of every success, empty and error path, so the page buttons work again
	 * once loading stops.
	 */
	private void enable(){
		homeButton.setEnabled(true);
		childrenButton.setEnabled(true);
		escalateButton.setEnabled(true);
		villageButton.setEnabled(true);
	}
	/**
	 * Greys the activity's escalate button and makes it clickable, and turns the children button
	 * green and unclickable.
	 */
	private void displayChildrenScreen(){		
		final RunningVillageActivity rva = RunningVillageActivity.getInstance();  
		rva.escalateButton.setTextColor(getResources().getColor(R.color.evrelor_gray));
		rva.escalateButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.escalategrey, 0, 0);
		rva.escalateButton.setClickable(true);
		rva.childrenButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beargreen, 0,0);
		rva.childrenButton.setTextColor(getResources().getColor(R.color.evrelor_green));
		rva.childrenButton.setClickable(false);
	}
}
