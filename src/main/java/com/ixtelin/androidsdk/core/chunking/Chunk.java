/*
 * Gathers one session's telemetry into numbered chunks and turns each chunk into JSON for
 * reporting. Chunk owns the info models (sdk, session, app, device, user) and a ChunkDetails that
 * holds the events and attributes of the current chunk. Each add method hands its event to
 * ChunkDetails and also persists it through the SDKController's event manager. initialize builds
 * the session id that every chunk id is made from, and start then loads user data and settings
 * from the controller. getJson snapshots the current chunk, resetChunkData moves to the next chunk
 * id in the same session, and createNewSession restarts the numbering under a fresh session id.
 */
package com.ixtelin.androidsdk.core.chunking;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.chunking.models.Observation;
import com.ixtelin.androidsdk.core.chunking.models.SdkInfo;
import com.ixtelin.androidsdk.core.chunking.models.SessionInfo;
import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.chunking.models.UserInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chunk {

    private static final String TAG = Chunk.class.getSimpleName();

    private AppInfo appInfo;

    private SessionInfo sessionInfo;

    private SdkInfo sdkInfo;

    private DeviceInfo deviceInfo;

    /**
     * Identity of the current chunk: chunkId is "<sessionId>:<chunkNumber>", and chunkCreatedTime
     * gathers one millisecond timestamp for each getJson call until resetChunkData replaces it
     * with an empty array.
     */
    public static class ChunkMeta{
        public String chunkId;
        public JSONArray chunkCreatedTime;
        public int chunkNumber;
        public boolean isPartOfFirstSession;

        public ChunkMeta(){
            // Starts at 0 so that the first updateChunkId call yields chunk number 1.
            chunkNumber = 0;
        }
    }

    private Chunk.ChunkMeta chunkMeta;

    private ChunkDetails chunkDetails;

    private UserInfo userInfo;

    /**
     * Created lazily by addDataToReservedFields and null until then; org.json drops a key whose
     * value is null, so getJson leaves reserved_fields out until a value is stored.
     */
    private JSONObject reservedFields;

    /**
     * JSON copies of every app event added through this object; neither resetChunkData nor
     * createNewSession clears this array.
     */
    private JSONArray appEvents;

    /**
     * Sum of the background times reported by system events in the current session; setDuration
     * subtracts it and createNewSession sets it back to zero.
     */
    private double totalBackgroundTime;

    /**
     * Value types that addDataToReservedFields accepts, matched on exact class; the map is empty
     * until initialize fills it, so every value is rejected before that.
     */
    private HashMap<Class<?>,Boolean> supportedClasses;

    public Chunk() {
        sdkInfo = new SdkInfo();
        sessionInfo = new SessionInfo();
        appInfo = new AppInfo();
        deviceInfo = new DeviceInfo();
        userInfo = new UserInfo();
        chunkMeta = new Chunk.ChunkMeta();
        chunkDetails = new ChunkDetails();
        appEvents = new JSONArray();
        totalBackgroundTime = 0;

        supportedClasses = new HashMap<>();
    }

    public void initialize(Context context){
        Logger.d(TAG,"Initializing chunk");
        sdkInfo.initialize();
        appInfo.initialize(context);
        deviceInfo.initialize(context);
        // Device info is initialized before the session because the session is created from the
        // device id, and the session must exist before updateChunkId builds the first id
        // "<sessionId>:1".
        sessionInfo.initialize(deviceInfo.getDeviceID());
        updateChunkId();

        // Initialize supported classes
        supportedClasses.put(Boolean.class, true);
        supportedClasses.put(Integer.class, true);
        supportedClasses.put(Long.class, true);
        supportedClasses.put(Double.class, true);
        supportedClasses.put(Float.class, true);
        supportedClasses.put(JSONObject.class, true);
        supportedClasses.put(JSONArray.class, true);
    }

    public void start() {
        // Replaces the empty UserInfo made in the constructor with the one the data handler holds,
        // so the attributes saved below merge into stored data.
        userInfo = SDKController.getInstance().getDataHandler().getUserInfo();
        sdkInfo.setTickInterval(SDKController.getInstance().getTickInterval());
        sdkInfo.setChunkRetryWindow(SDKController.getInstance().getRetryWindowTime());
        String configId = SDKController.getInstance().getConfigId();
        sdkInfo.setConfigId(configId);
        SDKController.getInstance().getEventManager().saveEventInDataHandler(sdkInfo);

        // include old attributes and ids if any
        getOldUserDataAndSave();

        // save the stored user attributes
        saveUserAttributes(userInfo.getUserAttributes());
    }

    public JSONObject getJson() throws  JSONException{
        JSONObject chunk = new JSONObject();
        if(chunkMeta.chunkCreatedTime == null)
            chunkMeta.chunkCreatedTime = new JSONArray();
        // Appends rather than replaces, so a chunk serialized twice carries two reporting times
        // until resetChunkData starts a new array.
        chunkMeta.chunkCreatedTime.put(new Date().getTime());

        JSONObject chunkMetaJson = new JSONObject();
        chunkMetaJson.put("id" , chunkMeta.chunkId);
        chunkMetaJson.put("number" , chunkMeta.chunkNumber);
        chunkMetaJson.put("reporting_times" , chunkMeta.chunkCreatedTime);

        // Must run before sessionInfo is serialized so that session_info shows whether this chunk
        // saw any foreground activity.
        sessionInfo.setBackgroundSession(chunkDetails.isBackgroundSession());
        chunk.put("sdk_info" , sdkInfo.getJSONData());
        chunk.put("session_info" , sessionInfo.getJSONData());
        chunk.put("app_info" , appInfo.getJSONData());
        chunk.put("device_info" , deviceInfo.getJSONData());
        chunk.put("chunk_meta" , chunkMetaJson);
        chunk.put("chunk_details" , chunkDetails.getJson());
        chunk.put("reserved_fields", reservedFields);
        return chunk;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public String getChunkId() {
        return this.chunkMeta.chunkId;
    }

    public String getSessionId(){
        return this.sessionInfo.getSessionId();
    }

    public JSONObject getUserAttributes() {
        return this.userInfo.getUserAttributesJson();
    }

    /**
     * Stored as the custom_user_id user attribute, which saveUserAttributes writes to the chunk,
     * to userInfo and to the database.
     */
    public void setUserIdentifier(String customUserId){
        HashMap<String , String> userIdMap = new HashMap<>();
        userIdMap.put("custom_user_id" , customUserId);
        saveUserAttributes(userIdMap);
    }

    /**
     * duration is the total time; the foreground duration subtracts the accumulated background
     * time. For example, 120.0 with 30.0 in background gives duration 90.0 and total 120.0.
     */
    public void setDuration(Double duration){
        sessionInfo.setDuration(duration - totalBackgroundTime);
        sessionInfo.setTotalDuration(duration);
    }

    public void setLaunchType(String launchType){ sessionInfo.setLaunchType(launchType); }

    public void setDeviceToken(String deviceToken){
        deviceInfo.setDeviceToken(deviceToken);
    }

    public void setCustomPushRegistrationToken(String customURT) {
        HashMap<String,String> userAttrMap = new HashMap<>();
        userAttrMap.put("custom_device_registration_token" ,customURT);
        saveUserAttributes(userAttrMap);
    }

    public void setUserAcquisitionSource(String acquisitionSource){
        HashMap<String,String> userAttrMap = new HashMap<>();
        userAttrMap.put("acquisition_source",acquisitionSource);
        saveUserAttributes(userAttrMap);
    }

    /**
     * ChunkDetails gets the event first and may ask the controller to send the chunk when its list
     * passes maxCount; only after that is the event copied into appEvents and saved.
     */
    public void addAppEvent(AppEvent appEvent){
        chunkDetails.addAppEvent(appEvent);
        appEvents.put(appEvent.getJSONData());
        // save event in DB
        SDKController.getInstance().getEventManager().saveEvent(appEvent);
    }

    public void addSystemEvent(SystemEvent systemEvent){
        double backgroundTime = systemEvent.getBackgroundTime();
        // -1 marks a system event with no background time; any other value is added to both this
        // session's total and the controller's total.
        if(backgroundTime != -1){
            totalBackgroundTime += backgroundTime;
            SDKController.getInstance().addBackgroundTime(backgroundTime);
        }

        chunkDetails.addSystemEvent(systemEvent);

        // save event in DB
        SDKController.getInstance().getEventManager().saveEvent(systemEvent);
    }

    public void addNavigationEvent(NavigationEvent navigationEvent){
        chunkDetails.addNavigationEvent(navigationEvent);

        // save event in DB
        SDKController.getInstance().getEventManager().saveEvent(navigationEvent);
    }

    public void addIncident(String incidentId , Observation observationInfo){
        chunkDetails.addObservation(incidentId,observationInfo);

        // save event in DB
        SDKController.getInstance().getEventManager().saveEvent(observationInfo);
    }

    /**
     * Starts the next chunk of the same session. Event lists are emptied but user, session and
     * chunk attributes are kept, the network type is refreshed, and the chunk number goes up by
     * one, so "S:2" becomes "S:3".
     */
    public void resetChunkData(){
        chunkDetails.resetCounters();
        chunkMeta.chunkCreatedTime = new JSONArray();
        chunkDetails.addNetworkType(SDKController.getInstance().getNetworkType());
        updateChunkId();
    }

    public boolean isEmpty(){
        return chunkDetails.isEmpty();
    }

    /**
     * Builds an APXCustomError observation that carries the context ("Unknown" if null), the stack
     * trace and message of error when one is given, and every custom detail, then records it as an
     * incident like any other.
     */
    public void reportCustomError(String errorContext , HashMap<String,String> customDetails , Exception error) {
        if (errorContext == null)
            errorContext = "Unknown";

        Observation observation = new Observation("APXCustomError",SDKController.getInstance().getCurrentTime(), new Date().getTime());
        observation.addIncidentSpecificDetail("error_context",errorContext);

        if(error != null){
            String stackTrace = Log.getStackTraceString(error);
            observation.addIncidentSpecificDetail("stack_trace",stackTrace);

            String errorDetails = error.getLocalizedMessage();
            if(errorDetails == null) errorDetails = "Unspecified";
            observation.addIncidentSpecificDetail("error_message",errorDetails);
        }

        if (customDetails != null) {
            for(Map.Entry<String,String> customDetail : customDetails.entrySet()){
                observation.addIncidentSpecificDetail(customDetail.getKey() , customDetail.getValue());
            }
        }

        // Tagged with the id of the chunk that is current when the error is reported.
        observation.setChunkId(getChunkId());
        addIncident(observation.getIncidentId() , observation);
    }

    /**
     * Re-initializes sessionInfo for a new session id, resets the counter to 0 so that
     * updateChunkId gives chunk 1, and clears the background time; chunkDetails' events and
     * attributes are not touched here.
     */
    public String createNewSession(){
        sessionInfo.initialize(getDeviceInfo().getDeviceID());
        String sessionId = sessionInfo.getSessionId();
        chunkMeta.chunkNumber = 0;
        totalBackgroundTime = 0;
        updateChunkId();
        return sessionId;
    }

    /**
     * The same map feeds the chunk's user_attributes and userInfo, and the whole userInfo object
     * is then passed to the data handler, not only the new keys.
     */
    public void saveUserAttributes(HashMap<String,String> userAttr) {
        // save attributes in chunk
        this.chunkDetails.addUserAttributes(userAttr);
        // save user attributes in userInfo object
        this.userInfo.setUserAttributes(userAttr);
        // save attributes in DB
        SDKController.getInstance().getDataHandler().saveUserInfo(this.userInfo);
    }

    public void saveSessionAttributes(String key, String value, HashMap<String,String> map) {
        chunkDetails.addSessionAttributes(key, value, map);
    }

    public void setMaxEventCount(JSONObject configObject) {
        chunkDetails.setMaxEventCount(configObject);
    }

    public void makeSessionAsFatal(){
        sessionInfo.setFatal(true);
    }

    public JSONObject getSessionAttributes(){
        return chunkDetails.getSessionAttributes();
    }

    public JSONArray getAppEvents(){
        return appEvents;
    }

    /**
     * Only values whose exact class is in supportedClasses are stored; others are logged and
     * dropped. Each accepted put persists the whole reservedFields object as one row (module
     * reserved_fields, column data) with time 0.
     */
    public void addDataToReservedFields(String key, Object value) throws JSONException {
        if (reservedFields == null) {
            reservedFields = new JSONObject();
        }
        if (isSupported(value.getClass())) {
            reservedFields.put(key, value);
            SDKController.getInstance().getEventManager().saveEventInDataHandler(new IEvent() {
                @Override
                public JSONObject getJSONData() {
                    // Reads the field at call time, so puts made later are visible through this
                    // event as well.
                    return reservedFields;
                }

                @Override
                public double getTime() {
                    return 0;
                }

                @Override
                public ContentValues getContentValues() {
                    ContentValues values = new ContentValues();
                    values.put("data", reservedFields.toString());
                    return values;
                }

                @Override
                public String getModule() {
                    return "reserved_fields";
                }
            });
        }
        else {
            Logger.w(TAG, "Parameter type for value is not supported");
        }
    }
    private void updateChunkId(){
        // The number is incremented before the id is built, giving ids "<sessionId>:1",
        // "<sessionId>:2", and so on.
        chunkMeta.chunkNumber += 1;
        chunkMeta.chunkId = sessionInfo.getSessionId().concat(":").concat(String.valueOf(chunkMeta.chunkNumber));
    }

    /**
     * Migrates the data handler's old user data when there is any. Three fixed keys are renamed to
     * the current attribute names, and every key of the CustomUserData JSON string is merged in.
     * If that JSON fails to parse, the error is logged and the three fixed attributes are still
     * saved.
     */
    private void getOldUserDataAndSave() {
        // include old attributes and ids if any
        HashMap<String, Object> map = SDKController.getInstance().getDataHandler().getOldUserData();
        if(map != null){
            HashMap<String, String> userAttr = new HashMap<>();
            userAttr.put("custom_user_id" , (String)map.get("CustomUserID"));
            userAttr.put("acquisition_source", (String)map.get("AcquisitionSource"));
            userAttr.put("custom_device_registration_token", (String)map.get("RegistrationToken"));
            try {
                String customUserAttributes = (String)map.get("CustomUserData");
                JSONObject object = new JSONObject(customUserAttributes);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Android's getString turns non-string values such as numbers into their
                    // string form, so every attribute is stored as text.
                    String val = object.getString(key);
                    userAttr.put(key, val);
                }
            } catch (JSONException e) {
                SDKController.getInstance().logException("chk_g_oud", e);
            }
            saveUserAttributes(userAttr);
        }
    }

    private boolean isSupported(Class<?> aClass) {
        return supportedClasses.containsKey(aClass);
    }

}
