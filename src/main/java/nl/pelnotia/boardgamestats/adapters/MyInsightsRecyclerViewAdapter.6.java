package nl.pelnotia.boardgamestats.adapters;

import android.os.Build;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.fragments.CollectionDropdownFragment;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final InsightsActivity mActivity;
    private int selectedYear, selectedMonth;
    private boolean queueRunning;
    private ArrayList<Integer> playerCounts;
    private ArrayList<Long> sortedPlayerIds;
    private HashMap<Long, BGSGameStats> statsForGames;
    private ArrayList<PlayCounts> sortedGames;
    private int gamesCount, playCount, newGamesCount, playerCount, locationCount, namedPlayerCount, summedPlayCount, playMinutes;
    private String periodShortText;
    private int activeList = 0, activeGameSort = 1, headerItemCount = 5, hIndex;
    private InsightsView viewMode;
    private HashSet<String> playDates;
    private List<AchievementLevel> achievementLevels = new ArrayList<>();
    private HashMap<Integer, Integer> countPerLevel = new HashMap<>();
    private FilterSettings filterSettings;
    private HeatmapFragment.HeatmapData heatmapData;
    private boolean showingTimeFilter;
    private CounterHashMap<Integer, Counter> playCountPerYear, playCountPerMonth, playCountPerDate;
    private Integer savedOrientation = null;

    public enum InsightsView {
        MONTH,
        YEAR,
        ALL,
        CUSTOM
    }

    public ArrayList<Integer> getPlayerCounts() {
        return playerCounts;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        // Row layout: 0 is the top header, 1 to headerItemCount-1 are further headers, then one
        // row per game or player, then one footer row. With headerItemCount 5 and 3 games, rows 5
        // to 7 are games and row 8 is the footer.
        int count = activeList == 0 ? sortedGames.size() : sortedPlayerIds.size();
        // The footer is checked before the header positions, so an empty list still puts the
        // footer directly after the headers.
        if (position == count + headerItemCount) {
            return 4;
        } else if (position == headerItemCount - 2) {
            return 5;
        } else if (position == headerItemCount - 1) {
            if (activeList == 0) {
                return 2;
            } else if (activeList == 1) {
                return 6;
            }
        } else if (position == 1) {
            return 9;
        } else if (position == headerItemCount - 3) {
            return 1;
        } else if (activeList == 0 && position < sortedGames.size() + headerItemCount) {
            return 3;
        } else if (activeList == 1 && position < sortedPlayerIds.size() + headerItemCount) {
            return 7;
        }
        return 4;
    }

    @Override
    public int getItemCount() {
        // While the dashboard is being opened, only the top header row is shown.
        if (mActivity.isGoingToDashboard()) {
            return 1;
        } else {
            return activeList == 0 ? sortedGames.size() + headerItemCount + 1 : sortedPlayerIds.size() + headerItemCount + 1;
        }
    }

    private void updatePlayCountsAndHindex() {
        hIndex = 0;
        countPerLevel.clear();
        playCount = 0;
        gamesCount = sortedGames.size();
        Collections.sort(sortedGames, new Comparator<PlayCounts>() {
            @Override
            public int compare(PlayCounts o1, PlayCounts o2) {
                return Integer.compare(o2.playCount, o1.playCount);
            }
        });
        for (int i = 0; i < gamesCount; i++) {
            PlayCounts playCount = sortedGames.get(i);
            // The local playCount hides the field, so the field must be named through this.
            this.playCount += playCount.playCount;
            // Each game counts toward only the first level in achievementLevels that it reaches,
            // so the list order decides which level gets it.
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
            // The list is sorted by descending play count, so if the (i+1)th game has more than i
            // plays, then i+1 games each have at least i+1 plays. For plays 5,3,2,1 the h-index
            // ends at 2.
            if (playCount.playCount > i) {
                hIndex = i + 1;
            }
        }
    }

    public void checkTimeShifted() {
        // Only on API 26 is a saved orientation restored, and it is then cleared so it is restored
        // just once.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (savedOrientation != null) {
                mActivity.setRequestedOrientation(savedOrientation);
                savedOrientation = null;
            }
        }
        if (viewMode == InsightsView.CUSTOM) {
            Date currentFromDate = filterSettings.getFilterFromDate(), currentToDate = filterSettings.getFilterToDate();
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            // Games reload only when recomputing the custom dates actually moved them.
            if (!currentFromDate.equals(filterSettings.getFilterFromDate()) || !currentToDate.equals(filterSettings.getFilterToDate())) {
                setFromToDate();
                loadGames();
            }
        }
    }

    public void configurationChanged() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The refresh runs 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 100);
    }

    public void filterReturnedUnchanged() {
        if (viewMode != InsightsView.CUSTOM && showingTimeFilter) {
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
            setFilterSettings(filterSettings);
        }
    }

    public boolean getDashboardBarIsMonths() {
        // True for YEAR, and for CUSTOM when the range covers more than one month but at most one
        // year.
        return viewMode != InsightsView.MONTH && ((viewMode != InsightsView.CUSTOM) || (playCountPerMonth.size() > 1))
                && viewMode != InsightsView.ALL && ((viewMode != InsightsView.CUSTOM) || (playCountPerYear.size() <= 1));
    }

    /**
     * Returns bar values and then labels. Labels stay empty for MONTH (days 1..n) and YEAR (months
     * 1..12), where position gives the label.
     */
    public Integer[][] getDashboardBarValuesAndLabels() {
        List<Integer> elements = new ArrayList<>(), time = new ArrayList<>();
        if (viewMode == InsightsView.MONTH) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Setting day 1 before adding a month keeps a day like the 31st from rolling into the
            // month after. One month on, minus one day, gives the last day, e.g. 29 for February
            // 2024.
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            int days = calendar.get(Calendar.DAY_OF_MONTH);
            for (int i = 1; i <= days; ++i) {
                elements.add(playCountPerDate.get(i).getValue());
            }
        } else if (viewMode == InsightsView.CUSTOM && playCountPerMonth.size() <= 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(filterSettings.getFilterFromDate());

            // The loop stops before reaching the to-date, one bar per day.
            while (calendar.getTime().before(filterSettings.getFilterToDate())) {
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Heatmap months are indexed by the zero-based Calendar.MONTH, and days by day of
                // month minus one.
                HeatmapFragment.HeatmapMonth heatmap = heatmapData.months.size() <= month ? null : heatmapData.months.get(month);
                HeatmapFragment.HeatmapDay date = heatmap == null || heatmap.days.size() <= day ? null : heatmap.days.get(day - 1);
                elements.add(date == null ? 0 : date.playCount);
                time.add(day);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (viewMode == InsightsView.ALL || ((viewMode == InsightsView.CUSTOM) && (playCountPerYear.size() > 1))) {
            List<Integer> years = playCountPerYear.getKeyList();
            Collections.sort(years);
            for (Integer year : years) {
                elements.add(playCountPerYear.get(year).getValue());
                time.add(year);
            }
        } else {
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

    public String getDashboardSort() {
        if (activeGameSort == 1) {
            return "plays";
        } else if (activeGameSort == 2) {
            // "playTime" applies only when the detail column option is 0; any other sort gives an
            // empty string.
            if (AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", 0) == 0) {
                return "playTime";
            }
        }
        return "";
    }

    public Integer[] getDashboardStats() {
        // The caller depends on this order of values.
        List<Integer> elements = new ArrayList<>();
        elements.add(summedPlayCount);
        elements.add(hIndex);
        elements.add(gamesCount);
        elements.add(newGamesCount);
        elements.add(playerCount);
        elements.add(locationCount);
        // Minutes round half up to hours: 90 gives 2, 89 gives 1.
        int hours = playMinutes / 60;
        elements.add(playMinutes % 60 >= 30 ? ++hours : hours);
        elements.add(playDates.size());
        elements.add(namedPlayerCount);
        return elements.toArray(new Integer[0]);
    }

    public void handleTimeNavigation(int direction) {
        if (direction != 0) {
            if (viewMode == InsightsView.MONTH) {
                // direction is a one-step move. The month stays in Calendar's 0..11 range, and the
                // year changes when it wraps.
                selectedMonth += direction;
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
            // direction 0 jumps to the current month and year, opens the period selector for
            // CUSTOM, and does nothing for ALL or when already on the current period.
            if (viewMode == InsightsView.ALL) {
                return;
            } else if (viewMode == InsightsView.CUSTOM) {
                showingTimeFilter = true;
                AppUtils.showSelector(mActivity, null, AppUtils.SelectorType.PERIODS, null, null, null, filterSettings, true, true, false);
                return;
            }
            Calendar calendar = Calendar.getInstance();
            if (selectedMonth != calendar.get(Calendar.MONTH) || selectedYear != calendar.get(Calendar.YEAR)) {
                selectedMonth = calendar.get(Calendar.MONTH);
                selectedYear = calendar.get(Calendar.YEAR);
            } else {
                return;
            }
        }
        // The selection is saved before the reload, so it is kept for later.
        AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsYearSelection", selectedYear);
        AppUtils.setSharedPreferenceInt(mActivity, "prefInsightsMonthSelection", selectedMonth);
        setFromToDate();
        loadGames();
    }

    public void groupFilterChanged(CollectionDropdownFragment.CollectionDropDownItem item) {
        String selectedGroup = item.getName(), groupName = selectedGroup;
        if (item instanceof Tag) {
            // A tag is stored by its UUID with a "tagId:" prefix. A group is stored by its data
            // name, and any other item by its display name.
            groupName = "tagId:" + ((Tag) item).getUuid();
        }
        if (item instanceof Group) {
            groupName = ((Group) item).getDataName();
        }
        AppUtils.setSharedPreferenceString(mActivity, "SelectedGameGroupNameForInsights", groupName);
        loadGames();
    }

    public List<PlayCounts> getSortedGames() {
        return sortedGames;
    }

    public HashMap<Long, BGSGameStats> getStatsForGames() {
        return statsForGames;
    }

    public boolean isLoading() {
        return queueRunning;
    }
}
