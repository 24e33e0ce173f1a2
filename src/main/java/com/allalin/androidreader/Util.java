package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class Util
{
	/**
	 * Parses a hex colour without '#' ("FF0000", or "80FF0000" with its own alpha) and multiplies
	 * its alpha by opacity (0..1). A null, empty or unreadable colour gives Color.TRANSPARENT.
	 */
	public static int getColorFromStringWithOpacity(String hex, double opacity)
	{
		TMLog.ed(Util.class, "getColorFromStringWithOpacity");
		if (hex == null)
		{
			return Color.TRANSPARENT;
		}
		String value = hex.trim();
		// A leading '#' is accepted as well.
		if (value.startsWith("#"))
		{
			value = value.substring(1);
		}
		// Only six or eight digits are read, so "FFF" gives transparent.
		if (value.length() != 6 && value.length() != 8)
		{
			return Color.TRANSPARENT;
		}
		long parsed;
		try
		{
			// parseLong, since eight digits such as "FF000000" are above Integer.MAX_VALUE and
			// Integer.parseInt would throw.
			parsed = Long.parseLong(value, 16);
		}
		catch (NumberFormatException e)
		{
			return Color.TRANSPARENT;
		}
		// The cast keeps the low 32 bits, so "80FF0000" becomes an ARGB int with alpha 0x80.
		int color = (int) parsed;
		// Six digits carry no alpha and count as opaque.
		int alpha = value.length() == 8 ? Color.alpha(color) : 255;
		// Opacity outside 0..1 is clamped, so 1.5 acts as 1.
		double factor = Math.max(0.0, Math.min(1.0, opacity));
		// Example: "80FF0000" at opacity 0.5 gives alpha round(128 * 0.5) = 64 with red 255.
		return Color.argb((int) Math.round(alpha * factor), Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Returns the article's page list for the current orientation (never null).
	 */
	public static ArrayList<Page> getCorrectPages(Article article)
	{
		TMLog.ed(Util.class, "getCorrectPages");
		// An article laid out in one orientation only shows those pages in both.
		if (TwixlReaderAndroidActivity.isPortrait) {
			return article.hasPortraitPages() ? article.getPortraitPages() : article.getLandscapePages();
		}
		return article.hasLandscapePages() ? article.getLandscapePages() : article.getPortraitPages();
	}

	/**
	 * True when (x, y) lies in the rectangle at (left, top), edges included. Height comes before
	 * width.
	 */
	public static boolean tapAreaCheck(double x, double y, double left, double top, double h, double w)
	{
		TMLog.ed(Util.class, "tapAreaCheck");
		// Edges count as inside, so a zero-size rectangle still matches its own corner point.
		return x >= left && x <= left + w && y >= top && y <= top + h;
	}

	/**
	 * False when there is no context, no connectivity service or no active network. A network that
	 * is still connecting counts as none.
	 */
	public static boolean hasNetworkConnection(Context context)
	{
		TMLog.ed(Util.class, "hasNetworkConnection");
		if (context == null)
		{
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Keeps the activity in the orientation it has now (either way up), until
	 * resetSensorToOrientation.
	 */
	public static void lockRotation(Activity activity)
	{
		TMLog.ed(Util.class, "lockRotation");
		// Any orientation other than landscape, undefined included, locks to portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Gives the sensor back the orientations that the publication allows: "portrait" and
	 * "landscape" keep to theirs, anything else ("both") turns freely.
	 */
	public static void resetSensorToOrientation(Activity activity)
	{
		TMLog.ed(Util.class, "resetSensorToOrientation");
		// Without publication settings the sensor turns freely, as for "both".
		String orientations = TwixlReaderAndroidActivity.publicationsettings != null
				? TwixlReaderAndroidActivity.publicationsettings.getBothOrientations() : null;
		// Case is ignored, and null matches neither value.
		if ("portrait".equalsIgnoreCase(orientations))
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		else if ("landscape".equalsIgnoreCase(orientations))
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}
}
