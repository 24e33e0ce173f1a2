/*
 * Loads an image via TMFile.loadImage off the UI thread, using the stored page number, size and
 * transparency flag, and places the resulting Drawable in an ImageView if that view still exists.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMFile;

import java.lang.ref.WeakReference;

/**
 * Background task for loading images into an ImageView.
 */

public class DrawableLoadImageWorkerTask extends AsyncTask<String, Void, Drawable> {

    private String file = "";
	/**
	 * Weak so that a view discarded while loading can still be collected; get() then returns null
	 * and the result is dropped.
	 */
	private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
	private double height;
	private boolean transparency = false;

    public DrawableLoadImageWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
    	this.transparency = transparency;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        file = params[0];
        // Returning null here makes onPostExecute skip the view update.
        if (file.equals("")) { // no file given
        	return null;
        }
        else {    	
        	return TMFile.loadImage(file, pageNumber, width, height, transparency);
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        // A null drawable from the loader is tolerated: the view keeps whatever it showed before.
        if (imageViewReference != null && drawable != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
