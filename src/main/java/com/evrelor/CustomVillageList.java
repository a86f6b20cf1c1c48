/*
 * Adapter for villager rows built from three parallel lists indexed by position. Rows with a
 * non-null vid show the name and an on/off switch. Rows with a null vid show a pending-invite name
 * with a cancel link. Cancelling opens a confirm dialog, and Yes sends the row's status value as
 * the mobile number to pendingInviteRequest. On success the village info is reloaded through
 * VillagerFragment.getInstance(). The shared progress dialog is dismissed after every row build
 * and every response.
 */
package com.evrelor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.GetPendingInviteRequest;
import com.evrelor.service.json.GetPendingInviteResponse;

import java.util.ArrayList;

public class CustomVillageList extends ArrayAdapter<String> {

	private final Activity context;
	private final ArrayList<String> names;
	private final ArrayList<String> vid;
	/**
	 * For active rows this is the switch state; for pending rows it carries the mobile number that
	 * cancelPendingRequest sends.
	 */
	private final ArrayList<String> status;
	SharedPreferences spref;
	private final ProgressDialog pb;
	/**
	 * These view fields are reassigned on each getView or click, so they refer only to the most
	 * recently built row or dialog.
	 */
	private Dialog odialog;
	private TextView cancelPendingRequest;
	private LinearLayout pendingInviteLayout;
	private TextView pendingFriendName;
	private TextView btnCancel;
	private TextView btnYes;
	private TextView cancelRequestMessage;
	private Switch switchOnOff;
	private CheckedChangedListener myListener;
	/**
	 * One list is shared by every row's CheckedChangedListener; positions listed here have their
	 * switch shown inverted.
	 */
	private ArrayList<Integer> selectedRows = new ArrayList<Integer>();

	public CustomVillageList(Activity context, ArrayList<String> names, ArrayList<String> vid,
			ArrayList<String> status, SharedPreferences spref, ProgressDialog pb) {
		super(context, R.layout.villager_list, names);
		this.context = context;
		this.names = names;
		this.vid = vid;
		this.status = status;
		this.spref = spref;
		this.pb = pb;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final String action = status.get(position).toString();
		String villagerId = vid.get(position);
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.villager_list, null, true);
		TextView txtTitle = (TextView) rowView
				.findViewById(R.id.villagerName);
		pendingInviteLayout = (LinearLayout) rowView.findViewById(R.id.pending_friend_layout);
		cancelPendingRequest = (TextView) rowView.findViewById(R.id.cancel_pending_invite);		
		pendingFriendName = (TextView) rowView.findViewById(R.id.pending_friend_name);
		switchOnOff = (Switch) rowView.findViewById(R.id.btnSwitch);

		// A null vid marks a pending invite row.
		if(villagerId != null){  
		txtTitle.setText(names.get(position));

		villagerId = vid.get(position).toString();

		// Only on API levels above 19 is the switch centered and given the holo light track and
		// thumb drawables.
		if(Build.VERSION.SDK_INT > 19){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) switchOnOff.getLayoutParams();
			lp.gravity = Gravity.CENTER;
			switchOnOff.setTrackResource(R.drawable.switch_bg_holo_light);
			switchOnOff.setThumbResource(R.drawable.switch_thumb_activated_holo_light);
		}
		
		// The comparison ignores case, so "Inactive" is also off; any other value, including a
		// pending row's number, gives on.
		if ("inactive".equalsIgnoreCase(status.get(position))) {
			switchOnOff.setChecked(false); 

		} else {

			switchOnOff.setChecked(true);

		}
		myListener = new CheckedChangedListener(switchOnOff, context, action, villagerId, spref, selectedRows, position);
		// The listener is handed a reference to itself through its own myListener field.
		myListener.myListener = myListener;
		switchOnOff.setOnCheckedChangeListener(myListener);

		// Each match flips the switch with the listener detached, so the flip does not fire it.
		// For example, an "active" row listed once shows off. A position listed twice is flipped
		// back to on.
		if (selectedRows.size() > 0) {
			for (int i = 0; i < selectedRows.size(); i++) {
				if (position == selectedRows.get(i)) {
					if (switchOnOff.isChecked()) {
						switchOnOff.setOnCheckedChangeListener(null);
						switchOnOff.setChecked(false);
						switchOnOff.setOnCheckedChangeListener(myListener);
					} else {
						switchOnOff.setOnCheckedChangeListener(null);
						switchOnOff.setChecked(true);
						switchOnOff.setOnCheckedChangeListener(myListener);
					}
				}
			}
		}
		}
		else{
			pendingInviteLayout.setVisibility(View.VISIBLE);
			cancelPendingRequest.setVisibility(View.VISIBLE);
			txtTitle.setVisibility(View.GONE);
			switchOnOff.setVisibility(View.GONE);
			pendingFriendName.setText(names.get(position));
		}
		// Set on every row; clicks only matter where the link is visible, in pending rows.
		cancelPendingRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// A translucent dialog with no title and a transparent background, so only the
            	// pending_request_dialog layout shows.
            	odialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
				odialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				odialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				odialog.setContentView(R.layout.pending_request_dialog);
				odialog.show();
            	btnCancel = (TextView) odialog.findViewById(R.id.pendingrequestCancelButton);
    			btnYes = (TextView) odialog.findViewById(R.id.pendingrequestdoneButton);

            	
    			btnYes = (TextView) odialog.findViewById(R.id.pendingrequestdoneButton);
				cancelRequestMessage = (TextView) odialog.findViewById(R.id.cancel_request_message);
				cancelRequestMessage.setText("Are you sure you want to \n cancel your pending \n request to "+ names.get(position)+ "?");
				btnYes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the status value at this position, which for pending rows holds
						// the mobile number.
						cancelPendingRequest(status.get(position));
						odialog.dismiss();

					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
							
					@Override
					public void onClick(View v) {
						odialog.dismiss();
					}
				});
            }
        });
		pb.dismiss();
		return rowView;
	}
	
	/**
	 * Sends the cancel with the access token and user ID from spref; either is null if its key is
	 * missing.
	 */
	public void cancelPendingRequest(String mobileNumber){
		EvrelorRestServices svc = EvrelorRestServices.service;

		String aToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		
		final GetPendingInviteRequest request = new GetPendingInviteRequest();
		
		request.userID = userID;
		request.accessToken = aToken;
		request.mobile_number = mobileNumber;
	
		class GetPendingInviteContactListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {

				GetPendingInviteResponse r = (GetPendingInviteResponse) response.data;
						
				// Only a successful response triggers the reload; the dialog is dismissed either
				// way.
				if(r.success){
					
					VillagerFragment villagerFragment = VillagerFragment.getInstance();
					villagerFragment.getVillageInfo();
				}
				pb.dismiss();
			}
			@Override
			public void fireResponseError(RestError error) {
			
				pb.dismiss();
				// Errors also show a toast, while a failed non-error response stays silent.
				Toast.makeText(context,
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
			}
		}
		

		RequestResultListener listener = new UIThreadResultTransferListener<>(
				context, new GetPendingInviteContactListener());
		svc.pendingInviteRequest(request, listener);
	}
}
