package com.ixtelin.androidsdk.core.chunking.models;

import com.ixtelin.androidsdk.core.datahandler.IEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for stored events. chunkId stays null until setChunkId is called.
 */
public abstract class IxtelinEvent implements IEvent {

    protected String chunkId = null;

    /**
     * Populates this event from its JSON form.
     * @param event {@link JSONObject} of the event
     * @throws JSONException if a required field is missing or malformed
     */
    public abstract void deserialize(JSONObject event) throws JSONException;

    public abstract String getEventName();

    protected abstract void setChunkId(String id);
}
