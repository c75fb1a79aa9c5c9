/*
 * Drives the panel where the user picks a comment sort order and source and star-rating filters,
 * then applies them. Four sort buttons form a group in which only the last-clicked one shows an
 * active direction. Each click resets the other buttons and flips its own between descending and
 * ascending, reporting the key and direction to a weakly held SortFiltersDelegate. The seven
 * FilterItemView rows report toggles back to this layout, which rebuilds the full list of checked
 * sources and ratings and forwards it on every toggle. setData fills the apply button's label and
 * the per-row counts from comment statistics.
 */
package com.brimeto.ui.fragments.comments.commentFilters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.newCore.jsonMirrors.item.CommentsJM;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SimpleButtonWithChevron;
import com.brimeto.ui.fragments.comments.CommentsDataProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.comments_filters_layout)
public class SortFiltersBaseLayout extends FrameLayout implements FilterItemView.FilterItemDelegate
{
    @ViewById(R.id.filtersSortingsTopDivider)
    View topDivider;

    @ViewById(R.id.filtersSortingTitle)
    TextView sortingTitle;
    @ViewById(R.id.standardSorting)
    SimpleButtonWithChevron standardSortingButton;
    @ViewById(R.id.sortByDate)
    SimpleButtonWithChevron sortByDateButton;
    @ViewById(R.id.sortByUsability)
    SimpleButtonWithChevron sortByUsabilityButton;
    @ViewById(R.id.sortByRating)
    SimpleButtonWithChevron sortByRatingButton;

    @ViewById(R.id.filtersTitle)
    TextView filtersTitle;
    @ViewById(R.id.MMFilter)
    FilterItemView mmFilter;
    @ViewById(R.id.yandexFilter)
    FilterItemView yandexFilter;
    @ViewById(R.id.fiveVoteFilter)
    FilterItemView fiveVoteFilter;
    @ViewById(R.id.fourVoteFilter)
    FilterItemView fourVoteFilter;
    @ViewById(R.id.threeVoteFilter)
    FilterItemView threeVoteFilter;
    @ViewById(R.id.twoVoteFilter)
    FilterItemView twoVoteFilter;
    @ViewById(R.id.oneVoteFilter)
    FilterItemView oneVoteFilter;

    @ViewById(R.id.applyFiltersButton)
    MaterialStandardButton applyFiltersButton;

    /**
     * onSortChanged receives the sort key first and the direction, DESC or ASC, second; both come
     * from the same enum.
     */
    public interface SortFiltersDelegate
    {
        void onSortChanged(CommentsDataProvider.SortType sortType, CommentsDataProvider.SortType order);
        void onFiltersApplied(ArrayList<String> sources, ArrayList<Integer> ratings);
        void onApplyClicked();
    }

    /**
     * Weak so the panel does not keep its delegate alive. Each callback checks for null and drops
     * the event once the delegate is gone.
     */
    private WeakReference<SortFiltersDelegate> delegate = new WeakReference<>(null);

    public void setDelegate(SortFiltersDelegate delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    public SortFiltersBaseLayout(Context context)
    {
        super(context);
    }

    public SortFiltersBaseLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SortFiltersBaseLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs on each attach. Reattaching therefore resets the sort buttons to the default descending
     * state without telling the delegate, and installs the listeners and row delegates again.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        sortingTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        filtersTitle.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        standardSortingButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        sortByDateButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        sortByUsabilityButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        sortByRatingButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        // Source rows get text titles and star rows get star counts, and that choice fixes which
        // FilterItemDelegate callback each row sends when tapped. The last row of each group gets
        // a divider margin of 0.
        mmFilter.setTitle("Contoso");
        yandexFilter.setTitle("Яндекс.Маркет");
        yandexFilter.setDividerMargin(0);

        fiveVoteFilter.setStarsCount(5);
        fourVoteFilter.setStarsCount(4);
        threeVoteFilter.setStarsCount(3);
        twoVoteFilter.setStarsCount(2);
        oneVoteFilter.setStarsCount(1);
        oneVoteFilter.setDividerMargin(0);

        applyFiltersButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate.get() != null)
                {
                    delegate.get().onApplyClicked();
                }
            }
        });

        standardSortingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resets the other three buttons first but skips this one, so its current mode
                // still decides the new direction below. Neutral or ascending becomes descending,
                // and descending becomes ascending: from neutral, clicks go DESC, ASC, DESC. With
                // no delegate set, the others are still reset but this button keeps its mode.
                updateSortModes(CommentsDataProvider.SortType.DEFAULT);
                if (delegate.get() != null)
                {
                    if (standardSortingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT
                            || standardSortingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE)
                    {
                        standardSortingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.DEFAULT, CommentsDataProvider.SortType.DESC);
                    }
                    else if (standardSortingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE)
                    {
                        standardSortingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.DEFAULT, CommentsDataProvider.SortType.ASC);
                    }
                }
            }
        });

        sortByDateButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateSortModes(CommentsDataProvider.SortType.DATE);
                if (delegate.get() != null)
                {
                    if (sortByDateButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT
                            || sortByDateButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE)
                    {
                        sortByDateButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.DATE, CommentsDataProvider.SortType.DESC);
                    }
                    else if (sortByDateButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE)
                    {
                        sortByDateButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.DATE, CommentsDataProvider.SortType.ASC);
                    }
                }
            }
        });

        sortByUsabilityButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This button reports the BY_RATING key, while sortByRatingButton reports
                // ITEM_STARS_RATING.
                updateSortModes(CommentsDataProvider.SortType.BY_RATING);
                if (delegate.get() != null)
                {
                    if (sortByUsabilityButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT
                            || sortByUsabilityButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE)
                    {
                        sortByUsabilityButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.BY_RATING, CommentsDataProvider.SortType.DESC);
                    }
                    else if (sortByUsabilityButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE)
                    {
                        sortByUsabilityButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.BY_RATING, CommentsDataProvider.SortType.ASC);
                    }
                }
            }
        });

        sortByRatingButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateSortModes(CommentsDataProvider.SortType.ITEM_STARS_RATING);
                if (delegate.get() != null)
                {
                    if (sortByRatingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT
                            || sortByRatingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE)
                    {
                        sortByRatingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.ITEM_STARS_RATING, CommentsDataProvider.SortType.DESC);
                    }
                    else if (sortByRatingButton.getImageMode() == SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE)
                    {
                        sortByRatingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_ASC_ACTIVE);
                        delegate.get().onSortChanged(CommentsDataProvider.SortType.ITEM_STARS_RATING, CommentsDataProvider.SortType.ASC);
                    }
                }
            }
        });

        // Starting state is the default sort shown active descending, with the other three
        // neutral. No onSortChanged is sent for this state.
        sortByDateButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        sortByRatingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        sortByUsabilityButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        standardSortingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT_DESC_ACTIVE);

        // Each row now reports its toggles to this layout, which turns them into a full filter
        // list through notifyDelegate.
        mmFilter.setDelegate(this);
        yandexFilter.setDelegate(this);
        fiveVoteFilter.setDelegate(this);
        fourVoteFilter.setDelegate(this);
        threeVoteFilter.setDelegate(this);
        twoVoteFilter.setDelegate(this);
        oneVoteFilter.setDelegate(this);

        if(CoreUtils.isTablet()) {
            topDivider.setVisibility(View.VISIBLE);
        } else {
            topDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Sets every button except the selected one to the neutral COMMENTS_SORT mode and leaves the
     * selected one for the caller to update. A key other than these four would reset all four
     * buttons.
     */
    private void updateSortModes(CommentsDataProvider.SortType selected)
    {
        if(selected != CommentsDataProvider.SortType.DEFAULT)
        {
            standardSortingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        }

        if(selected != CommentsDataProvider.SortType.BY_RATING)
        {
            sortByUsabilityButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        }

        if(selected != CommentsDataProvider.SortType.DATE)
        {
            sortByDateButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        }

        if(selected != CommentsDataProvider.SortType.ITEM_STARS_RATING)
        {
            sortByRatingButton.setModeForView(SimpleButtonWithChevron.ImageMode.COMMENTS_SORT);
        }
    }

    /**
     * Does nothing when stats or its allComments part is null, so the apply button label then
     * stays as it was even if filtered counts exist. Row counts come from allComments and the
     * button count from filteredComments. A null sourcesCount or starsCount leaves those rows'
     * earlier counts in place.
     */
    public void setData(CommentsJM.CommentsStatsJM stats)
    {
        if(stats == null || stats.allComments == null) return;

        if(stats.filteredComments != null && stats.filteredComments.count > 0)
        {
            // Example: a count of 23 gives "Показать 23 отзыва" (show 23 reviews) and enables the
            // button. A missing or zero count shows a nothing-found label and disables it.
            applyFiltersButton.setText("Показать " + stats.filteredComments.count + " "
                    + formatReviewsWord(stats.filteredComments.count));
            applyFiltersButton.enable();
        }
        else
        {
            applyFiltersButton.setText("Ничего не найдено");
            applyFiltersButton.disable();
        }

        if(stats.allComments.sourcesCount != null)
        {
            mmFilter.setCount(stats.allComments.sourcesCount.mediaMarkt);
            yandexFilter.setCount(stats.allComments.sourcesCount.yandexMarket);
        }

        if(stats.allComments.starsCount != null)
        {
            fiveVoteFilter.setCount(stats.allComments.starsCount.vote5);
            fourVoteFilter.setCount(stats.allComments.starsCount.vote4);
            threeVoteFilter.setCount(stats.allComments.starsCount.vote3);
            twoVoteFilter.setCount(stats.allComments.starsCount.vote2);
            oneVoteFilter.setCount(stats.allComments.starsCount.vote1);
        }
    }

    // Russian plural form of the word "review" for the given number
    public static String formatReviewsWord(int numReviews)
    {
        String w;
        // Remainders 11 to 14 mod 100 take the many form, which is why this check runs before the
        // last-digit switch: 12 and 112 give отзывов although they end in 2. Otherwise the last
        // digit decides: 1 and 21 give отзыв; 2 to 4 and 22 give отзыва; 0 and 5 to 9 give
        // отзывов. Negative counts have negative remainders in Java and fall to the default.
        if (numReviews % 100 > 10 && numReviews % 100 < 15)
        {
            w = "отзывов";
        }
        else
        {
            switch (numReviews % 10)
            {
                case 1:
                    w = "отзыв";
                    break;

                case 2:
                case 3:
                case 4:
                    w = "отзыва";
                    break;

                default:
                    w = "отзывов";
                    break;
            }
        }

        return w;
    }

    /**
     * Puts the apply button into its loading state; enableApplyButton or setData changes it again.
     */
    public void showApplyProgress() {
        applyFiltersButton.showLoading();
    }

    public void enableApplyButton() {
        applyFiltersButton.enable();
    }

    @AfterInject
    void onAfterInject()
    {

    }

    /**
     * Rebuilds the whole selection from every row's current state rather than from the single
     * toggle that triggered it. Sources come in a fixed order and ratings from 5 down to 1; with
     * only the four-star row unchecked, ratings is [5, 3, 2, 1]. With nothing checked both lists
     * are empty and are still sent. The capacities 2 and 5 match the number of rows in each group.
     */
    private void notifyDelegate()
    {
        ArrayList<String> sources = new ArrayList<>(2);
        ArrayList<Integer> ratings = new ArrayList<>(5);
        if (mmFilter.isFilterChecked())
        {
            sources.add("media_markt");
        }
        if (yandexFilter.isFilterChecked())
        {
            sources.add("yandex_market");
        }
        if (fiveVoteFilter.isFilterChecked())
        {
            ratings.add(5);
        }
        if (fourVoteFilter.isFilterChecked())
        {
            ratings.add(4);
        }
        if (threeVoteFilter.isFilterChecked())
        {
            ratings.add(3);
        }
        if (twoVoteFilter.isFilterChecked())
        {
            ratings.add(2);
        }
        if (oneVoteFilter.isFilterChecked())
        {
            ratings.add(1);
        }

        SortFiltersDelegate d = delegate.get();
        if (d != null)
        {
            d.onFiltersApplied(sources, ratings);
        }
    }

    /**
     * Source and star toggles both end in the same full rebuild. The toggled title and state are
     * not needed because each row's state is read directly.
     */
    @Override
    public void onTitleFilterChanged(boolean turnedOn, String title)
    {
        notifyDelegate();
    }

    @Override
    public void onDeliveryIntervalSelected(DeliveryIntervalDTO dto, FilterItemView caller)
    {

    }

    @Override
    public void onStarsFilterChanged(boolean turnedOn, int starsCount)
    {
        notifyDelegate();
    }
}
