/*
 * Loads a drawable resource by its integer id from the given Activity's resources on a background
 * thread and sets it on an ImageView. The Activity is held strongly and the view weakly, so only
 * the view can be collected while the task runs.
 */
package com.allalin.androidreader.bitmap;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Background task for loading a drawable resource into an ImageView.
 */

public class DrawableWorkerTask extends AsyncTask<Integer, Void, Drawable> {
 
    private int data = 0;
    private Activity mActivity;
    private final WeakReference<ImageView> imageViewReference;
 
    public DrawableWorkerTask(ImageView imageView, Activity context) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        mActivity = context;
    }
 
    @Override
    protected Drawable doInBackground(Integer... params) {
        // The first execute argument is the resource id; an unknown id makes getDrawable throw
        // Resources.NotFoundException, which is not caught here.
        data = params[0];
        Resources res = mActivity.getResources();
        return res.getDrawable(data);
    }
 
    @Override
    protected void onPostExecute(Drawable drawable) {
        // The drawable is applied only if the view still exists when the task completes.
        if (imageViewReference != null && drawable != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
