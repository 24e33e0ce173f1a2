package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.core.PageImageView;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.KioskLocation;

import org.apache.commons.io.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/** Test helper: starts the reader as the kiosk does, lets time pass and drags a finger. */
class Phone {

	/** The sample publication: an issue of the platform stand-in. */
	static final File SAMPLE = new File("stubs/platform/data/sample/publication");

	/** Opens the sample as the kiosk opens a downloaded issue: from <files>/sample/publication/. */
	static ActivityController<TwixlReaderAndroidActivity> startReader() throws Exception {
		// like a phone, it plays any media file (the sample's last article has background music)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The kiosk expects a downloaded issue under <root>/<identifier>/<fileType>/.
		FileUtils.copyDirectory(SAMPLE, new File(KioskLocation.getKioskRootFolder(), "sample/publication"));
		Product sample = new Product();
		sample.setIdentifier("sample");
		sample.setFileType("publication");
		Activity kiosk = Robolectric.buildActivity(Activity.class).setup().get();
		new DownloadHandler(kiosk, true).readPublication(sample);
		// The reader is started with the intent the kiosk would have started.
		Intent next = shadowOf(kiosk).getNextStartedActivity();
		ActivityController<TwixlReaderAndroidActivity> reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, next).setup();
		pass(reader.get(), 2000);
		return reader;
	}

	/** Lets the main looper, background tasks and drawing run for a while. */
	static void pass(Activity activity, long ms) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// createBitmap rejects a zero size, which the decor view has before its first layout.
		Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		// Time goes in 50 ms steps and rounds up: 120 ms makes three steps, 150 ms.
		for (long left = ms; left > 0; left -= 50) {
			// The real sleep lets background threads work while the looper's clock moves on by the
			// same 50 ms.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.draw(new Canvas(frame));
		}
	}

	static void drag(Activity activity, float x1, float y1, float x2, float y2) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(activity, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Ten even moves: from 700 to 100 each step goes 60 pixels.
			touch(activity, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(activity, down, MotionEvent.ACTION_UP, x2, y2);
		pass(activity, 1500);
	}

	private static void touch(Activity activity, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
		// Idling after each event runs what it posted before the next event arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page image that shows the given page of the given article. */
	static PageImageView pageImage(TwixlReaderAndroidActivity reader, int article, int page) {
		ViewGroup pages = (ViewGroup) reader.getScrollView(article).getChildAt(0);
		for (int i = 0; i < pages.getChildCount(); i++) {
			// Page views are tagged with their page number as an Integer; null if no view shows
			// that page.
			if (pages.getChildAt(i) instanceof PageImageView && Integer.valueOf(page).equals(pages.getChildAt(i).getTag())) {
				return (PageImageView) pages.getChildAt(i);
			}
		}
		return null;
	}
}
