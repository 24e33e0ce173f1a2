/*
 * Stand-in for Google Analytics of Google Play services (not served): hands out Trackers and
 * writes activity starts and stops to the log. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Log.i(TAG, "newTracker " + trackingId);
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "activity start " + nameOf(activity));
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "activity stop " + nameOf(activity));
    }

    private static String nameOf(Activity activity) {
        return activity == null ? "(none)" : activity.getClass().getSimpleName();
    }
}
