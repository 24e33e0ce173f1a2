package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One state of a Multistate: its image (file), the image used when the multistate is shown
 * fullscreen (full), and the elements placed on it.
 */
public class State extends MediaHolder implements Serializable {

	private String name;
	private String file;
	private String full;

	public State() {
		name = "";
		file = "";
		full = "";
	}

	public String getName() {
		return (name == null) ? "" : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile() {
		// A null file reads as "", and getFull returns this when full is also null or "".
		return (file == null) ? "" : file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * Falls back to file when no fullscreen image was given, so fullscreen shows the normal image.
	 */
	public String getFull() {
		return (full == null || full.equals("")) ? getFile() : full;
	}

	public void setFull(String full) {
		this.full = full;
	}
}
