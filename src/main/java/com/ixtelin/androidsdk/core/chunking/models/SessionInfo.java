/*
 * Models one app session as an event that can be written as database column values or sent as
 * JSON. A session is either started fresh by initialize, which stamps the launch time and builds
 * an ID, or restored by deserialize, which also sets the deSerialized flag. That flag decides
 * whether getContentValues and getJSONData use the restored first-session and process-name values
 * or read them live from the SDK controller. The setters update duration, total duration,
 * background, fatal and launch type between these steps.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;
import com.ixtelin.androidsdk.core.utils.DateTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo implements IEvent {
    private String sessionId;
    private String launchTimeString;
    /**
     * Assigned only by deserialize, so it is read only when deSerialized is true.
     */
    private String processName;
    private double duration;
    private double totalDuration;
    private boolean isBackgroundSession;
    private boolean isFirstSession;
    private long appLaunchTime;
    private double appStartUpTime;
    private String launchType;
    /**
     * Stays false until deserialize completes; while false, output asks the controller for
     * first-session and process name instead of using the fields above.
     */
    private boolean deSerialized;
    private boolean isFatal;

    /**
     * Sets up a new session: launch time, start-up time, durations and the session ID.
     *
     * @param deviceId device identifier used to build the session ID
     */
    public void initialize(String deviceId) {
        // Both forms of the launch time are set here, and setAppLaunchTime later replaces them
        // together so the string and the millis stay in step.
        this.launchTimeString = DateTimeUtils.getTimeStampFromDate(new Date());
        this.appLaunchTime = System.currentTimeMillis();
        this.appStartUpTime = 0;
        this.duration = 0;
        this.totalDuration = 0;
        // The ID joins the controller's session number, the device ID and the current time.
        sessionId = createNewSessionId(deviceId);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setDuration(double duration) {this.duration = duration;}

    public void setBackgroundSession(boolean isBackgroundSession) {this.isBackgroundSession = isBackgroundSession;}

    public void setFatal(boolean fatal){isFatal = fatal;}

    public void setLaunchType(String launchType) {this.launchType = launchType;}

    /**
     * The getString, getLong, getDouble and getBoolean calls throw JSONException when a key is
     * missing or has the wrong type, so every key except is_fatal is required. If one throws,
     * fields read before it keep their new values and deSerialized stays false.
     */
    public void deserialize(JSONObject config) throws JSONException {
        sessionId = config.getString("session_id");
        launchTimeString = config.getString("launch_time_string");
        appLaunchTime = config.getLong("launch_time");
        appStartUpTime = config.getDouble("startup_time");
        isBackgroundSession = config.getBoolean("is_background");
        isFirstSession = config.getBoolean("is_first_session");
        duration = config.getDouble("duration");
        totalDuration = config.getDouble("total_duration");
        processName = config.getString("process_name");
        launchType = config.getString("launch_type");
        // optBoolean returns false when is_fatal is absent, so older stored rows still load.
        isFatal = config.optBoolean("is_fatal");
        deSerialized = true;
    }

    /**
     * Updates the launch time and its string form.
     */
    public void setAppLaunchTime(long time) {
        this.appLaunchTime = time;
        launchTimeString = DateTimeUtils.getTimeStampFromMilliSeconds(time);
    }

    /**
     * Plain concatenation with no separator: if the session number is 3, the device ID is "abc"
     * and the time is 1000 ms, the result is "3abc1000".
     */
    public String createNewSessionId(String deviceId) {
        return SDKController.getInstance().getNewSessionNumber() + deviceId + (new Date()).getTime();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        val.put("session_id", sessionId);
        val.put("launch_time_string", launchTimeString);
        val.put("launch_time", appLaunchTime);
        val.put("startup_time", appStartUpTime);
        // Booleans are stored as the strings "true" or "false" here, while getJSONData writes real
        // JSON booleans.
        val.put("is_first_session", deSerialized ? String.valueOf(isFirstSession) : String.valueOf(SDKController.getInstance().isFirstSession()));
        val.put("is_background", String.valueOf(isBackgroundSession));
        val.put("duration", duration);
        val.put("total_duration",totalDuration);
        val.put("launch_type",launchType);
        val.put("process_name", deSerialized ? String.valueOf(processName) : SDKController.getInstance().getProcessName());
        val.put("is_fatal", String.valueOf(isFatal));
        return val;
    }

    /**
     * Takes a boxed Double, so passing null throws NullPointerException on unboxing.
     */
    public void setTotalDuration(Double tDuration){this.totalDuration = tDuration;}

    @Override
    public String getModule() {
        return "session_info";
    }

    /**
     * Sends the ID under "id" rather than "session_id". If a put throws, the exception is logged
     * and the partly filled object is still returned.
     */
    public JSONObject getJSONData() {
        JSONObject JSONData = new JSONObject();
        try {
            JSONData.put("id", sessionId);
            JSONData.put("launch_time_string", launchTimeString);
            JSONData.put("launch_time", appLaunchTime);
            JSONData.put("startup_time", appStartUpTime);
            JSONData.put("is_background", isBackgroundSession);
            JSONData.put("is_first_session", deSerialized ? isFirstSession : SDKController.getInstance().isFirstSession());
            JSONData.put("duration", duration);
            JSONData.put("total_duration",totalDuration);
            JSONData.put("process_name", deSerialized ? processName : SDKController.getInstance().getProcessName());
            JSONData.put("launch_type",launchType);
            JSONData.put("is_fatal",isFatal);
        } catch (JSONException e) {
            SDKController.getInstance().logException("si_g_jd", e);
        }
        return JSONData;
    }

    /**
     * Always 0, so sessions carry no event time.
     */
    public double getTime() {
        return 0;
    }
}
