/*
 * Input field that inflates a layout holding an edit text and a clear button, and forwards most
 * text setters and getters to the inner edit text. Focus controls the clear button: it is visible
 * while the edit text is focused and gone otherwise, and tapping it empties the text. A text
 * watcher widens the right padding once text is present. Tablets look up a left image and use the
 * Regular typeface, while phones use Light. The baseline and window token come from the inner edit
 * text, so parent alignment and keyboard calls act on it.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class StandardInputField extends FrameLayout {

    private EditText editText;
    private Button clearButton;
    private ImageView leftImage;

    // color
    private static final int textDarkGrayColor = ContextCompat.getColor(AppContextHolder.context, R.color.text_dark_gray_color);
    /**
     * Resolved at class load from AppContextHolder.context, which must already be set.
     */
    private static final int standardPinkColor = ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color);

    // padding
    private static int endPadding = CoreUtils.dpToPx(CoreUtils.isTablet() ? 44 : 29);

    public StandardInputField(Context context) {
        super(context);
        init();
    }

    public StandardInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StandardInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.standard_input_field, this, true);

        editText = (EditText) findViewById(R.id.input_field_edit_text);

        editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        editText.setFocusable(true);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    editText.setPadding(editText.getPaddingLeft(),
                            editText.getPaddingTop(),
                            editText.getPaddingRight(),
                            editText.getPaddingBottom());
                }
                else {
                    // With text present, the right padding becomes endPadding: 29dp on phones or
                    // 44dp on tablets, converted to pixels.
                    editText.setPadding(editText.getPaddingLeft(),
                            editText.getPaddingTop(),
                            endPadding,
                            editText.getPaddingBottom());
                }
            }
        });

        // Visibility follows focus alone, not whether any text is present.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setClearButtonVisible(hasFocus);
            }
        });

        // The clear button's starting visibility comes from the layout, because the focus listener
        // only runs when focus changes.
        editText.clearFocus();

        clearButton = (Button) findViewById(R.id.input_field_clear_btn);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // leftImage is looked up only on tablets. On phones it stays null, so showLeftImage must
        // not be called there.
        if(CoreUtils.isTablet()) {
            leftImage = (ImageView) findViewById(R.id.left_image);
        }

        // On phones this replaces the Regular typeface set above with Light.
        applyTextStyle();
    }

    @Override
    public int getBaseline() {
        // Reports the inner edit text's baseline so baseline-aligned parents line up with the text
        // rather than the frame.
        return editText.getBaseline();
    }

    public void setInputType(int type) {
        editText.setInputType(type);
        // Changing the input type can reset the edit text's typeface, for example for password
        // types, so the style is applied again afterward.
        applyTextStyle();
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Enables or disables the inner edit text. This container's own focusability is left
        // unchanged.
        editText.setEnabled(focusable);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener){
        editText. setOnEditorActionListener(onEditorActionListener);
    }


    public EditText getEditText() {
        return editText;
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setGravity(int gravity) {
        editText.setGravity(gravity);
    }

    public void setTextSize(int textSize) {
        // textSize is taken in dp and set as pixels, so 16 becomes dpToPx(16) px rather than 16sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, CoreUtils.dpToPx(textSize));
    }

    public void setClearButtonSize(int width, int height) {

        // The cast requires the clear button's parent to be a FrameLayout. Width and height are
        // raw pixel values.
        LayoutParams params = (LayoutParams)clearButton.getLayoutParams();
        params.width = width;
        params.height = height;

        clearButton.setLayoutParams(params);

        invalidate();
    }

    public void showLeftImage() {
        leftImage.setVisibility(View.VISIBLE);
        // Sets the left padding to 35dp and the other three sides to zero, replacing the existing
        // padding.
        editText.setPadding(CoreUtils.dpToPx(35), 0, 0, 0);
    }

    public void setSingleLine(boolean isSingleLine){
        editText.setSingleLine(isSingleLine);
    }

    public void applyTextStyle() {

        editText.setBackgroundResource(R.drawable.input_field_background);
        editText.setTextColor(textDarkGrayColor);

        if(CoreUtils.isTablet()){
            editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        } else {
            editText.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        }
    }

    public void showKeyboard() {

        // Requesting focus also shows the clear button through the focus listener. SHOW_IMPLICIT
        // is a request the system may decline.
        editText.requestFocus();

        Context context = getContext();
        if (context != null) {

            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {

                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public IBinder getWindowToken() {
        // Gives the edit text's token, so keyboard-hiding calls made with it target the field.
        return editText.getWindowToken();
    }

    public void setClearButtonVisible(boolean isVisible) {

        if (!isVisible) {

            clearButton.setVisibility(View.GONE);
        } else {

            clearButton.setVisibility(View.VISIBLE);
        }
    }
}
