/*
 * Builds the interactive layer of one page on a RelativeLayout. render adds children from the Page
 * model for movies (only when interactive elements are shown), sounds, webviewers, image
 * sequences, scrollables, multistates and buttons, and places most of them with scaled top/left
 * margins. It sends an "assetLoad" message for each webviewer, image sequence, scrollable,
 * multistate and button. contentLoaded makes render run once until cleanup removes all children
 * and clears it. runAutoPlay starts autoplay movies and sounds and passes autoplay on to
 * scrollable and multistate children. stopAutoPlay and cleanup walk the direct children by type.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

public class LongpageInteractiveContainer extends RelativeLayout{
    /**
     * True once render has built the children; cleanup resets it so a later render rebuilds them.
     */
    private boolean contentLoaded;
    private Page page;
    private TwixlReaderAndroidActivity activity;

    public LongpageInteractiveContainer(Context context, Page page){
        super(context);
        this.page = page;

        // The context must be a TwixlReaderAndroidActivity, or this cast throws.
        activity = (TwixlReaderAndroidActivity) context;
    }

    public void render(){
        TMLog.ed(this.getClass(), "render ");

        // Repeated render calls are ignored while the content is already loaded.
        if(!contentLoaded){
            contentLoaded = true;

            // Zet de movies
            for (int i = 0; i < page.getMovies().size(); i++) {
                Movie m = page.getMovies().get(i);

                // Movies get only a half-transparent cyan placeholder, and only when interactive
                // elements are shown; the players themselves are created in runAutoPlay. Negative
                // scaled positions are clamped to 0 for movies only.
                if (PlistProperties.showInteractiveElements()) {
                    double moviex = m.getScaledX();
                    double moviey = m.getScaledY();
                    double moview = m.getScaledW();
                    double movieh = m.getScaledH();

                    View stub = new View(activity);
                    stub.setBackgroundColor(Color.CYAN);
                    stub.setAlpha(0.5f);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) moview, (int) movieh);
                    layoutParams.setMargins(Math.max(0, (int) moviex), Math.max(0, (int) moviey), 0, 0);
                    stub.setLayoutParams(layoutParams);
                    addView(stub);
                }
            }

            // Zet de sounds
            for (int i = 0; i < page.getSounds().size(); i++) {
                Sound sound = page.getSounds().get(i);

                // Every sound gets a stub sized and placed from its scaled box, and it is coloured
                // only when interactive elements are shown.
                View stub = new View(activity);

                if (PlistProperties.showInteractiveElements()) {
                    stub.setBackgroundColor(Color.GREEN);
                    stub.setAlpha(0.5f);
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sound.getScaledW(), sound.getScaledH());

                int soundy = sound.getScaledY();
                layoutParams.setMargins(sound.getScaledX(), soundy, 0, 0);
                stub.setLayoutParams(layoutParams);
                addView(stub);
            }

            // Rendert de webviewer
            for (int i = 0; i < page.getWebviewers().size(); i++) {
                Webviewer w = page.getWebviewers().get(i);

                // Webviewer coordinates are scaled here from raw values with rounding, not taken
                // from precomputed scaled getters. Example: scale 0.5 and x 301 give 150.5, which
                // rounds to 151.
                int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
                int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
                int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
                int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

                RelativeLayout.LayoutParams lp = activity.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, true);
                // The UIWebview gets this container and the activity's custom view container;
                // cleanup later searches FrameLayout children for nested UIWebviews to unload.
                addView(new UIWebview(activity,w, this, activity.mCustomViewContainer).getLayout(), lp);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", this.page.getWebviewers().get(i).getUrl());
            }

            // Rendert de imagesequence
            for (int i = 0; i < page.getImagessequences().size(); i++) {
                UIImageSequence is = new UIImageSequence(ReaderApplication.readeractivity, page.getImagessequences().get(i));

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImagessequences().get(i).getScaledW(), page.getImagessequences().get(i).getScaledH());

                int imagesequencey = page.getImagessequences().get(i).getScaledY();
                layoutParams.setMargins(page.getImagessequences().get(i).getScaledX(), imagesequencey, 0, 0);
                addView(is, layoutParams);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", this.page.getImagessequences().get(i).getBasepath());
            }

            // Rendert scrollables
            for (int i = 0; i < page.getScrollables().size(); i++) {
                Scrollable s = page.getScrollables().get(i);

                // The zoom view is chosen when zooming is enabled or the content is wider than the
                // frame (for example w 300 and contentW 900). It is added without layout params,
                // while ScrollableView gets its scaled size and margins.
                if (s.isEnableZooming() || s.getContentW() > s.getW()) {
                    ScrollableZoomView advancedScrollable = new ScrollableZoomView(activity, s);
                    addView(advancedScrollable);
                } else {
                    ScrollableView scrollableView = new ScrollableView(activity, s);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());

                    int scrollableviewy = s.getScaledY();
                    layoutParams.setMargins(s.getScaledX(), scrollableviewy, 0, 0);
                    addView(scrollableView, layoutParams);
                }

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", this.page.getScrollables().get(i).getFile());
            }

            // Rendert multistates
            for (int i = 0; i < page.getMultistates().size(); i++) {
                // Inflated with no parent and not added here; attendMultistate receives this
                // container along with the model.
                MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater.from(activity).inflate(R.layout.multistate, null);

                vf.attendMultistate(ReaderApplication.readeractivity, page.getMultistates().get(i), this);

                // The multistate id is reported as a string.
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getMultistates().get(i).getId() + "");
            }

            // Rendert buttons
            for (int i = 0; i < page.getButtons().size(); i++) {
                TMButton b = page.getButtons().get(i);
                UIButton btn = new UIButton(ReaderApplication.readeractivity, b);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(), b.getScaledH());

                int buttony = b.getScaledY();
                layoutParams.setMargins(b.getScaledX(), buttony, 0, 0);
                addView(btn, layoutParams);

                ReaderApplication.readeractivity.sendMessageBack("assetLoad", b.getNormal());
            }

            // Allow an autoplaying movie to be shown full screen
            ReaderApplication.readeractivity.showMovieFullScreen = true;

        }
    }
    /**
     * Only autoplay movies start. Fullscreen ones play only while the activity's
     * showMovieFullScreen flag, which render sets, is true. Inline ones are created inside this
     * container with their delay. Auto sounds then start with their delay cast to int, and finally
     * each direct child that is a scrollable or multistate flipper gets runAutoPlay.
     */
    public void runAutoPlay() {
        for (int i = 0; i < page.getMovies().size(); i++) {
            final Movie m = page.getMovies().get(i);

            if (m.isAutoplay()) {
                if (m.isPlayFullscreen()) {
                    if (ReaderApplication.readeractivity.showMovieFullScreen) {
                        new UIMovie().createFullscreenMovie(ReaderApplication.readeractivity, m);

                        //Miss statistics opslaan als er een movie te zien is
                        ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
                    }
                } else {
                    // The shared static currentMovie is replaced with a fresh Movie before the
                    // inline movie is created.
                    UIMovie.currentMovie = new Movie();
                    UIMovie mUIMovie = new UIMovie();
                    mUIMovie.createMovie(ReaderApplication.readeractivity, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, this, (int)m.getDelay(), 0);

                    //Miss statistics opslaan als er een movie te zien is
                    ReaderApplication.readeractivity.sendMessageBack("assetLoad", m.getUrl());
                }
            }
        }

        //loop through the sounds
        for (int i = 0; i < page.getSounds().size(); i++) {
            Sound sound = page.getSounds().get(i);

            if (sound.isAuto()) {
                UISound.createAudio(ReaderApplication.readeractivity, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay());

                //Miss statistics opslaan als er een sound te horen is
                ReaderApplication.readeractivity.sendMessageBack("assetLoad", page.getSounds().get(i).getUrl());
            }

        }

        // Only direct children are checked, so views nested deeper are not reached.
        for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);

            if (childView instanceof ScrollableView)
                ((ScrollableView) childView).runAutoPlay();
            else if (childView instanceof ScrollableZoomView)
                ((ScrollableZoomView) childView).runAutoPlay();
            else if (childView instanceof MultistateViewFlipper)
                ((MultistateViewFlipper) childView).runAutoPlay();
        }
    }

    /**
     * Stops autoplay only on direct scrollable and multistate children; movies and sounds started
     * by runAutoPlay are not touched here.
     */
    public void stopAutoPlay() {
        for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);

            if (childView instanceof ScrollableView)
                ((ScrollableView) childView).stopAutoPlay();
            else if (childView instanceof ScrollableZoomView)
                ((ScrollableZoomView) childView).stopAutoPlay();
            else if (childView instanceof MultistateViewFlipper)
                ((MultistateViewFlipper) childView).stopAutoPlay();
        }
    }
    /**
     * Checks each direct child in order, and the first matching type wins. MultistateViewFlipper
     * is tested before FrameLayout because a ViewFlipper is itself a FrameLayout. The FrameLayout
     * branch descends exactly through FrameLayout, FrameLayout, LinearLayout and FrameLayout to
     * unload any UIWebview it finds, and other nestings are skipped.
     */
    public void cleanup() {
        TMLog.ed(this.getClass(), "cleanUp");
        for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);

            if (childView instanceof ScrollableView)
                ((ScrollableView) childView).cleanUp();
            else if (childView instanceof ScrollableZoomView)
                ((ScrollableZoomView) childView).cleanUp();
            else if (childView instanceof ImageView)
                ((ImageView) childView).setImageBitmap(null);
            else if (childView instanceof MultistateViewFlipper)
                ((MultistateViewFlipper) childView).cleanUp();
            else if (childView instanceof FrameLayout) {
                FrameLayout rl = (FrameLayout) childView;
                for (int j = 0; j < rl.getChildCount(); j++) {
                    View child = rl.getChildAt(j);

                    if (child instanceof FrameLayout) {
                        FrameLayout fl = (FrameLayout) child;
                        for (int k = 0; k < fl.getChildCount(); k++) {
                            View child2 = fl.getChildAt(k);

                            if (child2 instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) child2;
                                for (int l = 0; l < ll.getChildCount(); l++) {
                                    View child3 = ll.getChildAt(l);

                                    if (child3 instanceof FrameLayout) {
                                        FrameLayout fl2 = (FrameLayout) child3;
                                        for (int m = 0; m < fl2.getChildCount(); m++) {
                                            View child4 = fl2.getChildAt(m);
                                            if (child4 instanceof UIWebview)
                                                ((UIWebview) child4).unloadWebview();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Children are removed first, then contentLoaded is cleared so the next render builds
        // everything again.
        removeAllViews();
        contentLoaded = false;
    }

}
