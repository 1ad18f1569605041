/*
 * Watches app visibility to split analytics sessions. After initialize succeeds, each move to
 * background stamps the time, and the next move to foreground measures the gap in seconds. If the
 * gap is longer than the configured limit, the SDK session is ended, a new one is started, and a
 * FOREGROUND system event is saved.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;

import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionMonitor implements ApplicationStateNotifier.IVisibilityListener {
  private static final String TAG = SessionMonitor.class.getSimpleName();

  /**
   * Both start at Long.MAX_VALUE. Before any background stamp, now minus this is negative, so with
   * a non-negative limit no new session starts.
   */
  private long maxInactiveTime = Long.MAX_VALUE;
  private long lastBackgroundTime = Long.MAX_VALUE;
  private boolean enabled;

  /**
   * A missing or non-numeric "max_inactive_session_time" throws before registration. The listener
   * is then never registered and stays disabled.
   */
  public void initialize(JSONObject config) {
    try {
      maxInactiveTime = config.getLong("max_inactive_session_time");
      SDKController.getInstance().registerForAppStateChanges(this);
      enabled = true;
    } catch (JSONException e) {
      // incase config is invalid, do nothing
    }
  }

  @Override
  public void onBecameForeground(Context ctx, long tick) {
    if (enabled && SDKController.getInstance().isSdkInitialized()) {
      // Seconds spent in background; a long enough gap starts a new session
      long now = System.currentTimeMillis();
      // Integer division truncates. With a limit of 30, a gap of 45,000 ms gives 45 and restarts
      // the session, but 30,999 ms gives 30 and does not, because the test is strictly greater.
      long diff = (now - lastBackgroundTime) / 1000;
      if (diff > maxInactiveTime) {
        // The old session is ended before the new one starts, and the event is saved afterwards
        // with the SDK's current time, so it belongs to the new session.
        SDKController.getInstance().endSession();
        SDKController.getInstance().startSession(ctx, true);
        double currentTime = SDKController.getInstance().getCurrentTime();
        SystemEvent systemEvent = new SystemEvent("FOREGROUND", currentTime, 0.0);
        SDKController.getInstance().saveSystemEvent(systemEvent);
        Logger.d(TAG, "New session is started");
      }
    }
  }

  @Override
  public void onBecameBackground(Context ctx, long tick) {
    if (enabled) {
      lastBackgroundTime = System.currentTimeMillis();
    }
  }
}
