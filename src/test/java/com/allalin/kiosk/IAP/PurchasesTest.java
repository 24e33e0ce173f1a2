/*
 * Drives the kiosk app under Robolectric against a platform server that Kiosk.startPlatform starts
 * fresh before each test. It checks buying the store's first issue and a subscription, the restore
 * of owned products at start, the Amazon store on a Kindle build, and the entitlements sign-in
 * with its URL building. InAppBillingService and PurchasingService each keep a paid switch set
 * through setPaid, and a test turns it on to let a purchase go through. Kiosk.pass gives
 * background tasks and the main looper time to finish before each assertion reads the result.
 */
package com.allalin.kiosk.IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.EntitlementsSignupTask;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.Kiosk;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import com.allalin.kiosk.IAP.model.Subscription;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Buying issues and subscriptions in the store, restoring what the user owns, and the entitlement sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	@Before
	public void platform() throws Exception {
		Kiosk.startPlatform();
	}

	@After
	public void stop() {
		// setPaid is called on the class, so the paid switch outlives a test; resetting both here
		// keeps a later test from finding every purchase already accepted.
		Kiosk.stop();
		InAppBillingService.setPaid(false);
		PurchasingService.setPaid(false);
	}

	/**
	 * The first product in the store's static adapter, read again on each call so that a new
	 * Kiosk.start is reflected; the toasts and log lines show it is the paid issue with identifier
	 * special.
	 */
	private static Product special() {
		return KioskActivity.adapter.getItem(0);
	}

	/**
	 * Taps the issue the way the store does and waits 3 s, long enough for the billing flow, the
	 * download and its unpacking to end before the caller asserts.
	 */
	private static void buy(KioskActivity kiosk) throws Exception {
		new DownloadHandler(kiosk, true).readBuyDownloadItem(special());
		Kiosk.pass(3000);
	}

	@Test
	public void aPaidIssueDownloadsOnlyOnceTheStoreSaysPaidAndAnOwnedOneWithoutANewPurchase() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		buy(kiosk);
		// Not yet paid: nothing is downloaded and the platform never logs a purchase of it.
		assertFalse(special().downloaded());
		assertFalse(Kiosk.log.toString().contains("purchase id=special"));

		InAppBillingService.setPaid(true);
		buy(kiosk);
		assertEquals("Purchase finished for Special edition", ShadowToast.getTextOfLatestToast());
		assertTrue(special().downloaded());

		// After a delete, a second tap downloads the issue again while the store still reports it
		// paid.
		special().delete();
		buy(kiosk);
		assertTrue(special().downloaded());
		// the platform still sends a paid issue to none that brings no receipt
		special().delete();
		// The receipt JSON holds only a productId, and downloadPublication is called directly,
		// bypassing the store, so the issue stays undownloaded.
		special().receipt = "{\"productId\":\"special\"}";
		DownloadHandler.downloadPublication(kiosk, special());
		Kiosk.pass(2000);
		assertFalse(special().downloaded());
	}

	@Test
	public void theStoreListsThePlatformsSubscriptionsAndABoughtOneIsRegistered() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		// Opens the subscriptions dialog through its options menu item, and its list is read from
		// the latest alert dialog.
		kiosk.onOptionsItemSelected(new RoboMenuItem(R.id.kioskSubscriptions));
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// getView with a null convertView inflates a fresh cell, so its texts can be read and its
		// buy button clicked without the dialog being laid out.
		View cell = list.getAdapter().getView(0, null, list);
		assertEquals("Monthly subscription", ((TextView) cell.findViewById(R.id.tvSubscriptionTitle)).getText().toString());
		assertEquals("1 month, every issue", ((TextView) cell.findViewById(R.id.tvSubscriptionDuration)).getText().toString());

		cell.findViewById(R.id.bBuySubscription).performClick();
		Kiosk.pass(1000);
		// While the store is not paid, the platform receives no subscribe call at all.
		assertFalse(Kiosk.log.toString().contains("subscribe"));

		InAppBillingService.setPaid(true);
		cell.findViewById(R.id.bBuySubscription).performClick();
		Kiosk.pass(2000);
		assertTrue(Kiosk.log.toString().contains("platform: subscribe"));
		assertEquals("Your subscription Monthly subscription is bought.", ShadowToast.getTextOfLatestToast());
		// the registered subscription entitles the device to the paid issue
		DownloadHandler.downloadPublication(kiosk, special());
		Kiosk.pass(2000);
		assertTrue(special().downloaded());
	}

	@Test
	public void onStartTheStoreIsAskedWhatTheUserOwns() throws Exception {
		KioskActivity kiosk = Kiosk.start();
		// The status starts null because nothing is owned yet.
		assertEquals(null, special().getStatus());
		InAppBillingService.setPaid(true);
		// The purchase is launched directly. The second Kiosk.start then builds a new
		// KioskActivity whose startup asks the store what is owned, so the product comes back
		// PURCHASED with a receipt naming special.
		IAPManager.launchPurchase(kiosk, special(), null, kiosk);
		Kiosk.start();
		assertEquals(Product.Status.PURCHASED, special().getStatus());
		assertTrue(special().receipt.contains("\"productId\":\"special\""));
	}

	@Test
	public void onAKindleAmazonSellsTheIssues() throws Exception {
		// ShadowBuild gives the device a Kindle's manufacturer and model. The store still lists
		// three issues, but only PurchasingService's paid switch, not InAppBillingService's, lets
		// the download happen.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTRWI");
		KioskActivity kiosk = Kiosk.start();
		assertEquals(3, KioskActivity.adapter.getCount());
		buy(kiosk);
		assertFalse(special().downloaded());
		PurchasingService.setPaid(true);
		buy(kiosk);
		assertTrue(special().downloaded());
	}

	@Test
	public void signingInKeepsTheTokenThatEntitlesAndSigningOutClearsIt() throws Exception {
		// With entitlementsRequired set before start, the sign-in dialog shows at launch, and back
		// does not dismiss it.
		Kiosk.set("entitlementsRequired", true);
		KioskActivity kiosk = Kiosk.start();
		AlertDialog form = EntitlementsDialog.alert;
		assertTrue(form.isShowing());
		form.onBackPressed();
		assertTrue(form.isShowing());

		WebView web = form.findViewById(R.id.wvEntitlementsSignup);
		// The task runs on the thread pool with the form's fields as the URI's query. A wrong
		// password loads the signin_error page carrying the platform's message.
		new EntitlementsSignupTask(web, Uri.parse("http://x/?username=reader&password=wrong")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Kiosk.pass(1000);
		assertEquals(EntitlementsUtil.urlForAction("signin_error", "error", "Wrong user name or password."), shadowOf(web).getLastLoadedUrl());
		new EntitlementsSignupTask(web, Uri.parse("http://x/?username=reader&password=reader-password")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Kiosk.pass(1000);
		// The success page carries the token the app stored, so rebuilding the URL from the token
		// read back through KioskUtil must match the page that was loaded.
		String token = KioskUtil.getEntitlementsToken(kiosk);
		assertEquals(EntitlementsUtil.urlForAction("signin_succeeded", "token", token), shadowOf(web).getLastLoadedUrl());
		// The stored token is what entitles the device to the paid issue without any store
		// purchase.
		DownloadHandler.downloadPublication(kiosk, special());
		Kiosk.pass(2000);
		assertTrue(special().downloaded());

		// The clear-token action empties the stored token, read back as an empty string.
		EntitlementsDialog.handleUrls(EntitlementsDialog.ENTITLEMENTS_CLEAR_TOKEN, web);
		assertEquals("", KioskUtil.getEntitlementsToken(kiosk));
		// the store reloads, and sign-in, being required, comes first again
		assertTrue(EntitlementsDialog.alert.isShowing());

		// with the platform out of reach, the error page shows all the same
		Kiosk.stop();
		new EntitlementsSignupTask(web, Uri.parse("http://x/?username=reader&password=reader-password")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Kiosk.pass(1000);
		// Unlike the wrong-password case, this page is loaded with no error parameter.
		assertEquals(EntitlementsUtil.urlForAction("signin_error"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theEntitlementsUrlTakesTheActionInItsQueryOrPath() {
		Kiosk.set("entitlementsUrl", "http://e.example/auth");
		// In the default query style the action goes in do=, and extra values are URL-encoded: "a
		// b" becomes a%20b.
		assertEquals("http://e.example/auth?do=signin_form&token=a%20b", EntitlementsUtil.urlForAction("signin_form", "token", "a b"));
		Kiosk.set("entitlementsUrl", "http://e.example/auth?app=1");
		// A base URL that already has a query gets the action appended with & rather than ?.
		assertEquals("http://e.example/auth?app=1&do=signin", EntitlementsUtil.urlForAction("signin"));
		Kiosk.set("entitlementsUrlStyle", "path");
		Kiosk.set("entitlementsUrl", "http://e.example/auth");
		// In path style the action becomes a path segment after the base, and the extra value
		// stays in the query.
		assertEquals("http://e.example/auth/signin_error?error=no", EntitlementsUtil.urlForAction("signin_error", "error", "no"));
	}

	@Test
	public void theStoreIsAskedOnlyForPaidIssuesAndSubscriptions() throws Exception {
		// A LinkedHashMap keeps insertion order, so the expected SKU list has a fixed order. The
		// free product is left out, and subscription identifiers follow the products' SKUs.
		Map<String, Product> products = new LinkedHashMap<>();
		for (String id : new String[]{"free", "paid"}) {
			Product p = new Product();
			p.setFree(id.equals("free"));
			products.put(id, p);
		}
		assertEquals(Arrays.asList("paid"), KioskUtil.skusFromProducts(products));
		ArrayList<Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new Subscription(new JSONObject("{\"identifier\":\"monthly\",\"name\":\"Monthly\"}")));
		assertEquals(Arrays.asList("paid", "monthly"), KioskUtil.skusFromProductsAndSubscriptions(products, subscriptions));
	}
}
