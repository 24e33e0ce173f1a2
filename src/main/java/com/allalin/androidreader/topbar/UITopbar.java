/*
 * Builds the top bar and a list panel below it in the given root, and keeps the panel showing the
 * table of contents, bookmarks or search results. listShows records which list is open, so a
 * second tap on the same button closes it, while a tap on another button switches lists. Bookmarks
 * are strings made from the current article and page of ReaderApplication, stored per publication
 * in SharedPreferences and read again on every query. A tap on a list row hides the bar and links
 * to that row's article and page. fillCell and getHeight are static so other views can share them.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TocElement;
import com.allalin.androidreader.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The reader's top bar over the pages: title, table of contents, bookmarks, search and the
 * background music button. renderXML makes a new one at every start.
 */
public class UITopbar {

	/** SharedPreferences file of the bookmarks: one entry per publication, "article/page" items (page 1-based) joined by commas */
	private static final String BOOKMARKS_PREFS = "bookmarks";

	/** the music button's last image; kept, since a new bar is made at every start (e.g. rotation) */
	private static String mediaButton = "";

	private TwixlReaderAndroidActivity activity;
	private RelativeLayout root;
	private View bar, listPanel;
	private TextView title, bookmarkButton, listHeading;
	private ImageView musicButton;
	private ListView list;
	/**
	 * The adapter holds this same list, so showList refills it in place and notifies the adapter;
	 * assigning a new list would leave the adapter on the old one.
	 */
	private ArrayList<TocElement> listItems = new ArrayList<TocElement>();
	private ArrayAdapter<TocElement> listAdapter;
	/** what the list shows: R.string.toc, R.string.bookmarks, R.string.searchresults, or 0 when hidden */
	private int listShows = 0;

	public UITopbar(TwixlReaderAndroidActivity act, RelativeLayout root) {
		TMLog.ed(getClass(), "UITopbar");
		this.activity = act;
		this.root = root;
		// The bar uses full opacity and the list panel 0.9 opacity of the same background color.
		final int foreground = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);
		final int background = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
		LayoutInflater inflater = LayoutInflater.from(act);

		bar = inflater.inflate(R.layout.topbar, root, false);
		bar.setBackgroundColor(background);
		title = (TextView) bar.findViewById(R.id.topbarTitle);
		bookmarkButton = (TextView) bar.findViewById(R.id.topbarBookmark);
		musicButton = (ImageView) bar.findViewById(R.id.topbarMusic);
		TextView tocButton = (TextView) bar.findViewById(R.id.topbarToc);
		TextView bookmarksButton = (TextView) bar.findViewById(R.id.topbarBookmarks);
		for (TextView tv : Arrays.asList(title, bookmarkButton, tocButton, bookmarksButton)) {
			tv.setTextColor(foreground);
		}
		tocButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.resetThumbnailTocTimer();
				// The same button closes the table of contents when it is open and otherwise shows
				// it, switching straight from bookmarks or search results.
				if (listShows == R.string.toc) hideTOC(); else showTOC();
			}
		});
		bookmarksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.resetThumbnailTocTimer();
				if (listShows == R.string.bookmarks) hideTOC(); else showBookmarks();
			}
		});
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.resetThumbnailTocTimer();
				// Toggles the mark on the current page; both paths refresh the button.
				if (isBookmarked()) removeBookmark(); else addBookmark();
			}
		});
		musicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.resetThumbnailTocTimer();
				UIBackgroundMusic.mediaButtonClicked();
			}
		});
		// The bar height comes from getHeight, and the bar is pinned to the top of the root.
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight(act));
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(bar, barParams);

		listPanel = inflater.inflate(R.layout.topbar_list, root, false);
		listPanel.setBackgroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 0.9));
		listHeading = (TextView) listPanel.findViewById(R.id.topbarListHeading);
		listHeading.setTextColor(foreground);
		list = (ListView) listPanel.findViewById(R.id.topbarList);
		listAdapter = new ArrayAdapter<TocElement>(act, R.layout.toc_cell, listItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when there is one and fills every row through fillCell,
				// so rows match the scrubber's cells.
				View cell = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.toc_cell, parent, false);
				fillCell(cell, getItem(position), foreground);
				return cell;
			}
		};
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TocElement element = listItems.get(position);
				// The bar and list are hidden before the jump, so the new page is not covered.
				hideEverything();
				activity.doArticleAndPageLink(articleIndex(element), element.getHumanPageNumber(), true);
			}
		});
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The panel is laid out below the view whose id is topbar.
		listParams.addRule(RelativeLayout.BELOW, R.id.topbar);
		root.addView(listPanel, listParams);

		// Restores the image kept in the static field, so a new bar shows the same music button
		// state as the previous one.
		setBackgroundMediaButton(mediaButton);
	}

	/**
	 * Height of the bar in pixels: the theme's action bar size, 48dp if the theme has none.
	 */
	public static int getHeight(Context context) {
		TMLog.ed(UITopbar.class, "getHeight");
		TypedValue tv = new TypedValue();
		// When the theme defines an action bar size it is converted to pixels; otherwise 48dp is
		// used, e.g. 144 px at density 3.0.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return Math.round(48 * context.getResources().getDisplayMetrics().density);
	}

	/** A table-of-contents cell (layout/toc_cell): thumbnail where there is one, title, tagline. */
	public static void fillCell(View cell, TocElement element, int foreground) {
		TextView cellTitle = (TextView) cell.findViewById(R.id.tocTitle);
		TextView cellTagline = (TextView) cell.findViewById(R.id.tocTagline);
		ImageView thumb = (ImageView) cell.findViewById(R.id.tocThumb);
		cellTitle.setText(element.getTitle());
		cellTitle.setTextColor(foreground);
		cellTagline.setText(element.getTagline());
		cellTagline.setTextColor(foreground);
		thumb.setImageDrawable(element.getThumbImage());
		// INVISIBLE rather than GONE keeps the thumbnail's space, so text stays in the same place
		// in every row.
		thumb.setVisibility(element.getThumb_url() == null || element.getThumb_url().isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

	/** The product's title when the reader was opened with one, else the publication's name. */
	public void updateTitle() {
		TMLog.ed(getClass(), "updateTitle");
		String text = ReaderApplication.productTitle;
		// A null or empty product title falls back to the publication's name.
		if (text == null || text.isEmpty()) {
			text = TwixlReaderAndroidActivity.publicationsettings.getName();
		}
		title.setText(text);
	}

	/** false until shown */
	public boolean isVisible() {
		return bar.getVisibility() == View.VISIBLE;
	}

	public void show() {
		TMLog.ed(getClass(), "show");
		// The title and bookmark state are refreshed on every show, since the article or page may
		// have changed while the bar was hidden.
		updateTitle();
		showIsBookmarked();
		bar.setVisibility(View.VISIBLE);
		bar.bringToFront();
		// The panel is raised after the bar, so both sit above the page views.
		listPanel.bringToFront();
	}

	public void hideEverything() {
		TMLog.ed(getClass(), "hideEverything");
		// hideTOC also sets closeActionbar, letting the bar's timer close it again.
		hideTOC();
		bar.setVisibility(View.GONE);
	}

	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		if (isVisible()) {
			hideEverything();
		} else {
			show();
		}
	}

	public void showTOC() {
		TMLog.ed(getClass(), "showTOC");
		// The list is rebuilt from json_articles on every call.
		showList(R.string.toc, activity.getString(R.string.toc), TocElement.listFromArticles(TwixlReaderAndroidActivity.json_articles));
	}

	/** Hides the list (table of contents, bookmarks or search results); the bar hides again on its timer. */
	public void hideTOC() {
		TMLog.ed(getClass(), "hideTOC");
		// With 0, the next tap on any list button opens its list instead of closing it.
		listShows = 0;
		listPanel.setVisibility(View.GONE);
		activity.closeActionbar = true;
	}

	public void showBookmarks() {
		TMLog.ed(getClass(), "showBookmarks");
		ArrayList<TocElement> elements = new ArrayList<TocElement>();
		for (String bookmark : getBookmarks()) {
			// "2/3" means article 2, page 3; the element gets the 0-based page 2.
			String[] parts = bookmark.split("/");
			int article = Integer.parseInt(parts[0]), page = Integer.parseInt(parts[1]);
			// Bookmarks for articles past the current count are left out; a page past the
			// article's pages is still listed, only without a thumbnail.
			if (article >= TwixlReaderAndroidActivity.articles.size()) {
				continue;
			}
			Article a = TwixlReaderAndroidActivity.articles.get(article);
			TocElement element = new TocElement(new JsonArticle());
			element.setTitle(a.getTitle());
			element.setTagline(activity.getString(R.string.bookmarkpage, page));
			element.setArticleNumber(article);
			element.setPageNumber(page - 1);
			ArrayList<Page> pages = Util.getCorrectPages(a);
			if (page - 1 < pages.size()) {
				element.setThumb_url(pages.get(page - 1).getThumb());
			}
			elements.add(element);
		}
		// An empty list still counts as the bookmarks list, so a second tap closes it; only the
		// heading changes.
		showList(R.string.bookmarks, activity.getString(elements.isEmpty() ? R.string.nobookmarks : R.string.bookmarks), elements);
	}

	/** Bookmarks the current page of the current article, once. */
	public void addBookmark() {
		TMLog.ed(getClass(), "addBookmark");
		ArrayList<String> bookmarks = getBookmarks();
		// Checking first keeps each key stored once.
		if (!bookmarks.contains(currentPageKey())) {
			bookmarks.add(currentPageKey());
			saveBookmarks(bookmarks);
		}
		showIsBookmarked();
	}

	public void removeBookmark() {
		TMLog.ed(getClass(), "removeBookmark");
		ArrayList<String> bookmarks = getBookmarks();
		// remove returns false when the page was not marked, and then nothing is written.
		if (bookmarks.remove(currentPageKey())) {
			saveBookmarks(bookmarks);
		}
		showIsBookmarked();
	}

	/** shows whether the current page is bookmarked */
	public void showIsBookmarked() {
		TMLog.ed(getClass(), "showIsBookmarked");
		boolean marked = isBookmarked();
		bookmarkButton.setText(marked ? R.string.bookmark_marked : R.string.bookmark_add);
		bookmarkButton.setSelected(marked);
		// The marked page gets the same translucent highlight as the scrubber's current cell.
		bookmarkButton.setBackgroundColor(marked ? 0x66FFD000 : Color.TRANSPARENT);
	}

	/** Lists the articles of the table of contents whose title or tagline holds the query, ignoring case. */
	public void showSearch(String query) {
		TMLog.ed(getClass(), "showSearch");
		// URL-decoded, then lowercased in a fixed locale so matching does not depend on the device
		// language; an empty query matches every entry.
		String term = Uri.decode(query == null ? "" : query).toLowerCase(Locale.ENGLISH);
		ArrayList<TocElement> found = new ArrayList<TocElement>();
		for (TocElement element : TocElement.listFromArticles(TwixlReaderAndroidActivity.json_articles)) {
			// String.valueOf turns a null title or tagline into "null" instead of throwing.
			if (String.valueOf(element.getTitle()).toLowerCase(Locale.ENGLISH).contains(term)
					|| String.valueOf(element.getTagline()).toLowerCase(Locale.ENGLISH).contains(term)) {
				found.add(element);
			}
		}
		// The heading is formatted with the decoded term and the number of matches.
		showList(R.string.searchresults, activity.getString(R.string.searchresults, term, found.size()), found);
	}

	/**
	 * Sets the music button's image: "bg_music_play", "bg_music_pause", or "" to hide it. The
	 * button calls UIBackgroundMusic.mediaButtonClicked().
	 */
	public void setBackgroundMediaButton(String drawableName) {
		TMLog.ed(getClass(), "setBackgroundMediaButton");
		// Stored before the view is updated, so a later bar shows the same state even when the
		// name is empty.
		mediaButton = drawableName;
		if (drawableName.isEmpty()) {
			musicButton.setVisibility(View.GONE);
		} else {
			musicButton.setImageResource(activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName()));
			musicButton.setVisibility(View.VISIBLE);
		}
	}

	/** Shows the bar with a list under it, which stays until hidden, a tap on the page or a swipe. */
	private void showList(int shows, String heading, ArrayList<TocElement> elements) {
		// show comes first, so the bar is visible and its title and bookmark state are fresh under
		// the list.
		show();
		listShows = shows;
		listHeading.setText(heading);
		listItems.clear();
		listItems.addAll(elements);
		listAdapter.notifyDataSetChanged();
		listPanel.setVisibility(View.VISIBLE);
		// Keeps the bar open while a list is showing; hideTOC sets this back to true.
		activity.closeActionbar = false;
	}

	/**
	 * The reader's index of the element's article. A horizontal-only publication has an article per
	 * page, and only the first page of each of the table's articles shows in the scrubber.
	 */
	private static int articleIndex(TocElement element) {
		// Bookmarks set a page number of at least 0, so they always take this direct branch, as do
		// all elements when the publication is not horizontal-only.
		if (!TwixlReaderAndroidActivity.publicationsettings.isHorizontalOnly() || element.getPageNumber() >= 0) {
			return element.getArticleNumber();
		}
		int found = -1;
		for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
			// The pre-increment counts the first article shown in the scrubber as 0. With shown
			// articles at indexes 0, 3 and 5, article number 1 maps to index 3. When nothing
			// matches, the raw number is returned.
			if (TwixlReaderAndroidActivity.articles.get(i).isShowInScrubber() && ++found == element.getArticleNumber()) {
				return i;
			}
		}
		return element.getArticleNumber();
	}

	private boolean isBookmarked() {
		return getBookmarks().contains(currentPageKey());
	}

	private static String currentPageKey() {
		// Article 2 at page position 0 gives "2/1", matching the 1-based pages that showBookmarks
		// parses.
		return ReaderApplication.currentArticle + "/" + (ReaderApplication.getCurrentPagePosition() + 1);
	}

	/** The bookmarks of this publication: the publication's folder and name tell them apart. */
	private static String publicationKey() {
		return ReaderApplication.subPath + "/" + TwixlReaderAndroidActivity.publicationsettings.getName();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(BOOKMARKS_PREFS, Context.MODE_PRIVATE);
	}

	private ArrayList<String> getBookmarks() {
		ArrayList<String> bookmarks = new ArrayList<String>();
		// Splitting "" gives one empty string, which is skipped, so a publication without
		// bookmarks yields an empty list.
		for (String bookmark : prefs().getString(publicationKey(), "").split(",")) {
			if (!bookmark.isEmpty()) {
				bookmarks.add(bookmark);
			}
		}
		return bookmarks;
	}

	private void saveBookmarks(ArrayList<String> bookmarks) {
		// Saved as one comma-joined string under the publication's key; apply writes it in the
		// background.
		prefs().edit().putString(publicationKey(), StringUtil.joinList(bookmarks, ",")).apply();
	}
}
