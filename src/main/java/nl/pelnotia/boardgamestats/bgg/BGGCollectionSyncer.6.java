package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer.BGGSyncStatus;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local game copies and the BGG collection in step. Results arrive through callbacks
 * once the scraper, the readers or the background tasks finish.
 */
public class BGGCollectionSyncer {

    private Activity mActivity;

    private boolean isCheckingBGG;

    private boolean useSyncLock;

    public interface UpdateCollectionForBggIdHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> resultingDiffs,
                        int addedToCollection, int updatedInCollection,
                        int removedFromPlaylist, int postedChanges, int postErrors,
                        List<BGGCollectionItem> existingCollectionItems, boolean isSingleUpdate);
    }

    interface ImportCollectionForUserResult {
        boolean update(String message);

        void completion(List<BGGScrapedCollectionItem> allCollectionItems);

        void error(String errorMessage, String logDetails, String urlCalled);

        void cancelled();
    }

    /**
     * Imports one collection part per call. The next part starts only from the scrape callback, so
     * parts load strictly one after another. resultList and foundIds are shared by the whole
     * chain, and the first call passes null to create them. collectionPartIndex must be valid in
     * both lists, and the two lists must line up index for index.
     */
    private void importCollectionForUser(String userName, final int collectionPartIndex,
                                         final List<Integer> collectionParts,
                                         final List<String> collectionPartNames,
                                         final boolean includeExpansions,
                                         List<BGGScrapedCollectionItem> allResultingBGGScrapedCollectionItems,
                                         Set<Long> foundCollectionIds,
                                         final ImportCollectionForUserResult resultHandler) {

        final List<BGGScrapedCollectionItem> resultList = allResultingBGGScrapedCollectionItems == null ?
                new ArrayList<BGGScrapedCollectionItem>() : allResultingBGGScrapedCollectionItems;
        final Set<Long> foundIds = foundCollectionIds == null ? new HashSet<Long>() : foundCollectionIds;
        // The part number picks which single status flag is passed as true. For example, part 3
        // sets only the third flag, and part 0 sets none of them.
        final int collectionPart = collectionParts.get(collectionPartIndex);
        final String collectionPartName = collectionPartNames.get(collectionPartIndex);

        BGGCollectionScraper scraper = new BGGCollectionScraper(mActivity);
        scraper.setImportCollectionInfo(true);
        boolean started = scraper.scrapeCollectionForUser(userName, includeExpansions,
                collectionPart == 1, collectionPart == 2, collectionPart == 3,
                collectionPart == 4, collectionPart == 5, collectionPart == 6,
                collectionPart == 7, collectionPart == 8, collectionPart == 9,
                false,
                new BGGCollectionScraper.ScrapeCallbackHandler() {
                    @Override
                    public boolean scrapeUpdate(int pageNumber, int totalPages) {
                        String msg;
                        // Part 0 uses the message without a part name. A totalPages of 0 means the
                        // page total is not known yet.
                        if (collectionPart == 0) {
                            msg = totalPages == 0 ?
                                    String.format(mActivity.getString(R.string.loading_collection_from_bgg_page), pageNumber)
                                    :
                                    String.format(mActivity.getString(R.string.loading_collection_from_bgg_page_of_total),
                                            pageNumber, totalPages);
                        } else {
                            msg = totalPages == 0 ?
                                    String.format(mActivity.getString(R.string.sync_status_loading_t_games_from_bgg_page_x),
                                            collectionPartName, pageNumber)
                                    :
                                    String.format(mActivity.getString(R.string.sync_status_loading_t_games_from_bgg_page_x_of_y),
                                            collectionPartName, pageNumber, totalPages);
                        }
                        // The handler's answer is passed through, so returning false from update
                        // can stop the scrape.
                        return resultHandler.update(msg);
                    }

                    @Override
                    public void cancelled() {
                        resultHandler.cancelled();
                    }

                    @Override
                    public void scrapeResults(ArrayList<BGGScrapedCollectionItem> collectionItems, boolean withError, String errorMessage) {
                        if (withError) {
                            resultHandler.error(errorMessage, scraper.getErrorMessage(), scraper.getCalledUrl());
                        } else {
                            for (BGGScrapedCollectionItem collectionItem : collectionItems) {
                                // An item can show up in more than one part. It is kept once, from
                                // the first part that returned it.
                                if (!foundIds.contains(collectionItem.getCollectionId())) {
                                    resultList.add(collectionItem);
                                    foundIds.add(collectionItem.getCollectionId());
                                }
                            }
                            // After the last index the accumulated list is completed. Otherwise
                            // the next part reuses the same list and id set.
                            if (collectionPartIndex == collectionParts.size() - 1) {
                                resultHandler.completion(resultList);
                            } else {
                                importCollectionForUser(userName, collectionPartIndex + 1, collectionParts, collectionPartNames, includeExpansions,
                                        resultList, foundIds, resultHandler);
                            }
                        }
                    }
                });
        // A scraper that did not start never calls back, so the error is reported here and the
        // chain ends.
        if (!started) {
            resultHandler.error("Collection scraper was already running. Try again later", null, null);
        }
    }

    public interface StartImportForEnablingRatingsResultHandler {
        void update(String message);

        void finished(boolean updateCollection, String message);
    }

    /**
     * The reader keeps items without a status so that the whole collection is downloaded. The
     * handler is never called when a BGG check is already running.
     */
    private void importForEnablingRatings(boolean isAutorun, final StartImportForEnablingRatingsResultHandler handler) {
        MainActivity activity = AppUtils.getMainActivity();

        if (isCheckingBGG) {
            AppUtils.getSharedPreferenceBool(activity, "ratingsEnablingStarted", false);
            return;
        }

        BGGAuthorizer authorizer = AppUtils.getBggAuthorizer();
        final BGGThingXmlReader reader = new BGGThingXmlReader();
        reader.setSkipItemsWithoutStatus(false);
        String cookie = AppUtils.getSharedPreferenceString(activity, "BGGLoggedInCookieString", null);

        Log.d(this.getClass().getName(), "importForEnablingRatings BGGThingXmlReader started.");

        // The returned value is true only when the download actually started. Only then is the
        // started preference set.
        boolean isLoading = reader.readCollectionForUser(authorizer.getLoggedInUser(), null, cookie,
                new BGGXmlReader.ReadCollectionResultHandler() {
                    @Override
                    public boolean update(String message) {
                        handler.update(message);
                        return true;
                    }

                    @Override
                    public void cancelled() {
                        handler.finished(false, "Downloading of collection cancelled.");
                    }

                    @Override
                    public void failed(String message, Exception exception) {
                        handler.finished(false, "Downloading of collection failed. (" + message + ")");
                    }

                    @Override
                    public void completion(List<BGGCollectionItem> collection, BGGXmlReader collectionReader) {
                        handler.finished(true, "Ratings enabling finished.");
                    }
                });
        if (isLoading) {
            AppUtils.setSharedPreferenceBool(activity, "ratingsEnablingStarted", true);
        }
    }

    /**
     * When the lock is in use and cloud sync should run, this returns true only while the stored
     * expiry stamp, in epoch milliseconds, lies in the future. A stamp of 0 means no expiry is
     * stored.
     */
    private boolean isLockedForSync() {
        if (!useSyncLock) {
            return true;
        }
        if (!AppUtils.getCloudSyncer(mActivity).shouldDoSync()) {
            return true;
        }
        Date syncLockExpiry = null;
        long syncLockStamp = AppUtils.getSharedPreferenceLong(mActivity, "SyncLockExpiryDate", 0L);
        if (syncLockStamp != 0) {
            syncLockExpiry = new Date(syncLockStamp);
        }
        return syncLockExpiry != null && syncLockExpiry.after(new Date());
    }

    /**
     * This returns the later date and treats null as absent. Two nulls give null, and equal dates
     * return date1.
     */
    private Date lastDateOf(Date date1, Date date2) {
        if (date1 == null) {
            return date2;
        } else if (date2 != null && date2.after(date1)) {
            return date2;
        } else {
            return date1;
        }
    }

    interface LoadCollectionDataResultHandler {
        void completion(JSONObject colData, BGGPlaySyncer.BGGSyncStatus from);
    }

    /**
     * A null or zero id reports Done with null data, and no request is made.
     */
    private void loadCollectionData(final Context context, final String cookieString, final Long collectionId, final boolean forceLoad, final LoadCollectionDataResultHandler completionHandler) {
        if (collectionId == null || collectionId == 0) {
            completionHandler.completion(null, BGGPlaySyncer.BGGSyncStatus.Done);
            return;
        }

        new AsyncTask<Long, Float, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Long... params) {
                StringBuilder resultData = new StringBuilder();
                try {
                    // retries on rate limiting and switches to the fallback url once when the url is not found
                    while (true) {
                        // The builder is cleared on every pass so that a retried response is not
                        // appended to the body of the previous attempt.
                        resultData.setLength(0);
                        int status = AppUtils.getJsonDataFromUrl(String.format(useFallbackUrl
                                ? "https://api.geekdo.com/api/collectionitems/%1$d"
                                : "https://api.geekdo.com/api/collectionitem/%1$d", params[0]), cookieString, resultData, true);

                        // The fallback flag is never reset here, so later requests keep using the
                        // plural path. A 404 on the fallback path falls through to the failure
                        // branch below. A 429 is retried every two seconds with no upper limit.
                        if (status == 404 && !useFallbackUrl) {
                            Log.d(this.getClass().getName(), "url not found, switching to fallback");
                            useFallbackUrl = true;
                        } else if (status == 429) {
                            Log.d(this.getClass().getName(), "Got HTTP status " + status + ", waiting 2 secs and trying again.");
                            Thread.sleep(2000);
                        } else if (status >= 300) {
                            cancel(true);
                            return null;
                        } else {
                            // A body that is not valid JSON throws into the catch below, so the
                            // caller sees GetFailed rather than Done.
                            return new JSONObject(resultData.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "Could not load collection item from bgg id: " + params[0]);
                    cancel(true);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                completionHandler.completion(jsonObject, BGGPlaySyncer.BGGSyncStatus.Done);
            }

            // Cancellation reports GetFailed, which lets callers tell a failed load apart from
            // Done with null data. Done with null data means there was no collection id.
            @Override
            protected void onCancelled(JSONObject value) {
                completionHandler.completion(null, BGGPlaySyncer.BGGSyncStatus.GetFailed);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, collectionId);
    }

    private void openCollectionSyncSettingsAndSync() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        Bundle values = new Bundle();
        values.putBoolean("argShowCollectionSync", true);
        values.putBoolean("syncChangesOnLoad", true);
        intent.putExtras(values);
        mActivity.startActivity(intent);
    }

    private interface PostGameCopyResultHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String collectionItemData);
    }

    /**
     * Loads the current item when it has a collection id, merges the game copy into it, then adds,
     * updates or deletes it on BGG. Without a logged-in user, it reports NoUserId and sends
     * nothing.
     */
    private void postGameCopyIntoCollectionItem(final Context context, final GameCopy gameCopy, final BGGCollectionItem collectionItem,
                                                final boolean postAllAllowed, final PostGameCopyResultHandler handler) {
        BGGAuthorizer authorizer = AppUtils.getBggAuthorizer();
        authorizer.getLoggedInUserId(mActivity, new BGGAuthorizer.BGGLoginUserIdResultHandler() {
            @Override
            public void handleResult(String loggedInUserId, String cookieString, BGGAuthorizer.BGGAuthorizationStatus fromStatus) {
                if (loggedInUserId == null) {
                    // not logged in
                    handler.completion(BGGPlaySyncer.BGGSyncStatus.NoUserId, null);
                } else {
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: loading collectionData to alter");

                    BGGCollectionSyncer.this.loadCollectionData(context, cookieString, collectionItem != null ? collectionItem.getCollectionId() : null, false, new LoadCollectionDataResultHandler() {
                        @Override
                        public void completion(JSONObject currentCollectionData, BGGPlaySyncer.BGGSyncStatus fromStatus) {
                            if (fromStatus != BGGSyncStatus.Done) {
                                handler.completion(fromStatus, null);
                            } else {
                                // An update needs a positive collection id. Otherwise the game
                                // copy is posted as a new collection item.
                                boolean isUpdate = collectionItem != null && collectionItem.getCollectionId() != null && collectionItem.getCollectionId() > 0;
                                JSONObject objectToPost = null;
                                List<String> datesChanged = new ArrayList<>();

                                // An update is never sent without the current item data to merge
                                // the game copy into.
                                if (isUpdate && currentCollectionData == null) {
                                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: updating collection failed: could not load existing collection info.");
                                    handler.completion(BGGSyncStatus.GetFailed, null);
                                    return;
                                }

                                // Either preference turns on deletion of items that are out of
                                // sync, as well as forced posting of new items.
                                boolean deleteCollectionItemsIfNotInSync = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false) ||
                                        AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
                                try {
                                    objectToPost = currentCollectionData != null ? currentCollectionData : new JSONObject();

                                    boolean hasUpdate = updateJsonWithGameCopyAndCollectionItem(objectToPost, gameCopy, collectionItem, postAllAllowed, datesChanged, deleteCollectionItemsIfNotInSync);
                                    // A new item is posted even without detected changes when
                                    // deletion sync is on. Otherwise nothing is sent unless the
                                    // merge changed the object.
                                    boolean forcePost = (!isUpdate && deleteCollectionItemsIfNotInSync);
                                    boolean skipPost = forcePost ? false : !hasUpdate;
                                    if (skipPost) {
                                        Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: not posting, no actual changes found.");
                                        handler.completion(BGGSyncStatus.Done, null);
                                        return;
                                    }

                                } catch (Exception e) {
                                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: exception while creating object to post.", e);
                                    handler.completion(BGGSyncStatus.PostFailed, null);
                                    return;
                                }

                                // The first entry that updateJsonWithGameCopyAndCollectionItem
                                // puts into datesChanged is kept as the original item data. It is
                                // handed back to the handler with every result after this point,
                                // whether the post succeeds or fails.
                                final String originalCollectionItemData = datesChanged.get(0);
                                Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: " + (isUpdate ? "Updating" : "Adding to"));

                                final boolean isUpdateFinal = isUpdate;

                                new AsyncTask<JSONObject, Float, String>() {

                                    @Override
                                    protected String doInBackground(JSONObject... params) {
                                        boolean retry = true;
                                        StringBuilder resultData = new StringBuilder();

                                        do {
                                            try {
                                                int status;
                                                if (isUpdateFinal) {
                                                    if (useFallbackUrl) {
                                                        Log.d(getClass().getName(), "Using fallback url for UpdateCollection");
                                                    }
                                                    // For an existing item, a null game copy with
                                                    // deletion sync enabled deletes the item instead of
                                                    // updating it.
                                                    if (gameCopy == null && deleteCollectionItemsIfNotInSync) {
                                                        status = AppUtils.deleteJsonDataAtUrl(String.format(
                                                                useFallbackUrl ? "https://api.geekdo.com/api/collectionitems/%1$d" : "https://api.geekdo.com/api/collectionitem/%1$d", collectionItem.getCollectionId()), cookieString, true);
                                                    } else {
                                                        status = AppUtils.putJsonDataToUrl(String.format(
                                                                useFallbackUrl ? "https://api.geekdo.com/api/collectionitems/%1$d" : "https://api.geekdo.com/api/collectionitem/%1$d", collectionItem.getCollectionId()), cookieString, params[0].toString(), resultData, true);
                                                    }
                                                } else {
                                                    if (useFallbackUrl) {
                                                        Log.d(getClass().getName(), "Using fallback url for AddCollection");
                                                    }

                                                    status = AppUtils.postJsonDataToUrl(useFallbackUrl ? "https://api.geekdo.com/api/collectionitems" : "https://api.geekdo.com/api/collectionitem", cookieString, params[0].toString(), resultData, null, true);
                                                }

                                                // Each outcome is encoded in the returned string for
                                                // onCancelled. A 403 returns the marker "403", which
                                                // becomes SessionExpired. Any other status of 300 or
                                                // more returns the response body, which is checked
                                                // for "Invalid item". An exception returns null,
                                                // which becomes PostFailed.
                                                if (status == 404 && !useFallbackUrl) {
                                                    Log.d(getClass().getName(), "url not found, switching to fallback");
                                                    useFallbackUrl = true;
                                                } else if (status == 429) {
                                                    Log.d(getClass().getName(), "Got HTTP status " + status + ", waiting 2 secs and trying again.");
                                                    Thread.sleep(2000);
                                                } else if (status == 403) {
                                                    cancel(true);
                                                    return "403";
                                                } else if (status >= 300) {
                                                    // failed
                                                    cancel(true);
                                                    return resultData.toString();
                                                } else {
                                                    retry = false;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                cancel(true);
                                                return null;
                                            }
                                        } while (retry);

                                        // A 2xx response can still carry an error in its body, so
                                        // onPostExecute checks the text as well as the status.
                                        return resultData.toString();
                                    }

                                    @Override
                                    protected void onCancelled(String value) {
                                        if (value != null && value.equals("403")) {
                                            handler.completion(BGGSyncStatus.SessionExpired, originalCollectionItemData);
                                        } else if (value != null && value.contains("Invalid item")) {
                                            handler.completion(BGGSyncStatus.BGGInvalidItem, originalCollectionItemData);
                                        } else {
                                            handler.completion(BGGSyncStatus.PostFailed, originalCollectionItemData);
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(String resultData) {
                                        if (resultData != null && resultData.contains("error")) {
                                            handler.completion(BGGSyncStatus.BGGInvalidItem, originalCollectionItemData);
                                        } else {
                                            handler.completion(BGGSyncStatus.Posted, originalCollectionItemData);
                                        }
                                    }

                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectToPost);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * This returns true only when the dictionary was changed. A missing or null value counts as
     * false. For example, writing false over an absent key changes nothing, while writing true
     * adds the key.
     */
    private boolean putBoolIntoDictWithKey(boolean value, JSONObject dict, String key) throws JSONException {
        if (dict == null) {
            return false;
        }

        Boolean currentValue = dict.has(key) && !dict.isNull(key) ? dict.getBoolean(key) : null;
        if (value && currentValue != null && currentValue == true) {
            return false;
        }
        if (!value && (currentValue == null || currentValue == false)) {
            return false;
        }
        dict.put(key, value);
        return true;
    }

    /**
     * An empty string counts as null. With org.json, putting null removes the key, so clearing a
     * value drops it. Values are compared with equals, so Integer 5 against Long 5 counts as a
     * change and is written.
     */
    private boolean putObjectIntoDictWithKey(Object value, JSONObject dict, String key) throws JSONException {
        if (dict == null) {
            return false;
        }

        if (value != null && value instanceof String && ((String) value).length() == 0) {
            value = null;
        }
        Object currentValue = dict.has(key) && !dict.isNull(key) ? dict.get(key) : null;
        if (value == null && currentValue == null) {
            return false;
        }

        if (value != null && value.equals(currentValue)) {
            return false;
        }

        dict.put(key, value);
        return true;
    }

    /**
     * Every status flag is overwritten from the source, so a status the source lacks is cleared on
     * the copy. The modification time is set to now.
     */
    private void putCollectionStatusFromCollectionItemIntoCopy(GameCopy dest, BGGCollectionItem source) {

        dest.setStatusOwned(source.hasStatus("owned"));
        dest.setStatusWishlist(source.hasStatus("wishlist"));
        dest.setStatusWantToPlay(source.hasStatus("wanttoplay"));
        dest.setStatusWantToBuy(source.hasStatus("wanttobuy"));
        dest.setStatusPreordered(source.hasStatus("preordered"));
        dest.setStatusPreviouslyOwned(source.hasStatus("prevowned"));
        dest.setStatusWantInTrade(source.hasStatus("wanted"));
        dest.setStatusForTrade(source.hasStatus("fortrade"));
        dest.setWishlistStatus(source.wishlistStatus());
        dest.setBggCollectionId(source.getCollectionId());
        dest.setModificationDateTime(new Date());
        dest.copyBasicInfoFromCollectionItem(source);
        dest.copyPrivateDetailsFromCollectionItem(source, false, false);

    }

    interface ResolveDiffsResultHandler {
        boolean update(String message);

        void completion(boolean updateCollection, String message, List<CollectionSyncChange> syncChanges);
    }

    /**
     * The first call passes null for changesProcessedFin. Changes without undetermined diffs then
     * go straight to the processed list, and only the rest are walked. The changes list is
     * consumed from the front.
     */
    private void resolveUnknownDiffs(final List<CollectionSyncChange> changes, final List<CollectionSyncChange> changesProcessedFin, final ResolveDiffsResultHandler handler) {
        if (changesProcessedFin == null) {
            List<CollectionSyncChange> condensedChanges = new ArrayList<>();
            List<CollectionSyncChange> changesProcessed = new ArrayList<>();
            for (CollectionSyncChange change : changes) {
                if (!change.containsUndeterminedDiffs()) {
                    changesProcessed.add(change);
                } else {
                    condensedChanges.add(change);
                }
            }
            resolveUnknownDiffs(condensedChanges, changesProcessed, handler);
            return;
        }

        while (changes.size() > 0) {
            final CollectionSyncChange change = changes.remove(0);
            for (CollectionSyncDiff diff : change.getDiffs()) {
                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                    // The count shown is the number of changes still waiting after the current one
                    // was removed. If update returns false, the current change is put back and the
                    // processed changes are appended. The handler then gets every change, with the
                    // unresolved ones first.
                    if (!handler.update(String.format(mActivity.getString(R.string.sync_status_loading_more_details_for_n_items), changes.size()))) {
                        // cancelled
                        changes.add(change);
                        changes.addAll(changesProcessedFin);
                        handler.completion(false, "Cancelled by user or details are loaded.", changes);
                        return;
                    }
                    Log.d(this.getClass().getName(), "resolveUnknownDiffs: resolving unknown diff for gameId " + change.getBggGameId());
                    // Only the first undetermined diff triggers a reload, and the resulting diffs
                    // replace all diffs of that change.
                    doUpdateCollectionForGameId(change.getBggGameId(), true, true, false, false, new UpdateCollectionForBggIdHandler() {
                        @Override
                        public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> resultingDiffs,
                                               int addedToCollection, int updatedInCollection, int removedFromPlaylist,
                                               int postedChanges, int postErrors, List<BGGCollectionItem> collectionItems, boolean isSingleUpdate) {

                            // On failure the handler gets only the changes processed so far, with
                            // updateCollection false.
                            if (status != BGGPlaySyncer.BGGSyncStatus.Done) {
                                handler.completion(false, message, changesProcessedFin);
                            } else {
                                change.setDiffs(resultingDiffs);
                                changesProcessedFin.add(change);
                                resolveUnknownDiffs(changes, changesProcessedFin, handler);
                            }
                        }
                    });
                    // Returning here stops the loop. The reload callback continues with the
                    // remaining changes by recursing.
                    return;
                }
            }
            changesProcessedFin.add(change);
        }
        handler.completion(true, null, changesProcessedFin);
    }

}
