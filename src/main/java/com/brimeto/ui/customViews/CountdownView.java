/*
 * A countdown view showing days, hours, minutes and seconds until a given date. The constructors
 * inflate the binding and set the digit fonts. setDate starts a TickTimer that ticks once a second
 * and splits each remaining-time value into those four fields. Each setDate cancels the previous
 * timer, and detaching from the window cancels the current one.
 */
package com.brimeto.ui.customViews;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brimeto.core.CoreUtils;
import com.brimeto.core.FontManager;
import com.brimeto.core.TickTimer;
import com.brimeto.databinding.CountdownViewBinding;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CountdownView extends ConstraintLayout {

    /**
     * The running timer, or null before the first setDate and after the view detaches.
     */
    private TickTimer countdownTimer;
    private CountdownViewBinding binding;

    public CountdownView(Context context) {
        super(context);
        initViews(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The same typeface is applied to all four number fields.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = CountdownViewBinding.inflate(inflater, this, true);
        binding.daysCountdown.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
        binding.hoursCountdown.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
        binding.minutesCountdown.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
        binding.secondsCountdown.setTypeface(FontManager.loadTypeface(FontManager.Font.MMHeadlineProWebTTRegular));
    }

    /**
     * The timer's duration is the date minus the current time, in milliseconds, computed when
     * setDate is called. Cancelling the old timer first stops two timers from writing to the same
     * fields.
     */
    public void setDate(Date date) {
        final Calendar calendarNow = Calendar.getInstance();
        final Calendar pickupDateCalendar = Calendar.getInstance();
        pickupDateCalendar.setTime(date);

        if (countdownTimer != null)
            countdownTimer.cancel();

        countdownTimer = new TickTimer(pickupDateCalendar.getTimeInMillis() - calendarNow.getTimeInMillis(), 1000L) {
            @Override
            public void onTick(long timeLeft) {
                // The remainder is peeled off unit by unit. For example, timeLeft = 93784000 gives
                // 1 day, leaving 7384000. That gives 2 hours, leaving 184000, which gives 3
                // minutes and leaves 4000, or 4 seconds. The view shows "1" with the day word,
                // then "02", "03" and "04".
                long daysLeftInMillis = TimeUnit.MILLISECONDS.toDays(timeLeft);
                long hrsLeftInMillis =
                        timeLeft - TimeUnit.DAYS.toMillis(daysLeftInMillis);
                long minLeftInMillis =
                        hrsLeftInMillis - TimeUnit.HOURS.toMillis(TimeUnit.MILLISECONDS.toHours(hrsLeftInMillis));
                long secsLeftInMillis =
                        minLeftInMillis - TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(minLeftInMillis));
                long daysLeft = daysLeftInMillis;
                // The day count is not zero-padded and is followed by the word form that
                // CoreUtils.getDayWordForm returns for that count.
                binding.daysCountdown.setText(String.valueOf(daysLeft) + " " + CoreUtils.getDayWordForm((int) daysLeft));
                long hoursLeft = TimeUnit.MILLISECONDS.toHours(hrsLeftInMillis);
                // Values below 10 get a leading zero so each field always shows two digits.
                binding.hoursCountdown.setText(hoursLeft >= 10 ? String.valueOf(hoursLeft) : "0" + String.valueOf(hoursLeft));
                long minutesLeft = TimeUnit.MILLISECONDS.toMinutes(minLeftInMillis);
                binding.minutesCountdown.setText(minutesLeft >= 10 ? String.valueOf(minutesLeft) : "0" + String.valueOf(minutesLeft));
                long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(secsLeftInMillis);
                binding.secondsCountdown.setText(secondsLeft >= 10 ? String.valueOf(secondsLeft) : "0" + String.valueOf(secondsLeft));
            }

            @Override
            public void onFinish() {
                binding.daysCountdown.setText("0 " + CoreUtils.getDayWordForm(0));
                binding.hoursCountdown.setText("00");
                binding.minutesCountdown.setText("00");
                binding.secondsCountdown.setText("00");
                binding.secondsCountdown.setText("00");
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
