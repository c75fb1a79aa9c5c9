/*
 * Turns a StandardEditText into a single input with a right-hand text button and a clear or state
 * icon, and checks its trimmed text by the TypeOfValidate the caller picks. Every text change
 * passes through ValidationTextWatcher and every focus loss through FocusListener, and both end in
 * validate(false), whose per-type helpers switch the icon between its clear, valid and error looks
 * and return an ErrorDescriptor or null. The three date types also open a DatePickerDialog on
 * focus or touch and write the chosen day back through setText as dd.MM.yyyy. lastValidText lets
 * typed text snap back to the last string that parsed as a date. The text is saved and restored
 * through SavedState, because the inner edit text's own state saving is switched off.
 */
package com.brimeto.ui.customViews;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.error.ErrorDescriptor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds itself from R.layout.material_input_field and forwards its public setters to the inner
 * views, so callers configure the edit text, button and filters through this wrapper.
 */
public class MaterialInputField extends FrameLayout {

    private static final String TAG = MaterialInputField.class.getSimpleName();

    /**
     * Applied by setEnabled; initEditText sets the same enabled color with its own parse.
     */
    private static final int TEXT_COLOR_ENABLED = Color.parseColor("#333333");
    private static final int TEXT_COLOR_DISABLED = Color.parseColor("#bfbfbf");

    /**
     * Read once when the class is initialized, through the static AppContextHolder.context, not
     * once per instance.
     */
    private static final int RIGHT_BUTTON_COLOR = ContextCompat.getColor(AppContextHolder.context,
            R.color.standard_pink_color);
    private static final int RIGHT_BUTTON_DISABLED_COLOR = Color.parseColor("#bfbfbf");

    /**
     * Shared lenient dd.MM.yyyy format, used by the birthday check, the text watcher and the
     * picker callback; validateDate builds its own strict instance instead.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    protected StandardInputTextLayout inputLayout;

    protected StandardEditText editText;
    protected TextView rightButton;
    protected ImageView clearButton;

    /**
     * Last text that parsed as a date for the date types; the watcher puts it back after a failed
     * parse, and onRestoreInstanceState seeds it from the saved text. It is null until one of
     * those sets it.
     */
    protected String lastValidText;
    /**
     * Date the picker opens on; each picked day is written into it, so reopening the picker starts
     * from the last chosen date rather than from today.
     */
    protected Calendar calendar = Calendar.getInstance();

    /**
     * While this is null, validate changes no view and returns null.
     */
    protected TypeOfValidate typeOfValidate = null;

    private boolean rightButtonEnabled = true;

    public MaterialInputField(Context context) {
        super(context);
        initViews();
    }

    public MaterialInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MaterialInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Order matters: updateRightPadding reads the clear button's layout params, so the views must
     * be looked up first. validate(false) runs last, and at construction typeOfValidate is still
     * null, so it changes nothing.
     */
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.material_input_field, this, true);

        initEditText();
        initInputLayout();
        initRightButton();
        initClearButton();

        updateRightPadding();

        // The frame gets its own DateTouchListener as well, so a tap that reaches the frame rather
        // than the edit text still moves focus to the edit text and can open the date picker.
        setOnTouchListener(new DateTouchListener());

        // Uses the inner setter so the button starts in its enabled color without going through
        // the public setter.
        setRightButtonEnabledInner(true);

        validate(false);
    }

    private void initInputLayout() {
        inputLayout = (StandardInputTextLayout) findViewById(R.id.material_input_field_input_layout);
    }

    /**
     * Listens on the StandardInputTextLayout; focus changes of the edit text itself go to
     * FocusListener, unless setCustomOnFocusListener has replaced it.
     */
    public void setOnInputLayoutFocusListener(final View.OnFocusChangeListener onFocusListener) {
        inputLayout.setOnFocusChangeListener(onFocusListener);
    }

    private void initEditText() {
        editText = (StandardEditText) findViewById(R.id.material_input_field_edit_text);
        editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        editText.setTextColor(Color.parseColor("#333333"));

        // The edit text saves no state of its own, while the frame saves the text through
        // SavedState. The text is therefore restored once, in onRestoreInstanceState, where
        // validate can run after it.
        editText.setSaveEnabled(false);
        editText.setCursorVisible(true);
        // Added first, so it runs before any watcher added later through addTextWatcher.
        editText.addTextChangedListener(new ValidationTextWatcher());
        editText.setOnFocusChangeListener(new FocusListener());
        editText.setOnTouchListener(new DateTouchListener());
        setSaveEnabled(true);
    }

    private void initRightButton() {
        rightButton = (TextView) findViewById(R.id.material_input_field_right_text_button);
        rightButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        rightButton.setTextColor(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color));
    }

    private void initClearButton() {
        clearButton = (ImageView) findViewById(R.id.material_input_field_clear_btn);
        // Clearing the text fires ValidationTextWatcher, which re-validates the empty field with
        // showEmptyErrors false, so the field returns to its neutral look rather than showing an
        // error.
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
    }

    /**
     * Stores the current text as a plain String, so spans and selection of the Editable are not
     * kept.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superSavedState = super.onSaveInstanceState();

        SavedState savedState = new SavedState(superSavedState);
        savedState.text = getText().toString();

        return savedState;
    }

    /**
     * lastValidText is set from the saved text before setText, so the date watcher has that text
     * to fall back on. Validation then runs once more without empty errors.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        lastValidText = savedState.text;
        setText(lastValidText);
        validate(false);
    }

    /**
     * Replaces FocusListener rather than adding to it, which also removes the pickers opened on
     * focus and the validation on focus loss.
     */
    public void setCustomOnFocusListener(View.OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    /**
     * Reports the edit text's baseline so that baseline-aligned parents line up with the typed
     * text.
     */
    @Override
    public int getBaseline() {
        return editText.getBaseline();
    }

    /**
     * Does not call super, so the frame keeps its own enabled flag; only the edit text and the
     * right button change, and DateTouchListener checks the edit text's flag.
     */
    @Override
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);

        if (enabled) {
            editText.setTextColor(TEXT_COLOR_ENABLED);
        } else {
            editText.setTextColor(TEXT_COLOR_DISABLED);
        }

        setRightButtonEnabled(enabled);
    }

    /**
     * Changes only the edit text; the frame's own focusability is left as it was.
     */
    @Override
    public void setFocusable(boolean focusable) {
        editText.setFocusable(focusable);
    }

    @Override
    public IBinder getWindowToken() {
        return editText.getWindowToken();
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setEditorAction(int imeOption, TextView.OnEditorActionListener listener) {
        editText.setImeOptions(imeOption);
        editText.setOnEditorActionListener(listener);
    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /**
     * Changes only the field; nothing re-validates or redraws until the next text change, focus
     * change or validate call.
     */
    public void setTypeOfValidateField(TypeOfValidate validate) {
        typeOfValidate = validate;
    }

    /**
     * The edit text's setText already fires ValidationTextWatcher, which validates;
     * validate(false) then runs once more against whatever text the watcher left.
     */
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

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the button keeps its place in the layout.
     */
    public void setRightButtonVisibility(boolean isVisible) {
        if (isVisible) {
            rightButton.setVisibility(VISIBLE);
        } else {
            rightButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Records the requested state and applies it; initViews goes straight to the inner setter
     * instead.
     */
    public void setRightButtonEnabled(boolean isEnabled) {
        rightButtonEnabled = isEnabled;
        setRightButtonEnabledInner(isEnabled);
    }

    /**
     * The text color follows the flag: RIGHT_BUTTON_COLOR when enabled, the disabled color
     * otherwise.
     */
    private void setRightButtonEnabledInner(boolean isEnabled) {
        rightButton.setEnabled(isEnabled);

        if (isEnabled) {
            rightButton.setTextColor(RIGHT_BUTTON_COLOR);
        } else {
            rightButton.setTextColor(RIGHT_BUTTON_DISABLED_COLOR);
        }
    }

    public void setRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    // Reserves room on the right of the input for the clear/state icon
    private void updateRightPadding() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clearButton.getLayoutParams();
        // With a leftMargin of 8, a width of 24 and a rightMargin of 8 px, the padding becomes 40
        // px, so the text stops where the icon's margin begins. This needs a fixed pixel width in
        // the params, because WRAP_CONTENT and MATCH_PARENT are negative constants and would be
        // summed as such.
        int rightPadding = params.leftMargin + params.width + params.rightMargin;
        setInputFieldRightPadding(rightPadding);
    }

    public void setInputFieldLeftPadding(int paddingLeft) {
        // Keeps the other three padding sides as they are; setInputFieldRightPadding works the
        // same way for the right side.
        editText.setPadding(paddingLeft, editText.getPaddingTop(), editText.getPaddingRight(), editText.getPaddingBottom());
    }

    public void setInputFieldRightPadding(int paddingRight) {
        editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), paddingRight, editText.getPaddingBottom());
    }

    /**
     * Replaces all existing filters with one LengthFilter. With a limit of 10, typing or pasting
     * stops at 10 characters, and any earlier filters on the edit text are dropped.
     */
    public void setLimitForInputText(int limit) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(limit);
        editText.setFilters(filterArray);
    }

    /**
     * Overwrites any input type set earlier with plain multi-line text and centers the lines
     * vertically.
     */
    public void setMultiLine() {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Neutral look. While focused it defers to refreshClearState; when unfocused it hides both the
     * icon and the button and resets the edit text to its default state. Every validator's empty
     * branch without error reporting ends here.
     */
    public void refreshState() {
        if (editText.isFocused()) {
            refreshClearState();
        } else {
            clearButton.setVisibility(INVISIBLE);
            rightButton.setVisibility(INVISIBLE);
            updateRightPadding();
            editText.setDefaultState();
        }
    }

    /**
     * Chooses by the right button's text. Empty text shows the clickable clear icon with padding
     * reserved for it; any other text shows the button and widens the padding to fit its label.
     */
    public void refreshClearState() {
        if (rightButton.getText().toString() == null || rightButton.getText().toString().equals("")) {
            rightButton.setVisibility(INVISIBLE);
            updateRightPadding();
            clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context,
                    R.drawable.compare_list_clear_selector));
            clearButton.setEnabled(true);
            clearButton.setVisibility(VISIBLE);
        } else {
            rightButton.setVisibility(VISIBLE);

            Paint paint = new Paint();
            paint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
            paint.setTextSize(rightButton.getTextSize());
            // The label is measured with the same regular font and text size the button uses. The
            // result is raised to at least CoreUtils.dpToPx(110.0), so a label of 150 px against a
            // 330 px minimum gives 330 px of padding.
            int buttonWidth = (int) paint.measureText(rightButton.getText().toString());
            buttonWidth = Math.max(buttonWidth, CoreUtils.dpToPx(110.0));
            setInputFieldRightPadding(buttonWidth);

            clearButton.setVisibility(INVISIBLE);
        }

        // Both branches end in the edit text's active state, the counterpart of the
        // setDefaultState used when unfocused.
        editText.setActiveState();
    }

    /**
     * Valid look: hides the right button and shows the valid icon in the clear button's place. The
     * icon is disabled, so tapping it no longer clears the text.
     */
    public void showValidState() {
        rightButton.setVisibility(INVISIBLE);
        updateRightPadding();

        clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context,
                R.drawable.validet_input_field));
        clearButton.setEnabled(false);
        clearButton.setVisibility(VISIBLE);
        editText.setDefaultState();
    }

    /**
     * Same layout as showValidState but with the error icon, and the edit text is put into its
     * error state.
     */
    public void showErrorState() {
        rightButton.setVisibility(INVISIBLE);
        updateRightPadding();

        clearButton.setImageDrawable(ContextCompat.getDrawable(AppContextHolder.context,
                R.drawable.error_input_field));
        clearButton.setEnabled(false);
        clearButton.setVisibility(VISIBLE);
        editText.setErrorState();
    }


    /**
     * Dispatches the trimmed text to one helper. That helper both sets the look and returns an
     * ErrorDescriptor with a message, or null when the text passes or when an empty field is not
     * being reported. Pass true to make empty fields report an error; every call inside this class
     * passes false, so empty fields stay neutral.
     */
    public ErrorDescriptor validate(boolean showEmptyErrors) {
        String validateString = editText.getText().toString().trim();

        ErrorDescriptor result = null;
        if (typeOfValidate != null) {
            switch (typeOfValidate) {
                case SIMPLE_NAME:
                    result = validateSimpleName(validateString, showEmptyErrors);
                    break;
                // The registration and settings variants share the same name checks, and below,
                // the same surname checks.
                case REGISTRATION_NAME:
                    result = validateName(validateString, showEmptyErrors);
                    break;
                case REGISTRATION_SURNAME:
                    result = validateSurname(validateString, showEmptyErrors);
                    break;
                case SETTINGS_NAME:
                    result = validateName(validateString, showEmptyErrors);
                    break;
                case SETTINGS_SURNAME:
                    result = validateSurname(validateString, showEmptyErrors);
                    break;
                case EMAIL:
                    result = validateEmail(validateString, showEmptyErrors);
                    break;
                case BIRTHDAY_DATE:
                    result = validateBirthday(validateString, showEmptyErrors);
                    break;
                // Both of these use the strict parser in validateDate; BIRTHDAY_DATE uses the
                // lenient shared format plus an age check.
                case NEW_ORDER_DATE:
                case DATE:
                    result = validateDate(validateString, showEmptyErrors);
                    break;
                case PERSONAL_ACCOUNT:
                case CORRESPONDENT_ACCOUNT:
                    result = validateAccount(validateString, showEmptyErrors);
                    break;
                case BIK_BANK:
                    result = validateBik(validateString, showEmptyErrors);
                    break;
                case SMS_CODE:
                    result = validateSmsCode(validateString, showEmptyErrors);
                    break;
                case CARD:
                    result = validateCard(validateString, showEmptyErrors);
                    break;
                case NON_NULL:
                    result = validateNotNull(validateString, showEmptyErrors);
                    break;
                // No check at all: only the neutral look, and the result stays null.
                case NONE:
                    refreshState();
                    break;
            }
        }
        return result;
    }

    /**
     * Text that is not empty passes unless one of its chars has the Unicode category SURROGATE or
     * OTHER_SYMBOL. The test walks chars, not code points, so the first half of a surrogate pair
     * already fails.
     */
    private ErrorDescriptor validateNotNull(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {

            // Surrogates (e.g. emoji) and other symbols are not accepted
            boolean isContainsInvalidChar = false;
            for (int i = 0; i < validateString.length(); i++) {
                int type = Character.getType(validateString.charAt(i));
                // Stops at the first bad char, so one error is built and showErrorState runs once.
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    isContainsInvalidChar = true;
                    result = new ErrorDescriptor();
                    result.errorDescription = "Некорректные символы в строке";
                    showErrorState();
                    break;
                }
            }

            // The valid look is applied only when the loop found nothing; otherwise it would
            // overwrite the error look.
            if (!isContainsInvalidChar)
                showValidState();

        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Поле не может быть пустым!";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Same character test as validateNotNull; only the message for an empty field differs.
     */
    private ErrorDescriptor validateSimpleName(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {

            boolean isContainsInvalidChar = false;
            for (int i = 0; i < validateString.length(); i++) {
                int type = Character.getType(validateString.charAt(i));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    isContainsInvalidChar = true;
                    result = new ErrorDescriptor();
                    result.errorDescription = "Некорректные символы в строке";
                    showErrorState();
                    break;
                }
            }

            if (!isContainsInvalidChar)
                showValidState();

        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите свое имя";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Checks run in order: length under 2 first, then BasketUtils.isValidCyrillicName. A single
     * letter reports the length message even if it would also fail the second test. Length is
     * counted after validate trims the text.
     */
    private ErrorDescriptor validateName(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (validateString.length() < 2) {
                result = new ErrorDescriptor();
                result.errorDescription = "Имя должно состоять минимум из 2х букв";
                showErrorState();
            } else if (!BasketUtils.isValidCyrillicName(validateString)) {
                result = new ErrorDescriptor();
                result.errorDescription = "Имя должно быть на русском языке";
                showErrorState();
            } else {
                showValidState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите свое имя";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Same steps as validateName, with surname messages.
     */
    private ErrorDescriptor validateSurname(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (validateString.length() < 2) {
                result = new ErrorDescriptor();
                result.errorDescription = "Фамилия должна состоять минимум из 2х букв";
                showErrorState();
            } else if (!BasketUtils.isValidCyrillicName(validateString)) {
                result = new ErrorDescriptor();
                result.errorDescription = "Фамилия должна быть на русском языке";
                showErrorState();
            } else {
                showValidState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите свою фамилию";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * The format test is delegated to BasketUtils.isValidEmail; an empty field is reported only
     * when showEmptyErrors is true.
     */
    private ErrorDescriptor validateEmail(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (!BasketUtils.isValidEmail(validateString)) {
                result = new ErrorDescriptor();
                result.errorDescription = "Неверный формат e-mail";
                showErrorState();
            } else {
                showValidState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите свой e-mail";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Parses with the shared lenient format, so out-of-range parts roll over: 32.01.2000 becomes
     * 01.02.2000. The date may not be after now minus 18 years. A birthday exactly 18 years ago
     * today passes, because the parsed date is at midnight while the limit keeps the current time
     * of day.
     */
    private ErrorDescriptor validateBirthday(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            try {
                // DateFormat.parse(String) throws on text it cannot read, so unparseable input
                // takes the catch branch below, with the same message.
                Date date = DATE_FORMAT.parse(validateString);
                if (date != null) {
                    Date nowDate = new Date();

                    Calendar nowDateCalendar = Calendar.getInstance();
                    nowDateCalendar.setTime(nowDate);
                    nowDateCalendar.add(Calendar.YEAR, -18);

                    if (date.after(nowDateCalendar.getTime())) {
                        result = new ErrorDescriptor();
                        result.errorDescription = "К участию в программе допускаются лица старше 18 лет";
                        showErrorState();
                    } else {
                        showValidState();
                    }
                } else {
                    result = new ErrorDescriptor();
                    result.errorDescription = "Укажите дату рождения";
                    showErrorState();
                }
            } catch (Exception e) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите дату рождения";
                showErrorState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите дату рождения";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * A fresh non-lenient format and a ParsePosition require a real calendar date that fills the
     * whole text: 31.02.2020 and 01.01.2020x both fail, while 29.02.2020 passes.
     */
    private ErrorDescriptor validateDate(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            try {
                SimpleDateFormat simpleDate = new SimpleDateFormat("dd.MM.yyyy");
                simpleDate.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                // This overload returns null on failure instead of throwing, and getIndex shows
                // how far it read; 01.01.2020x stops at index 10 of 11.
                Date date = simpleDate.parse(validateString, position);

                if (date != null && position.getIndex() == validateString.length()) {
                    showValidState();
                } else {
                    result = new ErrorDescriptor();
                    result.errorDescription = "Укажите дату";
                    showErrorState();
                }
            } catch (Exception e) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите дату";
                showErrorState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Укажите дату";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Any non-blank text is valid; there is no length or digit check.
     */
    private ErrorDescriptor validateSmsCode(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.trim().isEmpty()) {
            showValidState();
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Введите код подтверждения";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * The format test is delegated to BasketUtils.isValidAccountNumber and is shared by personal
     * and correspondent accounts.
     */
    private ErrorDescriptor validateAccount(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (BasketUtils.isValidAccountNumber(validateString)) {
                showValidState();
            } else {
                result = new ErrorDescriptor();
                result.errorDescription = "Формат введенных данных неверный";
                showErrorState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Введите код подтверждения";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * The format test is delegated to BasketUtils.isValidBankCode.
     */
    private ErrorDescriptor validateBik(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (BasketUtils.isValidBankCode(validateString)) {
                showValidState();
            } else {
                result = new ErrorDescriptor();
                result.errorDescription = "Формат введенных данных неверный";
                showErrorState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Введите код подтверждения";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Only the length is checked: 16, 17 or 18 trimmed characters pass whatever they are, while 15
     * or 19 fail. Spaces inside the number count toward the length.
     */
    private ErrorDescriptor validateCard(String validateString, boolean showEmptyErrors) {
        ErrorDescriptor result = null;
        if (validateString != null && !validateString.equals("")) {
            if (validateString.length() < 16 || validateString.length() > 18) {
                result = new ErrorDescriptor();
                result.errorDescription = "Неверный код карты";
                showErrorState();
            } else {
                showValidState();
            }
        } else {
            if (showEmptyErrors) {
                result = new ErrorDescriptor();
                result.errorDescription = "Введите код карты";
                showErrorState();
            } else {
                refreshState();
            }
        }
        return result;
    }

    /**
     * Opens a dialog on the date held in calendar; minDate and maxDate are epoch milliseconds. The
     * chosen day goes through setText, so the watcher and validate handle it exactly as they
     * handle typed text.
     */
    private void showDatePicker(long minDate, long maxDate) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        DatePickerDialog dialog = new DatePickerDialog(CoreUtils.getThemedContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                // monthOfYear is zero-based like Calendar.MONTH, so it is set unchanged. Only
                // year, month and day change, and formatting drops the time anyway.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // For year 2000, month 0 and day 5, this gives 05.01.2000.
                String validateString = DATE_FORMAT.format(calendar.getTime());
                setText(validateString);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // -1 means no limit
        if (minDate != -1)
            dialog.getDatePicker().setMinDate(minDate);

        if (maxDate != -1)
            dialog.getDatePicker().setMaxDate(maxDate);

        dialog.show();
    }

    /**
     * On gaining focus, the date types open the picker at once, and the clear icon or button look
     * follows. On losing focus the field validates without empty errors.
     */
    private class FocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (typeOfValidate != null) {
                    switch (typeOfValidate) {
                        case BIRTHDAY_DATE:
                            // Selectable range: from 90 years ago up to 18 years ago
                            Calendar minDateCalendar = Calendar.getInstance();
                            minDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                            minDateCalendar.set(Calendar.MINUTE, 0);
                            minDateCalendar.set(Calendar.SECOND, 0);
                            minDateCalendar.set(Calendar.MILLISECOND, 0);
                            minDateCalendar.add(Calendar.YEAR, -90);
                            // minDate is midnight, so the whole of that day 90 years back can be
                            // picked.
                            long minDate = minDateCalendar.getTimeInMillis();

                            // -90 + 72 lands on today's date 18 years ago. Setting 23:59:59.999
                            // makes that date the last selectable day.
                            minDateCalendar.add(Calendar.YEAR, 72);
                            minDateCalendar.set(Calendar.HOUR_OF_DAY, minDateCalendar.getMaximum(Calendar.HOUR_OF_DAY));
                            minDateCalendar.set(Calendar.MINUTE, minDateCalendar.getMaximum(Calendar.MINUTE));
                            minDateCalendar.set(Calendar.SECOND, minDateCalendar.getMaximum(Calendar.SECOND));
                            minDateCalendar.set(Calendar.MILLISECOND, minDateCalendar.getMaximum(Calendar.MILLISECOND));
                            long maxDate = minDateCalendar.getTimeInMillis();

                            showDatePicker(minDate, maxDate);
                            break;
                        case NEW_ORDER_DATE:
                            // The upper bound is the current instant, so future days cannot be
                            // picked; there is no lower bound. The keyboard is hidden after the
                            // dialog opens.
                            showDatePicker(-1, Calendar.getInstance().getTimeInMillis());
                            CoreUtils.hideKeyboard();
                            break;
                        case DATE:
                            // No bounds on either side.
                            showDatePicker(-1, -1);
                            CoreUtils.hideKeyboard();
                            break;
                    }
                }
                // Runs for every type, including a null type, after any picker has been opened.
                refreshClearState();
            } else {
                // Focus loss re-validates quietly: empty fields go neutral, and text that fails
                // its check shows the error look.
                validate(false);
            }
        }
    }

    /**
     * Only afterTextChanged acts. For the date types, text that the shared lenient format parses
     * becomes the new lastValidText, and text it cannot parse is replaced by lastValidText.
     */
    private class ValidationTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (MaterialInputField.this.typeOfValidate == TypeOfValidate.DATE
                    || MaterialInputField.this.typeOfValidate == TypeOfValidate.BIRTHDAY_DATE
                    || MaterialInputField.this.typeOfValidate == TypeOfValidate.NEW_ORDER_DATE) {
                try {
                    if (s.toString() != null && !s.toString().equals("")) {
                        // The lenient parse reads only a leading date, so a lone 12 throws, while
                        // 12.05.2020abc parses from its start and is kept.
                        Date date = DATE_FORMAT.parse(s.toString());
                        if (date != null)
                            lastValidText = s.toString();
                    }
                } catch (Exception e) {
                    // Revert to the last text that parsed as a date
                    setText(lastValidText);
                }
            }

            // Runs for every type and every change, including the change made by the revert above.
            validate(false);
        }
    }

    /**
     * On ACTION_DOWN over an enabled date field that already has focus, opens the picker with the
     * same bounds as FocusListener. The first touch on an unfocused date field is consumed and
     * only requests focus, which lets FocusListener open the picker. Other types and actions
     * return false.
     */
    private class DateTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = true;

            if (MaterialInputField.this.editText.isEnabled()) {
                if (typeOfValidate != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (typeOfValidate) {
                        case BIRTHDAY_DATE:
                            if (editText.isFocused()) {
                                Calendar minDateCalendar = Calendar.getInstance();
                                minDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                minDateCalendar.set(Calendar.MINUTE, 0);
                                minDateCalendar.set(Calendar.SECOND, 0);
                                minDateCalendar.set(Calendar.MILLISECOND, 0);
                                minDateCalendar.add(Calendar.YEAR, -90);
                                long minDate = minDateCalendar.getTimeInMillis();

                                // As in the focus path, the range ends at 23:59:59.999 on
                                // today's date 18 years ago.
                                minDateCalendar.add(Calendar.YEAR, 72);
                                minDateCalendar.set(Calendar.HOUR_OF_DAY, minDateCalendar.getMaximum(Calendar.HOUR_OF_DAY));
                                minDateCalendar.set(Calendar.MINUTE, minDateCalendar.getMaximum(Calendar.MINUTE));
                                minDateCalendar.set(Calendar.SECOND, minDateCalendar.getMaximum(Calendar.SECOND));
                                minDateCalendar.set(Calendar.MILLISECOND, minDateCalendar.getMaximum(Calendar.MILLISECOND));
                                long maxDate = minDateCalendar.getTimeInMillis();

                                showDatePicker(minDate, maxDate);
                            }
                            break;
                        case NEW_ORDER_DATE:
                            if (editText.isFocused()) {
                                showDatePicker(-1, Calendar.getInstance().getTimeInMillis());
                            }
                            break;
                        case DATE:
                            if (editText.isFocused()) {
                                showDatePicker(-1, -1);
                            }
                            break;
                        default:
                            handled = false;
                            break;
                    }
                } else {
                    handled = false;
                }

                // Any touch on an enabled field, whatever the action or type, moves focus to the
                // edit text if it does not have it.
                if (!editText.isFocused()) {
                    editText.requestFocus();
                }
            } else {
                handled = false;
            }

            return handled;
        }

    }

    /**
     * Carries the text alongside the superclass state. writeToParcel must write in the order the
     * Parcel constructor reads: the super state first, then the string.
     */
    static class SavedState extends BaseSavedState {
        private String text;

        private SavedState(Parcel in) {
            super(in);
            text = in.readString();
        }

        public SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }

        /**
         * Rebuilds a SavedState from a parcel through the private reading constructor.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Selects the check run by validate. BIRTHDAY_DATE, DATE and NEW_ORDER_DATE also enable the
     * picker on focus and touch and the watcher that reverts to the last valid date.
     */
    public enum TypeOfValidate {
        SIMPLE_NAME, REGISTRATION_NAME, REGISTRATION_SURNAME, SETTINGS_NAME, SETTINGS_SURNAME, EMAIL, BIRTHDAY_DATE, DATE, NEW_ORDER_DATE
        , PERSONAL_ACCOUNT, BIK_BANK, CORRESPONDENT_ACCOUNT, CARD, SMS_CODE, NON_NULL, NONE
    }
}
