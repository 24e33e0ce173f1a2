/*
 * Turns tracking broadcasts into rows in the analytics content provider. The tracking_type extra
 * picks the branch. track_view stores one page view, while track_session either opens a session
 * under a fresh id or closes the session whose id is kept in the static currentSessionId. Every
 * record carries the app key, device id and issue identifier, with times in whole seconds.
 * TMAnalytics.dispatch later collects and sends the stored rows.
 */
package com.allalin.kiosk.analytics;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.UUIDUtil;

public class AnalyticsReceiver extends BroadcastReceiver {

	public static final String TAG = "com.allalin.kiosk." + AnalyticsReceiver.class.getSimpleName();

	/**
	 * Id of the session opened by the latest session_start broadcast in this process.
	 * endCurrentSession uses it to find the row to close, so a session_end only reaches the
	 * session started before it.
	 */
	public static String currentSessionId;

	@Override
	public void onReceive(Context context, Intent callingIntent) {
		TMLog.d(getClass(), "Analytics asset : " + callingIntent.getExtras());

		String appKey = PlistProperties.getAppKey();
		String deviceId = DeviceUtil.getUUID(context);
		String issueIdentifier = callingIntent.getStringExtra("issue_identifier");

		if(callingIntent.getStringExtra("tracking_type").equalsIgnoreCase("track_view"))
		{
			PageView pageView = new PageView(callingIntent);
			pageView.setIssueIdentifier(issueIdentifier);
			pageView.setAppKey(appKey);
			pageView.setDeviceId(deviceId);
			pageView.setCreatedOn(getCurrentTimestamp());
			pageView.setStatus(Status.NEW);
			// The PageView(Intent) constructor already read orientation, article name, page number
			// and asset, and the calls below set them again from the same extras.
			pageView.setViewType(callingIntent.getStringExtra("view_type"));
			pageView.setOrientation(callingIntent.getStringExtra("orientation"));
			pageView.setArticleName(callingIntent.getStringExtra("article_name"));
			pageView.setPageNumber(callingIntent.getIntExtra("page_number", -1));
			pageView.setAssetName(callingIntent.getStringExtra("asset"));

			savePageView(context, pageView);
		}

		if(callingIntent.getStringExtra("tracking_type").equalsIgnoreCase("track_session"))
		{
			Session session = new Session();
			session.setAppKey(appKey);
			session.setDeviceId(deviceId);
			session.setIssueIdentifier(issueIdentifier);

			String sessionStatus = callingIntent.getStringExtra("session_status");

			if(sessionStatus.equalsIgnoreCase("session_start"))
			{
				session.setStartTime(getCurrentTimestamp());
				session.setStatus(Status.OPEN_SESSION);

				currentSessionId = UUIDUtil.randomUUID();
				session.setSessionId(currentSessionId);

				saveSession(context, session);
			}

			if(sessionStatus.equalsIgnoreCase("session_end"))
			{
				endCurrentSession(context);
			}
		}
	}

	private long getCurrentTimestamp()
	{
		// Milliseconds are cut down to whole seconds, so 1700000000123 becomes 1700000000.
		return System.currentTimeMillis() / 1000L;
	}

	private void savePageView(Context context, PageView pageView)
	{
		context.getContentResolver().insert(pageView.getUri(true), pageView.toContentValue());
	}

	private void saveSession(Context context, Session session)
	{
		context.getContentResolver().insert(Session.getUri(true, false), session.toContentValue());
	}

	private void endCurrentSession(Context context)
	{
		// Closing updates the existing row at session/update/<id> instead of inserting a new one.
		// Status goes from OPEN_SESSION to NEW, the state that updateStatus(BUSY) selects on, and
		// endTime is stamped with the current time.
		Uri uri = Uri.withAppendedPath(Session.getUri(true, true), String.valueOf(currentSessionId));
		ContentValues values = new ContentValues();
		values.put("status", Status.NEW.dbValue());
		values.put("endTime", getCurrentTimestamp());
		context.getContentResolver().update(uri, values, null, null);
	}
}
