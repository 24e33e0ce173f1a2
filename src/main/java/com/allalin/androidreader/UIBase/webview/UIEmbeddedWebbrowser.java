package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Root of layout/embedded_webview: a full-screen browser over the reader, for links that open
 * inline, with back, forward, reload and close.
 */
public class UIEmbeddedWebbrowser extends RelativeLayout {
	// Behaviour comes with the page-elements issue.

	public UIEmbeddedWebbrowser(Context context) {
		super(context);
	}

	public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attendWebviewer(TwixlReaderAndroidActivity act, String url) {
		TMLog.ed(getClass(), "attendWebviewer");
	}

	/** takes the browser off the screen */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
