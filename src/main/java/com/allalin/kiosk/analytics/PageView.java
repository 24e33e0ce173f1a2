/*
 * Holds one page-view record and converts it between the three forms the analytics code uses.
 * These are content values for inserting into the provider, a cursor row read back during
 * dispatch, and a JSON object for the upload. AnalyticsReceiver fills it from a broadcast and
 * saves it, and TMAnalytics rebuilds it from a cursor and serialises it. toContentValue,
 * setValuesFromCursor and toJson share the same column names, so a stored row reaches JSON under
 * the same keys. id is neither stored nor sent, and status is stored but neither read back nor
 * sent.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.allalin.kiosk.database.CursorHelper;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PageView {

	/**
	 * Only setId and getId touch this; no conversion here reads or writes it.
	 */
	private int id;

	private String appKey;
	private String deviceId;
	private String viewType;
	private String issueIdentifier;
	private String articleName;
	private String orientation;
	private String assetName;
	/**
	 * -1 when the broadcast carries no page_number extra.
	 */
	private int pageNumber;
	private long createdOn;

	/**
	 * setValuesFromCursor does not restore this, so a page view rebuilt from a cursor has a null
	 * status.
	 */
	private Status status;

	public PageView() {
	}

	/**
	 * Reads only four extras. App key, device id, issue, view type, creation time and status stay
	 * unset until the caller fills them.
	 */
	public PageView(Intent intent) {
		this.articleName = intent.getStringExtra("article_name");
		this.orientation = intent.getStringExtra("orientation");
		this.pageNumber = intent.getIntExtra("page_number", -1);
		this.assetName = intent.getStringExtra("asset");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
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

	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Reads the cursor's current row, so the caller must first move the cursor onto a row, as
	 * convertViews does.
	 */
	public void setValuesFromCursor(Cursor cursor) {
		CursorHelper helper = new CursorHelper(cursor);

		this.setAppKey(helper.stringValue("appKey"));
		this.setDeviceId(helper.stringValue("deviceId"));
		this.setIssueIdentifier(helper.stringValue("issueIdentifier"));
		this.setArticleName(helper.stringValue("articleName"));
		this.setAssetName(helper.stringValue("assetName"));
		this.setCreatedOn(helper.longValue("createdOn"));
		this.setOrientation(helper.stringValue("orientation"));
		this.setPageNumber(helper.intValue("pageNumber"));
		this.setViewType(helper.stringValue("viewType"));
	}

	/**
	 * The page number is sent as a number, -1 when it was unknown.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject pageView = new JSONObject();
		pageView.put("appKey", this.getAppKey());
		pageView.put("articleName", this.getArticleName());
		pageView.put("assetName", this.getAssetName());
		pageView.put("createdOn", this.getCreatedOn());
		pageView.put("deviceId", this.getDeviceId());
		pageView.put("issueIdentifier", this.getIssueIdentifier());
		pageView.put("orientation", this.getOrientation());
		pageView.put("pageNumber", this.getPageNumber());
		pageView.put("viewType", this.getViewType());
		return pageView;
	}

	/**
	 * With single true the path is view/add, which AnalyticsReceiver inserts into; with false it
	 * is session/unsend/all.
	 */
	public Uri getUri(boolean single) {
		String path = (single) ? "view/add" : "session/unsend/all";

		return Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, path);
	}

	/**
	 * status must be set before calling this.
	 */
	public ContentValues toContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("appKey", this.getAppKey());
		cv.put("deviceId", this.getDeviceId());
		cv.put("issueIdentifier", this.getIssueIdentifier());
		// getStatus() is dereferenced here, so a page view with no status throws
		// NullPointerException.
		cv.put("status", this.getStatus().dbValue());
		cv.put("articleName", this.getArticleName());
		cv.put("assetName", this.getAssetName());
		cv.put("createdOn", this.getCreatedOn());
		cv.put("orientation", this.getOrientation());
		cv.put("pageNumber", this.getPageNumber());
		cv.put("viewType", this.getViewType());
		return cv;
	}
}
