/*
 * Button-like FrameLayout with a title, an optional bonus line, a chevron icon and a spinner.
 * Changing the title through setText runs updateLayout. That keeps the bonus line only on a tablet
 * with a positive countOfBonuses and the checkout title; otherwise it hides the line and recenters
 * the title. enable, disable and showLoading switch between the content and the spinner. isLoading
 * reads the spinner's visibility, so the loading state lives in the views rather than in a field.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class MaterialStandardButton extends FrameLayout {

	private static final String TAG = MaterialStandardButton.class.getSimpleName();

	private TextView title;
	private TextView bonusesText;
	private ImageView chevronIcon;
	private ContentLoadingProgressBar progressBar;

	/**
	 * It is still false when init runs, so the chevron starts GONE until setDrawChevron is called.
	 */
	private boolean drawChevron = false;
	/**
	 * -1 means no count has been set. Only a positive count taken while not loading replaces it,
	 * and a later zero or negative call leaves the old value in place.
	 */
	private int countOfBonuses = -1;

	public MaterialStandardButton(Context context) {
		super(context);
		init();
	}

	public MaterialStandardButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaterialStandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater layoutInflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.material_standard_button, this, true);
		title = (TextView) findViewById(R.id.material_standard_button_text);
		title.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		bonusesText = (TextView) findViewById(R.id.material_standard_button_bonuses_text);
		bonusesText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

		progressBar = (ContentLoadingProgressBar) findViewById(R.id.material_standard_button_progress_bar);

		// Tints the spinner white.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
		chevronIcon = (ImageView) findViewById(R.id.chevron_icon);
		if (drawChevron) {
			chevronIcon.setVisibility(VISIBLE);
		} else {
			chevronIcon.setVisibility(GONE);

		}
	}

	public void setTextColor(ColorStateList colorStateList) {
		title.setTextColor(colorStateList);
	}

	public void setTextColor(int color) {
		title.setTextColor(color);
	}

	public void setTypeface(Typeface typeface) {
		title.setTypeface(typeface);
	}

	public void setAllCaps(boolean condition) {
		title.setAllCaps(condition);
	}

	public void setTextSize(int textSize) {
		title.setTextSize(textSize);
	}

	/**
	 * Running updateLayout hides the bonus line and recenters the title for any title other than
	 * the tablet checkout case.
	 */
	public void setText(String text) {
		title.setText(text);
		updateLayout();
	}

	/**
	 * For example, 5 bonuses while not loading stores 5, shows the bonus line and pushes the title
	 * 3dp down. While loading, the count is ignored and the bonus line stays hidden.
	 */
	public void setTitleAndBonuses(String title, int countOfBonuses, boolean isGuest) {
		this.title.setText(title);
		if (countOfBonuses > 0 && !isLoading()) {
			this.countOfBonuses = countOfBonuses;
			bonusesText.setVisibility(VISIBLE);
			centerTitle();
			this.title.setPadding(0, CoreUtils.dpToPx(3.0), 0, 0);
			setBonusesText(countOfBonuses, isGuest);
		} else {
			bonusesText.setVisibility(GONE);
			this.title.setPadding(0, 0, 0, 0);
			// On a tablet with a stored positive count and the checkout title, updateLayout shows
			// the bonus line again after it was hidden above, except while loading.
			updateLayout();
			if (isLoading()) {
				bonusesText.setVisibility(GONE);
			}
		}
	}

	/**
	 * The layout params are changed in place, so requestLayout is needed for the new gravity to
	 * apply.
	 */
	private void centerTitle() {
		FrameLayout.LayoutParams layoutParams =
				(FrameLayout.LayoutParams) title.getLayoutParams();
		layoutParams.gravity = Gravity.CENTER | Gravity.TOP;
		title.requestLayout();
	}

	private void updateLayout() {
		if (CoreUtils.isTablet() && countOfBonuses > 0 && title.getText().equals("Оформить заказ")) {
			bonusesText.setVisibility(VISIBLE);
		} else {
			bonusesText.setVisibility(GONE);
			FrameLayout.LayoutParams layoutParams =
					(FrameLayout.LayoutParams) title.getLayoutParams();
			layoutParams.gravity = Gravity.CENTER;
			title.setPadding(0, 0, 0, 0);
			title.requestLayout();
		}
	}

	/**
	 * Builds a bold "+N", a space, BasketUtils' declined word with a suffix, and an asterisk for
	 * non-guests; for example, a count of 5 starts with "+5 ".
	 */
	private void setBonusesText(int count, boolean isGuest) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString bonusValue = new SpannableString("+" + String.valueOf(count));
		bonusValue.setSpan(new CustomTypefaceSpan("", FontManager.loadTypeface(FontManager.Font.Bold)), 0,
						   bonusValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(bonusValue);
		builder.append(" ");
		builder.append(new SpannableString(BasketUtils.declineBonuses(count) + " Northwind Rewards"));

		SpannableString asterisk = new SpannableString("*");
		if (!isGuest) {
			builder.append(asterisk);
		}

		bonusesText.setText(builder);
	}

	public String getText() {
		return title.getText().toString();
	}

	public void setDrawChevron(boolean drawChevron) {
		this.drawChevron = drawChevron;
		if (drawChevron) {
			chevronIcon.setVisibility(VISIBLE);
		} else {
			chevronIcon.setVisibility(GONE);
		}
	}

	/**
	 * Brings back the checkout bonus layout when a positive count is stored; unlike updateLayout,
	 * this check does not depend on a tablet.
	 */
	public void enable() {
		setClickable(true);
		setEnabled(true);
		title.setVisibility(VISIBLE);
		if(countOfBonuses> 0 && title.getText().equals("Оформить заказ")) {
			bonusesText.setVisibility(VISIBLE);
			centerTitle();
			title.setPadding(0, CoreUtils.dpToPx(3.0), 0, 0);
		}
		progressBar.setVisibility(GONE);
	}

	public int getCountOfbonuses() {
		return countOfBonuses;
	}

	/**
	 * Shows the bonus line for the checkout title but, unlike enable, leaves the title's gravity
	 * and padding unchanged.
	 */
	public void disable() {
		setClickable(false);
		setEnabled(false);
		title.setVisibility(VISIBLE);
		if(countOfBonuses > 0 && title.getText().equals("Оформить заказ")) {
			bonusesText.setVisibility(VISIBLE);
		}
		progressBar.setVisibility(GONE);
	}

	/**
	 * Stays enabled but not clickable, so it keeps its enabled look while ignoring taps during
	 * loading.
	 */
	public void showLoading() {
		setEnabled(true);
		setClickable(false);
		title.setVisibility(GONE);
		bonusesText.setVisibility(GONE);
		progressBar.setVisibility(VISIBLE);
	}

	public boolean isLoading() {
		return (progressBar.getVisibility() == VISIBLE);
	}

	/**
	 * Sets the title directly without updateLayout, so the bonus line's visibility is left as it
	 * was.
	 */
	public void showOutOfStock() {
	    if (CoreUtils.isTablet()) chevronIcon.setVisibility(GONE);
		title.setText("Нет в наличии");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	}

	/**
	 * The caps and semibold font set here stay in place after later setText calls, since setText
	 * changes neither.
	 */
	public void showInStock() {
	    if (CoreUtils.isTablet()) chevronIcon.setVisibility(VISIBLE);
		title.setAllCaps(true);
		title.setTypeface(FontManager.loadTypeface(FontManager.Font.MMTextProWebTTSemibold));
		title.setText("Наличие в магазинах");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	}
}
