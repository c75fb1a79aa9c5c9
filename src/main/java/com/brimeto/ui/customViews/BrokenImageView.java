/*
 * Draws a placeholder picture stretched to fill the whole view. The SVG asset is rendered once,
 * when the class is first loaded, into a static Picture that all instances share.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brimeto.App;

import java.io.IOException;

public class BrokenImageView extends View {
    private static Picture picture;
    private Rect bounds = new Rect();

    static {
        try {
            SVG svg = com.caverock.androidsvg.SVG.getFromAsset(App.context.getAssets(), "images/broken_image.svg");
            picture = svg.renderToPicture();
        } catch (SVGParseException | IOException ignored) {
            // On failure the trace is printed and picture stays null.
            ignored.printStackTrace();
        }
    }

    public BrokenImageView(Context context) {
        super(context);
    }

    public BrokenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPicture(canvas, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Public so the same placeholder can be drawn into any canvas at a given size; the picture is
     * scaled into the rectangle from the origin to w by h.
     */
    public void drawPicture(Canvas canvas, int w, int h) {
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = w;
        bounds.bottom = h;
        canvas.drawPicture(picture, bounds);
    }
}
