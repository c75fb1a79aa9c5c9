/*
 * Binds the comment sort-and-filter panel's layout to the view fields declared in
 * SortFiltersBaseLayout. Each constructor runs the injection step with this instance's own
 * notifier. Later, onFinishInflate inflates comments_filters_layout into the view and fires that
 * notifier, which calls onViewChanged to look up each child by id and store it in the inherited
 * fields. Those fields stay null until then, so onFinishInflate must run before the base class's
 * onAttachedToWindow touches them.
 */
package com.brimeto.ui.fragments.comments.commentFilters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CommentsFiltersLayout_
    extends SortFiltersBaseLayout
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate, so a repeated call does not add a second copy of the
     * layout's children.
     */
    private boolean viewsInitialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public CommentsFiltersLayout_(Context context) {
        super(context);
        notifyDelegate();
    }

    public CommentsFiltersLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        notifyDelegate();
    }

    public CommentsFiltersLayout_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        notifyDelegate();
    }

    @Override
    public void onFinishInflate() {
        if (!viewsInitialized) {
            viewsInitialized = true;
            inflate(getContext(), com.brimeto.R.layout.comments_filters_layout, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Makes this view's notifier the current one so the listener registration lands on it, then
     * restores the notifier that was current before. Being private, it is unrelated to the base
     * class's private notifyDelegate and sends no filter callback.
     */
    private void notifyDelegate() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        onAfterInject();
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Runs once per inflation. An id missing from the layout leaves its field null, and a view of
     * another class fails the cast here.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        topDivider = ((View) hasViews.internalFindViewById(R.id.filtersSortingsTopDivider));
        sortingTitle = ((TextView) hasViews.internalFindViewById(R.id.filtersSortingTitle));
        standardSortingButton = ((SimpleButtonWithChevron) hasViews.internalFindViewById(R.id.standardSorting));
        sortByDateButton = ((SimpleButtonWithChevron) hasViews.internalFindViewById(R.id.sortByDate));
        sortByUsabilityButton = ((SimpleButtonWithChevron) hasViews.internalFindViewById(R.id.sortByUsability));
        sortByRatingButton = ((SimpleButtonWithChevron) hasViews.internalFindViewById(R.id.sortByRating));
        filtersTitle = ((TextView) hasViews.internalFindViewById(R.id.filtersTitle));
        mmFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.MMFilter));
        yandexFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.yandexFilter));
        fiveVoteFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.fiveVoteFilter));
        fourVoteFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.fourVoteFilter));
        threeVoteFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.threeVoteFilter));
        twoVoteFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.twoVoteFilter));
        oneVoteFilter = ((FilterItemView) hasViews.internalFindViewById(R.id.oneVoteFilter));
        applyFiltersButton = ((MaterialStandardButton) hasViews.internalFindViewById(R.id.applyFiltersButton));
    }

}
