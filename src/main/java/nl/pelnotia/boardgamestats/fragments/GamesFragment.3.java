package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayTime;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRulePlayerCount;

/**
 * Lists games and builds the filter dialogs for play time, player count and tags, along with
 * saving and renaming filters.
 */
public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {
    private Group selectedGroup;

    private boolean taggingActive;

    private FilterDefinition activeFilter;

    public interface FilterHandler {
        FilterDefinition handle(String selectedTag, ArrayList<String> unselectedTags, FilterSettings filterSettings);
    }

    /**
     * Holds what the tag selector needs to open with the current filter's tags and mode.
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
     * This always returns null; the chosen tags come back as an activity result with request code
     * 13, to the fragment if one is given, otherwise to the activity.
     */
    public static FilterHandler displayTagFilter(final Activity activity, final Fragment fragment, final FilterDefinition activeFilter, String tagType) {
        TagFilterInfo tagFilterInfo = getTagFilterInfo(activity, activeFilter, "Play".equals(tagType));

        Intent i = new Intent(activity, PopupActivity.class);
        Bundle args = new Bundle();
        args.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
        args.putBoolean("isEditor", false);
        args.putBoolean("isFilterAnd", tagFilterInfo.isAndTagFilter);
        args.putBoolean("isAdvanced", false);
        args.putBoolean("isNegative", tagFilterInfo.isNegative);

        // The boxed ids are copied into a long[] for the bundle.
        long[] selectedTagIds = new long[tagFilterInfo.selectedTagIds.size()];
        for(int ii=0; ii < tagFilterInfo.selectedTagIds.size(); ii++) selectedTagIds[ii] = tagFilterInfo.selectedTagIds.get(ii);
        args.putLongArray("preselectedTagIds", selectedTagIds);
        // Defaulting happens after getTagFilterInfo, which treats a null type as not "Play".
        if (tagType == null) tagType = "Personal";
        args.putString("tagType", tagType);

        args.putBoolean("isFilterPopup", true);
        i.putExtras(args);
        if (fragment != null) fragment.startActivityForResult(i, 13);
        else activity.startActivityForResult(i, 13);

        return null;
    }


    /**
     * Shows the play-time choices and returns a handler that turns the picked ranges into a
     * play-time rule on the filter.
     */
    private static FilterHandler displayPlayTimeFilter(final Activity activity, final Fragment fragment, final FilterDefinition activeFilter, final String tagType) {
        final String filterPlayTimeTitle = activity.getString(R.string.playing_time_title);
        final ArrayList<String> possibleItems = new ArrayList<>();
        // "#.#" with the default locale drops a trailing zero and uses the local separator: 1.0
        // shows as "1", and 1.5 shows as "1,5" where the comma is the decimal mark.
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        final DecimalFormat df = new DecimalFormat("#.#", symbols);
        possibleItems.add(String.format(activity.getString(R.string.less_than_n_minutes_inline), 15));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 15, 30));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 30, 45));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_minutes), 45, 60));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(1.0), df.format(1.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(1.5), df.format(2.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(2.0), df.format(2.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(2.5), df.format(3.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(3.0), df.format(3.5)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(3.5), df.format(4.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(4.0), df.format(5.0)));
        possibleItems.add(String.format(activity.getString(R.string.x_to_y_hours), df.format(5.0), df.format(6.0)));
        possibleItems.add(String.format(activity.getString(R.string.more_than_n_hours_inline), 6));

        // These lists are parallel to possibleItems by index. Entry i is the range of item i in
        // minutes, so the lists must stay in the same order and length (13) as the items above.
        // The 1000 on the last item stands for the open-ended "more than 6 hours".
        final List<Integer> playTimesMin = Arrays.asList(0, 15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360);
        final List<Integer> playTimesMax = Arrays.asList(15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360, 1000);


        ArrayList<String> selectedItems = null;
        if (activeFilter != null && activeFilter.getPlayTimeRule() != null
                && activeFilter.getPlayTimeRule().minPlayTime() != null
                && activeFilter.getPlayTimeRule().maxPlayTime() != null) {

            int minPlayTime = activeFilter.getPlayTimeRule().minPlayTime();
            int maxPlayTime = activeFilter.getPlayTimeRule().maxPlayTime();
            selectedItems = new ArrayList<>();
            // An item is preselected only when its whole range lies inside the saved rule. A rule
            // of 30..90 selects the 30-45, 45-60 and 1-1.5 hour items.
            for (int i = 0; i < possibleItems.size(); i++) {
                if (playTimesMin.get(i) >= minPlayTime && playTimesMax.get(i) <= maxPlayTime) selectedItems.add(possibleItems.get(i));
            }
        }

        FilterHandler handler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String selectedTag, ArrayList<String> unselectedTags, FilterSettings filterSettings) {

                // ret is the same object as activeFilter, so the changes below alter the caller's
                // filter in place. A new filter is created only when none was passed, and the
                // caller must use the return value.
                FilterDefinition ret = activeFilter;

                // Each handler reacts only to the title of its own dialog and passes the filter
                // through unchanged otherwise. That way the caller can offer any dialog's result
                // to each handler.
                if (!filterPlayTimeTitle.equals(selectedTag)) return ret;
                // Items in unselectedTags are the ones that make up the new rule. If the list is
                // empty, the play-time rule is cleared rather than set to an empty range.
                if (unselectedTags.size() == 0) {
                    if (ret != null) ret.setPlayTimeRule(null);
                    return ret;
                }

                // Both bounds start out of range so the first chosen item sets them. The chosen
                // items merge into one span, gaps included: picking "15 to 30 minutes" and "1 to
                // 1.5 hours" gives 15..90. If no string matches possibleItems, the rule becomes
                // 100000..0.
                int newMin = 100000;
                int newMax = 0;
                for (int i = 0; i < possibleItems.size(); i++) {
                    if (unselectedTags.contains(possibleItems.get(i))) {
                        newMin = Math.min(newMin, playTimesMin.get(i));
                        newMax = Math.max(newMax, playTimesMax.get(i));
                    }
                }
                if (ret == null) ret = new FilterDefinition();
                if (ret.getPlayTimeRule() == null) ret.setPlayTimeRule(new FilterRulePlayTime());
                ret.getPlayTimeRule().setMinPlayTime(newMin);
                ret.getPlayTimeRule().setMaxPlayTime(newMax);

                return ret;
            }
        };

        // The dialog is shown now; the returned handler turns its result into a filter later.
        AppUtils.showFilter(activity, fragment, filterPlayTimeTitle, possibleItems, null, selectedItems, tagType, true, true, 0, true, false);
        return handler;
    }

    /**
     * Shows player counts 1 to 20 and returns a handler that stores the picked counts as the
     * filter's player-count rule.
     */
    private FilterHandler displayPlayerCountFilter(final String tagType) {
        String filterPlayerCountTitle = getString(R.string.possible_number_of_players_title);
        final ArrayList<String> possibleItems = new ArrayList<>();
        final ArrayList<Integer> itemIdMap = new ArrayList<>();

        possibleItems.add(getString(R.string.one_player));
        itemIdMap.add(1);

        // possibleItems and itemIdMap are parallel: item i stands for i + 1 players, covering 1 to
        // 20.
        for (int i = 2; i <= 20; i++) {
            possibleItems.add(String.format(getString(R.string.n_players), i));
            itemIdMap.add(i);
        }

        ArrayList<String> selectedItems = null;
        // Saved counts outside 1..20 have no item, so they are not shown as selected.
        if (activeFilter != null && activeFilter.getPlayerCountRule() != null) {
            List<Integer> supportedPlayerCounts = activeFilter.getPlayerCountRule().getSupportedPlayerCounts();
            selectedItems = new ArrayList<>();
            for (int i = 0; i < itemIdMap.size(); i++) {
                if (supportedPlayerCounts.contains(itemIdMap.get(i))) selectedItems.add(possibleItems.get(i));
            }
        }

        FilterHandler handler = new FilterHandler() {
            @Override
            public FilterDefinition handle(String selectedTag, ArrayList<String> unselectedTags, FilterSettings filterSettings) {
                if (!filterPlayerCountTitle.equals(selectedTag)) return activeFilter;
                if (unselectedTags.size() == 0) {
                    if (activeFilter != null) activeFilter.setPlayerCountRule(null);
                    return activeFilter;
                }

                ArrayList<Integer> possibleCounts = new ArrayList<>();
                for (int i = 0; i < possibleItems.size(); i++) {
                    if (unselectedTags.contains(possibleItems.get(i))) {
                        possibleCounts.add(itemIdMap.get(i));
                    }
                }

                // This handler assigns to the field, so a filter created here becomes the
                // fragment's active filter. The play-time handler only returns its new filter.
                if (activeFilter == null) activeFilter = new FilterDefinition();
                if (activeFilter.getPlayerCountRule() == null) activeFilter.setPlayerCountRule(new FilterRulePlayerCount());
                activeFilter.getPlayerCountRule().setSupportedPlayerCounts(possibleCounts);
                return activeFilter;
            }
        };

        AppUtils.showFilter(getActivity(), this, filterPlayerCountTitle, possibleItems, null, selectedItems, tagType, true, true, 0, true, false);
        return handler;
    }





    /**
     * Asks for a filter name to save the active filter as a new group, or to rename the selected
     * group. Names of other kinds of groups are refused, and an existing saved filter is
     * overwritten only after confirmation.
     */
    private void doSaveFilter(final boolean renameFilter) {

        final LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Converts dp to pixels with the system density: at density 2.0 this gives 40 px sideways
        // and 6 px vertically.
        final int pixelsHori = (int)(20* Resources.getSystem().getDisplayMetrics().density);
        final int pixelsVert = (int)(3* Resources.getSystem().getDisplayMetrics().density);

        layoutParams.setMargins(pixelsHori, pixelsVert, pixelsHori, pixelsVert);
        input.setLayoutParams(layoutParams);
        layout.addView(input);

        input.setVerticalScrollBarEnabled(true);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setText(renameFilter ? selectedGroup.getName() : "");
        input.setHint(getString(R.string.filter_name));

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(renameFilter ? R.string.alert_rename_filter_title : R.string.alert_save_filter_title))
                .setMessage(getString(R.string.alert_save_filter_text))
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(renameFilter ? R.string.alert_rename_button : R.string.alert_save_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String newName = input.getText().toString().trim();
                        // An empty name, or an unchanged name on rename, closes the dialog without
                        // doing anything.
                        if (newName.length() == 0 || (renameFilter && newName.equals(selectedGroup.getName()))) return;  // do nothing

                        Group foundGroup = null;
                        boolean groupNameExists = false;
                        boolean sameType = false;
                        // Only the first group that is neither the one being renamed nor a tag
                        // filter decides the outcome, because of the break below.
                        for (Group group : new DataLoader(getActivity()).getGroupsWithNameLike(newName)) {
                            if (renameFilter && group.getId().equals(selectedGroup.getId())) continue;
                            if (group.getType().equals("TagFilter")) continue;
                            // Only a user-made saved filter, neither internal nor default, may be
                            // overwritten. Any other matching group blocks the name.
                            if (group.getType().equals("SavedFilter") && !group.getIsInternal() && !group.getIsDefault()) {
                                groupNameExists = true;
                                sameType = true;
                                foundGroup = group;
                            } else {
                                groupNameExists = true;
                            }
                            break;
                        }

                        if (groupNameExists && !sameType) {
                            // Do not allow the name of an existing group that is not a saved filter
                            AlertDialog.Builder invalidNameAlert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_invalid_filter_name_title)
                                    .setMessage(R.string.alert_invalid_filter_name_text)
                                    .setPositiveButton(R.string.alert_cancel_button, null);
                            invalidNameAlert.create().show();
                            return;
                        } else if (groupNameExists && sameType) {
                            // Filter name used, confirm if to overwrite
                            final Group finalFoundGroup = foundGroup;
                            AlertDialog.Builder overwriteAlert = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.alert_overwrite_existing_filter_title)
                                    .setMessage(String.format(getString(R.string.alert_overwrite_existing_filter_text), newName))
                                    .setNegativeButton(R.string.alert_overwrite_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // When renaming onto an existing saved filter, that
                                            // filter is deleted and the renamed group takes its
                                            // name. When saving, the existing group keeps its
                                            // identity and only gets the new definition.
                                            if (renameFilter) {
                                                finalFoundGroup.deleteFromDatabase(getActivity(), null);
                                                // Settings are copied before setName because the
                                                // copy needs the old name.
                                                copyViewAndSortSettings(selectedGroup.getName(), newName);
                                                selectedGroup.setName(newName);
                                                selectedGroup.saveToDatabase(getActivity());

                                                updateSelectedGroup(selectedGroup, true);
                                            } else {
                                                finalFoundGroup.setFilterDefinition(activeFilter);
                                                finalFoundGroup.saveToDatabase(getActivity());

                                                updateSelectedGroup(finalFoundGroup, false);
                                            }
                                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                                    @Override
                                                    public void syncCompleted(int gamesAffected) {
                                                        // Deleted objects are synced only after the group
                                                        // sync finishes, and only on rename, because only
                                                        // the rename path deleted a group.
                                                        if (renameFilter) AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                                    }
                                                });
                                            }
                                        }
                                    })
                                    .setPositiveButton(R.string.alert_cancel_button, null);
                            overwriteAlert.create().show();
                            return;
                        }

                        // Name is valid!
                        if (renameFilter) {
                            copyViewAndSortSettings(selectedGroup.getName(), newName);
                            selectedGroup.setName(newName);
                            selectedGroup.saveToDatabase(getActivity());

                            updateSelectedGroup(selectedGroup, true);
                        } else {
                            Group newlyCreatedGroup = Group.createGroup(getActivity(), newName, "SavedFilter", false, false, null, activeFilter, true);
                            // The new saved filter inherits view and sort settings from the group
                            // that was selected when it was saved.
                            copyViewAndSortSettings(selectedGroup.getName(), newName);

                            updateSelectedGroup(newlyCreatedGroup, false);
                        }

                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).syncGroupsWithCloud(null);
                        }
                    }
                })
                .setPositiveButton(R.string.alert_cancel_button, null);
        alert.create().show();

        // The cursor is placed after the dialog is shown, at the end of the prefilled name.
        if (renameFilter) input.setSelection(selectedGroup.getName().length());
    }


    private void editGamesButtonAction(final Button button, final ArrayList<DataClass> selectedItems) {
        // An empty selection opens no menu.
        if (selectedItems.size() == 0) return;

        final PopupMenu popup = new PopupMenu(getActivity(), button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.games_edit_menu, popup.getMenu());

        // The reload item exists only when the synced feature string contains "cache". It uses
        // item id 0, which the click listener checks for.
        boolean bggLocalCacheEnabled = AppUtils.getSharedPreferenceString(getActivity(), "enabledFeatureViaCloudSync", "").contains("cache");
        if (bggLocalCacheEnabled) {
            popup.getMenu().add(0, 0, 200, "Reload BGG Properties");
        }

        // Tag editing is hidden while tagging is inactive.
        if (!taggingActive) popup.getMenu().findItem(R.id.menu_edit_tags).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) reloadBGGProperties(selectedItems);
                if (item.getItemId() == R.id.menu_set_game_type) editGamesSetGameType(selectedItems);
                if (item.getItemId() == R.id.menu_change_scoring_type) editGamesChangeScoringType(selectedItems);
                if (item.getItemId() == R.id.menu_change_no_winners_losers) editGamesNoWinnersLosers(selectedItems);
                if (item.getItemId() == R.id.menu_change_cooperative) editGamesChangeCooperative(selectedItems);
                if (item.getItemId() == R.id.menu_change_previously_played) editGamesChangePreviouslyPlayed(selectedItems);
                if (item.getItemId() == R.id.menu_change_play_in_teams) editGamesChangePlayInTeams(selectedItems);
                if (item.getItemId() == R.id.menu_edit_tags) editTags(selectedItems);

                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                button.setPressed(false);
            }
        });
        popup.show();
        // The button is set to its pressed state 70 ms after the popup shows, and the dismiss
        // listener clears it again.
        button.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setPressed(true);
            }
        }, 70);
    }

    private void editGamesChangeCooperative(final ArrayList<DataClass> selectedItems) {
        String mainText = "";
        String[] buttonTitles = new String[2];
        int cooperative = 0;
        int playInTeams = 0;
        for (DataClass dataClass : selectedItems) {
            // Every selected item is cast to Game, so only games may be passed in.
            Game game = (Game)dataClass;
            if (game.getCooperative()) cooperative++;
            if (game.getUsesTeams()) playInTeams++;
        }
        int noItems = selectedItems.size();
        // The message covers three cases: all, none or a mix. For example, 5 selected with 2
        // cooperative formats as 5, 2, 3.
        if (cooperative == noItems) mainText = getString(R.string.all_these_games_are_currently_set_to_cooperative);
        else if (cooperative == 0) mainText = getString(R.string.all_these_games_are_currently_not_set_to_cooperative);
        else mainText = String.format(getString(R.string.of_these_x_games_y_are_currently_set_to_cooperative), noItems, cooperative, noItems-cooperative);
        buttonTitles[0] = getString(R.string.set_all_to_cooperative_button);
        buttonTitles[1] = getString(R.string.set_all_to_no_cooperative_button);
        View.OnClickListener[] listeners = new View.OnClickListener[2];
        listeners[0] =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCooperative(selectedItems, true);
            }
        };
        listeners[1] = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCooperative(selectedItems, false);
            }
        };
        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.set_cooperative_title), mainText, buttonTitles, listeners, true, null, null);
    }
}
