/*
 * Also moves fireAuthorized onto the activity's UI thread, if the activity still exists.
 */
package com.evrelor.rest;

import android.app.Activity;

public class UIThreadAuthTransferListener extends UIThreadResultTransferListener<AuthListener> implements AuthListener {
	public UIThreadAuthTransferListener(Activity activity, AuthListener listener){
		super(activity, listener);
	}

	@Override
	public void fireAuthorized(final AbstractRestService service) {
		Activity activity = activityRef.get();
		if(activity == null){
			fireResponseError(null);
		}else{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Posted before the result callback, so it runs while the inherited listener
					// field is still set.
					listener.fireAuthorized(service);
				}
			});
		}
	}
}
