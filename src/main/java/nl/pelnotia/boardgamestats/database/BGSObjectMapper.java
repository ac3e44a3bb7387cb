/*
 * Stores and looks up pairings between a source object and a target object in the object_match
 * table. A pairing is keyed by source type, source uuid, object type (the source object's simple
 * class name) and source object uuid. findMatchForSourceUuid loads the first stored target through
 * AppUtils and keeps it as the target object. saveMatch and saveMatchForSourceObjectUuid write the
 * current source-to-target pairing, inserting it or updating the existing row. Every call made
 * here uses the source type "bgsPlay". The source object must be set before any lookup or save.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class BGSObjectMapper {

	private static final String TABLE_NAME = "object_match";

	private static final String COLUMN_SOURCE_TYPE = "source_type";
	private static final String COLUMN_SOURCE_UUID = "source_uuid";

	private static final String COLUMN_OBJECT_TYPE = "object_type";
	private static final String COLUMN_SOURCE_OBJECT_UUID = "source_object_uuid";
	private static final String COLUMN_TARGET_OBJECT_UUID = "target_object_uuid";

	private Long objectId;
	private DataClass sourceObject;
	private DataClass targetObject;
	private boolean targetIsSuggestion;
	private boolean updateAvatar;

	protected static void createObjectMatchTable(SQLiteDatabase db) {
		// The table has no key or unique constraint, so one row per pairing depends on
		// saveMatchForSourceObjectUuid looking for an existing row before inserting.
		db.execSQL("create table object_match(" +
						COLUMN_SOURCE_TYPE + " TEXT NOT NULL, " +
						COLUMN_SOURCE_UUID + " TEXT NOT NULL, " +
						COLUMN_OBJECT_TYPE + " TEXT NOT NULL, " +
						COLUMN_SOURCE_OBJECT_UUID + " TEXT NOT NULL, " +
						COLUMN_TARGET_OBJECT_UUID + " TEXT NOT NULL " +
						");"
		);
	}

	private ContentValues createContentValues(String sourceType, String sourceUuid, String objectType, String sourceObjectUuid, String targetObjectUuid) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_SOURCE_TYPE, sourceType);
		values.put(COLUMN_SOURCE_UUID, sourceUuid);
		values.put(COLUMN_OBJECT_TYPE, objectType);
		values.put(COLUMN_SOURCE_OBJECT_UUID, sourceObjectUuid);
		values.put(COLUMN_TARGET_OBJECT_UUID, targetObjectUuid);
		return values;
	}

	/**
	 * A null sourceUuid drops that column from the filter, so rows from any source uuid match.
	 * Returns every matching target uuid in query order, or an empty list.
	 */
	public static ArrayList<String> getMatchingTargetUuids(SQLiteDatabase db, String sourceType, String sourceUuid, String objectType, String sourceObjectUuid) {
		String whereClause;
		String[] selectionArgs;

		if (sourceUuid == null) {
			selectionArgs = new String[]{sourceType, objectType, sourceObjectUuid};
			whereClause = COLUMN_SOURCE_TYPE + "=? AND " + COLUMN_OBJECT_TYPE + "=? AND " + COLUMN_SOURCE_OBJECT_UUID + "=?";
		} else {
			selectionArgs = new String[]{sourceType, sourceUuid, objectType, sourceObjectUuid};
			whereClause = COLUMN_SOURCE_TYPE + "=? AND " + COLUMN_SOURCE_UUID + "=? AND " + COLUMN_OBJECT_TYPE + "=? AND " + COLUMN_SOURCE_OBJECT_UUID + "=?";
		}
		Cursor cursor = db.query(TABLE_NAME, null, whereClause, selectionArgs, null, null, null);
		ArrayList<String> result = new ArrayList<>();
		while (cursor.moveToNext()) {
			result.add(cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_OBJECT_UUID)));
		}
		cursor.close();

		return result;
	}

	/**
	 * Only the first match is used. The target object is overwritten even when the load returns
	 * null, and the method then returns false.
	 */
	public boolean findMatchForSourceUuid(Context context, SQLiteDatabase db, String sourceUuid) {
		ArrayList<String> matchingUuids = BGSObjectMapper.getMatchingTargetUuids(db, "bgsPlay", sourceUuid, getSourceObject().getClass().getSimpleName(), getSourceObject().getUuid());
		if (matchingUuids.size() == 0) return false;
		String matchingUuid = matchingUuids.get(0);
		DataClass targetObject = AppUtils.loadObjectOfClass(context, getSourceObject().getClass().getSimpleName(), matchingUuid);
		setTargetObject(targetObject);
		return (targetObject != null);
	}

	public Long getObjectId() {
		return objectId;
	}

	public DataClass getSourceObject() {
		return sourceObject;
	}

	public DataClass getTargetObject() {
		return targetObject;
	}

	public boolean isTargetIsSuggestion() {
		return targetIsSuggestion;
	}

	public boolean isUpdateAvatar() {
		return updateAvatar;
	}

	/**
	 * Returns silently when the source uuid, the source object or the target object is missing.
	 */
	public void saveMatch(SQLiteDatabase db, String sourceUuid) {
		if (sourceUuid == null || getSourceObject() == null || getTargetObject() == null) return;
		saveMatchForSourceObjectUuid(db, getSourceObject().getUuid(), sourceUuid);
	}

	public void saveMatchForSourceObjectUuid(SQLiteDatabase db, String sourceObjectUuid, String sourceUuid) {
		if (sourceObjectUuid == null || getTargetObject() == null) return;
		String targetObjectUuid = getTargetObject().getUuid();
		if (targetObjectUuid == null) return;
		// The source object is not null-checked here, so callers must set it before calling.
		String objectType = getSourceObject().getClass().getSimpleName();

		ArrayList<String> matchingUuid = BGSObjectMapper.getMatchingTargetUuids(db, "bgsPlay", sourceUuid, objectType, sourceObjectUuid);
		String existingTargetUuid = null;
		// If there is a match, and it is equal to the target object's uuid, we don't need to do anything
		if (matchingUuid != null && matchingUuid.size() > 0) {
			// Only the first stored target is compared. An equal uuid means the row is already
			// current.
			existingTargetUuid = matchingUuid.get(0);
			if (existingTargetUuid.equals(targetObjectUuid)) return;
		}

		ContentValues values = createContentValues("bgsPlay", sourceUuid, objectType, sourceObjectUuid, targetObjectUuid);

		// No row exists for these four key values, so a new one is inserted. Otherwise every row
		// with the same key values is rewritten to point at the new target uuid.
		if (existingTargetUuid == null) { // If there's no match
			db.insert(TABLE_NAME, "N/A", values);
		} else {
			db.update(TABLE_NAME, values, COLUMN_SOURCE_TYPE + "=? AND " + COLUMN_SOURCE_UUID + "=? AND " + COLUMN_OBJECT_TYPE + "=? AND " + COLUMN_SOURCE_OBJECT_UUID + "=?",
					new String[]{"bgsPlay", sourceUuid, objectType, sourceObjectUuid});
		}
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public void setSourceObject(DataClass sourceObject) {
		this.sourceObject = sourceObject;
	}

	public void setTargetIsSuggestion(boolean targetIsSuggestion) {
		this.targetIsSuggestion = targetIsSuggestion;
	}

	public void setTargetObject(DataClass targetObject) {
		this.targetObject = targetObject;
	}

	public void setUpdateAvatar(boolean updateAvatar) {
		this.updateAvatar = updateAvatar;
	}


}
