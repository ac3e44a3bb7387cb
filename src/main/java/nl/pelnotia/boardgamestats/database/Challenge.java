/*
 * Models a stored board-game challenge and works out its progress. A challenge is a play goal over
 * a date range, with player, location, tag and collection filters, some kept in fields and some in
 * the metadata string. The public getCalculations returns the ChallengeCalculations cached in
 * AppUtils while it still passes date, version, play and group checks, and otherwise starts the
 * private getCalculations on a background executor. That method either scans plays directly for
 * play, period, alphabet and cost-per-play challenges, or queues the games for handleCalcQueue,
 * which gathers BGSGameStats one game at a time and then hands over to continueCalculations and
 * its autofill task. Both routes end in finishCalculations, which derives target, progress and day
 * counts, caches the result and fires the callback, while challengesForGameAndPlay chains these
 * runs over the active challenges and merges overlapping requests through two static callback
 * maps.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields mirror the stored columns, while the filter options live in metadata, read through
 * getMeta and written with AppUtils.setValueForKeyInMetaData. Calculation results are kept apart,
 * in ChallengeCalculations and in the AppUtils cache keyed by challenge id.
 */
public class Challenge extends DataClass {
    /**
     * Type codes stored in type. They pick the calculation route in the private getCalculations
     * and the target formula in finishCalculations. Challenges with a code above
     * highestKnownChallengeType, which returns the cost-per-play code, are passed over when active
     * challenges are gathered.
     */
    public static final int CHALLENGE_TYPE_DEFAULT = 0;
    public static final int CHALLENGE_TYPE_STANDARD = 1;
    public static final int CHALLENGE_TYPE_PLAYS = 2;
    public static final int CHALLENGE_TYPE_HINDEX = 3;
    public static final int CHALLENGE_TYPE_PERIOD = 4;
    public static final int CHALLENGE_TYPE_ALPHABET = 5;
    public static final int CHALLENGE_TYPE_COSTPERPLAY = 6;

    /**
     * Keys in the challenge metadata. Each has a getter that reads it with getMeta and a setter
     * that rewrites the whole metadata string.
     */
    private static final String META_DATA_COLLECTION_GROUP_NAME_KEY = "GroupName";
    private static final String META_DATA_COLLECTION_GAME_TYPE = "GameType";
    private static final String META_DATA_COLLECTION_IGNORE_OTHER_COPY = "IgnoreOtherCopy";
    private static final String META_DATA_PLAYER_FILTER_AND = "PlayerAndFilter";
    private static final String META_DATA_PLAYER_FILTER_EXACT = "PlayerExactFilter";
    private static final String META_DATA_PLAYER_COUNTS_KEY = "PlayerCounts";
    private static final String META_DATA_PLAY_TAG_FILTER = "PlayTagFilter";
    private static final String META_DATA_LOCATIONS_KEY = "LocationUuids";
    private static final String META_DATA_NEW_TO_ME_KEY = "NewToMeOnly";
    private static final String META_DATA_LIMIT_PLAY_BASED_RULES = "LimitPlayBasedRules";

    /**
     * Last full calculation. finishCalculations sets it on every run except the H-index scan that
     * uses value1 10000; suggestedNextGames reads it and clearCalculations drops it.
     */
    private ChallengeCalculations calcsInt;
    /**
     * A key in either map means a run for that play id, or for that game id when there is no play,
     * is under way. Its list gathers every callback that must receive the shared result. Entries
     * are added in challengesForGameAndPlay and removed by its completion callback before the
     * callbacks are called.
     */
    private static final HashMap<Long, ArrayList<ActiveChallengesCallback>> callbacksForCalculatingGameIds = new HashMap<>();
    private static final HashMap<Long, ArrayList<ActiveChallengesCallback>> callbacksForCalculatingPlayIds = new HashMap<>();
    private Boolean autofill = false;
    private Integer type = 0;
    /**
     * Its meaning depends on type, as the calculations use it. For per-game types it is the number
     * of games to count, where 0 counts every listed game. For period challenges it is the period
     * length in days (1, 7, 14 or 30), for H-index the H level, and for alphabet challenges the
     * group count used when no letter groups are loaded.
     */
    private Integer value1;
    /**
     * Also read per type. It is the number of plays counted per game, and each game's count is
     * capped at it. For the plays type it is the total number of plays, and for period challenges
     * the plays per period. For cost per play it is the target price per play in hundredths of the
     * currency, so a game needs cost×100/value2 plays, rounded up.
     */
    private Integer value2;
    /**
     * A year at or before 1970, or at or after 2099, counts as an open bound (see isExtremeDate).
     * A null start is treated as earliestDate in the day counts.
     */
    private Date startDate;
    private Date endDate;
    private Boolean hardcore = false;
    private Boolean completed = false;
    /**
     * Comma-separated player uuids and excluded play uuids. getFilteredPlayerUuids and
     * getFilteredExcludedPlayUuids split them and return null when the string is empty.
     */
    private String playerUuids;
    private String excludedPlayUuids;
    /**
     * Memo for the collection filter query, so one calculation runs that query only once. The
     * public getCalculations and setDone reset it to null.
     */
    private ArrayList<Game> gamesFromCollectionFilterDuringCalculation = null;
    /**
     * Games listed on this challenge. Null means they are not loaded yet, which getGames resolves
     * lazily.
     */
    protected ArrayList<ChallengeGame> games= new ArrayList<>();


    /**
     * Finds which active challenges a game, and optionally a play, counts toward, and reports them
     * to the callback as ActiveChallenges. The challenges come from DataLoader.getActiveChallenges
     * for the cleaned play date, or for today when there is no play or play date. A second request
     * for the same play id, or for the same game id without a play, only queues its callback while
     * a run is going and receives that run's result. With a null context or game the method
     * returns at once and the callback is never called.
     */
    public static void challengesForGameAndPlay(Context context, Game game, Play play, boolean doOnlyObjectsWithOneOfGameOrPlayDirty, ActiveChallengesCallback activeChallengesCallback) {
        if(context == null || game == null)
            return;

        // The lookup key is the play id when a play is given and the game id otherwise. Two maps
        // keep the two kinds of id apart.
        if ((play != null && callbacksForCalculatingPlayIds.containsKey(play.getId())) ||
        ((play == null && callbacksForCalculatingGameIds.containsKey(game.getId())))) {
            Log.d("Challenge", "Already calculating for this game and/or play, skipping");
            ArrayList<ActiveChallengesCallback> callbacks = null;
            if(play != null)
                callbacks = callbacksForCalculatingPlayIds.get(play.getId());
            else
                callbacks = callbacksForCalculatingGameIds.get(game.getId());
            if(callbacks != null)
                callbacks.add(activeChallengesCallback);
            return;
        } else {
            // First request: registers the caller's callback, so the completion handler finds it
            // in the list together with any callbacks queued later.
            ArrayList<ActiveChallengesCallback> callbacks = new ArrayList<>();
            callbacks.add(activeChallengesCallback);
            if(play != null)
                callbacksForCalculatingPlayIds.put(play.getId(), callbacks);
            else
                callbacksForCalculatingGameIds.put(game.getId(), callbacks);
        }

        ActiveChallenges activeChallenges = new ActiveChallenges();
        DataLoader dataLoader = new DataLoader(context);
        ArrayList<Challenge> act_challenges;

        // Date used to select active challenges; cleanDate normalises it before the query.
        Date earlierThanPlayDate;
        if(play == null || play.getPlayDateTime() == null)
            earlierThanPlayDate = new Date();
        else
            earlierThanPlayDate = play.getPlayDateTime();
        earlierThanPlayDate = AppUtils.cleanDate(earlierThanPlayDate);
        act_challenges = dataLoader.getActiveChallenges(earlierThanPlayDate);

        // Actual recursive handling of active challenges
        handleActiveChallengesQueueNew(context, dataLoader, game, play, act_challenges, activeChallenges, new ActiveChallengesCallback() {
            @Override
            public void activeChallengesLoaded(Game game, Play play, ActiveChallenges activeChallenges) {
                // Takes the queued list and removes the entry before dispatch, so a request made
                // after this point starts a new run instead of joining a finished one. The list
                // already holds the original callback, so the direct call is used only when no
                // entry is found.
                ArrayList<ActiveChallengesCallback> callbacks;
                if (play != null) {
                    callbacks = callbacksForCalculatingPlayIds.get(play.getId());
                } else {
                    callbacks = callbacksForCalculatingGameIds.get(game.getId());
                }
                if (play != null)
                    callbacksForCalculatingPlayIds.remove(play.getId());
                else
                    callbacksForCalculatingGameIds.remove(game.getId());
                if (callbacks == null) {
                    activeChallengesCallback.activeChallengesLoaded(game, play, activeChallenges);
                } else {
                    for (ActiveChallengesCallback callback : callbacks)
                        callback.activeChallengesLoaded(game, play, activeChallenges);
                }
            }
        });
    }
    /**
     * Handles act_challenges one at a time by removing the head and recursing, which consumes the
     * list. Each calculation finishes asynchronously, so the next challenge starts only from the
     * previous one's callback and no two calculations of one walk overlap. The callback fires
     * once, when the list is empty.
     */
    private static void handleActiveChallengesQueueNew(Context context, DataLoader dataLoader, Game game, Play play, ArrayList<Challenge> act_challenges, ActiveChallenges activeChallenges, ActiveChallengesCallback activeChallengesCallback) {
        if (act_challenges.size() == 0) {
            activeChallengesCallback.activeChallengesLoaded(game, play, activeChallenges);
            return;
        }
        Challenge challenge = act_challenges.remove(0);
        // Unknown type codes and challenges already in the result are skipped without a
        // calculation.
        if (challenge.getType() > Challenge.highestKnownChallengeType() || activeChallenges.activeChallenges.contains(challenge)) {
            handleActiveChallengesQueueNew(context, dataLoader, game, play, act_challenges, activeChallenges, activeChallengesCallback);
            return;
        }

        // If the given play is excluded from the challenge, mark the challenge as excluded
        if (play != null) {
            // When the play is on the challenge's excluded list, the challenge is marked both
            // active and excluded. It then gets no calculation, no play count and no calculation
            // entry.
            List<String> excluded_plays = Challenge.getFilteredExcludedPlayUuids(challenge);
            if (excluded_plays != null && excluded_plays.contains(play.getUuid())) {
                activeChallenges.activeChallenges.add(challenge);
                activeChallenges.excludedChallenges.add(challenge);
                handleActiveChallengesQueueNew(context, dataLoader, game, play, act_challenges, activeChallenges, activeChallengesCallback);
                return;
            }
        }

        Log.d("Challenge.handleActChQ", "Calling getCalculations for Challenge id " + challenge.getId());
        // Passing false lets the cached calculations be returned while they are still valid.
        challenge.getCalculations(context, new Challenge.ChallengeCalculationCallback() {
            @Override
            public void calculationsDone(Challenge challenge, Challenge.ChallengeCalculations calculations) {
                Log.d("Challenge.handleActChQ", "Calculations done for Challenge id " + challenge.getId());
                // The challenge counts only when its final game ids include the game. When a play
                // is given, its counted play ids must also include that play; a challenge that
                // fails this is left out of the result.
                if (calculations.gameIds.contains(game.getId())
                        && (play == null || calculations.playIds.contains(play.getId()))) {
                    activeChallenges.activeChallenges.add(challenge);
                    activeChallenges.activeChallengeCalculations.put(challenge.getId(), calculations);
                    // The game's capped count in this challenge is stored under the challenge id
                    // for the caller.
                    int play_count = calculations.playCountPerGame.get(game.getId()).getValue();
                    activeChallenges.activeChallengePlayCounts.put(challenge.getId(), play_count);
                }
                // Handle the next challenge
                handleActiveChallengesQueueNew(context, dataLoader, game, play, act_challenges, activeChallenges, activeChallengesCallback);
            }
        }, false);
    }


    /**
     * Creates a ChallengeGame bound to this challenge and appends it, creating the list if needed.
     * The returned object has no game set yet.
     */
    public ChallengeGame addGameInstance() {
        ChallengeGame game = createGameInstance();
        game.setChallenge(this);
        if (games == null) {
            games = new ArrayList<>();
        }
        games.add(game);
        return game;
    }
    /**
     * Drops only the in-memory result; the AppUtils cache entry is left as it is.
     */
    public void clearCalculations() {
        calcsInt = null;
    }


    public ChallengeGame createGameInstance() {
        return new ChallengeGame();
    }
    /**
     * Computes the H-index reached so far from this challenge's games. The private calculation
     * runs with 10000 for both values, so per-game counts are in effect uncapped, and
     * finishCalculations skips caching because it treats value1 10000 as this scan. Games are
     * sorted by play count, highest first, and the H-index is the number of leading games whose
     * count is at least their 1-based position. Both clearCalculations calls leave calcsInt null.
     */
    public void currentHIndexForThisChallenge(Context context, ChallengeCalculateCurHIndexCallback challengeCalculateCurHIndexCallback) {
        clearCalculations();
        getCalculations(context, new ChallengeCalculationCallback() {
            @Override
            public void calculationsDone(Challenge challenge, ChallengeCalculations challengeCalculations) {

                Collections.sort(challengeCalculations.sortedGames, new Comparator<Game>() {
                    public int compare(Game g1, Game g2) {
                        int count1 = challengeCalculations.playCountPerGame.get(g1.getId()).getValue();
                        int count2 = challengeCalculations.playCountPerGame.get(g2.getId()).getValue();
                        return Integer.compare(count2, count1);
                    }
                });

                // First check if the first fails at 1, second at 2, etc
                int index = 0;
                // Example: counts 5, 3, 2, 1 pass at positions 1 and 2 and fail at position 3 (2 <
                // 3), so the result is 2. When no game fails, index ends at the game count, so 3,
                // 3, 3 gives 3, and an empty list gives 0.
                for (Game game : challengeCalculations.sortedGames) {
                    index++;
                    if (challengeCalculations.playCountPerGame.get(game.getId()).getValue() < index) {
                        // We found the H-Index!
                        index--; // Set back to failing level
                        break;
                    }
                }
                clearCalculations();
                challengeCalculateCurHIndexCallback.calculationsDone(index);
            }
        }, 10000, 10000);
    }
    /**
     * Turns the per-game stats of the per-game types into totals. With value1 games to count, only
     * the value1 most-played games count. After an ascending sort by play count, the indices from
     * size−value1 to the end count and the rest are ignored. Example: 8 games with value1 5 give
     * firstCountedIndex 3, so indices 7 down to 3 count and 0 to 2 are ignored. A value1 of 0, or
     * one above the size, counts every game. Autofill may then add games before finishCalculations
     * runs.
     */
    private void continueCalculations(Context context, Date endDatePlusOne, int value1, int value2, ChallengeCalculations calculations, ChallengeCalculationCallback challengeCalculationCallback) {
        // Least played first
        Collections.sort(calculations.playStats, new Comparator<BGSGameStats>() {
            public int compare(BGSGameStats stats1, BGSGameStats stats2) {
                return Integer.compare(stats1.getPlayCount(), stats2.getPlayCount());
            }
        });
        int firstCountedIndex = value1 == 0 ? 0 : calculations.playStats.size() - value1;
        // Count the most played games, up to the required number of games
        for (int i = calculations.playStats.size() - 1; i >= Math.max(0, firstCountedIndex); i--) {
            BGSGameStats gameStats = calculations.playStats.get(i);
            // A game with no counted play that is still marked as played scores 1 toward a
            // once-per-game goal (value2 1).
            int play_count = gameStats.getPlayCount() == 0 && value2 == 1 && gameStats.played() ? 1 : gameStats.getPlayCount();
            // Each game adds at most value2; with value2 5, a game with 8 plays adds 5.
            calculations.totalPlayCount += Math.min(play_count, value2);
            calculations.playIds.addAll(gameStats.getPlayIdsUpToPlayCount());
        }
        // Move the ignored games to the end
        for (int i = firstCountedIndex - 1; i >= 0; i--) {
            // Ignored games keep their ids in ignoredGameIds and stay in the list, only moved
            // behind the counted ones.
            Game game = calculations.playStats.get(i).getGame(context);
            calculations.ignoredGameIds.add(game.getId());
            calculations.sortedGames.remove(game);
            calculations.sortedGames.add(game);
        }
        // Autofill runs when the challenge counts all games (value1 0) or has fewer listed games
        // than value1. It runs on the AsyncTask thread pool and calls finishCalculations from
        // onPostExecute, so the early return keeps finishCalculations from being called twice.
        if (getAutofill() && (value1 == 0 || calculations.sortedGames.size() < value1)) {
            new AsyncTask<ChallengeCalculations, Float, ChallengeCalculations>() {
                @Override
                protected ChallengeCalculations doInBackground(ChallengeCalculations... params) {
                    HashSet<Game> autoFilledGames = new HashSet<>();
                    // Fixed game count: takes the collection filter's games ordered by capped play
                    // count (see getOrderedPlayedGames), skipping listed and unplayed ones. Games
                    // are added until listed plus autofilled games reach value1.
                    if (value1 != 0) {
                        DataLoader dataLoader = new DataLoader(getContext());
                        // Widens the filter to the collection filter's games and drops an
                        // open-ended start date, so the ordering query has no lower bound.
                        calculations.filterSettings.setFilteredGameIds(getGameIdsFromCollectionFilter());
                        if (isExtremeDate(calculations.filterSettings.getFilterFromDate()))
                            calculations.filterSettings.setFilterFromDate(null);
                        for (Game game : getOrderedPlayedGames(dataLoader, calculations.filterSettings, value2, getNewToMeOnly(), getIgnoreOtherCopy())) {
                            if (calculations.existingGameIds.contains(game.getId())
                                    || game.getRealPlaysCount() == null || game.getRealPlaysCount() == 0)
                                continue;
                            // realPlaysCount is already capped at value2 by getOrderedPlayedGames,
                            // so it is added as it is.
                            calculations.totalPlayCount += game.getRealPlaysCount();
                            calculations.playIds.addAll(game.getChallengePlayIds());
                            autoFilledGames.add(game);
                            calculations.autoFilledGameIds.add(game.getId());
                            calculations.playCountPerGame.put(game.getId(), game.getRealPlaysCount());
                            calculations.lastPlayPerGame.put(game.getId(), game.getLastPlay());
                            if (calculations.sortedGames.size() + autoFilledGames.size() >= value1)
                                break;
                        }
                    } else {
                        // All games: every collection filter game that is not already listed is
                        // added, even with no plays. Its counted plays are capped at value2.
                        List<Game> collectionGames = getGamesFromCollectionFilter();
                        DataLoader dataLoader = new DataLoader(context);
                        for (Game game : collectionGames) {
                            Long gameId = game.getId();
                            if (calculations.existingGameIds.contains(gameId))
                                continue;
                            List<Play> gamePlays = dataLoader.getPlaysForGameId(gameId, calculations.filterSettings);
                            // The list is reversed before its first value2 entries are taken as
                            // the counted plays, and the last of those gives the game's last play
                            // date.
                            Collections.reverse(gamePlays);
                            // Plays whose playUsedGameCopy meta is 2 are dropped when the
                            // challenge ignores other copies.
                            if (getIgnoreOtherCopy()) {
                                ArrayList<Play> ownCopyPlays = new ArrayList<>();
                                for (Play play : gamePlays) {
                                    Integer usedCopy = (Integer) play.getMeta("playUsedGameCopy");
                                    // Skip plays that used another copy of the game
                                    if (usedCopy != null && usedCopy == 2)
                                        continue;
                                    ownCopyPlays.add(play);
                                }
                                gamePlays = ownCopyPlays;
                            }
                            int play_count = gamePlays.size();
                            // Previously played amounts, meaning plays not tied to a date, count
                            // only under three conditions. The challenge must not be new-to-me,
                            // the filter must match everything or restrict game ids only, and the
                            // start date must be open. A −1 amount on a game with no plays counts
                            // as one play for a once-per-game goal, and a positive amount is added
                            // to the count.
                            if (!getNewToMeOnly()
                                    && (!calculations.filterSettings.isFilterActive() || !calculations.filterSettings.isFilterSetOtherThanGameIds())
                                    && isExtremeDate(getStartDate())
                                    && game.getPreviouslyPlayedAmount() != null && game.getPreviouslyPlayedAmount() != 0) {
                                if (play_count == 0 && getValue2() == 1 && game.getPreviouslyPlayedAmount() == -1)
                                    play_count = 1;
                                else if (game.getPreviouslyPlayedAmount() > 0)
                                    play_count += game.getPreviouslyPlayedAmount();
                            }
                            // Example: 3 recorded plays plus a previous amount of 4 with value2 5
                            // count min(7, 5) = 5, while only the 3 real plays supply play ids.
                            int counted_plays = Math.min(play_count, value2);
                            calculations.totalPlayCount += counted_plays;
                            Play lastPlay = null;
                            for (int i = 0; i < Math.min(gamePlays.size(), value2); i++) {
                                lastPlay = gamePlays.get(i);
                                calculations.playIds.add(lastPlay.getId());
                            }
                            // Games counted only from a previous amount get no last play date.
                            if (counted_plays != 0 && lastPlay != null)
                                calculations.lastPlayPerGame.put(gameId, lastPlay.getPlayDateTime());
                            autoFilledGames.add(game);
                            calculations.autoFilledGameIds.add(gameId);
                            calculations.playCountPerGame.put(gameId, counted_plays);
                        }
                    }
                    // autoFilledCount is the number of games added here. They are sorted by
                    // collator on their article-stripped names and appended after the listed
                    // games.
                    calculations.autoFilledCount = autoFilledGames.size();
                    ArrayList<Game> sortedAutoFilledGames = new ArrayList<>(autoFilledGames);
                    Collator collator = Collator.getInstance();
                    String[] articles = AppUtils.articlesForSorting(getContext());
                    Collections.sort(sortedAutoFilledGames, new Comparator<Game>() {
                        public int compare(Game game1, Game game2) {
                            return collator.compare(game1.getSortableName(articles), game2.getSortableName(articles));
                        }
                    });
                    calculations.sortedGames.addAll(sortedAutoFilledGames);
                    return calculations;
                }

                @Override
                protected void onPostExecute(ChallengeCalculations result) {
                    // Letter and period data play no part for the per-game types, so nulls are
                    // passed for them.
                    finishCalculations(context, endDatePlusOne, value1, value2, null, null, null, result, challengeCalculationCallback);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, calculations);
            return;
        }
        finishCalculations(context, endDatePlusOne, value1, value2, null, null, null, calculations, challengeCalculationCallback);
    }
    /**
     * Builds the play filter for a calculation from the challenge's date range, excluded plays,
     * players, locations, player counts and play tags. Game ids are set only when the list is
     * non-empty, so an empty list leaves plays of any game eligible. The list may hold the −1
     * entry from getGameIdsFromCollectionFilter.
     */
    private static FilterSettings createFilterSettingsForChallenge(Context context, Challenge challenge, ArrayList<Long> filteredGameIds) {
        FilterSettings filterSettings = new FilterSettings();
        filterSettings.setFilterActive(true);
        filterSettings.setFilterFromDate(challenge.getStartDate());
        filterSettings.setFilterToDate(challenge.getEndDate());
        filterSettings.setFilterExcludedPlayUuids(Challenge.getFilteredExcludedPlayUuids(challenge));
        if(filteredGameIds != null && filteredGameIds.size() > 0)
            filterSettings.setFilteredGameIds(filteredGameIds);
        filterSettings.setFilteredPlayerIds(Challenge.playerIdsFromPlayerUuids(context, Challenge.getFilteredPlayerUuids(challenge)));
        // The player and/exact flags are set only when player ids are present.
        if(filterSettings.getFilteredPlayerIds() != null) {
            filterSettings.setAndPlayerFilter(Challenge.getFilteredPlayerAndFilter(challenge));
            filterSettings.setExactPlayerFilter(Challenge.getFilteredPlayerExactFilter(challenge));
        }
        filterSettings.setFilteredLocationIds(Challenge.locationIdsFromLocationUuids(context, Challenge.getFilteredLocationUuids(challenge)));
        filterSettings.setFilteredPlayerCounts(Challenge.getFilteredPlayerCounts(challenge));
        filterSettings.setPositiveNegativeTagIdsList(FilterRuleTag.getPositiveNegativeTagIdList(Challenge.getPlayTagFilter(challenge)));
        return filterSettings;
    }
    /**
     * Returns the memoised collection games for the running calculation, querying them in
     * alphabetical order the first time.
     */
    private ArrayList<Game> doGetGamesFromCollectionFilter(FilterDefinition filterDefinition) {
        if (gamesFromCollectionFilterDuringCalculation != null)
            return gamesFromCollectionFilterDuringCalculation;
        DataLoader dataLoader = new DataLoader(getContext());
        return gamesFromCollectionFilterDuringCalculation = dataLoader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, filterDefinition);
    }
    /**
     * 1 January 1970 at the current time of day, since fields that are not set keep their values
     * from Calendar.getInstance. isExtremeDate treats it as an open start. It is used as the start
     * in day counts when none is set, and as the last play date of games counted only from a
     * previous amount.
     */
    public static Date earliestDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
    /**
     * Derives target, progress, remaining plays and day counts from the accumulated totals for any
     * type, then caches and reports the result. The letter and period arguments come from the play
     * scan; continueCalculations passes null for them.
     */
    private void finishCalculations(Context context, Date endDatePlusOne, int value1, int value2, CounterHashMap<String, Counter> startDatesPerPeriod, HashMap<String, Game> mostPlayedPerLetter, String[] mostPlayedLetterGroups, ChallengeCalculations calculations, ChallengeCalculationCallback challengeCalculationCallback) {
        boolean challengeFailed = false;
        // Period challenges: the target is periods × value2, and the challenge fails once the
        // plays lag behind what the elapsed periods require.
        if(this.getType() == CHALLENGE_TYPE_PERIOD) {
            Date now = new Date();
            int totalPeriods=0;
            int periodsNow=0;
            // Monthly (30) periods step by calendar month from the first of the start month.
            // Weekly (7) and fortnightly (14) periods step 7 or 14 days from the start of the
            // start date's week. periodsNow counts the period starts that fall before the start of
            // the current period, that is, periods already over.
            if(value1 == 30 || value1 == 7 || value1 == 14) {
                Calendar startDate = null;
                Calendar nowDate = null;
                if(value1 == 30) {
                    startDate = Calendar.getInstance();
                    startDate.setTime(this.getStartDate());
                    startDate.set(Calendar.DAY_OF_MONTH, 1);

                    nowDate = Calendar.getInstance();
                    nowDate.setTime(AppUtils.cleanDate(now));
                    nowDate.set(Calendar.DAY_OF_MONTH, 1);
                } else if(value1 == 7 || value1 == 14) {
                    startDate = startOfWeekFor(this.getStartDate());
                    nowDate = startOfWeekFor(AppUtils.cleanDate(now));
                }
                // Example: start 15 Jan, end 31 Mar, monthly periods. The starts 1 Jan, 1 Feb and
                // 1 Mar fall before the end, so totalPeriods is 3. During February only 1 Jan is
                // before 1 Feb, so periodsNow is 1, and with value2 2 the challenge fails below 2
                // plays.
                while(startDate.getTime().before(this.getEndDate())) {
                    totalPeriods++;
                    if(nowDate.after(startDate)) {
                        periodsNow++;
                    }
                    if(value1 == 30)
                        startDate.add(Calendar.MONTH, 1);
                    else
                        startDate.add(Calendar.DAY_OF_MONTH, value1);
                }
            } else {
                // Other lengths are counted in days with the end day included, so 1 to 10 Jan
                // gives 10 periods. periodsNow is the number of days already passed since the
                // start.
                totalPeriods = AppUtils.daysBetween(this.getStartDate(), this.getEndDate()) + 1;
                periodsNow = AppUtils.daysBetween(this.getStartDate(), now);
            }
            calculations.playCountToReach = totalPeriods * value2;
            if((periodsNow * value2) > calculations.totalPlayCount) {
                challengeFailed = true;
            }
        } else if (this.getType() == CHALLENGE_TYPE_ALPHABET) {
            // Alphabet: the target is the number of letter groups, or value1 when no groups were
            // passed, and 26 when that is 0. Progress is the number of groups with a game, which
            // replaces the total built during the scan.
            calculations.playCountToReach = mostPlayedLetterGroups == null ? value1 : mostPlayedLetterGroups.length;
            if(calculations.playCountToReach == 0) {
                calculations.playCountToReach = 26;
            }
            calculations.totalPlayCount = mostPlayedPerLetter.size();
        } else if (this.getType() == CHALLENGE_TYPE_COSTPERPLAY) {
            // Cost per play: the target is the sum of required plays, and progress is the sum of
            // plays up to each game's requirement. Each game also gets a display string. Example:
            // cost 60.00 with value2 300 requires 20 plays, and 10 plays add 10 and show a cost
            // per play of 6.00.
            calculations.playCountToReach = 0;
            calculations.totalPlayCount = 0;
            BigDecimal playTarget = new BigDecimal(value2);
            for (Game game : calculations.sortedGames) {
                int play_count = calculations.playCountPerGame.get(game.getId()).getValue();
                BigDecimal cost_of_game = calculations.purchaseCostPerGame.get(game.getId());
                String currency_code = calculations.purchaseCostCurrencyPerGame.get(game.getId());
                Integer required_play_count_per_game = calculations.requiredPlayCountPerGame.get(game.getId());
                // Games without a price or a requirement count 0 and show the no-price text
                // instead of a cost.
                if (cost_of_game == null || required_play_count_per_game == null) {
                    calculations.playCountPerGame.put(game.getId(), 0);
                    calculations.costPerStatusPerGame.put(game.getId(), context.getString(R.string.no_price_set));
                    continue;
                }
                calculations.playCountToReach += required_play_count_per_game;
                calculations.totalPlayCount += Math.min(play_count, required_play_count_per_game);
                // Cost per play is kept to 5 decimals, rounded half up, and later shown with
                // exactly 2. With no plays, the full cost is shown instead.
                BigDecimal cost_per_play =  play_count ==  0 ? null : cost_of_game.divide(new BigDecimal(play_count), 5, RoundingMode.HALF_UP);
                // Calculate Format
                Currency currency = null;
                // Empty codes and the "other" option use a plain number format. A code that
                // Currency rejects is logged and falls back to the same format.
                if (!AppUtils.isEmpty(currency_code) && !currency_code.equalsIgnoreCase(context.getString(R.string.other)))
                    try {
                        currency = Currency.getInstance(currency_code);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                NumberFormat format = currency == null ? NumberFormat.getNumberInstance()
                        : NumberFormat.getCurrencyInstance();
                if (currency != null)
                    format.setCurrency(currency);
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                String cost_per_play_string = cost_per_play == null ?
                        format.format(cost_of_game)
                        :  format.format(cost_per_play);
                // Enclosed when there are no plays yet or more plays than required
                if (cost_per_play == null || play_count > required_play_count_per_game) {
                    // Example: 25 plays against 20 required shows the cost per play in
                    // parentheses, and so does an unplayed game's full price.
                    cost_per_play_string = "(" + cost_per_play_string + ")";
                }
                calculations.costPerStatusPerGame.put(game.getId(), cost_per_play_string);
            }
        } else {
            // Every other type, the plays type included, uses (value1, or the number of sorted
            // games when value1 is 0) × value2. Example: value1 0, 10 games and value2 5 give 50.
            calculations.playCountToReach = value1 == 0 ? calculations.sortedGames.size() : value1;
            calculations.playCountToReach *= value2;
        }
        // Percentage with two decimals, rounded half up. A target of 0 yields 0 instead of
        // dividing by zero. Example: 37 of 50 gives 74.00.
        BigDecimal progress = calculations.playCountToReach == 0 ? new BigDecimal(0) : new BigDecimal(calculations.totalPlayCount).multiply(new BigDecimal(100)).divide(new BigDecimal(calculations.playCountToReach), 2, BigDecimal.ROUND_HALF_UP);
        calculations.playsRemaining = Math.max(0, calculations.playCountToReach - calculations.totalPlayCount);
        // H-index progress covers only the current level. With value1 = value2 = 5, the 16 plays
        // of a finished 4×4 level are subtracted and 2×5−1 = 9 more are needed, so 20 plays give
        // 4/9 = 44.44%.
        if(this.getType() == CHALLENGE_TYPE_HINDEX) {
            int totalPlaysInIncompletedH = calculations.totalPlayCount - ((value1 - 1) * (value2 - 1));
            totalPlaysInIncompletedH = Math.max(0, totalPlaysInIncompletedH);
            calculations.toPlayForThisHIndex = value1 * 2 - 1;
            progress = new BigDecimal(totalPlaysInIncompletedH).multiply(new BigDecimal(100)).divide(new BigDecimal(calculations.toPlayForThisHIndex), 2, BigDecimal.ROUND_HALF_UP);;
            calculations.progressPercentage = Math.min(100f, progress.floatValue());
        } else {
            calculations.progressPercentage = calculations.playCountToReach == 0 ? 0 : Math.min(100f, progress.floatValue());
        }
        // Examples: 98.6 is shown with no decimals, 99.5 as 99.5 and 99.95 as 99.95.
        NumberFormat percentageFormat = DecimalFormat.getNumberInstance();
        // Show more decimals as the progress nears 100%
        if(calculations.progressPercentage < 99)
            percentageFormat.setMaximumFractionDigits(0);
        else if(calculations.progressPercentage < 99.9)
            percentageFormat.setMaximumFractionDigits(1);
        else
            percentageFormat.setMaximumFractionDigits(2);

        calculations.progressPercDisplay = percentageFormat.format(calculations.progressPercentage);

        // Days left run from today to the day after the end, minus one. An end today gives 0, an
        // end tomorrow gives 1, and an end yesterday gives −1. TimeUnit.convert truncates toward
        // zero.
        Date now = AppUtils.cleanDate(new Date());
        Date end = AppUtils.cleanDate(endDatePlusOne);
        long remainingTime = end.getTime() - now.getTime();
        calculations.daysRemaining = (int) TimeUnit.DAYS.convert(remainingTime, TimeUnit.MILLISECONDS) - 1;

        // daysUntilStart is positive before the start and zero or negative from then on. Without a
        // start date it counts from 1970.
        Date challengeStart = this.startDate == null ? null : AppUtils.cleanDate(this.startDate);
        if(challengeStart == null)
            challengeStart = Challenge.earliestDate();
        remainingTime = challengeStart.getTime() - now.getTime();
        calculations.daysUntilStart = (int) TimeUnit.DAYS.convert(remainingTime, TimeUnit.MILLISECONDS);
        calculations.challengeFailed = challengeFailed;

        // challengeDays spans from the start to the day after the end, so 1 to 10 Jan gives 10.
        remainingTime = end.getTime() - challengeStart.getTime();
        calculations.challengeDays = (int) TimeUnit.DAYS.convert(remainingTime, TimeUnit.MILLISECONDS);

        // gameIds is the flat id list that challengesForGameAndPlay tests a game against.
        calculations.gameIds = new ArrayList<>();
        for(Game game : calculations.sortedGames) {
            calculations.gameIds.add(game.getId());
        }

        // setDone stamps the calculation date, records the collection sum used by the cache checks
        // and clears the per-run data.
        calculations.setDone(this, value1);

        Log.d(getClass().getName(),"Calculation finished for challenge " + this.getName());
        // 10000 is the value currentHIndexForThisChallenge passes; its scans leave calcsInt and
        // the cache untouched.
        if(value1 != 10000) { // H-Index
            this.calcsInt = calculations;

            // Check whether this challenge is completed
            ChallengeCalculations existingCalculations = AppUtils.getChallengeCalculations(getId());
            if (existingCalculations != null) {
                AppUtils.getMainActivity().checkChallengeForCompletion(this, existingCalculations, calculations);
            }
            AppUtils.addChallengeCalculations(getId(), calculations);
        }
        if(challengeCalculationCallback != null)
            challengeCalculationCallback.calculationsDone(this, calculations);
    }
    /**
     * Builds a fresh ChallengeCalculations from the given values on a one-thread executor. The
     * play-driven types (plays, period, alphabet, cost per play) scan plays in this background
     * task and post finishCalculations to the main looper. The other types sort the games and post
     * handleCalcQueue to the main looper to gather per-game stats. The context is stored first
     * because later steps call getContext.
     */
    private void getCalculations(Context context, ChallengeCalculationCallback challengeCalculationCallback, int value1, int value2) {
        if(getContext() == null)
            setContext(context);

        Log.d(getClass().getName(),"Calculating for challenge " + this.getName());
        ChallengeCalculations calculations = new ChallengeCalculations();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Calendar cal = Calendar.getInstance();
            // endDate here is a local for the day after the challenge end, shadowing the field; it
            // is passed on as endDatePlusOne.
            cal.setTime(this.endDate);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date endDate = cal.getTime();

            calculations.totalPlayCount = 0;
            calculations.autoFilledCount = 0;
            calculations.excludedCount = 0;
            calculations.includedCount = 0;
            calculations.autoFilledGameIds = new HashSet<>();
            calculations.sortedGames = new ArrayList<>();
            calculations.existingGameIds = new ArrayList<>();
            ArrayList<Long> excludedGameIds = new ArrayList<>();
            ArrayList<Long> included_game_ids = new ArrayList<>();
            // Splits the listed games into excluded (dontInclude) and included. existingGameIds
            // holds both kinds, so autofill never adds either again.
            for (Challenge.ChallengeGame gameObject : this.getGames()) {
                calculations.existingGameIds.add(gameObject.getGameId());
                if (gameObject.getDontInclude()) {
                    calculations.excludedCount++;
                    excludedGameIds.add(gameObject.getGameId());
                } else {
                    calculations.sortedGames.add(gameObject.getGame());
                    included_game_ids.add(gameObject.getGameId());
                }
            }
            calculations.includedCount = calculations.sortedGames.size();
            calculations.ignoredGameIds = new ArrayList<>();
            calculations.playStats = new ArrayList<>();
            calculations.statsPerGame = new HashMap<>();
            calculations.playCountPerGame = new CounterHashMap <>(new SharedKeyList <>());
            calculations.lastPlayPerGame = new HashMap<>();
            // Cost per play and alphabet challenges
            if(this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY || this.getType() == Challenge.CHALLENGE_TYPE_ALPHABET)
                calculations.requiredPlayCountPerGame = new HashMap<>();
            // The cost maps exist only for cost-per-play runs; other types leave them null.
            if (this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                calculations.costPerStatusPerGame = new HashMap<>();
                calculations.purchaseCostPerGame = new HashMap<>();
                calculations.purchaseCostCurrencyPerGame = new HashMap<>();
            }

            // When no included games are listed, the collection filter's ids are used instead:
            // empty when there is no filter, [−1] when it matches nothing. Cost per play is filled
            // from the collection separately below.
            if(included_game_ids.size() == 0 && this.getType() != Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                included_game_ids = getGameIdsFromCollectionFilter();
            }
            FilterSettings fSettings = createFilterSettingsForChallenge(context, this, included_game_ids);
            calculations.filterSettings = fSettings;

            calculations.playIds = new ArrayList<>();
            // Play-driven types: counts come from scanning individual plays in date order.
            if(this.getType() == Challenge.CHALLENGE_TYPE_PLAYS ||
                    this.getType() == Challenge.CHALLENGE_TYPE_PERIOD ||
                    this.getType() == Challenge.CHALLENGE_TYPE_ALPHABET ||
                    this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY ) {

                // Cost-per-play autofill adds every collection game that is not listed and
                // includes it in the game id filter.
                if (this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY && autofill) {
                    for (Game game : getGamesFromCollectionFilter()) {
                        Long gameId = game.getId();
                        if (calculations.existingGameIds.contains(gameId))
                            continue;
                        calculations.autoFilledGameIds.add(gameId);
                        calculations.sortedGames.add(game);
                        included_game_ids.add(gameId);
                    }
                    fSettings.setFilteredGameIds(included_game_ids);
                    calculations.autoFilledCount = calculations.autoFilledGameIds.size();
                }
                ArrayList<Play> relevantPlays;
                DataLoader dataLoader = new DataLoader(context);
                // With game ids, plays are fetched per game and gathered in a HashSet, so repeated
                // Play objects are kept once. The ids are validated along the way.
                if (included_game_ids.size() > 0) {
                    ArrayList<Long> validated_game_ids = new ArrayList<>();
                    HashSet<Play> uniquePlays = new HashSet<>();
                    // This reads fSettings' list, which holds included_game_ids whenever that list
                    // was non-empty.
                    for(Long gameId : fSettings.getFilteredGameIds()) {
                        // Skip the placeholder id of an empty collection filter
                        if (gameId == -1)
                            continue;
                        // Cost per play: a game's cost is the sum of PricePaid over all its
                        // copies, skipping prices that do not parse. The currency is the shared
                        // code, or "MIX" when copies differ. A game without any price is dropped
                        // from the ids and gets no plays. Required plays are cost×100/value2
                        // rounded up, so 45.50 with value2 200 gives 4550/200 = 22.75, which
                        // becomes 23.
                        if (this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                            BigDecimal playTarget = new BigDecimal(value2);
                            Game scopedGame = Game.getInstance(context, gameId);
                            BigDecimal total_cost_of_game = null;
                            String currency_code = null;
                            for (GameCopy copy : scopedGame.gameForCopies().getCopies()) {
                                String price_paid = (String) copy.getMeta("PricePaid");
                                String currency = (String) copy.getMeta("PricePaidCurrency");
                                if (price_paid != null && price_paid.length() > 0) {
                                    try {
                                        BigDecimal cost_of_copy = new BigDecimal(price_paid);
                                        if (total_cost_of_game == null)
                                            total_cost_of_game = cost_of_copy;
                                        else
                                            total_cost_of_game = total_cost_of_game.add(cost_of_copy);
                                    } catch (Exception e) {
                                    }
                                }
                                if (!AppUtils.isEmpty(currency)) {
                                    if (currency_code == null) {
                                        currency_code = currency;
                                    } else if (!currency_code.equals(currency)) {
                                        currency_code = "MIX";
                                    }
                                }
                            }
                            // Skip adding this game for play count
                            if (total_cost_of_game == null)
                                continue;
                            calculations.purchaseCostPerGame.put(gameId, total_cost_of_game);
                            calculations.purchaseCostCurrencyPerGame.put(gameId, currency_code);
                            RoundingMode roundingMode = RoundingMode.UP;
                            BigDecimal resultPlayCount = total_cost_of_game.multiply(new BigDecimal(100)).divide(playTarget, 0, roundingMode);
                            calculations.requiredPlayCountPerGame.put(scopedGame.getId(), resultPlayCount.intValue());
                        }
                        uniquePlays.addAll(dataLoader.getPlaysForGameId(gameId, fSettings));
                        validated_game_ids.add(gameId);
                    }
                    // Narrows the filter to the validated ids, dropping −1 and unpriced games, so
                    // the membership checks below use only them.
                    fSettings.setFilteredGameIds(validated_game_ids);
                    relevantPlays = new ArrayList<>(uniquePlays);
                } else if (this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY) {
                    relevantPlays = new ArrayList<>();
                } else {
                    // Without game ids, every play that matches the filter is scanned.
                    relevantPlays = dataLoader.getAllPlays(0, 0,
                            fSettings,
                            null);
                }
                // Sorts newest first, and the scan below walks from the end, so plays are taken
                // oldest first. That order decides which plays fall within a cap: the first value2
                // plays for the plays type and within each period, and the first game played for
                // each letter group. Plays without a date compare as equal to everything.
                Collections.sort(relevantPlays, new Comparator<Play>() {
                    public int compare(Play o1, Play o2) {
                        if(o2.getPlayDateTime() == null || o1.getPlayDateTime() == null)
                            return 0;
                        return o2.getPlayDateTime().compareTo(o1.getPlayDateTime());
                    }
                });

                HashSet<Game> gamesIncludedOnlyBecauseAutofill = new HashSet<>();
                String[] articles = AppUtils.articlesForSorting(this.getContext());
                SimpleDateFormat playPeriodFormat = null;
                CounterHashMap<String,Counter> totalsPerPeriod = null;
                HashMap<String,Game> mostPlayedPerLetter = null;
                Date firstDay = null;
                StringBuilder usedLetterGroups = new StringBuilder();
                String [] mostPlayedLetterGroups = null;

                // Period keys are yyyyMMdd for daily and yyyyMM for monthly periods. For 7 and 14
                // days the key is a period number counted from the start of the start date's week.
                if(this.getType() == Challenge.CHALLENGE_TYPE_PERIOD) {
                    totalsPerPeriod = new CounterHashMap<>(new SharedKeyList<>());
                    if(value1 == 1)
                        playPeriodFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    else if(value1 == 30)
                        playPeriodFormat = new SimpleDateFormat("yyyyMM", Locale.US);
                    else if(value1 == 7 || value1 == 14) {
                        Calendar startOfAllWeeks = startOfWeekFor(this.getStartDate());
                        firstDay = startOfAllWeeks.getTime();
                    }
                } else if(this.getType() == Challenge.CHALLENGE_TYPE_ALPHABET) {
                    mostPlayedPerLetter = new HashMap<>();
                    // Letter groups come from the challenge metadata or from the default resource.
                    if(mostPlayedLetterGroups == null)
                        mostPlayedLetterGroups = loadLetterGroups(context);
                }
                int foundLetterGroups = 0;
                int countPlays = relevantPlays.size();

                // First collect data on all plays
                boolean limitToNewGamesOnly = getNewToMeOnly();
                // The label lets checks inside nested loops skip straight to the next play.
                playIterator:
                for(int i = countPlays - 1; i >= 0; i--) {
                    Play play = relevantPlays.get(i);
                    Long gameId = play.getPlayedGameId();
                    if (gameId == null) {
                        continue;
                    }
                    // A play of a game outside the filter is credited to the first of its
                    // expansions that is inside the filter, if there is one.
                    if (!fSettings.getFilteredGameIds().contains(gameId))
                        for (Play.ExpansionPlay expPlay : play.getExpansionPlays())
                            if (fSettings.getFilteredGameIds().contains(expPlay.getExpansionGameId())) {
                                gameId = expPlay.getExpansionGameId();
                                break;
                            }
                    // Skip games that are explicitly excluded from the challenge
                    if (!excludedGameIds.contains(gameId)) {
                        // New-to-me: the play counts only if one of its scores belongs to the
                        // player marked as me and is flagged as new.
                        if(limitToNewGamesOnly) {
                            boolean isNewToMe = false;
                            for(Play.PlayerScore score : play.getScores()) {
                                if(score.getNewPlayer() && score.getPlayer().getMe()) {
                                    isNewToMe = true;
                                    break;
                                }
                            }
                            if(!isNewToMe)
                                continue playIterator;
                        }
                        // playAdded decides whether the play enters the total and the play ids.
                        // The per-game count below is raised either way.
                        boolean playAdded = true;
                        if (getIgnoreOtherCopy()) {
                            Integer usedCopy = (Integer) play.getMeta("playUsedGameCopy");
                            // Skip plays that used another copy of the game
                            if (usedCopy != null && usedCopy == 2)
                                continue playIterator;
                        }
                        // Challenge is completed for this game
                        if (this.getType() == CHALLENGE_TYPE_COSTPERPLAY) {
                            // Cost per play: once a game has its required plays, later plays still
                            // raise its count, which feeds the cost per play, but no longer add to
                            // the total.
                            int play_count = calculations.playCountPerGame.get(gameId).getValue();
                            Integer to_play_count = calculations.requiredPlayCountPerGame.get(gameId);
                            if (to_play_count != null && play_count >= to_play_count) {
                                playAdded = false;
                            }
                        }
                        if (this.getType() == CHALLENGE_TYPE_PERIOD) {
                            String period;
                            // Example: with firstDay a Monday and value1 7, a play 10 days later
                            // gets period 10/7+1 = 2; with value1 14 it gets period 1.
                            if(value1 == 7 || value1 == 14) {
                                int difference = AppUtils.daysBetween(firstDay, play.getPlayDateTime());
                                period = "" + ((difference / value1) + 1);
                            } else
                                period = playPeriodFormat.format(play.getPlayDateTime());
                            // A period that already has value2 plays ignores further ones, so
                            // extra plays in one period cannot make up for another.
                            if(totalsPerPeriod.get(period).getValue() >= value2)
                                continue;
                            totalsPerPeriod.add(period, 1);
                        } else if(this.getType() == CHALLENGE_TYPE_ALPHABET) {
                            // Alphabet: the game is assigned to a letter group by the first letter
                            // of its article-stripped, upper-cased name. In hardcore mode the
                            // letter must be in the next group in order, so an A game must come
                            // before any B game counts. Otherwise any group containing the letter
                            // fits. The group's first character is its key.
                            Game game = Game.getInstance(context, gameId);
                            String sortableName = AppUtils.sortableName(game.getName(), articles).toUpperCase(Locale.ROOT);
                            if(sortableName.length() == 0)
                                continue;
                            String firstLetter = sortableName.substring(0,1);
                            String letterGroup = null;
                            if(getHardcore()) {
                                if(mostPlayedLetterGroups != null && mostPlayedLetterGroups[foundLetterGroups].contains(firstLetter)) {
                                    letterGroup = mostPlayedLetterGroups[foundLetterGroups].substring(0, 1);
                                    usedLetterGroups.append(mostPlayedLetterGroups[foundLetterGroups]);
                                    foundLetterGroups++;
                                }
                            } else {
                                if(mostPlayedLetterGroups != null) {
                                    for (String group : mostPlayedLetterGroups) {
                                        if (group.contains(firstLetter)) {
                                            letterGroup = group.substring(0, 1);
                                            usedLetterGroups.append(group);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (letterGroup == null) {
                                continue;
                            }
                            // Only the first game found for a group counts, and later plays for
                            // that group are skipped. A different game for the same group gets a
                            // required count of 0.
                            Game mostPlayed = mostPlayedPerLetter.get(letterGroup);
                            if(mostPlayed != null) {
                                // Another game already counts for this letter group
                                if (!mostPlayed.getId().equals(game.getId()))
                                    calculations.requiredPlayCountPerGame.put(game.getId(), 0);
                                continue;
                            }
                            mostPlayedPerLetter.put(letterGroup, game);
                        }
                        // The per-game count grows whether or not the play is added to the total.
                        calculations.playCountPerGame.add(gameId, 1);
                        // With no listed games, the played games themselves make up the list and
                        // are marked autofilled. With listed games, expansions in the play also
                        // get a count and a last play date. For cost per play this happens only
                        // while the credited game is still under its requirement, and in that case
                        // the play is counted too.
                        if (calculations.sortedGames.size() == 0) {
                            calculations.autoFilledGameIds.add(gameId);
                            gamesIncludedOnlyBecauseAutofill.add(Game.getInstance(context, gameId));
                        } else {
                            for (Play.ExpansionPlay expPlay : play.getExpansionPlays()) {
                                Long expGameId = expPlay.getExpansionGameId();
                                if (expGameId.equals(gameId))
                                    continue;
                                calculations.playCountPerGame.add(expGameId, 1);
                                if (this.getType() == CHALLENGE_TYPE_COSTPERPLAY) {
                                    int play_count = calculations.playCountPerGame.get(gameId).getValue();
                                    Integer to_play_count = calculations.requiredPlayCountPerGame.get(gameId);
                                    if (to_play_count != null && play_count < to_play_count) {
                                        playAdded = true;
                                        // Use this last play for the super game we know
                                        calculations.lastPlayPerGame.put(expGameId, play.getPlayDateTime());
                                    }
                                } else {
                                    calculations.lastPlayPerGame.put(expGameId, play.getPlayDateTime());
                                }
                            }
                        }

                        if (playAdded) {
                            calculations.playIds.add(play.getId());
                            calculations.lastPlayPerGame.put(gameId, play.getPlayDateTime());
                            calculations.totalPlayCount++;
                        }

                        // The plays type stops at value2 plays in total. Alphabet stops once every
                        // group is found, which only the hardcore path counts.
                        boolean exitEarly = false;
                        if (this.getType() == CHALLENGE_TYPE_PLAYS)
                            exitEarly = calculations.totalPlayCount >= value2;
                        else if (this.getType() == CHALLENGE_TYPE_ALPHABET) {
                            if(mostPlayedLetterGroups != null ) {
                                exitEarly = foundLetterGroups >= mostPlayedLetterGroups.length;
                            }
                        }
                        if (exitEarly) {
                            break;
                        }
                    }
                }
                // Alphabet result list: the game chosen for each group, then listed games whose
                // first letter is not in any used group.
                if(this.getType() == CHALLENGE_TYPE_ALPHABET) {
                    ArrayList<Game> mostPlayedGames = new ArrayList<>(mostPlayedPerLetter.values());
                    String includedLetters = usedLetterGroups.toString();
                    for (Game game : calculations.sortedGames) {
                        String sortableName = AppUtils.sortableName(game.getName(), articles).toUpperCase(Locale.ROOT);
                        if (sortableName.length() == 0)
                            continue;
                        String firstLetter = sortableName.substring(0, 1);
                        if (includedLetters.contains(firstLetter))
                            continue;
                        mostPlayedGames.add(game);
                    }
                    // Loop to check if we need to include large previously played amounts for all basegames, not only those in some Play.
                    // "amount previously played" should be 0 if negative amounts should be ignored
                    // "Consider previously played (not associated with a date)" should always be true if this is not the "New to me" challenge
                    // and we are in "match everything" filter mode and not filtering by an explicit start date
                    if (!limitToNewGamesOnly && !hardcore && (!fSettings.isFilterActive() || !fSettings.isFilterSetOtherThanGameIds())
                            && isExtremeDate(this.getStartDate())) {
                        // Previously played base games in the filter fill letters not yet used.
                        // Each is keyed by its own first letter, with its absolute amount as play
                        // count and 1970 as last play.
                        for (Game game : dataLoader.getBaseGamesWithPreviouslyPlayedAmount()) {
                            // Skip explicit excluded games
                            if (excludedGameIds.contains(game.getId()))
                                continue;
                            // Skip other games that are filtered out
                            if (!fSettings.getFilteredGameIds().contains(game.getId()))
                                continue;
                            if (game.getPreviouslyPlayedAmount() != null && game.getPreviouslyPlayedAmount() != 0) {
                                String sortableName = AppUtils.sortableName(game.getName(), articles).toUpperCase(Locale.ROOT);
                                if (sortableName.length() == 0)
                                    continue;
                                String firstLetter = sortableName.substring(0, 1);
                                if (!includedLetters.contains(firstLetter)) {
                                    mostPlayedPerLetter.put(firstLetter, game);
                                    mostPlayedGames.add(game);
                                    calculations.lastPlayPerGame.put(game.getId(), earliestDate());
                                    calculations.playCountPerGame.put(game.getId(), Math.abs(game.getPreviouslyPlayedAmount()));
                                    calculations.totalPlayCount++;
                                    usedLetterGroups.append(firstLetter);
                                }
                            }
                        }
                    }
                    calculations.sortedGames = mostPlayedGames;
                } else {
                    // Loop to check if we need to include large previously played amounts for all basegames, not only those in some Play.
                    // "amount previously played" should be 0 if negative amounts should be ignored
                    // "Consider previously played (not associated with a date)" should always be true if this is not the "New to me" challenge
                    // and we are in "match everything" filter mode and not filtering by an explicit start date
                    if (this.getType() == CHALLENGE_TYPE_COSTPERPLAY && !limitToNewGamesOnly && (!fSettings.isFilterActive() || !fSettings.isFilterSetOtherThanGameIds())
                            && Challenge.isExtremeDate(getStartDate())) {
                        // Cost per play: positive previous amounts add to the game's count and to
                        // the total. Games not yet present are added as autofilled.
                        for (Game game : dataLoader.getBaseGamesWithPreviouslyPlayedAmount()) {
                            // Skip explicit excluded games
                            if (excludedGameIds.contains(game.getId()))
                                continue;
                            // Skip other games that are filtered out
                            if (!fSettings.getFilteredGameIds().contains(game.getId()))
                                continue;
                            // Skip: not previously played
                            if (game.getPreviouslyPlayedAmount() == null || game.getPreviouslyPlayedAmount() <= 0)
                                continue;
                            int previousPlays = game.getPreviouslyPlayedAmount();
                            if (!calculations.autoFilledGameIds.contains(game.getId()) && !calculations.sortedGames.contains(game)) {
                                calculations.autoFilledGameIds.add(game.getId());
                                gamesIncludedOnlyBecauseAutofill.add(game);
                                calculations.lastPlayPerGame.put(game.getId(), earliestDate());
                                calculations.playCountPerGame.put(game.getId(), Math.abs(game.getPreviouslyPlayedAmount()));
                            } else {
                                calculations.playCountPerGame.add(game.getId(), previousPlays);
                            }
                            calculations.totalPlayCount += previousPlays;
                        }
                    }

                    // Games found only through plays or previous amounts are appended after the
                    // listed ones.
                    calculations.autoFilledCount = calculations.autoFilledGameIds.size();
                    calculations.sortedGames.addAll(gamesIncludedOnlyBecauseAutofill);
                }

                // Alphabetical by collator; null games or null names compare as equal.
                Collator collator = Collator.getInstance();
                Collections.sort(calculations.sortedGames, new Comparator<Game>() {
                    public int compare(Game game1, Game game2) {
                        if(game1 == null || game2 == null)
                            return 0;
                        String key1 = game1.getSortableName(articles);
                        String key2 = game2.getSortableName(articles);
                        if(key1 == null || key2 == null)
                            return 0;
                        return collator.compare(key1, key2);
                    }
                });

                // Do the callback on the UI thread
                CounterHashMap<String, Counter> periodTotals = totalsPerPeriod;
                // Effectively final copies for the lambda, which finishes the results on the main
                // thread.
                HashMap<String, Game> letterGames = mostPlayedPerLetter;
                String[] letterGroups = mostPlayedLetterGroups;
                Runnable finish = () -> {
                    this.finishCalculations(context, endDate, value1, value2, periodTotals, letterGames,
                            letterGroups, calculations, challengeCalculationCallback);
                };
                handler.post(finish);
            } else {
                // Per-game types: the sorted games are copied into the queue that handleCalcQueue
                // drains on the main thread, with an open start passed as null.
                Collator collator = Collator.getInstance();
                String [] articles = AppUtils.articlesForSorting(this.getContext());
                Collections.sort(calculations.sortedGames, new Comparator<Game>() {
                    public int compare(Game game1, Game game2) {
                        String key1 = game1.getSortableName(articles);
                        String key2 = game2.getSortableName(articles);
                        return collator.compare(key1, key2);
                    }
                });
                calculations.queue = new ArrayList<>();
                calculations.queue.addAll(calculations.sortedGames);

                Runnable start = () -> {
                    Date gameStatsStartDate;
                    if(this.isExtremeDate(this.startDate)) {
                        gameStatsStartDate = null;
                    } else {
                        gameStatsStartDate = this.startDate;
                    }
                    // Start loop!
                    handleCalcQueue(context, gameStatsStartDate, endDate, value1, value2, calculations, challengeCalculationCallback);
                };
                // Handle the queue on the main thread
                handler.post(start);
                return;
            }
        });
        // shutdown only refuses new tasks; the submitted task still runs, and the thread ends
        // after it.
        executor.shutdown();
    }
    /**
     * Loads by uuid through the same DataClass lookup as getInstance(String).
     */
    public static Challenge getDeletedInstance(Context context, String uuid) {
        return (Challenge) getInstance(context, new Challenge(), uuid);
    }
    /**
     * Comma-split list, or null when nothing is excluded; the returned list has a fixed size.
     */
    public static List<String> getFilteredExcludedPlayUuids(Challenge challenge) {
        if(challenge.getExcludedPlayUuids() == null || challenge.getExcludedPlayUuids().length() == 0)
            return null;
        return Arrays.asList(challenge.getExcludedPlayUuids().split(","));
    }
    /**
     * The metadata list, or null when it is absent or of another type.
     */
    public static List<String> getFilteredLocationUuids(Challenge challenge) {
        Object filteredLocationUuids = challenge.getMeta(META_DATA_LOCATIONS_KEY);
        return filteredLocationUuids instanceof List ? (List <String>) filteredLocationUuids : null;
    }
    /**
     * The flag may be stored as a Boolean or as a 1/0 Integer; any other value reads as false.
     */
    public static Boolean getFilteredPlayerAndFilter(Challenge challenge) {
        Object filteredPlayerAnd = challenge.getMeta(META_DATA_PLAYER_FILTER_AND);
        if(filteredPlayerAnd instanceof Boolean)
            return (Boolean) filteredPlayerAnd;
        if(filteredPlayerAnd instanceof Integer)
            return ((int) filteredPlayerAnd) == 1;
        return false;
    }
    public static ArrayList<Integer> getFilteredPlayerCounts(Challenge challenge) {
        Object playerCounts = challenge.getMeta(META_DATA_PLAYER_COUNTS_KEY);
        return playerCounts instanceof ArrayList ? (ArrayList <Integer>) playerCounts : null;
    }
    public static Boolean getFilteredPlayerExactFilter(Challenge challenge) {
        Object filteredPlayerExact = challenge.getMeta(META_DATA_PLAYER_FILTER_EXACT);
        if(filteredPlayerExact instanceof Boolean)
            return (Boolean) filteredPlayerExact;
        if(filteredPlayerExact instanceof Integer)
            return ((int) filteredPlayerExact) == 1;
        return false;
    }
    public static List<String> getFilteredPlayerUuids(Challenge challenge) {
        if(challenge.getPlayerUuids() == null || challenge.getPlayerUuids().length() == 0)
            return null;
        return Arrays.asList(challenge.getPlayerUuids().split(","));
    }
    /**
     * Game ids of the collection filter. The list is empty when no filter is set, and [−1] when
     * the filter matches no game, so that a game id filter still excludes everything. Callers skip
     * −1 when summing or fetching.
     */
    private ArrayList<Long> getGameIdsFromCollectionFilter() {
        FilterDefinition filterDefinition = getDefinitionFromCollectionFilter();
        if (filterDefinition == null)
            return new ArrayList<>();
        ArrayList<Game> games = doGetGamesFromCollectionFilter(filterDefinition);
        ArrayList<Long> filteredGameIds = new ArrayList<>();
        for (Game game : games) {
            filteredGameIds.add(game.getId());
        }
        // Placeholder id so an empty collection filter doesn't match every game
        if(filteredGameIds.size() == 0)
            filteredGameIds.add(-1L);
        return filteredGameIds;
    }
    /**
     * An empty list when no collection filter is set.
     */
    private ArrayList<Game> getGamesFromCollectionFilter() {
        FilterDefinition filterDefinition = getDefinitionFromCollectionFilter();
        if (filterDefinition == null)
            return new ArrayList<>();
        return doGetGamesFromCollectionFilter(filterDefinition);
    }
    public static Challenge getInstance(Context context, Long id) {
        return (Challenge) getInstance(context, new Challenge(), id);
    }


    public static Challenge getInstance(Context context, String uuid) {
        return (Challenge) getInstance(context, new Challenge(), uuid);
    }
    /**
     * Orders the games of the given filter for fixed-count autofill. Plays are walked from the end
     * of the list, and each game counts at most numberOfPlays plays, whose ids and last date are
     * recorded. New-to-me is checked once per game, on its first play, and failures are
     * remembered. Counts, last dates and play ids are written onto the returned Game objects.
     */
    private ArrayList<Game> getOrderedPlayedGames(DataLoader dataLoader, FilterSettings filterSettings, int numberOfPlays, boolean newToMeOnly, boolean ignoreOtherCopy) {
        ArrayList<Play> relevantPlays = dataLoader.getAllPlays(0, 0, filterSettings, false, false,
                0, false, null);
        // Play count per game id
        CounterHashMap<Long, Counter> playCountPerGameId = new CounterHashMap<>(new SharedKeyList<>());
        HashMap<Long, Date> lastPlayPerGameId = new HashMap<>();
        HashMap<Long, ArrayList<Long>> play_ids_per_gameIds = new HashMap<>();
        // Gather games
        HashMap<Long, Game> gameMap = new HashMap<>();
        HashSet<Long> games_with_no_previous_plays = new HashSet<>();
        for(int i = relevantPlays.size()-1; i >= 0; i--) {
            Play play = relevantPlays.get(i);
            Long gameId = play.getPlayedGameId();
            if(gameId == null) continue;
            if (ignoreOtherCopy) {
                Integer usedCopy = (Integer) play.getMeta("playUsedGameCopy");
                // Skip plays that used another copy of the game
                if (usedCopy != null && usedCopy == 2)
                    continue;
            }
            // from_cache marks a game already accepted, so its new-to-me check is not repeated.
            boolean from_cache = true;
            Game game = gameMap.get(gameId);
            if (game == null) {
                game = play.getPlayedGame();
                from_cache = false;
            }
            if (game == null) continue;
            if(newToMeOnly && !from_cache) {
                if (games_with_no_previous_plays.contains(game.getId())) {
                    continue;
                }
                // Find new to me plays
                List<Play> gamePlays = game.getPlaysIncludingScores(filterSettings.getFilterFromDate(), filterSettings.getFilterToDate(),true);
                List<Play> expansionPlays = game.getExpansionPlaysIncludingScores(filterSettings.getFilterFromDate(), filterSettings.getFilterToDate(),true);
                ArrayList<Play> allGamePlays = new ArrayList<>(gamePlays);
                allGamePlays.addAll(expansionPlays);
                boolean includeGame = false;
                for(Play allGamePlay : allGamePlays) {
                    List<Play.PlayerScore> scores = allGamePlay.getScores();
                    for(Play.PlayerScore score : scores) {
                        if(score.getNewPlayer() && score.getPlayer().getMe()) {
                            includeGame = true;
                            break;
                        }
                    }
                    if(includeGame)
                        break;
                }
                if (!includeGame) {
                    // No new-to-me plays within date range, don't even add the game
                    games_with_no_previous_plays.add(game.getId());
                    continue;
                }
            }
            gameMap.put(game.getId(), game);
            // Plays beyond numberOfPlays for a game are ignored.
            if(playCountPerGameId.get(game.getId()).getValue() < numberOfPlays) {
                playCountPerGameId.add(game.getId(),1);
                ArrayList<Long> ordered_play_ids = play_ids_per_gameIds.get(game.getId());
                if(ordered_play_ids == null) {
                    ordered_play_ids = new ArrayList<>();
                    play_ids_per_gameIds.put(game.getId(), ordered_play_ids);
                }
                ordered_play_ids.add(play.getId());
                lastPlayPerGameId.put(game.getId(), play.getPlayDateTime());
            }
        }

        // Check if we need to include large previously played amounts for all basegames, not only those in some Play.
        // "amount previously played" should be 0 if negative amounts should be ignored
        //  and we are in "match everything" filter mode and not filtering by an explicit start date
        if (!newToMeOnly && (!filterSettings.isFilterActive() || !filterSettings.isFilterSetOtherThanGameIds()) && isExtremeDate(getStartDate())) {
            // Under the same conditions as elsewhere, previous amounts join the counts, and games
            // not seen in plays get 1970 as last play and no play ids. Because && binds tighter
            // than ||, zero is skipped and negative amounts count only when value2 is 1, as their
            // absolute value. The sum is capped, so 3 plays plus 4 previous with numberOfPlays 5
            // give 5.
            for (Game game : dataLoader.getBaseGamesWithPreviouslyPlayedAmount()) {
                // Skip games that are filtered out
                if (!filterSettings.getFilteredGameIds().isEmpty() && !filterSettings.getFilteredGameIds().contains(game.getId()))
                    continue;
                // Skip: not previously played or should not count
                if (game.getPreviouslyPlayedAmount() == null || (game.getPreviouslyPlayedAmount() == 0 || game.getPreviouslyPlayedAmount() <= 0 && getValue2() != 1))
                    continue;
                if (!playCountPerGameId.hasKey(game.getId())) {
                    gameMap.put(game.getId(), game);
                    lastPlayPerGameId.put(game.getId(), earliestDate());
                    play_ids_per_gameIds.put(game.getId(), new ArrayList<>());
                }
                playCountPerGameId.add(game.getId(), Math.abs(game.getPreviouslyPlayedAmount()));
                if (playCountPerGameId.get(game.getId()).getValue() > numberOfPlays) {
                    playCountPerGameId.put(game.getId(), numberOfPlays);
                }
            }
        }

        // Sort most played
        ArrayList<Game> games = new ArrayList<>(gameMap.values());
        // Most capped plays first. Ties go to the game with the earlier last play, and games
        // without a date come last.
        Collections.sort(games, new Comparator<Game>() {
            public int compare(Game g1, Game g2) {
                // Descending most played to lowest
                int n2 = playCountPerGameId.get(g1.getId()).getValue();
                int n1 = playCountPerGameId.get(g2.getId()).getValue();
                int result = Integer.compare(n1, n2);
                if(result != 0)
                    return result;
                // Then ascending by last play date
                Date d1 = lastPlayPerGameId.get(g1.getId());
                Date d2 = lastPlayPerGameId.get(g2.getId());
                if(d1 == null) return d2 == null ? 0 : 1;
                if(d2 == null) return -1;
                return d1.compareTo(d2);
            }
        });
        // Results are stored on the Game objects, where the autofill task reads realPlaysCount,
        // lastPlay and challengePlayIds.
        for(Game game : games) {
            game.setRealPlaysCount(playCountPerGameId.get(game.getId()).getValue());
            game.setLastPlay(lastPlayPerGameId.get(game.getId()));
            game.setChallengePlayIds(play_ids_per_gameIds.get(game.getId()));
        }
        return games;
    }
    /**
     * Builds games from per-game play counts, each with its total count and the date of a
     * reference play. When new-to-me is required, each game is checked through the DataLoader, and
     * games are skipped when there is no me player. Games with no play found are left out. For a
     * game with more than numberOfPlays plays, the play at position size−numberOfPlays of the
     * fetched list gives the date; otherwise the first fetched play does. Counts are not capped
     * here.
     */
    private ArrayList<Game> getOrderedPlayedGamesFromPlayCounts(DataLoader dataLoader, FilterSettings filterSettings, int numberOfPlays, boolean newToMeOnly) {
        ArrayList<PlayCounts> relevantCountsList = dataLoader.getPlayCountsPerGame(
                null, null,
                AppUtils.SortOption.MOST_PLAYS,
                filterSettings,
                null
        );
        ArrayList<Game> result = new ArrayList<>();

        HashMap<Long, Boolean> existingNewToMePlayIds = new HashMap<>();
        for(PlayCounts playCounts : relevantCountsList) {
            if(newToMeOnly) {
                Player me = Player.getMeInstance(getContext());
                if(me == null) continue;
                boolean isNewToMeInPeriod = dataLoader.getGameWasNewToMeInPeriod(playCounts.objectId, filterSettings.getFilterFromDate(), filterSettings.getFilterToDate(), me.getId());
                if(!isNewToMeInPeriod) continue;
            }
            Play totalPlay = null;
            if(playCounts.playCount > numberOfPlays) {
                List<Play> relevantPlays = dataLoader.getPlaysForGameId(playCounts.objectId, 0,
                        0,
                        filterSettings,
                        -1,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                if(relevantPlays.size() > numberOfPlays) {
                    totalPlay = relevantPlays.get(relevantPlays.size() - numberOfPlays);
                } else if(relevantPlays.size() > 0) {
                    totalPlay = relevantPlays.get(0);
                }
            } else {
                List<Play> relevantPlays = dataLoader.getPlaysForGameId(playCounts.objectId,
                        1,
                        0,
                        filterSettings,
                        -1,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );
                if(relevantPlays.size() > 0) {
                    totalPlay = relevantPlays.get(0);
                }
            }
            if(totalPlay == null) continue;
            Game game = Game.getInstance(getContext(), playCounts.objectId);
            game.setRealPlaysCount(playCounts.playCount);
            game.setLastPlay(totalPlay.getPlayDateTime());
            result.add(game);
        }
        return result;
    }
    /**
     * Play tag rules are stored as a list in metadata and rebuilt through a JSONArray. Parse
     * failures are logged and give an empty list.
     */
    public static List<FilterRuleTag> getPlayTagFilter(Challenge challenge) {
        Object playTagValueObject = challenge.getMeta(META_DATA_PLAY_TAG_FILTER);
        if(playTagValueObject instanceof ArrayList) {
            try {
                JSONArray jArray = new JSONArray((ArrayList) playTagValueObject);
                return FilterRuleTag.createInstances(challenge.getContext(), jArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }
    public static int highestKnownChallengeType() {
        return Challenge.CHALLENGE_TYPE_COSTPERPLAY;
    }
    /**
     * Dates at or before 1970 or at or after 2099, such as those from earliestDate and latestDate,
     * count as open bounds. Null is not extreme, so callers treat null and extreme dates
     * differently.
     */
    public static boolean isExtremeDate(Date date) {
        if(date == null)
            return false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
		return (year <= 1970 || year >= 2099);
    }

    /**
     * 31 December 2099 at the current time of day, which isExtremeDate treats as an open end.
     */
    public static Date latestDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2099);
        cal.set(Calendar.MONTH, 11);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        return cal.getTime();
    }
    /**
     * Uuids with no matching location are dropped, and null gives an empty list.
     */
    public static ArrayList<Long> locationIdsFromLocationUuids(Context context, List<String> locationUuids) {
        if(locationUuids == null) return new ArrayList<>();
        ArrayList<Long> filteredLocationIds = new ArrayList<>();
        for (String locationUuid : locationUuids) {
            Location location = Location.getInstance(context, locationUuid);
            if(location == null) continue;
            filteredLocationIds.add(location.getId());
        }
        return filteredLocationIds;
    }
    /**
     * Uuids with no matching player are dropped, and null gives an empty list.
     */
    public static ArrayList<Long> playerIdsFromPlayerUuids(Context context, List<String> playerUuids) {
        if(playerUuids == null) return new ArrayList<>();
        ArrayList<Long> filteredPlayerIds = new ArrayList<>();
        for (String playerUuid : playerUuids) {
            Player player = Player.getInstance(context, playerUuid);
            if(player == null) continue;
            filteredPlayerIds.add(player.getId());
        }
        return filteredPlayerIds;
    }
    /**
     * Joins the uuids with commas; null or empty input clears the field.
     */
    public static void setFilteredExcludedPlayUuids(Challenge challenge, List <String> playUuids) {
        if(playUuids == null || playUuids.size() == 0) {
            challenge.setExcludedPlayUuids(null);
            return;
        }
        StringBuilder playUuidsString = new StringBuilder();
        for(int i = 0; i < playUuids.size(); i++) {
            if(i > 0) playUuidsString.append(",");
            playUuidsString.append(playUuids.get(i));
        }
        challenge.setExcludedPlayUuids(playUuidsString.toString());
    }
    /**
     * Steps back one day at a time until WEEK_OF_YEAR changes, then one day forward. This gives
     * the first day of the week under the default Calendar's week rules, keeping the time of day.
     * Example: with weeks starting on Monday, a Wednesday maps to that week's Monday.
     */
    private Calendar startOfWeekFor(Date date) {
        Calendar startOfWeek = Calendar.getInstance();
        startOfWeek.setTime(date);
        int startingWeek = startOfWeek.get(Calendar.WEEK_OF_YEAR);
        do {
            startOfWeek.add(Calendar.DAY_OF_MONTH, -1);
        } while(startOfWeek.get(Calendar.WEEK_OF_YEAR) == startingWeek);
        startOfWeek.add(Calendar.DAY_OF_MONTH, 1);
        return startOfWeek;
    }
    protected boolean gamesLoaded() {
        return this.games != null;
    }
    public Boolean getAutofill() {
        return autofill;
    }
    /**
     * Returns still-valid cached calculations, or recalculates. The checks run in order: the
     * challenge was changed or the cache version is old; modified plays touch the challenge; plays
     * were deleted; the linked group or collection changed. Each later check runs only if no
     * earlier one already required recalculation. The checks run on a background thread and the
     * outcome is posted to the main looper. A cache hit only refreshes the day counts, inside the
     * cached object itself.
     */
    public void getCalculations(Context context, ChallengeCalculationCallback challengeCalculationCallback, boolean forceRecalculation) {
        // forceRecalculation skips the cache lookup entirely.
        ChallengeCalculations cachedCalculations = forceRecalculation ? null : AppUtils.getChallengeCalculations(getId());
        // Reset so this run queries the collection filter afresh.
        gamesFromCollectionFilterDuringCalculation = null;
        if (cachedCalculations == null) {
            getCalculations(context, challengeCalculationCallback, getValue1(), getValue2());
            return;
        }
        DataLoader dataLoader = new DataLoader(getContext());
        ExecutorService executor = Executors.newCachedThreadPool();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // Check whether the cached calculations are still valid
            boolean recalculate = false;
            // A challenge modified after the cached calculation date, or a cache written under a
            // lower version, is recalculated.
            if (cachedCalculations.calculationDate.before(getModificationDateTime())
                    || cachedCalculations.cachedVersion < ChallengeCalculations.version) {
                Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because challenge was modified. ");
                recalculate = true;
            }
            boolean playsModified = false;
            if (!recalculate) {
                Log.d(getClass().getName(), "Checking modified plays for Challenge id " + getId());
                List<Play> modifiedPlays = AppUtils.getDataLoader(context).getPlaysModifiedSince(cachedCalculations.calculationDate);
                if (modifiedPlays.size() > 0) {
                    playsModified = true;
                    FilterSettings cachedFilterSettings = cachedCalculations.filterSettings;
                    List<Long> filteredGameIds = cachedFilterSettings != null && cachedFilterSettings.getFilteredGameIds() != null
                            ? cachedFilterSettings.getFilteredGameIds() : new ArrayList<>();
                    // Without a game id filter any play may count, so any modified play forces a
                    // recalculation.
                    if (filteredGameIds.size() == 0) {
                        Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because plays updated, any game is allowed.");
                        recalculate = true;
                    } else {
                        if (cachedFilterSettings != null) {
                            // Tag filters cannot be matched per play, so any positive or negative
                            // tag forces a recalculation.
                            Pair tagIds = cachedFilterSettings.getPositiveNegativeTagIdsList();
                            // Play tag filters can't be checked per play
                            if (tagIds != null && tagIds.first != null && !((List) tagIds.first).isEmpty()
                                    || tagIds != null && tagIds.second != null && !((List) tagIds.second).isEmpty())
                                recalculate = true;
                        }
                        if (!recalculate) {
                            // Otherwise a modified play triggers recalculation when it was
                            // counted, or when it belongs to a filtered game.
                            List<Long> usedPlayIds = cachedCalculations.playIds == null ? new ArrayList<>() : cachedCalculations.playIds;
                            for (Play play : modifiedPlays) {
                                if (usedPlayIds.contains(play.getId())) {
                                    Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because plays updated, used in challenge.");
                                    recalculate = true;
                                    break;
                                }
                                if (filteredGameIds.contains(play.getPlayedGameId())) {
                                    Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because plays updated, game used in challenge.");
                                    recalculate = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (!recalculate) {
                Log.d(getClass().getName(), "Checking deleted objects for Challenge id " + getId());
                if (AppUtils.getDataLoader(context).getDeletedObjectsSince("Play", cachedCalculations.calculationDate).size() > 0) {
                    Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because plays where deleted.");
                    recalculate = true;
                }
            }
            if (!recalculate) {
                // A group-based collection can change without play edits. So when plays, games or
                // matching groups changed, the sum of the current collection game ids is compared
                // with the collectionFilterSum stored by setDone. Example: ids 3 and 8 sum to 11;
                // replacing 8 with 9 gives 12, a mismatch.
                String selectedGroupName = getSelectedGroupName();
                if (selectedGroupName != null && !selectedGroupName.equals("All Games")) {
                    Log.d(getClass().getName(), "Checking changed groups for Challenge id " + getId() + " " + this);
                    boolean noGamesModified = AppUtils.getDataLoader(context).getGamesModifiedSince(cachedCalculations.calculationDate).isEmpty();
                    boolean noGroupsModified = dataLoader.getGroupsWithNameLikeModifiedSince(selectedGroupName, cachedCalculations.calculationDate).isEmpty();
                    if (playsModified || !noGamesModified || !noGroupsModified) {
                        Log.d(getClass().getName(), "Loading changed groups for Challenge id " + getId() + " " + this);
                        long sum = 0;
                        for (Long gameId : getGameIdsFromCollectionFilter()) {
                            if (gameId == -1)
                                continue;
                            sum += gameId;
                        }
                        if (cachedCalculations.collectionFilterSum != sum) {
                            Log.d(getClass().getName(), "Calculating for Challenge id " + getId() + " because linked group/collection was modified.");
                            recalculate = true;
                        }
                    }
                }
            }
            boolean doRecalculate = recalculate;
            handler.post(() -> {
                if (doRecalculate) {
                    getCalculations(context, challengeCalculationCallback, getValue1(), getValue2());
                    return;
                }
                Log.d(getClass().getName(), "Returning cached calculations for Challenge id " + getId());
                gamesFromCollectionFilterDuringCalculation = null;
                // Day counts are recomputed the same way finishCalculations does, since they
                // depend on today rather than on the plays.
                Calendar cal = Calendar.getInstance();
                cal.setTime(endDate);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                Date now = AppUtils.cleanDate(new Date());
                long remainingTime = AppUtils.cleanDate(cal.getTime()).getTime() - now.getTime();
                cachedCalculations.daysRemaining = (int) TimeUnit.DAYS.convert(remainingTime, TimeUnit.MILLISECONDS) - 1;
                Date challengeStart = startDate == null ? null : AppUtils.cleanDate(startDate);
                remainingTime = (challengeStart == null ? earliestDate() : challengeStart).getTime() - now.getTime();
                cachedCalculations.daysUntilStart = (int) TimeUnit.DAYS.convert(remainingTime, TimeUnit.MILLISECONDS);
                challengeCalculationCallback.calculationsDone(this, cachedCalculations);
            });
        });
    }
    /**
     * Drains calculations.queue one game at a time. Each BGSGameStats callback stores the stats
     * and the capped count, then recurses, and an empty queue hands over to continueCalculations.
     * A null queue or stats list ends the chain without a callback.
     */
    private void handleCalcQueue(Context context, Date gameStatsStartDate, Date endDate, int value1, int value2, ChallengeCalculations calculations, ChallengeCalculationCallback challengeCalculationCallback) {
        if(calculations == null || calculations.queue == null)
            return;
        if(calculations.queue.size() == 0) {
            continueCalculations(context, endDate, value1, value2, calculations, challengeCalculationCallback);
            return;
        }
        Game game = calculations.queue.remove(0);
        FilterSettings filterSettings = calculations.filterSettings;
        new BGSGameStats(game, gameStatsStartDate, endDate, filterSettings, getFilteredExcludedPlayUuids(this), value2, getIgnoreOtherCopy(), gameStats -> {
            if(calculations == null || calculations.playStats == null)
                return;
            calculations.playStats.add(gameStats);
            calculations.statsPerGame.put(game.getId(), gameStats);

            // Same rule as in continueCalculations: a played game with no counted play scores 1
            // when value2 is 1.
            int play_count = gameStats.getPlayCount() == 0 && value2 == 1 && gameStats.played() ? 1 : gameStats.getPlayCount();
            calculations.playCountPerGame.put(game.getId(), Math.min(play_count, value2));

            if (gameStats.getLastPlayDate() != null)
                calculations.lastPlayPerGame.put(game.getId(), gameStats.getLastPlayDate());
            handleCalcQueue(context, gameStatsStartDate, endDate, value1, value2, calculations, challengeCalculationCallback);
        });
    }
    public Boolean getCompleted() {
        return completed;
    }
    /**
     * Turns the selected group name into a collection FilterDefinition. Null or "All Games" gives
     * null, and "Custom Filter…" uses the stored filter. A "tag:" prefix looks up a personal tag
     * by name and "tagId:" looks one up by id. Any other name uses the first group with a matching
     * name whose type is not TagFilter. A game type other than 0 is then applied.
     */
    public FilterDefinition getDefinitionFromCollectionFilter() {
        String selectedGroupName = getSelectedGroupName();
        FilterDefinition definition = null;
        if (selectedGroupName != null && !selectedGroupName.equals("All Games")) {
            DataLoader dataLoader = new DataLoader(getContext());
            if (selectedGroupName.equals("Custom Filter\u2026")) {
                definition = getSelectedFilterDefinition(getContext());
            } else {
                if (selectedGroupName.startsWith("tag:") || selectedGroupName.startsWith("tagId:")) {
                    Tag tag;
                    if (selectedGroupName.startsWith("tag:") && selectedGroupName.length() > 4) {
                        String tagName = selectedGroupName.substring(4);
                        tag = dataLoader.getTag(tagName, "Personal");
                    } else if (selectedGroupName.startsWith("tagId:") && selectedGroupName.length() > 6) {
                        String tagId = selectedGroupName.substring(6);
                        tag = Tag.getInstance(mContext, tagId);
                    } else {
                        tag = null;
                    }
                    if (tag != null) {
                        definition = new FilterDefinition();
                        FilterRuleTag filterRule = new FilterRuleTag();
                        filterRule.getPositiveTags().add(tag);
                        definition.getTagRulesAnd().add(filterRule);
                    }
                } else {
                    List<Group> filteredGroups = dataLoader.getGroupsWithNameLike(selectedGroupName);
                    for (Group filteredGroup : filteredGroups) {
                        if ("TagFilter".equals(filteredGroup.getType())) {

                        } else {
                            definition = filteredGroup.getFilterDefinition(getContext());
                            // Use the first matching group
                            break;
                        }
                    }
                }
            }
            if (definition != null) {
                int selectedGameType = getSelectedGameType();
                if (selectedGameType != 0)
                    definition.setGameType(selectedGameType);
                // If limiting filters to the challenge period, do so
                if (getLimitPlayBasedRules() && definition.getPlayRulesAnd() != null && !isExtremeDate(startDate)) {
                    // With limiting on and a real start date, play rules that have no end date get
                    // the challenge start as their end. Collection membership then depends only on
                    // plays before the challenge.
                    for (FilterRulePlay play : definition.getPlayRulesAnd()) {
                        if (play.getToDate() == null) {
                            play.setToDate(startDate);
                        }
                    }
                }
            }
        }
        return definition;
    }
    public Date getEndDate() {
        return endDate;
    }
    public String getExcludedPlayUuids() {
        return excludedPlayUuids;
    }
    public Integer getGameCount() {
        return this.getGames().size();
    }
    /**
     * A load failure stores an empty list, so later calls do not try again.
     */
    public ArrayList<ChallengeGame> getGames() {
        if(this.games == null) {
            try {
                this.games = getGamesForce();
            } catch (Exception e) {
                // This happens if DataLoader was not set in AppUtils yet, but we need to make sure we don't crash.
                Log.w(getClass().getName(), "Exception loading games, probably DataLoader not loaded in AppUtils before calling getGames() on a Challenge");
                this.games = new ArrayList<>();
            }
        }
        return this.games;
    }
    /**
     * Uses the global DataLoader, or one for mContext, and throws when neither exists. When games
     * is null, the challenge helper's fillGames is called on this challenge.
     */
    public ArrayList<ChallengeGame> getGamesForce() throws Exception {
        if(this.games == null) {
            DataLoader dataLoader = AppUtils.getDataLoader();
            if(dataLoader == null && this.mContext != null)
                dataLoader = AppUtils.getDataLoader(this.mContext);
            if(dataLoader == null)
                throw new Exception();
            dataLoader.getChallengeHelper().fillGames(this);
        }
        return this.games;
    }
    public Boolean getHardcore() {
        return hardcore;
    }
    /**
     * An explicit 1/0 metadata value wins. Otherwise cost per play defaults to true and other
     * types from 2 up default to false. The remaining types are true only for the ownedto5each
     * template.
     */
    public boolean getIgnoreOtherCopy() {
        Object value = getMeta(META_DATA_COLLECTION_IGNORE_OTHER_COPY);
        if(value instanceof Integer) {
            return ((int) value) == 1;
        }
        if (getType() == CHALLENGE_TYPE_COSTPERPLAY) {
            return true;
        }
        if(getType() >= 2)
            return false;
        if("ownedto5each".equals(getMeta("challengeTemplate")))
            return true;
        return false;
    }
    public boolean getLimitPlayBasedRules() {
        Object optionalRulesValue;
        optionalRulesValue = getMeta(META_DATA_LIMIT_PLAY_BASED_RULES);
        if(optionalRulesValue instanceof Boolean) {
            return (Boolean) optionalRulesValue;
        }
        if(optionalRulesValue instanceof Integer) {
            return 1 == ((Integer) optionalRulesValue);
        }
        return false;
    }
    public boolean getNewToMeOnly() {
        Object value = getMeta(META_DATA_NEW_TO_ME_KEY);
        if(value instanceof Boolean) {
            return (boolean) value;
        }
        if(value instanceof Integer) {
            return 1 == ((int) value);
        }
        return false;
    }
    public String getPlayerUuids() {
        return playerUuids;
    }
    /**
     * The "filter" metadata may be a JSON string or an imported map. Any other value gives an
     * empty definition, never null.
     */
    public FilterDefinition getSelectedFilterDefinition(Context context) {
        FilterDefinition filterDefinition = null;
        Object filterRulesValue = getMeta("filter");
        if(filterRulesValue instanceof String) {
            filterDefinition = new FilterDefinition(context, (String) filterRulesValue);
        } else if(filterRulesValue instanceof HashMap) {
            HashMap importedValues = (HashMap) filterRulesValue;
            filterDefinition = new FilterDefinition(context, importedValues);
        }
        if(filterDefinition == null)
            return new FilterDefinition();
        return filterDefinition;
    }
    public int getSelectedGameType() {
        Object value = getMeta(META_DATA_COLLECTION_GAME_TYPE);
        if(value instanceof Integer) {
            return (int) value;
        }
        return 0;
    }
    public String getSelectedGroupName() {
        Object value = getMeta(META_DATA_COLLECTION_GROUP_NAME_KEY);
        if(value instanceof String) {
            return (String) value;
        }
        return null;
    }
    public Date getStartDate() {
        return startDate;
    }
    public Integer getType() {
        return type;
    }
    public Integer getValue1() {
        return value1;
    }
    public Integer getValue2() {
        return value2;
    }
    /**
     * Letter groups are comma-separated, taken from the challengeAlphabet metadata or from the
     * default resource. When addNumberToAlphabet is set, a digit group keyed by '#' is put first.
     */
    public String[] loadLetterGroups(Context context) {
        String packedGroups = (String) getMeta("challengeAlphabet");
        if (packedGroups == null) {
            packedGroups = context.getString(R.string.alphabet_challenge_letter_groups);
        }
        String[] letterGroups = packedGroups.split(",");
        // Find out if we need to prepend
        Object addNumberObject = getMeta("addNumberToAlphabet");
        if ((addNumberObject instanceof Integer && 1 == ((int) addNumberObject))
                || (addNumberObject instanceof Boolean && (boolean) addNumberObject)) {
            letterGroups = ArrayUtils.concat(new String[][]{ {"#1234567890"}, letterGroups });
        }
        return letterGroups;
    }
    public void setAutofill(Boolean value) {
        this.autofill = value;
    }
    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
    public void setExcludedPlayUuids(String excludedPlayUuids) {
        this.excludedPlayUuids = excludedPlayUuids;
    }
    /**
     * Stores location uuids. Ids with no matching location are skipped, and null or empty input
     * stores null.
     */
    public void setFilteredLocationIds(Context context, ArrayList<Long> locationIds) {
        ArrayList<String> locationUuids = null;
        if(locationIds != null && locationIds.size() > 0) {
            locationUuids = new ArrayList<>();
            for (Long locationId : locationIds) {

                Location location = Location.getInstance(context, locationId);
                if (location == null)
                    continue;
                locationUuids.add(location.getUuid());
            }
        }
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_LOCATIONS_KEY, locationUuids, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setFilteredPlayerAndFilter(boolean value) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_PLAYER_FILTER_AND, value, getMetaData());
        setMetaData(resultMetaData);
    }
    /**
     * An empty list is stored as null.
     */
    public void setFilteredPlayerCounts(ArrayList<Integer> values) {
        ArrayList<Integer> resultObject = null;
        if(values != null && values.size() > 0)
            resultObject = values;
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_PLAYER_COUNTS_KEY, resultObject, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setFilteredPlayerExactFilter(boolean value) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_PLAYER_FILTER_EXACT, value, getMetaData());
        setMetaData(resultMetaData);
    }
    /**
     * Stores players as comma-separated uuids. Ids with no matching player are skipped, and null
     * or empty input clears the field.
     */
    public void setFilteredPlayers(Context context, ArrayList<Long> playerIds) {
        if(playerIds == null || playerIds.size() == 0) {
            setPlayerUuids(null);
            return;
        }
        StringBuilder playerUuidsStringBuilder = new StringBuilder();
        for(int i = 0; i < playerIds.size(); i++) {
            Player player = Player.getInstance(context, playerIds.get(i));
            if(player == null)
                continue;
            if(i > 0) playerUuidsStringBuilder.append(",");
            playerUuidsStringBuilder.append(player.getUuid());
        }
        setPlayerUuids(playerUuidsStringBuilder.toString());
    }
    public void setGames(ArrayList<ChallengeGame> games) {
        this.games = games;
    }
    public void setHardcore(Boolean value) {
        this.hardcore = value;
    }
    public void setIgnoreOtherCopy(boolean value) {
        // Stored as 1/0, which getIgnoreOtherCopy reads as an explicit choice over its type
        // defaults.
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_COLLECTION_IGNORE_OTHER_COPY, value ? 1 : 0, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setLimitPlayBasedRules(boolean value) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_LIMIT_PLAY_BASED_RULES, value, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setNewToMeOnly(boolean newToMeOnly) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_NEW_TO_ME_KEY, newToMeOnly, getMetaData());
        setMetaData(resultMetaData);
    }
    /**
     * Null leaves the stored filter unchanged, and a serialisation error is logged and also leaves
     * it unchanged.
     */
    public void setPlayTagFilter(List<FilterRuleTag> filterRuleTags) {
        if (filterRuleTags == null)
            return;
        try {
            String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_PLAY_TAG_FILTER, FilterDefinition.jsonValuesForFilterRules(filterRuleTags), getMetaData());
            setMetaData(resultMetaData);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception writing filterRuleTags to JSON: " + e, e);
            return;
        }
    }
    public void setPlayerUuids(String playerUuids) {
        this.playerUuids = playerUuids;
    }
    /**
     * Null removes the stored filter.
     */
    public void setSelectedFilterDefinition(FilterDefinition filterDefinition) {
        Object resultPlayFilterObject = filterDefinition == null ? null : filterDefinition.jsonObject();
        String resultMetaData = AppUtils.setValueForKeyInMetaData("filter", resultPlayFilterObject, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setSelectedGameType(int value) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_COLLECTION_GAME_TYPE, value, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setSelectedGroupName(String value) {
        String resultMetaData = AppUtils.setValueForKeyInMetaData(META_DATA_COLLECTION_GROUP_NAME_KEY, value, getMetaData());
        setMetaData(resultMetaData);
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
    public void setType(Integer type) {
        this.type = type;
    }
    public void setValue1(Integer value1) {
        this.value1 = value1;
    }
    public void setValue2(Integer value2) {
        this.value2 = value2;
    }
    /**
     * Returns up to three games from the last calculation that are still below value2 plays, most
     * played first. Play-driven types, or a missing calcsInt, give an empty list. Example: counts
     * 5, 4, 4, 2, 1 with value2 5 suggest the games with 4, 4 and 2.
     */
    public List<Game> suggestedNextGames() {
        if (this.getType() == CHALLENGE_TYPE_PLAYS
                || this.getType() == CHALLENGE_TYPE_PERIOD
                || this.getType() == CHALLENGE_TYPE_ALPHABET
                || this.getType() == Challenge.CHALLENGE_TYPE_COSTPERPLAY
                || calcsInt == null) {
            return new ArrayList<>();
        }
        List<Game> games = new ArrayList<>(calcsInt.sortedGames);

        // Sort most played to least played
        Collections.sort(games, new Comparator<Game>() {
            public int compare(Game g1, Game g2) {
                int n2 = calcsInt.playCountPerGame.get(g1.getId()).getValue();
                int n1 = calcsInt.playCountPerGame.get(g2.getId()).getValue();
                return Integer.compare(n1, n2);
            }
        });
        List<Game> result = new ArrayList<>();

        for ( Game g : games ) {
            // Already big enough
            if ( calcsInt.playCountPerGame.get(g.getId()).getValue() >= this.value2 ) continue;
            result.add(g);
            if ( result.size() >= 3 ) {
                break;
            }
        }
        return result;
    }


    /**
     * Result of challengesForGameAndPlay: the active challenges, excluded ones included, and their
     * play counts and calculations by challenge id. It also holds the subset of challenges
     * excluded for the play.
     */
    public static class ActiveChallenges {
        public ArrayList<Challenge> activeChallenges = null;
        public HashMap<Long, Integer> activeChallengePlayCounts = null;
        public HashMap<Long, ChallengeCalculations> activeChallengeCalculations = null;
        public ArrayList<Challenge> excludedChallenges = null;
        public ActiveChallenges() {
            this.activeChallenges = new ArrayList<>();
            this.activeChallengePlayCounts = new HashMap<>();
            this.activeChallengeCalculations = new HashMap<>();
            this.excludedChallenges = new ArrayList<>();
        }
    }
    /**
     * Link between a challenge and one game. As an inner class it loads the game through the
     * enclosing challenge's context. A game id of null or 0 means no game, and the game itself is
     * loaded lazily.
     */
    public class ChallengeGame {
        private Challenge challenge;
        private Game lazyGame;
        private Long gameId;
        private Boolean dontInclude = false;
        public Challenge getChallenge() {
            return this.challenge;
        }
        public Boolean getDontInclude() {
            return this.dontInclude;
        }
        public Game getGame() {
            if (this.lazyGame == null) {
                if(this.gameId == null || this.gameId == 0)
                    return null;
                this.lazyGame = Game.getInstance(getContext(), this.gameId);
            }
            return lazyGame;
        }
        public Long getGameId() {
            return this.gameId == null || this.gameId == 0 ? null : this.gameId;
        }
        public void setChallenge(Challenge challenge) {
            this.challenge = challenge;
        }
        public void setDontInclude(Boolean value) {
            this.dontInclude = value;
        }
        public void setGame(Game game) {
            lazyGame = game;
            this.gameId = game == null ? null : game.getId();
            if (game != null)
                gameId = game.getId();
        }
        /**
         * A different id drops the cached game, so getGame loads the new one.
         */
        void setGameId(Long gameId) {
            this.gameId = gameId;
            if(lazyGame != null && !lazyGame.getId().equals(gameId))
                this.lazyGame = null;
        }
    }
    public static class ChallengeAlert implements Serializable {
        public String title;
        public String message;
        public String button;
    }


    /**
     * Result of one calculation, kept in memory and in the AppUtils cache and serialised by toJson
     * and fromJson. The private lists playStats, statsPerGame, queue and existingGameIds are used
     * only during a run, and setDone clears them.
     */
    public static class ChallengeCalculations implements Serializable {
        /**
         * Raising version makes cached results with a lower cachedVersion recalculate at their
         * next check.
         */
        private static int version = 2;
        private ArrayList<Long> playIds;
        private ArrayList<Long> gameIds;
        private ArrayList<BGSGameStats> playStats = null;
        private HashMap<Long, BGSGameStats> statsPerGame = null;
        private ArrayList<Game> queue = null;
        private boolean done = false;
        public HashSet<Long> autoFilledGameIds;
        public ArrayList<Long> ignoredGameIds;
        public ArrayList<Game> sortedGames;
        private FilterSettings filterSettings;
        private ArrayList<Long> existingGameIds;
        private Date calculationDate = new Date();
        private int cachedVersion = ChallengeCalculations.version;
        /**
         * Sum of the collection filter's game ids at calculation time, compared by the cache
         * check.
         */
        private long collectionFilterSum = 0;
        private HashMap<Long, BigDecimal> purchaseCostPerGame = null;
        private HashMap<Long, String> purchaseCostCurrencyPerGame = null;

        /**
         * Public outputs read by callers; per-game counts are capped as the challenge type
         * requires.
         */
        public CounterHashMap<Long, Counter> playCountPerGame = null;
        public HashMap<Long, Date> lastPlayPerGame = null;
        public HashMap<Long, Integer> requiredPlayCountPerGame = null;
        public HashMap<Long, String> costPerStatusPerGame = null;
        public int totalPlayCount = 0;
        public int autoFilledCount = 0;
        public int excludedCount = 0;
        public int includedCount = 0;
        public float progressPercentage = 0;
        public String progressPercDisplay = "";
        public int toPlayForThisHIndex = 0;
        public int playsRemaining = 0;
        public int daysRemaining = 0;
        public int daysUntilStart = 0;
        public boolean challengeFailed = false;
        public int challengeDays = 1;
        public Integer resultingHIndex = null;
        public int playCountToReach = 0;
        public ChallengeCalculations() {
        }


        /**
         * Rebuilds cached calculations from toJson's output. Keys read with get or getString must
         * be present, so a missing one raises an exception, which is logged and gives null.
         * Optional numbers fall back to defaults, and a missing version reads as 0, so such a
         * cache is recalculated.
         */
        public static ChallengeCalculations fromJson(Context context, JSONObject json) {
            SimpleDateFormat format = null;
            {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            }
            try {
                ChallengeCalculations calculations = new ChallengeCalculations();

                calculations.calculationDate = format.parse(json.getString("calculationDate"));
                // Get integer or use another value to let the calculations be loaded into the app
                calculations.cachedVersion = json.optInt("version", 0);
                calculations.autoFilledCount = json.optInt("autoFilledCount", 0);
                List<Object> list = (List<Object>) AppUtils.convertFromJsonObject(json.get("autoFilledGameIds"));
                HashSet<Long> idList = new HashSet<>();
                // JSON numbers may arrive as Integer or Long. Both become Long, and values of
                // other types are dropped.
                for (Object id : list) {
                    if (id instanceof Long)
                        idList.add((Long) id);
                    else if (id instanceof Integer)
                        idList.add(new Long((Integer) id));
                }
                calculations.autoFilledGameIds = idList;
                calculations.challengeDays = json.optInt("challengeDays", 1);
                calculations.challengeFailed = json.getBoolean("challengeFailed");
                calculations.collectionFilterSum = json.getLong("collectionFilterSum");

                Map<String, String> costPerStatusPerGameObject = (Map<String, String>) AppUtils.convertFromJsonObject(json.opt("costPerStatusPerGame"));
                calculations.costPerStatusPerGame = Challenge.ChallengeCalculations.toHashMapString(costPerStatusPerGameObject);
                calculations.daysRemaining = json.optInt("daysRemaining", 0);
                calculations.daysUntilStart = json.optInt("daysUntilStart", 0);
                calculations.done = json.getBoolean("done");
                calculations.excludedCount = json.optInt("excludedCount", 0);
                calculations.filterSettings = FilterSettings.loadFromJson(json.get("filterSettings").toString());

                List<Object> ignoredGameIdsObjects = (List<Object>) AppUtils.convertFromJsonObject(json.get("ignoredGameIds"));
                ArrayList<Long> ignoredGameIds = new ArrayList<>();
                for (Object id : ignoredGameIdsObjects) {
                    if (id instanceof Long)
                        ignoredGameIds.add((Long) id);
                    else if (id instanceof Integer)
                        ignoredGameIds.add(new Long((Integer) id));
                }
                calculations.ignoredGameIds = ignoredGameIds;

                calculations.includedCount = json.optInt("includedCount", 0);
                Map<String, String> lastPlayStringPerGameId = (Map<String, String>) AppUtils.convertFromJsonObject(json.get("lastPlayStringPerGame"));
                if (lastPlayStringPerGameId != null) {
                    calculations.lastPlayPerGame = new HashMap<>();
                    for (String gameIdString : lastPlayStringPerGameId.keySet()) {
                        String lastPlayDateString = lastPlayStringPerGameId.get(gameIdString);
                        if (lastPlayDateString != null && !lastPlayDateString.isEmpty())
                            calculations.lastPlayPerGame.put(Long.parseLong(gameIdString), format.parse(lastPlayDateString));
                    }
                }
                Map<String, Integer> playCountIntPerGameIdObjects = (Map<String, Integer>) AppUtils.convertFromJsonObject(json.get( "playCountIntPerGame"));
                if (playCountIntPerGameIdObjects != null) {
                    calculations.playCountPerGame = new CounterHashMap<>(new SharedKeyList<>());
                    for (String gameIdString : playCountIntPerGameIdObjects.keySet())
                        calculations.playCountPerGame.put(Long.parseLong(gameIdString), playCountIntPerGameIdObjects.get(gameIdString));
                }
                calculations.playCountToReach = json.optInt("playCountToReach", 0);

                calculations.playIds = AppUtils.toLongList((List) AppUtils.convertFromJsonObject(json.opt("playIds")));
                calculations.gameIds = AppUtils.toLongList((List) AppUtils.convertFromJsonObject(json.opt("gameIds")));
                calculations.playsRemaining = json.optInt("playsRemaining", 0);
                calculations.progressPercDisplay = json.getString("progressPercDisplay");
                calculations.progressPercentage = Float.parseFloat(json.getString("progressPercentageString"));
                Map<String, String> currencyCodeJsonObject = (Map<String, String>) AppUtils.convertFromJsonObject(json.opt("purchaseCostCurrencyPerGame"));
                calculations.purchaseCostCurrencyPerGame = ChallengeCalculations.toHashMapString(currencyCodeJsonObject);

                // Costs are stored as whole cents and divided back to 2 decimals, so 4550 becomes
                // 45.50.
                Map<String, Object> costOfGameCentsJsonObject = (Map<String, Object>) AppUtils.convertFromJsonObject(json.opt("purchaseCostCentsPerGame"));
                if(costOfGameCentsJsonObject != null) {
                    calculations.purchaseCostPerGame = new HashMap<>();
                    BigDecimal cents = new BigDecimal(100);
                    for (String gameIdString : costOfGameCentsJsonObject.keySet()) {
                        Object costOfGameCentsObject = costOfGameCentsJsonObject.get(gameIdString);
                        BigDecimal costOfGameCents = null;
                        if (costOfGameCentsObject instanceof Integer) {
                            costOfGameCents = new BigDecimal((int) costOfGameCentsObject);
                        } else if (costOfGameCentsObject instanceof Double) {
                            costOfGameCents = new BigDecimal((double) costOfGameCentsObject);
                        }
                        if (costOfGameCents != null) {
                            BigDecimal costOfGame = costOfGameCents.divide(cents, 2, BigDecimal.ROUND_HALF_UP);
                            calculations.purchaseCostPerGame.put(Long.parseLong(gameIdString), costOfGame);
                        }
                    }
                }

                Map<String, Integer> requiredPlayCountPerGameJsonObject = (Map<String, Integer>) AppUtils.convertFromJsonObject(json.opt("requiredPlayCountPerGame"));
                calculations.requiredPlayCountPerGame = Challenge.ChallengeCalculations.toHashMapInt(requiredPlayCountPerGameJsonObject);
                calculations.resultingHIndex = json.has("resultingHIndex") ? json.optInt("resultingHIndex") : null;
                // Games are stored by id and loaded again here; ids with no game are dropped.
                List<Object> sortedGameIdsObjects = (List<Object>) AppUtils.convertFromJsonObject(json.get("sortedGameIds"));
                if (sortedGameIdsObjects != null) {
                    calculations.sortedGames = new ArrayList<>();
                    for (Object idObject : sortedGameIdsObjects) {
                        Long id = null;
                        Game game = null;
                        if (idObject instanceof Integer) {
                            id = ((Integer) idObject).longValue();
                        } else if (idObject instanceof Long) {
                            id = (Long) idObject;
                        }
                        if (id != null) {
                            game = Game.getInstance(context, id);
                        }
                        if (game != null) {
                            calculations.sortedGames.add(game);
                        }
                    }
                }
                calculations.toPlayForThisHIndex = json.optInt("toPlayForThisHIndex", 0);
                calculations.totalPlayCount = json.optInt("totalPlayCount", 0);

                return calculations;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Marks the run complete and records a fingerprint of the collection. With value1 0 and
         * autofill it uses the collection filter's ids, otherwise the filter's game ids, summed
         * without −1. It then releases the per-run data and the challenge's collection memo.
         */
        private void setDone(Challenge challenge, int maxNumber) {
            done = true;
            calculationDate = new Date();
            List<Long> gameIdsForCollectionFilter = maxNumber == 0 && challenge.getAutofill()
                    ? challenge.getGameIdsFromCollectionFilter()
                    : this.filterSettings == null || this.filterSettings.getFilteredGameIds() == null ? null : this.filterSettings.getFilteredGameIds();
            if (gameIdsForCollectionFilter != null) {
                long sum = 0;
                for (Long gameId : gameIdsForCollectionFilter) {
                    // Skip the placeholder id of an empty collection filter
                    if (gameId == -1)
                        continue;
                    sum += gameId;
                }
                this.collectionFilterSum = sum;
            }
            playStats = null;
            statsPerGame = null;
            queue = null;
            existingGameIds = null;
            challenge.gamesFromCollectionFilterDuringCalculation = null;
        }

        // Converts a map with String keys to a HashMap with Long keys
        private static HashMap<Long, Integer> toHashMapInt(Map<String, Integer> jsonObject) {
            // Null input gives null, and every key must parse as a long.
            if (!(jsonObject instanceof Map))
                return null;
            HashMap<Long, Integer> result = new HashMap<>();
            for (String key : jsonObject.keySet()) {
                result.put(Long.parseLong(key), jsonObject.get(key));
            }
            return result;
        }
        private static HashMap<Long, String> toHashMapString(Map<String, String> object) {
            if (!(object instanceof Map))
                return null;
            HashMap<Long, String> result = new HashMap<>();
            for (String key : object.keySet()) {
                result.put(Long.parseLong(key), object.get(key));
            }
            return result;
        }
        public boolean isDone() {
            return done;
        }
        /**
         * Writes every key fromJson reads, turning Long-keyed maps into string-keyed JSON objects
         * through AppUtils. Any exception, such as from a null filterSettings or sortedGames, is
         * logged and gives null.
         */
        public JSONObject toJson() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            try {
                JSONObject json = new JSONObject();

                json.put("version", version);
                json.put("calculationDate", format.format(calculationDate));
                json.put("autoFilledCount", autoFilledCount);
                json.put("autoFilledGameIds", AppUtils.convertToJsonObject(autoFilledGameIds));
                json.put("challengeDays", challengeDays);
                json.put("challengeFailed", challengeFailed);
                json.put("collectionFilterSum", collectionFilterSum);
                json.put("costPerStatusPerGame", AppUtils.convertToJsonObject(costPerStatusPerGame));
                json.put("daysRemaining", daysRemaining);
                json.put("daysUntilStart", daysUntilStart);
                json.put("done", done);
                json.put("excludedCount", excludedCount);
                json.put("filterSettings", filterSettings.toJson());
                json.put("ignoredGameIds", AppUtils.convertToJsonObject(ignoredGameIds));
                json.put("includedCount", includedCount);
                if (lastPlayPerGame != null) {
                    HashMap<Long, String> lastPlayDateStringPerGame = new HashMap<>();
                    for (Long gameId : lastPlayPerGame.keySet()) {
                        Date date = lastPlayPerGame.get(gameId);
                        lastPlayDateStringPerGame.put(gameId, date == null ? "" : format.format(date));
                    }
                    json.put("lastPlayStringPerGame", AppUtils.convertToJsonObject(lastPlayDateStringPerGame));
                }
                if (playCountPerGame != null) {
                    HashMap<Long, Integer> playCountIntPerGame = new HashMap<>();
                    for (Long gameId : playCountPerGame.getKeyList()) {
                        playCountIntPerGame.put(gameId, playCountPerGame.get(gameId).getValue());
                    }
                    json.put( "playCountIntPerGame", AppUtils.convertToJsonObject(playCountIntPerGame));
                }
                json.put("playCountToReach", playCountToReach);

                json.put("playIds", AppUtils.convertToJsonObject(playIds));
                json.put("gameIds", AppUtils.convertToJsonObject(gameIds));
                json.put("playsRemaining", playsRemaining);
                json.put("progressPercDisplay", progressPercDisplay);
                json.put("progressPercentageString", "" + progressPercentage);
                json.put("purchaseCostCurrencyPerGame", AppUtils.convertToJsonObject(purchaseCostCurrencyPerGame));
                HashMap <Long,Integer> purchaseCostCentsPerGame = new HashMap<>();
                BigDecimal cents = new BigDecimal(100);
                if(purchaseCostPerGame != null) {
                    for (Long gameId : purchaseCostPerGame.keySet()) {
                        // intValue drops any digits past the cent, so 45.509 becomes 4550.
                        int costOfGameInCents = purchaseCostPerGame.get(gameId).multiply(cents).intValue();
                        purchaseCostCentsPerGame.put(gameId, costOfGameInCents);
                    }
                    json.put("purchaseCostCentsPerGame", AppUtils.convertToJsonObject(purchaseCostCentsPerGame));
                }

                json.put("requiredPlayCountPerGame", AppUtils.convertToJsonObject(requiredPlayCountPerGame));
                json.put("resultingHIndex", this.resultingHIndex);
                // Only ids are stored; fromJson loads the games again.
                json.put("sortedGameIds", AppUtils.convertToJsonObject(sortedGames.stream().map(Game::getId).collect(Collectors.toList())));

                json.put("toPlayForThisHIndex", toPlayForThisHIndex);
                json.put("totalPlayCount", totalPlayCount);

                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


    }
    /**
     * Receives the ActiveChallenges built for a game and optional play.
     */
    public interface ActiveChallengesCallback {
        void activeChallengesLoaded(Game game, Play play, ActiveChallenges activeChallenges);
    }
    /**
     * Receives the H-index from currentHIndexForThisChallenge.
     */
    public interface ChallengeCalculateCurHIndexCallback {
        void calculationsDone(int curHIndex);
    }
    /**
     * Receives a finished or cached calculation together with its challenge.
     */
    public interface ChallengeCalculationCallback {
        void calculationsDone(Challenge challenge, ChallengeCalculations calculations);
    }
}
