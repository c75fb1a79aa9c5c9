/*
 * Binds a FilterItemView's child views from comment_filter_view, both for rows built in code and
 * for rows declared in XML. Constructors register this instance with its own notifier.
 * onFinishInflate then inflates the row layout once and fires the notifier, which runs
 * onViewChanged to fill the inherited view fields by id.
 */
package com.brimeto.ui.fragments.comments.commentFilters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.StarRatingView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TitleValueCheckableView_
    extends FilterItemView
    implements HasViews, OnViewChangedListener
{

    private boolean viewsInitialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public TitleValueCheckableView_(Context context) {
        super(context);
        initViews();
    }

    public TitleValueCheckableView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TitleValueCheckableView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Calls onFinishInflate by hand because a view built with a constructor is not inflated from
     * XML, so the framework never calls it and the child views would stay unbound. Use this
     * instead of the constructor for rows made in code.
     */
    public static FilterItemView create(Context context) {
        TitleValueCheckableView_ instance = new TitleValueCheckableView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps a repeated call from adding the row's children a second time.
        if (!viewsInitialized) {
            viewsInitialized = true;
            inflate(getContext(), com.brimeto.R.layout.comment_filter_view, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Works like the same step in CommentsFiltersLayout_: the registration goes to this view's
     * notifier, then the earlier notifier is restored.
     */
    private void initViews() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        onAfterInject();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields left null here, by an id missing from the layout, would make FilterItemView's
        // onAttachedToWindow and setters throw.
        titleView = ((TextView) hasViews.internalFindViewById(R.id.filterViewText));
        ratingView = ((StarRatingView) hasViews.internalFindViewById(R.id.filterViewRating));
        countView = ((TextView) hasViews.internalFindViewById(R.id.filterCountText));
        checkedIcon = ((ImageView) hasViews.internalFindViewById(R.id.filterViewChecked));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.commentFilterViewProgressBar));
        dividerView = ((View) hasViews.internalFindViewById(R.id.filterViewDivider));
    }

}
