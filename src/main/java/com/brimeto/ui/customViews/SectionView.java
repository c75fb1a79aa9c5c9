/*
 * Styles a plain text view as a catalog section header when it is built. Each of the three
 * constructors calls applyStyle after the superclass has set up the view, so any attributes from
 * XML are replaced by a fixed background, padding, colour, size, font and caps. The padding and
 * text size come from dimension resources, read once through the application instance when the
 * class loads. onMeasure forces a fixed height on tablets.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;
import com.brimeto.core.FontManager;

/**
 * Custom view to show section name in catalog
 */
public class SectionView extends TextView
{
	/**
	 * Dimensions are truncated to whole pixels once and shared by every instance.
	 */
	private static final int textLeftMargin = (int) App.instance.getResources().getDimension(R.dimen.catalog_section_text_left_margin);
	private static final int textTopMargin = (int) App.instance.getResources().getDimension(R.dimen.catalog_section_text_top_margin);
	private static final int textRightMargin = (int) App.instance.getResources().getDimension(R.dimen.catalog_section_text_left_margin);
	private static final int textBottomMargin = (int) App.instance.getResources().getDimension(R.dimen.catalog_section_text_bottom_margin);
	private static final int textSize = (int) App.instance.getResources().getDimension(R.dimen.catalog_section_text_size);

	public SectionView(Context context)
	{
		super(context);
		applyStyle();
	}

	public SectionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle();
	}

	public SectionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle();
	}

	private void applyStyle()
	{
		setBackgroundColor(getResources().getColor(R.color.light_gray_background_color));
		setGravity(Gravity.BOTTOM);
		setPadding(textLeftMargin, textTopMargin, textRightMargin, textBottomMargin);
		setTextColor(Color.BLACK);
		// The size is given in raw pixels because the dimension resource has already been resolved
		// to pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTypeface(FontManager.getTypeface(FontManager.Font.Regular));
		setAllCaps(true);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// On phones the parent's height spec is used unchanged. On tablets the height is forced to
		// exactly 50 dp, while the width spec still comes from the parent.
		if ( !DisplayUtils.isTablet() )
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(DisplayUtils.dp(50), MeasureSpec.EXACTLY));
	}

}
