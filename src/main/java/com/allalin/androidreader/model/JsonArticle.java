/*
 * Holds one table-of-contents article's title, tagline, number and pages, with getters that turn a
 * null string into "" and null pages into an empty JsonPages.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One article of the publication's JSON table of contents.
 */
public class JsonArticle implements Serializable {

	private String title;
	private String tagLine;
	private int articleNumber;
	private JsonPages pages;

	public JsonArticle() {
		title = "";
		tagLine = "";
		articleNumber = 0;
		pages = new JsonPages();
	}

	public String getTitle() {
		return (title == null) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTagLine() {
		return (tagLine == null) ? "" : tagLine;
	}

	public void setTagLine(String tagLine) {
		this.tagLine = tagLine;
	}

	public int getArticleNumber() {
		return articleNumber;
	}

	public void setArticleNumber(int articleNumber) {
		this.articleNumber = articleNumber;
	}

	public JsonPages getPages() {
		// A null from setPages is replaced here and kept, so later calls return the same object
		// and changes made to it persist.
		if (pages == null) {
			pages = new JsonPages();
		}
		return pages;
	}

	public void setPages(JsonPages pages) {
		this.pages = pages;
	}
}
