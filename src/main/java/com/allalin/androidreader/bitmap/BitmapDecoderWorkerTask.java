package com.allalin.androidreader.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.androidreader.extra.TMLog;

import java.lang.ref.WeakReference;

/**
 * Background task that decodes one region of an image into an ImageView.
 */

public class BitmapDecoderWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

    private final BitmapRegionDecoder decoder;
    private final BitmapFactory.Options options;
    /**
     * A weak reference, so a pending task does not keep a removed view alive.
     */
    private final WeakReference<ImageView> imageViewReference;

    /**
     * Clears the view at once so a stale tile is not shown while the new region decodes.
     */
    public BitmapDecoderWorkerTask(ImageView imageView, BitmapRegionDecoder decoder, BitmapFactory.Options options) {
    	if (imageView != null) imageView.setImageBitmap(null); // clear the previous image
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.decoder = decoder;
        this.options = options;
    }

    /**
     * Example: params (0, 0, 255, 255) decode a 256 x 256 region.
     */
    @Override
    protected Bitmap doInBackground(Integer... params) {
    	// Params are left, top, right, bottom, with right and bottom inclusive; Rect wants them
    	// exclusive, hence the +1.
    	Rect region = new Rect(params[0], params[1], params[2] + 1, params[3] + 1);
        try {
        	// A missing or recycled decoder gives null, which leaves the view cleared.
        	if (decoder == null || decoder.isRecycled()) return null;
			return decoder.decodeRegion(region, options);
		} catch (Exception e) {
			TMLog.e(this.getClass(), e);
		} catch (OutOfMemoryError e) {
			TMLog.e(this.getClass(), "OutOfMemory", e);
		}
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap leaves the view cleared by the constructor.
        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
            	imageView.setImageBitmap(bitmap);
            }
        }
    }
}
