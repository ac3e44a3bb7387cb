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

/**
 * Holds the filters for one game or game group and the statistics computed from them. Because it
 * is Serializable, every field it holds must also be serializable. The callback field is an
 * interface type, so writing out an instance whose callback is not Serializable throws
 * NotSerializableException. The Context passed to the first constructor is never stored.
 */
public class BGSGameStats implements Serializable {
    /**
     * Public marker string for the case where no variant is selected. Compare against this
     * constant rather than retyping the text.
     */
    public static final String VARIANT_NONE = "*NONE SELECTED*";
    /**
     * An instance field rather than static, so each serialized object carries its own copy of the
     * value.
     */
    private final int DEFAULT_AVERAGE_MIN = 30;

    /**
     * Receives this same instance once loading finishes, so a listener can keep one reference for
     * both the request and the result.
     */
    public interface GameStatsCallback {
        void gameStatsLoaded(BGSGameStats stats);
    }
    private Game game;
    private GameGroup gameGroup;
    private Long meId;
    /**
     * playersFilter and playerIdsFilter are set as a pair: every constructor that assigns the
     * first also calls updateFilteredPlayerIds. Both stay null when no player filter is given.
     */
    private ArrayList<Player> playersFilter = null;
    private ArrayList<Long> playerIdsFilter = null;
    private boolean exactPlayers = false;
    private boolean needAllPlayers = false;
    /**
     * Same pairing for locations, kept in step by updateFilteredLocationIds.
     */
    private ArrayList<Location> locationsFilter = null;
    private ArrayList<Long> locationIdsFilter = null;
    private ArrayList<Integer> playerCountsFilter = null;
    private List<List<Long>> positiveTagIdsList = null;
    private List<List<Long>> negativeTagIdsList = null;
    private Date startDate = null;
    private Date endDate = null;
    private List<String> excludedPlayUuids;
    private Integer lastPlayFromCount;
    private boolean ignoreOtherCopies;
    private SelectableSet selectedBoards;
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBaseGames;
    private String selectedRole;

    /**
     * Created eagerly, unlike the result maps below, so it is never null even before loading.
     */
    private HashMap<Long, Player> playerPerId = new HashMap<>();
    private boolean statsLoaded = false;
    private FilterSettings filterSettings;
    /**
     * Created empty. The single callback is always set by the constructor, and any further
     * listeners go in this list.
     */
    private ArrayList<GameStatsCallback> extraCallbacks = new ArrayList<>();
    private PlayDataBase playDataBase = new PlayDataBase();
    private GameStatsCallback callback;

    /**
     * None of the result fields below are assigned by any constructor. Until they are filled in,
     * they hold Java defaults: null for objects, 0 for numbers and false for booleans. Read them
     * only when statsLoaded is true.
     */
    private int anonymousPlayerCount;
    private HashSet<Long> anonymousPlayerIds;
    private int averageDurationMins;
    private int averageDurationMinsMyAndUnknownCopy;
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCount;
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCountMyAndUnknownCopy;
    private BGSScore averageLossMargin;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayerPerPlayerCount;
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
    private BGSScore averageWinningScore;
    private ScoreHashMap<Long, BGSScore> averageWinningScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageWinningScorePerPlayerCount;
    private int baseCoopPlayCount;
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayer;
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount;
    private int basePlayCount;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayer;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayerPerTeamCount;
    private CounterHashMap<Long, Counter> baseWinCountPerPlayer;
    private BGSScore bestLosingScore;
    private ScoreHashMap<Integer, BGSScore> bestLosingScorePerPlayerCount;
    private BGSScore bestScore;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> bestScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayerPerPlayerCount;
    private ScoreHashMap<String, BGSScore> bestScorePerRole;
    private ScoreHashMap<String, BGSScore> bestScorePerRolePerPlayer;
    private HashMap<String, String> boardNamePerBoardKey;
    private CounterHashMap<Long, Counter> brokenTieCountPerPlayer;
    private int coopIgnoredCount;
    private int coopPlayCount;
    private int coopWinLosePlayCount;
    private CounterHashMap<Integer, Counter> coopWinLosePlayCountPerPlayerCount;
    private StatsHashMap<Long, Date> currentWinStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> currentWinStreakSizePerPlayer;
    private int expansionPlayCount;
    private Date firstPlayDate;
    private BGSScore highestLossMargin;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayerPerPlayerCount;
    private BGSScore highestWinMargin;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayerPerPlayerCount;
    private boolean highestWins;
    private int ignoredCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayer;
    private CounterHashMap<Integer, Counter> ignoredCountPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerTeamCount;
    private CounterHashMap<String, Counter> ignoredCountPerRole;
    private CounterHashMap<String, Counter> ignoredCountPerRolePerPlayer;
    private Date lastPlayDate;
    private HashSet<Long> locationIds;
    private StatsHashMap<Long, Date> losingStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> losingStreakSizePerPlayer;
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
    private boolean newForMe;
    private HashSet<Long> newPlayerIds;
    private HashMap<Integer, HashSet<Long>> newPlayerIdsPerPlayerCount;
    private int newPlayerWins;
    private CounterHashMap<Integer, Counter> newPlayerWinsPerPlayerCount;
    private HashMap<Long, CounterHashMap<Integer, Counter>> noDurationPlayCountPerPlayerCountPerPlayer;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCount;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountAsBase;
    private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountOtherCopy;
    private int noWinsCount;
    private CounterHashMap<Integer, Counter> noWinsCountPerPlayerCount;
    private HashSet<Long> npcPlayerIds;
    private int numberOfRounds;
    private CounterHashMap<Integer, Counter> numberOfRoundsPerPlayerCount;
    private CounterHashMap<String, Counter> playBaseCountPerDate;
    private int playCount;
    private int playCountForNumberOfRounds;
    private CounterHashMap<Integer, Counter> playCountForNumberOfRoundsPerPlayerCount;
    private int playCountMyCopy;
    private int playCountOtherCopy;
    private CounterHashMap<String, Counter> playCountPerDate;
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
    private int playCountWithNewPlayer;
    private CounterHashMap<Integer, Counter> playCountWithNewPlayerPerPlayerCount;
    private int playCountWithStartPlayer;
    private CounterHashMap<Integer, Counter> playCountWithStartPlayerPerPlayerCount;
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    private ArrayList<Long> playIdsUpToPlayCount;
    private ArrayList<String> playUuidsWithScoresSheets;
    private boolean played;
    private HashSet<Integer> playerCounts;
    private HashSet<Long> playerIds;
    private HashMap<String, HashSet<String>> playerNamesPerRoleKey;
    private int playsWithSameScoreSettingCount;
    private int playsWithScoresCount;
    private BigDecimal purchaseCost;
    private int purchaseCostCopyCount;
    private String purchaseCostCurrency;
    private int realPlaysCount;
    private HashMap<String, HashSet<String>> roleKeysPerPlayerName;
    private HashMap<String, String> roleNamePerRoleKey;
    private CounterHashMap<Long, Counter> sameScoreCountPerPlayer;
    private int startPlayerWins;
    private CounterHashMap<Integer, Counter> startPlayerWinsPerPlayerCount;
    private HashSet<Integer> teamCounts;
    private CounterHashMap<Long, Counter> tieCountPerPlayer;
    private CounterHashMap<Long, Counter> tieCountPerPlayerPerPlayerCount;
    private int totalDurationMins;
    private int totalDurationMinsAsBase;
    private int totalDurationMinsOtherCopy;
    private int totalPlayerDurationMins;
    private int totalPlayerDurationMinsOtherCopy;
    private CounterHashMap<Long, Counter> totalRecordedMinsPerPlayer;
    private ScoreHashMap<Long, BGSScore> totalScorePerPlayer;
    private HashMap<Long, Integer> winChancePerPlayer;
    private HashMap<Long, Integer> winChancePerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> winCountPerPlayer;
    private CounterHashMap<Long, Counter> winCountPerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winCountPerRole;
    private CounterHashMap<String, Counter> winCountPerRolePerPlayer;
    private CounterHashMap<Long, Counter> winPercentagePerPlayer;
    private CounterHashMap<Long, Counter> winPercentagePerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winPercentagePerRole;
    private CounterHashMap<String, Counter> winPercentagePerRolePerPlayer;
    private StatsHashMap<Long, Date> winningStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> winningStreakSizePerPlayer;
    private BGSScore worstScore;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> worstScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayerPerPlayerCount;
    private BGSScore worstWinningScore;
    private ScoreHashMap<Integer, BGSScore> worstWinningScorePerPlayerCount;

    /**
     * The only constructor that takes a game id and a Context instead of a Game. It sets no
     * filters at all.
     */
    public BGSGameStats(Context context, Long gameId, GameStatsCallback callback) {
        this.callback = callback;
        setGameId(context, gameId);
    }

    /**
     * Fixed-group form. Both exactPlayers and needAllPlayers are forced to true. No location,
     * player-count or date filter is set, and filterSettings stays null.
     */
    public BGSGameStats(Game game, ArrayList<Player> playersFilter, GameStatsCallback callback) {
        this.callback = callback;
        this.playersFilter = playersFilter;
        // Keep this after the assignment above. The call takes no arguments, so it can only work
        // from the playersFilter field already set.
        updateFilteredPlayerIds();
        exactPlayers = true;
        needAllPlayers = true;
        setGameOrGameGroup(game);
    }

    public BGSGameStats(Game game, ArrayList<Player> playersFilter, boolean needAllPlayers, boolean exactPlayers,
                        ArrayList<Location> locationsFilter, ArrayList<Integer> playerCountsFilter,
                        Date startDate, Date endDate, FilterSettings filterSettings, GameStatsCallback callback) {
        this.callback = callback;
        this.playersFilter = playersFilter;
        updateFilteredPlayerIds();
        this.needAllPlayers = needAllPlayers;
        this.exactPlayers = exactPlayers;
        this.locationsFilter = locationsFilter;
        // Same ordering rule: locationsFilter must be assigned first.
        updateFilteredLocationIds();
        this.playerCountsFilter = playerCountsFilter;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterSettings = filterSettings;
        // In this constructor every filter field is assigned before this call, so it runs with the
        // full filter state.
        setGameOrGameGroup(game);
    }

    /**
     * No player or location filter is set here, so playersFilter, playerIdsFilter, locationsFilter
     * and locationIdsFilter stay null.
     */
    public BGSGameStats(Game game, Date startDate, Date endDate, FilterSettings filterSettings, List<String> excludedPlayUuids, Integer lastPlayFromCount, Boolean ignoreOtherCopies, GameStatsCallback callback) {
        this.callback = callback;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterSettings = filterSettings;
        this.excludedPlayUuids = excludedPlayUuids;
        setGameOrGameGroup(game);
        // These two fields are assigned after setGameOrGameGroup, whereas the other constructors
        // assign every filter before that call. Anything that call reads sees them still at null
        // and false.
        this.lastPlayFromCount = lastPlayFromCount;
        // The argument is a nullable Boolean. A null counts as false, and the null check comes
        // first so that a null is never unboxed, which would throw a NullPointerException.
        this.ignoreOtherCopies = (ignoreOtherCopies != null && ignoreOtherCopies);
    }

    /**
     * Single-player form. The player is wrapped in a new list, so the caller never shares this
     * filter list. Both flags are false, unlike the fixed-group form.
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
}
