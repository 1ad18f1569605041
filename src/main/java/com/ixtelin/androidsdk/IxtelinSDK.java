/*
 * Gives apps a static facade over the SDKController singleton, and keeps no state of its own.
 * initialize passes on the application context with a callback that only logs the outcome. The
 * event, error, user and view calls forward their arguments unchanged. Every call looks up
 * SDKController.getInstance() afresh, so any ordering rule between initialize and the other calls
 * belongs to the controller.
 */
package com.ixtelin.androidsdk;

import android.content.Context;

import com.ixtelin.androidsdk.core.InitCallback;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.HashMap;

/**
 * Static entry points for apps and engine bridges. Each call hands on to the SDKController
 * singleton.
 */
public class IxtelinSDK {

    /**
     * The log tag is "IxtelinSDK"; SdkTestCase waits for a log line under this tag to know that
     * initialization has finished.
     */
    private static final String TAG = IxtelinSDK.class.getSimpleName();

    /**
     * The application context is passed on, since the SDK registers for the lifecycle of every
     * activity and an engine may hand in its Activity.
     */
    public static void initialize(String applicationId, Context context) {
        // Neither outcome is passed back to the caller; success and error are only written to the
        // Android log under TAG.
        SDKController.getInstance().initialize(applicationId, context.getApplicationContext(), new InitCallback() {
            @Override
            public void success() {
                Logger.i(TAG, "SDK initialized");
            }

            @Override
            public void error() {
                Logger.e(TAG, "SDK initialization failed");
            }
        });
    }

    public static void logAppEvent(String eventName) {
        // A null map means no extra details, and the two-argument form forwards it as is.
        logAppEvent(eventName, null);
    }

    public static void logAppEvent(String eventName, HashMap<String, String> additionalInfo) {
        SDKController.getInstance().logAppEvent(eventName, additionalInfo);
    }

    public static void reportCustomError(String errorContext) {
        reportCustomError(errorContext, null);
    }

    public static void reportCustomError(String errorContext, HashMap<String, String> errorInfo) {
        // The third controller argument is always null from this facade.
        SDKController.getInstance().reportCustomError(errorContext, errorInfo, null);
    }

    public static void setUserIdentifier(String userId) {
        SDKController.getInstance().setUserIdentifier(userId);
    }

    public static void setUserCustomInfo(HashMap<String, String> userInfo) {
        // Custom info is stored as the controller's user attributes.
        SDKController.getInstance().setUserAttributes(userInfo);
    }

    public static void setCurrentViewName(String viewName) {
        SDKController.getInstance().setCurrentViewName(viewName);
    }

    public static void setUserAcquisitionSource(String source) {
        SDKController.getInstance().setAcquisitionSource(source);
    }
}
