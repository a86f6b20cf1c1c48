/*
 * Binds a list of contacts to rows, each with a name, a photo, an invitation message and an add
 * button. A contact whose ID is all digits gets a "+" button, and both its button and its row open
 * InviteContactActivity with the contact's details. Any other contact gets an "Add" button that
 * sends an "addfriendtopersonalvillage" request; when that succeeds, the contact is added to
 * selectedRows and getView shows a check mark for it. filter rebuilds the shown list from a copy
 * made in the constructor, matching by name.
 */
package com.evrelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.evrelor.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends BaseAdapter{
	// Declare Variables
	private Activity mContext;
	private LayoutInflater inflater;
	/**
	 * This is the caller's own list, not a copy, so filter clears and refills the caller's list.
	 */
	private List<ContactData> contactDataList = null;
	/**
	 * Copy of the full list made at construction; filter always searches this copy, never the
	 * shown list.
	 */
	private ArrayList<ContactData> arraylist;
	/**
	 * Contacts already added; read in getView so recycled rows show the check mark only for
	 * these.
	 */
	private ArrayList<ContactData> selectedRows = new ArrayList<ContactData>();
	/**
	 * Loaded again in each getView call; addFriendToVillager reads it, and a button can be clicked
	 * only after getView has bound its row.
	 */
	private SharedPreferences spref;
	

	public ListViewAdapter(Activity context, List<ContactData> contactDataList) {
		mContext = context;
		this.contactDataList = contactDataList;	
		inflater = LayoutInflater.from(mContext);
		this.arraylist = new ArrayList<ContactData>();
		this.arraylist.addAll(contactDataList);
	}

	/**
	 * Cached in each row's tag so a recycled row skips the findViewById calls for name, photo and
	 * message.
	 */
	public class ViewHolder {
		private TextView name;
		private ImageView profileImage;
		private TextView message;
		private Button add;	
		private LinearLayout contactfriendLayout;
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
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		spref = mContext.getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);
		
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.facebook_friend_custom_list, null);
			// Locate the views in the row layout
			holder.name = (TextView) view.findViewById(R.id.fbFriendName);
			holder.profileImage = (ImageView) view.findViewById(R.id.friendPicImageView);
			holder.message = (TextView) view.findViewById(R.id.joinVillageText);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Looked up on every bind, including recycled rows, so these two fields always point to
		// the current row's views.
		holder.add = (Button) view.findViewById(R.id.addVillager);
		holder.contactfriendLayout = (LinearLayout) view.findViewById(R.id.contactfriendLayout);
		// Set the results into TextViews
		holder.name.setText(contactDataList.get(position).getName());
		final String firstName = contactDataList.get(position).getName();
		
		// With no image, the placeholder drawable is loaded as the image itself. Both branches
		// skip Picasso's memory cache and fit the image centered inside an alertSize square.
		if(contactDataList.get(position).getImage() == null)
		{
			Picasso.with(mContext).load(R.drawable.card_placeholder).transform(new BitmapTransform(512, 384)).skipMemoryCache().resize(Constant.alertSize, Constant.alertSize).centerInside().placeholder(mContext.getResources().getDrawable(R.drawable.card_placeholder)).into(holder.profileImage);
		}
		else
		{
			Picasso.with(mContext).load(contactDataList.get(position).getImage()).transform(new BitmapTransform(512, 384)).skipMemoryCache().resize(Constant.alertSize, Constant.alertSize).centerInside().placeholder(mContext.getResources().getDrawable(R.drawable.card_placeholder)).into(holder.profileImage);
		}
		final String contactID = contactDataList.get(position).getContactID();

		
		// The pattern accepts only digits, including the empty string. "1234" gets the "+" invite
		// button, while "abc12" gets the "Add" button.
		if(contactID.matches("^[0-9]*$") )
		{
			holder.add.setBackgroundResource(R.drawable.add_contact_button);
			holder.add.setText("+");
			holder.add.setTextSize(25);
			// The style is set on every bind because a recycled row may still show another
			// contact's check-mark style.
			LayoutParams params = (LayoutParams) holder.add.getLayoutParams();
			params.width = 70;
			params.height = 50;
			params.setMarginEnd(1);
			holder.add.setLayoutParams(params);
			holder.add.setGravity(Gravity.CENTER);
		}
		else
		{
			holder.add.setBackgroundResource(R.drawable.add_villager_button);
			holder.add.setText("Add");
			holder.add.setTextSize(17);
			LayoutParams params = (LayoutParams) holder.add.getLayoutParams();
			params.width = 80;
			params.height = 50;
			params.setMarginEnd(1);
			holder.add.setLayoutParams(params);
			holder.add.setGravity(Gravity.CENTER);
		}
	
		// Counts spaces to choose the greeting. "Ana" gives "Want Ana to join your network?" and
		// "Ana Maria Lopez" also gives "Want Ana …". A name that starts with a space splits into
		// an empty first part.
		int count = 0;
		for (int i = 0; i < firstName.length(); i++)
		{
		    if (firstName.charAt(i) == ' ')
		        count++;
		}
		
		if(count < 1)
		{
			holder.message.setText("Want " + firstName + " to join your network?");
		}
		else 
		{
			String[] friendName = firstName.split(" ");
			holder.message.setText("Want " + friendName[0] + " to join your network?");
		}

		
		// The click listener is bound again with this row's current position every time the row is
		// bound.
		addButtonListener(position,holder);
		
		
		
		// Compares by object identity (==). filter reuses the objects from arraylist, so a
		// selected contact still matches after the list has been filtered.
		if(selectedRows.size() > 0)
		{
			
			for(int i = 0; i < selectedRows.size(); i++)
			{
				// Change the layout of the button like check mark when the user clicks the add button
				if(contactDataList.get(position) == selectedRows.get(i))
				{
					// These are the same views as holder.message and holder.add, looked up again
					// from the row.
					TextView joinVil = (TextView) view.findViewById(R.id.joinVillageText);
					Button VilButton = (Button) view.findViewById(R.id.addVillager);
					joinVil.setText("Has been added to your village.");
					VilButton.setText(" ");
					VilButton.setBackgroundResource(R.drawable.circle_check); //set the background the image as circle check
					LayoutParams params = (LayoutParams) VilButton.getLayoutParams();
					params.width = 35;
					params.height = 35;
					params.setMarginEnd(20);
					VilButton.setLayoutParams(params);	
					break;
				}
				else 
				{
					// Resets the default button; the loop stops at the first matching selected
					// contact, otherwise every pass reapplies the same style.
					Button VilButton = (Button) view.findViewById(R.id.addVillager);
					if(contactID.matches("^[0-9]*$") )
					{
						VilButton.setBackgroundResource(R.drawable.add_contact_button);
						VilButton.setText("+");
						VilButton.setTextSize(25);
						LayoutParams params = (LayoutParams) VilButton.getLayoutParams();
						params.width = 70;
						params.height = 50;
						params.setMarginEnd(1);
						VilButton.setLayoutParams(params);
						VilButton.setGravity(Gravity.CENTER);
					}
					else
					{
						VilButton.setBackgroundResource(R.drawable.add_villager_button);
						VilButton.setText("Add");
						VilButton.setTextSize(17);
						LayoutParams params = (LayoutParams) VilButton.getLayoutParams();
						params.width = 80;
						params.height = 50;
						params.setMarginEnd(1);
						VilButton.setLayoutParams(params);
						VilButton.setGravity(Gravity.CENTER);
					}
				}

				
			}
		}

		// Clicking a row does something only for all-digit IDs; for other contacts, only the add
		// button reacts.
		holder.contactfriendLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(view.getId() == R.id.contactfriendLayout)
				{
					if(contactDataList.get(position).getContactID().matches("^[0-9]*$") )
					{
						// Make the intent to the InviteContactActivity
						Intent intent = new Intent(mContext, InviteContactActivity.class);
						// Pass the results into next activity
						intent.putExtra("name", contactDataList.get(position).getName());
						intent.putExtra("email", contactDataList.get(position).getContactEmail());
						intent.putExtra("phonenumber", contactDataList.get(position).getContactNumber());
						intent.putExtra("photo", contactDataList.get(position).getImage()); 
						intent.putExtra("secondarynumber", contactDataList.get(position).getSecondaryContactNumber()); 
						intent.putExtra("secondaryemail", contactDataList.get(position).getSecondaryEmail());
						mContext.startActivity(intent);
						// Plays a slide-in-from-the-right animation in place of the default
						// activity transition.
						mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}	
				}
				
			}
		});
		
		
		return view;
	}
	
	/**
	 * For all-digit IDs, the button logs a device-contacts tracker event and opens the invite
	 * screen. For any other ID, it logs a different event and calls addFriendToVillager.
	 */
	private void addButtonListener(final int position,final ViewHolder holder)
	{
		
		holder.add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(view.getId() == R.id.addVillager)
				{
					if(contactDataList.get(position).getContactID().matches("^[0-9]*$") )
					{
						new Util().getTracker(view, "button_press", "LP_networks_addDeviceContacts");
						// Make the intent to the InviteContactActivity
						Intent intent = new Intent(mContext, InviteContactActivity.class);
						// Pass the results into next activity
						intent.putExtra("name", contactDataList.get(position).getName());
						intent.putExtra("email", contactDataList.get(position).getContactEmail());
						intent.putExtra("phonenumber", contactDataList.get(position).getContactNumber());
						intent.putExtra("photo", contactDataList.get(position).getImage()); 
						intent.putExtra("secondarynumber", contactDataList.get(position).getSecondaryContactNumber()); 
						intent.putExtra("secondaryemail", contactDataList.get(position).getSecondaryEmail());
						mContext.startActivity(intent);
						mContext.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else
					{
						new Util().getTracker(view, "button_press", "LP_networks_addFacebookFriend");
						// Make the call to the API that adds the friend to villager
						addFriendToVillager(contactDataList.get(position).getContactID(),view,holder,position);
					}
				}
				
			}
		});
		
	}


	
	/**
	 * Sends the friend ID as the "uids" field of a Gson-serialized FindFacebookFriendRequest. The
	 * contact object is captured when the call starts, so the one recorded on success does not
	 * depend on the list at that later time.
	 */
	private void addFriendToVillager(final String friendid,final View friendView,final ViewHolder holder,final int position)
	{
		final ContactData contact = contactDataList.get(position);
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
			public void fireResponse(RestResponse result) {
  	          	// When success is false, nothing changes and no message is shown.
  	          	GetDataStuffResponse ans = (GetDataStuffResponse) result.data;
              	if(ans.success)            
            	{
            		// Records the contact, not the position, so the check mark stays with it after
            		// filter() changes the list.
            		selectedRows.add(contact);
            		// friendView is the clicked button, and its parent layout holds the message
            		// text. That parent is cast to LinearLayout here.
            		LinearLayout joinVilLayout = (LinearLayout) friendView.getParent();
					TextView joinVilText = (TextView) joinVilLayout.findViewById(R.id.joinVillageText);
					Button joinVilButton = (Button) joinVilLayout.findViewById(R.id.addVillager);
					joinVilText.setText("Has been added to your village.");
					joinVilButton.setText(" ");
					joinVilButton.setBackgroundResource(R.drawable.circle_check); //set the background the image as circle check
					LayoutParams params = (LayoutParams) joinVilButton.getLayoutParams();
					params.width = 35;
					params.height = 35;
					params.setMarginEnd(20);
					joinVilButton.setLayoutParams(params);
					// The row may have been recycled for another contact since the click; rebinding
					// the rows puts the check mark back on the added contact only.
					notifyDataSetChanged();
					// After a successful add, sets isFacebook on the VillageMainFragment instance
					// and calls its getVillageCount.
					VillageMainFragment.getInstance().isFacebook = true;
					VillageMainFragment.getInstance().getVillageCount(); 
            	}
				
			}

			@Override
			public void fireResponseError(RestError error) {
				// Shown for transport errors only; a reply with success false goes to fireResponse
				// instead.
				Toast.makeText(mContext, "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
			}
  			
  			
  			
  		  }
        // The same wrapping as elsewhere: the adapter's activity and the listener go into
        // UIThreadResultTransferListener before getDatastuff is called.
        RequestResultListener listener = new UIThreadResultTransferListener<>(mContext,new AddFriendVillagerListener());
  		EvrelorRestServices svc = EvrelorRestServices.service;
  		svc.getDatastuff(request,listener);
		
	}
	

	// Filter the list by name
	public boolean filter(String charText) {
		boolean doesMatch = true;
		charText = charText.toLowerCase(Locale.getDefault());
		// Cleared first so the results replace the previous filter instead of being added to it.
		contactDataList.clear();
		if (charText.length() == 0) {
			contactDataList.addAll(arraylist);
		} 
		else 
		{
			for (ContactData ad : arraylist) 
			{
				if (ad.getName().toLowerCase(Locale.getDefault()).contains(charText)) 
				{
					contactDataList.add(ad);
				}
				else
				{
					doesMatch = false;
				}
			}
		}
		// Makes the list ask for its rows again, so getView binds the new contents.
		notifyDataSetChanged();
		return doesMatch;
	}

}
