/*
 * Blank view whose height tracks the tab bar: exactly the tab bar height plus an extra amount set
 * by the caller. While attached it observes TAB_BAR_HIDING notifications, and each one replaces
 * the tab bar height and requests a new layout.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.R;
import com.brimeto.core.ConstantsHolder;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.notifications.NotificationData;

import java.util.HashMap;

public class ResizableFooter extends View
{
    private boolean usedInListView = false;
    private NotificationHandler handler;
    private int additionalHeight;
    private int tabBarHeight;

    public ResizableFooter(Context context)
    {
        super(context);
        setUpHandler();
    }

    public ResizableFooter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setUpHandler();
    }

    public ResizableFooter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setUpHandler();
    }

    private void setUpHandler()
    {
        // Starting height from resources, used until the first notification arrives.
        tabBarHeight = (int) getResources().getDimension(R.dimen.tab_bar_height);
        // A Handler created without a Looper binds to the constructing thread's Looper, so
        // notifications are handled on that thread.
        handler = new NotificationHandler();
    }

    public void setAdditionalHeightComponent(int newHeight)
    {
        additionalHeight = newHeight;
        requestLayout();
    }

    public void setUsedInListView(boolean usedInListView)
    {
        this.usedInListView = usedInListView;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        NotificationCenter.getInstance().addObserver(handler, Enums.NotificationNames.TAB_BAR_HIDING);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance().removeObserver(handler);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height mode is EXACTLY whatever the parent offers; a tab bar of 150 px plus 30 extra
        // gives 180 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(tabBarHeight + additionalHeight, MeasureSpec
                .EXACTLY));
    }

    private class NotificationHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Assumes the message payload is a map holding NotificationData under
            // NOTIFICATION_DATA.
            HashMap obj = (HashMap) msg.obj;
            NotificationData data = (NotificationData) obj.get(ConstantsHolder.Keys.NOTIFICATION_DATA);
            // The reported height stays in effect after detach, until the next notification
            // arrives.
            tabBarHeight = data.height;
            requestLayout();
        }
    }
}
