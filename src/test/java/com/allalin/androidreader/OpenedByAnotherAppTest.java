/*
 * Copies the sample publication into the app's external files folder under "shelf/issue1". It then
 * starts the reader the way another app would, with extras that name a library app type and that
 * relative path. The test waits until the reader has built its adapter, checks that five articles
 * were read, and checks the last broadcast the app sent.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenedByAnotherAppTest {

	@Test
	public void aLibraryAppOpensThePublicationAtItsPathAndHearsTheReader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getExternalFilesDir(null), "shelf/issue1");
		FileUtils.copyDirectory(Phone.SAMPLE, folder);
		ReaderApplication.reset();
		Intent open = new Intent(app, TwixlReaderAndroidActivity.class)
				.putExtra("appType", "library").putExtra("appPath", "shelf/issue1");
		TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, open).setup().get();
		// Runs queued main-looper work and sleeps 10 ms per round, for at most 500 rounds (about
		// five seconds), so work that finishes elsewhere can post back before the adapter is
		// checked.
		for (int i = 0; i < 500 && reader.adapter == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(reader.adapter);
		assertEquals(5, TwixlReaderAndroidActivity.articles.size());

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked. Its action must be the package name and its
		// "action" extra must be load_application.
		Intent loaded = sent.get(sent.size() - 1);
		assertEquals(app.getPackageName(), loaded.getAction());
		assertEquals("load_application", loaded.getStringExtra("action"));
	}
}
