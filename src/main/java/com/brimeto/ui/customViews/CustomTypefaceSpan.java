/*
 * A text span that applies a given Typeface object instead of a font family name, for both drawing
 * and measuring, so measured widths match what is drawn.
 */
package com.brimeto.ui.customViews;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan
{

	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface type)
	{
		super(family);
		typeface = type;
	}

	@Override
	public void updateDrawState(TextPaint drawState)
	{
		applyTypeface(drawState, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint)
	{
		applyTypeface(paint, typeface);
	}

	/**
	 * Style bits the paint's current typeface has but tf lacks are faked: bold with fake-bold text
	 * and italic with a -0.25 skew. An old BOLD_ITALIC with tf BOLD gives need = 3 & ~1 = 2, so
	 * only the skew is added; a null current typeface counts as normal and adds nothing.
	 */
	private static void applyTypeface(Paint paint, Typeface tf)
	{
		final Typeface old = paint.getTypeface();
		final int oldStyle = old == null ? 0 : old.getStyle();
		final int need = oldStyle & ~tf.getStyle();

		if ((need & Typeface.BOLD) != 0)
		{
			paint.setFakeBoldText(true);
		}
		if ((need & Typeface.ITALIC) != 0)
		{
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(tf);
	}
}
