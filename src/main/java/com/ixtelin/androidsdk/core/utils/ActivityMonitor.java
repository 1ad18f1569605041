/*
 * Turns activity lifecycle callbacks into SDK events. The first started activity starts the SDK
 * timer and logs a single app-open event. Each span from an activity's resume to its pause becomes
 * a navigation event timed in timer ticks. Only one navigation is tracked at a time:
 * startNavigation replaces any unfinished one, and endNavigation saves and clears it. initialize
 * must be called so the controller forwards activity changes here.
 */
package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.HashMap;

public class ActivityMonitor extends ActivityChangeListener {
    private static final String TAG = ActivityMonitor.class.getSimpleName();
    private NavigationEvent navigationEvent;
    /**
     * Set on the first onActivityStarted and never reset in this class, so the open event is
     * logged once per instance.
     */
    private boolean isFirstActivity;

    public void initialize() {
        SDKController.getInstance().registerForActivityChanges(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Avoid sending opens when there are background to foreground transitions
        // between activities in the same App
        if (!isFirstActivity) {
            SDKController.getInstance().startTimer();
            isFirstActivity = true;
            HashMap<String, String> openEventProperties = new HashMap<>();
            // Stays "normal" and becomes "apx_push" only when the launching intent's extras
            // contain the apx_notification_id key.
            openEventProperties.put("type", "normal");

            if (activity.getIntent() != null) {
                Intent intent = activity.getIntent();
                if (intent.getExtras() != null && intent.getExtras().size() > 0
                        && intent.getExtras().containsKey("apx_notification_id")) {
                    openEventProperties.put("type", "apx_push");
                }
            }

            SDKController.getInstance().logAppEvent("apx_app_opened", openEventProperties);
            SDKController.getInstance().updateLaunchTime();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        endNavigation();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityTitle = activity.getTitle() != null ? activity.getTitle().toString() : null;
        startNavigation(activity.getClass().getName(), activityTitle);
    }

    /**
     * Begins the navigation of a screen, an activity or a view named by the app.
     */
    public void startNavigation(String navigationId, String activityTitle) {
        // The start tick and the creation time both come from the controller's current tick, so
        // the duration below is a difference of ticks.
        navigationEvent = new NavigationEvent(navigationId, SDKController.getInstance().getCurrentTick());
        navigationEvent.setActivityTitle(activityTitle);
        navigationEvent.setCreatedTime(SDKController.getInstance().getCurrentTick());
    }

    public void endNavigation() {
        if (navigationEvent != null) {
            // e.g. created at tick 10 and paused at tick 25 gives a duration of 15.
            long duration = SDKController.getInstance().getCurrentTick() - navigationEvent.getCreatedTime();
            navigationEvent.setDuration(duration);
            SDKController.getInstance().saveNavigation(navigationEvent);
            navigationEvent = null;
        } else {
            Logger.w(TAG, "Navigation Item is null");
        }
    }

    public void addBgTimeToNavigation(long count) {
        // Add the background time to the active Navigation to
        // Create correct timing events.
        if (navigationEvent != null) {
            long createdTime = navigationEvent.getCreatedTime();
            // e.g. a creation tick of 10 with 5 background ticks added becomes 15, so ending at
            // tick 25 records 10 instead of 15.
            createdTime += count;
            navigationEvent.setCreatedTime(createdTime);
        }
    }
}
