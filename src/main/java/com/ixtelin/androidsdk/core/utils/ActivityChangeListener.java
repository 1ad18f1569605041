package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks with empty bodies, so listeners override only what they need. An
 * aborted listener is meant to stop relaying.
 */
public abstract class ActivityChangeListener implements Application.ActivityLifecycleCallbacks {

    protected boolean aborted = false;

    public void abort() {
        aborted = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
