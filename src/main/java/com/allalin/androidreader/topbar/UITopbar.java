package com.allalin.androidreader.topbar;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * The reader's top bar over the pages: title, table of contents, bookmarks, search and the
 * background music button. renderXML makes a new one at every start.
 */
public class UITopbar {
	// Behaviour comes with the navigation issue.

	private TwixlReaderAndroidActivity activity;
	private RelativeLayout root;
	private boolean visible = false;

	public UITopbar(TwixlReaderAndroidActivity act, RelativeLayout root) {
		TMLog.ed(getClass(), "UITopbar");
		this.activity = act;
		this.root = root;
	}

	/**
	 * Height of the bar in pixels: the theme's action bar size, 48dp if the theme has none.
	 */
	public static int getHeight(Context context) {
		TMLog.ed(UITopbar.class, "getHeight");
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return Math.round(48 * context.getResources().getDisplayMetrics().density);
	}

	public void updateTitle() {
		TMLog.ed(getClass(), "updateTitle");
	}

	/** false until shown */
	public boolean isVisible() {
		return visible;
	}

	public void show() {
		TMLog.ed(getClass(), "show");
		visible = true;
	}

	public void hideEverything() {
		TMLog.ed(getClass(), "hideEverything");
		visible = false;
	}

	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		if (visible) {
			hideEverything();
		} else {
			show();
		}
	}

	public void showTOC() {
		TMLog.ed(getClass(), "showTOC");
	}

	public void hideTOC() {
		TMLog.ed(getClass(), "hideTOC");
	}

	public void showBookmarks() {
		TMLog.ed(getClass(), "showBookmarks");
	}

	public void addBookmark() {
		TMLog.ed(getClass(), "addBookmark");
	}

	public void removeBookmark() {
		TMLog.ed(getClass(), "removeBookmark");
	}

	/** shows whether the current page is bookmarked */
	public void showIsBookmarked() {
		TMLog.ed(getClass(), "showIsBookmarked");
	}

	public void showSearch(String query) {
		TMLog.ed(getClass(), "showSearch");
	}

	/**
	 * Sets the music button's image: "bg_music_play", "bg_music_pause", or "" to hide it. The
	 * button calls UIBackgroundMusic.mediaButtonClicked().
	 */
	public void setBackgroundMediaButton(String drawableName) {
		TMLog.ed(getClass(), "setBackgroundMediaButton");
	}
}
