/*
 * Describes one movie on a page: its source URL, playback options such as autoplay, looping, start
 * delay and full-screen play, and an analytics name, with string constants for playback commands.
 * The constructor sets defaults, so an unparsed movie has id -1, an empty URL and every flag off
 * except returning to the poster frame. isValid decides from the frame size and the source whether
 * the movie can be shown.
 */
package com.allalin.androidreader.model;

import android.content.Context;

import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;

public class Movie extends TwixlElement implements Serializable {

	public static String PAUSE = "pause";
	public static String STOP = "stop";
	public static String RESUME = "resume";
	public static String PLAY = "play";
	public static String START = "start";

	private int id;
	private String url;
	private boolean autoplay;
	private boolean showControls;
	private boolean loop;
	private float delay;
	private boolean playFullscreen;
	private boolean returnToPosterFrame;
	private String analyticsName;

	public Movie() {
		id = -1;
		url = "";
		autoplay = false;
		showControls = false;
		loop = false;
		playFullscreen = false;
		analyticsName = "";
		delay = 0;
		returnToPosterFrame = true;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public float getDelay() {
		return delay;
	}

	public void setDelay(float delay) {
		this.delay = delay;
	}

	public boolean isPlayFullscreen() {
		return playFullscreen;
	}

	public void setPlayFullscreen(boolean playFullscreen) {
		this.playFullscreen = playFullscreen;
	}

	public boolean isReturnToPosterFrame() {
		return returnToPosterFrame;
	}

	public void setReturnToPosterFrame(boolean returnToPosterFrame) {
		this.returnToPosterFrame = returnToPosterFrame;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public boolean isValid(Context c) {
		if (!isValidWidthHeight()) {
			return false;
		}
		// url's can be remote or local
		if (getUrl().startsWith("http://") || getUrl().startsWith("https://")) {
			return true;
		}

		// Any other URL, including the default "", is looked up as a local file through the given
		// Context.
		return TMFile.fileExists(c, getUrl());
	}
}
