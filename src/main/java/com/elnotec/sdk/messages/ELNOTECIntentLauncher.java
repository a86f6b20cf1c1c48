/*
 * Short-lived activity opened when a notification is tapped. It takes the target intent that
 * MessageAction.showNotification packed into its extras and copies the message data onto it. It
 * then starts that intent, logs an "opened" event for the action and its trigger, and finishes at
 * once.
 */
package com.elnotec.sdk.messages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Class to launch Intents for the SDK.
 *
 */
public class ELNOTECIntentLauncher extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent receivedIntent = getIntent();
		Intent notificationIntent = receivedIntent.getParcelableExtra("notification_intent");
		notificationIntent.putExtra("message_data", receivedIntent.getStringExtra("message_data"));

		// Log opened event
		try {
			JSONObject triggerJson = new JSONObject(receivedIntent.getStringExtra("trigger_json"));
			String actionId = receivedIntent.getStringExtra("action_id");

			// The target starts only after trigger_json parses, so a malformed trigger skips both
			// the launch and the log.
			startActivity(notificationIntent);
			
			LogManager.getInstance().getCurrentLog().logEvent("opened", actionId, new TriggerInfo(triggerJson));
		} catch (JSONException e) {
			LogFacade.error("Couldn't log opened action", e);
		}
		finish();
	}
}
