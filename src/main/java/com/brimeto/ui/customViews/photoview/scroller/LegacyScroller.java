/*
 * Holds a private Scroller built from the given context and answers every ScrollerProxy call from
 * it, so position and finished state come straight from that Scroller.
 */
package com.brimeto.ui.customViews.photoview.scroller;

import android.content.Context;
import android.widget.Scroller;

import uk.co.senab.photoview.scrollerproxy.ScrollerProxy;

/**
 * Backs ScrollerProxy with android.widget.Scroller. Every call except fling is forwarded unchanged.
 */
public class LegacyScroller extends ScrollerProxy {

    private final Scroller scroller;

    public LegacyScroller(Context context) {
        scroller = new Scroller(context);
    }

    @Override
    public boolean computeScrollOffset() {
        // Advances the scroller to the current time and returns false once the motion has ended;
        // after that getCurrX and getCurrY keep the final position.
        return scroller.computeScrollOffset();
    }

    // Scroller has no overscroll support, so the overscroll distances are ignored
    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public void forceFinished(boolean finished) {
        // Passing true stops the motion at its current position; passing false only clears the
        // finished flag.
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
