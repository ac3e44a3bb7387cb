/*
 * Singleton SQLite open helper that owns the app's database file, builds or migrates its schema,
 * and routes saves, deletes and loads of data objects to a per-type helper. Callers get the shared
 * instance through getInstance and then call save, update, delete or load. Each of those calls
 * picks a helper by the object's runtime type and hands it the writable or readable database.
 * onCreate builds the whole current schema in one pass, while onUpgrade replays every step above
 * the stored version, so both paths must end at the same schema for DB_VERSION. Foreign-key
 * enforcement is switched on each time a connection opens.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept in a static field so every caller shares one helper and its connections; it is created
	 * lazily by getInstance.
	 */
	private static DatabaseHelper mInstance = null;

	// Database Version
	private static final int DB_VERSION = 32;
	// Database Name
	private static final String DB_NAME = "bgstats.db";

	/**
	 * Private so instances come only from getInstance.
	 */
	private DatabaseHelper(final Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	private String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Chooses the table helper by testing the runtime class of dc against each type in turn; an
	 * unmatched type is logged and yields null.
	 */
	private DataHelper getDataHelper(final SQLiteDatabase db, final DataClass dc) {
		if (dc instanceof Game) {
			return new GameHelper(db);
		}
		if (dc instanceof Location) {
			return new LocationHelper(db);
		}
		if (dc instanceof Play) {
			return new PlayHelper(db);
		}
		if (dc instanceof Player) {
			return new PlayerHelper(db);
		}
		if (dc instanceof Challenge) {
			return new ChallengeHelper(db);
		}
		if (dc instanceof GameCopy) {
			return new GameCopyHelper(db);
		}
		if (dc instanceof Group) {
			return new GroupHelper(db);
		}
		if (dc instanceof Tag) {
			return new TagHelper(db);
		}
		Log.e("BGStats", "Unknown DataClass type: " + dc);
		return null;
	}

	/**
	 * Synchronized so two threads calling at once cannot build two helpers. The application
	 * context is stored rather than the caller's, so an activity passed in is not held by the
	 * singleton.
	 */
	public static synchronized DatabaseHelper getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Shared path for save and update. It stamps the modification time only when updateTimestamp
	 * is true and gives a missing UUID a random one. It then inserts when id is null and updates
	 * otherwise. Listeners are notified only for timestamped saves, so update() writes without any
	 * notification.
	 */
	private void save(final DataClass dc, final boolean updateTimestamp) {
		if (updateTimestamp) {
			dc.setModificationDateTime(new Date());
		}
		// The UUID is set before the insert so the new row is stored with it; an existing UUID is
		// never replaced.
		if (dc.getUuid() == null) {
			dc.setUuid(generateUuid());
		}
		final DataHelper dataHelper = getDataHelper(getWritableDatabase(), dc);
		// A null id marks an object that has no row yet, so it is inserted rather than updated.
		if (dc.getId() == null) {
			dataHelper.createObject(dc);
		} else {
			dataHelper.updateObject(dc);
		}
		if (updateTimestamp) {
			AppUtils.notifyDataUpdated();
		}
	}

	/**
	 * Same as the three-argument form with no forced last-sync date.
	 */
	public DeletedObject delete(final DataClass dc, final String source) {
		return delete(dc, null, source);
	}

	/**
	 * Only objects with an id are deleted; the per-type helper deletes the row and returns a
	 * DeletedObject record, or null. When a record comes back the id is cleared, so a later save
	 * inserts a new row instead of updating a missing one. Listeners are notified even when the
	 * helper returned null. An object without an id returns null with no notification.
	 */
	public DeletedObject delete(final DataClass dc, final Date forceLastSyncDate,
		final String source) {
		if (dc.getId() != null) {
			final DataHelper dataHelper = getDataHelper(getWritableDatabase(), dc);
			final DeletedObject d = dataHelper.deleteObject(dc, forceLastSyncDate, source);
			if (d != null) {
				dc.setId(null);
			}
			AppUtils.notifyDataUpdated();
			return d;
		} else {
			return null;
		}
	}

	/**
	 * Loads by row id through the type's helper. Any failure, including an unknown type whose
	 * helper is null, yields null instead of an exception.
	 */
	public DataClass load(final DataClass dc, final Long id) {
		try {
			return getDataHelper(getReadableDatabase(), dc).loadObject(dc, id);
		} catch (final Throwable e) {
			// Best effort
			return null;
		}
	}

	/**
	 * Same as the id form but looks the object up by UUID.
	 */
	public DataClass load(final DataClass dc, final String uuid) {
		try {
			return getDataHelper(getReadableDatabase(), dc).loadObject(dc, uuid);
		} catch (final Throwable e) {
			// Best effort
			return null;
		}
	}

	/**
	 * Builds a new database by running the create steps and then the later alter steps in the
	 * order onUpgrade applies them. For deleted_object, for example, the create call makes the
	 * first columns and the two update calls add external_id and deletion_source.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.d("BGStats", "Creating databases");

		new GameHelper(db).createTable();
		new LocationHelper(db).createTable();
		new PlayHelper(db).createTable();
		new PlayerHelper(db).createTable();
		// deleted_object must exist before updateDeletedObjectTable_1 and _2 further down alter
		// it.
		DeletedObject.createDeletedObjectTable(db);

		new ChallengeHelper(db).createTable();

		BGSObjectMapper.createObjectMatchTable(db);

		new GameHelper(db).updateTable_2();

		final GameCopyHelper gameCopyHelper = new GameCopyHelper(db);
		gameCopyHelper.createTable();
		gameCopyHelper.createIndexes();

		new GroupHelper(db).createTable();

		DeletedObject.updateDeletedObjectTable_1(db);

		CollectionSyncLogHelper.createCollectionSyncLogEntryTable(db);

		final TagHelper tagHelper = new TagHelper(db);
		tagHelper.createTable();
		tagHelper.createTagLinkTable();
		tagHelper.createIndexes();

		CollectionSyncLogHelper.updateCollectionSyncLogEntryTable_1(db);
		CollectionSyncLogHelper.updateCollectionSyncLogEntryTable_2(db);

		tagHelper.updateTagLinkTable();
		tagHelper.updateTagLinkTable2();

		TagSyncLogHelper.createTagSyncLogEntryTable(db);

		DeletedObject.updateDeletedObjectTable_2(db);

		BggEntityHelper.createBggEntityTable(db);
	}

	/**
	 * Runs on every open, so each connection enforces foreign keys; SQLite leaves them off by
	 * default.
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	/**
	 * Each block runs when the stored version is below its target, so a database at version 20
	 * replays the blocks for 21 through 32 in order. The blocks must stay in ascending order
	 * because later alters depend on tables that earlier blocks create.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		Log.d("BGStats", "Upgrading from version " + oldVersion);

		if (oldVersion < 2) {
			Log.d("BGStats", "Upgrading to version 2");
			new LocationHelper(db).createTable();
			new PlayHelper(db).createTable();
			new PlayerHelper(db).createTable();
		}
		if (oldVersion < 3) {
			Log.d("BGStats", "Upgrading to version 3");
			new PlayHelper(db).createTable();
		}
		if (oldVersion < 4) {
			Log.d("BGStats", "Upgrading to version 4");
			new PlayHelper(db).createScoreTable();
		}
		if (oldVersion < 5) {
			Log.d("BGStats", "Upgrading to version 5");
			new PlayHelper(db).createIndexes();
		}
		if (oldVersion < 6) {
			Log.d("BGStats", "Upgrading to version 6");
			DeletedObject.createDeletedObjectTable(db);
		}
		if (oldVersion < 7) {
			Log.d("BGStats", "Upgrading to version 7");
			new GameHelper(db).updateTable_1();
			new LocationHelper(db).updateTable_1();
			new PlayerHelper(db).updateTable_1();
			new PlayHelper(db).updateTable_1();
		}
		if (oldVersion < 8) {
			Log.d("BGStats", "Upgrading to version 8");
			new LocationHelper(db).updateTable_2();
		}
		if (oldVersion < 9) {
			Log.d("BGStats", "Upgrading to version 9");
			new PlayHelper(db).updateTable_2();
		}
		if (oldVersion < 10) {
			Log.d("BGStats", "Upgrading to version 10");
			new PlayHelper(db).updateTable_3();
		}
		// Version 11 has no schema change; this block only logs.
		if (oldVersion < 11) {
			Log.d("BGStats", "Upgrading to version 11");
		}
		if (oldVersion < 12) {
			Log.d("BGStats", "Upgrading to version 12");
			new ChallengeHelper(db).createTable();
		}
		if (oldVersion < 13) {
			Log.d("BGStats", "Upgrading to version 13");
			BGSObjectMapper.createObjectMatchTable(db);
		}
		if (oldVersion < 14) {
			Log.d("BGStats", "Upgrading to version 14");
			new GameHelper(db).updateTable_2();
			final GameCopyHelper gameCopyHelper = new GameCopyHelper(db);
			gameCopyHelper.createTable();
			gameCopyHelper.createIndexes();
		}
		if (oldVersion < 15) {
			Log.d("BGStats", "Upgrading to version 15");
			new GroupHelper(db).createTable();
		}
		if (oldVersion < 16) {
			Log.d("BGStats", "Upgrading to version 16");
			DeletedObject.updateDeletedObjectTable_1(db);
			CollectionSyncLogHelper.createCollectionSyncLogEntryTable(db);
		}
		if (oldVersion < 17) {
			Log.d("BGStats", "Upgrading to version 17");
			final TagHelper tagHelper = new TagHelper(db);
			tagHelper.createTable();
			tagHelper.createTagLinkTable();
			tagHelper.createIndexes();
		}
		if (oldVersion < 18) {
			Log.d("BGStats", "Upgrading to version 18");
			CollectionSyncLogHelper.updateCollectionSyncLogEntryTable_1(db);
		}
		if (oldVersion < 19) {
			Log.d("BGStats", "Upgrading to version 19");
			new TagHelper(db).updateTagLinkTable();
		}
		if (oldVersion < 20) {
			Log.d("BGStats", "Upgrading to version 20");
			TagSyncLogHelper.createTagSyncLogEntryTable(db);
		}
		if (oldVersion < 21) {
			Log.d("BGStats", "Upgrading to version 21");
			new PlayHelper(db).createExpansionTable();
		}
		if (oldVersion < 22) {
			Log.d("BGStats", "Upgrading to version 22");
			new PlayHelper(db).updateTable_4();
		}
		if (oldVersion < 23) {
			Log.d("BGStats", "Upgrading to version 23");
			DeletedObject.updateDeletedObjectTable_2(db);
		}
		if (oldVersion < 24) {
			Log.d("BGStats", "Upgrading to version 24");
			new PlayHelper(db).updateTable_5();
		}
		if (oldVersion < 25) {
			Log.d("BGStats", "Upgrading to version 25");
			new PlayHelper(db).updateTable_6();
		}
		if (oldVersion < 26) {
			Log.d("BGStats", "Upgrading to version 26");
			new PlayHelper(db).updateTable_7();
		}
		// This test uses equality, not "<", so only a database stored at exactly version 27 drops
		// bgg_property. Every other version goes straight on to the step for 28.
		if (oldVersion == 27) {
			Log.d("BGStats", "Upgrading removing version 27");
			// Remove old table
			db.execSQL("DROP TABLE bgg_property");
		}
		if (oldVersion < 28) {
			Log.d("BGStats", "Upgrading to version 28");
			BggEntityHelper.createBggEntityTable(db);
			new GameHelper(db).updateTable_3();
		}
		if (oldVersion < 29) {
			Log.d("BGStats", "Upgrading to version 29");
			new GameHelper(db).updateTable_4();
		}
		if (oldVersion < 30) {
			Log.d("BGStats", "Upgrading to version 30");
			CollectionSyncLogHelper.updateCollectionSyncLogEntryTable_2(db);
		}
		if (oldVersion < 31) {
			Log.d("BGStats", "Upgrading to version 31");
			new TagHelper(db).updateTagLinkTable2();
		}
		if (oldVersion < 32) {
			Log.d("BGStats", "Upgrading to version 32");
			new LocationHelper(db).updateTable_3();
			new PlayerHelper(db).updateTable_2();
		}

		Log.d("BGStats", "Upgrading done");
	}

	/**
	 * Saves with a new modification time and a change notification.
	 */
	public void save(final DataClass dc) {
		save(dc, true);
	}

	/**
	 * Writes without touching the modification time or notifying listeners.
	 */
	public void update(final DataClass dc) {
		save(dc, false);
	}
}
