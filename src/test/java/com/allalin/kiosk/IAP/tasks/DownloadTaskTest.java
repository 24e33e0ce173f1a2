/*
 * Checks DownloadTask and CoverTask against servers of the test's own. Kiosk.serve answers every
 * call with a zip built here with zip4j, and one test runs an HttpServer that always answers 404.
 * Each zip is downloaded as the publication of issue x, version 2, and the result is read back
 * from the kiosk root folder, the latest toast and doInBackground's return value. The @After stops
 * whichever server Kiosk holds, while the 404 server is stopped in its own finally.
 */
package com.allalin.kiosk.IAP.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

/** The unpacking of a downloaded publication: its password, its folder and its entries' paths; the platform's error answers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	@After
	public void stop() {
		Kiosk.stop();
	}

	/** A zip of small files with those names, encrypted when a password is given. */
	private static byte[] zip(String password, String... names) throws Exception {
		// A fresh temporary directory on each call, so two zips never share a file.
		File file = new File(Files.createTempDirectory("zip").toFile(), "issue.zip");
		ZipFile zip = new ZipFile(file);
		for (String name : names) {
			ZipParameters params = new ZipParameters();
			// setSourceExternalStream makes zip4j take each entry from a stream under the given
			// name instead of from a file on disk.
			params.setSourceExternalStream(true);
			params.setFileNameInZip(name);
			if (password != null) {
				params.setEncryptFiles(true);
				params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				params.setPassword(password);
			}
			// Each entry's content is "file " followed by its name, so the unpack check can tell
			// from the content where an entry ended up.
			zip.addStream(new ByteArrayInputStream(("file " + name).getBytes("UTF-8")), params);
		}
		return Files.readAllBytes(file.toPath());
	}

	/** Issue "x", version 2, of that file type. */
	private static Product x(String type) throws Exception {
		// Written in the relaxed JSON that org.json accepts, with unquoted keys and single-quoted
		// strings; the issue is marked free.
		return new Product(new JSONObject("{formatted_file_size: '1 KB', file_type: '" + type + "', title: 'X', tagline: '',"
				+ " description: '', identifier: 'x', is_free: true, version: '2', version_metadata: '2', publish_date: '0', is_featured: '',"
				+ " uses_custom_storage: false, content_data: '', cover_width_px: 1, cover_height_px: 1}"));
	}

	/** Downloads the zip as the publication of issue "x", from a server that answers with it. */
	private static File download(byte[] zip) throws Exception {
		// The server answers every call with the zip, so the kiosk's start and the download both
		// get it. The 1.5 s wait lets the download and the unpacking finish.
		Kiosk.serve(zip);
		KioskActivity kiosk = Kiosk.start();
		DownloadHandler.downloadPublication(kiosk, x("publication"));
		Kiosk.pass(1500);
		return new File(KioskLocation.getKioskRootFolder(), "x");
	}

	@Test
	public void unpacksWithTheDerivedPasswordAndMovesASingleFoldersFilesUp() throws Exception {
		// The SHA-1 of the app key, upper-cased with the English locale so the default locale
		// cannot change the letters, followed by the UUID. KioskTest expects the same value as the
		// PDF password.
		String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
		// Both entries sit under a single folder, issue. After unpacking, its files are moved up
		// into publication, and issue itself is gone.
		File x = download(zip(password, "issue/publication.xml", "issue/images/a.png"));
		assertEquals("file issue/publication.xml", new String(Files.readAllBytes(new File(x, "publication/publication.xml").toPath()), "UTF-8"));
		assertTrue(new File(x, "publication/images/a.png").isFile());
		assertFalse(new File(x, "publication/issue").exists());
		// The version marker takes its number from the product's version, 2, and the downloadfile
		// marker is removed once the download is done.
		assertTrue(new File(x, "publication/2.version").isFile());
		assertFalse(new File(x, "publication/downloadfile").exists());
	}

	@Test
	public void aZipWithAnEntryOutsideItsFolderUnpacksNothing() throws Exception {
		// One entry climbs two levels up, and the whole zip is refused. Even the harmless
		// publication.xml is not written, and nothing appears in the root folder or its parent.
		File x = download(zip(null, "publication.xml", "../../escaped.xml"));
		assertFalse(new File(x, "publication/publication.xml").exists());
		assertFalse(new File(KioskLocation.getKioskRootFolder(), "escaped.xml").exists());
		assertFalse(new File(KioskLocation.getKioskRootFolder().getParentFile(), "escaped.xml").exists());
	}

	@Test
	public void aFailedUnpackSaysWhyAndIsNoDownload() throws Exception {
		// The zip is encrypted with a password other than the derived one, so unzipping fails and
		// the toast gives that reason.
		download(zip("another password", "publication.xml"));
		assertEquals("An error occured while downloading your publication. Error : Error while unzipping.", ShadowToast.getTextOfLatestToast());
		// no download time: nothing to report as downloaded
		assertNull(new DownloadTask(KioskActivity.mKioskActivityActivity, x("publication")).doInBackground());
		Kiosk.pass(1000);
	}

	@Test
	public void anErrorAnswerIsSavedAsNeitherPublicationNorCover() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// 9 is the byte length of "not found" in UTF-8.
			exchange.sendResponseHeaders(404, 9);
			exchange.getResponseBody().write("not found".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		// Only the platform URL points here, so Kiosk.start also runs against 404 answers.
		Kiosk.set("proPlatformUrl", "http://localhost:" + server.getAddress().getPort() + "/");
		try {
			Kiosk.start();
			Product x = x("pdf");
			// The 404 gives no download: doInBackground returns null and the product is not marked
			// downloaded.
			assertNull(new DownloadTask(KioskActivity.mKioskActivityActivity, x).doInBackground());
			assertFalse(x.downloaded());

			// A cover is written first so the check can show the 404 body did not replace it: the
			// file still reads old.
			File cover = new File(KioskLocation.getKioskRootFolder(), "x/thumbnails/cover.png");
			cover.getParentFile().mkdirs();
			Files.write(cover.toPath(), "old".getBytes("UTF-8"));
			// CoverTask takes its context and product from fields, so both are set before
			// doInBackground runs.
			CoverTask task = new CoverTask();
			task.mContext = KioskActivity.mKioskActivityActivity;
			task.mProduct = x;
			task.doInBackground();
			assertEquals("old", new String(Files.readAllBytes(cover.toPath()), "UTF-8"));
		} finally {
			server.stop(0);
		}
	}
}
