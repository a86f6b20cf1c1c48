/*
 * Builds one list row for each friend name. Each row shows the name, a photo, a prompt that uses
 * the first word of the name, and a button. Row data comes from parallel lists read at the same
 * position. An ID made only of digits marks a phone contact: the button shows "+" and opens
 * InviteContactActivity with that contact's details. Any other ID is sent to the server with the
 * addfriendtopersonalvillage action, and on success the row changes to a check mark and the
 * village count is reloaded.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.FindFacebookFriendRequest;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FacebookFriendCustomList extends ArrayAdapter<String> {

	private final Activity context;
	/**
	 * Parallel lists: entry i of each belongs to the row at position i, so each must be at least
	 * as long as friendListName, whose size sets the row count.
	 */
	private final ArrayList<String> friendListName, friendListPhoto,
			friendUserIdList, contactNumber, contactEmail;
	/**
	 * Overwritten by every getView call, so they point at the widgets of the last row built; the
	 * click path works from the clicked view instead.
	 */
	private TextView joinVillageText;
	private Button addVillager;
	SharedPreferences spref;
	/**
	 * Dismissed here only when the add request fails.
	 */
	private final ProgressDialog pb;

	public FacebookFriendCustomList(Activity context,
			ArrayList<String> friendListName,
			ArrayList<String> friendListPhoto,
			ArrayList<String> friendUserIdList, ArrayList<String> contactNumber,
			ArrayList<String> contactEmail, ProgressDialog pb) {
		super(context, R.layout.facebook_friend_custom_list, friendListName);
		this.context = context;
		this.friendListName = friendListName;
		this.friendListPhoto = friendListPhoto;
		this.friendUserIdList = friendUserIdList;
		this.contactNumber = contactNumber;
		this.contactEmail = contactEmail;
		this.pb = pb;
	}

	/**
	 * A new row is inflated on every call; the recycled view argument is not reused.
	 */
	@SuppressLint("ViewHolder")
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.facebook_friend_custom_list,
				null, true);

		// Kept in the field because addFriendToVillager reads it; a button can only be clicked
		// after getView has built its row, so the field is set by then.
		spref = context.getSharedPreferences("com.evrelor.prefs",
				context.MODE_PRIVATE);

		TextView fbFriendName = (TextView) rowView
				.findViewById(R.id.fbFriendName);
		joinVillageText = (TextView) rowView
				.findViewById(R.id.joinVillageText);
		ImageView friendPicImageView = (ImageView) rowView
				.findViewById(R.id.friendPicImageView);
		addVillager = (Button) rowView.findViewById(R.id.addVillager);
		fbFriendName.setText(friendListName.get(position));
		String firstname = friendListName.get(position);
		// The pattern accepts only digits, including the empty string: "5551234" takes the contact
		// path, while "ab12" is treated as a server user ID.
		if (friendUserIdList.get(position).matches("^[0-9]*$")) {
			addVillager.setBackgroundResource(R.drawable.add_contact_button);
			addVillager.setText("+");
			addVillager.setTextSize(30.0f);
			addVillager.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		// Counts spaces to decide whether to cut the name: "Ana" has 0 and is used whole, while
		// "Ana Lee" has 1 and becomes "Ana".
		int count = 0;
		for (int i = 0; i < firstname.length(); i++) {
			if (firstname.charAt(i) == ' ') {
				count++;
			}

		}
		if (count < 1) {
			joinVillageText.setText("Want " + firstname
					+ " to join your network?");
		} else {

			String[] friendName = firstname.split(" ");
			joinVillageText.setText("Want " + friendName[0]
					+ " to join your network?");
		}

		// Picasso loads the photo asynchronously, shows the placeholder until it arrives, skips
		// the memory cache and scales the image to fit inside a square of Constant.alertSize.
		Picasso.with(context).load(friendListPhoto.get(position))
				.transform(new BitmapTransform(512, 384)).skipMemoryCache()
				.resize(Constant.alertSize, Constant.alertSize).centerInside()
				.placeholder(context.getResources().getDrawable(R.drawable.card_placeholder)).into(friendPicImageView);

		addVillager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.addVillager) {
					// Repeats the same digits-only test as the row setup, so the button's action
					// matches its look.
					if (friendUserIdList.get(position).matches("^[0-9]*$")) {
						Intent intent = new Intent(context, InviteContactActivity.class);
						intent.putExtra("name",friendListName.get(position));
						intent.putExtra("email",contactEmail.get(position));
						intent.putExtra("phonenumber",contactNumber.get(position));
						intent.putExtra("photo",friendListPhoto.get(position));				
				        context.startActivity(intent);
				        context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					} else {
						addFriendToVillager(friendUserIdList.get(position), view);
					}

				}
			}
		});

		return rowView;
	}

	/**
	 * Wraps the friend ID in a FindFacebookFriendRequest, turns it into JSON with Gson and sends
	 * it as the payload of a generic data request tagged with the action string.
	 */
	private void addFriendToVillager(String friendid, final View v) {

		String aToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		GetDataStuffRequest request = new GetDataStuffRequest();
		Gson gson = new Gson();

		FindFacebookFriendRequest facebookRequest = new FindFacebookFriendRequest();
		facebookRequest.uids = friendid;
		String json = gson.toJson(facebookRequest);
		request.userID = userID;
		request.accessToken = aToken;
		request.action = "addfriendtopersonalvillage";
		request.payload = json;
		class AddFriendVillagerListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				GetDataStuffResponse r = (GetDataStuffResponse) response.data;

				// A response with success false leaves the row unchanged.
				if (r.success) {

					v.setBackgroundResource(R.drawable.circle_check);
					// Finds the row's text and button through the clicked button's parent, which
					// must be a LinearLayout holding both, so the tapped row is updated even
					// though the fields may point at another row.
					LinearLayout joinVilLayout = (LinearLayout) v.getParent();
					TextView joinVilText = (TextView) joinVilLayout
							.findViewById(R.id.joinVillageText);
					Button joinVilButton = (Button) joinVilLayout
							.findViewById(R.id.addVillager);
					joinVilText.setText("Has been added to your village.");
					joinVilButton.setText(" ");

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
							joinVilButton.getLayoutParams();
					 // LayoutParams sizes are in pixels, so the check mark becomes a 35 by 35
					 // pixel button with a 20 pixel end margin.
					 params.width=35;
					 params.height=35;
					 params.setMarginEnd(20);
					 joinVilButton.setLayoutParams(params);
					VillageMainFragment.getInstance().getVillageCount();

				}
			}

			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();

				Toast.makeText(context,
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();

			}
		}

		RequestResultListener listener = new UIThreadResultTransferListener(
				context, new AddFriendVillagerListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(request, listener);

	}
}
