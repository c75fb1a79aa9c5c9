/*
 * Paints this frame layout's background with a blurred, greyed snapshot of the activity's content
 * view. blurBackground clears the current background and starts a BlurTask on a shared executor.
 * The task captures the content view and this layout's measured size on the UI thread in
 * onPreExecute, shrinks, blurs and tints the image in doInBackground, then sets it as the
 * background in onPostExecute. The blurTask field marks the latest request, so only that task may
 * apply its result, and detaching clears it. When setNeedBlurBackground(true) has been called,
 * every size change starts a new blur.
 */
package com.brimeto.ui.fragments.catalog.tablet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brimeto.core.AsyncTaskExecutor;
import com.brimeto.core.CoreUtils;
import com.brimeto.ui.activities.NavigationActivity;

public class BlurFrameLayout extends FrameLayout {

    private static final String TAG = BlurFrameLayout.class.getSimpleName();

    /**
     * When false, the blurred image is made shorter by the large navigation view size, and the
     * source is offset from the top to skip that strip.
     */
    private boolean needNavBar;
    private boolean needBlurBackground;
    /**
     * Most recently started task; applyBlurredBackground compares against it so that a superseded
     * task, or one finishing after detach, leaves the background alone.
     */
    private BlurTask blurTask;

    public BlurFrameLayout(Context context) {
        super(context);
    }

    public BlurFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the reference makes any task still running skip applying its result, and
        // clearing the background releases the last blurred drawable.
        blurTask = null;
        setBitmapDrawableAsBackground(null);
    }

    public void setNeedNavBar(boolean needNavBar) {
        this.needNavBar = needNavBar;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size makes the old bitmap stale, because the task reads the measured width and
        // height when it starts.
        if (needBlurBackground)
            blurBackground();
    }

    public void blurBackground() {
        // Remove any background previously set
        setBitmapDrawableAsBackground(null);
        // An earlier task is not cancelled; it keeps running but no longer matches blurTask, so
        // its result is dropped.
        blurTask = new BlurTask();
        blurTask.executeOnExecutor(AsyncTaskExecutor.getExecutor(), new Void[0]);
    }

    public void setNeedBlurBackground(boolean b) {
        this.needBlurBackground = b;
    }

    @SuppressWarnings("deprecation")
    private void setBitmapDrawableAsBackground(BitmapDrawable drawable)
    {
        // setBackground exists from API 16 (Jelly Bean); older releases only have the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(drawable);
        else
            setBackgroundDrawable(drawable);
    }


    /**
     * Declared with raw Object type parameters; doInBackground and onPostExecute only cast and
     * forward to the typed helpers below.
     */
    private class BlurTask extends AsyncTask<Object, Object, Object> {


        private boolean wasDrawingCacheEnabled;
        private Bitmap sourceBitmap;
        private BitmapDrawable blurredDrawable;
        private int width;
        private int height;
        private Resources resources;

        protected Object doInBackground(Object[] params) {
            return blurInBackground((Void[]) params);
        }

        protected void onPostExecute(Object o) {
            applyBlurredBackground((Void) o);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the snapshot and the measured size are read there before
            // the background work begins.
            View contentView = NavigationActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content);
            // Saved so that applyBlurredBackground can restore the content view's drawing-cache
            // flag after the capture.
            this.wasDrawingCacheEnabled = contentView.isDrawingCacheEnabled();
            sourceBitmap = CoreUtils.captureView(contentView);
            width = BlurFrameLayout.this.getMeasuredWidth();
            height = BlurFrameLayout.this.getMeasuredHeight();
            resources = getResources();
        }

        protected Void blurInBackground(Void... params) {
            // using very approximate constant for downsizing bitmap to make it blurry
            Bitmap input;
            if (sourceBitmap != null) {
                // Shrinking to a tenth does most of the blurring; for example, a 1280x800 snapshot
                // becomes 128x80 before the radius-5 blur.
                input = Bitmap.createScaledBitmap(
                        sourceBitmap,
                        sourceBitmap.getWidth() / 10,
                        sourceBitmap.getHeight() / 10,
                        true);
            } else
                input = CoreUtils.getScaledPlaceholder(width / 10, height / 10);

            input = CoreUtils.blurBitmap(input, 5);

            // Height of the target image; for example, with a height of 800 and a navigation size
            // of 80, height2 is 720, giving a bitmap 72 rows tall.
            int height2;
            if (needNavBar)
                height2 = height;
            else
                height2 = height - CoreUtils.getNavigationViewLargeSize();

            Bitmap bitmap = CoreUtils.getScaledPlaceholder(width / 10, height2 / 10);
            Canvas canvas = new Canvas(bitmap);
            if (needNavBar)
                canvas.drawBitmap(input, 0f, 0f, null);
            else
                canvas.drawBitmap(input, 0f, CoreUtils.getNavigationViewLargeSize() / 8, null);

            Rect inputRect;
            if (needNavBar)
                inputRect = new Rect(0, 0, input.getWidth(), input.getHeight());
            else
                inputRect = new Rect(0, CoreUtils.getNavigationViewLargeSize() / 8, input.getWidth(), input.getHeight());

            // This second draw stretches the input, cropped at the top when there is no nav bar,
            // over the whole target bitmap.
            canvas.drawBitmap(input, inputRect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Half-transparent grey fill drawn over the blur to darken it.
            paint.setColor(Color.argb(128, 108, 108, 108));
            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);

            // Built with the Resources read in onPreExecute, so this background thread does not
            // call into the view.
            blurredDrawable = new BitmapDrawable(resources, bitmap);
            return null;
        }

        protected void applyBlurredBackground(Void aVoid) {
            super.onPostExecute(aVoid);
            View contentView = NavigationActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content);
            // Restores the flag saved before the capture on every completion, whether or not the
            // result is applied.
            contentView.setDrawingCacheEnabled(wasDrawingCacheEnabled);
            if (blurTask == this)
                setBitmapDrawableAsBackground(blurredDrawable);
            blurredDrawable = null;
        }
    }
}
