/*
 * Computes and shows the period statistics of the Insights screen as one RecyclerView list. The
 * constructor restores saved choices from shared preferences, fixes the period with setFromToDate
 * and calls loadGames. loadGames asks DataLoader for per-game play counts, narrows them to the
 * selected group or tag, resets every aggregate and queues the games. handleQueue then builds one
 * BGSGameStats at a time; its callback adds that game's numbers to the shared counters and calls
 * handleQueue again, and an empty queue triggers the final totals, sorting, a list refresh and the
 * done notifications. onBindViewHolder only reads these aggregates; period, filter and group
 * changes go back through setFromToDate and loadGames, while sort changes only re-run sortGames or
 * sortPlayers.
 */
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
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.AchievementLevelsFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import android.view.View;
import android.widget.ProgressBar;
import java.math.RoundingMode;
import java.util.Map;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import android.os.Build;
import android.os.Handler;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownContainer;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsHelpFragment;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.statistics.HorizontalBarChart;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;

/**
 * Adapter for the insights screen, built on the generic ViewHolder type so that one list can hold
 * several row layouts, told apart by the TYPE_INSIGHTS_ constants.
 *
 * Adapter for the insights screen; it keeps per-player counters and the game and player lists in
 * the order chosen by activeGameSort and activePlayerSort.
 *
 * Feeds the Insights screen. Five header rows come first: stats, history graph, charts, list
 * switcher and list header. Game or player rows follow, depending on activeList. Recycled holders
 * are reset and their listeners reattached on every bind.
 *
 * One list holds every insights section: stats, history, charts, the list switcher, game or player
 * headers and rows, and a footer. The section shown for each position is chosen by view type.
 */
public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Resolved from the color resource once in the constructor and applied to every text cell of a
     * game row on each bind.
     */
    int textColorBlack;
    int colorBlack;
    /**
     * Kinds of period the statistics can cover. MONTH and YEAR are computed from selectedMonth and
     * selectedYear, ALL hands null dates to the loader and to BGSGameStats, and CUSTOM takes its
     * range from filterSettings. The constant name is saved as a string and read back with
     * valueOf, so renaming a constant makes a stored older name throw IllegalArgumentException in
     * the constructor.
     */
    public enum InsightsView {MONTH, YEAR, ALL, CUSTOM  }
    /**
     * Serves as the Context for preferences, data lookups and intents, and as the host whose
     * loading bars and doneLoading method are touched when a load finishes.
     */
    private final InsightsActivity mActivity;

    /**
     * Source of play counts per game, player counts, groups, tags and filtered game lists; it is
     * set once in the constructor and not replaced afterwards.
     */
    private DataLoader loader = null;

    /**
     * 0 shows the games list and 1 the players list. It is saved under "prefInsightsActiveList".
     *
     * These defaults refer to constants declared further down, which Java allows because they are
     * static final compile-time constants.
     */
    private int activeList = LIST_GAMES;
    /**
     * Defaults match the preference defaults read in the constructor.
     *
     * Player sort codes: 0 name, 1 plays, 2 games, 3 win percentage, 4 win count, 5 extra column.
     *
     * Sort codes persist through shared preferences; player sort 3 is win percentage and game sort
     * 1 is play count.
     */
	private int activePlayerSort = 3;
    /**
     * Code 2 does not mean play time in every case: sortGames reads
     * "InsightsGameDetailColumnOption" and sorts by whichever detail column is shown.
     */
    private int activeGameSort = 1;
    /**
     * The code below writes these keys as string literals rather than through the constants, so a
     * key changed here must also be changed at each literal for the saved values to be read.
     */
    private static final String PREF_INSIGHTS_ACTIVE_LIST = "prefInsightsActiveList";
    private static final String PREF_INSIGHTS_ACTIVE_PLAYER_SORT = "prefInsightsActivePlayerSort";
    public static final String PREF_INSIGHTS_ACTIVE_GAME_SORT = "prefInsightsActiveGameSort";
    public static final String PREF_INSIGHTS_VIEW = "prefInsightsView";
    private static final String PREF_INSIGHTS_YEAR_SELECTION = "prefInsightsYearSelection";
    private static final String PREF_INSIGHTS_MONTH_SELECTION = "prefInsightsMonthSelection";
    /**
     * The header count is not final, unlike the footer count, so it can change while the adapter
     * is in use.
     *
     * Subtracting this from an adapter position gives a 0-based list rank. With 5 headers,
     * position 5 is rank 0 and shows "1".
     *
     * Number of rows above the game or player list. It is changed only by setSharing, to 4 or 5.
     *
     * The first five adapter positions are header rows. List positions are shifted by this count,
     * and a position below it gives a negative index, which ArrayList.get rejects.
     */
    private int headerItemCount = 5;
    /**
     * getItemCount and getItemViewType add the single footer row as a literal 1 rather than
     * through this constant.
     */
    private static final int FOOTER_ITEM_COUNT = 1;

    /**
     * getItemViewType returns these codes as bare numbers while onCreateViewHolder compares
     * against the names, so any renumbering must be repeated in getItemViewType, or rows get the
     * wrong holder.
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
    /**
     * Name of the preference flag that loadGames sets to true and the end of handleQueue sets back
     * to false; the constructor reads the same flag through a literal.
     */
    private static final String INSIGHTS_LOADING = "InsightsLoading";
    /**
     * Read once at construction. When false, setGameDetails hides the detail column, the stats row
     * shows placeholders for time and days that open the purchase screen, and sort code 1 breaks
     * play-count ties by name instead of play time.
     */
    private boolean deepstatsActive = false;
    /**
     * Optional listener, null by default; every call site checks for null before using it.
     */
    private InsightsBrowserCallback insightsBrowserCallback;
    /**
     * True when AppUtils reports a detail screen width of 320 or less. Player rows then prefix the
     * rank to the name and shrink the number view to zero size, and the players header clears its
     * number label.
     */
    private boolean useSmallScreenDisplay = false;

    /**
     * Both labels are built only while the stats row binds, so they stay null until that row has
     * been shown once. The game row tap, the owned-games dialog title and getDashboardPeriod read
     * them.
     */
    private String periodText;
    private String periodShortText;
    /**
     * Set through setSharing. While true, rows hide their interactive controls such as tabs,
     * period buttons, help and the options button, and the stats row shows its title instead.
     */
    private boolean isSharing = false;
    /**
     * In CUSTOM mode its from and to dates define the period; for the other modes setViewMode and
     * the constructor clear those dates so only selectedYear and selectedMonth decide the range.
     */
    private FilterSettings filterSettings;

    /**
     * Progress hooks for a host screen: started when loadGames begins, progress with the number of
     * finished games and the total before each game is processed, and done when the queue is
     * empty, receiving selectedYear and the filled heatmap.
     */
    public interface InsightsBrowserCallback {
        void progress(int progress, int maxProgress);
        void done(int gamesCount, HeatmapFragment.HeatmapData mapData);
        void started();
    }

    /**
     * These values also appear as the literals 0 and 1 in getItemViewType, getItemCount, the tab
     * listener and the constructor's default, so they must stay 0 and 1.
     */
    private static final int LIST_GAMES = 0;
    private static final int LIST_PLAYERS = 1;
    /**
     * Only codes 1 and 2 compute pIndex in sortPlayers; the others leave it at 0, and 0 hides the
     * marker line in every player row.
     */
    private static final int LIST_PLAYER_SORT_NAME = 0;
    private static final int LIST_PLAYER_SORT_PLAYS = 1;
    private static final int LIST_PLAYER_SORT_GAMES = 2;
    private static final int LIST_PLAYER_SORT_WIN_PERCENTAGE = 3;
    private static final int LIST_PLAYER_SORT_WIN_COUNT = 4;
    private static final int LIST_PLAYER_SORT_EXTRA_COLUMN = 5;
    /**
     * Code 0 also makes loadGames ask the loader for alphabetical order; every other code asks for
     * most plays first, and sortGames reorders the list once the stats are in.
     */
    private static final int LIST_GAME_SORT_NAME = 0;
    public static final int LIST_GAME_SORT_PLAYS = 1;
    public static final int LIST_GAME_SORT_PLAY_TIME = 2;
    private static final int LIST_GAME_SORT_LOCATIONS = 3;
    private static final int LIST_GAME_SORT_PLAYERS = 4;
    /**
     * Values stored under "InsightsGameDetailColumnOption". setGameDetails and the games header
     * treat any negative value as a hidden column, and the constructor uses -10 only as a marker
     * for a preference that was never written.
     */
    private static final int LIST_GAME_DETAIL_COLUMN_TOTAL_TIME = 0;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAY = 1;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_HOUR = 2;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAYER = 3;
    private static final int LIST_GAME_DETAIL_COLUMN_COST_PER_PLAYER_HOUR = 4;
    private static final int LIST_GAME_DETAIL_COLUMN_DAYS_PLAYED = 5;
    private static final int LIST_GAME_DETAIL_COLUMN_MY_RATING = 6;
    private static final int LIST_GAME_DETAIL_COLUMN_HIDDEN = -1;

    /**
     * Values stored under "InsightsPlayerDetailColumnOption". Code 3 removes the column container
     * from player rows, and the player options menu keeps its item invisible.
     */
    private static final int LIST_PLAYER_DETAIL_COLUMN_WIN_CHANCE = 0;
    private static final int LIST_PLAYER_DETAIL_COLUMN_TOTAL_TIME = 1;
    private static final int LIST_PLAYER_DETAIL_COLUMN_DAYS_PLAYED = 2;
    private static final int LIST_PLAYER_DETAIL_COLUMN_HIDE = 3;
    /**
     * Kept ordered with the highest level first by the constructor and refreshDisplay.
     * updatePlayCountsAndHindex and the game row color stop at the first level a play count
     * reaches, which is then the highest one; with levels 25, 10 and 5, a game with 12 plays lands
     * on 10.
     */
    private List<AchievementLevel> achievementLevels = new ArrayList<>();
    /**
     * Current period kind; setViewMode and setFilterSettings save it under "prefInsightsView", but
     * the constructor's forced YEAR is not saved.
     */
    private InsightsView viewMode;

    // indicates how many days a player has played
    private StatsHashMap<Long, Integer> playerDaysPlayed;
    /**
     * When false, loadGames ignores any stored game group and the stats row hides the games filter
     * button.
     */
    private boolean taggingActive;
    /**
     * Stays null when no me player exists; it is passed to the loader with each per-game play
     * count query.
     */
    private Long mePlayerId;
    /**
     * Both are read once in the constructor and decide whether the me player and anonymous players
     * add to playCountPerPlayer, which feeds the players bar chart; prefShowMeInPieCharts also
     * switches the chart titles.
     */
    private boolean prefShowMeInPieCharts;
    private boolean prefShowAnonymousPlayers;
    /**
     * Game id to its BGSGameStats, filled one game at a time by handleQueue. Sort comparators
     * place games that have no entry yet after those that do, so a sort during loading pushes
     * unloaded games to the end.
     */
    private HashMap<Long, BGSGameStats> statsForGames;
    /**
     * Counts loaded games whose stats report them as new for me; reset to 0 by loadGames.
     */
    private int newGamesCount;
    /**
     * 0-based as in Calendar.MONTH, so 0 is January; saved under "prefInsightsMonthSelection",
     * while selectedYear is saved under "prefInsightsYearSelection".
     */
    private int selectedMonth;
    private int selectedYear;
    /**
     * Set when loadGames is called while a game is still being processed. The next handleQueue
     * call clears it and starts a new load in place of the rest of the old queue.
     */
    private boolean restartQueue = false;
    /**
     * True from the moment a game leaves the queue until its stats callback has added its numbers;
     * isLoading reports it and the stats row shows "..." for totals while it is set.
     */
    private boolean queueRunning = false;
    /**
     * Holds the same PlayCounts objects as sortedGames, so when the stats callback writes
     * playCount and locationCount, the list rows show the new values.
     */
    private ArrayList<PlayCounts> gameLoadQueue;

    /**
     * Costs are formatted using the device's default locale.
     *
     * The number format and the collator take the default locale when the adapter is created. A
     * locale change after that is not picked up by this instance.
     */
    private NumberFormat costNumberFormat = NumberFormat.getNumberInstance();
    /**
     * The largest rank n such that the first n players in the current order each have a count of
     * at least n. For play counts 8, 5 and 2 it is 2, since the third player has fewer than 3.
     */
    private int pIndex;
    /**
     * Ids of owned games played in the period, including expansions recorded in those plays; its
     * size divided by the number of owned games gives the all-games share in the owned dialog.
     */
    private HashSet<Long> playedGameIds = new HashSet<>();
    /**
     * Counts games played with my copy, or with an unknown copy of an owned game; reset by
     * loadGames.
     */
    private int gamesPlayedOwnedCount;
    /**
     * True while a period selector opened by this adapter is on screen; setFilterSettings uses it
     * to read a returned filter as a period choice, and filterReturnedUnchanged to refresh the
     * dates.
     */
    private boolean showingTimeFilter = false;
    /**
     * Orientation requested before the heatmap opened; checkTimeShifted restores and clears it,
     * but only on the VERSION_CODES.O platform level, where the heatmap tap forces landscape.
     */
    private Integer savedOrientation = null;
    private boolean playTaggingActive;
    /**
     * Stored by setSharing; together with isSharing it decides whether the charts row is counted
     * in headerItemCount.
     */
    private boolean showPieCharts;
    /**
     * fromDate is the first instant of the period, toDate the first instant after it and
     * endDateInclusive the period's last day. The loader receives fromDate and endDateInclusive,
     * while BGSGameStats receives fromDate and toDate.
     */
    private Date fromDate;
    private Date endDateInclusive;
    private Date toDate;
    /**
     * Distinct play date strings across all loaded games; a day shared by two games counts once,
     * and the set's size is the days-played total.
     */
    private HashSet<String> playDates;
    /**
     * Per player union of play dates across games; at the end of a load each set's size becomes
     * that player's entry in playerDaysPlayed.
     */
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    /**
     * Play counts and minutes per calendar month and day; the cells are indexed by month and day
     * only, so plays on the same day of different years add to one cell.
     */
    private HeatmapFragment.HeatmapData heatmapData;
    /**
     * Each of these counters gets its own key list in loadGames and is refilled on every load.
     */
    private CounterHashMap<Integer, Counter> playCountPerYear;
    private CounterHashMap<Integer, Counter> playCountPerMonth;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    /**
     * Ids of named players and of non-player characters seen in the loaded stats; their sizes
     * become namedPlayerCount and npcPlayerCount.
     */
    private HashSet<Long> namedPlayerIds;
    private HashSet<Long> npcPlayerIds;
    private int npcPlayerCount;
    private int namedPlayerCount;
    /**
     * Summed from each game's anonymous player count, while named players are counted as distinct
     * ids; playerCount adds the two.
     */
    private int anonymousPlayerCount;
    private int gamesCount;
    private int playerCount;
    private int locationCount;
    /**
     * First anonymous player met during a load; every anonymous player is counted under its id in
     * playCountPerPlayer, so they share one chart entry. loadGames does not reset it, so the id
     * from an earlier load stays in use.
     */
    private Player anonymousPlayer;
    private CounterHashMap<Integer, Counter> playCountPerDayOfWeek;
    /**
     * Maps a history bar index to what the bar stands for: a year when above 12, otherwise a month
     * number 1 to 12, the split handleTapOnBarIndex relies on. It is rebuilt on each history bind
     * and left empty in the day view, so taps there change nothing.
     */
    private List<Integer> playCountBarRef;
    /**
     * Keyed by day of month 1 to 31 and summed over every month in the period, which matches the
     * single-month day view.
     */
    private CounterHashMap<Integer, Counter> playCountPerDate;
    /**
     * summedPlayCount adds base play counts as each game's stats load, while playCount is
     * recomputed from the PlayCounts list in updatePlayCountsAndHindex and includes any previously
     * played amounts added in the all-time view.
     */
    private int summedPlayCount;
    private int playCount;
    /**
     * The largest n such that n games have at least n plays each; see updatePlayCountsAndHindex.
     */
    private int hIndex;
    /**
     * Numerator and denominator of the owned base games played percentage; totalBaseGamesOwned
     * counts owned base games regardless of the period.
     */
    private int baseGamesPlayedOwnedCount;
    private int totalBaseGamesOwned;

    /**
     * Achievement level to the number of games whose highest reached level it is; a level no game
     * reaches has no entry, which the legend shows as 0.
     */
    private HashMap<Integer, Integer> countPerLevel = new HashMap<>();
    /**
     * Captured when the switcher row binds; swipe handlers select tabs through it and do nothing
     * while it is still null.
     */
    private TabLayout listSwitchTabLayout;
    /**
     * Recorded and estimated minutes summed over loaded games. playMinutesIsEstimate turns true as
     * soon as one game's two totals differ, and loadGames does not set it back to false.
     */
    private int recordedMinutes;
    private int playMinutes;
    private boolean playMinutesIsEstimate;
    /**
     * Per game play counts in the current game sort; adapter positions from headerItemCount on
     * index into it.
     */
    private ArrayList<PlayCounts> sortedGames;

    /**
     * Ids of every game in the selected group or tag, or null when none applies. When set, the
     * owned-games stat becomes the share of the group that was played and its explanation dialog
     * does nothing.
     */
    ArrayList<Long> filteredGroupGameIds = null;
    private CounterHashMap<Long, Counter> playerPlaysCount;
    private CounterHashMap<Long, Counter> playerWinCount;
    private CounterHashMap<Long, Counter> playerPlaysMinusIgnoredAndNoWinLoseCount;
    private StatsHashMap<Long, BigDecimal> playerWinPercentage;
    private StatsHashMap<Long, BigDecimal> playerWinChanceSum;
    private StatsHashMap<Long, String> playerNames;
    private CounterHashMap<Long, Counter> playerGameCount;
    private CounterHashMap<Long, Counter> playerRecordedPlayTime;
    private CounterHashMap<Long, Counter> playerEstTotalPlayTime;
    /**
     * Player ids in the current player sort; rows from headerItemCount on index into it. loadGames
     * empties it, so the player list shows no rows until the queue has drained.
     */
    private ArrayList<Long> sortedPlayerIds;
    /**
     * Player counts the loader reports for the period; replaced on each load and exposed through
     * getPlayerCounts.
     */
    private ArrayList<Integer> playerCounts = null;
    private CounterHashMap<Long,Counter> playCountPerLocation;

    /**
     * Handed to AppUtils.sortableName for every game name comparison.
     */
    private String[] articles;
    /**
     * Formats ratings with exactly one decimal: 7 shows as 7.0, and 7.25 as 7.2 under
     * DecimalFormat's default half-even rounding.
     */
    private DecimalFormat ratingFormatter;
    private final Collator collator = Collator.getInstance();


    /**
     * Reads every saved choice, applies the overrides below and starts the first load, so the list
     * fills while the queue runs. resetAll returns the screen to the year view, an inactive
     * filter, all games and play-count sorting.
     */
    public MyInsightsRecyclerViewAdapter(InsightsActivity activity, DataLoader initialLoader,
                                         FilterSettings filterSettings, boolean resetAll) {

        mActivity = activity;
        loader = initialLoader;

        // Small screens are detected once here; a later change of width does not update this
        // instance.
        useSmallScreenDisplay = AppUtils.getDetailScreenWidth(mActivity, false) <= 320;

        textColorBlack = ContextCompat.getColor(activity, R.color.textColorBlack);
        colorBlack = ContextCompat.getColor(activity, R.color.colorBlack);

        // Tagging support is read once; changes made later are not seen by this instance.
        taggingActive = AppUtils.hasTagging(activity);

        // Recomputes the filter's dates through the filter-date adapter before the adapter keeps
        // it; a null filter is stored as it is.
        if (filterSettings != null) {
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
        }
        this.filterSettings = filterSettings;

        deepstatsActive = AppUtils.hasDeepStats(mActivity);

        Player mePlayer = Player.getMeInstance(mActivity);
        if (mePlayer != null) {
            mePlayerId = mePlayer.getId();
        }

        // The current month and year are only fallbacks for when no selection has been saved.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        selectedMonth = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsMonthSelection", month);
        selectedYear = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsYearSelection", year);
        String viewModeName = AppUtils.getSharedPreferenceString(mActivity, "prefInsightsView", InsightsView.YEAR.name());
        viewMode = InsightsView.valueOf(viewModeName);

        prefShowMeInPieCharts = AppUtils.getSharedPreferenceBool(mActivity, "PieChartShowMe", false);
        prefShowAnonymousPlayers = AppUtils.getSharedPreferenceBool(mActivity, "PieChartShowAnonymous", false);

        // Defaults repeat the field initializers: the games list, players by win percentage and
        // games by play count.
        activeList = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActiveList", 0);
        activePlayerSort = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActivePlayerSort", 3);
        activeGameSort = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActiveGameSort", 1);
        articles = AppUtils.articlesForSorting(activity);

        // Levels are loaded here and again by refreshDisplay; the descending sort must follow each
        // load.
        achievementLevels = AchievementLevelsFragment.loadAchievementLevels(mActivity, false);
        // Sorted descending by level, so the first level a game reaches is its highest.
        Collections.sort(achievementLevels, (AchievementLevel a1, AchievementLevel a2) -> ((Integer)a2.level).compareTo((Integer)a1.level));

        // A flag still true means the previous load never reached the end of handleQueue, so this
        // start uses the year view instead of the saved one; the saved preference itself is not
        // rewritten.
        boolean loadRequested = AppUtils.getSharedPreferenceBool(mActivity, "InsightsLoading", false);
        if (loadRequested) {
            viewMode = InsightsView.YEAR;
        }

        // Outside CUSTOM the period comes from selectedYear and selectedMonth, so leftover filter
        // dates are cleared to keep them from narrowing the plays a second time.
        if (viewMode != InsightsView.CUSTOM && filterSettings != null) {
            filterSettings.setFilterFromDate(null);
            filterSettings.setFilterToDate(null);
        }

        // Resets to the year view on a fixed year, an inactive filter, "All Games" and sort code
        // 1. Only the group name is written to preferences here; the sort is saved later by
        // sortGames, while view mode and year are not saved.
        if (resetAll) {
            selectedYear = 2025;
            viewMode = InsightsView.YEAR;
            if (filterSettings != null) {
                filterSettings.setFilterActive(false);
            }
            AppUtils.setSharedPreferenceString(mActivity,"SelectedGameGroupNameForInsights", "All Games");
            activeGameSort = 1;
        }

        // Costs show exactly two decimals in the default locale, so 3.5 becomes 3.50 where a dot
        // is the separator.
        costNumberFormat.setMinimumFractionDigits(2);
        costNumberFormat.setMaximumFractionDigits(2);

        ratingFormatter = new DecimalFormat("#.#");
        ratingFormatter.setMinimumFractionDigits(1);
        ratingFormatter.setMaximumFractionDigits(1);

        // -10 means the option was never stored; only then is the older hidden-column flag
        // consulted.
        int columnPref = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", -10);
        if (columnPref == -10 && AppUtils.getSharedPreferenceBool(mActivity, "InsightsGameTimeColumnHidden", false)) {
            // one-time conversion of older preferences to new setting
            AppUtils.setSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", -1);
        }

        // The dates must exist before loadGames, which passes them to the loader and to each
        // BGSGameStats.
        setFromToDate();

        loadGames();

    }


    /**
     * Selecting the tab fires the switcher's listener, which updates activeList and refreshes the
     * list; before the switcher row has bound, nothing happens.
     */
    private void activateGamesTab() {
        if (listSwitchTabLayout != null) {
            listSwitchTabLayout.getTabAt(0).select();
        }
    }


    /**
     * Counterpart of activateGamesTab for tab 1, the players list.
     */
    private void activatePlayersTab() {
        if (listSwitchTabLayout != null) {
            listSwitchTabLayout.getTabAt(1).select();
        }
    }


    /**
     * Opens the achievement level editor inside PopupActivity; refreshDisplay is what reloads the
     * levels into this adapter.
     */
    private void displayAchievementLevels() {
        Intent intent = new Intent(mActivity, PopupActivity.class);
        Bundle b = new Bundle();

        b.putSerializable("fragmentToView", MainActivity.FragmentToView.ACHIEVEMENT_LEVELS);

        intent.putExtras(b);

        mActivity.startActivity(intent);
    }


    /**
     * Valid for positions from headerItemCount to headerItemCount + size - 1; with five headers,
     * position 7 returns the third game.
     */
    private PlayCounts getCountsForGame(int position) {
        return sortedGames.get(position- headerItemCount);
    }

    /**
     * Same position mapping as getCountsForGame, applied to sortedPlayerIds.
     */
    private Long getPlayerIdForPosition(int position) {
        return sortedPlayerIds.get(position - headerItemCount);
    }


    // return sorted copy of the achievement levels, keeping at most one empty level at the top end
    private List<AchievementLevel> getVisibleLegendLevels() {
        // Works on an ascending copy so the field's descending order is left intact.
        List<AchievementLevel> visibleLevels = new ArrayList<AchievementLevel>(achievementLevels);
        Collections.sort(visibleLevels, Comparator.comparingInt(a -> a.level));
        // After the loop this holds the first level of the trailing run of empty levels, or -1
        // when the highest level has games. With levels 5, 10, 25, 50 and counts 3, 1, 0, 0 it
        // ends at 25, so 5, 10 and 25 stay and 50 is dropped; if every level is empty only the
        // lowest one is kept.
        int maxNonEmptyLevel = -1;
        for (AchievementLevel level : visibleLevels) {
            Integer count = countPerLevel.get(level.level);
            if (count == null || count == 0) {
                if (maxNonEmptyLevel == -1) {
                    maxNonEmptyLevel = level.level;
                }
            } else {
                // A non-empty level ends any run of empty levels below it, so only empty levels
                // above the last non-empty one are trimmed.
                maxNonEmptyLevel = -1;
            }
        }
        if (maxNonEmptyLevel == -1) {
            return visibleLevels;
        }
        List<AchievementLevel> filtered = new ArrayList<AchievementLevel>();
        for (AchievementLevel level : visibleLevels) {
            if (level.level <= maxNonEmptyLevel) {
                filtered.add(level);
            }
        }
        return filtered;
    }

    /**
     * Drives loading one game at a time: it takes the next game and builds its stats, and the
     * stats callback calls back in here, until the queue is empty and the totals are finished. The
     * queueRunning check makes a call during a game's processing return at once.
     */
    private void handleQueue() {
        if(queueRunning)
            return;

        // A load requested mid-way replaces the rest of this queue; it starts only here, once the
        // running game has finished.
        if(restartQueue) {
            restartQueue = false;
            loadGames();
            return;
        }

        // Empty queue: every game has been processed, so the derived totals are computed and the
        // screen is told loading is over. An empty game list reaches this branch straight from
        // loadGames.
        if(gameLoadQueue.size() == 0) {
            // Recomputes total plays, h-index and level counts from the now updated play counts;
            // it sorts by plays, so the sortGames call below restores the chosen order.
            updatePlayCountsAndHindex();

            // playerCount counts named players once each plus the summed anonymous counts;
            // non-player characters are kept apart.
            namedPlayerCount = namedPlayerIds.size();
            npcPlayerCount = npcPlayerIds.size();

            playerCount = namedPlayerCount + anonymousPlayerCount;

            // Number of distinct locations that had plays.
            locationCount = playCountPerLocation.size();

            // Win percentage uses only plays that count for winning or losing, to two decimals: 3
            // wins in 7 such plays gives 300 / 7 = 42.86.
            for(Long i : playerPlaysCount.getKeyList()) {
                int playCount = playerPlaysMinusIgnoredAndNoWinLoseCount.get(i).getValue();
                int winCount = playerWinCount.get(i).getValue();
                // A player with no such plays gets 0 instead of a division by zero.
                if(playCount == 0) {
                    playerWinPercentage.put(i, new BigDecimal(0));
                }
                else {
                    BigDecimal winPercentage = new BigDecimal(winCount).multiply(new BigDecimal(100)).divide(new BigDecimal(playCount), 2, RoundingMode.HALF_UP);
                    playerWinPercentage.put(i, winPercentage);
                }
            }

            // Turns each player's collected date set into a count of distinct days.
            for(Map.Entry<Long, HashSet<String>> entry : playDatesPerPlayer.entrySet()) {
                playerDaysPlayed.put(entry.getKey(), entry.getValue().size());
            }

            // Players are sorted first, and sortPlayers also resets pIndex; both sorts save the
            // active choice to preferences.
            sortPlayers();
            sortGames();

            notifyDataSetChanged();

            // The bars are looked up in the activity each time; any that are not found are
            // skipped.
            ProgressBar progressBar = mActivity.findViewById(R.id.insightsLoadingProgress);
            ProgressBar loadingBar = mActivity.findViewById(R.id.insightsLoadingBar);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if(loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }

            // Passes selectedYear as the first argument together with the heatmap collected during
            // this load.
            if(insightsBrowserCallback != null) {
                insightsBrowserCallback.done(selectedYear, heatmapData);
            }

            // Clearing the flag marks a complete load, so the next constructor keeps the saved
            // view mode.
            AppUtils.setSharedPreferenceBool(mActivity, "InsightsLoading", false);
            mActivity.doneLoading();
        }
        else {
            // Claimed before any work, so a loadGames call made during this game only sets
            // restartQueue.
            queueRunning = true;
            ProgressBar progressBar = mActivity.findViewById(R.id.insightsLoadingProgress);
            ProgressBar loadingBar = mActivity.findViewById(R.id.insightsLoadingBar);
            // current counts games already removed from the queue and is taken before this game is
            // removed: 20 games with 15 left shows 5 of 20.
            int total = sortedGames.size(), current = sortedGames.size() - gameLoadQueue.size();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if(loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.setMax(total);
                loadingBar.setProgress(current);
            }
            if(insightsBrowserCallback != null) {
                insightsBrowserCallback.progress(current, total);
            }
            // Takes games in list order, which after loadGames' own call to
            // updatePlayCountsAndHindex is most played first.
            PlayCounts game = gameLoadQueue.remove(0);
            Long id = game.objectId;
            Game theGame = Game.getInstance(mActivity, id);

            // A game that can no longer be found is skipped by releasing the claim and moving on
            // to the next entry.
            if(theGame == null) {
                queueRunning = false;
                handleQueue();
                return;
            }

            // In the all-time view both dates are null so the stats cover every play; otherwise
            // the range ends at toDate, the first instant after the period. The callback does all
            // aggregation, and queueRunning stays true until it ends.
            BGSGameStats bgsGameStats = new BGSGameStats(theGame, viewMode == InsightsView.ALL ? null : fromDate, viewMode == InsightsView.ALL ? null : toDate, filterSettings, null, null, null, new BGSGameStats.GameStatsCallback() {
                @Override
                public void gameStatsLoaded(BGSGameStats gameStats) {

                    // Writes into the shared PlayCounts object, so the row and later sorts see the
                    // loaded counts instead of the loader's first numbers.
                    game.playCount = gameStats.getBasePlayCount();
                    game.locationCount = gameStats.getLocationCount();

                    int esMin = gameStats.getEstimatedTotalDurationMinAsBase();
                    int trMin = gameStats.getTotalDurationMinsAsBase();
                    // Any game whose estimate differs from its recorded time marks the whole total
                    // as an estimate.
                    if(trMin != esMin) {
                        playMinutesIsEstimate = true;
                    }
                    // playMinutes sums estimated minutes and recordedMinutes recorded minutes; the
                    // time dialog shows both.
                    playMinutes = playMinutes + esMin;
                    recordedMinutes = recordedMinutes + trMin;

                    // Union of dates across games, so a day shared by two games counts once.
                    playDates.addAll(gameStats.getPlayDates());

                    // Adds the same base play count that was just stored in the game's PlayCounts.
                    summedPlayCount = summedPlayCount + gameStats.getBasePlayCount();
                    // The sets deduplicate named players and non-player characters across games.
                    namedPlayerIds.addAll(gameStats.getNamedPlayerIds());
                    npcPlayerIds.addAll(gameStats.getNpcPlayerIds());
                    anonymousPlayerCount = anonymousPlayerCount + gameStats.getAnonymousPlayerCount();

                    // Per-player list totals come from named players that are not non-player
                    // characters; the chart counts below also cover anonymous players when
                    // allowed.
                    for(Player player : gameStats.getPlayers(mActivity)) {
                        // Players known as non-player characters from this or an earlier game add
                        // to no player statistic.
                        if(npcPlayerIds.contains(player.getId())) {
                            //do nothing
                        }
                        else {
                            if(!player.getAnonymous()) {
                                //None anonymous
                                int basePlayCount = gameStats.getBasePlayCountForPlayer(player);
                                int basePlayMinusIgnoredAndNoWinLoseCount = gameStats.getBasePlayMinusIgnoredAndNoWinLoseCountForPlayer(player);
                                int winCount = gameStats.getBaseWinCountForPlayer(player);
                                // playerGameCount rises by one per loaded game in which the player
                                // appears, whatever the number of plays.
                                playerGameCount.add(player.getId(), 1);
                                playerPlaysCount.add(player.getId(), basePlayCount);
                                playerPlaysMinusIgnoredAndNoWinLoseCount.add(player.getId(), basePlayMinusIgnoredAndNoWinLoseCount);
                                playerWinCount.add(player.getId(), winCount);
                                // The average win chance is weighted by this game's win-or-lose
                                // plays, and dividing the sum later by the player's total such
                                // plays gives a weighted average: 50 over 4 plays and 20 over 1
                                // play sum to 220, and 220 / 5 = 44.
                                Integer winChances = gameStats.getAverageWinChanceForPlayerAndPlayerCount(player, -1, true);
                                if (winChances != null) {
                                    BigDecimal currentValue = playerWinChanceSum.get(player.getId());
                                    if (currentValue == null)
                                        currentValue = new BigDecimal(0);
                                    BigDecimal voor = new BigDecimal(winChances * basePlayMinusIgnoredAndNoWinLoseCount);
                                    playerWinChanceSum.put(player.getId(), currentValue.add(voor));
                                }

                                // Recorded and estimated minutes per player; the extra column
                                // shows the estimate and marks it when the two differ.
                                playerRecordedPlayTime.add(player.getId(), gameStats.getRecordedTotalDurationMinForPlayer(player));
                                playerEstTotalPlayTime.add(player.getId(), gameStats.getEstimatedTotalDurationMinForPlayer(player));

                                // Names are stored per id, so the name sort and row labels use the
                                // name last seen for that player.
                                playerNames.put(player.getId(), player.getName());

                            }
                            // The me player counts for the chart only when the preference allows
                            // it; anonymous players are merged under one id before the second
                            // preference check.
                            if(!player.getMe() || prefShowMeInPieCharts){
                                Long id = player.getId();
                                if(player.getAnonymous()) {
                                    if(anonymousPlayer == null) {
                                        anonymousPlayer = player;
                                    }
                                    id = anonymousPlayer.getId();
                                }
                                if(prefShowAnonymousPlayers || !player.getAnonymous()) {
                                    playCountPerPlayer.add(id, gameStats.getBasePlayCountForPlayer(player));
                                }
                            }
                        }

                    }

                    // Play counts per location, player count and weekday add up across games into
                    // the chart counters.
                    for(Long locationId : gameStats.getLocationIds()) {
                        playCountPerLocation.add(locationId, gameStats.getPlayCountForLocationId(locationId));
                    }

                    for(Integer playerCount : gameStats.getPlayerCounts()) {
                        if(playerCount == 0) {//Play info is empty, so skip it...
                            continue;
                        }
                        playCountPerPlayerCount.add(playerCount, gameStats.getPlayCountForPlayerCount(playerCount));
                    }

                    // Weekday keys are Calendar.SUNDAY to Calendar.SATURDAY, preset in loadGames.
                    for(Integer dayOfWeek : gameStats.getDaysOfWeek()) {
                        playCountPerDayOfWeek.add(dayOfWeek, gameStats.getPlayCountForDayOfWeek(dayOfWeek));
                    }

                    // Heatmap data and play counts per year, month and day
                    for(String playDate : gameStats.getPlayDates()) {
                        int playCount = gameStats.getPlayBaseCountOnDate(playDate);
                        // The date string is read by fixed offsets: the first four characters give
                        // the year, the next two the month and the next two the day, so a date
                        // string in any other layout would misplace or break these reads.
                        Integer playYear = Integer.valueOf(playDate.substring(0, 4));
                        Integer playMonth = Integer.valueOf(playDate.substring(4, 6));
                        Integer playDay = Integer.valueOf(playDate.substring(6, 8));

                        // playCountPerMonth and playCountPerDate key on month and day alone, so
                        // the same month or day of different years add together.
                        playCountPerYear.add(playYear, playCount);
                        playCountPerMonth.add(playMonth, playCount);
                        playCountPerDate.add(playDay, playCount);

                        // Heatmap minutes use the game's average duration per play, or the game's
                        // default average when no duration is recorded; 3 plays with a 45 minute
                        // average add 135 minutes to the day.
                        int dur = gameStats.getAverageDurationMin();
                        if(dur == 0) {
                            dur = gameStats.getDefaultAverageMinutes();
                        }

                        // Month and day are 1-based in the string and 0-based in the heatmap
                        // lists, hence the subtraction.
                        heatmapData.months.get(playMonth-1).days.get(playDay-1).playCount +=  playCount; //could be set but also added
                        heatmapData.months.get(playMonth-1).days.get(playDay-1).duration +=  dur * playCount; //could be set but also added
                    }

                    // Each player's dates from this game are merged into one set across games, so
                    // a day with plays of two games counts once.
                    for(Map.Entry<Long, HashSet<String>> entry : gameStats.getPlayDatesPerPlayer().entrySet()) {
                        HashSet<String> dates = playDatesPerPlayer.get(entry.getKey());
                        if(dates == null) {
                            dates = new HashSet<>();
                            playDatesPerPlayer.put(entry.getKey(), dates);
                        }
                        dates.addAll(entry.getValue());
                    }

                    if(gameStats.isNewForMe())
                        newGamesCount = newGamesCount + 1;

                    // Ownership is read from the game's combined collection status, not from the
                    // plays.
                    boolean isOwned = theGame.getCombinedCollectionStatus().hasStatusOwned();

                    // A game counts as played from my copy when some play used my copy, or when a
                    // play used an unknown copy and the game is owned; owned base games among them
                    // also raise the base count.
                    if((gameStats.playedCopyMineCount() > 0 || (gameStats.playedCopyUnknownCount() > 0 && isOwned))) {
                        gamesPlayedOwnedCount = gamesPlayedOwnedCount + 1;
                        if(isOwned && (theGame.getBaseGame() == null || theGame.getBaseGame())) {
                            baseGamesPlayedOwnedCount = baseGamesPlayedOwnedCount + 1;
                        }
                        List<Variable> variables = gameStats.getPlayDataBase().getVariables(Variable.PlayVariableType.Expansion);
                        playedGameIds.add(id);
                        // Played expansions count as played games too
                        for(Variable v : variables) {
                            // Skips the placeholder label, expansions with no plays and keys that
                            // are not Long ids, which could not be stored in playedGameIds.
                            if(v.getLabel().equals("*NONE SELECTED*") || v.getPlayCount() == 0 || !(v.getKey() instanceof Long)) {
                                continue;
                            }
                            playedGameIds.add((Long) v.getKey());
                        }
                    }
                    else if(gameStats.played() && isOwned) {
                        // ...like played but by some unknown copy...
                        if(gameStats.getRealPlaysCount() == 0 || gameStats.getPlayCount() > gameStats.getRealPlaysCount()) {
                            // Owned games played only by an unknown copy count when no real plays
                            // exist or when the play count exceeds the real plays.
                            gamesPlayedOwnedCount = gamesPlayedOwnedCount + 1;
                            if(gameStats.getGame(mActivity) != null && gameStats.getGame(mActivity).getBaseGame()) {
                                baseGamesPlayedOwnedCount = baseGamesPlayedOwnedCount + 1;
                            }

                            playedGameIds.add(id);
                        }
                    }

                    // Releases the claim and continues with the next game, or with the final
                    // totals when the queue is empty.
                    queueRunning = false;
                    handleQueue();
                }
            });
            // Stored right after the object is built; row binding also checks statsLoaded before
            // showing its details.
            statsForGames.put(id, bgsGameStats);
        }

    }
    /**
     * Chart play counts per player id, with every anonymous player merged under one id; created
     * anew by loadGames.
     */
    private CounterHashMap<Long, Counter> playCountPerPlayer;

    /**
     * A tapped bar either selects a year, for values above 12, or a month number 1 to 12 stored
     * 0-based, then switches to the year or month view and reloads; tapping the bar for month 3
     * stores 2.
     */
    private void handleTapOnBarIndex(int index) {
        // Indexes beyond the reference list, as in the day view where it is empty, are ignored.
        if(playCountBarRef.size() > index) {
            int indexId = playCountBarRef.get(index);
            if(indexId > 12)  {
                selectedYear = indexId;
                AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsYearSelection", indexId);
                setViewMode(InsightsView.YEAR);
            } else {
                selectedMonth = indexId - 1;
                AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsMonthSelection", indexId - 1);
                setViewMode(InsightsView.MONTH);
            }
        }
    }

    /**
     * Rebuilds everything from the loader for the current period, filter and group, resets all
     * aggregates and starts the queue. Period, filter and group changes all reload through here.
     */
    private void loadGames() {
        // While a game is processing only a restart is noted; handleQueue starts the new load
        // after that game's callback.
        if(queueRunning) {
            restartQueue = true;
            return;
        }

        // Marks a load in progress; the constructor reads this flag to detect a load that never
        // finished.
        AppUtils.setSharedPreferenceBool(mActivity, "InsightsLoading", true);

        // Cleared before the group lookup so that a switch back to all games leaves no old group
        // ids behind.
        filteredGroupGameIds = null;

        if(insightsBrowserCallback != null) {
            insightsBrowserCallback.started();
        }

        // Fresh collections rather than cleared ones, so stats objects from a replaced load are
        // dropped from the map.
        statsForGames = new HashMap<>();
        gameLoadQueue = new ArrayList<>();
        playDates = new HashSet<>();

        // The loader receives the period's last day as the inclusive end; ALL passes null for both
        // ends.
        sortedGames = loader.getPlayCountsPerGame(
                viewMode == InsightsView.ALL ? null : fromDate,
                viewMode == InsightsView.ALL ? null : endDateInclusive,
                activeGameSort == 0 ? AppUtils.SortOption.ALPHABETICAL : AppUtils.SortOption.MOST_PLAYS,
                filterSettings,
                mePlayerId
        );

        // In the all-time view without other filters, counts entered as previously played outside
        // recorded plays are added, and games that have only such counts join the list.
        if(viewMode == InsightsView.ALL && (!filterSettings.isFilterActive() || !filterSettings.isFilterSetOtherThanPeriodSelection())) {
            List<Game> gamesWithPreviouslyPlayedAmount = loader.getBaseGamesWithPreviouslyPlayedAmount();
            if(!gamesWithPreviouslyPlayedAmount.isEmpty()){

                ArrayList<Long> gameIdsWithAmount = new ArrayList<>();
                // Matches by game id; a game found in both lists gets the extra amount added when
                // it is positive.
                for(PlayCounts gamePlays : sortedGames) {
                    for (Game game : gamesWithPreviouslyPlayedAmount) {
                        if(gamePlays.objectId.equals(game.getId())) {
                            gameIdsWithAmount.add(gamePlays.objectId);
                            Integer previouslyPlayedAmount = game.getPreviouslyPlayedAmount();
                            if(previouslyPlayedAmount != null && previouslyPlayedAmount > 0) {
                                gamePlays.playCount += previouslyPlayedAmount;
                            }
                            break;
                        }
                    }
                }

                // Games with an amount but no recorded plays are appended with a count of at least
                // 0 and no locations; they carry an id, so the queue loads their stats like any
                // other.
                for (Game game :  gamesWithPreviouslyPlayedAmount) {
                    if(gameIdsWithAmount.contains(game.getId())) {
                        continue;
                    }
                    PlayCounts gamePlays = new PlayCounts();
                    gamePlays.objectId = game.getId();
                    gamePlays.name = game.getName();
                    Integer previouslyPlayedAmount = game.getPreviouslyPlayedAmount();
                    gamePlays.playCount = previouslyPlayedAmount != null && previouslyPlayedAmount >= 0 ? previouslyPlayedAmount : 0;
                    gamePlays.locationCount = 0;
                    sortedGames.add(gamePlays);
                }

                // Re-sorts because appended games land at the end; the later
                // updatePlayCountsAndHindex reorders by plays again.
                sortGames();
            }
        }

        // The stored selection is "All Games", a name prefixed with "tag:", an id prefixed with
        // "tagId:", or a group name; tagging must be active for any of it to apply.
        String selectedGroupName = !taggingActive ? null : AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");
        if(selectedGroupName != null && !selectedGroupName.equals("All Games")) {
            Group selectedGroup = null;
            Tag tag = null;

            if(selectedGroupName.startsWith("tag:") || selectedGroupName.startsWith("tagId:")) {

                String tagName = "";
                // For "tag:" the rest of the string is the tag name, looked up among personal
                // tags; for "tagId:" it is the tag's id. A bare prefix with nothing after it finds
                // no tag.
                if(selectedGroupName.startsWith("tag:") && selectedGroupName.length() > 4) {
                    tagName = selectedGroupName.substring(4);
                    tag = loader.getTag(tagName, "Personal");
                } else if(selectedGroupName.startsWith("tagId:") && selectedGroupName.length() > 6) {
                    tag = Tag.getInstance(mActivity, selectedGroupName.substring(6));
                    if(tag != null) {
                        tagName = tag.getName();
                    }
                }

                // A tag is turned into a transient group whose filter requires that tag, so the
                // code below treats tags and groups alike.
                if(tag != null) {
                    FilterDefinition definition = new FilterDefinition();
                    FilterRuleTag tagRule = new FilterRuleTag();
                    tagRule.getPositiveTags().add(tag);
                    definition.getTagRulesAnd().add(tagRule);
                    selectedGroup = Group.createGroup(mActivity, tagName, "TagFilter", false, true, 0, definition, false);
                }
            }

            // Otherwise the first group whose name matches and whose type is not "TagFilter" is
            // taken; no match leaves the list unfiltered.
            if(selectedGroup == null) {
                List<Group> groups = loader.getGroupsWithNameLike(selectedGroupName);
                for(Group group : groups) {
                    if (!"TagFilter".equals(group.getType())) {
                        selectedGroup = group;
                        break;
                    }
                }
            }

            // filteredGroupGameIds was cleared above, so the group's game ids are fetched afresh
            // on every load.
            if(selectedGroup != null && filteredGroupGameIds == null) {
                FilterDefinition definition = selectedGroup.getFilterDefinition(mActivity);
                List<Game> filtered= loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, definition);

                filteredGroupGameIds = new ArrayList<>();
                for(Game game : filtered) {
                    filteredGroupGameIds.add(game.getId());
                }
            }

            // Keeps only games that belong to the group, preserving their order.
            if(selectedGroup != null && filteredGroupGameIds != null) {

                ArrayList<PlayCounts> newsortedGames = new ArrayList<>();

                for(PlayCounts game : sortedGames) {
                    if(filteredGroupGameIds.contains(game.objectId)) {
                        newsortedGames.add(game);
                    }
                }

                sortedGames = newsortedGames;
            }
        }

        // Player counts follow the same period as the games query.
        playerCounts = loader.getPlayerCounts(
                viewMode == InsightsView.ALL ? null : fromDate,
                viewMode == InsightsView.ALL ? null : endDateInclusive);

        // Runs before the counters are reset: it sorts the list by plays, so the queue loads most
        // played first, and sets gamesCount so the games tab shows a count during loading.
        updatePlayCountsAndHindex();

        // Init some counts.
        summedPlayCount = 0;
        newGamesCount = 0;
        playMinutes = 0;
        recordedMinutes = 0;
        playerCount = 0;
        locationCount = 0;
        namedPlayerCount = 0;
        npcPlayerCount = 0;
        anonymousPlayerCount = 0;
        namedPlayerIds = new HashSet<>();
        npcPlayerIds = new HashSet<>();
        gamesPlayedOwnedCount = 0;
        baseGamesPlayedOwnedCount = 0;
        // Cleared in place while the other sets are replaced; either way the previous load's
        // values are gone.
        playedGameIds.clear();

        // Each counter here gets its own key list; the per-player ones below share one.
        playCountPerLocation = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerPlayer = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerPlayerCount = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerYear = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerMonth = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerDate = new CounterHashMap<>(new SharedKeyList<>());

        // All per-player maps are built on one shared key list, so they are keyed by the same set
        // of player ids.
        SharedKeyList<Long> sharedGameIdKeys = new SharedKeyList<>();
        playerGameCount = new CounterHashMap<>(sharedGameIdKeys);
        playerPlaysCount = new CounterHashMap<>(sharedGameIdKeys);
        playerPlaysMinusIgnoredAndNoWinLoseCount = new CounterHashMap<>(sharedGameIdKeys);
        playerWinCount = new CounterHashMap<>(sharedGameIdKeys);
        playerWinChanceSum = new StatsHashMap<>(sharedGameIdKeys);
        playerWinPercentage = new StatsHashMap<>(sharedGameIdKeys);
        playerEstTotalPlayTime = new CounterHashMap<>(sharedGameIdKeys);
        playerRecordedPlayTime = new CounterHashMap<>(sharedGameIdKeys);
        playDatesPerPlayer = new HashMap<>();

        playerDaysPlayed = new StatsHashMap<>(sharedGameIdKeys);
        playerNames = new StatsHashMap<>(sharedGameIdKeys);

        // A new heatmap per load, so cells never carry counts over from a previous period.
        heatmapData = new HeatmapFragment.HeatmapData();

        // Total owned base games, without period or group filter; the denominator of the owned
        // base games percentage.
        FilterDefinition baseGameDef = new FilterDefinition();
        FilterRuleCollection baseGameRule = new FilterRuleCollection();
        baseGameRule.setStatusOwned(true);
        baseGameDef.addCollectionRuleAnd(baseGameRule);
        baseGameDef.setGameType(FilterDefinition.GAME_TYPE_BASE);
        totalBaseGamesOwned = loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseGameDef).size();

        // Init and gather counts.
        SharedKeyList<Integer> dayOfWeekKeys = new SharedKeyList<>();
        sortedPlayerIds = new ArrayList<>();
        // The weekday keys are added Sunday through Saturday, Calendar's numbering 1 to 7, which
        // the days-of-week chart later rotates to the locale's first weekday.
        dayOfWeekKeys.add(Calendar.SUNDAY);
        dayOfWeekKeys.add(Calendar.MONDAY);
        dayOfWeekKeys.add(Calendar.TUESDAY);
        dayOfWeekKeys.add(Calendar.WEDNESDAY);
        dayOfWeekKeys.add(Calendar.THURSDAY);
        dayOfWeekKeys.add(Calendar.FRIDAY);
        dayOfWeekKeys.add(Calendar.SATURDAY);
        playCountPerDayOfWeek = new CounterHashMap<>(dayOfWeekKeys);

        // The queue shares the PlayCounts objects with sortedGames rather than copying them.
        gameLoadQueue.addAll(sortedGames);
        // Processes the first game; the rest follow through each stats callback.
        handleQueue();

        // Shows the new period and the loading state at once, before the totals are complete.
        notifyDataSetChanged();
    }

    /**
     * Fills the count cells from the loaded stats and the detail cell according to the saved
     * column option; the bind calls it only once stats have loaded.
     */
    private void setGameDetails(InsightsGameHolder holder, BGSGameStats gameStats) {

        final int playCount = gameStats.getBasePlayCount();

        // Read on every bind, so a change from the options menu takes effect with the next
        // refresh.
        int detailViewMode = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

        // Zero plays show "-" rather than 0.
        holder.mPlayCountText.setText(playCount == 0 ? "-" : String.format("%1$d", playCount));
        holder.mLocationCountText.setText(String.format("%1$d", gameStats.getLocationCount()));
        // The player cell counts named players plus anonymous players of this game.
        holder.mPlayerCountText.setText(String.format("%1$d", gameStats.getNamedPlayerCount() + gameStats.getAnonymousPlayerCount()));
        // The new marker is hidden in the all-time view and for games not new for me.
        holder.newIcon.setVisibility(viewMode == InsightsView.ALL || !gameStats.isNewForMe() ? View.INVISIBLE : View.VISIBLE);

        // The detail cell needs the extra statistics and a non-negative column option; otherwise
        // it is removed from layout.
        if(deepstatsActive && detailViewMode >= 0) {
            holder.mTimePlayedText.setVisibility(View.VISIBLE);
            // Option 0 shows estimated total time and marks it when it differs from the recorded
            // total.
            if(detailViewMode == 0) {
                int durationRecorded = gameStats.getTotalDurationMin();
                int durationEstimated = gameStats.getEstimatedTotalDurationMin();
                holder.mTimePlayedText.setText(AppUtils.formatTotalTime(
                        mActivity,
                        durationEstimated,
                        durationRecorded != durationEstimated,
                        true));
            } else if(detailViewMode < 5) {
                // Options 1 to 4 pick one cost figure; a null cost shows "-".
                BigDecimal costData = null;
                if(detailViewMode == 1) {
                    costData = gameStats.getCostPerPlay();
                } else if(detailViewMode == 2) {
                    costData = gameStats.getCostPerHour();
                } else if(detailViewMode == 3) {
                    costData = gameStats.getCostPerPlayer();
                } else if(detailViewMode == 4) {
                    costData = gameStats.getCostPerPlayerHour();
                }

                holder.mTimePlayedText.setText(costData != null
                        ? costNumberFormat.format(costData)
                        : "-");
            } else if(detailViewMode == 5) {
                // Option 5 counts distinct play dates of this game in the period.
                int daysPlayed = gameStats.getPlayDates().size();
                holder.mTimePlayedText.setText( String.format("%1$d", daysPlayed));
            } else if(detailViewMode == 6) {
                // Option 6 shows my rating with one decimal, or "-" when the game or rating is
                // missing.
                Game game = gameStats.getGame(mActivity);
                BigDecimal rating = game != null ? game.getMyRating() : null;

                if(rating == null) {
                    holder.mTimePlayedText.setText("-");
                } else {
                    holder.mTimePlayedText.setText(ratingFormatter.format(rating));
                }
            }
        } else {
            holder.mTimePlayedText.setVisibility(View.GONE);
        }
    }

    /**
     * Walks players in the current order and stops at the first whose count is below its 1-based
     * rank; counts 8, 5, 2 give pIndex 2. It must run after sortedPlayerIds is set, since it reads
     * that order.
     */
    private void setPIndexBasedOn(CounterHashMap<Long, Counter> playerCounts) {
        pIndex = 0;
        int counter = 0;
        for (Long playerId : sortedPlayerIds) {
            counter++;
            if(playerCounts.get(playerId).getValue() < counter) {
                break;
            }
            pIndex = counter;
        }
    }

    /**
     * CUSTOM only opens the period selector; the mode changes later in setFilterSettings when a
     * period comes back. Other modes clear the filter dates, save the mode and reload.
     */
    private void setViewMode(InsightsView mode) {
        if(mode == InsightsView.CUSTOM) {
            showingTimeFilter = true;
            AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
        } else {
            filterSettings.setFilterFromDate(null);
            filterSettings.setFilterToDate(null);
            viewMode = mode;
            AppUtils.setSharedPreferenceString(mActivity, "prefInsightsView", mode.name());
            setFromToDate();
            loadGames();
        }
    }

    /**
     * Derives fromDate, toDate and endDateInclusive from the view mode. In CUSTOM mode a missing
     * end date means now, and toDate is one day past the inclusive end.
     */
    private void setFromToDate() {
        if(viewMode == InsightsView.CUSTOM) {
            fromDate = filterSettings.getFilterFromDate();
            endDateInclusive = filterSettings.getFilterToDate();
            if(endDateInclusive == null) {
                endDateInclusive = new Date(); // Today.
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(endDateInclusive);
            cal.add(Calendar.DATE, 1);

            toDate = cal.getTime();
        } else {
            // Other modes start at 10:00 on the first day of the selected month, or of January for
            // YEAR and ALL; ALL's dates are computed but not passed on.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 10);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.YEAR, selectedYear);
            cal.set(Calendar.MONTH, viewMode == InsightsView.MONTH ? selectedMonth : 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            fromDate = cal.getTime();

            // toDate is one month or one year later and endDateInclusive one day before that: a
            // February start gives a toDate on the first of March and an inclusive end on the last
            // day of February.
            cal.add(viewMode == InsightsView.MONTH ? Calendar.MONTH : Calendar.YEAR, 1);
            toDate = cal.getTime();

            cal.add(Calendar.DATE, -1);
            endDateInclusive = cal.getTime();
        }
    }

    /**
     * Opens the purchase screen for the extra statistics when a locked value is tapped.
     */
    private void popupDeepstatsInfo() {
        Intent iap = new Intent(mActivity, IAPActivity.class);
        Bundle bun = new Bundle();
        bun.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
        bun.putBoolean("isIapPopup", true);
        iap.putExtras(bun);
        mActivity.startActivity(iap);
    }

	/**
	 * Shows recorded and estimated total minutes from the last load side by side.
	 */
	private void showDetailedTimePlayed() {
		String recTimeDesc = mActivity.getString(R.string.recorded_label) + " " + AppUtils.formatTotalTime(mActivity, recordedMinutes, false, false);
		String estTimeDesc = mActivity.getString(R.string.estimated_label) + " " + AppUtils.formatTotalTime(mActivity, playMinutes, false, false);
		AppUtils.displayAlert(mActivity, mActivity.getString(R.string.option_total_time_played),	recTimeDesc + "\n" + estTimeDesc, mActivity.getString(R.string.alert_OK), null);
	}

	private void sortGames() {
		// Orders sortedGames by activeGameSort, saving the code first. Comparators that need stats
		// put games without stats last, and ties fall back to the collator on each game's sortable
		// name.
		AppUtils.setSharedPreferenceInt(mActivity,"prefInsightsActiveGameSort", activeGameSort);

		// Longest estimated play time first, then most plays, then name; reused by sort codes 1
		// and 2.
		final Comparator<PlayCounts> playTimeComparator = new Comparator<PlayCounts>() {
			@Override
			public int compare(PlayCounts a, PlayCounts b) {

				BGSGameStats statsA = statsForGames.get(a.objectId);
				BGSGameStats statsB = statsForGames.get(b.objectId);

				// A game with stats sorts before one without, and two without compare equal, so
				// the stable sort keeps their prior order.
				if (statsA == null) {
					if(statsB == null)
						return 0;
					else return 1;
				}  else if (statsB == null) {
					return -1;
				} else {
					int ptA = statsB.getEstimatedTotalDurationMin();
					int ptB = statsA.getEstimatedTotalDurationMin(); // inverted because we use descending order

					if (ptA == ptB){
						if(b.playCount == a.playCount) { // even number of plays
							return collator.compare(AppUtils.sortableName(a.name,articles), AppUtils.sortableName(b.name,articles));
						} else{
							return Integer.compare(b.playCount, a.playCount); // most played first
						}
					} else{ // uneven numbers of playtime
						return Integer.compare(ptA, ptB); // longest playtime first
					}
				}
			}
		};

		// Name order uses the collator on the sortable form of each name.
		if(activeGameSort == 0) {
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					return  collator.compare(AppUtils.sortableName(a.name,articles), AppUtils.sortableName(b.name,articles));
				}
			});
		} else if(activeGameSort == 1) {
			// Most plays first; ties go to play time when the extra statistics are enabled,
			// otherwise to name.
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					if(b.playCount == a.playCount) {
						if(deepstatsActive)
							return playTimeComparator.compare(a,b);
						else
							return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
					} else
						return Integer.compare(b.playCount, a.playCount); // most played first
				}
			});
		} else if(activeGameSort == 3) {
			// Most locations first, ties by name.
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					if(b.locationCount == a.locationCount) {
						return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
					} else
						return Integer.compare(b.locationCount, a.locationCount); // most locations first
				}
			});
		} else if(activeGameSort == 2) {
			// Sort code 2 follows the detail column on screen: 0 play time, 5 days played, 6
			// rating and anything else a cost figure; for an option that picks no cost, every pair
			// compares equal and the order stays as it was.
			int detailColumnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

			if(detailColumnOption == 0) {
				Collections.sort(sortedGames, playTimeComparator);
			} else {

			if(detailColumnOption == 5) { // played amount
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						if (statsA == null) {
							if (statsB == null)
								return 0;
							else
								return 1;
						} else if (statsB == null) {
							return -1;
						} else {
							List<String> datesA = statsA.getPlayDates();
							List<String> datesB = statsB.getPlayDates();
							// Counts distinct dates, so two plays on one day count once.
							int countA = datesA.size();
							int countB = datesB.size();

							if (countA == countB) {
								return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
							} else {
								return Integer.compare(countB, countA); // most played first
							}
						}
					}
				});
			} else if(detailColumnOption == 6) { // rating
				// Highest rating first; a missing rating counts as 0, and games without stats or
				// game record go last.
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						Game gameA = statsA == null ? null : statsA.getGame(mActivity);
						Game gameB = statsB == null ? null : statsB.getGame(mActivity);

						if(gameA == null) {
							if(gameB == null)
								return 0;
							else return 1;
						} else if(gameB == null) {
							return -1;
						} else {
							BigDecimal rA = gameA.getMyRating();
							BigDecimal rB = gameB.getMyRating();

							if(rA == null) rA = new BigDecimal(0);
							if(rB == null) rB = new BigDecimal(0);

							if (rA.equals(rB))
								return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
							else
								return rB.compareTo(rA); // highest rating first
						}
					}
				});
			} else {
				// Lowest cost first. A missing cost is replaced by 1000, which puts it after every
				// lower cost.
				Collections.sort(sortedGames, new Comparator<PlayCounts>() {
					@Override
					public int compare(PlayCounts a, PlayCounts b) {
						BGSGameStats statsA = statsForGames.get(a.objectId);
						BGSGameStats statsB = statsForGames.get(b.objectId);

						BigDecimal dA;
						BigDecimal dB;

						if (statsA == null) {
							if (statsB == null)
								return 0;
							else
								return 1;
						} else if (statsB == null) {
							return -1;
						} else {
							dA = null;
							dB = null;
							if (detailColumnOption == 1) { // cost per play
								dA = statsA.getCostPerPlay();
								dB = statsB.getCostPerPlay();
							} else if (detailColumnOption == 2) { // per hour
								dA = statsA.getCostPerHour();
								dB = statsB.getCostPerHour();
							} else if (detailColumnOption == 3) { // per player
								dA = statsA.getCostPerPlayer();
								dB = statsB.getCostPerPlayer();
							} else if (detailColumnOption == 4) { // per playerHour
								dA = statsA.getCostPerPlayerHour();
								dB = statsB.getCostPerPlayerHour();
							}
							if (dA == null) dA = new BigDecimal(1000); // move unknown to the end
							if (dB == null) dB = new BigDecimal(1000);
							// Plain compareTo, so the lower cost sorts first.
							return dA.compareTo(dB);
						}
					}
				});
			}
			}
		} else if(activeGameSort == 4) {
			// Most players first, counting named plus anonymous players per game; ties by name.
			Collections.sort(sortedGames, new Comparator<PlayCounts>() {
				@Override
				public int compare(PlayCounts a, PlayCounts b) {
					BGSGameStats statsA = statsForGames.get(a.objectId);
					BGSGameStats statsB = statsForGames.get(b.objectId);

					if(statsA == null) {
						if(statsB == null)
							return 0;
						else
							return 1;
					} else if(statsB == null) {
						return -1;
					} else {

						// Descending order comes from taking each count from the opposite side.
						int numA = statsB.getNamedPlayerCount() + statsB.getAnonymousPlayerCount();
						int numB = statsA.getNamedPlayerCount() + statsA.getAnonymousPlayerCount(); //reversed for descending

						if (numA == numB)
							return collator.compare(AppUtils.sortableName(a.name, articles), AppUtils.sortableName(b.name, articles));
						else
							return Integer.compare(numA, numB); // most players first
					}
				}
			});
		}
	}

	/**
	 * Orders sortedPlayerIds by activePlayerSort, saving the code first, and recomputes pIndex for
	 * the count-based sorts.
	 */
	private void sortPlayers() {
		AppUtils.setSharedPreferenceInt(mActivity,"prefInsightsActivePlayerSort", activePlayerSort);

		// Reset so sorts that do not compute pIndex hide the marker line.
		pIndex = 0;

		if(activePlayerSort == 0) {
			// Name order uses the collator directly on player names, without the article handling
			// used for games.
			sortedPlayerIds = playerNames.getKeysOrderedByValues(new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return collator.compare(a, b);
				}
			});
		} else if(activePlayerSort == 1) {
			// Play and game counts order highest first, then set pIndex from the same map.
			sortedPlayerIds = playerPlaysCount.getKeysOrderedByValuesDesc();
			setPIndexBasedOn(playerPlaysCount);
		} else if(activePlayerSort == 2) {
			sortedPlayerIds = playerGameCount.getKeysOrderedByValuesDesc();
			setPIndexBasedOn(playerGameCount);
		} else if(activePlayerSort == 4) {
			// Win count and win percentage orders come straight from the maps, highest first.
			sortedPlayerIds = playerWinCount.getKeysOrderedByValuesDesc();
		} else if(activePlayerSort == 3) {
			sortedPlayerIds = playerWinPercentage.getKeysOrderedByValuesDesc();
		} else if(activePlayerSort == 5) {
			// Code 5 follows the extra column: average win chance when the extra statistics are
			// off or option 0 is chosen, otherwise total estimated minutes or days played; any
			// other option keeps the previous order.
			int detailColumnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);
			if (!deepstatsActive || detailColumnOption == 0) { // if disabled or option 0 selected -> sort by average win chance
				// Copies the player ids so the list can be sorted in place by the comparator
				// below.
				final ArrayList<Long> al= new ArrayList<>(playerNames.getKeysOrderedByValuesDesc());
				sortedPlayerIds = al;

				final Comparator<Long> playerWinPercentageComparator = new Comparator<Long>() {
					@Override
					public int compare(Long pA, Long pB) {
						int winPA = playerPlaysMinusIgnoredAndNoWinLoseCount.get(pA).getValue();
						int winPB = playerPlaysMinusIgnoredAndNoWinLoseCount.get(pB).getValue();

						BigDecimal wCA = playerWinChanceSum.get(pA);
						BigDecimal wCB = playerWinChanceSum.get(pB);

						// Average win chance is the weighted sum divided by win-or-lose plays to
						// two decimals, or 0 with no such plays or no chance data.
						BigDecimal avgWCA = (winPA == 0 || wCA == null) ? BigDecimal.ZERO : wCA.divide(new BigDecimal(winPA), 2, RoundingMode.HALF_UP);
						BigDecimal avgWCB = (winPB == 0 || wCB == null) ? BigDecimal.ZERO : wCB.divide(new BigDecimal(winPB), 2, RoundingMode.HALF_UP);
						int ddwcA = avgWCA.intValue(); // intValue -> round down
						int ddwcB = avgWCB.intValue();
						// Equal truncated averages fall back to most plays, then name; 44.9 and
						// 44.1 tie at 44.
						if (ddwcA == ddwcB) { // equal average win chance
							int plAmA = playerPlaysCount.get(pA).getValue();
							int plAmB = playerPlaysCount.get(pB).getValue();
							if (plAmA == plAmB) { // equal playamount
								// then names will decide
								String cplx1 = playerNames.get(pA);
								String cplx2 = playerNames.get(pB);
								return collator.compare(cplx1, cplx2);
							} else
								return Integer.compare(plAmB, plAmA);
						} else
							return Integer.compare(ddwcB, ddwcA);
					}
				};

				// Sorts the copied list in place; sortedPlayerIds already refers to it.
				Collections.sort(al,playerWinPercentageComparator);
			} else {
				if(detailColumnOption == 1) { // most est play minutes
					sortedPlayerIds = playerEstTotalPlayTime.getKeysOrderedByValuesDesc();
				} else if(detailColumnOption == 2) { // most days with plays
					sortedPlayerIds = playerDaysPlayed.getKeysOrderedByValuesDesc();
				}
			}
		}
	}

    /**
     * Player counts from the latest load; each reload replaces the list rather than updating it.
     */
    public ArrayList<Integer> getPlayerCounts() {
        return playerCounts;
    }

    /**
     * Maps a position to a row kind. With five headers: 0 stats, 1 history, 2 charts, 3 list
     * switcher, 4 games or players header, then one row per item, then the footer at size + 5.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // count is the size of the active list; the footer sits directly after it.
        int count = activeList == 0 ? sortedGames.size() : sortedPlayerIds.size();
        if (position == count + headerItemCount) {
            return 4;
        } else if (position == headerItemCount - 2) {
            // headerItemCount - 2 is the switcher: position 3 with five headers, 2 with four.
            return 5;
        } else if (position == headerItemCount - 1) {
            if (activeList == 0) {
                return 2;
            } else if (activeList == 1) {
                return 6;
            }
        } else if (position == 1) {
            // History is position 1 with either header count.
            return 9;
        } else if (position == headerItemCount - 3) {
            // With four headers headerItemCount - 3 is 1, which the history check above already
            // claims, so the charts row disappears while sharing without charts.
            return 1;
        } else if (activeList == 0 && position < sortedGames.size() + headerItemCount) {
            return 3;
        } else if (activeList == 1 && position < sortedPlayerIds.size() + headerItemCount) {
            return 7;
        }
        // Positions past the list that reach here get a footer holder.
        return 4;
    }

    /**
     * While the activity heads to the dashboard only the stats row exists; otherwise the count is
     * headers, the active list and one footer.
     */
    @Override
    public int getItemCount() {
        if (mActivity.isGoingToDashboard()) {
            return 1;
        } else {
            return activeList == 0 ? sortedGames.size() + headerItemCount + 1 : sortedPlayerIds.size() + headerItemCount + 1;
        }
    }

    /**
     * Recomputes total plays, game count, per-level counts and h-index from sortedGames, and
     * leaves the list sorted by plays, most first; callers that show another order call sortGames
     * afterwards.
     */
    private void updatePlayCountsAndHindex() {
        hIndex = 0;
        countPerLevel.clear();
        playCount = 0;
        gamesCount = sortedGames.size();
        // The h-index loop below needs this descending order.
        Collections.sort(sortedGames, new Comparator<PlayCounts>() {
            @Override
            public int compare(PlayCounts o1, PlayCounts o2) {
                return Integer.compare(o2.playCount, o1.playCount);
            }
        });
        for (int i = 0; i < gamesCount; i++) {
            PlayCounts playCount = sortedGames.get(i);
            this.playCount += playCount.playCount;
            // Levels are ordered highest first, so the first level reached is the game's highest
            // and each game counts under one level.
            for (AchievementLevel achievementLevel : achievementLevels) {
                if (playCount.playCount >= achievementLevel.level) {
                    Integer levelCount = countPerLevel.get(achievementLevel.level);
                    if (levelCount == null) {
                        levelCount = 0;
                    }
                    countPerLevel.put(achievementLevel.level, ++levelCount);
                    break;
                }
            }
            // In descending order the condition holds for a leading run of games; counts 10, 4, 3,
            // 1 set hIndex to 1, 2 and 3 and then stop at the fourth game, giving 3.
            if (playCount.playCount > i) {
                hIndex = i + 1;
            }
        }
    }

    /**
     * Restores the orientation changed for the heatmap on the VERSION_CODES.O platform level, and
     * in CUSTOM mode refreshes the filter dates and reloads only if they moved.
     */
    public void checkTimeShifted() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (savedOrientation != null) {
                mActivity.setRequestedOrientation(savedOrientation);
                savedOrientation = null;
            }
        }
        if (viewMode == InsightsView.CUSTOM) {
            // The previous dates are taken before updateFilterSettingsDates recomputes them.
            Date currentFromDate = filterSettings.getFilterFromDate(), currentToDate = filterSettings.getFilterToDate();
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            // The reload runs only when a recomputed date differs from the stored one.
            if (!currentFromDate.equals(filterSettings.getFilterFromDate()) || !currentToDate.equals(filterSettings.getFilterToDate())) {
                setFromToDate();
                loadGames();
            }
        }
    }

    /**
     * Posts the refresh 100 ms later on the current thread's looper instead of running it at once.
     */
    public void configurationChanged() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 100);
    }

    /**
     * When the period selector closes without a change outside CUSTOM mode, the filter dates are
     * refreshed and the adapter reloads through setFilterSettings.
     */
    public void filterReturnedUnchanged() {
        if (viewMode != InsightsView.CUSTOM && showingTimeFilter) {
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            setFilterSettings(filterSettings);
        }
    }

    /**
     * True when the dashboard bars stand for the 12 months of one year: in the year view, and in
     * CUSTOM only when the plays span more than one month but not more than one year; this matches
     * the last branch of getDashboardBarValuesAndLabels.
     */
    public boolean getDashboardBarIsMonths() {
        return viewMode != InsightsView.MONTH && ((viewMode != InsightsView.CUSTOM) || (playCountPerMonth.size() > 1))
                && viewMode != InsightsView.ALL && ((viewMode != InsightsView.CUSTOM) || (playCountPerYear.size() <= 1));
    }

    /**
     * Returns two arrays, bar values and their labels. Labels are filled only for the custom day
     * range, with days of month, and for year bars, with years; the month-view day bars and the 12
     * month bars leave the second array empty.
     */
    public Integer[][] getDashboardBarValuesAndLabels() {
        List<Integer> elements = new ArrayList<>(), time = new ArrayList<>();
        // Month view: one bar per day, with the month's length found by stepping to the next
        // month's first day and back one.
        if (viewMode == InsightsView.MONTH) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int days = calendar.get(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= days; ++i) {
                elements.add(playCountPerDate.get(i).getValue());
            }
        } else if (viewMode == InsightsView.CUSTOM && playCountPerMonth.size() <= 1) {
            // Custom range within one month: walks day by day from the filter's from date up to
            // before its to date, reading each day from the heatmap, where a missing cell counts
            // 0.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(filterSettings.getFilterFromDate());

            while (calendar.getTime().before(filterSettings.getFilterToDate())) {
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // The heatmap has no year, so a day's cell holds every loaded play on that month
                // and day.
                HeatmapFragment.HeatmapMonth heatmap = heatmapData.months.size() <= month ? null : heatmapData.months.get(month);
                HeatmapFragment.HeatmapDay date = heatmap == null || heatmap.days.size() < day ? null : heatmap.days.get(day - 1);
                elements.add(date == null ? 0 : date.playCount);
                time.add(day);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (viewMode == InsightsView.ALL || ((viewMode == InsightsView.CUSTOM) && (playCountPerYear.size() > 1))) {
            // Year bars in ascending year order.
            List<Integer> years = playCountPerYear.getKeyList();
            Collections.sort(years);
            for (Integer year : years) {
                elements.add(playCountPerYear.get(year).getValue());
                time.add(year);
            }
        } else {
            // Otherwise 12 month bars with keys 1 to 12.
            for (int i = 1; i <= 12; ++i) {
                elements.add(playCountPerMonth.get(i).getValue());
            }
        }
        return new Integer[][]{
                elements.toArray(new Integer[0]),
                time.toArray(new Integer[0])
        };
    }

    public String getDashboardPeriod() {
        return periodShortText;
    }

    /**
     * Reports "plays", or "playTime" only when sort code 2 shows play time; every other sort gives
     * an empty string.
     */
    public String getDashboardSort() {
        if (activeGameSort == 1) {
            return "plays";
        } else if (activeGameSort == 2) {
            if (AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0) == 0) {
                return "playTime";
            }
        }
        return "";
    }

    /**
     * Returns, in order: total plays, h-index, games, new games, players, locations, rounded
     * hours, days played and named players; callers depend on this order.
     */
    public Integer[] getDashboardStats() {
        List<Integer> elements = new ArrayList<>();
        elements.add(summedPlayCount);
        elements.add(hIndex);
        elements.add(gamesCount);
        elements.add(newGamesCount);
        elements.add(playerCount);
        elements.add(locationCount);
        // Minutes round to the nearest hour: 90 gives 2 and 89 gives 1.
        int hours = playMinutes / 60;
        elements.add(playMinutes % 60 >= 30 ? ++hours : hours);
        elements.add(playDates.size());
        elements.add(namedPlayerCount);
        return elements.toArray(new Integer[0]);
    }

    /**
     * direction -1 or 1 steps the month or year; 0 jumps to the current month and year, or opens
     * the period selector in CUSTOM mode. ALL ignores every direction and CUSTOM ignores steps.
     */
    public void handleTimeNavigation(int direction) {
        if (direction != 0) {
            if (viewMode == InsightsView.MONTH) {
                selectedMonth += direction;
                // Months wrap across years: stepping back from January gives December of the
                // previous year.
                if (selectedMonth < 0) {
                    selectedMonth = 11;
                    selectedYear--;
                } else if (selectedMonth == 12) {
                    selectedMonth = 0;
                    selectedYear++;
                }
            } else if (viewMode == InsightsView.YEAR) {
                selectedYear += direction;
            } else {
                return;
            }
        } else {
            if (viewMode == InsightsView.ALL) {
                return;
            } else if (viewMode == InsightsView.CUSTOM) {
                showingTimeFilter = true;
                AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
                return;
            }
            // Jumping to now resets both month and year, also in the year view, and skips the
            // reload when already there.
            Calendar calendar = Calendar.getInstance();
            if (selectedMonth != calendar.get(Calendar.MONTH) || selectedYear != calendar.get(Calendar.YEAR)) {
                selectedMonth = calendar.get(Calendar.MONTH);
                selectedYear = calendar.get(Calendar.YEAR);
            } else {
                return;
            }
        }
        // Both selections are saved before the reload so they survive a restart.
        AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsYearSelection", selectedYear);
        AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsMonthSelection", selectedMonth);
        setFromToDate();
        loadGames();
    }

    /**
     * Stores the dropdown choice as a group key: a tag becomes "tagId:" plus its id, a group its
     * data name, and anything else its display name; then reloads.
     */
    public void groupFilterChanged(CollectionDropdownFragment.CollectionDropDownItem item) {
        String selectedGroup = item.getName(), groupName = selectedGroup;
        if (item instanceof Tag) {
            groupName = "tagId:" + ((Tag) item).getUuid();
        }
        if (item instanceof Group) {
            groupName = ((Group) item).getDataName();
        }
        AppUtils.setSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", groupName);
        loadGames();
    }

    /**
     * Returns the live list in the current sort; it changes with each reload and sort.
     */
    public List<PlayCounts> getSortedGames() {
        return sortedGames;
    }

    /**
     * Returns the live map; a reload replaces it with a new one.
     */
    public HashMap<Long, BGSGameStats> getStatsForGames() {
        return statsForGames;
    }

    /**
     * True while a game's stats are being gathered; the history row skips drawing its bars while
     * it is true.
     */
    public boolean isLoading() {
        return queueRunning;
    }

    /**
     * Row holding the games and players tabs, the help icon, the column options button and a
     * heading shown only when sharing.
     */
    public class ListSwitcherViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TabLayout tabLayout;
        public final ImageView helpIcon;
        public final ImageButton contextButton;
        public final TextView sharingListHeader;

        public ListSwitcherViewHolder(View itemView) {
            super(itemView);

            this.mView = itemView;
            tabLayout = itemView.findViewById(R.id.listSwitchTabLayout);
            helpIcon = itemView.findViewById(R.id.helpIcon);
            contextButton = itemView.findViewById(R.id.contextButton);
            sharingListHeader = itemView.findViewById(R.id.sharingListHeader);
        }
    }

    /**
     * Row for the play history bars; the bind indexes the layout's bar and label children
     * directly, up to 32 of each.
     */
    public class InsightsHistoryHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageButton heatmapButton;
        public final LinearLayout historyBarContainer;
        public final LinearLayout historyLabelContainer;

        public InsightsHistoryHolder(View itemView) {
            super(itemView);

            this.mView = itemView;

            heatmapButton = itemView.findViewById(R.id.heatmapButton);
            historyBarContainer = itemView.findViewById(R.id.historyBarContainer);
            historyLabelContainer = itemView.findViewById(R.id.historyLabelContainer);
        }
    }

    /**
     * Binds every row kind from the current aggregates. Holders are recognised by class, and since
     * rows are recycled, each branch sets the visibilities and listeners it uses instead of
     * relying on earlier state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof InsightsGameHolder) { // Game item
            final InsightsGameHolder itemHolder = (InsightsGameHolder) holder;
            PlayCounts gameinfo = getCountsForGame(position);
            itemHolder.gameId = gameinfo.objectId;

            // A game without a name shows the no-game label.
            itemHolder.mGameName.setText(gameinfo.name==null? mActivity.getText(R.string.no_game) : gameinfo.name);

            // The rank shown is 1-based: the first list position shows 1.
            itemHolder.mNr.setText(String.format("%1$d", position - headerItemCount + 1));

            // Detail cells start hidden and are only filled in by setGameDetails once stats exist.
            itemHolder.mTimePlayedText.setVisibility(View.GONE);

            itemHolder.newIcon.setVisibility(View.INVISIBLE);

            // The h-index marker goes on the first row beyond the h-index set, and only in play
            // order; with an h-index of 3 it is on the row ranked 4.
            itemHolder.hIndexLine.setVisibility(((position - headerItemCount == hIndex) && (activeGameSort == 1)) ? View.VISIBLE : View.GONE);

            int textColor = textColorBlack;
            boolean dark = AppUtils.inDarkMode(mActivity);

            // The default background is set first so a recycled row loses its previous level
            // color; the loop then applies the highest level reached.
            itemHolder.background.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.background));
            for(AchievementLevel level : achievementLevels) {
                if(gameinfo.playCount >= level.level) {
                    // Dark mode uses the level's dark color.
                    itemHolder.background.setBackgroundColor(dark? level.darkColor : level.color);
                    break;
                }
            }

            itemHolder.mNr.setTextColor(textColor);
            itemHolder.mGameName.setTextColor(textColor);
            itemHolder.mTimePlayedText.setTextColor(textColor);

            itemHolder.mPlayCountText.setTextColor(textColor);
            itemHolder.mLocationCountText.setTextColor(textColor);

            itemHolder.mPlayerCountText.setTextColor(textColor);

            // Until the stats load, the row shows the loader's counts and "..." for players.
            BGSGameStats stats = statsForGames.get(itemHolder.gameId);
            if(stats != null && stats.statsLoaded()) {
                setGameDetails(itemHolder, stats);
            }
            else {
                itemHolder.mPlayCountText.setText(String.format("%1$d", gameinfo.playCount));

                itemHolder.mLocationCountText.setText(String.format("%1$d", gameinfo.locationCount));

                itemHolder.mPlayerCountText.setText("...");
            }

            itemHolder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Id 0 is the row for plays without a game; it opens the plays list limited to
                    // those plays.
                    if(itemHolder.gameId == 0) {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
                        bundle.putBoolean("onlyWithoutGame", true);
                        intent.putExtras(bundle);
                        mActivity.startActivity(intent);
                        return;
                    }

                    Intent intent = new Intent(mActivity, GameOverviewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("gameId", itemHolder.gameId);

                    // The game overview gets its own filter with this period and the active
                    // filter's player, location, player count, new-to-me and tag settings, so it
                    // shows the same slice of plays.
                    FilterSettings tmpFilterSettings = new FilterSettings();

                    if(viewMode != InsightsView.ALL) {
                        tmpFilterSettings.setFilterFromDate(fromDate);

                        // toDate is exclusive, so one day is taken off to pass the period's last
                        // day.
                        if (toDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(toDate);
                            cal.add(Calendar.DATE, -1);

                            tmpFilterSettings.setFilterToDate(cal.getTime());
                        }

                        // Marks the period as a special period and gives it the same title as the
                        // stats row.
                        tmpFilterSettings.setPeriodSelectionFilter(FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal());
                        tmpFilterSettings.setPeriodSelectionTitle(periodText);
                    }

                    tmpFilterSettings.setFilterActive(true);

                    if(filterSettings.isFilterActive()) {
                        tmpFilterSettings.setFilteredPlayerIds(filterSettings.getFilteredPlayerIds());
                        tmpFilterSettings.setAndPlayerFilter(filterSettings.isAndPlayerFilter());
                        tmpFilterSettings.setExactPlayerFilter(filterSettings.isExactPlayerFilter());
                        tmpFilterSettings.setFilteredLocationIds(filterSettings.getFilteredLocationIds());
                        tmpFilterSettings.setFilteredPlayerCounts(filterSettings.getFilteredPlayerCounts());
                        tmpFilterSettings.setNewToMeFilter(filterSettings.isNewToMeFilter());

                        tmpFilterSettings.setPositiveNegativeTagIdsList(filterSettings.getPositiveNegativeTagIdsList());
                    }

                    bundle.putSerializable("filterSettings", tmpFilterSettings);

                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });

            // Swipes on any list row switch between the games and players tabs.
            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    activatePlayersTab();
                }

                @Override
                public void onSwipeRight() {
                    activateGamesTab();
                }
            });

        }
        else if (holder instanceof InsightsGamesHeaderHolder) { // GamesHeader item
            final InsightsGamesHeaderHolder itemHolder = (InsightsGamesHeaderHolder) holder;

            itemHolder.levelLegendContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayAchievementLevels();
                }
            });

            // Legend entries are rebuilt on each bind, so old entries are removed first.
            itemHolder.achievementLevelLegends.removeAllViews();

            boolean dark = AppUtils.inDarkMode(mActivity);

            // Each visible level adds one legend entry with its game count and a label such as
            // "10+".
            for (AchievementLevel level : getVisibleLegendLevels()) {
                mActivity.getLayoutInflater().inflate(R.layout.fragment_list_item_achievement_level_legend, itemHolder.achievementLevelLegends, true);

                View child = itemHolder.achievementLevelLegends.getChildAt(itemHolder.achievementLevelLegends.getChildCount()-1);

                Integer entry = countPerLevel.get(level.level);

                View layout = child.findViewById(R.id.listItem);
                TextView levelValue = child.findViewById(R.id.levelValue);
                TextView levelLabel = child.findViewById(R.id.levelLabel);
                levelValue.setText(String.format("%1$d", entry==null? 0 : entry));
                levelLabel.setText(String.format("%1$d+", level.level));

                levelValue.setBackgroundColor(dark? level.darkColor : level.color);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayAchievementLevels();
                    }
                });
            }

            itemHolder.editAchievementLevelsArrow.setVisibility(isSharing? View.INVISIBLE : View.VISIBLE);

            // The header icon follows the detail column option: time for 0, cost for 1 to 4, date
            // for 5 and rating for 6; a negative option or missing extra statistics hides it.
            int columnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

            itemHolder.timePlayedLabel.setVisibility((deepstatsActive && (columnOption >= 0))? View.VISIBLE : View.GONE);

            if(columnOption == 0) {
                itemHolder.timePlayedLabel.setImageResource(R.drawable.small_time_black);
            }
            else if ((columnOption > 0) && (columnOption < 5)) {
                itemHolder.timePlayedLabel.setImageResource(R.drawable.small_cost_black);
            }
            else if (columnOption == 5) {
                itemHolder.timePlayedLabel.setImageResource(R.drawable.small_date_black);
            }
            else if (columnOption == 6) {
                itemHolder.timePlayedLabel.setImageResource(R.drawable.small_rating_black);
            }

            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    activatePlayersTab();
                }

                @Override
                public void onSwipeRight() {
                    activateGamesTab();
                }
            });

            // All sort markers are hidden, then the active one is shown, so recycled headers do
            // not keep an old marker.
            itemHolder.sortedOnGame.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnPlays.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnPlayTime.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnLocations.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnPlayers.setVisibility(View.INVISIBLE);

            if(activeGameSort == 0) {
                itemHolder.sortedOnGame.setVisibility(View.VISIBLE);
            }
            else if (activeGameSort == 1) {
                itemHolder.sortedOnPlays.setVisibility(View.VISIBLE);
            }
            else if (activeGameSort == 2) {
                itemHolder.sortedOnPlayTime.setVisibility(View.VISIBLE);
            }
            else if (activeGameSort == 3) {
                itemHolder.sortedOnLocations.setVisibility(View.VISIBLE);
            }
            else if (activeGameSort == 4) {
                itemHolder.sortedOnPlayers.setVisibility(View.VISIBLE);
            }

            // Tapping a column header changes the game sort, re-sorts the loaded list and
            // refreshes without reloading.
            itemHolder.mGameNameHader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 0;
                    sortGames();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mPlayCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 1;
                    sortGames();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mLocationCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 3;
                    sortGames();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mPlayerCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 4;
                    sortGames();
                    notifyDataSetChanged();
                }
            });

            // The detail column header sets sort code 2, which sorts by whatever that column
            // shows.
            itemHolder.timePlayedLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 2;
                    sortGames();
                    notifyDataSetChanged();
                }
            });


        }
        else if (holder instanceof InsightsPlayersHeaderHolder) { // PlayersHeader item
            final InsightsPlayersHeaderHolder itemHolder = (InsightsPlayersHeaderHolder) holder;

            // Swipes on the header switch tabs as they do on the rows.
            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    activatePlayersTab();
                }

                @Override
                public void onSwipeRight() {
                    activateGamesTab();
                }
            });

            // On small screens the number header is emptied and given zero size to match the
            // player rows.
            if(useSmallScreenDisplay) {
                itemHolder.mGameNrHeader.setText("");
                itemHolder.mGameNrHeader.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }

            itemHolder.sortedOnPlayer.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnPlays.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnGames.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnWinCount.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnWinPercentage.setVisibility(View.INVISIBLE);
            itemHolder.sortedOnExtraColumn.setVisibility(View.INVISIBLE);

            if(activePlayerSort == 0) {
                itemHolder.sortedOnPlayer.setVisibility(View.VISIBLE);
            }
            else if (activePlayerSort == 1) {
                itemHolder.sortedOnPlays.setVisibility(View.VISIBLE);
            }
            else if (activePlayerSort == 2) {
                itemHolder.sortedOnGames.setVisibility(View.VISIBLE);
            }
            else if (activePlayerSort == 4) {
                itemHolder.sortedOnWinCount.setVisibility(View.VISIBLE);
            }
            else if (activePlayerSort == 3) {
                itemHolder.sortedOnWinPercentage.setVisibility(View.VISIBLE);
            }
            else if (activePlayerSort == 5) {
                itemHolder.sortedOnExtraColumn.setVisibility(View.VISIBLE);
            }

            // The extra column icon shows win chance when the extra statistics are off or option 0
            // is chosen, otherwise time or days.
            int columnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);

            if((!deepstatsActive) || (columnOption == 0)) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_win_chance_black);
            }
            else if(columnOption == 1) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_time_black);
            }
            else if(columnOption == 2) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_date_black);
            }

            // Header taps re-sort the already loaded players without a reload.
            itemHolder.mPlayerNameHader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 0;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mPlayCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 1;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mGameCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 2;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mWinCountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 4;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mWinPercentageHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 3;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });

            itemHolder.mWinChanceHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activePlayerSort = 5;
                    sortPlayers();
                    notifyDataSetChanged();
                }
            });
        }
        else if (holder instanceof InsightsPlayerHolder) { // Player item
            final InsightsPlayerHolder itemHolder = (InsightsPlayerHolder) holder;
            // The player id comes from the same position mapping as game rows.
            Long gameId = getPlayerIdForPosition(position);
            itemHolder.playerId = gameId;

            // Small screens fold the rank into the name and shrink the number view to zero size.
            if(useSmallScreenDisplay) {
                itemHolder.mPlayerName.setText(String.format("%1$d", position-headerItemCount+1) + ". " + playerNames.get(gameId));
                itemHolder.mNr.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
                itemHolder.mNr.setText("");
            }
            else {
                itemHolder.mPlayerName.setText(playerNames.get(gameId));
                itemHolder.mNr.setText(String.format("%1$d", position-headerItemCount+1));
            }

            itemHolder.mPlayCountText.setText(String.format("%1$d", playerPlaysCount.get(gameId).getValue()));
            // The second count is the total of all plays in the period, the same for every row.
            itemHolder.mMaxPlayCountText.setText(String.format("%1$d", summedPlayCount));
            itemHolder.mGameCountText.setText(String.format("%1$d", playerGameCount.get(gameId).getValue()));

            // When the star marker is turned off the icon is removed from layout; otherwise it
            // starts invisible and is shown below for new players.
            boolean newlyHidden = AppUtils.getSharedPreferenceBool(mActivity, "InsightsPlayerHideNewPlayersMark", false);

            itemHolder.newIcon.setVisibility(newlyHidden ? View.GONE : View.INVISIBLE);
            // The marker line shows only when pIndex is above 0 and this row's 0-based rank equals
            // it.
            itemHolder.hIndexLine.setVisibility((pIndex > 0) && (position - headerItemCount == pIndex) ? View.VISIBLE : View.GONE);

            // Win percentage and win chance divide by win-or-lose plays only, not all plays.
            int playCount = playerPlaysMinusIgnoredAndNoWinLoseCount.get(gameId).getValue();
            int winCount = playerWinCount.get(gameId).getValue();
            BigDecimal winChanceSum = playerWinChanceSum.get(gameId);

            // Win percentage rounds to a whole number here: 3 of 7 plays gives 43, while the list
            // sort compares the two-decimal 42.86.
            int winPercentage = (playCount == 0) ? 0 : (new BigDecimal(winCount).multiply(new BigDecimal(100)).divide(new BigDecimal(playCount), 0, RoundingMode.HALF_UP).intValue());
            // Win chance is the weighted chance sum divided by win-or-lose plays, e.g. 220 / 5 =
            // 44.
            int winChance = (playCount == 0 || winChanceSum == null) ? 0 : (winChanceSum.divide(new BigDecimal(playCount), 0, RoundingMode.HALF_UP).intValue());

            itemHolder.mWinCountText.setText(String.format("%1$d", winCount));
            itemHolder.mWinPercentageText.setText((playCount==0)?"-":String.format("%1$d%%", winPercentage));

            itemHolder.mExtraColumnContainer.setVisibility(View.VISIBLE);

            // A player counts as new when their first play is at or after the period start; the
            // all-time view never marks players.
            if((viewMode != InsightsView.ALL) && !newlyHidden) {
                Date firstplayDate = loader.getFirstPlayForPlayer(gameId);

                // Each bind asks the loader for the player's first play, once per visible row.
                if((firstplayDate != null) && ((firstplayDate.getTime()) >= fromDate.getTime()))
                    itemHolder.newIcon.setVisibility(View.VISIBLE);
            }

            int shownColumnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);

            if(!deepstatsActive || (shownColumnOption == 0)) {
                itemHolder.mWinChanceText.setVisibility(View.VISIBLE);
                itemHolder.mExtraColumnText.setVisibility(View.INVISIBLE);

                itemHolder.mWinChanceText.setText(playCount == 0 ? "-" : String.format("%1$d%%", winChance));
            }
            else if(shownColumnOption == 1) {
                itemHolder.mWinChanceText.setVisibility(View.INVISIBLE);
                itemHolder.mExtraColumnText.setVisibility(View.VISIBLE);

                // Option 1 shows estimated minutes and marks the value when it differs from
                // recorded minutes.
                int originalMinutes = playerRecordedPlayTime.get(gameId).getValue();
                int newMinutes = playerEstTotalPlayTime.get(gameId).getValue();

                itemHolder.mExtraColumnText.setText(AppUtils.formatTotalTime(mActivity, newMinutes, !(originalMinutes == newMinutes), true));
            }
            else if(shownColumnOption == 2) {
                itemHolder.mWinChanceText.setVisibility(View.INVISIBLE);
                itemHolder.mExtraColumnText.setVisibility(View.VISIBLE);

                // Option 2 shows distinct days played, 0 when the player has no entry.
                Integer daysPlayed = playerDaysPlayed.get(gameId);
                itemHolder.mExtraColumnText.setText(String.format("%1$d", (daysPlayed==null)? 0 : daysPlayed));
            }
            else if(shownColumnOption == 3) {
                // Option 3 removes the whole column from the row.
                itemHolder.mExtraColumnContainer.setVisibility(View.GONE);
            }

            // The win percentage color compares actual wins with the expected win chance: below is
            // marked bad, above good, equal neutral.
            if(winPercentage < winChance) {
                itemHolder.mWinPercentageText.setTextColor(ContextCompat.getColor(mActivity,R.color.insights_player_win_percentage_bad));
            }
            else  if(winPercentage > winChance) {
                itemHolder.mWinPercentageText.setTextColor(ContextCompat.getColor(mActivity,R.color.insights_player_win_percentage_good));
            }
            else {
                itemHolder.mWinPercentageText.setTextColor(ContextCompat.getColor(mActivity,R.color.textColorBlack));
            }

            itemHolder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the player overview by id; unlike game rows, no period filter is
                    // passed.
                    Intent intent = new Intent(mActivity, PlayerOverviewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("playerId", itemHolder.playerId);
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });


            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    activatePlayersTab();
                }

                @Override
                public void onSwipeRight() {
                    activateGamesTab();
                }
            });

        }
        else if (holder instanceof InsightsStatsHolder) {
            final InsightsStatsHolder itemHolder = (InsightsStatsHolder) holder;


            itemHolder.timePeriodLabel.setText(mActivity.getString((viewMode == InsightsView.CUSTOM)? R.string.choice_custom : ((viewMode == InsightsView.MONTH)? R.string.choice_month : ((viewMode == InsightsView.YEAR)? R.string.choice_year : R.string.choice_all))));
            // The progress bar shows while games remain queued.
            itemHolder.progressBar.setVisibility((gameLoadQueue.size() == 0) ? View.INVISIBLE : View.VISIBLE);
            // Going to the dashboard hides both the period selector and the stats content; only
            // the row itself stays.
            itemHolder.periodSelectorLayout.setVisibility(mActivity.isGoingToDashboard()? View.GONE : View.VISIBLE);
            itemHolder.statsContentLayout.setVisibility(mActivity.isGoingToDashboard()? View.GONE : View.VISIBLE);

            // The period menu checks the current mode; picking the current MONTH, YEAR or ALL
            // again does nothing, while CUSTOM reopens the selector every time.
            final View.OnClickListener periodListener  = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(mActivity, itemHolder.timePeriodButton);
                    popup.getMenuInflater().inflate(R.menu.insights_period, popup.getMenu());
                    popup.getMenu().setGroupCheckable(0, true, true);

                    for (int i = 0; i < popup.getMenu().size(); i++) {
                        MenuItem item = popup.getMenu().getItem(i);
                        if (item.getItemId() == R.id.period_month) {
                            if (viewMode == InsightsView.MONTH){
                                item.setChecked(true);
                            }
                        }
                        else if (item.getItemId() == R.id.period_year) {
                            if (viewMode == InsightsView.YEAR){
                                item.setChecked(true);
                            }
                        }
                        else if (item.getItemId() == R.id.period_all) {
                            if (viewMode == InsightsView.ALL){
                                item.setChecked(true);
                            }
                        }
                        else if (item.getItemId() == R.id.period_custom) {
                            if (viewMode == InsightsView.CUSTOM){
                                item.setChecked(true);
                            }
                        }
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.period_month:
                                    if(viewMode != InsightsView.MONTH) {
                                        setViewMode(InsightsView.MONTH);
                                    }

                                    break;
                                case R.id.period_year:
                                    if(viewMode != InsightsView.YEAR) {
                                        setViewMode(InsightsView.YEAR);
                                    }

                                    break;
                                case R.id.period_all:
                                    if(viewMode != InsightsView.ALL) {
                                        setViewMode(InsightsView.ALL);
                                    }

                                    break;
                                case R.id.period_custom:
                                    // CUSTOM is passed on even when already active, so the
                                    // selector reopens.
                                    setViewMode(InsightsView.CUSTOM);

                                    break;
                            }
                            return true;
                        }
                    });

                    popup.show();
                }
            };
            itemHolder.timePeriodButton.setOnClickListener(periodListener);

            // The games filter label shows the stored selection as a readable name: tag prefixes
            // become the tag name after an icon, and group names are looked up by type in the
            // order below.
            if(taggingActive) {
                String selectedGroupName = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");
                if (selectedGroupName.startsWith("tag:") && (selectedGroupName.length() > 4)) {
                    selectedGroupName = "\ud83c\udff7 " + selectedGroupName.substring(4);
                } else if (selectedGroupName.startsWith("tagId:") && (selectedGroupName.length() > 6)) {
                    Tag tag = Tag.getInstance(mActivity, selectedGroupName.substring(6));
                    if (tag != null) {
                        selectedGroupName = "\ud83c\udff7 " + tag.getName();
                    }
                } else {
                    // Groups are searched as Collection, then Basis, GameFilter and SavedFilter;
                    // if none matches, the stored string itself is shown.
                    Group group = loader.getGroup(selectedGroupName, "Collection");
                    if (group == null) {
                        group = loader.getGroup(selectedGroupName, "Basis");
                    }
                    if (group == null) {
                        group = loader.getGroup(selectedGroupName, "GameFilter");
                    }
                    if (group == null) {
                        group = loader.getGroup(selectedGroupName, "SavedFilter");
                    }
                    if (group != null) {
                        selectedGroupName = group.getName();
                    }
                }

                itemHolder.gamesFilterLabel.setText(selectedGroupName);

                // Opens the collection dropdown below the button, replacing any dialog already
                // shown under the "dialog" tag.
                itemHolder.gamesFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedCollection = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");

                        int[] viewLocation = new int[2];
                        v.getLocationInWindow(viewLocation);

                        final float scale = mActivity.getResources().getDisplayMetrics().density;

                        // The window y position is converted to density-independent units and the
                        // button height added to place the dropdown.
                        int yOffset = (int) (viewLocation[1] / scale + v.getHeight());

                        CollectionDropdownContainer dropdownContainer = CollectionDropdownContainer.newInstance(selectedCollection, null, yOffset, 5, true, false);

                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        ft.addToBackStack("dialog");
                        dropdownContainer.show(ft, "dialog");

                        // Runs the transaction at once so the dialog is in place before the click
                        // returns.
                        mActivity.getSupportFragmentManager().executePendingTransactions();
                    }
                });
            }

            // The minus and plus buttons step one month or year backwards or forwards.
            itemHolder.minButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleTimeNavigation(-1);
                }
            });
            itemHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleTimeNavigation(1);
                }
            });

            // Period labels start as all time and are overwritten for the other modes; they are
            // built here and read elsewhere.
            periodShortText = periodText = mActivity.getString(R.string.all_time);

            if (viewMode == InsightsView.CUSTOM) {
                // The short label starts as the filter's period title and is replaced below by the
                // formatted dates.
                periodShortText = filterSettings.getPeriodSelectionTitle();

                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

                // Missing filter dates become now so the labels below can format them.
                if(filterSettings.getFilterFromDate() == null) filterSettings.setFilterFromDate(new Date());
                if(filterSettings.getFilterToDate() == null) filterSettings.setFilterToDate(new Date());

                String dateRangeText;

                // A one-day range shows a single date; longer ranges show both ends, on two lines
                // in the short label.
                if(filterSettings.getFilterFromDate().equals(filterSettings.getFilterToDate())) {
                    dateRangeText = df.format(filterSettings.getFilterFromDate());
                    periodShortText = dateRangeText;
                }
                else {
                    dateRangeText = String.format("%1$s - %2$s", df.format(filterSettings.getFilterFromDate()), df.format(filterSettings.getFilterToDate()));
                    periodShortText = String.format("%1$s\n%2$s", df.format(filterSettings.getFilterFromDate()), df.format(filterSettings.getFilterToDate()));
                }

                // The long label combines the period title with the formatted range.
                periodText = String.format("%1$s (%2$s)", filterSettings.getPeriodSelectionTitle(), dateRangeText);
            } else if (viewMode == InsightsView.YEAR) {
                periodShortText = periodText = ""+selectedYear;
            } else if (viewMode == InsightsView.MONTH) {
                // The month label uses the abbreviated month and year in the default locale.
                DateFormat df = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                periodShortText = periodText = df.format(fromDate);
            }

            itemHolder.dateLabel.setText(periodText);
            // Tapping the date jumps to the current period, or opens the selector in CUSTOM mode.
            itemHolder.dateLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleTimeNavigation(0);
                }
            });

            // Totals show "..." while a game is processing; the games count comes from the loader
            // and shows at once.
            itemHolder.valuePlays.setText(queueRunning?"...":String.format("%1$d", summedPlayCount));

            itemHolder.valueGames.setText(String.format("%1$d", gamesCount));
            // Shows the count of games played with my copy.
            itemHolder.valueGamesMyCopy.setText(queueRunning?"...":String.format("%1$d",gamesPlayedOwnedCount));

            itemHolder.valueLocations.setText(queueRunning?"...":String.format("%1$d", locationCount));

            itemHolder.valueNew.setText(queueRunning?"...":String.format("%1$d", newGamesCount));
            itemHolder.labelNew.setTypeface(Typeface.create("android.graphics.Typeface", Typeface.NORMAL), (filterSettings.isFilterActive() && filterSettings.isNewToMeFilter())? Typeface.BOLD : Typeface.NORMAL);

            // Without the extra statistics, time and days show an ellipsis that opens the purchase
            // screen.
            if(deepstatsActive) {
                itemHolder.valueTime.setText(queueRunning?"...":AppUtils.formatTotalTime(mActivity, playMinutes, playMinutesIsEstimate, true));
                itemHolder.valueDays.setText(queueRunning?"...":String.format("%1$d", playDates.size()));

                itemHolder.valueTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDetailedTimePlayed();
                    }
                });
            }
            else {
                itemHolder.valueTime.setText("\u2026");
                itemHolder.valueTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDeepstatsInfo();
                    }
                });

                itemHolder.valueDays.setText("\u2026");
                itemHolder.valueDays.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDeepstatsInfo();
                    }
                });
            }

            itemHolder.valueNamedPlayer.setText(queueRunning?"...":String.format("%1$d", namedPlayerCount));
            itemHolder.valuePlayers.setText(queueRunning?"...":String.format("%1$d", playerCount));

            // The owned-games statistic and its info button are hidden while sharing.
            if(isSharing) {
                itemHolder.valueOwnedGamesPlayed.setVisibility(View.GONE);
                itemHolder.labelOwnedGamesPlayed.setVisibility(View.GONE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility(View.GONE);
            }
            else {
                itemHolder.valueOwnedGamesPlayed.setVisibility(View.VISIBLE);
                itemHolder.labelOwnedGamesPlayed.setVisibility(View.VISIBLE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility(View.VISIBLE);

                // Percentage of owned base games played, rounded to whole percent: 12 of 40 gives
                // 30%, and 0 owned gives 0%.
                BigDecimal percentage = (totalBaseGamesOwned == 0) ? new BigDecimal(0) : (new BigDecimal(baseGamesPlayedOwnedCount).multiply(new BigDecimal(100))).divide(new BigDecimal(totalBaseGamesOwned), 0, RoundingMode.HALF_UP);
                itemHolder.valueOwnedGamesPlayed.setText(queueRunning?"...":String.format("%1$d%%", percentage.intValue()));

                // The dialog shows the base and all-game shares to two decimals; it does nothing
                // while a group filter is active.
                final View.OnClickListener ownedListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(filteredGroupGameIds != null) {
                            return;
                        }

                        FilterDefinition ownedFilter = new FilterDefinition();
                        FilterRuleCollection ownedCollection = new FilterRuleCollection();
                        ownedCollection.setStatusOwned(true);
                        ownedFilter.addCollectionRuleAnd(ownedCollection);

                        // Counts every owned game, base or expansion, as the denominator for
                        // playedGameIds.
                        int ownedGamesCount = loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, ownedFilter).size();

                        BigDecimal percentageBaseGames = (totalBaseGamesOwned == 0) ? new BigDecimal(0) : (new BigDecimal(baseGamesPlayedOwnedCount).multiply(new BigDecimal(100))).divide(new BigDecimal(totalBaseGamesOwned), 2, RoundingMode.HALF_UP);
                        BigDecimal percentageAllGames = (ownedGamesCount == 0) ? new BigDecimal(0) : ((new BigDecimal(playedGameIds.size()).multiply(new BigDecimal(100))).divide(new BigDecimal(ownedGamesCount), 2, RoundingMode.HALF_UP));

                        NumberFormat formatter = DecimalFormat.getNumberInstance();
                        formatter.setMaximumFractionDigits(2);

                        StringBuilder msgBuilder = new StringBuilder();
                        msgBuilder
                                .append(mActivity.getString(R.string.base_games_owned_label)).append(" ").append(totalBaseGamesOwned).append("\n")
                                .append(mActivity.getString(R.string.base_games_played_own_copy_label)).append(" ").append(baseGamesPlayedOwnedCount).append("\n\u21d2 ").append(formatter.format(percentageBaseGames)).append("% ").append(mActivity.getString(R.string.played_inline)).append("\n\n")
                                .append(mActivity.getString(R.string.total_games_owned_label)).append(" ").append(ownedGamesCount).append("\n")
                                .append(mActivity.getString(R.string.total_games_played_own_copy_label)).append(" ").append(playedGameIds.size()).append("\n\u21d2 ").append(formatter.format(percentageAllGames)).append("% ").append(mActivity.getString(R.string.played_inline)).append("\n\n")
                                .append(mActivity.getString(R.string.play_own_copy_explanation));

                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                                .setTitle(periodText)
                                .setMessage(msgBuilder)
                                .setNegativeButton(R.string.alert_OK, null);

                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                };

                itemHolder.valueOwnedGamesPlayed.setOnClickListener(ownedListener);
                itemHolder.labelOwnedGamesPlayed.setOnClickListener(ownedListener);
                itemHolder.ownBaseGamesPlayedInfoView.setOnClickListener(ownedListener);

                // The label says all time or this period depending on the view.
                if (viewMode == InsightsView.ALL) {
                    itemHolder.labelOwnedGamesPlayed.setText(R.string.of_own_base_games_played);
                } else {
                    itemHolder.labelOwnedGamesPlayed.setText(R.string.of_own_base_games_played_this_period);
                }

                // With a group, the statistic becomes games played out of the group's games, 15 of
                // 60 giving 25%, labelled with the group or tag name.
                if (filteredGroupGameIds != null) {
                    BigDecimal percentageGroup = (filteredGroupGameIds.size() == 0) ? new BigDecimal(0) : (new BigDecimal(gamesCount).multiply(new BigDecimal(100))).divide(new BigDecimal(filteredGroupGameIds.size()), 0, RoundingMode.HALF_UP);
                    itemHolder.valueOwnedGamesPlayed.setText(queueRunning ? "..." : String.format("%1$d%%", percentageGroup.intValue()));

                    String name = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");

                    if(name.startsWith("tag:") && (name.length() > 4)){
                        name = name.substring(4);
                    }
                    else if(name.startsWith("tagId:") && (name.length() > 6)){
                        Tag tag = Tag.getInstance(mActivity, name.substring(6));
                        if(tag != null) name = tag.getName();
                    }

                    itemHolder.labelOwnedGamesPlayed.setText(String.format(mActivity.getString(R.string.of_the_x_games_in_filter_y), filteredGroupGameIds.size(), name));
                }

            }

            itemHolder.valueHIndex.setText(queueRunning?"...":String.format("%1$d", hIndex));
            itemHolder.labelHIndexExplanation.setText(queueRunning?"...":String.format(mActivity.getString(R.string.h_index_explanation_string), hIndex));

            // Swiping the stats row steps the period: left goes forward and right back.
            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    handleTimeNavigation(1);
                }

                @Override
                public void onSwipeRight() {
                    handleTimeNavigation(-1);
                }
            });

            // Sharing shows the title and hides every control; the normal view hides the step
            // buttons for ALL and CUSTOM, which cannot be stepped.
            if(isSharing) {
                itemHolder.insightsTitle.setVisibility(View.VISIBLE);

                itemHolder.timePeriodButton.setVisibility(View.GONE);
                itemHolder.periodLabel.setVisibility(View.GONE);
                itemHolder.minButton.setVisibility(View.GONE);
                itemHolder.plusButton.setVisibility(View.GONE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility(View.GONE);
                itemHolder.gamesFilterButton.setVisibility(View.GONE);
            }
            else {
                itemHolder.insightsTitle.setVisibility(View.GONE);

                itemHolder.timePeriodButton.setVisibility(View.VISIBLE);
                itemHolder.periodLabel.setVisibility(View.VISIBLE);
                itemHolder.minButton.setVisibility(((viewMode == InsightsView.ALL) || (viewMode == InsightsView.CUSTOM)) ? View.INVISIBLE : View.VISIBLE);
                itemHolder.plusButton.setVisibility(((viewMode == InsightsView.ALL) || (viewMode == InsightsView.CUSTOM)) ? View.INVISIBLE : View.VISIBLE);

                // The owned info button hides while a group filter applies, matching the dialog
                // that does nothing then.
                itemHolder.ownBaseGamesPlayedInfoView.setVisibility((filteredGroupGameIds != null) ? View.GONE : View.VISIBLE);
                itemHolder.gamesFilterButton.setVisibility(taggingActive ? View.VISIBLE : View.GONE);
            }
        }
        else if (holder instanceof InsightsHistoryHolder) {
            final InsightsHistoryHolder itemHolder = (InsightsHistoryHolder) holder;

            // Bars are only drawn when no game is processing; during loading the row keeps its
            // previous content.
            if(!isLoading()) {
                // The heatmap button needs the extra statistics and is hidden in the month view
                // and while sharing.
                boolean showHeatmap = (!isSharing) && (deepstatsActive) && (viewMode != InsightsView.MONTH) && (!isLoading());

                CounterHashMap<Integer, Counter> graphData;
                int barCount;

                playCountBarRef = new ArrayList<>();

                List<String> displayStrings = null;
                boolean displayStringsAreYears = false;

                // Day bars for the month view or a custom range inside one month; the number of
                // bars is the length of selectedMonth in selectedYear.
                if ((viewMode == InsightsView.MONTH) ||
                        ((viewMode == InsightsView.CUSTOM) && (playCountPerMonth.size() <= 1))
                        ) {
                    graphData = playCountPerDate;

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, selectedYear);
                    cal.set(Calendar.MONTH, selectedMonth);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    barCount = cal.get(Calendar.DAY_OF_MONTH);
                } else {
                    // Year bars for all time or a custom range spanning years; labels and bar
                    // references are the years in ascending order.
                    if ((viewMode == InsightsView.ALL) || (((viewMode == InsightsView.CUSTOM) && (playCountPerYear.size() > 1)))) {
                        graphData = playCountPerYear;

                        barCount = graphData.size();

                        List<Integer> yearList = playCountPerYear.getKeyList();

                        Collections.sort(yearList);

                        displayStrings = new ArrayList<>();
                        displayStringsAreYears = true;

                        for (Integer year : yearList) {
                            displayStrings.add("" + year);
                            playCountBarRef.add(year);
                        }
                    } else {
                        // Otherwise 12 month bars labelled with short month names in English,
                        // since Locale.US is used.
                        graphData = playCountPerMonth;
                        barCount = 12;

                        SimpleDateFormat monthShort = new SimpleDateFormat("MMM", Locale.US);
                        Calendar cal = Calendar.getInstance();

                        displayStrings = new ArrayList<>();
                        for (int i = 1; i <= 12; i++) {
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            cal.set(Calendar.MONTH, i - 1);
                            String newLabel = monthShort.format(cal.getTime());

                            displayStrings.add(newLabel);
                            // References hold months 1 to 12, so a tapped month bar switches to
                            // that month.
                            playCountBarRef.add(i);
                        }
                    }
                }

                final List<String> labels = displayStrings;
                final int columnCount = barCount;

                // The container records the touch x position and a click turns it into a bar
                // index: width 600 with 12 bars gives 50 per bar, so x = 130 selects bar 2, month
                // 3.
                itemHolder.historyBarContainer.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                    int x = 0;

                    @Override
                    public void onClick() {
                        if(columnCount <= 0) return;

                        // Zero bars, or a container narrower than the bar count, would give a zero
                        // width, so the click is ignored.
                        int barWidth = itemHolder.historyBarContainer.getWidth() / columnCount;

                        if(barWidth <= 0) return;

                        int barIndex = x / barWidth;

                        handleTapOnBarIndex(barIndex);
                    }

                    @Override
                    public void onSwipeLeft() {
                        handleTimeNavigation(1);
                    }

                    @Override
                    public void onSwipeRight() {
                        handleTimeNavigation(-1);
                    }

                    // Stores x before passing the event on, so onClick sees where it happened;
                    // returning true keeps the gesture coming.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        x = (int) event.getX();
                        super.onTouch(v, event);

                        return true;
                    }
                });

                // The highest bar value scales all bars; an all-zero period uses 1 to avoid
                // dividing by zero.
                int maxValue = 0;

                for (Counter count : graphData.getValues()) {
                    maxValue = Math.max(maxValue, count.getValue());
                }
                maxValue = (maxValue == 0) ? 1 : maxValue;

                if (showHeatmap) {
                    itemHolder.heatmapButton.setVisibility(View.VISIBLE);

                    itemHolder.heatmapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current orientation is saved and also passed to the heatmap.
                            savedOrientation = mActivity.getRequestedOrientation();

                            // Only on the VERSION_CODES.O platform level is the orientation forced
                            // before starting the heatmap; checkTimeShifted reverses this.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }

                            Intent intent = new Intent(mActivity, PopupActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.HEATMAP);
                            bundle.putInt(HeatmapFragment.ARG_ORIGINAL_ORIENTATION, savedOrientation);

                            bundle.putSerializable(HeatmapFragment.ARG_HEATMAP_DATA, heatmapData);

                            // Year 0 is passed for ALL and CUSTOM, where no single year applies.
                            bundle.putInt(HeatmapFragment.ARG_SELECTED_YEAR, ((viewMode != InsightsView.ALL) && (viewMode != InsightsView.CUSTOM)) ? selectedYear : 0);

                            intent.putExtras(bundle);

                            // The adapter is registered with AppUtils before the heatmap starts.
                            AppUtils.setInsightsRecyclerViewAdapter(MyInsightsRecyclerViewAdapter.this);

                            mActivity.startActivity(intent);
                        }
                    });
                } else {
                    itemHolder.heatmapButton.setVisibility(View.GONE);
                }

                // System display density converts the dp-sized heights into pixels.
                final float scale = Resources.getSystem().getDisplayMetrics().density;

                // Bars are laid out in an even number: 31 days give 32 slots and 7 years give 8,
                // with the extra slot left invisible.
                int columnsToDisplay = barCount + (barCount % 2);

                // Slots past that even count, up to 32, are removed from layout.
                for (int barIndex = columnsToDisplay; barIndex < 32; barIndex++) {
                    itemHolder.historyBarContainer.getChildAt(barIndex).setVisibility(View.GONE);
                    itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.GONE);
                }

                // At most 32 slots are touched, so bars beyond the 32nd are not drawn.
                for (int barIndex = 0; barIndex < Math.min(columnsToDisplay, 32); barIndex++) {
                    View bar = itemHolder.historyBarContainer.getChildAt(barIndex);

                    // The padding slot of an odd count is invisible so it keeps its space.
                    if (barIndex >= barCount) {
                        bar.setVisibility(View.INVISIBLE);
                    } else {
                        bar.setVisibility(View.VISIBLE);

                        final int index = barIndex;
                        // Each bar also takes taps and swipes directly, with its own fixed index.
                        bar.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                            @Override
                            public void onClick() {
                                handleTapOnBarIndex(index);
                            }

                            @Override
                            public void onSwipeLeft() {
                                handleTimeNavigation(1);
                            }

                            @Override
                            public void onSwipeRight() {
                                handleTimeNavigation(-1);
                            }
                        });

                        // Year bars look up their year; month and day bars use 1-based keys, so
                        // index 0 is month 1 or day 1.
                        int graphBarIndex = displayStringsAreYears ? playCountBarRef.get(barIndex) : barIndex + 1;
                        Counter count = graphData.get(graphBarIndex);

                        // Height runs from 2 to 65 units: 5 plays with a maximum of 10 gives 2 +
                        // 315 / 10 = 33 with integer division.
                        int newValue = 2 + 63 * count.getValue() / maxValue;

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();

                        int oldTopMargin = params.topMargin;
                        float oldAlpha = bar.getAlpha();

                        // The top margin shrinks as the bar grows, so bars grow upwards; height 33
                        // gives a margin of 30 scaled units, and 5 of 10 plays gives alpha 0.6.
                        // Both differences start from the current values so the bar animates from
                        // where it stands.
                        float yDif = (int) ((63 - newValue) * scale) - oldTopMargin;
                        // alpha runs from 0.2 for no plays up to 1.0 for the highest bar
                        float aDif = (count.getValue() / (maxValue / 0.8f)) + 0.2f - oldAlpha;

                        // Interpolates margin and alpha over 500 ms, setting layout params on
                        // every frame.
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                                params.setMargins(0, oldTopMargin + (int) (yDif * interpolatedTime), (int) (3 * scale), 0);
                                bar.setLayoutParams(params);

                                bar.setAlpha(oldAlpha + aDif * interpolatedTime);
                            }
                        };

                        a.setDuration(500);
                        bar.startAnimation(a);
                    }

                    // With more than 12 bars every second label is removed, and the rest are left
                    // aligned.
                    if ((barCount > 12) && (barIndex % 2 == 1)) {
                        itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.GONE);
                    } else if (barIndex >= barCount) {
                        itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.INVISIBLE);
                    } else {
                        TextView text = (TextView) itemHolder.historyLabelContainer.getChildAt(barIndex);

                        text.setVisibility(View.VISIBLE);

                        text.setGravity(barCount > 12 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);

                        // Day bars have no label list and show the day number; a missing label
                        // shows empty text.
                        text.setText(labels == null ? "" + (barIndex + 1) : (labels.size() <= barIndex ? "" : labels.get(barIndex)));
                    }
                }
            }
        }
        else if (holder instanceof InsightsChartHolder) {
            final InsightsChartHolder itemHolder = (InsightsChartHolder) holder;

            // The chart title reflects whether the me player is included.
            itemHolder.playersPieLabel.setText(prefShowMeInPieCharts ? mActivity.getString(R.string.players_header) : mActivity.getString(R.string.played_with_header));

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<BigDecimal> values = new ArrayList<>();

            int maxValue = 0;
            // Players in descending play count; ids with no player record are skipped.
            for (Long playerId : playCountPerPlayer.getKeysOrderedByValuesDesc()) {
                Player player = Player.getInstance(mActivity, playerId);

                if(player == null) continue;

                int playCount = playCountPerPlayer.get(playerId).getValue();

                labels.add(player.getName());
                maxValue = Math.max(maxValue, playCount);
                values.add(new BigDecimal(playCount));
            }

            int piePlayedWithWidth = itemHolder.piePlayedWith.getWidth();
            if (piePlayedWithWidth > 0) {
                int freeSpace = piePlayedWithWidth - itemHolder.piePlayedWith.getHeight() - 20;

                int maxColumns = (labels.size() / 5);
                int widthPerColumn = freeSpace / Math.max(Math.min(freeSpace / 200, maxColumns), 2);
            }

            // The played-with pie is hidden; the horizontal bar chart takes its place.
            itemHolder.piePlayedWith.setVisibility(View.INVISIBLE);

            // While sharing the bar chart is not built.
            if(!isSharing) {
                final Integer maxPlayerPlayCount = maxValue;
                // The bar chart is created after the next layout pass, when the row has its size,
                // and the listener removes itself so it runs once per bind.
                itemHolder.mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        HorizontalBarChart.createBarChart(mActivity, itemHolder.barChartLayout, labels, values, maxPlayerPlayCount, 6, false, prefShowMeInPieCharts ? mActivity.getString(R.string.players) : mActivity.getString(R.string.played_with));

                        itemHolder.mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

            ArrayList<String> labelsLoc = new ArrayList<>();
            ArrayList<BigDecimal> valuesLoc = new ArrayList<>();
            for (Long locationId : playCountPerLocation.getKeyList()) {
                // Location names come from the locations that had plays in this load.
                labelsLoc.add(Location.getInstance(mActivity, locationId).getName());

                valuesLoc.add(new BigDecimal(playCountPerLocation.get(locationId).getValue()));
            }

            int maxEntriesLoc = 14;
            int minChartWidthLoc = 80;

            // Before layout the defaults of 14 entries and width 80 apply. Once laid out, legend
            // columns hold 5 entries each: width 1000 and height 400 leave 580, which gives 2
            // columns, 9 entries and a label width of 280.
            int locationsPieWidth = itemHolder.pieLocations.getWidth();
            if (locationsPieWidth > 0) {
                int freeSpace = locationsPieWidth - itemHolder.pieLocations.getHeight() - 20;

                int maxColumns = (labelsLoc.size() / 5);
                int columnCount = Math.max(Math.min(freeSpace / 270, maxColumns), 2);

                int widthPerColumn = freeSpace / columnCount;

                maxEntriesLoc = (columnCount * 5) - 1;
                minChartWidthLoc = widthPerColumn - 10;
            }

            // The locations pie is sorted by slice size and draws percentages.
            itemHolder.pieLocations.setLabels(labelsLoc);
            itemHolder.pieLocations.setValues(valuesLoc);
            itemHolder.pieLocations.setBaseColor(Color.argb(255, 80, 155, 255));
            itemHolder.pieLocations.setSortBySize(true);
            itemHolder.pieLocations.setMaxLabels(maxEntriesLoc);
            itemHolder.pieLocations.setMaxLabelWidth(minChartWidthLoc);
            itemHolder.pieLocations.setDrawPercentages(true);
            itemHolder.pieLocations.setTitle(mActivity.getString(R.string.locations));

            // Short weekday names come indexed by Calendar day numbers with an empty first entry,
            // so index 1 is Sunday; the labels are rotated to start at the locale's first weekday.
            List<String> labelsDoW = Arrays.asList(new DateFormatSymbols().getShortWeekdays());
            ArrayList<String> namesDoW = new ArrayList<>();
            int firstDoW = Calendar.getInstance().getFirstDayOfWeek();
            // With Monday first, value 2, this gives Monday to Saturday, then Sunday.
            namesDoW.addAll(labelsDoW.subList(firstDoW, 8));
            namesDoW.addAll(labelsDoW.subList(1, firstDoW));

            itemHolder.pieDaysOfWeek.setLabels(namesDoW);
            ArrayList<BigDecimal> valuesDoW = new ArrayList<>();

            // Null counters become 0 so every weekday keeps its slot.
            for (Counter v : playCountPerDayOfWeek.getValues()) {
                if (v == null) {
                    valuesDoW.add(new BigDecimal(0));
                } else {
                    valuesDoW.add(new BigDecimal(v.getValue()));
                }
            }

            // set correct order
            for (int i = 1; i < firstDoW; i++) {
                // Rotates the values the same number of steps as the labels: once when the week
                // starts on Monday.
                valuesDoW.add(valuesDoW.remove(0));
            }

            itemHolder.pieDaysOfWeek.setValues(valuesDoW);
            itemHolder.pieDaysOfWeek.setBaseColor(Color.argb(255, 35, 210, 121));
            itemHolder.pieDaysOfWeek.setDrawLegendInPie(true);
            itemHolder.pieDaysOfWeek.setTitle(mActivity.getString(R.string.days_of_week));

            // Player count slices, sorted by size with at most 10 labels; counts of 0 were skipped
            // during loading.
            ArrayList<String> labelsPC = new ArrayList<>();
            ArrayList<BigDecimal> valuesPC = new ArrayList<>();
            for (Integer listKey : playCountPerPlayerCount.getKeyList()) {
                labelsPC.add(listKey.toString());
                valuesPC.add(new BigDecimal(playCountPerPlayerCount.get(listKey).getValue()));
            }
            itemHolder.piePlayerCount.setLabels(labelsPC);
            itemHolder.piePlayerCount.setValues(valuesPC);
            itemHolder.piePlayerCount.setSortBySize(true);
            itemHolder.piePlayerCount.setMaxLabels(10);
            itemHolder.piePlayerCount.setBaseColor(Color.argb(255, 80, 155, 255));
            itemHolder.piePlayerCount.setDrawPercentages(false);
            itemHolder.piePlayerCount.setDrawLegendInPie(true);
            itemHolder.piePlayerCount.setTitle(mActivity.getString(R.string.player_counts));

            // Swipes on the charts row step the period like the stats row.
            itemHolder.mView.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    handleTimeNavigation(1);
                }

                @Override
                public void onSwipeRight() {
                    handleTimeNavigation(-1);
                }
            });
        }
        else if (holder instanceof ListSwitcherViewHolder) {
            final ListSwitcherViewHolder itemHolder = (ListSwitcherViewHolder) holder;

            // Kept so swipe handlers on other rows can change the tab.
            listSwitchTabLayout = itemHolder.tabLayout;

            // Selecting the saved tab keeps the tabs in line with activeList after recycling or a
            // restart.
            if(itemHolder.tabLayout.getSelectedTabPosition() != activeList) {
                itemHolder.tabLayout.getTabAt(activeList).select();
            }

            // The games tab shows the loader's game count, known before loading ends.
            itemHolder.tabLayout.getTabAt(0).setText(String.format(mActivity.getString(R.string.tab_n_games),gamesCount));

            // Without named players the tab shows its plain label instead of a count.
            if(namedPlayerCount == 0) {
                itemHolder.tabLayout.getTabAt(1).setText(mActivity.getString(R.string.players));
            }
            else {
                itemHolder.tabLayout.getTabAt(1).setText(String.format(mActivity.getString(R.string.tab_n_players), namedPlayerCount));
            }

            // Old listeners are removed first, since this holder may have been bound before and
            // each bind adds one.
            itemHolder.tabLayout.clearOnTabSelectedListeners();
            itemHolder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if(tab.getPosition() == 0) {
                        activeList = 0;
                    }
                    if(tab.getPosition() == 1) {
                        activeList = 1;
                    }

                    // The chosen list is saved and the whole list refreshed, which switches the
                    // header and rows.
                    AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsActiveList", activeList);

                    notifyDataSetChanged();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // Swiping on the tabs switches lists too.
            itemHolder.tabLayout.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                @Override
                public void onSwipeLeft() {
                    activatePlayersTab();
                }

                @Override
                public void onSwipeRight() {
                    activateGamesTab();
                }
            });

            // While sharing, a static heading names the list in place of the tabs.
            itemHolder.sharingListHeader.setVisibility(isSharing ? View.VISIBLE : View.GONE);
            itemHolder.sharingListHeader.setText(mActivity.getText(activeList == 0 ? R.string.statistics_per_game : R.string.statistics_per_player));

            itemHolder.tabLayout.setVisibility(isSharing ? View.INVISIBLE : View.VISIBLE);
            itemHolder.helpIcon.setVisibility(isSharing ? View.INVISIBLE : View.VISIBLE);
            itemHolder.contextButton.setVisibility(isSharing ? View.INVISIBLE : View.VISIBLE);

            itemHolder.helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, SettingsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("argShowHelpHtml", true);
                    bundle.putString("argHelpTitle", mActivity.getString(R.string.help_insights));
                    bundle.putString("argHelpHtml", SettingsHelpFragment.helpHtmlInsights(mActivity));
                    bundle.putBoolean("disallowDark", true);
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });
            itemHolder.contextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The options button offers detail columns for the active list; without the
                    // extra statistics a simpler menu is shown and nothing is checked.
                    if(activeList == 0) {
                        int currentOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

                        PopupMenu popup = new PopupMenu(mActivity, itemHolder.contextButton);
                        // The menu resource depends on the extra statistics; only the full menu's
                        // options are marked checked.
                        popup.getMenuInflater().inflate(deepstatsActive ? R.menu.insights_game_detail_menu : R.menu.insights_game_detail_simple_menu, popup.getMenu());

                        if(deepstatsActive) {
                            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                            popup.getMenu().setGroupCheckable(0, true, true);

                            for (int i = 0; i < popup.getMenu().size(); i++) {
                                MenuItem item = popup.getMenu().getItem(i);
                                if (item.getItemId() == R.id.option_total_time_played) {
                                    if (currentOption == 0) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_cost_per_play) {
                                    if (currentOption == 1) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_cost_per_hour) {
                                    if (currentOption == 2) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_cost_per_player) {
                                    if (currentOption == 3) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_cost_per_player_hour) {
                                    if (currentOption == 4) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_days_played) {
                                    if (currentOption == 5) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_my_rating) {
                                    if (currentOption == 6) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_hide) {
                                    if (currentOption < 0) {
                                        item.setChecked(true);
                                    }
                                }
                            }
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // Editing achievement levels leaves the column option unchanged.
                                if (item.getItemId() == R.id.menu_edit_achievement_levels) {
                                    displayAchievementLevels();
                                } else {
                                    // Starts from the current option, so a menu item not matched
                                    // below keeps it.
                                    int newOption = currentOption;

                                    if (item.getItemId() == R.id.option_total_time_played) {
                                        newOption = 0;
                                    } else if (item.getItemId() == R.id.option_cost_per_play) {
                                        newOption = 1;
                                    } else if (item.getItemId() == R.id.option_cost_per_hour) {
                                        newOption = 2;
                                    } else if (item.getItemId() == R.id.option_cost_per_player) {
                                        newOption = 3;
                                    } else if (item.getItemId() == R.id.option_cost_per_player_hour) {
                                        newOption = 4;
                                    } else if (item.getItemId() == R.id.option_days_played) {
                                        newOption = 5;
                                    } else if (item.getItemId() == R.id.option_my_rating) {
                                        newOption = 6;
                                    } else if (item.getItemId() == R.id.option_hide) {
                                        // Hiding the column while sorting on it falls back to play
                                        // order.
                                        if (activeGameSort == 2) {
                                            activeGameSort = 1;
                                        }
                                        newOption = -1;
                                    }

                                    // Saved before sorting because sortGames reads the option for
                                    // sort code 2.
                                    AppUtils.setSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", newOption);

                                    sortGames();
                                    notifyDataSetChanged();
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                    else {
                        int currentOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);

                        PopupMenu popup = new PopupMenu(mActivity, itemHolder.contextButton);
                        popup.getMenuInflater().inflate(deepstatsActive ? R.menu.insights_player_detail_menu : R.menu.insights_player_detail_simple_menu, popup.getMenu());

                        if(deepstatsActive) {
                            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                            popup.getMenu().setGroupCheckable(0, true, true);

                            for (int i = 0; i < popup.getMenu().size(); i++) {
                                MenuItem item = popup.getMenu().getItem(i);
                                if (item.getItemId() == R.id.option_win_chance) {
                                    if (currentOption == 0) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_total_time_played) {
                                    if (currentOption == 1) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_days_played) {
                                    if (currentOption == 2) {
                                        item.setChecked(true);
                                    }
                                } else if (item.getItemId() == R.id.option_hide) {
                                    if (currentOption == 3) {
                                        item.setChecked(true);
                                    }
                                    // The hide option exists in the menu but is never offered.
                                    item.setVisible(false);
                                }
                            }
                        }

                        // The star preference is inverted: stored true means stars are hidden, so
                        // the toggle shows checked when it is false.
                        boolean newlyHidden = AppUtils.getSharedPreferenceBool(mActivity, "InsightsPlayerHideNewPlayersMark", false);

                        // The star toggle is looked up by id and set only when the menu has it.
                        final MenuItem starToggleItem = popup.getMenu().findItem(R.id.menu_mark_new_players);
                        if (starToggleItem != null) {
                            starToggleItem.setChecked(!newlyHidden);
                            starToggleItem.setTitle(Html.fromHtml(String.format(mActivity.getString(R.string.mark_new_players_with_star), "&nbsp;<img src=\"icon_star_player\">"),
                                    new AppUtils.ImageGetter(mActivity, 20), null));
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int newOption = currentOption;

                                if (item.getItemId() == R.id.menu_mark_new_players) {
                                    // Toggling the star flips the stored flag; no re-sort is
                                    // needed.
                                    AppUtils.setSharedPreferenceBool(mActivity, "InsightsPlayerHideNewPlayersMark", !newlyHidden);
                                } else {
                                    if (item.getItemId() == R.id.option_win_chance) {
                                        newOption = 0;
                                    } else if (item.getItemId() == R.id.option_total_time_played) {
                                        newOption = 1;
                                    } else if (item.getItemId() == R.id.option_days_played) {
                                        newOption = 2;
                                    } else if (item.getItemId() == R.id.option_hide) {
                                        newOption = 3;
                                    }

                                    AppUtils.setSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", newOption);

                                    // Re-sorting runs for any sort code; only code 5 depends on
                                    // the option.
                                    sortPlayers();
                                }
                                // Refreshes for both the star toggle and column changes.
                                notifyDataSetChanged();
                                return true;
                            }
                        });

                        popup.show();
                    }
                }
            });
        }
    }

    //Refreshes the data into the UI
    public void refreshDisplay() {
        achievementLevels = AchievementLevelsFragment.loadAchievementLevels(mActivity, false);
        // Sorted descending by start level before the play counts and h-index are updated and the
        // games are sorted, so the steps below meet a game's highest level first. Equal start levels
        // keep their loaded order, because the list sort is stable.
        Collections.sort(achievementLevels, (o1, o2) -> Integer.compare(o2.getLevelFrom(), o1.getLevelFrom()));
        updatePlayCountsAndHindex();
        sortGames();
        notifyDataSetChanged();
    }

    /**
     * Reloads everything for the current period, filters and group.
     */
    public void reload() {
        loadGames();
    }

    //Update the displayed filter settings
    public void setFilterSettings(FilterSettings filterSettings) {
        // A filter coming back from the period selector carries a period: a missing date means all
        // time, otherwise the period becomes CUSTOM and is saved.
        if (showingTimeFilter && filterSettings.getPeriodSelectionFilter() != null) {
            if (filterSettings.getFilterFromDate() == null || filterSettings.getFilterToDate() == null) {
                if (viewMode != InsightsView.ALL) {
                    setViewMode(InsightsView.ALL);
                }
                // Returns without storing the new filter, even when the view is already ALL.
                return;
            } else {
                viewMode = InsightsView.CUSTOM;
                AppUtils.setSharedPreferenceString(mActivity, "prefInsightsView", viewMode.name());
            }
        }
        // The new filter is stored before the dates are derived, since CUSTOM reads its dates from
        // it.
        this.filterSettings = filterSettings;
        setFromToDate();
        showingTimeFilter = false;
        loadGames();
    }

    /**
     * Replaces any earlier listener; null turns notifications off.
     */
    public void setInsightsBrowserCallback(InsightsBrowserCallback insightsBrowserCallback) {
        this.insightsBrowserCallback = insightsBrowserCallback;
    }

    /**
     * Sharing without charts drops one header row, so every list position shifts by one; the whole
     * list is refreshed.
     */
    public void setSharing(boolean value, boolean showPieCharts) {
        this.isSharing = value;
        this.showPieCharts = showPieCharts;
        if (value && !showPieCharts) {
            this.headerItemCount = 4;
        } else {
            this.headerItemCount = 5;
        }

        notifyDataSetChanged();
    }

    /**
     * Inflates the layout for each view type; an unknown type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_INSIGHTS_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_stats, parent, false);
            return new InsightsStatsHolder(view);
        } else if (viewType == TYPE_INSIGHTS_HISTORY) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_history, parent, false);
            return new InsightsHistoryHolder(view);
        } else if (viewType == TYPE_INSIGHTS_CHARTS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_charts, parent, false);
            return new InsightsChartHolder(view);
        } else if (viewType == TYPE_INSIGHTS_GAME_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_games_header, parent, false);
            return new InsightsGamesHeaderHolder(view);
        } else if (viewType == TYPE_INSIGHTS_GAME_HEADER_MILL) { //extra header for millennium game in list
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_games_header_mill, parent, false);
            return new InsightsGamesHeaderMillHolder(view);
        } else if (viewType == TYPE_INSIGHTS_GAME) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_game, parent, false);
            return new InsightsGameHolder(view);
        } else if (viewType == TYPE_INSIGHTS_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_footer, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == TYPE_INSIGHTS_LIST_SWITCHER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_list_switch, parent, false);
            return new ListSwitcherViewHolder(view);
        } else if (viewType == TYPE_INSIGHTS_PLAYER_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_players_header, parent, false);
            return new InsightsPlayersHeaderHolder(view);
        } else if (viewType == TYPE_INSIGHTS_PLAYER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_player, parent, false);
            return new InsightsPlayerHolder(view);
        } else {
            throw new RuntimeException("there is not type that matches the type " + viewType);
        }
    }

    //ALL OF THE HOLDERS
    public class InsightsStatsHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final View periodSelectorLayout;
        public final View statsContentLayout;

        public final TextView valuePlays;
        public final TextView valueGames;
        public final TextView valueGamesMyCopy;
        public final TextView valuePlayers;
        public final TextView valueLocations;
        public final TextView valueNew;
        public final TextView labelNew;
        public final TextView valueTime;
        public final TextView valueDays;
        public final TextView valueNamedPlayer;
        public final TextView valueOwnedGamesPlayed;
        public final TextView labelOwnedGamesPlayed;
        public final ImageView ownBaseGamesPlayedInfoView;
        public final TextView valueHIndex;
        public final TextView labelHIndexExplanation;

        public final TextView periodLabel;
        public final TextView dateLabel;
        public final ImageButton plusButton;
        public final ImageButton minButton;
        public final View timePeriodButton;
        public final TextView timePeriodLabel;
        public final ProgressBar progressBar;
        public final TextView insightsTitle;
        public final View gamesFilterButton;
        public final TextView gamesFilterLabel;

        /**
         * Looks up every view once; progressBar uses the same id that handleQueue searches for in
         * the activity.
         */
        public InsightsStatsHolder(View view) {
            super(view);
            mView = view;

            periodSelectorLayout = view.findViewById(R.id.periodSelectorLayout);
            statsContentLayout = view.findViewById(R.id.statsContentLayout);

            valuePlays = view.findViewById(R.id.valuePlays);
            valueGames = view.findViewById(R.id.valueGames);
            valueGamesMyCopy = view.findViewById(R.id.valueGamesMyCopy);
            valuePlayers = view.findViewById(R.id.valuePlayers);
            valueLocations = view.findViewById(R.id.valueLocations);
            valueNew = view.findViewById(R.id.valueNew);
            labelNew = view.findViewById(R.id.labelNew);
            valueTime = view.findViewById(R.id.valueTime);
            valueDays = view.findViewById(R.id.valueDays);
            valueNamedPlayer = view.findViewById(R.id.valueNamedPlayers);
            valueOwnedGamesPlayed = view.findViewById(R.id.valueOwnedGamesPlayed);
            labelOwnedGamesPlayed = view.findViewById(R.id.labelOwnedGamesPlayed);
            ownBaseGamesPlayedInfoView = view.findViewById(R.id.ownBaseGamesPlayedInfoButton);
            valueHIndex = view.findViewById(R.id.valueHIndex);
            labelHIndexExplanation = view.findViewById(R.id.labelHIndexExplanation);

            periodLabel = view.findViewById(R.id.periodLabel);
            dateLabel = view.findViewById(R.id.dateLabel);
            plusButton = view.findViewById(R.id.datePlus);
            minButton = view.findViewById(R.id.dateMin);
            timePeriodButton = view.findViewById(R.id.timePeriodButton);
            timePeriodLabel = view.findViewById(R.id.timePeriodLabel);
            progressBar = view.findViewById(R.id.insightsLoadingBar);
            insightsTitle = view.findViewById(R.id.insightsTitleLabel);
            gamesFilterButton = view.findViewById(R.id.gamesFilterButton);
            gamesFilterLabel = view.findViewById(R.id.gamesFilterLabel);
        }

        @Override
        public String toString() {
            return super.toString() + " 'InsightsStatsHolder'";
        }
    }

    /**
     * Row holding the four pies and the layout into which the players bar chart is built.
     */
    public class InsightsChartHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final BGSPieGraph piePlayedWith;
        public final BGSPieGraph pieLocations;
        public final BGSPieGraph piePlayerCount;
        public final BGSPieGraph pieDaysOfWeek;

        public final TextView playersPieLabel;
        public final LinearLayout barChartLayout; //parent holder of barchart

        public InsightsChartHolder(View view) {
            super(view);
            mView = view;

            piePlayedWith = view.findViewById(R.id.piePlayedWith);
            pieLocations = view.findViewById(R.id.pieLocations);
            piePlayerCount = view.findViewById(R.id.piePlayerCount);
            pieDaysOfWeek = view.findViewById(R.id.pieDaysOfWeek);
            playersPieLabel = view.findViewById(R.id.playedWithPieTitle);
            barChartLayout = view.findViewById(R.id.barChartLayout);
        }

        @Override
        public String toString() {
            return super.toString() + " 'InsightsChartHolder'";
        }
    }

    /**
     * Games list header: the achievement level legend, column headers that set the sort and one
     * marker view per sortable column.
     */
    public class InsightsGamesHeaderHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final View levelLegendContainer;
        public final LinearLayout achievementLevelLegends;
        public final ImageView editAchievementLevelsArrow;

        public final View headerBottomLine;
        public final ImageView timePlayedLabel;
        public final TextView mGameNameHader;
        public final ImageView mPlayCountHeader;
        public final ImageView mLocationCountHeader;
        public final ImageView mPlayerCountHeader;
        public final View sortedOnGame;
        public final View sortedOnPlays;
        public final View sortedOnPlayTime;
        public final View sortedOnLocations;
        public final View sortedOnPlayers;

        public InsightsGamesHeaderHolder(View view) {
            super(view);
            mView = view;

            levelLegendContainer = view.findViewById(R.id.levelLegendContainer);
            achievementLevelLegends = view.findViewById(R.id.achievementLevelLegends);
            editAchievementLevelsArrow = view.findViewById(R.id.editAchievementLevelsArrow);

            headerBottomLine = view.findViewById(R.id.headerBottomLine);
            timePlayedLabel = view.findViewById(R.id.timeHeaderImg);
            mGameNameHader = view.findViewById(R.id.gameNameHeader);
            mPlayCountHeader = view.findViewById(R.id.playsHeaderImg);
            mLocationCountHeader = view.findViewById(R.id.locationsHeaderImg);
            mPlayerCountHeader = view.findViewById(R.id.playerCountHeaderImg);
            sortedOnGame = view.findViewById(R.id.sortedOnGame);
            sortedOnPlays = view.findViewById(R.id.sortedOnPlays);
            sortedOnPlayTime = view.findViewById(R.id.sortedOnPlayTime);
            sortedOnLocations = view.findViewById(R.id.sortedOnLocations);
            sortedOnPlayers = view.findViewById(R.id.sortedOnPlayers);
        }

        @Override
        public String toString() {
            return super.toString() + " 'InsightsGamesHeaderHolder'";
        }
    }

    //extra headers specifically for the millennium game
    public class InsightsGamesHeaderMillHolder extends InsightsGamesHeaderHolder {
        public final TextView millenniumsText;

        public InsightsGamesHeaderMillHolder(View view) {
            super(view);
            millenniumsText = view.findViewById(R.id.millenniumsValue);
        }

        @Override
        public String toString() {
            return super.toString() + " 'InsightsGamesHeaderMillHolder'";
        }
    }

    /**
     * Game row; gameId is its only mutable field and tells the click handler which game the row
     * shows.
     */
    public class InsightsGameHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView mNr;
        public final TextView mGameName;
        public final TextView mTimePlayedText;
        public final TextView mPlayCountText;
        public final TextView mLocationCountText;
        public final TextView mPlayerCountText;
        public Long gameId;

        public final ImageView newIcon;

        public final View hIndexLine;
        public final View background;
        public final View mBottomLine;

        public InsightsGameHolder(View view) {
            super(view);
            mView = view;

            mNr = view.findViewById(R.id.gameNr);
            mGameName = view.findViewById(R.id.gameName);
            mTimePlayedText = view.findViewById(R.id.playTime);
            mPlayCountText = view.findViewById(R.id.playCount);
            mLocationCountText = view.findViewById(R.id.locationCount);
            mPlayerCountText = view.findViewById(R.id.playerCount);

            newIcon = view.findViewById(R.id.newIcon);

            hIndexLine = view.findViewById(R.id.hIndexLine);
            background = view.findViewById(R.id.row);
            mBottomLine = view.findViewById(R.id.bottomLine);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mGameName.getText() + "'";
        }
    }

    /**
     * Footer row; binding sets nothing on it.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Players list header with one tappable header and one marker per sort code.
     */
    public class InsightsPlayersHeaderHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View headerBottomLine;
        public final TextView mGameNrHeader;
        public final TextView mPlayerNameHader;
        public final ImageView mPlayCountHeader;
        public final ImageView mGameCountHeader;
        public final ImageView mWinCountHeader;
        public final ImageView mWinPercentageHeader;
        public final ImageView mWinChanceHeader;
        public final View sortedOnPlayer;
        public final View sortedOnPlays;
        public final View sortedOnGames;
        public final View sortedOnWinCount;
        public final View sortedOnWinPercentage;
        public final View sortedOnExtraColumn;

        public InsightsPlayersHeaderHolder(View view) {
            super(view);
            mView = view;

            headerBottomLine = view.findViewById(R.id.headerBottomLine);
            mGameNrHeader = view.findViewById(R.id.gameNrHeader);
            mPlayerNameHader = view.findViewById(R.id.playerNameHeader);
            mPlayCountHeader = view.findViewById(R.id.playsHeaderImg);
            mGameCountHeader = view.findViewById(R.id.gamesHeaderImg);
            mWinCountHeader = view.findViewById(R.id.winCountHeaderImg);
            mWinPercentageHeader = view.findViewById(R.id.winPercentageHeaderImg);
            mWinChanceHeader = view.findViewById(R.id.winChanceHeaderImg);
            sortedOnPlayer = view.findViewById(R.id.sortedOnPlayer);
            sortedOnPlays = view.findViewById(R.id.sortedOnPlays);
            sortedOnGames = view.findViewById(R.id.sortedOnGames);
            sortedOnWinCount = view.findViewById(R.id.sortedOnWinCount);
            sortedOnWinPercentage = view.findViewById(R.id.sortedOnWinPercentage);
            sortedOnExtraColumn = view.findViewById(R.id.sortedOnExtraColumn);
        }

        @Override
        public String toString() {
            return super.toString() + " 'InsightsPlayersHeaderHolder'";
        }
    }

    /**
     * Player row; playerId tells the click handler which player the row shows.
     */
    public class InsightsPlayerHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView mNr;
        public final TextView mPlayerName;
        public final TextView mPlayCountText;
        public final TextView mMaxPlayCountText;
        public final TextView mGameCountText;
        public final TextView mWinCountText;
        public final TextView mWinPercentageText;
        public final TextView mWinChanceText;
        public final TextView mExtraColumnText;
        public Long playerId;

        public final ImageView newIcon;

        public final View hIndexLine;
        public final View mExtraColumnContainer;
        public final View background;
        public final View mBottomLine;

        public InsightsPlayerHolder(View view) {
            super(view);
            mView = view;

            mNr = view.findViewById(R.id.playerNr);
            mPlayerName = view.findViewById(R.id.playerName);
            mPlayCountText = view.findViewById(R.id.playCount);
            mMaxPlayCountText = view.findViewById(R.id.maxPlayCount);
            mGameCountText = view.findViewById(R.id.gameCount);
            mWinCountText = view.findViewById(R.id.winCount);
            mWinPercentageText = view.findViewById(R.id.winPercentage);
            mWinChanceText = view.findViewById(R.id.winChance);
            mExtraColumnText = view.findViewById(R.id.extraColumn);

            newIcon = view.findViewById(R.id.newIcon);

            hIndexLine = view.findViewById(R.id.hIndexLine);
            mExtraColumnContainer = view.findViewById(R.id.extraColumnContainer);
            background = view.findViewById(R.id.row);
            mBottomLine = view.findViewById(R.id.bottomLine);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }

    /**
     * Static wrapper around activateGamesTab; the view argument is not used.
     */
    static void activateGamesTab(MyInsightsRecyclerViewAdapter adapter, View view) {
        adapter.activateGamesTab();
    }

    /**
     * Static wrapper around activatePlayersTab; the view argument is not used.
     */
    static void activatePlayersTab(MyInsightsRecyclerViewAdapter adapter, View view) {
        adapter.activatePlayersTab();
    }

    /**
     * Ascending by level, the reverse of the order the constructor sorts achievementLevels into.
     */
    static int compareByLevel(AchievementLevel a1, AchievementLevel a2) {
        return ((Integer) a1.level).compareTo((Integer) a2.level);
    }

    /**
     * Ascending by start level, the reverse of the order refreshDisplay uses.
     */
    static int compareByLevelFrom(AchievementLevel o1, AchievementLevel o2) {
        return Integer.compare(o1.getLevelFrom(), o2.getLevelFrom());
    }

    /**
     * Level accessor, usable with Comparator.comparingInt.
     */
    static int levelOf(AchievementLevel a) {
        return a.level;
    }
}
