package com.allalin.kiosk.entitlements;

import android.net.Uri;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * Builds the URLs of the entitlements server: the settings' entitlementsUrl with the action
 * (do=action) in its query ("query" style) or as its last path segment ("path" style).
 */
public class EntitlementsUtil {

	/**
	 * Example with settings URL "base/" and action "list": path style gives "base/list", query
	 * style gives "base/?do=list"; with "base?x=1" query style gives "base?x=1&do=list".
	 */
	public static String urlForAction(String action) {
		String url = PlistProperties.getEntitlementsUrl();
		if (PlistProperties.getEntitlementsUrlStyle().equals("path")) {
			return (url.endsWith("/") ? url : url + "/") + Uri.encode(action);
		}
		return url + (url.contains("?") ? "&" : "?") + "do=" + Uri.encode(action);
	}

	/**
	 * The extra pair is joined by "&" or "?" depending on whether the action URL already has a
	 * query, so a path-style URL gets its first "?" here.
	 */
	public static String urlForAction(String action, String key, String value) {
		String url = urlForAction(action);
		return url + (url.contains("?") ? "&" : "?") + Uri.encode(key) + "=" + Uri.encode(value);
	}
}
