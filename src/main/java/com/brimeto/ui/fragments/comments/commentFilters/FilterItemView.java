/*
 * Renders one checkable row of the comment filter list. The row shows either a text title or a row
 * of stars, plus a count and a check mark that can give way to a progress spinner. setTitle and
 * setStarsCount decide whether the title or the stars are visible, and that visibility later
 * decides which delegate callback a tap sends. A tap toggles filterChecked, updates the check mark
 * and reports the new state through a weakly held delegate. setDeliveryIntervalToShow instead
 * installs a listener that reports a selected interval.
 */
package com.brimeto.ui.fragments.comments.commentFilters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.newCore.dataTransferObjects.DeliveryIntervalDTO;
import com.brimeto.ui.customViews.StarRatingView;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.comment_filter_view)
public class FilterItemView extends LinearLayout
{
    @ViewById(R.id.filterViewText)
    TextView titleView;
    @ViewById(R.id.filterViewRating)
    StarRatingView ratingView;
    @ViewById(R.id.filterCountText)
    TextView countView;
    @ViewById(R.id.filterViewChecked)
    ImageView checkedIcon;
    @ViewById(R.id.commentFilterViewProgressBar)
    ProgressBar progressBar;
    @ViewById(R.id.filterViewDivider)
    View dividerView;

    private int starsCount;
    private String title;
    private int count;
    /**
     * Rows start checked, so a fresh row counts as an active filter until it is tapped.
     */
    private boolean filterChecked = true;

    public interface FilterItemDelegate
    {
        void onTitleFilterChanged(boolean checked, String title);
        void onStarsFilterChanged(boolean checked, int starsCount);
        void onDeliveryIntervalSelected(DeliveryIntervalDTO dto, FilterItemView caller);
    }

    /**
     * Held weakly so a row does not keep its delegate alive. Once the delegate is collected, taps
     * still toggle the check mark but notify nobody.
     */
    private WeakReference<FilterItemDelegate> delegate = new WeakReference<>(null);

    public void setDelegate(FilterItemDelegate delegate)
    {
        this.delegate = new WeakReference<>(delegate);
    }

    public FilterItemView(Context context)
    {
        super(context);
    }

    public FilterItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FilterItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @AfterInject
    void onAfterInject()
    {

    }

    /**
     * Runs on every attach. Each time it resets the count to 0 and replaces any click listener set
     * earlier, including the one from setDeliveryIntervalToShow if that was called before
     * attaching.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color), PorterDuff.Mode.SRC_ATOP);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        countView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        setCount(0);

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                filterChecked = !filterChecked;

                if (isFilterChecked())
                {
                    checkedIcon.setVisibility(VISIBLE);
                }
                else
                {
                    checkedIcon.setVisibility(INVISIBLE);
                }

                if (delegate.get() != null)
                {
                    // The stars are made visible by setStarsCount and hidden by setTitle. So star
                    // rows report their star count and title rows report their title.
                    if(ratingView.getVisibility() == VISIBLE)
                    {
                        delegate.get().onStarsFilterChanged(filterChecked, starsCount);
                    }
                    else
                    {
                        delegate.get().onTitleFilterChanged(filterChecked, title);
                    }
                }
            }
        });
    }

    /**
     * Switches the row to star mode. Call it only after the child views are bound, since it writes
     * to ratingView and titleView directly.
     */
    public void setStarsCount(int starsCount) {
        this.starsCount = starsCount;
        ratingView.setVisibility(VISIBLE);
        titleView.setVisibility(GONE);
        ratingView.setCurrentRating(starsCount);
        ratingView.setNeedDrawText(false);
        ratingView.setRowStyle(StarRatingView.RowStyle.Single);
        ratingView.setSizeStyle(StarRatingView.SizeStyle.VeryBig);
    }

    public void setTitle(String title)
    {
        this.title = title;
        ratingView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        titleView.setText(title);
    }

    public void setFilterChecked(boolean checked) {
        this.filterChecked = checked;
        if (filterChecked)
        {
            checkedIcon.setVisibility(VISIBLE);
        }
        else
        {
            checkedIcon.setVisibility(INVISIBLE);
        }
    }

    public void setInProgress(boolean isInProgress)
    {
        if(isInProgress)
        {
            // GONE rather than INVISIBLE so the spinner takes the check mark's place. Turning
            // progress off restores the icon from the stored checked state.
            checkedIcon.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        }
        else
        {
            checkedIcon.setVisibility(filterChecked ? VISIBLE : INVISIBLE);
            progressBar.setVisibility(GONE);
        }
    }

    public void setCount(int count)
    {
        this.count = count;
        countView.setText(String.valueOf(count));
    }

    /**
     * Shows the interval's time as the title and its price with a rouble suffix in place of the
     * count. A tap then reports the interval only while the row is unchecked and leaves
     * filterChecked unchanged, so the caller decides what becomes checked. The interval must not
     * be null.
     */
    public void setDeliveryIntervalToShow(final DeliveryIntervalDTO interval)
    {
        setTitle(interval.timeString);
        countView.setText(interval.price + " руб.");

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate.get() != null)
                {
                    if(!isFilterChecked()) delegate.get().onDeliveryIntervalSelected(interval, (FilterItemView)v);
                }
            }
        });
    }

    public int getCount()
    {
        return count;
    }

    public void setDividerVisible(boolean visible) {
        if (visible)
        {
            dividerView.setVisibility(VISIBLE);
        }
        else
        {
            dividerView.setVisibility(GONE);
        }
    }

    /**
     * The divider's layout params must be FrameLayout.LayoutParams, or the cast throws. Only the
     * left margin is set; the other three become 0.
     */
    public void setDividerMargin(int margin)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dividerView.getLayoutParams();
        params.setMargins(margin, 0, 0, 0);
        dividerView.setLayoutParams(params);
    }

    public boolean isFilterChecked()
    {
        return filterChecked;
    }
}
