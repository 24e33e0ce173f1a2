package com.allalin.androidreader.UIBase.scrollable;

import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Scrollable;

/**
 * Scrollable that pans both ways and, when zooming is enabled, pinch-zooms. It is added without
 * layout params, so it places itself.
 */
public class ScrollableZoomView extends RelativeLayout {
	// Behaviour comes with the page-elements issue.

	private Scrollable s;

	public ScrollableZoomView(TwixlReaderAndroidActivity act, Scrollable scrollable) {
		super(act);
		TMLog.ed(getClass(), "ScrollableZoomView");
		s = scrollable;

		// Long articles leave out the vertical reader offset, as the other page elements do.
		int y = s.getScaledY();
		if (!ReaderApplication.currentArticleType.equals("long")) {
			y = (int) (y + ReaderApplication.offsetY);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
		lp.setMargins(s.getScaledX(), y, 0, 0);
		setLayoutParams(lp);
	}

	public void runAutoPlay() {
		TMLog.ed(getClass(), "runAutoPlay");
	}

	public void stopAutoPlay() {
		TMLog.ed(getClass(), "stopAutoPlay");
	}

	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
	}
}
