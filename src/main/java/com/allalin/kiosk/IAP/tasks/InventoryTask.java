/*
 * Fetches the kiosk inventory from the back end's "content" endpoint on a background thread and
 * keeps it in static fields that every instance and any subclass share. doInBackground builds a
 * form-encoded POST of device, app and entitlement details, reads the whole reply into one string,
 * empties the product map and hands the JSON to parseResult. parseResult fills the branding
 * strings, categories, products and subscriptions, and inventoryErrorHandling turns a server
 * "error" text into an error code. mContext must be set before execute, because the request reads
 * the UUID, install date and entitlement token through it. The outcome is reported through the
 * instance flag success and the static error_code.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskLocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contacts the twixl back end and fetches a list with downloadable products
 *
 */
public class InventoryTask extends AsyncTask<Void, Void, Void> {
    /**
     * Static, so the code of the last failing task is visible everywhere; nothing in this class
     * resets it, so after a successful run it still holds any earlier failure's code.
     */
    public static int error_code;
    private static String TAG = InventoryTask.class.getName();

    /**
     * Static and read inside doInBackground, so the caller must assign it before execute.
     */
    protected static Context mContext;

    //Map with available products, get data from Twixl back end
    protected static Map<String, Product> mProducts = new LinkedHashMap<String, Product>();
    /**
     * Emptied and refilled by each parse that gets as far as the subscription step, in the order
     * of the "durations" array.
     */
    protected static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();

    /**
     * Replaced only when a response carries "categories"; otherwise the previous list stays and
     * still decides whether parseResult filters by category.
     */
    protected static ArrayList<String> mCategories = new ArrayList<String>();

    /**
     * Each branding string keeps its earlier value when a later response lacks the key.
     */
    protected static String mSupportEmail = "";
    protected static String mStoreTitle = "";
    /**
     * Compared case-insensitively with the selected category; on a match only downloaded products
     * enter mProducts.
     */
    protected static String mCategoriesDownloadTitle = "";

    /**
     * Per instance and false until parseResult returns true.
     */
    protected boolean success = false;

    /**
     * Returns nothing; callers read success, error_code and the static collections after the task
     * finishes.
     */
    @Override
    protected Void doInBackground(Void... params) {
        TMLog.i(getClass(), "Get inventory from Twixl Back end");

        // A new client per run; its connection manager is shut down at the end of this method on
        // every path that returns normally.
        HttpClient httpclient = new DefaultHttpClient();
        // "content" is appended directly to the configured server URL, with no separator added.
        HttpPost httppost = new HttpPost(PlistProperties.getServerUrl() + "content");
        List<NameValuePair> nameValuePairs;

        try {

            // The capacity is only a hint; the list grows to hold the 16 pairs added below.
            nameValuePairs = new ArrayList<NameValuePair>(10);
            nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
            nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
            nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
            nameValuePairs.add(new BasicNameValuePair("install_date", String.format("%d", KioskUtil.getInstallDate(mContext))));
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
            // The same selected category is read again in parseResult to filter the returned
            // issues.
            nameValuePairs.add(new BasicNameValuePair("category", KioskUtil.getSelectedCategory(KioskLocation.kioskActivityActivity)));
            nameValuePairs.add(new BasicNameValuePair("supported_formats", "pdf,jpg"));
            TMLog.i(getClass(), "content", nameValuePairs);
            // No charset is passed, so the form uses the library's default encoding, unlike
            // SubscriptionTask, which passes UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        } catch (Exception e) {
            // The request below is still attempted; any failure there overwrites this code.
            success = false;
            error_code = ErrorCodes.Error_while_setting_entities;
            e.printStackTrace();
        }

        // Sending, reading and parsing share one try, so the first failure skips the rest and the
        // matching catch sets the code.
        try {
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            // Check status line
            TMLog.d(getClass(), "Status " + response.getStatusLine().toString());

            // Get the response entity
            HttpEntity entity = response.getEntity();

            //	If response has an entity try to parse the response
            if (entity != null) {

                // InputStreamReader without a charset decodes with the platform default.
                InputStream instream = entity.getContent();
                InputStreamReader is = new InputStreamReader(instream);
                BufferedReader reader = new BufferedReader(is);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line JSON body is joined into one
                // line, which the JSON parser accepts.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // Cleared before the JSON is parsed, so a malformed body or a server error leaves
                // the map empty rather than holding stale products.
                if (mProducts != null) {
                    mProducts.clear();
                }

                //Convert response to json
                JSONObject json_result = new JSONObject(sb.toString());
                // The only place success becomes true; with no entity it stays false and
                // error_code is left as it was.
                success = parseResult(json_result);

                // Skipped when reading or parsing throws; the shutdown below closes it then.
                instream.close();
            }

            //Connection error
        } catch (HttpHostConnectException e) {
            // Must precede the generic Exception catch, which would otherwise take connection
            // failures too.
            TMLog.e(getClass(), "HttpHostConnectException", e);
            success = false;
            error_code = ErrorCodes.HttpHostConnectionException;

            //Response format error
        } catch (JSONException e) {
            // Reached when the body is not a JSON object; JSON errors inside parseResult are
            // caught there instead.
            TMLog.e(getClass(), "JsonException", e);
            success = false;
            error_code = ErrorCodes.JsonException;

            //Unexpected error
        } catch (Exception e) {
            TMLog.e(getClass(), "Exception", e);
            success = false;
            error_code = ErrorCodes.Unknown_server_error;
        }
        // Closes the response and its connection, read or not.
        httpclient.getConnectionManager().shutdown();

        return null;
    }

    /**
     * Parse content request result from twixl back end
     *
     * @param result
     * @return
     */
    private static boolean parseResult(JSONObject result) {

        // Any JSONException, such as a reply without an "issues" array, ends in the catch below;
        // fields already assigned in this block keep their new values.
        try {

            TMLog.i(InventoryTask.class, "Inventory result:", result);

            //Check for errors
            if (result.has("error")) {
                String error = result.getString("error");

                //Error handling
                inventoryErrorHandling(error);

                TMLog.e(InventoryTask.class, "Error parsing " + error);

                // Returning false leaves mProducts empty, because doInBackground cleared it before
                // parsing.
                return false;
            }

            //Get publisher branding
            if (result.has("support_email")) {
                mSupportEmail = result.getString("support_email");
            }
            if (result.has("store_title")) {
                mStoreTitle = result.getString("store_title");
            }
            if (result.has("categories")) {
                // Get categories from meta data
                mCategories.clear();
                // The list is rebuilt in the array's order.
                JSONArray categories = result.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) mCategories.add(categories.getString(i));
            }
            if (result.has("categories_downloaded_title")) {
                mCategoriesDownloadTitle = result.getString("categories_downloaded_title");
            }

            // Check to see if product is contained in categories
            String selectedCategory = null;
            // Filtering applies only when categories exist, possibly from an earlier response,
            // since mCategories persists.
            if (mCategories.size() > 0)
                selectedCategory = KioskUtil.getSelectedCategory(KioskLocation.kioskActivityActivity);

            // Get issues from this category
            JSONArray issues = result.getJSONArray("issues");

            // Walks the issues from last to first, so the map's iteration order is reversed:
            // issues [A, B, C] give C, B, A. A repeated identifier keeps its first insertion slot
            // but ends with the value of the entry earlier in the JSON, which is visited later.
            for (int i = issues.length() - 1; i >= 0; i--) {

                JSONObject issue = issues.getJSONObject(i);

                //Add product to global hashmap
                Product prod = new Product(issue);

                //In the downloaded category only downloaded products are shown
                if (selectedCategory == null || selectedCategory.isEmpty() || !selectedCategory.equalsIgnoreCase(mCategoriesDownloadTitle) || prod.downloaded()) {

                    // Keyed by "identifier". A product is skipped only when the selected category
                    // equals the downloaded title ignoring case and prod.downloaded() is false;
                    // e.g. title "Downloaded" and selected "downloaded" keep only downloaded
                    // products.
                    mProducts.put(issue.getString("identifier"), prod);
                }

            }

            //Create an empty list every time a new result is obtained so we don't have older data
            if (mSubscriptions != null) {
                // Cleared even when "durations" is absent, so such a reply leaves no
                // subscriptions.
                mSubscriptions.clear();
            }
            //Check to see if there are subscriptions
            if (result.has("durations")) {

                //Get subscriptions list
                JSONArray subscriptions = result.getJSONArray("durations");

                for (int i = 0; i < subscriptions.length(); i++) {

                    // A non-object entry throws here, outside the inner try, and aborts the whole
                    // parse through the outer catch.
                    JSONObject s = subscriptions.getJSONObject(i);

                    try {

                        //Add subscription to global list
                        Subscription sub = new Subscription(s);
                        mSubscriptions.add(sub);

                    } catch (Exception e) {
                        // A subscription whose constructor throws is logged and skipped; the
                        // others are still added.
                        TMLog.e(InventoryTask.class, e);
                    }
                }
            }

            // True even when no issues remain after filtering.
            return true;

        } catch (JSONException e) {
            // Products already put before the failure stay in mProducts.
            error_code = ErrorCodes.JsonException;
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Error handling for item and subscription inventory GET
     *
     * @param error
     */
    private static void inventoryErrorHandling(String error) {

        //Check for missing app key error
        if (error.contains("app_key")) {
            // The checks are independent, case-sensitive substring tests run in order, so the last
            // match wins: "invalid uuid type" ends as Invalid_device_type. With no match
            // error_code keeps its previous value.
            error_code = ErrorCodes.Invalid_app_key;
        }

        //Check for missing UUID error
        if (error.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        }

        //Check for missing device type error
        if (error.contains("type")) {
            error_code = ErrorCodes.Invalid_device_type;
        }
    }

}
