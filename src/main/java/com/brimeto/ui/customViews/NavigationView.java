/*
 * Implements the app's shared toolbar with five optional slot views: two left, centre, second
 * right and right. It animates between a large and a small height. shrink and enlarge animate the
 * "viewHeight" property, whose setter does not resize the view. Instead it posts notification 3
 * with the new height through NotificationCenter. The inner ResizeHandler observes that
 * notification and applies the height, so other observers of the same id can follow every
 * animation frame. The most recently constructed instance is exposed through a static getter.
 * Detaching from the window removes all slots and unregisters the handler.
 */
package com.brimeto.ui.customViews;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.notificationObjects.NavigationViewResizeNotificationData;

import java.util.HashMap;

public class NavigationView extends Toolbar {

    private final static String TAG =  NavigationView.class.getSimpleName();
    private final static TimeInterpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Read once when the class loads, through AppContextHolder.context, so that context must be
     * set before anything first touches this class; the dimension is truncated to whole pixels.
     */
    public final static int SMALL_HEIGHT = (int)AppContextHolder.context.getResources().getDimension(R.dimen.navigation_view_small_size_phone);
    public final static int LARGE_HEIGHT = (int)AppContextHolder.context.getResources().getDimension(R.dimen.navigation_view_large_size_phone);

    /**
     * Overwritten by init, so getInstance returns whichever NavigationView was constructed last,
     * or null before any exists.
     */
    private static NavigationView instance;
    private ResizeHandler resizeHandler;

    private View leftItem, secondLeftItem, centerItem, secondRightItem, rightItem;
    /**
     * Starts true and is flipped by shrink and enlarge when their animation starts, not when it
     * ends.
     */
    private boolean enlarged = true;
    /**
     * The height the current or last animation is heading for; 0 until the first shrink or
     * enlarge, which lets either run first.
     */
    private int targetHeight;
    /**
     * Set by the animator listeners, so it is false between anim.start and the start callback;
     * targetHeight is what blocks a second call in that window.
     */
    private boolean animating;
    private Paint paint;

    // region Lifecycle

    public NavigationView(Context context) {
        super(context);
        init();
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // endregion

    // region Initialisation

    public static NavigationView getInstance() {
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private void init() {
        instance = this;
        // Default LayoutTransition animates slot views as they are added, removed or change
        // visibility.
        LayoutTransition layoutTransition = new LayoutTransition();
        this.setLayoutTransition(layoutTransition);
        this.setBackgroundColor(Color.WHITE);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the bar expands it again after a shrink.
                NavigationView.this.enlarge();
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));
        resizeHandler = new ResizeHandler();
        // Id 3 is the resize notification that setViewHeight posts; the handler applies those
        // heights to this view.
        NotificationCenter.getInstance().addObserver(resizeHandler, 3);
    }
    // endregion

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the 1dp bottom separator line lies on top of any slot view
        // that reaches the bottom edge.
        canvas.drawRect(0, getMeasuredHeight() - CoreUtils.dpToPx(1.0), getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    // region hide/show action

    public void shrink() {
        // The layout height must be an explicit pixel size above SMALL_HEIGHT; WRAP_CONTENT (-2)
        // and MATCH_PARENT (-1) never pass, so such a bar never shrinks.
        if (getLayoutParams().height > SMALL_HEIGHT && !animating && targetHeight != SMALL_HEIGHT) {
            targetHeight = SMALL_HEIGHT;
            // ObjectAnimator drives setViewHeight by reflection on the "viewHeight" name, starting
            // from the measured rather than the layout-param height.
            ValueAnimator anim = ObjectAnimator.ofInt(this, "viewHeight", new int[]{getMeasuredHeight(),SMALL_HEIGHT});
            anim.setInterpolator(INTERPOLATOR);
            anim.setDuration(getResources().getInteger(R.integer.shrink_animation_duration));
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();
            // Side items become INVISIBLE rather than GONE, so they keep their space; the centre
            // item stays visible on the small bar.
            if(leftItem != null) leftItem.setVisibility(View.INVISIBLE);
            if(secondLeftItem != null) secondLeftItem.setVisibility(View.INVISIBLE);
            if(rightItem != null) rightItem.setVisibility(View.INVISIBLE);
            if(secondRightItem != null) secondRightItem.setVisibility(View.INVISIBLE);
            enlarged = false;
        }
    }

    public int getViewHeight() {
        // Returns the layout-param height, which ResizeHandler updates on each frame, so it may be
        // -1 or -2 before any resize.
        return getLayoutParams().height;
    }

    public void setViewHeight(int height) {
        // Does not resize this view directly; the height only changes when ResizeHandler receives
        // the notification posted below.
        NavigationViewResizeNotificationData notificationData = new NavigationViewResizeNotificationData();
        notificationData.newHeight = height;
        // Exact comparisons, so during an animation both flags are false on intermediate frames
        // and only the final frame reports enlarged or shrinked true.
        if(height == LARGE_HEIGHT) {
            notificationData.enlarged = true;
        } else {
            notificationData.enlarged = false;
        }

        if(height == SMALL_HEIGHT) {
            notificationData.shrinked = true;
        } else {
            notificationData.shrinked = false;
        }

        HashMap data = new HashMap<>();
        data.put(NotificationCenter.Keys.NOTIFICATION_DATA, notificationData);
        NotificationCenter.getInstance().postNotification(3, data);
    }

    public void enlarge() {
        // The measured-size check skips a view that has never been laid out, since the animation
        // would start from a measured height of 0.
        if((getMeasuredHeight() != 0 || getMeasuredWidth() != 0) && getLayoutParams().height < LARGE_HEIGHT && !animating && targetHeight != LARGE_HEIGHT) {
            targetHeight = LARGE_HEIGHT;
            ValueAnimator anim = ObjectAnimator.ofInt(this, "viewHeight", new int[]{getMeasuredHeight(),
                    LARGE_HEIGHT});
            anim.setDuration(getResources().getInteger(R.integer.shrink_animation_duration));
            anim.setInterpolator(INTERPOLATOR);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.start();
            if(leftItem != null) leftItem.setVisibility(View.VISIBLE);
            if(secondLeftItem != null) secondLeftItem.setVisibility(View.VISIBLE);
            if(rightItem != null) rightItem.setVisibility(View.VISIBLE);
            if(secondRightItem != null) secondRightItem.setVisibility(View.VISIBLE);
            enlarged = true;
        }
    }

    public boolean isEnlarged() {
        return enlarged;
    }

    public void setCenterItem(View centerItem) {
        // Passing the view already in the slot does nothing; passing null just removes the current
        // one.
        if(this.centerItem != null && this.centerItem == centerItem) return;
        if(this.centerItem != null) {
            this.removeView(this.centerItem);
        }
        this.centerItem = centerItem;
        if(this.centerItem != null) {

            Toolbar.LayoutParams params = null;
            // A view without layout params gets WRAP_CONTENT by MATCH_PARENT; existing params must
            // already be Toolbar.LayoutParams for the cast.
            if(this.centerItem.getLayoutParams() == null) {
                params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                this.centerItem.setLayoutParams(params);
            }
            else  {
                params = (Toolbar.LayoutParams) centerItem.getLayoutParams();
            }
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // A view may only have one parent, so it is detached from any previous container
            // before addView.
            if(centerItem.getParent() != null) {
                ((ViewGroup)centerItem.getParent()).removeView(centerItem);
            }
            try {
                addView(centerItem);
            } catch (Exception ex) {
            }
        }
    }

    public void setLeftItem(View leftItem) {
        if(this.leftItem != null && this.leftItem == leftItem) return;
        if(this.leftItem != null) {
            this.removeView(this.leftItem);
        }
        this.leftItem = leftItem;
        if(this.leftItem != null) {

            Toolbar.LayoutParams params = null;
            if(this.leftItem.getLayoutParams() == null) {
                params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                this.leftItem.setLayoutParams(params);
            }
            else  {
                params = (Toolbar.LayoutParams) leftItem.getLayoutParams();
            }
            params.gravity = Gravity.LEFT;
            if(leftItem.getParent() != null) {
                ((ViewGroup)leftItem.getParent()).removeView(leftItem);
            }
            // On tablets the left item is inserted at child index 0 so it comes before every other
            // child; on phones it is appended.
            if(CoreUtils.isTablet()) {
                try {
                    this.removeView(leftItem);
                    addView(leftItem, 0);
                } catch (Exception ignore) {
                }
            } else {
                addView(leftItem);
            }
        }
    }

    public void setSecondLeftItem(View secondLeftItem) {
        if(this.secondLeftItem != null && this.secondLeftItem == secondLeftItem) return;
        if(this.secondLeftItem != null) {
            this.removeView(this.secondLeftItem);
        }
        this.secondLeftItem = secondLeftItem;
        if(this.secondLeftItem != null) {

            Toolbar.LayoutParams params = null;
            if(this.secondLeftItem.getLayoutParams() == null) {
                params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                this.secondLeftItem.setLayoutParams(params);
            }
            else  {
                params = (Toolbar.LayoutParams) secondLeftItem.getLayoutParams();
            }
            params.gravity = Gravity.LEFT;
            if(secondLeftItem.getParent() != null) {
                ((ViewGroup)secondLeftItem.getParent()).removeView(secondLeftItem);
            }
            if(CoreUtils.isTablet()) {
                if(leftItem != null) {
                    this.removeView(secondLeftItem);
                    // Appended at the current end, so its position relative to leftItem depends on
                    // which setter ran first.
                    addView(secondLeftItem, this.getChildCount());
                } else {
                    addView(secondLeftItem, this.getChildCount());
                }
            } else {
                addView(secondLeftItem);
            }
        }
    }

    public void setRightItem(View rightItem) {
        if(this.rightItem != null && this.rightItem == rightItem) return;
        if(this.rightItem != null) {
            this.removeView(this.rightItem);
        }
        this.rightItem = rightItem;
        if(this.rightItem != null) {
            Toolbar.LayoutParams params = null;
            if(this.rightItem.getLayoutParams() == null) {
                params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                this.rightItem.setLayoutParams(params);
            }
            else  {
                params = (Toolbar.LayoutParams) rightItem.getLayoutParams();
            }
            params.gravity = Gravity.RIGHT;
            if(rightItem.getParent() != null) {
                ((ViewGroup)rightItem.getParent()).removeView(rightItem);
            }
            try {
                // Appended as the last child; Toolbar places right-gravity children in its own
                // order from the right edge.
                addView(rightItem, this.getChildCount());
            }catch (Exception ignore) {
            }
        }
    }

    public void slideToRight() {
        CoreUtils.logDebug(TAG,"animateNavViewToRight");

        // The centre item moves only in landscape, while the right-side items slide 270dp in
        // either orientation.
        if (centerItem != null && AppContextHolder.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            centerItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(270.0));
        }

        if (secondRightItem != null) {
            secondRightItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(270.0));
        }

        if (rightItem != null) {
            rightItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(270.0));
        }
    }

    public void slideToLeft() {
        CoreUtils.logDebug(TAG,"animateNavViewToLeft");

        // Returns all three items to translation 0 regardless of orientation, undoing
        // slideToRight.
        if (centerItem != null) {
            centerItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(0.0));
        }

        if (secondRightItem != null) {
            secondRightItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(0.0));
        }

        if (rightItem != null) {
            rightItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(0.0));
        }
    }

    public void resetCenterItemPosition() {
        if (centerItem != null) {
            centerItem
                    .animate()
                    .setDuration(400)
                    .translationX(CoreUtils.dpToPx(0.0));
        }
    }

    public void deselectBasket(){
        // Only acts when the right slot holds a BasketNavbarView; any other view is left
        // untouched.
        if(rightItem != null && rightItem instanceof BasketNavbarView) {
            ((BasketNavbarView)rightItem).setBasketButtonSelected(false);
        }
    }

    public void setSecondRightItem(View secondRightItem) {
        if(this.secondRightItem != null && this.secondRightItem == secondRightItem) return;
        if(this.secondRightItem != null) {
            this.removeView(this.secondRightItem);
        }
        this.secondRightItem = secondRightItem;
        if(this.secondRightItem != null) {
            Toolbar.LayoutParams params = null;
            if(this.secondRightItem.getLayoutParams() == null) {
                params = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                this.secondRightItem.setLayoutParams(params);
            }
            else  {
                params = (Toolbar.LayoutParams) secondRightItem.getLayoutParams();
            }
            if(secondRightItem.getParent() != null) {
                ((ViewGroup)secondRightItem.getParent()).removeView(secondRightItem);
            }
            params.gravity = Gravity.RIGHT;
            addView(secondRightItem, this.getChildCount());
        }
    }

    public void requestFocusOnItem() {
        View itemToFocus = this;

        // Focus goes to the first set slot in the order left, centre, second left, and falls back
        // to the toolbar itself.
        if (leftItem != null) {
            itemToFocus = leftItem;
        } else if (centerItem != null) {
            itemToFocus = centerItem;
        } else if (secondLeftItem != null) {
            itemToFocus = secondLeftItem;
        }

        // The target is made touch-mode focusable just long enough for requestFocus to succeed,
        // then the flag is cleared again on slot items; the toolbar keeps its own setting.
        itemToFocus.setFocusableInTouchMode(true);
        itemToFocus.requestFocus();
        if (itemToFocus != this) {
            itemToFocus.setFocusableInTouchMode(false);
        }
    }
    // endregion

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // All slot views are removed from the layout once the toolbar leaves the window, and it
        // no longer follows height changes.
        removeAllViews();
        NotificationCenter.getInstance().removeObserver(resizeHandler, 3);
        // With the fields cleared, a later setter call passing the same view will re-add it
        // instead of returning early.
        leftItem = secondLeftItem = centerItem = secondRightItem = rightItem = null;
    }

    /**
     * Runs on the thread of the Looper this Handler was created with, which is the thread that
     * constructed the view.
     */
    private class ResizeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Skipped when the view has no layout params yet, so a resize posted before attachment
            // to a parent is dropped.
            if (NavigationView.this.getLayoutParams() != null) {
                // msg.obj is expected to be the HashMap posted by setViewHeight, holding the
                // resize data under NOTIFICATION_DATA.
                HashMap<String, Object> data = (HashMap)msg.obj;
                NavigationViewResizeNotificationData notificationData = (NavigationViewResizeNotificationData) data.get(NotificationCenter.Keys.NOTIFICATION_DATA);
                NavigationView.this.getLayoutParams().height = notificationData.newHeight;
                NavigationView.this.requestLayout();
            }
        }
    }

}
