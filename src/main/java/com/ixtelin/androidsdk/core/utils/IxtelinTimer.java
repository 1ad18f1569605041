/*
 * Counts ticks on a recurring background task whose period is the configured interval, which gives
 * the SDK a coarse clock. start submits the ticking task only once per instance, and stop and
 * addBgTimeToTimer adjust the count directly. The synchronized methods and the task lock the same
 * timer instance, so count updates do not interleave.
 */
package com.ixtelin.androidsdk.core.utils;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.threading.IIxtelinTimerTask;

public class IxtelinTimer {

    private boolean isRunning = false;
    private boolean isAlreadySubmitted = false;
    private long tickCount = 1;
    /**
     * Used as the period if initialize never ran.
     */
    private long tickIntervalInMillis = Long.MAX_VALUE;

    public void initialize(long timerIntervalInMillis) {
        // A non-positive interval falls back to 100 ms, e.g. 0 gives ten ticks a second.
        this.tickIntervalInMillis = timerIntervalInMillis > 0 ? timerIntervalInMillis : 100;
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            if (!isAlreadySubmitted) {
                addTickingTask();
                isAlreadySubmitted = true;
            }
        }
    }

    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;
            tickCount += 1;
        }
    }

    public synchronized long getCurrentTick() {
        return tickCount;
    }

    public synchronized void resetTimer() {
        tickCount = 1;
    }

    public boolean isTimerRunning() {
        return isRunning;
    }

    private void addTickingTask() {
        IIxtelinTimerTask tickCounter = new IIxtelinTimerTask() {

            @Override
            public void run() {
                synchronized (IxtelinTimer.this) {
                    tickCount++;
                }
            }

            @Override
            public long getInitialDelay() {
                return 0L;
            }

            @Override
            public long getPeriod() {
                // Read when the task is scheduled, so initialize must run before start for the
                // interval to apply.
                return tickIntervalInMillis;
            }
        };
        SDKController.getInstance().scheduleRecurringTask(tickCounter);
    }

    public synchronized void addBgTimeToTimer(long count) {
        // Adds the time spent in background
        // so that the timing events are properly placed
        tickCount += count;
    }
}
