/*
 * Holds one article of a publication: its name, texts and separate portrait and landscape page
 * lists, plus lookups that pick a page by orientation. Orientation comes from the static
 * TwixlReaderAndroidActivity.isPortrait unless a caller passes it, and the splitting code also
 * reads the publication settings' orientation value. The page-list getters never return null, so
 * lookups work on articles whose lists were never set. convertToHorizontalOnly turns a list of
 * multi-page articles into one single-page article per page.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.TwixlReaderAndroidActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class Article implements Serializable {

	private String name;
	private int pagescount;
	private ArrayList<Page> landscapePages;
	private ArrayList<Page> portraitPages;
	private boolean showInScrubber;
	private String title;
	private String articleUrlString;
	private String tagline;
	private int articleNumber;
	private String backgroundMusicPlaylist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Spaces become hyphens, so "Cover Story" is stored as "Cover-Story"; names built from it
		// later, such as the per-page ones in convertToHorizontalOnly, keep the hyphenated form.
		this.name = name.replaceAll(" ", "-");
	}

	public int getPagescount() {
		return pagescount;
	}

	public void setPagescount(int pagescount) {
		this.pagescount = pagescount;
	}

	public ArrayList<Page> getLandscapePages() {
		// An unset list reads as a fresh empty list on each call, so pages added to that result
		// are not kept; use setLandscapePages instead.
		return landscapePages != null ? landscapePages : new ArrayList<Page>();
	}

	public void setLandscapePages(ArrayList<Page> landscapePages) {
		this.landscapePages = landscapePages;
	}

	public ArrayList<Page> getPortraitPages() {
		return portraitPages != null ? portraitPages : new ArrayList<Page>();
	}

	public void setPortraitPages(ArrayList<Page> portraitPages) {
		this.portraitPages = portraitPages;
	}

	public boolean isShowInScrubber() {
		return showInScrubber;
	}

	public void setShowInScrubber(boolean showInScrubber) {
		this.showInScrubber = showInScrubber;
	}

	public String getTitle() {
		// Title, URL string and tagline read as "" when unset, which lets convertToHorizontalOnly
		// copy them without null checks.
		return (title == null) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArticleUrlString() {
		return (articleUrlString == null) ? "" : articleUrlString;
	}

	public void setArticleUrlString(String articleUrlString) {
		this.articleUrlString = articleUrlString;
	}

	public String getTagline() {
		return (tagline == null) ? "" : tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	@Override
	public String toString() {
		return name + " " + showInScrubber;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	public String getBackgroundMusicPlaylist() {
		return backgroundMusicPlaylist;
	}

	public void setBackgroundMusicPlaylist(String backgroundMusicPlaylist) {
		this.backgroundMusicPlaylist = backgroundMusicPlaylist;
	}

	public boolean isValid() {
		// Only an empty name is invalid; because setName has already hyphenated spaces, a name of
		// " " is stored as "-" and counts as valid.
		return !getName().equals("");
	}

	/**
	 * Gets either the landscape or portrait page, so this function should be used only if no distinction is desired.
	 *
	 * @return A Page object: either portrait or landscape.
	 */
	public Page getOrientationAwarePage() {
		// Always takes index 0, so at least one page must exist in the current orientation; on an
		// empty list get(0) throws IndexOutOfBoundsException instead of returning null like the
		// indexed overload.
		return TwixlReaderAndroidActivity.isPortrait ? getPortraitPages().get(0) : getLandscapePages().get(0);
	}

	public Page getOrientationAwarePage(int pageNumber) {
		return getOrientationAwarePage(pageNumber, TwixlReaderAndroidActivity.isPortrait);
	}

	public Page getOrientationAwarePage(int pageNumber, boolean isPortrait) {
		Page page = null;

		if (isPortrait) {
			// Out-of-range indices give null: with three portrait pages, index 2 returns the last
			// page and index 3 returns null.
			if (getPortraitPages().size() > pageNumber) {
				page = getPortraitPages().get(pageNumber);
			}
		} else {
			if (getLandscapePages().size() > pageNumber) {
				page = getLandscapePages().get(pageNumber);
			}
		}

		return page;
	}

	public static ArrayList<Article> convertToHorizontalOnly(ArrayList<Article> articles) {
		ArrayList<Article> horizontal_articles = new ArrayList<Article>();

		// each article, copy to horizontal_articles but per page
		for (Article article : articles) {
			// Runs to the declared page count, not the list sizes; where an index is past a list,
			// that orientation stays unset on the new article and its getter yields an empty list.
			int page_count = article.getPagescount();

			for (int i = 0; i < page_count; i++) {
				// create article and associate page with it
				Article new_article = new Article();
				ArrayList<Page> new_article_page;

				if (article.getLandscapePages() != null && article.getLandscapePages().size() > 0 && i < article.getLandscapePages().size()) {
					new_article_page = new ArrayList<Page>();
					// The Page object itself goes into the new list, so the original and the split
					// article share it.
					new_article_page.add(article.getLandscapePages().get(i));
					new_article.setLandscapePages(new_article_page);
				}

				if (article.getPortraitPages() != null && article.getPortraitPages().size() > 0 && i < article.getPortraitPages().size()) {
					new_article_page = new ArrayList<Page>();
					new_article_page.add(article.getPortraitPages().get(i));
					new_article.setPortraitPages(new_article_page);
				}

				new_article.setPagescount(1);
				// only the first page of an article shows in the scrubber
				new_article.setShowInScrubber(i == 0);
				// Only title, tagline and URL string carry over; article number and music playlist
				// stay unset. Names add 1000 to the page number: "intro" with three pages yields
				// intro_1001, intro_1002 and intro_1003.
				new_article.setTitle(article.getTitle());
				new_article.setTagline(article.getTagline());
				new_article.setArticleUrlString(article.getArticleUrlString());
				// unique name per page
				new_article.setName(article.getName() + "_" + (1000 + i + 1));

				// check the page's action links
				Page orientationAwarePage = getConvertHorizontalPage(article, i);
				if (orientationAwarePage != null) {
					for (TMButton button : orientationAwarePage.getButtons()) {
						for (Action action : button.getActions()) {
							if (action.getActionWidget().equals(Action.PAGELINK)) {
								action.setPage(action.getPage());
								action.setArticle(action.getArticle());
							}
						}
					}
				}

				horizontal_articles.add(new_article);
			}
		}

		return horizontal_articles;
	}

	/**
	 * Returns the page at the given index for the publication's orientation setting.
	 *
	 * @param article   The article from which the page belongs.
	 * @param pageIndex The index of the page within the article.
	 * @return The page, or null if the article has no such page.
	 */
	private static Page getConvertHorizontalPage(Article article, int pageIndex) {
		Page page = null;
		String publicationOrientation = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();

		// "portrait" or "landscape" in any letter case forces that page list; any other setting
		// falls back to the device's current orientation.
		if (publicationOrientation.equalsIgnoreCase("portrait")) {
			page = article.getOrientationAwarePage(pageIndex, true);
		} else if (publicationOrientation.equalsIgnoreCase("landscape")) {
			page = article.getOrientationAwarePage(pageIndex, false);
		} else {
			page = article.getOrientationAwarePage(pageIndex);
		}
		return page;
	}

	public boolean hasLandscapePages() {
		ArrayList<Page> landscapePages = getLandscapePages();
		return !(landscapePages == null || landscapePages.isEmpty());
	}

	public boolean hasPortraitPages() {
		ArrayList<Page> portraitPages = getPortraitPages();
		return !(portraitPages == null || portraitPages.isEmpty());
	}
}
