/*
 * Holds the settings of one web view placed on a page: its url, six display flags and one flag
 * kept while the page runs. Each field has a plain getter and setter, and isValid combines the
 * inherited size check with the inherited url check.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import java.io.Serializable;

/**
 * A web view placed on a page; firsttimeloadedcomplete is run-time state set by UIWebview, not
 * read from the publication.
 */
public class Webviewer extends TwixlElement implements Serializable {

	private String url;
	private boolean openLinksInline;
	private boolean scaleToFit;
	private boolean showLoadingIndicator;
	private boolean showScrollbars;
	private boolean transparent;
	private boolean userInteractionAllowed;
	private boolean firsttimeloadedcomplete;

	/**
	 * Each field starts as "" or false, so an attribute missing from the publication leaves that
	 * setting off.
	 */
	public Webviewer() {
		url = "";
		openLinksInline = false;
		scaleToFit = false;
		showLoadingIndicator = false;
		showScrollbars = false;
		transparent = false;
		userInteractionAllowed = false;
		firsttimeloadedcomplete = false;
	}

	/**
	 * A null set through setUrl reads back as "", so isValid and other callers never get a null
	 * url.
	 */
	public String getUrl() {
		return (url == null) ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isOpenLinksInline() {
		return openLinksInline;
	}

	public void setOpenLinksInline(boolean openLinksInline) {
		this.openLinksInline = openLinksInline;
	}

	public boolean isScaleToFit() {
		return scaleToFit;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isFirsttimeloadedcomplete() {
		return firsttimeloadedcomplete;
	}

	public void setFirsttimeloadedcomplete(boolean firsttimeloadedcomplete) {
		this.firsttimeloadedcomplete = firsttimeloadedcomplete;
	}

	/**
	 * The size check runs first and short-circuits, so the url is only checked for a web view
	 * whose width and height pass.
	 */
	public boolean isValid(Context c) {
		return isValidWidthHeight() && isValidUrl(c, getUrl());
	}
}
