package com.brimeto.core;

import android.graphics.RectF;
import android.view.View;

/** The older names of CoreUtils' screen helpers, kept for the views that still use them. */
public class DisplayUtils extends CoreUtils {

    public static int dp(double dp) {
        return dpToPx(dp);
    }

    public static RectF fitInto(float width, float height, float pictureWidth, float pictureHeight, RectF out) {
        return fitRect(width, height, pictureWidth, pictureHeight, out);
    }

    public static boolean isGestureEnabled() {
        return isMainThread();
    }

    public static void applyDefaults(View view) {
        disableOverScroll(view);
    }
}
