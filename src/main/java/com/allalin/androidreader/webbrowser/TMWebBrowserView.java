/*
 * Configures a WebView in init, which both constructors call. One WebViewClient handles page
 * events and link routing, and one chrome client handles window, geolocation, console and title
 * events. Every event meant for the host is posted to the main thread with Needle and reaches
 * webViewCallback only if that field is non-null when the post runs, so the host may assign it
 * after construction.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;

import needle.Needle;

/**
 * WebView that reports its loading state and title to a callback
 * and hands non-HTTP(S) links to other apps.
 */
public
final
class TMWebBrowserView extends WebView {

  private Context mContext;
  private TMWebBrowserChromeClient mWebChromeClient;
  public TMCallbackWebView webViewCallback;

  /**
   * @param aContext app context
   */
  public
  TMWebBrowserView(final Context aContext) {
    // Passing null attributes leaves every attribute at its default.
    super(aContext, null);
    init(aContext);
  }

  /**
   * @param aContext app context
   * @param aAttrs   xml attributes
   */
  public
  TMWebBrowserView(final Context aContext, final AttributeSet aAttrs) {
    // R.attr.webViewStyle serves as the default style attribute when the view is inflated.
    super(aContext, aAttrs, R.attr.webViewStyle);
    init(aContext);
  }

  /**
   * Calling it again replaces both clients and reapplies all settings.
   */
  public
  void init(final Context aContext) {
    mContext = aContext;

    setWebViewClient(new WebViewClient() {

      @Override
      public
      void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Posted with Needle to the main thread; the callback is null-checked when the runnable
        // runs.
        Needle.onMainThread().execute(new Runnable() {
          @Override
          public
          void run() {
            if (webViewCallback != null) webViewCallback.onStartLoading();
          }
        });
      }

      @Override
      public
      void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Needle.onMainThread().execute(new Runnable() {
          @Override
          public
          void run() {
            if (webViewCallback != null) webViewCallback.onFinishedLoading();
          }
        });
      }

       @Override
      public
       void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
         // This overload is called only on API 23 and later, and for failures of any resource,
         // such as an image or iframe, not only the main page, so onError may fire while the page
         // itself is still loading.
         super.onReceivedError(view, request, error);

         Needle.onMainThread().execute(new Runnable() {
           @Override
           public
           void run() {
             if (webViewCallback != null) webViewCallback.onError(error.toString());
           }
         });
       }

      @Override
      public
      boolean shouldOverrideUrlLoading(final WebView aWebView, final String aUrl) {

        // False lets the WebView load the URL itself; true means this code handled it.
        boolean mReturn = false;
        Uri mUri = Uri.parse(aUrl);
        // HTTP/HTTPS URLs stay in this WebView

        if (!mUri.getScheme().equalsIgnoreCase("http") &&
            !mUri.getScheme().equalsIgnoreCase("https")) {

          if (mUri.getScheme().equalsIgnoreCase("mailto")) {
            // mailto links go to ActivityLauncher and are not loaded in the view.
            ActivityLauncher.launchMail(mContext, aUrl);
            // Allows for "mailto://" to open an email client
            mReturn = true;
          } else {
            // Allow other schemes to launch other intents (e.g. "market://"
            try {
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
              // NEW_TASK allows starting from a Context that is not an Activity.
              i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
              mContext.startActivity(i);
            } catch (Exception e) {
              TMLog.e(getClass(), e);
            }
            // True even when no app handles the scheme and the exception is only logged, so the
            // WebView never tries to load the URL.
            mReturn = true;
          }
        }

        return mReturn;
      }
    });

    WebSettings webSettings = getSettings();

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

    // File URLs get no cross-origin access to other file URLs or to other origins.
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setDatabaseEnabled(true);
    // Without multiple-window support, the chrome client's onCreateWindow is never called.
    webSettings.setSupportMultipleWindows(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus(View.FOCUS_DOWN);

    // Remote content debugging is turned on only in debuggable builds on KitKat and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        (aContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      setWebContentsDebuggingEnabled(true);
    }

    // Set webview chrome client
    mWebChromeClient = new TMWebBrowserChromeClient();
    setWebChromeClient(mWebChromeClient);
  }


  public
  class TMWebBrowserChromeClient extends WebChromeClient {

    @Override
    public
    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // The app holds no location permission: no page is given the device location.
      callback.invoke(origin, false, false);
    }

    @Override
    public
    boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      // False keeps the default handling of console messages.
      return false;
    }

    @Override
    public
    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      // A link that targets a new window opens in this view; no window is created.
      String url = view.getHitTestResult().getExtra();
      // The URL comes from the latest hit test, and nothing loads when it holds none. Returning
      // false hands no window back through resultMsg.
      if (url != null) view.loadUrl(url);
      return false;
    }

    @Override
    public
    void onReceivedTitle(final WebView aWebview, final String title) {
      // The title is forwarded on the main thread and the callback is null-checked when the
      // runnable runs.
      Needle.onMainThread().execute(new Runnable() {
        @Override
        public
        void run() {
          if (webViewCallback != null) webViewCallback.onReceivedTitle(title);
        }
      });
    }
  }
}
