/*
 * Maps Group objects to rows of the groups SQLite table and back, on top of the DataHelper base,
 * which supplies the database handle and dataClassesFromCursor. createTable defines the schema,
 * while fillData and createContentValues convert between a cursor row and a Group. Every query
 * method here goes through getGroups, which runs the query, converts the rows and closes the
 * cursor. Dates are stored as whole seconds since the epoch, and the two flags as integers.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class GroupHelper extends DataHelper {

    private static final String TABLE_NAME = "groups";
    private static final String COLUMN_ID = "group_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_META_DATA = "meta_data";
    public static final String COLUMN_IS_DEFAULT = "is_default";
    public static final String COLUMN_IS_INTERNAL = "is_internal";

    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";

    protected GroupHelper(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void createTable() {
        // The name and uuid columns are NOT NULL, so both must be set before an insert. No unique
        // constraint is placed on name, so duplicate names are possible at this level.
        db.execSQL("create table " + TABLE_NAME +
                "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_UUID + " TEXT NOT NULL, "
                + COLUMN_MODIFICATION_DATE_TIME + " INTEGER, "
                + COLUMN_LAST_CLOUD_SYNC + " INTEGER, "
                + COLUMN_TYPE + " TEXT, "
                + COLUMN_META_DATA + " TEXT, "
                + COLUMN_IS_DEFAULT + " INTEGER DEFAULT 0, "
                + COLUMN_IS_INTERNAL + " INTEGER DEFAULT 0"
                + " );");
    }

    @Override
    protected DataClass createDataClassInstance() {
        return new Group();
    }

    @Override
    protected void fillData(DataClass data, Cursor cursor, ColumnIndexCache columnIndexCache) {
        Group group = (Group) data;

        group.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_ID)));
        group.setName(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_NAME)));
        group.setType(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_TYPE)));
        group.setMetaData(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_META_DATA)));
        group.setUuid(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_UUID)));
        // Stored seconds are multiplied by 1000 to build a Date. A NULL column reads as 0, which
        // gives the epoch rather than a null date.
        group.setModificationDateTime(new Date(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000));
        group.setLastCloudSync(new Date(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000));
        // Any stored value other than 1 is read as false.
        group.setIsDefault(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_IS_DEFAULT)) == 1 ? true : false);
        group.setIsInternal(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_IS_INTERNAL)) == 1 ? true : false);
    }

    @Override
    protected ContentValues createContentValues(DataClass data) {
        Group group = (Group) data;
        ContentValues values = new ContentValues();
        // Writes the untranslated name, never the localized one from getName, so default groups
        // keep their identifier.
        values.put(COLUMN_NAME, group.getDataName());
        values.put(COLUMN_TYPE, group.getType());
        values.put(COLUMN_META_DATA, group.getMetaData());
        // SQLite stores Boolean values as 1 or 0, which matches the check against 1 in fillData.
        values.put(COLUMN_IS_DEFAULT, group.getIsDefault());
        values.put(COLUMN_IS_INTERNAL, group.getIsInternal());
        values.put(COLUMN_UUID, group.getUuid());
        // Milliseconds are divided by 1000, so sub-second precision is dropped; for example, 1500
        // ms is stored as 1. A null date is stored as NULL.
        values.put(COLUMN_MODIFICATION_DATE_TIME, (group.getModificationDateTime() == null ? null : group.getModificationDateTime().getTime()/1000));
        values.put(COLUMN_LAST_CLOUD_SYNC, (group.getLastCloudSync() != null ? group.getLastCloudSync().getTime()/1000 : null));

        return values;
    }

    protected ArrayList<Group> getAllGroups(AppUtils.SortOption sortOption) {
        // Returns every row, ordered by name.
        return getGroups(null, null, "name");
    }
    protected ArrayList<Group> getGroups(String where, String[] whereValues, String orderBy) {
        Cursor cursor = db.query(getTableName(), null, where, whereValues, null, null, orderBy);
        // The cast relies on createDataClassInstance producing Group objects.
        ArrayList<Group> groups = (ArrayList<Group>) dataClassesFromCursor(cursor);
        cursor.close();
        return groups;
    }

    protected Group getGroup(String name, String type) {
        // Name and type must both match exactly. With several matches the first in name order is
        // returned; with none, null is returned.
        List<Group> result = getGroups(COLUMN_NAME + "=? AND " + COLUMN_TYPE + "=?", new String[]{name, type}, "name");
        if (result.size() >= 1)
            return result.get(0);
        return null;
    }

    protected List<Group> getGroupsOfType(String type) {
        return getGroups(COLUMN_TYPE + "=?", new String[]{type}, "name");
    }

    protected List<Group> getGroupsWithNameLike(String nameFilter) {
        // The pattern is passed as given, so callers must supply any % or _ wildcards themselves.
        return getGroups(COLUMN_NAME + " like ?", new String[]{nameFilter}, "name");
    }
    protected List<Group> getGroupsWithNameLikeModifiedSince(String nameFilter, Date modifiedSinceDate) {
        // The date is converted to seconds to match the stored column. The comparison is strictly
        // after that time, and a NULL modification time never matches.
        return getGroups(COLUMN_NAME + " like ?" + " AND " + COLUMN_MODIFICATION_DATE_TIME + ">?", new String[]{nameFilter, Long.toString(modifiedSinceDate.getTime()/1000)}, "name");
    }


    @Override
    protected String getColumnId() {
        return COLUMN_ID;
    }

    @Override
    protected String getColumnUuid() {
        return COLUMN_UUID;
    }

    @Override
    protected String getColumnModificationDateTime() {
        return COLUMN_MODIFICATION_DATE_TIME;
    }

    @Override
    protected String getColumnLastCloudSync() {
        return COLUMN_LAST_CLOUD_SYNC;
    }
}
