/*
 * Collects a bonus card number, birthday and gender, checks them, and then either registers the
 * card or sends the user to phone confirmation. onViewCreated loads the stored user info first,
 * because the birthday and gender fields are prefilled from it, and then wires the views in a
 * fixed order. The agreement switch enables or disables the send button. On tap,
 * ActivateCardListener validates the form, reloads the user info, copies the form into it, and
 * calls addBonusCard only when the phone is verified; success pops back to the profile screen. A
 * card number left in settings by the scanner is picked up in onResume and consumed once.
 */
package com.brimeto.ui.fragments.profile.hitroshoping;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.UserSettingsManager;
import com.brimeto.core.data.user.UserInfoDescriptor;
import com.brimeto.core.dataModels.bunny.UserInfoDataModel;
import com.brimeto.core.error.ErrorDescriptor;
import com.brimeto.core.notificationObjects.bunny.AddBonusCardJM;
import com.brimeto.newCore.OAuth2TokenManager;
import com.brimeto.ui.activities.NavigationActivity;
import com.brimeto.ui.customViews.MaterialInputField;
import com.brimeto.ui.customViews.MaterialStandardButton;
import com.brimeto.ui.customViews.SwitchButton;
import com.brimeto.ui.fragments.NavigationFragment;
import com.brimeto.ui.fragments.basket.ApplicationErrorView;
import com.brimeto.ui.fragments.profile.ProfileFragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Views are looked up once in onViewCreated and stored in fields. The adapter and the click
 * listeners read them later, so every field must be assigned before the user can interact with the
 * screen.
 */
public class AddBonusCardFragment extends NavigationFragment {

	private ApplicationErrorView errorView;
	private View focusableView;
	private MaterialInputField cardField;
	private MaterialInputField birthdayField;
	private TextView genderHint;
	private ImageView genderIndicator;
	private ImageView scannerView;
	public SwitchButton switchButton;
	private Spinner genderSpinner;
	private MaterialStandardButton sendButton;
	/**
	 * Stored profile read in onViewCreated to prefill the form; it is replaced by a fresh load
	 * when the form is submitted.
	 */
	public UserInfoDescriptor userInfo;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This must run before the init calls, because initBirthdayField and initGenderField
		// dereference userInfo.
		userInfo = UserSettingsManager.getInstance().loadUserInfo();
		// Tablets draw a pseudo navbar inside the layout. Phones get their bar items from the
		// getLeftItem and getCenterItem overrides below.
		if (CoreUtils.isTablet()) {
			setupNavbar();
		}
		initErrorView();
		initCardField();
		initBirthdayField();
		initGenderField();
		initFocusableView();
		// initSendButton runs before initSwitchButton because the switch listener toggles
		// sendButton.
		initSendButton();
		initSwitchButton();

	}

	/**
	 * Wires the layout's own back button and title. It runs only on tablets, where the
	 * NavigationFragment bar items fall back to the base class.
	 */
	private void setupNavbar() {

		ImageButton backButton = (ImageButton) getSelfLayout().findViewById(R.id.pseudo_navbar_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationActivity.getInstance().goBack();
			}
		});

		TextView titleTextView = (TextView) getSelfLayout().findViewById(R.id.pseudo_navbar_title);
		titleTextView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		titleTextView.setText(getResources().getString(R.string.activate_normal_card));
	}


	private void initErrorView() {
		errorView = (ApplicationErrorView) getSelfLayout().findViewById(R.id.error_view);
	}

	private void initCardField() {

		cardField = (MaterialInputField) getSelfLayout().findViewById(R.id.card_input_field);
		// Input is digits only and capped at 16 characters; the CARD rules are applied when
		// validate(true) runs on submit.
		cardField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.CARD);
		cardField.setInputType(InputType.TYPE_CLASS_NUMBER);
		cardField.setHint("Номер карты");
		cardField.setLimitForInputText(16);

		scannerView = (ImageView) getSelfLayout().findViewById(R.id.scanner_view);
		// The keyboard is hidden before the scanner opens. The scanned number comes back through
		// settings and is read in onResume, not here.
		scannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				CoreUtils.hideKeyboard();
				NavigationActivity.getInstance().showScanner(true);
			}
		});
	}

	private void initBirthdayField(){

		birthdayField = (MaterialInputField) getSelfLayout().findViewById(R.id.birthday_field);
		// TYPE_NULL stops the soft keyboard from typing into the date field.
		birthdayField.setInputType(InputType.TYPE_NULL);
		birthdayField.setTypeOfValidateField(MaterialInputField.TypeOfValidate.BIRTHDAY_DATE);
		birthdayField.setHint("Дата рождения");
		birthdayField.setEditorAction(EditorInfo.IME_ACTION_DONE, null);
		// The field is prefilled only when a non-empty birthday is stored; userInfo itself must be
		// non-null at this point.
		if (userInfo.birthday != null && !userInfo.birthday.isEmpty())
			birthdayField.setText(userInfo.birthday);
	}

	private void initGenderField() {

		GenderSpinnerAdapter adapter = new GenderSpinnerAdapter(AppContextHolder.context,
				android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.gender));

		genderSpinner = (Spinner) getSelfLayout().findViewById(R.id.gender_field);
		genderSpinner.setAdapter(adapter);
		genderHint = (TextView) getSelfLayout().findViewById(R.id.gender_field_pseudo_hint);
		genderIndicator = (ImageView) getSelfLayout().findViewById(R.id.gender_field_validation_indicator);

		// Positions 1 and 2 mirror the switch in ActivateCardListener: male is 1 and female is 2.
		// The match ignores case, and a null or any other gender leaves the spinner on position 0.
		if ("male".equalsIgnoreCase(userInfo.gender)) {
			genderSpinner.setSelection(1);
		}
		if ("female".equalsIgnoreCase(userInfo.gender)) {
			genderSpinner.setSelection(2);
		}
	}

	private void initFocusableView() {
		focusableView = getSelfLayout().findViewById(R.id.focusable_view);
	}

	private void initSendButton() {

		sendButton = (MaterialStandardButton) getSelfLayout().findViewById(R.id.send_code_button);
		sendButton.setText("Активировать карту");
		sendButton.setOnClickListener(new ActivateCardListener());
	}

	/**
	 * Treats position 0 as a placeholder that cannot be picked from the list. Drawing rows also
	 * updates genderHint and genderIndicator, so those fields must be set before the spinner first
	 * draws.
	 */
	private class GenderSpinnerAdapter extends ArrayAdapter<String> {

		private GenderSpinnerAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView) view;
			textView.setTextSize(17);

			// The closed spinner draws the selected position. For the placeholder the floating
			// hint is hidden and an arrow is shown; for a real choice the hint turns gray and
			// visible and the validation icon is shown.
			if (position == 0) {
				textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));

				genderHint.setVisibility(View.INVISIBLE);

				genderIndicator.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context,
						R.drawable.arrow_right));
				genderIndicator.setRotation(90);
			} else {
				textView.setTypeface
						(FontManager.loadTypeface(FontManager.Font.Light));

				textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, android.R.color.black));

				genderHint.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));
				genderHint.setVisibility(View.VISIBLE);

				genderIndicator.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context,
						R.drawable.validet_input_field));
				genderIndicator.setRotation(90);
			}

			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			TextView textView = (TextView) view;
			textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
			textView.setTextSize(17);

			if (position == 0) {
				textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color));
			} else {
				textView.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color
						.text_dark_gray_color));
			}

			textView.setPadding(CoreUtils.dpToPx(7.0), CoreUtils.dpToPx(9.0), CoreUtils.dpToPx(7.0),
					CoreUtils.dpToPx(9.0));

			genderHint.setVisibility(View.VISIBLE);
			genderHint.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));

			cardField.clearFocus();
			birthdayField.clearFocus();
			genderSpinner.clearFocus();

			focusableView.requestFocus();

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Returning false for position 0 keeps the placeholder from being selected in the
			// dropdown.
			return position != 0;
		}
	}

	private void initSwitchButton() {

		switchButton = (SwitchButton) getSelfLayout().findViewById(R.id.add_bonuscard_fragment_switcher);
		switchButton.setEnabled(true);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sending is possible only while the switch is checked; unchecking it disables the
                // button again.
                if (isChecked){
                    sendButton.enable();
                }
                else{
                    sendButton.disable();
                }

            }
        });

		// The span covers characters 14 to 44 of the switch label. If the label is shorter than 45
		// characters, setSpan throws; the catch prints the trace and leaves the label as plain
		// text that cannot be tapped.
		try {

			Spannable loginButtonTextKey = new SpannableString
					(switchButton.getText().toString());

			// Part of the switch label acts as a clickable link
			loginButtonTextKey.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					// Tapping the linked part disables the switch and opens the agreement screen.
					switchButton.setEnabled(false);
					NavigationActivity.getInstance().showAgreement(CoreUtils.isTablet(), false);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					ds.setColor(ContextCompat.getColor(AppContextHolder.context,
							R.color.standard_pink_color));
				}
			}, 14, 45, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			switchButton.setText(loginButtonTextKey);
			// Without LinkMovementMethod the ClickableSpan would not receive taps.
			switchButton.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Handles the send tap. It puts the button into loading, gathers every validation error, and
	 * then either shows the errors or submits.
	 */
	private class ActivateCardListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			CoreUtils.hideKeyboard();

			sendButton.showLoading();

			// Both fields are validated before anything is decided, so the error view can list
			// every problem at once.
			final ErrorDescriptor errorCard = cardField.validate(true);
			final ErrorDescriptor errorBirthday = birthdayField.validate(true);

			ArrayList<ErrorDescriptor> errors = new ArrayList<>();
			if (errorCard != null)
				errors.add(errorCard);
			if (errorBirthday != null)
				errors.add(errorBirthday);

			// Gender is checked by the selected item's text, not by its position, so this check
			// depends on the strings in R.array.gender.
			if (genderSpinner.getSelectedItem().toString().equals("Пол"))
			{
				ErrorDescriptor errorDescriptor = new ErrorDescriptor();
				errorDescriptor.errorDescription = "Введите пол";
				errors.add(errorDescriptor);
			}

			// Any error keeps the form open: the list goes to errorView and enable() ends the
			// loading state.
			if (!errors.isEmpty()) {
				errorView.setErrors(errors);
				errorView.setVisibility(View.VISIBLE);
				sendButton.enable();
			} else {
				// Starts from the freshly saved profile rather than the copy read at view
				// creation. The default branch leaves the stored gender unchanged.
				userInfo = UserSettingsManager.getInstance().loadUserInfo();
				switch (genderSpinner.getSelectedItemPosition()) {
					case 1:
						userInfo.gender = "male";
						break;
					case 2:
						userInfo.gender = "female";
						break;
					default:
						break;
				}

				userInfo.crmCardId = cardField.getText().toString();
				userInfo.birthday = birthdayField.getText().toString();

				// Only a verified phone allows direct registration. Otherwise the filled userInfo
				// is handed to the confirmation screen in CARD mode.
				if (OAuth2TokenManager.isPhoneVerified()){
					// Results are observed on the main thread because onNext and onError touch
					// views; a failure shows its message and re-enables the button.
					new UserInfoDataModel().addBonusCard(cardField.getText().toString(), userInfo)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<AddBonusCardJM>() {
								@Override
								public void onSubscribe(Disposable d) {

								}

								@Override
								public void onNext(AddBonusCardJM addBonusCardJM) {
									onBonusCardAdded(addBonusCardJM);
								}

								@Override
								public void onError(Throwable e) {

									errorView.setText(e.getMessage());
									errorView.setVisibility(View.VISIBLE);
									sendButton.enable();
								}

								@Override
								public void onComplete() {

								}
							});
				}
				else{
					NavigationActivity.getInstance().showConfirmPhoneForCard(userInfo, ConfirmPhoneForCardFragment.ConfirmationMode.CARD, false);
				}
			}
		}

		/**
		 * Pops every entry above the back-stack entry named by ProfileFragment's canonical class
		 * name. Flags 0 keep that entry itself, and the response object is not read.
		 */
		private void onBonusCardAdded(AddBonusCardJM addBonusCardJM) {
			NavigationActivity.getInstance().getSupportFragmentManager().popBackStack(ProfileFragment.class.getCanonicalName(), 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle
			savedInstanceState) {
		return layoutInflater.inflate(R.layout.add_bonuscard_fragment, parent, false);
	}

	@Override
	protected NavigationBarMode setNavigationBarMode() {
		return NavigationBarMode.TopView;
	}

	@Override
	protected View getLeftItem() {
		// Phones get a back button and a title in the bar, while tablets use the base items
		// because setupNavbar builds their bar inside the layout.
		return CoreUtils.isTablet() ? super.getLeftItem() : buildBackButton();
	}

	@Override
	protected View getSecondLeftItem() {
		return CoreUtils.isTablet() ? super.getSecondLeftItem() : null;
	}

	@Override
	protected View getCenterItem() {
		return CoreUtils.isTablet() ? super.getCenterItem()
				:  buildTextView(getResources()
				.getString(R.string.activate_normal_card));
	}

	@Override
	protected View getRightItem() {
		return CoreUtils.isTablet() ? super.getRightItem() : null;
	}

	@Override
	protected View getSecondRightItem() {
		return CoreUtils.isTablet() ? super.getSecondRightItem() : null;
	}

    @Override
    public void onResume() {
        super.onResume();

		// Consumes a number left by the scanner: it is copied into the card field, then the
		// setting is overwritten with an empty string so a later resume does not replace the
		// user's edits. The null check skips this when the view has not been set up.
		trackScreen("Профиль | Регистрация бонусной карты");

		if (cardField !=  null) {
			String cardNumber = UserSettingsManager.getInstance().getString(UserSettingsManager.SettingsKeys.SCANNER_CARD_NUMBER);
			if (cardNumber != null && !cardNumber.equals("")) {
				cardField.setText(cardNumber);
				UserSettingsManager.getInstance().putString("", UserSettingsManager.SettingsKeys.SCANNER_CARD_NUMBER);
			}
		}

    }


}
