/*
 * Shows one person's last known location on a map, together with a battery message and an
 * elapsed-time message from the server. onCreateView binds the views, reads "lassyid" from the
 * arguments and sends a "getchildren" request through fetchEvrelorInfo. onActivityCreated finds or
 * creates the MapFragment in R.id.map. The response handler stores the photo URL and messages and
 * passes the coordinates to setMapLocation. setMapLocation sets up the map, moves the camera and
 * has Picasso load the photo into a Target that places a single marker. The back key and the back
 * button both return to the "AddChild" back-stack entry.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.DataStuff;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;
import com.evrelor.util.MapRouteDirection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class LastKnownLocationFragment extends Fragment implements LocationListener{
	/**
	 * Static, so every instance of this fragment shares them; the latest setMapLocation call
	 * decides where a marker from a still-pending photo load is placed.
	 */
	private static double LATITUDE;
	private static double LONGITUDE;
	/**
	 * Parsed from the last response's coordinates; they hold the previous values when a response
	 * has no usable coordinates.
	 */
	private double lkl_lat;
	private double lkl_lng;
	private GoogleMap map;
	private Marker now;
	private LatLng fromPosition;
	private LatLng toPosition;
	private MapRouteDirection mapRouteDirection;
	private Document document;
	private TableLayout directionLayout;
	private Polyline polyline;
    private ProgressDialog pb;
    private AutoCompleteTextView editTextAddress;
    private String lassyid;
    private Button btnBack;
    private Button btnRefresh;
    private TextView txtBattery;
    private TextView txtElapsedTime;
    private Bundle arguments;
    private MapFragment fragment;
	private Handler handler;
	private InputMethodManager imm;
	/**
	 * Kept in a field so the Target stays referenced while Picasso loads the photo.
	 */
	private Target loadtarget;
	private LinearLayout maps;
	private String lassyphotourl;
	private String lassybatterymsg;
	private String lassyelapsedtimemsg;
	private SharedPreferences spref;
    // Constructor  
    public LastKnownLocationFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// In the shown code the handler is used only to drop pending callbacks in onDestroyView
    	// and onDetach.
    	handler = new Handler();
    	// get inputmethodmanager object
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
    	View view = inflater.inflate(R.layout.last_known_location, container, false);
    	btnBack = (Button) view.findViewById(R.id.btnBack);
    	btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
    	txtBattery = (TextView) view.findViewById(R.id.txtbattery);
    	txtElapsedTime = (TextView) view.findViewById(R.id.txtelapsedtime);
    	//get the arguments
    	arguments = getArguments();
		//get shared preference values
    	spref = getActivity().getSharedPreferences("com.evrelor.prefs",
				Context.MODE_PRIVATE);
		//get lassyid from arguments
		lassyid = arguments.getString("lassyid");
    	// Issued before onActivityCreated sets up the map, so the response may arrive while map is
    	// still null; setMapLocation asks getMap() again and leaves the map alone while it is null.
    	fetchEvrelorInfo();
    	
    	// The root view must be focusable in touch mode and focused, or its key listener does not
    	// receive the back key.
    	view.setFocusableInTouchMode(true);
    	view.requestFocus();
    	view.setOnKeyListener(new View.OnKeyListener() {
    	    @Override
    	    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	        if (keyCode == KeyEvent.KEYCODE_BACK) {
        		    // With flags 0, popBackStack pops every entry above the one named "AddChild"
        		    // and leaves that entry on the stack; returning true consumes the key.
        		    getFragmentManager().popBackStack("AddChild",0);  
    	            return true;
    	        }
    	        return false;
    	    }
    	});
    	
    	btnRefresh.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {	
    			// Refreshing sends the same request again; the new marker replaces the old one
    			// because the Target clears the map first.
    			fetchEvrelorInfo();
    		}	
    	});
    	
    	btnBack.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		    getFragmentManager().popBackStack("AddChild",0);  			
    		}	
    	});
    	maps = (LinearLayout) view.findViewById(R.id.map);
    	return view;
    }

    @Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
        FragmentManager fm = getFragmentManager();
        // Looks in this fragment manager for a MapFragment in the R.id.map container; if none is
        // there, a new one is put in with replace.
        fragment = (MapFragment) fm.findFragmentById(R.id.map);
        if (fragment == null) {
	        fragment = MapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, fragment).commit();
        }
        if (map == null && fragment != null) {
        	// commit runs asynchronously, so getMap can still return null here; setMapLocation
        	// then asks for the map again when it is called.
        	map = fragment.getMap();
        }     
    } 
    
    
    /**
     * Builds the request from the stored access token and userID and the "getchildren" action,
     * then passes it with a listener to getDatastuff. The listener is wrapped together with the
     * activity in UIThreadResultTransferListener.
     */
    private void fetchEvrelorInfo() {
		//initialize request
    	GetDataStuffRequest req = new GetDataStuffRequest();
		//initialize the access token
    	req.accessToken = spref.getString("accessTokenVillager", null);
		//get user id in preferences
		req.userID = spref.getString("userID", null);
		//set action and payload
        req.action = "getchildren";
        // Built by string concatenation: a lassyid of "42" gives {"lid":"42"}.
        req.payload = "{\"lid\":\"" + lassyid + "\"}";
        //declare result listener
        class GetLassysResultListener implements RequestResultListener {

			@Override
			public void fireResponse(RestResponse result) {
				// A reply that comes after the fragment has left its activity is dropped.
				if (getActivity() == null) {
					return;
				}
				GetDataStuffResponse ans = (GetDataStuffResponse) result.data;
				// Only the first entry is used; a failed reply or an empty list only logs a
				// message.
				if (ans.success && ans.datastuff.size() > 0) {
					DataStuff ds = ans.datastuff.get(0);
				    lassyphotourl = ds.photo;
				    lassybatterymsg = ds.LastLocation.battery_msg;
					lassyelapsedtimemsg = ds.LastLocation.elapsed_time_msg;
					// The list holds longitude first and latitude second. For example, [-73.98,
					// 40.75] gives lat 40.75 and lng -73.98. With fewer than two values the map is
					// left alone. Going through String.valueOf lets parseDouble accept whatever
					// numeric type the list holds.
					if (ds.LastLocation.coordinates != null && ds.LastLocation.coordinates.size() > 1) {
						lkl_lat = Double.parseDouble(String.valueOf(ds.LastLocation.coordinates.get(1)));
						lkl_lng = Double.parseDouble(String.valueOf(ds.LastLocation.coordinates.get(0)));
		    			
		    			LatLng lkl_latlng = new LatLng(lkl_lat,lkl_lng);
				    	setMapLocation(lkl_latlng);
					}
					// The texts are updated even when the reply has no coordinates.
					txtBattery.setText(lassybatterymsg);
					txtElapsedTime.setText(lassyelapsedtimemsg);
				}
				else {
					Log.d("evrelor","error loading profle");
				}
			}

			@Override
			public void fireResponseError(RestError error) {
				if (getActivity() != null) {
					// The toast needs a context, so it is shown only while the fragment is
					// attached.
					Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
				}
			}
        	
        }
        //call the rest service api to fetch the evrelor info
        
        RequestResultListener listener = new UIThreadResultTransferListener<>(getActivity(),new GetLassysResultListener());
		EvrelorRestServices svc = EvrelorRestServices.service;
		svc.getDatastuff(req,listener);
		
    }
    
    

	@Override
	public void onResume() {
		super.onResume();
	}	
  
    @SuppressLint("NewApi")
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		System.out.println("gps tracker" + getActivity());
		// Removes the MapFragment through the activity's fragment manager when this view is
		// destroyed, but only if it is resumed, so that a later onActivityCreated does not reuse
		// the old one.
		if (fragment != null && fragment.getActivity() != null ) {
			 FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			  if (fragment.isResumed()) {
			      ft.remove(fragment);
			      ft.commit();
			   }
		}
        // Drops any runnables or messages still queued on the handler.
        handler.removeCallbacksAndMessages(null);
    }
    
    @Override
	public void onDetach() {
		super.onDetach();
				
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Gets the map lazily. If it is still null, the method returns without storing the position or
	 * drawing anything, and the next response or refresh tries again.
	 */
	public void setMapLocation(LatLng position) {
		if (map == null) {
			map = fragment.getMap();
			if (map == null) {
				return;
			}
		}
		// Stored for the Target callbacks, which run after this method has returned.
		LATITUDE = position.latitude;
		LONGITUDE = position.longitude;		
		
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
        
        // A new Target is made on every call and replaces the previous one in loadtarget.
        loadtarget = new Target() {

	            @Override
	            public void onPrepareLoad(Drawable placeholderDrawable) {
	            }

	            @Override
	            public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {
					// One marker at a time: the one of an earlier load or refresh goes first.
					map.clear();
					map.addMarker(new MarkerOptions().position(new LatLng(LATITUDE,LONGITUDE)).icon(BitmapDescriptorFactory.fromBitmap(bm)));                		
	            }

	            @Override
	            public void onBitmapFailed(Drawable errorDrawable) {
					// If the photo cannot be loaded, the default marker is placed at the same
					// point.
					map.clear();
					map.addMarker(new MarkerOptions().position(new LatLng(LATITUDE,LONGITUDE)));                		
	            }
	        };
        // For a null photo URL Picasso only prepares the target, so the default marker is placed
        // here.
        if (lassyphotourl == null) {
            loadtarget.onBitmapFailed(null);
        } else {
            // The photo is scaled to 100×100 before it is used as the marker icon.
            Picasso.with(getActivity()).load(lassyphotourl).resize(100, 100).into(loadtarget);
        }
	            
		
		// Move the camera instantly to the chosen location with a zoom of 15.  
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
				
	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps at most one "now" marker by removing the previous one before adding a marker at
		// the new fix.
		if(now != null) {
			now.remove();
		}
    	double latitude = location.getLatitude();
    	double longitude = location.getLongitude();
    	final LatLng latLng = new LatLng(latitude, longitude);
    	now = map.addMarker(new MarkerOptions().position(latLng));
		
	}
	
		
	public class AddMarker implements Runnable{   
		TextView toPositionText;
		
		public void run() {
				
		}

    	/**
    	 * Fetches a driving-directions document between fromPosition and toPosition in the
    	 * background. On the UI thread it then clears the map; with no document it hides
    	 * directionLayout and shows a toast, and otherwise it collects the route points into a red
    	 * polyline of width 5.
    	 */
    	public class GetRouteTask extends AsyncTask<String, Void, String> {		
            String response = "";	
            
            
            @Override
            protected void onPreExecute() {
            }	
            
            @Override
            protected String doInBackground(String... urls) {	            	
            		// Writes the outer fragment's document field; onPostExecute reads that field
            		// afterwards.
            		document = mapRouteDirection.getDocument(fromPosition, toPosition, "driving");            	                	

            	response = "Success";
            	return response;	
            }	
            
            @Override
            protected void onPostExecute(String result) {            	
            	//remove previous marker
            	map.clear();		
            	
            	//if invalid location
            	if (document == null) {
            		directionLayout.setVisibility(View.GONE);	            		
            		Toast.makeText(getActivity().getApplicationContext(), "Invalid location!", Toast.LENGTH_LONG).show();
            		map.clear();
            	}            		
            	else {	
	            	// doInBackground always sets response to "Success" before it returns.
	            	if(response.equalsIgnoreCase("Success")){
	            		        
	            		//get direction route		
	            		ArrayList<LatLng> directionPoint = mapRouteDirection.getDirection(document);	
	            		// Points from getDirection are added in order, so the polyline follows the
	            		// route from start to end.
	            		PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);	
	            		
	            		for(int i = 0 ; i < directionPoint.size() ; i++) {				            		
	            			rectLine.add(directionPoint.get(i));				            		
	            		}		
	            	}
            	}		
            }	
            	
            }
    	
    }
	
}
