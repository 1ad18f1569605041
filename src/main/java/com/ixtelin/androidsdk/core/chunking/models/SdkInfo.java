/*
 * Holds the SDK settings for a run: version, start time, tick interval, chunk retry window and
 * config id. initialize takes the version from the constants and the start time from the clock.
 * The tick interval, retry window and config id come from the setters or from deserialize. The
 * same five values go out both as ContentValues and as JSON.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.Constants;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInfo implements IEvent {

    private double sdkVersion;
    private long chunkRetryWindow;
    private double tickInterval;
    private long sdkStartTime;
    private String configId;

    public void initialize() {
        sdkVersion = Constants.SDK_VERSION_NUMBER;
        sdkStartTime = System.currentTimeMillis();
    }

    @Override
    public String getModule() {
        return "sdk_info";
    }

    @Override
    public double getTime() {
        // Returns 0 for every instance; only the events have a real time.
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("sdk_version", sdkVersion);
        values.put("tick_interval", tickInterval);
        values.put("chunk_retry_window", chunkRetryWindow);
        values.put("sdk_start_time", sdkStartTime);
        values.put("config_id", configId);
        return values;
    }

    @Override
    public JSONObject getJSONData() {

        JSONObject sdkInfo = new JSONObject();

        try {
            // Only the JSON copy of the version is rounded half-up to one decimal place, for
            // example 1.25 gives 1.3. The row keeps the full double.
            sdkInfo.put("sdk_version", new BigDecimal(sdkVersion).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            sdkInfo.put("tick_interval", tickInterval);
            sdkInfo.put("chunk_retry_window", chunkRetryWindow);
            sdkInfo.put("sdk_start_time", sdkStartTime);
            sdkInfo.put("config_id", configId);

        } catch (JSONException je) {
            SDKController.getInstance().logException("sdI_gjd", je);
        }
        return sdkInfo;

    }

    public void deserialize(JSONObject sdkInfo) throws JSONException {

        sdkVersion = sdkInfo.getDouble("sdk_version");
        tickInterval = sdkInfo.getDouble("tick_interval");
        chunkRetryWindow = sdkInfo.getLong("chunk_retry_window");
        sdkStartTime = sdkInfo.getLong("sdk_start_time");
        // config_id is optional: a missing key gives the empty string. The other four keys throw a
        // JSONException when they are missing.
        configId = sdkInfo.optString("config_id", "");
    }

    public void setTickInterval(double tickInterval) {
        this.tickInterval = tickInterval;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }


    public void setChunkRetryWindow(long retryWindow) {
        this.chunkRetryWindow = retryWindow;
    }
}
