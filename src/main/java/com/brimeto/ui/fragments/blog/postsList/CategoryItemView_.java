/*
 * Subclass of CategoryItemView that inflates category_item_view into itself and binds the name
 * text and chosen-image fields. create constructs the view and calls onFinishInflate, which
 * inflates only once thanks to alreadyInflated_. It then triggers onViewChanged through the
 * notifier the constructor registered on. The name and image fields are null until that has
 * happened, so setCategoryToShow and setChosenCategoryImageVisibility rely on it.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CategoryItemView_ extends CategoryItemView
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CategoryItemView_(Context context) {
        super(context);
        init_();
    }

    public static CategoryItemView create(Context context) {
        CategoryItemView_ view = new CategoryItemView_(context);
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.category_item_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to this instance's notifier by making it current temporarily, then
        // restoring whichever was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        categoryName = ((TextView) hasViews.internalFindViewById(R.id.categoryName));
        categoryImage = ((ImageView) hasViews.internalFindViewById(R.id.chosenCategoryImage));
    }
}
