/*
 * Draws a button tile by hand: an SVG icon centered in the upper part, main text and sub text near
 * two-thirds of the height, a small badge text at the top right, and optional one-pixel borders.
 * Texts and pictures come from setters, and onDraw recomputes every position from the current
 * width and height. The setters do not call invalidate, so a caller must trigger a redraw to see a
 * change. onDraw sets the text colors from the enabled state on every pass, so colors passed to
 * the color setters last only until the next draw.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.io.IOException;

public class BadgeButton extends View {
    private static final String TAG = BadgeButton.class.getSimpleName();

    /**
     * Converted from dp once, when the class loads.
     */
    private static final int MAIN_TEXT_SIZE = CoreUtils.dpToPx(14.0);
    private static final int SUB_TEXT_SIZE = CoreUtils.dpToPx(10.0);
    private static final int RIGHT_TOP_TEXT_SIZE = CoreUtils.dpToPx(18.0);

    private String mainText = "";
    private String subText = "";
    private String rightTopText = "";
    private TextPaint mainTextPaint;
    private TextPaint subTextPaint;
    private TextPaint rightTopTextPaint;
    /**
     * Rebuilt on every onDraw from the view's current size.
     */
    private RectF iconRect = null;
    private String enabledImagePath = null;
    /**
     * Rendered once, in the asset setter, so onDraw only replays the picture.
     */
    private Picture enabledPicture = null;
    private String disabledImagePath = null;
    private Picture disabledPicture = null;

    private Paint linePaint;
    private boolean drawLeftBorder = false;
    private boolean drawRightBorder = false;
    private boolean drawTopBorder = false;
    private boolean drawBottomBorder = false;

    public BadgeButton(Context context) {
        super(context);

        initPaints();
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public BadgeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));

        mainTextPaint = new TextPaint();
        mainTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        mainTextPaint.setTextSize(MAIN_TEXT_SIZE);
        mainTextPaint.setAntiAlias(true);

        subTextPaint = new TextPaint();
        subTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        subTextPaint.setTextSize(SUB_TEXT_SIZE);
        subTextPaint.setAntiAlias(true);

        rightTopTextPaint = new TextPaint();
        rightTopTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
        rightTopTextPaint.setTextSize(RIGHT_TOP_TEXT_SIZE);
        rightTopTextPaint.setAntiAlias(true);
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        // A null value is stored as it is, and onDraw then skips that text. The equality check
        // avoids a reassignment only; it does not trigger a redraw.
        if (this.mainText == null || !this.mainText.equals(mainText)) {
            this.mainText = mainText;
        }
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        if (this.subText == null || !this.subText.equals(subText)) {
            this.subText = subText;
        }
    }

    public String getRightTopText() {
        return rightTopText;
    }

    public void setRightTopText(String rightTopText) {
        if (this.rightTopText == null || !this.rightTopText.equals(rightTopText)) {
            this.rightTopText = rightTopText;
        }
    }

    /**
     * The sub text is kept 4 px smaller than the main text. A later setSubTextSize call overrides
     * this.
     */
    public void setMainTextSize(int fontSize) {
        mainTextPaint.setTextSize(fontSize);
        subTextPaint.setTextSize(fontSize - 4);
    }

    public void setSubTextSize(int fontSize) {
        subTextPaint.setTextSize(fontSize);
    }

    public void setRightTopTextSize(int fontSize) {
        rightTopTextPaint.setTextSize(fontSize);
    }

    /**
     * The main text and the sub text always share one color.
     */
    public void setMainTextColor(int color) {
        mainTextPaint.setColor(color);
        subTextPaint.setColor(color);
    }

    public void setRightTopTextColor(int color) {
        rightTopTextPaint.setColor(color);
    }

    public void setBorders(boolean left, boolean right, boolean top, boolean bottom) {
        drawLeftBorder = left;
        drawRightBorder = right;
        drawTopBorder = top;
        drawBottomBorder = bottom;
    }

    /**
     * A null or empty path leaves the previous picture in place. Parse or IO errors are printed,
     * and the previous picture also stays.
     */
    public void setEnabledStateImageFromAssets(String assetPath) {
        enabledImagePath = assetPath;
        if (enabledImagePath != null && !enabledImagePath.equals("")) {
            try {
                SVG svg = SVG.getFromAsset(getContext().getAssets(), enabledImagePath);
                enabledPicture = svg.renderToPicture();
            } catch (SVGParseException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDisabledStateImageFromAssets(String assetPath) {
        disabledImagePath = assetPath;
        if (disabledImagePath != null && !disabledImagePath.equals("")) {
            try {
                SVG svg = SVG.getFromAsset(getContext().getAssets(), disabledImagePath);
                disabledPicture = svg.renderToPicture();
            } catch (SVGParseException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These colors override any color set earlier through the setters, on every draw.
        if (isEnabled()) {
            setMainTextColor(Color.parseColor("#484848"));
            setRightTopTextColor(Color.parseColor("#ea0093"));
        } else {
            setMainTextColor(Color.parseColor("#eeeeee"));
            setRightTopTextColor(Color.parseColor("#eeeeee"));
        }

        // The icon is a square with a side of 7/24 of the height, centered horizontally, with its
        // top at a quarter of the height. For example, a tile 120 wide and 96 tall gives a side of
        // 28, with the icon at left 46 and top 24, ending at 52.
        int iNewImageWidth = (int) ((float) getHeight() * (float) 7 / (float) 24);
        int iImageLeft = (int) ((float) (getWidth() - iNewImageWidth) / (float) 2);
        int iImageTop = (int) ((float) getHeight() / (float) 4);
        iconRect = new RectF(iImageLeft, iImageTop, iImageLeft + iNewImageWidth, iImageTop + iNewImageWidth);
        // When the tile is enabled but has no enabled picture, the disabled picture is drawn
        // instead.
        if (isEnabled() && enabledPicture != null) {
            canvas.drawPicture(enabledPicture, iconRect);
        } else if (disabledPicture != null) {
            canvas.drawPicture(disabledPicture, iconRect);
        }

        int iMainTextHeight = 0;
        if (mainText != null && !mainText.equals("")) {
            // The text height is ascent plus descent. The baseline sits at two-thirds of the
            // height plus half that text height; for a height of 96 this is 64 + h/2.
            iMainTextHeight = (int) (Math.abs(mainTextPaint.getFontMetrics().ascent) + Math.abs(mainTextPaint.getFontMetrics().descent));
            float fMainTextWidth = mainTextPaint.measureText(mainText);

            int iMainTextX = (int) ((getWidth() - fMainTextWidth) / (float) 2);
            int iMainTextY = (int) ((float) getHeight() * 0.6666667F) + iMainTextHeight / 2;

            canvas.drawText(mainText, iMainTextX, iMainTextY, mainTextPaint);
        }

        if (subText != null && !subText.equals("")) {
            int iSubTextHeight = (int) (Math.abs(subTextPaint.getFontMetrics().ascent) + Math.abs(subTextPaint.getFontMetrics().descent));
            float fSubTextWidth = subTextPaint.measureText(subText);

            int iSubTextX = (int) ((getWidth() - fSubTextWidth) / (float) 2);
            // The sub text is one main-text height lower. If the main text is empty,
            // iMainTextHeight stays 0 and the sub text takes the main text's place.
            int iSubTextY = (int) ((float) getHeight() * 0.6666667F) + iSubTextHeight / 2 + iMainTextHeight;

            canvas.drawText(subText, iSubTextX, iSubTextY, subTextPaint);
        }

        if (rightTopText != null && !rightTopText.equals("")) {
            int iRightTopTextHeight = (int) (Math.abs(rightTopTextPaint.getFontMetrics().ascent) + Math.abs(rightTopTextPaint.getFontMetrics().descent));
            float fRightTopTextWidth = rightTopTextPaint.measureText(rightTopText);

            // The baseline is the text height plus 1/12 of the view height, and half that value is
            // the right margin. For a height of 96 and a text height of 24, y = 32 and x = width -
            // 16 - textWidth.
            int igetHeight = (int) ((float) getHeight() / (float) 12);
            int iRightTopTextY = iRightTopTextHeight + igetHeight;
            int iRightTopTextX = getWidth() - iRightTopTextY / 2 - (int) fRightTopTextWidth;

            canvas.drawText(rightTopText, iRightTopTextX, iRightTopTextY, rightTopTextPaint);
        }

        if (drawLeftBorder) {
            canvas.drawLine(0, 0, 0, getHeight(), linePaint);
        }

        if (drawRightBorder) {
            // Uses width-1 and height-1 so that the line falls on the last pixel inside the view.
            canvas.drawLine((getWidth() - 1), 0, (getWidth() - 1), (getHeight() - 1), linePaint);
        }

        if (drawTopBorder) {
            canvas.drawLine(0, 0, (getWidth() - 1), 0, linePaint);
        }

        if (drawBottomBorder) {
            canvas.drawLine(0, (getHeight() - 1), getWidth(), (getHeight() - 1), linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0. In that case the height is forced to exactly
        // 44dp.
        super.onMeasure(widthMeasureSpec,
                heightMeasureSpec == 0 ? View.MeasureSpec.makeMeasureSpec(CoreUtils.dpToPx(44.0), View.MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
}
