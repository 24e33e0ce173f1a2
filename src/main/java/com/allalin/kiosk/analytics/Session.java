/*
 * Holds one reading session and converts it to provider content values, back from a cursor row,
 * and into a JSON object for upload. AnalyticsReceiver creates it on session_start with status
 * OPEN_SESSION and later closes the row by id through the update path. TMAnalytics rebuilds
 * sessions from cursor rows when dispatching. Status is written to the provider but is neither
 * read from a cursor nor included in the JSON.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.allalin.kiosk.database.CursorHelper;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	private String appKey;
	private String sessionId;
	private String deviceId;
	private String issueIdentifier;
	/**
	 * Start and end are in whole seconds. endTime is stored as 0 when the session is inserted and
	 * stays 0 until the session is closed.
	 */
	private long startTime;
	private long endTime;

	private Status status;

	public Session() {
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getIssueIdentifier() {
		return issueIdentifier;
	}

	public void setIssueIdentifier(String issueIdentifier) {
		this.issueIdentifier = issueIdentifier;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * There are three paths. session/add inserts a new session, session/update closes one once the
	 * caller appends the session id, and session/unsend/all covers the whole set. update is
	 * ignored when single is false.
	 */
	public static Uri getUri(boolean single, boolean update) {
		String path;

		if(single) {
			path = (update) ? "session/update" : "session/add";
		} else {
			path = "session/unsend/all";
		}

		return Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, path);
	}

	public ContentValues toContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("appKey", this.getAppKey());
		cv.put("sessionId", this.getSessionId());
		cv.put("deviceId", this.getDeviceId());
		cv.put("issueIdentifier", this.getIssueIdentifier());
		cv.put("startTime", this.getStartTime());
		cv.put("endTime", this.getEndTime());
		// As in PageView, a session with no status throws NullPointerException here.
		cv.put("status", this.getStatus().dbValue());
		return cv;
	}

	/**
	 * Reads only the cursor's current row, so the cursor must already be positioned on it. Status
	 * is left untouched.
	 */
	public void setValuesFromCursor(Cursor cursor) {
		CursorHelper helper = new CursorHelper(cursor);
		this.setAppKey(helper.stringValue("appKey"));
		this.setDeviceId(helper.stringValue("deviceId"));
		this.setEndTime(helper.intValue("endTime"));
		this.setIssueIdentifier(helper.stringValue("issueIdentifier"));
		this.setSessionId(helper.stringValue("sessionId"));
		this.setStartTime(helper.intValue("startTime"));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject session = new JSONObject();
		session.put("appKey", this.getAppKey());
		session.put("deviceId", this.getDeviceId());
		session.put("endTime", this.getEndTime());
		session.put("issueIdentifier", this.getIssueIdentifier());
		session.put("sessionId", this.getSessionId());
		session.put("startTime", this.getStartTime());
		return session;
	}
}
