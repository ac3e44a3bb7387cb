/*
 * Gives the app one entry point over the SQLite read database. Per-table helpers for plays, games,
 * copies, groups, tags, locations, players and challenges are created lazily, and most public
 * methods forward to one of them. The sync methods share two WHERE clauses: one picks rows never
 * synced or changed since their last sync, the other rows not synced since a cutoff. A few methods
 * do their own work: deleting imported plays and reporting orphaned players, locations and games,
 * in-memory filtering of a game's plays, and two AsyncTask jobs that compute minutes played per
 * day and play statistics for three day windows and report them through callbacks. Several overall
 * results are cached on the instance until clearCaches is called.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSGameStatsLoader;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.playData.PlayData;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

/**
 * Helper class to ease the loading of data objects from the database
 */
public class DataLoader {

    /**
     * Receives the per-day totals built by calculatePlayDurationPerDate, keyed by "yyyyMMdd"
     * strings, with one entry for every day of the range, zero included.
     */
    public interface PlayDurationCalculatorCallback {
        void playDurationPerDate(HashMap<String, Integer> playDurationPerDay);
    }

    /**
     * batch is 0, 1 or 2 for the three day windows of getStatsForDays; statsResults is the
     * seven-slot array laid out by copyResultsInArray.
     */
    public interface StatsResults {
        void statsResults(int batch, Object[] statsResults);
    }

    /**
     * Each helper is created on first use by its getter and then reused, and all of them share
     * readDatabase. The getters do no locking, so two threads that first call one at the same time
     * may each build their own helper.
     */
    private PlayHelper playHelper = null;
    private GameHelper gameHelper = null;
    private GameCopyHelper gameCopyHelper = null;
    private GroupHelper groupHelper = null;
    private TagHelper tagHelper = null;
    private LocationHelper locationHelper = null;
    private PlayerHelper playerHelper = null;
    private ChallengeHelper challengeHelper = null;

    private SQLiteDatabase readDatabase = null;

    /**
     * Set before a getStatsForDays task starts and cleared in its onPostExecute; while it is set,
     * further calls return without calling their handler.
     */
    private boolean statsForDaysBusy = false;
    /**
     * The three finished result arrays of getStatsForDays. Once set, they are replayed instead of
     * reading the database, whatever day counts a later call passes, until clearCaches sets this
     * to null.
     */
    private Object[][] statsForDaysCache = null;

    private ArrayList<BigDecimal> playCountPerDayOfWeekCache = null;
    private SparseArray<BigDecimal> playCountPerPlayerCountOverallCache = null;
    /**
     * The overall per-date counts are valid only for the exact start and end Date values held in
     * the next two fields; a later overall query with other dates replaces all three.
     */
    private HashMap<String, Integer> playCountPerDateOverallCache = null;
    private Date playCountPerDateCacheFromDate = null;
    private Date playCountPerDateCacheToDate = null;

    /**
     * Text of the score_none string resource; stays null when the loader is built without a
     * Context.
     */
    private String noneString = null;

    public DataLoader(Context context) {
        this.readDatabase = AppUtils.getReadDatabase(context);
        if (context != null) {
            noneString = context.getString(R.string.score_none);
        }
    }

    /**
     * Walks the days from fromDate to endDateInclusive and sums minutes played per day. With a
     * game, the minutes come from that game's stats in the map; without one, each play on the day
     * adds its recorded duration, or else its game's average for that player count, or else the
     * game's default average. Runs on the calling thread and hands the map to the callback at the
     * end. Example: a range of three days always yields three keys, even when nothing was played.
     */
    private void calculatePlayDurationPerDate(HashMap<Long, BGSGameStats> inOutGameStatsHashMap, Game game, Player player, Calendar fromDate, Calendar endDateInclusive, PlayDurationCalculatorCallback callback) {
        HashMap<String, Integer> playDurationPerDate = new HashMap<>();
        PlayHelper helper = getPlayHelper();
        // The fixed US locale keeps the keys as plain digits on any device; the same string is
        // used to look up the game's play data by date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Cloned so advancing the day does not move the caller's fromDate, which
        // getPlayDurationPerDate also reads.
        Calendar cal = (Calendar) fromDate.clone();

        // after() makes the end inclusive: when cal equals endDateInclusive the day is still
        // counted. It compares full timestamps, so if fromDate carries a later time of day than
        // endDateInclusive, the last day is not reached.
        while (!cal.after(endDateInclusive)) {
            String date = dateFormat.format(cal.getTime());
            int duration = 0;

            if (game != null) {
                // A game without loaded stats leaves every day at zero.
                BGSGameStats gameStats = inOutGameStatsHashMap.get(game.getId());
                if (gameStats != null) {
                    List<PlayData> playDataList = gameStats.getPlayDataBase().getPlayDataForYmdDate(date);
                    duration = gameStats.getPlayDataBase().getTotalPlayTime(playDataList);
                }
            } else {
                // A null player asks for plays of all players; no game id is passed because no
                // game was given.
                ArrayList<Play> playListForDate = helper.getPlaysOnDate(cal.getTime(), null, player == null ? null : player.getId());
                for (Play play : playListForDate) {
                    int playDuration;

                    // A recorded duration wins; zero or a negative value falls back to an estimate
                    // from the game's stats.
                    if (play.getDuration() > 0) {
                        playDuration = play.getDuration();
                    } else if (play.getPlayedGameId() != null) {
                        BGSGameStats gameStats = inOutGameStatsHashMap.get(play.getPlayedGameId());
                        if (gameStats == null) {
                            // Plays of games whose stats were not loaded add nothing to the day.
                            continue;
                        }
                        playDuration = gameStats.getAverageDurationMinForPlayerCount(play.getPlayerCount());
                        // Zero means no average for that player count, so the game's default is
                        // used. Example: a four-player play with no four-player timings and a
                        // default of 45 adds 45 minutes.
                        if (playDuration == 0) {
                            playDuration = gameStats.getDefaultAverageMinutes();
                        }
                    } else {
                        // A play with no duration and no game has nothing to estimate from.
                        continue;
                    }

                    duration += playDuration;
                }
            }

            // Written even when zero, so the callback sees every day of the range.
            playDurationPerDate.put(date, duration);

            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        callback.playDurationPerDate(playDurationPerDate);
    }

    /**
     * Fills the seven slots of one window: 0 play count, 1 players, 2 games, 3 locations, 4 games
     * new to the "me" player, 5 ids of up to five games and 6 their counts in the same order.
     * getStatsForDays may call it more than once on the same array, and each call overwrites every
     * slot with the running totals.
     */
    private void copyResultsInArray(Object[] statsResultsToFill, int playCount, int playerCount, int gameCount, int locationCount, int firstTimeGamesCount, CounterHashMap<Long, Counter> countsPerGame) {
        statsResultsToFill[0] = playCount;
        statsResultsToFill[1] = playerCount;
        statsResultsToFill[2] = gameCount;
        statsResultsToFill[3] = locationCount;
        statsResultsToFill[4] = firstTimeGamesCount;

        if (countsPerGame != null) {
            HashMap<Long, Counter> gameCountsMap = countsPerGame.toHashMap();
            Map<Long, Counter> sortedMap = AppUtils.sortByValue(gameCountsMap);
            ArrayList<Map.Entry<Long, Counter>> sortedEntries = new ArrayList<>(sortedMap.entrySet());
            // New lists are built on each call, so a window already published keeps its own lists
            // when later windows are filled.
            ArrayList<Long> gameIdList = new ArrayList<>();
            ArrayList<Integer> gamePlayCounts = new ArrayList<>();

            int sortedEntriesSize = sortedEntries.size();
            // Takes up to five entries from the end of the value-sorted order, last one first.
            // Example: with seven games, entries seven down to three are kept, and slots 5 and 6
            // stay aligned by position.
            for (int i = 0; i < Math.min(sortedEntriesSize, 5); i++) {
                Map.Entry<Long, Counter> entry = sortedEntries.get(sortedEntriesSize - 1 - i);

                gameIdList.add(entry.getKey());
                gamePlayCounts.add(entry.getValue().getValue());
            }
            statsResultsToFill[5] = gameIdList;
            statsResultsToFill[6] = gamePlayCounts;
        } else {
            statsResultsToFill[5] = null;
            statsResultsToFill[6] = null;
        }
    }

    /**
     * WHERE clause for a full sync: rows never synced (the sync column is null) or modified after
     * their last sync. It has no placeholder, so callers pass null selection arguments.
     */
    private String gamesModifiedSinceLastSync(DataHelper helper) {
        return helper.getColumnLastCloudSync() + " IS NULL " +
                "OR " + helper.getColumnModificationDateTime() + " > " + helper.getColumnLastCloudSync();
    }

    /**
     * WHERE clause for a dated sync: rows never synced or last synced before the single ?
     * argument, which callers fill with the cutoff in whole seconds since the epoch.
     */
    private String gamesNotSyncedSinceWhereClause(DataHelper helper) {
        return helper.getColumnLastCloudSync() + " IS NULL " +
                "OR " + helper.getColumnLastCloudSync() + " < ?";
    }

    private LocationHelper getLocationHelper() {
        if (this.locationHelper == null) {
            this.locationHelper = new LocationHelper(this.readDatabase);
        }
        return this.locationHelper;
    }

    private PlayerHelper getPlayerHelper() {
        if (this.playerHelper == null) {
            this.playerHelper = new PlayerHelper(this.readDatabase);
        }
        return this.playerHelper;
    }

    /**
     * Passes the link source and sync date on and returns the TagLink the helper gives back; the
     * two-argument overload below returns nothing.
     */
    public TagLink addTagToObject(Tag tag, TaggableDataClass taggableObject, String linkSource, Long lastSyncDate) {
        return getTagHelper().linkTagToObject(tag, taggableObject, linkSource, lastSyncDate);
    }

    public void addTagToObject(Tag tag, TaggableDataClass taggableObject) {
        getTagHelper().linkTagToObject(tag, taggableObject);
    }

    public void cleanTagSyncLogEntries(Context context) {
        TagSyncLogHelper.cleanLogEntries(context);
    }

    /**
     * The next call of each cached method queries again. The stored date bounds are kept but
     * ignored while the map is null. A getStatsForDays task still running will store its result
     * when it finishes, after this call.
     */
    public void clearCaches() {
        statsForDaysCache = null;
        playCountPerDayOfWeekCache = null;
        playCountPerPlayerCountOverallCache = null;
        playCountPerDateOverallCache = null;
    }

    public void deleteAllCollectionSyncLogEntries(Context context) {
        CollectionSyncLogHelper.deleteAllLogEntries(context);
    }

    public void deleteBggProperties() {
        getGameHelper().deleteBggProperties();
    }

    /**
     * Deletes the imported plays in the date range whose import source type is missing or equals
     * importSourceType, then finds which affected players, locations and games have no play left.
     * Returns four lists: one holding the number of imported plays found in the range, then
     * orphaned player ids, location ids and game ids. The orphans are only reported here, not
     * deleted.
     */
    public ArrayList[] deleteImportedPlays(Context context, Date playDateFrom, Date playDateTo, String importSourceType) {
        PlayHelper helper = getPlayHelper();
        ArrayList<Play> importedPlays = helper.getImportedPlaysBetweenDates(playDateFrom, playDateTo);

        // Ids are collected from each play before it is deleted, because afterwards nothing
        // records what it touched; sets keep each id once, so it is checked only once below.
        HashSet<Long> gamesAffected = new HashSet<>();
        HashSet<Long> locationsAffected = new HashSet<>();
        HashSet<Long> playersAffected = new HashSet<>();

        for (Play p : importedPlays) {
            String playDataSourceType = (String) p.getMeta("MetaDataImportSourceType");
            // A play without source type metadata counts as coming from this source and is deleted
            // too.
            if (playDataSourceType == null || playDataSourceType.equals(importSourceType)) {
                for (Play.PlayerScore ps : p.getScores()) {
                    if (ps.getPlayer() != null) {
                        playersAffected.add(ps.getPlayerId());
                    }
                }

                if (p.getPlayLocationId() != null) {
                    locationsAffected.add(p.getPlayLocationId());
                }

                if (p.getPlayedGameId() != null) {
                    gamesAffected.add(p.getPlayedGameId());
                }

                for (Play.ExpansionPlay expPlay : p.getExpansionPlays()) {
                    // Expansion games count as affected as well, so an expansion that was only
                    // played in deleted plays can be reported.
                    gamesAffected.add(expPlay.getExpansionGameId());
                }

                p.deleteFromDatabase(context, null);
            }
        }

        ArrayList<Long> orphanedPlayers = new ArrayList<>();
        ArrayList<Long> orphanedLocations = new ArrayList<>();
        ArrayList<Long> orphanedGames = new ArrayList<>();

        for (Long playerId : playersAffected) {
            ArrayList<Play> plays = helper.getPlaysForPlayerId(playerId, null, null);
            // These checks run after all deletes, so a player shared by several deleted plays is
            // judged on what remains.
            if (plays.size() == 0) {
                orphanedPlayers.add(playerId);
            }
        }

        for (Long locationId : locationsAffected) {
            ArrayList<Play> plays = helper.getPlaysForLocationId(locationId, 0, 0, null, null);
            if (plays.size() == 0) {
                orphanedLocations.add(locationId);
            }
        }

        for (Long gameId : gamesAffected) {
            ArrayList<Play> plays = helper.getPlaysForGameId(gameId, 0, 0, null, 0, null);
            // A game is only orphaned when it also has no copies, so owned but unplayed games stay
            // out of the list.
            if (plays.size() == 0 && Game.getInstance(context, gameId).getCopies().size() == 0) {
                orphanedGames.add(gameId);
            }
        }

        ArrayList<Long> playCountPerObjectType = new ArrayList<>();
        // The size of the whole fetched list, so plays kept above because of another source type
        // are counted as well.
        playCountPerObjectType.add((long) importedPlays.size());

        return new ArrayList[] { playCountPerObjectType, orphanedPlayers, orphanedLocations, orphanedGames };
    }

    public ArrayList<Challenge> getActiveChallenges(Date countPlaysFrom) {
        return getChallengeHelper().getActiveChallenges(countPlaysFrom);
    }

    public ArrayList<Challenge> getActiveChallengesWithAutofill(Date countPlaysFrom) {
        return getChallengeHelper().getActiveChallengesWithAutofill(countPlaysFrom);
    }

    public ArrayList<Challenge> getAllChallenges() {
        return getChallengeHelper().getAllChallenges();
    }

    public List<DeletedObject> getAllDeletedObjects() {
        return DeletedObject.getAllDeletedObjects(getReadDatabase());
    }

    public ArrayList<GameCopy> getAllGameCopies() {
        return getGameCopyHelper().getGameCopies(null, null, null);
    }

    public ArrayList<Game> getAllGames(AppUtils.SortOption sortOption) {
        return getGameHelper().getDetailedGames(sortOption);
    }

    public List<Group> getAllGroups() {
        return getGroupHelper().getAllGroups(AppUtils.SortOption.ALPHABETICAL);
    }

    public ArrayList<Location> getAllLocations(AppUtils.SortOption sortOption, boolean ascending) {
        return getLocationHelper().getDetailedLocations(sortOption, ascending);
    }

    public ArrayList<Player> getAllPlayers(AppUtils.SortOption sortOption, boolean ascending) {
        return getPlayerHelper().getDetailedPlayers(sortOption, ascending);
    }

    public ArrayList<Player> getAllPlayers(AppUtils.SortOption sortOption, boolean ascending, boolean includeNonCollectableManPlayers) {
        return getPlayerHelper().getDetailedPlayers(sortOption, ascending, includeNonCollectableManPlayers);
    }

    public ArrayList<Play> getAllPlays(int startAt, int count, FilterSettings filter, Long sourceGameId) {
        return getAllPlays(startAt, count, filter, false, false, 0, false, sourceGameId);
    }

    public ArrayList<Play> getAllPlays(int startAt, int count, FilterSettings filter, boolean isSecondaryOrdering, boolean secondaryOrderingDescending, int tertiaryOrderField, boolean tertiaryOrderingDescending, Long sourceGameId) {
        return getPlayHelper().getAllPlays(startAt, count, filter, isSecondaryOrdering, secondaryOrderingDescending, tertiaryOrderField, tertiaryOrderingDescending, sourceGameId);
    }

    public int getAllPlaysCount(FilterSettings filter, boolean isSecondaryOrdering, boolean secondaryOrderingDescending, int tertiaryOrderField, boolean tertiaryOrderingDescending, Long sourceGameId) {
        return getPlayHelper().getAllPlaysCount(filter, isSecondaryOrdering, secondaryOrderingDescending, tertiaryOrderField, tertiaryOrderingDescending, sourceGameId);
    }

    /**
     * Get all tags
     */
    ArrayList<Tag> getAllTags() {
        return getTagHelper().getTags(null, null, null);
    }

    /**
     * Re-sorts the helper's list with AppUtils.naturalOrderingCompare under the default locale
     * collator. If that sort throws, the error goes to Crashlytics and the list is sorted again
     * with the plain collator, so the caller still gets a sorted list.
     */
    public List<Tag> getAllTags(String excludeTagName) {
        ArrayList<Tag> tagList = getTagHelper().getAllTags(AppUtils.SortOption.ALPHABETICAL, excludeTagName);

        final Collator collator = Collator.getInstance();
        try {
            // Collections.sort can throw IllegalArgumentException when a comparator is
            // inconsistent; the catch covers that and any other Throwable.
            Collections.sort(tagList, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    return AppUtils.naturalOrderingCompare(o1.getDisplayName(), o2.getDisplayName(), collator, false);
                }
            });
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
            Collections.sort(tagList, new Comparator<Tag>() {
                @Override
                public int compare(Tag o1, Tag o2) {
                    return collator.compare(o1.getDisplayName(), o2.getDisplayName());
                }
            });
        }

        return tagList;
    }

    public ArrayList<Game> getBaseGamesWithPreviouslyPlayedAmount() {
        return getGameHelper().getBaseGamesWithPreviouslyPlayedAmount();
    }

    public List<BggEntity> getBggEntities(List<Integer> bggIds, String bggEntityType) {
        return BggEntityHelper.getBggEntities(readDatabase, bggIds, bggEntityType);
    }

    public List<BggEntity> getBggEntitiesOfType(String bggEntityType) {
        return BggEntityHelper.getBggEntitiesOfType(readDatabase, bggEntityType);
    }

    public BggEntity getBggEntity(Integer bggId, String bggEntityType) {
        return BggEntityHelper.getBggEntity(readDatabase, bggId, bggEntityType);
    }

    public ArrayList<Game> getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince(Date date) {
        return getGameHelper().getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince(date);
    }

    public ArrayList<Game> getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSinceSync() {
        return getGameHelper().getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSince(null);
    }

    public ChallengeHelper getChallengeHelper() {
        if (this.challengeHelper == null) {
            this.challengeHelper = new ChallengeHelper(this.readDatabase);
        }
        return this.challengeHelper;
    }

    public ArrayList<Challenge> getChallengesForGameId(long gameId) {
        return getChallengeHelper().getChallengesForGameId(gameId);
    }

    /**
     * dateLimited selects the dated clause with the cutoff in seconds, e.g. 1,700,000,000,500 ms
     * becomes "1700000000"; otherwise the clause without arguments is used. cutoffDate is read
     * only when dateLimited is true.
     */
    public ArrayList<Challenge> getChallengesToSync(boolean dateLimited, Date cutoffDate) {
        ChallengeHelper helper = getChallengeHelper();
        return helper.getChallenges(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    public List<Long> getCollectionIdsWithDuplicateGameCopies() {
        return getGameCopyHelper().getCollectionIdsWithDuplicateGameCopies();
    }

    public List<CollectionSyncLogEntry> getCollectionSyncLogEntries() {
        return CollectionSyncLogHelper.getAllLogEntries(this.readDatabase);
    }

    /**
     * Returns the number of plays that don't have a BGG play id.
     */
    public int getCountOfPlaysWithoutABggId() {
        return getPlayHelper().getCountOfPlaysWithoutABggId();
    }

    public List<DeletedObject> getDeletedObjects(String tableName, Long externalId) {
        return DeletedObject.getDeletedObjectsOnExternalId(getReadDatabase(), tableName, externalId);
    }

    public List<DeletedObject> getDeletedObjectsSince(String tableName, Date date) {
        return DeletedObject.getDeletedObjectsSince(getReadDatabase(), tableName, date);
    }

    public ArrayList<DeletedObject> getDeletedObjectsToSync(boolean dateLimited, Date cutoffDate) {
        return DeletedObject.getDeletedObjectsSince(getReadDatabase(), cutoffDate, dateLimited);
    }

    public ArrayList<DeletedObject> getDeletedSyncedObjects(String tableName) {
        return DeletedObject.getDeletedSyncedObjectsOfTypeSince(getReadDatabase(), tableName, null);
    }

    public ArrayList<DeletedObject> getDeletedSyncedObjectsSince(String tableName, Date cutoffDate) {
        return DeletedObject.getDeletedSyncedObjectsOfTypeSince(getReadDatabase(), tableName, cutoffDate);
    }

    /**
     * Searches every play of every game that shares the BGG id of the play's game. A match needs
     * ImportSourceId metadata equal to the play's BGG id and ImportDuplicateCounter equal to
     * counter. Returns the first match or null. play.getPlayedGame() must not be null.
     */
    public Play getDuplicatePlayWithCounter(Play play, Integer counter) {
        GameHelper helper = getGameHelper();
        List<Game> games = helper.getGamesByBggId(play.getPlayedGame().getBggId());
        for (Game g : games) {
            for (Play p : g.getPlays()) {
                Integer importId = (Integer) p.getMeta("ImportSourceId");
                Integer duplicateCounter = (Integer) p.getMeta("ImportDuplicateCounter");

                // Plays without either import metadata value never match.
                if (importId != null && duplicateCounter != null && importId.equals(play.getBggId()) && duplicateCounter.equals(counter)) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * -1 stands for "no expansion" and is passed on as null.
     */
    public ArrayList<Play> getExpansionPlaysIncludingScores(long expansionGameId, Date start, Date end, boolean includeCopies) {
        return getPlayHelper().getPlaysIncludingScores(
                (expansionGameId == -1L ? null : expansionGameId),
                start,
                end,
                includeCopies,
                null,
                true,
                true);
    }

    public ArrayList<Game> getFilteredGames(AppUtils.SortOption sortOption, boolean descending, FilterDefinition filterDefinition) {
        return getGameHelper().getDetailedGames(sortOption, descending, filterDefinition, null, null);
    }

    public Date getFirstPlayForPlayer(long playerId) {
        return getPlayHelper().getFirstPlayForPlayer(playerId);
    }

    public List<Integer> getGameBggIdsHavingCollectionId() {
        return getGameHelper().getGameBggIdsHavingCollectionId();
    }

    /**
     * Retrieves the bggIds of the games with a copy having a status, that have no collection sync entry yet.
     *
     * @return The list of unique bggIds
     */
    public List<Integer> getGameBggIdsHavingStatusWithoutCollectionId() {
        List<GameCopy> collectionGamesToCreate = getGameCopyHelper().getGameCopiesHavingStatus(true);
        // A set keeps each BGG id once when several copies belong to games with the same id; the
        // returned list has no defined order.
        Set<Integer> bggIds = new HashSet<>();

        for (GameCopy g : collectionGamesToCreate) {
            Game game = g.getGame();
            if (game == null) {
                continue;
            }

            String gameEntryUuidForCollectionSync = (String) game.getMeta("GameEntryUuidForCollectionSync");
            Integer gameBggId = game.getBggId();
            // Skips games that already carry a collection sync entry id in their metadata and
            // games without a positive BGG id.
            if (gameEntryUuidForCollectionSync != null || gameBggId == null || gameBggId <= 0) {
                continue;
            }

            bggIds.add(gameBggId);
        }

        return new ArrayList<>(bggIds);
    }

    public Game getGameByBggId(int bggId) {
        return getGameHelper().getGameByBggId(bggId);
    }

    public Game getGameByName(String gameName) {
        return getGameHelper().getGameByName(new Game(), gameName);
    }

    public List<GameCopy> getGameCopiesByCollectionId(Long collectionId) {
        GameCopyHelper helper = getGameCopyHelper();
        return helper.getGameCopiesByCollectionId(collectionId);
    }

    public ArrayList<GameCopy> getGameCopiesToSync(boolean dateLimited, Date cutoffDate) {
        GameCopyHelper helper = getGameCopyHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to game copies.
        return helper.getGameCopies(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }


    /**
     * Get all game copies that have a collection item id
     */
    public List<GameCopy> getGameCopiesWithCollectionId() {
        return getGameCopyHelper().getGameCopiesWithCollectionId();
    }

    public List<GameCopy> getGameCopiesWithCollectionIdAndNotBggUserName(String bggUserName) {
        // A null user name returns an empty list without querying.
        if (bggUserName == null) {
            return new ArrayList<>();
        }

        return getGameCopyHelper().getGameCopiesWithCollectionIdAndNotBggUserName(bggUserName);
    }

    public GameCopy getGameCopyByCollectionId(Long collectionId) {
        List<GameCopy> list = getGameCopyHelper().getGameCopiesByCollectionId(collectionId);
        // The first copy for the id, or null if there is none.
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    protected GameCopyHelper getGameCopyHelper() {
        if (this.gameCopyHelper == null) {
            this.gameCopyHelper = new GameCopyHelper(this.readDatabase);
        }
        return this.gameCopyHelper;
    }

    GameHelper getGameHelper() {
        if (this.gameHelper == null) {
            this.gameHelper = new GameHelper(this.readDatabase);
        }
        return this.gameHelper;
    }

    /**
     * Determine if a game was new for a given player in the given date period.
     */
    public boolean getGameWasNewToMeInPeriod(long gameId, Date start, Date end, long playerId) {
        return getPlayHelper().getGameWasNewToMeInPeriod(gameId, start, end, playerId);
    }

    public List<Game> getGamesByBggId(int bggId) {
        return getGameHelper().getGamesByBggId(bggId);
    }

    public int getGamesCount(FilterDefinition filterDefinition) {
        return getGameHelper().getGamesCount(filterDefinition);
    }

    public List<Game> getGamesForPlaysInLocationIds(Context context, List<Long> locationIdsToUse) {
        return getPlayHelper().getGamesForPlaysInLocationIds(context, locationIdsToUse);
    }

    public List<Game> getGamesForTag(Context context, Tag tag) {
        return (List<Game>) getTagHelper().getLinkedObjects(context, tag, Game.class);
    }

    public ArrayList<Game> getGamesModifiedSince(Date cutoffDate) {
        return getGameHelper().getGamesModifiedSince(cutoffDate);
    }

    public ArrayList<Game> getGamesToSync(boolean dateLimited, Date cutoffDate) {
        GameHelper helper = getGameHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to games.
        return helper.getGames(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    /**
     * Get a list with games that have a local image attached
     */
    public List<Game> getGamesWithLocalImages() {
        return getGameHelper().getGamesWithLocalImages();
    }

    /**
     * Get all games that have one or more tags attached
     */
    public List<Game> getGamesWithTags() {
        return getGameHelper().getGamesWithTags();
    }

    /**
     * Retrieves a group identified by its name and type.
     *
     * @param groupName name of the group
     * @param groupType type of the group
     * @return the group
     */
    public Group getGroup(String groupName, String groupType) {
        return getGroupHelper().getGroup(groupName, groupType);
    }

    protected GroupHelper getGroupHelper() {
        if (this.groupHelper == null) {
            this.groupHelper = new GroupHelper(this.readDatabase);
        }
        return this.groupHelper;
    }

    public List<Group> getGroupsOfType(String type) {
        return getGroupHelper().getGroupsOfType(type);
    }

    public ArrayList<Group> getGroupsToSync(boolean dateLimited, Date cutoffDate) {
        GroupHelper helper = getGroupHelper();
        // The shared clause is wrapped in parentheses because it contains OR; without them the AND
        // conditions would bind only to its second half, and internal or default groups would pass
        // through the IS NULL branch.
        String criteria = " ("
                + (dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper))
                + ") AND is_internal=0 AND is_default=0 ";

        return helper.getGroups(
                criteria,
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    public List<Group> getGroupsWithNameLike(String groupNamePart) {
        return getGroupHelper().getGroupsWithNameLike(groupNamePart);
    }

    public List<Group> getGroupsWithNameLikeModifiedSince(String groupNamePart, Date modifiedSince) {
        return getGroupHelper().getGroupsWithNameLikeModifiedSince(groupNamePart, modifiedSince);
    }

    public List<Play> getImportedPlaysBetweenDates(Date earliestDate, Date latestDate) {
        return getPlayHelper().getImportedPlaysBetweenDates(earliestDate, latestDate);
    }

    public Play getLastPlay() {
        return getPlayHelper().getLastPlay();
    }

    public Location getLocationByName(String locationName) {
        return getLocationHelper().getLocationByName(new Location(), locationName);
    }

    public ArrayList<Location> getLocationsForGameId(Long gameId, AppUtils.SortOption sortOption, boolean ascending) {
        return getLocationHelper().getDetailedLocations(gameId, sortOption, ascending);
    }

    public List<Location> getLocationsForTag(Context context, Tag tag) {
        return (List<Location>) getTagHelper().getLinkedObjects(context, tag, Location.class);
    }

    public ArrayList<Location> getLocationsToSync(boolean dateLimited, Date cutoffDate) {
        LocationHelper helper = getLocationHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to locations.
        return helper.getLocations(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    public ArrayList<Location> getLocationsWithTagId(Long tagId, Long gameId, AppUtils.SortOption sortOption, boolean ascending) {
        return getLocationHelper().getDetailedLocationsWithTag(tagId, gameId, sortOption, ascending);
    }

    public String getNoneString() {
        return noneString;
    }

    /**
     * Returns the number of copies having a status
     */
    public int getNumberOfCopiesHavingStatus() {
        return getGameCopyHelper().getGameCopiesHavingStatus(false).size();
    }

    /**
     * Get the number of game copies that have the given BGG user name set
     */
    public int getNumberOfGameCopiesWithBggUserName(String bggUserName) {
        return getGameCopyHelper().getNumberOfGameCopiesWithBggUserName(bggUserName);
    }

    public int getNumberOfLocationsWithPlays() {
        return getLocationHelper().getNumberOfLocationsWithPlays();
    }

    /**
     * Tagged objects come back in a fixed order: games, then players, then locations, then plays.
     */
    public List<TaggableDataClass> getObjectsForTag(Context context, Tag tag) {
        ArrayList<TaggableDataClass> taggedObjects = new ArrayList<>();
        taggedObjects.addAll(getGamesForTag(context, tag));
        taggedObjects.addAll(getPlayersForTag(context, tag));
        taggedObjects.addAll(getLocationsForTag(context, tag));
        taggedObjects.addAll(getPlaysForTag(context, tag));

        return taggedObjects;
    }

    public Play getPlayByBggId(int importPlayId) {
        return getPlayHelper().getPlayByBggId(new Play(), importPlayId);
    }

    public HashMap<Integer, HashMap<Integer, List<Integer>>> getPlayCountDurationPerDay(Date from, Date to) {
        PlayHelper helper = getPlayHelper();
        return helper.getPlayCountDurationPerDay(from, to);
    }

    public int getPlayCountForLocationId(long locationId, FilterSettings filterSettings, Long sourceGameId) {
        return getPlayHelper().getPlayCountForLocationId(locationId, filterSettings, sourceGameId);
    }

    public int getPlayCountForPlayerId(long playerId, FilterSettings filterSettings, Long sourceGameId) {
        return getPlayHelper().getPlayCountForPlayerId(playerId, filterSettings, sourceGameId);
    }

    public HashMap<String, Integer> getPlayCountPerDate(Date startDate, Date endDate, Long playerId, Long gameId) {
        return getPlayCountPerDate(startDate, endDate, playerId, gameId, null);
    }

    /**
     * Only the overall query (no player, game or filter) is cached, and only for the same start
     * and end Date values. The cached map itself is returned, so a caller that changes it also
     * changes what later callers get.
     */
    public HashMap<String, Integer> getPlayCountPerDate(Date startDate, Date endDate, Long playerId, Long gameId, FilterSettings filterSettings) {
        // When a cache exists, startDate must be non-null here because equals is called on it.
        if (playerId == null && gameId == null && this.playCountPerDateOverallCache != null && startDate.equals(this.playCountPerDateCacheFromDate) && endDate.equals(this.playCountPerDateCacheToDate) && filterSettings == null) {
            return this.playCountPerDateOverallCache;
        }

        HashMap<String, Integer> map = getPlayHelper().getPlayCountPerDate(startDate, endDate, playerId, gameId, filterSettings);

        // Any other query leaves the overall cache as it was.
        if (playerId == null && gameId == null && filterSettings == null) {
            this.playCountPerDateCacheFromDate = startDate;
            this.playCountPerDateCacheToDate = endDate;
            this.playCountPerDateOverallCache = map;
        }

        return map;
    }

    /**
     * Asks the helper for each weekday number from 1 to 7 in turn and returns seven counts, the
     * count for number 1 at index 0. The list is cached until clearCaches, and the same instance
     * is returned each time.
     */
    public ArrayList<BigDecimal> getPlayCountPerDayOfWeek() {
        if (this.playCountPerDayOfWeekCache != null) {
            return this.playCountPerDayOfWeekCache;
        }

        ArrayList<BigDecimal> returnList = new ArrayList<>();
        PlayHelper helper = getPlayHelper();
        int[] days = new int[]{ 1, 2, 3, 4, 5, 6, 7 };
        for (int day : days) {
            long value = helper.getPlayCountForWeekday(day);
            returnList.add(new BigDecimal(value));
        }

        this.playCountPerDayOfWeekCache = returnList;

        return returnList;
    }

    public HashMap<String, BigDecimal> getPlayCountPerLocation(Player player) {
        return getPlayHelper().getPlayCountPerLocation(player.getId());
    }

    public HashMap<String, BigDecimal> getPlayCountPerPlayer(Player player, boolean includeAnonymousPlayers, boolean includeNonCollectableManPlayers) {
        return getPlayHelper().getPlayCountPerPlayer(player.getId(), includeAnonymousPlayers, includeNonCollectableManPlayers);
    }

    public SparseArray<BigDecimal> getPlayCountPerPlayerCount(Long gameId, FilterSettings filterSettings) {
        // Same caching rule as getPlayCountPerDate: only the query with no game and no filter is
        // kept.
        if (gameId == null && filterSettings == null && this.playCountPerPlayerCountOverallCache != null) {
            return this.playCountPerPlayerCountOverallCache;
        }

        SparseArray<BigDecimal> returnList = getPlayHelper().getPlayCountPerPlayerCount(gameId, filterSettings);

        if (gameId == null && filterSettings == null) {
            this.playCountPerPlayerCountOverallCache = returnList;
        }

        return returnList;
    }

    public ArrayList<PlayCounts> getPlayCountsPerGame(Date startDate, Date endDate, AppUtils.SortOption sortOption, FilterSettings filterSettings, Long playerId) {
        return getPlayHelper().getPlayCountsPerGameForPlayers(startDate, endDate, sortOption, filterSettings, null, false, null, playerId, null, false);
    }

    /**
     * Runs in the AsyncTask thread pool. It takes the given game or, without one, the games
     * getDetailedGames returns for the range, loads BGSGameStats only for games not yet in
     * inOutGameStatsHashMap, adds them to that map and then computes the minutes per day. When no
     * stats were missing, the callback runs on the background thread; otherwise it runs from the
     * loader's callback. Callers must not assume the UI thread.
     */
    public void getPlayDurationPerDate(final HashMap<Long, BGSGameStats> inOutGameStatsHashMap, final Game game, final Player player, final Calendar fromDate, final Calendar endDateInclusive, final PlayDurationCalculatorCallback callback) {
        new AsyncTask<HashMap<Long, BGSGameStats>, Float, HashMap<Long, BGSGameStats>>() {

            @Override
            protected HashMap<Long, BGSGameStats> doInBackground(HashMap<Long, BGSGameStats>... in) {
                List<Game> games;
                if (game == null) {
                    games = getGameHelper().getDetailedGames(AppUtils.SortOption.ALPHABETICAL, false, null, fromDate.getTime(), endDateInclusive.getTime());
                } else {
                    games = new ArrayList<>();
                    games.add(game);
                }

                ArrayList<Game> gamesToCalculateStatsFor = new ArrayList<>();

                // in[0] is inOutGameStatsHashMap. With an empty map every game needs stats;
                // otherwise only games missing from it.
                if (in[0].size() > 0) {
                    for (Game g : games) {
                        if (!in[0].containsKey(g.getId())) {
                            gamesToCalculateStatsFor.add(g);
                        }
                    }
                } else {
                    gamesToCalculateStatsFor.addAll(games);
                }

                // Nothing to load, so the minutes are computed at once from what the map holds.
                if (gamesToCalculateStatsFor.size() == 0) {
                    calculatePlayDurationPerDate(in[0], game, player, fromDate, endDateInclusive, callback);
                } else {
                    BGSGameStatsLoader loader = new BGSGameStatsLoader();
                    ArrayList<Player> playerList;
                    if (player != null) {
                        playerList = new ArrayList<>();
                        playerList.add(player);
                    } else {
                        // A null player list asks for stats over all players.
                        playerList = null;
                    }
                    loader.loadGameStats(gamesToCalculateStatsFor, playerList, false, false, null, null,
                            null, null, null, new BGSGameStatsLoader.GameStatsLoaderCallback() {
                                @Override
                                public void gameStatsLoaded(Map<Long, BGSGameStats> gameStatsList) {
                                    // New stats are merged into the caller's map, so a later call
                                    // with the same map skips loading these games.
                                    inOutGameStatsHashMap.putAll(gameStatsList);
                                    calculatePlayDurationPerDate(inOutGameStatsHashMap, game, player, fromDate, endDateInclusive, callback);
                                }
                            });
                }

                // The return value goes nowhere because onPostExecute is not overridden.
                return inOutGameStatsHashMap;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inOutGameStatsHashMap);
    }

    public PlayHelper getPlayHelper() {
        if (this.playHelper == null) {
            this.playHelper = new PlayHelper(this.readDatabase);
        }
        return this.playHelper;
    }

    public PlayCounts getPlayStatsForPlayer(Player player) {
        PlayHelper helper = getPlayHelper();
        // The helper's counts get the player's name as their label before they are returned;
        // player must not be null.
        PlayCounts playCountsForPlayer = helper.getPlayStatsForPlayer(player.getId());
        playCountsForPlayer.name = player.getName();

        return playCountsForPlayer;
    }

    public ArrayList<PlayCounts> getPlayStatsPerGameForPlayer(Player player, AppUtils.SortOption sortOption) {
        PlayHelper helper = getPlayHelper();
        return helper.getPlayStatsPerGame(player.getId(), sortOption);
    }

    public Play getPlayWithImportPlayId(int importPlayId) {
        return this.getPlayHelper().getPlayWithImportPlayId(importPlayId);
    }

    /**
     * Get the player linked to the given BGG user
     */
    public Player getPlayerByBggUser(String bggUser) {
        return getPlayerHelper().getPlayerByBggUser(new Player(), bggUser);
    }

    public Player getPlayerByName(String playerName) {
        return getPlayerHelper().getPlayerByName(new Player(), playerName);
    }

    public ArrayList<Integer> getPlayerCounts(Date startDate, Date endDate) {
        return getPlayHelper().getPlayerCounts(startDate, endDate);
    }

    public ArrayList<Player> getPlayersForGameId(Long gameId, AppUtils.SortOption sortOption, boolean ascending) {
        return getPlayerHelper().getDetailedPlayers(gameId, sortOption, ascending);
    }

    public List<Player> getPlayersForTag(Context context, Tag tag) {
        return (List<Player>) getTagHelper().getLinkedObjects(context, tag, Player.class);
    }

    public ArrayList<Player> getPlayersToSync(boolean dateLimited, Date cutoffDate) {
        PlayerHelper helper = getPlayerHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to players.
        return helper.getPlayers(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    public ArrayList<Player> getPlayersWithTagId(Long tagId, AppUtils.SortOption sortOption, boolean ascending, Long gameId) {
        return getPlayerHelper().getDetailedPlayersWithTag(sortOption, ascending, tagId, gameId);
    }

    /**
     * Loads a game's plays, then filters them in memory by board, game and expansion selections,
     * role, player and play ids. If any of these filters is active, startAt and count go to the
     * database as 0, because paging before filtering would skip matches, and the whole filtered
     * list is returned unpaged. With no filter active, the helper's page is returned as is.
     */
    public ArrayList<Play> getPlaysForGameId(long gameId, int startAt, int count, FilterSettings filterSettings, int sortOrder, SelectableSet boardFilterSet, SelectableSet gameFilterSet, SelectableSet expansionFilterSet, Long locationId,
                                             String role, Long plays_player, long[] playIds) {
        // A non-null but empty playIds does not turn filtering on by itself.
        boolean useFiltering = ((boardFilterSet != null && boardFilterSet.isFilterActive())
                || (gameFilterSet != null && gameFilterSet.isFilterActive())
                || (expansionFilterSet != null && expansionFilterSet.isFilterActive())
                || role != null
                || plays_player != null
                || (playIds != null && playIds.length > 0));
        ArrayList<Play> listToPostProcess = getPlayHelper().getPlaysForGameId(gameId, useFiltering ? 0 : startAt, useFiltering ? 0 : count, filterSettings, sortOrder, locationId);

        if (!useFiltering) {
            return listToPostProcess;
        }

        ArrayList<Play> returnList = new ArrayList<>();
        List<Long> playIdList = null;

        if (playIds != null) {
            playIdList = new ArrayList<>();
            for (long id : playIds) {
                playIdList.add(id);
            }
        }

        for (Play play : listToPostProcess) {
            // The board selection is tested against the play's board options, the game selection
            // against its played game id.
            if ((boardFilterSet != null && boardFilterSet.isFilterActive() && !boardFilterSet.isVisibleForSelection(Play.listFromOptionsString(play.getBoard())))
                    || (gameFilterSet != null && gameFilterSet.isFilterActive() && !gameFilterSet.isVisibleForSelectionLong(Collections.singletonList(play.getPlayedGameId())))) {
                continue;
            }

            if (expansionFilterSet != null && expansionFilterSet.isFilterActive()) {
                // Null expansion ids are left out, so a play with only such expansions is tested
                // as having none.
                List<Long> expansionIds = new ArrayList<>();
                for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                    Long expansionGameId = expansionPlay.getExpansionGameId();
                    if (expansionGameId != null) {
                        expansionIds.add(expansionGameId);
                    }
                }
                if (!expansionFilterSet.isVisibleForSelectionLong(expansionIds)) {
                    continue;
                }
            }

            // With a player given, only that player's scores are checked; with a role as well,
            // that player's own score must carry the role.
            if (role != null || plays_player != null) {
                boolean relevant = false;
                for (Play.PlayerScore score : play.getScores()) {
                    boolean usesTeams = play.getUsesTeams() != null && play.getUsesTeams();
                    if (plays_player != null && !plays_player.equals(score.getPlayerId())) {
                        continue;
                    }
                    // Only the player is filtered on, so any score of that player matches
                    if (plays_player != null && role == null) {
                        relevant = true;
                        break;
                    }
                    // In team plays the team role is matched instead of the personal role. Case is
                    // ignored, so role "Spy" matches an option "spy".
                    for (String scoreRole : Play.listFromOptionsString(usesTeams ? score.getTeamRole() : score.getRole())) {
                        if (scoreRole.equalsIgnoreCase(role)) {
                            relevant = true;
                            break;
                        }
                    }
                    if (relevant) {
                        break;
                    }
                }
                if (!relevant) {
                    continue;
                }
            }

            // playIdList exists whenever playIds is non-null, so an empty array removes every play
            // once another filter has turned filtering on.
            if (playIds != null && !playIdList.contains(play.getId())) {
                continue;
            }

            returnList.add(play);
        }

        return returnList;
    }

    public ArrayList<Play> getPlaysForGameId(long gameId, FilterSettings filterSettings) {
        return getPlayHelper().getPlaysForGameId(gameId, 0, 0, filterSettings, -1, null);
    }

    public ArrayList<Play> getPlaysForLocationId(long locationId, int startAt, int count, FilterSettings filterSettings, Long sourceGameId) {
        return getPlayHelper().getPlaysForLocationId(locationId, startAt, count, filterSettings, sourceGameId);
    }

    public ArrayList<Play> getPlaysForPlayerId(long playerId, int startAt, int count, FilterSettings filterSettings, Long sourceObjectId) {
        return getPlayHelper().getPlaysForPlayerId(playerId, startAt, count, filterSettings, sourceObjectId);
    }

    public ArrayList<Play> getPlaysForPlayerId(long playerId, FilterSettings filterSettings, Long gameId) {
        return getPlayHelper().getPlaysForPlayerId(playerId, filterSettings, gameId);
    }

    public List<Play> getPlaysForTag(Context context, Tag tag) {
        return (List<Play>) getTagHelper().getLinkedObjects(context, tag, Play.class);
    }

    public ArrayList<Play> getPlaysForTagId(long tagId, FilterSettings filterSettings) {
        return getPlayHelper().getPlaysForTagId(tagId);
    }

    public ArrayList<Play> getPlaysIncludingScores(long gameId, Date start, Date end, boolean isSecondaryOrderingEndDate) {
        return getPlayHelper().getPlaysIncludingScores(
                (gameId == -1L ? null : gameId),
                start,
                end,
                isSecondaryOrderingEndDate);
    }

    public ArrayList<Play> getPlaysModifiedSince(Date cutoffDate) {
        return getPlayHelper().getPlaysModifiedSince(cutoffDate);
    }

    public ArrayList<Play> getPlaysOnDate(Date date, Long sourceGameId, Long sourcePlayerId) {
        return getPlayHelper().getPlaysOnDate(date, sourceGameId, sourcePlayerId);
    }

    public ArrayList<Play> getPlaysToSync(boolean dateLimited, Date cutoffDate) {
        PlayHelper helper = getPlayHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to plays.
        return helper.getPlays(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null,
                0,
                0);
    }

    /**
     * Get all the plays that have a BGG play id associated
     */
    public ArrayList<Play> getPlaysWithABggId() {
        return getPlayHelper().getAllPlaysWithABggId();
    }

    /**
     * Get a list with plays that have a local image attached
     */
    public ArrayList<Play> getPlaysWithImages() {
        return getPlayHelper().getPlaysWithImages();
    }

    public SQLiteDatabase getReadDatabase() {
        return readDatabase;
    }

    /**
     * Computes statistics for three windows ending now: the last days1, days2 and days3 days, or
     * all plays for the third window when days3 is zero or less. Cached results are replayed at
     * once. Otherwise an AsyncTask walks the plays a single time and closes windows 1, 2 and 3 in
     * that order as older plays appear. Each window reaches resultsHandler through
     * onProgressUpdate on the UI thread as soon as it is filled.
     */
    public void getStatsForDays(int days1, int days2, int days3, final StatsResults resultsHandler) {
        if (this.statsForDaysCache != null) {
            // The stored arrays are replayed no matter which day counts this call passes.
            resultsHandler.statsResults(0, this.statsForDaysCache[0]);
            resultsHandler.statsResults(1, this.statsForDaysCache[1]);
            resultsHandler.statsResults(2, this.statsForDaysCache[2]);
            return;
        }

        // The flag is checked and set before the task starts, so a call made while a task runs
        // gets nothing and its handler is never called.
        if (this.statsForDaysBusy) {
            return;
        }
        this.statsForDaysBusy = true;

        new AsyncTask<Integer, Object[], Object[][]>() {
            @Override
            protected Object[][] doInBackground(Integer... in) {
                statsForDaysBusy = true;
                int days1 = in[0];
                int days2 = in[1];
                int days3 = in[2];
                // One seven-slot array per window; the outer array becomes the cache when the task
                // ends.
                final Object[][] statsResults = new Object[3][];
                final Object[] statsResults1 = new Object[7];
                statsResults[0] = statsResults1;
                final Object[] statsResults2 = new Object[7];
                statsResults[1] = statsResults2;
                final Object[] statsResults3 = new Object[7];
                statsResults[2] = statsResults3;

                // Each limit is 10:00 local time on a day counted back from today, with today as
                // day 1.
                Calendar dayLimit = Calendar.getInstance();
                dayLimit.set(Calendar.HOUR_OF_DAY, 10);
                dayLimit.set(Calendar.MINUTE, 0);
                dayLimit.set(Calendar.SECOND, 0);
                dayLimit.set(Calendar.MILLISECOND, 0);

                // Each add moves on from the previous limit by the difference in day counts.
                // Example: days1 7, days2 30 and days3 365 give limits 6, 29 and 364 days back.
                dayLimit.add(Calendar.DATE, 1 - days1);
                final Date statsDateLimit1 = dayLimit.getTime();
                dayLimit.add(Calendar.DATE, days1 - days2);
                final Date statsDateLimit2 = dayLimit.getTime();
                Date statsDateLimit3 = null;
                // With days3 zero or less there is no third limit, and window 3 covers every play.
                if (days3 > 0) {
                    dayLimit.add(Calendar.DATE, days2 - days3);
                    statsDateLimit3 = dayLimit.getTime();
                }

                // Single-element arrays and final sets let the anonymous handler update the
                // running totals.
                final int[] playCount = new int[]{0};
                final HashSet<Long> playersWithPlays = new HashSet<>();
                final HashSet<Long> gamesPlayed = new HashSet<>();
                final HashSet<Long> locationsPlayedAt = new HashSet<>();
                final HashSet<Long> gamesNewToMe = new HashSet<>();
                final CounterHashMap<Long, Counter> countsPerGame = new CounterHashMap<>(new SharedKeyList<Long>());

                // These flags make sure windows 1 and 2 are filled and published only once during
                // the walk.
                final boolean[] stillInBatch1 = new boolean[]{true};
                final boolean[] stillInBatch2 = new boolean[]{true};

                Date batch3limit = statsDateLimit3;
                try {
                    PlayHelper playHelper = getPlayHelper();
                    // Each play goes to the handler in turn, and returning false stops the walk. A
                    // window closes the first time a play older than its limit shows up, so its
                    // totals match the window only when plays arrive newest first.
                    playHelper.getPlaysIncludingScores(null, null, null, true, new PlayHelper.IncrementalResultHandler() {
                        @Override
                        public boolean loadedObject(DataClass object) {
                            Play play = (Play) object;

                            Date playDate = play.getPlayDateTime();

                            // The totals are copied before this play is counted, so the play that
                            // crosses the limit is not part of the window.
                            if (stillInBatch1[0] && playDate.before(statsDateLimit1)) {
                                copyResultsInArray(statsResults1, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                                stillInBatch1[0] = false;
                                publishProgress(statsResults1, null, null);
                            }

                            if (stillInBatch2[0] && playDate.before(statsDateLimit2)) {
                                copyResultsInArray(statsResults2, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                                stillInBatch2[0] = false;
                                publishProgress(null, statsResults2, null);
                            }

                            // Reaching the third limit ends the walk early, and no older play is
                            // counted.
                            if (batch3limit != null && playDate.before(batch3limit)) {
                                copyResultsInArray(statsResults3, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                                publishProgress(null, null, statsResults3);
                                return false;
                            }

                            ++playCount[0];

                            Long gameId = play.getPlayedGameId();
                            Long locationId = play.getPlayLocationId();

                            // Added even when the play has no game id; a null id then counts as
                            // one game.
                            gamesPlayed.add(gameId);

                            if (locationId != null) {
                                locationsPlayedAt.add(locationId);
                            }

                            for (Play.PlayerScore score : play.getScores()) {
                                Player player = score.getPlayer();

                                if (player == null) {
                                    continue;
                                }

                                boolean isNpc = false;
                                // Only an Integer metadata value of 1 marks a non-player
                                // character; any other value or type counts as a real player.
                                Object meta = player.getMeta("isNpc");
                                if (meta instanceof Integer && ((Integer) meta) == 1) {
                                    isNpc = true;
                                }

                                // A game counts as new when the "me" player's score is flagged as
                                // a new player. Anonymous players and non-player characters are
                                // kept out of the player count.
                                if (player.getMe() && score.getNewPlayer()) {
                                    gamesNewToMe.add(play.getPlayedGameId());
                                }

                                if (!player.getAnonymous() && !isNpc) {
                                    playersWithPlays.add(score.getPlayerId());
                                }
                            }

                            // countsPerGame supplies slots 5 and 6 through copyResultsInArray.
                            countsPerGame.add(play.getPlayedGameId(), 1);

                            return true;
                        }
                    }, false, false);
                } catch (Exception e) {
                    // On a load failure nothing is cached, so a later call loads again.
                    e.printStackTrace();
                    return null;
                }

                // A window not closed during the walk holds every play, so it gets the final
                // totals.
                if (stillInBatch1[0]) {
                    copyResultsInArray(statsResults1, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                    publishProgress(statsResults1, null, null);
                }

                if (stillInBatch2[0]) {
                    copyResultsInArray(statsResults2, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                    publishProgress(null, statsResults2, null);
                }

                // Add the previously played amounts of the base games.

                List<Game> counterGames = getBaseGamesWithPreviouslyPlayedAmount();
                if (!counterGames.isEmpty()) {
                    for (Game counterGame : counterGames) {
                        // Any non-zero previously played amount adds the game to the games count,
                        // but only a positive amount raises the play count and the game's count.
                        // Windows 1 and 2 were filled before this point, so only window 3 includes
                        // these amounts.
                        if (counterGame.getPreviouslyPlayedAmount() != null && counterGame.getPreviouslyPlayedAmount() != 0) {
                            gamesPlayed.add(counterGame.getId());

                            if (counterGame.getPreviouslyPlayedAmount() > 0) {
                                playCount[0] += counterGame.getPreviouslyPlayedAmount();
                                countsPerGame.add(counterGame.getId(), counterGame.getPreviouslyPlayedAmount());
                            }
                        }
                    }
                }

                // Window 3 is filled and published here even if the walk already published it at
                // its limit. This later copy adds the previously played amounts and overwrites the
                // same array.
                copyResultsInArray(statsResults3, playCount[0], playersWithPlays.size(), gamesPlayed.size(), locationsPlayedAt.size(), gamesNewToMe.size(), countsPerGame);
                publishProgress(null, null, statsResults3);

                // Becomes the cache in onPostExecute; the failure path returns null, which leaves
                // the cache empty.
                return statsResults;
            }

            @Override
            protected void onPostExecute(Object[][] statsResults) {
                // A null result from a failed load stores null, so the next call starts a new
                // task; the busy flag clears either way.
                statsForDaysCache = statsResults;
                statsForDaysBusy = false;
            }

            @Override
            protected void onProgressUpdate(Object[]... statsResults) {
                // Each publishProgress call sets one of its three positions; each non-null array
                // goes to the handler under its index.
                if (statsResults.length > 0 && statsResults[0] != null) {
                    resultsHandler.statsResults(0, statsResults[0]);
                }
                if (statsResults.length > 1 && statsResults[1] != null) {
                    resultsHandler.statsResults(1, statsResults[1]);
                }
                if (statsResults.length > 2 && statsResults[2] != null) {
                    resultsHandler.statsResults(2, statsResults[2]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, days1, days2, days3);
    }

    public Tag getTag(String name, String tagType) {
        return getTagHelper().getTag(name, tagType, null);
    }

    public Tag getTag(String name, String type, String synonymSourceType) {
        return getTagHelper().getTag(name, type, synonymSourceType);
    }

    protected TagHelper getTagHelper() {
        if (this.tagHelper == null) {
            this.tagHelper = new TagHelper(this.readDatabase);
        }
        return this.tagHelper;
    }

    public Tag getTagLike(String name, String likeValue, String tagType) {
        return getTagHelper().getTagLike(name, likeValue, tagType);
    }

    /**
     * Get the tag links for a particular taggable entity (object)
     */
    public List<TagLink> getTagLinksForObject(TaggableDataClass taggableObject) {
        return getTagHelper().getLinkedTagLinks(taggableObject);
    }

    public List<TagSyncLogEntry> getTagSyncLogEntries() {
        return TagSyncLogHelper.getAllLogEntries(this.readDatabase);
    }

    public List<Tag> getTagsForObject(TaggableDataClass taggableObject) {
        // Internal tags are dropped, and the rest are sorted by display name with the default
        // locale collator.
        List<Tag> tags = getTagHelper().getLinkedTags(taggableObject);
        List<Tag> regularTags = new ArrayList<>();

        for (Tag t : tags) {
            if (!t.getIsInternal()) {
                regularTags.add(t);
            }
        }

        final Collator collator = Collator.getInstance();
        Collections.sort(regularTags, new Comparator<Tag>() {
            @Override
            public int compare(Tag o1, Tag o2) {
                return collator.compare(o1.getDisplayName(), o2.getDisplayName());
            }
        });

        return regularTags;
    }

    public ArrayList<Tag> getTagsToSync(boolean dateLimited, Date cutoffDate) {
        TagHelper helper = getTagHelper();
        // Same selection and cutoff handling as getChallengesToSync, applied to tags.
        return helper.getTags(
                dateLimited ? gamesNotSyncedSinceWhereClause(helper) : gamesModifiedSinceLastSync(helper),
                dateLimited ? new String[]{"" + (cutoffDate.getTime() / 1000)} : null,
                null);
    }

    public int getUseCount(Tag tag) {
        return getTagHelper().getLinkCount(tag);
    }

    public boolean hasGameCopies() {
        return getGameCopyHelper().getNumberOfGameCopies() > 0;
    }

    /**
     * Returns whether the database has any games in it
     */
    public boolean hasGames() {
        return getGameHelper().getNumberOfGames() > 0;
    }

    public boolean playerHasPlaysForGame(long playerId, long gameId) {
        return getPlayHelper().playerHasPlaysForGame(playerId, gameId);
    }

    /**
     * Sets the BGG id to 0 on every imported play in the range and saves each play on its own.
     */
    public void removeBggLinkFromPlays(Context context, Date fromDate, Date toDate) {
        PlayHelper helper = getPlayHelper();
        List<Play> plays = helper.getImportedPlaysBetweenDates(fromDate, toDate);

        for (Play p : plays) {
            p.setBggId(0);
            p.saveToDatabase(context);
        }
    }

    public void removeTagFromObject(Tag tag, TaggableDataClass taggableObject) {
        getTagHelper().removeTagLinkFromObject(tag, taggableObject);
    }

    public void resetTagLinks() {
        getTagHelper().resetAllTagLinks();
    }

    public void updateTagLinkDetails(TagLink tagLink) {
        getTagHelper().updateTagLinkDetails(tagLink);
    }
}
