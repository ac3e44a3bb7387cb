/*
 * Stores and reads the sync log entries for a game collection in one SQLite table, with all
 * methods static. save turns an entry into column values through createContentValues, then inserts
 * or updates it. getAllLogEntries reads every row back through fillData, newest sync first. The
 * create method builds only the first set of columns; the version and data columns exist only
 * after updateCollectionSyncLogEntryTable_1 and _2 have both run. Both the write path and the read
 * path use those columns, so a database must go through all three schema steps before entries are
 * saved or loaded.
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

public class CollectionSyncLogHelper {
    /**
     * The table and column names are shared by the schema methods, the writer and the reader, so a
     * renamed constant changes all of them at once.
     */
    private static final String TABLE_NAME = "collection_sync_log_entry";
    private static final String COLUMN_ID = "log_entry_id";
    private static final String COLUMN_BGG_COLLECTION_ID = "bgg_collection_id";
    private static final String COLUMN_BGG_GAME_ID = "bgg_game_id";
    private static final String COLUMN_GAME_NAME = "game_name";
    private static final String COLUMN_IS_DELETE = "is_delete";
    private static final String COLUMN_IS_NEW_GAME = "is_new_game";
    private static final String COLUMN_IS_NEW_ITEM = "is_new_item";
    private static final String COLUMN_IS_OUTGOING_CHANGE = "is_outgoing_change";
    private static final String COLUMN_IS_UPDATE = "is_update";
    private static final String COLUMN_NEW_STATUS = "new_status";
    private static final String COLUMN_NEW_VERSION_NAME = "new_version_name";
    private static final String COLUMN_NEW_WISHLIST_STATUS = "new_wishlist_status";
    private static final String COLUMN_OLD_LAST_MODIFICATION_DATE = "old_last_modification_date";
    private static final String COLUMN_OLD_STATUS = "old_status";
    private static final String COLUMN_OLD_VERSION_NAME = "old_version_name";
    private static final String COLUMN_OLD_WISHLIST_STATUS = "old_wishlist_status";
    private static final String COLUMN_SYNC_DATE = "sync_date";

    /** Added by updateCollectionSyncLogEntryTable_1 */
    private static final String COLUMN_NEW_VERSION_ID = "new_version_id";
    private static final String COLUMN_OLD_VERSION_ID = "old_version_id";
    private static final String COLUMN_OLD_META_DATA = "old_meta_data";
    private static final String COLUMN_OLD_COLLECTION_DATA = "old_collection_data";

    /** Added by updateCollectionSyncLogEntryTable_2 */
    private static final String COLUMN_NEW_META_DATA = "new_meta_data";
    private static final String COLUMN_NEW_COLLECTION_DATA = "new_collection_data";


    /**
     * Builds the column values for one entry, including the columns that the two update methods
     * add. The row id column is left out, so save can use the result for both insert and update
     * without touching the key.
     */
    private static ContentValues createContentValues(CollectionSyncLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BGG_COLLECTION_ID, entry.getBggCollectionId());
        values.put(COLUMN_BGG_GAME_ID, entry.getBggGameId());
        values.put(COLUMN_GAME_NAME, entry.getGameName());
        values.put(COLUMN_IS_DELETE, entry.getDelete());
        values.put(COLUMN_IS_NEW_GAME, entry.getNewGame());
        values.put(COLUMN_IS_NEW_ITEM, entry.getNewItem());
        values.put(COLUMN_IS_OUTGOING_CHANGE, entry.getOutgoingChange());
        values.put(COLUMN_IS_UPDATE, entry.getUpdate());
        values.put(COLUMN_NEW_STATUS, entry.getNewStatus());
        values.put(COLUMN_NEW_VERSION_NAME, entry.getNewVersionName());
        values.put(COLUMN_NEW_WISHLIST_STATUS, entry.getNewWishlistStatus());
        // Dates are stored as whole seconds. For example, 1,000,000,001,500 ms is stored as
        // 1,000,000,001, so the 500 ms are lost on a round trip. A null date stays null instead of
        // becoming a number.
        values.put(COLUMN_OLD_LAST_MODIFICATION_DATE, entry.getOldLastModificationDate() == null ? null : entry.getOldLastModificationDate().getTime() / 1000);
        values.put(COLUMN_OLD_STATUS, entry.getOldStatus());
        values.put(COLUMN_OLD_VERSION_NAME, entry.getOldVersionName());
        values.put(COLUMN_OLD_WISHLIST_STATUS, entry.getOldWishlistStatus());
        values.put(COLUMN_SYNC_DATE, entry.getSyncDate() != null ? (entry.getSyncDate().getTime() / 1000) : null);

        // These columns exist only after updateCollectionSyncLogEntryTable_1 has run.
        values.put(COLUMN_NEW_VERSION_ID, entry.getNewVersionId());
        values.put(COLUMN_OLD_VERSION_ID, entry.getOldVersionId());
        values.put(COLUMN_OLD_META_DATA, entry.getOldMetaData());
        values.put(COLUMN_OLD_COLLECTION_DATA, entry.getOldCollectionData());

        // These columns exist only after updateCollectionSyncLogEntryTable_2 has run.
        values.put(COLUMN_NEW_META_DATA, entry.getNewMetaData());
        values.put(COLUMN_NEW_COLLECTION_DATA, entry.getNewCollectionData());

        return values;
    }


    /**
     * Creates only the original columns. The four columns from _1 and the two from _2 must be
     * added afterwards, in that order, before entries are written or read.
     */
    static protected void createCollectionSyncLogEntryTable(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_BGG_COLLECTION_ID + " INTEGER, "
                + COLUMN_BGG_GAME_ID + " INTEGER, "
                + COLUMN_GAME_NAME + " TEXT, "
                + COLUMN_IS_DELETE + " INTEGER DEFAULT 0, "
                + COLUMN_IS_NEW_GAME + " INTEGER DEFAULT 0, "
                + COLUMN_IS_NEW_ITEM + " INTEGER DEFAULT 0, "
                + COLUMN_IS_OUTGOING_CHANGE + " INTEGER DEFAULT 0, "
                + COLUMN_IS_UPDATE + " INTEGER DEFAULT 0, "
                + COLUMN_NEW_STATUS + " INTEGER, "
                + COLUMN_NEW_VERSION_NAME + " TEXT, "
                + COLUMN_NEW_WISHLIST_STATUS + " INTEGER, "
                + COLUMN_OLD_LAST_MODIFICATION_DATE + " INTEGER, "
                + COLUMN_OLD_STATUS + " INTEGER, "
                + COLUMN_OLD_VERSION_NAME + " TEXT, "
                + COLUMN_OLD_WISHLIST_STATUS + " INTEGER, "
                + COLUMN_SYNC_DATE + " INTEGER "
                + ");"
        );
    }


    /**
     * Empties the table but keeps its schema. Unlike the other methods, it opens the writable
     * database itself from the context instead of taking one as a parameter.
     */
    static protected void deleteAllLogEntries(Context context) {
        SQLiteDatabase db = AppUtils.getDatabaseHelper(context).getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME);
    }


    /**
     * Copies one cursor row into the entry, looking up each column by name. The cursor must
     * already be positioned on a row, and it must include every column that the two update methods
     * add.
     */
    private static void fillData(CollectionSyncLogEntry entry, Cursor cursor) {
        entry.setEntryId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        entry.setBggCollectionId(cursor.getLong(cursor.getColumnIndex(COLUMN_BGG_COLLECTION_ID)));
        entry.setBggGameId(cursor.getInt(cursor.getColumnIndex(COLUMN_BGG_GAME_ID)));
        entry.setGameName(cursor.getString(cursor.getColumnIndex(COLUMN_GAME_NAME)));
        // A flag reads as true only when the stored value is exactly 1. Any other value, including
        // the column default of 0, reads as false.
        entry.setDelete(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_DELETE)) == 1);
        entry.setNewGame(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_NEW_GAME)) == 1);
        entry.setNewItem(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_NEW_ITEM)) == 1);
        entry.setOutgoingChange(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_OUTGOING_CHANGE)) == 1);
        entry.setUpdate(cursor.getInt(cursor.getColumnIndex(COLUMN_IS_UPDATE)) == 1);
        entry.setNewStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_NEW_STATUS)));
        entry.setNewVersionName(cursor.getString(cursor.getColumnIndex(COLUMN_NEW_VERSION_NAME)));
        entry.setNewWishlistStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_NEW_WISHLIST_STATUS)));
        // Seconds are turned back into milliseconds. Unlike the write path, this always builds a
        // Date and never sets null.
        entry.setOldLastModificationDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_OLD_LAST_MODIFICATION_DATE)) * 1000));
        entry.setOldStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_OLD_STATUS)));
        entry.setOldVersionName(cursor.getString(cursor.getColumnIndex(COLUMN_OLD_VERSION_NAME)));
        entry.setOldWishlistStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_OLD_WISHLIST_STATUS)));
        entry.setSyncDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_SYNC_DATE)) * 1000));

        entry.setNewVersionId(cursor.getLong(cursor.getColumnIndex(COLUMN_NEW_VERSION_ID)));
        entry.setOldVersionId(cursor.getLong(cursor.getColumnIndex(COLUMN_OLD_VERSION_ID)));
        entry.setOldMetaData(cursor.getString(cursor.getColumnIndex(COLUMN_OLD_META_DATA)));
        entry.setOldCollectionData(cursor.getString(cursor.getColumnIndex(COLUMN_OLD_COLLECTION_DATA)));

        entry.setNewMetaData(cursor.getString(cursor.getColumnIndex(COLUMN_NEW_META_DATA)));
        entry.setNewCollectionData(cursor.getString(cursor.getColumnIndex(COLUMN_NEW_COLLECTION_DATA)));
    }


    /**
     * Returns a new list that is empty when the table has no rows. Rows are ordered by sync date,
     * latest first.
     */
    static protected List<CollectionSyncLogEntry> getAllLogEntries(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_SYNC_DATE + " DESC");
        List<CollectionSyncLogEntry> logEntries = new ArrayList<>();
        // moveToNext starts before the first row, so this loop visits every row once and makes one
        // new entry for each.
        while (cursor.moveToNext()) {
            CollectionSyncLogEntry logEntry = new CollectionSyncLogEntry();
            fillData(logEntry, cursor);
            logEntries.add(logEntry);
        }
        // The cursor is closed only after all rows have been copied into entries.
        cursor.close();

        return logEntries;
    }

    /**
     * A null entry id marks an entry that has never been stored. Any other id is taken as an
     * existing row to overwrite.
     */
    static void save(SQLiteDatabase db, CollectionSyncLogEntry entry) {
        if (entry.getEntryId() == null) {
            ContentValues values = createContentValues(entry);
            // The id that insert returns becomes the entry's id, so saving the same entry a second
            // time updates that row instead of adding another.
            entry.setEntryId(db.insert(TABLE_NAME, "N/A", values));
        } else {
            ContentValues values = createContentValues(entry);
            // The row is matched on the primary key, which is passed as a string argument. If no
            // row has that id, nothing changes.
            db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[] {entry.getEntryId() + ""});
        }
    }


    /**
     * First schema step after creation. It adds the version id columns and the old data columns,
     * which are all nullable and have no default.
     */
    static protected void updateCollectionSyncLogEntryTable_1(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_NEW_VERSION_ID + " INTEGER;");
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_OLD_VERSION_ID + " INTEGER;");
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_OLD_META_DATA + " TEXT;");
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_OLD_COLLECTION_DATA + " TEXT;");
    }


    /**
     * Second schema step. It adds the new data columns and must follow _1 so that the table has
     * every column the code reads and writes.
     */
    static protected void updateCollectionSyncLogEntryTable_2(SQLiteDatabase db) {
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_NEW_META_DATA + " TEXT;");
        db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_NEW_COLLECTION_DATA + " TEXT;");
    }
}
