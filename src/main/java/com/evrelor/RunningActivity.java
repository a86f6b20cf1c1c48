/*
 * Runs the screen shown while the evrelor tracks, where a switch powers tracking down or back up
 * through confirm dialogs. Powering down sends a request through EvrelorRestServices and opens a
 * form for a code and password; submitting the form sends a confirm request, whose success handler
 * stores a powerdown start date and restarts RunningService. Powering up clears that date and
 * restarts the service. The stored date is the shared state that setPowerdownSwitchState reads to
 * set the switch, and each REST listener is wrapped in UIThreadResultTransferListener. Analytics
 * events go to EasyTracker, with activityStart and activityStop paired in onStart and onStop.
 */
package com.evrelor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.NotifyResponse;
import com.evrelor.service.json.PowerDownEvrelorConfirmRequest;
import com.evrelor.service.json.PowerDownEvrelorRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningActivity extends AbstractActivity {

	final static Logger logger = LoggerFactory.getLogger(RunningActivity.class);
	
	/**
	 * Checked means tracking normally and unchecked means powered down; user taps never leave it
	 * changed, since only setPowerdownSwitchState sets its lasting state.
	 */
	private Switch switch_powerdown;
	private EditText txt_userpw;
	private EditText txt_powerdowncode;
	
	/**
	 * Starts hidden (GONE) and is shown after OK on the powerdown dialog; while it is visible the
	 * switch handler ignores taps.
	 */
	private LinearLayout view_powerdownform;
	
	public void debugLog(String msg){
		
	}

	
    /**
     * The switch reads "on" while the evrelor is tracking normally. A stored powerdown start date
     * means powered down, so the switch shows off.
     */
    public void setPowerdownSwitchState(){
    	if(getPowerdownStartDate() != null){
    		this.switch_powerdown.setChecked(false);
    	}else{
    		this.switch_powerdown.setChecked(true);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they return null.
        setContentView(R.layout.running);
        this.switch_powerdown = (Switch) findViewById(R.id.switch_powerdown);
        Button btn_submitpowerdown = (Button) findViewById(R.id.btn_submitpowerdown);
        Button btn_closepowerdownform = (Button) findViewById(R.id.btn_closepowerdownform);
        this.view_powerdownform = (LinearLayout) findViewById(R.id.view_powerdownform);
        ImageButton btn_share = (ImageButton) findViewById(R.id.shareButton);
        
        this.txt_userpw = (EditText) findViewById(R.id.txt_userpw);
        this.txt_powerdowncode = (EditText) findViewById(R.id.txt_powerdowncode);
        
        //custom switch drawables on API 20+
        if (Build.VERSION.SDK_INT > 19) {
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.switch_powerdown.getLayoutParams();
        	this.switch_powerdown.setTrackResource(R.drawable.switch_bg_holo_light);
    	    this.switch_powerdown.setThumbResource(R.drawable.switch_thumb_activated_holo_light);
    	}

        
        // A Switch toggles itself before its click listener runs, so ischecked is the state the
        // user moved it to; the next line puts it back. Example: tracking normally (checked), a
        // tap makes ischecked false, the switch is reset to checked, and with no stored date the
        // powerdown branch runs.
        this.switch_powerdown.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean ischecked = switch_powerdown.isChecked();
						switch_powerdown.setChecked(!ischecked);
						// Taps made while the form is open only revert the switch and do nothing
						// else.
						if(view_powerdownform.getVisibility() == view_powerdownform.GONE){
							// Only "moved to off with no stored date" or "moved to on with a
							// stored date" act; other combinations are ignored.
							if(ischecked == false && getPowerdownStartDate() == null){
								//prompt alert to confirm a powerdown request.
								final PowerDownEvrelorRequest pdlr = new PowerDownEvrelorRequest();
								// Token and id are read when the dialog is built, not when OK is
								// pressed.
								pdlr.accessToken = getAccessToken();
								pdlr.evrelorID = getEvrelorId();
								
								
								// The dialog has only an OK button, so closing it any other way
								// sends no request and leaves the form hidden.
								AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
								builder.setTitle("Confirm");
								builder.setMessage("The parent of this evrelor has receieved a code. They must enter that code and their password to complete this action.");
								
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										   // User clicked OK button
										   
										 //Issue a power down request.					 
										 RequestResultListener listener = new UIThreadResultTransferListener<RequestResultListener>(RunningActivity.this, new PowerdownEvrelorRequestResultListener());
										 EvrelorRestServices svc = EvrelorRestServices.service;
										 // The request is sent and the form shown at once, without
										 // waiting for a reply; that request's listener reacts
										 // only to errors.
										 svc.powerdownlassyRequest(pdlr, listener);
										 
										 //show the powerdown form.
										 view_powerdownform.setVisibility(LinearLayout.VISIBLE);
									}
								});
								
								// The event is logged when the dialog is shown, whether or not the
								// user then confirms.
								builder.show();
								EasyTracker easyTracker = EasyTracker.getInstance(view_powerdownform.getContext());
								if (easyTracker != null) {
									easyTracker.send(MapBuilder
										    .createEvent("ui_action",     // Event category
										    	         "button_press",  // Event action
										    	         "attempt to request powerdown of evrelor",   // Event label
										    	         null)            // Event value
										    	    .build()
										);
								}
								
							}else if(ischecked == true && getPowerdownStartDate() != null){
								//prompt before resuming normal tracking.
								AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
								// Powerup branch: the user moved the switch on while a start date
								// is stored.
								builder.setTitle("Confirm");
								builder.setMessage("The evrelor will begin tracking normally if you continue. Proceed?");
								builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										//Pushed yes proceed with call.
										Intent myIntent = new Intent(RunningActivity.this, RunningService.class);
										// The service is stopped before the date is cleared and
										// started after it, so the restart happens with the date
										// already unset.
										stopService(myIntent);
										powerdownUnsetStartdate();
										myIntent = new Intent(RunningActivity.this, RunningService.class);
										startService(myIntent);
										
										// Called after the date is cleared so the switch now reads
										// on.
										setPowerdownSwitchState();
										dialog.dismiss();
									}
								});
								builder.setNegativeButton("NO",  new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
					
								AlertDialog d2 = builder.create();
								d2.show();
								
								// Logged when the dialog opens, even if the user then picks NO.
								EasyTracker easyTracker = EasyTracker.getInstance(view_powerdownform.getContext());
								if (easyTracker != null) {
									easyTracker.send(MapBuilder
										    .createEvent("ui_action",     // Event category
										    	         "button_press",  // Event action
										    	         "turned on evrelor tracking (powerup)",   // Event label
										    	         null)            // Event value
										    	    .build()
										);
								}
							}
						}
					}
				}
        );
        
        btn_submitpowerdown.setOnClickListener(
        		new View.OnClickListener() {
        			
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						// Hides the soft keyboard before the request is sent.
						imm.hideSoftInputFromWindow(view_powerdownform.getWindowToken(), 0);
						
						PowerDownEvrelorConfirmRequest plc = new PowerDownEvrelorConfirmRequest();
						plc.accessToken = getAccessToken();
						plc.evrelorID = getEvrelorId();
						
						// Fields are sent as typed; empty fields go as empty strings.
						plc.powerdowncode = txt_powerdowncode.getText().toString();
						plc.userpassword = txt_userpw.getText().toString();
						// The cast assumes the button's context is this activity; the listener
						// uses it to build RunningService intents.
						RequestResultListener listener = new UIThreadResultTransferListener<RequestResultListener>(RunningActivity.this, new PowerdownEvrelorConfirmResultListener((RunningActivity)v.getContext()));
						EvrelorRestServices svc = EvrelorRestServices.service;
						// The form stays open until a success reply hides it; an error reply
						// leaves it open for another try.
						svc.powerdownlassyConfirmRequest(plc, listener);
						
						EasyTracker easyTracker = EasyTracker.getInstance(v.getContext());
						if (easyTracker != null) {
							easyTracker.send(MapBuilder
								    .createEvent("ui_action",     // Event category
								    	         "button_press",  // Event action
								    	         "powerdown form submit",   // Event label
								    	         null)            // Event value
								    	    .build()
								);
						}
					}
				}
        );
        
        btn_closepowerdownform.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view_powerdownform.getWindowToken(), 0);
				// Closing the form sends nothing, so the earlier powerdown request is not
				// withdrawn; the switch handler responds to taps again.
				view_powerdownform.setVisibility(LinearLayout.GONE);
				
				EasyTracker easyTracker = EasyTracker.getInstance(v.getContext());
				if (easyTracker != null) {
					easyTracker.send(MapBuilder
						    .createEvent("ui_action",     // Event category
						    	         "button_press",  // Event action
						    	         "closed powerdown form",   // Event label
						    	         null)            // Event value
						    	    .build()
						);
				}
			}
		});

        btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//open the project homepage in a browser.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.homepage.example"));
				startActivity(myIntent);
			}
		});
	
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returning true lets the inflated menu be shown.
	getMenuInflater().inflate(R.menu.running, menu);
	
	return true;
    }

    
    @Override
    public void onBackPressed() {
    	
    	// Back goes to the home screen instead of calling super, so this activity is not finished
    	// by the back key.
    	Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(setIntent);
    }
    
    @Override
	public void onStop()
	{
	  super.onStop();  // Always call the superclass method first

	 
	  EasyTracker.getInstance(this).activityStop(this);
	}
    
    @Override
	public void onStart()
	{
	  super.onStart();  // Always call the superclass method first
	   

	  // RunningService is started each time the screen becomes visible; startService on a service
	  // that is already running does not create a second instance.
	  Intent intent = new Intent(this, RunningService.class);
	  startService(intent);
	  // Syncs the switch with the stored date in case it changed while the screen was away.
	  setPowerdownSwitchState();
	 
	  EasyTracker.getInstance(this).activityStart(this);
	}
 
    /**
     * Handles the reply to the code and password confirm; success is what powers the evrelor down
     * locally.
     */
    class PowerdownEvrelorConfirmResultListener implements RequestResultListener {
    	RunningActivity activity;
    	
    	public PowerdownEvrelorConfirmResultListener(RunningActivity act){
    		this.activity = act;
    	}
    	
		@Override
		public void fireResponse(RestResponse response) {
			NotifyResponse data;
			data = (NotifyResponse) response.data;
			
			// Same stop, change date, start order as the powerup path, but storing a start date so
			// the switch then reads off.
			Intent myIntent = new Intent(activity, RunningService.class);
			stopService(myIntent);
			powerdownSetStartdate();
			myIntent = new Intent(activity, RunningService.class);
			startService(myIntent);
			
			setPowerdownSwitchState();
			
			// Hiding the form lets the switch handler act on taps again.
			view_powerdownform.setVisibility(LinearLayout.GONE);
			
			EasyTracker easyTracker = EasyTracker.getInstance(view_powerdownform.getContext());
			if (easyTracker != null) {
				easyTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category
					    	         "button_press",  // Event action
					    	         "powerdown confirm success",   // Event label
					    	         null)            // Event value
					    	    .build()
					);
			}
		}
    
		@Override
		public void fireResponseError(RestError error) {
			 // Failure keeps the form open with its fields as typed, so the user can correct and
			 // resubmit.
			 AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
			 builder.setTitle("Error");
			 builder.setMessage("The code and password are not authorized.");
			 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.dismiss();
			           }
			       });
			 
			    // Get the AlertDialog from create()
			   AlertDialog d2 = builder.create();
			   d2.show();
			   
			   	EasyTracker easyTracker = EasyTracker.getInstance(view_powerdownform.getContext());
				if (easyTracker != null) {
					easyTracker.send(MapBuilder
						    .createEvent("ui_action",     // Event category
						    	         "button_press",  // Event action
						    	         "powerdown failed attempted authorization",   // Event label
						    	         null)            // Event value
						    	    .build()
						);
				}
		}
	}
    
    /**
     * Handles the reply to the first powerdown request; the form is already shown, so success
     * needs no action.
     */
    class PowerdownEvrelorRequestResultListener implements RequestResultListener {
		
    	
		@Override
		public void fireResponse(RestResponse response) {
			NotifyResponse data;
			data = (NotifyResponse) response.data;
			
			
		}
    
		@Override
		public void fireResponseError(RestError error) {
			 // The form stays open after this error even though the server may not have sent a
			 // code.
			 AlertDialog.Builder builder = new AlertDialog.Builder(RunningActivity.this);
			 builder.setTitle("Error");
			 builder.setMessage("Unable to contact server.");
			 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.dismiss();
			           }
			       });
			 
			    // Get the AlertDialog from create()
			   AlertDialog d2 = builder.create();
			   d2.show();
		}
	}
   

}
