/*
 * A three-step checkout progress indicator. init inflates the layout and wires each step's icon
 * and label to a StepClickListener. A click only reports its step number to the weakly held
 * delegate; it does not move the indicator. The owner must call setStep itself, and that call sets
 * every icon's enabled and selected state from the step passed in.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.R;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;

public class CheckoutStepIndicator extends FrameLayout {
    /**
     * Receives the 1-based step number when a step's icon or label is tapped.
     */
    public interface StepSelectionDelegate {
        void onStepSelected(int step);
    }

    /**
     * Held weakly, so the indicator does not keep the delegate alive. Once the delegate is
     * collected, or before setDelegate is called, clicks are ignored.
     */
    private WeakReference<StepSelectionDelegate> delegate = new WeakReference<>(null);
    private ImageView step1Icon;
    private ImageView step2Icon;
    private ImageView step3Icon;
    /**
     * The current step, kept in the range 1 to 3 by setStep and returned by getStep.
     */
    private int step = 1;
    private LinearLayout mainContainer;

    public  CheckoutStepIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The one- and two-argument constructors chain into the three-argument one, so init runs
     * exactly once per construction.
     */
    public CheckoutStepIndicator(Context context) {
        this(context, null);
    }

    public CheckoutStepIndicator(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    /**
     * Inflation must come before the bind methods, because they look up views inside the inflated
     * layout. The setStep(1) call at the end gives the icons their initial state.
     */
    public void init(){
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as a child of this FrameLayout.
        inflater.inflate(R.layout.checkout_step_indicator_view, this, true);
        mainContainer = findViewById(R.id.checkout_step_indicator_main_container);
        bindStep1();
        bindStep2();
        bindStep3();
        setStep(1);
    }

    /**
     * The icon and the label both get a listener for the same step, so tapping either reports step
     * 1.
     */
    private void bindStep1(){
        step1Icon = findViewById(R.id.checkout_step_indicator_step_1_icon);
        final TextView stepLabel = findViewById(R.id.checkout_step_indicator_step_1_label);
        stepLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        step1Icon.setOnClickListener(new StepClickListener(1));
        stepLabel.setOnClickListener(new StepClickListener(1));
    }

    private void bindStep2(){
        step2Icon = findViewById(R.id.checkout_step_indicator_step_2_icon);
        final TextView stepLabel = findViewById(R.id.checkout_step_indicator_step_2_label);
        stepLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        step2Icon.setOnClickListener(new StepClickListener(2));
        stepLabel.setOnClickListener(new StepClickListener(2));
    }

    private void bindStep3(){
        step3Icon = findViewById(R.id.checkout_step_indicator_step_3_icon);
        final TextView stepLabel = findViewById(R.id.checkout_step_indicator_step_3_label);
        stepLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        step3Icon.setOnClickListener(new StepClickListener(3));
        stepLabel.setOnClickListener(new StepClickListener(3));
    }

    /**
     * A null delegate is allowed and simply turns clicks into no-ops.
     */
    public void setDelegate(final StepSelectionDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Out-of-range values throw before any state changes. The step is stored before the icon
     * states are applied. Steps before the current one become enabled and selected, the current
     * step is enabled but unselected, and later steps are disabled. For example, setStep(2) gives
     * icon 1 enabled and selected, icon 2 enabled only, and icon 3 disabled.
     */
    public void setStep(int step) throws IllegalArgumentException {
        if (step < 1 || step > 3)
            throw new IllegalArgumentException("Устанавливаемый этап должен быть в диапазоне от 1 до 3");

        this.step = step;
        switch (step){
            case 1  :
                step1Icon.setEnabled(true);
                step1Icon.setSelected(false);
                step2Icon.setEnabled(false);
                step2Icon.setSelected(false);
                step3Icon.setEnabled(false);
                step3Icon.setSelected(false);
                break;
            case 2  :
                step1Icon.setEnabled(true);
                step1Icon.setSelected(true);
                step2Icon.setEnabled(true);
                step2Icon.setSelected(false);
                step3Icon.setEnabled(false);
                step3Icon.setSelected(false);
                break;
            case 3  :
                step1Icon.setEnabled(true);
                step1Icon.setSelected(true);
                step2Icon.setEnabled(true);
                step2Icon.setSelected(true);
                step3Icon.setEnabled(true);
                step3Icon.setSelected(false);
                break;
            default :
                break;
        }
    }

    /**
     * Each instance keeps the fixed step number it was created with and forwards it to whatever
     * delegate is set when the click happens.
     */
    private class StepClickListener implements OnClickListener{
        private int step;

        public StepClickListener(int step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            // The reference is read twice, so the delegate could be collected between the null
            // check and the call.
            if (delegate.get() != null)
                delegate.get().onStepSelected(step);
        }
    }

    public int getStep(){
        return step;
    }

    /**
     * Replaces the main container's background with the drawable named in the call. It only works
     * after init has found mainContainer.
     */
    public void applyContainerBackground(){
        mainContainer.setBackgroundResource(R.drawable.white_background_with_gray_stroke);
    }
}
