/*
 * Drives a RecyclerView that shows one game or a group of games. Position 0 is a large header
 * holding the game images, the weekly plays graph or the history bar chart, the filter controls,
 * the info and stats pagers, the tags and the list tabs; the rows after it are stats rows built
 * from sortedItems, and the last rows are an optional play stats row and a footer. The owning
 * GameOverviewActivity holds the loaded stats and the chosen filters: the adapter reads them
 * through its getters and calls loadGameStats or loadSubGameStats after a filter changes. When
 * stats arrive, updateAfterLoadingAllGameStats refreshes the labels, installs the stats, rebuilds
 * the rows and redraws the graph or chart. The rows depend on activeList, selectedSort,
 * listPlayersPerRole and hideZeroPlayerRoleCombis. Each of these is stored in shared preferences
 * and each change goes through sortOrTabChanged, which rebuilds the list and rebinds every row.
 */
package nl.pelnotia.boardgamestats.adapters;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import nl.pelnotia.boardgamestats.bgg.BGGTagSyncer;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGSCollectionStatusView;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSPlaysGraph;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.google.android.flexbox.FlexboxLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;
import nl.pelnotia.boardgamestats.util.Util;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageButton;
import java.util.HashSet;
import android.view.MenuInflater;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.google.android.material.tabs.TabLayout;
import nl.pelnotia.boardgamestats.fragments.QuickCollectionPopupFragment;
import nl.pelnotia.boardgamestats.main.EditActivity;
import java.text.DateFormat;
import java.util.Set;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import android.view.LayoutInflater;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import java.math.BigDecimal;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import android.os.Parcelable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import nl.pelnotia.boardgamestats.fragments.GameOverviewBestPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewDetailStatsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoBggPropsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoCostsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoPropsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewInfoStatsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewMarginsPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewScoresPageFragment;
import nl.pelnotia.boardgamestats.fragments.GameOverviewStatsPageFragment;

/**
 * Adapter for the game overview. It draws the weekly plays graph, the game image or group collage,
 * and the history bar chart.
 *
 * User interface logic for Game Overview goes here.
 *
 * Shows the overview of either a single game (mGame) or a game group (mGameGroup), and many
 * branches choose by which one is set. isPlayStatsOverview hides the game-specific controls and
 * resets the stored pages.
 *
 * Adapter for the game overview list. It binds each row by the type of its view holder: the main
 * overview view, an empty-list message, the expansions and boards counts, the footer, or a stats
 * row for a player, role or option combination. activeList picks which list is shown: 0 players, 1
 * roles, 2 players and roles, and 3 a list of option-combination rows.
 *
 * Backs the game overview list. The view type picks the layout: 0 and 1 are player rows, 2 is an
 * empty row, 3 is the game's main content, 4 is the deep stats footer and 5 is the play stats
 * bottom rows.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     * TYPE_THE_GAME_ITEM and TYPE_PLAYER_ITEM inflate the same layout into the same holder class,
     * so onBindViewHolder tells them apart by the cooperative flag and the position, not by the
     * holder type.
     */
    private static final int TYPE_PLAYER_ITEM = 0;
    private static final int TYPE_THE_GAME_ITEM = 1;
    private static final int TYPE_EMPTY_ITEM = 2;
    private static final int TYPE_OVERVIEW_MAIN = 3;
    private static final int TYPE_FOOTER = 4;
    private static final int TYPE_PLAY_STATS_ROWS = 5;

    /**
     * Marks a child row in sortedItems that sits under a player or role row in the combined list.
     * Code that strips the marker uses substring(3), which matches these three characters, so the
     * marker and the substring calls must stay in step.
     */
    private static final String SUBITEM_TOKEN = "-  ";
    /**
     * Preference keys for the selected list tab and the two options of the combined list.
     * updateGameOverviewMain reads values under these same key strings, and the tab listener and
     * the list settings menu write them.
     */
    private static final String PREF_PLAYER_ROLE_ACTIVE_LIST = "prefPlayerRoleActiveList";
    private static final String PREF_PLAYER_ROLE_LIST_HIDE_ZERO_COMBIS = "prefPlayerRoleListHideZeroCombis";
    private static final String PREF_PLAYER_ROLE_LIST_PLAYERS_PER_ROLE = "prefPlayerRoleListPlayersPerRole";


    /*
     * Snackbar
     */

    private Snackbar snackbar;

    /**
     * Possible values of activeList. They equal the tab positions in listSwitchTabLayout, because
     * onTabSelected stores tab.getPosition() directly, so the tab order in the layout must match
     * these numbers.
     */
    public static final int GAME_OVERVIEW_LIST_PLAYER = 0, GAME_OVERVIEW_LIST_ROLE = 1, GAME_OVERVIEW_LIST_BOTH = 2, GAME_OVERVIEW_LIST_SETS = 3;
    /**
     * Index of the selected player and role list tab, persisted under "prefPlayerRoleActiveList".
     *
     * Read on every bind, so a change only shows after the rows are bound again.
     */
    public int activeList = GAME_OVERVIEW_LIST_PLAYER;
    /**
     * When true and activeList is 2, setItemsBasedOnCurrentTabAndSort drops child rows for player
     * and role pairs that the stats maps do not link to each other. When false, every pair is
     * listed, including pairs with no plays.
     */
    public boolean hideZeroPlayerRoleCombis;
    /**
     * Chooses the parent kind of the combined list: false puts players at the top level with their
     * roles beneath, true puts roles at the top with their players beneath. It also decides which
     * text the empty row shows and how a child row's name is turned into display text.
     */
    public boolean listPlayersPerRole;

    /**
     * Minimum width for showing two info pages instead of three.
     */
    private int DUAL_INFO_PAGE_MIN_WIDTH = 640;
    /**
     * Set to true before the first score sheet request in updateGameOverviewMain, so later binds
     * of the header do not start another load. Nothing in this class sets it back to false, so the
     * template loads at most once per adapter.
     */
    private boolean scoreSheetDataLoaded;

    /**
     * Weekly plays graph in the header. It stays null until the header row is bound, and
     * createPlaysGraph draws nothing while it is null.
     */
    BGSPlaysGraph graphView;

    /**
     * Container of the yearly, monthly or daily history bars. It is shown only on the play stats
     * overview and is the root that drawBarChart searches.
     */
    View barChartView;
    View baseGamesButton;
    ImageView baseGamesClearButton;
    TextView baseGamesLabel;
    TextView boardVariantLabel;
    TextView bubble;
    View expansionsButton;
    ImageView expansionsClearButton;
    TextView expansionsLabel;
    /**
     * Bar of filter chips under the header; it stays null until the header binds, and
     * setFilterVisibility skips all work while it is null.
     */
    View filterBar;
    LinearLayout infoDotsLayout;
    TextView locationCountView;


    /**
     * Set every time onCreateViewHolder inflates the header. The tag removal callback refreshes
     * tags through this field rather than through the view captured when the chip was bound, so it
     * reaches the header that exists when the sync finishes.
     */
    View mainContentView; // To be used by inner classes
    LinearLayout playerCountSelector;
    ProgressBar progressBar;
    TextView titleView;

    /**
     * Kept from GamesFragment.displayTagFilter when the tag chip in the filter bar is tapped.
     */
    private GamesFragment.FilterHandler filterHandler;

    /**
     * Created once in updateGameOverviewMain and reused on later binds. selectPlayerCount,
     * configurationChanged and updateAfterLoadingAllGameStats push new stats to its pages.
     */
    private StatsSlidePagerAdapter mStatsPagerAdapter;
    private ViewPager mStatsPager;

    // ViewPager Game Info
    private InfoSlidePagerAdapter mInfoPagerAdapter;
    /**
     * Info pager found when the header binds. configurationChanged reuses it by passing a null
     * view to setupInfoPager.
     */
    private ViewPager mInfoPager;

//region Variables for passing information to and or from the ViewHolder.
    private final GameOverviewActivity mActivity;
    /**
     * The single game shown. Many branches test mGameGroup first and fall back to mGame, so mGame
     * must be non-null whenever mGameGroup is null. Several other branches dereference it whenever
     * it is a single game overview.
     */
    private Game mGame;
    
    // Game group info
    private GameGroup mGameGroup;
    /**
     * Stats behind the player and role rows. setGameStats replaces it with the full stats and
     * update replaces it with the activity's sub-selection. While it is null, sortedItems stays
     * empty and the list shows the empty row.
     */
    private BGSGameStats gameStatsPlayers;
    /**
     * Runs parallel to statsChoiceTitles. A true entry marks a stats page that the page choice
     * menu opens only when deepstatsActive is set; otherwise the menu shows the deep stats info
     * instead.
     */
    private boolean[] statsChoiceIsPower;
    private String[] statsChoiceTitles;
    /**
     * Created once for a single game and left null for a group, so for a group the challenges list
     * is given a null adapter.
     */
    private MyGameOverviewChallengeRecyclerViewAdapter mChallengeAdapter;
    private ImageView scoreSheetButton;
    /**
     * Row data that follows the header: Player objects, role keys as Strings, child Strings that
     * start with the sub-item marker, or Variable role sets on tab 3. getItem maps adapter
     * positions into this list.
     */
    private ArrayList<? extends Object> sortedItems;

    /**
     * Preference keys for the stored stats page, info page and sort order. The NoPoints variants
     * keep separate choices for games without points, whose stats pager has two pages instead of
     * five.
     */
    private final String GAME_OVERVIEW_SELECTED_PAGE_PREF = "GameOverviewPagerSelectedPage";
    private final String GAME_OVERVIEW_SELECTED_INFO_PAGE_PREF = "GameOverviewPagerSelectedInfoPage";
    private final String GAME_OVERVIEW_SELECTED_PAGE_NOPOINTS_PREF = "GameOverviewPagerSelectedPageNoPoints";
    private final String SORT_STATE_PREF = "GameOverviewPlayerSortState";
    private final String SORT_STATE_NOPOINTS_PREF = "GameOverviewPlayerSortStateNoPoints";
    private final String SORT_STATE_PLAY_STATS_PREF = "PlayStatsPlayerSortState";

    /**
     * Index of the stats page. It is reset to 0 on the play stats overview, and a stored index
     * past the adapter's last page is clamped to 0 when the pager is set up.
     */
    private int lastSelectedPage = 0;
    /**
     * Index of the info page, restored from preferences unless this is the play stats overview,
     * where it is 0.
     */
    private int lastSelectedInfoPage;

    /**
     * Sort order of the rows, restored from preferences in updateGameOverviewMain. The sort
     * helpers only honour it when getShowStats is true or it is ALPHABETICAL or MOST_PLAYS, and
     * fall back to ALPHABETICAL otherwise.
     */
    private AppUtils.SortOption selectedSort = AppUtils.SortOption.ALPHABETICAL;

    /**
     * Shared by every binding of a role set row and passed to AppUtils.coloredItemsHtml, so the
     * same map is used for each role set row the adapter draws.
     */
    private final HashMap<String, Integer> colorMap = new HashMap<>();


    /*
     * Challenges
     */

    private Challenge.ActiveChallenges activeChallenges;
    /**
     * Created only when the BggAutoSyncTags preference is on at construction.
     * updateGameOverviewMain skips the tag sync while it is null, so turning the preference on
     * later does not start syncing in this adapter.
     */
    BGGTagSyncer tagSyncer;
    /**
     * True when the adapter backs the play stats overview. In that mode the header hides the
     * game-specific controls, the info pager has one page, and an extra play stats row is added
     * before the footer.
     */
    private boolean isPlayStatsOverview = false;

    /**
     * Dot views created by AppUtils.createPagerDots for the info pager. The page listener swaps
     * their drawables to mark the current page.
     */
    private ArrayList<ImageView> infoDots;
    private ArrayList<ImageView> statsDots;
    /**
     * Number of weekly bars in the plays graph: 26 without a date filter, otherwise the filtered
     * span in whole weeks with a floor of 3.
     */
    private int graphWeekCount = 26;

    // ViewPager Stats Charts
    private int STATS_NUM_PAGES = 5;
    /**
     * Reused list that the play duration callback fills and hands to graphView. The callback
     * clears it before refilling, so the minutes from an earlier call are replaced, not appended
     * to.
     */
    private ArrayList<Integer> playMinutesPerWeek;
    private BGSCollectionStatusView collectionStatusView;
    /**
     * Player count chips in order, the "all" chip first. selectPlayerCount resets their style
     * before highlighting the tapped one.
     */
    private ArrayList<TextView> playerCountSelectors;

    /**
     * The auto sync preference is read before initialize so the tag syncer exists before any
     * header bind. initialize stores the game, group and stats and builds sortedItems; the list is
     * then built again here with the default activeList and selectedSort, which stay in use until
     * a later rebuild picks up the values that updateGameOverviewMain restores.
     */
    public MyGameOverviewRecyclerViewAdapter(GameOverviewActivity activity, Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers, boolean isPlayStatsOverview){
        this.mActivity = activity;
        boolean bggAutoSyncTags = AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false);
        this.isPlayStatsOverview = isPlayStatsOverview;
        // The syncer is created only here, so turning the preference on later does not create one
        // for this adapter.
        if(bggAutoSyncTags){
            tagSyncer = new BGGTagSyncer(activity);
        }
        initialize(game, gameGroup, gameStatsPlayers);
        setItemsBasedOnCurrentTabAndSort();
    }

    /**
     * Clears the base game filter: it stores an empty selection in the activity, saves its JSON,
     * refreshes the label, reloads the stats and rebinds the rows. updateBaseExpansionDropdowns
     * also calls it when the base game button is hidden while a filter is still set.
     */
    private void baseGamesClearButtonAction(){
        mActivity.setSelectedBaseGames(new SelectableSet());
        // The key ends in the game id for a single game or in the group name for a group, so each
        // game and each group keeps its own stored selection.
        AppUtils.setSharedPreferenceString(mActivity, "GameSelectedBaseGames" + (mGameGroup ==null ? mGame.getId() : mGameGroup.getName()), mActivity.getSelectedBaseGames().jsonValue());
        updateSelectedBaseGames();
        mActivity.loadGameStats();
        update();
    }

    /**
     * Counts the tag ids in the active tag filter for the label of the tag chip. It sums the
     * clause sizes of the positive list when that list has any clause, otherwise those of the
     * negative list. For example, a positive list of two clauses holding 2 ids and 1 id gives 3,
     * whatever the negative list holds. With no filter lists it returns 0.
     */
    private int countForTagFilter(){
        Pair<List<List<Long>>, List<List<Long>>> positiveNegativeTagIdsList = mActivity.getFilterSettings().getPositiveNegativeTagIdsList();
        int result = 0;
        if(positiveNegativeTagIdsList!=null){
            List<List<Long>> idDNFList = null;
            if(positiveNegativeTagIdsList.first!=null && !positiveNegativeTagIdsList.first.isEmpty()){
                idDNFList = positiveNegativeTagIdsList.first;
            }else{
                idDNFList = positiveNegativeTagIdsList.second;
            }
            if(idDNFList != null){
                for(List<Long> element:idDNFList){
                    result+=element.size();
                }
            }
        }
        return result;
    }

    private void createPlaysGraph(DataLoader dataLoader) {
        // Needs the game or group, a data loader, the activity's stats and the header views. On
        // the play stats overview it also waits until the sub-selection stats have loaded. If
        // anything is missing the method draws nothing and the graph keeps its previous data.
        if ((mGame != null || mGameGroup != null) && dataLoader != null && mActivity.getGameStats() != null && graphView != null && titleView != null && (!isPlayStatsOverview || (mActivity.getGameStatsSubSelection() != null && mActivity.getGameStatsSubSelection().statsLoaded()))) {
            graphView.setWeekGraph(true);
            graphView.setInDarkMode(AppUtils.inDarkMode(mActivity));

            // Mode 0 draws play counts only, mode 1 play time only, and mode 2 both. It is stored
            // in a preference so the mode chosen by tapping survives later binds and reopened
            // screens.
            final int graphViewMode = AppUtils.getSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", 0);

            // A date window from the filter is used only when the filter is active and both its
            // from and to dates are set. The play stats overview always uses the first and last
            // play dates of the sub-selection instead.
            boolean filterIsSet = (isPlayStatsOverview || (mActivity.getFilterSettings().isFilterActive() && mActivity.getFilterSettings().getFilterFromDate() != null && mActivity.getFilterSettings().getFilterToDate() != null));

            graphView.setDrawPlayTime(graphViewMode > 0);
            graphView.setHidePlayCount(graphViewMode == 1);

            setTitleForGraph(titleView, graphViewMode, filterIsSet);

            // Copied to a final local so the click listener below can read it.
            final boolean isFilteredPeriod = filterIsSet;
            graphView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cycle to the next graph view mode
                    int mode = AppUtils.getSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", 0) + 1;

                    if (mode > 2) {
                        mode = 0;
                    }

                    AppUtils.setSharedPreferenceInt(mActivity, "GameOverviewGraphViewMode", mode);
                    graphView.setDrawPlayTime(mode > 0);
                    graphView.setHidePlayCount(mode == 1);
                    setTitleForGraph(titleView, mode, isFilteredPeriod);

                    graphView.invalidate();
                }
            });

            // Day keys in this yyyyMMdd format are used for every map lookup below, in both the
            // count loop and the duration callback.
            SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

            // determine the min and max dates
            Calendar fromDate;
            Calendar toDate;
            if (filterIsSet) {
                fromDate = Calendar.getInstance();
                fromDate.setTime((isPlayStatsOverview ? mActivity.getGameStatsSubSelection().getFirstPlayDate() : mActivity.getFilterSettings().getFilterFromDate()));
                // Moves the start back to the Monday of its week and the end forward to the Sunday
                // of its week, so each bar covers a whole Monday to Sunday week.
                while (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    fromDate.add(Calendar.DATE, -1);
                }
                toDate = Calendar.getInstance();
                toDate.setTime((isPlayStatsOverview ? mActivity.getGameStatsSubSelection().getLastPlayDate() : mActivity.getFilterSettings().getFilterToDate()));
                while (toDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    toDate.add(Calendar.DATE, 1);
                }
                // Integer division of the day span by 7, with a floor of 3, so even a filter of a
                // few days still shows three bars.
                graphWeekCount = Math.max(3, AppUtils.daysBetween(fromDate.getTime(), toDate.getTime()) / 7);
            } else {
                graphWeekCount = 26;

                toDate = Calendar.getInstance();
                // Fixes the time of day on the end date before it is cloned into the start date,
                // so both calendars step through days at the same hour.
                toDate.set(Calendar.HOUR_OF_DAY, 10);
                toDate.set(Calendar.MINUTE, 0);
                toDate.set(Calendar.SECOND, 0);
                toDate.set(Calendar.MILLISECOND, 0);
                fromDate = (Calendar) toDate.clone();
                while (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                    fromDate.add(Calendar.DATE, -1);
                }
                // Goes back graphWeekCount - 1 weeks from the current week's Monday. With 26 weeks
                // that is 175 days, so the graph holds 25 full weeks plus the current one.
                fromDate.add(Calendar.DATE, ((graphWeekCount -1) * - 7));
            }

            // Play counts of the current sub-selection keyed by day; days with no plays are absent
            // from the map.
            HashMap<String, Integer> playCountPerDate = mActivity.getGameStatsSubSelection().getPlayCountPerDate(fromDate.getTime(), toDate.getTime());

            ArrayList<Integer> playCountTotalPerDate = null;
            HashMap<String, Integer> playCountTotalForDate = null;

            // Only when a player count, board, expansion or base game filter narrows the stats are
            // the unfiltered totals collected as well, so the graph can show both. Otherwise the
            // total lists stay null and setPlayCountsTotal receives null.
            if (mActivity.getSelectedPlayerCount() != -1 || (mActivity.getSelectedBoards() != null && mActivity.getSelectedBoards().isFilterActive()) || (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive()) ||
                    (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive())) {
                playCountTotalForDate = mActivity.getGameStats().getPlayCountPerDate(fromDate.getTime(), toDate.getTime());
                playCountTotalPerDate = new ArrayList<>();
            }

            // Walks day by day from the first Monday; every seventh day closes one week.
            Calendar startDate = (Calendar) fromDate.clone();

            ArrayList<Integer> playCountPerDateList = new ArrayList<>();
            ArrayList<Calendar> playDates = new ArrayList<>();

            // The first bar's date is added before the loop and each later date when a week
            // closes, so playDates and the count list always have the same length.
            playDates.add((Calendar) startDate.clone());

            int playCount = 0;
            int playCountTotal = 0;

            for (int day = 0; day < 7 * graphWeekCount; day++) {
                // On days 7, 14 and so on the finished week's sum is pushed before that day is
                // counted. With 26 weeks the loop covers 182 days, pushes 25 times inside and once
                // after, giving 26 bars.
                if (day > 0 && (day % 7) == 0) {
                    // add counters to lists
                    playCountPerDateList.add(playCount);
                    if (playCountTotalPerDate != null) playCountTotalPerDate.add(playCountTotal);

                    // add next week date to list of dates
                    playDates.add((Calendar) startDate.clone());

                    // reset counters
                    playCount = 0;
                    playCountTotal = 0;
                }

                // A day missing from the map counts as zero plays.
                Integer countForDate = playCountPerDate.get(ymdFormat.format(startDate.getTime()));

                playCount += (countForDate == null ? 0 : countForDate);

                if (playCountTotalForDate != null) {
                    countForDate = playCountTotalForDate.get(ymdFormat.format(startDate.getTime()));

                    playCountTotal += (countForDate == null ? 0 : countForDate);
                }

                startDate.add(Calendar.DATE, 1);
            }

            // add counters to lists
            playCountPerDateList.add(playCount);
            if (playCountTotalPerDate != null) playCountTotalPerDate.add(playCountTotal);

            // The bar count, dates, counts and totals are all set from the same weekly bucketing,
            // so their indexes line up.
            graphView.setNumberOfBars(playCountPerDateList.size());
            graphView.setPlayDates(playDates);
            graphView.setPlayCounts(playCountPerDateList);
            graphView.setPlayCountsTotal(playCountTotalPerDate);

            // Created once and reused; the duration callback clears it before filling it again.
            if (playMinutesPerWeek == null) playMinutesPerWeek = new ArrayList<>();

            HashMap<Long, BGSGameStats> gameStatsHashMap = new HashMap<>();
            // For a group the first game of the group is passed to the loader; for a single game,
            // mGame. The map holds only that game's id, mapped to the sub-selection stats.
            Game g = (mGameGroup != null && mGameGroup.getGames(mActivity).size() > 0 ? mGameGroup.getGames(mActivity).get(0) : mGame);
            gameStatsHashMap.put(g.getId(), mActivity.getGameStatsSubSelection());
            // The callback may run later than this method. It repeats the seven-day bucketing on
            // play minutes and redraws with postInvalidate, which Android allows from any thread.
            dataLoader.getPlayDurationPerDate(gameStatsHashMap, g, null, fromDate, toDate, new DataLoader.PlayDurationCalculatorCallback() {
                @Override
                public void playDurationPerDate(HashMap<String, Integer> dateToDurationHashMap) {
                    playMinutesPerWeek.clear();

                    // Each callback starts again from a fresh clone of fromDate, so a repeated
                    // callback produces the same weeks instead of continuing past the end.
                    Calendar startDate = (Calendar) fromDate.clone();

                    int playCountPerDate = 0;
                    for (int day = 0; day < 7 * graphWeekCount; day++) {
                        if (day > 0 && (day % 7) == 0) {
                            // add counters to lists
                            playMinutesPerWeek.add(playCountPerDate);

                            // reset counters
                            playCountPerDate = 0;
                        }

                        Integer countForDate = dateToDurationHashMap.get(ymdFormat.format(startDate.getTime()));

                        playCountPerDate += (countForDate == null ? 0 : countForDate);

                        startDate.add(Calendar.DATE, 1);
                    }

                    // add counters to lists
                    playMinutesPerWeek.add(playCountPerDate);

                    graphView.setPlayMinutes(playMinutesPerWeek);
                    graphView.postInvalidate();
                }
            });

            // Draws the counts now; the play minutes follow when the duration callback runs.
            graphView.invalidate();
        }
    }

    /**
     * Shows either a collage for a group of more than one game or the image of one game, and for
     * one game a tap handler that opens the image full screen.
     */
    private void displayGameImage(View view) {
        ImageView iv = view.findViewById(R.id.gameImage);
        ImageView headerIv = mActivity.findViewById(R.id.headerImageView);

        // A collage only for a group with more than one game; a group of one falls through to the
        // single image branch below.
        if (mGameGroup != null && mGameGroup.getGames(mActivity).size() > 1) {
            // show a collage with up to 9 games
            FlexboxLayout imagesLayout = view.findViewById(R.id.gameGroupImages);
            imagesLayout.removeAllViews();
            imagesLayout.setVisibility(View.VISIBLE);

            iv.setVisibility(View.GONE);

            imagesLayout.setClipToOutline(true);

            // Columns in the square collage: 2 for up to 8 games and 3 from 9 games on. The loop
            // draws at most columns squared images, so a group of 5 to 8 games shows 4 tiles and a
            // group of 9 or more shows 9.
            int nrOfImageColumns;
            int nrOfGames = mGameGroup.getGames(mActivity).size();
            if (nrOfGames == 1) {
                nrOfImageColumns = 1;
            } else if (nrOfGames < 9) {
                nrOfImageColumns = 2;
            } else {
                nrOfImageColumns = 3;
            }

            // Each tile is square, with the game image size divided by the column count.
            int imageHeight = (int)(mActivity.getResources().getDimension(R.dimen.gameOverviewGameImageSize) / nrOfImageColumns);

            FlexboxLayout headerImagesLayout = mActivity.findViewById(R.id.gameGroupHeaderImages);
            headerImagesLayout.removeAllViews();
            // The header collage is hidden on the play stats overview, and no header tiles are
            // created there.
            headerImagesLayout.setVisibility((isPlayStatsOverview ? View.GONE : View.VISIBLE));

            int nrOfHeaderLines;
            int nrOfHeaderImages;

            // Header grid: one row for up to 3 games and two rows above that; 2 tiles per row for
            // 2, 4 or 5 games, otherwise 3. For example 5 games give 2 by 2, so 4 header tiles,
            // and 7 games give 3 by 2, so 6.
            if (nrOfGames > 3) {
                nrOfHeaderLines = 2;
            } else {
                nrOfHeaderLines = 1;
            }
            if (nrOfGames == 1) {
                nrOfHeaderImages = 1;
            } else if (nrOfGames == 2 || nrOfGames == 4 || nrOfGames == 5) {
                nrOfHeaderImages = 2;
            } else {
                nrOfHeaderImages = 3;
            }

            float headerWidth = (AppUtils.getDetailScreenWidth(mActivity, true));
            float headerHeight = mActivity.getResources().getDimension(R.dimen.app_bar_height);

            // Header tiles split the header width and the app bar height evenly between columns
            // and rows.
            int headerImageWidth = (int)(headerWidth / nrOfHeaderImages);
            int headerImageHeight = (int)(headerHeight / nrOfHeaderLines);

            int placeHolderColor = ContextCompat.getColor(mActivity, R.color.colorPrimary);

            // Stops at the number of games or the collage capacity, whichever is smaller.
            for (int i = 0; i < Math.min(mGameGroup.getGames(mActivity).size(), nrOfImageColumns * nrOfImageColumns); i++) {
                ImageView imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int widthPx = imageHeight;
                int heightPx = imageHeight;

                FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setHeight(heightPx);
                layoutParams.setWidth(widthPx);
                imagesLayout.addView(imageView, layoutParams);

                ImageView headerImageView = null;

                // Only the first nrOfHeaderImages * nrOfHeaderLines games also get a header tile.
                // The others pass a null header view.
                if (!isPlayStatsOverview && i < (nrOfHeaderImages * nrOfHeaderLines)) {
                    headerImageView = new ImageView(mActivity);
                    headerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    headerImageView.setBackgroundColor(placeHolderColor);

                    FlexboxLayout.LayoutParams headerLayoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    headerLayoutParams.setHeight(headerImageHeight);
                    headerLayoutParams.setWidth(headerImageWidth);
                    headerImagesLayout.addView(headerImageView, headerLayoutParams);
                }

                Game g = (mGameGroup.getGames(mActivity).get(i));
                g.displayImage(mActivity, imageView, headerImageView, 250, true);
            }
        } else {
            // For a group of one game that game is shown; otherwise mGame, which must be set when
            // there is no group.
            final Game gameToDisplay = (mGameGroup != null && mGameGroup.getGames(mActivity).size() == 1 ? mGameGroup.getGames(mActivity).get(0) : mGame);

            gameToDisplay.displayImage(mActivity, iv, headerIv, 500, true);

            // set listener to full screen imageview when image is clicked
            view.findViewById(R.id.imageWrapper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Image setting 1 opens nothing. Setting 2 may use the game's local image file
                    // as a URI; the URL comes from the images handler. When neither a URI nor a
                    // URL is found the tap does nothing.
                    if (gameToDisplay != null) {
                        BGSImagesHandler imagesHandler = new BGSImagesHandler(mActivity);
                        int imageSettingToUse = imagesHandler.getPreferredImageSetting(gameToDisplay);
                        if (imageSettingToUse != 1) {
                            String uri = (imageSettingToUse == 2 && gameToDisplay.getLocalImageFileName() != null && gameToDisplay.getLocalImageFileName().length() > 0 ? gameToDisplay.getLocalImageFileName() : null);
                            String url = imagesHandler.getImageUrlForGame(imageSettingToUse, gameToDisplay);

                            if (uri != null || url != null) {
                                // open the image full screen
                                Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                                Bundle imgBundle = new Bundle();
                                if (uri != null) imgBundle.putString("imageUri", uri);
                                if (url != null) imgBundle.putString("imageUrl", url);
                                imgBundle.putString("title", gameToDisplay.getName());
                                intent.putExtras(imgBundle);
                                mActivity.startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the prebuilt history bars on the play stats overview. The granularity follows the
     * first and last play dates: one bar per year when their years differ, one per month of that
     * year when only the months differ, and otherwise one per day of that month. Nothing is drawn
     * until the stats have loaded.
     */
    private void drawBarChart(View root) {
        if (this.gameStatsPlayers != null && this.gameStatsPlayers.statsLoaded()) {
            List<Integer> playCounts = new ArrayList<>();

            List<Integer> xLabels = new ArrayList<>();

            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(this.gameStatsPlayers.getFirstPlayDate());
            Calendar toDate = Calendar.getInstance();
            toDate.setTime(this.gameStatsPlayers.getLastPlayDate());

            PlayDataBase playDataBase = this.gameStatsPlayers.getPlayDataBase();

            // fill play counts per year, month or day
            boolean perYear = fromDate.get(Calendar.YEAR) != toDate.get(Calendar.YEAR);
            boolean perMonth = !perYear && (fromDate.get(Calendar.MONTH) != toDate.get(Calendar.MONTH));
            if (perYear){
                // get count per year
                for (int yearToSearch = fromDate.get(Calendar.YEAR); yearToSearch <= toDate.get(Calendar.YEAR); yearToSearch++) {
                    int playCount = playDataBase.getPlayCountForY("" + yearToSearch);

                    playCounts.add(playCount);

                    xLabels.add(yearToSearch);
                }
            } else if (perMonth){
                // Always all 12 months of the first play's year. xLabels stays empty in this case,
                // so the labels come from the month names instead.
                for (int monthToSearch = 1; monthToSearch <= 12; monthToSearch++) {
                    String monthS = (monthToSearch + "");
                    // Pads the month to two digits so the key reads yyyyMM.
                    if (monthS.length() == 1) monthS = "0" + monthS;
                    int playCount = playDataBase.getPlayCountForYm(fromDate.get(Calendar.YEAR) + monthS);

                    playCounts.add(playCount);
                }
            } else {
                // get count per day in month
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                Date fromDateToSearch = fromDate.getTime();
                toDate.set(Calendar.DAY_OF_MONTH, 1);
                toDate.add(Calendar.MONTH, 1);
                toDate.add(Calendar.DATE, -1);
                Date toDateToSearch = toDate.getTime();

                SimpleDateFormat ymdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

                while (!fromDateToSearch.after(toDateToSearch)) {
                    int playCount = playDataBase.getPlayCountForYmd(ymdFormat.format(fromDateToSearch));

                    playCounts.add(playCount);

                    xLabels.add(fromDate.get(Calendar.DAY_OF_MONTH));

                    fromDate.add(Calendar.DATE, 1);
                    fromDateToSearch = fromDate.getTime();
                }
            }

            // the first 12 labels are for months: JAN - DEC

            LinearLayout barChartLayout = root.findViewById(R.id.historyBarContainer);
            LinearLayout barChartLabelLayout = root.findViewById(R.id.historyLabelContainer);

            // The number of bar slots comes from the children of the label layout. Bars sit at
            // even child indexes of barChartLayout, with spacer views at the odd indexes between
            // them.
            int nrOfBars = barChartLabelLayout.getChildCount();
            String[] months = new DateFormatSymbols().getShortMonths();

            int highestPlayCount = 0;
            for (Integer c : playCounts) {
                if (c > highestPlayCount) highestPlayCount = c;
            }

            int nrOfDataPoints = playCounts.size();
            // Numbers from xLabels are used only when there is one per data point, which holds for
            // the yearly and daily charts.
            boolean useXlabelsArray = (xLabels.size() == nrOfDataPoints);
            // Above 15 labels only every other one is shown, left aligned.
            boolean addEveryOtherOne = (xLabels.size() > 15);

            barChartLabelLayout.setVisibility((useXlabelsArray || perMonth ? View.VISIBLE : View.GONE));

            for (int i = 0; i < nrOfBars; i++) {
                View middleView = null;

                LinearLayout barWrapperLayout = (LinearLayout)barChartLayout.getChildAt(i * 2);

                if (i > 0) {
                    middleView = barChartLayout.getChildAt((i * 2) - 1);
                }

                View barLayout = barWrapperLayout.getChildAt(0);
                TextView labelTextView = (TextView)barChartLabelLayout.getChildAt(i);

                // Slots beyond the data are hidden together with their spacer and label.
                if (i >= nrOfDataPoints) {
                    // hide less data bars and labels
                    if (middleView != null) middleView.setVisibility(View.GONE);
                    barWrapperLayout.setVisibility(View.GONE);

                    labelTextView.setVisibility(View.GONE);

                    // In every-other mode, when hiding starts on an odd slot, that first hidden
                    // bar is set INVISIBLE instead of GONE so it still takes up space.
                    if (addEveryOtherOne && i == nrOfDataPoints && (i % 2) == 1) {
                        barWrapperLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    barWrapperLayout.setVisibility(View.VISIBLE);
                    if (middleView != null) middleView.setVisibility(View.VISIBLE);

                    // set new play count weight of bar
                    int playCount = playCounts.get(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)barLayout.getLayoutParams();
                    // Weight scales from 1 to 101: the highest count gets 101 and an empty bar 1.
                    // For example counts 2 and 8 give weights 26 and 101.
                    float weight = (((float)playCount / highestPlayCount) * 100) + 1;
                    params.weight = weight;
                    barLayout.setLayoutParams(params);
                    // Alpha runs from 0.2 for no plays to 1.0 for the highest count, as count /
                    // (max / 0.8) + 0.2; for example 2 of a maximum of 8 gives 0.4.
                    barLayout.setAlpha((float)playCount / ((float)highestPlayCount / 0.8f) + 0.2f);

                    // A label is shown for even slots, or every slot when not thinning, and only
                    // when a month name or a matching number exists for that slot.
                    if ((!addEveryOtherOne || (i % 2) == 0) && ((perMonth && i < 12) || (useXlabelsArray && xLabels.size() > i))) {
                        String label;

                        if (perMonth) {
                            // First letter of the locale's short name for that month.
                            label = months[i].substring(0, 1);
                        } else {
                            label = xLabels.get(i).toString();
                        }

                        labelTextView.setVisibility(View.VISIBLE);
                        labelTextView.setText(label);

                        if (addEveryOtherOne) {
                            labelTextView.setGravity(Gravity.LEFT);
                        }
                    } else {
                        labelTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Refreshed from AppUtils in initialize, setGameStats and sortOrTabChanged. It gates the stats
     * columns, the player count chips, the power stats pages, the extra list tabs and the click
     * actions on role rows.
     */
    private boolean deepstatsActive;

    //challenges
    private boolean challengesActive;
    /**
     * When true a leading "the game" row is added, and getItem and getParentItem shift positions
     * by one more to skip it.
     */
    private boolean cooperative;

    /**
     * Tagging feature flag; without it the tags area shows the promotion bar and the filter bar
     * has no tag chip.
     */
    private boolean taggingActive;
    /**
     * Always set to true in this class; the tag chip of the filter bar also needs taggingActive.
     */
    private boolean playTaggingActive;



    /**
     * Shows a rename dialog for a role. On save it asks for confirmation when the rename would
     * merge plays into another role, then renames the role in every game of the group or in the
     * single game and reloads the stats. A delete button is added only when the role has no plays
     * in gameStatsPlayers.
     */
    private void editRole(final String roleName) {

        LinearLayout layout = new LinearLayout(mActivity);
        final EditText input = new EditText(mActivity);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        // Margins in pixels from the system density: 20 dp at the sides and 3 dp at the top and
        // bottom.
        int dp20 = (int) (20.0f * Resources.getSystem().getDisplayMetrics().density);
        int dp5 = (int) (3.0f * Resources.getSystem().getDisplayMetrics().density);

        lp.setMargins(dp20, dp5, dp20, dp5);
        input.setLayoutParams(lp);
        layout.addView(input);
        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        input.setText(roleName);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity)
                .setTitle(String.format(mActivity.getString(R.string.alert_edit_role_title), roleName)).setMessage(mActivity.getString(R.string.alert_edit_role_text))
                .setView(layout).setCancelable(false)
                .setPositiveButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Nothing to rename without a game or a group.
                        if ((mGame == null) && (mGameGroup == null)) return;

                        final String newRoleName = input.getText().toString();

                        final List<Game> games;
                        if (mGameGroup == null) {
                            games = Collections.singletonList(mGame);
                        }
                        else {
                            games = mGameGroup.getGames(mActivity);
                        }

                        // For each game, element 0 of the returned pair is added to count, which
                        // decides whether to ask for confirmation, and element 1 to totalMerge,
                        // which appears in the message.
                        int count = 0;
                        int totalMerge = 0;
                        for (Game game : games) {
                            int[] temp = game.renameRoleMergeCount(mActivity, roleName, newRoleName);
                            count += temp[0];
                            totalMerge += temp[1];
                        }
                        // With nothing to merge the rename runs at once; otherwise it waits for
                        // the confirmation button.
                        if (count > 0) {
                            // ask for merge confirmation
                            new AlertDialog.Builder(mActivity).setTitle(R.string.merge_roles_alert_title)
                                    .setMessage(String.format(mActivity.getString(R.string.merge_roles_alert_text), count, newRoleName, totalMerge, roleName))
                                    .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_merge_button)), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            for (Game game : games) {
                                                game.renameRole(mActivity, roleName, newRoleName);
                                            }
                                            mActivity.loadGameStats();
                                        }
                                    })
                                    .setNegativeButton(R.string.alert_cancel_button, null).create().show();
                        } else {
                            for (Game game : games) {
                                game.renameRole(mActivity, roleName, newRoleName);
                            }
                            mActivity.loadGameStats();
                        }
                    }
                }).setNegativeButton(R.string.alert_cancel_button, null);


        // Checks the play count in the stats this adapter holds, so with a filter active a role
        // may show the delete button even though it has plays outside the filter.
        if (gameStatsPlayers.getPlayCountForRole(roleName) == 0) {
            // the role has not been played (anymore) - add delete button
            dialogBuilder.setNeutralButton(R.string.alert_delete_role_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    final List<Game> games;
                    if (mGameGroup == null) {
                        games = Collections.singletonList(mGame);
                    }
                    else {
                        games = mGameGroup.getGames(mActivity);
                    }
                    for (Game game : games) {
                        // The game's role list is copied before the removal, and the new list is
                        // stored with setAddedRoles and saved.
                        List<String> addedRoles = game.getAddedRoles();
                        ArrayList<String> newAddedRoles = new ArrayList<>(addedRoles);
                        newAddedRoles.remove(roleName);

                        game.setAddedRoles(newAddedRoles);
                        game.saveToDatabase(mActivity);

                    }
                    mActivity.loadGameStats();

                    // save to cloud
                    if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                        AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(new ArrayList<>(games), false, null);
                    }
                }
            });
        }

        dialogBuilder.create().show();
        // Puts the cursor after the prefilled role name.
        input.setSelection(roleName.length());
    }


    /**
     * Clears the expansion filter the same way baseGamesClearButtonAction clears the base game
     * filter, under a key suffixed with the game id or the group name.
     * updateBaseExpansionDropdowns also calls it when the expansion button is hidden while a
     * filter is set.
     */
    private void expansionsClearButtonAction() {
        mActivity.setSelectedExpansions(new SelectableSet());
        String tag = "GameSelectedExpansions" + (mGameGroup == null ? mGame.getId() : mGameGroup.getName());
        AppUtils.setSharedPreferenceString(mActivity, tag, mActivity.getSelectedExpansions().jsonValue());
        updateSelectedExpansions();
        mActivity.loadGameStats();
        update();
    }


    /**
     * Refreshes the feature flags, stores the game, group and stats, reads the cooperative flag
     * from the group or the game, and rebuilds sortedItems. Called from the constructor and from
     * reload; mGame must be non-null when gameGroup is null.
     */
    private void initialize(Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers) {
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive    = AppUtils.hasTagging(mActivity);
        // Play tagging is always on; the filter bar still also requires taggingActive for the tag
        // chip.
        playTaggingActive = true;

        mGame = game;
        mGameGroup = gameGroup;
        this.gameStatsPlayers = gameStatsPlayers;

        cooperative = (mGameGroup != null) ? mGameGroup.isCooperative(mActivity) : mGame.getCooperative();

        setItemsBasedOnCurrentTabAndSort();

    }



    /**
     * Maps an adapter position to sortedItems. Position 0 is the header, so without the co-op row
     * position 1 is item 0. With the co-op row position 1 is the game row, for which null is
     * returned, and position 2 is item 0.
     */
    private Object getItem(int pos) {

        if (cooperative) {
            if (pos - 1 == 0) return null;
            return sortedItems.get(pos - 2);
        }
        else {
            return sortedItems.get(pos - 1);
        }
    }

    /**
     * Finds the top-level row above a child row by scanning backwards from the item just before
     * pos. For example, without the co-op row position 5 holds item 4, so the scan starts at item
     * 3 and returns the first Player or unmarked String it meets; null when none exists.
     */
    private Object getParentItem(int pos) {

        int ndx;
        if (cooperative) {
            ndx = pos - 3;
        }
        else {
            ndx = pos - 2;
        }

        while (ndx >= 0) {
            Object item = sortedItems.get(ndx);
            // Non-Player items are cast to String. This is only called for marked child rows,
            // which exist only in the combined list, whose items are Players and role Strings.
            if ((item instanceof Player) || (!((String)item).startsWith("-  "))) return item;
            ndx--;
        }
        return null;
    }


    /**
     * Opens PopupActivity's set selector as a read-only viewer of the expansions played, sorted by
     * name, with the current selection preselected. The result returns through the activity's
     * onActivityResult.
     */
    private void showExpansionsFilterPopup(View anchor) {


        BGSGameStats gameStats = mActivity.getGameStats();

        Intent i = new Intent(mActivity, PopupActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
        if (mGame != null) bundle.putLong("gameId", mGame.getId());
        if (mGameGroup != null) bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());

        bundle.putString("title", mActivity.getString(R.string.title_expansions));
        bundle.putString("navTitle", mActivity.getString(R.string.title_expansions));
        bundle.putString("nameForItem", mActivity.getString(R.string.expansion));
        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_expansions));
        bundle.putString("nameForNewItem", "");
        bundle.putBoolean("isExpansion", true);
        bundle.putBoolean("isViewer", true);

        // Tells the activity that the coming selector result is for expansions, not for base
        // games.
        mActivity.setShowExpansionPopupForBaseGames(false);
        if (mActivity.getFilterSettings() != null) {
            if (mActivity.getFilterSettings().isFilterActive())
                bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
        }

        // Expansion options from the full stats' play data.
        SelectableSet options = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion,
                Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, null, 1);

        // sort expansions by name
        final Collator collator = Collator.getInstance();
        final String[] articles = AppUtils.articlesForSorting(mActivity);
        Collections.sort(options.getSingleItems(), new Comparator<SelectableItem>() {
            public int compare(SelectableItem o1, SelectableItem o2) {
                return collator.compare(AppUtils.sortableName(o1.getName(), articles), AppUtils.sortableName(o2.getName(), articles));
            }
        });

        // also sort expansion-sets
        for (SelectableItem set: options.getSets()) {
            if (set.getSubItems() != null) {
                Collections.sort(set.getSubItems(), new Comparator<SelectableItem>() {
                    public int compare(SelectableItem o1, SelectableItem o2) {
                        return collator.compare(AppUtils.sortableName(o1.getName(), articles), AppUtils.sortableName(o2.getName(), articles));
                    }
                });
            }
        }


        // An empty set is passed when nothing has been selected yet, so the popup always receives
        // a selection.
        SelectableSet selectedExpansions = (mActivity.getSelectedExpansions() == null) ? new SelectableSet() : mActivity.getSelectedExpansions();

        bundle.putSerializable("options", options);
        bundle.putSerializable("selectedOptions", selectedExpansions);
        bundle.putBoolean("isFilterPopup", true);

        i.putExtras(bundle);
        // The board variants popup starts with the same request code ACTIVITY_RESULT_SET_SELECTOR.
        mActivity.startActivityForResult(i, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);

    }


    /**
     * Opens the same set selector as a read-only viewer of the boards and variants in the given
     * stats, preselecting the current board selection.
     */
    private void showBoardVariantsPopup(BGSGameStats gameStats, View anchor) {

        Intent i = new Intent(mActivity, PopupActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
        if (mGame != null) bundle.putLong("gameId", mGame.getId());
        if (mGameGroup != null) bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());


        bundle.putString("title", mActivity.getString(R.string.titel_boards_variants));
        bundle.putString("navTitle", mActivity.getString(R.string.titel_boards_variants));
        bundle.putString("nameForItem", mActivity.getString(R.string.item_board_variant));
        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_board_variant));
        bundle.putString("nameForNewItem", mActivity.getString(R.string.new_board_variant));
        bundle.putBoolean("isBoardVariant", true);
        bundle.putBoolean("isViewer", true);

        if (mActivity.getFilterSettings() != null) {
            if (mActivity.getFilterSettings().isFilterActive())
                bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
        }

        SelectableSet options = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board,
                Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, null, 1);

        SelectableSet selectedBoards = (mActivity.getSelectedBoards() == null) ? new SelectableSet() : mActivity.getSelectedBoards();

        bundle.putSerializable("options", options);
        bundle.putSerializable("selectedOptions", selectedBoards);
        bundle.putBoolean("isFilterPopup", true);

        i.putExtras(bundle);
        mActivity.startActivityForResult(i, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);

    }





    /**
     * Menu item ids equal page indexes, because showStatsMenu adds item j with id j, so the id can
     * be passed to the pager directly.
     */
    private boolean onStatsMenuItemClicked(MenuItem item) {

        mStatsPager.setCurrentItem(item.getItemId(), true);

        return true;
    }

    /**
     * Builds a single-choice menu from statsChoiceTitles, with "(Power)" after the power pages and
     * a check on the current page.
     */
    private void showStatsMenu(final View parent, final View anchor) {

        PopupMenu popup = new PopupMenu(mActivity, parent);

        for (int j = 0; j < statsChoiceTitles.length; j++) {
            String title = Util.Companion.capitalize(statsChoiceTitles[j]);
            if (statsChoiceIsPower[j]) title += " (Power)";
            MenuItem item = popup.getMenu().add(0, j, j, title);
            item.setChecked(lastSelectedPage == j);
        }

        // Makes the whole group exclusive, so only one item shows as checked.
        popup.getMenu().setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(this::onStatsMenuItemClicked);
        popup.show();

    }


    /**
     * Restyles every chip as unselected, highlights the tapped one, stores the count in the
     * activity (-1 for all counts), refreshes the stats pages and asks the activity to load the
     * sub-selection stats for that count.
     */
    private void selectPlayerCount(TextView selector, int playerCount) {
        // remove selected styling
        for (TextView currentSelector: playerCountSelectors) {
            currentSelector.setTextAppearance(mActivity, R.style.PlayerCountSelector);
        }

        selector.setTextAppearance(mActivity, R.style.PlayerCountSelector_selected);
        mActivity.setSelectedPlayerCount(playerCount);
        mStatsPagerAdapter.update();
        mStatsPagerAdapter.notifyDataSetChanged();
        mActivity.loadSubGameStats();
    }

    /**
     * Fill the sorted items for the active list and the selected sort.
     */
    private void setItemsBasedOnCurrentTabAndSort() {
        // Starts empty, so null stats give an empty list, which getItemViewType turns into the
        // empty row.
        sortedItems = new ArrayList<>();
        if (gameStatsPlayers == null) {
            return;
        }
        AppUtils.SortOption sorted = selectedSort;

        // Tab 0 lists players and tab 1 role keys. Tab 2 first lists the parent kind, players
        // unless listPlayersPerRole is set, and expands each parent below. Tab 3 lists the role
        // set Variables from the play data.
        if (activeList == 0 || (activeList == 2 && !listPlayersPerRole)) {
            sortedItems = sortedPlayersForOptionalRole(null, sorted);
        } else if (activeList == 1 || (activeList == 2 && listPlayersPerRole)) {
            sortedItems = sortedRoleKeysForOptionalPlayerName(null, sorted);
        } else if (activeList == 3) {
            List<Variable> playedSets =
                    gameStatsPlayers.getPlayDataBase().getVariables(Variable.PlayVariableType.RoleSet);
            // Numeric sorts put the highest value first. Any other option, including ALPHABETICAL
            // and TOTAL_SCORE, sorts by label. A null win percentage counts as 0, so such sets end
            // up after those with a value.
            Collections.sort(playedSets, new Comparator<Variable>() {
                @Override
                public int compare(Variable o1, Variable o2) {
                    if (sorted == AppUtils.SortOption.BEST_SCORE){
                        return o2.getBestScore().compareTo(o1.getBestScore()); // highest first
                    } else if (sorted == AppUtils.SortOption.AVERAGE_SCORE){
                        return o2.getAverageScore().compareTo(o1.getAverageScore()); // highest first
                    } else if (sorted == AppUtils.SortOption.MOST_PLAYS){
                        return Integer.compare(o2.getPlayCount(), o1.getPlayCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.WIN_COUNT){
                        return Integer.compare(o2.getWinCount(), o1.getWinCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.LOSS_COUNT){
                        return Integer.compare(o2.getLossCount(), o1.getLossCount()); // highest first
                    } else if (sorted == AppUtils.SortOption.WIN_PERCENTAGE){ // ifs for null
                        Integer win1 = o1.getWinPercentage(); if (win1 == null) {win1 = 0;}
                        Integer win2 = o2.getWinPercentage(); if (win2 == null) {win2 = 0;}
                        return Integer.compare(win2, win1); // highest first
                    }
                    // By label
                    return o1.getLabel().compareTo(o2.getLabel());
                }
            });
            sortedItems = new ArrayList<Object>(playedSets);
        }
        // Rebuilds the list so each parent is followed by its children, each child marked with the
        // sub-item prefix.
        if (activeList == 2) {
            ArrayList<Object> playersAndRoles = new ArrayList<>();
            HashMap<String, HashSet<String>> rolesPerPlayer =
                    gameStatsPlayers.getRoleKeysPerPlayerName();
            HashMap<String, HashSet<String>> playersPerRole =
                    gameStatsPlayers.getPlayerNamesPerRoleKey();
            for (Object item : sortedItems) {
                boolean isPlayer = item instanceof Player;
                if (isPlayer) {
                    playersAndRoles.add(item);
                } else if (item instanceof String) {
                    String label = (String)item;
                    // A parent item that already starts with the marker is added without it.
                    if (label.startsWith("-  ")) {
                        label = label.substring(3);
                        playersAndRoles.add(label);
                    } else {
                        playersAndRoles.add(item);
                    }
                } else {
                    playersAndRoles.add(item);
                }

                ArrayList<? extends Object> linkedItems = new ArrayList<>();
                // A player parent gets its roles as children. With listPlayersPerRole a role
                // String gets its players; without it a String item gets the roles linked to that
                // name.
                if (!listPlayersPerRole || !(item instanceof String)) {
                    String name = isPlayer ? ((Player) item).getName() :
                            (item instanceof String) ? (String) item : null;
                    linkedItems = sortedRoleKeysForOptionalPlayerName(name, sorted);
                } else {
                    linkedItems = sortedPlayersForOptionalRole((String)item, sorted);
                }

                for (Object linkedItem : linkedItems) {
                    // Without hiding, every linked item becomes a child, including pairs that have
                    // never been played together.
                    if (!hideZeroPlayerRoleCombis) {
                        playersAndRoles.add("-  " + (linkedItem instanceof Player ?
                                ((Player)linkedItem).getName() : linkedItem));
                        continue;
                    }
                    // With hiding on, a child stays only if the stats link it to its parent: roles
                    // per player name, or players per role key when listing players per role. For
                    // example, with players per role, role R keeps player P only if the set stored
                    // for R contains P's name.
                    String plName = isPlayer ? ((Player) item).getName() :
                            (item instanceof String) ? (String) item : null;
                    HashSet<String> roleSet = rolesPerPlayer.get(plName);
                    if (!listPlayersPerRole) {
                        if (roleSet == null || !roleSet.contains(linkedItem)) {
                            continue;
                        }
                    }
                    if (listPlayersPerRole) {
                        HashSet<String> plNameSet = playersPerRole.get(plName);
                        Object linedPlayerName = (linkedItem instanceof Player ?
                                ((Player) linkedItem).getName() : linkedItem);
                        if (!plNameSet.contains(linedPlayerName)) {
                            continue;
                        }
                    }
                    playersAndRoles.add("-  " + (linkedItem instanceof Player ?
                            ((Player)linkedItem).getName() : linkedItem));
                }
            }
            // The expanded list replaces sortedItems, so getItem and getParentItem work on parents
            // and children together.
            sortedItems =  playersAndRoles;
        }
    }

    /**
     * Sets the texts of the header row and the sort-on-tap handlers for the active list. It shows
     * the list settings button only on tab 2, the add role button only on tab 1 and the role set
     * explanation only on tab 3.
     */
    private void setPlayerListHeaders(View view) {
        int detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
        TextView playerName = view.findViewById(R.id.playerNameHeader);
        TextView total = view.findViewById(R.id.totalHeader);
        TextView wins = view.findViewById(R.id.winsHeader);
        TextView winPercentage = view.findViewById(R.id.winPercentageHeader);
        TextView plays = view.findViewById(R.id.playCountHeader);
        TextView average = view.findViewById(R.id.averageHeader);
        TextView best = view.findViewById(R.id.bestHeader);

        // The total column has a header only on the play stats overview.
        total.setText(isPlayStatsOverview ? mActivity.getString(R.string.score_sheet_total_header) : "");

        ImageButton settingsBtn = view.findViewById(R.id.rolePlayerListSettings);
        settingsBtn.setVisibility(activeList == 2 ? View.VISIBLE : View.GONE);
        Button addRoleBtn = view.findViewById(R.id.addRoleButton);
        addRoleBtn.setVisibility(activeList == 1 ? View.VISIBLE : View.GONE);
        TextView rolesExplanation = view.findViewById(R.id.roleSetExplanationLabel);
        rolesExplanation.setVisibility(activeList == 3 ? View.VISIBLE : View.GONE);

        // Set header text for wins (or losses for games without points) and sort on header press.
        if ((mGameGroup == null && mGame != null && mGame.getNoPoints()) ||
                (mGameGroup != null && mGameGroup.isNoPoints(mActivity))) {
            // For games without points the wins column is blank, the average column shows losses
            // and the best column shows wins, matching how onBindViewHolder fills these cells.
            wins.setText("");
            average.setText(mActivity.getString(R.string.scores_header_losses));
            best.setText(mActivity.getString(R.string.scores_header_wins));
            setUnderlineAndAction(view, average, AppUtils.SortOption.LOSS_COUNT);
            setUnderlineAndAction(view, best, AppUtils.SortOption.WIN_COUNT);
        } else {
            wins.setText(mActivity.getString(R.string.scores_header_wins));
            detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            // On the play stats overview the average column is hidden at widths of 390 or less;
            // elsewhere narrow screens get the shorter average header.
            if (!isPlayStatsOverview || detailScreenWidth > 390) {
                average.setText(mActivity.getString(
                        detailScreenWidth > 390 ? R.string.scores_header_average :
                                R.string.scores_header_average_var));
            } else {
                average.setVisibility(View.GONE);
            }
            best.setText(mActivity.getString(R.string.scores_header_best));
            setUnderlineAndAction(view, wins, AppUtils.SortOption.WIN_COUNT);
            setUnderlineAndAction(view, average, AppUtils.SortOption.AVERAGE_SCORE);
            setUnderlineAndAction(view, best, AppUtils.SortOption.BEST_SCORE);
            // Sorting by total is offered only for games with points.
            setUnderlineAndAction(view, total, AppUtils.SortOption.TOTAL_SCORE);
        }

        // Tab 2 names the parent kind first in its header, following listPlayersPerRole.
        if (isPlayStatsOverview) {
            // show nothing in the first column
            playerName.setText("");
        } else if (activeList == 0) {
            playerName.setText(R.string.player);
        } else if (activeList == 1) {
            playerName.setText(R.string.role);
        } else if (activeList == 3) {
            playerName.setText(R.string.played_sets);
        } else if (listPlayersPerRole) {
            playerName.setText(R.string.role_player_header);
        } else {
            playerName.setText(R.string.player_role_header);
        }

        setUnderlineAndAction(view, playerName, AppUtils.SortOption.ALPHABETICAL);
        setUnderlineAndAction(view, winPercentage, AppUtils.SortOption.WIN_PERCENTAGE);
        setUnderlineAndAction(view, plays, AppUtils.SortOption.MOST_PLAYS);

        winPercentage.setText("%");
    }

    /**
     * Picks one of three titles by graph mode: for the selected period when a date filter applies
     * or on the play stats overview, otherwise for the last six months. Other mode values leave
     * the title unchanged.
     */
    private void setTitleForGraph(TextView selectedChartTitle, int graphType,
                                  boolean showAllPlays) {
        if (showAllPlays || isPlayStatsOverview) {
            if (graphType == 0) {
                selectedChartTitle.setText(R.string.plays_in_selected_period);
            } else if (graphType == 1) {
                selectedChartTitle.setText(R.string.play_time_in_selected_period);
            } else if (graphType == 2) {
                selectedChartTitle.setText(R.string.plays_and_time_in_selected_period);
            }
        } else {
            if (graphType == 0) {
                selectedChartTitle.setText(R.string.plays_last_six_months);
            } else if (graphType == 1) {
                selectedChartTitle.setText(R.string.play_time_last_six_months);
            } else if (graphType == 2) {
                selectedChartTitle.setText(R.string.plays_and_time_last_six_months);
            }
        }
    }

    /**
     * Isolate the setting of the underline, and refresh list on header click.
     */
    private void setUnderlineAndAction(View view, TextView tv, AppUtils.SortOption sortOption) {
        // The underline marks the sort actually applied: without stats only ALPHABETICAL and
        // MOST_PLAYS are honoured, as in the sort helpers, so any other stored choice underlines
        // the name column instead.
        AppUtils.SortOption sorted = selectedSort;
        if ((getShowStats() || sorted == AppUtils.SortOption.ALPHABETICAL ||
                sorted == AppUtils.SortOption.MOST_PLAYS)) {
        } else {
            sorted = AppUtils.SortOption.ALPHABETICAL;
        }

        if (sorted == sortOption) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new sort is saved under the same key that updateGameOverviewMain reads,
                // chosen by play stats overview first and then by whether the game or group has no
                // points.
                selectedSort = sortOption;
                if (mGame != null || mGameGroup != null) {
                    AppUtils.setSharedPreferenceString(mActivity,
                            isPlayStatsOverview ? "PlayStatsPlayerSortState" :
                                    (mGameGroup == null ? mGame.getNoPoints() :
                                            mGameGroup.isNoPoints(mActivity)) ?
                                            "GameOverviewPlayerSortStateNoPoints" :
                                            "GameOverviewPlayerSortState",
                            selectedSort.name());
                }
                // Redraws the underlines before the rows are rebuilt with the new sort.
                setPlayerListHeaders(view);
                sortOrTabChanged();
            }
        });
    }

    /**
     * Create the info pager and its dots: one page on the PlayStats overview, two on wide
     * screens, otherwise three.
     * @param pagerOrInfoWidthPx Width used to choose the number of pages
     * @param view Root view if info pager needs to be set up
     */
    private void setupInfoPager(int pagerOrInfoWidthPx, View view) {
        // A null view keeps the pager and dots layout found at the last header bind, which is how
        // configurationChanged calls it.
        if (view != null) {
            mInfoPager = view.findViewById(R.id.gameInfoPager);
            infoDotsLayout = view.findViewById(R.id.gameInfoDots);
        }
        if (mInfoPager == null || infoDotsLayout == null) {
            return;
        }
        // This count only sets the number of dots. InfoSlidePagerAdapter.getCount still gives 3
        // pages outside the play stats overview; on wide screens each page is half width, so two
        // show at once.
        int numberOfTabs = 3;
        if (isPlayStatsOverview) { // Always 1 for PlayStats overview
            numberOfTabs = 1;
        } else if (pagerOrInfoWidthPx >= DUAL_INFO_PAGE_MIN_WIDTH) {
            numberOfTabs = 2;
        }
        infoDots = AppUtils.createPagerDots(mActivity, infoDotsLayout, numberOfTabs, mInfoPager);
        if (isPlayStatsOverview) {
            infoDotsLayout.setVisibility(View.GONE);
        }
        // Clears listeners from earlier binds so one page change does not run several handlers or
        // store the page more than once.
        mInfoPager.clearOnPageChangeListeners();
        int finalNumberOfTabs = numberOfTabs;
        mInfoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                lastSelectedInfoPage = position;
                AppUtils.setSharedPreferenceInt(mActivity, "GameOverviewPagerSelectedInfoPage",
                        lastSelectedInfoPage);
                // Updates only as many dots as were created, even if the pager reports a position
                // beyond them.
                for (int i = 0; i < finalNumberOfTabs; i++) {
                    int drawable = i == position ? R.drawable
                            .pager_dot_selected : R.drawable.pager_dot_not_selected;
                    Drawable dr = ContextCompat.getDrawable(mActivity, drawable);
                    infoDots.get(i).setImageDrawable(dr);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        mInfoPager.setAdapter(mInfoPagerAdapter);
        mInfoPager.setCurrentItem(lastSelectedInfoPage);
    }

    /**
     * Returns Players, or the names of players who played a role when roleKey is set, in the order
     * of the sort. ALPHABETICAL and TOTAL_SCORE return the full player list whatever roleKey
     * holds, and an option with no branch gives an empty list.
     */
    private ArrayList<? extends Object> sortedPlayersForOptionalRole(
            String roleKey, AppUtils.SortOption sortOption) {
        // Without stats only ALPHABETICAL and MOST_PLAYS are honoured, which keeps the rows in
        // step with the underline in setUnderlineAndAction.
        if (!getShowStats() && (sortOption != AppUtils.SortOption.ALPHABETICAL &&
                sortOption != AppUtils.SortOption.MOST_PLAYS)) {
            sortOption = AppUtils.SortOption.ALPHABETICAL; // only these sorts without stats
        }
        if (sortOption == AppUtils.SortOption.ALPHABETICAL) {
            return gameStatsPlayers.getPlayersOrderedByName(mActivity);
        } else if (sortOption == AppUtils.SortOption.WIN_COUNT) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByWinCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByWinCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.LOSS_COUNT) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByLossCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByLossCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.WIN_PERCENTAGE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByWinPercentage(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByWinPercentage(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByPlayCount(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByPlayCount(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.AVERAGE_SCORE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByAverageScore(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByAverageScore(mActivity, roleKey);
        } else if (sortOption == AppUtils.SortOption.TOTAL_SCORE) {
            return gameStatsPlayers.getPlayersOrderedByTotalScore(mActivity);
        } else if (sortOption == AppUtils.SortOption.BEST_SCORE) {
            if (roleKey == null) {
                return gameStatsPlayers.getPlayersOrderedByBestScore(mActivity);
            }
            return gameStatsPlayers.
                    getPlayerNamesForRoleOrderedByBestScore(mActivity, roleKey);
        }
        return new ArrayList<>();
    }

    /**
     * Returns role keys, or those of one player when playerName is set, in the order of the sort.
     * ALPHABETICAL returns every role key whatever playerName holds; TOTAL_SCORE has no branch
     * here and gives an empty list.
     */
    private ArrayList<? extends Object> sortedRoleKeysForOptionalPlayerName(
            String playerName, AppUtils.SortOption sortOption) {
        if (!getShowStats() && (sortOption != AppUtils.SortOption.ALPHABETICAL &&
                sortOption != AppUtils.SortOption.MOST_PLAYS)) {
            sortOption = AppUtils.SortOption.ALPHABETICAL; // only these sorts without stats
        }
        if (sortOption == AppUtils.SortOption.ALPHABETICAL) {
            return gameStatsPlayers.getRoleKeysOrderedByName();
        } else if (sortOption == AppUtils.SortOption.WIN_COUNT) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByWinCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByWinCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.LOSS_COUNT) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByLossCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByLossCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.WIN_PERCENTAGE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByWinPercentage(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByWinPercentage(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.MOST_PLAYS) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByPlayCount(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByPlayCount(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.AVERAGE_SCORE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByAverageScore(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByAverageScore(mActivity, playerName);
        } else if (sortOption == AppUtils.SortOption.BEST_SCORE) {
            if (playerName == null) {
                return gameStatsPlayers.getRoleKeysOrderedByBestScore(mActivity);
            }
            return gameStatsPlayers.
                    getRoleKeysForPlayerNameOrderedByBestScore(mActivity, playerName);
        }
        return new ArrayList<>();
    }


    /**
     * Finds and wires the controls of the game overview header, sets up the stats pager
     * and the player/role list, and restores the stored selections.
     */
    private void updateGameOverviewMain(View view) {
        int detailScreenWidth;

        // Runs on every bind of the header, so fields and listeners are assigned again each time
        // rather than once.
        playerCountSelector = view.findViewById(R.id.playerCountSelector);

        boardVariantLabel = view.findViewById(R.id.board_variant_label);
        expansionsLabel = view.findViewById(R.id.expansions_label);
        baseGamesLabel = view.findViewById(R.id.base_games_label);

        graphView = view.findViewById(R.id.graphView);
        titleView = view.findViewById(R.id.pieDaysOfWeekTitle);
        barChartView = view.findViewById(R.id.barChart);
        filterBar = view.findViewById(R.id.filterBar);

        // Labels are refreshed as soon as their views are found; without stats they show generic
        // texts.
        updateSelectedBoards();
        updateSelectedExpansions();
        updateSelectedBaseGames();

        Button showPlaysButton = view.findViewById(R.id.showPlays);
        collectionStatusView = view.findViewById(R.id.collectionStatusView);

        showPlaysButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showPlays(false, null,null, null);
            }
        });
        showPlaysButton.setVisibility(View.VISIBLE);
        Drawable dr = ContextCompat.getDrawable(mActivity, R.drawable.menu_show_detail);
        // Shrinks the show plays icon to a quarter of its intrinsic size.
        dr.setBounds(0,0, (int)(dr.getIntrinsicWidth()*0.25), (int)(dr.getIntrinsicHeight()*0.25));
        showPlaysButton.setCompoundDrawables(null,null,dr,null);

        updateCollectionStatus();

        TextView gameGroupLabel = view.findViewById(R.id.gameGroupLabel);

        // A group shows its game count; a single game instead gets the collection status tap and
        // long press handlers.
        if (mGameGroup != null) {
            gameGroupLabel.setVisibility(View.VISIBLE);

            int gameCount = this.mGameGroup.getGames(this.mActivity).size();
            int labelResId;
            if (gameCount == 1) {
                labelResId = R.string.label_count_game_singular;
            } else {
                labelResId = R.string.label_count_game_plural;
            }
            gameGroupLabel.setText(String.format(this.mActivity.getString(labelResId), gameCount));
        } else {
            gameGroupLabel.setVisibility(View.GONE);

            collectionStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mGame == null) {
                        return;
                    }

                    QuickCollectionPopupFragment dialogFragment = QuickCollectionPopupFragment.newInstance(mGame.getId());

                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

                    // Removes any fragment already shown under the "dialog" tag, so only one quick
                    // collection popup exists at a time.
                    Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");

                    if (prev != null) {
                        ft.remove(prev);
                    }

                    ft.addToBackStack("dialog");

                    dialogFragment.show(ft, "dialog");

                    // Apply the pending transaction right away
                    mActivity.getSupportFragmentManager().executePendingTransactions();

                }
            });
            collectionStatusView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    Intent intent = new Intent(mActivity, EditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_COLLECTION);
                    // Opens the collection editor for the game returned by gameForCopies.
                    bundle.putLong("gameId", mGame.gameForCopies().getId());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);

                    return true;
                }
            });
        }

        // The play stats overview hides the menu row and the weekly graph and shows the history
        // bar chart instead.
        if (isPlayStatsOverview) {
            View menuSeparator = view.findViewById(R.id.menuContainerSeparator);
            View menuContainer = view.findViewById(R.id.menuContainer);

            menuSeparator.setVisibility(View.GONE);
            menuContainer.setVisibility(View.GONE);

            graphView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            barChartView.setVisibility(View.VISIBLE);
        }
        else {
            Button bggButton = view.findViewById(R.id.showOnBGG);
            bggButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showOnBgg(v);
                }
            });
            Button notesButton = view.findViewById(R.id.showNotes);
            notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showGameNotes();
                }
            });
            Drawable notesIconDrawable = null;
            // A group always shows the notes icon, a single game the add notes icon until it has
            // notes; for a group the button is disabled and half transparent.
            if ((mGameGroup != null) || this.mGame.hasNotes()) {
                 notesIconDrawable = ContextCompat.getDrawable(this.mActivity, R.drawable.menu_notes);
            }
            else {
                notesIconDrawable = ContextCompat.getDrawable(this.mActivity, R.drawable.menu_notes_add);
            }
            notesIconDrawable.setBounds(0,0, (int)(notesIconDrawable.getIntrinsicWidth() * 0.3), (int)(notesIconDrawable.getIntrinsicHeight()*0.3));
            notesButton.setCompoundDrawables(notesIconDrawable, null, null, null);

            notesButton.setEnabled(mGameGroup == null);
            notesButton.setAlpha((mGameGroup == null) ? 1.0f : 0.5f);

            // The BGG button works only for a single game with a positive BGG id, and is half
            // transparent otherwise.
            bggButton.setEnabled((mGameGroup == null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0));
            bggButton.setAlpha(((mGameGroup != null) || (mGame.getBggId() == null) || (mGame.getBggId() <= 0)) ? 0.5f : 1.0f);
        }

        // A stored name that no longer matches a SortOption makes valueOf throw
        // IllegalArgumentException, and the sort falls back to ALPHABETICAL.
        try {

            String sortKey;
            if (isPlayStatsOverview) {
                sortKey = "PlayStatsPlayerSortState";
            }
            else if (mGameGroup == null) {
                sortKey = mGame.getNoPoints() ? "GameOverviewPlayerSortStateNoPoints" : "GameOverviewPlayerSortState";
            }
            else {
                sortKey = mGameGroup.isNoPoints(this.mActivity) ? "GameOverviewPlayerSortStateNoPoints" : "GameOverviewPlayerSortState";
            }

            this.selectedSort = AppUtils.SortOption.valueOf(AppUtils.getSharedPreferenceString(this.mActivity, sortKey, AppUtils.SortOption.ALPHABETICAL.name()));
        } catch (IllegalArgumentException e) {
            this.selectedSort = AppUtils.SortOption.ALPHABETICAL;
        }

        // The play stats overview always starts on the first stats page; otherwise the page stored
        // for points or no-points games is restored.
        if (isPlayStatsOverview) {
            lastSelectedPage = 0;
        }
        else {
            String prefKey;

            if (mGameGroup == null) {
                prefKey = mGame.getNoPoints() ? "GameOverviewPagerSelectedPageNoPoints" : "GameOverviewPagerSelectedPage";
            }
            else {
                prefKey = mGameGroup.isNoPoints(this.mActivity) ? "GameOverviewPagerSelectedPageNoPoints" : "GameOverviewPagerSelectedPage";
            }

            lastSelectedPage = AppUtils.getSharedPreferenceInt(this.mActivity, prefKey, 0);
        }

        lastSelectedInfoPage = isPlayStatsOverview ? 0 : AppUtils.getSharedPreferenceInt(this.mActivity, "GameOverviewPagerSelectedInfoPage", 0);
        // The play stats overview always starts on the player list; otherwise the last tab is
        // restored. The list options are restored in both cases.
        activeList = isPlayStatsOverview ? 0 : AppUtils.getSharedPreferenceInt(this.mActivity, "prefPlayerRoleActiveList", 0);
        listPlayersPerRole = AppUtils.getSharedPreferenceBool(this.mActivity, "prefPlayerRoleListPlayersPerRole", false);
        hideZeroPlayerRoleCombis = AppUtils.getSharedPreferenceBool(this.mActivity, "prefPlayerRoleListHideZeroCombis", false);
        progressBar = view.findViewById(R.id.gameStatsProgress);
        bubble = view.findViewById(R.id.bubble);
        locationCountView = view.findViewById(R.id.locationCountLabel);

        updateOverviewLabels();
        updateCollectionStatus();
        updateTags(view);

        // The score sheet button exists only outside the play stats overview. Without deep stats a
        // tap shows the info popup; without a single game or stats it does nothing.
        if (!isPlayStatsOverview) {
            scoreSheetButton = view.findViewById(R.id.scoreSheetButton);
            scoreSheetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                        return;
                    }
                    if ((mGame == null) || (gameStatsPlayers == null)) {
                        return;
                    }

                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SCORE_SHEET);
                    bundle.putString("templateJson", mActivity.getScoreSheetData());
                    bundle.putBoolean("readOnly", true);
                    bundle.putBoolean("stats", true);
                    bundle.putBoolean("stickyFirstColumn", false);
                    bundle.putLong("gameId", mGame.getId());

                    bundle.putStringArrayList("playUuids", gameStatsPlayers.getPlayUuidsWithScoreSheets());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });

            updateScoreSheetButton();
            // Loads the score sheet template once per adapter for a game with a positive BGG id
            // and stores it in the activity, where the score sheet button reads it. A failed load
            // leaves the activity's data as it was.
            if (!scoreSheetDataLoaded && (mGame != null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0)) {
                scoreSheetDataLoaded = true;

                AppUtils.loadScoreSheet(mActivity, mGame.getBggId(), new AppUtils.ScoreSheetResult() {
                    @Override
                    public void loadFailed() {

                    }

                    @Override
                    public void loadFinished(String templateDataJson) {
                        mActivity.setScoreSheetData(templateDataJson);
                    }
                }, false);
            }
        }

        detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);

        if (!isPlayStatsOverview) {
            // For a group no challenge adapter is made, so the challenges list gets a null
            // adapter.
            if (mChallengeAdapter == null) {
                mChallengeAdapter = this.mGameGroup == null ?
                        new MyGameOverviewChallengeRecyclerViewAdapter(this.mActivity, mGame, this.mActivity, activeChallenges) :
                        null;
            }

            if (mStatsPagerAdapter == null) {
                mStatsPagerAdapter = new StatsSlidePagerAdapter(mActivity.getSupportFragmentManager());
            }

            // Challenges already loaded are handed to the adapter; challenges that arrive later
            // are passed on by loadChallenges.
            if (challengesActive && (activeChallenges != null) && (mGameGroup == null)) {
                mChallengeAdapter.setActiveChallenges(activeChallenges);
            }
        }

        // Created once; configurationChanged replaces it when the width changes.
        if (mInfoPagerAdapter == null) {
            mInfoPagerAdapter = new InfoSlidePagerAdapter(mActivity.getSupportFragmentManager(), detailScreenWidth, isPlayStatsOverview);
        }

        displayGameImage(view);

        if (isPlayStatsOverview) {
            View challengeSeparator = view.findViewById(R.id.challengesSeparator);
            View challengeList = view.findViewById(R.id.challengesList);
            View playerCountView = view.findViewById(R.id.playerCountSelector);
            View boardVariantExpansionFilters = view.findViewById(R.id.boardVariantExpansionFilters);

            challengeSeparator.setVisibility(View.GONE);
            challengeList.setVisibility(View.GONE);
            playerCountView.setVisibility(View.GONE);

            boardVariantExpansionFilters.setVisibility(View.GONE);
        }
        else {
            // The board button opens the set selector for boards and variants, not as a viewer,
            // and the chosen boards come back through the activity.
            View boardVariantButton = view.findViewById(R.id.board_variant_button);
            if (boardVariantButton != null) {
                boardVariantButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActivity.getGameStats() == null) {
                            return;
                        }
                        Intent intent = new Intent(mActivity, PopupActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                        if (mGame != null) {
                            bundle.putLong("gameId", mGame.getId());
                        }
                        if (mGameGroup != null) {
                            bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                        }
                        bundle.putString("title", mActivity.getString(R.string.titel_boards_variants));
                        bundle.putString("navTitle", mActivity.getString(R.string.titel_boards_variants));
                        bundle.putString("nameForItem", mActivity.getString(R.string.item_board_variant));
                        bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_board_variant));
                        bundle.putString("nameForNewItem", mActivity.getString(R.string.new_board_variant));
                        bundle.putBoolean("isBoardVariant", true);
                        if ((mActivity.getFilterSettings() != null) && mActivity.getFilterSettings().isFilterActive()) {
                            bundle.putSerializable("filterSettings", mActivity.getFilterSettings());
                        }

                        // Uses the two-argument form of getSelectableOptions, unlike
                        // showBoardVariantsPopup, which passes five arguments.
                        SelectableSet options = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board);

                        SelectableSet selectedOptions = mActivity.getSelectedBoards() == null ? new SelectableSet() : mActivity.getSelectedBoards();

                        bundle.putSerializable("options", options);
                        bundle.putSerializable("selectedOptions", selectedOptions);
                        bundle.putBoolean("isFilterPopup", true);

                        intent.putExtras(bundle);
                        // The chosen boards come back through the activity's onActivityResult with
                        // request code ACTIVITY_RESULT_SET_SELECTOR.
                        mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
                    }
                });
            }

            final ImageView boardVariantClearButton = view.findViewById(R.id.board_variant_clear_button);
            // The clear button is shown only while a board filter is active. Tapping it stores and
            // saves an empty selection, refreshes the label, reloads the stats and rebinds.
            if ((this.mActivity.getSelectedBoards() != null) && this.mActivity.getSelectedBoards().isFilterActive()) {
                boardVariantClearButton.setVisibility(View.VISIBLE);
                boardVariantClearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.setSelectedBoards(new SelectableSet());
                        AppUtils.setSharedPreferenceString(mActivity, "GameSelectedBoards" + (mGameGroup == null ? (Object) mGame.getId() : (Object) mGameGroup.getName()), mActivity.getSelectedBoards().jsonValue());
                        updateSelectedBoards();
                        mActivity.loadGameStats();
                        update();
                    }
                });
            }
            else {
                boardVariantClearButton.setVisibility(View.GONE);
            }

            expansionsButton = view.findViewById(R.id.expansions_button);
            expansionsClearButton = view.findViewById(R.id.expansions_clear_button);
            baseGamesButton = view.findViewById(R.id.base_games_button);
            baseGamesClearButton = view.findViewById(R.id.base_games_clear_button);

            updateBaseExpansionDropdowns();
        }

        setupInfoPager(detailScreenWidth, view);

        if (isPlayStatsOverview) {
            View statsPagerSep = view.findViewById(R.id.statsPagerSeparator);
            View statsPagerCont = view.findViewById(R.id.statsPagerContainer);
            View statsDots = view.findViewById(R.id.statsDots);
            View statsChoiceButton = view.findViewById(R.id.statsChoiceButton);

            statsPagerSep.setVisibility(View.GONE);
            statsPagerCont.setVisibility(View.GONE);
            statsDots.setVisibility(View.GONE);
            statsChoiceButton.setVisibility(View.GONE);
        }
        else {
            // Games without points get two pages, statistics and details; others get five.
            // StatsSlidePagerAdapter.pageIndexForPosition shifts the two-page case past the scores
            // page.
            int numStatsPages = ((mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(this.mActivity))? 2 : 5);
            STATS_NUM_PAGES = numStatsPages;
            statsChoiceTitles = numStatsPages == 2 ?
                    new String[]{this.mActivity.getString(R.string.game_statistics_header),
                                 this.mActivity.getString(R.string.detail_statistics_header)} :
                    new String[]{this.mActivity.getString(R.string.game_scores_header),
                                 this.mActivity.getString(R.string.game_statistics_header),
                                 this.mActivity.getString(R.string.detail_statistics_header),
                                 this.mActivity.getString(R.string.best_scores_header),
                                 this.mActivity.getString(R.string.score_margins_header)};
            // The power flags follow the titles: the detail page is a power page in both cases,
            // and the best scores page also in the five-page case.
            statsChoiceIsPower = STATS_NUM_PAGES == 2 ?
                    new boolean[] {false,true} :
                    new boolean[] {false,false,true,true,false};

            mStatsPager = view.findViewById(R.id.statsPager);
            final LinearLayout statsDotsView = view.findViewById(R.id.statsDots);
            final View statsChoiceButton = view.findViewById(R.id.statsChoiceButton);
            final TextView statsChoiceLabel = view.findViewById(R.id.statsChoiceLabel);
            statsDots = AppUtils.createPagerDots(this.mActivity, statsDotsView, STATS_NUM_PAGES, mStatsPager);
            statsChoiceButton.setVisibility(View.VISIBLE);

            // Clears old listeners before adding a new one, so each bind leaves exactly one
            // listener on the pager.
            mStatsPager.clearOnPageChangeListeners();
            mStatsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Stores the page on every scroll callback. The position is the first page
                    // currently shown, so during a swipe it can still be the page being left.
                    lastSelectedPage = position;

                    statsChoiceLabel.setText(statsChoiceTitles[lastSelectedPage]);

                    if ((mGame == null) && (mGameGroup == null)) {
                        return;
                    }

                    String prefKey = (mGameGroup == null ?
                                      mGame.getNoPoints() :
                                      mGameGroup.isNoPoints(mActivity)) ?
                                        "GameOverviewPagerSelectedPageNoPoints" :
                                        "GameOverviewPagerSelectedPage";
                    AppUtils.setSharedPreferenceInt(mActivity, prefKey, lastSelectedPage);
                }

                @Override
                public void onPageSelected(int position) {
                    // Swaps the dot drawables so only the selected page's dot is marked.
                    for (int selectP = 0; selectP < STATS_NUM_PAGES; selectP++) {
                        int imgId = (selectP == position) ? R.drawable.pager_dot_selected : R.drawable.pager_dot_not_selected;
                        Drawable drawable = ContextCompat.getDrawable(mActivity, imgId);
                        statsDots.get(selectP).setImageDrawable(drawable);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            mStatsPager.setAdapter(mStatsPagerAdapter);
            // Clamps a stored index past the last page to 0; for example a stored 4 when the
            // adapter has 2 pages gives page 0.
            mStatsPager.setCurrentItem((lastSelectedPage > (mStatsPagerAdapter.getCount() - 1)) ? 0 : lastSelectedPage);
            statsChoiceLabel.setText(statsChoiceTitles[(lastSelectedPage > (mStatsPagerAdapter.getCount() - 1)) ? 0 : lastSelectedPage]);
            statsChoiceButton.setOnClickListener(v -> {
                PopupMenu menu = new PopupMenu(mActivity, statsChoiceButton);
                for (int index = 0; index < statsChoiceTitles.length; index++) {
                    menu.getMenu().add(0, index, index, statsChoiceTitles[index]);
                }
                menu.setOnMenuItemClickListener(item -> {
                    int choiceIndex = item.getItemId();
                    // A power page needs deep stats; otherwise the info popup is shown and the
                    // pager stays on its page.
                    boolean deepstatsAllowed = deepstatsActive || !statsChoiceIsPower[choiceIndex];
                    if (deepstatsAllowed) {
                        mStatsPager.setCurrentItem(choiceIndex);
                    }
                    else {
                        mActivity.popupDeepstatsInfo();
                    }
                    return true;
                });

                menu.show();
            });
        }

        TabLayout tabLayout = view.findViewById(R.id.listSwitchTabLayout);
        // Listeners from earlier binds are removed before the tab is restored.
        tabLayout.clearOnTabSelectedListeners();

        if (isPlayStatsOverview) {
            tabLayout.setVisibility(View.GONE);

            TextView statisticsHeader = view.findViewById(R.id.statisticsHeader);
            statisticsHeader.setText(R.string.players_header);
        }
        else {
            // Restores the stored tab before the new listener is added, so restoring it neither
            // writes the preference nor rebuilds the list.
            if (tabLayout.getSelectedTabPosition() != activeList) {
                TabLayout.Tab tab = tabLayout.getTabAt(activeList);
                if (tab != null) {
                    tab.select();
                }
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tabs 2 and 3 need deep stats; otherwise the info popup is shown and
                    // activeList keeps its value.
                    if ((tab.getPosition() > 1) && !deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                        return;
                    }
                    activeList = tab.getPosition();

                    AppUtils.setSharedPreferenceInt(mActivity, "prefPlayerRoleActiveList", activeList);
                    setPlayerListHeaders(view);
                    sortOrTabChanged();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        setPlayerListHeaders(view);

        ImageButton rolePlayerListSettings = view.findViewById(R.id.rolePlayerListSettings);
        rolePlayerListSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mActivity, rolePlayerListSettings);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.player_role_list_options, popup.getMenu());

                // Hides the option matching the current state. For example, with
                // listPlayersPerRole false the player-role item is hidden and the role-player item
                // stays visible; with hiding off the show-rows item is hidden.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    MenuItem menuItem = popup.getMenu().getItem(i);
                    if (menuItem.getItemId() == R.id.role_player_view_as_player_role) {
                        menuItem.setVisible(listPlayersPerRole);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_view_as_role_player) && listPlayersPerRole) {
                        menuItem.setVisible(!listPlayersPerRole);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_show_no_play_rows) && !hideZeroPlayerRoleCombis) {
                        menuItem.setVisible(hideZeroPlayerRoleCombis);
                    }
                    else if ((menuItem.getItemId() == R.id.role_player_hide_no_play_rows) && hideZeroPlayerRoleCombis) {
                        menuItem.setVisible(!hideZeroPlayerRoleCombis);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each item sets one flag and leaves the other as it was.
                        switch (item.getItemId()) {
                            case R.id.role_player_view_as_player_role:
                                listPlayersPerRole = false;
                                break;
                            case R.id.role_player_view_as_role_player:
                                listPlayersPerRole = true;
                                break;
                            case R.id.role_player_show_no_play_rows:
                                hideZeroPlayerRoleCombis = false;
                                break;
                            case R.id.role_player_hide_no_play_rows:
                                hideZeroPlayerRoleCombis = true;
                                break;
                        }
                        // Both flags are saved whichever item was tapped.
                        AppUtils.setSharedPreferenceBool(mActivity, "prefPlayerRoleListPlayersPerRole", listPlayersPerRole);
                        AppUtils.setSharedPreferenceBool(mActivity, "prefPlayerRoleListHideZeroCombis", hideZeroPlayerRoleCombis);
                        sortOrTabChanged();
                        setPlayerListHeaders(view);
                        return true;
                    }
                });

                popup.show();
            }
        });

        Button addRoleButton = view.findViewById(R.id.addRoleButton);
        addRoleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout layout = new LinearLayout(mActivity);

                final EditText input = new EditText(mActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                float dpi = Resources.getSystem().getDisplayMetrics().density;
                lp.setMargins((int)(20 * dpi),(int)(dpi * 3),(int)(20 * dpi),(int)(3 * dpi));
                input.setLayoutParams(lp);
                layout.addView(input);
                input.setVerticalScrollBarEnabled(true);
                input.setSingleLine();
                input.setInputType(InputType.TYPE_CLASS_TEXT
                                   | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                                   | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                   | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                input.setHint(R.string.new_role_hint);
                // The save action is on the negative button and cancel on the positive button.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.alert_add_role_title)
                        .setMessage(R.string.alert_add_role_text)
                        .setView(layout)
                        .setCancelable(false)
                        .setNegativeButton(R.string.alert_save_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String newRole = input.getText().toString().trim();

                                // A name that is blank after trimming adds nothing.
                                if (newRole.length() == 0) {
                                    return;
                                }

                                // Compares with the existing role names ignoring case, so an
                                // existing role only shows a warning and nothing is saved.
                                for (String role : mActivity.getGameStats().rolesFromRoleKeys(mActivity.getGameStats().getRoleKeysOrderedByName())) {
                                    if (newRole.equalsIgnoreCase(role)) {
                                        new AlertDialog.Builder(mActivity)
                                                .setTitle(R.string.alert_role_already_exists_title)
                                                .setMessage(R.string.alert_role_already_exists_text)
                                                .setPositiveButton(R.string.alert_cancel_button, null)
                                                .create().show();
                                        return;
                                    }
                                }

                                List<Game> gamesLst =
                                        mGameGroup == null ?
                                            Collections.singletonList(mGame) :
                                            mGameGroup.getGames(mActivity);

                                // The role is appended to each game's added roles and every game
                                // is saved before the stats reload.
                                for (Game game : gamesLst) {

                                    List<String> roleList = new ArrayList<>(game.getAddedRoles());
                                    roleList.add(newRole);
                                    game.setAddedRoles(roleList);
                                    game.saveToDatabase(mActivity);
                                }

                                mActivity.loadGameStats();

                                if (AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(mActivity).saveGamesToCloud(new ArrayList<>(gamesLst), false, null);
                                }
                            }
                        })
                        .setPositiveButton(R.string.alert_cancel_button, null)
                        .create().show();
            }
        });

        // Set the adapter
        RecyclerView list = view.findViewById(R.id.challengesList);
        // Nested scrolling is turned off so the challenges list scrolls along with the outer list.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), LinearLayoutManager.VERTICAL, false));
        list.setAdapter(mChallengeAdapter);

        // Tags are synced from BGG on each header bind for a single game with a positive BGG id
        // when tagging and auto sync are on; a successful sync redraws the tags.
        if (taggingActive && (this.mGameGroup == null) && (mGame.getBggId() != null) && (mGame.getBggId() > 0) && AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false)) {
            if (tagSyncer != null) {
                tagSyncer.syncTagsForGame(mActivity, mGame, new BGGTagSyncer.SyncTagsForGameHandler() {
                    @Override
                    public void completion(boolean succeeded) {
                        if (succeeded) {
                            updateTags(view);
                        }
                    }
                });
            }
        }

        // Shows the filter bar according to the activity's current filter settings.
        setFilterVisibility(mActivity.getFilterSettings().isFilterActive());
    }


    /**
     * Rebuilds the player count chips from the full stats: an "all" chip for -1 first, then one
     * per count in ascending order. Counts other than "all" need deep stats; without it they look
     * disabled and a tap shows the info popup.
     */
    private void updatePlayerCountSelector() {
        if (playerCountSelector == null || isPlayStatsOverview) {
            return;
        }
        playerCountSelector.removeAllViews();
        playerCountSelectors = new ArrayList<>();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in raw pixels.
        lp.setMargins(10, 0, 10, 0);
        lp.weight = 1;

        List<Integer> playerCounts;
        if (mActivity.getGameStats() == null) {
            playerCounts = new ArrayList<>();
        } else {
            playerCounts = new ArrayList<>(mActivity.getGameStats().getPlayerCounts());
        }
        Collections.sort(playerCounts);

        TextView textView = new TextView(mActivity);
        // The "all" chip is highlighted when the activity's count is -1.
        textView.setTextAppearance(mActivity, mActivity.getSelectedPlayerCount() == -1 ? R.style.PlayerCountSelector_selected : R.style.PlayerCountSelector);
        // More than 6 counts switch to the shorter label for the "all" chip.
        textView.setText(" " + mActivity.getString(playerCounts.size() > 6 ? R.string.all : R.string.all_player_counts) + " ");
        playerCountSelector.addView(textView, lp);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View textView) {
                selectPlayerCount((TextView) textView, -1);
            }
        });
        playerCountSelectors.add(textView);

        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 10, 0);
        // Only the "all" chip has weight 1, so it takes up the width left over by the count chips.
        lp.weight = 0;

        for (final int playerCount : playerCounts) {
            textView = new TextView(mActivity);
            textView.setText(String.format(mActivity.getString(R.string.n_p_playercount), playerCount));
            if (deepstatsActive) {
                textView.setTextAppearance(mActivity, mActivity.getSelectedPlayerCount() == playerCount ? R.style.PlayerCountSelector_selected : R.style.PlayerCountSelector);
            } else {
                textView.setTextAppearance(mActivity, R.style.PlayerCountSelector_disabled);
            }
            playerCountSelector.addView(textView, lp);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!deepstatsActive) {
                        mActivity.popupDeepstatsInfo();
                    } else {
                        selectPlayerCount((TextView) view, playerCount);
                    }
                }
            });
            playerCountSelectors.add(textView);
        }
    }



    /**
     * Hidden for a group. For a single game it is always visible and clickable, and dimmed to 0.3
     * unless there are plays with score sheets and deep stats is active; the click handler then
     * decides what a tap does. It expects the header to have been bound so the button is set.
     */
    private void updateScoreSheetButton() {

        scoreSheetButton.setVisibility(View.GONE);
        if (mGameGroup != null) {
            return;
        }


        scoreSheetButton.setVisibility(View.VISIBLE);

        scoreSheetButton.setClickable(true);
        if (gameStatsPlayers != null &&
                gameStatsPlayers.getPlayUuidsWithScoreSheets().size() > 0
                && deepstatsActive) {
            scoreSheetButton.setAlpha(1f);
        } else {
            scoreSheetButton.setAlpha(0.3f);
        }
    }

    /**
     * A snackbar that is still visible only gets its text changed, so repeated long presses
     * replace the message instead of stacking snackbars.
     */
    private void updateSnackbar(String message) {
        if (mActivity == null) {
            return;
        }
        View rootLayout = mActivity.findViewById(R.id.coordinatorLayout);

        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(message);
        } else {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }



    /**
     * Fills the tags area. It is hidden on the play stats overview. Without tagging a promotion
     * bar shows until it is dismissed. Otherwise it shows tag chips, with counts for a group or
     * with a remove dialog for a single game.
     */
    private void updateTags(View mainContentView) {

        if (mainContentView == null) {
            return;
        }

        final View taggingSeparator = mainContentView.findViewById(R.id.taggingSeparator);
        final View tagsLayout = mainContentView.findViewById(R.id.tagsLayout);
        final View noTagsLayout = mainContentView.findViewById(R.id.noTagsLayout);

        // Returns quietly when the layout lacks the tag views.
        if (taggingSeparator == null ||
                tagsLayout == null ||
                noTagsLayout == null) {
            return;
        }

        if (isPlayStatsOverview) {
            tagsLayout.setVisibility(View.GONE);
            taggingSeparator.setVisibility(View.GONE);
            noTagsLayout.setVisibility(View.GONE);
            return;
        }

        if (!taggingActive) {
            tagsLayout.setVisibility(View.GONE);

            long dismissedPromotionDate = AppUtils.getSharedPreferenceLong(mActivity, "hideTaggingPromotionBarDate", 0);

            // A stored dismissal time of 0 means the promotion bar was never dismissed.
            if (dismissedPromotionDate == 0) {
                taggingSeparator.setVisibility(View.VISIBLE);
                noTagsLayout.setVisibility(View.VISIBLE);

                Button popupTagInfoButton = (Button) noTagsLayout.findViewById(R.id.popupTagInfoButton);
                ImageView hideTagPromotionButton = (ImageView) noTagsLayout.findViewById(R.id.hideTagPromotionButton);

                popupTagInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.popupTaggingInfo();
                    }
                });

                hideTagPromotionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Collapses the bar and then redraws. The dismissal time is stored right
                        // after the animation starts, so it is non-zero when the redraw runs and
                        // the bar is hidden.
                        noTagsLayout.animate().scaleY(0f).setDuration(300).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                updateTags(mainContentView);
                            }
                        });
                        AppUtils.setSharedPreferenceLong(mActivity, "hideTaggingPromotionBarDate", new Date().getTime());
                    }
                });
            } else {
                taggingSeparator.setVisibility(View.GONE);
                noTagsLayout.setVisibility(View.GONE);
            }

            return;
        }

        noTagsLayout.setVisibility(View.GONE);
        taggingSeparator.setVisibility(View.VISIBLE);
        tagsLayout.setVisibility(View.VISIBLE);

        final FlexboxLayout tagsContainer = (FlexboxLayout) mainContentView.findViewById(R.id.tagsContainer);
        final Button editTagsButton = (Button) mainContentView.findViewById(R.id.editTagsButton);
        final TextView noTagsText = (TextView) mainContentView.findViewById(R.id.noTagsText);

        List<Tag> tagsToDisplay = new ArrayList<>();

        // Counts per tag id how many games in the group carry the tag; the count is shown as "(n)"
        // on each chip.
        HashMap<Object, Integer> tagCount = new HashMap<>();

        if (mGameGroup != null) {
            Set<Tag> tags = new HashSet<>();

            for (Game game : mGameGroup.getGames(mActivity)) {
                List<Tag> gameTags = game.getTags();
                // The set merges tags of different games only as far as Tag's equals and hashCode
                // treat them as equal.
                tags.addAll(gameTags);
                for (Tag tag : gameTags) {
                    Integer tagCountNum = tagCount.get(tag.getId());
                    tagCountNum = tagCountNum == null ? 1 : tagCountNum +1;
                    tagCount.put(tag.getId(), tagCountNum);
                }
            }
            tagsToDisplay = new ArrayList<>(tags);

            // Sorted by Tag's natural order.
            Collections.sort(tagsToDisplay);


        } else if (mGame != null) {
            tagsToDisplay = mGame.getTags();
        }


        tagsContainer.removeAllViews();
        if (tagsToDisplay.size() == 0) {
            tagsContainer.setVisibility(View.GONE);
            noTagsText.setVisibility(View.VISIBLE);
            editTagsButton.setText(mActivity.getString(R.string.add_ellipsis_button));
        } else {
            noTagsText.setVisibility(View.GONE);
            tagsContainer.setVisibility(View.VISIBLE);
            editTagsButton.setText(mActivity.getString(R.string.edit_ellipsis_button));

            for (final Tag tag : tagsToDisplay) {
                // Inflating with a root attaches the new view and returns the root, so the new
                // chip is fetched as the last child.
                mActivity.getLayoutInflater().inflate(R.layout.tag_view, tagsContainer);

                View tagView = tagsContainer.getChildAt(tagsContainer.getChildCount()-1);
                TextView textView = (TextView) tagView.findViewById(R.id.filterBarItemLabel);

                if (mGameGroup != null) {
                    textView.setText(tag.getDisplayName() + " (" + tagCount.get(tag.getId()) + ")");

                } else {
                    textView.setText(tag.getDisplayName());

                    tagView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Date tagDate = mGame.dateForTag(tag);
                            // The dialog shows the tag's date and time, or no message when the
                            // game has no date for it.
                            String dateText = tagDate != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(tagDate) : null;

                            new AlertDialog.Builder(mActivity)
                                    .setTitle(tag.getDisplayName())
                                    .setMessage(dateText)
                                    .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_remove_tag_button)),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Removes the tag and saves the game, rebinds, then
                                                    // syncs tags to the cloud and, when auto sync is on
                                                    // and the game has a BGG id, from BGG.
                                                    mGame.removeTag(tag);
                                                    mGame.saveToDatabase(mActivity);

                                                    update();

                                                    BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(mActivity);
                                                    if (appComSyncer.shouldDoSync()) {
                                                        appComSyncer.syncTagsWithCloud(null);
                                                    }

                                                    if (AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false) && mGame.getBggId() != null && mGame.getBggId() > 0) {
                                                        new BGGTagSyncer(mActivity).syncTagsForGame(mActivity, mGame, new BGGTagSyncer.SyncTagsForGameHandler() {
                                                            @Override
                                                            public void completion(boolean success) {
                                                                if (success) {
                                                                    // Refreshes through the field, so the header that
                                                                    // exists when the sync finishes is updated.
                                                                    updateTags(MyGameOverviewRecyclerViewAdapter.this.mainContentView);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            })
                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                    .create().show();


                        }
                    });
                }
            }
        }
        // A group cannot edit tags: the edit button is hidden and the empty text names the no-tags
        // case.
        if (mGameGroup != null) {
            editTagsButton.setVisibility(View.GONE);
            noTagsText.setText(mActivity.getString(R.string.no_tags));
        } else {
            editTagsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mGame == null) {
                        return;
                    }

                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                    b.putString("dataClassName", mGame.getClass().getSimpleName());
                    b.putString("dataClassUuid", mGame.getUuid());
                    b.putBoolean("isEditor", true);
                    b.putBoolean("isFilterAnd", false);
                    b.putBoolean("isAdvanced", false);
                    b.putBoolean("isNegative", false);
                    // No tags are preselected; the selector edits the game identified by its class
                    // name and uuid.
                    b.putLongArray("preselectedTagIds", new long[]{});
                    b.putString("tagType", "Personal");
                    b.putBoolean("isFilterPopup", false);
                    intent.putExtras(b);

                    // 13: request code of the tag editor
                    mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
                }
            });

        }

    }

    /**
     * Refreshes the stats pages and builds a new info adapter for the current width, reusing the
     * stored pager through setupInfoPager with a null view.
     */
    public void configurationChanged() {
        if (mStatsPagerAdapter != null) {
            mStatsPagerAdapter.update();
            mStatsPagerAdapter.notifyDataSetChanged();
        }
        if (mInfoPager != null) {
            int detailScreenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            mInfoPagerAdapter = new InfoSlidePagerAdapter(mActivity.getSupportFragmentManager(), detailScreenWidth, isPlayStatsOverview);
            setupInfoPager(detailScreenWidth, null);
            mInfoPager.setAdapter(mInfoPagerAdapter);
            mInfoPager.setCurrentItem(lastSelectedInfoPage);
        }
    }


    /**
     * Stats columns show with deep stats or on the player tab; on other tabs without deep stats
     * the rows show dashes and only the name and play count sorts apply.
     */
    public boolean getShowStats() {
        return deepstatsActive || activeList == 0;
    }


    /**
     * Header, rows and footer, plus one row on the play stats overview. With n items that is 3 +
     * (n - 1) = n + 2 without the co-op row and n + 3 with it; with no items 3, for the header,
     * the empty row and the footer. For example 4 players, not co-op, on the play stats overview
     * give 7.
     */
    @Override
    public int getItemCount() {
        return (sortedItems.size() != 0
                ? (3 + (cooperative
                ? sortedItems.size()
                : (sortedItems.size() - 1)))
                : 3)
                + (isPlayStatsOverview ? 1 : 0);
    }

    /**
     * Checked in order: header at 0, footer last, play stats rows just before the footer, the
     * empty row when there are no items, the co-op game row at 1, and a data row otherwise.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_OVERVIEW_MAIN; // graph pager
        } else if (position == getItemCount() - 1) {
            return TYPE_FOOTER; // blank
        } else if (isPlayStatsOverview && position == getItemCount() - 2) {
            return TYPE_PLAY_STATS_ROWS; // add plays footer
        } else if (sortedItems.size() == 0) {
            return TYPE_EMPTY_ITEM; // empty
        } else if (cooperative && position == 1) {
            return TYPE_THE_GAME_ITEM; // play players
        } else {
            return TYPE_PLAYER_ITEM; // game or play item
        }
    }

    /**
     * Loads challenges once for a single game when the feature is on. The callback stores them and
     * passes them to the challenge adapter if it exists; updateGameOverviewMain passes them on
     * when the adapter is created later.
     */
    public void loadChallenges() {
        if (challengesActive && activeChallenges == null && mGameGroup == null) {
            Challenge.challengesForGameAndPlay(mActivity, mGame, null, false, new Challenge.ActiveChallengesCallback() {
                @Override
                public void activeChallengesLoaded(Game game, Play play, Challenge.ActiveChallenges activeChallenges) {
                    MyGameOverviewRecyclerViewAdapter.this.activeChallenges = activeChallenges;

                    if (mChallengeAdapter != null) {
                        mChallengeAdapter.setActiveChallenges(activeChallenges);
                    }
                }
            });
        }
    }

    /**
     * Holds the message row shown when sortedItems is empty; mPlayerName carries the message text.
     */
    public class EmptyItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;

        public EmptyItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = view.findViewById(R.id.playerName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }


    /**
     * Footer whose explanation text shows only when a tab other than the player tab is active
     * without deep stats.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mDeepStatsExplanation;

        public FooterViewHolder(View view) {
            super(view);
            mDeepStatsExplanation = view.findViewById(R.id.detailedRoleStatsExplanationFooter);
        }
    }

    /**
     * Two label and value rows that onBindViewHolder fills with the expansion count and the board
     * count.
     */
    public class PlayStatsRowsViewHolder extends RecyclerView.ViewHolder {
        public final View mListItem1;
        public final TextView mLabel1;
        public final TextView mValue1;
        public final View mListItem2;
        public final TextView mLabel2;
        public final TextView mValue2;

        public PlayStatsRowsViewHolder(View view) {
            super(view);
            mListItem1 = view.findViewById(R.id.listItem1);
            mLabel1 = view.findViewById(R.id.label1);
            mValue1 = view.findViewById(R.id.value1);
            mListItem2 = view.findViewById(R.id.listItem2);
            mLabel2 = view.findViewById(R.id.label2);
            mValue2 = view.findViewById(R.id.value2);
        }
    }

    /**
     * Holds the inflated header; all its content is wired in updateGameOverviewMain.
     */
    public class GameOverviewMainViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public GameOverviewMainViewHolder(View view) {
            super(view);
            mView = view;
        }

    }

    /**
     * Dispatches on the holder class. Data rows read their stats by item type: Player, role set
     * Variable, top-level role key String, or a marked child String whose partner comes from
     * getParentItem. A click handler chosen by the active tab goes on the score area of the row.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        if (holder == null) {return;}
        if (holder instanceof EmptyItemViewHolder) {
            // Role-first lists show the no-roles text; the others show the no-players text.
            if (activeList == 1 || (activeList == 2 && listPlayersPerRole)) {
                ((EmptyItemViewHolder) holder).mPlayerName.setText(R.string.no_roles_entered_yet);
            } else {
                ((EmptyItemViewHolder) holder).mPlayerName.setText(R.string.no_recorded_players_yet);
            }
        } else if (holder instanceof GameOverviewMainViewHolder) {
            // The header is rebound in full by updateGameOverviewMain.
            updateGameOverviewMain(((GameOverviewMainViewHolder) holder).mView);
        } else if (holder instanceof PlayStatsRowsViewHolder) {
            PlayStatsRowsViewHolder holderRows = ((PlayStatsRowsViewHolder) holder);
            holderRows.mLabel1.setText(R.string.expansions);
            if (mActivity.getGameStats() != null && mActivity.getGameStats().statsLoaded()) {
                List<SelectableItem> list = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion, null, 1).getSingleItems();
                int count = list.size();
                // A leading "*NONE SELECTED*" option is not counted; for example options none, A
                // and B show 2.
                if (count > 0 && list.get(0).getName().equals("*NONE SELECTED*")) {count--;}
                holderRows.mValue1.setText(String.format("%1$d", count));
            } else {holderRows.mValue1.setText("");}
            holderRows.mListItem1.setOnClickListener(v -> {mActivity.showPlays(true, null, null, null);});
            BGSGameStats dvr = mActivity.getGameStats();
            holderRows.mLabel2.setText(R.string.boards_variants);
            if (mActivity.getGameStats() != null && mActivity.getGameStats().statsLoaded()) {
                List<SelectableItem> list = dvr.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, Variable.PlayVariableType.Board, null, 1).getSingleItems();
                int count = list.size();
                if (count > 0 && list.get(0).getName().equals("*NONE SELECTED*")) {count--;}
                holderRows.mValue2.setText(String.format("%1$d", count));
            } else {holderRows.mValue2.setText("");}
            holderRows.mListItem2.setOnClickListener(v -> {mActivity.showPlays(true, null, null, null);});
        } else if (holder instanceof FooterViewHolder) {
            // activeList of 0 or below means the player tab, where no explanation is needed.
            if (deepstatsActive || activeList <= 0) {
                ((FooterViewHolder) holder).mDeepStatsExplanation.setVisibility(View.GONE);
            } else {
                ((FooterViewHolder) holder).mDeepStatsExplanation.setVisibility(View.VISIBLE);
            }

        } else if (holder instanceof PlayerItemViewHolder) {
            final PlayerItemViewHolder playerHolder = ((PlayerItemViewHolder) holder);
            // Resets the typeface to normal first, because a recycled holder may still carry the
            // italic style of the game row.
            playerHolder.mPlayerName.setTypeface(Typeface.create(playerHolder.mPlayerName.getTypeface(), Typeface.NORMAL));
            playerHolder.mTotalText.setText("");
            boolean showStats = getShowStats();

            // The first data row has no top separator.
            playerHolder.mTopSeparator.setVisibility(pos == 1 ? View.GONE : View.VISIBLE);
            int screenWidth = AppUtils.getDetailScreenWidth(mActivity, false);
            if (isPlayStatsOverview && screenWidth <= 390) {playerHolder.mAverageText.setVisibility(View.GONE);}
            // The co-op game row shows results from the game's side.
            if (cooperative && pos == 1) {
                playerHolder.mPlayerName.setText(mActivity.getString(R.string.the_game));
                playerHolder.mPlayerName.setTypeface(playerHolder.mPlayerName.getTypeface(), Typeface.ITALIC);

                if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                    playerHolder.mWinPercentageText.setText("...");
                    playerHolder.mWinText.setText((mGameGroup == null && mGame.getNoPoints() || mGameGroup != null && mGameGroup.isNoPoints(mActivity)) ? "" : "...");
                    playerHolder.mPlayCountText.setText("");
                    playerHolder.mBestText.setText("");
                    playerHolder.mAverageText.setText("");
                } else {
                    int wins, losses, plays;

                    // The win percentage divides by getCoopWinLosePlayCount, while the play column
                    // shows getCoopPlayCount. For example 10 counted plays of which 4 have no
                    // winners give 40%, 4 wins and 6 losses.
                    plays = gameStatsPlayers.getCoopWinLosePlayCount();
                    int playCount = gameStatsPlayers.getCoopPlayCount();
                    int fails = gameStatsPlayers.getNoWinnersCount();
                    // seen from the game: plays without winners are the game's wins
                    wins = fails;
                    losses = plays - fails;

                    if (!showStats || plays == 0) {
                        playerHolder.mWinPercentageText.setText("-");
                    } else {
                        // Integer division, so the percentage is truncated.
                        playerHolder.mWinPercentageText.setText(String.format(mActivity.getString(R.string.win_percentage_value), 100 * wins / plays));
                    }
                    playerHolder.mPlayCountText.setText(String.format("%1$d", playCount));
                    // For games without points losses go in the average column and wins in the
                    // best column, as in the header.
                    if (mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(mActivity)) {
                        playerHolder.mWinText.setText("");
                        playerHolder.mAverageText.setText(showStats ? String.format("%1$d", losses) : "-");
                        playerHolder.mBestText.setText(showStats ? String.format("%1$d", wins) : "-");
                    } else {
                        playerHolder.mWinText.setText(showStats ? String.format("%1$d", wins) : "-");
                        playerHolder.mAverageText.setText("-");
                        playerHolder.mBestText.setText("-");
                    }
                }
            } else {
                Object value = getItem(pos);
                Player player = value instanceof Player ? (Player) value : null;
                String role;

                playerHolder.mPlayer = player;
                if (value instanceof Player) {
                    playerHolder.mPlayerName.setText(player.getName());
                } else if (value instanceof Variable) {
                    String options = ((Variable) value).getLabel();
                    // "*NONE SELECTED*" shows the localised no role text; other labels are split
                    // into options and coloured per option through colorMap.
                    if (options.equalsIgnoreCase("*NONE SELECTED*")) {
                        playerHolder.mPlayerName.setText(mActivity.getString(R.string.no_role));
                    } else {
                        List<String> optionsList = Play.listFromOptionsString(options);
                        String optionsColoredHtml = AppUtils.coloredItemsHtml(optionsList, colorMap);
                        playerHolder.mPlayerName.setText(Html.fromHtml(optionsColoredHtml));
                    }
                } else if (value instanceof String) {
                    role = (String) value;
                    // With listPlayersPerRole the child text is a player name shown as it is.
                    // Otherwise it is a role key mapped to its display name, falling back to the
                    // key itself.
                    if (role.startsWith("-  ")) {
                        if (listPlayersPerRole) {
                            playerHolder.mPlayerName.setText(role);
                        } else {
                            role = role.substring(3);
                            String roleName = gameStatsPlayers == null ? role : gameStatsPlayers.getRoleNamePerRoleKey().get(role);
                            if (roleName == null) {
                                roleName = role;
                            }
                            playerHolder.mPlayerName.setText("-  " + roleName);
                        }
                    } else {
                        role = gameStatsPlayers == null ? (String) value : gameStatsPlayers.getRoleNamePerRoleKey().get((value));
                        if (role == null) {role = (String) value;}
                        playerHolder.mPlayerName.setText(role);
                    }
                }
                // While stats load, the rows show "..." placeholders; the wins cell is blank for
                // games without points.
                if (gameStatsPlayers == null || !gameStatsPlayers.statsLoaded()) {
                    playerHolder.mWinPercentageText.setText("...");
                    playerHolder.mWinText.setText((mGameGroup == null && mGame.getNoPoints() || mGameGroup != null && mGameGroup.isNoPoints(mActivity)) ? "" : "...");
                    playerHolder.mPlayCountText.setText("");
                    playerHolder.mBestText.setText("");
                    playerHolder.mAverageText.setText("");
                } else {
                    int wins, losses, plays, ignores = 0;
                    Integer winPercentage;
                    BGSScore totalScore = null, bestScore, averageScore;
                    String roleKey = null;
                    // Backgrounds and click handlers go on the playerScore child view, not on the
                    // row root.
                    View v = playerHolder.mView.findViewById(R.id.playerScore);

                    if (value instanceof Player) {
                        winPercentage = gameStatsPlayers.getWinPercentageForPlayer(player);
                        plays = gameStatsPlayers.getPlayCountForPlayer(player);
                        // ignores holds the player's plays minus ignored plays; when it is 0 the
                        // win percentage shows "-".
                        ignores = gameStatsPlayers.getPlayMinusIgnoredCountForPlayer(player);
                        wins = gameStatsPlayers.getWinCountForPlayer(player);
                        losses = gameStatsPlayers.getLossCountForPlayer(player);
                        bestScore = gameStatsPlayers.getBestScoreForPlayer(player);
                        totalScore = isPlayStatsOverview ? gameStatsPlayers.getTotalScoreForPlayer(player) : null;
                        averageScore = gameStatsPlayers.getAverageScoreForPlayer(player);

                        // Player parents in the combined list get the selection colour; on other
                        // tabs the theme's selectable background.
                        if (activeList == 2) {
                            v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
                        } else {
                            TypedValue typedValue = new TypedValue();
                            mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                            v.setBackgroundResource(typedValue.resourceId);
                        }
                    } else if (value instanceof Variable) {
                        winPercentage = ((Variable) value).getWinPercentage();
                        plays = ((Variable) value).getPlayCount();
                        ignores = plays - ((Variable) value).getIgnoredCount();
                        wins = ((Variable) value).getWinCount();
                        losses = ((Variable) value).getLossCount();
                        bestScore = ((Variable) value).getBestScore();
                        averageScore = ((Variable) value).getAverageScore();
                        TypedValue typedValue = new TypedValue();
                        mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                        v.setBackgroundResource(typedValue.resourceId);
                    } else if (value instanceof String) {
                        role = (String) value;
                        TypedValue typedValue = new TypedValue();
                        mActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

                        if (role.startsWith("-  ")) {
                            String playerName;
                            Object parentItem = getParentItem(pos);
                            // Under a player parent the child text is a role key, and roleKey then
                            // holds its mapped role name. Under a role parent the child text is
                            // the player name and the parent is the role key.
                            if (parentItem instanceof Player) {
                                playerName = ((Player) parentItem).getName();
                                roleKey = role.substring(3);
                                roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(roleKey);
                            } else {
                                playerName = role.substring(3);
                                roleKey = (String) parentItem;
                            }
                            winPercentage = gameStatsPlayers.getWinPercentageForRoleWithPlayerName(roleKey, playerName);
                            plays = gameStatsPlayers.getPlayCountForRoleWithPlayerName(roleKey, playerName);
                            ignores = gameStatsPlayers.getPlayMinusIgnoredCountForRoleWithPlayerName(roleKey, playerName);
                            wins = gameStatsPlayers.getWinCountForRoleWithPlayerName(roleKey, playerName);
                            losses = gameStatsPlayers.getLossCountForRoleWithPlayerName(roleKey, playerName);
                            bestScore = gameStatsPlayers.getBestScoreForRoleWithPlayerName(roleKey, playerName);
                            averageScore = gameStatsPlayers.getAverageScoreForRoleWithPlayerName(roleKey, playerName);

                            // Without deep stats child rows get the plain background colour.
                            if (deepstatsActive) {
                                v.setBackgroundResource(typedValue.resourceId);
                            } else {
                                v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background));
                            }
                        } else {
                            // Replaces the name text with the role name from the map.
                            roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(value);
                            playerHolder.mPlayerName.setText(roleKey);
                            winPercentage = gameStatsPlayers.getWinPercentageForRole(role);
                            plays = gameStatsPlayers.getPlayCountForRole(role);
                            ignores = gameStatsPlayers.getPlayMinusIgnoredCountForRole(role);
                            wins = gameStatsPlayers.getWinCountForRole(role);
                            losses = gameStatsPlayers.getLossCountForRole(role);
                            bestScore = gameStatsPlayers.getBestScoreForRole(role);
                            averageScore = gameStatsPlayers.getAverageScoreForRole(role);

                            if (activeList == 2) {
                                v.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
                            } else {
                                v.setBackgroundResource(typedValue.resourceId);
                            }
                        }
                    } else {
                        // Any other item type shows zero plays and dashes.
                        winPercentage = null;
                        plays = 0;
                        wins = 0;
                        losses = 0;
                        bestScore = null;
                        averageScore = null;
                    }

                    // A dash is shown when stats are hidden, no plays count, or no percentage
                    // exists.
                    if (!showStats || ignores == 0 || winPercentage == null) {
                        playerHolder.mWinPercentageText.setText("-");
                    } else {
                        playerHolder.mWinPercentageText.setText(String.format(mActivity.getString(R.string.win_percentage_value), winPercentage));
                    }
                    playerHolder.mPlayCountText.setText(String.format("%1$d", plays));
                    // Only player rows on the play stats overview have a total score; elsewhere
                    // the cell stays blank.
                    playerHolder.mTotalText.setText(showStats && totalScore != null ? totalScore.getScoreString() : "");
                    if (mGameGroup == null ? mGame.getNoPoints() : mGameGroup.isNoPoints(mActivity)) {
                        playerHolder.mWinText.setText("");
                        playerHolder.mAverageText.setText(showStats ? String.format("%1$d", losses) : "-");
                        playerHolder.mBestText.setText(showStats ? String.format("%1$d", wins) : "-");
                    } else {
                        playerHolder.mWinText.setText(showStats ? String.format("%1$d", wins) : "-");
                        playerHolder.mAverageText.setText(showStats && averageScore != null ? averageScore.getScoreString() : "-");
                        playerHolder.mBestText.setText(showStats && bestScore != null ? bestScore.getScoreString() : "-");
                    }
                    // Empty string when no role key applies, for example on player and role set
                    // rows.
                    final String clickedRole = roleKey != null ? roleKey : "";
                    View.OnClickListener ocl = null;
                    // Click behaviour by tab: players open their plays or the player overview;
                    // role sets list their options; roles offer edit and view plays; combined
                    // child rows open the plays of the pair when deep stats is on. Other cases get
                    // a null listener.
                    if (activeList == 0) {    // players
                        ocl = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (value instanceof Player) {
                                    Player item = (Player) value;
                                    if (deepstatsActive) {
                                        mActivity.showPlays(true, null, item.getId(), null);
                                    } else {
                                        Intent intent = new Intent(mActivity, PlayerOverviewActivity.class);
                                        Bundle b = new Bundle();
                                        b.putLong("playerId", item.getId());
                                        intent.putExtras(b);
                                        mActivity.startActivity(intent);
                                    }
                                }
                            }
                        };
                    } else if (activeList == 3 && value instanceof Variable) {
                        ocl = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StringBuilder items = new StringBuilder();
                                List<String> optionsList = Play.listFromOptionsString(((Variable) value).getLabel());
                                for (String option : optionsList) {
                                    if (items.length() > 0) {items.append("\n");}
                                    if (option.equalsIgnoreCase("*NONE SELECTED*")) {
                                        items.append(mActivity.getString(R.string.no_role));
                                    } else {
                                        items.append(option);
                                    }
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(R.string.role_s)
                                        .setMessage(items.toString())
                                        .setNegativeButton(R.string.alert_OK, null)
                                        .create().show();
                            }
                        };
                    } else if (activeList == 1) {   // roles
                        // Without deep stats a tap on a role goes straight to the rename dialog.
                        ocl = v1 -> {
                            if (deepstatsActive) {
                                new AlertDialog.Builder(mActivity)
                                        .setTitle(clickedRole)
                                        .setCancelable(true)
                                        .setNegativeButton(R.string.action_edit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                editRole(clickedRole);
                                            }
                                        }).setPositiveButton(R.string.action_view_plays, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mActivity.showPlays(true, clickedRole, null, null);
                                    }
                                }).setNeutralButton(R.string.alert_cancel_button, null)
                                        .create().show();
                            } else {
                                editRole(clickedRole);
                            }
                        };
                    } else if (activeList == 2 && deepstatsActive) {    // players and roles
                        ocl = new View.OnClickListener() {
                            public void onClick(View view) {
                                if (value instanceof String) {
                                    String roleName = (String) value;
                                    Player player;
                                    String roleKey = null;
                                    // Only child rows react. The player is looked up by name among
                                    // the named players; if none matches, null is passed as the
                                    // player id.
                                    if (roleName.startsWith("-  ")) {
                                        Object parentItem = getParentItem(pos);
                                        if (parentItem instanceof Player) {
                                            player = (Player) parentItem;
                                            roleKey = roleName.substring(3);
                                            roleKey = gameStatsPlayers.getRoleNamePerRoleKey().get(roleKey);
                                        } else {
                                            roleKey = (String) parentItem;
                                            String playerName = roleName.substring(3);
                                            player = null;
                                            for (Player p : gameStatsPlayers.getNamedPlayers(mActivity)) {
                                                if (p.getName().equals(playerName)) {
                                                    player = p;
                                                    break;
                                                }
                                            }
                                        }

                                        mActivity.showPlays(true, roleKey, player == null ? null : player.getId(), null);
                                    }
                                }
                            }
                        };
                    }
                    // A null listener replaces any handler left from an earlier bind of this
                    // recycled view.
                    v.setOnClickListener(ocl);
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press shows the row's name text in a snackbar.
                            updateSnackbar(playerHolder.mPlayerName.getText().toString());
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the game, group and stats, rebuilds the rows and rebinds them all.
     */
    public void reload(Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers) {
        initialize(game, gameGroup, gameStatsPlayers);
        notifyDataSetChanged();
    }


    /**
     * Inflates by view type; the header view is also stored in mainContentView. An unknown type
     * throws a RuntimeException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // view types: 0 normal item, 1 game info, 2 empty item, 3 game main, 4 deep stats footer, 5 stats bottom rows
        if (viewType == TYPE_OVERVIEW_MAIN) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_game_main, parent, false);
            mainContentView = view;
            return new GameOverviewMainViewHolder(view);
        }

        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_footer, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.FooterViewHolder(view);
        }

        if (viewType == TYPE_PLAY_STATS_ROWS) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_stats_bottom_rows, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.PlayStatsRowsViewHolder(view);
        }

        if (viewType == TYPE_THE_GAME_ITEM || viewType == TYPE_PLAYER_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_player, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.PlayerItemViewHolder(view);
        }
        if (viewType == TYPE_EMPTY_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_empty, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.EmptyItemViewHolder(view);
        }
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    /**
     * Refreshes the feature flags, takes the given stats as gameStatsPlayers, rebuilds the rows
     * and rebinds. Outside the play stats overview it also updates the score sheet button, which
     * expects the header to have been bound.
     */
    public void setGameStats(BGSGameStats gameStats) {
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive = AppUtils.hasTagging(mActivity);
        playTaggingActive = true;
        this.gameStatsPlayers = gameStats;
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
        if (!isPlayStatsOverview) {
            updateScoreSheetButton();
        }
    }

    /**
     * Shows the filter bar only on the game overview with an active filter, rebuilding chips for
     * players, period, locations and, with tagging, tags; each chip opens the matching selector.
     * The activity's filter icon is updated in every case.
     */
    public void setFilterVisibility(boolean filterAvailable) {
        if (filterBar != null) {
            filterBar.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
            filterBar.findViewById(R.id.topLine).setVisibility(View.GONE);
            filterBar.setVisibility((filterAvailable && !isPlayStatsOverview) ? View.VISIBLE : View.GONE);
            if (filterAvailable && !isPlayStatsOverview) {

                LinearLayout filterBarContainer = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer);
                filterBarContainer.removeAllViews();

                // Player filter icon: an AND filter shows the exact or the all icon, an OR filter
                // the only icon when exact, and no player filter the plain icon.
                int iconResId = R.drawable.small_players_black;
                if (mActivity.getFilterSettings().getFilteredPlayerIds().size() > 0) {
                    if (mActivity.getFilterSettings().isAndPlayerFilter()) {
                        if (mActivity.getFilterSettings().isExactPlayerFilter())
                            iconResId = R.drawable.small_players_exact_black;
                        else iconResId = R.drawable.small_players_all_black;
                    } else {
                        if (mActivity.getFilterSettings().isExactPlayerFilter()) {
                            iconResId = R.drawable.small_players_only_black;
                        }
                    }
                }
                View filterItem = AppUtils.addFilterToBar(mActivity, filterBarContainer,
                        iconResId,
                        AppUtils.filterName(mActivity, mActivity.getFilterSettings().getFilteredPlayerIds(), R.string.anybody, Player.class),
                        true,
                        mActivity.getFilterSettings().getFilteredPlayerIds().size() > 0, true);

                filterItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<Long> alreadySelected = new ArrayList<>();
                        alreadySelected.addAll(mActivity.getFilterSettings().getFilteredPlayerIds());
                        AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PLAYERS, null, null, alreadySelected, mActivity.getFilterSettings(), true, true, false);
                    }
                });


                filterItem = AppUtils.addFilterToBar(mActivity, filterBarContainer,
                        R.drawable.small_date_black,
                        (mActivity.getFilterSettings().getPeriodSelectionTitle() == null ? mActivity.getString(R.string.anytime) : mActivity.getFilterSettings().getPeriodSelectionTitle()),
                        true,
                        (mActivity.getFilterSettings().getPeriodSelectionFilter() > 0), true);

                filterItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PERIODS, null, null, null, mActivity.getFilterSettings(), true, true, false);
                    }
                });


                boolean locationsFiltered = mActivity.getFilterSettings().getFilteredLocationIds().size() > 0;

                filterItem = AppUtils.addFilterToBar(mActivity, filterBarContainer,
                        R.drawable.small_locations_black,
                        AppUtils.filterName(mActivity, mActivity.getFilterSettings().getFilteredLocationIds(), R.string.anywhere, Location.class),
                        true,
                        locationsFiltered, true);

                filterItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<Long> alreadySelected = new ArrayList<>();
                        alreadySelected.addAll(mActivity.getFilterSettings().getFilteredLocationIds());
                        AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.LOCATIONS, null, null, alreadySelected, mActivity.getFilterSettings(), true, true, false);
                    }
                });

                if (taggingActive && playTaggingActive) {
                    //add tag button
                    int tagCount = countForTagFilter();
                    // The AND icon shows when no tags are filtered or the filter uses AND. The
                    // label shows the count, prefixed with a not-equal sign for a negative filter.
                    boolean imageAnd = (tagCount == 0 || mActivity.getFilterSettings().hasAndTagFilter());

                    filterItem = AppUtils.addFilterToBar(mActivity, filterBarContainer,
                            imageAnd ? R.drawable.small_tags_and_black : R.drawable.small_tag_black,
                            (tagCount == 0 ? "" : ((mActivity.getFilterSettings().hasNegativeTagFilter() ? "\u2260" : "") + tagCount)),
                            true, true, true);

                    filterItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A temporary FilterDefinition carries the current tag rules into the
                            // tag filter dialog.
                            FilterDefinition tempFilter = new FilterDefinition();
                            if (mActivity.getFilterSettings().hasTagFilter()) {
                                tempFilter.setTagRulesAnd(FilterRuleTag.createInstances(mActivity, mActivity.getFilterSettings().getPositiveNegativeTagIdsList()));
                            }
                            filterHandler = GamesFragment.displayTagFilter(mActivity, null, tempFilter, "Play");
                        }
                    });
                }
            }
        }
        // The activity's filter icon follows the flag even when the bar does not exist yet.
        mActivity.setFilterIcon(filterAvailable);
    }


    /**
     * Entry point after a sort, tab or list option change: refreshes the feature flags, rebuilds
     * the rows and rebinds every row, the header included.
     */
    public void sortOrTabChanged() {
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive = AppUtils.hasTagging(mActivity);
        playTaggingActive = true;
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
    }

    /**
     * Switches the rows to the activity's sub-selection stats, for example after a board or
     * expansion filter is cleared, and rebuilds them.
     */
    public void update() {
        gameStatsPlayers = mActivity.getGameStatsSubSelection();

        cooperative = (mGameGroup != null ? mGameGroup.isCooperative(mActivity) : mGame.getCooperative());
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
    }

    /**
     * Called once all stats have loaded: refreshes the labels and the player count chips, installs
     * the stats, then redraws the bar chart or the plays graph and pushes the stats to both
     * pagers.
     */
    public void updateAfterLoadingAllGameStats(BGSGameStats gameStats) {
        updateSelectedBoards();
        updateSelectedExpansions();
        updateSelectedBaseGames();
        updatePlayerCountSelector();
        setGameStats(gameStats);

        if (isPlayStatsOverview) {
            //update bar chart of play stats
            drawBarChart(barChartView);
        } else {
            //redraw the plays graph
            createPlaysGraph(mActivity.getDataLoader());
        }

        if (mStatsPagerAdapter != null) {
            mStatsPagerAdapter.update();
        }
        if (mInfoPagerAdapter != null) {
            mInfoPagerAdapter.update();
        }
    }

//endregion

    public void updateBaseExpansionDropdowns()
    {
        // Shows the expansion button when the game has base plays or no expansion plays, and the
        // base game button when it has expansion plays, so both can show. A filter left active on
        // a hidden button is cleared at once, which reloads the stats.
        if (expansionsButton == null || expansionsClearButton == null || baseGamesButton == null || baseGamesClearButton == null) return;

        expansionsButton.setVisibility(View.GONE);
        expansionsClearButton.setVisibility(View.GONE);
        baseGamesButton.setVisibility(View.GONE);
        baseGamesClearButton.setVisibility(View.GONE);

        final BGSGameStats gameStats = mActivity.getGameStats();
        if (gameStats == null) return;

        // For example a game played only with expansions hides this button and clears any
        // expansion filter.
        if (gameStats.getBasePlayCount() > 0 || gameStats.getExpansionPlayCount() == 0)
        {
            expansionsButton.setVisibility(View.VISIBLE);
            expansionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                    if (mGame != null)
                        bundle.putLong("gameId", mGame.getId());
                    if (mGameGroup != null)
                        bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                    bundle.putString("title", mActivity.getString(R.string.title_expansions));
                    bundle.putString("navTitle", mActivity.getString(R.string.title_expansions));
                    bundle.putString("nameForItem", mActivity.getString(R.string.expansion));
                    bundle.putString("nameForNoneSelected", mActivity.getString(R.string.no_expansions));
                    bundle.putString("nameForNewItem", "");
                    bundle.putBoolean("isExpansion", true);
                    mActivity.setShowExpansionPopupForBaseGames(false);

                    if (mActivity.getFilterSettings() != null && mActivity.getFilterSettings().isFilterActive())
                        bundle.putSerializable("filterSettings", mActivity.getFilterSettings());

                    SelectableSet availableExpansions = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion);
                    final Collator collator = Collator.getInstance();
                    final String[] articles = AppUtils.articlesForSorting(mActivity);
                    Collections.sort(availableExpansions.getSingleItems(), new Comparator<SelectableItem>()
                    {
                        @Override
                        public int compare(SelectableItem item1, SelectableItem item2)
                        {
                            return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                        }
                    });
                    for (SelectableItem item : availableExpansions.getSets())
                    {
                        if (item.getSubItems() != null)
                        {
                            Collections.sort(item.getSubItems(), new Comparator<SelectableItem>()
                            {
                                @Override
                                public int compare(SelectableItem item1, SelectableItem item2)
                                {
                                    return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                                }
                            });
                        }
                    }
                    final SelectableSet currentSet = mActivity.getSelectedExpansions() == null ? new SelectableSet() : mActivity.getSelectedExpansions();
                    bundle.putSerializable("options", availableExpansions);
                    bundle.putSerializable("selectedOptions", currentSet);
                    bundle.putBoolean("isFilterPopup", true);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
                }
            });
            // The clear button appears only while an expansion filter is active.
            if (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive())
            {
                expansionsClearButton.setVisibility(View.VISIBLE);
                expansionsClearButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        expansionsClearButtonAction();
                    }
                });
            }
        }
        else if (mActivity.getSelectedExpansions() != null && mActivity.getSelectedExpansions().isFilterActive()) {
            // Clearing here reloads the stats and rebinds the rows through update.
            expansionsClearButtonAction();
        }

        if (gameStats.getExpansionPlayCount() > 0)
        {
            baseGamesButton.setVisibility(View.VISIBLE);
            baseGamesButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(mActivity, PopupActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SET_SELECTOR);
                    if (mGame != null)
                        bundle.putLong("gameId", mGame.getId());
                    if (mGameGroup != null)
                        bundle.putSerializable("gameGroup", mGameGroup.getGameGroupRef());
                    bundle.putString("title", mActivity.getString(R.string.base_games));
                    bundle.putString("navTitle", mActivity.getString(R.string.base_games));
                    bundle.putString("nameForItem", mActivity.getString(R.string.base_game));
                    bundle.putString("nameForNoneSelected", mActivity.getString(R.string.any));
                    bundle.putString("nameForNewItem", "");
                    bundle.putBoolean("isExpansion", true);
                    bundle.putBoolean("isBaseGame", true);
                    bundle.putBoolean("isViewer", true);
                    mActivity.setShowExpansionPopupForBaseGames(true);

                    if (mActivity.getFilterSettings() != null && mActivity.getFilterSettings().isFilterActive())
                        bundle.putSerializable("filterSettings", mActivity.getFilterSettings());

                    // Base game options from the full stats' play data.
                    SelectableSet availableBaseGames = gameStats.getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.BaseGame, Variable.PlayVariableType.BaseGame);
                    // remove the "*NONE SELECTED*" item
                    for (SelectableItem item : availableBaseGames.getSingleItems())
                    {
                        // Removing inside the for-each loop is followed straight away by break, so
                        // the iterator is not advanced after the list changed.
                        if (item.getName().equals("*NONE SELECTED*"))
                        {
                            availableBaseGames.getSingleItems().remove(item);
                            break;
                        }
                    }
                    final Collator collator = Collator.getInstance();
                    final String[] articles = AppUtils.articlesForSorting(mActivity);
                    Collections.sort(availableBaseGames.getSingleItems(), new Comparator<SelectableItem>()
                    {
                        @Override
                        public int compare(SelectableItem item1, SelectableItem item2)
                        {
                            return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                        }
                    });
                    for (SelectableItem item : availableBaseGames.getSets())
                    {
                        if (item.getSubItems() != null)
                        {
                            Collections.sort(item.getSubItems(), new Comparator<SelectableItem>()
                            {
                                @Override
                                public int compare(SelectableItem item1, SelectableItem item2)
                                {
                                    return collator.compare(AppUtils.sortableName(item1.getName(), articles), AppUtils.sortableName(item2.getName(), articles));
                                }
                            });
                        }
                    }
                    final SelectableSet currentSet = mActivity.getSelectedBaseGames() == null ? new SelectableSet() : mActivity.getSelectedBaseGames();
                    bundle.putSerializable("options", availableBaseGames);
                    bundle.putSerializable("selectedOptions", currentSet);
                    bundle.putBoolean("isFilterPopup", true);
                    intent.putExtras(bundle);
                    mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SET_SELECTOR);
                }
            });
            // The clear button appears only while a base game filter is active.
            if (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive())
            {
                baseGamesClearButton.setVisibility(View.VISIBLE);
                baseGamesClearButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        baseGamesClearButtonAction();
                    }
                });
            }
        }
        else if (mActivity.getSelectedBaseGames() != null && mActivity.getSelectedBaseGames().isFilterActive()) {
            baseGamesClearButtonAction();
        }
    }

    /**
     * For a group the view is emptied and made fully transparent. For a single game it shows the
     * combined collection status with the copy count of the game returned by gameForCopies. It
     * expects the header to have set collectionStatusView.
     */
    public void updateCollectionStatus()
    {
        if (mGameGroup != null)
        {
            collectionStatusView.removeAllViews();
            collectionStatusView.setAlpha(0);
        } else {
            CollectionStatus collectionStatus = mGame.getCombinedCollectionStatus();
            int ownCount = mGame.gameForCopies().getCopies().size();
            CollectionStatus.displayCollectionStatus(collectionStatus, collectionStatusView, true, false, mActivity.getString(R.string.collection_label), ownCount, 0, 18, 3, true, false);
        }
    }

    /**
     * Passes the new rating to the BGG properties page when the info adapter exists.
     */
    public void updateMyRating(BigDecimal newRating)
    {
        if (mInfoPagerAdapter != null)
        {
            mInfoPagerAdapter.updateMyRating(newRating);
        }
    }

    /**
     * Updates the play count bubble and the location count label.
     */
    public void updateOverviewLabels()
    {
        // Does nothing until the header has provided these views. Without stats a spinner and
        // "..." are shown; with stats the play count and the location count.
        if (progressBar == null || bubble == null || locationCountView == null) return;

        if (mActivity.getGameStats() == null)
        {
            progressBar.setVisibility(View.VISIBLE);
            bubble.setText("...");

            locationCountView.setText("");
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            bubble.setText(String.format("%1$d", mActivity.getGameStats().getPlayCount()));
            int locationCount = mActivity.getGameStats().getLocationCount();
            locationCountView.setText(String.format(mActivity.getString(locationCount == 1 ? R.string.label_count_location_singular : R.string.label_count_location_plural), locationCount));
        }

        // The play count bubble is hidden on the play stats overview.
        if (isPlayStatsOverview)
        {
            bubble.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the base games label.
     */
    public void updateSelectedBaseGames()
    {
        // With deep stats the label describes the current selection. Without it, it counts base
        // game options from the play data minus one: fewer than 2 options show the singular text,
        // and for example 3 options show 2 with the plural text.
        if (baseGamesLabel == null) return;

        if (deepstatsActive)
        {
            if (mActivity.getSelectedBaseGames() == null)
            {
                baseGamesLabel.setText(R.string.all_base_games);
            } else {
                baseGamesLabel.setText(mActivity.getSelectedBaseGames().getSelectionDescription(mActivity.getString(R.string.all_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.n_base_games), mActivity.getString(R.string.all_base_games)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                baseGamesLabel.setText(R.string.base_games);
            } else {
                int basicSets = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.BaseGame, Variable.PlayVariableType.BaseGame).getSingleItems().size();
                if (basicSets < 2)
                {
                    baseGamesLabel.setText(mActivity.getString(R.string.base_game));
                } else if (basicSets == 2)
                {
                    baseGamesLabel.setText(String.format(mActivity.getString(R.string.n_base_game), basicSets - 1));
                } else {
                    baseGamesLabel.setText(String.format(mActivity.getString(R.string.n_base_games), basicSets - 1));
                }
            }
        }
    }

    /**
     * Updates the boards / variants label.
     */
    public void updateSelectedBoards()
    {
        // With deep stats the label describes the selection. Without it fewer than 2 options show
        // the no-boards text and, for example, 4 options show 3 with the plural text.
        if (boardVariantLabel == null) return;

        if (deepstatsActive)
        {
            if (mActivity.getSelectedBoards() == null)
            {
                boardVariantLabel.setText(R.string.all_boards_variants);
            } else {
                boardVariantLabel.setText(mActivity.getSelectedBoards().getSelectionDescription(mActivity.getString(R.string.all_boards_variants), mActivity.getString(R.string.n_boards_variants), mActivity.getString(R.string.n_board_variant_sets), mActivity.getString(R.string.n_board_variant_sets), mActivity.getString(R.string.no_board_variant_set)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                boardVariantLabel.setText(R.string.boards_variants);
            } else {
                int nBoards = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Board, Variable.PlayVariableType.Board).getSingleItems().size();
                if (nBoards < 2)
                {
                    boardVariantLabel.setText(mActivity.getString(R.string.no_boards_variants));
                } else if (nBoards == 2)
                {
                    boardVariantLabel.setText(String.format(mActivity.getString(R.string.n_board_variant), nBoards - 1));
                } else {
                    boardVariantLabel.setText(String.format(mActivity.getString(R.string.n_boards_variants), nBoards - 1));
                }
            }
        }
    }

    /**
     * Updates the expansions label.
     */
    public void updateSelectedExpansions()
    {
        // With deep stats the label describes the selection. Without it fewer than 2 options show
        // the none-selected text and, for example, 2 options show 1 with the singular text.
        if (expansionsLabel == null) return;

        if (deepstatsActive)
        {
            if (mActivity.getSelectedExpansions() == null)
            {
                expansionsLabel.setText(R.string.any_expansion);
            } else {
                expansionsLabel.setText(mActivity.getSelectedExpansions().getSelectionDescription(mActivity.getString(R.string.any_expansion), mActivity.getString(R.string.n_expansions), mActivity.getString(R.string.n_expansion_set), mActivity.getString(R.string.n_expansion_sets), mActivity.getString(R.string.no_expansions)));
            }
        } else {
            if (mActivity.getGameStats() == null)
            {
                expansionsLabel.setText(R.string.expansions);
            } else {
                int expansions = mActivity.getGameStats().getPlayDataBase().getSelectableOptions(Variable.PlayVariableType.Expansion, Variable.PlayVariableType.Expansion).getSingleItems().size();
                if (expansions < 2)
                {
                    expansionsLabel.setText(mActivity.getString(R.string.no_expansions_selected));
                } else if (expansions == 2)
                {
                    expansionsLabel.setText(String.format(mActivity.getString(R.string.n_expansion), expansions - 1));
                } else {
                    expansionsLabel.setText(String.format(mActivity.getString(R.string.n_expansions), expansions - 1));
                }
            }
        }
    }

	/**
	 * Holds the cells of one data row; onBindViewHolder sets every text on each bind so recycled
	 * rows show no stale values.
	 */
	public class PlayerItemViewHolder extends RecyclerView.ViewHolder {

		public final View mView;

		public final TextView mPlayerName;

		public final TextView mWinText;

		public final TextView mWinPercentageText;
		public final TextView mPlayCountText;
		public final TextView mAverageText;
		public final TextView mBestText;
		public final TextView mTotalText;
		public final View mTopSeparator;

		/**
		 * Set to the row's Player, or null, on each bind of a data row; the co-op game row leaves
		 * it unchanged.
		 */
		public Player mPlayer;

		public PlayerItemViewHolder(View view) {

			super(view);
			mView = view;
			mPlayerName = view.findViewById(R.id.playerName);
			mWinText = view.findViewById(R.id.wins);
			mWinPercentageText = view.findViewById(R.id.winPercentage);
			mPlayCountText = view.findViewById(R.id.playCount);
			mAverageText = view.findViewById(R.id.average);
			mBestText = view.findViewById(R.id.best);
			mTotalText = view.findViewById(R.id.total);
			mTopSeparator = view.findViewById(R.id.topListSeparator);
		}

		@Override
		public String toString() {

			return super.toString() + " '" + mPlayerName.getText() + "'";
		}
	}

	/**
	 * Serves the info pages as fragments and keeps the ones it created so update can push new
	 * stats to them. saveState returns null, so no fragment state is saved with the pager.
	 */
	private class InfoSlidePagerAdapter extends FragmentStatePagerAdapter {

		GameOverviewInfoStatsPageFragment infoStatsPage;
		GameOverviewInfoPropsPageFragment infoPropsPage;
		GameOverviewInfoBggPropsPageFragment infoBggPropsPage;
		GameOverviewInfoCostsPageFragment infoCostsPage;
		private final int screenWidth;
		private final boolean isPlayStatsOverview;

		/**
		 * Static helper that calls update on the given adapter.
		 */
		static void update(InfoSlidePagerAdapter adapter) {

			adapter.update();
		}

		/**
		 * Stores the width used for the half-width page test and whether this is the play stats
		 * overview.
		 */
		public InfoSlidePagerAdapter(FragmentManager fm, int width, boolean isPlayerStatsOverview) {

			super(fm);
			screenWidth = width;
			isPlayStatsOverview = isPlayerStatsOverview;
		}

		/**
		 * Positions map to pages one to one.
		 */
		private int pageIndexForPosition(int position) {

			return position;
		}

		/**
		 * Pushes the full stats to the pages created so far; the properties pages also get whether
		 * two pages fit side by side. notifyDataSetChanged runs even when no page exists yet.
		 */
		private void update() {

			if (infoStatsPage != null) {

				infoStatsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStats());
			}

			if (!isPlayStatsOverview) {

				if (infoPropsPage != null) {

					infoPropsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats(),
					                     screenWidth >= MyGameOverviewRecyclerViewAdapter.getDualInfoPageMinWidth(MyGameOverviewRecyclerViewAdapter.this));
				}

				if (infoBggPropsPage != null) {

					infoBggPropsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats(),
					                        screenWidth >= MyGameOverviewRecyclerViewAdapter.getDualInfoPageMinWidth(MyGameOverviewRecyclerViewAdapter.this));
				}

				if (infoCostsPage != null) {

					infoCostsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
							.getGameStats());
				}
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// One page on the play stats overview, otherwise three.
			if (isPlayStatsOverview) {

				return 1;
			}
			else {

				return 3;
			}
		}

		@Override
		public Fragment getItem(int position) {

			position = pageIndexForPosition(position);

			// Page 0 is the stats page, 1 the BGG properties page and 2 the costs page. Each call
			// makes a new fragment and replaces the stored reference, so update reaches the newest
			// one.
			if (position == 0) {

				infoStatsPage = new GameOverviewInfoStatsPageFragment();
				return infoStatsPage;
			}
			else if (position == 1) {

				infoBggPropsPage = new GameOverviewInfoBggPropsPageFragment();
				return infoBggPropsPage;
			}
			else if (position == 2) {

				infoCostsPage = new GameOverviewInfoCostsPageFragment();
				return infoCostsPage;
			}

			// Positions outside 0 to 2 get no fragment.
			return null;
		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public float getPageWidth(int position) {

			// Wide screens show two pages side by side
			if (screenWidth >= MyGameOverviewRecyclerViewAdapter.getDualInfoPageMinWidth(MyGameOverviewRecyclerViewAdapter.this)) {

				// At half width two pages fill the pager, so three pages scroll across one and a
				// half screen widths.
				return 0.5f;
			}

			return super.getPageWidth(position);
		}

		/**
		 * Only the BGG properties page shows the rating; the call does nothing until that page
		 * exists.
		 */
		public void updateMyRating(BigDecimal averageMyRating) {

			if (infoBggPropsPage != null) {

				infoBggPropsPage.updateMyRating(averageMyRating);
			}
		}
	}

	/**
	 * Serves the stats pages and keeps the fragments it created, so update can pass the
	 * sub-selection stats to them; the statistics page also gets the full stats.
	 */
	private class StatsSlidePagerAdapter extends FragmentStatePagerAdapter {

		GameOverviewScoresPageFragment scoresPage;
		GameOverviewStatsPageFragment statsPage;
		GameOverviewDetailStatsPageFragment detailsPage;
		GameOverviewBestPageFragment bestsPage;
		GameOverviewMarginsPageFragment marginsPage;

		/**
		 * Static helper that calls update on the given adapter.
		 */
		static void update(StatsSlidePagerAdapter adapter) {

			adapter.update();
		}

		public StatsSlidePagerAdapter(FragmentManager fm) {

			super(fm);
		}

		private int pageIndexForPosition(int position) {

			// With only two pages the scores page is skipped
			if (MyGameOverviewRecyclerViewAdapter.getStatsNumPages(MyGameOverviewRecyclerViewAdapter.this) == 2) {

				// For example with two pages position 0 maps to the statistics page and position 1
				// to the detail page.
				return position + 1;
			}

			return position;
		}

		private void update() {

			// Copies the references to locals before the null checks.
			GameOverviewScoresPageFragment scoresPage = this.scoresPage;
			GameOverviewStatsPageFragment statsPage = this.statsPage;
			GameOverviewDetailStatsPageFragment detailsPage = this.detailsPage;
			GameOverviewBestPageFragment bestsPage = this.bestsPage;
			GameOverviewMarginsPageFragment marginsPage = this.marginsPage;

			if (scoresPage != null) {

				scoresPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (statsPage != null) {

				statsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection(),
						MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStats());
			}

			if (detailsPage != null) {

				detailsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (bestsPage != null) {

				bestsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}

			if (marginsPage != null) {

				marginsPage.update(MyGameOverviewRecyclerViewAdapter.getActivity(MyGameOverviewRecyclerViewAdapter.this)
						.getGameStatsSubSelection());
			}
		}

		@Override
		public int getCount() {

			// Reads STATS_NUM_PAGES on every call, so the count follows the value that
			// updateGameOverviewMain sets when notifyDataSetChanged runs.
			return MyGameOverviewRecyclerViewAdapter.getStatsNumPages(MyGameOverviewRecyclerViewAdapter.this);
		}

		@Override
		public Fragment getItem(int position) {

			position = pageIndexForPosition(position);

			// Only the scores page is reused once created; the other pages are created anew on
			// each call.
			if (position == 0) {

				if (scoresPage == null) {

					scoresPage = new GameOverviewScoresPageFragment();
				}

				return scoresPage;
			}
			else if (position == 1) {

				statsPage = new GameOverviewStatsPageFragment();
				return statsPage;
			}
			else if (position == 2) {

				detailsPage = new GameOverviewDetailStatsPageFragment();
				return detailsPage;
			}
			else if (position == 3) {

				bestsPage = new GameOverviewBestPageFragment();
				return bestsPage;
			}
			else if (position == 4) {

				marginsPage = new GameOverviewMarginsPageFragment();
				return marginsPage;
			}

			// Positions outside 0 to 4 get no fragment.
			return null;
		}

		@Override
		public Parcelable saveState() {

			return null;
		}
	}

    /**
     * Static accessors through which the inner pager adapters read this adapter's activity, width
     * threshold and page count.
     */
    static GameOverviewActivity getActivity(MyGameOverviewRecyclerViewAdapter adapter) {
        return adapter.mActivity;
    }

    static int getDualInfoPageMinWidth(MyGameOverviewRecyclerViewAdapter adapter) {
        return adapter.DUAL_INFO_PAGE_MIN_WIDTH;
    }

    static int getStatsNumPages(MyGameOverviewRecyclerViewAdapter adapter) {
        return adapter.STATS_NUM_PAGES;
    }

    /**
     * Package-private entry points to the private popup and menu methods.
     */
    boolean onStatsMenuItemClick(MenuItem item) {
        return onStatsMenuItemClicked(item);
    }

    void onExpansionsFilterClick(View anchor) {
        showExpansionsFilterPopup(anchor);
    }

    void onBoardVariantsClick(BGSGameStats gameStats, View anchor) {
        showBoardVariantsPopup(gameStats, anchor);
    }

    void onStatsMenuClick(View parent, View anchor) {
        showStatsMenu(parent, anchor);
    }
}
