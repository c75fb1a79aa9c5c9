/*
 * Compound view for one filter row. It inflates a layout with a label, a state icon and a bottom
 * divider into itself, and offers setters for the text, the selected state and the divider.
 * Selection is held in the view's own selected state, with the icon shown only while selected.
 */
package com.brimeto.ui.fragments.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;

public class PickupFilterView extends FrameLayout {

    private TextView label;
    private ImageView stateIcon;
    private View bottomDivider;

    public PickupFilterView(Context context) {
        super(context);
        init();
    }

    public PickupFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickupFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this and true attaches the inflated layout as a child, so the bind methods below
        // can find its views with findViewById.
        inflater.inflate(R.layout.pickup_filter_view, this, true);

        bindLabel();
        bindStateIcon();
        bindBottomDivider();

        // The row starts selected, but the state icon keeps its visibility from the layout until
        // setFilterSelected is called.
        setSelected(true);
    }

    private void bindLabel() {
        label = (TextView)findViewById(R.id.pickup_filter_view_label);
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
    }

    private void bindStateIcon() {
        stateIcon = (ImageView)findViewById(R.id.pickup_filter_view_state_icon);
    }

    private void bindBottomDivider() {
        bottomDivider = findViewById(R.id.pickup_filter_view_bottom_divider);
    }

    public void setTextFilter(String filterText) {
        label.setText(filterText);
    }

    /**
     * A row that is hidden or gone counts as inactive even while selected.
     */
    public boolean isActive() {
        return isSelected() && getVisibility() == View.VISIBLE;
    }

    public void setFilterSelected(boolean isSelected) {
        if (isSelected) {
            setSelected(true);
            stateIcon.setVisibility(VISIBLE);
        }
        else {
            setSelected(false);
            stateIcon.setVisibility(GONE);
        }
    }

    public void setDividerVisible(boolean visible) {
        if (visible) {
            bottomDivider.setVisibility(VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the divider's space, so the row height does not
            // change when it is hidden.
            bottomDivider.setVisibility(INVISIBLE);
        }
    }
}
