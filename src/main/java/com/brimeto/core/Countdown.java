/*
 * Runs a one-shot countdown on a background AsyncTask, sleeping one second between ticks and
 * reporting start, each tick, cancellation and finish to one weakly held listener. start creates a
 * task only when none exists or the last one has finished, and stop cancels a running one.
 * setListener can attach a listener mid-run and replays the start event to it. Every callback
 * reads the shared listenerRef at the moment it fires, so swapping or clearing the listener
 * affects the next event.
 */
package com.brimeto.core;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class Countdown {

    /**
     * onStart2, onTick and onFinish are delivered on the main thread through AsyncTask, while
     * onCancelled is called from the worker thread inside the loop.
     */
    public interface CountdownListener
    {
        void onStart2();
        void onTick(int seconds);
        void onCancelled();
        void onFinish();
    }

    private CountdownTask task;
    /**
     * Starts as an empty reference, so events are dropped until setListener; each call site checks
     * get() for null because the listener can be collected at any time.
     */
    private WeakReference<CountdownListener> listenerRef  = new WeakReference<CountdownListener>(null);

    private class CountdownTask extends AsyncTask<Void, Integer, Void>
    {
        private final int seconds;

        public CountdownTask(int seconds)
        {
            this.seconds = seconds;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            try {

                if (listenerRef.get() != null) {
                    listenerRef.get().onStart2();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return countDown(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFinished(aVoid);
        }

        /**
         * Ticks run from seconds - 1 down to 1: for seconds = 3 the listener gets onTick(2) and
         * onTick(1) one second apart, then onFinish a second later; for seconds of 1 or less the
         * loop is skipped and onFinish follows at once.
         */
        protected Void countDown(Void... args) {
            int t = seconds - 1;

            try {

                while (t > 0) {
                    // Cancellation is only checked here, at the top of each iteration;
                    // cancel(true) also interrupts the sleep, and once cancelled AsyncTask skips
                    // onPostExecute, so onFinish is not sent.
                    if (isCancelled()) {
                        if (listenerRef.get() != null) {
                            listenerRef.get().onCancelled();
                        }
                        return null;
                    }

                    publishProgress(t);
                    TimeUnit.MILLISECONDS.sleep(1000);

                    t--;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Throwable ignored) {
                // any other failure ends the countdown silently
            }

            return null;
        }

        protected void onProgress(Integer... progress) {

            try {
                if (listenerRef.get() != null) {
                    listenerRef.get().onTick(progress[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onFinished(Void result) {
            super.onPostExecute(result);

            try {

                if (listenerRef.get() != null) {
                    listenerRef.get().onFinish();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts countdown.
     * @param seconds number of seconds to count
     */
    public void start(int seconds)
    {
        // While a task is still running this call does nothing, so a new duration is ignored until
        // the current countdown finishes.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new CountdownTask(seconds);
            task.executeOnExecutor(AsyncTaskExecutor.getExecutor());
        }
    }

    /**
     * Stops countdown.
     */
    public void stop()
    {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * Sets listener, safely referencing to it.
     */
    public void setListener(CountdownListener listener) {

        listenerRef = new WeakReference<CountdownListener>(listener);

        // notify start if countdown is running
        if (listenerRef.get() != null && task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            listenerRef.get().onStart2();
        }
    }

    /**
     * Clears listener
     */
    public void clearListener() {
        this.listenerRef = new WeakReference<CountdownListener>(null);
    }

    /**
     * Returns true if countdown is running.
     */
    public boolean isRunning()
    {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

}
