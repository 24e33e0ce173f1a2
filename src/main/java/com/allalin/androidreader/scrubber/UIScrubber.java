package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;

import java.util.ArrayList;

/**
 * The old bottom bar of article thumbnails (layout/main, oldScrubberBottomBar), used on tablets
 * when the launch asks for it; it hides itself after the scrubber timeout.
 */
public class UIScrubber extends RelativeLayout {
	// Behaviour comes with the navigation issue.

	private Double timeout;

	public UIScrubber(Context context) {
		super(context);
	}

	public UIScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** auto-hide delay in ms */
	public void setTimeout(Double timeout) {
		TMLog.ed(getClass(), "setTimeout");
		this.timeout = timeout;
	}

	public void setScrubberItems(TwixlReaderAndroidActivity act, ArrayList<Article> articles) {
		TMLog.ed(getClass(), "setScrubberItems");
	}

	public void toggleScrubber() {
		TMLog.ed(getClass(), "toggleScrubber");
	}

	public void pageChanged(int article) {
		TMLog.ed(getClass(), "pageChanged");
	}
}
