package nl.pelnotia.boardgamestats.adapters;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.AchievementLevelsFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.AchievementLevel;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String[] articles;
    private final InsightsActivity mActivity;

    private Long mePlayerId;

    private ArrayList<Long> sortedPlayerIds;
    private ArrayList<PlayCounts> sortedGames;

    public enum InsightsView {MONTH, YEAR, ALL, CUSTOM}

    private InsightsView viewMode;
    private int selectedYear;
    private int selectedMonth;
    private Integer savedOrientation;
    private boolean useSmallScreenDisplay = false;

    private TabLayout listSwitchTabLayout;

    int textColorBlack;
    int colorBlack;

    private int activeList = 0;
    /**
     * Defaults match the preference defaults read in the constructor.
     */
    private int activePlayerSort = 3;
    private int activeGameSort = 1;

    private boolean taggingActive;
    private boolean prefShowMeInPieCharts;
    private boolean prefShowAnonymousPlayers;
    private boolean deepstatsActive = false;

    private int summedPlayCount;
    private int recordedMinutes;
    private HashMap<Integer, Integer> countPerLevel = new HashMap<Integer, Integer>();
    private List<AchievementLevel> achievementLevels = new ArrayList<AchievementLevel>();

    private DataLoader loader;

    private FilterSettings filterSettings;

    private NumberFormat costNumberFormat = NumberFormat.getNumberInstance();
    private DecimalFormat ratingFormatter;


    public MyInsightsRecyclerViewAdapter(InsightsActivity activity, DataLoader initialLoader,
                                         FilterSettings filterSettings, boolean resetAll) {

        mActivity = activity;
        loader = initialLoader;

        useSmallScreenDisplay = AppUtils.getDetailScreenWidth(mActivity, false) <= 320;

        textColorBlack = ContextCompat.getColor(activity, R.color.textColorBlack);
        colorBlack = ContextCompat.getColor(activity, R.color.colorBlack);

        taggingActive = AppUtils.hasTagging(activity);

        if (filterSettings != null) {
            MyFilterDateRecyclerViewAdapter.updateFilterSettingsDates(filterSettings);
        }
        this.filterSettings = filterSettings;

        deepstatsActive = AppUtils.hasDeepStats(mActivity);

        Player mePlayer = Player.getMeInstance(mActivity);
        if (mePlayer != null) {
            mePlayerId = mePlayer.getId();
        }

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based (January is 0), so the stored month selection uses the same
        // base.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        selectedMonth = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsMonthSelection", month);
        selectedYear = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsYearSelection", year);
        String viewModeName = AppUtils.getSharedPreferenceString(mActivity, "prefInsightsView", InsightsView.YEAR.name());
        // valueOf throws if the stored name matches no InsightsView constant.
        viewMode = InsightsView.valueOf(viewModeName);

        prefShowMeInPieCharts = AppUtils.getSharedPreferenceBool(mActivity, "PieChartShowMe", false);
        prefShowAnonymousPlayers = AppUtils.getSharedPreferenceBool(mActivity, "PieChartShowAnonymous", false);

        activeList = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActiveList", 0);
        activePlayerSort = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActivePlayerSort", 3);
        activeGameSort = AppUtils.getSharedPreferenceInt(mActivity, "prefInsightsActiveGameSort", 1);
        articles = AppUtils.articlesForSorting(activity);

        achievementLevels = AchievementLevelsFragment.loadAchievementLevels(mActivity, false);
        // Sorted ascending by level.
        Collections.sort(achievementLevels, (AchievementLevel a1, AchievementLevel a2) -> ((Integer)a1.level).compareTo((Integer)a2.level));

        // A pending load request overrides the saved view mode with YEAR.
        boolean loadRequested = AppUtils.getSharedPreferenceBool(mActivity, "InsightsLoading", false);
        if (loadRequested) {
            viewMode = InsightsView.YEAR;
        }

        // Only CUSTOM view keeps explicit from/to dates. Other modes start with them cleared.
        if (viewMode != InsightsView.CUSTOM && filterSettings != null) {
            filterSettings.setFilterFromDate(null);
            filterSettings.setFilterToDate(null);
        }

        if (resetAll) {
            selectedYear = 2025;
            viewMode = InsightsView.YEAR;
            if (filterSettings != null) {
                filterSettings.setFilterActive(false);
            }
            AppUtils.setSharedPreferenceString(mActivity,"SelectedGameGroupNameForInsights", "All Games");
            activeGameSort = 1;
        }

        // Costs always show two decimals, for example 12.5 -> "12.50" with locale separators.
        costNumberFormat.setMinimumFractionDigits(2);
        costNumberFormat.setMaximumFractionDigits(2);

        ratingFormatter = new DecimalFormat("#.#");
        // Ratings always show one decimal, for example 7 -> "7.0" and 7.46 -> "7.5".
        ratingFormatter.setMinimumFractionDigits(1);
        ratingFormatter.setMaximumFractionDigits(1);

        int columnPref = AppUtils.getSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", -10);
        // -10 marks a column option that was never stored. The old hidden-time flag is converted
        // only in that case, so an explicit choice is never overwritten.
        if (columnPref == -10 && AppUtils.getSharedPreferenceBool(mActivity, "InsightsGameTimeColumnHidden", false)) {
            // one-time conversion of older preferences to new setting
            AppUtils.setSharedPreferenceInt(mActivity, "InsightsGameDetailColumnOption", -1);
        }

        setFromToDate();

        loadGames();

    }


    /**
     * Tab 0 is the games list. This does nothing until the tab layout has been set.
     */
    private void activateGamesTab() {
        if (listSwitchTabLayout != null) {
            listSwitchTabLayout.getTabAt(0).select();
        }
    }


    /**
     * Tab 1 is the players list.
     */
    private void activatePlayersTab() {
        if (listSwitchTabLayout != null) {
            listSwitchTabLayout.getTabAt(1).select();
        }
    }


    private void displayAchievementLevels() {
        Intent intent = new Intent(mActivity, PopupActivity.class);
        Bundle b = new Bundle();

        b.putSerializable("fragmentToView", MainActivity.FragmentToView.ACHIEVEMENT_LEVELS);

        intent.putExtras(b);

        mActivity.startActivity(intent);
    }


    private PlayCounts getCountsForGame(int position) {
        return sortedGames.get(position- headerItemCount);
    }
    /**
     * The first five adapter positions are header rows. List positions are shifted by this count,
     * and a position below it gives a negative index, which ArrayList.get rejects.
     */
    private int headerItemCount = 5;

    private Long getPlayerIdForPosition(int position) {
        return sortedPlayerIds.get(position - headerItemCount);
    }


    // return sorted copy of the achievement levels, keeping at most one empty level at the top end
    private List<AchievementLevel> getVisibleLegendLevels() {
        // Sorted copy by level, so reordering it never changes achievementLevels. An empty list
        // gives an empty result.
        List<AchievementLevel> visibleLevels = new ArrayList<AchievementLevel>(achievementLevels);
        Collections.sort(visibleLevels, Comparator.comparingInt(a -> a.level));
        // Ends as the lowest level of the trailing run of empty levels, or -1 if the highest level
        // has plays. A missing count counts as empty. Example: counts 1->5, 2->0, 3->2, 4->0, 5->0
        // give 4, so levels 1 to 4 are kept.
        int maxNonEmptyLevel = -1;
        for (AchievementLevel level : visibleLevels) {
            Integer count = countPerLevel.get(level.level);
            if (count == null || count == 0) {
                if (maxNonEmptyLevel == -1) {
                    maxNonEmptyLevel = level.level;
                }
            } else {
                // A non-empty level ends any empty run seen so far, so only empty levels above the
                // last non-empty one matter.
                maxNonEmptyLevel = -1;
            }
        }
        // The highest level has plays, so every level is kept.
        if (maxNonEmptyLevel == -1) {
            return visibleLevels;
        }
        // If every level is empty, only the lowest level remains.
        List<AchievementLevel> filtered = new ArrayList<AchievementLevel>();
        for (AchievementLevel level : visibleLevels) {
            if (level.level <= maxNonEmptyLevel) {
                filtered.add(level);
            }
        }
        return filtered;
    }


}
