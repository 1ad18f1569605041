/*
 * Sits between the application's activity lifecycle callbacks and the SDK. It forwards every
 * callback to its registered ActivityChangeListener objects and derives foreground and background
 * transitions from resume and pause. A pause counts as going to the background only if no resume
 * follows within CHECK_DELAY, so moving between two activities of the app is not a transition.
 * Each transition saves a SystemEvent through the SDK controller, then notifies the visibility
 * listeners with the controller's current tick. Once the inherited aborted flag is set, forwarding
 * stops and the next resume unregisters this object from the application.
 */
package com.ixtelin.androidsdk.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class ApplicationStateNotifier extends ActivityChangeListener {
    private static final String TAG = ApplicationStateNotifier.class.getSimpleName();
    // Created on the looper of the thread that calls initialize, which must have one; the delayed
    // background check runs on that thread.
    private Handler handler;
    private Runnable check;
    // Wall-clock time of the last background transition. It stays zero until the first one, so the
    // first foreground reports no background time.
    private long backgroundTimeInMillis = 0;
    // Starts false, so the very first resume counts as coming from the background and fires a
    // FOREGROUND event.
    private boolean foreground = false;
    // Read by the delayed check: a resume in the meantime sets it false, and the check then does
    // nothing.
    private boolean paused = true;
    private BlockingQueue<IVisibilityListener> visibilityListeners = new LinkedBlockingQueue<>();

    private BlockingQueue<ActivityChangeListener> mActivityLifecycleCallbacks = new LinkedBlockingQueue<>();

    @Override
    public void abort() {
        super.abort();
        // Cancels a pending background check so it cannot fire after abort.
        if (check != null) {
            handler.removeCallbacks(check);
        }
        visibilityListeners.clear();
        mActivityLifecycleCallbacks.clear();
    }

    public void initialize(Context context) {
        // The context passed in must be the Application instance; the cast below throws a
        // ClassCastException for any other context.
        handler = new Handler(Looper.myLooper());
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    public void addVisibilityListener(IVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void removeVisibilityListener(IVisibilityListener listener) {
        visibilityListeners.remove(listener);
    }

    public void registerActivityLifecycleCallbacks(ActivityChangeListener listener) {
        mActivityLifecycleCallbacks.add(listener);
    }

    public void deregisterActivityLifecycleCallbacks(ActivityChangeListener listener) {
        mActivityLifecycleCallbacks.remove(listener);
    }

    private void detectForegroundState(Context context) {
        paused = false;

        boolean wasBackground = !foreground;
        foreground = true;

        // A resume within CHECK_DELAY of a pause means the app never left the foreground, so the
        // pending check is dropped.
        if (check != null) {
            handler.removeCallbacks(check);
        }

        if (wasBackground) {
            Logger.d(TAG, "------------onBecameForeground-------------");
            double backgroundTime = 0;
            if (backgroundTimeInMillis > 0) {
                // toSeconds truncates, e.g. 2,750 ms in the background gives 2 seconds.
                backgroundTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - backgroundTimeInMillis);
            }

            // e.g. a controller time of 100.0 plus 2 background seconds gives a FOREGROUND event
            // time of 102.0.
            double currentTime = SDKController.getInstance().getCurrentTime() + backgroundTime;
            SystemEvent systemEvent = new SystemEvent("FOREGROUND", currentTime, backgroundTime);

            SDKController.getInstance().saveSystemEvent(systemEvent);

            for (IVisibilityListener l : visibilityListeners) {
                try {
                    l.onBecameForeground(context, SDKController.getInstance().getCurrentTick());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void detectBackgroundState(final Context context) {
        paused = true;

        if (check != null) {
            handler.removeCallbacks(check);
        }

        // e.g. a pause at 0 ms followed by the next activity's resume at 200 ms removes this
        // check. With no resume by 500 ms, it runs and marks the app as in the background.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Both flags are required, so a check left over after a resume, or a second check
                // while already in the background, does nothing.
                if (foreground && paused) {
                    foreground = false;
                    Logger.d(TAG, "------------onBecameBackground-------------");
                    backgroundTimeInMillis = System.currentTimeMillis();

                    double currentTime = SDKController.getInstance().getCurrentTime();
                    SystemEvent systemEvent = new SystemEvent("BACKGROUND", currentTime);
                    SDKController.getInstance().saveSystemEvent(systemEvent);
                    for (IVisibilityListener l : visibilityListeners) {
                        try {
                            l.onBecameBackground(context, SDKController.getInstance().getCurrentTick());
                        } catch (Exception e) {
                            SDKController.getInstance().logException("asn_lis_bg", e);
                        }
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!aborted) {
            // Foreground detection runs before forwarding, so visibility listeners learn of the
            // transition before the forwarded listeners see the resume.
            detectForegroundState(activity.getApplicationContext());
            for (final Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityResumed(activity);
            }
        } else {
            ((Application) activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!aborted) {
            detectBackgroundState(activity.getApplicationContext());
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!aborted) {
            for (Application.ActivityLifecycleCallbacks listener : mActivityLifecycleCallbacks) {
                listener.onActivityDestroyed(activity);
            }
        }
    }

    // Unregisters from the application first, then aborts, which cancels the pending check and
    // clears both listener queues.
    public void stop(Context context) {
        ((Application) context).unregisterActivityLifecycleCallbacks(this);
        abort();
    }

    // ms
    private static final long CHECK_DELAY = 500;


    public interface IVisibilityListener {
        void onBecameForeground(Context context, long tick);

        void onBecameBackground(Context context, long tick);
    }
}
