/*
 * Renders a list of paragraphs as a bulleted TextView. setParagraphs takes each non-empty
 * paragraph, prepends optional prefix characters, converts it from HTML, and appends it after a
 * bullet. The bullet and the text each get a span for color, typeface and size. A hanging-indent
 * span over the whole text indents every wrapped line. The style and margin setters only store
 * values, which take effect the next time setParagraphs rebuilds the text.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.util.ArrayList;

public class BenefitsView extends TextView {

    private static final String TAG = BenefitsView.class.getSimpleName();

    private static final int DEFAULT_PARAGRAPH_MARGIN = CoreUtils.dpToPx(8.0);

    private int paragraphMargin = DEFAULT_PARAGRAPH_MARGIN;

    /**
     * A copy of the last list that was applied. It lets setParagraphs skip rebuilding when an
     * equal list is passed.
     */
    private ArrayList<String> paragraphs;

    // Paint information used to draw the string at the desired size
    private Typeface mainTypeface = FontManager.loadTypeface(FontManager.Font.Light);
    private Typeface bulletTypeface = FontManager.loadTypeface(FontManager.Font.Light);

    /**
     * Values in dp. CustomTypefaceSpan converts them to pixels when it applies them.
     */
    private int mainTextSize = CoreUtils.isTablet() ? 15 : 13;
    private int bulletSize = CoreUtils.isTablet() ? 15 : 13;

    private int mainTextColor = Color.BLACK;
    private int bulletColor = Color.rgb(153, 153, 153);

    // custom span which allow to change color, font, textsize
    private class CustomTypefaceSpan extends TypefaceSpan {
        public int color = Color.BLACK;
        public Typeface typeface;
        public int textSize;

        CustomTypefaceSpan() {
            super("monospace");
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setTypeface(typeface);
            if (textSize > 0) {
                ds.setTextSize(CoreUtils.dpToPx((double) textSize));
            }
            ds.setColor(color);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Color is left out here because it does not affect measurement.
            paint.setTypeface(typeface);
            if (textSize > 0) {
                paint.setTextSize(CoreUtils.dpToPx((double) textSize));
            }
        }
    }

    private CustomTypefaceSpan currentSpan;

    /**
     * Returns 0 for the first line of a paragraph and the indent for the lines that follow.
     * Because each bullet starts after a "\n", every bullet's wrapped lines are indented. It draws
     * nothing in the margin.
     */
    private class HangingIndentSpan implements LeadingMarginSpan {
        private int indent;

        HangingIndentSpan(int indent) {
            this.indent = indent;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return first ? 0 : indent;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text, int start, int length, boolean first, Layout layout) {
        }
    }

    private LeadingMarginSpan marginSpan;

    public BenefitsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTypeface();
    }

    public BenefitsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTypeface();
    }

    public BenefitsView(Context context) {
        super(context);

        initTypeface();
    }

    private void initTypeface() {
        setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
    }

    /**
     * Lists are compared element by element. An equal list does not rebuild the text, even if the
     * prefixes or styles have changed. A null or empty list clears the text.
     */
    public void setParagraphs(final ArrayList<String> pParagraphs, char... prefixes) {
        if (pParagraphs == null || pParagraphs.isEmpty()) {
            paragraphs = null;
            setText("");
        } else if (paragraphs == null || !paragraphs.equals(pParagraphs)) {
            paragraphs = new ArrayList<String>(pParagraphs);
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            for (int i = 0; i < paragraphs.size(); i++) {
                String paragraph = paragraphs.get(i);

                if (paragraph != null && !paragraph.equals("")) {
                    if (prefixes != null && prefixes.length > 0) {
                        // Iterates backwards so the prefixes end up in their given order. For
                        // example, prefixes 'a', 'b' with "x" give "abx".
                        for (int j = prefixes.length - 1; j >= 0; j--) {
                            paragraph = prefixes[j] + paragraph;
                        }
                    }

                    // The prefix characters also pass through the HTML conversion.
                    CharSequence text = CoreUtils.htmlToText(paragraph);

                    String bulletLinebreak = "";
                    // Only the first bullet has no leading newline, so the text never starts with
                    // a blank line.
                    if (ssb.length() == 0) {
                        bulletLinebreak = "• ";
                    } else {
                        bulletLinebreak = "\n• ";
                    }
                    ssb.append(bulletLinebreak);
                    // style for bullet separator, and for the paragraph after separator
                    currentSpan = new CustomTypefaceSpan();
                    currentSpan.color = bulletColor;
                    currentSpan.textSize = bulletSize;
                    currentSpan.typeface = bulletTypeface;
                    // The span covers exactly the bullet characters just appended, including the
                    // newline.
                    ssb.setSpan(currentSpan, ssb.length() - bulletLinebreak.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ssb.append(text);

                    currentSpan = new CustomTypefaceSpan();
                    currentSpan.color = mainTextColor;
                    currentSpan.textSize = mainTextSize;
                    currentSpan.typeface = mainTypeface;
                    // Uses the length of the converted text, not of the raw paragraph, so the span
                    // matches what was appended.
                    ssb.setSpan(currentSpan, ssb.length() - text.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // set margin for all bullet separators
            marginSpan = new HangingIndentSpan(paragraphMargin);
            // Spans the whole text so that the hanging indent applies to every paragraph.
            ssb.setSpan(marginSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setText(ssb);
        }
    }

    public void setMainTextTypeFace(Typeface pFont) {
        mainTypeface = pFont;
    }

    public void setMainTextColor(int pColor) {
        mainTextColor = pColor;
    }

    public void setMainTextSize(int pSize) {
        mainTextSize = pSize;
    }

    public void setBulletTypeFace(Typeface pFont) {
        bulletTypeface = pFont;
    }

    public void setBulletColor(int pColor) {
        bulletColor = pColor;
    }

    public void setBulletSize(int pSize) {
        bulletSize = pSize;
    }

    /**
     * Set left margin for all paragraphs
     */
    public void setParagraphMargin(int pMargin) {
        // Takes effect only when setParagraphs next rebuilds the text.
        paragraphMargin = pMargin;
    }
}
