package com.allalin.androidreader.webbrowser;

/**
 * Callbacks from TMWebBrowserView to its host, always called on the main thread.
 */
public interface TMCallbackWebView {

  void onReceivedTitle(String aTitle);

  void onStartLoading();

  void onFinishedLoading();

  /**
   * aError is a message text, not an error code.
   */
  void onError(String aError);
}
