package nl.pelnotia.boardgamestats.adapters;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.GamesFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

/**
 * Backs the game overview list. The view type picks the layout: 0 and 1 are player rows, 2 is an
 * empty row, 3 is the game's main content, 4 is the deep stats footer and 5 is the play stats
 * bottom rows.
 */
public class MyGameOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final GameOverviewActivity mActivity;


    private boolean deepstatsActive;
    private boolean challengesActive;
    private boolean taggingActive;
    private boolean playTaggingActive;
    private boolean cooperative;
    private boolean isPlayStatsOverview;
    private BGSGameStats gameStatsPlayers;
    private Game mGame;
    private GameGroup mGameGroup;
    private StatsSlidePagerAdapter mStatsPagerAdapter;
    private InfoSlidePagerAdapter mInfoPagerAdapter;
    View barChartView;
    View mainContentView;
    View filterBar;

    public class GameOverviewMainViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public GameOverviewMainViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public final TextView mDeepStatsExplanation;

        public FooterViewHolder(View view) {
            super(view);
            mDeepStatsExplanation = (TextView) view.findViewById(R.id.detailedRoleStatsExplanationFooter);
        }
    }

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
            mLabel1 = (TextView) view.findViewById(R.id.label1);
            mValue1 = (TextView) view.findViewById(R.id.value1);
            mListItem2 = view.findViewById(R.id.listItem2);
            mLabel2 = (TextView) view.findViewById(R.id.label2);
            mValue2 = (TextView) view.findViewById(R.id.value2);
        }
    }

    public class EmptyItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mPlayerName;

        public EmptyItemViewHolder(View view) {
            super(view);
            mView = view;
            mPlayerName = (TextView) view.findViewById(R.id.playerName);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mPlayerName.getText() + "'";
        }
    }

    /**
     * Re-initializes for a different game or group, then redraws every row, since the whole item
     * list may have changed.
     */
    public void reload(Game game, GameGroup gameGroup, BGSGameStats gameStatsPlayers) {
        initialize(game, gameGroup, gameStatsPlayers);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        // view types: 0 normal item, 1 game info, 2 empty item, 3 game main, 4 deep stats footer, 5 stats bottom rows
        if (viewType == 3) {
            // The inflated main content is kept in mainContentView so it can be reached outside
            // binding.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_game_main, parent, false);
            mainContentView = view;
            return new GameOverviewMainViewHolder(view);
        }

        if (viewType == 4) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_footer, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.FooterViewHolder(view);
        }

        if (viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_stats_bottom_rows, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.PlayStatsRowsViewHolder(view);
        }

        // Normal items and game info rows share the player layout and holder.
        if (viewType == 1 || viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_player, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.PlayerItemViewHolder(view);
        }
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_game_overview_empty, parent, false);
            return new MyGameOverviewRecyclerViewAdapter.EmptyItemViewHolder(view);
        }
        // Any view type outside 0 to 5 is treated as a programming error and stops here.
        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    public void setGameStats(BGSGameStats gameStats) {
        // The feature flags are read again on every call, before the item list is rebuilt from the
        // current tab and sort.
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive = AppUtils.hasTagging(mActivity);
        playTaggingActive = true;
        this.gameStatsPlayers = gameStats;
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
        // The score sheet button exists only on the game overview, not on the play stats overview.
        if (!isPlayStatsOverview) {
            updateScoreSheetButton();
        }
    }

    public void setFilterVisibility(boolean filterAvailable) {
        // Without a bound filter bar only the activity's filter icon is updated below.
        if (filterBar != null) {
            filterBar.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.colorSelection));
            filterBar.findViewById(R.id.topLine).setVisibility(View.GONE);
            filterBar.setVisibility((filterAvailable && !isPlayStatsOverview) ? View.VISIBLE : View.GONE);
            if (filterAvailable && !isPlayStatsOverview) {

                LinearLayout filterBarContainer = (LinearLayout) filterBar.findViewById(R.id.filterBarContainer);
                // The bar is rebuilt from scratch on every call, so clearing it first keeps
                // repeated calls from stacking duplicate filter chips.
                filterBarContainer.removeAllViews();

                int iconResId = R.drawable.small_players_black;
                // Player icon: AND with exact gives "exact", AND without exact gives "all", OR
                // with exact gives "only", and OR without exact keeps the plain icon. With no
                // players selected the plain icon is always used.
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
                        // The selector gets its own list, so edits it makes there do not change
                        // the current filter ids.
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
                    // With no tags selected the AND icon is shown by default.
                    boolean imageAnd = (tagCount == 0 || mActivity.getFilterSettings().hasAndTagFilter());

                    filterItem = AppUtils.addFilterToBar(mActivity, filterBarContainer,
                            imageAnd ? R.drawable.small_tags_and_black : R.drawable.small_tag_black,
                            (tagCount == 0 ? "" : ((mActivity.getFilterSettings().hasNegativeTagFilter() ? "\u2260" : "") + tagCount)),
                            true, true, true);

                    filterItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FilterDefinition tempFilter = new FilterDefinition();
                            // The temporary filter is seeded with the current tags only when a tag
                            // filter exists; otherwise the dialog opens empty.
                            if (mActivity.getFilterSettings().hasTagFilter()) {
                                tempFilter.setTagRulesAnd(FilterRuleTag.createInstances(mActivity, mActivity.getFilterSettings().getPositiveNegativeTagIdsList()));
                            }
                            filterHandler = GamesFragment.displayTagFilter(mActivity, null, tempFilter, "Play");
                        }
                    });
                }
            }
        }
        // This runs even when the filter bar is null or hidden, so the activity's icon always
        // follows filterAvailable.
        mActivity.setFilterIcon(filterAvailable);
    }


    public void sortOrTabChanged() {
        deepstatsActive = AppUtils.hasDeepStats(mActivity);
        challengesActive = AppUtils.getSharedPreferenceBool(mActivity, "iapChallengesActive", false);
        taggingActive = AppUtils.hasTagging(mActivity);
        playTaggingActive = true;
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
    }

    public void update() {
        gameStatsPlayers = mActivity.getGameStatsSubSelection();

        // The group's setting wins when a group is shown. Otherwise mGame must be non-null here.
        cooperative = (mGameGroup != null ? mGameGroup.isCooperative(mActivity) : mGame.getCooperative());
        setItemsBasedOnCurrentTabAndSort();
        notifyDataSetChanged();
    }

    public void updateAfterLoadingAllGameStats(BGSGameStats gameStats) {
        // The board, expansion, base game and player count selectors are refreshed before the
        // stats are applied and the rows rebuilt.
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

        // The pager adapters may not exist yet, so they are updated only if they have been
        // created.
        if (mStatsPagerAdapter != null) {
            mStatsPagerAdapter.update();
        }
        if (mInfoPagerAdapter != null) {
            mInfoPagerAdapter.update();
        }
    }
}
