/*
 * A Scroller that forces one stored duration on every scroll it runs, with a decelerating curve.
 * It is put into a ViewPager by reflection, so the pager's page changes last that many
 * milliseconds. setViewPagerSpeed stores the duration and installs this object; setInstantSpeed
 * passes 0 and setDefaultSpeed passes 250.
 */
package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

/**
 * Scroller set into a ViewPager to choose how long its page changes take.
 */
public class ViewPagerScroller extends Scroller
{
	public static final int DEFAULT_SPEED = 250;
	private int duration = DEFAULT_SPEED;

	public ViewPagerScroller(Context context)
	{
		super(context, new DecelerateInterpolator());
	}

	/**
	 * The pager's own duration is discarded in favour of the stored one, so a duration of 0
	 * finishes the scroll at once.
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration)
	{
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, duration);
	}

	public void setViewPagerSpeed(int duration, ViewPager viewPager)
	{
		TMLog.ed(getClass(), "setViewPagerSpeed");
		this.duration = duration;
		try
		{
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(viewPager, this);
		}
		catch (Exception e)
		{
			TMLog.e(getClass(), "Could not set the pager's scroller", e);
		}
	}

	public void setInstantSpeed(ViewPager viewPager)
	{
		setViewPagerSpeed(0, viewPager);
	}

	public void setDefaultSpeed(ViewPager viewPager)
	{
		setViewPagerSpeed(DEFAULT_SPEED, viewPager);
	}
}
