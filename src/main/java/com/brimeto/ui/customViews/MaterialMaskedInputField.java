/*
 * Wraps a MaterialMaskedOrderStatusEditText and a clear button from an inflated layout, and shows
 * one of three states on them: active with a clear button, valid, or error. Focus changes on the
 * edit text reach FocusListener, which shows the clear button on focus and runs validate(false) on
 * blur. validate dispatches on validateType to the order check or the non-empty check. Each check
 * returns an ErrorDescriptor only for an error and switches the visual state. The text is saved
 * and restored by this container's SavedState.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;

@SuppressWarnings("unused")
public class MaterialMaskedInputField extends FrameLayout {

	private static final String TAG = MaterialMaskedInputField.class.getSimpleName();
	protected MaterialMaskedOrderStatusEditText editText;
	protected Button clearButton;
	protected String text;
	/**
	 * Stays null until setTypeOfValidateField; while null, validate returns null and changes no
	 * state.
	 */
	protected TypeOfValidate validateType = null;

	private static final int TEXT_COLOR = Color.parseColor("#333333");
	private static final int DISABLED_TEXT_COLOR = Color.parseColor("#bfbfbf");

	public MaterialMaskedInputField(Context context) {
		super(context);
		init();
	}

	public MaterialMaskedInputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaterialMaskedInputField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.material_masked_input_field, this, true);
		initEditText();
		initClearButton();
		setSaveEnabled(true);

		// Taps on the frame itself also move focus to the edit text.
		setOnTouchListener(new EditTextTouchListener());
		validate(false);
	}

	private void initEditText() {
		editText = (MaterialMaskedOrderStatusEditText) findViewById(R.id.material_input_field_edit_text);
		editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		editText.setTextColor(Color.parseColor("#333333"));
		editText.setCursorVisible(true);
		// The child saves nothing itself; this container's SavedState keeps the text and puts it
		// back through setText, which also re-runs validation.
		editText.setSaveEnabled(false);
		// The edit text stores this listener and calls it from its own focus handler before it
		// redraws the mask.
		editText.setOnFocusChangeListener(new FocusListener());
		editText.setOnTouchListener(new EditTextTouchListener());
	}

	private class EditTextTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (!editText.isFocused()) {
				editText.requestFocus();
			}
			// Returning false leaves the event unconsumed, so the edit text still handles the tap
			// after focus is requested.
			return false;
		}
	}

	private void initClearButton() {
		clearButton = (Button) findViewById(R.id.material_input_field_clear_btn);
		clearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Empty text makes the edit text's watcher clear its stored characters; while the
				// field is focused, that redraws the blank order mask.
				editText.setText("");
			}
		});
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		// Saves the text as shown, mask characters included.
		savedState.text = editText.getText().toString();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;

		super.onRestoreInstanceState(savedState.getSuperState());
		this.text = savedState.text;
		// setText lets the edit text re-parse the saved mask text into its stored characters.
		this.setText(text);
		validate(false);

	}

	@Override
	public int getBaseline() {
		return editText.getBaseline();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Forwards to the edit text and switches between the normal and grey text colors.
		editText.setEnabled(enabled);
		if (enabled) {
			editText.setTextColor(TEXT_COLOR);
		} else {
			editText.setTextColor(DISABLED_TEXT_COLOR);
		}
	}

	@Override
	public void setFocusable(boolean focusable) {
		editText.setFocusable(focusable);
	}

	@Override
	public IBinder getWindowToken() {
		return editText.getWindowToken();
	}

	public void setInputType(int inputType) {
		editText.setInputType(inputType);
	}

	public void setTypeOfValidateField(TypeOfValidate typeOfValidate) {
		this.validateType = typeOfValidate;
	}

	public void setText(CharSequence text) {
		editText.setText(text);
		validate(false);
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
		invalidate();
	}

	public String getHint() {
		return editText.getHint().toString();
	}

	public void setLimitForInputText(int limit) {
		InputFilter[] FilterArray = new InputFilter[1];
		// Replaces any filters already on the edit text with this single length filter.
		FilterArray[0] = new InputFilter.LengthFilter(limit);
		editText.setFilters(FilterArray);
	}

	private class FocusListener implements OnFocusChangeListener {

		/**
		 * Gaining focus shows the active state; losing it shows the neutral, valid or error state
		 * without reporting an empty field.
		 */
		public void onFocusChange(View view, boolean isFocused) {
			if (isFocused) {
				showClearButton();
			} else {
				validate(false);
			}
		}
	}

	public void refreshClearState() {
		// Focused: active state with the clear button; otherwise the button is hidden and the
		// default state is shown.
		if (editText.isFocused()) {
			showClearButton();
		} else {
			clearButton.setVisibility(INVISIBLE);
			editText.setDefaultState();
		}
	}

	public void showClearButton() {
		clearButton.setBackgroundResource(R.drawable.compare_list_clear_selector);
		clearButton.setEnabled(true);
		clearButton.setVisibility(VISIBLE);
		editText.setActiveState();
	}

	public void showValidState() {
		clearButton.setBackgroundResource(R.drawable.validet_input_field);
		clearButton.setEnabled(false);
		clearButton.setVisibility(VISIBLE);
		editText.setDefaultState();
	}

	public void showErrorState() {
		clearButton.setBackgroundResource(R.drawable.error_input_field);
		clearButton.setEnabled(false);
		clearButton.setVisibility(VISIBLE);
		editText.setErrorState();
	}

	/**
	 * showError only decides how an empty field is treated: with false it just refreshes the
	 * neutral state. A malformed order number is shown and returned as an error either way. NONE
	 * only refreshes.
	 */
	public ErrorDescriptor validate(boolean showError) {
		ErrorDescriptor result = null;
		String text = editText.getText().toString();
		if (validateType != null) {
			switch (validateType) {
				case ORDER:
					result = validateOrder(text, showError);
					break;
				case NON_NULL:
					result = validateNonNull(text, showError);
					break;
				case NONE:
					refreshClearState();
					break;
			}
		}

		return result;
	}

	private ErrorDescriptor validateNonNull(String text, boolean showError) {
		ErrorDescriptor result = null;
		// Empty means null or ""; any other text is shown as valid.
		if (text == null || text.equals("")) {
			if (showError) {
				result = new ErrorDescriptor();
				result.errorDescription = "Поле не может быть пустым!";
				showErrorState();
			} else {
				refreshClearState();
			}
		} else {
			showValidState();
		}
		return result;
	}

	private ErrorDescriptor validateOrder(String text, boolean showError) {
		ErrorDescriptor result = null;
		// A blank order mask starts with '_'. An empty string is treated the same way.
		if (text == null || text.length() == 0 || text.startsWith(String.valueOf('_'))) {
			if (!showError) {
				refreshClearState();
			} else {
				result = new ErrorDescriptor();
				result.errorDescription = "Укажите номер заказа!";
				showErrorState();
			}
		} else {
			// Text that is not blank needs at least 3 characters and no '_' left. "12_-" plus
			// spaces still holds a '_' and fails, while "123-" plus 16 spaces passes.
			if (text.length() < 3 || text.contains(String.valueOf('_'))) {
				result = new ErrorDescriptor();
				result.errorDescription = "Неверный формат номера заказа!";
				showErrorState();
			} else {
				showValidState();
			}
		}
		return result;
	}

	/**
	 * The super state is written first and then text; the private Parcel constructor reads them
	 * back in the same order.
	 */
	static class SavedState extends BaseSavedState {

		private String text;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			text = in.readString();
		}

		@Override
		public void writeToParcel(Parcel destination, int flags) {
			super.writeToParcel(destination, flags);
			destination.writeString(text);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public enum TypeOfValidate {ORDER, NON_NULL, NONE}

}
