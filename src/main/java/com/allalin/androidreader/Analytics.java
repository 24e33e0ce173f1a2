/*
 * Reports reading activity in two ways: a local broadcast Intent with the "tm-analytics" action,
 * carrying the tracking type, view or session details and an issue identifier, and, when the
 * configured analytics type is "Google", screen views and activity start/stop reports to a Google
 * Analytics tracker. initAnalytics has to run first because it stores the Activity that the
 * broadcasts use; while it is null every broadcast is skipped. The GoogleAnalytics instance and
 * its Tracker are created lazily and shared statically. Library app types still send broadcasts
 * but never reach Google, and trackPageView does nothing when no analytics key is configured.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;

/**
 * Analytics handler
 *
 * Sends track view and session broadcasts and forwards page views to Google analytics.
 */

public class Analytics {
    /**
     * Set only in initAnalytics and used as the context for LocalBroadcastManager and Google
     * Analytics by every other method.
     */
    private static Activity mActivity;

    /**
     * Keys and values of the broadcast extras: TRACKING_TYPE holds TRACKING_TRACK_VIEW or
     * TRACKING_TRACK_SESSION, and SESSION_STATUS holds SESSION_START or SESSION_END.
     */
    public static final String TRACKING_TRACK_VIEW = "track_view";
    public static final String TRACKING_TRACK_SESSION = "track_session";
    public static final String TRACKING_TYPE = "tracking_type";
    public static final String VIEW_TYPE = "view_type";
    public static final String PUBLICATION_NAME = "publication_name";
    public static final String ARTICLE_NAME = "article_name";
    public static final String ORIENTATION = "orientation";
    public static final String PAGE_NUMBER = "page_number";
    public static final String ASSET = "asset";
    public static final String SESSION_STATUS = "session_status";
    public static final String SESSION_START = "session_start";
    public static final String SESSION_END = "session_end";
    public static final String ISSUE_IDENTIFIER = "issue_identifier";
    /**
     * Used as the action of every broadcast Intent, so receivers must register for this action on
     * the LocalBroadcastManager.
     */
    public static final String TM_ANALYTICS_SCHEME = "tm-analytics";

    /**
     * Compared with properties.getAnalyticsType() to decide whether Google Analytics is used at
     * all.
     */
    public static final String GOOGLE_ANALYTICS = "Google";
    private static GoogleAnalytics googleAnalytics;
    private static Tracker googleTracker;
    /**
     * Source of the analytics key and type that every check below reads.
     */
    private static final Properties properties = new Properties();

    /**
     * ViewTypes that happen within a publication
     */
    public enum ViewType {
        /**
         * These strings are what goes into the VIEW_TYPE extra.
         */
        ARTICLE("article"), PAGE("page"), ASSET("asset");

        String type;

        ViewType(String type) {
            this.type = type;
        }

        public String get() {
            return type;
        }
    }
    /**
     * Initiates the Analytics
     * @param activity Activity in use
     */
    public static void initAnalytics(Activity activity) {
        TMLog.ed(Analytics.class, "initAnalytics");
        mActivity = activity;

        // mActivity is stored before this check, so local broadcasts keep working without a key;
        // only the Google setup is skipped.
        if (properties.getAnalyticsKey() == null || properties.getAnalyticsKey().isEmpty()) {
            return;
        }

        if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            // The instance must exist before initGoogleTracker, because the tracker is created
            // from it.
            initGoogleAnalyticsInstance();
            initGoogleTracker();

            //app version and name
            PackageInfo pInfo = null;
            try {
                pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                TMLog.e(Analytics.class, e);
            }
            // Falls back to version 1 when the package lookup failed, so the tracker still
            // receives "v 1".
            final int version = (pInfo == null) ? 1 : pInfo.versionCode;
            googleTracker.set("Application Version", "v " + version);
            String app_name = mActivity.getResources().getString(R.string.app_name);
            googleTracker.set("Application Name", app_name);
        }
    }

    /**
     * A pdf analytics call for a single page
     */
    public static void trackPdfPageView(String identifierForIntent, int pageIndex, boolean isPortrait, String title) {

        String orientation = isPortrait ? "portrait" : "landscape";
        // Unlike trackPageView, this needs no analytics key and sends no Google hit; the page
        // index doubles as the article name, so page 4 gives ARTICLE_NAME "4" and PAGE_NUMBER 4.
        Intent intent = new Intent(Analytics.TM_ANALYTICS_SCHEME);
        intent.putExtra(Analytics.TRACKING_TYPE, Analytics.TRACKING_TRACK_VIEW);
        intent.putExtra(Analytics.VIEW_TYPE, Analytics.ViewType.PAGE.get());
        intent.putExtra(Analytics.PUBLICATION_NAME, title);
        intent.putExtra(Analytics.ARTICLE_NAME, String.valueOf(pageIndex));
        intent.putExtra(Analytics.ORIENTATION, orientation);
        intent.putExtra(Analytics.PAGE_NUMBER, pageIndex);
        intent.putExtra(Analytics.ISSUE_IDENTIFIER, identifierForIntent);

        if (mActivity != null) {
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }

    }

    /**
     * Track a page that the user sees
     * @param pageAction  whether the user made a horizontal swipe action
     * @param logstring list of storyboardAssetNames of one or more video or audio assets that the user is accessing
     */
    public static void trackPageView(boolean pageAction, String... logstring) {
        TMLog.ed(Analytics.class, "trackPageView");
        if (properties.getAnalyticsKey() == null || properties.getAnalyticsKey().isEmpty()) {
            return;
        }

        String orientation = (TwixlReaderAndroidActivity.isPortrait ? "portrait" : "landscape");
        // Asset names take priority over pageAction: any assets give ASSET, none with pageAction
        // true give PAGE, and otherwise ARTICLE.
        ViewType viewType = (logstring.length > 0) ? ViewType.ASSET : (pageAction) ? ViewType.PAGE : ViewType.ARTICLE;
        String artName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();
        // Drops the last five characters of the article name for horizontal-only publications, so
        // the name needs at least five characters or substring throws; a twelve-character name
        // keeps its first seven.
        if (TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly()) {
            artName = artName.substring(0, artName.length() - 5);
        }

        int pageNumber = ReaderApplication.getCurrentPagePosition();
        String publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();

        //google
        String path = "/" + publicationName + "/" + artName + "/" + orientation + "/" + pageNumber + getAssetLogString(logstring, true
        );
        // The screen name has the form /publication/article/orientation/page plus the asset names,
        // e.g. assets {"v1","a2"} give "/Mag/Cover/portrait/3/v1/a2".
        logEventToThirdPartyAnalytics(path, properties.getAnalyticsType());


        Intent intent = new Intent(Analytics.TM_ANALYTICS_SCHEME);
        intent.putExtra(Analytics.TRACKING_TYPE, Analytics.TRACKING_TRACK_VIEW);
        intent.putExtra(Analytics.VIEW_TYPE, viewType.get());
        intent.putExtra(Analytics.PUBLICATION_NAME, publicationName);
        intent.putExtra(Analytics.ARTICLE_NAME, artName);
        intent.putExtra(Analytics.ORIENTATION, orientation);
        intent.putExtra(Analytics.PAGE_NUMBER, pageNumber);
        // The broadcast gets the same asset names joined with dots instead, e.g. "v1.a2", and an
        // empty string when there are none.
        intent.putExtra(Analytics.ASSET,  getAssetLogString(logstring, false));
        // The issue identifier is subPath with "/publication/" removed, so "/publication/issue7"
        // becomes "issue7".
        String link = ReaderApplication.subPath.replace("/publication/", "");
        intent.putExtra(Analytics.ISSUE_IDENTIFIER, link);

        if (mActivity != null) {
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        }

    }

    /**
     * The empty check on the Google branch matters because assembleAssetLogstring would otherwise
     * return the "/" prefix on its own.
     */
    private static String getAssetLogString(String[] logstring, boolean removeDotSeparator){
        TMLog.ed(Analytics.class, "getAssetLogString");
        String result;
        if (removeDotSeparator) {
            result = (logstring.length == 0) ? "" : assembleAssetLogstring(logstring, "/", "/");
        } else {
            result = assembleAssetLogstring(logstring, "", ".");
        }
        return result;
    }

    /**
     * Appends each item to the given prefix with separatorChar between items and none after the
     * last; {"v1","a2"} with prefix "/" and "/" gives "/v1/a2".
     */
    private static String assembleAssetLogstring(String[] logstring, String string, String separatorChar){
        TMLog.ed(Analytics.class, "assembleAssetLogstring");

        for (int idx = 0; idx < logstring.length; idx++) {
            String logItem = logstring[idx];
            string += logItem;
            string += (idx == logstring.length -1) ? "" : separatorChar;
        }
        return string;
    }

    /**
     * Logs the analytics event to an external third party.
     */
    private static void logEventToThirdPartyAnalytics(String screenName, String analyticsType) {
        TMLog.ed(Analytics.class, "logEventToThirdPartyAnalytics");
        // Library app types never send Google hits; the page view broadcast in trackPageView is
        // unaffected because it is sent afterwards.
        if (ReaderApplication.appType == Publication.Type.library) {
            return;
        }
        if (analyticsType.equals(GOOGLE_ANALYTICS)) {
            //Google:
            TMLog.d(Analytics.class, "Google logstring " + screenName);
            // Relies on googleAnalytics having been created by initAnalytics or onStart, since the
            // tracker is built from it.
            initGoogleTracker();
            googleTracker.setScreenName(screenName);
            googleTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    private static void initGoogleTracker() {
        TMLog.ed(Analytics.class, "initGoogleTracker");
        // Created once with the analytics key and then reused, so a later change of key doesn't
        // reach an existing tracker.
        if (googleTracker == null) {
                googleTracker = googleAnalytics.newTracker(properties.getAnalyticsKey());
        }
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    /**
     * Session broadcasts skip the analytics key check and go out whenever initAnalytics has stored
     * an Activity.
     */
    private static void sendPlatformSessionBroadcast(boolean sessionStart, String identifierForIntent){
        TMLog.ed(Analytics.class, "sendPlatformSessionBroadcast");

        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(Analytics.TM_ANALYTICS_SCHEME);
        intent.putExtra(Analytics.TRACKING_TYPE, Analytics.TRACKING_TRACK_SESSION);
        intent.putExtra(Analytics.SESSION_STATUS, sessionStart ? Analytics.SESSION_START : Analytics.SESSION_END);
        intent.putExtra(Analytics.ISSUE_IDENTIFIER, identifierForIntent);

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

    }

    public static void onStop() {
        TMLog.ed(Analytics.class, "onStop");
        // The session end broadcast is sent before the library check, so library apps still emit
        // it; the Google stop is reported only when an instance exists.
        sendPlatformSessionBroadcast(false, ReaderApplication.subPath.replace("/publication/", ""));

        if (ReaderApplication.appType == Publication.Type.library) {
            return;
        } else if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS) && googleAnalytics != null) {
            googleAnalytics.reportActivityStop(mActivity);
        }
    }

    /**
     * Same as onStop, except the issue identifier comes from the caller instead of subPath.
     */
    public static void onPdfStop(String titleName) {
        TMLog.ed(Analytics.class, "onStop");
        sendPlatformSessionBroadcast(false, titleName);

        if (ReaderApplication.appType == Publication.Type.library) {
            return;
        } else if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS) && googleAnalytics != null) {
            googleAnalytics.reportActivityStop(mActivity);
        }
    }

    public static void onStart() {
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, ReaderApplication.subPath.replace("/publication/", ""));

        if (ReaderApplication.appType == Publication.Type.library) {
            return;
        } else if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            // The instance is created here if needed, so reportActivityStart works even when
            // initAnalytics returned early for a missing key.
            initGoogleAnalyticsInstance();
            googleAnalytics.reportActivityStart(mActivity);
        }
    }

    /**
     * Same as onStart, with the caller's identifier in the session broadcast.
     */
    public static void onPdfStart(String titleName) {
        TMLog.ed(Analytics.class, "onStart");
        sendPlatformSessionBroadcast(true, titleName);

        if (ReaderApplication.appType == Publication.Type.library) {
            return;
        } else if (properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
            initGoogleAnalyticsInstance();
            googleAnalytics.reportActivityStart(mActivity);
        }

    }

    /**
     * Shared by initAnalytics, onStart and onPdfStart; the singleton is fetched once, with
     * mActivity as the context.
     */
    private static void initGoogleAnalyticsInstance() {
        TMLog.ed(Analytics.class, "initGoogleAnalyticsInstance") ;
        if (googleAnalytics == null) {
            googleAnalytics = GoogleAnalytics.getInstance(mActivity);
        }
    }
}
