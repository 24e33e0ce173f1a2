package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

/**
 * A placed sound; tapping its area plays it, and auto sounds start with the page after their
 * delay.
 */
public class Sound extends TwixlElement implements Serializable {

	// options of a sound action (Action.getOption())
	public static String PLAY = "play";
	public static String PAUSE = "pause";
	public static String RESUME = "resume";
	public static String STOP = "stop";
	public static String PLAY_RESUME = "play_resume";

	private int id;
	private String url;
	private boolean auto;
	private float delay;

	public Sound() {
		// An id of -1 marks a sound whose id was never set.
		id = -1;
		url = "";
		auto = false;
		delay = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		// A null url reads as "", so the startsWith checks in isValid never see null.
		return (url == null) ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public boolean isValid(Context c) {
		// The size is checked first, so a sound with a bad size fails even when its file exists.
		if (!isValidWidthHeight()) {
			return false;
		}
		// url's can be remote or local
		if (getUrl().startsWith("http://") || getUrl().startsWith("https://")) {
			// Only http and https urls count as remote and pass without a file check; any other
			// url, "" included, must exist as a local file.
			return true;
		}

		return TMFile.fileExists(c, getUrl());
	}
}
