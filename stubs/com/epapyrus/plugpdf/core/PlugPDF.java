/*
 * Stand-in for the PlugPDF SDK (a PDF renderer that is not served): the SDK's entry point.
 * No licence key is accepted here, so init always throws InvalidLicense; the callers catch it
 * and go on, and the documents still open and render through PDFBox.
 */
package com.epapyrus.plugpdf.core;

import android.content.Context;
import android.util.Log;

public class PlugPDF {

    private static final String TAG = "PlugPDF";
    private static boolean updateCheckEnabled = true;

    /**
     * Checks the licence key. The stand-in has no way to accept a key, so every key is refused.
     */
    public static void init(Context context, String key) throws PlugPDFException.InvalidLicense {
        Log.w(TAG, "init: licence key refused");
        throw new PlugPDFException.InvalidLicense("PlugPDF licence key is not valid");
    }

    /**
     * There is nothing to check for updates; the setting is only kept.
     */
    public static void setUpdateCheckEnabled(boolean enabled) {
        updateCheckEnabled = enabled;
        Log.d(TAG, "setUpdateCheckEnabled: " + enabled);
    }
}
