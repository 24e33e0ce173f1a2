/*
 * Registers the device for push notifications by POSTing its registration id, UUID and app and
 * entitlement details to the back end's "registerDevice" endpoint. State is per instance: the
 * constructor stores the inputs, doInBackground builds and sends the request, then reads the first
 * line of the reply and runs registrationErrorHandling when it mentions "error". onPostExecute
 * runs on the UI thread and shows a toast with the error message whenever the result is null or
 * success is false. A registration started from the debug dialog also sends the device name and a
 * test-device flag.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers the device to Twixl Back End to receive push notifications.
 *
 */
public class RegisterDeviceTask extends AsyncTask<String, Void, HttpResponse> {
    /**
     * Per instance, unlike InventoryTask's static code; stays 0 until a failure path assigns it.
     */
    private int error_code;
    /**
     * Each registration keeps its own result flag and error code.
     */
    private boolean success = false;

    private static String TAG = RegisterDeviceTask.class.getName();
    private long mInstallDate;
    private String mRegId;
    /**
     * When true the request also carries the device name and test_device=1.
     */
    private boolean mIsFromDebugDialog;

    public HttpResponse mResponse;
    public Context mContext;
    private String mUuid;

    /**
     * deviceRegId is sent as "token". deviceUuid must be non-null: replace on a null UUID throws
     * inside the first try, which records Error_while_setting_entities and returns null. c must be
     * non-null for the toast in onPostExecute.
     */
    public RegisterDeviceTask(String deviceRegId, String deviceUuid, long installDate, Context c, boolean fromDebugDialog) {
        mRegId = deviceRegId;
        mUuid = deviceUuid;
        mInstallDate = installDate;
        mContext = c;
        mIsFromDebugDialog = fromDebugDialog;
    }

    /**
     * Returns the response whenever the request completes, even if the body reports an error, and
     * null when building fails or the network throws; onPostExecute checks both the result and
     * success.
     */
    @Override
    protected HttpResponse doInBackground(String... regIds) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        HttpPost httppost = new HttpPost(PlistProperties.getServerUrl() + "registerDevice");
        List<NameValuePair> nameValuePairs;

        // Starts true each run; every failure path clears it.
        success = true;

        try {
            // A capacity hint only; 15 pairs are added, or 17 for a debug-dialog registration.
            nameValuePairs = new ArrayList<NameValuePair>(12);
            // Dashes are stripped for logging as they are for sending, e.g. "12ab-34cd" becomes
            // "12ab34cd".
            TMLog.d(getClass(), "Values: " + PlistProperties.getAppKey() + " ; " + mUuid.replace("-", ""));
            TMLog.d(getClass(), "Reg id : " + mRegId);

            nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
            nameValuePairs.add(new BasicNameValuePair("token", mRegId));
            //Strip the dashes from the UUID
            nameValuePairs.add(new BasicNameValuePair("uuid", mUuid.replace("-", "")));
            nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
            nameValuePairs.add(new BasicNameValuePair("os_version", "" + Build.VERSION.SDK_INT));
            nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));

            //Mark test devices
            if (mIsFromDebugDialog) {
                nameValuePairs.add(new BasicNameValuePair("name", KioskUtil.getDeviceName(mContext)));
                nameValuePairs.add(new BasicNameValuePair("test_device", "1"));
            }

            nameValuePairs.add(new BasicNameValuePair("app_version", PlistProperties.getAppVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_version", PlistProperties.getTwixlPublisherVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_build", PlistProperties.getTwixlPublisherBuild()));

            nameValuePairs.add(new BasicNameValuePair("entitlement_url", PlistProperties.getEntitlementsUrl()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_token", KioskUtil.getEntitlementsToken(mContext)));
            nameValuePairs.add(new BasicNameValuePair("screen_width", "" + ReaderApplication.getScreenWidth()));
            nameValuePairs.add(new BasicNameValuePair("screen_height", "" + ReaderApplication.getScreenHeight()));
            nameValuePairs.add(new BasicNameValuePair("supported_formats", "pdf,jpg"));

            TMLog.i(getClass(), "register", nameValuePairs);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        } catch (Exception e) {
            success = false;
            error_code = ErrorCodes.Error_while_setting_entities;
            // Returning here skips the request and the log below; onPostExecute still shows the
            // toast, since the result is null.
            return null;
        }

        try {
            // Execute HTTP Post Request
            response = httpclient.execute(httppost);

            // Only the first line of the body is read; a response with no entity has none.
            String responseStr = null;
            if (response.getEntity() != null) {
                // Decoded as UTF-8; closing the reader also closes the entity's content stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                responseStr = reader.readLine();
                reader.close();
            }

            // Lowercasing with Locale.ENGLISH keeps the match independent of the device locale;
            // e.g. "Error: bad token" matches and the handler sets Invalid_token.
            if (responseStr != null && responseStr.toLowerCase(Locale.ENGLISH).contains("error"))
                registrationErrorHandling(responseStr);

            TMLog.d(getClass(), "Response " + responseStr);
            // The response is returned even after an error reply, so the success flag alone marks
            // that failure.
            return response;

        } catch (HttpHostConnectException e) {
            success = false;
            error_code = ErrorCodes.HttpHostConnectionException;

        } catch (ClientProtocolException e) {
            success = false;
            error_code = ErrorCodes.ClientProtocolException;

        } catch (IOException e) {
            success = false;
            error_code = ErrorCodes.IOException;
        }

        // Only reached after one of the catches above, so success is false here.
        if (!success)
            TMLog.e(getClass(), "Error registering push " + error_code);

        return null;
    }


    /**
     * Error handling for the device registration response
     *
     * @param error
     */
    private void registrationErrorHandling(String error) {
        // Clearing success makes onPostExecute show the toast even though a response is returned.
        success = false;

        TMLog.e(RegisterDeviceTask.class, "Error while registering your device " + error);

        //Check for missing type error
        if (error.contains("type")) {
            // Checked in order with case-sensitive substring tests, so the last match wins: "bad
            // uuid and os_version" ends as Invalid_os_version. With no match the code stays 0.
            error_code = ErrorCodes.Invalid_type;
        }

        //Check for missing token error
        if (error.contains("token")) {
            error_code = ErrorCodes.Invalid_token;
        }

        //Check for missing app key error
        if (error.contains("application key")) {
            error_code = ErrorCodes.Invalid_app_key;
        }

        //Check for missing UUID error
        if (error.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        }

        if (error.contains("os_version")) {
            error_code = ErrorCodes.Invalid_os_version;
        }

    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        // Runs on the UI thread, where showing a Toast is allowed; the application context
        // outlives the caller.
        if (result == null || !success) {
            TMLog.e(getClass(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code));
            Toast.makeText(mContext.getApplicationContext(), "There was an error while registering your device. Error message " + ErrorCodes.getMessage(error_code), Toast.LENGTH_LONG).show();
        }
    }
}
