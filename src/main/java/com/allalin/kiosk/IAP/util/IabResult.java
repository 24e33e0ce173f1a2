package com.allalin.kiosk.IAP.util;

/**
 * The result of a request to the billing service: its response code and a message.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// new IabResult(6, "Failed") gives the message "Failed (response: 6)". toString puts
		// "IabResult: " in front of it.
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
