/*
 * Wraps an OverScroller behind the ScrollerProxy calls and exposes it to subclasses through a
 * protected field. A caller starts a motion with fling, polls computeScrollOffset on each frame
 * and reads getCurrX and getCurrY while it returns true; forceFinished stops the motion early.
 */
package com.brimeto.ui.customViews.photoview.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.OverScroller;

import uk.co.senab.photoview.scrollerproxy.ScrollerProxy;

/**
 * Backs ScrollerProxy with OverScroller, so the overscroll distances given to fling are passed on
 * unchanged.
 */
@TargetApi(9)
public class GingerbreadScroller extends ScrollerProxy {

    /**
     * When set, the next computeScrollOffset advances the scroller one extra step before the step
     * whose result it returns, then clears the flag.
     */
    private boolean finishPending = false;
    protected final OverScroller scroller;

    public GingerbreadScroller(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        if (finishPending) {
            scroller.computeScrollOffset();
            finishPending = false;
        }

        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

}
