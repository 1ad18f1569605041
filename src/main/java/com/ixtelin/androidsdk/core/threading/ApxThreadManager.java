/*
 * Runs SDK background work on a thread pool and shuts that pool down while the app is in the
 * background. Recurring tasks are remembered in a queue, so start can schedule all of them again
 * on a fresh pool after stop has shut the old one down. One-off tasks from registerTask are not
 * remembered and are lost if the pool stops first. initialize must run before any task is
 * registered, since it creates the first pool and subscribes to foreground and background changes.
 */
package com.ixtelin.androidsdk.core.threading;

import android.content.Context;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.ApplicationStateNotifier;

import java.util.concurrent.LinkedBlockingQueue;

public class ApxThreadManager implements ApplicationStateNotifier.IVisibilityListener {

    private static final String QUEUE_NAME = "Ixtelin_Background_Queue";

    private ApxThreadPoolExecutor backgroundExecutor;
    private boolean isStopped;

    private LinkedBlockingQueue<IIxtelinTimerTask> tasks = new LinkedBlockingQueue<>();

    public void initialize() {
        createBackgroundQueue(QUEUE_NAME);
        SDKController.getInstance().registerForAppStateChanges(this);
    }

    private void createBackgroundQueue(String name) {
        backgroundExecutor = new ApxThreadPoolExecutor(name);
    }

    public void registerTask(IIxtelinTimerTask ixtelinTask) {
        registerTaskWithDelay(ixtelinTask, 0);
    }

    public void registerTaskWithDelay(IIxtelinTimerTask ixtelinTask, long delay) {
        backgroundExecutor.executeTask(ixtelinTask, delay);
    }

    public void scheduleRecurringTask(IIxtelinTimerTask ixtelinTask, boolean scheduleNow) {
        // Kept even when scheduleNow is false; such a task first runs when start rebuilds the pool
        // after a stop.
        tasks.add(ixtelinTask);
        if (scheduleNow) {
            // A period of -1 marks a one-shot task, as in start().
            if (ixtelinTask.getPeriod() != -1) {
                backgroundExecutor.scheduleRecurringTask(ixtelinTask, ixtelinTask.getInitialDelay(), ixtelinTask.getPeriod());
            } else {
                backgroundExecutor.executeTask(ixtelinTask, ixtelinTask.getInitialDelay());
            }
        }
    }

    @Override
    public void onBecameForeground(Context context, long tick) {
        start();
    }

    @Override
    public void onBecameBackground(Context context, long tick) {
        stop();
    }

    public synchronized void start() {
        // isStopped starts false, so start does nothing until stop has run at least once.
        if (isStopped) {
            isStopped = false;
            // The old pool was shut down with shutdownNow and accepts no more tasks, so a new one
            // is built before rescheduling.
            createBackgroundQueue(QUEUE_NAME);
            for (IIxtelinTimerTask task : tasks) {
                if (task.getPeriod() != -1) {
                    backgroundExecutor.scheduleRecurringTask(task, task.getInitialDelay(), task.getPeriod());
                } else {
                    backgroundExecutor.executeTask(task, task.getInitialDelay());
                }
            }
        }
    }

    public synchronized void stop() {
        if (!isStopped) {
            isStopped = true;
            backgroundExecutor.stop();
        }
    }
}
