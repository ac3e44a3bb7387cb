package nl.pelnotia.boardgamestats.fragments;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {
    private DataLoader dataLoader;
    private FilterSettings filterSettings;
    private long[] fixedPlayIdList;
    private int lastLoadedPlayCount;
    private int loadedPlayCount;
    private long mGameId;
    private long mLocationId;
    private long mPlayerId;
    private boolean nowLoadingPlays;
    private boolean onlyImported;
    private boolean onlyUnposted;
    private int onlyWithImagesType;
    private boolean onlyWithoutGame;
    private boolean playTaggingActive;
    ArrayList<Play> plays;
    private SelectableSet selectedBaseGames;
    private SelectableSet selectedBoards;
    private SelectableSet selectedExpansions;
    private String selectedRole;
    private Tag selectedTag;
    private boolean taggingActive;
    Integer playCount = 0;
    private int batchSize = 100;
    private int selectedPlayerCount = -1;

    private void deletePlaysButtonAction(List<DataClass> interactibleObjects){
        ArrayList<Play> playsToDelete = toPlaysList(interactibleObjects);
        // No dialog is shown when the selection holds no plays.
        if (playsToDelete.size() == 0){
            return;
        }

        AppUtils.askAndDeletePlays(getActivity(), playsToDelete, false, new AppUtils.DeleteDialogResult() {
            @Override
            public void objectDeleted() {
            // After a deletion edit mode is left, the adapter is told, and the list is reloaded.
            // The cancel callbacks below leave selection and edit mode as they were.
            setIsEditing(false);
            myPlayRecyclerViewAdapter.setEditing(isEditing);
            reloadLoadedPlays();
            }

            @Override
            public void deletionCancelled() {

            }

            @Override
            public void dialogCancelled() {

            }

        });
    }

    private void doLoadPlays(boolean firstExecution){
        // Stays true until the list and counts are updated below.
        nowLoadingPlays = true;
        int playsToLoad = batchSize;
        ArrayList<Play> newPlays = null;

        // The first load and every load for a set game pass a count of 0 instead of batchSize. The
        // offset is still loadedPlayCount.
        if (firstExecution || mGameId != 0){
            playsToLoad = 0;
        }

        // Branch order sets priority: game, player, location, imported, unposted, without game,
        // with images, then all plays. Only the first matching mode is used.
        if (mGameId != 0) {
            newPlays = dataLoader.getPlaysForGameId(mGameId, playsToLoad, loadedPlayCount, filterSettings, selectedPlayerCount, selectedBoards, selectedBaseGames, selectedExpansions, selectedTag == null ? null : selectedTag.getId(), selectedRole, mPlayerId > 0 ? mPlayerId : null, fixedPlayIdList);
        } else if (mPlayerId != 0 && (!filterSettings.isFilterActive() || filterSettings.getFilteredPlayerIds().size() == 1 && filterSettings.getFilteredPlayerIds().get(0).equals(mPlayerId) && !filterSettings.isExactPlayerFilter())){
            newPlays = dataLoader.getPlaysForPlayerId(mPlayerId, playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        } else if (mLocationId != 0){
            newPlays = dataLoader.getPlaysForLocationId(mLocationId, playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyImported){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, onlyImported, false, 0, false, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyUnposted){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, false, 0, onlyUnposted, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyWithoutGame){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, onlyWithoutGame, 0, false, selectedTag == null ? null : selectedTag.getId());
        } else if (onlyWithImagesType > 0){
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, false, false, onlyWithImagesType, false, selectedTag == null ? null : selectedTag.getId());
        } else {
            newPlays = dataLoader.getAllPlays(playsToLoad, loadedPlayCount, filterSettings, selectedTag == null ? null : selectedTag.getId());
        }

        // For a game the total comes from what is loaded. A first load returning 40 gives 40; a
        // later load with 100 already loaded and 20 new gives 120.
        if (mGameId != 0 ) {
            int oldPlaysCount = firstExecution ? 0 : loadedPlayCount;
            playCount = oldPlaysCount + newPlays.size();
        } else {
            updatePlaysCount();
        }
        // Holds only the size of this batch, not the running total.
        lastLoadedPlayCount = newPlays.size();

        // With a board, base game, expansion, role or fixed-id filter the result replaces the list
        // instead of extending it. loadedPlayCount was already used as the offset above.
        if (selectedBoards != null && selectedBoards.isFilterActive()){
            plays.clear();
        } else if (selectedBaseGames != null && selectedBaseGames.isFilterActive()){
            plays.clear();
        } else if (selectedExpansions != null && selectedExpansions.isFilterActive()){
            plays.clear();
        } else if (selectedRole != null){
            plays.clear();
        } else if (fixedPlayIdList != null && fixedPlayIdList.length > 0){
            plays.clear();
        }

        plays.addAll(newPlays);
        // Taken after the clear or append, so the next call's offset matches what the list now
        // holds.
        loadedPlayCount = plays.size();
        nowLoadingPlays = false;
    }


    private void editPlaysAddComment(ArrayList<Play> interactibleObjects){
        LinearLayout layout = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins scale with system display density, e.g. density 2.0 gives 40px at the sides and
        // 6px above and below.
        int margin = (int)(Resources.getSystem().getDisplayMetrics().density * 20);
        int topMargin = (int)(Resources.getSystem().getDisplayMetrics().density * 3);
        lp1.setMargins(margin, topMargin, margin, topMargin);
        input.setLayoutParams(lp1);
        layout.addView(input);
        input.setVerticalScrollBarEnabled(true);
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
        input.setHint(getString(R.string.the_comment_will_be_added_to_existing_comments));
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_add_comment_title))
                .setView(layout)
                .setPositiveButton(getString(R.string.alert_save_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newComment = input.getText().toString();
                        // Only a fully empty entry is ignored; whitespace is still appended.
                        if (newComment.length() == 0){
                            return;
                        }

                        for (Play play : interactibleObjects) {
                            // An empty existing comment is replaced. Otherwise the new text goes
                            // on a new line.
                            if (AppUtils.isEmpty(play.getComments())){
                                play.setComments(newComment);
                            } else {
                                play.setComments(play.getComments() + "\n" + newComment);
                            }
                            play.saveToDatabase(getActivity());
                        }
                        myPlayRecyclerViewAdapter.notifyDataSetChanged();

                        // Cloud upload runs only when syncing is enabled. Auto-posting is
                        // attempted either way.
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()){
                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(interactibleObjects, true);
                        }

                        Play.autoPostToBgg(getActivity(), interactibleObjects, null, myPlayRecyclerViewAdapter);
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                .create()
                .show();
    }

    private void editPlaysButtonAction(ArrayList<DataClass> interactibleObjects){
        ArrayList<Play> playsToEdit = toPlaysList(interactibleObjects);
        if (playsToEdit.size() == 0){
            return;
        }

        // Counts ignored plays and distinct games. Plays without a game add nothing to the set, so
        // nGames can be 0.
        int ignoreForStatsSet = 0;
        Set<Game> games = new HashSet<>();
        for (Play play : playsToEdit) {
            if (play.getIgnoreStats()){
                ignoreForStatsSet++;
            }
            if (play.getPlayedGame() != null) {
                games.add(play.getPlayedGame());
            }
        }
        final int nGames = games.size();

        PopupMenu popup = new PopupMenu(getActivity(), action1Button);
        popup.getMenuInflater().inflate(R.menu.plays_edit_menu, popup.getMenu());

        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem menuItem = popup.getMenu().getItem(i);

            // Merging into one play needs more than one distinct game. Editing expansions or
            // boards needs exactly one. Hiding these keeps games.iterator().next() below from
            // running on an empty set.
            if (menuItem.getItemId() == R.id.menu_make_one_play_with_expansions) {
                menuItem.setVisible(nGames > 1);
            }

            if (menuItem.getItemId() == R.id.menu_edit_expansions) {
                menuItem.setVisible(nGames == 1);
            }

            if (menuItem.getItemId() == R.id.menu_edit_boards_variants) {
                menuItem.setVisible(nGames == 1);
            }
        }

        // Tag editing shows only when both tagging and play tagging are active.
        if (!taggingActive || !playTaggingActive){
            final MenuItem editTagsMenuItem = popup.getMenu().findItem(R.id.menu_edit_tags);
            if (editTagsMenuItem != null) {
                editTagsMenuItem.setVisible(false);
            }
        }

        // Copied to a final local so the anonymous listener can read it.
        final int ignoreForStatsSet2 = ignoreForStatsSet;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_set_game) {
                    editPlaysSetGame(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_set_location) {
                    editPlaysSetLocation(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_add_comment) {
                    editPlaysAddComment(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_change_ignored) {
                    editPlaysChangeIgnoreForStats(playsToEdit, ignoreForStatsSet2);
                }
                if (item.getItemId() == R.id.menu_change_scoring_settings) {
                    editPlaysChangeScoringSettings(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_set_played_copy) {
                    editPlaysSetPlayedCopy(nGames, playsToEdit);
                }
                if (item.getItemId() == R.id.menu_make_one_play_with_expansions) {
                    editPlaysMakeOnePlay(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_change_to_expansion_plays) {
                    editPlaysChangeToExpansionPlays(playsToEdit);
                }
                if (item.getItemId() == R.id.menu_edit_expansions) {
                    editPlaysEditExpansions(playsToEdit, games.iterator().next());
                }
                if (item.getItemId() == R.id.menu_edit_boards_variants) {
                    editPlaysEditBoardsVariants(playsToEdit, games.iterator().next());
                }
                if (item.getItemId() == R.id.menu_edit_tags) {
                    // Uses getEditingItems() rather than playsToEdit, so plays are not filtered
                    // out here.
                    editTags(getEditingItems());
                }
                // Returning true marks every click as handled.
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                PlaysFragment.this.action1Button.setPressed(false);
            }
        });

        popup.show();
        // The button is pressed 70 ms after the popup opens and released when it is dismissed.
        action1Button.postDelayed(new Runnable() {
            @Override
            public void run() {
                PlaysFragment.this.action1Button.setPressed(true);
            }
        }, 70);
    }

    private void editPlaysChangeIgnoreForStats(ArrayList<Play> playsToEdit, int ignoreForStatsSet) {
        final int nTotal = playsToEdit.size();
        // Three messages: all ignored, none ignored, or a count, e.g. "of these 5 plays 2" for a
        // mixed selection.
        String msg = ignoreForStatsSet == nTotal ? getString(R.string.all_these_plays_are_ignored_for_stats) : ignoreForStatsSet == 0 ? getString(R.string.all_these_plays_are_not_ignored) : String.format(getString(R.string.of_these_x_plays_y_are_set_to_ignored), nTotal, ignoreForStatsSet);
        View.OnClickListener onClickSetToIgnored = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIgnoredForPlays(true, playsToEdit);
            }
        };

        List<String> strings = new ArrayList<>();
        List<View.OnClickListener> onClicks = new ArrayList<>();
        // "Remove ignore" is offered when any play is ignored, and "set ignore" when any is not. A
        // mixed selection gets both buttons. The caller returns early on empty input, so at least
        // one button is always added.
        if (ignoreForStatsSet > 0){
            strings.add(getString(R.string.alert_remove_ignore_for_stats_from_all));
            onClicks.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setIgnoredForPlays(false, playsToEdit);
                }
            });
            if (ignoreForStatsSet < nTotal){
                strings.add(getString(R.string.alert_set_all_to_ignore_for_stats));
                onClicks.add(onClickSetToIgnored);
            }
        } else {
            if (ignoreForStatsSet < nTotal){
                strings.add(getString(R.string.alert_set_all_to_ignore_for_stats));
                onClicks.add(onClickSetToIgnored);
            }
        }

        AppUtils.displayMultiButtonAlert(getActivity(), getString(R.string.alert_change_ignore_for_stats_title), msg, strings.toArray(new String[0]), onClicks.toArray(new View.OnClickListener[0]), true, null, null);
    }

}
