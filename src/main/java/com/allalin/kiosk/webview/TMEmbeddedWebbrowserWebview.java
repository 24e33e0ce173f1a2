/*
 * A WebView for the embedded browser screen that builds its own container. init inflates
 * html5_layout into an outer frame, places itself in that layout's main_content frame, applies
 * settings and clients, loads the given URL and sizes itself below the top bar. The context must
 * be a UIEmbeddedWebbrowserActivity, since init casts it. Its WebViewClient hands mailto,
 * tel/callto, URLs carrying the external-browser marker, and fb/facebook links to other apps, and
 * greys out the optional back, forward and refresh buttons while a page loads. Its chrome client
 * supplies a video loading view, copies page titles to the activity and a title view, and denies
 * geolocation.
 */
package com.allalin.kiosk.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.kiosk.R;

@SuppressLint("NewApi")
public class TMEmbeddedWebbrowserWebview extends WebView {

    public String EXTERNAL_BROWSER_STRING = "tp-open-in-device-browser=1";
    UIEmbeddedWebbrowserActivity mActivity;
    @SuppressWarnings("unused")
    private int currentScrollX;
    @SuppressWarnings("unused")
    private int currentScrollY;
    private GestureDetector gestureDetector;
    private Context mContext;
    private Webviewer mWebviewModel;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mCustomView;
    private FrameLayout mLayout;
    private String mUrl;
    private int POPUP_SPEED = 300;
    private MyWebChromeClient mWebChromeClient;
    public MyWebChromeClient mFullscreenWebChromeClient;
    /**
     * The navigation buttons are set only by the six-argument constructor. The layout constructors
     * leave them null, hence the null checks in the page callbacks.
     */
    private ImageButton bNext,
            bGoBack,
            bRefresh;

    /**
     * Runs no init, so no model, container, clients or URL are set up.
     */
    public TMEmbeddedWebbrowserWebview(Context context) {
        super(context);

    }

    /**
     * Used when inflated from layout: it gets a fresh default Webviewer and no URL, so nothing is
     * loaded here.
     */
    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebviewModel = new Webviewer();
        init(context, (UIEmbeddedWebbrowserActivity) context);
    }

    public TMEmbeddedWebbrowserWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mWebviewModel = new Webviewer();
        init(context, (UIEmbeddedWebbrowserActivity) context);
    }

    /**
     * The URL given here is loaded during init, after the clients are installed.
     */
    public TMEmbeddedWebbrowserWebview(Context context, Webviewer mWebviewModel, String url, ImageButton bNext,
                                       ImageButton bGoBack, ImageButton bRefresh) {
        super(context);

        this.mWebviewModel = mWebviewModel;
        this.mUrl = url;
        this.bNext = bNext;
        this.bGoBack = bGoBack;
        this.bRefresh = bRefresh;
        init(context, (UIEmbeddedWebbrowserActivity) context);

    }

    @SuppressWarnings("deprecation")
    private void init(Context context, UIEmbeddedWebbrowserActivity activity) {
        TMLog.ed(getClass(), "init");
        mContext = context;
        mActivity = (UIEmbeddedWebbrowserActivity) mContext;

        mLayout = new FrameLayout(mContext);

        FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(mActivity)
                .inflate(R.layout.html5_layout, null);

        FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        int bottomMargin = 0;

        // On phones the content frame keeps a bottom margin the height of the toolbar; on tablets
        // it gets none.
        if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
            bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        }
        layoutParams.setMargins(0, 0, 0, bottomMargin);

        mLayout.addView(mBrowserFrameLayout, layoutParams);
        // initWebSettings and initWebviewClient each install a client. The chrome client set just
        // below and the WebViewClient set further down replace them, since a WebView holds only
        // one of each.
        initWebSettings();
        initWebviewClient();
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        // After this the view is a child of the inflated layout, which sits in mLayout, the frame
        // getLayout returns.
        mContentView.addView(this);

        getSettings().setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TMLog.ed(getClass(), "shouldOverrideUrlLoading");
                // Asset webkit URLs fall through to the final return true, so the WebView does not
                // load them.
                if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {

                } else if (url.startsWith("mailto:")) {
                    ActivityLauncher.launchMail(mActivity, url);
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                    ActivityLauncher.launchCall(mActivity, url);
                    return true;
                } else if (url.contains(UIWebview.EXTERNAL_BROWSER_STRING)) {

                    ActivityLauncher.launchBrowser(mActivity, url);
                    return true;
                } else {

                    // Facebook links are handed to the Facebook app
                    try {
                        Uri uri = Uri.parse(url);
                        // Schemes are compared ignoring case. A URL with no scheme makes getScheme
                        // return null, and the resulting exception is caught and logged before the
                        // URL is loaded normally.
                        if (uri.getScheme().equalsIgnoreCase("fb") || uri.getScheme().equalsIgnoreCase("facebook")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            return true;
                        }
                    } catch (Exception ex) {
                        TMLog.e(getClass(), ex);
                    }

                    view.loadUrl(url);
                    return false;
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                TMLog.ed(getClass(), "onPageStarted");
                // All three buttons stay disabled while a page loads and are re-enabled from the
                // history state in onPageFinished.
                if (bGoBack != null)
                    bGoBack.setEnabled(false);
                if (bNext != null)
                    bNext.setEnabled(false);
                if (bRefresh != null)
                    bRefresh.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TMLog.ed(getClass(), "onPageFinished");
                if (bGoBack != null)
                    bGoBack.setEnabled(view.canGoBack());
                if (bNext != null)
                    bNext.setEnabled(view.canGoForward());
                if (bRefresh != null)
                    bRefresh.setEnabled(true);
            }
        });

        // load the webview url (a view from a layout has none)
        if (mUrl != null) {
            // The stored URL is passed through TMFile.getWebviewUrl, and the result is what gets
            // loaded.
            String new_url = TMFile.getWebviewUrl(mUrl);
            this.loadUrl(new_url);
        }

        int topbarHeight = UITopbar.getHeight(mActivity);

        // Width is the full app width. Height is the app height minus the top bar, offset by a top
        // margin of the same size: a 1920 px height with a 144 px bar gives 1776 px starting at y
        // = 144.
        FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams((int) ReaderApplication.width,
                (int) ReaderApplication.height - topbarHeight);
        webview_lp.setMargins(0, topbarHeight, 0, 0);

        // Place the webview below the top bar
        this.setLayoutParams(webview_lp);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebviewClient() {
        TMLog.ed(getClass(), "initWebviewClient");
        // Unlike the client installed in init, this one matches fb and facebook case-sensitively
        // and loads every other URL with no special handling of mail, call or external links.
        setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Facebook links are handed to the Facebook app
                try {
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mActivity.startActivity(intent);
                        return false;
                    }

                } catch (Exception ex) {
                    TMLog.e(getClass(), ex);
                }

                view.loadUrl(url);
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initOnTouchListener() {
        TMLog.ed(getClass(), "initOnTouchListener");
        // The gesture detector is built only when the model allows user interaction; otherwise
        // gestureDetector stays null.
        if (mWebviewModel.isUserInteractionAllowed()) {

            gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // consume scrolls past the left or top edge
                    if ((currentScrollX == 0 && distanceX < 0) || (currentScrollY == 0 && distanceY < 0))
                        return true;
                    return false;
                }
            });
        }
    }

    /**
     * Initializes the web settings
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void initWebSettings() {
        WebSettings webSettings = this.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        // File URLs may be loaded, but scripts in them are not granted access to content from any
        // origin.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);
        // Together with automatic window opening, this lets page scripts request new windows
        // through the chrome client.
        webSettings.setSupportMultipleWindows(true);


        // Remote debugging of page contents is enabled only on API 19 and later, and only in
        // debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }

        setWebChromeClient(new MyWebChromeClient());
        if (mWebviewModel.isScaleToFit()) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TMLog.ed(getClass(), "onKeyDown");
        // Back first dismisses a custom view through its callback, then steps back in page history
        // when there is no custom view. Any other key, or back with nothing to undo, goes to
        // WebView, and an exception there is reported as unhandled (false).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                return true;
            } else if (mCustomView == null && canGoBack()) {
                goBack();
                return true;
            }
        }
        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            return false;
        }
    }

    public void unloadWebview() {
        TMLog.ed(getClass(), "unloadWebview");
        // Clearing the view and loading about:blank replaces the current page, so it no longer
        // shows or runs its scripts.
        clearView();
        loadUrl("about:blank");
    }

    private class MyWebChromeClient extends WebChromeClient {

        private Surface mHolder;
        private LinearLayout mVideoProgressView;

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            TMLog.ed(getClass(), "getVideoLoadingProgressView");
            // The progress view is inflated once, and the same instance is returned on every later
            // call.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.html5_video_loading_progres, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            TMLog.ed(getClass(), "onReceivedTitle");
            ((Activity) mContext).setTitle(title);

            // mLayout's parent is cast to RelativeLayout. It is null before mLayout is attached,
            // and then only the activity title changes.
            RelativeLayout rlWebviewRoot = (RelativeLayout) TMEmbeddedWebbrowserWebview.this.getLayout().getParent();
            if (rlWebviewRoot != null) {
                TextView tvPageTitle = (TextView) rlWebviewRoot.findViewById(R.id.tvWebviewTitle);
                if (tvPageTitle != null) {
                    tvPageTitle.setText(title);
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            TMLog.ed(getClass(), "onGeolocationPermissionShowPrompt");
            // the app holds no location permission: no page is given the location
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning false leaves the message unhandled, so the WebView's default console
            // logging still applies.
            TMLog.ed(getClass(), "onConsoleMessage");
            return false;
        }

    }
}
