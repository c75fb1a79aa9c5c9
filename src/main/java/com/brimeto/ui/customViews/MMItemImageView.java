/*
 * Draws a product image for an article id, fetched with Glide from a URL that BasketUtils builds
 * from the id, an image variant and a pixel size. The view paints everything itself in
 * dispatchDraw: the loaded bitmap scaled to fit and centred, a no-image placeholder after a
 * failure, or progress dots while waiting. loadImage records the article and variant and calls
 * startLoad, which skips any request whose size is still zero. onAttachedToWindow and
 * onSizeChanged call startLoad again, so a load held back for lack of a size starts once the view
 * has been measured. The Glide callbacks in imageTarget set the loading, failed and drawable
 * fields and then invalidate the view.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brimeto.AppContextHolder;
import com.brimeto.BasketUtils;
import com.brimeto.GlideHelper;
import com.brimeto.core.CoreUtils;

public class MMItemImageView extends View {
    private static final String TAG = MMItemImageView.class.getSimpleName();
    /**
     * Shared by all instances and only read while drawing. Anti-aliasing is switched on once, in
     * the static block below.
     */
    private static Paint paint = new Paint();
    private CustomProgressBar progressBar;
    private NoImageStubView errorIndicator;
    private String imageUrl;
    private int articleId;
    private int requestedWidth;
    private int requestedHeight;
    /**
     * Starts at -1 so that a first load with variant 0 is not taken for a repeat of the current
     * image.
     */
    private int imageVariant;
    private boolean useCache;
    /**
     * loading marks a request in flight for requestedWidth x requestedHeight. rectFixed, once set
     * by setDisplaySize, stops dispatchDraw from recomputing destRect, and nothing in this class
     * resets it.
     */
    private boolean loading, rectFixed;
    private BitmapDrawable drawable;
    private Rect destRect = new Rect();
    private boolean failed, needMaxImage = false;
    /**
     * True when the image size follows the view's measured size; false when the caller passed an
     * explicit width and height.
     */
    private boolean sizeFromView = true;

    static {
        paint.setAntiAlias(true);
    }

    public MMItemImageView(Context context) {
        super(context);
        imageVariant = -1;
        init();
    }

    public MMItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageVariant = -1;
        init();
    }

    public MMItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageVariant = -1;
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        progressBar = new CustomProgressBar(AppContextHolder.context);
        progressBar.setParentView(this);
        progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.SMALL);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // For view-sized loads the measured size at attach time may still be 0 x 0. startLoad then
        // does nothing, and onSizeChanged starts the real load. For explicit sizes the stored
        // request size is reused.
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        if (sizeFromView) {
            startLoad(w, h);
        } else {
            startLoad(requestedWidth, requestedHeight);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressBar != null) progressBar.setParentView(null);
        // The bitmap is dropped on detach, so a view that is attached again reloads it through
        // onAttachedToWindow.
        drawable = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeFromView) startLoad(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawable != null) {
            final int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            final int ww = getMeasuredWidth(), wh = getMeasuredHeight();
            // Fit-centre scaling. A 400 x 200 bitmap in a 300 x 300 view gives scale min(0.75,
            // 1.5) = 0.75, an image of 300 x 150, dx 0 and dy 75, so destRect is (0, 75, 300,
            // 225).
            final float scale = Math.min((float) ww / width, (float) wh / height);
            final int sw = (int) (width * scale), sh = (int) (height * scale);
            final int dx = (ww - sw) / 2, dy = (wh - sh) / 2;
            if (!rectFixed) {
                destRect.left = dx;
                destRect.top = dy;
                destRect.right = sw + dx;
                destRect.bottom = sh + dy;
            }
            canvas.drawBitmap(drawable.getBitmap(), null, destRect, paint);
        } else if (failed && drawable == null) {
            if (errorIndicator == null) {
                errorIndicator = new NoImageStubView(AppContextHolder.context);
            }
            errorIndicator.drawPlaceholder(canvas, getMeasuredWidth(), getMeasuredHeight());
        } else {
            progressBar.drawDots(canvas, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Acts only when a bitmap is already present and both sizes are positive. The image is centred
     * horizontally and pinned to the bottom: in a 300 x 300 view, a 200 x 100 size gives left 50,
     * top (150 - 50) * 2 = 200, right 250 and bottom 300.
     */
    public void setDisplaySize(int width, int height) {
        if (drawable != null) {
            if (width > 0 && height > 0) {
                if (!rectFixed) rectFixed = true;
                destRect.left = getMeasuredWidth() / 2 - width / 2;
                destRect.top = (getMeasuredHeight() / 2 - height / 2) * 2;
                destRect.right = getMeasuredWidth() / 2 + width / 2;
                destRect.bottom = getMeasuredHeight();
                invalidate();
            }
        }
    }

    /**
     * Загрузка изображения, параметры равны параметрам View
     *
     * @param articleId артикул товара
     * @param useCache  использорвать кэширование
     */
    public void loadImage(int articleId, boolean useCache) {
        // Uses the measured size at the moment of the call and sets sizeFromView. If the view is
        // not measured yet, the size-change callback supplies the real size later.
        loadImageInternal(articleId, 0, getMeasuredWidth(), getMeasuredHeight(), true, useCache);
    }

    /**
     * Загрузка изображения с заданнным разрешением
     *
     * @param articleId артикул товара
     * @param width     ширина изображения
     * @param height    высота изображения
     * @param useCache  использорвать кэширование
     */
    public void loadImage(int articleId, int width, int height, boolean useCache) {
        loadImageInternal(articleId, 0, width, height, false, useCache);
    }

    /**
     * Загрузка изображения с заданнным разрешением
     *
     * @param articleId    артикул товара
     * @param imageVariant вариация изображения
     * @param width        ширина изображения
     * @param height       высота изображения
     * @param useCache     использорвать кэширование
     */
    public void loadImage(int articleId, int imageVariant, int width, int height, boolean useCache) {
        loadImageInternal(articleId, imageVariant, width, height, false, useCache);
    }

    /**
     * Параметры изображения для загрузки
     *
     * @param articleId    артикул товара
     * @param imageVariant вариация изображения
     * @param width        ширина изображения
     * @param height       высота изображения
     * @param fromView     true - использовать размеры View, false - использовать переданные width, height
     * @param useCache     использорвать кэширование
     */
    private void loadImageInternal(int articleId, int imageVariant, int width, int height, boolean fromView, boolean useCache) {
        // A request for the same article and variant is ignored, even if the size or the cache
        // choice differs. Otherwise the pending Glide request is cleared and all load state is
        // reset before starting again.
        if (this.articleId != articleId || this.imageVariant != imageVariant) {
            cancelLoad();
            this.articleId = articleId;
            this.imageVariant = imageVariant;
            this.useCache = useCache;
            this.sizeFromView = fromView;
            loading = false;
            failed = false;
            drawable = null;
            startLoad(width, height);
            invalidate();
        } else {
            CoreUtils.logDebug(TAG, "Отмена загрузки!");
            CoreUtils.logDebug("Картинки", "Игнорим");
        }
    }

    private void startLoad(int width, int height) {
        // An article id of 0 or a zero dimension means there is nothing to load yet.
        if (articleId != 0 && width != 0 && height != 0) {
            // Avoids a second request for the size that is already loading.
            if (!loading || requestedWidth != width || requestedHeight != height) {
                // A bitmap that already has the requested intrinsic size is kept. When
                // needMaxImage is set, any existing bitmap is kept whatever its size.
                if (drawable == null || ((width != drawable.getIntrinsicWidth() || height != drawable.getIntrinsicHeight()) && !needMaxImage)) {
                    loading = true;
                    requestedWidth = width;
                    requestedHeight = height;
                    imageUrl = BasketUtils.buildImageUrl(articleId, imageVariant, width, height);
                    GlideHelper.getGlideRequests(getContext())
                            .load(imageUrl)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                            .into(imageTarget);
                }
            }
        }
    }

    private final com.bumptech.glide.request.target.SimpleTarget<Drawable> imageTarget = new com.bumptech.glide.request.target.SimpleTarget() {

        @Override
        public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
            // The loaded resource must be a BitmapDrawable, or the cast in onDrawableReady fails.
            onDrawableReady((Drawable) resource, transition);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            Log.wtf("GLIDE", "failed " + imageUrl);
            // Clearing loading lets a later startLoad for the same size try again. Setting failed
            // switches dispatchDraw to the placeholder.
            failed = true;
            loading = false;
            invalidate();
        }

        public void onDrawableReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
            Log.wtf("GLIDE", "success " + imageUrl);
            failed = false;
            loading = false;
            drawable = (BitmapDrawable) resource;
            invalidate();
        }
    };

    /**
     * Использовать другую картинку
     *
     * @param array id drawable-ресурса
     */
    public void setDrawableToDraw(int array) {
        // The resource must be a BitmapDrawable. The article id is left unchanged, so a pending
        // Glide result can still replace this image.
        drawable = (BitmapDrawable) ContextCompat.getDrawable(AppContextHolder.context, array);
        invalidate();
    }

    public void setNeedMaxImage(boolean b) {
        // When set, startLoad keeps an existing bitmap instead of reloading when the view size
        // changes.
        needMaxImage = b;
    }

    public void cancelLoad() {
        // Cancels any pending request into imageTarget. The loading flag is left as it is;
        // loadImageInternal resets it.
        GlideHelper.getGlideRequests(getContext()).clear(imageTarget);
    }
}
