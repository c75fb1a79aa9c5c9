/*
 * Abstract countdown timer driven by a Handler. start sets a target time on the elapsed-realtime
 * clock and posts message 1. Each handled message either finishes, waits out a remainder shorter
 * than one interval, or calls onTick and schedules the next tick. cancel removes pending messages
 * and sets a flag, so a tick already in progress does not reschedule.
 */
package com.brimeto.core;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickTimer {

    private final long millisInFuture;
    private final long countDownInterval;

    private long targetTime;
    private boolean cancelled = false;

    public TickTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public synchronized final void cancel() {
        handler.removeMessages(1);
        cancelled = true;
    }

    public synchronized final TickTimer start() {
        // A zero or negative duration calls onFinish at once, with no ticks.
        if (millisInFuture <= 0) {
            onFinish();
        } else {
            targetTime = SystemClock.elapsedRealtime() + millisInFuture;
            handler.sendMessage(handler.obtainMessage(1));
            cancelled = false;
        }
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (TickTimer.this) {
                final long millisLeft = targetTime - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    sendMessageDelayed(obtainMessage(1), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();

                    onTick(millisLeft);
                    // Subtracts the time onTick took, and the loop skips missed ticks: for example
                    // interval 1000 and a 2300 ms onTick give -1300, then -300, then 700.
                    long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                    while (delay < 0)
                        delay += countDownInterval;

                    if (!cancelled)
                        sendMessageDelayed(obtainMessage(1), delay);
                }
            }
        }
    };
}
