package nl.pelnotia.boardgamestats.adapters;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownContainer;
import nl.pelnotia.boardgamestats.fragments.FilterDateFragment;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsHelpFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.OnSwipeTouchListener;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.HorizontalBarChart;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.StatsHashMap;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;

/**
 * Feeds the Insights screen. Five header rows come first: stats, history graph, charts, list
 * switcher and list header. Game or player rows follow, depending on activeList. Recycled holders
 * are reset and their listeners reattached on every bind.
 */
public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final InsightsActivity mActivity;

    private DataLoader loader = null;

    private ArrayList<PlayCounts> gameLoadQueue;
    private HashMap<Long, BGSGameStats> statsForGames;
    private StatsHashMap<Long, String> playerNames;

    /**
     * Maps a level threshold to the number of games at that level. A missing key shows as 0 in the
     * legend.
     */
    private HashMap<Integer, Integer> countPerLevel = new HashMap<>();
    /**
     * The first level whose threshold a game reaches decides its colour. Ordering from the highest
     * threshold down gives each game its top level.
     */
    private List<AchievementLevel> achievementLevels = new ArrayList<>();

    private String periodText;
    private String periodShortText;

    private InsightsView viewMode;
    private FilterSettings filterSettings;
    private int selectedMonth;
    private int selectedYear;

    private int summedPlayCount;
    private int playCount;
    private int gamesCount;
    private int gamesPlayedOwnedCount;
    private int baseGamesPlayedOwnedCount;
    private int totalBaseGamesOwned;
    private int newGamesCount;
    private int locationCount;
    private int namedPlayerCount;
    private int playerCount;
    /**
     * The player marker line is drawn under this rank, and only when pIndex is above 0.
     */
    private int pIndex;
    private CounterHashMap<Long, Counter> playerPlaysCount;
    private CounterHashMap<Long, Counter> playerGameCount;
    private CounterHashMap<Long, Counter> playerWinCount;
    private CounterHashMap<Long, Counter> playerRecordedPlayTime;
    private CounterHashMap<Long, Counter> playerEstTotalPlayTime;
    private CounterHashMap<Long, Counter> playerPlaysMinusIgnoredAndNoWinLoseCount;
    private StatsHashMap<Long, BigDecimal> playerWinChanceSum;
    private StatsHashMap<Long, Integer> playerDaysPlayed;
    private int playMinutes;
    private boolean playMinutesIsEstimate;

    /**
     * 0 shows the games list and 1 the players list. It is saved under "prefInsightsActiveList".
     */
    private int activeList = 0;

    /**
     * Player sort codes: 0 name, 1 plays, 2 games, 3 win percentage, 4 win count, 5 extra column.
     */
    private int activePlayerSort = 3;
    /**
     * Game sort codes: 0 name, 1 plays, 2 detail column, 3 locations, 4 players.
     */
    private int activeGameSort = 1;

    /**
     * Subtracting this from an adapter position gives a 0-based list rank. With 5 headers,
     * position 5 is rank 0 and shows "1".
     */
    private int headerItemCount = 5;

    private TabLayout listSwitchTabLayout;
    private boolean deepstatsActive = false;

    private HashSet<String> playDates;
    private Date fromDate;
    /**
     * The h-index line is drawn under the row with this 0-based rank, and only when sorting by
     * plays.
     */
    private int hIndex;

    private boolean queueRunning = false;

    private CounterHashMap<Integer, Counter> playCountPerDate;
    private CounterHashMap<Integer, Counter> playCountPerMonth;
    private CounterHashMap<Integer, Counter> playCountPerYear;
    private List<Integer> playCountBarRef;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    private CounterHashMap<Long, Counter> playCountPerLocation;
    private CounterHashMap<Integer, Counter> playCountPerDayOfWeek;
    private CounterHashMap<Long, Counter> playCountPerPlayer;

    private boolean prefShowMeInPieCharts;

    private boolean useSmallScreenDisplay = false;

    /**
     * Non-null while a game group is selected. It switches the own-copy figure to group coverage
     * and blocks its detail dialog.
     */
    ArrayList<Long> filteredGroupGameIds = null;

    private boolean taggingActive;

    private boolean isSharing;

    public enum InsightsView {
        MONTH, YEAR, ALL, CUSTOM
    }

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
     * The two containers hold one pre-made bar and one label per possible column, 32 of each.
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

    int textColorBlack;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof InsightsGameHolder) { // Game item
            final InsightsGameHolder itemHolder = (InsightsGameHolder) holder;
            PlayCounts gameinfo = getCountsForGame(position);
            itemHolder.gameId = gameinfo.objectId;

            itemHolder.mGameName.setText(gameinfo.name==null? mActivity.getText(R.string.no_game) : gameinfo.name);

            itemHolder.mNr.setText(String.format("%1$d", position - headerItemCount + 1));

            // Reset on every bind because holders are recycled.
            itemHolder.mTimePlayedText.setVisibility(View.GONE);

            itemHolder.newIcon.setVisibility(View.INVISIBLE);

            // The h-index line only makes sense in play-count order, so it is hidden under any
            // other sort.
            itemHolder.hIndexLine.setVisibility(((position - headerItemCount == hIndex) && (activeGameSort == 1)) ? View.VISIBLE : View.GONE);

            int textColor = textColorBlack;
            boolean dark = AppUtils.inDarkMode(mActivity);

            // The background is reset before the level loop. A game below every threshold keeps
            // the default background.
            itemHolder.background.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.background));
            for(AchievementLevel level : achievementLevels) {
                if(gameinfo.playCount >= level.level) {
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

            BGSGameStats stats = statsForGames.get(itemHolder.gameId);
            // Until full stats load, the row shows the basic counts and "..." for players.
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
                    // Id 0 stands for plays without a game. It opens the plays list limited to
                    // those plays instead of a game overview.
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

                    FilterSettings tmpFilterSettings = new FilterSettings();

                    if(viewMode != InsightsView.ALL) {
                        tmpFilterSettings.setFilterFromDate(fromDate);

                        // toDate is treated as the first day after the period, so one day is
                        // subtracted to get an inclusive last day for the filter. For example, 1
                        // April becomes 31 March for a March period.
                        if (toDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(toDate);
                            cal.add(Calendar.DATE, -1);

                            tmpFilterSettings.setFilterToDate(cal.getTime());
                        }

                        tmpFilterSettings.setPeriodSelectionFilter(FilterDateFragment.TimePeriodSelection.kSpecialPeriod.ordinal());
                        tmpFilterSettings.setPeriodSelectionTitle(periodText);
                    }

                    // The copied settings are always marked active, so the period applies even
                    // when the user has no filter of their own.
                    tmpFilterSettings.setFilterActive(true);

                    // Only the user's player, location, player-count, new-to-me and tag filters
                    // are carried over. The dates always come from the current Insights period, or
                    // stay unset for ALL.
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

            // The legend is rebuilt on every bind. Clearing it first keeps rebinds from appending
            // duplicate rows.
            itemHolder.achievementLevelLegends.removeAllViews();

            boolean dark = AppUtils.inDarkMode(mActivity);

            for (AchievementLevel level : getVisibleLegendLevels()) {
                // Inflating with attach set to true returns the parent, not the new row, so the
                // new row is fetched as the last child.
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

            // Column option: below 0 is hidden, 0 is time, 1 to 4 are cost variants, 5 is days
            // played, 6 is rating.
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

            itemHolder.mGameNameHader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activeGameSort = 0;
                    sortGames();
                    // The whole list is refreshed because every rank number changes with the sort.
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

            int columnOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsPlayerDetailColumnOption", 0);

            // Without deep stats the header always shows win chance, whatever option is stored.
            if((!deepstatsActive) || (columnOption == 0)) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_win_chance_black);
            }
            else if(columnOption == 1) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_time_black);
            }
            else if(columnOption == 2) {
                itemHolder.mWinChanceHeader.setImageResource(R.drawable.small_date_black);
            }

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
            // This value is the player id for the row.
            Long gameId = getPlayerIdForPosition(position);
            itemHolder.playerId = gameId;

            if(useSmallScreenDisplay) {
                // On small screens the number column collapses to zero size and the rank is
                // prefixed to the name instead.
                itemHolder.mPlayerName.setText(String.format("%1$d", position-headerItemCount+1) + ". " + playerNames.get(gameId));
                itemHolder.mNr.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
                itemHolder.mNr.setText("");
            }
            else {
                itemHolder.mPlayerName.setText(playerNames.get(gameId));
                itemHolder.mNr.setText(String.format("%1$d", position-headerItemCount+1));
            }

            itemHolder.mPlayCountText.setText(String.format("%1$d", playerPlaysCount.get(gameId).getValue()));
            itemHolder.mMaxPlayCountText.setText(String.format("%1$d", summedPlayCount));
            itemHolder.mGameCountText.setText(String.format("%1$d", playerGameCount.get(gameId).getValue()));

            boolean newlyHidden = AppUtils.getSharedPreferenceBool(mActivity, "InsightsPlayerHideNewPlayersMark", false);

            // GONE frees the column when the user hides the marks. INVISIBLE keeps the column
            // aligned until the star is shown below.
            itemHolder.newIcon.setVisibility(newlyHidden ? View.GONE : View.INVISIBLE);
            itemHolder.hIndexLine.setVisibility((pIndex > 0) && (position - headerItemCount == pIndex) ? View.VISIBLE : View.GONE);

            int playCount = playerPlaysMinusIgnoredAndNoWinLoseCount.get(gameId).getValue();
            int winCount = playerWinCount.get(gameId).getValue();
            BigDecimal winChanceSum = playerWinChanceSum.get(gameId);

            // Win percentage and win chance divide by plays excluding ignored plays and plays
            // without win or lose, not by all plays. Three wins in 8 such plays gives 300 / 8 =
            // 37.5, which rounds to 38. Zero plays shows "-" and avoids a BigDecimal divide by
            // zero.
            int winPercentage = (playCount == 0) ? 0 : (new BigDecimal(winCount).multiply(new BigDecimal(100)).divide(new BigDecimal(playCount), 0, RoundingMode.HALF_UP).intValue());
            // winChanceSum adds up per-play chances in percent, so dividing by counted plays gives
            // the average expected win percentage. For example, eight plays at 25 each sum to 200,
            // and 200 / 8 = 25%.
            int winChance = (playCount == 0) ? 0 : (winChanceSum.divide(new BigDecimal(playCount), 0, RoundingMode.HALF_UP).intValue());

            itemHolder.mWinCountText.setText(String.format("%1$d", winCount));
            itemHolder.mWinPercentageText.setText((playCount==0)?"-":String.format("%1$d%%", winPercentage));

            // The container is reset to visible because a recycled holder may still be hidden from
            // option 3.
            itemHolder.mExtraColumnContainer.setVisibility(View.VISIBLE);

            // The new-player star only appears for a bounded period, when the player's first play
            // falls on or after fromDate. In ALL mode there is no start date to compare against.
            if((viewMode != InsightsView.ALL) && !newlyHidden) {
                Date firstplayDate = loader.getFirstPlayForPlayer(gameId);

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

                int originalMinutes = playerRecordedPlayTime.get(gameId).getValue();
                int newMinutes = playerEstTotalPlayTime.get(gameId).getValue();

                // The time is flagged as an estimate whenever the estimated total differs from the
                // recorded minutes.
                itemHolder.mExtraColumnText.setText(AppUtils.formatTotalTime(mActivity, newMinutes, !(originalMinutes == newMinutes), true));
            }
            else if(shownColumnOption == 2) {
                itemHolder.mWinChanceText.setVisibility(View.INVISIBLE);
                itemHolder.mExtraColumnText.setVisibility(View.VISIBLE);

                Integer daysPlayed = playerDaysPlayed.get(gameId);
                itemHolder.mExtraColumnText.setText(String.format("%1$d", (daysPlayed==null)? 0 : daysPlayed));
            }
            else if(shownColumnOption == 3) {
                itemHolder.mExtraColumnContainer.setVisibility(View.GONE);
            }

            // Actual win percentage is coloured against the expected chance: below is bad, above
            // is good, equal is neutral. With no counted plays both values are 0 and the colour
            // stays neutral.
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
            itemHolder.progressBar.setVisibility((gameLoadQueue.size() == 0) ? View.INVISIBLE : View.VISIBLE);
            itemHolder.periodSelectorLayout.setVisibility(mActivity.isGoingToDashboard()? View.GONE : View.VISIBLE);
            itemHolder.statsContentLayout.setVisibility(mActivity.isGoingToDashboard()? View.GONE : View.VISIBLE);

            final View.OnClickListener periodListener  = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(mActivity, itemHolder.timePeriodButton);
                    popup.getMenuInflater().inflate(R.menu.insights_period, popup.getMenu());
                    // An exclusive checkable group lets only the current period appear checked.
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

            if(taggingActive) {
                // The stored selection is one of "tag:<name>", "tagId:<id>", or a group name. A
                // group name is looked up as Collection, then Basis, then GameFilter, then
                // SavedFilter, and the first match wins. If nothing resolves, the raw string is
                // shown. The length checks require a non-empty suffix.
                String selectedGroupName = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");
                if (selectedGroupName.startsWith("tag:") && (selectedGroupName.length() > 4)) {
                    // Tags get a symbol prefix so they stand apart from groups.
                    selectedGroupName = "\ud83c\udff7 " + selectedGroupName.substring(4);
                } else if (selectedGroupName.startsWith("tagId:") && (selectedGroupName.length() > 6)) {
                    Tag tag = Tag.getInstance(mActivity, selectedGroupName.substring(6));
                    if (tag != null) {
                        selectedGroupName = "\ud83c\udff7 " + tag.getName();
                    }
                } else {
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

                itemHolder.gamesFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedCollection = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");

                        int[] viewLocation = new int[2];
                        v.getLocationInWindow(viewLocation);

                        final float scale = mActivity.getResources().getDisplayMetrics().density;

                        // The window y position is converted from pixels to dp by dividing by
                        // density. For example, 600 px at density 2.0 becomes 300.
                        int yOffset = (int) (viewLocation[1] / scale + v.getHeight());

                        CollectionDropdownContainer dropdownContainer = CollectionDropdownContainer.newInstance(selectedCollection, null, yOffset, 5, true, false);

                        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                        // Any open dialog fragment is removed first so only one dropdown exists.
                        // The pending transactions are executed so it shows immediately.
                        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        ft.addToBackStack("dialog");
                        dropdownContainer.show(ft, "dialog");

                        mActivity.getSupportFragmentManager().executePendingTransactions();
                    }
                });
            }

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

            // periodText is rebuilt only while this stats row binds. The game row click and the
            // own-copy dialog read the value it left.
            periodShortText = periodText = mActivity.getString(R.string.all_time);

            if (viewMode == InsightsView.CUSTOM) {
                periodShortText = filterSettings.getPeriodSelectionTitle();

                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

                // Missing custom dates default to today so the range text never formats a null
                // date.
                if(filterSettings.getFilterFromDate() == null) filterSettings.setFilterFromDate(new Date());
                if(filterSettings.getFilterToDate() == null) filterSettings.setFilterToDate(new Date());

                String dateRangeText;

                // A single-day range shows one date. Otherwise the short text puts the two dates
                // on separate lines.
                if(filterSettings.getFilterFromDate().equals(filterSettings.getFilterToDate())) {
                    dateRangeText = df.format(filterSettings.getFilterFromDate());
                    periodShortText = dateRangeText;
                }
                else {
                    dateRangeText = String.format("%1$s - %2$s", df.format(filterSettings.getFilterFromDate()), df.format(filterSettings.getFilterToDate()));
                    periodShortText = String.format("%1$s\n%2$s", df.format(filterSettings.getFilterFromDate()), df.format(filterSettings.getFilterToDate()));
                }

                periodText = String.format("%1$s (%2$s)", filterSettings.getPeriodSelectionTitle(), dateRangeText);
            } else if (viewMode == InsightsView.YEAR) {
                periodShortText = periodText = ""+selectedYear;
            } else if (viewMode == InsightsView.MONTH) {
                DateFormat df = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                periodShortText = periodText = df.format(fromDate);
            }

            itemHolder.dateLabel.setText(periodText);
            itemHolder.dateLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleTimeNavigation(0);
                }
            });

            // While the load queue runs, the totals show "..." instead of partial numbers.
            itemHolder.valuePlays.setText(queueRunning?"...":String.format("%1$d", summedPlayCount));

            itemHolder.valueGames.setText(String.format("%1$d", gamesCount));
            itemHolder.valueGamesMyCopy.setText(queueRunning?"...":String.format("%1$d",gamesPlayedOwnedCount));

            itemHolder.valueLocations.setText(queueRunning?"...":String.format("%1$d", locationCount));

            itemHolder.valueNew.setText(queueRunning?"...":String.format("%1$d", newGamesCount));
            itemHolder.labelNew.setTypeface(Typeface.create("android.graphics.Typeface", Typeface.NORMAL), (filterSettings.isFilterActive() && filterSettings.isNewToMeFilter())? Typeface.BOLD : Typeface.NORMAL);

            // Time played and days played are only computed with deep stats. Otherwise an ellipsis
            // is shown and a tap explains the feature.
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

            if(isSharing) {
                itemHolder.valueOwnedGamesPlayed.setVisibility(View.GONE);
                itemHolder.labelOwnedGamesPlayed.setVisibility(View.GONE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility(View.GONE);
            }
            else {
                itemHolder.valueOwnedGamesPlayed.setVisibility(View.VISIBLE);
                itemHolder.labelOwnedGamesPlayed.setVisibility(View.VISIBLE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility(View.VISIBLE);

                // Own-copy coverage is base games played from the user's own copy divided by base
                // games owned, in whole percent. For example, 37 of 120 gives 3700 / 120 = 30.83,
                // which rounds to 31%. With nothing owned it shows 0%.
                BigDecimal percentage = (totalBaseGamesOwned == 0) ? new BigDecimal(0) : (new BigDecimal(baseGamesPlayedOwnedCount).multiply(new BigDecimal(100))).divide(new BigDecimal(totalBaseGamesOwned), 0, RoundingMode.HALF_UP);
                itemHolder.valueOwnedGamesPlayed.setText(queueRunning?"...":String.format("%1$d%%", percentage.intValue()));

                final View.OnClickListener ownedListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a game group selected, the figure shows group coverage instead, so
                        // this breakdown is not shown.
                        if(filteredGroupGameIds != null) {
                            return;
                        }

                        FilterDefinition ownedFilter = new FilterDefinition();
                        FilterRuleCollection ownedCollection = new FilterRuleCollection();
                        ownedCollection.setStatusOwned(true);
                        ownedFilter.addCollectionRuleAnd(ownedCollection);

                        // The second figure uses every owned game, found with a fresh owned-status
                        // filter, not only base games. Both figures are given to two decimals.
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

                if (viewMode == InsightsView.ALL) {
                    itemHolder.labelOwnedGamesPlayed.setText(R.string.of_own_base_games_played);
                } else {
                    itemHolder.labelOwnedGamesPlayed.setText(R.string.of_own_base_games_played_this_period);
                }

                if (filteredGroupGameIds != null) {
                    // Group coverage is games played this period over games in the group. For
                    // example, 15 of 60 gives 25%. An empty group gives 0%.
                    BigDecimal percentageGroup = (filteredGroupGameIds.size() == 0) ? new BigDecimal(0) : (new BigDecimal(gamesCount).multiply(new BigDecimal(100))).divide(new BigDecimal(filteredGroupGameIds.size()), 0, RoundingMode.HALF_UP);
                    itemHolder.valueOwnedGamesPlayed.setText(queueRunning ? "..." : String.format("%1$d%%", percentageGroup.intValue()));

                    String name = AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");

                    // The label strips the tag prefix from the stored group name. An unknown tag
                    // id keeps the raw value.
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

            // On the stats card a left swipe steps the period forward and a right swipe steps it
            // back. List rows use the same gestures to switch tabs instead.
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
                // The step buttons are INVISIBLE rather than GONE for ALL and CUSTOM, which cannot
                // step, so the layout keeps its place.
                itemHolder.minButton.setVisibility(((viewMode == InsightsView.ALL) || (viewMode == InsightsView.CUSTOM)) ? View.INVISIBLE : View.VISIBLE);
                itemHolder.plusButton.setVisibility(((viewMode == InsightsView.ALL) || (viewMode == InsightsView.CUSTOM)) ? View.INVISIBLE : View.VISIBLE);

                itemHolder.ownBaseGamesPlayedInfoView.setVisibility((filteredGroupGameIds != null) ? View.GONE : View.VISIBLE);
                itemHolder.gamesFilterButton.setVisibility(taggingActive ? View.VISIBLE : View.GONE);
            }
        }
        else if (holder instanceof InsightsHistoryHolder) {
            final InsightsHistoryHolder itemHolder = (InsightsHistoryHolder) holder;

            // The graph is only redrawn once loading has finished. Until then the bars keep their
            // previous state.
            if(!isLoading()) {
                boolean showHeatmap = (!isSharing) && (deepstatsActive) && (viewMode != InsightsView.MONTH) && (!isLoading());

                CounterHashMap<Integer, Counter> graphData;
                int barCount;

                playCountBarRef = new ArrayList<>();

                List<String> displayStrings = null;
                boolean displayStringsAreYears = false;

                // Bar granularity follows the period. MONTH, or a CUSTOM range within one month,
                // shows one bar per day. ALL, or a CUSTOM range spanning several years, shows one
                // per year. Anything else shows 12 month bars.
                if ((viewMode == InsightsView.MONTH) ||
                        ((viewMode == InsightsView.CUSTOM) && (playCountPerMonth.size() <= 1))
                        ) {
                    graphData = playCountPerDate;

                    // Day 1 is set before the month arithmetic so a current date of the 31st
                    // cannot roll into the following month. Adding one month and going back one
                    // day lands on the last day of the selected month, so that day number is the
                    // bar count. For February 2024 this goes 1 Feb, then 1 Mar, then 29 Feb,
                    // giving 29 bars.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, selectedYear);
                    cal.set(Calendar.MONTH, selectedMonth);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    barCount = cal.get(Calendar.DAY_OF_MONTH);
                } else {
                    if ((viewMode == InsightsView.ALL) || (((viewMode == InsightsView.CUSTOM) && (playCountPerYear.size() > 1)))) {
                        graphData = playCountPerYear;

                        barCount = graphData.size();

                        // Years are sorted ascending so bars run chronologically. playCountBarRef
                        // maps each bar index back to its year.
                        List<Integer> yearList = playCountPerYear.getKeyList();

                        Collections.sort(yearList);

                        displayStrings = new ArrayList<>();
                        displayStringsAreYears = true;

                        for (Integer year : yearList) {
                            displayStrings.add("" + year);
                            playCountBarRef.add(year);
                        }
                    } else {
                        graphData = playCountPerMonth;
                        barCount = 12;

                        // Month labels use Locale.US. Day 1 is set before the month so a current
                        // date of the 31st cannot skip a short month.
                        SimpleDateFormat monthShort = new SimpleDateFormat("MMM", Locale.US);
                        Calendar cal = Calendar.getInstance();

                        displayStrings = new ArrayList<>();
                        for (int i = 1; i <= 12; i++) {
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            cal.set(Calendar.MONTH, i - 1);
                            String newLabel = monthShort.format(cal.getTime());

                            displayStrings.add(newLabel);
                            playCountBarRef.add(i);
                        }
                    }
                }

                final List<String> labels = displayStrings;
                final int columnCount = barCount;

                // The container records the x of every touch so a tap can be mapped to a bar of
                // equal width. At 600 px wide with 12 bars, a tap at x = 275 hits bar 5. A width
                // of 0 before layout is ignored. Returning true consumes the event.
                itemHolder.historyBarContainer.setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                    int x = 0;

                    @Override
                    public void onClick() {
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

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        x = (int) event.getX();
                        super.onTouch(v, event);

                        return true;
                    }
                });

                // The maximum is floored at 1 so an all-zero graph divides safely and draws
                // minimum bars.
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
                            // The current orientation is saved and passed along under
                            // ARG_ORIGINAL_ORIENTATION. Only on API level 26 is reverse landscape
                            // requested before launching.
                            savedOrientation = mActivity.getRequestedOrientation();

                            if (Build.VERSION.SDK_INT == 26) {
                                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }

                            Intent intent = new Intent(mActivity, PopupActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.HEATMAP);
                            bundle.putInt(HeatmapFragment.ARG_ORIGINAL_ORIENTATION, savedOrientation);

                            bundle.putSerializable(HeatmapFragment.ARG_HEATMAP_DATA, heatmapData);

                            // Year 0 is sent for ALL and CUSTOM. The heatmap button is never shown
                            // for MONTH, so in practice only YEAR passes a real year.
                            bundle.putInt(HeatmapFragment.ARG_SELECTED_YEAR, ((viewMode != InsightsView.ALL) && (viewMode != InsightsView.CUSTOM)) ? selectedYear : 0);

                            intent.putExtras(bundle);

                            // The adapter is registered in AppUtils before the heatmap activity
                            // starts.
                            AppUtils.setInsightsRecyclerViewAdapter(MyInsightsRecyclerViewAdapter.this);

                            mActivity.startActivity(intent);
                        }
                    });
                } else {
                    itemHolder.heatmapButton.setVisibility(View.GONE);
                }

                final float scale = Resources.getSystem().getDisplayMetrics().density;

                // An odd bar count is rounded up to even, for example 31 days to 32 columns. The
                // extra column stays INVISIBLE so it keeps its space.
                int columnsToDisplay = barCount + (barCount % 2);

                // Both history containers must hold 32 pre-made children. Unused ones are hidden
                // here rather than removed, so any count up to 32 works on a recycled holder.
                for (int barIndex = columnsToDisplay; barIndex < 32; barIndex++) {
                    itemHolder.historyBarContainer.getChildAt(barIndex).setVisibility(View.GONE);
                    itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.GONE);
                }

                for (int barIndex = 0; barIndex < Math.min(columnsToDisplay, 32); barIndex++) {
                    View bar = itemHolder.historyBarContainer.getChildAt(barIndex);

                    if (barIndex >= barCount) {
                        bar.setVisibility(View.INVISIBLE);
                    } else {
                        bar.setVisibility(View.VISIBLE);

                        final int index = barIndex;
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

                        // Year bars look up their year through playCountBarRef. Day and month bars
                        // use a 1-based key, so bar 0 reads key 1.
                        int graphBarIndex = displayStringsAreYears ? playCountBarRef.get(barIndex) : barIndex + 1;
                        Counter count = graphData.get(graphBarIndex);

                        // Bar height runs from 2 to 65 dp with integer division. Five plays
                        // against a maximum of 20 gives 2 + 63 * 5 / 20 = 17.
                        int newValue = 2 + 63 * count.getValue() / maxValue;

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();

                        int oldTopMargin = params.topMargin;
                        float oldAlpha = bar.getAlpha();

                        // Margin and alpha animate from the values the bar already has, so a
                        // rebind morphs the previous graph into the new one. With 5 of 20 plays
                        // the target alpha is 5 / 25 + 0.2 = 0.4.
                        float yDif = (int) ((63 - newValue) * scale) - oldTopMargin;
                        // alpha runs from 0.2 for no plays up to 1.0 for the highest bar
                        float aDif = (count.getValue() / (maxValue / 0.8f)) + 0.2f - oldAlpha;

                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                                params.setMargins(0, oldTopMargin + (int) (yDif * interpolatedTime), (int) (3 * scale), 0);
                                bar.setLayoutParams(params);

                                bar.setAlpha(oldAlpha + (float) (aDif * interpolatedTime));
                            }
                        };

                        a.setDuration(500);
                        bar.startAnimation(a);
                    }

                    // With more than 12 bars only even-indexed labels are kept, and they are
                    // left-aligned. Without labels, days are numbered from 1.
                    if ((barCount > 12) && (barIndex % 2 == 1)) {
                        itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.GONE);
                    } else if (barIndex >= barCount) {
                        itemHolder.historyLabelContainer.getChildAt(barIndex).setVisibility(View.INVISIBLE);
                    } else {
                        TextView text = (TextView) itemHolder.historyLabelContainer.getChildAt(barIndex);

                        text.setVisibility(View.VISIBLE);

                        text.setGravity(barCount > 12 ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);

                        text.setText(labels == null ? "" + (barIndex + 1) : (labels.size() <= barIndex ? "" : labels.get(barIndex)));
                    }
                }
            }
        }
        else if (holder instanceof InsightsChartHolder) {
            final InsightsChartHolder itemHolder = (InsightsChartHolder) holder;

            itemHolder.playersPieLabel.setText(prefShowMeInPieCharts ? mActivity.getString(R.string.players_header) : mActivity.getString(R.string.played_with_header));

            // Players are taken in descending play-count order, and ids without a Player are
            // skipped.
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<BigDecimal> values = new ArrayList<>();

            int maxValue = 0;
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

            itemHolder.piePlayedWith.setVisibility(View.INVISIBLE);

            if(!isSharing) {
                final Integer maxPlayerPlayCount = maxValue;
                // The bar chart is drawn after the next layout pass so its container has a size.
                // The listener removes itself so the chart is drawn only once per bind. Nothing is
                // drawn while sharing.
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
                labelsLoc.add(Location.getInstance(mActivity, locationId).getName());

                valuesLoc.add(new BigDecimal(playCountPerLocation.get(locationId).getValue()));
            }

            // These location legend defaults apply until the pie has been measured.
            int maxEntriesLoc = 14;
            int minChartWidthLoc = 80;

            int locationsPieWidth = itemHolder.pieLocations.getWidth();
            if (locationsPieWidth > 0) {
                int freeSpace = locationsPieWidth - itemHolder.pieLocations.getHeight() - 20;

                int maxColumns = (labelsLoc.size() / 5);
                // Columns are the free width divided by 270, capped at one column per five labels,
                // and never fewer than 2. For a 1000 by 400 pie, free space is 580, giving 2
                // columns of 290 and up to 9 entries 280 wide.
                int columnCount = Math.max(Math.min(freeSpace / 270, maxColumns), 2);

                int widthPerColumn = freeSpace / columnCount;

                maxEntriesLoc = (columnCount * 5) - 1;
                minChartWidthLoc = widthPerColumn - 10;
            }

            itemHolder.pieLocations.setLabels(labelsLoc);
            itemHolder.pieLocations.setValues(valuesLoc);
            itemHolder.pieLocations.setBaseColor(Color.argb(255, 80, 155, 255));
            itemHolder.pieLocations.setSortBySize(true);
            itemHolder.pieLocations.setMaxLabels(maxEntriesLoc);
            itemHolder.pieLocations.setMaxLabelWidth(minChartWidthLoc);
            itemHolder.pieLocations.setDrawPercentages(true);
            itemHolder.pieLocations.setTitle(mActivity.getString(R.string.locations));

            // getShortWeekdays returns eight entries: index 0 is unused and 1 to 7 follow the
            // Calendar constants from Sunday to Saturday. The list is rotated to start at the
            // locale's first weekday. With firstDoW 2 the labels run Monday to Saturday, then
            // Sunday.
            List<String> labelsDoW = Arrays.asList(new DateFormatSymbols().getShortWeekdays());
            ArrayList<String> namesDoW = new ArrayList<>();
            int firstDoW = Calendar.getInstance().getFirstDayOfWeek();
            namesDoW.addAll(labelsDoW.subList(firstDoW, 8));
            namesDoW.addAll(labelsDoW.subList(1, firstDoW));

            itemHolder.pieDaysOfWeek.setLabels(namesDoW);
            ArrayList<BigDecimal> valuesDoW = new ArrayList<>();

            // The day-of-week values must come out in Sunday-first order, seven entries. Moving
            // the head to the tail firstDoW - 1 times then matches the label rotation above. A
            // missing counter counts as zero so the positions stay aligned.
            for (Counter v : playCountPerDayOfWeek.getValues()) {
                if (v == null) {
                    valuesDoW.add(new BigDecimal(0));
                } else {
                    valuesDoW.add(new BigDecimal(v.getValue()));
                }
            }

            // set correct order
            for (int i = 1; i < firstDoW; i++) {
                valuesDoW.add(valuesDoW.remove(0));
            }

            itemHolder.pieDaysOfWeek.setValues(valuesDoW);
            itemHolder.pieDaysOfWeek.setBaseColor(Color.argb(255, 35, 210, 121));
            itemHolder.pieDaysOfWeek.setDrawLegendInPie(true);
            itemHolder.pieDaysOfWeek.setTitle(mActivity.getString(R.string.days_of_week));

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

            // The tab layout is kept so code outside this bind can switch tabs.
            listSwitchTabLayout = itemHolder.tabLayout;

            // The tab is only selected when it differs from activeList, so a correct tab produces
            // no selection event.
            if(itemHolder.tabLayout.getSelectedTabPosition() != activeList) {
                itemHolder.tabLayout.getTabAt(activeList).select();
            }

            itemHolder.tabLayout.getTabAt(0).setText(String.format(mActivity.getString(R.string.tab_n_games),gamesCount));

            if(namedPlayerCount == 0) {
                itemHolder.tabLayout.getTabAt(1).setText(mActivity.getString(R.string.players));
            }
            else {
                itemHolder.tabLayout.getTabAt(1).setText(String.format(mActivity.getString(R.string.tab_n_players), namedPlayerCount));
            }

            // Old listeners are cleared first so rebinding does not stack duplicate handlers on
            // the same tab layout.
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

            itemHolder.sharingListHeader.setVisibility(isSharing ? View.VISIBLE : View.GONE);
            // While sharing, the tabs and buttons are INVISIBLE and this header names the visible
            // list in their place.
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
                    // activeList 0 opens the game column menu and 1 opens the player column menu.
                    // The option numbers match the ones read during bind.
                    if(activeList == 0) {
                        int currentOption = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

                        PopupMenu popup = new PopupMenu(mActivity, itemHolder.contextButton);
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
                                if (item.getItemId() == R.id.menu_edit_achievement_levels) {
                                    displayAchievementLevels();
                                } else {
                                    // newOption starts from the current option, so an unmatched
                                    // item leaves the setting unchanged.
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
                                        // Hiding the detail column while sorted on it falls back
                                        // to sorting by plays.
                                        if (activeGameSort == 2) {
                                            activeGameSort = 1;
                                        }
                                        newOption = -1;
                                    }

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
                                    // The hide option stays in the menu for its checked state but
                                    // is never shown.
                                    item.setVisible(false);
                                }
                            }
                        }

                        boolean newlyHidden = AppUtils.getSharedPreferenceBool(mActivity, "InsightsPlayerHideNewPlayersMark", false);

                        final MenuItem starToggleItem = popup.getMenu().findItem(R.id.menu_mark_new_players);
                        if (starToggleItem != null) {
                            starToggleItem.setChecked(!newlyHidden);
                            // The star icon is placed in the title as an HTML image resolved by
                            // AppUtils.ImageGetter.
                            starToggleItem.setTitle(Html.fromHtml(String.format(mActivity.getString(R.string.mark_new_players_with_star), "&nbsp;<img src=\"icon_star_player\">"),
                                    new AppUtils.ImageGetter(mActivity, 20), null));
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                int newOption = currentOption;

                                if (item.getItemId() == R.id.menu_mark_new_players) {
                                    // Toggling the star mark only flips the preference. Players
                                    // are re-sorted only when the column option changes, and the
                                    // list refreshes in both cases.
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

                                    sortPlayers();
                                }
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
}
