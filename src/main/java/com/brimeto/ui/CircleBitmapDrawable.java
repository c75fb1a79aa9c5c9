package com.brimeto.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that paints a bitmap clipped to a circle around the bitmap's center.
 */
public class CircleBitmapDrawable extends Drawable {
	private RectF bounds;
	private final BitmapShader shader;
	private final Paint paint;
	private final boolean circular;
	private final float centerX;
	private final float centerY;
	private final float radius;

	/** Offset of the circle center on the X axis. */
	private float offsetX;

	/** Offset of the circle center on the Y axis. */
	private float offsetY;

	/**
	 * Defines drawable.
	 * @param bitmap - object of {@link android.graphics.Bitmap}, needed.
	 */
	public CircleBitmapDrawable(Bitmap bitmap) {
		// CLAMP repeats the bitmap's edge pixels for any drawn area outside the bitmap instead of
		// tiling it.
		this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setShader(this.shader);

		// This is integer division before widening to float, so a 101-pixel width gives 50.0, not
		// 50.5.
		this.centerX = bitmap.getWidth() / 2;
		this.centerY = bitmap.getHeight() / 2;
		// The radius is half the shorter side, so a 200x200 bitmap gives a circle at (100, 100) with
		// radius 100.
		this.radius = Math.min(centerX, centerY);

		this.circular = true;

		offsetX = 0;
		offsetY = 0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Only the size is kept, moved to the origin. It is used only by the rectangle branch.
		this.bounds = new RectF(0, 0, bounds.width(), bounds.height());
	}

	@Override
	public void draw(Canvas canvas) {
		if (circular) {
			// The circle is placed in bitmap coordinates plus the offsets, independent of the
			// drawable bounds.
			canvas.drawCircle(centerX + offsetX, centerY + offsetY, radius, paint);
		} else {
			canvas.drawRect(bounds, paint);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity() {
		// TRANSLUCENT because pixels outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	/* 
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
