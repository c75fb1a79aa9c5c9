/*
 * Shows a dismissible hint banner with an icon, a text label and a close button. setAnotationMode
 * chooses the text, the icon and the background for one of three modes. A click on the close
 * button calls the listener method that matches the current mode. The listener is held only
 * through a weak reference, and the click handler is set up again each time the view is attached,
 * because detaching clears it.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class AnotationBasketContainer extends FrameLayout {

    /**
     * Selects both the banner's content and the callback that a close click calls.
     */
    public enum AnotationMode {
        SWIPE_ANOTATION,
        DIGITAL_ANOTAITION,
        COUPON_ANOTATION,
    }

    public interface AnotationActionListener {
        void onSwipeClose();
        void onDigitalClose();
        void onCouponClose();
    }

    private ImageView swipeIcon;
    private TextView anotationLabel;

    private ImageView closeButton;

    /**
     * Read at click time, so a mode change takes effect on the next close click without
     * registering the handler again.
     */
    private AnotationMode anotationMode;

    /**
     * Weak, so the banner does not keep its listener alive. It starts empty, so get() returns null
     * and a click does nothing until a listener is set or after it has been collected.
     */
    private WeakReference<AnotationActionListener> delegate = new WeakReference<>(null);

    public AnotationBasketContainer(Context context) {
        super(context);
        initViews();
    }

    public AnotationBasketContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AnotationBasketContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.anotation_basket_container, this, true);

        findSwipeIcon();
        findLabel();
        setupCloseButton();

        // Sets the field only. No text, icon or background is applied until setAnotationMode is
        // called.
        anotationMode = AnotationMode.SWIPE_ANOTATION;
    }

    public void setDelegate(AnotationActionListener listener) {
        delegate = new WeakReference<>(listener);
    }

    /**
     * Only the swipe mode runs resizeSwipeIcon. The strings come from the application-wide context
     * in AppContextHolder, not from the view's own context.
     */
    public void setAnotationMode(AnotationMode anotationMode) {
        this.anotationMode = anotationMode;
        switch (anotationMode) {
            case DIGITAL_ANOTAITION:
                setTextForAnotation(AppContextHolder.context.getResources().getString(R.string.digital_anotation_text));
                setImageForAnotation(R.drawable.anotation_info_icon);
                setBackgroundForThisView(R.drawable.anotation_background);
                break;

            case SWIPE_ANOTATION:
                setTextForAnotation(AppContextHolder.context.getResources().getString(R.string.swipe_anotation_text));
                setImageForAnotation(R.drawable.swipe_event_icon_updated);
                setBackgroundForThisView(R.drawable.anotation_background);
                resizeSwipeIcon();
                break;

            case COUPON_ANOTATION:
                setTextForAnotation(AppContextHolder.context.getResources().getString(R.string.coupon_anotation_text));
                setImageForAnotation(R.drawable.anotation_info_icon);
                setBackgroundForThisView(R.drawable.background_coupon_anotation);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Installs the close listener again, because onDetachedFromWindow clears it. Without this,
        // a banner that is detached and attached again would ignore clicks.
        setupCloseButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The close listener is installed in the constructor and on attach, and this clears it.
        closeButton.setOnClickListener(null);
    }

    private void findSwipeIcon() {
        swipeIcon = (ImageView) findViewById(R.id.anotation_container_swipe_annotation_icon);
    }

    private void findLabel() {
        anotationLabel = (TextView) findViewById(R.id.anotation_container_swipe_annotation_label);
        anotationLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    /**
     * Looks up the button each time and replaces any earlier listener, so calling it from both
     * initViews and onAttachedToWindow does no harm.
     */
    private void setupCloseButton() {
        closeButton = (ImageView) findViewById(R.id.anotation_container_close_panel_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (anotationMode) {
                    case DIGITAL_ANOTAITION:
                        if (delegate.get() != null) {
                            delegate.get().onDigitalClose();
                        }
                        break;

                    case SWIPE_ANOTATION:
                        if (delegate.get() != null) {
                            delegate.get().onSwipeClose();
                        }
                        break;
                    case COUPON_ANOTATION:
                        if (delegate.get() != null) {
                            delegate.get().onCouponClose();
                        }
                        break;
                }
            }
        });
    }

    private void setTextForAnotation(String text) {
        anotationLabel.setText(text);
    }

    private void setImageForAnotation(int res) {
        swipeIcon.setImageResource(res);
    }

    /**
     * Casts to FrameLayout.LayoutParams, so the icon and the label must be direct children of a
     * FrameLayout in the inflated layout. On tablets the label also gets an 8dp top margin.
     */
    private void resizeSwipeIcon() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) swipeIcon.getLayoutParams();
        params.topMargin = CoreUtils.dpToPx(13.0);
        params.width = CoreUtils.dpToPx(23.0);
        params.height = CoreUtils.dpToPx(23.0);
        swipeIcon.requestLayout();

        if (CoreUtils.isTablet()) {
            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) anotationLabel.getLayoutParams();
            lparams.topMargin = CoreUtils.dpToPx(8.0);
            anotationLabel.requestLayout();
        }
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundForThisView(int res) {
        // API 16 and later use setBackground, and older versions use setBackgroundDrawable. In
        // both cases the current background is cleared before the new resource is set.
        if (Build.VERSION.SDK_INT >= 16) {
            super.setBackground(null);

            setBackgroundResource(res);
        } else {
            super.setBackgroundDrawable(null);

            setBackgroundResource(res);
        }


    }
}
