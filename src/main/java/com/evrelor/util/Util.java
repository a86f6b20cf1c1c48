package com.evrelor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Helpers shared by the screens: the network check and the analytics event for a view.
 */
public class Util {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends a "ui_action" event with the given action and label, as RunningActivity does.
     */
    public EasyTracker getTracker(View v, String action, String label) {
        EasyTracker easyTracker = EasyTracker.getInstance(v.getContext());
        if (easyTracker != null) {
            easyTracker.send(MapBuilder.createEvent("ui_action", action, label, null).build());
        }
        return easyTracker;
    }
}
