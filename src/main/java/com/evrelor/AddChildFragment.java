/*
 * Edits one child in the activity's content layout. The arguments bundle carries the child's id,
 * name, photo URL and info to the crop screen and back, so the fields survive the picking and
 * cropping round trip. Whether lassyid is null decides between create and update, and it also
 * hides or shows the location button. Saving reads the villager's id and token from the prefs and
 * shows a dialog that cannot be cancelled. It then hands both outcomes to a listener that
 * dismisses the dialog and either returns to the list or shows a toast with the error.
 */
package com.evrelor;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.CreateEvrelorRequest;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.UpdateEvrelorRequest;
import com.evrelor.util.Constant;
import com.squareup.picasso.Picasso;

/**
 * Adds a child, or edits the one whose "lassyid" it is given: the name, a photo picked from the
 * device's pictures and cropped on ChildImageCropFragment, and the medical info as given. Saving
 * sends createlassy or updatelassy and returns to the screen that opened the "AddChild" entries.
 */
public class AddChildFragment extends Fragment {

	/**
	 * Request code that onActivityResult checks, so results of other requests are ignored.
	 */
	private static final int PICK_CHILD_IMAGE = 1;

	private EditText childName;
	private ImageView childPhoto;
	private TextView childInfo;
	private Button btnSave;
	private Button btnLastKnownLocation;
	private Button btnCancel;
	private ProgressDialog pb;
	/**
	 * The same prefs file as AbstractActivity.PREFS, where storeVillager puts userID and
	 * accessTokenVillager.
	 */
	private SharedPreferences spref;
	private String lassyid;
	/**
	 * Set only from the arguments, so a new photo reaches this screen as the crop screen's
	 * argument.
	 */
	private String lassyphotourl;
	private String lassyinfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_child, container, false);
		spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
		// It can't be cancelled, so the screen stays blocked until one of the listener's two paths
		// dismisses it.
		pb = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Saving...");
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);

		childName = (EditText) v.findViewById(R.id.childName);
		childPhoto = (ImageView) v.findViewById(R.id.childPhoto);
		childInfo = (TextView) v.findViewById(R.id.childInfo);
		btnSave = (Button) v.findViewById(R.id.btnSaveChild);
		btnLastKnownLocation = (Button) v.findViewById(R.id.btnLastKnownLocation);
		btnCancel = (Button) v.findViewById(R.id.btnCancelAddChild);

		// From an empty state only "zerostatescreen" is given; from the list or the crop screen,
		// the child's values.
		Bundle arguments = getArguments();
		lassyid = arguments.getString("lassyid");
		lassyphotourl = arguments.getString("lassyphotourl");
		lassyinfo = arguments.getString("lassyinfo");
		// The name comes from the arguments, so a name typed before picking a photo, and passed to
		// the crop screen, comes back here.
		childName.setText(arguments.getString("lassyname"));
		childInfo.setText(lassyinfo);
		if (lassyphotourl != null) {
			// Loads in the background, showing the placeholder meanwhile, into a Constant.size
			// square box while keeping the aspect ratio.
			Picasso.with(getActivity()).load(lassyphotourl).resize(Constant.size, Constant.size).centerInside()
					.placeholder(getResources().getDrawable(R.drawable.evrelor_loading)).into(childPhoto);
		}
		// Only a saved child has a phone that reports where it is.
		btnLastKnownLocation.setVisibility(lassyid == null ? View.GONE : View.VISIBLE);

		childPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started from the fragment, so the picked picture comes back to this fragment's
				// onActivityResult.
				Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pick, PICK_CHILD_IMAGE);
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChild();
			}
		});
		btnLastKnownLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LastKnownLocationFragment lkl = new LastKnownLocationFragment();
				Bundle bundle = new Bundle();
				// The location screen gets only the id, which is never null here because the
				// button is hidden for a new child.
				bundle.putString("lassyid", lassyid);
				lkl.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive, lkl);
				fragmentTransaction.addToBackStack("LastKnownLocation");
				fragmentTransaction.commit();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToList();
			}
		});
		return v;
	}

	/**
	 * The picked picture goes to the crop screen, which opens this screen again with the crop.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a URI leaves the screen as it is.
		if (requestCode != PICK_CHILD_IMAGE || resultCode != Activity.RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		ChildImageCropFragment crop = new ChildImageCropFragment();
		Bundle bundle = new Bundle();
		bundle.putString("selectedchildimage", data.getData().toString());
		bundle.putString("lassyid", lassyid);
		// The typed name is sent, not the original argument, so an edit is not lost on the way to
		// the crop screen and back.
		bundle.putString("lassyname", childName.getText().toString());
		// The info is passed on unchanged, because childInfo is a TextView and can't be edited on
		// this screen.
		bundle.putString("lassyinfo", lassyinfo);
		crop.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_layout_appnowactive, crop);
		// Named "AddChild" so that returnToList pops the crop screen along with this one.
		fragmentTransaction.addToBackStack("AddChild");
		fragmentTransaction.commit();
	}

	/**
	 * Pops every "AddChild" entry (this screen, the crop screen and their repeats).
	 */
	private void returnToList() {
		getFragmentManager().popBackStack("AddChild", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * The photo URL sent is the picture's URI as the crop screen handed it on.
	 */
	private void saveChild() {
		// Shown before the request starts; both the success path and the error path dismiss it.
		pb.show();
		// Both values are null when no villager was stored, and they are sent as they are.
		String accessToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		String name = childName.getText().toString();

		class SaveChildResultListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				pb.dismiss();
				// Success does not read the response; it only goes back, and the list screen shows
				// the saved child.
				returnToList();
			}

			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				String message = "Unable to save the child. Please try again later.";
				// Uses the server's error text when the error carries an ErrorResponse, and the
				// generic message otherwise.
				if (error != null && error.restError instanceof ErrorResponse) {
					message = ((ErrorResponse) error.restError).error;
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
		// The listener is wrapped together with the activity before it is handed to the service.
		RequestResultListener listener = new UIThreadResultTransferListener<>(getActivity(),
				new SaveChildResultListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		// Example: coming from an empty state there is no lassyid, so createlassy is sent; coming
		// from the list with an id, updatelassy is sent with that id as evrelorID.
		if (lassyid == null) {
			CreateEvrelorRequest req = new CreateEvrelorRequest();
			req.userID = userID;
			req.accessToken = accessToken;
			req.name = name;
			// null when no photo was picked for a new child.
			req.photoUrl = lassyphotourl;
			svc.createlassyRequest(req, listener);
		} else {
			UpdateEvrelorRequest req = new UpdateEvrelorRequest();
			req.userID = userID;
			req.accessToken = accessToken;
			req.name = name;
			req.photoUrl = lassyphotourl;
			req.evrelorID = lassyid;
			svc.updatelassyRequest(req, listener);
		}
	}
}
