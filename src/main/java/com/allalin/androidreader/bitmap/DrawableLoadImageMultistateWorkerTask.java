/*
 * Loads an image through TMFile.loadImage on a background thread, sets it on an ImageView, and
 * then tells the owning MultistateViewFlipper which state type finished loading. The flipper
 * callback runs only after a non-null drawable has been applied to a view that still exists, so an
 * empty or failed load never notifies it.
 */
package com.allalin.androidreader.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.extra.TMFile;

import java.lang.ref.WeakReference;

/**
 * Background task for loading multistate images into an ImageView.
 * Notifies the MultistateViewFlipper after execution.
 */
public class DrawableLoadImageMultistateWorkerTask extends AsyncTask<String, Void, Drawable> {

    private String file = "";
	private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private double width;
	private double height;
	private boolean transparency;
	private MultistateViewFlipper ms; // sent back
	/**
	 * Passed unchanged to ms.postExecute, so the flipper can tell which of its images arrived.
	 */
	private String type; // sent back

    public DrawableLoadImageMultistateWorkerTask(ImageView imageView, int pageNumber, double width, double height, boolean transparency, MultistateViewFlipper ms, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
    	this.transparency = transparency;
    	this.ms = ms;
    	this.type = type;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        file = params[0];
        // An empty path skips loading and yields null, which suppresses both the view update and
        // the flipper notification.
        if (file.equals("")) {
        	return null;
        }
        else {    	
        	return TMFile.loadImage(file, pageNumber, width, height, transparency);
        }
    }	

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (imageViewReference != null && drawable != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
            	imageView.setImageDrawable(drawable);
            	// Called after setImageDrawable, so the view already shows the new image when the
            	// flipper is notified.
            	ms.postExecute(type); // update multistate
            }
        }
    }
}
