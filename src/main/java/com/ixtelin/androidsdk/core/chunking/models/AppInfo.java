/*
 * Collects the host app's identity for the app_info part of stored and sent data. initialize reads
 * it from the Context, and deserialize restores it from a row read back. getContentValues gives
 * the database row and getJSONData gives the JSON form, both with the same five keys. Until one of
 * the two loaders runs, the fields are null and the installation time is Constants.DEFAULT_DATE.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;
import com.ixtelin.androidsdk.core.utils.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host app's package, version, name, build mode and installation time, stored under
 * "app_info".
 */
public class AppInfo implements IEvent {

    private String bundleId;
    private String appVersion;
    private String appName;
    private String appMode;
    /**
     * Starts at Constants.DEFAULT_DATE, so it still has a value when the package lookup below
     * fails.
     */
    private String installationTime = Constants.DEFAULT_DATE;

    /**
     * A debuggable build is in Dev-test mode, any other in Production.
     */
    public void initialize(Context context) {
        bundleId = context.getPackageName();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // String.valueOf turns the CharSequence label into a String.
        appName = String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
        appMode = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? Constants.DEV_TEST_MODE : Constants.PRODUCTION_MODE;
        // Version and install time need PackageInfo. If the app's own package name is not found,
        // they keep their earlier values (null and the default date on a first call), and the
        // error goes to the controller's exception log under "ai_init".
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(bundleId, 0);
            appVersion = packageInfo.versionName;
            // firstInstallTime is in epoch milliseconds and is formatted as a UTC stamp; for
            // example, 0 gives "1970-01-01T00:00:00.000Z".
            installationTime = DateTimeUtils.getTimeStampFromMilliSeconds(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            SDKController.getInstance().logException("ai_init", e);
        }
    }

    @Override
    public double getTime() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // Uses the same keys as getJSONData, so a row read back as JSON fits deserialize.
        ContentValues values = new ContentValues();
        values.put(Constants.BUNDLE_ID, bundleId);
        values.put(Constants.VERSION, appVersion);
        values.put(Constants.APP_NAME, appName);
        values.put(Constants.APP_MODE, appMode);
        values.put(Constants.INSTALLATION_TIME, installationTime);
        return values;
    }

    @Override
    public String getModule() {
        return Constants.APP_INFO;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject data = new JSONObject();
        // A null field is left out of the object, since JSONObject.put with a null value removes
        // the key.
        try {
            data.put(Constants.BUNDLE_ID, bundleId);
            data.put(Constants.VERSION, appVersion);
            data.put(Constants.APP_NAME, appName);
            data.put(Constants.APP_MODE, appMode);
            data.put(Constants.INSTALLATION_TIME, installationTime);
        } catch (JSONException e) {
            // On a JSONException the keys put so far are returned, and the error is logged under
            // "ai_g_jd".
            SDKController.getInstance().logException("ai_g_jd", e);
        }
        return data;
    }

    /**
     * Reads a stored app_info row. The bundle id is required; columns stored as NULL stay unset.
     */
    public void deserialize(JSONObject appInfo) throws JSONException {
        bundleId = appInfo.getString(Constants.BUNDLE_ID);
        appVersion = appInfo.optString(Constants.VERSION, null);
        appName = appInfo.optString(Constants.APP_NAME, null);
        appMode = appInfo.optString(Constants.APP_MODE, null);
        // A missing installation time falls back to the same default the field starts with.
        installationTime = appInfo.optString(Constants.INSTALLATION_TIME, Constants.DEFAULT_DATE);
    }
}
