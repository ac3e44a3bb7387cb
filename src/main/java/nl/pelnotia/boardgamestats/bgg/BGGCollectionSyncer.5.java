package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;

import j$.util.DesugarTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;

public class BGGCollectionSyncer {

    private Activity mActivity;
    private Map<Integer, List<UpdateCollectionForBggIdHandler>> completionsForUpdateCollectionForGameId;

    /**
     * Builds the list of diffs that pair BGG collection items with local copies of every game
     * sharing this bggId. Matching runs in passes from strict to loose, and each pass only sees
     * diffs still Undetermined and copies not yet claimed. When bothWays is false, local copies
     * with no BGG counterpart get no diff of their own.
     */
    private List<CollectionSyncDiff> getDiffsForGameWithCollectionItems(List<BGGCollectionItem> collectionItems, Integer bggId, boolean bothWays) {
        DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
        List<Game> games = dataLoader.getGamesByBggId(bggId);

        List<GameCopy> copies = new ArrayList<>();
        Date lastSync = null;
        Game firstGame = null;
        Date newestCopyModDate = null;
        List<CollectionSyncDiff> diffs = new ArrayList<>();

        boolean newGame = false;
        boolean multipleGames = false;

        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // BGG date strings are parsed as Chicago wall-clock time. Locale.US keeps digit parsing
        // independent of the device locale.
        iso8601Format.setTimeZone(DesugarTimeZone.getTimeZone("America/Chicago"));

        // lastSync ends as the latest sync date across all games. Only games without
        // GameEntryUuidForCollectionSync contribute copies. firstGame is the first game that has a
        // copy, and multipleGames is set once copies come from a second game.
        for (Game game : games) {
            lastSync = lastDateOf(lastSync,game.getLastBggSync());
            String uuidStr = (String) AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", game.getMetaData());
            if (AppUtils.isEmpty(uuidStr)) {
                for (GameCopy copy : game.getCopies()) {
                    if (firstGame == null) {
                        firstGame = game;
                    } else if (firstGame != game) {
                        multipleGames = true;
                    }
                    copies.add(copy);
                    newestCopyModDate = lastDateOf(newestCopyModDate, copy.getModificationDateTime());
                }
            }
            // Set for every game, so newGame is true whenever at least one local game exists for
            // this bggId, even one without copies.
            newGame = true;
        }

        for (BGGCollectionItem item : collectionItems) {
            CollectionSyncDiff diff = new CollectionSyncDiff();
            diff.setCollectionItem(item);
            diffs.add(diff);
        }

        MainActivity mainActivity = AppUtils.getMainActivity();

        // Ratings count as enabled while the preference is still being switched on, not only once
        // it is stored.
        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(mainActivity,"EnableRatings",false) || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"ratingsBeingEnabled",false);
        boolean collectionSyncAll = ratingsEnabled && !AppUtils.getSharedPreferenceBool(mainActivity,"CollectionSyncOnlyAddGameswithStatus",false);

        List<GameCopy> copiesWithoutCollectionId = new ArrayList<>();
        List<CollectionSyncDiff> copiesWithoutBggCounterpart = new ArrayList<>();
        for (GameCopy copy : copies) {
            boolean matched = false;
            if (copy.getBggCollectionId() != null && copy.getBggCollectionId().longValue() > 0) {
                for (CollectionSyncDiff diff : diffs) {
                    Long collectionItemId = diff.getCollectionItem().getCollectionId();
                    if (collectionItemId.equals(copy.getBggCollectionId())) {
                        diff.setGameCopy(copy);
                        matched = true;
                        break;
                    }
                }
            } else {
                copiesWithoutCollectionId.add(copy);
                continue;
            }
            // copies with a collection id that is no longer in the BGG collection
            if (matched || !bothWays || (!ratingsEnabled && copy.getCollectionStatus().statusCount() <= 0)) {
                continue;
            }
            // A copy edited locally after the last sync is offered as a new copy to push, not as
            // an item deleted on BGG.
            if (copy.getModificationDateTime().after(lastSync)) {
                CollectionSyncDiff diff = new CollectionSyncDiff();
                diff.setGameCopy(copy);
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewGameCopy);
                copiesWithoutBggCounterpart.add(diff);
                continue;
            }
            // VersionEmptiedInApp may be stored as Integer or Boolean. A Boolean maps to 1 or 0,
            // and any other type leaves it null.
            Object emptiedInAppObj = AppUtils.valueForKeyInMetaData("VersionEmptiedInApp", copy.getMetaData());
            Integer emptiedInApp = null;
            if (emptiedInAppObj instanceof Integer) {
                emptiedInApp = (Integer) emptiedInAppObj;
            } else if (emptiedInAppObj instanceof Boolean) {
                emptiedInApp = (Boolean) emptiedInAppObj ? 1 : 0;
            }
            CollectionSyncDiff diff = new CollectionSyncDiff();
            diff.setGameCopy(copy);
            diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted);
            // An empty copy that was emptied in the app is not reported as deleted on BGG.
            if (copy.isEmpty() && emptiedInApp != null && emptiedInApp > 0) {
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
            }
            copiesWithoutBggCounterpart.add(diff);
        }
        // Appended only after the loop, so the matching scan above sees BGG-backed diffs only.
        diffs.addAll(copiesWithoutBggCounterpart);

        // With ratings on but sync limited to items with a status, scraped items that have no copy
        // and no state are dropped. They are collected first and removed afterwards, so the list
        // is not changed while it is being iterated.
        if (ratingsEnabled && !collectionSyncAll) {
            List<CollectionSyncDiff> scrapedItemsWithoutCopies = new ArrayList<>();
            for (CollectionSyncDiff diff : diffs) {
                if (diff.getCollectionItem() != null &&
                        diff.getCollectionItem().isScrapedCollectionItem() &&
                        diff.getGameCopy() == null) {
                    if (diff.getCollectionItem().hasState()) {
                        continue;
                    }
                    scrapedItemsWithoutCopies.add(diff);
                }
            }
            diffs.removeAll(scrapedItemsWithoutCopies);
        }

        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() == null || diff.getGameCopy() != null || diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                continue;
            }
            // A local deletion record keyed by the BGG collection id shows that the copy was
            // deleted here. Only the first record is used.
            List<DeletedObject> deletedObjects = dataLoader.getDeletedObjects("GameCopy", diff.getCollectionItem().getCollectionId());
            if (deletedObjects == null || deletedObjects.size() <= 0) {
                continue;
            }
            DeletedObject deletedObject = deletedObjects.get(0);
            diff.setDeletedObject(deletedObject);
            Date lastModified = utcModDateForCollectionItem(diff.getCollectionItem());
            if (lastModified == null) {
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                // setNewGame is only flagged when no local game exists, so accepting the diff also
                // creates the game.
                if (!newGame) {
                    diff.setNewGame(true);
                }
                continue;
            }
            try {
                Date bggLastModified = iso8601Format.parse(diff.getCollectionItem().getEarliestModifiedDateTime());
                // If the deletion came from BGG, or predates BGG's earliest modification, the item
                // was re-added on BGG and may be re-added here. A local deletion newer than the
                // BGG change wins. Anything else is left for the user.
                if ("BGG".equals(deletedObject.getDeletionSource()) || deletedObject.getModificationDateTime().before(bggLastModified)) {
                    if (ratingsEnabled || diff.getCollectionItem().hasState()) {
                        diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                        if (!newGame) {
                            diff.setNewGame(true);
                        }
                    }
                } else if (deletedObject.getModificationDateTime().after(lastModified)) {
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted);
                } else {
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.Undetermined);
                }
            } catch (ParseException e) {
                // An unparsable BGG date is treated like a missing one.
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                if (!newGame) {
                    diff.setNewGame(true);
                }
            }

        }
        // First match pass: version id or temporary version name must match, and the collection
        // status must be equal. Removing the copy is always followed by a break, so the loop over
        // copiesWithoutCollectionId stops before it can see the change.
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() == null || diff.getGameCopy() != null ||
                    diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined ||
                    !ratingsEnabled && !diff.getCollectionItem().hasState()) {
                continue;
            }
            for (GameCopy copy : copiesWithoutCollectionId) {
                boolean hasMatchingVersion = versionsEqual(diff.getCollectionItem(), copy);
                boolean hasMatchingVersionName = versionNameEqualForTempVersionId(diff.getCollectionItem(), copy);
                boolean sameStatus = diff.getCollectionItem().getCollectionStatus().equalsCollectionStatus(copy.getCollectionStatus());
                if ((hasMatchingVersion || hasMatchingVersionName) && sameStatus) {
                    diff.setGameCopy(copy);
                    copiesWithoutCollectionId.remove(diff.getGameCopy());
                    break;
                }
            }
        }
        // Second, looser pass. A version match is enough if the BGG item carries a version id.
        // Otherwise the statuses must be equal and exactly one side may have version info.
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() == null || diff.getGameCopy() != null || diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined || !ratingsEnabled && !diff.getCollectionItem().hasState()) {
                continue;
            }
            for (GameCopy copy : copiesWithoutCollectionId) {
                boolean hasMatchingVersion = versionsEqual(diff.getCollectionItem(), copy);
                boolean hasMatchingVersionName = versionNameEqualForTempVersionId(diff.getCollectionItem(), copy);
                boolean sameStatus = diff.getCollectionItem().getCollectionStatus().equalsCollectionStatus(copy.getCollectionStatus());
                boolean hasVersionIdDiff = diff.getCollectionItem().getVersionId() != null && diff.getCollectionItem().getVersionId() != 0;
                boolean hasVersionIdCopy = (copy.getBggVersionId() != null && copy.getBggVersionId() > 0) || !AppUtils.isEmpty(copy.getVersionName());

                if ((hasMatchingVersion || hasMatchingVersionName) && (hasVersionIdDiff || sameStatus)) {
                    diff.setGameCopy(copy);
                    copiesWithoutCollectionId.remove(diff.getGameCopy());
                    break;
                } else if (sameStatus && hasVersionIdDiff != hasVersionIdCopy) {
                    diff.setGameCopy(copy);
                    copiesWithoutCollectionId.remove(diff.getGameCopy());
                    break;
                }
            }
            // Still unmatched and never deleted locally: add it if a local game exists, if it has
            // a state, or if full sync is on and it has content.
            if (diff.getGameCopy() == null && diff.getDeletedObject() == null) {
                //brand new entirely.
                if (newGame || diff.getCollectionItem().hasState() || (collectionSyncAll && diff.getCollectionItem().hasContent())) {
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                    if (!newGame) {
                        diff.setNewGame(true);
                    }
                }
            }
        }
        // Iterates over a snapshot because matched copies are removed from the list. Non-empty
        // copies are matched on version alone, regardless of status, and adopt the item's
        // collection id. The local data is then pushed as GameCopyNewer.
        for (GameCopy copy : new ArrayList<>(copiesWithoutCollectionId)) {
            if (copy.isEmpty()) {
                continue;
            }
            for (CollectionSyncDiff diff : diffs) {
                if (diff.getCollectionItem() == null || diff.getGameCopy() != null ||
                        diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined ||
                        (!ratingsEnabled && diff.getCollectionItem().hasState())) {
                    continue;
                }
                boolean hasMatchingVersion = versionsEqual(diff.getCollectionItem(), copy);
                boolean hasMatchingVersionName = versionNameEqualForTempVersionId(diff.getCollectionItem(), copy);
                if (!hasMatchingVersion && !hasMatchingVersionName) {
                    continue;
                }
                copy.setBggCollectionId(diff.getCollectionItem().getCollectionId());
                diff.setGameCopy(copy);
                copiesWithoutCollectionId.remove(diff.getGameCopy());
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.GameCopyNewer);
                break;
            }
        }
        boolean singleCollectionItem = collectionItems.size() == 1;
        for (GameCopy copy : new ArrayList<>(copiesWithoutCollectionId)) {
            if (copy.isEmpty()) {
                continue;
            }
            boolean copyHasBggVersion = copy.getBggVersionId() != null && copy.getBggVersionId() != 0;
            for (CollectionSyncDiff diff : diffs) {
                if (diff.getCollectionItem() == null || diff.getGameCopy() != null ||
                        diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined ||
                        (!ratingsEnabled && diff.getCollectionItem().hasState())) {
                    continue;
                }
                boolean collectionItemHasBggVersion = diff.getCollectionItem().getVersionId() != null && diff.getCollectionItem().getVersionId() != 0;
                // Last-resort pairing. A versioned copy takes an unversioned item, and an
                // unversioned copy takes the only item when BGG has exactly one.
                if ((copyHasBggVersion && !collectionItemHasBggVersion) ||
                        (!copyHasBggVersion && singleCollectionItem)) {

                    copy.setBggCollectionId(diff.getCollectionItem().getCollectionId());
                    // A copy without a version takes the version, basic info and private details
                    // from the item it was paired with.
                    if (!copyHasBggVersion && collectionItemHasBggVersion) {
                        copy.copyBasicInfoFromCollectionItem(diff.getCollectionItem());
                        copy.copyPrivateDetailsFromCollectionItem(diff.getCollectionItem(),true,true);
                    }
                    diff.setGameCopy(copy);
                    copiesWithoutCollectionId.remove(diff.getGameCopy());
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.GameCopyNewer);
                    break;
                }
            }
        }
        if (bothWays) {
            for (GameCopy copy : copiesWithoutCollectionId) {
                CollectionSyncDiff diff = new CollectionSyncDiff();
                diff.setGameCopy(copy);
                Object emptiedInAppObj = AppUtils.valueForKeyInMetaData("VersionEmptiedInApp", copy.getMetaData());
                Integer emptiedInApp = null;
                if (emptiedInAppObj instanceof Integer) {
                    emptiedInApp = (Integer) emptiedInAppObj;
                } else if (emptiedInAppObj instanceof Boolean) {
                    emptiedInApp = (Boolean) emptiedInAppObj ? 1 : 0;
                }
                // Push a copy as new if it was never linked, still has content, or was emptied in
                // the app. Only an empty copy still linked to a vanished item becomes
                // CollectionItemDeleted.
                if (!(copy.getBggCollectionId() != null && copy.getBggCollectionId() > 0) || !copy.isEmpty() || (emptiedInApp != null && emptiedInApp != 0)) {
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewGameCopy);
                } else {
                    diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted);
                }
                diffs.add(diff);
            }
        }
        // unmatched collection items without state that are not going to be added count as unchanged
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() != null && diff.getGameCopy() == null
                    && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.Undetermined
                    && (!ratingsEnabled || !newGame && (!collectionSyncAll || !diff.getCollectionItem().hasContent()))
                    && !diff.getCollectionItem().hasState()) {
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
            }
        }
        //lastly, check the modification dates of collection items and compare to the copies
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() == null || diff.getGameCopy() == null || diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                continue;
            }
            // Private details must be loaded before the comparison, or they would all count as
            // differences.
            if (diff.getGameCopy().hasUnloadedPrivateDetails()) {
                diff.getGameCopy().copyPrivateDetailsFromCollectionItem(diff.getCollectionItem(),true,false);
            }
            // If the BGG date cannot be parsed, the diff stays Undetermined.
            try {
                Date modDate = utcModDateForCollectionItem(diff.getCollectionItem());
                if (modDate == null) {
                    continue;
                }
                boolean notModifiedSinceLastSync = !modDate.after(lastSync);
                boolean copyModifiedSinceLastSync = diff.getGameCopy().getModificationDateTime().after(lastSync);
                Date bggModDate = iso8601Format.parse(diff.getCollectionItem().getEarliestModifiedDateTime());
                boolean copyModifiedAfterBggModDate = diff.getGameCopy().getModificationDateTime().after(bggModDate);
                boolean notModifiedSinceLastAppSync = !copyModifiedAfterBggModDate;
                boolean copyModifiedAfterCollectionItemModification = diff.getGameCopy().getModificationDateTime().after(modDate);
                CollectionSyncDiff.Difference difference = diff.gameCopyAndCollectionItemDifference(copyModifiedAfterBggModDate);
                // BGG has an inventory date, the copy holds an empty one, and it may not post one.
                // Forcing PrivateInfo with these flags always yields CollectionItemNewer, so the
                // BGG value is pulled in.
                if (difference == CollectionSyncDiff.Difference.None && diff.getCollectionItem().getInventoryDate() != null && diff.getCollectionItem().getInventoryDate().length() > 0) {
                    String inventoryDate = (String) AppUtils.valueForKeyInMetaData("InventoryDate", diff.getGameCopy().getMetaData());
                    List<String> fieldsAllowedToPost = (List<String>) AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", diff.getGameCopy().getMetaData());
                    boolean allowedToPostDate = fieldsAllowedToPost != null && fieldsAllowedToPost.contains("InventoryDate");
                    if (inventoryDate != null && inventoryDate.isEmpty() && !allowedToPostDate) {
                        difference = CollectionSyncDiff.Difference.PrivateInfo;
                        copyModifiedAfterCollectionItemModification = false;
                        notModifiedSinceLastSync = false;
                        notModifiedSinceLastAppSync = true;
                    }
                }
                diff.setDifference(difference);
                // Decision table. If the copy is not newer than BGG's earliest modification, the
                // result is NoDifference when BGG is unchanged since lastSync, else
                // CollectionItemNewer. For example, with lastSync 10:00, a BGG change at 11:00 and
                // a copy edit at 09:00, the result is CollectionItemNewer. If the copy is newer
                // than the item's mod date, the result is GameCopyNewer, unless the copy is
                // untouched since sync and the difference is only None or Possible. If the copy
                // falls in between, the diff stays Undetermined.
                if (diff.getCollectionItem().isScrapedCollectionItem() || difference != CollectionSyncDiff.Difference.None) {
                    if (notModifiedSinceLastAppSync) {
                        if (notModifiedSinceLastSync) {
                            diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
                            continue;
                        } else {
                            diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer);
                            continue;
                        }
                    } else {
                        if (copyModifiedAfterCollectionItemModification) {
                            if (!copyModifiedSinceLastSync && (difference == CollectionSyncDiff.Difference.None || difference == CollectionSyncDiff.Difference.Possible)) {
                                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
                                continue;
                            } else {
                                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.GameCopyNewer);
                                continue;
                            }
                        } else {
                            diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.Undetermined);
                            continue;
                        }
                    }
                }
                // Non-scraped items with no field difference count as unchanged.
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
            } catch (ParseException e) {
            }
        }
        // firstGame is set whenever multipleGames is. Copies that were kept, other than those
        // deleted on BGG, move to firstGame. The copy caches of both games are reset so they
        // reload. The other games are then tagged with firstGame's uuid, which removes their
        // copies from later syncs.
        if (multipleGames) {
            for (CollectionSyncDiff diff : diffs) {
                if (diff.getGameCopy() != null && diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted && diff.getGameCopy().getGame() != firstGame) {
                    diff.getGameCopy().getGame().resetCopies();
                    firstGame.resetCopies();
                    diff.getGameCopy().setGame(firstGame);
                }
            }
            for (Game game : games) {
                if (game == firstGame) {
                    game.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, game.getMetaData()));
                } else {
                    game.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", firstGame.getUuid(), game.getMetaData()));
                }
            }
        }
        return diffs;
    }

    /**
     * Calls every handler registered for this bggId once, then drops the entry. Iterating a copy
     * lets a handler change the registration list during the call. With no registration, nothing
     * happens.
     */
    private void handleAllCompletionsForBggId(Integer bggId, BGGPlaySyncer.BGGSyncStatus status, String statusDescription, List<CollectionSyncDiff> diffs, int numberOfInsertedObjects, int numberOfUpdatedObjects, int numberOfDeletedObjects, int numberOfUnchangedObjects, int numberProcessed, List<BGGCollectionItem> collectionItems, boolean updateUserInterface) {
        List<UpdateCollectionForBggIdHandler> completionForGameId = completionsForUpdateCollectionForGameId.get(bggId);
        if (completionForGameId != null) {
            for (UpdateCollectionForBggIdHandler handler : new ArrayList<>(completionForGameId)) {
                handler.completion(status, statusDescription, diffs, numberOfInsertedObjects, numberOfUpdatedObjects, numberOfDeletedObjects, numberOfUnchangedObjects, numberProcessed, collectionItems, updateUserInterface);
            }
            completionsForUpdateCollectionForGameId.remove(bggId);
        }
    }

    /**
     * Callback receiving the sync outcome, the computed diffs and per-kind counts for one bggId.
     */
    public interface UpdateCollectionForBggIdHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String statusDescription, List<CollectionSyncDiff> diffs, int numberOfInsertedObjects, int numberOfUpdatedObjects, int numberOfDeletedObjects, int numberOfUnchangedObjects, int numberProcessed, List<BGGCollectionItem> collectionItems, boolean updateUserInterface);
    }

}
