/*
 * Describes one incident by its type, id, a relative and an absolute time of occurrence, and
 * free-form details. It can also carry optional JSON for the top navigation, an associated user
 * event and a health snapshot. Callers fill these through the adders and setters. getJSONData then
 * builds nested JSON, and getContentValues builds a flat row in which each JSON part is stored as
 * its string form. deserialize restores only the type, id, times and details, so the associated
 * events and the health snapshot keep whatever values they already had.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONException;
import org.json.JSONObject;

public class Observation extends IxtelinEvent {

    private static final String TAG = "Observation";
    private String type;
    private double timeOfOccurrence;
    private long absoluteTimeOfOccurrence;
    private JSONObject incidentSpecificDetails;
    private JSONObject associatedNavEvent;
    private String incidentId;
    private JSONObject healthInfo = new JSONObject();
    private JSONObject associatedUsrEvent;
    /**
     * This field hides IxtelinEvent's chunkId. setChunkId and getContentValues both use this one.
     */
    private String chunkId;

    public Observation(String id, String observationType, double timeOfOccurrence, long absoluteTimeOfOccurrence) {
        this.type = observationType;
        this.incidentId = id;
        this.timeOfOccurrence = timeOfOccurrence;
        this.absoluteTimeOfOccurrence = absoluteTimeOfOccurrence;
        this.incidentSpecificDetails = new JSONObject();
    }

    public Observation(String observationType, double timeOfOccurrence, long absoluteTimeOfOccurrence) {
        // Used when the caller has no id; the SDK controller supplies a new one.
        this(SDKController.getInstance().createObservationId(),
                observationType, timeOfOccurrence, absoluteTimeOfOccurrence);
    }

    public void addIncidentSpecificDetail(String key, Object data) {
        try {
            // org.json's put throws for a NaN or infinite number. In that case the exception is
            // caught and the details are left unchanged.
            this.incidentSpecificDetails.put(key, data);

        } catch (JSONException e) {

        }
    }

    public void addIncidentSpecificDetail(JSONObject data) {
        // Replaces any details added before instead of merging with them. A null argument leaves
        // no details, and getContentValues then skips that column.
        this.incidentSpecificDetails = data;
    }

    public JSONObject getJSONData() {

        JSONObject incidentDetails = new JSONObject();

        try {
            incidentDetails.put("incident_type", type);
            incidentDetails.put("incident_id", incidentId);
            incidentDetails.put("time_of_occurrence", timeOfOccurrence);
            incidentDetails.put("absolute_time_of_occurrence", absoluteTimeOfOccurrence);
            incidentDetails.put("incident_specific_details", incidentSpecificDetails);
            // put removes the key when its value is null. Until setAssociatedNavEvent or
            // setAssociatedUsrEvent runs, the JSON has no top_navigation_details or
            // associated_event member.
            incidentDetails.put("top_navigation_details", associatedNavEvent);
            incidentDetails.put("associated_event", associatedUsrEvent);
            incidentDetails.put("health_snapshot", healthInfo);
        } catch (JSONException e) {
            SDKController.getInstance().logException("obs_g_jd", e);
        }

        return incidentDetails;

    }

    @Override
    public String getEventName() {
        return type;
    }

    @Override
    public double getTime() {
        return timeOfOccurrence;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("incident_type", type);
        contentValues.put("incident_id", incidentId);
        // The row keeps the relative time as a double under "time" and the absolute time as a long
        // under "absolute_time".
        contentValues.put("time", timeOfOccurrence);
        contentValues.put("absolute_time", absoluteTimeOfOccurrence);
        contentValues.put("chunk_id", chunkId);
        if (incidentSpecificDetails != null) {
            contentValues.put("specific_details", incidentSpecificDetails.toString());
        }

        if (associatedNavEvent != null) {
            contentValues.put("associated_nav_event", associatedNavEvent.toString());
        }

        if (associatedUsrEvent != null) {
            contentValues.put("associated_usr_event", associatedUsrEvent.toString());
        }

        // The snapshot starts as an empty object, so it reaches the row only after setHealthInfo
        // supplies a non-empty one.
        if (healthInfo.length() > 0) {
            contentValues.put("health_snapshot", healthInfo.toString());
        }
        return contentValues;
    }

    @Override
    public String getModule() {
        return "incidents";
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setHealthInfo(JSONObject healthInfo) {
        this.healthInfo = healthInfo;
    }

    @Override
    public void deserialize(JSONObject info) throws JSONException {
        type = info.getString("incident_type");
        incidentId = info.getString("incident_id");
        // The time is kept as getJSONData wrote it, not in ticks.
        timeOfOccurrence = info.getDouble("time_of_occurrence");
        absoluteTimeOfOccurrence = info.getLong("absolute_time_of_occurrence");
        // Unlike AppEvent's extra info, the details are required here: getJSONObject throws when
        // they are missing or are not an object.
        incidentSpecificDetails = info.getJSONObject("incident_specific_details");
    }

    public void setAssociatedNavEvent(JSONObject event) {
        associatedNavEvent = event;
    }

    public void setAssociatedUsrEvent(JSONObject event) {
        associatedUsrEvent = event;
    }

    @Override
    public void setChunkId(String id) {
        chunkId = id;
    }
}
