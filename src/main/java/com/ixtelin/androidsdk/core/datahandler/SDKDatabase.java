/*
 * Stores SDK, app, device and session metadata, key/value attributes, per-chunk events and
 * incidents in one SQLite database, and turns them back into a JSON payload for a given chunk.
 * Writes come in through archiveData, which picks a table from a type string and then either
 * inserts a row or updates matching rows and inserts when none match. getChunkDataForId reads
 * every table through private helpers, merging metadata, attributes and the rows tagged with the
 * chunk id. Each helper opens its own connection and closes it before returning. Most access
 * methods are synchronized on this instance, so calls from different threads run one at a time.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.chunking.models.AppInfo;
import com.ixtelin.androidsdk.core.chunking.models.DeviceInfo;
import com.ixtelin.androidsdk.core.chunking.models.SdkInfo;
import com.ixtelin.androidsdk.core.chunking.models.SessionInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass that owns the schema; onCreate builds twelve tables, and onUpgrade
 * drops and rebuilds them.
 */
class SDKDatabase extends SQLiteOpenHelper {

    /**
     * Table names are fixed in the constructor and used both in the DDL and in every query, so
     * renaming one here renames the table on the next create.
     */
    private final String sdkInfoTable;
    private final String appInfoTable;
    private final String deviceInfoTable;
    private final String sessionInfoTable;
    private final String reservedFieldsTable;

    private final String userAttrTable;
    private final String sessionAttrTable;
    private final String chunkAttrTable;

    private final String appEventTable;
    private final String sysEventTable;
    private final String navEventTable;
    private final String incidentsTable;

    private static final String TAG = "SDKDatabase";

    /**
     * The name, factory and version go straight to SQLiteOpenHelper; a version higher than the one
     * stored on disk triggers onUpgrade on the next open.
     */
    SDKDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        sdkInfoTable = "sdkInfo";
        appInfoTable = "appInfo";
        deviceInfoTable = "deviceInfo";
        sessionInfoTable = "sessionInfo";
        reservedFieldsTable = "reserved";

        userAttrTable = "userAttrs";
        sessionAttrTable = "sessionAttrs";
        chunkAttrTable = "chunkAttrs";

        appEventTable = "appEvents";
        sysEventTable = "sysEvents";
        navEventTable = "navEvents";
        incidentsTable = "incidents";
    }

    /**
     * Runs once, when the database file is first created; each helper issues one CREATE TABLE, so
     * a table that already exists would make it throw.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createSdkInfoTable(db);
        createAppInfoTable(db);
        createDevInfoTable(db);
        createSesInfoTable(db);
        createReservedFieldsTable(db);

        createUserAttrTable(db);
        createSesAttrTable(db);
        createChunkAttrTable(db);

        createAppEventsTable(db);
        createNavEventsTable(db);
        createSysEventsTable(db);

        createIncidentsTable(db);
    }

    /**
     * Every version change, up or down in number, discards all stored rows, because each table is
     * dropped and rebuilt empty by onCreate. No data is migrated. IF EXISTS keeps the drops from
     * failing when a table is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String DROP_COMMAND = "DROP TABLE IF EXISTS ";
        db.execSQL(DROP_COMMAND+ sdkInfoTable);
        db.execSQL(DROP_COMMAND+ appInfoTable);
        db.execSQL(DROP_COMMAND+ deviceInfoTable);
        db.execSQL(DROP_COMMAND+ sessionInfoTable);
        db.execSQL(DROP_COMMAND+ reservedFieldsTable);

        db.execSQL(DROP_COMMAND+ userAttrTable);
        db.execSQL(DROP_COMMAND+ sessionAttrTable);
        db.execSQL(DROP_COMMAND+ chunkAttrTable);

        db.execSQL(DROP_COMMAND+ appEventTable);
        db.execSQL(DROP_COMMAND+ sysEventTable);
        db.execSQL(DROP_COMMAND+ navEventTable);
        db.execSQL(DROP_COMMAND+ incidentsTable);
        onCreate(db);
    }

    /**
     * Creates a JSON object with all data related to this chunk
     * @param chunkId: Chunk's id
     */

    JSONObject getChunkDataForId(String chunkId) throws JSONException {
        // Assembles the upload payload: four metadata objects at the top level, then a
        // chunk_details object with the chunk's events, the attributes and any incidents, and
        // finally the optional reserved_fields.
        JSONObject chunkData = new JSONObject();
        // Attribute tables are not filtered by chunk, so every chunk payload carries the full
        // current set of user, session and chunk attributes.
        JSONObject userAttrs = getUserAttributes();
        JSONObject sessionAttrs = getSessionAttributes();
        JSONObject chunkAttrs = getChunkAttributes();

        // Each metadata model is filled from the first row of its table; an empty table gives an
        // empty JSONObject to deserialize.
        SdkInfo sdkInfo = new SdkInfo();
        sdkInfo.deserialize(getDataFromTable(sdkInfoTable));

        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.deserialize(getDataFromTable(sessionInfoTable));

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deserialize(getDataFromTable(deviceInfoTable));
        // The device token does not come from the stored row; it is taken from the controller at
        // build time, so it reflects the current token, not the one present when the device row
        // was written.
        deviceInfo.setDeviceToken(SDKController.getInstance().getDeviceToken());

        AppInfo appInfo = new AppInfo();
        appInfo.deserialize(getDataFromTable(appInfoTable));

        // put throws JSONException only for invalid values such as NaN, and that exception
        // propagates out of this method.
        chunkData.put("sdk_info", sdkInfo.getJSONData());
        chunkData.put("session_info", sessionInfo.getJSONData());
        chunkData.put("app_info", appInfo.getJSONData());
        chunkData.put("device_info", deviceInfo.getJSONData());

        JSONObject chunkDetails = new JSONObject();
        // Each event list comes back as an empty array when the chunk has no rows or the query
        // fails, so these three keys are always present.
        chunkDetails.put("app_events", getAppEventsForChunkId(chunkId));
        chunkDetails.put("system_events", getSystemEventsForChunkId(chunkId));
        chunkDetails.put("navigation_events", getNavEventsForChunkId(chunkId));

        JSONArray incidents = getIncidentsForChunkId(chunkId);
        // Incidents are the one event list that is left out entirely when empty, rather than sent
        // as an empty array.
        if(incidents.length() > 0) {
            chunkDetails.put("incidents", incidents);
        }

        chunkDetails.put("user_attributes",userAttrs);
        chunkDetails.put("session_attributes",sessionAttrs);
        chunkDetails.put("chunk_attributes",chunkAttrs);

        chunkData.put("chunk_details", chunkDetails);

        // optString with a null fallback returns null when the row or its data column is absent,
        // in which case reserved_fields is left out.
        String data = getDataFromTable(reservedFieldsTable).optString("data", null);
        if(data != null) {
            // The stored text is parsed as JSON here; malformed text throws JSONException out of
            // getChunkDataForId instead of being skipped.
            JSONObject reservedFields = new JSONObject(data);
            chunkData.put("reserved_fields", reservedFields);
        }
        return chunkData;
    }

    /**
     * archiveData: Only known data types are archived.
     * @param type  : Type of data.
     * @param data  : Content values.
     */
    synchronized void archiveData(String type, ContentValues data) {
        // The ContentValues keys must match the target table's column names, because the values
        // are handed unchanged to insert and update.
        switch (type) {
            //Lone data
            case "sdk_info":
                // Plain inserts: each call for sdk_info, app_info or device_info adds another row,
                // while reads through getDataFromTable use only the first row the cursor returns.
                insertDataToTable(sdkInfoTable, data);
                break;
            case "app_info":
                insertDataToTable(appInfoTable, data);
                break;
            case "device_info":
                insertDataToTable(deviceInfoTable, data);
                break;
            case "session_info":
                // Session info is keyed by session_id, so repeated saves for the same session
                // overwrite its row, and a new id adds a row.
                upsertSessionInfoTable(sessionInfoTable, data);
                break;
            //Chunk limited.
            case "NavigationEvent":
                // Events are matched on their time column, which is also the primary key; saving
                // an event whose time equals an existing one updates that row in place instead of
                // adding a second one.
                upsertDataToTable(navEventTable, data, "transition_time");
                break;
            case "AppEvent":
                upsertDataToTable(appEventTable, data, "time");
                break;
            case "SystemEvent":
                upsertDataToTable(sysEventTable, data, "time");
                break;
            case "incidents":
                // Incidents are matched on incident_id only, although the primary key is time plus
                // incident_id, so the update rewrites every row sharing that id.
                upsertDataToTable(incidentsTable, data, "incident_id");
                break;
            //All data
            case "user":
                // Attribute tables are keyed by key, so saving the same key again replaces its
                // value.
                upsertDataToTable(userAttrTable, data, "key");
                break;
            case "session":
                upsertDataToTable(sessionAttrTable, data, "key");
                break;
            case "chunk":
                upsertDataToTable(chunkAttrTable, data, "key");
                break;
            case "reserved_fields":
                // Each save holds the whole object, so it replaces the table's one row.
                upsertDataToTable(reservedFieldsTable, data, null);
                break;
            // Unknown types are only logged as a warning; nothing is written and no exception
            // reaches the caller.
            default:
                Logger.w(TAG, "Unable to archive " + type + " data");
        }
    }

    /**
     * Removes the database file and its rollback journal by the name SQLiteOpenHelper was given.
     * It reports true whatever happened, since the results of exists and delete are not checked.
     */
    boolean delete() {
        File database = new File(getDatabaseName());
        File databaseJournal = new File(getDatabaseName() + "-journal");

        if (database.exists()) {
            database.delete();
        }
        if (databaseJournal.exists()) {
            databaseJournal.delete();
        }
        return true;
    }

    /**
     * Deletes every incident row with this incident_id and returns how many were removed, 0 when
     * none matched or when a SQLiteException was caught and logged.
     */
    synchronized int removeIncident(String incidentId) {
        int deletionStatus = 0;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The id is bound as a parameter, so its text is never parsed as SQL.
            deletionStatus = db.delete(incidentsTable, "incident_id=?", new String[]{incidentId});
            if (deletionStatus == 0) {
                Logger.d(TAG, "Failed to delete incident: " + incidentId);
            }
        } catch (SQLiteException ex) {
            SDKController.getInstance().logException("sdb_rm_obs", ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return deletionStatus;
    }

    /*****************************************************************************
     *************************** PRIVATE DB METHODS ******************************
     *****************************************************************************/

    /********************************************************
     ****************** TABLE CREATION **********************
     ********************************************************/

    private void createSdkInfoTable(SQLiteDatabase database) {
        // Column types such as REAL and text are SQLite affinities; getDataForType later maps each
        // stored value back to an Integer, Double or String by its actual storage type.
        String createSdkInfo =
                "CREATE TABLE " + sdkInfoTable + "(" +
                        "sdk_version REAL, " +
                        "tick_interval REAL, " +
                        "chunk_retry_window text," +

                        "sdk_start_time text, " +
                        "config_id text" +
                ")";
        database.execSQL(createSdkInfo);
    }

    private void createAppInfoTable(SQLiteDatabase database) {
        String createAppInfo =
                "CREATE TABLE " + appInfoTable + "(" +
                        "bundle_id text, " +
                        "app_version text, " +
                        "app_name text, "+
                        "app_mode text, "+
                        "installation_time text" +
                ")";
        database.execSQL(createAppInfo);
    }

    private void createDevInfoTable(SQLiteDatabase database) {
        String createDevInfo =
                "CREATE TABLE " + deviceInfoTable + "(" +
                        "hardware_model text, " +
                        "os_version text, " +
                        "id text," +
                        "country text, "+
                        "width int, "+
                        "height int"+
                ")";
        database.execSQL(createDevInfo);
    }

    private void createSesInfoTable(SQLiteDatabase database) {
        // session_id is the primary key, which is what lets upsertSessionInfoTable find and
        // overwrite one session's row.
        String createSesInfo =
                "CREATE TABLE " + sessionInfoTable + "(" +
                        "session_id text, " +
                        "tick_time REAL, "+
                        "is_first_session text, " +
                        "is_background text, " +
                        "launch_type text, " +
                        "process_name text, "+
                        "duration REAL, " +
                        "total_duration REAL, " +
                        "launch_time text, " +
                        "startup_time REAL, " +
                        "is_fatal text, " +
                        "launch_time_string text, "+
                        "PRIMARY KEY(session_id)" +
                ")";
        database.execSQL(createSesInfo);
    }

    private void createReservedFieldsTable(SQLiteDatabase database) {
        // A single text column holding the serialized reserved-fields JSON; archiveData keeps at
        // most one row by updating with no WHERE clause.
        String createReservedFields =
                "CREATE TABLE " + reservedFieldsTable + "(" +
                        "data text" +
                ")";
        database.execSQL(createReservedFields);
    }

    private void createUserAttrTable(SQLiteDatabase database) {
        // The user, session and chunk attribute tables share this shape: column 0 is the key and
        // column 1 the value, which is the order getAttributes reads.
        String createUsrAttr =
                "CREATE TABLE " + userAttrTable + "(" +
                        "key text, " +
                        "value text, " +
                        "PRIMARY KEY(key)" +
                ")";
        database.execSQL(createUsrAttr);
    }

    private void createSesAttrTable(SQLiteDatabase database) {
        String createSesAttr =
                "CREATE TABLE " + sessionAttrTable + "(" +
                        "key text, " +
                        "value text, " +
                        "PRIMARY KEY(key)" +
                ")";
        database.execSQL(createSesAttr);
    }

    private void createChunkAttrTable(SQLiteDatabase database) {
        String createChunkAttr =
                "CREATE TABLE " + chunkAttrTable + "(" +
                        "key text, " +
                        "value text, " +
                        "PRIMARY KEY(key)" +
                ")";
        database.execSQL(createChunkAttr);
    }

    private void createAppEventsTable(SQLiteDatabase database) {
        // Column positions matter: the readers fetch time at index 0, name at 2 and
        // additional_info at 3 by index, not by column name, so reordering columns here breaks
        // them.
        String createAppEvent =
                "CREATE TABLE " + appEventTable + "(" +
                        "time REAL, " +
                        "chunk_id text, " +
                        "name text, "+
                        "additional_info text, " + //Stored as JSON text.
                        "PRIMARY KEY(time)" +
                ")";
        database.execSQL(createAppEvent);
    }

    private void createSysEventsTable(SQLiteDatabase database) {
        // background_time sits at index 3, which getSystemEventsForChunkId reads by position.
        String createSysEvent =
                "CREATE TABLE " + sysEventTable + "(" +
                        "time REAL, " +
                        "chunk_id text, " +
                        "name text, "+
                        "background_time REAL, "+
                        "PRIMARY KEY(time)" +
                ")";
        database.execSQL(createSysEvent);
    }

    private void createNavEventsTable(SQLiteDatabase database) {
        // transition_time and duration are stored in tick units and multiplied by the tick
        // interval when read back.
        String createNavEvent =
                "CREATE TABLE " + navEventTable + "(" +
                        "transition_time REAL, " +
                        "chunk_id text, " +
                        "navigation_id text, " +
                        "name text, " +
                        "duration REAL, " +
                        "PRIMARY KEY(transition_time)" +
                ")";
        database.execSQL(createNavEvent);
    }

    private void createIncidentsTable(SQLiteDatabase database) {
        // The primary key pairs time with incident_id, so the same id may appear at different
        // times; getIncidentsForChunkId reads columns 0 and 2 to 8 by position.
        String createIncidents =
                "CREATE TABLE " + incidentsTable + "(" +
                        "time REAL, " +
                        "chunk_id text, " +
                        "incident_id text, " +
                        "incident_type text, " +
                        "specific_details text," +
                        "associated_usr_event text, "+
                        "associated_nav_event text, "+
                        "absolute_time INTEGER, "+
                        "health_snapshot text, "+
                        "PRIMARY KEY(time, incident_id)" +
                ")";
        database.execSQL(createIncidents);
    }

    /********************************************************
     **************** GET SELECT RESPONSES ******************
     ********************************************************/

    private Object getDataForType(Cursor cursor, int index) {
        // Converts one cell to a Java value by its storage type: INTEGER becomes an Integer via
        // getInt, FLOAT a Double, and TEXT a String. NULL and BLOB fall through and return null.
        Object value = null;
        int type = cursor.getType(index);
        switch (type) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getInt(index);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(index);
                break;
        }
        return value;
    }

    /**
     * Builds one JSON object per app event in the chunk, in the order the cursor returns them. An
     * empty or failed query gives an empty array.
     */
    private synchronized JSONArray getAppEventsForChunkId(String chunkId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        JSONArray events = new JSONArray();

        try {
            db = this.getReadableDatabase();
            // SELECT * relies on the table's column order for the index-based reads below; the
            // chunk id is bound as a parameter.
            cursor = db.rawQuery("SELECT * " + " FROM " + appEventTable + " WHERE chunk_id=?", new String[]{chunkId});
            if (cursor != null) {
                // moveToFirst is only attempted when there are rows, so an empty result skips the
                // loop entirely.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        double time = cursor.getDouble(0);
                        String name = cursor.getString(2);
                        String addInfo = cursor.getString(3);
                        JSONObject additionalInfo = null;

                        // additional_info is stored as JSON text; a null value or one that fails
                        // to parse leaves additionalInfo null.
                        if (addInfo != null) {
                            try {
                                additionalInfo = new JSONObject(addInfo);
                            } catch (JSONException e) {
                                //missing additionalInfo
                            }
                        }

                        JSONObject appEvent = new JSONObject();
                        try {
                            appEvent.put("name", name);
                            appEvent.put("time", time);
                            // With org.json, putting a null value removes the key, so events
                            // without usable additional_info simply have no additional_info field.
                            appEvent.put("additional_info", additionalInfo);
                        } catch (JSONException e) {
                        }
                        events.put(appEvent);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_g_ae", e);
        } finally {
            //Close db connection
            closeDatabaseConnection(db);
            //Free up cursor ref.
            freeUpCursor(cursor);
        }
        return events;
    }

    /**
     * Same pattern as the app-event reader, over the system events table; failures are logged
     * under their own code and give an empty array.
     */
    private synchronized JSONArray getSystemEventsForChunkId(String chunkId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        JSONArray events = new JSONArray();

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + sysEventTable + " WHERE chunk_id=?", new String[]{chunkId});
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        double time = cursor.getDouble(0);
                        String name = cursor.getString(2);
                        double backgroundTime = cursor.getDouble(3);

                        JSONObject event = new JSONObject();
                        try {
                            event.put("name", name);
                            event.put("time", time);
                            // background_time is included only for events named FOREGROUND; all
                            // other system events carry just name and time.
                            if (name.equals("FOREGROUND")) {
                                event.put("background_time", backgroundTime);
                            }
                        } catch (JSONException e1) {
                        }
                        events.put(event);

                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_g_ue", e);
        } finally {
            //Close db connection
            closeDatabaseConnection(db);
            //Free up cursor ref.
            freeUpCursor(cursor);
        }
        return events;
    }

    /**
     * Same pattern as the other event readers, but converts stored tick counts to time using the
     * controller's current tick interval.
     */
    private synchronized JSONArray getNavEventsForChunkId(String chunkId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        JSONArray events = new JSONArray();
        // The tick interval is read once per call, so every event in the chunk is scaled with the
        // same value even if the interval changes during the query.
        double tickInterval = SDKController.getInstance().getTickInterval();

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * " + " FROM " + navEventTable + " WHERE chunk_id=?", new String[]{chunkId});
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        double time = cursor.getDouble(0);
                        String navigationId = cursor.getString(2);
                        String name = cursor.getString(3);
                        double duration = cursor.getDouble(4);

                        JSONObject event = new JSONObject();
                        try {
                            // Missing navigation ids and names are sent as the literal "unknown"
                            // instead of being omitted.
                            if (navigationId == null) {
                                navigationId = "unknown";
                            }
                            event.put("navigation_id", navigationId);
                            if (name == null) {
                                name = "unknown";
                            }
                            event.put("name", name);
                            // Example: a stored transition_time of 12 with a tick interval of 0.5
                            // is reported as 6.0; duration is scaled the same way.
                            event.put("transition_time", time * tickInterval);
                            event.put("duration", duration * tickInterval);
                        } catch (JSONException e) {
                        }
                        events.put(event);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_g_ne", e);
        } finally {
            //Close db connection
            closeDatabaseConnection(db);
            //Free up cursor ref.
            freeUpCursor(cursor);
        }
        return events;
    }

    /**
     * Builds one JSON object per incident row in the chunk. Unlike the other readers, a
     * SQLiteException here is only logged as a warning, and an empty array is returned.
     */
    private synchronized JSONArray getIncidentsForChunkId(String chunkId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        JSONArray observations = new JSONArray();

        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * " + " FROM " + incidentsTable + " WHERE chunk_id=?", new String[]{chunkId});
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        double time = cursor.getDouble(0);
                        String incidentId = cursor.getString(2);
                        String incidentType = cursor.getString(3);
                        String specificDetails = cursor.getString(4);
                        String usrEvent = cursor.getString(5);
                        String navEvent = cursor.getString(6);
                        // absolute_time is declared INTEGER and read as a long, while time is read
                        // as a double.
                        long absTime = cursor.getLong(7);
                        String healthSnapshot = cursor.getString(8);

                        JSONObject observation = new JSONObject();
                        try {
                            observation.put("incident_type", incidentType);
                            observation.put("incident_id", incidentId);
                            observation.put("time_of_occurrence", time);
                            observation.put("absolute_time_of_occurrence", absTime);
                            observation.put("incident_specific_details", specificDetails);
                            // The stored usr/nav columns are renamed on output:
                            // associated_nav_event becomes top_navigation_details and
                            // associated_usr_event becomes associated_event.
                            observation.put("top_navigation_details", navEvent);
                            observation.put("associated_event", usrEvent);
                            observation.put("health_snapshot", healthSnapshot);
                        } catch (JSONException e) {
                        }
                        observations.put(observation);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Logger.w(TAG, e.getMessage());
        } finally {
            //Close db connection
            closeDatabaseConnection(db);
            //Free up cursor ref.
            freeUpCursor(cursor);
        }
        return observations;
    }

    /**
     * Returns every user attribute as a flat key-to-string map. If the query fails, the error is
     * logged and an empty object is returned; getAttributes runs before the finally block closes
     * the cursor.
     */
    private synchronized JSONObject getUserAttributes() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * " + " FROM " + userAttrTable, null);
            if (cursor != null) {
                return getAttributes(cursor);
            }
        }
        catch (SQLiteException | JSONException e) {
            SDKController.getInstance().logException("sdb_g_ua", e);
        }
        finally {
            closeDatabaseConnection(db);
            freeUpCursor(cursor);
        }
        return new JSONObject();
    }

    /**
     * Same as getUserAttributes, over the session attributes table.
     */
    private synchronized JSONObject getSessionAttributes() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * " + " FROM " + sessionAttrTable, null);
            if (cursor != null) {
                return getAttributes(cursor);
            }
        }
        catch (SQLiteException | JSONException e) {
            SDKController.getInstance().logException("sdb_g_sa", e);
        }
        finally {
            closeDatabaseConnection(db);
            freeUpCursor(cursor);
        }
        return new JSONObject();
    }

    /**
     * Same as getUserAttributes, over the chunk attributes table.
     */
    private synchronized JSONObject getChunkAttributes() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * " + " FROM " + chunkAttrTable, null);
            if (cursor != null) {
                return getAttributes(cursor);
            }
        }
        catch (SQLiteException | JSONException e) {
            SDKController.getInstance().logException("sdb_g_ca", e);
        }
        finally {
            closeDatabaseConnection(db);
            freeUpCursor(cursor);
        }
        return new JSONObject();
    }

    /**
     * Reads key from column 0 and value from column 1 of every row; values come back as strings
     * whatever was stored, and the primary key keeps keys unique.
     */
    private JSONObject getAttributes(Cursor cursor) throws JSONException {
        JSONObject attributes = new JSONObject();
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                // A null key makes put throw JSONException, which the calling getter catches and
                // turns into an empty result.
                attributes.put(key, value);
            } while (cursor.moveToNext());
        }
        return attributes;
    }

    /******************************************************
     ********************* UTILITIES **********************
     ******************************************************/

    private void closeDatabaseConnection(SQLiteDatabase db) {
        // Null-tolerant so finally blocks can call it even when getReadableDatabase threw before
        // db was set.
        if (db != null) {
            db.close();
        }
    }

    private void freeUpCursor(Cursor cursor) {
        //If there is a cursor, close it
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Updates the row whose session_id matches, and inserts only when the update touched no row.
     */
    private synchronized void upsertSessionInfoTable(String sessionInfoTable, ContentValues data) {
        SQLiteDatabase database = null;
        try {
            database = this.getWritableDatabase();
            // data must carry session_id as a String; the cast is unchecked, and the value is
            // bound into the WHERE clause.
            String sessionId = (String) data.get("session_id");
            //Attempt to update
            int updateStatus = database.update(sessionInfoTable, data, "session_id=?", new String[]{sessionId});
            //If not updated, insert
            if (updateStatus == 0) {
                // insert returns the new row id, or -1 on failure, which is only logged at debug
                // level.
                long insertStatus = database.insert(sessionInfoTable, null, data);
                Logger.d(TAG, "Insert Status: " + insertStatus);
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_ups_si", e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    //Upsert table which REQUIRES identifier to perform upsert.
    private synchronized void upsertDataToTable(String table, ContentValues data, String column) {
        // Shared by the event, incident, attribute and reserved-field writes. Every error is
        // caught, logged under a code ending in the table name, and not rethrown, so callers
        // cannot tell whether the write succeeded.
        SQLiteDatabase database = null;

        try {
            database = this.getWritableDatabase();
            // Upsert: update rows whose column equals this value, and insert only when no row
            // matched. The key must be present in data. A null column matches every row.
            String value = data.getAsString(column);
            //Attempt to update
            int updateStatus = column == null ? database.update(table, data, null, null)
                    : database.update(table, data, column+"=?", new String[]{value});
            //If not updated, insert
            if (updateStatus == 0) {
                // Reached when no row matched. Example: saving key "plan" to an empty userAttrs
                // table updates 0 rows, so one row is inserted; saving "plan" again updates that
                // row instead.
                long insertStatus = database.insert(table, null, data);
                Logger.d(TAG, "Insert Status: " + insertStatus);
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_ups_ui_"+table, e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    //Insert data
    private synchronized void insertDataToTable(String table, ContentValues contentValues) {
        // Opens a writable connection, adds one row and closes the connection again, without
        // checking for existing rows.
        SQLiteDatabase database = null;

        try {
            database = this.getWritableDatabase();
            //Insert record
            long insertStatus = database.insert(table, null, contentValues);
            // The logged status is the new row id, or -1 when insert failed without throwing.
            Logger.d(TAG, "Insert Status: " + table + " : " + insertStatus);
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("sdb_ins_"+table, e);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Turns the first row of a table into a JSON object with one field per column name. It gives
     * an empty object when the table is empty or the query fails.
     */
    private synchronized JSONObject getDataFromTable(String table) {
        JSONObject resultData = new JSONObject();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = this.getReadableDatabase();
            // No WHERE or ORDER BY clause is used, so for tables with several rows the row
            // returned is whichever the cursor yields first.
            cursor = db.rawQuery("SELECT * FROM " + table, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    //columnCount gives the number of columns
                    int columnCount = cursor.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = cursor.getColumnName(i);
                        Object data = getDataForType(cursor, i);
                        try {
                            resultData.put(columnName, data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (SQLiteException se) {
            // The error is logged under a code ending in the table name, and the possibly partly
            // filled object is still returned.
            SDKController.getInstance().logException("sdb_g_data_"+table, se);
        } finally {
            //Close db connection
            closeDatabaseConnection(db);
            //Free up cursor ref.
            freeUpCursor(cursor);
        }
        // Callers such as getChunkDataForId pass this straight to a model's deserialize, so an
        // empty object means no stored metadata.
        return resultData;
    }
}
