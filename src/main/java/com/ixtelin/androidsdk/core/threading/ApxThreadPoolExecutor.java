/*
 * Wraps a scheduled thread pool that serves as its own thread factory and names each thread after
 * the queue name plus a counter. Delays and periods are in milliseconds. A rejected submission, as
 * happens after stop, is logged as a warning instead of thrown.
 */
package com.ixtelin.androidsdk.core.threading;

import android.support.annotation.NonNull;

import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ApxThreadPoolExecutor implements ThreadFactory {
    private static final String TAG = ApxThreadPoolExecutor.class.getSimpleName();
    private static final int NUM_OF_CORES = Runtime.getRuntime().availableProcessors();

    private ScheduledThreadPoolExecutor threadPoolExecutor;

    private String name;
    private AtomicInteger threadNumber = new AtomicInteger();

    public ApxThreadPoolExecutor(String name) {
        this.name = name;
        // The core pool size equals the processor count, e.g. four threads on a four-core device.
        threadPoolExecutor = new ScheduledThreadPoolExecutor(NUM_OF_CORES, this);
    }

    @Override
    public Thread newThread(@NonNull Runnable action) {
        // The counter starts at zero, so thread numbers begin at 0.
        return new Thread(action, name + " thread-" + threadNumber.getAndIncrement());
    }

    public void executeTask(Runnable task) {
        executeTask(task, 0);
    }

    public void executeTask(@NonNull Runnable task, long delay) {
        try {
            // A negative delay is clamped to zero, so the task runs as soon as a thread is free.
            delay = delay < 0 ? 0 : delay;
            threadPoolExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            Logger.w(TAG, "Failed to schedule task to Thread pool executor");
        }
    }

    public void scheduleRecurringTask(Runnable task, long initialDelay, long period) {
        try {
            threadPoolExecutor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            Logger.w(TAG, "Failed to schedule recurring task to Thread pool executor");
        }
    }

    public void stop() {
        // Interrupts running tasks and drops queued ones, recurring ones included. Every later
        // submission is rejected.
        threadPoolExecutor.shutdownNow();
    }
}
