/*
 * Provides static access to the bgg_entity table. It creates the table with a unique (type,
 * object_id) pair and indexes on both columns, and inserts new entities while ignoring duplicate
 * pairs. It saves by inserting or updating on the row id, and queries by type alone or by type
 * plus a list of object ids. Every query sorts by name, and readEntity turns each cursor row into
 * a BggEntity.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BggEntityHelper {

	/** Database table stuff **/
	private static final String TABLE_NAME = "bgg_entity";
	private static final String COLUMN_ID = "entity_id";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_OBJECT_ID = "object_id";
	private static final String COLUMN_OBJECT_NAME = "object_name";

	public static void createBggEntityIfNew(SQLiteDatabase db, String type, Integer objectId, String objectName) {
		BggEntity entity = new BggEntity(type, objectId, objectName);
		// Because of CONFLICT_IGNORE, an existing (type, objectId) row keeps its old name, and
		// insertWithOnConflict returns -1 instead of a row id.
		long entityId = db.insertWithOnConflict(TABLE_NAME, "N/A", createContentValues(entity), SQLiteDatabase.CONFLICT_IGNORE);
		entity.entityId = entityId;
	}

	protected static void createBggEntityTable(SQLiteDatabase db) {
		db.execSQL("create table bgg_entity(" +
						COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						COLUMN_TYPE + " TEXT NOT NULL, " +
						COLUMN_OBJECT_ID + " INTEGER NOT NULL, " +
						COLUMN_OBJECT_NAME + " TEXT NOT NULL, " +
						"UNIQUE(" + COLUMN_TYPE + ", " + COLUMN_OBJECT_ID + ")" +
						");"
		);
		db.execSQL("CREATE INDEX bgg_property_type_idx " +
						"ON bgg_entity(" + COLUMN_TYPE + ");");
		db.execSQL("CREATE INDEX bgg_property_object_id_idx " +
						"ON bgg_entity(" + COLUMN_OBJECT_ID + ");");
	}

	/** Saving to database **/
	private static ContentValues createContentValues(BggEntity entity) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, entity.getType());
		values.put(COLUMN_OBJECT_ID, entity.getObjectId());
		values.put(COLUMN_OBJECT_NAME, entity.getObjectName());
		return values;
	}

	/** Loading from database **/
	protected static List<BggEntity> getBggEntities(SQLiteDatabase db, List<Integer> objectIds, String type) {
		// An empty id list returns without a query, since "IN ()" is not valid SQL.
		if (objectIds.isEmpty()) {
			return Collections.emptyList();
		}

		// The ids are written into the SQL text joined by commas, so [12, 7, 30] becomes
		// "12,7,30". Only the type is bound as a parameter, and a null first id throws on
		// toString.
		StringBuilder placeholders = new StringBuilder(objectIds.get(0).toString());
		for (int i = 1; i < objectIds.size(); i++) {
			placeholders.append(",");
			placeholders.append(objectIds.get(i));
		}

		String whereClause = COLUMN_OBJECT_ID + " IN (" + placeholders + ") AND " + COLUMN_TYPE + "=?";
		// UNICODE is the Android SQLite collator, giving a locale-aware name order.
		Cursor cursor = db.query(TABLE_NAME, null, whereClause, new String[]{type}, null, null, COLUMN_OBJECT_NAME + " COLLATE UNICODE ASC");
		List<BggEntity> result = new ArrayList<>();
		while (cursor.moveToNext()) {
			result.add(readEntity(cursor));
		}
		cursor.close();

		return result;
	}

	protected static List<BggEntity> getBggEntitiesOfType(SQLiteDatabase db, String type) {
		String whereClause = COLUMN_TYPE + "=?";
		Cursor cursor = db.query(TABLE_NAME, null, whereClause, new String[]{type}, null, null, COLUMN_OBJECT_NAME + " COLLATE UNICODE ASC");
		List<BggEntity> result = new ArrayList<>();
		while (cursor.moveToNext()) {
			result.add(readEntity(cursor));
		}
		cursor.close();

		return result;
	}

	/**
	 * Returns null when there is no match. The unique (type, object_id) constraint allows at most
	 * one row per pair.
	 */
	protected static BggEntity getBggEntity(SQLiteDatabase db, Integer objectId, String type) {
		List<BggEntity> entities = getBggEntities(db, Collections.singletonList(objectId), type);
		if (entities.size() == 1) {
			return entities.get(0);
		} else {
			return null;
		}
	}

	private static BggEntity readEntity(Cursor cursor) {
		Long entityId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
		Integer objectId = cursor.getInt(cursor.getColumnIndex(COLUMN_OBJECT_ID));
		String objectName = cursor.getString(cursor.getColumnIndex(COLUMN_OBJECT_NAME));

		return new BggEntity(entityId, type, objectId, objectName);
	}

	/**
	 * A null entityId means the entity has not been stored yet. The insert writes the new row id,
	 * or -1 on failure, back onto the entity, so a later save updates that row instead.
	 */
	static void save(SQLiteDatabase db, BggEntity entity) {
		ContentValues values = createContentValues(entity);
		if (entity.entityId == null) {
			long entityId = db.insert(TABLE_NAME, "N/A", values);
			entity.entityId = entityId;
		} else {
			db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{"" + entity.entityId});
		}
	}


}
