/*
 * Obtains a GCM registration token and caches it in private shared preferences together with the
 * app version code and a seven-day expiry. It then reports the token to the server through
 * RegisterDeviceTask and, when a Localytics key is configured, to Localytics. initPush is the
 * entry point: it reuses the cached token while it matches the installed version and has not
 * expired. Otherwise it starts a background registration whose onPostExecute does the same
 * reporting. The token lives in PlistProperties, and the device UUID is kept in a static field so
 * the background path can read it later.
 */
package com.allalin.kiosk.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.tasks.RegisterDeviceTask;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.IOException;

public class PushManager {


    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * Seven days: 1000 × 3600 × 24 × 7 = 604,800,000 ms, which still fits in an int before
     * widening to long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static GoogleCloudMessaging gcm;
    public static String mDeviceUUID;

    public static void initPush(Context c, String deviceUuid) {

        // Without an app key nothing is set up: no token is read, registered or reported.
        if (PlistProperties.getAppKey() == null || PlistProperties.getAppKey().equalsIgnoreCase("")) {
            TMLog.e(PushManager.class, "No app key was found, don't enable push.");
            return;
        }

        mDeviceUUID = deviceUuid;

        PlistProperties.setPushToken(getRegistrationId(c));

        // An empty token means nothing usable is cached. Registration then runs asynchronously,
        // and reporting the fresh token happens in that task's onPostExecute.
        if (PlistProperties.getPushToken().length() == 0) {
            registerBackground(c);
        }
        gcm = GoogleCloudMessaging.getInstance(c);

        if (!PlistProperties.getPushToken().equals("")) {

            RegisterDeviceTask sendRegId = new RegisterDeviceTask(
                    PlistProperties.getPushToken(), deviceUuid,
                    KioskUtil.getInstallDate(c), c, false);

            sendRegId.execute();
        }

        if (!PlistProperties.getLocalyticsKey().isEmpty()) {
            Localytics.registerPush(PlistProperties.getProjectId());
            Localytics.setPushRegistrationId(getRegistrationId(c));
        }
    }

    /**
     * Returns "" when nothing is stored, when the stored version code differs from the installed
     * one, or when the expiry has passed. For example, a token saved under version 12 is discarded
     * after an update to 13.
     */
    private static String getRegistrationId(Context context) {

        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            registrationId = "";
        } else {
            // A missing version defaults to Integer.MIN_VALUE, so it counts as a mismatch.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);

            if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
                registrationId = "";
            }
        }
        return registrationId;
    }

    private static void registerBackground(final Context c) {
        AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // With no project id nothing is registered and the token stays empty. On an
                    // IOException the failure is logged and the token likewise stays as it was, so
                    // onPostExecute reports nothing.
                    if (!PlistProperties.getProjectId().isEmpty()) {
                        // initPush assigns gcm only after starting this task, so the instance may
                        // not exist yet here.
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(c);
                        }
                        // register performs network I/O and blocks, which is why it runs in
                        // doInBackground.
                        PlistProperties.setPushToken(gcm.register(PlistProperties.getProjectId()));

                        setRegistrationId(c, PlistProperties.getPushToken());
                    }
                } catch (IOException ex) {
                    TMLog.e(getClass(), "Failed to register for push notifications", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread after doInBackground, so the token written there is
                // visible here.
                if (!PlistProperties.getPushToken().equals("")) {

                    RegisterDeviceTask sendRegId = new RegisterDeviceTask(
                            PlistProperties.getPushToken(), mDeviceUUID,
                            KioskUtil.getInstallDate(c), c, false);

                    sendRegId.execute();
                }

                if (!PlistProperties.getLocalyticsKey().isEmpty()) {
                    Localytics.registerPush(PlistProperties.getProjectId());
                    // Reads the id back from preferences. apply updates the in-memory preferences
                    // at once, so the value saved in doInBackground is returned.
                    Localytics.setPushRegistrationId(getRegistrationId(c));
                }
            }
        };

        registerTask.execute();
    }


    private static void setRegistrationId(final Context context, final String regId) {
        TMLog.i(PushManager.class, "Saving Push token");
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // apply writes to disk asynchronously and reports no failure.
        editor.apply();
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown own package name surfaces as an unchecked exception rather than a default
            // version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // With no stored expiry the default -1 is below any current time, so the registration
        // counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(PushManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
