/*
 * Shows a game's collection-status rows in a floating dialog and saves what the user changes. It
 * has two modes. In quick mode (one game id), every copy of the game is listed and checked against
 * the cloud and then against BoardGameGeek. In multi-edit mode (a list of games), one combined row
 * stands for one copy per game. onCreate picks the copies for multi-edit mode. onCreateView loads
 * data and starts the checks. onResume wires the adapter and footer buttons. The adapter reports
 * edits through gameCopyUpdated. saveChanges writes to the database, then asks the BGG syncer to
 * update, then pushes to the cloud. The fields changedGameCopies, gameCopies and the load-status
 * pair are shared by these steps, and updateCollectionSyncStatus draws the load status as an icon.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyGameCopyStatusEditRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.BGGXmlQueuer;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.EditActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * editingGameCopies is the mode switch used throughout: null means quick mode for mGameId, and
 * non-null means multi-edit mode over those copies.
 */
public class QuickCollectionPopupFragment extends DialogFragment {

    /**
     * Argument keys. newInstance(Long) fills the first key and newInstance(List) fills the second,
     * and onCreate reads both.
     */
    private static final String ARG_PARAM_GAME_ID = "gameId";
    private static final String ARG_PARAM_EDITING_GAME_IDS = "editingGameIds";
    /**
     * Bundle.getLong returns 0 for a missing key, so after onCreate this holds 0 rather than null
     * whenever arguments exist. onCreateView therefore tests for a value above 0.
     */
    private Long mGameId = null;
    private Game mGame;

    /**
     * In multi-edit mode this holds at most one copy per selected game. Games whose copy can't be
     * chosen unambiguously are left out (see onCreate).
     */
    private List<GameCopy> editingGameCopies = null;

    /**
     * Snapshot of the combined status taken before any edit. saveChanges compares the edited
     * combined copy against it to find which flags the user actually touched.
     */
    private GameCopy combinedCopyBeforeChanges;

    private OnGameCopyStatusEditFragmentInteractionListener mListener;
    private Context mAppContext;
    private MyGameCopyStatusEditRecyclerViewAdapter mAdapter;

    /**
     * The list handed to the adapter. In quick mode it holds the game's sorted copies; in
     * multi-edit mode it holds the single combined copy, which saveChanges reads back as element
     * 0.
     */
    private List<GameCopy> gameCopies;

    /**
     * Copies the adapter reported as edited. loadOrderedGameCopies replaces this set with a new
     * one, so the set is null until that has run. onDetach, the footer logic and editGameCopy all
     * read its size.
     */
    private Set<GameCopy> changedGameCopies;

    /**
     * collectionLoading is true while a BGG check is running. The status records how the last
     * check ended; Pending marks differences that were found but not applied. Both feed
     * updateCollectionSyncStatus and the status-icon dialog.
     */
    private boolean collectionLoading;
    private BGGPlaySyncer.BGGSyncStatus collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.None;
    /**
     * Allows only one retry with a merged BGG id after a PostFailed result, so the check can't
     * loop.
     */
    private boolean checkedForBggIdChange;
    /**
     * First collection item BGG returned without a state. It is forwarded to the edit screen by
     * the edit button.
     */
    private BGGCollectionItem firstStatelessCollectionItem;
    /**
     * Error text from the last BGG check, shown in the status-icon dialog.
     */
    private String collSyncErrorMessage;

    public QuickCollectionPopupFragment() {
    }

    @SuppressWarnings("unused")
    public static QuickCollectionPopupFragment newInstance(Long gameId) {
        QuickCollectionPopupFragment fragment = new QuickCollectionPopupFragment();
        Bundle args = new Bundle();
        if (gameId != null) {
            args.putLong(ARG_PARAM_GAME_ID, gameId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only game ids are stored, because games themselves are looked up again in onCreate. An empty
     * list yields an empty array, which onCreate ignores, so the fragment stays in quick mode with
     * no game.
     */
    public static QuickCollectionPopupFragment newInstance(List<Game> games) {
        QuickCollectionPopupFragment fragment = new QuickCollectionPopupFragment();
        Bundle args = new Bundle();
        if (games != null) {
            long[] gameIds = new long[games.size()];

            for (int i = 0; i < games.size(); i++) {
                gameIds[i] = games.get(i).getId();
            }

            args.putLongArray(ARG_PARAM_EDITING_GAME_IDS, gameIds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Exposes the live set, not a copy, so callers see later edits and clears.
     */
    public Set<GameCopy> changedGameCopies() {
        return changedGameCopies;
    }

    /**
     * Opens the full editor for one copy. While unsaved changes exist, only a copy already in
     * changedGameCopies may be opened, and taps on any other copy are ignored. The edited status
     * travels in the intent as a bitmap rather than being saved here.
     */
    public void editGameCopy(GameCopy gameCopy) {
        if (changedGameCopies.size() > 0 && !changedGameCopies.contains(gameCopy)) {
            return;
        }

        Intent intent = new Intent(getActivity(), EditActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_COLLECTION);
        bundle.putLong("gameId", mGame.getId());
        Long copyId = gameCopy.getId();
        // A copy that has never been stored has a null or 0 id, and for these -1 is passed
        // instead.
        bundle.putLong("showGameCopyId", (copyId != null && copyId != 0) ? copyId : -1);
        int status = gameCopy.getCollectionStatus().bitmapWithWishlist();
        bundle.putInt("gameCopyStatus", status);
        intent.putExtras(bundle);

        // The popup is closed before the editor starts. The change set is then cleared so that
        // onDetach, which prompts only when the set is non-empty, does not ask to save edits the
        // editor now carries.
        getActivity().getSupportFragmentManager().popBackStack();
        startActivity(intent);
        changedGameCopies.clear();
    }

    /**
     * Called by the adapter for each edit. In quick mode the first edit swaps the edit-collection
     * footer for the save/revert footer. Multi-edit mode keeps its footer because its edit button
     * already reads as save.
     */
    public void gameCopyUpdated(GameCopy gameCopy) {
        changedGameCopies.add(gameCopy);

        if (editingGameCopies == null) {
            View view = getView();
            view.findViewById(R.id.footerRowEditCollection).setVisibility(View.GONE);
            view.findViewById(R.id.footerRowSaveOrRevert).setVisibility(View.VISIBLE);
        }
    }

    public BGGPlaySyncer.BGGSyncStatus getCollectionLoadStatus() {
        return collectionLoadStatus;
    }

    public boolean isCollectionLoading() {
        return collectionLoading;
    }

    public void setFirstStatelessCollectionItem(BGGCollectionItem firstStatelessCollectionItem) {
        this.firstStatelessCollectionItem = firstStatelessCollectionItem;
    }

    public BGGCollectionItem getFirstStatelessCollectionItem() {
        return firstStatelessCollectionItem;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code ACTIVITY_RESULT_SYNC_CHANGES matches the sync overview started from the status icon dialog. The popup
        // is closed and the saved sync data cleared whatever the result.
        if (requestCode == MainActivity.ACTIVITY_RESULT_SYNC_CHANGES) {
            BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();
            if (resultCode == Activity.RESULT_OK) {
                // The saved diffs are gone, so the sync overview's data can't be applied and the
                // user is told to retry.
                if (collSyncer.getSavedDiffs() == null) {
                    AppUtils.displayAlert(getActivity(), getString(R.string.collection_sync_alert_title), getString(R.string.the_collection_sync_data_expired_try_again), getString(R.string.alert_OK), null);
                }
                else {
                    SettingsBggCollectionSyncFragment.syncAndEnable(getActivity(), new SettingsBggCollectionSyncFragment.SyncAndEnableResultHandler() {
                        @Override
                        public void syncCompleted(boolean success, BGGThingXmlReader reader) {

                        }

                        @Override
                        public void enableCompleted() {

                        }

                        @Override
                        public void errorOccurred() {

                        }
                    });
                }
            }
            // Both outcomes close the popup and drop the diffs that were parked for the overview
            // screen.
            getActivity().getSupportFragmentManager().popBackStack();
            collSyncer.clearSavedData();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host activity must implement the listener, otherwise attaching throws. The application
     * context is kept so that saveContext still has a context after the fragment detaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAppContext = context.getApplicationContext();
        if (context instanceof OnGameCopyStatusEditFragmentInteractionListener) {
            mListener = (OnGameCopyStatusEditFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * In multi-edit mode this chooses one copy per game. A game with no copies gets a new blank
     * copy (not yet stored) named after the game, and a game with one copy uses it. With several
     * copies, the single non-empty copy is used; if all copies are empty, the first is used.
     * Example: 3 copies with 2 empty gives emptyCount 2 = 3 − 1, so the non-empty copy is kept.
     * With 1 empty, emptyCount 1 ≠ 2, so the game is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RoundedDialog);

        if (getArguments() != null) {
            mGameId = getArguments().getLong(ARG_PARAM_GAME_ID);
            long[] gameIds = getArguments().getLongArray(ARG_PARAM_EDITING_GAME_IDS);
            if (gameIds != null && gameIds.length > 0) {
                editingGameCopies = new ArrayList<>();
                for (long gameId : gameIds) {
                    // Ids that no longer resolve to a game are skipped silently.
                    Game g = Game.getInstance(getActivity(), gameId);
                    if (g != null) {
                        Game game = g.gameForCopies();
                        GameCopy copy;
                        if (game.getCopies().size() == 0) {
                            copy = new GameCopy();
                            copy.setGame(game);
                            copy.setGameName(game.getName());
                            copy.setModificationDateTime(new Date());
                            editingGameCopies.add(copy);
                        }
                        else {
                            if (game.getCopies().size() == 1) {
                                copy = game.getCopies().get(0);
                            }
                            else {
                                copy = null;
                                int emptyCount = 0;
                                for (GameCopy gameCopy : game.getCopies()) {
                                    if (gameCopy.isEmpty()) {
                                        emptyCount += 1;
                                    }
                                    else {
                                        copy = gameCopy;
                                    }
                                }

                                if (copy == null) {
                                    copy = game.getCopies().get(0);
                                }
                                else if (emptyCount != game.getCopies().size() - 1) {
                                    copy = null;
                                }
                            }

                            if (copy != null) {
                                editingGameCopies.add(copy);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions the dialog and loads data for the active mode. It also installs dismiss-on-touch
     * on the window. The adapter itself is set up later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quick_collection_popup, container, false);

        Window window = getDialog().getWindow();
        if (editingGameCopies == null) {
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        else {
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);

        float dpi = Resources.getSystem().getDisplayMetrics().density;
        // Quick mode sits 40 dp below the top, e.g. 110 px at density 2.75. Multi-edit mode uses
        // an offset in raw pixels: on a 2200 px tall display y becomes 1200.
        if (editingGameCopies == null) {
            attributes.x = 0;
            attributes.y = (int) (40f * dpi);
        }
        else {
            attributes.x = 0;
            attributes.y = size.y - 1000;
        }
        window.setAttributes(attributes);

        // No dimming, so the screen behind stays fully visible around the popup.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Quick mode starts the cloud check, which then leads to the BGG check. Multi-edit mode
        // takes its snapshot from a separate createCombinedCopy call, so edits to the displayed
        // combined copy never alter the snapshot.
        if (mGameId != null && mGameId > 0) {
            mGame = Game.getInstance(getActivity(), mGameId);
            checkUpdateInCloudAndBgg();
        }
        else if (editingGameCopies != null) {
            combinedCopyBeforeChanges = createCombinedCopy();
            Button button = view.findViewById(R.id.editCollectionButton);
            button.setText(R.string.save_changes_button);
        }

        // Must run before onResume, because it creates changedGameCopies and gameCopies, which
        // onResume passes to the adapter and tests.
        loadOrderedGameCopies();

        View decorView = window.getDecorView();
        // Touches that reach the decor view without being consumed by a child view dismiss the
        // dialog.
        decorView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    /**
     * In quick mode, unsaved edits trigger a non-cancelable save/discard prompt. Discard closes it
     * without writing anything. Save runs saveChanges, which notifies the listener with the game
     * id before the dismiss listener sends null and clears mListener. Without pending edits the
     * listener is notified with null straight away.
     */
    @Override
    public void onDetach() {
        if (editingGameCopies == null && changedGameCopies.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_save_changes_title))
                    .setMessage(getString(R.string.alert_save_changes_in_quick_collection_popup_message))
                    .setNegativeButton(getString(R.string.alert_discard_changes_button), null)
                    .setPositiveButton(getString(R.string.alert_save_changes_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveChanges();
                        }
                    })
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            if (mListener != null) {
                                mListener.onGameCopyStatusEditFragmentUpdated(null);
                            }
                            QuickCollectionPopupFragment.super.onDetach();
                            mListener = null;
                        }
                    })
                    .create()
                    .show();

        }
        else {
            if (mListener != null) {
                mListener.onGameCopyStatusEditFragmentUpdated(null);
            }
            mListener = null;
        }

        super.onDetach();
    }

    /**
     * Builds the adapter on the first resume. The third-to-last argument gives the adapter the
     * number of games being edited, or 0 in quick mode. Later resumes reuse the adapter, reattach
     * it if the RecyclerView lost it, and push the current gameCopies list.
     */
    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view != null) {
            Context context = view.getContext();
            RecyclerView recyclerView = view.findViewById(R.id.gameCopyList);
            if (mAdapter == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(mAdapter = new MyGameCopyStatusEditRecyclerViewAdapter(getActivity(), mGame, gameCopies, editingGameCopies == null ? 0 : editingGameCopies.size(), mListener, this));
            }
            else {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(mAdapter);
                }
                mAdapter.setGameCopies(gameCopies);
            }
        }

        view = getView();
        final ImageView statusImage = view.findViewById(R.id.statusImage);
        updateCollectionSyncStatus(view);

        // The click handler is attached only once per view, even though onResume runs repeatedly.
        if (!statusImage.hasOnClickListeners()) {
            statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picks a message by priority. Pending differences come first, using the error
                    // text or the pending text. Next comes an auto-check that is turned off while
                    // sync is on. Then any unfinished or failed load, shown with its status label
                    // and error. A Done status shows no dialog at all.
                    String msg;
                    final BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();
                    if (collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending) {
                        if (collSyncErrorMessage != null) {
                            msg = collSyncErrorMessage;
                        }
                        else {
                            msg = getString(R.string.pending_changes_between_local_and_bgg);
                        }
                    }
                    else if (collSyncer.isSyncEnabled() && !collSyncer.shouldCheckForChanges()) {
                        msg = getString(R.string.auto_check_is_disabled_not_viewing_latest_status);
                    }
                    else if (collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.Done) {
                        msg = getString(R.string.collection_could_not_be_loaded_from_bgg) + "\n\n" + BGGPlaySyncer.syncStatusLabel(collectionLoadStatus);
                        if (collSyncErrorMessage != null) {
                            msg += "\n" + collSyncErrorMessage;
                        }
                    }
                    else {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_collection_sync_title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.alert_OK, null);

                    // A manual check is offered when differences are pending or automatic checking
                    // is off. Its completion either opens the sync overview or reports that
                    // nothing changed.
                    if (collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending || (collSyncer.isSyncEnabled() && !collSyncer.shouldCheckForChanges())) {
                        builder.setNeutralButton(R.string.check_for_changes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                collSyncer.updateCollectionForGameId(mGame.getBggId(), true, false, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                                    @Override
                                    public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int createdCount, int asDuplicateCount, int updatedCount, int automaticallyUpdatedCount, int deletedCount, List<BGGCollectionItem> statelessItems, boolean isSyncEnabled) {
                                        // Any single changed diff opens the sync overview with the
                                        // full diff list. The diffs are parked in the syncer for
                                        // that screen, and its result comes back in
                                        // onActivityResult under request code ACTIVITY_RESULT_SYNC_CHANGES.
                                        for (CollectionSyncDiff diff : diffs) {
                                            if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                                                collSyncer.setSavedDiffs(diffs);
                                                collSyncer.setSavedReader(null);
                                                collSyncer.setSavedFirstRun(false);
                                                collSyncer.setSavedHandler(null);

                                                Intent intent = new Intent(getActivity(), PopupActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
                                                intent.putExtras(bundle);

                                                startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SYNC_CHANGES);
                                                return;
                                            }
                                        }

                                        AppUtils.displayAlert(getActivity(), getString(R.string.alert_sync_collection_title), getString(R.string.there_were_no_changes_found_in_your_collection_on_boardgamegeek), getString(R.string.alert_OK), null);
                                    }
                                });
                            }
                        });
                    }

                    builder.create().show();
                }
            });
        }

        TextView quickCollectionTitleLabel = view.findViewById(R.id.quickCollectionTitleLabel);
        if (editingGameCopies == null) {
            quickCollectionTitleLabel.setText(getString(R.string.quick_collection_status_title));
        }
        else {
            quickCollectionTitleLabel.setText(getString(R.string.edit_collection_status_title));
        }

        ViewGroup footerRowEditCollection = view.findViewById(R.id.footerRowEditCollection);
        Button editCollectionButton = footerRowEditCollection.findViewById(R.id.editCollectionButton);

        // In quick mode this opens the full collection editor for the game that holds the copies.
        // The activity is captured before the popup is popped so that the start 200 ms later does
        // not depend on this fragment still being attached. In multi-edit mode the button saves
        // and closes.
        editCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (editingGameCopies == null) {
                    final Intent editGameActivity = new Intent(getActivity(), EditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.EDIT_COLLECTION);
                    bundle.putLong("gameId", mGame.gameForCopies().getId());
                    if (firstStatelessCollectionItem != null) {
                        bundle.putSerializable("firstStatelessCollectionItem", firstStatelessCollectionItem);
                    }

                    editGameActivity.putExtras(bundle);

                    getActivity().getSupportFragmentManager().popBackStack();
                    Handler handler = new Handler();
                    final Activity activity = getActivity();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null && !activity.isFinishing()) {
                                activity.startActivity(editGameActivity);
                            }
                        }
                    }, 200);
                }
                else {
                    saveChanges();
                    // saveChanges clears the set only in quick mode, so multi-edit mode clears it
                    // here.
                    changedGameCopies.clear();
                    getActivity().onBackPressed();
                }
            }
        });

        ViewGroup footerRowSaveOrRevert = view.findViewById(R.id.footerRowSaveOrRevert);
        Button revertButton = footerRowSaveOrRevert.findViewById(R.id.revertSaveButton);
        Button saveButton = footerRowSaveOrRevert.findViewById(R.id.saveButton);

        // Restores the footer on every resume, so pending quick-mode edits keep the save/revert
        // footer.
        if (editingGameCopies == null && changedGameCopies.size() != 0) {
            footerRowEditCollection.setVisibility(View.GONE);
            footerRowSaveOrRevert.setVisibility(View.VISIBLE);
        }
        else {
            footerRowEditCollection.setVisibility(View.VISIBLE);
            footerRowSaveOrRevert.setVisibility(View.GONE);
        }

        // Revert rebuilds the copies from the game through resetCopies, which also replaces the
        // change set with an empty one. The adapter is then given the fresh list.
        revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOrderedGameCopies();
                mAdapter.setGameCopies(gameCopies);

                View fragmentView = getView();
                fragmentView.findViewById(R.id.footerRowEditCollection).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.footerRowSaveOrRevert).setVisibility(View.GONE);
            }
        });

        // saveChanges empties changedGameCopies in quick mode, so closing afterwards does not
        // raise the onDetach prompt.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();

                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Checks the cloud before BGG. If the cloud holds a newer version of the game, the user is
     * offered to load it, and the popup closes once that sync finishes; the BGG check is not run
     * on that path. Otherwise, or when cloud sync is off, the BGG check runs directly.
     */
    private void checkUpdateInCloudAndBgg() {
        final BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(getActivity());
        if (syncer.shouldDoSync()) {
            syncer.checkDataUpdatedInCloud(mGame, new BGStatsAppComSyncer.SyncUpdatedCallback() {
                @Override
                public void result(int updatedGamesCount, int updatedPlayersCount) {
                    if (updatedGamesCount > 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.alert_cloud_update_available_title))
                                .setMessage(getString(R.string.alert_cloud_game_update_necessary_text))
                                .setPositiveButton(getString(R.string.alert_load_cloud_version_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        syncer.syncObjectsWithCloud(mGame, new BGStatsAppComSyncer.SyncCompletionHandler() {
                                            @Override
                                            public void syncCompleted(int updateCount) {
                                                getActivity().getSupportFragmentManager().popBackStack();
                                            }
                                        });
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Check for updates on BGG immediately
                        checkForUpdatesOnBgg();
                    }
                }
            });
        }
        else {
            checkForUpdatesOnBgg();
        }
    }

    /**
     * Runs only for a game with a positive BGG id while checking is enabled, and otherwise just
     * marks the load as Done. The spinner is shown first. The completion records the error and
     * looks for any real difference, and applies differences automatically when the syncer is set
     * to. A PostFailed result triggers one retry with a merged BGG id. Finally the status icon is
     * redrawn.
     */
    private void checkForUpdatesOnBgg() {
        final BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();
        if (mGame != null && mGame.getBggId() != null && mGame.getBggId() > 0 && collSyncer.shouldCheckForChanges()) {
            collectionLoading = true;
            updateCollectionSyncStatus(getView());

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            collSyncer.updateCollectionForGameId(mGame.getBggId(), !collSyncer.shouldSyncChangesAutomatically(), true, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                @Override
                public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int createdCount, int asDuplicateCount, int updatedCount, int automaticallyUpdatedCount, int deletedCount, List<BGGCollectionItem> statelessItems, boolean isSyncEnabled) {
                    collSyncErrorMessage = errorMessage;
                    boolean differenceFound = false;
                    for ( CollectionSyncDiff diff : diffs) {
                        if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                            differenceFound = true;
                            break;
                        }
                    }

                    // Only the first stateless item is kept for the edit button.
                    if (statelessItems != null && statelessItems.size() > 0) {
                        firstStatelessCollectionItem = statelessItems.get(0);
                    }

                    // Differences already applied by the syncer are saved with updated collection
                    // history. When cloud sync is on they are also pushed to the cloud, followed
                    // by a deleted-objects sync.
                    if (status == BGGPlaySyncer.BGGSyncStatus.Done && differenceFound && collSyncer.shouldSyncChangesAutomatically()) {
                        final Context context = saveContext();
                        mGame.gameForCopies().updateCollectionHistory();
                        mGame.saveToDatabase(context);

                        if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                            ArrayList<Game> games = new ArrayList<>();
                            games.add(mGame);
                            AppUtils.getCloudSyncer(context).saveGamesToCloud(games, true, new BGStatsAppComSyncer.SuccessCallback() {
                                @Override
                                public void result(boolean success) {
                                    AppUtils.getCloudSyncer(context).syncDeletedObjectsWithCloud(null);
                                }
                            });
                        }
                    }

                    // On the first PostFailed the game may have been merged into another BGG id.
                    // The id is swapped if one is found and the check is rerun. The early return
                    // leaves collectionLoading true so the spinner stays up until the rerun's
                    // completion.
                    if (status == BGGPlaySyncer.BGGSyncStatus.PostFailed && !checkedForBggIdChange) {
                        checkedForBggIdChange = true;
                        BGGXmlQueuer.checkForMergedGame(getActivity(), mGame.getBggId(), new BGGXmlQueuer.CheckForMergedGameResult() {
                            @Override
                            public void done(Integer mergedBggId) {
                                if (mergedBggId != null) {
                                    mGame.setBggId(mergedBggId);
                                }
                                checkForUpdatesOnBgg();
                            }
                        });
                        return;
                    }

                    collectionLoading = false;
                    collectionLoadStatus = status;

                    // Applied changes reload the copies and notify the listener with null.
                    // Unapplied differences turn the status into Pending, which shows the
                    // unknown-status icon and enables the check-for-changes button.
                    if (collSyncer.shouldSyncChangesAutomatically() && status == BGGPlaySyncer.BGGSyncStatus.Done && differenceFound) {
                        loadOrderedGameCopies();

                        if (mAdapter != null) {
                            mAdapter.setGameCopies(gameCopies);
                        }

                        if (mListener != null) {
                            mListener.onGameCopyStatusEditFragmentUpdated(null);
                        }
                    }
                    else if (differenceFound){
                        collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.Pending;
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    updateCollectionSyncStatus(getView());
                }
            });
        }
        else {
            collectionLoadStatus = BGGPlaySyncer.BGGSyncStatus.Done;
        }
    }

    /**
     * Merges the selected copies into tri-state flags: TRUE when every copy has a flag, FALSE when
     * none has it, null when mixed. Example: 3 games, 2 owned gives ownedCount 2, neither 3 nor 0,
     * so owned is null. The wishlist status keeps the first wishlisted copy's identifier and
     * becomes wishlistMixed on any disagreement. It stays undefined if no copy is wishlisted. With
     * n = 0 every count equals n, so every flag comes out TRUE.
     */
    private GameCopy createCombinedCopy() {
        GameCopy combinedCopy = new GameCopy();

        int n = editingGameCopies.size();
        int ownedCount = 0;
        int preownedCount = 0;
        int wishlistCount = 0;
        CollectionStatus.CollectionWishlistStatus wishlistStatus = CollectionStatus.CollectionWishlistStatus.wishlistUndefined;
        int wantToPlayCount = 0;
        int wantToBuyCount = 0;
        int forTradeCount = 0;
        int wantInTradeCount = 0;
        int preorderedCount = 0;

        for (GameCopy copy : editingGameCopies) {
            CollectionStatus status = copy.getCollectionStatus();

            if (status.hasStatusOwned()) {
                ownedCount += 1;
            }
            if (status.hasStatusPreviouslyOwned()) {
                preownedCount += 1;
            }
            if (status.hasStatusWishlist()) {
                wishlistCount += 1;
                if (wishlistStatus == CollectionStatus.CollectionWishlistStatus.wishlistUndefined) {
                    wishlistStatus = status.wishlistStatusIdentifier();
                }
                else if (wishlistStatus != status.wishlistStatusIdentifier()) {
                    wishlistStatus = CollectionStatus.CollectionWishlistStatus.wishlistMixed;
                }
            }
            if (status.hasStatusWantToPlay()) {
                wantToPlayCount += 1;
            }
            if (status.hasStatusWantToBuy()) {
                wantToBuyCount += 1;
            }
            if (status.hasStatusForTrade()) {
                forTradeCount += 1;
            }
            if (status.hasStatusWantInTrade()) {
                wantInTradeCount += 1;
            }
            if (status.hasStatusPreordered()) {
                preorderedCount += 1;
            }
        }

        combinedCopy.setStatusOwned(n == ownedCount ? Boolean.TRUE : (ownedCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusPreviouslyOwned(n == preownedCount ? Boolean.TRUE : (preownedCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusWishlist(n == wishlistCount ? Boolean.TRUE : (wishlistCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusWantToPlay(n == wantToPlayCount ? Boolean.TRUE : (wantToPlayCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusWantToBuy(n == wantToBuyCount ? Boolean.TRUE : (wantToBuyCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusForTrade(n == forTradeCount ? Boolean.TRUE : (forTradeCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusWantInTrade(n == wantInTradeCount ? Boolean.TRUE : (wantInTradeCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setStatusPreordered(n == preorderedCount ? Boolean.TRUE : (preorderedCount == 0 ? Boolean.FALSE : null));
        combinedCopy.setWishlistStatus(CollectionStatus.wishlistStatusForIdentifier(wishlistStatus));

        return combinedCopy;
    }

    /**
     * Resets the change set and rebuilds the displayed list. Multi-edit mode gets a fresh combined
     * copy. Quick mode resets the game's copies before taking the sorted list.
     */
    private void loadOrderedGameCopies() {
        changedGameCopies = new HashSet<>();
        if (editingGameCopies != null) {
            gameCopies = new ArrayList<>();
            gameCopies.add(createCombinedCopy());
        }
        else {
            mGame.gameForCopies().resetCopies();
            gameCopies = mGame.gameForCopies().getSortedCopies();
        }
    }

    /**
     * Compares tri-state flags so that null (mixed) matches only null. Boolean.equals alone would
     * throw on a null first value.
     */
    private boolean statusIsEqual(Boolean b1, Boolean b2) {
        if (b1 == null) {
            return b2 == null;
        }
        else if (b2 == null) {
            return false;
        }
        else {
            return b1.equals(b2);
        }
    }

    /**
     * Asynchronous callbacks may run after the fragment has detached, when getContext returns
     * null, so the application context is the fallback.
     */
    private Context saveContext() {
        Context context = getContext();
        return context != null ? context : mAppContext;
    }

    /**
     * Quick mode first organizes the game's copies, which yields the games to push to the cloud,
     * then stores each changed copy and the game's collection history. BGG is updated next, then
     * the cloud. Sync errors go to the main activity because this fragment may be gone by then.
     * Multi-edit mode writes only the flags the user changed on the combined copy. Unchanged
     * flags, mixed ones included, keep each game's own value.
     */
    private void saveChanges() {
        final Context context = saveContext();
        if (changedGameCopies.size() > 0 && editingGameCopies == null) {
            final Set<Game> updatedGames = mGame.organizeGameCopies();
            for (final GameCopy copy : changedGameCopies) {
                copy.saveToDatabase(context);
            }

            Game game = mGame.gameForCopies();
            game.updateCollectionHistory();
            game.saveToDatabase(context);

            AppUtils.getBggCollectionSyncer().updateCollectionForGameId(game.getBggId(), false, false, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                @Override
                public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int createdCount, int asDuplicateCount, int updatedCount, int automaticallyUpdatedCount, int deletedCount, List<BGGCollectionItem> statelessItems, boolean isSyncEnabled) {
                    if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                        AppUtils.getCloudSyncer(context).saveGamesToCloud(new ArrayList<>(updatedGames), true, new BGStatsAppComSyncer.SuccessCallback() {
                            @Override
                            public void result(boolean success) {
                                AppUtils.getCloudSyncer(context).syncDeletedObjectsWithCloud(null);
                            }
                        });
                    }
                    if (errorMessage != null) {
                        AppUtils.displayAlert(AppUtils.getMainActivity(), AppUtils.getMainActivity().getString(R.string.collection_sync_alert_title), errorMessage, AppUtils.getMainActivity().getString(R.string.alert_OK), null);
                    }
                }
            });

            changedGameCopies.clear();

            if (mListener != null) {
                mListener.onGameCopyStatusEditFragmentUpdated(Collections.singletonList(mGame.getId()));
            }
        }
        else if (editingGameCopies != null) {
            GameCopy copy = gameCopies.get(0);

            boolean ownedEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusOwned(), copy.getStatusOwned());
            boolean wishlistEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusWishlist(), copy.getStatusWishlist());
            boolean wantToPlayEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusWantToPlay(), copy.getStatusWantToPlay());
            boolean wantToBuyEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusWantToBuy(), copy.getStatusWantToBuy());
            boolean preorderedEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusPreordered(), copy.getStatusPreordered());
            boolean wantInTradeEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusWantInTrade(), copy.getStatusWantInTrade());
            boolean forTradeEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusForTrade(), copy.getStatusForTrade());
            boolean previouslyOwnedEqual = statusIsEqual(combinedCopyBeforeChanges.getStatusPreviouslyOwned(), copy.getStatusPreviouslyOwned());
            boolean wishlistStatusEqual = combinedCopyBeforeChanges.getWishlistStatus().equals(copy.getWishlistStatus());



            // Example: snapshot owned = null (2 of 3 owned) and the user sets owned to TRUE, so
            // ownedEqual is false and all three copies become owned. The wishlist, still null on
            // both sides, is left as it was.
            if (!ownedEqual ||
                    !wishlistEqual ||
                    !wantToPlayEqual ||
                    !wantToBuyEqual ||
                    !preorderedEqual ||
                    !wantInTradeEqual ||
                    !forTradeEqual ||
                    !previouslyOwnedEqual ||
                    !wishlistStatusEqual) {

                // The set gathers every game touched, including those returned by
                // organizeGameCopies. It feeds both the cloud push and the listener; a set keeps a
                // game that appears twice from being saved twice.
                final Set<Game> gamesToSave = new HashSet<>();
                Set<Integer> bggIds = new HashSet<>();
                for (GameCopy c : editingGameCopies) {
                    gamesToSave.add(c.getGame());
                    bggIds.add(c.getGame().getBggId());
                    
                    if (!ownedEqual) {
                        c.setStatusOwned(copy.getStatusOwned());
                    }
                    if (!wishlistEqual) {
                        // Changing the wishlist flag also copies the wishlist status, so a newly
                        // wishlisted copy gets a priority along with the flag.
                        c.setStatusWishlist(copy.getStatusWishlist());
                        c.setWishlistStatus(copy.getWishlistStatus());
                    }
                    if (!wantToPlayEqual) {
                        c.setStatusWantToPlay(copy.getStatusWantToPlay());
                    }
                    if (!wantToBuyEqual) {
                        c.setStatusWantToBuy(copy.getStatusWantToBuy());
                    }
                    if (!preorderedEqual) {
                        c.setStatusPreordered(copy.getStatusPreordered());
                    }
                    if (!wantInTradeEqual) {
                        c.setStatusWantInTrade(copy.getStatusWantInTrade());
                    }
                    if (!forTradeEqual) {
                        c.setStatusForTrade(copy.getStatusForTrade());
                    }
                    if (!previouslyOwnedEqual) {
                        c.setStatusPreviouslyOwned(copy.getStatusPreviouslyOwned());
                    }
                    if (!wishlistStatusEqual) {
                        c.setWishlistStatus(copy.getWishlistStatus());
                    }

                    gamesToSave.addAll(c.getGame().organizeGameCopies());

                    c.saveToDatabase(context);

                    Game game = c.getGame().gameForCopies();
                    game.updateCollectionHistory();
                    game.saveToDatabase(context);
                }

                List<Long> ids = new ArrayList<>();
                for (Game game : gamesToSave) {
                    ids.add(game.getId());
                }

                // Every affected BGG id is sent in a single update. The cloud push waits for it to
                // complete, as in quick mode.
                AppUtils.getBggCollectionSyncer().updateCollectionForGameIds(bggIds, false, false, false, null, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage, List<CollectionSyncDiff> diffs, int createdCount, int asDuplicateCount, int updatedCount, int automaticallyUpdatedCount, int deletedCount, List<BGGCollectionItem> statelessItems, boolean isSyncEnabled) {
                        if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                            AppUtils.getCloudSyncer(context).saveGamesToCloud(new ArrayList<>(gamesToSave), true, new BGStatsAppComSyncer.SuccessCallback() {
                                @Override
                                public void result(boolean success) {
                                    AppUtils.getCloudSyncer(context).syncDeletedObjectsWithCloud(null);
                                }
                            });
                        }
                    }
                });

                // The listener learns the affected game ids right away, without waiting for BGG or
                // the cloud to finish.
                if (mListener != null) {
                    mListener.onGameCopyStatusEditFragmentUpdated(ids);
                }
            }
        }
    }

    /**
     * Starts from a hidden spinner and hidden icon. In multi-edit mode nothing is ever shown. In
     * quick mode the spinner shows while loading. When sync is on but changes are not applied
     * automatically, the unknown icon shows if differences are pending or checking is off.
     * Otherwise the warning icon shows for any status other than Done or None. With sync on and
     * manual apply, the warning branch is never reached.
     */
    private void updateCollectionSyncStatus(View view) {
        if (view != null) {
            final ProgressBar progressBar = view.findViewById(R.id.collectionProgressBar);
            final ImageView statusImage = view.findViewById(R.id.statusImage);
            statusImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            if (editingGameCopies == null) {
                BGGCollectionSyncer collSyncer = AppUtils.getBggCollectionSyncer();
                if (collectionLoading) {
                    progressBar.setVisibility(View.VISIBLE);
                    return;
                }
                else if (collSyncer.isSyncEnabled() && !collSyncer.shouldSyncChangesAutomatically()) {
                    boolean shouldCheckForChanges = AppUtils.getBggCollectionSyncer().shouldCheckForChanges();
                    if ((shouldCheckForChanges && collectionLoadStatus == BGGPlaySyncer.BGGSyncStatus.Pending) ||
                            !shouldCheckForChanges) {
                        statusImage.setVisibility(View.VISIBLE);
                        statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.small_status_unknown));
                        return;
                    }
                }
                else if (collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.Done &&
                        collectionLoadStatus != BGGPlaySyncer.BGGSyncStatus.None) {
                    statusImage.setVisibility(View.VISIBLE);
                    statusImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.small_warning));
                    return;
                }
            }
        }
    }

    /**
     * Host callback. This fragment passes null on detach and after automatic updates, a single
     * game id after a quick-mode save, and all affected ids after a multi-edit save.
     */
    public interface OnGameCopyStatusEditFragmentInteractionListener {
        void onGameCopyStatusEditFragmentUpdated(List<Long> gameIdsToUpdate);
    }
}
