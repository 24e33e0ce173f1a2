/*
 * Exercises DownloadHandler.readBuyDownloadItem on the store's paid first issue and its free
 * second one, with a kiosk started against the platform server before each test. Files are laid
 * out in the kiosk root folder to look like a finished download or one in progress. The outcome is
 * read from the activity the kiosk starts, the latest dialog, isBusyDownloading and the platform's
 * log.
 */
package com.allalin.kiosk.IAP.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** What a tap on an issue does: read it, offer its update, leave a busy download alone, download it or buy it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerTest {

	private KioskActivity kiosk;
	private Product special, sample;

	@Before
	public void start() throws Exception {
		Kiosk.startPlatform();
		kiosk = Kiosk.start();
		// The adapter's positions follow the platform's listing: special is the paid issue and
		// sample a free one.
		special = KioskActivity.adapter.getItem(0);
		sample = KioskActivity.adapter.getItem(1);
	}

	@After
	public void stop() {
		Kiosk.stop();
	}

	@Test
	public void readsTheDownloadedVersionOrOffersTheNewerOneWhenOnline() throws Exception {
		// Version 1 on disk is current, so the tap opens the reader with appPath sample.
		Kiosk.downloaded("sample", "1");
		new DownloadHandler(kiosk, true).readBuyDownloadItem(sample);
		assertEquals("sample", shadowOf(kiosk).getNextStartedActivity().getStringExtra("appPath"));

		File publication = new File(KioskLocation.getKioskRootFolder(), "sample/publication");
		// Renaming the marker to 0.version makes the copy on disk older than the platform's
		// version 1.
		new File(publication, "1.version").renameTo(new File(publication, "0.version"));
		// With false the old copy is read as it is. With true nothing starts, and the update
		// dialog asks instead.
		new DownloadHandler(kiosk, false).readBuyDownloadItem(sample);
		assertEquals("sample", shadowOf(kiosk).getNextStartedActivity().getStringExtra("appPath"));
		new DownloadHandler(kiosk, true).readBuyDownloadItem(sample);
		assertNull(shadowOf(kiosk).getNextStartedActivity());
		assertEquals(kiosk.getString(R.string.updatepublicationavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aBusyDownloadIsLeftAloneUnlessItLooksStuckAndAPaidIssueIsNotDownloaded() throws Exception {
		File folder = new File(KioskLocation.getKioskRootFolder(), "sample");
		// A downloadfile marker and a just-written zip make sample look mid-download. The tap
		// starts nothing, so isBusyDownloading stays false.
		new File(folder, "publication").mkdirs();
		new File(folder, "publication/downloadfile").createNewFile();
		File zip = new File(folder, "publication_sample.zip");
		zip.createNewFile();
		DownloadHandler handler = new DownloadHandler(kiosk, true);
		handler.readBuyDownloadItem(sample);
		assertFalse(DownloadHandler.isBusyDownloading("sample"));

		// nothing written for more than 5 s: it looks stuck and downloads again
		zip.setLastModified(System.currentTimeMillis() - 6000);
		handler.readBuyDownloadItem(sample);
		assertTrue(DownloadHandler.isBusyDownloading("sample"));
		// the download it started is left alone, however long it has not written
		zip.setLastModified(System.currentTimeMillis() - 6000);
		handler.readBuyDownloadItem(sample);

		// The paid issue is not downloaded on this tap, so no busy entry is made for it.
		handler.readBuyDownloadItem(special);
		assertFalse(DownloadHandler.isBusyDownloading("special"));
		Kiosk.pass(1500);
		assertTrue(sample.downloaded());
		// Splitting the log on the purchase line gives one more piece than there are matches, so
		// length − 1 counts them. Exactly one logged purchase proves that the later taps started
		// no second download.
		assertEquals(1, Kiosk.log.toString().split("purchase id=sample").length - 1);
	}
}
