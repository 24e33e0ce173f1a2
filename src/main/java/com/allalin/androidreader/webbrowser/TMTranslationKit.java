/*
 * Looks up a string resource and, if the lookup fails for any reason, returns "Not found: " plus
 * the numeric id instead of throwing.
 */
package com.allalin.androidreader.webbrowser;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * Translations toolbox similar to UIKit.
 *
 */
public
final
class TMTranslationKit {

  private
  TMTranslationKit() {
  }

  public static
  String translate(Context aContext, @StringRes int aMessageId) {
    try {
      return aContext.getResources().getString(aMessageId);
    } catch (Exception e) {
      return "Not found: " + String.valueOf(aMessageId);
    }
  }

}
