/*
 * Collects exceptions reported through logException, each as a label with a stack trace, and sends
 * them in one batch each time the app goes to the background. The batch is a JSON object holding
 * the current session id and an array of name and stacktrace entries, handed to the SDK controller
 * as a string. Nothing is sent when no exception was queued. initialize must run for background
 * notifications to arrive.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.util.Log;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApxExceptionLogger implements ApplicationStateNotifier.IVisibilityListener {
    private static final String TAG = "ApxExceptionLogger";

    private LinkedBlockingQueue<ApxExceptionData> exceptions = new LinkedBlockingQueue<>();

    public void initialize() {
        SDKController.getInstance().registerForAppStateChanges(this);
    }


    @Override
    public void onBecameForeground(Context context, long tick) {

    }

    @Override
    public void onBecameBackground(Context context, long tick) {
        if (exceptions.size() < 1) {
            return;
        }
        JSONArray exceptionsArray = new JSONArray();
        // Polls until the queue is empty, keeping the order in which the exceptions were logged.
        while (!exceptions.isEmpty()) {
            ApxExceptionData exception = exceptions.poll();
            exceptionsArray.put(exception.getJSON());
        }
        exceptions.clear();
        JSONObject exceptionObject = new JSONObject();
        try {
            exceptionObject.put("session_id", SDKController.getInstance().getSessionId());
            exceptionObject.put("exceptions", exceptionsArray);
        } catch (JSONException exception) {
            SDKController.getInstance().logException("ael_s_ex", exception);
        }
        // Sent even if filling the object failed, in which case it may lack the session id or the
        // array.
        SDKController.getInstance().sendExceptions(exceptionObject.toString());
    }

    public void logException(String label, Throwable exception) {
        exceptions.add(new ApxExceptionData(label, Log.getStackTraceString(exception)));
    }

    private static class ApxExceptionData {
        private String name;
        private String exceptionTrace;

        ApxExceptionData(String label, String trace) {
            this.name = label;
            this.exceptionTrace = trace;
        }

        JSONObject getJSON() {
            JSONObject exceptionJSON = new JSONObject();
            try {
                // A JSONException leaves the object with whatever keys were put before it.
                exceptionJSON.put("name", name).put("stacktrace", exceptionTrace);
            } catch (JSONException ignored) {

            }
            return exceptionJSON;
        }
    }
}
