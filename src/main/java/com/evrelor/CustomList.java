/*
 * An adapter that builds each row from scratch, sets the name and has Picasso load the photo into
 * it. Every call also dismisses the progress dialog passed in, which is how ChildrenFragment's
 * loading dialog goes away once the list draws.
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
import android.widget.TextView;

import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows one row per child, with the name at a position taken from names and the photo URL at the
 * same position taken from photoUrls, so both lists must be the same length.
 */
public class CustomList extends ArrayAdapter<String> {

	private final Activity context;
	private final ArrayList<String> names;
	private final ProgressDialog pb;
	private final ArrayList<String> photoUrls;

	public CustomList(Activity context, ArrayList<String> names, ArrayList<String> photoUrls, ProgressDialog pb) {
		super(context, R.layout.child_list, names);
		this.context = context;
		this.names = names;
		this.pb = pb;
		this.photoUrls = photoUrls;
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View view, ViewGroup parent) {
		
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call and the recycled view is ignored, which the
		// ViewHolder lint suppression covers.
		View rowView = inflater.inflate(R.layout.child_list, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		txtTitle.setText(names.get(position));
		// Skipping the memory cache makes each row bind load the image again. resize plus
		// centerInside fits the photo within a Constant.size square without cropping. The loading
		// drawable shows until the image arrives.
		Picasso
		.with(context)
		.load(photoUrls.get(position))
		.transform(new BitmapTransform(512, 384))
		.skipMemoryCache()
		.resize(Constant.size,Constant.size)
		.centerInside()
		.placeholder(context.getResources().getDrawable(R.drawable.evrelor_loading))
		.into(imageView);
		
		// Dismissing an already dismissed dialog does nothing, so calling this for every row is
		// harmless.
		pb.dismiss();
		return rowView;
	}

}
