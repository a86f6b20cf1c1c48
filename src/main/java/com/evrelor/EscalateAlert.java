/*
 * Shows the child's name and the chosen coordinates, which are formatted to five decimals in the
 * US locale so the decimal separator is always a dot, and then waits for confirm or cancel.
 * Confirm shows a progress dialog and builds an EscalateChildProfile from the same fields that
 * were displayed. It serialises the profile with Gson as the payload of a getdatastuff request
 * with action createalert. On success it pops back to the EscalateFragment entry. Cancel pops only
 * this screen.
 */
package com.evrelor;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.EscalateChildProfile;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Asks to confirm a missing-child alert for the child ("lassyid", "lassyname") at the place chosen
 * on SetChildLocationFragment ("latitude", "longitude"), then sends it ("createalert" with an
 * EscalateChildProfile payload) and returns to the escalate tab.
 */
public class EscalateAlert extends Fragment {

	/**
	 * Shown while the alert is in flight; each callback dismisses it.
	 */
	private ProgressDialog pb;
	private SharedPreferences spref;
	private String lassyid;
	private double latitude;
	private double longitude;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.escalate_alert, container, false);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		pb = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Sending...");
		// Neither Back nor a touch outside closes it, so the user cannot leave or send again
		// before a reply arrives.
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);

		// The opener must set the arguments; getDouble returns 0.0 for a missing coordinate.
		Bundle arguments = getArguments();
		// Kept in fields so sendAlert sends exactly the values shown on screen.
		lassyid = arguments.getString("lassyid");
		latitude = arguments.getDouble("latitude");
		longitude = arguments.getDouble("longitude");
		((TextView) v.findViewById(R.id.escalateChildName)).setText(arguments.getString("lassyname"));
		((TextView) v.findViewById(R.id.escalatePlace)).setText(
				String.format(Locale.US, "at %.5f, %.5f", latitude, longitude));

		((Button) v.findViewById(R.id.btnConfirmEscalate)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAlert();
			}
		});
		((Button) v.findViewById(R.id.btnCancelEscalate)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		return v;
	}

	private void sendAlert() {
		pb.show();
		EscalateChildProfile profile = new EscalateChildProfile();
		profile.lat = latitude;
		profile.lng = longitude;
		profile.lid = lassyid;
		GetDataStuffRequest request = new GetDataStuffRequest();
		request.accessToken = spref.getString("accessTokenVillager", null);
		request.userID = spref.getString("userID", null);
		request.action = "createalert";
		// The profile travels as a JSON string inside the request rather than as request fields.
		request.payload = new Gson().toJson(profile);

		class EscalateAlertListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				GetDataStuffResponse r = (GetDataStuffResponse) response.data;
				pb.dismiss();
				// When success is false, the dialog closes but the screen stays open with no
				// message.
				if (r.success) {
					// With flags 0 this pops every entry above the last one named EscalateFragment
					// and leaves that entry on top.
					getFragmentManager().popBackStack("EscalateFragment", 0);
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				String message = "Unable to send the alert. Please try again later.";
				// The error and its payload type are both checked before the server's text is
				// used; otherwise the default message stays.
				if (error != null && error.restError instanceof ErrorResponse) {
					message = ((ErrorResponse) error.restError).error;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(getActivity(),
				new EscalateAlertListener());
		EvrelorRestServices.service.getDatastuff(request, listener);
	}
}
