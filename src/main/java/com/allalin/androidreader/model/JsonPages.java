/*
 * Holds a pages block's title, tagline and list of detail pages; none of the getters returns null.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The pages block of a JsonArticle: its title, tagline and the pages listed in the table of
 * contents.
 */
public class JsonPages implements Serializable {

	private String title;
	private String tagline;
	private ArrayList<JsonOrientationPage> detailPages;

	public JsonPages() {
		title = "";
		tagline = "";
		detailPages = new ArrayList<JsonOrientationPage>();
	}

	public String getTitle() {
		return (title == null) ? "" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTagline() {
		return (tagline == null) ? "" : tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public ArrayList<JsonOrientationPage> getDetailPages() {
		// A null list is replaced by a new empty one and stored, so pages a caller adds to the
		// returned list are still there on the next call.
		if (detailPages == null) {
			detailPages = new ArrayList<JsonOrientationPage>();
		}
		return detailPages;
	}

	public void setDetailPages(ArrayList<JsonOrientationPage> detailPages) {
		this.detailPages = detailPages;
	}
}
