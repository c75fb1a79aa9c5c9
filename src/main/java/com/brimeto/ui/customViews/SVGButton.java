/*
 * Draws one of two vector pictures on top of the FrameLayout's children: the first normally and
 * the second while the view is pressed. setImageUrls asks SvgLoader to load each URL and registers
 * the inner NotificationHandler with NotificationCenter for SVG_FILE_DOWNLOADED. The handler
 * matches each arriving file URL against firstUrl and secondUrl, stores the picture and redraws.
 * onTouchEvent sets the pressed state after the tap timeout and clears it on up, cancel or leaving
 * the bounds. Detaching drops the handler, and reattaching creates a new one and re-requests any
 * picture still missing.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.Enums;
import com.brimeto.core.NotificationCenter;
import com.brimeto.core.SvgLoader;
import com.brimeto.core.notificationObjects.SVGFileNotificationData;

import java.util.HashMap;

public class SVGButton extends FrameLayout {
	private static final String TAG = SVGButton.class.getSimpleName();

	/**
	 * EXACTLY sizes the picture from half its own dimensions, FIXED_SIZE uses fixedWidth by
	 * fixedHeight centred in the padded area, and ASPECT_FIT lets CoreUtils.fitRect scale it into
	 * that area.
	 */
	public enum DrawStyle {EXACTLY, FIXED_SIZE, ASPECT_FIT}

	private Picture firstPicture;
	private Picture secondPicture;
	private String firstUrl;
	private String secondUrl;
	/**
	 * Reused on every draw to avoid allocating; in ASPECT_FIT it is replaced by whatever fitRect
	 * returns.
	 */
	private RectF drawRect = new RectF();
	/**
	 * Becomes null after a detach, and onAttachedToWindow uses that null to know it must create
	 * and register a new handler.
	 */
	private NotificationHandler notificationHandler = new NotificationHandler();
	private int imagePaddingLeft;
	private int imagePaddingTop;
	private int imagePaddingRight;
	private int imagePaddingBottom;
	private DrawStyle drawStyle = DrawStyle.EXACTLY;
	/**
	 * Converted to pixels once, at construction, and read only by the FIXED_SIZE branch of
	 * dispatchDraw.
	 */
	private float fixedWidth = CoreUtils.dpToPx(44);
	private float fixedHeight = CoreUtils.dpToPx(44);
	/**
	 * Chooses which picture dispatchDraw uses; only onTouchEvent and its delayed runnable change
	 * it.
	 */
	private boolean isPressed;
	private Runnable pressRunnable;
	/**
	 * Only CENTER changes the EXACTLY offsets; any other value leaves the image at the top-left of
	 * the padded area.
	 */
	private int gravity = Gravity.CENTER;

	public SVGButton(Context context) {
		super(context);
		init();
	}

	public SVGButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SVGButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Canvas.drawPicture is not supported on hardware-accelerated canvases on older Android
		// versions, so the view draws through a software layer.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		NotificationCenter.getInstance().removeHandler(notificationHandler);
		notificationHandler = null;
	}

	public void setImageUrls(String newFirstUrl, String newSecondUrl) {
		// The reuse shortcuts below apply only when both current URLs are non-null; otherwise
		// everything falls through to a full reload.
		if (firstUrl != null && secondUrl != null) {
			// same urls, nothing to reload
			if (firstUrl.equals(newFirstUrl) && secondUrl.equals(newSecondUrl)) {
				return;
			}
			// urls swapped, swap the loaded pictures too
			if (firstUrl.equals(newSecondUrl) && secondUrl.equals(newFirstUrl)) {
				Picture tempPic1 = firstPicture;
				Picture tempPic2 = secondPicture;

				if (tempPic1 != null) {
					secondPicture = tempPic1;
				} else {
					secondPicture = null;
				}

				if (tempPic2 != null) {
					firstPicture = tempPic2;
				} else {
					firstPicture = null;
				}

				if (firstPicture != null || secondPicture != null) {
					invalidate();
				}
				firstUrl = newFirstUrl;
				secondUrl = newSecondUrl;

				if (firstPicture == null) {
					NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
					SvgLoader.getInstance().loadFromAsset(newFirstUrl);
				}
				if (secondPicture == null) {
					NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
					SvgLoader.getInstance().loadFromAsset(newSecondUrl);
				}
				return;
			}
		}
		// images will be reloaded
		firstUrl = newFirstUrl;
		secondUrl = newSecondUrl;
		firstPicture = null;
		secondPicture = null;
		// The observer is registered before the loads are requested, so the handler is already in
		// place when a load result is posted.
		NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
		SvgLoader.getInstance().loadFromAsset(newFirstUrl);
		SvgLoader.getInstance().loadFromAsset(newSecondUrl);
	}

	public void setDrawStyle(DrawStyle drawStyle) {
		this.drawStyle = drawStyle;
		invalidate();
	}

	public void setImageLeftPadding(int leftPadding) {
		this.imagePaddingLeft = leftPadding;
		invalidate();
	}

	public void setImageTopPadding(int topPadding) {
		this.imagePaddingTop = topPadding;
		invalidate();
	}

	public void setImageRightPadding(int rightPadding) {
		this.imagePaddingRight = rightPadding;
		invalidate();
	}

	public void setImageBottomPadding(int bottomPadding) {
		this.imagePaddingBottom = bottomPadding;
		invalidate();
	}

	public void setImagePadding(int left, int top, int right, int bottom) {
		this.imagePaddingLeft = left;
		this.imagePaddingTop = top;
		this.imagePaddingRight = right;
		this.imagePaddingBottom = bottom;
		invalidate();
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		// No invalidate here, so the new gravity shows only on the next redraw.
		this.gravity = gravity;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On the first attach the field initializer has already made a handler, so this block runs
		// only after a detach. Registration on first use happens in setImageUrls instead.
		if (notificationHandler == null) {
			notificationHandler = new NotificationHandler();
			if ((firstUrl != null && firstPicture == null) || (secondUrl != null && secondPicture == null)) {
				NotificationCenter.getInstance().addObserver(notificationHandler, Enums.NotificationNames.SVG_FILE_DOWNLOADED);
				if (firstUrl != null && firstPicture == null) {
					SvgLoader.getInstance().loadFromAsset(firstUrl);
				}
				if (secondUrl != null && secondPicture == null) {
					SvgLoader.getInstance().loadFromAsset(secondUrl);
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels a pending press so the runnable cannot set isPressed after the view has left the
		// window.
		removeCallbacks(pressRunnable);
		NotificationCenter.getInstance().removeHandler(notificationHandler);
		if (notificationHandler != null) {
			notificationHandler = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// propagate setEnabled to children
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setEnabled(enabled);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Press tracking runs only when the superclass consumed the event, for example when the
		// view is clickable; otherwise isPressed never changes.
		boolean parent = super.onTouchEvent(event);
		if (parent) {
			boolean oldPressed = isPressed;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The pressed picture appears only once the tap timeout passes. A tap released
				// sooner removes the runnable, so the second picture is never shown.
				pressRunnable = new Runnable() {
					@Override
					public void run() {
						isPressed = true;
						invalidate();
					}
				};
				postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				removeCallbacks(pressRunnable);
				isPressed = false;
			}
			// Any event outside the measured bounds clears the press. Example: an ACTION_MOVE at x
			// = -5 cancels the pending runnable and restores the first picture.
			if (event.getX() < 0 || event.getX() > getMeasuredWidth() || event.getY() < 0 || event.getY() > getMeasuredHeight()) {
				removeCallbacks(pressRunnable);
				isPressed = false;
			}
			// Redraws only when this event changed the state; the delayed runnable invalidates on
			// its own.
			if (oldPressed != isPressed) {
				invalidate();
			}
		}
		return parent;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// While pressed, a null secondPicture means no image is drawn over the children.
		Picture picture = !isPressed ? firstPicture : secondPicture;

		if (picture != null) {
			// Each inset is the view's own padding plus the extra image padding.
			int paddingLeft = getPaddingLeft() + imagePaddingLeft;
			int paddingTop = getPaddingTop() + imagePaddingTop;
			int paddingRight = getPaddingRight() + imagePaddingRight;
			int paddingBottom = getPaddingBottom() + imagePaddingBottom;
			int width = getMeasuredWidth() - paddingLeft - paddingRight;
			int height = getMeasuredHeight() - paddingTop - paddingBottom;

			if (drawStyle == DrawStyle.EXACTLY) {
				// Half the picture's width and height are passed to CoreUtils.dpToPx. Example: an
				// 88×60 picture becomes dpToPx(44) by dpToPx(30).
				int imageWidth = CoreUtils.dpToPx(picture.getWidth() / 2.f);
				int imageHeight = CoreUtils.dpToPx(picture.getHeight() / 2.f);
				int offsetY = 0, offsetX = 0;
				if (gravity == Gravity.CENTER) {
					// Centres inside the padded area. Example: width 100 and imageWidth 60 give
					// offsetX 20; an image larger than the area gets a negative offset and
					// overflows both sides.
					offsetX = (width - imageWidth) / 2;
					offsetY = (height - imageHeight) / 2;
				} else if (gravity == Gravity.LEFT) {
					offsetX = 0;
				}
				// coordinates are in pixels!
				drawRect.left = paddingLeft + offsetX;
				drawRect.right = paddingLeft + imageWidth + offsetX;
				drawRect.top = paddingTop + offsetY;
				drawRect.bottom = paddingTop + imageHeight + offsetY;
			} else if (drawStyle == DrawStyle.FIXED_SIZE) {
				// Centred the same way as EXACTLY, with the offset truncated to an int.
				int offsetX = (int) ((width - fixedWidth) / 2);
				int offsetY = (int) ((height - fixedHeight) / 2);
				drawRect.left = paddingLeft + offsetX;
				drawRect.right = paddingLeft + fixedWidth + offsetX;
				drawRect.top = paddingTop + offsetY;
				drawRect.bottom = paddingTop + fixedHeight + offsetY;
			} else if (drawStyle == DrawStyle.ASPECT_FIT) {
				drawRect = CoreUtils.fitRect(width, height, picture.getWidth(), picture.getHeight(), drawRect);
				// The fitted rectangle is shifted by the padding, so it is treated as relative to
				// the padded area's origin.
				drawRect.left += paddingLeft;
				drawRect.right += paddingLeft;
				drawRect.top += paddingTop;
				drawRect.bottom += paddingTop;
			}

			canvas.drawPicture(picture, drawRect);
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so its messages are handled on the Looper of
	 * the thread that constructed the view.
	 */
	protected class NotificationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try {
				// Expects msg.obj to be a HashMap holding an SVGFileNotificationData under
				// NOTIFICATION_DATA. A wrong type or missing entry throws and is caught below.
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				SVGFileNotificationData notificationData = (SVGFileNotificationData) data.get(NotificationCenter.Keys.NOTIFICATION_DATA);
				// The two checks are independent, so when both URLs are equal one notification
				// fills both pictures.
				if (notificationData.fileURL.equals(firstUrl)) {
					firstPicture = notificationData.picture;
				}
				if (notificationData.fileURL.equals(secondUrl)) {
					secondPicture = notificationData.picture;
				}

				if (firstPicture != null || secondPicture != null) {
					invalidate();
				}

				// Unregisters only once both pictures are present; if one load never arrives, the
				// handler stays registered until detach.
				if (firstPicture != null && secondPicture != null) {
					NotificationCenter.getInstance().removeHandler(notificationHandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
