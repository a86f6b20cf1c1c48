/*
 * Shares the GCM client and registration id with GcmRegisterTask and checks whether a saved
 * registration is still usable.
 */
package com.elnotec.sdk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.system.logging.LogFacade;

/**
 * Utility class for interacting with GCM.
 *
 */
public final class GcmRegistrar {

	static String registrationId;

	static GoogleCloudMessaging gcmClient;

	/**
	 * Gets the current GCM registration.
	 * @return GCM registration key.
	 */
	public static String getRegistrationId(Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String rid = prefs.getString("registration_id", "");
		if (rid.isEmpty()) {
			LogFacade.info("GCM Registration not found.");
			return "";
		}

		// Using Integer.MIN_VALUE as the default makes a missing version differ from the current
		// one. Example: an id saved at version 3 and read after an update to version 4 gives "",
		// so the caller sees no registration.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(c);

		if (registeredVersion != currentVersion) {
			LogFacade.info("App version changed. GCM Registration invalid.");
			return "";
		}
		return rid;
	}

	static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the running package becomes an unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
