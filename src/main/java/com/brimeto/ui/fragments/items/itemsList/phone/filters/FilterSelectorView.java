/*
 * One tappable selector row in a phone filter list. It shows a title, a check mark that mirrors
 * the bound SelectorCheckCorrespondence's isChecked flag, an optional tooltip icon that opens a
 * dialog, and a thin line drawn under the row. The checked state lives in the bound
 * correspondence: setChecked writes into that shared object, and updateCheckIconVisibility
 * reflects it. With nothing bound, the row reads as unchecked and setChecked has no effect.
 * setFilterGroup restyles the row as a group header with a smaller title indent and line start.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;
import com.brimeto.ui.fragments.items.itemsList.FilterSelectorsGroup;
import com.brimeto.ui.fragments.items.itemsList.SelectorCheckCorrespondence;

public class FilterSelectorView extends FrameLayout {

    /**
     * Shared by every instance. Its colour is set once, in the static block, from the app-wide
     * context when the class is loaded.
     */
    private static Paint stripesPaint = new Paint();
    /**
     * Line start for ordinary rows; setFilterGroup switches an instance to the 11dp value. Both
     * values are converted to pixels once, at class load.
     */
    private static final int STRIPES_LEFT_MARGIN = CoreUtils.dpToPx(24);
    private static final int SMALL_STRIPES_LEFT_MARGIN = CoreUtils.dpToPx(11);

    private int leftStripeMargin = STRIPES_LEFT_MARGIN;

    private SelectorCheckCorrespondence currentFilterSelector;

    private TextView titleLabel;
    private String toolTip;
    private ImageView tooltipIcon;

    private ImageView checkIcon;

    static {
        stripesPaint.setColor(android.support.v4.content.ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public FilterSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * @see View#View(Context)
     */
    public FilterSelectorView(Context context) {
        // Both shorter constructors chain to the three-argument one, so init runs once per
        // instance.
        this(context, null);
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public FilterSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);

        li.inflate(R.layout.filter_selector_view, this, true);

        // The 10dp bottom padding keeps the content clear of the line drawn across the view's
        // bottom 1dp.
        setPadding(0, 0, 0, CoreUtils.dpToPx(10));

        initTitleView();
        initCheckIcon();
        initTooltipIcon();
    }

    private void initTitleView() {
        titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void initCheckIcon() {
        checkIcon = (ImageView) findViewById(R.id.checkIcon);
        // Runs before any selector is bound, so the check mark starts hidden.
        updateCheckIconVisibility();
    }

    private void initTooltipIcon() {
        tooltipIcon = (ImageView) findViewById(R.id.filterSelectorInfoView);
        tooltipIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A null toolTip opens nothing. Otherwise the text is shown as the dialog's title
                // with both buttons hidden, using the fragment manager of
                // NavigationActivity.getInstance().
                if (toolTip != null) {
                    CustomDialogFragment dialog = new CustomDialogFragment();
                    dialog.setShowNegativeButton(false);
                    dialog.setShowPositiveButton(false);
                    dialog.setTitle(toolTip);
                    dialog.setTitleGravity(Gravity.NO_GRAVITY);
                    dialog.show(NavigationActivity.getInstance().getSupportFragmentManager(), "");
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The line is drawn after the children so it sits on top of them. It runs from
        // leftStripeMargin to the right edge and covers the bottom 1dp of the measured height.
        super.dispatchDraw(canvas);

        canvas.drawRect(leftStripeMargin, getMeasuredHeight() - CoreUtils.dpToPx(1), getMeasuredWidth(), getMeasuredHeight(), stripesPaint);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * toolTip must be non-null because equals is called on it. The empty string hides the icon;
     * any other text is stored and shows the icon.
     */
    public void setToolTip(String toolTip) {
        if (!toolTip.equals("")) {
            this.toolTip = toolTip;
            tooltipIcon.setVisibility(VISIBLE);
        } else {
            tooltipIcon.setVisibility(GONE);
        }
    }

    /**
     * corespondence must be non-null, since its title is read. A null title keeps the previous
     * text, and the text size is reset to 14dp on every bind.
     */
    public void setCurrentFilterSelector(SelectorCheckCorrespondence corespondence) {
        currentFilterSelector = corespondence;
        updateCheckIconVisibility();

        if (corespondence.title != null) {
            setTitle(corespondence.title);
        }

        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    public SelectorCheckCorrespondence getCurrentFilterSelector() {
        return currentFilterSelector;
    }

    /**
     * Binds the group's first selector if there is one; with no selectors, the previous binding
     * stays. The group's title and tooltip are applied when present. The row then switches to
     * header styling: a 13dp title margin and an 11dp line start, with invalidate so the line is
     * redrawn from the new start.
     */
    public void setFilterGroup(FilterSelectorsGroup group) {
        if (group.filterSelectors != null && !group.filterSelectors.isEmpty()) {
            currentFilterSelector = group.filterSelectors.get(0);
            updateCheckIconVisibility();
        }
        if (group.title != null) {
            setTitle(group.title);
        }
        if (group.toolTip != null) {
            setToolTip(group.toolTip);
        }

        FrameLayout.LayoutParams titleViewLayoutParams = (FrameLayout.LayoutParams) titleLabel.getLayoutParams();
        titleViewLayoutParams.leftMargin = CoreUtils.dpToPx(13);
        titleLabel.setLayoutParams(titleViewLayoutParams);

        leftStripeMargin = SMALL_STRIPES_LEFT_MARGIN;

        invalidate();
    }

    public boolean isChecked() {
        if (currentFilterSelector != null) {
            return currentFilterSelector.isChecked;
        } else {
            return false;
        }
    }

    /**
     * The flag is stored in the correspondence, not in the view, so it survives the row being
     * rebuilt from the same object.
     */
    public void setChecked(boolean isChecked) {
        if (currentFilterSelector != null) {
            currentFilterSelector.isChecked = isChecked;
            updateCheckIconVisibility();
        }
    }

    private void updateCheckIconVisibility() {
        if (currentFilterSelector != null && currentFilterSelector.isChecked) {
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            checkIcon.setVisibility(View.GONE);
        }
    }
}
