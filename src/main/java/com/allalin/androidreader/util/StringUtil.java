package com.allalin.androidreader.util;

import android.net.Uri;

import com.allalin.androidreader.extra.TMLog;

import java.util.List;

public class StringUtil
{
	/**
	 * Makes an article name or a page link's article part comparable: %-escapes are decoded and
	 * every space becomes a dash, as Article.setName stores names ("My%20Story" and "My Story"
	 * both give "My-Story"). Underscores, digits and case are kept; null gives "".
	 */
	public static String slug(String value)
	{
		TMLog.ed(StringUtil.class, "slug");
		if (value == null)
		{
			return "";
		}
		// Decoding comes first, so an escaped space also becomes a dash. As a regex, the single
		// space matches only itself.
		return Uri.decode(value).replaceAll(" ", "-");
	}

	/**
	 * True when the whole string is a (signed) int, e.g. "12" or "-3"; null, "" and "1.5" are not.
	 */
	public static boolean isInteger(String value)
	{
		TMLog.ed(StringUtil.class, "isInteger");
		if (value == null)
		{
			return false;
		}
		// Values outside the int range, such as "3000000000", give false. So does " 12".
		try
		{
			// Not trimmed: callers parse the same string with Integer.parseInt.
			Integer.parseInt(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Joins the items' string values with the delimiter; an empty or null list gives "".
	 */
	public static String joinList(List<?> list, String delimiter)
	{
		TMLog.ed(StringUtil.class, "joinList");
		StringBuilder sb = new StringBuilder();
		if (list != null)
		{
			boolean first = true;
			for (Object item : list)
			{
				if (!first)
				{
					sb.append(delimiter);
				}
				// A null item is appended as "null".
				sb.append(String.valueOf(item));
				first = false;
			}
		}
		return sb.toString();
	}
}
