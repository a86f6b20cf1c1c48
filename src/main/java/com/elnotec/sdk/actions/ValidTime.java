package com.elnotec.sdk.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A time window in epoch milliseconds used by Action.isTriggerable.
 */
public final class ValidTime {
	
	Long startTime;
	
	Long endTime;

	public ValidTime(JSONObject json) throws JSONException {
		
		try {
            if (json.optString("s") != null) {
                startTime = parseDate(json.getString("s"));
            } else {
                startTime = null;
            }
			// Both "s" and "e" are required here; a missing key throws JSONException.
			startTime = parseDate(json.getString("s"));
			endTime = parseDate(json.getString("e"));
		} catch (ParseException e) {
			throw new JSONException("Couldn't parse valid time date");
		}
	}

	/**
	 * The pattern quotes the Z, so the format is set to UTC, which that Z stands for, rather than
	 * the device default time zone.
	 */
	private static long parseDate(String date) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date).getTime();
	}

}
