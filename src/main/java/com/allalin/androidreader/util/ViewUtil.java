package com.allalin.androidreader.util;

import android.os.Build;
import android.view.View;

import com.allalin.androidreader.extra.TMLog;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil
{
	/** Below API 17 ids come from here, counted as View.generateViewId does. */
	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	/**
	 * Returns a view id that no aapt-generated id (0x7f......) and no earlier call uses.
	 */
	public static int getNextViewId()
	{
		TMLog.ed(ViewUtil.class, "getNextViewId");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return View.generateViewId();
		}
		// The loop retries when another thread moved the counter between get and compareAndSet, so
		// no two callers get the same id.
		for (;;)
		{
			final int result = nextGeneratedId.get();
			// aapt ids start at 0x7f000000, so stay below 0x00FFFFFF and wrap to 1.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
			{
				// 0 is skipped, and ids run from 1 to 0x00FFFFFF.
				newValue = 1;
			}
			if (nextGeneratedId.compareAndSet(result, newValue))
			{
				return result;
			}
		}
	}
}
