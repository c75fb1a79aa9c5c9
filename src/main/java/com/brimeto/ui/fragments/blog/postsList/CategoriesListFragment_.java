/*
 * Binds the layout views for CategoriesListFragment. During onCreate it makes its own notifier
 * current just long enough to register this fragment as its listener, then restores the previous
 * notifier. onCreateView inflates categories_list_fragment when the parent returns no view.
 * onViewCreated fires the notifier, and onViewChanged looks up the scroll view, the list layout
 * and the background by id before running setupCategoryViews. onDestroyView clears all three
 * references and the root view.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimeto.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CategoriesListFragment_
    extends CategoriesListFragment
    implements HasViews, OnViewChangedListener
{


    private View categoriesRootView;
    private final OnViewChangedNotifier categoriesNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current. It is restored after
        // super.onCreate, so only this fragment's registration lands on categoriesNotifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(categoriesNotifier);
        registerViewChangedListener(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return ((T)(categoriesRootView == null ? null : categoriesRootView.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        categoriesRootView = super.onCreateView(inflater, container, savedInstanceState);
        if (categoriesRootView == null) {
            categoriesRootView = inflater.inflate(R.layout.categories_list_fragment, container, false);
        }
        return categoriesRootView;
    }

    @Override
    public void onDestroyView() {
        // super.onDestroyView runs first, because the parent still uses backgroundView there
        // before it is cleared.
        super.onDestroyView();
        categoriesRootView = null;
        scrollView = null;
        categoriesLayout = null;
        backgroundView = null;
    }

    private void registerViewChangedListener(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        categoriesNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        scrollView = ((ScrollView) hasViews.internalFindViewById(R.id.categoriesScrollView));
        categoriesLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.categoriesLayout));
        backgroundView = ((FrameLayout) hasViews.internalFindViewById(R.id.backgroundView));
        // Runs only after all three views are assigned, because setupCategoryViews uses
        // backgroundView and categoriesLayout directly.
        setupCategoryViews();
    }

}
