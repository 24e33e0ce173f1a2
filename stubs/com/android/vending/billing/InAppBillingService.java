/*
 * Stand-in for the Google Play billing service (not served): the store that sells the kiosk's paid
 * issues and subscriptions on Android phones. It answers unpaid: it knows no prices, the user owns
 * nothing and no purchase goes through. Only a test's own call (setPaid) makes it answer paid:
 * purchases then go through, are owned from then on and carry a receipt that the store's
 * verification (receiptSku, which the platform stand-in asks) knows.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    static final String TAG = "InAppBillingService";
    private static boolean paid;
    /** The owned items' purchase data, by SKU. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    /** Every receipt the store gave, with its SKU. */
    private static final Map<String, String> receipts = new HashMap<>();

    /** Tests only: the user pays (true) or cancels every purchase and owns nothing (false). */
    public static synchronized void setPaid(boolean pay) {
        paid = pay;
        owned.clear();
    }

    /** The prices of the asked items, by SKU: this stand-in knows none. */
    public static Map<String, String> getSkuDetails(String type, List<String> skus) {
        Log.i(TAG, "getSkuDetails " + type + " " + skus + ": none known");
        return new HashMap<>();
    }

    /** The purchase data of the asked items that the user owns, by SKU. */
    public static synchronized Map<String, String> getPurchases(List<String> skus) {
        Map<String, String> found = new LinkedHashMap<>();
        for (String sku : skus) if (owned.containsKey(sku)) found.put(sku, owned.get(sku));
        Log.i(TAG, "getPurchases " + skus + ": owned " + found.keySet());
        return found;
    }

    /** Buys an item: the answer's RESPONSE_CODE, and on RESULT_OK the purchase data and signature. */
    public static synchronized Bundle purchase(String sku, String type) {
        Bundle answer = new Bundle();
        if (!paid) {
            Log.i(TAG, "purchase " + sku + ": not bought (the user cancelled)");
            answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        } else if (owned.containsKey(sku)) {
            answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
        } else {
            String token = UUID.randomUUID().toString();
            String data = "{\"orderId\":\"" + token.substring(0, 8) + "\",\"productId\":\"" + sku + "\",\"type\":\"" + type
                    + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
            owned.put(sku, data);
            receipts.put(data, sku);
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            answer.putString(INAPP_PURCHASE_DATA, data);
            // Only a hex hash of the data; Google Play signs purchase data with an RSA key, so a
            // key check rejects this.
            answer.putString(INAPP_DATA_SIGNATURE, Integer.toHexString(data.hashCode()));
        }
        return answer;
    }

    /** The store's verification of a receipt: the SKU it was given for, or null for one it never gave. */
    public static synchronized String receiptSku(String receipt) {
        return receipts.get(receipt);
    }
}
