/*
 * Robolectric tests of moving through a publication: the tap bar, table of contents, bookmarks,
 * search, background music and the special links. They also cover history, horizontal-only and
 * right-to-left layouts, the tablet scrubber, the rating prompt, the trial message and the
 * inactivity timeout. Reader state such as the current article, the top bar and the article list
 * is static. Each test therefore resets it first, and the original settings map is restored after
 * every test. Helpers tap a button by its link, follow a link directly, or open a changed copy of
 * the sample and wait for it to load.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TocElement;
import com.allalin.androidreader.util.TpLinkUtil;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

	/**
	 * Captured before any test runs, so tests that replace the settings can be undone.
	 */
	private final Map<String, Object> settings = ReaderApplication.properties;

	@Before
	public void freshReader() {
		ReaderApplication.reset();
		// Every media source reports a duration of 10000 ms and no preparation delay, so the
		// articles' playlists can start and pause.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@After
	public void restoreSettings() {
		ReaderApplication.properties = settings;
	}

	// ---- helpers

	/** Taps the middle of the current page's button whose action has this url (or pagelink article). */
	private static void tapButton(TwixlReaderAndroidActivity reader, String url) throws Exception {
		// Each button is matched on its first action only, by URL or by article name.
		for (TMButton b : reader.getCurrentPageObject().getButtons()) {
			Action a = b.getActions().get(0);
			if (url.equals(a.getUrl()) || url.equals(a.getArticle())) {
				// Page coordinates are turned into screen ones: offset plus the button's centre
				// times scale. For example, x 100, width 50, scale 2 and offset 10 give 10 + 125 ×
				// 2 = 260.
				reader.tapCheck(ReaderApplication.offsetX + (b.getX() + b.getW() / 2) * ReaderApplication.scale,
						ReaderApplication.offsetY + (b.getY() + b.getH() / 2) * ReaderApplication.scale);
				// The 400 ms pass lets the page change started by the tap finish.
				Phone.pass(reader, 400);
				return;
			}
		}
		fail("no button for " + url);
	}

	private static void link(TwixlReaderAndroidActivity reader, String url) throws Exception {
		// The link goes through the same detector page links use, followed by the same 400 ms
		// pass.
		TpLinkUtil.tpLinkDetect(reader, url);
		Phone.pass(reader, 400);
	}

	private static void assertAt(int article, int page) {
		assertEquals(article, ReaderApplication.currentArticle);
		// The page is the position within the current article, counted from 0.
		assertEquals(page, ReaderApplication.getCurrentPagePosition());
	}

	private static ListView list(TwixlReaderAndroidActivity reader) {
		return (ListView) reader.findViewById(R.id.topbarList);
	}

	private static String text(TwixlReaderAndroidActivity reader, int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** Copies the sample into the app's files at folder (its XML changed from -> to, saved as xmlName) and opens it with these extras. */
	private static TwixlReaderAndroidActivity openCopy(String folder, String xmlName, String from, String to, Intent extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(app.getExternalFilesDir(null), folder);
		// The whole sample is copied first, then the chosen XML file is overwritten: unchanged
		// when from is null, otherwise with every from replaced by to.
		FileUtils.copyDirectory(Phone.SAMPLE, dir);
		String xml = FileUtils.readFileToString(new File(Phone.SAMPLE, "publication_667x375.xml"), "UTF-8");
		FileUtils.writeStringToFile(new File(dir, xmlName), from == null ? xml : xml.replace(from, to), "UTF-8");
		// appPath is the folder relative to the files folder the sample was copied into.
		extras.setClass(app, TwixlReaderAndroidActivity.class).putExtra("appPath", folder);
		TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, extras).setup().get();
		// The adapter is set after loading, so the loop idles the main looper every 10 ms, for at
		// most 500 rounds, about five seconds.
		for (int i = 0; i < 500 && reader.adapter == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Phone.pass(reader, 1000);
		return reader;
	}

	/** Rating prompts shown so far: the dialogs with a "Later" button. */
	private static int ratePrompts() {
		int n = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs stay in the shown list, so the count is cumulative over the test.
			if (d instanceof AlertDialog && ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL) != null
					&& "Later".contentEquals(((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).getText())) {
				n++;
			}
		}
		return n;
	}

	private static TwixlReaderAndroidActivity openLibraryCopy(String folder, String from, String to) throws Exception {
		return openCopy(folder, "publication_667x375.xml", from, to, new Intent().putExtra("appType", "library"));
	}

	// ---- the jobs

	@Test
	public void aTapOnAnEmptySpotShowsTheBarWithTheTitleUntilTheTimeoutOrTheNextTap() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
		// A drag whose start and end match acts as a tap on an empty spot.
		Phone.drag(reader, 400, 700, 400, 700);
		assertTrue(TwixlReaderAndroidActivity.topbar.isVisible());
		assertEquals("Sample magazine", text(reader, R.id.topbarTitle));
		// The bar hides on its own within 2000 ms.
		Phone.pass(reader, 2000);
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());

		Phone.drag(reader, 400, 700, 400, 700);
		assertTrue(TwixlReaderAndroidActivity.topbar.isVisible());
		// A second tap while the bar is shown hides it.
		Phone.drag(reader, 400, 700, 400, 700);
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
	}

	@Test
	public void theTableOfContentsListsTheArticlesAndOpensTheTappedOne() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		TwixlReaderAndroidActivity.topbar.show();
		reader.findViewById(R.id.topbarToc).performClick();
		ListView toc = list(reader);
		assertEquals(5, toc.getAdapter().getCount());
		View first = toc.getAdapter().getView(0, null, toc);
		assertEquals("Introduction", ((TextView) first.findViewById(R.id.tocTitle)).getText().toString());
		assertEquals("Pages in both orientations", ((TextView) first.findViewById(R.id.tocTagline)).getText().toString());
		assertNotNull(((ImageView) first.findViewById(R.id.tocThumb)).getDrawable());

		// Position 2 opens the third entry at its first page and closes the bar.
		toc.performItemClick(first, 2, 2);
		Phone.pass(reader, 1000);
		assertAt(2, 0);
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
		assertNotNull(Phone.pageImage(reader, 2, 0).getDrawable());
	}

	@Test
	public void bookmarksShowInTheBarAreListedAndKeptAcrossARestart() throws Exception {
		ActivityController<TwixlReaderAndroidActivity> controller = Phone.startReader();
		TwixlReaderAndroidActivity reader = controller.get();
		// After this drag the reader is on the first article's second page (position 1). The
		// bookmark lists it as "Page 2", counting from 1.
		Phone.drag(reader, 400, 1200, 400, 300);
		TwixlReaderAndroidActivity.topbar.show();
		assertEquals("Mark", text(reader, R.id.topbarBookmark));
		reader.findViewById(R.id.topbarBookmark).performClick();
		assertEquals("Marked", text(reader, R.id.topbarBookmark));
		// a link to a page already marked adds it no second time
		TpLinkUtil.tpLinkDetect(reader, "tp-bookmark://add");
		controller.pause().stop().destroy();

		// After the reset and restart the reader opens at the start, which is not marked.
		ReaderApplication.reset();
		reader = Phone.startReader().get();
		assertAt(0, 0);
		TwixlReaderAndroidActivity.topbar.show();
		assertEquals("Mark", text(reader, R.id.topbarBookmark));
		reader.findViewById(R.id.topbarBookmarks).performClick();
		ListView bookmarks = list(reader);
		assertEquals(1, bookmarks.getAdapter().getCount());
		TocElement marked = (TocElement) bookmarks.getAdapter().getItem(0);
		assertEquals("Introduction", marked.getTitle());
		assertEquals("Page 2", marked.getTagline());
		bookmarks.performItemClick(null, 0, 0);
		Phone.pass(reader, 1000);
		assertAt(0, 1);

		TwixlReaderAndroidActivity.topbar.show();
		assertEquals("Marked", text(reader, R.id.topbarBookmark));
		// Unmarking the one bookmark leaves the list empty with its "No bookmarks yet" heading.
		reader.findViewById(R.id.topbarBookmark).performClick();
		assertEquals("Mark", text(reader, R.id.topbarBookmark));
		reader.findViewById(R.id.topbarBookmarks).performClick();
		assertEquals("No bookmarks yet", text(reader, R.id.topbarListHeading));
		assertEquals(0, list(reader).getAdapter().getCount());
	}

	@Test
	public void searchListsTheArticlesWhoseTitleOrTaglineHoldTheTerm() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		// The %20 is decoded and the term shown in lower case. Only "A story" holds "pdf page",
		// and opening it goes to article 1.
		link(reader, "tp-search://PDF%20page");
		assertEquals("Search \"pdf page\": 1 found", text(reader, R.id.topbarListHeading));
		ListView found = list(reader);
		assertEquals("A story", ((TocElement) found.getAdapter().getItem(0)).getTitle());
		found.performItemClick(null, 0, 0);
		Phone.pass(reader, 1000);
		assertAt(1, 0);

		link(reader, "tp-search://page");
		assertEquals(2, list(reader).getAdapter().getCount());
		link(reader, "tp-search://nothing");
		assertEquals(0, list(reader).getAdapter().getCount());
	}

	@Test
	public void theMusicButtonPausesAndPlaysTheArticlesPlaylist() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		ImageView music = (ImageView) reader.findViewById(R.id.topbarMusic);
		// The first article has no playlist, so the music button is gone; the last article has one
		// and shows it with the pause icon.
		assertEquals(View.GONE, music.getVisibility());
		link(reader, "tp-last-article://show");
		assertEquals(View.VISIBLE, music.getVisibility());
		assertEquals(R.drawable.bg_music_pause, shadowOf(music.getDrawable()).getCreatedFromResId());
		music.performClick();
		assertEquals(R.drawable.bg_music_play, shadowOf(music.getDrawable()).getCreatedFromResId());
		music.performClick();
		assertEquals(R.drawable.bg_music_pause, shadowOf(music.getDrawable()).getCreatedFromResId());
		link(reader, "tp-first-article://show");
		assertEquals(View.GONE, music.getVisibility());
	}

	@Test
	public void theLinksPageFollowsArticleAndPageLinks() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		// Each row holds a link, the expected article and the expected page, all followed from
		// article 2 page 1. Page-link pages count from 1 ("story/2" gives page 1), while navto
		// pages count from 0 ("intro#1" gives page 1). The unknown "nowhere" keeps article 2 at
		// its first page and shows a toast.
		Object[][] links = {
				{ "tp-next-article://show", 3, 0 }, { "tp-previous-article://show", 1, 0 }, { "tp-first-article://show", 0, 0 },
				{ "tp-next-page://show", 2, 1 }, { "tp-last-page://show", 2, 2 }, { "tp-article-bottom://show", 2, 2 },
				{ "tp-pagelink://story/2", 1, 1 }, { "navto://intro#1", 0, 1 }, { "story", 1, 0 }, { "tp-pagelink://nowhere", 2, 0 } };
		for (Object[] l : links) {
			// Each link starts again from article 2 page 1, so no row depends on the one before.
			reader.doArticleAndPageLink(2, 1, false);
			Phone.pass(reader, 400);
			tapButton(reader, (String) l[0]);
			assertEquals((String) l[0], l[1], ReaderApplication.currentArticle);
			assertEquals((String) l[0], l[2], ReaderApplication.getCurrentPagePosition());
		}
		assertEquals("This article does not exist: tp-pagelink://nowhere", ShadowToast.getTextOfLatestToast());

		reader.doArticleAndPageLink(2, 2, false);
		Phone.pass(reader, 400);
		tapButton(reader, "tp-previous-page://show");
		assertAt(2, 0);
		// From the last page, both the first-page and article-top links go back to page 0.
		for (String up : new String[] { "tp-first-page://show", "tp-article-top://show" }) {
			link(reader, "tp-last-page://show");
			link(reader, up);
			assertAt(2, 0);
		}
		// The target page's image is loaded after these jumps.
		assertNotNull(Phone.pageImage(reader, 2, 0).getDrawable());
	}

	@Test
	public void theLinksPageRunsTheBarListsBookmarksMusicAndStore() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		// The links page is its own article, named links.
		link(reader, "tp-pagelink://links");
		tapButton(reader, "tp-toolbar://show");
		assertTrue(TwixlReaderAndroidActivity.topbar.isVisible());
		tapButton(reader, "tp-toolbar://hide");
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
		tapButton(reader, "tp-toolbar://toggle");
		assertTrue(TwixlReaderAndroidActivity.topbar.isVisible());
		tapButton(reader, "tp-toc://show");
		assertEquals("Contents", text(reader, R.id.topbarListHeading));
		tapButton(reader, "tp-bookmarks://show");
		assertEquals("No bookmarks yet", text(reader, R.id.topbarListHeading));

		// these run once, reported handled, and open no browser over the page
		tapButton(reader, "tp-bookmark://add");
		TwixlReaderAndroidActivity.topbar.show();
		assertEquals("Marked", text(reader, R.id.topbarBookmark));
		tapButton(reader, "tp-bookmark://remove");
		TwixlReaderAndroidActivity.topbar.show();
		assertEquals("Mark", text(reader, R.id.topbarBookmark));
		ImageView music = (ImageView) reader.findViewById(R.id.topbarMusic);
		tapButton(reader, "tp-background-music://pause");
		assertEquals(R.drawable.bg_music_play, shadowOf(music.getDrawable()).getCreatedFromResId());
		tapButton(reader, "tp-background-music://resume");
		assertEquals(R.drawable.bg_music_pause, shadowOf(music.getDrawable()).getCreatedFromResId());
		assertFalse(reader.EmbeddedWebviewerShown);
		// Only the four bookmark and music links are counted among UIAction's log lines for
		// detected special links.
		int handled = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UIAction.class.getName()))
			if (item.msg.matches("Special tp link detected : tp-(bookmark|background-music)://.*")) handled++;
		assertEquals(4, handled);

		// the reader of a kiosk issue goes back to the store
		tapButton(reader, "tp-store://show");
		assertTrue(reader.isFinishing());
	}

	@Test
	public void historyBackReturnsToWhereTheReaderWasInTurn() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		// The page link, then a drag to the next article, leave two history entries.
		link(reader, "tp-pagelink://story/2");
		Phone.drag(reader, 700, 700, 100, 700);
		assertAt(2, 0);
		link(reader, "tp-history://back");
		assertAt(1, 1);
		link(reader, "tp-history://back");
		assertAt(0, 0);
		// With no history left, back keeps the reader where it is.
		link(reader, "tp-history://back");
		assertAt(0, 0);
	}

	@Test
	public void linksAndContentsFindTheArticlesOfAHorizontalOnlyPublication() throws Exception {
		// Marking the publication horizontal-only makes each page its own article, giving 14.
		TwixlReaderAndroidActivity reader = openLibraryCopy("shelf/flat", "bothOrientations=\"both\"", "bothOrientations=\"both\" horizontalOnly=\"true\"");
		assertEquals(14, TwixlReaderAndroidActivity.articles.size());
		// "intro/2" becomes article 1, "links#1" article 5 and "links" article 4. "story/9" names
		// no page, so the reader stays at 4 and the toast named below is shown.
		link(reader, "tp-pagelink://intro/2");
		assertAt(1, 0);
		link(reader, "navto://links#1");
		assertAt(5, 0);
		link(reader, "tp-pagelink://links");
		assertAt(4, 0);
		link(reader, "tp-pagelink://story/9");
		assertAt(4, 0);
		// a page part that is no number: the page link stays, the navto link opens the article
		link(reader, "tp-pagelink://story/x");
		assertAt(4, 0);
		link(reader, "navto://intro#top");
		assertAt(0, 0);
		// the table of contents opens the first page of its article
		TwixlReaderAndroidActivity.topbar.showTOC();
		// The first article has two pages, split into articles 0 and 1, so entry 1 (story) opens
		// article 2.
		list(reader).performItemClick(null, 1, 1);
		Phone.pass(reader, 400);
		assertAt(2, 0);
		assertEquals("This article does not exist: tp-pagelink://story/9", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightToLeftPublicationsOpenAtTheLastArticleAndRunArticleLinksTheOtherWay() throws Exception {
		// Switching the reading direction makes the reader open at article 4, the last of five.
		TwixlReaderAndroidActivity reader = openLibraryCopy("shelf/rtl", "left-to-right", "right-to-left");
		assertAt(4, 0);
		assertNotNull(Phone.pageImage(reader, 4, 0).getDrawable());
		// Previous and next swap direction. Previous at article 4 stays put, next goes to 3, the
		// last article is 0 and the first is 4.
		link(reader, "tp-previous-article://show");
		assertAt(4, 0);
		link(reader, "tp-next-article://show");
		assertAt(3, 0);
		link(reader, "tp-last-article://show");
		assertAt(0, 0);
		link(reader, "tp-next-article://show");
		assertAt(0, 0);
		link(reader, "tp-previous-article://show");
		assertAt(1, 0);
		link(reader, "tp-first-article://show");
		assertAt(4, 0);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
	public void theOldScrubberOfATabletLibraryListsTheArticlesFollowsAndJumps() throws Exception {
		// The tablet copy uses publication.xml rather than the 667x375 file, and the extra turns
		// on the old scrubber.
		TwixlReaderAndroidActivity reader = openCopy("shelf/tablet", "publication.xml", null, null,
				new Intent().putExtra("appType", "library").putExtra("useOldScrubber", true));
		View scrubber = reader.findViewById(R.id.oldScrubberBottomBar);
		assertEquals(View.GONE, scrubber.getVisibility());
		// On this tablet a tap shows the scrubber, not the top bar.
		reader.tapCheck(400, 300);
		assertEquals(View.VISIBLE, scrubber.getVisibility());
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
		// The cells sit two levels inside the scrubber, one per article of this copy.
		ViewGroup cells = (ViewGroup) ((ViewGroup) ((ViewGroup) scrubber).getChildAt(0)).getChildAt(0);
		assertEquals(3, cells.getChildCount());
		assertTrue(cells.getChildAt(0).isSelected());

		cells.getChildAt(2).performClick();
		Phone.pass(reader, 1000);
		assertAt(2, 0);
		assertTrue(cells.getChildAt(2).isSelected());
		// The scrubber hides on its own within a further 3000 ms.
		Phone.pass(reader, 3000);
		assertEquals(View.GONE, scrubber.getVisibility());

		// A drag from left to right goes back one article, and the scrubber's selection follows.
		Phone.drag(reader, 100, 600, 700, 600);
		assertAt(1, 0);
		assertTrue(cells.getChildAt(1).isSelected());
	}

	@Test
	public void theRatingPromptComesAfterTheCountedLaunchesWhereTheSettingsAllowAndKeepsTheAnswer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With 5 counted launches stored, the next launch shows no prompt and the one after does.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 5).commit();
		Phone.startReader().pause().stop().destroy();
		assertEquals(0, ratePrompts());
		Phone.startReader();
		assertEquals(1, ratePrompts());
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// "Later" sets the stored count back to 0.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", -1));

		// With 6 stored, the very next launch prompts.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 6).commit();
		Phone.startReader();
		assertEquals(2, ratePrompts());
		prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative answer is kept, so the next launch shows no prompt.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Phone.startReader();
		assertEquals(2, ratePrompts());

		// Clearing the preferences drops that refusal, so only the allowAppRating setting keeps
		// the prompt away.
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear().putLong("launch_count", 6).commit();
		ReaderApplication.properties = new java.util.HashMap<String, Object>(settings);
		ReaderApplication.properties.put("allowAppRating", Boolean.FALSE);
		Phone.startReader();
		assertEquals(2, ratePrompts());
	}

	@Test
	public void theTrialEditionShowsItsMessageBarForAWhile() throws Exception {
		ReaderApplication.properties = new java.util.HashMap<String, Object>(settings);
		ReaderApplication.properties.put("productEdition", "explore");
		// An empty folder copies the sample straight into the files folder, and the reader opens
		// it as a single app.
		TwixlReaderAndroidActivity reader = openCopy("", "publication_667x375.xml", null, null, new Intent().putExtra("appType", "single"));
		View bar = reader.findViewById(R.id.rlAnyoyingMessageContainer);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Six seconds of main-looper time are enough for the trial bar to hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void theInactivityActionOfTheSettingsRunsAfterItsTimeoutWithoutATouch() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		link(reader, "tp-last-article://show");
		// 50 s pass untouched, then a touch on the main layout restarts the countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 400, 700, 0);
		reader.findViewById(R.id.mainlayout).dispatchTouchEvent(touch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		Phone.pass(reader, 300);
		// 50 s after the touch the reader is still on the last article.
		assertAt(4, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Phone.pass(reader, 400);
		// 61 s after the touch the inactivity action has run and brought the reader to the first
		// article.
		assertAt(0, 0);
	}
}
