package com.evrelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: the network check, the analytics event for a view and the alert
 * time as the home tab and the escalate grid show it.
 */
public class Util {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Needs a connected network, not just one that is present. No active network gives false.
        return info != null && info.isConnected();
    }

    /**
     * Sends a "ui_action" event with the given action and label, as RunningActivity does.
     */
    public EasyTracker getTracker(View v, String action, String label) {
        // Not static, so a Util instance is needed to call it.
        EasyTracker easyTracker = EasyTracker.getInstance(v.getContext());
        // The event is sent only when a tracker is returned.
        if (easyTracker != null) {
            easyTracker.send(MapBuilder.createEvent("ui_action", action, label, null).build());
        }
        return easyTracker;
    }

    /**
     * English ordinal suffix for a day of month, e.g. 1 gives "st", 22 gives "nd", 13 gives "th".
     */
    public static String addDateSuffix(int iDate) {

        String dateStr;

        // 11, 12 and 13 fall through to "th", since only the listed days get another suffix.
        if ((iDate == 1) || (iDate == 21) || (iDate == 31))
            dateStr = "st";

        else if ((iDate == 2) || (iDate == 22))
            dateStr = "nd";

        else if ((iDate == 3) || (iDate == 23))
            dateStr = "rd";

        else
            dateStr = "th";

        return dateStr;

    }

    /**
     * time must not be null; a null time throws, and the catch below does not handle it.
     */
    public static String changeTimeFormat(String time) {

        // Requires exactly three fraction digits and a literal Z.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat form = new SimpleDateFormat(pattern);
        // Parsed as UTC because the trailing Z marks UTC.
        form.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;

        try {
            // Text after a matching prefix is ignored, not rejected.
            date = form.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // A timestamp in another form is shown as the server sent it.
            return time;
        }

        // The suffix follows the day printed in the device zone.
        String modifiedDate = addDateSuffix(Integer.parseInt(new SimpleDateFormat("dd").format(date)));
        // The suffix is inserted as quoted literal text in the pattern. Output uses the device's
        // default time zone and locale, not UTC.
        SimpleDateFormat postFormater = new SimpleDateFormat(
                "EEEEE, MMMMM dd'" + modifiedDate + "', yyyy '@'hh:mm a");

        // "dd" keeps the leading zero, so the 3rd shows as "03rd".
        String newDateStr = postFormater.format(date);

        return newDateStr;

    }
}
