package com.allalin.androidreader.webbrowser;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Drawable toolbox similar to UIKit.
 *
 */
public
final
class TMDrawableKit {

  /**
   * Static helpers only; the class is never instantiated.
   */
  private
  TMDrawableKit() {
  }

  /**
   * Sets the tint color of a drawable.
   *
   * @param aDrawable the drawable to apply tint color on
   * @param aColor the color to use
   */
  public static
  void setTintColor(final Drawable aDrawable, final int aColor) {
    // MULTIPLY keeps the icon's shading: white areas take the full colour, darker areas stay
    // darker, and transparent areas stay transparent.
    aDrawable.setColorFilter(new PorterDuffColorFilter(aColor, PorterDuff.Mode.MULTIPLY));
  }

  public static void setTintColorSrcIn(final Drawable aDrawable, final int aColor) {
    // SRC_IN paints every visible pixel in the flat colour and keeps only the drawable's alpha.
    aDrawable.setColorFilter(new PorterDuffColorFilter(aColor, PorterDuff.Mode.SRC_IN));
  }

  /**
   * Sets the tint color of a progress drawable.
   *
   * @param aDrawable the progress drawable to apply tint color on
   * @param aColor the color to use
   */
  public static
  void setProgressTintColor(final Drawable aDrawable, final int aColor) {
    aDrawable.setColorFilter(new PorterDuffColorFilter(aColor, PorterDuff.Mode.SRC_IN));
  }
}
