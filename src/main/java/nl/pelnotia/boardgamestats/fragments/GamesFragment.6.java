package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRule;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggList;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggPlayerCount;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleBggRating;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleCollection;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlay;

/**
 * Lists the games, shows the filter bar or saved-filter header for the selected group, and keeps
 * the action-bar filter item in step with it.
 */
public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {

    /**
     * Completion callbacks for startDeleteGames: deletionDone after a full run and
     * deletionPartlyDone after a user stop. startDeleteGames never calls cancelled.
     */
    interface GameDeletionResultHandler {
        void deletionDone();
        void cancelled();
        void deletionPartlyDone();
    }
    public interface FilterHandler {
        FilterDefinition handle(String buttonIdentifier, ArrayList<String> valueIds,
                                         FilterSettings settings);
    }

    /**
     * Returns the handler from the collection, plays, tags and play-time popups. Every other type
     * opens a BGG filter through AppUtils and returns null. A missing or finishing activity, or an
     * unmatched type, shows nothing and returns null.
     */
    public static FilterHandler showFilterPopup(Activity activity,
                                     Fragment fragment,
                                     FilterDefinition currentFilter,
                                     FilterRule.FilterType filterType) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Looked up once, because both the collection and play-time popups need it.
        String anyLabel = activity.getString(R.string.any);
        if (filterType == FilterRule.FilterType.STD_FILTER_COLLECTION) {
            return displayCollectionFilter(activity, fragment, currentFilter, anyLabel);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_PLAYS) {
            return displayPlayCountFilter(activity, fragment, currentFilter);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_TAGS) {
            return displayTagFilter(activity, fragment, currentFilter, null);
        } else if (filterType == FilterRule.FilterType.STD_FILTER_PLAYING_TIME) {
            return displayPlayTimeFilter(activity, fragment, currentFilter, anyLabel);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_PLAYER_COUNT_COMBINED) {
            // Player count and minimum age get "showTypeChooser". Year, weight and rating pass no
            // bundle at all.
            FilterRuleBggPlayerCount existingRule = currentFilter == null ?
                    null : currentFilter.getSingleEnabledPlayerCountFilter();
            Bundle args = new Bundle();
            args.putBoolean("showTypeChooser", true);
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule, args, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_MIN_AGE) {
            Bundle args = new Bundle();
            args.putBoolean("showTypeChooser", true);
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggMinAgeRule(), args, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_YEAR) {
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggYearPublishedRule(), null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_WEIGHT) {
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggWeightRule(), null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_BGG_RATING) {
            FilterRuleBggRating existingRule = currentFilter == null ?
                    null : currentFilter.getBggRatingRule();
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule, null, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_LANGUAGE) {
            // Language, game type and list filters receive the whole current filter as JSON under
            // "currentFilterDefinition", alongside their own rule.
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggLanguageRule(),
                    bundle, false);
        } else if (filterType == FilterRule.FilterType.BGG_FILTER_GAME_TYPE) {
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType,
                    currentFilter == null ? null : currentFilter.getBggTypeRule(),
                    bundle, false);
        } else if (FilterRule.isListFilter(filterType)) {
            List rules;
            if (currentFilter == null) {
                // With no filter the list is empty, so existingRule below becomes null.
                rules = Collections.EMPTY_LIST;
            } else {
                rules = currentFilter.filterRulesForType(FilterRule.filterListTypeForFilterType(filterType), true);
            }
            if (rules.size() > 1) {
                // Switch to advanced filter
                displayAdvancedFilter(activity, fragment, currentFilter);
            }
            // Only the first rule of this list type is handed to the popup.
            FilterRuleBggList existingRule = rules.isEmpty() ? null : (FilterRuleBggList) rules.get(0);
            Bundle bundle = new Bundle();
            if (currentFilter != null) {
                bundle.putString("currentFilterDefinition", currentFilter.jsonValue());
            }
            AppUtils.showBggFilter(activity, fragment, filterType, existingRule,
                    bundle, false);
        }
        return null;
    }

    /**
     * Shows a non-cancelable progress dialog while the games are deleted. Its cancel button only
     * raises a flag that deleteGames reads through shouldStop, so a stop can end the run partway.
     * handler may be null.
     */
    private void startDeleteGames(List<Game> games, final GameDeletionResultHandler handler) {
        // A one-element array so the anonymous listener can change a value captured by the final
        // local.
        final boolean[] stopDeleting = {false};
        final AlertDialog progressDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_deleting_games_title)
                .setMessage(String.format(getString(R.string.deleting_x_games), games.size()))
                .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopDeleting[0] = true;
                    }
                })
                .setCancelable(false)
                .create();
        progressDialog.show();
        Game.deleteGames(getActivity(), games, new Game.DeleteGamesResultHandler() {
            @Override
            public void done() {
                // done and stopped post to the UI thread, so the dialog and handler are touched on
                // the main thread whichever thread reports completion.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (handler != null) {
                            handler.deletionDone();
                        }
                    }
                });
            }

            @Override
            public boolean shouldStop() {
                return stopDeleting[0];
            }

            @Override
            public void stopped() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (handler != null) {
                            handler.deletionPartlyDone();
                        }
                    }
                });
            }
        });
    }

    private void updateFilterMenuItem() {
        // Filter button in action bar
        if (filterMenuItem != null) {
            filterMenuItem.setIcon(selectedGroup != null
                    && selectedGroup.getDataName().equals("Custom Filter\u2026") ?
                    R.drawable.icon_filter_filled : R.drawable.icon_filter);
            filterMenuItem.setVisible(selectedGroup == null
                    || selectedGroup.getDataName().equals("All Games")
                    || selectedGroup.getDataName().equals("Custom Filter\u2026"));
        }
    }

    private boolean editingSavedFilter;
    private FilterDefinition activeFilter;
    private Group selectedGroup = null;
    private boolean taggingActive = false;
    private View designerFilter;
    Button filterAdvancedButton;
    private View filterBar;
    private View filterBarButtons;
    ImageButton filterDeleteButton;
    private MenuItem filterMenuItem;
    Button filterRenameButton;
    ImageButton filterResetButton;
    Button filterSaveButton;
    Button filterStatsButton;
    private View gameTypeFilter;
    private View playCountFilter;
    private View playerCountFilter;
    private View ratingFilter;
    private View savedFilterHeader;
    private View statusFilter;
    
    private void updateFiltersForSelectedGroup(final Group selectedGroup) {
        // The bar shows for the custom filter in every case. Saved filters and tag groups show it
        // only while taggingActive is set and savedFilterHeader exists. Any other group hides both
        // the bar and the header.
        if (selectedGroup != null
                && (selectedGroup.getDataName().equals("Custom Filter\u2026")
                || (taggingActive && (selectedGroup.getType().equals("SavedFilter")
                || selectedGroup.getType().equals("TagFilter")) && savedFilterHeader != null))) {
            filterBar.setVisibility(View.VISIBLE);
            savedFilterHeader.setVisibility(View.GONE);
            boolean isCustomFilter = selectedGroup.getDataName().equals("Custom Filter\u2026");
            boolean isSavedFilter = selectedGroup.getType().equals("SavedFilter");
            boolean isTag = selectedGroup.getType().equals("TagFilter");
            // An empty filter counts as inactive, the same as a null one.
            boolean isFilterActive = activeFilter != null && !activeFilter.isEmpty();

            View allButton = filterBar.findViewById(R.id.filterAllButtonFrame);
            TextView activeFilterCount = filterBar.findViewById(R.id.filterAllBadge);
            if (isFilterActive) {
                allButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.filter_all_button_active_background_selector));
                activeFilterCount.setVisibility(View.VISIBLE);
                // Concatenated into a String because TextView.setText(int) would treat the count
                // as a resource id.
                activeFilterCount.setText("" + activeFilter.activeFilterCount());
            } else {
                allButton.setBackground(ContextCompat.getDrawable(getActivity(),
                        R.drawable.filter_all_button_background_selector));
                activeFilterCount.setVisibility(View.GONE);
            }
            if (taggingActive) {
                // A check mark prefix shows that the current filter is advanced.
                filterAdvancedButton.setText((activeFilter != null && activeFilter.isAdvanced() ? "\u2713 " :
                        "") + getString(R.string.advanced_ellipsis_button));
                if (isCustomFilter) {
                    filterBarButtons.setVisibility(View.VISIBLE);
                    filterSaveButton.setText(getString(R.string.save_ellipsis_button));
                    filterSaveButton.setEnabled(isFilterActive);

                    // Reset is disabled and dimmed to half opacity when there is nothing to reset.
                    filterResetButton.setEnabled(isFilterActive);
                    filterResetButton.setAlpha(isFilterActive ? 1.0f : 0.5f);
                    filterRenameButton.setVisibility(View.GONE);
                    filterDeleteButton.setVisibility(View.GONE);
                    filterStatsButton.setVisibility(View.VISIBLE);
                } else if (isSavedFilter || isTag) {
                    if (editingSavedFilter) {
                        filterBarButtons.setVisibility(View.VISIBLE);

                        // Changes are detected by comparing JSON serialisations of the active and
                        // saved definitions. This relies on activeFilter being set whenever
                        // editingSavedFilter is true. The label reads "Done" when nothing changed
                        // and "Save" otherwise, and the button stays enabled either way.
                        boolean equalsSaved = activeFilter.jsonValue().equals(selectedGroup
                                .getFilterDefinition(getActivity()).jsonValue());
                        filterResetButton.setEnabled(!equalsSaved);
                        filterResetButton.setAlpha(!equalsSaved ? 1.0f : 0.5f);
                        if (equalsSaved) {
                            filterSaveButton.setText(getString(R.string.done_button));
                        } else {
                            filterSaveButton.setText(getString(R.string.save_button));
                        }
                        filterSaveButton.setEnabled(true);
                        filterRenameButton.setVisibility(View.VISIBLE);
                        filterDeleteButton.setVisibility(View.VISIBLE);
                        filterStatsButton.setVisibility(View.GONE);
                    } else {
                        filterBar.setVisibility(View.GONE);
                        savedFilterHeader.setVisibility(View.VISIBLE);
                        TextView label = savedFilterHeader.findViewById(R.id.savedFilterLabel);
                        Button editButton = savedFilterHeader.findViewById(R.id.filterEditButton);
                        Button statsButton = savedFilterHeader.findViewById(R.id.filterStatsButton);
                        if (isSavedFilter) {
                            label.setText(String.format(getString(R.string.saved_filter_x),
                                    selectedGroup.getName()));
                            editButton.setVisibility(View.VISIBLE);
                            editButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Re-renders the same group with editing on, which swaps the
                                    // header for the editable bar.
                                    editingSavedFilter = true;
                                    updateFiltersForSelectedGroup(selectedGroup);
                                }
                            });
                        } else {
                            String parsedTagName = selectedGroup.getName();
                            // A group named "tag:Coop" shows "Coop". A "tagId:" name is resolved
                            // through Tag.getInstance, and an unknown id falls back to the raw
                            // group name. A bare "tag:" or "tagId:" prefix is shown unchanged.
                            if (selectedGroup.getName().startsWith("tag:")
                                    && selectedGroup.getName().length() > 4) {
                                parsedTagName = selectedGroup.getName().substring(4);
                            } else if (selectedGroup.getName().startsWith("tagId:")
                                    && selectedGroup.getName().length() > 6) {
                                // Resolve the tag name from its id
                                Tag tag = Tag.getInstance(getActivity(),
                                        selectedGroup.getName().substring(6));
                                if (tag != null) {
                                    parsedTagName = tag.getName();
                                }
                            }

                            label.setText(String.format(getString(R.string.tag_x), parsedTagName));
                            editButton.setVisibility(View.GONE);
                        }
                        Drawable detailDrawable = ContextCompat.getDrawable(getActivity(),
                                R.drawable.menu_show_detail_white);
                        // setCompoundDrawables uses the drawable's bounds, so they must be set
                        // first. At 13% of intrinsic size, a 200 px wide icon is drawn 26 px wide.
                        detailDrawable.setBounds(0, 0,
                                (int) (detailDrawable.getIntrinsicWidth() * 0.13),
                                (int) (detailDrawable.getIntrinsicHeight() * 0.13));
                        statsButton.setCompoundDrawables(null, null, detailDrawable, null);
                        statsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showFilterStats();
                            }
                        });
                    }
                }
                // Runs after either branch for any group while editing, custom filter included. It
                // overwrites the reset state and save label set above with the comparison against
                // the group's saved definition.
                if (savedFilterHeader != null && editingSavedFilter && activeFilter != null) {
                    boolean equalsSaved = activeFilter.jsonValue().equals(selectedGroup
                            .getFilterDefinition(getActivity()).jsonValue());
                    filterResetButton.setEnabled(!equalsSaved);
                    filterResetButton.setAlpha(!equalsSaved ? 1.0f : 0.5f);
                    if (equalsSaved) {
                        filterSaveButton.setText(getString(R.string.done_button));
                    } else {
                        filterSaveButton.setText(getString(R.string.save_button));
                    }
                }
            } else {
                filterBarButtons.setVisibility(View.GONE);
            }

            // With taggingActive the placeholder names the filter, otherwise it reads "any".
            String filterStatus = taggingActive ? getString(R.string.filter_status)
                    : getString(R.string.any);
            boolean isStatusActive = false;
            if (activeFilter != null) {
                // Only a single collection rule is summarised, and two or more show as "advanced".
                // A rule with one status shows that status. A wishlist status shows the single
                // wishlist level if exactly one is picked, or the best status with a count such as
                // "(3)" if several are. Several statuses show "n selected".
                if (activeFilter.getCollectionRulesAnd().size() <= 1) {
                    int selectedCount = activeFilter.getCollectionRulesAnd().size() == 0 ? 0
                            : ((FilterRuleCollection) activeFilter.getCollectionRulesAnd().get(0)).statusCount();
                    if (selectedCount > 0) {
                        isStatusActive = true;
                        if (selectedCount == 1) {
                            FilterRuleCollection rule = (FilterRuleCollection) activeFilter.getCollectionRulesAnd().get(0);
                            if (rule.hasStatusWishlist()) {
                                int selectedWishlistCount = rule.getSelectedWishlistStatuses().size();
                                if (selectedWishlistCount == 0) {
                                    filterStatus = rule.bestStatusString(getActivity());
                                } else if (selectedWishlistCount == 1) {
                                    CollectionStatus.CollectionWishlistStatus wishlistStatus =
                                            CollectionStatus.wishlistIdentifierForStatus(
                                                    (Integer) rule.getSelectedWishlistStatuses().get(0));
                                    filterStatus = CollectionStatus.stringForWishlistStatus(getActivity(), wishlistStatus);
                                } else {
                                    filterStatus = rule.bestStatusString(getActivity()) + " ("
                                            + selectedWishlistCount + ")";
                                }
                            } else {
                                filterStatus = rule.bestStatusString(getActivity());
                            }
                        } else {
                            filterStatus = String.format(getString(R.string.n_selected), selectedCount);
                        }
                    }
                } else {
                    filterStatus = getString(R.string.advanced);
                    isStatusActive = true;
                }
            }
            AppUtils.setFilterStatus(statusFilter, filterStatus, isStatusActive, 0);

            String gameTypeStatus = getString(R.string.type);
            boolean isGameTypeActive = false;
            // Game type 0 means any, 1 base games and 2 expansions. Any other non-zero value marks
            // the filter active but keeps the generic "type" label.
            if (activeFilter != null && activeFilter.getGameType() != 0) {
                isGameTypeActive = true;
                if (activeFilter.getGameType() == 1) {
                    gameTypeStatus = getString(R.string.base_games);
                } else if (activeFilter.getGameType() == 2) {
                    gameTypeStatus = getString(R.string.expansions);
                }
            }
            // The game type and player count views may be absent, so they are null-checked. The
            // other filter views are not.
            if (gameTypeFilter != null) {
                AppUtils.setFilterStatus(gameTypeFilter, gameTypeStatus, isGameTypeActive, 0);
            }

            if (activeFilter == null || activeFilter.getPlayRulesAnd() == null ||
                    activeFilter.getPlayRulesAnd().size() <= 0) {
                AppUtils.setFilterStatus(playCountFilter,
                        taggingActive ? getString(R.string.filter_play_count) : getString(R.string.any),
                        false,
                        0);
            } else {
                // A lone rule of type 0 reads "1+ plays" and a lone rule of type 1 reads "none".
                if (activeFilter.getPlayRulesAnd().size() == 1
                        && ((FilterRulePlay) activeFilter.getPlayRulesAnd().get(0))
                        .getRuleType() == 0) {
                    AppUtils.setFilterStatus(playCountFilter,
                            String.format(getString(R.string.nplus_plays), 1), true,
                            0);
                } else if (activeFilter.getPlayRulesAnd().size() == 1
                        && ((FilterRulePlay) activeFilter.getPlayRulesAnd().get(0))
                        .getRuleType() == 1) {
                    AppUtils.setFilterStatus(playCountFilter,
                            getString(R.string.plays_none_cap), true,
                            0);
                } else {
                    // Among simple play-count rules, type 2 is the lower bound and type 3 the
                    // upper one, and the last match of each wins. Both bounds are needed for a
                    // summary, otherwise the filter shows "advanced".
                    FilterRulePlay atLeast = null;
                    FilterRulePlay upTo = null;
                    // Only simple play count rules are considered for the summary
                    for (FilterRulePlay rule : activeFilter.getPlayRulesAnd()) {
                        if (rule.isSimplePlayCountRule()) {
                            if (rule.getRuleType() == 2) {
                                atLeast = rule;
                            } else if (rule.getRuleType() == 3) {
                                upTo = rule;
                            }
                        }
                    }
                    if (atLeast != null && upTo != null) {
                        Integer atLeastCount = atLeast.getCountPlays();
                        Integer upToCount = upTo.getCountPlays();
                        int atLeastValue = atLeastCount;
                        int upToValue = upToCount;
                        String status;
                        // Bounds 0–0 read "none" and 1–1 read "once". An upper bound of 100000 is
                        // treated as open, so 3 and 100000 read as "3+ plays". Anything else reads
                        // as a range, for example "2–5 plays".
                        if (atLeastValue == 0 && upToValue == 0) {
                            status = getString(R.string.plays_none_cap);
                        } else if (atLeastValue == 1 && upToValue == 1) {
                            status = getString(R.string.once);
                        } else if (upToValue == 100000) {
                            status = String.format(getString(R.string.nplus_plays), atLeastCount);
                        } else {
                            status = String.format(getString(R.string.x_y_plays), atLeastCount, upToCount);
                        }
                        AppUtils.setFilterStatus(playCountFilter, status, true,
                                0);
                    } else {
                        AppUtils.setFilterStatus(playCountFilter,
                                getString(R.string.advanced), true,
                                0);
                    }

                }

            }

            if (playerCountFilter != null) {
                // An advanced player-count filter shows "advanced". Otherwise only a single
                // enabled rule that is active gets its own label.
                if (activeFilter == null || !activeFilter.isAdvancedPlayerCountFilter()) {
                    FilterRuleBggPlayerCount filter = activeFilter == null ? null :
                            activeFilter.getSingleEnabledPlayerCountFilter();
                    if (filter != null && filter.isActive()) {
                        AppUtils.setFilterStatus(playerCountFilter,
                                filter.getLabel(getActivity(), getString(R.string.any)), true,
                                0);
                    } else {
                        AppUtils.setFilterStatus(playerCountFilter,
                                taggingActive ? getString(R.string.filter_player_count) : getString(R.string.any),
                                false,
                                0);
                    }
                } else {
                    AppUtils.setFilterStatus(playerCountFilter,
                            getString(R.string.advanced), true,
                            0);
                }
            }

            // More than one designer rule shows "advanced". Otherwise the first rule is summarised
            // if it is enabled.
            if (activeFilter != null && activeFilter.getDesignerRulesAnd().size() > 1) {
                AppUtils.setFilterStatus(designerFilter,
                        getString(R.string.advanced), true,
                        0);
            } else {
                FilterRuleBggList rule = activeFilter == null || activeFilter.getDesignerRulesAnd().isEmpty() ?
                        null : (FilterRuleBggList) activeFilter.getDesignerRulesAnd().get(0);
                if (rule != null && rule.isEnabled()) {
                    AppUtils.setFilterStatus(designerFilter,
                            rule.getLabel(getActivity(), getString(R.string.any)), true,
                            0);
                } else {
                    AppUtils.setFilterStatus(designerFilter,
                            taggingActive ? getString(R.string.designer) : getString(R.string.any),
                            false, 0);
                }
            }

            FilterRuleBggRating rule = activeFilter == null ? null : activeFilter.getBggRatingRule();
            if (rule != null && rule.isActive()) {
                AppUtils.setFilterStatus(ratingFilter,
                        rule.getLabel(getActivity(), getString(R.string.any)),
                        true, 0);
            } else {
                AppUtils.setFilterStatus(ratingFilter,
                        getString(taggingActive ? R.string.filter_title_rating : R.string.any),
                        false, 0);
            }

            // The tag filter status is only refreshed in tagging mode.
            if (taggingActive) {
                setStatusForTagFilter();
            }
        } else {
            filterBar.setVisibility(View.GONE);
            savedFilterHeader.setVisibility(View.GONE);
        }
    }
}
