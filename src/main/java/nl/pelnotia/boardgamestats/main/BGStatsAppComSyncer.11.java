package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.Log;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGStatsAppComSyncer {
    private Context mActivity;

    private String apiKey;

    /**
     * Passed as the format argument of the "sync failed" status strings.
     */
    private final String fallback_status_error;

    public interface SyncNecessaryCallback {
        /**
         * callback function when checking whether changes are pending
         * @param success boolean with result of checking whether there are changes pending
         * @param changesPending boolean that's true if there are changes pending, false otherwise
         */
        void result(boolean success, boolean changesPending);
    }

    public interface SyncUpdatedCallback {
        /**
         * Shows an update message with what has been updated from syncing
         * @param updatedCount number of objects updated
         * @param deletedCount number of objects deleted
         */
        void result(int updatedCount, int deletedCount);
    }

    public interface SyncCallbackHandler {
        /**
         * errorMessage is not used by the sync chains in this class; their failures are recorded
         * through errorStatus.
         */
        void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage);
    }

    public interface SuccessCallback {
        /**
         * Called with the outcome of an action.
         * @param success boolean with whether the action succeeded
         */
        void result(boolean success);
    }

    public enum AuthorizationType { EXISTING_ACCOUNT, NEW_ACCOUNT }

    private interface CloudResultsHandler {
        /**
         * returns objects retrieved from the cloud
         * @param success boolean that's true if operation was successful, false otherwise
         * @param cloudObjectsReceived JSONArray with objects sent by the cloud
         * @param errorMessage String with error message to display if applicable
         */
        void objectsRetrieved(boolean success, JSONArray cloudObjectsReceived, String errorMessage);
    }

    interface PostResponseHandler {
        /**
         * In updateCollectionSyncAccount, a status of 0 means the reply is not parsed.
         */
        void result(int status, String error, String returnValue, JSONObject returnJsonObject);
    }

    enum ObjectType { Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group }

    /**
     * Interface method syncCompleted is called when syncing has completed.
     */
    public interface SyncCompletionHandler {
        /**
         * Method that is called when syncing is completed.
         * @param updatedCount number of items that was updated from the cloud
         */
        void syncCompleted(int updatedCount);  // number of items downloaded from cloud
    }

    // used when extending a subscription or creating an account
    public interface SubscriptionExtensionCallback {
        void result(boolean success, Date newExpirationDate, String errorMessage);
    }

    // used when retrieving subscription Info
    public interface SubscriptionCompletionHandler {
        void returnSubscriptionInfo(Date expirationDate, boolean isSupporter);
    }

    private interface InternalCompletionHandler {
        void subscriptionInfoLoaded(boolean success, Date expirationDate);
    }

    enum SendMode {
        OPTIONAL, FORCE
    }

    private enum GetMode {
        OPTIONAL, FORCE
    }

    public interface CollectionSyncLockReturn {
        void lockResult(boolean connectionSuccess, boolean isLocked, boolean authenticationSuccess, Integer lastImportTimeStamp, String authenticationInstructions);
    }

    public interface CollectionSyncUnlockReturn {
        void unlockResult(boolean succes, String errorMessage);
    }

    public void syncForVersion3() {
        // A one-element array lets the nested anonymous callbacks add to the running total, since
        // captured locals must be effectively final.
        final int[] totalReceivedUpdateCount = {0};
        // Local changes are sent only if needed, but cloud objects are always fetched.
        SendMode sendMode = SendMode.OPTIONAL;
        GetMode getMode = GetMode.FORCE;
        setStatusString(getString(R.string.status_updating_games));
        syncObjects(BGStatsAppComSyncer.ObjectType.Game, sendMode, getMode, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                if (!success) {
                    // Only the first failure in a sync is recorded; a later step never overwrites
                    // an errorStatus that is already set.
                    if (errorStatus == null) errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    setStatusString(null);
                    // Every way out of this chain, success or failure, ends by starting the BGG
                    // XML queuer.
                    AppUtils.getBggXmlQueuer().start();
                } else {
                    totalReceivedUpdateCount[0] += updatedCount;
                    setStatusString(getString(R.string.status_syncing_game_copies));
                    syncObjects(BGStatsAppComSyncer.ObjectType.GameCopy, sendMode, getMode, new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                            if (!success) {
                                if (errorStatus == null) errorStatus = getString(R.string.status_game_copies_sync_failed, fallback_status_error);
                                setStatusString(null);
                                AppUtils.getBggXmlQueuer().start();
                                return;
                            }
                            totalReceivedUpdateCount[0] += updatedCount;
                            setStatusString(getString(R.string.status_syncing_cleaning_up));
                            // Deletions are handled last, after both games and game copies have
                            // synced without error.
                            syncDeletedObjects(sendMode, new SyncCallbackHandler() {
                                @Override
                                public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                                    // The success flag is not checked here, so a failed
                                    // deleted-object sync still clears the status and starts the
                                    // queuer like a successful one.
                                    setStatusString(null);
                                    totalReceivedUpdateCount[0] += updatedCount;
                                    Log.d(getClass().getName(), "Syncing completed");
                                    AppUtils.getBggXmlQueuer().start();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Syncs in-dropdown options for games
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncGamesWithCloud(final SyncCompletionHandler finishedHandler) {
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        // Without tagging, the tag step still runs but shows the games status text.
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_games), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(final int updatedCount) {
                // Without tagging, a tag-sync error does not block the game sync. With tagging,
                // any recorded error stops the chain and reports only the tag count.
                if (errorStatus == null || !hasTagging) {
                    syncObjectsWithCloud(ObjectType.Game, getString(R.string.status_syncing_games), getString(R.string.status_games_sync_failed, fallback_status_error), new SyncCompletionHandler() {
                        @Override
                        public void syncCompleted(final int updatedCount) {
                            // If the game step recorded an error, game copies are skipped and only
                            // the game count is reported.
                            if (errorStatus == null) {
                                syncObjectsWithCloud(ObjectType.GameCopy, getString(R.string.status_syncing_game_copies), getString(R.string.status_game_copies_sync_failed, fallback_status_error), new SyncCompletionHandler() {
                                    @Override
                                    public void syncCompleted(int updatedCount2) {
                                        // This runs only when at least one game copy changed and
                                        // automatic BGG collection syncing is on.
                                        if (updatedCount2 > 0 && AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically()) {
                                            // reset the last local check so downloaded changes are processed again
                                            AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", 0L);
                                            // With the last-check time reset to 0, this check
                                            // covers all local changes, including the ones just
                                            // downloaded.
                                            AppUtils.getBggCollectionSyncer().checkAndProcessLocalChanges();
                                        }
                                        // The tag count is left out of the total. For example, 3
                                        // updated games and 2 updated copies report 5.
                                        if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount + updatedCount2);
                                    }
                                });
                            } else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
                        }
                    });
                } else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });

    }

    /**
     * Syncs in-dropdown options for groups
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncGroupsWithCloud(final SyncCompletionHandler finishedHandler) {
        syncObjectsWithCloud(ObjectType.Group, getString(R.string.status_syncing_groups), getString(R.string.status_groups_sync_failed, fallback_status_error), finishedHandler);
    }

    public void syncLibraryWithCloud(final SyncCompletionHandler finishedDownloadingFromCloudHandler) {
        // When no sync should happen, this returns at once and the handler is never called.
        if (!shouldDoSync()) return;
        syncAllObjects(SendMode.OPTIONAL, GetMode.OPTIONAL, finishedDownloadingFromCloudHandler);
    }

    /**
     * Syncs in-dropdown options for Locations
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncLocationsWithCloud(final SyncCompletionHandler finishedHandler) {
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_locations), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                // Same rule as for games: a tag error blocks the location sync only when tagging
                // is on, and then the handler gets the tag count.
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Location, getString(R.string.status_syncing_locations), getString(R.string.status_locations_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs the objects of the type of the given data class with the cloud
     * @param dc The table/type of objects to sync
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncObjectsWithCloud(DataClass dc, final SyncCompletionHandler finishedHandler) {
        // A DataClass of any other type is only logged; finishedHandler is not called for it.
        if (dc instanceof Play) syncPlaysWithCloud(finishedHandler);
        else if (dc instanceof Game) syncGamesWithCloud(finishedHandler);
        else if (dc instanceof Location) syncLocationsWithCloud(finishedHandler);
        else if (dc instanceof Player) syncPlayersWithCloud(finishedHandler);
        else if (dc instanceof Challenge) syncChallengesWithCloud(finishedHandler);
        else if (dc instanceof Tag) syncTagsWithCloud(finishedHandler);
        else if (dc instanceof Group) syncGroupsWithCloud(finishedHandler);
        else Log.e(getClass().getName(), "Unknown DataClass type in checkDataUpdatedInCloud");
    }

    /**
     * Syncs players with the cloud
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncPlayersWithCloud(final SyncCompletionHandler finishedHandler) {
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_players), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                // A tag error blocks the player sync only when tagging is on; in that case the
                // handler gets the tag count.
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Player, getString(R.string.status_syncing_players), getString(R.string.status_players_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs plays with the cloud
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncPlaysWithCloud(final SyncCompletionHandler finishedHandler) {
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_plays), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                // A tag error blocks the play sync only when tagging is on; in that case the
                // handler gets the tag count.
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Play, getString(R.string.status_syncing_plays), getString(R.string.status_plays_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs in-dropdown options for tags
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncTagsWithCloud(final SyncCompletionHandler finishedHandler) {
        syncObjectsWithCloud(ObjectType.Tag, getString(R.string.status_syncing_tags), getString(R.string.status_tags_sync_failed, fallback_status_error), finishedHandler);
    }

    /**
     * Unlocks for collection sync
     * @param handler the callback to call when done unlocking
     */
    public void unlockForCollectionSync(final CollectionSyncUnlockReturn handler) {
        doUnlockForCollectionSync(new CollectionSyncUnlockReturn() {
            @Override
            public void unlockResult(boolean succes, String errorMessage) {
                if (!succes) Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlockForCollectionSync: unlocking failed because " + errorMessage);
                // The handler is called with no null check, so callers must always pass one.
                handler.unlockResult(succes, errorMessage);
            }
        });
    }

    /**
     * Sends the BGG collection sync account to the cloud
     */
    public void updateCollectionSyncAccount() {
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("apiKey", apiKey);
            String bggCollSyncAccount = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
            // The account key is only sent when the preference is set; otherwise only the apiKey
            // goes out.
            if (bggCollSyncAccount != null) jsonToSend.put("bggCollSyncAccount", bggCollSyncAccount);
        }
        catch(JSONException e) {
            // If the request body cannot be built, nothing is posted and no error is reported.
            return;
        }
        postJsonDataToUrl("https://stats-sync.example/API/index3.php?cmd=updateCollSyncAccount", jsonToSend.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int status, String error, String returnValue, JSONObject returnJsonObject) {
                // The reply is parsed only when status is non-zero and a body came back. A parse
                // failure is only printed, and the parsed object is not kept.
                if (status != 0 && returnValue != null) {
                    try {
                        new JSONObject(returnValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
