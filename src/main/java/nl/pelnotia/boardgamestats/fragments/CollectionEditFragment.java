/*
 * Shows and edits the collection copies of one game. onCreate loads the game and its sorted copies
 * from the arguments. It may then fetch unloaded private details, open one existing copy for
 * editing, or create a new copy. onCreateView starts a cloud check, which falls back to a BGG
 * collection check when the cloud has no changed version, and onResume redraws the list through
 * CollectionFragmentHelper. saveChanges writes the working list of copies back to the database,
 * then starts a BGG collection update and a cloud save. The dirty flag drives both the title and
 * whether the save menu item is enabled.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyCollectionRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * Implements the helper interface so CollectionFragmentHelper, which receives this fragment in
 * editGameCopy and display, can read and replace firstStatelessCollectionItem.
 */
public class CollectionEditFragment extends EditFragment implements CollectionFragmentHelper.CollectionFragmentInterface {

    private static final String ARG_PARAM_GAME_ID = "paramGameId";
    /**
     * Keys for the optional arguments; onCreate reads absent keys back as 0 rather than null.
     */
    private static final String ARG_PARAM_SHOW_GAME_COPY_ID = "showGameCopyId", ARG_PARAM_GAME_COPY_STATUS = "gameCopyStatus", ARG_PARAM_FIRST_STATELESS_COLLECTION_ITEM = "firstStatelessCollectionItem";
    /**
     * showGameCopyId selects what onCreate does: a positive id opens that copy, -1 creates a new
     * copy, and 0 does neither.
     */
    private Long mParamGameId, showGameCopyId;
    /**
     * Collection status in its bitmap-with-wishlist form, applied to the copy that is opened or
     * created.
     */
    private Integer gameCopyStatus;

    private Game mGame;
    /**
     * Working list edited on this screen; it can differ from the database until saveChanges
     * deletes database copies missing from it and saves the rest.
     */
    private List<GameCopy> gameCopies;
    /**
     * BGG collection item not yet tied to a copy; it comes from the arguments or a BGG update
     * result and is used up when a new copy is created.
     */
    private BGGCollectionItem firstStatelessCollectionItem;
    private RecyclerView recyclerView;
    private MenuItem saveMenuItem;
    private MyCollectionRecyclerViewAdapter mAdapter;

    /**
     * Set when the fragment is constructed; saveChanges updates metadata only for copies modified
     * after this moment.
     */
    private Date screenLoadDate = new Date();
    /**
     * Lets the merged-game lookup after a PostFailed run only once, since that lookup calls
     * checkForUpdatesOnBgg again and would otherwise repeat on every failure.
     */
    private boolean checkedForBggIdChange;

    AlertDialog loadingPrivateDataDialog;

    /**
     * Does nothing unless the game has a positive BGG id and the collection syncer says a check is
     * due; the result arrives asynchronously in the handler below.
     */
    private void checkForUpdatesOnBgg() {
        BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();
        if (mGame != null && mGame.getBggId() != null && mGame.getBggId() > 0) {
            if (collSyncer.shouldCheckForChanges()) {
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                final BGGCollectionSyncer.UpdateCollectionForBggIdHandler completion = new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorString, List<CollectionSyncDiff> diffs, int changedCount, int newCount, int bggOnlyCount, int copiesWithoutCollId, int copyNotFoundCount, List<BGGCollectionItem> updatedCollectionItems, boolean wasLoggedIn) {
                        boolean changesDetected = false;
                        // Any diff with a status other than NoDifference counts as a change; an
                        // empty list leaves changesDetected false.
                        for (CollectionSyncDiff diff:diffs) {
                            if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                                changesDetected = true;
                                break;
                            }
                        }

                        // Keeps the first returned item so a copy created later can be filled from
                        // it.
                        if (updatedCollectionItems != null && updatedCollectionItems.size() > 0)
                            firstStatelessCollectionItem = updatedCollectionItems.get(0);

                        // Only a finished sync with real differences and automatic syncing enabled
                        // updates the collection history and saves the game. If cloud sync is on,
                        // the game is also pushed and deleted objects are synced afterwards,
                        // whatever the push result.
                        if (status == BGGPlaySyncer.BGGSyncStatus.Done && changesDetected &&
                                collSyncer.shouldSyncChangesAutomatically()) {
                            // If changes were synced, set current collection history

                            mGame.gameForCopies().updateCollectionHistory();
                            mGame.saveToDatabase(getActivity());

                            if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                                ArrayList<Game> games = new ArrayList<>();
                                games.add(mGame);
                                AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(games, true, new BGStatsAppComSyncer.SuccessCallback() {
                                    @Override
                                    public void result(boolean success) {
                                        AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                                    }
                                });
                            }
                        }

                        // A failed post may mean BGG now uses another id for this game; a found id
                        // replaces the old one and the whole check runs again. The return keeps
                        // the list unchanged until that retry reports.
                        if (status == BGGPlaySyncer.BGGSyncStatus.PostFailed && !checkedForBggIdChange) {
                            // maybe BGG id was changed?
                            checkedForBggIdChange = true;
                            BGGXmlQueuer.checkForMergedGame(getActivity(), mGame.getBggId(), new BGGXmlQueuer.CheckForMergedGameResult() {
                                @Override
                                public void done(Integer newBggId) {
                                    if (newBggId != null) mGame.setBggId(newBggId);
                                    checkForUpdatesOnBgg();
                                }
                            });
                            return; // don't display changes yet
                        }
                        // Resetting the copies reloads them from the database, so the re-sorted
                        // list given to the adapter shows the synced data.
                        if (collSyncer.shouldSyncChangesAutomatically() && status == BGGPlaySyncer.BGGSyncStatus.Done && changesDetected) {
                            mGame.gameForCopies().resetCopies();
                            gameCopies = mGame.gameForCopies().getSortedCopies();
                            if (mAdapter != null) mAdapter.setData(gameCopies);
                        }
                    }
                };
                collSyncer.updateCollectionForGameId(mGame.getBggId(), !collSyncer.shouldSyncChangesAutomatically(), true, completion);
            }
        }
    }

    /**
     * The cloud check comes first and the BGG check runs only when the cloud reports no changed
     * data or cloud sync is off.
     */
    private void checkUpdateInCloudAndBgg() {
        final BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());
        if (syncer.shouldDoSync()) {
            syncer.checkDataUpdatedInCloud(mGame, new BGStatsAppComSyncer.SyncUpdatedCallback() {
                @Override
                public void result(int changedCount, int mergedCount) {
                    if (changedCount > 0) {
                        // When the cloud has a newer version, the user may load it; after that
                        // sync completes the screen is popped from the back stack so stale local
                        // edits are not shown.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.alert_cloud_update_available_title));
                        alert.setMessage(getString(R.string.alert_cloud_game_update_necessary_text));
                        alert.setPositiveButton(getString(R.string.alert_load_cloud_version_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                syncer.syncObjectsWithCloud(mGame, new BGStatsAppComSyncer.SyncCompletionHandler() {
                                    @Override
                                    public void syncCompleted(int result) {
                                        // go back in backstack
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                });
                            }
                        });
                        // The alert has only a positive button, so the BGG check is not run on
                        // this path.
                        alert.show();
                    } else {
                        checkForUpdatesOnBgg();
                    }
                }
            });
        } else {
            checkForUpdatesOnBgg();
        }

    }

    /**
     * Looks up the copy by showGameCopyId, not by the parameter, and applies gameCopyStatus to it
     * before opening the helper's editor. A differing stored status marks the screen dirty so the
     * change gets saved.
     */
    private void displayGameCopyDetails(long copyId) {
        for (GameCopy copy : gameCopies) {
            // Copies without an id, such as unsaved new ones, never match; the loop stops at the
            // first match, and no match does nothing.
            if (copy.getId() != null && this.showGameCopyId.longValue() == copy.getId().longValue()) {
                if (copy.getCollectionStatus().bitmapWithWishlist() != this.gameCopyStatus) {
                    setDirty(true);
                }
                copy.setCollectionStatus(CollectionStatus.instanceFromBitmapWithWishlist(this.gameCopyStatus));
                CollectionFragmentHelper.editGameCopy(copy, getActivity(), this);
                break;
            }
        }
    }

    /**
     * paramGameId is unboxed by putLong, so it must not be null; null optional values simply leave
     * their keys out. For example, passing -1 as showGameCopyId makes onCreate create a new copy.
     */
    public static CollectionEditFragment newInstance(Long paramGameId, Long showGameCopyId, Integer gameCopyStatus, Serializable firstStatelessCollectionItem) {
        CollectionEditFragment fragment = new CollectionEditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_GAME_ID, paramGameId);
        if (showGameCopyId != null)
            args.putLong(ARG_PARAM_SHOW_GAME_COPY_ID, showGameCopyId);
        if (gameCopyStatus != null)
            args.putInt(ARG_PARAM_GAME_COPY_STATUS, gameCopyStatus);
        if (firstStatelessCollectionItem != null) {
            args.putSerializable(ARG_PARAM_FIRST_STATELESS_COLLECTION_ITEM, firstStatelessCollectionItem);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode holds when this fragment or a hosting EditActivity is dirty. It sets the title and
     * enables save, and does nothing while detached. The save item exists only after
     * onCreateOptionsMenu has run.
     */
    private void setTitles() {
        Activity a = getActivity();
        if (a != null) {
            boolean editMode = isDirty() || (a instanceof EditActivity && ((EditActivity) a).isDirty());
            a.setTitle(editMode ? R.string.title_edit_collection : R.string.title_view_collection);
            if (this.saveMenuItem != null) {
                this.saveMenuItem.setEnabled(editMode);
            }
        }
    }

    @Override
    protected int cannotDeleteReasonString() {
        return R.string.alert_could_not_save_text;
    }

    /**
     * Always reports false; the delete menu entry is also hidden in onCreateOptionsMenu.
     */
    @Override
    boolean deleteSelf() {
        return false;
    }

    /**
     * Returns null because the screen edits a list of copies rather than one data object.
     */
    @Override
    DataClass getDataClass() {
        return null;
    }

    @Override
    public BGGCollectionItem getFirstStatelessCollectionItem() {
        return firstStatelessCollectionItem;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys give 0, so the game id falls back to 0 and both the copy id and status
            // to 0.
            mParamGameId = getArguments().getLong(ARG_PARAM_GAME_ID, 0);
            showGameCopyId = getArguments().getLong(ARG_PARAM_SHOW_GAME_COPY_ID, 0);
            gameCopyStatus = getArguments().getInt(ARG_PARAM_GAME_COPY_STATUS, 0);
            firstStatelessCollectionItem = (BGGCollectionItem) getArguments().getSerializable(ARG_PARAM_FIRST_STATELESS_COLLECTION_ITEM);

            mGame = Game.getInstance(getActivity(), this.mParamGameId);
            gameCopies = mGame.getSortedCopies();

            BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();

            // Private details are fetched only when some are unloaded and BGG sync is enabled. The
            // handler refreshes the list on success, closes the loading alert and then opens the
            // requested copy, so the copy is shown only after its details arrive.
            boolean displayUpdateAlert = mGame.hasUnloadedPrivateDetails() && collSyncer.isSyncEnabled();
            if (displayUpdateAlert) {
                CollectionFragmentHelper.UpdateUnloadedPrivateDetailsHandler handler = new CollectionFragmentHelper.UpdateUnloadedPrivateDetailsHandler() {
                    @Override
                    public void completion(boolean success) {
                        if (success) {
                            if (mAdapter != null) {
                                mAdapter.setData(gameCopies);
                            }
                        }
                        if (loadingPrivateDataDialog != null) {
                            loadingPrivateDataDialog.dismiss();
                        }

                        if (showGameCopyId != null && showGameCopyId > 0) {
                            // display copy details
                            displayGameCopyDetails(showGameCopyId);
                        }
                    }
                };
                CollectionFragmentHelper.updateUnloadedPrivateDetails(getActivity(), gameCopies, handler);
            }

            // While details load, only an informational alert is shown here and the handler above
            // opens the copy; otherwise the copy opens at once.
            if (showGameCopyId != null && showGameCopyId > 0) {
                if (displayUpdateAlert) {
                    loadingPrivateDataDialog = AppUtils.displayAlert(getActivity(), getString(R.string.alert_private_detail_not_loaded_title), getString(R.string.alert_private_detail_not_loaded_text), getString(R.string.alert_OK), null);
                } else {
                    // display copy details
                    displayGameCopyDetails(showGameCopyId);
                }
            } else if (showGameCopyId != null && showGameCopyId == -1) {
                // A new copy is linked to the game and named after it. Its timestamp is taken now,
                // after screenLoadDate, so saveChanges can treat it as modified.
                GameCopy copy = new GameCopy();
                copy.setGame(mGame);
                copy.setGameName(mGame.getName());
                copy.setModificationDateTime(new Date());
                copy.setCollectionStatus(CollectionStatus.instanceFromBitmapWithWishlist(gameCopyStatus));
                // A waiting BGG item supplies its collection id, basic info and private details.
                // The field is then cleared so one item fills one copy only.
                if (firstStatelessCollectionItem != null) {
                    copy.setBggCollectionId(firstStatelessCollectionItem.getCollectionId());
                    copy.copyBasicInfoFromCollectionItem(firstStatelessCollectionItem);
                    copy.copyPrivateDetailsFromCollectionItem(firstStatelessCollectionItem, false, false);
                    firstStatelessCollectionItem = null;
                }
                // The new copy lives only in the working list and the screen is marked dirty; it
                // reaches the database in saveChanges.
                gameCopies.add(copy);
                this.setDirty(true);
                CollectionFragmentHelper.editGameCopy(copy, getActivity(), this);
            }

        }
        // Requested even when no arguments were given, so the menu is always built.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Delete is hidden, and the save item is kept so setTitles can enable it only in edit
        // mode.
        MenuItem delete = menu.findItem(R.id.menu_delete);
        if (delete != null) delete.setVisible(false);
        this.saveMenuItem = menu.findItem(R.id.menu_save);
        setTitles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the hosting activity's floating action button while this screen is shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.hide();
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        // Runs on every view creation; its callbacks touch the list only once onResume has set
        // mAdapter.
        checkUpdateInCloudAndBgg();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies deleted elsewhere are dropped first, then display builds or reuses the adapter.
        // The returned adapter becomes the one the async callbacks update, and on the first resume
        // the null adapter is passed in.
        CollectionFragmentHelper.checkDeletedGameCopy(getActivity(), mAdapter, gameCopies);
        this.mAdapter = CollectionFragmentHelper.display(getView(), mGame, this.mAdapter, gameCopies, getActivity(), this);
        setTitles();
    }

    /**
     * Forwards the rating to the adapter; the title refreshes only when the rating is saved
     * immediately.
     */
    public void onSetRating(BigDecimal rating, boolean saveImmediately) {
        if (mAdapter != null) mAdapter.onSetRating(rating, saveImmediately);
        if (saveImmediately) setTitles();
    }

    @Override
    boolean saveChanges() {
        // After the reset, getCopies mirrors the database, and any stored copy not in the working
        // list (checked with contains) is deleted with the source "App".
        mGame.resetCopies(); // make sure in-mem copies are same as database copies
        // delete removed copies
        for (GameCopy copy : mGame.getCopies()) {
            if (!gameCopies.contains(copy)) {
                copy.deleteFromDatabase(getActivity(), "App");
            }
        }
        mGame.resetCopies();
        // organizeGameCopies returns the games it touched. The collection history is updated
        // before each of those games is saved.
        final Set<Game> updatedGames = mGame.organizeGameCopies();
        // and set current collection history
        mGame.gameForCopies().updateCollectionHistory();
        // save games
        for (Game game : updatedGames) {
            game.saveToDatabase(getActivity());
        }
        // save all game copies
        for (GameCopy copy : gameCopies) {
            // Only copies changed since the screen loaded get VersionEmptiedInApp set: 1 if the
            // copy is empty, else 0. Every copy in the list is saved either way.
            if (copy.getModificationDateTime().after(screenLoadDate)) {
                // only for copies modified since this screen was loaded
                copy.setMetaData(AppUtils.setValueForKeyInMetaData("VersionEmptiedInApp", copy.isEmpty() ? 1 : 0, copy.getMetaData()));
            }
            copy.saveToDatabase(getActivity());
        }

        // Reloads the in-memory copies once more so they match what was just written.
        mGame.resetCopies();

        BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();

        // After the BGG update for this game, the touched games are pushed to the cloud when cloud
        // sync is on, then deleted objects are synced. saveChanges returns true at once without
        // waiting for either step.
        final BGGCollectionSyncer.UpdateCollectionForBggIdHandler completion = new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorString, List<CollectionSyncDiff> diffs, int changedCount, int newCount, int bggOnlyCount, int copiesWithoutCollId, int copyNotFoundCount, List<BGGCollectionItem> updatedCollectionItems, boolean wasLoggedIn) {
                if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                    AppUtils.getCloudSyncer(getActivity()).saveGamesToCloud(new ArrayList<>(updatedGames), true, new BGStatsAppComSyncer.SuccessCallback() {
                        @Override
                        public void result(boolean success) {
                            AppUtils.getCloudSyncer(getActivity()).syncDeletedObjectsWithCloud(null);
                        }
                    });
                }
            }
        };
        collSyncer.updateCollectionForGameId(mGame.getBggId(), false, false, completion);
        return true;
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        setTitles();
    }

    @Override
    public void setFirstStatelessCollectionItem(BGGCollectionItem firstStatelessCollectionItem) {
        this.firstStatelessCollectionItem = firstStatelessCollectionItem;
    }
}
