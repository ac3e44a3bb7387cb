/*
 * Maps players between Player objects and the player table and builds the player lists the app
 * reads. The base class gets the table name, key columns, row-to-object filling in fillData and
 * object-to-row conversion in createContentValues from here. This class also creates the table and
 * migrates it. Simple lookups query the table directly. The detailed lists build raw SQL that
 * joins scores, plays and tag links to add a play count and the latest play and entry dates per
 * player. Either way, the inherited dataClassesFromCursor turns the cursor into a list. Dates are
 * stored as whole seconds and converted to and from millisecond Date values at both ends.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Runs every query on the database given to the constructor; the column constants must match the
 * schema built in createTable and the updateTable steps.
 */
public class PlayerHelper extends DataHelper {

    private static final String TABLE_NAME = "player";
    private static final String COLUMN_ID = "player_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_BGG_NAME = "bgg_name";
    private static final String COLUMN_IMAGE_URL = "image_url";
    private static final String COLUMN_IS_ANONYMOUS = "is_anonymous";
    private static final String COLUMN_IS_ME = "is_me";
    private static final String COLUMN_META_DATA = "meta_data";
    private static final String COLUMN_TAGS = "tags";
    private static final String COLUMN_LAST_BGG_CHANGE = "last_bgg_sync";

    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
    /**
     * Alias under which a query can return the player uuid; fillData reads it before the plain
     * uuid column when the result has it.
     */
    private static final String ALIAS_PLAYER_UUID = "playerUUID";
    /**
     * Package-visible alias; when a result carries it, fillData uses it in place of the meta_data
     * column.
     */
    static final String PLAYER_QUERY_COLUMN_META_DATA = "playerMetaData";
    /**
     * These three are computed columns produced only by the detailed player queries, not table
     * columns, so fillData reads them only when present.
     */
    private static final String QUERY_COLUMN_PLAY_COUNT = "play_count";
    private static final String QUERY_COLUMN_LAST_PLAY_DATE = "last_play_date";
    private static final String QUERY_COLUMN_ENTRY_DATE = "last_entry_date";

    protected PlayerHelper(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected DataClass createDataClassInstance() {
        return new Player();
    }

    @Override
    protected ContentValues createContentValues(DataClass dataClass) {
        Player player = (Player) dataClass;
        ContentValues contentValues = new ContentValues();
        // The tags column is not set here, so saving a player never writes it.
        contentValues.put(COLUMN_NAME, player.getName());
        contentValues.put(COLUMN_BGG_NAME, player.getBggName());
        contentValues.put(COLUMN_IMAGE_URL, player.getImageUrl());
        contentValues.put(COLUMN_IS_ANONYMOUS, player.getAnonymous());
        contentValues.put(COLUMN_IS_ME, player.getMe());
        contentValues.put(COLUMN_META_DATA, player.getMetaData());
        contentValues.put(COLUMN_UUID, player.getUuid());
        // Dates are stored as whole seconds, dropping milliseconds: 1500 ms is stored as 1; a null
        // date stays NULL.
        contentValues.put(COLUMN_MODIFICATION_DATE_TIME, player.getModificationDateTime() == null ?
                null : player.getModificationDateTime().getTime() / 1000);
        contentValues.put(COLUMN_LAST_CLOUD_SYNC, player.getLastCloudSync() == null ?
                null : player.getLastCloudSync().getTime() / 1000);
        contentValues.put(COLUMN_LAST_BGG_CHANGE, player.getLastBggChange() == null ?
                null : player.getLastBggChange().getTime() / 1000);
        return contentValues;
    }

    @Override
    protected void fillData(DataClass dataClass, Cursor cursor, ColumnIndexCache cache) {
        Player player = (Player) dataClass;
        // The cache returns -1 for a column the cursor lacks, as the optional reads below check;
        // the unconditional reads need their columns in every result.
        player.setId(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_ID)));
        player.setName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_NAME)));
        player.setBggName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_BGG_NAME)));
        player.setImageUrl(cursor.getString(cache.getColumnIndex(cursor, COLUMN_IMAGE_URL)));
        // A flag is true only for the stored value 1; NULL reads as 0 and so becomes false.
        player.setAnonymous(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IS_ANONYMOUS)) == 1);
        player.setMe(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IS_ME)) == 1);
        player.setMetaData(cursor.getString(cache.getColumnIndex(cursor, COLUMN_META_DATA)));
        // A query exposing metadata under this alias overrides the value just read from meta_data.
        int playerMetaDataIndex = cache.getColumnIndex(cursor, PLAYER_QUERY_COLUMN_META_DATA);
        if (playerMetaDataIndex != -1) {
            player.setMetaData(cursor.getString(playerMetaDataIndex));
        }
        // Prefer the aliased uuid when the query provides it, otherwise fall back to the table
        // column.
        int uuidIndex = cache.getColumnIndex(cursor, ALIAS_PLAYER_UUID);
        if (uuidIndex == -1) {
            uuidIndex = cache.getColumnIndex(cursor, COLUMN_UUID);
        }
        player.setUuid(cursor.getString(uuidIndex));
        // Stored seconds are scaled back to milliseconds, e.g. 90 becomes 90000; a NULL column
        // reads as 0 and yields a Date at 0 rather than null, unlike the BGG date below.
        player.setModificationDateTime(new Date(cursor.getLong(cache.getColumnIndex(cursor,
                COLUMN_MODIFICATION_DATE_TIME)) * 1000L));
        player.setLastCloudSync(new Date(cursor.getLong(cache.getColumnIndex(cursor,
                COLUMN_LAST_CLOUD_SYNC)) * 1000L));
        long lastBggSync = cursor.getLong(cache.getColumnIndex(cursor, COLUMN_LAST_BGG_CHANGE)) * 1000L;
        // Zero, including a NULL column, leaves lastBggChange untouched.
        if (lastBggSync != 0) {
            player.setLastBggChange(new Date(lastBggSync));
        }
        // Only the detailed queries produce a play count; plain table queries skip this.
        int playCountIndex = cache.getColumnIndex(cursor, QUERY_COLUMN_PLAY_COUNT);
        if (playCountIndex != -1) {
            player.setPlayCount(cursor.getInt(playCountIndex));
        }
        int lastPlayDateIndex = cache.getColumnIndex(cursor, QUERY_COLUMN_LAST_PLAY_DATE);
        if (lastPlayDateIndex != -1) {
            long lastPlayDate = cursor.getLong(lastPlayDateIndex);
            // A player with no plays gets NULL from max(), read as 0, so lastPlay is left unset.
            if (lastPlayDate != 0) {
                player.setLastPlay(new Date(lastPlayDate * 1000L));
            }
        }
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

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Builds the full current schema, including the columns that updateTable_1 and updateTable_2
     * add, so a freshly created table needs neither update.
     */
    @Override
    protected void createTable() {
        String query = "create table " + TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME + " TEXT NOT NULL, " +
                COLUMN_BGG_NAME + " TEXT, " +
                COLUMN_IMAGE_URL + " TEXT, " +
                COLUMN_IS_ANONYMOUS + " INTEGER DEFAULT 0, " +
                COLUMN_IS_ME + " INTEGER DEFAULT 0, " +
                COLUMN_UUID + " TEXT NOT NULL, " +
                COLUMN_MODIFICATION_DATE_TIME + " INTEGER, " +
                COLUMN_LAST_CLOUD_SYNC + " INTEGER, " +
                COLUMN_TAGS + " TEXT, " +
                COLUMN_META_DATA + " TEXT, " +
                COLUMN_LAST_BGG_CHANGE + " INTEGER " +
                ");";
        db.execSQL(query);
    }

    /**
     * Adds tags and meta_data to a table created before they existed; on a table that already has
     * them SQLite rejects the duplicate column.
     */
    protected void updateTable_1() {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TAGS + " TEXT;");
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_META_DATA + " TEXT;");
    }

    /**
     * Adds the BGG sync column to an older table; same duplicate-column rule as updateTable_1.
     */
    protected void updateTable_2() {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LAST_BGG_CHANGE + " INTEGER;");
    }

    /**
     * Returns every player ordered by name; the name column is passed as the orderBy argument of
     * getPlayers.
     */
    protected ArrayList<Player> getAllPlayers(AppUtils.SortOption sortOption) {

        String groupBy = COLUMN_NAME;

        return getPlayers(null, null, groupBy);
    }

    /**
     * A null selection returns all rows; the cursor is closed once the list has been built.
     */
    protected ArrayList<Player> getPlayers(String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = db.query(getTableName(), null, selection, selectionArgs, null, null,
                orderBy);
        ArrayList<Player> result = (ArrayList<Player>) dataClassesFromCursor(cursor);
        cursor.close();
        return result;
    }

    protected Player getAnonymousPlayer(Context context) {
        Player anonymous = null;
        // The limit of 1 returns at most the first matching row; the result is null when no player
        // is marked anonymous.
        Cursor cursor = db.query(getTableName(), null, COLUMN_IS_ANONYMOUS + " = ?",
                new String[]{"1"}, null, null, null, "1");
        ArrayList<Player> playerList = (ArrayList<Player>) dataClassesFromCursor(cursor);
        cursor.close();
        if (playerList.size() != 0) {
            anonymous = playerList.get(0);
        }
        return anonymous;
    }

    protected Player getMe() {
        Player me = null;
        // If several players are flagged as me, the first row returned wins; null when none is.
        ArrayList<Player> playerList = getPlayers(COLUMN_IS_ME + " = ?",
                new String[]{"1"}, null);
        if (playerList.size() != 0) {
            me = playerList.get(0);
        }
        return me;
    }

    protected Player getPlayerByName(Player player, String name) {
        // Matches with Android's UNICODE collation. Null is returned both when nothing matches and
        // when several rows match, so a player comes back only for a unique name.
        Cursor cursor = db.query(getTableName(), null, COLUMN_NAME + "=? COLLATE UNICODE",
                new String[]{name}, null, null, null);
        if (!cursor.moveToFirst() || cursor.getCount() > 1) {
            cursor.close();
            return null;
        } else {
            ColumnIndexCache cache = new ColumnIndexCache(true);
            // fillData writes the first row into the caller's object, which is also the return
            // value.
            fillData(player, cursor, cache);
            cache.clear();
            cursor.close();
            return player;
        }
    }

    protected Player getPlayerByBggUser(Player player, String bggName) {
        // Unlike getPlayerByName, several matches are accepted and the first row wins.
        Cursor cursor = db.query(getTableName(), null, COLUMN_BGG_NAME + "=? COLLATE UNICODE",
                new String[]{bggName}, null, null, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            ColumnIndexCache cache = new ColumnIndexCache(true);
            fillData(player, cursor, cache);
            cache.clear();
            cursor.close();
            return player;
        }
    }

    protected ArrayList<Player> getDetailedPlayersWithTag(AppUtils.SortOption sortOption,
                                                          boolean reversed, Long tagId, Long gameId) {
        // Reversing flips both directions at once: the name order becomes descending while the
        // date and count sorts become ascending.
        String order = reversed ? "desc" : "asc";
        String reverseOrder = reversed ? "asc" : "desc";
        // For RECENT_PLAY, players without plays have a NULL last date. IFNULL maps it to 0 when
        // sorting newest first, and to this large value when reversed, so in both directions those
        // players sort after players who have played.
        String nullReplaceDate = reversed ? "4068144000000" : "0";

        String orderQuery = " order by " + COLUMN_NAME + " COLLATE UNICODE " + order;
        if (sortOption == AppUtils.SortOption.RECENT_PLAY) {
            // Equal last play dates fall back to the latest entry date, then to name.
            orderQuery = " order by IFNULL(" + QUERY_COLUMN_LAST_PLAY_DATE + ", " + nullReplaceDate + ") " + reverseOrder
                    + ", " + QUERY_COLUMN_ENTRY_DATE + " " + reverseOrder
                    + ", " + COLUMN_NAME + " COLLATE UNICODE " + order;
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            // Highest play count first by default; equal counts sort by name.
            orderQuery = " order by " + QUERY_COLUMN_PLAY_COUNT + " " + reverseOrder
                    + ", " + COLUMN_NAME + " COLLATE UNICODE " + order;
        }
        // Anonymous players are always excluded here. A gameId keeps only plays of that game, so
        // players with no such play drop out. The tag condition keeps only players linked to
        // tagId.
        String whereAppendix = " WHERE player." + COLUMN_IS_ANONYMOUS + " != 1";
        if (gameId != null) {
            whereAppendix += " AND play.fk_game_id=" + gameId;
        }
        whereAppendix += " AND tagLink.fk_tag_id=" + tagId;

        // The LEFT JOINs keep players without scores or plays. count(play.fk_game_id) skips NULLs,
        // so such players get 0. Grouping by player_id yields one row per player, with max dates
        // taken over that player's plays.
        String query = "SELECT player.*, max(play.play_date_time) as " + QUERY_COLUMN_LAST_PLAY_DATE
                + ", max(play.entry_date_time) as " + QUERY_COLUMN_ENTRY_DATE
                + ", count(play.fk_game_id) as " + QUERY_COLUMN_PLAY_COUNT
                + " FROM " + TABLE_NAME + " player "
                + " LEFT JOIN player_score"
                + " score ON player." + COLUMN_ID + "=score.fk_player_id"
                + " LEFT JOIN play"
                + " play ON score.fk_play_id=play.play_id"
                + " LEFT JOIN tag_links tagLink ON"
                + " tagLink.fk_player_id=player." + COLUMN_ID
                + whereAppendix + " group by " + COLUMN_ID + orderQuery;

        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Player> result = (ArrayList<Player>) dataClassesFromCursor(cursor);
        cursor.close();
        return result;
    }

    /**
     * Default view: anonymous players excluded and plays of all games counted.
     */
    protected ArrayList<Player> getDetailedPlayers(AppUtils.SortOption sortOption, boolean reversed) {
        return getDetailedPlayers(sortOption, reversed, false);
    }

    protected ArrayList<Player> getDetailedPlayers(AppUtils.SortOption sortOption, boolean reversed,
                                                   boolean includeAnonymous) {
        return getDetailedPlayers(sortOption, reversed, includeAnonymous, null);
    }

    /**
     * Counts only plays of one game; players without a play of it drop out of the result.
     */
    protected ArrayList<Player> getDetailedPlayers(Long gameId, AppUtils.SortOption sortOption,
                                                   boolean reversed) {
        return getDetailedPlayers(sortOption, reversed, false, gameId);
    }

    /**
     * Same query as getDetailedPlayersWithTag without the tag join; includeAnonymous removes the
     * anonymous filter.
     */
    protected ArrayList<Player> getDetailedPlayers(AppUtils.SortOption sortOption, boolean reversed,
                                                   boolean includeAnonymous, Long gameId) {
        String order = reversed ? "desc" : "asc";
        String reverseOrder = reversed ? "asc" : "desc";
        String nullReplaceDate = reversed ? "4068144000000" : "0";

        String orderQuery = " order by " + COLUMN_NAME + " COLLATE UNICODE " + order;
        if (sortOption == AppUtils.SortOption.RECENT_PLAY) {
            orderQuery = " order by IFNULL(" + QUERY_COLUMN_LAST_PLAY_DATE + ", " + nullReplaceDate + ") " + reverseOrder
                    + ", " + QUERY_COLUMN_ENTRY_DATE + " " + reverseOrder
                    + ", " + COLUMN_NAME + " COLLATE UNICODE " + order;
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            orderQuery = " order by " + QUERY_COLUMN_PLAY_COUNT + " " + reverseOrder
                    + ", " + COLUMN_NAME + " COLLATE UNICODE " + order;
        }
        String whereAppendix = " WHERE player." + COLUMN_IS_ANONYMOUS + " != 1";
        if (includeAnonymous) {
            whereAppendix = "";
        }
        // The game condition opens the WHERE clause when none is left, e.g. includeAnonymous with
        // gameId 5 gives " WHERE play.fk_game_id=5"; otherwise it is appended with AND.
        if (gameId != null) {
            if (whereAppendix.length() == 0) {
                whereAppendix += " WHERE ";
            } else {
                whereAppendix += " AND ";
            }
            whereAppendix += "play.fk_game_id=" + gameId;
        }
        String query = "SELECT player.*, max(play.play_date_time) as " + QUERY_COLUMN_LAST_PLAY_DATE
                + ", max(play.entry_date_time) as " + QUERY_COLUMN_ENTRY_DATE
                + ", count(play.fk_game_id) as " + QUERY_COLUMN_PLAY_COUNT
                + " FROM " + TABLE_NAME + " player "
                + " LEFT JOIN player_score"
                + " score ON player." + COLUMN_ID + "=score.fk_player_id"
                + " LEFT JOIN play"
                + " play ON score.fk_play_id=play.play_id"
                + whereAppendix + " group by " + COLUMN_ID + orderQuery;
        // All values are written into the SQL text, so the raw query takes no bound arguments.
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Player> result = (ArrayList<Player>) dataClassesFromCursor(cursor);
        cursor.close();
        return result;
    }

}
