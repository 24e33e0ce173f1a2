/*
 * Builds the interactive layer of one page as children of this RelativeLayout, placing each
 * element by its scaled coordinates. render() adds the children once and reports each asset
 * through sendMessageBack("assetLoad", ...). cleanUp() releases the children, removes them and
 * allows render() to run again. runAutoPlay() creates the autoplay movies and sounds, then starts
 * the auto play of the scrollables and multistates it finds among the children; stopAutoPlay()
 * stops those same child types. The context must be a TwixlReaderAndroidActivity, because the
 * constructor casts it.
 */
package com.allalin.androidreader.core;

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

public class PageInteractiveContent extends RelativeLayout {

	/**
	 * Guards render() against adding duplicate children; only cleanUp() sets it back to false.
	 */
	public boolean contentLoaded;
	private TwixlReaderAndroidActivity activity;
	private Page page;
	private int articleIndex;
	private int pageIndex;

	public PageInteractiveContent(Context context, Page page,
			int articleIndex, int pageIndex) {
		super(context);
		TMLog.ed(getClass(), "PageInteractiveContent ");
		// init
		this.activity = (TwixlReaderAndroidActivity) context;
		this.page = page;
		this.articleIndex = articleIndex;
		this.pageIndex = pageIndex;
	}

	public void render() {
		TMLog.ed(getClass(), "render ");
		// render things
		if (!contentLoaded) {

			// Set before anything is added, so a second call adds nothing until cleanUp().
			contentLoaded = true;

			for (int i = 0; i < page.getMovies().size(); i++) {
				Movie m = page.getMovies().get(i);
				// Movies get a half-transparent cyan placeholder only when interactive elements
				// are shown; the playing movie itself is created in runAutoPlay().
				if (PlistProperties.showInteractiveElements()) {
					// fake movie
					double moviex = m.getScaledX();
					double moviey = m.getScaledY();
					// The vertical offset is added to y for every element placed by margins on
					// this page.
					moviey += ReaderApplication.offsetY;
					double moview = m.getScaledW();
					double movieh = m.getScaledH();
					View stub = new View(activity);
					stub.setBackgroundColor(Color.CYAN);
					stub.setAlpha(.5f);
					android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
							(int) moview, (int) movieh);
					// Negative positions are clamped: an x of -12.6 casts to -12 and becomes 0.
					layoutParams.setMargins(
							Math.max(0, (int) moviex),
							Math.max(0, (int) moviey), 0, 0);
					stub.setLayoutParams(layoutParams);
					addView(stub);
				}
			}

			// Audio
			for (int i = 0; i < page.getSounds().size(); i++) {

				Sound sound = page.getSounds().get(i);
				View stub;
				// A sound always gets a placeholder over its area; it is only coloured green when
				// interactive elements are shown.
				stub = new View(activity);

				if (PlistProperties.showInteractiveElements()) {
					stub.setBackgroundColor(Color.GREEN);
					stub.setAlpha(.5f);
				}

				android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
						sound.getScaledW(), sound.getScaledH());
				int soundy = sound.getScaledY();
				soundy += ReaderApplication.offsetY;
				// Unlike the movie placeholders, sound margins are not clamped at zero.
				layoutParams.setMargins(sound.getScaledX(), soundy, 0, 0);
				stub.setLayoutParams(layoutParams);
				addView(stub);

			}

			// Webviewers
			for (int i = 0; i < page.getWebviewers().size(); i++) {
				Webviewer w = page.getWebviewers().get(i);

				// Web viewers scale their raw coordinates and round them: x 100 with scale 1.5
				// gives 150.
				int webviewerx = (int) Math
						.round(ReaderApplication.scale * w.getX());
				int webviewery = (int) Math
						.round(ReaderApplication.scale * w.getY());
				int webviewerw = (int) Math
						.round(ReaderApplication.scale * w.getW());
				int webviewerh = (int) Math
						.round(ReaderApplication.scale * w.getH());

				// create layoutparams
				RelativeLayout.LayoutParams lp = activity.getRelativeParam(
						webviewerx, webviewery, webviewerw, webviewerh, true);

				// The layout returned by UIWebview is added, not the UIWebview itself; cleanUp()
				// searches the nested layouts to reach the web view.
				this.addView(
						new UIWebview(activity, w, this,
								activity.mCustomViewContainer).getLayout(), lp);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						page.getWebviewers().get(i).getUrl());
			}

			// ImageSequence
			for (int i = 0; i < page.getImagessequences().size(); i++) {

				UIImageSequence is = new UIImageSequence(
						ReaderApplication.readeractivity, page
								.getImagessequences().get(i));
				android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
						page.getImagessequences().get(i).getScaledW(), page
								.getImagessequences().get(i).getScaledH());
				// The offset is added before the cast, so any fraction in the sum is truncated.
				int imagesequencey = (int) (page.getImagessequences().get(i)
						.getScaledY() + ReaderApplication.offsetY);
				layoutParams.setMargins(page.getImagessequences().get(i)
						.getScaledX(), imagesequencey, 0, 0);
				this.addView(is, layoutParams);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						page.getImagessequences().get(i).getBasepath());

			}// for

			// scrollable
			for (int i = 0; i < page.getScrollables().size(); i++) {

				Scrollable s = page.getScrollables().get(i);

				// A zooming scrollable, or one whose content is wider than its frame (content 2000
				// against a width of 1024, say), gets the zoom view, which is added without
				// LayoutParams.
				if (s.isEnableZooming() || s.getContentW() > s.getW()) {
					ScrollableZoomView advancedScrollable = new ScrollableZoomView(
							this.activity, s);
					this.addView(advancedScrollable);
				} else {
					ScrollableView scrollableView = new ScrollableView(
							this.activity, s);
					android.widget.RelativeLayout.LayoutParams lp_ivBackground = new LayoutParams(
							s.getScaledW(), s.getScaledH());
					int scrollableviewy = s.getScaledY();
					scrollableviewy += ReaderApplication.offsetY;
					lp_ivBackground.setMargins(s.getScaledX(), scrollableviewy,
							0, 0);
					this.addView(scrollableView, lp_ivBackground);
				}

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						page.getScrollables().get(i).getFile());
			}

			// multistate
			for (int i = 0; i < page.getMultistates().size(); i++) {
				// Inflated without a parent and not added here; attendMultistate receives this
				// layout together with the model.
				MultistateViewFlipper vf = (MultistateViewFlipper) LayoutInflater
						.from(this.activity).inflate(R.layout.multistate, null);
				vf.attendMultistate(ReaderApplication.readeractivity, page
						.getMultistates().get(i), this);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						page.getMultistates().get(i).getId() + "");

			}

			// buttons
			for (int i = 0; i < page.getButtons().size(); i++) {
				TMButton b = page.getButtons().get(i);

				UIButton btn = new UIButton(ReaderApplication.readeractivity, b);
				android.widget.RelativeLayout.LayoutParams layoutParams = new LayoutParams(
						b.getScaledW(), b.getScaledH());
				int buttony = (int) (b.getScaledY() + ReaderApplication.offsetY);
				layoutParams.setMargins(b.getScaledX(), buttony, 0, 0);
				this.addView(btn, layoutParams);

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						b.getNormal());
			}

			// Static flag that runAutoPlay() checks before it creates fullscreen movies.
			TwixlReaderAndroidActivity.showMovieFullScreen = true;

		}

	}

	/**
	 * Call after render(), since the last loop only reaches children that render() added.
	 */
	public void runAutoPlay() {
		// video
		for (int i = 0; i < page.getMovies().size(); i++) {
			Movie m = page.getMovies().get(i);
			if (m.isAutoplay()) {
				// check if the movie is fullscreen or a vanilla one
				if (m.isPlayFullscreen()) {
					// fullscreen movie

					if (TwixlReaderAndroidActivity.showMovieFullScreen) {
						UIMovie uim = new UIMovie();
						uim.createFullscreenMovie(
								ReaderApplication.readeractivity, m);
						ReaderApplication.readeractivity.sendMessageBack(
								"assetLoad", m.getUrl());
					}
				} else {
					// vanilla movie
					UIMovie.currentMovie = new Movie();
					UIMovie mUIMovie = new UIMovie();
					// The movie's delay is truncated to an int before it is passed on.
					mUIMovie.createMovie(ReaderApplication.readeractivity, m,
							UIMovie.MovieLayoutType.VANILLA, -1, -1, this,
							(int) (m.getDelay()), 0);

					ReaderApplication.readeractivity.sendMessageBack(
							"assetLoad", m.getUrl());
				}
			}
		}

		// sounds
		for (int i = 0; i < page.getSounds().size(); i++) {
			Sound sound = page.getSounds().get(i);
			if (sound.isAuto()) {
				UISound.createAudio(ReaderApplication.readeractivity,
						page.getSounds().get(i), (int) (page.getSounds().get(i)
								.getDelay()));

				ReaderApplication.readeractivity.sendMessageBack("assetLoad",
						page.getSounds().get(i).getUrl());
			}
		}

		// interactives
		for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
			View childView = this.getChildAt(childIndex);
			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).runAutoPlay();
			} else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).runAutoPlay();
			} else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).runAutoPlay();
			}
		}

	}

	public void stopAutoPlay() {
		// Walks the same three child types as runAutoPlay(); movies and sounds are left as they
		// are.
		for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
			View childView = this.getChildAt(childIndex);
			if (childView instanceof ScrollableView) {
				((ScrollableView) childView).stopAutoPlay();
			} else if (childView instanceof ScrollableZoomView) {
				((ScrollableZoomView) childView).stopAutoPlay();
			} else if (childView instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) childView).stopAutoPlay();
			}
		}
	}
	
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanup ");
		for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
			View childView = this.getChildAt(childIndex);
			// Page image children are left to their own reset(). In the chain below, the first
			// matching type wins.
			if (childView != null && !(childView instanceof PageImageView)) {
				if (childView instanceof MultistateViewFlipper) {
					((MultistateViewFlipper) childView).cleanUp();
				} else if (childView instanceof ScrollableView) {
					((ScrollableView) childView).cleanUp();
				} else if (childView instanceof ScrollableZoomView) {
					((ScrollableZoomView) childView).cleanUp();
				} else if (childView instanceof ImageView) {
					((ImageView) childView).setImageBitmap(null);
				} else if (childView instanceof FrameLayout) { // cleanup
																// webviews
					FrameLayout rl = (FrameLayout) childView;
					// Web views are reached through FrameLayout, FrameLayout, LinearLayout,
					// FrameLayout; only a UIWebview at exactly that depth is unloaded.
					for (int j = 0; j < rl.getChildCount(); j++) {
						View child = rl.getChildAt(j);
						if (child != null && child instanceof FrameLayout) {
							FrameLayout fl = (FrameLayout) child;
							for (int k = 0; k < fl.getChildCount(); k++) {
								View child2 = fl.getChildAt(k);
								if (child2 != null
										&& child2 instanceof LinearLayout) {
									LinearLayout ll = (LinearLayout) child2;
									for (int l = 0; l < ll.getChildCount(); l++) {
										View child3 = ll.getChildAt(l);
										if (child3 != null
												&& child3 instanceof FrameLayout) {
											FrameLayout fl2 = (FrameLayout) child3;
											for (int m = 0; m < fl2
													.getChildCount(); m++) {
												View child4 = fl2
														.getChildAt(m);
												if (child4 != null
														&& child4 instanceof UIWebview) {
													((UIWebview) child4)
															.unloadWebview();
												}

											}
										}
									}
								}
							}
						}

					}
				}
			}
		}

		// Views are removed only after the loop, so the child indices stay valid while it runs.
		this.removeAllViews();
		// Lets the next render() rebuild the children.
		contentLoaded = false;
	}

}
