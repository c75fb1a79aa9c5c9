/*
 * A view pager whose swiping can be switched off. While locked it neither handles nor intercepts
 * touches, so the events pass on to the pages' own views.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
	/**
	 * True blocks swiping. Only the two touch methods check it, so page changes made in code are
	 * not affected.
	 */
	private boolean swipeLocked = false;

	///////////////////////////////////////
	////  CONSTRUCTORS ////////////////////
	//////////////////////////////////////

	public CustomViewPager(Context context)
	{
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		return !swipeLocked ? super.onTouchEvent(ev) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return !swipeLocked ? super.onInterceptTouchEvent(ev) : false;
	}

	///////////////////////////////////////
	////  PUBLIC /////////////////////////
	//////////////////////////////////////

	/**
	 * Enable or disable swipe gesture.
	 * @param enabled True to allow finger swipes.
	 */
	public void setSwipeEnabled(boolean enabled)
	{
		this.swipeLocked = !enabled;
	}
}
