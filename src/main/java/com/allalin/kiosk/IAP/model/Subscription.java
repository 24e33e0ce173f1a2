package com.allalin.kiosk.IAP.model;

import org.json.JSONObject;

/**
 * A subscription that the platform offers ("durations" in its inventory).
 */
public class Subscription {

	public Subscription(JSONObject json) {
		// Behaviour comes with the purchases issue.
	}

	public String getIdentifier() {
		// Behaviour comes with the purchases issue.
		return "";
	}

	public String getName() {
		// Behaviour comes with the purchases issue.
		return "";
	}

	public String getDescription() {
		// Behaviour comes with the purchases issue.
		return "";
	}
}
