// Stand-in for android-maps-utils' IconGenerator: draws a text on a background into a bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
    private final Context context;
    private final TextView textView;

    /**
     * Without a setBackground call the icon has no background here, while the library draws a
     * default white bubble.
     */
    public IconGenerator(Context context) {
        this.context = context;
        this.textView = new TextView(context);
    }

    public void setBackground(Drawable background) {
        textView.setBackgroundDrawable(background);
    }

    public void setTextAppearance(int resid) {
        textView.setTextAppearance(context, resid);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        textView.setPadding(left, top, right, bottom);
    }

    public Bitmap makeIcon(CharSequence text) {
        textView.setText(text);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        textView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
