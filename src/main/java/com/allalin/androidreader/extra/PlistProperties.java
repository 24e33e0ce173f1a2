package com.allalin.androidreader.extra;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.util.RgbColor;

import java.util.regex.Pattern;

/**
 * Contains wrapper methods for the Plist properties of the .twixlapp file.
 */
public class PlistProperties {

    /**
     * Push token for this device
     */
    private static String pushToken;

    /**
     * Returns the Twixl Publisher app key.
     *
     * @return Twixl Publisher app key.
     */
    public static String getAppKey() {
        return getString("proAppKey");
    }

    /**
     * Returns the Android public key.
     *
     * @return Android public key.
     */
    public static String getPublicKey() {
        return getString("androidPublicKey");
    }

    /**
     * Returns the android project id.
     *
     * @return Android project id.
     */
    public static String getProjectId() {
        return getString("android_project_id");
    }

    /**
     * Returns the height for the info cell for the landscape orientations
     */
    public static int getInfoPageHeightLandscape() {
        int height = 0;

        boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // Fallback order is the device-specific key, then the shared "proInfoCellHeight", then
            // 0.
            height = getInt("proInfoCellHeightAndroid", getInt("proInfoCellHeight", 0));
        } else {
            height = getInt("proInfoCellHeightPhone", getInt("proInfoCellHeight", 0));
        }

        return height;
    }

    /**
     * Returns the height for the info cell for the portrait orientations
     */
    public static int getInfoPageHeightPortrait() {
        int height = 0;

        boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // Portrait falls back to the landscape height for the same device class. For example,
            // a tablet with only proInfoCellHeight=200 gets 200 in both orientations.
            height = getInt("proInfoCellHeightPortraitAndroid", getInt("proInfoCellHeightPortrait", getInfoPageHeightLandscape()));
        } else {
            height = getInt("proInfoCellHeightPortraitPhone", getInt("proInfoCellHeightPortrait", getInfoPageHeightLandscape()));
        }

        return height;
    }

    /**
     * Returns string title of the info button.
     *
     * @return String title.
     */
    public static String getInfoButtonTitle() {
        return getString("proInfoButtonTitle");
    }


    /**
     * Returns the UUID for Twixl.
     */
    public static String getTwixlUuid() {
        // Fixed constant; it is not read from the properties.
        return "C39320802F864F28A704D1AE7D2D80C8";
    }


    /**
     * Returns the app version.
     *
     * @return String app version.
     */
    public static String getAppVersion() {
        return getString("appVersion");
    }

    /**
     * Returns the Twixl Publisher version
     *
     * @return Twixl Publisher version
     */
    public static String getTwixlPublisherVersion() {
        return getString("twixlPublisherVersion");
    }

    /**
     * Returns the Twixl Publisher build.
     *
     * @return Twixl Publisher build.
     */
    public static String getTwixlPublisherBuild() {
        return getString("twixlPublisherBuild");
    }


    /**
     * Returns entitlements url.
     *
     * @return Entitlements url.
     */
    public static String getEntitlementsUrl() {
        return getString("entitlementsUrl");
    }

    /**
     * Returns where exactly the user credentials should be put in
     *
     * @return Entitlements url style ("query" by default)
     */
    public static String getEntitlementsUrlStyle() {
        String urlStyle = getString("entitlementsUrlStyle");
        // getString never returns null, so an empty check is enough to apply the default.
        if (urlStyle.isEmpty()) {
            urlStyle = "query";
        }
        return urlStyle;
    }

    /**
     * Returns whether or not entitlements are required.
     *
     * @return Flag indicating if entitlements is required.
     */
    public static boolean isEntitlementsRequired() {
        String url = getEntitlementsUrl();
        // The entitlementsRequired flag only counts when an entitlements URL is configured.
        if (url == null || url.isEmpty()) {
            return false;
        } else {
            return getBool("entitlementsRequired", false);
        }

    }

    /**
     * Returns whether user should be logged out from entitlements automatically.
     *
     * @return Flag indicating if user should be logged out from entitlements.
     */
    public static boolean isEntitlementsAutoLogout() {
        return getBool("entitlementsAutoLogout", false);
    }

    /**
     * Returns entitlements button title.
     *
     * @return String entitlements button title.
     */
    public static String getEntitlementsButtonTitle() {
        return getString("entitlementsButtonTitle");
    }

    /**
     * Returns entitlements button logout title.
     *
     * @return String entitlements button logout title (if does not exist, it will return the entitlements button title).
     */
    public static String getEntitlementsButtonLogoutTitle() {
        String logoutEntitlementsButtonTitle = getString("entitlementsButtonLogoutTitle");
        if (logoutEntitlementsButtonTitle.isEmpty()) {
            // Falls back to the login title, so both states show the same text when no logout
            // title is set.
            logoutEntitlementsButtonTitle = getEntitlementsButtonTitle();
        }
        return logoutEntitlementsButtonTitle;
    }

    /**
     * Returns color for navigation bar background.
     *
     * @return Hex color string.
     */
    public static String getNavigationBarBackgroundColor() {
        String bgColor = getString("navigationBarBackgroundColor");
        if (bgColor.isEmpty()) {
            bgColor = "57585B";
        }
        return bgColor;
    }

    /**
     * Returns color for navigation bar foreground.
     *
     * @return Hex color string.
     */
    public static String getNavigationBarForegroundColor() {
        String fgColor = getString("navigationBarForegroundColor");
        if (fgColor.isEmpty()) {
            // Derived from the background, including its default, so the text stays readable when
            // only the background is set.
            fgColor = RgbColor.getContrastingColorFor(getNavigationBarBackgroundColor());
        }
        return fgColor;
    }

    /**
     * Returns color for text in the magazine store (issues).
     *
     * @return Hex color string.
     */
    public static String getStoreTextColor() {
        String textColor = getString("storeTextColor");
        if (textColor.isEmpty()) {
            textColor = "000000";
        }
        return textColor;
    }


    /**
     * Returns platform type.
     *
     * @return String platform type ("Production" by default).
     */
    public static String getProPlatformType() {
        String platformTypeString = getString("proPlatformType");
        if (platformTypeString.isEmpty()) {
            platformTypeString = "Production";
        }
        return platformTypeString;
    }

    /**
     * Returns platform URL.
     *
     * @return String platform URL.
     */
    public static String getProPlatformURL() {
        String platformURL = getString("proPlatformUrl");

        // add slash at the end if it doesn't exist
        if (!platformURL.isEmpty() && !platformURL.endsWith("/")) {
            platformURL += "/";
        }

        // if platformURL is empty, set default
        if (platformURL.isEmpty()) {
            platformURL = "https://platform.example/api/1/";
        }

        return platformURL;
    }

    /**
     * Returns inactivity timeout.
     *
     * @return int inactivity timeout in seconds or -1 if it doesn't exist.
     */
    public static int getInactivityTimeoutInSeconds() {
        // -1 means the key is absent.
        return getInt("inactivityTimeoutInSeconds", -1);
    }

    /**
     * Returns inactivity action.
     *
     * @return String inactivity action or empty string if it doesn't exist.
     */
    public static String getInactivityAction() {
        return getString("inactivityAction");
    }

    /**
     * Returns the assets file count
     *
     * @return int assetsFileCount
     */
    public static int getAssetFileCount() {
        return getInt("assetsFileCount", -1);
    }

    /**
     * Returns the Localytics key for this app
     *
     * @return String key for Localytics
     */
    public static String getLocalyticsKey() {
        return getString("localyticsKeyAndroid");
    }

    /**
     * Returns the build type used to build the app
     *
     * @return String defining the android build type
     */
    public static String getBuildType() {
        return getString("twixlAndroidType");
    }

    // ------------------------------------------------------------------------------------------------------
    // Logging properties
    // ------------------------------------------------------------------------------------------------------
    /**
     * Returns flag indicating if extented logging needs to be enabled.
     *
     * @return Flag indicating if extented logging needs to be enabled.
     */
    public static boolean extentedLogging() {
        return getBool("extendedLogging", false);
    }

    // ------------------------------------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------------------------------------
    private static boolean has(String key) {
        return ReaderApplication.properties != null
                && ReaderApplication.properties.containsKey(key);
    }

    private static Object get(String key) {
        return ReaderApplication.properties != null
                ? ReaderApplication.properties.get(key)
                : null;
    }

    private static String getString(String key) {
        // The stored value must be a String; any other type throws ClassCastException.
        return has(key) ? (String) get(key) : "";
    }

    private static int getInt(String key, int def) {
        // Integers are stored as strings and parsed here. A non-numeric value throws
        // NumberFormatException; only a missing key yields def.
        return has(key) ? Integer.parseInt((String) get(key)) : def;
    }

    private static boolean getBool(String key, boolean def) {
        // Booleans must be stored as Boolean objects; a String "true" throws ClassCastException.
        return has(key) ? (Boolean) get(key) : def;
    }

    // ------------------------------------------------------------------------------------------------------
    // Twixl Publisher version
    // ------------------------------------------------------------------------------------------------------

    /**
     * Returns the Twixl Publisher version for this build as an integer.
     *
     * @return the Twixl Publisher version for this build as an integer.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static int twixlVersionAsInt() {

        // Anything after the first "-" is dropped. For example, "5.2-beta" becomes "5.2".
        String version = getTwixlPublisherVersion().split("-")[0];
        // LITERAL is needed: a plain "." pattern matches every character, and the split would be
        // empty.
        String split[] = Pattern.compile(".", Pattern.LITERAL).split(version);
        // A missing or single-part version, such as "" or "5", is treated as 1.0. Parts after the
        // second are ignored.
        if (split.length < 2) split = new String[]{"1", "0"};

        // Both parts are written as zero-padded 4-digit numbers and joined. For example, "5.2"
        // gives "00050002", so 50002, and "5.10" gives 50010. The fallback 1.0 gives 10000.
        int major = Integer.parseInt(split[0]);
        int minor = Integer.parseInt(split[1]);
        return Integer.parseInt(String.format("%04d%04d", major, minor));
    }

    // ------------------------------------------------------------------------------------------------------
    // Platform
    // ------------------------------------------------------------------------------------------------------

    /**
     * Returns the server url for this publisher.
     *
     * @return Server url.
     */
    public static String getServerUrl() {
        return getProPlatformURL();
    }

    // ------------------------------------------------------------------------------------------------------
    // Push notifications
    // ------------------------------------------------------------------------------------------------------

    /**
     * Sets the push token for this device
     *
     * @param token push token
     */
    public static void setPushToken(String token) {
        // Held only in a static field. It is null until set and is not persisted across process
        // restarts.
        pushToken = token;
    }


    /**
     * Returns the push token for this device
     */
    public static String getPushToken() {
        return pushToken;
    }

    // ------------------------------------------------------------------------------------------------------
    // Interactive elements
    // ------------------------------------------------------------------------------------------------------

    /**
     * Returns flag indicating if interactive elements should be enabled or not.
     *
     * @return Flag indicating if interactive elements should be enabled or not.
     */
    public static boolean showInteractiveElements() {
        return getBool("showInteractiveElements", false);
    }

}
