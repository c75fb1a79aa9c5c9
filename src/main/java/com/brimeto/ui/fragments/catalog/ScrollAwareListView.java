/*
 * A sticky-header list of categories that draws its own thin edge lines and passes every change of
 * scroll offset to a weakly held ScrollListener. The constructor assigns an id if the view has
 * none, removes fading edges, dividers and overscroll, and turns on sticky headers. The objects
 * used to track scrolling are created on the main thread, either in init or later in
 * onAttachedToWindow. The scrollChecker runnable posts itself again every scrollCheckDelay
 * milliseconds while getScrollY keeps changing.
 */
package com.brimeto.ui.fragments.catalog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;

import com.brimeto.AppContextHolder;
import com.brimeto.core.CoreUtils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.ref.WeakReference;

/** Список категорий с прилипающими заголовками, сообщающий о прокрутке */
public class ScrollAwareListView extends StickyListHeadersListView {
    private static final String logTag = ScrollAwareListView.class.getSimpleName();
    /**
     * One Paint is shared by all instances. The static block sets its colour once: translucent
     * black on tablets, light grey on phones.
     */
    private static Paint linePaint = new Paint();

    static {
        if (CoreUtils.isTablet()) {
            linePaint.setColor(Color.argb(15, 0, 0, 0));
        }
        else {
            linePaint.setColor(Color.argb(100, 227, 227, 227));
        }
    }

    /**
     * Интерфейс событие скролинга листа
     */
    public interface ScrollListener {
        void onScrolled(ScrollAwareListView listView, int left, int top, int oldLeft, int oldTop);
    }

    private int lastScrollY; /* предыдущее смещение по Y при скролинге */
    private WeakReference<ScrollListener> delegate = new WeakReference<>(null);

    private GestureDetector gestureDetector;
    private Runnable scrollChecker;
    private int scrollCheckDelay = 100;

    public ScrollAwareListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Android saves and restores a view's state by its id, so an id is assigned when none is
        // set.
        if (getId() == NO_ID) {
            setId(CoreUtils.nextCounter());
        }
        setFadingEdgeLength(0);
        // GestureDetector needs a Looper on the calling thread, so when the view is built off the
        // main thread the tracking setup is deferred to onAttachedToWindow.
        if (CoreUtils.isMainThread()) {
            initScrollTracking();
        }
        CoreUtils.disableOverScroll(this);

        setAreHeadersSticky(true);
        setDivider(null);
        setDividerHeight(0);
    }

    private void initScrollTracking() {
        // The null checks let the method run from both init and onAttachedToWindow without
        // creating duplicates.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(AppContextHolder.context, new GestureDetector.SimpleOnGestureListener());
        }

        if (scrollChecker == null) {
            scrollChecker = new Runnable() {
                @Override
                public void run() {
                    int currentY = getScrollY();
                    // Example: lastScrollY 0 and currentY 40 store 40 and schedule another check
                    // 100 ms later; if the offset is still 40 then, nothing more is posted.
                    if (lastScrollY - currentY != 0) {
                        lastScrollY = getScrollY();
                        postDelayed(scrollChecker, scrollCheckDelay);
                    }
                }
            };
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initScrollTracking();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        /* рисуем разделительные линии */
        if (CoreUtils.isTablet()) {
            // Drawn after the children, so the lines lie on top of the content. On tablets they
            // form a 2.5 dp band across the top and a band down the left edge below it.
            canvas.drawRect(0, 0, getMeasuredWidth(), CoreUtils.dpToPx(2.5), linePaint);
            canvas.drawRect(0, CoreUtils.dpToPx(2.5), CoreUtils.dpToPx(2.5), getMeasuredHeight(), linePaint);
        }
        else {
            // On phones only the left band is drawn, starting 2 dp from the top.
            canvas.drawRect(0, CoreUtils.dpToPx(2.0), CoreUtils.dpToPx(2.0), getMeasuredHeight(), linePaint);
        }
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The offsets are forwarded after super has updated the view, so the listener sees the new
        // position.
        if (delegate.get() != null) {
            delegate.get().onScrolled(this, l, t, oldl, oldt);
        }
    }

    public void setDelegate(ScrollListener delegate) {
        this.delegate = new WeakReference<>(delegate);
    }
}
