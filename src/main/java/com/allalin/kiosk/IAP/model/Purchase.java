package com.allalin.kiosk.IAP.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase made in the store: its purchase data (the receipt the platform is sent) and
 * signature.
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		// The signature is kept as given and is not checked here.
		mSignature = signature;
		// The SKU is "" when the data has no productId. Data that is not JSON throws
		// JSONException.
		mSku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
