/*
 * Reports a purchased subscription to the back end by POSTing its identifier, the purchase receipt
 * JSON and device and entitlement details to the "subscribe" endpoint. The constructor stores the
 * context, subscription and receipt; doInBackground resets success and the static error_code,
 * builds a UTF-8 form and judges the outcome only from the text of the HTTP status line. Failures
 * set literal codes 6 to 9 by stage, and the response body is never read. Results are exposed only
 * through success and the static error_code.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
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
 * Handles the notification process of newly purchased
 * subscriptions to the Twixl back end
 *
 */
public class SubscriptionTask extends AsyncTask<Void, Void, Void> {

    /**
     * Static and reset to 0 at the start of each run, so every instance reads and writes the same
     * value.
     */
    protected static int error_code;
    private final String TAG = SubscriptionTask.class.getName();

    // Receipt of InApp Purchase to be sent to Twixl Back end
    private String mJsonPurchaseReceipt;
    private Context mContext;
    /**
     * Must be non-null: getIdentifier is called before any try, so a null subscription throws out
     * of doInBackground.
     */
    private Subscription mSubscription;

    protected boolean success = false;

    public SubscriptionTask(Context c, Subscription s, String json_receipt) {
        mContext = c;
        mSubscription = s;
        mJsonPurchaseReceipt = json_receipt;

    }

    /**
     * Returns nothing; the outcome is left in success and error_code.
     */
    @Override
    protected Void doInBackground(Void... params) {

        TMLog.d(getClass(), "Register subscription " + mSubscription.getIdentifier());

        String url = PlistProperties.getServerUrl() + "subscribe";
        // Both start in the success state and are cleared by any failure below.
        success = true;
        error_code = 0;

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> nameValuePairs;

        // Request parameters and other properties.
        try {
            // A capacity hint only; the list grows to hold the 17 pairs added below.
            nameValuePairs = new ArrayList<NameValuePair>(12);
            nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
            nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
            nameValuePairs.add(new BasicNameValuePair("install_date", String.format("%d", KioskUtil.getInstallDate(mContext))));
            nameValuePairs.add(new BasicNameValuePair("id", mSubscription.getIdentifier()));
            nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
            // The raw receipt JSON travels as one form field, percent-encoded by the entity.
            nameValuePairs.add(new BasicNameValuePair("receipt", mJsonPurchaseReceipt));
            nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_url", PlistProperties.getEntitlementsUrl()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_token", KioskUtil.getEntitlementsToken(mContext)));
            nameValuePairs.add(new BasicNameValuePair("os_version", "" + Build.VERSION.SDK_INT));
            nameValuePairs.add(new BasicNameValuePair("app_version", PlistProperties.getAppVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_version", PlistProperties.getTwixlPublisherVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_build", PlistProperties.getTwixlPublisherBuild()));
            nameValuePairs.add(new BasicNameValuePair("screen_width", "" + ReaderApplication.getScreenWidth()));
            nameValuePairs.add(new BasicNameValuePair("screen_height", "" + ReaderApplication.getScreenHeight()));
            nameValuePairs.add(new BasicNameValuePair("supported_formats", "pdf,jpg"));

            TMLog.i(getClass(), "subscribe", nameValuePairs);
            // UTF-8 is given explicitly, so non-ASCII characters in any value are encoded as UTF-8
            // bytes.
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httppost.setEntity(entity);

        } catch (Exception e) {
            // The request below is still attempted; an exception there replaces this code with 7,
            // 8 or 9.
            error_code = 6;
            success = false;
        }

        try {

            // Send the subscription and check the status line for errors
            HttpResponse response = httpclient.execute(httppost);

            // Only the status line text is checked: "HTTP/1.1 500 Internal Server Error" contains
            // "error" and fails, while "HTTP/1.1 404 Not Found" does not and counts as success.
            if (response.getStatusLine().toString().toLowerCase(Locale.ENGLISH).contains("error")) {
                TMLog.e(getClass(), "Download task error " + response.getStatusLine().toString());
                success = false;
            } else {
                TMLog.d(getClass(), "Unzipping is done");
            }

        } catch (HttpHostConnectException e) {
            // HttpHostConnectException and ClientProtocolException both extend IOException, so
            // they must be caught before it to get codes 7 and 8.
            success = false;
            error_code = 7;

        } catch (ClientProtocolException e) {
            success = false;
            error_code = 8;

        } catch (IOException e) {
            success = false;
            error_code = 9;
        }

        return null;
    }
}
