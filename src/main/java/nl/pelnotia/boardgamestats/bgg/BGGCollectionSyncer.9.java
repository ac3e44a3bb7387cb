package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.util.Log;

import j$.util.DesugarTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.fragments.SettingsBggCollectionSyncFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

public class BGGCollectionSyncer {
    private Activity mActivity;
    private boolean isCheckingBGG;
    private boolean useSyncLock;
    private BGGThingXmlReader savedReader;
    private SettingsBggCollectionSyncFragment.CollectionImportResultHandler savedHandler;
    private List<CollectionSyncChange> savedChanges;
    private List<CollectionSyncDiff> savedDiffs;
    private boolean savedXmlDataProcessed;
    private boolean savedFirstRun;
    private Timer checkLocalChangesTimer;

    /**
     * A stored 0 means no quick scan has run yet and is returned as null.
     */
    public Date lastQuickScan() {
        long time = AppUtils.getSharedPreferenceLong(mActivity, "BGGCollectionSyncLastQuickScan", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    /**
     * A stored 0 means no successful check yet; null then makes the collection read run without a
     * since-date.
     */
    public Date lastSyncDate() {
        long time = AppUtils.getSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    public interface LockCompletionHandler {
        void completion(boolean isLocked, Integer lockId);
    }

    public interface BggChangesCheckHandler {
        void completion(boolean success, boolean gamesUpdated, List<Integer> updatedBggIds);
    }

    public interface LoadInfoCallback {
        void done();
    }

    /**
     * Consumes the caller's list one item per request, removing the head on each callback, until
     * it is empty and the callback fires.
     */
    public void loadVersionDetailsForThings(ArrayList<BGGThing> things, LoadInfoCallback callback) {
        if (things.size() == 0) {
            callback.done();
            return;
        }

        BGGThing thing = things.get(0);

        getCurrentCollectionForGameId(thing.getBggId(), false, null, null, false, new GetCollectionResult() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String message) {
                if (status == BGGPlaySyncer.BGGSyncStatus.Done) {
                    for (BGGCollectionItem item : collectionItems) {
                        if (item.getCollectionId().equals(thing.getCollectionId())) {
                            BGGThingVersion version = new BGGThingVersion();
                            version.setVersionId(item.getVersionId());
                            version.setName(item.getVersionName());
                            version.setYearPublished(item.getVersionYear());
                            // Any existing versions are replaced by a single one, taken from the
                            // first collection item whose collection id matches.
                            thing.setVersions(new ArrayList<>());
                            thing.getVersions().add(version);
                            break;
                        }
                    }
                }
                // The head is removed whether or not the lookup succeeded, so a failed lookup
                // skips that thing instead of retrying it.
                things.remove(0);
                loadVersionDetailsForThings(things, callback);
            }
        });
    }

    public void lockForSync(LockCompletionHandler lockCompletionHandler) {
        // Without the sync lock, or without an enabled, authorized, subscribed cloud syncer, the
        // caller is told it holds the lock and gets no id.
        if (!useSyncLock) {
            lockCompletionHandler.completion(true, null);
            return;
        }

        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);

        if (cloudSyncer != null && cloudSyncer.isSyncEnabled() && cloudSyncer.isAuthorized() && cloudSyncer.hasSubscription() == 1) {
            // An existing lock reports success with a null id, so a null lockId does not mean the
            // collection is unlocked.
            if (isLockedForSync()) {
                Log.d(getClass().getName(), "lockForSync: skipping lock; already locked for sync");
                lockCompletionHandler.completion(true, null);
                return;
            }

            cloudSyncer.lockForCollectionSync(new BGStatsAppComSyncer.CollectionSyncLockReturn() {
                @Override
                public void lockResult(boolean success, boolean syncNeeded, boolean hasLock, Integer lockLifeTimeInMinutes, String resultMessage) {
                    if (!success) {
                        Log.d(BGGCollectionSyncer.this.getClass().getName(), "lockForSync: Call to lockCollectionSync in cloud failed, because " + resultMessage);
                        lockCompletionHandler.completion(false, null);
                        return;
                    } else if (syncNeeded) {
                        // Failure is reported first and the deleted-object sync is started
                        // afterwards; the caller is expected to ask again later.
                        Log.d(BGGCollectionSyncer.this.getClass().getName(), "lockForSync: Call to lockCollectionSync in cloud failed, sync necessary, doing sync, try again soon");
                        lockCompletionHandler.completion(false, null);
                        cloudSyncer.syncDeletedObjectsWithCloud(null);
                        return;
                    } else if (!hasLock) {
                        Log.d(BGGCollectionSyncer.this.getClass().getName(), "lockForSync: Lock of collectionSync in cloud failed, because " + resultMessage);
                        lockCompletionHandler.completion(false, null);
                        return;
                    }

                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "lockForSync: locked successfully for sync");
                    // The id is generated locally, in 0..99999, and is not passed to the cloud
                    // call above.
                    int lockId = (int) (Math.random()*100000);
                    Calendar currentCalendar = Calendar.getInstance();
                    // Expiry is now plus the lifetime from the cloud, e.g. 30 gives now + 30
                    // minutes. The Integer is unboxed here, so it must be non-null whenever
                    // hasLock is true.
                    currentCalendar.add(Calendar.MINUTE, lockLifeTimeInMinutes);
                    AppUtils.setSharedPreferenceLong(mActivity, "SyncLockExpiryDate", currentCalendar.getTime().getTime());
                    lockCompletionHandler.completion(success, lockId);
                }
            });
        } else {
            lockCompletionHandler.completion(true, null);
        }
    }

    public void quickCheckAndProcessBggChanges(UpdateHandler updateHandler, final BggChangesCheckHandler completionHandler) {
        // see what changed since last load
        if (!isSyncEnabled()) {
            if (completionHandler != null) {
                completionHandler.completion(true, false, null);
            }
            return;
        } else if (AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) {
            if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false)) {
                startImportForEnablingRatings(false, null);
            }
            return;
        }

        Date date = lastSyncDate();

        if (date == null) {
            Log.d(getClass().getName(), "quickCheckAndProcessBggChanges: no sync done yet, not checking for changes on BGG since last sync.");
        }

        BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
        if (bggAuthorizer.getLoggedInUser() == null) {
            // After a successful login the whole check is re-run; any other login status is
            // reported as a failure.
            AppUtils.getBggAuthorizer().doLogin(mActivity, false, new BGGAuthorizer.BGGLoginResultHandler() {
                @Override
                public void handleResult(String result, BGGAuthorizer.BGGAuthorizationStatus status) {
                    if (status == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                        quickCheckAndProcessBggChanges(updateHandler, completionHandler);
                    } else {
                        if (completionHandler != null) {
                            completionHandler.completion(false, false, null);
                        }
                    }
                }
            });
            return;
        }

        String username = bggAuthorizer.getLoggedInUser();
        if (username == null) {
            if (completionHandler != null) {
                completionHandler.completion(false, false, null);
            }
            return;
        }

        // Every completion path below resets this flag before calling completionHandler.
        isCheckingBGG = true;
        // The quick-scan time is recorded before the read, so it is stored even when the read
        // fails.
        AppUtils.setSharedPreferenceLong(mActivity, "BGGCollectionSyncLastQuickScan", new Date().getTime());
        setStatus(mActivity.getString(R.string.sync_status_looking_for_changes));

        // BGG reports lastModified as a zone-less "yyyy-MM-dd HH:mm:ss" string; it is read as
        // America/Chicago wall-clock time, and any other zone would shift every comparison against
        // getLastBggSync by the zone offset.
        SimpleDateFormat lastModFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        lastModFormat.setTimeZone(DesugarTimeZone.getTimeZone("America/Chicago"));

        BGGThingXmlReader reader = new BGGThingXmlReader();
        String cookie = AppUtils.getSharedPreferenceString(mActivity, "BGGLoggedInCookieString", null);
        reader.setSkipItemsWithoutStatus(false);
        reader.readCollectionForUser(username, date, cookie, new BGGThingXmlReader.ReadCollectionReturnHandler() {
            @Override
            public void completion(List<BGGThing> things, boolean error, String errorMessage) {
                if (error) {
                    if (updateHandler != null) {
                        updateHandler.update(errorMessage);
                    }
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck error: " + errorMessage);
                    setStatus(null);
                    isCheckingBGG = false;
                    if (completionHandler != null) {
                        completionHandler.completion(false, false, null);
                    }

                    if (AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) {
                        if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false)) {
                            startImportForEnablingRatings(false, null);
                            return;
                        }
                    }
                    return;
                }

                Set<Integer> gameIds = new HashSet<>();
                // Taken when the read returns and before the update starts, so the stored mark
                // never runs past the moment the update began.
                final Date collectionCheckTime = new Date();
                DataLoader dataLoader = AppUtils.getDataLoader(mActivity);

                // An id is queued when no local game has that BGG id, or when any local copy was
                // last synced before the BGG modification time. "continue CHANGES" moves to the
                // next thing, so the ignore log below runs only when no copy qualified.
                CHANGES:
                for (BGGThing thing1 : things) {
                    List<Game> games = dataLoader.getGamesByBggId(thing1.getBggId());
                    if (games.size() == 0) {
                        gameIds.add(thing1.getBggId());
                        continue;
                    }

                    for (Game game1 : games) {
                        try {
                            Date modified = lastModFormat.parse(thing1.getLastModified());
                            if (game1.gameForCopies().getLastBggSync() == null || game1.gameForCopies().getLastBggSync().before(modified)) {
                                gameIds.add(thing1.getBggId());
                                continue CHANGES;
                            }
                        } catch (ParseException e) {
                            Log.w(BGGCollectionSyncer.this.getClass().getName(), "quickCheck found thing with incompatible date format: " + thing1.getLastModified());
                            // This moves on to the next local copy, not the next thing, so a
                            // lastModified that never parses never queues the id.
                            continue;
                        }
                    }
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck ignores change on BggId " + thing1.getBggId() + " because sync has been done after that.");
                }

                final int count = gameIds.size();
                Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck: " + count + " changes found.");

                if (count > 0 && shouldSyncChangesAutomatically()) {
                    setStatus(mActivity.getString(R.string.sync_status_syncing_changes));
                    // The third argument is true only when neither handler was supplied.
                    updateCollectionForGameIds(gameIds, false, updateHandler == null && completionHandler == null, false, new ProgressHandler() {
                        @Override
                        public void progress(int gameNumber) {
                            if (updateHandler != null) {
                                // The shown number is count - gameNumber + 1, capped at count.
                                // With count 5, gameNumber 5 gives "1 of 5", gameNumber 1 gives "5
                                // of 5", and gameNumber 0 is capped to "5 of 5".
                                updateHandler.update(String.format(mActivity.getString(R.string.syncing_game_x_of_y), Math.min(count, count - (gameNumber - 1)), count));
                            }
                        }
                    }, new UpdateCollectionForBggIdHandler() {
                        @Override
                        public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int addedGameCount, int changedGameCount, int deletedGameCount, int changedVersionCount, int deletedVersionCount, List<BGGCollectionItem> collectionItems, boolean limitExceeded) {
                            setStatus(null);

                            if (status != BGGPlaySyncer.BGGSyncStatus.Done) {
                                Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck: could not update collection because: " + message);
                                isCheckingBGG = false;
                                if (completionHandler != null) {
                                    completionHandler.completion(false, true, null);
                                }
                                if (AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) {
                                    if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false)) {
                                        startImportForEnablingRatings(false, null);
                                    }
                                }
                            } else {
                                // Observers receive every queued id, not only the ones the update
                                // actually changed.
                                AppUtils.getMainActivity().notifyObservers(new ArrayList<>(gameIds));

                                // This is advanced only after a Done update; on failure the stored
                                // date is kept and the next scan rereads the same period.
                                AppUtils.setSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", collectionCheckTime.getTime());
                                // Cloud sync runs only for added, changed or deleted games;
                                // version-only changes do not trigger it. Deleted objects are
                                // synced after games complete.
                                if (addedGameCount + changedGameCount + deletedGameCount > 0) {
                                    final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);
                                    if (cloudSyncer.shouldDoSync()) {
                                        cloudSyncer.syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                            @Override
                                            public void syncCompleted(int count) {
                                                cloudSyncer.syncDeletedObjectsWithCloud(null);
                                            }
                                        });
                                    }
                                }
                                isCheckingBGG = false;
                                if (completionHandler != null) {
                                    completionHandler.completion(true, true, null);
                                }
                                if (AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) {
                                    if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false)) {
                                        startImportForEnablingRatings(false, null);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Only this branch writes the flag read by quickScanFoundChanges; the
                    // automatic-sync branch leaves it unchanged.
                    AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", count > 0);
                    setStatus(null);
                    // The check date only advances when nothing was found, so changes that were
                    // found but not synced stay inside the window of the next scan.
                    if (count == 0) {
                        AppUtils.setSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", collectionCheckTime.getTime());
                    }
                    isCheckingBGG = false;

                    if (completionHandler != null) {
                        completionHandler.completion(true, count > 0, new ArrayList<>(gameIds));
                    }
                    if (AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false)) {
                        if (!AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false)) {
                            startImportForEnablingRatings(false, null);
                        }
                    }
                }
            }
        });
    }

    public boolean quickScanFoundChanges() {
        return AppUtils.getSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", false);
    }

    public void setSavedChanges(List<CollectionSyncChange> savedChanges) {
        this.savedChanges = savedChanges;
    }

    public void setSavedDiffs(List<CollectionSyncDiff> savedDiffs) {
        this.savedDiffs = savedDiffs;
    }

    public void setSavedFirstRun(boolean savedFirstRun) {
        this.savedFirstRun = savedFirstRun;
    }

    public void setSavedHandler(SettingsBggCollectionSyncFragment.CollectionImportResultHandler savedHandler) {
        this.savedHandler = savedHandler;
    }

    public void setSavedReader(BGGThingXmlReader savedReader) {
        this.savedReader = savedReader;
    }

    public void setSavedXmlDataProcessed(boolean savedXmlDataProcessed) {
        this.savedXmlDataProcessed = savedXmlDataProcessed;
    }

    /**
     * Safe to call repeatedly: at most one timer exists. It first fires after 60 s, then every 60
     * s on the Timer's own thread, not the UI thread.
     */
    public void settingsChanged() {
        if (shouldSyncChangesAutomatically()) {
            if (checkLocalChangesTimer == null) {
                Log.d(getClass().getName(), "Setting checkLocalChanges timer");
                checkLocalChangesTimer = new Timer();
                checkLocalChangesTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        checkAndProcessLocalChanges();
                    }
                }, 1000 * 60, 1000 * 60);
            }
        } else {
            if (checkLocalChangesTimer != null) {
                Log.d(getClass().getName(), "Removing checkLocalChanges timer");
                checkLocalChangesTimer.cancel();
                checkLocalChangesTimer = null;
            }
        }
    }

    /**
     * Always false while no BGG user is logged in, whatever the preference says.
     */
    public boolean shouldCheckForChanges() {
        BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
        if (bggAuthorizer.getLoggedInUser() == null) {
            return false;
        }

        return AppUtils.getSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", false);
    }

    /**
     * Always false while no BGG user is logged in; settingsChanged uses this to start or stop the
     * local-changes timer.
     */
    public boolean shouldSyncChangesAutomatically() {
        BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
        if (bggAuthorizer.getLoggedInUser() == null) {
            return false;
        }

        return AppUtils.getSharedPreferenceBool(mActivity, "BGGCollectionSyncSyncChangesAutomatically", false);
    }

    public interface UpdateHandler {
        void update(String message);
    }

    /**
     * The last flag is named doAgain here and limitExceeded in the caller's implementation; both
     * receive the same value.
     */
    public interface UpdateCollectionForBggIdHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int addedGameCount, int changedGameCount, int deletedGameCount, int changedVersionCount, int deletedVersionCount, List<BGGCollectionItem> collectionItems, boolean doAgain);
    }

    public interface ProgressHandler {
        void progress(int gameNumber);
    }

    public interface GetCollectionResult {
        void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String message);
    }

}
