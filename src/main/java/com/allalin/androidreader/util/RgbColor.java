package com.allalin.androidreader.util;

import com.allalin.androidreader.extra.TMLog;

public class RgbColor
{
	/**
	 * Returns "000000" (black) or "FFFFFF" (white), whichever reads better on the given hex
	 * background ("57585B", a leading '#' is allowed), by its perceived luminance
	 * (0.299 R + 0.587 G + 0.114 B). An unreadable colour counts as white, so black is returned.
	 */
	public static String getContrastingColorFor(String hex)
	{
		TMLog.ed(RgbColor.class, "getContrastingColorFor");
		int rgb = 0xFFFFFF;
		if (hex != null)
		{
			String value = hex.trim();
			if (value.startsWith("#"))
			{
				value = value.substring(1);
			}
			// An eight-digit value loses its first two digits (the alpha of AARRGGBB). Any length
			// other than six then leaves white.
			if (value.length() == 8)
			{
				value = value.substring(2);
			}
			try
			{
				if (value.length() == 6)
				{
					rgb = Integer.parseInt(value, 16);
				}
			}
			catch (NumberFormatException e)
			{
				rgb = 0xFFFFFF;
			}
		}
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		double luminance = 0.299 * red + 0.587 * green + 0.114 * blue;
		// For "57585B": 0.299·87 + 0.587·88 + 0.114·91 ≈ 88, so the text is white. A luminance of
		// exactly 128 also gives white.
		return luminance > 128 ? "000000" : "FFFFFF";
	}
}
