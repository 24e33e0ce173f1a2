package com.allalin.androidreader.UIBase.webview;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.CloseableUIView;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Webviewer;

/**
 * Full-screen container for a web overlay: a tinted background, the overlay's web layout at the
 * popup rectangle, and a close view on top. A tap on the background closes it.
 */
public class UIWeboverlay extends RelativeLayout {

	CloseableUIView closeview;
	ScrollView scrollview;
	TMWeboverlayWebview wv;
	
	public UIWeboverlay(TwixlReaderAndroidActivity act, Action action, boolean isLongpage, int offsetY){
		super(act);

		TMLog.ed(UIWeboverlay.class, "createWebOverlay");
		
		scrollview = act.getScrollView(ReaderApplication.currentArticle);
		
		// init progress dialog (when you start a weboverlay a loading dialog will be shown)
		// this progressdialogweboverlay will be attached to the TMWeboverlayWebview that is created for this overlay
		Resources res = act.getResources();
		ProgressDialog progressDialogWeboverlay = new ProgressDialog(act);
		progressDialogWeboverlay.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialogWeboverlay.setMessage(res.getString(R.string.loadingpage));
		progressDialogWeboverlay.setCancelable(true);
		
		// popup x, y, w, h, scaled
		int popupx = (int)(ReaderApplication.scale * action.getPopupX());
		int popupy = (int)(ReaderApplication.scale * action.getPopupY());
		// The casts truncate toward zero, e.g. scale 1.5 times a width of 301 gives 451.5 and a
		// width of 451.
		int popupw = (int)(ReaderApplication.scale * action.getPopupW());
		int popuph = (int)(ReaderApplication.scale * action.getPopupH());
		
		closeview = new CloseableUIView(act, popupx, popupy, popupw, popuph, 0);
		
		// get object for the webview in this weboverlay
		Webviewer webviewer_object = new Webviewer();
		// sources for this webviewer object are from the action and not from the webviewer object,
		// so this is used only here in the code.
		webviewer_object.setUserInteractionAllowed(true);
		
		// init a new TMWeboverlayWebview for in the screen, add the progressdialog, see progressdialog above.
		wv = new TMWeboverlayWebview(act, webviewer_object, action, progressDialogWeboverlay, closeview, act.mCustomViewContainer);
		
		// The activity keeps only the most recent overlay webview; each new overlay replaces the
		// reference.
		act.mWeboverlay = wv;
		
		// create layout parameters for the container
		RelativeLayout.LayoutParams containerparams = new RelativeLayout.LayoutParams((int)ReaderApplication.width, (int)ReaderApplication.height);
		
		// Both branches give a top margin of offsetY, because 0.0 times the height adds nothing.
		if(isLongpage) {
			containerparams.setMargins(0, offsetY, 0, 0);
		} else {
			containerparams.setMargins(0, (int)(0.0 * ReaderApplication.height + offsetY), 0, 0);
		}
		
		// if there is no bgcolor this is the standard way of fading the background
		if(action.getBackgroundColor().equals("")) {
			// Alpha 125 of 255 is roughly 49 percent opaque white over the page.
			setBackgroundColor(Color.argb(125, 255, 255, 255));
		} else {
			setBackgroundColor(Util.getColorFromStringWithOpacity(action.getBackgroundColor(), action.getBackgroundOpacity()));
		}
		
		// create layout parameters for the background (is already scaled)
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(popupw, popuph);
		// The reader offsets are added unscaled to the scaled popup position, e.g. popupx 150 with
		// offsetX 40 gives a left margin of 190.
		lp.setMargins((int)(popupx + ReaderApplication.offsetX), (int)(popupy + ReaderApplication.offsetY), 0, 0);

		// add the TMWeboverlayWebview to the containerlayout and add it as a new view to the super (this) class 
		addView(wv.getLayout(), lp);
		
		// Added last so it is drawn above the web layout and gets touches first.
		addView(closeview);
		
		// and set the container as the final layout.
		this.setLayoutParams(containerparams);
		
		// analytics
		Analytics.trackPageView(false, new String[] {"weboverlay", action.getAnalyticsName().equals("") ? action.getUrl() : action.getAnalyticsName()});

		// touch listener to prevent article from scrolling
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				TMLog.ed(getClass(),"setOnTouchListener");
				// stop parent scrolling while scrolling child
				scrollview.requestDisallowInterceptTouchEvent(true);
				
				// a tap on the background closes the overlay
				if (event.getAction()==MotionEvent.ACTION_UP){ 
			        closeview.performClick();
			    }

				return true;
			}           
		});
		
	}
	
	/**
	 * Does nothing if no webview was created.
	 */
	public void cleanup() {
		
		if(wv != null){
			// clear the webview so that there is no more data/video playing
			wv.loadUrl("about:blank");
		}
		
	}
	
}
