package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds the decoded strips of a long page; LongpageScrollview places them with margins.
 */
public class LongpageBackgroundContainer extends RelativeLayout {

	/**
	 * Only the code constructor: without an AttributeSet constructor, XML inflation fails.
	 */
	public LongpageBackgroundContainer(Context context) {
		super(context);
	}
}
