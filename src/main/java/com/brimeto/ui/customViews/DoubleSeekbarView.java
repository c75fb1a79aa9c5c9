/*
 * Pairs a range seekbar with two editable number fields for a from/to range. configure is expected
 * before the view is attached, because onAttachedToWindow reads the values it stored, binds the
 * listeners and pushes those values into the seekbar. Dragging mirrors both thumbs into the fields
 * and, when the drag ends, reports the range to the weakly held listener. Pressing Done in either
 * field clamps both texts, pushes them back into the seekbar and then reports. Numbers pass
 * through text in both directions, so formatValue decides the precision the seekbar receives.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeto.App;
import com.brimeto.R;
import com.brimeto.core.FontManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.double_seekbar)
public class DoubleSeekbarView extends LinearLayout
{
	@ViewById(R.id.fromSeekbarText)
	TextView fromLabel;

	@ViewById(R.id.fromSeekbarValue)
	StandardEditText fromValueInput;

	@ViewById(R.id.toSeekbarText)
	TextView toLabel;

	@ViewById(R.id.toSeekbarValue)
	StandardEditText toValueInput;

	@ViewById(R.id.crystal)
	CrystalRangeSeekbar rangeSeekbar;

	/**
	 * Bounds, step and initial selection set by configure, read at attach time and whenever input
	 * is committed.
	 */
	float minValue;
	float maxValue;
	float step;
	float selectedMin;
	float selectedMax;

	private InputMethodManager inputMethodManager =
			(InputMethodManager) App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	private WeakReference<RangeChangedListener> rangeListener = new WeakReference<>(null);

	public DoubleSeekbarView(final Context context)
	{
		super(context);
	}

	@AfterInject
	void onInit()
	{
	}

	/**
	 * Listeners are registered before the start values are applied, and apply() is called once
	 * after all values are set.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		fromLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		toLabel.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		fromValueInput.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));
		toValueInput.setTypeface(FontManager.loadTypeface(FontManager.Font.Regular));

		rangeSeekbar.setOnRangeSeekbarChangeListener(new CrystalRangeSeekbar.OnRangeSeekbarChangeListener()
		{
			@Override
			public void valueChanged(Number minValue, Number maxValue)
			{
				// A thumb resting on its bound shows its value in the lighter gray #999999,
				// otherwise in the dark text color. The check is exact float equality with the
				// configured bounds.
				if(minValue.floatValue() == DoubleSeekbarView.this.minValue)
				{
					fromValueInput.setTextColor(Color.parseColor("#999999"));
				}
				else
				{
					fromValueInput.setTextColor(ContextCompat.getColor(App.context, R.color.text_dark_gray_color));
				}

				if(maxValue.floatValue() == DoubleSeekbarView.this.maxValue)
				{
					toValueInput.setTextColor(Color.parseColor("#999999"));
				}
				else
				{
					toValueInput.setTextColor(ContextCompat.getColor(App.context, R.color.text_dark_gray_color));
				}
				fromValueInput.setText(formatValue(minValue.floatValue()));
				toValueInput.setText(formatValue(maxValue.floatValue()));
			}
		});

		// Only the final value after release is reported to the listener, not each intermediate
		// drag value.
		rangeSeekbar.setOnRangeSeekbarFinalValueListener(new CrystalRangeSeekbar.OnRangeSeekbarFinalValueListener()
		{
			@Override
			public void finalValue(Number minValue, Number maxValue)
			{
				notifyRangeChanged(minValue, maxValue);
			}
		});

		fromValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean isHandled = false;
				// Done commits both fields. The flag tells commitInputs which field was edited, so
				// that a crossed range is copied into that field.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					commitInputs(true);
					isHandled = true;
				}
				return isHandled;
			}
		});

		toValueInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean isHandled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					commitInputs(false);
					isHandled = true;
				}
				return isHandled;
			}
		});

		rangeSeekbar.setMaxValue(maxValue);
		rangeSeekbar.setMaxStartValue(maxValue);
		rangeSeekbar.setMinValue(minValue);
		rangeSeekbar.setMinStartValue(minValue);
		rangeSeekbar.setSteps(step);

		// fractional step
		if(step - (int) step > 0)
		{
			rangeSeekbar.setDataType(3);
		}

		// Start values go through formatValue and are parsed back, so the seekbar starts at the
		// displayed precision. With step 1, a selectedMin of 12.7 shows as "12" and the thumb
		// starts at 12.
		if(selectedMin > minValue)
		{
			fromValueInput.setText(formatValue(selectedMin));
			rangeSeekbar.setMinStartValue(Float.valueOf(fromValueInput
					.getText().toString()));
		}

		// selectedMax is applied only when it is positive and below maxValue; otherwise the upper
		// thumb stays at maxValue.
		if(selectedMax > 0 && selectedMax < maxValue)
		{
			toValueInput.setText(formatValue(selectedMax));
			rangeSeekbar.setMaxStartValue(Float.valueOf(toValueInput
					.getText().toString()));
		}
		rangeSeekbar.apply();
	}

	private void notifyRangeChanged(final Number minValue, final Number maxValue)
	{
		if(rangeListener.get() != null)
		{
			rangeListener.get().rangeChanged(minValue.floatValue(), maxValue.floatValue());
		}
	}

	/**
	 * Normalises both fields before applying. Empty fields get the bounds and out-of-range values
	 * are clamped. With min 0, max 100, step 10: from "150" becomes "90" and to "-5" becomes "10".
	 * If from is still not below to, the edited field copies the other. Text that does not parse
	 * is treated as empty.
	 */
	private void commitInputs(final boolean isFromField)
	{
		if(toValueInput.getText().toString().isEmpty() || !isNumber(toValueInput.getText().toString()))
		{
			toValueInput.setText(formatValue(maxValue));
		}
		if(fromValueInput.getText().toString().isEmpty() || !isNumber(fromValueInput.getText().toString()))
		{
			fromValueInput.setText(formatValue(minValue));
		}
		if(Float.valueOf(toValueInput.getText().toString()) > maxValue)
		{
			toValueInput.setText(formatValue(maxValue));
		}
		if(Float.valueOf(fromValueInput.getText().toString()) < minValue)
		{
			fromValueInput.setText(formatValue(minValue));
		}
		if(Float.valueOf(fromValueInput.getText().toString()) > maxValue)
		{
			fromValueInput.setText(formatValue(maxValue - step));
		}
		if(Float.valueOf(toValueInput.getText().toString()) < minValue)
		{
			toValueInput.setText(formatValue(minValue + step));
		}

		// After clamping, an equal or crossed pair collapses to one value by copying into the
		// edited field: from "40" and to "30", with from edited, both become "30".
		if(Float.valueOf(fromValueInput.getText().toString())
				>= Float.valueOf(toValueInput.getText().toString()))
		{
			if(isFromField)
			{
				fromValueInput.setText(toValueInput.getText().toString());
			}
			else
			{
				toValueInput.setText(fromValueInput.getText().toString());
			}
		}

		if(Float.valueOf(toValueInput.getText().toString())
				>= Float.valueOf(fromValueInput.getText().toString()))
		{
			rangeSeekbar.setMaxStartValue(Float.valueOf(toValueInput.getText()
					.toString()));
			rangeSeekbar.setMinStartValue(Float.valueOf(fromValueInput.getText()
					.toString()));
		}
		else
		{
			rangeSeekbar.setMinStartValue(Float.valueOf(fromValueInput.getText()
					.toString()));
			rangeSeekbar.setMaxStartValue(Float.valueOf(toValueInput.getText()
					.toString()));
		}

		// The listener gets the seekbar's selected values after apply rather than the raw text, so
		// it sees what the seekbar settled on. The soft keyboard is toggled between the two steps.
		rangeSeekbar.apply();
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		notifyRangeChanged(rangeSeekbar.getSelectedMinValue().floatValue(), rangeSeekbar.getSelectedMaxValue().floatValue());
	}

	/**
	 * Accepts any text that Float.valueOf parses, so exponent forms such as "1e2" count as
	 * numbers.
	 */
	private boolean isNumber(final String text)
	{
		try
		{
			Float.valueOf(text);
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * A step with a positive fractional part, such as 0.5, gives one decimal, so 12.34 becomes
	 * "12.3". Otherwise the value is truncated toward zero, so 12.7 becomes "12" and -3.9 becomes
	 * "-3". Locale.ROOT keeps the '.' separator, which Float.valueOf can parse back.
	 */
	private String formatValue(final float value)
	{
		String formatedString = "";
		float roundedStep = step - (int) step;

		if(roundedStep > 0)
		{
			formatedString = String.format(Locale.ROOT, "%.1f", value);
		}
		else
		{
			formatedString = String.valueOf((int) value);
		}
		return formatedString;
	}

	/**
	 * When step is not positive or exceeds half of |maxValue|, maxValue is widened by the
	 * remainder of the range modulo step. For example, min 0, max 10 and step 6 give 10 % 6 = 4,
	 * so max becomes 14. The views must already be bound, because both fields are written here and
	 * both start out showing minValue.
	 */
	public void configure(final float minValue, final float maxValue, final float step, final float selectedMin, final float selectedMax)
	{
		this.step = step;
		this.selectedMin = selectedMin;
		this.selectedMax = selectedMax;
		this.minValue = minValue;
		this.maxValue = maxValue;

		if(!(this.step > 0) || !(this.step <= Math.abs(this.maxValue) / 2))
		{
			this.maxValue += (this.maxValue - this.minValue) % this.step;
		}

		fromValueInput.setText(formatValue(minValue));
		toValueInput.setText(formatValue(minValue));
	}

	public void setDelegate(final RangeChangedListener delegate)
	{
		rangeListener = new WeakReference<>(delegate);
	}

	/**
	 * Receives the range after a drag ends or after a field is committed.
	 */
	public interface RangeChangedListener
	{
		void rangeChanged(final float minValue, final float maxValue);
	}
}
