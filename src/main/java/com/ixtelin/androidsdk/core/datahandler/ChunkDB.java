/*
 * Stores chunk metadata for one session in its own SQLite file, named "Chunk" plus the session ID,
 * inside the process folder. Each row is keyed by chunk ID and holds the chunk number, the
 * reporting-times JSON array as text, and a Y/N first-session flag. upsertChunk writes a row,
 * removeChunk deletes one by ID, and getUnprocessedChunkIds reads every row back as
 * Chunk.ChunkMeta. delete removes the file and its journal outright. Each synchronized method
 * opens the database and closes it before returning, so no connection is held between calls.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.chunking.Chunk;
import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChunkDB extends SQLiteOpenHelper {

    private static final String TAG = "ChunkDB";
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "Chunk";
    private static final String CHUNK_TABLE_NAME = "chunk";
    private static final String CHUNK_ID = "id";
    private static final String CHUNK_NUMBER = "number";
    private static final String DATE = "date";
    private static final String IS_FIRST_SESSION = "is_first_session";
    /**
     * The primary key on id keeps at most one row per chunk. The column order id, number, date,
     * flag is relied on by getUnprocessedChunkIds, which reads by positions 0 to 3.
     */
    private static final String CHUNK_TABLE =
            "CREATE TABLE " + CHUNK_TABLE_NAME + "(" +
                    CHUNK_ID + " text, " +
                    CHUNK_NUMBER + " int, " +
                    DATE + " text, " +
                    IS_FIRST_SESSION + " text, " +
                    "PRIMARY KEY(" + CHUNK_ID + ")" +
                    ")";

    ChunkDB(Context context, String processName, String sessionID) {
        // For example, process "com.example.app" and session "abc" give
        // dataDir/com.example.app/Chunkabc, so each session gets its own file.
        super(context, context.getApplicationInfo().dataDir + File.separator + processName + File.separator + DATABASE_NAME + sessionID, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CHUNK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // A version change drops the table and recreates it, so any chunk rows stored under the
        // old version are lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + CHUNK_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * The metadata must contain "id", "number" and a "reporting_times" array; if any is missing,
     * the JSONException is logged and false is returned without writing.
     */
    synchronized boolean upsertChunk(JSONObject chunkMetaData, boolean isFirstSession) {
        SQLiteDatabase db = null;
        boolean isSuccess = false;
        try {
            db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            String chunkId = chunkMetaData.getString("id");
            int chunkNumber = chunkMetaData.getInt("number");
            String chunkCreatedTime = chunkMetaData.getJSONArray("reporting_times").toString();
            contentValues.put(CHUNK_ID, chunkId);
            contentValues.put(CHUNK_NUMBER, chunkNumber);
            contentValues.put(DATE, chunkCreatedTime);
            contentValues.put(IS_FIRST_SESSION, isFirstSession ? "Y" : "N");

            // The update runs first; only when no row matched the ID is an insert tried, so
            // calling again with the same ID replaces the stored values instead of failing on the
            // primary key.
            int rows = db.update(CHUNK_TABLE_NAME, contentValues, CHUNK_ID + "=?", new String[]{chunkId});
            if (rows == 0) {
                // insert returns -1 on failure, which is reported as false.
                if (db.insert(CHUNK_TABLE_NAME, null, contentValues) < 0) {
                    Logger.w(TAG, "Failed to insert chunk into DB");
                    isSuccess = false;
                } else {
                    Logger.d(TAG, "Chunk inserted: " + chunkId);
                    isSuccess = true;
                }
            } else {
                isSuccess = true;
            }
        } catch (SQLiteException | JSONException e) {
            // SQLite and JSON errors are logged here and never rethrown, so isSuccess stays false.
            SDKController.getInstance().logException("cdb_ups_chk", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return isSuccess;
    }

    /**
     * An unknown ID only logs a message, and SQLite errors are logged and swallowed, so callers
     * get no failure signal.
     */
    synchronized void removeChunk(String chunkId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            int rows = db.delete(CHUNK_TABLE_NAME, CHUNK_ID + "=?", new String[]{chunkId});
            if (rows == 0) {
                Logger.i(TAG, "No such record exists with the specified chunk_id");
            } else {
                Logger.i(TAG, "Removed chunk with id: " + chunkId);
            }
        } catch (SQLiteException e) {
            Logger.w(TAG, "Failed to delete record from table due to: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns every row in the table; gives null rather than an empty list when the table is empty
     * or the query throws.
     */
    synchronized List<Chunk.ChunkMeta> getUnprocessedChunkIds() {
        SQLiteDatabase db = null;
        List<Chunk.ChunkMeta> unprocessedChunkIds = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + CHUNK_TABLE_NAME, null);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    unprocessedChunkIds = new ArrayList<>();
                    do {
                        Chunk.ChunkMeta data = new Chunk.ChunkMeta();
                        data.chunkId = cursor.getString(0);
                        data.chunkNumber = cursor.getInt(1);
                        // Only the exact text "Y" counts as first session; any other stored value
                        // reads as false.
                        data.isPartOfFirstSession = cursor.getString(3).equals("Y");
                        try {
                            // Date text that does not parse as a JSON array becomes an empty
                            // array, so the row is still returned.
                            data.chunkCreatedTime = new JSONArray(cursor.getString(2));
                        } catch (JSONException e) {
                            data.chunkCreatedTime = new JSONArray();
                        }
                        unprocessedChunkIds.add(data);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            SDKController.getInstance().logException("cdb_g_upc", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return unprocessedChunkIds;
    }

    /**
     * Removes the database file and its "-journal" rollback file straight from disk, without going
     * through SQLite, and returns true whatever the outcome of each delete.
     */
    boolean delete() {
        File database = new File(getDatabaseName());
        File databaseJournal = new File(getDatabaseName() + "-journal");
        if (database.exists())
            database.delete();
        if (databaseJournal.exists())
            databaseJournal.delete();
        return true;
    }
}
