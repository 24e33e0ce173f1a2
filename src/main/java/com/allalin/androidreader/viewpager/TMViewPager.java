/*
 * ViewPager that ignores touch unless paging has been enabled, and offers next, previous, first
 * and last jumps. The current index is read from ReaderApplication.currentArticle and the count
 * from the linked activity, so linkActivity must run before any jump.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

public class TMViewPager extends ViewPager
{
	private TwixlReaderAndroidActivity activity;

	/**
	 * False by default, so swiping stays off until setPagingEnabled(true) is called.
	 */
	private boolean enabled;


	public TMViewPager(Context context)
	{
		super(context);
	}


	public TMViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		TMLog.ed(getClass(), "onTouchEvent");
		TMLog.ed(getClass(), "Action:" + ev.getAction());
		// When disabled, super never sees the event and false is returned.
		return this.enabled && super.onTouchEvent(ev);
	}

	public void linkActivity(TwixlReaderAndroidActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		TMLog.ed(getClass(), "onInterceptTouchEvent");
		boolean intercepted = false;
		try
		{
			if(this.enabled)
			{
				if(super.onInterceptTouchEvent(ev))
				{
					intercepted = true;

				}
			}
		}catch (Exception e){}

		return intercepted;
	}


	public void setPagingEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	public void next()
	{
		TMLog.ed(getClass(), "next");
		// Example: with 5 articles and index 4, the check 4 < 4 fails and nothing happens.
		if (ReaderApplication.currentArticle < this.getTotalItems() - 1)
		{
			this.setActiveItem(ReaderApplication.currentArticle + 1);
		}
	}


	public void previous()
	{
		TMLog.ed(getClass(), "previous");
		if (ReaderApplication.currentArticle != 0)
		{
			this.setActiveItem(ReaderApplication.currentArticle - 1);
		}
	}


	public void first()
	{
		TMLog.ed(getClass(), "first");
		if (ReaderApplication.currentArticle != 0)
		{
			this.setActiveItem(0);
		}
	}


	public void last()
	{
		TMLog.ed(getClass(), "last");
		if (ReaderApplication.currentArticle != this.getTotalItems() - 1)
		{
			this.setActiveItem(this.getTotalItems() - 1);
		}
	}


	private void setActiveItem(int position)
	{
		TMLog.ed(getClass(), "setActiveItem");
		ViewPagerScroller scroller = new ViewPagerScroller(this.getContext());
		// Default speed is set again right after setCurrentItem, so the instant setting covers
		// only this jump.
		scroller.setInstantSpeed(this);
		this.setCurrentItem(position);
		scroller.setDefaultSpeed(this);
	}


	private int getTotalItems()
	{
		return this.activity.getTotalItems();
	}
}
