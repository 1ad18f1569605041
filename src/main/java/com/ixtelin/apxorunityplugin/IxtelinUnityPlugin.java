/*
 * Bridges calls from Unity into the analytics SDK through one shared instance. Each method
 * forwards its arguments to IxtelinSDK inside a catch-all that logs any Throwable, so failures
 * never propagate back to the caller. Arguments that arrive as JSON text are parsed and flattened
 * into string maps by toMap and fromJson before being forwarded.
 */
package com.ixtelin.apxorunityplugin;

import android.content.Context;
import android.util.Log;

import com.ixtelin.androidsdk.IxtelinSDK;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IxtelinUnityPlugin {

    private static IxtelinUnityPlugin instance = null;

    /**
     * Lazily creates the single shared instance. It is synchronized, so concurrent first calls
     * cannot create two instances.
     */
    public static synchronized IxtelinUnityPlugin getInstance() {
        if (instance == null) {
            instance = new IxtelinUnityPlugin();
        }
        return instance;
    }

    public void initialize(String appKey, Context ctx) {
        try {
            IxtelinSDK.initialize(appKey, ctx);
        } catch(Throwable t) {
            Log.e("Initialize", "initialize error", t);
        }
    }

    public void logAppEvent(String name) {
        try {
            IxtelinSDK.logAppEvent(name);
        } catch(Throwable t) {
            Log.e("LogAppEvent", "error while logging app event", t);
        }
    }

    /**
     * A null additionalInfo falls back to the plain event overload. Malformed JSON throws inside
     * the try, so the error is logged and no event is sent.
     */
    public void logAppEvent(String name, String additionalInfo) {
        try {
            if(additionalInfo != null) {
                JSONObject additionalInfoJson = new JSONObject(additionalInfo);
                HashMap<String, String> additionalInfoHashMap = toMap(additionalInfoJson);
                IxtelinSDK.logAppEvent(name, additionalInfoHashMap);
            } else {
                IxtelinSDK.logAppEvent(name);
            }
        } catch(Throwable t) {
            Log.e("LogAppEvent", "error while logging app event with additionalInfo", t);
        }
    }

    /**
     * Mirrors logAppEvent: a null errorInfo reports the error without details, and unparseable
     * errorInfo is logged and nothing is reported.
     */
    public void reportCustomError(String error, String errorInfo) {
        try {
            if(errorInfo != null) {
                JSONObject errorInfoJson = new JSONObject(errorInfo);
                HashMap<String, String> errorInfoHashMap = toMap(errorInfoJson);
                IxtelinSDK.reportCustomError(error, errorInfoHashMap);
            } else {
                IxtelinSDK.reportCustomError(error);
            }
        } catch(Throwable t) {
            Log.e("reportCustomError", "error while reporting custom error with errorInfo", t);
        }
    }

    public void reportCustomError(String error) {
        try {
            IxtelinSDK.reportCustomError(error);
        } catch(Throwable t) {
            Log.e("reportCustomError", "error while reporting custom error", t);
        }
    }

    public void setUserIdentifier(String userId) {
        try {
            IxtelinSDK.setUserIdentifier(userId);
        } catch(Throwable t) {
            Log.e("setUserIdentifier", "error while setting user id", t);
        }
    }

    /**
     * Unlike the other JSON-taking methods, a null argument has no fallback: it only logs and
     * makes no SDK call.
     */
    public void setUserCustomInfo(String userCustomInfo) {
        try {
            if(userCustomInfo != null) {
                JSONObject userCustomInfoJson = new JSONObject(userCustomInfo);
                HashMap<String, String> userCustomInfoHashMap = toMap(userCustomInfoJson);
                IxtelinSDK.setUserCustomInfo(userCustomInfoHashMap);
            } else {
                Log.e("setUserCustomInfo", "User custom info cannot be null");
            }
        } catch(Throwable t) {
            Log.e("setUserCustomInfo", "error while setting user custom info", t);
        }
    }

    public void setCurrentViewName(String name) {
        try {
            IxtelinSDK.setCurrentViewName(name);
        } catch (Throwable t) {
            Log.e("setCurrentViewName", "error while setting current view name", t);
        }
    }

    public void setUserAcquisitionSource(String source) {
        try {
            IxtelinSDK.setUserAcquisitionSource(source);
        } catch(Throwable t) {
            Log.e("UserAcquisitionSource", "error while reporting Acquisition Source", t);
        }
    }




    /**
     * Flattens only the top level; nested objects and arrays keep their JSON text as the value.
     * For example, {"a":1,"b":{"c":2},"d":null} maps to a="1", b="{"c":2}", d=null.
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            String value = fromJson(object.get(key));
            map.put(key, value);
        }
        return map;
    }

    /**
     * The JSON null sentinel becomes a Java null value in the map. Every other value, including
     * numbers and booleans, becomes its toString form.
     */
    private static String fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else {
            return json.toString();
        }
    }
}
