/*
 * Phone number input built from a TextInputLayout wrapping a MaterialMaskedEditText, plus an icon
 * that is a clear button while focused and a status mark otherwise. getText returns the typed
 * value normalized by BasketUtils.normalizePhone, or an empty string. validate sorts that value
 * into empty, incomplete or complete and sets both the field style and the icon to match. setText
 * always revalidates quietly, and saving and restoring state go through SavedState, which holds
 * the normalized text.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;

public class MaterialPhoneInputField extends RelativeLayout {

	private static final String TAG = MaterialPhoneInputField.class.getSimpleName();

	private static final int TEXT_COLOR_ENABLED = Color.parseColor("#333333");
	private static final int TEXT_COLOR_DISABLED = Color.parseColor("#bfbfbf");


	/**
	 * Clickable only in the focused state; showValidState and showErrorState disable it and swap
	 * in a status drawable.
	 */
	private ImageView clearButton;
	private MaterialMaskedEditText maskedEditText;
	private TextInputLayout inputLayout;

	/**
	 * Set only in onRestoreInstanceState, to the value that was restored.
	 */
	protected String text;

	public MaterialPhoneInputField(Context context) {
		super(context);
		init();
	}

	public MaterialPhoneInputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaterialPhoneInputField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.material_phone_input_field, this, true);

		inputLayout = (TextInputLayout) findViewById(R.id.input_layout_phone_edit_field);
		maskedEditText = (MaterialMaskedEditText) findViewById(R.id.masked_material_input_field);
		maskedEditText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		maskedEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		maskedEditText.setTextColor(TEXT_COLOR_ENABLED);
		maskedEditText.setFocusable(true);
		// state is saved by this view, not by the inner edit text
		maskedEditText.setSaveEnabled(false);

		// Puts the cursor at the start of the masked text.
		maskedEditText.setSelection(0);
		maskedEditText.setOnFocusChangeListener(new PhoneFocusListener());

		clearButton = (ImageView) findViewById(R.id.material_input_field_clear_btn);
		// setText(null) also runs validate(false), so on an empty field the icon is hidden and the
		// default style returns.
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setText(null);
			}
		});

		setSaveEnabled(true);
		validate(false);
	}

	/**
	 * Passing a listener here replaces PhoneFocusListener on the inner field, so mask and style
	 * changes on focus stop unless the given listener does them.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		super.setOnFocusChangeListener(l);
		maskedEditText.setOnFocusChangeListener(l);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superCall = super.onSaveInstanceState();

		final SavedState savedState = new SavedState(superCall);
		// The normalized value is saved, so restoring feeds those digits back through the mask.
		savedState.text = getText();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable p) {

		if (!(p instanceof SavedState)) {
			super.onRestoreInstanceState(p);
			return;
		}

		SavedState savedState = (SavedState) p;

		super.onRestoreInstanceState(savedState.getSuperState());

		this.text = savedState.text;
		setText(this.text);

		validate(false);
	}


	@Override
	public int getBaseline() {
		return maskedEditText.getBaseline();
	}

	@Override
	public void setEnabled(boolean enabled) {
		maskedEditText.setEnabled(enabled);
		if (enabled) {
			maskedEditText.setTextColor(TEXT_COLOR_ENABLED);
		} else {
			maskedEditText.setTextColor(TEXT_COLOR_DISABLED);
		}
	}

	@Override
	public void setFocusable(boolean focusable) {
		maskedEditText.setFocusable(focusable);
	}

	@Override
	public IBinder getWindowToken() {
		return maskedEditText.getWindowToken();
	}

	public void setEditorAction(int imeAction, TextView.OnEditorActionListener listener) {
		maskedEditText.setImeOptions(imeAction);
		maskedEditText.setOnEditorActionListener(listener);
	}

	public void addTextChangedListener(TextWatcher textWatcher) {
		maskedEditText.addTextChangedListener(textWatcher);
	}

	/**
	 * Each call revalidates quietly, which also updates the icon; null clears the field.
	 */
	public void setText(CharSequence charSequence) {
		maskedEditText.setText(charSequence);
		validate(false);
	}

	/**
	 * Never returns null: a null result from normalizePhone becomes "".
	 */
	public String getText() {
		final String normalizePhone = BasketUtils.normalizePhone(maskedEditText.getText().toString());
		return  normalizePhone == null ? "" : normalizePhone;
	}

	public void setHint(CharSequence charSequence) {
		maskedEditText.setHint(charSequence);
		inputLayout.setHint(charSequence);
	}

	public String getHint(){
		return maskedEditText.getHint().toString();
	}

	/**
	 * validate uses this for an empty field when errors are not to be shown; it also resets the
	 * field style.
	 */
	public void hideClearButton() {
		clearButton.setVisibility(INVISIBLE);
		maskedEditText.setDefaultState();
	}

	private void showFocusedState() {
		// The drawable is loaded through the application context held by AppContextHolder.
		clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.compare_list_clear_selector));
		clearButton.setEnabled(true);
		clearButton.setVisibility(VISIBLE);
		maskedEditText.setActiveState();
	}

	public void showValidState() {
		clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.validet_input_field));
		clearButton.setEnabled(false);
		clearButton.setVisibility(VISIBLE);
		maskedEditText.setDefaultState();
	}

	public void showErrorState() {
		clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context, R.drawable.error_input_field));
		clearButton.setEnabled(false);
		clearButton.setVisibility(VISIBLE);
		maskedEditText.setErrorState();
	}

	/**
	 * An empty value fails only when showIfError is true, otherwise the icon is hidden. A
	 * non-empty value that isCompleteNumber rejects fails whatever the flag says. A complete
	 * number shows the valid mark and returns null.
	 */
	public final ErrorDescriptor validate(boolean showIfError) {
		String phoneNumber = getText();
		ErrorDescriptor errorDescriptor = null;
		if (phoneNumber == null || phoneNumber.equals("")) {
			if (showIfError) {
				errorDescriptor = new ErrorDescriptor();
				errorDescriptor.errorDescription = "Укажите свой номер телефона";
				showErrorState();
			} else {
				hideClearButton();
			}
		} else if (!BasketUtils.isCompleteNumber(phoneNumber)) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Номер телефона должен содержать 10 цифр, без “7” или “8” в начале.";
			showErrorState();
		} else {
			showValidState();
		}

		return errorDescriptor;
	}

	private class PhoneFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The mask is drawn only while the field has focus.
			maskedEditText.alwaysShowMask = hasFocus;
			if (hasFocus) {
				showFocusedState();
			} else {
				validate(false);
			}
		}
	}

	/**
	 * Same layout as the password field's state: super state first, then the text string.
	 */
	static class SavedState extends View.BaseSavedState {
		private String text;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			text = in.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int i) {
			super.writeToParcel(out, i);
			out.writeString(text);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
