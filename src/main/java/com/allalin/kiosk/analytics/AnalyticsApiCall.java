/*
 * Posts one analytics payload to the server in the background and reports whether the server
 * answered with HTTP 200. The caller passes the JSON text as the first execute argument. It is
 * sent form-encoded as the body field beside app_key, which also appears in the query string.
 * Callers such as TMAnalytics override onPostExecute to act on the Boolean result.
 */
package com.allalin.kiosk.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class AnalyticsApiCall extends AsyncTask<String,Void,Boolean> {
	private final static String TAG = AnalyticsApiCall.class.getName();

	private Context mContext;

	public AnalyticsApiCall(Context context) {
		this.mContext = context;
	}

	/**
	 * Only params[0] is read. Any exception, whether from the network, the encoding or a missing
	 * argument, is logged and becomes false, so callers see every failure the same way.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			String analyticsUrl = PlistProperties.getServerUrl() + "analytics?app_key=" + PlistProperties.getAppKey();
			HttpPost httppost = new HttpPost(analyticsUrl);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
			nameValuePairs.add(new BasicNameValuePair("body", params[0]));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httppost);

			// Any other status, including other 2xx codes, counts as not sent.
			boolean sent = (httpResponse.getStatusLine().getStatusCode() == 200);
			httpClient.getConnectionManager().shutdown();
			return sent;

		} catch (Exception e) {
			TMLog.e(getClass(), "Something went wrong while posting the analytics events: " + e);
			return false;
		}
	}
}
