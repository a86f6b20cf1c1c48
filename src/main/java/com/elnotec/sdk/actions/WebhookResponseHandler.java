/*
 * Receives the asynchronous result of a webhook post started by ActionManager.fireAction, holding
 * the action and trigger source it was posted for. A failure logs a warning built from the status,
 * any response body and any error message, then records a failed event. A success records a posted
 * event and sends a local broadcast carrying the action and trigger as JSON.
 */
package com.elnotec.sdk.actions;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.system.logging.LogFacade;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final class WebhookResponseHandler
		extends JsonHttpResponseHandler {

	final ActionManager manager;
	final Action action;
	final TriggerSource triggerSource;

	WebhookResponseHandler(
			ActionManager manager, Action action, TriggerSource triggerSource) {
		this.manager = manager;
		this.action = action;
		this.triggerSource = triggerSource;
	}

	public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
		String log = "Webhook post failure " + statusCode + (response != null ? ": " + response.toString() : "") +
				(throwable != null ? ": " + throwable.getLocalizedMessage() : "");
		LogFacade.warning(log);

		LogManager.getInstance().getCurrentLog().logEvent("failed", action.actionId, triggerSource.getTrigger());

	}

	public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		
		LogFacade.debug("Webhook posted success!");
		LogFacade.debug("Webhook response: " + response.toString());
		
		LogManager.getInstance().getCurrentLog().logEvent("posted", action.actionId, triggerSource.getTrigger());

		Intent intent = new Intent("com.elnotec.sdk.webhook_posted");

		try {

			JSONObject broadcast = new JSONObject();
			broadcast.put("action", action.toJson());
			// Here the trigger source's own toJson is used, while the webhook body carried only
			// the id and type from getTrigger.
			broadcast.put("trigger", triggerSource.toJson());
			JSONObject wrapper = new JSONObject();
			// The payload is nested under the "com.elnotec.broadcast" key inside the
			// "broadcast_json" extra.
			wrapper.put("com.elnotec.broadcast", broadcast);

			intent.putExtra("broadcast_json", wrapper.toString());
			LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
		} catch (JSONException e) {
			LogFacade.warning("Couldn't create webhookPosted broadcast json");
		}
	}
}
