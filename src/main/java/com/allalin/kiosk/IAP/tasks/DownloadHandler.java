package com.allalin.kiosk.IAP.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.pdf.PdfActivity;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

// Class for handling download of Products and read them
public class DownloadHandler implements IAPManager.PurchaseListener{
	
	private boolean 	mIsOnline;
	Activity 			callingActivity;
	/**
	 * Shared by all handlers, keyed by product identifier; entries are removed in onPostExecute,
	 * so a cancelled task can stay here until it is replaced.
	 */
	private static HashMap<String, AsyncTask> downloadTasks = new HashMap<String, AsyncTask>();
	public static HashMap<RequestId, Product> amazonRequestMap = new HashMap<RequestId, Product>();
	private final String TAG = DownloadHandler.class.getName();

	/**
	 * Constructor for DownloadHandler
	 * @param activity: activity to receive any message
	 * @param isOnline: boolean which contains the information of a network
	 */
	public DownloadHandler(Activity activity, boolean isOnline){
		this.callingActivity = activity;
		this.mIsOnline = isOnline;
		
	}

	/***
	 * Check if currently Product is downloading
	 * @param productIdentifier: String Identifier Product
	 * @return If downloadTasks is null or not filled: false
	 */
	public static boolean isBusyDownloading(String productIdentifier){
		// A finished task still in the map counts as not busy, so a new download can start for
		// that product.
		if(downloadTasks == null || !downloadTasks.containsKey(productIdentifier) ) return false;
		AsyncTask task = downloadTasks.get(productIdentifier);
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}
	
	/**
	 * Handles the BuyDownload event for a Product
	 * @param product: Product to handle 
	 */
	public void readBuyDownloadItem(Product product){
		
		// A busy-marker file on disk also counts as busy, which covers downloads left over from an
		// earlier process.
		if(isBusyDownloading(product.getIdentifier()) || product.hasDownloadBusyFile()){
			checkForBusyDownload(product);
		}else if(product.downloaded()){
			
			// An outdated copy is only offered for update when online; offline the old version
			// opens directly.
			if(product.getVersion().equals(product.getDownloadedPublicationVersion())){
				readPublication(product);
				
			}else{
				if(mIsOnline){
					updatePublication(product);
				}else{
					readPublication(product);
				}
			}
			
		}else{
			//If we click on a product before it is downloaded 
			if(product.isFree()){
				downloadPublication(KioskActivity.mKioskActivityActivity, product);
			}else{
				buyPublication(product);
			}
		}
	}
	
	/**
	 * Checks for busy downloading task of Product
	 * 
	 * @param p
	 */
	private void checkForBusyDownload(Product p){
		// A download task that is still running is left alone, stuck or not: a second one would
		// write the same file. The checks below are for a busy file that no task writes any more.
		if(isBusyDownloading(p.getIdentifier())) return;
		if(p.getFileType().equals("pdf")){
			// A download counts as stuck when the file is missing (-1) or has not been written for
			// more than 5000 ms; e.g. last write at t=0 and now t=6000 restarts it. Otherwise
			// nothing happens.
			if(p.pdffileLastModified() == -1 || System.currentTimeMillis() - p.pdffileLastModified() > 5000){
				//might be stuck, redownload
				downloadPublication(KioskActivity.mKioskActivityActivity, p);
			}
		}else{
			if(p.zipfileLastModified() == -1 || System.currentTimeMillis() - p.zipfileLastModified() > 5000){
				//might be stuck, redownload
				downloadPublication(KioskActivity.mKioskActivityActivity, p);
			}
		}
	}
	
	/**
	 * Show message box with different options
	 * @param p
	 */
	public void updatePublication(final Product p){

		AlertDialog.Builder builder1 = new AlertDialog.Builder(KioskActivity.mKioskActivityActivity);
		builder1.setMessage(R.string.updatepublicationavailable);
		builder1.setCancelable(true);
		builder1.setPositiveButton(R.string.yesupdate,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deleting first means that if the user updates and the download fails, no
				// readable copy remains.
				p.delete();//Delete the old version before downloading the new one
				downloadPublication(KioskActivity.mKioskActivityActivity, p);
				LocalyticsHelper.tagEvent("UpdatedIssue", p.getIdentifier());
			}
		});

		builder1.setNeutralButton(R.string.readcurrentversion,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				readPublication(p);
			}
		});

		AlertDialog alert = builder1.create();
		alert.show();
	}

	/**
	 * Read a publication
	 * 
	 * @param p
	 */
	public void readPublication(Product p){
		TMLog.i(getClass(), p.toString());

		File manifestFile = new File (KioskLocation.getKioskRootFolder() +"/"+ p.getIdentifier() +"/publication/publication.pdf");
		// A local publication.pdf selects the PDF viewer; anything else opens the generic reader.
		if(manifestFile.exists()){

			// The default password is the SHA-1 of the upper-cased app key followed by the reader
			// UUID; custom storage uses the product's own content data instead.
			String decryptKey = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
			if(p.usesCustomStorage){
				decryptKey = p.contentData;
			}

			Intent intent = new Intent(callingActivity,PdfActivity.class);
			intent.putExtra("path", manifestFile.getPath());
			intent.putExtra("pdfName", p.getTitle());
			intent.putExtra("pdfPassword", decryptKey);
			intent.putExtra("issueIdentifier", p.identifier);
			LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
			LocalyticsHelper.tagScreen("Publication");
			callingActivity.startActivity(intent);
		}else{
			Intent intent = new Intent(callingActivity, TwixlReaderAndroidActivity.class);
			intent.putExtra("appType", "kiosk");
			intent.putExtra("appPath", p.identifier);
			intent.putExtra("showSplash", false);
			intent.putExtra("productTitle", p.getTitle());
			intent.putExtra("fileType", p.getFileType());
			if(p.getFileType().equals("pdf")){
				String decryptKey = KioskUtil.sha1Hash(	PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
				if(p.usesCustomStorage){
					decryptKey = p.contentData;
				}
				intent.putExtra("filePassword", decryptKey);
			}
			// NEW_TASK is set here but not for the PDF path; the reader state is reset before it
			// starts.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ReaderApplication.reset();
			FileLocator.reset();
			LocalyticsHelper.tagEvent("ReadIssue", p.getIdentifier());
			LocalyticsHelper.tagScreen("Publication");
			callingActivity.startActivity(intent);
		}
	}

	/**
	 * Handles the buy of a Product
	 * @param p
	 */
	public void buyPublication(Product p){
		if(ReaderApplication.detectKindle()){
			TMLog.i(getClass(), "Running on Kindle device");
			// On Kindle the result arrives asynchronously, so the request id is mapped to the
			// product for the Amazon callback to look it up.
			RequestId requestId = PurchasingService.purchase(p.getIdentifier());
			DownloadHandler.amazonRequestMap.put(requestId, p);
		}else{
			IAPManager.launchPurchase(KioskActivity.mKioskActivityActivity, p, null, this);
		}
	}
	
	/*
	 * Download a Product
	 */
	public static void downloadPublication(Context context, final Product productToDownload){

		DownloadTask downloadTask = new DownloadTask(context, productToDownload) {
			@Override
			protected void onPreExecute() {
				// Fields are assigned again on the UI thread before the background work, since the
				// anonymous subclass reads them in onPostExecute.
				mContext = context;
				downloadedProduct = productToDownload;
			}
			@Override
			protected void onPostExecute(Long result) {
				// A null result skips the speed report, but the task is still removed from the
				// map.
				if(result!=null) {
					new DownloadSpeedReportingTask(mContext, downloadId, result, error_code).execute();
				}
				downloadTasks.remove(downloadedProduct.getIdentifier());
				if(KioskActivity.adapter != null)KioskActivity.adapter.notifyDataSetChanged();//Notify dataset of data changed
			}
		};

		// Registered before execution, so isBusyDownloading sees the task at once; a second call
		// for the same id replaces the entry without cancelling the first task.
		downloadTasks.put(productToDownload.getIdentifier(), downloadTask);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
		
	@Override
	public void onPurchasedFinished(Purchase purchase, Product p) {
		LocalyticsHelper.tagEvent("PurchasedIssue", p.getIdentifier());
		TMLog.i(getClass(), callingActivity.getString(R.string.purchasefinishedfor) + p.title);
		Toast.makeText(callingActivity, callingActivity.getString(R.string.purchasefinishedfor) + p.title, Toast.LENGTH_SHORT).show();
		// A completed product purchase starts the download straight away; a subscription purchase
		// only shows a message.
		downloadPublication(KioskActivity.mKioskActivityActivity, p);
	}
	
	@Override
	public void onPurchasedFailed(IabResult result) {
	}
	
	@Override
	public void onAlreadyPurchased(Product p) {
		downloadPublication(KioskActivity.mKioskActivityActivity, p);
	}

	@Override
	public void onPurchasedFinished(Purchase purchase, Subscription subscription) {
		
		TMLog.i(getClass(), callingActivity.getString(R.string.subscriptionisbought, subscription.getName()));
		Toast.makeText(callingActivity, callingActivity.getString(R.string.subscriptionisbought, subscription.getName()), Toast.LENGTH_SHORT).show();
	}
}
