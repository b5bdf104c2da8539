/*
 * Wraps a SQLite database holding one table. open() must run before any other call, because every
 * insert, query and delete uses the db field it sets, and close() clears that field again.
 * insertSession stores a session row whole and returns its row id. insertEvent and updateCrash
 * take that id and grow the row's JSON arrays through a read-modify-write in append.
 */
package com.bravotra.android.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local analytics log: one row per session, its events and crashes kept as JSON array
 * texts in the row. Callers hold JsEngine.begin()/end() around each use.
 */
public class LogDatabase {
    private static final String DB_NAME = "bravotra_logs.db";
    private static final String TABLE = "report_sessions";
    private static final String LOGS = "logs_array";
    private static final String CRASHES = "crashes_array";

    private final Context context;
    private Helper helper;
    private SQLiteDatabase db;

    public LogDatabase(Context context) {
        this.context = context;
    }

    public void open() {
        helper = new Helper(context.getApplicationContext());
        // getWritableDatabase creates the file on first use and, through Helper.onCreate, the
        // table.
        db = helper.getWritableDatabase();
    }

    public void close() {
        if (helper != null) {
            helper.close();
        }
        // With db null after close, any later insert, query or delete needs a fresh open().
        db = null;
    }

    public long insertSession(SessionData data) {
        ContentValues v = new ContentValues();
        v.put("report_session_GUID", data.sessionId);
        v.put("report_session_START_TIME", data.sessionStart);
        v.put("report_session_UTC", data.timeZoneOffset);
        v.put("report_session_APP_ID", data.packageName);
        v.put("report_session_APP_NAME", data.appName);
        v.put("report_session_APP_VER", data.appVersion);
        v.put("report_session_SDK_VER", data.sdkVersion);
        v.put("report_session_UA", data.userAgent);
        v.put("report_session_PLATFORM", data.platform);
        v.put(LOGS, data.logs);
        v.put(CRASHES, data.crashes);
        // insertOrThrow throws when the insert fails, instead of returning -1; on success the
        // value is the new row's _id.
        return db.insertOrThrow(TABLE, null, v);
    }

    public void deleteEntry(long rowId) {
        // A row id that matches no row deletes nothing.
        db.delete(TABLE, "_id = ?", new String[]{String.valueOf(rowId)});
    }

    public void insertEvent(long rowId, JSONObject event) throws JSONException {
        append(rowId, LOGS, event);
    }

    public void updateCrash(long rowId, JSONObject crash) throws JSONException {
        append(rowId, CRASHES, crash);
    }

    /** All stored sessions, oldest first. */
    public Cursor queryPending() {
        // _id is AUTOINCREMENT, so ascending _id is insertion order. The caller owns the returned
        // cursor and closes it.
        return db.query(TABLE, null, null, null, null, null, "_id ASC");
    }

    private void append(long rowId, String column, JSONObject item) throws JSONException {
        String[] args = {String.valueOf(rowId)};
        Cursor c = db.query(TABLE, new String[]{column}, "_id = ?", args, null, null, null);
        try {
            // An unknown row id leaves the table as it is: nothing is written.
            if (!c.moveToFirst()) {
                return;
            }
            String text = c.getString(0);
            // A null or empty stored text starts a new array, and a text that is not JSON throws
            // JSONException. Example: "[{"a":1}]" plus the item becomes a two-element array,
            // written back as one text.
            JSONArray array = new JSONArray(text == null || text.length() == 0 ? "[]" : text);
            array.put(item);
            ContentValues v = new ContentValues();
            v.put(column, array.toString());
            db.update(TABLE, v, "_id = ?", args);
        } finally {
            c.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1. Because onUpgrade is empty, raising this number leaves existing
            // tables unchanged.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " report_session_GUID TEXT, report_session_START_TIME TEXT,"
                    + " report_session_UTC INTEGER, report_session_APP_ID TEXT,"
                    + " report_session_APP_NAME TEXT, report_session_APP_VER TEXT,"
                    + " report_session_SDK_VER TEXT, report_session_UA TEXT,"
                    + " report_session_PLATFORM TEXT, " + LOGS + " TEXT, " + CRASHES + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
