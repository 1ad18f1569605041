/*
 * Holds one named app event with its time and optional extra info. getJSONData turns it into a
 * JSON object, and getContentValues turns it into a database row tagged with its chunk id.
 * deserialize reads back the keys that getJSONData writes, so the key names in the two methods
 * must stay the same.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEvent extends IxtelinEvent {

    private String name;
    private double time;
    private JSONObject additionalInfo;

    public AppEvent() {
    }

    public AppEvent(double time, String name, HashMap<String, String> additionalInfo) {
        this.name = name;
        this.time = time;
        if (additionalInfo != null) {
            // Each map entry becomes a JSON string member. A null map leaves additionalInfo null,
            // and getContentValues then leaves that column out of the row.
            this.additionalInfo = new JSONObject(additionalInfo);
        }
    }

    public AppEvent(double time, String name, JSONObject additionalInfo) {
        this.name = name;
        this.time = time;
        if (additionalInfo != null) {
            this.additionalInfo = additionalInfo;
        }
    }

    public JSONObject getJSONData() {

        JSONObject data = new JSONObject();

        try {
            data.put("name", name);
            data.put("time", time);
            // When additionalInfo is null, org.json's put removes the key instead of storing null,
            // so the JSON then has no additional_info member.
            data.put("additional_info", additionalInfo);
        } catch (JSONException e) {
        }

        return data;

    }

    @Override
    public String getEventName() {
        return name;
    }

    public double getTime() {
        return time;
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        // The time is stored as its decimal string, for example 12.5 becomes "12.5".
        contentValues.put("time", String.valueOf(time));
        contentValues.put("name", name);
        // chunkId stays null until setChunkId runs, so rows built before then have a null
        // chunk_id.
        contentValues.put("chunk_id", chunkId);
        if (additionalInfo != null) {
            contentValues.put("additional_info", additionalInfo.toString());
        }
        return contentValues;
    }

    @Override
    public String getModule() {
        return "AppEvent";
    }


    @Override
    public void deserialize(JSONObject appEvent) throws JSONException {
        // Reads the keys that getJSONData writes. "additional_info" is optional and stays null
        // when it is missing or is not an object.
        name = appEvent.getString("name");
        time = appEvent.getDouble("time");
        additionalInfo = appEvent.optJSONObject("additional_info");
    }

    @Override
    public void setChunkId(String id) {
        chunkId = id;
    }
}
