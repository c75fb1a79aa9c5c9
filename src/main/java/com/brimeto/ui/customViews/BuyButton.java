/*
 * Lays out a small icon and a text label side by side, centred inside this view, and switches them
 * between several looks: buy, preorder, coming soon, details, details with margins, and the look
 * that `init` sets. Each state method sets the icon's visibility, the label text and size, the
 * view's horizontal padding and the label's margins. The children duplicate the parent's state, so
 * their selector drawable and colour list follow this view's pressed or selected state. The state
 * methods rely on `initViews` having built `iconView` and `label`, which every constructor does.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

public class BuyButton extends BaseCustomView {

    ImageView iconView;
    private TextView label;
    /**
     * A single params object shared by the label and every state method. The state methods change
     * its margins and then pass it back to the label so the change takes effect. The third
     * argument is the LinearLayout weight.
     */
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            17.0F
    );

    /**
     * Computed once per instance. The default horizontal padding goes with the icon-and-text and
     * `init` looks, the compact one with the other text-only states, and the vertical padding is
     * used in all of them.
     */
    int paddingDefault = CoreUtils.dpToPx(8.0);
    int paddingCompact = CoreUtils.dpToPx(2.0);
    int paddingVertical = CoreUtils.dpToPx(5.0);

    public BuyButton(Context context) {
        super(context);
        initViews();
    }

    public BuyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BuyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The padding is set on this view itself, outside the row. Adding the icon before the label
     * puts it on the left.
     */
    private void initViews() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        this.setPadding(paddingDefault, paddingVertical, paddingDefault, paddingVertical);

        LinearLayout linearLayout = new LinearLayout(AppContextHolder.context);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(createIconView());
        linearLayout.addView(createLabel());
        // Without this, the row would not pass this view's state on to its children, so the
        // selectors below would never change.
        linearLayout.setDuplicateParentStateEnabled(true);
        this.addView(linearLayout);
    }

    private ImageView createIconView() {
        int imageSize = CoreUtils.dpToPx(20.0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                imageSize,
                imageSize,
                17.0F
        );
        iconView = new ImageView(AppContextHolder.context);
        iconView.setLayoutParams(layoutParams);
        iconView.setImageDrawable(
                android.support.v4.content.ContextCompat.getDrawable(
                        AppContextHolder.context, R.drawable.buy_button_icon_selector
                )
        );
        iconView.setDuplicateParentStateEnabled(true);
        return iconView;
    }

    private TextView createLabel() {
        // 16 dip on tablets and 13 otherwise; the state methods reuse the same rule, except
        // `init`.
        int textSize = (CoreUtils.isTablet()) ? 16 : 13;
        // The 4 dip left margin separates the text from the icon. States that hide the icon clear
        // it.
        labelParams.setMargins(CoreUtils.dpToPx(4.0), 0, 0, 0);
        label = new TextView(AppContextHolder.context);
        label.setLayoutParams(labelParams);
        label.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        label.setTextColor(
                android.support.v4.content.ContextCompat.getColorStateList(
                        AppContextHolder.context, R.color.basket_button_text_selector
                )
        );
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        label.setDuplicateParentStateEnabled(true);
        label.setText("Купить");
        return label;
    }

    /**
     * Does nothing while `label` is null. The next state method overwrites the size.
     */
    public void setTextSize(int size) {
        if (label != null)
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * Hides the icon and shows the `Нет в наличии` text at a fixed 11 dip on every device. It
     * keeps the default padding but drops the icon gap.
     */
    public void init() {
        iconView.setVisibility(GONE);
        label.setText("Нет в наличии");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        this.setPadding(paddingDefault, paddingVertical, paddingDefault, paddingVertical);
        labelParams.setMargins(0, 0, 0, 0);
        // Reassigning the params makes the label lay out again with the cleared margins.
        label.setLayoutParams(labelParams);
    }

    public void setPreorderState() {
        iconView.setVisibility(GONE);
        label.setText("Предзаказать");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (CoreUtils.isTablet()) ? 16 : 13);
        // Compact padding, because no icon shares the width here.
        this.setPadding(paddingCompact, paddingVertical, paddingCompact, paddingVertical);
        labelParams.setMargins(0, 0, 0, 0);
        label.setLayoutParams(labelParams);
    }

    public void setComingSoonState() {
        iconView.setVisibility(GONE);
        label.setText("Скоро в продаже");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (CoreUtils.isTablet()) ? 16 : 13);
        this.setPadding(paddingCompact, paddingVertical, paddingCompact, paddingVertical);
        labelParams.setMargins(0, 0, 0, 0);
        label.setLayoutParams(labelParams);
    }

    public void setBuyState() {
        iconView.setVisibility(VISIBLE);
        label.setText("Купить");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (CoreUtils.isTablet()) ? 16 : 13);
        this.setPadding(paddingDefault, paddingVertical, paddingDefault, paddingVertical);
        // Restores the icon gap that the other states set to zero.
        labelParams.setMargins(CoreUtils.dpToPx(4.0), 0, 0, 0);
        label.setLayoutParams(labelParams);
    }

    public void setDetailsState() {
        iconView.setVisibility(GONE);
        label.setText("Подробнее");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (CoreUtils.isTablet()) ? 16 : 13);
        this.setPadding(paddingCompact, paddingVertical, paddingCompact, paddingVertical);
        labelParams.setMargins(0, 0, 0, 0);
        label.setLayoutParams(labelParams);
    }

    public void setDetailsWithMarginState() {
        iconView.setVisibility(GONE);
        label.setText("Подробнее");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (CoreUtils.isTablet()) ? 16 : 13);
        this.setPadding(paddingCompact, paddingVertical, paddingCompact, paddingVertical);
        // Unlike `setDetailsState`, this keeps 4 dip on both sides of the text.
        labelParams.setMargins(CoreUtils.dpToPx(4.0), 0, CoreUtils.dpToPx(4.0), 0);
        label.setLayoutParams(labelParams);
    }

}
