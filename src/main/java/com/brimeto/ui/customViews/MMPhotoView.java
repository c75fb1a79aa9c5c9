/*
 * Shows an image from a URL, loaded with Glide and drawn by the view itself in dispatchDraw rather
 * than as the ImageView's own drawable. setImageURL and loadImage reset the load state and call
 * startLoad, whose listener stores the result in the drawable field and invalidates the view.
 * Without a requested size the bitmap is fit-centred; after loadImage it is centre-cropped to the
 * view and can get rounded corners. While nothing has loaded, progress dots appear only if
 * setShowProgressView(true) was called.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.brimeto.AppContextHolder;
import com.brimeto.R;
import com.brimeto.core.CoreUtils;

public class MMPhotoView extends android.support.v7.widget.AppCompatImageView {

	private static final String TAG = MMItemImageView.class.getSimpleName();
	private static Paint paint = new Paint();
	private String imageUrl;
	private Integer radius = null;
	private int requestedWidth, requestedHeight;
	private boolean sizedRequest = false, loading = false, failed = false;
	private BitmapDrawable drawable;
	private Rect destRect = new Rect();
	private CustomProgressBar progressBar;
	private boolean showProgressView;

	static {
		paint.setAntiAlias(true);
	}

	public MMPhotoView(Context context) {
		super(context);
		initProgressBar();
	}

	public MMPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initProgressBar();
	}

	public MMPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initProgressBar();
	}

	private void initProgressBar() {
		progressBar = new CustomProgressBar(AppContextHolder.context);
		progressBar.setParentView(this);
		progressBar.setStyleOfIndicator(CustomProgressBar.StyleOfIndicator.SMALL);
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the request bound to this view and resets drawable and loading, so startLoad in
		// onAttachedToWindow can run again. Without the reset of loading, startLoad's guard would
		// block the reload.
		Glide.with(AppContextHolder.context).clear(this);
		drawable = null;
		loading = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startLoad();
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (drawable != null) {
			final int width = drawable.getIntrinsicWidth(), height = drawable
					.getIntrinsicHeight();
			final int ww = getMeasuredWidth(), wh = getMeasuredHeight();
			final float scale = Math.min((float) ww / width, (float) wh / height);
			final int sw = (int) (width * scale), sh = (int) (height * scale);
			final int dx = (ww - sw) / 2, dy = (wh - sh) / 2;
			destRect.left = dx;
			destRect.top = dy;
			destRect.right = sw + dx;
			destRect.bottom = sh + dy;
			// sizedRequest is only ever set to true, by loadImage, so after one such call it stays
			// on for later setImageURL calls as well.
			if (sizedRequest) {
				if (radius != null) {
					if (!failed) {
						// Crops the bitmap to the view's width and height, rounds its corners with
						// radius and draws it at the top-left corner, ignoring destRect.
						canvas.drawBitmap(CoreUtils.roundCorners(CoreUtils.centerCrop(drawable.getBitmap(), getWidth(), getHeight()), radius), 0, 0, null);
					} else {
						canvas.drawBitmap(CoreUtils.roundCorners(CoreUtils.centerCrop(drawable.getBitmap(), getWidth() / 2, getHeight()), radius), null, destRect, paint);
					}

				} else {
					canvas.drawBitmap(CoreUtils.centerCrop(drawable.getBitmap(), getWidth(), getHeight()), 0, 0, null);
				}
			} else {
				canvas.drawBitmap(drawable.getBitmap(), null, destRect, paint);
			}
		} else if (showProgressView) {
			progressBar.drawDots(canvas, getMeasuredWidth(), getMeasuredHeight());
		}
	}


	public void setShowProgressView(boolean showProgressView) {
		this.showProgressView = showProgressView;
	}

	public void setImageURL(final String imageURL) {
		// The same URL is ignored. A new one clears the old bitmap and starts a fresh load.
		if ((imageUrl == null) || (!imageUrl.equals(imageURL))) {
			imageUrl = imageURL;
			failed = false;
			drawable = null;
			loading = false;
			startLoad();
			invalidate();
		}
	}

	public void loadImage(final String url, final int w, final int h, final Integer rad) {
		if ((imageUrl == null) || (!imageUrl.equals(url))) {
			radius = rad;
			sizedRequest = true;
			requestedWidth = w;
			requestedHeight = h;
			imageUrl = url;
			failed = false;
			drawable = null;
			loading = false;
			startLoad();
			invalidate();
		}
	}

	private void startLoad() {
		// Loads only when there is a URL, no load in flight, no failure and no bitmap yet.
		if (imageUrl != null && !loading && !failed && drawable == null) {
			loading = true;
			Glide.with(AppContextHolder.context)
					.load(imageUrl)
					.apply(new com.bumptech.glide.request.RequestOptions().override(requestedWidth, requestedHeight))
					.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
							// On failure the launcher icon is shown in place of the photo. Both
							// callbacks return true, which stops Glide from setting the image on
							// this ImageView, so only dispatchDraw paints it.
							drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
							loading = false;
							invalidate();
							return true;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							failed = false;
							loading = false;
							drawable = (BitmapDrawable) resource;
							invalidate();
							return true;
						}
					})
					.into(this);
		}
	}
}
