/*
 * Hosts a web page whose address comes from the intent's "url" extra, with back, next and refresh
 * buttons. onCreate sizes the activity, inflates the layout and registers this activity as the
 * click listener of all three buttons. It then gives the buttons to the embedded web view wrapper
 * and places the wrapper's layout in the root. onClick maps each button to the wrapper's goBack,
 * goForward or reload.
 */
package com.allalin.kiosk.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.kiosk.IAP.util.KioskUtil;
import com.allalin.kiosk.R;

/**
 * Shows the web page of the "url" extra with its title, and back, next and refresh buttons.
 */
public class UIEmbeddedWebbrowserActivity extends Activity implements View.OnClickListener {

	private TMEmbeddedWebbrowserWebview webview;
	private ImageButton bGoBack, bNext, bRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");
		KioskUtil.setOrientationAndWidthHeight(this);
		setContentView(R.layout.embedded_webbrowser);

		bGoBack = (ImageButton) findViewById(R.id.bWebviewBack);
		bNext = (ImageButton) findViewById(R.id.bWebviewNext);
		bRefresh = (ImageButton) findViewById(R.id.bWebviewRefresh);
		bGoBack.setOnClickListener(this);
		bNext.setOnClickListener(this);
		bRefresh.setOnClickListener(this);

		webview = new TMEmbeddedWebbrowserWebview(this, new Webviewer(), getIntent().getStringExtra("url"), bNext, bGoBack, bRefresh);
		RelativeLayout root = (RelativeLayout) findViewById(R.id.rlWebviewRoot);
		// Index 0 adds the web layout as the root's first child, so it is drawn beneath the
		// buttons the layout already holds and they stay visible over the page.
		root.addView(webview.getLayout(), 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		// Comparing by identity works because these are the same three instances registered in
		// onCreate; a click from any other view does nothing.
		if (v == bGoBack) {
			webview.goBack();
		} else if (v == bNext) {
			webview.goForward();
		} else if (v == bRefresh) {
			webview.reload();
		}
	}
}
