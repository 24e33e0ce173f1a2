package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		ReaderApplication.reset();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		reader.doArticleAndPageLink(2, 1, true);
		Phone.pass(reader, 1500);
		MultistateViewFlipper vf = (MultistateViewFlipper) reader.getInteractiveContainer().findViewById(3);
		System.out.println("SCRATCH slide " + vf.getTag(R.id.currentslide));
		Phone.drag(reader, 153, 1025, 153, 1025);
		System.out.println("SCRATCH slide " + vf.getTag(R.id.currentslide));
		Phone.drag(reader, 411, 1025, 411, 1025);
		System.out.println("SCRATCH slide " + vf.getTag(R.id.currentslide));
		Phone.drag(reader, 668, 1025, 668, 1025);
		System.out.println("SCRATCH slide " + vf.getTag(R.id.currentslide));
		Phone.drag(reader, 600, 515, 100, 515);
		System.out.println("SCRATCH slide " + vf.getTag(R.id.currentslide) + " article " + ReaderApplication.currentArticle);
	}
}
