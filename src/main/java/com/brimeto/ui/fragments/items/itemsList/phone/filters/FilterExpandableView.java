/*
 * Expandable block for one filter group: a title row on top and a vertical container that holds
 * the group's selectors only while the group is open. Tapping the view flips
 * currentFilter.isOpened and builds or clears the selectors. setCurrentFilter brings the children
 * in line with a group that may have changed since the last call. Selector choices are written
 * into the shared SelectorCheckCorrespondence objects and then reported through a weakly held
 * delegate, per selector for checkbox rows and per group for range sliders.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.data.filter.FilterGroup;
import com.brimeto.ui.customViews.DoubleSeekbarView;
import com.brimeto.ui.customViews.DoubleSeekbarView_;
import com.brimeto.ui.fragments.items.itemsList.FilterSelectorsGroup;
import com.brimeto.ui.fragments.items.itemsList.SelectorCheckCorrespondence;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Implements RangeChangedListener so that the range slider built in addSelectorViews can report
 * back through rangeChanged.
 */
public class FilterExpandableView extends LinearLayout implements DoubleSeekbarView.RangeChangedListener {

    /**
     * Held weakly so this view does not keep its delegate alive. init sets an empty reference, so
     * delegate.get() can be called safely before setDelegate runs.
     */
    private WeakReference<FilterExpandableViewDelegate> delegate;

    private FilterTitleView filterTitleView;
    private LinearLayout placeForSelectors;

    private FilterSelectorsGroup currentFilter;

    /**
     * Tracks only the FilterSelectorView rows, not a range slider, so rebinding and the BOOL
     * unchecking see checkbox rows only. It is cleared together with the container.
     */
    private ArrayList<FilterSelectorView> filterSelectorViews = new ArrayList<FilterSelectorView>();

    public FilterExpandableView(Context context) {
        super(context);
        init();
    }

    public FilterExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterExpandableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        delegate = new WeakReference<FilterExpandableView.FilterExpandableViewDelegate>(null);

        setOrientation(VERTICAL);

        // Children are built with the app-wide context from AppContextHolder rather than this
        // view's own context.
        filterTitleView = new FilterTitleView(AppContextHolder.context);
        addView(filterTitleView);

        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        placeForSelectors = new LinearLayout(AppContextHolder.context);
        placeForSelectors.setLayoutParams(linLayoutParam);
        placeForSelectors.setOrientation(LinearLayout.VERTICAL);
        addView(placeForSelectors);

        // The whole view, title row included, is the tap target for expanding and collapsing.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Taps that arrive before any filter is set are ignored.
                if (currentFilter == null) {
                    return;
                }

                // The flag lives on the group object, so the open state persists when this view is
                // bound to the same group again.
                currentFilter.isOpened = !currentFilter.isOpened;
                if (currentFilter.isOpened) {
                    addSelectorViews();
                } else {
                    removeSelectorViews();
                }
            }
        });
    }

    public void setDelegate(FilterExpandableViewDelegate delegate) {
        this.delegate = new WeakReference<FilterExpandableViewDelegate>(delegate);
    }

    /**
     * A null group only clears currentFilter and leaves the children untouched. Title and tooltip
     * are set only when they are non-null, so earlier text otherwise stays. The children are
     * synced with isOpened only when the group has a selector list: a closed group removes any
     * rows, an open group with no rows builds them, and an open group with rows keeps those views
     * and only rebinds them.
     */
    public void setCurrentFilter(FilterSelectorsGroup filter) {
        currentFilter = filter;

        if (filter != null) {

            if (filter.title != null) {
                filterTitleView.setTitle(filter.title);
            }
            if (filter.toolTip != null) {
                filterTitleView.setToolTip(filter.toolTip);
            }

            ArrayList<SelectorCheckCorrespondence> currentFilterSelectors = filter.filterSelectors;
            if (currentFilterSelectors != null ) {
                if (!filter.isOpened) {
                    if(placeForSelectors.getChildCount() > 0) {
                        removeSelectorViews();
                    }
                }
                else {
                    if (placeForSelectors.getChildCount() == 0) {
                        addSelectorViews();
                    }
                    else {
                        // Rebind existing selector views to the matching selectors by id
                        for (int i=0; i<filterSelectorViews.size(); i++) {
                            FilterSelectorView filterSelectorView = filterSelectorViews.get(i);
                            for (SelectorCheckCorrespondence corespondence : currentFilterSelectors) {
                                if (corespondence.filterSelector == null){
                                    continue;
                                }
                                if (filterSelectorView.getCurrentFilterSelector() == null ||
                                    filterSelectorView.getCurrentFilterSelector().filterSelector == null) {
                                    continue;
                                }
                                if (filterSelectorView.getCurrentFilterSelector().filterSelector.id ==
                                        corespondence.filterSelector.id) {
                                    filterSelectorView.setCurrentFilterSelector(corespondence);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The redraw happens only when the selector list is non-null.
                invalidate();
            }
        }
    }

    /**
     * Needs a non-null currentFilter. Callers run it only when the container should be empty; a
     * second call without removeSelectorViews in between would add a second set of children.
     */
    private void addSelectorViews () {
        CoreUtils.logDebug("FilterExpandableView", "addSelectorViews");

        if (currentFilter.type != null) {
            // BOOL and FEATURE get checkbox rows, as does a null type in the else branch. RANGE
            // gets a single slider. Any other type adds nothing, so the opened group stays empty.
            switch (currentFilter.type) {
                case BOOL:
                case FEATURE:
                    initSelectors();
                    break;

                case RANGE:
                    DoubleSeekbarView doubleSeekbarView = DoubleSeekbarView_.create(AppContextHolder.context);
                    // Prefers the first selector's chosenMin and chosenMax, which rangeChanged
                    // writes, so a reopened slider shows the last chosen range. Without a usable
                    // first selector, it falls back to the group's own chosenMin and chosenMax.
                    if (currentFilter.filterSelectors != null &&
                        currentFilter.filterSelectors.size() > 0 &&
                        currentFilter.filterSelectors.get(0) != null &&
                        currentFilter.filterSelectors.get(0).filterSelector != null) {
                        doubleSeekbarView.configure(currentFilter.rangeMin, currentFilter.rangeMax,
                                currentFilter.rangeStep,
                                currentFilter.filterSelectors.get(0).filterSelector.chosenMin,
                                currentFilter.filterSelectors.get(0).filterSelector.chosenMax);
                    } else {
                        doubleSeekbarView.configure(currentFilter.rangeMin, currentFilter.rangeMax,
                                currentFilter.rangeStep,
                                currentFilter.chosenMin,
                                currentFilter.chosenMax);
                    }
                    // Routes the slider's callbacks to rangeChanged in this view.
                    doubleSeekbarView.setDelegate(this);
                    doubleSeekbarView.setPadding(CoreUtils.dpToPx(15), 0, CoreUtils.dpToPx(15), 0);
                    placeForSelectors.addView(doubleSeekbarView);
                    break;

                default:
                    break;
            }
        } else {
            initSelectors();
        }
    }

    /**
     * Builds one row per entry of currentFilter.filterSelectors, in list order, all sharing one
     * LayoutParams. The list is read without a null check, so it must be set.
     */
    private void initSelectors() {
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        for (int i=0; i<currentFilter.filterSelectors.size(); i++) {

            SelectorCheckCorrespondence corespondence = currentFilter.filterSelectors.get(i);

            final FilterSelectorView filterSelectorView = new FilterSelectorView(AppContextHolder.context);
            filterSelectorView.setCurrentFilterSelector(corespondence);
            filterSelectorView.setLayoutParams(linLayoutParam);
            filterSelectorView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // BOOL filters allow only one checked selector
                    if (currentFilter.type == FilterGroup.Type.BOOL) {
                        // Because every row is cleared before the toggle, tapping a row that is
                        // already checked leaves it checked. In that case it is set false here,
                        // isChecked() then returns false, and the toggle below sets it true.
                        for (FilterSelectorView view : filterSelectorViews) {
                            view.setChecked(false);
                        }
                    }

                    filterSelectorView.setChecked(!filterSelectorView.isChecked());

                    // Only the tapped row is reported, with its correspondence id and its new
                    // state; rows unchecked by the BOOL rule above are not reported.
                    if (delegate.get() != null && filterSelectorView.getCurrentFilterSelector() != null) {
                        delegate.get().filterStateChanged(filterSelectorView.getCurrentFilterSelector().id, filterSelectorView.isChecked());
                    }
                }
            });
            placeForSelectors.addView(filterSelectorView);
            filterSelectorViews.add(filterSelectorView);
        }
    }

    /**
     * Clears the container and the tracking list together so the two stay in step.
     */
    private void removeSelectorViews () {
        placeForSelectors.removeAllViews();
        filterSelectorViews.clear();
    }

    @Override
    public void rangeChanged(float min, float max) {

        if (delegate.get() != null) {
            if (currentFilter.filterSelectors != null && currentFilter.filterSelectors.size() > 0 &&
                currentFilter.filterSelectors.get(0) != null &&
                currentFilter.filterSelectors.get(0).filterSelector != null) {
                SelectorCheckCorrespondence corespondence = currentFilter.filterSelectors.get(0);
                corespondence.filterSelector.chosenMin = min;
                corespondence.filterSelector.chosenMax = max;
                corespondence.isChecked = true;
            }

            if (delegate.get() != null) {
                delegate.get().rangeStateChanged(currentFilter.id);
            }
        }
    }

    /**
     * Implemented by the owner to learn about changes. filterStateChanged gets a correspondence id
     * and its checked state; rangeStateChanged is called from this class with currentFilter.id.
     */
    public static interface FilterExpandableViewDelegate {
        public void filterStateChanged(String filterSelectorId, boolean isChecked);
        public void rangeStateChanged(String filterSelectorId);
    }
}
