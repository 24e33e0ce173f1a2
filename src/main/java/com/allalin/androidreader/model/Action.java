/*
 * Holds the settings of one interactive action from a publication. These are the kind of widget it
 * drives as a string, target ids for movies and sounds, slideshow, article and page targets, a
 * URL, and a popup frame with display flags for web overlays. Instances are plain data with
 * getters and setters. The only logic is the URL fallback, the validity test and copying a
 * button's frame. isValid needs the action's own width and height, which copyDimensionsFromButton
 * can take from the owning TMButton, and a non-empty actionWidget.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

public class Action extends TwixlElement implements Serializable {

	// action widgets
	public static String MOVIE = "movie";
	public static String SLIDESHOW = "slideshow";
	public static String SOUND = "sound";
	public static String PAGELINK = "pagelink";
	public static String WEBLINK = "weblink";
	public static String WEBOVERLAY = "weboverlay";

	/** e.g. movie */
	private String actionWidget;
	private String option;
	private String slideshow;
	private String slide;
	/** movie id */
	private double movie;
	private boolean loop;
	/** sound id */
	private double sound;
	/** for weblink and webviewer*/
	private String url;
	private String article;
	private String page;
	private String backgroundColor;
	private double backgroundOpacity;
	private double popupX;
	private double popupY;
	private double popupW;
	private double popupH;
	private boolean userInteractionAllowed;
	private boolean scaleToFit;
	private boolean showScrollbars;
	private boolean showLoadingIndicator;
	private String analyticsName;
	private int pageNumber;
	private String articleName;

	/**
	 * Only these three String fields start as empty strings; all other String fields start null
	 * until their setters run.
	 */
	public Action() {
		// read with equals by UIAction and UIWeboverlay; "" when the publication leaves them out
		option = "";
		backgroundColor = "";
		analyticsName = "";
	}

	public String getActionWidget() {
		return actionWidget;
	}

	public void setActionWidget(String actionWidget) {
		this.actionWidget = actionWidget;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getSlideshow() {
		return slideshow;
	}

	public void setSlideshow(String slideshow) {
		this.slideshow = slideshow;
	}

	public String getSlide() {
		return slide;
	}

	public void setSlide(String slide) {
		this.slide = slide;
	}

	public double getMovie() {
		return movie;
	}

	public void setMovie(double movie) {
		this.movie = movie;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public double getSound() {
		return sound;
	}

	public void setSound(double sound) {
		this.sound = sound;
	}

	public String getUrl() {
		// Falls back to the widget string when no URL was set: with url null and actionWidget
		// "weblink" the result is "weblink", and it is null only when both are null.
		return url != null ? url : actionWidget;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public void setBackgroundOpacity(double backgroundOpacity) {
		this.backgroundOpacity = backgroundOpacity;
	}

	public double getPopupX() {
		return popupX;
	}

	public void setPopupX(double popupX) {
		this.popupX = popupX;
	}

	public double getPopupY() {
		return popupY;
	}

	public void setPopupY(double popupY) {
		this.popupY = popupY;
	}

	public double getPopupW() {
		return popupW;
	}

	public void setPopupW(double popupW) {
		this.popupW = popupW;
	}

	public double getPopupH() {
		return popupH;
	}

	public void setPopupH(double popupH) {
		this.popupH = popupH;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowed) {
		this.userInteractionAllowed = userInteractionAllowed;
	}

	public boolean isScaleToFit() {
		return scaleToFit;
	}

	public void setScaleToFit(boolean scaleToFit) {
		this.scaleToFit = scaleToFit;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isShowLoadingIndicator() {
		return showLoadingIndicator;
	}

	public void setShowLoadingIndicator(boolean showLoadingIndicator) {
		this.showLoadingIndicator = showLoadingIndicator;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	public boolean isValid() {
		TMLog.ed(getClass(), "isValid");

		// True only when TwixlElement's width/height check passes and the widget string is
		// non-empty; equals is called on actionWidget directly, so it has to be set before this
		// runs.
		return isValidWidthHeight() && !actionWidget.equals("");
	}

	public void copyDimensionsFromButton(TMButton button) {
		TMLog.ed(getClass(), "copyDimensionsFromButton");
		
		// Takes over all four of the button's frame values, so the action occupies the same
		// rectangle as the button it belongs to; any frame the action had before is overwritten.
		setX(button.getX());
		setY(button.getY());
		setW(button.getW());
		setH(button.getH());
	}
}
