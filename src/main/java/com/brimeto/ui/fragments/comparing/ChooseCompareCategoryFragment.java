/*
 * Shows the screen where the user picks which category to compare. onViewCreated takes the
 * categories from CompareManager. If there are none, it leaves the screen without an adapter, or
 * pops itself when restored from the back stack. Otherwise it builds the adapter, registers this
 * fragment as its delegate and attaches it to the list. onResume steps back if an adapter exists
 * but has no rows. On tablets the navigation items come from the base class and an extra top panel
 * is shown; on phones this fragment supplies a back button and a title. Choosing a category hands
 * it to NavigationActivity to open the comparison.
 */
package com.brimeto.ui.fragments.comparing;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CompareManager;
import com.brimeto.core.data.category.CategoryForCompare;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

import java.util.ArrayList;

public class ChooseCompareCategoryFragment extends NavigationFragment implements ChooseCompareCategoryAdapter.ChooseCompareCategoryDelegate {
    private static final String TAG = ChooseCompareCategoryFragment.class.getSimpleName();

    private ChooseCompareCategoryAdapter categoriesListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_category_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On tablets the content is centred vertically and the top panel, hidden by default in the
        // layout, is revealed.
        LinearLayout backgroundLayout = (LinearLayout) getSelfLayout().findViewById(R.id.background);
        if (CoreUtils.isTablet()) {
            backgroundLayout.setGravity(Gravity.CENTER_VERTICAL);
            ((RelativeLayout) getSelfLayout().findViewById(R.id.top_panel_on_choose_screen)).setVisibility(View.VISIBLE);
        }

        ArrayList<CategoryForCompare> categories = CompareManager.getInstance().getCategoriesForCompare();
        if (categories == null || categories.isEmpty()) {
            // Only a fragment returning from the back stack removes itself; on first display an
            // empty result leaves an empty screen with no adapter.
            if (restoredFromBackStack) NavigationActivity.getInstance().popCurrentFragment();

        } else {
            categoriesListAdapter = new ChooseCompareCategoryAdapter(AppContextHolder.context);
            categoriesListAdapter.setData(categories);
            categoriesListAdapter.setDelegate(this);
            ((ListView) getSelfLayout().findViewById(R.id.sharing_listview)).setAdapter(categoriesListAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Список категорий сравнения");

        // Handles an adapter whose list has become empty since the view was built; when
        // onViewCreated created no adapter, nothing happens here.
        if (categoriesListAdapter != null && categoriesListAdapter.getCount() == 0)
            NavigationActivity.getInstance().goBack();
    }

    @Override
    protected NavigationBarMode setNavigationBarMode() {
        return NavigationBarMode.TopView;
    }

    @Override
    protected View getLeftItem() {
        // Tablets use the base class items in every slot; phones get a back button on the left.
        return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
    }

    @Override
    protected View getSecondLeftItem() {
        // On phones the second left slot stays empty, and so do both right slots below.
        return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
    }

    @Override
    protected View getCenterItem() {
        return CoreUtils.isTablet() ? super.getCenterItem() : buildTextView("Выберите категорию");
    }

    @Override
    protected View getRightItem() {
        return CoreUtils.isTablet() ? super.getRightItem() : null;
    }

    @Override
    protected View getSecondRightItem() {
        return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
    }

    @Override
    public void categoryForCompareClicked(CategoryForCompare categoryForCompare) {
        // Called by the adapter's click listener with the tapped row's category.
        NavigationActivity.getInstance().showCompare(categoryForCompare);
    }
}
