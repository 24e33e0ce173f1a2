/*
 * Holds a multi-state object: an ordered list of State entries and how they are shown, including
 * auto-play, looping, tap to pause, transitions, indicator colours and full-screen display. String
 * constants name the commands that move to a given, next or previous state. Time values use mixed
 * units. interval and delay are stored in seconds and converted to milliseconds by their getters,
 * while transitionDuration is converted by its setter. isValid checks the frame size and nothing
 * else.
 */
package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Multistate extends TwixlElement implements Serializable {

	public static String GO_TO_STATE = "go_to_state";
	public static String GO_TO_NEXT_STATE = "go_to_next_state";
	public static String GO_TO_PREVIOUS_STATE = "go_to_previous_state";

	private int id;
	private double scrollViewIndicatorOpacity;
	private boolean userInteractionAllowed;
	private boolean showScrollBars;
	private boolean autoPlay;
	private boolean tapPlayPause;
	private boolean loop;
	private String scrollViewIndicatorActiveColor;
	private String scrollViewIndicatorInactiveColor;
	private String scrollViewIndicatorBackgroundColor;
	private String fullScreenBackgroundColor;
	private boolean showScrollViewIndicator;
	private String initialSlide;
	private String transitionStyle;
	private String stopAtState;
	private ArrayList<State> states;
	private boolean showFullscreen;
	private String analyticsName;
	private double interval;
	private double delay;
	private double transitionDuration;

	public Multistate() {
		// Starts with an empty state list, so getStates returns a list until setStates is given
		// null.
		states = new ArrayList<State>();
		showScrollViewIndicator = false;
		transitionStyle = "none";
		autoPlay = false;
		tapPlayPause = false;
		loop = false;
		setAnalyticsName("");
		// Written straight to the field, bypassing the seconds-to-milliseconds setter, so this
		// default already means 1000 ms.
		transitionDuration = 1000;
		delay = 0;
		// Stored in seconds and scaled by the getter, so this default reads back as 1000 ms.
		interval = 1;
		fullScreenBackgroundColor = "000000";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getScrollViewIndicatorOpacity() {
		return scrollViewIndicatorOpacity;
	}

	public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
		this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
	}

	/**
	 * Interval in milliseconds.
	 */
	public long getInterval() {
		// The cast truncates toward zero: 2.5 s gives 2500 ms and 0.0004 s gives 0. Passing the
		// result back into setInterval scales it twice, so 1000 ms would read back as 1000000.
		return (long) (interval * 1000);
	}

	public void setInterval(double interval) {
		this.interval = interval;
	}

	/**
	 * Delay in milliseconds.
	 */
	public long getDelay() {
		// Same seconds-to-milliseconds conversion as getInterval: setDelay(0.25) reads back as
		// 250.
		return (long) (delay * 1000);
	}

	public void setDelay(double delay) {
		this.delay = delay;
	}

	public boolean isShowScrollViewIndicator() {
		return showScrollViewIndicator;
	}

	public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
		this.showScrollViewIndicator = showScrollViewIndicator;
	}

	public boolean isUserInteractionAllowed() {
		return userInteractionAllowed;
	}

	public void setUserInteractionAllowed(boolean userInteractionAllowd) {
		this.userInteractionAllowed = userInteractionAllowd;
	}

	public boolean isShowScrollBars() {
		return showScrollBars;
	}

	public void setShowScrollBars(boolean showScrollBars) {
		this.showScrollBars = showScrollBars;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isTapPlayPause() {
		return tapPlayPause;
	}

	public void setTapPlayPause(boolean tapPlayPause) {
		this.tapPlayPause = tapPlayPause;
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public String getScrollViewIndicatorActiveColor() {
		return scrollViewIndicatorActiveColor;
	}

	public void setScrollViewIndicatorActiveColor(
			String scrollViewIndicatorActiveColor) {
		this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
	}

	public String getScrollViewIndicatorInactiveColor() {
		return scrollViewIndicatorInactiveColor;
	}

	public void setScrollViewIndicatorInactiveColor(
			String scrollViewIndicatorInactiveColor) {
		this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
	}

	public String getScrollViewIndicatorBackgroundColor() {
		return scrollViewIndicatorBackgroundColor;
	}

	public void setScrollViewIndicatorBackgroundColor(
			String scrollViewIndicatorBackgroundColor) {
		this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
	}

	public String getFullScreenBackgroundColor() {
		return fullScreenBackgroundColor;
	}

	public void setFullScreenBackgroundColor(String fullScreenBackgroundColor) {
		this.fullScreenBackgroundColor = fullScreenBackgroundColor;
	}

	public String getInitialSlide() {
		return initialSlide;
	}

	public void setInitialSlide(String initialSlide) {
		this.initialSlide = initialSlide;
	}

	public String getTransitionStyle() {
		return transitionStyle;
	}

	public void setTransitionStyle(String transitionStyle) {
		this.transitionStyle = transitionStyle;
	}

	public String getStopAtState() {
		return stopAtState;
	}

	public void setStopAtState(String stopAtState) {
		this.stopAtState = stopAtState;
	}

	public ArrayList<State> getStates() {
		return states;
	}

	public void setStates(ArrayList<State> states) {
		// Replaces the list by reference, so the passed list becomes the object's state list.
		this.states = states;
	}

	public boolean isShowFullscreen() {
		return showFullscreen;
	}

	public void setShowFullscreen(boolean showFullscreen) {
		this.showFullscreen = showFullscreen;
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}

	public double getTransitionDuration() {
		// Already in milliseconds, returned as a double, unlike getInterval and getDelay, which
		// return long.
		return this.transitionDuration;
	}

	public void setTransitionDuration(double transitionDuration) {
		// Converts on the way in: setTransitionDuration(0.5) stores 500. Feeding
		// getTransitionDuration back in multiplies again, so the default 1000 would become
		// 1000000.
		this.transitionDuration = 1000 * transitionDuration; // sec. to ms
	}

	public boolean isValid() {
		return isValidWidthHeight();
	}
}
