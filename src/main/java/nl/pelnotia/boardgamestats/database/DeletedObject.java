/*
 * Tombstone records for deleted data objects, stored in the deleted_object table and keyed by UUID
 * and object type. Static methods create and migrate the table and read records back, filtered by
 * type, external id or time. Instance methods insert a record or update it by UUID. Times are
 * stored as whole seconds since the epoch, so writes divide milliseconds by 1000 and reads
 * multiply back, which drops sub-second precision. fillData is the one place where a cursor row
 * becomes an object.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class DeletedObject extends DataClass {
	private static final String COLUMN_DELETION_SOURCE = "deletion_source";
	private static final String COLUMN_EXTERNAL_ID = "external_id";
	private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
	private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
	private static final String COLUMN_OBJECT_TYPE = "object_type";
	private static final String COLUMN_UUID = "uuid";

	/**
	 * Values stored in deletion_source to record where a deletion came from.
	 */
	public static final String DELETION_SOURCE_APP = "App";
	public static final String DELETION_SOURCE_CLOUD = "Cloud";
	public static final String DELETION_SOURCE_BGG = "BGG";

	private static final String TABLE_NAME = "deleted_object";

	private String objectType;
	private Long externalId;
	private String deletionSource;

	/**
	 * Maps fields to columns. Null dates stay null and the rest become epoch seconds; for example,
	 * 1,500,000,000,123 ms is stored as 1,500,000,000.
	 */
	private ContentValues createContentValues() {
		final ContentValues values = new ContentValues();

		values.put(COLUMN_OBJECT_TYPE, objectType);
		values.put(COLUMN_UUID, getUuid());
		values.put(COLUMN_MODIFICATION_DATE_TIME,
			(getModificationDateTime() == null) ? null : getModificationDateTime().getTime() / 1000);
		values.put(COLUMN_LAST_CLOUD_SYNC,
			(getLastCloudSync() != null) ? getLastCloudSync().getTime() / 1000 : null);
		values.put(COLUMN_EXTERNAL_ID, externalId);
		values.put(COLUMN_DELETION_SOURCE, deletionSource);

		return values;
	}

	/**
	 * Initial schema. uuid alone is the primary key, so a UUID can have only one tombstone row
	 * whatever its type. external_id and deletion_source are added later by the update methods.
	 */
	protected static void createDeletedObjectTable(final SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + "(" + COLUMN_UUID + " TEXT PRIMARY KEY, " + COLUMN_OBJECT_TYPE
			+ " TEXT NOT NULl, " + COLUMN_MODIFICATION_DATE_TIME + " INTEGER, " + COLUMN_LAST_CLOUD_SYNC
			+ " INTEGER );");
	}

	/**
	 * Reads every value by column name, so column order does not matter. last_cloud_sync and
	 * external_id are checked for NULL so they map to null rather than a value. Seconds are
	 * multiplied by the long literal 1000L, which keeps the product from overflowing int.
	 */
	private static void fillData(final DeletedObject d, final Cursor cursor) {
		d.setUuid(cursor.getString(cursor.getColumnIndex(COLUMN_UUID)));
		d.setModificationDateTime(new Date(cursor.getInt(cursor.getColumnIndex(COLUMN_MODIFICATION_DATE_TIME)) * 1000L));
		d.setLastCloudSync(cursor.isNull(cursor.getColumnIndex(COLUMN_LAST_CLOUD_SYNC)) ? null
			: new Date(cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_CLOUD_SYNC)) * 1000L));
		d.setObjectType(cursor.getString(cursor.getColumnIndex(COLUMN_OBJECT_TYPE)));
		d.setExternalId(cursor.isNull(cursor.getColumnIndex(COLUMN_EXTERNAL_ID)) ? null
			: cursor.getLong(cursor.getColumnIndex(COLUMN_EXTERNAL_ID)));
		d.setDeletionSource(cursor.getString(cursor.getColumnIndex(COLUMN_DELETION_SOURCE)));
	}

	/**
	 * Returns every tombstone, newest modification first; the cursor is closed after the last row.
	 */
	public static ArrayList<DeletedObject> getAllDeletedObjects(final SQLiteDatabase db) {
		final Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
			COLUMN_MODIFICATION_DATE_TIME + " DESC");

		final ArrayList<DeletedObject> objects = new ArrayList<DeletedObject>();
		while (cursor.moveToNext()) {

			final DeletedObject d = new DeletedObject();
			fillData(d, cursor);
			objects.add(d);
		}
		cursor.close();
		return objects;
	}

	/**
	 * Looks up one record by UUID and type and returns null when no row matches.
	 */
	public static DeletedObject getDeletedObject(final SQLiteDatabase db, final String objectType, final String uuid) {
		final Cursor cursor = db.query(TABLE_NAME, null, COLUMN_UUID + "=? AND " + COLUMN_OBJECT_TYPE + "=?",
			new String[] { uuid, objectType }, null, null, null);

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		final DeletedObject d = new DeletedObject();
		fillData(d, cursor);
		cursor.close();
		return d;
	}

	/**
	 * The external id is bound as text ("" + externalId). INTEGER affinity on the column converts
	 * it to a number for the comparison, so 42 matches a stored 42.
	 */
	public static ArrayList<DeletedObject> getDeletedObjectsOnExternalId(final SQLiteDatabase db,
		final String objectType, final Long externalId) {
		final Cursor cursor = db.query(TABLE_NAME, null, COLUMN_OBJECT_TYPE + "=? AND " + COLUMN_EXTERNAL_ID + "=?",
			new String[] { objectType, "" + externalId }, null, null, COLUMN_MODIFICATION_DATE_TIME + " DESC");

		final ArrayList<DeletedObject> objects = new ArrayList<DeletedObject>();
		while (cursor.moveToNext()) {

			final DeletedObject d = new DeletedObject();
			fillData(d, cursor);
			objects.add(d);
		}
		cursor.close();
		return objects;
	}

	/**
	 * Returns records of one type modified strictly after lastCloudSync, compared in seconds. A
	 * sync at 10,500 ms becomes 10, so a record stamped 10 is left out and one stamped 11 is
	 * included.
	 */
	public static ArrayList<DeletedObject> getDeletedObjectsSince(final SQLiteDatabase db, final String objectType,
		final Date lastCloudSync) {
		final Cursor cursor = db.query(TABLE_NAME, null, COLUMN_OBJECT_TYPE + "=? AND "
			+ COLUMN_MODIFICATION_DATE_TIME + " >? ", new String[] { objectType,
			"" + (lastCloudSync.getTime() / 1000) }, null, null, COLUMN_MODIFICATION_DATE_TIME + " DESC");

		final ArrayList<DeletedObject> objects = new ArrayList<DeletedObject>();
		while (cursor.moveToNext()) {

			final DeletedObject d = new DeletedObject();
			fillData(d, cursor);
			objects.add(d);
		}
		cursor.close();
		return objects;
	}

	/**
	 * With properDate true, returns records never cloud-synced or last synced before the given
	 * date. With false, the date is not used, and it returns records never synced or modified
	 * after their own last sync. Neither mode filters by type or orders the rows.
	 */
	public static ArrayList<DeletedObject> getDeletedObjectsSince(final SQLiteDatabase db,
		final Date lastCloudSyncDate, final boolean properDate) {
		final Cursor cursor = db.query(TABLE_NAME, null, (properDate ? COLUMN_LAST_CLOUD_SYNC + " IS NULL OR "
			+ COLUMN_LAST_CLOUD_SYNC + " < ?" : COLUMN_LAST_CLOUD_SYNC + " IS NULL OR "
			+ COLUMN_MODIFICATION_DATE_TIME + " > " + COLUMN_LAST_CLOUD_SYNC), properDate
			? new String[] { "" + (lastCloudSyncDate.getTime() / 1000) }
			: null, null, null, null);

		final ArrayList<DeletedObject> objects = new ArrayList<DeletedObject>();
		while (cursor.moveToNext()) {

			final DeletedObject d = new DeletedObject();
			fillData(d, cursor);
			objects.add(d);
		}
		cursor.close();
		return objects;
	}

	/**
	 * Returns only records of one type that have an external id. A null date drops the time
	 * condition, and each branch builds an argument array that matches its own placeholders.
	 */
	public static ArrayList<DeletedObject> getDeletedSyncedObjectsOfTypeSince(final SQLiteDatabase db,
		final String objectType, final Date date) {

		final Cursor cursor = db.query(TABLE_NAME, null, (date != null) ? COLUMN_OBJECT_TYPE + "=? AND "
			+ COLUMN_EXTERNAL_ID + " IS NOT NULL " + " AND " + COLUMN_MODIFICATION_DATE_TIME + ">?" : COLUMN_OBJECT_TYPE
			+ "=? AND " + COLUMN_EXTERNAL_ID + " IS NOT NULL ", (date == null) ? new String[] { objectType }
			: new String[] { objectType, "" + (date.getTime() / 1000) }, null, null, null);

		final ArrayList<DeletedObject> objects = new ArrayList<DeletedObject>();
		while (cursor.moveToNext()) {

			final DeletedObject d = new DeletedObject();
			fillData(d, cursor);
			objects.add(d);
		}
		cursor.close();
		return objects;
	}

	/**
	 * Deletes by UUID and type; when no row matches, nothing is deleted.
	 */
	public static void removeDeletedObject(final SQLiteDatabase db, final String objectType, final String uuid) {
		db.delete(TABLE_NAME, COLUMN_UUID + "=? AND " + COLUMN_OBJECT_TYPE + "=?", new String[] { uuid, objectType });
	}

	/**
	 * SQLite rejects adding a column that already exists, so this must run once per database, from
	 * onCreate or the version 16 upgrade.
	 */
	protected static void updateDeletedObjectTable_1(final SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_EXTERNAL_ID + " INTEGER;");
	}

	/**
	 * Like the version above, this runs once, from onCreate or the version 23 upgrade.
	 */
	protected static void updateDeletedObjectTable_2(final SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_NAME + " ADD " + COLUMN_DELETION_SOURCE + " TEXT;");
	}

	/**
	 * Stores the rowid returned by insert as the id; SQLiteDatabase.insert returns -1 when the
	 * insert fails, such as on a duplicate UUID. The "N/A" null-column hack only applies to empty
	 * values, and these always hold every column.
	 */
	public void createDeletedObject(final SQLiteDatabase db) {
		final long insertId = db.insert(TABLE_NAME, "N/A", createContentValues());
		setId(insertId);
	}

	public String getDeletionSource() {
		return deletionSource;
	}

	@Override
	public Long getExternalId() {
		return externalId;
	}

	public String getObjectType() {
		return objectType;
	}

	/**
	 * Rewrites the row with this UUID from all fields. Matching on UUID alone fits the table's
	 * primary key; if no row has this UUID, nothing changes.
	 */
	@Override
	public void saveToDatabase(final Context context) {
		final ContentValues cv = createContentValues();

		final SQLiteDatabase db = AppUtils.getDatabaseHelper(context).getWritableDatabase();

		db.update(TABLE_NAME, cv, COLUMN_UUID + "=?", new String[] { getUuid() });
	}

	public void setDeletionSource(final String deletionSource) {
		this.deletionSource = deletionSource;
	}

	public void setExternalId(final Long externalId) {
		this.externalId = externalId;
	}

	public void setObjectType(final String objectType) {
		this.objectType = objectType;
	}
}
