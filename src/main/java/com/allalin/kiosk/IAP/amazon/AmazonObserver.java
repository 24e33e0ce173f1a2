/*
 * Receives Amazon in-app purchasing callbacks for the kiosk and keeps the shared catalog.
 * Construction starts an InventoryTask. When that task succeeds, its products, subscriptions and
 * categories replace the static fields, the store is asked for data on the products' SKUs, and the
 * activity is handed the inventory at once. Store prices arrive later through
 * onProductDataResponse, which patches the matching Product and refreshes the list. Purchase
 * results find the requested Product by request id and start its download.
 */
package com.allalin.kiosk.IAP.amazon;

import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.IAP.tasks.InventoryTask;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AmazonObserver implements PurchasingListener {

	private KioskActivity mKioskActivity;
    /**
     * Static, so every instance shares one catalog; a successful inventory load replaces it
     * wholesale, while a failed one leaves the previous contents.
     */
    private static Map<String, Product> mProducts = new HashMap<String, Product>();

    private static ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    private static ArrayList<String> mCategories = new ArrayList<String>();

    public static String currentUser;

    public AmazonObserver(KioskActivity activity) {

		super();
        mKioskActivity = activity;
        getInventory();
	}

    private void getInventory() {
        InventoryTask inventoryTask = new InventoryTask() {
            @Override
            protected void onPreExecute() {
                // The context is stored before the task runs because onPostExecute needs it for
                // the error Toast.
                this.mContext = mKioskActivity;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (!success) {
                    TMLog.e(getClass(),"There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code));
                    Toast.makeText( mContext.getApplicationContext(),
                            "There was an error connecting to the server. Error : " + ErrorCodes.getMessage(error_code),
                            Toast.LENGTH_LONG).show();
                } else {

                    // The task's own fields share these names, so the class qualifier is what
                    // targets the static catalog.
                    AmazonObserver.mProducts = this.mProducts;
                    AmazonObserver.mSubscriptions = this.mSubscriptions;
                    AmazonObserver.mCategories = this.mCategories;

                    // Get amazon store info
                    getProductsInformation();

                }
            }
        };
        inventoryTask.execute();
    }

    // Request the store data for the products' skus and report the inventory
    private void getProductsInformation(){

        HashSet<String> skus_set = KioskUtil.skusFromProductsAsSet(mProducts);

        // With no SKUs there is nothing to ask the store for, so the request is skipped.
        if(skus_set.size()!=0){
            PurchasingService.getProductData(skus_set);
        }

        // Runs right after the request is sent, without waiting for its response, so products
        // built from JSON first show the placeholder price "..." until onProductDataResponse fills
        // it in.
        mKioskActivity.onInventoryFinished(mProducts, mSubscriptions, mCategories);
    }

	@Override
	public void onProductDataResponse(ProductDataResponse itemDataResponse) {
		TMLog.i(getClass(),"On item data response");
        new ItemDataAsyncTask() {
            @Override
            protected void onPostExecute(Void result) {
            // Runs on the UI thread; a SKU that is not a key of the catalog is ignored, but the
            // adapter is refreshed anyway.
            Product p = mProducts.get(this.current_sku);
                if(p!=null) {
                    p.price = price;
                }
                KioskActivity.adapter.notifyDataSetChanged();
            }
        }.execute(itemDataResponse);

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		switch (purchaseResponse.getRequestStatus()) {
		case SUCCESSFUL:
			TMLog.i(getClass(),"PurchaseResponse -- SUCCESSFUL");
            // The request id maps back to the Product that DownloadHandler recorded when it
            // started the purchase.
            Product product = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
            product.receipt = purchaseResponse.getReceipt().getReceiptId();

            DownloadHandler.downloadPublication(mKioskActivity, product);
			break;
		case FAILED:
			TMLog.i(getClass(),"PurchaseResponse -- FAILED");
			break;
		case INVALID_SKU:
			TMLog.i(getClass(),"PurchaseResponse -- INVALID_SKU");
			break;
		case ALREADY_PURCHASED:
			TMLog.i(getClass(),"PurchaseResponse -- ALREADY_ENTITLED");
            // An owned item is downloaded without setting a receipt, so the Product keeps whatever
            // receipt it already had, empty by default.
            Product alreadyOwnedProduct = DownloadHandler.amazonRequestMap.get(purchaseResponse.getRequestId());
			DownloadHandler.downloadPublication(mKioskActivity, alreadyOwnedProduct);
			break;
		default:
			TMLog.i(getClass(),"PurchaseResponse -- Undefined");
			break;
		}

	}

	@Override
	public void onUserDataResponse(UserDataResponse getUserIdResponse) {
		TMLog.i(getClass(),"onGetUserIdResponse");
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// Purchase updates, requested once a user id is obtained, are only logged here.
		TMLog.i(getClass(),"onPurchaseUpdatesResponse");

	}
}
