/*
 * Backs a list of phone contacts in which each row shows a name and one button whose text, image
 * and size reflect that contact's state: ADD when it has a user contact id, INVITE when it has
 * none, a check image after a successful call and an error image after a failed invite. A click
 * sends either an add request through getDatastuff or an invite through userContactInvite on the
 * shared EvrelorRestServices instance. The callbacks record the contact in selectedRows or
 * invalidSelectedRows and call notifyDataSetChanged, so the next getView pass redraws the row from
 * those lists. filter narrows the shown list using a full copy taken at construction. The click
 * handlers read the token and user id from spref, which only getView assigns; since a button
 * exists only after getView has bound it, that read always follows the assignment.
 */
package com.evrelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.FindFacebookFriendRequest;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.service.json.GetUserContactInviteRequest;
import com.evrelor.service.json.GetUserContactInviteResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SyncContactFriendList extends BaseAdapter {

	/**
	 * The list the adapter draws from. It is the caller's own list object, so filter's clear and
	 * refill also change the caller's list.
	 */
	private List<ContactData> contactDataList = null;
	private Activity mContext;
	private LayoutInflater inflater;
	/**
	 * Full copy of the contacts taken in the constructor; filter rebuilds contactDataList from it,
	 * so contacts added to the caller's list later are not searchable.
	 */
	private ArrayList<ContactData> arraylist;
	/**
	 * Contacts whose add or invite call succeeded; getView shows these with the check image.
	 */
	private ArrayList<ContactData> selectedRows = new ArrayList<ContactData>();
	/**
	 * Contacts whose invite call failed with an ErrorResponse; getView shows these with the
	 * error image.
	 */
	private ArrayList<ContactData> invalidSelectedRows = new ArrayList<ContactData>();
	/**
	 * Set on every getView call and read by the click handlers for the access token and user id.
	 */
	private SharedPreferences spref;
	/**
	 * Picks which fragment is told about results and whether getView dismisses the dialog; the
	 * values checked are "networkfragment", "searchnetworkfragment", "invitefragment" and
	 * "invitecontactfragment".
	 */
	private String parentFragment;
	/**
	 * Shown when an invite starts and dismissed when its response arrives; getView also dismisses
	 * it in the network fragment.
	 */
	private ProgressDialog pb;

	public SyncContactFriendList(Activity context,
			List<ContactData> contactDataList, String fragment,ProgressDialog pb) {
		mContext = context;
		this.contactDataList = contactDataList;
		inflater = LayoutInflater.from(mContext);
		this.arraylist = new ArrayList<ContactData>();
		this.arraylist.addAll(contactDataList);
		this.parentFragment = fragment;
		this.pb = pb;
	}

	@Override
	public int getCount() {
		return contactDataList.size();
	}

	@Override
	public ContactData getItem(int position) {
		return contactDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the current, possibly filtered, list, so it changes after
		// filter.
		return position;
	}

	/**
	 * Kept in the row's tag so a recycled row reuses its looked-up views instead of calling
	 * findViewById again.
	 */
	public class ViewHolder {
		private TextView name;
		private Button addButton;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.invite_contact_customlist, null,
					true);
			holder.name = (TextView) view.findViewById(R.id.contact_friend_name);
			holder.addButton = (Button) view
					.findViewById(R.id.add_contactfriend_button);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Assigned here rather than in the constructor, so spref is null until the first row is
		// drawn.
		spref = mContext.getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);
		holder.name.setText(contactDataList.get(position).getName());
		// A new listener on every bind, so a recycled button acts on the contact now at this
		// position.
		addButtonListener(position, holder);
		
		// hasError is compared with equalsIgnoreCase("true"), so "True" also counts as an error
		// and must not be null when a row reaches that comparison.
		String hasError = contactDataList.get(position).getHasError();
		String contactID = contactDataList.get(position).getUserContactId();
		// Without a user contact id the contact can only be invited by phone number. For example,
		// a contact with no user contact id, no invite date and no network flag shows INVITE at
		// 160 by 90.
		if(contactID==null){
			String isInvitedOn = contactDataList.get(position).getIsInvitedOn();
			if(isInvitedOn==null){
				String isOnPersonalNetwork = contactDataList.get(position).getIsOnPersonalNetwork();
				if(isOnPersonalNetwork==null){
					if(hasError.equalsIgnoreCase("true")){
						Button joinVilButton = (Button) view
								.findViewById(R.id.add_contactfriend_button);
						joinVilButton.setText(" ");
						joinVilButton.setBackgroundResource(R.drawable.error_message);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
						// Layout params take pixels, so these sizes do not scale with screen
						// density.
						params.width = 110;
						params.height = 50;
						params.setMarginEnd(30);
						joinVilButton.setLayoutParams(params);
					}
					else{
						Button joinVilButton = (Button) view
								.findViewById(R.id.add_contactfriend_button);
						joinVilButton.setText("INVITE");
						joinVilButton.setBackgroundResource(R.color.white);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
						params.width = 160;
						params.height = 90;
						params.setMarginEnd(8);
						params.setMarginStart(10);
						joinVilButton.setLayoutParams(params);
					}

				}
			}
		}
		else{
			String isInvitedOn = contactDataList.get(position).getIsInvitedOn();
			if(isInvitedOn==null){
				String isOnPersonalNetwork = contactDataList.get(position).getIsOnPersonalNetwork();
				if(isOnPersonalNetwork==null){
					// For example, a contact with user contact id "5" and both flags null shows
					// ADD at 150 by 90, while the selected-rows pass below redraws ADD at 160 by
					// 90 with a start margin of 10.
					Button joinVilButton = (Button) view
							.findViewById(R.id.add_contactfriend_button);
					joinVilButton.setText("ADD");
					joinVilButton.setBackgroundResource(R.color.white);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
					params.width = 150;
					params.height = 90;
					params.setMarginEnd(10);
					joinVilButton.setLayoutParams(params);
				}
			}
		}

		// Each selectedRows entry that is not this contact rewrites the button to its default
		// state. The first match shows the check image and stops the loop, so a match wins over
		// entries before it.
		if (selectedRows.size() > 0) {
			for (int i = 0; i < selectedRows.size(); i++) {
				// Compared by reference, so only the exact ContactData object stored by a callback
				// matches; an equal copy does not.
				if (contactDataList.get(position) == selectedRows.get(i)) {
					Button joinVilButton = (Button) view
							.findViewById(R.id.add_contactfriend_button);
					joinVilButton.setText(" ");
					joinVilButton.setBackgroundResource(R.drawable.circle_check_blue);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
					params.width = 45;
					params.height = 45;
					params.setMarginEnd(55);
					joinVilButton.setLayoutParams(params);
					break;
				}
				else if(contactID!=null){
						Button joinVilButton = (Button) view
								.findViewById(R.id.add_contactfriend_button);
						joinVilButton.setText("ADD");
						joinVilButton.setBackgroundResource(R.color.white);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
						params.width = 160;
						params.height = 90;
						params.setMarginEnd(10);
						params.setMarginStart(10);
						joinVilButton.setLayoutParams(params);
					}
				else if(hasError.equalsIgnoreCase("true")){
						Button joinVilButton = (Button) view
								.findViewById(R.id.add_contactfriend_button);
						joinVilButton.setText(" ");
						joinVilButton.setBackgroundResource(R.drawable.error_message);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
						params.width = 110;
						params.height = 50;
						params.setMarginEnd(30);
						joinVilButton.setLayoutParams(params);
					}
					else{
						Button joinVilButton = (Button) view
								.findViewById(R.id.add_contactfriend_button);
						joinVilButton.setText("INVITE");
						joinVilButton.setBackgroundResource(R.color.white);
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
						params.width = 160;
						params.height = 90;
						params.setMarginEnd(8);
						params.setMarginStart(10);
						joinVilButton.setLayoutParams(params);
					}
			}
		}

		// Runs after the selected-rows pass, so a contact in both lists ends up with the error
		// image.
		if (invalidSelectedRows.size() > 0) {
			for (int i = 0; i < invalidSelectedRows.size(); i++) {
				if (contactDataList.get(position) == invalidSelectedRows.get(i)) {
					Button joinVilButton = (Button) view
							.findViewById(R.id.add_contactfriend_button);
					joinVilButton.setText(" ");
					joinVilButton.setBackgroundResource(R.drawable.error_message);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) joinVilButton.getLayoutParams();
					params.width = 110;
					params.height = 50;
					params.setMarginEnd(30);
					joinVilButton.setLayoutParams(params);
				}
			}
		}
		// Dismissed on each row drawn while in the network fragment.
		if(parentFragment=="networkfragment"){
			pb.dismiss();
		}
		return view;
	}

	/**
	 * Routes the click by user contact id: a known user is added directly, anyone else is invited
	 * by phone number.
	 */
	private void addButtonListener(final int position, final ViewHolder holder) {
		holder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.add_contactfriend_button) {
					if(contactDataList
	 						.get(position)
	 						.getUserContactId()!=null){
						addFriendToVillager(contactDataList
								.get(position)
								.getUserContactId(), v, holder,
								position);
					}
					else{
						inviteFriendToPersonalNetwork(contactDataList
			 						.get(position)
			 						.getContactNumber(), v, holder,
			 						position);
					}
				}
			}
		});
	}

	/**
	 * Shows the dialog and sends the user id, access token and phone number; both callbacks
	 * dismiss the dialog.
	 */
	private void inviteFriendToPersonalNetwork(String phonenumber, View v,
			ViewHolder holder, int position) {
		
		pb.show();
		// The contact object is captured now, so the callback records this contact even if filter
		// later changes what sits at this position.
		final ContactData contact = contactDataList.get(position);
		final String aToken = spref.getString("accessTokenVillager", null);
		final String userID = spref.getString("userID", null);
		GetUserContactInviteRequest request = new GetUserContactInviteRequest();
		request.userID = userID;
		request.accessToken = aToken;
		request.mobile_number= phonenumber;
		class FriendVillagerListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {
				GetUserContactInviteResponse r = (GetUserContactInviteResponse) response.data;
				// When success is false the row is not recorded anywhere; only the dialog is
				// dismissed.
				if (r.success == true) {
					selectedRows.add(contact);
					successResponseImage(v);
					notifyDataSetChanged();
				}
				pb.dismiss();
			}

			@Override
			public void fireResponseError(RestError error) {
				// Only an ErrorResponse marks the row as failed; any other error still notifies
				// the invite fragment and sets the search flag.
				if (error.restError instanceof ErrorResponse) {
                    invalidSelectedRows.add(contact);
                    errorResponseImage(v);
                    notifyDataSetChanged();
                      }
				if (parentFragment == "invitefragment") {
					NewInviteContactFriendFragment.getInstance().isInvite = true;
					NewInviteContactFriendFragment.getInstance().changeText();
				}else if (parentFragment == "invitecontactfragment") {
					NewInviteContactFriendFragment.getInstance().isInvite = true;
					NewInviteContactFriendFragment.getInstance().changeText();
               }
				// commit writes synchronously and returns only after the "issearch" flag is
				// stored.
				SharedPreferences.Editor editor = spref.edit();
				editor.putBoolean("issearch", true);
				editor.commit();
				pb.dismiss();
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				mContext, new FriendVillagerListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.userContactInvite(request, listener);
	}

	/**
	 * Sends the friend id wrapped as JSON in the uids field under the "addfriendtopersonalvillage"
	 * action. No dialog is shown, and an error only shows a toast, so the row keeps its ADD state.
	 */
	private void addFriendToVillager(String friendid, View v,
			ViewHolder holder, int position) {
		final ContactData contact = contactDataList.get(position);
		final String aToken = spref.getString("accessTokenVillager", null);
		final String userID = spref.getString("userID", null);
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
				// Writes the success value to standard output on every response.
				System.out.println("hi " + r.success);
				if (r.success == true) {
					selectedRows.add(contact);
					successResponseImage(v);
					notifyDataSetChanged();
					}
				
			}

			@Override
			public void fireResponseError(RestError error) {
				Toast.makeText(mContext,"Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
			}
		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				mContext, new AddFriendVillagerListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(request, listener);
	}

	// Returns false when at least one contact did not match the search text.
	public boolean filter(String charText) {
		boolean flag = true;
		// Both the search text and each name are lowercased with the default locale, so matching
		// ignores case.
		charText = charText.toLowerCase(Locale.getDefault());
		contactDataList.clear();
		if (charText.length() == 0) {
			contactDataList.addAll(arraylist);
		} else {
			// For example, with names "Ann" and "Bob" and text "an", only Ann is kept and Bob sets
			// flag to false; empty text restores every contact and returns true.
			for (ContactData wp : arraylist) {
				if (wp.getName().toLowerCase(Locale.getDefault())
						.contains(charText)) {
					contactDataList.add(wp);
					continue;
				}
				flag = false;
			}
		}
		// Notifies even when nothing changed, so the list is always redrawn after a search.
		notifyDataSetChanged();
		return flag;
	}
	
	/**
	 * Finds the row's button through the clicked view's parent, which must be a LinearLayout, then
	 * shows the check image. It then tells the matching fragment through its getInstance so its
	 * count or text refreshes, and stores the "issearch" flag.
	 */
	public void successResponseImage(View v){
		Button join_villager_button = (Button) ((LinearLayout) v.getParent())
				.findViewById(R.id.add_contactfriend_button);
		join_villager_button.setText(" ");
		join_villager_button.setBackgroundResource(R.drawable.circle_check_blue);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) join_villager_button.getLayoutParams();
		params.width = 45;
		params.height = 45;
		params.setMarginEnd(55);
		join_villager_button.setLayoutParams(params);

		if (parentFragment == "networkfragment") {
			VillageMainFragment.getInstance().isFacebook = true;
			VillageMainFragment.getInstance().getVillageCount();
		} else if (parentFragment == "searchnetworkfragment") {
			VillageMainFragment.getInstance().isFacebook = true;
			VillageMainFragment.getInstance().getVillageCount();
		} else if (parentFragment == "invitefragment") {
			NewInviteContactFriendFragment.getInstance().isInvite = true;
			NewInviteContactFriendFragment.getInstance().changeText();
		}else if (parentFragment == "invitecontactfragment") {
			NewInviteContactFriendFragment.getInstance().isInvite = true;
			NewInviteContactFriendFragment.getInstance().changeText();
       }
		SharedPreferences.Editor editor = spref.edit();
		editor.putBoolean("issearch", true);
		editor.commit();
	}
	
	/**
	 * Same button lookup as successResponseImage but sets the error image. It notifies no
	 * fragment; the invite error path does that itself.
	 */
	public void errorResponseImage(View v){
		Button join_villager_button = (Button) ((LinearLayout) v.getParent())
				.findViewById(R.id.add_contactfriend_button);
		join_villager_button.setText(" ");
		join_villager_button.setBackgroundResource(R.drawable.error_message);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) join_villager_button.getLayoutParams();
		params.width = 110;
		params.height = 50;
		params.setMarginEnd(30);
		join_villager_button.setLayoutParams(params);
	
	}
}
