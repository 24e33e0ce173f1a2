/*
 * Runs one purchase-and-download of a product in the background. It posts device, app and
 * entitlement fields to the server's purchase endpoint, streams the response into the product's
 * folder, and then either extracts a zipped publication or finishes a PDF in place. Progress
 * reaches the UI through publishProgress, which drives both the per-product views in KioskActivity
 * and a status notification; a publication reports the download as 0–50 and extraction as 50–100.
 * The success flag and the static error_code carry a failure from each step to the later checks
 * and to the final toast. Extraction finishes on a Timer thread, which records the installed
 * version and notifies the activity.
 */
package com.allalin.kiosk.IAP.tasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.util.ErrorCodes;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.KioskLocation;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The result is the download time in milliseconds on success and null on any failure. Each
 * progress value is a pair of percent and phase, where 0 is download and 1 is unzip.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

    private String TAG = DownloadTask.class.getName();
    Context mContext;
    Product downloadedProduct;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Time of the last UI and notification refresh, which onProgressUpdate compares against to
     * throttle updates. createNotification sets it first, so that method has to run before any
     * progress is published.
     */
    Date prevDate;
    private static final int REFRESH_INTERVAL = 500; //In ms -- used for the unzip progress
    /**
     * A random notification id, so concurrent downloads of different products get separate
     * notifications unless two draws happen to collide.
     */
    int mId = (int) (Math.random() * 10000000);
    /**
     * doInBackground sets this to true at the start of each run. Any failing step sets it false,
     * and the later checks use it to stop early or to show the error toast.
     */
    protected boolean success = false;
    /**
     * Set when unzipping has ended, well or not: zip4j's percentage need not reach 100 (it counts
     * compressed bytes) and goes back to 0 when extracting fails.
     */
    private volatile boolean unzipFinished = false;
    /**
     * A random id sent as download_id with the purchase request. It is public so callers can read
     * it once the request body has been built.
     */
    public String downloadId;
    /**
     * Static, so every DownloadTask reads and writes the same value and may see another task's
     * error. doInBackground resets it to 0 at the start of each run.
     */
    protected static int error_code = 0;

    public DownloadTask(Context context, Product productToDownload) {
        mContext = context;
        downloadedProduct = productToDownload;
    }


    @Override
    protected Long doInBackground(Void... params) {
        success = true;
        error_code = 0;

        String url = PlistProperties.getServerUrl() + "purchase";
        // Must come before any publishProgress call, because onProgressUpdate reads the prevDate
        // and mBuilder values set here.
        createNotification();

        // INSTANTIATE VARS
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {
            // 13 is only the initial capacity; the list grows to hold all eighteen fields added
            // below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
            nameValuePairs.add(new BasicNameValuePair("app_key", PlistProperties.getAppKey()));
            nameValuePairs.add(new BasicNameValuePair("uuid", DeviceUtil.getUUID(mContext)));
            nameValuePairs.add(new BasicNameValuePair("id", downloadedProduct.getIdentifier()));
            nameValuePairs.add(new BasicNameValuePair("type", DeviceUtil.getDeviceType()));
            nameValuePairs.add(new BasicNameValuePair("receipt", downloadedProduct.receipt));
            nameValuePairs.add(new BasicNameValuePair("device_model", DeviceUtil.getDeviceModel()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_url", PlistProperties.getEntitlementsUrl()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_url_style", PlistProperties.getEntitlementsUrlStyle()));
            nameValuePairs.add(new BasicNameValuePair("entitlement_token", KioskUtil.getEntitlementsToken(mContext)));
            nameValuePairs.add(new BasicNameValuePair("os_version", (Build.VERSION.SDK_INT + "")));
            nameValuePairs.add(new BasicNameValuePair("app_version", PlistProperties.getAppVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_version", PlistProperties.getTwixlPublisherVersion()));
            nameValuePairs.add(new BasicNameValuePair("twixl_build", PlistProperties.getTwixlPublisherBuild()));
            nameValuePairs.add(new BasicNameValuePair("download_id", generateDownloadId()));
            nameValuePairs.add(new BasicNameValuePair("install_date", String.format("%d", KioskUtil.getInstallDate(mContext))));
            nameValuePairs.add(new BasicNameValuePair("screen_width", ReaderApplication.getScreenWidth() + ""));
            nameValuePairs.add(new BasicNameValuePair("screen_height", ReaderApplication.getScreenHeight() + ""));
            nameValuePairs.add(new BasicNameValuePair("supported_formats", "pdf,jpg"));

            TMLog.i(getClass(), "purchase");
            TMLog.diskUsage();

            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            httppost.setEntity(entity);

        } catch (Exception e) {
            TMLog.e(getClass(), e);
            error_code = ErrorCodes.Error_while_setting_entities;
            success = false;
        }


        try {

            //Create the folder for the publication
            File productFolder = new File(KioskLocation.getKioskRootFolder() + "/" + downloadedProduct.getIdentifier() + "/");
            // The canonical-path check keeps an identifier containing '..' or separators from
            // placing files outside the kiosk root. The exception is handled by the IOException
            // catch below, which sets ErrorCodes.IOException.
            if (!isInsideFolder(new File(KioskLocation.getKioskRootFolder() + "/"), productFolder)) {
                throw new IOException("Invalid product identifier: " + downloadedProduct.getIdentifier());
            }
            productFolder.mkdirs();

            String path;
            // A PDF is written straight to publication/publication.pdf. Any other type is saved as
            // publication_<id>.zip beside the publication folder, and only the "publication" type
            // is extracted later.
            if (downloadedProduct.getFileType().equals("pdf")) {
                path = productFolder.toString() + "/" + "publication/publication.pdf";
            } else {
                path = productFolder.toString() + "/publication_" + downloadedProduct.getIdentifier() + ".zip";
            }

            String publicationunzippath = productFolder.toString() + "/publication/";

            //Create a folder which wil contain the publication
            File file = new File(publicationunzippath);
            // mkdir without parents is enough here, because productFolder was created just above.
            file.mkdir();

            long startDownloadTime = System.currentTimeMillis();

            HttpResponse response = httpclient.execute(httppost);

            // A status that is no success, or a status line that names an error, ends the download
            // before anything is written.
            if (response.getStatusLine().getStatusCode() >= 300 || response.getStatusLine().toString().toLowerCase(Locale.ENGLISH).contains("error")) {
                success = false;
                // The lowercased status line goes to downloadErrorHandling, which picks the error
                // code from the words it contains.
                String error_message = response.getStatusLine().toString().toLowerCase(Locale.ENGLISH);

                downloadErrorHandling(error_message);
                clearNotifications();

                return null;
            }

            //We can inform the user that the download has really started
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText("Download in progress ...");
            mNotificationManager.notify(mId, mBuilder.build());

            //Read the inputstream, and write the file
            InputStream input = response.getEntity().getContent();

            BufferedInputStream bufferinput = new BufferedInputStream(input);

            // An empty marker named downloadfile is placed in the publication folder. The
            // finishing steps delete it, and during extraction it is one of the two entries the
            // flatten step in unzipPublication expects.
            File downloadfile = new File(publicationunzippath, "downloadfile");
            downloadfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(path);
            OutputStream stream = new BufferedOutputStream(fos);

            byte data[] = new byte[16384];
            int total = 0;
            int count;
            // The Content-Length of the response is the divisor for progress. Note that total is
            // an int while length is a long.
            long length = response.getEntity().getContentLength();

            while ((count = bufferinput.read(data)) != -1) {

                total += count;
                // Example: 3,000,000 of 12,000,000 bytes gives 0.25. A "publication" halves this
                // to 0.125 and publishes 12, which leaves 50–100 for extraction, while a PDF
                // publishes 25.
                float progress = (float) total / length;
                if (downloadedProduct.getFileType().equals("publication")) {
                    progress = 0.50F * progress;
                }
                // The second value 0 tells onProgressUpdate to label this phase as downloading.
                publishProgress((int) (progress * 100), 0);

                stream.write(data, 0, count);
            }

            // Closing the buffered stream flushes it into the file, which has to happen before the
            // zip is opened for extraction.
            stream.close();

            // success can only be false at this point because of the form-building catch above.
            // The saved file is left in place and no completion step runs.
            if (!success) {
                clearNotifications();
                return null;
            }

            // The elapsed time covers the request and the body transfer but not extraction, and it
            // becomes the task's result.
            long elapsedTime = System.currentTimeMillis() - startDownloadTime;

            //Unzip the file we've downloaded
            if (downloadedProduct.getFileType().equals("publication")) {
                // Extraction runs synchronously. The progress timer started inside it calls
                // unzipDone on its own thread once the extraction is over.
                unzipPublication(path, publicationunzippath);
                // The zip is deleted whether or not extraction succeeded.
                cleanupZipFile(path);
                if (!success) {
                    clearNotifications();
                    return null;
                }
            } else {
                // Every type other than "publication" finishes here. The step deletes the marker,
                // writes the version file and reports completion on the UI thread.
                pdfDownloadDone(publicationunzippath);
            }

            // On the publication path this runs right after extraction returns, while the timer
            // may still be up to one interval away from calling unzipDone.
            clearNotifications();

            // The analytics event fires only on the successful path.
            LocalyticsHelper.tagEvent("DownloadedIssue", downloadedProduct.getIdentifier());

            return elapsedTime;
        } catch (HttpHostConnectException e) {
            TMLog.e(getClass(), "Download failed", e);
            success = false;
            error_code = ErrorCodes.HttpHostConnectionException;
        } catch (ClientProtocolException e) {
            TMLog.e(getClass(), "Download failed", e);
            success = false;
            error_code = ErrorCodes.ClientProtocolException;
        } catch (IOException e) {
            TMLog.e(getClass(), "Download failed", e);
            success = false;
            error_code = ErrorCodes.IOException;
        }

        return null;
    }


    /**
     * The first matching word wins, checked in this order: type, token, app_key, uuid, os_version,
     * device. For example, "http/1.1 403 invalid token" gives Invalid_token, and a line containing
     * both "uuid" and "type" gives Invalid_type.
     */
    private void downloadErrorHandling(String error_message) {
        TMLog.e(getClass(), error_message);
        success = false;
        if (error_message.contains("type")) {
            error_code = ErrorCodes.Invalid_type;
        } else if (error_message.contains("token")) {
            error_code = ErrorCodes.Invalid_token;
        } else if (error_message.contains("app_key")) {
            error_code = ErrorCodes.Invalid_app_key;
        } else if (error_message.contains("uuid")) {
            error_code = ErrorCodes.Invalid_UUID;
        } else if (error_message.contains("os_version")) {
            error_code = ErrorCodes.Invalid_os_version;
        } else if (error_message.contains("device")) {
            error_code = ErrorCodes.Invalid_device_type;
        } else {
            error_code = ErrorCodes.Unknown_server_error;
        }
    }


    /**
     * Posts "Download complete." with the progress bar removed, then cancels the same id at once,
     * so the notification disappears. It does nothing if createNotification never built the
     * notification.
     */
    private void clearNotifications() {
        if ((mBuilder != null) && (mNotificationManager != null)) {
            TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Download complete");
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText(
                    "Download complete.");
            mBuilder.setProgress(0, 0, false);
            mNotificationManager.notify(mId, mBuilder.build());
            mNotificationManager.cancel(mId);
        }
    }


    /**
     * Runs on the background thread and blocks until extractAll returns. The success flag and
     * error_code record any failure. unzipFinished is set at the end in every case, and that flag
     * lets the progress timer, if it was started, call unzipDone.
     */
    private void unzipPublication(String filePath, String destinationPath) {
        TMLog.i(getClass(), "Publication: " + downloadedProduct.getTitle() + " / Installing the publication...");
        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText(
                "Installing the publication ...");
        mNotificationManager.notify(mId, mBuilder.build());

        final File archive = new File(filePath);// Full zip file path
        final File outputFile = new File(destinationPath);// Destination dir
        outputFile.mkdirs();

        try {
            ZipFile zipfile = new ZipFile(archive);
            if (zipfile.isEncrypted()) {
                // The default password for an encrypted archive is the SHA-1 hash of the
                // upper-cased app key joined with getTwixlUuid. A product with custom storage uses
                // its contentData instead. No password is set when the chosen value is null or
                // empty.
                String password = KioskUtil.sha1Hash(PlistProperties.getAppKey().toUpperCase(Locale.ENGLISH) + PlistProperties.getTwixlUuid());
                if(downloadedProduct.usesCustomStorage) {
                    password = downloadedProduct.contentData;
                }

                if((password != null) && !password.isEmpty()) {
                    zipfile.setPassword(password);
                }
            }

            // Every entry name is checked before anything is written. A single entry that resolves
            // outside the destination, for example through '../', aborts the whole extraction with
            // a ZipException.
            for (Object header : zipfile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                if (!isInsideFolder(outputFile, new File(outputFile, entryName))) {
                    throw new ZipException("Zip entry is outside of the target folder: " + entryName);
                }
            }

            // The timer is started before extractAll because extraction blocks this thread. A
            // failure before this line leaves no timer, so unzipDone is not called for that run.
            initUnzipProgress(zipfile, outputFile);

            zipfile.extractAll(destinationPath);

        } catch (ZipException e) {
            TMLog.e(getClass(), "Unzip failed", e);
            success = false;
            error_code = ErrorCodes.Zipexception;
        } catch (Exception e) {
            TMLog.e(getClass(), "Unzip failed", e);
            success = false;
            error_code = ErrorCodes.Unzipping_IO_error;
        }

        //In case of a certain unzipping structure, we need to move all the files in a subfolder up one level.
        //First verify the structure
        File[] allFiles = outputFile.listFiles();
        // Flattening runs even after a failed extraction. Example: an archive holding one top
        // folder "issue/" leaves "downloadfile" and "issue/", which are two entries. The contents
        // of "issue/" are moved up, and the folder is then deleted, which only succeeds once it is
        // empty.
        if (allFiles.length == 2) {
            //Determine if there is a subfolder
            File subFolder = null;
            for (File f : allFiles) {
                if (f.isDirectory()) {
                    subFolder = f;
                    break;
                }
            }
            if (subFolder != null) {
                //Move all the files to move one level up
                File[] subfolder_contents = subFolder.listFiles();
                for (File f : subfolder_contents) {
                    try {
                        // The true argument creates the destination folder if needed. A failed
                        // move is logged and the remaining files are still moved.
                        FileUtils.moveToDirectory(f, outputFile, true);
                    } catch (IOException e) {
                        TMLog.e(getClass(), "Move failed", e);
                    }
                }
                subFolder.delete();
            }
        }
        // This must be the last step. The timer calls unzipDone as soon as it sees the flag, and
        // unzipDone writes into the flattened folder.
        unzipFinished = true;
    }


    /**
     * Polls zip4j's progress monitor every REFRESH_INTERVAL ms on a Timer thread, starting at
     * once. An extraction percentage p is published as 50 + p/2, so 40% shows as 70. When
     * unzipFinished is set, it publishes 100 and hands off to unzipDone, which cancels the timer.
     * If there is no monitor, the timer stops and never calls unzipDone.
     */
    private void initUnzipProgress(ZipFile zipfile, final File outputFile) {
        final ProgressMonitor progress = zipfile.getProgressMonitor();
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                if (progress == null) {
                    t.cancel();
                } else if (unzipFinished) {
                    publishProgress(100, 1);
                    unzipDone(outputFile, t);
                } else {
                    int pctDone = (int) (0.5f * progress.getPercentDone() + 50);
                    publishProgress(pctDone, 1);
                }
            }
        }, 0, REFRESH_INTERVAL);
    }


    /**
     * Runs on the Timer thread. The Toast, productDownloadCompleted and the adapter refresh are
     * posted to the UI thread, since a thread without a Looper cannot show a Toast.
     */
    private void unzipDone(File outputFile, Timer t) {
        t.cancel();
        try {
            File downloadFile = new File(outputFile, "downloadfile");
            downloadFile.delete();
            // An empty "<version>.version" file is written into the publication folder for the
            // product's version.
            File versionfile = new File(outputFile, downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();
            if (!success) {
                TMLog.e(getClass(), "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code));
            }

            if (downloadedProduct != null) {
                downloadedProduct.setStatus(Product.Status.INSTALLED);
            }
            // The progress bar is looked up on the Timer thread but only hidden inside the UI
            // runnable.
            final ProgressBar pb = getProgressbar();
            KioskActivity.mKioskActivityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!success) {
                        Toast.makeText(mContext, "An error occured while downloading your publication. Error : " + ErrorCodes.getMessage(error_code), Toast.LENGTH_SHORT).show();
                    }
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                    // mContext is cast here, so the task has to be created with a KioskActivity as
                    // its context; otherwise this throws a ClassCastException on the UI thread.
                    KioskActivity mActivity = (KioskActivity) mContext;
                    mActivity.productDownloadCompleted(downloadedProduct);

                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            // A failure while creating the version file skips the status change and the UI
            // callback.
            e.printStackTrace();
        }
    }


    /**
     * Performs the same finishing steps as unzipDone, but on the background thread and without the
     * error toast. It is reached only after the success check that follows the file write.
     */
    private void pdfDownloadDone(String destinationPath) {
        try {
            File outputFile = new File(destinationPath);
            File downloadFile = new File(outputFile, "downloadfile");
            downloadFile.delete();
            File versionfile = new File(outputFile, downloadedProduct.getVersion() + ".version");
            versionfile.createNewFile();

            if (downloadedProduct != null) {
                downloadedProduct.setStatus(Product.Status.INSTALLED);
            }
            final ProgressBar pb = getProgressbar();
            KioskActivity.mKioskActivityActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (pb != null) {
                        pb.setVisibility(View.INVISIBLE);
                    }
                    KioskActivity mActivity = (KioskActivity) mContext;
                    mActivity.productDownloadCompleted(downloadedProduct);

                    if (KioskActivity.adapter != null) {
                        KioskActivity.adapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Updates the notification text, then deletes the downloaded zip; a missing file is ignored.
     */
    private void cleanupZipFile(String filePath) {
        //UPDATE PROGRESS BAR AND NOTIFICATION TEXT
        if ((mBuilder != null) && (mNotificationManager != null)) {
            TMLog.i(getClass(), "Publication : " + downloadedProduct.getTitle() + " / Finishing installation ...");
            mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText(
                    "Finishing installation ...");
            mNotificationManager.notify(mId, mBuilder.build());
        }

        //DELETE THE ZIP FILE
        File fileObj = new File(filePath);
        if (fileObj.exists()) {
            fileObj.delete();
        }
    }


    /**
     * Builds the notification shown under mId and stamps prevDate, so progress updates are
     * throttled from this moment on.
     */
    private void createNotification() {
        prevDate = new Date(System.currentTimeMillis());
        mBuilder = new NotificationCompat.Builder(mContext);
        Intent notificationIntent = new Intent(mContext, KioskActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);

        mBuilder.setContentIntent(pIntent);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder.setContentTitle("Publication : " + downloadedProduct.getTitle()).setContentText(
                "Connecting to the server ...").setSmallIcon(R.drawable.app_icon);
        mNotificationManager.notify(mId, mBuilder.build());
    }


    /**
     * Runs on the UI thread. An update is dropped unless more than 500 ms have passed since
     * prevDate, and a dropped update is never replayed, so the final 100 may not appear. It finds
     * the product's views by tag name plus identifier, shows the wrapper, bar and status label,
     * hides the download icon and labels the phase from progress[1].
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        int progint = progress[0];
        int max = 100;

        int operation = progress[1]; //0 is download, 1 is unzip
        Date timenow = new Date(System.currentTimeMillis());
        if (timenow.getTime() - prevDate.getTime() > 500) {

            if (KioskActivity.mKioskActivityActivity != null) {
                FrameLayout root = (FrameLayout) KioskActivity.mKioskActivityActivity.findViewById(R.id.content_frame);
                if (root != null) {

                    LinearLayout llProgressWrapper = (LinearLayout) root.findViewWithTag("progresswrapper" + downloadedProduct.getIdentifier());
                    if (llProgressWrapper != null) {
                        if (llProgressWrapper.getVisibility() != View.VISIBLE) {
                            llProgressWrapper.setVisibility(View.VISIBLE);
                        }
                    }
                    ProgressBar pb = (ProgressBar) root.findViewWithTag("progress" + downloadedProduct.getIdentifier());
                    if (pb != null) {
                        if (pb.getVisibility() != View.VISIBLE) {
                            pb.setVisibility(View.VISIBLE);
                        }
                        pb.setMax(max);
                        pb.setProgress(progint);
                    }

                    View downloadicon = root.findViewWithTag("downloadicon" + downloadedProduct.getIdentifier());
                    if (downloadicon != null) {
                        downloadicon.setVisibility(View.INVISIBLE);
                    }

                    String s;
                    if (operation == 0) {
                        s = "Downloading";
                    } else {
                        s = "Unzipping";
                    }
                    TextView pubStatus = (TextView) root.findViewWithTag("pubStatus" + downloadedProduct.getIdentifier());
                    if (pubStatus != null) {
                        if (pubStatus.getVisibility() != View.VISIBLE) {
                            pubStatus.setVisibility(View.VISIBLE);
                        }
                        pubStatus.setText(s);
                    }

                    TMLog.i(getClass(), "["+downloadedProduct.getIdentifier()+"] " + s + ": " + progint + "%");
                }
            }

            if ((mBuilder != null) && (mNotificationManager != null)) {
                // prevDate only moves forward when the notification exists. Without it, every
                // later update passes the 500 ms check.
                prevDate = new Date(System.currentTimeMillis());
                mBuilder.setProgress(max, progint, false);
                mNotificationManager.notify(mId, mBuilder.build());
            }
        }
    }

    /**
     * Finds the product's progress bar by its tag inside content_frame. It returns null when the
     * activity, the frame or the tagged view is absent.
     */
    public ProgressBar getProgressbar() {
        if (KioskActivity.mKioskActivityActivity != null) {
            FrameLayout root = (FrameLayout) KioskActivity.mKioskActivityActivity.findViewById(R.id.content_frame);
            if (root != null) {
                return (ProgressBar) root.findViewWithTag("progress" + downloadedProduct.getIdentifier());
            }
        }
        return null;
    }

    /**
     * Makes a fresh random UUID on each call and keeps it in downloadId.
     */
    private String generateDownloadId() {
        downloadId = String.valueOf(UUID.randomUUID());
        return downloadId;
    }

    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first; getCanonicalPath
     * may throw an IOException. The separator is appended so that a sibling sharing a prefix
     * fails: with folder "/k/ab", the child "/k/abc/x" does not start with "/k/ab/". The folder
     * itself counts as inside.
     */
    private static boolean isInsideFolder(File folder, File child) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        if (childPath.equals(folderPath)) {
            return true;
        }
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return childPath.startsWith(folderPath);
    }
}
