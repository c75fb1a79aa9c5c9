/*
 * Drives the phone layout of the catalog screen, where the first level starts as a grid of top
 * categories and moves to a two-column layout once a category with children is picked: a narrow
 * zero-level list on the left and a secondary list on the right. Cached categories fill the grid
 * first, then the data model's loadCatalog result arrives in catalogFetched, which either rebuilds
 * a preselected path or refills the grid. Selections come back through onCategorySelected and are
 * sent to showGridLevel or showListLevel, and a leaf category is reported to the listener instead.
 * The inherited listViews list holds the secondary lists, which those methods replace and which
 * DragHandler slides off screen.
 */
package com.brimeto.ui.fragments.catalog.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.catalog.CatalogFragment;
import com.brimeto.ui.fragments.catalog.CategoryListAdapter;
import com.brimeto.ui.fragments.catalog.GridCategoryAdapter;
import com.brimeto.ui.fragments.catalog.ScrollAwareListView;
import com.brimeto.ui.fragments.catalog.SecondaryCategoryAdapter;

import java.util.ArrayList;

public class CatalogFragmentPhone extends CatalogFragment {
    private final static String TAG = CatalogFragmentPhone.class.getSimpleName();

    private GridView gridView;
    /**
     * Category stored by loadCategory; when non-null, onViewCreated hides the grid and
     * catalogFetched jumps straight to showGridLevel, which then skips its animations.
     */
    private Category selectedCategory2 = null;
    /**
     * Category whose children fill the secondary list; it is passed as the second argument to
     * onCategoriesChanged when a leaf is picked in showListLevel.
     */
    private Category currentCategory;
    private GridCategoryAdapter gridAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // One progress bar is the empty view of both the grid and the list, so it shows whichever
        // of them is visible while its adapter has no rows.
        CustomProgressBar progressBar =
                (CustomProgressBar) getSelfLayout().findViewById(R.id.empty_view);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);
        gridAdapter = new GridCategoryAdapter(AppContextHolder.context);
        gridAdapter.setListener(this);
        listAdapter = new CategoryListAdapter(AppContextHolder.context);
        listAdapter.setListener(this);

        gridView = (GridView) getSelfLayout().findViewById(R.id.grid_view);
        gridView.setEmptyView(progressBar);
        gridView.setAdapter(gridAdapter);
        CoreUtils.disableOverScroll(gridView);

        listView = (ListView) getSelfLayout().findViewById(R.id.zero_level_list);
        listView.setEmptyView(progressBar);
        listView.setAdapter(listAdapter);
        CoreUtils.disableOverScroll(listView);

        // With no preset category the screen opens in grid mode; otherwise the grid is hidden
        // because catalogFetched builds the list layout directly.
        if ((selectedCategory == null) && (this.selectedCategory2 == null)) {
            listView.setVisibility(View.GONE);
            // Fills the grid from the static catalog, so categories loaded earlier show before
            // loadCatalog reports back.
            populateGridFromStore();
        } else {
            // Fully hide the grid view
            gridView.setVisibility(View.GONE);
        }

        // The listener is set before loadCatalog so that the catalogFetched callback reaches this
        // fragment.
        dataModel.setListener(this);
        dataModel.loadCatalog();

        // Handles dragging away the topmost category list
        getSelfLayout().setOnDragListener(new DragHandler());

        adjustNavigationView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return NavigationFragment.NavigationBarMode.TopView;
    }

    @Override
    protected View getSecondRightItem() {
        return buildPhoneButton();
    }

    @Override
    protected View getRightItem() {
        return buildProfileButton();
    }

    @Override
    public void catalogFetched(boolean success) {
        // Preselection path: runs only when a category was given and the loaded catalog is not
        // empty; the grid is left untouched here.
        if ((this.selectedCategory != null) && !dataModel.getCategories().isEmpty()) {
            // Pre-select either the top category or the category given by the parameters
            ArrayList<Category> path = Category.buildCategoryPath(this.selectedCategory.id, dataModel.getCategories());

            // Index of the path's first entry in the top-level list; it stays 0 when the path is
            // empty or that entry is not found, so the first top category is shown.
            int selectedPos = 0;
            if (path.size() != 0) {
                for (int i = 0; i < dataModel.getCategories().size(); i++) {
                    if (dataModel.getCategories().get(i).equals(path.get(0))) {
                        selectedPos = i;
                        break;
                    }
                }
            }

            this.listAdapter.setCategories(dataModel.getCategories(), selectedPos);
            this.listView.setSelection(selectedPos);

            // Pre-select category from list
            ScrollAwareListView newList = createCategoryListView();
            newList.setDivider(null);
            newList.setDividerHeight(0);

            SecondaryCategoryAdapter adap = new SecondaryCategoryAdapter(AppContextHolder.context);
            adap.setListener(this);

            // The chosen top category's children fill the secondary list; null children become an
            // empty list, so the loops below and the adapter never see null.
            ArrayList<Category> categories = dataModel.getCategories().get(selectedPos).children;
            if (categories == null)
                categories = new ArrayList<>();

            // Marks the list as grouped once a second distinct group-name hash shows up, skipping
            // null names; e.g. names A, A, null, B give true at B, while A, null, A give false.
            int groupHash = 0;
            boolean isGrouped = false;
            for (int i = 0; i < categories.size(); i++) {
                Category cat = categories.get(i);
                if (groupHash == 0 || cat.groupName == null || cat.groupName.hashCode() == groupHash) {
                    if (cat.groupName != null) {
                        groupHash = cat.groupName.hashCode();
                    }
                } else {
                    isGrouped = true;
                    break;
                }
            }

            adap.setGrouped(isGrouped);

            // Reuses selectedPos for the second level: the path's second entry is looked up among
            // the children, and it stays 0 if the path has fewer than two entries.
            selectedPos = 0;
            if (path.size() > 1) {
                for (int i = 0; i < categories.size(); i++) {
                    Category cat = categories.get(i);
                    if (cat.equals(path.get(1))) {
                        selectedPos = i;
                        break;
                    }
                }
            }

            adap.setData(categories, selectedPos);
            newList.setAreHeadersSticky(isGrouped);
            newList.setAdapter(adap);
            newList.setSelection(selectedPos);

            // Add category list to the screen (instead of showing animated)
            listViews.clear();
            listViews.add(newList);
            getSelfLayout().addView(newList);
        } else if (success) {
            ArrayList<Category> categories = dataModel.getCategories();

            if ((categories != null) && !categories.isEmpty()) {
                gridAdapter.setCategories(categories);
            }
        }

        // A category set through loadCategory wins over portal tracking; showGridLevel calls
        // trackPortal itself when the category has children.
        if (this.selectedCategory2 != null) {
            // Show the category set via loadCategory
            showGridLevel(this.selectedCategory2);
        } else {
            trackPortal();
        }
    }

    @Override
    public void onCategorySelected(CatalogViewType viewType, Category category) {
        // portalCategory is updated before dispatch, even when the picked category turns out to be
        // a leaf.
        this.portalCategory = category;

        switch (viewType) {
            case Grid:
                this.currentCategory = category;
                showGridLevel(category);
                break;
            case List:
                showListLevel(category);
                break;
        }
    }

    @Override
    public void loadCategory(final Category category) {
        // Only records the category; it takes effect in onViewCreated and catalogFetched, so it
        // must be called before those run to matter.
        setSelectedCategory(category);
    }

    private void setSelectedCategory(Category category) {
        this.selectedCategory2 = category;
    }

    private ScrollAwareListView createCategoryListView() {
        ScrollAwareListView listView = new ScrollAwareListView(AppContextHolder.context);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // The secondary list takes the screen width left beside the zero-level list, e.g. 1080 px
        // screen minus a 300 px list gives 780 px.
        int width = CoreUtils.getScreenWidth() - this.listView.getLayoutParams().width;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        // Right gravity pins the list to the right edge, next to the zero-level list on the left.
        layoutParams.gravity = Gravity.RIGHT;
        listView.setLayoutParams(layoutParams);
        listView.setBackgroundColor(Color.rgb(232, 232, 232));

        return listView;
    }

    private void populateGridFromStore() {
        if ((CatalogDataModel.catalog != null) && !CatalogDataModel.catalog.isEmpty()) {
            gridAdapter.setCategories(CatalogDataModel.catalog);
        }
    }

    private void showGridLevel(final Category category) {
        // Animation remaining default list and category grid
        if ((category.children == null) || (category.children.size() == 0)) {
            if (this.listener.get() != null) {
                this.listener.get().onCategoriesChanged(null, category);
            }

            return;
        }

        // The grid slides left by its own measured width, fully off screen.
        Animator gridAnim =
                ObjectAnimator.ofFloat(gridView, "translationX", 0, -gridView.getMeasuredWidth());
        gridAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        gridAnim.setDuration(getResources().getInteger(R.integer.catalog_lists_animation_duration));

        // Set categories for sub list and select correct one
        int selectedCategory = 0;
        // When the data model has nothing yet but the static catalog exists, the list mirrors that
        // catalog, matching a grid filled by populateGridFromStore; otherwise the data model's
        // categories are used. The index stays 0 if the category is not found.
        if (dataModel.getCategories().isEmpty() && (CatalogDataModel.catalog != null)) {
            for (int i = 0; i < CatalogDataModel.catalog.size(); i++) {
                if (CatalogDataModel.catalog.get(i).equals(category)) {
                    selectedCategory = i;
                    break;
                }
            }

            this.listAdapter.setCategories(CatalogDataModel.catalog, selectedCategory);
        } else {
            for (int i = 0; i < dataModel.getCategories().size(); i++) {
                if (dataModel.getCategories().get(i).equals(category)) {
                    selectedCategory = i;
                    break;
                }
            }

            this.listAdapter.setCategories(dataModel.getCategories(), selectedCategory);
        }

        listView.setVisibility(View.VISIBLE);
        listView.setSelection(selectedCategory);

        // The zero-level list slides in from the layout's right edge to its resting place.
        Animator listAnim =
                ObjectAnimator.ofFloat(listView, "translationX", getSelfLayout().getMeasuredWidth(),
                        0);
        listAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        listAnim.setDuration(getResources().getInteger(R.integer.catalog_lists_animation_duration));

        ///// Fill new secondary list
        final ScrollAwareListView newList = createCategoryListView();
        newList.setDivider(null);
        newList.setDividerHeight(0);

        this.portalCategory = category;

        SecondaryCategoryAdapter adap = new SecondaryCategoryAdapter(AppContextHolder.context);
        adap.setListener(this);

        ArrayList<Category> categories = category.children;

        int groupHash = 0;
        boolean isGrouped = false;
        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            if (groupHash == 0 || cat.groupName == null || cat.groupName.hashCode() == groupHash) {
                if (cat.groupName != null) {
                    groupHash = cat.groupName.hashCode();
                }
            } else {
                isGrouped = true;
                break;
            }
        }
        adap.setGrouped(isGrouped);

        // Passing -1 starts the secondary list with no row selected.
        adap.setData(category.children, -1);
        trackPortal();
        // Set right after trackPortal, recording that the tag data for this level has been sent.
        dataForGoogleTagWasSended = true;

        newList.setAreHeadersSticky(isGrouped);
        newList.setAdapter(adap);

        // Earlier secondary lists leave the layout so only the new one remains, both on screen and
        // in listViews.
        for (View oldList : listViews) {
            getSelfLayout().removeView(oldList);
        }
        listViews.clear();
        listViews.add(newList);

        // Animation adding category list to the view
        Animator showAnim =
                ObjectAnimator.ofFloat(newList, "translationX", CoreUtils.dpToPx(250.0), 0);
        showAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnim.setDuration(getResources().getInteger(R.integer.catalog_lists_animation_duration));
        showAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Null checks cover the fragment's layout having gone away before the animation
                // callback runs.
                if (getSelfLayout() != null) {
                    getSelfLayout().addView(newList);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getSelfLayout() != null) {
                    getSelfLayout().removeView(gridView);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        AnimatorSet anim = new AnimatorSet();
        // The list and grid animations run together, and the secondary list's slide-in follows
        // once they finish.
        anim.play(listAnim).with(gridAnim).before(showAnim);

        // With a preset category the views are swapped at once, and none of the three animators is
        // started.
        if (selectedCategory2 != null) {
            // If a category was preset, show it without animation
            getSelfLayout().addView(newList);
            getSelfLayout().removeView(gridView);
        } else {
            anim.start();
        }
    }

    private void showListLevel(final Category category) {
        // A leaf in the secondary list is reported with the enclosing category as the second
        // argument, and the list stays as it is.
        if ((category.children == null) || category.children.isEmpty()) {
            if (listener.get() != null) {
                listener.get().onCategoriesChanged(category, this.currentCategory);
            }

            return;
        }

        this.currentCategory = category;

        // Reuses the first secondary list rather than making a new one; this needs catalogFetched
        // or showGridLevel to have put one in listViews first, since get(0) on an empty list
        // throws.
        final ScrollAwareListView newListView = listViews.get(0);

        SecondaryCategoryAdapter adap = new SecondaryCategoryAdapter(AppContextHolder.context);
        adap.setListener(this);

        newListView.setAdapter(adap);

        this.portalCategory = category;

        ArrayList<Category> categories = category.children;

        int groupHash = 0;
        boolean isGrouped = false;
        for (int i = 0; i < categories.size(); i++) {
            Category cat = categories.get(i);
            if (groupHash == 0 || cat.groupName == null || cat.groupName.hashCode() == groupHash) {
                if (cat.groupName != null) {
                    groupHash = cat.groupName.hashCode();
                }
            } else {
                isGrouped = true;
                break;
            }
        }
        adap.setGrouped(isGrouped);

        // -1 means no child to preselect; it stays -1 when no category was given, the path has
        // fewer than two entries, or its second entry is not among these children.
        int selectedCategory = -1;
        if (this.selectedCategory != null) {
            ArrayList<Category> path =
                    Category.buildCategoryPath(this.selectedCategory.id, dataModel.getCategories());

            if (path.size() > 1) {
                for (int i = 0; i < categories.size(); i++) {
                    Category cat = categories.get(i);
                    if (cat.equals(path.get(1))) {
                        selectedCategory = i;
                        break;
                    }
                }
            }
        }

        adap.setData(category.children, selectedCategory);
        this.trackPortal();
        dataForGoogleTagWasSended = true;

        newListView.setAreHeadersSticky(isGrouped);
        // With no preselected child the list scrolls back to the top, so a previous scroll
        // position is not kept.
        if (selectedCategory == -1) {
            newListView.setSelection(0);
        } else {
            newListView.setSelection(selectedCategory);
        }
    }

    /**
     * Moves the newest secondary list sideways during a drag and, on drop, snaps it back or sends
     * it off screen depending on where it was released.
     */
    protected class DragHandler implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // A single list is the base level, so there is nothing to drag away; the event is
            // still accepted.
            if (listViews.size() == 1) {
                // Dragged list view wasn't yet added
                return true;
            }

            int action = event.getAction();
            // The most recently added list is the one being dragged.
            final ScrollAwareListView listToDrag = listViews.get(listViews.size() - 1);

            switch (action) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    CoreUtils.logDebug(TAG, "ACTION_DRAG_LOCATION");

                    // setX moves the list's left edge to the pointer position by changing its
                    // translation.
                    listToDrag.setX(event.getX());
                    break;

                case DragEvent.ACTION_DROP:
                    CoreUtils.logDebug(TAG, "ACTION_DROP");

                    // Half the screen width is the threshold, e.g. 540 px on a 1080 px screen: a
                    // drop left of it returns the list, a drop at or right of it dismisses it.
                    if (listToDrag.getX() < CoreUtils.getScreenWidth() / 2) {
                        Animator endDragAnimation = ObjectAnimator.ofFloat(listToDrag, "translationX",
                                listToDrag.getX() - listToDrag.getLeft(), 0);
                        endDragAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        endDragAnimation.setDuration(150);
                        endDragAnimation.start();
                    } else {
                        Animator endDragAnimation = ObjectAnimator.ofFloat(listToDrag, "translationX",
                                listToDrag.getX() - listToDrag.getLeft(),
                                CoreUtils.getScreenWidth());
                        endDragAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        endDragAnimation.setDuration(150);
                        endDragAnimation.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (getSelfLayout() != null) {
                                    getSelfLayout().removeView(listToDrag);
                                }
                            }
                        });
                        endDragAnimation.start();

                        // The list is removed from listViews right away, while its view leaves the
                        // layout only when the animation ends, so later drags target the list
                        // beneath.
                        listViews.remove(listToDrag);
                    }
                    break;
            }

            // Returning true for every event, including the first, keeps this listener receiving
            // the rest of the drag.
            return true;
        }
    }
}
