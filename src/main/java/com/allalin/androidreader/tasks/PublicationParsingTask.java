/*
 * Runs off the UI thread to turn the publication XML into a Publication and a list of valid
 * Articles, then reads the optional JSON table of contents. Results pass from doInBackground to
 * onPostExecute through the publication, articles, jsonArticles and errorMessage fields.
 * onPostExecute then places them in the activity's static fields and starts rendering. The
 * CHILDREN table drives recursion: addChildren creates each known child model, fills it with
 * apply, descends into it, and adds it to the parent's list only when the child's own isValid
 * passes.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the publication XML (and the JSON table of contents beside it) into the reader's articles
 * and settings, then lets the reader render them.
 * Each element's attributes go to the model's setters of the same name; coordinates and sizes are
 * scaled with the publication's multiplier and image names get its @2x/@3x suffix.
 */
public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

	/**
	 * Opened through open() like the XML, so it is looked up in the same place.
	 */
	public static final String TOC_FILENAME = "toc.json";

	/**
	 * The values of these attributes are parsed as doubles and scaled before they reach a setter,
	 * so a value that is not a number aborts the whole parse.
	 */
	private static final Set<String> DIMENSIONS = new HashSet<String>(Arrays.asList("x", "y", "w", "h",
			"width", "height", "contentX", "contentY", "contentW", "contentH", "popupX", "popupY", "popupW", "popupH"));
	/**
	 * The values of these attributes get the resolution suffix; an empty value is left as "" so a
	 * missing image stays empty.
	 */
	private static final Set<String> IMAGES = new HashSet<String>(Arrays.asList("full", "thumb", "file", "normal",
			"highlighted"));

	/** Child element name: the model it becomes and the parent's list it goes into. */
	private static final Map<String, Object[]> CHILDREN = new HashMap<String, Object[]>();
	static {
		// The second entry must name a no-argument method on the parent's class that returns a
		// mutable List; a parent without it makes the child element count as unknown.
		CHILDREN.put("button", new Object[] { TMButton.class, "getButtons" });
		CHILDREN.put("movie", new Object[] { Movie.class, "getMovies" });
		CHILDREN.put("sound", new Object[] { Sound.class, "getSounds" });
		CHILDREN.put("webviewer", new Object[] { Webviewer.class, "getWebviewers" });
		CHILDREN.put("imagesequence", new Object[] { ImageSequence.class, "getImagessequences" });
		CHILDREN.put("scrollable", new Object[] { Scrollable.class, "getScrollables" });
		CHILDREN.put("multistate", new Object[] { Multistate.class, "getMultistates" });
		CHILDREN.put("state", new Object[] { State.class, "getStates" });
		CHILDREN.put("action", new Object[] { Action.class, "getActions" });
	}

	private final TwixlReaderAndroidActivity activity;
	private final String xmlFilename;
	/**
	 * Only set when doInBackground fails; onPostExecute shows it in that case.
	 */
	String errorMessage = "";

	Publication publication;
	ArrayList<Article> articles;
	ArrayList<JsonArticle> jsonArticles;

	public PublicationParsingTask(TwixlReaderAndroidActivity activity, String xmlFilename) {
		this.activity = activity;
		this.xmlFilename = xmlFilename;
	}

	@Override
	protected Boolean doInBackground(Context... params) {
		TMLog.ed(getClass(), "doInBackground");
		// Falls back to the activity when execute is given no Context.
		Context c = params.length > 0 ? params[0] : activity;
		try {
			InputStream xml = open(c, xmlFilename);
			// The finally block closes the stream even when parsing throws.
			try {
				parseXml(c, xml);
			} finally {
				xml.close();
			}
			// Every article can have been dropped as invalid, and that case takes the same failure
			// path as a parse error.
			if (articles.isEmpty()) {
				throw new IOException("The publication has no articles");
			}
			// Starts empty, so a publication without a table of contents ends with an empty list
			// rather than null.
			jsonArticles = new ArrayList<JsonArticle>();
			InputStream toc = null;
			try {
				toc = open(c, TOC_FILENAME);
			} catch (IOException e) {
				TMLog.i(getClass(), "No table of contents");
			}
			if (toc != null) {
				try {
					jsonArticles = parseJson(IOUtils.toString(toc, "UTF-8"));
				} finally {
					toc.close();
				}
			}
			return true;
		} catch (Exception e) {
			TMLog.e(getClass(), "Could not read " + xmlFilename, e);
			errorMessage = c.getString(R.string.publicationnotreadable) + " (" + xmlFilename + ": " + e.getMessage() + ")";
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		TMLog.ed(getClass(), "onPostExecute");
		if (!success) {
			activity.showAlert(errorMessage, true);
			return;
		}
		TwixlReaderAndroidActivity.publicationsettings = publication;
		TwixlReaderAndroidActivity.json_articles = jsonArticles;
		// A horizontal-only publication is converted before use, so the range check below uses the
		// converted list's size.
		TwixlReaderAndroidActivity.articles = publication.isHorizontalOnly() ? Article.convertToHorizontalOnly(articles) : articles;
		ReaderApplication.articlemap.clear();
		// A saved article index is kept when it is still in range, otherwise it resets; e.g. 7
		// with five articles becomes 0.
		if (ReaderApplication.currentArticle < 0 || ReaderApplication.currentArticle >= TwixlReaderAndroidActivity.articles.size()) {
			ReaderApplication.currentArticle = 0;
		}
		activity.calculateScaleAndOffset();
		Util.resetSensorToOrientation(activity);
		activity.renderXML();
		activity.renderOrientationOnStart();
	}

	/**
	 * Opens a file of the publication: from the assets' magazine folder for a magazine app, else
	 * where FileLocator finds it.
	 */
	private InputStream open(Context c, String filename) throws IOException {
		// Magazine apps read from the "magazine/" folder of the assets; every other app type
		// resolves the file through FileLocator.
		if (ReaderApplication.appType == Publication.Type.magazine) {
			return c.getAssets().open("magazine/" + filename);
		}
		File file = FileLocator.getPathForUrl(filename, c, 0, 0, 0, false);
		// A file that cannot be found becomes an IOException, which doInBackground reports as a
		// failure for the XML and as no table of contents for toc.json.
		if (file == null) {
			throw new IOException("Not found: " + filename);
		}
		return new FileInputStream(file);
	}

	void parseXml(Context c, InputStream xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		if (!root.getTagName().equals("publication")) {
			throw new IOException("The root element is not a publication");
		}
		publication = new Publication();
		// The root's attributes go to the Publication itself; its article children are handled one
		// by one below.
		apply(publication, root);
		articles = new ArrayList<Article>();
		for (Element articleElement : children(root, "article")) {
			Article article = new Article();
			article.setName("");
			apply(article, articleElement);
			article.setLandscapePages(parsePages(c, articleElement, "landscape"));
			article.setPortraitPages(parsePages(c, articleElement, "portrait"));
			// The count is the larger of the two orientations, e.g. 3 landscape and 5 portrait
			// pages give 5.
			article.setPagescount(Math.max(article.getLandscapePages().size(), article.getPortraitPages().size()));
			// An article is kept only when its own check passes and it has a page in at least one
			// orientation.
			if (article.isValid() && article.getPagescount() > 0) {
				articles.add(article);
			} else {
				TMLog.w(getClass(), "Skipping the article without name or pages: " + article.getName());
			}
		}
	}

	private ArrayList<Page> parsePages(Context c, Element articleElement, String orientation) throws Exception {
		ArrayList<Page> pages = new ArrayList<Page>();
		// Pages from several elements of the same orientation are joined into one list and
		// numbered straight through.
		for (Element orientationElement : children(articleElement, orientation)) {
			for (Element pageElement : children(orientationElement, "page")) {
				Page page = new Page();
				// The number is 1-based among the kept pages: pages.size() only grows on add, so
				// if the first page is invalid, the next one still gets "1".
				page.setNumber(String.valueOf(pages.size() + 1));
				// Width and height start at 0, so a page without those attributes has a size of 0.
				page.setWidth(0);
				page.setHeight(0);
				apply(page, pageElement);
				addChildren(c, page, pageElement);
				if (page.isValid(c)) {
					pages.add(page);
				}
			}
		}
		return pages;
	}

	/**
	 * Adds the element's child elements to the model's lists, skipping those that fail their check.
	 */
	private void addChildren(Context c, Object parent, Element element) throws Exception {
		// Walks direct child elements of any name; the CHILDREN lookup decides what each becomes.
		for (Element childElement : children(element, null)) {
			Object[] kind = CHILDREN.get(childElement.getTagName());
			Method list = kind == null ? null : findMethod(parent.getClass(), (String) kind[1], 0);
			if (list == null) {
				TMLog.w(getClass(), "Unknown element " + childElement.getTagName() + " in " + element.getTagName());
				continue;
			}
			// newInstance needs a public no-argument constructor, as the model classes shown here
			// have.
			Object child = ((Class<?>) kind[0]).newInstance();
			apply(child, childElement);
			// Runs after apply, so the action's own attributes are already set when the button's
			// dimensions are copied.
			if (child instanceof Action && parent instanceof TMButton) {
				((Action) child).copyDimensionsFromButton((TMButton) parent);
			}
			// Descends before the check, so each child is complete, with its own children, when
			// its isValid runs.
			addChildren(c, child, childElement);
			// The getter's list is changed in place, so it must return the model's live list, as
			// TMButton.getActions does, creating the list when it is null.
			if (isValid(c, child)) {
				((List<Object>) list.invoke(parent)).add(child);
			} else {
				TMLog.w(getClass(), "Skipping an invalid " + childElement.getTagName());
			}
		}
	}

	/** The model's own check, isValid(Context) or isValid() where it has one; a check that fails to run fails. */
	private static boolean isValid(Context c, Object model) {
		try {
			// Matches on name and argument count only, so a one-argument isValid that does not
			// take a Context fails on invoke and counts as invalid.
			Method check = findMethod(model.getClass(), "isValid", 1);
			if (check != null) {
				return (Boolean) check.invoke(model, c);
			}
			check = findMethod(model.getClass(), "isValid", 0);
			// A model without any isValid method is always accepted.
			return check == null || (Boolean) check.invoke(model);
		} catch (Exception e) {
			return false;
		}
	}

	/** Sets each attribute through the setter of the same name. */
	private void apply(Object model, Element element) throws Exception {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			String value = attributes.item(i).getNodeValue();
			// The setter name is the attribute's name with its first letter upper-cased, e.g.
			// "contentX" becomes setContentX; the first public one-argument method of that name
			// wins.
			Method setter = findMethod(model.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), 1);
			if (setter == null) {
				TMLog.w(getClass(), "Unknown attribute " + name + " of " + element.getTagName());
				continue;
			}
			// The dimension check comes first, so a name in both sets would only be scaled.
			if (DIMENSIONS.contains(name)) {
				value = String.valueOf(PublicationUtil.getEffectiveDimension(Double.parseDouble(value)));
			} else if (IMAGES.contains(name) && !value.isEmpty()) {
				value = PublicationUtil.getQualifiedFilename(value);
			}
			// The string is converted to the setter's single parameter type; types that are not
			// listed in convert get the string itself.
			setter.invoke(model, convert(value, setter.getParameterTypes()[0]));
		}
	}

	private static Object convert(String value, Class<?> type) {
		// Numbers and booleans are trimmed, strings are not. Any boolean text other than "true",
		// ignoring case, gives false, e.g. "1" or "yes". A bad number throws and aborts the parse.
		if (type == int.class || type == Integer.class) return Integer.parseInt(value.trim());
		if (type == long.class || type == Long.class) return Long.parseLong(value.trim());
		if (type == double.class || type == Double.class) return Double.parseDouble(value.trim());
		if (type == float.class || type == Float.class) return Float.parseFloat(value.trim());
		if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value.trim());
		return value;
	}

	private static Method findMethod(Class<?> type, String name, int parameterCount) {
		// getMethods lists only public methods, inherited ones included, so private setters are
		// never found.
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
				return method;
			}
		}
		return null;
	}

	/** The element's child elements, all or by name. */
	private static List<Element> children(Element element, String name) {
		// Only direct children are returned; text, comment and other non-element nodes are
		// skipped.
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || ((Element) node).getTagName().equals(name))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * The table of contents: an array of articles, each with its pages' title, tagline and detail pages.
	 */
	static ArrayList<JsonArticle> parseJson(String json) throws Exception {
		ArrayList<JsonArticle> result = new ArrayList<JsonArticle>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			JsonArticle article = new JsonArticle();
			article.setTitle(object.optString("title"));
			article.setTagLine(object.optString("tagLine"));
			// Missing keys give "" for strings; articleNumber falls back to the entry's position
			// in the array and pageNumber to its position among detailPages.
			article.setArticleNumber(object.optInt("articleNumber", i));
			JSONObject pages = object.optJSONObject("pages");
			if (pages != null) {
				article.getPages().setTitle(pages.optString("title"));
				article.getPages().setTagline(pages.optString("tagline"));
				JSONArray detailPages = pages.optJSONArray("detailPages");
				for (int j = 0; detailPages != null && j < detailPages.length(); j++) {
					JsonOrientationPage page = new JsonOrientationPage();
					page.setPageNumber(detailPages.getJSONObject(j).optInt("pageNumber", j));
					page.setThumb(detailPages.getJSONObject(j).optString("thumb"));
					article.getPages().getDetailPages().add(page);
				}
			}
			result.add(article);
		}
		return result;
	}
}
