/*
 * Draws the no_image_stub drawable at twice its decoded size, centred in the view. Each onDraw
 * decodes and scales a new bitmap.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.brimeto.R;

public class NoImageStubView extends View
{

	public NoImageStubView(Context context)
	{
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawPlaceholder(canvas, getMeasuredWidth(), getMeasuredHeight());
	}

	public void drawPlaceholder(Canvas canvas, int viewWidth, int viewHeight)
	{
		Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.no_image_stub);
		// Passing false as the filter flag scales without bilinear filtering, which keeps edges
		// hard.
		Bitmap dstBmp = Bitmap.createScaledBitmap(srcBmp, srcBmp.getWidth() * 2, srcBmp.getHeight() * 2, false);
		// Each offset is half the view size minus half the bitmap size. For example, a 300 px wide
		// view and a 100 px scaled bitmap give x = 150 - 50 = 100.
		canvas.drawBitmap(dstBmp, viewWidth / 2 - dstBmp.getWidth() / 2, viewHeight / 2 - dstBmp.getHeight() / 2, new Paint());
	}
}
