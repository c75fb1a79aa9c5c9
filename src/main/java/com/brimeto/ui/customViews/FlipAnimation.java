/*
 * Rotates a view around its vertical axis with a Camera, interpolating the angle from fromDegrees
 * to toDegrees about a pivot. When built from two views, it turns 0 to 180 degrees over 500 ms
 * about the view's center. From the halfway point it subtracts 180 degrees and swaps visibility,
 * so the second view turns in from -90 to 0 instead of appearing mirrored: at interpolated time
 * 0.75 the angle is 135, drawn as -45. swapViews exchanges the two views so the same instance can
 * flip back.
 */
package com.brimeto.ui.customViews;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation
{
	private final float fromDegrees;
	private final float toDegrees;
	private float pivotX;
	private float pivotY;

	private Camera camera;
	private View fromView;
	private View toView;

	public FlipAnimation(final float fromDegrees, final float toDegrees, final float pivotX, final float pivotY)
	{
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	public FlipAnimation(View fromView, View toView)
	{
		this(0, 180, 0, 0);
		this.fromView = fromView;
		this.toView = toView;
		setDuration(500);
	}

	public void swapViews()
	{
		View view = fromView;
		fromView = toView;
		toView = view;
	}

	@Override
	public void initialize(final int width, final int height, final int parentWidth, final int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
		// Only the two-view form recenters the pivot; the four-argument form keeps the pivot it
		// was given.
		if (fromView != null) {
			pivotX = width / 2f;
			pivotY = height / 2f;
		}
	}

	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t)
	{
		final float fromDegrees = this.fromDegrees;
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		if (fromView != null && interpolatedTime >= 0.5f) {
			degrees -= 180f;
			// Checking toView's visibility makes the swap happen only once per run.
			if (toView.getVisibility() != View.VISIBLE) {
				fromView.setVisibility(View.GONE);
				toView.setVisibility(View.VISIBLE);
			}
		}
		final float pivotX = this.pivotX;
		final float pivotY = this.pivotY;
		final Camera cam = this.camera;

		final Matrix matrix = t.getMatrix();

		cam.save();
		cam.rotateY(degrees);
		cam.getMatrix(matrix);
		cam.restore();

		// Moves the pivot to the origin before the rotation and back after it, so the view turns
		// about the pivot instead of its top-left corner.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);

	}
}
