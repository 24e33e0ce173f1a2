/*
 * Loads a PDF from the app's bundled assets or from a locally cached file, renders one page into a
 * bitmap of the requested size off the UI thread, and sets it on an ImageView. The source depends
 * on the global ReaderApplication.appType: magazine apps read "magazine/" plus the given name from
 * assets, others read the file that FileLocator.getPathForUrl resolves. Each PDFDocument is
 * created and released within one doInBackground call, and the finally block releases it if an
 * exception skipped the normal release.
 */
package com.allalin.androidreader.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Renders a PDF page to a Bitmap and assigns it to an ImageView
 */
public class DrawableLoadImageFromPdfWorkerTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Set from the first execute argument; an empty string means nothing is rendered.
     */
    private String file = "";
	private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
	private double height;
	/**
	 * When true, the page is drawn with opacity 0.0 instead of 255.0, and the flag is also handed
	 * to FileLocator when resolving the cached path.
	 */
	private boolean transparency = false;

	public DrawableLoadImageFromPdfWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
    	this.transparency = transparency;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        file = params[0];
        Bitmap bmp = null;
        // An empty path returns null, and onPostExecute then leaves the view unchanged.
        if (!file.equals("")) {
    		// Width and height are truncated to int here and for the bitmap, e.g. 320.7 becomes
    		// 320.
    		File imageUrlFile = FileLocator.getPathForUrl(file, ReaderApplication.readeractivity, pageNumber, (int)width, (int)height, transparency);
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
                    // available() is taken as the whole asset size; if it reports 0, nothing is
                    // rendered and null is returned.
                    int size = is.available();
                    if (size > 0) {
                    	byte[] buffer = new byte[size];
                        // The bytes are read into memory before the stream is closed, because the
                        // PDFDocument is built from the buffer, not the stream.
                        IOUtils.readFully(is, buffer);
                        is.close();

                        TMLog.i(FileLocator.class, "Rendering PDF file: <assets>/" + fileName);

                        // drawPage fills this whole bitmap: the page size and the patch are both
                        // the bitmap size, with the patch at (0,0).
                        bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        				doc = new PDFDocument(buffer, buffer.length, "");
        				doc.drawPage(pageNumber, bmp, bmp.getWidth(), bmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight(), opacity);    
        				// Releasing right after drawing frees the document early; the wasReleased
        				// check in finally then stops a second release.
        				if (doc != null && !doc.wasReleased()) {
        					TMLog.i(FileLocator.class, "Releasing PDF file: <assets>/" + fileName);
        	        		doc.release();
        	        	}
                    }
        		}
        		else { // read from cache
        			// A missing cached file leaves bmp null, so no image is set on the view.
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
        		// Any read or render failure is logged and swallowed; if it happens after
        		// createBitmap, that blank or partly drawn bitmap is still returned.
        		TMLog.e(FileLocator.class, "Failed to read: <assets>/" + file, ex);
        	}
        	finally {
        		// Covers the case where an exception struck before the explicit close;
        		// closeQuietly ignores null streams.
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
        // The bitmap is applied only if the view has not been collected in the meantime.
        if (imageViewReference != null && bmp != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
            }
        }
    }
}
