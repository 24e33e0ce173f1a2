package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One page of a JsonArticle in the table of contents; pageNumber is zero-based within the article.
 */
public class JsonOrientationPage implements Serializable {

	private int pageNumber;
	private String thumb;

	public JsonOrientationPage() {
		pageNumber = 0;
		thumb = "";
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * A page without a thumbnail gives an empty string rather than null.
	 */
	public String getThumb() {
		return (thumb == null) ? "" : thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
}
