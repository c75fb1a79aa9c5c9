/*
 * A frame that shows either a text label or a pink indeterminate progress spinner in the same
 * place. setShowingMode decides which one is visible, and setText changes the label even while it
 * is hidden.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.FontManager;

public class TextWithProgressBarView extends FrameLayout {

    private TextView textView;
    private ProgressBar progressBar;

    /**
     * The field records the last mode set. Until setShowingMode is called, visibility comes from
     * the layout itself.
     */
    private TextShowingMode showingMode = TextShowingMode.TEXT;

    public TextWithProgressBarView(Context context) {
        super(context);
        initViews();
    }

    public TextWithProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextWithProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public enum TextShowingMode {
        TEXT, PROGRESS_BAR
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.text_with_progressbar_view, this, true);
        textView = (TextView) findViewById(R.id.text_with_progressbar_text);
        textView.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        progressBar = (ProgressBar) findViewById(R.id.payment_type_view_progress_icon);

        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        // SRC_IN paints the pink color over the spinner's own pixels and keeps their transparency,
        // so only the shape is recolored.
        indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(AppContextHolder.context, R.color.standard_pink_color),
                PorterDuff.Mode.SRC_IN);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setShowingMode(TextShowingMode showingMode) {
        this.showingMode = showingMode;
        // Any mode other than TEXT, including null, shows the spinner. INVISIBLE keeps the hidden
        // view measured, so switching modes does not resize the frame.
        if (showingMode == TextShowingMode.TEXT) {
            textView.setVisibility(VISIBLE);
            progressBar.setVisibility(INVISIBLE);
        } else {
            textView.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        }
    }

}
