/*
 * Starts the whole kiosk app through Kiosk.start against the platform server and checks what a
 * reader sees and taps. That covers the store grid, categories, the detail dialog and its buttons,
 * downloading, reading, updating and deleting an issue, the debug dialog, the embedded browser and
 * the sign-in form's links. Native graphics mode gives decoded bitmaps real pixels to compare. The
 * store lists special, sample and handbook, reached by positions 0, 1 and 2. Dialogs are taken as
 * the latest AlertDialog and pressed through Kiosk.press, which idles the main looper so the press
 * takes effect.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.webview.TMEmbeddedWebbrowserWebview;
import com.allalin.kiosk.webview.UIEmbeddedWebbrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {

	@Before
	public void platform() throws Exception {
		Kiosk.startPlatform();
	}

	@After
	public void stop() {
		Kiosk.stop();
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/** Taps the issue's cell and answers the detail dialog. */
	private static AlertDialog detail(KioskActivity kiosk, int position) throws Exception {
		// Kiosk.cell reads a child of the grid, so the position must be on screen. The 300 ms wait
		// lets the dialog be shown before it is read.
		Kiosk.cell(kiosk, position).performClick();
		Kiosk.pass(300);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theStoreShowsEachIssuesCoverTitleAndDateOrTaglineAsThePlatformListsThem() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		assertEquals("Sample Kiosk", kiosk.getTitle().toString());
		assertEquals(3, KioskActivity.adapter.getCount());
		assertEquals("Special edition", text(Kiosk.cell(kiosk, 0), R.id.tvPubName));
		// without a tagline the date shows
		assertEquals("01 December 2024", text(Kiosk.cell(kiosk, 1), R.id.tvPubDateAndStatus));
		// The third issue has a tagline, which takes the date's place in the same view.
		assertEquals("A PDF issue", text(Kiosk.cell(kiosk, 2), R.id.tvPubDateAndStatus));
		for (int i = 0; i < 3; i++) {
			assertNotNull(((ImageView) Kiosk.cell(kiosk, i).findViewById(R.id.ivGridCell)).getDrawable());
		}
	}

	@Test
	public void aCellRecycledWhileTheCoverOfItsFormerIssueIsFetchedShowsTheCoverOfItsNewIssue() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		Product sample = KioskActivity.adapter.getItem(1);
		// The first issue's cover is deleted so its cell has to fetch it, and the same view is
		// reused for sample at once. After the wait the image must be sample's cover, compared by
		// one pixel of the decoded file, so a late fetch for the old issue must not overwrite it.
		KioskActivity.adapter.getItem(0).getCoverImageFile().delete();
		View cell = KioskActivity.adapter.getView(0, null, null);
		KioskActivity.adapter.getView(1, cell, null);
		Kiosk.pass(1500);
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) cell.findViewById(R.id.ivGridCell)).getDrawable();
		assertEquals(BitmapFactory.decodeFile(sample.getCoverImageFile().getPath()).getPixel(5, 5), shown.getBitmap().getPixel(5, 5));
	}

	@Test
	public void aStoreWithoutItsPlatformSaysSo() throws Exception {
		// The platform is stopped before start, so the inventory call fails.
		Kiosk.stop();
		KioskActivity kiosk = Kiosk.start();
		// the push registration's failure has its own toast
		String message = ((TextView) kiosk.findViewById(R.id.tvKioskMessage)).getText().toString();
		// The message view and a toast carry the same text. Only its prefix is fixed, because the
		// rest depends on the error.
		assertTrue(message, message.startsWith("There was an error connecting to the server. Error : "));
		assertTrue(ShadowToast.showedToast(message));
		assertEquals(View.VISIBLE, kiosk.findViewById(R.id.tvKioskMessage).getVisibility());
	}

	@Test
	public void aCategoryReloadsTheStoreAndDownloadedShowsOnlyDownloadedIssues() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		RecyclerView menu = kiosk.findViewById(R.id.kioskMenu);
		// Row 2 selects Documents, and the reload narrows the store to the handbook alone.
		assertEquals(4, menu.getAdapter().getItemCount());
		menu.findViewHolderForAdapterPosition(2).itemView.performClick();
		Kiosk.pass(1000);
		assertEquals("Documents", KioskUtil.getSelectedCategory(kiosk));
		assertEquals(1, KioskActivity.adapter.getCount());
		assertEquals("Handbook", KioskActivity.adapter.getItem(0).getTitle());

		Kiosk.downloaded("sample", "1");
		// With only sample on disk, row 3 lists sample alone.
		menu.findViewHolderForAdapterPosition(3).itemView.performClick();
		Kiosk.pass(1000);
		assertEquals(1, KioskActivity.adapter.getCount());
		assertEquals("sample", KioskActivity.adapter.getItem(0).getIdentifier());
	}

	@Test
	public void theDetailShowsTheIssueWithTheButtonForWhatCanBeDone() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		AlertDialog dialog = detail(kiosk, 1);
		assertEquals("Sample magazine", ((TextView) dialog.findViewById(R.id.textViewPublicationTitle)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.textViewPublicationDetail)).getText().toString().startsWith("Three short articles"));
		// The date, a bullet (U+2022), then the size in KB, whose digits the pattern leaves open.
		assertTrue(((TextView) dialog.findViewById(R.id.textViewPublicationSizeAndDate)).getText().toString().matches("01 December 2024 \u2022 [0-9.]+ KB"));
		assertNotNull(((ImageView) dialog.findViewById(R.id.imageViewPublicationCover)).getDrawable());
		// Sample is free and not on disk, so it offers Download, while the paid special offers Buy
		// ....
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.dismiss();
		assertEquals("Buy ...", detail(kiosk, 0).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		Kiosk.downloaded("sample", "1");
		assertEquals("Read", detail(kiosk, 1).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The handbook at version 0 is older than the platform's, so its button reads Update,
		// while sample at version 1 reads Read.
		Kiosk.downloaded("handbook", "0");
		assertEquals("Update", detail(kiosk, 2).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void downloadsAFreeIssueWithProgressInItsCellAndANotificationAndItsCellBecomesRead() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		Kiosk.press(detail(kiosk, 1), AlertDialog.BUTTON_POSITIVE);
		// A freshly built cell for the issue already shows the progress bar once the download
		// starts.
		View cell = KioskActivity.adapter.getView(1, null, null);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.pbDownloadProgressKiosk).getVisibility());
		NotificationManager notifications = kiosk.getSystemService(NotificationManager.class);
		// The notification is posted from the background, so the loop polls for up to 100 × 20 ms
		// = 2 s before its title is read.
		for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("Publication : Sample magazine", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

		Kiosk.pass(1500);
		File folder = new File(KioskLocation.getKioskRootFolder(), "sample");
		// After the download, 1.version is written, the zip and the downloadfile marker are gone,
		// the cell's download icon is hidden, and the platform has logged the purchase.
		assertTrue(new File(folder, "publication/publication_667x375.xml").isFile());
		assertTrue(new File(folder, "publication/1.version").isFile());
		assertFalse(new File(folder, "publication/downloadfile").exists());
		assertFalse(new File(folder, "publication_sample.zip").exists());
		assertEquals(View.GONE, Kiosk.cell(kiosk, 1).findViewById(R.id.gridCellDownloadIcon).getVisibility());
		assertTrue(Kiosk.log.toString().contains("platform: log-purchase"));
	}

	@Test
	public void readsAPublicationInTheReaderAndAPdfInThePdfViewerWithItsPassword() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		Kiosk.downloaded("sample", "1");
		Kiosk.downloaded("handbook", "1");
		Kiosk.press(detail(kiosk, 1), AlertDialog.BUTTON_POSITIVE);
		Intent reader = shadowOf(kiosk).getNextStartedActivity();
		// A publication opens in TwixlReaderAndroidActivity with appType kiosk and the issue's
		// folder name as appPath.
		assertEquals(TwixlReaderAndroidActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("kiosk", reader.getStringExtra("appType"));
		assertEquals("sample", reader.getStringExtra("appPath"));

		Kiosk.press(detail(kiosk, 2), AlertDialog.BUTTON_POSITIVE);
		Intent pdf = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
		// A PDF issue opens in PdfActivity with the file's path and the same SHA-1 password that
		// unlocks the downloaded zips.
		assertTrue(pdf.getStringExtra("path").endsWith("handbook/publication/publication.pdf"));
		assertEquals(KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid()), pdf.getStringExtra("pdfPassword"));
	}

	@Test
	public void updatesToTheNewerVersionOrReadsTheCurrentOneAndDeletesAnIssue() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		Kiosk.downloaded("sample", "0");
		// With version 0 on disk, Read asks about the update first, and the neutral button reads
		// the current copy, starting the reader.
		Kiosk.press(detail(kiosk, 1), AlertDialog.BUTTON_POSITIVE);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		Kiosk.press(update, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("kiosk", shadowOf(kiosk).getNextStartedActivity().getStringExtra("appType"));

		Kiosk.press(detail(kiosk, 1), AlertDialog.BUTTON_POSITIVE);
		// The update dialog's positive button downloads version 1, which replaces the 0.version
		// marker.
		Kiosk.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Kiosk.pass(1500);
		File publication = new File(KioskLocation.getKioskRootFolder(), "sample/publication");
		assertTrue(new File(publication, "1.version").isFile());
		assertFalse(new File(publication, "0.version").exists());

		// The detail's neutral button deletes the issue, removing its publication folder so that
		// it offers Download again.
		Kiosk.press(detail(kiosk, 1), AlertDialog.BUTTON_NEUTRAL);
		assertFalse(publication.exists());
		assertEquals("Download", detail(kiosk, 1).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void theDebugDialogShowsTheVersionsAndRegistersTheDeviceUnderItsName() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		shadowOf(kiosk).clickMenuItem(R.id.kioskDebug);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reader (framework 1.0 build 1)", ((TextView) dialog.findViewById(R.id.tvDebugAppName)).getText().toString());
		TextView name = dialog.findViewById(R.id.etDeviceName);
		Button register = dialog.findViewById(R.id.bRegisterDevice);
		// "ab" is refused with the devicenameerror toast, and the dialog stays open for another
		// name.
		name.setText("ab");
		register.performClick();
		assertEquals(kiosk.getString(R.string.devicenameerror), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		name.setText("Test phone");
		register.performClick();
		assertFalse(dialog.isShowing());
		// A valid name closes the dialog, and the registration reaches the platform with the name
		// and test_device=1.
		Kiosk.pass(1000);
		assertTrue(Kiosk.log.toString(), Kiosk.log.toString().contains("platform: registerDevice"));
		assertTrue(Kiosk.log.toString().contains("name=Test phone, test_device=1"));
	}

	@Test
	public void theEmbeddedBrowserShowsAPageWithItsTitleAndGoesBackNextAndRefreshes() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), UIEmbeddedWebbrowserActivity.class).putExtra("url", "https://example.com/page.html");
		UIEmbeddedWebbrowserActivity browser = Robolectric.buildActivity(UIEmbeddedWebbrowserActivity.class, open).setup().get();
		// The browser activity loads the url extra in a WebView that it adds as the first child of
		// main_content.
		WebView page = (WebView) ((ViewGroup) browser.findViewById(R.id.main_content)).getChildAt(0);
		assertEquals("https://example.com/page.html", shadowOf(page).getLastLoadedUrl());
		// The title the page reports is copied into the toolbar's title view.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "A page");
		assertEquals("A page", ((TextView) browser.findViewById(R.id.tvWebviewTitle)).getText().toString());
		// Two history entries give the page something to go back from. Each button is then checked
		// by the shadow's invocation count.
		shadowOf(page).pushEntryToHistory("https://example.com/page.html");
		shadowOf(page).pushEntryToHistory("https://example.com/next.html");
		browser.findViewById(R.id.bWebviewBack).performClick();
		browser.findViewById(R.id.bWebviewNext).performClick();
		browser.findViewById(R.id.bWebviewRefresh).performClick();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertEquals(1, shadowOf(page).getGoForwardInvocations());
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void theEmbeddedBrowserHandsMailPhoneAndDeviceBrowserLinksToThePhoneStaysOnItsPageAndGivesNoPageTheLocation() {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), UIEmbeddedWebbrowserActivity.class).putExtra("url", "https://example.com/page.html");
		UIEmbeddedWebbrowserActivity browser = Robolectric.buildActivity(UIEmbeddedWebbrowserActivity.class, open).setup().get();
		WebView page = (WebView) ((ViewGroup) browser.findViewById(R.id.main_content)).getChildAt(0);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// mailto opens a chooser, tel a dial screen, and a link with tp-open-in-device-browser=1
		// the device's browser through ACTION_VIEW. Each returns true so the page stays where it
		// is, and no back is called.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:reader@example.com"));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:0123456"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/next.html?tp-open-in-device-browser=1"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(browser).getNextStartedActivity().getAction());
		assertEquals(0, shadowOf(page).getGoBackInvocations());

		// allowed starts true, so finding it false afterwards shows the callback was invoked with
		// a denial.
		boolean[] allowed = {true};
		shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
		// a browser view from a layout
		assertNotNull(new TMEmbeddedWebbrowserWebview(browser, Robolectric.buildAttributeSet().build()).getLayout());
	}

	@Test
	public void theSignInFormsOwnLinksAreActedOnAndNotLoadedAndItsWebLinksLoad() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		EntitlementsDialog.show(kiosk, false);
		WebView form = EntitlementsDialog.alert.findViewById(R.id.wvEntitlementsSignup);
		WebViewClient client = shadowOf(form).getWebViewClient();
		// The form's own register link is handled by the app and not loaded, and the dialog stays
		// open. An ordinary web link returns false, so the WebView loads it.
		assertTrue(client.shouldOverrideUrlLoading(form, EntitlementsDialog.ENTITLEMENTS_REGISTER));
		assertTrue(EntitlementsDialog.alert.isShowing());
		assertFalse(client.shouldOverrideUrlLoading(form, "https://example.com/help.html"));
	}
}
