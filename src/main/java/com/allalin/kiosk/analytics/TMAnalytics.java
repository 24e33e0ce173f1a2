/*
 * Batches stored sessions and page views, uploads them, and records the outcome in their status.
 * dispatch queries the unsent rows, marks NEW rows BUSY, builds one JSON payload and hands it to
 * AnalyticsApiCall. On success BUSY rows are deleted, or in debug mode DEBUG_MODE rows are marked
 * DONE; on failure BUSY rows go back to NEW so a later run retries them. A static Handler re-runs
 * dispatch every ten minutes through dispatchRunnable, which uses the Context saved by setup, so
 * setup must run before the first scheduled dispatch.
 */
package com.allalin.kiosk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.kiosk.utils.DebugUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMAnalytics {

	private static final String TAG = "com.allalin.kiosk." + TMAnalytics.class.getSimpleName();

	/**
	 * Set by setup and read only by dispatchRunnable; direct dispatch calls use their own context
	 * argument.
	 */
	private static Context mContext;

	/**
	 * Ten minutes in milliseconds: 1000 × 60 × 10 = 600000.
	 */
	public static final long INTERVAL = 1000 * 60 * 10;
	/**
	 * Created when the class loads, so it is bound to the looper of the thread that first uses
	 * TMAnalytics, and postDelayed runs dispatchRunnable on that thread.
	 */
	private static Handler intervalHandler = new Handler();

	public static void setup(Context context) {
		mContext = context;
	}

	/**
	 * With processAll true this runs one dispatch and cancels the periodic schedule. With false it
	 * also books the next run INTERVAL later.
	 */
	public static void dispatch(Context context, boolean processAll)
	{
		// Get sessions and page views still to be sent to the server
		if(Util.hasNetworkConnection(context)) {
			Uri sessionsContentUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/unsend/all");
			Cursor sessionsCursor = context.getContentResolver().query(sessionsContentUri, null, null, null, null);

			Uri viewsContentUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all");
			Cursor viewsCursor = context.getContentResolver().query(viewsContentUri, null, null, null, null);

			// Both are counted (|, not ||): a cursor reads its rows when first counted, and once the
			// rows are BUSY below it would find none.
			if ((sessionsCursor != null && sessionsCursor.getCount() > 0) |
					(viewsCursor != null && viewsCursor.getCount() > 0)) {
				// Rows are marked BUSY before the upload starts. Rows inserted while the request
				// runs therefore stay NEW, and the outcome neither deletes nor resets them.
				TMLog.i(TMAnalytics.class, "Dispatching analytics to backend.");

				// Update the status of the retrieved sessions to BUSY
				updateStatus(context, Status.BUSY);

				// Prepare JSON data and send to backend
				sendDataToBackend(context, sessionsCursor, viewsCursor);
			}
			// Closing here is possible because sendDataToBackend has already read both cursors
			// into a JSON string on this thread; only that string goes to the background task.
			if(sessionsCursor != null) sessionsCursor.close();
			if(viewsCursor != null) viewsCursor.close();
		}

		// Cancelling first keeps at most one pending run, whether dispatch came from the runnable
		// or from another caller.
		intervalHandler.removeCallbacks(dispatchRunnable);

		if(!processAll) {
			// This is reached even without a network connection, so the periodic schedule
			// continues while offline.
			intervalHandler.postDelayed(dispatchRunnable, INTERVAL);
		}
	}

	static final Runnable dispatchRunnable = new Runnable() {
		@Override
		public void run() {
			TMAnalytics.dispatch(mContext, false);
		}
	};

	/**
	 * The payload is built on the calling thread, and only the POST runs on the thread pool.
	 * onPostExecute then updates statuses on the main thread. If building the JSON fails, no
	 * request is sent and the rows keep status BUSY.
	 */
	private static void sendDataToBackend(Context context, Cursor sessionsCursor, Cursor viewsCursor) {
		try {
			final Context c = context;
			final String requestJson = prepareJson(sessionsCursor, viewsCursor);

			/*
			 * Perform asynchronous call to send the Json data to the TMS
			 */
			new AnalyticsApiCall(c) {
				@Override
			    protected void onPostExecute(Boolean response){
					// Every row still BUSY is affected, which is the batch sent here unless
					// another dispatch has marked more rows BUSY in the meantime.
					if(response) {
						updateStatus(c, com.allalin.kiosk.analytics.Status.DONE);
					} else {
						/*
						 * If something went wrong while sending the data, put the status back to NEW
						 */
						updateStatus(c, com.allalin.kiosk.analytics.Status.NEW);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestJson);

			TMLog.d(TMAnalytics.class, "Request json : " + requestJson);
		}
		catch(JSONException e) {
			TMLog.e(TMAnalytics.class, "Error while converting the session and views cursor to json: " + e);
		}
	}

	/**
	 * Moves rows between states through the unsend/all paths. The state to match is passed as the
	 * only selection argument, with no selection string, for the provider to apply. NEW resets
	 * BUSY rows, BUSY claims NEW rows, and DONE finishes the batch. Any other status writes
	 * nothing.
	 */
	private static void updateStatus(Context context, Status newStatus) {
		Uri sessionsUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/unsend/all");
		Uri viewsUri = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all");

		ContentValues cv = new ContentValues();
		cv.put("status", newStatus.dbValue());

		if(newStatus == Status.NEW) {
			context.getContentResolver().update(sessionsUri, cv, null, new String[] { String.valueOf(Status.BUSY.dbValue()) });
			context.getContentResolver().update(viewsUri, cv, null, new String[] { String.valueOf(Status.BUSY.dbValue()) });
		}

		if(newStatus == Status.BUSY) {
			context.getContentResolver().update(sessionsUri, cv, null, new String[] { String.valueOf(Status.NEW.dbValue()) });
			context.getContentResolver().update(viewsUri, cv, null, new String[] { String.valueOf(Status.NEW.dbValue()) });
		}

		if(newStatus == Status.DONE) {
			// Delete all sessions and views with status BUSY, unless in debug mode
			if(DebugUtil.isDebugMode()) {
				// In debug mode, entries with status DEBUG_MODE are marked as DONE instead
				context.getContentResolver().update(sessionsUri, cv, null, new String[] { String.valueOf(Status.DEBUG_MODE.dbValue()) });
				context.getContentResolver().update(viewsUri, cv, null, new String[] { String.valueOf(Status.DEBUG_MODE.dbValue()) });
			} else {
				// Outside debug mode, sent rows are removed rather than kept with status DONE.
				context.getContentResolver().delete(sessionsUri, null, new String[] { String.valueOf(Status.BUSY.dbValue()) });
				context.getContentResolver().delete(viewsUri, null, new String[] { String.valueOf(Status.BUSY.dbValue()) });
			}
		}
	}

	/**
	 * The result has the shape {"sessions":[...],"views":[...]}, and both arrays are present even
	 * when one cursor has no rows.
	 */
	private static String prepareJson(Cursor sessionsCursor, Cursor viewsCursor) throws JSONException {
		JSONObject requestJson = new JSONObject();
		JSONArray sessions = new JSONArray();
		JSONArray views = new JSONArray();

		convertSessions(sessionsCursor, sessions);
		convertViews(viewsCursor, views);

		requestJson.put("sessions", sessions);
		requestJson.put("views", views);
		return requestJson.toString();
	}

	private static void convertViews(Cursor viewsCursor, JSONArray views) throws JSONException {
		// moveToFirst returns false on an empty cursor, which skips the loop and leaves the array
		// empty.
		if(viewsCursor.moveToFirst()) {
			do {
				PageView pageView = new PageView();
				pageView.setValuesFromCursor(viewsCursor);
				views.put(pageView.toJson());
			} while (viewsCursor.moveToNext());
		}
	}

	private static void convertSessions(Cursor sessionsCursor, JSONArray sessions) throws JSONException {
		if(sessionsCursor.moveToFirst()) {
			do {
				Session session = new Session();
				session.setValuesFromCursor(sessionsCursor);
				sessions.put(session.toJson());
			} while (sessionsCursor.moveToNext());
		}
	}
}
