package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStartTest {

	@Test
	public void startsTheReaderOnTheBundledPublication() throws Exception {
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(TwixlReaderAndroidActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("magazine", next.getStringExtra("appType"));

		TwixlReaderAndroidActivity reader = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, next).setup().get();
		for (int i = 0; i < 500 && reader.adapter == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(reader.adapter);
		assertEquals(2, TwixlReaderAndroidActivity.articles.size());
		assertEquals(View.GONE, reader.findViewById(R.id.ivSplashScreen).getVisibility());
	}
}
