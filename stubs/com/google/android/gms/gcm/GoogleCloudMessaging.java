/*
 * Stand-in for Google Cloud Messaging of Google Play services (not served): registering gives a
 * registration id made from the sender id and this install; no message ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    static final String TAG = "GoogleCloudMessaging";
    private static GoogleCloudMessaging instance;
    private final String install = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Never throws here; the real registration can throw IOException.
     */
    public String register(String... senderIds) throws IOException {
        String id = String.join(",", senderIds) + ":" + install;
        Log.i(TAG, "register " + id);
        return id;
    }
}
