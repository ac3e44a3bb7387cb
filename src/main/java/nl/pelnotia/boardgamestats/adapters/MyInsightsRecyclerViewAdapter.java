package nl.pelnotia.boardgamestats.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.StatsHashMap;

/**
 * Adapter for the insights screen, built on the generic ViewHolder type so that one list can hold
 * several row layouts, told apart by the TYPE_INSIGHTS_ constants.
 */
public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int textColorBlack;
    int colorBlack;
    public enum InsightsView {MONTH, YEAR, ALL, CUSTOM  }
    private final InsightsActivity mActivity;
    private DataLoader loader;
    /**
     * These defaults refer to constants declared further down, which Java allows because they are
     * static final compile-time constants.
     */
    private int activeList = LIST_GAMES;
    private int activePlayerSort = LIST_PLAYER_SORT_WIN_PERCENTAGE;
    private int activeGameSort = LIST_GAME_SORT_PLAYS;
    private static final String PREF_INSIGHTS_ACTIVE_LIST = "prefInsightsActiveList";
    private static final String PREF_INSIGHTS_ACTIVE_PLAYER_SORT = "prefInsightsActivePlayerSort";
    public static final String PREF_INSIGHTS_ACTIVE_GAME_SORT = "prefInsightsActiveGameSort";
    public static final String PREF_INSIGHTS_VIEW = "prefInsightsView";
    private static final String PREF_INSIGHTS_YEAR_SELECTION = "prefInsightsYearSelection";
    private static final String PREF_INSIGHTS_MONTH_SELECTION = "prefInsightsMonthSelection";
    /**
     * The header count is not final, unlike the footer count, so it can change while the adapter
     * is in use.
     */
    private int headerItemCount = 5;
    private static final int FOOTER_ITEM_COUNT = 1;

    /**
     * Each row layout needs its own value, since the view type alone decides which holder a row
     * gets. The numbers do not follow the on-screen order, so keep new ones distinct rather than
     * sequential.
     */
    private static final int TYPE_INSIGHTS_HEADER = 0;
    private static final int TYPE_INSIGHTS_CHARTS = 1;
    private static final int TYPE_INSIGHTS_GAME_HEADER = 2;
    private static final int TYPE_INSIGHTS_GAME = 3;
    private static final int TYPE_INSIGHTS_FOOTER = 4;
    private static final int TYPE_INSIGHTS_LIST_SWITCHER = 5;
    private static final int TYPE_INSIGHTS_PLAYER_HEADER = 6;
    private static final int TYPE_INSIGHTS_PLAYER = 7;
    private static final int TYPE_INSIGHTS_GAME_HEADER_MILL = 8;
    private static final int TYPE_INSIGHTS_HISTORY = 9;
    private static final String INSIGHTS_LOADING = "InsightsLoading";
    private boolean deepstatsActive = false;
    private InsightsBrowserCallback insightsBrowserCallback;
    private boolean useSmallScreenDisplay = false;

    private String periodText;
    private String periodShortText;
    private boolean isSharing;
    private FilterSettings filterSettings;

    public interface InsightsBrowserCallback {
        void progress(int progress, int maxProgress);
        void done(int gamesCount, HeatmapFragment.HeatmapData mapData);
        void started();
    }

    /**
     * Each group below is a separate plain int range. For example, LIST_PLAYER_SORT_NAME and
     * LIST_GAME_SORT_NAME are both 0, so a value is only meaningful next to the list or sort kind
     * it belongs to.
     */
    private static final int LIST_GAMES = 0;
    private static final int LIST_PLAYERS = 1;
    private static final int LIST_PLAYER_SORT_NAME = 0;
    private static final int LIST_PLAYER_SORT_PLAYS = 1;
    private static final int LIST_PLAYER_SORT_GAMES = 2;
    private static final int LIST_PLAYER_SORT_WIN_PERCENTAGE = 3;
    private static final int LIST_PLAYER_SORT_WIN_COUNT = 4;
    private static final int LIST_PLAYER_SORT_EXTRA_COLUMN = 5;
    private static final int LIST_GAME_SORT_NAME = 0;
    public static final int LIST_GAME_SORT_PLAYS = 1;
    public static final int LIST_GAME_SORT_PLAY_TIME = 2;
    private static final int LIST_GAME_SORT_LOCATIONS = 3;
    private static final int LIST_GAME_SORT_PLAYERS = 4;
    private static final int LIST_GAME_DETAIL_COLUMN_TOTAL_TIME = 0;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAY = 1;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_HOUR = 2;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAYER = 3;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAYER_HOUR = 4;
    private static final int LIST_GAME_DETAIL_COLUMN_DAYS_PLAYED = 5;
    private static final int LIST_GAME_DETAIL_COLUMN_MY_RATING = 6;
    /**
     * Set to -1, outside the 0..6 column range, so a hidden game column can never match a real
     * one.
     */
    private static final int LIST_GAME_DETAIL_COLUMN_HIDDEN = -1;

    private static final int LIST_PLAYER_DETAIL_COLUMN_WIN_CHANCE = 0;
    private static final int LIST_PLAYER_DETAIL_COLUMN_TOTAL_TIME = 1;
    private static final int LIST_PLAYER_DETAIL_COLUMN_DAYS_PLAYED = 2;
    /**
     * The player group marks "hide" with 3, the index right after the last real column. Adding a
     * player column therefore means moving this value too, unlike the game group's -1.
     */
    private static final int LIST_PLAYER_DETAIL_COLUMN_HIDE = 3;


    private List<AchievementLevel> achievementLevels = new ArrayList<>();
    private InsightsView viewMode;

    // indicates how many days a player has played
    private StatsHashMap<Long, Integer> playerDaysPlayed;
    private boolean taggingActive;
    private Long mePlayerId;
    private boolean prefShowMeInPieCharts;
    private boolean prefShowAnonymousPlayers;
    private HashMap<Long, BGSGameStats> statsForGames;
    private int newGamesCount;
    private int selectedMonth;
    private int selectedYear;
    private boolean restartQueue = false;
    private boolean queueRunning = false;
    private ArrayList<PlayCounts> gameLoadQueue;
    /**
     * The number format and the collator take the default locale when the adapter is created. A
     * locale change after that is not picked up by this instance.
     */
    private NumberFormat costNumberFormat = NumberFormat.getNumberInstance();
    private int pIndex;
    private HashSet<Long> playedGameIds = new HashSet<>();
    private int gamesPlayedOwnedCount;
    private boolean showingTimeFilter;
    private Integer savedOrientation;
    private boolean playTaggingActive;
    private boolean showPieCharts;
    private Date fromDate;
    private Date endDateInclusive;
    private Date toDate;
    private HashSet<String> playDates;
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    private HeatmapFragment.HeatmapData heatmapData;
    private CounterHashMap<Integer, Counter> playCountPerYear;
    private CounterHashMap<Integer, Counter> playCountPerMonth;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    private HashSet<Long> namedPlayerIds;
    private HashSet<Long> npcPlayerIds;
    private int npcPlayerCount;
    private int namedPlayerCount;
    private int anonymousPlayerCount;
    private int gamesCount;
    private int playerCount;
    private int locationCount;
    private Player anonymousPlayer;
    private CounterHashMap<Integer, Counter> playCountPerDayOfWeek;
    private List<Integer> playCountBarRef;
    private CounterHashMap<Integer, Counter> playCountPerDate;
    private int summedPlayCount;
    private int playCount;
    private int hIndex;
    private int baseGamesPlayedOwnedCount;
    private int totalBaseGamesOwned;
    private HashMap<Integer, Integer> countPerLevel = new HashMap<>();
    private TabLayout listSwitchTabLayout;
    private int recordedMinutes;
    private int playMinutes;
    private boolean playMinutesIsEstimate;
    private ArrayList<PlayCounts> sortedGames;
    ArrayList<Long> filteredGroupGameIds;
    private CounterHashMap<Long, Counter> playerPlaysCount;
    private CounterHashMap<Long, Counter> playerWinCount;
    private CounterHashMap<Long, Counter> playerPlaysMinusIgnoredAndNoWinLoseCount;
    private StatsHashMap<Long, BigDecimal> playerWinPercentage;
    private StatsHashMap<Long, BigDecimal> playerWinChanceSum;
    private StatsHashMap<Long, String> playerNames;
    private CounterHashMap<Long, Counter> playerGameCount;
    private CounterHashMap<Long, Counter> playerRecordedPlayTime;
    private CounterHashMap<Long, Counter> playerEstTotalPlayTime;
    private ArrayList<Long> sortedPlayerIds;
    /**
     * Unlike the sets and maps initialised above, this list starts as null, so code reading it
     * must handle the null case.
     */
    private ArrayList<Integer> playerCounts = null;
    private CounterHashMap<Long,Counter> playCountPerLocation;

    private String[] articles;
    private DecimalFormat ratingFormatter;
    /**
     * Collator compares names by locale rules instead of by raw char order, so accented names sort
     * next to their base letters.
     */
    private final Collator collator = Collator.getInstance();
}
