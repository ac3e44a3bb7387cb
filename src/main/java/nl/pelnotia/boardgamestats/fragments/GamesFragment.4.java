package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.BggFilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule.FilterType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggLanguage;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList.BggFilterListType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggMinAge;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount.PlayerCountFilterType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggType;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggWeight;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggYearPublished;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

import org.json.JSONObject;

/**
 * Lists the user's games and keeps the game filter in effect. It also gets notifications from
 * MainActivity through NotificationObserver.
 */
public class GamesFragment extends SelectableListFragment
        implements MainActivity.NotificationObserver {

    /**
     * A null value means no filter is set. getTagFilterInfo accepts null, and
     * processBggFilterActivityResult creates a new FilterDefinition when it meets null.
     */
    private FilterDefinition activeFilter;

    /**
     * Describes how the tag filter control is shown: its title, whether it spans several AND
     * rules, whether its single tag is excluded, whether it is active, and which tag ids count as
     * selected.
     */
    static class TagFilterInfo {
        public String title;
        public boolean isAndTagFilter;
        public boolean isNegative;
        public boolean isActive;
        List<Long> selectedTagIds;

        public TagFilterInfo(String title, boolean isAndTagFilter, boolean isNegative, boolean isActive, List<Long> selectedTagIds) {
            this.title = title;
            this.isAndTagFilter = isAndTagFilter;
            this.isNegative = isNegative;
            this.isActive = isActive;
            this.selectedTagIds = selectedTagIds;
        }
    }

    /**
     * Each item must be a Game, or the cast throws. With an empty list the count equals the size,
     * so the "all" message is chosen.
     */
    private void editGamesChangePlayInTeams(ArrayList<DataClass> incoming) {
        // The listeners capture this reference, not a copy. Changes made to the list before a
        // button is pressed are applied too.
        final ArrayList<DataClass> games = incoming;

        int inTeams = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            game.getCooperative().booleanValue();
            if (game.getUsesTeams()) {
                inTeams++;
            }
        }

        String message;
        if (inTeams == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_play_in_teams);
        } else if (inTeams == 0) {
            message = getString(R.string.all_these_games_are_currently_not_set_to_play_in_teams);
        } else {
            // Arguments are total, in teams, and not in teams. For example, 5 games with 2 in
            // teams give (5, 2, 3).
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_play_in_teams), incoming.size(), inTeams, incoming.size() - inTeams);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_play_in_teams_button),
                getString(R.string.set_all_to_dont_play_in_teams_button)
        };

        // Listeners match buttons by position. Both arrays must keep the same order.
        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPlayInTeams(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPlayInTeams(games, false);
                    }
                }
        };

        String title = getString(R.string.set_play_in_teams_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    private void editGamesChangePreviouslyPlayed(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        String message;
        int played = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            if (game.markedPlayed()) {
                played++;
            }
        }

        if (played == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_previously_played);
        } else if (played == 0) {
            message = getString(R.string.none_of_these_games_are_currently_previously_played);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_previously_played), incoming.size(), played, incoming.size() - played);
        }

        String[] buttons = new String[] {
                getString(R.string.mark_all_as_previously_played),
                getString(R.string.remove_previously_played_from_all)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPreviouslyPlayed(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPreviouslyPlayed(games, false);
                    }
                }
        };

        String title = getString(R.string.set_previously_played_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    private void editGamesChangeScoringType(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        // The three counts never overlap and add up to the list size. No points takes precedence,
        // so those games are not checked for highest or lowest wins.
        int noPoints = 0;
        int highestWins = 0;
        int lowestWins = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            if (game.getNoPoints()) {
                noPoints++;
                continue;
            }
             if (game.getHighestScoreWins()) {
                 highestWins++;
             } else {
                 lowestWins++;
             }
        }

        String message;
        if (noPoints == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_no_scores);
        } else if (highestWins == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_highest_wins);
        } else if (lowestWins == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_lowest_wins);
        } else {
            // For example, 4 games with 1 no points, 2 highest wins and 1 lowest wins give (4, 1,
            // 2, 1).
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_scoring_type), incoming.size(), noPoints, highestWins, lowestWins);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_no_scores_button),
                getString(R.string.set_all_to_highest_wins_button),
                getString(R.string.set_all_to_lowest_wins_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no points are kept, the highest/lowest choice has no meaning and is
                    // passed as null.
                    setScoreType(games, true, null);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScoreType(games, false, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setScoreType(games, false, false);
                }
            }
        };

        String title = getString(R.string.set_scoring_type_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    private void editGamesNoWinnersLosers(ArrayList<DataClass> incoming) {
        final ArrayList<DataClass> games = incoming;

        int noWinners = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            // A null minimum is checked first, because comparing a null boxed value with -1 would
            // throw. A value of -1 marks a game with no winners or losers.
            if (game.getMinPointsToWin() != null) {
                if (game.getMinPointsToWin() == -1) {
                    noWinners++;
                }
            }
        }

        String message;
        if (noWinners == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_no_winners_slash_losers);
        } else if (noWinners == 0) {
            message = getString(R.string.none_of_these_games_are_currently_set_to_no_winners_slash_losers);
        } else {
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_no_winners_slash_losers), incoming.size(), noWinners, incoming.size() - noWinners);
        }

        String[] buttons = new String[] {
                getString(R.string.set_all_to_no_winners_slash_losers_button),
                getString(R.string.remove_no_winners_slash_losers_from_all_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNoWinnersLosers(games, true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setNoWinnersLosers(games, false);
                    }
                }
        };

        String title = getString(R.string.set_no_winners_slash_losers_title);
        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Sorts each game into one of four exclusive types. A null base or expansion flag counts as
     * false.
     */
    private void editGamesSetGameType(ArrayList<DataClass> incoming) {
        int base = 0;
        int exp = 0;
        int both = 0;
        int unset = 0;
        for (DataClass item : incoming) {
            Game game = (Game) item;
            if (game.getBaseGame() != null && game.getBaseGame()) {
                if (game.getExpansion() != null && game.getExpansion()) {
                    both++;
                } else {
                    base++;
                }
            } else {
                if (game.getExpansion() != null && game.getExpansion()) {
                    exp++;
                } else {
                    unset++;
                }
            }
        }

        final ArrayList<DataClass> games = incoming;
        String title;
        String message;
        String[] buttons = new String[] {
            getString(R.string.set_to_base_game_button),
            getString(R.string.set_to_expansion_button),
            getString(R.string.set_to_both_button),
            getString(R.string.reload_from_bgg_button)
        };

        View.OnClickListener[] listeners = new View.OnClickListener[] {
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, true, false);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, false, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBaseAndExpansion(games, true, true);
                }
            },
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears both flags, then asks BGG to refill them. Games without a positive
                    // BGG id keep no type.
                    setBaseAndExpansion(games, false, false);

                    //and let's update the BGG games
                    List<Integer> ids = new ArrayList<>();
                    for (DataClass item : games) {
                        Game game = (Game) item;
                        if (game.getBggId() != null && game.getBggId() > 0) {
                            ids.add(game.getBggId());
                        }
                    }
                    // Nothing is queued when no game has a BGG id.
                    if (ids.size() > 0) {
                        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(ids, null);
                    }
                }
            }
        };

        title = getString(R.string.set_game_type_title);

        if (base == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_base_games);
        } else if (exp == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_set_to_expansions);
        } else if (both == incoming.size()) {
            message = getString(R.string.all_these_games_are_currently_both_base_games_and_expansions);
        } else if (unset == incoming.size()) {
            message = getString(R.string.none_of_these_games_have_a_type_currently);
        } else {
            // Arguments are total, base, expansion, both and unset. For example, 6 games give (6,
            // 2, 1, 0, 3).
            message = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_game_type), incoming.size(), base, exp, both, unset);
        }

        AppUtils.displayMultiButtonAlert(getActivity(), title, message, buttons, listeners, true, null, null);
    }

    /**
     * Returns the one AND collection rule that the simple editor can change. It returns null for
     * no filter or for more than one such rule. It may add an empty rule to the filter, so calling
     * it changes the filter.
     */
    private static FilterRuleCollection getActiveSimpleCollectionFilter(FilterDefinition filter) {
        if (filter == null) {
            return null;
        }

        if (filter.getCollectionRulesAnd().size() > 1) {
            return null;
        }

        if (filter.getCollectionRulesAnd().size() == 0) {
            //no collection rule yet: add an empty one to the filter so there is one to edit
            filter.getCollectionRulesAnd().add(new FilterRuleCollection());
        }

        return filter.getCollectionRulesAnd().get(0);
    }

    /**
     * Prefixes the parent's sort key, so keys for different names stay apart within this list.
     */
    private String getSortKeyForName(String name) {
        return super.getSortKey() + "-" + name;
    }

    /**
     * Works out the tag control's look from the AND tag rules. When a rule mixes tags in a way the
     * simple control cannot show, the title is the "advanced" label. andTagFiltering decides
     * whether negative tags may appear in the simple form.
     */
    private static TagFilterInfo getTagFilterInfo(Activity activity, FilterDefinition activeFilter, boolean andTagFiltering) {
        String title = null;
        boolean isActive = false;
        boolean isNegative = false;
        boolean isAndTagFilter = false;

        List<Long> selectedTagIds = new ArrayList<>();

        if (activeFilter != null && activeFilter.getTagRulesAnd().size() > 0) {
            if (activeFilter.getTagRulesAnd().size() > 1) {
                isAndTagFilter = true;
                isActive = true;
                boolean showSingle = true;
                int count = 0;
                // Each AND rule has to carry at most one tag for the single form. The loop stops
                // at the first rule that breaks this, so selectedTagIds then holds only the tags
                // read up to that rule.
                for (FilterRuleTag tagRule : activeFilter.getTagRulesAnd()) {
                    for (Tag tag : tagRule.getPositiveTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                    for (Tag tag : tagRule.getNegativeTags()) {
                        selectedTagIds.add(tag.getId());
                    }

                    if (tagRule.getPositiveTags().size() > 1 || (!andTagFiltering && tagRule.getNegativeTags().size() > 0) ||
                            (andTagFiltering && tagRule.getNegativeTags().size() > 1)) {
                        showSingle = false;
                        break;
                    }
                    if (tagRule.getPositiveTags().size() > 0) {
                        count++;
                        title = tagRule.getPositiveTags().get(0).getName();
                    } else if (tagRule.getNegativeTags().size() > 0){
                        count++;
                        title = tagRule.getNegativeTags().get(0).getName();
                        // This is set when any rule holds only a negative tag. It is never reset
                        // by a later positive rule.
                        isNegative = true;
                    }
                }

                if (!showSingle) {
                    title = activity.getString(R.string.advanced);
                } else if (count == 0) {
                    title = activity.getString(R.string.tag);
                    isActive = false;
                } else if (count > 1) {
                    // The number shown is the count of AND rules, not count. For example, three
                    // rules of one tag each show as three tags.
                    title = String.format(activity.getString(R.string.n_tags), activeFilter.getTagRulesAnd().size());
                }
            } else {
                isActive = true;
                FilterRuleTag tagRule = activeFilter.getTagRulesAnd().get(0);
                // Negative tags without AND tag filtering can only be shown as "advanced".
                // selectedTagIds stays empty in that case.
                if (tagRule.getNegativeTags().size() > 0 && !andTagFiltering) {
                    isAndTagFilter = tagRule.getNegativeTags().size() > 1;
                    title = activity.getString(R.string.advanced);
                } else if (tagRule.getPositiveTags().isEmpty() && tagRule.getNegativeTags().isEmpty()) {
                    title = activity.getString(R.string.tag);
                    isActive = false;
                } else if (tagRule.getPositiveTags().size() == 1) {
                    title = tagRule.getPositiveTags().get(0).getName();
                    selectedTagIds.add(tagRule.getPositiveTags().get(0).getId());
                } else if (tagRule.getNegativeTags().size() == 1) {
                    title = tagRule.getNegativeTags().get(0).getName();
                    selectedTagIds.add(tagRule.getNegativeTags().get(0).getId());
                    isNegative = true;
                } else {
                    int numTags = tagRule.getPositiveTags().size();
                    if (numTags == 0) {
                        numTags = tagRule.getNegativeTags().size();
                        isNegative = true;
                    }
                    title = String.format(activity.getString(R.string.n_tags), numTags);

                    for (Tag tag : tagRule.getPositiveTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                    for (Tag tag : tagRule.getNegativeTags()) {
                        selectedTagIds.add(tag.getId());
                    }
                }
            }
        } else {
            title = activity.getString(R.string.tag);
        }

        return new TagFilterInfo(title, isAndTagFilter, isNegative, isActive, selectedTagIds);
    }

    /**
     * FragmentManager throws IllegalStateException when a dialog is shown at a time it does not
     * allow, such as after the state has been saved. The show is then tried once more, and a
     * second failure is ignored.
     */
    private void showFilterDialog(View anchorView) {
        try {
            BggFilterDropdownFragment filterDialog = BggFilterDropdownFragment.newInstance(activeFilter);
            filterDialog.show(getParentFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            //showing the dialog failed -> try again, running on UI thread
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // runOnUiThread runs the retry at once when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BggFilterDropdownFragment filterDialog = BggFilterDropdownFragment.newInstance(activeFilter);
                        filterDialog.show(getParentFragmentManager(), "dialog");
                    } catch (Exception secondException) {
                        //nevermind
                    }
                }
            });
        }
    }

    /**
     * Unchecked cast: an item that is not a Game throws ClassCastException.
     */
    static Game toGame(DataClass item) {
        return (Game) item;
    }

    /**
     * Syncs with the cloud only when the syncer says so. Either way the list is refreshed
     * afterwards, whatever result the sync reports.
     */
    private void onRefreshCloudSync() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());

        if (cloudSyncer.shouldDoSync()) {
            updateSnackbar(getString(R.string.sync_status_syncing_with_cloud));
            cloudSyncer.syncLibraryWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                @Override
                public void syncCompleted(int result) {
                    // The fragment may be detached by the time the sync finishes. Without a
                    // context, getString would fail.
                    if (getActivity() == null) {
                        //don't continue, context gone
                        return;
                    }

                    updateSnackbar(getString(R.string.sync_status_cloud_sync_done));
                    // Inside the anonymous handler, plain super would mean the handler's own
                    // superclass. The qualified form reaches this fragment's superclass instead.
                    GamesFragment.super.onRefresh();
                }
            });
        } else {
            super.onRefresh();
        }
    }

    /**
     * Turns the result of a BGG filter screen into a rule on the given filter and returns that
     * filter. A missing filter type extra falls back to ordinal 0. An ordinal outside the enum's
     * range throws here, before the try block.
     */
    public static FilterDefinition processBggFilterActivityResult(FilterDefinition activeFilter, Intent data) {
        String ruleJson = data.getStringExtra(BggFilterRule.ARG_FILTER_RULE);
        FilterType filterType = FilterType.values()[data.getIntExtra(BggFilterRule.ARG_FILTER_TYPE, 0)];

        // With no rule JSON the filter is returned as it came in, which may still be null.
        if (ruleJson != null) {
            if (activeFilter == null) {
                //nothing in filter yet -> start new filter definition
                activeFilter = new FilterDefinition();
            }

            try {
                JSONObject asJson = new JSONObject(ruleJson);

                // Each fillInstance call runs before the filter is touched. If the JSON cannot be
                // parsed, the existing rules stay as they were.
                if (filterType == FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
                    FilterRuleBggPlayerCount rule = new FilterRuleBggPlayerCount();
                    rule.fillInstance(asJson);

                    //when the type chooser was shown, clear all player count rules before setting the new one
                    if (data.getBooleanExtra("showTypeChooser", false)) {
                        activeFilter.setPublishedPlayerCountRule(null);
                        activeFilter.setRecommendedPlayerCountRule(null);
                        activeFilter.setBestPlayerCountRule(null);
                    }

                    // A rule whose type is none of these three is not stored. If the chooser
                    // cleared the rules first, the filter ends up with no player count rule.
                    if (rule.getFilterType() == PlayerCountFilterType.published) {
                        activeFilter.setPublishedPlayerCountRule(rule);
                    } else if (rule.getFilterType() == PlayerCountFilterType.recommended) {
                        activeFilter.setRecommendedPlayerCountRule(rule);
                    } else if (rule.getFilterType() == PlayerCountFilterType.best) {
                        activeFilter.setBestPlayerCountRule(rule);
                    }
                } else if (filterType == FilterType.BGG_FILTER_MIN_AGE) {
                    FilterRuleBggMinAge rule = new FilterRuleBggMinAge();
                    rule.fillInstance(asJson);

                    activeFilter.setBggMinAgeRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_WEIGHT) {
                    FilterRuleBggWeight rule = new FilterRuleBggWeight();
                    rule.fillInstance(asJson);

                    activeFilter.setBggWeightRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_BGG_RATING) {
                    FilterRuleBggRating rule = new FilterRuleBggRating();
                    rule.fillInstance(asJson);

                    activeFilter.setBggRatingRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_YEAR) {
                    FilterRuleBggYearPublished rule = new FilterRuleBggYearPublished();
                    rule.fillInstance(asJson);

                    activeFilter.setBggYearPublishedRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_LANGUAGE) {
                    FilterRuleBggLanguage rule = new FilterRuleBggLanguage();
                    rule.fillInstance(asJson);

                    activeFilter.setBggLanguageRule(rule);
                } else if (filterType == FilterType.BGG_FILTER_GAME_TYPE) {
                    FilterRuleBggType rule = new FilterRuleBggType();
                    rule.fillInstance(asJson);

                    activeFilter.setBggTypeRule(rule);
                } else if (FilterRule.isListFilter(filterType)) {
                    BggFilterListType listFilterType = FilterRule.filterListTypeForFilterType(filterType);
                    FilterRuleBggList rule = new FilterRuleBggList();
                    rule.fillInstance(asJson);

                    List<FilterRuleBggList> currentRules = activeFilter.filterRulesForType(listFilterType, false);
                    if (currentRules.size() == 0) {
                        currentRules.add(rule);
                    } else {
                        currentRules.set(0, rule);
                    }

                    activeFilter.setFilterRulesForType(currentRules, listFilterType);
                }
            } catch (Exception e) {
                return activeFilter;
            }
        }

        return activeFilter;
    }
}
