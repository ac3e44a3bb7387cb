package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.util.Log;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.CollectionSyncLogEntry;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class BGGCollectionSyncer {
    private Activity mActivity;

    @MainThread
    private void doPostDiffs(final List<CollectionSyncDiff> diffs, final Integer bggGameId, final Set<Long> collectionIds, int addedCounter, int updatedCounter, boolean searchEmpty, PostDiffsResultHandler handler) {
        // An empty list ends the chain as success, with the counts built up so far.
        if (diffs.size() == 0) {
            handler.completion(true,addedCounter,updatedCounter,null, null);
        } else {
            final CollectionSyncDiff currDiff = diffs.get(0);

            // In the posting branch this equals !searchEmpty. It is true only on the call right
            // after the empty-item lookup.
            final boolean canThisPOSTalsoFindEmpty = (currDiff.getCollectionItem() == null || !searchEmpty);
            // Before creating a new BGG item, an existing empty one for this game is looked for
            // and reused.
            if (searchEmpty && currDiff.getCollectionItem() == null) {
                Log.d(this.getClass().getName(), "postCollectionStatus looking for empty collection items for BGG id " + bggGameId);
               getCurrentCollectionForGameId(bggGameId, true, null, null, false, new GetCollectionResult() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> list, @Nullable String errorMessage) {
                        BGGCollectionItem correctItem = null;
                        if (status == BGGPlaySyncer.BGGSyncStatus.Done) {
                            for (BGGCollectionItem collectionItem : list) {
                                // Empty means no status flags and no private properties.
                                if (!collectionItem.hasState() && !collectionItem.hasPrivateProperties()) {
                                    correctItem = collectionItem;
                                    break;
                                }
                            }
                        }

                        // The empty item is reused only when the versions do not conflict: either
                        // side has no version (null or 0), or both ids are equal.
                        if (correctItem != null && (currDiff.getGameCopy().getBggVersionId() == null || currDiff.getGameCopy().getBggVersionId() == 0 || correctItem.getVersionId() == null || correctItem.getVersionId() == 0 || currDiff.getGameCopy().getBggVersionId().equals(correctItem.getVersionId()))) {
                            Log.d(this.getClass().getName(), "postCollectionStatus found empty collection item for BGG id " + bggGameId);
                            currDiff.setCollectionItem(correctItem);
                        }

                        // The same diff is tried again with searchEmpty off, so this time it is
                        // posted.
                        doPostDiffs(diffs, bggGameId, collectionIds, addedCounter, updatedCounter, false, handler);
                    }
                });
            } else {
                // Worked out before posting. An item with a collection id above 0 already exists
                // on BGG, so the post counts as an update and not an add.
                final boolean isUpdate = (currDiff.getCollectionItem() != null && currDiff.getCollectionItem().getCollectionId() != null && currDiff.getCollectionItem().getCollectionId() > 0);

                postGameCopyIntoCollectionItem(mActivity, currDiff.getGameCopy(), currDiff.getCollectionItem(), canThisPOSTalsoFindEmpty, new PostGameCopyResultHandler() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage) {
                        if (status != BGGPlaySyncer.BGGSyncStatus.Done && status != BGGPlaySyncer.BGGSyncStatus.Posted) {
                            String errorMessageObjectString = null;
                            // The label prefers the copy's game name, then the item name, then the
                            // game's name, and falls back to the BGG id alone. Examples: "Azul
                            // (230802) [status]", or "230802 [status]" when no name is found.
                            if (currDiff.getGameCopy() == null) {
                                if (currDiff.getCollectionItem() != null) {
                                    errorMessageObjectString = currDiff.getCollectionItem().getName();
                                }
                            } else {
                                errorMessageObjectString = currDiff.getGameCopy().getGameName();
                            }
                            if (errorMessageObjectString == null && currDiff.getGameCopy() != null && currDiff.getGameCopy().getGame() != null) {
                                errorMessageObjectString = currDiff.getGameCopy().getGame().getName();
                            }
                            if (errorMessageObjectString == null) {
                                errorMessageObjectString = "";
                                errorMessageObjectString += bggGameId;
                            } else {
                                errorMessageObjectString += " (" + bggGameId + ")";
                            }
                            errorMessageObjectString += " [" + status + "]";
                            if (status == BGGPlaySyncer.BGGSyncStatus.BGGInvalidItem) {
                                handler.completion(false, addedCounter, updatedCounter, String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_game_x_may_have_been_moved), currDiff.getGameCopy().getGame().getName()),currDiff.getGameCopy().getGame().getName());
                            } else {
                                handler.completion(false, addedCounter, updatedCounter, String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_for_bgg_id_x), errorMessageObjectString), errorMessageObjectString);
                            }
                        } else {
                            // Done counts as success but is neither counted nor logged. Only
                            // Posted adds to the counters and writes a log entry.
                            int[] addedUpdatedCounter = new int[]{addedCounter, updatedCounter};

                            if (currDiff.getGameCopy() != null) {
                                boolean diffPrivatePropertiesNeedSaving = false;
                                // After a successful post, the copy records the logged-in BGG user
                                // and loses its FieldsAllowedToPost marker. It is saved only if
                                // either one changed.
                                if (currDiff.getGameCopy().getBggUserName() == null || !currDiff.getGameCopy().getBggUserName().equals(AppUtils.getBggAuthorizer().getLoggedInUser())) {
                                    currDiff.getGameCopy().setBggUserName(AppUtils.getBggAuthorizer().getLoggedInUser());
                                    diffPrivatePropertiesNeedSaving = true;
                                }
                                if (AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", currDiff.getGameCopy().getMetaData()) != null) {
                                    currDiff.getGameCopy().setMetaData(AppUtils.setValueForKeyInMetaData("FieldsAllowedToPost", null, currDiff.getGameCopy().getMetaData()));
                                    diffPrivatePropertiesNeedSaving = true;
                                }

                                if (diffPrivatePropertiesNeedSaving) {
                                    currDiff.getGameCopy().saveToDatabase(mActivity);
                                }
                            }
                            CollectionSyncLogEntry logEntry = null;
                            if (status == BGGPlaySyncer.BGGSyncStatus.Posted) {
                                logEntry = createLogEntryFromDiff(currDiff, errorMessage);
                            }

                            if (status == BGGPlaySyncer.BGGSyncStatus.Posted) {
                                if (isUpdate) {
                                    addedUpdatedCounter[1]++;
                                } else {
                                    addedUpdatedCounter[0]++;
                                }

                                logEntry.saveToDatabase(mActivity);
                            }

                            // A copy deleted locally loses its external id once the deletion has
                            // been posted.
                            if (currDiff.getDeletedObject() != null && currDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                                currDiff.getDeletedObject().setExternalId(null);
                                currDiff.getDeletedObject().saveToDatabase(mActivity);
                            }

                            // Copies keep the caller's set and list unchanged. The lookup below
                            // still filters against the old collectionIds.
                            final Set<Long> newCollectionIds = new HashSet(collectionIds);
                            final List<CollectionSyncDiff> newDiffs = new ArrayList<>(diffs);
                            newDiffs.remove(0);

                            // A newly posted copy has no collection id yet. The game's collection
                            // is fetched again, and the highest id not yet known is taken as the
                            // item just created.
                            if (currDiff.getGameCopy() != null && (currDiff.getGameCopy().getBggCollectionId() == null || currDiff.getGameCopy().getBggCollectionId() == 0)) {
                                //if we have new GameCopy (with null or 0 BGGCollectionId), id of latest collection is the id of the just posted gameCopy

                                final CollectionSyncLogEntry currLogEntry = logEntry;
                               getCurrentCollectionForGameId(bggGameId, true, null, null, false, new GetCollectionResult() {
                                    @Override
                                    public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> gameCollection, @Nullable String errorMessage) {
                                        BGGCollectionItem collectionItemWithHighestId = null;
                                        if (status == BGGPlaySyncer.BGGSyncStatus.Done && gameCollection != null) {
                                            for (BGGCollectionItem item : gameCollection) {
                                                //find a collectionitem with the highest collectionid, which is not yet in collectionids
                                                if (!collectionIds.contains(item.getCollectionId()) && (collectionItemWithHighestId == null || collectionItemWithHighestId.getCollectionId() < item.getCollectionId())) {
                                                    collectionItemWithHighestId = item;
                                                }
                                            }

                                            if (collectionItemWithHighestId != null) {
                                                currDiff.getGameCopy().setBggCollectionId(collectionItemWithHighestId.getCollectionId());
                                                if (currDiff.getGameCopy().getBggVersionId() != null && currDiff.getGameCopy().getBggVersionId() != 0 && currDiff.getGameCopy().getBggVersionId().equals(collectionItemWithHighestId.getVersionId()) && !currDiff.getGameCopy().getVersionName().equals(collectionItemWithHighestId.getVersionName())) {
                                                    //same version id on BGG but a different version name: take over the name from BGG
                                                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "doPostDiffs: Updating versionName for collectionItem with same versionId");
                                                    currDiff.getGameCopy().setVersionName(collectionItemWithHighestId.getVersionName());
                                                }
                                                currDiff.getGameCopy().saveToDatabase(mActivity);
                                                // The new id is added to the set so later diffs for
                                                // the same game cannot claim it.
                                                newCollectionIds.add(collectionItemWithHighestId.getCollectionId());
                                                if (currLogEntry != null) {
                                                    currLogEntry.setBggCollectionId(collectionItemWithHighestId.getCollectionId());
                                                }
                                            }
                                        }

                                        // A Posted entry is saved again here so it records the
                                        // collection id found above. With Done there is no entry.
                                        if (currLogEntry != null) {
                                            currLogEntry.saveToDatabase(mActivity);
                                        }
                                        // Each following diff starts with an empty-item search
                                        // again.
                                        doPostDiffs(newDiffs, bggGameId, newCollectionIds, addedUpdatedCounter[0], addedUpdatedCounter[1], true, handler);
                                    }
                                });
                            } else {
                                doPostDiffs(newDiffs, bggGameId, newCollectionIds, addedUpdatedCounter[0], addedUpdatedCounter[1], true, handler);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Syncs one game after another. A game whose local changes must be posted to BGG finishes
     * asynchronously, and its completion callback re-enters this method with the games still left.
     * The SharedPreferences flag is cleared only when the list runs out.
     */
    private void doSyncAllDiffs(Map<Integer, List<CollectionSyncDiff>> diffsPerGameId, List<Integer> bggGameIds, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, ArrayList<String> errorMessageObjectStrings, SyncDiffsReturnHandler handler) {
        // An empty list means every game has been handled, either on the first call or when an
        // asynchronous completion resumes with nothing left.
        if (bggGameIds.size() == 0) {
            AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", false);
            handler.completion(true, addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems, errorMessageObjectStrings);
            return;
        }
        // Arrays let the anonymous handler change these values. A completion that arrives before
        // doSyncDiffs returns adds straight into counters.
        final boolean[] failed = {false};
        final List<Integer> remainingGameIds = new ArrayList<>(bggGameIds);
        final int[] counters = {addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems};
        for (Integer bggGameId : bggGameIds) {
            // totalCount is the size of the whole map, so progress keeps counting across resumed
            // calls. Example: with 4 games the updates read 0%, 25%, 50% and 75%. Integer division
            // rounds down, and "%%" prints a literal percent sign.
            int totalCount = diffsPerGameId.keySet().size();
            int remainingCount = remainingGameIds.size();
            // The current game is removed before it is synced, so a resumed call starts with the
            // next game and does not repeat this one.
            remainingGameIds.remove(bggGameId);
            handler.update(String.format("%1$d%%\u2026", Integer.valueOf((totalCount - remainingCount) * 100 / totalCount)));
            if (!failed[0]) {
                List<CollectionSyncDiff> diffs = diffsPerGameId.get(bggGameId);
                // Collection ids already matched to a diff. doPostDiffs uses them to tell a newly
                // created BGG item apart from existing ones.
                Set<Long> collectionIds = new HashSet<>();
                for (CollectionSyncDiff diff : diffs) {
                    if (diff.getCollectionItem() != null) {
                        collectionIds.add(diff.getCollectionItem().getCollectionId());
                    }
                }
                // doSyncDiffs calls isThreaded before it returns whenever posting is involved.
                // This flag decides whether the loop goes on itself or leaves it to the callback.
                final boolean[] threaded = {false};
                doSyncDiffs(diffs, bggGameId, collectionIds, new DoSyncDiffsReturnHandler() {
                    @Override
                    public void isThreaded() {
                        threaded[0] = true;
                    }

                    @Override
                    public void completion(boolean didSucceed, int numberOfAddedGames, int numberOfAddedGameCopies, int numberOfUpdatedGameCopies, int numberOfAddedCollectionItems, int numberOfUpdatedCollectionItems, ArrayList<String> newErrorMessageObjectStrings) {
                        counters[0] += numberOfAddedGames;
                        counters[1] += numberOfAddedGameCopies;
                        counters[2] += numberOfUpdatedGameCopies;
                        counters[3] += numberOfAddedCollectionItems;
                        counters[4] += numberOfUpdatedCollectionItems;
                        if (newErrorMessageObjectStrings != null) {
                            errorMessageObjectStrings.addAll(newErrorMessageObjectStrings);
                        }
                        // a threaded sync continues with the remaining games from here
                        if (threaded[0]) {
                            doSyncAllDiffs(diffsPerGameId, remainingGameIds, counters[0], counters[1], counters[2], counters[3], counters[4], errorMessageObjectStrings, handler);
                        }
                    }

                    @Override
                    public void error(String errorMessageObjectString) {
                        failed[0] = true;
                        handler.error(errorMessageObjectString);
                    }

                    @Override
                    public void update(String statusMessage) {
                        handler.update(statusMessage);
                    }
                });
                // A synchronous game has already reported completion, so the loop moves to the
                // next one.
                if (!threaded[0]) {
                    continue;
                }
            }
            // Reached when the current game is posting asynchronously and its completion resumes
            // the work. It is also reached on the iteration after an error, which ends the run
            // without calling completion.
            return;
        }
        AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", false);
        handler.completion(true, counters[0], counters[1], counters[2], counters[3], counters[4], errorMessageObjectStrings);
    }

    /**
     * Applies BGG-side changes to the local database right away and collects local changes to
     * post. The handler gets isThreaded only when posting is needed.
     */
    private void doSyncDiffs(List<CollectionSyncDiff> diffs, Integer bggGameId, Set<Long> collectionIds, DoSyncDiffsReturnHandler handler) {
        // A sync runs only while the sync lock is held.
        if (!isLockedForSync()) {
            handler.error(mActivity.getString(R.string.sync_could_not_be_started_because_of_sync_lock));
            return;
        }
        Set<Integer> bggIdsToUpdate = new HashSet<>();
        int addedGameCopies = 0;
        final Game game = gameForCollectionSyncWithBggId(bggGameId, diffs, false);
        // A game lacking base-game or expansion data is queued for an XML refresh.
        if (game != null && (game.getBaseGame() == null || game.getExpansion() == null)) {
            bggIdsToUpdate.add(game.getBggId());
        }
        int addedGames;
        // A game without a database id is new: saving it gives it an id, and it counts as one
        // added game.
        if (game != null && game.getId() == null) {
            game.saveToDatabase(mActivity);
            addedGames = 1;
        } else {
            addedGames = 0;
        }
        List<CollectionSyncDiff> outgoingDiffs = new ArrayList<>();
        int updatedGameCopies = 0;
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NoDifference) {
                // Even with no difference, a local copy that lacks a BGG collection id (null or 0)
                // takes it from the matched item.
                if (diff.getGameCopy() != null && diff.getCollectionItem() != null && (diff.getGameCopy().getBggCollectionId() == null || diff.getGameCopy().getBggCollectionId() == 0)) {
                    diff.getGameCopy().setBggCollectionId(diff.getCollectionItem().getCollectionId());
                    diff.getGameCopy().saveToDatabase(mActivity);
                }
                continue;
            }
            if (game != null && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem) {
                // The log entry is created before the copy exists, so it records the state before
                // the change. The new metadata is added once the copy is filled.
                CollectionSyncLogEntry logEntry = createLogEntryFromDiff(diff, null);
                GameCopy copy = addCopyToGameFromCollectionItem(game, diff.getCollectionItem());
                diff.setGameCopy(copy);
                logEntry.setNewMetaData(diff.getGameCopy().getMetaData());
                logEntry.saveToDatabase(mActivity);
                setImageAndCustomInfo(diff);
                copy.saveToDatabase(mActivity);
                game.updateCollectionHistory();
                game.saveToDatabase(mActivity);
                addedGameCopies++;
                // New copies are counted as added, not updated.
                continue;
            }
            if (game != null && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer) {
                // The log entry is taken before the BGG status is copied in, so it keeps the old
                // values.
                CollectionSyncLogEntry logEntry = createLogEntryFromDiff(diff, null);
                putCollectionStatusFromCollectionItemIntoCopy(diff.getGameCopy(), diff.getCollectionItem());
                logEntry.setNewMetaData(diff.getGameCopy().getMetaData());
                logEntry.saveToDatabase(mActivity);
                setImageAndCustomInfo(diff);
                diff.getGameCopy().saveToDatabase(mActivity);
                game.updateCollectionHistory();
                game.saveToDatabase(mActivity);
            } else if (game != null && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted) {
                createLogEntryFromDiff(diff, null).saveToDatabase(mActivity);
                // The copy is emptied and the game's last sync reset before the copy row is
                // deleted.
                diff.getGameCopy().makeEmpty();
                diff.getGameCopy().getGame().setLastBggSync(null);
                diff.getGameCopy().getGame().resetCopies();
                diff.getGameCopy().deleteFromDatabase(mActivity, "BGG");
                game.updateCollectionHistory();
                game.saveToDatabase(mActivity);
            } else {
                // local changes are posted to BGG after this loop
                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy) {
                    // A new local copy is posted with its private details as they stand.
                    if (diff.getGameCopy().hasUnloadedPrivateDetails()) {
                        diff.getGameCopy().markPrivateDetailsAsLoaded();
                    }
                    outgoingDiffs.add(diff);
                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                    outgoingDiffs.add(diff);
                }
                // Local changes are neither counted here nor applied. Other statuses, and BGG-side
                // statuses when there is no game, are skipped.
                continue;
            }
            // Reached only for CollectionItemNewer and CollectionItemDeleted.
            updatedGameCopies++;
        }
        if (game != null) {
            for (Game organizedGame : game.organizeGameCopies()) {
                organizedGame.saveToDatabase(mActivity);
            }
        }
        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(new ArrayList<>(bggIdsToUpdate), null);
        if (outgoingDiffs.size() > 0) {
            // This must be called before returning, because the caller checks the flag right after
            // this method returns to decide who continues.
            handler.isThreaded();
            Log.d(this.getClass().getName(), "doSyncDiffs: posting " + outgoingDiffs.size() + " outgoing changes to BGG for gameId " + bggGameId);
            final int addedGamesFin = addedGames;
            final int addedGameCopiesFin = addedGameCopies;
            final int updatedGameCopiesFin = updatedGameCopies;
            doPostDiffs(outgoingDiffs, bggGameId, collectionIds, 0, 0, true, new PostDiffsResultHandler() {
                @Override
                public void completion(boolean didSucceed, int numberOfAddedCollectionItems, int numberOfUpdatedCollectionItems, String errorMessage, String errorMessageObjectString) {
                    // The game is saved either way, but lastBggSync is set only when every post
                    // succeeded.
                    if (game != null) {
                        if (didSucceed) {
                            game.setLastBggSync(new Date());
                        }
                        game.saveToDatabase(mActivity);
                    }
                    // A failure without an object string is fatal and stops the whole run. A
                    // failure with one is reported as a per-item error with didSucceed false, and
                    // syncing of other games continues.
                    if (!didSucceed && errorMessageObjectString == null) {
                        handler.error(errorMessage);
                        return;
                    }
                    ArrayList<String> errorMessageObjectStrings = new ArrayList<>();
                    if (errorMessageObjectString != null) {
                        errorMessageObjectStrings.add(errorMessageObjectString);
                    }
                    handler.completion(didSucceed, addedGamesFin, addedGameCopiesFin, updatedGameCopiesFin, numberOfAddedCollectionItems, numberOfUpdatedCollectionItems, errorMessageObjectStrings);
                }
            });
            return;
        }
        if (game != null) {
            game.setLastBggSync(new Date());
            game.saveToDatabase(mActivity);
        }
        handler.completion(true, addedGames, addedGameCopies, updatedGameCopies, 0, 0, new ArrayList<>());
    }

    @MainThread
    private interface PostGameCopyResultHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage);
    }

    @MainThread
    private interface PostDiffsResultHandler {
        void completion(boolean didSucceed, int numberOfAddedCollectionItems, int numberOfUpdatedCollectionItems, String errorMessage, String errorMessageObjectString);
    }

    @MainThread
    public interface DoSyncDiffsReturnHandler extends SyncDiffsReturnHandler {
        /**
         * Signals that completion will arrive after doSyncDiffs has returned.
         */
        void isThreaded();
    }

    @MainThread
    public interface GetCollectionResult {
        void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> gameCollection, @Nullable String errorMessage);
    }

    @MainThread
    public interface SyncDiffsReturnHandler {
        /**
         * Return the result of the addition or update
         * @param didSucceed Whether the task succeeded
         * @param numberOfAddedGames How many new games could be added
         * @param numberOfAddedGameCopies How many new game copies could be added
         * @param numberOfUpdatedGameCopies How many existing game copies could be updated
         * @param numberOfAddedCollectionItems How many new collection items could be added
         * @param numberOfUpdatedCollectionItems How many existing collection items could be updated
         * @param errorMessageObjectStrings A list of error message object strings for items that could not be posted to BGG
         */
        void completion(boolean didSucceed, int numberOfAddedGames, int numberOfAddedGameCopies, int numberOfUpdatedGameCopies, int numberOfAddedCollectionItems, int numberOfUpdatedCollectionItems, ArrayList<String> errorMessageObjectStrings);

        /**
         * Sends an error back to the caller.
         * @param errorMessageObjectString The error message to show to the user
         */
        void error(String errorMessageObjectString);

        /**
         * Sends progress updates of the sync.
         * @param statusMessage StatusMessage to show to the user
         */
        void update(String statusMessage);
    }
}
