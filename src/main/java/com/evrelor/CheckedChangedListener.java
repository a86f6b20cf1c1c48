/*
 * Each flip of the switch sends the village's new state to the server at once, using the userID
 * and villager access token from the shared preferences, and the reply comes back through
 * UIThreadResultTransferListener. A success toggles this row's position in the list it shares with
 * its caller, so a second success removes it again. A failure flips the switch back with the
 * listener detached and shows the server's error text or a generic message.
 */
package com.evrelor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.UpdateVillageHoodRequest;

import java.util.ArrayList;

/**
 * The switch of a village row: sets the village active or inactive (updatevillagehood). A row
 * the server changed is recorded in selectedRows (CustomVillageList shows those rows opposite to
 * the status it was given); when the server refuses, the switch goes back.
 */
public class CheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

	private final Switch switchOnOff;
	private final Activity context;
	private String action;
	private final String villagerId;
	private final SharedPreferences spref;
	/**
	 * Owned by the caller and changed here in place, so the caller sees each success without a
	 * callback; each success either adds or removes the position, so it appears at most once.
	 */
	private final ArrayList<Integer> selectedRows;
	private final int position;
	CheckedChangedListener myListener;

	public CheckedChangedListener(Switch switchOnOff, Activity context, String action, String villagerId,
			SharedPreferences spref, ArrayList<Integer> selectedRows, int position) {
		this.switchOnOff = switchOnOff;
		this.context = context;
		this.action = action;
		this.villagerId = villagerId;
		this.spref = spref;
		this.selectedRows = selectedRows;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
		UpdateVillageHoodRequest request = new UpdateVillageHoodRequest();
		request.userID = spref.getString("userID", null);
		request.accessToken = spref.getString("accessTokenVillager", null);
		request.vid = villagerId;
		// The new state comes from isChecked, not from the old action, so the request always asks
		// for the state the user now sees.
		request.action = isChecked ? "active" : "inactive";

		class UpdateVillageHoodListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				// isChecked is the captured parameter, so a late reply records the state of the
				// change it answers.
				action = isChecked ? "active" : "inactive";
				if (selectedRows.contains(position)) {
					// Integer.valueOf makes this remove(Object), which removes by value;
					// remove(int) would remove by index. Example: with selectedRows [5] and
					// position 5, removing index 5 would throw IndexOutOfBoundsException, removing
					// the value 5 empties the list.
					selectedRows.remove(Integer.valueOf(position));
				} else {
					selectedRows.add(position);
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				// Back to the state the server keeps, without sending it again.
				switchOnOff.setOnCheckedChangeListener(null);
				switchOnOff.setChecked(!isChecked);
				switchOnOff.setOnCheckedChangeListener(myListener);
				// Only an ErrorResponse payload carries server text; any other payload gets the
				// generic message.
				String message = error.restError instanceof ErrorResponse
						? ((ErrorResponse) error.restError).error : "Unable to fetch the data.Please try again later.";
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
		// The callbacks touch the switch and show a Toast, so the inner listener is wrapped with
		// the activity before the request goes out.
		RequestResultListener listener = new UIThreadResultTransferListener<>(context, new UpdateVillageHoodListener());
		EvrelorRestServices.service.updatevillagehoodRequest(request, listener);
	}
}
