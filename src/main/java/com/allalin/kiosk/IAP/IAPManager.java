package com.allalin.kiosk.IAP;

import android.app.Activity;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.KioskActivity;

/**
 * The in-app purchases of the kiosk: the store's prices, owned items and purchases.
 */
public class IAPManager {

	public interface PurchaseListener {
		void onPurchasedFinished(Purchase purchase, Product product);

		void onPurchasedFinished(Purchase purchase, Subscription subscription);

		void onPurchasedFailed(IabResult result);

		void onAlreadyPurchased(Product product);
	}

	/**
	 * Loads the kiosk's inventory, which calls back onInventoryFinished.
	 */
	public static void takeoff(KioskActivity activity, PurchaseListener listener) {
		TMLog.ed(IAPManager.class, "takeoff");
		// Behaviour comes with the purchases issue: the store's prices and owned items.
		activity.loadInventory();
	}

	public static void launchPurchase(Activity activity, Product product, Subscription subscription, PurchaseListener listener) {
		TMLog.ed(IAPManager.class, "launchPurchase");
		// Behaviour comes with the purchases issue.
	}
}
