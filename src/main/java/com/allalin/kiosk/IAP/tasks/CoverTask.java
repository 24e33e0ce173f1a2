/*
 * Downloads the detail cover image of one product from the server and stores it as cover.png in
 * that product's thumbnails folder, then records which thumbnail version is on disk.
 * doInBackground posts the app and device fields to the cover endpoint, stops on an error status,
 * deletes the cached images, streams the response to disk and only then calls handleVersionNumber.
 * The caller must set mContext and mProduct before executing, because both are read on the
 * background thread. Any IOException is printed and the task still returns null, so the caller
 * gets no sign of failure.
 */
package com.allalin.kiosk.IAP.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.KioskLocation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/*
 * AsyncTask for downloading the cover of given Product
 * 
 */

public class CoverTask extends AsyncTask<Void, Integer, Void>{

	public ProgressBar pb;
	public Context mContext;
	public final String TAG = CoverTask.class.getName();
	/**
	 * Supplies the identifier, the folder helpers and the version data, so it must not be null
	 * once the task runs.
	 */
	public Product mProduct;

	@Override
	protected Void doInBackground(Void... params) {

		try{

			// The identifier is URL-encoded so that characters such as spaces or '&' cannot break
			// the query, e.g. "my issue" becomes "my+issue".
			String fullUrl = PlistProperties.getServerUrl() + "cover?id=" + getEncodedString(mProduct.identifier) + "&image_type=detail";
			
			HttpClient httpBaseClient = new DefaultHttpClient();
			HttpPost httpBasePost = new HttpPost(fullUrl);
			// The capacity of 3 is only a starting size: five pairs are added and the list grows
			// as needed.
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(3);
			valuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
			valuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
			valuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
			valuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
			valuePairs.add(new BasicNameValuePair("supported_formats", "pdf,jpg"));
			TMLog.i(getClass(), "cover: ", valuePairs);
			HttpEntity entity = new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8);
			httpBasePost.setEntity(entity);
			
			HttpResponse response = httpBaseClient.execute(httpBasePost);
			// An error answer is no cover: the cached images and the cover stay as they are.
			if(response.getStatusLine().getStatusCode() >= 300) throw new IOException("Cover: " + response.getStatusLine());

			InputStream	is = response.getEntity().getContent();

			// mkdirs on the next lines does nothing when the thumbnails folder already exists.
			mProduct.createAllFolders();
			File pathtothumbnail = new File(KioskLocation.getKioskRootFolder() +"/"+ mProduct.identifier +"/thumbnails/");
			pathtothumbnail.mkdirs();
			
			File tempGridFile 		= new File( pathtothumbnail.toString() + "/cache_grid.png");
			File tempOldThumbFile 	= new File( pathtothumbnail.toString() + "/cache_thumbnail.png");
			File tempPngFile 		= new File( pathtothumbnail.toString() + "/thumbnail.PNG");
			
			// The cached grid and thumbnail images are removed before the new cover is written, so
			// none of them sits next to it from before.
			if(tempGridFile.exists()) 		tempGridFile.delete();
			if(tempOldThumbFile.exists()) 	tempOldThumbFile.delete();
			if(tempPngFile.exists()) 		tempPngFile.delete();
			
			String coverPath = pathtothumbnail.toString()+"/cover.png";
			File coverFile = new File(coverPath);
			
			coverFile.createNewFile();
			
			// Any existing cover.png is overwritten with the response body as is.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(coverPath));

			int count;
			// The body is copied in 1024-byte chunks, and only count bytes are written because the
			// last read can fill less than the buffer.
			int downloadSize = 1024;
			byte[] data = new byte[downloadSize];
			while( (count = is.read(data)) != -1) os.write(data, 0, count);
			os.close();
			
			// This is reached only after the cover has been written in full, because any earlier
			// IOException jumps straight to the catch.
			handleVersionNumber();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * If the encoding fails, the input is returned unchanged.
	 */
	private String getEncodedString(String stringToEncode){
		try {
			stringToEncode = URLEncoder.encode(stringToEncode, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) { }
		return stringToEncode;
	}
	
	/**
	 * Save the version number of the downloaded thumbnails
	 */
	private void handleVersionNumber(){
		//No thumbnail version stored yet: create the version file, otherwise update it
		if(mProduct.getDownloadedThumbnailsVersion().equals("")){
			// The marker file is named after the metadata version, so "3" gives "3.version".
			// createNewFile leaves an existing file as it is.
			File tempFile = new File (mProduct.getThumbnailPath(), mProduct.getVersion_metadata() + ".version");
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			mProduct.updateThumbnailVersionNumber();
		}
	}
}
