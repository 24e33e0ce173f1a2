/*
 * Builds the web view shown inside a web overlay and wraps it in its own FrameLayout, which the
 * caller takes through getLayout and places in the overlay. The constructor sets up the settings,
 * sends PDF links and external-browser links out of the view, passes load progress to the given
 * ProgressDialog, starts loading and marks the activity as showing an overlay. While the webviewer
 * allows interaction, touches keep the article's ScrollView from scrolling. hide blanks the page
 * and removes the layout's parent from its own parent.
 */
package com.allalin.androidreader.UIBase.webview;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

/**
 * Web view of a web overlay (UIWeboverlay): loads the action's url with a progress dialog, and
 * hide closes the overlay.
 */
public class TMWeboverlayWebview extends WebView {

	private FrameLayout mLayout;
	private Webviewer mWebviewer;
	private ScrollView mScrollview;

	public TMWeboverlayWebview(final TwixlReaderAndroidActivity act, Webviewer webviewer, Action action, final ProgressDialog progressDialog, CloseableUIView closeview, FrameLayout customViewContainer) {
		super(act);
		TMLog.ed(getClass(), "TMWeboverlayWebview");
		mWebviewer = webviewer;
		// The article's ScrollView is fetched once here; onTouchEvent relies on it and skips the
		// call when it is null.
		mScrollview = act.getScrollView(ReaderApplication.currentArticle);
		mLayout = new FrameLayout(act);
		// The layout is built in the constructor, so getLayout never returns null; this view fills
		// it.
		mLayout.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(true);
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		// With scale-to-fit, the page's wide viewport is used and loading starts zoomed out to the
		// page width; without it, both settings stay off.
		s.setUseWideViewPort(action.isScaleToFit());
		s.setLoadWithOverviewMode(action.isScaleToFit());
		setVerticalScrollBarEnabled(action.isShowScrollbars());
		setHorizontalScrollBarEnabled(action.isShowScrollbars());

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The 0..100 progress reported by WebChromeClient goes to the dialog unchanged.
				progressDialog.setProgress(newProgress);
			}
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				TMLog.ed(getClass(), "shouldOverrideUrlLoading");
				// Order matters: a PDF link that also contains the external-browser marker still
				// goes to PdfUtil. Spaces are escaped as %20 before the hand-over, and returning
				// true keeps the web view from loading the link itself.
				if (url.endsWith(".pdf")) {
					PdfUtil.handlePdf(act, url.replace(" ", "%20"));
					return true;
				}
				if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(act, url);
					return true;
				}
				// other links open in the overlay itself
				return TpLinkUtil.tpLinkDetect(act, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog is shown only while the activity is not finishing, and a page that
				// starts while it is already showing does not show it twice.
				if (!progressDialog.isShowing() && !act.isFinishing()) {
					progressDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		// Loading starts only after both clients are set, so they see the first page's events.
		loadUrl(TMFile.getWebviewUrl(action.getUrl()));
		act.isWeboverlayShown = true;
	}

	/** the view to place in the overlay; holds this web view */
	public FrameLayout getLayout() {
		return mLayout;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the page does not scroll under a web page being used
		if (mWebviewer.isUserInteractionAllowed() && mScrollview != null) {
			// Disallowing intercept lasts only for the current gesture, so it is asked again on
			// every event; super still handles the touch.
			mScrollview.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}

	/** Takes the overlay, with its dimmed background and close button, off the page. */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		// Loading about:blank stops the current page, with any sound or video, before the view
		// leaves the screen.
		loadUrl("about:blank");
		// The overlay is the layout's parent and is removed from its own parent; a layout never
		// attached, or an overlay already removed, is left alone.
		ViewGroup overlay = (ViewGroup) mLayout.getParent();
		if (overlay != null && overlay.getParent() != null) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
	}
}
