/*
 * Keeps a log of tag sync messages in its own table through static methods. createEntry stamps a
 * message with the current time and saves it. save inserts or updates depending on whether the
 * entry already has an id. getAllLogEntries reads every row in id order, and cleanLogEntries
 * deletes rows older than a week. Timestamps are stored in whole seconds.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class TagSyncLogHelper {
    private final static String TABLE_NAME = "tag_sync_log_entry";

    private final static String COLUMN_ID = "log_entry_id";
    private final static String COLUMN_TIMESTAMP = "timestamp";
    private final static String COLUMN_ENTRY = "entry";

    protected static void createTagSyncLogEntryTable(SQLiteDatabase db) {
        String sql = "create table "
                + TABLE_NAME
                + "("
                + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TIMESTAMP
                + " INTEGER, "
                + COLUMN_ENTRY
                + " TEXT "
                + ");";

        db.execSQL(sql);
    }

    protected static void cleanLogEntries(Context context) {
        SQLiteDatabase db = AppUtils.getDatabaseHelper(context).getWritableDatabase();

        // The cutoff is in epoch seconds: with now at 1000000 s it is 395200, and rows stamped
        // earlier are deleted. Rows with a NULL timestamp never compare as smaller, so they are
        // kept.
        Long childTimestamp = new Date().getTime() / 1000 - 604800; //Delete entries older than 1 week (value in seconds)

        String deleteOldEntriesSql = "DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_TIMESTAMP + "<" + childTimestamp;

        db.execSQL(deleteOldEntriesSql);
    }

    private static ContentValues createContentValues(TagSyncLogEntry entry) {
        ContentValues values = new ContentValues();

        // Milliseconds are divided down to seconds, dropping the fraction, which matches the
        // seconds used by the cutoff in cleanLogEntries.
        values.put(COLUMN_TIMESTAMP, entry.getEntryTimestamp() == null ? null : entry.getEntryTimestamp().getTime() / 1000);
        values.put(COLUMN_ENTRY, entry.getEntry());

        return values;
    }

    public static void createEntry(Context context, String entryString) {
        TagSyncLogEntry entry = new TagSyncLogEntry();
        entry.setEntryTimestamp(new Date());
        entry.setEntry(entryString);

        SQLiteDatabase db = AppUtils.getDatabaseHelper(context).getWritableDatabase();

        save(db, entry);
    }

    private static void fillData(TagSyncLogEntry entry, Cursor cursor) {
        entry.setEntryId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        entry.setEntry(cursor.getString(cursor.getColumnIndex(COLUMN_ENTRY)));
        // Stored seconds are scaled back to milliseconds for Date.
        entry.setEntryTimestamp(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)) * 1000));
    }

    protected static List<TagSyncLogEntry> getAllLogEntries(SQLiteDatabase db) {
        // Ordering by the autoincrement id returns the entries in insertion order.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_ID + " ASC");
        List<TagSyncLogEntry> logEntries = new ArrayList<>();

        while (cursor.moveToNext()) {
            TagSyncLogEntry logEntry = new TagSyncLogEntry();

            fillData(logEntry, cursor);

            logEntries.add(logEntry);
        }
        cursor.close();

        return logEntries;
    }

    static void save(SQLiteDatabase db, TagSyncLogEntry logEntry) {
        // The id returned by insert is written back, so saving the same object again updates its
        // row instead of adding a new one. On failure insert returns -1, and that is stored as the
        // id.
        if (logEntry.getEntryId() == null) {
            //no id exists, so the log entry is new
            logEntry.setEntryId(db.insert(TABLE_NAME, "N/A", createContentValues(logEntry)));
        } else {
            //update entity
            db.update(TABLE_NAME, createContentValues(logEntry), COLUMN_ID + "=?", new String[]{logEntry.getEntryId() + ""});
        }
    }
}
