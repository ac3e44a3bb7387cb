package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;

/**
 * Shows the game list for the selected group. It also holds the simple filters (collection, age,
 * play count) that are kept in sync with the advanced FilterDefinition in activeFilter.
 */
public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {
    private Group selectedGroup = null;
    private boolean isSelectForScoreSheet = false;
    private ArrayList<Game> games = new ArrayList<>();
    private FilterHandler filterHandler;
    private boolean turnOnExpansions;
    private FilterDefinition activeFilter;
    private boolean isLoading;

    public interface FilterHandler {
        FilterDefinition handle(String name, ArrayList<String> selectedValues, FilterSettings filterSettings);
    }

    /**
     * Copies every per-list view and sort setting from one suffix to another. Missing source
     * values are written to the target as their defaults, for example show expansions true and
     * sort ALPHABETICAL.
     */
    private void copyViewAndSortSettings(String from, String to) {
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListShowExpansions-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListShowExpansions-"+from, true));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListUseLargeCells-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListUseLargeCells-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListUseGridView-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListUseGridView-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListHideGameType-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListHideGameType-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListHideCollectionStatus-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListHideCollectionStatus-"+from, false));
        // Grid
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHideName-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHideName-"+from, true));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHidePlayCount-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHidePlayCount-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridHideContextualInfo-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridHideContextualInfo-"+from, false));
        AppUtils.setSharedPreferenceBool(getActivity(), "gamesListGridCollectionStatus-"+to, AppUtils.getSharedPreferenceBool(getActivity(), "gamesListGridCollectionStatus-"+from, false));
        // Sort
        AppUtils.setSharedPreferenceString(getActivity(), getSortKeyForName(to), AppUtils.getSharedPreferenceString(getActivity(), getSortKeyForName(from), AppUtils.SortOption.ALPHABETICAL.name()));
        AppUtils.setSharedPreferenceBool(getActivity(), getSortKeyForName(to)+"-rev", AppUtils.getSharedPreferenceBool(getActivity(), getSortKeyForName(from)+"-rev", false));
        // Flex View
        AppUtils.setSharedPreferenceString(getActivity(), "gamesFlexibleListViewSettings-"+to, AppUtils.getSharedPreferenceString(getActivity(), "gamesFlexibleListViewSettings-"+from, null));
    }

    interface GameDeletionResultHandler {
        void deletionDone();
        void deletionPartlyDone();
        void cancelled();
    }

    private void deleteGamesButtonAction(ImageButton view, ArrayList<DataClass> checkedItems) {
        // Every checked item is cast to Game, so this list must only contain games.
        if (checkedItems.size() == 0) return;
        List<Game> games = new ArrayList<>();
        for (DataClass item : checkedItems){
            games.add((Game)item);
        }

        checkGamesToDelete(games, new GameDeletionResultHandler() {
            @Override
            public void deletionDone() {
                // Reloads the list after a full or partial deletion. Cancelling leaves it as it
                // is.
                onResume();
            }

            @Override
            public void deletionPartlyDone() {
                onResume();
            }

            @Override
            public void cancelled() {

            }
        });
    }

    public static void displayAdvancedFilter(Activity context, Fragment fragment, FilterDefinition definition) {
        // A null definition is sent as an empty one, so the popup always receives JSON.
        if (definition == null) definition = new FilterDefinition();
        Intent viewFilterIntent = new Intent(context, PopupActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.ADVANCED_FILTER);
        bundle.putString("filterDefinition", definition.jsonValue());
        bundle.putBoolean("isFilterPopup",true);
        viewFilterIntent.putExtras(bundle);
        // When a fragment is given, it starts the popup so that request code 14 comes back to the
        // fragment rather than the activity.
        if (fragment != null) {
            fragment.startActivityForResult(viewFilterIntent, 14);
        } else {
            context.startActivityForResult(viewFilterIntent, 14);
        }
    }

    private static FilterHandler displayCollectionFilter(Activity context, Fragment fragment, FilterDefinition advancedFilterDefinition, String activeCollectionFilterText) {
        String filterTitle = context.getString(R.string.collection_status_title);

        ArrayList<String> allOptions = CollectionStatus.getCollectionStatusNames(context);
        ArrayList<Integer> collectionOptionImages = CollectionStatus.getCollectionImageIds(context);
        ArrayList<String> wishlistOptions = CollectionStatus.getWishlistStatusNames(context);
        ArrayList<Integer> wishOptionImages = CollectionStatus.getWishlistImageIds(context);

        FilterRuleCollection activeRule = getActiveSimpleCollectionFilter(advancedFilterDefinition);
        ArrayList<String> selectedOptions = activeRule != null ? activeRule.getSelectedItemsList(context, allOptions, wishlistOptions) : null;

        FilterHandler collectionFilterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                // Works on the captured definition itself, so the caller's object is modified as
                // well as returned.
                FilterDefinition savedValue = advancedFilterDefinition;
                if (!filterTitle.equals(filterName)) return savedValue;

                if (savedValue == null) {
                    savedValue = new FilterDefinition();
                }
                // The simple collection filter can only express one rule. Any advanced multi-rule
                // AND set is discarded and replaced by a single non-negated rule.
                if (savedValue.getCollectionRulesAnd().size() > 1) {
                    savedValue.getCollectionRulesAnd().clear();
                }
                if (savedValue.getCollectionRulesAnd().isEmpty()) {
                    savedValue.getCollectionRulesAnd().add(new FilterRuleCollection());
                }
                FilterRuleCollection rule = savedValue.getCollectionRulesAnd().get(0);
                rule.updatedWithSelectedItemsList(selectedValues, allOptions, wishlistOptions);
                rule.setNegation(false);

                return savedValue;
            }
        };
        AppUtils.showFilter(context, fragment, filterTitle, allOptions, collectionOptionImages,
                allOptions.get(2),
                wishlistOptions, wishOptionImages, selectedOptions,
                activeCollectionFilterText, true, false, 0, true, false);
        return collectionFilterHandler;
    }

    private FilterHandler displayMinAgeFilter(){
        String filterTitle = getString(R.string.suitable_from_age);

        ArrayList<String> allOptions = new ArrayList<>();
        List<Integer> minAgeValues = Arrays.asList(2,3,4,5,6,8,10,12,14,16,18,21);
        for (Integer minAgeValue : minAgeValues){ allOptions.add(String.format(getString(R.string.n_and_up), minAgeValue));}

        ArrayList<String> selectedStringOptions = null;
        if (activeFilter != null && activeFilter.getAgeRule() != null) {
            Integer minAge = activeFilter.getAgeRule().minAge();
            selectedStringOptions = new ArrayList<>();
            // An age rule is only shown as selected when its value is exactly one of the listed
            // ages. Other values leave nothing checked.
            for (int i = 0; i < minAgeValues.size(); i++){
                if (minAgeValues.get(i).equals(minAge)){
                    selectedStringOptions.add(allOptions.get(i));
                }
            }
        }

        // Stored in the field as well as returned, so the fragment can route the dialog result to
        // it.
        filterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                if (!filterTitle.equals(filterName)) return activeFilter;
                if (selectedValues.size() != 0) {
                    int minAge = 100;
                    // Only the first selected option in list order counts, which is the lowest
                    // age. If no label matches, minAge stays 100.
                    for (int i = 0; i < allOptions.size(); i++){
                        if (selectedValues.contains(allOptions.get(i))){
                            minAge = minAgeValues.get(i);
                            break;
                        }
                    }
                    if (activeFilter == null) {
                        activeFilter = new FilterDefinition();
                    }
                    if (activeFilter.getAgeRule() == null) {
                        activeFilter.setAgeRule(new FilterRuleAge());
                    }
                    // An empty selection removes only the age rule and keeps the rest of the
                    // definition.
                    activeFilter.getAgeRule().setMinAge(minAge);
                } else if (activeFilter != null) {
                    activeFilter.setAgeRule(null);
                }
                return activeFilter;
            }
        };
        AppUtils.showFilter(getActivity(), GamesFragment.this, filterTitle, allOptions, null,
                selectedStringOptions, getString(R.string.any_age), false, false, 0, true, false);
        return filterHandler;
    }

    private static FilterHandler displayPlayCountFilter(Activity context, Fragment fragment, FilterDefinition advancedFilterDefinition) {
        String filterTitle = context.getString(R.string.play_count_title);

        ArrayList<String> allOptions = new ArrayList<>();
        /** These variables define start and end values of each option, i.e. "not played" means values [0,0],
         and "played 1 to 4 times" means values [1,4]. */
        List<Integer> minimumValues = Arrays.asList(0, 1, 1, 5, 10, 25, 50, 100, 200, 500, 1000, 2000);
        // The two lists must stay the same length and index-aligned with allOptions. 100000 is the
        // open upper bound that the handler and the reverse mapping both compare against.
        List<Integer> maximumValues = Arrays.asList(0, 100000, 4, 9, 24, 49, 99, 199, 499, 999, 1999, 100000);

        allOptions.add(context.getString(R.string.not_played));
        allOptions.add(context.getString(R.string.played_at_least_once));
        // Starts at 2 and stops before the last entry. Indexes 0, 1 and the last one get their own
        // labels.
        for (int i = 2; i < minimumValues.size() - 1; i++) {
            allOptions.add(String.format(context.getString(R.string.played_x_to_y_times), minimumValues.get(i), maximumValues.get(i)));
        }
        int lastIndex = minimumValues.size() - 1;
        allOptions.add(String.format(context.getString(R.string.played_n_times_or_more), minimumValues.get(lastIndex)));

        ArrayList<String> selectedOptions = null;
        if (advancedFilterDefinition != null && advancedFilterDefinition.getPlayRulesAnd() != null && advancedFilterDefinition.getPlayRulesAnd().size() > 0) {
            // Find out if the rule is a simple one that can be translated to Never Played / Played At Least Once.
            if (advancedFilterDefinition.getPlayRulesAnd().size() == 1 && advancedFilterDefinition.getPlayRulesAnd().get(0).getRuleType() == 0) {
                selectedOptions = new ArrayList<>();
                selectedOptions.add(allOptions.get(1)); // "PLAYED_AT_LEAST_ONCE"
            } else if (advancedFilterDefinition.getPlayRulesAnd().size() == 1 && advancedFilterDefinition.getPlayRulesAnd().get(0).getRuleType() == 1) {
                selectedOptions = new ArrayList<>();
                selectedOptions.add(allOptions.get(0)); // "NEVER_PLAYED"
            } else {
                // See if it is a simple rule
                FilterRulePlay minimumRule = null, maximumRule = null;
                for (FilterRulePlay rule : advancedFilterDefinition.getPlayRulesAnd()) {
                    if (rule.isSimplePlayCountRule()) {
                        if (rule.getRuleType() == 2) minimumRule = rule;
                        else if (rule.getRuleType() == 3) maximumRule = rule;
                    }
                }
                if (minimumRule != null && maximumRule != null) {
                    // Translate the rules to a play count range
                    selectedOptions = new ArrayList<>();
                    int minimumCount = minimumRule.getCountPlays();
                    int maximumCount = maximumRule.getCountPlays();

                    if (minimumCount == 1 && maximumCount == 100000) {
                        selectedOptions.add(allOptions.get(1)); // "PLAYED_AT_LEAST_ONCE"
                    } else {
                        // Find the values that match the range
                        for (int i = 2; i < allOptions.size(); i++) {
                            if (minimumValues.get(i) >= minimumCount && maximumValues.get(i) <= maximumCount) {
                                selectedOptions.add(allOptions.get(i));
                            }
                        }
                        // A range starting at 0 also checks "not played". If it reaches 1 or more,
                        // "played at least once" is checked too, so a saved [0,4] shows three
                        // options.
                        if (minimumCount == 0) {
                            selectedOptions.add(allOptions.get(0)); // "NEVER_PLAYED"
                            if (maximumCount >= 1) selectedOptions.add(allOptions.get(1));
                        }
                    }
                }
            }
        }

        final List<Integer> playCountsMin = minimumValues;
        final List<Integer> playCountsMax = maximumValues;
        final ArrayList<String> playCounts = allOptions;
        FilterHandler playCountFilterHandler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String filterName, ArrayList<String> selectedValues, FilterSettings filterSettings) {
                // savedValue is the same object the caller passed in, so its rule list is changed
                // in place before it is returned.
                FilterDefinition savedValue = advancedFilterDefinition;
                // The filter title identifies which dialog produced the result. Any other title
                // returns the definition untouched, so each handler can be offered every result.
                if (!filterTitle.equals(filterName)) return savedValue;

                // An empty selection removes all play rules. If no definition existed, null is
                // returned.
                if (selectedValues.size() == 0) {
                    if (savedValue != null) {
                        savedValue.getPlayRulesAnd().clear();
                    }
                    return savedValue;
                }

                // Several selected options are merged into one span, from the lowest minimum to
                // the highest maximum, so gaps are filled. For example, "1 to 4" plus "10 to 24"
                // gives [1,24], which also matches 5 to 9 plays.
                int minCount = 100000; int maxCount = 0;
                for (int i = 0; i < playCounts.size(); i++) {
                    if (selectedValues.contains(playCounts.get(i))) {
                        minCount = Math.min(minCount, playCountsMin.get(i));
                        maxCount = Math.max(maxCount, playCountsMax.get(i));
                    }
                }

                if (savedValue == null) {
                    savedValue = new FilterDefinition();
                }
                if (savedValue.getPlayRulesAnd() == null) {
                    savedValue.setPlayRulesAnd(new ArrayList<FilterRulePlay>());
                }
                savedValue.getPlayRulesAnd().clear();

                // Only "not played" alone gives [0,0]. Any mix whose span is [1,100000] becomes
                // the single at-least-once rule, such as "1 to 4" plus the last option. A mix that
                // includes "not played" and anything else becomes a [0,max] pair of rules.
                if (minCount == 0 && maxCount == 0) {
                    // Translate to (most easily readable) Never Played rule
                    FilterRulePlay rulePlay = (new FilterRulePlay()).ruleType(1);
                    savedValue.getPlayRulesAnd().add(rulePlay);
                } else if (minCount == 1 && maxCount == 100000) {
                    // Translate to Played At Least Once rule
                    FilterRulePlay rulePlay = (new FilterRulePlay()).ruleType(0);
                    savedValue.getPlayRulesAnd().add(rulePlay);
                } else {
                    FilterRulePlay minRule = (new FilterRulePlay()).ruleType(2).countPlays(minCount);
                    FilterRulePlay maxRule = (new FilterRulePlay()).ruleType(3).countPlays(maxCount);
                    savedValue.getPlayRulesAnd().add(minRule);
                    savedValue.getPlayRulesAnd().add(maxRule);
                }

                return savedValue;
            }
        };

        AppUtils.showFilter(context, fragment, filterTitle, allOptions, null,
                selectedOptions,
                context.getString(R.string.any_play_count), true, true, 2, true, false);
        return playCountFilterHandler;
    }

    private void displayGames(boolean isUpdated) {
        // Nothing can be shown before the view exists or after it is destroyed.
        if (getView() == null) {return;}
        // Set the adapter
        recyclerView = (RecyclerView) getView().findViewById(R.id.item_list);

        if (mAdapter == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
            mAdapter = new MyGameRecyclerViewAdapter(getActivity(), games, mListener, this, isSelecting, selectedIds, isMultipleSelect, isMapping, isFilter, turnOnExpansions);
            // The expansions flag only affects the first adapter created.
            turnOnExpansions = false;
            recyclerView.setAdapter(mAdapter);
            if (isSelecting && isMultipleSelect) {
                moveSelectedItemsToTop();
            }
        } else {
            // While loading, an update only reattaches the adapter and does not push the possibly
            // partial games list into it.
            if (isUpdated && isLoading) {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(mAdapter);
                }
            } else {
                recyclerView.setAdapter(mAdapter);
                mAdapter.updateItems(games, false);
                if (isSelecting && isMultipleSelect) {
                    moveSelectedItemsToTop();
                }
            }
        }

        displayIndexAndRestorePosition(games);

        updateFiltersForSelectedGroup(selectedGroup);

        addSwipeListener(MyGameRecyclerViewAdapter.ItemViewHolder.class, R.string.alert_delete_game_title, R.string.alert_delete_game_prompt);

        String subTitle = null;
        if (isSelecting && isMultipleSelect) {
            subTitle = getString(R.string.select_games);
        } else if (isSelecting && isMapping) {
            subTitle = getString(R.string.select_game_to_map_to);
        } else if (isSelectForScoreSheet) {
            subTitle = getString(R.string.select_game);
        } else if (isSelecting) {
            subTitle = getString(R.string.select_game_to_play);
        }

        // The host activity must be MainActivity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(subTitle == null ? R.layout.statusbar_dropdown : R.layout.statusbar_dropdown_subtext);
        actionBar.setDisplayShowCustomEnabled(true);

        // These views come from the custom layout chosen just above. The subtext view exists only
        // in the subtitle layout, hence the null check below.
        final TextView titleView = (TextView)getActivity().findViewById(R.id.statusbar_dropdown_text);
        final TextView subtitleView = (TextView)getActivity().findViewById(R.id.statusbar_dropdown_subtext);
        final ImageView dropdownImage = (ImageView)getActivity().findViewById(R.id.statusbar_dropdown_image);
        // An expanded search view replaces the dropdown title.
        if (searchView != null && !searchView.isIconified()) {
            dropdownImage.setVisibility(View.INVISIBLE);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        String toolbarTitle = getText(R.string.title_all_games).toString();
        if (selectedGroup != null) {
            toolbarTitle = selectedGroup.getName();
            // The prefix is only stripped when a name follows it, so a bare "tag:" stays as it is.
            // A tagId whose tag is not found keeps the raw name.
            if (toolbarTitle.startsWith("tag:") && toolbarTitle.length() > 4) {
                toolbarTitle = toolbarTitle.substring(4);
            } else if (toolbarTitle.startsWith("tagId:") && toolbarTitle.length() > 6) {
                Tag tag = Tag.getInstance(getActivity(), toolbarTitle.substring(6));
                if (tag != null) {
                    toolbarTitle = tag.getName();
                }
            }
            if (selectedGroup.getType().equals("TagFilter")) {
                toolbarTitle = "\ud83c\udff7" + " " + toolbarTitle;
            }
            // The custom filter entry's name loses its trailing ellipsis in the title.
            if (selectedGroup.getDataName().equals("Custom Filter\u2026")) {
                if (toolbarTitle.endsWith("\u2026")) {
                    toolbarTitle = toolbarTitle.substring(0, toolbarTitle.length() - 1);
                }
            }
        }
        titleView.setText(toolbarTitle);
        getActivity().setTitle(toolbarTitle);

        if (subtitleView != null) {
            subtitleView.setText(subTitle);
        }
        updateFilterMenuItem();
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionDropdown(titleView);
            }
        });
        dropdownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollectionDropdown(titleView);
            }
        });
    }

}
