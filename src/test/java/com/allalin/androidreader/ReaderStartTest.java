package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStartTest {

	@Before
	public void freshReader() {
		ReaderApplication.reset();
	}

	@Test
	public void startsTheReaderOnTheBundledPublication() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		assertNotNull(reader.adapter);
		assertEquals(5, TwixlReaderAndroidActivity.articles.size());
		assertEquals(View.GONE, reader.findViewById(R.id.ivSplashScreen).getVisibility());
		assertEquals(0, ReaderApplication.currentArticle);
		assertNotNull(Phone.pageImage(reader, 0, 0).getDrawable());
	}

	@Test
	public void swipesBetweenArticlesAndPagesAndDrawsImageAndPdfPages() throws Exception {
		TwixlReaderAndroidActivity reader = Phone.startReader().get();
		Phone.drag(reader, 700, 700, 100, 700);
		assertEquals(1, ReaderApplication.currentArticle);
		assertNotNull(Phone.pageImage(reader, 1, 0).getDrawable());

		Phone.drag(reader, 400, 1200, 400, 300);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		// the second page of this article is a PDF page
		assertNotNull(Phone.pageImage(reader, 1, 1).getDrawable());

		Phone.drag(reader, 100, 700, 700, 700);
		assertEquals(0, ReaderApplication.currentArticle);
	}

	@Test
	public void turningThePhoneKeepsTheArticleAndPageAndShowsTheOtherOrientation() throws Exception {
		ActivityController<TwixlReaderAndroidActivity> controller = Phone.startReader();
		Phone.drag(controller.get(), 400, 1200, 400, 300);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		assertEquals("intro_p2@2x.png", controller.get().getCurrentPageObject().getFull());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		controller.visible();
		TwixlReaderAndroidActivity turned = controller.get();
		Phone.pass(turned, 2000);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getResources().getConfiguration().orientation);
		assertEquals(0, ReaderApplication.currentArticle);
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		assertEquals("intro_l2@2x.png", turned.getCurrentPageObject().getFull());
		assertTrue(Phone.pageImage(turned, 0, 1).getDrawable() != null);
	}
}
