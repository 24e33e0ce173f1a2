/*
 * Compares the publisher version a publication was made with against the version stored in the
 * reader's application properties, and logs a notice when the reader's version is lower. Each
 * version string becomes one comparable integer built from its first two dot-separated numbers. A
 * dialog reference and the didShow flag are shared static state: resetDidShow clears the flag and
 * dismisses any dialog, and isShowing reports on that dialog.
 */
package com.allalin.androidreader.util;

import android.app.AlertDialog;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class VersionUtil
{
	private static final String TWIXL_PUBLISHER_VERSION = "twixlPublisherVersion";
	private static final String TWIXL_PUBLISHER_BUILD = "twixlPublisherBuild";

	private static AlertDialog versionDialog;
	private static boolean didShow = false;

	public static String getTwixlPublisherVersion()
	{
		// String.valueOf turns a null value into the text "null", so callers never get a Java
		// null.
		return String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));
	}


	public static String getTwixlPublisherBuild()
	{
		return String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_BUILD));
	}


	public static void showVersionWarningIfNeeded()
	{
		TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");
		if (!didShow && ReaderApplication.properties.containsKey(TWIXL_PUBLISHER_VERSION))
		{
			String pubVersion = TwixlReaderAndroidActivity.publicationsettings.getVersion();
			final String readerVersion = String.valueOf(ReaderApplication.properties.get(TWIXL_PUBLISHER_VERSION));


			if(diffVersion(pubVersion, readerVersion))
			{
				TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + pubVersion + " while the reader is " + readerVersion);
				TMLog.i(VersionUtil.class, "Not all interactive features might work as expected");
			}else{
				TMLog.i(VersionUtil.class, "Publication is created with Twixl Publisher " + pubVersion);
			}
		}
	}


	private static boolean diffVersion(String pubVersionString, String readerVersionString)
	{
		TMLog.ed(VersionUtil.class, "diffVersion");
		boolean isDifferent = false;

		// A null or empty publication version is never reported as different.
		if (pubVersionString != null && !pubVersionString.isEmpty())
		{
			int pubVersion = versionsFromString(pubVersionString);
			int readerVersion = versionsFromString(readerVersionString);

			// Unparsable versions become -1, so a reader version with fewer than two parts is
			// lower than any parsed publication version, e.g. reader "5" against publication "4.0"
			// gives -1 < 40000 and reports a difference.
			if (readerVersion < pubVersion)
			{
				isDifferent = true;
			}
		}

		return isDifferent;
	}


	private static int versionsFromString(String version)
	{
		TMLog.ed(VersionUtil.class, "versionsFromString");


		String[] neededVersions;
		//only the part before a dash holds the version numbers
		if(version.contains("-")){
			neededVersions = version.split("-");
		}else{
			neededVersions = new String[]{version};
		}


		// Example: "5.12-beta" keeps "5.12", splits to 5 and 12, pads them to "0005" and "0012",
		// and parses "00050012" as 50012; a part that is not a number throws
		// NumberFormatException.
		String[] pubVersionMajorMinor = neededVersions[0].split("\\.");

		String majorVersion;
		String minorVersion;

		int versionNumber;

		if (pubVersionMajorMinor.length >= 2)
		{
			majorVersion = String.format("%04d", Integer.parseInt(pubVersionMajorMinor[0]));
			minorVersion = String.format("%04d", Integer.parseInt(pubVersionMajorMinor[1]));

			versionNumber = Integer.parseInt(majorVersion + minorVersion);

		}
		else
		{
			versionNumber = -1;
		}

		return versionNumber;
	}

	public static boolean isShowing()
	{
		return versionDialog != null && versionDialog.isShowing();
	}


	public static void resetDidShow()
	{
		TMLog.ed(VersionUtil.class, "resetDidShow");
		didShow = false;

		if (versionDialog != null)
		{
			versionDialog.dismiss();
		}
	}
}
