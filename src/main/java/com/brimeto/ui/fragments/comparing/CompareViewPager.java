/*
 * ViewPager subclass adding no behaviour; both constructors pass through, and the attribute one
 * allows XML inflation.
 */
package com.brimeto.ui.fragments.comparing;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CompareViewPager extends ViewPager {
    public CompareViewPager(Context context) {
        super(context);
    }

    public CompareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
