/*
 * Runs an in-app browser from an inflated layout: attendWebviewer finds the WebView and the back,
 * forward, reload and close buttons by id, wires them and loads the url. It must run after
 * inflation, and webview stays null until it does. Links are routed by kind: PDFs go to PdfUtil,
 * external-browser, mailto and tel/callto links go to ActivityLauncher, and anything else goes to
 * TpLinkUtil. Close is handed to the activity; hide blanks the page and detaches this view.
 */
package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

/**
 * Root of layout/embedded_webview: a full-screen browser over the reader, for links that open
 * inline, with back, forward, reload and close.
 */
public class UIEmbeddedWebbrowser extends RelativeLayout {

	/**
	 * Set in attendWebviewer and null before it, which hide checks.
	 */
	private WebView webview;

	public UIEmbeddedWebbrowser(Context context) {
		super(context);
	}

	public UIEmbeddedWebbrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attendWebviewer(final TwixlReaderAndroidActivity act, String url) {
		TMLog.ed(getClass(), "attendWebviewer");
		// The lookup searches this layout's children, so they must already include these ids; a
		// missing id gives null and fails below.
		webview = (WebView) findViewById(R.id.embeddedWebview);
		WebSettings s = webview.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(true);
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				TMLog.ed(getClass(), "shouldOverrideUrlLoading");
				// Checks run in order, so a PDF link containing the external marker goes to
				// PdfUtil and a mailto link containing it goes to the browser. Each handled case
				// reaches return true, so the web view does not load the link itself.
				if (link.endsWith(".pdf")) {
					PdfUtil.handlePdf(act, link.replace(" ", "%20"));
				} else if (link.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(act, link);
				} else if (link.startsWith("mailto:")) {
					ActivityLauncher.launchMail(act, link);
				} else if (link.startsWith("tel:") || link.startsWith("callto:")) {
					ActivityLauncher.launchCall(act, link);
				} else {
					// other links open in this browser
					return TpLinkUtil.tpLinkDetect(act, link);
				}
				return true;
			}
		});
		findViewById(R.id.embeddedBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history checks make back and forward do nothing at either end.
				if (webview.canGoBack()) webview.goBack();
			}
		});
		findViewById(R.id.embeddedForward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webview.canGoForward()) webview.goForward();
			}
		});
		findViewById(R.id.embeddedReload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.reload();
			}
		});
		findViewById(R.id.embeddedClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close does not remove the view itself; that is left to the activity.
				act.hideEmbeddedWebviewer();
			}
		});
		// Loaded last, after the client is set, so links on the first page are routed too.
		webview.loadUrl(url);
	}

	/** takes the browser off the screen */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		if (webview != null) {
			// stops any sound or video of the page
			webview.loadUrl("about:blank");
		}
		// Skipped when already detached, so hide can be called twice.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}
}
