package com.allalin.androidreader.core;

/**
 * Told when an article's vertical pager settles on another page.
 */
public interface TwixlPageChangedListener
{
	/**
	 * position is the index, within the article, of the page now shown.
	 */
	void onPageChanged(int position);
}
