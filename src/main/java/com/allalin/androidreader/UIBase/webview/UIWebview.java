package com.allalin.androidreader.UIBase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.TpLinkUtil;

@SuppressLint("NewApi")
public class UIWebview extends WebView{
	
	/**
	 * Both markers match anywhere in the URL. The device-browser marker is checked first, so a URL
	 * with both opens in the device browser.
	 */
	public static String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
	public static String WEB_BROWSER_STRING      = "tp-open-in-web-browser=1";
	
	private RelativeLayout interactiveContainer;
	private Context mContext;
	private View mCustomView;
	private MyWebChromeClient mWebChromeClient;
	private ScrollView mScrollview;
	private Webviewer mWebviewModel;
	private FrameLayout mLayout;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	TwixlReaderAndroidActivity mActivity;

	/**
	 * This constructor skips init, so no layout, settings, clients or page are set up.
	 */
	public UIWebview(Context context) {
		super(context);
	}
	
	// constructor's chaining
	public UIWebview(Context context, Webviewer webview, RelativeLayout container, FrameLayout customviewcontainer) {
		super(context);
		mWebviewModel = webview;
		mCustomViewContainer = customviewcontainer; 
		this.init(context, (TwixlReaderAndroidActivity)context, container);
	}
	
	public UIWebview(Context context, AttributeSet attrs, Webviewer webview, RelativeLayout container, FrameLayout customviewcontainer) {
		super(context, attrs);
		mWebviewModel = webview;
		mCustomViewContainer = customviewcontainer;
		this.init(context, (TwixlReaderAndroidActivity)context, container);
	}
	
	public UIWebview(Context context, AttributeSet attrs, int defStyle, Webviewer webview, RelativeLayout container, FrameLayout customviewcontainer) {
		super(context, attrs, defStyle);
		mWebviewModel = webview;
		mCustomViewContainer = customviewcontainer;
		this.init(context, (TwixlReaderAndroidActivity)context, container);
	}
	
	private void init(Context context, TwixlReaderAndroidActivity act, RelativeLayout container) {
		TMLog.ed(getClass(),"init");
		mContext = context;
		// Must be set before initWebSettings, which uses the activity for the GPS check and the
		// debuggable flag.
		mActivity = (TwixlReaderAndroidActivity)context;
		interactiveContainer = container;
		
		// get current scrollview we need to drop all touch handling on webviews so the scrollview won't scroll and give child views control over the touch events
		// the scrollview needs not to intercept and we really need a reference to the scrollview, because adding/removing views messes with the VERY sensitive 
		// touch sensitivity of the scrollview
		mScrollview = act.getScrollView(ReaderApplication.currentArticle);
		
		mLayout = new FrameLayout(context);
		FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.html5_layout, null);
		FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		mLayout.addView(mBrowserFrameLayout, layoutParams);
		
		// Runs before the chrome client below: initWebSettings may install a geolocation-only
		// chrome client, which MyWebChromeClient then replaces. Swapping the order would lose
		// full-screen video handling.
		initWebSettings();
				
		// chrome client, handles stuff that the regular webview does not
		mWebChromeClient = new MyWebChromeClient();
		this.setWebChromeClient(mWebChromeClient);
		
		// add the webview to the contentview frame layout
		mContentView.addView(this);
	
		// get correct url for this webviewer object, we have different kind of sources 
		String newUrl = TMFile.getWebviewUrl(mWebviewModel.getUrl());
		
		// only start loading if connection is allowed or is available
		if(!act.connectionNeededUrl(newUrl) || Util.hasNetworkConnection(act)) {
			
			// Id in 0..999999. It ties this view to visibleloadings and to its progress ring tag
			// "webview" + id.
			this.setId((int) (Math.random() * 1000000));
			// set coordinates as tag, so we can reference it in onPageStarted
			this.setTag(mWebviewModel.getY());					
			// onPageStarted shows a ring only for ids in this list.
			act.visibleloadings.add(this.getId());
			// load the url
			this.loadUrl(newUrl);
			
			// start with cookie sync
			CookieSyncManager.createInstance(act);
			CookieSyncManager.getInstance().startSync();
	
			// added this to track if first time loaded is complete, then we can use the inline webviewer technique for anchors
			mWebviewModel.setFirsttimeloadedcomplete( false );
			
			// this are event handlers for the webviewClient
			this.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					TMLog.ed(getClass(),"shouldOverrideUrlLoading");
					
					if(url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
						
						// internal webkit asset urls are swallowed
						return true;
					}
					
					// special trigger, good for upsells
					if(url.endsWith(".pdf")) {
						// Only spaces are encoded. The match is case-sensitive and must be at the
						// very end, so ".PDF" or a query after ".pdf" falls through.
						PdfUtil.handlePdf(mActivity, url.replace(" ", "%20"));
						return true;
					}
					
					// tp-open-in-device-browser=1 
					// tp-open-in-web-browser=1
					if (url.contains (EXTERNAL_BROWSER_STRING)) {
						ActivityLauncher.launchBrowser(mActivity, url);
						return true;
					}
					
					if(url.contains(WEB_BROWSER_STRING) ) {
						mActivity.doWeblink(url);
						return true;
					}
					
					// TP links
						if (TpLinkUtil.tpLinkDetect(mActivity, url)) {
							return true;
						}
					
					// facebook deeplinks are handed to the system
					try {
						// A URL without a scheme gives a null scheme; the resulting exception is
						// logged and the link falls through to the rules below.
						Uri uri = Uri.parse(url);
						if(uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
							
							// in case of a deeplink from facebook oauth -> redirect to native libs
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(intent);
							// Returning false also lets this WebView load the URL after the intent
							// starts.
							return false;
						}
					} catch (Exception e) {
						TMLog.e(getClass(),e);
					}
					
					// always open link inline
					if(mWebviewModel.isOpenLinksInline()) {
						// Inline mode: mail and phone links go to apps, everything else loads
						// here.
						if(url.startsWith("mailto:")) {
							
							ActivityLauncher.launchMail(mActivity, url);
							return true;
							
						} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
							
							ActivityLauncher.launchCall(mActivity, url);
							return true;
							
						} else {
							
							// load the link in this webview
							view.loadUrl(url);
							
							// sync cookies, we miss the HTTP_ONLY cookies and none of the android versions really support accept third party cookies
							CookieSyncManager.getInstance().sync();
							
							return true;
												
						}

					} else {	
						
						// once the first page has loaded, links open in the inline webviewer
						if (mWebviewModel.isFirsttimeloadedcomplete()) { 
							
							loadInlineWebviewer(mActivity, url);
							return true; 
							
						} else {
							// before the first load is complete, load the link in this webview
							loadUrl(url);
							return true;
						}
						
					}
  				}
				
				@Override
				public void onPageFinished(WebView view, String url ) {
					
					TMLog.ed(getClass(),"onPageFinished");
					
					// Set on every finished page, including the blank page loaded on detach or
					// unload.
					mWebviewModel.setFirsttimeloadedcomplete( true );//first time loaded complete for inline webviewer = true
					
					// onPageStarted runs for each navigation and may add several rings with the
					// same tag, so all of them are removed. After a removal the next child shifts
					// into slot i: with tagged children at 2 and 3, removing 2 moves 3 to 2, and
					// i-- makes the loop check slot 2 again.
					for(int i = 0; i < interactiveContainer.getChildCount(); i++) {
					
						View v = interactiveContainer.getChildAt(i);
						if(v.getTag() != null && v.getTag().equals("webview" + view.getId())) {
							
							interactiveContainer.removeView(v);
							// removing a child makes the array go down by one so we need to decrement the loop index counter
							i--;
							
						}
					
					}
					
					// remove progress ring
					interactiveContainer.removeView(interactiveContainer.findViewWithTag("webview" + view.getId()));
		    		    		
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {	
					
					TMLog.ed(getClass(),"onPageStarted");
					
					// get the data for presenting the progress ring (which can be disabled when displaying video)
					if(mWebviewModel.isShowLoadingIndicator() && mActivity.visibleloadings.contains(view.getId())) {
						
						// create progressbar relativelayout
						RelativeLayout progresslayout = new RelativeLayout(mActivity);
						progresslayout.setTag("webview" + view.getId());
						ProgressBar pb = new ProgressBar(mActivity);
						
						// position the progress ring in the center of the webviewer
						int webviewerx = (int)Math.round(ReaderApplication.scale * mWebviewModel.getX()); 
						int webviewery = (int)Math.round(ReaderApplication.scale * mWebviewModel.getY());
						int webviewerw = (int)Math.round(ReaderApplication.scale * mWebviewModel.getW());
						int webviewerh = (int)Math.round(ReaderApplication.scale * mWebviewModel.getH());
						// The ring is 20 by 20, so subtracting 10 centres it: x 100 and w 200 give
						// a left margin of 100 + 100 - 10 = 190. w/2 is integer division.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(20,20);
						
						// portrait or landscape variants -> we only have the container to differentiate portrait and landscape, the tag will define if it add nesting for older contents
						
						String tag = interactiveContainer.getTag().toString();
						// The container must carry a tag, or toString throws. "default" and
						// landscape containers add the reader offsets; the three listed tags and
						// portrait containers do not.
						if(tag.equals("llzerointeractive") || tag.equals("lloneinteractive") || tag.equals("lltwointeractive") ) {
						   
						   // nesting not necessary
							lp.setMargins(webviewerw/2 + webviewerx - 10 , webviewerh/2 + webviewery - 10, 0, 0);
							
						} else {
							
							boolean defaultPage = interactiveContainer.getTag().equals("default");
							
							if(defaultPage) {
								// nesting necessary
							   lp.setMargins((int)(ReaderApplication.offsetX + (Math.round(webviewerw/2 + webviewerx - 10))) , (int)(0.0 * ReaderApplication.height + webviewery + (ReaderApplication.offsetY + Math.round(webviewerh/2 - 10))), 0, 0);
							} else if(TwixlReaderAndroidActivity.isPortrait) {
								// nesting not necessary
							   lp.setMargins(Math.round(webviewerw/2 + webviewerx - 10) , (int)(0.0 * ReaderApplication.height + webviewery + Math.round(webviewerh/2 - 10)), 0, 0);
							} else {							   
							   // landscape, offset applied
							lp.setMargins((int)(ReaderApplication.offsetX + (Math.round(webviewerw/2 + webviewerx - 10))) , (int)(0.0 * ReaderApplication.height + webviewery + ( ReaderApplication.offsetY + Math.round(webviewerh/2 - 10))), 0, 0);	
							}
							
						} 
						
						progresslayout.addView(pb, lp);
						interactiveContainer.addView(progresslayout);
										
					}
					
				}
						
			});
			
			if(mWebviewModel.isTransparent()) {
				this.setBackgroundColor(Color.TRANSPARENT);
			} 
			
			// get new scrollview reference
			mScrollview = act.getScrollView(ReaderApplication.currentArticle);
			
			// set scrollbars to visible or not
			this.setVerticalScrollBarEnabled(mWebviewModel.isShowScrollbars());
			this.setHorizontalScrollBarEnabled(mWebviewModel.isShowScrollbars());
			
		}
	}
	
	/**
	 * With interaction allowed the article scroll view is told not to intercept, and returning
	 * true keeps the events for this WebView instead of its child views. Otherwise the scroll view
	 * may take the gesture and scroll the article.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		TMLog.ed(getClass(),"onInterceptTouchEvent");
		

		if(mWebviewModel.isUserInteractionAllowed()) {
			
			if(mScrollview != null) {
				mScrollview.requestDisallowInterceptTouchEvent(true);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Reads mActivity and mWebviewModel, so both must be set first.
	 */
	private void initWebSettings() {
		
		TMLog.ed(getClass(),"initWebSettings");
		WebSettings s = this.getSettings();
		
		// added for the galaxy tab and pinch to zoom functionality
		s.setBuiltInZoomControls(true);
		s.setSupportZoom(true);
		
		// save form data
		s.setSaveFormData(true);
		
		// JS
		s.setJavaScriptEnabled(true);
		
		// setMediaPlaybackRequiresUserGesture exists from API 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// allow playback without a user gesture
			s.setMediaPlaybackRequiresUserGesture(false);
		}
		
		// several API and threaded loading settings
		s.setAllowUniversalAccessFromFileURLs(false);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setAllowContentAccess(true);
		s.setAllowFileAccess(true);
		
		// and stay with the plugin settings, even if this includes video
		s.setPluginState(WebSettings.PluginState.ON);
		
		// database support added
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		
		// handle geolocation, mostly used for the default web based GMaps, instead of the native implementation
		if(DeviceUtil.hasGPSSupport(mActivity)) {
			s.setGeolocationEnabled(true);
			// Replaced by MyWebChromeClient in init, which also denies geolocation.
			this.setWebChromeClient(new WebChromeClient(){
						@Override
						public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
						// the app holds no location permission: no page is given the location
						callback.invoke(origin, false, false);
					}
			});
		}
	
		// storage settings
		s.setDomStorageEnabled(true);
		
		// scale to fit uses the wide viewport and overview mode
		if (mWebviewModel.isScaleToFit()) {
			s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			s.setUseWideViewPort(true);
			s.setLoadWithOverviewMode(true);
		} else {
			s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			s.setUseWideViewPort(false);
			s.setLoadWithOverviewMode(false);
		}
		
		// debugging of web content, in debug builds only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		    // This setting is static and applies to every WebView in the process.
		    WebView.setWebContentsDebuggingEnabled(true);
		}
		
	}
	
	public FrameLayout getLayout() {
		return mLayout;
	}
	
	/**
	 * Indicates if the video is being displayed using a custom view (typically full-screen)
	 * @return true it the video is being displayed using a custom view (typically full-screen)
	 */
	public boolean inCustomView() {
		
		return (mCustomView != null);
		
	}
	
	/**
	 * Does nothing when no custom view is showing.
	 */
	public void hideCustomView() {
		
		mWebChromeClient.onHideCustomView();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		TMLog.ed(getClass(),"onKeyDown");
		boolean retval = true;
		
		try {
			
			// A full-screen video is closed first, then history goes back, and only then does the
			// key reach the default handling. An exception there returns false so the key is left
			// to others.
			if (keyCode == KeyEvent.KEYCODE_BACK) { // Detect HTML5 exit event
			
				if(mCustomViewCallback != null) { // leave the custom view, don't go back
		            
					mCustomViewCallback.onCustomViewHidden();
		            
				}else if ((mCustomView == null) && canGoBack()) { // go back in the webview history
					
					goBack();
					
				} else {
					
					retval = super.onKeyDown(keyCode, event);
				}
		            
			} else { 
				
				retval = super.onKeyDown(keyCode, event);
			}
			
		} catch(Exception e){
			retval = false; // if web view is not active (super.onKeyDown) may yield exception
		}
		return retval;
		
	}
	
	@Override
	public void onDetachedFromWindow (){
		// A later reattach shows a blank page, not the earlier content.
		super.onDetachedFromWindow();
		// attempt to stop audio or video streaming. In some cases, even though the surface view is destroyed, the audio keeps playing. 
		this.loadUrl("about:blank");
	}
	
	public void unloadWebview () {
		
		TMLog.ed(getClass(),"unloadWebview");
		this.loadUrl("about:blank");
	}
	
	
	// only developed for opening links inline
	private void loadInlineWebviewer(TwixlReaderAndroidActivity act, String url ) {
		
		// Does nothing when the URL needs a connection and none exists. Otherwise the embedded
		// browser covers the whole root, the top bar hides, and autoplay stops.
		TMLog.ed(getClass(),"loadInlineWebviewer");
		
		// only start loading if connection is allowed or is available
		if(!act.connectionNeededUrl(url) || Util.hasNetworkConnection(act)) {
			
			if(TwixlReaderAndroidActivity.topbar != null) {
				TwixlReaderAndroidActivity.topbar.hideEverything();
			}
			
			// create embedded webviewer representing this class
			act.mEmbeddedWebview = (UIEmbeddedWebbrowser) LayoutInflater.from(act).inflate(R.layout.embedded_webview, null);
			act.mEmbeddedWebview.attendWebviewer(act, url);
	
			// create the container layout
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)ReaderApplication.width, (int)ReaderApplication.height);
			
			// add and bring to front with layoutparams
			TwixlReaderAndroidActivity.root.addView(act.mEmbeddedWebview, lp);		
			TwixlReaderAndroidActivity.root.bringChildToFront(act.mEmbeddedWebview);
			
			// notifications for other parts of the reader 
			act.EmbeddedWebviewerShown = true;
						
			// stop autoplay
			act.stopAutoPlay();
			
		}
		
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		private LinearLayout mVideoProgressView;
		
		@Override
		public Bitmap getDefaultVideoPoster() {
			return super.getDefaultVideoPoster();
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// view became full-screen, now the webview sits in the background.
			
			TMLog.ed(getClass(),"onShowCustomView");
			
			UIWebview.this.setVisibility(View.GONE);
	        // A second full-screen request while one is showing is refused at once through its
	        // callback.
	        if (mCustomView != null) {
	            callback.onCustomViewHidden();
	            return;
	        }
	        
		    mCustomView = view;

		    UIWebview.this.setVisibility(View.GONE);
		    mCustomViewContainer.setVisibility(View.VISIBLE);
		    mCustomViewContainer.addView(view);
		    
		    // Kept so the back key and onHideCustomView can close the full-screen view.
		    mCustomViewCallback = callback;
		    
		}
		
		@Override
		public void onHideCustomView() {

			TMLog.ed(getClass(),"onHideCustomView");
			
			// The null check makes repeated calls no-ops. The callback is notified before the
			// webview is shown again.
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomViewCallback.onCustomViewHidden();
				mCustomViewCallback = null;
				UIWebview.this.setVisibility(View.VISIBLE);
			}
		
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			
			TMLog.ed(getClass(),"getVideoLoadingProgressView");
			
			// Inflated once and reused for every video.
			if (mVideoProgressView == null) {
			
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = (LinearLayout)inflater.inflate(R.layout.html5_video_loading_progres, null);
			
			}
			
			return mVideoProgressView;   
		}
			
		@Override
		public void onReceivedTitle(WebView view, String title) {
	
			// mContext must be an Activity; the page title becomes the activity title.
			TMLog.ed(getClass(),"onReceivedTitle");
			
			((Activity)mContext).setTitle(title);
		
		}
			
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			
		}
			
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			
			TMLog.ed(getClass(),"onGeolocationPermissionShowPrompt");
				
			// the app holds no location permission: no page is given the location
			callback.invoke(origin, false, false);
		
		}
	
		@Override
		public boolean onConsoleMessage(ConsoleMessage msg) {
			
			TMLog.ed(getClass(),"onConsoleMessage");
			
			// Returning false leaves console messages to the WebView's default handling.
			return false;
		
		}
	}

}
