/*
 * GingerbreadScroller subclass whose computeScrollOffset calls the shared OverScroller directly,
 * skipping the parent's finishPending step.
 */
package com.brimeto.ui.customViews.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IceCreamScroller extends GingerbreadScroller {

    public IceCreamScroller(Context context) {
        super(context);
    }

    @Override
    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

}
