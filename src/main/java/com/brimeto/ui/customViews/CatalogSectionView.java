/*
 * Draws a gray header row for catalog and filter sections, with a title and a clear button. The
 * row is inflated from a layout and styled with dimensions, colors and fonts read through the
 * application context. applySmallStyle and applyLargeStyle restyle it as an all-caps header and
 * differ only in text size, 13 or 15 dp. configureClearButton sets the button's visibility and
 * sends its taps to a listener held by a weak reference.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class CatalogSectionView extends LinearLayout {

    /**
     * These static values are read once, when the class loads, so AppContextHolder.context must
     * already be set. getDimension returns pixels as a float, and the cast drops the fraction.
     */
    private static final int textLeftMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_section_text_left_margin);
    private static final int textTopMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_section_text_top_margin);
    private static final int textStartMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_section_text_left_margin);
    private static final int textBottomMargin = (int) AppContextHolder.context.getResources().getDimension(R.dimen.catalog_section_text_bottom_margin);
    /**
     * Already in pixels, 15 dp on tablets and 11 dp otherwise, so it is applied with
     * COMPLEX_UNIT_PX to avoid scaling it twice.
     */
    private static final int textSize = CoreUtils.isTablet() ? CoreUtils.dpToPx(15.0) : CoreUtils.dpToPx(11.0);

    TextView sectionName;

    TextView clearButton;

    /**
     * Starts as an empty reference, so a tap before configureClearButton finds no listener and
     * does nothing, with no null check on the field needed.
     */
    private WeakReference<FilterClearListener> filterListener = new WeakReference<>(null);

    public CatalogSectionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) AppContextHolder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout to this view, so the lookups below
        // search this view.
        View view = inflater.inflate(R.layout.filter_section_view, this);

        sectionName = (TextView) view.findViewById(R.id.sectionName);
        clearButton = (TextView) view.findViewById(R.id.clearButton);

        sectionName.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color));

        sectionName.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        sectionName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        clearButton.setTextColor(ContextCompat.getColor(AppContextHolder.context,R.color.text_dark_gray_color));
        clearButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        clearButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


        setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.light_gray_background_color));
    }

    public void setTitleFont(Typeface typeface) {
        sectionName.setTypeface(typeface);
    }

    public void setText(String s) {
        sectionName.setText(s);
    }

    public void applySmallStyle() {
        // Uses dip units here, replacing the pixel size set in initViews.
        sectionName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        sectionName.setAllCaps(true);
        sectionName.setPadding(0, 0, 0, 0);
        sectionName.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, android.R.color.transparent));
        setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.section_catalog_smartphone_color));
        setPadding(CoreUtils.dpToPx(7.0), CoreUtils.dpToPx(4.0), CoreUtils.dpToPx(9.0), CoreUtils.dpToPx(4.0));
    }

    public void applyLargeStyle() {
        sectionName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        sectionName.setAllCaps(true);
        sectionName.setPadding(0, 0, 0, 0);
        sectionName.setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, android.R.color.transparent));
        setBackgroundColor(ContextCompat.getColor(AppContextHolder.context, R.color.section_catalog_smartphone_color));
        setPadding(CoreUtils.dpToPx(7.0), CoreUtils.dpToPx(4.0), CoreUtils.dpToPx(9.0), CoreUtils.dpToPx(4.0));
    }

    public void configureClearButton(int visibility, FilterClearListener listener) {
        clearButton.setVisibility(visibility);
        clearButton.setOnClickListener(clearClickListener);
        // Held weakly so this view does not keep the listener alive. If the listener has been
        // collected, taps do nothing.
        filterListener = new WeakReference<>(listener);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when
     * configureClearButton attaches it.
     */
    View.OnClickListener clearClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filterListener.get() != null) {
                filterListener.get().clearFiltersPressed();
            }
        }
    };

    public interface FilterClearListener {

        void clearFiltersPressed();
    }
}
