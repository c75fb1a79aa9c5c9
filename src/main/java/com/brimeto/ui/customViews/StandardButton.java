/*
 * Button that applies the app's Regular typeface from FontManager in every constructor, so it gets
 * the same font whether created in code or from XML.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.brimeto.core.FontManager;

public class StandardButton extends Button {

    public StandardButton(Context context) {
        super(context);
        init();
    }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }
}
