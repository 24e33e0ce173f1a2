/*
 * Builds a horizontal strip with one cell for each article that is shown in the scrubber, marks
 * the cell of the current article and scrolls to it, and hides itself once a timer runs out.
 * setScrubberItems must run before pageChanged does anything, since items is null until then.
 * setTimeout must run before toggleScrubber shows the bar or a cell is tapped, since restartTimer
 * unboxes timeout.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.TocElement;
import com.allalin.androidreader.topbar.UITopbar;

import java.util.ArrayList;

/**
 * The old bottom bar of article thumbnails (layout/main, oldScrubberBottomBar), used on tablets
 * when the launch asks for it; it hides itself after the scrubber timeout.
 */
public class UIScrubber extends RelativeLayout {

	private Double timeout;
	private HorizontalScrollView strip;
	private LinearLayout items;
	/**
	 * One shared instance, so removeCallbacks(hide) can cancel the hide that is still pending.
	 */
	private final Runnable hide = new Runnable() {
		public void run() {
			setVisibility(View.GONE);
		}
	};

	public UIScrubber(Context context) {
		super(context);
	}

	public UIScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** auto-hide delay in ms */
	public void setTimeout(Double timeout) {
		TMLog.ed(getClass(), "setTimeout");
		this.timeout = timeout;
	}

	/** One cell (layout/toc_cell) per article shown in the scrubber; a tap opens its article. */
	public void setScrubberItems(final TwixlReaderAndroidActivity act, ArrayList<Article> articles) {
		TMLog.ed(getClass(), "setScrubberItems");
		// Clears the old strip, so calling this again rebuilds the cells instead of adding to
		// them.
		removeAllViews();
		setBackgroundColor(Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 0.9));
		int foreground = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);
		strip = new HorizontalScrollView(getContext());
		items = new LinearLayout(getContext());
		strip.addView(items);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A fixed 220dp per cell, e.g. 440 px on a screen of density 2.0.
		int cellWidth = Math.round(220 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < articles.size(); i++) {
			Article article = articles.get(i);
			// Hidden articles get no cell, but the cells still carry their index in the full list,
			// so tags can have gaps, such as 0, 2, 5.
			if (!article.isShowInScrubber()) {
				continue;
			}
			TocElement element = new TocElement(new JsonArticle());
			element.setTitle(article.getTitle());
			element.setTagline(article.getTagline());
			// Without pages the thumb url stays unset, and fillCell then hides the thumbnail.
			ArrayList<Page> pages = Util.getCorrectPages(article);
			if (!pages.isEmpty()) {
				element.setThumb_url(pages.get(0).getThumb());
			}
			View cell = LayoutInflater.from(getContext()).inflate(R.layout.toc_cell, items, false);
			UITopbar.fillCell(cell, element, foreground);
			// The tag is the reader's article index, not the cell's position, so both the click
			// and pageChanged work with article indexes.
			cell.setTag(i);
			cell.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Restarting the timer keeps the strip up after a tap; the marking is redone
					// once the link has changed the current article.
					restartTimer();
					act.doArticleAndPageLink((Integer) v.getTag(), 0, true);
					pageChanged(ReaderApplication.currentArticle);
				}
			});
			items.addView(cell, new LinearLayout.LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT));
		}
		pageChanged(ReaderApplication.currentArticle);
	}

	public void toggleScrubber() {
		TMLog.ed(getClass(), "toggleScrubber");
		if (getVisibility() == View.VISIBLE) {
			removeCallbacks(hide);
			setVisibility(View.GONE);
		} else {
			pageChanged(ReaderApplication.currentArticle);
			setVisibility(View.VISIBLE);
			bringToFront();
			restartTimer();
		}
	}

	/** Marks the cell of the given article (or of the last shown one before it) and scrolls to it. */
	public void pageChanged(int article) {
		TMLog.ed(getClass(), "pageChanged");
		if (items == null) {
			return;
		}
		View current = null;
		for (int i = 0; i < items.getChildCount(); i++) {
			View cell = items.getChildAt(i);
			// Tags rise from cell to cell, so this ends on the last cell at or before the article.
			// With tags 0, 2, 5 and article 4, cell 2 is marked; with article 0 and a first tag of
			// 1, no cell is marked.
			if ((Integer) cell.getTag() <= article) {
				current = cell;
			}
			cell.setSelected(false);
			cell.setBackgroundColor(Color.TRANSPARENT);
		}
		if (current != null) {
			final View marked = current;
			marked.setSelected(true);
			marked.setBackgroundColor(0x66FFD000);
			// Posted so the scroll runs after layout, when getLeft of a newly added cell holds its
			// real offset.
			strip.post(new Runnable() {
				public void run() {
					strip.smoothScrollTo(marked.getLeft(), 0);
				}
			});
		}
	}

	private void restartTimer() {
		// Cancels any pending hide first, so only one is ever queued; timeout is rounded to whole
		// milliseconds.
		removeCallbacks(hide);
		postDelayed(hide, Math.round(timeout.doubleValue()));
	}
}
