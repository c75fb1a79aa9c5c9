/*
 * Draws a row of star bitmaps for a fractional rating, plus a short review-count label either
 * beside the stars or below them. Each setter stores its value and rebuilds the cached layout data
 * it affects, then asks for re-measure and redraw. updateStarRects places one rectangle per star,
 * and updateText builds the label and measures it. onMeasure sizes the view from those caches
 * through getDesiredWidth and getDesiredHeight, and drawStars paints filled, half and empty
 * bitmaps into the star rectangles, then the label. Star bitmaps, their pixel sizes and the
 * default text size are class-wide and shared by every instance.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;

import java.util.ArrayList;

public class StarRatingView extends View
{
    public enum SizeStyle
    {
        Small, Big, VeryBig
    }

    public enum RowStyle
    {
        Single, Double
    }

    public enum TextStyle
    {
        Short, Long, Nothing
    }

    /*
     *      Constants
     */
    private static final String TAG = StarRatingView.class.getSimpleName();
    /**
     * Star widths and heights are assigned by the static block below from the decoded bitmaps, so
     * each size style takes its pixel size from its drawable; only the spacings are fixed here in
     * dp.
     */
    private static final int smallStarWidth, smallStarHeight, spacingSmall = CoreUtils.dpToPx(1);
    private static final int bigStarWidth, bigStarHeight, spacingBig = CoreUtils.dpToPx(0.5);
    private static final int veryBigStarWidth, veryBigStarHeight;
    private static final int textSpacingSmall = CoreUtils.dpToPx(5);
    private static final int textSpacingBig = CoreUtils.dpToPx(7);
    private static final int doubleRowGap = CoreUtils.dpToPx(4);
    private static final int singleRowHeightOffsetSmall = CoreUtils.dpToPx(1);
    private static final int singleRowHeightOffsetBig = CoreUtils.dpToPx(1);

    /**
     * Shared by all instances: setSpecialTextSizeForComparing overwrites it for every view, and
     * updateText converts it with dpToPx whenever a view has no textSizePx of its own.
     */
    private static int textSizeSp = CoreUtils.isTablet() ? 18 : 13;
    /**
     * A size in pixels given by setTextSize for this view alone; 0 leaves it to textSizeSp.
     */
    private int textSizePx = 0;
    private static final Bitmap emptySmallStarBitmap, filledSmallStarBitmap, halfSmallStarBitmap;
    private static final Bitmap emptyBigStarBitmap, filledBigStarBitmap, halfBigStarBitmap;
    private static final Bitmap emptyVeryBigStarBitmap, filledVeryBigStarBitmap, halfVeryBigStarBitmap;

    static {
        // Runs once, when the class is first loaded, and reads resources through
        // AppContextHolder.context, so that context must be set before any StarRatingView is
        // created; the empty bitmap of each style also supplies that style's star width and
        // height.
        emptySmallStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_empty_small);
        filledSmallStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_filled_small);
        halfSmallStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_half_small);

        emptyBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_empty_big);
        filledBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_filled_big);
        halfBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_half_big);

        emptyVeryBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_empty_very_big);
        filledVeryBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_filled_very_big);
        halfVeryBigStarBitmap = BitmapFactory.decodeResource(AppContextHolder.context.getResources(), R.drawable.rating_star_half_very_big);

        smallStarWidth = emptySmallStarBitmap.getWidth();
        smallStarHeight = emptySmallStarBitmap.getHeight();

        bigStarWidth = emptyBigStarBitmap.getWidth();
        bigStarHeight = emptyBigStarBitmap.getHeight();

        veryBigStarWidth = emptyVeryBigStarBitmap.getWidth();
        veryBigStarHeight = emptyVeryBigStarBitmap.getHeight();
    }

    /*
     *      Properties
     */
    private float currentRating = 0;
    private int numberOfComments = 0;
    private int maxRating;
    private String ratingText;
    /**
     * Holds maxRating rectangles, one per star, in content coordinates with the first star at
     * (0,0); drawStars adds the padding when painting.
     */
    private ArrayList<Rect> starRects;
    private SizeStyle sizeStyle;
    private RowStyle rowStyle;
    private TextStyle textStyle;
    /**
     * Reused for every bitmap drawn, so onDraw allocates no rectangle per star.
     */
    private Rect drawRect = new Rect();
    /**
     * Both are set by updateText: the label's tight text bounds, whose right edge serves as its
     * width, and the font's ascent-to-descent height, which is nonzero even for an empty label.
     */
    private Rect textBounds;
    private int textHeight;
    private TextPaint textPaint;
    private boolean needDrawText = true;

    /*
     *      Constructors
     */
    public StarRatingView(Context context)
    {
        super(context);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public StarRatingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    static {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.measureText("H");
    }

    // Init

    private void init()
    {
        // text stuff
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        textPaint.setColor(Color.rgb(115, 115, 115));

        // stars stuff
        sizeStyle = SizeStyle.Small;
        rowStyle = RowStyle.Double;
        textStyle = TextStyle.Short;
        // Must come after the paint and style defaults: maxRating starts at 0, so this call passes
        // the change check and runs updateStarRects, which reads sizeStyle, and updateText, which
        // uses textPaint and the styles.
        setMaxRating(5);
    }

    // Getters
    public int getMaxRating()
    {
        return maxRating;
    }

    public int getNumberOfComments()
    {
        return numberOfComments;
    }

    public SizeStyle getSizeStyle()
    {
        return sizeStyle;
    }

    public RowStyle getRowStyle()
    {
        return rowStyle;
    }

    public TextStyle getTextStyle()
    {
        return textStyle;
    }

    public float getCurrentRating()
    {
        return currentRating;
    }

    // Setters
    public void setMaxRating(int aMaxRating)
    {
        // Equal values return early without rebuilding anything. Drawing and measuring read
        // starRects.get(0), so they need maxRating of at least 1.
        if (maxRating != aMaxRating) {
            maxRating = aMaxRating;
            updateStarRects();
            updateText();
            requestLayout();
            invalidate();
        }
    }

    public void setNumberOfComments(int aNumberOfComments)
    {
        // The label text depends on the count, so the text and its measured size are rebuilt
        // before re-measuring.
        if (numberOfComments != aNumberOfComments) {
            numberOfComments = aNumberOfComments;
            updateText();
            requestLayout();
            invalidate();
        }
    }

    public void setSizeStyle(SizeStyle aSizeStyle)
    {
        // Only the star rectangles depend on the size style; the label and its paint size do not,
        // so updateText is not called here.
        if (sizeStyle != aSizeStyle) {
            sizeStyle = aSizeStyle;
            updateStarRects();
            requestLayout();
            invalidate();
        }
    }

    public void setRowStyle(RowStyle aRowStyle)
    {
        if (rowStyle != aRowStyle) {
            rowStyle = aRowStyle;
            updateText();
            requestLayout();
            invalidate();
        }
    }

    public void setTextStyle(TextStyle aTextStyle)
    {
        if (textStyle != aTextStyle) {
            textStyle = aTextStyle;
            updateText();
            requestLayout();
            invalidate();
        }
    }

    public void setCurrentRating(float aCurrentRating)
    {
        // Only drawing reads the rating, so no cached layout is rebuilt.
        if (currentRating != aCurrentRating) {
            currentRating = aCurrentRating;
            requestLayout();
            invalidate();
        }
    }

    public void setTextSize(int textSizeDp)
    {
        // The argument is stored as is and used directly as the paint size in pixels by
        // updateText; 0 or a negative value falls back to the shared textSizeSp.
        textSizePx = textSizeDp;
        updateText();
        requestLayout();
        invalidate();
    }

    public void setSpecialTextSizeForComparing(int textSizeSp)
    {
        // Writes the static field, so every instance is affected, but only this one re-measures
        // now; the others pick up the new size at their next updateText.
        StarRatingView.textSizeSp = textSizeSp;
        updateText();
        requestLayout();
        invalidate();
    }

    public void setTypeFace(Typeface typeFace)
    {
        // A new typeface changes the font metrics, so updateText re-measures the label before the
        // layout request.
        textPaint.setTypeface(typeFace);
        updateText();
        requestLayout();
        invalidate();
    }

    public void setNeedDrawText(boolean aNeedDrawText)
    {
        // With text off, updateText zeroes the bounds and height, so measuring leaves no room for
        // the label itself, though the single-row spacing and the double-row gap are still added.
        needDrawText = aNeedDrawText;
        updateText();
        requestLayout();
        invalidate();
    }

    // Measurements
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Padding is added around the content size here, and drawStars shifts everything by the
        // left and top padding, so the stars and label sit inside it.
        int width = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
        int height = getDesiredHeight() + getPaddingTop() + getPaddingBottom();

        int measureWidth, measureHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measureWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            measureWidth = Math.min(width, widthSize);
        } else {
            // Be whatever you want
            measureWidth = width;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measureHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            measureHeight = Math.min(height, heightSize);
        } else {
            // Be whatever you want
            measureHeight = height;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    // Drawing
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawStars(canvas);
    }

    /**
     * Every star index it touches must exist in starRects, which holds when currentRating is
     * between 0 and maxRating. For example, rating 3.5 with maxRating 5 gives filledStarsCount 3,
     * so stars 0 to 2 are filled, fraction 0.5 draws a half star at index 3, and firstEmptyStar 4
     * leaves star 4 empty; a rating of 3.0 has fraction 0, no half star, and is empty from index
     * 3.
     */
    public void drawStars(Canvas canvas)
    {
        // Calculate paddings
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        // Init objects needed for drawing
        Bitmap filledStarBitmap, emptyStarBitmap, halfStarBitmap;
        if (sizeStyle == SizeStyle.Small) {
            filledStarBitmap = filledSmallStarBitmap;
            emptyStarBitmap = emptySmallStarBitmap;
            halfStarBitmap = halfSmallStarBitmap;
        } else if (sizeStyle == SizeStyle.Big) {
            filledStarBitmap = filledBigStarBitmap;
            emptyStarBitmap = emptyBigStarBitmap;
            halfStarBitmap = halfBigStarBitmap;
        } else if (sizeStyle == SizeStyle.VeryBig) {
            filledStarBitmap = filledVeryBigStarBitmap;
            emptyStarBitmap = emptyVeryBigStarBitmap;
            halfStarBitmap = halfVeryBigStarBitmap;
        } else {
            // Reached only by a SizeStyle value without a branch here; the same guard repeats in
            // the other size switches below.
            throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u0440\u0430\u0437\u043c\u0435\u0440\u0430");
        }

        // Draw filled stars
        int filledStarsCount = (int) currentRating;
        // Any fraction above zero, even 0.1, shows the whole half-star bitmap. The cast truncates
        // toward zero, so a rating of -0.5 gives 0 filled stars and a negative fraction, leaving
        // every star empty.
        double fraction = currentRating - filledStarsCount;
        for (int i = 0; i < filledStarsCount; i++) {
            Rect boundingRect = starRects.get(i);
            drawRect.left = boundingRect.left + paddingLeft;
            drawRect.top = boundingRect.top + paddingTop;
            drawRect.right = boundingRect.right + paddingLeft;
            drawRect.bottom = boundingRect.bottom + paddingTop;
            // A null source rectangle draws the whole bitmap, scaled into drawRect, which here
            // matches the bitmap's own size.
            canvas.drawBitmap(filledStarBitmap, null, drawRect, null);
        }

        // Draw half star (!fraction = 0)
        if (fraction > 0) {
            Rect boundingRect = starRects.get(filledStarsCount);
            drawRect.left = boundingRect.left + paddingLeft;
            drawRect.top = boundingRect.top + paddingTop;
            drawRect.right = boundingRect.right + paddingLeft;
            drawRect.bottom = boundingRect.bottom + paddingTop;
            canvas.drawBitmap(halfStarBitmap, null, drawRect, null);
        }

        // Draw empty stars (after the half star, if there is one)
        int firstEmptyStar = fraction > 0 ? filledStarsCount + 1 : filledStarsCount;
        for (int i = firstEmptyStar; i < maxRating; i++) {
            Rect boundingRect = starRects.get(i);
            drawRect.left = boundingRect.left + paddingLeft;
            drawRect.top = boundingRect.top + paddingTop;
            drawRect.right = boundingRect.right + paddingLeft;
            drawRect.bottom = boundingRect.bottom + paddingTop;
            canvas.drawBitmap(emptyStarBitmap, null, drawRect, null);
        }

        // Draw text
        if (needDrawText) {
            float textLeft = 0;
            float textBottom = 0;
            if (rowStyle == RowStyle.Double) {
                textLeft = 0;
                // The label goes at the left content edge, with its baseline at twice the
                // single-row value, the row gap included, so it lands below the stars.
                textBottom = 2 * (starRects.get(0).height() / 2 - (textPaint.ascent() + ((textPaint.descent() - textPaint.ascent()) / 2.0f)) + textPaint.baselineShift + CoreUtils.dpToPx(1.5) + doubleRowGap);
            } else if (rowStyle == RowStyle.Single) {
                // find rightmost edge of stars
                int rightmostStar = 0;
                // Scans every rectangle for the largest right edge instead of taking the last one,
                // so it does not depend on list order.
                for (int i = 0; i < maxRating; i++) {
                    int w = starRects.get(i).width();
                    int rightEdge = starRects.get(i).left + w;
                    if (rightEdge > rightmostStar)
                        rightmostStar = rightEdge;
                }
                textLeft = rightmostStar + textSpacingSmall;
                // starHeight/2 minus (ascent + (descent - ascent) / 2) sets the baseline so that
                // the text's vertical middle meets the star's middle, ascent being negative;
                // baselineShift and 1.5dp then nudge it down. For example, a 30px star with ascent
                // -12 and descent 4 gives 15 - (-12 + 8) = 19 before the nudge.
                textBottom = starRects.get(0).height() / 2 - (textPaint.ascent() + ((textPaint.descent() - textPaint.ascent()) / 2.0f)) + textPaint.baselineShift + CoreUtils.dpToPx(1.5);
            }
            canvas.drawText(ratingText, textLeft + paddingLeft, textBottom + paddingTop, textPaint);
        }
    }

    /*
     *      Private
     */
    private int getDesiredWidth()
    {
        // Width is the star row's right edge widened by the label: in Single style the label
        // follows after a gap chosen by size style, and in Double style the wider of the two rows
        // wins. For example, five Small stars of 20px with 3px spacing end at 4 * 23 + 20 = 112,
        // so a 30px label in Single style measures 112 + textSpacingSmall + 30.
        int w = 0;

        // find rightmost edge of stars
        int rightmostStar = 0;
        for (int i = 0; i < maxRating; i++) {
            int cw = starRects.get(i).width();
            int rightEdge = starRects.get(i).left + cw;
            if (rightEdge > rightmostStar)
                rightmostStar = rightEdge;
        }

        // desired width is star rightmostStar + text
        if (rowStyle == RowStyle.Single) {
            int textSpacing = 0;
            if (sizeStyle == SizeStyle.Small) {
                textSpacing = textSpacingSmall;
            } else if (sizeStyle == SizeStyle.Big) {
                textSpacing = textSpacingBig;
            } else if (sizeStyle == SizeStyle.VeryBig) {
                textSpacing = textSpacingBig;
            } else {
                throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u0440\u0430\u0437\u043c\u0435\u0440\u0430");
            }
            w = rightmostStar + textBounds.right + textSpacing;
        } else if (rowStyle == RowStyle.Double) {
            w = Math.max(rightmostStar, textBounds.right);
        } else {
            throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u043a\u043e\u043c\u043f\u043e\u043d\u043e\u0432\u043a\u0438");
        }
        return w;
    }

    private int getDesiredHeight()
    {
        // Single style takes the taller of the star and the label, the label being font height
        // plus a small offset per size style; Double style stacks star height, row gap and font
        // height.
        int h = 0;
        if (rowStyle == RowStyle.Single) {
            int starHeight = starRects.get(0).height();
            int textHeight = 0;
            if (sizeStyle == SizeStyle.Small)
                textHeight = this.textHeight + singleRowHeightOffsetSmall;
            else if (sizeStyle == SizeStyle.Big)
                textHeight = this.textHeight + singleRowHeightOffsetBig;
            else if (sizeStyle == SizeStyle.VeryBig)
                textHeight = this.textHeight + singleRowHeightOffsetBig;
            else
                throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u0440\u0430\u0437\u043c\u0435\u0440\u0430");
            h = Math.max(starHeight, textHeight);
        } else if (rowStyle == RowStyle.Double) {
            h = starRects.get(0).height() + doubleRowGap + this.textHeight;
        } else {
            throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u043a\u043e\u043c\u043f\u043e\u043d\u043e\u0432\u043a\u0438");
        }
        return h;
    }

    /**
     * Builds ratingText from textStyle and numberOfComments, sets the paint size, and caches the
     * label's bounds and font height for measuring. With text turned off, ratingText is left as it
     * was and only the size caches are zeroed.
     */
    private void updateText()
    {

        if (!needDrawText) {
            textBounds = new Rect(0, 0, 0, 0);
            textHeight = 0;
        } else {
            // Соберем строку рейтинга
            final String emptyNumberOfCommentsString = "0";
            if (textStyle == TextStyle.Short) {
                // In Short style both a count of 0 and any other count render as the number in
                // parentheses, such as "(0)" or "(12)".
                if (numberOfComments == 0)
                    ratingText = "(" + emptyNumberOfCommentsString + ")";
                else
                    ratingText = "(" + numberOfComments + ")";
            } else if (textStyle == TextStyle.Long) {
                // Long style uses a fixed string for zero and otherwise leaves the wording to
                // BasketUtils.formatReviewCount.
                if (numberOfComments == 0)
                    ratingText = "\u041d\u0435\u0442 \u043e\u0442\u0437\u044b\u0432\u043e\u0432";
                else
                    ratingText = BasketUtils.formatReviewCount(numberOfComments);
            } else if (textStyle == TextStyle.Nothing) {
                // The empty label still gets a nonzero font height below, so layout keeps room for
                // a line of text; only setting needDrawText to false removes it.
                ratingText = "";
            } else {
                throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u0440\u0430\u0437\u043c\u0435\u0440\u0430");
            }

            Rect bounds = new Rect();
            // The paint size is set on every call: this view's own size if it was given one, else
            // the shared textSizeSp.
            textPaint.setTextSize(textSizePx > 0 ? textSizePx : CoreUtils.dpToPx(textSizeSp));
            textPaint.getTextBounds(ratingText, 0, ratingText.length(), bounds);
            textBounds = bounds;
            // Height comes from font metrics, not from the measured bounds, so every label at one
            // size gets the same height whatever its glyphs.
            textHeight = (int) (textPaint.descent() - textPaint.ascent());
        }
    }

    private void updateStarRects()
    {
        // Star i starts at i times (star width plus spacing) on one row with top 0; for example,
        // 20px stars with 3px spacing put star 2 at left 46 and right 66. A new list is built each
        // time, so lowering maxRating also shrinks it.
        starRects = new ArrayList<>(maxRating);
        if (sizeStyle == SizeStyle.Small) {
            for (int i = 0; i < maxRating; i++) {
                int tx = (smallStarWidth * i) + (spacingSmall * i);
                Rect starRect = new Rect(tx, 0, tx + smallStarWidth, 0 + smallStarHeight);
                starRects.add(starRect);
            }
        } else if (sizeStyle == SizeStyle.Big) {
            for (int i = 0; i < maxRating; i++) {
                int tx = (bigStarWidth * i) + (spacingBig * i);
                Rect starRect = new Rect(tx, 0, tx + bigStarWidth, 0 + bigStarHeight);
                starRects.add(starRect);
            }
        } else if (sizeStyle == SizeStyle.VeryBig) {
            for (int i = 0; i < maxRating; i++) {
                int tx = (veryBigStarWidth * i) + (spacingBig * i);
                Rect starRect = new Rect(tx, 0, tx + veryBigStarWidth, 0 + veryBigStarHeight);
                starRects.add(starRect);
            }
        } else {
            throw new RuntimeException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u0441\u0442\u0438\u043b\u044c \u0440\u0430\u0437\u043c\u0435\u0440\u0430");
        }
    }
}
