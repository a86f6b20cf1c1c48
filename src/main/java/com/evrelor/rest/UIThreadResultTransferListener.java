/*
 * Wraps a listener so its callbacks run on an activity's UI thread, holding the activity only
 * through a weak reference. After a callback runs, the listener reference is dropped, so one
 * wrapper serves a single result.
 */
package com.evrelor.rest;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class UIThreadResultTransferListener<L extends RequestResultListener> implements RequestResultListener{
	protected WeakReference<Activity> activityRef;
	protected L listener;
	
	public UIThreadResultTransferListener(Activity activity, L listener){
		activityRef = new WeakReference<Activity>(activity);
		this.listener = listener;
	}
	
	@Override
	public void fireResponse(final RestResponse response) {
		Activity activity = activityRef.get();
		if(activity == null){
			// If the activity has been collected, the response is dropped and the listener is
			// given an error instead.
			fireResponseError(null);
		}else{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						listener.fireResponse(response);
					}finally{
						listener = null;
						activityRef = null;
					}
				}
			});
		}
		
	}
	
	@Override
	public void fireResponseError(final RestError error) {
		Activity activity = activityRef.get();
		if(activity == null){
		
			try{
				// With no activity, the error is reported on the calling thread, and a fixed
				// message replaces the original error.
				listener.fireResponseError(new RestError("no activity present to return error message "));
			}finally{
				 listener = null;
			}
		}else{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						listener.fireResponseError(error);
					}finally{
						listener = null;
						activityRef = null;
					}

				}
			});
		}
	}
}
