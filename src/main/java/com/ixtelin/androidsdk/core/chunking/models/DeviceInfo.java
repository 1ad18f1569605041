/*
 * Describes the device for the device_info part of stored and sent data. initialize reads a
 * persistent id from the SDK preferences, creating and saving a random UUID on the first run. It
 * also reads the model, OS release, locale country and display size. getContentValues gives the
 * flat row, and getJSONData gives a JSON form that nests the size under DIMENSIONS and adds the
 * token set through setDeviceToken. deserialize restores the row fields but not the token.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's model, OS version, id, country and screen size, stored under "device_info". The id
 * is made once and kept in the SDK preferences, so it stays the same across launches.
 */
public class DeviceInfo implements IEvent {

    /**
     * Preference key, in Constants.APX_PREFS, for the persistent device id.
     */
    private static final String DEVICE_ID_PREF = "device_id";

    private String hardwareModel;
    private String osVersion;
    private String deviceId;
    private String country;
    private int width;
    private int height;
    /**
     * Set only through setDeviceToken; it is not part of the stored row.
     */
    private String deviceToken;

    public void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.APX_PREFS, Context.MODE_PRIVATE);
        // A null result means no id has been saved yet, so the first launch creates one and later
        // launches reuse it.
        deviceId = preferences.getString(DEVICE_ID_PREF, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // id, so later reads in this process see it.
            preferences.edit().putString(DEVICE_ID_PREF, deviceId).apply();
        }
        hardwareModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // The country comes from the default locale, for example "US" for en_US, and is an empty
        // string when the locale has none.
        country = Locale.getDefault().getCountry();
        // Size in pixels from the current display metrics, so it reflects the orientation at the
        // time initialize runs.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public double getTime() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Constants.HARDWARE_MODEL, hardwareModel);
        values.put(Constants.OS_VERSION, osVersion);
        values.put(Constants.DEVICE_UUID, deviceId);
        // The country key is written literally, matching getJSONData and deserialize.
        values.put("country", country);
        // Width and height are flat columns in the row but are nested under DIMENSIONS in the JSON
        // form.
        values.put(Constants.WIDTH, width);
        values.put(Constants.HEIGHT, height);
        return values;
    }

    @Override
    public String getModule() {
        return Constants.DEVICE_INFO;
    }

    /**
     * The registration token is left out until one is set.
     */
    @Override
    public JSONObject getJSONData() {
        JSONObject data = new JSONObject();
        try {
            data.put(Constants.HARDWARE_MODEL, hardwareModel);
            data.put(Constants.OS_VERSION, osVersion);
            data.put(Constants.DEVICE_UUID, deviceId);
            data.put("country", country);
            // Builds a nested object with the WIDTH and HEIGHT keys; for example, 1080 by 1920
            // gives two integer entries.
            data.put(Constants.DIMENSIONS, new JSONObject().put(Constants.WIDTH, width).put(Constants.HEIGHT, height));
            data.put(Constants.DEVICE_TOKEN, deviceToken);
        } catch (JSONException e) {
            SDKController.getInstance().logException("di_g_jd", e);
        }
        return data;
    }

    /**
     * Reads a stored device_info row. The id and the dimensions are required.
     */
    public void deserialize(JSONObject deviceInfo) throws JSONException {
        deviceId = deviceInfo.getString(Constants.DEVICE_UUID);
        // getInt reads the flat WIDTH and HEIGHT columns of the row form, so an object from
        // getJSONData, which nests them, would throw here.
        width = deviceInfo.getInt(Constants.WIDTH);
        height = deviceInfo.getInt(Constants.HEIGHT);
        hardwareModel = deviceInfo.optString(Constants.HARDWARE_MODEL, null);
        osVersion = deviceInfo.optString(Constants.OS_VERSION, null);
        country = deviceInfo.optString("country", null);
    }
}
