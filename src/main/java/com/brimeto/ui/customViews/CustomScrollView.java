/*
 * A nested scroll view that reports every scroll change to a weakly held listener and takes the
 * touch stream from its children once a drag is mainly vertical. Construction assigns an id if
 * none was given and turns off fading edges and overscroll. The gesture detector is created right
 * away only on the main thread; otherwise onAttachedToWindow creates it, and onInterceptTouchEvent
 * relies on it being non-null.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;

import java.lang.ref.WeakReference;

public class CustomScrollView extends NestedScrollView
{
	private static final String TAG = CustomScrollView.class.getSimpleName();
	/**
	 * Held weakly so the view does not keep its listener alive; it starts empty, so get() returns
	 * null until setDelegate is called.
	 */
	private WeakReference<ScrollListener> delegate = new WeakReference<ScrollListener>(null);
	private GestureDetector gestureDetector;
	private VerticalScrollListener gestureListener;
	private Runnable scrollChecker;
	/**
	 * Polling period in milliseconds for scrollChecker.
	 */
	private int scrollCheckInterval = 100;
	private int lastScrollY;

	///////////////////////////////////////
	////  CONSTRUCTORS ////////////////////
	//////////////////////////////////////

	public CustomScrollView(Context context)
	{
		super(context);
		init();
	}

	public CustomScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	///////////////////////////////////////
	////  PRIVATE /////////////////////////
	//////////////////////////////////////

	private void init()
	{
		if(getId() == -1)
		{
			// -1 is View.NO_ID. A view without an id gets one from the app-wide counter, and the
			// framework saves and restores view state only for views that have an id.
			setId(CoreUtils.nextCounter());
		}
		setFadingEdgeLength(0);
		CoreUtils.disableOverScroll(this);
		if(CoreUtils.isMainThread()) initGestureAndScrollCheck();
	}

	private void initGestureAndScrollCheck()
	{
		// Both parts are created lazily and only once, so running this from init and again from
		// onAttachedToWindow does not replace them.
		if(gestureDetector == null)
		{
			gestureListener = new VerticalScrollListener();
			gestureDetector = new GestureDetector(AppContextHolder.context, gestureListener);
		}
		if(scrollChecker == null)
		{
			// Polls scrollY every scrollCheckInterval ms and reposts itself only while the value
			// keeps changing; the first poll with an unchanged value ends the loop. Example:
			// lastScrollY 0 and scrollY 120 reposts, and a following read of 120 stops.
			scrollChecker = new Runnable()
			{
				public void run()
				{
					int newScrollY = getScrollY();
					if (lastScrollY - newScrollY != 0)
					{
						lastScrollY = getScrollY();
						CustomScrollView.this.postDelayed(scrollChecker, scrollCheckInterval);
					}
				}
			};
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		initGestureAndScrollCheck();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Intercepts when the base class wants the stream, or when the detector's onScroll found
		// the drag more vertical than horizontal, so horizontally scrolling children keep their
		// swipes.
		return super.onInterceptTouchEvent(ev) || gestureDetector.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY)
	{
		super.onScrollChanged(x, y, oldX, oldY);

		if(delegate.get() != null)
		{
			// The content height is the first child's measured height, or 0 when there is no
			// child, and it is passed along so the listener can relate y to the content size.
			int contentHeight = getChildAt(0) != null ? getChildAt(0).getMeasuredHeight() : 0;
			delegate.get().onScrollChanged(this, x, y, oldX, oldY, contentHeight);
		}
	}

	///////////////////////////////////////
	////  PUBLIC /////////////////////////
	//////////////////////////////////////

	public void setDelegate(ScrollListener delegate)
	{
		this.delegate = new WeakReference<ScrollListener>(delegate);
		if(this.delegate == null)
		{
			gestureListener = null;
			gestureDetector = null;
		}
	}

	///////////////////////////////////////
	////  INTERNAL CLASSES ////////////////
	//////////////////////////////////////

	public interface ScrollListener
	{
		void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldX, int oldY, int contentHeight);
	}

	class VerticalScrollListener extends GestureDetector.SimpleOnGestureListener
	{
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Claims the scroll only when the step is mostly vertical: distanceY 10 with distanceX
			// 4 returns true, while equal components return false.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}
}
