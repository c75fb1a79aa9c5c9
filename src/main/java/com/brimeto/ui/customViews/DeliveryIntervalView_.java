/*
 * Wires the delivery interval layout into DeliveryIntervalView through the annotation library's
 * view-change notifier. Each constructor registers this view with its own notifier. When inflation
 * finishes, onFinishInflate inflates the layout into the view once and fires that notifier. The
 * notifier calls onViewChanged, which looks up the child views, stores them in the parent's fields
 * and runs setupViews, so those fields stay null until onFinishInflate has run.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DeliveryIntervalView_ extends DeliveryIntervalView
		implements HasViews, OnViewChangedListener
{

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	/**
	 * Keeps the layout from being inflated twice if onFinishInflate is called more than once.
	 */
	private boolean alreadyInflated_ = false;

	public DeliveryIntervalView_(Context context)
	{
		super(context);
		init_();
	}

	public DeliveryIntervalView_(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init_();
	}

	public DeliveryIntervalView_(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		init_();
	}

	@Override
	public void onFinishInflate()
	{
		if (!alreadyInflated_)
		{
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.delivery_interval_view, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_()
	{
		// The current notifier is held statically. It is swapped for this view's own notifier just
		// long enough to register this listener, then restored, so other views' registrations are
		// not redirected here.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
			.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Unchecked cast: the caller picks T, and a wrong type fails with ClassCastException where
		// the result is used.
		return (T) findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews hasViews)
	{
		switcherView = (SwitcherView) hasViews.internalFindViewById(R.id.intervalTypesSwitch);
		intervalSpinner = (AppCompatSpinner) hasViews.internalFindViewById(R.id.intervalSpinner);
		deliveryIntervalsContainer = (LinearLayout) hasViews.internalFindViewById(R.id.deliveryIntervalsContainer);
		intervalsInfoContainer = (LinearLayout) hasViews.internalFindViewById(R.id.intervalsInfoContainer);
		intervalProgressBar = (ProgressBar) hasViews.internalFindViewById(R.id.intervalProgressBar);
		// setupViews comes last so that all five child fields are assigned when it runs.
		setupViews();
	}

}
