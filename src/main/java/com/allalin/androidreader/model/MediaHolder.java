/*
 * Base for containers of a page's interactive media: lists of buttons, movies, sounds, web viewers
 * and image sequences, each starting empty. The setters replace a list by reference, so later
 * changes to the passed list show through. addButtons instead appends each given button after
 * those already held, keeping duplicates. Page extends this class and reaches buttons through the
 * protected field.
 */
package com.allalin.androidreader.model;

import java.util.ArrayList;

public class MediaHolder extends TwixlElement {

	protected ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	protected ArrayList<Movie> movies = new ArrayList<Movie>();
	protected ArrayList<Sound> sounds = new ArrayList<Sound>();
	protected ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();
	private ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public void addButtons(ArrayList<TMButton> buttons) {
		for (TMButton button : buttons) {
			this.buttons.add(button);
		}
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}

	public void setMovies(ArrayList<Movie> movies) {
		this.movies = movies;
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public void setSounds(ArrayList<Sound> sounds) {
		this.sounds = sounds;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}

	public void setWebviewers(ArrayList<Webviewer> webviewers) {
		this.webviewers = webviewers;
	}

	public ArrayList<ImageSequence> getImagessequences() {
		return imagessequences;
	}

	public void setImagessequences(ArrayList<ImageSequence> imagessequences) {
		this.imagessequences = imagessequences;
	}
}
