/*
 * A staggered grid layout manager that turns off predictive item animations and stops index errors
 * in the layout pass from propagating.
 */
package com.brimeto.ui.customViews;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class CustomStaggeredGridLayoutManager extends StaggeredGridLayoutManager
{
	public CustomStaggeredGridLayoutManager(int spanCount, int orientation)
	{
		super(spanCount, orientation);
	}

	@Override
	public boolean supportsPredictiveItemAnimations()
	{
		return false;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		// An IndexOutOfBoundsException from the base layout pass is caught and ignored, so the
		// layout call returns normally instead of throwing.
		try
		{
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e)
		{

		}
	}
}
