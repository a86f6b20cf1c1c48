/*
 * Parcelable handle to a pending message that carries only its UUID. The MessageAction itself is
 * fetched from ActionManager by that id whenever read or show runs. read logs "delivered" and
 * returns the message JSON. show uses a dialog when the app is in the foreground and a
 * notification otherwise, and it logs "foreground" only on the dialog path.
 */
package com.elnotec.sdk.messages;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.utils.ForegroundUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageParcel implements Parcelable {
	private UUID messageId = null;

	MessageParcel(Parcel in) {
		messageId = UUID.fromString(in.readString());
	}

	public MessageParcel(UUID messageId) {
		this.messageId = messageId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this exact static name to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new MessageParcelCreator();

	public JSONObject read() throws JSONException {
		MessageAction ma = ActionManager.getInstance().takeMessage(messageId);
		LogManager.getInstance().getCurrentLog().logEvent("delivered", ma.id, ma.actionTrigger);

		return ma.toJson();
	}

	public boolean show(FragmentActivity context) throws JSONException {
		MessageAction ma = ActionManager.getInstance().takeMessage(messageId);
		// The positive-click handler starts the url through this activity.
		ma.context = context;

		if (ForegroundUtils.isElnotecForeground()) {
			// Show a dialog
			MessageDialogFragment frag = new MessageDialogFragment();
			frag.message = ma.action.getString("message");
			frag.positiveLabel = "OK!";
			frag.listener = ma;

			String actionId = ma.action.getString("id");
			String url = ma.action.getString("url");
			// A url gives the user a "Not now" choice besides "OK!"; without one, the dialog
			// offers only "OK!".
			if (url != null && !url.equalsIgnoreCase("")) {
				frag.negativeLabel = "Not now";
			}

			frag.show(context.getSupportFragmentManager(), "Message Dialog Fragment");

			LogManager.getInstance().getCurrentLog().logEvent("foreground", actionId, ma.actionTrigger);
		} else {
			// This fallback intent reopens the showing activity's own class, and it is used when
			// the action has no url.
			ma.showNotification(new Intent(context, context.getClass()));
		}

		return true;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		LogFacade.debug("Writing Action Parcel");
		// Writes the single field read back by the Parcel constructor; a null messageId would
		// throw here.
		dest.writeString(messageId.toString());
	}
}
