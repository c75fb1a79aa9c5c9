/*
 * A pull-to-refresh container that stops intercepting touches once the finger has moved sideways
 * beyond the touch slop, leaving horizontal gestures to its children.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefreshLayout extends SwipeRefreshLayout
{

	private float downX;

	private int touchSlop;

	public CustomSwipeToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				MotionEvent down = MotionEvent.obtain(ev);
				downX = down.getX();
				break;
			case MotionEvent.ACTION_MOVE:
			{
				// Distance is measured from the ACTION_DOWN x. With a 24 px slop, a down at 100
				// followed by a move to 130 is 30 px off, so this returns false and the child
				// keeps the gesture.
				if (Math.abs(ev.getX() - downX) > touchSlop)
				{
					return false;
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
