/*
 * Turns an inflated StandardEditText into a password field whose check depends on the selected
 * TypeOfValidate mode. validate reads the current text and hands it to one check per mode. That
 * check returns an ErrorDescriptor, or null when the input passes, and also puts the inner field
 * into its error or default style. Gaining focus shows the active style, and losing focus runs
 * validate(false), so an empty field is only flagged when a caller passes true. This view, not the
 * inner field, saves and restores the typed text through SavedState, then runs a quiet validation.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;

public class MaterialPasswordInputField extends FrameLayout {

	private static final String TAG = MaterialPasswordInputField.class.getSimpleName();

	/**
	 * setEnabled swaps between these two text colors on the inner field.
	 */
	private static final int TEXT_COLOR_ENABLED = Color.parseColor("#333333");
	private static final int TEXT_COLOR_DISABLED = Color.parseColor("#bfbfbf");

	/**
	 * Only REGISTRATION_PASSWORD and NEW_PASSWORD enforce a minimum length; the other modes check
	 * only for emptiness.
	 */
	public enum TypeOfValidate {AUTHORIZATION_PASSWORD, REGISTRATION_PASSWORD, CONFIRM_REGISTRATION_PASSWORD, OLD_PASSWORD, NEW_PASSWORD, CONFIRM_NEW_PASSWORD}

	private StandardEditText editText;
	/**
	 * Changing this does not re-run validation, and the validation done in init always runs in
	 * this default mode.
	 */
	private TypeOfValidate validateType = TypeOfValidate.AUTHORIZATION_PASSWORD; // default value


	public MaterialPasswordInputField(Context context) {
		super(context);
		init();
	}

	public MaterialPasswordInputField(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MaterialPasswordInputField(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * All three constructors share this; inflating with attachToRoot true makes the layout's
	 * children children of this view, which the findViewById call right after needs.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.material_password_input_field, this, true);
		editText = (StandardEditText) findViewById(R.id.material_password_input_field_edit_text);
		editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		// The password variation combined with the text class masks the typed characters.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setTextColor(TEXT_COLOR_ENABLED);
		// state is saved by this view, not by the inner edit text
		editText.setSaveEnabled(false);
		editText.setOnFocusChangeListener(new PasswordFocusListener());
		setSaveEnabled(true);
		// The field is empty here, so every mode takes its clear-error branch and returns null.
		validate(false);
	}

	/**
	 * The super state is wrapped so the framework's own view state is kept alongside the text.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superCall = super.onSaveInstanceState();

		final SavedState savedState = new SavedState(superCall);
		savedState.text = getText().toString();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable p) {

		// A state this class did not create goes to the default handling untouched.
		if (!(p instanceof SavedState)) {
			super.onRestoreInstanceState(p);
			return;
		}

		SavedState savedState = (SavedState) p;

		// The wrapped super state must be passed on, not p itself, or the framework would receive
		// a state type it does not expect.
		super.onRestoreInstanceState(savedState.getSuperState());
		setText(savedState.text);

		// setText here does not validate by itself, so this refreshes the style; false keeps a
		// restored empty field from being marked.
		validate(false);
	}


	/**
	 * Reports the inner field's baseline so baseline-aligned parents line up with the typed text.
	 */
	@Override
	public int getBaseline() {
		return editText.getBaseline();
	}

	/**
	 * Only the inner field and its color change; this container's own enabled flag is left as is.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		if (enabled) {
			editText.setTextColor(TEXT_COLOR_ENABLED);
		} else {
			editText.setTextColor(TEXT_COLOR_DISABLED);
		}
	}

	@Override
	public void setFocusable(boolean focusable) {
		editText.setFocusable(focusable);
	}

	/**
	 * Returns the inner field's token, which callers can use with the input method manager for the
	 * keyboard.
	 */
	@Override
	public IBinder getWindowToken() {
		return editText.getWindowToken();
	}

	public void setEditorAction(int imeAction, TextView.OnEditorActionListener listener) {
		editText.setImeOptions(imeAction);
		editText.setOnEditorActionListener(listener);
	}

	/**
	 * The new mode takes effect on the next validate call.
	 */
	public void setTypeOfValidateField(final TypeOfValidate validateType) {
		this.validateType = validateType;
	}

	public void setText(CharSequence charSequence) {
		editText.setText(charSequence);
	}

	public Editable getText(){
		return editText.getText();
	}

	public void setHint(CharSequence charSequence) {
		editText.setHint(charSequence);
	}

	public String getHint(){
		return  editText.getHint().toString();
	}

	public void clearError(){
		editText.setDefaultState();
	}

	private void showFocusedStyle(){
		editText.setActiveState();
	}

	public void showErrorStyle(){
		editText.setErrorState();
	}

	/**
	 * For example, in REGISTRATION_PASSWORD mode, "" with true gives the empty error, "abc" with
	 * either flag gives the length error, and "abcdefgh" returns null with the default style.
	 * Every branch also sets a visual state.
	 */
	public final ErrorDescriptor validate(boolean showErrorIfEmpty) {
		String input = getText().toString();
		ErrorDescriptor errorDescriptor = null;

		switch (validateType) {
			case AUTHORIZATION_PASSWORD:
				errorDescriptor = validateAuthorizationPassword(input, showErrorIfEmpty);
				break;
			case REGISTRATION_PASSWORD:
				errorDescriptor = validateRegistrationPassword(input, showErrorIfEmpty);
				break;
			case CONFIRM_REGISTRATION_PASSWORD:
				errorDescriptor = validateConfirmRegistrationPassword(input, showErrorIfEmpty);
				break;
			case OLD_PASSWORD:
				errorDescriptor = validateOldPassword(input, showErrorIfEmpty);
				break;
			case NEW_PASSWORD:
				errorDescriptor = validateNewPassword(input, showErrorIfEmpty);
				break;
			case CONFIRM_NEW_PASSWORD:
				errorDescriptor = validateConfirmNewPassword(input, showErrorIfEmpty);
				break;
			default:
				break;
		}

		return errorDescriptor;
	}

	/**
	 * Non-empty input always passes here; only empty input with the flag set fails.
	 */
	private ErrorDescriptor validateAuthorizationPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Введите пароль";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	private ErrorDescriptor validateRegistrationPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		// Any non-empty input under 8 characters yields this length error whatever
		// showErrorIfEmpty says. For example, "abc1234" fails here.
		if (!input.equals("") && input.length() < 8) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Пароль должен состоять минимум из 8 символов";
			showErrorStyle();
		} else if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Укажите пароль";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	/**
	 * Checks only emptiness; no comparison with another field happens here.
	 */
	private ErrorDescriptor validateConfirmRegistrationPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Подтвердите пароль";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	private ErrorDescriptor validateOldPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Введите старый пароль";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	private ErrorDescriptor validateNewPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		// Same rule as registration: non-empty input under 8 characters fails here.
		if (!input.equals("") && input.length() < 8) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Новый пароль должен состоять минимум из 8 символов";
			showErrorStyle();
		} else if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Введите новый пароль";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	private ErrorDescriptor validateConfirmNewPassword(final String input, final boolean showErrorIfEmpty){
		ErrorDescriptor errorDescriptor = null;
		if (input.equals("") && showErrorIfEmpty) {
			errorDescriptor = new ErrorDescriptor();
			errorDescriptor.errorDescription = "Для сохранения изменений введите новый пароль еще раз";
			showErrorStyle();
		} else {
			clearError();
		}

		return errorDescriptor;
	}

	/**
	 * Being an inner class, it calls this view's validate and style methods directly.
	 */
	private class PasswordFocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				showFocusedStyle();
			} else {
				validate(false);
			}
		}
	}

	/**
	 * The text is written after the super state and read back in that same order; changing one
	 * side without the other would corrupt the parcel.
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

		/**
		 * Parcelable needs this creator so the framework can rebuild the state from a parcel.
		 */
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
