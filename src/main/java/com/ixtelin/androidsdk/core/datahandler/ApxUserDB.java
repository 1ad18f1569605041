/*
 * Reads user details from a legacy SQLite database kept in its own folder under the app data
 * directory. getOldUserInfo reads every row of the "user" table into a map of the custom user ID,
 * acquisition source, registration token and custom attributes. The three plain fields come from
 * the last row read, while attribute JSON from all rows is merged into one JSON string. The
 * isDBFound flag, cleared by onCreate, stops the read once the helper has had to create a fresh
 * schema for the file.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.controller.SDKController;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ApxUserDB extends SQLiteOpenHelper {

    private static final String TAG = "ApxUserDB";
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "ApxUserDB";
    private static final String TABLE_USER_DATA = "user";
    private static final String KEY_CUSTOM_USER_ID = "CustomUserID";
    private static final String KEY_ACQUISITION_SOURCE = "AcquisitionSource";
    private static final String KEY_REGISTRATION_TOKEN = "RegistrationToken";
    private static final String KEY_CUSTOM_USER_DATA = "CustomUserData";
    /**
     * Starts true and is cleared only by onCreate, which SQLiteOpenHelper calls when the opened
     * file has no schema yet; once false, getOldUserInfo returns null without querying.
     */
    private boolean isDBFound = true;

    ApxUserDB(Context context) {
        // The name is an absolute path under dataDir, so SQLiteOpenHelper opens the file at that
        // location rather than in the app's default databases folder.
        super(context, context.getApplicationInfo().dataDir + "/ApxUserDatabases/" + DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        isDBFound = false;
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Returns null when the flag is cleared, when the table has no rows, or when SQLite throws;
     * otherwise the map always holds all four keys.
     */
    synchronized HashMap<String, Object> getOldUserInfo() {

        HashMap<String, Object> userInfo = null;

        if (isDBFound) {

            SQLiteDatabase db = null;
            Cursor cursor = null;
            // Positions assume a leading "id" column, with CustomUserID at 1, the attribute JSON
            // at 3, the acquisition source at 5 and the token at 7.
            int customUserIdIndex = 1;
            int userAttrsIndex = 3;
            int acqSourceIndex = 5;
            int regTokenIndex = 7;

            try {
                db = this.getReadableDatabase();
                cursor = db.query(TABLE_USER_DATA, null, null, null, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    userInfo = new HashMap<>();

                    JSONObject jsonUserData = new JSONObject();

                    // Tables without an "id" column have every column one position earlier
                    if (cursor.getColumnIndex("id") == -1) {
                        customUserIdIndex = 0;
                        userAttrsIndex = 2;
                        acqSourceIndex = 4;
                        regTokenIndex = 6;
                    }

                    // Each row overwrites the three plain keys, so with several rows the last
                    // row's values remain; attribute keys accumulate, and a key seen again
                    // replaces the earlier value. getString turns non-string values into text, so
                    // {"age":30} is stored as "age":"30".
                    do {
                        userInfo.put(KEY_CUSTOM_USER_ID, cursor.getString(customUserIdIndex));
                        userInfo.put(KEY_ACQUISITION_SOURCE, cursor.getString(acqSourceIndex));
                        userInfo.put(KEY_REGISTRATION_TOKEN, cursor.getString(regTokenIndex));
                        try {
                            String customData = cursor.getString(userAttrsIndex);
                            if (customData != null) {
                                JSONObject tempJson = new JSONObject(customData);
                                Iterator<String> keys = tempJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    jsonUserData.put(key, tempJson.getString(key));
                                }
                            }
                        } catch (JSONException e) {
                            // A row with malformed attribute JSON is logged and skipped, and later
                            // rows are still read.
                            SDKController.getInstance().logException("v1_udb_g_ui", e);
                        }
                    } while (cursor.moveToNext());
                    // Written once after the loop; if no row had attributes this is "{}".
                    userInfo.put(KEY_CUSTOM_USER_DATA, jsonUserData.toString());
                }
            } catch (SQLiteException e) {
                SDKController.getInstance().logException("v1_udb_g_ui2", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return userInfo;
    }
}
