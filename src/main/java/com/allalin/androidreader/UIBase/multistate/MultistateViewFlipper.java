/*
 * Shows a slideshow of image or PDF states in a ViewFlipper that cycles through three image
 * children: each move loads the target state into the next or previous child off-screen and then
 * flips to it. attendMultistate sets everything up. The next, previous and goto moves pick the
 * target state and child and hand this view, with a type string, to a loader task. postExecute
 * branches on those same strings to run the transition, recolour the dot indicator and schedule
 * autoplay. The state index, visible child index, fullscreen flag, activity and model are kept as
 * view tags, and the moveAllowed flag lets only one move run at a time. Gestures give swipes
 * between states and a double tap that toggles fullscreen, and single taps are forwarded to the
 * activity; tapCheck matches a tap point against the visible state's buttons, movies and sounds.
 */
package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.bitmap.DrawableLoadImageMultistateWorkerTask;
import com.allalin.androidreader.bitmap.DrawableLoadPdfToImageMultistateWorkerTask;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import java.util.Locale;

public class MultistateViewFlipper extends ViewFlipper {

	/**
	 * Joined with the multistate id to tag the fullscreen close view, so goToNormaleModeMultistate
	 * finds and removes only the view belonging to this flipper.
	 */
	public static String CLOSE_BUTTON_TAG_PREFIX="multistateCloseButton";
	
	/**
	 * Move lock. Each move method clears it on entry, as do the fullscreen toggles, stopAutoPlay
	 * and the animation timer's start. postExecute sets it again, as does the end of the animation
	 * timer when user interaction is allowed, and a play/pause tap flips it. While it is false,
	 * swipes, moves and the autoplay step return without doing anything.
	 */
	private boolean moveAllowed;
	private Multistate ms;
	/**
	 * Self reference that the gesture listener, the timer and the click listener use to reach the
	 * flipper. It is set in attendMultistate, which must therefore run before any method that
	 * reads it.
	 */
	private MultistateViewFlipper vf;
	/**
	 * Holds the pending autoplay step; postExecute removes the runnable before posting it again.
	 */
	private Handler refresh = new Handler();
	/**
	 * Pixels a fling must travel horizontally before doHorizontalMove acts: a fling 45 px to the
	 * left passes, one of 20 px does not.
	 */
	private int minSwipeDistance = 30;
	/**
	 * Records that autoplay was requested, so that postExecute("start") can start it once the
	 * first image has loaded, even if runAutoPlay was called earlier.
	 */
	private boolean autoplayTriggered;
	/**
	 * Set when the first state's load reports "start"; runAutoPlay posts nothing until then.
	 */
	private boolean preloadingFinished;
	private Runnable runnable;
	private int longpageScrollY = 0;
	/**
	 * Screen size read when the view is created; used as the flipper's layout size in fullscreen.
	 */
	private int width = (int) ReaderApplication.width;
	private int height = (int) ReaderApplication.height;
	/**
	 * Vertical travel, four times the platform touch slop, after which a move gives the gesture
	 * back to the page scroll view.
	 */
	private int mTouchSlop;
	/**
	 * Y of the last down event; onTouchEvent measures move events against it.
	 */
	private float startTouchY;
	/**
	 * Page layout that holds this flipper, its indicator bar and, in fullscreen, the close view.
	 */
	private RelativeLayout interactiveContainer;
	private TwixlReaderAndroidActivity activity;
	/**
	 * Scroll view of the current article; it may be null, and every use checks for that.
	 */
	private ScrollView scrollview;
	private GestureDetector mDetector;
	private boolean swipeAllowed;
	/**
	 * Height of the indicator bar, 36 dp in pixels, set in attendMultistate: 72 px at density 2.
	 */
	private int indicatorBarHeight;
	/**
	 * Gesture callbacks fed by onTouchEvent through mDetector; they read ms, vf and activity, so
	 * they rely on attendMultistate having run.
	 */
	private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// When interaction is allowed, keeps the page scroll view from taking the gesture at
			// touch-down; onTouchEvent hands it back if the finger later moves vertically past
			// mTouchSlop.
			if (ms.isUserInteractionAllowed() && scrollview != null) {
				scrollview.requestDisallowInterceptTouchEvent(true);
			}
			startTouchY = e.getY();
			// Returning true makes onTouchEvent claim the down event, so the view keeps receiving
			// the rest of the gesture.
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			TMLog.ed(this.getClass(), "onDoubleTap");

			// Double tap toggles fullscreen only for multistates that allow it; otherwise the tap
			// is still consumed.
			if (!ms.isShowFullscreen()) {
				TMLog.d(this.getClass(), "No fullscreen allowed");
				return true;
			}

			// The index and child are captured when the tap happens. The close button reads them
			// again when it is tapped, as the state may change while fullscreen.
			final int currentIndex = (Integer) vf.getTag(R.id.currentslide);
			final int currentView = (Integer) vf.getTag(R.id.currentview);

			final ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
			final ImageView ivone = (ImageView) vf.findViewById(R.id.one);
			final ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

			// Already fullscreen: return to the normal layout.
			if ((Boolean) vf.getTag(R.id.multistatefullscreen)) {

				goToNormaleModeMultistate(activity, interactiveContainer, ivzero, ivone, ivtwo, currentIndex, currentView);

			} else {

				// Entering fullscreen blocks moves and cancels any pending autoplay step.
				moveAllowed = false;
				refresh.removeCallbacks(runnable);

				// Both the view tag and the activity mark fullscreen, and the activity keeps this
				// flipper as the one shown fullscreen.
				vf.setTag(R.id.multistatefullscreen, true);
				activity.isMultistateFullscreen = true;
				activity.currentFullscreenVF = vf;

				State current_state = ms.getStates().get(currentIndex);

				double screenWidth = ReaderApplication.width;
				double screenHeight = ReaderApplication.height;
				// Fits the multistate to the screen while keeping its aspect ratio. Example: a
				// 1080x1920 screen, scale 2 and a 400x300 multistate give 1080/800 = 1.35 and
				// 1920/600 = 3.2. The factor is therefore 1.35, and the image is loaded at
				// 1080x810.
				double scaleHorizontal = screenWidth / (ms.getW() * ReaderApplication.scale);
				double scaleVertical = screenHeight / (ms.getH() * ReaderApplication.scale);
				double fullscreenReaderApplicationScale = Math.min(scaleHorizontal, scaleVertical);

				int ivWidth = (int) (ms.getW() * fullscreenReaderApplicationScale * ReaderApplication.scale);
				int ivHeight = (int) (ms.getH() * fullscreenReaderApplicationScale * ReaderApplication.scale);

				// Each child fills the whole screen, and FIT_CENTER letterboxes the image inside
				// it.
				RelativeLayout.LayoutParams fullivlp = new RelativeLayout.LayoutParams((int) screenWidth, (int) screenHeight);

				ivzero.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ivzero.setLayoutParams(fullivlp);
				ivone.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ivone.setLayoutParams(fullivlp);
				ivtwo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ivtwo.setLayoutParams(fullivlp);

				// Only the visible child gets the state's full-size asset. PDF files go through
				// the PDF loader task and all other files through the image task.
				if (currentView == 0) {
					if (current_state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(ivzero, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					}
				} else if (currentView == 1) {
					if (current_state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(ivone, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					}
				} else {
					if (current_state.getFull().endsWith(".pdf")) {
						new DrawableLoadPdfToImageMultistateWorkerTask(ivtwo, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					} else {
						new DrawableLoadImageMultistateWorkerTask(ivtwo, 0, ivWidth, ivHeight, true, vf, "goFullOrNormal").execute(current_state.getFull());
					}
				}

				// With topOffset 0, the margins below put the flipper at the top-left of the
				// container.
				int topOffset = 0;

				// Rotation stays locked while in fullscreen; goToNormaleModeMultistate resets the
				// orientation sensor.
				Util.lockRotation(activity);

				RelativeLayout.LayoutParams fulllp = new RelativeLayout.LayoutParams(width, height);
				fulllp.setMargins(0, topOffset, 0, 0);
				vf.setLayoutParams(fulllp);
				vf.setBackgroundColor(Util.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1));

				interactiveContainer.bringChildToFront(vf);

				// Close view sized to the full screen and added after the flipper, so it lies
				// above it; clicking it returns to normal mode.
				ImageView closeButton = new CloseableUIView(activity, 0, 0, (int) ReaderApplication.width, (int) ReaderApplication.height, topOffset);
				closeButton.setTag(CLOSE_BUTTON_TAG_PREFIX+String.valueOf((ms.getId())));
				closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads the slide and child tags at click time, so the normal mode shows
						// whichever state is current by then.
						goToNormaleModeMultistate(activity, interactiveContainer, ivzero, ivone, ivtwo, (Integer) vf.getTag(R.id.currentslide),
								(Integer) vf.getTag(R.id.currentview));
						
					}
				});

				interactiveContainer.addView(closeButton);

				if (ms.isShowScrollViewIndicator()) {
					// Finds the bar by the tag set in showMultistateIndicatorBar, gives it the
					// fullscreen image width and places it on the bottom edge. With height 1920
					// and a 72 px bar, its top margin is 1848.
					RelativeLayout indicator = (RelativeLayout) interactiveContainer.findViewWithTag("multistate" + vf.getId());

					RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(ivWidth, indicatorBarHeight);

					lpindicator.setMargins(0, (height * 0) + (height - indicatorBarHeight) + topOffset, 0, 0);

					indicator.setLayoutParams(lpindicator);

					interactiveContainer.bringChildToFront(indicator);

				}

			}
			return true;
		}

		
		@Override
		public boolean onFling(MotionEvent touchMotion, MotionEvent moveMotion, float velocityX, float velocityY) {
			TMLog.ed(this.getClass(), "onFling");
			// Swipes need user interaction to be enabled and no move to be in progress.
			if (swipeAllowed && moveAllowed) {

				float swipedistance = moveMotion.getX() - touchMotion.getX();
				// A fling counts as vertical when its y travel is larger than its x travel;
				// vertical flings do not change the state.
				boolean verticalMove = (Math.abs(moveMotion.getX() - touchMotion.getX()) < Math.abs(moveMotion.getY() - touchMotion.getY()));
				if (!verticalMove) {
					doHorizontalMove(swipedistance);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			TMLog.ed(this.getClass(), "onSingleTapConfirmed ");
			Double scale = ReaderApplication.scale;
			// Converts the tap from flipper-local pixels to page coordinates by adding the page
			// offset and the multistate's scaled position. For example, a tap at (10, 20) on a
			// multistate at (100, 50), with scale 2 and zero offsets, becomes (210, 120).
			activity.tapCheck(ReaderApplication.offsetX + e.getX() + ms.getX() * scale, ReaderApplication.offsetY + e.getY() + ms.getY() * scale);
			return true;
		}
	};

	/**
	 * Both constructors create the gesture detector; the rest of the setup waits for
	 * attendMultistate.
	 */
	public MultistateViewFlipper(Context context) {
		super(context);
		mDetector = new GestureDetector(context, mListener);
	}

	public MultistateViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDetector = new GestureDetector(context, mListener);
	}

	/**
	 * Binds the flipper to a multistate and a page container. It resets the move and autoplay
	 * flags, loads the initial state and sizes the three children. It then adds the flipper and
	 * the optional indicator to the container, builds the nested content and creates the autoplay
	 * runnable.
	 */
	public void attendMultistate(final TwixlReaderAndroidActivity activity, final Multistate ms, final RelativeLayout interactiveContainer) {
		TMLog.ed(MultistateViewFlipper.class, "attendMultistate " + ms.getId());
		this.ms = ms;
		this.interactiveContainer = interactiveContainer;

		this.activity = activity;

		vf = this;
		indicatorBarHeight = (int) (36 * ReaderApplication.screenDensity);

		scrollview = activity.getScrollView(ReaderApplication.currentArticle);

		// Four times the system touch slop, so small vertical drift does not hand the gesture back
		// to the scroll view.
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;

		// The view id becomes the multistate id, which also forms the indicator bar's tag.
		vf.setId(ms.getId());

		// When PlistProperties asks to show interactive elements, the flipper gets a translucent
		// yellow background.
		if (PlistProperties.showInteractiveElements()) {
			vf.setBackgroundColor(Color.argb(125, 255, 255, 0));
		}

		// Moves stay blocked here; postExecute("start") opens them.
		swipeAllowed = ms.isUserInteractionAllowed();
		moveAllowed = false;
		autoplayTriggered = false;
		preloadingFinished = false;

		vf.setTag(R.id.multistateactivity, activity);

		int initialslide = 0;

		// Picks the state whose name matches the initial slide, ignoring case. The loop does not
		// break, so with duplicate names the last match wins; with no match, slide 0 is used.
		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			String initialms = ms.getInitialSlide();
			if (s.getName().equalsIgnoreCase(initialms)) {
				initialslide = i;
			}
		}
		vf.setTag(R.id.currentslide, initialslide);

		final ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
		final ImageView ivone = (ImageView) vf.findViewById(R.id.one);
		final ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

		// Position is rounded up and clamped at 0, and size is rounded to the nearest pixel. At
		// scale 1.5, a multistate at x = -3 with w = 201 gets x 0 and w 302.
		double x = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getX())));
		double y = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getY())));
		double w = (int) (Math.round(ReaderApplication.scale * ms.getW()));
		double h = (int) (Math.round(ReaderApplication.scale * ms.getH()));

		State current_state = ms.getStates().get((Integer) vf.getTag(R.id.currentslide));

		// Initial slide 0 goes into child zero and any other slide into child one. The file path
		// is stored as that child's tag, which checkForNestedContent, runNestedAutoplay and
		// tapCheck use to find the state shown.
		if (initialslide == 0) {
			if (current_state.getFile().endsWith(".pdf")) {
				// PDF states are loaded at the scaled size, image states at the model's unscaled
				// size.
				new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "start").execute(current_state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivzero, 0, ms.getW(), ms.getH(), true, vf, "start").execute(current_state.getFile());
			}
			ivzero.setTag(current_state.getFile());
			vf.setTag(R.id.currentview, 0);
			vf.setDisplayedChild(0);

		} else {
			if (current_state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "start").execute(current_state.getFile());

			} else {
				new DrawableLoadImageMultistateWorkerTask(ivone, 0, ms.getW(), ms.getH(), true, vf, "start").execute(current_state.getFile());

			}

			ivone.setTag(current_state.getFile());
			vf.setDisplayedChild(1);
			vf.setTag(R.id.currentview, 1);
		}

		// assigned width and height of imageview
		RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams((int) w, (int) h);
		// All three children share one layout size, so whichever child comes next shows its state
		// at the same size.
		ivzero.setLayoutParams(ivslp);
		ivone.setLayoutParams(ivslp);
		ivtwo.setLayoutParams(ivslp);
		// Starts in normal mode; the gesture and move code casts this tag to Boolean, so it must
		// be set before any touch arrives.
		vf.setTag(R.id.multistatefullscreen, false);

		// A container tagged "default" is passed on as defaultPage to getRelativeParam and to the
		// indicator placement.
		boolean defaultPage = interactiveContainer.getTag().equals("default");

		RelativeLayout.LayoutParams lpvf = activity.getRelativeParam((int) x, (int) y, (int) w, (int) h, defaultPage);

		// checkForNestedContent, runNestedAutoplay and goto read the model back from this tag.
		vf.setTag(R.id.multistate, ms);

		vf.setLayoutParams(lpvf);

		interactiveContainer.addView(vf);


		if (ms.isShowScrollViewIndicator()) {
			RelativeLayout indicator = new RelativeLayout(activity);

			RelativeLayout.LayoutParams lpindicator = showMultistateIndicatorBar(activity, (int) ReaderApplication.height, initialslide, indicator, defaultPage);

			interactiveContainer.addView(indicator, lpindicator);
		}

		// Builds the web viewers and buttons of the initial state; its autoplay movies and sounds
		// wait for runAutoPlay.
		checkForNestedContent();

		// Autoplay step: advances one state (firstrun true) and skips analytics (fromTimer true).
		runnable = new Runnable() {
			@Override
			public void run() {
				nextMultistateState(null, true, true, true);

			}
		};

	}

	/**
	 * Requests autoplay. The step is posted only once the first load has finished and moves are
	 * open; otherwise autoplayTriggered makes postExecute("start") call this method again. The
	 * first step waits delay plus interval, for example 500 + 3000 = 3500 ms. Nested autoplay
	 * movies and sounds are started in either case.
	 */
	public void runAutoPlay() {
		autoplayTriggered = true;
		if (ms.isAutoPlay() && moveAllowed && preloadingFinished) {
			refresh.postDelayed(runnable, ms.getDelay() + ms.getInterval());
		}
		runNestedAutoplay();
	}

	/**
	 * Cancels the pending step and blocks moves, swipes included, until something sets moveAllowed
	 * again.
	 */
	public void stopAutoPlay() {

		moveAllowed = false;
		refresh.removeCallbacks(runnable);

	}

	/**
	 * Fills the indicator with one dot per state, the initial state's dot in the active colour.
	 * Returns layout params for a bar as wide as the multistate and aligned to its bottom edge.
	 */
	private RelativeLayout.LayoutParams showMultistateIndicatorBar(TwixlReaderAndroidActivity activity, int height,
			int initialslide, RelativeLayout indicator, boolean defaultPage) {
		TMLog.ed(MultistateViewFlipper.class, "showMultistateIndicatorBar");

		double opacity = ms.getScrollViewIndicatorOpacity();
		String activecolor = ms.getScrollViewIndicatorActiveColor();
		String inactivecolor = ms.getScrollViewIndicatorInactiveColor();
		String backgroundcolor = ms.getScrollViewIndicatorBackgroundColor();

		int dotsDiameter = (int) (7 * ReaderApplication.screenDensity);

		indicator.setBackgroundColor(Util.getColorFromStringWithOpacity(backgroundcolor, opacity));
		indicator.setGravity(Gravity.CENTER_HORIZONTAL);
		indicator.setTag("multistate" + vf.getId());

		int x = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getX())));
		int y = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getY())));
		int w = (int) (Math.round(ReaderApplication.scale * ms.getW()));
		int h = (int) (Math.round(ReaderApplication.scale * ms.getH()));

		RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);

		if (defaultPage) {

			// On the default page the bar is shifted by the page offset. Its top is y + h minus
			// the bar height, for example 100 + 600 - 72 = 628, plus offsetY.
			lpindicator.setMargins((int) Math.ceil(ReaderApplication.offsetX + x),
					(int) ((height * 0) + ReaderApplication.offsetY + (y + h - indicatorBarHeight)), 0, 0);

		} else {

			// On other pages, margins are set only in portrait; in landscape the bar keeps zero
			// margins.
			if (TwixlReaderAndroidActivity.isPortrait) {
				lpindicator.setMargins((int) Math.ceil(ReaderApplication.offsetX + x), (height * 0) + (y + h - indicatorBarHeight), 0, 0);
			}

		}

		// Dots sit in a row with a gap of one diameter and are centred vertically. At density 2
		// the diameter is 14 px, so dot i starts at x = 28·i, and with a 72 px bar each dot's top
		// margin is 36 - 7 = 29.
		for (int i = 0; i < ms.getStates().size(); i++) {

			ImageView dotiv = new ImageView(activity);
			dotiv.setLayerType(View.LAYER_TYPE_NONE, null);

			ShapeDrawable dot = new ShapeDrawable(new OvalShape());

			if (i == initialslide) {

				dot.getPaint().setColor(Util.getColorFromStringWithOpacity(activecolor, 1));

			} else {

				dot.getPaint().setColor(Util.getColorFromStringWithOpacity(inactivecolor, 1));

			}

			dot.setIntrinsicHeight(dotsDiameter);
			dot.setIntrinsicWidth(dotsDiameter);
			dotiv.setImageDrawable(dot);

			RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(dotsDiameter, dotsDiameter);
			lpiv.setMargins(i * dotsDiameter * 2, (indicatorBarHeight / 2) - (dotsDiameter / 2), 5, 5);

			indicator.addView(dotiv, lpiv);
		}

		return lpindicator;

	}

	/**
	 * Builds the in or out animation for a transition style, compared without regard to case.
	 * Known styles are crossfade, curl (shown as flip), flip, push and none; any other style gets
	 * an animation that changes nothing. Push travel and the flip pivot use the screen width in
	 * fullscreen and the scaled multistate width otherwise.
	 */
	public Animation getAnimation(String transitionStyle, boolean isIn, boolean fromLeftToRight, boolean isFullscreen) {
		TMLog.ed(MultistateViewFlipper.class, "getAnimation");
		Animation animation;

		int width = 0;
		if (isFullscreen) {
			width = (int) ReaderApplication.width;
		} else {
			width = (int) (ReaderApplication.scale * ms.getW());
		}

		if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
			if (isIn)
				animation = new AlphaAnimation(0, 1);
			else
				animation = new AlphaAnimation(1, 0);
		} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("curl")) {
			// curl is shown as a flip
			animation = this.getAnimation("flip", isIn, fromLeftToRight, isFullscreen);
		} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip")) {

			// Flip squeezes the outgoing view to zero width, then grows the incoming one. With a
			// 600 ms transition each half runs 300 ms, and the incoming half starts after a 300 ms
			// offset. The pivot is absolute, at half the width.
			if (isIn) {
				animation = new ScaleAnimation(0, 1, 1, 1, width / 2, 1);
				animation.setStartOffset((int) ms.getTransitionDuration() / 2);
			} else {
				animation = new ScaleAnimation(1, 0, 1, 1, width / 2, 1);
			}

		} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("push")) {
			// With fromLeftToRight true (previous), the new view enters from the left and the old
			// one leaves to the right. With false (next and goto), both views move leftward.
			if (isIn) {
				if (fromLeftToRight)
					animation = new TranslateAnimation(-width, 0, 0, 0);
				else
					animation = new TranslateAnimation(width, 0, 0, 0);
			} else {
				if (fromLeftToRight)
					animation = new TranslateAnimation(0, width, 0, 0);
				else
					animation = new TranslateAnimation(0, -width, 0, 0);
			}

		} else if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none")) {
			// Alpha from 1 to 1 leaves the view unchanged.
			animation = new AlphaAnimation(1, 1);
		} else {
			animation = new AlphaAnimation(1, 1);
		}

		// Flip halves the duration so that both halves together take one transition duration; for
		// "none" the duration then becomes 0.
		if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("flip"))

			animation.setDuration((int) ms.getTransitionDuration() / 2);

		else
			animation.setDuration((int) ms.getTransitionDuration());
		
		
		if (transitionStyle.toLowerCase(Locale.ENGLISH).equals("none"))

			animation.setDuration(0);

		return animation;
	}

	/**
	 * Branches on the type string given to the loader tasks. "start" opens moves and starts
	 * autoplay if it was requested earlier. "next", "goto" and "previous" flip to the newly loaded
	 * child with the matching animations, and any other type, such as "goFullOrNormal", skips the
	 * flip. Every type other than "start" then reopens moves and may reschedule autoplay.
	 */
	public void postExecute(String type) {

		TMLog.ed(MultistateViewFlipper.class, "postExecute");

		if (type.equals("start")) {
			preloadingFinished = true;
			moveAllowed = true;
			if (autoplayTriggered) {
				runAutoPlay();
			}

		} else {

			if (type.equals("next") || type.equals("goto")) {

				// next and goto use the leftward animations and showNext, matching the forward
				// child rotation used by nextMultistateState and gotoMultistateState.
				setInAnimation(getAnimation(ms.getTransitionStyle(), true, false,
						(Boolean) vf.getTag(R.id.multistatefullscreen)));
				setOutAnimation(getAnimation(ms.getTransitionStyle(), false, false,
						(Boolean) vf.getTag(R.id.multistatefullscreen)));

				vf.showNext();
				// With an animation, nested content is rebuilt when the timer ends; with "none",
				// it is rebuilt right away.
				if (!ms.getTransitionStyle().equals("none"))
					disableViewflipperOnAnimation();
				else {
					checkForNestedContent();

					runNestedAutoplay();

				}
				if (ms.isShowScrollViewIndicator()) {
					moveMultistateIndicator((Integer) vf.getTag(R.id.currentslide));
				}

			} else if (type.equals("previous")) {

				setInAnimation(getAnimation(ms.getTransitionStyle(), true, true,
						(Boolean) vf.getTag(R.id.multistatefullscreen)));
				setOutAnimation(getAnimation(ms.getTransitionStyle(), false, true,
						(Boolean) vf.getTag(R.id.multistatefullscreen)));

				vf.showPrevious();
				if (!ms.getTransitionStyle().equals("none")) {
					disableViewflipperOnAnimation();
				} else {
					checkForNestedContent();
					runNestedAutoplay();

				}
				if (ms.isShowScrollViewIndicator()) {
					moveMultistateIndicator((Integer) vf.getTag(R.id.currentslide));
				}
			}

			moveAllowed = true;
			if (ms.isAutoPlay()) {
				boolean restartHandler = true;
				// Without looping, autoplay stops at the last state: with 5 states, at index 4.
				if (Integer.parseInt(vf.getTag(R.id.currentslide).toString()) == (ms.getStates().size()) - 1) {
					if (!ms.isLoop()) {
						restartHandler = false;
					}
				}
				// Autoplay also stops at the state named by stopAtState.
				if (ms.getStates().get((Integer) vf.getTag(R.id.currentslide)).getName().equalsIgnoreCase(ms.getStopAtState())) {
					restartHandler = false;
				}
				if (restartHandler) {
					// one pending step only, also after a move by hand
					refresh.removeCallbacks(runnable);
					// Schedules the next step after the interval plus the transition, for example
					// 3000 + 600 = 3600 ms.
					refresh.postDelayed(runnable, (long) (ms.getInterval() + ms.getTransitionDuration()));
				}
			}
		}
	}

	/**
	 * Empties the interactive layer of the child named by the currentview tag and lets UIMovie
	 * handle this multistate's movies. The move methods call it before changing that tag, so it
	 * clears the outgoing child.
	 */
	private void clearNestedInteractivities() {
		TMLog.ed(MultistateViewFlipper.class, "clearNestedInteractivities");
		RelativeLayout rl;
		int currentView = (Integer) vf.getTag(R.id.currentview);
		if (currentView == 0) {
			rl = (RelativeLayout) vf.findViewById(R.id.llzerointeractive);
		} else if (currentView == 1) {
			rl = (RelativeLayout) vf.findViewById(R.id.lloneinteractive);
		} else {
			rl = (RelativeLayout) vf.findViewById(R.id.lltwointeractive);
		}
		rl.removeAllViews();
		UIMovie uiMovie = new UIMovie();
		uiMovie.handleMultistateMovies((TwixlReaderAndroidActivity) vf.getTag(R.id.multistateactivity), ms.getId());
	}

	/**
	 * Finds every state whose normal or full file equals the visible child's tag. Adds each such
	 * state's web viewers and buttons, scaled to page pixels, to that child's interactive layer,
	 * and reports each asset to the activity as an "assetLoad" message.
	 */
	public void checkForNestedContent() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");
		int currentView = (Integer) vf.getTag(R.id.currentview);
		final TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) vf.getTag(R.id.multistateactivity);
		Multistate ms = (Multistate) vf.getTag(R.id.multistate);
		String state;

		// Child index 0 maps to zero, 2 maps to two, and anything else maps to one.
		if (currentView == 0) {
			state = (String) vf.findViewById(R.id.zero).getTag();
		} else if (currentView == 2) {
			state = (String) vf.findViewById(R.id.two).getTag();
		} else {
			state = (String) vf.findViewById(R.id.one).getTag();
		}

		// Nothing is built when the model tag is missing.
		if (ms != null) {

			int multistatesize = ms.getStates().size();

			for (int i = 0; i < multistatesize; i++) {
				State s = ms.getStates().get(i);

				if (s.getFile().equals(state) || s.getFull().equals(state)) {

					RelativeLayout rl;

					if (currentView == 0) {
						rl = (RelativeLayout) vf.findViewById(R.id.llzerointeractive);
					} else if (currentView == 1) {
						rl = (RelativeLayout) vf.findViewById(R.id.lloneinteractive);
					} else {
						rl = (RelativeLayout) vf.findViewById(R.id.lltwointeractive);
					}

					for (int j = 0; j < s.getWebviewers().size(); j++) {

						Webviewer w = s.getWebviewers().get(j);

						// Web viewer bounds are scaled and rounded: at scale 1.5, an x of 11
						// becomes 17.
						int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
						int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
						int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
						int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
						lp.setMargins(webviewerx, webviewery, 0, 0);

						rl.addView(new UIWebview(activity, w, rl, activity.mCustomViewContainer).getLayout(), lp);

						activity.sendMessageBack("assetLoad", s.getWebviewers().get(j).getUrl());

					}

					for (int j = 0; j < s.getButtons().size(); j++) {

						TMButton b = s.getButtons().get(j);

						UIButton btn = new UIButton(activity, b);

						int buttony = b.getScaledY();

						// Buttons are shifted down by the page's vertical offset unless the
						// current article type is "long".
						if (!ReaderApplication.currentArticleType.equals("long")) {
							buttony = (int) (buttony + ReaderApplication.offsetY);
						}

						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(),
								b.getScaledH());
						layoutParams.setMargins(b.getScaledX(), buttony, 0, 0);

						rl.addView(btn, layoutParams);

						activity.sendMessageBack("assetLoad", b.getNormal());

					}

				}

			}

		}

	}

	/**
	 * Starts each autoplay movie and each auto sound of every state matching the visible child's
	 * tag, each with its own delay.
	 */
	private void runNestedAutoplay() {
		TMLog.ed(MultistateViewFlipper.class, "checkForNestedContent");
		int currentView = (Integer) vf.getTag(R.id.currentview);
		Multistate ms = (Multistate) vf.getTag(R.id.multistate);
		String state;

		if (currentView == 0) {
			state = (String) vf.findViewById(R.id.zero).getTag();
		} else if (currentView == 2) {
			state = (String) vf.findViewById(R.id.two).getTag();
		} else {
			state = (String) vf.findViewById(R.id.one).getTag();
		}

		if (ms != null) {

			int multistatesize = ms.getStates().size();

			for (int i = 0; i < multistatesize; i++) {
				State s = ms.getStates().get(i);

				if (s.getFile().equals(state) || s.getFull().equals(state)) {

					for (int j = 0; j < s.getMovies().size(); j++) {
						Movie autoplaymovie = s.getMovies().get(j);
						if (autoplaymovie.isAutoplay()) {
							addNestedMovieToMainLayout(autoplaymovie, (int) autoplaymovie.getDelay());
						}
					}

					for (int j = 0; j < s.getSounds().size(); j++) {
						Sound sound = s.getSounds().get(j);
						if (sound.isAuto()) {
							UISound.createAudio(activity, sound, (int) sound.getDelay());
						}
					}
				}

			}

		}

	}

	/**
	 * Resets UIMovie.currentMovie to a new Movie, then creates the movie in the page container
	 * relative to the multistate's scaled top-left corner, rounded up.
	 */
	public void addNestedMovieToMainLayout(Movie autoplaymovie, int delay) {

		TMLog.ed(MultistateViewFlipper.class, "addNestedMovieToMainLayout");

		UIMovie uimovie = new UIMovie();
		TwixlReaderAndroidActivity activity = (TwixlReaderAndroidActivity) vf.getTag(R.id.multistateactivity);
		UIMovie.currentMovie = new Movie();

		uimovie.createMovie(activity, autoplaymovie, UIMovie.MovieLayoutType.MULTISTATE, (int) Math.ceil(ReaderApplication.scale * ms.getX()),
				(int) Math.ceil(ReaderApplication.scale * ms.getY()), interactiveContainer, delay, ms.getId());
	}

	/**
	 * Shows the state named by the action, ignoring case; with no match it shows state 0. Loads
	 * that state's normal file into the next child in forward rotation and leaves the flip to
	 * postExecute("goto").
	 */
	public void gotoMultistateState(Action action) {
		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");

		if (!moveAllowed) {
			return;
		}

		moveAllowed = false;

		String slideName = action.getSlide();

		int currentView;
		int targetslide = 0;

		currentView = (Integer) vf.getTag(R.id.currentview);

		// find slide
		for (int i = 0; i < ms.getStates().size(); i++) {
			State s = ms.getStates().get(i);
			if (s.getName().equalsIgnoreCase(slideName)) {
				targetslide = i;
				break;
			}
		}

		vf.setTag(R.id.currentslide, targetslide);
		ImageView iv;

		// Forward rotation over the three children: 0 to 1, 1 to 2, 2 to 0.
		if (currentView == 0) {
			currentView = 1;
			iv = (ImageView) vf.findViewById(R.id.one);
		} else if (currentView == 1) {
			currentView = 2;
			iv = (ImageView) vf.findViewById(R.id.two);
		} else {
			currentView = 0;
			iv = (ImageView) vf.findViewById(R.id.zero);
		}
		vf.setTag(R.id.currentview, currentView);

		State newVisibleState = ms.getStates().get(targetslide);

		if (newVisibleState.getFile().endsWith(".pdf")) {
			new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "goto").execute(newVisibleState.getFile());
		} else {
			new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, vf, "goto").execute(newVisibleState.getFile());
		}

		iv.setTag(newVisibleState.getFile());

	}

	/**
	 * Steps back one state, or from the first state to the last when loop is on; loop comes from
	 * the action if one is given, otherwise from the model. Loads the new state into the child
	 * before the current one, and postExecute("previous") flips to it. Moves not made by the timer
	 * are tracked as page views.
	 */
	public void previousMultistateState(Action action, boolean fromTimer) {

		TMLog.ed(MultistateViewFlipper.class, "previousMultistateState");
		if (!moveAllowed)
			return;
		moveAllowed = false;

		int currentIndex;
		int currentView;
		boolean loop;

		if (action != null) {
			loop = action.isLoop();
		} else {
			loop = ms.isLoop();
		}

		currentIndex = (Integer) vf.getTag(R.id.currentslide);

		if (currentIndex != 0 || loop) {
			clearNestedInteractivities();
			currentView = (Integer) vf.getTag(R.id.currentview);
			// Wraps from 0 to the last index: with 4 states, 0 becomes 3.
			if (currentIndex == 0) {
				currentIndex = ms.getStates().size() - 1;
			} else {
				currentIndex--;
			}

			vf.setTag(R.id.currentslide, currentIndex);
			ImageView iv;

			// Backward rotation, 0 to 2, 2 to 1, 1 to 0: the reverse of the forward order, so
			// showPrevious reaches the loaded child.
			if (currentView == 0) {
				currentView = 2;
				iv = (ImageView) vf.findViewById(R.id.two);
			} else if (currentView == 2) {
				currentView = 1;
				iv = (ImageView) vf.findViewById(R.id.one);
			} else {
				currentView = 0;
				iv = (ImageView) vf.findViewById(R.id.zero);
			}
			vf.setTag(R.id.currentview, currentView);

			State current_state = ms.getStates().get(currentIndex);

			// In fullscreen the full asset is loaded and stored as the tag; checkForNestedContent
			// and tapCheck match either field.
			if ((Boolean) vf.getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
				if (current_state.getFull().endsWith(".pdf")) {
					new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "previous").execute(current_state.getFull());
				} else {
					new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, vf, "previous").execute(current_state.getFull());
				}

				iv.setTag(current_state.getFull());

			} else {
				if (current_state.getFile().endsWith(".pdf")) {
					new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "previous").execute(current_state.getFile());
				} else {
					new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, vf, "previous").execute(current_state.getFile());
				}

				iv.setTag(current_state.getFile());

			}

			if (!fromTimer) {
				// The page view name is the analytics name (or the id when that name is empty), a
				// slash, and then the state name (or its index when unnamed). For example, id 12
				// with unnamed state 3 gives "12/3".
				Analytics.trackPageView(false, "multistate", (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
						+ (((ms.getStates().get(currentIndex)).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)));
			}

		} else {
			// at the first state without loop nothing happens; the next move is allowed at once
			moveAllowed = true;
		}

	}

	/**
	 * firstrun decides whether the index advances. With firstrun false, the same state is reloaded
	 * into the next child. At the last state without loop, nothing happens.
	 */
	public void nextMultistateState(Action action, boolean firstrun, boolean fromTimer, boolean showAnimation) {

		// Takes the move lock on entry. The lock is handed back at once when nothing moves;
		// otherwise it stays closed until postExecute or the animation timer opens it.
		TMLog.ed(MultistateViewFlipper.class, "nextMultistateState");

		if (!moveAllowed)
			return;
		moveAllowed = false;

		int currentIndex;
		int currentView;
		boolean loop;

		if (action != null) {
			loop = action.isLoop();
		} else {
			loop = ms.isLoop();
		}

		currentIndex = (Integer) vf.getTag(R.id.currentslide);

		// With 4 states and no loop, index 3 stops here.
		if ((ms.getStates().size() - 1) == currentIndex && !loop) {
			// do not trigger next state; the next move is allowed at once
			moveAllowed = true;
		} else {
			clearNestedInteractivities();
			currentView = (Integer) vf.getTag(R.id.currentview);

			// Advances with wraparound: index 3 of 4 becomes 0.
			if (firstrun) {
				if (currentIndex == (ms.getStates().size() - 1)) {
					currentIndex = 0;

				} else {
					currentIndex++;
				}
			}

			ImageView iv;

			if (currentView == 0) {
				currentView = 1;
				iv = (ImageView) vf.findViewById(R.id.one);
			} else if (currentView == 1) {
				currentView = 2;
				iv = (ImageView) vf.findViewById(R.id.two);
			} else {
				currentView = 0;
				iv = (ImageView) vf.findViewById(R.id.zero);
			}

			vf.setTag(R.id.currentview, currentView);
			vf.setTag(R.id.currentslide, currentIndex); // show next slide

			State current_state = ms.getStates().get(currentIndex);

			if ((Boolean) vf.getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
				if (current_state.getFull().endsWith(".pdf")) {
					new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "next").execute(current_state.getFull());
				} else {
					new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, vf, "next").execute(current_state.getFull());
				}
				iv.setTag(current_state.getFull());

			} else {
				if (current_state.getFile().endsWith(".pdf")) {
					new DrawableLoadPdfToImageMultistateWorkerTask(iv, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "next").execute(current_state.getFile());
				} else {
					new DrawableLoadImageMultistateWorkerTask(iv, 0, ms.getW(), ms.getH(), true, vf, "next").execute(current_state.getFile());
				}

				iv.setTag(current_state.getFile());
			}

			// Only swipes and actions are tracked; timer steps are not.
			if (!fromTimer) {
				Analytics.trackPageView(false, "multistate", (ms.getAnalyticsName().equals("") ? ms.getId() : ms.getAnalyticsName()) + "/"
						+ (((ms.getStates().get(currentIndex)).getName() != null ? ms.getStates().get(currentIndex).getName() : currentIndex)));
			}
		}

	}

	/**
	 * Blocks moves during the transition and runs a timer of the transition duration plus 50 ms,
	 * for example 650 ms for 600. When the timer ends, moves reopen if user interaction is
	 * allowed, and the nested content and autoplay media of the now visible child are rebuilt.
	 */
	public void disableViewflipperOnAnimation() {
		TMLog.ed(MultistateViewFlipper.class, "disableViewflipperOnAnimation");
		long tick = (long) ms.getTransitionDuration();
		long finaltick = (long) ms.getTransitionDuration() + 50;
		CountDownTimer cdt = new CountDownTimer(finaltick, tick) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				TMLog.ed(this.getClass(), "onFinish");

				if (ms.isUserInteractionAllowed()) {
					moveAllowed = true;
				}

				// Clearing first removes whatever is on the visible child's layer, so content is
				// not added twice.
				clearNestedInteractivities();

				checkForNestedContent();

				runNestedAutoplay();
			}

		};

		moveAllowed = false;
		cdt.start();

	}

	/**
	 * Recolours the dots so that only the dot at currentState uses the active colour. The bar is
	 * looked up by tag in the flipper's parent. If it is missing, or the lookup throws because the
	 * flipper has no parent, nothing changes.
	 */
	public void moveMultistateIndicator(int currentState) {
		TMLog.ed(MultistateViewFlipper.class, "moveMultistateIndicator");

		if (ms.isShowScrollViewIndicator()) {
			RelativeLayout rl = (RelativeLayout) vf.getParent();

			RelativeLayout indicator;

			try {
				indicator = (RelativeLayout) rl.findViewWithTag("multistate" + vf.getId());

				if (indicator == null) {
					return;
				}

			} catch (Exception e) {
				return;
			}

			for (int i = 0; i < indicator.getChildCount(); i++) {
				// Each child of the bar is cast to an ImageView holding a ShapeDrawable, as
				// showMultistateIndicatorBar builds them.
				ImageView ivbefore = (ImageView) indicator.getChildAt(i);
				ShapeDrawable dot = (ShapeDrawable) ivbefore.getDrawable();

				if (i == currentState) {

					dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1));
					dot.invalidateSelf();
				} else {

					dot.getPaint().setColor(Util.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1));
					dot.invalidateSelf();
				}
			}
		}

	}

	/**
	 * Leaves fullscreen: clears both fullscreen flags, blocks moves, cancels autoplay and reloads
	 * the state's normal file into the given child. Restores the children to the scaled multistate
	 * size with CENTER_CROP and the flipper to its page position. Then moves the indicator back,
	 * resets the orientation sensor and removes this multistate's close view.
	 */
	public void goToNormaleModeMultistate(TwixlReaderAndroidActivity activity, RelativeLayout relativeLayoutRoot, ImageView ivzero, ImageView ivone, ImageView ivtwo,
			int currentIndex, int currentView) {
		TMLog.ed(MultistateViewFlipper.class, "goToNormaleModeMultistate");
		vf.setTag(R.id.multistatefullscreen, false);
		activity.isMultistateFullscreen = false;

		State current_state = ms.getStates().get(currentIndex);
		moveAllowed = false;
		refresh.removeCallbacks(runnable);

		if (currentView == 0) {
			if (current_state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivzero, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivzero, 0, ms.getW(), ms.getH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			}

		} else if (currentView == 1) {
			if (current_state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivone, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivone, 0, ms.getW(), ms.getH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			}
		} else {
			if (current_state.getFile().endsWith(".pdf")) {
				new DrawableLoadPdfToImageMultistateWorkerTask(ivtwo, 0, ms.getScaledW(), ms.getScaledH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			} else {
				new DrawableLoadImageMultistateWorkerTask(ivtwo, 0, ms.getW(), ms.getH(), true, vf, "goFullOrNormal").execute(current_state.getFile());
			}
		}

		int x = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getX())));
		int y = (int) (Math.max(0.0f, Math.ceil(ReaderApplication.scale * ms.getY())));

		int w = (int) (ReaderApplication.scale * ms.getW());
		int h = (int) (ReaderApplication.scale * ms.getH());

		// assigned width and height of imageview
		RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(w, h);

		ivzero.setLayoutParams(ivslp);
		ivzero.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ivone.setLayoutParams(ivslp);
		ivone.setScaleType(ImageView.ScaleType.CENTER_CROP);

		ivtwo.setLayoutParams(ivslp);
		ivtwo.setScaleType(ImageView.ScaleType.CENTER_CROP);

		RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
		// Places the flipper back at the page offset plus its scaled position, the same corner the
		// indicator bar below is aligned to.
		lpvf.setMargins((int) (ReaderApplication.offsetX + x), (int) ((height * 0) + (ReaderApplication.offsetY + y)), 0, 0);
		vf.setBackgroundColor(Color.TRANSPARENT);
		vf.setLayoutParams(lpvf);

		// Move and Resize multistate indicator
		if (ms.isShowScrollViewIndicator()) {

			RelativeLayout indicator = (RelativeLayout) relativeLayoutRoot.findViewWithTag("multistate" + vf.getId());

			RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);

			// The bar's top is y + h minus the bar height, plus offsetY, which puts it along the
			// flipper's bottom edge.
			lpindicator.setMargins((int) (ReaderApplication.offsetX + x), (int) ((height * 0) + ReaderApplication.offsetY + (y + h - indicatorBarHeight)), 0, 0);

			if (indicator != null) {
				indicator.setLayoutParams(lpindicator);
				relativeLayoutRoot.bringChildToFront(indicator);
			}

		}

		Util.resetSensorToOrientation(activity);
		
		// The close view is found by the prefix-plus-id tag set when fullscreen was entered.
		if(relativeLayoutRoot != null){
			View closeButton = relativeLayoutRoot.findViewWithTag(CLOSE_BUTTON_TAG_PREFIX+ String.valueOf(ms.getId()));
			if(closeButton!=null){
				relativeLayoutRoot.removeView(closeButton);
			}
			
		}
	}

	/**
	 * Scrolls the current article's scroll view to longpageScrollY.
	 */
	private void resetLongpagePosition(TwixlReaderAndroidActivity activity) {
		TMLog.ed(MultistateViewFlipper.class, "resetLongpagePosition");
		ScrollView scrollview = activity.getScrollView(ReaderApplication.currentArticle);
		scrollview.scrollTo(0, longpageScrollY);
	}

	/**
	 * Matches a tap at page coordinates (x, y) against the visible state, checking buttons, then
	 * movies, then sounds; only the first hit acts. If nothing was hit and the multistate plays or
	 * pauses on tap, a tap inside its bounds toggles autoplay. Returns whether the tap was used.
	 */
	public boolean tapCheck(int x, int y) {

		boolean tapConsumed = false;

		int currentView = (Integer) vf.getTag(R.id.currentview);
		String stateStringTag;

		if (currentView == 0) {
			stateStringTag = (String) vf.findViewById(R.id.zero).getTag();
		} else if (currentView == 1) {
			stateStringTag = (String) vf.findViewById(R.id.one).getTag();
		} else {
			stateStringTag = (String) vf.findViewById(R.id.two).getTag();
		}

		Double scale = ReaderApplication.scale;

		for (State state : ms.getStates()) {
			if (state.getFile().equals(stateStringTag) || state.getFull().equals(stateStringTag)) {

				for (TMButton button : state.getButtons()) {

					// Bounds are model values times scale, passed to Util.tapAreaCheck in the
					// order x, y, height, width.
					if (!tapConsumed && Util.tapAreaCheck(x, y, button.getX() * scale, button.getY() * scale, button.getH() * scale, button.getW() * scale)) {

						// For a button with a normal image, the on-screen UIButton tagged with
						// that image name is toggled before the activity runs the button's
						// actions.
						if (!button.getNormal().equals("")) {
							RelativeLayout rl;

							if (currentView == 0) {
								rl = (RelativeLayout) findViewById(R.id.llzerointeractive);

							} else if (currentView == 1) {
								rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
							} else {
								rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
							}

							UIButton uiButton = (UIButton) rl.findViewWithTag(button.getNormal());

							if (uiButton != null) {
								uiButton.toggle();
							}
						}

						activity.doActions(button, state, ms.getId());
						tapConsumed = true;
					}

				}

				for (Movie movie : state.getMovies()) {
					if (!tapConsumed &&  Util.tapAreaCheck(x, y, movie.getX() * scale, movie.getY() * scale, movie.getH() * scale, movie.getW() * scale)) {
						// A tapped movie starts with no delay.
						addNestedMovieToMainLayout(movie, 0);
						tapConsumed = true;
					}
				}

				for (Sound sound : state.getSounds()) {
					if (!tapConsumed && Util.tapAreaCheck(x, y, sound.getX() * scale, sound.getY() * scale, sound.getH() * scale, sound.getW() * scale)) {
						UISound.createAudio(activity, sound, 0);
						tapConsumed = true;
					}
				}

			}

		}

		// Play/pause toggle: a running multistate blocks moves and cancels its pending step, while
		// a paused one reopens moves and calls runAutoPlay.
		if (!tapConsumed && ms.isTapPlayPause()) {

			if (Util.tapAreaCheck(x, y, ms.getX() * scale, ms.getY() * scale, ms.getH() * scale, ms.getW() * scale)) {
				if (moveAllowed) {
					moveAllowed = false;
					refresh.removeCallbacks(runnable);
				} else {
					moveAllowed = true;
					runAutoPlay();
				}
				
				tapConsumed=true;
			}
		}
		
		return tapConsumed;

	}

	/**
	 * A negative distance means the finger moved left and shows the next state; a positive one
	 * shows the previous state. Distances of minSwipeDistance or less are ignored: -31 advances,
	 * 30 does nothing.
	 */
	private void doHorizontalMove(float swipedistance) {
		TMLog.ed(this.getClass(), "doHorizontalMove");
		if (swipedistance < 0) {
			if (-swipedistance > minSwipeDistance) {

				// Swipes advance the index and are tracked as page views (fromTimer false).
				nextMultistateState(null, true, false, true);

			} 
		} else {

			if (swipedistance > minSwipeDistance) {

				previousMultistateState(null, false);

			} 

		}
	}

	/**
	 * Feeds each event to the gesture detector and returns true for events it claims. For other
	 * events, a vertical move past mTouchSlop hands the gesture back to the scroll view. In
	 * fullscreen, or when interaction is allowed, the reader's pager is kept from taking the
	 * event. The ViewFlipper's own handling then runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		TMLog.ed(this.getClass(), "onTouch");

		boolean isTapConsumed = mDetector.onTouchEvent(event);

		if (!isTapConsumed) {

			// Example: with a scaled touch slop of 8 px, mTouchSlop is 32, so a move 40 px from
			// the down point gives control back to the scroll view.
			if (ms.isUserInteractionAllowed() && event.getAction() == MotionEvent.ACTION_MOVE
					&& Math.abs(event.getY() - startTouchY) > mTouchSlop && scrollview != null) {
				scrollview.requestDisallowInterceptTouchEvent(false);
			}

			if (activity.isMultistateFullscreen || ms.isUserInteractionAllowed()) {
				ReaderApplication.readeractivity.myPager.requestDisallowInterceptTouchEvent(true);
			}

			return super.onTouchEvent(event);
		} else {
			return true;
		}

	}

	/**
	 * Empties the visible child's interactive layer and drops the bitmaps of all three children.
	 */
	public void cleanUp() {
		TMLog.ed(this.getClass(), "cleanUp");
		clearNestedInteractivities();
		ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
		ivzero.setImageBitmap(null);
		ImageView ivone = (ImageView) vf.findViewById(R.id.one);
		ivone.setImageBitmap(null);
		ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);
		ivtwo.setImageBitmap(null);
	}	
}
