package com.allalin.kiosk;

import android.app.Activity;

import com.allalin.androidreader.ReaderApplication;

import java.io.File;

/**
 * Where the kiosk keeps its issues: each in <root>/<identifier>/, with its publication in publication/
 * (where the reader's FileLocator opens a kiosk issue) and its cover in thumbnails/.
 */
public class KioskLocation {

	/** The kiosk's activity, once it has started. */
	public static Activity kioskActivityActivity;

	/**
	 * @return the app's external files folder, the one FileLocator reads kiosk issues from
	 */
	public static File getKioskRootFolder() {
		// getExternalFilesDir(null) returns null when shared storage is unavailable, and then
		// there is no kiosk root folder.
		return ReaderApplication.getAppContext().getExternalFilesDir(null);
	}
}
