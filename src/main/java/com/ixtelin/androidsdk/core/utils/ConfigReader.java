/*
 * Loads the SDK configuration, applies it to its fields, and keeps a copy of it in a private file.
 * initialize reads the saved file, or the built-in default on first run, and applies it. It then
 * writes the same JSON back to disk and, when the network is up, asks the config API for a newer
 * one. A downloaded configuration is only written to the file, so it takes effect the next time
 * initialize runs. The getters serve the applied values, and getServicePathFor builds full
 * endpoint URLs from the server base and either the configured or the default paths.
 */
package com.ixtelin.androidsdk.core.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.UserInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for reading, downloading, saving and delivering the sdk configurations
 */

public class ConfigReader {

    private static final String TAG = ConfigReader.class.getSimpleName();
    /**
     * Shared by saveConfig and loadConfigurations, and resolved inside the app's private files
     * directory, so what one run writes is what the next run reads.
     */
    private static final String SDK_CONFIG_FILE_NAME = "config.cfg";

    private boolean enableSDK;
    private double tickInterval;
    private int archivePeriod;
    private long retryWindowTime;                   // in seconds
    private JSONObject servicePaths;
    private JSONObject configObject;
    private String configId;
    private String configURL;

    /**
     * These defaults hold until enableConfigurations overrides them, and they stay in force when
     * the configuration has "enable" set to false.
     */
    public ConfigReader() {
        this.tickInterval = 0.1f;                   // 100 ms
        this.archivePeriod = 10;
        this.retryWindowTime = (30 * 60);           // 30 Minutes
    }

    /**
     * Order matters: the URL must be set before the download uses it, and the config must be
     * applied before enableSDK is returned. Returns false when neither the saved file nor the
     * default could be parsed, and otherwise whatever the "enable" flag said.
     */
    public boolean initialize(Context context) {
        setConfigURL();
        configObject = loadConfigurations(context);
        if(configObject == null) return false;
        enableConfigurations(configObject);
        downloadConfigAndSave(context);
        saveConfig(configObject, context);
        return enableSDK;
    }

    /**
     * The tuning values and service paths are read only when the SDK is enabled; otherwise
     * servicePaths stays null and getServicePathFor falls back to getDefaultPathFor.
     */
    private void enableConfigurations(JSONObject configObject) {
        enableSDK = configObject.optBoolean("enable", false);
        if(enableSDK) {
            tickInterval = configObject.optDouble("tickinterval", 0.1f);
            archivePeriod = configObject.optInt("archive_period", 10);
            retryWindowTime = configObject.optLong("chunk_retry_window", 30 * 60);
            servicePaths = configObject.optJSONObject("service_paths");
            configId = configObject.optString("config_id");
        }
    }

    /**
     * org.json's get throws JSONException for a missing key rather than returning null, so in
     * practice this returns true only when all three keys are present, and false after logging
     * otherwise.
     */
    private boolean isValidSDKConfiguration(JSONObject config) {
        try {
            if(config.get("Monitoring") == null || config.get("Modules") == null || config.get("tickinterval") == null)
                return false;
            else return true;
        } catch (JSONException e) {
            SDKController.getInstance().logException("cm_invalid_cfg", e);
        }
        return false;
    }

    /**
     * Runs on AsyncTask's shared background executor, so the caller returns before the write
     * finishes. MODE_PRIVATE replaces any earlier file.
     */
    private void saveConfig(final JSONObject configObject, final Context context) {
        if (configObject != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = context.openFileOutput(SDK_CONFIG_FILE_NAME, Context.MODE_PRIVATE);
                        outputStream.write(configObject.toString().getBytes("UTF-8"));
                        outputStream.close();
                        Logger.d(TAG, "Saved file to --> " + context.getFilesDir().getAbsolutePath());
                    } catch (IOException ie) {
                        SDKController.getInstance().logException("cm_sv_cfg", ie);
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {/*Ignore*/}
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null when the saved file can't be opened or doesn't parse, which makes initialize
     * return false. The default config is used only when no file exists.
     */
    private JSONObject loadConfigurations(Context context) {
        JSONObject config = null;
        File configFile = new File(context.getFilesDir().getAbsolutePath(), SDK_CONFIG_FILE_NAME);
        try {
            if(configFile.exists()) {
                String configString = readFile(new FileInputStream(configFile));
                config = new JSONObject(configString);
            } else {
                config = readDefaultConfig();
            }
        } catch (FileNotFoundException | JSONException e) {
            SDKController.getInstance().logException("cm_rd_cfg", e);
        }
        return config;
    }

    /**
     * Parses the string from DefaultConfig and returns null if it is not valid JSON.
     */
    private JSONObject readDefaultConfig() {
        JSONObject config = null;
        DefaultConfig defaultConfig = new DefaultConfig();
        String configString = defaultConfig.getConfiguration();
        try {
            config = new JSONObject(configString);
        } catch (JSONException e) {
            SDKController.getInstance().logException("cm_rd_cfg", e);
        }
        return config;
    }

    /*
     * @param {InputStream}
     * Reads all lines from the provided stream and returns them as a single string
     */

    private String readFile(InputStream inputStream) {
        InputStreamReader iReader = null;
        BufferedReader reader = null;
        StringBuilder config = new StringBuilder();
        try {
            iReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(iReader);
            String line;

            // Lines are appended with no separator, which is harmless for JSON, since newlines
            // there are only whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                config.append(line);
            }
        } catch (IOException e) {
            SDKController.getInstance().logException("cm_rd2_cfg", e);
        } finally {
            try {
                if(iReader != null) iReader.close();
                if(reader != null) reader.close();
                if(inputStream != null) inputStream.close();
            } catch (IOException e) {/*Ignore*/}
        }
        // After an IOException the text read so far is still returned, and the caller's JSON parse
        // then decides whether it is usable.
        return config.toString();
    }

    /*
     * Build the json string for config api
     */

    private String buildConfigRequestJSON() {
        SDKController sdkController = SDKController.getInstance();
        AppInfo appInfo = sdkController.getAppInfo();
        DeviceInfo deviceInfo = sdkController.getDeviceInfo();
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("device_info", deviceInfo.getJSONData());
            requestData.put("sdk_version", "205.0");
            requestData.put("app_info", appInfo.getJSONData());
            UserInfo userInfo = SDKController.getInstance().getDataHandler().getUserInfo();
            JSONObject attrs = new JSONObject();
            // With no user info, an empty object is sent, so "user_attributes" is always present
            // in the request.
            if (null != userInfo)
                attrs = userInfo.getUserAttributesJson();

            requestData.put("user_attributes", attrs);
        } catch (JSONException e) {
            SDKController.getInstance().logException("cm_b_req", e);
        }
        return requestData.toString();
    }

    /*
     * Call the Configuration Read API for latest configurations
     */

    private void downloadConfigAndSave(final Context context) {
        // With no network, nothing is requested and the configuration just loaded stays the saved
        // one.
        if(SDKController.getInstance().getNetworkUtils().isNetworkAvailable()) {
            final String url = configURL, requestData = buildConfigRequestJSON();
            SDKController.getInstance().getNetworkUtils().postDataToServer(requestData, url, new IxtelinNetworkCallback() {
                @Override
                public void onComplete(NetworkUtils.Response response) {
                    try {
                        if(response == null) Logger.w(TAG, "Unknown Response , URL: " + url + " for -> " + requestData);
                        else if(response.getCode() != NetworkUtils.Response.OK)
                            Logger.w(TAG, "Response Code: " + response.getCode() + ", URL: "+url+" for ->" + requestData);
                        else {
                            // The body is expected to wrap the config in a "details" object; if
                            // that is missing, getJSONObject throws and the catch below logs it.
                            JSONObject config = new JSONObject(response.getResponseString()).getJSONObject("details");
                            // Saved only, not applied: loadConfigurations picks it up on the next
                            // initialize.
                            if (isValidSDKConfiguration(config)) saveConfig(config, context);
                        }
                    } catch (JSONException e) {
                        SDKController.getInstance().logException("cm_sv_cfg", e);
                    }
                }
            });
        }
    }

    private void setConfigURL() {
        String configURL = getServerURL() + "/v2/api/config?appId=";
        configURL = configURL.concat(SDKController.getInstance().getApplicationID());
        this.configURL = configURL;
    }

    /**
     * The system property "ixtelin.server", when set, replaces the base host (e.g. a local test
     * server); unset, the built-in host is used.
     */
    private String getServerURL() {
        return System.getProperty("ixtelin.server", "https://server.example");
    }

    public boolean isSDKEnabled() { return enableSDK; }

    /**
     * Converts seconds to milliseconds and truncates: 0.1 gives 100, and 0.25 gives 250.
     */
    public long getTickIntervalInMillis() { return (long)(tickInterval * 1000); }

    public double getTickInterval() { return tickInterval; }

    public int getArchivePeriod() { return archivePeriod; }

    public long getRetryWindowTime() { return retryWindowTime; }

    /**
     * For "chunks_path" with no configured paths, this yields base +
     * "/v2/api/chunks?appId=<app-id>", with the placeholder then replaced by the application ID.
     * An unknown key yields just the base URL, and a JSON error leaves an empty string.
     */
    public String getServicePathFor(String key) {
        String path = "";
        try {
            if (servicePaths != null && servicePaths.has(key))
                path = getServerURL() + servicePaths.getString(key);
            else
                path = getServerURL() + getDefaultPathFor(key);
        } catch (JSONException e) {
            SDKController.getInstance().logException("cm_g_sp", e);
        }
        return path.replace("<app-id>", SDKController.getInstance().getApplicationID());
    }

    /**
     * Only the two keys below have defaults; any other key gives an empty path.
     */
    private String getDefaultPathFor(String key) {
        String path = "";
        switch (key) {
            case "chunks_path":
                path = "/v2/api/chunks?appId=<app-id>";
                break;
            case "logs_path":
                path = "/v1/api/apps/<app-id>/logs";
                break;
        }
        return path;
    }

    public JSONObject getOverallConfig() {return configObject;}

    public String getConfigId() {
        return configId;
    }
}
