package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.webview.UIWebview;
import com.allalin.androidreader.extra.TMLog;

/**
 * Holds the interactive content of a scrollable (movie placeholders, nested movie, controls,
 * web viewers); ScrollableView fills it and calls cleanup when the scrollable goes away.
 */
public class ScrollableInteractiveContainer extends RelativeLayout {

	public ScrollableInteractiveContainer(Context context) {
		super(context);
	}

	/**
	 * Unloads the web viewers, releases the nested movie's surface and removes all children.
	 */
	public void cleanup() {
		TMLog.ed(getClass(), "cleanup");
		// Resources are released first, while the children can still be reached.
		release(this);
		removeAllViews();
	}

	private void release(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The search goes into nested groups, but not into a web viewer's own children.
			if (child instanceof UIWebview) {
				((UIWebview) child).unloadWebview();
			} else if (child instanceof TextureView) {
				TextureView tv = (TextureView) child;
				// The nested movie's surface is released here, because removing the views alone
				// does not release it.
				if (tv.getSurfaceTexture() != null) tv.getSurfaceTexture().release();
			} else if (child instanceof ViewGroup) {
				release((ViewGroup) child);
			}
		}
	}
}
