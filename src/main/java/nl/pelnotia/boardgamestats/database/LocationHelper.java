/*
 * Maps Location objects to and from the SQLite location table: it creates and migrates the table,
 * turns Location fields into column values, fills Location objects from cursor rows, and runs the
 * list queries. The plain queries return only table columns. The detailed queries LEFT JOIN play
 * and add aggregate columns, which fillData reads only when the cursor has them. Times are stored
 * as whole seconds and turned back into milliseconds when read.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import nl.pelnotia.boardgamestats.main.AppUtils;

public class LocationHelper extends DataHelper {
	static final private String TABLE_NAME="location";
	static final private String COLUMN_ID="location_id";
	static final private String COLUMN_NAME="name";
	static final private String COLUMN_UUID="uuid";
	static final private String COLUMN_MODIFICATION_DATE_TIME="modification_date_time";
	static final private String COLUMN_LAST_CLOUD_SYNC="last_cloud_sync";
	static final private String COLUMN_TAGS="tags";
	static final private String COLUMN_META_DATA="meta_data";
	static final private String COLUMN_LATITUDE="latitude";
	static final private String COLUMN_LONGITUDE="longitude";
	static final private String COLUMN_LAST_BGG_CHANGE="last_bgg_sync";
	/**
	 * The three QUERY_ names are not table columns but aliases given to the aggregates in the
	 * detailed location queries.
	 */
	static final private String QUERY_COLUMN_PLAY_COUNT="play_count";
	static final private String QUERY_COLUMN_ENTRY_DATE="last_entry_date";
	static final private String QUERY_COLUMN_LAST_PLAY_DATE="last_play_date";
	
	protected LocationHelper(SQLiteDatabase database) { super(database); }
	
	protected String getTableName() { return TABLE_NAME; } 
	protected String getColumnId() { return COLUMN_ID; }

	@Override
	protected String getColumnUuid() {
		return COLUMN_UUID;
	}

	@Override
	protected String getColumnLastCloudSync() {
		return COLUMN_LAST_CLOUD_SYNC;
	}

	@Override
	protected String getColumnModificationDateTime() {
		return COLUMN_MODIFICATION_DATE_TIME;
	}
	
	/**
	 * Builds the full current schema in one statement, including every column that updateTable_1
	 * to updateTable_3 add to older tables; name and uuid are required.
	 */
	protected void createTable()
	{
		db.execSQL("create table "+TABLE_NAME+"("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				COLUMN_NAME+" TEXT NOT NULL, "+
				COLUMN_UUID+" TEXT NOT NULL, "+
				COLUMN_MODIFICATION_DATE_TIME+" INTEGER, "+
				COLUMN_LAST_CLOUD_SYNC+" INTEGER, "+
				COLUMN_TAGS+" TEXT, "+
				COLUMN_META_DATA+" TEXT, "+
				COLUMN_LATITUDE+" REAL, "+
				COLUMN_LONGITUDE+" REAL, "+
 				COLUMN_LAST_BGG_CHANGE+" INTEGER );");
	}

	/**
	 * Migration step for tables created before tags and meta_data existed; SQLite rejects ADD
	 * COLUMN for a column that is already present, so each step must run only on a table that
	 * lacks its columns.
	 */
	protected void updateTable_1()
	{
		db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_TAGS+" TEXT;");
		db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_META_DATA+" TEXT;");
	}

	protected void updateTable_2()
	{
		db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_LATITUDE+" REAL;");
		db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_LONGITUDE+" REAL;");
	}

	protected void updateTable_3()
	{
		db.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_LAST_BGG_CHANGE+" INTEGER;");
	}
	protected DataClass createDataClassInstance() { return new Location(); }
	/**
	 * The id column is not put here. Each time is divided down to seconds, so 1,700,000,123,456 ms
	 * is stored as 1,700,000,123 and the milliseconds are dropped; a null Date stores SQL NULL.
	 */
	protected ContentValues createContentValues(DataClass dataClass)
	{
		Location loc=(Location)dataClass;
		ContentValues cv=new ContentValues();
		cv.put(COLUMN_NAME, loc.getName());
		cv.put(COLUMN_META_DATA, loc.getMetaData());
		cv.put(COLUMN_LATITUDE, loc.getLatitude());
		cv.put(COLUMN_LONGITUDE, loc.getLongitude());
		cv.put(COLUMN_UUID, loc.getUuid());
		cv.put(COLUMN_MODIFICATION_DATE_TIME, loc.getModificationDateTime()==null?null:loc.getModificationDateTime().getTime()/1000);
		cv.put(COLUMN_LAST_CLOUD_SYNC, loc.getLastCloudSync()==null?null:loc.getLastCloudSync().getTime()/1000);
		cv.put(COLUMN_LAST_BGG_CHANGE, loc.getLastBggChange()==null?null:loc.getLastBggChange().getTime()/1000);
		return cv;
	}
	
	protected void fillData(DataClass dataClass, Cursor cursor, DataHelper.ColumnIndexCache cache)
	{
		Location loc=(Location)dataClass;
		loc.setId(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_ID)));
		loc.setName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_NAME)));
		loc.setMetaData(cursor.getString(cache.getColumnIndex(cursor, COLUMN_META_DATA)));
		loc.setLatitude(cursor.getDouble(cache.getColumnIndex(cursor, COLUMN_LATITUDE)));
		loc.setLongitude(cursor.getDouble(cache.getColumnIndex(cursor, COLUMN_LONGITUDE)));
		loc.setUuid(cursor.getString(cache.getColumnIndex(cursor, COLUMN_UUID)));
		// Stored seconds are multiplied back to milliseconds; a stored 0 gives a Date at the
		// epoch, not null.
		loc.setModificationDateTime(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME))*1000L));
		loc.setLastCloudSync(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC))*1000L));
		long lastBggChange=cursor.getLong(cache.getColumnIndex(cursor, COLUMN_LAST_BGG_CHANGE))*1000L;
		// Unlike the two dates above, a zero value here leaves lastBggChange unset.
		if (lastBggChange!=0)
			loc.setLastBggChange(new Date(lastBggChange));
			// -1 means the cursor lacks the alias, as with plain table queries such as
			// getLocations; only the detailed queries supply play_count and last_play_date.
			int playCountColumnIndex=cache.getColumnIndex(cursor, QUERY_COLUMN_PLAY_COUNT); 
			if (playCountColumnIndex!=-1)
				loc.setPlayCount(cursor.getInt(playCountColumnIndex));
			int lastPlayDateColumnIndex=cache.getColumnIndex(cursor, QUERY_COLUMN_LAST_PLAY_DATE); 
			if (lastPlayDateColumnIndex!=-1)
			{
				long lastPlayDate=cursor.getLong(lastPlayDateColumnIndex);
				// A zero value leaves lastPlay unset.
				if (lastPlayDate!=0)
					loc.setLastPlay(new Date(lastPlayDate*1000L));
			}
	}
	
	/**
	 * Plain select of all table columns with the caller's where clause, arguments and order, so
	 * the result carries no play aggregates.
	 */
	protected ArrayList<Location> getLocations(String selection, String[] selectionArgs, String orderBy)
	{
		Cursor cursor=db.query(getTableName(), null, selection, selectionArgs, null, null, orderBy);
		ArrayList ret=dataClassesFromCursor(cursor);
		cursor.close();
		return ret;
	}
	
	protected Location getLocationByName(Location location, String locationName)
	{
		// The name is bound as a query argument rather than joined into the SQL text.
		String selection=COLUMN_NAME+"=? COLLATE UNICODE";
		String[] selectArgs={locationName};
		Cursor cursor=db.query(getTableName(), null, selection, selectArgs, null, null, null);
		// A name matching two or more rows is treated like no match and gives null.
		if (cursor.moveToFirst()==false || cursor.getCount()>1)
		{
			cursor.close();
			return null;
		}
		
		// Fills the caller's Location in place and returns that same object.
		DataHelper.ColumnIndexCache cache=new DataHelper.ColumnIndexCache(true);
		fillData(location, cursor, cache);
		cache.clear();
		cursor.close();
		return location;
	}

	protected ArrayList<Location> getDetailedLocations(Long gameID, AppUtils.SortOption order, boolean sortDescending)
	{
		// The flag flips name order one way and date or count order the other: with sortDescending
		// false, names run A to Z while the most recent or most played location comes first.
		String nameSort=sortDescending?"desc":"asc";
		String playDateSort=sortDescending?"asc":"desc";
		String lastEntryDateSort=sortDescending?"asc":"desc";
		// locations without plays end up at the end of the list
		String defaultDateForNullValue=sortDescending?"4068144000000":"0";
		
		String sort=" order by "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
		// Ties on last play date fall back to the latest entry date, then to the name.
		if (order==AppUtils.SortOption.RECENT_PLAY)
			sort=" order by IFNULL("+QUERY_COLUMN_LAST_PLAY_DATE+", "+defaultDateForNullValue+") "+playDateSort+", "+QUERY_COLUMN_ENTRY_DATE+" "+lastEntryDateSort+", "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
		else if (order==AppUtils.SortOption.MOST_PLAYS)
			sort=" order by "+QUERY_COLUMN_PLAY_COUNT+" "+playDateSort+", "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
			
		// The LEFT JOIN keeps locations without plays, giving them NULL dates and a count of 0.
		// With a gameID, the WHERE on play.fk_game_id drops rows whose joined play is NULL, so
		// only locations with a play of that game remain. Grouping by location_id gives one row
		// per location.
		String queryString=
				"SELECT location.*, "+
						"max(play.play_date_time) as "+QUERY_COLUMN_LAST_PLAY_DATE+", "+
						"max(play.entry_date_time) as "+QUERY_COLUMN_ENTRY_DATE+", "+
						"count(play.fk_game_id) as "+QUERY_COLUMN_PLAY_COUNT+
				" FROM "+TABLE_NAME+" location"+
				" LEFT JOIN play play"+
				" ON "+TABLE_NAME+"."+COLUMN_ID+"=play.fk_location_id"+
				(gameID==null?"":
				(" WHERE play.fk_game_id="+gameID))+
				" group by "+COLUMN_ID+
				sort;
		Cursor cursor=db.rawQuery(queryString, null);
		ArrayList ret=dataClassesFromCursor(cursor);
		cursor.close();
		return ret;
	}



	protected ArrayList<Location> getDetailedLocations(AppUtils.SortOption order, boolean sortDescending)
	{
		return getDetailedLocations(null, order, sortDescending);
	}

	/**
	 * Same as getDetailedLocations, but limited to locations linked to tagID through tag_links,
	 * with both conditions applying when gameID is given. Each play row is paired with the
	 * location's tag links. The WHERE keeps only the pairing for tagID, so counts are not
	 * multiplied by the location's other tags.
	 */
	protected ArrayList<Location> getDetailedLocationsWithTag(Long gameID, Long tagID, AppUtils.SortOption order, boolean sortDescending)
	{
		String nameSort=sortDescending?"desc":"asc";
		String playDateSort=sortDescending?"asc":"desc";
		String lastEntryDateSort=sortDescending?"asc":"desc";
		// locations without plays end up at the end of the list
		String defaultDateForNullValue=sortDescending?"4068144000000":"0";
		
		String sort=" order by "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
		if (order==AppUtils.SortOption.RECENT_PLAY)
			sort=" order by IFNULL("+QUERY_COLUMN_LAST_PLAY_DATE+", "+defaultDateForNullValue+") "+playDateSort+", "+QUERY_COLUMN_ENTRY_DATE+" "+lastEntryDateSort+", "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
		else if (order==AppUtils.SortOption.MOST_PLAYS)
			sort=" order by "+QUERY_COLUMN_PLAY_COUNT+" "+playDateSort+", "+COLUMN_NAME+" COLLATE UNICODE "+nameSort;
			
		String queryString=
				"SELECT location.*, "+
						"max(play.play_date_time) as "+QUERY_COLUMN_LAST_PLAY_DATE+", "+
						"max(play.entry_date_time) as "+QUERY_COLUMN_ENTRY_DATE+", "+
						"count(play.fk_game_id) as "+QUERY_COLUMN_PLAY_COUNT+
				" FROM "+TABLE_NAME+" location"+
				" LEFT JOIN play play"+
					" ON "+TABLE_NAME+"."+COLUMN_ID+"=play.fk_location_id"+
				" LEFT JOIN tag_links tagLink"+
					" ON "+TABLE_NAME+"."+COLUMN_ID+"=tagLink.fk_location_id"+
				" WHERE tagLink.fk_tag_id="+tagID+
				(gameID==null?"":
				(" AND play.fk_game_id="+gameID))+
				" group by "+COLUMN_ID+
				sort;
		Cursor cursor=db.rawQuery(queryString, null);
		ArrayList ret=dataClassesFromCursor(cursor);
		cursor.close();
		return ret;
	}

	/**
	 * Returns every row sorted by the name column through getLocations.
	 */
	protected ArrayList<Location> getAllLocations(AppUtils.SortOption order)
	{
		return getLocations(null, null, "name".concat(""));
	}

	protected int getNumberOfLocationsWithPlays()
	{
		// The correlated EXISTS counts each location once, however many plays refer to it.
		String queryString="SELECT COUNT(*) FROM "+getTableName()+" WHERE EXISTS (SELECT 1 FROM play WHERE play.fk_location_id = "+getColumnId()+")";
		Cursor cursor=db.rawQuery(queryString, null);
		int ret=0;
		// COUNT returns a single row; the loop reads it and stops, leaving 0 if the cursor is
		// empty.
		while (cursor.moveToNext())
		{
			ret=cursor.getInt(0);
			break;			
		}
		cursor.close();
		return ret;
	}
	
	
	
}
