/*
 * Checks that the reader starts on the sample publication, moves between articles and pages when
 * dragged, keeps its place when the phone turns, and draws a PDF page again after a failed
 * attempt. Each test starts the reader through Phone.startReader and checks ReaderApplication's
 * static position fields together with the page image views that Phone.pageImage finds. swipe()
 * sends the same kind of touches as Phone.drag but does not wait between them or after the
 * release, so it can test a release that comes before the scroll has settled.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.model.Page;
import com.allalin.kiosk.KioskLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStartTest {

	@Before
	public void freshReader() {
		// Runs before each test because the article and page position are static fields of
		// ReaderApplication and would otherwise carry over from the test before.
		ReaderApplication.reset();
	}

	@Test
	public void startsTheReaderOnTheBundledPublication() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		assertNotNull(reader.adapter);
		// articles is a static list filled from the sample publication, which has five articles.
		assertEquals(5, TwixlReaderAndroidActivity.articles.size());
		// Once startup is done the splash image is gone and the first page of the first article
		// has an image.
		assertEquals(View.GONE, reader.findViewById(R.id.ivSplashScreen).getVisibility());
		assertEquals(0, ReaderApplication.currentArticle);
		assertNotNull(Phone.pageImage(reader, 0, 0).getDrawable());
	}

	@Test
	public void swipesBetweenArticlesAndPagesAndDrawsImageAndPdfPages() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		Phone.drag(reader, 700, 700, 100, 700);
		assertEquals(1, ReaderApplication.currentArticle);
		assertNotNull(Phone.pageImage(reader, 1, 0).getDrawable());

		Phone.drag(reader, 400, 1200, 400, 300);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		// the second page of this article is a PDF page
		assertNotNull(Phone.pageImage(reader, 1, 1).getDrawable());

		Phone.drag(reader, 100, 700, 700, 700);
		assertEquals(0, ReaderApplication.currentArticle);
	}

	@Test
	public void turningThePhoneKeepsTheArticleAndPageAndShowsTheOtherOrientation() throws Exception {
		ActivityController<TwixlReaderAndroidActivity> controller = Phone.startReader();
		Phone.drag(controller.get(), 400, 1200, 400, 300);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		// Page position 1 in portrait shows the second portrait image of the first article.
		assertEquals("intro_p2@2x.png", controller.get().getCurrentPageObject().getFull());

		RuntimeEnvironment.setQualifiers("+land");
		// The activity is read again from the controller after the change, because the
		// configuration change may replace it.
		controller.configurationChange();
		controller.visible();
		TwixlReaderAndroidActivity turned = controller.get();
		Phone.pass(turned, 2000);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getResources().getConfiguration().orientation);
		assertEquals(0, ReaderApplication.currentArticle);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		// After turning, the same article and page position point to that page's landscape image.
		assertEquals("intro_l2@2x.png", turned.getCurrentPageObject().getFull());
		assertTrue(Phone.pageImage(turned, 0, 1).getDrawable() != null);
	}

	@Test
	public void aSecondSwipeRightAfterTheFirstStillTurnsThePage() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		Phone.drag(reader, 700, 700, 100, 700);
		Phone.drag(reader, 700, 700, 100, 700); // Links: three pages
		swipe(reader, 1200, 300);
		// the next swipe, released at once, passes the first page's end on its way to the third
		int left = (int) ReaderApplication.height - reader.getScrollView(2).getScrollY();
		// left is how far the third article's scroll view still is from the end of the first page;
		// for example, a height of 1920 and a scrollY of 1800 give left 120, so this swipe runs
		// from 1300 up to 1060.
		swipe(reader, 1300, 1300 - 2 * left);
		Phone.pass(reader, 1500);
		assertEquals(2, ReaderApplication.getCurrentPagePosition());
		// only the page change draws the third page
		assertNotNull(Phone.pageImage(reader, 2, 2).getDrawable());
	}

	@Test
	public void aPdfPageThatCannotBeDrawnStaysEmptyAndIsDrawnOnTheNextTry() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		File file = new File(KioskLocation.getKioskRootFolder(), "sample/publication/broken.pdf");
		// These bytes are not a PDF, so the first attempt to render the page has to fail.
		Files.write(file.toPath(), "not a PDF".getBytes("UTF-8"));
		Page page = new Page();
		page.setFull("broken.pdf");
		page.setNumber("1");
		page.setWidth(100);
		page.setHeight(100);
		PageImageView view = new PageImageView(reader, page);
		// The view is built by hand for a page whose full file is broken.pdf, and the pass gives
		// it 500 ms to finish drawing.
		view.render(null);
		Phone.pass(reader, 500);
		assertNull(view.getDrawable());

		// The same view on the same path, now holding a real PDF page, draws when asked again, so
		// an earlier failure doesn't stop a later attempt.
		Files.copy(new File(Phone.SAMPLE, "story_l2.pdf").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		view.render(null);
		Phone.pass(reader, 500);
		assertNotNull(view.getDrawable());
	}

	/** A vertical swipe through ten moves, released without waiting. */
	private static void swipe(TwixlReaderAndroidActivity reader, float y1, float y2) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			// Step 0 presses down, steps 1 to 10 move, and step 11 releases.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each move goes a tenth of the way; Math.min keeps the release at y2, the point of
			// the last move, so the release adds no further motion.
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 400, y1 + (y2 - y1) * Math.min(i, 10) / 10, 0);
			reader.dispatchTouchEvent(e);
			e.recycle();
			// The looper only runs what is already queued, and no time passes, so the release
			// follows the moves at once.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
