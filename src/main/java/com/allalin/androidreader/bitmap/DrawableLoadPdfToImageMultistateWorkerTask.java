/*
 * Renders one PDF page into a bitmap on a background thread, shows it in an ImageView and then
 * notifies a MultistateViewFlipper with the given type. The PDF bytes come from assets under
 * "magazine/" when ReaderApplication.appType is magazine, otherwise from the cached file resolved
 * by FileLocator.getPathForUrl. A PDFDocument is opened, drawn once and released inside
 * doInBackground; the flipper is told only when a bitmap was produced and the view still exists.
 */
package com.allalin.androidreader.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Background task for loading and rendering a multistate PDF into an ImageView.
 * Notifies the MultistateViewFlipper after execution.
 */
public class DrawableLoadPdfToImageMultistateWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private String file = "";
	private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
	private double height;
	private boolean transparency;
	/**
	 * Notified after the bitmap is shown; not held weakly, unlike the view.
	 */
	private MultistateViewFlipper ms; // sent back
	/**
	 * Forwarded as is to ms.postExecute to identify which state finished.
	 */
	private String type; // sent back

	public DrawableLoadPdfToImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper ms, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
    	this.transparency = transparency;
    	this.ms = ms;
    	this.type = type;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        file = params[0];
        Bitmap bmp = null;
        // With an empty path bmp stays null and neither the view nor the flipper is touched.
        if (!file.equals("")) {
    		// The double sizes are cut to int, e.g. 768.9 becomes 768, the same truncation the
    		// bitmap uses below.
    		File imageUrlFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
        	// Opacity handed to drawPage: 255.0 normally, 0.0 when transparency was requested.
        	double opacity = 255.0;
    		if (transparency) {
    			opacity = 0.0;
    		}
        	InputStream is = null;
        	PDFDocument doc = null;
        	try {
        		if (ReaderApplication.appType == Publication.Type.magazine) { // read from assets
        			String fileName = new String("magazine/" + file);
            	    AssetManager am = ReaderApplication.readeractivity.getResources().getAssets();
            	    is = am.open(fileName);
                    // The stream's available() count is used as the full asset length; a reported
                    // 0 skips rendering and returns null.
                    int size = is.available();
                    if (size > 0) {
                    	byte[] buffer = new byte[size];
                        // The whole file must be in memory because PDFDocument is constructed from
                        // the byte array and its length.
                        IOUtils.readFully(is, buffer);
                        is.close();

                        TMLog.i(FileLocator.class, "Rendering PDF file: <assets>/" + fileName);

        		    	// The bitmap fixes the output size; drawPage is given that size for both
        		    	// the page and the patch, starting at (0,0), so the page fills it.
        		    	bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        				doc = new PDFDocument(buffer, buffer.length, "");
        				doc.drawPage(pageNumber, bmp, bmp.getWidth(), bmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight(), opacity);    
        				// Released as soon as drawing ends; because wasReleased is checked, the
        				// finally block does not release it a second time.
        				if (doc != null && !doc.wasReleased()) {
        					TMLog.i(FileLocator.class, "Releasing PDF file: <assets>/" + fileName);
        	        		doc.release();
        	        	}
                    }
        		}
        		else { // read from cache
        			// If the cached PDF is absent, bmp remains null and no callback fires.
        			if (imageUrlFile.exists()) {
        				byte[] buffer = FileUtils.readFileToByteArray(imageUrlFile);
        				
        				TMLog.i(FileLocator.class, "Rendering PDF file: " + imageUrlFile.toString());

        				bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
	    				doc = new PDFDocument(buffer, buffer.length, "");
	    				doc.drawPage(pageNumber, bmp, bmp.getWidth(), bmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight(), opacity);
	    				if (doc != null && !doc.wasReleased()) {
	    					TMLog.i(FileLocator.class, "Releasing PDF file: " + imageUrlFile.toString());
	    	        		doc.release();
	    	        	}
        			}	
        		}
        	}
        	catch (Exception ex) {
        		// Errors are logged, not rethrown; a bitmap created before the failure is still
        		// returned and shown, and the flipper is still notified.
        		TMLog.e(FileLocator.class, "Failed to read: <assets>/" + file, ex);
        	}
        	finally {
        		// Ensures the asset stream and document are freed even when an exception skipped
        		// the normal close and release.
        		IOUtils.closeQuietly(is);
        		if (doc != null && !doc.wasReleased()) {
        			doc.release();
        		}
        	}
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        if (imageViewReference != null && bmp != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
            	// Runs only after setImageBitmap, so the flipper is notified once the new image is
            	// in the view.
            	ms.postExecute(type); // update multistate
            }
        }
    }
}
