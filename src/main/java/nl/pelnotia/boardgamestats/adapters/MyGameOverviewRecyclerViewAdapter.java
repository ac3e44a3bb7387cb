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

public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type ids returned for each row kind; each must be unique.
     */
    private static final int TYPE_PLAYER_ITEM = 0;
    private static final int TYPE_THE_GAME_ITEM = 1;
    private static final int TYPE_EMPTY_ITEM = 2;
    private static final int TYPE_OVERVIEW_MAIN = 3;
    private static final int TYPE_FOOTER = 4;
    private static final int TYPE_PLAY_STATS_ROWS = 5;

    private static final String SUBITEM_TOKEN = "-  ";
    private static final String PREF_PLAYER_ROLE_ACTIVE_LIST = "prefPlayerRoleActiveList";
    private static final String PREF_PLAYER_ROLE_LIST_HIDE_ZERO_COMBIS = "prefPlayerRoleListHideZeroCombis";
    private static final String PREF_PLAYER_ROLE_LIST_PLAYERS_PER_ROLE = "prefPlayerRoleListPlayersPerRole";

    private Snackbar snackbar;

    public static final int GAME_OVERVIEW_LIST_PLAYER = 0, GAME_OVERVIEW_LIST_ROLE = 1, GAME_OVERVIEW_LIST_BOTH = 2, GAME_OVERVIEW_LIST_SETS = 3;
    private boolean cooperative, challengesActive, deepstatsActive, playTaggingActive, taggingActive;
    public int activeList = GAME_OVERVIEW_LIST_PLAYER;
    public boolean hideZeroPlayerRoleCombis;
    public boolean listPlayersPerRole;

    private int DUAL_INFO_PAGE_MIN_WIDTH = 640;

    private boolean scoreSheetDataLoaded;

    BGSPlaysGraph graphView;

    View barChartView;
    View baseGamesButton;
    ImageView baseGamesClearButton;
    TextView baseGamesLabel;
    TextView boardVariantLabel;
    TextView bubble;
    View expansionsButton;
    ImageView expansionsClearButton;
    TextView expansionsLabel;
    View filterBar;
    LinearLayout infoDotsLayout;
    TextView locationCountView;
    View mainContentView;
    LinearLayout playerCountSelector;
    ProgressBar progressBar;
    TextView titleView;

    private GamesFragment.FilterHandler filterHandler;

    private StatsSlidePagerAdapter mStatsPagerAdapter;
    private ViewPager mStatsPager;

    private InfoSlidePagerAdapter mInfoPagerAdapter;
    private ViewPager mInfoPager;

    private final GameOverviewActivity mActivity;
    private Game mGame;
    private GameGroup mGameGroup;
    private BGSGameStats gameStatsPlayers;
    private boolean[] statsChoiceIsPower;
    private String[] statsChoiceTitles;
    private MyGameOverviewChallengeRecyclerViewAdapter mChallengeAdapter;
    private ImageView scoreSheetButton;

    private ArrayList<? extends Object> sortedItems;

    private final String GAME_OVERVIEW_SELECTED_PAGE_PREF = "GameOverviewPagerSelectedPage";
    private final String GAME_OVERVIEW_SELECTED_INFO_PAGE_PREF = "GameOverviewPagerSelectedInfoPage";
    private final String GAME_OVERVIEW_SELECTED_PAGE_NOPOINTS_PREF = "GameOverviewPagerSelectedPageNoPoints";
    private final String SORT_STATE_PREF = "GameOverviewPlayerSortState";
    private final String SORT_STATE_NOPOINTS_PREF = "GameOverviewPlayerSortStateNoPoints";
    private final String SORT_STATE_PLAY_STATS_PREF = "PlayStatsPlayerSortState";
    private int lastSelectedPage;
    private int lastSelectedInfoPage;

    private AppUtils.SortOption selectedSort = AppUtils.SortOption.ALPHABETICAL;

    private final HashMap<String, Integer> colorMap = new HashMap<>();
    private Challenge.ActiveChallenges activeChallenges;
    BGGTagSyncer tagSyncer;
    private boolean isPlayStatsOverview;

    private ArrayList<ImageView> infoDots;
    private ArrayList<ImageView> statsDots;
    private int graphWeekCount = 26;
    private int STATS_NUM_PAGES = 5;
    private ArrayList<Integer> playMinutesPerWeek;
    private BGSCollectionStatusView collectionStatusView;
    private ArrayList<TextView> playerCountSelectors;

    public MyGameOverviewRecyclerViewAdapter(GameOverviewActivity activity, Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers, boolean isPlayStatsOverview){
        this.mActivity = activity;
        // The tag syncer is created only when automatic tag sync is switched on, so tagSyncer
        // stays null otherwise and must be null-checked before use.
        boolean bggAutoSyncTags = AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false);
        this.isPlayStatsOverview = isPlayStatsOverview;
        if(bggAutoSyncTags){
            tagSyncer = new BGGTagSyncer(activity);
        }
        // initialize must run before the items are built, since the item list depends on the game,
        // the group and the stats it sets.
        initialize(game, gameGroup, gameStatsPlayers);
        setItemsBasedOnCurrentTabAndSort();
    }

    /**
     * The order matters: the selection is replaced and saved first, then the labels are refreshed,
     * then the stats are reloaded from the new selection, and only then is the list redrawn.
     */
    private void baseGamesClearButtonAction(){
        mActivity.setSelectedBaseGames(new SelectableSet());
        // The stored selection is keyed per group when a group is set, otherwise per game id, so
        // each group and each game keeps its own base game choice. The cleared selection is saved
        // before the stats reload, so a later load reads the same empty set.
        AppUtils.setSharedPreferenceString(mActivity, "GameSelectedBaseGames" + (mGameGroup ==null ? mGame.getId() : mGameGroup.getName()), mActivity.getSelectedBaseGames().jsonValue());
        updateSelectedBaseGames();
        mActivity.loadGameStats();
        update();
    }

    /**
     * Returns the number of tag ids in the positive lists, or in the negative lists only when
     * there are no positive lists; the two sides are never added together. For example, positive
     * [[1,2],[3]] gives 3, and positive [] with negative [[4]] gives 1. A null pair, or a null
     * chosen side, gives 0.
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

}
