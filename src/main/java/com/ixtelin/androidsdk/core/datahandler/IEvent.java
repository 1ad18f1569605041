/*
 * Event queued for storage: the module names its target table and the content values give the row.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.ContentValues;

import org.json.JSONObject;

public interface IEvent {
    double getTime();
    ContentValues getContentValues();
    String getModule();
    /**
     * An interface field is implicitly public static final, so this is a constant null shared by
     * all implementations.
     */
    String type = null;
    JSONObject getJSONData();
}
