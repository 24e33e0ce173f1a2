/*
 * Robolectric tests of reading analytics. Reading the sample issue records a session and its views
 * as rows of the app's analytics database with status 0. When the kiosk resumes, the store sends
 * them to the stub platform and deletes them only once it accepts them. The last test drives the
 * analytics content provider directly through its URIs. Every test starts the platform before it
 * runs and stops it afterwards, and one stops it in between to make a send fail.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.database.TMAnalyticsContentProvider;
import com.allalin.kiosk.database.TMDatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest {

	@Before
	public void platform() throws Exception {
		// stores of earlier tests' kiosks stay registered with the process's LocalBroadcastManager
		Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// Nulling the private static singleton makes the next getInstance call build a fresh
		// manager, with none of the receivers an earlier test's kiosk registered.
		manager.setAccessible(true);
		manager.set(null, null);
		Kiosk.startPlatform();
	}

	@After
	public void stop() {
		Kiosk.stop();
	}

	/** The rows of the app's analytics database that the query gives, one a line. */
	private static String rows(String sql) {
		// Each call opens its own helper on the app's database and reads only column 0. Queries
		// therefore join their fields with || into one string. Every row ends in a newline, and a
		// query with no rows gives "".
		Cursor c = new TMDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) rows.append(c.getString(0)).append('\n');
		c.close();
		return rows.toString();
	}

	/** Reads the sample from the store: a page down, the next article, a web link; then back to the store. */
	private static KioskActivity read() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		ActivityController<TwixlReaderAndroidActivity> reader = Phone.startReader();
		// A drag from y 1200 up to 300 moves one page down in the first article. A drag from x 700
		// left to 100 then moves to the next article.
		Phone.drag(reader.get(), 400, 1200, 400, 300);
		Phone.drag(reader.get(), 700, 700, 100, 700);
		Analytics.trackPageView(false, "weblink", "about");
		// Destroying the reader closes the session, and the 300 ms pass lets the store's work
		// settle before the rows are read.
		reader.pause().stop().destroy();
		Kiosk.pass(300);
		return kiosk;
	}

	@Test
	public void readingRecordsASessionAndItsViewsWhichTheStoreSendsToThePlatformAndRemoves() throws Exception {
		KioskActivity kiosk = read();
		// Four views in order: the first article's opening, its second page (position 1), the next
		// article, and the web link stored with asset name "weblink.about". Every view has status
		// 0, so none has been sent yet.
		assertEquals("article intro 0 0 \npage intro 1 0 \narticle story 0 0 \nasset story 0 0 weblink.about\n",
				rows("SELECT viewType || ' ' || articleName || ' ' || pageNumber || ' ' || status || ' ' || assetName FROM TMAnalyticsView ORDER BY id"));
		// The third field is 1 only when the start time is positive and the end time is not before
		// it.
		assertEquals("sample 0 1\n", rows("SELECT issueIdentifier || ' ' || status || ' ' || (endTime >= startTime AND startTime > 0) FROM TMAnalyticsSession"));

		// Resuming the kiosk starts the dispatch, and 1500 ms gives the request time to reach the
		// platform's log.
		new Instrumentation().callActivityOnResume(kiosk);
		Kiosk.pass(1500);
		String log = Kiosk.log.toString();
		// The +5 skips the "body=" marker. The end index stops before the log's last '}', so the
		// parsed body ends at the brace just before it.
		JSONObject body = new JSONObject(log.substring(log.indexOf("body=") + 5, log.lastIndexOf('}')));
		assertEquals("sample", body.getJSONArray("sessions").getJSONObject(0).getString("issueIdentifier"));
		// The whole log is the failure message, so a wrong count shows what was sent.
		assertEquals(log, 4, body.getJSONArray("views").length());
		JSONObject page = body.getJSONArray("views").getJSONObject(1);
		// Entry 1 is the page view. The sent JSON carries orientation, issue identifier and app
		// key, which the database rows in the earlier check did not show.
		assertEquals("page intro portrait 1 sample sample-app-key", page.getString("viewType") + " " + page.getString("articleName") + " "
				+ page.getString("orientation") + " " + page.getInt("pageNumber") + " " + page.getString("issueIdentifier") + " " + page.getString("appKey"));
		assertEquals("", rows("SELECT id FROM TMAnalyticsView") + rows("SELECT sessionId FROM TMAnalyticsSession"));
		// the cursors a dispatch reads are closed
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			String where = Arrays.toString(open.getStackTrace());
			assertFalse(where, where.contains("SQLiteCursor") && where.contains("TMAnalytics.dispatch"));
		}
	}

	@Test
	public void whatThePlatformRefusesStaysAndGoesLater() throws Exception {
		KioskActivity kiosk = read();
		// With the platform stopped, the resume's send fails.
		Kiosk.stop();
		new Instrumentation().callActivityOnResume(kiosk);
		Kiosk.pass(1500);
		// Five rows, four views and one session, are all still present with status 0, ready for
		// the next attempt.
		assertEquals("0\n0\n0\n0\n0\n", rows("SELECT status FROM TMAnalyticsView UNION ALL SELECT status FROM TMAnalyticsSession"));

		// Once the platform is back, a second resume sends the kept rows and empties both tables.
		Kiosk.startPlatform();
		new Instrumentation().callActivityOnResume(kiosk);
		Kiosk.pass(1500);
		assertTrue(Kiosk.log.toString().contains("platform: analytics"));
		assertEquals("", rows("SELECT id FROM TMAnalyticsView") + rows("SELECT sessionId FROM TMAnalyticsSession"));
	}

	@Test
	public void theProviderListsOnlyUnsentRowsAndChangesThemByStatusOrSessionId() {
		// The provider is initialised with the app's package name before any of its URIs are used.
		TMAnalyticsContentProvider.init(RuntimeEnvironment.getApplication().getPackageName());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri sessions = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/unsend/all");
		Uri views = Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/unsend/all");
		ContentValues open = new ContentValues();
		open.put("sessionId", "s1");
		// Status 3 is the state the test calls open; the session list skips it until the status
		// changes.
		open.put("status", 3);
		resolver.insert(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/add"), open);
		ContentValues view = new ContentValues();
		view.put("viewType", "page");
		resolver.insert(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/add"), view);
		// an open session is not sent; closing it by its id makes it new
		assertEquals(0, resolver.query(sessions, null, null, null, null).getCount());
		ContentValues status = new ContentValues();
		status.put("status", 0);
		// The session/update/<id> form changes the one row with that session id and reports a
		// count of 1.
		assertEquals(1, resolver.update(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "session/update/s1"), status, null, null));
		assertEquals(1, resolver.query(sessions, null, null, null, null).getCount());
		assertEquals(1, resolver.query(views, null, null, null, null).getCount());

		// new rows become busy, busy ones are no longer listed and are deleted by their status
		status.put("status", 1);
		// On the unsend URI the selection argument gives the status to match, so this turns the
		// status-0 view into status 1.
		assertEquals(1, resolver.update(views, status, null, new String[] {"0"}));
		assertEquals(0, resolver.query(views, null, null, null, null).getCount());
		// Passing "0" to the session list still finds the session, now status 0 after its update.
		assertEquals(1, resolver.query(sessions, null, null, new String[] {"0"}, null).getCount());
		// Deleting with "0" removes nothing because the only view now has status 1; deleting with
		// "1" removes it.
		assertEquals(0, resolver.delete(views, null, new String[] {"0"}));
		assertEquals(1, resolver.delete(views, null, new String[] {"1"}));
		// The add URI supports no query, so the resolver returns null.
		assertNull(resolver.query(Uri.withAppendedPath(TMAnalyticsContentProvider.CONTENT_URI, "view/add"), null, null, null, null));
		// Deleting views leaves the session table untouched.
		assertFalse(rows("SELECT sessionId FROM TMAnalyticsSession").isEmpty());
	}
}
