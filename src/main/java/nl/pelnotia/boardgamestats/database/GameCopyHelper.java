/*
 * Maps board game copies to and from the game_copy SQLite table and builds the queries and filter
 * clauses used on it. Writes go through createContentValues, which turns a GameCopy into column
 * values with dates stored as whole seconds. Reads run a query, pass the cursor to the base
 * class's dataClassesFromCursor, and close it; createDataClassInstance and fillData supply and
 * fill one GameCopy per row. The column-name getters give the shared base class the id, uuid and
 * timestamp columns. The static filter builders return EXISTS subqueries that link copies to the
 * outer game row through fk_game_id, so they only work inside a query on the game table.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;

public class GameCopyHelper extends DataHelper {

    private static final String COLUMN_ID = "game_copy_id";
    /**
     * Unlike most columns, this one, the modification time, the game foreign key and the table
     * name are package-private, so other helpers in this package can use them in their own
     * queries.
     */
    static final String COLUMN_BGG_COLLECTION_ID = "bgg_collection_id";
    private static final String COLUMN_STATUS_OWNED = "status_owned";
    private static final String COLUMN_STATUS_WISHLIST = "status_wishist";
    private static final String COLUMN_STATUS_WANT_TO_PLAY = "status_want_to_play";
    private static final String COLUMN_STATUS_WANT_IN_TRADE = "status_want_in_trade";
    private static final String COLUMN_STATUS_FOR_TRADE = "status_for_trade";
    private static final String COLUMN_STATUS_PREVIOUSLY_OWNED = "status_previously_owned";
    private static final String COLUMN_STATUS_PREORDERED = "status_preordered";
    private static final String COLUMN_STATUS_WANT_TO_BUY = "status_want_to_buy";
    private static final String COLUMN_WISHLIST_STATUS = "wishlist_status";
    private static final String COLUMN_VERSION_NAME = "version_name";
    private static final String COLUMN_BGG_VERSION_ID = "bgg_version_id";
    private static final String COLUMN_META_DATA = "meta_data";
    private static final String COLUMN_BGG_USER_NAME = "bgg_user_name";
    private static final String COLUMN_GAME_NAME = "game_name";
    private static final String COLUMN_YEAR_PUBLISHED = "year_published";
    private static final String COLUMN_IMAGE_URL = "image_url";
    private static final String COLUMN_THUMB_URL = "thumb_url";
    private static final String COLUMN_UUID = "uuid";
    static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
    static final String COLUMN_FK_GAME_ID = "fk_game_id";
    /**
     * The game table and its key are named here for the foreign key and for the correlated
     * subqueries built by the filter methods.
     */
    private static final String GAME_TABLE_NAME = "game";
    private static final String GAME_COLUMN_ID = "game_id";
    static final String TABLE_NAME = "game_copy";

    protected GameCopyHelper(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void createTable() {
        // The eight status flags default to 0, so a row inserted without them counts as having no
        // status. Inserting a row without a uuid fails because of NOT NULL. Both timestamps hold
        // seconds, matching what createContentValues writes.
        String qry = "create table " + getTableName() + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_BGG_COLLECTION_ID + " INTEGER, "
                + COLUMN_STATUS_OWNED + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_WISHLIST + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_WANT_TO_PLAY + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_WANT_IN_TRADE + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_FOR_TRADE + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_PREVIOUSLY_OWNED + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_PREORDERED + " INTEGER DEFAULT 0, "
                + COLUMN_STATUS_WANT_TO_BUY + " INTEGER DEFAULT 0, "
                + COLUMN_WISHLIST_STATUS + " INTEGER, "
                + COLUMN_VERSION_NAME + " TEXT, "
                + COLUMN_BGG_VERSION_ID + " INTEGER, "
                + COLUMN_META_DATA + " TEXT, "
                + COLUMN_BGG_USER_NAME + " TEXT, "
                + COLUMN_GAME_NAME + " TEXT, "
                + COLUMN_YEAR_PUBLISHED + " INTEGER, "
                + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_THUMB_URL + " TEXT, "
                + COLUMN_UUID + " TEXT NOT NULL, "
                + COLUMN_MODIFICATION_DATE_TIME + " INTEGER, "
                + COLUMN_LAST_CLOUD_SYNC + " INTEGER, "
                + COLUMN_FK_GAME_ID + " INTEGER, "
                + "FOREIGN KEY(" + COLUMN_FK_GAME_ID + ") REFERENCES " + GAME_TABLE_NAME + "(" + GAME_COLUMN_ID + ")"
                + " );";

        db.execSQL(qry);
    }

    /**
     * Must run after createTable, because the index is built on that table. It covers fk_game_id,
     * the column that getGameCopiesForGame and the filter subqueries look up.
     */
    protected void createIndexes() {
        String qry = "CREATE INDEX copy_game_id_idx ON " + getTableName() + "(" + COLUMN_FK_GAME_ID + ");";
        db.execSQL(qry);
    }

    @Override
    protected ContentValues createContentValues(DataClass dataClassItem) {
        // Passing any other DataClass throws ClassCastException. The id column is never put in
        // these values.
        GameCopy gameCopy = (GameCopy) dataClassItem;
        ContentValues values = new ContentValues();

        values.put(COLUMN_BGG_COLLECTION_ID, gameCopy.getBggCollectionId());
        values.put(COLUMN_STATUS_OWNED, gameCopy.getStatusOwned());
        values.put(COLUMN_STATUS_WISHLIST, gameCopy.getStatusWishlist());
        values.put(COLUMN_STATUS_WANT_TO_PLAY, gameCopy.getStatusWantToPlay());
        values.put(COLUMN_STATUS_WANT_IN_TRADE, gameCopy.getStatusWantInTrade());
        values.put(COLUMN_STATUS_FOR_TRADE, gameCopy.getStatusForTrade());
        values.put(COLUMN_STATUS_PREVIOUSLY_OWNED, gameCopy.getStatusPreviouslyOwned());
        values.put(COLUMN_STATUS_PREORDERED, gameCopy.getStatusPreordered());
        values.put(COLUMN_STATUS_WANT_TO_BUY, gameCopy.getStatusWantToBuy());
        values.put(COLUMN_WISHLIST_STATUS, gameCopy.getWishlistStatus());
        values.put(COLUMN_VERSION_NAME, gameCopy.getVersionName());
        values.put(COLUMN_BGG_VERSION_ID, gameCopy.getBggVersionId());
        values.put(COLUMN_META_DATA, gameCopy.getMetaData());
        values.put(COLUMN_BGG_USER_NAME, gameCopy.getBggUserName());
        values.put(COLUMN_GAME_NAME, gameCopy.getGameName());
        values.put(COLUMN_YEAR_PUBLISHED, gameCopy.getYearPublished());
        values.put(COLUMN_IMAGE_URL, gameCopy.getImageUrl());
        values.put(COLUMN_THUMB_URL, gameCopy.getThumbUrl());
        values.put(COLUMN_UUID, gameCopy.getUuid());
        // Milliseconds are cut down to whole seconds, so 90,500 ms is stored as 90 and reads back
        // as 90,000 ms. A null date is stored as SQL NULL.
        values.put(COLUMN_MODIFICATION_DATE_TIME, gameCopy.getModificationDateTime() == null ? null : gameCopy.getModificationDateTime().getTime() / 1000);
        values.put(COLUMN_LAST_CLOUD_SYNC, gameCopy.getLastCloudSync() == null ? null : gameCopy.getLastCloudSync().getTime() / 1000);

        // Side effect: a copy that has a Game object but no game id gets its id filled in from
        // that object before saving.
        if (gameCopy.getGameId() == null && gameCopy.getGame() != null)
            gameCopy.setGameId(gameCopy.getGame().getId());

        // With no game id the key is left out of the values, so the column is not written at all
        // rather than set to NULL.
        if (gameCopy.getGameId() != null)
            values.put(COLUMN_FK_GAME_ID, gameCopy.getGameId());

        return values;
    }

    /**
     * Selection, args and order go straight to SQLiteDatabase.query, and a null selection returns
     * every row. The cast requires the base class to return an ArrayList.
     */
    protected ArrayList<GameCopy> getGameCopies(String selection, String[] args, String orderBy) {
        Cursor cursorGames = this.db.query(getTableName(), null, selection, args, null, null, orderBy);

        ArrayList<GameCopy> gameCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursorGames);

        cursorGames.close();

        return gameCopies;
    }

    /**
     * Returns copies imported from another BGG user. The NOCASE collation makes "Alice" and
     * "alice" count as the same name, so those rows are excluded. NULL names fail the != test and
     * empty names are excluded explicitly. The collection id must be set and non-zero.
     */
    protected List<GameCopy> getGameCopiesWithCollectionIdAndNotBggUserName(String bggUserName) {
        String[] selectionArgs = new String[]{bggUserName};
        Cursor cursorGames = this.db.query(getTableName(), null,
                COLUMN_BGG_USER_NAME + "!=? COLLATE NOCASE AND "
                        + COLUMN_BGG_USER_NAME + " != ''"
                        + " AND "
                        + COLUMN_BGG_COLLECTION_ID + " IS NOT NULL "
                        + " AND "
                        + COLUMN_BGG_COLLECTION_ID + "!=0",
                selectionArgs, null, null, null);
        ArrayList<GameCopy> gameCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursorGames);
        cursorGames.close();

        return gameCopies;
    }

    /**
     * In this table a zero collection id counts as no id, the same as NULL.
     */
    protected List<GameCopy> getGameCopiesWithCollectionId() {
        Cursor cursorGames = this.db.query(getTableName(), null,
                COLUMN_BGG_COLLECTION_ID + " IS NOT NULL "
                        + " AND "
                        + COLUMN_BGG_COLLECTION_ID + "!=0",
                null, null, null, null);
        ArrayList<GameCopy> gameCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursorGames);
        cursorGames.close();

        return gameCopies;
    }

    /**
     * Returns collection ids, not copy ids, that occur on more than one row. For example, rows
     * with collection ids 5, 5, 7 and 0 give [5]; 0 is filtered out before grouping.
     */
    protected List<Long> getCollectionIdsWithDuplicateGameCopies() {
        String query = "SELECT " + COLUMN_BGG_COLLECTION_ID + ", COUNT(*) groupCount"
                + " FROM " + getTableName()
                + " WHERE " + COLUMN_BGG_COLLECTION_ID + " IS NOT NULL AND " + COLUMN_BGG_COLLECTION_ID + "!=0 "
                + " GROUP BY " + COLUMN_BGG_COLLECTION_ID + " HAVING groupCount > 1";

        Cursor cursor = db.rawQuery(query, null);

        ArrayList<Long> gameCopyIds = new ArrayList<>();

        while (cursor.moveToNext()) {
            gameCopyIds.add(cursor.getLong(0));
        }

        cursor.close();
        return gameCopyIds;
    }

    protected List<GameCopy> getGameCopiesByCollectionId(Long collectionId) {
        // The id is bound as text. The column's INTEGER affinity makes "42" compare equal to 42.
        String[] selectionArgs = new String[]{collectionId + ""};
        Cursor cursorGames = this.db.query(getTableName(), null, COLUMN_BGG_COLLECTION_ID + "=?", selectionArgs, null, null, null);
        ArrayList<GameCopy> gameCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursorGames);
        cursorGames.close();

        return gameCopies;
    }

    protected ArrayList<GameCopy> getGameCopiesForGame(Game game) {
        // Get game copies of this game from the database
        String[] whereArgs = new String[]{game.getId() + ""};
        Cursor cursor = db.query(getTableName(), null, COLUMN_FK_GAME_ID + "=?", whereArgs, null, null, null);
        ArrayList<GameCopy> ownedCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursor);
        cursor.close();

        // Set the lazy game object in the copy instances
        for (GameCopy copy : ownedCopies) {
            // Each returned copy points at the Game instance the caller passed in.
            copy.lazyGame = game;
        }

        return ownedCopies;
    }

    /**
     * With the flag true, only copies that have no collection id (NULL or 0) and at least one
     * status flag set are returned. For example, a copy with owned=1 and collection id 0 is
     * included, and the same copy with collection id 12 is not. With the flag false, only the
     * status test applies.
     */
    protected ArrayList<GameCopy> getGameCopiesHavingStatus(boolean limitToCopiesWithoutCollectionId) {
        // Only games with status in collection
        String whereClause = (limitToCopiesWithoutCollectionId ? "(" + COLUMN_BGG_COLLECTION_ID + " IS NULL OR " + COLUMN_BGG_COLLECTION_ID + "=0) AND " : "")
                + "(" + COLUMN_STATUS_OWNED + "=1 OR " +
                COLUMN_STATUS_WISHLIST + "=1 OR " +
                COLUMN_STATUS_WANT_TO_PLAY + "=1 OR " +
                COLUMN_STATUS_WANT_IN_TRADE + "=1 OR " +
                COLUMN_STATUS_FOR_TRADE + "=1 OR " +
                COLUMN_STATUS_PREVIOUSLY_OWNED + "=1 OR " +
                COLUMN_STATUS_PREORDERED + "=1 OR " +
                COLUMN_STATUS_WANT_TO_BUY + "=1" +
                ") ";

        Cursor cursor = db.query(getTableName(), null, whereClause, null,
                null, null, null);

        ArrayList<GameCopy> returnCopies = (ArrayList<GameCopy>) dataClassesFromCursor(cursor);
        cursor.close();

        return returnCopies;
    }

    protected int getNumberOfGameCopies() {
        String query = "SELECT COUNT(*) FROM " + getTableName();

        Cursor cursor = db.rawQuery(query, null);

        int numberOfCopies = 0;
        if (cursor.moveToNext()) {
            numberOfCopies = cursor.getInt(0);
        }

        cursor.close();
        return numberOfCopies;
    }

    protected int getNumberOfGameCopiesWithBggUserName(String bggUserName) {
        // A null user name leaves out the WHERE clause, so the method then counts every copy, just
        // like getNumberOfGameCopies.
        String query = "SELECT COUNT(*) FROM " + getTableName();
        String[] selectionArgs = null;

        if (bggUserName != null) {
            query += " WHERE " + COLUMN_BGG_USER_NAME + "=? COLLATE NOCASE ";
            selectionArgs = new String[]{bggUserName};
        }

        Cursor cursor = db.rawQuery(query, selectionArgs);

        int numberOfCopies = 0;
        if (cursor.moveToNext()) {
            numberOfCopies = cursor.getInt(0);
        }

        cursor.close();
        return numberOfCopies;
    }

    /**
     * Adds " OR " only when the builder already holds text, so "a" followed by "b" becomes "a OR
     * b" with no leading separator.
     */
    private static void appendWithOptionalOr(StringBuilder stringBuilder, String addText){
        if(stringBuilder.length() > 0){
            stringBuilder.append(" OR ");
        }

        stringBuilder.append(addText);
    }

    /**
     * Joins the chosen statuses with OR inside a correlated EXISTS over copies of the outer game
     * row. Returns null when no status is chosen, so callers must handle a missing clause.
     */
    private static String filterWhereClauseForStatus(CollectionStatus filterStatus, boolean exclude, List<Integer> wishlistStatuses){
        StringBuilder andPart = new StringBuilder();
        if(filterStatus.hasStatusOwned())
            appendWithOptionalOr(andPart, COLUMN_STATUS_OWNED + "=1");
        if(filterStatus.hasStatusWishlist()){
            // With no wishlist statuses given, any copy with the wishlist flag matches, whatever
            // its wishlist_status.
            if(wishlistStatuses == null || wishlistStatuses.size() <= 0){
                appendWithOptionalOr(andPart, COLUMN_STATUS_WISHLIST + "=1");
            }
            else{
                StringBuilder subBuilder = new StringBuilder();
                // For statuses [1, 3] this builds "1,3", so the term matches wishlist copies whose
                // wishlist_status is IN (1,3).
                for(int wishlistStatus : wishlistStatuses){

                    if(subBuilder.length() > 0)
                        subBuilder.append(",");

                    subBuilder.append(wishlistStatus + "");
                }

                String postfix = " AND " + COLUMN_WISHLIST_STATUS + " IN (" + subBuilder + "))";
                appendWithOptionalOr(andPart, "(" + COLUMN_STATUS_WISHLIST + "=1" + postfix);
            }
        }
        if(filterStatus.hasStatusWantToPlay())
            appendWithOptionalOr(andPart, COLUMN_STATUS_WANT_TO_PLAY + "=1");
        if(filterStatus.hasStatusWantToBuy())
            appendWithOptionalOr(andPart, COLUMN_STATUS_WANT_TO_BUY + "=1");
        if(filterStatus.hasStatusPreordered())
            appendWithOptionalOr(andPart, COLUMN_STATUS_PREORDERED + "=1");
        if(filterStatus.hasStatusWantInTrade())
            appendWithOptionalOr(andPart, COLUMN_STATUS_WANT_IN_TRADE + "=1");
        if(filterStatus.hasStatusForTrade())
            appendWithOptionalOr(andPart, COLUMN_STATUS_FOR_TRADE + "=1");
        if(filterStatus.hasStatusPreviouslyOwned())
            appendWithOptionalOr(andPart, COLUMN_STATUS_PREVIOUSLY_OWNED + "=1");

        if(andPart.length() == 0) return null;

        // The inner parentheses are needed: without them "fk = id AND a OR b" would let b match
        // copies of any game. With exclude the clause becomes NOT EXISTS, meaning no copy of the
        // game has any chosen status. For example, owned alone gives " EXISTS (SELECT 1 FROM
        // game_copy WHERE fk_game_id = game.game_id AND (status_owned=1)) ".
        return (exclude ? " NOT" : "") +
                " EXISTS"
                + " (SELECT 1 FROM " + TABLE_NAME +
                " WHERE " + COLUMN_FK_GAME_ID + " = " + GAME_TABLE_NAME + "." + GAME_COLUMN_ID +
                " AND ("
                + andPart +")) ";
    }

    /**
     * The rule is passed where a CollectionStatus is expected, so its chosen statuses drive the
     * base clause. The result may be null when the rule chooses no status and does not ask for
     * copies without status.
     */
    public static String filterWhereClauseForRule(FilterRuleCollection rule, boolean exclude, List<Integer> wishlistStatuses){
        String baseClause = filterWhereClauseForStatus(rule, exclude, wishlistStatuses);

        // Extends the base clause so that games with no status at all also count.
        if(rule.hasNoStatus()){
            // Setting all eight flags makes this inner clause test for a copy with any status.
            String allStatus = filterWhereClauseForStatus(new CollectionStatus()
                    .statusOwned(true)
                    .statusWishlist(true)
                    .statusWantToPlay(true)
                    .statusWantToBuy(true)
                    .statusPreordered(true)
                    .statusWantInTrade(true)
                    .statusForTrade(true)
                    .statusPreviouslyOwned(true)
                    .wishlistStatus(CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistUndefined)), !exclude, null);

            // With exclude false this reads "a copy has a chosen status OR no copy has any
            // status". With exclude true it reads "no copy has a chosen status AND some copy has a
            // status". The inner call passes null wishlist statuses, so any wishlist flag counts
            // there. A rule with no chosen status has a null base clause, so OR leaves the
            // second part alone.
            return "(" + baseClause + (exclude && baseClause != null ? " AND " : " OR ") + allStatus + ")";
        }

        return baseClause;
    }

    /**
     * Supplies the empty GameCopy that fillData fills for each cursor row.
     */
    @Override
    protected DataClass createDataClassInstance() {
        return new GameCopy();
    }

    /**
     * These getters let the base class reach the id, uuid and timestamp columns of this table
     * without knowing its names.
     */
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
    protected void fillData(DataClass newGame, Cursor cursor, ColumnIndexCache cache) {
        GameCopy gameCopy = (GameCopy) newGame;

        gameCopy.setId(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_ID)));
        // Nullable ids are checked with isNull first, so a missing collection id, version id or
        // game id comes back as null rather than a number.
        gameCopy.setBggCollectionId(cursor.isNull(cache.getColumnIndex(cursor, COLUMN_BGG_COLLECTION_ID)) ? null : cursor.getLong(cache.getColumnIndex(cursor, COLUMN_BGG_COLLECTION_ID)));
        // Each flag is true only when the stored value is exactly 1.
        gameCopy.setStatusOwned(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_OWNED)) == 1);
        gameCopy.setStatusWishlist(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_WISHLIST)) == 1);
        gameCopy.setStatusWantToPlay(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_WANT_TO_PLAY)) == 1);
        gameCopy.setStatusWantInTrade(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_WANT_IN_TRADE)) == 1);
        gameCopy.setStatusForTrade(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_FOR_TRADE)) == 1);
        gameCopy.setStatusPreviouslyOwned(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_PREVIOUSLY_OWNED)) == 1);
        gameCopy.setStatusPreordered(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_PREORDERED)) == 1);
        gameCopy.setStatusWantToBuy(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_STATUS_WANT_TO_BUY)) == 1);
        gameCopy.setWishlistStatus(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_WISHLIST_STATUS)));
        gameCopy.setVersionName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_VERSION_NAME)));
        gameCopy.setBggVersionId(cursor.isNull(cache.getColumnIndex(cursor, COLUMN_BGG_VERSION_ID)) ? null : cursor.getInt(cache.getColumnIndex(cursor, COLUMN_BGG_VERSION_ID)));
        gameCopy.setMetaData(cursor.getString(cache.getColumnIndex(cursor, COLUMN_META_DATA)));
        gameCopy.setBggUserName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_BGG_USER_NAME)));
        gameCopy.setGameName(cursor.getString(cache.getColumnIndex(cursor, COLUMN_GAME_NAME)));
        gameCopy.setYearPublished(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_YEAR_PUBLISHED)));
        gameCopy.setImageUrl(cursor.getString(cache.getColumnIndex(cursor, COLUMN_IMAGE_URL)));
        gameCopy.setThumbUrl(cursor.getString(cache.getColumnIndex(cursor, COLUMN_THUMB_URL)));
        gameCopy.setUuid(cursor.getString(cache.getColumnIndex(cursor, COLUMN_UUID)));
        // The L makes the multiplication happen in long arithmetic, so 90 seconds becomes 90,000
        // ms without int overflow for large second counts.
        gameCopy.setModificationDateTime(new Date(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000L));
        gameCopy.setLastCloudSync(new Date(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000L));
        gameCopy.setGameId(cursor.isNull(cache.getColumnIndex(cursor, COLUMN_FK_GAME_ID)) ? null : cursor.getLong(cache.getColumnIndex(cursor, COLUMN_FK_GAME_ID)));
    }

    /**
     * Gives callers the name of the foreign key column to the game table.
     */
    protected String getColumnFkGameId() {
        return COLUMN_FK_GAME_ID;
    }
}
