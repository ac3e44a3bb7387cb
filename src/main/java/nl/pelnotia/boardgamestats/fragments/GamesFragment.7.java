package nl.pelnotia.boardgamestats.fragments;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyGameRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

public class GamesFragment extends SelectableListFragment implements MainActivity.NotificationObserver {
    public interface FilterHandler {
        FilterDefinition handle(String filterTitle, ArrayList<String> selectedItems, FilterSettings filterSettings);
    }

    private boolean selectionMandatory = false;
    private boolean turnOnExpansions = false;

    private boolean processingNotify;
    private List<Integer> moreToNotifyReceived;

    private boolean enableRatings;

    private ArrayList<Game> games = new ArrayList<>();
    private Group selectedGroup = null;
    private FilterDefinition activeFilter;

    private BGGXmlQueuer propertyReader;
    private boolean isSelectForScoreSheet = false;

    private boolean isLoading;
    private int totalToLoadCount;

    // Tracking games for which we have checked the properties this session:
    private HashSet<Integer> checkedBggIds = new HashSet<>();
    private Snackbar snackbar = null;

    private List<Game> allRelevantGames;
    private boolean allRelevantGamesLoading;

    private boolean currentlyCheckingGames;
    private FilterHandler filterHandler;

    private MenuItem selectMenuItem = null;
    private MenuItem filterMenuItem;

    private boolean editingSavedFilter;

    private void updateGames() {
        isLoading = true;
        final DataLoader loader = new DataLoader(getActivity());
        String groupName = getSelectedGameCollectionGroupName();
        // Tag selections are stored with a prefix: "tag:" followed by a tag name, or "tagId:"
        // followed by a uuid. The substring offsets 4 and 6 are those prefix lengths. A bare
        // prefix with nothing after it leaves tag null.
        if (!groupName.startsWith("tag:") && !groupName.startsWith("tagId:")) {
            selectedGroup = loader.getGroup(groupName, "Collection");
        }
        else {
            Tag tag = null;
            if (groupName.startsWith("tag:") && groupName.length() > 4) tag = loader.getTag(groupName.substring(4), "Personal");
            else if (groupName.startsWith("tagId:") && groupName.length() > 6) tag = Tag.getInstance(getActivity(), groupName.substring(6));

            if (tag != null) {
                selectedGroup = loader.getGroup(groupName, "TagFilter");
                // A tag selection is shown as a group filtering on that single tag
                FilterDefinition definition = new FilterDefinition();
                FilterRuleTag tagRule = new FilterRuleTag();
                tagRule.getPositiveTags().add(tag);
                definition.getTagRulesAnd().add(tagRule);
                if (selectedGroup == null) {
                    selectedGroup = Group.createGroup(getActivity(), groupName, "TagFilter", false, true, 0, definition, false);
                }
                else {
                    selectedGroup.setName(groupName);
                    selectedGroup.setFilterDefinition(definition);
                }
            }
        }
        // Fallback lookups run in a fixed order: Basis, then GameFilter, then SavedFilter. The
        // first group found wins.
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "Basis");
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "GameFilter");
        if (selectedGroup == null) selectedGroup = loader.getGroup(groupName, "SavedFilter");

        // The custom filter is not stored in a group but in shared preferences. If nothing is
        // stored there, the current activeFilter is kept.
        if (selectedGroup != null && selectedGroup.getDataName().equals("Custom Filter\u2026")) {
            String definitionString = AppUtils.getSharedPreferenceString(getActivity(), "SelectedCollectionCustomFilter", null);
            if (definitionString != null) {
                activeFilter = new FilterDefinition(getActivity(), definitionString);
            }
        }
        else if (selectedGroup != null && (activeFilter == null || !selectedGroup.getType().equals("SavedFilter"))) {
            activeFilter = selectedGroup.getFilterDefinition(getActivity());
        }

        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).setProgressBarVisibility(true);
        }

        // The query runs on the thread pool. onPostExecute runs on the UI thread and refills the
        // same list object. isLoading is cleared before displayGames so the display sees loading
        // as finished.
        new AsyncTask<String, Void, List<Game>>() {
            @Override
            protected List<Game> doInBackground(String... strings) {
                return loader.getFilteredGames(null, false, null);
            }

            @Override
            protected void onPostExecute(List<Game> loadedGames) {
                games.clear();
                if (loadedGames != null) games.addAll(loadedGames);
                isLoading = false;
                if (mAdapter instanceof MyGameRecyclerViewAdapter) {
                    ((MyGameRecyclerViewAdapter) mAdapter).setProgressBarVisibility(false);
                }
                displayGames(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The selection is persisted rather than held in a field, and updateGames reads it back from
     * shared preferences.
     */
    private void updateSelectedGroup(CollectionDropdownFragment.CollectionDropDownItem item, boolean z) {
        String name = item.getName();
        // The stored key depends on the item type. Tags use "tagId:" plus their uuid, groups use
        // their data name, and anything else uses its display name.
        String tagOrName = item instanceof Tag ? "tagId:" + ((Tag) item).getUuid() : name;
        String groupName = item instanceof Group ? ((Group) item).getDataName() : tagOrName;
        // Selecting games for a play uses a separate key, so it does not change the group selected
        // in the main games list.
        AppUtils.setSharedPreferenceString(getActivity(), isSelecting ? "SelectedGameGroupNameForPlays" : "SelectedGameGroupName", groupName);
        // Clearing activeFilter lets the next load take the new group's own filter definition.
        activeFilter = null;
        editingSavedFilter = false;
        updateSelectedSort();
        reversedPerSort.put(selectedSort, sortReversed);
        sortChanged(selectedSort);
        updateFilterHint();
        updateFilterMenuItem();
    }

    private void updateSnackbar(String text) {
        if (getActivity() == null) return;
        View view = getActivity().findViewById(R.id.coordinatorLayout);
        // A snackbar that is still visible gets its text replaced instead of a second one being
        // stacked on top. Without an activity there is no layout to attach to, so nothing is
        // shown.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.setText(text);
        }
        else {
            snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    @Override
    protected void action1ButtonAction(View v) {
        if (isEditing) setGamesStatusButtonAction(action1Button, getEditingItems());
    }

    @Override
    protected void action2ButtonAction(View v) {
        if (isEditing) editGamesButtonAction(action2Button, getEditingItems());
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_delete_could_not_delete_game;
    }

    @Override
    protected void deleteButtonAction(View v) {
        if (isEditing) deleteGamesButtonAction(deleteButton, getEditingItems());
    }

    @Override
    public void editSelectionChanged(List<DataClass> list) {
        super.editSelectionChanged(list);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setSubtitle(String.format(getString(R.string.n_selected), list.size()));
            }
        }
    }

    /**
     * Only games whose ids are in updatedIds drop their cached copies. The adapter is refreshed
     * even when updatedIds is null.
     */
    public void gameCopyStatusEditFragmentUpdated(List<Long> updatedIds) {
        action1Button.setPressed(false);
        MyGameRecyclerViewAdapter adapter = (MyGameRecyclerViewAdapter) mAdapter;
        if (adapter != null) {
            if (updatedIds != null) {
                for (DataClass dc : getEditingItems()) {
                    if (updatedIds.contains(dc.getId())) {
                        ((Game) dc).resetCopies();
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public FilterDefinition getActiveFilter() {
        return activeFilter;
    }

    /**
     * The load runs synchronously on the calling thread. Passing reload as true forces a fresh
     * query even if a list is already cached.
     */
    public List<Game> getAllRelevantGames(boolean reload) {
        if (allRelevantGames == null || reload) loadAllRelevantGames();
        return allRelevantGames;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public BGGXmlQueuer getPropertyReader() {
        return propertyReader;
    }

    public int getTotalToLoadCount() {
        return totalToLoadCount;
    }

    public void handleSetSort(MenuItem item) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).handleSetSort(item);
        }
    }

    /**
     * Swipe-to-refresh is offered when either the BGG collection sync or the cloud sync would do
     * something.
     */
    @Override
    boolean enableSwipeRefresh() {
        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(getActivity());
        return AppUtils.getBggCollectionSyncer().isSyncEnabled() || cloudSyncer.shouldDoSync();
    }

    @Override
    protected NavFragment.MultipleSelectableAdapter getAdapter() {
        return (NavFragment.MultipleSelectableAdapter) mAdapter;
    }

    @Override
    protected String getFilterHint() {
        if (selectedGroup == null) return getString(R.string.search_filter_games_hint);
        else return String.format(getString(R.string.search_filter_games_group_hint), selectedGroup.getName());
    }

    @Override
    protected String getFilterStatus() {
        if (selectedGroup == null) return getString(R.string.search_filter_games_hint);
        else return String.format(getString(R.string.filter_in_x_hint), selectedGroup.getName());
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_games;
    }

    @Override
    String getSortKey() {
        return getSortKeyForName(getSelectedGameCollectionGroupName());
    }

    @Override
    void dropDownButtonClicked(View v) {
        showCollectionDropdown(v);
    }

    public void collectionGroupSelected(CollectionDropdownFragment.CollectionDropDownItem collectionDropDownItem) {
        updateSelectedGroup(collectionDropDownItem, false);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * An empty list returns immediately, and the handler is not called. Otherwise exactly one of
     * three dialogs is shown. A game with plays blocks the whole deletion. Games whose copies
     * cannot be moved elsewhere get a warning that their collection data will be deleted. All
     * other cases get a plain confirmation.
     */
    void checkGamesToDelete(final List<Game> games, final GameDeletionResultHandler handler) {
        final List<String> playedGames = new ArrayList<>();
        final List<String> gamesToDelete = new ArrayList<>();
        if (games.isEmpty()) return;
        new DataLoader(getActivity());

        for (Game game : games) {
            // A null plays count counts as unplayed.
            if (game.getRealPlaysCount() != null && game.getRealPlaysCount() > 0) playedGames.add(game.getName());
            if (game.getCopies().size() > 0) {
                // There are three outcomes. A null result means the copies are deleted along with
                // the game. An entry with the same uuid already refers elsewhere and has nothing
                // to move. Any other entry receives the copies.
                Game gameAlternative = Game.gameToMoveCopiesToForGame(getActivity(), game, games);
                if (gameAlternative == null) {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has no other available entries, will be deleted including collection.");
                    gamesToDelete.add(game.getName());
                }
                else if (gameAlternative.getUuid().equals(game.getUuid())) {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has no collection items, already refers to another entry.");
                }
                else {
                    Log.d(getClass().getName(), "checkGamesToDelete: " + game.getName() + " has another entry, collection items will be moved.");
                }
            }
        }

        if (!playedGames.isEmpty()) {
            StringBuilder message = new StringBuilder(getString(R.string.alert_cant_delete_game_because_of_plays_text));
            message.append("\n\n");
            for (int i=0; i<playedGames.size(); i++) {
                if (i>0) message.append(", ");
                message.append(playedGames.get(i));
            }

            // This dialog offers only cancel and cannot be dismissed otherwise. As a result,
            // handler.cancelled is the only callback it can produce.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(games.size() == 1 ? R.string.alert_cant_delete_game_title : R.string.alert_cant_delete_games_title))
                    .setMessage(message.toString())
                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (handler != null) handler.cancelled();
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
        else {
            // Both confirmation dialogs report cancelled for the cancel button and also for back
            // or outside-tap dismissal. Deletion starts only from the positive button.
            if (gamesToDelete.size() > 0) {
                StringBuilder message = new StringBuilder();
                if (games.size() == 1) message.append(getString(R.string.alert_delete_game_text));
                else message.append(getString(R.string.alert_delete_games_text));
                message.append("\n\n");
                message.append(getString(R.string.alert_following_games_have_collection_info));
                // The BGG warning is added only when collection sync is on. When ratings are
                // enabled, the message also mentions that details will be removed. Without sync,
                // the list simply follows a colon.
                if (AppUtils.getBggCollectionSyncer().isSyncEnabled()) {
                    if (enableRatings) message.append(getString(R.string.alert_collection_info_will_be_deleted_from_bgg_as_well_including_details));
                    else message.append(getString(R.string.alert_collection_info_will_be_deleted_from_bgg_as_well));
                } else {
                    message.append(":");
                }
                message.append("\n\n");
                for (int i=0; i<gamesToDelete.size(); i++) {
                    if (i>0) message.append(", ");
                    message.append(gamesToDelete.get(i));
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_deleting_collection_info_title)
                        .setMessage(message.toString())
                        .setNeutralButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .setPositiveButton(AppUtils.warningText(getString(games.size() == 1 ? R.string.alert_delete_game_and_copies_button : R.string.alert_delete_games_and_copies_button)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDeleteGames(games, handler);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .create().show();
            }
            else {
                StringBuilder message = new StringBuilder();
                if (games.size() == 1) message.append(getString(R.string.alert_delete_game_text));
                else message.append(getString(R.string.alert_delete_games_text));

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(games.size() == 1 ? R.string.alert_delete_game_title : R.string.alert_delete_games_title))
                        .setMessage(message.toString())
                        .setNeutralButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .setPositiveButton(AppUtils.warningText(getString(games.size() == 1 ? R.string.alert_delete_game_button : R.string.alert_delete_games_button)), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startDeleteGames(games, handler);
                            }
                        })
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (handler != null) handler.cancelled();
                            }
                        })
                        .create().show();
            }
        }
    }

    interface GameDeletionResultHandler {
        void deletionDone();
        void deletionPartlyDone();
        void cancelled();
    }

    /**
     * With nothing stored yet, the list falls back to the "All Games" group.
     */
    public String getSelectedGameCollectionGroupName() {
        return AppUtils.getSharedPreferenceString(getActivity(), isSelecting ? "SelectedGameGroupNameForPlays" : "SelectedGameGroupName", "All Games");
    }

    public boolean isCurrentlyCheckingGames() {
        return currentlyCheckingGames;
    }

    /**
     * The flag prevents overlapping loads. A second call made during a load returns without doing
     * anything, and allRelevantGames keeps its current value.
     */
    public void loadAllRelevantGames() {
        if (!allRelevantGamesLoading) {
            allRelevantGamesLoading = true;
            Log.d(getClass().getName(), "Loading all relevant games");
            allRelevantGames = new DataLoader(getActivity()).getFilteredGames(null, false, null);
            allRelevantGamesLoading = false;
            // The update check is posted to the UI thread, and the flag is tested again there.
            // Checking may have started between this test and the moment the runnable runs.
            if (!currentlyCheckingGames) {
                FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!currentlyCheckingGames) checkForGamesNeedingUpdatedInfo();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clearing the session cache makes every game eligible for a property check again. The flag is
     * reset so the check is not skipped as already running.
     */
    public void loadProperties() {
        checkedBggIds.clear();
        currentlyCheckingGames = false;
        checkForGamesNeedingUpdatedInfo();
    }

    @Override
    public void notifyOfChanges(List<Integer> bggIds) {
        // Re-entrant calls arrive while an earlier notification is still being handled, so they
        // are queued rather than run. A queued empty list means a full refresh is already pending.
        // Further ids are then not appended, because the full refresh covers them.
        if (processingNotify) {
            // Queue the notification; an empty list means everything has to be refreshed
            if (moreToNotifyReceived == null) {
                moreToNotifyReceived = bggIds == null ? new ArrayList<Integer>() : new ArrayList<>(bggIds);
            }
            else if (bggIds == null) {
                moreToNotifyReceived = new ArrayList<>();
            }
            else if (moreToNotifyReceived.size() > 0) {
                moreToNotifyReceived.addAll(bggIds);
            }
            Log.d(getClass().getName(), "Notified of changes, but already processing.");
            return;
        }
        Log.d(getClass().getName(), "Notified of changes!");
        processingNotify = true;
        // A null id list means the set of changed games is unknown, so the whole screen reloads
        // through onResume. Otherwise only the matching rows are updated.
        if (bggIds != null && mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).updateItemsWithBggIds(bggIds);
        }
        else {
            onResume();
        }
        processingNotify = false;
        // The flag is cleared and the queue taken before replaying. That way the recursive call
        // processes the queue instead of queueing it again. Notifications that arrive during the
        // replay start a new queue.
        List<Integer> queued = moreToNotifyReceived;
        if (queued != null) {
            moreToNotifyReceived = null;
            notifyOfChanges(queued);
        }
    }

    @Override
    protected void notifySideIndexVisible(boolean visible) {
        if (mAdapter instanceof MyGameRecyclerViewAdapter) {
            ((MyGameRecyclerViewAdapter) mAdapter).notifySideIndexVisible(visible);
        }
        super.notifySideIndexVisible(visible);
    }

    /**
     * Each recognised request code replaces activeFilter from its own kind of result. A null
     * intent leaves the filter unchanged. After any change, the custom-filter bookkeeping runs and
     * onResume reloads the list. Unrecognised codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10) {
            if (intent != null) {
                ArrayList<String> selectedItems = intent.getStringArrayListExtra("selectedItems");
                if (selectedItems != null) {
                    String filterTitle = intent.getStringExtra("filterTitle");
                    // Without a filterHandler, a list-selection result is ignored.
                    if (filterHandler != null) {
                        activeFilter = filterHandler.handle(filterTitle, selectedItems, null);
                        setCustomFilterIfApplicable();
                        onResume();
                    }
                }
            }
        }
        else if (requestCode == 14) {
            if (intent != null) {
                String definitionString = intent.getStringExtra("filterDefinition");
                if (definitionString != null) {
                    activeFilter = new FilterDefinition(getActivity(), definitionString);
                    setCustomFilterIfApplicable();
                    onResume();
                }
            }
        }
        else if (requestCode == 16) {
            if (intent != null) {
                activeFilter = processBggFilterActivityResult(activeFilter, intent);
                setCustomFilterIfApplicable();
                onResume();
            }
        }
        else if (requestCode == 13) {
            if (intent != null) {
                activeFilter = processTagSelectorActivityResult(getActivity(), activeFilter, intent);
                setCustomFilterIfApplicable();
                onResume();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        displayGames(false);
    }

    /**
     * Every argument is optional and defaults to false. The ratings preference is read only here,
     * so a later change takes effect only when the fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportsEditing = true;
        if (getArguments() != null) {
            selectionMandatory = getArguments().getBoolean("selectionMandatory", false);
            turnOnExpansions = getArguments().getBoolean("turnOnExpansions", false);
            isSelectForScoreSheet = getArguments().getBoolean("isSelectForScoreSheet", false);
        }
        enableRatings = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_games, menu);
        // The base class adds its items after this menu is inflated. The select action is hidden
        // while the fragment is already in selection mode.
        super.onCreateOptionsMenu(menu, inflater);
        selectMenuItem = menu.findItem(R.id.action_select);
        selectMenuItem.setVisible(!isSelecting);
        filterMenuItem = menu.findItem(R.id.action_toggle_filter);
        updateFilterMenuItem();
    }
}
