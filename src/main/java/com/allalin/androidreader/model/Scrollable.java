package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

/**
 * A scrollable frame: x/y/w/h is the visible frame on the page, the content (an image or a PDF in
 * file) is contentW x contentH in unscaled page units, placed at contentX/contentY inside it.
 * Elements inside use coordinates relative to the content.
 */
public class Scrollable extends MediaHolder implements Serializable {

	private String file;
	private double contentX;
	private double contentY;
	private double contentW;
	private double contentH;
	/** scale at which the content is first shown; 1 shows it at its own size */
	private float fullVisibleScale;
	private boolean enableZooming;
	private boolean enablePaging;
	private boolean showScrollbars;

	/**
	 * A new Scrollable has zero content size, so isValid is false until the parser sets it.
	 */
	public Scrollable() {
		file = "";
		contentX = 0;
		contentY = 0;
		contentW = 0;
		contentH = 0;
		fullVisibleScale = 1;
		enableZooming = false;
		enablePaging = false;
		showScrollbars = false;
	}

	public String getFile() {
		return (file == null) ? "" : file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public double getContentX() {
		return contentX;
	}

	public void setContentX(double contentX) {
		this.contentX = contentX;
	}

	public double getContentY() {
		return contentY;
	}

	public void setContentY(double contentY) {
		this.contentY = contentY;
	}

	public double getContentW() {
		return contentW;
	}

	public void setContentW(double contentW) {
		this.contentW = contentW;
	}

	public double getContentH() {
		return contentH;
	}

	public void setContentH(double contentH) {
		this.contentH = contentH;
	}

	public int getScaledContentW() {
		// Rounded to the nearest pixel: 1024 at scale 0.75 gives 768, and 333 at 1.5 gives 500.
		return (int) Math.round(contentW * ReaderApplication.scale);
	}

	public int getScaledContentH() {
		return (int) Math.round(contentH * ReaderApplication.scale);
	}

	public float getFullVisibleScale() {
		return fullVisibleScale;
	}

	public void setFullVisibleScale(float fullVisibleScale) {
		this.fullVisibleScale = fullVisibleScale;
	}

	public boolean isEnableZooming() {
		return enableZooming;
	}

	public void setEnableZooming(boolean enableZooming) {
		this.enableZooming = enableZooming;
	}

	public boolean isEnablePaging() {
		return enablePaging;
	}

	public void setEnablePaging(boolean enablePaging) {
		this.enablePaging = enablePaging;
	}

	public boolean isShowScrollbars() {
		return showScrollbars;
	}

	public void setShowScrollbars(boolean showScrollbars) {
		this.showScrollbars = showScrollbars;
	}

	public boolean isValid(Context c) {
		// The content needs a positive size as well as the frame, and its file must exist.
		if (!isValidWidthHeight() || getContentW() <= 0 || getContentH() <= 0) {
			return false;
		}
		return TMFile.fileExists(c, getFile());
	}
}
