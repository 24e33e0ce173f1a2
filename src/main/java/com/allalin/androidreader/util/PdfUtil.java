/*
 * Opens the PDF that a link URL points to, getting the file in one of three ways. A web URL whose
 * scheme is not file is opened from its local copy in the PDF folder once that copy exists.
 * Otherwise a DownloadPdfTask is started, unless one is already running for the same URL, and a
 * toast reports which of the two happened. Any other URL is copied once from the bundled assets
 * into the PDF folder and opened there in a magazine app, or handed unchanged to the viewer in
 * other app types.
 */
package com.allalin.androidreader.util;

import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.tasks.DownloadPdfTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PdfUtil {

	/**
	 * Method that is used to handle a PDF
	 */
	public static void handlePdf(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(PdfUtil.class, "handlePdf");
        URI uri = URI.create(url);
        // A file: URL takes the else branch whatever isValidWebUrl says about it.
        if (TwixlElement.isValidWebUrl(url) && !uri.getScheme().equalsIgnoreCase("file"))
        {
        	// The local name is only the last path segment, so "a/b/doc.pdf" and "c/doc.pdf" share
        	// one local copy.
        	String filename = FilenameUtils.getName(url);
        	File f = FileLocator.getpathForPdf(filename);
        	boolean bIsRunning = DownloadPdfTask.tasksRunning(url);
        	
        	// A file may exist while its download is still running, so it is opened only when no
        	// task for this URL is active.
        	if(f.exists() && !bIsRunning) {
        		ActivityLauncher.launchPdfViewer(activity, f);
        	}
        	else
        	{
        		if (bIsRunning)
    			{
        			Toast.makeText(activity, activity.getString(R.string.pdfDownloadBusy), Toast.LENGTH_SHORT).show();
    			}
        		else
        		{
        			DownloadPdfTask downloadTask = new DownloadPdfTask(activity, url);
        			downloadTask.executeToPool();
        			Toast.makeText(activity, activity.getString(R.string.pdfDownloadStarted), Toast.LENGTH_SHORT).show();
        		}
        	}
        }
        else
        {
            if (ReaderApplication.appType == Publication.Type.magazine)
            {
            	String filename = FilenameUtils.getName(url);
            	File f = FileLocator.getpathForPdf(filename);
            	if (f.exists())
            	{
            		ActivityLauncher.launchPdfViewer(activity, f);
            	}
            	else
            	{
            		// first we need to create the folder
        			File location = FileLocator.getPdfPath();
        			// The result of mkdirs is ignored; if the folder already exists the copy goes
        			// ahead.
        			location.mkdirs();
        			AssetManager assetManager = activity.getAssets();
        			InputStream in = null;
        			OutputStream out = null;
        			try{
        				in = assetManager.open("magazine/" + url.replace("webresource://", "WebResources/").replace("file:///android_asset/magazine/", ""));
        				
        				out = new FileOutputStream(f);

        				byte[] buffer = new byte[1024];
        				int read;
        				while((read = in.read(buffer)) != -1){
        					out.write(buffer, 0, read);
        				}
        				// Both streams are closed before the viewer starts, so the copied file is
        				// complete when it is read.
        				in.close();
        				out.close();
            			ActivityLauncher.launchPdfViewer(activity, f);
        			}
        			catch (Exception e) 
        			{
        				// Any failure, including a missing asset, is only logged and no viewer is
        				// opened; a partial copy is removed, so the next call copies again.
        				IOUtils.closeQuietly(in);
        				IOUtils.closeQuietly(out);
        				f.delete();
        				Log.e("tag", e.getMessage());
        			}
            	}
            }
            else
            {
                // The URL goes to the viewer as it is, with no local copy made.
                ActivityLauncher.launchPdfViewer(activity, url);
            }
        }
		
	}
	
}
