package nl.pelnotia.boardgamestats.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.IAPActivity;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.SharedKeyList;
import nl.pelnotia.boardgamestats.statistics.StatsHashMap;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

public class MyInsightsRecyclerViewAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    public interface InsightsBrowserCallback {
        void started();
        void progress(int totalGames, int queueCount);
        void done(int totalGames, HeatmapFragment.HeatmapData heatmapData);
    }

    public enum InsightsView {
        MONTH,
        YEAR,
        ALL,
        CUSTOM
    }

    private FilterSettings filterSettings;
    private InsightsView viewMode;
    private int selectedYear;
    private int selectedMonth;


    private final InsightsActivity mActivity;
    private DataLoader loader;
    private ArrayList<PlayCounts> sortedGames;
    private ArrayList<PlayCounts> gameLoadQueue;
    private HashMap<Long, BGSGameStats> statsForGames;

    private Date fromDate;
    private Date endDateInclusive;
    private Date toDate;

    private List<Integer> playCountBarRef;

    private int newGamesCount;
    private int playMinutes;
    private int recordedMinutes;
    private int playerCount;
    private int locationCount;
    private int namedPlayerCount;
    private int npcPlayerCount;
    private int anonymousPlayerCount;

    private HashSet<Long> namedPlayerIds;
    private HashSet<Long> npcPlayerIds;
    private int totalBaseGamesOwned;
    private HashSet<String> playDates;
    private Long mePlayerId;

    private CounterHashMap<Long, Counter> playCountPerLocation;
    private CounterHashMap<Long, Counter> playCountPerPlayer;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    private CounterHashMap<Integer, Counter> playCountPerYear;
    private CounterHashMap<Integer, Counter> playCountPerMonth;
    private CounterHashMap<Integer, Counter> playCountPerDate;
    private CounterHashMap<Long, Counter> playerGameCount;
    private CounterHashMap<Long, Counter> playerPlaysCount;
    private CounterHashMap<Long, Counter> playerPlaysMinusIgnoredAndNoWinLoseCount;
    private CounterHashMap<Long, Counter> playerWinCount;
    private StatsHashMap<Long, BigDecimal> playerWinChanceSum;
    private StatsHashMap<Long, BigDecimal> playerWinPercentage;
    private CounterHashMap<Long, Counter> playerEstTotalPlayTime;
    private CounterHashMap<Long, Counter> playerRecordedPlayTime;
    private CounterHashMap<Integer, Counter> playCountPerDayOfWeek;
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    private StatsHashMap<Long, Integer> playerDaysPlayed;
    private StatsHashMap<Long, String> playerNames;
    private HeatmapFragment.HeatmapData heatmapData;

    private int gamesPlayedOwnedCount;
    private int baseGamesPlayedOwnedCount;
    private int activeGameSort = 1;
    private HashSet<Long> playedGameIds = new HashSet<>();

    private ArrayList<Long> sortedPlayerIds;
    private ArrayList<Integer> playerCounts = null;
    private int pIndex;
    private int summedPlayCount;

    private InsightsBrowserCallback insightsBrowserCallback;
    private boolean taggingActive;
    private boolean deepstatsActive = false;
    private boolean showingTimeFilter;
    private boolean restartQueue = false;
    private boolean queueRunning = false;

    /**
     * Bar ids above 12 are years and ids 1 to 12 are months. Month ids are stored one lower
     * because selectedMonth follows Calendar.MONTH, so bar id 3 gives selectedMonth 2, which is
     * March.
     */
    private void handleTapOnBarIndex(int index) {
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

    ArrayList<Long> filteredGroupGameIds;

    private void loadGames() {
        // Only one load may run while handleQueue's queue is running. A second call just sets
        // restartQueue and returns, so the current counters are left untouched.
        if(queueRunning) {
            restartQueue = true;
            return;
        }

        AppUtils.setSharedPreferenceBool(mActivity, "InsightsLoading", true);

        filteredGroupGameIds = null;

        if(insightsBrowserCallback != null) {
            insightsBrowserCallback.started();
        }

        statsForGames = new HashMap<>();
        gameLoadQueue = new ArrayList<>();
        playDates = new HashSet<>();

        sortedGames = loader.getPlayCountsPerGame(
                viewMode == InsightsView.ALL ? null : fromDate,
                viewMode == InsightsView.ALL ? null : endDateInclusive,
                activeGameSort == 0 ? AppUtils.SortOption.ALPHABETICAL : AppUtils.SortOption.MOST_PLAYS,
                filterSettings,
                mePlayerId
        );

        // Previously played amounts are merged only in the ALL view, and only when no filter other
        // than the period is set, because they have no play dates to filter on.
        if(viewMode == InsightsView.ALL && (!filterSettings.isFilterActive() || !filterSettings.isFilterSetOtherThanPeriodSelection())) {
            List<Game> gamesWithPreviouslyPlayedAmount = loader.getBaseGamesWithPreviouslyPlayedAmount();
            if(!gamesWithPreviouslyPlayedAmount.isEmpty()){

                ArrayList<Long> gameIdsWithAmount = new ArrayList<>();
                // This is a nested scan, so its cost grows with the number of listed games times
                // the number of games that have an amount. Only the first matching game is used
                // for each entry.
                for(PlayCounts gamePlays : sortedGames) {
                    for (Game game : gamesWithPreviouslyPlayedAmount) {
                        if(gamePlays.objectId.equals(game.getId())) {
                            gameIdsWithAmount.add(gamePlays.objectId);
                            Integer previouslyPlayedAmount = game.getPreviouslyPlayedAmount();
                            // Amounts are added only when they are above zero. A null amount adds
                            // nothing here.
                            if(previouslyPlayedAmount != null && previouslyPlayedAmount > 0) {
                                gamePlays.playCount += previouslyPlayedAmount;
                            }
                            break;
                        }
                    }
                }

                // Games with an amount but no logged plays in sortedGames get their own entry. A
                // null or negative amount becomes 0.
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

                // The list is sorted again because the counts changed and new entries were
                // appended at the end.
                sortGames();
            }
        }

        // The group filter applies only while tagging is active. It runs after the merge above, so
        // merged entries are filtered as well.
        String selectedGroupName = !taggingActive ? null : AppUtils.getSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", "All Games");
        if(selectedGroupName != null && !selectedGroupName.equals("All Games")) {
            Group selectedGroup = null;
            Tag tag = null;

            if(selectedGroupName.startsWith("tag:") || selectedGroupName.startsWith("tagId:")) {

                String tagName = "";
                // A "tag:" prefix looks the tag up by name in "Personal", and a "tagId:" prefix
                // looks it up by id. The length checks skip an empty suffix, and no group is built
                // in that case.
                if(selectedGroupName.startsWith("tag:") && selectedGroupName.length() > 4) {
                    tagName = selectedGroupName.substring(4);
                    tag = loader.getTag(tagName, "Personal");
                } else if(selectedGroupName.startsWith("tagId:") && selectedGroupName.length() > 6) {
                    tag = Tag.getInstance(mActivity, selectedGroupName.substring(6));
                    if(tag != null) {
                        tagName = tag.getName();
                    }
                }

                if(tag != null) {
                    FilterDefinition definition = new FilterDefinition();
                    FilterRuleTag tagRule = new FilterRuleTag();
                    tagRule.getPositiveTags().add(tag);
                    definition.getTagRulesAnd().add(tagRule);
                    // This builds a group on the fly that keeps only games carrying this one tag.
                    selectedGroup = Group.createGroup(mActivity, tagName, "TagFilter", false, true, 0, definition, false);
                }
            }

            if(selectedGroup == null) {
                // This falls back to a name match and skips "TagFilter" groups, so only a stored
                // group is taken.
                List<Group> groups = loader.getGroupsWithNameLike(selectedGroupName);
                for(Group group : groups) {
                    if (!"TagFilter".equals(group.getType())) {
                        selectedGroup = group;
                        break;
                    }
                }
            }

            // filteredGroupGameIds was set to null at the start of this load, so the ids are
            // always rebuilt here when a group was found.
            if(selectedGroup != null && filteredGroupGameIds == null) {
                FilterDefinition definition = selectedGroup.getFilterDefinition(mActivity);
                List<Game> filtered= loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, definition);

                filteredGroupGameIds = new ArrayList<>();
                for(Game game : filtered) {
                    filteredGroupGameIds.add(game.getId());
                }
            }

            // sortedGames keeps its earlier order. Entries whose game is not in the group are
            // dropped.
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

        playerCounts = loader.getPlayerCounts(
                viewMode == InsightsView.ALL ? null : fromDate,
                viewMode == InsightsView.ALL ? null : endDateInclusive);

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
        playedGameIds.clear();

        playCountPerLocation = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerPlayer = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerPlayerCount = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerYear = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerMonth = new CounterHashMap<>(new SharedKeyList<>());
        playCountPerDate = new CounterHashMap<>(new SharedKeyList<>());

        // All per-player maps are built on one shared SharedKeyList instance. Each period map gets
        // its own instance.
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

        heatmapData = new HeatmapFragment.HeatmapData();

        FilterDefinition baseGameDef = new FilterDefinition();
        FilterRuleCollection baseGameRule = new FilterRuleCollection();
        baseGameRule.setStatusOwned(true);
        baseGameDef.addCollectionRuleAnd(baseGameRule);
        baseGameDef.setGameType(1);
        // The owned base game total uses no period or group filter.
        totalBaseGamesOwned = loader.getFilteredGames(AppUtils.SortOption.ALPHABETICAL, false, baseGameDef).size();

        // Init and gather counts.
        SharedKeyList<Integer> dayOfWeekKeys = new SharedKeyList<>();
        sortedPlayerIds = new ArrayList<>();
        // Days are preloaded in Calendar order, Sunday (1) through Saturday (7).
        dayOfWeekKeys.add(Calendar.SUNDAY);
        dayOfWeekKeys.add(Calendar.MONDAY);
        dayOfWeekKeys.add(Calendar.TUESDAY);
        dayOfWeekKeys.add(Calendar.WEDNESDAY);
        dayOfWeekKeys.add(Calendar.THURSDAY);
        dayOfWeekKeys.add(Calendar.FRIDAY);
        dayOfWeekKeys.add(Calendar.SATURDAY);
        playCountPerDayOfWeek = new CounterHashMap<>(dayOfWeekKeys);

        // sortedGames must be final before it is queued, because the queue is filled from this
        // list.
        gameLoadQueue.addAll(sortedGames);
        handleQueue();

        // The list is refreshed right away, even before the stats from the queue are complete.
        notifyDataSetChanged();
    }

    private void setGameDetails(InsightsGameHolder holder, BGSGameStats gameStats) {

        final int playCount = gameStats.getBasePlayCount();

        int detailViewMode = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0);

        // A play count of zero is shown as "-" rather than 0.
        holder.mPlayCountText.setText(playCount == 0 ? "-" : String.format("%1$d", playCount));
        holder.mLocationCountText.setText(String.format("%1$d", gameStats.getLocationCount()));
        holder.mPlayerCountText.setText(String.format("%1$d", gameStats.getNamedPlayerCount() + gameStats.getAnonymousPlayerCount()));
        // The new icon is hidden in the ALL view, since every game would count as new there.
        holder.newIcon.setVisibility(viewMode == InsightsView.ALL || !gameStats.isNewForMe() ? View.INVISIBLE : View.VISIBLE);

        // A negative column option hides the column. Options 0 to 6 are time, four cost kinds,
        // days played and rating. Above 6, the column stays visible and its text is left as it
        // was.
        if(deepstatsActive && detailViewMode >= 0) {
            holder.mTimePlayedText.setVisibility(View.VISIBLE);
            if(detailViewMode == 0) {
                int durationRecorded = gameStats.getTotalDurationMin();
                int durationEstimated = gameStats.getEstimatedTotalDurationMin();
                // The time is marked as estimated whenever recorded and estimated minutes differ.
                holder.mTimePlayedText.setText(AppUtils.formatTotalTime(
                        mActivity,
                        durationEstimated,
                        durationRecorded != durationEstimated,
                        true));
            } else if(detailViewMode < 5) {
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
                int daysPlayed = gameStats.getPlayDates().size();
                holder.mTimePlayedText.setText( String.format("%1$d", daysPlayed));
            } else if(detailViewMode == 6) {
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
     * pIndex is the largest n where the n-th player has at least n counted plays. This holds only
     * if sortedPlayerIds is ordered by these counts, highest first, and every id has an entry. For
     * example, counts 5, 4, 2, 1 give pIndex 2.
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

    private void setViewMode(InsightsView mode) {
        // CUSTOM only opens the period selector. viewMode is unchanged and no load starts here.
        if(mode == InsightsView.CUSTOM) {
            showingTimeFilter = true;
            AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
        } else {
            // The custom dates are cleared so that month, year and all views ignore any earlier
            // custom period.
            filterSettings.setFilterFromDate(null);
            filterSettings.setFilterToDate(null);
            viewMode = mode;
            AppUtils.setSharedPreferenceString(mActivity, "prefInsightsView", mode.name());
            setFromToDate();
            loadGames();
        }
    }

    private void setFromToDate() {
        // toDate is exclusive and lies one day after endDateInclusive. A missing end date means
        // today, and fromDate may stay null.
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
            Calendar cal = Calendar.getInstance();
            // The time of day is fixed at 10:00. Only dates matter in this range.
            cal.set(Calendar.HOUR_OF_DAY, 10);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // For MONTH with selectedMonth 1, fromDate is the first of February, toDate is the
            // first of March, and endDateInclusive is the last day of February. For YEAR, the
            // range runs from the first of January to the first of January of the next year, and
            // endDateInclusive is the last day of December.
            cal.set(Calendar.YEAR, selectedYear);
            cal.set(Calendar.MONTH, viewMode == InsightsView.MONTH ? selectedMonth : 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);

            fromDate = cal.getTime();

            cal.add(viewMode == InsightsView.MONTH ? Calendar.MONTH : Calendar.YEAR, 1);
            toDate = cal.getTime();

            cal.add(Calendar.DATE, -1);
            endDateInclusive = cal.getTime();
        }
    }

    private void popupDeepstatsInfo() {
        // This opens the purchase screen as a popup on the power expansion page.
        Intent iap = new Intent(mActivity, IAPActivity.class);
        Bundle bun = new Bundle();
        bun.putSerializable("fragmentToView", MainActivity.FragmentToView.POWER_EXPANSION);
        bun.putBoolean("isIapPopup", true);
        iap.putExtras(bun);
        mActivity.startActivity(iap);
    }

    /**
     * Costs are formatted using the device's default locale.
     */
    private NumberFormat costNumberFormat = NumberFormat.getNumberInstance();
    private DecimalFormat ratingFormatter;
}
