/*
 * Robolectric tests of the error screen and the log it mails. With settings missing, or set to a
 * single app that has no publication, the landing activity starts the error activity and finishes.
 * The error screen shows the matching message, and its report button opens a chooser around a send
 * intent that carries the log as an attachment. One test checks that the log file starts anew once
 * it passes ten million bytes. Tests replace the shared settings map, and the field captured at
 * construction lets @After put the original back.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

	private final Map<String, Object> settings = ReaderApplication.properties;

	@After
	public void restoreSettings() {
		ReaderApplication.properties = settings;
	}

	private Intent landingError() {
		// setup runs create, start and resume, and by then the landing activity has already
		// started its next activity.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(landing.isFinishing());
		return next;
	}

	@Test
	public void missingSettingsShowTheErrorScreenWhichOffersTheLogByMail() {
		// Null settings make the landing activity route to the error screen.
		ReaderApplication.properties = null;
		Intent error = landingError();

		ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
		TextView message = screen.findViewById(R.id.errorLayoutMessage);
		assertEquals(screen.getString(R.string.settingsnotfound), message.getText().toString());

		// The report button starts a chooser rather than the mail intent itself, so the
		// ACTION_SEND intent is read from the chooser's EXTRA_INTENT.
		screen.findViewById(R.id.buttonReport).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void theLogSentWithTheReportStartsAnewPastTenMegabytesAndKeepsLogging() throws Exception {
		// the log's file and writer outlive a test, whose files folder is new
		for (String kept : new String[] { "logFile", "writer" }) {
			// The log keeps its file and writer in static fields. Clearing them makes it reopen
			// the file in this test's fresh files folder.
			Field field = TMLog.class.getDeclaredField(kept);
			field.setAccessible(true);
			field.set(null, null);
		}
		TMLog.i(getClass(), "before the reset");
		File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "twixl-publisher.log");
		try (RandomAccessFile grown = new RandomAccessFile(log, "rw")) {
			// The file is set to 10000001 bytes, one past ten million. The next log write finds it
			// too long, starts it anew and then writes its line.
			grown.setLength(10000001);
		}
		TMLog.i(getClass(), "after the reset");

		ReaderApplication.properties = null;
		ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, landingError()).setup().get();
		screen.findViewById(R.id.buttonReport).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The attachment's Uri path is read as a file, so the test sees the exact log that would
		// be mailed.
		String sent = FileUtils.readFileToString(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), "UTF-8");
		assertTrue(sent.contains("after the reset"));
		assertFalse(sent.contains("before the reset"));
	}

	@Test
	public void anAppWithoutAPublicationShowsTheErrorScreen() {
		// The settings are copied so the shared map stays unchanged, and only the app type is
		// switched to single.
		Map<String, Object> single = new HashMap<String, Object>(settings);
		single.put("twixlAndroidType", "single");
		ReaderApplication.properties = single;
		Intent error = landingError();
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.nopublicationfound), error.getStringExtra("extraErrorMessage"));
	}
}
