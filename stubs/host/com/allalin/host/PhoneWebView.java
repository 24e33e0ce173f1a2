// The start's host, not part of the app: the phone's web engine, as far as the host plays it. A
// WebView's page load reads the page (http and file addresses as they are, file:///android_asset/
// from the app's assets) on a thread of its own and tells the WebView's clients as a phone's
// engine does: onPageStarted, then onReceivedTitle with the page's <title> (or onReceivedError),
// then onPageFinished. It keeps the back/forward history, reloads and stops. It draws no page.
package com.allalin.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
  static final String ASSETS = "file:///android_asset/";
  static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  @RealObject WebView view;
  final List<String> history = new ArrayList<>();
  int index = -1;
  /** Counts the loads; a load that is no longer the latest one (stopped, or followed by another) tells nothing. */
  int loads;
  boolean loading;
  final Handler main = new Handler(Looper.getMainLooper());

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    while (history.size() > index + 1) history.remove(history.size() - 1);
    history.add(url);
    index++;
    load(url);
  }

  @Implementation
  @Override
  protected boolean canGoBack() {
    return index > 0;
  }

  @Implementation
  @Override
  protected boolean canGoForward() {
    return index < history.size() - 1;
  }

  @Implementation
  @Override
  protected void goBack() {
    if (canGoBack()) load(history.get(--index));
  }

  @Implementation
  @Override
  protected void goForward() {
    if (canGoForward()) load(history.get(++index));
  }

  @Implementation
  @Override
  protected void reload() {
    if (index >= 0) load(history.get(index));
  }

  @Implementation
  @Override
  protected String getUrl() {
    return index >= 0 ? history.get(index) : null;
  }

  @Implementation
  protected void stopLoading() {
    if (!loading) return;
    loads++;
    loading = false;
    if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, getUrl());
  }

  void load(String url) {
    int load = ++loads;
    loading = true;
    if (getWebViewClient() != null) getWebViewClient().onPageStarted(view, url, null);
    new Thread(() -> {
      String title = null, error = null;
      try (InputStream in = url.startsWith(ASSETS) ? view.getContext().getAssets().open(url.substring(ASSETS.length())) : new URL(url).openStream()) {
        Matcher m = TITLE.matcher(IOUtils.toString(in, "UTF-8"));
        title = m.find() ? m.group(1).trim() : url;
      } catch (Exception e) {
        error = e.toString();
      }
      String t = title, err = error;
      main.post(() -> finished(load, url, t, err));
    }).start();
  }

  void finished(int load, String url, String title, String error) {
    if (load != loads) return;
    loading = false;
    WebViewClient client = getWebViewClient();
    if (error != null && client != null) client.onReceivedError(view, request(url), failure(error));
    if (error == null && getWebChromeClient() != null) getWebChromeClient().onReceivedTitle(view, title);
    if (client != null) client.onPageFinished(view, url);
  }

  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
  }

  static WebResourceError failure(String description) {
    return new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      public CharSequence getDescription() { return description; }
      public String toString() { return description; }
    };
  }
}
