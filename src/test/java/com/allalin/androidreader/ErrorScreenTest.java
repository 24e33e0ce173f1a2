package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(landing.isFinishing());
		return next;
	}

	@Test
	public void missingSettingsShowTheErrorScreenWhichOffersTheLogByMail() {
		ReaderApplication.properties = null;
		Intent error = landingError();

		ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
		TextView message = screen.findViewById(R.id.errorLayoutMessage);
		assertEquals(screen.getString(R.string.settingsnotfound), message.getText().toString());

		screen.findViewById(R.id.buttonReport).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void anAppWithoutAPublicationShowsTheErrorScreen() {
		Map<String, Object> single = new HashMap<String, Object>(settings);
		single.put("twixlAndroidType", "single");
		ReaderApplication.properties = single;
		Intent error = landingError();
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.nopublicationfound), error.getStringExtra("extraErrorMessage"));
	}
}
