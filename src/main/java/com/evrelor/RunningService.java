package com.evrelor;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.evrelor.rest.RestConfig;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.NotifyRequest;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("NewApi")
public class RunningService extends Service implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("poku","EVRELOR PROJECT REMOVED FROM APP LIST (RunningService will be restarted): "+rootIntent.getFlags());
		// When the user swipes the app from recents, this schedules the service to start again 1 s
		// later with a wake-up alarm.
		Intent restartService = new Intent(this,
                RunningService.class);		
		PendingIntent restartServicePI = PendingIntent.getService(
                this, 0, restartService,
                restartService.getFlags());
		AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmService.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000,
                restartServicePI);
        
	}

	// Logging hook; currently does nothing
	public void debugLog(String msg) {
	}
	
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    private LocationClient mLocationClient;

    // Accuracy and frequency parameters for location updates
    private LocationRequest mLocationRequest;
    private String accessToken;
    private String evrelorID;
    private String powerdown_startdate;
    private Intent batteryStatus;
    private Location last_location_sent;
    private boolean isAuthenticatedAsVillager = false;
    private boolean isAuthenticatedAsEvrelor = false;
    private String userID;
    private String accessTokenVillager;
    private Date last_loc_update;
    private int loc_update_count =0;

    static final Logger logger = LoggerFactory.getLogger(RunningService.class);

    static final boolean LOG_TO_FILE = BuildConfig.DEBUG && false; //hardcode switch

    // A fast frequency ceiling in milliseconds
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
    
    public static final String SHARED_PREFERENCES = "com.evrelor.SHARED_PREFERENCES";

    public static final String MY_SERVICE_NAME_IN_MANIFEST_FILE = "com.evrelor.RunningService";
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final String KEY_UPDATES_REQUESTED = "com.evrelor.KEY_UPDATES_REQUESTED";

    // Whether location updates are started once the client is connected
    boolean mUpdatesRequested = true;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES_VILLAGER = 500; // 500 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 2; // 2 seconds
    private static final long MIN_TIME_BW_UPDATES_VILLAGER = 1000 * 60 * 60; // 60 minutes
    
    @Override
    public IBinder onBind(final Intent intent) {
        // The service is start-only; binding is not supported and throws.
        throw new UnsupportedOperationException("Not yet implemented");
      }
	
    @Override
    public void onCreate() {
      super.onCreate();

	  this.setValuesFromSharedPrefs();

      
    }

    @Override
    public void onDestroy() {
        releaseLocationClient();
        super.onDestroy();
    }
    
    private void setValuesFromSharedPrefs() {
    	
    	// Prefs file "com.evrelor.prefs" is the source of all credentials. The SHARED_PREFERENCES
    	// constant is not the file read here.
    	mPrefs = getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
    	accessToken = mPrefs.getString("accessToken", null);
        evrelorID = mPrefs.getString("evrelorID", null);
        accessTokenVillager =  mPrefs.getString("accessTokenVillager", null);
        userID = mPrefs.getString("userID", null);
        powerdown_startdate =  mPrefs.getString("evrelorPowerdownStartdate", null);
        debugLog("lassyid + token + userid + tokenvillager + powerdownstartdate="+ evrelorID+"+"+accessToken+"+"+userID+"+"+accessTokenVillager+"+"+powerdown_startdate);

}  

    @Override
    public int onStartCommand(final Intent intent,
          final int flags,
          final int startId) {
    	

        setValuesFromSharedPrefs();

    	// A role counts as authenticated only when both its ID and its token are stored. Both
    	// roles may be true at once.
    	this.isAuthenticatedAsEvrelor = evrelorID != null && accessToken !=null;
       
       
       this.isAuthenticatedAsVillager = userID != null && accessTokenVillager !=null;
       
       // Tokens are masked in logcat. debugLog receives them in full but currently discards them.
       Log.d("ttope", "start service. unless no lassyid and token || no userid and tokenvillager. lassyid + token + userid + tokenvillager + powerdownstartdate="+ evrelorID+"+"+(accessToken != null ? "***" : null)+"+"+userID+"+"+(accessTokenVillager != null ? "***" : null)+"+"+powerdown_startdate);
       debugLog("(onStartCommand) start service. unless no lassyid and token || no userid and tokenvillager. lassyid + token + userid + tokenvillager + powerdownstartdate="+ evrelorID+"+"+accessToken+"+"+userID+"+"+accessTokenVillager+"+"+powerdown_startdate);

		if (!EvrelorRestServices.service.isAuthenticated()) {
			debugLog("LRS Not Authenticated");
			EvrelorRestServices svc = EvrelorRestServices.service;

			{

				RestConfig config = new RestConfig();

				// set up the config URL, in our case it's a static
				// variable
				config.urlBase = EvrelorRestServices.URL_BASE;

				debugLog("authEvrelor="+this.isAuthenticatedAsEvrelor+", authVillager="+this.isAuthenticatedAsVillager);

				// Marks the shared REST service authenticated from stored credentials alone, with
				// no server round trip.
				if (this.isAuthenticatedAsEvrelor == true
						|| this.isAuthenticatedAsVillager == true) {
					//we kind of know we are authenticated since the user logged in and/or registered (and got the corresponding userid/lassyid + accesstoken)
					debugLog("LRS setauth TRUE");

					svc.setAuthenticated(true);
				} else {
					debugLog("START_NOT_STICKY");
					// Without any stored credentials the service does nothing, and
					// START_NOT_STICKY keeps it from being recreated.
					return START_NOT_STICKY;
				}
			}
		}

		if (this.isAuthenticatedAsEvrelor || this.isAuthenticatedAsVillager) {
			debugLog("authEvrelor="+this.isAuthenticatedAsEvrelor+", authVillager="+this.isAuthenticatedAsVillager);
			debugLog("creating Location Request");
			mLocationRequest = LocationRequest.create();
			debugLog("!powerdownModeisEnabled()="+(!powerdownModeIsEnabled()));
			debugLog("isAuthenticatedAsEvrelor="+this.isAuthenticatedAsEvrelor);

			// full rate for a normal evrelor, reduced rate for villagers or in powerdown mode
			mLocationRequest.setSmallestDisplacement(!powerdownModeIsEnabled() && this.isAuthenticatedAsEvrelor
					? MIN_DISTANCE_CHANGE_FOR_UPDATES : MIN_DISTANCE_CHANGE_FOR_UPDATES_VILLAGER);
			mLocationRequest.setInterval(!powerdownModeIsEnabled() && this.isAuthenticatedAsEvrelor
					? MIN_TIME_BW_UPDATES : MIN_TIME_BW_UPDATES_VILLAGER);
			mLocationRequest.setPriority(this.isAuthenticatedAsEvrelor
					? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_LOW_POWER);
			// Caps delivery at one update per second even if other apps request faster updates.
			mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
			mEditor = mPrefs.edit();
			debugLog("smallestDisplacement="+mLocationRequest.getSmallestDisplacement());
			debugLog("MIN_DISTANCE_CHANGE_FOR_UPDATES [1] : MIN_DISTANCE_CHANGE_FOR_UPDATES_VILLAGER [500]");
			debugLog("Interval="+mLocationRequest.getInterval());
			debugLog("MIN_TIME_BW_UPDATES [2000] : MIN_TIME_BW_UPDATES_VILLAGER [3600000]");
			debugLog("Priority="+mLocationRequest.getPriority());
			debugLog("LocationRequest.PRIORITY_HIGH_ACCURACY [100] : LocationRequest.PRIORITY_LOW_POWER [104]");
			debugLog("FastestInterval="+mLocationRequest.getFastestInterval());
			// Each start command creates and connects a new client, after the previous one stops its
			// updates and disconnects. Updates start in onConnected because requestLocationUpdates
			// needs a connected client.
			releaseLocationClient();
			mLocationClient = new LocationClient(this, this, this);
			mLocationClient.connect();
		}

		// A null receiver returns the current sticky battery intent as a one-time snapshot, not a
		// live registration. reportLocation fetches it again for each report.
		if (batteryStatus == null) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryStatus = registerReceiver(null, ifilter);
		}

      // Not sticky: restarts after the task is swiped away rely on the alarm in onTaskRemoved, not
      // on the system.
      return START_NOT_STICKY;
    }

    
    @Override
    public void onLocationChanged(final Location location) {
    	loc_update_count++;
    	
    	   final float spd = location.getSpeed();
    	   float  acc = location.getAccuracy(); //meters
    	   // Seeds the reference point with the first fix, so the first distance is 0 and that fix
    	   // is reported only through the last_loc_update == null branch.
    	   if (last_location_sent == null) {
        	   last_location_sent = location;
    	   }

    	   float dist = location.distanceTo(last_location_sent); //meters
    	   Log.d("evrelor_service", "location change update happening "+acc+" -- "+dist);
           debugLog("location change update happening. Accuracy="+acc+" -- Dist="+dist+ " -- Speed="+spd);

    	   	// Reports only fixes with accuracy of 15 m or better that moved at least 0.2 m from
    	   	// the last sent fix. Example: acc=12, dist=3.5 reports; acc=20 falls through to the
    	   	// else branch.
    	   	if (acc <= 15 && dist >= 0.2) {
    	   		debugLog("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ REPORT ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

    	   		this.reportLocation(location.getLatitude(),location.getLongitude());
    	   		last_loc_update = new Date();
    	   		last_location_sent = location;
    	   	} else {
    	   		
    	   		// The first location is always reported whatever its accuracy, so the server gets
    	   		// a position right away. After that, poor or stationary fixes are dropped.
    	   		if (last_loc_update == null) {
    	   			debugLog("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ REPORT (was null) ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    	   			this.reportLocation(location.getLatitude(),location.getLongitude());
        	   		last_loc_update = new Date();    	   			
        	   		last_location_sent = location;
    	   		}
    	   		else {
        	   		debugLog("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ NO LOCATION REPORT ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    	   			debugLog("~~~~~~~~~~~~~~~~~~~~~~~~~ acc = "+acc+", dist =   "+dist+"~~~~~~~~~~~~~~~~~~~~~~~~~~");

    	   		}
    	   	}

    }
    
    private boolean powerdownModeIsEnabled() {

    	// Reloads all fields from prefs on every check, so a powerdown set or cleared elsewhere
    	// takes effect on the next call.
    	setValuesFromSharedPrefs(); 

    	if (powerdown_startdate==null) {
    		return false;
    	} else {

    		// Parses the stored string with the deprecated Date(String) constructor. A string it
    		// cannot parse throws IllegalArgumentException here.
    		Date sd = new Date(powerdown_startdate);

    		Date now = new Date();
    		
    		// Elapsed time since powerdown started, truncated to whole hours. Example: 23h59m
    		// gives hours=23, still enabled; 24h00m gives 24, which expires it.
    		long diff = now.getTime() - sd.getTime();
    	    long minutes = diff / 1000 / 60;
    	    long hours = minutes / 60;
    	    
    	    
    	    // Once 24 full hours have passed, the stored start date is removed so later checks
    	    // return false without parsing.
    	    if (hours > 23) {

        		//after 23 hours the powerdown mode expires
        		SharedPreferences a_tmp_pref = getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
        		 SharedPreferences.Editor pref_editor = a_tmp_pref.edit();
        		 pref_editor.remove("evrelorPowerdownStartdate");
        		 pref_editor.commit();
    	    	return false;
    	    } else {
    	    	return true;
    	    }
    	}
    }
    
    private void reportLocation(double lat, double longitude) {
    	 
    	//create notify request
    	//get battery level+status
    	//if authenticated as Evrelor, notifyLocation (normal evrelor)
    	//if authenticated as Villager, notifyLocation (villager)
    	
    	debugLog("reporting location: "+lat+", "+longitude);
    	
    	this.setValuesFromSharedPrefs(); 
    	
    	// While powerdown is active, no location is sent at all, not even at the reduced rate.
    	if (this.powerdownModeIsEnabled()) {
    		debugLog("powerdownModeIsEnabled LOCATION NOT REPORTED");
    		Log.d("tlp_service", "exit early from reportLocation method since powerdown is enabled.");
	    	return;
    	}

    	// The current battery level, not the one the service started with.
    	batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);      
    	
    	EvrelorRestServices service = EvrelorRestServices.service;
		
    	
    	// Rebuilds the REST config when the shared service has none, so notifyLocation has a base
    	// URL after a restart.
    	if (service.getConfig() == null) {
    		debugLog("~~~~~~~ CONFIG WAS NULL ~~~~~");
    		Log.d("poku", "~~~~~~~ CONFIG WAS NULL ~~~~~");
        	RestConfig config = new RestConfig();
            config.urlBase = EvrelorRestServices.URL_BASE;
            service.setConfig(config);
    	}

    	// Evrelor credentials take precedence; the villager report is sent only when the Evrelor flags
    	// are not set.
    	if (this.isAuthenticatedAsEvrelor ==true) {
    		NotifyRequest request = new NotifyRequest();
    		request.accessToken = this.accessToken;
    		request.evrelorID = this.evrelorID;
    		request.lat = lat;
    		request.lng = longitude;

    		
    		// Battery percent is level divided by scale, times 100, truncated. Example: level 37,
    		// scale 50 gives 74. If both extras are missing, -1/-1 gives 100.
    		float batlife = (float)level / (float)scale;
    		batlife = batlife * 100;
    		request.batteryLife = (int) batlife;

    		service.notifyLocation(request);

    	}

    	else if (this.isAuthenticatedAsVillager ==true) {
    		NotifyRequest request_v = new NotifyRequest();
    		request_v.accessToken = this.accessTokenVillager;
    		request_v.userID = this.userID;
    		request_v.lat = lat;
    		request_v.lng = longitude;
        		float batlife = (float)level / (float)scale;
        		batlife = batlife * 100;
        		request_v.batteryLife = (int) batlife;
    		
    		service.notifyLocationVillager(request_v);
    	
    	} else {
    		Log.d("poku", "~~~ OOPS meant to report but NO AUTHENTICATION~~~");
    		debugLog("~~~ OOPS meant to report but NO AUTHENTICATION~~~");
    	}
    }

	@Override
	public void onConnected(Bundle dataBundle) {
    	Log.d("evrelor","google play services connected!");
		debugLog("evrelor google play services connected!");
    	
        // If already requested, start periodic updates; a client replaced by a later start
        // command may still report its connection, and the current one then reports its own.
        if (mUpdatesRequested && mLocationClient.isConnected()) {
            startPeriodicUpdates();
        }
	}

	@Override
	public void onDisconnected() {
    	Log.d("evrelor","google play services disconnected-");
		debugLog("evrelor google play services disconnected-");

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Resolvable failures are only logged; nothing starts a resolution, so location updates do
		// not begin.
		if (connectionResult.hasResolution()) {
			Log.d("evrelor","google play services error RESOLVED , has resolution -");
			debugLog("evrelor google play services error RESOLVED , has resolution -");
            
		} else {
			Log.d("evrelor","google play services error with this code - "+ connectionResult.getErrorCode());
			debugLog("evrelor  google play services error with this code  "+ connectionResult.getErrorCode());
        }
		
	}

    /**
     * In response to a request to start updates, send a request
     * to Location Services
     */
    private void startPeriodicUpdates() {
  	  debugLog("evrelor_service  starting perd updates, maybe");
  	  

  	  debugLog("!locationclientconnected == "+(!mLocationClient.isConnected()));
  	  debugLog("!locationclient is connecting=="+(!mLocationClient.isConnecting()));

  	  // If the client is not connected, it requests updates right after connect(), before the
  	  // connection completes.
  	  if ( !mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
      		  debugLog("evrelor_service  FORCE CONNECT ");

        		mLocationClient.connect();
        		mLocationClient.requestLocationUpdates(mLocationRequest,  this);
      		 
      		  
    	} else {
      		  debugLog("evrelor_service  DID NOT RECONNECT API SERVICE ");

  			 mLocationClient.requestLocationUpdates(mLocationRequest,  this);
    	}
    }
    /**
     * In response to a request to stop updates, send a request to
     * Location Services
     */
    private void stopPeriodicUpdates() {
        // Requires a connected client.
        mLocationClient.removeLocationUpdates(this);
    }

    /**
     * Stops the updates of the current client, if any, and disconnects it.
     */
    private void releaseLocationClient() {
        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                stopPeriodicUpdates();
            }
            mLocationClient.disconnect();
        }
    }
	  
}
