package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * Publication-wide settings read from the publication XML; a new Publication answers every getter
 * with its defaults, so the reader can ask before anything is parsed.
 */
public class Publication implements Serializable {

	/** How the app was built or opened; kept in ReaderApplication.appType. */
	public enum Type {
		single, magazine, kiosk, preview, library
	}

	private String name;
	private String version;
	private String edition;
	/** "left-to-right" or "right-to-left" */
	private String readingStyle;
	/** "both", "portrait" or "landscape" */
	private String bothOrientations;
	private boolean horizontalOnly;
	private boolean scrubber;
	private boolean scrollEnabled;
	private boolean showStatusBar;

	/**
	 * Defaults: left-to-right, both orientations, scrubber and scrolling on, status bar hidden.
	 * Name and version are empty, so isValidPublication is false.
	 */
	public Publication() {
		name = "";
		version = "";
		edition = "";
		readingStyle = "left-to-right";
		bothOrientations = "both";
		horizontalOnly = false;
		scrubber = true;
		scrollEnabled = true;
		showStatusBar = false;
	}

	public String getName() {
		return (name == null) ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return (version == null) ? "" : version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getEdition() {
		return (edition == null) ? "" : edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getReadingStyle() {
		// Null gives the constructor's default, so setReadingStyle(null) goes back to
		// "left-to-right".
		return (readingStyle == null) ? "left-to-right" : readingStyle;
	}

	public void setReadingStyle(String readingStyle) {
		this.readingStyle = readingStyle;
	}

	public String getBothOrientations() {
		// Util.resetSensorToOrientation treats any value other than "portrait" or "landscape" as
		// "both".
		return (bothOrientations == null) ? "both" : bothOrientations;
	}

	public void setBothOrientations(String bothOrientations) {
		this.bothOrientations = bothOrientations;
	}

	public boolean isHorizontalOnly() {
		return horizontalOnly;
	}

	public void setHorizontalOnly(boolean horizontalOnly) {
		this.horizontalOnly = horizontalOnly;
	}

	public boolean isScrubber() {
		return scrubber;
	}

	public void setScrubber(boolean scrubber) {
		this.scrubber = scrubber;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}

	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	/**
	 * A publication counts as loaded once the parser gave it a name or a version; a new
	 * Publication has neither, so it is not valid.
	 */
	public boolean isValidPublication() {
		// Either one is enough; a publication with a version but no name is still valid.
		return !getName().equals("") || !getVersion().equals("");
	}
}
