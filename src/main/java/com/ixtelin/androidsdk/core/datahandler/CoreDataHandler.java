/*
 * Implements DataHandler by routing SDK data into per-session SQLite files and a shared user
 * database, all inside a folder named after the running process. initialize must run first: it
 * resolves the process name, opens the user database, and opens the legacy user database only if
 * its file already exists. start then opens the session and chunk databases for a session ID and
 * also re-registers sessions listed under "session_ids" in the SDK preferences. Events are queued
 * by addDataToQueue and written by flushEventQueue. Two maps keyed by session ID hold the open
 * helpers for the chunk, incident and removal calls.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtelin.androidsdk.core.chunking.Chunk;
import com.ixtelin.androidsdk.core.chunking.models.UserInfo;
import com.ixtelin.androidsdk.core.controller.SDKController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreDataHandler implements DataHandler {

    private static final String TAG = CoreDataHandler.class.getSimpleName();
    /**
     * Insertion-ordered, so getListOfSessionIDs lists sessions in the order they were first added;
     * re-putting an existing key keeps its original position.
     */
    private LinkedHashMap<String, SDKDatabase> allSessions = null;
    private LinkedHashMap<String, ChunkDB> chunkDatabases = null;
    /**
     * Stays "default" unless setProcessName finds the running process whose pid matches this one.
     */
    private String processName = "default";
    private UserDatabase userDatabase = null;
    /**
     * Unbounded, so producers add without blocking; events wait here until flushEventQueue drains
     * them.
     */
    private LinkedBlockingQueue<IEvent> eventQueue;
    private static final int SESSION_DB_VERSION = 2;
    private static final int USER_DB_VERSION = 1;
    /**
     * Holds the database from the most recent start call; flushEventQueue writes every non-user
     * event here, so start must run before a flush.
     */
    private SDKDatabase sdkDatabase;
    private String databasesLocation;
    private ApxUserDB apxV1UserDB;
    /**
     * Set once in initialize; getOldUserData checks it before touching apxV1UserDB, which is only
     * created when this is true.
     */
    private boolean didOldDBExists;

    public CoreDataHandler() {
        this.chunkDatabases = new LinkedHashMap<>();
        this.allSessions = new LinkedHashMap<>();
        eventQueue = new LinkedBlockingQueue<>();
    }

    @Override
    public void initialize(Context context) {
        // Must come before the path is built, because the folder name is the process name.
        this.setProcessName(context);
        String databasesLocation = context.getApplicationInfo().dataDir + File.separator + processName + File.separator;
        this.userDatabase = new UserDatabase(context, databasesLocation + "UserDatabase", null, USER_DB_VERSION);
        // Same path that ApxUserDB builds; when the file is absent, apxV1UserDB stays null and
        // getOldUserData returns null.
        String oldDBPath = context.getApplicationInfo().dataDir + "/ApxUserDatabases/ApxUserDB";
        File oldDB = new File(oldDBPath);
        this.didOldDBExists = oldDB.exists();
        if(didOldDBExists)
            apxV1UserDB = new ApxUserDB(context);
    }

    @Override
    public void start(Context context, String sessionID) {
        // Same per-process folder as initialize, kept in a field because loadOldSessionDBs builds
        // its paths from it.
        this.databasesLocation = context.getApplicationInfo().dataDir + File.separator + processName + File.separator;
        this.sdkDatabase = new SDKDatabase(context, databasesLocation + sessionID, null, SESSION_DB_VERSION);
        ChunkDB chunkDB = new ChunkDB(context, this.processName, sessionID);
        // Stored sessions are registered before the current one, so if the current ID is also in
        // the stored list, the puts below replace those entries with these instances.
        this.loadOldSessionDBs(context);
        this.allSessions.put(sessionID, sdkDatabase);
        this.chunkDatabases.put(sessionID, chunkDB);
    }

    @Override
    public void start(Context context, String sessionID, String chunkID) {

    }

    @Override
    public void stop() {
        // Only forgets the map entries; the database files stay on disk, and sdkDatabase and
        // userDatabase still point at their helpers.
        this.chunkDatabases.clear();
        this.allSessions.clear();
    }

    @Override
    public void remove(String sessionID, String chunkID) {
        // A session with no chunk database is ignored.
        ChunkDB chunkDB = getChunkDB(sessionID);
        if (chunkDB != null) {
            chunkDB.removeChunk(chunkID);
        }
    }

    @Override
    public void remove(String sessionID) {
        // Each database is deleted from disk and its map entry dropped; a session missing from one
        // map is simply skipped for that map.
        if (allSessions.containsKey(sessionID)) {
            SDKDatabase sdkDatabase = allSessions.get(sessionID);
            sdkDatabase.delete();
            allSessions.remove(sessionID);
        }
        if(chunkDatabases.containsKey(sessionID)){
            ChunkDB chunkDB =  chunkDatabases.get(sessionID);
            chunkDB.delete();
            chunkDatabases.remove(sessionID);
        }
    }

    @Override
    public void addDataToQueue(IEvent data) {
        eventQueue.add(data);
    }

    @Override
    public void flushEventQueue() {
        // Works from the drained events, so the loop never iterates the live queue while new
        // events are added. Draining moves each event once, so one added meanwhile stays queued
        // for the next flush.
        BlockingQueue<IEvent> drainedQueue = new LinkedBlockingQueue<>();
        eventQueue.drainTo(drainedQueue);
        // Events with a "user_info" module update the shared user database; any other module names
        // the table to archive into in the current session's database, and events with a null
        // module are dropped.
        for (IEvent container : drainedQueue) {
            String tableName = container.getModule();
            if (tableName != null) {
                ContentValues values = container.getContentValues();
                if (tableName.equals("user_info")) {
                    userDatabase.updateUserInfo(values);
                }
                else {
                    sdkDatabase.archiveData(tableName, values);
                }
            }
        }
    }

    public List<String> getListOfSessionIDs() {
        // Returns a copy, so callers can change the list without affecting the map.
        List<String> sessionIDs = new ArrayList<>();
        sessionIDs.addAll(this.allSessions.keySet());
        return sessionIDs;
    }

    public void saveChunk(JSONObject chunkData, String sessionID, boolean isPartOfFirstSession) {
        // Does nothing for an unregistered session, and the upsert's success result is not passed
        // back.
        if (chunkDatabases.containsKey(sessionID)) {
            ChunkDB chunkDB = getChunkDB(sessionID);
            if (chunkDB != null) {
                chunkDB.upsertChunk(chunkData, isPartOfFirstSession);
            }
        }
    }

    public List<Chunk.ChunkMeta> getUnprocessedChunks(String sessionID) {
        ChunkDB chunkDB = getChunkDB(sessionID);
        // Null both for an unknown session and for a session whose chunk table has no rows.
        return chunkDB != null ? chunkDB.getUnprocessedChunkIds() : null;
    }

    public JSONObject getChunk(String sessionID, String chunkID) throws JSONException {
        // Stays null when the session is not registered.
        JSONObject jsonData = null;
        if (this.allSessions.containsKey(sessionID)) {
            SDKDatabase db = this.allSessions.get(sessionID);
            jsonData = db.getChunkDataForId(chunkID);
        }
        return jsonData;
    }

    public String getProcessName() {
        return this.processName;
    }


    public UserInfo getUserInfo() {
        // Never returns null: without a user database, a new UserInfo is returned undeserialized.
        UserInfo user = new UserInfo();
        if (this.userDatabase != null) {
            user.deserialize(this.userDatabase.getUserInfo());
        }
        return user;
    }

    public void removeIncident(String sessionID, String incidentID) {
        if (this.allSessions.containsKey(sessionID)) {
            SDKDatabase sdkDatabase = this.allSessions.get(sessionID);
            sdkDatabase.removeIncident(incidentID);
        }
    }

    public void saveUserInfo(UserInfo userInfo) {
        // Requires initialize to have run, since userDatabase is created there.
        this.userDatabase.updateUserInfo(userInfo.getContentValues());
    }

    public HashMap<String, Object> getOldUserData() {
        return didOldDBExists ? this.apxV1UserDB.getOldUserInfo() : null;
    }

    /**
     * The preference holds comma-separated IDs; for example "s1,s2" registers both a session
     * database and a chunk database for s1 and for s2.
     */
    private void loadOldSessionDBs(Context context) {
        SharedPreferences sharedPreferences = SDKController.getInstance().getSdkPreferences();
        if (sharedPreferences.contains("session_ids")) {
            String sessionIDs = sharedPreferences.getString("session_ids", null);
            if (sessionIDs != null) {
                String[] sessions = sessionIDs.split(",");
                for (String sessionID : sessions) {
                    this.allSessions.put(sessionID, new SDKDatabase(context, this.databasesLocation + sessionID, null, SESSION_DB_VERSION));
                    this.chunkDatabases.put(sessionID, new ChunkDB(context, this.processName, sessionID));
                }
            }
        }
    }

    private ChunkDB getChunkDB(String sessionID) {
        ChunkDB db = null;
        if (this.chunkDatabases != null) {
            db = this.chunkDatabases.get(sessionID);
        }
        return db;
    }

    /**
     * Scans the running app processes for the entry with this process's pid; if the list is null
     * or has no match, processName keeps its previous value.
     */
    private void setProcessName(Context context) {
        int pID = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
        if (procInfo != null) {
            for (ActivityManager.RunningAppProcessInfo info : procInfo) {
                if (info.pid == pID) {
                    this.processName = info.processName;
                }
            }
        }
    }
}
