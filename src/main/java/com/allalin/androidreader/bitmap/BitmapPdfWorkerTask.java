/*
 * Renders a rectangular patch of page 0 of an already-open PDFDocument into a new ARGB bitmap on a
 * background thread, then shows it in an ImageView on the UI thread. The constructor blanks the
 * view at once, doInBackground reads six integers as the page size and the patch rectangle, and
 * onPostExecute assigns the result only if the view can still be reached.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.androidreader.extra.TMLog;

import java.lang.ref.WeakReference;

/**
 * Background task that draws a PDF page into a bitmap in a region. 
 */

public class BitmapPdfWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
 
    private PDFDocument doc;
    private double opacity;
    /**
     * Held weakly so a pending task does not keep a discarded view alive; the view may be gone by
     * the time rendering ends.
     */
    private final WeakReference<ImageView> imageViewReference;
 
    public BitmapPdfWorkerTask(ImageView imageView, PDFDocument doc, double opacity) {
    	if (imageView != null) imageView.setImageBitmap(null); // clear the previous image
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.doc = doc;
        this.opacity = opacity;

    }
 
    @Override
    protected Bitmap doInBackground(Integer... params) {
    	// Callers must pass six values in this order: full page width and height, then patch x, y,
    	// width and height; fewer values throw ArrayIndexOutOfBoundsException.
    	int pageW = params[0];
    	int pageH = params[1];
    	int patchX = params[2];
    	int patchY = params[3];
    	int patchW = params[4];
    	int patchH = params[5];
    	
    	// The bitmap is sized to the patch, not the page; e.g. a 2000x3000 page with a 500x500
    	// patch at (1000,1000) yields a 500x500 bitmap.
    	Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        try {
			// A rendering failure is only logged, so the untouched bitmap is still returned and
			// displayed.
			doc.drawPage(0, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, opacity);
		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		}
        
        return bitmap;
    }
 
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
            	imageView.setImageBitmap(bitmap);
            }
        }
    }
}
