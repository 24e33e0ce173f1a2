package com.allalin.androidreader.UIBase.scrollable;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.bitmap.DrawableLoadImageWorkerTask;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.Webviewer;

/**
 * Scrollable that pans both ways and, when zooming is enabled, pinch-zooms. It is added without
 * layout params, so it places itself. Its content (the image, movie places and web viewers) is
 * moved and scaled as a whole.
 */
public class ScrollableZoomView extends FrameLayout {

	/**
	 * At most four times the content's scaled size.
	 */
	private static final float MAX_ZOOM = 4;

	private Scrollable s;
	private TwixlReaderAndroidActivity activity;
	private RelativeLayout content;
	private ImageView image;
	private ScrollableInteractiveContainer interactiveContainer;
	private GestureDetector gestures;
	private ScaleGestureDetector pinch;
	private float zoom;
	private float minZoom;

	public ScrollableZoomView(TwixlReaderAndroidActivity act, Scrollable scrollable) {
		super(act);
		TMLog.ed(getClass(), "ScrollableZoomView");
		s = scrollable;
		activity = act;

		// Long articles leave out the vertical reader offset, as the other page elements do.
		int y = s.getScaledY();
		if (!ReaderApplication.currentArticleType.equals("long")) {
			y = (int) (y + ReaderApplication.offsetY);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
		lp.setMargins(s.getScaledX(), y, 0, 0);
		setLayoutParams(lp);

		int contentW = s.getScaledContentW();
		int contentH = s.getScaledContentH();
		content = new RelativeLayout(act);
		// With the pivot at 0,0, a content point p shows at translation + p × zoom. moveTo and the
		// tap and pinch maths rely on this.
		content.setPivotX(0);
		content.setPivotY(0);
		image = new ImageView(act);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		interactiveContainer = new ScrollableInteractiveContainer(act);
		interactiveContainer.setTag("default");
		content.addView(image, new RelativeLayout.LayoutParams(contentW, contentH));
		content.addView(interactiveContainer, new RelativeLayout.LayoutParams(contentW, contentH));
		// a frame lays its child out at the content's size, larger than itself
		addView(content, new FrameLayout.LayoutParams(contentW, contentH));
		new DrawableLoadImageWorkerTask(image, 0, s.getContentW(), s.getContentH(), true).execute(s.getFile());
		addInteractiveContent();

		// It opens at the full visible scale with its content at contentX/contentY, and zooms out
		// until the whole content shows.
		zoom = s.getFullVisibleScale();
		// The minimum zoom is never above the opening zoom and small enough to fit the whole
		// content. For example, a 300×200 frame with 600×800 content at scale 1 gives min(1, 0.5,
		// 0.25) = 0.25.
		minZoom = Math.min(zoom, Math.min((float) s.getScaledW() / contentW, (float) s.getScaledH() / contentH));
		content.setScaleX(zoom);
		content.setScaleY(zoom);
		// contentX and contentY are unscaled, so they are multiplied by the reader scale; moveTo
		// clamps the result.
		moveTo((float) (s.getContentX() * ReaderApplication.scale), (float) (s.getContentY() * ReaderApplication.scale));

		gestures = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event keeps the detector delivering scrolls and taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				float oldX = content.getTranslationX();
				float oldY = content.getTranslationY();
				moveTo(oldX - distanceX, oldY - distanceY);
				// a drag that cannot move the content goes to the page, to scroll or turn it
				boolean moved = Math.abs(distanceX) > Math.abs(distanceY) ? content.getTranslationX() != oldX : content.getTranslationY() != oldY;
				getParent().requestDisallowInterceptTouchEvent(moved);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");
				// in content coordinates first, then as a tap on the page
				int x = (int) ((e.getX() - content.getTranslationX()) / zoom);
				int y = (int) ((e.getY() - content.getTranslationY()) / zoom);
				if (!activity.tapCheckScrollable(s, interactiveContainer, x, y)) {
					// The page tap is the frame position plus the reader offsets and the
					// scrollable's scaled position.
					activity.tapCheck(ReaderApplication.offsetX + e.getX() + s.getX() * ReaderApplication.scale, ReaderApplication.offsetY + e.getY() + s.getY() * ReaderApplication.scale);
				}
				return true;
			}
		});
		pinch = new ScaleGestureDetector(act, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// For example, zoom 3 with factor 2 gives 6, which is clamped to 4.
				float newZoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				// the point between the fingers stays where it is
				float x = detector.getFocusX() - (detector.getFocusX() - content.getTranslationX()) * newZoom / zoom;
				float y = detector.getFocusY() - (detector.getFocusY() - content.getTranslationY()) * newZoom / zoom;
				zoom = newZoom;
				content.setScaleX(zoom);
				content.setScaleY(zoom);
				moveTo(x, y);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The page is stopped from intercepting at the down event; onScroll hands the gesture
			// back when the content cannot move.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Without zooming enabled, panning and taps still work.
		if (s.isEnableZooming()) {
			pinch.onTouchEvent(event);
		}
		gestures.onTouchEvent(event);
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/** Places the content, keeping the frame covered (or the content inside the frame when smaller). */
	private void moveTo(float x, float y) {
		// Spare space is negative when the content is larger than the frame. Content of 600 in a
		// 300 frame at zoom 1 gives x in [−300, 0]; content of 200 gives x in [0, 100].
		float spareX = s.getScaledW() - s.getScaledContentW() * zoom;
		float spareY = s.getScaledH() - s.getScaledContentH() * zoom;
		content.setTranslationX(Math.max(Math.min(0, spareX), Math.min(Math.max(0, spareX), x)));
		content.setTranslationY(Math.max(Math.min(0, spareY), Math.min(Math.max(0, spareY), y)));
	}

	/** Places for the movies, found by their tag when tapped, and the web viewers. */
	private void addInteractiveContent() {
		for (Movie m : s.getMovies()) {
			RelativeLayout placeholder = new RelativeLayout(activity);
			// A tapped placeholder is found through this tag.
			placeholder.setTag("Placeholder" + m.getId());
			interactiveContainer.addView(placeholder, place(m.getX(), m.getY(), m.getW(), m.getH()));
		}
		for (Webviewer wv : s.getWebviewers()) {
			UIWebview webview = new UIWebview(activity, wv, interactiveContainer, activity.mCustomViewContainer);
			interactiveContainer.addView(webview.getLayout(), place(wv.getX(), wv.getY(), wv.getW(), wv.getH()));
			activity.sendMessageBack("assetLoad", wv.getUrl());
		}
	}

	/**
	 * The coordinates are unscaled. These params sit inside content, which zoom scales again.
	 */
	private RelativeLayout.LayoutParams place(double x, double y, double w, double h) {
		double scale = ReaderApplication.scale;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) Math.round(w * scale), (int) Math.round(h * scale));
		lp.setMargins((int) Math.round(x * scale), (int) Math.round(y * scale), 0, 0);
		return lp;
	}

	/** Starts the auto sounds after their delay and the autoplay movies in their places. */
	public void runAutoPlay() {
		TMLog.ed(getClass(), "runAutoPlay");
		for (Sound sound : s.getSounds()) {
			if (sound.isAuto()) UISound.createAudio(activity, sound, (int) sound.getDelay());
		}
		for (Movie m : s.getMovies()) {
			// Comparing by identity keeps a movie that is already current from being built again.
			if (m.isAutoplay() && UINestedMovie.currentMovie != m) {
				activity.removePreviousMovies(interactiveContainer);
				UINestedMovie uimovie = new UINestedMovie();
				TextureView tv = uimovie.createdScaleableMovie(activity, m, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
				RelativeLayout.LayoutParams lp = place(m.getX(), m.getY(), m.getW(), m.getH());
				interactiveContainer.addView(tv, lp);
				UINestedMovie.currentMovie = m;
				UINestedMovie.videocontrols = uimovie.initMovieControls(activity, m, s);
				activity.addMovieControlsToContainer(UINestedMovie.videocontrols, interactiveContainer, m, lp);
			}
		}
	}

	public void stopAutoPlay() {
		TMLog.ed(getClass(), "stopAutoPlay");
	}

	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
		// The drawable is dropped here; cleanup releases the web viewers and the movie surface.
		image.setImageDrawable(null);
		interactiveContainer.cleanup();
	}
}
