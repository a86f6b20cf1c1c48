/*
 * Models one server-defined action parsed from JSON: ids, webhook URL and type, trigger event,
 * display fields, a mute frequency, and lists of beacon ids, geofence ids, tags and valid-time
 * windows. Subclasses call this constructor, then read the protected lists to decide whether a
 * trigger matches. isTriggerable gates every subclass check on the active flag, all time windows
 * and a mute deadline. updateMuteTime, called after a fire, pushes that deadline forward, and
 * toJson writes the scalar fields back for webhook payloads.
 */
package com.elnotec.sdk.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.elnotec.system.logging.LogFacade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {

	/**
	 * Minutes to stay muted after firing; optInt gives 0 when "frequency" is absent, so such an
	 * action is never muted by frequency.
	 */
	protected int frequencyMinutes;
	String actionId;
	protected String message;

	String actionType;

	String actionUrl;

	/**
	 * Epoch milliseconds; while the clock is before this value isTriggerable returns false.
	 */
	protected long mutedUntil;

	private String event;

	private String textColor;

	private String backgroundColor;

	private String heroImageUrl;

	private String adIconImageUrl;

	/**
	 * Entry and exit subclasses set this to false when they fire, after which isTriggerable
	 * rejects that instance.
	 */
	protected boolean active = true;
	
	protected List beacons = new ArrayList(); // Strings
	protected List tags = new ArrayList(); // Strings
	protected List geofences = new ArrayList(); // Strings
	protected List validTimes = new ArrayList(); // ValidTime

	public Action(JSONObject json) throws JSONException {
		load(json);
	}
	
	private void load(JSONObject json) throws JSONException {
		actionId = json.optString("id");
		actionUrl = json.optString("url");
		actionType = json.optString("action");
		event = json.optString("event");
		
		textColor = json.optString("text_color");
		backgroundColor = json.optString("background_color");
		heroImageUrl = json.optString("hero_image_url");
		adIconImageUrl = json.optString("ad_icon_image_url");
		frequencyMinutes = json.optInt("frequency");
		message = json.optString("message");
		
		// Starting the deadline at load time leaves a new action unmuted at once, because
		// mutedUntil minus now is zero or negative, never above zero.
		mutedUntil = System.currentTimeMillis();

		JSONArray beaconsArray = json.optJSONArray("beacons");
		if (beaconsArray != null) {
			for (int i=0; i<beaconsArray.length(); i++) {
				beacons.add(beaconsArray.getString(i));
			}
		}
		
		JSONArray geofencesArray = json.optJSONArray("geofences");
		if (geofencesArray != null) {
			for (int i=0; i<geofencesArray.length(); i++) {
				geofences.add(geofencesArray.getString(i));
			}
		}
		
		JSONArray tagsArray = json.optJSONArray("tags");
		if (tagsArray != null) {
			for (int i=0; i<tagsArray.length(); i++) {
				tags.add(tagsArray.getString(i));
			}
		}
		
		JSONArray validTimesArray = json.optJSONArray("valid_times");
		if (validTimesArray != null) {
			for (int i=0; i<validTimesArray.length(); i++) {
				// A window that fails to parse throws JSONException out of the constructor, so the
				// whole action is not created.
				validTimes.add(new ValidTime(validTimesArray.getJSONObject(i)));
			}
		}
		
	}

	public final boolean isTriggerable() {
		
		if (active) {
			LogFacade.info("   is active");
		} else {
			LogFacade.info("   inactive");
			return false;
		}
		
		// every valid time window has to contain the current time
		for (Iterator iterator = validTimes.iterator(); iterator.hasNext();) {
			
			ValidTime validTime = (ValidTime) iterator.next();

			// A null bound counts as open, and both comparisons are strict. For start 1000 and end
			// 2000, now 1500 passes, but now 1000 or 2000 does not.
			boolean afterStartTime = validTime.startTime != null ? validTime.startTime - System.currentTimeMillis() < 0 : true;
			boolean beforeEndTime = validTime.endTime != null ? validTime.endTime - System.currentTimeMillis() > 0 : true;

			if (!(beforeEndTime && afterStartTime)) {
				LogFacade.info("   not a valid time");
				return false;
			}

		}
		LogFacade.info("   current time is valid");
		
		// Seconds (milliseconds / 1000.0); the log divides by 60 to print minutes, e.g. 120000 ms
		// gives 120.0 then 2.0.
		double secondsUntilUnmuted = (mutedUntil-System.currentTimeMillis())/1000.0;
		if (secondsUntilUnmuted > 0) {
			LogFacade.info("   muted due to frequency, unmuted in " + (secondsUntilUnmuted/60) + " minutes");
			return false;
		}
		
		LogFacade.info("   trigger not muted");
		return true;
	}

	/**
	 * frequencyMinutes * 60L * 1000 is long arithmetic, so long caps such as a month (43200
	 * minutes) don't overflow; e.g. 30 minutes gives 1800000 ms.
	 */
	public void updateMuteTime() {
		mutedUntil = System.currentTimeMillis() + frequencyMinutes * 60L * 1000;
	}

	/**
	 * Only scalar fields are written; the action type and the beacon, geofence, tag and valid-time
	 * lists are left out.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.putOpt("event", event);
		json.putOpt("id", actionId);
		json.putOpt("message", message);
		json.putOpt("frequency", frequencyMinutes);
		json.putOpt("url", actionUrl);
		json.putOpt("ad_icon_image_url", adIconImageUrl);
		json.putOpt("hero_image_url", heroImageUrl);
		json.putOpt("background_color", backgroundColor);
		json.putOpt("text_color", textColor);

		return json;
	}

}
