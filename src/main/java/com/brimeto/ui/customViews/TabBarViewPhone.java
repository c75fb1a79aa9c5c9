/*
 * Phone variant of TabBarView that keeps the parent's layout, drawing, selection and badge
 * posting, overriding them with bodies that call or repeat the parent behavior. It adds a second
 * weak delegate of a separate interface, set through a setDelegate overload.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class TabBarViewPhone extends TabBarView {

    private static final String TAG = TabBarView.class.getSimpleName();
    /**
     * Starts as an empty reference; initViews runs from the parent constructor before this
     * initializer.
     */
    private WeakReference<PhoneTabBarDelegate> delegate2 = new WeakReference<>(null);


    public interface PhoneTabBarDelegate {
    }

    public TabBarViewPhone(Context context) {
        super(context);
    }

    public TabBarViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabBarViewPhone(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        super.initViews();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * Overload rather than override: it sets only delegate2, so click callbacks still go to the
     * TabBarDelegate given to the parent's setDelegate.
     */
    public void setDelegate(PhoneTabBarDelegate delegate) {
        this.delegate2 = new WeakReference<>(delegate);
    }

    @Override
    public void setCurrentTab(TabName tab) {
        if (null != tab) {
            switch (tab) {
                case SHOPS:
                    selectShopsTab();
                    break;
                case ITEMS:
                    selectItemsTab();
                    break;
                case CAMPAIGNS:
                    selectCampaignsTab();
                    break;
                case BASKET:
                    selectBasketTab();
                    break;
                case BLOG:
                    selectBlogTab();
                    break;
            }
        }
    }

    @Override
    public void setBadgeCount(TabName tabName, int count) {
        new Handler(Looper.getMainLooper()).post(new BadgeUpdater(tabName, count));
    }

}
