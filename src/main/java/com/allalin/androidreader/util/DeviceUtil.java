package com.allalin.androidreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.File;

public class DeviceUtil
{
	private static final String PREFS_UUID = "UUID_DB";
	private static final String PREF_UUID = "uuid";
	/** Read by KioskUtil.getInstallDate, in epoch seconds. */
	private static final String PREF_INSTALL_DATE = "install_date";

	/**
	 * Returns this installation's id (a random UUID with dashes), made and stored in the
	 * "UUID_DB" preferences on the first call, which also stores "install_date" (epoch seconds).
	 */
	public static synchronized String getUUID(Context context)
	{
		TMLog.ed(DeviceUtil.class, "getUUID");
		// The method is synchronized because two first calls at once would otherwise each make and
		// store a different id.
		SharedPreferences settings = context.getSharedPreferences(PREFS_UUID, Context.MODE_PRIVATE);
		String uuid = settings.getString(PREF_UUID, "");
		// The date is checked on its own, so an id stored without a date still gets one. That date
		// is then the time of this call.
		if (uuid.equals("") || !settings.contains(PREF_INSTALL_DATE))
		{
			SharedPreferences.Editor editor = settings.edit();
			if (uuid.equals(""))
			{
				uuid = UUIDUtil.randomUUID();
				editor.putString(PREF_UUID, uuid);
			}
			if (!settings.contains(PREF_INSTALL_DATE))
			{
				editor.putLong(PREF_INSTALL_DATE, System.currentTimeMillis() / 1000L);
			}
			// commit writes before it returns, so the id handed out is already stored when the
			// caller uses it.
			editor.commit();
		}
		return uuid;
	}

	/**
	 * Returns "android_tablet" or "android_phone" (R.bool.isTablet); "android_phone" while there
	 * is no application context.
	 */
	public static String getDeviceType()
	{
		TMLog.ed(DeviceUtil.class, "getDeviceType");
		Context context = ReaderApplication.getAppContext();
		boolean isTablet = context != null && context.getResources().getBoolean(R.bool.isTablet);
		return isTablet ? "android_tablet" : "android_phone";
	}

	/**
	 * Returns the device's model name as it reports it (Build.MODEL), e.g. "Pixel 7".
	 */
	public static String getDeviceModel()
	{
		TMLog.ed(DeviceUtil.class, "getDeviceModel");
		return Build.MODEL != null ? Build.MODEL : "";
	}

	/**
	 * Returns the bytes in use on the external storage (total minus free), 0 if unknown.
	 */
	public static long getUsedDiskSpace()
	{
		TMLog.ed(DeviceUtil.class, "getUsedDiskSpace");
		File storage = Environment.getExternalStorageDirectory();
		// getTotalSpace and getFreeSpace both return 0 for a path they cannot read, so the
		// difference is then 0.
		return storage.getTotalSpace() - storage.getFreeSpace();
	}

	/**
	 * Returns the size in bytes of the external storage, 0 if unknown.
	 */
	public static long getTotalDiskSpace()
	{
		TMLog.ed(DeviceUtil.class, "getTotalDiskSpace");
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}

	public static boolean hasGPSSupport(Context context)
	{
		TMLog.ed(DeviceUtil.class, "hasGPSSupport");
		// A null context counts as no GPS.
		return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}
}
