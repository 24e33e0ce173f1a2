package com.allalin.androidreader.util;

import com.allalin.androidreader.extra.TMLog;

import java.util.Locale;

public class FileUtil
{
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Formats a byte count in steps of 1024: 512 gives "512 B", 1258291 gives "1.2 MB". Negative
	 * sizes count as 0.
	 */
	public static String formatFileSize(long size)
	{
		TMLog.ed(FileUtil.class, "formatFileSize");
		// Below 1024 there is no fraction to show, so the bare count is printed.
		if (size < 1024)
		{
			return Math.max(0, size) + " B";
		}
		double value = size;
		int unit = 0;
		// 1023.95 and up would print as "1024.0", so it moves to the next unit.
		while (value >= 1023.95 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
	}
}
