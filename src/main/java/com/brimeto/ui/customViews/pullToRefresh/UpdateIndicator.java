/*
 * Draws a shared vector picture into a given rectangle, either still or spinning. The picture is
 * rendered once from an SVG asset when the class loads; if loading throws, the stack trace is
 * printed and the picture stays null. PullToRefreshView sets the host view, then on each of its
 * draws sets the state and calls draw; while spinning, draw schedules the host's next redraw.
 */
package com.brimeto.ui.customViews.pullToRefresh;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;

import java.util.Date;

public class UpdateIndicator {
    private static Picture svgPicture = null;
    private float progress;
    private View hostView;
    private Date motionStartTime;
    private IndicatorStates state = IndicatorStates.STATIC;

    public UpdateIndicator() {
        initialize();
    }

    private void initialize() {
    }

    public void setHostView(View view) {
        this.hostView = view;
    }

    public void setProgress(float value) {
        this.progress = value;
    }

    public void setState(IndicatorStates value) {
        // Repeated calls with the same state change nothing, so the spin start time resets only
        // when motion begins, not on every frame.
        if (this.state != value) {
            this.state = value;
            if (value == IndicatorStates.CONSTANT_MOTION) {
                this.motionStartTime = new Date();
            }
        }
    }
    
	public void draw(Canvas canvas, Rect rect) {
        if (this.state == IndicatorStates.STATIC) {
            canvas.drawPicture(svgPicture, rect);
        } else if (this.state == IndicatorStates.CONSTANT_MOTION) {
            // Rotation angle grows with the time spent in motion
            float angle = (new Date().getTime() - this.motionStartTime.getTime()) / 1000.0f * 298.8f;
            canvas.save(1);
            canvas.rotate(angle, (float) rect.centerX(), (float) rect.centerY());
            canvas.drawPicture(svgPicture, rect);
            canvas.restore();
            // Asks the host to redraw in 100 ms, which keeps the rotation going for as long as the
            // state stays in motion.
            this.hostView.postInvalidateDelayed(100);
        }
    }

    public enum IndicatorStates {
        STATIC,
        CONSTANT_MOTION
    }

    static {
        try {
            svgPicture = SVG.getFromAsset(AppContextHolder.context.getAssets(), "images/updateIndicator/update_indicator.svgz").renderToPicture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
