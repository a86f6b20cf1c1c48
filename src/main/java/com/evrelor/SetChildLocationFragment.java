/*
 * Shows a child's profile photo above a map and lets the user search for an address, moving the
 * camera to the user's GPS position or to the chosen place. Map readiness drives the flow:
 * onActivityCreated attaches a MapFragment and reads its map, while Handler-posted runnables retry
 * every 10 ms until that map exists. The address field pulls suggestions from a Geocoder-backed
 * adapter, and tapping a suggestion geocodes it again and recenters the map. The static
 * LATITUDE/LONGITUDE pair written by setCurrentLocation is what the location panel later hands to
 * EscalateAlert.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evrelor.util.BitmapTransform;
import com.evrelor.util.Constant;
import com.evrelor.util.GPSTracker;
import com.evrelor.util.MapRouteDirection;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Implements the Play services LocationListener; onLocationChanged keeps at most one position
 * marker on the map through the now field.
 */
public class SetChildLocationFragment extends Fragment implements LocationListener {

	private ImageView imgProfile;
	private Button btnBack;
	private LinearLayout locationPanel;
	private AutoCompleteTextView editTextAddress;
	private Button canBtn;
	private ProgressDialog pb;
	private Bundle arguments;
	/**
	 * toPosition is the geocoded destination, null before a suggestion is picked and after cancel;
	 * fromPosition is the last GPSTracker fix read by SetCurrentLocation or a suggestion click.
	 */
	private LatLng toPosition, fromPosition;
	private MapFragment fragment;
	private InputMethodManager imm;
	private MapRouteDirection mapRouteDirection;
	private LinearLayout maps;
	private Polyline polyline;
	private Document document;
	private TableLayout directionLayout;
	/**
	 * Static, so the values outlive this fragment instance; they start at 0.0 and are overwritten
	 * on every setCurrentLocation call, so they hold the last point the camera was centered on,
	 * which may be a searched place rather than the device position.
	 */
	private static double LATITUDE, LONGITUDE;
	/**
	 * Created in onCreateView; all delayed runnables go through it so onDestroyView and onDetach
	 * can drop them with removeCallbacksAndMessages(null).
	 */
	private Handler handler = null;
    
	/**
	 * Null until the child MapFragment yields a map, and set back to null in onDestroyView; the
	 * runnables and click handlers test it before use.
	 */
	private GoogleMap map;
	
/**
 * Kept so onLocationChanged can remove the previous marker before adding the new one.
 */
private Marker now;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    
		
		handler = new Handler();

		// Posted rather than called directly because map is still null here; SetCurrentLocation
		// reposts itself every 10 ms until a map is available.
		handler.postDelayed(new SetCurrentLocation(), 10);
		
		
		// Shared by the back, map-touch, cancel and suggestion handlers to hide the soft keyboard.
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		/**
		 * set set_child_location layout
		 */
		View view = inflater
				.inflate(R.layout.set_child_location, container, false);
		
		/**
		 * init views
		 */
		imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
		btnBack = (Button) view.findViewById(R.id.btnBack);
		locationPanel = (LinearLayout) view.findViewById(R.id.locationPanel);
		canBtn = (Button) view.findViewById(R.id.cancel);

		editTextAddress = (AutoCompleteTextView) view
				.findViewById(R.id.et_location);
		editTextAddress.setAdapter(new AutoCompleteAdapter(getActivity()));
		// A threshold of 1 starts geocoder lookups after the first typed character.
		editTextAddress.setThreshold(1);

		/**
		 * Receive key value pairs from the fragment arguments
		 */

		arguments = getArguments();

		// Sends the child's id and name from this fragment's arguments plus the static coordinates
		// to EscalateAlert, and adds the transaction to the back stack so Back returns here.
		locationPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EscalateAlert escalateAlert = new EscalateAlert();
				Bundle bundle = new Bundle();
				bundle.putString("lassyid", arguments.getString("lassyid"));
				bundle.putString("lassyname", arguments.getString("lassyname"));
				bundle.putDouble("latitude",LATITUDE);
				bundle.putDouble("longitude",LONGITUDE);
				escalateAlert.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						escalateAlert);
				fragmentTransaction.addToBackStack("EscalateAlert");
				fragmentTransaction.commit();
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flag 0 pops every entry above the one named "EscalateFragment" but keeps that
				// entry itself.
				getFragmentManager().popBackStack("EscalateFragment", 0);
				// getCurrentFocus can be null when no view holds focus, in which case
				// getWindowToken would throw; the map touch, cancel and suggestion handlers take
				// the decor view's token instead, which is always there.
				if (imm.isAcceptingText()) {
					imm.hideSoftInputFromWindow(getActivity().getWindow()
							.getCurrentFocus().getWindowToken(), 0);
				}
			}
		});

		if (arguments != null) {

			try {
				// Picasso's into() only queues the load, so this non-cancelable dialog is
				// dismissed as soon as the request is made, not when the image appears.
				pb = new ProgressDialog(getActivity(),
						ProgressDialog.THEME_HOLO_LIGHT);
				pb.setMessage("Loading...");
				pb.setCancelable(false);
				pb.setCanceledOnTouchOutside(false);
				pb.show();

				// skipMemoryCache stops Picasso from reading this photo from its memory cache;
				// centerInside keeps the whole image inside the Constant.size square.
				Picasso.with(getActivity())
						.load(arguments.getString("lassyphotourl"))
						.transform(new BitmapTransform(512, 384))
						.skipMemoryCache()
						.resize(Constant.size, Constant.size).centerInside()
						.into(imgProfile);

				pb.dismiss();
			} catch (Exception e) {
				// Dismissing here matters because the dialog cannot be cancelled by the user.
				System.err.println(e);
				pb.dismiss();
			}

		}

		/**
		 * disappears cancel button and hides keyboard
		 */
		maps = (LinearLayout) view.findViewById(R.id.map);
		// Returning false leaves the touch unconsumed, so the map still pans and zooms while the
		// cancel button and keyboard are hidden.
		maps.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				canBtn.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(getActivity().getWindow()
						.getDecorView().getWindowToken(), 0);
				return false;
			}
		});

		/**
		 * appears cancel button
		 */
		editTextAddress.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the text field still take focus and open the keyboard.
				canBtn.setVisibility(View.VISIBLE);
				return false;
			}
		});

		/**
		 * cancel button operation
		 */
		canBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the query, every map overlay and the destination; the camera goes back to
				// fromPosition only when a route polyline is held.
				canBtn.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(getActivity().getWindow()
						.getDecorView().getWindowToken(), 0);
				editTextAddress.setText("");
				if (map != null) {
					map.clear();
					toPosition = null;
					if (map != null && polyline != null) {
						polyline.remove();
						setCurrentLocation(fromPosition);
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager fm = getFragmentManager();
		// Reuses a MapFragment already registered under R.id.map, otherwise creates one; commit is
		// asynchronous, so getMap can still return null here, which is why the runnables retry.
		fragment = (MapFragment) fm.findFragmentById(R.id.map);
		if (fragment == null) {
			fragment = MapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, fragment).commit();
		}

		if (map == null) {
			if (fragment != null)
				map = fragment.getMap();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * send a request to add marker
		 */
		handler.postDelayed(new SetCurrentLocation(), 10);
		// Each resume recenters on the GPS position and, 500 ms later, runs AddMarker.
		handler.postDelayed(new AddMarker(), 500);
		
	}

	/**
	 * Removes the map fragment and pending callbacks
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("gps tracker"+getActivity());
		
		// The child map fragment is removed only while it is still attached and resumed, so that
		// the commit happens from a live activity.
		if (fragment != null && fragment.getActivity() != null) {
			FragmentTransaction ft = getActivity().getFragmentManager()
					.beginTransaction();
			if (fragment.isResumed()) {
				ft.remove(fragment);
				ft.commit();
			}
		}
		// The map went with its fragment; onActivityCreated takes the new fragment's map.
		map = null;
	    handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Repeated here so nothing posted between onDestroyView and detach still runs.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Predict user typed location list
	 */
	private class AutoCompleteAdapter extends ArrayAdapter<Address> implements
			Filterable {

		private LayoutInflater mInflater;
		private Geocoder mGeocoder;
		/**
		 * Reused by createFormattedAddressFromAddress, which resets it on each call; it is only
		 * touched from getView on the UI thread.
		 */
		private StringBuilder mSb;

		public AutoCompleteAdapter(Context context) {
			// Resource id -1 is passed because getView always inflates its own row layout and
			// never uses ArrayAdapter's default.
			super(context, -1);
			mSb = new StringBuilder();
			mInflater = LayoutInflater.from(context);
			mGeocoder = new Geocoder(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A recycled row is reused; its click listener is replaced below, so it acts on the
			// new text.
			if (convertView != null) {
				tv = (TextView) convertView;
			} else {
				tv = (TextView) mInflater.inflate(
						R.layout.simple_dropdown_item_1line_custom, parent,
						false);
			}
			// Rows show every address line joined by commas, e.g. lines "1 Main St" and
			// "Springfield" become "1 Main St, Springfield".
			tv.setText(createFormattedAddressFromAddress(getItem(position)));
			final TextView textView = tv;

			/**
			 * After select location from predicted list
			 */
			tv.setOnClickListener(new OnClickListener() {
				// The click geocodes the row's displayed text again rather than reusing the
				// Address object behind it.
				@Override
				public void onClick(View arg0) {
					canBtn.setVisibility(View.GONE);
					if (map != null) {

					String newLocation = textView.getText().toString();

					if (newLocation != null && newLocation.isEmpty()) {
						return;
					} else {
						// Without a Geocoder backend the lookup is skipped and toPosition keeps
						// whatever value it had before.
						if (Geocoder.isPresent()) {
							try {
								// Up to five matches are requested; an IOException ends the click
								// early, leaving the text and keyboard as they were.
								List<Address> addresses = new Geocoder(
										getActivity())
										.getFromLocationName(newLocation, 5);
								// 5 is the number of possible results

								List<LatLng> ll = new ArrayList<LatLng>(
										addresses.size());

								for (Address address : addresses) {
									if (address.hasLatitude()
											&& address.hasLongitude()) {
										ll.add(new LatLng(address
												.getLatitude(), address
												.getLongitude()));
									}
								}
								// Only the last geocoded match is kept as the destination; if no
								// result has coordinates, toPosition stays null and the click ends in
								// the "Invalid Location" toast.
								toPosition = null;
								for (LatLng toLoc : ll) {
									toPosition = toLoc;
								}
							} catch (IOException e) {
								return;
							}
						}

						if (map != null) {
							// A fresh GPS fix is stored as fromPosition, the origin used by the
							// route task.
							GPSTracker gps = new GPSTracker(
									getActivity().getApplicationContext());
							fromPosition = new LatLng(gps.getLatitude(),
									gps.getLongitude());

							mapRouteDirection = new MapRouteDirection();

							if (toPosition != null) {
								setCurrentLocation(toPosition);
							} else {
								Toast toast = Toast
										.makeText(
												getActivity()
														.getApplicationContext(),
												"Invalid Location",
												Toast.LENGTH_SHORT);
								toast.show();
							}

							editTextAddress.setText("");
							imm.hideSoftInputFromWindow(getActivity()
									.getWindow().getDecorView()
									.getWindowToken(), 0);
							
						    // Drops pending SetCurrentLocation and AddMarker posts so a queued
						    // recenter cannot pull the camera back from the chosen place.
						    handler.removeCallbacksAndMessages(null);
						} else {
							map = fragment.getMap();
							handler.postDelayed(new AddMarker(), 500);
						}
					}
				}
				}
			});

			return tv;
		}

		private String createFormattedAddressFromAddress(Address address) {
			// Cleared first because the builder is shared between calls.
			mSb.setLength(0);
			int addressLineSize = address.getMaxAddressLineIndex();
			// getMaxAddressLineIndex is the index of the last line, so the loop runs up to and
			// including it.
			for (int i = 0; i <= addressLineSize; i++) {
				mSb.append(address.getAddressLine(i));
				if (i != addressLineSize) {
					mSb.append(", ");
				}
			}
			return mSb.toString();
		}

		@Override
		public Filter getFilter() {
			// Per the Filter contract, performFiltering runs on a worker thread and publishResults
			// on the UI thread, so the geocoder call here stays off the UI thread.
			Filter myFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null constraint or a geocoder failure yields an empty list instead of
					// null, so publishResults can always iterate.
					List<Address> addressList = null;
					if (constraint != null) {
						try {
							addressList = mGeocoder.getFromLocationName(
									constraint.toString(), 5);
						} catch (IOException e) {
							System.err.println(e);
						}
					}
					if (addressList == null) {
						addressList = new ArrayList<Address>();
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = addressList;
					filterResults.count = addressList.size();
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence contraint,
						FilterResults results) {
					// The adapter's contents are fully replaced on each filtering pass.
					clear();
					for (Address address : (List<Address>) results.values) {
						add(address);
					}
					// Invalidating on zero results lets the dropdown close instead of showing
					// stale rows.
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					// Choosing a suggestion puts only the first address line in the field,
					// although rows display all lines.
					return resultValue == null ? "" : ((Address) resultValue)
							.getAddressLine(0);
				}
			};
			return myFilter;
		}
	}

	/** Centers the map on the user's current location */
	public class SetCurrentLocation implements Runnable {
        @Override
        public void run() {
            // When the map is not ready, this fetches it from the MapFragment and reposts itself
            // after 10 ms, repeating until getMap returns a map.
            if (map != null) {

                GPSTracker gps = new GPSTracker( getActivity().getApplicationContext());
                
                    fromPosition = new LatLng(gps.getLatitude(),
                            gps.getLongitude());
                    if (!fromPosition.equals(null)) {
                        setCurrentLocation(fromPosition);
                    } else {
                        Toast toast = Toast
                                .makeText(
                                        getActivity()
                                                .getApplicationContext(),
                                        "Invalid Location",
                                        Toast.LENGTH_SHORT);
                        toast.show();
                    }

			} else {
				map = fragment.getMap();
				handler.postDelayed(new SetCurrentLocation(), 10);
			}

		}
	}

	/**
	 * Set current location of the user
	 */
	public void setCurrentLocation(LatLng position) {
		/**
		 * Set map support on
		 */
		if (map != null) {
			
			// The coordinates are recorded before the camera moves, so the location panel forwards
			// the last centered point.
			LATITUDE  = position.latitude;
			LONGITUDE = position.longitude;
			
			// setMyLocationEnabled needs location permission to have been granted, or the map call
			// throws.
			map.setMyLocationEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setAllGesturesEnabled(true);
			map.getUiSettings().setIndoorLevelPickerEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(true);
			map.getUiSettings().setScrollGesturesEnabled(true);
			map.getUiSettings().setTiltGesturesEnabled(true);
			map.getUiSettings().setZoomGesturesEnabled(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			
			// Zoom 15 is roughly street level; animateCamera moves smoothly rather than jumping.
			map.animateCamera(CameraUpdateFactory
					.newLatLngZoom(position, 15));

		}
	}

	/**
	 * Posted 500 ms after each resume and when a suggestion is tapped before the map exists.
	 */
	public class AddMarker implements Runnable {
		TextView toPositionText;

		@Override
		public void run() {
			
		}

		/**
		 * Route between user current location and selected location
		 */
		public class GetRouteTask extends AsyncTask<String, Void, String> {

			String response = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... urls) {
				// Fetches a driving-directions document between fromPosition and toPosition off
				// the UI thread; response is "Success" whether or not a document came back, so
				// onPostExecute tells the cases apart by document being null.
				document = mapRouteDirection.getDocument(fromPosition,
						toPosition, "driving");
				response = "Success";
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				// The map is cleared before either outcome, removing earlier markers and lines.
				map.clear();
				if (document == null) {
					directionLayout.setVisibility(View.GONE);
					Toast toast = Toast.makeText(getActivity()
							.getApplicationContext(), "Invalid location!",
							Toast.LENGTH_LONG);
					toast.show();
					map.clear();

				} else if (response.equalsIgnoreCase("Success")) {
					ArrayList<LatLng> directionPoint = mapRouteDirection
							.getDirection(document);

					// Builds a red, 5-pixel-wide line through the direction points in the order
					// getDirection returned them.
					PolylineOptions rectLine = new PolylineOptions().width(5)
							.color(Color.RED);
					for (int i = 0; i < directionPoint.size(); i++) {
						rectLine.add(directionPoint.get(i));
					}
				}
			}
		}
	
	}
	
	  @Override
	    public void onLocationChanged(Location location) {
	      // Removing the old marker first keeps a single current-position marker, e.g. three
	      // updates still leave one marker on the map.
	      if (now != null) {
	          now.remove();
	      }
	      
	      double latitude = location.getLatitude();
	        double longitude = location.getLongitude();
	        LatLng latLng = new LatLng(latitude, longitude);

	        now = map.addMarker(new MarkerOptions()
	                .position(latLng));
	       
	       
	    }
	
}
