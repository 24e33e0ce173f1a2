/*
 * Runs InventoryTask.doInBackground directly against a server that answers every call with a given
 * body. The result is read from the task's static fields mProducts, mCategories, mStoreTitle and
 * error_code, and from the instance's success flag. No KioskActivity starts: before each test a
 * bare Robolectric Activity becomes the context for both KioskLocation and InventoryTask.
 */
package com.allalin.kiosk.IAP.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The platform's inventory as the kiosk reads it: issues, categories, store, and its error codes. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTaskTest {

	@Before
	public void kiosk() {
		KioskLocation.kioskActivityActivity = Robolectric.buildActivity(Activity.class).get();
		InventoryTask.mContext = KioskLocation.kioskActivityActivity;
	}

	@After
	public void stop() {
		Kiosk.stop();
	}

	/**
	 * One free issue at version 1 in relaxed JSON, using the identifier as its title too.
	 */
	private static String issue(String id) {
		return "{identifier: '" + id + "', formatted_file_size: '1 KB', file_type: 'publication', title: '" + id + "', tagline: '',"
				+ " description: '', is_free: true, version: '1', version_metadata: '1', publish_date: '0', is_featured: '',"
				+ " uses_custom_storage: false, content_data: '', cover_width_px: 1, cover_height_px: 1}";
	}

	/** Runs the inventory against a platform that answers with the body. */
	private static InventoryTask inventory(String body) throws Exception {
		// Any earlier server is stopped first, since Kiosk.serve starts a new one and keeps only
		// that one in its field.
		Kiosk.stop();
		Kiosk.serve(body.getBytes("UTF-8"));
		InventoryTask task = new InventoryTask();
		task.doInBackground();
		return task;
	}

	@Test
	public void readsTheIssuesLastFirstTheCategoriesInOrderAndTheStore() throws Exception {
		// The platform lists a before b, but mProducts comes out b, a, while the categories keep
		// the platform's order.
		assertTrue(inventory("{issues: [" + issue("a") + "," + issue("b") + "], categories: ['All', 'News', 'Downloaded'],"
				+ " categories_downloaded_title: 'Downloaded', store_title: 'The store'}").success);
		assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(InventoryTask.mProducts.keySet()));
		assertEquals(Arrays.asList("All", "News", "Downloaded"), InventoryTask.mCategories);
		assertEquals("The store", InventoryTask.mStoreTitle);
	}

	@Test
	public void anErrorOrABrokenAnswerFailsWithItsCode() throws Exception {
		// Each row pairs a body with the error_code it must leave. The body is passed as the
		// assert message, so a failure names its row. Broken JSON and an issue without an
		// identifier both give 15.
		String[][] answers = {
				{"{error: 'Missing app_key', issues: []}", "3"},
				{"{error: 'Unknown uuid'}", "4"},
				{"{error: 'Invalid device type'}", "12"},
				// the checks are not exclusive: the last that matches wins
				{"{error: 'app_key of another type'}", "12"},
				{"not json", "15"},
				{"{issues: [{title: 'no identifier'}]}", "15"},
		};
		for (String[] answer : answers) {
			assertFalse(answer[0], inventory(answer[0]).success);
			assertEquals(answer[0], Integer.parseInt(answer[1]), InventoryTask.error_code);
		}
	}

	@Test
	public void theDownloadedCategoryKeepsOnlyDownloadedIssuesWhenThePlatformHasCategories() throws Exception {
		// A publication.xml under b/publication makes b count as downloaded, and the selected
		// category is set to downloaded before the inventory runs.
		File b = new File(KioskLocation.getKioskRootFolder(), "b/publication/publication.xml");
		b.getParentFile().mkdirs();
		b.createNewFile();
		KioskUtil.setSelectedCategory(KioskLocation.kioskActivityActivity, "downloaded");
		inventory("{issues: [" + issue("a") + "," + issue("b") + "], categories: ['All', 'Downloaded'], categories_downloaded_title: 'Downloaded'}");
		assertEquals(Arrays.asList("b"), new ArrayList<String>(InventoryTask.mProducts.keySet()));

		// With an empty categories list, the same selection filters nothing and both issues stay.
		inventory("{issues: [" + issue("a") + "," + issue("b") + "], categories: [], categories_downloaded_title: 'Downloaded'}");
		assertEquals(2, InventoryTask.mProducts.size());
	}
}
