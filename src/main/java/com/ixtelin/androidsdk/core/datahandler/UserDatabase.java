/*
 * Keeps one row of user information in a local SQLite table, addressed by the id "1". Writes go
 * through updateUserInfo, which tries an update and falls back to an insert. Reads go through
 * getUserInfo, which turns that row into a map from column name to value. Both paths are
 * synchronized on this helper and close their connection before returning, and SQLite errors go to
 * the SDK controller's exception log instead of being thrown.
 */
package com.ixtelin.androidsdk.core.datahandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtelin.androidsdk.core.controller.SDKController;
import com.ixtelin.androidsdk.core.utils.Logger;

import java.util.HashMap;

class UserDatabase extends SQLiteOpenHelper {
    private static final String TAG = "UserDatabase";
    private static final String userInfoTable = "userInfo";


    UserDatabase(Context context, String DATABASE_NAME, SQLiteDatabase.CursorFactory factory, int DATABASE_VERSION) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserInformationTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of schema version drops the table and recreates it empty, so stored user info
        // does not survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + userInfoTable);
        onCreate(db);
    }


    synchronized void updateUserInfo(ContentValues contentValues) {
        upsertUserInfo(userInfoTable, contentValues);
    }

    synchronized HashMap<String, Object> getUserInfo() {
        HashMap<String, Object> dataMap = new HashMap<>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getReadableDatabase();
            // Selects all columns of row "1". With no such row, moveToFirst fails and the returned
            // map stays empty, as it also does after a caught SQLiteException.
            cursor = database.query(userInfoTable, null, "id=?", new String[]{"1"}, null, null, null);
            int columnCount = cursor.getColumnCount();

            if (cursor.moveToFirst()) {
                for (int i = 0; i < columnCount; i++) {
                    dataMap.put(cursor.getColumnName(i), getDataForType(cursor, i));
                }
            }
        } catch (SQLiteException ex) {
            SDKController.getInstance().logException("udb_g_ui", ex);
        } finally {
            closeDatabaseConnection(database);
            freeUpCursor(cursor);
        }

        return dataMap;
    }

    private void createUserInformationTable(SQLiteDatabase db) {
        // id is the primary key, so a second insert with the same id fails instead of adding
        // another row.
        String createUserInformationTable = "CREATE TABLE " + userInfoTable + "( id text, time REAL, custom_user_id text, custom_info text, PRIMARY KEY(id))";
        db.execSQL(createUserInformationTable);
    }

    private void closeDatabaseConnection(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }

    private void freeUpCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private void upsertUserInfo(String tableName, ContentValues cv) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // update returns the count of changed rows, and zero means no row "1" exists yet. The
            // insert then stores the values as given, so they must carry id "1" for getUserInfo to
            // find the row later.
            int updatedRows = db.update(tableName, cv, "id=?", new String[]{"1"});
            if (updatedRows == 0) {
                // no user info row exists yet
                Logger.d(TAG, "Insertion Status: " + db.insert(tableName, null, cv));
            }
        } catch (SQLiteException ex) {
            SDKController.getInstance().logException("udb_ups_ui", ex);
        } finally {
            closeDatabaseConnection(db);
        }
    }

    /**
     * Picks String, Integer or Double from the stored SQLite type. NULL and BLOB values map to
     * null.
     */
    private Object getDataForType(Cursor cursor, int columnIndex) {
        Object data = null;
        // e.g. a time column value stored as REAL comes back as a Double.
        switch (cursor.getType(columnIndex)) {
            case Cursor.FIELD_TYPE_STRING:
                data = cursor.getString(columnIndex);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                data = cursor.getInt(columnIndex);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                data = cursor.getDouble(columnIndex);
                break;
        }
        return data;
    }
}
