/*
 * Maps Challenge objects to a challenge table and a challenge_game link table, filling in the
 * table and column hooks of DataHelper. createTable builds both tables and their indexes.
 * createContentValues and fillData convert a Challenge to and from a row, with dates stored as
 * whole seconds. Game links load separately through fillGames, because fillData leaves games null.
 * Creating rewrites the links after the parent row, deleting removes them before it, and updating
 * replaces them only when the challenge holds a games list.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

public class ChallengeHelper extends DataHelper {

    protected ChallengeHelper(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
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
    protected void createTable() {
        // Booleans are INTEGER 0/1 defaulting to 0, dates are INTEGER seconds, and the uuid lists
        // and metadata are free TEXT.
        db.execSQL("create table " + TABLE_NAME + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_UUID + " TEXT NOT NULL, "
                + COLUMN_TYPE + " INTEGER, "
                + COLUMN_VALUE1 + " INTEGER, "
                + COLUMN_VALUE2 + " INTEGER, "
                + COLUMN_START_DATE + " INTEGER, "
                + COLUMN_END_DATE + " INTEGER, "
                + COLUMN_AUTOFILL + " INTEGER DEFAULT 0, "
                + COLUMN_HARDCORE + " INTEGER DEFAULT 0, "
                + COLUMN_COMPLETED + " INTEGER DEFAULT 0, "
                + COLUMN_EXCLUDED_PLAY_UUIDS + " TEXT, "
                + COLUMN_PLAYER_UUIDS + " TEXT, "
                + COLUMN_MODIFICATION_DATE_TIME + " INTEGER, "
                + COLUMN_LAST_CLOUD_SYNC + " INTEGER, "
                + COLUMN_META_DATA + " TEXT "
                + ");"
        );

        // The link table is created before the indexes because the indexes are built on its
        // columns.
        createChallengeGameTable();
        createIndexes();
    }

    protected void createChallengeGameTable() {
        // Each row links one challenge to one game, and dont_include marks whether the game is
        // counted for the challenge or excluded from it.
        db.execSQL("create table " + CHALLENGE_GAME_TABLE_NAME + "("
                + CHALLENGE_GAME_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CHALLENGE_GAME_COLUMN_DONT_INCLUDE + " INTEGER DEFAULT 0, "
                + CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + " INTEGER, "
                + CHALLENGE_GAME_COLUMN_FK_GAME_ID + " INTEGER, "
                + "FOREIGN KEY(" + CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + ") REFERENCES " + TABLE_NAME + "(" + COLUMN_ID + "), "
                + "FOREIGN KEY(" + CHALLENGE_GAME_COLUMN_FK_GAME_ID + ") REFERENCES " + GAME_TABLE_NAME + "(" + GAME_COLUMN_ID + ") "
                + ");"
        );
    }

    protected void createIndexes() {
        // Index names derive from the table name, for example challenge_game_challenge_id_idx, so
        // a second call on the same database fails because the names already exist.
        db.execSQL("CREATE INDEX " + CHALLENGE_GAME_TABLE_NAME + "_challenge_id_idx ON " + CHALLENGE_GAME_TABLE_NAME + "(" + CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + ");");
        // The game index serves the join in getChallengesForGameId, while the challenge index
        // serves fillGames and deleteChallengeGames.
        db.execSQL("CREATE INDEX " + CHALLENGE_GAME_TABLE_NAME + "_game_id_idx ON " + CHALLENGE_GAME_TABLE_NAME + "(" + CHALLENGE_GAME_COLUMN_FK_GAME_ID + ");");
    }

    @Override
    protected ContentValues createContentValues(DataClass dataObject) {
        Challenge challenge = (Challenge) dataObject;
        ContentValues values = new ContentValues();

        values.put(COLUMN_NAME, challenge.getName());
        values.put(COLUMN_TYPE, challenge.getType());
        values.put(COLUMN_VALUE1, challenge.getValue1());
        values.put(COLUMN_VALUE2, challenge.getValue2());
        // Milliseconds are divided down to seconds, so sub-second precision is lost: 90,500 ms is
        // stored as 90.
        values.put(COLUMN_START_DATE, challenge.getStartDate() == null ? null : challenge.getStartDate().getTime() / 1000);
        values.put(COLUMN_END_DATE, challenge.getEndDate() == null ? null : challenge.getEndDate().getTime() / 1000);
        values.put(COLUMN_AUTOFILL, challenge.getAutofill());
        values.put(COLUMN_HARDCORE, challenge.getHardcore());
        values.put(COLUMN_COMPLETED, challenge.getCompleted());
        values.put(COLUMN_EXCLUDED_PLAY_UUIDS, challenge.getExcludedPlayUuids());
        values.put(COLUMN_PLAYER_UUIDS, challenge.getPlayerUuids());
        values.put(COLUMN_META_DATA, challenge.getMetaData());

        values.put(COLUMN_UUID, challenge.getUuid());
        values.put(COLUMN_MODIFICATION_DATE_TIME, challenge.getModificationDateTime() == null ? null : challenge.getModificationDateTime().getTime() / 1000);
        values.put(COLUMN_LAST_CLOUD_SYNC, challenge.getLastCloudSync() == null ? null : challenge.getLastCloudSync().getTime() / 1000);

        return values;
    }

    @Override
    protected void fillData(DataClass dataObject, Cursor cursor, ColumnIndexCache columnIndexCache) {
        // Each column index is looked up through the shared cache, so repeated rows of one cursor
        // reuse the same positions.
        Challenge challenge = (Challenge) dataObject;

        challenge.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_ID)));
        challenge.setName(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_NAME)));
        challenge.setType(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_TYPE)));
        challenge.setValue1(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_VALUE1)));
        challenge.setValue2(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_VALUE2)));
        challenge.setAutofill(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_AUTOFILL)) == 1);
        challenge.setHardcore(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_HARDCORE)) == 1);
        challenge.setCompleted(cursor.getInt(columnIndexCache.getColumnIndex(cursor, COLUMN_COMPLETED)) == 1);

        long
                startDate = cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_START_DATE)),
                endDate = cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_END_DATE))
        ;
        // A stored 0 counts as no date and leaves the field unset, to be defaulted below.
        if (startDate != 0) challenge.setStartDate(new Date(startDate * 1000));
        if (endDate != 0) challenge.setEndDate(new Date(endDate * 1000));

        challenge.setExcludedPlayUuids(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_EXCLUDED_PLAY_UUIDS)));
        challenge.setPlayerUuids(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_PLAYER_UUIDS)));
        challenge.setMetaData(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_META_DATA)));

        challenge.setUuid(cursor.getString(columnIndexCache.getColumnIndex(cursor, COLUMN_UUID)));
        // Unlike the start and end dates, no 0 check is made here, so a 0 value becomes a Date at
        // epoch 0 rather than null.
        challenge.setModificationDateTime(new Date(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000));
        challenge.setLastCloudSync(new Date(cursor.getLong(columnIndexCache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000));

        // Unset bounds are widened to Challenge.earliestDate and latestDate, so a loaded challenge
        // always carries both dates.
        if (challenge.getStartDate() == null) challenge.setStartDate(Challenge.earliestDate());
        if (challenge.getEndDate() == null) challenge.setEndDate(Challenge.latestDate());

        // Games are left null so that updateObject, which checks challenge.games, keeps the stored
        // links unless fillGames or a caller supplied a list.
        challenge.setGames(null);
    }

    @Override
    protected DataClass createDataClassInstance() {
        return new Challenge();
    }

    /**
     * The challenge foreign key is added by the caller, because this method only covers the game
     * side of the link.
     */
    private ContentValues createChallengeGameContentValues(Challenge.ChallengeGame challengeGame) {
        ContentValues values = new ContentValues();

        values.put(CHALLENGE_GAME_COLUMN_DONT_INCLUDE, challengeGame.getDontInclude());

        // A missing gameId is taken from the attached game and written back onto the ChallengeGame
        // itself.
        if ((challengeGame.getGameId() == null) && (challengeGame.getGame() != null)) {
            challengeGame.setGameId(challengeGame.getGame().getId());
        }

        // If no id is found, fk_game_id is left out and the column stays NULL, and
        // createChallengeGame later skips such rows when it reads their game id as 0.
        if (challengeGame.getGameId() != null) values.put(CHALLENGE_GAME_COLUMN_FK_GAME_ID, challengeGame.getGameId());

        return values;
    }

    private void createChallengeGames(DataClass dataObject) {
        Challenge challenge = (Challenge) dataObject;

        // One row is inserted per entry of getGames, each tied to the challenge's current id.
        for (Challenge.ChallengeGame challengeGame : challenge.getGames()) {
            ContentValues values = createChallengeGameContentValues(challengeGame);
            values.put(CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID, dataObject.getId());

            db.insert(CHALLENGE_GAME_TABLE_NAME, "N/A", values);
        }
    }

    /**
     * Replaces the challenge's games with a fresh list built from its link rows. Rows without a
     * game id are dropped, and the cursor is closed even when reading fails.
     */
    protected void fillGames(Challenge challenge) {
        ArrayList<Challenge.ChallengeGame> games = new ArrayList<>();

        String[] args = new String[]{challenge.getId() + ""};

        Cursor cursor = null;
        try {
            cursor = db.query(
                    CHALLENGE_GAME_TABLE_NAME,
                    null,
                    CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + "=?",
                    args,
                    null,
                    null,
                    null,
                    null
            );

            ColumnIndexCache columnIndexCache = new ColumnIndexCache();

            while(cursor.moveToNext()) {
                Challenge.ChallengeGame game = createChallengeGame(challenge, cursor, columnIndexCache);
                if (game != null) games.add(game);
            }

            columnIndexCache.clear();
            challenge.setGames(games);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns null when the game id reads as 0, so fillGames skips that row. Otherwise it builds
     * the game through the challenge and links it back to it.
     */
    protected Challenge.ChallengeGame createChallengeGame(Challenge challenge, Cursor cursor, ColumnIndexCache columnIndexCache) {
        long gameId = cursor.getLong(columnIndexCache.getColumnIndex(cursor, CHALLENGE_GAME_COLUMN_FK_GAME_ID));
        if (gameId == 0L) return null;

        Challenge.ChallengeGame game = challenge.createGameInstance();
        game.setDontInclude(cursor.getInt(columnIndexCache.getColumnIndex(cursor, CHALLENGE_GAME_COLUMN_DONT_INCLUDE)) == 1);
        game.setGameId(gameId);
        game.setChallenge(challenge);

        return game;
    }

    private void deleteChallengeGames(DataClass dataObject) {
        // All link rows of the challenge are removed, matched by its id.
        db.delete(CHALLENGE_GAME_TABLE_NAME, CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + "=?", new String[]{dataObject.getId() + ""});
    }

    @Override
    protected void createObject(DataClass dataObject) {
        // The parent insert runs first, so the link rows are written with the id the object holds
        // after it.
        super.createObject(dataObject);
        createChallengeGames(dataObject);
    }

    @Override
    protected DeletedObject deleteObject(DataClass dataObject, Date deletedDate, String deletedByUuid) {
        // Link rows reference the challenge id, so they are removed before the parent row they
        // point to.
        deleteChallengeGames(dataObject);
        return super.deleteObject(dataObject, deletedDate, deletedByUuid);
    }

    @Override
    protected void updateObject(DataClass dataObject) {
        super.updateObject(dataObject);

        Challenge challenge = (Challenge) dataObject;
        // A null list means the games were never loaded, so the existing links are left untouched.
        // A non-null list, even an empty one, fully replaces them.
        if (challenge.games != null) {
            deleteChallengeGames(dataObject);
            createChallengeGames(dataObject);
        }
    }

    protected ArrayList<Challenge> getAllChallenges() {
        // End date sorts first, then start date, then name, all ascending.
        return getChallenges(null, null, COLUMN_END_DATE + " ASC, " + COLUMN_START_DATE + " ASC, " + COLUMN_NAME);
    }

    /**
     * A challenge is active when it has started by the given moment and ended no more than one day
     * (86,400 s) before it. For a moment of 100,000 s, start must be at most 100,000 and end at
     * least 13,600. Rows with a NULL start or end fail these SQL comparisons and are left out.
     */
    protected ArrayList<Challenge> getActiveChallenges(final Date date) {
        return getChallenges(
                COLUMN_START_DATE + "<=? AND " + COLUMN_END_DATE +">=? ",
                new String[]{
                        (date.getTime() / 1000) + "",
                        ((date.getTime() / 1000) - (60*60*24)) + "",
                },
                null
        );
    }

    /**
     * This uses the same one-day window as getActiveChallenges, but keeps only challenges with
     * autofill set or a type of 2 or 4.
     */
    protected ArrayList<Challenge> getActiveChallengesWithAutofill(final Date date) {
        return getChallenges(
                COLUMN_START_DATE + "<=? AND " + COLUMN_END_DATE +">=? AND (" + COLUMN_AUTOFILL + "=1 OR " + COLUMN_TYPE + "=? OR " + COLUMN_TYPE + "=?) ",
                new String[]{
                        (date.getTime() / 1000) + "",
                        ((date.getTime() / 1000) - (60*60*24)) + "",
                        "2",
                        "4",
                },
                null
        );
    }

    protected ArrayList<Challenge> getChallenges(String whereClause, String[] whereArgs, String orderBy) {
        Cursor cursor = db.query(getTableName(), null, whereClause, whereArgs, null, null, orderBy);

        // The cast assumes dataClassesFromCursor returns an ArrayList of Challenge built through
        // createDataClassInstance.
        ArrayList<Challenge> challenges = (ArrayList<Challenge>) dataClassesFromCursor(cursor);
        cursor.close();

        return challenges;
    }

    protected ArrayList<Challenge> getChallengesForGameId(Long gameId) {
        return getChallengesForGameId(gameId, true);
    }

    protected ArrayList<Challenge> getChallengesWithExcludedGameId(Long gameId) {
        return getChallengesForGameId(gameId, false);
    }

    /**
     * include selects links with dont_include 0, and false selects those with dont_include 1. A
     * challenge is returned once per matching link row, so two links to the same game would list
     * it twice.
     */
    private ArrayList<Challenge> getChallengesForGameId(Long gameId, boolean include) {
        String
                query = "SELECT challenge.* FROM "
                        + getTableName() + " challenge "
                        + "INNER JOIN " + CHALLENGE_GAME_TABLE_NAME + " cgame ON challenge." + getColumnId() + "=cgame." + CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID + " "
                        + "WHERE cgame." + CHALLENGE_GAME_COLUMN_FK_GAME_ID + "=? "
                        + "AND cgame." + CHALLENGE_GAME_COLUMN_DONT_INCLUDE + "=" + (include ? "0" : "1") + " ",
                args[] = new String[]{gameId + ""}
        ;

        Cursor cursor = db.rawQuery(query, args);

        ArrayList<Challenge> challenges = (ArrayList<Challenge>) dataClassesFromCursor(cursor);
        cursor.close();

        return challenges;
    }

    private static final String TABLE_NAME = "challenge";
    private static final String GAME_TABLE_NAME = "game";

    private static final String COLUMN_ID = "challenge_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";

    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";

    /**
     * The link table and foreign key names are package-visible rather than private, so other
     * classes in this package can refer to them.
     */
    static final String CHALLENGE_GAME_TABLE_NAME = "challenge_game";

    private static final String CHALLENGE_GAME_COLUMN_ID = "challenge_game_id";
    static final String CHALLENGE_GAME_COLUMN_FK_CHALLENGE_ID = "fk_challenge_id";
    static final String CHALLENGE_GAME_COLUMN_FK_GAME_ID = "fk_game_id";

    private static final String CHALLENGE_GAME_COLUMN_DONT_INCLUDE = "dont_include";

    private static final String GAME_COLUMN_ID = "game_id";

    private static final String COLUMN_VALUE1 = "value1";
    private static final String COLUMN_VALUE2 = "value2";
    private static final String COLUMN_START_DATE = "start_date";
    private static final String COLUMN_END_DATE = "end_date";
    private static final String COLUMN_AUTOFILL = "autofill";
    private static final String COLUMN_HARDCORE = "hardcore";
    private static final String COLUMN_COMPLETED = "completed";
    private static final String COLUMN_PLAYER_UUIDS = "player_uuids";
    private static final String COLUMN_EXCLUDED_PLAY_UUIDS = "excluded_play_uuids";
    private static final String COLUMN_META_DATA = "meta_data";


}
