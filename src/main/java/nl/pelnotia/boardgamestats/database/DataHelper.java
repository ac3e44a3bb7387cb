package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class DataHelper {

    protected SQLiteDatabase db;

    protected DataHelper(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Method to create a ContentValues object from a given DataClass object with the data in it.
     *
     * @param dataObject - The DataClass object to create the ContentValues for.
     * @return ContentValues object with the data.
     */
    protected abstract ContentValues createContentValues(DataClass dataObject);

    /**
     * Method to create an instance of the DataClass object that this DataHelper should call the
     * methods for consecutively.
     *
     * @return The DataClass instance.
     */
    protected abstract DataClass createDataClassInstance();

    protected void createObject(DataClass dataObject) {
        ContentValues values = createContentValues(dataObject);
        // insert returns -1 on failure, and that value becomes the object's id.
        dataObject.setId(db.insert(this.getTableName(), "N/A", values));
    }

    /**
     * Method to set-up the database table to save objects of this type.
     */
    protected abstract void createTable();

    protected ArrayList<? extends DataClass> dataClassesFromCursor(Cursor cursor) {
        ArrayList<DataClass> dataObjects = new ArrayList<>();
        // One cache serves every row, because all rows of a cursor share the same column layout.
        // The cursor stays open and is closed by the caller.
        ColumnIndexCache cache = new ColumnIndexCache();
        while (cursor.moveToNext()) {
            DataClass dataObject = createDataClassInstance();
            fillData(dataObject, cursor, cache);
            dataObjects.add(dataObject);
        }
        cache.clear();
        return dataObjects;
    }

    /**
     * The UUID is read before the row is deleted so that it can go into the deletion record.
     */
    protected DeletedObject deleteObject(DataClass dataObject, Date serverTime, String deletionSource) {
        String uuid = dataObject.getUuid();
        try {
            // A deletion record is written only when a row was actually removed. Both a missing
            // row and a constraint refusal return null.
            if (db.delete(this.getTableName(), this.getColumnId() + "=?", new String[] {dataObject.getId() + ""}) > 0) {
                DeletedObject deletedObject = new DeletedObject();
                deletedObject.setObjectType(dataObject.getClass().getSimpleName());
                // With a server time, the record takes that time and is marked as synced now.
                // Without one, it takes the local time and lastCloudSync stays unset.
                if (serverTime != null) {
                    deletedObject.setModificationDateTime(serverTime);
                    deletedObject.setLastCloudSync(new Date());
                } else {
                    deletedObject.setModificationDateTime(new Date());
                }
                deletedObject.setUuid(uuid);
                deletedObject.setExternalId(dataObject.getExternalId());
                deletedObject.setDeletionSource(deletionSource);
                // Store the record of the deleted object.
                deletedObject.createDeletedObject(db);
                return deletedObject;
            }
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
            // The delete was refused by a constraint; nothing was deleted.
        }
        return null;
    }

    /**
     * Method to fill a given DataClass object with the data from the cursor object.
     *
     * @param dataClassObject The DataClass object to fill with data.
     * @param cursor The cursor object to obtain the data from.
     * @param cache The cache used to look up column indexes.
     */
    protected abstract void fillData(DataClass dataClassObject, Cursor cursor, ColumnIndexCache cache);

    protected abstract String getColumnId();

    protected abstract String getColumnLastCloudSync();

    protected abstract String getColumnModificationDateTime();

    protected abstract String getColumnUuid();

    protected abstract String getTableName();

    protected DataClass loadObject(DataClass dataObject, Long objectId) {
        DataClass returnObject = null;
        Cursor cursor = null;

        try {
            cursor = db.query(this.getTableName(), null, this.getColumnId() + "=?", new String[] {objectId + ""}, null, null, null);
            if (cursor.moveToFirst()) {
                // The passed object is filled in place and returned; no new instance is created.
                // It is returned only when a row with that id exists.
                returnObject = dataObject;
                returnObject.setId(objectId);

                // Only one row is read, so caching would gain nothing here.
                ColumnIndexCache cache = new ColumnIndexCache(true);
                this.fillData(returnObject, cursor, cache);
                cache.clear();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnObject;
    }

    protected DataClass loadObject(DataClass dataObject, String uuid) {
        Cursor cursor = db.query(this.getTableName(), null, this.getColumnUuid() + "=?", new String[] {uuid}, null, null, null);
        if (cursor.moveToFirst()) {
            DataHelper.ColumnIndexCache cache = new DataHelper.ColumnIndexCache();
            this.fillData(dataObject, cursor, cache);
            cache.clear();
        } else {
            // The object could not be found (anymore)
            cursor.close();
            return null;
        }
        cursor.close();
        return dataObject;
    }

    protected void updateObject(DataClass dataObject) {
        ContentValues values = createContentValues(dataObject);
        db.update(this.getTableName(), values, this.getColumnId() + "=?", new String[] {dataObject.getId() + ""});
    }

    /**
     * Caches column indexes per name. Any instance is valid only for cursors with one column
     * layout, so use a new cache for each query.
     */
    public static class ColumnIndexCache {
        private final HashMap<String, Integer> mMap;

        public ColumnIndexCache() {
            mMap = new HashMap<String, Integer>();
        }

        public ColumnIndexCache(boolean doNotCache) {
            // The default behavior is to use caching, i.e. mMap is not null.
            // If the doNotCache parameter is 'true', then we DO NOT use caching, i.e. mMap is null
            mMap = (doNotCache ? null : new HashMap<String, Integer>());
        }

        public void clear() {
            if (mMap != null) {
                mMap.clear();
            }
        }

        public int getColumnIndex(Cursor cursor, String columnName) {
            if (mMap == null) {
                return cursor.getColumnIndex(columnName);
            }

            // A missing column gives -1, and that -1 is cached like any other index.
            Integer columnApi = mMap.get(columnName);
            if (columnApi == null) {
                columnApi = cursor.getColumnIndex(columnName);
                mMap.put(columnName, columnApi);
            }
            return columnApi;
        }
    }
}
