/*
 * Counts the app's launches in its own preferences and, once enough have passed, shows a dialog
 * asking for a store rating. app_launched reads the stop flag, bumps the stored count and calls
 * showRateDialog, whose buttons either set the stop flag ("Rate" also runs openStorePage) or zero
 * the count. Closing the dialog without a button runs none of the listeners, so the next launch
 * asks again.
 */
package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.androidreader.extra.TMLog;

public class AppRater
{
	private static final String PREFS_NAME = "apprater";
	private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
	private static final String PREF_LAUNCH_COUNT = "launch_count";

	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch and, from the LAUNCHES_UNTIL_PROMPT-th on, asks for a rating; never again
	 * after "Rate" or "No thanks".
	 */
	public static void app_launched(Activity activity)
	{
		TMLog.ed(AppRater.class, "app_launched");
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false))
		{
			return;
		}

		// A missing count reads as 0, so the first launch stores 1 and the seventh is the first to
		// reach the threshold. The apply call writes in the background, but the new value is
		// already in memory when the dialog opens.
		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		prefs.edit().putLong(PREF_LAUNCH_COUNT, launchCount).apply();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT)
		{
			showRateDialog(activity, prefs);
		}
	}

	/**
	 * "Rate" opens the app's store page, "Later" starts the counting over, "No thanks" stops it.
	 */
	private static void showRateDialog(final Activity activity, final SharedPreferences prefs)
	{
		TMLog.ed(AppRater.class, "showRateDialog");
		final CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
						openStorePage(activity);
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Zeroing the count restarts the wait. If "Later" is pressed at count 7,
						// the next six launches store 1 to 6 and the seventh launch after it
						// prompts again.
						prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).apply();
					}
				})
				.setNegativeButton("No thanks", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
					}
				})
				.show();
	}

	private static void openStorePage(Activity activity)
	{
		String packageName = activity.getPackageName();
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException e)
		{
			// No store app: the store's web page instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
