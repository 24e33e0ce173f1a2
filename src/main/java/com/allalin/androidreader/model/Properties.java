package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;

import java.io.Serializable;

/**
 * Reader settings: the app's settings file (ReaderApplication.properties) under the fields' names,
 * else the defaults; the constructor sets every value, so a new Properties can be read right away.
 */
public class Properties implements Serializable {

	private boolean allowAppRating;
	/** compared with "explore" (the trial edition) */
	private String appType;
	/** compared with "explore" (the trial edition) */
	private String productEdition;
	/** milliseconds before the scrubber hides again */
	private Double scrubberTimout;
	/** hex colour without '#' */
	private String scrollerBackground;
	private String analyticsKey;
	/** "Google" or "" */
	private String analyticsType;

	public Properties() {
		// Only a stored Boolean false turns rating off. A missing key or any other value, the
		// string "false" included, leaves it on.
		allowAppRating = !Boolean.FALSE.equals(setting("allowAppRating", null));
		appType = setting("appType", "");
		productEdition = setting("productEdition", "");
		// The setting is kept as text and parsed here, so the default "3000" gives 3000.0 ms.
		scrubberTimout = Double.valueOf(setting("scrubberTimout", "3000"));
		scrollerBackground = setting("scrollerBackground", "000000");
		analyticsKey = setting("analyticsKey", "");
		analyticsType = setting("analyticsType", "");
	}

	/**
	 * Gives def when there are no settings or the key is missing. The cast is unchecked, so a
	 * value of another type fails only where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T setting(String key, T def) {
		Object value = (ReaderApplication.properties == null) ? null : ReaderApplication.properties.get(key);
		return (value == null) ? def : (T) value;
	}

	public boolean getAllowAppRating() {
		return allowAppRating;
	}

	public void setAllowAppRating(boolean allowAppRating) {
		this.allowAppRating = allowAppRating;
	}

	public String getAppType() {
		return (appType == null) ? "" : appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getProductEdition() {
		return (productEdition == null) ? "" : productEdition;
	}

	public void setProductEdition(String productEdition) {
		this.productEdition = productEdition;
	}

	/**
	 * Timeout in milliseconds.
	 */
	public Double getScrubberTimout() {
		// Null gives 3000 ms, the same default as the constructor.
		return (scrubberTimout == null) ? Double.valueOf(3000.0) : scrubberTimout;
	}

	public void setScrubberTimout(Double scrubberTimout) {
		this.scrubberTimout = scrubberTimout;
	}

	public String getScrollerBackground() {
		return (scrollerBackground == null) ? "" : scrollerBackground;
	}

	public void setScrollerBackground(String scrollerBackground) {
		this.scrollerBackground = scrollerBackground;
	}

	public String getAnalyticsKey() {
		return (analyticsKey == null) ? "" : analyticsKey;
	}

	public void setAnalyticsKey(String analyticsKey) {
		this.analyticsKey = analyticsKey;
	}

	public String getAnalyticsType() {
		return (analyticsType == null) ? "" : analyticsType;
	}

	public void setAnalyticsType(String analyticsType) {
		this.analyticsType = analyticsType;
	}
}
