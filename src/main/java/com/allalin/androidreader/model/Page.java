/*
 * Describes one page of an article: its number, texts, image file names and size, and the
 * scrollables and multistates it holds on top of the media lists inherited from MediaHolder. Image
 * names are stored raw and qualified through PublicationUtil on every read. isValid checks that
 * the qualified full image exists on the device.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.util.PublicationUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Page extends MediaHolder implements Serializable {

	private String number;
	/**
	 * thumb starts as "" while full starts null; the getters pass both to PublicationUtil as
	 * stored.
	 */
	private String thumb = "";
	private String full;
	private String title;
	private String tagline;
	private String articleUrlString;
	private Double width;
	private Double height;
	private ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	private ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	private boolean longPage;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getThumb() {
		return PublicationUtil.getQualifiedFilename(thumb);
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getFull() {
		return PublicationUtil.getQualifiedFilename(full);
	}

	public void setFull(String full) {
		this.full = full;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getArticleUrlString() {
		return articleUrlString;
	}

	public void setArticleUrlString(String articleUrlString) {
		this.articleUrlString = articleUrlString;
	}

	public double getWidth() {
		// Unboxes the stored Double, so setWidth must have run first; the value is rounded to the
		// nearest whole number, e.g. 767.5 reads back as 768.0.
		return Math.round(width);
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		// Rounds the same way as getWidth: 1023.4 reads as 1023.0, and setHeight must have run
		// first.
		return Math.round(height);
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public ArrayList<Scrollable> getScrollables() {
		return scrollables;
	}

	public void setScrollables(ArrayList<Scrollable> scrollables) {
		this.scrollables = scrollables;
	}

	public ArrayList<Multistate> getMultistates() {
		return multistates;
	}

	public void setMultistates(ArrayList<Multistate> multistates) {
		this.multistates = multistates;
	}

	@Override
	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public void setButtons(ArrayList<TMButton> buttons) {
		this.buttons = buttons;
	}

	public boolean isLongPage() {
		return longPage;
	}

	public void setLongPage(boolean longPage) {
		this.longPage = longPage;
	}

	public boolean isValid(Context c) {
		// Checks the qualified path from getFull, not the raw stored name, and logs that path when
		// the file is absent.
		boolean isValid = TMFile.fileExists(c, getFull());
		if (!isValid) {
			TMLog.e(getClass(), "Invalid page: " + getFull());
		}
		return isValid;
	}
}
