/*
 * Concrete row view that inflates the bonus history layout into itself and binds its text views
 * through the AndroidAnnotations view-change notifier. The constructor registers the view with its
 * own notifier. build then calls onFinishInflate, which inflates the layout and fires the notifier
 * so that onViewChanged fills amountView, totalView and dateView. A view made with the constructor
 * alone stays empty until onFinishInflate runs.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BonusHistoryItemViewImpl
	extends BonusHistoryItemView
	implements HasViews, OnViewChangedListener {

  private boolean alreadyInflated_ = false;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public BonusHistoryItemViewImpl(Context context) {
    super(context);
    init_();
  }

  public static BonusHistoryItemView build(Context context) {
    BonusHistoryItemViewImpl instance = new BonusHistoryItemViewImpl(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    // The flag keeps the layout from being inflated a second time if onFinishInflate is called
    // again.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.bonus_history_item_view, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Swaps in this view's own notifier just long enough to register as its listener, then
    // restores whichever notifier was current before.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    amountView = (TextView) hasViews.internalFindViewById(R.id.amount);
    totalView = (TextView) hasViews.internalFindViewById(R.id.totalBonuses);
    dateView = (TextView) hasViews.internalFindViewById(R.id.dateTextView);
  }
}
