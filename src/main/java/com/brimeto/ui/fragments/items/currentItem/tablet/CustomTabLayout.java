package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

/**
 * TabLayout which applies a custom typeface and text size to its tabs
 * and informs a delegate after every measure pass.
 *
 */

public class CustomTabLayout extends TabLayout {

    /**
     * Holds the delegate weakly so the layout does not keep it alive. It starts empty, so get()
     * returns null until setDelegate is called.
     */
    private WeakReference<CustomTabLayoutDelegate> delegate = new WeakReference<>(null); //delegate property of the CustomTabLayout class

    private Typeface typeface; //type face for this tab
    private float textSize; //text size for this tab

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Call this before tabs are added: only addTab applies these values, and tabs already added
     * keep their font. textSize is in dp.
     */
    public void adjustFontAndSizeTab(Typeface typeface, float textSize) {
        this.typeface = typeface;
        this.textSize = textSize;
    }

    //add cutsom delegate in this class
    //after every measure of this CustomTabLayout we call tabLayoutDrawableStateChanged
    //for update a size and color of tab items
    public void setDelegate(CustomTabLayoutDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public void addTab(TabLayout.Tab tab) {
        super.addTab(tab);

        // Relies on TabLayout's first child being the strip that holds one view per tab, in
        // tab-position order.
        ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
        ViewGroup tabView = (ViewGroup) slidingTabStrip.getChildAt(tab.getPosition());

        // loop through all the views inside of the current tab passed a parameter and
        // look for the instance (class type) with of TextView class type and apply custom typeface
        for (int j = 0, count = tabView.getChildCount(); j < count; j++) {
            View tabViewChild = tabView.getChildAt(j);
            if (tabViewChild instanceof TextView) {
                // Without a custom typeface, Regular at 18dp is used and the stored textSize is
                // ignored.
                if (typeface != null) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                } else {
                    ((TextView) tabViewChild).setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
                    ((TextView) tabViewChild).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                ((TextView) tabViewChild).setAllCaps(false); //tab name should not be capitalized
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This runs after every measure pass, so the delegate callback should stay cheap.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //call method from the delegate to paint the selected element
        if (delegate != null && delegate.get() != null) {
            delegate.get().tabLayoutDrawableStateChanged();
        }
    }

    //interface for doing our custom delegate method
    public interface CustomTabLayoutDelegate {
        void tabLayoutDrawableStateChanged();
    }
}
