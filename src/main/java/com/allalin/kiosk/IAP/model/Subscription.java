package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription that the platform offers ("durations" in its inventory): its store identifier,
 * title and duration.
 */
public class Subscription {

	private final String identifier;
	private final String name;
	private final String description;

	public Subscription(JSONObject json) throws JSONException {
		// identifier and name must be present, or JSONException is thrown. description is optional
		// and defaults to "".
		identifier = json.getString("identifier");
		name = json.getString("name");
		description = json.optString("description");
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
