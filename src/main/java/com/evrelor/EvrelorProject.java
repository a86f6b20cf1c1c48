/*
 * Initializes Parse with app keys at startup and saves this device's installation in the
 * background.
 */
package com.evrelor;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;

public class EvrelorProject extends Application{

	public void onCreate()
	{
		super.onCreate();
	    Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
