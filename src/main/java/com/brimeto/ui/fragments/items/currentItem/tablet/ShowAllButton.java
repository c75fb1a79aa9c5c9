/*
 * A FrameLayout button that inflates its own layout into itself, gives its label the regular font,
 * and on tablets adds a small chevron image fixed to the right edge. Every constructor calls init
 * right after super, so the label and the chevron exist before any caller can reach setButtonText.
 */
package com.brimeto.ui.fragments.items.currentItem.tablet;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVGImageView;
import com.brimeto.R;
import com.brimeto.AppContextHolder;
import com.brimeto.core.FontManager;
import com.brimeto.core.CoreUtils;

public class ShowAllButton extends FrameLayout {

    /**
     * Label taken from the inflated layout in init; setButtonText writes to it, so it has to be
     * set before any text can be shown.
     */
    private TextView textView;

    public ShowAllButton(final Context context) {
        super(context);
        init();
    }

    public ShowAllButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowAllButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument FrameLayout constructor only exists from API 21, and the annotation marks
     * this overload as needing that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowAllButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating with attachToRoot set to true makes the layout's views children of this
        // FrameLayout, which is why the findViewById below finds the label on this view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.show_all_button, this, true);
        textView = (TextView) findViewById(R.id.button_text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));


        // On tablets only, the chevron is added after the inflated content, so it becomes the last
        // child and is drawn above it.
        if (CoreUtils.isTablet()) {
            // The image view is built on the application context held by AppContextHolder, not on
            // the context passed to the constructor.
            SVGImageView arrowImage = new SVGImageView(AppContextHolder.context);
            arrowImage.setImageAsset("images/chevron.svgz");
            arrowImage.setId(CoreUtils.nextCounter());
            arrowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The chevron gets a 10 by 16 dp box, and FIT_CENTER scales the vector image to fit
            // inside it without changing its aspect ratio.
            LayoutParams iconImageParameters = new LayoutParams(CoreUtils.dpToPx(10.0), CoreUtils.dpToPx(16.0));
            iconImageParameters.topMargin = CoreUtils.dpToPx(0.0);
            iconImageParameters.rightMargin = CoreUtils.dpToPx(8.0);
            iconImageParameters.leftMargin = CoreUtils.dpToPx(7.0);
            // Right and vertically centred gravity pins the chevron to the middle of the right
            // edge, with the 8 dp right margin keeping it off the border.
            iconImageParameters.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            arrowImage.setLayoutParams(iconImageParameters);
            addView(arrowImage);
        }
    }

    /**
     * Replaces the label text.
     */
    public void setButtonText(final String text) {
        textView.setText(text);
    }
}
