/*
 * Drives the PDF viewer through Robolectric, reaching PdfActivity either by tapping a link in the
 * sample publication or through open(), which builds the activity from the same path, pdfName and
 * pdfPassword extras a link would send. Test PDFs are either a copy of the bundled handbook or
 * blank documents written by make() through PDFBox, with chosen page sizes and an optional
 * outline. Remote downloads are served by server(), a local HttpServer whose handler counts each
 * request and then waits on a latch, so a test can tap again while the first download is still
 * pending. viewer(), drawer(), rows() and row() read the ReaderView and the drawer's list so the
 * tests can check page index, display mode and menu rows.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.tasks.DownloadPdfTask;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay.PageDisplayMode;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics mode makes the drawing that Phone.pass does at every step go through real
 * rendering, so pages and thumbnails are actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerTest {

	/**
	 * Page sizes in PDF points: PORTRAIT is taller than wide and LANDSCAPE has the same sides
	 * swapped; make() takes them to control which display mode the viewer chooses.
	 */
	static final PDRectangle PORTRAIT = new PDRectangle(300, 420), LANDSCAPE = new PDRectangle(420, 300);

	@Before
	public void freshReader() {
		// Runs before each test because the reader keeps its position in static fields of
		// ReaderApplication, which would otherwise carry over from the test before.
		ReaderApplication.reset();
	}

	@Test
	public void aLocalPdfLinkOpensTheViewerWhosePagesTurnAndStayWhenThePhoneTurns() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		// A drag from x 700 to x 100 is a swipe to the left, which moves one article on; two of
		// them reach the Links article.
		Phone.drag(reader, 700, 700, 100, 700);
		Phone.drag(reader, 700, 700, 100, 700);
		// An upward drag, y 1200 to 300, scrolls one page further down the current article.
		Phone.drag(reader, 400, 1200, 400, 300);
		Phone.drag(reader, 400, 1200, 400, 300); // the third page of Links
		// A drag whose start and end points are the same acts as a tap at that spot.
		Phone.drag(reader, 400, 340, 400, 340); // "Local PDF"
		// The link does not show the PDF inside the reader; it starts PdfActivity with an intent,
		// which the test takes from the shadow and builds itself below.
		Intent open = shadowOf(reader).getNextStartedActivity();
		// The path extra must be the local file that FileLocator resolves for the handbook inside
		// the publication, not a remote address.
		assertEquals(FileLocator.getPathForUrl("WebResources/handbook.pdf", reader, 0, 0, 0, false).getPath(), open.getStringExtra("path"));

		// setup() takes the activity through create, start and resume; the pass then gives the
		// viewer 300 ms to load and lay out its pages.
		ActivityController<PdfActivity> pdf = Robolectric.buildActivity(PdfActivity.class, open).setup();
		Phone.pass(pdf.get(), 300);
		assertEquals("handbook.pdf", ((Toolbar) pdf.get().findViewById(R.id.pdfToolbar)).getTitle());
		// all pages portrait: the cover alone, then spreads of two
		Phone.drag(pdf.get(), 700, 800, 100, 800);
		// With the cover shown alone, the first left swipe lands on the spread of pages 1 and 2,
		// so the index is 1; the next swipe moves two pages on to 3, and a right swipe goes back
		// to 1.
		assertEquals(1, viewer(pdf.get()).getPageIdx());
		Phone.drag(pdf.get(), 700, 800, 100, 800);
		assertEquals(3, viewer(pdf.get()).getPageIdx());
		Phone.drag(pdf.get(), 100, 800, 700, 800);
		assertEquals(1, viewer(pdf.get()).getPageIdx());

		// Switching the qualifiers to landscape and sending configurationChange must leave the
		// viewer on page index 1 once it has laid out again.
		RuntimeEnvironment.setQualifiers("+land");
		pdf.configurationChange();
		Phone.pass(pdf.get(), 300);
		assertEquals(1, viewer(pdf.get()).getPageIdx());
	}

	@Test
	public void aRemotePdfDownloadsOnceSaysBusyMeanwhileThenOpensTheCachedCopy() throws Exception {
		// With a count of 1 the latch holds every answer from the server until countDown, so both
		// taps below happen while the first download is still waiting.
		CountDownLatch answer = new CountDownLatch(1);
		// Counts every request the server receives, so the test can prove the file was fetched
		// only once.
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = server(200, answer, requests);
		// The port is whatever free port the server was bound to, since server() binds port 0.
		String url = "http://localhost:" + server.getAddress().getPort() + "/remote.pdf";
		try {
			TwixlReaderAndroidActivity reader = Phone.startReader().get();
			reader.doWeblink(url);
			// The first tap on a PDF address starts a download and shows the started toast.
			assertEquals(reader.getString(R.string.pdfDownloadStarted), ShadowToast.getTextOfLatestToast());
			reader.doWeblink(url);
			// A second tap on the same address while it is still downloading shows the busy toast
			// and must start no activity.
			assertEquals(reader.getString(R.string.pdfDownloadBusy), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(reader).getNextStartedActivity());

			// Releasing the latch lets the server answer; the second of passing time lets the
			// download finish and the reader start the viewer on the cached file.
			answer.countDown();
			Phone.pass(reader, 1000);
			String cached = FileLocator.getpathForPdf("remote.pdf").getPath();
			assertEquals(cached, shadowOf(reader).getNextStartedActivity().getStringExtra("path"));
			// Once the file is cached, a further tap opens it straight away, which is why the
			// request count stays at 1.
			reader.doWeblink(url);
			assertEquals(cached, shadowOf(reader).getNextStartedActivity().getStringExtra("path"));
			assertEquals(1, requests.get());
		} finally {
			// Stopping with a delay of 0 closes the server at once; it sits in finally so that a
			// failed assertion still frees the port.
			server.stop(0);
		}
	}

	@Test
	public void aFailedDownloadOpensNothingAndLeavesNoFileSoTheNextTapTriesAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// A latch with a count of 0 never blocks, so the 404 answer goes out at once.
		HttpServer server = server(404, new CountDownLatch(0), requests);
		String url = "http://localhost:" + server.getAddress().getPort() + "/missing.pdf";
		try {
			TwixlReaderAndroidActivity reader = Phone.startReader().get();
			reader.doWeblink(url);
			Phone.pass(reader, 1000);
			// After a failed download no viewer is started, no partial file stays in the cache,
			// and the address is no longer listed as running.
			assertNull(shadowOf(reader).getNextStartedActivity());
			assertFalse(FileLocator.getpathForPdf("missing.pdf").exists());
			assertFalse(DownloadPdfTask.tasksRunning(url));
			// Since nothing was left behind, the next tap counts as a new start, and the server
			// sees a second request.
			reader.doWeblink(url);
			assertEquals(reader.getString(R.string.pdfDownloadStarted), ShadowToast.getTextOfLatestToast());
			Phone.pass(reader, 1000);
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theDrawerListsTheOutlineGoesToAnEntrysPageAndSwitchesNormalAndThumbnailView() throws Exception {
		PdfActivity pdf = open(handbook());
		// rows() reads only the rows the RecyclerView has laid out, in screen order, so the list
		// below is what the drawer shows.
		RecyclerView menu = pdf.findViewById(R.id.pdfMenu);
		// "Section 1.1" sits under "Chapter 1" in the outline
		assertEquals(Arrays.asList("TABLE OF CONTENTS", "Cover", "Chapter 1", "Chapter 2", "Back cover", "",
				"TYPE OF DISPLAY", "Normal View", "Thumbnail View"), rows(menu));
		// Clicking an outline row moves the viewer to that entry's page; for Chapter 2 that is
		// index 3.
		row(menu, "Chapter 2").performClick();
		assertEquals(3, viewer(pdf).getPageIdx());

		// The switch to thumbnails happens at once; the pass lets the thumbnails lay out before
		// the tap.
		row(menu, "Thumbnail View").performClick();
		assertEquals(PageDisplayMode.THUMBNAIL, viewer(pdf).getPageDisplayMode());
		Phone.pass(pdf, 300);
		Phone.drag(pdf, 411, 250, 411, 250); // the second thumbnail of the first row
		// Tapping a thumbnail leaves thumbnail mode, goes back to spreads and shows that page,
		// index 1.
		assertEquals(PageDisplayMode.BILATERAL_HORIZONTAL, viewer(pdf).getPageDisplayMode());
		assertEquals(1, viewer(pdf).getPageIdx());

		// Going into thumbnails and then choosing Normal View brings back the spread mode, not
		// single pages.
		row(menu, "Thumbnail View").performClick();
		row(menu, "Normal View").performClick();
		assertEquals(PageDisplayMode.BILATERAL_HORIZONTAL, viewer(pdf).getPageDisplayMode());
	}

	@Test
	public void aTapOnAWebLinkOfThePageOpensTheInAppBrowserAtItsAddress() throws Exception {
		PdfActivity pdf = open(handbook());
		// A tap away from the link must start nothing.
		Phone.drag(pdf, 411, 700, 411, 700); // beside the link
		assertNull(shadowOf(pdf).getNextStartedActivity());
		Phone.drag(pdf, 411, 1170, 411, 1170); // "Visit the web site"
		Intent browse = shadowOf(pdf).getNextStartedActivity();
		assertEquals(TMWebBrowserActivity.class.getName(), browse.getComponent().getClassName());
		// The in-app browser receives the link's address in its url extra.
		assertEquals("http://localhost:8391/about.html", browse.getStringExtra("url"));
	}

	@Test
	public void onlyAUriDestinationOpensTheBrowserWithTheAddressAfterItsPrefix() throws Exception {
		PdfActivity pdf = open(handbook());
		// onTapUp is called directly with a link annotation: the URI: prefix is stripped and the
		// rest of the address, query included, goes to the browser as its url.
		assertTrue(pdf.onTapUp(new AnnotLink("URI:https://example.com/a?b=c", new RectF())));
		assertEquals("https://example.com/a?b=c", shadowOf(pdf).getNextStartedActivity().getStringExtra("url"));
		// A GoTo destination makes onTapUp return false and starts no activity.
		assertFalse(pdf.onTapUp(new AnnotLink("GoTo:2", new RectF())));
		assertNull(shadowOf(pdf).getNextStartedActivity());
	}

	@Test
	public void twoPageSpreadsOnlyWhenEveryPageIsPortraitWithOrWithoutAnOutline() throws Exception {
		// Each line writes a new PDF and opens a new viewer on it: two portrait pages give
		// spreads, while one landscape page among them gives single pages.
		assertEquals(PageDisplayMode.BILATERAL_HORIZONTAL, viewer(open(make(true, PORTRAIT, PORTRAIT))).getPageDisplayMode());
		assertEquals(PageDisplayMode.HORIZONTAL, viewer(open(make(true, PORTRAIT, LANDSCAPE))).getPageDisplayMode());
		// a square page counts as both
		assertEquals(PageDisplayMode.HORIZONTAL, viewer(open(make(true, new PDRectangle(300, 300)))).getPageDisplayMode());
		// Without any outline the rule for spreads is the same.
		assertEquals(PageDisplayMode.BILATERAL_HORIZONTAL, viewer(open(make(null, PORTRAIT, PORTRAIT))).getPageDisplayMode());
	}

	@Test
	public void anEmptyOutlineGivesOnlyASpacerAndNoOutlineNoTableOfContents() throws Exception {
		List<String> display = Arrays.asList("TYPE OF DISPLAY", "Normal View", "Thumbnail View");
		// An empty outline still leaves a spacer row, an empty string, before the display section,
		// while no outline at all drops that row as well.
		List<String> empty = new ArrayList<>(Arrays.asList(""));
		empty.addAll(display);
		assertEquals(empty, drawer(open(make(false, PORTRAIT))));
		assertEquals(display, drawer(open(make(null, PORTRAIT))));
	}

	/** Opens the PDF viewer on a file, as ActivityLauncher does. */
	static PdfActivity open(File file) throws Exception {
		// Builds the same three extras a link sends: the file path, the file name as pdfName, and
		// a password.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
				.putExtra("path", file.getPath()).putExtra("pdfName", file.getName()).putExtra("pdfPassword", "");
		PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		// Gives the viewer 300 ms to load the document before the caller inspects it.
		Phone.pass(pdf, 300);
		return pdf;
	}

	static ReaderView viewer(PdfActivity pdf) {
		// The tests take the ReaderView to be the first child of the rlViewer container once
		// open() has returned.
		return (ReaderView) ((ViewGroup) pdf.findViewById(R.id.rlViewer)).getChildAt(0);
	}

	/** The drawer's rows once it is open. */
	static List<String> drawer(PdfActivity pdf) throws Exception {
		((DrawerLayout) pdf.findViewById(R.id.menuDrawerLayout)).openDrawer(GravityCompat.START);
		// Waits 500 ms for the drawer to open and its list to lay out before the rows are read.
		Phone.pass(pdf, 500);
		return rows((RecyclerView) pdf.findViewById(R.id.pdfMenu));
	}

	static List<String> rows(RecyclerView menu) {
		List<String> rows = new ArrayList<>();
		// Only attached children are read, so rows scrolled out of view are not in the result.
		for (int i = 0; i < menu.getChildCount(); i++) {
			rows.add(((TextView) menu.getChildAt(i).findViewById(R.id.menuTextview)).getText().toString());
		}
		return rows;
	}

	static android.view.View row(RecyclerView menu, String title) {
		// A missing title gives index -1, for which getChildAt returns null, so a click on the
		// result then fails with a NullPointerException.
		return menu.getChildAt(rows(menu).indexOf(title));
	}

	static File handbook() throws Exception {
		// Copying into the cache directory gives every test its own copy, and copyFile overwrites
		// any copy an earlier run left there.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "handbook.pdf");
		FileUtils.copyFile(new File(Phone.SAMPLE, "WebResources/handbook.pdf"), file);
		return file;
	}

	/** A PDF of blank pages; outline: null for none, false for an empty one, true for an entry per page. */
	static File make(Boolean outline, PDRectangle... pages) throws Exception {
		// createTempFile gives each call a unique name, so several PDFs made in one test don't
		// overwrite each other.
		File file = File.createTempFile("made", ".pdf", RuntimeEnvironment.getApplication().getCacheDir());
		try (PDDocument doc = new PDDocument()) {
			// null leaves the catalog with no outline at all, while false sets an outline that
			// never gets any items.
			PDDocumentOutline entries = outline == null ? null : new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(entries);
			for (PDRectangle size : pages) {
				PDPage page = new PDPage(size);
				doc.addPage(page);
				// Boolean.TRUE.equals is false for both null and false, so items are only added
				// when an outline exists and entries is not null.
				if (Boolean.TRUE.equals(outline)) {
					// Each item is titled Page and points at its own page through a fit
					// destination.
					PDPageFitDestination dest = new PDPageFitDestination();
					dest.setPage(page);
					PDOutlineItem item = new PDOutlineItem();
					item.setTitle("Page");
					item.setDestination(dest);
					entries.addLast(item);
				}
			}
			doc.save(file);
		}
		return file;
	}

	/** A web server on a free local port that answers every request with the handbook (or only a status), once answer opens. */
	static HttpServer server(int status, CountDownLatch answer, AtomicInteger requests) throws Exception {
		// Only a 200 answer carries the handbook's bytes; any other status sends an empty body.
		byte[] body = status == 200 ? IOUtils.toByteArray(handbook().toURI()) : new byte[0];
		// Port 0 asks the system for a free port, and a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// The request is counted before waiting, so a request that the latch is still holding
			// already shows in the count.
			requests.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				// An interrupted wait restores the thread's interrupt flag and still sends the
				// answer.
				Thread.currentThread().interrupt();
			}
			// A length of -1 tells HttpServer that no body follows; otherwise the exact body
			// length is declared.
			exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
			// Closing the response stream ends the exchange, so the client sees the whole answer.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
