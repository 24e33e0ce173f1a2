/*
 * Covers how the reader and its in-app browser handle links: mail, phone and device-browser links
 * are passed to the system as intents, the browser's menu follows loading and history, and
 * addresses without a scheme open an overlay or the PDF viewer. The browser tests build
 * TMWebBrowserActivity directly and drive its WebView through ShadowWebView, calling the installed
 * WebViewClient and WebChromeClient by hand as the engine would. menu() searches the decor view
 * for the action bar's ActionMenuView, and the constants below are the ids used to look up its
 * items.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.androidreader.webbrowser.TMWebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLinksTest {

	/**
	 * Item ids used with findItem, which matches on id rather than position.
	 */
	static final int BACK = 0, FORWARD = 1, RELOAD = 2, STOP = 3;

	@Before
	public void freshReader() {
		ReaderApplication.reset();
	}

	@Test
	public void mailPhoneAndDeviceBrowserLinksHandOnToTheSystem() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		Phone.drag(reader, 700, 700, 100, 700);
		Phone.drag(reader, 700, 700, 100, 700);
		Phone.drag(reader, 400, 1200, 400, 300);
		Phone.drag(reader, 400, 1200, 400, 300); // the third page of Links

		Phone.drag(reader, 400, 730, 400, 730); // "Mail"
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		// The mail link is wrapped in a chooser whose inner intent is a send with the mail type,
		// the recipient and the subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(Arrays.asList("support@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Sample", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// A cc parameter in a mailto address ends up in EXTRA_CC of the send intent.
		reader.doWeblink("mailto:support@example.com?cc=editor@example.com");
		mail = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("editor@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_CC)));

		Phone.drag(reader, 400, 930, 400, 930); // "Call"
		Intent call = shadowOf(reader).getNextStartedActivity();
		// A phone link opens the dialer with a tel: address instead of calling straight away.
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+15550100", call.getDataString());
		// A callto: address is turned into the same tel: data.
		reader.doWeblink("callto:+15550100");
		assertEquals("tel:+15550100", shadowOf(reader).getNextStartedActivity().getDataString());

		Phone.drag(reader, 400, 1130, 400, 1130); // "Browser": the device's browser, without the app's own parameter
		Intent browse = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://localhost:8391/about.html", browse.getDataString());
	}

	@Test
	public void theInAppBrowserShowsThePageTitleAndItsMenuFollowsTheLoadAndTheHistory() throws Exception {
		String url = "http://localhost:8391/about.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMWebBrowserActivity.class).putExtra("url", url);
		TMWebBrowserActivity browser = Robolectric.buildActivity(TMWebBrowserActivity.class, intent).setup().get();
		// The WebView is the first child of the content view's first child.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ShadowWebView engine = shadowOf(web);
		// The browser loads the url from its extra as soon as it is set up.
		assertEquals(url, engine.getLastLoadedUrl());

		// the phone's engine reports the load
		engine.getWebViewClient().onPageStarted(web, url, null);
		// Idling lets the menu update after the load callback.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = menu(browser);
		// While a page is loading, STOP is shown and RELOAD hidden, and BACK stays disabled
		// because the history is still empty.
		assertTrue(menu.findItem(STOP).isVisible());
		assertFalse(menu.findItem(RELOAD).isVisible());
		assertFalse(menu.findItem(BACK).isEnabled());

		engine.getWebChromeClient().onReceivedTitle(web, "About the sample");
		// Two history entries with the newest one current make BACK available but not FORWARD.
		engine.pushEntryToHistory(url);
		engine.pushEntryToHistory(url + "#more");
		engine.getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("About the sample", browser.getSupportActionBar().getTitle().toString());
		menu = menu(browser);
		assertFalse(menu.findItem(STOP).isVisible());
		assertTrue(menu.findItem(RELOAD).isVisible());
		assertTrue(menu.findItem(BACK).isEnabled());
		assertFalse(menu.findItem(FORWARD).isEnabled());

		// The menu items call goBack and reload on the WebView, which the shadow counts.
		browser.onOptionsItemSelected(menu.findItem(BACK));
		assertEquals(1, engine.getGoBackInvocations());
		browser.onOptionsItemSelected(menu.findItem(RELOAD));
		assertEquals(1, engine.getReloadInvocations());
	}

	@Test
	public void theInAppBrowserHandsMailOnOpensNewWindowLinksInItselfAndGivesNoPageTheLocation() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TMWebBrowserActivity.class).putExtra("url", "http://localhost:8391/about.html");
		TMWebBrowserActivity browser = Robolectric.buildActivity(TMWebBrowserActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		ShadowWebView engine = shadowOf(web);

		// a mail link opens the mail chooser, and the page does not load it
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.com"));
		// The chooser is started by the browser activity itself.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());

		// a link to a new window loads here
		engine.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://localhost:8391/more.html"));
		// onCreateWindow returns false, so no second window is made, and the address loads in the
		// same WebView instead.
		assertFalse(engine.getWebChromeClient().onCreateWindow(web, false, true, null));
		assertEquals("http://localhost:8391/more.html", engine.getLastLoadedUrl());

		// given starts true, so the assertion only passes if the prompt callback is actually
		// invoked and refuses the location.
		boolean[] given = { true };
		engine.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8391", (origin, allow, retain) -> given[0] = allow);
		assertFalse(given[0]);
	}

	@Test
	public void linksWithoutASchemeOpenTheirOverlayOrViewer() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		Action overlay = new Action();
		overlay.setActionWidget(Action.WEBOVERLAY);
		overlay.setUrl("sample/overlay.html");
		overlay.setPopupW(315);
		overlay.setPopupH(400);
		// Building a UIAction with the web overlay widget shows the overlay as soon as it is
		// created.
		new UIAction(reader, overlay, null, 0);
		assertTrue(reader.isWeboverlayShown);

		// a PDF address as it stands goes to the viewer
		reader.doWeblink("handbook.pdf");
		Intent viewer = shadowOf(reader).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), viewer.getComponent().getClassName());
		// The address is passed on as the path unchanged, without being turned into a file
		// location.
		assertEquals("handbook.pdf", viewer.getStringExtra("path"));
	}

	/** The menu of the browser's action bar. */
	static Menu menu(TMWebBrowserActivity browser) {
		View bar = browser.getWindow().getDecorView();
		// Returns the menu of the first ActionMenuView in the window and throws
		// NullPointerException if there is none.
		return find(bar).getMenu();
	}

	/**
	 * Searches depth first in child order and returns the first ActionMenuView it meets, or null
	 * when the tree has none.
	 */
	static ActionMenuView find(View v) {
		if (v instanceof ActionMenuView) return (ActionMenuView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ActionMenuView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
