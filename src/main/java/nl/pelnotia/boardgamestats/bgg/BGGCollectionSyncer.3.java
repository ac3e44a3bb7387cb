package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class BGGCollectionSyncer {
    /**
     * Receives the count of ids still to process.
     */
    public interface ProgressHandler{
        void progress(int progress);
    }

    private Map<Integer,List<UpdateCollectionForBggIdHandler>> completionsForUpdateCollectionForGameId;

    /**
     * Processes the ids one at a time, starting the next only from the previous one's completion.
     * Running totals travel as parameters, and collectedDiffs is a single list that every step
     * appends to. An empty list completes at once as Done with null items.
     */
    private void doUpdateCollectionForGameIds(final List<Integer> bggGameIds, final boolean doDruRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final List<CollectionSyncDiff> collectedDiffs, final int allAddedGames, final int allAddedGameCopies, final int allUpdatedGameCopies, final int allAddedCollectionItems, final int allUpdatedCollectionItems, final boolean cloudChecked, ProgressHandler progressHandler, final UpdateCollectionForBggIdHandler handler) {
        // Reports the number of ids still left, not the number done.
        if (progressHandler != null) progressHandler.progress(bggGameIds.size());
        if (bggGameIds.size() == 0) {
            handler.completion(BGGPlaySyncer.BGGSyncStatus.Done,null,collectedDiffs,allAddedGames,allAddedGameCopies,allUpdatedGameCopies,allAddedCollectionItems,allUpdatedCollectionItems,null,cloudChecked);
            return;
        }

        Integer bggGameId = bggGameIds.get(0);

        if (bggGameId == 0) {
            //A bggGameId of 0 is skipped
            List<Integer> trimmedBggGameIds = new ArrayList<>(bggGameIds);
            trimmedBggGameIds.remove(0);
            doUpdateCollectionForGameIds(trimmedBggGameIds, doDruRun, isAutoRun, syncOnIncomingUpdatesOnly, collectedDiffs, allAddedGames, allAddedGameCopies, allUpdatedGameCopies, allAddedCollectionItems, allUpdatedCollectionItems, cloudChecked, progressHandler, handler);
            return;
        }

        doUpdateCollectionForGameId(bggGameId, doDruRun /*dryRun*/,isAutoRun,syncOnIncomingUpdatesOnly, cloudChecked, new UpdateCollectionForBggIdHandler() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, List<BGGCollectionItem> resultingCollectionItems, boolean cloudChecked) {
                // A failure without a message stops the whole run with the totals so far. A
                // failure that carries a message is counted like a success, and the run moves on
                // to the next id.
                if (status != BGGPlaySyncer.BGGSyncStatus.Done && message == null) {
                    handler.completion(status,message,collectedDiffs,allAddedGames,allAddedGameCopies,allUpdatedGameCopies,allAddedCollectionItems,allUpdatedCollectionItems, null, cloudChecked);
                } else {
                    if (diffs != null) collectedDiffs.addAll(diffs);

                    // Copied so that the caller's list is never changed.
                    List<Integer> trimmedBggGameIds = new ArrayList<>(bggGameIds);
                    trimmedBggGameIds.remove(0);
                    doUpdateCollectionForGameIds(trimmedBggGameIds, doDruRun, isAutoRun, syncOnIncomingUpdatesOnly, collectedDiffs, allAddedGames + addedGames, allAddedGameCopies + addedGameCopies, allUpdatedGameCopies + updatedGameCopies, allAddedCollectionItems + addedCollectionItems, allUpdatedCollectionItems + updatedCollectionItems, cloudChecked, progressHandler, handler);
                }
            }
        });
    }

    private void doUpdateCollectionForGameId(final Integer bggGameId, final boolean doDryRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final boolean cloudChecked, final UpdateCollectionForBggIdHandler completionHandler) {
        List<UpdateCollectionForBggIdHandler> completions = completionsForUpdateCollectionForGameId.get(bggGameId);

        // Only a different handler joins a running update. A handler that is already registered
        // falls through and restarts the update; the login retry and cloud restart rely on this.
        if (completions != null && !completions.contains(completionHandler)) {
            //an update for this game is already running, only register the handler
            completions = new ArrayList<>(completions);
            completions.add(completionHandler);
            completionsForUpdateCollectionForGameId.put(bggGameId,completions);
            return;
        }

        // A fresh run starts the handler list with only this handler, as an immutable list.
        completionsForUpdateCollectionForGameId.put(bggGameId, Collections.singletonList(completionHandler));

        Log.d(getClass().getName(), "doUpdateCollectionForGameId: " + bggGameId + ", is dryRun: " + doDryRun);

        getCurrentCollectionForGameId(bggGameId, true, null, null, false, new GetCollectionResult() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> gameCollection, String message) {
                if (status != BGGPlaySyncer.BGGSyncStatus.Done) {
                    // A login retry needs an activity. After a successful login the same handler
                    // reruns the whole update.
                    if (status == BGGPlaySyncer.BGGSyncStatus.FailedLogin && mActivity != null) {
                        AppUtils.getBggAuthorizer().doLogin(mActivity,true, new BGGAuthorizer.BGGLoginResultHandler() {
                            @Override
                            public void handleResult(String errorMessage, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus) {
                                if (authorizationStatus == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                                    doUpdateCollectionForGameId(bggGameId, doDryRun, isAutoRun, syncOnIncomingUpdatesOnly, cloudChecked, completionHandler);
                                } else {
                                    Log.d(getClass().getName(), "doUpdateCollectionForGameId: could not load collection for gameId, login failed " + bggGameId);

                                    // Passes on the message from the failed collection fetch, not
                                    // the login error.
                                    handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.FailedLogin, message, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, cloudChecked);
                                }
                            }
                        });
                    } else {
                        Log.d(getClass().getName(), "doUpdateCollectionForGameId: could not load collection for gameId " + bggGameId);

                        handleAllCompletionsForBggId(bggGameId, status, message, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, cloudChecked);
                    }
                    return;
                }

                doUpdateCreateAndProcessDiffsForGameId(bggGameId, doDryRun, isAutoRun, syncOnIncomingUpdatesOnly, cloudChecked, gameCollection, completionHandler);
            }
        });
    }

    private void doUpdateCreateAndProcessDiffsForGameId(final Integer bggGameId, final boolean doDryRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final boolean cloudChecked, final List<BGGCollectionItem> resultingCollectionItems, final UpdateCollectionForBggIdHandler completionHandler) {
        final List<CollectionSyncDiff> diffs = getDiffsForGameWithCollectionItems(resultingCollectionItems,bggGameId,true);

        //determine stateless collection items (collection items without a state),
        //they are passed on to the completion handlers.
        //They are only collected when ratings are not enabled or being enabled.

        List<BGGCollectionItem> statelessCollectionItems = new ArrayList<>();

        // Stateless items are only collected when ratings are neither enabled nor being enabled.
        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"EnableRatings",false) || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"ratingsBeingEnabled",false);

        if (!ratingsEnabled) {
            for (BGGCollectionItem collectionItem : resultingCollectionItems) {
                if (!collectionItem.hasState()) statelessCollectionItems.add(collectionItem);
            }
        }

        int diffCount = 0;
        boolean newIncomingChanges = false;
        boolean newGameFound = false;

        for (CollectionSyncDiff diff : diffs) {
            if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                diffCount++;
                if (diff.isNewGame()) newGameFound = true;

                // Items that have a pending diff are dropped, so only stateless items without
                // changes are passed on.
                if (!ratingsEnabled && diff.getCollectionItem() != null) statelessCollectionItems.remove(diff.getCollectionItem());

                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer) {
                    newIncomingChanges = true;
                }
            }
        }
        // Writes happen only outside a dry run and when there are diffs. With
        // syncOnIncomingUpdatesOnly set, there must also be at least one NewCollectionItem or
        // CollectionItemNewer diff.
        if (!doDryRun && diffCount != 0 && (!syncOnIncomingUpdatesOnly || newIncomingChanges)) {
            // If a new game appears and the cloud has not been checked in this run, the cloud sync
            // runs first. The diffing is then redone on the same fetched items with cloudChecked
            // true, so this happens at most once per run and nothing is fetched again.
            if (newGameFound && !cloudChecked && AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
                Log.d(getClass().getName(), "Checking cloud for changed games");

                AppUtils.getCloudSyncer(mActivity).syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                    @Override
                    public void syncCompleted(int count) {
                        Log.d(BGGCollectionSyncer.this.getClass().getName(), "Checked cloud for changed games, restarting update for gameId " + bggGameId);
                        doUpdateCreateAndProcessDiffsForGameId(bggGameId, doDryRun, isAutoRun, syncOnIncomingUpdatesOnly, true, resultingCollectionItems, completionHandler);
                    }
                });
                return;
            }

            // The lock is held for the whole of doSyncDiffs and released in both completion and
            // error. When locking fails, no key exists and nothing is released.
            lockForSync(new LockCompletionHandler() {
                @Override
                public void completion(boolean success, Integer lockKey) {
                    if (!success) {
                        handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.SaveFailed, mActivity.getString(R.string.sync_could_not_be_started_because_of_sync_lock), diffs, 0, 0, 0, 0, 0, null, cloudChecked);
                    } else {
                        // Null collection ids are left out of the set.
                        Set<Long> collectionIds = new HashSet<>();

                        for (BGGCollectionItem item : resultingCollectionItems) {
                            if (item.getCollectionId() != null) {
                                collectionIds.add(item.getCollectionId());
                            }
                        }

                        doSyncDiffs(diffs, bggGameId, collectionIds, new DoSyncDiffsReturnHandler() {
                            @Override
                            public void completion(boolean success, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, ArrayList<String> failedPostings) {
                                //All done.
                                Log.d(BGGCollectionSyncer.this.getClass().getName(), "updateCollectionForGameId: " + bggGameId + " done");

                                String message = null;

                                // Only the first failed posting is named in the message, even when
                                // several failed.
                                if (failedPostings.size() > 0) message = String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_game_x_may_have_been_moved),failedPostings.get(0));

                                // Handlers are notified before the lock is released.
                                handleAllCompletionsForBggId(bggGameId, success ? BGGPlaySyncer.BGGSyncStatus.Done : BGGPlaySyncer.BGGSyncStatus.PostFailed, message, diffs, addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems, statelessCollectionItems, cloudChecked);

                                unlockForSync(lockKey);
                            }

                            @Override
                            public void update(String s) {
                                Log.d(BGGCollectionSyncer.this.getClass().getName(), "SyncDiffs update: " + s);
                            }

                            @Override
                            public void error(String s) {
                                handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.SaveFailed, s, diffs, 0, 0, 0, 0, 0, null, cloudChecked);
                                unlockForSync(lockKey);
                            }

                            @Override
                            public void isThreaded() {
                            }
                        });
                    }
                }
            });
        } else {
            // This branch also covers dry runs, and outgoing-only diffs when
            // syncOnIncomingUpdatesOnly is set. The last sync date is only updated when there are
            // no diffs at all.
            if (diffCount == 0) {
                Log.d(getClass().getName(), "updateCollectionForId: " + bggGameId + ", no diffs found");

                Game game = gameForCollectionSyncWithBggId(bggGameId, diffs, doDryRun);

                if (game != null) {
                    // The game's last sync becomes the newest copy modification. For example,
                    // copies changed at 10:00 and 12:00 give 12:00. A game without copies is not
                    // saved.
                    Date latest = null;
                    for (GameCopy copy : game.getCopies()) {
                        if (latest == null || copy.getModificationDateTime().after(latest)) latest = copy.getModificationDateTime();
                    }

                    if (latest != null) {
                        game.setLastBggSync(latest);
                        game.saveToDatabase(mActivity);
                    }
                }
            }
            // Reported as Done with the stateless items, even in a dry run.
            handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.Done, null, diffs, 0, 0, 0, 0, 0,statelessCollectionItems, cloudChecked);
        }
    }

    public interface UpdateCollectionForBggIdHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> newDiffs, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, List<BGGCollectionItem> resultingCollectionItems, boolean cloudChecked);
    }

    public interface GetCollectionResult {
        void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> bggCollectionItems, String message);
    }

    public interface DoSyncDiffsReturnHandler extends SyncDiffsReturnHandler {
        void isThreaded();
    }

    /**
     * The lockKey given here is what unlockForSync must get back.
     */
    public interface LockCompletionHandler {
        void completion(boolean success, Integer lockKey);
    }
    private Activity mActivity;

    /**
     * Groups scraped items by BGG id and builds one change with diffs per id. With checkAll set,
     * it also adds changes for local games that are missing from the scrape. Any deletions found
     * are downgraded to Undetermined.
     */
    private List<CollectionSyncChange> findChangesInCollection(List<BGGScrapedCollectionItem> collection, boolean checkAll) {
        Map<Integer,List<BGGScrapedCollectionItem>> collectionItems = new HashMap<>();

        DataLoader loader = AppUtils.getDataLoader(mActivity);
        List<Long> collectionIds = new ArrayList<>();
        Map<Long,Integer> bggGameIdForCollectionId = new HashMap<>();

        for (BGGScrapedCollectionItem item : collection) {
            List<BGGScrapedCollectionItem> itemsForBggId = collectionItems.get(item.getBggId());

            if (itemsForBggId == null) {
                itemsForBggId = new ArrayList<>();
                collectionItems.put(item.getBggId(),itemsForBggId);
            }
            itemsForBggId.add(item);

            // Only positive collection ids are matched to local copies and recorded.
            if (item.getCollectionId() != null && item.getCollectionId() > 0) {
                GameCopy copy = loader.getGameCopyByCollectionId(item.getCollectionId());

                // Compares by value. A copy whose game has a different BGG id has that id
                // overwritten with the scraped one and is saved right away, even though this
                // method otherwise only computes changes.
                if (copy != null && copy.getGame() != null && !Integer.valueOf(item.getBggId()).equals(copy.getGame().getBggId())) {
                    //game's bgg id was updated
                    Log.d(getClass().getName(),"Game's bggID updated");
                    copy.getGame().setBggId(item.getBggId());
                    copy.getGame().saveToDatabase(mActivity);
                }

                collectionIds.add(item.getCollectionId());
                bggGameIdForCollectionId.put(item.getCollectionId(),item.getBggId());
            }
        }

        List<CollectionSyncChange> collectionSyncChanges = new ArrayList<>();

        // HashMap order, so the order of the changes is unspecified.
        for (Integer bggId : collectionItems.keySet()) {
            CollectionSyncChange collectionSyncChange = new CollectionSyncChange();
            collectionSyncChanges.add(collectionSyncChange);
            collectionSyncChange.setBggCollectionItems(collectionItems.get(bggId));
            collectionSyncChange.setBggGameId(bggId);
            collectionSyncChange.setDiffs(getDiffsForGameWithCollectionItems(collectionItemsFromScrapedCollectionItems(collectionSyncChange.getBggCollectionItems()),bggId,checkAll));
        }

        if (checkAll) {
            // Games with a status but no collection id that the scrape does not contain get a
            // change with no items, so their diffs are computed against an empty collection.
            List<Integer> bggIds = loader.getGameBggIdsHavingStatusWithoutCollectionId();

            for (Integer bggId : bggIds) {
                if (!collectionItems.containsKey(bggId)) {
                    //this bggId is not in the collection

                    CollectionSyncChange collectionSyncChange = new CollectionSyncChange();
                    collectionSyncChanges.add(collectionSyncChange);
                    collectionSyncChange.setBggCollectionItems(new ArrayList<BGGScrapedCollectionItem>());
                    collectionSyncChange.setBggGameId(bggId);
                    collectionSyncChange.setDiffs(getDiffsForGameWithCollectionItems(new ArrayList<BGGCollectionItem>(), bggId, true));
                }
            }

            //check for gameCopies that has a collectionId that is not in the collection

            List<GameCopy> gameCopies = loader.getGameCopiesWithCollectionId();

            HashSet<Integer> otherBggGames = new HashSet<>();

            for (GameCopy gameCopy: gameCopies) {
                if (!collectionIds.contains(gameCopy.getBggCollectionId())) {
                    Integer bggId = bggGameIdForCollectionId.get(gameCopy.getBggCollectionId());
                    if (bggId != null) {
                        otherBggGames.add(bggId);
                    }
                }
            }

            //add other bggGames to change request

            for (Integer bggId : otherBggGames) {
                CollectionSyncChange collectionSyncChange = new CollectionSyncChange();
                collectionSyncChanges.add(collectionSyncChange);
                collectionSyncChange.setBggCollectionItems(new ArrayList<BGGScrapedCollectionItem>());
                collectionSyncChange.setBggGameId(bggId);
                collectionSyncChange.setDiffs(getDiffsForGameWithCollectionItems(new ArrayList<BGGCollectionItem>(), bggId, true));
            }
        }

        // A scrape alone does not count as proof of deletion. Deleted diffs are turned into
        // Undetermined so that a more detailed check decides them. Diffs that were already
        // Undetermined are counted separately, for the log only.
        int forceMoreDetailedChecks = 0;
        int alreadyUndetermined = 0;

        for (CollectionSyncChange change : collectionSyncChanges) {
            for (CollectionSyncDiff diff : change.getDiffs()) {
                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted) {
                    forceMoreDetailedChecks++;
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.Undetermined);
                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                    alreadyUndetermined++;
                }
            }
        }

        Log.d(getClass().getName(),"findChangesInCollection: forcing a more detailed check for " + forceMoreDetailedChecks + " items, " + alreadyUndetermined + " are already undetermined");

        return collectionSyncChanges;
    }
}
