/*
 * Draws one card per child in a grid, with a different look and click target for a child who has
 * an open alert. getView builds each row and asks changeCards whether the row's child id appears
 * in alertTimeMap. A matching child gets the alert styling, its alert time, and click handlers
 * that open WebViewAlertFragment with the alert id taken from alertIdMap. Any other child gets
 * handlers that open SetChildLocationFragment with that child's id, photo and name. The shared
 * progress dialog is dismissed each time a row is drawn.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.evrelor.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Grid adapter for child cards. names, photoUrls and evrelorId are parallel lists indexed by row
 * position, so all three must have the same length and order.
 */
public class EscalateCustomList extends ArrayAdapter<String>{
	private final Activity context;
	private final ArrayList<String> names;
	private final ArrayList<String> photoUrls;
	private final ArrayList<String> evrelorId;
	/**
	 * Progress dialog owned by the caller; every getView call dismisses it, so it closes as soon
	 * as the first row is drawn.
	 */
	private final ProgressDialog pb;
	/**
	 * These three fields are reassigned on every getView call, so they only hold the views and
	 * state of the row built most recently; the click listeners never read them.
	 */
	private LinearLayout childImg; 	
	private LinearLayout bgLayout;
	private boolean flag = false;
	/**
	 * Maps child id to raw alert timestamp string; when it is null, changeCards returns false and
	 * every card is drawn in the normal state.
	 */
	private  Map alertTimeMap;
	/**
	 * Maps child id to alert id, read only when alertTimeMap also matched the child.
	 */
	private  Map alertIdMap;
	
	/**
	 * names also becomes ArrayAdapter's backing list, so the row count follows names.size() and
	 * photoUrls and evrelorId must be at least that long.
	 */
	public EscalateCustomList(Activity context,ArrayList<String> names, ArrayList<String> photoUrls,ArrayList<String> evrelorId,Map alertTimeMap,Map alertIdMap,ProgressDialog pb) {
		super(context, R.layout.escalate_alert_custom_list, names);
		this.context = context;
		this.names = names;
		this.pb = pb;
		this.photoUrls = photoUrls;
		this.evrelorId = evrelorId;
		this.alertTimeMap = alertTimeMap;
		this.alertIdMap = alertIdMap;
	}
	
	/**
	 * Inflates a fresh row on every call rather than reusing the recycled view, so each row starts
	 * with clean styling and no listeners left over from another child.
	 */
	@Override
	@SuppressLint("ViewHolder") public View getView(final int position, View view, ViewGroup parent) {
		
	    LayoutInflater inflater = context.getLayoutInflater();
		View rowView= inflater.inflate(R.layout.escalate_alert_custom_list, null, true);
		final Button missingButton = (Button) rowView.findViewById(R.id.btnMissingReport);
		childImg = (LinearLayout)rowView.findViewById(R.id.childLayout);
		bgLayout = (LinearLayout)rowView.findViewById(R.id.childimageLayout);
		final ImageView imageView = (ImageView) rowView.findViewById(R.id.childimage);
		// changeCards both decides the card state and writes the formatted alert time into this
		// row's timestamp view.
		flag = changeCards(evrelorId.get(position),rowView);
		if(flag){
			missingButton.setBackgroundResource(R.drawable.missing_button_round_rect);
			childImg.setBackgroundResource(R.drawable.open_status_round_rect);
			bgLayout.setBackgroundColor(Color.rgb(255, 244, 196));
			missingButton.setText("OPEN ALERT!");
			imageView.setBackgroundResource(R.drawable.escalate_circle);
			// Scans alertIdMap for the same child id, ignoring case. setOnClickListener replaces
			// any earlier listener, so if several keys match, the last match in iteration order
			// decides which alert opens.
			Set alertSet = alertIdMap.entrySet();
			Iterator alertIterate = alertSet.iterator();
			while(alertIterate.hasNext()){
				// Captured by both listeners below, which read the alert id from this entry when
				// clicked.
				final Map.Entry alertMap = (Map.Entry) alertIterate.next();
				if(evrelorId.get(position).equalsIgnoreCase((String) alertMap.getKey())){
					missingButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							if(view.getId() == R.id.btnMissingReport){
								final Bundle bundle = new Bundle();
								final WebViewAlertFragment childAlertView = new WebViewAlertFragment();
								// In this branch the alert id, not the child id, is sent under the
								// lassyid key.
								bundle.putString("lassyid", (String)alertMap.getValue());
								bundle.putString("parentfragment", "escalatefragment");
								childAlertView.setArguments(bundle);
								FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.content_layout_appnowactive, childAlertView);
								// Being on the back stack lets Back return to this grid.
								fragmentTransaction.addToBackStack("childwebviewalert");
		            			fragmentTransaction.commit();
								context.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left); 
							}
						}
					});
					// Tapping the card opens the same alert view as the button.
					childImg.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view){
							if(view.getId() == R.id.childLayout){
								final Bundle bundle = new Bundle();
								final WebViewAlertFragment childAlertView = new WebViewAlertFragment();
								bundle.putString("lassyid", (String)alertMap.getValue());
								bundle.putString("parentfragment", "escalatefragment");
								childAlertView.setArguments(bundle);
								FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.content_layout_appnowactive, childAlertView);
								fragmentTransaction.addToBackStack("childwebviewalert");
		            			fragmentTransaction.commit();
								context.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left); 
							}
						}
					});
				}
			}	
		}else{
		
			// No open alert, so the card and the button both open SetChildLocationFragment. They
			// read the id, photo and name from the parallel lists by the captured position when
			// clicked.
			childImg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					if(view.getId() == R.id.childLayout){
						String childimage = null;
						String childname = null;
						String evrelorChildId = null;
						childimage =  photoUrls.get(position);
						childname = names.get(position);
						evrelorChildId = evrelorId.get(position);
						SetChildLocationFragment scl = new SetChildLocationFragment();
						Bundle bundle = new Bundle();
						bundle.putString("lassyid", evrelorChildId);
						bundle.putString("lassyphotourl", childimage);
						bundle.putString("lassyname", childname);
						bundle.putString("lassyinfo", " ");
						scl.setArguments(bundle);
						FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.content_layout_appnowactive, scl);
						fragmentTransaction.addToBackStack("SetChildLocation");
            			fragmentTransaction.commit();
					}
				}
			});
			missingButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					if(view.getId() == R.id.btnMissingReport){
						String childimage = null;
						String childname = null;
						String evrelorChildId = null;
						childimage =  photoUrls.get(position);
						childname = names.get(position);
						evrelorChildId = evrelorId.get(position);
						SetChildLocationFragment scl = new SetChildLocationFragment();
						Bundle bundle = new Bundle();
						bundle.putString("lassyid", evrelorChildId);
						bundle.putString("lassyphotourl", childimage);
						bundle.putString("lassyname", childname);
						bundle.putString("lassyinfo", " ");
						scl.setArguments(bundle);
						FragmentTransaction fragmentTransaction = context.getFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.content_layout_appnowactive, scl);
						fragmentTransaction.addToBackStack("SetChildLocation");
            			fragmentTransaction.commit();
					}
				}
			});
		}
		TextView childFirstName = (TextView)rowView.findViewById(R.id.childFirstName);
		TextView childLastName = (TextView)rowView.findViewById(R.id.childLastName);
		String splitName = names.get(position);
		System.out.println("the name is+++++++++++++"+splitName);
		// Counts spaces only to choose between a one-word name and a multi-word one.
		int count = 0;
		for(int i=0; i<splitName.length(); i++){
			if(splitName.charAt(i) == ' '){
				count++;
			}
		}
		if(count<1){
			childFirstName.setText(names.get(position));
			childLastName.setText("");
		}else{
			// Only the first two space-separated tokens are shown: "Ann Lee Smith" gives first
			// name "Ann" and last name "Lee".
			String[] childName = splitName.split(" ");
			childFirstName.setText(childName[0]);
			childLastName.setText(childName.length > 1 ? childName[1] : "");
		}
		
		// Loads the photo on each call without the memory cache, passes it through
		// BitmapTransform(512, 384), then fits it inside a Constant.size square; the loading
		// drawable shows until the image arrives.
		Picasso.with(context).load(photoUrls.get(position)).transform(new BitmapTransform(512, 384)).skipMemoryCache().resize(Constant.size, Constant.size).centerInside().placeholder(context.getResources().getDrawable(R.drawable.evrelor_loading)).into(imageView);
		pb.dismiss();
		return rowView;
	}
	/**
	 * Returns true and fills the timestamp view when the child has an entry in alertTimeMap. The
	 * first case-insensitive key match wins.
	 */
	private boolean changeCards(String lassyid, View view){
		// A null map means no alerts were loaded, so the method falls through to false.
		if(alertTimeMap != null){
			Set set = alertTimeMap.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				Map.Entry me = (Map.Entry) i.next();
				if(lassyid.equalsIgnoreCase((String) me.getKey())){				
					TextView timeStampTxtView = (TextView) view.findViewById(R.id.timeStampTxtView);
					// The stored value passes through Util.changeTimeFormat before it is
					// displayed.
					String getTimeStamp = Util.changeTimeFormat((String)me.getValue());
					timeStampTxtView.setText(getTimeStamp);
					return true;
				}
			}
		}
		return false;
	}
}
