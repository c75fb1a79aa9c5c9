/*
 * Gives a SwitchCompat the light app typeface and tints its thumb and track by checked state,
 * using color resources resolved once when the class loads.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;

public class SwitchButton extends SwitchCompat {

    /**
     * Index 0 matches any state that is not checked and index 1 matches checked states, so each
     * color array lists its unchecked color first.
     */
    private final static int[][] stateLists = new int[][] {
            new int[] { -android.R.attr.state_checked },
            new int[] { android.R.attr.state_checked }
    };

    /**
     * Resolved through AppContextHolder.context at class load, so that context must be set before
     * the first SwitchButton is created.
     */
    private static final int[] thumbColors = new int[] {
            ContextCompat.getColor(AppContextHolder.context, R.color.text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color)
    };

    private static final int[] trackColors = new int[] {
            ContextCompat.getColor(AppContextHolder.context, R.color.half_text_tablet_gray_color),
            ContextCompat.getColor(AppContextHolder.context, R.color.half_standard_pink_color)
    };

    public SwitchButton(Context context) {
        super(context);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        // The drawables are wrapped and set back first, so the tint lists below go onto the
        // wrapped versions that the getters now return; the support library wrapper is what
        // carries the tint.
        setThumbDrawable(DrawableCompat.wrap(getThumbDrawable()));
        setTrackDrawable(DrawableCompat.wrap(getTrackDrawable()));
        DrawableCompat.setTintList(getThumbDrawable(), new ColorStateList(stateLists, thumbColors));
        DrawableCompat.setTintList(getTrackDrawable(), new ColorStateList(stateLists, trackColors));
    }

}
