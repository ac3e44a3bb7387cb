package nl.pelnotia.boardgamestats.adapters;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.AchievementLevelsFragment;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;

/**
 * One list holds every insights section: stats, history, charts, the list switcher, game or player
 * headers and rows, and a footer. The section shown for each position is chosen by view type.
 */
public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * CUSTOM is only set when a period filter with both a from and a to date is applied.
     */
    public enum InsightsView {MONTH, YEAR, ALL, CUSTOM}

    private InsightsView viewMode;
    private FilterSettings filterSettings;
    /**
     * True while the time period filter is being edited. It changes how the next setFilterSettings
     * call treats a period selection.
     */
    private boolean showingTimeFilter = false;
    private boolean isSharing = false;
    private boolean showPieCharts;
    /**
     * Number of rows above the game or player list. It is changed only by setSharing, to 4 or 5.
     */
    private int headerItemCount = 5;
    private List<AchievementLevel> achievementLevels = new ArrayList<>();

    private final InsightsActivity mActivity;
    private InsightsBrowserCallback insightsBrowserCallback;

    /**
     * Receives progress from browsing plays: started first, then progress with a step and its
     * maximum, then done with the highest play count and the heatmap data.
     */
    public interface InsightsBrowserCallback {
        void started();

        void progress(int i, int max);

        void done(int maxPlayCount, HeatmapFragment.HeatmapData mapData);
    }

    //Refreshes the data into the UI
    public void refreshDisplay() {
        // Levels are reloaded on every refresh, so edits made in AchievementLevelsFragment show up
        // here.
        achievementLevels = AchievementLevelsFragment.loadAchievementLevels(mActivity, false);
        // Sorted ascending by start level before the play counts and h-index are updated and the
        // games are sorted, so the steps below see the levels in rising order. Equal start levels
        // keep their loaded order, because the list sort is stable.
        Collections.sort(achievementLevels, (o1, o2) -> Integer.compare(o1.getLevelFrom(), o2.getLevelFrom()));
        updatePlayCountsAndHindex();
        sortGames();
        // A full refresh, because counts, order and level legends can all change at once.
        notifyDataSetChanged();
    }

    /**
     * Re-runs the game query with the current filter settings.
     */
    public void reload() {
        loadGames();
    }

    //Update the displayed filter settings
    public void setFilterSettings(FilterSettings filterSettings) {
        // With the time filter open and a period chosen, an open-ended range (either date null)
        // falls back to the ALL view and returns early. These settings are then never stored, and
        // nothing is reloaded here. If the view is already ALL, the call has no effect at all.
        if (showingTimeFilter && filterSettings.getPeriodSelectionFilter() != null) {
            if (filterSettings.getFilterFromDate() == null || filterSettings.getFilterToDate() == null) {
                if (viewMode != InsightsView.ALL) {
                    setViewMode(InsightsView.ALL);
                }
                return;
            } else {
                // Both dates are set, so the period is treated as a custom range. The mode is
                // saved by its enum name, so renaming a constant changes the stored value and
                // older saved values will no longer match.
                viewMode = InsightsView.CUSTOM;
                AppUtils.setSharedPreferenceString(mActivity, "prefInsightsView", viewMode.name());
            }
        }
        // Store the settings before setFromToDate and loadGames, since both run after this point
        // and come after it.
        this.filterSettings = filterSettings;
        setFromToDate();
        // Reset after applying, so the next call skips the period checks above unless the time
        // filter is opened again.
        showingTimeFilter = false;
        loadGames();
    }

    public void setInsightsBrowserCallback(InsightsBrowserCallback insightsBrowserCallback) {
        this.insightsBrowserCallback = insightsBrowserCallback;
    }

    public void setSharing(boolean value, boolean showPieCharts) {
        this.isSharing = value;
        this.showPieCharts = showPieCharts;
        // Only sharing without pie charts lowers the header count, from 5 to 4. Every other
        // combination, including not sharing, uses 5.
        if (value && !showPieCharts) {
            this.headerItemCount = 4;
        } else {
            this.headerItemCount = 5;
        }

        // The number of header rows can change here, so the whole list is rebound rather than
        // single items.
        notifyDataSetChanged();
    }

    /**
     * The viewType numbers are the ones returned by getItemViewType and must match them exactly.
     * The codes are: 0 stats, 9 history, 1 charts, 2 games header, 8 games header with the
     * millennium value, 3 game row, 4 footer, 5 list switcher, 6 players header, 7 player row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_stats, parent, false);
            return new InsightsStatsHolder(view);
        } else if (viewType == 9) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_history, parent, false);
            return new InsightsHistoryHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_charts, parent, false);
            return new InsightsChartHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_games_header, parent, false);
            return new InsightsGamesHeaderHolder(view);
        } else if (viewType == 8) { //extra header for millennium game in list
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_games_header_mill, parent, false);
            return new InsightsGamesHeaderMillHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_game, parent, false);
            return new InsightsGameHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_footer, parent, false);
            return new FooterViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_list_switch, parent, false);
            return new ListSwitcherViewHolder(view);
        } else if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_players_header, parent, false);
            return new InsightsPlayersHeaderHolder(view);
        } else if (viewType == 7) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_insights_player, parent, false);
            return new InsightsPlayerHolder(view);
        } else {
            // A type with no case here stops the app instead of showing an empty row.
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

    public class InsightsHistoryHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final ImageButton heatmapButton;
        public final LinearLayout historyBarContainer;
        public final LinearLayout historyLabelContainer;

        public InsightsHistoryHolder(View view) {
            super(view);
            mView = view;

            heatmapButton = view.findViewById(R.id.heatmapButton);
            historyBarContainer = view.findViewById(R.id.historyBarContainer);
            historyLabelContainer = view.findViewById(R.id.historyLabelContainer);
        }
    }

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

    public class InsightsGameHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TextView mNr;
        public final TextView mGameName;
        public final TextView mTimePlayedText;
        public final TextView mPlayCountText;
        public final TextView mLocationCountText;
        public final TextView mPlayerCountText;
        /**
         * Not final. It is assigned on binding, so it stays null until the row has been bound once
         * and can belong to a different game after the view is reused.
         */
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
            // Uses the text currently shown, so a reused holder reports the last game it
            // displayed.
            return super.toString() + " '" + mGameName.getText() + "'";
        }
    }

    /**
     * The footer shows only its layout and binds no data, so there are no fields.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the tabs that switch between the game and player lists. sharingListHeader is part of
     * the same row and is also used when sharing.
     */
    public class ListSwitcherViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public final TabLayout tabLayout;
        public final ImageView helpIcon;
        public final ImageButton contextButton;
        public final TextView sharingListHeader;

        public ListSwitcherViewHolder(View view) {
            super(view);
            mView = view;

            tabLayout = view.findViewById(R.id.listSwitchTabLayout);
            helpIcon = view.findViewById(R.id.helpIcon);
            contextButton = view.findViewById(R.id.contextButton);
            sharingListHeader = view.findViewById(R.id.sharingListHeader);
        }
    }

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
        /**
         * Like gameId, this is assigned on binding and stays null until then.
         */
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
}
