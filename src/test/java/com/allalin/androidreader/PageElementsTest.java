/*
 * Drives the sample publication's interactive page elements as a finger would, then checks the
 * views, media player states and reader flags that result. Each test starts a fresh reader before
 * it runs and destroys it afterwards. Tests open a page with open(), then act with tap, drag,
 * pinch or double tap. Positions are publication points: pxX and pxY turn them into screen pixels
 * from the reader's scale and offsets, and touch() builds and dispatches the MotionEvent. Media
 * and slideshow state is read from Robolectric shadows and from static fields of the element
 * classes, so each gesture lets the main looper run before anything is checked.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.ImageSequenceView;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWeboverlay;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.kiosk.KioskLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The page elements of the sample publication's long page (article 3) and "elements" article (4), used as
 * a reader does: positions are the publication's points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageElementsTest {

	/**
	 * Kept so the after-method can take the activity back through pause, stop and destroy in
	 * lifecycle order.
	 */
	private ActivityController<TwixlReaderAndroidActivity> controller;
	private TwixlReaderAndroidActivity reader;

	@Before
	public void startTheReader() throws Exception {
		ReaderApplication.reset();
		controller = Phone.startReader();
		reader = controller.get();
	}

	@After
	public void closeTheReader() {
		controller.pause().stop().destroy();
	}

	// ---- buttons

	@Test
	public void buttonsToggleTheirImageAndPlayPauseResumeAndStopAMovie() throws Exception {
		open(4, 1);
		UIButton play = (UIButton) container().findViewWithTag("b_mplay@2x.png");
		Drawable normal = play.getDrawable();
		// The four movie buttons sit in one row at y 338, 90 points apart: play at 52, pause at
		// 142, resume at 232, stop at 322.
		tap(52, 338);
		assertNotSame(normal, play.getDrawable());
		// Play starts the movie whose video view is tagged "1" and swaps the button's drawable for
		// its pressed image.
		assertEquals("1", UIMovie.videoview.getTag());
		MediaPlayer movie = UIMovie.mMediaPlayer;
		assertEquals(STARTED, state(movie));
		tap(142, 338);
		assertEquals(PAUSED, state(movie));
		tap(232, 338);
		assertEquals(STARTED, state(movie));
		tap(322, 338);
		// Stop removes the video view altogether and takes the player to END, not to STOPPED.
		assertNull(UIMovie.videoview);
		assertEquals(END, state(movie));
	}

	@Test
	public void soundButtonsPlayPauseResumeAndStopASound() throws Exception {
		open(4, 1);
		MediaPlayer before = UISound.audiostream;
		// a tap runs the play button (x 10 to 75) up to its edge and not beyond
		tapPx(pxX(10) - 0.5f, pxY(403));
		assertSame(before, UISound.audiostream);
		// Half a pixel inside the play button's left edge (point 10) starts sound id 2.
		tapPx(pxX(10) + 0.5f, pxY(403));
		MediaPlayer sound = UISound.audiostream;
		assertEquals(2, UISound.mSound.getId());
		assertEquals(STARTED, state(sound));
		tap(112, 403);
		assertEquals(PAUSED, state(sound));
		tap(182, 403);
		assertEquals(STARTED, state(sound));
		// The button at x 322 toggles: the first tap pauses the sound and the second resumes it.
		tap(322, 403);
		assertEquals(PAUSED, state(sound));
		tap(322, 403);
		assertEquals(STARTED, state(sound));
		// Unlike the movie's stop, the sound's stop leaves the player in STOPPED.
		tap(252, 403);
		assertEquals(STOPPED, state(sound));
	}

	@Test
	public void slideshowButtonsGoToAStateAndStepOnWithLoop() throws Exception {
		open(4, 1);
		MultistateViewFlipper slideshow = (MultistateViewFlipper) container().findViewById(3);
		// Three buttons at y 468: the first and the third both land on state 2 here, and the
		// second returns to state 0.
		tap(70, 468);
		assertEquals(2, slide(slideshow));
		tap(188, 468);
		assertEquals(0, slide(slideshow));
		tap(306, 468);
		assertEquals(2, slide(slideshow));
	}

	@Test
	public void linkButtonsOpenAWebOverlayAWebPageAndAnArticle() throws Exception {
		open(4, 1);
		// The right-hand link at y 533 opens the web overlay with a local web resource. Back
		// closes it, so the next tap reaches the page again.
		tap(306, 533);
		assertTrue(reader.isWeboverlayShown);
		assertEquals(web("overlay.html"), shadowOf(reader.mWeboverlay).getLastLoadedUrl());
		reader.onBackPressed();
		tap(188, 533);
		assertTrue(reader.EmbeddedWebviewerShown);
		// The middle link opens an http address in the reader's own embedded browser.
		assertEquals("http://localhost:8391/about.html", shadowOf((WebView) reader.mEmbeddedWebview.findViewById(R.id.embeddedWebview)).getLastLoadedUrl());
		reader.onBackPressed();
		// The left link jumps to article 3.
		tap(70, 533);
		assertEquals(3, ReaderApplication.currentArticle);
	}

	// ---- movies

	@Test
	public void aTapOnAMoviePlaysItInlineWithControlsBackToThePosterFrameOrUntilItsCloseViewClosesIt() throws Exception {
		open(4, 1);
		// A tap on the poster frame at (100, 115) plays the movie in the interactive container at
		// 160 points wide, which is 320 × scale pixels.
		tap(100, 115);
		RelativeLayout movie = UIMovie.globalmoviecontainer;
		assertSame(container(), movie.getParent());
		assertEquals(Math.round(px(160)), movie.getWidth());
		assertNotNull(UIMovie.ctlr);
		assertEquals(STARTED, state(UIMovie.mMediaPlayer));
		// Completion takes the page back to the poster frame, which detaches the movie container.
		playToTheEnd(UIMovie.mMediaPlayer);
		assertNull(movie.getParent());

		tap(100, 115);
		movie = UIMovie.globalmoviecontainer;
		MediaPlayer player = UIMovie.mMediaPlayer;
		// (25, 75) is the movie's close view. It detaches the container and ends the player.
		tap(25, 75);
		assertNull(movie.getParent());
		assertEquals(END, state(player));
	}

	@Test
	public void aMoviePlaysFullScreenOrKeepsItsLastFrameAsThePublicationSays() throws Exception {
		open(4, 2);
		// The movie at x 100 plays at the reader's full width and height and leaves the screen on
		// completion.
		tap(100, 335);
		RelativeLayout full = UIMovie.globalmoviecontainer;
		assertEquals((int) ReaderApplication.width, full.getWidth());
		assertEquals((int) ReaderApplication.height, full.getHeight());
		playToTheEnd(UIMovie.mMediaPlayer);
		assertNull(full.getParent());

		// The movie at x 275 keeps its last frame, so its container stays attached after
		// completion.
		tap(275, 335);
		RelativeLayout inline = UIMovie.globalmoviecontainer;
		playToTheEnd(UIMovie.mMediaPlayer);
		assertSame(container(), inline.getParent());
	}

	@Test
	public void anAutoplayMovieStartsAfterItsDelayLoopsAndStopsWhenTheReaderLeavesThePage() throws Exception {
		// Opened without open()'s one-second wait so the autoplay delay can be seen: after 300 ms
		// movie "11" is only prepared, and one second later it plays and loops.
		reader.doArticleAndPageLink(4, 2, true);
		Phone.pass(reader, 300);
		MediaPlayer movie = UIMovie.mMediaPlayer;
		assertEquals("11", UIMovie.videoview.getTag());
		assertEquals(PREPARED, state(movie));
		Phone.pass(reader, 1000);
		assertEquals(STARTED, state(movie));
		assertTrue(movie.isLooping());

		// A swipe up from 600 to 150 points leaves the page. The page position then reads 2 and
		// the movie has ended.
		drag(187, 600, 187, 150);
		assertEquals(2, ReaderApplication.getCurrentPagePosition());
		assertEquals(END, state(movie));
	}

	@Test
	public void aMovieInAScrollablePlaysInPlaceWithItsControlBar() throws Exception {
		open(4, 5);
		ScrollableView scrollable = find(container(), ScrollableView.class);
		// Two 200-point upward drags would give 400, but the scrollable snaps to its pages and
		// stops at 500.
		drag(187, 300, 187, 100);
		drag(187, 300, 187, 100);
		assertEquals(Math.round(px(500)), scrollable.getScrollY());
		// Taking 70 as the scrollable's top, the movie placeholder at content y 605 appears at 70
		// + 605 − 500 = 175 on the page.
		tap(187, 70 + 605 - 500);
		TextureView movie = (TextureView) scrollable.findViewWithTag(UINestedMovie.nestedmovietag);
		View place = scrollable.findViewWithTag("Placeholder42");
		// The nested movie takes the placeholder's top and width and shares a parent with its
		// control bar. The bar's first child reads "Pause" while the movie plays.
		assertEquals(place.getTop(), movie.getTop());
		assertEquals(place.getWidth(), movie.getWidth());
		assertSame(movie.getParent(), UINestedMovie.videocontrols.getParent());
		assertEquals(View.VISIBLE, UINestedMovie.videocontrols.getVisibility());
		assertEquals("Pause", ((TextView) UINestedMovie.videocontrols.getChildAt(0)).getText().toString());
	}

	@Test
	public void aMovieInASlideshowStatePlaysAndStopsWhenTheStateChanges() throws Exception {
		open(4, 4);
		MultistateViewFlipper slideshow = (MultistateViewFlipper) container().findViewById(31);
		// A tap at (100, 270) moves slideshow 31 to state 1, where the movie at (187, 165) can be
		// played.
		tap(100, 270);
		assertEquals(1, slide(slideshow));
		tap(187, 165);
		assertEquals("32", UIMovie.videoview.getTag());
		MediaPlayer movie = UIMovie.mMediaPlayer;
		assertEquals(STARTED, state(movie));
		// Swiping the slideshow on to state 2 removes the global movie container and ends that
		// state's movie.
		drag(300, 260, 60, 260);
		assertEquals(2, slide(slideshow));
		assertNull(UIMovie.globalmoviecontainer);
		assertEquals(END, state(movie));
	}

	// ---- sounds

	@Test
	public void aTapOnASoundPlaysItAndAnAutoSoundStartsAfterItsDelay() throws Exception {
		// As with the autoplay movie, sound 22 is only prepared 300 ms after opening and is
		// playing 1.3 s after opening.
		reader.doArticleAndPageLink(4, 3, true);
		Phone.pass(reader, 300);
		assertEquals(22, UISound.mSound.getId());
		assertEquals(PREPARED, state(UISound.audiostream));
		Phone.pass(reader, 1000);
		assertEquals(STARTED, state(UISound.audiostream));

		// A tap on sound 21 replaces the automatic sound as the current one.
		tap(187, 130);
		assertEquals(21, UISound.mSound.getId());
		assertEquals(STARTED, state(UISound.audiostream));
	}

	@Test
	public void backgroundMusicPlaysThePlaylistPausesForASoundAndFollowsTheActivity() throws Exception {
		open(4, 1);
		// The background music player is a private static field, so it is read by reflection.
		MediaPlayer music = ReflectionHelpers.getStaticField(UIBackgroundMusic.class, "mediaPlayer");
		assertEquals(STARTED, state(music));
		// The sound at (275, 115) pauses the music, and that sound's completion resumes it.
		tap(275, 115);
		assertEquals(PAUSED, state(music));
		playToTheEnd(UISound.audiostream);
		assertEquals(STARTED, state(music));
		// the playlist plays on (its one song again)
		playToTheEnd(music);
		assertEquals(STARTED, state(music));

		// The music follows the activity: pause pauses it and resume starts it again.
		controller.pause();
		assertEquals(PAUSED, state(music));
		controller.resume();
		assertEquals(STARTED, state(music));

		// the long page has no music: a sound, a pause and a resume show no music button
		open(3, 1);
		tap(100, 125);
		controller.pause().resume();
		assertEquals(View.GONE, reader.findViewById(R.id.topbarMusic).getVisibility());
	}

	// ---- slideshows

	@Test
	public void aSlideshowAutoAdvancesPausesOnATapSwipesAndGoesFullScreenOnADoubleTap() throws Exception {
		open(4, 4);
		MultistateViewFlipper slideshow = (MultistateViewFlipper) container().findViewById(31);
		assertEquals(0, slide(slideshow));
		// Autoplay moves the slideshow to slide 1 within 2.5 s.
		later(2500);
		assertEquals(1, slide(slideshow));
		// A tap pauses autoplay, so slide 1 is still shown 4 s later; a second tap resumes it, and
		// 3.5 s later slide 2 is shown.
		tap(300, 290);
		later(4000);
		assertEquals(1, slide(slideshow));
		tap(300, 290);
		later(3500);
		assertEquals(2, slide(slideshow));
		// A left-to-right swipe steps back one state, from 2 to 1.
		drag(60, 290, 300, 290);
		assertEquals(1, slide(slideshow));

		// A double tap shows the slideshow full screen at the reader's width.
		doubleTap(300, 290);
		assertTrue(reader.isMultistateFullscreen);
		assertEquals((int) ReaderApplication.width, slideshow.getWidth());
		reader.onBackPressed();
		Phone.pass(reader, 500);
		assertFalse(reader.isMultistateFullscreen);
		// After back and 500 ms, the slideshow is back to 335 points wide. The one-pixel tolerance
		// allows for rounding.
		assertEquals(Math.round(px(335)), slideshow.getWidth(), 1);
		doubleTap(300, 290);
		assertTrue(reader.isMultistateFullscreen);
		// a swipe in full screen, then the close button: the state now shown is loaded back at its size
		drag(300, 290, 60, 290);
		assertEquals(2, slide(slideshow));
		// The currentview tag indexes the three image views zero, one and two, which finds the one
		// now shown.
		int[] views = {R.id.zero, R.id.one, R.id.two};
		ImageView shown = slideshow.findViewById(views[(Integer) slideshow.getTag(R.id.currentview)]);
		Drawable full = shown.getDrawable();
		// The close button's tag is the prefix followed by the slideshow id, 31.
		container().findViewWithTag(MultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + 31).performClick();
		Phone.pass(reader, 500);
		assertFalse(reader.isMultistateFullscreen);
		assertNotSame(full, shown.getDrawable());
	}

	@Test
	public void theButtonsSoundsAndWebViewersOfASlideshowStateWork() throws Exception {
		open(4, 4);
		MultistateViewFlipper slideshow = (MultistateViewFlipper) container().findViewById(31);
		tap(100, 270);
		assertEquals(1, slide(slideshow));
		// A swipe from right to left advances the slideshow from state 1 to state 2.
		drag(300, 290, 60, 290);
		assertEquals(2, slide(slideshow));
		// In state 2, sound 33 at (110, 155) plays, and the state's own web viewer has loaded
		// index.html.
		tap(110, 155);
		assertEquals(33, UISound.mSound.getId());
		assertEquals(STARTED, state(UISound.audiostream));
		assertEquals(web("index.html"), shadowOf(find(slideshow, UIWebview.class)).getLastLoadedUrl());
	}

	@Test
	public void aSlideshowWithoutLoopStopsAtItsEndsAndAutoplayStopsAtItsStopState() throws Exception {
		open(4, 1);
		MultistateViewFlipper slideshow = (MultistateViewFlipper) container().findViewById(3);
		// This slideshow has no loop: a right swipe at state 0 stays at 0.
		drag(60, 235, 300, 235);
		assertEquals(0, slide(slideshow));
		// The first button goes to state 2, a further left swipe stays at 2, and a right swipe
		// goes back to 1.
		tap(70, 468);
		drag(300, 235, 60, 235);
		assertEquals(2, slide(slideshow));
		drag(60, 235, 300, 235);
		assertEquals(1, slide(slideshow));

		// Portrait pages are indexed from zero while open() counts pages from one, so get(3) is
		// the page that open(4, 4) shows. The stop state is set on the model before reopening so
		// the new view reads it.
		Page slideshows = TwixlReaderAndroidActivity.articles.get(4).getPortraitPages().get(3);
		slideshows.getMultistates().get(0).setStopAtState("two");
		open(4, 4);
		later(3500);
		later(3500);
		// After two 3.5 s waits, autoplay is holding at state 1.
		assertEquals(1, slide((MultistateViewFlipper) container().findViewById(31)));
	}

	// ---- scrollables

	@Test
	public void aScrollableScrollsSnapsToItsPagesAndTapsReachItsButtonsAndSounds() throws Exception {
		open(4, 5);
		ScrollableView scrollable = find(container(), ScrollableView.class);
		// One 150-point upward drag snaps on to 250 points.
		drag(187, 300, 187, 150);
		assertEquals(Math.round(px(250)), scrollable.getScrollY());
		// A 50-point drag is too short to reach another page, so the scroll snaps back to 250.
		drag(187, 300, 187, 250);
		assertEquals(Math.round(px(250)), scrollable.getScrollY());

		// Content y 340 shows at 70 + 340 − 250 = 160, which reaches sound 41. Content y 320
		// likewise reaches the overlay link.
		tap(267, 70 + 340 - 250);
		assertEquals(41, UISound.mSound.getId());
		tap(110, 70 + 320 - 250);
		assertTrue(reader.isWeboverlayShown);
	}

	@Test
	public void aZoomingScrollablePansAndPinchZoomsAndTapsReachItsContent() throws Exception {
		open(4, 5);
		ScrollableZoomView zoom = find(container(), ScrollableZoomView.class);
		View content = zoom.getChildAt(0);
		// Taking the zoom view's content origin at (20, 350), the tap lands 140 and 100 points
		// into the content, on sound 43.
		tap(20 + 140, 350 + 100);
		assertEquals(43, UISound.mSound.getId());

		// Dragging left and up pans the content, so both of its translations turn negative.
		drag(300, 500, 100, 420);
		assertTrue(content.getTranslationX() < 0);
		assertTrue(content.getTranslationY() < 0);
		// zoomed out as far as it goes, the whole content shows, and its web link button
		pinch(pxX(187), pxY(475), 300, 100);
		pinch(pxX(187), pxY(475), 300, 100);
		// Two pinches closing from 300 to 100 px half-span reach the lowest scale, 0.5.
		assertEquals(0.5f, content.getScaleX(), 0.01f);
		// The screen position of content point (530, 380) is the view's left or top, plus the
		// translation, plus the point's pixel distance times the scale.
		tapPx(zoom.getLeft() + content.getTranslationX() + px(530) * content.getScaleX(),
				zoom.getTop() + content.getTranslationY() + px(380) * content.getScaleY());
		assertTrue(reader.EmbeddedWebviewerShown);
		reader.onBackPressed();
		// Spreading the fingers from 100 to 300 px half-span zooms in again past 0.6.
		pinch(pxX(187), pxY(475), 100, 300);
		assertTrue(content.getScaleX() > 0.6f);
	}

	// ---- long pages, image sequences

	@Test
	public void aLongPageScrollsAndItsElementsWork() throws Exception {
		open(3, 1);
		// Article 3's scroll view is the long page.
		LongpageScrollview page = (LongpageScrollview) reader.getScrollView(3);
		tap(100, 125);
		assertEquals(51, UISound.mSound.getId());
		drag(187, 600, 187, 200);
		int scrolled = page.getScrollY();
		assertTrue(scrolled > 0);
		// The content y of 720 points, less the scroll, is the movie's on-screen y. It is kept at
		// least 60 px below the top so the tap lands on screen.
		tapPx(pxX(187), Math.max(px(720), scrolled + 60) - scrolled);
		assertEquals("52", UIMovie.videoview.getTag());
		assertSame(page.interactiveContainer, UIMovie.globalmoviecontainer.getParent());

		// left while it loads again: no strips are added, and what was opened is released
		ViewGroup strips = ReflectionHelpers.getField(page, "backgroundContainer");
		int shown = strips.getChildCount();
		// cleanup, render and cleanup again in a row, followed by a second of idle time, must
		// leave the strip count unchanged and the region decoder recycled.
		page.cleanup();
		page.render();
		page.cleanup();
		Phone.pass(reader, 1000);
		assertEquals(shown, strips.getChildCount());
		assertTrue(((BitmapRegionDecoder) ReflectionHelpers.getField(page, "bitmapDecoder")).isRecycled());
	}

	@Test
	public void aLongPageWhoseFileCannotBeReadOpensWithItsElements() throws Exception {
		// With the long page's image file removed, the page still opens and its sound 51 still
		// answers a tap.
		assertTrue(new File(KioskLocation.getKioskRootFolder(), "sample/publication/long_p1@2x.png").delete());
		open(3, 1);
		tap(100, 125);
		assertEquals(51, UISound.mSound.getId());
	}

	@Test
	public void draggingAnImageSequenceStepsThroughItsFramesWithLoopAndReverse() throws Exception {
		open(4, 6);
		ImageSequenceView frames = find(container(), ImageSequenceView.class);
		Bitmap first = ((BitmapDrawable) frames.getDrawable()).getBitmap();
		// The first frame has been decoded: a pixel near its corner is not zero.
		assertTrue(first.getPixel(10, 10) != 0);
		// A 50-point drag to the right steps from frame 0 to frame 1.
		drag(60, 170, 60 + 50, 170);
		assertEquals(1, (int) ReflectionHelpers.getField(frames, "image"));
		// A 100-point drag to the left wraps around, with loop on, from frame 1 to frame 6.
		drag(250, 170, 150, 170);
		assertEquals(6, (int) ReflectionHelpers.getField(frames, "image"));
		// With reverse set on the model, the same rightward drag steps back from frame 6 to frame
		// 5.
		TwixlReaderAndroidActivity.articles.get(4).getPortraitPages().get(5).getImagessequences().get(0).setReverse(true);
		drag(60, 170, 110, 170);
		assertEquals(5, (int) ReflectionHelpers.getField(frames, "image"));
	}

	// ---- web viewers

	@Test
	public void aPagesWebViewLoadsItsUrlAndOpensLinksInItTheReadersBrowserOrOutside() throws Exception {
		open(4, 6);
		UIWebview web = find(container(), UIWebview.class);
		assertEquals(web("index.html"), shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// until the first page has loaded, a link loads in the web view
		assertTrue(client.shouldOverrideUrlLoading(web, web("link.html")));
		assertEquals(web("link.html"), shadowOf(web).getLastLoadedUrl());
		// Once a page has finished loading, a link opens in the reader's embedded browser instead.
		client.onPageFinished(web, web("link.html"));
		client.shouldOverrideUrlLoading(web, web("index.html"));
		assertTrue(reader.EmbeddedWebviewerShown);
		assertEquals(web("index.html"), shadowOf((WebView) reader.mEmbeddedWebview.findViewById(R.id.embeddedWebview)).getLastLoadedUrl());
		reader.onBackPressed();

		// The tp-open-in-device-browser query flag sends the link outside as an ACTION_VIEW
		// intent.
		String outside = "http://localhost:8391/about.html?tp-open-in-device-browser=1";
		client.shouldOverrideUrlLoading(web, outside);
		Intent browser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("localhost", browser.getData().getHost());

		// With openLinksInline set, links load in the page's web view again even after its first
		// page has loaded, and the embedded browser stays hidden.
		TwixlReaderAndroidActivity.articles.get(4).getPortraitPages().get(5).getWebviewers().get(0).setOpenLinksInline(true);
		client.shouldOverrideUrlLoading(web, web("link.html"));
		assertFalse(reader.EmbeddedWebviewerShown);
		assertEquals(web("link.html"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aPagesWebViewKeepsFilePagesToTheirOriginGivesNoPageTheLocationAndGoesBackAfterAFullScreenVideo() throws Exception {
		open(4, 6);
		UIWebview web = find(container(), UIWebview.class);
		// File pages may not reach other origins.
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		List<Boolean> allowed = new ArrayList<>();
		// The geolocation prompt is answered at once, with allow false.
		chrome.onGeolocationPermissionsShowPrompt("http://localhost:8391/", (origin, allow, retain) -> allowed.add(allow));
		assertEquals(List.of(false), allowed);

		// a full-screen video, left by back; the next back goes back in the page's history
		List<String> hidden = new ArrayList<>();
		chrome.onShowCustomView(new FrameLayout(reader), () -> hidden.add("hidden"));
		// This first back only leaves the full-screen video.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chrome.onHideCustomView();
		shadowOf(web).pushEntryToHistory(web("index.html"));
		shadowOf(web).pushEntryToHistory(web("link.html"));
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Only the second back, with two history entries, calls goBack, so exactly one goBack is
		// counted.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void theReadersBrowserGoesBackAndForwardReloadsAndCloses() throws Exception {
		open(4, 1);
		tap(188, 533);
		View browser = reader.mEmbeddedWebview;
		WebView web = (WebView) browser.findViewById(R.id.embeddedWebview);
		// the web engine's history after following a link
		shadowOf(web).pushEntryToHistory("http://localhost:8391/about.html");
		shadowOf(web).pushEntryToHistory("http://localhost:8391/next.html");
		// Each browser button calls the web engine exactly once. Close also detaches the browser
		// view.
		browser.findViewById(R.id.embeddedBack).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		browser.findViewById(R.id.embeddedForward).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		browser.findViewById(R.id.embeddedReload).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		browser.findViewById(R.id.embeddedClose).performClick();
		assertFalse(reader.EmbeddedWebviewerShown);
		assertNull(browser.getParent());
	}

	@Test
	public void aWebOverlayClosesByItsCloseButtonATapOnTheDimmedPageOrBack() throws Exception {
		open(4, 1);
		tap(306, 533);
		UIWeboverlay overlay = find(reader.getScrollView(4), UIWeboverlay.class);
		// (30, 120) is the overlay's close button.
		tap(30, 120);
		assertNull(overlay.getParent());
		assertFalse(reader.isWeboverlayShown);

		tap(306, 533);
		overlay = find(reader.getScrollView(4), UIWeboverlay.class);
		// A tap at (187, 600) lands on the dimmed page around the overlay and closes it as well.
		tap(187, 600);
		assertNull(overlay.getParent());

		tap(306, 533);
		overlay = find(reader.getScrollView(4), UIWeboverlay.class);
		reader.onBackPressed();
		assertNull(overlay.getParent());
		assertFalse(reader.isWeboverlayShown);
	}

	// ---- helpers

	private void open(int article, int page) throws Exception {
		// The one-second pass lets the page finish loading and its timed elements start before the
		// test acts.
		reader.doArticleAndPageLink(article, page, true);
		Phone.pass(reader, 1000);
	}

	/** A web resource of the sample, as a web view's address. */
	private static String web(String name) {
		return "file:///" + new File(KioskLocation.getKioskRootFolder(), "sample/publication/WebResources/sample/" + name);
	}

	private RelativeLayout container() {
		return reader.getInteractiveContainer();
	}

	private static float px(double points) {
		// One point is two pixels at scale 1. For example, 160 points at scale 0.75 is 240 px.
		return (float) (points * 2 * ReaderApplication.scale);
	}

	private static float pxX(double points) {
		// Adds the reader's horizontal offset, so points count from the publication's left edge on
		// screen.
		return (float) ReaderApplication.offsetX + px(points);
	}

	private static float pxY(double points) {
		return (float) ReaderApplication.offsetY + px(points);
	}

	private void tap(double x, double y) throws Exception {
		tapPx(pxX(x), pxY(y));
	}

	private void tapPx(float x, float y) throws Exception {
		// Down and up share one down time. The 400 ms pass afterwards lets delayed tap handling
		// run.
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, 1, x, y, 0);
		touch(down, MotionEvent.ACTION_UP, 1, x, y, 0);
		Phone.pass(reader, 400);
	}

	private void doubleTap(double x, double y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, 1, pxX(x), pxY(y), 0);
		touch(down, MotionEvent.ACTION_UP, 1, pxX(x), pxY(y), 0);
		// The second tap comes 100 ms after the first, within Android's default double-tap timeout
		// of 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, 1, pxX(x), pxY(y), 0);
		touch(down, MotionEvent.ACTION_UP, 1, pxX(x), pxY(y), 0);
		Phone.pass(reader, 500);
	}

	private void drag(double x1, double y1, double x2, double y2) throws Exception {
		Phone.drag(reader, pxX(x1), pxY(y1), pxX(x2), pxY(y2));
	}

	/** Two fingers around (x, y), from half a span apart to another, as a pinch. */
	private void pinch(float x, float y, float from, float to) throws Exception {
		long down = SystemClock.uptimeMillis();
		// Pointer index 1, shifted into the action bits, marks the second finger's POINTER_DOWN
		// and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(down, MotionEvent.ACTION_DOWN, 1, x, y, from);
		touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, from);
		// Ten moves step the half-span evenly. For 300 to 100 they go 280, 260, … 100, so the
		// fingers close from 600 to 200 px apart.
		for (int i = 1; i <= 10; i++) {
			touch(down, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * i / 10);
		}
		touch(down, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, to);
		touch(down, MotionEvent.ACTION_UP, 1, x, y, to);
		Phone.pass(reader, 300);
	}

	private void touch(long down, int action, int fingers, float x, float y, float half) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The first finger is half a span to the left and the second half a span to the right.
			// With one finger and a half-span of 0, it sits on the point.
			coords[i].x = i == 0 ? x - half : x + half;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Moving the clock 20 ms before each event spaces the event times, which gesture detectors
		// use to measure speed and timing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Meta and button state 0, precision 1, device 0, edge flags 0, touchscreen source, flags
		// 0.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		reader.dispatchTouchEvent(e);
		// The event is recycled once dispatched. Idling then runs whatever the dispatch posted.
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the reader's timers run, then what they started. */
	private void later(long ms) throws Exception {
		// Moving the main looper's clock fires the reader's timers, such as slideshow autoplay.
		// The pass that follows lets what they started settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Phone.pass(reader, 300);
	}

	/** The player reaches the end of its file. */
	private void playToTheEnd(MediaPlayer player) throws Exception {
		// The shadow calls the player's completion listener as if the file had ended.
		shadowOf(player).invokeCompletionListener();
		Phone.pass(reader, 100);
	}

	private static ShadowMediaPlayer.State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	private static int slide(MultistateViewFlipper slideshow) {
		// The slideshow keeps its current slide index as a view tag.
		return (Integer) slideshow.getTag(R.id.currentslide);
	}

	/**
	 * Searches depth first, root included, and returns the first match in child order, or null if
	 * there is none.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
