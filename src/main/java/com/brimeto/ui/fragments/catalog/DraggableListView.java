/*
 * Extends a sticky-header list so that it reports its scroll changes to a weakly held delegate and
 * paints a faint shadow along its top and left edges. When made draggable, it turns a scroll
 * gesture into a platform drag. Every touch passes through a GestureDetector before normal list
 * handling, and the detector's listener records where the drag began and starts the drag with a
 * transparent shadow the size of the list. The gesture objects are created lazily in initGestures,
 * which runs from init when gestures are enabled and again on attach; its null checks stop repeat
 * calls from creating new objects.
 */
package com.brimeto.ui.fragments.catalog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brimeto.App;
import com.brimeto.core.DisplayUtils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class DraggableListView extends StickyListHeadersListView {

    private static final String TAG = DraggableListView.class.getSimpleName();

    /**
     * Empty at first, so scroll changes before setDelegate are not forwarded.
     */
    private WeakReference<DraggableListDelegate> delegate = new WeakReference<DraggableListDelegate>(null);

    private GestureDetector gestureDetector;
    /**
     * False until setDraggable(true), and while false, scroll gestures only scroll the list.
     */
    private boolean draggable;

    private float initialDragX;
    private float initialDragY;

    private Runnable scrollChecker;
    private int lastScrollY;
    private int scrollCheckDelay = 100;


    /**
     * Black at alpha 15 of 255 gives a very light tint; one paint is shared by all instances.
     */
    private static Paint shadowPaint = new Paint();
    static {
        shadowPaint.setColor(Color.argb(15, 0, 0, 0));
    }

    public DraggableListView(Context context) {
        super(context);
        init();
    }

    public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Keeps an id already set from XML or code and only generates one when none exists.
        if (getId() == View.NO_ID) {
            setId(DisplayUtils.generateViewId());
        }

        // A length of zero turns off the fading edges at the top and bottom.
        setFadingEdgeLength(0);

        // enable gestures
        if (DisplayUtils.isGestureEnabled())
            initGestures();

        // apply list defaults
        DisplayUtils.applyDefaults(this);

        // init sticky headers mode
        setAreHeadersSticky(true);
        // With no divider and zero height, rows sit directly against each other.
        setDivider(null);
        setDividerHeight(0);
    }

    private void initGestures() {

        if (gestureDetector == null)
            gestureDetector = new GestureDetector(App.instance, new DragGestureListener());

        if (scrollChecker == null) {
            // Re-posts itself every scrollCheckDelay milliseconds for as long as the scroll
            // position differs from the last reading.
            scrollChecker = new Runnable() {
                @Override
                public void run() {
                    int newY = getScrollY();
                    // keep polling while the scroll position still changes
                    if(lastScrollY - newY != 0){
                        lastScrollY = DraggableListView.this.getScrollY();
                        postDelayed(DraggableListView.this.scrollChecker, scrollCheckDelay);
                    }
                }
            };
        }
    }

    /**
     * Makes sure the gesture objects exist once attached, even if init skipped them; existing ones
     * are kept.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // init gestures
        initGestures();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector only observes the event; the list still receives it, and the list's result
        // is returned.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The top strip is 2.5dp tall and spans the full width.
        canvas.drawRect(0, 0, getMeasuredWidth(), DisplayUtils.dp(2.5f), shadowPaint);
        // The left strip starts at 2.5dp, below the top strip, so the two translucent fills do not
        // overlap and darken the corner.
        canvas.drawRect(0, DisplayUtils.dp(2.5f), DisplayUtils.dp(2.5f), getMeasuredHeight(), shadowPaint);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Forwards every scroll change, with new and old offsets, while the delegate is still
        // referenced.
        if(delegate.get() != null) {
            delegate.get().onListScrolled(this, l, t, oldl, oldt);
        }
    }

    public interface DraggableListDelegate{
        public void onListScrolled(DraggableListView listView, int l, int t, int oldl, int oldt);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDelegate(DraggableListDelegate newDelegate) {
        delegate = new WeakReference<DraggableListDelegate>(newDelegate);
    }

    /**
     * The x recorded when the last drag started, in this view's coordinates; it is 0 before any
     * drag.
     */
    public float getInitialDragX() {
        return initialDragX;
    }

    public float getInitialDragY() {
        return initialDragY;
    }

    class DragGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // While draggable, each scroll event records the current touch point and tries to
            // start a drag from it.
            if (draggable) {
                initialDragX = e2.getX();
                initialDragY = e2.getY();

                View.DragShadowBuilder shadowBuilder = new ColorDragShadowBuilder(DraggableListView.this, e2.getX(), e2.getY());

                Point point = new Point();
                Point touchPoint = new Point();
                shadowBuilder.onProvideShadowMetrics(point, touchPoint);
                // Asks the builder for its metrics first and starts the drag only if no value is
                // negative; a touch at x = -12.4 becomes -12 and is skipped.
                if (point.x >= 0 && point.y >= 0 && touchPoint.x >= 0 && touchPoint.y >= 0) {
                    // No clip data, no local state and no flags, so the drag carries nothing
                    // besides its shadow.
                    startDrag(null, shadowBuilder, null, 0);
                }
            }
            // Returning true marks every scroll as handled.
            return true;
        }
    }

    /**
     * Supplies a drag shadow that is fully transparent but as large as the dragged view, with the
     * finger at the point where the drag began.
     */
    private static class ColorDragShadowBuilder extends View.DragShadowBuilder {

        private Drawable background;
        private float touchX;
        private float touchY;


        public ColorDragShadowBuilder(View view, float touchX, float touchY)
        {
            super(view);

            this.touchX = touchX;
            this.touchY = touchY;

            // The bounds use the view's size at the moment the builder is created.
            background = new ColorDrawable(Color.TRANSPARENT);
            background.setBounds(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint)
        {
            // Super fills in default metrics, and both are overwritten below, which moves the
            // touch point from the view centre to the recorded touch.
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
            // Sets the size parameter's width and height values. These get back to the system through the size parameter.
            outShadowSize.set(getView().getWidth(), getView().getHeight());

            // Sets the touch point's position to the initial touch coordinates
            outShadowTouchPoint.set((int)touchX ,(int) touchY);
        }

        @Override
        public void onDrawShadow(Canvas canvas)
        {
            // Draws nothing once the builder no longer has a view.
            if (getView() != null)
            {
                background.draw(canvas);
            }
        }
    }
}
