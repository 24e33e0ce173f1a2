/*
 * Stand-in for Amazon In-App Purchasing (not served): the billing service of Kindle devices.
 * It answers unpaid: no purchase goes through and no item is owned. Only a test's own call
 * (setPaid) makes purchases go through, each with a receipt that the store's verification
 * (receiptSku, which the platform stand-in asks) knows. Answers reach the registered listener
 * on the main thread, as the service's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingService {

    static final String TAG = "PurchasingService";
    private static PurchasingListener listener;
    private static boolean paid;
    private static final Set<String> owned = new HashSet<>();
    private static final Map<String, String> receipts = new HashMap<>();
    private static final String user = UUID.randomUUID().toString();

    /** Tests only: purchases go through (true), or none does and nothing is owned (false). */
    public static synchronized void setPaid(boolean pay) {
        paid = pay;
        owned.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Asks for the signed-in user. */
    public static RequestId getUserData() {
        final PurchasingListener to = listener;
        answer(() -> to.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(user))));
        return new RequestId();
    }

    /** Asks to buy an item; unpaid, no purchase goes through. */
    public static synchronized RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse response;
        if (!paid) {
            Log.i(TAG, "purchase " + sku + ": not bought");
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null);
        } else if (owned.contains(sku)) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        } else {
            String receiptId = UUID.randomUUID().toString();
            owned.add(sku);
            receipts.put(receiptId, sku);
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(receiptId, sku));
        }
        final PurchasingListener to = listener;
        answer(() -> to.onPurchaseResponse(response));
        return id;
    }

    /** Asks for the items' store data; this stand-in knows no items. */
    public static RequestId getProductData(Set<String> skus) {
        // Every SKU comes back unavailable; the real service returns data for the SKUs it sells.
        Log.i(TAG, "getProductData " + skus + ": none known");
        final PurchasingListener to = listener;
        answer(() -> to.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, skus)));
        return new RequestId();
    }

    /** Asks for the items the user owns. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // reset is ignored and the answer lists no receipts, even after paid purchases; the real
        // service returns the user's receipts.
        Log.i(TAG, "getPurchaseUpdates: owned " + owned);
        final PurchasingListener to = listener;
        answer(() -> to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse()));
        return new RequestId();
    }

    /** The store's verification of a receipt: the SKU it was given for, or null for one it never gave. */
    public static synchronized String receiptSku(String receiptId) {
        return receipts.get(receiptId);
    }
}
