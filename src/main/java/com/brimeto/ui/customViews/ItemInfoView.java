/*
 * Draws one list row entirely on its own canvas: main text at the left, optional middle text after
 * it, right-aligned right text, and a grey or pink chevron or a check mark near the right edge. It
 * can also draw a progress spinner, top and bottom divider stripes, and a star rating. The three
 * icon pictures are requested from SvgLoader at construction and arrive later through
 * NotificationCenter to an SvgLoadHandler, which stores each picture with its size and then
 * redraws. That handler is removed on detach and recreated on attach while any picture is still
 * missing. Presses held past the tap timeout dim the row to 30% alpha until the touch ends.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.FontManager;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.SvgLoader;
import com.brimeto.core.data.item.ItemRating;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;

import java.util.HashMap;

public class ItemInfoView extends View {

    private static final String logTag = ItemInfoView.class.getSimpleName();

    private TextPaint mainTextPaint;
    private TextPaint rightTextPaint;
    private TextPaint middleTextPaint;

    /**
     * Reused by every picture draw in onDraw, and each draw overwrites all four sides before use.
     */
    private RectF pictureBounds;
    private Picture chevronPicture;
    private Picture pinkChevronPicture;
    private Picture checkPicture;
    private String mainText;
    private String rightText;
    private String middleText;
    private Paint stripePaint;
    private boolean drawTopStripe;
    private boolean drawBottomStripe;
    /**
     * Non-null means a spinner is drawn; setRightText clears it.
     */
    private CustomProgressBar progressBar;
    private boolean drawChevron = true;
    private boolean drawCheckImage = false;
    private boolean drawPinkChevron = false;
    private SvgLoadHandler notificationHandler;
    private ItemRating itemRating;
    private StarRatingView starRatingView;
    /**
     * When true, the main text is skipped, yet the middle text is still placed after the main
     * text's measured width.
     */
    private boolean multilineTextMode = false;
    /**
     * Distance in pixels from the view's right edge to the end of the right text.
     */
    private int rightTextInset;

    private Runnable pressRunnable;

    /**
     * Static and not final, so setTextLeftMargin changes the left margin of every ItemInfoView at
     * once.
     */
    private static int textLeftMargin = CoreUtils.dpToPx(16.f);
    private static final int chevronMargin = CoreUtils.dpToPx(23.f);
    /**
     * Distance in pixels from the view's right edge to the left side of the chevron or check
     * picture.
     */
    private int chevronInset;

    private int chevronWidth;
    private int chevronHeight;

    private int checkWidth;
    private int checkHeight;

    private static final int stripeHeight = CoreUtils.dpToPx(1.f);
    /**
     * Left inset of both stripes; 0 makes them span the full width.
     */
    private int stripeLeftMargin = 0;

    private static final int rightTextMargin = CoreUtils.dpToPx(36.f);

    public ItemInfoView(Context context) {
        super(context);
        // Texts start as empty strings because the setters call equals on them and onDraw measures
        // them.
        mainText = "";
        rightText = "";
        middleText = "";
        pictureBounds = new RectF();
        rightTextInset = rightTextMargin;
        chevronInset = chevronMargin;

        initPaints();
    }

    public ItemInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainText = "";
        rightText = "";
        middleText = "";
        pictureBounds = new RectF();
        rightTextInset = rightTextMargin;
        chevronInset = chevronMargin;

        initPaints();
    }

    public ItemInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mainText = "";
        rightText = "";
        middleText = "";
        pictureBounds = new RectF();
        rightTextInset = rightTextMargin;
        chevronInset = chevronMargin;

        initPaints();
    }

    private void initPaints() {
        // Canvas.drawPicture is not supported on hardware-accelerated canvases on older Android
        // versions, so the view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mainTextPaint = new TextPaint();
        mainTextPaint.setAntiAlias(true);
        mainTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        mainTextPaint.setTextSize(CoreUtils.dpToPx(16.f));
        mainTextPaint.setColor(Color.BLACK);

        stripePaint = new Paint();
        stripePaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.lines_gray_color));

        rightTextPaint = new TextPaint();
        rightTextPaint.setAntiAlias(true);
        rightTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        rightTextPaint.setTextSize(CoreUtils.dpToPx(16.f));
        rightTextPaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_gray_color));

        middleTextPaint = new TextPaint();
        middleTextPaint.setAntiAlias(true);
        middleTextPaint.setTypeface(FontManager.loadTypeface(FontManager.Font.Light));
        middleTextPaint.setTextSize(CoreUtils.dpToPx(16.f));
        middleTextPaint.setColor(ContextCompat.getColor(AppContextHolder.context, R.color.text_gray_color));

        requestMissingPictures();
    }

    /**
     * For each picture still null, this makes sure a handler exists, adds it as an observer of
     * SVG_FILE_DOWNLOADED, and asks SvgLoader for that asset. The observer is added once per
     * missing picture.
     */
    private void requestMissingPictures() {
        if (chevronPicture == null) {
            ensureNotificationHandler();
            NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
            SvgLoader.getInstance().loadFromAsset("images/chevron.svgz");
        }
        if (pinkChevronPicture == null) {
            ensureNotificationHandler();
            NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
            SvgLoader.getInstance().loadFromAsset("images/pink_chevron.svgz");
        }
        if (checkPicture == null) {
            ensureNotificationHandler();
            NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
            SvgLoader.getInstance().loadFromAsset("images/check_image.svgz");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // After a detach the handler is gone, so pictures still missing are requested again.
        if (notificationHandler == null) {
            requestMissingPictures();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels a pending press dim so it cannot fire after detach.
        removeCallbacks(pressRunnable);
        // The handler is registered again in onAttachedToWindow if pictures are still missing.
        NotificationCenter.getInstance().removeHandler(notificationHandler);
        notificationHandler = null;
    }

    public String getMainText() {
        return mainText;
    }

    /**
     * Skips the redraw when the text is unchanged. The value must not be null, because onDraw
     * draws and measures it and the next call invokes equals on it.
     */
    public void setMainText(String mainText) {
        if (!this.mainText.equals(mainText)) {
            this.mainText = mainText;
            invalidate();
        }
    }

    public void setDrawTopStripe(boolean topStripe) {
        drawTopStripe = topStripe;
        invalidate();
    }

    /**
     * Each call creates a new spinner. onDraw lays it out and draws it directly, without adding it
     * as a child view.
     */
    public void showProgressBar() {
        progressBar = new CustomProgressBar(AppContextHolder.context);
        progressBar.setVisibility(View.VISIBLE);
        invalidate();
    }

    public void setMultilineTextMode(boolean multilineText) {
        // Does not invalidate, so the mode takes effect at the next redraw.
        multilineTextMode = multilineText;
    }

    public void setDrawBottomStripe(boolean bottomStripe) {
        drawBottomStripe = bottomStripe;
        invalidate();
    }

    public String getRightText() {
        return rightText;
    }

    /**
     * Also dismisses the spinner, so showProgressBar followed by setRightText moves from loading
     * to loaded. Unlike setMainText, it redraws even when the text is unchanged.
     */
    public void setRightText(String rightText) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar = null;
        }

        this.rightText = rightText;
        invalidate();
    }

    public void setDrawChevron(boolean drawChevron) {
        this.drawChevron = drawChevron;
        invalidate();
    }

    public void setDrawCheckImage(boolean drawCheckImage) {
        this.drawCheckImage = drawCheckImage;
        invalidate();
    }

    public void setMainTextTypeface(Typeface mainTextTypeface) {
        mainTextPaint.setTypeface(mainTextTypeface);
        invalidate();
    }

    /**
     * Takes a size in dp; for example, 16 becomes dpToPx(16) pixels.
     */
    public void setMainTextSize(int mainTextSize) {
        int mainTextSizePx = CoreUtils.dpToPx(mainTextSize);
        mainTextPaint.setTextSize(mainTextSizePx);
        invalidate();
    }

    public void setMainTextColor(int mainTextColor) {
        mainTextPaint.setColor(mainTextColor);
        invalidate();
    }

    /**
     * Writes the shared static margin in raw pixels, without dp conversion. Only this instance is
     * invalidated, although all instances use the new value.
     */
    public void setTextLeftMargin(int textLeftMargin) {
        ItemInfoView.textLeftMargin = textLeftMargin;
        invalidate();
    }

    public void setMiddleText(String text) {
        if (!middleText.equals(text)) {
            middleText = text;
            invalidate();
        }
    }

    public void setMiddleTextTypeface(Typeface typeface) {
        middleTextPaint.setTypeface(typeface);
        invalidate();
    }

    public void setMiddleTextSize(int textSize) {
        int mainTextSizePx = CoreUtils.dpToPx(textSize);
        middleTextPaint.setTextSize(mainTextSizePx);
        invalidate();
    }

    public void setMiddleTextColor(int textColor) {
        middleTextPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Takes pixels and does not invalidate, so the change shows at the next redraw.
     */
    public void setStripleLeftMargin(int stripeLeftMargin) {
        this.stripeLeftMargin = stripeLeftMargin;
    }

    public void setRightTextColor(int color) {
        rightTextPaint.setColor(color);
        invalidate();
    }

    public void setRightTextSize(int textSize) {
        int mainTextSizePx = CoreUtils.dpToPx(textSize);
        rightTextPaint.setTextSize(mainTextSizePx);
        invalidate();
    }

    public void setRightTextTypeface(Typeface rightTextTypeface) {
        rightTextPaint.setTypeface(rightTextTypeface);
        invalidate();
    }

    public void setDrawPinkChevron(boolean drawPinkChevron) {
        this.drawPinkChevron = drawPinkChevron;
        invalidate();
    }

    /**
     * Both values are pixel distances from the right edge, replacing the defaults of 36 dp and 23
     * dp.
     */
    public void setIconInsets(int rightTextInset, int chevronInset) {
        this.rightTextInset = rightTextInset;
        this.chevronInset = chevronInset;
        invalidate();
    }

    /**
     * Passing null clears the rating without invalidating, so the stars vanish only at the next
     * redraw.
     */
    public void setItemRating(ItemRating itemRating) {
        this.itemRating = itemRating;

        if (itemRating != null) {
            if (starRatingView == null) {
                // Created once with fixed styling. Its padding puts the stars 107 dp left of the
                // screen's right edge and 15 dp from the top, measured against screen width rather
                // than view width.
                starRatingView = new StarRatingView(AppContextHolder.context);
                starRatingView.setRowStyle(StarRatingView.RowStyle.Single);
                starRatingView.setSizeStyle(StarRatingView.SizeStyle.Big);
                starRatingView.setTextStyle(StarRatingView.TextStyle.Nothing);
                starRatingView.setMaxRating(5);
                starRatingView.setPadding(CoreUtils.getScreenWidth() - CoreUtils.dpToPx(107), CoreUtils.dpToPx(15), 0, 0);
            }

            starRatingView.setCurrentRating(this.itemRating.stars);

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int mainTextStartX = textLeftMargin + getLeftPaddingOffset();

        // The baseline is the vertical centre plus a third of the ascent's magnitude, since ascent
        // is negative. For example, a height of 132 px and an ascent of -45 give 66 + 15 = 81.
        int mainTextStartY = (int) (getMeasuredHeight() / 2 + (-mainTextPaint.ascent() / 3.f));

        if (!multilineTextMode) {
            canvas.drawText(mainText, mainTextStartX, mainTextStartY, mainTextPaint);
        }

        int rightTextWidth = (int) rightTextPaint.measureText(rightText);
        // Right-aligns the text. For example, a width of 1080, an inset of 108 and a text width of
        // 200 give x = 772.
        int rightTextX = getWidth() - rightTextInset - rightTextWidth;
        int rightTextY = mainTextStartY;

        canvas.drawText(rightText, rightTextX, rightTextY, rightTextPaint);

        // Starts 5 dp after the main text's width, even in multiline mode where the main text is
        // not drawn.
        int middleTextStartX = textLeftMargin + getLeftPaddingOffset() + (int)mainTextPaint.measureText(mainText) + CoreUtils.dpToPx(5);
        int middleTextStartY = mainTextStartY;

        canvas.drawText(middleText, middleTextStartX, middleTextStartY, middleTextPaint);

        // Either chevron is drawn only after both chevron pictures have loaded. Width and height
        // come from whichever of the two arrived last.
        if (drawChevron && chevronPicture != null && pinkChevronPicture != null) {
            float x = getWidth() - chevronInset;
            // Centres the picture vertically within the measured height.
            float y = (float) (getMeasuredHeight() / 2.d - chevronHeight / 2.d);

            pictureBounds.left = x;
            pictureBounds.top = y;
            pictureBounds.right = x + chevronWidth;
            pictureBounds.bottom = y + chevronHeight;

            Picture picture = drawPinkChevron ? pinkChevronPicture : chevronPicture;
            try {
                canvas.drawPicture(picture, pictureBounds);
            }
            catch (UnsupportedOperationException e) {
                CoreUtils.logDebug(logTag,"UnsupportedException!");
            }
        }
        if (drawCheckImage && checkPicture != null) {
            // Uses the same x as the chevron, so enabling both draws them in the same spot.
            float x = getWidth() - chevronInset;
            float y = (float) (getMeasuredHeight() / 2.d - checkHeight / 2.d);

            pictureBounds.left = x;
            pictureBounds.top = y;
            pictureBounds.right = x + checkWidth;
            pictureBounds.bottom = y + checkHeight;

            try {
                canvas.drawPicture(checkPicture, pictureBounds);
            }
            catch (UnsupportedOperationException e) {
                CoreUtils.logDebug(logTag,"UnsupportedException!");
            }
        }

        if (progressBar != null) {
            // Lays the spinner out as a 20 dp square at the origin. The translate then moves its
            // top-left corner to the vertical centre, 20 dp plus twice chevronInset from the right
            // edge, and save and restore undo that shift for the stripes and stars drawn after it.
            progressBar.layout(0, 0, CoreUtils.dpToPx(20), CoreUtils.dpToPx(20));
            canvas.save();

            canvas.translate(getWidth() - CoreUtils.dpToPx(20) - chevronInset * 2, (float) (getMeasuredHeight() / 2.d));

            progressBar.draw(canvas);

            canvas.restore();
        }

        if (drawTopStripe) {
            // Stripes are 1 dp tall and drawn after the text and icons, so they sit on top of
            // them.
            canvas.drawRect(stripeLeftMargin, 0, getWidth() + 0, stripeHeight, stripePaint);
        }

        if (drawBottomStripe) {
            canvas.drawRect(stripeLeftMargin, getMeasuredHeight() - stripeHeight, getWidth() + 0, getMeasuredHeight(), stripePaint);
        }

        if (itemRating != null) {
            // starRatingView is always set here, because setItemRating creates it before storing a
            // non-null rating.
            starRatingView.drawStars(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A height spec of 0, which is UNSPECIFIED with size 0, is replaced by exactly 44 dp; any
        // other spec from the parent is used as given.
        super.onMeasure(widthSpec, heightSpec == 0 ? MeasureSpec.makeMeasureSpec(CoreUtils.dpToPx(44), MeasureSpec.EXACTLY) : heightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touches and never dims.
        if(!isEnabled()) {
            return false;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Dims only after the tap timeout, so quick taps never flash. Release or cancel
            // removes the pending dim and restores full alpha.
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    setAlpha(0.3f);
                }
            };

            postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            removeCallbacks(pressRunnable);
            if (getAlpha() != 1.0f) {
                setAlpha(1.0f);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, which
     * here is the thread that constructs or attaches the view.
     */
    private class SvgLoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Once all three pictures are present, any further notification only unregisters
                // the handler.
                if (chevronPicture != null && checkPicture != null && pinkChevronPicture != null) {
                    NotificationCenter.getInstance().removeHandler(notificationHandler);
                    return;
                }

                // Expects msg.obj to be a map holding NOTIFICATION_DATA. A failed cast or a null
                // value is caught by the outer catch and printed.
                HashMap<String, Object> notificationData = (HashMap<String, Object>) msg.obj;

                SVGFileNotificationData svgFileNotificationData = (SVGFileNotificationData) notificationData.get(NotificationCenter.Keys.NOTIFICATION_DATA);

                // Each picture is taken only from the first notification for its path. Its size is
                // half its intrinsic size, treated as dp: a 30×48 picture gives dpToPx(15) by
                // dpToPx(24).
                if (svgFileNotificationData.fileURL.equals("images/chevron.svgz") && chevronPicture == null) {
                    chevronPicture = svgFileNotificationData.picture;
                    chevronWidth = CoreUtils.dpToPx(chevronPicture.getWidth() / 2.f);
                    chevronHeight = CoreUtils.dpToPx(chevronPicture.getHeight() / 2.f);
                    invalidate();
                }
                else if (svgFileNotificationData.fileURL.equals("images/check_image.svgz") && checkPicture == null) {
                    checkPicture = svgFileNotificationData.picture;
                    checkWidth = CoreUtils.dpToPx(checkPicture.getWidth() / 2.f);
                    checkHeight = CoreUtils.dpToPx(checkPicture.getHeight() / 2.f);
                    invalidate();
                }
                else if (svgFileNotificationData.fileURL.equals("images/pink_chevron.svgz") && pinkChevronPicture == null) {
                    pinkChevronPicture = svgFileNotificationData.picture;
                    // Overwrites the shared chevron size set by the grey chevron, if that one
                    // arrived earlier.
                    chevronWidth = CoreUtils.dpToPx(pinkChevronPicture.getWidth() / 2.f);
                    chevronHeight = CoreUtils.dpToPx(pinkChevronPicture.getHeight() / 2.f);
                    invalidate();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created lazily and reused until onDetachedFromWindow sets the field back to null.
     */
    private void ensureNotificationHandler() {
        if (notificationHandler == null) {
            notificationHandler = new SvgLoadHandler();
        }
    }
}
