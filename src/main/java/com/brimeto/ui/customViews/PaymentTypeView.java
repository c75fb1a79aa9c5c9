/*
 * A selectable payment-option row that inflates its own layout of title, discount label, check
 * icon, spinner and annotation text, and fills them from XML attributes. The constructor styles
 * the child views, applies the attributes and then always leaves a State set, so getState does not
 * return null after construction. setState alone decides whether the check icon, spinner and
 * annotation are shown. The title, discount and annotation setters change text, except that
 * clearing the discount or passing an empty annotation also hides that view.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;

public class PaymentTypeView extends FrameLayout {

    /**
     * Each value carries the integer code used by the XML initial-state attribute, so a layout
     * value of 2 selects SELECTED.
     */
    public static enum State {
        UNSELECTED(0), IN_PROGRESS(1), SELECTED(2);

        int code;

        State(int code) {
            this.code = code;
        }

        /**
         * Scans all values for a matching code; an unknown code such as 7 falls back to UNSELECTED
         * instead of failing, so this never returns null.
         */
        static private State fromCode(int code) {
            for (State state : State.values()) {
                if (state.code == code) return state;
            }
            return UNSELECTED;
        }
    }

    private final TextView titleView;
    private final TextView discountLabel;
    private final ImageView checkedIcon;
    private final ProgressBar progressIcon;
    private final TextView annotationView;

    private State state;

    public PaymentTypeView(Context context) {
        this(context, null);
    }

    public PaymentTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children to this FrameLayout, so the findViewById
        // calls below search this view's own children and must run after this line.
        inflater.inflate(R.layout.payment_type_view, this, true);

        titleView = (TextView) findViewById(R.id.payment_type_view_title);
        titleView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        discountLabel = (TextView) findViewById(R.id.payment_type_view_discount_label);
        discountLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

        checkedIcon = (ImageView) findViewById(R.id.payment_type_view_checked_icon);

        progressIcon = (ProgressBar) findViewById(R.id.payment_type_view_progress_icon);
        // SRC_IN keeps the spinner drawable's shape but replaces its color with the pink resource
        // color.
        progressIcon.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color), PorterDuff.Mode.SRC_IN);

        annotationView = (TextView) findViewById(R.id.payment_type_view_annotation_text);
        annotationView.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));

        // Values are resolved from the XML attributes first and then from defStyle; the array must
        // be recycled, which the finally block does even if reading fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaymentTypeView, defStyle, 0);
        try {
            // attribute indices: 0 annotation, 1 discount text, 2 has discount, 3 initial state, 4 title
            String title = typedArray.getString(4);
            // A missing or empty title keeps whatever text the inflated layout already holds.
            if (title != null && !title.equals(""))
                titleView.setText(title);

            String annotationText = typedArray.getString(0);
            if (annotationText != null && !annotationText.equals(""))
                annotationView.setText(annotationText);

            // The discount text is read only when the flag is true; otherwise the label keeps its
            // layout-defined text and visibility.
            boolean hasDiscount = typedArray.getBoolean(2, false);
            if (hasDiscount) {
                String discount = typedArray.getString(1);
                setDiscountLabel(discount);
            }

            // A missing attribute yields code 0, that is UNSELECTED.
            int stateCode = typedArray.getInt(3, State.UNSELECTED.code);
            State s = State.fromCode(stateCode);
            if (s != null)
                setState(s);

        } finally {
            typedArray.recycle();

            // Runs after recycling so the view always ends construction with a state and matching
            // icon visibility.
            if (this.state == null)
                setState(State.UNSELECTED);
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
        invalidate();
    }

    /**
     * Makes the label visible regardless of the text passed.
     */
    public void setDiscountLabel(String discount) {
        this.discountLabel.setText(discount);
        this.discountLabel.setVisibility(View.VISIBLE);
        invalidate();
    }

    public void clearDiscountLabel() {
        this.discountLabel.setText("");
        this.discountLabel.setVisibility(View.GONE);
        invalidate();
    }

    /**
     * Null or empty text hides the view, but non-empty text leaves visibility as the last setState
     * set it, so the annotation stays hidden while UNSELECTED.
     */
    public void setAnnotation(String annotation) {
        if (annotation == null || annotation.equals(""))
        {
            this.annotationView.setText("");
            this.annotationView.setVisibility(View.GONE);
        }
        else
        {
            this.annotationView.setText(annotation);
        }

        invalidate();
    }

    /**
     * The argument must not be null, because switching on a null enum throws NullPointerException
     * after the field has been assigned.
     */
    public void setState(State state) {

        this.state = state;

        // Title and discount are untouched; only the check icon, spinner and annotation change.
        switch (state) {
            case UNSELECTED:
                checkedIcon.setVisibility(View.GONE);
                progressIcon.setVisibility(View.GONE);
                annotationView.setVisibility(View.GONE);
                break;

            // The spinner and the check icon are never visible together: IN_PROGRESS shows the
            // spinner, SELECTED shows the check, UNSELECTED hides both.
            case IN_PROGRESS:
                checkedIcon.setVisibility(View.GONE);
                progressIcon.setVisibility(View.VISIBLE);
                annotationView.setVisibility(View.VISIBLE);
                break;

            case SELECTED:
                progressIcon.setVisibility(View.GONE);
                checkedIcon.setVisibility(View.VISIBLE);
                annotationView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public State getState() {
        return state;
    }
}
