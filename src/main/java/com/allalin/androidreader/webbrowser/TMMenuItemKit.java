/*
 * Enables or disables a menu item and shows the state through icon alpha: 255 when enabled, 80 of
 * 255 when disabled; the item must have an icon.
 */
package com.allalin.androidreader.webbrowser;

import android.view.MenuItem;

public
final
class TMMenuItemKit {

    private
    TMMenuItemKit() {
    }

    public static
    void setEnabled(MenuItem aMenuItem, boolean aEnabled) {
        aMenuItem.setEnabled(aEnabled);
        if (aEnabled) {
            aMenuItem.getIcon().setAlpha(255);
        } else {
            aMenuItem.getIcon().setAlpha(80);
        }
    }
}
