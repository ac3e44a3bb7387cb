package nl.pelnotia.boardgamestats.fragments;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.adapters.MyPlayRecyclerViewAdapter;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncActor;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.QRHelper;
import nl.pelnotia.boardgamestats.statistics.GameGroup;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;

import org.json.JSONObject;

/**
 * A fragment representing a list of plays.
 */

public class PlaysFragment extends NavFragment implements SwipeRefreshLayout.OnRefreshListener {
    private AlertDialog alertDialog;
    private FilterSettings filterSettings;
    private Game game;
    private int loadedPlayCount;
    private MyPlayRecyclerViewAdapter myPlayRecyclerViewAdapter;
    private boolean nowLoadingPlays;
    ArrayList<Play> plays;
    private SelectableSet selectedBaseGames;
    private SelectableSet selectedBoards;
    private SelectableSet selectedExpansions;
    private String selectedRole;

    Integer playCount = 0;

    /**
     * Smallest number of plays a reload asks for.
     */
    private int batchSize = 100;

    /**
     * Written by the Abort button and read by shouldStop during a post.
     */
    boolean cancelPostingToBgg = false;

    private void processQrCode(String qrText, boolean isIntent, byte[] bytes, MainActivity mainActivity) {
        Log.d(getClass().getName(), "Read QR code " + qrText + ", processing");
        // Only an intent result with data opens the receive screen. Any other result is ignored;
        // qrText is only logged.
        if (isIntent && bytes != null) {
            JSONObject inputJSON = mainActivity.handleQrData(bytes);
            if (inputJSON != null) {
                NavFragment newFragment = ReceivePlaysFragment.newInstance(inputJSON.toString(), true);
                pushViewController(newFragment, true, true, true,
                        null, false);
            }
        }
    }

    private void processQrCodeOnUiThread(String qrText, MainActivity mainActivity, boolean isIntent, String isBggLink,
                                         byte[] bytes, int size) {
        // The QR callback may arrive off the main thread. Pushing a fragment has to happen on it.
        getActivity().runOnUiThread(() -> processQrCode(qrText, isIntent, bytes, mainActivity));
    }

    private void onQrScanResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent intent = result.getData();
            if (intent != null && intent.hasExtra("resultQrCode")) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    try {
                        String qrText = intent.getStringExtra("resultQrCode");
                        // Text that is not a URL throws here and is caught below. The scan is then
                        // dropped with only a stack trace.
                        URL url = new URL(qrText);
                        String path = url.getPath();
                        if (path.startsWith("/qr/")) {
                            // The code is the last path segment: "/qr/abc" gives "abc", and
                            // "/qr/a/b" gives "b".
                            String qrCode = path.substring(path.lastIndexOf('/') + 1);
                            Log.d(getClass().getName(), "Loading QR code " + qrCode);
                            QRHelper.readQR(mainActivity, qrCode, (isIntent, isBggLink, bytes, size) ->
                                    processQrCodeOnUiThread(qrCode, mainActivity, isIntent, isBggLink, bytes, size));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void showPlayStatsOverview(View menuItemView) {
        // All plays are loaded first, so the overview covers every play that matches, not just the
        // first batch.
        loadAllPlays();

        myPlayRecyclerViewAdapter.setPlays(plays);

        // Plays without a game add nothing, and duplicate ids collapse in the set.
        HashSet<Long> gameIdsForPlays = new HashSet<>();
        for (Play play : plays) {
            if (play.getPlayedGameId() != null) {
                gameIdsForPlays.add(play.getPlayedGameId());
            }
        }

        String gameGroupTitle;
        // The tag label is the title only when exactly one tag filter is active. Any other count
        // uses the generic title.
        if (countForTagFilter() == 1) {
            gameGroupTitle = FilterRuleTag.labelForRules(getActivity(),
                    FilterRuleTag.createInstances(getActivity(), filterSettings.getPositiveNegativeTagIdsList()), null, true);
        } else {
            gameGroupTitle = getString(R.string.title_play_stats);
        }

        GameGroup tempPlayGameGroup = new GameGroup(gameGroupTitle, gameIdsForPlays);
        Intent intent = new Intent(getActivity(), GameOverviewActivity.class);
        Bundle bundle = new Bundle();

        bundle.putSerializable("gameGroup", tempPlayGameGroup.getGameGroupRef());
        bundle.putBoolean("isPlayStatsOverview", true);
        // Selections are put in only when set, so the receiving activity sees a missing key rather
        // than a null value.
        if (filterSettings != null) {
            bundle.putSerializable("filterSettings", filterSettings);
        }
        if (selectedBoards != null) {
            bundle.putSerializable("selectedBoards", selectedBoards);
        }
        if (selectedExpansions != null) {
            bundle.putSerializable("selectedExpansions", selectedExpansions);
        }
        if (selectedBaseGames != null) {
            bundle.putSerializable("selectedBaseGames", selectedBaseGames);
        }
        if (selectedRole != null) {
            bundle.putString("selectedRole", selectedRole);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Takes a raw list and casts. A DataClass that is not a Play throws ClassCastException.
     */
    static void addPlay(ArrayList list, DataClass dataObject) {
        list.add((Play) dataObject);
    }

    private void loadAllPlays() {
        doLoadPlays(true);
    }

    private void loadPlays() {
        doLoadPlays(false);
    }

    /**
     * Merges the selected plays into basePlay. Expansions not yet on basePlay are added to it, and
     * the other selected plays are then offered for deletion.
     */
    private void makePlaysOnePlay(List<Play> selectedPlays, Play basePlay, HashSet<Long> expansionIds) {
        ArrayList<Game> expansions = new ArrayList<>();
        // expansionIds is a HashSet with no order, so the games are sorted by name to give the
        // confirmation text a fixed order.
        for (Long expansionId : expansionIds) {
            expansions.add(Game.getInstance(getActivity(), expansionId));
        }
        Collator collator = Collator.getInstance();
        String[] articles = AppUtils.articlesForSorting(getContext());
        Collections.sort(expansions, new Comparator<Game>() {
            @Override
            public int compare(Game lhs, Game rhs) {
                // Null games or names compare as equal. Collections.sort is stable, so such
                // entries keep their relative position.
                if (lhs != null && rhs != null) {
                    String lhsName = lhs.getSortableName(articles);
                    String rhsName = rhs.getSortableName(articles);
                    if (lhsName != null && rhsName != null) {
                        return collator.compare(lhsName, rhsName);
                    }
                }
                return 0;
            }
        });
        final Game playedBaseGame = basePlay.getPlayedGame();
        final List<Game> newExpansionGames = new ArrayList<>();

        StringBuilder stringBuilder = new StringBuilder();
        for (Game newGame : expansions) {
            // The base game itself is never listed or added as its own expansion. Games are
            // matched by uuid.
            if (newGame.getUuid().equals(playedBaseGame.getUuid())) {
                continue;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            // The name goes into the message before the duplicate check. The text therefore lists
            // every chosen expansion, even those basePlay already has, but only new ones are added
            // below.
            stringBuilder.append(newGame.getName());
            boolean exists = false;
            for (Play.ExpansionPlay oldExpPlay : basePlay.getExpansionPlays()) {
                if (newGame.getId().equals(oldExpPlay.getExpansionGameId())) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                continue;
            }
            newExpansionGames.add(newGame);
        }

        String message = String.format(getString(R.string.make_one_play_with_expansions_confirmation_text),
                basePlay.getPlayedGame().getName(),
                stringBuilder.toString());
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_confirm_changes))
                .setMessage(message)
                .setPositiveButton(getString(R.string.alert_merge_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes button clicked
                        List<Play> playsToDelete = new ArrayList<>(selectedPlays);
                        // If basePlay is not in the selection, remove leaves the size unchanged
                        // and nothing is merged or deleted.
                        playsToDelete.remove(basePlay);
                        if (playsToDelete.size() == selectedPlays.size()) {
                            return; // Base play was not among the selected plays
                        }
                        // basePlay is saved, synced and posted before the other plays are deleted.
                        // If the user cancels the deletion prompt, the merged expansions are kept
                        // anyway.
                        for (Game newExpansion : newExpansionGames) {
                            Play.ExpansionPlay expansionPlay = basePlay.addExpansionPlayInstance();
                            expansionPlay.setExpansionGame(newExpansion);
                        }
                        basePlay.saveToDatabase(getActivity());
                        PlaysFragment._$$Nest$fgetmyPlayRecyclerViewAdapter(PlaysFragment.this).notifyDataSetChanged();
                        if (AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(getActivity()).savePlayToCloud(basePlay, false);
                        }
                        Play.autoPostToBgg(getActivity(), new ArrayList<Play>(Collections.singletonList(basePlay)), null,
                                PlaysFragment._$$Nest$fgetmyPlayRecyclerViewAdapter(PlaysFragment.this));
                        setIsEditing(false);
                        PlaysFragment._$$Nest$fgetmyPlayRecyclerViewAdapter(PlaysFragment.this).setEditing(isEditing);
                        AppUtils.askAndDeletePlays(getActivity(), playsToDelete, true, new AppUtils.DeleteDialogResult() {
                            @Override
                            public void dialogCancelled() {

                            }

                            @Override
                            public void objectDeleted() {
                                // The list is reloaded only after a deletion actually happened.
                                // The two cancel paths leave it as is.
                                PlaysFragment._$$Nest$mreloadLoadedPlays(PlaysFragment.this);
                            }

                            @Override
                            public void deletionCancelled() {

                            }
                        });
                    }
                })
                .setNegativeButton(getString(R.string.alert_cancel_button), null)
                .create().show();
    }

    public static PlaysFragment newInstance(Long gameId, Long playerId, Long locationId,
                                     FilterSettings filterSettings) {
        PlaysFragment fragment = new PlaysFragment();
        Bundle args = new Bundle();
        // A null id leaves the key out of the arguments instead of storing 0.
        if (gameId != null) {
            args.putLong("gameId", gameId);
        }
        if (playerId != null) {
            args.putLong("playerId", playerId);
        }
        if (locationId != null) {
            args.putLong("locationId", locationId);
        }
        if (filterSettings != null) {
            args.putSerializable("filterSettings", filterSettings);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void postPlays(List<Play> plays) {
        // The sync works on its own copy of the list, and countToPost is fixed at the size at the
        // start.
        ArrayList<Play> playsToPush = new ArrayList<>(plays);
        BGGPlaySyncActor updateActor = new BGGPlaySyncActor();
        updateActor.setAutoSync(false);
        final int countToPost = plays.size();
        // Reset on every run, so an abort from an earlier post does not stop this one at once.
        cancelPostingToBgg = false;
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.posting_plays_to_bgg))
                .setMessage(String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, 0))
                .setPositiveButton(getString(R.string.alert_abort_button), (dialog, which) -> cancelPostingToBgg = true)
                .setCancelable(false)
                .create();
        alertDialog.show();
        AppUtils.setSharedPreferenceBool(getActivity(), "playSyncPostAllAsNewPlay", false);
        updateActor.syncAllPlaysToBgg(getActivity(), playsToPush, null, new BGGPlaySyncActor.BggSyncMultipleCompletionHandler() {
            @Override
            public void bggSyncStatusUpdate(ArrayList<Play> playsProgressUpdate,
                                            float progress, boolean completed,
                                            boolean success, int numSkippedDueToError) {
                // progress is a fraction. 0.375 shows as 37, because the int cast truncates.
                String message = String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, (int) (progress * 100));
                if (numSkippedDueToError > 0) {
                    message += "\n";
                    message += String.format(getString(R.string.plays_skipped_due_to_error_n), numSkippedDueToError);
                }
                // If no progress dialog exists, a new alert is shown, restarting at 0%, and later
                // updates go to it.
                if (PlaysFragment._$$Nest$fgetalertDialog(PlaysFragment.this) != null) {
                    PlaysFragment._$$Nest$fgetalertDialog(PlaysFragment.this).setMessage(message);
                } else {
                    PlaysFragment._$$Nest$fputalertDialog(PlaysFragment.this,
                            AppUtils.displayAlert(getActivity(), getString(R.string.posting_plays_to_bgg),
                            String.format(getString(R.string.posting_x_plays_to_boardgamegeek_progress), countToPost, 0),
                            null, null));
                }
                // On completion the dialog is closed, a failure notice is shown if not everything
                // posted, and the returned plays are saved to the cloud when cloud sync is on.
                if (completed) {
                    if (PlaysFragment._$$Nest$fgetalertDialog(PlaysFragment.this) != null) {
                        PlaysFragment._$$Nest$fgetalertDialog(PlaysFragment.this).dismiss();
                    }
                    if (!success) {
                        AppUtils.displayAlert(getActivity(), getString(R.string.posting_plays_to_bgg),
                                getString(R.string.alert_not_all_plays_could_be_posted_text),
                                getString(R.string.alert_OK), null);
                    }
                    if (playsProgressUpdate.size() > 0 &&
                            AppUtils.getCloudSyncer(getActivity()).shouldDoSync()) {
                        AppUtils.getCloudSyncer(getActivity()).savePlaysToCloud(playsProgressUpdate, true);
                    }
                } else {
                    Log.d(getClass().getName(), "Posting plays to BGG at " + (int) (progress * 100) + "%");
                }
                // Runs on every update, so posted state shows in the list as the sync goes on.
                PlaysFragment._$$Nest$fgetmyPlayRecyclerViewAdapter(PlaysFragment.this).notifyDataSetChanged();
            }

            @Override
            public boolean shouldStop() {
                return cancelPostingToBgg;
            }
        });
    }

    private void reloadLoadedPlays() {
        // Stays true until onPostExecute clears it, so it spans the whole background load.
        nowLoadingPlays = true;
        // Reloads the plays on a worker thread. The list and the adapter are only touched in
        // onPostExecute, which runs on the main thread. The executor gets max(batchSize,
        // loadedPlayCount) and 0 as its two arguments: with 40 plays loaded that is (100, 0), and
        // with 250 loaded it is (250, 0).
        new AsyncTask<Integer, Float, ArrayList<Play>>() {
            @Override
            protected ArrayList<Play> doInBackground(Integer... params) {
                int offset = params[0];
                int limit = params[1];
                ArrayList<Play> playArrayList;

                // Branch order decides the source. A locked game id wins over player, location and
                // the "only" flags, and only this branch passes the board, expansion, base game,
                // role and fixed id selections.
                if (PlaysFragment._$$Nest$fgetmGameId(PlaysFragment.this) != 0) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getPlaysForGameId(
                            PlaysFragment._$$Nest$fgetmGameId(PlaysFragment.this), offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedPlayerCount(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedBoards(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedBaseGames(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedExpansions(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null,
                            PlaysFragment._$$Nest$fgetselectedRole(PlaysFragment.this), null,
                            PlaysFragment._$$Nest$fgetfixedPlayIdList(PlaysFragment.this));
                } else if (PlaysFragment._$$Nest$fgetmPlayerId(PlaysFragment.this) != 0
                        && (!PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this).isFilterActive()
                        || (PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this).getFilteredPlayerIds().size() == 1
                        && PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this).getFilteredPlayerIds().get(0)
                        == PlaysFragment._$$Nest$fgetmPlayerId(PlaysFragment.this)))) {
                    // allow for locking for player id and still accepting additional filters
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getPlaysForPlayerId(
                            PlaysFragment._$$Nest$fgetmPlayerId(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment._$$Nest$fgetmLocationId(PlaysFragment.this) != 0) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getPlaysForLocationId(
                            PlaysFragment._$$Nest$fgetmLocationId(PlaysFragment.this), offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment._$$Nest$fgetonlyImported(PlaysFragment.this)) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetonlyImported(PlaysFragment.this), false, 0, false,
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment._$$Nest$fgetonlyUnposted(PlaysFragment.this)) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this), false, false, 0,
                            PlaysFragment._$$Nest$fgetonlyUnposted(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment._$$Nest$fgetonlyWithoutGame(PlaysFragment.this)) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this), false,
                            PlaysFragment._$$Nest$fgetonlyWithoutGame(PlaysFragment.this), 0, false,
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else if (PlaysFragment._$$Nest$fgetonlyWithImagesType(PlaysFragment.this) > 0) {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this), false, false,
                            PlaysFragment._$$Nest$fgetonlyWithImagesType(PlaysFragment.this), false,
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                } else {
                    playArrayList = PlaysFragment._$$Nest$fgetdataLoader(PlaysFragment.this).getAllPlays(offset, limit,
                            PlaysFragment._$$Nest$fgetfilterSettings(PlaysFragment.this),
                            PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this) != null
                                    ? PlaysFragment._$$Nest$fgetselectedTag(PlaysFragment.this).getId() : null);
                }

                // Only the game branch takes the count from the fetched list. Every other branch
                // recounts through updatePlaysCount.
                if (PlaysFragment._$$Nest$fgetmGameId(PlaysFragment.this) != 0) {
                    playCount = playArrayList.size();
                } else {
                    PlaysFragment._$$Nest$mupdatePlaysCount(PlaysFragment.this);
                }
                return playArrayList;
            }

            @Override
            protected void onPostExecute(ArrayList<Play> dataObjects) {
                // Replaces the list as a whole. Its size becomes loadedPlayCount, so the next
                // reload asks for at least as many rows as are shown now.
                plays = dataObjects;
                PlaysFragment._$$Nest$fputloadedPlayCount(PlaysFragment.this, plays.size());
                PlaysFragment._$$Nest$fputnowLoadingPlays(PlaysFragment.this, false);
                PlaysFragment._$$Nest$fgetmyPlayRecyclerViewAdapter(PlaysFragment.this).setPlays(plays);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Math.max(batchSize, loadedPlayCount), 0);
    }

    private void selectOwnerForPlays(ArrayList<Play> selectedPlays) {
        toolbarActionActive = true;
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.PLAYERS, null,
                null, new ArrayList<>(), null,
                false, false, false);
    }

    private void selectSpecificCopyForPlays(ArrayList<Play> selectedPlays) {
        toolbarActionActive = true;
        // Plays without a game are skipped. Each game is mapped through gameForCopies, so variants
        // that share copies count once.
        HashSet<Long> allGameIds = new HashSet<>();
        for (Play play : selectedPlays) {
            if (play.getPlayedGame() != null) {
                allGameIds.add(play.getPlayedGame().gameForCopies().getId());
            }
        }
        // The copy selector needs exactly one game. With no game or several games it returns
        // without showing anything.
        if (allGameIds.size() != 1) {
            return;
        }
        AppUtils.showSelector(getActivity(), this, AppUtils.SelectorType.GAME_COPIES,
                allGameIds.iterator().next(),
                null, new ArrayList<>(), null,
                false, false, false);
    }

    private void selectUnpostedPlays() {
        setIsEditing(true);
        // Loads all plays so that select-all also reaches unposted plays beyond the first batch.
        loadAllPlays();
        myPlayRecyclerViewAdapter.setPlays(plays);
        myPlayRecyclerViewAdapter.selectAllUnpostedPlays();
    }

}
