/*
 * Drives the settings screen that links the local game collection to a BoardGameGeek account: it
 * shows the sync status, turns sync on or off, checks BGG for changes, reloads collection details
 * and pushes accepted changes back. A check reads the collection with a BGGThingXmlReader while
 * the shared BGGCollectionSyncer compares it with local data. The resulting diffs go either
 * straight to syncAndEnable or, through the syncer's saved state, to a PopupActivity overview
 * whose OK result returns through onActivityResult. The fields
 * processThingXmlReaderDataWhenFinished and importIsRunning decide when the reader's detailed data
 * is written to the database, since the reader can finish before or after the sync. Background
 * work runs on AsyncTasks and callbacks, and results reach dialogs and views through runOnUiThread
 * or a main-looper Handler.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGAuthorizer;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGThing;
import nl.pelnotia.boardgamestats.bgg.BGGThingXmlReader;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncChange;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterDefinition;
import nl.pelnotia.boardgamestats.statistics.gameFilter.FilterRuleTag;

/**
 * The view, the timer and the flags belong to one fragment instance, while the syncer and its
 * saved scan state are shared app-wide through AppUtils and outlive this fragment.
 */
public class SettingsBggCollectionSyncFragment extends NavFragment {

    /**
     * Medium date with short time, used for both the last sync and the last quick check labels in
     * updateStatus; the locale is the device default at the time the fragment is constructed.
     */
    private final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * Set in onCreateView from AppUtils. Its logged-in user name is passed to both collection
     * reads and drives the account checks in startEnableCollectionSync.
     */
    private BGGAuthorizer bggAuthorizer;

    /**
     * Argument key: when true, onCreateView runs a non-first-run check for changes right away, but
     * only if sync is already enabled.
     */
    static public final String ARG_SYNC_CHANGES_ON_LOAD = "syncChangesOnLoad";
    /**
     * Copied from the arguments in onCreateView and cleared as soon as it is acted on, so the
     * automatic check runs at most once per view creation.
     */
    private boolean syncChangesOnLoad;

    /**
     * The app-wide syncer from AppUtils. Besides syncing, it holds the saved diffs, changes,
     * reader, first-run flag and handler that carry a scan across the PopupActivity round trip and
     * into syncAndEnable.
     */
    private BGGCollectionSyncer collectionSyncer;

    /**
     * Set true at the start of each doCollectionImport and false by that import's Cancel button;
     * importCollection learns of the cancel through the value returned from update.
     */
    private boolean doContinue;
    /**
     * Copy of the EnableRatings preference taken in onCreateView. It is read only by the
     * not-enabled branch of updateStatus, to show or hide the advanced header and the limit row.
     */
    private boolean ratingsEnabled;

    /**
     * Repeating timer that refreshes the status while the BGG detail queue has items; null means
     * none is scheduled for the current view.
     */
    private Timer updateQueueSizeTimer = null;
    /**
     * True when the reader's collection data still has to be written to the database once the
     * reader and any running sync are done. Set by the view-list and enable buttons, cleared once
     * processing starts or when a sync fails.
     */
    private boolean processThingXmlReaderDataWhenFinished;
    /**
     * True while the change popup or a sync started from this screen is running. The reader's
     * completion callback then leaves the writing to the syncCompleted handlers instead of
     * touching the database mid-sync.
     */
    private boolean importIsRunning;
    /**
     * Delay before the first tick and period between ticks of the queue-size timer, in
     * milliseconds.
     */
    private static final int UPDATE_QUEUE_SIZE_INTERVAL = 1000;


    /**
     * Asks for confirmation before turning sync off. The positive button is Cancel and does
     * nothing; the negative button disables sync on the syncer and refreshes the status, which
     * then shows the not-enabled layout.
     */
    private void disableCollectionSync() {
        AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_disable_collection_sync_title)
                .setMessage(R.string.alert_disable_collection_sync_text)
                .setPositiveButton(R.string.alert_cancel_button, null)
                .setNegativeButton(R.string.alert_disable_sync_buton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        collectionSyncer.disableSync();
                        updateStatus();
                    }
                }).create();

        alert.show();
    }

    /**
     * Saves the scan results on the shared syncer and opens the change overview in PopupActivity.
     * Saving is needed because the popup and syncAndEnable read this state from the syncer, not
     * from the fragment. onActivityResult handles the result under request code ACTIVITY_RESULT_SYNC_CHANGES.
     */
    private void doViewListOfChanges(
            List<CollectionSyncDiff> diffs, List<CollectionSyncChange> changes, BGGThingXmlReader xmlReader, boolean firstRun, CollectionImportResultHandler handler) {

        // Marks an import as running so that, if the reader finishes while the popup is open, its
        // completion callback does not write the data; the syncCompleted handler in
        // onActivityResult does it instead.
        importIsRunning = true;

        // don't run the bggXmlQueuer while this popup is active
        AppUtils.getBggXmlQueuer().setAutoRun(false);

        collectionSyncer.setSavedDiffs(diffs);
        collectionSyncer.setSavedChanges(changes);
        collectionSyncer.setSavedReader(xmlReader);
        collectionSyncer.setSavedFirstRun(firstRun);
        collectionSyncer.setSavedHandler(handler);
        // Stored as the inverse of the flag. When called from the view-list button the flag was
        // just set true, so the syncer records the reader data as not yet processed.
        collectionSyncer.setSavedXmlDataProcessed(!processThingXmlReaderDataWhenFinished);

        // Create an Intent to start the second Activity
        Intent intent = new Intent(getActivity(), PopupActivity.class);
        Bundle bundle = new Bundle();
        // PopupActivity picks the fragment it hosts from this serializable extra.
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
        intent.putExtras(bundle);

        // The request code lets onActivityResult recognise this result and run syncAndEnable when
        // the popup returns OK.
        startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SYNC_CHANGES);
    }

    /**
     * Last step of a details reload: writes the reloaded reader data into the local copies, starts
     * a cloud sync if one is due, closes the progress dialog and confirms to the user. Called from
     * the reader callback, either directly or after version details are loaded.
     */
    private void processAndFinishReloadCollection(BGGThingXmlReader xmlReader, AlertDialog importModal) {
        // done loading / saving all new data, so let's load it into the database
        processThingXMLDataAfterImport(getActivity(), xmlReader, true);

        // The cloud syncer is fetched through the main activity, so the cloud sync is skipped when
        // no main activity exists or when the cloud syncer reports that no sync is due.
        if (AppUtils.getMainActivity() != null && AppUtils.getCloudSyncer(AppUtils.getMainActivity()).shouldDoSync()) {
            AppUtils.getCloudSyncer(AppUtils.getMainActivity()).syncGamesWithCloud(null);
        }

        // The dialog may already be closed by the time this runs, so it is dismissed only while
        // still showing.
        if (importModal.isShowing())
            importModal.dismiss();

        // The fragment may be detached when the reload finishes; the main activity is then used to
        // show the confirmation, and nothing is shown if neither exists.
        Activity activeActivity = getActivity() == null ? AppUtils.getMainActivity() : getActivity();
        if (activeActivity != null) {
            final Activity fActiveActivity = activeActivity;
            // The thread of the reader callback is not fixed here, so the confirmation dialog is
            // posted to the UI thread.
            activeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = new AlertDialog.Builder(fActiveActivity)
                            .setTitle(R.string.alert_reload_bgg_collection_details_title)
                            .setMessage(R.string.alert_reloaded_bgg_collection_details_text)
                            .setPositiveButton(R.string.alert_OK, null)
                            .create();

                    alert.show();
                }
            });
        }

    }
    /**
     * Writes BGG details from the reader into each local game copy linked to a collection id in
     * the reader's map, then saves each copy and its game. Static and given an activity, so it can
     * still run after the fragment is detached; a null activity falls back to the main activity.
     */
    private static void processThingXMLDataAfterImport(Activity activity, BGGThingXmlReader thingsXmlReader, boolean forceOverwriteLocal) {
        // When the syncer reports its changes as already enriched, nothing is written and the
        // queuer is left as it is.
        if (AppUtils.getBggCollectionSyncer().areChangesEnriched()) {
            Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: ignoring, already enriched.");
            return;
        }

        Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: more data loaded, importing that now.");

        // A detached fragment passes null; the main activity is tried next, and with no activity
        // at all the method logs and returns before pausing anything.
        if (activity == null)
            activity = AppUtils.getMainActivity();

        if (activity == null) {
            Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: no activity found; breaking off.");
            return;
        }

        // Remembers whether this call paused the queuer, so the queuer is restarted at the end
        // only in that case; a queuer that was already paused stays paused.
        boolean pausedBggXmlQueuer = false;
        if (AppUtils.getBggXmlQueuer().isAutoRun()) {
            Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: pausing bggXmlQueuer");
            pausedBggXmlQueuer = true;
            AppUtils.getBggXmlQueuer().setAutoRun(false);
        }

        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        DataLoader dataLoader = AppUtils.getDataLoader(activity);
        // Entries with no matching local copy, or with a null thing, are skipped without writing
        // anything.
        for (Long collectionId : thingsXmlReader.getCollectionMap().keySet()) {
            BGGThing thing = thingsXmlReader.getCollectionMap().get(collectionId);
            GameCopy gameCopy = dataLoader.getGameCopyByCollectionId(collectionId);

            if (gameCopy != null && thing != null) {
                Game game = gameCopy.getGame();
                // Computed before the copy is overwritten and saved below, so it tells whether the
                // copy was modified after the game's last BGG sync time.
                boolean gameCopyNewerThanGame = gameCopy.getModificationDateTime().after(game.getLastBggSync());

                // The thing is first converted into a fresh collection item, because the game
                // copy's copy methods take a collection item rather than a thing.
                BGGCollectionItem bggCollectionItem = new BGGCollectionItem();
                syncer.copyThingDataIntoCollectionItem(thing, bggCollectionItem);

                gameCopy.copyBasicInfoFromCollectionItem(bggCollectionItem);

                // The second argument is the inverse of forceOverwriteLocal: the reload path makes
                // it false, the import paths make it true.
                gameCopy.copyPrivateDetailsFromCollectionItem(bggCollectionItem, !forceOverwriteLocal, false);

                gameCopy.saveToDatabase(activity);

                // The game's last sync time moves to now only if the copy was not modified after
                // the previous sync; with a newer local edit the old time stays, though the game
                // is still saved.
                if (!gameCopyNewerThanGame)
                    game.setLastBggSync(new Date());

                game.saveToDatabase(activity);
            }
        }


        Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: data successfully saved.");

        // reset the last local check for updates
        AppUtils.setSharedPreferenceLong(activity, "LastLocalCheckForUpdates", 0L);

        if (pausedBggXmlQueuer) {
            Log.d("SettingsBGGCollectionS", "processThingXMLDataAfterImport: starting bggXmlQueuer again");
            AppUtils.getBggXmlQueuer().start();
        }
    }

    /**
     * Starts enabling sync after resolving account conflicts. It calls itself again after each
     * resolved prompt, so the checks run in order: logged-in user, stored sync account, game
     * copies tied to another account, then a first-run import whose completion turns sync on.
     */
    private void startEnableCollectionSync() {
        final DataLoader dataLoader = AppUtils.getDataLoader(getActivity());
        // Captured before any import so that, once sync is enabled, only games that existed
        // beforehand are linked to the My games tag.
        final List<Game> originalGames = dataLoader.getAllGames(AppUtils.SortOption.ALPHABETICAL);

        final String loggedInUser = bggAuthorizer.getLoggedInUser();
        // Without a logged-in BGG user nothing can be read, so the screen is left through back
        // navigation and the method stops.
        if (loggedInUser == null) {
            if (getActivity() != null)
                getActivity().onBackPressed();

            return;
        }
        String currentBggUserName = AppUtils.getSharedPreferenceString(
                getActivity(),
                "BGGCollectionSyncAccount",
                null);

        // different BGG account than previously used?
        if (!AppUtils.isEmpty(currentBggUserName) && !loggedInUser.equalsIgnoreCase(currentBggUserName)) {
            // The message depends on cloud authorization, as the Yes handler below also takes a
            // different path then. Both formats receive the logged-in user first and the stored
            // account second.
            String alertMessage = "";
            if (AppUtils.getCloudSyncer(getActivity()).isAuthorized()) {
                alertMessage = String.format(
                        getString(R.string.alert_different_bgg_accounts_cloud_text),
                        loggedInUser, currentBggUserName);
            } else {
                alertMessage = String.format(
                        getString(R.string.alert_different_bgg_accounts_no_cloud_text),
                        loggedInUser, currentBggUserName);
            }

            // Cancel is the positive button and only closes; Yes is the negative button. An empty
            // stored account skips this prompt entirely, so a first enable goes straight on to the
            // copy check.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_different_bgg_accounts_title)
                    .setMessage(alertMessage)
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .setNegativeButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With cloud authorization the account change is registered with the
                            // cloud first and stored locally only on success; without it the name
                            // is stored locally at once. Either way the retry then passes the
                            // account check, because the stored name now equals loggedInUser.
                            if (AppUtils.getCloudSyncer(getActivity()).isAuthorized()) {
                                // register, then re-attempt
                                AppUtils.getCloudSyncer(getActivity()).changeCollectionSyncAccount(
                                        loggedInUser,
                                        new BGStatsAppComSyncer.SuccessCallback() {
                                            @Override
                                            public void result(boolean success) {
                                                if (success) {
                                                    AppUtils.setSharedPreferenceString(
                                                            getActivity(),
                                                            "BGGCollectionSyncAccount",
                                                            loggedInUser);

                                                    // try to start sync
                                                    startEnableCollectionSync();
                                                } else {
                                                    // A failed cloud change leaves the stored account
                                                    // unchanged, so the next attempt shows the account
                                                    // prompt again.
                                                    AppUtils.displayAlert(getActivity(),
                                                            getString(R.string.alert_changing_bgg_user_title),
                                                            getString(R.string.alert_unexpected_response_from_cloud_server),
                                                            getString(R.string.alert_cancel_button),
                                                            null
                                                    );
                                                }
                                            }
                                        });
                            } else {
                                // change locally, then re-attempt
                                AppUtils.setSharedPreferenceString(
                                        getActivity(),
                                        "BGGCollectionSyncAccount",
                                        loggedInUser);

                                // try to start sync
                                startEnableCollectionSync();
                            }
                        }
                    }).create().show();

            return;
        }

        // Copies that carry a BGG collection id but a user name other than loggedInUser.
        final List<GameCopy> conflictingGameCopies = dataLoader.getGameCopiesWithCollectionIdAndNotBggUserName(loggedInUser);

        // different account for at least one game? then prompt
        if (conflictingGameCopies.size() > 0) {
            // Only the first copy's user name goes into the message, alongside the total count, so
            // copies spread over several other accounts still show one name.
            final String currentGameCopyBggUserName = conflictingGameCopies.get(0).getBggUserName();

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_existing_game_copies_title)
                    .setMessage(String.format(
                            getString(R.string.alert_existing_game_copies_text),
                            conflictingGameCopies.size(),
                            currentGameCopyBggUserName))
                    .setPositiveButton(R.string.alert_cancel_button, null)
                    .setNegativeButton(R.string.alert_different_bgg_account_button, new DialogInterface.OnClickListener() {
                        // Detaching clears both the collection id and the user name on each
                        // conflicting copy and writes it to the database before the whole check
                        // runs again.
                        public void onClick(DialogInterface dialog, int which) {

                            DatabaseHelper dbHelper = AppUtils.getDatabaseHelper(getActivity());

                            // detach
                            for (GameCopy gameCopy : conflictingGameCopies) {
                                gameCopy.setBggCollectionId(null);
                                gameCopy.setBggUserName(null);

                                dbHelper.update(gameCopy);
                            }

                            // try to start sync
                            startEnableCollectionSync();
                        }
                    })
                    .setNeutralButton(R.string.alert_new_username_for_existing_account_button, new DialogInterface.OnClickListener() {
                        // Keeps the collection ids but assigns each conflicting copy to the
                        // logged-in user, writes it, then runs the whole check again.
                        public void onClick(DialogInterface dialog, int which) {

                            DatabaseHelper dbHelper = AppUtils.getDatabaseHelper(getActivity());

                            // move to the logged-in user
                            for (GameCopy gameCopy : conflictingGameCopies) {
                                gameCopy.setBggUserName(loggedInUser);

                                dbHelper.update(gameCopy);
                            }

                            // try to start sync
                            startEnableCollectionSync();
                        }
                    })
                    .create();

            alert.show();

            return;
        }


        // First-run import. completed runs only after the user accepts the scan: directly from the
        // enable button when nothing needs syncing, or from the OK button of the dialog shown when
        // syncAndEnable finishes. Cancelling the scan never calls it, so sync stays off.
        doCollectionImport(true, new CollectionImportResultHandler(){
            @Override
            public void completed() {
                // Sync is switched on and the account stored only here, after the import was
                // accepted.
                collectionSyncer.enableSync();
                AppUtils.setSharedPreferenceString(
                        getActivity(),
                        "BGGCollectionSyncAccount",
                        loggedInUser);

                // Looked up by fixed names; a null result means the tag or group still has to be
                // created below.
                Group originalGamesGroup = dataLoader.getGroup("My Original Games", "GameFilter");
                Tag myGamesTag = dataLoader.getTag("My games", "Personal", "Default");

                ////////////////////////////////////////////
                // When we already had games before syncing the collection
                // tag them all with a custom tag, if this doesn't already exist.
                ////////////////////////////////////////////
                Activity activeActivity = getActivity() == null ? AppUtils.getMainActivity() : getActivity();
                // With no usable activity the handler returns before tagging and before the
                // onResume refresh at the end.
                if (activeActivity == null || activeActivity.isFinishing())
                    return;

                final Activity finalActiveActivity = activeActivity;
                // Shared OK action for both dialogs below. It acts only when
                // importPlaysAfterCollection is set: it clears that flag, sets importPlaysNow and
                // navigates back; otherwise the dialog just closes.
                final DialogInterface.OnClickListener returnToMain = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AppUtils.getSharedPreferenceBool(finalActiveActivity, "importPlaysAfterCollection", false)) {
                            AppUtils.setSharedPreferenceBool(finalActiveActivity, "importPlaysAfterCollection", false);
                            AppUtils.setSharedPreferenceBool(finalActiveActivity, "importPlaysNow", true);

                            // back to the app running as normal
                            finalActiveActivity.onBackPressed();
                            return;
                        }
                    }
                };

                // Tagging runs only when there were games before the import and the tag or the
                // group is missing, so when both already exist the original games are not linked
                // again. Example: 5 earlier games and no tag yet; the tag and group are created
                // and all 5 games are linked.
                if (originalGames.size() > 0 && (myGamesTag == null || originalGamesGroup == null)) {
                    // make sure the tag and group exist
                    if (myGamesTag == null)
                        myGamesTag = Tag.createTag(getActivity(), "My games", "Personal", "Default", false, true, false);

                    // The group is a game filter with one rule that keeps games carrying the My
                    // games tag.
                    if (originalGamesGroup == null)
                        Group.createGroup(getActivity(),
                                "My Original Games", "GameFilter", false, false, null,
                                new FilterDefinition().addTagRulesAnd(
                                    new FilterRuleTag().positiveTags(Collections.singletonList(myGamesTag))), true);

                    // tag the original games
                    for (Game game : originalGames) {
                        myGamesTag.linkToGame(getActivity(), game);
                    }

                    // tell user
                    AlertDialog alert = new AlertDialog.Builder(finalActiveActivity)
                            .setTitle(R.string.alert_collection_sync_enabled_title)
                            .setMessage(R.string.alert_collection_sync_enabled_original_games_text)
                            .setNegativeButton(R.string.alert_OK, returnToMain)
                            .create();

                    alert.show();

                } else {
                    // tell user that collection syncing was enabled
                    AlertDialog alert = new AlertDialog.Builder(finalActiveActivity)
                            .setTitle(R.string.alert_collection_sync_enabled_title)
                            .setMessage(R.string.alert_collection_sync_enabled_text)
                            .setNegativeButton(R.string.alert_OK, returnToMain)
                            .create();

                    alert.show();
                }

                // Runs onResume again to rebuild the switches and the status now that sync is
                // enabled.
                SettingsBggCollectionSyncFragment.this.onResume();
            }
        });
    }

    /**
     * Pushes the saved diffs to BGG and reports the outcome. All input comes from the syncer's
     * saved state, so callers must set the saved diffs, reader, first-run flag and handler first.
     * Static so it needs only an activity; resultHandler hears of a failed sync, a completed sync
     * and the end of the enable step.
     */
    static public void syncAndEnable(Activity activity, final SyncAndEnableResultHandler resultHandler) {

        final BGGCollectionSyncer collectionSyncer = AppUtils.getBggCollectionSyncer();
        final List<CollectionSyncDiff> diffs = collectionSyncer.getSavedDiffs();
        final BGGThingXmlReader xmlReader = collectionSyncer.getSavedReader(); // this may still be loading
        final boolean firstRun = collectionSyncer.getSavedFirstRun();
        final CollectionImportResultHandler handler = collectionSyncer.getSavedHandler();

        // Not cancelable, so it stays until one of the callbacks below dismisses it.
        final AlertDialog importModal = new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_sync_collection_title)
                .setMessage(R.string.alert_syncing_collection_with_boardgamegeek)
                .setCancelable(false)
                .create();

        importModal.show();

        ////////////////////////////////////////////////////
        ////////////////////////////////////////////////////
        // Sync all changes with BGG
        ////////////////////////////////////////////////////
        ////////////////////////////////////////////////////
        //noinspection unchecked
        new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... strings) {

                // The sync runs under a lock on the syncer; the key handed to this callback is
                // passed back to unlockForSync on both the error and the completion path.
                collectionSyncer.lockForSync(new BGGCollectionSyncer.LockCompletionHandler() {
                    @Override
                    public void completion(boolean gotLock, Integer syncLockKey) {

                        // If the lock is not obtained, only an alert is shown: none of the
                        // resultHandler methods is called and the saved handler does not run.
                        if (!gotLock) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    importModal.dismiss();

                                    AlertDialog alert = new AlertDialog.Builder(activity)
                                            .setTitle(R.string.alert_could_not_sync_title)
                                            .setMessage(R.string.sync_could_not_be_started_because_of_sync_lock)
                                            .setPositiveButton(R.string.alert_cancel_button, null)
                                            .create();

                                    alert.show();
                                }
                            });

                            return;
                        }

                        // don't run the bggXmlQueuer while this is active
                        AppUtils.getBggXmlQueuer().setAutoRun(false);

                        collectionSyncer.syncAllDiffs(diffs, new BGGCollectionSyncer.SyncDiffsReturnHandler() {
                            @Override
                            public void error(final String message) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // errorOccurred lets the caller reset its import flags
                                        // before the lock is released and the dialog closes.
                                        resultHandler.errorOccurred();

                                        collectionSyncer.unlockForSync(syncLockKey);
                                        importModal.dismiss();
                                        new AlertDialog.Builder(activity)
                                                .setTitle(R.string.alert_sync_collection_title)
                                                .setMessage(String.format(activity.getString(R.string.sync_could_not_complete_importing_collection_because), message))
                                                .setPositiveButton(R.string.alert_OK, null)
                                                .create().show();
                                    }
                                });
                            }

                            @Override
                            public void update(String message) {
                                // Keeps the base syncing text on top and puts the latest progress
                                // message below a blank line.
                                final String dialogMessage = activity.getString(R.string.alert_syncing_collection_with_boardgamegeek) + "\n\n" + message;

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        importModal.setMessage(dialogMessage);
                                    }
                                });
                            }

                            @Override
                            public void completion(
                                    final boolean success,
                                    final int gamesAdded,
                                    final int gameCopiesAdded,
                                    final int gameCopiesUpdated,
                                    final int gameCopiesRemoved,
                                    final int collectionItemsUpdated,
                                    final ArrayList<String> failedBggIds) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The lock is released first, then syncCompleted lets the
                                        // caller write pending reader data before the rest of the
                                        // UI is updated.
                                        collectionSyncer.unlockForSync(syncLockKey);
                                        resultHandler.syncCompleted(firstRun, xmlReader);

                                        AppUtils.getMainActivity().notifyObservers(null);

                                        // One timestamp is used for all three markers, so the
                                        // update, deletion and BGG-change checks all count from
                                        // the same moment.
                                        long newLocalCheckForUpdateTime = new Date().getTime();
                                        AppUtils.setSharedPreferenceLong(
                                                activity, "LastLocalCheckForUpdates",
                                                newLocalCheckForUpdateTime);
                                        AppUtils.setSharedPreferenceLong(
                                                activity, "LastLocalCheckForDeletions",
                                                newLocalCheckForUpdateTime);
                                        AppUtils.setSharedPreferenceLong(
                                                activity, "LastCollectionCheckChangesOnBggDate",
                                                newLocalCheckForUpdateTime);

                                        importModal.dismiss();

                                        // The format takes five counts in order: games added,
                                        // copies added, copies updated, copies removed and
                                        // collection items updated.
                                        String msg = String.format(activity.getString(R.string.alert_collection_sync_completed_changes),
                                                gamesAdded, gameCopiesAdded, gameCopiesUpdated, gameCopiesRemoved, collectionItemsUpdated);

                                        // Failed ids follow a blank line and an explanation,
                                        // joined by commas: ids 101 and 202 appear as "101, 202"
                                        // on the line after the explanation.
                                        if (failedBggIds.size() > 0) {

                                            StringBuilder failedMessage = new StringBuilder();
                                            failedMessage.append("\n\n")
                                                    .append(activity.getString(R.string.could_not_post_these_games_to_bgg_they_may_have_been_moved))
                                                    .append("\n");

                                            for (int i = 0; i < failedBggIds.size(); i++) {
                                                if (i > 0)
                                                    failedMessage.append(", ");

                                                failedMessage.append(failedBggIds.get(i));
                                            }

                                            msg += failedMessage.toString();
                                        }

                                        AlertDialog alert = new AlertDialog.Builder(activity)
                                                .setTitle(R.string.alert_sync_collection_title)
                                                .setMessage(msg)
                                                .setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        if (handler != null)
                                                            handler.completed();
                                                    }
                                                })
                                                .setCancelable(false)
                                                .create();

                                        alert.show();

                                        // With cloud access authorized, the collection sync
                                        // account is updated there after each completed sync,
                                        // whatever the counts.
                                        if (AppUtils.getCloudSyncer(activity).isAuthorized())
                                            AppUtils.getCloudSyncer(activity).updateCollectionSyncAccount();

                                        // sync info to cloud
                                        if (gamesAdded + gameCopiesAdded + gameCopiesUpdated > 0 && AppUtils.getCloudSyncer(activity).shouldDoSync()) {
                                            AppUtils.getCloudSyncer(activity).syncGamesWithCloud(null);
                                        }

                                        if (firstRun) {
                                            // start up to process new games loading their data
                                            AppUtils.getBggXmlQueuer().start();
                                        }

                                        // Called last, after syncCompleted and the dialogs; both
                                        // callers here use it to refresh the status.
                                        resultHandler.enableCompleted();
                                    }
                                });
                            }
                        });
                    }
                });

                // Returns at once; results reach the UI only through the lock and sync callbacks
                // above.
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Rebuilds the status card, buttons and row visibility from the syncer's current settings. It
     * is called on resume, after dialogs and from the queue timer, and does nothing without a view
     * or an attached activity.
     */
    private void updateStatus() {
        View view =getView();
        if (view == null || getActivity() == null)
            return;

        View viewSyncLogRow = view.findViewById(R.id.viewSyncLogRow);
        View disableSyncRow = view.findViewById(R.id.disableSyncRow);
        View advancedSettingsHeader = view.findViewById(R.id.advancedSettingsHeader);
        View syncChangesAutomaticallyRow = view.findViewById(R.id.syncChangesAutomaticallyRow);
        View limitAddingGamesToAppRow = view.findViewById(R.id.limitAddingGamesToAppRow);
        View reloadCollectionDetailsRow = view.findViewById(R.id.reloadCollectionDetailsRow);

        View collectionSyncStatusCard = view.findViewById(R.id.collectionSyncStatusCard);
        TextView collectionSyncStatusText = (TextView) view.findViewById(R.id.collectionSyncStatusText);
        TextView collectionSyncStatusDescription = (TextView) view.findViewById(R.id.collectionSyncStatusDescription);
        TextView lastSyncOrExplanationLabel = (TextView) view.findViewById(R.id.lastSyncOrExplanationLabel);
        TextView checkForChangesExplanationText = (TextView) view.findViewById(R.id.checkForChangesExplanationText);
        Button enableSyncOrCheckButton = (Button) view.findViewById(R.id.enableSyncOrCheckForChangesButton);
        // Enabled branch: texts follow the automatic-sync and check-for-changes settings, the card
        // is green with automatic sync and yellow without, and all advanced rows are shown.
        if (collectionSyncer.isSyncEnabled()) {
            String status;

            // Built as: the enabled sentence, a blank line, automatic or manual sending, a
            // newline, regular or manual checking, a space, then automatic or no import.
            StringBuilder statusDescription = new StringBuilder();

            statusDescription
                    .append(getString(R.string.syncing_of_your_collection_with_bgg_is_enabled))
                    .append("\n\n");

            if (collectionSyncer.shouldSyncChangesAutomatically()) {
                collectionSyncStatusText.setText(R.string.header_automatic_collection_sync_enabled);

                statusDescription.append(getString(R.string.all_changes_you_make_in_the_app_are_sent_to_bgg_automatically));

            } else {
                collectionSyncStatusText.setText(R.string.header_collection_sync_enabled);

                statusDescription.append(getString(R.string.no_changes_are_sent_to_bgg_automatically));
            }

            statusDescription.append("\n");

            if (collectionSyncer.shouldCheckForChanges()) {
                statusDescription.append(getString(R.string.bgg_is_checked_regularly_for_any_changes_to_import));
            } else {
                statusDescription.append(getString(R.string.changes_on_bgg_are_only_checked_manually));
            }

            statusDescription.append(" ");

            if (collectionSyncer.shouldSyncChangesAutomatically()) {
                statusDescription.append(getString(R.string.found_changes_are_imported_automatically));

                collectionSyncStatusCard.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.collectionSyncStatusGreen));
            } else {
                statusDescription.append(getString(R.string.no_automatic_import_of_changes_is_done));

                collectionSyncStatusCard.setBackgroundColor(
                        ContextCompat.getColor(getActivity(), R.color.collectionSyncStatusYellow));
            }

            collectionSyncStatusDescription.setText(statusDescription.toString());

            enableSyncOrCheckButton.setText(R.string.check_for_changes_button);
            enableSyncOrCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while ratingsEnablingStarted is set, matching the disabled
                    // look applied at the end of this method.
                    if (AppUtils.getSharedPreferenceBool(getActivity(), "ratingsEnablingStarted", false))
                        return;

                    // A manual check is a non-first-run import: found changes open the popup
                    // overview, otherwise a no-changes alert appears.
                    doCollectionImport(false, null);
                }
            });

            Button viewSyncStatusButton = (Button) view.findViewById(R.id.viewSyncLogButton);
            Button disableSyncButton = (Button) view.findViewById(R.id.disableCollectionSyncButton);

            // Opens the sync log in PopupActivity without expecting a result.
            viewSyncStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Create an Intent to start the second Activity
                    Intent intent = new Intent(getActivity(), PopupActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SYNC_CHANGES_LOG);
                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            });

            disableSyncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disableCollectionSync();
                }
            });

            Date lastSyncDate = collectionSyncer.lastSyncDate();
            // A missing date shows the never text instead of formatting null.
            String helpSyncDateText = lastSyncDate == null ? getString(R.string.never) : dateFormatter.format(lastSyncDate);

            status = getString(R.string.last_sync_label) + " " + helpSyncDateText;

            // queue progress
            int queueSize = AppUtils.getBggXmlQueuer().queueSize();
            // The queue line is shown only while items are queued. The timer is created once per
            // view and the null check keeps repeated updateStatus calls from scheduling more
            // timers. Every 1000 ms it posts updateStatus to the main looper.
            if (queueSize > 0) {
                if (updateQueueSizeTimer == null) {
                    updateQueueSizeTimer = new Timer();
                    updateQueueSizeTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Once the fragment is detached, a tick does nothing.
                            if (getActivity() == null)
                                return;

                            Handler mainHandler = new Handler(getActivity().getMainLooper());
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    updateStatus();
                                }
                            };
                            mainHandler.post(runnable);
                        }
                    }, UPDATE_QUEUE_SIZE_INTERVAL, UPDATE_QUEUE_SIZE_INTERVAL);
                }

                // Adds the queued count below the last-sync line, for example 4 games still
                // loading details.
                status += "\n\n" + String.format(
                        getString(R.string.loading_details_for_n_games),
                        queueSize);
            }

            lastSyncOrExplanationLabel.setText(status);

            checkForChangesExplanationText.setVisibility(View.VISIBLE);
            viewSyncLogRow.setVisibility(View.VISIBLE);
            disableSyncRow.setVisibility(View.VISIBLE);
            advancedSettingsHeader.setVisibility(View.VISIBLE);
            syncChangesAutomaticallyRow.setVisibility(View.VISIBLE);
            limitAddingGamesToAppRow.setVisibility(View.VISIBLE);
            reloadCollectionDetailsRow.setVisibility(View.VISIBLE);

            TextView quickScanStatus = (TextView) view.findViewById(R.id.syncChangesAutomaticallyStatus);
            // Shown only when the last quick scan found changes and automatic sync is off;
            // otherwise the time of the last quick check appears.
            if (collectionSyncer.quickScanFoundChanges() && ! collectionSyncer.shouldSyncChangesAutomatically()) {
                quickScanStatus.setText(R.string.last_check_did_find_changes_explanation);
            } else {
                Date lastQuickScanDate = collectionSyncer.lastQuickScan();
                String helpCheckDateText = lastQuickScanDate == null ? getString(R.string.never) : dateFormatter.format(lastQuickScanDate);

                quickScanStatus.setText(getString(R.string.last_check_label) + " " + helpCheckDateText);
            }

            ///////////////////////////////
            // wire up reload button
            ///////////////////////////////
            Button reloadCollectionDetailsButton = (Button) view.findViewById(R.id.reloadCollectionDetailsButton);
            // After confirmation, the reload reads the whole collection from BGG again and writes
            // its details into the local copies. The progress dialog cannot be cancelled and is
            // closed in processAndFinishReloadCollection.
            reloadCollectionDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_reload_bgg_collection_details_title)
                            .setMessage(R.string.alert_reload_bgg_collection_details_text)
                            .setPositiveButton(R.string.alert_reload_bgg_details_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            final AlertDialog alert = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.alert_reload_bgg_collection_details_title)
                                                    .setMessage(R.string.alert_reloading_bgg_details_text)
                                                    .setCancelable(false)
                                                    .create();

                                            alert.show();

                                            final BGGThingXmlReader xmlReader = new BGGThingXmlReader();
                                            // Items without a status are skipped unless ratings
                                            // are enabled.
                                            xmlReader.setSkipItemsWithoutStatus(
                                                    !AppUtils.getSharedPreferenceBool(
                                                            getActivity(), "EnableRatings", false));

                                            // The stored login cookie, which may be null, is
                                            // passed along with the read.
                                            String bggCookieString = AppUtils.getSharedPreferenceString(
                                                    getActivity(),
                                                    "BGGLoggedInCookieString",
                                                    null);

                                            Log.d(this.getClass().getName(), "reloadCollection: BGGThingXmlReader started.");

                                            xmlReader.readCollectionForUser(bggAuthorizer.getLoggedInUser(), null, bggCookieString,
                                                    new BGGThingXmlReader.ReadCollectionReturnHandler() {
                                                        @Override
                                                        public void completion(List<BGGThing> routeViaList, boolean error, String message) {
                                                            // Calls made before the reader reports done are
                                                            // ignored; only a call after it is done continues.
                                                            if (!xmlReader.done())
                                                                return;

                                                            Log.d(SettingsBggCollectionSyncFragment.this.getClass().getName(), "reloadCollection: BGGThingXmlReader done!");

                                                            ArrayList<BGGThing> thingsMissingDetails = new ArrayList<>();

                                                            for (Long cId : xmlReader.getCollectionMap().keySet()) {
                                                                BGGThing thing = xmlReader.getCollectionMap().get(cId);

                                                                // things with a custom image but without version details need loading
                                                                if (thing != null && (thing.getCustomImageId() == null || thing.getCustomImageId() <= 0
                                                                        || (thing.getVersions() != null && thing.getVersions().size() != 0
                                                                        && !AppUtils.isEmpty(thing.getVersions().get(0).getName())))) {
                                                                    // Example: customImageId 7 with no versions, or with
                                                                    // a first version whose name is empty, is collected;
                                                                    // customImageId null or 0, or a first version with a
                                                                    // name, skips the thing.
                                                                    continue;
                                                                }

                                                                thingsMissingDetails.add(thing);
                                                            }

                                                            ///////////////////////////////////
                                                            // Load version details for things that need it
                                                            ///////////////////////////////////
                                                            if (thingsMissingDetails.size() > 0) {
                                                                Log.d(SettingsBggCollectionSyncFragment.this.getClass().getName(),
                                                                        "reloadCollection: loading more details for " + thingsMissingDetails.size() + " things."
                                                                );

                                                                // The finishing step runs from the done callback
                                                                // once versions are loaded, or directly when no
                                                                // thing needs them.
                                                                AppUtils.getBggCollectionSyncer().loadVersionDetailsForThings(
                                                                        thingsMissingDetails,
                                                                        new BGGCollectionSyncer.LoadInfoCallback() {

                                                                            @Override
                                                                            public void done() {
                                                                                processAndFinishReloadCollection(xmlReader, alert);
                                                                            }
                                                                        }
                                                                );
                                                            } else
                                                                processAndFinishReloadCollection(xmlReader, alert);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.alert_cancel_button, null)
                            .create()
                            .show();
                }
            });

        } else {
            // Not-enabled branch: fixed English texts, a red card, a button that starts the enable
            // flow, and only the advanced header and limit row may show, depending on
            // ratingsEnabled.
            collectionSyncStatusText.setText("Collection Sync not set-up");
            collectionSyncStatusDescription.setText(
                    "You are not syncing your collection with BoardGameGeek.\n\n" +
                    "If you want to start syncing your collection with BoardGameGeek, tap Enable Collection Sync… below.\n" +
                    "No changes will be made until you confirm them.");

            collectionSyncStatusCard.setBackgroundColor(
                    ContextCompat.getColor(getActivity(), R.color.collectionSyncStatusRed));

            enableSyncOrCheckButton.setText(R.string.enable_collection_sync_button);
            enableSyncOrCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.getSharedPreferenceBool(getActivity(), "ratingsEnablingStarted", false))
                        return;

                    startEnableCollectionSync();
                }
            });

            lastSyncOrExplanationLabel.setText(
                    R.string.before_collection_sync_explanation);

            checkForChangesExplanationText.setVisibility(View.GONE);

            viewSyncLogRow.setVisibility(View.GONE);
            disableSyncRow.setVisibility(View.GONE);
            advancedSettingsHeader.setVisibility(ratingsEnabled ? View.VISIBLE : View.GONE);
            syncChangesAutomaticallyRow.setVisibility(View.GONE);
            limitAddingGamesToAppRow.setVisibility(ratingsEnabled ? View.VISIBLE : View.GONE);
            reloadCollectionDetailsRow.setVisibility(View.GONE);
        }

        // start button disable
        boolean importPlaysNew = AppUtils.getSharedPreferenceBool(getActivity(), "ratingsEnablingStarted", false);
        // While ratingsEnablingStarted is set the button is disabled and drawn at half opacity;
        // both click listeners check the same preference.
        if (importPlaysNew) {
            enableSyncOrCheckButton.setEnabled(false);
            enableSyncOrCheckButton.setAlpha(.5f);
        } else {
            enableSyncOrCheckButton.setEnabled(true);
            enableSyncOrCheckButton.setAlpha(1f);
        }
    }

    //////////////////////////////
    //////////////////////////////
    // import report
    //////////////////////////////
    //////////////////////////////


    void doCollectionImport(final boolean firstRun, final CollectionImportResultHandler handler) {

        // Reads the user's BGG collection and compares it with local data. The reader starts
        // first; importCollection then reports expected changes, which a first run tallies into a
        // report with view-list and enable buttons, and later checks send to the popup overview.
        // The reader callback and the enable button share the two flags to decide who writes the
        // reader details.
        doContinue = true;
        final AlertDialog importModal = new AlertDialog.Builder(getActivity())
                .setTitle(firstRun ? R.string.alert_checking_collection_status_title : R.string.alert_checking_collection_title)
                .setMessage(firstRun ? R.string.alert_checking_current_collection_on_boardgamegeek : R.string.alert_loading_collection_from_boardgamegeek)
                .setPositiveButton(R.string.alert_cancel_button,
                        new DialogInterface.OnClickListener() {
                            // Cancel only clears doContinue; the import stops when
                            // importCollection next calls update and reads it.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doContinue = false;
                            }
                        })
                .setCancelable(false)
                .create();

        importModal.show();

        // Both flags start false for each import, so the reader callback writes nothing until a
        // button sets the first one.
        processThingXmlReaderDataWhenFinished = false;
        importIsRunning = false;
        final BGGThingXmlReader xmlReader = new BGGThingXmlReader();
        xmlReader.setSkipItemsWithoutStatus(
                !AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false));

        String bggCookieString = AppUtils.getSharedPreferenceString(
                getActivity(),
                "BGGLoggedInCookieString",
                null);

        Log.d(this.getClass().getName(), "doCollectionImport: BGGThingXmlReader started.");

        // The reader runs alongside importCollection below and the same object is handed to it, so
        // its collection map can be used for enrichment or writing once it is done.
        xmlReader.readCollectionForUser(bggAuthorizer.getLoggedInUser(), null, bggCookieString,
                new BGGThingXmlReader.ReadCollectionReturnHandler() {
                    @Override
                    public void completion(List<BGGThing> routeViaList, boolean error, String message) {
                        if (!xmlReader.done())
                            return;

                        Log.d(getClass().getName(), "doCollectionImport: BGGThingXmlReader done!");

                        // Nothing is written unless a button asked for it, and a read error
                        // discards the data.
                        if (!processThingXmlReaderDataWhenFinished || error)
                            return;

                        // With an import running the flag stays set, so the syncCompleted handler
                        // can write the data after the sync.
                        if (importIsRunning) {
                            // don't set importIsRunning = false, the sync process will do that.
                            Log.d(getClass().getName(), "doCollectionImport: BGGThingXmlReader data could be processed still, when the import is finished.");
                            return;
                        }

                        // Cleared before writing so a later syncCompleted handler does not write
                        // the same data again.
                        processThingXmlReaderDataWhenFinished = false;

                        // done loading / saving all new data, so let's load it into the database
                        SettingsBggCollectionSyncFragment.processThingXMLDataAfterImport(getActivity(), xmlReader, false);

                        if (AppUtils.getMainActivity() != null && AppUtils.getCloudSyncer(AppUtils.getMainActivity()).shouldDoSync()) {
                            AppUtils.getCloudSyncer(AppUtils.getMainActivity()).syncGamesWithCloud(null);
                        }
                    }
                });

        //noinspection unchecked
        new AsyncTask<String, Float, String>() {
            @Override
            protected String doInBackground(String... strings) {

                // Compares BGG with local data using the same reader; expectedChanges receives the
                // change list, while cancelled and error close the modal.
                collectionSyncer.importCollection(xmlReader, new BGGCollectionSyncer.ImportCollectionReturnHandler() {
                    @Override
                    public void expectedChanges(List<CollectionSyncChange> changes) {

                        //noinspection unchecked
                        new AsyncTask<String, String, String>() {

                            @Override
                            protected String doInBackground(String... strings) {
                                if (firstRun) {
                                    publishProgress(getString(R.string.alert_checking_results));

                                    int gamesToAdd = 0;
                                    int gameCopiesToAdd = 0;
                                    int gameCopiesToUpdate = 0;
                                    int gameCopiesToRemove = 0;

                                    int copyGamesToAdd = 0;
                                    int copyGameCopiesToUpdate = 0;
                                    int copyGameCopiesToRemove = 0;

                                    List<CollectionSyncDiff> diffs = new ArrayList<>();

                                    // New games are counted by distinct BGG id, so two new copies
                                    // of one game give gameCopiesToAdd 2 but gamesToAdd 1.
                                    Set<Object> gameIdsToAdd = new HashSet<>();

                                    // Every diff also goes into one flat list for the enable and
                                    // view-list paths; statuses not matched below are kept but not
                                    // counted.
                                    for (CollectionSyncChange syncChange : changes) {
                                        if (syncChange.getDiffs() != null) {
                                            diffs.addAll(syncChange.getDiffs());

                                            for (CollectionSyncDiff diff : syncChange.getDiffs()) {
                                                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem) {
                                                    gameCopiesToAdd++;

                                                    if (diff.isNewGame())
                                                        gameIdsToAdd.add(diff.getCollectionItem().getBggId());

                                                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy) {
                                                    copyGamesToAdd++;
                                                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer) {
                                                    gameCopiesToUpdate++;
                                                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer) {
                                                    copyGameCopiesToUpdate++;
                                                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted) {
                                                    gameCopiesToRemove++;
                                                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                                                    copyGameCopiesToRemove++;
                                                }
                                            }
                                        }
                                    }

                                    gamesToAdd = gameIdsToAdd.size();

                                    // On a first run the report waits up to ten one-second sleeps
                                    // for the reader, stopping early on done or error; after about
                                    // 10 s it continues either way, and the enable button later
                                    // decides whether to enrich now or write later.
                                    if (!xmlReader.done() && !xmlReader.error()) {
                                        Log.d(getClass().getName(), "doCollectionImport: BGGThingXMReader is NOT done, waiting a moment.");
                                        publishProgress(getString(R.string.alert_waiting_for_detailed_collection_info));

                                        // wait a second at a time, and see if it's all loaded
                                        for (int i = 0; i < 10; i++) {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                //
                                            }

                                            if (xmlReader.done() || xmlReader.error())
                                                break;
                                        }

                                    }
                                    if (xmlReader.done() && !xmlReader.error()) {
                                        Log.d(getClass().getName(), "doCollectionImport: BGGThingXMReader is done, using results.");
                                    } else if (xmlReader.error()) {
                                        Log.d(getClass().getName(), "doCollectionImport: BGGThingXMReader had error, NOT using results.");
                                    }

                                    // Two nulls make values[0] null, which closes the progress
                                    // modal before the report appears.
                                    publishProgress(null, null);

                                    String message;
                                    boolean hideViewListButton = false;
                                    boolean showEnableButton;

                                    DataLoader dataLoader = AppUtils.getDataLoader(getActivity());

                                    // If none of gamesToAdd, gameCopiesToAdd, gameCopiesToUpdate
                                    // and gameCopiesToRemove is positive: with any copy counter
                                    // positive enable is hidden, with nothing at all enable is
                                    // offered and the list hidden. Otherwise enable is offered
                                    // only when there are no local game copies. Example: no local
                                    // copies, BGG has 3 items of 2 games, so 2 and 3 fill the
                                    // message and enable shows.
                                    if (gamesToAdd <= 0 && gameCopiesToAdd <= 0 && gameCopiesToUpdate <= 0 && gameCopiesToRemove <= 0) {
                                        if (copyGamesToAdd > 0 || copyGameCopiesToUpdate > 0 || copyGameCopiesToRemove > 0) {
                                            message = String.format(
                                                    getString(R.string.alert_collection_scan_completed_no_local_changes),
                                                    copyGamesToAdd,
                                                    copyGameCopiesToUpdate,
                                                    copyGameCopiesToRemove
                                            );
                                            showEnableButton = false;
                                        } else {
                                            message = getString(R.string.alert_collection_scan_completed_no_changes_necessary);
                                            showEnableButton = true;
                                            hideViewListButton = true;
                                        }
                                    } else {
                                        if (!dataLoader.hasGameCopies()) {
                                            message = String.format(
                                                    getString(R.string.alert_collection_scan_completed_no_local_copies),
                                                    gamesToAdd,
                                                    gameCopiesToAdd
                                            );
                                            showEnableButton = true;
                                        } else {
                                            message = String.format(
                                                    getString(R.string.alert_collection_scan_completed_changes_to_local_copies),
                                                    gamesToAdd, gameCopiesToAdd, gameCopiesToUpdate, gameCopiesToRemove,
                                                    copyGamesToAdd, copyGameCopiesToUpdate, copyGameCopiesToRemove
                                            );
                                            showEnableButton = false;
                                        }
                                    }

                                    // without any games, enabling the sync is always offered
                                    if (!dataLoader.hasGames())
                                        showEnableButton = true;

                                    ////////////
                                    ////////////
                                    // final display
                                    ////////////
                                    ////////////
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.alert_collection_scan_complete_title)
                                            .setMessage(message);

                                    if (!hideViewListButton)
                                        alert.setPositiveButton(R.string.alert_view_list_of_changes_button,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        // Asks for the reader data to be written later;
                                                        // doViewListOfChanges marks the import as running so
                                                        // the reader callback waits for the sync.
                                                        processThingXmlReaderDataWhenFinished = true;
                                                        doViewListOfChanges(diffs, changes, xmlReader, firstRun, handler);
                                                    }
                                                });

                                    if (showEnableButton) {

                                        // Final copies for the listener; finalCopyGamesToRemove
                                        // holds gameCopiesToRemove.
                                        final int finalGameCopiesToAdd = gameCopiesToAdd;
                                        final int finalGameCopiesToUpdate = gameCopiesToUpdate;
                                        final int finalCopyGamesToRemove = gameCopiesToRemove;
                                        alert.setNegativeButton(R.string.alert_enable_collection_sync_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    // If the reader is done, the diffs are enriched with
                                                    // its collection map now; otherwise the flag defers
                                                    // writing the data until the reader finishes.
                                                    if (xmlReader.done()) {

                                                        Log.d(getClass().getName(), "doCollectionImport: BGGThingsXmlReader is done, processing results.");

                                                        collectionSyncer.enrichDiffsWithCollectionMap(diffs, xmlReader.getCollectionMap());
                                                    } else {
                                                        // process the collection data when it's fully loaded
                                                        processThingXmlReaderDataWhenFinished = true;
                                                    }

                                                    // in case we're still reading / processing
                                                    importIsRunning = true;

                                                    // With nothing to add, update or remove,
                                                    // syncAndEnable is skipped and handler.completed
                                                    // runs at once, which for a first enable turns sync
                                                    // on.
                                                    if (finalGameCopiesToAdd <= 0 && finalGameCopiesToUpdate <= 0 && finalCopyGamesToRemove <= 0) {

                                                        if (handler != null)
                                                            handler.completed();
                                                    } else {

                                                        // syncAndEnable reads its inputs from the syncer, so
                                                        // the state is saved first; the processed flag is
                                                        // true when the reader was already done and
                                                        // enrichment ran above.
                                                        collectionSyncer.setSavedDiffs(diffs);
                                                        collectionSyncer.setSavedChanges(changes);
                                                        collectionSyncer.setSavedReader(xmlReader);
                                                        collectionSyncer.setSavedFirstRun(firstRun);
                                                        collectionSyncer.setSavedHandler(handler);
                                                        collectionSyncer.setSavedXmlDataProcessed(!processThingXmlReaderDataWhenFinished);

                                                        syncAndEnable(getActivity(), new SyncAndEnableResultHandler(){

                                                            // A failed sync clears both flags so the reader
                                                            // callback and later imports do not wait on this
                                                            // one.
                                                            @Override
                                                            public void errorOccurred() {
                                                                processThingXmlReaderDataWhenFinished = false;
                                                                importIsRunning = false;
                                                            }

                                                            @Override
                                                            public void enableCompleted() {
                                                                updateStatus();
                                                            }

                                                            // Writes the deferred reader data only when it was
                                                            // pending at the tap (saved processed flag false),
                                                            // the flag is still set, and the reader finished
                                                            // without error.
                                                            @Override
                                                            public void syncCompleted(boolean firstRun, BGGThingXmlReader xmlReader) {
                                                                importIsRunning = false;

                                                                // when done processing, process them myself:
                                                                if (firstRun && processThingXmlReaderDataWhenFinished && xmlReader.done() && !xmlReader.error()
                                                                        && !collectionSyncer.isSavedXmlDataProcessed()) {
                                                                    processThingXmlReaderDataWhenFinished = false;
                                                                    processThingXMLDataAfterImport(getActivity(), xmlReader, false);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    // Refreshes the status at once; the enabling itself
                                                    // finishes later through the handler.
                                                    updateStatus();
                                                }
                                            }
                                        );
                                    }

                                    // Cancel closes the report without saving state or enabling
                                    // sync.
                                    alert.setNeutralButton(R.string.alert_cancel_button, null);

                                    final AlertDialog.Builder fAlert = alert;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fAlert.create().show();
                                        }
                                    });

                                } else {
                                    // Later checks: diffs are flattened the same way but not
                                    // counted. Any change opens the popup overview; otherwise the
                                    // check times are reset and a no-changes alert appears.
                                    List<CollectionSyncDiff> diffs = new ArrayList<>();
                                    for (CollectionSyncChange syncChange : changes) {
                                        if (syncChange.getDiffs() != null)
                                            diffs.addAll(syncChange.getDiffs());
                                    }

                                    importModal.dismiss();

                                    // The popup's OK comes back through onActivityResult, which
                                    // runs syncAndEnable with this saved state.
                                    if (CollectionSyncChange.containsChanges(changes)) {
                                        collectionSyncer.setSavedDiffs(diffs);
                                        collectionSyncer.setSavedChanges(changes);
                                        collectionSyncer.setSavedReader(xmlReader);
                                        collectionSyncer.setSavedFirstRun(firstRun);
                                        collectionSyncer.setSavedHandler(handler);

                                        // Create an Intent to start the second Activity
                                        Intent intent = new Intent(getActivity(), PopupActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.SYNC_CHANGES_OVERVIEW);
                                        intent.putExtras(bundle);

                                        startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_SYNC_CHANGES);
                                    } else {
                                        // simple display and continue
                                        long newLocalCheckForUpdateTime = new Date().getTime();
                                        AppUtils.setSharedPreferenceLong(
                                                getActivity(), "LastLocalCheckForUpdates",
                                                newLocalCheckForUpdateTime);
                                        AppUtils.setSharedPreferenceLong(
                                                getActivity(), "LastLocalCheckForDeletions",
                                                newLocalCheckForUpdateTime);
                                        AppUtils.setSharedPreferenceLong(
                                                getActivity(), "LastCollectionCheckChangesOnBggDate",
                                                newLocalCheckForUpdateTime);

                                        // Runs before the alert; both non-first-run callers in
                                        // this class pass null, so for them nothing else happens.
                                        if (handler != null)
                                            handler.completed();

                                        // Falls back to the main activity when detached and skips
                                        // the alert when the activity is finishing.
                                        Activity activeActivity = getActivity() == null ? AppUtils.getMainActivity() : getActivity();
                                        if (activeActivity != null && !activeActivity.isFinishing()) {
                                            activeActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog alert = new AlertDialog.Builder(activeActivity)
                                                            .setTitle(R.string.alert_sync_collection_title)
                                                            .setMessage(R.string.alert_no_changes_found_in_collections)
                                                            .setPositiveButton(R.string.alert_OK, null)
                                                            .create();

                                                    alert.show();
                                                }
                                            });
                                        }
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onProgressUpdate(String... values) {
                                // Runs on the UI thread: a null first value closes the modal,
                                // anything else becomes its text.
                                if (values[0] == null)
                                    importModal.dismiss();
                                else
                                    importModal.setMessage(values[0]);
                            }

                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }

                    @Override
                    public void cancelled() {
                        // Cancellation only closes the modal; no alert appears and no state is
                        // saved.
                        importModal.dismiss();
                    }

                    @Override
                    public void error(final String message, String url, String urlPayload) {
                        importModal.dismiss();
                        // The url is logged only when given, with the payload in the same message.
                        if (url != null)
                            Log.d(this.getClass().getName(), "Error: " + url + " on url " + urlPayload);

                        Activity activeActivity;
                        // Prefers the fragment's activity while it is not finishing, else the main
                        // activity; with neither usable the alert is skipped.
                        if (getActivity() != null && !getActivity().isFinishing())
                            activeActivity = getActivity();
                        else
                            activeActivity = AppUtils.getMainActivity();

                        if (activeActivity != null && !activeActivity.isFinishing()) {
                            final Activity finalActiveActivity = activeActivity;
                            activeActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(finalActiveActivity)
                                            .setTitle(finalActiveActivity.getString(R.string.alert_sync_collection_title))
                                            .setMessage(String.format(
                                                    finalActiveActivity.getString(R.string.alert_could_not_read_collection_from_bgg_text),
                                                    message))
                                            .setNegativeButton(finalActiveActivity.getString(R.string.alert_OK), null);

                                    alert.create().show();
                                }
                            });
                        }
                    }

                    @Override
                    public boolean update(String message) {
                        // Each progress message replaces the modal text; the return value tells
                        // importCollection whether to go on, which is where Cancel takes effect.
                        importModal.setMessage(message);
                        return doContinue;
                    }
                });

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    /**
     * Callbacks from syncAndEnable. errorOccurred follows a failed sync; on success syncCompleted
     * runs first, then enableCompleted. A failed lock calls none of them.
     */
    public interface SyncAndEnableResultHandler {
        void errorOccurred();

        void enableCompleted();

        void syncCompleted(boolean firstRun, BGGThingXmlReader xmlReader);
    }

    /**
     * Runs when the user has accepted an import, directly or after syncAndEnable; it may be null,
     * and callers then skip it.
     */
    public interface CollectionImportResultHandler {

        void completed();
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        // Read on each view creation; the field is cleared again below once used.
        if (getArguments() != null &&  getArguments().getBoolean(ARG_SYNC_CHANGES_ON_LOAD))
            this.syncChangesOnLoad = true;

        View view = inflater.inflate(R.layout.fragment_settings_bgg_collection_sync, container, false);

        // Both are fetched before any import can start, since doCollectionImport and
        // startEnableCollectionSync use them.
        bggAuthorizer = AppUtils.getBggAuthorizer();
        collectionSyncer = AppUtils.getBggCollectionSyncer();

        if (this.syncChangesOnLoad) {
            this.syncChangesOnLoad = false;

            if (collectionSyncer.isSyncEnabled())
                doCollectionImport(false, null);
        }

        ratingsEnabled = AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false);

        // import collection? set-up
        if (AppUtils.getSharedPreferenceBool(getActivity(), "importCollection", false)) {
            AppUtils.setSharedPreferenceBool(getActivity(), "importCollection", false);
            startEnableCollectionSync();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the result of the change overview popup opened by doViewListOfChanges or by a
        // manual check.
        if (requestCode == MainActivity.ACTIVITY_RESULT_SYNC_CHANGES) {

            if (resultCode == Activity.RESULT_OK) {

                final List<CollectionSyncDiff> diffs = collectionSyncer.getSavedDiffs();

                // Without saved diffs there is nothing to send, so the user is asked to try again.
                if (diffs == null) {
                    AppUtils.displayAlert(
                            getActivity(),
                            getString(R.string.collection_sync_alert_title),
                            getString(R.string.the_collection_sync_data_expired_try_again),
                            getString(R.string.alert_OK),
                            null
                    );
                } else {
                    // Same result handling as the enable button, except enableCompleted runs
                    // onResume and syncCompleted does not consult the saved processed flag.
                    syncAndEnable(getActivity(), new SyncAndEnableResultHandler(){

                        @Override
                        public void errorOccurred() {
                            processThingXmlReaderDataWhenFinished = false;
                            importIsRunning = false;
                        }

                        @Override
                        public void enableCompleted() {
                            SettingsBggCollectionSyncFragment.this.onResume();
                        }

                        @Override
                        public void syncCompleted(boolean firstRun, BGGThingXmlReader xmlReader) {
                            importIsRunning = false;

                            // when done processing, process them myself:
                            if (firstRun && processThingXmlReaderDataWhenFinished && xmlReader.done() && !xmlReader.error()) {
                                processThingXmlReaderDataWhenFinished = false;
                                processThingXMLDataAfterImport(getActivity(), xmlReader, false);
                            }
                        }
                    });
                }
            }

            // Cleared for every result of this request, OK or not. syncAndEnable has already
            // copied the saved values into its own finals before returning, so clearing here does
            // not change the running sync.
            collectionSyncer.clearSavedData();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(getString(R.string.settings_title_bgg_collection_sync));

        // When automatic sync is switched on, the found-changes marker is reset; any change
        // refreshes the status and tells the syncer its settings changed.
        SettingsFragment.PreferenceChangedListener syncChangesAutomaticallyChange = new SettingsFragment.PreferenceChangedListener() {
            @Override
            public void preferenceSet(boolean changeValue) {
                if (changeValue) {
                    // reset "found changes" status:
                    AppUtils.setSharedPreferenceBool(
                            getActivity(),
                            "BGGFoundCollectionChanges",
                            false);
                }
                updateStatus();
                collectionSyncer.settingsChanged();
            }
        };

        SettingsFragment.setSwitchPreferenceKey(this.getActivity(), this.getView(), R.id.syncChangesAutomaticallySwitch, "BGGCollectionSyncSyncChangesAutomatically", false, R.id.syncChangesAutomaticallyRow, false, syncChangesAutomaticallyChange);
        SettingsFragment.setSwitchPreferenceKey(this.getActivity(), this.getView(), R.id.limitAddingGamesToAppSwitch, "CollectionSyncOnlyAddGameswithStatus", false, R.id.limitAddingGamesToAppRow, false, null);

        // updateStatus, called last, sets this row's visibility again, and its choice is the one
        // that stays.
        this.getView().findViewById(R.id.limitAddingGamesToAppRow).setVisibility(
                AppUtils.getSharedPreferenceBool(getActivity(), "EnableRatings", false)
                        ? View.VISIBLE : View.GONE);

        // The switch is locked while ratingsEnablingStarted is set, like the enable and check
        // button.
        Switch lblAddingGamesSwitch = this.getView().findViewById(R.id.limitAddingGamesToAppSwitch);
        lblAddingGamesSwitch.setEnabled(
                !AppUtils.getSharedPreferenceBool(getActivity(), "ratingsEnablingStarted", false)
        );

        updateStatus();
    }

    @Override
    public void onDestroyView() {
        // The timer only refreshes this view. A new view's onResume starts it again.
        if (updateQueueSizeTimer != null) {
            // Cancelling stops further ticks; null lets the check in updateStatus create a new
            // timer.
            updateQueueSizeTimer.cancel();
            updateQueueSizeTimer = null;
        }
        super.onDestroyView();
    }
}
