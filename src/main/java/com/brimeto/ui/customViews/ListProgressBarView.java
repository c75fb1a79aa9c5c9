/*
 * Inflates a layout, adds an SVG spinner centred over it, and drives the spinner with an
 * ObjectAnimator on its rotation. The animator is started at construction, then cancelled and
 * restarted by the window detach and attach callbacks.
 */
package com.brimeto.ui.customViews;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.DisplayUtils;

/**
 * Loading row with a centred SVG spinner that rotates from setup on, pausing while detached from its window.
 */
public class ListProgressBarView extends FrameLayout
{
    private ObjectAnimator rotator;

    public ListProgressBarView(Context context)
    {
        super(context);
        setUpSpinner();
    }

    public ListProgressBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpSpinner();
    }

    private void setUpSpinner()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_progress_bar_view, this, true);

        SVGImageView spinnerView = new SVGImageView(App.context);
        spinnerView.setImageAsset("images/rotating_progress_bar.svg");
        spinnerView.setId(DisplayUtils.generateViewId());
        FrameLayout.LayoutParams spinnerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        spinnerViewParams.gravity = Gravity.CENTER;
        spinnerView.setLayoutParams(spinnerViewParams);
        addView(spinnerView);
        // One full turn every 3000 ms, repeated without end. The interpolator eases in and out
        // within each turn, so the spinner slows near the end of each one.
        rotator = ObjectAnimator.ofFloat(spinnerView, "rotation", 0, 360);
        rotator.setInterpolator(new AccelerateDecelerateInterpolator());
        rotator.setRepeatCount(ValueAnimator.INFINITE);
        rotator.setDuration(3000);
        rotator.start();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Cancel leaves isStarted false, so reattaching restarts the rotation from 0 degrees. The
        // check avoids restarting an animator that is still running from construction.
        if (rotator != null && !rotator.isStarted())
        {
            rotator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (rotator != null)
        {
            rotator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // A spec value of 0 means UNSPECIFIED mode with size 0; the row then takes exactly 181 dp.
        if (heightMeasureSpec == 0)
        {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(DisplayUtils.dpToPx(181), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
