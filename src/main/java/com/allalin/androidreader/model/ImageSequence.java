/*
 * Holds an image sequence's settings, with getters that turn a null string into "", and checks
 * whether the sequence can be shown. isValid needs a valid frame, a count above zero, and a first
 * image, named by getFirstImageUrl, that exists as a file.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

/**
 * A sequence of images scrubbed by dragging; image i is basepath + "_" + i (three digits) + "." +
 * format, starting at 000.
 */
public class ImageSequence extends TwixlElement implements Serializable {

	private String basepath;
	/** file extension without the dot, e.g. "jpg" */
	private String format;
	private int count;
	private boolean loop;
	private boolean reverse;
	private String analyticsName;

	public ImageSequence() {
		basepath = "";
		format = "";
		count = 0;
		loop = false;
		reverse = false;
		analyticsName = "";
	}

	public String getBasepath() {
		return (basepath == null) ? "" : basepath;
	}

	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}

	public String getFormat() {
		return (format == null) ? "" : format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public String getAnalyticsName() {
		return (analyticsName == null) ? "" : analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public String getFirstImageUrl() {
		// Example: basepath "seq/a" and format "jpg" give "seq/a_000.jpg"; with an empty format
		// the name ends in a dot.
		return getBasepath() + "_000." + getFormat();
	}

	public boolean isValid(Context c) {
		// ImageSequenceView divides the width by the count.
		if (!isValidWidthHeight() || getCount() <= 0) {
			// A count of 0 returns false before any file is looked up.
			return false;
		}
		return TMFile.fileExists(c, getFirstImageUrl());
	}
}
