/*
 * Stand-in for Amazon In-App Purchasing (not served): the billing service of Kindle devices.
 * It answers unpaid: no purchase goes through and no item is owned.
 */
package com.amazon.device.iap;

import android.util.Log;

import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public class PurchasingService {

    static final String TAG = "PurchasingService";

    /** Asks to buy an item; with this stand-in no purchase goes through. */
    public static RequestId purchase(String sku) {
        Log.i(TAG, "purchase " + sku + ": not bought");
        return new RequestId();
    }

    /** Asks for the items' store data; this stand-in knows no items. */
    public static RequestId getProductData(Set<String> skus) {
        Log.i(TAG, "getProductData " + skus + ": none known");
        return new RequestId();
    }

    /** Asks for the items the user owns; with this stand-in there are none. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        Log.i(TAG, "getPurchaseUpdates: none owned");
        return new RequestId();
    }
}
