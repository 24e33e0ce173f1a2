/*
 * Chooses where the app starts from the settings that ReaderApplication loaded. The build type
 * picks the publication type, which is stored in ReaderApplication.appType. A kiosk build goes
 * straight to KioskActivity. Any other known type first needs a publication file and then opens a
 * magazine or a single issue. Every error path shows an error screen and returns without calling
 * finish().
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.kiosk.KioskActivity;

/**
 * The launcher: decides from the app's settings where the app starts.
 */
public class LandingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TMLog.ed(getClass(), "onCreate");

		// Null means ReaderApplication.loadSettings could not read or parse the settings file.
		if (ReaderApplication.properties == null) {
			ActivityLauncher.launchError(this, getString(R.string.settingsnotfound));
			return;
		}

		String buildType = PlistProperties.getBuildType();
		// The match ignores case, so "Magazine" and "MAGAZINE" both pick the magazine type.
		if (buildType.equalsIgnoreCase("magazine")) {
			ReaderApplication.appType = Publication.Type.magazine;
		} else if (buildType.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;
		} else if (buildType.equalsIgnoreCase("kiosk")) {
			// the kiosk's issues come from the platform
			ReaderApplication.appType = Publication.Type.kiosk;
			startActivity(new Intent(this, KioskActivity.class));
			finish();
			return;
		} else {
			ActivityLauncher.launchError(this, getString(R.string.unknownapptype) + " " + buildType);
			return;
		}

		// This check reads the appType set just above, so it has to come after it.
		if (!hasPublication()) {
			ActivityLauncher.launchError(this, getString(R.string.nopublicationfound));
			return;
		}

		if (ReaderApplication.appType == Publication.Type.magazine) {
			ActivityLauncher.launchMagazineIssue(this);
		} else {
			ActivityLauncher.launchSingleIssue(this);
		}
		finish();
	}

	/**
	 * Whether any publication file is there: in the assets for a magazine app, else in the app's files.
	 */
	private boolean hasPublication() {
		for (PublicationUtil.XmlTypes type : PublicationUtil.XmlTypes.values()) {
			// A magazine looks in the assets under "magazine/". Other types ask FileLocator, and
			// the first XML type whose file exists is enough.
			if (ReaderApplication.appType == Publication.Type.magazine
					? TMFile.assetExists(getAssets(), "magazine/" + type.filename())
					: FileLocator.getPathForUrl(type.filename(), this, 0, 0, 0, false).exists()) {
				return true;
			}
		}
		return false;
	}
}
