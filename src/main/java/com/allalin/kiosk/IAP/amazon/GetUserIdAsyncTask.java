/*
 * Handles a user data response off the UI thread: on success it stores the user id in
 * AmazonObserver.currentUser, then on the UI thread asks the store for purchase updates, which
 * AmazonObserver receives.
 */
package com.allalin.kiosk.IAP.amazon;

import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.UserDataResponse;
import com.allalin.androidreader.extra.TMLog;

public class GetUserIdAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean> {

    private String TAG = "com.allalin.kiosk.IAP.amazon.GetUserIdAsyncTask";
	@Override
	protected Boolean doInBackground(UserDataResponse... params) {

		UserDataResponse getUserIdResponse = params[0];
		boolean getUserIdSuccess;

        // Any status other than SUCCESSFUL leaves currentUser unchanged and skips the purchase
        // update request.
        if (getUserIdResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
				AmazonObserver.currentUser = getUserIdResponse.getUserData()
						.getUserId();
				getUserIdSuccess = true;
		} else {
			TMLog.e(getClass(),"onGetUserIdResponse: Unable to get user ID.");
			getUserIdSuccess = false;
		}

		return getUserIdSuccess;
	}

	@Override
	protected void onPostExecute(Boolean getUserIdSuccess) {
		super.onPostExecute(getUserIdSuccess);

		if (getUserIdSuccess) {
			 PurchasingService.getPurchaseUpdates(false);
		}
	}
}
