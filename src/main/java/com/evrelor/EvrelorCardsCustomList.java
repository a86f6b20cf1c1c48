/*
 * An ArrayAdapter that builds one row per card from parallel lists read at the same position:
 * title and author text, an image loaded by Picasso from cardUrl, and a share button. The row
 * count comes from titleLink, so every other list needs at least as many entries. Tapping the
 * image or its surrounding layout opens WebViewCardActivity with that row's navigation URL.
 * Tapping share calls socialShare, which asks getShareIntent for one targeted send intent per app
 * keyword and shows them in a chooser.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.http.HttpResponseCache;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EvrelorCardsCustomList extends ArrayAdapter<String>{

	private final Activity context;
	/**
	 * Backing list handed to the superclass, so its size sets how many rows the list shows.
	 */
	private final ArrayList<String> titleLink;
	private final ArrayList<String> authorLink;
	private final ArrayList<String> cardUrl;
	/**
	 * Dismissed in getView each time a row is built.
	 */
	private final ProgressDialog pb;
	private final ArrayList<String> navigationUrlLink;
	private final ArrayList<String> message;
	private final ArrayList<String> shareURL;
	public EvrelorCardsCustomList(Activity context,ArrayList<String> cardUrl,
			 ArrayList<String> titleLink, ArrayList<String> authorLink,ArrayList<String> navigationUrlLink,
			 ArrayList<String> message, ArrayList<String> shareURL, ProgressDialog pb) {
		// The layout id passed here is not used for rows, because getView inflates its own.
		super(context, R.layout.home_custom_list, titleLink);
		this.context = context;
		this.cardUrl = cardUrl;
		this.pb = pb;
		this.titleLink = titleLink;
		this.authorLink = authorLink;
		this.navigationUrlLink = navigationUrlLink;
		this.message = message;
		this.shareURL = shareURL;
	}

	/**
	 * Suppresses the lint warning for ignoring the recycled view, since a fresh row is inflated on
	 * every call.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// The recycled view argument is ignored, so every call inflates a new row with no parent.
		View rowView= inflater.inflate(R.layout.home_custom_list, null, true);
		LinearLayout layoutSpace = (LinearLayout) rowView.findViewById(R.id.topView);
		// Only the first row keeps the topView spacer; position 3, for example, hides it.
		if(position != 0)
			layoutSpace.setVisibility(View.GONE);
		TextView txtViewLabel = (TextView) rowView.findViewById(R.id.layoutLabelWishes);
		TextView txtViewTitle = (TextView) rowView.findViewById(R.id.layoutTitleWishes);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageWishes);
		// The title is shown with one leading space, so "Birthday" displays as " Birthday".
		txtViewLabel.setText(" "+titleLink.get(position));
		txtViewTitle.setText(authorLink.get(position));
		LinearLayout layoutImage = (LinearLayout) rowView.findViewById(R.id.layoutWishes);

		// The HTTP response cache goes in an "http" folder under the external cache directory and
		// is installed on every getView call.
		File httpCacheDir = new File(context.getExternalCacheDir(), "http");
		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		// An IOException is only printed, and the row is still built without the cache.
		try {
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Loads this row's card image, scaled to fill the ImageView and center-cropped, with
		// evrelor_loading shown until it arrives.
		Picasso.with(context)
		.load(cardUrl.get(position))
		.centerCrop()
		.fit()
		.placeholder(context.getResources().getDrawable(R.drawable.evrelor_loading))
		.into(imageView);
		pb.dismiss();
		
		Button button = (Button) rowView.findViewById(R.id.btnShareApp);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares this row's message and share URL, read at the same position as the title.
				if(v.getId() == R.id.btnShareApp){
					socialShare(v, message.get(position), shareURL.get(position));
				}
			}
		});
		
		layoutImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.layoutWishes){
					// The "url" extra carries this row's navigation link to the web view, which
					// opens with a slide-from-right animation.
					Intent intent = new Intent(context, WebViewCardActivity.class);
					intent.putExtra("url", navigationUrlLink.get(position));
					context.startActivity(intent);
					context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		// Tapping the image itself opens the same page as tapping its surrounding layout.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, WebViewCardActivity.class);
				intent.putExtra("url", navigationUrlLink.get(position));
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		});
		return rowView;
	}
	
	
	
	/**
	 * Returns a text/plain ACTION_SEND intent pinned to the first matching activity, with the
	 * subject and text attached, or null when none match. An activity matches when its lowercased
	 * package or class name contains type. Type is not lowercased, so only lowercase keywords can
	 * match; "com.whatsapp" matches the package "com.whatsapp".
	 */
	private Intent getShareIntent(String type, String subject, String text)
	{
		boolean found = false;
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");

		// gets the list of intents that can be loaded.
		List<ResolveInfo> resInfo = getContext().getPackageManager().queryIntentActivities(share, 0);
		// With no activity able to receive plain-text sends, null is returned without searching.
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
						info.activityInfo.name.toLowerCase().contains(type) ) {
					share.putExtra(Intent.EXTRA_SUBJECT,  subject);
					share.putExtra(Intent.EXTRA_TEXT,     text);
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			return share;
		}
		return null;
	}
	
	/**
	 * Each app keyword yields an intent only when getShareIntent finds a match, and matches are
	 * added in the fixed order below. The shared text is shareMessage, then "\nUse following link
	 * \n", then shareUrl; "Hi" with "u" becomes "Hi\nUse following link \nu". An app whose names
	 * contain several keywords gets one intent per keyword.
	 */
	public void socialShare(View view, String shareMessage,String shareUrl){
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		//START Facebook
		Intent facebookIntent = getShareIntent("facebook", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (facebookIntent != null)
		{
			// getShareIntent already sets text/plain, so this leaves the type unchanged.
			facebookIntent.setType("text/plain");
			targetedShareIntents.add(facebookIntent);
		}
		//END Facebook
		//START Twitter
		Intent twitterIntent = getShareIntent("twitter", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (twitterIntent != null)
		{
			twitterIntent.setType("text/plain");
			targetedShareIntents.add(twitterIntent);
		}
		//END Twitter
		//START Gmail
		Intent gmailIntent = getShareIntent("gmail", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (gmailIntent != null)
		{
			// Adding before setType makes no difference, since the list holds the same Intent
			// object.
			targetedShareIntents.add(gmailIntent);
			gmailIntent.setType("text/plain");
		}
		//END Gmail
		//START Email
		Intent emailIntent = getShareIntent("email", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (emailIntent != null)
		{
			targetedShareIntents.add(emailIntent);
			emailIntent.setType("text/plain");
		}
		//START Hangouts
		Intent hangoutIntent = getShareIntent("hangouts", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (hangoutIntent != null)
		{
			targetedShareIntents.add(hangoutIntent);
			hangoutIntent.setType("text/plain");
		}
		//END Hangouts

		//START DropBox
		Intent dropboxIntent = getShareIntent("dropbox", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (dropboxIntent != null)
		{
			targetedShareIntents.add(dropboxIntent);
			dropboxIntent.setType("text/plain");
		}
		//END DropBox

		//START Mailbox
		Intent mailboxIntent = getShareIntent("mailbox", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (mailboxIntent != null)
		{
			targetedShareIntents.add(mailboxIntent);
			mailboxIntent.setType("text/plain");
		}
		//END Mailbox
		//START Google+
		Intent goolePlusIntent = getShareIntent("com.google.android.apps.plus", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (goolePlusIntent != null)
		{
			targetedShareIntents.add(goolePlusIntent);
			goolePlusIntent.setType("text/plain");
		}
		//END Google+
		//START Google Drive
		Intent driveIntent = getShareIntent("com.google.android.apps.docs", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (driveIntent != null)
		{
			targetedShareIntents.add(driveIntent);
			driveIntent.setType("text/plain");
		}
		//END Google Drive
		//START WhatsApp
		Intent whatsappIntent = getShareIntent("com.whatsapp", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (whatsappIntent != null)
		{
			targetedShareIntents.add(whatsappIntent);
			whatsappIntent.setType("text/plain");
		}
		//END WhatsApp
		//START LinkedIn
		Intent linkedInIntent = getShareIntent("com.linkedin", "Evrelor Project", shareMessage+"\nUse following link \n"+shareUrl);
		if (linkedInIntent != null)
		{
			targetedShareIntents.add(linkedInIntent);
			linkedInIntent.setType("text/plain");
		}
		//END LinkedIn
		//START Default Android sharing menu
		// With none of the apps above installed, the chooser offers every app that sends text.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty()
				? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Evrelor Project")
						.putExtra(Intent.EXTRA_TEXT, shareMessage+"\nUse following link \n"+shareUrl)
				: targetedShareIntents.remove(0), "Share your Application.");
		// remove(0) in the chooser call has already taken out the first targeted intent to be the
		// main one, so this array holds only the rest. If Gmail and WhatsApp matched, Gmail is the
		// main intent and WhatsApp is an extra choice.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		// Started from the hosting Activity, so no new-task flag is needed.
		context.startActivity(chooserIntent);
		//END Default Android sharing menu
	}
}
