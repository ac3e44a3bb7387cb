/*
 * Builds its content in code: a ScrollView around a vertical LinearLayout, which showFilters
 * clears and refills on each onResume. Each editable row opens a selector or the tag filter screen
 * with this fragment as the target. The results come back through onActivityResult, which writes
 * them into the shared FilterSettings and marks it active and updated. The next onResume then
 * redraws the rows from the changed settings.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

/**
 * The whole filter of the plays list on one screen: players, period, locations, player counts and
 * play tags, each opening its selector, followed by the fixed selections the list was opened with.
 * It works on the plays list's own filter settings, so the list shows the changes when it returns.
 */
public class FilterFragment extends NavFragment {

    /**
     * Shared with the caller and never null after makePlaysInstance, because a missing one is
     * replaced by a new FilterSettings.
     */
    private FilterSettings filterSettings;
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBoards;
    private SelectableSet selectedBaseGames;
    private String selectedRole;
    private Tag selectedTag;
    /**
     * Only its length is used, shown as a count next to the filtered plays label.
     */
    private long[] fixedPlayIdList;
    /**
     * Set in onCreateView and null before that, a case showFilters checks for.
     */
    private LinearLayout filterList;

    /**
     * Android needs a public no-argument constructor to recreate fragments; an instance made this
     * way has no filter settings, and showFilters then draws nothing.
     */
    public FilterFragment() {
    }

    /**
     * The filter settings are shared with the plays list, not copied.
     */
    public static FilterFragment makePlaysInstance(FilterSettings filterSettings, SelectableSet selectedExpansions,
                                                   SelectableSet selectedBoards, SelectableSet selectedBaseGames,
                                                   String selectedRole, Tag selectedTag, long[] fixedPlayIdList) {
        FilterFragment fragment = new FilterFragment();
        // A null argument gives a fresh FilterSettings that the caller does not hold.
        fragment.filterSettings = filterSettings == null ? new FilterSettings() : filterSettings;
        fragment.selectedExpansions = selectedExpansions;
        fragment.selectedBoards = selectedBoards;
        fragment.selectedBaseGames = selectedBaseGames;
        fragment.selectedRole = selectedRole;
        fragment.selectedTag = selectedTag;
        fragment.fixedPlayIdList = fixedPlayIdList;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        filterList = new LinearLayout(getActivity());
        filterList.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; on a screen with density 2.0 the padding is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        filterList.setPadding(padding, padding, padding, padding);
        scrollView.addView(filterList);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getText(R.string.filtered_plays));
        // Redrawing on every resume is what shows the changes made in a selector screen after
        // coming back.
        showFilters();
    }

    private void showFilters() {
        if (filterList == null || filterSettings == null) return;
        // All rows are removed first, so repeated calls do not stack duplicate rows.
        filterList.removeAllViews();

        // With players selected: and plus exact gives the exact icon, and alone gives the all
        // icon, exact alone gives the only icon, and neither keeps the plain icon. With no players
        // selected, the plain icon is used whatever the flags are.
        int playersIcon = R.drawable.small_players_black;
        if (filterSettings.getFilteredPlayerIds().size() > 0) {
            if (filterSettings.isAndPlayerFilter()) {
                playersIcon = filterSettings.isExactPlayerFilter() ? R.drawable.small_players_exact_black : R.drawable.small_players_all_black;
            } else if (filterSettings.isExactPlayerFilter()) {
                playersIcon = R.drawable.small_players_only_black;
            }
        }
        // The selector gets a new list copied from the player ids, so the settings change only
        // when a result comes back in onActivityResult.
        AppUtils.addFilterToBar(getActivity(), filterList, playersIcon,
                AppUtils.filterName(getActivity(), filterSettings.getFilteredPlayerIds(), R.string.anybody, Player.class),
                true, filterSettings.getFilteredPlayerIds().size() > 0, true)
                .setOnClickListener(v -> AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PLAYERS, null, null,
                        new ArrayList<>(filterSettings.getFilteredPlayerIds()), filterSettings, true, true, false));

        // The period row counts as active only for a non-null, positive period selection; a null
        // title shows the anytime text.
        AppUtils.addFilterToBar(getActivity(), filterList, R.drawable.small_date_black,
                filterSettings.getPeriodSelectionTitle() == null ? getString(R.string.anytime) : filterSettings.getPeriodSelectionTitle(),
                true, filterSettings.getPeriodSelectionFilter() != null && filterSettings.getPeriodSelectionFilter() > 0, true)
                .setOnClickListener(v -> AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PERIODS, null, null,
                        null, filterSettings, true, true, false));

        AppUtils.addFilterToBar(getActivity(), filterList, R.drawable.small_locations_black,
                AppUtils.filterName(getActivity(), filterSettings.getFilteredLocationIds(), R.string.anywhere, Location.class),
                true, filterSettings.getFilteredLocationIds().size() > 0, true)
                .setOnClickListener(v -> AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.LOCATIONS, null, null,
                        new ArrayList<>(filterSettings.getFilteredLocationIds()), filterSettings, true, true, false));

        // Player counts are joined with one suffix, for example counts 2 and 3 give "2, 3p".
        StringBuilder playerCounts = new StringBuilder();
        for (Integer playerCount : filterSettings.getFilteredPlayerCounts()) {
            if (playerCounts.length() > 0) playerCounts.append(", ");
            playerCounts.append(playerCount);
        }
        // An empty list of counts shows the any-player-count text instead.
        AppUtils.addFilterToBar(getActivity(), filterList, R.drawable.small_playercount_black,
                playerCounts.length() == 0 ? getString(R.string.any_player_count) : playerCounts + "p",
                true, playerCounts.length() > 0, true)
                .setOnClickListener(v -> AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PLAYER_COUNTS, null, null,
                        null, filterSettings, true, true, false));

        // The tag row appears only when tagging is enabled.
        if (AppUtils.hasTagging(getActivity())) {
            int tagCount = 0;
            Pair<List<List<Long>>, List<List<Long>>> tagIds = filterSettings.getPositiveNegativeTagIdsList();
            if (tagIds != null) {
                // Only one list of groups is counted: the positive groups when there are any,
                // otherwise the negative ones. Example: positive groups [[1,2],[3]] give a count
                // of 3, and the negative groups are then ignored.
                List<List<Long>> groups = tagIds.first != null && !tagIds.first.isEmpty() ? tagIds.first : tagIds.second;
                if (groups != null) {
                    for (List<Long> group : groups) tagCount += group.size();
                }
            }
            // The label is the count, prefixed with ≠ when a negative tag filter exists, for
            // example "≠2"; with no tags the label is empty and the and-icon is shown.
            AppUtils.addFilterToBar(getActivity(), filterList,
                    tagCount == 0 || filterSettings.hasAndTagFilter() ? R.drawable.small_tags_and_black : R.drawable.small_tag_black,
                    tagCount == 0 ? "" : (filterSettings.hasNegativeTagFilter() ? "\u2260" : "") + tagCount,
                    true, tagCount > 0, true)
                    .setOnClickListener(v -> {
                        // A new FilterDefinition is filled from the current tag ids, so the tag
                        // screen opens with the present selection; with no tag filter it opens
                        // empty.
                        FilterDefinition tagFilter = new FilterDefinition();
                        if (filterSettings.hasTagFilter()) {
                            tagFilter.setTagRulesAnd(FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()));
                        }
                        GamesFragment.displayTagFilter(getActivity(), this, tagFilter, "Play");
                    });
        }

        // The selections the list was opened with are shown, but are set where they were chosen.
        if (selectedTag != null) {
            // These rows get no click listener, unlike the editable rows above.
            AppUtils.addFilterToBar(getActivity(), filterList, R.drawable.small_tag_black, selectedTag.getName(), true, true, false);
        }
        if (selectedRole != null) {
            AppUtils.addFilterToBar(getActivity(), filterList, 0, selectedRole, true, true, false);
        }
        // Board, expansion and base game rows appear only when their set is non-null and its
        // filter is active; the five strings are the texts handed to getSelectionDescription.
        if (selectedBoards != null && selectedBoards.isFilterActive()) {
            AppUtils.addFilterToBar(getActivity(), filterList, 0, selectedBoards.getSelectionDescription(getString(R.string.all_boards_variants),
                    getString(R.string.n_boards_variants), getString(R.string.n_board_variant_sets), getString(R.string.n_board_variant_sets),
                    getString(R.string.no_board_variant_set)), true, true, false);
        }
        if (selectedExpansions != null && selectedExpansions.isFilterActive()) {
            AppUtils.addFilterToBar(getActivity(), filterList, 0, selectedExpansions.getSelectionDescription(getString(R.string.any_expansion),
                    getString(R.string.n_expansions), getString(R.string.n_expansion_set), getString(R.string.n_expansion_sets),
                    getString(R.string.no_expansions)), true, true, false);
        }
        if (selectedBaseGames != null && selectedBaseGames.isFilterActive()) {
            // For base games the same text fills several slots, and the all-base-games text is
            // passed both first and last.
            AppUtils.addFilterToBar(getActivity(), filterList, 0, selectedBaseGames.getSelectionDescription(getString(R.string.all_base_games),
                    getString(R.string.n_base_games), getString(R.string.n_base_games), getString(R.string.n_base_games),
                    getString(R.string.all_base_games)), true, true, false);
        }
        // Example: three fixed play ids show the filtered plays label followed by " (3)".
        if (fixedPlayIdList != null && fixedPlayIdList.length > 0) {
            AppUtils.addFilterToBar(getActivity(), filterList, 0, getString(R.string.filtered_plays) + " (" + fixedPlayIdList.length + ")", true, true, false);
        }
    }

    /**
     * Request code ACTIVITY_RESULT_FILTER: a selector hands back changed filter settings, whose parts are copied into
     * the shared settings. Request code ACTIVITY_RESULT_TAG_SELECTOR: the chosen play tags.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.ACTIVITY_RESULT_FILTER) {
            // Null data or a missing extra leaves the settings untouched.
            FilterSettings fs = data == null ? null : (FilterSettings) data.getSerializableExtra("filterSettings");
            if (fs != null) {
                // Fields are copied one by one into the shared object, because replacing this
                // field would leave the plays list's object unchanged. Tag ids are not among the
                // copied fields, so this result leaves tag choices as they are.
                filterSettings.setFilteredPlayerIds(fs.getFilteredPlayerIds());
                filterSettings.setAndPlayerFilter(fs.isAndPlayerFilter());
                filterSettings.setExactPlayerFilter(fs.isExactPlayerFilter());
                filterSettings.setFilteredLocationIds(fs.getFilteredLocationIds());
                filterSettings.setFilteredPlayerCounts(fs.getFilteredPlayerCounts());
                filterSettings.setFilterFromDate(fs.getFilterFromDate());
                filterSettings.setFilterToDate(fs.getFilterToDate());
                filterSettings.setPeriodSelectionFilter(fs.getPeriodSelectionFilter());
                filterSettings.setPeriodSelectionTitle(fs.getPeriodSelectionTitle());
                // Active and updated are set even when the selection was cleared to nothing.
                filterSettings.setFilterActive(true);
                filterSettings.setUpdated(true);
            }
        } else if (requestCode == MainActivity.ACTIVITY_RESULT_TAG_SELECTOR) {
            if (data != null) {
                // The tag selector result becomes and-rules, and those rules become the positive
                // and negative id lists stored on the settings.
                filterSettings.setPositiveNegativeTagIdsList(FilterRuleTag.getPositiveNegativeTagIdList(
                        GamesFragment.processTagSelectorActivityResult(getActivity(), null, data).getTagRulesAnd()));
                filterSettings.setFilterActive(true);
                filterSettings.setUpdated(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
