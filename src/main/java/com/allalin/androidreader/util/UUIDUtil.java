package com.allalin.androidreader.util;

import com.allalin.androidreader.extra.TMLog;

import java.util.UUID;

public class UUIDUtil
{
	/**
	 * Returns a new random (version 4) UUID in its 36-character form with dashes.
	 */
	public static String randomUUID()
	{
		TMLog.ed(UUIDUtil.class, "randomUUID");
		// UUID.randomUUID draws its random bits from SecureRandom.
		return UUID.randomUUID().toString();
	}
}
