package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;

/**
 * the price view which shows the price using SVG-based digits and the ending
 * along with the typical "old price" line.
 *
 * <p>
 * The view can be set with a {@link com.brimeto.ui.customViews.PriceView.TypeOfPrice}
 * property which influences the way how the number is rendered
 * <p>
 * Programmatically, the {@link #setPrice(int)} can be used to change the number
 * and {@link #setTextHeight(int)} can be used to change
 * the height of the text, as the view does not scale automatically.
 */
public class PriceView extends View {
    /**
     * the class name for logs
     */
    private static final String LOG_TAG = PriceView.class.getSimpleName();

    /**
     * the type of number to render, controls which pictures are used
     */
    public enum TypeOfPrice {
        Price, OldPrice, Profit
    }

    /**
     * the loaded pictures to render digits
     */
    private static final Picture[] numberPictures = new Picture[10];

    /**
     * the loaded alternative pictures to render digits of non-regular prices
     */
    private static final Picture[] altNumberPictures = new Picture[10];

    /**
     * the loaded picture to render the <code>-,-</code> ending of the price
     */
    private static Picture endingPicture = null;

    /**
     * the loaded alternative picture to render the <code>-,-</code> ending of the price
     */
    private static Picture altEndingPicture = null;

    /**
     * RectF objects which contain the size and position of each digit
     */
    private RectF[] digitRects;

    /**
     * the Paint object used to draw the cross bitmap
     */
    private Paint paint;

    /**
     * the bitmap with the cross to be drawn in front of old price view
     */
    private Bitmap crossBitmap;

    /**
     * the source bounds of the cross bitmap
     */
    private Rect crossBounds;

    /**
     * the height of text to set the digits to
     */
    private int textHeight = CoreUtils.dpToPx(16.0);

    /**
     * the current number to render
     */
    private String priceText;

    /**
     * the type of price to render
     */
    private TypeOfPrice typeOfPrice;

    /**
     * internally controls if the ending is shown or not
     */
    private boolean showEnding = true;

    /**
     * advance ratios relative to a digit's width: the row is the current digit,
     * the column the next digit, the last column is used before the ending
     */
    private static final float[][] widthRatios = {
            {0.72f, 0.72f, 0.62f, 0.72f, 0.72f, 0.70f, 0.70f, 0.72f, 0.72f, 0.75f, 0.58f},
            {0.55f, 0.55f, 0.47f, 0.58f, 0.55f, 0.58f, 0.57f, 0.58f, 0.58f, 0.58f, 0.45f},
            {0.75f, 0.70f, 0.68f, 0.75f, 0.70f, 0.75f, 0.75f, 0.77f, 0.77f, 0.77f, 0.62f},
            {0.70f, 0.70f, 0.65f, 0.72f, 0.72f, 0.72f, 0.72f, 0.75f, 0.73f, 0.75f, 0.62f},
            {0.75f, 0.67f, 0.65f, 0.72f, 0.72f, 0.74f, 0.72f, 0.68f, 0.70f, 0.73f, 0.62f},
            {0.67f, 0.69f, 0.58f, 0.70f, 0.63f, 0.70f, 0.70f, 0.70f, 0.70f, 0.68f, 0.60f},
            {0.75f, 0.75f, 0.65f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.75f, 0.62f},
            {0.55f, 0.65f, 0.55f, 0.60f, 0.46f, 0.65f, 0.60f, 0.62f, 0.58f, 0.63f, 0.32f},
            {0.71f, 0.70f, 0.60f, 0.71f, 0.71f, 0.71f, 0.71f, 0.70f, 0.72f, 0.72f, 0.60f},
            {0.75f, 0.72f, 0.55f, 0.70f, 0.65f, 0.71f, 0.71f, 0.77f, 0.77f, 0.72f, 0.58f}};

    static {
        // The pictures are static, so they load once per process and need AppContextHolder.context
        // to be set before PriceView is first used. One try covers all loads, so a failure leaves
        // that slot and every later slot null.
        try {
            numberPictures[0] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/0.svgz").renderToPicture();
            numberPictures[1] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/1.svgz").renderToPicture();
            numberPictures[2] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/2.svgz").renderToPicture();
            numberPictures[3] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/3.svgz").renderToPicture();
            numberPictures[4] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/4.svgz").renderToPicture();
            numberPictures[5] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/5.svgz").renderToPicture();
            numberPictures[6] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/6.svgz").renderToPicture();
            numberPictures[7] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/7.svgz").renderToPicture();
            numberPictures[8] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/8.svgz").renderToPicture();
            numberPictures[9] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/9.svgz").renderToPicture();

            endingPicture = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/ending.svgz").renderToPicture();

            altNumberPictures[0] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/0x.svgz").renderToPicture();
            altNumberPictures[1] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/1x.svgz").renderToPicture();
            altNumberPictures[2] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/2x.svgz").renderToPicture();
            altNumberPictures[3] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/3x.svgz").renderToPicture();
            altNumberPictures[4] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/4x.svgz").renderToPicture();
            altNumberPictures[5] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/5x.svgz").renderToPicture();
            altNumberPictures[6] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/6x.svgz").renderToPicture();
            altNumberPictures[7] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/7x.svgz").renderToPicture();
            altNumberPictures[8] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/8x.svgz").renderToPicture();
            altNumberPictures[9] = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/9x.svgz").renderToPicture();

            altEndingPicture = SVG.getFromAsset(AppContextHolder.context.getAssets(), "numbers/endingx.svgz").renderToPicture();

        } catch (Exception exc) { exc.printStackTrace(); }
    }

    public PriceView(Context context) {
        super(context);
        init();
    }

    public PriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * initializes the view
     */
    private void init() {

        // Canvas.drawPicture is not supported on hardware-accelerated canvases before API 23, so
        // this view draws in a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // setPrice runs layoutDigits, so digitRects exists before the first onMeasure or onDraw.
        // textHeight is already set by its field initializer at this point.
        setPrice(0);
        setTypeOfPrice(TypeOfPrice.Price);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        crossBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.old_price_cross);
        crossBounds = new Rect(0, 0, crossBitmap.getWidth(), crossBitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The float sizes are truncated toward zero, so a width of 57.9 px measures as 57.
        final int desiredWidth = (int)getDesiredWidth();
        final int desiredHeight = (int)getDesiredHeight();

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                //Must be this size
                height = heightSize;
                break;

            case MeasureSpec.AT_MOST:
                //Can't be bigger than...
                height = Math.min(desiredHeight, heightSize);
                break;

            default:
                //Be whatever you want
                height = desiredHeight;
                break;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The last rect belongs to the ending, so only the digit rects are walked here. priceText
        // and digitRects stay in step because every change to priceText goes through layoutDigits.
        for (int i = 0; i < digitRects.length - 1; i++)
        {
            int currentDigit = Integer.valueOf(priceText.substring(i, i + 1));

            if (typeOfPrice == TypeOfPrice.Price) {
                canvas.drawPicture(numberPictures[currentDigit], digitRects[i]);
            }
            else {
                canvas.drawPicture(altNumberPictures[currentDigit], digitRects[i]);
            }
        }

        // A regular price always shows the ending. The other types show the alternative ending
        // only when showEnding is set.
        if (typeOfPrice == TypeOfPrice.Price)
            canvas.drawPicture(endingPicture, digitRects[digitRects.length - 1]);
        else {
            if (showEnding)
                canvas.drawPicture(altEndingPicture, digitRects[digitRects.length - 1]);

            // The cross bitmap is stretched over the whole view, whatever its own aspect ratio.
            if (typeOfPrice == TypeOfPrice.OldPrice) {
                Rect destination = new Rect(0, 0, canvas.getWidth(), getHeight());
                canvas.drawBitmap(crossBitmap, crossBounds, destination, paint);
            }
        }
    }

    public void setPrice(int price)
    {
        // Negative prices are drawn as 0, so priceText only ever holds decimal digits and at least
        // one character.
        if(price < 0) {
            CoreUtils.logDebug(LOG_TAG, "error - wrong text sent to price view - " + price);
            priceText = String.valueOf(0);
        } else
            try {
                priceText = String.valueOf(price);
            } catch (Exception e) {
                CoreUtils.logDebug(LOG_TAG, "error - wrong text sent to price view - " + price);
                priceText = String.valueOf(0);
            }

        layoutDigits();

        // The width depends on the number of digits, so a new price needs a fresh measure as well
        // as a redraw.
        requestLayout();
        invalidate();
    }

    public int getPrice() {
        // This parses the stored text, so it returns 0 after a negative price was set.
        return Integer.valueOf(priceText);
    }

    public int getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(int textHeight) {
        // Setting the current height again does nothing.
        if (this.textHeight != textHeight)
        {
            this.textHeight = textHeight;
            layoutDigits();

            requestLayout();
            invalidate();
        }
    }

    /**
     * Only the pictures drawn change. The layout is always computed from numberPictures, so the
     * size stays the same for every type. The new type is used at the next draw.
     */
    public void setTypeOfPrice(TypeOfPrice typeOfPrice)
    {
        this.typeOfPrice = typeOfPrice;
        invalidate();
    }

    private float getDesiredWidth() {
        float width = 0;
        // The ending rect is included, and the starting offset is part of every right edge.
        for (int i = 0; i < digitRects.length; i++) {
            width = Math.max(width, digitRects[i].right);
        }
        return width;
    }

    private float getDesiredHeight() {
        // Every digit rect is exactly textHeight tall, so the first one gives the view height.
        return digitRects[0].height();
    }

    /**
     * lays out the rects for each digit and for the ending,
     * aligning them with respect to each other
     */
    private void layoutDigits()
    {
        // we have a rect for each letter + a rect for the ending
        if (digitRects == null)
            digitRects = new RectF[priceText.length() + 1];
        else if (digitRects.length != priceText.length() + 1)
            digitRects = new RectF[priceText.length() + 1];

        // The row starts after a margin of a fifth of the text height, e.g. 8 px for a textHeight
        // of 40 px.
        float left = 0.20f * textHeight;
        float top = 0;

        for (int i = 0, n = priceText.length(); i < n; i++)
        {
            int currentDigit = Integer.valueOf(priceText.substring(i, i + 1));
            float srcWidth = numberPictures[currentDigit].getWidth();
            float srcHeight = numberPictures[currentDigit].getHeight();

            // Each digit is scaled to textHeight and keeps its aspect ratio. For example, a 60×100
            // picture at textHeight 40 gives a scale of 0.4 and a 24 px width.
            float scaleX = textHeight / srcHeight;
            float dstHeight = textHeight;
            float dstWidth = scaleX * srcWidth;

            // Rects are reused while the digit count stays the same. A newly allocated array holds
            // nulls, so those rects are created here.
            if (digitRects[i] == null)
                digitRects[i] = new RectF(left, top, left + dstWidth, top + dstHeight);
            else {
                digitRects[i].left = left;
                digitRects[i].top = top;
                digitRects[i].right = left + dstWidth;
                digitRects[i].bottom = top + dstHeight;
            }

            // here we keep the y always locked at the height top = 0, and simply
            // adjust the x by the difference between the rectangles, as setup
            // in the array widthRatios from the column specified by the next digit
            // and the current digit's row
            if (i < priceText.length() - 1) {
                int nextDigit = Integer.valueOf(priceText.substring(i + 1, i + 2));
                // Advancing by less than the digit width makes neighbours overlap. For example, a
                // 10 px wide "1" followed by "2" moves left by 10 × 0.47 = 4.7 px.
                left += dstWidth * widthRatios[currentDigit][nextDigit];
            } else
                //... and if it's the last digit, the "left" move to the next digit doesn't
                // matter, but instead we shift the left by the difference for the ending
                left += dstWidth * widthRatios[currentDigit][10];
        }

        // update the rect of the ending
        int endingPixelWidth = endingPicture.getWidth();
        int endingPixelHeight = endingPicture.getHeight();
        // The ending is the last digit's height divided by 1.87 and sits on the same bottom line
        // as the digits. For example, textHeight 40 gives a height of about 21.4 and a top of
        // about 18.6. The size comes from endingPicture even when the alternative ending is drawn.
        float endingHeight = digitRects[digitRects.length - 2].height() / 1.87f;
        float endingScale = endingHeight / endingPixelHeight;
        float endingWidth = endingPixelWidth * endingScale;
        float endingTop = textHeight - endingHeight;

        if (digitRects[digitRects.length - 1] == null)
            digitRects[digitRects.length - 1] = new RectF(left, endingTop, left + endingWidth, endingTop + endingHeight);
        else {
            digitRects[digitRects.length - 1].left = left;
            digitRects[digitRects.length - 1].top = endingTop;
            digitRects[digitRects.length - 1].right = left + endingWidth;
            digitRects[digitRects.length - 1].bottom = endingTop + endingHeight;
        }
    }
}
