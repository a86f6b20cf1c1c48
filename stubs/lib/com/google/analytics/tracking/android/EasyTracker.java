/*
 * Stand-in for Google Analytics v3 (an analytics service, not rebuilt here): a plain tracker that
 * only writes what it is given to the log.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d("analytics", "start " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.d("analytics", "stop " + activity.getClass().getName());
    }

    /**
     * Only logs; the real tracker sends hits out.
     */
    public void send(Map<String, String> params) {
        Log.d("analytics", "send " + params);
    }
}
