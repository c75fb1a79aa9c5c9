/*
 * A three-way segmented control built from three TextViews inflated from a layout, with one shown
 * selected at a time. A tap on an unselected button, or a call to setState, updates the state
 * field, and the select helpers mark that button selected and the others not, recoloring each
 * through updateTextColor. requestLayout is overridden to reapply the stored state, so every
 * layout pass reasserts the selection. Taps also notify an optional delegate held through a weak
 * reference.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class SwitcherView extends LinearLayout
{
    public enum State
    {
        LeftButtonSelected, CenterButtonSelected, RightButtonSelected
    }

    public interface Delegate
    {
        void leftButtonSelected();

        void centerButtonSelected();

        void rightButtonSelected();
    }

    private static final String TAG = SwitcherView.class.getSimpleName();
    /**
     * Used for any disabled button regardless of selection; enabled buttons show white when
     * selected and textColor otherwise.
     */
    private static final int disabledTextColor = ContextCompat.getColor(AppContextHolder.context, R.color.text_light_gray_color);

    private int textColor = ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color);
    private TextView leftButton, rightButton, centerButton;
    /**
     * Starts out holding null, so delegate.get() can be called before setDelegate. The weak
     * reference does not keep the delegate alive: the caller must hold its own reference, or
     * callbacks stop without notice.
     */
    private WeakReference<Delegate> delegate = new WeakReference<Delegate>(null);
    /**
     * Field initializers run only after the LinearLayout constructor returns, so this is still
     * null in any requestLayout call made from inside that constructor.
     */
    private State state = State.LeftButtonSelected;

    // Constructors
    public SwitcherView(Context context)
    {
        super(context);
        init();
    }

    public SwitcherView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SwitcherView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    // Init
    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated children directly to this layout, which the findViewById calls in
        // the setup methods depend on.
        inflater.inflate(R.layout.switcher_view, this, true);

        setupLeftButton();
        setupCenterButton();
        setupRightButton();

        // The setup methods have run by now, so this call applies the default LeftButtonSelected
        // state to the buttons just found.
        requestLayout();
    }

    private void setupLeftButton()
    {
        leftButton = (TextView) findViewById(R.id.switcher_view_left_button);
        leftButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        leftButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap on the button that is already selected does nothing, so the delegate hears
                // only about changes; it is called last, after the new selection is shown.
                if (leftButton == null || !leftButton.isSelected()) {
                    state = State.LeftButtonSelected;
                    selectLeftButton();
                    if (delegate.get() != null)
                        delegate.get().leftButtonSelected();
                }
            }
        });
    }

    private void setupCenterButton()
    {
        centerButton = (TextView) findViewById(R.id.switcher_view_center_button);
        centerButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        centerButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (centerButton == null || !centerButton.isSelected()) {
                    state = State.CenterButtonSelected;
                    selectCenterButton();
                    if (delegate.get() != null)
                        delegate.get().centerButtonSelected();
                }
            }
        });
    }

    private void setupRightButton()
    {
        rightButton = (TextView) findViewById(R.id.switcher_view_right_button);
        rightButton.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        rightButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (rightButton == null || !rightButton.isSelected()) {
                    state = State.RightButtonSelected;
                    selectRightButton();
                    if (delegate.get() != null)
                        delegate.get().rightButtonSelected();
                }
            }
        });
    }

    // Public
    @Override
    public void requestLayout()
    {
        super.requestLayout();
        // The null checks here and in the select helpers cover calls made during construction,
        // before state and the buttons exist. A state whose button is disabled is kept, but the
        // display does not change, since the helpers act only on an enabled target.
        if (state != null) {
            switch (state) {
                case LeftButtonSelected:
                    selectLeftButton();
                    break;
                case CenterButtonSelected:
                    selectCenterButton();
                    break;
                case RightButtonSelected:
                    selectRightButton();
                    break;
            }
        }
    }

    // Setters
    public void setDelegate(Delegate aDelegate)
    {
        delegate = new WeakReference<Delegate>(aDelegate);
    }

    public void setCenterButtonVisivility(int visibility)
    {
        centerButton.setVisibility(visibility);
    }

    public void setLeftButtonVisibility(int visibility)
    {
        leftButton.setVisibility(visibility);
    }

    public void setRightButtonVisibility(int visibility)
    {
        rightButton.setVisibility(visibility);
    }


    public void setLeftButtonEnabled(boolean enabled)
    {
        leftButton.setEnabled(enabled);
        // The button is recolored at once, but the selection does not move: disabling the selected
        // button leaves it selected and drawn in the disabled color.
        updateTextColor(leftButton);
    }

    public void setCenterButtonEnabled(boolean enabled)
    {
        centerButton.setEnabled(enabled);
        updateTextColor(centerButton);
    }

    public void setRightButtonEnabled(boolean enabled)
    {
        rightButton.setEnabled(enabled);
        updateTextColor(rightButton);
    }

    public void disableButtonClicks()
    {
        // The selected button stays clickable; its taps are ignored anyway by the isSelected check
        // in its listener.
        if (!leftButton.isSelected())
            leftButton.setClickable(false);
        if (!centerButton.isSelected())
            centerButton.setClickable(false);
        if (!rightButton.isSelected())
            rightButton.setClickable(false);
    }

    public void enableButtonClicks()
    {
        if (!leftButton.isSelected())
            leftButton.setClickable(true);
        if (!centerButton.isSelected())
            centerButton.setClickable(true);
        if (!rightButton.isSelected())
            rightButton.setClickable(true);
    }

    private void updateTextColor(TextView button)
    {
        // Disabled takes precedence over selected: a selected, disabled button is drawn in
        // disabledTextColor, not white.
        if (button.isEnabled()) {
            if (button.isSelected())
                button.setTextColor(Color.WHITE);
            else
                button.setTextColor(textColor);
        } else {
            button.setTextColor(disabledTextColor);
        }
    }

    public void setTypeface(Typeface typeFace)
    {
        leftButton.setTypeface(typeFace);
        centerButton.setTypeface(typeFace);
        rightButton.setTypeface(typeFace);
    }

    public void setTextColor(int color)
    {
        // Stored for later updateTextColor calls and applied at once to all three buttons, the
        // selected one included, which keeps this color until its next recolor.
        textColor = color;
        leftButton.setTextColor(textColor);
        centerButton.setTextColor(textColor);
        rightButton.setTextColor(textColor);
    }

    public void setTextSize(int textSizeDp)
    {
        // The size is interpreted in dp through COMPLEX_UNIT_DIP, so it scales with screen
        // density.
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        centerButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
    }

    public void setLeftButtonText(String text)
    {
        leftButton.setText(text);
    }

    public void setCenterButtonText(String text)
    {
        centerButton.setText(text);
    }

    public void setRightButtonText(String text)
    {
        rightButton.setText(text);
    }

    public void setState(State aState)
    {
        // state is non-null from construction, so equals is safe. Passing null stores null:
        // getState then reports LeftButtonSelected and requestLayout applies no selection. Taps
        // also move state.
        if (!state.equals(aState)) {
            state = aState;
            requestLayout();
        }
    }

    public State getState()
    {
        return state != null ? state : State.LeftButtonSelected;
    }

    // Private
    private void selectLeftButton()
    {
        // Does nothing while any button is still unassigned, or when the left button is disabled,
        // which leaves the previous selection on screen.
        if (leftButton != null && rightButton != null && centerButton != null) {
            if (leftButton.isEnabled()) {
                leftButton.setSelected(true);
                updateTextColor(leftButton);

                centerButton.setSelected(false);
                updateTextColor(centerButton);

                rightButton.setSelected(false);
                updateTextColor(rightButton);
            }
        }
    }

    private void selectRightButton()
    {
        if (leftButton != null && rightButton != null && centerButton != null) {
            if (rightButton.isEnabled()) {
                leftButton.setSelected(false);
                updateTextColor(leftButton);

                centerButton.setSelected(false);
                updateTextColor(centerButton);

                rightButton.setSelected(true);
                updateTextColor(rightButton);
            }
        }
    }

    private void selectCenterButton()
    {
        if (leftButton != null && rightButton != null && centerButton != null) {
            if (centerButton.isEnabled()) {
                leftButton.setSelected(false);
                updateTextColor(leftButton);

                centerButton.setSelected(true);
                updateTextColor(centerButton);

                rightButton.setSelected(false);
                updateTextColor(rightButton);
            }
        }
    }
}
