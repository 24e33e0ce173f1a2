/*
 * Stand-in for the Localytics analytics SDK (not served): screens, events and push registrations
 * are written to the log. Nothing is sent anywhere.
 */
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public class Localytics {

    static final String TAG = "Localytics";

    public static void tagScreen(String screen) {
        Log.i(TAG, "tagScreen " + screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "registerPush " + senderId);
    }

    public static void setPushRegistrationId(String registrationId) {
        Log.i(TAG, "setPushRegistrationId " + registrationId);
    }
}
