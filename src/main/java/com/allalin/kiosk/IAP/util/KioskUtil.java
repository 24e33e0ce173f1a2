package com.allalin.kiosk.IAP.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers for preferences, connectivity, hashing and SKU lists used by the kiosk.
 */
public class KioskUtil {
    public static final String PREF_DEVICE_NAME = "devicename";
    public static final String PREF_SELECTED_CATEGORY = "selectedCategory";
    private static String TAG = KioskUtil.class.getName();

    /**
     * Deletes a file or directory recursively but skips the thumbnail folder.
     *
     * @param fileOrDirectory file or directory to delete
     */

    public static void deleteRecursive(File fileOrDirectory) {
        // Directories are emptied first, because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            // listFiles can return null on an I/O error, which would throw here.
            for (File child : fileOrDirectory.listFiles()) {
                // Skip the thumbnail folder
                if (!child.getName().equals("thumbnails")) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Checks whether a WiFi or mobile network connection is available.
     *
     * @param c Context
     * @return true if connected through WiFi or mobile
     */

    public static boolean haveNetworkConnection(Context c) {

        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo is deprecated; only the WIFI and MOBILE types count, and VPN or
        // Ethernet connections are ignored.
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Gets the installation date.
     *
     * @param c Context
     * @return install date as long
     */

    public static long getInstallDate(Context c) {
        SharedPreferences settings = c.getSharedPreferences("UUID_DB", Context.MODE_PRIVATE);
        // Returns 0 when no install date has been stored.
        return settings.getLong("install_date", 0);
    }

    /**
     * Get device name.
     *
     * @param c Context
     * @return devicename
     */

    public static String getDeviceName(Context c) {
        SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
        String devicename = settings.getString(KioskUtil.PREF_DEVICE_NAME, "");
        // An empty stored name is treated as unset, so setting "" makes the next read fall back to
        // Build.MODEL and persist it.
        if (devicename.equals("")) {
            // first time
            SharedPreferences.Editor editor = settings.edit();
            devicename = Build.MODEL;
            editor.putString(KioskUtil.PREF_DEVICE_NAME, devicename);
            editor.apply();
        }
        return devicename;
    }

    /**
     * Set device name.
     *
     * @param c          Context
     * @param deviceName Name of the device
     */

    public static void setDeviceName(Context c, String deviceName) {
        SharedPreferences settings = c.getSharedPreferences("DEVICE_NAME_DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KioskUtil.PREF_DEVICE_NAME, deviceName);
        editor.apply();
    }


    /**
     * Set the selected category
     *
     * @param c                Context
     * @param selectedCategory Category to store
     */
    public static void setSelectedCategory(Context c, String selectedCategory) {
        SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KioskUtil.PREF_SELECTED_CATEGORY, selectedCategory);
        editor.apply();
    }

    /**
     * Get the selected category
     *
     * @param c Context
     */
    public static String getSelectedCategory(Context c) {
        SharedPreferences settings = c.getSharedPreferences("TWIXL_SELECTED_CATEGORY", Context.MODE_PRIVATE);
        // Returns "" when no category has been selected.
        return settings.getString(KioskUtil.PREF_SELECTED_CATEGORY, "");
    }


    /**
     * Looks for <a href="tp-close:// in html file and returns true if found.
     *
     * @param mContext Context.
     * @param url      HTML.
     * @return True is tapping the site means closing the publication.
     */
    public static boolean containsTpClose(Context mContext, String url) {
        AssetManager assetManager = mContext.getAssets();
        boolean is_tp_close = false;

        try {
            InputStream input;
            int size;

            // url is a path relative to the WebResources asset folder, not a web URL.
            input = assetManager.open("WebResources/" + url);
            // available() is taken as the full asset size, and the buffer is read in full. The
            // stream is not closed if read throws.
            size = input.available();
            byte[] buffer = new byte[size];
            IOUtils.readFully(input, buffer);
            input.close();

            // Convert into a string
            String html = new String(buffer);
            if (html.contains("<a href=\"tp-close://"))
                is_tp_close = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns false both when the marker is absent and when the asset cannot be opened.
        return is_tp_close;
    }

    /**
     * Stores the screen width and height from the display metrics.
     *
     * @param activity Activity.
     */
    public static void setOrientationAndWidthHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The values go into static fields on ReaderApplication, which isPortrait reads.
        ReaderApplication.width = dm.widthPixels;
        ReaderApplication.height = dm.heightPixels;
    }

    /**
     * Returns the current orientation.
     *
     * @return true if portrait or if not true landscape.
     */
    public static boolean isPortrait() {
        // A square screen counts as landscape.
        return ReaderApplication.height > ReaderApplication.width;
    }

    /**
     * Returns a 40-char lowercase hex SHA-1, or null if the algorithm is unavailable.
     */
    public static String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Uses the character count as the byte length, so multi-byte text would be hashed only
            // partially.
            digest.update(toHash.getBytes(), 0, toHash.length());

            // BigInteger drops leading zero digits in its hex output.
            hash = new BigInteger(1, digest.digest()).toString(16);

            // Pads only one missing zero, e.g. a digest starting 0x0a gives 39 digits; a hash
            // starting with 00 stays 38 chars.
            if (hash.length() == 39)
                hash = "0" + hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Collects the map keys of paid products only; free products need no store lookup.
     */
    static public ArrayList<String> skusFromProducts(Map<String, Product> mProducts) {
        ArrayList<String> skus = new ArrayList<>();
        for (Map.Entry<String, Product> p : mProducts.entrySet())
            if (!p.getValue().isFree())
                skus.add(p.getKey());
        return skus;
    }

    static public ArrayList<String> skusFromSubscriptions(ArrayList<Subscription> mSubscriptions) {
        ArrayList<String> skus = new ArrayList<>();

        // Walks the list backwards, so the SKUs come out in reverse order.
        for (int i = mSubscriptions.size() - 1; i >= 0; i--) {
            Subscription s = mSubscriptions.get(i);
            skus.add(s.getIdentifier());
        }
        return skus;
    }

    /**
     * Paid product keys come first, then subscription ids in list order. Duplicates are kept.
     */
    static public ArrayList<String> skusFromProductsAndSubscriptions(Map<String, Product> mProducts, ArrayList<Subscription> mSubscriptions) {
        ArrayList<String> skus = new ArrayList<>();
        for (Map.Entry<String, Product> p : mProducts.entrySet())
            if (!p.getValue().isFree())
                skus.add(p.getKey());
        for (Subscription s : mSubscriptions)
            skus.add(s.getIdentifier());

        return skus;
    }

    static public HashSet<String> skusFromProductsAsSet(Map<String, Product> mProducts) {
        HashSet<String> skus_set = new HashSet<>();
        for (Map.Entry<String, Product> p : mProducts.entrySet())
            if (!p.getValue().isFree())
                skus_set.add(p.getKey());

        return skus_set;
    }

    public static String getEntitlementsToken(Context c) {
        SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
        // Returns "" when no token is stored; clearEntitlementsToken stores "" rather than
        // removing the key.
        return settings.getString("token", "");
    }

    public static void clearEntitlementsToken(Context context) {
        setEntitlementsToken(context, "");
    }

    public static String setEntitlementsToken(Context c, String token) {
        SharedPreferences settings = c.getSharedPreferences("ENTITLEMENTS_TOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", token);
        editor.apply();
        // Returns the token it was given so calls can be chained.
        return token;
    }
}
