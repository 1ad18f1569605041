/*
 * Holds a custom user ID and a string-to-string attribute map, saved as one row and sent as JSON.
 * deserialize restores both from a stored map by parsing the attribute JSON string back into the
 * map. setUserAttributes merges new attributes into that map and also saves one separate "user"
 * event per attribute through the controller's event manager.
 */
package com.ixtelin.androidsdk.core.chunking.models;

import android.content.ContentValues;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.datahandler.IEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements IEvent {
    private static final String TAG = "UserInfo";
    private String customUserID = null;
    private HashMap<String, String> userAttributes = new HashMap<>();

    /**
     * Returns false if a value is not a String or the map is null; customUserID may already have
     * been replaced by then. A missing custom_info gives an empty map, not a failure.
     */
    public boolean deserialize(HashMap<String, Object> mapAttributes) {
        boolean status = true;
        try {
            customUserID = (String) mapAttributes.get("custom_user_id");
            String customInfoString = (String) mapAttributes.get("custom_info");
            // Replaces the whole map, unlike setUserAttributes, which merges.
            userAttributes = getHashMapFromJSONString(customInfoString);
        } catch (ClassCastException | NullPointerException e) {
            SDKController.getInstance().logException("ui_deser", e);
            status = false;
        }
        return status;
    }

    @Override
    public JSONObject getJSONData() {
        JSONObject data = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so custom_user_id is left out
            // when no ID is set.
            data.put("custom_user_id", customUserID);
            // accumulate on a key that is not yet present acts like put, so custom_info holds a
            // single object, not an array.
            data.accumulate("custom_info", new JSONObject(userAttributes));
        } catch (JSONException e) {
            SDKController.getInstance().logException("ui_g_jd", e);
        }

        return data;
    }

    @Override
    public double getTime() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues val = new ContentValues();
        // The row ID is always "1", and the time comes from the controller at the moment of the
        // call.
        val.put("id", "1");
        val.put("time", SDKController.getInstance().getCurrentTime());
        val.put("custom_user_id", customUserID);
        // Stored as a JSON string, which deserialize parses back through getHashMapFromJSONString.
        val.put("custom_info", new JSONObject(userAttributes).toString());
        return val;
    }

    @Override
    public String getModule() {
        return "user_info";
    }

    public JSONObject getUserAttributesJson() {
        return new JSONObject(this.userAttributes);
    }

    /**
     * Returns the live map, not a copy, so changes by the caller alter this object's state.
     */
    public HashMap<String, String> getUserAttributes() {
        return userAttributes;
    }

    /**
     * A null argument is ignored. Keys already present are overwritten and other keys are kept.
     */
    public void setUserAttributes(HashMap<String, String> userAttributes) {
        if (userAttributes != null) {
            for (Map.Entry<String, String> customInfoItem : userAttributes.entrySet()) {
                this.userAttributes.put(customInfoItem.getKey(), customInfoItem.getValue());
            }

             if(!userAttributes.isEmpty()) {
                for (Map.Entry<String, String> attribute : userAttributes.entrySet()) {
                    final String attributeName = attribute.getKey();
                    final String attributeValue = attribute.getValue();

                    // Each attribute becomes its own event under the "user" module. Only its key
                    // and value columns carry data: its JSON is null and its time is 0. The name
                    // and value are copied to final locals so the anonymous class can capture
                    // them.
                    SDKController.getInstance().getEventManager().saveEventInDataHandler(new IEvent() {
                        @Override
                        public JSONObject getJSONData() {
                            return null;
                        }

                        @Override
                        public double getTime() {
                            return 0;
                        }

                        @Override
                        public ContentValues getContentValues() {
                            ContentValues cv = new ContentValues();
                            cv.put("key", attributeName);
                            cv.put("value", attributeValue);
                            return cv;
                        }

                        @Override
                        public String getModule() {
                            return "user";
                        }
                    });
                }
            }            
        }
    }

    /**
     * Returns an empty map for a null or malformed string. If parsing stops partway, the entries
     * read so far are kept.
     */
    private HashMap<String, String> getHashMapFromJSONString(String customInfoString) {
        HashMap<String, String> resultantMap = new HashMap<>();
        if (customInfoString != null) {
            try {
                JSONObject customInfo = new JSONObject(customInfoString);
                for (Iterator<String> iter = customInfo.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    // getString turns non-string values into text, so {"plan":"gold","age":30}
                    // becomes plan=gold and age="30".
                    String value = customInfo.getString(key);
                    resultantMap.put(key, value);
                }
            } catch (JSONException e) {
                SDKController.getInstance().logException("ui_g_hmfj", e);
            }
        }

        return resultantMap;
    }
}
