package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds the decoded tiles of a scrollable; ScrollableView places them with margins.
 */
public class ScrollableBackgroundContainer extends RelativeLayout {

	/**
	 * Only the code constructor: without an AttributeSet constructor, XML inflation fails.
	 */
	public ScrollableBackgroundContainer(Context context) {
		super(context);
	}
}
