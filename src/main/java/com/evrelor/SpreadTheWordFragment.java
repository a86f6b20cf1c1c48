/*
 * Shows the user's contacts whose invitedOn and isOnPersonalNetwork are both null, sorted by name,
 * and offers buttons that share an invitation link through installed apps or SMS. onCreateView
 * wires the listeners and starts getContactFriend. Its listener fills the shared arraylist. When
 * Facebook credentials and a saved friend-id list exist, it chains getUserdata, which merges
 * Facebook friends into the same list and re-sorts it before showContacts builds the adapter. The
 * share buttons call getShareIntent to find an ACTION_SEND app by keyword, fall back to the
 * socialShare chooser, and the SMS button checks detectSimCard first. The progress dialog pb spans
 * both requests and is also passed to the list adapter.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.Data;
import com.evrelor.service.json.DataStuff;
import com.evrelor.service.json.FacebookFriendRequest;
import com.evrelor.service.json.GetContactFriendRequest;
import com.evrelor.service.json.GetContactFriendResponse;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpreadTheWordFragment extends Fragment {
	private AutoCompleteTextView searchFriends;
	private ImageView cancelSpreadImage, socialFacebookappImage,
			socialTwitterappImage, socialMessageappImage, socialMailappImage;
	private ListView listview = null;
	private SharedPreferences spref;
	/**
	 * Rows shown in the list; cleared at the start of each contact response, filled there,
	 * appended to by the Facebook response, then handed to SyncContactFriendList.
	 */
	private ArrayList<ContactData> arraylist = new ArrayList<ContactData>();

	/**
	 * Read when the cancel button is clicked and dereferenced there without a null check, so the
	 * fragment must be given arguments before that click.
	 */
	private Bundle arguments;
	/**
	 * Created per view; shown by getContactFriend, dismissed by the contact listener, and passed
	 * to the adapter.
	 */
	private ProgressDialog pb;
	private InputMethodManager imm;
	public static SpreadTheWordFragment instance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.spread_theword_screen, container,
				false);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Holds the stored userMobile, userID, accessTokenVillager and Facebook id/token read
		// throughout this class.
		spref = getActivity().getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);

		// The static instance is overwritten by each new view, so getInstance() returns the most
		// recently created one; onDestroyView clears it.
		instance = this;

		listview = (ListView) v
				.findViewById(R.id.contact_friend_spread_listview);
		cancelSpreadImage = (ImageView) v.findViewById(R.id.cancel_spread_image);
		searchFriends = (AutoCompleteTextView) v
				.findViewById(R.id.spread_search_contactfriends);
		// The mail button is bound to the view with id social_googleplus_image; its listener
		// shares with the gmail keyword.
		socialMailappImage = (ImageView) v
				.findViewById(R.id.social_googleplus_image);
		socialFacebookappImage = (ImageView) v
				.findViewById(R.id.social_facebookapp_image);
		socialMessageappImage = (ImageView) v
				.findViewById(R.id.social_messageapp_image);
		socialTwitterappImage = (ImageView) v
				.findViewById(R.id.social_twitterapp_image);

		cancelSpreadImage.setVisibility(View.VISIBLE);

		arguments = getArguments();
		pb = new ProgressDialog(getActivity(),
				AlertDialog.THEME_HOLO_LIGHT);
		pb.setMessage("Loading...");
		// The dialog cannot be closed by back or by an outside touch, so it stays up until a
		// listener dismisses it.
		pb.setCancelable(false);
		pb.setCanceledOnTouchOutside(false);
		
		/** Opens the contact search screen */
		searchFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*
				 * On Search Contact Method Pass the request to search contact
				 * screen
				 */
				searchFriends.setFocusableInTouchMode(true);
				Bundle bundle = new Bundle();
				SearchContactFriendFragment inviteFriend = new SearchContactFriendFragment();
				bundle.putString("spreadfragment", "spreadfragment");
				inviteFriend.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getActivity()
						.getFragmentManager().beginTransaction();
				// replace plus addToBackStack("Invite") means going back restores this fragment,
				// and its view is created again, which calls getContactFriend again.
				fragmentTransaction.replace(
						R.id.content_layout_appnowactive, inviteFriend);
				fragmentTransaction.addToBackStack("Invite");
				fragmentTransaction.commit();
				// Slide animation left to right for fragment
				getActivity().overridePendingTransition(
						R.anim.slide_in_left, R.anim.slide_out_right);
				// The cancel icon is hidden once navigation starts; onCreateView shows it again
				// when the view is rebuilt.
				cancelSpreadImage.setVisibility(View.GONE);

			}

		});
		/** On Cancel Click Method Listener */
		cancelSpreadImage.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// popBackStack with flags 0 pops every entry above the named one and keeps that
				// entry, for example "homescreenfragment" returns to "EvrelorFragment". A null or
				// unmatched parent value falls through to "My Village clicked".
				String searchParentFragment = arguments.getString("spreadwordparentfragment");
				if("homescreenfragment".equals(searchParentFragment)) {
				getFragmentManager().popBackStack("EvrelorFragment", 0);
				} else if("networkscreenfragment".equals(searchParentFragment)) {
					getFragmentManager().popBackStack("VillageFragment", 0);
				} 
				else {
				getFragmentManager().popBackStack("My Village clicked", 0);
				}
				cancelSpreadImage.setVisibility(View.GONE);

			}

		});

		/** On Social Facebook Image Click Listener */
		socialFacebookappImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored userMobile is appended to the link; if it is absent, getString
				// returns null and string concatenation appends the text "null".
				Intent facebookIntent = getShareIntent(
						"facebook",
						"Evrelor Project",
						"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
								+ spref.getString("userMobile", null));
				// getShareIntent returns null when no ACTION_SEND app matches the keyword; then
				// the chooser of all matching apps is offered instead.
				if (facebookIntent != null) {
					facebookIntent.setType("text/plain");
					getActivity().startActivity(facebookIntent);
				} else {
					/** Method For Invite Through Social App's */
					socialShare();
				}

			}

		});
		/** On Social "Twitter" Image Click Listener */
		socialTwitterappImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent twitterIntent = getShareIntent(
						"twitter",
						"Evrelor Project",
						"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
								+ spref.getString("userMobile", null));
				if (twitterIntent != null) {
					twitterIntent.setType("text/plain");
					getActivity().startActivity(twitterIntent);
				} else {
					/** Method For Invite Through Social App's */
					socialShare();
				}
			}

		});
		/** On Social "Gmail" Image Click Listener */
		socialMailappImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent gmailIntent = getShareIntent(
						"gmail",
						"Evrelor Project",
						"Hi, I just joined Evrelor Project. It's a program that helps keep my children "
								+ "safe. I'd like you to be a part of my personal safety network. "
								+ "you can go here "
								+ "to register and accept. http://invite.example/"
								+ spref.getString("userMobile", null));
				if (gmailIntent != null) {
					gmailIntent.setType("text/plain");
					getActivity().startActivity(gmailIntent);
				} else {
					/** Method For Invite Through Social App's */
					socialShare();
				}
			}

		});
		/** On Social "Message" Image Click Listener */
		socialMessageappImage.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Each detectSimCard call queries TelephonyManager again. Code 6 (ready) and 2
				// (absent) both open the composer, and code 1, for any other state, does nothing.
				if (detectSimCard() == 6 || detectSimCard() == 2) {
					try {
						int sdkVersion = Build.VERSION.SDK_INT;

						// Above API 19 an ACTION_SENDTO with a bare "sms:" URI opens the default
						// SMS app with no recipient; older builds use ACTION_VIEW with the mms-sms
						// type and an empty address.
						if (sdkVersion > 19) {
							String smsMessage = "sms:";
							Intent sendIntent = new Intent(
									Intent.ACTION_SENDTO, Uri
											.parse(smsMessage));
							sendIntent
									.putExtra(
											"sms_body",
											"Will you join my network? It's a group of people I trust to"
													+ " look for my child if I ever need help. Use this link to join"
													+ " http://invite.example/1"
													+ spref.getString(
															"userMobile", null));
							// Request code 1 is what onActivityResult checks for.
							startActivityForResult(sendIntent, 1);
						} else {
							Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							sendIntent.setType("vnd.android-dir/mms-sms");
							sendIntent.putExtra("address", "");
							sendIntent
									.putExtra(
											"sms_body",
											"Will you join my network? It's a group of people I trust to "
													+ "look for my child if I ever need help. Use this link to join"
													+ " http://invite.example/1"
													+ spref.getString(
															"userMobile", null));
							startActivityForResult(sendIntent, 1);
						}

					} catch (Exception e) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								"Something went worng with SMS service!", Toast.LENGTH_LONG)
								.show();
					}
				} else if (detectSimCard() == 3) {
					Toast.makeText(getActivity().getApplicationContext(),
							"requires a network PIN to unlock!", Toast.LENGTH_LONG).show();
				} else if (detectSimCard() == 4) {
					Toast.makeText(getActivity().getApplicationContext(),
							"requires the user's SIM PIN to unlock!", Toast.LENGTH_LONG).show();
				} else if (detectSimCard() == 5) {
					Toast.makeText(getActivity().getApplicationContext(),
							"requires the user's SIM PUK to unlock!", Toast.LENGTH_LONG).show();
				} else if (detectSimCard() == 7) {
					Toast.makeText(getActivity().getApplicationContext(),
							"SIM card state is unknown!", Toast.LENGTH_LONG).show();
				}
			}

		});
		/** Hides the keyboard when the search field loses focus */
		searchFriends.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});


		/** Method For call Contact Friend Service (Getting Contact List From Service) */
		getContactFriend();
		return v;
	}

	/** Maps the SIM state to the codes checked by the message click listener */
	@SuppressLint("ShowToast")
	private int detectSimCard() {
		// Turns getSimState into small codes, for example SIM_STATE_READY gives 6 and
		// SIM_STATE_ABSENT gives 2; any unlisted state gives 1.
		int sim;
		TelephonyManager telMgr = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT:
			sim = 2;
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			sim = 3;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			sim = 4;
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			sim = 5;
			break;
		case TelephonyManager.SIM_STATE_READY:
			sim = 6;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			sim = 7;
			break;
		default:
			sim = 1;

		}
		return sim;
	}

	/**  The Access Result Method */
	@SuppressLint("ShowToast")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, used by both SMS launches, is handled; other codes are ignored.
		if (requestCode == 1) {
			// An OK result shows "Mail sent."; a cancelled result pops back to the village screen
			// and finishes the activity, any other result shows the retry toast.
			if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), "Mail sent.", Toast.LENGTH_SHORT)
						.show();
			} else if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
				getFragmentManager().popBackStack("VillageFragment", 0);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), "Plz try again.",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Tries eleven keywords in a fixed order, each with its own package query, and keeps every one
	 * that matches an installed ACTION_SEND app. The mail-style keywords get the longer message,
	 * and the others get the short one. The list order decides which app becomes the chooser's
	 * main target.
	 */
	public void socialShare() {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent facebookIntent = getShareIntent(
				"facebook",
				"Evrelor Project",
				"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (facebookIntent != null) {
			facebookIntent.setType("text/plain");
			targetedShareIntents.add(facebookIntent);
		}
		Intent twitterIntent = getShareIntent(
				"twitter",
				"Evrelor Project",
				"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (twitterIntent != null) {
			twitterIntent.setType("text/plain");
			targetedShareIntents.add(twitterIntent);
		}
		Intent gmailIntent = getShareIntent(
				"gmail",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (gmailIntent != null) {
			targetedShareIntents.add(gmailIntent);

			gmailIntent.setType("text/plain");
		}
		Intent emailIntent = getShareIntent(
				"email",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (emailIntent != null) {
			targetedShareIntents.add(emailIntent);

			emailIntent.setType("text/plain");

		}
		Intent hangoutIntent = getShareIntent(
				"hangouts",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (hangoutIntent != null) {
			targetedShareIntents.add(hangoutIntent);

			hangoutIntent.setType("text/plain");
		}
		Intent dropboxIntent = getShareIntent(
				"dropbox",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (dropboxIntent != null) {
			targetedShareIntents.add(dropboxIntent);

			dropboxIntent.setType("text/plain");
		}
		Intent mailboxIntent = getShareIntent(
				"mailbox",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (mailboxIntent != null) {
			targetedShareIntents.add(mailboxIntent);

			mailboxIntent.setType("text/plain");
		}
		Intent goolePlusIntent = getShareIntent(
				"com.google.android.apps.plus",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (goolePlusIntent != null) {
			targetedShareIntents.add(goolePlusIntent);
			goolePlusIntent.setType("text/plain");
		}

		Intent driveIntent = getShareIntent(
				"com.google.android.apps.docs",
				"Evrelor Project",
				"Hi, I just joined Evrelor Project. It's a program that helps keep my children safe."
						+ " I'd like you to be a part of my personal safety network. you can go here "
						+ "to register and accept. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (driveIntent != null) {
			targetedShareIntents.add(driveIntent);
			driveIntent.setType("text/plain");
		}
		Intent whatsappIntent = getShareIntent(
				"com.whatsapp",
				"Evrelor Project",
				"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (whatsappIntent != null) {
			targetedShareIntents.add(whatsappIntent);
			whatsappIntent.setType("text/plain");
		}
		Intent linkedInIntent = getShareIntent(
				"com.linkedin",
				"Evrelor Project",
				"I've joined Evrelor Project. Help make our community safer by becoming a member too. http://invite.example/"
						+ spref.getString("userMobile", null));
		if (linkedInIntent != null) {
			targetedShareIntents.add(linkedInIntent);
			linkedInIntent.setType("text/plain");
		}
		// If no listed app is installed there is nothing to share with, and no chooser is built.
		if (targetedShareIntents.isEmpty()) {
			return;
		}
		// The first match becomes the chooser's target and the rest are offered as extra initial
		// choices.
		Intent chooser = Intent.createChooser(targetedShareIntents.remove(0),
				"Share your Application.");
		// For example, if only gmail and whatsapp matched, gmail is the chooser's target and
		// whatsapp is the single extra initial intent.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targetedShareIntents.toArray(new Parcelable[] {}));
		getActivity().startActivity(chooser);
	}

	/**
	 * Queries every activity that handles ACTION_SEND text/plain, lowercases each package and
	 * class name, and picks the first one in resolver order that contains the keyword as a
	 * substring. Setting the package sends the intent straight to that app. Keywords must be
	 * lowercase to match, and null is returned when nothing handles the intent or nothing matches.
	 */
	private Intent getShareIntent(String type, String subject, String text) {
		boolean found = false;
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		List<ResolveInfo> resInfo = getActivity().getPackageManager()
				.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				// A substring test, so "twitter" matches any package or class name containing it;
				// a broad keyword such as "email" can match apps other than the intended one.
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type)) {
					share.putExtra(Intent.EXTRA_SUBJECT, subject);
					share.putExtra(Intent.EXTRA_TEXT, text);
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

	/** Method For Getting Instance */
	public static SpreadTheWordFragment getInstance() {
		return instance;
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared only when this is still the current instance, so tearing down an older fragment
		// leaves a newer one's reference in place.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** Method For Getting Contact Friend List From the service */
	public void getContactFriend() {
		// Shown before the request and dismissed by either listener method, so exactly one dismiss
		// follows each show on this path.
		pb.show();
		EvrelorRestServices svc = EvrelorRestServices.service;
		// Sends the stored userID and access token; if either is missing, null is sent as is.
		String aToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		GetContactFriendRequest request = new GetContactFriendRequest();
		request.userID = userID;
		request.accessToken = aToken;

		/** RequestListener Invoke This class on call onsuccess */
		class GetInviteContactListener implements RequestResultListener {

			@Override
			public void fireResponse(RestResponse response) {

				// The response data is assumed to be a GetContactFriendResponse.
				GetContactFriendResponse r = (GetContactFriendResponse) response.data;

				ArrayList<String> name = new ArrayList<String>();
				ArrayList<String> phoneNumber = new ArrayList<String>();
				ArrayList<String> isInvite = new ArrayList<String>();
				ArrayList<String> isOnPersonalNetwork = new ArrayList<String>();
				ArrayList<String> userContactId = new ArrayList<String>();
				ArrayList<String> isRecommendedContactName = new ArrayList<String>();
				ArrayList<String> hasError = new ArrayList<String>();
				// Clearing before filling keeps repeated fetches, such as after returning from the
				// back stack, from duplicating rows.
				arraylist.clear();
				// When success is false, nothing is added and showContacts is not called, so the
				// list view is not updated; only pb is dismissed.
				if (r.success) {
					// The parallel lists share one index per kept contact, so each add must happen
					// for all seven lists together.
					for (Data contact : r.data) {
						if (contact.invitedOn == null
								&& contact.isOnPersonalNetwork == null) {
							name.add(contact.name);
							phoneNumber.add(contact.phone);
							isInvite.add(contact.invitedOn);
							isOnPersonalNetwork.add(contact.isOnPersonalNetwork);
							userContactId.add(contact.contactUserId);
							isRecommendedContactName
									.add(contact.isRecommendedContactName);
							hasError.add(contact.hasError);
						}
					}
					if (name.size() > 0) {
						for (int i = 0; i < name.size(); i++) {
							ContactData wp = new ContactData(name.get(i),
									phoneNumber.get(i), isInvite.get(i),
									isOnPersonalNetwork.get(i),
									userContactId.get(i),
									isRecommendedContactName.get(i),
									hasError.get(i));
							arraylist.add(wp);

						}
						
					}
					// Case-insensitive name order, for example "bob", "Alice" becomes "Alice",
					// "bob".
					Collections.sort(arraylist, new Comparator() {
						@Override
						public int compare(Object o1, Object o2) {
							ContactData first = (ContactData) o1;
							ContactData second = (ContactData) o2;
							return first.getName().compareToIgnoreCase(second.getName());

						}
					});
					String fbId = spref.getString("userFacebookID", null);
					String fbToken = spref.getString(
							"userFacebookAccessToken", null);
					// The Facebook merge runs only when both the Facebook id and token are stored;
					// otherwise contacts are shown straight away.
					if (fbId != null && fbToken != null) { 
						SharedPreferences sharedPrefs = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						// The friend ids are read from the default shared preferences, a different
						// file from spref, as a JSON array of strings.
						String fbid = sharedPrefs.getString("IdObject", null);
						if (fbid != null) {
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<String>>() {
							}.getType();
							ArrayList<String> friendsId = gson.fromJson(fbid, type);
							// Turns the list into a comma list, for example ["12","34"] prints as
							// "[12, 34]" and becomes "12,34".
							String csv = friendsId.toString()
									.replace("[", "")
									.replace("]", "").replace(", ",",");
							// On this path pb is not dismissed by getUserdata; this listener
							// dismisses it right after, before the Facebook reply arrives, and the
							// adapter is set when that reply arrives, whether it succeeds or not.
							getUserdata(csv);
						} else {
							showContacts();
						}
					} else {
						showContacts();
					}
				}
				pb.dismiss();
			}

			/**  On Error of method For getting Contact Friend List From the service */
			@Override
			public void fireResponseError(RestError error) {
				pb.dismiss();
				Toast.makeText(getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
			}

		}
		/** Initialize RequestListener GetInviteContactListener class */
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				getActivity(), new GetInviteContactListener());
		svc.getInviteContact(request, listener);
	}

	/**
	 * Asks the service for the action getfacebookfriendsnotinvillage, with a JSON payload holding
	 * the comma-separated Facebook ids. The returned friends are appended to arraylist after the
	 * contacts, and the merged list is re-sorted before display.
	 */
	private void getUserdata(String csv) {
		String aToken = spref.getString("accessTokenVillager", null);
		String userID = spref.getString("userID", null);
		GetDataStuffRequest request = new GetDataStuffRequest();
		request.userID = userID;
		request.accessToken = aToken;
		request.action = "getfacebookfriendsnotinvillage";
		Gson gson = new Gson();
		FacebookFriendRequest facebookRequest = new FacebookFriendRequest();
		facebookRequest.fbids = csv;
		String json = gson.toJson(facebookRequest);
		request.payload = json;
		/** get facebook friend request listener class */
		class GetFacebookFriendListener implements RequestResultListener {
			@Override
			public void fireResponse(RestResponse response) {

				// The response data is assumed to be a GetDataStuffResponse; an empty datastuff
				// list leaves arraylist as the contact listener built it.
				GetDataStuffResponse r = (GetDataStuffResponse) response.data;
				if (r.success) {
					if (r.success && r.datastuff.size() > 0) {

						ArrayList<String> name = new ArrayList<String>();
						ArrayList<String> userId = new ArrayList<String>();
						ArrayList<String> phoneNumber = new ArrayList<String>();
						ArrayList<String> isInvite = new ArrayList<String>();
						ArrayList<String> isOnPersonalNetwork = new ArrayList<String>();
						ArrayList<String> isRecommendedContactName = new ArrayList<String>();
						ArrayList<String> hasError = new ArrayList<String>();
						ArrayList<FacebookUserData> fbUser = new ArrayList<FacebookUserData>();
						for (DataStuff friend : r.datastuff) {
							// Only name, photo and _id are taken from each friend; the remaining
							// fields are null.
							FacebookUserData wp = new FacebookUserData(
									friend.name, friend.photo, friend._id, null,
									null, null, null);
							fbUser.add(wp);
						}
						Collections.sort(fbUser, new Comparator() {
							@Override
							public int compare(Object o1, Object o2) {
								FacebookUserData first = (FacebookUserData) o1;
								FacebookUserData second = (FacebookUserData) o2;
								return first.getName().compareToIgnoreCase(
										second.getName());

							}
						});
						// Friends become rows with null phone, invite, network, recommended-name
						// and error fields; only the name and getContactID value are set.
						for (FacebookUserData facebookUser : fbUser) {
							name.add(facebookUser.getName());
							phoneNumber.add(null);
							isInvite.add(null);
							isOnPersonalNetwork.add(null);
							isRecommendedContactName.add(null);
							hasError.add(null);
							userId.add(facebookUser.getContactID());
						}
						if (name.size() > 0) {
							for (int i = 0; i < name.size(); i++) {
								ContactData wp = new ContactData(
										name.get(i), phoneNumber.get(i),
										isInvite.get(i),
										isOnPersonalNetwork.get(i),
										userId.get(i),
										isRecommendedContactName.get(i),
										hasError.get(i));
								arraylist.add(wp);
							}
							// The merged list is re-sorted so friends and contacts mix by name,
							// for example contacts "Ann", "Zed" plus friend "Max" give Ann, Max,
							// Zed.
							Collections.sort(arraylist, new Comparator() {
								@Override
								public int compare(Object o1, Object o2) {
									ContactData first = (ContactData) o1;
									ContactData second = (ContactData) o2;
									return first
											.getName()
											.compareToIgnoreCase(second.getName());

								}
							});
						}

					}
				}
				// Shown whether or not r.success, so the contacts show without the friends.
				showContacts();
			}

			@Override
			public void fireResponseError(RestError error) {
				// Unlike the contact request, this error path does not dismiss pb; it was already
				// dismissed by the caller. The contacts fetched before are still shown.
				Toast.makeText(getActivity(),
						"Unable to fetch the data.Please try again later.",
						Toast.LENGTH_SHORT).show();
				showContacts();
			}

		}
		RequestResultListener listener = new UIThreadResultTransferListener<>(
				getActivity(), new GetFacebookFriendListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(request, listener);
	}

	// getActivity() is null if the fragment was detached while a request was running, so the list
	// update is skipped. With no rows, the layout's empty placeholder is shown instead of the list.
	private void showContacts() {
		if (getActivity() != null) {
			if (arraylist.size() > 0) {
				// The adapter receives the same list object, a "searchspreadfragment" tag and the
				// progress dialog.
				SyncContactFriendList listAdapter = new SyncContactFriendList(
						getActivity(), arraylist,
						"searchspreadfragment", pb);
				listview.setAdapter(listAdapter);
				listview.setClickable(true);
			} else {
				// The placeholder is looked up in the activity's view hierarchy, not in this
				// fragment's inflated view.
				listview.setEmptyView(getActivity().findViewById(
						R.id.no_spread_contactfriends));
			}
		}
	}
}
