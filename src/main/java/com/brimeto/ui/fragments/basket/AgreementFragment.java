/*
 * Displays the personal-data agreement as one styled text assembled from three string resources.
 * On tablets it reveals and wires one of two in-layout nav bars. The inherited
 * `addedOnTabletRightPanel` flag picks between a simple back bar and a popover bar with back and
 * close controls. On phones the overridden item getters provide a back button and title instead.
 */
package com.brimeto.ui.fragments.basket;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.fragments.NavigationFragment;

public class AgreementFragment extends NavigationFragment {

	/**
	 * Assigned in `onViewCreated` before `buildAgreementText` runs, which depends on it being set.
	 */
	private TextView mainText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.agreement_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mainText = (TextView) getSelfLayout().findViewById(R.id.agreement_main_text);
		mainText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		buildAgreementText();

		if (CoreUtils.isTablet()) {
			setupNavBar();
		}
	}

	private void setupNavBar() {
		// Right-panel variant: shows the pseudo navbar, whose back button goes back through the
		// activity.
		if (addedOnTabletRightPanel) {
			getSelfLayout().findViewById(R.id.pseudo_navbar).setVisibility(View.VISIBLE);

			ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavigationActivity.getInstance().goBack();
				}
			});
			backButton.setVisibility(View.VISIBLE);

			TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
			titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
			titleLabel.setText("Соглашение");
		} else {
			// Popover variant: a labelled back link plus a button that closes the whole popover.
			getSelfLayout().findViewById(R.id.popover_navbar).setVisibility(View.VISIBLE);
			final LinearLayout backButtonLayout = (LinearLayout) getSelfLayout().findViewById(R.id.popover_navbar_tablet_back_button);
			backButtonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavigationActivity.getInstance().goBack();
				}
			});
			TextView backLabel = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_tablet_agreement_back_label);
			backLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
			backLabel.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.tabbar_tablet_text_color));

			// The popover layout also contains the pseudo back button, so it is hidden to avoid
			// two back controls.
			ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
			backButton.setVisibility(View.GONE);
			// When opened from checkout, the back link is hidden with INVISIBLE rather than GONE,
			// so it still reserves its space in the bar.
			if (isCheckoutFragment) {
				backButtonLayout.setVisibility(View.INVISIBLE);
			} else {
				backButtonLayout.setVisibility(View.VISIBLE);
			}

			Button button = (Button) getSelfLayout().findViewById(R.id.popover_navbar_button);
			button.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closes the popover entirely instead of stepping back one screen.
					NavigationActivity.getInstance().closeTabletPopover();
				}
			});

			TextView titleLabel = (TextView) getSelfLayout().findViewById(R.id.popover_navbar_title);
			titleLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
			titleLabel.setText("Соглашение");
		}
	}

	/**
	 * Appends the three strings with no separator between them, so any spacing must come from the
	 * resources themselves. The first part keeps full size, and the header and main text are
	 * scaled to 0.8.
	 */
	private void buildAgreementText() {
		SpannableStringBuilder span = new SpannableStringBuilder();

		SpannableString explanationText = new SpannableString(getResources().getString(R.string.agreement_link_text));
		// A factor of 1.0 leaves the size unchanged, so this span only marks the range.
		explanationText.setSpan(new RelativeSizeSpan(1.0f), 0, explanationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append(explanationText);

		SpannableString headerText = new SpannableString(getResources().getString(R.string.agreement_header_text));
		headerText.setSpan(new RelativeSizeSpan(0.8f), 0, headerText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append(headerText);

		SpannableString inQuestionsStr = new SpannableString(getResources().getString(R.string.agreement_main_text));
		inQuestionsStr.setSpan(new RelativeSizeSpan(0.8f), 0, inQuestionsStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.append(inQuestionsStr);

		mainText.setText(span);
	}

	@Override
	public void onResume() {
		super.onResume();
		trackScreen("Соглашение обработки персональных данных");
	}

	@Override
	protected NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.TopView;
	}

	@Override
	protected View getLeftItem() {
		// The condition is negated compared with the other screens, but the result is the same:
		// phones get a back button and tablets get the base item.
		return (!CoreUtils.isTablet() ? buildBackButton() : super.getLeftItem());
	}

	@Override
	protected View getCenterItem() {
		return (!CoreUtils.isTablet() ? buildTextView("Соглашение") : super.getCenterItem());
	}

	@Override
	protected View getRightItem() {
		return (!CoreUtils.isTablet() ? null : super.getRightItem());
	}

	@Override
	protected View getSecondRightItem() {
		return (!CoreUtils.isTablet() ? null : super.getSecondRightItem());
	}
}
