/*
 * TextInputLayout that uses the Regular typeface and a fixed hint appearance. It enables hint
 * animation unless XML sets that attribute to "false". After the first layout it sets the floating
 * hint once.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

import com.brimeto.R;
import com.brimeto.core.FontManager;

public class StandardInputTextLayout extends TextInputLayout {

    private CharSequence usersHint;
    private boolean hintInitialized;

    public StandardInputTextLayout(Context context) {
        super(context);

        setHintAnimationEnabled(true);

        init();
    }

    public StandardInputTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the app-namespace attribute as a raw string, so only the exact text "false" skips
        // enabling the animation.
        if (!"false".equals(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "hintAnimationEnabled"))) {

            setHintAnimationEnabled(true);
        }

        init();
    }

    private void init() {

        setHintTextAppearance(R.style.editTextTheme);
        setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // apply the hint once: the edit text's own hint wins over the one set by setUsersHint
        if (!hintInitialized && (android.support.v4.view.ViewCompat.isLaidOut(this))) {

            setHint(null);

            CharSequence editTextHint = getEditText().getHint();
            if (editTextHint != null && editTextHint.length() > 0) {
                usersHint = editTextHint;
            }

            setHint(usersHint);

            // After this point onDraw skips the block, so a later setUsersHint only stores the
            // value and the displayed hint stays as it is.
            hintInitialized = true;
        }
    }

    public void setUsersHint(String hint) {

        usersHint = hint;
        invalidate();
    }
}
