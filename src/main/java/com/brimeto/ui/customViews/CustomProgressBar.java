/*
 * Draws an animated three-dot loading indicator whose frame comes from the wall clock, not from
 * per-instance state. onMeasure fixes the size from the chosen style, and setStyleOfIndicator
 * picks the dot diameter and gap. onDraw hands the measured size to drawDots, which paints each
 * dot and schedules the next redraw 100 ms later. The paints and the animation start time are
 * static, so every instance shares them and all indicators on screen show the same phase.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brimeto.core.CoreUtils;

public class CustomProgressBar extends View
{
	private static final String TAG = CustomProgressBar.class.getSimpleName();
	/**
	 * Captured once, when the class loads. drawDots measures elapsed time from here, so an
	 * indicator created later joins the cycle mid-phase rather than starting at phase 0.
	 */
	private static final long startTime = System.currentTimeMillis();

	/**
	 * The four paints are shared by all instances and configured once in the static block, so
	 * changing one changes every indicator.
	 */
	private static final Paint darkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint mediumPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Drawing with this transparent paint leaves the area unchanged, which is how a dot is
	 * switched off in a phase.
	 */
	private static final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Drives both onMeasure and the dot geometry; every constructor sets it to BIG through
	 * initStyle.
	 */
	private StyleOfIndicator indicatorStyle;
	/**
	 * Diameter and gap in pixels, converted from dp by setStyleOfIndicator.
	 */
	private int dotSize, dotSpacing;
	/**
	 * When set, drawDots sends its next-frame request to this view instead of to the indicator
	 * itself.
	 */
	private View parentView;

	static
	{
		darkPaint.setColor(Color.parseColor("#9A9A9A"));
		darkPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		mediumPaint.setColor(Color.parseColor("#D2D2D2"));
		mediumPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		lightPaint.setColor(Color.parseColor("#E8E8E8"));
		lightPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		clearPaint.setColor(Color.TRANSPARENT);
		clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	///////////////////////////////////////
	////  CONSTRUCTORS ////////////////////
	//////////////////////////////////////

	public CustomProgressBar(Context context)
	{
		super(context);
		initStyle();
	}

	public CustomProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initStyle();
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initStyle();
	}

	///////////////////////////////////////
	////  PUBLIC METHODS  /////////////////
	//////////////////////////////////////

	public void initStyle()
	{
		// Called from every constructor, so dotSize and dotSpacing are non-zero before the first
		// measure.
		setStyleOfIndicator(StyleOfIndicator.BIG);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		drawDots(canvas, getMeasuredWidth(), getMeasuredHeight());
	}

	/**
	 * Only stores the style and the matching sizes; nothing is re-measured or redrawn here, so the
	 * change shows on the next layout and draw pass. BIG gives a 12 dp dot with 3 dp gaps and
	 * SMALL an 8 dp dot with 2 dp gaps; a null style keeps the previous sizes.
	 */
	public void setStyleOfIndicator(StyleOfIndicator style)
	{
		this.indicatorStyle = style;

		if (indicatorStyle == StyleOfIndicator.BIG)
		{
			this.dotSize = CoreUtils.dpToPx(12.0);
			this.dotSpacing = CoreUtils.dpToPx(3.0);
		}
		else if (style == StyleOfIndicator.SMALL)
		{
			this.dotSize = CoreUtils.dpToPx(8.0);
			this.dotSpacing = CoreUtils.dpToPx(2.0);
		}
	}

	public View getParentView()
	{
		return parentView;
	}

	public void setParentView(View parentView)
	{
		this.parentView = parentView;
	}

	/**
	 * The frame index is elapsed time in 500 ms steps modulo 7, a 3.5 s cycle. Dot 0 shows in
	 * phases 0–2, dot 1 in 1–3 and dot 2 in 2–4, and phases 5–6 show none. For example, 1200 ms
	 * gives phase 2 with all three dots, while 2600 ms gives phase 5 with all hidden.
	 */
	public void drawDots(Canvas canvas, int width, int height)
	{
		long timePassed = (System.currentTimeMillis() - startTime) / 500;
		timePassed = timePassed % 7;

		// Row width is three diameters plus two gaps. For BIG that is 12·3 + 3·2 = 42 dp, the
		// width onMeasure reports, so leftPos is about 0 at the natural size and grows only when
		// the view is stretched.
		int dotsWidth = (dotSize) * 3 + (dotSpacing * 2);
		int dotsHeight = dotSize;

		int leftPos = (width - dotsWidth) / 2;
		int topPos = (height - dotsHeight) / 2;

		// 0
		if (timePassed < 3)
		{
			// A circle centre sits half a diameter in from the row's left and top edges; each
			// following dot shifts right by one diameter plus one gap.
			canvas.drawCircle(dotSize / 2 + leftPos, dotSize / 2 + topPos, dotSize / 2, darkPaint);
		}
		else
		{
			canvas.drawCircle(dotSize / 2 + leftPos, dotSize / 2 + topPos, dotSize / 2, clearPaint);

		}

		// 1
		if (timePassed > 0 && timePassed < 4)
		{
			canvas.drawCircle(dotSize / 2 + leftPos + dotSize + dotSpacing, dotSize / 2 + topPos, dotSize / 2, mediumPaint);
		}
		else
		{
			canvas.drawCircle(dotSize / 2 + leftPos + dotSize + dotSpacing, dotSize / 2 + topPos, dotSize / 2, clearPaint);
		}

		// 2
		if (timePassed > 1 && timePassed < 5)
		{
			canvas.drawCircle(dotSize / 2 + leftPos + (dotSize + dotSpacing) * 2, dotSize / 2 + topPos, dotSize / 2, lightPaint);
		}
		else
		{
			canvas.drawCircle(dotSize / 2 + leftPos + (dotSize + dotSpacing) * 2, dotSize / 2 + topPos, dotSize / 2, clearPaint);
		}

		// Every draw schedules another one 100 ms ahead, so the animation keeps running as long as
		// the view is drawn. The 100 ms tick only resamples the 500 ms phase.
		if(parentView != null)
		{
			parentView.postInvalidateDelayed(100);
		}
		else
		{
			postInvalidateDelayed(100);
		}
	}

	/**
	 * Ignores the parent's measure specs and reports a fixed size of 42×12 dp for BIG and 28×8 dp
	 * for SMALL (8·3 + 2·2 = 28, three dots and two gaps).
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (indicatorStyle == StyleOfIndicator.BIG)
		{
			setMeasuredDimension(CoreUtils.dpToPx(42.0), CoreUtils.dpToPx(12.0));
		}
		else if (indicatorStyle == StyleOfIndicator.SMALL)
		{
			setMeasuredDimension(CoreUtils.dpToPx(28.0), CoreUtils.dpToPx(8.0));
		}
	}

	///////////////////////////////////////
	////  INNTERNAL CLASSES  //////////////
	//////////////////////////////////////

	public enum StyleOfIndicator
	{
		BIG,
		SMALL
	}
}
