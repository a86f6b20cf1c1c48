/*
 * Holds one message action and its trigger as JSON and reacts to what the user does with it. As a
 * DialogActionListener, a positive click opens the action's url, and a negative click or a
 * dismissal logs a cancellation. showNotification posts a system notification instead of a dialog.
 * A shared handled flag lets only the first of the three callbacks act. The context field must be
 * set before a positive click, because the url is started through it.
 */
package com.elnotec.sdk.messages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.Action;
import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.actions.TriggerSource;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.LogFacade;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageAction implements DialogActionListener {

	/**
	 * Set by whichever dialog callback runs first. A dialog dismisses itself after a button click,
	 * so without this flag onDismiss would also log a cancellation after a positive click.
	 */
	private boolean handled = false;

	public JSONObject action;

	public TriggerInfo actionTrigger;

	private JSONObject trigger;

	public Context context;

	public String id;

	/**
	 * Converts the action and trigger to JSON up front; throws JSONException if the action has no
	 * "id".
	 */
	public MessageAction(Action action, TriggerSource ts) throws JSONException {
		this.action = action.toJson();
		this.id = this.action.getString("id");
		this.trigger = ts.toJson();
		this.actionTrigger = ts.getTrigger();
	}

	@Override
	public final void onPositiveClick() {
		LogFacade.debug("Dialog positive clicked");
		if (!handled) {
			// optString returns "" for a missing key, so an action without a url only marks itself
			// handled and opens nothing.
			if (action.optString("url") != null && !action.optString("url").equalsIgnoreCase("")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("url")));
				context.startActivity(i);
			}

			handled = true;
		}
	}

	/**
	 * Posts a notification whose tap runs ELNOTECIntentLauncher, which logs "opened" and then
	 * starts the target intent.
	 */
	public final void showNotification(Intent intent) throws JSONException {
		// Create the intent to launch the notification intent from.
		Context appContext = ELNOTECService.appContext;
		Intent launchIntent = new Intent(appContext, ELNOTECIntentLauncher.class);
		launchIntent.putExtra("message_data", this.toJson().toString());
		launchIntent.putExtra("action_id", this.id);
		launchIntent.putExtra("trigger_json", this.actionTrigger.toJson().toString());

		Intent notificationIntent = null;

		if (action.optString("url") != null && !action.optString("url").equalsIgnoreCase("")) {
			// Use data as url
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("url")));
		} else {
			// Use received intent
			notificationIntent = intent;
		}

		launchIntent.putExtra("notification_intent", notificationIntent);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext).setSmallIcon(EngineState.lastResourceId).setContentTitle(action.getString("message")).setSound(soundUri)
				.setContentText(action.getString("message")).setAutoCancel(true);

		// The trigger's hash is the request code. FLAG_UPDATE_CURRENT makes a matching pending
		// intent take these new extras instead of keeping stale ones.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, trigger.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id's hash is the notification id, so showing the same action again replaces its
		// notification instead of adding another.
		mNotificationManager.notify(action.getString("id").hashCode(), mBuilder.build());
	}

	@Override
	public final void onNegativeClick() {
		LogFacade.debug("Dialog negative clicked");
		if (!handled) {
			LogManager.getInstance().logCancelled(id, actionTrigger);
			handled = true;
		}
	}

	@Override
	public final void onDismiss() {
		LogFacade.debug("Dialog dismissed");
		if (!handled) {
			LogManager.getInstance().logCancelled(id, actionTrigger);
			handled = true;
		}
	}

	/**
	 * Produces {"action": ..., "trigger": ...}. This string travels as message_data to the
	 * launched intent and is what MessageParcel.read returns.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("action", action);
		json.put("trigger", trigger);
		return json;
	}
}
