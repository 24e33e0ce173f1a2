/*
 * Shows one frame of a numbered image sequence at a time and lets a horizontal drag pick the
 * frame. Touches go to a GestureDetector whose listener turns scroll distance into an accumulated
 * offset totalX and a frame index image. Each ACTION_MOVE then calls renderImageSequence, which
 * loads a frame only when that index differs from the last one shown. Frames are read from the
 * app's assets for the magazine app type and from a located file otherwise, and are decoded into
 * one shared bitmap through reused BitmapFactory options. The first drag sends a single analytics
 * page view for this view.
 */
package com.allalin.androidreader.UIBase.imagesequence;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageSequenceView extends ImageView {

    private ImageSequence imageSequence;
    private ScrollView scrollview;

    /**
     * Accumulated drag offset in pixels, kept between 0 and the maximum scroll computed in
     * onScroll; dividing it by the per-frame step gives image.
     */
    private double totalX = 0;
    /**
     * Index of the frame that should be shown; previousImage starts at -1, so the first
     * renderImageSequence call always loads frame 0.
     */
    private int image = 0;

    private GestureDetector mGestureDetector;
    private int previousImage = -1;

    /**
     * Null until the first decode; after that, later frames decode into bBitmap through inBitmap
     * instead of each getting a new bitmap.
     */
    private BitmapFactory.Options mBitmapOptions = null;
    private Bitmap bBitmap;

    /**
     * Set on the first move so the analytics call in onTouchEvent fires once per view.
     */
    private boolean analyticsSend = false;

    public ImageSequenceView(Context context, AttributeSet attrs, ImageSequence imageSequence) {
        super(context, attrs);
        this.imageSequence = imageSequence;
        init();
    }

    /**
     * Order matters: scrollview must be set before any touch reaches onTouchEvent, and the closing
     * renderImageSequence call (image 0 versus previousImage -1) replaces the placeholder drawable
     * with frame 000 read from the sequence path.
     */
    private void init() {
        TMLog.ed(this.getClass(), "init");

        GestureListener mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        analyticsSend = false;

        Drawable firstImage = TMFile.loadImage(imageSequence.getFirstImageUrl(), 0, 0, 0, false);
        this.setImageDrawable(firstImage);
        setScaleType(ScaleType.FIT_CENTER);

        // Scroll view of the current article; onTouchEvent uses it to keep the article from taking
        // over the drag.
        scrollview = ReaderApplication.readeractivity.getScrollView(ReaderApplication.currentArticle);

        renderImageSequence();
    }

    @Override
    public void setImageBitmap(Bitmap res) {
        TMLog.ed(this.getClass(), "setImageBitmap");
        super.setImageBitmap(res);
        Drawable bLayer = getDrawable();
        if (null != bLayer) {
            bLayer.setDither(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TMLog.ed(this.getClass(), "onTouchEvent");

        scrollview.requestDisallowInterceptTouchEvent(true);//prevent other scrollables from capturing the touch event

        // The detector runs first so that onScroll has already updated image when the ACTION_MOVE
        // case calls renderImageSequence.
        final boolean returnValue = mGestureDetector.onTouchEvent(event);
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (!analyticsSend) {
                    analyticsSend = true;
                    Analytics.trackPageView(false, new String[]{"imagesequence", imageSequence.getAnalyticsName()});
                }
                renderImageSequence();
                break;
        }

        return returnValue;
    }

    /**
     * Determine the image that we need to show according to the touch and the totalX
     */
    public void renderImageSequence() {
        TMLog.ed(this.getClass(), "renderImageSequence");
        String imagenumber;

        // Move events that stay inside the same frame skip the decode and keep the current bitmap.
        if (image != previousImage) {
            previousImage = image;

            // Zero-pads the index to three digits: 7 gives "007", 42 gives "042", and 123 stays
            // "123". For example, basepath "spin", frame 7 and format "jpg" name the file
            // "spin_007.jpg".
            if (this.image < 10)
                imagenumber = "00" + this.image;
            else if (this.image < 100)
                imagenumber = "0" + this.image;
            else
                imagenumber = this.image + "";

            try { //haalt de afbeelding op en plakt ze in de imageview

                if (ReaderApplication.appType == Publication.Type.magazine) {
                    AssetManager assetManager = ReaderApplication.getAppContext().getAssets();
                    try (InputStream inputstream = assetManager.open("magazine/" + imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat())) {
                        this.loadImageFromAssets(false, inputstream);
                    }

                } else {
                    File frameFile = FileLocator.getPathForUrl(imageSequence.getBasepath() + "_" + imagenumber + "." + imageSequence.getFormat(), ReaderApplication.readeractivity, 0, 0, 0, false);

                    this.loadImageFromSD(false, frameFile);
                }

                // bBitmap is filled by the loader that ran; on the first-decode path the frame is
                // written into the bitmap allocated from the decoded bounds.
                this.setImageBitmap(bBitmap);

            } catch (OutOfMemoryError e) {
                TMLog.e(this.getClass(), "OutOfMemory", e);

                // This should not happen, but if it happens we try to cope with it. We set that this is a low MEM device
                ReaderApplication.lowMemoryDevice = true;
            } catch (IOException e) {
            }

        }

    }

    /**
     * On the first call, or on a retry, it reads only the bounds, allocates a bitmap of exactly
     * that size, rewinds the stream and decodes into that bitmap. Later calls reuse bBitmap as
     * inBitmap and keep the returned bitmap. If that reuse throws IllegalArgumentException, it
     * rewinds and calls itself with enableRetry true, which allocates a new bitmap sized to the
     * new frame.
     */
    private void loadImageFromAssets(boolean enableRetry, InputStream inputStream) throws IOException {
        TMLog.ed(this.getClass(), "loadImageFromSD");

        if (mBitmapOptions == null || enableRetry) {

            mBitmapOptions = new BitmapFactory.Options();

            mBitmapOptions.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, this reads only the width and height and uses up part
            // of the stream; the stream is rewound for the second decode below.
            BitmapFactory.decodeStream(inputStream, null, mBitmapOptions);
            // Sized to the bounds just read so that the full decode below can write into it.
            bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
            inputStream.reset();

            mBitmapOptions.inJustDecodeBounds = false;


            mBitmapOptions.inBitmap = bBitmap;
            // No subsampling and no density scaling keep the decoded frame at the exact size of
            // the bitmap allocated above.
            mBitmapOptions.inSampleSize = 1;
            mBitmapOptions.inScaled = false;
            mBitmapOptions.inPurgeable = true;

            // The return value is not kept, because the pixels land in bBitmap through inBitmap.
            BitmapFactory.decodeStream(inputStream, null, mBitmapOptions);
        } else {
            mBitmapOptions.inBitmap = bBitmap;
            try {
                bBitmap = BitmapFactory.decodeStream(inputStream, null, mBitmapOptions);

            } catch (IllegalArgumentException e) {
                //try again, from the start of the stream
                inputStream.reset();
                loadImageFromAssets(true, inputStream);
            }
        }
    }

    /**
     * Follows the same two-path scheme as loadImageFromAssets, but opens the file again for each
     * pass instead of rewinding, and closes every stream with try-with-resources. Any exception is
     * logged and swallowed, so the caller then shows whatever bBitmap holds.
     */
    private void loadImageFromSD(boolean enableRetry, File file) throws IOException {
        TMLog.ed(this.getClass(), "loadImageFromSD");

        try {
            if (mBitmapOptions == null || enableRetry) {

                mBitmapOptions = new BitmapFactory.Options();

                mBitmapOptions.inJustDecodeBounds = true;

                try (FileInputStream fileStream = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(fileStream, null, mBitmapOptions);
                }
                bBitmap = Bitmap.createBitmap(mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);

                mBitmapOptions.inJustDecodeBounds = false;


                mBitmapOptions.inBitmap = bBitmap;
                mBitmapOptions.inSampleSize = 1;
                mBitmapOptions.inScaled = false;
                mBitmapOptions.inPurgeable = true;

                // A second stream is needed because the first was used up while reading the
                // bounds.
                try (FileInputStream fileStream2 = new FileInputStream(file)) {
                    BitmapFactory.decodeStream(fileStream2, null, mBitmapOptions);
                }
            } else {
                mBitmapOptions.inBitmap = bBitmap;
                try (FileInputStream fileStream = new FileInputStream(file)) {

                    bBitmap = BitmapFactory.decodeStream(fileStream, null, mBitmapOptions);

                } catch (IllegalArgumentException e) {
                    //try again!
                    loadImageFromSD(true, file);
                }
            }
        } catch (Exception e) {
            TMLog.e(this.getClass(), "loadImageFromSD", e);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event keeps the detector delivering the scroll events
            // that follow.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            TMLog.ed(this.getClass(), "onScroll");

            int mScrollSpeed;
            int mMaxScroll;
            // Pixels of drag per frame, in integer math. Example: w 600 and count 30 give 20 px
            // per frame and mMaxScroll = 30 × 20 − 1 = 599, so a full drag reaches 599 / 20 =
            // frame 29, the last one.
            mScrollSpeed = (int) imageSequence.getW() / imageSequence.getCount();
            mMaxScroll = (imageSequence.getCount() * mScrollSpeed) - 1;

            // The detector's distanceX is the previous x minus the current x, so a drag to the
            // right is negative; negating it makes a rightward drag advance the frames unless the
            // sequence is reversed.
            if (!imageSequence.isReverse())
                distanceX = -distanceX;


            // Looping sequences wrap: going past the maximum jumps to 0, and going below 0 jumps
            // to the maximum. Non-looping sequences clamp at both ends instead.
            if (imageSequence.isLoop()) {
                if (totalX + distanceX > mMaxScroll) {
                    totalX = 0;
                } else if (totalX + distanceX < 0) {
                    totalX = mMaxScroll;
                } else {
                    totalX = totalX + distanceX;
                }
            } else {
                if (totalX + distanceX > mMaxScroll) {
                    totalX = mMaxScroll;
                } else if (totalX + distanceX < 0) {
                    totalX = 0;
                } else {
                    totalX = totalX + distanceX;
                }
            }

            // Example: totalX 45 with a step of 20 gives frame 2.
            image = (int) (totalX / mScrollSpeed);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }
}
