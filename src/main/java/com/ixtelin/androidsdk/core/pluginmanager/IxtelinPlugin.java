/*
 * Base type for SDK plugins. Subclasses must implement config-based initialize, start, stop and
 * JSON export, while the context-only initialize returns false and the callback, registration and
 * session-removal hooks do nothing unless overridden.
 */
package com.ixtelin.androidsdk.core.pluginmanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IxtelinPlugin {

    public abstract boolean initialize(Context context, JSONObject pluginConfig) throws JSONException;

    public abstract void start(Context context);

    public abstract void stop();

    public abstract JSONObject getJson(JSONObject appfields, boolean isEndSession) throws JSONException;

    public boolean initialize(Context context) {
        return false;
    }

    public void executeCallbacks(String key) {
    }

    public void executeCallbacks() {
    }

    public void registerToPlugin(String key, IxtelinPluginCallback callback) {
    }

    public void registerToPlugin(IxtelinPluginCallback callback) {
    }

    // Method to remove ended session object from the Plugins
    public void removeSession(String sessionId) {

    }
}
