package com.allalin.kiosk.IAP;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.amazon.AmazonObserver;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.SubscriptionTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.dialogs.EntitlementsDialog;
import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Map;

/**
 * The in-app purchases of the kiosk: the store's prices, owned items and purchases. Kindle devices
 * go through Amazon's PurchasingService and AmazonObserver, the others through Google Play billing.
 */
public class IAPManager {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface PurchaseListener {
		void onPurchasedFinished(Purchase purchase, Product product);

		void onPurchasedFinished(Purchase purchase, Subscription subscription);

		void onPurchasedFailed(IabResult result);

		void onAlreadyPurchased(Product product);
	}

	/**
	 * Loads the kiosk's inventory and asks the store for prices and owned items, which calls back
	 * onInventoryFinished. Where sign-in is required and no one is signed in, the sign-in form
	 * comes first.
	 */
	public static void takeoff(KioskActivity activity, PurchaseListener listener) {
		TMLog.ed(IAPManager.class, "takeoff");
		// The dialog does not hold anything up: the loading below starts at the same time.
		if (PlistProperties.isEntitlementsRequired() && KioskUtil.getEntitlementsToken(activity).isEmpty()) {
			EntitlementsDialog.show(activity, true);
		}
		if (ReaderApplication.detectKindle()) {
			// The observer is registered before getUserData, so it is in place to hear the answer.
			PurchasingService.registerListener(activity, new AmazonObserver(activity));
			PurchasingService.getUserData();
		} else {
			activity.loadInventory();
		}
	}

	/**
	 * Asks Google Play for the prices of the inventory's paid issues and subscriptions and for the
	 * ones the user owns: an owned issue keeps its receipt (listener.onAlreadyPurchased), an owned
	 * subscription's receipt goes to the platform.
	 */
	public static void queryInventory(Activity activity, Map<String, Product> products, ArrayList<Subscription> subscriptions, PurchaseListener listener) {
		TMLog.ed(IAPManager.class, "queryInventory");
		ArrayList<String> productSkus = KioskUtil.skusFromProducts(products);
		ArrayList<String> subscriptionSkus = KioskUtil.skusFromSubscriptions(subscriptions);
		// Prices are matched to issues by SKU, which is the key of the products map.
		for (Map.Entry<String, String> price : InAppBillingService.getSkuDetails(ITEM_TYPE_INAPP, productSkus).entrySet()) {
			products.get(price.getKey()).setPrice(price.getValue());
		}
		InAppBillingService.getSkuDetails(ITEM_TYPE_SUBS, subscriptionSkus);
		// Every issue the store reports as owned gets its receipt and the PURCHASED status.
		for (String data : InAppBillingService.getPurchases(productSkus).values()) {
			Product p = products.get(skuOf(data));
			p.receipt = data;
			p.setStatus(Product.Status.PURCHASED);
			listener.onAlreadyPurchased(p);
		}
		for (Subscription s : subscriptions) {
			String data = InAppBillingService.getPurchases(subscriptionSkus).get(s.getIdentifier());
			if (data != null) {
				// false means a subscription found owned again is re-sent to the platform without
				// the "bought" message.
				subscribe(activity, s, data, false);
			}
		}
	}

	private static String skuOf(String purchaseData) {
		try {
			// Purchase data that cannot be parsed gives an empty SKU.
			return new Purchase(purchaseData, "").getSku();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Buys an issue (product) or a subscription in the store; the listener hears how it ended. A
	 * bought issue keeps its receipt for the platform, a bought subscription's receipt is sent to
	 * the platform at once.
	 */
	public static void launchPurchase(Activity activity, Product product, Subscription subscription, PurchaseListener listener) {
		TMLog.ed(IAPManager.class, "launchPurchase");
		// An issue wins when both are given. With no issue, subscription must not be null.
		String sku = product != null ? product.getIdentifier() : subscription.getIdentifier();
		if (ReaderApplication.detectKindle()) {
			// On Kindle the result arrives through the AmazonObserver registered in takeoff; this
			// listener is not called here.
			PurchasingService.purchase(sku);
			return;
		}
		Bundle answer = InAppBillingService.purchase(sku, product != null ? ITEM_TYPE_INAPP : ITEM_TYPE_SUBS);
		int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
		// Only issues take this path. An owned subscription ends in onPurchasedFailed.
		if (response == InAppBillingService.RESULT_ITEM_ALREADY_OWNED && product != null) {
			listener.onAlreadyPurchased(product);
			return;
		}
		try {
			// Thrown so that a refused purchase and unreadable purchase data both reach the one
			// catch. The listener then gets an IabResult carrying the response code.
			if (response != InAppBillingService.RESULT_OK) {
				throw new Exception("The store did not complete the purchase of " + sku);
			}
			Purchase purchase = new Purchase(answer.getString(InAppBillingService.INAPP_PURCHASE_DATA), answer.getString(InAppBillingService.INAPP_DATA_SIGNATURE));
			if (product != null) {
				product.receipt = purchase.getOriginalJson();
				product.setStatus(Product.Status.PURCHASED);
				listener.onPurchasedFinished(purchase, product);
			} else {
				// The listener hears of the purchase before the platform has the receipt;
				// subscribe reports on that later.
				subscribe(activity, subscription, purchase.getOriginalJson(), true);
				listener.onPurchasedFinished(purchase, subscription);
			}
		} catch (Exception e) {
			IabResult result = new IabResult(response, e.getMessage());
			TMLog.e(IAPManager.class, "Purchase failed: " + result);
			listener.onPurchasedFailed(result);
		}
	}

	/**
	 * Sends a subscription's receipt to the platform; a new purchase says so once the platform has
	 * it.
	 */
	private static void subscribe(final Activity activity, final Subscription subscription, String receipt, final boolean newPurchase) {
		new SubscriptionTask(activity, subscription, receipt) {
			@Override
			protected void onPostExecute(Void result) {
				// A failed registration is only logged, and the user sees no message.
				if (!success) {
					TMLog.e(getClass(), "Subscription not registered: " + ErrorCodes.getMessage(error_code));
				} else if (newPurchase) {
					Toast.makeText(activity, activity.getString(R.string.subscriptionisbought, subscription.getName()), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
