/*
 * Background task that registers the device with GCM, keeping the client and the resulting id in
 * GcmRegistrar's static fields. It saves the id, together with the current app version code, to
 * the default shared preferences. The blocking register call runs on the worker thread through
 * doInBackground. The task's result is a status string, and on IOException nothing is saved.
 */
package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.LogFacade;

import java.io.IOException;

/**
 * Asynchronous task that handles GCM registration.
 *
 */
public final class GcmRegisterTask extends AsyncTask {

	final Context context;

	public GcmRegisterTask(Context context) {
		this.context = context;
	}

	private String registerInBackground() {
		String msg = "";
		try {
			// The client is created once and reused by later runs.
			if (GcmRegistrar.gcmClient == null) {
				GcmRegistrar.gcmClient = GoogleCloudMessaging.getInstance(context);
			}
			GcmRegistrar.registrationId = GcmRegistrar.gcmClient.register("YOUR_GCM_SENDER_ID");
			msg = "Device registered, registration ID=" + GcmRegistrar.registrationId;

			// Store registration id and app version to shared preferences.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// Storing the version next to the id lets GcmRegistrar.getRegistrationId reject an id
			// that was saved under another app version.
			int appVersion = GcmRegistrar.getAppVersion(context);
			LogFacade.info("Saving gcm registration on app version " + appVersion);
			editor.putString("registration_id", GcmRegistrar.registrationId);
			editor.putInt("appVersion", appVersion);
			editor.commit();
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			LogFacade.error("Couldn't register with GCM", ex);
		}
		return msg;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return registerInBackground();
	}
}
