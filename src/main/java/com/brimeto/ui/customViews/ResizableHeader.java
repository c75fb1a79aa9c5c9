/*
 * Blank view whose height is a base height plus an extra amount that callers set. The base starts
 * at CoreUtils.getNavigationViewLargeSize and is replaced by the height carried in notifications,
 * which arrive only while the view is attached to a window. Every change requests a layout, and
 * onMeasure forces the sum as an exact height.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.notificationObjects.NavigationViewResizeNotificationData;

import java.util.HashMap;

/**
 * the resizable header view - an empty placeholder whose height follows the
 * height of the navigation view, plus an additional height component.
 */
public class ResizableHeader extends View {

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * view and handles messages there.
     */
    private class ResizeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj must be a map whose NOTIFICATION_DATA entry is a
            // NavigationViewResizeNotificationData, otherwise the casts throw.
            @SuppressWarnings("unchecked")
            NavigationViewResizeNotificationData data = (NavigationViewResizeNotificationData) ((HashMap<NotificationCenter.Keys, Object>) msg.obj).get(NotificationCenter.Keys.NOTIFICATION_DATA);
            ResizableHeader.this.baseHeight = data.newHeight;
            // Relayout re-runs onMeasure so the new base height takes effect.
            requestLayout();
        }

    }

    private int additionalHeight;

    private int baseHeight;

    private ResizeHandler handler;

    /**
     * the class name for logs
     */
    private static final String LOG_TAG = ResizableHeader.class.getSimpleName();

    public ResizableHeader(Context context) {
        super(context);
        init();
    }

    public ResizableHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizableHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        baseHeight = CoreUtils.getNavigationViewLargeSize();
        handler = new ResizeHandler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 3: navigation view resize notifications
        NotificationCenter.getInstance().addObserver(handler, 3);
    }

    /**
     * Removes the same handler registered on attach, so detached views receive no further resize
     * messages.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        NotificationCenter.getInstance().removeHandler(handler);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, but the height spec is replaced with an exact one; for
        // example base 120 plus additional 40 measures 160 pixels whatever the parent allows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getRealHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * adds this value to the height of the view.
     * @param additionalHeightComponent the additional height in pixels
     */
    public void setAdditionalHeightComponent(int additionalHeightComponent)
    {
        // No clamping is done, so a negative value shrinks the height below the base.
        this.additionalHeight = additionalHeightComponent;

        requestLayout();
    }

    public int getAdditionalHeightComponent()
    {
        return additionalHeight;
    }

    public int getRealHeight() {
        return baseHeight + getAdditionalHeightComponent();
    }

}
