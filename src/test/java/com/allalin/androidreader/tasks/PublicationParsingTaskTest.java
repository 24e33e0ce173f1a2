/*
 * Tests PublicationParsingTask and PublicationUtil without starting the reader, either by feeding
 * XML strings to parseXml or by reading the sample publication through doInBackground. setUp sets
 * ReaderApplication's static app type, scale and screen size before every test and creates a task
 * for publication_667x375.xml. The tests check the sample's articles, pages and table of contents,
 * the errors for missing or malformed files, the elements left out by their checks, and the choice
 * of XML file for a screen size.
 */
package com.allalin.androidreader.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.PublicationUtil.XmlTypes;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PublicationParsingTaskTest {

	private Context context;
	/**
	 * A fresh task from setUp for every test, so articles parsed in one test don't carry over.
	 */
	private PublicationParsingTask task;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ReaderApplication.appType = Publication.Type.magazine;
		ReaderApplication.scale = 1;
		ReaderApplication.width = 1334;
		// The screen is set to landscape, 1334 by 750, so the pages parsed below can be compared
		// with these sizes.
		ReaderApplication.height = 750;
		task = new PublicationParsingTask(null, "publication_667x375.xml");
	}

	private void parse(String xml) throws Exception {
		// The XML is encoded as UTF-8 bytes and passed to parseXml as a stream.
		task.parseXml(context, new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsTheSamplePublicationAndItsTableOfContents() throws Exception {
		// the sample as the kiosk keeps a downloaded issue
		FileUtils.copyDirectory(new File("stubs/platform/data/sample/publication"), new File(context.getExternalFilesDir(null), "sample/publication"));
		// The sample is read as a kiosk issue under subPath, and the activity is only created, not
		// set up.
		ReaderApplication.subPath = "sample/publication/";
		ReaderApplication.appType = Publication.Type.kiosk;
		ReaderApplication.readeractivity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class).get();
		// This has to run before doInBackground.
		PublicationUtil.setCorrectXmlAndDimension();
		assertTrue(task.doInBackground(context));
		assertEquals("Sample magazine", task.publication.getName());
		assertEquals(5, task.articles.size());
		Article intro = task.articles.get(0);
		assertEquals(2, intro.getPortraitPages().size());
		assertEquals(2, intro.getLandscapePages().size());
		// the phone file doubles sizes and names its images @2x
		Page first = intro.getLandscapePages().get(0);
		// The landscape page width matches the ReaderApplication.width of 1334 set in setUp.
		assertEquals(1334.0, first.getWidth(), 0);
		assertEquals("intro_l1@2x.png", first.getFull());
		assertEquals("story_l2.pdf", task.articles.get(1).getLandscapePages().get(1).getFull());
		// The table of contents has an entry for each of the five articles.
		assertEquals(5, task.jsonArticles.size());
		assertEquals("A story", task.jsonArticles.get(1).getTitle());
	}

	@Test
	public void failsWithAMessageWhenTheFileIsMissingOrBroken() throws Exception {
		PublicationParsingTask missing = new PublicationParsingTask(null, "publication_1280x800.xml");
		// A missing file makes doInBackground return false and set an error message that names the
		// file.
		assertFalse(missing.doInBackground(context));
		assertTrue(missing.errorMessage.contains("publication_1280x800.xml"));

		try {
			// An unclosed element throws SAXException; if parse returns normally, the
			// AssertionError fails the test.
			parse("<publication><article name='a'>");
			throw new AssertionError("broken XML was read");
		} catch (org.xml.sax.SAXException expected) {
		}
		try {
			// A different root element is rejected with an IOException instead.
			parse("<magazine/>");
			throw new AssertionError("another root was read");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void leavesOutWhatFailsItsCheck() throws Exception {
		parse("<publication name='p'>"
				+ "<article name='no pages'><landscape/></article>"
				+ "<article title='no name'><landscape><page full='a.png' width='10' height='10'/></landscape></article>"
				+ "<article name='kept one'><landscape><page full='a.png' width='10' height='10'>"
				+ "<movie x='1' y='1' w='0' h='5' url='m.mp4'/><movie x='1' y='1' w='5' h='5' url='m.mp4'/>"
				+ "<button x='1' y='1' w='5' h='5'><action/><action actionWidget='pagelink' article='a'/></button>"
				+ "<unknown/></page></landscape></article></publication>");
		// Of the three articles only the third is kept: the first has no pages and the second has
		// no name.
		assertEquals(1, task.articles.size());
		Article kept = task.articles.get(0);
		// The space in the article's name becomes a hyphen.
		assertEquals("kept-one", kept.getName());
		Page page = kept.getLandscapePages().get(0);
		// The movie with a width of 0 is dropped and the other one is kept.
		assertEquals(1, page.getMovies().size());
		// Only one of the two actions is kept, and the unknown element is passed over without an
		// error.
		assertEquals(1, page.getButtons().get(0).getActions().size());
		// an action takes its button's place
		assertEquals(page.getButtons().get(0).getW(), page.getButtons().get(0).getActions().get(0).getW(), 0);
	}

	@Test
	public void choosesThePublicationFileThatFitsThePhone() {
		// A portrait phone of 1080 by 1920 is chosen here, so the result depends on these
		// dimensions.
		ReaderApplication.width = 1080;
		ReaderApplication.height = 1920;
		assertEquals(XmlTypes.PHONE_M, PublicationUtil.determineBestFitPublicationXml(
				Arrays.asList(XmlTypes.TABLET_IPAD, XmlTypes.PHONE_S, XmlTypes.PHONE_M)));
		// with no phone file a phone takes the nearest of the others
		assertEquals(XmlTypes.TABLET_M, PublicationUtil.determineBestFitPublicationXml(
				Arrays.asList(XmlTypes.TABLET_IPAD, XmlTypes.TABLET_M)));
	}
}
