/*
 * Compound row inflated from simple_button_with_chevron: main text, optional secondary text, a
 * right icon, top and bottom stripes, and a progress bar. The constructor finds these child views,
 * then reads the styled attributes once to set colours, sizes, texts and visibility. The public
 * setters change a child and then invalidate and request layout. setModeForView swaps the icon's
 * drawable and rotation; in LOCATION_BUTTON mode, icon clicks go to a weakly held
 * ChevronClickListener.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class SimpleButtonWithChevron extends FrameLayout {
	private final TextView mainText;
	private final TextView secondaryText;
	private final ImageView rightIcon;
	private final View topStripe;
	private final View bottomStripe;
	/**
	 * Not final, but only applyCompactLayout uses it, to change its padding.
	 */
	private LinearLayout mainLineContainer;

	public enum ImageMode {NONE, SHEVRON, LOCATION_BUTTON, TIME_IMAGE, COMMENTS_SORT, COMMENTS_SORT_ASC_ACTIVE, COMMENTS_SORT_DESC_ACTIVE}

	public interface ChevronClickListener {
		public void onChevronClick();
	}
	/**
	 * Assigning this field directly changes nothing on screen; only setModeForView updates the
	 * icon along with it.
	 */
	public ImageMode imageMode = ImageMode.SHEVRON;

	/**
	 * Held weakly so the button does not keep the listener alive; get() can return null at any
	 * time and is checked before each call.
	 */
	private WeakReference<ChevronClickListener> delegate = new WeakReference<ChevronClickListener>(null);
	private CustomProgressBar progressBar;

	public SimpleButtonWithChevron(final Context context) {
		// The one- and two-argument constructors chain into the three-argument one, so the child
		// views are always found before readAttributes uses them.
		this(context, null);
	}

	public SimpleButtonWithChevron(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleButtonWithChevron(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.simple_button_with_chevron, this, true);
		mainText = (TextView) findViewById(R.id.simple_button_with_chevron_main_text);
		secondaryText = (TextView) findViewById(R.id.simple_button_with_chevron_secondary_text);
		rightIcon = (ImageView) findViewById(R.id.simple_button_with_chevron_right_icon);
		topStripe = findViewById(R.id.simple_button_with_chevron_top_stripe);
		bottomStripe = findViewById(R.id.simple_button_with_chevron_bottom_stripe);
		mainLineContainer = (LinearLayout) findViewById(R.id.main_line_container);
		progressBar = (CustomProgressBar) findViewById(R.id.simpleButtonWithChevronProgressBar);
		readAttributes(context, attrs);
	}

	public SimpleButtonWithChevron(final Context context, AttributeSet attrs, int defStyle, int defStyleSecond) {
		// The last argument is ignored.
		this(context, attrs, defStyle);
	}

	private void readAttributes(final Context context, final AttributeSet attrs) {
		// The indices are positions in R.styleable.SimpleButtonWithChevron and must follow that
		// array's order.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleButtonWithChevron, 0, 0);

		try {
			// White works as the "not set" default, so an explicit white also gives dark grey.
			int mainTextColor = typedArray.getColor(6, Color.WHITE);
			if (mainTextColor != Color.WHITE) {
				setMainTextColor(mainTextColor);
			} else {
				setMainTextColor(ContextCompat.getColor(context, R.color.text_dark_gray_color));
			}
			int secondaryTextColor = typedArray.getColor(9, Color.WHITE);
			if (secondaryTextColor != Color.WHITE) {
				setSecondaryTextColor(secondaryTextColor);
			} else {
				setSecondaryTextColor(ContextCompat.getColor(context, R.color.text_dark_gray_color));
			}
			// getDimension returns pixels, which the int cast truncates; the default is 14dp
			// converted to pixels.
			setMainTextSizeInPx((int) typedArray.getDimension(7, CoreUtils.dpToPx(14)));
			setSecondaryTextSizeInPx((int) typedArray.getDimension(10, CoreUtils.dpToPx(14)));

			String main = typedArray.getString(5);

			if (main != null) {
				setMainText(main);
			}

			if (typedArray.getString(8) != null) {
				setSecondaryText(typedArray.getString(8));
			}
			// By default the secondary text and chevron are shown and both stripes are hidden.
			setDrawSecondaryText(typedArray.getBoolean(3, true));
			setDrawChevron(typedArray.getBoolean(2, true));
			setDrawTopStripe(typedArray.getBoolean(4, false));
			setDrawBottomStripe(typedArray.getBoolean(1, false));

			// The background is applied only when it is not white, using the same sentinel as the
			// text colours.
			int backgroundColor = typedArray.getColor(0, Color.WHITE);
			if (backgroundColor != Color.WHITE) {
				setBackgroundColor(backgroundColor);
			}
		} finally {
			// Recycled in finally so the TypedArray is returned even if a setter throws.
			typedArray.recycle();
		}

		// Runs after the attributes, so the regular font always replaces any typeface from the
		// layout.
		setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
	}

	public void setTypeface(Typeface typeface) {
		mainText.setTypeface(typeface);
		secondaryText.setTypeface(typeface);
		invalidate();
		requestLayout();
	}

	public void setDelegate(ChevronClickListener setDelegate) {
		this.delegate = new WeakReference<ChevronClickListener>(setDelegate);
	}

	public void setMainTextColor(ColorStateList color) {
		mainText.setTextColor(color);
		invalidate();
		requestLayout();
	}

	public void setMainTextColor(int color) {
		mainText.setTextColor(color);
		invalidate();
		requestLayout();
	}

	public void setSecondaryTextColor(ColorStateList color) {
		secondaryText.setTextColor(color);
		invalidate();
		requestLayout();
	}

	public void setSecondaryTextColor(int color) {
		secondaryText.setTextColor(color);
		invalidate();
		requestLayout();
	}

	public void setMaxLines(int maxLines) {
		mainText.setMaxLines(maxLines);
		mainText.setSingleLine(false);
	}

	public void expandMainText() {
		mainText.setMaxLines(Integer.MAX_VALUE);
		mainText.setSingleLine(false);
	}

	public void setModeForView(ImageMode mode) {
		// Only NONE touches visibility, so after NONE the icon stays GONE in any later mode until
		// setDrawChevron(true). The LOCATION_BUTTON click listener also stays after a later mode
		// change.
		this.imageMode = mode;
		switch (mode) {
			case NONE: {
				rightIcon.setVisibility(View.GONE);
			}
			break;
			case SHEVRON: {
				// Rotation is reset only in the COMMENTS_SORT modes. Example: going from
				// COMMENTS_SORT_ASC_ACTIVE to SHEVRON keeps the icon turned 180 degrees.
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.arrow_right));
			}
			break;
			case LOCATION_BUTTON: {
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.location_checkout_indicator));
				rightIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (delegate.get() != null) {
							delegate.get().onChevronClick();
						}
					}
				});
				// Limits the main text to two lines, sets 16dp horizontal and 12dp vertical
				// padding, and hides the secondary text.
				applyCompactLayout();
			}
			break;

			case TIME_IMAGE: {
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.checkout_time_indicator));
				applyCompactLayout();
			}
			break;
			case COMMENTS_SORT: {
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.arrow_down));
				rightIcon.setRotation(0);
			}
			break;
			case COMMENTS_SORT_ASC_ACTIVE: {
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.arrow_down_pressed));
				// Sets the rotation to 180 so the arrow points up.
				rightIcon.setRotation(180);
			}
			break;
			case COMMENTS_SORT_DESC_ACTIVE: {
				rightIcon.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.arrow_down_pressed));
				rightIcon.setRotation(0);
			}
			break;
		}
		invalidate();
		requestLayout();
	}

	public ImageMode getImageMode() {
		return imageMode;
	}

	/**
	 * Nothing in this class undoes these changes when the mode changes again.
	 */
	private void applyCompactLayout() {
		mainText.setMaxLines(2);
		mainLineContainer.setPadding(CoreUtils.dpToPx(16), CoreUtils.dpToPx(12), CoreUtils.dpToPx(16), CoreUtils.dpToPx(12));
		secondaryText.setVisibility(View.GONE);
	}

	public void setMainTextSize(int mainTextSize) {
		// Takes the size in dp; setMainTextSizeInPx takes raw pixels.
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mainTextSize);
		invalidate();
		requestLayout();
	}

	public void setMainTextSizeInPx(int mainTextSize) {
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainTextSize);
		invalidate();
		requestLayout();
	}

	public void setSecondaryTextSize(int secondaryTextSize) {
		secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryTextSize);
		invalidate();
		requestLayout();
	}

	public void setSecondaryTextSizeInPx(int secondaryTextSize) {
		secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondaryTextSize);
		invalidate();
		requestLayout();
	}

	public void setMainText(String text) {
		mainText.setText(text);
		invalidate();
		requestLayout();
	}

	public String getMainText() {
		return mainText.getText().toString();
	}

	public void setSecondaryText(String text) {
		secondaryText.setText(text);
		invalidate();
		requestLayout();
	}

	public String getSecondaryText() {
		return secondaryText.getText().toString();
	}

	public void setDrawSecondaryText(boolean drawSecondaryText) {
		if (drawSecondaryText) {
			secondaryText.setVisibility(VISIBLE);
		} else {
			secondaryText.setVisibility(GONE);
		}
		invalidate();
		requestLayout();
	}

	public void setProgressState(boolean... params) {
		// Needs at least one argument, because an empty call fails on params[0]. Example: (true)
		// shows the bar and hides the secondary text; (false, true) hides the bar and shows the
		// text; (false) hides the bar and leaves the text as it was.
		if (params[0]) {
			progressBar.setVisibility(VISIBLE);
			setDrawSecondaryText(false);
		} else {
			progressBar.setVisibility(GONE);
			if (params.length > 1) {
				setDrawSecondaryText(params[1]);
			}
		}
	}

	public void setDrawChevron(boolean drawChevron) {
		// GONE rather than INVISIBLE, so the hidden icon frees its space in the row.
		if (drawChevron) {
			rightIcon.setVisibility(VISIBLE);
		} else {
			rightIcon.setVisibility(GONE);
		}
		invalidate();
		requestLayout();
	}

	public void setDrawTopStripe(boolean drawTopStripe) {
		if (drawTopStripe) {
			topStripe.setVisibility(VISIBLE);
		} else {
			topStripe.setVisibility(GONE);
		}
		invalidate();
		requestLayout();
	}

	public void setDrawBottomStripe(boolean drawBottomStripe) {
		if (drawBottomStripe) {
			bottomStripe.setVisibility(VISIBLE);
		} else {
			bottomStripe.setVisibility(GONE);
		}
		invalidate();
		requestLayout();
	}
}
