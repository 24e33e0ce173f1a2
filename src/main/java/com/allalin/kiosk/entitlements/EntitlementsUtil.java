package com.allalin.kiosk.entitlements;

/**
 * Builds the URLs of the entitlements server.
 */
public class EntitlementsUtil {

	public static String urlForAction(String action) {
		// Behaviour comes with the purchases issue.
		return "";
	}

	public static String urlForAction(String action, String key, String value) {
		// Behaviour comes with the purchases issue.
		return "";
	}
}
