/*
 * Shows a list of blog categories over a dimmed background and marks the currently chosen one with
 * an image. setCategories, setChosenCategory and setListener are meant to be called before the
 * view is built; setupCategoryViews then adds one CategoryItemView row per category. A tap on a
 * row or on the background closes the list through goBack and then tells the listener.
 * onCategoryChosen is called when the selection differs from the chosen category, and
 * onSelectionCleared otherwise.
 */
package com.brimeto.ui.fragments.blog.postsList;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.data.blog.BlogCategoryTable;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * The subclass CategoriesListFragment_ binds the views below and then calls setupCategoryViews.
 */
@EFragment(R.layout.categories_list_fragment)
public class CategoriesListFragment extends BaseFragment implements CategoryItemView.OnCategoryClickListener {

    public interface CategoryChoiceCallback {
        void onCategoryChosen(String categoryId, String filterValue);

        void onSelectionCleared();
    }

    @ViewById(R.id.categoriesScrollView)
    ScrollView scrollView;

    @ViewById(R.id.categoriesLayout)
    LinearLayout categoriesLayout;

    @ViewById(R.id.backgroundView)
    FrameLayout backgroundView;

    private ArrayList<BlogCategoryTable> categories;
    private String chosenCategoryId;
    /**
     * The last tapped category. setChosenCategory makes it equal to the chosen one, so a
     * background tap with no row tapped reports onSelectionCleared.
     */
    private String selectedCategoryId = "-1";
    /**
     * Held weakly; while no listener is set, taps only close the list.
     */
    private WeakReference<CategoryChoiceCallback> listenerRef = new WeakReference<>(null);
    /**
     * The filter of the last tapped row, passed along with its id.
     */
    private String filterValue;

    @AfterViews
    void setupCategoryViews() {
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationActivity.getInstance().goBack();

                if (listenerRef.get() != null) {
                    // A tap on the background reports whatever was selected last, together with
                    // its filter.
                    if (!chosenCategoryId.equals(selectedCategoryId)) {
                        listenerRef.get().onCategoryChosen(selectedCategoryId, filterValue);
                    } else {
                        listenerRef.get().onSelectionCleared();
                    }
                }
            }
        });

        if ((categories != null) && (categories.size() > 0)) {
            for (BlogCategoryTable item : categories ) {
                CategoryItemView categoryView = CategoryItemView_.create(AppContextHolder.context);
                categoryView.setCategoryToShow(item);
                categoryView.setDelegate(this);
                // Each row's marker starts hidden and is shown only for the chosen id. A null or
                // empty chosen id marks no row.
                categoryView.setChosenCategoryImageVisibility(View.GONE);

                if (chosenCategoryId != null && !chosenCategoryId.isEmpty()) {
                    if (item.categoryId.equals(chosenCategoryId)) {
                        categoryView.setChosenCategoryImageVisibility(View.VISIBLE);
                    }
                }
                categoriesLayout.addView(categoryView);
            }
        }

        // #7F000000 is black at alpha 127 of 255, about half opacity, which dims the screen behind
        // the list.
        backgroundView.setBackgroundColor(Color.parseColor("#7F000000"));
    }

    public void setCategories(final ArrayList<BlogCategoryTable> categories) {
        this.categories = categories;
    }

    public void setListener(CategoryChoiceCallback listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setChosenCategory(String chosenCategoryId) {
        this.chosenCategoryId = chosenCategoryId;
        this.selectedCategoryId = chosenCategoryId;
    }

    @Override
    public void onCategoryClick(String categoryId, String filter) {
        // Tapping the row that is already chosen reports onSelectionCleared rather than choosing
        // it again.
        selectedCategoryId = categoryId;
        filterValue = filter;
        NavigationActivity.getInstance().goBack();

        if (listenerRef.get() != null) {
            if (!chosenCategoryId.equals(selectedCategoryId)) {
                listenerRef.get().onCategoryChosen(selectedCategoryId, filter);
            } else {
                listenerRef.get().onSelectionCleared();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before the subclass clears backgroundView, so the reference is still valid here.
        backgroundView.setBackgroundColor(0);
    }
}
