/*
 * Header row for a phone filter group: a title, a chevron icon on the right, an optional tooltip
 * icon that opens a dialog, and a thin line drawn beneath. The chevron graphic is parsed once when
 * the class loads and shared by every instance, and each instance wraps it in its own
 * SVGImageView. After construction, only the title and tooltip change, through setTitle and
 * setToolTip.
 */
package com.brimeto.ui.fragments.items.itemsList.phone.filters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.CustomDialogFragment;

public class FilterTitleView extends FrameLayout {

    /**
     * Shared by every instance; its colour is set once in the static block from the app-wide
     * context.
     */
    private static Paint stripesPaint = new Paint();

    /**
     * A fixed 11dp line start, the same indent that FilterSelectorView uses for header-styled
     * rows.
     */
    private static final int STRIPES_LEFT_MARGIN = CoreUtils.dpToPx(11);

    /**
     * Stays null if loading fails, because the exception is caught and dropped; each view then
     * passes that null to setSVG.
     */
    private static SVG chevronSVG = null;

    private TextView titleLabel;
    private String toolTip;
    private ImageView tooltipIcon;
    private LinearLayout shevronLayout;
    private SVGImageView shevronIcon;

    static {
        stripesPaint.setColor(android.support.v4.content.ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));

        try {
            chevronSVG = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/filter_chevron.svgz");
        } catch (Exception e) {
        }
    }

    public FilterTitleView(Context context) {
        // Both shorter constructors chain to the three-argument one, so init runs once per
        // instance.
        this(context, null);
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public FilterTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public FilterTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);

        li.inflate(R.layout.filter_title_view, this, true);

        // The 10dp bottom padding keeps the content clear of the 1dp line drawn at the bottom.
        setPadding(0, 0, 0, CoreUtils.dpToPx(10));

        initTitleView();
        initShevron();
        initTooltipIcon();
    }

    private void initTitleView() {
        titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    private void initShevron() {
        android.widget.LinearLayout.LayoutParams shevrolLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The WRAP_CONTENT values passed to the constructor are replaced at once by a fixed 21.5dp
        // by 12dp box with a 15dp right margin. The box is placed at the right and centred
        // vertically within shevronLayout.
        shevrolLayoutParam.width = CoreUtils.dpToPx(21.5);
        shevrolLayoutParam.height = CoreUtils.dpToPx(12);
        shevrolLayoutParam.rightMargin = CoreUtils.dpToPx(15);
        shevrolLayoutParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        // Built with the app-wide context and added to the shevronLayout container from the
        // inflated layout, not directly to this view.
        shevronIcon = new SVGImageView(AppContextHolder.context);
        shevronIcon.setLayoutParams(shevrolLayoutParam);
        shevronIcon.setSVG(chevronSVG);

        shevronLayout = (LinearLayout) findViewById(R.id.shevronLayout);
        shevronLayout.addView(shevronIcon);
    }

    private void initTooltipIcon() {
        tooltipIcon = (ImageView) findViewById(R.id.filterInfoView);
        tooltipIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A null toolTip opens nothing. Otherwise the text becomes the title of a dialog
                // with both buttons hidden, shown through NavigationActivity.getInstance().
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
        super.dispatchDraw(canvas);

        // Drawn after the children, so the line covers the bottom 1dp from the 11dp start to the
        // right edge.
        canvas.drawRect(STRIPES_LEFT_MARGIN, getMeasuredHeight() - CoreUtils.dpToPx(1), getMeasuredWidth(), getMeasuredHeight(), stripesPaint);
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
}
