/*
 * Holds one app state change with its time and, optionally, the time spent in background, for a
 * chunk's system events. getContentValues always writes background_time, including -1, while
 * getJSONData adds it only for FOREGROUND. deserialize reads back -1 when the key is absent. The
 * row also carries the chunk id set through setChunkId.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app state change such as FOREGROUND or BACKGROUND, stored under the "SystemEvent" module. A
 * background time of -1 means the event carries none.
 */
public class SystemEvent extends IxtelinEvent {

    private String name;
    private double time;
    /**
     * -1 marks "no background time", and the two-argument constructor keeps it.
     */
    private double backgroundTime = -1;

    public SystemEvent(String name, double time) {
        this.name = name;
        this.time = time;
    }

    public SystemEvent(String name, double time, double backgroundTime) {
        // Delegates to the two-argument constructor so the name and time are set in one place.
        this(name, time);
        this.backgroundTime = backgroundTime;
    }

    public double getBackgroundTime() {
        return backgroundTime;
    }

    /**
     * Same form as a stored event read back: background_time is given for FOREGROUND only.
     */
    @Override
    public JSONObject getJSONData() {
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("time", time);
            // Putting the literal first avoids a NullPointerException when name is null.
            if ("FOREGROUND".equals(name)) {
                data.put("background_time", backgroundTime);
            }
        } catch (JSONException e) {
            SDKController.getInstance().logException("se_g_jd", e);
        }
        return data;
    }

    @Override
    public String getEventName() {
        return name;
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("time", time);
        contentValues.put("chunk_id", chunkId);
        contentValues.put("name", name);
        // Stored even when it is -1, so a row read back gives -1 for events without a background
        // time.
        contentValues.put("background_time", backgroundTime);
        return contentValues;
    }

    @Override
    public String getModule() {
        return "SystemEvent";
    }

    @Override
    public void deserialize(JSONObject event) throws JSONException {
        name = event.getString("name");
        time = event.getDouble("time");
        // optDouble returns -1 when the key is missing or not numeric.
        backgroundTime = event.optDouble("background_time", -1);
    }

    @Override
    public void setChunkId(String id) {
        chunkId = id;
    }
}
