/*
 * Builds each alert row by inflating a fresh layout, setting the timestamp text and loading the
 * photo at the same position with Picasso. The row count comes from timeStamp, which is handed to
 * the ArrayAdapter superclass, so photoUrls is read with the same indexes. The shared progress
 * dialog is dismissed each time a row is built.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter of alert rows: a timestamp and a picture for each position. photoUrls must hold at least
 * as many entries as timeStamp.
 */
public class EvrelorAlertCustomList extends ArrayAdapter<String>{

	private final ArrayList<String> timeStamp;
	private final ArrayList<String> photoUrls;
	private final Activity context;
	private final ProgressDialog pb;


	public EvrelorAlertCustomList(Activity context, ArrayList<String> timeStamp, ArrayList<String> photoUrls, ProgressDialog pb) {
		// Passing timeStamp as the backing list makes getCount equal timeStamp.size(), so position
		// never exceeds the timestamp list.
		super(context, R.layout.alert_custom_list, timeStamp);
		this.context = context;
		this.timeStamp = timeStamp;
		this.pb = pb;
		this.photoUrls = photoUrls;
	}

	@SuppressLint("ViewHolder") @Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the recycled view argument is ignored, which is
		// what the ViewHolder lint suppression covers.
		View rowView= inflater.inflate(R.layout.alert_custom_list, null, true);

		TextView txtViewTimeZone = (TextView) rowView.findViewById(R.id.txtViewTimeZone);
		LinearLayout alertSeparator = (LinearLayout) rowView.findViewById(R.id.alertSeparator);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.childPicImageView);

		txtViewTimeZone.setText(timeStamp.get(position));

		// The test does not depend on i, so the separator is hidden only when photoUrls holds
		// exactly one entry; with two or more it stays visible.
		for(int i = 0; i < photoUrls.size(); i++) {
			if(photoUrls.size() == 1) {
				alertSeparator.setVisibility(View.INVISIBLE);     
			}
		}   

		Picasso.with(context)
		.load(photoUrls.get(position))
		.transform(new BitmapTransform(512, 384))
		.skipMemoryCache()
		.resize(Constant.alertSize, Constant.alertSize)
		.centerInside()
		.placeholder(context.getResources().getDrawable(R.drawable.evrelor_loading))
		.into(imageView);
		// Dismissing on every row means the dialog closes as soon as the first visible row is
		// built.
		pb.dismiss();

		return rowView;
	};
}
