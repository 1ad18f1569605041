/*
 * Holds the events and attributes gathered for the current chunk and renders them as the
 * chunk_details JSON. Events go into lists by type, and observations go into a map keyed by
 * incident id. Whenever any one collection grows past maxCount, the controller is asked to send
 * the chunk. User, session and chunk attributes live in JSON objects that survive resetCounters;
 * session and chunk attributes are also persisted one key at a time through the event manager.
 * getJson refreshes the network type and links each incident to a navigation event that came no
 * later than it.
 */
package com.ixtelin.androidsdk.core.chunking;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.IxtelinEvent;
import com.ixtelin.androidsdk.core.chunking.models.NavigationEvent;
import com.ixtelin.androidsdk.core.chunking.models.Observation;
import com.ixtelin.androidsdk.core.chunking.models.SystemEvent;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;
import com.ixtelin.androidsdk.core.eventhandler.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChunkDetails{

    private ArrayList<NavigationEvent> navigationEvents;

    private ArrayList<AppEvent> appEvents;

    private ArrayList<SystemEvent> systemEvents;

    private HashMap<String,Observation> incidents;

    private JSONObject userAttributes;

    private JSONObject sessionAttributes;

    /**
     * Created by addNetworkType, which getJson calls before reading this field, so it is never
     * null when serialized.
     */
    private JSONObject chunkAttributes;

    private static final String TAG = "ChunkDetails";

    /**
     * Limit for each collection: one that holds more than this many entries triggers a send, so
     * with 30 the 31st app event does.
     */
    private int maxCount;

    /**
     * Set only by system and navigation events and never cleared in this class, so once true it
     * stays true across resetCounters.
     */
    private boolean isForeground;

    public ChunkDetails(){
        navigationEvents = new ArrayList<>();
        appEvents = new ArrayList<>();
        systemEvents = new ArrayList<>();
        incidents = new HashMap<>();
        userAttributes = new JSONObject();
        sessionAttributes = new JSONObject();
        maxCount = 30;
    }

    void setMaxEventCount(JSONObject config) {
        // A missing or non-numeric key falls back to 30, the same as the constructor default.
        this.maxCount = config.optInt("max_chunk_event_count", 30);
    }

    JSONObject getJson() throws JSONException{
        JSONObject chunkDetailsJSON = new JSONObject();
        SDKController controller = SDKController.getInstance();
        // Refreshes network_type before serializing, which also persists that attribute again on
        // every call.
        addNetworkType(controller.getNetworkType());
        chunkDetailsJSON.put("app_events" , getJsonArray(appEvents));
        chunkDetailsJSON.put("system_events" , getJsonArray(systemEvents));
        chunkDetailsJSON.put("navigation_events" , getJsonArray(navigationEvents));
        // The incidents key is left out when there are none, while the three event arrays are
        // always present, even when empty.
        if (incidents.size() > 0) {
            chunkDetailsJSON.put("incidents" , getIncidentsJsonArray());
        }
        chunkDetailsJSON.put("user_attributes",this.userAttributes);
        chunkDetailsJSON.put("session_attributes", this.sessionAttributes);
        chunkDetailsJSON.put("chunk_attributes",this.chunkAttributes);
        //  no need to reset user and session attributes
        return chunkDetailsJSON;
    }

    void addAppEvent(AppEvent appEvent){
        appEvents.add(appEvent);
        // Checked after the add, so the send is requested once the list holds maxCount + 1 events;
        // this method does not clear the list itself.
        if ( appEvents.size() > maxCount) {
            SDKController.getInstance().sendChunkToServer();
        }
    }

    void addSystemEvent(SystemEvent systemEvent){
        isForeground = true;
        systemEvents.add(systemEvent);
        if ( systemEvents.size() > maxCount) {
            SDKController.getInstance().sendChunkToServer();
        }
    }

    void addNavigationEvent(NavigationEvent navigationEvent){
        isForeground = true;
        navigationEvents.add(navigationEvent);
        if (navigationEvents.size() > maxCount) {
            SDKController.getInstance().sendChunkToServer();
        }
    }

    void addObservation(String observationId , Observation observation){
        // A repeated observation id replaces the earlier entry without growing the map.
        incidents.put(observationId,observation);
        if ( incidents.size() > maxCount) {
            SDKController.getInstance().sendChunkToServer();
        }
    }

    /**
     * Clears only the event collections; attributes and isForeground carry over to the next chunk.
     */
    void resetCounters(){
        appEvents.clear();
        systemEvents.clear();
        navigationEvents.clear();
        incidents.clear();
    }

    /**
     * Merges into the existing attributes and overwrites equal keys. If a JSONException occurs
     * while copying, the loop stops, the keys already copied are kept, and the error is logged.
     */
    void setUserAttributes(JSONObject map) {
        if(map == null ) return;
        try {
            if (this.userAttributes == null)
                this.userAttributes = new JSONObject();
            Iterator<String> keysIterator = map.keys();
            while(keysIterator.hasNext()){
                String key = keysIterator.next();
                this.userAttributes.put(key, map.getString(key));
            }
        } catch(JSONException je) {
            SDKController.getInstance().logException("cds_s_ua2", je);
        }
    }

    void addUserAttributes(HashMap<String, String> map) {
        if ( map == null ) return;
        setUserAttributes(new JSONObject(map));
    }

    /**
     * Accepts a single key/value pair, a map, or both; a pair whose key or value is null is
     * skipped. Every stored entry is also persisted as its own key/value row in the session
     * module.
     */
    void addSessionAttributes(String key, String value, HashMap<String,String> map) {
        if ( sessionAttributes == null ) {
            sessionAttributes = new JSONObject();
        }
        try {
            EventManager eventManager = SDKController.getInstance().getEventManager();
            if (key != null && value != null) {
                sessionAttributes.put(key, value);
                eventManager.saveEventInDataHandler(getDataFromContainer(key, value, "session", sessionAttributes));
            }
            if (map != null) {
                for(Map.Entry<String, String> sessionAttribute : map.entrySet()){
                    String attributeKey = sessionAttribute.getKey();
                    String attributeValue = sessionAttribute.getValue();
                    sessionAttributes.put(attributeKey, attributeValue);
                    eventManager.saveEventInDataHandler(getDataFromContainer(attributeKey, attributeValue, "session", sessionAttributes));
                }
            }
        }
        catch (JSONException je){
            SDKController.getInstance().logException("cds_s_sa",je);
        }
    }

    boolean isEmpty(){
        return navigationEvents.size() == 0 && appEvents.size() == 0 && systemEvents.size() == 0 && incidents.size() == 0;
    }

    boolean isBackgroundSession(){
        // Background only if no foreground event was ever seen and this chunk has no navigation or
        // system events; app events and incidents do not count.
        return !isForeground && navigationEvents.size() == 0 && systemEvents.size() == 0;
    }

    void addNetworkType(String networkType) {
        // A null or empty object is replaced; a non-empty one keeps its other keys and only
        // network_type is overwritten.
        if ( chunkAttributes == null || chunkAttributes.length() < 1) {
            chunkAttributes = new JSONObject();
        }
        try {
            addChunkAttribute("network_type", networkType);
        } catch (JSONException e) {
            SDKController.getInstance().logException("cds_s_nt", e);
        }
    }

    JSONObject getSessionAttributes(){
        return sessionAttributes;
    }

    private JSONArray getJsonArray(ArrayList<? extends IxtelinEvent> eventArray){
        JSONArray array = new JSONArray();
        for ( IxtelinEvent ixtelinEvent : eventArray) {
            array.put(ixtelinEvent.getJSONData());
        }
        return  array;
    }

    private JSONArray getIncidentsJsonArray() throws JSONException{
        JSONArray array = new JSONArray();
        for (Map.Entry<String,Observation> incidentEntry : incidents.entrySet()) {
            Observation info = incidentEntry.getValue();
            JSONObject incidentObj = info.getJSONData();
            // An incident that already carries top_navigation_details keeps it; otherwise the
            // match is computed here and also handed to the observation.
            if ( !incidentObj.has("top_navigation_details")) {
                JSONObject topEvent = getAssociatedData(info.getTime(),navigationEvents.iterator());
                incidentObj.put("top_navigation_details", topEvent);
                info.setAssociatedNavEvent(topEvent);
            }
            array.put(incidentObj);
        }
        return array;
    }

    /**
     * Walks the whole iterator and keeps the last event whose time is at or before incidentTime,
     * so it goes by list order, not by the largest time. With events at 10, 20, 30 and an incident
     * at 25 it returns the event at 20; it returns null if none qualifies.
     */
    private JSONObject getAssociatedData(double incidentTime, Iterator<? extends IxtelinEvent> iterator){
        JSONObject obj = null;
        if (iterator == null) {
            return  obj;
        }
        while (iterator.hasNext()) {
            IxtelinEvent data = iterator.next();
            if ( data.getTime() <= incidentTime ) {
                obj = data.getJSONData();
            }
        }
        return obj;
    }

    /**
     * Wraps one key/value pair as an IEvent whose row holds only that pair; module names the store
     * ("session" or "chunk" here), and the JSON data is the whole container object.
     */
    private IEvent getDataFromContainer(final String key, final String value, final String module, final JSONObject obj) {
        return new IEvent() {
            @Override
            public JSONObject getJSONData() {
                return obj;
            }

            @Override
            public double getTime() {
                return 0;
            }

            @Override
            public ContentValues getContentValues() {
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("value", value);
                return values;
            }
            @Override
            public String getModule() {
                return module;
            }
        };
    }

    private void addChunkAttribute(String key, String value) throws JSONException {
        // A null key or value stores and persists nothing.
        if ( key != null && value != null ) {
            chunkAttributes.put(key,value);
            SDKController.getInstance().getEventManager().saveEventInDataHandler(getDataFromContainer(key,value,"chunk",chunkAttributes));
        }
    }
}
