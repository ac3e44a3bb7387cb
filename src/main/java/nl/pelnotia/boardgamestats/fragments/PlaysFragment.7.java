package nl.pelnotia.boardgamestats.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableItem;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {

    private PlayOverviewFragment.OnPlaysFragmentInteractionListener mListener;

    private FilterSettings filterSettings;
    private Tag selectedTag;
    private boolean showingAllPlays;
    private boolean selectingBaseGame;

    private View tagFilter;

    ArrayList<Play> plays;
    /**
     * A null playCount means the status text is shown empty.
     */
    Integer playCount = 0;
    Integer lastSelectedCount;

    private int browseIndex;

    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;

    /**
     * A negative count leaves lastSelectedCount as it was, so a caller can refresh the text
     * without changing the selection part. Null clears that part. Example: playCount 1234 with 3
     * selected gives the plural text with "1,234" in an English locale, then ", " and the selected
     * text.
     */
    private void updateStatusText(Integer selectedCount) {
        if (getView() == null) return;

        if (selectedCount == null || selectedCount >= 0) {
            this.lastSelectedCount = selectedCount;
        }

        updateFilterStats2Button();

        TextView statusText = getView().findViewById(R.id.statusText);
        if (statusText != null) {
            if (playCount == null) {
                statusText.setText("");
            } else {
                try {
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    // A count of exactly 1 uses the singular string with the raw number; 0 and
                    // every other count use the plural string with a locale-formatted number.
                    statusText.setText(playCount != 1 ? String.format(getString(R.string.xp_plays), nf.format(playCount)) : String.format(getString(R.string.n_play), playCount));
                    if (this.lastSelectedCount != null) {
                        statusText.setText(statusText.getText() + ", " + String.format(getString(R.string.x_selected), nf.format(this.lastSelectedCount)));
                    }
                } catch (Exception e) {
                    // Any formatting failure, such as a string resource whose placeholders do not
                    // match, leaves the status text empty instead of throwing.
                    statusText.setText("");
                }
            }
        }
    }

    /**
     * The label is bold when the tag filter matches at least one play and italic otherwise.
     * filterSettings must already be set once tagFilter exists.
     */
    private void updateTagFilterLabel() {
        if (tagFilter == null) return;
        TextView filterLabel = tagFilter.findViewById(R.id.filter_bar_item_label);
        if (filterLabel != null) {
            int tagPlaysCount = countForTagFilter();
            filterLabel.setText(titleForTagFilter(tagPlaysCount, filterSettings.hasNegativeTagFilter()));
            filterLabel.setTypeface(filterLabel.getTypeface(), tagPlaysCount >0 ? Typeface.BOLD : Typeface.ITALIC);
        }
    }

    @Override
    protected void action1ButtonAction(View view) {
        if (isEditing) {
            editPlaysButtonAction(getEditingItems());
        }
    }

    @Override
    protected void action2ButtonAction(View view) {
        if (isEditing) {
            sharePlaysButtonAction(getEditingItems());
        }
    }

    @Override
    protected void deleteButtonAction(View view) {
        if (isEditing) {
            deletePlaysButtonAction(getEditingItems());
        }
    }

    /**
     * The full play list is loaded before the superclass selects everything, so the selection
     * covers all plays and not only the ones filtered into view.
     */
    @Override
    protected void allButtonAction(View view) {
        if (isEditing && myPlayRecyclerViewAdapter != null) {
            loadAllPlays();
            myPlayRecyclerViewAdapter.setPlays(plays);
            super.allButtonAction(view);
        }
    }
    @Override
    protected MultipleSelectableAdapter getAdapter() {
        return myPlayRecyclerViewAdapter;
    }

    @Override
    public void editSelectionChanged(List<DataClass> selectedItems) {
        super.editSelectionChanged(selectedItems);
        updateStatusText(selectedItems.size());
    }

    @Override
    public int getNavDrawerItemId() {
        if (showingAllPlays) {
            return R.id.nav_plays;
        }
        return super.getNavDrawerItemId();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails at once.
        if (context instanceof PlayOverviewFragment.OnPlaysFragmentInteractionListener) {
            mListener = (PlayOverviewFragment.OnPlaysFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    public int browseGetCurrentIndex() {
        return browseIndex;
    }

    /**
     * At either end the index stays put and the same play is returned again. plays must hold at
     * least one item; an index set out of range through browseSetCurrentIndex makes get throw.
     */
    public Play browseGetNextItem() {
        if (browseHasNextItem()) {
            ++browseIndex;
        }
        return plays.get(browseIndex);
    }

    public Play browseGetPreviousItem() {
        if (browseHasPreviousItem()) {
            --browseIndex;
        }
        return plays.get(browseIndex);
    }

    public boolean browseHasNextItem() {
        // With 3 plays, a next item exists for indexes 0 and 1 only.
        return browseIndex < plays.size() - 1;
    }

    public boolean browseHasPreviousItem() {
        return browseIndex > 0;
    }

    public void browseSetCurrentIndex(int index) {
        browseIndex = index;
    }

    public boolean isFiltering() {
        return filterSettings != null && filterSettings.isFilterActive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8 returns either an object selection, with result 9, or updated filter settings,
        // with any other result.
        if (requestCode ==  8) {
            if (data != null) {
                if (resultCode == 9) {
                    // An id of 0 means no object was returned, and every branch except Version
                    // ignores it.
                    final long selectedObjectId = data.getLongExtra("selectedObjectId", 0l);
                    String selectedObjectType = data.getStringExtra("selectedObjectType");
                    // The edited plays are taken from the current selection at the moment the
                    // result arrives.
                    final ArrayList<Play> selectedPlays = toPlaysList(getEditingItems());
                    // Nothing happens when no plays are selected or no object type came back.
                    if (selectedObjectType != null && selectedPlays != null && selectedPlays.size() > 0) {
                        if (selectedObjectType.equals("Game") && selectedObjectId != 0) {
                            Log.d(getClass().getName(), "Selected objectId: " + selectedObjectId + ", selectedPlaysCount: " + getEditingItems().size());
                            // There are two modes. Without selectingBaseGame the played game is
                            // simply replaced. With it, the selected game becomes the base game
                            // and the previous game is moved into the expansion list.
                            if (!selectingBaseGame) {
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.alert_changing_game_title))
                                        .setMessage(getString(R.string.alert_changing_game_text))
                                        .setPositiveButton(getString(R.string.alert_change_game_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Integer bggId = null;
                                                for (Play play : selectedPlays) {
                                                    play.setPlayedGameId(selectedObjectId);
                                                    play.saveToDatabase(getActivity());
                                                    // Every selected play gets the same game, so the BGG
                                                    // id of the first play's new game stands for all of
                                                    // them.
                                                    if (bggId == null) bggId = play.getPlayedGame().getBggId();
                                                }

                                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                                }

                                                Play.autoPostToBgg(getActivity(), selectedPlays, bggId, myPlayRecyclerViewAdapter);
                                                AppUtils.notifyDataUpdated();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.alert_cancel_button), null)
                                        .create();
                                dialog.show();
                            } else {
                                final Game selectedGame = Game.getInstance(getActivity(), selectedObjectId);
                                if (selectedGame != null) {
                                    String format = getString(R.string.change_to_expansion_plays_confirmation_text);
                                    final String confirmationText = String.format(format, selectedPlays.size(), selectedGame.getName());
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(getString(R.string.alert_title_confirm_changes))
                                            .setMessage(confirmationText)
                                            .setPositiveButton(getString(R.string.alert_change_game_button), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Plays already on the selected game are left
                                                    // unchanged, but they are still passed to the cloud
                                                    // save and the BGG post below.
                                                    for (Play play : selectedPlays) {
                                                        // should only proceed if base game is already different...
                                                        if (play.getPlayedGameId().equals(selectedGame.getId())) {
                                                            continue;
                                                        }

                                                        Game originalGame = play.getPlayedGame();
                                                        play.setPlayedGame(selectedGame);

                                                        boolean existing = false;
                                                        Play.ExpansionPlay expansionPlayToDelete = null;
                                                        // Before the loop, originalGame is captured so the
                                                        // old base game can become an expansion. In the
                                                        // loop, existing records that the old base game is
                                                        // already listed as an expansion, so it is not added
                                                        // twice. expansionPlayToDelete finds the new base
                                                        // game among the expansions, since it cannot stay
                                                        // listed as its own expansion.
                                                        for (Play.ExpansionPlay existingExpPlay : play.getExpansionPlays()) {
                                                            if (existingExpPlay.getExpansionGameId().equals(originalGame.getId())) {
                                                                existing = true;
                                                            }
                                                            if (existingExpPlay.getExpansionGameId().equals(selectedGame.getId())) {
                                                                expansionPlayToDelete = existingExpPlay;
                                                            }
                                                        }

                                                        // The matching expansion play is removed only after
                                                        // the loop, so the list is never changed while it is
                                                        // being iterated.
                                                        if (expansionPlayToDelete != null) {
                                                            // An expansion play with a BGG id above zero has its
                                                            // id appended to the "playExpBggIdsToDelete"
                                                            // metadata list. The HashSet merges it with any ids
                                                            // already stored and drops duplicates; for example,
                                                            // stored [5, 7] plus 7 gives [5, 7].
                                                            if (expansionPlayToDelete.getBggId() != null && expansionPlayToDelete.getBggId() > 0) {
                                                                Object existingValueObj = AppUtils.valueForKeyInMetaData("playExpBggIdsToDelete", play.getMetaData());
                                                                HashSet<Integer> deletedIds = new HashSet<>();
                                                                if (existingValueObj instanceof List) {
                                                                    deletedIds.addAll((List<Integer>) existingValueObj);
                                                                }
                                                                deletedIds.add(expansionPlayToDelete.getBggId());
                                                                play.setMetaData(AppUtils.setValueForKeyInMetaData("playExpBggIdsToDelete", new ArrayList<>(deletedIds), play.getMetaData()));
                                                            }
                                                            play.getExpansionPlays().remove(expansionPlayToDelete);
                                                        }

                                                        if (!existing) {
                                                            Play.ExpansionPlay expPlay = play.addExpansionPlayInstance();
                                                            expPlay.setExpansionGame(originalGame);
                                                        }
                                                        play.saveToDatabase(getActivity());
                                                    }

                                                    myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                                    if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                                        AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                                                    }

                                                    Play.autoPostToBgg(getActivity(), selectedPlays, selectedGame.getBggId(), myPlayRecyclerViewAdapter);
                                                    AppUtils.notifyDataUpdated();

                                                    // Unlike the plain game change, this branch ends
                                                    // edit mode after applying the change.
                                                    setIsEditing(false);
                                                    myPlayRecyclerViewAdapter.setEditing(isEditing);
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.alert_cancel_button), null)
                                            .create();
                                    dialog.show();
                                }
                            }
                        } else if (selectedObjectType.equals("Location") && selectedObjectId != 0) {
                            for (Play play : selectedPlays) {
                                play.setPlayLocationId(selectedObjectId);
                                play.saveToDatabase(getActivity());
                            }

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();

                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                            }

                            Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                            AppUtils.notifyDataUpdated();
                        } else if (selectedObjectType.equals("Player") && selectedObjectId != 0) {
                            Player selectedPlayer = Player.getInstance(getActivity(), selectedObjectId);
                            String playerUuid = selectedPlayer != null ? selectedPlayer.getUuid() : null;
                            // A player without a uuid leaves all plays unchanged.
                            if (playerUuid != null) {
                                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                                for (Play play : selectedPlays) {
                                    // The owner, game copy and version are kept only in play
                                    // metadata. These three branches never call autoPostToBgg.
                                    play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid",  playerUuid, play.getMetaData()));
                                    boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                    play.saveToDatabase(getActivity());
                                    // saveToDatabase sets a new modification time. Copying it into
                                    // the last BGG sync makes a play that was in sync before still
                                    // count as in sync.
                                    if (!alreadyModified) {
                                        play.setLastBggSync(play.getModificationDateTime());
                                        databaseHelper.update(play);
                                    }
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                }
                            }
                        } else if (selectedObjectType.equals("GameCopy") && selectedObjectId != 0) {
                            GameCopy selectedGameCopy = GameCopy.getInstance(getActivity(), selectedObjectId);
                            if (selectedGameCopy != null) {
                                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                                for (Play play : selectedPlays) {
                                    play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameCopyUuid", selectedGameCopy.getUuid(), play.getMetaData()));
                                    boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                    play.saveToDatabase(getActivity());
                                    if (!alreadyModified) {
                                        play.setLastBggSync(play.getModificationDateTime());
                                        databaseHelper.update(play);
                                    }
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                                }
                            }
                        } else if (selectedObjectType.equals("Version")) {
                            DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(getActivity());
                            for (Play play : selectedPlays) {
                                play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameBggVersion", data.getStringExtra("selectedObject"), play.getMetaData()));
                                boolean alreadyModified = play.isModifiedSinceLastBggSync();  // a play that was in sync with BGG before this change stays marked as in sync
                                play.saveToDatabase(getActivity());
                                if (!alreadyModified) {
                                    play.setLastBggSync(play.getModificationDateTime());
                                    databaseHelper.update(play);
                                }
                            }

                            myPlayRecyclerViewAdapter.notifyDataSetChanged();

                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(selectedPlays, true);
                            }
                        }
                    }
                } else {
                    FilterSettings fs = (FilterSettings) data.getSerializableExtra("filterSettings");
                    if (fs != null) {
                        filterSettings = fs;
                    }
                    // Filters are saved under "Plays" only for the all-plays list, so a narrower
                    // list does not overwrite the stored filter. The updated flag is cleared once
                    // they are saved.
                    if (filterSettings.isUpdated() && showingAllPlays) {
                        filterSettings.saveForContextName(getActivity(), "Plays");
                        filterSettings.setUpdated(false);
                    }
                }
            }
        } else if (requestCode == 12) { // board variant and expansion options editor
            if (data != null) {
                final SelectableSet selectedOptions = (SelectableSet) data.getSerializableExtra("selectedOptions");
                final ArrayList<Play> selectedPlays = toPlaysList(getEditingItems());
                if (selectedOptions != null) {
                    // Both flags are read independently and both branches may run for the same
                    // result.
                    boolean boardVariants = data.getBooleanExtra("isBoardVariant", false);
                    boolean baseGameExpansions = data.getBooleanExtra("isExpansion", false);

                    if (boardVariants) {
                        for (Play play : selectedPlays) {
                            ArrayList<String> newValues = new ArrayList<>();
                            List<String> optionsIn = Play.listFromOptionsString(play.getBoard());

                            // Options not in the returned set are dropped. The "*NONE SELECTED*"
                            // placeholder is never stored. An option a play already had is kept.
                            // An option the play lacks is added only if it is not partly selected,
                            // so a partly selected option is not spread to plays that did not have
                            // it.
                            for (SelectableItem out : selectedOptions.getSingleItems()) {
                                if (out.getName().equalsIgnoreCase("*NONE SELECTED*")) {
                                    continue;
                                }
                                if (optionsIn.contains(out.getName())) {
                                    newValues.add(out.getName());
                                } else {
                                    if (!out.isPartlySelected()) {
                                        newValues.add(out.getName());
                                    }
                                }
                            }

                            String optionValue = Play.optionStringFromList(newValues);
                            play.setBoard(optionValue);
                            play.saveToDatabase(getActivity());
                        }

                        myPlayRecyclerViewAdapter.notifyDataSetChanged();

                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                        }

                        Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                        AppUtils.notifyDataUpdated();

                        setIsEditing(false);
                        myPlayRecyclerViewAdapter.setEditing(isEditing);
                    }

                    if (baseGameExpansions) {
                        // Games for new expansions are created first, and the plays are updated
                        // only in the callback, so every expansion game exists before a play
                        // refers to it.
                        Play.createNewGamesForExpansions(getActivity(), selectedOptions, new Play.CreateGamesForExpansionsCallback() {
                            @Override
                            public void gamesCreated() {
                                for (Play play : selectedPlays) {
                                    Play.updatePlayWithExpansions(getActivity(), play, selectedOptions, null);
                                    play.saveToDatabase(getActivity());
                                }

                                myPlayRecyclerViewAdapter.notifyDataSetChanged();

                                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                    // sync the games first, then save the plays
                                    AppUtils.getCloudSyncer(getActivity()).syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                        @Override
                                        public void syncCompleted(int errors) {
                                            AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(new ArrayList<Play>(selectedPlays), true);
                                        }
                                    });
                                }

                                Play.autoPostToBgg(getActivity(), selectedPlays, null, myPlayRecyclerViewAdapter);
                                AppUtils.notifyDataUpdated();

                                setIsEditing(false);
                                myPlayRecyclerViewAdapter.setEditing(isEditing);
                            }
                        });
                    }
                }
            }
        } else if (requestCode == 13) { //tag filter
            if (data != null) {
                // The tag selector result is split into positive and negative tag id lists built
                // from its AND rules. These are always saved under "Plays", and the single
                // selected tag is cleared.
                Pair<List<List<Long>>,List<List<Long>>> positiveNegativeTagIdList = FilterRuleTag.getPositiveNegativeTagIdList(
                        GamesFragment.processTagSelectorActivityResult(getActivity(), null, data).getTagRulesAnd());
                filterSettings.setPositiveNegativeTagIdsList(positiveNegativeTagIdList);
                filterSettings.saveForContextName(getActivity(), "Plays");

                selectedTag = null;
                filterSettings.setUpdated(false);
            }
        } else {
            // Request codes not handled here go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
