/*
 * Builds the state the whole app shares when the application starts. onCreate stores the
 * application context, screen density and device type, loads the settings plist into properties,
 * and sets up the image loader. The many static fields hold the reader's position and placement
 * (scale, offsets, current article, article map), which pages and movies read and write directly.
 * reset clears that state between publications. The static screen helpers use the stored context,
 * so they work only after onCreate has run.
 */
package com.allalin.androidreader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.Xml;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: loads the app's settings file and holds the reader state that the whole app
 * shares.
 */
public class ReaderApplication extends Application {

	/** The app's settings, a plist in the assets: strings and integers as String, booleans as Boolean. */
	public static final String SETTINGS_FILE = "app.twixlapp";

	/**
	 * Set in onCreate. getAppContext and the screen-size helpers return or use it.
	 */
	private static Context context;

	public static TwixlReaderAndroidActivity readeractivity;
	/**
	 * Scale and offsets turn publication coordinates into screen pixels for the page elements.
	 */
	public static double scale = 1, offsetX, offsetY, width, height;
	public static int currentArticle, previousArticle, previousItem;
	public static SparseIntArray articlemap = new SparseIntArray();
	public static Publication.Type appType;
	public static String subPath = "", productTitle = "", supportEmail = "", currentArticleType = "";
	public static boolean isKindleFire, lowMemoryDevice, showAnoyingScreen = true;
	public static float screenDensity = 1;
	public static Map<String, Object> properties;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		screenDensity = getResources().getDisplayMetrics().density;
		isKindleFire = detectKindle();
		// Stays null when the file is missing or broken, which LandingActivity checks.
		// supportEmail is taken only when the value is a String, otherwise it keeps "".
		properties = loadSettings(this, SETTINGS_FILE);
		if (properties != null && properties.get("supportEmail") instanceof String) {
			supportEmail = (String) properties.get("supportEmail");
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return context;
	}

	public static int getCurrentPagePosition() {
		// SparseIntArray.get gives 0 when the current article has no entry.
		return articlemap.get(currentArticle);
	}

	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	private static DisplayMetrics getMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Clears the reader state before another publication opens.
	 */
	public static void reset() {
		TMLog.ed(ReaderApplication.class, "reset");
		currentArticle = 0;
		previousArticle = 0;
		previousItem = 0;
		// A new map, so page positions from the previous publication do not carry over.
		articlemap = new SparseIntArray();
		currentArticleType = "";
		subPath = "";
		productTitle = "";
		TwixlReaderAndroidActivity.publicationsettings = new Publication();
		TwixlReaderAndroidActivity.json_articles.clear();
		if (TwixlReaderAndroidActivity.articles != null) {
			TwixlReaderAndroidActivity.articles.clear();
		}
	}

	public static boolean detectKindle() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon")
				&& (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle"));
	}

	/**
	 * Reads a plist's top dictionary; null when the file is missing or broken.
	 */
	public static Map<String, Object> loadSettings(Context c, String assetName) {
		TMLog.ed(ReaderApplication.class, "loadSettings");
		// The stream is closed on every path, and any exception, including malformed XML, ends in
		// null.
		try (InputStream is = c.getAssets().open(assetName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			Map<String, Object> settings = new HashMap<String, Object>();
			String key = null;
			// Depth 1 is plist, 2 the top dict, 3 its entries. An END_TAG lowers the depth before
			// the START_TAG check.
			int depth = 0;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.END_TAG) {
					depth--;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				depth++;
				String tag = parser.getName();
				if (depth != 3) {
					continue; // plist > dict > entries; nested values are not settings
				}
				if (tag.equals("key")) {
					// nextText consumes the closing tag, so the loop never sees that END_TAG and
					// the depth is lowered here instead. For <key>a</key> the depth goes 3 and
					// back to 2.
					key = parser.nextText().trim();
					depth--;
				} else if (key != null) {
					if (tag.equals("true") || tag.equals("false")) {
						// <true/> and <false/> give a START_TAG and an END_TAG, so the depth drops
						// on its own. Boolean.valueOf turns the tag name into the value.
						settings.put(key, Boolean.valueOf(tag));
					} else if (tag.equals("string") || tag.equals("integer") || tag.equals("real")) {
						// Integers and reals are kept as trimmed strings too.
						settings.put(key, parser.nextText().trim());
						depth--;
					}
					// Any other value, such as an array or dict, clears the key without storing
					// it. Its inner tags sit at depth 4 or more and are skipped.
					key = null;
				}
			}
			return settings;
		} catch (Exception e) {
			TMLog.e(ReaderApplication.class, "Could not read the settings " + assetName, e);
			return null;
		}
	}
}
