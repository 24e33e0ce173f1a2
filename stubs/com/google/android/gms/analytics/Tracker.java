/*
 * Stand-in for Google Analytics of Google Play services (not served): a tracker that keeps the
 * fields set on it and writes each hit, with those fields, to the log. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;
    private final Map<String, String> fields = new TreeMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sets a field sent with every later hit; a null value removes it.
     */
    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("screenName", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(GoogleAnalytics.TAG, "hit for " + trackingId + ": " + hit);
    }
}
