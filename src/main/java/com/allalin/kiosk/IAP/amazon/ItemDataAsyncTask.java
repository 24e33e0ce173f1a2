/*
 * Reads a product data response in the background, logging unavailable SKUs and each returned
 * item, and leaves one SKU and its price in public fields for the onPostExecute override that
 * AmazonObserver supplies.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.allalin.androidreader.extra.TMLog;

import java.util.Map;

class ItemDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void> {

    private String TAG = "com.allalin.kiosk.IAP.amazon.ItemDataAsyncTask";
    /**
     * Empty until a successful response is read; each loop pass overwrites both, so afterwards
     * they hold the entry visited last.
     */
    public String current_sku = "",price = "";

	@Override
	protected Void doInBackground(ProductDataResponse... params) {
		ProductDataResponse itemDataResponse = params[0];


		switch (itemDataResponse.getRequestStatus()) {
		
		case SUCCESSFUL:
			for(String s : itemDataResponse.getUnavailableSkus()) {
				TMLog.i(getClass(),"Unavailable SKU:" + s);
			}
			
			Map<String, Product> items = itemDataResponse.getProductData();
			for (String key: items.keySet())
			{
				Product i = items.get(key);
                this.current_sku = i.getSku();
                this.price = i.getPrice();
				Log.v(TAG,String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getProductType(), i.getSku(), i.getPrice(), i.getDescription()));
			}
			
			break;
		// Other statuses leave both fields empty.
		default:
			break;
		}

		return null;
	}
}
