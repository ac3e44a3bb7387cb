/*
 * Play rows are written through the DataHelper hooks createContentValues and fillData, and through
 * the create and update overrides, which wrap the play row and its child rows in one transaction.
 * Read queries are built from a StringBuilder where clause and a List of text arguments. The
 * private append helpers extend both together, so each "?" gets its value in the order it appears
 * in the text. queryPlays and countPlays then run the clause against the play table under the
 * alias play. The statistics methods run their own aggregate SQL with the same helpers and return
 * maps, lists or PlayCounts. Dates go in as whole seconds for ranges of instants and as yyyyMMdd
 * text for ranges of days.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

/**
 * Maps Play objects to the "play" table, with their scores in "player_score" and their expansions
 * in "expansion_play". Timestamps are stored as whole seconds; play_date_ymd holds the play date as
 * yyyyMMdd for day based queries. Scores and expansions are saved with the play whenever they were
 * loaded or set, and are read lazily through fillScores and fillExpansionPlays.
 */
public class PlayHelper extends DataHelper {

    /**
     * Receives each play of an incremental load. Returning false stops the load.
     */
    public interface IncrementalResultHandler {
        /**
         * Called once per play in read order, after the play was added to the result; returning
         * false ends the load with that play still included.
         */
        boolean loadedObject(DataClass object);
    }

    private static final String TABLE_NAME = "play";
    private static final String COLUMN_ID = "play_id";
    private static final String COLUMN_FK_GAME_ID = "fk_game_id";
    private static final String COLUMN_FK_LOCATION_ID = "fk_location_id";
    /**
     * The instant of the play in whole seconds since the epoch. It is NOT NULL, so
     * createContentValues fills in the current time for a play without a date.
     */
    private static final String COLUMN_PLAY_DATE_TIME = "play_date_time";
    /**
     * The play's day as yyyyMMdd in the device's time zone when it was saved. Fixed-width digits
     * compare as text in date order, which appendDays relies on.
     */
    private static final String COLUMN_PLAY_DATE_YMD = "play_date_ymd";
    private static final String COLUMN_ENTRY_DATE_TIME = "entry_date_time";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_RATING = "rating";
    private static final String COLUMN_ROUNDS = "rounds";
    private static final String COLUMN_BOARD = "board";
    private static final String COLUMN_COMMENTS = "comments";
    /**
     * Holds a JSON list of image entries with a url each; HAS_IMAGES and the GLOB filters read it
     * as plain text.
     */
    private static final String COLUMN_IMAGE_URL = "image_url";
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_MODIFICATION_DATE_TIME = "modification_date_time";
    private static final String COLUMN_LAST_CLOUD_SYNC = "last_cloud_sync";
    private static final String COLUMN_TAGS = "tags";
    private static final String COLUMN_META_DATA = "meta_data";
    private static final String COLUMN_BGG_ID = "bgg_id";
    private static final String COLUMN_LAST_BGG_SYNC = "last_bgg_sync";
    private static final String COLUMN_IMPORT_PLAY_ID = "import_play_id";
    private static final String COLUMN_IMPORT_DATE_TIME = "import_date_time";
    private static final String COLUMN_USES_TEAMS = "uses_teams";
    private static final String COLUMN_IGNORE_STATS = "ignore_stats";
    private static final String COLUMN_MANUAL_WINNER = "manual_winner";
    private static final String COLUMN_SCORING_SETTING = "scoring_setting";
    private static final String COLUMN_NEMESTATS_ID = "nemestats_id";
    /**
     * May be NULL; playerCountExpression then counts the play's score rows instead.
     */
    private static final String COLUMN_PLAYER_COUNT = "player_count";
    private static final String COLUMN_SCORESHEET = "scoresheet";

    private static final String SCORE_TABLE_NAME = "player_score";
    private static final String SCORE_COLUMN_ID = "score_id";
    private static final String SCORE_COLUMN_FK_PLAY_ID = "fk_play_id";
    private static final String SCORE_COLUMN_FK_PLAYER_ID = "fk_player_id";
    private static final String SCORE_COLUMN_SCORE = "score";
    private static final String SCORE_COLUMN_WIN = "win";
    private static final String SCORE_COLUMN_RANK = "rank";
    private static final String SCORE_COLUMN_ROLE = "role";
    private static final String SCORE_COLUMN_IS_START_PLAYER = "is_start_player";
    private static final String SCORE_COLUMN_IS_NEW_PLAYER = "is_new_player";
    private static final String SCORE_COLUMN_TEAM = "team";
    private static final String SCORE_COLUMN_TEAM_ROLE = "team_role";
    private static final String SCORE_COLUMN_START_POSITION = "start_position";
    private static final String SCORE_COLUMN_ANONYMOUS_NAME = "anonymous_name";
    private static final String SCORE_COLUMN_SEAT_ORDER = "seat_order";
    private static final String SCORE_COLUMN_META_DATA = "meta_data";

    private static final String EXPANSION_TABLE_NAME = "expansion_play";
    private static final String EXPANSION_COLUMN_ID = "expansion_play_id";
    private static final String EXPANSION_COLUMN_FK_PLAY_ID = "fk_play_id";
    private static final String EXPANSION_COLUMN_FK_EXPANSION_GAME_ID = "fk_expansion_game_id";
    private static final String EXPANSION_COLUMN_BGG_ID = "bgg_id";
    private static final String EXPANSION_COLUMN_META_DATA = "meta_data";

    /**
     * Newest play first; plays with the same play time are ordered by the newest entry time.
     */
    private static final String DEFAULT_ORDER = TABLE_NAME + "." + COLUMN_PLAY_DATE_TIME + " desc, "
            + TABLE_NAME + "." + COLUMN_ENTRY_DATE_TIME + " desc";

    /**
     * Treats NULL, an empty string and an empty JSON list alike as no images.
     */
    private static final String HAS_IMAGES = "IFNULL(play." + COLUMN_IMAGE_URL + ", '') NOT IN ('', '[]')";

    protected PlayHelper(SQLiteDatabase db) {
        super(db);
    }

    // <editor-fold defaultState="collapsed" desc="Tables">

    /**
     * A fresh database gets the play table with every column, plus the score and expansion tables
     * and the indexes. The IF NOT EXISTS forms let the early upgrade steps repeat these calls.
     */
    @Override
    protected void createTable() {
        // Columns are listed in the order the upgrade steps add them, so a fresh table and an
        // upgraded one end with the same column layout.
        db.execSQL("create table if not exists " + TABLE_NAME + "("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_FK_GAME_ID + " INTEGER REFERENCES game(game_id), "
                + COLUMN_FK_LOCATION_ID + " INTEGER REFERENCES location(location_id), "
                + COLUMN_PLAY_DATE_TIME + " INTEGER NOT NULL, "
                + COLUMN_PLAY_DATE_YMD + " TEXT, "
                + COLUMN_ENTRY_DATE_TIME + " INTEGER, "
                + COLUMN_DURATION + " INTEGER DEFAULT 0, "
                + COLUMN_RATING + " INTEGER, "
                + COLUMN_ROUNDS + " INTEGER DEFAULT 0, "
                + COLUMN_BOARD + " TEXT, "
                + COLUMN_COMMENTS + " TEXT, "
                + COLUMN_IMAGE_URL + " TEXT, "
                + COLUMN_UUID + " TEXT NOT NULL, "
                + COLUMN_MODIFICATION_DATE_TIME + " INTEGER, "
                + COLUMN_LAST_CLOUD_SYNC + " INTEGER, "
                /* Version 1 */
                + COLUMN_TAGS + " TEXT, "
                + COLUMN_META_DATA + " TEXT, "
                /* Version 2 */
                + COLUMN_BGG_ID + " INTEGER, "
                + COLUMN_LAST_BGG_SYNC + " INTEGER, "
                /* Version 3 */
                + COLUMN_IMPORT_PLAY_ID + " INTEGER, "
                + COLUMN_IMPORT_DATE_TIME + " INTEGER, "
                /* Version 4 */
                + COLUMN_USES_TEAMS + " INTEGER DEFAULT 0, "
                + COLUMN_IGNORE_STATS + " INTEGER DEFAULT 0, "
                /* Version 5 */
                + COLUMN_MANUAL_WINNER + " INTEGER DEFAULT 0, "
                + COLUMN_SCORING_SETTING + " INTEGER DEFAULT 0, "
                /* Version 6 */
                + COLUMN_NEMESTATS_ID + " INTEGER, "
                + COLUMN_PLAYER_COUNT + " INTEGER, "
                /* Version 7 */
                + COLUMN_SCORESHEET + " TEXT "
                + ");");
        // The child tables are created after play, whose key they reference.
        createScoreTable();
        createExpansionTable();
        createIndexes();
    }

    /**
     * A score row goes with its play. A player or game that still has rows here cannot be deleted.
     */
    protected void createScoreTable() {
        // score is TEXT, so whatever was entered is kept as is; rank and seat_order may be NULL.
        db.execSQL("create table if not exists " + SCORE_TABLE_NAME + "("
                + SCORE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SCORE_COLUMN_FK_PLAY_ID + " INTEGER NOT NULL REFERENCES " + TABLE_NAME + "(" + COLUMN_ID + ") ON DELETE CASCADE, "
                + SCORE_COLUMN_FK_PLAYER_ID + " INTEGER REFERENCES player(player_id), "
                + SCORE_COLUMN_SCORE + " TEXT, "
                + SCORE_COLUMN_WIN + " INTEGER DEFAULT 0, "
                + SCORE_COLUMN_RANK + " INTEGER, "
                + SCORE_COLUMN_ROLE + " TEXT, "
                + SCORE_COLUMN_IS_START_PLAYER + " INTEGER DEFAULT 0, "
                + SCORE_COLUMN_IS_NEW_PLAYER + " INTEGER DEFAULT 0, "
                + SCORE_COLUMN_TEAM + " TEXT, "
                + SCORE_COLUMN_TEAM_ROLE + " TEXT, "
                + SCORE_COLUMN_START_POSITION + " TEXT, "
                + SCORE_COLUMN_ANONYMOUS_NAME + " TEXT, "
                + SCORE_COLUMN_SEAT_ORDER + " INTEGER, "
                + SCORE_COLUMN_META_DATA + " TEXT "
                + ");");
    }

    protected void createExpansionTable() {
        // An expansion row keeps both a local game id and a BGG id; either may be NULL.
        db.execSQL("create table if not exists " + EXPANSION_TABLE_NAME + "("
                + EXPANSION_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + EXPANSION_COLUMN_FK_PLAY_ID + " INTEGER NOT NULL REFERENCES " + TABLE_NAME + "(" + COLUMN_ID + ") ON DELETE CASCADE, "
                + EXPANSION_COLUMN_FK_EXPANSION_GAME_ID + " INTEGER REFERENCES game(game_id), "
                + EXPANSION_COLUMN_BGG_ID + " INTEGER, "
                + EXPANSION_COLUMN_META_DATA + " TEXT "
                + ");");
    }

    protected void createIndexes() {
        // These back the lookups and sub-queries below that filter plays by game, location and
        // date, and scores and expansions by play, player and game.
        db.execSQL("CREATE INDEX IF NOT EXISTS play_game_id_idx ON " + TABLE_NAME + "(" + COLUMN_FK_GAME_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS play_location_id_idx ON " + TABLE_NAME + "(" + COLUMN_FK_LOCATION_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS play_date_time_idx ON " + TABLE_NAME + "(" + COLUMN_PLAY_DATE_TIME + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS score_play_id_idx ON " + SCORE_TABLE_NAME + "(" + SCORE_COLUMN_FK_PLAY_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS score_player_id_idx ON " + SCORE_TABLE_NAME + "(" + SCORE_COLUMN_FK_PLAYER_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS expansion_play_id_idx ON " + EXPANSION_TABLE_NAME + "(" + EXPANSION_COLUMN_FK_PLAY_ID + ");");
        db.execSQL("CREATE INDEX IF NOT EXISTS expansion_game_id_idx ON " + EXPANSION_TABLE_NAME + "(" + EXPANSION_COLUMN_FK_EXPANSION_GAME_ID + ");");
    }

    /**
     * Upgrade steps. Each adds columns that createTable already has, so each runs once, only on a
     * play table from before that version, in ascending order.
     */
    protected void updateTable_1() {
        addColumn(COLUMN_TAGS, "TEXT");
        addColumn(COLUMN_META_DATA, "TEXT");
    }

    protected void updateTable_2() {
        addColumn(COLUMN_BGG_ID, "INTEGER");
        addColumn(COLUMN_LAST_BGG_SYNC, "INTEGER");
    }

    protected void updateTable_3() {
        addColumn(COLUMN_IMPORT_PLAY_ID, "INTEGER");
        addColumn(COLUMN_IMPORT_DATE_TIME, "INTEGER");
    }

    protected void updateTable_4() {
        // Rows already in the table take the DEFAULT 0, so older plays read as not using teams and
        // not ignored.
        addColumn(COLUMN_USES_TEAMS, "INTEGER DEFAULT 0");
        addColumn(COLUMN_IGNORE_STATS, "INTEGER DEFAULT 0");
    }

    protected void updateTable_5() {
        // Older plays likewise read as no manual winner and scoring setting 0.
        addColumn(COLUMN_MANUAL_WINNER, "INTEGER DEFAULT 0");
        addColumn(COLUMN_SCORING_SETTING, "INTEGER DEFAULT 0");
    }

    protected void updateTable_6() {
        addColumn(COLUMN_NEMESTATS_ID, "INTEGER");
        addColumn(COLUMN_PLAYER_COUNT, "INTEGER");
    }

    protected void updateTable_7() {
        addColumn(COLUMN_SCORESHEET, "TEXT");
    }

    /**
     * SQLite appends the column at the end of the table, and ADD COLUMN fails when the column
     * already exists.
     */
    private void addColumn(String column, String type) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + column + " " + type + ";");
    }
    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="DataHelper">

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
    protected DataClass createDataClassInstance() {
        // A bare Play that fillData then completes.
        return new Play();
    }

    @Override
    protected ContentValues createContentValues(DataClass dataClass) {
        Play play = (Play) dataClass;
        ContentValues cv = new ContentValues();
        // fk_game_id may be NULL for a play without a game; getAllPlays can list those.
        cv.put(COLUMN_FK_GAME_ID, play.getPlayedGameId());
        cv.put(COLUMN_FK_LOCATION_ID, play.getPlayLocationId());
        // A play without a date is stored at the current time. The same Date feeds both columns,
        // so the day text always matches the stored instant as seen at save time.
        Date playDate = play.getPlayDateTime() == null ? new Date() : play.getPlayDateTime();
        // Milliseconds are cut to whole seconds: 90500 ms is stored as 90.
        cv.put(COLUMN_PLAY_DATE_TIME, playDate.getTime() / 1000);
        cv.put(COLUMN_PLAY_DATE_YMD, ymd(playDate));
        // seconds keeps a null date as NULL, unlike the play date above.
        cv.put(COLUMN_ENTRY_DATE_TIME, seconds(play.getEntryDateTime()));
        cv.put(COLUMN_DURATION, play.getDuration());
        cv.put(COLUMN_RATING, play.getRating());
        cv.put(COLUMN_ROUNDS, play.getRounds());
        cv.put(COLUMN_BOARD, play.getBoard());
        cv.put(COLUMN_COMMENTS, play.getComments());
        cv.put(COLUMN_IMAGE_URL, play.getImageUrl());
        cv.put(COLUMN_UUID, play.getUuid());
        cv.put(COLUMN_MODIFICATION_DATE_TIME, seconds(play.getModificationDateTime()));
        cv.put(COLUMN_LAST_CLOUD_SYNC, seconds(play.getLastCloudSync()));
        cv.put(COLUMN_META_DATA, play.getMetaData());
        cv.put(COLUMN_BGG_ID, play.getBggId());
        cv.put(COLUMN_LAST_BGG_SYNC, seconds(play.getLastBggSync()));
        cv.put(COLUMN_IMPORT_PLAY_ID, play.getImportPlayId());
        cv.put(COLUMN_IMPORT_DATE_TIME, seconds(play.getImportDateTime()));
        cv.put(COLUMN_USES_TEAMS, play.getUsesTeams());
        cv.put(COLUMN_IGNORE_STATS, play.getIgnoreStats());
        cv.put(COLUMN_MANUAL_WINNER, play.getManualWinner());
        cv.put(COLUMN_SCORING_SETTING, play.getScoringSetting());
        cv.put(COLUMN_NEMESTATS_ID, play.getNemestatsId());
        cv.put(COLUMN_PLAYER_COUNT, play.getPlayerCount());
        cv.put(COLUMN_SCORESHEET, play.getScoresheet());
        return cv;
    }

    /**
     * Scores and expansions are left null, so the play loads them on first use.
     */
    @Override
    protected void fillData(DataClass dataClass, Cursor cursor, ColumnIndexCache cache) {
        Play play = (Play) dataClass;
        // The id is read as a plain long; the nullable numbers and dates go through getLong,
        // getInt and getDate, which keep NULL as null.
        play.setId(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_ID)));
        play.setPlayedGameId(getLong(cursor, cache, COLUMN_FK_GAME_ID));
        play.setPlayLocationId(getLong(cursor, cache, COLUMN_FK_LOCATION_ID));
        play.setPlayDateTime(getDate(cursor, cache, COLUMN_PLAY_DATE_TIME));
        play.setEntryDateTime(getDate(cursor, cache, COLUMN_ENTRY_DATE_TIME));
        play.setDuration(getInt(cursor, cache, COLUMN_DURATION));
        play.setRating(getInt(cursor, cache, COLUMN_RATING));
        play.setRounds(getInt(cursor, cache, COLUMN_ROUNDS));
        play.setBoard(cursor.getString(cache.getColumnIndex(cursor, COLUMN_BOARD)));
        play.setComments(cursor.getString(cache.getColumnIndex(cursor, COLUMN_COMMENTS)));
        play.setImageUrl(cursor.getString(cache.getColumnIndex(cursor, COLUMN_IMAGE_URL)));
        play.setUuid(cursor.getString(cache.getColumnIndex(cursor, COLUMN_UUID)));
        // Read without a NULL check: a NULL here reads as 0 and gives a Date at the epoch, not
        // null.
        play.setModificationDateTime(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_MODIFICATION_DATE_TIME)) * 1000L));
        play.setLastCloudSync(new Date(cursor.getLong(cache.getColumnIndex(cursor, COLUMN_LAST_CLOUD_SYNC)) * 1000L));
        play.setMetaData(cursor.getString(cache.getColumnIndex(cursor, COLUMN_META_DATA)));
        play.setBggId(getInt(cursor, cache, COLUMN_BGG_ID));
        play.setLastBggSync(getDate(cursor, cache, COLUMN_LAST_BGG_SYNC));
        play.setImportPlayId(getInt(cursor, cache, COLUMN_IMPORT_PLAY_ID));
        play.setImportDateTime(getDate(cursor, cache, COLUMN_IMPORT_DATE_TIME));
        // Only the stored value 1 reads as true; NULL reads as 0 and so as false.
        play.setUsesTeams(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_USES_TEAMS)) == 1);
        play.setIgnoreStats(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_IGNORE_STATS)) == 1);
        play.setManualWinner(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_MANUAL_WINNER)) == 1);
        // A NULL scoring setting reads as 0.
        play.setScoringSetting(cursor.getInt(cache.getColumnIndex(cursor, COLUMN_SCORING_SETTING)));
        play.setNemestatsId(getInt(cursor, cache, COLUMN_NEMESTATS_ID));
        play.setPlayerCount(getInt(cursor, cache, COLUMN_PLAYER_COUNT));
        play.setScoresheet(cursor.getString(cache.getColumnIndex(cursor, COLUMN_SCORESHEET)));
        play.setScores(null);
        play.setExpansionPlays(null);
    }

    @Override
    protected void createObject(DataClass dataObject) {
        // The play row and its score and expansion rows commit together. If anything throws,
        // endTransaction runs without the success mark and rolls all of them back.
        db.beginTransaction();
        try {
            super.createObject(dataObject);
            // Child rows need the play id as their foreign key, so they are written only when the
            // play has an id; -1 counts as no row.
            if (dataObject.getId() != null && dataObject.getId() != -1) {
                saveScoresAndExpansions((Play) dataObject);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    protected void updateObject(DataClass dataObject) {
        db.beginTransaction();
        try {
            super.updateObject(dataObject);
            // Loaded child lists are rewritten in the same transaction as the play row.
            saveScoresAndExpansions((Play) dataObject);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows are replaced only for the lists the play holds; a list that was never loaded leaves
     * its rows as they are.
     */
    private void saveScoresAndExpansions(Play play) {
        // The play id goes in as a text argument; the INTEGER affinity of the fk column lets it
        // compare as a number.
        String[] playIdArg = new String[]{"" + play.getId()};
        if (play.scoresLoaded()) {
            // Delete and insert: every save gives the scores new score_id values in list order,
            // which is the order fillScores reads them back.
            db.delete(SCORE_TABLE_NAME, SCORE_COLUMN_FK_PLAY_ID + "=?", playIdArg);
            for (Play.PlayerScore score : play.getScores()) {
                ContentValues cv = new ContentValues();
                cv.put(SCORE_COLUMN_FK_PLAY_ID, play.getId());
                cv.put(SCORE_COLUMN_FK_PLAYER_ID, score.getPlayerId());
                cv.put(SCORE_COLUMN_SCORE, score.getScore());
                cv.put(SCORE_COLUMN_WIN, score.getWin());
                cv.put(SCORE_COLUMN_RANK, score.getRank());
                cv.put(SCORE_COLUMN_ROLE, score.getRole());
                cv.put(SCORE_COLUMN_IS_START_PLAYER, score.getStartPlayer());
                cv.put(SCORE_COLUMN_IS_NEW_PLAYER, score.getNewPlayer());
                cv.put(SCORE_COLUMN_TEAM, score.getTeam());
                cv.put(SCORE_COLUMN_TEAM_ROLE, score.getTeamRole());
                cv.put(SCORE_COLUMN_START_POSITION, score.getStartPosition());
                cv.put(SCORE_COLUMN_ANONYMOUS_NAME, score.getAnonymousName());
                cv.put(SCORE_COLUMN_SEAT_ORDER, score.getSeatOrder());
                cv.put(SCORE_COLUMN_META_DATA, score.getMetaData());
                // The new score row id is not kept on the score object, unlike the expansion plays
                // below.
                db.insert(SCORE_TABLE_NAME, null, cv);
                score.setPlay(play);
            }
        }
        if (play.expansionPlaysLoaded()) {
            db.delete(EXPANSION_TABLE_NAME, EXPANSION_COLUMN_FK_PLAY_ID + "=?", playIdArg);
            for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                ContentValues cv = new ContentValues();
                cv.put(EXPANSION_COLUMN_FK_PLAY_ID, play.getId());
                cv.put(EXPANSION_COLUMN_FK_EXPANSION_GAME_ID, expansionPlay.getExpansionGameId());
                cv.put(EXPANSION_COLUMN_BGG_ID, expansionPlay.getBggId());
                cv.put(EXPANSION_COLUMN_META_DATA, expansionPlay.getMetaData());
                // db.insert returns the new row id, or -1 on failure, which becomes the expansion
                // play's id.
                expansionPlay.setId(db.insert(EXPANSION_TABLE_NAME, null, cv));
                expansionPlay.setPlay(play);
            }
        }
    }

    /**
     * Loads the play's scores in the order they were saved, each with the flags of its player.
     */
    public void fillScores(Play play) {
        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        // A play never saved has no id and gets an empty list.
        if (play.getId() != null) {
            // The LEFT JOIN keeps a score whose player id is NULL or whose player row is gone; its
            // name and player flags then read as null and false.
            Cursor cursor = db.rawQuery("SELECT score.*, player.name AS player_name, player.is_me AS player_is_me,"
                    + " player.is_anonymous AS player_is_anonymous, player.meta_data AS player_meta_data"
                    + " FROM " + SCORE_TABLE_NAME + " score LEFT JOIN player player ON player.player_id=score." + SCORE_COLUMN_FK_PLAYER_ID
                    + " WHERE score." + SCORE_COLUMN_FK_PLAY_ID + "=? ORDER BY score." + SCORE_COLUMN_ID,
                    new String[]{"" + play.getId()});
            ColumnIndexCache cache = new ColumnIndexCache();
            while (cursor.moveToNext()) {
                Play.PlayerScore score = play.createScoreInstance();
                score.setPlay(play);
                score.setPlayerId(getLong(cursor, cache, SCORE_COLUMN_FK_PLAYER_ID));
                score.setScore(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_SCORE)));
                score.setWin(cursor.getInt(cache.getColumnIndex(cursor, SCORE_COLUMN_WIN)) == 1);
                // A score without a rank reads as rank 0 ("no rank"), as the screens expect a number.
                score.setRank(cursor.getInt(cache.getColumnIndex(cursor, SCORE_COLUMN_RANK)));
                score.setRole(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_ROLE)));
                score.setStartPlayer(cursor.getInt(cache.getColumnIndex(cursor, SCORE_COLUMN_IS_START_PLAYER)) == 1);
                score.setNewPlayer(cursor.getInt(cache.getColumnIndex(cursor, SCORE_COLUMN_IS_NEW_PLAYER)) == 1);
                score.setTeam(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_TEAM)));
                score.setTeamRole(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_TEAM_ROLE)));
                score.setStartPosition(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_START_POSITION)));
                score.setAnonymousName(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_ANONYMOUS_NAME)));
                // A NULL seat order stays null.
                score.setSeatOrder(getInt(cursor, cache, SCORE_COLUMN_SEAT_ORDER));
                score.setMetaData(cursor.getString(cache.getColumnIndex(cursor, SCORE_COLUMN_META_DATA)));
                score.setName(cursor.getString(cache.getColumnIndex(cursor, "player_name")));
                score.setPlayerIsMe(cursor.getInt(cache.getColumnIndex(cursor, "player_is_me")) == 1);
                score.setPlayerIsAnonymous(cursor.getInt(cache.getColumnIndex(cursor, "player_is_anonymous")) == 1);
                // isNpc counts only when the metadata holds it as the Integer 1; any other type or
                // value means not an NPC.
                Object isNpc = AppUtils.valueForKeyInMetaData("isNpc",
                        cursor.getString(cache.getColumnIndex(cursor, "player_meta_data")));
                score.setPlayerIsNpc(isNpc instanceof Integer && (Integer) isNpc == 1);
                scores.add(score);
            }
            cursor.close();
        }
        play.setScores(scores);
    }

    public void fillExpansionPlays(Play play) {
        ArrayList<Play.ExpansionPlay> expansionPlays = new ArrayList<>();
        if (play.getId() != null) {
            // Ordered by row id, which is the order saveScoresAndExpansions inserted them.
            Cursor cursor = db.query(EXPANSION_TABLE_NAME, null, EXPANSION_COLUMN_FK_PLAY_ID + "=?",
                    new String[]{"" + play.getId()}, null, null, EXPANSION_COLUMN_ID);
            ColumnIndexCache cache = new ColumnIndexCache();
            while (cursor.moveToNext()) {
                Play.ExpansionPlay expansionPlay = play.createExpansionPlayInstance();
                expansionPlay.setPlay(play);
                expansionPlay.setId(cursor.getLong(cache.getColumnIndex(cursor, EXPANSION_COLUMN_ID)));
                expansionPlay.setExpansionGameId(getLong(cursor, cache, EXPANSION_COLUMN_FK_EXPANSION_GAME_ID));
                expansionPlay.setBggId(getInt(cursor, cache, EXPANSION_COLUMN_BGG_ID));
                expansionPlay.setMetaData(cursor.getString(cache.getColumnIndex(cursor, EXPANSION_COLUMN_META_DATA)));
                expansionPlays.add(expansionPlay);
            }
            cursor.close();
        }
        play.setExpansionPlays(expansionPlays);
    }
    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="Play lists">

    /**
     * Plain table query; a limit of 0 returns every row from the offset on.
     */
    protected ArrayList<Play> getPlays(String selection, String[] selectionArgs, String orderBy, int limit, int offset) {
        // Copied into a growable list, because selectPlays appends the LIMIT and OFFSET values to
        // it.
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        // A null orderBy uses DEFAULT_ORDER, newest first.
        return queryPlays(selection == null ? null : new StringBuilder("(" + selection + ")"), args,
                orderBy == null ? DEFAULT_ORDER : orderBy, limit, offset);
    }

    /**
     * The flags come from the plays list modes: only imported, only without a game, only with
     * images (1 any image, 2 a local image, 3 a linked image) and only not posted to BGG. tagId limits the plays to
     * those linked to that tag.
     */
    protected ArrayList<Play> getAllPlays(int limit, int offset, FilterSettings filter, boolean onlyImported,
                                          boolean onlyWithoutGame, int withImagesType, boolean onlyUnposted, Long tagId) {
        List<String> args = new ArrayList<>();
        // The list and its count build the same clause through allPlaysWhere, so both always apply
        // the same conditions.
        StringBuilder where = allPlaysWhere(args, filter, onlyImported, onlyWithoutGame, withImagesType, onlyUnposted, tagId);
        return queryPlays(where, args, DEFAULT_ORDER, limit, offset);
    }

    protected int getAllPlaysCount(FilterSettings filter, boolean onlyImported, boolean onlyWithoutGame,
                                   int withImagesType, boolean onlyUnposted, Long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = allPlaysWhere(args, filter, onlyImported, onlyWithoutGame, withImagesType, onlyUnposted, tagId);
        return countPlays(where, args);
    }

    private StringBuilder allPlaysWhere(List<String> args, FilterSettings filter, boolean onlyImported,
                                        boolean onlyWithoutGame, int withImagesType, boolean onlyUnposted, Long tagId) {
        StringBuilder where = new StringBuilder();
        // The filter's arguments are added before the tag's, matching the order of their
        // conditions in the text.
        appendFilter(where, args, filter);
        appendTag(where, args, tagId);
        // Either the explicit flag or the filter's own setting limits the list to imported plays.
        if (onlyImported || (filter != null && filter.isOnlyImported())) {
            and(where, "play." + COLUMN_IMPORT_DATE_TIME + " IS NOT NULL");
        }
        if (onlyWithoutGame) {
            and(where, "play." + COLUMN_FK_GAME_ID + " IS NULL");
        }
        // The urls are stored as JSON, where "/" is written "\/": a local image's url starts with file:
        if (withImagesType == 2) {
            and(where, "play." + COLUMN_IMAGE_URL + " GLOB ?");
            // GLOB is case sensitive, and its leading * lets any entry of the list match, so a
            // play with one local and one linked image matches both type 2 and type 3.
            args.add("*\"url\":\"file:*");
        } else if (withImagesType == 3) {
            and(where, "play." + COLUMN_IMAGE_URL + " GLOB ?");
            // [^f] matches a url whose first character is not f, so a url starting with http
            // counts as linked.
            args.add("*\"url\":\"[^f]*");
        } else if (withImagesType > 0) {
            and(where, HAS_IMAGES);
        }
        if (onlyUnposted || (filter != null && filter.isOnlyUnposted())) {
            // A NULL or non-positive BGG id counts as not posted.
            and(where, "IFNULL(play." + COLUMN_BGG_ID + ", 0) <= 0");
        }
        return where;
    }

    protected ArrayList<Play> getAllPlaysWithABggId() {
        // grouped by BGG id: the duplicate search compares neighbours only
        return queryPlays(new StringBuilder("play." + COLUMN_BGG_ID + " > 0"), new ArrayList<>(), "play." + COLUMN_BGG_ID + ", " + DEFAULT_ORDER, 0, 0);
    }

    protected int getCountOfPlaysWithoutABggId() {
        // The same test as the onlyUnposted condition of allPlaysWhere.
        return countPlays(new StringBuilder("IFNULL(play." + COLUMN_BGG_ID + ", 0) <= 0"), new ArrayList<>());
    }

    /**
     * A player count of 0 or less applies no player count filter.
     */
    protected ArrayList<Play> getPlaysForGameId(Long gameId, int limit, int offset, FilterSettings filter, int playerCount, Long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_FK_GAME_ID + "=?");
        // The game id is the first argument, because its condition comes first in the text.
        args.add("" + gameId);
        appendFilter(where, args, filter);
        appendTag(where, args, tagId);
        if (playerCount > 0) {
            // Arguments are bound as text and this expression has no column affinity, so without
            // the CAST an integer count would never equal the text "3".
            and(where, playerCountExpression() + "=CAST(? AS INTEGER)");
            args.add("" + playerCount);
        }
        return queryPlays(where, args, DEFAULT_ORDER, limit, offset);
    }

    protected ArrayList<Play> getPlaysForLocationId(Long locationId, int limit, int offset, FilterSettings filter, Long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = locationWhere(args, locationId, filter, tagId);
        return queryPlays(where, args, DEFAULT_ORDER, limit, offset);
    }

    protected int getPlayCountForLocationId(long locationId, FilterSettings filter, Long tagId) {
        List<String> args = new ArrayList<>();
        return countPlays(locationWhere(args, locationId, filter, tagId), args);
    }

    private StringBuilder locationWhere(List<String> args, Long locationId, FilterSettings filter, Long tagId) {
        StringBuilder where = new StringBuilder("play." + COLUMN_FK_LOCATION_ID + "=?");
        // The location id goes first in args, as its condition comes first.
        args.add("" + locationId);
        appendFilter(where, args, filter);
        appendTag(where, args, tagId);
        return where;
    }

    protected ArrayList<Play> getPlaysForPlayerId(Long playerId, int limit, int offset, FilterSettings filter, Long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = playerWhere(args, playerId, filter, tagId);
        return queryPlays(where, args, DEFAULT_ORDER, limit, offset);
    }

    /**
     * All plays of the player; the plays list passes its selected tag (DataLoader calls it gameId).
     */
    protected ArrayList<Play> getPlaysForPlayerId(Long playerId, FilterSettings filter, Long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = playerWhere(args, playerId, filter, tagId);
        return queryPlays(where, args, DEFAULT_ORDER, 0, 0);
    }

    protected int getPlayCountForPlayerId(long playerId, FilterSettings filter, Long tagId) {
        List<String> args = new ArrayList<>();
        return countPlays(playerWhere(args, playerId, filter, tagId), args);
    }

    private StringBuilder playerWhere(List<String> args, Long playerId, FilterSettings filter, Long tagId) {
        // Matches plays where the player has a score row, whatever the result.
        StringBuilder where = new StringBuilder(withPlayer("?"));
        args.add("" + playerId);
        appendFilter(where, args, filter);
        appendTag(where, args, tagId);
        return where;
    }

    protected ArrayList<Play> getPlaysForTagId(long tagId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        // On an empty builder appendTag adds no leading AND, so the tag condition is the whole
        // clause.
        appendTag(where, args, tagId);
        return queryPlays(where, args, DEFAULT_ORDER, 0, 0);
    }

    protected ArrayList<Play> getPlaysModifiedSince(Date date) {
        List<String> args = new ArrayList<>();
        // Both sides are whole seconds and the test is strict, so a play saved in the same second
        // as date is not returned.
        args.add("" + date.getTime() / 1000);
        return queryPlays(new StringBuilder("play." + COLUMN_MODIFICATION_DATE_TIME + ">?"), args, DEFAULT_ORDER, 0, 0);
    }

    protected ArrayList<Play> getPlaysOnDate(Date date, Long gameId, Long playerId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_PLAY_DATE_YMD + "=?");
        // Compares the day text, so the time of date is ignored and the day is taken in the
        // device's time zone.
        args.add(ymd(date));
        if (gameId != null) {
            and(where, "play." + COLUMN_FK_GAME_ID + "=?");
            args.add("" + gameId);
        }
        if (playerId != null) {
            and(where, withPlayer("?"));
            args.add("" + playerId);
        }
        return queryPlays(where, args, DEFAULT_ORDER, 0, 0);
    }

    /**
     * Plays with images, stored on this device or linked; the callers tell the two apart.
     */
    protected ArrayList<Play> getPlaysWithImages() {
        return queryPlays(new StringBuilder(HAS_IMAGES), new ArrayList<>(), DEFAULT_ORDER, 0, 0);
    }

    /**
     * Imported plays (with an import time) played from dateFrom up to, not including, dateTo. A
     * null date leaves that side open.
     */
    protected ArrayList<Play> getImportedPlaysBetweenDates(Date dateFrom, Date dateTo) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_IMPORT_DATE_TIME + " IS NOT NULL");
        appendPeriod(where, args, dateFrom, dateTo);
        return queryPlays(where, args, DEFAULT_ORDER, 0, 0);
    }

    protected Play getLastPlay() {
        // A null where with limit 1 gives the newest play by DEFAULT_ORDER, or null for an empty
        // table.
        ArrayList<Play> plays = queryPlays(null, new ArrayList<>(), DEFAULT_ORDER, 1, 0);
        return plays.isEmpty() ? null : plays.get(0);
    }

    /**
     * Fills and returns the given play, or returns null when no play has that BGG play id.
     */
    protected Play getPlayByBggId(Play play, int bggId) {
        // No order is given, so when several plays share the BGG id any one of them may be
        // returned.
        Cursor cursor = db.query(TABLE_NAME, null, COLUMN_BGG_ID + "=?", new String[]{"" + bggId}, null, null, null, "1");
        Play result = null;
        if (cursor.moveToFirst()) {
            ColumnIndexCache cache = new ColumnIndexCache(true);
            fillData(play, cursor, cache);
            result = play;
        }
        cursor.close();
        return result;
    }

    protected Play getPlayWithImportPlayId(int importPlayId) {
        List<String> args = new ArrayList<>();
        args.add("" + importPlayId);
        // DEFAULT_ORDER picks the newest play when several share the import id.
        ArrayList<Play> plays = queryPlays(new StringBuilder("play." + COLUMN_IMPORT_PLAY_ID + "=?"), args, DEFAULT_ORDER, 1, 0);
        return plays.isEmpty() ? null : plays.get(0);
    }

    public ArrayList<Play> getPlaysIncludingScores(Long gameId, Date dateFrom, Date dateTo, boolean newestFirst) {
        // Newest first, with no handler, not as expansion, and without expansion plays.
        return getPlaysIncludingScores(gameId, dateFrom, dateTo, newestFirst, null, false, false);
    }

    /**
     * Plays of the game (or, with asExpansion, plays that used it as expansion; all plays for a null
     * game) played from dateFrom up to, not including, dateTo, with their scores loaded. With a
     * handler each play is handed over as it is read, and the handler can stop the load.
     */
    public ArrayList<Play> getPlaysIncludingScores(Long gameId, Date dateFrom, Date dateTo, boolean newestFirst,
                                                   IncrementalResultHandler handler, boolean asExpansion,
                                                   boolean includeExpansionPlays) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (gameId != null) {
            if (asExpansion) {
                // Matches plays with an expansion row for the game, whatever game the play itself
                // is of.
                and(where, "EXISTS (SELECT 1 FROM " + EXPANSION_TABLE_NAME + " ep WHERE ep." + EXPANSION_COLUMN_FK_PLAY_ID
                        + "=play." + COLUMN_ID + " AND ep." + EXPANSION_COLUMN_FK_EXPANSION_GAME_ID + "=?)");
            } else {
                and(where, "play." + COLUMN_FK_GAME_ID + "=?");
            }
            args.add("" + gameId);
        }
        appendPeriod(where, args, dateFrom, dateTo);
        // Oldest first uses the same two keys in ascending order.
        String order = newestFirst ? DEFAULT_ORDER
                : "play." + COLUMN_PLAY_DATE_TIME + " asc, play." + COLUMN_ENTRY_DATE_TIME + " asc";

        ArrayList<Play> plays = new ArrayList<>();
        // selectPlays runs before args.toArray, since Java evaluates arguments left to right; with
        // limit and offset 0 it adds no arguments here.
        Cursor cursor = db.rawQuery(selectPlays(where, order, 0, 0, args), args.toArray(new String[0]));
        ColumnIndexCache cache = new ColumnIndexCache();
        try {
            while (cursor.moveToNext()) {
                Play play = new Play();
                fillData(play, cursor, cache);
                // Each play costs one more query for its scores, plus one for expansions when
                // asked.
                fillScores(play);
                if (includeExpansionPlays) {
                    fillExpansionPlays(play);
                }
                plays.add(play);
                if (handler != null && !handler.loadedObject(play)) {
                    break;
                }
            }
        } finally {
            // Closed even when fillScores or the handler throws.
            cursor.close();
        }
        return plays;
    }
    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="Counts and statistics">

    protected Date getFirstPlayForPlayer(long playerId) {
        // min over the player's plays; with none, the single row holds NULL and the result stays
        // null.
        Cursor cursor = db.rawQuery("SELECT min(play." + COLUMN_PLAY_DATE_TIME + ") FROM " + TABLE_NAME + " play WHERE "
                + withPlayer("?"), new String[]{"" + playerId});
        Date first = null;
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            first = new Date(cursor.getLong(0) * 1000L);
        }
        cursor.close();
        return first;
    }

    protected boolean playerHasPlaysForGame(long playerId, long gameId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_FK_GAME_ID + "=?");
        args.add("" + gameId);
        and(where, withPlayer("?"));
        args.add("" + playerId);
        return countPlays(where, args) > 0;
    }

    /**
     * True when the player is marked as new in a play of the game in the period (inclusive days;
     * a null date leaves that side open).
     */
    protected boolean getGameWasNewToMeInPeriod(long gameId, Date start, Date end, long playerId) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_FK_GAME_ID + "=?");
        args.add("" + gameId);
        // Day range with both ends included, by yyyyMMdd text.
        appendDays(where, args, start, end);
        and(where, "EXISTS (SELECT 1 FROM " + SCORE_TABLE_NAME + " s WHERE s." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID
                + " AND s." + SCORE_COLUMN_FK_PLAYER_ID + "=? AND s." + SCORE_COLUMN_IS_NEW_PLAYER + "=1)");
        args.add("" + playerId);
        return countPlays(where, args) > 0;
    }

    protected List<Game> getGamesForPlaysInLocationIds(Context context, List<Long> locationIds) {
        List<String> args = new ArrayList<>();
        // An empty locationIds gives IN (), which SQLite accepts and which matches no play.
        String query = "SELECT DISTINCT " + COLUMN_FK_GAME_ID + " FROM " + TABLE_NAME + " WHERE "
                + COLUMN_FK_GAME_ID + " IS NOT NULL AND " + COLUMN_FK_LOCATION_ID + " IN (" + placeholders(locationIds, args) + ")";
        List<Game> games = new ArrayList<>();
        for (Long gameId : queryLongs(query, args)) {
            // A game id whose game cannot be loaded is left out.
            Game game = Game.getInstance(context, gameId);
            if (game != null) {
                games.add(game);
            }
        }
        return games;
    }

    /**
     * Ids of the games with at least minimumPlayCount plays in the period (inclusive days) that
     * match the player rules, counting the previously played amounts when given. With player ids,
     * a play needs one of them, or all of them with allOfPlayers; failIfOtherPlayers rejects plays
     * with anyone else, and soloPlaysOnly keeps plays with a single score.
     */
    protected List<Long> getGameIdsForMinimumPlayCountInPeriodWithPlayers(int minimumPlayCount, Date dateFrom, Date dateTo,
                                                                         List<Long> playerIds, boolean allOfPlayers,
                                                                         boolean failIfOtherPlayers, boolean soloPlaysOnly,
                                                                         CounterHashMap<Long, Counter> previouslyPlayedAmounts) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("play." + COLUMN_FK_GAME_ID + " IS NOT NULL");
        appendDays(where, args, dateFrom, dateTo);
        appendPlayers(where, args, playerIds, allOfPlayers, failIfOtherPlayers);
        if (soloPlaysOnly) {
            // A play with exactly one score row counts as solo, whoever that score belongs to.
            and(where, "(SELECT COUNT(*) FROM " + SCORE_TABLE_NAME + " s WHERE s." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID + ")=1");
        }
        HashMap<Long, Integer> counts = new HashMap<>();
        // where is used without whereClause because it always holds at least the game condition.
        Cursor cursor = db.rawQuery("SELECT play." + COLUMN_FK_GAME_ID + ", COUNT(*) FROM " + TABLE_NAME + " play WHERE " + where
                + " GROUP BY play." + COLUMN_FK_GAME_ID, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            counts.put(cursor.getLong(0), cursor.getInt(1));
        }
        cursor.close();
        // Previous amounts are added per game id, also for games with no plays in the period: 2
        // plays in the period plus 1 before reach a minimum of 3.
        if (previouslyPlayedAmounts != null) {
            for (Map.Entry<Long, Counter> entry : previouslyPlayedAmounts.toHashMap().entrySet()) {
                Integer count = counts.get(entry.getKey());
                counts.put(entry.getKey(), (count == null ? 0 : count) + entry.getValue().getValue());
            }
        }
        List<Long> gameIds = new ArrayList<>();
        // The ids come out in HashMap order, not sorted.
        for (Map.Entry<Long, Integer> entry : counts.entrySet()) {
            if (entry.getValue() >= minimumPlayCount) {
                gameIds.add(entry.getKey());
            }
        }
        return gameIds;
    }

    /**
     * Plays per day as yyyyMMdd, for the inclusive period; a null date leaves that side open.
     */
    protected HashMap<String, Integer> getPlayCountPerDate(Date startDate, Date endDate, Long playerId, Long gameId,
                                                           FilterSettings filter) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        appendDays(where, args, startDate, endDate);
        if (playerId != null) {
            and(where, withPlayer("?"));
            args.add("" + playerId);
        }
        if (gameId != null) {
            and(where, "play." + COLUMN_FK_GAME_ID + "=?");
            args.add("" + gameId);
        }
        appendFilter(where, args, filter);
        HashMap<String, Integer> counts = new HashMap<>();
        // whereClause drops the WHERE when no condition was added.
        Cursor cursor = db.rawQuery("SELECT play." + COLUMN_PLAY_DATE_YMD + ", COUNT(*) FROM " + TABLE_NAME + " play"
                + whereClause(where) + " GROUP BY play." + COLUMN_PLAY_DATE_YMD, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            // Days without plays are absent from the map, not 0.
            counts.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();
        return counts;
    }

    /**
     * Counts the plays on a weekday, 1 = Sunday to 7 = Saturday as in Calendar.DAY_OF_WEEK.
     */
    protected long getPlayCountForWeekday(int weekday) {
        long count = 0;
        Calendar calendar = Calendar.getInstance();
        // Counts in Java with the device's Calendar, so each play's weekday follows the local time
        // zone; every play row is read.
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_PLAY_DATE_TIME + " FROM " + TABLE_NAME, null);
        while (cursor.moveToNext()) {
            calendar.setTimeInMillis(cursor.getLong(0) * 1000L);
            if (calendar.get(Calendar.DAY_OF_WEEK) == weekday) {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    /**
     * Durations in minutes of the plays from "from" up to, not including, "to", grouped by weekday
     * (Calendar.DAY_OF_WEEK) and then by starting hour.
     */
    protected HashMap<Integer, HashMap<Integer, List<Integer>>> getPlayCountDurationPerDay(Date from, Date to) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        appendPeriod(where, args, from, to);
        HashMap<Integer, HashMap<Integer, List<Integer>>> result = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        // A NULL duration is read as 0 and still listed.
        Cursor cursor = db.rawQuery("SELECT play." + COLUMN_PLAY_DATE_TIME + ", IFNULL(play." + COLUMN_DURATION + ", 0) FROM "
                + TABLE_NAME + " play" + whereClause(where), args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            // Example: a play starting on a Saturday at 20:15 with 90 minutes adds 90 under day 7,
            // hour 20.
            calendar.setTimeInMillis(cursor.getLong(0) * 1000L);
            HashMap<Integer, List<Integer>> perHour = result.get(calendar.get(Calendar.DAY_OF_WEEK));
            if (perHour == null) {
                perHour = new HashMap<>();
                result.put(calendar.get(Calendar.DAY_OF_WEEK), perHour);
            }
            List<Integer> durations = perHour.get(calendar.get(Calendar.HOUR_OF_DAY));
            if (durations == null) {
                durations = new ArrayList<>();
                perHour.put(calendar.get(Calendar.HOUR_OF_DAY), durations);
            }
            durations.add(cursor.getInt(1));
        }
        cursor.close();
        return result;
    }

    /**
     * Opponent name to the number of plays shared with the player. NPCs and anonymous players are
     * left out unless asked for.
     */
    protected HashMap<String, BigDecimal> getPlayCountPerPlayer(Long playerId, boolean includeNpcPlayers,
                                                                boolean includeAnonymousPlayers) {
        HashMap<String, BigDecimal> counts = new HashMap<>();
        // Each score row of the player is joined with every score row in the same play.
        // COUNT(DISTINCT) counts a shared play once per opponent, even when that opponent has two
        // rows in it.
        Cursor cursor = db.rawQuery("SELECT player.name, player.is_anonymous, player.meta_data, COUNT(DISTINCT other."
                        + SCORE_COLUMN_FK_PLAY_ID + ") FROM " + SCORE_TABLE_NAME + " mine"
                        + " JOIN " + SCORE_TABLE_NAME + " other ON other." + SCORE_COLUMN_FK_PLAY_ID + "=mine." + SCORE_COLUMN_FK_PLAY_ID
                        + " JOIN player player ON player.player_id=other." + SCORE_COLUMN_FK_PLAYER_ID
                        + " WHERE mine." + SCORE_COLUMN_FK_PLAYER_ID + "=? AND other." + SCORE_COLUMN_FK_PLAYER_ID + "!=?"
                        + " GROUP BY player.player_id",
                new String[]{"" + playerId, "" + playerId});
        while (cursor.moveToNext()) {
            if (!includeAnonymousPlayers && cursor.getInt(1) == 1) {
                continue;
            }
            Object isNpc = AppUtils.valueForKeyInMetaData("isNpc", cursor.getString(2));
            if (!includeNpcPlayers && isNpc instanceof Integer && (Integer) isNpc == 1) {
                continue;
            }
            // Keyed by name, so two players with the same name end up under one key holding the
            // count read last.
            counts.put(cursor.getString(0), new BigDecimal(cursor.getInt(3)));
        }
        cursor.close();
        return counts;
    }

    /**
     * Location name to the number of plays of the player there; plays without a location are
     * under the null key.
     */
    protected HashMap<String, BigDecimal> getPlayCountPerLocation(Long playerId) {
        HashMap<String, BigDecimal> counts = new HashMap<>();
        // Grouped by location id; a play whose location row is gone also gets a null name.
        Cursor cursor = db.rawQuery("SELECT location.name, COUNT(*) FROM " + TABLE_NAME + " play"
                        + " LEFT JOIN location location ON location.location_id=play." + COLUMN_FK_LOCATION_ID
                        + " WHERE " + withPlayer("?") + " GROUP BY play." + COLUMN_FK_LOCATION_ID,
                new String[]{"" + playerId});
        while (cursor.moveToNext()) {
            // Plays without a location, or whose location row is gone, are counted under the null
            // key.
            counts.put(cursor.isNull(0) ? null : cursor.getString(0), new BigDecimal(cursor.getInt(1)));
        }
        cursor.close();
        return counts;
    }

    /**
     * Player count to the number of plays with that many players, in ascending player count.
     */
    protected SparseArray<BigDecimal> getPlayCountPerPlayerCount(Long gameId, FilterSettings filter) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        if (gameId != null) {
            and(where, "play." + COLUMN_FK_GAME_ID + "=?");
            args.add("" + gameId);
        }
        appendFilter(where, args, filter);
        SparseArray<BigDecimal> counts = new SparseArray<>();
        // Grouped on the computed count, so a play with a stored count and a play counted from its
        // scores share one bucket when the numbers are equal.
        Cursor cursor = db.rawQuery("SELECT " + playerCountExpression() + " AS player_count_value, COUNT(*) FROM " + TABLE_NAME + " play"
                + whereClause(where) + " GROUP BY player_count_value", args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            // SparseArray keeps its keys sorted ascending.
            counts.put(cursor.getInt(0), new BigDecimal(cursor.getInt(1)));
        }
        cursor.close();
        return counts;
    }

    /**
     * The distinct player counts of the plays in the inclusive period, ascending.
     */
    protected ArrayList<Integer> getPlayerCounts(Date startDate, Date endDate) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        appendDays(where, args, startDate, endDate);
        ArrayList<Integer> playerCounts = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + playerCountExpression() + " AS player_count_value FROM " + TABLE_NAME + " play"
                + whereClause(where) + " ORDER BY player_count_value", args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            playerCounts.add(cursor.getInt(0));
        }
        cursor.close();
        return playerCounts;
    }

    /**
     * Totals over every play of the player: plays, wins, wins in plays that count for the stats,
     * ignored plays, games and locations.
     */
    protected PlayCounts getPlayStatsForPlayer(Long playerId) {
        PlayCounts counts = new PlayCounts();
        counts.objectId = playerId;
        // An aggregate without GROUP BY always returns one row, so a player without plays gets
        // zero counts. COUNT(DISTINCT) leaves NULL game and location ids out.
        Cursor cursor = db.rawQuery("SELECT " + playCountColumns("score") + ", COUNT(DISTINCT play." + COLUMN_FK_GAME_ID
                        + "), COUNT(DISTINCT play." + COLUMN_FK_LOCATION_ID + ") FROM " + SCORE_TABLE_NAME + " score JOIN "
                        + TABLE_NAME + " play ON play." + COLUMN_ID + "=score." + SCORE_COLUMN_FK_PLAY_ID
                        + " WHERE score." + SCORE_COLUMN_FK_PLAYER_ID + "=?",
                new String[]{"" + playerId});
        if (cursor.moveToFirst()) {
            readPlayCounts(cursor, counts);
            // Columns 4 and 5 follow the four columns of playCountColumns.
            counts.gameCount = cursor.getInt(4);
            counts.locationCount = cursor.getInt(5);
        }
        cursor.close();
        return counts;
    }

    /**
     * Per game the player played: the counts of getPlayStatsForPlayer, sorted by sortOption.
     */
    protected ArrayList<PlayCounts> getPlayStatsPerGame(Long playerId, AppUtils.SortOption sortOption) {
        List<String> args = new ArrayList<>();
        args.add("" + playerId);
        // The inner join keeps only plays where the player has a score row, and the win sums read
        // that row.
        return queryPlayCountsPerGame(" JOIN " + SCORE_TABLE_NAME + " score ON score." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID
                + " AND score." + SCORE_COLUMN_FK_PLAYER_ID + "=?", new StringBuilder(), args, sortOption);
    }

    /**
     * Play counts per game in the inclusive period, with the wins of playerId when given. The
     * plays can be limited to those with any (or all) of playerIds, to the games in gameIds, to a
     * location, and to plays that count for the stats.
     */
    protected ArrayList<PlayCounts> getPlayCountsPerGameForPlayers(Date startDate, Date endDate, AppUtils.SortOption sortOption,
                                                                   FilterSettings filter, List<Long> playerIds, boolean allOfPlayers,
                                                                   List<Long> gameIds, Long playerId, Long locationId,
                                                                   boolean excludeIgnoredPlays) {
        List<String> args = new ArrayList<>();
        // The LEFT JOIN keeps plays the player is not in, and their wins sum as 0. The join's "?"
        // comes before any WHERE "?", so its argument is added first.
        String join = " LEFT JOIN " + SCORE_TABLE_NAME + " score ON score." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID
                + " AND score." + SCORE_COLUMN_FK_PLAYER_ID + "=?";
        // A null playerId becomes the text "null", which matches no score row, so every win count
        // is 0.
        args.add("" + playerId);
        StringBuilder where = new StringBuilder();
        appendDays(where, args, startDate, endDate);
        appendFilter(where, args, filter);
        // Any, or all, of playerIds must be in the play; other players are allowed.
        appendPlayers(where, args, playerIds, allOfPlayers, false);
        if (gameIds != null && !gameIds.isEmpty()) {
            // A null or empty gameIds adds no game restriction.
            and(where, "play." + COLUMN_FK_GAME_ID + " IN (" + placeholders(gameIds, args) + ")");
        }
        if (locationId != null) {
            and(where, "play." + COLUMN_FK_LOCATION_ID + "=?");
            args.add("" + locationId);
        }
        if (excludeIgnoredPlays) {
            // IFNULL makes a NULL flag count as not ignored.
            and(where, "IFNULL(play." + COLUMN_IGNORE_STATS + ", 0)=0");
        }
        return queryPlayCountsPerGame(join, where, args, sortOption);
    }

    private ArrayList<PlayCounts> queryPlayCountsPerGame(String join, StringBuilder where, List<String> args,
                                                         AppUtils.SortOption sortOption) {
        // Added here so every caller leaves out plays without a game; with an empty where it
        // becomes the whole condition.
        and(where, "play." + COLUMN_FK_GAME_ID + " IS NOT NULL");
        String order = " ORDER BY game.name COLLATE UNICODE asc";
        if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            // 1 and 2 refer to the first two result columns, the play count and the win count.
            order = " ORDER BY 1 desc, game.name COLLATE UNICODE asc";
        } else if (sortOption == AppUtils.SortOption.RECENT_PLAY) {
            order = " ORDER BY max(play." + COLUMN_PLAY_DATE_TIME + ") desc, game.name COLLATE UNICODE asc";
        } else if (sortOption == AppUtils.SortOption.WIN_COUNT) {
            order = " ORDER BY 2 desc, 1 desc, game.name COLLATE UNICODE asc";
        }
        ArrayList<PlayCounts> result = new ArrayList<>();
        // The JOIN with game also drops plays whose game row is missing.
        Cursor cursor = db.rawQuery("SELECT " + playCountColumns("score") + ", game.game_id, game.name, COUNT(DISTINCT play."
                + COLUMN_FK_LOCATION_ID + ") FROM " + TABLE_NAME + " play JOIN game game ON game.game_id=play." + COLUMN_FK_GAME_ID
                + join + " WHERE " + where + " GROUP BY play." + COLUMN_FK_GAME_ID + order, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            PlayCounts counts = new PlayCounts();
            readPlayCounts(cursor, counts);
            counts.objectId = cursor.getLong(4);
            counts.name = cursor.getString(5);
            counts.locationCount = cursor.getInt(6);
            result.add(counts);
        }
        cursor.close();
        return result;
    }

    /**
     * Columns 0 to 3: plays, wins, wins in plays that count, ignored plays.
     */
    private String playCountColumns(String scoreAlias) {
        // A play without a matching score row adds NULL to the sums, which IFNULL turns into 0
        // when no row has a value. Example: three plays, the player won two, one of the wins in an
        // ignored play, gives 3, 2, 1, 1.
        return "COUNT(DISTINCT play." + COLUMN_ID + "), IFNULL(SUM(" + scoreAlias + "." + SCORE_COLUMN_WIN + "), 0),"
                + " IFNULL(SUM(CASE WHEN " + scoreAlias + "." + SCORE_COLUMN_WIN + "=1 AND IFNULL(play." + COLUMN_IGNORE_STATS
                + ", 0)=0 THEN 1 ELSE 0 END), 0),"
                + " IFNULL(SUM(CASE WHEN play." + COLUMN_IGNORE_STATS + "=1 THEN 1 ELSE 0 END), 0)";
    }

    private void readPlayCounts(Cursor cursor, PlayCounts counts) {
        counts.playCount = cursor.getInt(0);
        counts.winCount = cursor.getInt(1);
        counts.realWinCount = cursor.getInt(2);
        counts.ignoredCount = cursor.getInt(3);
    }

    private String playerCountExpression() {
        // The stored player count wins; only a NULL falls back to counting score rows. NULL with
        // three score rows gives 3, while a stored 5 gives 5 whatever the rows.
        return "IFNULL(play." + COLUMN_PLAYER_COUNT + ", (SELECT COUNT(*) FROM " + SCORE_TABLE_NAME + " s WHERE s."
                + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID + "))";
    }
    // </editor-fold>

    // <editor-fold defaultState="collapsed" desc="Query building">

    private String selectPlays(StringBuilder where, String orderBy, int limit, int offset, List<String> args) {
        // The table is aliased play, which every condition built here refers to.
        String query = "SELECT play.* FROM " + TABLE_NAME + " play" + whereClause(where) + " ORDER BY " + orderBy;
        if (limit > 0 || offset > 0) {
            // A limit of 0 with an offset becomes LIMIT -1, which SQLite reads as no limit: limit
            // 0, offset 40 skips 40 rows and returns the rest. These two values come after all
            // where arguments, matching their place at the end of the text.
            query += " LIMIT ? OFFSET ?";
            args.add("" + (limit > 0 ? limit : -1));
            args.add("" + offset);
        }
        return query;
    }

    private ArrayList<Play> queryPlays(StringBuilder where, List<String> args, String orderBy, int limit, int offset) {
        // selectPlays is evaluated before args.toArray, so the LIMIT and OFFSET values it adds are
        // included.
        Cursor cursor = db.rawQuery(selectPlays(where, orderBy, limit, offset, args), args.toArray(new String[0]));
        ArrayList<Play> plays = (ArrayList<Play>) dataClassesFromCursor(cursor);
        cursor.close();
        return plays;
    }

    private int countPlays(StringBuilder where, List<String> args) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " play" + whereClause(where), args.toArray(new String[0]));
        // COUNT(*) always gives one row; the 0 only covers a cursor without one.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    private List<Long> queryLongs(String query, List<String> args) {
        List<Long> values = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            values.add(cursor.getLong(0));
        }
        cursor.close();
        return values;
    }

    private static String whereClause(StringBuilder where) {
        // A null or empty builder adds no WHERE at all.
        return where == null || where.length() == 0 ? "" : " WHERE " + where;
    }

    private static void and(StringBuilder where, String condition) {
        // Only a non-empty builder gets the AND, so the first condition needs no special case.
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(condition);
    }

    /**
     * One "?" per value, with the values added to args in order.
     */
    private static String placeholders(Collection<?> values, List<String> args) {
        // [4, 9] gives "?,?" and adds "4" and "9" to args; an empty collection gives "" and adds
        // nothing.
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("?");
            args.add("" + value);
        }
        return sb.toString();
    }

    private static String withPlayer(String playerIdExpression) {
        // playerIdExpression goes into the SQL text as given; the callers here pass "?" and add
        // the id to args.
        return "EXISTS (SELECT 1 FROM " + SCORE_TABLE_NAME + " s WHERE s." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID
                + " AND s." + SCORE_COLUMN_FK_PLAYER_ID + "=" + playerIdExpression + ")";
    }

    private static String linkedToTags(String tagIdsExpression) {
        // A play matches when a listed tag is linked to the play itself or to its game.
        return "EXISTS (SELECT 1 FROM tag_links tl WHERE tl.fk_tag_id IN (" + tagIdsExpression + ") AND (tl.fk_play_id=play."
                + COLUMN_ID + " OR tl.fk_game_id=play." + COLUMN_FK_GAME_ID + "))";
    }

    private static void appendTag(StringBuilder where, List<String> args, Long tagId) {
        if (tagId != null) {
            and(where, linkedToTags("?"));
            args.add("" + tagId);
        }
    }

    /**
     * Played from dateFrom up to, not including, dateTo; a null date leaves that side open.
     */
    private static void appendPeriod(StringBuilder where, List<String> args, Date dateFrom, Date dateTo) {
        // Half-open by instant: from 10:00 to 12:00 keeps a play at 10:00 and drops one at 12:00.
        if (dateFrom != null) {
            and(where, "play." + COLUMN_PLAY_DATE_TIME + ">=?");
            args.add("" + dateFrom.getTime() / 1000);
        }
        if (dateTo != null) {
            and(where, "play." + COLUMN_PLAY_DATE_TIME + "<?");
            args.add("" + dateTo.getTime() / 1000);
        }
    }

    /**
     * Played on the days from dateFrom to dateTo, both included; a null date leaves that side open.
     */
    private static void appendDays(StringBuilder where, List<String> args, Date dateFrom, Date dateTo) {
        // Compares the yyyyMMdd text, so an end date at 08:00 still includes plays later that day,
        // unlike appendPeriod.
        if (dateFrom != null) {
            and(where, "play." + COLUMN_PLAY_DATE_YMD + ">=?");
            args.add(ymd(dateFrom));
        }
        if (dateTo != null) {
            and(where, "play." + COLUMN_PLAY_DATE_YMD + "<=?");
            args.add(ymd(dateTo));
        }
    }

    private static void appendPlayers(StringBuilder where, List<String> args, List<Long> playerIds, boolean allOfPlayers,
                                      boolean noOtherPlayers) {
        // A null or empty list adds no player condition.
        if (playerIds == null || playerIds.isEmpty()) {
            return;
        }
        String scores = " FROM " + SCORE_TABLE_NAME + " s WHERE s." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID
                + " AND s." + SCORE_COLUMN_FK_PLAYER_ID;
        if (allOfPlayers) {
            // All: the number of distinct listed players in the play must equal the list size.
            // With ids [1, 2], a play with 1, 2 and 5 counts 2 and matches, while one with only 1
            // counts 1 and does not. A duplicate in playerIds raises the size above any possible
            // count, so nothing matches.
            and(where, "(SELECT COUNT(DISTINCT s." + SCORE_COLUMN_FK_PLAYER_ID + ")" + scores + " IN ("
                    + placeholders(playerIds, args) + "))=CAST(? AS INTEGER)");
            args.add("" + playerIds.size());
        } else {
            // Any: at least one score row belongs to a listed player.
            and(where, "EXISTS (SELECT 1" + scores + " IN (" + placeholders(playerIds, args) + "))");
        }
        if (noOtherPlayers) {
            // Exact: no score row may belong to a player outside the list. A score with a NULL
            // player id makes NOT IN give NULL, so it does not count as another player. The ids
            // are added to args a second time for this second list.
            and(where, "NOT EXISTS (SELECT 1" + scores + " NOT IN (" + placeholders(playerIds, args) + "))");
        }
    }

    /**
     * Applies an active filter: games, locations, players (any, all, or exactly these), player
     * counts, the inclusive date period, new-to-me plays, excluded plays and tag groups (a play
     * or its game must have a tag of each positive group and none of the negative ones).
     */
    private static void appendFilter(StringBuilder where, List<String> args, FilterSettings filter) {
        // An inactive filter adds nothing, whatever it holds.
        if (filter == null || !filter.isFilterActive()) {
            return;
        }
        if (!filter.getFilteredGameIds().isEmpty()) {
            and(where, "play." + COLUMN_FK_GAME_ID + " IN (" + placeholders(filter.getFilteredGameIds(), args) + ")");
        }
        if (!filter.getFilteredLocationIds().isEmpty()) {
            and(where, "play." + COLUMN_FK_LOCATION_ID + " IN (" + placeholders(filter.getFilteredLocationIds(), args) + ")");
        }
        // Exact means all of the players and no others; the and filter alone needs all of them;
        // otherwise any one is enough.
        appendPlayers(where, args, filter.getFilteredPlayerIds(), filter.isAndPlayerFilter() || filter.isExactPlayerFilter(),
                filter.isExactPlayerFilter());
        if (!filter.getFilteredPlayerCounts().isEmpty()) {
            // Compares the stored player_count column only, so a play with NULL there matches none
            // of these counts.
            and(where, "play." + COLUMN_PLAYER_COUNT + " IN (" + placeholders(filter.getFilteredPlayerCounts(), args) + ")");
        }
        appendDays(where, args, filter.getFilterFromDate(), filter.getFilterToDate());
        if (filter.isNewToMeFilter()) {
            // Matches plays where the player marked is_me has the new-player flag.
            and(where, "EXISTS (SELECT 1 FROM " + SCORE_TABLE_NAME + " s JOIN player p ON p.player_id=s." + SCORE_COLUMN_FK_PLAYER_ID
                    + " WHERE s." + SCORE_COLUMN_FK_PLAY_ID + "=play." + COLUMN_ID + " AND s." + SCORE_COLUMN_IS_NEW_PLAYER
                    + "=1 AND p.is_me=1)");
        }
        if (filter.getFilterExcludedPlayUuids() != null && !filter.getFilterExcludedPlayUuids().isEmpty()) {
            and(where, "play." + COLUMN_UUID + " NOT IN (" + placeholders(filter.getFilterExcludedPlayUuids(), args) + ")");
        }
        Pair<List<List<Long>>, List<List<Long>>> tagIds = filter.getPositiveNegativeTagIdsList();
        if (tagIds != null) {
            if (tagIds.first != null) {
                // Each positive group is one condition: a play or its game needs any tag of the
                // group, and every group must match.
                for (List<Long> group : tagIds.first) {
                    if (!group.isEmpty()) {
                        and(where, linkedToTags(placeholders(group, args)));
                    }
                }
            }
            if (tagIds.second != null) {
                for (List<Long> group : tagIds.second) {
                    if (!group.isEmpty()) {
                        // Each negative group rejects a play when the play or its game has any tag
                        // of that group.
                        and(where, "NOT " + linkedToTags(placeholders(group, args)));
                    }
                }
            }
        }
    }

    private static String ymd(Date date) {
        // A new formatter each call, since SimpleDateFormat is not thread safe; Locale.US keeps
        // the digits ASCII, and the device's default time zone decides the day.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    private static Long seconds(Date date) {
        // null stays null; milliseconds are cut, so 1999 ms gives 1.
        return date == null ? null : date.getTime() / 1000;
    }

    private static Long getLong(Cursor cursor, ColumnIndexCache cache, String column) {
        int index = cache.getColumnIndex(cursor, column);
        // Checks for NULL first, since cursor.getLong reads NULL as 0.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    private static Integer getInt(Cursor cursor, ColumnIndexCache cache, String column) {
        int index = cache.getColumnIndex(cursor, column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static Date getDate(Cursor cursor, ColumnIndexCache cache, String column) {
        int index = cache.getColumnIndex(cursor, column);
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index) * 1000L);
    }
    // </editor-fold>
}
