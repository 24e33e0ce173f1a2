/*
 * Forwards screen and event tags to Localytics only when a Localytics key is configured, so with
 * an empty key both calls do nothing.
 */
package com.allalin.kiosk.analytics;

import com.localytics.android.Localytics;
import com.allalin.androidreader.extra.PlistProperties;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsHelper {
	public static void tagScreen(String name) {
		if(!PlistProperties.getLocalyticsKey().isEmpty()) {
			Localytics.tagScreen(name);
		}
	}

	public static void tagEvent(String eventName, String detail) {
		if(!PlistProperties.getLocalyticsKey().isEmpty()) {
			// The detail is sent as the event's single identifier attribute.
			Map<String, String> eventValues = new HashMap<String, String>();
			eventValues.put("identifier", detail);
			Localytics.tagEvent(eventName, eventValues);
		}
	}
}
