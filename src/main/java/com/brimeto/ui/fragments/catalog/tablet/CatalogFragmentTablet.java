/*
 * Tablet catalog screen that shows top-level categories in a fixed list, with one second-level
 * list placed beside it. onViewCreated sets up the zero-level list, subscribes to dataModel and
 * starts loading. catalogFetched then fills that list and follows the path to selectedCategory to
 * preselect rows, replacing any secondary list with a new one. onCategorySelected fills the
 * secondary list with a category's children, or reports a category without children to the
 * listener. If the saved location name or call phone is missing, a SaleLocationManager fetch sets
 * the navigation button label and stores a phone number.
 */
package com.brimeto.ui.fragments.catalog.tablet;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.catalog.Category;
import com.brimeto.core.data.salelocation.SaleLocation;
import com.brimeto.core.data.support.SaleLocationGroupInfo;
import com.brimeto.core.dataModels.CatalogDataModel;
import com.brimeto.core.dataModels.SaleLocationListenerAdapter;
import com.brimeto.core.dataModels.SaleLocationManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.CustomProgressBar;
import com.brimeto.ui.customViews.NavigationView;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.catalog.CatalogFragment;
import com.brimeto.ui.fragments.catalog.CategoryListAdapter;
import com.brimeto.ui.fragments.catalog.ScrollAwareListView;
import com.brimeto.ui.fragments.catalog.SecondaryCategoryAdapter;

import java.util.ArrayList;

public class CatalogFragmentTablet extends CatalogFragment {

    private static final String TAG = CatalogFragmentTablet.class.getSimpleName();

    /**
     * Both are created only when the location name or call phone is missing from user settings.
     */
    private SaleLocationGroupCallback saleLocationCallback;

    private SaleLocationManager saleLocationRequest;

    /**
     * Last selected category that had children; it is passed along when a category without
     * children is chosen.
     */
    private Category selectedCategory3;

    @Override
    protected NavigationFragment.NavigationBarMode setNavigationBarMode() {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CustomProgressBar emptyView = (CustomProgressBar) getSelfLayout().findViewById(R.id.empty_view);
        FrameLayout mainContainer = (FrameLayout) getSelfLayout().findViewById(R.id.mainContainer);
        // Taps on the container reopen the catalog through the activity, but are ignored while the
        // catalog view is animating.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCatalogViewAnimating())
                    NavigationActivity.getInstance().showCatalog();
            }
        });
        emptyView.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.BIG);

        listAdapter = new CategoryListAdapter(AppContextHolder.context);
        listAdapter.setListener(this);
        listAdapter.setShopsButtonPressed(showAll);

        listView = (ListView)getSelfLayout().findViewById(R.id.zero_level_list);
        listView.setAdapter(listAdapter);
        listView.setEmptyView(emptyView);
        CoreUtils.disableOverScroll(listView);

        // Shows the static catalog right away if it already holds entries, before loadCatalog
        // reports back.
        refreshZeroLevelSelection();

        dataModel.setListener(this);
        dataModel.loadCatalog();

        String locationName = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.LOCATION_NAME);
        String callPhone = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.CONTACT_CALL_PHONE);

        // If either setting is null, both are fetched; otherwise the stored name labels the
        // navigation button directly.
        if (locationName == null || callPhone == null) {
            saleLocationCallback = new SaleLocationGroupCallback();
            saleLocationRequest = new SaleLocationManager();
            saleLocationRequest.setListener(saleLocationCallback);
            saleLocationRequest.fetchCurrentSaleLocationInfo();
        } else
            NavigationView.getInstance().setLeftItem(NavigationFragment.buildCatalogButtonWithLocation(locationName));
    }

    @Override
    public void onCategorySelected(CatalogViewType viewType, Category selectedCategory) {
        // Only categories with a non-empty child list open a secondary list; the rest go to the
        // listener in the else branch.
        if(selectedCategory.children != null && !selectedCategory.children.isEmpty()) {
            selectedCategory3 = selectedCategory;
            // Slides out every secondary list after the first; the first is kept and reused below.
            animateOutPreviousLists();
            this.portalCategory = selectedCategory;
            // The first time, the single secondary list is created and added; the clear() on an
            // empty list changes nothing.
            if(listViews.isEmpty()) {
                ScrollAwareListView zeroListView = createCategoryList();
                zeroListView.setDivider(null);
                zeroListView.setDividerHeight(0);
                SecondaryCategoryAdapter categoryAdapter = new SecondaryCategoryAdapter(AppContextHolder.context);
                categoryAdapter.setListener(this);
                zeroListView.setAdapter(categoryAdapter);
                listViews.clear();
                listViews.add(zeroListView);
                getSelfLayout().addView(zeroListView);
            }
            ScrollAwareListView listView = listViews.get(0);
            // A new adapter is created on each selection rather than refilling the old one.
            SecondaryCategoryAdapter categoryAdapter = new SecondaryCategoryAdapter(AppContextHolder.context);
            categoryAdapter.setListener(this);
            listView.setAdapter(categoryAdapter);

            boolean grouped = false;
            int groupNameHashCode = 0;
            // grouped becomes true only when two children have different non-null group names,
            // compared by hashCode. For example, names A, null, A give false, while A, B give
            // true. A name whose hash is 0 never starts the comparison.
            for (int l = 0; l < selectedCategory.children.size(); l++) {
                Category cat = selectedCategory.children.get(l);
                if (groupNameHashCode != 0 && cat.groupName != null && cat.groupName.hashCode() != groupNameHashCode) {
                    grouped = true;
                    break;
                } else if (cat.groupName != null)
                    groupNameHashCode = cat.groupName.hashCode();
            }
            categoryAdapter.setGrouped(grouped);

            // Preselects the child that is second on the path from the root to the
            // selectedCategory field (not the parameter); -1 means no match.
            int selectedPosition = -1;
            if (this.selectedCategory != null) {
                ArrayList<Category> categoryPath = Category.buildCategoryPath(this.selectedCategory.id, dataModel.getCategories());
                if (categoryPath.size() > 1) {
                    for (int l = 0; l < selectedCategory.children.size(); l++) {
                        Category category1 = selectedCategory.children.get(l);
                        if (category1.equals(categoryPath.get(1))) {
                            selectedPosition = l;
                            break;
                        }
                    }
                }
            }
            categoryAdapter.setData(selectedCategory.children, selectedPosition);
            trackPortal();
            dataForGoogleTagWasSended = true;
            listView.setAreHeadersSticky(grouped);

            // With no match the list scrolls to the top; otherwise it scrolls to the matched row.
            if(selectedPosition == -1) {
                listView.setSelection(0);
            } else {
                listView.setSelection(selectedPosition);
            }
        } else {
            // A category without children is forwarded with selectedCategory3, but only while the
            // listener reference is set.
            if(listener.get() != null)
                listener.get().onCategoriesChanged(selectedCategory, selectedCategory3);
        }
    }

    @Override
    public void loadCategory(Category category) {

    }

    @Override
    public void catalogFetched(boolean b) {
        // With a selection and loaded categories, both lists are rebuilt along its path.
        // Otherwise, when b is false, the static catalog is non-empty and the list already has
        // rows, nothing changes. In all other cases the list is refilled with no selection.
        if(selectedCategory != null && !dataModel.getCategories().isEmpty()) {
            ArrayList<Category> categoryPath = Category.buildCategoryPath(selectedCategory.id, dataModel.getCategories());

            // Defaults to row 0 when the path is empty or its root is not among the top
            // categories; if the root sits at index 3, row 3 is selected and its children fill the
            // new list.
            int selectedPosition = 0;
            if (categoryPath.size() > 0)
                for (int i = 0; i < dataModel.getCategories().size(); i++) {
                    Category category = dataModel.getCategories().get(i);
                    if (category.equals(categoryPath.get(0))) {
                        selectedPosition = i;
                        break;
                    }
                }

            listAdapter.setCategories(dataModel.getCategories(), selectedPosition);
            listView.setSelection(selectedPosition);

            ScrollAwareListView listView = createCategoryList();
            listView.setDivider(null);
            listView.setDividerHeight(0);
            SecondaryCategoryAdapter categoryAdapter = new SecondaryCategoryAdapter(AppContextHolder.context);
            categoryAdapter.setListener(this);

            boolean grouped = false;
            int groupNameHashCode = 0;
            // A null child list is replaced by an empty one so that the loops and setData below
            // always get a list.
            ArrayList<Category> children = dataModel.getCategories().get(selectedPosition).children;
            if (children == null)
                children = new ArrayList<>();
            for (int l = 0; l < children.size(); l++) {
                Category cat = children.get(l);
                if (groupNameHashCode != 0 && cat.groupName != null && cat.groupName.hashCode() != groupNameHashCode) {
                    grouped = true;
                    break;
                } else if (cat.groupName != null)
                    groupNameHashCode = cat.groupName.hashCode();
            }
            categoryAdapter.setGrouped(grouped);

            // Reused for the second level: the index of the path's second element among the
            // children, or 0.
            selectedPosition = 0;
            if (categoryPath.size() > 1)
                for (int i = 0; i < children.size(); i++) {
                    Category category = children.get(i);
                    if (category.equals(categoryPath.get(1))) {
                        selectedPosition = i;
                        break;
                    }
                }

            categoryAdapter.setData(children, selectedPosition);
            listView.setAreHeadersSticky(grouped);
            listView.setAdapter(categoryAdapter);
            listView.setSelection(selectedPosition);

            // Old lists are removed without animation, so after this exactly one secondary list is
            // on screen.
            for (ScrollAwareListView oldListView : listViews)
                getSelfLayout().removeView(oldListView);
            listViews.clear();
            listViews.add(listView);
            getSelfLayout().addView(listView);
        } else if (!b && !CatalogDataModel.catalog.isEmpty() && listAdapter.getCount() != 0)
            return;
        else
            listAdapter.setCategories(dataModel.getCategories(), -1);
    }

    private ScrollAwareListView createCategoryList() {
        ScrollAwareListView zeroListView = new ScrollAwareListView(AppContextHolder.context);
        // The list width comes from catalog_list_width, and a left margin of the same size places
        // it one list-width from the left edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.catalog_list_width), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;
        params.leftMargin = (int)getResources().getDimension(R.dimen.catalog_list_width);
        zeroListView.setLayoutParams(params);
        zeroListView.setBackgroundColor(Color.rgb(232, 232, 232));
        return zeroListView;
    }

    private void animateOutPreviousLists() {
        if(!listViews.isEmpty()) {
            final ArrayList<Animator> animatorList = new ArrayList<>();
            final ArrayList<ScrollAwareListView> removeViews = new ArrayList<>(listViews.size() - 1);
            // Walks from the last list down to index 1, leaving index 0. Each step back adds 50
            // ms, so with three lists index 2 gets the base duration and index 1 gets base + 50.
            for (int i = listViews.size() - 1; i >= 1; --i) {
                final ScrollAwareListView scrollAwareListView = listViews.get(i);
                Animator animator = ObjectAnimator.ofFloat(scrollAwareListView, "translationX", 0, CoreUtils.dpToPx(250.0));
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(getResources().getInteger(R.integer.catalog_lists_animation_duration) + ((listViews.size() - 1 - i) * 50));
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fragment may have lost its layout by the time the animation ends, so
                        // the removal is skipped then.
                        if (getSelfLayout() != null)
                            getSelfLayout().removeView(scrollAwareListView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorList.add(animator);
                removeViews.add(scrollAwareListView);
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            animatorSet.start();
            // The lists leave listViews at once, while their views stay in the layout until their
            // own animations end.
            listViews.removeAll(removeViews);
        }
    }

    private void refreshZeroLevelSelection() {
        // Both the check and the data read the same static CatalogDataModel.catalog field.
        if(CatalogDataModel.catalog != null && !CatalogDataModel.catalog.isEmpty())
            listAdapter.setCategories(dataModel.catalog, -1);
    }

    private class SaleLocationGroupCallback extends SaleLocationListenerAdapter {
        @Override
        public void saleLocationGroupInfoFetched(SaleLocationGroupInfo groupInfo) {
            // Without a group name, neither the button label nor the phone is updated.
            if(groupInfo == null || groupInfo.group == null || groupInfo.group.name == null)
                return;

            NavigationView.getInstance().setLeftItem(NavigationFragment.buildCatalogButtonWithLocation(groupInfo.group.name));
            String callPhone = null;
            // Takes the phone of the first virtual sale location; if there is none, callPhone is
            // still null when passed to putString.
            for (SaleLocation saleLocation : groupInfo.saleLocations) {
                if (saleLocation.isVirtual) {
                    callPhone = saleLocation.phone;
                    break;
                }
            }
            UserSettingsManager.getInstance().putString(callPhone, UserSettingsManager.SettingsKeys.CONTACT_CALL_PHONE);
        }
    }
}
