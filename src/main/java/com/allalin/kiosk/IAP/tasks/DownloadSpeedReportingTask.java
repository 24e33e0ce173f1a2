/*
 * Reports how a publication download ended to the server's log-purchase endpoint, sending the
 * download id, the elapsed time and an error message. All values come from the constructor, and
 * the arguments passed to execute are ignored. Any failure is swallowed, so the report can never
 * disturb the download flow that started it.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.util.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class DownloadSpeedReportingTask extends AsyncTask<Long, Void, Void> {

	private final Context context;
	protected final String downloadId;
	private final Long downloadTime;
	private final int errorCode;

	public DownloadSpeedReportingTask(Context context, String downloadId, Long downloadTime, int errorCode){
		this.context = context;
		this.downloadId = downloadId;
		this.downloadTime = downloadTime;
		this.errorCode = errorCode;
	}

	@Override
	protected Void doInBackground(Long... params) {

		String fullUrl = PlistProperties.getServerUrl() + "log-purchase";
		HttpClient httpBaseClient = new DefaultHttpClient();
		HttpPost httpBasePost = new HttpPost(fullUrl);

		try{

			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(3);
			valuePairs.add(new BasicNameValuePair("download_id", this.downloadId));
			// The time is sent as a decimal string, and a null time would be sent as "null".
			valuePairs.add(new BasicNameValuePair("elapsed", String.valueOf(this.downloadTime)));
			// An error code of 0 means success and is sent as an empty string, while any other
			// code is sent as its message text.
			valuePairs.add(new BasicNameValuePair("error", this.errorCode == 0 ? "" : ErrorCodes.getMessage(this.errorCode)));

			TMLog.i(getClass(), "log-purchase", valuePairs);

			HttpEntity entity = new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8);
			httpBasePost.setEntity(entity);
			httpBaseClient.execute(httpBasePost);

		} catch(Throwable t){
			//Let it slide.
		}
		// Every exception is caught above, so this line is always reached and the connections are
		// released whether or not the post succeeded.
		httpBaseClient.getConnectionManager().shutdown();

		return null;
	}


}
