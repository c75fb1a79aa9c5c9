/*
 * Hosts one scrolling child and lets the user pull it down past its top to start a refresh.
 * onInterceptTouchEvent and onTouchEvent move the child with offsetTopAndBottom and cache its top
 * in currentOffset. onLayout reads that value to keep the child in place, and dispatchDraw reads
 * it to paint a header bitmap, a prompt text and an UpdateIndicator above the child. Each drag
 * move reposts a 300 ms check; when it fires, the content either animates to a resting offset and
 * notifies the OnRefreshListener, or animates back and returns to IDLE. setState lets outside code
 * start or end the updating state.
 */
package com.brimeto.ui.customViews.pullToRefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.ui.customViews.CustomListView;

public class PullToRefreshView extends ViewGroup {
    /**
     * Pull distance in pixels that picks between the two prompt texts and, when the delayed check
     * runs, decides between refreshing and going back to idle.
     */
    static final int refreshTriggerOffset = CoreUtils.dpToPx(47.0d);
    private static final int[] enabledAttrs;
    /**
     * Indicator geometry: the indicator is drawn indicatorLeft from the left edge, indicatorWidth
     * by indicatorHeight in size, with its bottom indicatorBottomMargin above the content's top
     * edge.
     */
    private static final int indicatorBottomMargin = CoreUtils.dpToPx(15.0d);
    private static final int indicatorHeight = CoreUtils.dpToPx(22.0d);
    private static final int indicatorLeft = CoreUtils.dpToPx(11.0d);
    private static final int indicatorWidth = CoreUtils.dpToPx(27.0d);
    /**
     * Upper bound for totalDragDistance, which otherwise is 60% of the parent's height.
     */
    private static final int maxDragDistance = CoreUtils.dpToPx(120.0d);
    private static final String tag = PullToRefreshView.class.getSimpleName();
    /**
     * The text baseline sits textOffsetY above the content's top, and textX is the text's left
     * edge.
     */
    private static final int textOffsetY = CoreUtils.dpToPx(18.0d);
    private static final int textX = CoreUtils.dpToPx(47.0d);
    /**
     * Decoded once when the class loads, so AppContextHolder.context must already be set by then;
     * every instance shares this bitmap.
     */
    private static final Bitmap bottomBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.pull_to_refresh_bottom);
    final AccelerateInterpolator accelerateInterpolator;
    private final DecelerateInterpolator decelerateInterpolator;
    /**
     * Current top of the child in pixels, kept in step with it by setTargetOffsetTopAndBottom;
     * onLayout places the child at this offset.
     */
    int currentOffset;
    /**
     * Indicator progress, taken from the accelerate curve of the pull distance over
     * totalDragDistance; zeroed on each new gesture and when the idle animation ends.
     */
    float dragPercent = 0.0f;
    OnRefreshListener refreshListener;
    View target;
    /**
     * In IDLE the view shows the pull prompts; in UPDATING it holds the content at staticTargetTop
     * and spins the indicator.
     */
    ViewStates state = ViewStates.IDLE;
    /**
     * Stays -1 until ensureTarget finds a parent with a height, then becomes min(parent height ×
     * 0.6, maxDragDistance); for example, a 500 px parent with a 360 px cap gives 300.
     */
    float totalDragDistance = -1.0f;
    /**
     * -1 means no pointer is tracked; it is set on ACTION_DOWN and reset on UP or CANCEL.
     */
    private int activePointerId = -1;
    private int animDuration;
    /**
     * Top of the child when a move animation starts; the animation interpolates from this value
     * toward its end top.
     */
    private int animStartOffset;
    /**
     * Runs on this view only to measure time; its empty transformation changes nothing, and
     * dragResetListener acts when it ends.
     */
    private Animation hideAnim = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
        }
    };
    /**
     * Ends the return animation: the content counts as back at zero offset and the view is IDLE
     * again.
     */
    private final Animation.AnimationListener idleListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            PullToRefreshView.this.currentOffset = 0;
            PullToRefreshView.this.state = ViewStates.IDLE;
        }
    };
    private RectF bitmapBounds = new RectF();
    /**
     * Runs 300 ms after the last drag move. It sets isRefreshing, so the rest of the gesture is
     * ignored until the next ACTION_DOWN, then decides by the offset at that moment. With a 141 px
     * trigger, an offset of 160 refreshes and an offset of 100 goes back to idle.
     */
    private final Runnable checkRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            PullToRefreshView.this.isRefreshing = true;
            if (PullToRefreshView.this.currentOffset > PullToRefreshView.refreshTriggerOffset) {
                PullToRefreshView.this.animateToRefreshing();
            } else {
                PullToRefreshView.this.animateToIdle();
            }
        }
    };
    private boolean isBeingDragged;
    /**
     * True after a refresh decision; both touch methods drop events until the next ACTION_DOWN
     * clears it.
     */
    private boolean isRefreshing;
    private float lastDragPercent = 0.0f;
    /**
     * Y of the previous processed event; moveSpinner moves the child by the difference from it.
     */
    private float lastTouchY;
    private final Animation.AnimationListener dragResetListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            PullToRefreshView.this.dragPercent = 0.0f;
        }
    };
    private Rect indicatorRect = new Rect();
    private UpdateIndicator indicator;
    /**
     * Y of ACTION_DOWN; the drag threshold and dragPercent are both measured from it.
     */
    private float initialDownY;
    /**
     * Top the child returns to when animating to idle: its first top plus the top padding, fixed
     * in ensureTarget.
     */
    private int refreshTargetTop;
    /**
     * A timing-only animation like hideAnim; when it ends, refreshingListener moves the view into
     * UPDATING.
     */
    private Animation refreshHoldAnim = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
        }
    };
    private final Animation.AnimationListener refreshingListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Sets the progress a pull of exactly refreshTriggerOffset would give. For 141 px over
            // 360 px the ratio is about 0.39, and AccelerateInterpolator(1.5) cubes it to about
            // 0.06.
            PullToRefreshView.this.dragPercent = PullToRefreshView.this.accelerateInterpolator.getInterpolation(PullToRefreshView.refreshTriggerOffset / PullToRefreshView.this.totalDragDistance);
            PullToRefreshView.this.state = ViewStates.UPDATING;
            // Called each time the hold animation ends, including after setState(UPDATING) and
            // after a reattach while in UPDATING.
            if (PullToRefreshView.this.refreshListener != null) {
                PullToRefreshView.this.refreshListener.onRefresh();
            }
        }
    };
    private final Animation.AnimationListener staticListener = new AnimationListenerAdapter() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Records where the child ended up after moving to its resting offset.
            PullToRefreshView.this.currentOffset = PullToRefreshView.this.target.getTop();
        }
    };
    private final Runnable startRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            PullToRefreshView.this.isRefreshing = true;
            PullToRefreshView.this.animateTargetTo(PullToRefreshView.this.currentOffset + PullToRefreshView.this.getPaddingTop(), PullToRefreshView.this.idleListener);
        }
    };
    private TextPaint textPaint;
    private final Animation toRefreshAnim = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int targetTop = 0;
            // Linear step from animStartOffset toward refreshTargetTop, scaled by the interpolated
            // time; start 150, end 0 and time 0.5 give 75. If the start already equals the end,
            // the aim is 0.
            if (PullToRefreshView.this.animStartOffset != PullToRefreshView.this.refreshTargetTop) {
                targetTop = PullToRefreshView.this.animStartOffset + ((int) (((float) (PullToRefreshView.this.refreshTargetTop - PullToRefreshView.this.animStartOffset)) * interpolatedTime));
            }
            // Turns the aimed top into a delta from the child's current top, because
            // offsetTopAndBottom moves relative to the current position.
            int targetTop2 = targetTop - PullToRefreshView.this.target.getTop();
            int currentTop = PullToRefreshView.this.target.getTop();
            // Clamps the delta so the child's top does not go negative; a top of 10 with a delta
            // of -25 becomes -10.
            if (targetTop2 + currentTop < 0) {
                targetTop2 = 0 - currentTop;
            }
            PullToRefreshView.this.setTargetOffsetTopAndBottom(targetTop2);
        }
    };
    private final Animation toStaticAnim = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int targetTop = PullToRefreshView.this.staticTargetTop;
            // Same interpolation toward staticTargetTop; when the start already equals it, the
            // child is aimed straight at that top.
            if (PullToRefreshView.this.animStartOffset != PullToRefreshView.this.staticTargetTop) {
                targetTop = PullToRefreshView.this.animStartOffset + ((int) (((float) (PullToRefreshView.this.staticTargetTop - PullToRefreshView.this.animStartOffset)) * interpolatedTime));
            }
            int targetTop2 = targetTop - PullToRefreshView.this.target.getTop();
            int currentTop = PullToRefreshView.this.target.getTop();
            if (targetTop2 + currentTop < 0) {
                targetTop2 = 0 - currentTop;
            }
            PullToRefreshView.this.setTargetOffsetTopAndBottom(targetTop2);
        }
    };
    /**
     * Shown while UPDATING; setUpdationgText replaces it.
     */
    private String updatingText = "Список товаров обновляется";
    /**
     * Top the child rests at while updating: refreshTargetTop plus refreshTriggerOffset.
     */
    private int staticTargetTop;
    private int touchSlop;

    static {
        // Attribute list for reading android:enabled from XML in the constructor, where index 0 is
        // this attribute.
        int[] attrs = new int[1];
        attrs[0] = android.R.attr.enabled;
        enabledAttrs = attrs;
    }

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software layer; the indicator is drawn with Canvas.drawPicture, which
        // hardware-accelerated canvases support only from API 23.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Every animation in this class uses the platform's medium animation duration.
        this.animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // ViewGroups skip their own drawing by default; this turns it back on.
        setWillNotDraw(false);
        this.indicator = new UpdateIndicator();
        this.indicator.setHostView(this);
        this.decelerateInterpolator = new DecelerateInterpolator(2.0f);
        this.accelerateInterpolator = new AccelerateInterpolator(1.5f);
        TypedArray a = context.obtainStyledAttributes(attrs, enabledAttrs);
        // Enabled defaults to true when the layout sets no android:enabled; when disabled, both
        // touch methods ignore all events.
        setEnabled(a.getBoolean(0, true));
        a.recycle();
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize((float) CoreUtils.dpToPx(14.0d));
        this.textPaint.setColor(Color.rgb(108, 108, 108));
        this.textPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drops checks queued before a detach, binds the child, and replays the hold animation if
        // the state was set to UPDATING earlier.
        removeCallbacks(this.checkRefreshRunnable);
        removeCallbacks(this.startRefreshRunnable);
        ensureTarget();
        if (this.state == ViewStates.UPDATING) {
            animateToRefreshing();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any delayed check still queued from the last drag.
        removeCallbacks(this.startRefreshRunnable);
        removeCallbacks(this.checkRefreshRunnable);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * UPDATING animates the content to its resting offset and then calls the listener; IDLE
     * animates it back; STATIC_SHOW_SMTH is stored with no animation.
     */
    public void setState(ViewStates value) {
        this.state = value;
        if (this.state == ViewStates.UPDATING) {
            animateToRefreshing();
        } else if (this.state == ViewStates.IDLE) {
            animateToIdle();
        }
    }

    public void setUpdationgText(String value) {
        this.updatingText = value;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            View child = getChildAt(0);
            int childLeft = getPaddingLeft();
            // Adding currentOffset lets a relayout keep the child where the pull left it.
            int childTop = this.currentOffset + getPaddingTop();
            child.layout(childLeft, childTop, ((width - getPaddingLeft()) - getPaddingRight()) + childLeft, ((height - getPaddingTop()) - getPaddingBottom()) + childTop);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The header is drawn only while the child is a ViewGroup pulled below the top.
        if (this.target != null && (this.target instanceof ViewGroup) && this.currentOffset > 0) {
            int offsetTop = 0;
            // CustomListView supplies an extra offset that shifts the whole header down.
            if (this.target instanceof CustomListView) {
                offsetTop = ((CustomListView) this.target).getTopOffset();
            }
            // Header bitmap sits directly above the pulled-down content
            this.bitmapBounds.left = 0.0f;
            this.bitmapBounds.top = ((float) (this.currentOffset + offsetTop)) - ((float) bottomBitmap.getHeight());
            this.bitmapBounds.right = (float) getMeasuredWidth();
            this.bitmapBounds.bottom = (float) (this.currentOffset + offsetTop);
            canvas.drawBitmap(bottomBitmap, null, this.bitmapBounds, null);
            String text = "";
            // IDLE picks one of two prompts by whether the pull has passed refreshTriggerOffset;
            // UPDATING uses updatingText; any other state draws an empty string.
            if (this.state == ViewStates.IDLE) {
                if (this.currentOffset > refreshTriggerOffset) {
                    text = "Отпустите для обновления";
                } else {
                    text = "Потяните для обновления";
                }
                this.indicator.setState(UpdateIndicator.IndicatorStates.STATIC);
            } else if (this.state == ViewStates.UPDATING) {
                text = this.updatingText;
                this.indicator.setState(UpdateIndicator.IndicatorStates.CONSTANT_MOTION);
            }
            canvas.drawText(text, (float) textX, (float) ((this.currentOffset + offsetTop) - textOffsetY), this.textPaint);
            // With currentOffset 200, offsetTop 0, a height of 66 and a margin of 45, the
            // indicator's top is 89 and its bottom is 155.
            this.indicatorRect.left = indicatorLeft;
            this.indicatorRect.top = (this.currentOffset + offsetTop) - indicatorHeight;
            this.indicatorRect.top -= indicatorBottomMargin;
            this.indicatorRect.right = this.indicatorRect.left + indicatorWidth;
            this.indicatorRect.bottom = this.indicatorRect.top + indicatorHeight;
            this.indicator.setProgress(this.dragPercent);
            this.indicator.draw(canvas, this.indicatorRect);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Allows a single child outside the layout editor and sizes it exactly to this view minus
        // padding.
        if (getChildCount() > 1 && !isInEditMode()) {
            throw new IllegalStateException("SwipeRefreshLayout can host only one direct child");
        } else if (getChildCount() > 0) {
            getChildAt(0).measure(View.MeasureSpec.makeMeasureSpec((getMeasuredWidth() - getPaddingLeft()) - getPaddingRight(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((getMeasuredHeight() - getPaddingTop()) - getPaddingBottom(), View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Tells whether the child can still scroll toward its start; while it can, this view leaves
     * touches to the child.
     */
    public boolean canChildScrollUp() {
        if (Build.VERSION.SDK_INT < 14) {
            // Before API 14, a list counts as scrolled if a later item is first or the first
            // item's top is above the list's padding; any other view is judged by its scrollY.
            if (this.target instanceof AbsListView) {
                AbsListView absListView = (AbsListView) this.target;
                return absListView.getChildCount() > 0 && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
            } else if (this.target.getScrollY() > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            // -1 asks about scrolling up, toward the start of the content.
            return ViewCompat.canScrollVertically(this.target, -1);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        ensureTarget();
        int action = MotionEventCompat.getActionMasked(event);
        // A new gesture clears the lock set by the delayed refresh check.
        if (this.isRefreshing && action == MotionEvent.ACTION_DOWN) {
            this.isRefreshing = false;
        }
        if (!isEnabled() || this.isRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float downY = event.getY();
                this.lastTouchY = downY;
                this.initialDownY = downY;
                this.activePointerId = MotionEventCompat.getPointerId(event, 0);
                this.isBeingDragged = false;
                this.dragPercent = 0.0f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.isBeingDragged = false;
                this.dragPercent = 0.0f;
                this.activePointerId = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.activePointerId == -1) {
                    CoreUtils.logDebug(tag, "Got ACTION_MOVE event but don't have an active pointer id.");
                    return false;
                }
                int pointerIndex = MotionEventCompat.findPointerIndex(event, this.activePointerId);
                if (pointerIndex < 0) {
                    CoreUtils.logDebug(tag, "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }
                float y = MotionEventCompat.getY(event, pointerIndex);
                float yDiff = y - this.initialDownY;
                // Intercepts once the finger moves down by more than the touch slop; with a slop
                // of 24, down at 100 and now at 130, the difference of 30 starts a drag.
                if (yDiff > ((float) this.touchSlop)) {
                    this.lastTouchY = y;
                    this.isBeingDragged = true;
                }
                // An upward drag is taken over while the content is still pulled down
                if (yDiff < 0.0f && Math.abs(yDiff) > ((float) this.touchSlop) && this.target.getTop() != 0) {
                    this.lastTouchY = y;
                    this.isBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
            default:
                break;
        }
        // Returning true sends this event and the later events of the gesture to onTouchEvent.
        return this.isBeingDragged;
    }

    /**
     * Ignores the child's requests, so this view can always intercept, and does not pass them on
     * to its own parent.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        if (this.isRefreshing && action == MotionEvent.ACTION_DOWN) {
            this.isRefreshing = false;
        }
        if (!isEnabled() || this.isRefreshing || canChildScrollUp()) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                float downY = event.getY();
                this.lastTouchY = downY;
                this.initialDownY = downY;
                this.activePointerId = MotionEventCompat.getPointerId(event, 0);
                this.isBeingDragged = false;
                this.dragPercent = 0.0f;
                break;
            case MotionEvent.ACTION_CANCEL:
                this.isBeingDragged = false;
                this.dragPercent = 0.0f;
                this.activePointerId = -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                invalidate();
                // With no active pointer the id is -1, so findPointerIndex fails and the move is
                // dropped.
                int pointerIndex = MotionEventCompat.findPointerIndex(event, this.activePointerId);
                if (pointerIndex < 0) {
                    CoreUtils.logDebug(tag, "Got ACTION_MOVE event but have an invalid active pointer id.");
                    return false;
                }
                float y = MotionEventCompat.getY(event, pointerIndex);
                float yDiff = y - this.initialDownY;
                // Only the downward threshold starts a drag here; an upward drag found in
                // onInterceptTouchEvent arrives already flagged.
                if (!this.isBeingDragged && yDiff > ((float) this.touchSlop)) {
                    this.isBeingDragged = true;
                }
                if (this.isBeingDragged) {
                    // Progress uses the total distance from ACTION_DOWN, while the child moves by
                    // the step since the previous event.
                    this.dragPercent = this.accelerateInterpolator.getInterpolation(yDiff / this.totalDragDistance);
                    moveSpinner((int) (y - this.lastTouchY));
                    // Moving down, or moving while the child is still pulled, restarts the 300 ms
                    // check; moving up with the child back at the padded top cancels it and
                    // returns to IDLE.
                    if (this.lastTouchY <= y || this.target.getTop() != getPaddingTop()) {
                        scheduleCheckRefresh();
                    } else {
                        removeCallbacks(this.checkRefreshRunnable);
                        this.state = ViewStates.IDLE;
                    }
                    this.lastTouchY = y;
                    break;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int index = MotionEventCompat.getActionIndex(event);
                // The new pointer becomes the active one, and its Y becomes the reference so the
                // content does not jump.
                this.lastTouchY = MotionEventCompat.getY(event, index);
                this.activePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;
            // ACTION_UP lands here, so lifting the finger changes nothing directly; the delayed
            // check queued by the last move decides.
            default:
                break;
        }
        // Consuming the gesture keeps its later events coming to this method.
        return true;
    }

    private void moveSpinner(int deltaY) {
        int dragDistance = deltaY;
        // Downward drags get weaker the further the content is already pulled
        if (deltaY > 0) {
            // Scales by 1 - top / 200 dp; if 200 dp is 600 px, a top of 300 and a 20 px step move
            // the child 10 px, and at 200 dp or more the factor is zero or negative. Upward steps
            // are not scaled.
            dragDistance = (int) ((1.0f - (((float) this.target.getTop()) / ((float) CoreUtils.dpToPx(200.0d)))) * ((float) dragDistance));
        }
        int newTop = this.target.getTop() + dragDistance;
        // moveSpinner never moves the child's top above y = 0.
        if (newTop < 0) {
            newTop = 0;
        }
        setTargetOffsetTopAndBottom(newTop - this.target.getTop());
    }

    /**
     * Shifts the child relative to its current place and caches the new top for layout and
     * drawing.
     */
    private void setTargetOffsetTopAndBottom(int offset) {
        this.target.offsetTopAndBottom(offset);
        this.currentOffset = this.target.getTop();
    }

    private void scheduleCheckRefresh() {
        // Removing first keeps at most one check queued, so it fires 300 ms after the latest move.
        removeCallbacks(this.checkRefreshRunnable);
        postDelayed(this.checkRefreshRunnable, 300);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = MotionEventCompat.getActionIndex(ev);
        // Only when the active pointer lifts: the other of the first two pointers takes over, and
        // its Y becomes the reference.
        if (MotionEventCompat.getPointerId(ev, pointerIndex) == this.activePointerId) {
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.lastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
            this.activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    private void animateToIdle() {
        // Runs two animations together. A timing one on this view zeroes dragPercent when it ends.
        // One on the child moves it from its current top to refreshTargetTop, after which
        // idleListener resets the offset and the state.
        this.lastDragPercent = this.dragPercent;
        this.hideAnim.setDuration((long) this.animDuration);
        this.hideAnim.setAnimationListener(this.dragResetListener);
        this.hideAnim.reset();
        this.hideAnim.setInterpolator(this.decelerateInterpolator);
        startAnimation(this.hideAnim);
        animateTargetTo(this.currentOffset + getPaddingTop(), this.idleListener);
    }

    /**
     * Reuses the single toRefreshAnim: reset restarts it, and each call replaces its listener.
     * Does nothing without a child.
     */
    private void animateTargetTo(int startOffset, Animation.AnimationListener listener) {
        if (this.target != null) {
            this.animStartOffset = startOffset;
            this.toRefreshAnim.reset();
            this.toRefreshAnim.setDuration((long) this.animDuration);
            this.toRefreshAnim.setAnimationListener(listener);
            this.toRefreshAnim.setInterpolator(this.decelerateInterpolator);
            this.target.startAnimation(this.toRefreshAnim);
        }
    }

    /**
     * Mirror of animateToIdle: the timing animation ends in UPDATING and the listener call, while
     * the child moves to staticTargetTop.
     */
    private void animateToRefreshing() {
        if (this.target != null) {
            this.lastDragPercent = this.dragPercent;
            this.refreshHoldAnim.setDuration((long) this.animDuration);
            this.refreshHoldAnim.setAnimationListener(this.refreshingListener);
            this.refreshHoldAnim.reset();
            this.refreshHoldAnim.setInterpolator(this.decelerateInterpolator);
            startAnimation(this.refreshHoldAnim);
            animateStaticTo(this.currentOffset + getPaddingTop(), this.staticListener);
        }
    }

    private void animateStaticTo(int startOffset, Animation.AnimationListener listener) {
        if (this.target != null) {
            this.animStartOffset = startOffset;
            this.toStaticAnim.reset();
            this.toStaticAnim.setDuration((long) this.animDuration);
            this.toStaticAnim.setAnimationListener(listener);
            this.toStaticAnim.setInterpolator(this.decelerateInterpolator);
            this.target.startAnimation(this.toStaticAnim);
        }
    }

    /**
     * Binds the first child once and fixes both animation end tops from its top at that moment;
     * expects exactly one child.
     */
    private void ensureTarget() {
        if (this.target == null) {
            if (getChildCount() > 1 && !isInEditMode()) {
                throw new IllegalStateException("SwipeRefreshLayout can host only one direct child");
            }
            this.target = getChildAt(0);
            this.refreshTargetTop = this.target.getTop() + getPaddingTop();
            this.staticTargetTop = this.target.getTop() + getPaddingTop() + refreshTriggerOffset;
        }
        // Computed once, on the first call where the parent already has a height; until then it
        // stays -1.
        if (this.totalDragDistance == -1.0f && getParent() != null && ((View) getParent()).getHeight() > 0) {
            this.totalDragDistance = (float) ((int) Math.min(((float) ((View) getParent()).getHeight()) * 0.6f, (float) maxDragDistance));
        }
    }

    public enum ViewStates {
        IDLE,
        UPDATING,
        /**
         * setState stores this state with no animation, and dispatchDraw then shows no text.
         */
        STATIC_SHOW_SMTH
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * No-op listener, so the listener fields above override only onAnimationEnd.
     */
    class AnimationListenerAdapter implements Animation.AnimationListener {
        AnimationListenerAdapter() {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
