/*
 * Computes board-game statistics over the recorded plays of one Game, or of every game in a
 * GameGroup, and serves them through getters. A constructor stores the filters and calls
 * setGameOrGameGroup, which runs loadStats on an AsyncTask worker; its onPostExecute then sets
 * statsLoaded and notifies callback followed by every listener queued through getStatsWhenLoaded.
 * loadStats rebuilds the aggregate fields, collects the games' plays together with their expansion
 * plays, sorts them chronologically and drops those failing the active filters. For each remaining
 * play it accumulates counters, scores, margins, streaks, durations and win-chance sums and feeds
 * the play to playDataBase through addLinksForPlay; a final pass turns counts into percentages and
 * averages. Per-count and per-role figures sit under composite keys built by playerAndCountKey and
 * roleAndPlayerKey, most per-count getters take -1 for all player counts, and many maps exist only
 * once loadStats has created them.
 */
package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import java.util.Collections;
import java.util.Set;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.statistics.playData.PlayData;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;
import android.util.Pair;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import java.text.Collator;
import java.util.Collection;
import android.os.AsyncTask;
import java.util.Map;

/**
 * Holds the filters for one game or game group and the statistics computed from them. Because it
 * is Serializable, every field it holds must also be serializable. The callback field is an
 * interface type, so writing out an instance whose callback is not Serializable throws
 * NotSerializableException. The Context passed to the first constructor is never stored.
 *
 * Statistics over the plays of either one Game or a GameGroup. Game takes precedence when both are
 * set.
 *
 * Aggregated statistics for one game or one game group. The per-player-count getters take -1 to
 * mean all player counts.
 *
 * This is a data class (and also the entrypoint to get the important statistics out).
 *
 * Holds per-game statistics; it is Serializable, so every field must stay serializable and a
 * Context is passed into each method that needs one instead of being stored.
 *
 * Statistics for one game or one game group. They are collected in the background, and listeners
 * are told through GameStatsCallback once loading is done.
 */
public class BGSGameStats implements Serializable {
    /**
     * Display text also used as the key and name of the placeholder board, expansion, role and
     * role-set variables that addLinksForPlay creates when a play has none; that method writes the
     * same text as a literal, so both must stay equal for the placeholder to match this constant.
     */
    public static final String VARIANT_NONE = "*NONE SELECTED*";
    private final int DEFAULT_AVERAGE_MIN = 30;

    /**
     * Notified from onPostExecute of the loading task, which AsyncTask runs on the main thread,
     * once loadStats has filled the aggregate fields.
     */
    public interface GameStatsCallback {
        void gameStatsLoaded(BGSGameStats stats);
    }
    /**
     * The single game whose plays are counted; when set, loadStats and the addAdded methods use it
     * instead of gameGroup, and getDefaultAverageMinutes reads its play-time range.
     */
    Game game;
    /**
     * Used when game is null: its games are read through getGames(null), and its isHighestWins
     * decides the score direction for the whole load.
     */
    private GameGroup gameGroup;
    /**
     * Player id of the score flagged as me; when several kept plays flag one, the last in
     * chronological order wins. getMe reloads the Player from this id on each call.
     */
    private Long meId;
    /**
     * Player objects chosen in a constructor; updateFilteredPlayerIds copies their ids into
     * playerIdsFilter, which is what the play filter tests. loadStats sets this to null when
     * active filterSettings supply ids instead, so the not-found count then walks the id list.
     */
    private ArrayList<Player> playersFilter = null;
    private ArrayList<Long> playerIdsFilter = null;
    /**
     * When true, a play is dropped if any non-anonymous player outside the filter took part or its
     * number of anonymous scores differs from the filter's anonymous players.
     */
    private boolean exactPlayers = false;
    /**
     * When true, a play is dropped unless every filter player appears in it; when false, one
     * filter player is enough.
     */
    private boolean needAllPlayers = false;
    /**
     * Locations chosen in a constructor; only their ids, copied by updateFilteredLocationIds, are
     * compared with each play's location.
     */
    private ArrayList<Location> locationsFilter = null;
    private ArrayList<Long> locationIdsFilter = null;
    /**
     * Allowed values of the play's player count, not its team count; a null or empty list disables
     * the check.
     */
    private ArrayList<Integer> playerCountsFilter = null;
    /**
     * Groups of tag ids. With positive groups, a play must carry at least one tag from every
     * non-empty group; negative groups are applied only when no positive group is active, and then
     * any matching tag drops the play.
     */
    private List<List<Long>> positiveTagIdsList = null;
    private List<List<Long>> negativeTagIdsList = null;
    /**
     * Start and end handed to the plays queries; loadStats clears both if either is missing, and
     * may then take the range from filterSettings.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Uuids of plays that loadStats skips before any counting.
     */
    private List<String> excludedPlayUuids;
    /**
     * Caps how many kept plays, in chronological order, go into playIdsUpToPlayCount and may set
     * lastPlayDate; null means no cap. With 3, only the three earliest kept plays do.
     */
    private Integer lastPlayFromCount;
    /**
     * When true, plays whose playUsedGameCopy meta is 2 are skipped entirely.
     */
    private boolean ignoreOtherCopies;
    /**
     * Board, expansion and base-game selections applied as play filters during loadStats; a null
     * set means no filter of that kind.
     */
    private SelectableSet selectedBoards;
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBaseGames;
    /**
     * A role name; when set, only plays where some score lists this role, compared ignoring case,
     * are kept.
     */
    private String selectedRole;

    /* Cached players */
    private HashMap<Long, Player> playerPerId = new HashMap<>();
    /**
     * Set to true in onPostExecute on the main thread, after loadStats returned;
     * getStatsWhenLoaded reads it to choose between calling back at once and queuing the listener.
     */
    boolean statsLoaded = false;
    /**
     * When present and active, its player, location, player-count, tag and date settings replace
     * the constructor filters during loadStats.
     */
    private FilterSettings filterSettings;

    // Interface stuff

    ArrayList<GameStatsCallback> extraCallbacks = new ArrayList<>();
    /**
     * Receives one PlayData per kept play plus the board, expansion, base-game, player, role and
     * role-set variables linked to it, written by addLinksForPlay and the addAdded methods.
     */
    private PlayDataBase playDataBase = new PlayDataBase();
    /**
     * Notified first when loading ends; onPostExecute calls it without a null check, so it must be
     * set before the load completes.
     */
    GameStatsCallback callback;

    /**
     * Counts score rows of anonymous players across kept plays, not distinct players; two
     * anonymous scores in one play add two.
     */
    private int anonymousPlayerCount;
    /**
     * Distinct ids of anonymous players seen in kept plays.
     */
    private HashSet<Long> anonymousPlayerIds;
    /**
     * Integer mean of durations over kept, non-ignored plays with a positive duration; stays 0
     * when there are none, which the duration estimates treat as unknown.
     */
    private int averageDurationMins;
    /**
     * Same mean restricted to plays not made on another copy; e.g. timed plays of 60, 90 and 30
     * minutes with the 30 on another copy give (180 - 30) / 2 = 75.
     */
    private int averageDurationMinsMyAndUnknownCopy;
    /**
     * Per player count, the integer mean duration of timed, non-ignored plays, derived after the
     * play loop.
     */
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCount;
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCountMyAndUnknownCopy;
    /**
     * Win and loss margin fields compare a winner's score with the top losing score and a loser's
     * score with the play's best score; they are filled only for plays that meet the margin
     * conditions in loadStats.
     */
    private BGSScore averageLossMargin;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayerPerPlayerCount;
    /**
     * Running average over every non-empty score of scored, non-ignored results, anonymous players
     * included.
     */
    private BGSScore averageScore;
    private ScoreHashMap<Long, BGSScore> averageScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageScorePerPlayerPerPlayerCount;
    private ScoreHashMap<String, BGSScore> averageScorePerRole;
    private ScoreHashMap<String, BGSScore> averageScorePerRolePerPlayer;
    private BGSScore averageWinMargin;
    private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayerPerPlayerCount;
    /**
     * Average of winning scores in win/lose plays, anonymous players included.
     */
    private BGSScore averageWinningScore;
    private ScoreHashMap<Long, BGSScore> averageWinningScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageWinningScorePerPlayerCount;
    /**
     * Cooperative plays that are not solely expansion plays.
     */
    private int baseCoopPlayCount;
    /**
     * Per player, ignored or no-win/lose plays that are not solely expansion plays; subtracted in
     * getBasePlayMinusIgnoredAndNoWinLoseCountForPlayer.
     */
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayer;
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount;
    /**
     * Kept plays that are not solely expansion plays, plus previously played amounts of base games
     * when no narrowing filter is set.
     */
    private int basePlayCount;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayer;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayerPerTeamCount;
    private CounterHashMap<Long, Counter> baseWinCountPerPlayer;
    /**
     * Best score among losing scores of win/lose plays, judged by the game's score direction.
     */
    private BGSScore bestLosingScore;
    private ScoreHashMap<Integer, BGSScore> bestLosingScorePerPlayerCount;
    /**
     * Best single score of any scored, non-ignored result, judged by the game's direction.
     */
    private BGSScore bestScore;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> bestScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayerPerPlayerCount;
    private ScoreHashMap<String, BGSScore> bestScorePerRole;
    private ScoreHashMap<String, BGSScore> bestScorePerRolePerPlayer;
    /**
     * Lower-cased board key to the spelling last seen in a kept play; getBoards returns the values
     * sorted.
     */
    private HashMap<String, String> boardNamePerBoardKey;
    /**
     * Per player, plays where the best score was shared and this player, as the first winning
     * score among the sharers, broke the tie.
     */
    private CounterHashMap<Long, Counter> brokenTieCountPerPlayer;
    /**
     * Cooperative plays that were flagged as ignored.
     */
    private int coopIgnoredCount;
    private int coopPlayCount;
    /**
     * Non-ignored cooperative win/lose plays.
     */
    private int coopWinLosePlayCount;
    private CounterHashMap<Integer, Counter> coopWinLosePlayCountPerPlayerCount;
    /**
     * Date of the latest win in each player's running win streak.
     */
    private StatsHashMap<Long, Date> currentWinStreakDatePerPlayer;
    /**
     * Length of each player's running win streak; a loss resets it to 0 but leaves
     * winningStreakSizePerPlayer untouched.
     */
    private CounterHashMap<Long, Counter> currentWinStreakSizePerPlayer;
    private int expansionPlayCount;
    /**
     * Earliest play date among kept plays.
     */
    private Date firstPlayDate;
    private BGSScore highestLossMargin;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayerPerPlayerCount;
    private BGSScore highestWinMargin;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayerPerPlayerCount;
    /**
     * Score direction of the game or group, set at the start of loadStats; true when there is
     * neither.
     */
    private boolean highestWins;
    /**
     * Kept plays flagged to be ignored; they still count in playCount and in the duration totals.
     */
    private int ignoredCount;
    /**
     * Per player, ignored results, including scores flagged NPC by meta whose player is not an
     * NPC.
     */
    private CounterHashMap<Long, Counter> ignoredCountPerPlayer;
    private CounterHashMap<Integer, Counter> ignoredCountPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerTeamCount;
    private CounterHashMap<String, Counter> ignoredCountPerRole;
    private CounterHashMap<String, Counter> ignoredCountPerRolePerPlayer;
    /**
     * Latest play date among kept plays within the lastPlayFromCount cap.
     */
    private Date lastPlayDate;
    private HashSet<Long> locationIds;
    /**
     * Date of the play that set each player's longest losing streak.
     */
    private StatsHashMap<Long, Date> losingStreakDatePerPlayer;
    /**
     * Longest run of consecutive losses per player, in chronological order.
     */
    private CounterHashMap<Long, Counter> losingStreakSizePerPlayer;
    /**
     * Per player, losses in non-ignored win/lose plays.
     */
    private CounterHashMap<Long, Counter> lossCountPerPlayer;
    private CounterHashMap<Long, Counter> lossCountPerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> lossCountPerRole;
    private CounterHashMap<String, Counter> lossCountPerRolePerPlayer;
    private CounterHashMap<Long, Counter> lossPercentagePerPlayer;
    private CounterHashMap<Long, Counter> lossPercentagePerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> lossPercentagePerRole;
    private CounterHashMap<String, Counter> lossPercentagePerRolePerPlayer;
    private BGSScore lowestLossMargin;
    private ScoreHashMap<Long, BGSScore> lowestLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> lowestLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> lowestLossMarginPerPlayerPerPlayerCount;
    private BGSScore lowestWinMargin;
    private ScoreHashMap<Long, BGSScore> lowestWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> lowestWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> lowestWinMarginPerPlayerPerPlayerCount;
    private HashSet<Long> namedPlayerIds;
    /**
     * True when the me player was flagged as new in any kept play.
     */
    private boolean newForMe;
    /**
     * Ids of players flagged as new in at least one kept play.
     */
    private HashSet<Long> newPlayerIds;
    private HashMap<Integer, HashSet<Long>> newPlayerIdsPerPlayerCount;
    /**
     * Kept plays, not players, where at least one winning score belonged to a new player.
     */
    private int newPlayerWins;
    private CounterHashMap<Integer, Counter> newPlayerWinsPerPlayerCount;
    /**
     * Per player, a count per player count of their kept plays without a duration; each inner map
     * is created on that player's first such play.
     */
    private HashMap<Long, CounterHashMap<Integer, Counter>> noDurationPlayCountPerPlayerCountPerPlayer;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCount;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountAsBase;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountOtherCopy;
    /**
     * Non-ignored cooperative win/lose plays in which nobody won.
     */
    private int noWinsCount;
    private CounterHashMap<Integer, Counter> noWinsCountPerPlayerCount;
    /**
     * Ids of players whose Player record marks them as NPC; the score-level isNpc meta does not
     * put a player here.
     */
    private HashSet<Long> npcPlayerIds;
    /**
     * Sum of rounds over non-ignored plays that record a positive round count;
     * playCountForNumberOfRounds is the matching divisor.
     */
    private int numberOfRounds;
    private CounterHashMap<Integer, Counter> numberOfRoundsPerPlayerCount;
    /**
     * Per eight-digit date key, kept plays that are not solely expansion plays.
     */
    private CounterHashMap<String, Counter> playBaseCountPerDate;

    /* Current status */
    private int playCount;
    /**
     * Plays that recorded a positive round count.
     */
    private int playCountForNumberOfRounds;
    private CounterHashMap<Integer, Counter> playCountForNumberOfRoundsPerPlayerCount;
    /**
     * Kept plays by copy meta: 1 counts as mine, 2 as other, missing or 0 as unknown.
     */
    private int playCountMyCopy;
    private int playCountOtherCopy;
    private CounterHashMap<String, Counter> playCountPerDate;
    /**
     * Play count per weekday value returned by the play.
     */
    private HashMap<Integer, Integer> playCountPerDayOfWeek;
    private HashMap<Long, Integer> playCountPerLocation;
    private CounterHashMap<Long, Counter> playCountPerPlayer;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCountOtherCopy;
    private CounterHashMap<Long, Counter> playCountPerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> playCountPerPlayerPerTeamCount;
    private CounterHashMap<String, Counter> playCountPerRole;
    private CounterHashMap<String, Counter> playCountPerRolePerPlayer;
    private int playCountUnknownCopy;
    /**
     * Plays in which some non-ignored result belonged to a new player.
     */
    private int playCountWithNewPlayer;
    private CounterHashMap<Integer, Counter> playCountWithNewPlayerPerPlayerCount;
    /**
     * Start-player-flagged scores in non-ignored plays, counted per score.
     */
    private int playCountWithStartPlayer;
    private CounterHashMap<Integer, Counter> playCountWithStartPlayerPerPlayerCount;
    /**
     * Per player, the eight-digit date keys of their kept plays, without duplicates.
     */
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    /**
     * Ids of the first lastPlayFromCount kept plays in chronological order, or of every kept play
     * when there is no cap.
     */
    private ArrayList<Long> playIdsUpToPlayCount;
    /**
     * Uuids of kept plays whose score sheet is neither empty nor the text null.
     */
    private ArrayList<String> playUuidsWithScoresSheets;
    /**
     * Becomes true only when a game has a nonzero previously played amount and no narrowing filter
     * is set; recorded plays do not change it.
     */
    private boolean played;
    /**
     * Distinct player counts of kept plays; the cost and duration estimates loop over these.
     */
    private HashSet<Integer> playerCounts;
    /**
     * Distinct ids of every player with a score in a kept play, whatever their kind.
     */
    private HashSet<Long> playerIds;
    private HashMap<String, HashSet<String>> playerNamesPerRoleKey;
    /**
     * Plays with a score whose own score direction matches the game's.
     */
    private int playsWithSameScoreSettingCount;
    private int playsWithScoresCount;
    /**
     * Sum of every parseable PricePaid meta over the copies of the counted games; stays null when
     * none parse.
     */
    private BigDecimal purchaseCost;
    private int purchaseCostCopyCount;
    /**
     * Currency code of those copies, or MIX once two differ; getCostCurrency hides MIX by
     * returning null.
     */
    private String purchaseCostCurrency;
    /**
     * Recorded plays that passed every filter; also the running index compared with
     * lastPlayFromCount.
     */
    private int realPlaysCount;
    private HashMap<String, HashSet<String>> roleKeysPerPlayerName;
    private HashMap<String, String> roleNamePerRoleKey;
    /**
     * Per player, non-ignored plays where they were among several sharing the best score.
     */
    private CounterHashMap<Long, Counter> sameScoreCountPerPlayer;
    /**
     * Start-player-flagged scores that won a non-ignored win/lose play.
     */
    private int startPlayerWins;
    private CounterHashMap<Integer, Counter> startPlayerWinsPerPlayerCount;
    /**
     * Distinct team counts; equal to the player count for plays without teams.
     */
    private HashSet<Integer> teamCounts;
    /**
     * Per player, win/lose plays with several winners, unless a team play had fewer than two named
     * winning teams.
     */
    private CounterHashMap<Long, Counter> tieCountPerPlayer;
    private CounterHashMap<Long, Counter> tieCountPerPlayerPerPlayerCount;
    /**
     * Sum of durations of kept plays, ignored ones included; plays without a duration add 0.
     */
    private int totalDurationMins;
    private int totalDurationMinsAsBase;
    private int totalDurationMinsOtherCopy;
    /**
     * Sum of player count times duration, so a 4-player play of 60 minutes adds 240
     * player-minutes.
     */
    private int totalPlayerDurationMins;
    private int totalPlayerDurationMinsOtherCopy;
    /**
     * Per player, minutes of their kept plays that have a duration.
     */
    private CounterHashMap<Long, Counter> totalRecordedMinsPerPlayer;
    /**
     * Per player, summed scores of non-anonymous players, used to order players by total score.
     */
    private ScoreHashMap<Long, BGSScore> totalScorePerPlayer;
    /**
     * Per player, win chance percentage derived from summed expected win shares in loadStats.
     */
    private HashMap<Long, Integer> winChancePerPlayer;
    private HashMap<Long, Integer> winChancePerPlayerPerPlayerCount;
    /**
     * Per player, wins in non-ignored win/lose plays.
     */
    private CounterHashMap<Long, Counter> winCountPerPlayer;
    private CounterHashMap<Long, Counter> winCountPerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winCountPerRole;
    private CounterHashMap<String, Counter> winCountPerRolePerPlayer;
    /**
     * Per player, integer win percentage over wins plus losses.
     */
    private CounterHashMap<Long, Counter> winPercentagePerPlayer;
    private CounterHashMap<Long, Counter> winPercentagePerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winPercentagePerRole;
    private CounterHashMap<String, Counter> winPercentagePerRolePerPlayer;
    private StatsHashMap<Long, Date> winningStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> winningStreakSizePerPlayer;
    /**
     * Worst score, found by bestOfScores with the reversed direction flag.
     */
    private BGSScore worstScore;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> worstScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayerPerPlayerCount;
    private BGSScore worstWinningScore;
    private ScoreHashMap<Integer, BGSScore> worstWinningScorePerPlayerCount;

    /**
     * Stores only the callback before loading; setGameId looks the game up on a worker thread and
     * starts the statistics load from its onPostExecute, so callback fires after both steps. The
     * context is used only for that lookup.
     */
    public BGSGameStats(Context context, Long gameId, GameStatsCallback callback) {
        this.callback = callback;
        setGameId(context, gameId);
    }

    /**
     * Keeps only plays whose named players are exactly this list, since both exactPlayers and
     * needAllPlayers are forced true. updateFilteredPlayerIds must run before setGameOrGameGroup
     * because loading starts there.
     */
    public BGSGameStats(Game game, ArrayList<Player> playersFilter, GameStatsCallback callback) {
        this.callback = callback;
        this.playersFilter = playersFilter;
        updateFilteredPlayerIds();
        exactPlayers = true;
        needAllPlayers = true;
        setGameOrGameGroup(game);
    }

    /**
     * Every filter value is stored before setGameOrGameGroup starts the background load that reads
     * them; active filterSettings override the player, location and count filters during that
     * load.
     */
    public BGSGameStats(Game game, ArrayList<Player> playersFilter, boolean needAllPlayers, boolean exactPlayers,
                        ArrayList<Location> locationsFilter, ArrayList<Integer> playerCountsFilter,
                        Date startDate, Date endDate, FilterSettings filterSettings, GameStatsCallback callback) {
        this.callback = callback;
        this.playersFilter = playersFilter;
        updateFilteredPlayerIds();
        this.needAllPlayers = needAllPlayers;
        this.exactPlayers = exactPlayers;
        this.locationsFilter = locationsFilter;
        updateFilteredLocationIds();
        this.playerCountsFilter = playerCountsFilter;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterSettings = filterSettings;
        setGameOrGameGroup(game);
    }

    /**
     * Filters by date range, excluded uuids and copy kind, with an optional cap on the counted
     * play ids.
     */
    public BGSGameStats(Game game, Date startDate, Date endDate, FilterSettings filterSettings, List<String> excludedPlayUuids, Integer lastPlayFromCount, Boolean ignoreOtherCopies, GameStatsCallback callback) {
        this.callback = callback;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterSettings = filterSettings;
        this.excludedPlayUuids = excludedPlayUuids;
        // These two fields are assigned before setGameOrGameGroup, as in the other constructors,
        // so the background collection sees them.
        this.lastPlayFromCount = lastPlayFromCount;
        // A null Boolean counts as false.
        this.ignoreOtherCopies = (ignoreOtherCopies != null && ignoreOtherCopies);
        setGameOrGameGroup(game);
    }

    /**
     * Keeps every play in which this one player took part; neither exact nor all-players matching
     * is required.
     */
    public BGSGameStats(Game game, Player player, FilterSettings filterSettings, GameStatsCallback callback) {
        this.callback = callback;
        this.playersFilter = new ArrayList<>();
        playersFilter.add(player);
        updateFilteredPlayerIds();
        exactPlayers = false;
        needAllPlayers = false;
        this.filterSettings = filterSettings;
        setGameOrGameGroup(game);
    }

    /**
     * Marker type for the argument of setGameOrGameGroup; only Game and GameGroup instances start
     * a load, anything else is ignored.
     */
    public interface GameStatsArgument {

    }

    /**
     * Streak length with all players who share it; the private setters are used only by the
     * enclosing class.
     *
     * This is an inner (non-static) class, so every Streak holds a reference to its BGSGameStats.
     */
    public class Streak {
        private int streak;
        private ArrayList<Player> players;

        /**
         * A null player list is allowed; getPlayers creates an empty one on first use.
         */
        public Streak(int streak, ArrayList<Player> players) {
            this.streak = streak;
            this.players = players;    }

        private void setPlayers(ArrayList<Player> players) {
            this.players = players;
        }

        private void setStreak(int streak) {
            this.streak = streak;

        }

        /**
         * getLongestStreak starts from a Streak with null players and relies on this lazy creation
         * to add the first player.
         */
        public ArrayList<Player> getPlayers() {
            if (players == null) {
                players = new ArrayList<>();
            }
            return players;
        }

        public int getStreak() {
            return streak;
        }
    }

    /**
     * The playDataBase field already has an instance from its initializer; this assignment
     * replaces it before the load starts.
     */
    public BGSGameStats(Game game, GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        setGameOrGameGroup(game);
    }

    /**
     * Accepts either a Game or a GameGroup; any other GameStatsArgument leaves the object without
     * a load, and the callback is then never called.
     */
    public BGSGameStats(GameStatsArgument gameOrGameGroup, FilterSettings filterSettings, BGSGameStats.GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        this.filterSettings = filterSettings;
        setGameOrGameGroup(gameOrGameGroup);
    }

    /**
     * Stores the board, expansion, base-game and role selections that loadStats applies as play
     * filters and that countPreviousPlays checks.
     */
    public BGSGameStats(GameStatsArgument gameOrGameGroup,
                        FilterSettings filterSettings,
                        SelectableSet selectedBoards,
                        SelectableSet selectedExpansions,
                        SelectableSet selectedBaseGames,
                        String selectedRole,
                        GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        this.filterSettings = filterSettings;
        this.selectedBoards = selectedBoards;
        this.selectedExpansions = selectedExpansions;
        this.selectedBaseGames = selectedBaseGames;
        this.selectedRole = selectedRole;
        setGameOrGameGroup(gameOrGameGroup);
    }

    /*
    LINKS DATA
     */

    private void addLinksForPlay(Play play, String playKey, int countToAdd, boolean addStats,
                                 BGSScore firstNodeScore, BGSScore secondNodeScore) {
        // Records one kept play in playDataBase: a PlayData under playKey, which loadStats passes
        // as the play's eight-digit date, and one variable per board, expansion, base game,
        // player, role and role set, each linked back to that PlayData. Board and expansion
        // variables get the play's best and average scores, player and role variables each
        // player's own calculated score. addStats receives the play's own highest-score-wins flag
        // from loadStats. A null ignore flag counts as false.
        boolean ignore = play.getIgnoreStats() == null ? false : play.getIgnoreStats();

        // Add play data.
        PlayData playData = new PlayData(this, play.getId(), play.getDuration(), play.getScores().size(), ignore);
        playDataBase.addPlayData(playKey, playData);

        // Links for board.
        HashSet<Variable> boardVariables = new HashSet<>();
        // A play with no board gets one placeholder variable, so every play links to at least one
        // board.
        List<String> boardsLists = Play.listFromOptionsString(play.getBoard());
        if (boardsLists.size() == 0) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.Board, "*NONE SELECTED*", "*NONE SELECTED*",
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
            boardVariables.add(variable);
        } else {
            // Keyed by lower-cased name so boards differing only in case share one variable, while
            // the original spelling is passed as the display name.
            for (String boardName : boardsLists) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Board, boardName.toLowerCase(), boardName,
                                playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
                boardVariables.add(variable);
            }
        }
        // The HashSet drops repeats if updateVariable returns the same variable for a board listed
        // twice.
        playData.getLinks().put(Variable.PlayVariableType.Board, new ArrayList<Variable>(boardVariables));

        // Links for expansion. Always add 'none' if no expansions.
        HashSet<Variable> expansionVariables = new HashSet<>();
        // A play with no expansion rows gets the placeholder; a play whose rows all lack a game
        // gets an empty expansion link list instead.
        if (play.getExpansionPlays().size() == 0) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.Expansion, "*NONE SELECTED*", "*NONE SELECTED*",
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
            expansionVariables.add(variable);
        } else {
            for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                Game expansionGame = expansionPlay.getExpansionGame();

                if (expansionGame == null) {
                    continue;
                }

                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Expansion, expansionGame.getId(), expansionGame.getName(),
                                playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, expansionGame.getBggId());
                expansionVariables.add(variable);
            }
        }
        playData.getLinks().put(Variable.PlayVariableType.Expansion, new ArrayList<Variable>(expansionVariables));

        // Links for base game, linked to the expansions of this play.
        if (play.getPlayedGame() != null) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.BaseGame, play.getPlayedGameId(), play.getPlayedGame().getName(),
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, new ArrayList<Variable>(expansionVariables), play.getPlayedGame().getBggId());
            playData.getLinks().put(Variable.PlayVariableType.BaseGame, Collections.singletonList(variable));
        }

        // Links to roles, rolesets, and players.
        HashSet<Variable> roleVariables = new HashSet<>();
        HashSet<Variable> roleSetVariables = new HashSet<>();
        HashSet<Variable> playerVariables = new HashSet<>();
        // Player, role and role-set variables treat a no-win/lose play like an ignored one for win
        // ratios, while board and expansion variables use only the ignore flag.
        boolean ignoreWinLoseRatio = ignore || play.isNoWinLose();
        for (Play.PlayerScore playerScore : play.getScores()) {
            Player player = playerScore.getPlayer();
            // The player's own score is passed as both node scores, unlike the board and expansion
            // calls, which get the play's best and average.
            BGSScore calculatedScore = playerScore.getCalculatedBGSScore();
            boolean playerWon = playerScore.getWin() != null && playerScore.getWin();

            List<Variable> linkedVariables = new ArrayList<>();

            // Scores without a Player still produce role and role-set variables, just without a
            // player variable in their links.
            if (player != null) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Player, player.getId(), player.getName(),
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, null, null);
                linkedVariables.add(variable);
                playerVariables.add(variable);
            }

            // Team plays take the team role instead of the personal role.
            List<String> rolesList = Play.listFromOptionsString(play.getUsesTeams() ? playerScore.getTeamRole() : playerScore.getRole());
            if (rolesList.size() == 0) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Role, "*NONE SELECTED*", "*NONE SELECTED*",
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleVariables.add(variable);
                linkedVariables.add(variable);

                // At this point linkedVariables holds this score's player variable, if any, and
                // the placeholder role variable.
                Variable roleSetVariable = playDataBase
                        .updateVariable(Variable.PlayVariableType.RoleSet, "*NONE SELECTED*", "*NONE SELECTED*",
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleSetVariables.add(roleSetVariable);
            } else {
                for (String role : rolesList) {
                    Variable variable = playDataBase
                            .updateVariable(Variable.PlayVariableType.Role, role.toLowerCase(), role,
                                    playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                    linkedVariables.add(variable);
                    roleVariables.add(variable);
                }

                // Update roleset
                Collections.sort(rolesList);
                String roleSetString = Play.optionStringFromList(rolesList);
                Variable roleSetVariable = playDataBase
                        .updateVariable(Variable.PlayVariableType.RoleSet, roleSetString.toLowerCase(), roleSetString,
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleSetVariables.add(roleSetVariable);
            }
        }

        // Link lists are stored once per play, after all scores, each deduplicated through its
        // HashSet.
        playData.getLinks().put(Variable.PlayVariableType.Player, new ArrayList<Variable>(playerVariables));
        playData.getLinks().put(Variable.PlayVariableType.Role, new ArrayList<Variable>(roleVariables));
        playData.getLinks().put(Variable.PlayVariableType.RoleSet, new ArrayList<Variable>(roleSetVariables));
    }

    /**
     * Returns true only when nothing narrows the plays: no start date or an extreme one, no
     * player, location or player-count filter, no active board, expansion or base-game selection
     * and no role. loadStats calls it after applying filterSettings and the date range, and adds
     * each game's previously played amount only when it is true.
     */
    private boolean countPreviousPlays() {
        // Check if we need list of all plays, or a large number.
        // Check for date: first play or really early date.
        if (startDate != null && !Challenge.isExtremeDate(startDate)) {
            return false;
        }
        // Check for players: no values set.
        if (playersFilter != null && !playersFilter.isEmpty()) {
            return false;
        }
        if (playerIdsFilter != null && !playerIdsFilter.isEmpty()) {
            return false;
        }
        // Check for locations: no values set.
        if (locationsFilter != null && !locationsFilter.isEmpty()) {
            return false;
        }
        if (locationIdsFilter != null && !locationIdsFilter.isEmpty()) {
            return false;
        }
        // Check for playercounts: no values set.
        if (playerCountsFilter != null && !playerCountsFilter.isEmpty()) {
            return false;
        }
        // Check for boards, expansions, base games, and role: no filters set.
        if (selectedBoards != null && selectedBoards.isFilterActive()) {
            return false;
        }
        if (selectedExpansions != null && selectedExpansions.isFilterActive()) {
            return false;
        }
        if (selectedBaseGames != null && selectedBaseGames.isFilterActive()) {
            return false;
        }
        if (selectedRole != null) {
            return false;
        }

        return true;
    }

    /**
     * Collects every player sharing the highest value; e.g. counts {A: 3, B: 5, C: 5} give a
     * streak of 5 with B and C. Because the start value is 0, players with 0 are grouped too when
     * nobody has more, and player order follows getKeyList.
     */
    private Streak getLongestStreak(Context context, CounterHashMap<Long, Counter> playerStreakCounts) {
        final Streak currentLongestStreak = new Streak(0, null);
        for (Long id : playerStreakCounts.getKeyList()) {
            Player player = getPlayerWithId(context, id);
            int streakCount = playerStreakCounts.get(id).getValue();
            if (streakCount == currentLongestStreak.getStreak()) {
                currentLongestStreak.getPlayers().add(player);
            } else if (streakCount > currentLongestStreak.getStreak()) {
                currentLongestStreak.setStreak(streakCount);
                currentLongestStreak.getPlayers().clear();
                currentLongestStreak.getPlayers().add(player);
            }
        }

        return currentLongestStreak;
    }

    /**
     * Minimum non-ignored plays a player needs for the weighted rankings, stepping with the total
     * play count: 1 play gives 0, 2 to 9 give 2, 10 to 49 give 3, 50 to 99 give 5, and 100 or more
     * give 10. playCount includes previously played amounts.
     */
    private int getMinimumNumberOfPlaysToCount() {
        int minimumNumberOfPlays = 0;

        // Based on play count of game(group).
        if (playCount > 1) {
            minimumNumberOfPlays = 2;
        }
        if (playCount >= 10) {
            minimumNumberOfPlays = 3;
        }
        if (playCount >= 50) {
            minimumNumberOfPlays = 5;
        }
        if (playCount >= 100) {
            minimumNumberOfPlays = 10;
        }

        return minimumNumberOfPlays;
    }

    /**
     * Scans every player id seen in kept plays, skips those whose plays minus ignored plays fall
     * below a positive minimum, and keeps all ids sharing the highest value. With top starting at
     * 0, if no eligible player exceeds 0, all eligible players tie; e.g. A=2 and B=0 return only
     * A.
     */
    private ArrayList<Long> getPlayerIdsWithMost(CounterHashMap<Long, Counter> counters, int minimumNumberOfPlays) {
        ArrayList<Long> playersWithTop = new ArrayList<>();
        int top = 0;

        for (Long id : playerIds) {
            int countOfPlays = playCountPerPlayer.get(id).getValue();
            int numberOfIgnoredPlays = ignoredCountPerPlayer.get(id).getValue();

            countOfPlays -= numberOfIgnoredPlays;

            if (minimumNumberOfPlays > 0 && countOfPlays < minimumNumberOfPlays) {
                continue;
            }

            int value = counters.get(id).getValue();
            if (value > top) {
                playersWithTop.clear();
                playersWithTop.add(id);
                top = value;
            } else if (value == top) {
                playersWithTop.add(id);
            }
        }

        return playersWithTop;
    }

    /**
     * Same ranking, but every count is looked up under the player-and-count key, so only plays at
     * that player count matter.
     */
    private ArrayList<Long> getPlayerIdsWithMostForPlayerCount(CounterHashMap<Long, Counter> counters,
                                                               int minimumNumberOfPlays, int playerCount) {
        ArrayList<Long> playersWithTop = new ArrayList<>();
        int top = 0;

        for (Long id : playerIds) {
            Long playerAndCountKey = playerAndCountKey(id, playerCount);
            int countOfPlays = playCountPerPlayerPerPlayerCount.get(playerAndCountKey).getValue();
            int numberOfIgnoredPlays = ignoredCountPerPlayerPerPlayerCount.get(playerAndCountKey).getValue();

            countOfPlays -= numberOfIgnoredPlays;

            if (minimumNumberOfPlays > 0 && countOfPlays < minimumNumberOfPlays) {
                continue;
            }

            int value = counters.get(playerAndCountKey).getValue();
            if (value > top) {
                playersWithTop.clear();
                playersWithTop.add(id);
                top = value;
            } else if (value == top) {
                playersWithTop.add(id);
            }
        }

        return playersWithTop;
    }

    /**
     * Ranks every player by the counter stored for this role and their name, then reverses the
     * order from getKeysOrderedByValues, as most ordering getters here do.
     */
    private ArrayList<String> getPlayerNamesForRoleOrderedBy(Context context, String role, CounterHashMap<String, Counter> counters) {
        StatsHashMap<Long, Integer> playerCounts = new StatsHashMap<Long, Integer>(new SharedKeyList<>());
        for (Player player : getPlayers(context)) {
            int value = counters.get(roleAndPlayerKey(role, player.getName())).getValue();
            playerCounts.put(player.getId(), value);
        }

        ArrayList<Long> list = playerCounts.getKeysOrderedByValues();

        Collections.reverse(list);

        return getPlayerNamesWithIds(context, list);
    }

    /**
     * Ids whose Player cannot be loaded are left out of the names.
     */
    private ArrayList<String> getPlayerNamesWithIds(Context context, ArrayList<Long> playerIds) {
        ArrayList<String> playerNames = new ArrayList<>();
        for (Long id : playerIds) {
            Player player = getPlayerWithId(context, id);
            if (player != null) {
                playerNames.add(player.getName());
            }
        }
        return playerNames;
    }

    /**
     * Loads through Player.getInstance and caches the result; a null result is stored but reads
     * back as null, so the lookup repeats on the next call.
     */
    private Player getPlayerWithId(Context context, Long id) {
        Player player = playerPerId.get(id);
        if (player == null) {
            player = Player.getInstance(context, id);
            playerPerId.put(id, player);
        }
        return player;
    }

    /**
     * Unlike the name list, a player that fails to load stays in this list as null.
     */
    private ArrayList<Player> getPlayersWithIds(Context context, ArrayList<Long> playerIds) {
        ArrayList<Player> players = new ArrayList<>();
        for (Long id : playerIds) {
            Player player = getPlayerWithId(context, id);
            players.add(player);
        }
        return players;
    }

    /**
     * A null id set gives an empty set instead of failing.
     */
    private HashSet<Player> getPlayersWithIds(Context context, HashSet<Long> playerIds) {
        HashSet<Player> players = new HashSet<>();
        if (playerIds != null) {
            for (Long id : playerIds) {
                Player player = getPlayerWithId(context, id);
                players.add(player);
            }
        }
        return players;
    }

    private ArrayList<Player> getPlayersWithMost(Context context, CounterHashMap<Long, Counter> counters,
                                                 int minimumNumberOfPlays) {
        return getPlayersWithIds(context, getPlayerIdsWithMost(counters, minimumNumberOfPlays));
    }

    private ArrayList<Player> getPlayersWithMostForPlayerCount(Context context, CounterHashMap<Long, Counter> counters,
                                                               int minimumNumberOfPlays, int playerCount) {
        return getPlayersWithIds(context, getPlayerIdsWithMostForPlayerCount(counters,
                minimumNumberOfPlays, playerCount));
    }

    /**
     * Ranks every known role key by this player's counter; roleAndPlayerKey lower-cases the role,
     * so stored and looked-up keys agree.
     */
    private ArrayList<String> getRoleKeysForPlayerNameOrderedBy(Context context, String name, CounterHashMap<String, Counter> counters) {
        StatsHashMap<String, Integer> keyCounts = new StatsHashMap<>(new SharedKeyList<>());
        for (String key : playerNamesPerRoleKey.keySet()) {
            int value = counters.get(roleAndPlayerKey(key, name)).getValue();
            keyCounts.put(key.toLowerCase(), value);
        }

        ArrayList<String> list = keyCounts.getKeysOrderedByValues();

        Collections.reverse(list);

        return list;
    }

    /**
     * Gathers scores from the maps and the list into one set first, so the same score object
     * present in several of them is inverted once rather than twice, which would undo the
     * inversion. Null scores are skipped.
     */
    private void invertScoresOnce(List<BGSScore> firstNodeScores, List<ScoreHashMap> mapsToInvert) {
        Set<BGSScore> invertedScores = new HashSet<>();

        for (ScoreHashMap map : mapsToInvert) {
            invertedScores.addAll(map.getValues());
        }
        invertedScores.addAll(firstNodeScores);

        for (BGSScore score : invertedScores) {
            if (score != null) {
                score.invertScore();
            }
        }
    }

    /**
     * Runs on the worker thread of the loading task: resolves the score direction, sums purchase
     * costs, recreates the aggregates, seeds added roles, boards and expansions, gathers and
     * filters the plays, accumulates per play, then derives averages and percentages. Fields are
     * replaced as it goes, so a getter read during a load can see partly filled maps.
     */
    void loadStats() {
        // The direction is decided before the early return, so getHighestWins is meaningful even
        // without a game.
        if (game != null) {
            highestWins = game.getHighestScoreWins();
        } else if (this.gameGroup != null) {
            highestWins = gameGroup.isHighestWins(null);
        } else {
            highestWins = true;
        }

        if (this.game == null && this.gameGroup == null) {
            return;
        }

        // A single game is wrapped in a list so the cost, play and added-item loops treat games
        // and groups alike.
        List<Game> games;
        if (this.game != null) {
            games = Collections.singletonList(this.game);
        } else {
            games = this.gameGroup.getGames(null);
        }

        // PricePaid values that fail to parse are skipped and not counted; e.g. copies priced
        // 20.00 and 15.5 in two different currencies give a cost of 35.50 from 2 copies and the
        // currency MIX.
        purchaseCostCopyCount = 0;
        for (Game aGame : games) {
            for (GameCopy copy : aGame.gameForCopies().getCopies()) {
                String priceString = (String) copy.getMeta("PricePaid");
                String priceCurrCode = (String) copy.getMeta("PricePaidCurrency");
                if (priceString != null && priceString.length() > 0) {
                    try {
                        BigDecimal price = new BigDecimal(priceString);
                        if (purchaseCost == null) {
                            purchaseCost = price;
                        } else {
                            purchaseCost = purchaseCost.add(price);
                        }
                        purchaseCostCopyCount++;
                    } catch (Exception e) {
                        // Parse error, ignore
                    }
                }

                if (!AppUtils.isEmpty(priceCurrCode)) {
                    if (purchaseCostCurrency == null) {
                        purchaseCostCurrency = priceCurrCode;
                    } else if (!purchaseCostCurrency.equals(priceCurrCode)) {
                        purchaseCostCurrency = "MIX";
                    }
                }
            }
        }

        // Maps keyed the same way are built over one key-list instance per key kind: player id,
        // role, role-and-player, player count, player-and-count, and date.
        SharedKeyList<Long> sharedList = new SharedKeyList<>();
        SharedKeyList<String> roleSharedList = new SharedKeyList<>();
        SharedKeyList<String> sharedListPlayerRole = new SharedKeyList<>();

        SharedKeyList<Integer> sharedListPlayerCount = new SharedKeyList<>();
        SharedKeyList<Long> sharedListPlayerCountPlayer = new SharedKeyList<>();
        SharedKeyList<String> dateSharedList = new SharedKeyList<>();

        // Produces the eight-digit year-month-day keys used for per-date counts, PlayData keys and
        // playDatesPerPlayer; the fixed US locale keeps the digits independent of the device
        // language.
        SimpleDateFormat playDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // Fresh score objects for every load, so values of an earlier load do not carry over.
        bestScore = new BGSScore();
        worstScore = new BGSScore();
        worstWinningScore = new BGSScore();
        bestLosingScore = new BGSScore();

        averageScore = new BGSScore();
        averageWinningScore = new BGSScore();

        highestWinMargin = new BGSScore();
        lowestWinMargin = new BGSScore();
        averageWinMargin = new BGSScore();

        highestLossMargin = new BGSScore();
        lowestLossMargin = new BGSScore();
        averageLossMargin = new BGSScore();

        highestWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        lowestWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        highestLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        lowestLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        highestWinMarginPerPlayer = new ScoreHashMap<>(sharedList);
        lowestWinMarginPerPlayer = new ScoreHashMap<>(sharedList);
        averageWinMarginPerPlayer = new ScoreHashMap<>(sharedList);

        highestLossMarginPerPlayer = new ScoreHashMap<>(sharedList);
        lowestLossMarginPerPlayer = new ScoreHashMap<>(sharedList);
        averageLossMarginPerPlayer = new ScoreHashMap<>(sharedList);

        highestWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        lowestWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        highestLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        lowestLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        bestScorePerPlayer = new ScoreHashMap<>(sharedList);
        bestScorePerRole = new ScoreHashMap<>(roleSharedList);
        bestScorePerRolePerPlayer = new ScoreHashMap<>(sharedListPlayerRole);
        bestScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        bestScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        worstScorePerPlayer = new ScoreHashMap<>(sharedList);
        worstScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        worstScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        averageScorePerPlayer = new ScoreHashMap<>(sharedList);
        totalScorePerPlayer = new ScoreHashMap<>(sharedList);
        averageScorePerRole = new ScoreHashMap<>(roleSharedList);
        averageScorePerRolePerPlayer = new ScoreHashMap<>(sharedListPlayerRole);
        averageScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageWinningScorePerPlayer = new ScoreHashMap<>(sharedList);
        averageWinningScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        playCountPerPlayer = new CounterHashMap<>(sharedList);
        basePlayCountPerPlayer = new CounterHashMap<>(sharedList);
        playCountPerRole = new CounterHashMap<>(roleSharedList);
        playCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);

        ignoredCountPerPlayer = new CounterHashMap<>(sharedList);
        baseIgnoredAndNoWinLoseCountPerPlayer = new CounterHashMap<>(sharedList);
        ignoredCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        ignoredCountPerRole = new CounterHashMap<>(roleSharedList);
        ignoredCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        winCountPerPlayer = new CounterHashMap<>(sharedList);
        baseWinCountPerPlayer = new CounterHashMap<>(sharedList);
        winCountPerRole = new CounterHashMap<>(roleSharedList);
        winCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        lossCountPerPlayer = new CounterHashMap<>(sharedList);
        lossCountPerRole = new CounterHashMap<>(roleSharedList);
        lossCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);

        tieCountPerPlayer = new CounterHashMap<>(sharedList);
        brokenTieCountPerPlayer = new CounterHashMap<>(sharedList);
        sameScoreCountPerPlayer = new CounterHashMap<>(sharedList);

        playCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        playCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        basePlayCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        ignoredCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        winCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        lossCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        tieCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        winPercentagePerPlayer = new CounterHashMap<>(sharedList);
        winPercentagePerRole = new CounterHashMap<>(roleSharedList);
        winPercentagePerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        lossPercentagePerPlayer = new CounterHashMap<>(sharedList);
        lossPercentagePerRole = new CounterHashMap<>(roleSharedList);
        lossPercentagePerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        winPercentagePerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        lossPercentagePerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        winChancePerPlayer = new HashMap<>();
        winChancePerPlayerPerPlayerCount = new HashMap<>();

        worstWinningScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        bestLosingScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        winningStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        winningStreakDatePerPlayer = new StatsHashMap<>(sharedList);
        losingStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        losingStreakDatePerPlayer = new StatsHashMap<>(sharedList);
        currentWinStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        currentWinStreakDatePerPlayer = new StatsHashMap<>(sharedList);

        // Each player's previous win/lose result in chronological order; a missing entry counts as
        // a loss for the streak logic.
        HashMap<Long, Boolean> playerWonLastGamePerPlayer = new HashMap<>(20);
        // Length of the running win or losing streak per player
        CounterHashMap<Long, Counter> streakPerPlayer
                = new CounterHashMap<>(sharedList);

        // Plain maps, read through null checks in their getters.
        playCountPerLocation = new HashMap<>(5);

        // The player cache is cleared together with the id sets, so a new load reloads players.
        playerPerId = new HashMap<>();
        playerIds = new HashSet<>();
        namedPlayerIds = new HashSet<>();
        npcPlayerIds = new HashSet<>();
        anonymousPlayerIds = new HashSet<>();
        anonymousPlayerCount = 0;
        newPlayerIds = new HashSet<>();
        newPlayerIdsPerPlayerCount = new HashMap<>();

        roleNamePerRoleKey = new HashMap<>();
        roleKeysPerPlayerName = new HashMap<>();
        playerNamesPerRoleKey = new HashMap<>();

        boardNamePerBoardKey = new HashMap<>();

        playUuidsWithScoresSheets = new ArrayList<>();
        playIdsUpToPlayCount = new ArrayList<>();

        // Must run after the role, score and counter maps above are created, because addAddedRoles
        // writes zero entries into them; the added boards and expansions go straight into
        // playDataBase.
        addAddedRoles(false);
        addAddedBoards(false);
        addAddedExpansions(false);

        locationIds = new HashSet<>();
        playerCounts = new HashSet<>();
        teamCounts = new HashSet<>();
        noWinsCount = 0;

        coopWinLosePlayCount = 0;
        ignoredCount = 0;
        coopIgnoredCount = 0;
        newPlayerWins = 0;

        newPlayerWinsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        numberOfRounds = 0;
        numberOfRoundsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountForNumberOfRounds = 0;
        playCountForNumberOfRoundsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        startPlayerWins = 0;

        startPlayerWinsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountWithStartPlayer = 0;
        playCountWithStartPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountWithNewPlayer = 0;
        playCountWithNewPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountUnknownCopy = 0;
        playCountMyCopy = 0;
        playCountOtherCopy = 0;
        playCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        ignoredCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        playCountPerPlayerCountOtherCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        totalRecordedMinsPerPlayer
                = new CounterHashMap<>(sharedList);
        noDurationPlayCountPerPlayerCountPerPlayer = new HashMap<>();

        noWinsCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        coopWinLosePlayCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        playCountPerDayOfWeek = new HashMap<>(7);
        playCountPerDate
                = new CounterHashMap<>(dateSharedList);
        playBaseCountPerDate
                = new CounterHashMap<>(dateSharedList);
        playDatesPerPlayer = new HashMap<>();

        totalDurationMins = 0;
        totalDurationMinsAsBase = 0;
        totalDurationMinsOtherCopy = 0;
        totalPlayerDurationMins = 0;
        totalPlayerDurationMinsOtherCopy = 0;

        averageDurationPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        averageDurationPerPlayerCountMyAndUnknownCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        noDurationPlayCountsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        noDurationPlayCountsPerPlayerCountAsBase
                = new CounterHashMap<>(sharedListPlayerCount);
        noDurationPlayCountsPerPlayerCountOtherCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        // Summed durations and counts of the plays that have a duration
        CounterHashMap<Integer, Counter> sumDurationPlaysPerPlayerCount =
                new CounterHashMap<>(sharedListPlayerCount);
        CounterHashMap<Integer, Counter> countDurationPlaysPerPlayerCount =
                new CounterHashMap<>(sharedListPlayerCount);

        CounterHashMap<Integer, Counter> sumDurationPlaysPerPlayerCountOtherCopy =
                new CounterHashMap<>(sharedListPlayerCount);
        CounterHashMap<Integer, Counter> countDurationPlaysPerPlayerCountOtherCopy =
                new CounterHashMap<>(sharedListPlayerCount);

        // Running sums of expected win shares per player and per player-and-count key, with the
        // chancePlays counters holding the number of results that fed them.
        HashMap<Long, BigDecimal> playerWinChancePerPlayer = new HashMap<>();
        HashMap<Long, BigDecimal> playerWinChancePerPlayerCount = new HashMap<>();

        CounterHashMap<Long, Counter> chancePlaysPerPlayer
                = new CounterHashMap<>(sharedList);
        CounterHashMap<Long, Counter> chancePlaysPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        HashMap<Long, Player> filterIdToPlayerHashMap = new HashMap<>();
        // Anonymous filter players are matched by count, since the play filter compares how many
        // anonymous scores a play has.
        int playersFilterAnonymousCount = 0;
        if (playersFilter != null) {
            for (Player player : playersFilter) {
                filterIdToPlayerHashMap.put(player.getId(), player);
                if (player.getAnonymous()) {
                    playersFilterAnonymousCount++;
                }
            }
        }

        // The game-level direction kept for comparing each play's own direction.
        boolean scoreHighestWins = highestWins;
        // Active filterSettings override the constructor filters; playersFilter becomes null so
        // matching uses only the ids, and the Pair's first and second lists become the positive
        // and negative tag groups.
        if (filterSettings != null && filterSettings.isFilterActive()) {
            playerIdsFilter = filterSettings.getFilteredPlayerIds();
            playersFilter = null;
            locationIdsFilter = filterSettings.getFilteredLocationIds();
            locationsFilter = null;
            playerCountsFilter = filterSettings.getFilteredPlayerCounts();
            needAllPlayers = filterSettings.isAndPlayerFilter();
            exactPlayers = filterSettings.isExactPlayerFilter();
            Pair positiveNegativeTagIdsList = filterSettings.getPositiveNegativeTagIdsList();
            this.positiveTagIdsList = positiveNegativeTagIdsList == null ? null
                    : (List<List<Long>>) positiveNegativeTagIdsList.first;
            this.negativeTagIdsList = positiveNegativeTagIdsList == null ? null
                    : (List<List<Long>>) positiveNegativeTagIdsList.second;
        }
        // Only the first group is tested for emptiness, so a list whose first group is empty
        // disables that kind of tag filter even if later groups hold ids.
        boolean usePositiveTagFilters = positiveTagIdsList != null && !positiveTagIdsList.isEmpty() && !positiveTagIdsList.get(0).isEmpty();
        boolean useNegativeTagFilters = negativeTagIdsList != null && !negativeTagIdsList.isEmpty() && !negativeTagIdsList.get(0).isEmpty();

        if (startDate == null) {
            // If only endDate is set, set endDate to null
            endDate = null;
        }
        if (endDate == null) {
            // If only startDate is set, set startDate to null
            startDate = null;
        }
        // Falls back to the filterSettings range only when no range is set; the end is moved one
        // day past the to-date so plays later on that day still fall before it.
        if (startDate == null && endDate == null
                && filterSettings != null
                && filterSettings.isFilterActive()
                && filterSettings.getFilterFromDate() != null
                && filterSettings.getFilterToDate() != null) {
            startDate = filterSettings.getFilterFromDate();
            // Use until the start of the next day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(filterSettings.getFilterToDate());
            calendar.add(Calendar.DATE, 1);
            endDate = calendar.getTime();
        }

        // Decided after the overrides above, so filters from filterSettings also stop previously
        // played amounts from counting.
        boolean isPlayStatsPeriod = countPreviousPlays();

        // Use HashSet to prevent duplicates if called for expansion stats as well
        HashSet<Play> gamePlayHashSet = new HashSet<>();
        // Plays reached through a game's expansion plays; membership marks a kept play as an
        // expansion play.
        final HashSet<Play> expansionPlayHashSet = new HashSet<>();
        // Expansion plays that aren't also a play of one of the games
        final HashSet<Play> filteredExpansionPlayHashSet = new HashSet<>();

        // A play reachable both ways is held once in gamePlayHashSet; it enters the expansion-only
        // set only when the base-play set did not already hold it when that game's expansion plays
        // were read.
        for (Game aGame : games) {
            gamePlayHashSet.addAll(aGame.getPlaysIncludingScores(
                    startDate, endDate, false));
            List<Play> expPlays = aGame.getExpansionPlaysIncludingScores(
                    startDate, endDate, false);

            for (Play play : expPlays) {
                if (!gamePlayHashSet.contains(play)) {
                    filteredExpansionPlayHashSet.add(play);
                }
            }
            expansionPlayHashSet.addAll(expPlays);
            gamePlayHashSet.addAll(expPlays);

            // Previously played amounts count only in an unfiltered view; a negative amount still
            // marks the game as played but adds nothing, and a positive one goes to basePlayCount
            // or expansionPlayCount by the game's own flags.
            if (isPlayStatsPeriod) {
                Integer previouslyPlayedAmount = aGame.getPreviouslyPlayedAmount();
                if (previouslyPlayedAmount != null && previouslyPlayedAmount != 0) {
                    played = true;
                    if (previouslyPlayedAmount > 0) {
                        playCount += previouslyPlayedAmount;
                        if (aGame.getBaseGame() != null && aGame.getBaseGame()) {
                            basePlayCount += previouslyPlayedAmount;
                        } else if (aGame.getExpansion() != null && aGame.getExpansion()) {
                            expansionPlayCount += previouslyPlayedAmount;
                        }
                    }
                }
            }
        }

        realPlaysCount = 0;
        coopPlayCount = 0;
        baseCoopPlayCount = 0;
        playsWithScoresCount = 0;
        playsWithSameScoreSettingCount = 0;
        // Shares one Player object per id across the scores of all plays, so each player is loaded
        // at most once per load.
        HashMap<Long, Player> scorePlayerHashMap = new HashMap<>();
        List<Play> gamePlays = new ArrayList<>(gamePlayHashSet);
        // Chronological order, with entry time breaking equal play times, is what the streak
        // logic, playIdsUpToPlayCount, lastPlayFromCount and meId rely on.
        Collections.sort(gamePlays, new Comparator<Play>() {
            @Override
            public int compare(Play play1, Play play2) {
                int dateTimeCompare = play1.getPlayDateTime().compareTo(play2.getPlayDateTime());
                if (dateTimeCompare == 0) {
                    return play1.getEntryDateTime().compareTo(play2.getEntryDateTime());
                }
                return dateTimeCompare;
            }
        });

        // Running totals for the average durations, fed only by non-ignored plays with a positive
        // duration.
        int durationPlayCount = 0;
        int durationTotal = 0;
        int durationPlayCountOtherCopy = 0;
        int durationTotalOtherCopy = 0;
        for (Play play : gamePlays) {
            // Plays without an id are skipped entirely and count nowhere.
            if (play.getId() != null) {
                if (excludedPlayUuids != null &&
                        excludedPlayUuids.contains(play.getUuid())) {
                    continue;
                }

                // Share the loaded players between the scores
                for (Play.PlayerScore playerScore : play.getScores()) {
                    if (playerScore.getPlayerId() == null) {
                        continue;
                    }
                    Player scorePlayer = scorePlayerHashMap.get(playerScore.
                            getPlayerId());
                    if (scorePlayer != null) {
                        playerScore.setLazyPlayer(scorePlayer);
                    } else {
                        scorePlayer = playerScore.getPlayer();
                        if (scorePlayer != null) {
                            scorePlayerHashMap.put(scorePlayer.getId(), scorePlayer);
                        }
                    }
                }

                // The play's player count; for team plays the team count comes from distinct team
                // names of non-NPC scores.
                Integer playCountSum = play.getPlayerCount();
                Integer chancePlayCountSum;
                Integer teamCountSum;
                if (play.getUsesTeams()) {
                    HashSet<String> teams = new HashSet<>();

                    for (Play.PlayerScore playerScore : play.getScores()) {
                        // NPC status here comes from the isNpc meta equal to 1; e.g. scores on
                        // teams Red, Red, Blue plus an NPC on Green give a team count of 2.
                        Object npcValueObject = playerScore.getMeta("isNpc");
                        boolean isNpc = npcValueObject instanceof Integer &&
                                ((Integer) npcValueObject) == 1;
                        if (!isNpc && playerScore.getTeam() != null) {
                            teams.add(playerScore.getTeam());
                        }
                    }
                    if (teams.size() != 0) {
                        teamCountSum = teams.size();
                    } else {
                        // No team names are set
                        teamCountSum = playCountSum;
                    }
                    // Team plays use the team count as the number of competitors for win chance;
                    // other plays ask Play.winChancePlayerCountFor.
                    chancePlayCountSum = teamCountSum;
                } else {
                    teamCountSum = playCountSum;
                    chancePlayCountSum = Play.winChancePlayerCountFor(play);
                }

                // Example with filter {A, B}: in exact mode a play of A, B and C is dropped
                // because C is outside; with all players required, a play of A alone is dropped;
                // otherwise a play is dropped only when neither A nor B took part.
                if (playerIdsFilter != null &&
                        playerIdsFilter.size() > 0) {
                    List<Long> playListPlayerIds = new ArrayList<>();
                    int anonymousPlayersFound = 0;
                    boolean playerFound = false;
                    for (Play.PlayerScore score : play.getScores()) {
                        // Anonymous scores are counted, not matched by id, and never mark a play
                        // as holding an outside player.
                        if (score.getPlayerIsAnonymous()) {
                            anonymousPlayersFound++;
                        } else if (!playerIdsFilter.contains(score.getPlayerId())) {
                            playerFound = true;
                        }
                        playListPlayerIds.add(score.getPlayerId());
                    }

                    // Exact matching needs the same number of anonymous scores as the filter has;
                    // otherwise a play needs at least that many.
                    if (exactPlayers && (playerFound ||
                            anonymousPlayersFound != playersFilterAnonymousCount)) {
                        continue;
                    } else if (anonymousPlayersFound < playersFilterAnonymousCount) {
                        continue;
                    }

                    // Anonymous filter players are not looked up by id when the Player objects are
                    // known; with ids only, every id is looked up.
                    int notFoundCount = 0;
                    if (playersFilter != null) {
                        for (Player filterPlayer : playersFilter) {
                            if (!filterPlayer.getAnonymous()
                                    && !playListPlayerIds.contains(filterPlayer.getId())) {
                                notFoundCount++;
                            }
                        }
                    } else {
                        for (Long filterId : playerIdsFilter) {
                            if (!playListPlayerIds.contains(filterId)) {
                                notFoundCount++;
                            }
                        }
                    }

                    if (needAllPlayers && notFoundCount > 0) {
                        continue;
                    } else if (notFoundCount == playerIdsFilter.size()) {
                        continue;
                    }
                }

                if (locationIdsFilter != null &&
                        locationIdsFilter.size() > 0) {
                    // A play without a location fails any non-empty location filter.
                    if (play.getPlayLocationId() == null
                            || !locationIdsFilter.contains(
                            play.getPlayLocationId())) {
                        continue;
                    }
                }

                // Compared with the player count, so team plays are filtered by players, not
                // teams.
                if (playerCountsFilter != null &&
                        playerCountsFilter.size() > 0
                        && !playerCountsFilter.contains(playCountSum)) {
                    continue;
                }

                // Used for both the board filter and the board names
                List<String> playBoards = Play.listFromOptionsString(
                        play.getBoard());
                // The board selection decides from the play's board list; a null selection keeps
                // every play.
                if (selectedBoards != null && !selectedBoards.isVisibleForSelection(
                        playBoards)) {
                    continue;
                }

                // Only an active base-game selection filters, using the play's played-game id.
                if (selectedBaseGames != null && selectedBaseGames.isFilterActive() &&
                        !selectedBaseGames.isVisibleForSelectionLong(Collections.<Long>singletonList(
                                play.getPlayedGameId()))) {
                    continue;
                }

                // Expansion rows without a game id are left out of the list handed to the
                // selection.
                if (selectedExpansions != null) {
                    List<Long> expIds = new ArrayList<>();
                    for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                        Long expansionId = expansionPlay.getExpansionGameId();
                        if (expansionId != null) {
                            expIds.add(expansionId);
                        }
                    }
                    if (!selectedExpansions.isVisibleForSelectionLong(expIds)) {
                        continue;
                    }
                }

                // Any role of any score, the team role for team plays, that matches ignoring case
                // keeps the play.
                if (selectedRole != null) {
                    boolean hasRole = false;
                    for (Play.PlayerScore score : play.getScores()) {
                        List<String> roleList = Play.listFromOptionsString(
                                play.getUsesTeams() != null && play.getUsesTeams() ?
                                        score.getTeamRole() : score.getRole());
                        for (String role : roleList) {
                            if (role.equalsIgnoreCase(selectedRole)) {
                                hasRole = true;
                                break;
                            }
                        }
                        if (hasRole) {
                            break;
                        }
                    }
                    if (!hasRole) {
                        continue;
                    }
                }

                // 0 = unknown, 1 = my, 2 = other
                Integer playUsedGameCopy = (Integer) play.getMeta("playUsedGameCopy");
                // Other-copy plays are dropped only when the caller asked for it; the meta value 2
                // also drives playCountOtherCopy below.
                if (ignoreOtherCopies && playUsedGameCopy != null && playUsedGameCopy == 2) {
                    continue;
                }

                // Example with positive groups [[1, 2], [5]]: a play tagged 2 and 5 is kept, one
                // tagged only 2 is dropped, an untagged one is dropped. With only negative groups
                // [[3]], a play tagged 3 is dropped and an untagged one kept. Negative groups are
                // not checked while positive ones are active.
                if (usePositiveTagFilters || useNegativeTagFilters) {
                    List<Long> playTagIdList = new ArrayList<>();
                    for (Tag tag : play.getTags()) {
                        playTagIdList.add(tag.getId());
                    }
                    if (playTagIdList.isEmpty() && usePositiveTagFilters) {
                        continue;
                    } else if (!playTagIdList.isEmpty() || usePositiveTagFilters) {
                        boolean skipPlay = false;
                        if (usePositiveTagFilters) {
                            // Each non-empty filter needs at least one of its tags on the play
                            for (List<Long> positiveTagIds : positiveTagIdsList) {
                                if (positiveTagIds.isEmpty()) {
                                    continue;
                                }

                                boolean tagFound = false;
                                for (Long tagId : positiveTagIds) {
                                    if (playTagIdList.contains(tagId)) {
                                        tagFound = true;
                                        break;
                                    }
                                }
                                if (!tagFound) {
                                    skipPlay = true;
                                    break;
                                }
                            }
                        } else if (useNegativeTagFilters) {
                            // If any of the filters matches, exclude the play
                            skipPlay = false;
                            outer:
                            for (List<Long> negativeTagIds : negativeTagIdsList) {
                                if (negativeTagIds.isEmpty()) {
                                    continue;
                                }

                                for (Long tagId : negativeTagIds) {
                                    if (playTagIdList.contains(tagId)) {
                                        skipPlay = true;
                                        break outer;
                                    }
                                }
                            }
                        }
                        if (skipPlay) {
                            continue;
                        }
                    }
                }

                // From here the play is counted; playCount keeps any previously played amounts
                // added earlier, while realPlaysCount counts recorded plays only.
                playCount++;
                realPlaysCount++;

                // realPlaysCount is already incremented, so with a cap of 3 the first three kept
                // plays are included.
                if (lastPlayFromCount == null || lastPlayFromCount >= realPlaysCount) {
                    playIdsUpToPlayCount.add(play.getId());
                }

                // The literal text null counts as no score sheet.
                if (play.getScoresheet() != null
                        && play.getScoresheet().length() > 0
                        && !play.getScoresheet().equals("null")) {
                    playUuidsWithScoresSheets.add(play.getUuid());
                }

                boolean isExpansionPlay = expansionPlayHashSet.contains(play);
                // An expansion-only play is left out of every base figure: basePlayCount, base
                // per-player counts, base duration, base per-date counts and base untimed counts.
                boolean expansionOnlyPlay = filteredExpansionPlayHashSet.contains(play);
                boolean isCoopGame = play.isCooperative();
                boolean highestWinsPlay = play.isHighestScoreWins();

                // Plays scored in the opposite direction from the game are left out of
                // playsWithSameScoreSettingCount.
                boolean usesDifferentScoringPlay = highestWinsPlay != scoreHighestWins;

                if (isExpansionPlay) {
                    expansionPlayCount++;
                }
                if (!expansionOnlyPlay) {
                    basePlayCount++;
                }
                if (isCoopGame) {
                    coopPlayCount++;
                }
                if (isCoopGame && !expansionOnlyPlay) {
                    baseCoopPlayCount++;
                }

                // Date key shared by the per-date counts, the per-player date sets and the
                // PlayData key in addLinksForPlay.
                String playDateString = playDateFormat.format(play.getPlayDateTime());
                boolean isOtherCopy = false;
                if (playUsedGameCopy == null || playUsedGameCopy == 0) {
                    playCountUnknownCopy++;
                } else if (playUsedGameCopy == 1) {
                    playCountMyCopy++;
                } else if (playUsedGameCopy == 2) {
                    playCountOtherCopy++;
                    isOtherCopy = true;
                }

                // Playcount for this player count
                playCountPerPlayerCount.add(playCountSum, 1);
                if (isOtherCopy) {
                    playCountPerPlayerCountOtherCopy.add(playCountSum, 1);
                }
                playerCounts.add(playCountSum);
                teamCounts.add(teamCountSum);
                // Plays arrive sorted, so the first kept play sets this; the comparison keeps the
                // value correct regardless of order.
                if (firstPlayDate == null || play.getPlayDateTime().compareTo(firstPlayDate) < 0) {
                    firstPlayDate = play.getPlayDateTime();
                }
                // Only plays up to lastPlayFromCount count for the last play date
                if ((lastPlayDate == null || play.getPlayDateTime().compareTo(lastPlayDate) > 0) &&
                        (lastPlayFromCount == null || lastPlayFromCount >= realPlaysCount)) {
                    lastPlayDate = play.getPlayDateTime();
                }

                // Plays without a location add nothing to the location counts.
                if (play.getPlayLocationId() != null) {
                    locationIds.add(play.getPlayLocationId());

                    Integer locPlayCount = playCountPerLocation.get(play.getPlayLocationId());
                    locPlayCount = locPlayCount == null ? 1 : (locPlayCount + 1);
                    playCountPerLocation.put(play.getPlayLocationId(), locPlayCount);
                }

                // The weekday value comes from the play; a weekday without plays reads as 0
                // through getPlayCountForDayOfWeek.
                Integer dayPlayCount = playCountPerDayOfWeek.get(play.getPlayWeekday());
                dayPlayCount = dayPlayCount == null ? 1 : (dayPlayCount + 1);
                playCountPerDayOfWeek.put(play.getPlayWeekday(), dayPlayCount);
                playCountPerDate.add(playDateString, 1);
                if (!expansionOnlyPlay) {
                    playBaseCountPerDate.add(playDateString, 1);
                }

                // Winners of this play
                HashSet<Long> playWinnerPlayerIdList = new HashSet<>();
                // Best score of this play, used to find broken ties
                BGSScore playScore = new BGSScore();

                int duration;

                // Ignored plays still count in playCount, the duration totals and their players'
                // play counts, but stay out of win, loss, score, streak and average figures.
                boolean playIgnored = play.getIgnoreStats();

                if (playIgnored) {
                    ignoredCount++;
                    ignoredCountPerPlayerCount.add(playCountSum, 1);
                    if (isCoopGame) {
                        coopIgnoredCount++;
                    }
                }

                // Best and average score of this play
                BGSScore bestPlayScore = new BGSScore();
                BGSScore averagePlayScore = new BGSScore();

                // Records each board's spelling for getBoards, keyed lower-case; a later play's
                // spelling replaces an earlier one.
                if (!AppUtils.isEmpty(play.getBoard())) {
                    for (String board : playBoards) {
                        String boardLower = board.toLowerCase();
                        boardNamePerBoardKey.put(boardLower, board);
                    }
                }

                // Team names with at least one winning score, used to tell a team win from a tie.
                Set<String> winningTeams = new HashSet<>();
                // Only used to calculate same score count
                Set<String> teamsWithScoreSet = new HashSet<>();

                // Per-play maps used by the margin pass after the score loop: each player's score,
                // each player's win flag for win/lose results, and the losing scores.
                HashMap<Long, BGSScore> playerScoreMap = new HashMap<>();
                HashMap<Long, Boolean> playerWinMap = new HashMap<>();
                List<BGSScore> losingScoresList = new ArrayList<>();

                // A missing duration counts as 0, which the duration code treats as no duration.
                if (play.getDuration() == null) {
                    duration = 0;
                } else {
                    duration = play.getDuration();
                }

                // hasScore marks a play with at least one usable score; newPlayer and
                // newPlayerFoundForWin are folded into play-level counts after the loop.
                boolean hasScore = false;
                boolean newPlayer = false;
                boolean newPlayerFoundForWin = false;
                for (Play.PlayerScore score : play.getScores()) {
                    Long playerId = score.getPlayerId();
                    // Scores without a player id add nothing to any figure.
                    if (playerId == null) {
                        continue;
                    }

                    // The last me score seen sets meId; newForMe stays true once any me score was
                    // flagged as new.
                    if (score.getPlayerIsMe()) {
                        this.meId = playerId;
                        if (score.getNewPlayer()) {
                            this.newForMe = true;
                        }
                    }

                    // NPC flag stored on the score, next to the NPC flag of the player
                    Object npcValueObject = score.getMeta("isNpc");
                    boolean scoreIsNpcMeta = npcValueObject instanceof Integer &&
                            ((Integer) npcValueObject) == 1;
                    // Player-level NPC flag; a score with the isNpc meta whose player is not an
                    // NPC is handled like an ignored result below.
                    boolean scoreIsNpc = score.getPlayerIsNpc() != null
                            && score.getPlayerIsNpc();
                    // Composite keys: player 42 at 4 players gives 4204, and with 2 teams the team
                    // key is 4202.
                    Long playerIdCountSharedKey = playerAndCountKey(playerId, playCountSum);
                    Long teamIdSharedKey = playerAndCountKey(playerId, teamCountSum);

                    ArrayList<String> roleDisplayKeys = null;
                    ArrayList<String> roleKeys = null;

                    // Team plays use the team role; without a loaded Player the role lists stay
                    // empty and no role figure is touched.
                    String roles = play.getUsesTeams() ? score.getTeamRole() : score.getRole();
                    if (roles != null && roles.length() > 0) {
                        roleDisplayKeys = new ArrayList<>();
                        roleKeys = new ArrayList<>();

                        List<String> roleListSplit = Play.listFromOptionsString(roles);
                        if (score.getPlayer() != null) {
                            String playerName = score.getPlayer().getName();

                            for (String role : roleListSplit) {
                                String roleLower = role.toLowerCase();
                                // Role key for one player, e.g. role Spy and player name P1 give
                                // spy-P1; roleLower is the display key shared by all players.
                                String roleKey = roleAndPlayerKey(role, playerName);
                                roleDisplayKeys.add(roleLower);
                                roleKeys.add(roleKey);
                                roleNamePerRoleKey.put(roleLower, role);

                                // Both lookup maps are refreshed per role so roles and player
                                // names can be listed from either side.
                                HashSet<String> playerRoles = roleKeysPerPlayerName.get(playerName);
                                if (playerRoles == null) {
                                    playerRoles = new HashSet<>();
                                }
                                playerRoles.add(roleLower);
                                roleKeysPerPlayerName.put(playerName, playerRoles);

                                HashSet<String> playerNames = playerNamesPerRoleKey.get(roleLower);
                                if (playerNames == null) {
                                    playerNames = new HashSet<>();
                                }
                                playerNames.add(playerName);
                                playerNamesPerRoleKey.put(roleLower, playerNames);
                            }
                        }
                    }

                    // Each score puts its player in one kind set: anonymous first, then NPC, then
                    // named; a player seen under different flags in different plays can appear in
                    // more than one set.
                    playerIds.add(playerId);
                    if (score.getPlayerIsAnonymous()) {
                        anonymousPlayerIds.add(playerId);
                        anonymousPlayerCount++;
                    } else if (scoreIsNpc) {
                        npcPlayerIds.add(playerId);
                    } else {
                        namedPlayerIds.add(playerId);
                    }
                    // New players are tracked overall and per player count; the per-count set is
                    // created on first use.
                    if (score.getNewPlayer()) {
                        newPlayerIds.add(playerId);
                        HashSet<Long> newPlayerIdsForCount = newPlayerIdsPerPlayerCount.
                                get(playCountSum);
                        if (newPlayerIdsForCount == null) {
                            newPlayerIdsForCount = new HashSet<>();
                            newPlayerIdsPerPlayerCount.put(playCountSum, newPlayerIdsForCount);
                        }
                        newPlayerIdsForCount.add(playerId);
                    }

                    // Play counts rise for every kept score, ignored plays included;
                    // per-team-count keys use the team count in place of the player count.
                    playCountPerPlayer.add(playerId, 1);
                    if (!expansionOnlyPlay) {
                        basePlayCountPerPlayer.add(playerId, 1);
                    }
                    playCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                    playCountPerPlayerPerTeamCount.add(teamIdSharedKey, 1);
                    if (!expansionOnlyPlay) {
                        basePlayCountPerPlayerPerTeamCount.add(teamIdSharedKey, 1);
                    }

                    if (roleDisplayKeys != null) {
                        for (int index = 0; index < roleDisplayKeys.size(); index++) {
                            String roleDisplayKey = roleDisplayKeys.get(index);
                            String roleKey = roleKeys.get(index);
                            playCountPerRole.add(roleDisplayKey, 1);
                            playCountPerRolePerPlayer.add(roleKey, 1);
                        }
                    }

                    // Timed plays add their minutes to the player; untimed ones are counted per
                    // player count so getEstimatedTotalDurationMinForPlayer can fill them with
                    // averages.
                    if (duration > 0) {
                        totalRecordedMinsPerPlayer.add(playerId, duration);
                    } else {
                        CounterHashMap<Integer, Counter> noDurationPlayCount
                                = noDurationPlayCountPerPlayerCountPerPlayer.get(playerId);
                        if (noDurationPlayCount == null) {
                            noDurationPlayCount = new CounterHashMap<>(sharedListPlayerCount);
                            noDurationPlayCountPerPlayerCountPerPlayer.put(playerId, noDurationPlayCount);
                        }
                        noDurationPlayCount.add(playCountSum, 1);
                    }

                    HashSet<String> playDatesList = playDatesPerPlayer.get(playerId);
                    if (playDatesList == null) {
                        playDatesList = new HashSet<>();
                        playDatesPerPlayer.put(playerId, playDatesList);
                    }
                    playDatesList.add(playDateString);

                    if (playIgnored || (scoreIsNpcMeta && !scoreIsNpc)) {
                        // Ignored play, or a score marked as NPC for a player that isn't one
                        ignoredCountPerPlayerPerTeamCount.add(teamIdSharedKey, 1);
                        if (!expansionOnlyPlay) {
                            baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount.
                                    add(teamIdSharedKey, 1);
                        }
                        // The ignored counts are subtracted from play counts when percentages are
                        // derived, so these results count as neither wins nor losses.
                        ignoredCountPerPlayer.add(playerId, 1);
                        if (!expansionOnlyPlay) {
                            baseIgnoredAndNoWinLoseCountPerPlayer.add(playerId, 1);
                        }
                        ignoredCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                        if (roleDisplayKeys != null) {
                            for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                String roleDisplayKey = roleDisplayKeys.get(index);
                                String roleKey = roleKeys.get(index);
                                ignoredCountPerRole.add(roleDisplayKey, 1);
                                ignoredCountPerRolePerPlayer.add(roleKey, 1);
                            }
                        }

                    } else {
                        // No-win/lose plays add neither a win nor a loss, so they drop out of the
                        // percentage divisor; they also skip streaks and win chance.
                        if (play.isNoWinLose()) {
                            // Counted along with the ignored plays of the base game
                            if (!expansionOnlyPlay) {
                                baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount.
                                        add(teamIdSharedKey, 1);
                                baseIgnoredAndNoWinLoseCountPerPlayer.add(playerId, 1);
                            }
                        } else {
                            // Recorded only for win/lose results, so the margin pass later walks
                            // exactly these players.
                            playerWinMap.put(playerId, score.getWin());
                            if (score.getWin()) {
                                winCountPerPlayer.add(playerId, 1);
                                if (!expansionOnlyPlay) {
                                    baseWinCountPerPlayer.add(playerId, 1);
                                }
                                winCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        winCountPerRole.add(roleDisplayKey, 1);
                                        winCountPerRolePerPlayer.add(roleKey, 1);
                                        // We must also initialize the
                                        // CounterHashMap entries, to correctly
                                        // calculate win/loss percentages.
                                        lossCountPerRole.add(roleDisplayKey, 0);
                                        lossCountPerRolePerPlayer.add(roleKey, 0);
                                    }
                                }
                            } else {
                                // Mirrors the win branch: the zero adds on the win counters give
                                // roles with only losses an entry in both maps.
                                lossCountPerPlayer.add(playerId, 1);
                                lossCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        lossCountPerRole.add(roleDisplayKey, 1);
                                        lossCountPerRolePerPlayer.add(roleKey, 1);
                                        winCountPerRole.add(roleDisplayKey, 0);
                                        winCountPerRolePerPlayer.add(roleKey, 0);
                                    }
                                }
                            }

                            // Winners of the play feed the tie and broken-tie checks; start-player
                            // wins count only in win/lose, non-ignored plays.
                            if (score.getWin()) {
                                playWinnerPlayerIdList.add(playerId);

                                if (score.getNewPlayer()) {
                                    newPlayerFoundForWin = true;
                                }
                                if (score.getStartPlayer()) {
                                    startPlayerWins++;
                                    startPlayerWinsPerPlayerCount.add(playCountSum, 1);
                                }
                            }

                            // Results W W L L L W for one player trace as: winning record 1, then
                            // 2; losing record 1, 2, 3; the final win restarts the running streak
                            // at 1 without touching either record, leaving winning 2, losing 3,
                            // current 1. streakPerPlayer holds the length of whichever run is
                            // active.
                            boolean playerWonLastResultGame
                                    = playerWonLastGamePerPlayer.get(playerId) == null ?
                                    false : playerWonLastGamePerPlayer.get(playerId);
                            int currentStreak
                                    = streakPerPlayer.get(playerId).getValue();
                            if (score.getWin()) {
                                if (playerWonLastResultGame) {
                                    streakPerPlayer.add(playerId, 1);
                                    currentWinStreakSizePerPlayer.add(playerId, 1);
                                    currentWinStreakDatePerPlayer.put(playerId,
                                            play.getPlayDateTime());
                                    int winningStreak
                                            = winningStreakSizePerPlayer.get(playerId).getValue();
                                    if (++currentStreak > winningStreak) {
                                        winningStreakSizePerPlayer.put(playerId,
                                                currentStreak);
                                        winningStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                } else {
                                    streakPerPlayer.put(playerId, 1);
                                    currentWinStreakSizePerPlayer.put(playerId, 1);
                                    currentWinStreakDatePerPlayer.put(playerId,
                                            play.getPlayDateTime());
                                    // A first win is a winning streak of one
                                    if (winningStreakSizePerPlayer.get(playerId).getValue() == 0) {
                                        winningStreakSizePerPlayer.put(playerId, 1);
                                        winningStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                }
                            } else {
                                // Reset, but don't "reset the record"
                                currentWinStreakSizePerPlayer.put(playerId, 0);
                                if (playerWonLastResultGame) {
                                    streakPerPlayer.put(playerId, 1);
                                    if (losingStreakSizePerPlayer.get(playerId).getValue() == 0) {
                                        losingStreakSizePerPlayer.put(playerId, 1);
                                        losingStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                } else {
                                    streakPerPlayer.add(playerId, 1);
                                    int losingStreak
                                            = losingStreakSizePerPlayer.get(playerId).getValue();
                                    if (++currentStreak > losingStreak) {
                                        losingStreakSizePerPlayer.put(playerId,
                                                currentStreak);
                                        losingStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                }
                            }
                            playerWonLastGamePerPlayer.put(playerId, score.getWin());

                            if (score.getWin() && score.getTeam() != null) {
                                winningTeams.add(score.getTeam());
                            }

                            // Each result adds the player's expected share of a win: 0.5 in
                            // cooperative plays or with fewer than 3 competitors, otherwise 1
                            // divided by the competitor count at 2 decimals, so 4 competitors add
                            // 0.25 and 3 add 0.33. Both sums take the same share, one keyed by
                            // player and one by player and count.
                            if (teamCountSum > 0) {
                                BigDecimal bigWinCount =
                                        playerWinChancePerPlayer.get(playerId);
                                BigDecimal bigPlayCount =
                                        playerWinChancePerPlayerCount.get(playerIdCountSharedKey);
                                if (bigWinCount == null) {
                                    bigWinCount = new BigDecimal(0);
                                }
                                if (bigPlayCount == null) {
                                    bigPlayCount = new BigDecimal(0);
                                }
                                // Expected share of the win for this player
                                BigDecimal winAdd;
                                if (isCoopGame || chancePlayCountSum < 3) {
                                    winAdd = new BigDecimal("0.5");
                                } else {
                                    winAdd = new BigDecimal(1)
                                            .divide(new BigDecimal(chancePlayCountSum),
                                                    2, RoundingMode.HALF_UP);
                                }
                                bigWinCount = bigWinCount.add(winAdd);
                                bigPlayCount = bigPlayCount.add(winAdd);

                                playerWinChancePerPlayer.put(playerId, bigWinCount);
                                playerWinChancePerPlayerCount.put(
                                        playerIdCountSharedKey, bigPlayCount);
                                chancePlaysPerPlayer.add(playerId, 1);
                                chancePlaysPerPlayerCount.add(playerIdCountSharedKey, 1);
                            }
                        }

                        // Counted per flagged score in non-ignored plays, no-win/lose plays
                        // included, while start-player wins count only in win/lose plays.
                        if (score.getStartPlayer()) {
                            playCountWithStartPlayer++;
                            playCountWithStartPlayerPerPlayerCount.add(playCountSum, 1);
                        }
                        if (score.getNewPlayer()) {
                            newPlayer = true;
                        }

                        // Scores are read only when the play records scores, and empty calculated
                        // scores are skipped, so hasScore stays false for a play whose every score
                        // is empty.
                        if (!play.isNoScores()) {
                            BGSScore currentScore = score.getCalculatedBGSScore();
                            if (!currentScore.isNull()) {
                                playerScoreMap.put(playerId, currentScore);
                                if (!score.getWin()) {
                                    losingScoresList.add(currentScore);
                                }

                                currentScore.getScore().intValue();
                                currentScore.getScore().intValue();
                                // bestOfScores keeps the better score by the game's direction;
                                // passing the opposite flag keeps the worse one for the
                                // worst-score fields.
                                bestPlayScore = BGSScore.bestOfScores(bestPlayScore, currentScore, highestWins);
                                averagePlayScore = BGSScore.averageOfScores(averagePlayScore, currentScore);
                                bestScore = BGSScore.bestOfScores(bestScore, currentScore, highestWins);
                                worstScore = BGSScore.bestOfScores(worstScore, currentScore, !highestWins);
                                averageScore = BGSScore.averageOfScores(averageScore, currentScore);
                                playScore = BGSScore.bestOfScores(playScore, currentScore, highestWins);

                                // Anonymous scores count in the overall and per-count figures but
                                // stay out of the per-player maps.
                                if (!score.getPlayerIsAnonymous()) {
                                    bestScorePerPlayer.putBest(playerId, currentScore, highestWins);
                                    bestScorePerPlayerPerPlayerCount.putBest(playerIdCountSharedKey, currentScore, highestWins);
                                    worstScorePerPlayer.putBest(playerId, currentScore, !highestWins);
                                    worstScorePerPlayerPerPlayerCount.putBest(playerIdCountSharedKey, currentScore, !highestWins);
                                    averageScorePerPlayer.putAverage(playerId, currentScore);
                                    totalScorePerPlayer.putSum(playerId, currentScore);
                                    averageScorePerPlayerPerPlayerCount.putAverage(playerIdCountSharedKey, currentScore);
                                }

                                // Winning and best-losing score figures skip no-win/lose plays.
                                if (!play.isNoWinLose()) {
                                    if (score.getWin()) {
                                        worstWinningScore = BGSScore.bestOfScores(worstWinningScore, currentScore, !highestWins);
                                        averageWinningScore = BGSScore.averageOfScores(averageWinningScore, currentScore);
                                        worstWinningScorePerPlayerCount.putBest(playCountSum, currentScore, !highestWins);
                                        if (!score.getPlayerIsAnonymous()) {
                                            averageWinningScorePerPlayer.putAverage(playerId, currentScore);
                                        }
                                    } else {
                                        bestLosingScore = BGSScore.bestOfScores(bestLosingScore, currentScore, highestWins);
                                        bestLosingScorePerPlayerCount.putBest(playCountSum, currentScore, highestWins);
                                    }
                                }

                                // Each role the player held gets the score, both across players
                                // and for this player.
                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        bestScorePerRole.putBest(roleDisplayKey, currentScore, highestWins);
                                        bestScorePerRolePerPlayer.putBest(roleKey, currentScore, highestWins);
                                        averageScorePerRole.putAverage(roleDisplayKey, currentScore);
                                        averageScorePerRolePerPlayer.putAverage(roleKey, currentScore);
                                    }
                                }
                                bestScorePerPlayerCount.putBest(playCountSum, currentScore, highestWins);
                                worstScorePerPlayerCount.putBest(playCountSum, currentScore, !highestWins);
                                averageScorePerPlayerCount.putAverage(playCountSum, currentScore);
                                if (score.getWin()) {
                                    averageWinningScorePerPlayerCount.putAverage(playCountSum, currentScore);
                                }
                                // Team-and-raw-score strings such as Red-12, collected only for
                                // team scores; when every team has one, equal best scores are not
                                // counted as same scores.
                                if (score.getScore() != null && score.getScore().length() > 0) {
                                    if (score.getTeam() != null) {
                                        teamsWithScoreSet.add(score.getTeam() + "-" + score.getScore());
                                    }
                                }
                                hasScore = true;
                            }
                        }
                    }
                }
                // Counts each play with at least one score once; plays whose own direction differs
                // from the game's are left out of the same-setting count.
                if (hasScore) {
                    playsWithScoresCount++;
                    if (!usesDifferentScoringPlay) {
                        playsWithSameScoreSettingCount++;
                    }

                    // Win and loss margins, only for plays with winners as well as scored losers
                    if (bestPlayScore != null && play.getScoresCount() > 1 && !play.isNoWinLose() &&
                            playWinnerPlayerIdList.size() < play.getScoresCount() &&
                            !losingScoresList.isEmpty() &&
                            !playWinnerPlayerIdList.isEmpty()) {
                        Collections.sort(losingScoresList);
                        BGSScore topLosingScore = losingScoresList.get(losingScoresList.size() - 1);
                        for (Long playerId : playerWinMap.keySet()) {
                            Long playerIdCountSharedKey = playerAndCountKey(playerId, playCountSum);

                            boolean playerWon = playerWinMap.get(playerId);
                            BGSScore playerPlayScore = playerScoreMap.get(playerId);
                            // Players whose score was empty have a win flag but no score and are
                            // skipped.
                            if (playerPlayScore == null) {
                                continue;
                            }

                            boolean ascending = highestWins ? !playerWon : playerWon;
                            BGSScore differenceScore = BGSScore.differenceOfScores(playerPlayScore,
                                    playerWon ? topLosingScore : bestPlayScore, ascending);

                            if (playerWon) {
                                highestWinMargin = BGSScore.bestOfScores(highestWinMargin, differenceScore, true);
                                lowestWinMargin = BGSScore.bestOfScores(lowestWinMargin, differenceScore, false);
                                averageWinMargin = BGSScore.averageOfScores(averageWinMargin, differenceScore);

                                highestWinMarginPerPlayer.put(playerId, BGSScore.bestOfScores(highestWinMarginPerPlayer.get(playerId), differenceScore, true));
                                lowestWinMarginPerPlayer.put(playerId, BGSScore.bestOfScores(lowestWinMarginPerPlayer.get(playerId), differenceScore, false));
                                averageWinMarginPerPlayer.put(playerId, BGSScore.averageOfScores(averageWinMarginPerPlayer.get(playerId), differenceScore));

                                highestWinMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(highestWinMarginPerPlayerCount.get(playCountSum), differenceScore, true));
                                lowestWinMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(lowestWinMarginPerPlayerCount.get(playCountSum), differenceScore, false));
                                averageWinMarginPerPlayerCount.put(playCountSum, BGSScore.averageOfScores(averageWinMarginPerPlayerCount.get(playCountSum), differenceScore));

                                highestWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(highestWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, true));
                                lowestWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(lowestWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, false));
                                averageWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.averageOfScores(averageWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore));
                            } else {
                                highestLossMargin = BGSScore.bestOfScores(highestLossMargin, differenceScore, true);
                                lowestLossMargin = BGSScore.bestOfScores(lowestLossMargin, differenceScore, false);
                                averageLossMargin = BGSScore.averageOfScores(averageLossMargin, differenceScore);

                                highestLossMarginPerPlayer.put(playerId, BGSScore.bestOfScores(highestLossMarginPerPlayer.get(playerId), differenceScore, true));
                                lowestLossMarginPerPlayer.put(playerId, BGSScore.bestOfScores(lowestLossMarginPerPlayer.get(playerId), differenceScore, false));
                                averageLossMarginPerPlayer.put(playerId, BGSScore.averageOfScores(averageLossMarginPerPlayer.get(playerId), differenceScore));

                                highestLossMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(highestLossMarginPerPlayerCount.get(playCountSum), differenceScore, true));
                                lowestLossMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(lowestLossMarginPerPlayerCount.get(playCountSum), differenceScore, false));
                                averageLossMarginPerPlayerCount.put(playCountSum, BGSScore.averageOfScores(averageLossMarginPerPlayerCount.get(playCountSum), differenceScore));

                                highestLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(highestLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, true));
                                lowestLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(lowestLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, false));
                                averageLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.averageOfScores(averageLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore));
                            }
                        }
                    }
                }

                // Runs after the score loop because it needs the play's finished best and average
                // scores.
                addLinksForPlay(play, playDateString, playCountSum, highestWinsPlay, bestPlayScore, averagePlayScore);

                // Totals include ignored plays; player-minutes multiply by the player count, so 4
                // players for 60 minutes add 240.
                totalDurationMins += duration;
                totalPlayerDurationMins += playCountSum * duration;
                if (!expansionOnlyPlay) {
                    totalDurationMinsAsBase += duration;
                }
                if (isOtherCopy) {
                    totalDurationMinsOtherCopy += duration;
                    totalPlayerDurationMinsOtherCopy += playCountSum * duration;
                }

                // Untimed plays, ignored ones included, are counted per player count so the
                // estimates can fill them with averages.
                if (duration == 0) {
                    noDurationPlayCountsPerPlayerCount.add(playCountSum, 1);
                    if (!expansionOnlyPlay) {
                        noDurationPlayCountsPerPlayerCountAsBase.add(playCountSum, 1);
                    }
                    if (isOtherCopy) {
                        noDurationPlayCountsPerPlayerCountOtherCopy.add(playCountSum, 1);
                    }
                }

                // Counted once per play however many new players or new winners it had; both flags
                // come only from non-ignored results.
                if (newPlayer) {
                    playCountWithNewPlayer++;
                    playCountWithNewPlayerPerPlayerCount.add(playCountSum, 1);
                }
                if (newPlayerFoundForWin) {
                    newPlayerWins++;
                    newPlayerWinsPerPlayerCount.add(playCountSum, 1);
                }

                // Everything below skips ignored plays: same scores, timed averages, ties, no-win
                // counts, broken ties and rounds.
                if (!playIgnored) {
                    // Only for team plays: a single winning team is no tie, and equal
                    // scores don't count as same scores when every team has a score
                    boolean singleOrNoWinningTeam = false;
                    boolean allTeamsHaveScoreForPlay = false;

                    // A team count differing from the player count marks a team play; e.g. 4
                    // players in 2 teams where only Red won give one winning team, so Red's two
                    // winners are not a tie.
                    if (teamCountSum.intValue() != playCountSum.intValue()) {
                        singleOrNoWinningTeam = winningTeams.size() < 2;
                        allTeamsHaveScoreForPlay = teamsWithScoreSet.size() == teamCountSum;
                    }

                    // More than one reference on the play's best score means several scores share
                    // it; each such player gets a same-score count.
                    if (!bestPlayScore.isNull() && bestPlayScore.getAllPlayScoreRefs() != null
                            && bestPlayScore.getAllPlayScoreRefs().size() > 1 && !allTeamsHaveScoreForPlay) {
                        // All players that got the same best score
                        for (Long playerIdWithSameScore : bestPlayScore.getUniquePlayScoreRefPlayerIds()) {
                            sameScoreCountPerPlayer.add(playerIdWithSameScore, 1);
                        }
                    }

                    // Only these timed, non-ignored plays form the averages; the totals above
                    // include every play.
                    if (duration > 0) {
                        durationPlayCount++;
                        if (isOtherCopy) {
                            durationPlayCountOtherCopy++;
                        }
                        durationTotal += duration;
                        if (isOtherCopy) {
                            durationTotalOtherCopy += duration;
                        }

                        sumDurationPlaysPerPlayerCount.add(playCountSum, duration);
                        countDurationPlaysPerPlayerCount.add(playCountSum, 1);
                        if (isOtherCopy) {
                            sumDurationPlaysPerPlayerCountOtherCopy.add(playCountSum, duration);
                            countDurationPlaysPerPlayerCountOtherCopy.add(playCountSum, 1);
                        }
                    }

                    if (!play.isNoWinLose()) {
                        if (isCoopGame) {
                            coopWinLosePlayCount++;
                            coopWinLosePlayCountPerPlayerCount.add(playCountSum, 1);
                        }
                        // Several winners form a tie unless, in a team play, fewer than two
                        // winning teams are named.
                        if (playWinnerPlayerIdList.size() > 1 && !singleOrNoWinningTeam) {
                            for (Long winnerId : playWinnerPlayerIdList) {
                                Long winnerCountIdCompositeId = playerAndCountKey(winnerId, playCountSum);
                                tieCountPerPlayer.add(winnerId, 1);
                                tieCountPerPlayerPerPlayerCount.add(winnerCountIdCompositeId, 1);
                            }
                        } else if (playWinnerPlayerIdList.size() == 0) {
                            if (isCoopGame) {
                                noWinsCount++;
                                noWinsCountPerPlayerCount.add(playCountSum, 1);
                            }
                        } else if ((playWinnerPlayerIdList.size() == 1
                                || teamCountSum.intValue() != playCountSum.intValue())
                                && !playScore.isNull() && playScore.getAllPlayScoreRefs() != null
                                && playScore.getAllPlayScoreRefs().size() > 1 && !allTeamsHaveScoreForPlay) {
                            // The best score was shared, so the winner broke the tie
                            for (Play.PlayerScore tiedScore : playScore.getAllPlayScoreRefs()) {
                                // Only the first winning score among those sharing the best score
                                // is credited; e.g. two players tied on 50 where a tiebreaker gave
                                // one the win credit that player once.
                                if (tiedScore.getWin()) {
                                    brokenTieCountPerPlayer.add(tiedScore.getPlayerId(), 1);
                                    break;
                                }
                            }
                        }
                    }

                    // Plays with no or zero rounds stay out of both the rounds sum and its
                    // divisor.
                    if (play.getRounds() != null && play.getRounds() > 0) {
                        numberOfRounds += play.getRounds();
                        numberOfRoundsPerPlayerCount.add(playCountSum, play.getRounds());
                        playCountForNumberOfRounds++;
                        playCountForNumberOfRoundsPerPlayerCount.add(playCountSum, 1);
                    }
                }
            }
        }

        // Integer division: 95 and 100 minutes over 2 plays give 97.
        if (durationPlayCount > 0) {
            averageDurationMins = durationTotal / durationPlayCount;
        }
        // Subtracting the other-copy part leaves timed plays on my or an unknown copy.
        int durationPlayCountMyAndUnknownCopy
                = durationPlayCount - durationPlayCountOtherCopy;
        if (durationPlayCountMyAndUnknownCopy > 0) {
            averageDurationMinsMyAndUnknownCopy = (durationTotal
                    - durationTotalOtherCopy) / durationPlayCountMyAndUnknownCopy;
        }

        // Per player count averages; the copy-restricted average is set only when plays remain
        // after removing other-copy ones.
        for (Integer key : countDurationPlaysPerPlayerCount.getKeyList()) {
            int sumDuration = sumDurationPlaysPerPlayerCount.get(key).getValue();
            int countDuration = countDurationPlaysPerPlayerCount.get(key).getValue();
            if (countDuration > 0) {
                averageDurationPerPlayerCount.put(key, sumDuration / countDuration);
            }

            int sumDurationOtherCopy = sumDurationPlaysPerPlayerCountOtherCopy.get(key).getValue();
            int countDurationOtherCopy = countDurationPlaysPerPlayerCountOtherCopy.get(key).getValue();
            if (countDuration - countDurationOtherCopy > 0) {
                averageDurationPerPlayerCountMyAndUnknownCopy.put(key, (sumDuration - sumDurationOtherCopy) / (countDuration - countDurationOtherCopy));
            }
        }

        // The local playCount and ignoredCount shadow the fields, which stay unchanged. The
        // divisor works out to wins plus losses: 10 plays, 2 ignored, 5 wins, 2 losses and 1
        // no-win/lose give 500/7 = 71 and 200/7 = 28, rounded down, so the two need not sum to
        // 100.
        for (Long key : playCountPerPlayer.getKeyList()) {
            int playCount = playCountPerPlayer.get(key).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerPlayer.get(key).getValue();
            int winCount = winCountPerPlayer.get(key).getValue();
            int loseCount = lossCountPerPlayer.get(key).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerPlayer.put(key, null);
                lossPercentagePerPlayer.put(key, null);
            } else {
                winPercentagePerPlayer.put(key, (100 * winCount) / nonZeroCount);
                lossPercentagePerPlayer.put(key, (100 * loseCount) / nonZeroCount);
            }

            // Average expected share times 100, rounded half up: 3 results at 4 competitors (0.25
            // each) and 1 at 2 (0.5) sum to 1.25, and 125 over 4 results gives 31.
            BigDecimal bigWinChance = playerWinChancePerPlayer.get(key);
            int winChancePlayCount = chancePlaysPerPlayer.get(key).getValue();
            if (winChancePlayCount > 0 && bigWinChance != null) {
                int winChance = bigWinChance.multiply(new BigDecimal(100))
                        .divide(new BigDecimal(winChancePlayCount), 0, RoundingMode.HALF_UP)
                        .intValue();
                winChancePerPlayer.put(key, winChance);
            }
        }
        // Same derivation per player-and-count key, using the per-key sums built in the play loop.
        for (Long key : playCountPerPlayerPerPlayerCount.getKeyList()) {
            int playCount = playCountPerPlayerPerPlayerCount.get(key).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerPlayerPerPlayerCount.get(key).getValue();
            int winCount = winCountPerPlayerPerPlayerCount.get(key).getValue();
            int loseCount = lossCountPerPlayerPerPlayerCount.get(key).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerPlayerPerPlayerCount.put(key, null);
                lossPercentagePerPlayerPerPlayerCount.put(key, null);
            } else {
                winPercentagePerPlayerPerPlayerCount.put(key, (100 * winCount) / nonZeroCount);
                lossPercentagePerPlayerPerPlayerCount.put(key, (100 * loseCount) / nonZeroCount);
            }

            BigDecimal bigWinChance = playerWinChancePerPlayerCount.get(key);
            int winChancePlayCount = chancePlaysPerPlayerCount.get(key).getValue();
            if (winChancePlayCount > 0 && bigWinChance != null) {
                int winChance = bigWinChance.multiply(new BigDecimal(100))
                        .divide(new BigDecimal(winChancePlayCount), 0, RoundingMode.HALF_UP)
                        .intValue();
                winChancePerPlayerPerPlayerCount.put(key, winChance);
            }
        }
        // Role percentages use the same divisor; roles seeded by addAddedRoles with zero plays
        // keep their zero entries.
        for (String role : playCountPerRole.getKeyList()) {
            int playCount = playCountPerRole.get(role).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerRole.get(role).getValue();
            int winCount = winCountPerRole.get(role).getValue();
            int loseCount = lossCountPerRole.get(role).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerRole.put(role, null);
                lossPercentagePerRole.put(role, null);
            } else {
                winPercentagePerRole.put(role, (100 * winCount) / nonZeroCount);
                lossPercentagePerRole.put(role, (100 * loseCount) / nonZeroCount);
            }
        }
        // Per role and player name, with the same divisor.
        for (String roleKey : playCountPerRolePerPlayer.getKeyList()) {
            int playCount = playCountPerRolePerPlayer.get(roleKey).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerRolePerPlayer.get(roleKey).getValue();
            int winCount = winCountPerRolePerPlayer.get(roleKey).getValue();
            int loseCount = lossCountPerRolePerPlayer.get(roleKey).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerRolePerPlayer.put(roleKey, null);
                lossPercentagePerRolePerPlayer.put(roleKey, null);
            } else {
                winPercentagePerRolePerPlayer.put(roleKey, (100 * winCount) / nonZeroCount);
                lossPercentagePerRolePerPlayer.put(roleKey, (100 * loseCount) / nonZeroCount);
            }
        }
    }
	
	// combines a player id and a player count into one map key
	private Long playerAndCountKey(Long playerId, int playerCount) {
		// Player 42 at 4 players gives 4204; keys stay distinct only while the count is from 0 to
		// 99.
		return playerId * 100L + playerCount;
	}
	
	private String roleAndPlayerKey(String roleKey, String playerName) {
		// Only the role is lower-cased and the player name is kept as written, so Spy and P1 give
		// spy-P1 and name case matters.
		return roleKey.toLowerCase() + "-" + playerName;
	}

	/**
	 * A null location list leaves any earlier id list in place.
	 */
	private void updateFilteredLocationIds() {
		if(locationsFilter != null) {
			locationIdsFilter = new ArrayList<>(locationsFilter.size());
			for (Location location : locationsFilter) {
				locationIdsFilter.add(location.getId());
			}
		}
	}
	
	/**
	 * A null player list leaves playerIdsFilter unchanged.
	 */
	private void updateFilteredPlayerIds() {
		if(playersFilter != null) {
			playerIdsFilter = new ArrayList<>(playersFilter.size());
			for (Player player : playersFilter) {
				playerIdsFilter.add(player.getId());
			}
		}
	}

	/**
	 * Registers every board listed on the games as a Board variable without PlayData or scores;
	 * with getLatest and a context, the game is reloaded first so current boards are read.
	 */
	public void addAddedBoards(boolean getLatest) {
		if(game != null || gameGroup != null) {
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				List<String> addedBoards = game.getAddedBoards();
				if(getLatest && game.getContext() != null) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedBoards = gameFull.getAddedBoards();
					}
				}

				for(String boardName : addedBoards) {
					String boardNameKey = boardName.toLowerCase();
					playDataBase.updateVariable(Variable.PlayVariableType.Board, boardNameKey, boardName, null, null, null, false, highestWins, false, null, null);
				}
			}
		}
	}

	/**
	 * Same for expansions, but games without a context are skipped entirely, ids that are empty or
	 * start with a minus sign are not looked up, and expansions that fail to load are skipped.
	 */
	public void addAddedExpansions(boolean getLatest) {
		if(game != null || gameGroup != null) {
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				Context context = game.getContext();
				if(context == null) {
					continue;
				}

				List<String> addedExpansionIds = game.getAddedExpansions();
				if(getLatest) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedExpansionIds = gameFull.getAddedExpansions();
					}
				}

				for(String expansionId : addedExpansionIds) {
					if(expansionId.length() == 0 || expansionId.charAt(0) == '-') {
						continue;
					}
					Game expansion = Game.getInstance(context, expansionId);
					if(expansion == null) {
						continue;
					}
					playDataBase.updateVariable(Variable.PlayVariableType.Expansion, expansion.getId(), expansion.getName(), null, null, null, false, highestWins, false, null, expansion.getBggId());
				}
			}
		}
	}

	/**
	 * Seeds every added role with a display name, an empty player set, zero counts and percentages
	 * and new scores, then registers its variable. loadStats calls it right after creating those
	 * maps; a later call resets these entries for each listed role, discarding the counts already
	 * gathered for it.
	 */
	public void addAddedRoles(boolean getLatest) {
		if(game != null || gameGroup != null) {
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				List<String> addedRoles = game.getAddedRoles();
				if(getLatest && game.getContext() != null) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedRoles = gameFull.getAddedRoles();
					}
				}

				for(String roleName : addedRoles) {
					String roleNameKey = roleName.toLowerCase();
					roleNamePerRoleKey.put(roleNameKey, roleName);
					playerNamesPerRoleKey.put(roleNameKey, new HashSet<String>());
					lossPercentagePerRole.put(roleNameKey, 0);
					winPercentagePerRole.put(roleNameKey, 0);
					lossCountPerRole.put(roleNameKey, 0);
					winCountPerRole.put(roleNameKey, 0);
					ignoredCountPerRole.put(roleNameKey, 0);
					playCountPerRole.put(roleNameKey, 0);
					bestScorePerRole.put(roleNameKey, new BGSScore());
					averageScorePerRole.put(roleNameKey, new BGSScore());
					playDataBase.updateVariable(Variable.PlayVariableType.Role, roleNameKey, roleName, null, null, null, false, highestWins, false, null, null);
				}
			}
		}
	}
	
	
	/**
	 * Counts anonymous score rows, not distinct players; getAnonymousPlayers gives the set.
	 */
	public int getAnonymousPlayerCount() {
		return anonymousPlayerCount;
	}
	
	
	public HashSet<Player> getAnonymousPlayers(Context context) {
		return getPlayersWithIds(context, anonymousPlayerIds);
	}
	
	public int getAverageDurationMin() {
		return averageDurationMins;
	}
	
	/**
	 * Player counts of 0 or less, or a call before loading, fall back to the overall average.
	 */
	public int getAverageDurationMinForPlayerCount(int playerCount) {
    	if(playerCount <= 0 || averageDurationPerPlayerCount == null) {
    		return getAverageDurationMin();
    	}
    	return averageDurationPerPlayerCount.get(playerCount).getValue();
    }
    
    public int getAverageDurationMinForPlayerCountMyAndUnknownCopy(int playerCount) {
    	if(playerCount <= 0) {
    		return getAverageDurationMinMyAndUnknownCopy();
    	}
    	return averageDurationPerPlayerCountMyAndUnknownCopy.get(playerCount).getValue();
    }
    

	public int getAverageDurationMinMyAndUnknownCopy() {
		return averageDurationMinsMyAndUnknownCopy;
	}
	
	public BGSScore getAverageLossMargin() {
		return averageLossMargin;
	}
	
	public BGSScore getAverageLossMarginForPlayer(Player player) {
		if(averageLossMarginPerPlayer == null) {
			return null;
		}
		return averageLossMarginPerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageLossMarginForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageLossMargin();
    	}
    	return averageLossMarginPerPlayerCount.get(playerCount);
    }
	
	/**
	 * Float mean of rounds, so 30 rounds over 3 plays give 10.0; 0 is returned when no play
	 * recorded rounds.
	 */
	public float getAverageNumberOfRoundsForPlayerCount(int playerCount) {
		if(playCountForNumberOfRounds == 0) {
			return 0 ;
		}
		if(playerCount == -1) {
			return (float) numberOfRounds / playCountForNumberOfRounds;
		} else {
			int playCountForPlayerCount = playCountForNumberOfRoundsPerPlayerCount.get(playerCount).getValue();
			if(playCountForPlayerCount == 0) {
				return 0;
			}
			return ((float) numberOfRoundsPerPlayerCount.get(playerCount).getValue()) / playCountForPlayerCount;
		}
	}
	
	public BGSScore getAverageScore() {
		return averageScore;
	}
	
	public BGSScore getAverageScoreForPlayer(Player player) {
		return averageScorePerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageScoreForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageScore();
    	}
    	return averageScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getAverageScoreForRole(String roleName) {
		return averageScorePerRole.get(roleName.toLowerCase());
	}
	
	public BGSScore getAverageScoreForRoleWithPlayerName(String roleName, String playerName) {
		return averageScorePerRolePerPlayer.get(roleAndPlayerKey(roleName, playerName));
	}
	
	/**
	 * Null when the player has no counted win/lose result in the chosen scope; -1 selects all
	 * player counts.
	 */
	public Integer getAverageWinChanceForPlayerAndPlayerCount(Player player, int playerCount, boolean modifyToHandleMissingDataPlayerCounts) {
		if(playerCount == -1) {
			return winChancePerPlayer.get(player.getId());
		}
		return winChancePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
	public BGSScore getAverageWinMargin() {
		return averageWinMargin;
	}
	
	public BGSScore getAverageWinMarginForPlayer(Player player) {
		if(averageWinMarginPerPlayer == null) {
			return null;
		}
		return averageWinMarginPerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageWinMarginForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageWinMargin();
    	}
    	return averageWinMarginPerPlayerCount.get(playerCount);
    }
	
	
	public BGSScore getAverageWinningScore() {
		return averageWinningScore;
	}
	
	public BGSScore getAverageWinningScoreForPlayer(Player player) {
		return averageWinningScorePerPlayer.get(player.getId());
	}
    public BGSScore getAverageWinningScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageWinningScore();
    	}
    	return averageWinningScorePerPlayerCount.get(playerCount);
    }
    

	public int getBasePlayCount() {
		return basePlayCount;
	}

	public int getBasePlayCountForPlayer(Player player) {
		if(basePlayCountPerPlayer == null) {
			return 0;
		}
	    return basePlayCountPerPlayer.get(player.getId()).getValue();
    }

	/**
	 * Base plays minus ignored and no-win/lose base plays, leaving the base plays that gave this
	 * player a win or loss.
	 */
	public int getBasePlayMinusIgnoredAndNoWinLoseCountForPlayer(Player player) {
		int ignoredAndNoWinLoseCount = baseIgnoredAndNoWinLoseCountPerPlayer == null ? 0 : baseIgnoredAndNoWinLoseCountPerPlayer.get(player.getId()).getValue();
		return getBasePlayCountForPlayer(player) - ignoredAndNoWinLoseCount;
	}

	public int getBaseWinCountForPlayer(Player player) {
	    return baseWinCountPerPlayer.get(player.getId()).getValue();
    }
    
	public BGSScore getBestLosingScore() {
		return bestLosingScore;
	}
	
	public BGSScore getBestLosingScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getBestLosingScore();
    	}
    	return bestLosingScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getBestScore() {
		return bestScore;
	}
	
	public BGSScore getBestScoreForPlayer(Player player) {
		if(bestScorePerPlayer == null) {
			return null;
		}
		return bestScorePerPlayer.get(player.getId());
	}
	
	public BGSScore getBestScoreForPlayerAndPlayerCount(Player player, int playerCount) {
		return bestScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getBestScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getBestScore();
    	}
    	return bestScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getBestScoreForRole(String roleName) {
		return bestScorePerRole.get(roleName.toLowerCase());
	}
	
	public BGSScore getBestScoreForRoleWithPlayerName(String roleName, String playerName) {
		return bestScorePerRolePerPlayer.get(roleAndPlayerKey(roleName, playerName));
	}

	/**
	 * Sorted with a locale-aware Collator rather than by raw character codes.
	 */
	public ArrayList<String> getBoards() {
		Collection<String> boardNames = boardNamePerBoardKey.values();
		final Collator collator = Collator.getInstance();
		ArrayList<String> sortedBoardNames = new ArrayList<>(boardNames);
		Collections.sort(sortedBoardNames, new Comparator<String>() {
			public int compare(String boardName1, String boardName2) {
				return collator.compare(boardName1, boardName2);
			}
		});
		return sortedBoardNames;
	}
	
	public int getBrokenTieCountForPlayer(Player player) {
		return brokenTieCountPerPlayer.get(player.getId()).getValue();
	}

	public int getCoopPlayCount() {
		return coopPlayCount;
	}

	public int getCoopWinLoseCountForPlayerCount(int playerCount) {

		if(playerCount == -1) {
			return getCoopWinLosePlayCount();
		}
		return coopWinLosePlayCountPerPlayerCount.get(playerCount).getValue();
	}

	public int getCoopWinLosePlayCount() {
		return coopWinLosePlayCount;
	}

	public int getCostCopyCount() {
		return purchaseCostCopyCount;
	}
	
	public String getCostCurrency() {
		// Null both when no copy had a currency and when copies disagree.
		if(AppUtils.isEmpty(purchaseCostCurrency) || purchaseCostCurrency.equals("MIX")) {
			return null;
		}
		return purchaseCostCurrency;
	}
	
	/**
	 * Uses the estimated minutes excluding other-copy plays; under 60 minutes gives null. Example:
	 * cost 60 over 600 minutes is 0.10000 per minute, times 60 gives 6.00000 per hour.
	 */
	public BigDecimal getCostPerHour() {
		if(purchaseCost == null) {
			return null;
		}
		int durationMin = getEstimatedTotalDurationMinWithTotalGameStats(this, true);
		if(durationMin < 60) {
			return null;
		}
		BigDecimal durationBD = new BigDecimal(durationMin);
		return purchaseCost.divide(durationBD, 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(60));
	}
	
	/**
	 * Divides by plays not made on another copy, previously played amounts included: 40 over 8
	 * plays gives 5.00000; null without a cost or without such plays.
	 */
	public BigDecimal getCostPerPlay() {
    	if(purchaseCost != null && playCount != 0) {
    		int playCountOwnCopy = playCount - playCountOtherCopy;
    		if(playCountOwnCopy <= 0) {
    			return null;
    		}
    		return purchaseCost.divide(new BigDecimal(playCountOwnCopy), 5, BigDecimal.ROUND_HALF_UP);
    	}
    	return null;
	}
	
	public int getCostPerPlayPlayCount() {
		return playCount - playCountOtherCopy;
	}
	
	/**
	 * Divides the cost by the player-plays from getCostPerPlayerBase; null when there are none.
	 */
	public BigDecimal getCostPerPlayer() {
    	if(purchaseCost != null && playerCounts != null) {
    		int costPerPlayerMinuteBase = getCostPerPlayerBase();
    		if(costPerPlayerMinuteBase == 0) {
    			return null;
    		}
    		return purchaseCost.divide(new BigDecimal(costPerPlayerMinuteBase), 5, BigDecimal.ROUND_HALF_UP);
    	}
    	return null;
	}
	
	/**
	 * Player-plays on my or an unknown copy: 3 plays at 2 players and 1 at 4 give 10.
	 */
	public int getCostPerPlayerBase() {
		int costPerPlayerMinuteBase = 0;
		for(Integer playerCount : playerCounts) {
			int countForPlayerCount = getPlayCountForPlayerCountMyAndUnknownCopy(playerCount);
			costPerPlayerMinuteBase += countForPlayerCount * playerCount;
		}
		return costPerPlayerMinuteBase;
	}
	
	/**
	 * Cost per player-hour from getCostPerPlayerMinuteBase; fewer than 60 player-minutes give
	 * null.
	 */
	public BigDecimal getCostPerPlayerHour() {
    	if(purchaseCost != null && playerCounts != null) {
    		int costPerPlayerMinuteBase = getCostPerPlayerMinuteBase();
    		if(costPerPlayerMinuteBase < 60) {
    			return null;
    		}
    		return purchaseCost.divide(new BigDecimal(costPerPlayerMinuteBase), 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(60));
    	}
    	return null;
	}

  /**
   * Recorded player-minutes off other copies, plus untimed plays off other copies estimated at the
   * best available average times the player count: 2 untimed 3-player plays averaging 40 minutes
   * add 240.
   */
  public int getCostPerPlayerMinuteBase() {
    int totalDurationMins = this.totalPlayerDurationMins - this.totalPlayerDurationMinsOtherCopy;
    for (Integer playerCount : playerCounts) {
      int plays = this.noDurationPlayCountsPerPlayerCount.get(playerCount).getValue() - this.noDurationPlayCountsPerPlayerCountOtherCopy.get(playerCount).getValue();
      int averageMinutesMy = this.getAverageDurationMinForPlayerCountMyAndUnknownCopy(playerCount);
      if (averageMinutesMy == 0) {
        averageMinutesMy = this.getAverageDurationMinMyAndUnknownCopy();
      }
      if (averageMinutesMy == 0) {
        averageMinutesMy = this.getDefaultAverageMinutes();
      }
      totalDurationMins += (plays * averageMinutesMy * playerCount);
    }
    return totalDurationMins;
  }

  public BigDecimal getCostTotal() {
    return this.purchaseCost;
  }

  public Date getCurrentWinStreakDateForPlayer(Player player) {
    return this.currentWinStreakDatePerPlayer.get(player.getId());
  }

  public int getCurrentWinStreakForPlayer(Player player) {
    return currentWinStreakSizePerPlayer.get(player.getId()).getValue();
  }

  public Streak getCurrentWinningStreak(Context context) {
    return getLongestStreak(context, this.currentWinStreakSizePerPlayer);
  }

  public Set<Integer> getDaysOfWeek() {
    return playCountPerDayOfWeek.keySet();
  }

  /**
   * Mid-point of the game's play-time range, else whichever bound is positive, else 30; a group
   * without a game gets 30. Example: 30 to 60 gives 45.
   */
  public int getDefaultAverageMinutes() {
    if (game == null) {
      return 30;
    } else if (game.getMinPlayTime() != null && game.getMinPlayTime() > 0) {
      if (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0) {
        return (game.getMaxPlayTime() + game.getMinPlayTime()) / 2;
      } else {
        return game.getMinPlayTime();
      }
    } else if (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0) {
      return game.getMaxPlayTime();
    } else {
      return 30;
    }
  }

  public Date getEndDate() {
    return endDate;
  }

  public int getEstimatedTotalDurationMin() {
    return this.getEstimatedTotalDurationMinWithTotalGameStats(this, false);
  }

  public int getEstimatedTotalDurationMinAsBase() {
    return getEstimatedTotalDurationMinAsBaseWithTotalGameStats(this);
  }

  /**
   * Recorded base minutes plus untimed base plays filled with averages from totalGameStats,
   * falling back from the per-count average to the overall one to the default. For a single game
   * flagged base, or flagged neither base nor expansion, unrecorded plays (playCount minus
   * realPlaysCount) are added at the overall average.
   */
  public int getEstimatedTotalDurationMinAsBaseWithTotalGameStats(BGSGameStats totalGameStats) {
    if (playerCounts == null) {
      return 0;
    }

    if (totalGameStats == null) {
      totalGameStats = this;
    }

    int estimatedTotalDurationAsBase = totalDurationMinsAsBase;

    for (Integer playerCount : playerCounts) {
      int noDurationPlays = this.noDurationPlayCountsPerPlayerCountAsBase.get(playerCount).getValue();
      int averageMinutes;
      // A player count of 0 uses the overall average directly.
      if (playerCount == 0) {
        averageMinutes = totalGameStats.getAverageDurationMin();
      } else {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCount(playerCount);
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getAverageDurationMin();
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDurationAsBase += noDurationPlays * averageMinutes;
    }


    if (game != null) {
      boolean calculateTemporary = false;
      // Temporary plays count for base games, and for games of unknown base status that are not expansions
      if (game.getBaseGame() != null && game.getBaseGame()) {
        calculateTemporary = true;
      } else if (game.getBaseGame() == null &&
              (game.getExpansion() == null || !game.getExpansion())) {
        calculateTemporary = true;
      }
      if (calculateTemporary) {
        int temporaryPlays = playCount - realPlaysCount;
        if (temporaryPlays > 0) {
          int averageDuration = totalGameStats.getAverageDurationMin();
          if (averageDuration == 0) {
            averageDuration = totalGameStats.getDefaultAverageMinutes();
          }
          estimatedTotalDurationAsBase += temporaryPlays * averageDuration;
        }
      }
    }

    return estimatedTotalDurationAsBase;
  }

  /**
   * Recorded minutes plus, per player count, untimed plays times the best available average, all
   * from this instance's own averages.
   */
  public int getEstimatedTotalDurationMinForPlayer(Player player) {
    int estimatedDurationMinutes = totalRecordedMinsPerPlayer.get(player.getId()).getValue();

    CounterHashMap<Integer, Counter> noDurationPlayCountPerPlayerCount =
            noDurationPlayCountPerPlayerCountPerPlayer.get(player.getId());

    if (noDurationPlayCountPerPlayerCount != null) {
      for (Integer playerCount : noDurationPlayCountPerPlayerCount.getKeyList()) {
        int averageDuration = getAverageDurationMinForPlayerCount(playerCount);
        if (averageDuration == 0) {
          averageDuration = getAverageDurationMin();
        }
        if (averageDuration == 0) {
          averageDuration = getDefaultAverageMinutes();
        }

        Counter counter = noDurationPlayCountPerPlayerCount.get(playerCount);
        estimatedDurationMinutes += counter.getValue() * averageDuration;
      }
    }

    return estimatedDurationMinutes;
  }

  /**
   * Recorded minutes plus estimates for untimed and unrecorded plays, with totalGameStats
   * supplying the averages, or this instance when null. With ignoreOtherCopy, other-copy minutes
   * and plays are removed and the my-and-unknown averages are used.
   */
  public int getEstimatedTotalDurationMinWithTotalGameStats(BGSGameStats totalGameStats, boolean ignoreOtherCopy) {
    if (playerCounts == null) {
      return 0;
    }

    if (totalGameStats == null) {
      totalGameStats = this;
    }

    int estimatedTotalDuration = totalDurationMins;
    if (ignoreOtherCopy) {
      estimatedTotalDuration -= this.totalDurationMinsOtherCopy;
    }

    for (Integer playerCount : playerCounts) {
      int noDurationPlays = this.noDurationPlayCountsPerPlayerCount.get(playerCount).getValue();
      if (ignoreOtherCopy) {
        noDurationPlays -= this.noDurationPlayCountsPerPlayerCountOtherCopy.get(playerCount).getValue();
      }
      int averageMinutes;
      if (ignoreOtherCopy) {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCountMyAndUnknownCopy(playerCount);
      } else {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCount(playerCount);
      }
      if (averageMinutes == 0) {
        if (ignoreOtherCopy) {
          averageMinutes = totalGameStats.getAverageDurationMinMyAndUnknownCopy();
        } else {
          averageMinutes = totalGameStats.getAverageDurationMin();
        }
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDuration += noDurationPlays * averageMinutes;
    }

    // Unrecorded plays are previously played amounts, filled with the overall average or the
    // default.
    int temporaryPlays = playCount - realPlaysCount;
    if (temporaryPlays > 0) {
      int averageDuration;
      if (ignoreOtherCopy) {
        averageDuration = totalGameStats.getAverageDurationMinMyAndUnknownCopy();
      } else {
        averageDuration = totalGameStats.getAverageDurationMin();
      }
      if (averageDuration == 0) {
        averageDuration = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDuration += temporaryPlays * averageDuration;
    }

    return estimatedTotalDuration;
  }

  public int getExpansionPlayCount() {
    return expansionPlayCount;
  }


  /**
   * Null when no player filter is set; ids come from the constructor or, after loading, from
   * active filterSettings.
   */
  public HashSet<Player> getFilteredPlayers(Context context) {
    if (this.playerIdsFilter == null) {
      return null;
    }
    HashSet<Player> players = new HashSet<>();
    players.addAll(getPlayersWithIds(context, this.playerIdsFilter));
    return players;
  }

  public Date getFirstPlayDate() {
    return firstPlayDate;
  }

  /**
   * For a group, the first game returned by getGames; null when the group has none.
   */
  public Game getGame(Context context) {
    if (game != null) {
      return game;
    } else if (gameGroup != null && !gameGroup.getGames(context).isEmpty()) {
      return gameGroup.getGames(context).get(0);
    }
    return this.game;
  }

  public GameGroup getGameGroup() {
    return gameGroup;
  }

  public BGSScore getHighestLossMargin() {
    return highestLossMargin;
  }

  public BGSScore getHighestLossMarginForPlayer(Player player) {
    if (highestLossMarginPerPlayer == null) {
      return null;
    }
    return highestLossMarginPerPlayer.get(player.getId());
  }

  public BGSScore getHighestLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return highestLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

  public BGSScore getHighestLossMarginForPlayerCount(int playerCount) {
    if (playerCount == -1) {
      return getHighestLossMargin();
    }
    return highestLossMarginPerPlayerCount.get(playerCount);
  }

  public BGSScore getHighestWinMargin() {
    return highestWinMargin;
  }

  public BGSScore getHighestWinMarginForPlayer(Player player) {
    if (highestWinMarginPerPlayer == null) {
      return null;
    }
    return highestWinMarginPerPlayer.get(player.getId());
  }

  public BGSScore getHighestWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return highestWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

  public BGSScore getHighestWinMarginForPlayerCount(int playerCount) {
    if (playerCount == -1) {
      return getHighestWinMargin();
    }
    return highestWinMarginPerPlayerCount.get(playerCount);
  }

  public boolean getHighestWins() {
    return highestWins;
  }

  public int getIgnoredCount() {
    return ignoredCount;
  }

  public int getIgnoredCountForPlayer(Player player) {
    if (ignoredCountPerPlayer == null) {
      return 0;
    }
    return ignoredCountPerPlayer.get(player.getId()).getValue();
  }

  public int getIgnoredCountForPlayerCount(int playerCount) {
    if (playerCount == -1) {
      return getIgnoredCount();
    }
    return ignoredCountPerPlayerCount.get(playerCount).getValue();
  }

  public int getIgnoredCountForRole(String role) {
    return ignoredCountPerRole.get(role.toLowerCase()).getValue();
  }

  public int getIgnoredCountForRoleWithPlayerName(String role, String player) {
    return ignoredCountPerRolePerPlayer.get(roleAndPlayerKey(role, player)).getValue();
  }

  public Date getLastPlayDate() {
    return lastPlayDate;
  }

  public int getLocationCount() {
    return locationIds.size();
  }

  public HashSet<Long> getLocationIds() {
    return locationIds;
  }

  /**
   * Loads each location from its id on every call.
   */
  public HashSet<Location> getLocations(Context context) {
    HashSet<Location> locations = new HashSet<>();
    for (Long locationId : locationIds) {
      locations.add(Location.getInstance(context, locationId));
    }
    return locations;
  }

  public Streak getLongestLosingStreak(Context context) {
    return getLongestStreak(context, this.losingStreakSizePerPlayer);
  }

  public Streak getLongestWinningStreak(Context context) {
    return getLongestStreak(context, this.winningStreakSizePerPlayer);
  }

  public Date getLosingStreakDateForPlayer(Player player) {
    return losingStreakDatePerPlayer.get(player.getId());
  }

  public int getLosingStreakForPlayer(Player player) {
    return losingStreakSizePerPlayer.get(player.getId()).getValue();
  }

  public int getLossCountForPlayer(Player player) {
    return lossCountPerPlayer.get(player.getId()).getValue();
  }

  public int getLossCountForPlayerAndPlayerCount(Player player, int playerCount) {
    return lossCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
  }

  public int getLossCountForRole(String role) {
    return lossCountPerRole.get(role.toLowerCase()).getValue();
  }

  public int getLossCountForRoleWithPlayerName(String role, String player) {
    return lossCountPerRolePerPlayer.get(roleAndPlayerKey(role, player)).getValue();
  }

  /**
   * Null when the player has no entry.
   */
  public Integer getLossPercentageForPlayer(Player player) {
    if (lossPercentagePerPlayer != null && lossPercentagePerPlayer.hasKey(player.getId())) {
      return lossPercentagePerPlayer.get(player.getId()).getValue();
    } else {
      return null;
    }
  }

  public Integer getLossPercentageForPlayerAndPlayerCount(Player player, int playerCount) {
    if (playerCount == -1) {
      return getLossPercentageForPlayer(player);
    }
    Long key = playerAndCountKey(player.getId(), playerCount);
    if (lossPercentagePerPlayerPerPlayerCount != null && lossPercentagePerPlayerPerPlayerCount.hasKey(key)) {
      return lossPercentagePerPlayerPerPlayerCount.get(key).getValue();
    } else {
      return null;
    }
  }

  public Integer getLossPercentageForRole(String role) {
    if (!lossPercentagePerRole.hasKey(role.toLowerCase())) {
      return null;
    }
    return lossPercentagePerRole.get(role.toLowerCase()).getValue();
  }

  public Integer getLossPercentageForRoleWithPlayerName(String role, String player) {
    String key = roleAndPlayerKey(role, player);
    if (!lossPercentagePerRolePerPlayer.hasKey(key)) {
      return null;
    }
    return lossPercentagePerRolePerPlayer.get(key).getValue();
  }

  public BGSScore getLowestLossMargin() {
    return lowestLossMargin;
  }

  public BGSScore getLowestLossMarginForPlayer(Player player) {
    if (lowestLossMarginPerPlayer == null) {
      return null;
    }
    return lowestLossMarginPerPlayer.get(player.getId());
  }

  public BGSScore getLowestLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return lowestLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

    public BGSScore getLowestLossMarginForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getLowestLossMargin();
        }

        return lowestLossMarginPerPlayerCount.get(playerCount);
    }

    public BGSScore getLowestWinMargin() {
        return lowestWinMargin;
    }

    public BGSScore getLowestWinMarginForPlayer(Player player) {
        if (lowestWinMarginPerPlayer == null) {
            return null;
        }

        return lowestWinMarginPerPlayer.get(player.getId());
    }

    public BGSScore getLowestWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
        return lowestWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
    }

    public BGSScore getLowestWinMarginForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getLowestWinMargin();
        }

        return lowestWinMarginPerPlayerCount.get(playerCount);
    }

    /**
     * Reloads the me player on each call instead of using the cache.
     */
    public Player getMe(Context context) {
        if (meId == null) {
            return null;
        }
        return Player.getInstance(context, meId);
    }

    public int getNamedPlayerCount() {
        return namedPlayerIds.size();
    }

    public HashSet<Long> getNamedPlayerIds() {
        return namedPlayerIds;
    }

    public HashSet<Player> getNamedPlayers(Context c) {
        return getPlayersWithIds(c, namedPlayerIds);
    }

    /**
     * -1 gives all distinct new players; other counts give those new at that player count, 0 when
     * none.
     */
    public int getNewPlayerCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return newPlayerIds.size();
        }
        HashSet<Long> ids = newPlayerIdsPerPlayerCount.get(playerCount);
        if (ids == null) {
            return 0;
        }

        return ids.size();
    }

    /**
     * Percentage of plays with a new player in which a new player won, rounded down: 2 of 8 gives
     * 25; null when there are no such plays.
     */
    public Integer getNewPlayerWinPercentageForPlayerCount(int playerCount) {
        if (playCountWithNewPlayer == 0) {
            return null;
        }
        if (playerCount == -1) {
            return newPlayerWins * 100 / playCountWithNewPlayer;
        }

        int playsWithNewPlayer = playCountWithNewPlayerPerPlayerCount.get(playerCount).getValue();
        if (playsWithNewPlayer == 0) {
            return null;
        }

        return newPlayerWinsPerPlayerCount.get(playerCount).getValue() * 100 / playsWithNewPlayer;
    }

    public HashSet<Player> getNewPlayers(Context c) {
        return getPlayersWithIds(c, newPlayerIds);
    }

    public int getNoWinnersCount() {
        return noWinsCount;
    }

    public int getNoWinnersCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getNoWinnersCount();
        }
        return noWinsCountPerPlayerCount.get(playerCount).getValue();
    }

    public int getNpcPlayerCount() {
        return npcPlayerIds.size();
    }

    public HashSet<Long> getNpcPlayerIds() {
        return npcPlayerIds;
    }

    public HashSet<Player> getNpcPlayers(Context c) {
        return getPlayersWithIds(c, npcPlayerIds);
    }

    public int getPlayBaseCountOnDate(String date) {
        return playBaseCountPerDate.get(date).getValue();
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * 0 for weekdays without plays.
     */
    public int getPlayCountForDayOfWeek(int dayOfWeek) {
        Integer count = playCountPerDayOfWeek.get(dayOfWeek);
        if (count == null) {
            return 0;
        }
        return count;
    }

    public int getPlayCountForLocation(Location location) {
        if (location == null) {
            return 0;
        }
        Integer locationPlayCount = playCountPerLocation.get(location.getId());
        if (locationPlayCount == null) {
            return 0;
        }
        return locationPlayCount;
    }

    public int getPlayCountForLocationId(Long locationId) {
        if (locationId == null) {
            return 0;
        }
        Integer locationPlayCount = playCountPerLocation.get(locationId);
        if (locationPlayCount == null) {
            return 0;
        }
        return locationPlayCount;
    }

    public int getPlayCountForPlayer(Player player) {
        if (playCountPerPlayer == null) {
            return 0;
        }

        return playCountPerPlayer.get(player.getId()).getValue();
    }

    public int getPlayCountForPlayerAndPlayerCount(Player player, int playerCount) {
        return playCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getPlayCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getPlayCount();
        }
        return playCountPerPlayerCount.get(playerCount).getValue();
    }

    /**
     * @param playerCount The given player count, or -1 for all player counts
     * @return The count of plays of the given player count that were not played on another
     *      person's copy.
     */
    public int getPlayCountForPlayerCountMyAndUnknownCopy(int playerCount) {
        if (playerCount == -1) {
            return playCount - playCountOtherCopy;
        }
        return playCountPerPlayerCount.get(playerCount).getValue()
                - playCountPerPlayerCountOtherCopy.get(playerCount).getValue();
    }

    public int getPlayCountForRole(String role) {
        return playCountPerRole.get(role.toLowerCase()).getValue();
    }

    public int getPlayCountForRoleWithPlayerName(String role, String playerName) {
        return playCountPerRolePerPlayer.get(roleAndPlayerKey(role, playerName)).getValue();
    }

    public int getPlayCountOnDate(String date) {
        return playCountPerDate.get(date).getValue();
    }

    /**
     * Walks each day from startDate to endDate inclusive and returns only days with plays; both
     * dates must be non-null.
     */
    public HashMap<String, Integer> getPlayCountPerDate(Date startDate, Date endDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        HashMap<String, Integer> playCountMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        while (!calendar.getTime().after(endDate)) {
            String dateKey = sdf.format(calendar.getTime());
            Counter counter = playCountPerDate.get(dateKey);
            if (counter.getValue() != 0) {
                playCountMap.put(dateKey, counter.getValue());
            }
            calendar.add(Calendar.DATE, 1);
        }
        return playCountMap;
    }

    public PlayDataBase getPlayDataBase() {
        return playDataBase;
    }

    /**
     * @return The dates on which plays occurred.
     */
    public List<String> getPlayDates() {
        return playCountPerDate.getKeyList();
    }

    public HashMap<Long, HashSet<String>> getPlayDatesPerPlayer() {
        return playDatesPerPlayer;
    }

    /**
     * @return The play ids up to the play count, or an empty list if there are none.
     */
    public ArrayList<Long> getPlayIdsUpToPlayCount() {
        return playIdsUpToPlayCount == null ? new ArrayList<Long>() : playIdsUpToPlayCount;
    }

    /**
     * Previously played amounts sit in playCount but are never ignored, so they count here.
     */
    public int getPlayMinusIgnoredCount() {
        return playCount - ignoredCount;
    }

    public int getPlayMinusIgnoredCountForPlayer(Player player) {
        return getPlayCountForPlayer(player) - getIgnoredCountForPlayer(player);
    }

    public int getPlayMinusIgnoredCountForRole(String role) {
        return getPlayCountForRole(role) - getIgnoredCountForRole(role);
    }

    public int getPlayMinusIgnoredCountForRoleWithPlayerName(String role, String playerName) {
        return getPlayCountForRoleWithPlayerName(role, playerName) - getIgnoredCountForRoleWithPlayerName(role, playerName);
    }

    /**
     * @return The uuids of the plays with score sheets, or an empty list if there are none.
     */
    public ArrayList<String> getPlayUuidsWithScoreSheets() {
        return playUuidsWithScoresSheets == null ? new ArrayList<String>() : playUuidsWithScoresSheets;
    }

    public int getPlayedCopyMineCount() {
        return playCountMyCopy;
    }

    public int getPlayedCopyOtherCount() {
        return playCountOtherCopy;
    }

    public int getPlayedCopyUnknownCount() {
        return playCountUnknownCopy;
    }

    public int getPlayerCount() {
        return playerIds.size();
    }

    public HashSet<Integer> getPlayerCounts() {
        return playerCounts;
    }

    /**
     * Player counts whose best score is not empty, meaning some score was recorded at that count.
     */
    public HashSet<Integer> getPlayerCountsWithScores() {
        HashSet<Integer> playerCount = new HashSet<>();
        for (Integer i : playerCounts) {
            if (!bestScorePerPlayerCount.get(i).isNull()) {
                playerCount.add(i);
            }
        }

        return playerCount;
    }

    public ArrayList<Long> getPlayerIdsWithMostWins() {
        return getPlayerIdsWithMost(winCountPerPlayer, 0);
    }

    /**
     * Players with a role average come first in reversed value order; players without one follow
     * in set order.
     */
    public ArrayList<String> getPlayerNamesForRoleOrderedByAverageScore(Context c, String role) {
        ScoreHashMap<Long, BGSScore> playerAverageScores = new ScoreHashMap<>(new SharedKeyList<Long>());

        ArrayList<Long> playersWithoutAverageScore = new ArrayList<>();
        for (Player player : getPlayers(c)) {
            BGSScore averageScore = getAverageScoreForRoleWithPlayerName(role, player.getName());
            if (averageScore != null) {
                playerAverageScores.put(player.getId(), averageScore);
            } else {
                playersWithoutAverageScore.add(player.getId());
            }
        }

        ArrayList<Long> playersOrderedByAverageScore = playerAverageScores.getKeysOrderedByValues();
        Collections.reverse(playersOrderedByAverageScore);
        playersOrderedByAverageScore.addAll(playersWithoutAverageScore);

        ArrayList<String> playerNames = getPlayerNamesWithIds(c, playersOrderedByAverageScore);

        return playerNames;
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByBestScore(Context c, String role) {
        ScoreHashMap<Long, BGSScore> playerBestScores = new ScoreHashMap<>(new SharedKeyList<Long>());

        ArrayList<Long> playersWithoutBestScore = new ArrayList<>();
        for (Player player : getPlayers(c)) {
            BGSScore bestScore = getBestScoreForRoleWithPlayerName(role, player.getName());
            if (bestScore != null) {
                playerBestScores.put(player.getId(), bestScore);
            } else {
                playersWithoutBestScore.add(player.getId());
            }
        }

        ArrayList<Long> playersOrderedByBestScore = playerBestScores.getKeysOrderedByValues();
        Collections.reverse(playersOrderedByBestScore);
        playersOrderedByBestScore.addAll(playersWithoutBestScore);

        ArrayList<String> playerNames = getPlayerNamesWithIds(c, playersOrderedByBestScore);

        return playerNames;
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByLossCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, lossCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByPlayCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, playCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByWinCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, winCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByWinPercentage(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, winPercentagePerRolePerPlayer);
    }

    public HashMap<String, HashSet<String>> getPlayerNamesPerRoleKey() {
        return playerNamesPerRoleKey;
    }

    public HashSet<Player> getPlayers(Context c) {
        return getPlayersWithIds(c, playerIds);
    }

    /**
     * Players without an average, anonymous ones among them, are appended after the ranked ones.
     */
    public ArrayList<Player> getPlayersOrderedByAverageScore(Context c) {
        ArrayList<Long> playerIdList = averageScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByBestScore(Context c) {
        ArrayList<Long> playerIdList = bestScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByLossCount(Context c) {
        // We add the players with 0 loss counts to the list, otherwise they would not show up
        HashMap<Long, Counter> lossCountPerPlayerId = lossCountPerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!lossCountPerPlayerId.containsKey(id)) {
                lossCountPerPlayerId.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> lossCountPerPlayersOrdered = AppUtils.sortByValue(lossCountPerPlayerId);
        ArrayList<Long> playerIdList = new ArrayList<>(lossCountPerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    /**
     * Locale-aware order by player name.
     */
    public ArrayList<Player> getPlayersOrderedByName(Context c) {
        HashSet<Player> players = getPlayersWithIds(c, playerIds);
        ArrayList<Player> orderedPlayers = new ArrayList<>(players);
        final Collator collator = Collator.getInstance();
        Collections.sort(orderedPlayers, new Comparator<Player>() {
            public int compare(Player p1, Player p2) {
                return collator.compare(p1.getName(), p2.getName());
            }
        });

        return orderedPlayers;
    }

    /**
     * Only players present in the play-count map appear.
     */
    public ArrayList<Player> getPlayersOrderedByPlayCount(Context c) {
        ArrayList<Long> playerIdList = playCountPerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByTotalScore(Context c) {
        ArrayList<Long> playerIdList = totalScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByWinCount(Context c) {
        // We add the players with 0 win counts to the list, otherwise they would not show up
        HashMap<Long, Counter> winCountPerPlayerId = winCountPerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!winCountPerPlayerId.containsKey(id)) {
                winCountPerPlayerId.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> winCountPerPlayersOrdered = AppUtils.sortByValue(winCountPerPlayerId);
        ArrayList<Long> playerIdList = new ArrayList<>(winCountPerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByWinPercentage(Context c) {
        // We add the players with 0 win percentages to the list, otherwise they would not show up
        HashMap<Long, Counter> winPercentagePerPlayerId = winPercentagePerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!winPercentagePerPlayerId.containsKey(id)) {
                winPercentagePerPlayerId.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> winPercentagePerPlayersOrdered = AppUtils.sortByValue(winPercentagePerPlayerId);
        ArrayList<Long> playerIdList = new ArrayList<>(winPercentagePerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentage(Context c) {
        return getPlayersWithMost(c, lossPercentagePerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentageWeighted(Context c) {
        return getPlayersWithMost(c, lossPercentagePerPlayer, getMinimumNumberOfPlaysToCount());
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentageWeightedForPlayerCount(Context c, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithHighestLossPercentageWeighted(c);
        }
        return getPlayersWithMostForPlayerCount(c, lossPercentagePerPlayerPerPlayerCount, getMinimumNumberOfPlaysToCount(), playerCount);
    }

    /**
     * Two background steps: the worker loads the game, then onPostExecute on the main thread hands
     * it to setGameOrGameGroup, which starts the statistics task. If the game cannot be loaded,
     * setGameOrGameGroup returns at once and no callback is ever made.
     */
    public void setGameId(final Context context, final Long gameId) {
        new AsyncTask<Game, Void, Void>() {

            private Game game;

            @Override
            protected Void doInBackground(Game... arg) {
                game = Game.getInstance(context, gameId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setGameOrGameGroup(game);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Assigning a game does not clear gameGroup, and loadStats prefers game, so once a game is set
     * it decides which plays are counted.
     */
    public void setGameOrGameGroup(GameStatsArgument argument) {
        boolean isGame = argument instanceof Game, isGameGroup = argument instanceof GameGroup;
        if (!isGame && !isGameGroup) {
            return;
        }
        if (isGame) {
            game = (Game) argument;
        } else {
            gameGroup = (GameGroup) argument;
        }
        // Runs on the shared thread pool, so loads of different instances can overlap.
        new AsyncTask<GameStatsArgument, Void, Void>() {
            @Override
            protected Void doInBackground(GameStatsArgument... arg) {
                collectOwnStatistics(arg[0] instanceof GameGroup);
                return null;
            }

            // Runs on the main thread after loadStats returns; the flag is set before any listener
            // runs, so a listener calling statsLoaded sees true.
            @Override
            protected void onPostExecute(Void result) {
                statsLoaded = true;
                callback.gameStatsLoaded(BGSGameStats.this);
                for (GameStatsCallback callback : extraCallbacks) {
                    callback.gameStatsLoaded(BGSGameStats.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, argument);
    }

    /**
     * The group flag is not used; loadStats works out the game or group from the fields.
     */
    private void collectOwnStatistics(boolean forGameGroup) {
        loadStats();
    }

    // Getters & Setters

    public void getStatsWhenLoaded(GameStatsCallback callback) {
        // Listeners added after loading are called at once on the caller's thread; earlier ones
        // are queued. Calling from the main thread, where the flag is set, keeps a listener from
        // missing the notification between the check and the add.
        if (statsLoaded()) {
            callback.gameStatsLoaded(this);
        } else {
            // called once loading has finished
            extraCallbacks.add(callback);
        }
    }

    /**
     * Start-player scores that won a win/lose play over start-player scores in non-ignored plays:
     * 3 of 12 gives 25. Null when there are none overall or, for a given count, none at that
     * count.
     */
    public Integer getStartPlayerWinPercentageForPlayerCount(int playerCount) {
        int numberOfStartPlayerGames = playCountWithStartPlayer;
        if (numberOfStartPlayerGames == 0) {
            return null; // otherwise we'd get a divide by zero exception
        }
        Integer percentage;
        if (playerCount == -1) {
            percentage = startPlayerWins * 100 / playCountWithStartPlayer;
        } else {
            int numberOfStartPlayerGamesForPlayerCount =
                    playCountWithStartPlayerPerPlayerCount.get(playerCount).getValue();
            if (numberOfStartPlayerGamesForPlayerCount == 0) {
                percentage = null; // otherwise we'd get a divide by zero exception
            } else {
                int numberOfStartPlayerWinsForPlayerCount =
                        startPlayerWinsPerPlayerCount.get(playerCount).getValue();
                percentage = numberOfStartPlayerWinsForPlayerCount * 100 /
                        numberOfStartPlayerGamesForPlayerCount;
            }
        }
        return percentage;
    }

    public boolean statsLoaded() {
        return statsLoaded;
    }

    public boolean isNewForMe() {
        return newForMe;
    }

    public boolean played() {
        return played;
    }
    
    public int getTotalDurationMin() {
        return totalDurationMins;
    }

    public int getTotalDurationMinsAsBase() {
        return totalDurationMinsAsBase;
    }

    public BGSScore getWorstScore() {
        return worstScore;
    }

    public int getRealPlaysCount() {
        return realPlaysCount;
    }

    public int getPlaysWithScoresCount() {
        return playsWithScoresCount;
    }

    public int getRecordedTotalDurationMinForPlayer(Player player) {
        return totalRecordedMinsPerPlayer.get(player.getId()).getValue();
    }

    public BGSScore getTotalScoreForPlayer(Player player) {
        return totalScorePerPlayer.get(player.getId());
    }

    public BGSScore getWorstScoreForPlayer(Player player) {
        return worstScorePerPlayer.get(player.getId());
    }

    public BGSScore getWorstScoreForPlayerAndPlayerCount(Player player, int playerCount) {
        return worstScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
    }

    public BGSScore getWorstWinningScore() {
        return worstWinningScore;
    }

    public BGSScore getWorstScoreForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getWorstScore();
        }
        return worstScorePerPlayerCount.get(playerCount);
    }

    public BGSScore getWorstWinningScoreForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getWorstWinningScore();
        }
        return worstWinningScorePerPlayerCount.get(playerCount);
    }

    public ArrayList<Player> getPlayersWithMostWins(Context context) {
        return getPlayersWithMost(context, winCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithHighestWinPercentage(Context context) {
        return getPlayersWithMost(context, winPercentagePerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithHighestWinPercentageWeighted(Context context) {
        int minimumPlays = getMinimumNumberOfPlaysToCount();
        return getPlayersWithMost(context, winPercentagePerPlayer,
                minimumPlays);
    }

    public ArrayList<Player> getPlayersWithHighestWinPercentageWeightedForPlayerCount(Context context, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithHighestWinPercentageWeighted(context);
        }
        int minimumPlays = getMinimumNumberOfPlaysToCount();
        return getPlayersWithMostForPlayerCount(context, winPercentagePerPlayerPerPlayerCount,
                minimumPlays, playerCount);
    }

    public ArrayList<Player> getPlayersWithMostLosses(Context context) {
        return getPlayersWithMost(context, lossCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostTies(Context context) {
        return getPlayersWithMost(context, tieCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostTiesForPlayerCount(Context context, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithMostTies(context);
        }
        return getPlayersWithMostForPlayerCount(context, tieCountPerPlayerPerPlayerCount,
                0, playerCount);
    }

    public ArrayList<Player> getPlayersWithMostSameScores(Context context) {
        return getPlayersWithMost(context, sameScoreCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostBrokenTies(Context context) {
        return getPlayersWithMost(context, brokenTieCountPerPlayer, 0);
    }

    public int getPlaysWithSameScoreSettingCount() {
        return playsWithSameScoreSettingCount;
    }

    public int getWinCountForPlayer(Player player) {
        return winCountPerPlayer.get(player.getId()).getValue();
    }

    public int getWinCountForPlayerAndPlayerCount(Player player, int playerCount) {
        return winCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getWinningStreakForPlayer(Player player) {
        return winningStreakSizePerPlayer.get(player.getId()).getValue();
    }

    public Date getWinningStreakDateForPlayer(Player player) {
        return winningStreakDatePerPlayer.get(player.getId());
    }

    public Integer getWinPercentageForPlayer(Player player) {
        if (winPercentagePerPlayer == null || !winPercentagePerPlayer.hasKey(player.getId())) {
            return null;
        }
        return winPercentagePerPlayer.get(player.getId()).getValue();
    }

    public Integer getWinPercentageForPlayerAndPlayerCount(Player player, int playerCount) {
        if (playerCount == -1) {
            return getWinPercentageForPlayer(player);
        }
        Long hashKey = playerAndCountKey(player.getId(), playerCount);
        if (winPercentagePerPlayerPerPlayerCount == null || !winPercentagePerPlayerPerPlayerCount.hasKey(hashKey)) {
            return null;
        }
        return winPercentagePerPlayerPerPlayerCount.get(hashKey).getValue();
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getTieCountForPlayer(Player player) {
        return tieCountPerPlayer.get(player.getId()).getValue();
    }

    public int getTieCountForPlayerAndPlayerCount(Player player, int playerCount) {
        if (playerCount == -1) {
            return getTieCountForPlayer(player);
        }
        return tieCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getSameScoreCountForPlayer(Player player) {
        return sameScoreCountPerPlayer.get(player.getId()).getValue();
    }

    public int playedCopyMineCount() {
        return playCountMyCopy;
    }

    public int playedCopyOtherCount() {
        return playCountOtherCopy;
    }

    public int playedCopyUnknownCount() {
        return playCountUnknownCopy;
    }

    public int getWinCountForRole(String role) {
        return winCountPerRole.get(role.toLowerCase()).getValue();
    }

    public Integer getWinPercentageForRole(String role) {
        if (winPercentagePerRole == null || !winPercentagePerRole.hasKey(role)) {
            return null;
        }
        return winPercentagePerRole.get(role.toLowerCase()).getValue();
    }

    public int getWinCountForRoleWithPlayerName(String role, String playerName) {
        return winCountPerRolePerPlayer.get(roleAndPlayerKey(role, playerName)).getValue();
    }

    public Integer getWinPercentageForRoleWithPlayerName(String role, String playerName) {
        String key = roleAndPlayerKey(role, playerName);
        if (winPercentagePerRolePerPlayer == null || !winPercentagePerRolePerPlayer.hasKey(key)) {
            return null;
        }
        return winPercentagePerRolePerPlayer.get(key).getValue();
    }

    public HashMap<String, String> getRoleNamePerRoleKey() {
        return roleNamePerRoleKey;
    }

    public HashMap<String, HashSet<String>> getRoleKeysPerPlayerName() {
        return roleKeysPerPlayerName;
    }

    // Get ordered rolekeys

    public ArrayList<String> rolesFromRoleKeys(List<String> roleKeys) {
        ArrayList<String> roleNames = new ArrayList<>();
        for (String roleKey : roleKeys) {
            roleNames.add(roleNamePerRoleKey.get(roleKey));
        }
        return roleNames;
    }

    public ArrayList<String> getRoleKeysOrderedByName() {
        ArrayList<String> roleKeys = new ArrayList<>(roleNamePerRoleKey.keySet());
        final Collator collator = Collator.getInstance();
        Collections.sort(roleKeys, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return AppUtils.naturalOrderingCompare(s1, s2, collator, false);
            }
        });
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByPlayCount(Context context) {
        ArrayList<String> roleKeys = playCountPerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        return roleKeys;
    }

    /**
     * Roles known from plays or from added roles but without wins get a zero counter so they still
     * appear.
     */
    public ArrayList<String> getRoleKeysOrderedByWinCount(Context context) {
        HashMap<String, Counter> allRoleWinCountsPerRoleKey = winCountPerRole.toHashMap();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleWinCountsPerRoleKey.containsKey(roleKey)) {
                allRoleWinCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleWinCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByWinPercentage(Context context) {
        HashMap<String, Counter> allRoleWinCountsPerRoleKey = winPercentagePerRole.toHashMap();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleWinCountsPerRoleKey.containsKey(roleKey)) {
                allRoleWinCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleWinCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByLossCount(Context context) {
        HashMap<String, Counter> allRoleLossCountsPerRoleKey = lossCountPerRole.toHashMap();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleLossCountsPerRoleKey.containsKey(roleKey)) {
                allRoleLossCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleLossCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    /**
     * Roles without a best score are appended after the ranked ones.
     */
    public ArrayList<String> getRoleKeysOrderedByBestScore(Context context) {
        ArrayList<String> roleKeys = bestScorePerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!roleKeys.contains(roleKey)) {
                roleKeys.add(roleKey);
            }
        }
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByAverageScore(Context context) {
        ArrayList<String> roleKeys = averageScorePerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!roleKeys.contains(roleKey)) {
                roleKeys.add(roleKey);
            }
        }
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByPlayCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, playCountPerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByWinCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, winCountPerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByWinPercentage(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, winPercentagePerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByLossCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, lossCountPerRolePerPlayer);
    }

    /**
     * Ranks the role keys by this player's best score in each; keys without one are appended in
     * set order.
     */
    public ArrayList<String> getRoleKeysForPlayerNameOrderedByBestScore(Context context, String name) {
        ScoreHashMap<String, BGSScore> bestScorePerRoleKeyForPlayerName =
                new ScoreHashMap<>(new SharedKeyList<String>());
        ArrayList<String> roleKeysWithoutScore = new ArrayList<>();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            BGSScore bestScore = getBestScoreForRoleWithPlayerName(roleKey, name);
            if (bestScore != null) {
                bestScorePerRoleKeyForPlayerName.put(roleKey.toLowerCase(), bestScore);
            } else {
                roleKeysWithoutScore.add(roleKey.toLowerCase());
            }
        }
        ArrayList<String> roleKeysWithBestScoresOrdered =
                bestScorePerRoleKeyForPlayerName.getKeysOrderedByValues();
        Collections.reverse(roleKeysWithBestScoresOrdered);
        roleKeysWithBestScoresOrdered.addAll(roleKeysWithoutScore);
        return roleKeysWithBestScoresOrdered;
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByAverageScore(Context context, String name) {
        ScoreHashMap<String, BGSScore> averageScorePerRoleKeyForPlayerName =
                new ScoreHashMap<>(new SharedKeyList<String>());
        ArrayList<String> roleKeysWithoutScore = new ArrayList<>();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            BGSScore averageScore = getAverageScoreForRoleWithPlayerName(roleKey, name);
            if (averageScore != null) {
                averageScorePerRoleKeyForPlayerName.put(roleKey.toLowerCase(), averageScore);
            } else {
                roleKeysWithoutScore.add(roleKey.toLowerCase());
            }
        }
        ArrayList<String> roleKeysWithBestScoresOrdered =
                averageScorePerRoleKeyForPlayerName.getKeysOrderedByValues();
        Collections.reverse(roleKeysWithBestScoresOrdered);
        roleKeysWithBestScoresOrdered.addAll(roleKeysWithoutScore);
        return roleKeysWithBestScoresOrdered;
    }
}
