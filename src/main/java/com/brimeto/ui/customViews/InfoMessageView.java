/*
 * A TextView styled as a bordered, pink informational message, with its text size chosen by
 * whether the device is a tablet. It shows a list of error strings as one text with one error per
 * line, and every constructor applies the same style.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.util.ArrayList;

public class InfoMessageView extends TextView {

    /**
     * Read once from the application context when the class loads, so AppContextHolder.context
     * must already be set before the first use of this class.
     */
    private static final int pinkColor = AppContextHolder.context.getResources().getColor(R.color.standard_pink_color);

    public InfoMessageView(Context context) {
        super(context);
        applyStyle();
    }

    public InfoMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public InfoMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyle();
    }

    private void applyStyle() {
        setBackgroundResource(R.drawable.info_message_border);
        setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        setTextColor(pinkColor);
        // Uses 22 dip on tablets and 14 dip otherwise.
        if (CoreUtils.isTablet()) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }
        else {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }

    /**
     * Puts a newline between items but not after the last, so ["a", "b"] becomes "a\nb". A null
     * list leaves the current text unchanged, an empty list sets empty text, and a null element
     * becomes "null" through string concatenation.
     */
    public void setErrors(ArrayList<String> errorMsg) {
        if (errorMsg != null) {
            String spannedErrorMsg = "";
            for (int i = 0; i < errorMsg.size(); i++) {
                String error = errorMsg.get(i);
                if (i == 0) {
                    spannedErrorMsg += error;
                }
                else {
                    spannedErrorMsg += ("\n" + error);
                }
            }
            setText(spannedErrorMsg);
        }
    }
}
