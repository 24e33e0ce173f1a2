package com.allalin.androidreader.UIBase.webview;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;

/**
 * Web view of a web overlay (UIWeboverlay): loads the action's url with a progress dialog, and
 * hide closes the overlay.
 */
public class TMWeboverlayWebview extends WebView {
	// Behaviour comes with the page-elements issue.

	private FrameLayout mLayout;

	public TMWeboverlayWebview(TwixlReaderAndroidActivity act, Webviewer webviewer, Action action, ProgressDialog progressDialog, CloseableUIView closeview, FrameLayout customViewContainer) {
		super(act);
		TMLog.ed(getClass(), "TMWeboverlayWebview");
		mLayout = new FrameLayout(act);
		mLayout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/** the view to place in the overlay; holds this web view */
	public FrameLayout getLayout() {
		return mLayout;
	}

	public void hide() {
		TMLog.ed(getClass(), "hide");
	}
}
