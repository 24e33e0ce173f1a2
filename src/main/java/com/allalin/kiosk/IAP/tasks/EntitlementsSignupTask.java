/*
 * Signs a device in to the entitlements server and sends the given WebView to the outcome page. In
 * the background it posts a form with the package name, device id, device model, app version and
 * every query parameter of the given URI, then reads the whole response as one JSON object.
 * onPostExecute runs on the UI thread. It loads the signin_error page for a failed request or an
 * "error" field. If a token is returned, it stores the token and loads signin_succeeded with it.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.entitlements.EntitlementsUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EntitlementsSignupTask extends AsyncTask<Void, Void, JSONObject> {

    Context mContext;
    WebView mWebview;
    Uri mUri;
    public static final String TAG = EntitlementsSignupTask.class.getName();

    /**
     * The context comes from the WebView, which has to stay usable until onPostExecute loads a
     * page into it.
     */
    public EntitlementsSignupTask(WebView wv, Uri uri) {
        mContext = wv.getContext();
        mWebview = wv;
        mUri = uri;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {

        // Instantiate needed variables
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint is the URL for the "signin" action, and the same action is also sent as the
        // "do" field.
        HttpPost httppost = new HttpPost(EntitlementsUtil.urlForAction("signin"));

        JSONObject result = null;

        try {

            // Add query parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("do", "signin"));
            nameValuePairs.add(new BasicNameValuePair("app_id", mContext.getPackageName()));
            nameValuePairs.add(new BasicNameValuePair("udid", DeviceUtil.getUUID(mContext)));
            nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            nameValuePairs.add(new BasicNameValuePair("app_version", pInfo.versionName));

            // Query parameters are appended after the fixed fields. A parameter with the same name
            // as one of those fields is therefore sent twice instead of replacing it.
            Set<String> querystrings = mUri.getQueryParameterNames();
            for (String string : querystrings) {
                nameValuePairs.add(new BasicNameValuePair(string, mUri.getQueryParameter(string)));
            }

            TMLog.i(getClass(), "signin");

            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httppost.setEntity(entity);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entityResponse = response.getEntity();
            InputStream inputStream = entityResponse.getContent();

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators. This does not affect valid JSON, since a raw
            // line break in JSON can only be whitespace between tokens.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            result = new JSONObject(builder.toString());

        } catch (Exception e) {
            TMLog.e(getClass(), "Error " + e);
        }

        return result;
    }

    @Override
    protected void onPostExecute(JSONObject json_result) {

        try {
            TMLog.i(getClass(), "Result:" + json_result);
            String token = null;
            // json_result is null when the request failed: the error page shows, without a message.
            if (json_result == null) {
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error"));
            } else if (json_result.has("error")) {
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_error", "error", json_result.getString("error")));
            } else if (json_result.has("token")) {
                token = json_result.getString("token");

                // The token is stored before the success page loads, so
                // KioskUtil.getEntitlementsToken can return it for later requests, such as the
                // entitlement_token field of the purchase request.
                KioskUtil.setEntitlementsToken(mContext, token);
                mWebview.loadUrl(EntitlementsUtil.urlForAction("signin_succeeded", "token", token));

            }

        } catch (Exception e) {
            TMLog.e(getClass(), "Error : " + e);
        }
    }

}
