/*
 * Keeps local Game and GameCopy records in step with the logged-in user's BGG collection, in both
 * directions. For each BGG game id, getDiffsForGameWithCollectionItems pairs the fetched
 * collection items with local copies. doSyncDiffs then applies incoming diffs to the database and
 * passes outgoing ones to doPostDiffs, which posts them one at a time. Runs start from the delayed
 * constructor check, the one-minute local-change timer, quickCheckAndProcessBggChanges,
 * importCollection or syncAllDiffs, and they report through handler callbacks. A per-id handler
 * map merges concurrent updates of one game, two flags keep BGG checks apart, and shared
 * preferences hold settings, check times and the lock expiry.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import nl.pelnotia.boardgamestats.database.CollectionSyncLogEntry;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.SettingsBggCollectionSyncFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import org.json.JSONObject;
import android.util.Log;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import java.util.HashSet;
import java.util.Set;
import nl.pelnotia.boardgamestats.R;
import java.util.Collections;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import android.os.AsyncTask;
import org.json.JSONArray;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.main.MainActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer.BGGSyncStatus;
import nl.pelnotia.boardgamestats.main.SettingsActivity;
import org.json.JSONException;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import android.text.TextUtils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;
import androidx.appcompat.app.AlertDialog;
import java.util.TimeZone;
import nl.pelnotia.boardgamestats.database.Group;

/**
 * Keeps the local game copies and the BGG collection in step. Results arrive through callbacks
 * once the scraper, the readers or the background tasks finish.
 *
 * This class keeps local games and their copies in step with the BGG collection. Settings and the
 * last check times are kept in shared preferences.
 */
public class BGGCollectionSyncer {

    /**
     * Receives how many game ids are still queued. doUpdateCollectionForGameIds calls it with the
     * list size before each step, so a run over three ids reports 3, 2, 1 and finally 0 just
     * before its completion.
     */
    public interface ProgressHandler {
		public void progress(int numberLeft);
    }

    /**
     * Callback receiving the sync outcome, the computed diffs and per-kind counts for one bggId.
     *
     * The last flag is named doAgain here and limitExceeded in the caller's implementation; both
     * receive the same value.
     */
    public interface UpdateCollectionForBggIdHandler {
        /**
         * The counts arrive in this order: added games, added game copies, updated game copies,
         * added collection items and updated collection items, as doUpdateCollectionForGameIds
         * adds them up. The item list carries the stateless BGG records found when ratings are
         * off, and it is null on failures.
         */
        void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int addedCount, int updatedCount, int deletedCount,
                int incomingCount, int outgoingCount, List<BGGCollectionItem> collectionItems, boolean cancelled);
    }

    /**
     * On Done the list holds the parsed records and the message is null. On any other status the
     * list is null, and the message, when present, is text such as "Status 500" or an exception
     * message.
     */
    public interface GetCollectionResult {
        void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String message);
    }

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

    /**
     * doSyncDiffs calls isThreaded just before it starts posting outgoing diffs, so the caller
     * knows completion will come later from a network callback rather than before doSyncDiffs
     * returns. doSyncAllDiffs uses this to choose between continuing its loop and resuming from
     * inside the callback.
     */
    public interface DoSyncDiffsReturnHandler extends SyncDiffsReturnHandler {
        void isThreaded();
    }

    /**
     * The two counts are running totals of items that reached the Posted status, split into new
     * and updated records. On failure the message is user-facing text, and details names the
     * failing object, for example "Game X (42) [PostFailed]".
     */
    private interface PostDiffsResultHandler {
        void completion(boolean success, int addedCount, int updatedCount, String message, String details);
    }

    /**
     * update returns false when the user cancels, which makes resolveUnknownDiffs stop and hand
     * back every change it was given. completion receives the changes as far as they were
     * resolved.
     */
    interface ResolveDiffsResultHandler {
        void completion(boolean success, String message, List<CollectionSyncChange> changes);

        boolean update(String message);
    }

    /**
     * The boolean from update is returned to the scraper as the result of scrapeUpdate. error
     * receives the scraper's message, its error text and the URL it called.
     */
    interface ImportCollectionForUserResult {
        void cancelled();

        void completion(List<BGGScrapedCollectionItem> scrapedCollectionItems);

        void error(String title, String message, String details);

        boolean update(String message);
    }

    /**
     * collectionData is null with status Done when there is no collection id to load. It is null
     * with GetFailed when the request or the JSON parsing fails.
     */
    interface LoadCollectionDataResultHandler {
        void completion(JSONObject collectionData, BGGPlaySyncer.BGGSyncStatus status);
    }

    /**
     * The preference keys here are also written as plain string literals further down, for example
     * in disableSync, enableSync, isSyncEnabled and quickCheckAndProcessBggChanges. A changed key
     * value therefore has to be changed at those literals too.
     */
    public static final String BGG_COLLECTION_SYNC_INITALIZED = "BGGCollectionSyncInitialized";
    public static final String BGG_COLLECTION_SYNC_ACCOUNT = "BGGCollectionSyncAccount";
    public static final String BGG_COLLECTION_SYNC_SYNC_CHANGES_AUTOMATICALLY = "BGGCollectionSyncSyncChangesAutomatically";
    private static final String BGG_COLLECTION_SYNC_LOCK_EXPIRY_DATE = "SyncLockExpiryDate";
    private static final String BGG_COLLECTION_SYNC_LAST_QUICK_SCAN = "BGGCollectionSyncLastQuickScan";
    private static final String BGG_COLLECTION_SYNC_CHECK_FOR_CHANGES = "BGGCollectionSyncCheckForChanges";

    /**
     * Endpoint templates: the first takes the game id, then the user id; the others take a
     * collection id. The request code below writes the same templates inline and picks between the
     * singular and the plural path with useFallbackUrl.
     */
    private static final String BGG_GET_GAME_COLLECTION_URL = "https://api.geekdo.com/api/collections?objectid=%1$d&objecttype=thing&userid=%2$d";
    private static final String BGG_GET_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem/%1$d";
    private static final String BGG_GET_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems/%1$d";
    private static final String BGG_UPDATE_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem/%1$d";
    private static final String BGG_UPDATE_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems/%1$d";
    private static final String BGG_ADD_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem";
    private static final String BGG_ADD_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems";

    /**
     * Stored as epoch milliseconds. A stored 0 is read back as "never", as lastSyncDate and
     * lastQuickScan show.
     */
    public static final String BGG_LAST_COLLECTION_CHECK_CHANGES_ON_BGG_DATE = "LastCollectionCheckChangesOnBggDate";
    public static final String BGG_LAST_LOCAL_CHECK_FOR_UPDATES = "LastLocalCheckForUpdates";
    public static final String BGG_LAST_LOCAL_CHECK_FOR_DELETIONS = "LastLocalCheckForDeletions";
    public static final String BGG_FOUND_COLLECTION_CHANGES = "BGGFoundCollectionChanges";

    /**
     * Values are in milliseconds. The constructor uses the last two by name. The five- and
     * fifteen-minute windows in checkChangesOnBggIfApplicable, the one-minute timer in
     * settingsChanged and the two-second waits after HTTP 429 are written as literals, so keep
     * them in step when changing these.
     */
    private static final int CHECK_BGG_CHANGES_NAV_INTERVAL = 300000; // 5 minutes.
    private static final int CHECK_BGG_CHANGES_STARTUP = 5000; // 5 seconds.
    private static final int CHECK_LOCAL_CHANGES_INTERVAL = 60000; // 1 minute.
    private static final int TOO_MANY_REQUESTS_TIME_INTERVAL = 2000; // 2 seconds.
    private static final int DO_BGG_QUICK_SCAN_AGAIN_INTERVAL = 900000; // 15 minutes.

    /**
     * Same pattern as the SimpleDateFormat objects built in getDiffsForGameWithCollectionItems,
     * quickCheckAndProcessBggChanges and utcModDateForCollectionItem, which all parse BGG times in
     * the America/Chicago zone.
     */
    private final String bggLongDateFormatString = "yyyy-MM-dd HH:mm:ss";

	/**
	 * While false, lockForSync always reports success with a null key, isLockedForSync always
	 * returns true and unlockForSync returns at once, so the cloud lock is bypassed entirely.
	 */
	private boolean useSyncLock = false;
    /**
     * Context for preferences, string resources and database saves. Package code reaches it
     * through getActivity.
     */
    Activity mActivity;

    /**
     * Maps a BGG game id to the handlers waiting for its update; an entry exists only while an
     * update of that game runs. doUpdateCollectionForGameId first puts an immutable singleton list
     * and later replaces it with an enlarged copy. handleAllCompletionsForBggId calls every
     * handler and then removes the entry.
     */
    private Map<Integer, List<UpdateCollectionForBggIdHandler>> completionsForUpdateCollectionForGameId = new HashMap<>();

    /**
     * Set while the startup sync sends local changes. checkChangesOnBggIfApplicable returns early
     * while it is true.
     */
    boolean waitForFirstBGGCheck;
    /**
     * True from the start of a quick check's read until its last callback. It keeps
     * checkChangesOnBggIfApplicable and importForEnablingRatings from starting alongside it.
     */
    boolean isCheckingBGG;
    /**
     * Once a request to the singular item path returns 404, this is set, and every later load,
     * update or add uses the plural path. Within this class it is cleared only through
     * setUseFallbackUrl.
     */
    private boolean useFallbackUrl;

    /**
     * Created by settingsChanged while automatic syncing is on, and cancelled and cleared when it
     * is off. Null means no timer runs.
     */
    Timer checkLocalChangesTimer;
    /**
     * Set by importCollection once it holds the lock. While true, checkAndProcessLocalChanges
     * skips its scan unless ratings are being enabled.
     */
    boolean pauseCheckLocalChanges;

    /**
     * The saved fields keep import state between screens through the plain getters and setters
     * below. clearSavedData resets the diffs, reader, first-run flag and handler, but leaves
     * savedChanges and savedXmlDataProcessed.
     */
    private boolean savedXmlDataProcessed;
    private boolean savedFirstRun;
    private SettingsBggCollectionSyncFragment.CollectionImportResultHandler savedHandler;
    private BGGThingXmlReader savedReader;
    private List<CollectionSyncDiff> savedDiffs;
    private List<CollectionSyncChange> savedChanges;
    /**
     * Set by enrichChanges and read through areChangesEnriched; nothing in this class clears it
     * again.
     */
    private boolean enrichChangesDone;

    /**
     * Startup work is scheduled from the constructor. Creating a syncer while collection sync or
     * automatic tag syncing is on therefore starts network activity two seconds later.
     */
    public BGGCollectionSyncer(Activity activity) {
        mActivity = activity;
        useSyncLock = false;

        // Read once here to decide whether to schedule the startup runnable. The runnable itself
        // only acts when collection sync is initialized.
        boolean syncTagsAutomatically = AppUtils.hasTagging(activity) && AppUtils.getSharedPreferenceBool(activity, "BggAutoSyncTags", false);
        if (AppUtils.getSharedPreferenceBool(mActivity, BGG_COLLECTION_SYNC_INITALIZED, false) || syncTagsAutomatically) {
            // Posted to the main looper and delayed by TOO_MANY_REQUESTS_TIME_INTERVAL (2000 ms),
            // so the preference checks inside see the values current at that time, not at
            // construction.
            new Handler(mActivity.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (AppUtils.getSharedPreferenceBool(mActivity, BGGCollectionSyncer.BGG_COLLECTION_SYNC_INITALIZED, false)) {
                        // Both local check times are stamped with the start time.
                        // checkAndProcessLocalChanges asks for deleted games since
                        // LastLocalCheckForDeletions, so its window starts from this point.
                        AppUtils.setSharedPreferenceLong(mActivity, BGGCollectionSyncer.BGG_LAST_LOCAL_CHECK_FOR_UPDATES, new Date().getTime());
                        AppUtils.setSharedPreferenceLong(mActivity, BGGCollectionSyncer.BGG_LAST_LOCAL_CHECK_FOR_DELETIONS, new Date().getTime());
                        boolean shouldCheckForChanges = AppUtils.getSharedPreferenceBool(mActivity, BGG_COLLECTION_SYNC_CHECK_FOR_CHANGES, true);
                        // A full BGG check runs when checking is on and the last quick scan is
                        // more than DO_BGG_QUICK_SCAN_AGAIN_INTERVAL old. A scan 20 minutes ago
                        // gives 1,200,000 ms > 900,000 and runs it; one 10 minutes ago gives
                        // 600,000 and takes the local path. With no stored scan the difference is
                        // the whole epoch time, so it always runs.
                        if (shouldCheckForChanges && ((System.currentTimeMillis() - AppUtils.getSharedPreferenceLong(mActivity, BGG_COLLECTION_SYNC_LAST_QUICK_SCAN, 0L)) > DO_BGG_QUICK_SCAN_AGAIN_INTERVAL)) {
                            // Raised before the login task starts, so
                            // checkChangesOnBggIfApplicable does not start a second check
                            // meanwhile.
                            waitForFirstBGGCheck = true;
                            runCheckCollectionForChangesOnBgg();
                        }
                        else {
                            // The database query in checkForLogEntries runs on its own thread, off
                            // the main looper.
                            new Thread(new Runnable() {
                                public void run() {
                                    // Held true while local log entries are checked and sent. It
                                    // drops back here when there is nothing to send, or in
                                    // doSyncLogEntries once its login callback returns.
                                    waitForFirstBGGCheck = true;
                                    if (checkForLogEntries()) {
                                        doSyncLogEntries();
                                    }
                                    else {
                                        waitForFirstBGGCheck = false;
                                    }
                                }
                            }).start();
                            // Starts right away on the main looper, independent of the thread
                            // above and of its outcome.
                            handleCheckLocalChanges();
                        }
                    }
                }
            }, TOO_MANY_REQUESTS_TIME_INTERVAL);
        }
    }

    /**
     * Logs in, then starts the local-change timer, the delayed check on BGG and the optional tag
     * sync (LoginAndSyncTask).
     */
    private void runCheckCollectionForChangesOnBgg() {
        // Recomputed at call time, so a tag-sync setting changed after construction is taken into
        // account.
        boolean syncTagsAutomatically = AppUtils.hasTagging(mActivity) && AppUtils.getSharedPreferenceBool(mActivity, "BggAutoSyncTags", false);
        new LoginAndSyncTask(this, syncTagsAutomatically, mActivity).run();
    }

    /**
     * True when local game copies changed since their last sync with BGG.
     */
    private boolean checkForLogEntries() {
        return !AppUtils.getDataLoader(mActivity).getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSinceSync().isEmpty();
    }

    /**
     * Sends the local changes once the user is logged in; the first BGG check may run afterwards.
     */
    private void doSyncLogEntries() {
        // waitForFirstBGGCheck is cleared whether or not the login produced cookies, so a failed
        // login does not keep BGG checks blocked.
        AppUtils.getBggAuthorizer().doLogin(mActivity, false, (cookies, status) -> {
            if (cookies != null) {
                checkAndProcessLocalChanges();
            }
            waitForFirstBGGCheck = false;
        });
    }

    /**
     * Logs in and starts the timer that checks for local changes.
     */
    private void handleCheckLocalChanges() {
        // Runs only after a login with cookies. settingsChanged then starts the one-minute
        // local-change timer if automatic syncing is on, which also needs a logged-in user.
        AppUtils.getBggAuthorizer().doLogin(mActivity, false, (cookies, status) -> {
            if (cookies != null) {
                settingsChanged();
            }
        });
    }

    /**
     * These static accessors let code in this package that holds a syncer reach its activity,
     * status line, fallback flag, collection loading and diff syncing, without those members being
     * public.
     */
    static Activity getActivity(BGGCollectionSyncer syncer) {
        return syncer.mActivity;
    }

    static void setStatus(BGGCollectionSyncer syncer, String status) {
        syncer.setStatus(status);
    }

    static boolean getUseFallbackUrl(BGGCollectionSyncer syncer) {
        return syncer.useFallbackUrl;
    }

    static void setUseFallbackUrl(BGGCollectionSyncer syncer, boolean useFallbackUrl) {
        syncer.useFallbackUrl = useFallbackUrl;
    }

    static void loadCollectionData(BGGCollectionSyncer syncer, Context context, String cookieString, Long collectionId, boolean forceLoad, LoadCollectionDataResultHandler completionHandler) {
        syncer.loadCollectionData(context, cookieString, collectionId, forceLoad, completionHandler);
    }

    static void doSyncAllDiffs(BGGCollectionSyncer syncer, Map<Integer, List<CollectionSyncDiff>> diffsPerGameId, List<Integer> bggGameIds, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, ArrayList<String> errorMessageObjectStrings, SyncDiffsReturnHandler handler) {
        syncer.doSyncAllDiffs(diffsPerGameId, bggGameIds, addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems, errorMessageObjectStrings, handler);
    }

    /**
     * Converts scraped items into collection items for diffing. The scraped last-modified value is
     * widened into a window by appending times: a day D becomes earliest D 00:00:00 and latest D
     * 23:59:59. getDiffsForGameWithCollectionItems compares copy times against both ends of that
     * window.
     */
    private List<BGGCollectionItem> collectionItemsFromScrapedCollectionItems(List<BGGScrapedCollectionItem> scrapedCollectionItems) {
        List<BGGCollectionItem> collectionItemsList = new ArrayList<>();
        for (BGGScrapedCollectionItem scrapedCollectionItem : scrapedCollectionItems) {
            BGGCollectionItem collectionItem = BGGCollectionItem.getInstanceFromScrapedCollectionItem(scrapedCollectionItem);
            // A named version without a known id is marked with -1.
            if (!AppUtils.isEmpty(scrapedCollectionItem.getVersionName())) collectionItem.setVersionId(-1);
            collectionItem.setLastModifiedDateTime(scrapedCollectionItem.getLastModified() + " 23:59:59");
            collectionItem.setEarliestModifiedDateTime(scrapedCollectionItem.getLastModified() + " 00:00:00");
            collectionItemsList.add(collectionItem);
        }
        return collectionItemsList;
    }

    /**
     * Returns an unsaved Game with a null id. doSyncDiffs saves it and, because of that null id,
     * counts it as an added game.
     */
    private Game createGameFromCollectionItem(BGGCollectionItem collectionItem) {
        Game g = new Game();
        updateGameWithCollectionItem(g, collectionItem);
        return g;
    }

    /**
     * The copy is only attached to g in memory; the caller saves it after the log entry and image
     * details are set. Its modification time becomes now through
     * putCollectionStatusFromCollectionItemIntoCopy.
     */
    private GameCopy addCopyToGameFromCollectionItem(Game g, BGGCollectionItem collectionItem) {
        GameCopy copy = new GameCopy();
        copy.setGame(g);
        putCollectionStatusFromCollectionItemIntoCopy(copy, collectionItem);
        return copy;
    }

    /**
     * Builds the history record for one diff; identity fields come from the BGG record when there
     * is one, else from the copy. For outgoing diffs the old side is the BGG record being
     * overwritten and the new side is the copy; incoming diffs are the reverse. jsonDataString is
     * the record JSON captured before a post and is stored as the old collection data; doSyncDiffs
     * passes null. Example: a CollectionItemNewer diff gives update true, outgoing false, old
     * values from the copy and new values from the record.
     */
    private CollectionSyncLogEntry createLogEntryFromDiff(CollectionSyncDiff diff, String jsonDataString) {
        CollectionSyncLogEntry entry = new CollectionSyncLogEntry();
        entry.setSyncDate(new Date());
        // Collection items hold the BGG id as a string, so it is converted with Integer.valueOf,
        // which throws on a non-numeric id.
        entry.setBggGameId(diff.getCollectionItem() == null ? diff.getGameCopy().getGame().getBggId() : Integer.valueOf(diff.getCollectionItem().getBggId()));
        entry.setBggCollectionId(diff.getCollectionItem() == null ? diff.getGameCopy().getBggCollectionId() : diff.getCollectionItem().getCollectionId());
        entry.setGameName(diff.getCollectionItem() == null ? diff.getGameCopy().getGameName() : diff.getCollectionItem().getName());
        entry.setNewGame(diff.isNewGame());
        // A status can set several flags: NewGameCopy marks both outgoing and new item,
        // GameCopyDeleted marks both outgoing and delete, while NoDifference and Undetermined set
        // none.
        entry.setOutgoingChange(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted);
        entry.setNewItem(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy);
        entry.setUpdate(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer);
        entry.setDelete(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted);
        if (entry.getOutgoingChange()) {
            if (diff.getCollectionItem() != null) {
                entry.setOldStatus(diff.getCollectionItem().getCollectionStatus().bitmap());
                entry.setOldWishlistStatus(diff.getCollectionItem().wishlistStatus());
                entry.setOldVersionName(diff.getCollectionItem().getVersionName());
                // Parsed as America/Chicago time; null when the record has no date or it cannot be
                // parsed.
                entry.setOldLastModificationDate(utcModDateForCollectionItem(diff.getCollectionItem()));
                if (diff.getCollectionItem().getVersionId() != null) entry.setOldVersionId(diff.getCollectionItem().getVersionId().longValue());
                entry.setOldCollectionData(jsonDataString);
            }
            if (diff.getGameCopy() != null) {
                entry.setNewStatus(diff.getGameCopy().getCollectionStatus().bitmap());
                entry.setNewWishlistStatus(diff.getGameCopy().getWishlistStatus());
                entry.setNewVersionName(diff.getGameCopy().getVersionName());
                if (diff.getGameCopy().getBggVersionId() != null) entry.setNewVersionId(diff.getGameCopy().getBggVersionId().longValue());
                entry.setNewMetaData(diff.getGameCopy().getMetaData());
            }
        }
        else {
            // For incoming changes, the copy's current values are recorded before doSyncDiffs
            // overwrites them. When a new copy is being created, the copy is still null here and
            // the old side stays empty.
            if (diff.getGameCopy() != null) {
                entry.setOldStatus(diff.getGameCopy().getCollectionStatus().bitmap());
                entry.setOldWishlistStatus(diff.getGameCopy().getWishlistStatus());
                entry.setOldVersionName(diff.getGameCopy().getVersionName());
                entry.setOldLastModificationDate(diff.getGameCopy().getModificationDateTime());
                if (diff.getGameCopy().getBggVersionId() != null) entry.setOldVersionId(diff.getGameCopy().getBggVersionId().longValue());
                entry.setOldMetaData(diff.getGameCopy().getMetaData());
            }
            if (diff.getCollectionItem() != null) {
                entry.setNewStatus(diff.getCollectionItem().getCollectionStatus().bitmap());
                entry.setNewWishlistStatus(diff.getCollectionItem().wishlistStatus());
                entry.setNewVersionName(diff.getCollectionItem().getVersionName());
                if (diff.getCollectionItem().getVersionId() != null) entry.setNewVersionId(diff.getCollectionItem().getVersionId().longValue());
                entry.setNewCollectionData(diff.getCollectionItem().collectionDataString());
            }
        }
        return entry;
    }

    /**
     * Posts outgoing diffs one at a time: the head of diffs is handled, then the method calls
     * itself with a copy of the tail, so each post starts only after the previous one finished.
     * Counters are passed by value down the chain. handler is called once, with the totals after
     * the last diff or at the first failure, which leaves later diffs unposted. With searchEmpty
     * set, a diff without a BGG record first looks for an empty record of the same game to post
     * into.
     */
    @MainThread
    private void doPostDiffs(final List<CollectionSyncDiff> diffs, final Integer bggGameId, final Set<Long> collectionIds, int addedCounter, int updatedCounter, boolean searchEmpty, PostDiffsResultHandler handler) {
        if (diffs.size() == 0) {
            handler.completion(true,addedCounter,updatedCounter,null, null);
        } else {
            final CollectionSyncDiff currDiff = diffs.get(0);

            // Passed on as postAllAllowed, which makes updateJsonWithGameCopyAndCollectionItem
            // send every field instead of only those in FieldsAllowedToPost. An existing record
            // with searchEmpty true gives false. After an empty record was adopted, the recursion
            // passes searchEmpty false, giving true, so all fields fill the empty record. A diff
            // with no record at all also gives true.
            final boolean canThisPOSTalsoFindEmpty = (currDiff.getCollectionItem() == null || !searchEmpty);
            if (searchEmpty && currDiff.getCollectionItem() == null) {
                Log.d(this.getClass().getName(), "postCollectionStatus looking for empty collection items for BGG id " + bggGameId);
               // Fetches all records of the game, including those without status, so blank records
               // are seen.
               getCurrentCollectionForGameId(bggGameId, true, null, null, false, new GetCollectionResult() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> list, @Nullable String errorMessage) {
                        BGGCollectionItem correctItem = null;
                        if (status == BGGPlaySyncer.BGGSyncStatus.Done) {
                            for (BGGCollectionItem collectionItem : list) {
                                // The first record without any status and without private
                                // properties is taken.
                                if (!collectionItem.hasState() && !collectionItem.hasPrivateProperties()) {
                                    correctItem = collectionItem;
                                    break;
                                }
                            }
                        }

                        // The empty record is adopted only when the versions cannot clash: either
                        // side has no version id (null or 0), or both ids are equal. A copy with
                        // version 5 facing a record with version 7 keeps no record and is posted
                        // as a new one.
                        if (correctItem != null && (currDiff.getGameCopy().getBggVersionId() == null || currDiff.getGameCopy().getBggVersionId() == 0 || correctItem.getVersionId() == null || correctItem.getVersionId() == 0 || currDiff.getGameCopy().getBggVersionId().equals(correctItem.getVersionId()))) {
                            Log.d(this.getClass().getName(), "postCollectionStatus found empty collection item for BGG id " + bggGameId);
                            // Setting the record on the diff makes the post below an update of
                            // that record and gives the log entry its old values.
                            currDiff.setCollectionItem(correctItem);
                        }

                        // Same list and counters, but searchEmpty is false, so this diff goes
                        // straight to posting on the next call.
                        doPostDiffs(diffs, bggGameId, collectionIds, addedCounter, updatedCounter, false, handler);
                    }
                });
            } else {
                // Decided before posting, from the collection id the record had. A Posted result
                // therefore counts as an update only for records that already existed on BGG.
                final boolean isUpdate = (currDiff.getCollectionItem() != null && currDiff.getCollectionItem().getCollectionId() != null && currDiff.getCollectionItem().getCollectionId() > 0);

                postGameCopyIntoCollectionItem(mActivity, currDiff.getGameCopy(), currDiff.getCollectionItem(), canThisPOSTalsoFindEmpty, new PostGameCopyResultHandler() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage) {
                        // Done and Posted are the success statuses; Done means nothing differed,
                        // so no request was sent.
                        if (status != BGGPlaySyncer.BGGSyncStatus.Done && status != BGGPlaySyncer.BGGSyncStatus.Posted) {
                            // Builds "name (bggId) [status]" from the copy's game name, or its
                            // game's name, or the record's name when there is no copy. With no
                            // name it is just the id, for example "42 [PostFailed]".
                            String errorMessageObjectString = null;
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
                            // BGGInvalidItem gets its own message naming the game, with the plain
                            // game name as the details string.
                            if (status == BGGPlaySyncer.BGGSyncStatus.BGGInvalidItem) {
                                String gameName = currDiff.getGameCopy() != null ? currDiff.getGameCopy().getGame().getName() : currDiff.getCollectionItem().getName();
                                handler.completion(false, addedCounter, updatedCounter, String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_game_x_may_have_been_moved), gameName), gameName);
                            } else {
                                handler.completion(false, addedCounter, updatedCounter, String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_for_bgg_id_x), errorMessageObjectString), errorMessageObjectString);
                            }
                        } else {
                            // Held in an array so the nested callback below can pass the
                            // incremented values on.
                            int[] addedUpdatedCounter = new int[]{addedCounter, updatedCounter};

                            if (currDiff.getGameCopy() != null) {
                                boolean diffPrivatePropertiesNeedSaving = false;
                                // A successful post records the logged-in BGG user on the copy.
                                if (currDiff.getGameCopy().getBggUserName() == null || !currDiff.getGameCopy().getBggUserName().equals(AppUtils.getBggAuthorizer().getLoggedInUser())) {
                                    currDiff.getGameCopy().setBggUserName(AppUtils.getBggAuthorizer().getLoggedInUser());
                                    diffPrivatePropertiesNeedSaving = true;
                                }
                                // FieldsAllowedToPost is cleared after a successful post, so later
                                // posts of this copy send only the fields marked again.
                                if (AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", currDiff.getGameCopy().getMetaData()) != null) {
                                    currDiff.getGameCopy().setMetaData(AppUtils.setValueForKeyInMetaData("FieldsAllowedToPost", null, currDiff.getGameCopy().getMetaData()));
                                    diffPrivatePropertiesNeedSaving = true;
                                }

                                // The copy is written only when one of the two properties changed.
                                if (diffPrivatePropertiesNeedSaving) {
                                    currDiff.getGameCopy().saveToDatabase(mActivity);
                                }
                            }
                            CollectionSyncLogEntry logEntry = null;
                            // Only a real post gets a log entry and a count; Done means
                            // updateJsonWithGameCopyAndCollectionItem found nothing to send.
                            if (status == BGGPlaySyncer.BGGSyncStatus.Posted) {
                                logEntry = createLogEntryFromDiff(currDiff, errorMessage);
                            }

                            if (status == BGGPlaySyncer.BGGSyncStatus.Posted) {
                                if (isUpdate) {
                                    addedUpdatedCounter[1]++;
                                } else {
                                    addedUpdatedCounter[0]++;
                                }

                                // Saved now and, for a new copy, saved again after the refetch
                                // below.
                                logEntry.saveToDatabase(mActivity);
                            }

                            // After a deletion went through, the external id of the deleted-object
                            // record is cleared and saved.
                            if (currDiff.getDeletedObject() != null && currDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                                currDiff.getDeletedObject().setExternalId(null);
                                currDiff.getDeletedObject().saveToDatabase(mActivity);
                            }

                            // Fresh copies for the next call, so the caller's list and set are
                            // never changed by the chain.
                            final Set<Long> newCollectionIds = new HashSet(collectionIds);
                            final List<CollectionSyncDiff> newDiffs = new ArrayList<>(diffs);
                            newDiffs.remove(0);

                            // A copy posted as a new record learns its collection id by fetching
                            // the game's records again and taking the highest id not known before.
                            // Example: known ids {100, 105} and fetched {100, 105, 112} give 112.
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
                                                // Only applies when the copy has a non-zero version
                                                // id equal to the record's and the names differ.
                                                if (currDiff.getGameCopy().getBggVersionId() != null && currDiff.getGameCopy().getBggVersionId() != 0 && currDiff.getGameCopy().getBggVersionId().equals(collectionItemWithHighestId.getVersionId()) && !currDiff.getGameCopy().getVersionName().equals(collectionItemWithHighestId.getVersionName())) {
                                                    //same version id on BGG but a different version name: take over the name from BGG
                                                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "doPostDiffs: Updating versionName for collectionItem with same versionId");
                                                    currDiff.getGameCopy().setVersionName(collectionItemWithHighestId.getVersionName());
                                                }
                                                currDiff.getGameCopy().saveToDatabase(mActivity);
                                                // Added so a later new copy in the same chain cannot
                                                // be given this id too.
                                                newCollectionIds.add(collectionItemWithHighestId.getCollectionId());
                                                if (currLogEntry != null) {
                                                    currLogEntry.setBggCollectionId(collectionItemWithHighestId.getCollectionId());
                                                }
                                            }
                                        }

                                        if (currLogEntry != null) {
                                            // Saved even when the fetch failed, so the posted
                                            // change is logged even if no new id was found.
                                            currLogEntry.saveToDatabase(mActivity);
                                        }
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
     * Walks bggGameIds and syncs each game's diffs. When doSyncDiffs finishes without posting, its
     * completion runs before it returns and the loop continues. When it posts, it calls isThreaded
     * first, the loop returns, and the completion callback restarts this method with the remaining
     * ids and the counters so far. Progress uses the size of the whole map: with four games and
     * two left, (4 - 2) * 100 / 4 gives "50%…". An error ends the chain with handler.error and no
     * completion.
     */
    private void doSyncAllDiffs(Map<Integer, List<CollectionSyncDiff>> diffsPerGameId, List<Integer> bggGameIds, int addedGames, int addedGameCopies, int updatedGameCopies, int addedCollectionItems, int updatedCollectionItems, ArrayList<String> errorMessageObjectStrings, SyncDiffsReturnHandler handler) {
        // Also the end point of a restarted chain: an empty list means every game has been synced,
        // so the found-changes flag is cleared and the totals are reported.
        if (bggGameIds.size() == 0) {
            AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", false);
            handler.completion(true, addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems, errorMessageObjectStrings);
            return;
        }
        // Arrays, so the anonymous handler can change them.
        final boolean[] failed = {false};
        final List<Integer> remainingGameIds = new ArrayList<>(bggGameIds);
        final int[] counters = {addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems};
        for (Integer bggGameId : bggGameIds) {
            int totalCount = diffsPerGameId.keySet().size();
            int remainingCount = remainingGameIds.size();
            // Removed before syncing, so a restart from the callback does not sync this game
            // again.
            remainingGameIds.remove(bggGameId);
            handler.update(String.format("%1$d%%\u2026", Integer.valueOf((totalCount - remainingCount) * 100 / totalCount)));
            if (!failed[0]) {
                List<CollectionSyncDiff> diffs = diffsPerGameId.get(bggGameId);
                // The collection ids already attached to this game's records; doPostDiffs uses
                // them to find the id BGG gives a newly created record.
                Set<Long> collectionIds = new HashSet<>();
                for (CollectionSyncDiff diff : diffs) {
                    if (diff.getCollectionItem() != null) {
                        collectionIds.add(diff.getCollectionItem().getCollectionId());
                    }
                }
                // Reset per game; it stays false when doSyncDiffs completes synchronously.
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
                            // Resumes with the ids not yet handled; for a threaded run, this call,
                            // not the loop below, reports completion.
                            doSyncAllDiffs(diffsPerGameId, remainingGameIds, counters[0], counters[1], counters[2], counters[3], counters[4], errorMessageObjectStrings, handler);
                        }
                    }

                    @Override
                    public void error(String errorMessageObjectString) {
                        // Stops further games: the next loop pass, after one more progress update,
                        // falls through to the return below.
                        failed[0] = true;
                        handler.error(errorMessageObjectString);
                    }

                    @Override
                    public void update(String statusMessage) {
                        handler.update(statusMessage);
                    }
                });
                // A synchronous completion has already added this game's counts, so the loop goes
                // on with the next game.
                if (!threaded[0]) {
                    continue;
                }
            }
            // Reached after a threaded sync, which continues from its callback, or after a
            // failure.
            return;
        }
        // Reached only when every game completed synchronously.
        AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", false);
        handler.completion(true, counters[0], counters[1], counters[2], counters[3], counters[4], errorMessageObjectStrings);
    }

    /**
     * Applies one game's diffs. Incoming diffs change the database right away: NewCollectionItem
     * adds a copy, CollectionItemNewer updates one and CollectionItemDeleted deletes one; the last
     * two count as updated copies. NewGameCopy, GameCopyNewer and GameCopyDeleted are collected
     * and posted afterwards through doPostDiffs. When no game can be found or made, incoming diffs
     * are skipped. After success the game's lastBggSync becomes now.
     */
    private void doSyncDiffs(List<CollectionSyncDiff> diffs, Integer bggGameId, Set<Long> collectionIds, DoSyncDiffsReturnHandler handler) {
        // With useSyncLock false this check always passes.
        if (!isLockedForSync()) {
            handler.error(mActivity.getString(R.string.sync_could_not_be_started_because_of_sync_lock));
            return;
        }
        Set<Integer> bggIdsToUpdate = new HashSet<>();
        int addedGameCopies = 0;
        // Finds or creates the game for this id with test false, so the metadata changes of that
        // lookup are saved.
        final Game game = gameForCollectionSyncWithBggId(bggGameId, diffs, false);
        // A game missing its base game or expansion data is queued for an update through the XML
        // queuer below.
        if (game != null && (game.getBaseGame() == null || game.getExpansion() == null)) {
            bggIdsToUpdate.add(game.getBggId());
        }
        int addedGames;
        // A newly created game has no id yet. It is saved first so new copies can refer to it, and
        // it is counted as one added game.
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
                // A matched pair without differences still passes the collection id to a copy that
                // lacks one, linking the two for later runs.
                if (diff.getGameCopy() != null && diff.getCollectionItem() != null && (diff.getGameCopy().getBggCollectionId() == null || diff.getGameCopy().getBggCollectionId() == 0)) {
                    diff.getGameCopy().setBggCollectionId(diff.getCollectionItem().getCollectionId());
                    diff.getGameCopy().saveToDatabase(mActivity);
                }
                continue;
            }
            if (game != null && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem) {
                // The log entry is built before the copy exists, so its old side is empty; the new
                // copy's metadata is added afterwards.
                CollectionSyncLogEntry logEntry = createLogEntryFromDiff(diff, null);
                GameCopy copy = addCopyToGameFromCollectionItem(game, diff.getCollectionItem());
                diff.setGameCopy(copy);
                logEntry.setNewMetaData(diff.getGameCopy().getMetaData());
                logEntry.saveToDatabase(mActivity);
                // Image and version details are set before the save, so they are stored with the
                // copy.
                setImageAndCustomInfo(diff);
                copy.saveToDatabase(mActivity);
                // The game's collection history is refreshed and saved after every copy change.
                game.updateCollectionHistory();
                game.saveToDatabase(mActivity);
                addedGameCopies++;
                continue;
            }
            if (game != null && diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer) {
                // Logged before the copy is overwritten, so the entry keeps the copy's previous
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
                // The copy is emptied and deleted with "BGG" as the source, and the game's
                // lastBggSync is cleared, so the next quick check treats the game as changed.
                // getDiffsForGameWithCollectionItems checks a deleted object's source against
                // "BGG" when deciding whether to re-add a record.
                diff.getGameCopy().makeEmpty();
                diff.getGameCopy().getGame().setLastBggSync(null);
                diff.getGameCopy().getGame().resetCopies();
                diff.getGameCopy().deleteFromDatabase(mActivity, "BGG");
                game.updateCollectionHistory();
                game.saveToDatabase(mActivity);
            } else {
                // local changes are posted to BGG after this loop
                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy) {
                    // A new copy is marked as having its private details loaded before it is
                    // posted.
                    if (diff.getGameCopy().hasUnloadedPrivateDetails()) {
                        diff.getGameCopy().markPrivateDetailsAsLoaded();
                    }
                    outgoingDiffs.add(diff);
                } else if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted) {
                    outgoingDiffs.add(diff);
                }
                continue;
            }
            // Reached only by the CollectionItemNewer and CollectionItemDeleted branches.
            updatedGameCopies++;
        }
        if (game != null) {
            // organizeGameCopies returns the games it arranged; each is saved.
            for (Game organizedGame : game.organizeGameCopies()) {
                organizedGame.saveToDatabase(mActivity);
            }
        }
        // Called even when the set is empty.
        AppUtils.getBggXmlQueuer().addGameIdsToUpdateQueue(new ArrayList<>(bggIdsToUpdate), null);
        if (outgoingDiffs.size() > 0) {
            // Signals the caller before starting the asynchronous posts.
            handler.isThreaded();
            Log.d(this.getClass().getName(), "doSyncDiffs: posting " + outgoingDiffs.size() + " outgoing changes to BGG for gameId " + bggGameId);
            final int addedGamesFin = addedGames;
            final int addedGameCopiesFin = addedGameCopies;
            final int updatedGameCopiesFin = updatedGameCopies;
            // Counters start at 0 for this game; searchEmpty true lets new copies fill empty BGG
            // records first.
            doPostDiffs(outgoingDiffs, bggGameId, collectionIds, 0, 0, true, new PostDiffsResultHandler() {
                @Override
                public void completion(boolean didSucceed, int numberOfAddedCollectionItems, int numberOfUpdatedCollectionItems, String errorMessage, String errorMessageObjectString) {
                    if (game != null) {
                        // lastBggSync moves only after all posts succeeded, but the game is saved
                        // in both cases.
                        if (didSucceed) {
                            game.setLastBggSync(new Date());
                        }
                        game.saveToDatabase(mActivity);
                    }
                    // A failure without details is reported as an error. doPostDiffs passes the
                    // failing object as details, so its post failures reach completion with
                    // didSucceed false and the object listed.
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
        // Nothing to post, so the game counts as synced now.
        if (game != null) {
            game.setLastBggSync(new Date());
            game.saveToDatabase(mActivity);
        }
        handler.completion(true, addedGames, addedGameCopies, updatedGameCopies, 0, 0, new ArrayList<>());
    }

    /**
     * errorMessage carries the record JSON captured before the change, for Posted and for failures
     * after a request; doPostDiffs stores it in the log entry. It is null for results that ended
     * before any request was sent.
     */
    @MainThread
    private interface PostGameCopyResultHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String errorMessage);
    }

    /**
     * Updates the games one after another by handling the head of the list and calling itself with
     * the rest, adding each game's counts to the running totals. A failed game whose status comes
     * with a message is still counted, and the run goes on. A failure without a message ends the
     * run at once with the totals so far. Id 0 is skipped. The final completion reports Done with
     * all collected diffs and a null record list.
     */
    private void doUpdateCollectionForGameIds(final List<Integer> bggGameIds, final boolean doDruRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final List<CollectionSyncDiff> collectedDiffs, final int allAddedGames, final int allAddedGameCopies, final int allUpdatedGameCopies, final int allAddedCollectionItems, final int allUpdatedCollectionItems, final boolean cloudChecked, ProgressHandler progressHandler, final UpdateCollectionForBggIdHandler handler) {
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
                // Example: a PostFailed with a message continues, while a BGGDown with no message
                // stops here.
                if (status != BGGPlaySyncer.BGGSyncStatus.Done && message == null) {
                    handler.completion(status,message,collectedDiffs,allAddedGames,allAddedGameCopies,allUpdatedGameCopies,allAddedCollectionItems,allUpdatedCollectionItems, null, cloudChecked);
                } else {
                    if (diffs != null) collectedDiffs.addAll(diffs);

                    List<Integer> trimmedBggGameIds = new ArrayList<>(bggGameIds);
                    trimmedBggGameIds.remove(0);
                    doUpdateCollectionForGameIds(trimmedBggGameIds, doDruRun, isAutoRun, syncOnIncomingUpdatesOnly, collectedDiffs, allAddedGames + addedGames, allAddedGameCopies + addedGameCopies, allUpdatedGameCopies + updatedGameCopies, allAddedCollectionItems + addedCollectionItems, allUpdatedCollectionItems + updatedCollectionItems, cloudChecked, progressHandler, handler);
                }
            }
        });
    }

    /**
     * Merges requests for the same game. While an update of bggGameId runs, a new handler is only
     * added to the waiting list and later called with the same result. A retry with a handler
     * already in the list, as after the login below, passes the check and fetches again.
     */
    private void doUpdateCollectionForGameId(final Integer bggGameId, final boolean doDryRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final boolean cloudChecked, final UpdateCollectionForBggIdHandler completionHandler) {
        List<UpdateCollectionForBggIdHandler> completions = completionsForUpdateCollectionForGameId.get(bggGameId);

        if (completions != null && !completions.contains(completionHandler)) {
            //an update for this game is already running, only register the handler
            completions = new ArrayList<>(completions);
            completions.add(completionHandler);
            completionsForUpdateCollectionForGameId.put(bggGameId,completions);
            return;
        }

        // Registers this call as the running update for the game.
        completionsForUpdateCollectionForGameId.put(bggGameId, Collections.singletonList(completionHandler));

        Log.d(getClass().getName(), "doUpdateCollectionForGameId: " + bggGameId + ", is dryRun: " + doDryRun);

        getCurrentCollectionForGameId(bggGameId, true, null, null, false, new GetCollectionResult() {
            @Override
            public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> gameCollection, String message) {
                if (status != BGGPlaySyncer.BGGSyncStatus.Done) {
                    // A failed login leads to a new login attempt; on success the whole update is
                    // retried with the same handler.
                    if (status == BGGPlaySyncer.BGGSyncStatus.FailedLogin && mActivity != null) {
                        AppUtils.getBggAuthorizer().doLogin(mActivity,true, new BGGAuthorizer.BGGLoginResultHandler() {
                            @Override
                            public void handleResult(String errorMessage, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus) {
                                if (authorizationStatus == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                                    doUpdateCollectionForGameId(bggGameId, doDryRun, isAutoRun, syncOnIncomingUpdatesOnly, cloudChecked, completionHandler);
                                } else {
                                    Log.d(getClass().getName(), "doUpdateCollectionForGameId: could not load collection for gameId, login failed " + bggGameId);

                                    // Every waiting handler gets the failure with an empty diff
                                    // list.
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

                // The game's records were fetched; now they are diffed and the result is applied.
                doUpdateCreateAndProcessDiffsForGameId(bggGameId, doDryRun, isAutoRun, syncOnIncomingUpdatesOnly, cloudChecked, gameCollection, completionHandler);
            }
        });
    }

    /**
     * Computes the diffs for the fetched records and, unless this is a dry run, applies them under
     * the sync lock. With ratings off, records without status that take part in no diff are
     * collected and handed to the handlers. If a diff is for a game that does not exist locally
     * and cloud sync is due, games are synced with the cloud once, and the method reruns with
     * cloudChecked true. With no diffs, the game's lastBggSync moves to its newest copy date.
     */
    private void doUpdateCreateAndProcessDiffsForGameId(final Integer bggGameId, final boolean doDryRun, final boolean isAutoRun, final boolean syncOnIncomingUpdatesOnly, final boolean cloudChecked, final List<BGGCollectionItem> resultingCollectionItems, final UpdateCollectionForBggIdHandler completionHandler) {
        final List<CollectionSyncDiff> diffs = getDiffsForGameWithCollectionItems(resultingCollectionItems,bggGameId,true);

        //determine stateless collection items (collection items without a state),
        //they are passed on to the completion handlers.
        //They are only collected when ratings are not enabled or being enabled.

        List<BGGCollectionItem> statelessCollectionItems = new ArrayList<>();

        // "Ratings on" here means enabled or being enabled; the same pair of preferences is read
        // in several places below.
        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"EnableRatings",false) || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"ratingsBeingEnabled",false);

        if (!ratingsEnabled) {
            // Starts with every stateless record; those that belong to a real diff are removed in
            // the loop below.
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

                if (!ratingsEnabled && diff.getCollectionItem() != null) statelessCollectionItems.remove(diff.getCollectionItem());

                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer) {
                    newIncomingChanges = true;
                }
            }
        }
        // Syncs only outside dry runs, with at least one diff, and, when syncOnIncomingUpdatesOnly
        // is set, only if BGG brought a new or newer record. Example: with that flag set and only
        // GameCopyNewer diffs, nothing is written and the diffs are just reported.
        if (!doDryRun && diffCount != 0 && (!syncOnIncomingUpdatesOnly || newIncomingChanges)) {
            // Runs at most once per update, since the rerun passes cloudChecked true.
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

            // With the lock disabled this succeeds at once with a null key.
            lockForSync(new LockCompletionHandler() {
                @Override
                public void completion(boolean success, Integer lockKey) {
                    if (!success) {
                        handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.SaveFailed, mActivity.getString(R.string.sync_could_not_be_started_because_of_sync_lock), diffs, 0, 0, 0, 0, 0, null, cloudChecked);
                    } else {
                        // Ids of every fetched record of the game, used by doPostDiffs to
                        // recognise which record BGG creates for a new copy.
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

                                // Only the first failed posting is named in the message.
                                if (failedPostings.size() > 0) message = String.format(mActivity.getString(R.string.could_not_post_collection_item_to_bgg_game_x_may_have_been_moved),failedPostings.get(0));

                                handleAllCompletionsForBggId(bggGameId, success ? BGGPlaySyncer.BGGSyncStatus.Done : BGGPlaySyncer.BGGSyncStatus.PostFailed, message, diffs, addedGames, addedGameCopies, updatedGameCopies, addedCollectionItems, updatedCollectionItems, statelessCollectionItems, cloudChecked);

                                // The lock is released after the handlers ran; a null key makes
                                // unlockForSync return without doing anything.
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
            // Dry runs and skipped syncs also reach here; they report their diffs with zero
            // counts.
            if (diffCount == 0) {
                Log.d(getClass().getName(), "updateCollectionForId: " + bggGameId + ", no diffs found");

                // In a dry run the lookup runs as a test, so its metadata changes are not saved.
                Game game = gameForCollectionSyncWithBggId(bggGameId, diffs, doDryRun);

                if (game != null) {
                    Date latest = null;
                    // Example: copies modified on days 3 and 7 give day 7 as the game's
                    // lastBggSync; a game without copies keeps its old value.
                    for (GameCopy copy : game.getCopies()) {
                        if (latest == null || copy.getModificationDateTime().after(latest)) latest = copy.getModificationDateTime();
                    }

                    if (latest != null) {
                        game.setLastBggSync(latest);
                        game.saveToDatabase(mActivity);
                    }
                }
            }
            handleAllCompletionsForBggId(bggGameId, BGGPlaySyncer.BGGSyncStatus.Done, null, diffs, 0, 0, 0, 0, 0,statelessCollectionItems, cloudChecked);
        }
    }

    /**
     * lockKey is null whenever no cloud lock was taken, which unlockForSync treats as nothing to
     * release.
     */
    public interface LockCompletionHandler {
        void completion(boolean success, Integer lockKey);
    }

    /**
     * Turns a scraped collection into one CollectionSyncChange per BGG game id. Records are
     * grouped by id, and a local game whose copy is linked to a record under a different id takes
     * over that id. With checkAll, two kinds of game get a change with an empty record list: games
     * with a status but no collection id that are missing from the scrape, and games whose linked
     * copies were not seen. Finally, every CollectionItemDeleted diff becomes Undetermined, so
     * resolveUnknownDiffs can check it against that game's full collection.
     */
    List<CollectionSyncChange> findChangesInCollection(List<BGGScrapedCollectionItem> collection, boolean checkAll) {
        Map<Integer,List<BGGScrapedCollectionItem>> collectionItems = new HashMap<>();

        DataLoader loader = AppUtils.getDataLoader(mActivity);
        List<Long> collectionIds = new ArrayList<>();

        for (BGGScrapedCollectionItem item : collection) {
            // Scraped records hold the id as a string; a non-numeric id throws here.
            Integer bggId = Integer.valueOf(item.getBggId());
            List<BGGScrapedCollectionItem> itemsForBggId = collectionItems.get(bggId);

            if (itemsForBggId == null) {
                itemsForBggId = new ArrayList<>();
                collectionItems.put(bggId,itemsForBggId);
            }
            itemsForBggId.add(item);

            if (item.getCollectionId() != null && item.getCollectionId() > 0) {
                GameCopy copy = loader.getGameCopyByCollectionId(item.getCollectionId());

                // Example: a copy linked to collection id 900 belongs to a game with BGG id 150,
                // but scraped record 900 reports id 200, so the game is saved with id 200.
                if (copy != null && copy.getGame() != null && !bggId.equals(copy.getGame().getBggId())) {
                    //game's bgg id was updated
                    Log.d(getClass().getName(),"Game's bggID updated");
                    copy.getGame().setBggId(bggId);
                    copy.getGame().saveToDatabase(mActivity);
                }

                // All collection ids present in the scrape, used below to spot local copies whose
                // record is gone.
                collectionIds.add(item.getCollectionId());
            }
        }

        List<CollectionSyncChange> collectionSyncChanges = new ArrayList<>();

        for (Integer bggId : collectionItems.keySet()) {
            CollectionSyncChange collectionSyncChange = new CollectionSyncChange();
            collectionSyncChanges.add(collectionSyncChange);
            collectionSyncChange.setBggCollectionItems(collectionItems.get(bggId));
            collectionSyncChange.setBggGameId(bggId);
            // Diffs are two-way only when checkAll is set.
            collectionSyncChange.setDiffs(getDiffsForGameWithCollectionItems(collectionItemsFromScrapedCollectionItems(collectionSyncChange.getBggCollectionItems()),bggId,checkAll));
        }

        if (checkAll) {
            // Local games that have a status but no collection id yet.
            List<Integer> bggIds = loader.getGameBggIdsHavingStatusWithoutCollectionId();

            for (Integer bggId : bggIds) {
                if (!collectionItems.containsKey(bggId)) {
                    //this bggId is not in the collection

                    CollectionSyncChange collectionSyncChange = new CollectionSyncChange();
                    collectionSyncChanges.add(collectionSyncChange);
                    collectionSyncChange.setBggCollectionItems(new ArrayList<BGGScrapedCollectionItem>());
                    collectionSyncChange.setBggGameId(bggId);
                    // With no records, the game's local copies can only come out as local-only
                    // diffs in getDiffsForGameWithCollectionItems.
                    collectionSyncChange.setDiffs(getDiffsForGameWithCollectionItems(new ArrayList<BGGCollectionItem>(), bggId, true));
                }
            }

            //check for gameCopies that has a collectionId that is not in the collection

            List<GameCopy> gameCopies = loader.getGameCopiesWithCollectionId();

            HashSet<Integer> otherBggGames = new HashSet<>();

            for (GameCopy gameCopy: gameCopies) {
                // Copies whose collection id was not in the scrape, grouped by their game's BGG id
                // unless that id is already covered above.
                if (!collectionIds.contains(gameCopy.getBggCollectionId())) {
                    Integer bggId = gameCopy.getGame() != null ? gameCopy.getGame().getBggId() : null;
                    if (bggId != null && !collectionItems.containsKey(bggId) && !bggIds.contains(bggId)) {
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

        // These counts feed only the log line below.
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

    /**
     * Picks the Game that should hold the copies of bggId. With no local game, it uses the first
     * diff that has a BGG record and is neither GameCopyDeleted nor NoDifference. A same-named
     * game without a BGG id is adopted and updated in memory, a same-named game with another id
     * leads to a new game named "name (bggId)", and otherwise a new game is made; none of these is
     * saved here. With several games, one is chosen and the others are linked to its uuid. test
     * true keeps those metadata edits from being saved.
     */
    private Game gameForCollectionSyncWithBggId(Integer bggId, List<CollectionSyncDiff> collectionSyncDiffs, boolean test)
    {
        DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
        List<Game> matchingGames = dataLoader.getGamesByBggId(bggId);
        // With no diffs, or no diff that qualifies, the method ends with null.
        if (matchingGames.size() == 0 && collectionSyncDiffs.size() > 0)
        {
            for (CollectionSyncDiff collectionSyncDiff: collectionSyncDiffs)
            {
                if (collectionSyncDiff.getCollectionItem() != null && collectionSyncDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted && collectionSyncDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference)
                {
                    Game matchingGame = dataLoader.getGameByName(collectionSyncDiff.getCollectionItem().getNameWithoutVersionIdentifier());
                    if (matchingGame != null)
                    {
                        // Adopted only when the name match has no BGG id (null or not positive).
                        if (matchingGame.getBggId() == null || matchingGame.getBggId() <= 0)
                        {
                            updateGameWithCollectionItem(matchingGame, collectionSyncDiff.getCollectionItem());
                            return matchingGame;
                        }
                        else
                        {
                            Game gameCopy = createGameFromCollectionItem(collectionSyncDiff.getCollectionItem());
                            // Example: a match named "Game X" already bound to another id gives a
                            // new game named "Game X (42)" for id 42.
                            gameCopy.setName(gameCopy.getName() + " (" + bggId + ")");
                            return gameCopy;
                        }
                    }
                    return createGameFromCollectionItem(collectionSyncDiff.getCollectionItem());
                }
            }
        }
        else if (matchingGames.size() > 1)
        {
            String uuidForCollectionSync = null;
            Game gameForCollectionSync = null;
            // Walks the games in order. A game is chosen when the link read from the game before
            // it equals its uuid, or when it has no link itself. Example: with A and B linked to C
            // and C unlinked, C is chosen; an unlinked A first is chosen at once.
            for (Game matchingGame : matchingGames)
            {
                if (uuidForCollectionSync != null && uuidForCollectionSync.equals(matchingGame.getUuid()))
                {
                    matchingGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, matchingGame.getMetaData()));
                    if (!test)
                        matchingGame.saveToDatabase(mActivity);
                    gameForCollectionSync = matchingGame;
                    break;
                }
                uuidForCollectionSync = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", matchingGame.getMetaData());
                if (uuidForCollectionSync == null)
                {
                    uuidForCollectionSync = matchingGame.getUuid();
                    gameForCollectionSync = matchingGame;
                    break;
                }
            }
            if (gameForCollectionSync == null) // No games matched the converted uuids, so just use the first game
            {
                gameForCollectionSync = matchingGames.get(0);
                uuidForCollectionSync = gameForCollectionSync.getUuid();
                // The chosen game's own link is removed, so it stays the unlinked entry.
                gameForCollectionSync.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, gameForCollectionSync.getMetaData()));
                if (!test)
                    gameForCollectionSync.saveToDatabase(mActivity);
            }
            // Every other game is linked to the chosen one's uuid.
            // getDiffsForGameWithCollectionItems and checkAndProcessLocalChanges skip the copies
            // of linked games.
            for (Game matchingGame: matchingGames)
            {
                if (matchingGame == gameForCollectionSync) continue;
                matchingGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", uuidForCollectionSync, matchingGame.getMetaData()));
                if (!test)
                    matchingGame.saveToDatabase(mActivity);
            }
            return gameForCollectionSync;
        }
        else if (matchingGames.size() == 1)
            return matchingGames.get(0);
        return null;
    }

    /**
     * Fetches the user's BGG records for one game in an AsyncTask and parses them into
     * BGGCollectionItem objects. HTTP 429 is retried every two seconds without limit. A 401, or a
     * record without a "pricepaid" key, marks the session as expired, which leads to one retry
     * after logging in again; a missing entry inside the text fields counts as an invalid login.
     * Any other failure reports BGGDown with "Status n" or the exception message.
     */
    private void getCurrentCollectionAfterLogin(final String bggUserId, final String cookies, final Integer bggGameId, final boolean includeAll,
            final List<BGGCollectionItem> skippedCollection, final Integer collectionGameId,
                                                  final boolean doingRelogin, final GetCollectionResult completionHandler)
    {
        // No user id means not logged in, so nothing is fetched.
        if (bggUserId == null)
        {
            completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.NoUserId, null, null);
            return;
        }
        // Array, so the background method can leave the error text for onCancelled.
        final String[] strResult = new String[]{null};

        AsyncTask<Integer, Float, List<BGGCollectionItem>> bggCollectionTask = new AsyncTask<Integer, Float, List<BGGCollectionItem>>()
        {
            boolean bggLoginInvalid = false, sessionExpired = false;
            @Override
            protected List<BGGCollectionItem> doInBackground(Integer... params)
            {
                List<BGGCollectionItem> gameCollection = new ArrayList<>();
                boolean repeat = true;

                while (repeat)
                {
                    repeat = false;
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "getCurrentCollectionForGameId: Getting current collection for game " + bggGameId + ", " + (includeAll ? "including empty items" : "excluding empty items"));
                    try
                    {
                        StringBuilder jsonStringBuilder = new StringBuilder();
                        // Game id first, user id second, as passed to executeOnExecutor below.
                        String urlString = String.format(Locale.US, "https://api.geekdo.com/api/collections?objectid=%1$d&objecttype=thing&userid=%2$d", params[0], params[1]);
                        int httpStatus = AppUtils.loadJsonUrl(urlString, cookies, jsonStringBuilder, true);
                        if (httpStatus == 429) // API limit reached
                        {
                            Log.d(getClass().getName(), "Got HTTP status " + httpStatus + ", waiting 2 secs and trying again.");
                            // The loop repeats the same request after the pause; nothing limits
                            // the number of tries.
                            Thread.sleep(2000);
                            repeat = true;
                            continue;
                        }
                        if (httpStatus == 401)
                        {
                            sessionExpired = true;
                            strResult[0] = "Status " + httpStatus;
                            cancel(true);
                            return null;
                        }
                        // A 200 with an empty body falls to the else branch and is reported as
                        // "Status 200".
                        if (httpStatus == 200 && jsonStringBuilder.length() != 0)
                        {
                            JSONObject collectionObj = new JSONObject(jsonStringBuilder.toString());
                            JSONArray collectionArray = collectionObj.getJSONArray("items");
                            for (int i = 0; i < collectionArray.length(); i++)
                            {
                                JSONObject itemObj = collectionArray.getJSONObject(i);
                                // Every record is expected to carry "pricepaid"; one without it
                                // cancels the whole fetch as an expired session.
                                if (!itemObj.has("pricepaid"))
                                {
                                    sessionExpired = true;
                                    strResult[0] = "Status " + httpStatus;
                                    cancel(true);
                                    return null;
                                }
                                JSONObject statusObj = null;
                                if (itemObj.has("status"))
                                    statusObj = itemObj.getJSONObject("status");
                                // Without includeAll, records that have no status object are
                                // skipped.
                                if (!includeAll && statusObj == null) continue;
                                BGGCollectionItem collectionItem = new BGGCollectionItem();
                                collectionItem.setName(itemObj.getString("objectname"));
                                collectionItem.setLastModifiedDateTime(itemObj.getString("lastmodified"));
                                collectionItem.setEarliestModifiedDateTime(itemObj.getString("lastmodified"));
                                // Ratings arrive as Integer or Double, and only values above 0 are
                                // kept, as text: 7 gives "7" and 7.5 gives "7.5".
                                Object ratingObj = itemObj.get("rating");
                                if (ratingObj instanceof Integer && (Integer)ratingObj > 0) collectionItem.setRating((Integer)ratingObj + "");
                                if (ratingObj instanceof Double && (Double)ratingObj > 0.0f) collectionItem.setRating(ratingObj + "");
                                Object pricePaidObj = null;
                                if (!itemObj.isNull("pricepaid"))
                                    pricePaidObj = itemObj.get("pricepaid");
                                if (pricePaidObj != null) collectionItem.setPricePaid(pricePaidObj + "");
                                if (!itemObj.isNull("pp_currency"))
                                {
                                    collectionItem.setPricePaidCurrency(itemObj.getString("pp_currency"));
                                    // BGG's "YEN" is stored as JPY;
                                    // updateJsonWithGameCopyAndCollectionItem maps it back when
                                    // posting.
                                    if (collectionItem.getPricePaidCurrency().equals("YEN")) // Map YEN to the currency code JPY
                                        collectionItem.setPricePaidCurrency("JPY");
                                }
                                if (!itemObj.isNull("privatecomment"))
                                    collectionItem.setPrivateComment(itemObj.getString("privatecomment"));
                                // The text-field value, when present, overrides the top-level
                                // private comment read above.
                                JSONObject textFieldObj = itemObj.getJSONObject("textfield");
                                try
                                {
                                    JSONObject commentObj = textFieldObj.getJSONObject("comment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setComment(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("privatecomment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setPrivateComment(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("wishlistcomment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setWishlistComment(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("haspartslist");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setHasPartsList(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("wantpartslist");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setWantPartsList(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("conditiontext");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setTradeCondition(commentObj.getString("value"));
                                }
                                catch (Exception e)
                                {
                                    // Any missing text-field entry throws here and is treated as
                                    // an invalid login, not as a parse error.
                                    bggLoginInvalid = true;
                                    cancel(true);
                                    return null;
                                }

                                if (!itemObj.isNull("barcode"))
                                    collectionItem.setBarcode(itemObj.getString("barcode"));
                                if (!itemObj.isNull("acquiredfrom"))
                                    collectionItem.setAcquiredFrom(itemObj.getString("acquiredfrom"));
                                if (!itemObj.isNull("acquisitiondate"))
                                    collectionItem.setAcquisitionDate(itemObj.getString("acquisitiondate"));
                                if (!itemObj.isNull("invdate"))
                                    collectionItem.setInventoryDate(itemObj.getString("invdate"));
                                if (!itemObj.isNull("invlocation"))
                                    collectionItem.setInventoryLocation(itemObj.getString("invlocation"));
                                if (!itemObj.isNull("quantity"))
                                    collectionItem.setQuantity(itemObj.isNull("quantity") ? null : itemObj.getInt("quantity"));
                                if (!itemObj.isNull("imageid"))
                                    collectionItem.setCustomImageId(itemObj.getInt("imageid"));
                                Object currentPriceObj = null;
                                if (!itemObj.isNull("currvalue"))
                                    currentPriceObj = itemObj.get("currvalue");
                                if (currentPriceObj != null) collectionItem.setCurrentPrice(currentPriceObj + "");
                                if (!itemObj.isNull("cv_currency"))
                                {
                                    collectionItem.setCurrentPriceCurrency(itemObj.getString("cv_currency"));
                                    if (collectionItem.getCurrentPriceCurrency().equals("YEN")) // Map YEN to the currency code JPY
                                        collectionItem.setCurrentPriceCurrency("JPY");
                                }

                                JSONObject imagesObj = null;
                                if (!itemObj.isNull("images"))
                                    imagesObj = itemObj.getJSONObject("images");
                                if (imagesObj != null)
                                {
                                    // The image prefers the preview thumbnail and falls back to
                                    // the thumbnail; the thumbnail does the reverse.
                                    String thumbUrl = null, imageUrl = null;
                                    if (!imagesObj.isNull("thumb"))
                                        thumbUrl = imagesObj.getString("thumb");
                                    if (!imagesObj.isNull("previewthumb"))
                                        imageUrl = imagesObj.getString("previewthumb");
                                    collectionItem.setImageUrl(AppUtils.isEmpty(imageUrl) ? thumbUrl : imageUrl);
                                    if (AppUtils.isEmpty(thumbUrl)) thumbUrl = imageUrl;
                                    collectionItem.setThumbUrl(thumbUrl);
                                }
                                // A version object overrides the name with the version's name and
                                // fills the version fields, reusing the images read above. With
                                // neither a version object nor a versionid, the version fields are
                                // cleared.
                                JSONObject versionObj = null;
                                if (!itemObj.isNull("version"))
                                {
                                    versionObj = itemObj.getJSONObject("version");
                                    if (versionObj != null)
                                    {
                                        collectionItem.setName(versionObj.getString("name"));
                                        collectionItem.setLinkedName(versionObj.getString("linkedname"));
                                        collectionItem.setVersionName(versionObj.getString("versionname"));
                                        collectionItem.setVersionId(versionObj.getInt("objectid"));
                                        Object yearObj = versionObj.get("yearpublished");
                                        if (yearObj != null) collectionItem.setYear(yearObj + "");
                                        collectionItem.setVersionImageUrl(collectionItem.getImageUrl());
                                        collectionItem.setVersionThumbUrl(collectionItem.getThumbUrl());
                                    }
                                }
                                else if (itemObj.isNull("versionid"))
                                {
                                    collectionItem.setVersionName("");
                                    collectionItem.setVersionId(null);
                                    collectionItem.setVersionImageUrl(null);
                                    collectionItem.setVersionThumbUrl(null);
                                }
                                // Kept as a string, as the rest of the class expects.
                                collectionItem.setBggId(itemObj.get("objectid") + "");
                                collectionItem.setCollectionId((long)itemObj.getInt("collid")); // Id of the collection record at BGG
                                // Status keys map to local names; note that "own" becomes "owned"
                                // and "want" becomes "wanted".
                                List<String> statuses = new ArrayList<>();
                                if (statusObj != null)
                                {
                                    if (statusObj.has("own") && statusObj.getBoolean("own")) statuses.add("owned");
                                    if (statusObj.has("wishlist") && statusObj.getBoolean("wishlist")) statuses.add("wishlist");
                                    if (statusObj.has("wanttoplay") && statusObj.getBoolean("wanttoplay")) statuses.add("wanttoplay");
                                    if (statusObj.has("want") && statusObj.getBoolean("want")) statuses.add("wanted");
                                    if (statusObj.has("fortrade") && statusObj.getBoolean("fortrade")) statuses.add("fortrade");
                                    if (statusObj.has("prevowned") && statusObj.getBoolean("prevowned")) statuses.add("prevowned");
                                    if (statusObj.has("preordered") && statusObj.getBoolean("preordered")) statuses.add("preordered");
                                    if (statusObj.has("wanttobuy") && statusObj.getBoolean("wanttobuy")) statuses.add("wanttobuy");
                                    // Read only when a status object exists.
                                    collectionItem.setWishlistPriority(itemObj.getInt("wishlistpriority"));
                                }
                                collectionItem.setCollectionStatuses(statuses);
                                gameCollection.add(collectionItem);
                            }
                        }
                        else
                        {
                            strResult[0] = "Status " + httpStatus;
                            cancel(true);
                            return null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        strResult[0] = "Error " + e.getMessage();
                        cancel(true);
                        return null;
                    }
                }
                return gameCollection;
            }

            // Runs on the main thread after doInBackground cancelled the task.
            @Override
            protected void onCancelled(List<BGGCollectionItem> gameNames)
            {
                // The first expired session retries through getCurrentCollectionForGameId with
                // doingRelogin true, which logs in again first. A second expired session, or an
                // invalid login, reports FailedLogin.
                if (sessionExpired && !doingRelogin)
                    getCurrentCollectionForGameId(bggGameId, includeAll, skippedCollection, collectionGameId, true, completionHandler);
                else if (bggLoginInvalid || sessionExpired)
                    completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.FailedLogin, null, "Please login again in the Settings.");
                else
                    completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.BGGDown, null, strResult[0]);
            }

            @Override
            protected void onPostExecute(List<BGGCollectionItem> gameNames)
            {
                completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, gameNames, null);
            }
        };
        // Runs on the shared thread pool with the game id and the numeric user id. A non-numeric
        // user id throws here, before the task starts.
        bggCollectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bggGameId, Integer.valueOf(bggUserId));
    }

        /**
         * Gets the game's records, first resolving the user id and cookies. When skippedCollection
         * is given and the game id equals collectionGameId, that list is returned at once without
         * a request. With doingRelogin a login runs first, and a failed login reports FailedLogin.
         */
        private void getCurrentCollectionForGameId(final Integer bggGameId, final boolean includeAll, final List<BGGCollectionItem> skippedCollection, final Integer collectionGameId,
                                                   final boolean doingRelogin, final GetCollectionResult completionHandler)
    {

        if (bggGameId.equals(collectionGameId) && skippedCollection != null)
        {
            completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, skippedCollection, null);
            return;
        }
        if (doingRelogin)
            AppUtils.getBggAuthorizer().doLogin(mActivity, true, new BGGAuthorizer.BGGLoginResultHandler()
            {
                @Override
                public void handleResult(String bggCookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                {
                    if (authorizationStatus == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn)
                        AppUtils.getBggAuthorizer().getLoggedInUserId(mActivity, new BGGAuthorizer.BGGLoginUserIdResultHandler()
                        {

                            @Override
                            public void handleResult(String userId, String totalCookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                            {
                                getCurrentCollectionAfterLogin(userId, totalCookies, bggGameId, includeAll, skippedCollection, collectionGameId, doingRelogin, completionHandler);
                            }
                        });
                    else
                        completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.FailedLogin, null, null);
                }
        });
        else
            AppUtils.getBggAuthorizer().getLoggedInUserId(mActivity, new BGGAuthorizer.BGGLoginUserIdResultHandler()
            {

                @Override
                public void handleResult(String userId, String cookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                {
                    getCurrentCollectionAfterLogin(userId, cookies, bggGameId, includeAll, skippedCollection, collectionGameId, doingRelogin, completionHandler);
                }
            });
    }

    /**
     * Labels how each fetched BGG record relates to the local copies of one game, in ordered
     * passes that each look only at pairs still unresolved. Copies are matched first by collection
     * id, then by version and status, then more loosely. Leftovers become new records, new copies
     * or deletions. Finally, matched pairs are compared by modification time against the game's
     * lastBggSync. With bothWays false, local-only copies give no diffs. Copies spread over
     * several local games are moved onto the first one.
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

        // BGG times are read as America/Chicago local times.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("America/Chicago"));

        // lastSync becomes the latest lastBggSync of all games with this id. Only copies of games
        // without a GameEntryUuidForCollectionSync link are compared.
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
            // Ends true whenever any local game has this id, so diffs below get the new-game flag
            // only when none does.
            newGame = true;
        }

        for (BGGCollectionItem item : collectionItems) {
            CollectionSyncDiff diff = new CollectionSyncDiff();
            diff.setCollectionItem(item);
            diffs.add(diff);
        }

        MainActivity mainActivity = AppUtils.getMainActivity();

        boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(mainActivity,"EnableRatings",false) || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(),"ratingsBeingEnabled",false);
        // All records, even those without status, are candidates only when ratings are on and the
        // only-with-status setting is off.
        boolean collectionSyncAll = ratingsEnabled && !AppUtils.getSharedPreferenceBool(mainActivity,"CollectionSyncOnlyAddGameswithStatus",false);

        List<GameCopy> copiesWithoutCollectionId = new ArrayList<>();
        List<CollectionSyncDiff> copiesWithoutBggCounterpart = new ArrayList<>();
        for (GameCopy copy : copies) {
            boolean matched = false;
            // A copy with a collection id is paired with the record of the same id; copies without
            // one wait for the later passes.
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
            // Its record is gone from BGG. If the copy changed locally since the last sync, it is
            // posted again, as a new record unless an empty one is found. Otherwise the deletion
            // is taken over, unless the copy was emptied in the app (VersionEmptiedInApp above 0),
            // which counts as no difference.
            if (copy.getModificationDateTime().after(lastSync)) {
                CollectionSyncDiff diff = new CollectionSyncDiff();
                diff.setGameCopy(copy);
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewGameCopy);
                copiesWithoutBggCounterpart.add(diff);
                continue;
            }
            // The flag may be stored as an Integer or a Boolean; true maps to 1.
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
            if (copy.isEmpty() && emptiedInApp != null && emptiedInApp > 0) {
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
            }
            copiesWithoutBggCounterpart.add(diff);
        }
        diffs.addAll(copiesWithoutBggCounterpart);

        // Scraped records without status and without a local copy are dropped when ratings are on
        // but only games with status are added.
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

        // For an unmatched record, a locally deleted copy with the same collection id decides
        // between re-adding the record and posting the deletion.
        for (CollectionSyncDiff diff : diffs) {
            if (diff.getCollectionItem() == null || diff.getGameCopy() != null || diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                continue;
            }
            List<DeletedObject> deletedObjects = dataLoader.getDeletedObjects("GameCopy", diff.getCollectionItem().getCollectionId());
            if (deletedObjects == null || deletedObjects.size() <= 0) {
                continue;
            }
            DeletedObject deletedObject = deletedObjects.get(0);
            diff.setDeletedObject(deletedObject);
            Date lastModified = utcModDateForCollectionItem(diff.getCollectionItem());
            if (lastModified == null) {
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                if (!newGame) {
                    diff.setNewGame(true);
                }
                continue;
            }
            try {
                Date bggLastModified = iso8601Format.parse(diff.getCollectionItem().getEarliestModifiedDateTime());
                // Traced with a record modified on day D, giving the window D 00:00:00 to D
                // 23:59:59. A deletion with source "BGG", or one made before D 00:00, means BGG
                // has the record again, so it is re-added. A deletion after D 23:59:59 is posted
                // as GameCopyDeleted. One inside the window stays Undetermined.
                if ("BGG".equals(deletedObject.getDeletionSource()) || deletedObject.getModificationDateTime().before(bggLastModified)) {
                    // The re-add only happens when ratings are on or the record has a status.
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
                // An unreadable BGG date re-adds the record.
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NewCollectionItem);
                if (!newGame) {
                    diff.setNewGame(true);
                }
            }

        }
        // Strict pairing: the same version (or matching names for temporary ids) and an identical
        // status.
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
        // Looser pairing: a version match now also needs either a version id on the record or the
        // same status. Failing that, the same status is enough when exactly one side carries
        // version information.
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
        // Non-empty local copies still without a collection id may fill an unpaired BGG record of
        // the same version; with ratings off, only records without status qualify. The copy takes
        // the record's id, and its data is posted as GameCopyNewer.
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
        // Last resort for copies: a copy with a version takes a record without one, and a copy
        // without a version takes the game's only record. Example: with ratings on, a version-less
        // copy and a game's single unpaired record pair up whatever their statuses. When the
        // record has a version, its basic and private details are copied into the copy first.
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
                if ((copyHasBggVersion && !collectionItemHasBggVersion) ||
                        (!copyHasBggVersion && singleCollectionItem)) {

                    copy.setBggCollectionId(diff.getCollectionItem().getCollectionId());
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
        // In two-way mode, every local copy still unpaired becomes an outgoing diff of its own.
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
            // Private details are filled from the record first, so the difference below compares
            // loaded values.
            if (diff.getGameCopy().hasUnloadedPrivateDetails()) {
                diff.getGameCopy().copyPrivateDetailsFromCollectionItem(diff.getCollectionItem(),true,false);
            }
            try {
                Date modDate = utcModDateForCollectionItem(diff.getCollectionItem());
                // Without a BGG date the pair stays Undetermined.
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
                // A copy whose InventoryDate is an empty string and not allowed to post, facing a
                // BGG inventory date, is forced onto the CollectionItemNewer path so the BGG date
                // is taken over.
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
                // API records with no difference drop to NoDifference at the end; scraped records
                // always go through the time comparison.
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
                diff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
            } catch (ParseException e) {
            }
        }
        // Copies of the other games are moved onto firstGame, and those games are linked to its
        // uuid; nothing is saved in this method.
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
     * Calls every handler waiting on bggId with the same result, iterating over a copy of the
     * list, then removes the entry so the next request for the game fetches again. Does nothing
     * when no update is registered for the id.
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
     * Scrapes the user's collection one part at a time: part k sets the k-th of the nine boolean
     * flags passed to the scraper, and 0 sets none. Results of all parts are merged, skipping
     * collection ids already seen, so a record found in several parts is kept once. After the last
     * part, completion receives the merged list. A scraper that is already running gives an error
     * right away.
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
                        // Part 0 gets a generic page message, while other parts name the part. A
                        // total of 0 means the page count is not known yet.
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
                                if (!foundIds.contains(collectionItem.getCollectionId())) {
                                    resultList.add(collectionItem);
                                    foundIds.add(collectionItem.getCollectionId());
                                }
                            }
                            // collectionPartIndex counts from 0, so the last part is at size - 1.
                            if (collectionPartIndex == collectionParts.size() - 1) {
                                resultHandler.completion(resultList);
                            } else {
                                importCollectionForUser(userName, collectionPartIndex + 1, collectionParts, collectionPartNames, includeExpansions,
                                        resultList, foundIds, resultHandler);
                            }
                        }
                    }
                });
        if (!started) {
            resultHandler.error("Collection scraper was already running. Try again later", null, null);
        }
    }

    public interface StartImportForEnablingRatingsResultHandler {
        void update(String message);

        void finished(boolean updateCollection, String message);
    }

    /**
     * Reads the whole collection through the thing XML reader, keeping records without status, and
     * hands the result to BGGCollectionSyncerRatingsImportHandler. Nothing is started while a
     * quick check runs. Once the read starts, ratingsEnablingStarted is set, so the timer and the
     * quick check do not start it again.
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

        boolean isLoading = reader.readCollectionForUser(authorizer.getLoggedInUser(), null, cookie,
                new BGGCollectionSyncerRatingsImportHandler(this, handler, reader, activity, false));
        if (isLoading) {
            AppUtils.setSharedPreferenceBool(activity, "ratingsEnablingStarted", true);
        }
    }

    /**
     * True when the lock is disabled or cloud sync does not apply. Otherwise it is true only while
     * the stored lock expiry lies in the future; a stored 0 means no lock.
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
     * Returns the later of two dates, ignoring null: (null, d) gives d, (d, null) gives d, and
     * equal dates give the first.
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

    /**
     * Loads the JSON of one BGG record in an AsyncTask. A null or 0 id is reported as Done with
     * null data, which postGameCopyIntoCollectionItem takes as a new record. A 404 on the singular
     * path switches to the plural one once, and 429 waits two seconds and retries. Any other
     * status from 300 up, or an exception, ends with GetFailed.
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
                        // Cleared for each attempt, so a retry does not append to the previous
                        // body.
                        resultData.setLength(0);
                        int status = AppUtils.loadJsonUrl(String.format(Locale.US, useFallbackUrl
                                ? "https://api.geekdo.com/api/collectionitems/%1$d"
                                : "https://api.geekdo.com/api/collectionitem/%1$d", params[0]), cookieString, resultData, true);

                        // A second 404 arrives with the fallback already on and ends in the status
                        // check below.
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

            @Override
            protected void onCancelled(JSONObject value) {
                completionHandler.completion(null, BGGPlaySyncer.BGGSyncStatus.GetFailed);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, collectionId);
    }

    /**
     * Opens the settings screen on the collection-sync section, with a flag asking it to sync
     * changes when loaded.
     */
    private void openCollectionSyncSettingsAndSync() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        Bundle values = new Bundle();
        values.putBoolean("argShowCollectionSync", true);
        values.putBoolean("syncChangesOnLoad", true);
        intent.putExtras(values);
        mActivity.startActivity(intent);
    }

    /**
     * Posts one copy to BGG. It gets the user id and cookies, loads the record's current JSON when
     * there is one, and merges the copy's values into it. It then sends a PUT for an existing
     * record, a DELETE for an existing record when there is no copy and ratings are on, or a POST
     * for a new record. Without any changed value nothing is sent and Done is reported.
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
                                boolean isUpdate = collectionItem != null && collectionItem.getCollectionId() != null && collectionItem.getCollectionId() > 0;
                                JSONObject objectToPost = null;
                                List<String> datesChanged = new ArrayList<>();

                                // Updating needs the current record; without it nothing is posted.
                                if (isUpdate && currentCollectionData == null) {
                                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "postGameCopyIntoCollectionItem: updating collection failed: could not load existing collection info.");
                                    handler.completion(BGGSyncStatus.GetFailed, null);
                                    return;
                                }

                                boolean deleteCollectionItemsIfNotInSync = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false) ||
                                        AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
                                try {
                                    objectToPost = currentCollectionData != null ? currentCollectionData : new JSONObject();

                                    boolean hasUpdate = updateJsonWithGameCopyAndCollectionItem(objectToPost, gameCopy, collectionItem, postAllAllowed, datesChanged, deleteCollectionItemsIfNotInSync);
                                    // A new record with ratings on is always posted, even when no
                                    // field differs.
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

                                // updateJsonWithGameCopyAndCollectionItem always adds the
                                // unchanged JSON as the first entry, before any early return.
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
                                                    if (gameCopy == null && deleteCollectionItemsIfNotInSync) {
                                                        status = AppUtils.deleteJsonDataAtUrl(String.format(Locale.US,
                                                                useFallbackUrl ? "https://api.geekdo.com/api/collectionitems/%1$d" : "https://api.geekdo.com/api/collectionitem/%1$d", collectionItem.getCollectionId()), cookieString, true);
                                                    } else {
                                                        status = AppUtils.putJsonDataToUrl(String.format(Locale.US,
                                                                useFallbackUrl ? "https://api.geekdo.com/api/collectionitems/%1$d" : "https://api.geekdo.com/api/collectionitem/%1$d", collectionItem.getCollectionId()), cookieString, params[0].toString(), resultData, true);
                                                    }
                                                } else {
                                                    if (useFallbackUrl) {
                                                        Log.d(getClass().getName(), "Using fallback url for AddCollection");
                                                    }

                                                    status = AppUtils.postJsonDataToUrl(useFallbackUrl ? "https://api.geekdo.com/api/collectionitems" : "https://api.geekdo.com/api/collectionitem", cookieString, params[0].toString(), resultData, null, true);
                                                }

                                                // A 404 switches to the plural path and loops again;
                                                // a 429 waits two seconds and loops.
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
                                                    // For other errors the response body goes to
                                                    // onCancelled, which looks for "Invalid item" in it.
                                                    return resultData.toString();
                                                } else {
                                                    retry = false;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                cancel(true);
                                                // A null value ends as PostFailed.
                                                return null;
                                            }
                                        } while (retry);

                                        return resultData.toString();
                                    }

                                    @Override
                                    protected void onCancelled(String value) {
                                        // onCancelled receives whatever doInBackground returned
                                        // after cancel.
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
                                        // A success response whose body mentions "error" still
                                        // counts as an invalid item.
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
     * Writes value only when it differs from the stored one, and reports whether it wrote; a
     * missing or null key counts as false. Example: value false with no key writes nothing and
     * returns false, while value true over false writes true and returns true. A null dict returns
     * false.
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
     * Works the same for any value, compared with equals after an empty string is turned into
     * null. Writing null removes the key, as org.json's put does for null. Types matter: a stored
     * number 12.5 and the string "12.50" differ, so the string is written.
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
     * Copies statuses, the wishlist status, the collection id and BGG details into the copy and
     * stamps its modification time with now; "wanted" maps to want-in-trade.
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

    /**
     * Resolves Undetermined diffs by running a dry-run update for each affected game, one game per
     * step through recursion. The first call, with a null processed list, splits the changes into
     * those already decided and those to resolve. A false from update stops: the current and
     * remaining changes are returned together with the processed ones, with success false. A
     * failed update returns only the processed changes.
     */
    void resolveUnknownDiffs(final List<CollectionSyncChange> changes, final List<CollectionSyncChange> changesProcessedFin, final ResolveDiffsResultHandler handler) {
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
            // Removes from the list it was handed; on the first call that is a new list, so the
            // caller's list is not changed.
            final CollectionSyncChange change = changes.remove(0);
            for (CollectionSyncDiff diff : change.getDiffs()) {
                if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.Undetermined) {
                    if (!handler.update(String.format(mActivity.getString(R.string.sync_status_loading_more_details_for_n_items), changes.size()))) {
                        // cancelled
                        changes.add(change);
                        changes.addAll(changesProcessedFin);
                        handler.completion(false, "Cancelled by user or details are loaded.", changes);
                        return;
                    }
                    Log.d(this.getClass().getName(), "resolveUnknownDiffs: resolving unknown diff for gameId " + change.getBggGameId());
                    // Dry run, auto run, not limited to incoming updates, cloud not yet checked.
                    doUpdateCollectionForGameId(change.getBggGameId(), true, true, false, false, new UpdateCollectionForBggIdHandler() {
                        @Override
                        public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> resultingDiffs,
                                               int addedToCollection, int updatedInCollection, int removedFromPlaylist,
                                               int postedChanges, int postErrors, List<BGGCollectionItem> collectionItems, boolean isSingleUpdate) {

                            if (status != BGGPlaySyncer.BGGSyncStatus.Done) {
                                handler.completion(false, message, changesProcessedFin);
                            } else {
                                change.setDiffs(resultingDiffs);
                                changesProcessedFin.add(change);
                                resolveUnknownDiffs(changes, changesProcessedFin, handler);
                            }
                        }
                    });
                    // The callback continues with the remaining changes.
                    return;
                }
            }
            changesProcessedFin.add(change);
        }
        handler.completion(true, null, changesProcessedFin);
    }

    /**
     * Brings a copy's version name and images in line with its BGG record when both have the same
     * version, or both have none; images are replaced whenever they differ, including by a null
     * record image. For records with a custom image that are linked by collection id, a missing
     * version id or name is filled from the record.
     */
    private void setImageAndCustomInfo(CollectionSyncDiff diff) {
        // Update image if necessary
        if (diff.getGameCopy() != null && diff.getCollectionItem() != null
                && ((diff.getGameCopy().getBggVersionId() != null && diff.getGameCopy().getBggVersionId().equals(diff.getCollectionItem().getVersionId())) ||
                (diff.getGameCopy().getBggVersionId() == null && diff.getCollectionItem().getVersionId() == null))) {

            if (diff.getGameCopy().getBggVersionId() != null && diff.getGameCopy().getBggVersionId() > 0
                    && diff.getCollectionItem().getVersionId() != null && diff.getCollectionItem().getVersionId() > 0
                    && (diff.getGameCopy().getVersionName() == null || !diff.getGameCopy().getVersionName().equals(diff.getCollectionItem().getVersionName()))) {
                Log.d(getClass().getName(), "doSyncDiffs: updating versionName from " + diff.getGameCopy().getVersionName() + " to " + diff.getCollectionItem().getVersionName() + " for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setVersionName(diff.getCollectionItem().getVersionName());
            }

            if (AppUtils.isEmpty(diff.getGameCopy().getImageUrl()) || !diff.getGameCopy().getImageUrl().equals(diff.getCollectionItem().getImageUrl())) {
                Log.d(getClass().getName(), "doSyncDiffs: updating imageUrl for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setImageUrl(diff.getCollectionItem().getImageUrl());
            }
            if (AppUtils.isEmpty(diff.getGameCopy().getThumbUrl()) || !diff.getGameCopy().getThumbUrl().equals(diff.getCollectionItem().getThumbUrl())) {
                Log.d(getClass().getName(), "doSyncDiffs: updating thumbUrl for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setThumbUrl(diff.getCollectionItem().getThumbUrl());
            }
        }

        // For items with a custom image, fill in missing version info on the matching copy.
        if (diff.getCollectionItem() != null && diff.getCollectionItem().getCustomImageId() != null
                && diff.getGameCopy() != null && diff.getGameCopy().getBggCollectionId() != null && diff.getGameCopy().getBggCollectionId().equals(diff.getCollectionItem().getCollectionId())) {
            if (diff.getGameCopy().getBggVersionId() == null || diff.getGameCopy().getBggVersionId() == 0) {
                Log.d(getClass().getName(), "doSyncDiffs: updated versionId for gameCopy with custom image");
                diff.getGameCopy().setBggVersionId(diff.getCollectionItem().getVersionId());
            }
            if (AppUtils.isEmpty(diff.getGameCopy().getVersionName())) {
                Log.d(getClass().getName(), "doSyncDiffs: updated versionName for gameCopy with custom image");
                diff.getGameCopy().setVersionName(diff.getCollectionItem().getVersionName());
            }
        }
    }

    /**
     * Callers pass null when their work ends.
     */
    void setStatus(String status) {
        AppUtils.setSyncStatus(status, AppUtils.StatusProcess.CollectionSync);
    }

    /**
     * Fills a game from a BGG record: the name without version suffix for both names, the BGG id,
     * the thumbnail, and fixed scoring flags, which also replace the values of an existing game
     * adopted by name. The year comes only from non-scraped records; player counts, times, age and
     * image come only from records with thing XML data.
     */
    private void updateGameWithCollectionItem(Game g, BGGCollectionItem item) {
        String name = item.getNameWithoutVersionIdentifier();
        g.setBggName(name);
        g.setName(name);
        g.setBggId(Integer.valueOf(item.getBggId()));
        g.setThumbnailUrl(item.getThumbUrl());
        g.setHighestScoreWins(true);
        g.setCooperative(false);
        g.setNoPoints(false);
        g.setModificationDateTime(new Date());

        // The year is only taken from items that were not scraped:
        if (!item.isScrapedCollectionItem()) {
            g.setBggYear(item.getYear() == null ? null : Integer.valueOf(item.getYear()));
        }

        // further information from the thing endpoint, if present:
        if (item.isHasXmlThingProperties()) {
            g.setImageUrl(item.getImageUrl());
            g.setMinPlayerCount(item.getMinPlayers());
            g.setMaxPlayerCount(item.getMaxPlayers());
            g.setMinPlayTime(item.getMinPlayTime());
            g.setMaxPlayTime(item.getMaxPlayTime());
            g.setMinAge(item.getMinAge());
        }
    }

    /**
     * Merges a copy's values into the BGG record JSON for posting and returns whether any value
     * changed. The JSON as it stood is added to posts first. With no copy and
     * onlyUpdateForGameCopy set, it returns true at once, which the caller uses for deleting.
     * Otherwise statuses and the version id are always written, other fields only when updateAll
     * is set or they are listed in FieldsAllowedToPost; with no copy, the fields are cleared.
     * existingItem is also refreshed from the current JSON.
     */
    private boolean updateJsonWithGameCopyAndCollectionItem(JSONObject json, GameCopy existingCopy, BGGCollectionItem existingItem, boolean updateAll, List<String> posts, boolean onlyUpdateForGameCopy) throws JSONException
    {
        JSONObject item = json.has("item") ? json.getJSONObject("item") : new JSONObject();

        JSONObject status = !item.has("status") ? new JSONObject() : item.getJSONObject("status");
        JSONObject version = !item.has("version") || item.isNull("version") ? new JSONObject() : item.getJSONObject("version");
        JSONObject textfield = !item.has("textfield") ? new JSONObject() : item.getJSONObject("textfield");

        // The "user" object is removed before the snapshot, so neither the logged JSON nor the
        // request carries it.
        item.remove("user");
        json.put("item", item);
        item.put("status", status);
        item.put("textfield", textfield);

        // The json as it is before any changes is always added to the posts first.
        posts.add(json.toString());
        if (existingCopy == null && onlyUpdateForGameCopy) {
            return true;
        }

        // default always sent:
        if (existingItem != null && existingItem.getCollectionId() != null) {
            // collid is set only for existing records; a new record has none.
            item.put("collid", existingItem.getCollectionId());
        }
        item.put("objecttype", "thing");
        // Without a record the game's BGG id is used, as a string.
        item.put("objectid", existingItem == null ? (existingCopy.getGame().getBggId()+"") : existingItem.getBggId());

        // Without a copy an empty status is used, so every status ends up false.
        CollectionStatus cs = existingCopy == null ? new CollectionStatus() : existingCopy.getCollectionStatus();

        // Refreshes the in-memory record from the JSON just loaded, so the log entry's old values
        // match what BGG held before the post.
        if (existingItem != null) {
            if (!item.isNull("linkedname")) {
                existingItem.setLinkedName(item.getString("linkedname"));
            }
            if (existingItem.getLinkedName() == null) {
                existingItem.setLinkedName(item.getString("objectname"));
            }
            if (!version.isNull("versionname")) {
                existingItem.setVersionName(version.getString("versionname"));
            }
            List<String> collectionStatuses = new ArrayList<String>();
            if (status != null) {
                if (status.has("own") && status.getBoolean("own")) {
                    collectionStatuses.add("owned");
                }
                if (status.has("wishlist") && status.getBoolean("wishlist")) {
                    collectionStatuses.add("wishlist");
                }
                if (status.has("wanttoplay") && status.getBoolean("wanttoplay")) {
                    collectionStatuses.add("wanttoplay");
                }
                if (status.has("want") && status.getBoolean("want")) {
                    collectionStatuses.add("wanted");
                }
                if (status.has("fortrade") && status.getBoolean("fortrade")) {
                    collectionStatuses.add("fortrade");
                }
                if (status.has("prevowned") && status.getBoolean("prevowned")) {
                    collectionStatuses.add("prevowned");
                }
                if (status.has("preordered") && status.getBoolean("preordered")) {
                    collectionStatuses.add("preordered");
                }
                if (status.has("wanttobuy") && status.getBoolean("wanttobuy")) {
                    collectionStatuses.add("wanttobuy");
                }
                existingItem.setWishlistPriority(item.getInt("wishlistpriority"));
            }
            existingItem.setCollectionStatuses(collectionStatuses);
        }

        boolean dif = putBoolIntoDictWithKey(cs.hasStatusOwned(), status, "own");
        if (putBoolIntoDictWithKey(cs.hasStatusPreviouslyOwned(), status, "prevowned")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusForTrade(), status, "fortrade")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantToPlay(), status, "wanttoplay")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantToBuy(), status, "wanttobuy")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusPreordered(), status, "preordered")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWishlist(), status, "wishlist")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantInTrade(), status, "want")) { dif = true; }

        // The priority is written only when positive; 0 or null leaves the JSON value as it is.
        if (cs.getWishlistStatus() != null && cs.getWishlistStatus() > 0) {
            if (putObjectIntoDictWithKey(cs.getWishlistStatus(), item, "wishlistpriority")) { dif = true; }
        }

        // The copy's values come from its metadata map, and each is written only when it differs
        // from the loaded JSON.
        if (existingCopy != null) {
            // unless updateAll is set, only the fields listed in the meta data are posted:
            List<String> allowedUpdateFieldsFromMetaData = (List<String>) AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", existingCopy.getMetaData());
            if (allowedUpdateFieldsFromMetaData == null) {
                allowedUpdateFieldsFromMetaData = new ArrayList<String>();
            }

            // Not gated by FieldsAllowedToPost.
            if (putObjectIntoDictWithKey(existingCopy.getBggVersionId(), item, "versionid")) { dif = true; }

            // A plain "0" is posted as "0.00"; any other string, or no PricePaid at all, is passed
            // on unchanged.
            String origPricePaid = (String) AppUtils.valueForKeyInMetaData("PricePaid", existingCopy.getMetaData());
            if ("0".equals(origPricePaid)) {
                origPricePaid = "0.00";
            }

            String pricePaidCurrency = (String) AppUtils.valueForKeyInMetaData("PricePaidCurrency", existingCopy.getMetaData());
            String publicComment = (String) AppUtils.valueForKeyInMetaData("PublicComment", existingCopy.getMetaData());
            String privateComment = (String) AppUtils.valueForKeyInMetaData("PrivateComment", existingCopy.getMetaData());
            String wishlistComment = (String) AppUtils.valueForKeyInMetaData("WishlistComment", existingCopy.getMetaData());

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PricePaid")) {
                if (putObjectIntoDictWithKey(origPricePaid, item, "pricepaid")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PricePaidCurrency")) {
                // BGG expects YEN instead of JPY
                if (putObjectIntoDictWithKey(pricePaidCurrency != null && pricePaidCurrency.equals("JPY") ? "YEN" : pricePaidCurrency, item, "pp_currency")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PublicComment")) {
                // When the text-field entry is missing, optJSONObject gives null and nothing is
                // written.
                if (putObjectIntoDictWithKey(publicComment, textfield.optJSONObject("comment"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PrivateComment")) {
                // The private comment is written in both places the fetched JSON carries it.
                if (putObjectIntoDictWithKey(privateComment, item, "privatecomment")) { dif = true; }
                if (putObjectIntoDictWithKey(privateComment, textfield.optJSONObject("privatecomment"), "value")) { dif = true; }
            }

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("WishlistComment")) {
                if (putObjectIntoDictWithKey(wishlistComment, textfield.optJSONObject("wishlistcomment"), "value")) { dif = true; }
            }

            String currentValue = (String) AppUtils.valueForKeyInMetaData("CurrentPrice", existingCopy.getMetaData());
            String currentPriceCurrency = (String) AppUtils.valueForKeyInMetaData("CurrentPriceCurrency", existingCopy.getMetaData());
            String haveParts = (String) AppUtils.valueForKeyInMetaData("HaveParts", existingCopy.getMetaData());
            String wantParts = (String) AppUtils.valueForKeyInMetaData("WantParts", existingCopy.getMetaData());
            String barcode = (String) AppUtils.valueForKeyInMetaData("Barcode", existingCopy.getMetaData());
            // Quantity may be stored as an Integer or a string; a non-numeric string throws, which
            // the caller turns into PostFailed.
            Object q = AppUtils.valueForKeyInMetaData("Quantity", existingCopy.getMetaData());
            Integer quantity = null;
            if (q instanceof Integer) {
                quantity = (Integer) q;
            } else if (q instanceof String && !AppUtils.isEmpty((String) q)) {
                quantity = Integer.parseInt((String) q);
            }
            String acquiredFrom = (String) AppUtils.valueForKeyInMetaData("AcquiredFrom", existingCopy.getMetaData());
            String acquisitionDate = (String) AppUtils.valueForKeyInMetaData("AcquisitionDate", existingCopy.getMetaData());
            String inventoryDate = (String) AppUtils.valueForKeyInMetaData("InventoryDate", existingCopy.getMetaData());
            String inventoryLocation = (String) AppUtils.valueForKeyInMetaData("InventoryLocation", existingCopy.getMetaData());
            String ratingString = (String) AppUtils.valueForKeyInMetaData("Rating", existingCopy.getMetaData());
            String tradeCondition = (String) AppUtils.valueForKeyInMetaData("TradeCondition",  existingCopy.getMetaData());

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("CurrentPrice")) {
                if (putObjectIntoDictWithKey(currentValue, item, "currvalue")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("CurrentPriceCurrency")) {
                // JPY is posted back as YEN, as for the price paid.
                if (putObjectIntoDictWithKey(currentPriceCurrency != null && currentPriceCurrency.equals("JPY") ? "YEN" : currentPriceCurrency, item, "cv_currency")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("HaveParts")) {
                if (putObjectIntoDictWithKey(haveParts, textfield.optJSONObject("haspartslist"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("WantParts")) {
                if (putObjectIntoDictWithKey(wantParts, textfield.optJSONObject("wantpartslist"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Barcode")) {
                if (putObjectIntoDictWithKey(barcode, item, "barcode")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Quantity")) {
                if (putObjectIntoDictWithKey(quantity, item, "quantity")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("AcquiredFrom")) {
                if (putObjectIntoDictWithKey(acquiredFrom, item, "acquiredfrom")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("AcquisitionDate")) {
                if (putObjectIntoDictWithKey(acquisitionDate, item, "acquisitiondate")) {
                    dif = true;
                }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("InventoryDate")) {
                if (putObjectIntoDictWithKey(inventoryDate, item, "invdate")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("InventoryLocation")) {
                if (putObjectIntoDictWithKey(inventoryLocation, item, "invlocation")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Rating")) {
                if (putObjectIntoDictWithKey(ratingString, item, "rating")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("TradeCondition")) {
                if (putObjectIntoDictWithKey(tradeCondition, textfield.optJSONObject("conditiontext"), "value")) { dif = true; }
            }

        } else {
            // no game copy: clear the fields; the rating only when ratings are (being) enabled
            boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)
                    || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
            // Barcode, quantity, current value, its currency and the version id are left as they
            // are.
            if (putObjectIntoDictWithKey(null, item, "pricepaid")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "pp_currency")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("comment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "privatecomment")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("privatecomment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("wishlistcomment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "haspartslist")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "wantpartslist")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "acquiredfrom")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "acquisitiondate")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "invdate")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "invlocation")) { dif = true; }
            // The rating is cleared only when ratings are on.
            if (ratingsEnabled && putObjectIntoDictWithKey(null, item, "rating")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "conditiontext")) { dif = true; }

        }

        return dif;
    }

    /**
     * Example: copy -1 "Deluxe" and record 7 "Deluxe" match; copy -1 and record 0 do not, and
     * neither do different names.
     */
    private boolean versionNameEqualForTempVersionId(BGGCollectionItem item, GameCopy gameCopy) {
        // A version id of -1 is temporary; such a version matches a set version on equal version names.
        return ((gameCopy.getBggVersionId() != null && gameCopy.getBggVersionId() == -1 && item.getVersionId() != null && item.getVersionId() != 0)
                || (item.getVersionId() != null && item.getVersionId() == -1 && gameCopy.getBggVersionId() != null && gameCopy.getBggVersionId() != 0))
                && gameCopy.getVersionName() != null && item.getVersionName() != null && gameCopy.getVersionName().equals(item.getVersionName());
    }

    /**
     * Example: two missing ids give 0 = 0 and true, while two -1 ids give false, since temporary
     * ids never match here.
     */
    private boolean versionsEqual(BGGCollectionItem item, GameCopy gameCopy) {
        // missing version ids count as 0
        int itemVersionId = item.getVersionId() == null ? 0 : item.getVersionId();
        int copyVersionId = gameCopy.getBggVersionId() == null ? 0 : gameCopy.getBggVersionId();
        return itemVersionId == copyVersionId && copyVersionId >= 0;
    }

    public boolean areChangesEnriched() {
        return enrichChangesDone;
    }

	/**
	 * update returns false to cancel, and importCollection then calls cancelled.
	 */
	public interface ImportCollectionReturnHandler
	{
		public boolean update(String status);

		public void expectedChanges(List<CollectionSyncChange> changes);

		public void cancelled();

		public void error(String title, String message1, String message2);
	}
	
	/**
	 * Sends local changes to BGG when automatic syncing is on. It collects the BGG ids of games
	 * whose copies changed since their last sync, skipping games linked to another entry, plus
	 * games deleted since LastLocalCheckForDeletions, and runs a full update for them. Both check
	 * times are stamped with now when nothing was found or the update finished Done. While ratings
	 * are being enabled, it only starts that import, once. It runs on the timer thread as well as
	 * after login.
	 */
	public void checkAndProcessLocalChanges()
	{
		if (!shouldSyncChangesAutomatically()) 
			return;
		
		boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
		
		if (ratingsBeingEnabled)
		{
			boolean ratingsEnablingStarted = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false);
			
			if (!ratingsEnablingStarted)
			{
				startImportForEnablingRatings(false, null);
				return;
			}
		
		}
		else if (!pauseCheckLocalChanges)
		{
			List<Integer> changedOrDeletedIds = new ArrayList<Integer>();
			
			DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
			
			List<Game> _games = dataLoader.getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSinceSync();
			
			StringBuilder changedObjectNames = new StringBuilder();
			for (Game game : _games)
			{
				// Linked entries are synced through the game they point to.
				if (((String) game.getMeta("GameEntryUuidForCollectionSync") == null))
				{
					if ((game.getBggId() != null) && (game.getBggId() > 0))
					{
						changedOrDeletedIds.add(game.getBggId());
						
						if (changedObjectNames.length() > 0)
							changedObjectNames.append(", ");
						changedObjectNames.append(game.getName());
					}
				}
			}
			
			long lastCheckTime = AppUtils.getSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", 0);
			
			// 0 means never checked, in which case all deleted synced games are taken.
			Date lastChangeCheck = (lastCheckTime == 0) ? null : new Date(lastCheckTime);

			List<DeletedObject> deletedObjects = null;
			if (lastChangeCheck == null)
			{
				deletedObjects = dataLoader.getDeletedSyncedObjects("Game");
			}
			else
			{
				deletedObjects = dataLoader.getDeletedSyncedObjectsSince("Game", lastChangeCheck);
			}
			
			StringBuilder deletedObjectIds = new StringBuilder();
			for (DeletedObject deletedObject : deletedObjects)
			{
				// Deleted games without a BGG id are skipped.
				if (deletedObject.getExternalId() == null)
					continue;
				
				changedOrDeletedIds.add(deletedObject.getExternalId().intValue());

				if (deletedObjectIds.length() > 0)
					deletedObjectIds.append(", ");
				deletedObjectIds.append(deletedObject.getExternalId().toString());
			}
			
			Log.d(getClass().getName(), "CheckAndProcessLocalChanges found " + changedOrDeletedIds.size() + " games that have updated game copies since last bggSync");
			
			if (changedOrDeletedIds.size() > 0)
			{
				Log.d(getClass().getName(), "checkAndProcessLocalChanges: " + changedOrDeletedIds.size() + " changes found, processing.");

				// A set drops a game that is both changed and deleted; the update is not a dry
				// run, is an auto run, and covers all diffs.
				updateCollectionForGameIds(new HashSet<Integer>(changedOrDeletedIds), false, true, false, 
						new ProgressHandler()
				{
					@Override
					public void progress(int numberLeft)
					{
						Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: " + numberLeft + " remaining");
					}
				},
				new UpdateCollectionForBggIdHandler()
				{
					@Override
					public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int countImported, int countUpdated, int countDeleted, int countSkipped, 
							int countErrors, List<BGGCollectionItem> addedItems, boolean someUserInteractionRequired)
					{
						// The times are not stamped on failure, so the same changes are found
						// again on the next run.
						if (status != BGGPlaySyncer.BGGSyncStatus.Done)
						{
							Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: could not update collection because: " + message);
							return;
						}
						
						Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: changes processed.");

						long newTimeStamp = (new Date()).getTime();
						
						AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", newTimeStamp);
						AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", newTimeStamp);
						
						AppUtils.getMainActivity().notifyObservers(changedOrDeletedIds);
						
						// These are the added games, added copies and updated copies counts.
						if ((countImported + countUpdated + countDeleted) > 0)
						{
							final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);
							
							if (cloudSyncer.shouldDoSync())
							{
								cloudSyncer.syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler()
								{
									@Override
									public void syncCompleted(int gamesSynced)
									{
										// Deleted objects are synced after the games.
										cloudSyncer.syncDeletedObjectsWithCloud(null);
									}
								});
							}
						}
						
					}
				});
				
				return;
			}
			
			long newTimeStamp = (new Date()).getTime();
			
			AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", newTimeStamp);
			AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", newTimeStamp);
		}
		
	}
	
	/**
	 * Starts a quick check unless one is running, the startup check is pending or checking is off.
	 * After found changes it waits 15 minutes from the last scan, otherwise 5. Example: with
	 * changes found and a scan 10 minutes ago it returns; with no changes and a scan 3 minutes ago
	 * it returns; at 6 minutes it scans; with no stored scan it always scans.
	 */
	public void checkChangesOnBggIfApplicable()
	{
		if (waitForFirstBGGCheck || !shouldCheckForChanges() || isCheckingBGG)
			return;
		
		boolean changesFound = quickScanFoundChanges();
		final Date lastQuickScan = lastQuickScan();
		Date dateNow = new Date();
		
		if (changesFound && (lastQuickScan != null)
		&& (lastQuickScan.getTime() + (15 * 60 * 1000) > dateNow.getTime()))
		{
			Log.d(getClass().getName(), "checkChangesOnBggIfApplicable: changes were already found, scan again interval not reached.");
			return;
		}
		
		// Only scan again once the last quick scan is more than 5 minutes old
		if ((lastQuickScan != null) && (lastQuickScan.getTime() + (5 * 60 * 1000) >= dateNow.getTime()))
			return;

		Log.d(getClass().getName(), "checkChangesOnBggIfApplicable: last quick scan was long enough ago.");
			
		quickCheckAndProcessBggChanges(null, null);
	}
	
	/**
	 * savedChanges and savedXmlDataProcessed keep their values.
	 */
	public void clearSavedData()
	{
		savedDiffs = null;
		savedReader = null;
		savedFirstRun = false;
		savedHandler = null;
	}
	
	/**
	 * Overlays thing XML data on a collection item and marks it as a non-scraped item with thing
	 * properties, so updateGameWithCollectionItem takes over the year, player counts, times and
	 * age. A rating of "N/A" becomes null, a non-empty quantity is parsed as an integer, and only
	 * the first version is used. With a custom image, the version images come from the thing
	 * image.
	 */
	public void copyThingDataIntoCollectionItem(BGGThing thing, BGGCollectionItem item)
	{
		if (item.getName() == null)
			item.setName(thing.getName());
		
		item.setScrapedCollectionItem(false);
		item.setHasXmlThingProperties(true);
		item.setImageUrl(thing.getImage());
		item.setThumbUrl(thing.getThumbnail());
		item.setYear(thing.getYearPublished());
		
		item.setMinPlayers(thing.getMinPlayers());
		item.setMaxPlayers(thing.getMaxPlayers());
		item.setMinPlayTime(thing.getMinPlayTime());
		item.setMaxPlayTime(thing.getMaxPlayTime());
		item.setMinAge(thing.getMinAge());
		
		item.setPrivateComment(thing.getPrivateComment());
		item.setWishlistComment(thing.getWishlistComment());
		item.setComment(thing.getComment());
		
		item.setPricePaid(thing.getPricePaid());
		item.setPricePaidCurrency(thing.getPricePaidCurrency());
		item.setCurrentPrice(thing.getCurrentPrice());
		item.setCurrentPriceCurrency(thing.getCurrentPriceCurrency());
		
		item.setHasPartsList(thing.getHasPartsList());
		item.setWantPartsList(thing.getWantPartsList());
		
		item.setTradeCondition(thing.getTradeCondition());
		item.setBarcode(thing.getBarcode());
		
		item.setRating(thing.getRating());
		if ((item.getRating() != null) && (item.getRating().equals("N/A")))
			item.setRating(null);

		Integer quantity = null;
		if (!AppUtils.isEmpty(thing.getQuantity()))
			quantity = Integer.valueOf(thing.getQuantity());
		item.setQuantity(quantity);
		
		item.setAcquisitionDate(thing.getAcquisitionDate());
		item.setAcquiredFrom(thing.getAcquiredFrom());
		item.setInventoryLocation(thing.getInventoryLocation());
		
		if ((thing.getVersions() != null) && (thing.getVersions().size() > 0))
		{
			BGGThingVersion firstVersion = thing.getVersions().get(0);
			
			item.setVersionId(firstVersion.getVersionId());
			item.setVersionName(firstVersion.getName());
			item.setVersionYear(firstVersion.getYearPublished());
			item.setVersionImageUrl(firstVersion.getImage());
			item.setVersionThumbUrl(firstVersion.getThumbnail());

			String publishers = (firstVersion.getPublishers() == null) ? null : TextUtils.join(", ", firstVersion.getPublishers());
			item.setPublishers(publishers);

			String languages = (firstVersion.getLanguages() == null) ? null : TextUtils.join(", ", firstVersion.getLanguages());
			item.setLanguages(languages);
		}
	
		item.setCustomImageId(thing.getCustomImageId());
		
		if (thing.getCustomImageId() != null)
		{
			item.setVersionImageUrl(thing.getImage());
			item.setVersionThumbUrl(thing.getThumbnail());
		}
	}
	
	/**
	 * Turns all three settings off and stops the local-change timer through settingsChanged.
	 */
	public void disableSync()
	{
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", false);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncSyncChangesAutomatically", false);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", false);
		
		settingsChanged();
	}
	
	/**
	 * Turns all three settings on, and settingsChanged starts the timer if a user is logged in.
	 */
	public void enableSync()
	{
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", true);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncSyncChangesAutomatically", true);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", true);
		
		settingsChanged();
	}
	
	/**
	 * Rebuilds each change's diffs, two-way, after overlaying thing XML data, matched by
	 * collection id, on its scraped records. For a change without changes, the game's lastBggSync
	 * moves to its newest copy date, and the game is saved only when that date differs. The game
	 * lookup runs as a test, so its own metadata edits are not saved by it.
	 */
	public void enrichChanges(List<CollectionSyncChange> changes, Map<Long, BGGThing> collectionMap)
	{
		enrichChangesDone = true;
		
		Log.d(getClass().getName(), "importCollection: updating changes with data from bggThingXMLReader");
		
		for (CollectionSyncChange change : changes)
		{
			List<BGGCollectionItem> changeCollectionItems = collectionItemsFromScrapedCollectionItems(change.getBggCollectionItems());
			
			for (BGGCollectionItem eachCollectionItem : changeCollectionItems)
			{
				// Records without thing data keep the scraped day window.
				BGGThing bggThing = collectionMap.get(eachCollectionItem.getCollectionId());
				if (bggThing != null)
				{
					eachCollectionItem.setLastModifiedDateTime(bggThing.getLastModified());
					eachCollectionItem.setEarliestModifiedDateTime(bggThing.getLastModified());
					copyThingDataIntoCollectionItem(bggThing, eachCollectionItem);
				}
			}
			
			List<CollectionSyncDiff> diffs = getDiffsForGameWithCollectionItems(changeCollectionItems, change.getBggGameId(), true);
			change.setDiffs(diffs);
			
			if (!change.containsChanges())
			{
				// No changes: mark the game as synced up to its most recently modified copy
				Game game = gameForCollectionSyncWithBggId(change.getBggGameId(), diffs, true);
				if (game != null)
				{
					Date maxModDate = null;
					for (GameCopy eachCopy : game.getCopies())
					{
						// Keeps the latest copy date; a game without copies gives null, and
						// nothing is saved.
						if ((maxModDate != null) && !eachCopy.getModificationDateTime().after(maxModDate))
							continue;
						
						maxModDate = eachCopy.getModificationDateTime();
					}
					
					if ((maxModDate != null) && !maxModDate.equals(game.getLastBggSync()))
					{
						game.setLastBggSync(maxModDate);
						
						game.saveToDatabase(mActivity);
					}
				}
			}
		}
	}
	
	/**
	 * For every diff with a record, except CollectionItemDeleted, overlays thing data from
	 * collectionMap and recomputes the difference, treating the copy as the newer side for
	 * outgoing statuses. A difference of None turns the diff into NoDifference. A null map changes
	 * nothing.
	 */
	public void enrichDiffsWithCollectionMap(List<CollectionSyncDiff> diffs, Map<Long, BGGThing> collectionMap)
	{
		for (CollectionSyncDiff eachDiff : diffs)
		{
			if ((eachDiff.getCollectionItem() != null)
			&& (eachDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted)
			&& (collectionMap != null))
			{
				BGGThing bggThing = collectionMap.get(eachDiff.getCollectionItem().getCollectionId());
				BGGCollectionItem collectionItem = eachDiff.getCollectionItem();
				
				if (bggThing != null)
				{
					collectionItem.setLastModifiedDateTime(bggThing.getLastModified());
					collectionItem.setEarliestModifiedDateTime(bggThing.getLastModified());
					copyThingDataIntoCollectionItem(bggThing, collectionItem);
					
					eachDiff.setDifference(eachDiff.gameCopyAndCollectionItemDifference(
							(eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer)
							|| (eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy)
							|| (eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted)));
					
					if (eachDiff.getDifference() == CollectionSyncDiff.Difference.None)
						eachDiff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
				}
			}
		}
	}
	
	/**
	 * The getters and setters below expose the saved import state unchanged.
	 */
	public List<CollectionSyncChange> getSavedChanges()
	{
		return savedChanges;
	}
	
	public List<CollectionSyncDiff> getSavedDiffs()
	{
		return savedDiffs;
	}

	public boolean getSavedFirstRun()
	{
		return savedFirstRun;
	}
	
	public SettingsBggCollectionSyncFragment.CollectionImportResultHandler getSavedHandler()
	{
		return savedHandler;
	}

	public BGGThingXmlReader getSavedReader()
	{
		return savedReader;
	}
	
	/**
	 * Returns the game's BGG records that have no status. It answers Done with null when sync is
	 * off or ratings are on or being enabled, and passes on the status of a failed fetch with a
	 * null list.
	 */
	public void getStatelessCollectionItems(final Integer bggId, final GetCollectionResult completionHandler)
	{
		if (!isSyncEnabled())
		{
			completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, null, null);
			return;
		}
		
		boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false);
		if (!ratingsBeingEnabled)
			ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
		
		if (ratingsBeingEnabled)
		{
			completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, null, null);
			return;
		}
		
		getCurrentCollectionForGameId(bggId, true, null, null, false, new GetCollectionResult()
		{
			@Override
			public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String errorDescription)
			{
				if (status != BGGPlaySyncer.BGGSyncStatus.Done)
				{
					Log.d(getClass().getName(), "getStatelessCollectionItems: could not load collection for gameId " + bggId);
					completionHandler.completion(status, null, null);
					return;
				}
				
				List<BGGCollectionItem> returnItems = new ArrayList<BGGCollectionItem>();
				
				// Only keep collection items without any collection state
				for (BGGCollectionItem eachCollectionItem : collectionItems)
				{
					if (!eachCollectionItem.hasState())
						returnItems.add(eachCollectionItem);
				}
				
				completionHandler.completion(status, returnItems, null);
			}
		});
	}
	
	/**
	 * Starts a full import of the user's BGG collection, logging in first if needed and then
	 * calling itself again. With ratings on, the whole collection is scraped in one part;
	 * otherwise eight status parts are scraped one after another. The import runs under the sync
	 * lock, pauses the local-change scan and ends in CollectionImportHandler, which receives the
	 * lock key.
	 */
	public void importCollection(final BGGThingXmlReader bggThingXmlReader, final ImportCollectionReturnHandler importCollectionReturnHandler)
	{
		if (AppUtils.getBggAuthorizer().getLoggedInUser() == null)
		{	
			String loggingInToBGG = mActivity.getString(R.string.sync_satus_logging_in_to_bgg);
			// A false from update cancels before logging in.
			if (!importCollectionReturnHandler.update(loggingInToBGG))
			{
				importCollectionReturnHandler.cancelled();
				return;
			}
			
			AppUtils.getBggAuthorizer().doLogin(mActivity, false, new BGGAuthorizer.BGGLoginResultHandler()
			{
				@Override
				public void handleResult(String username, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
				{
					if (username == null)
					{
						importCollectionReturnHandler.error(mActivity.getString(R.string.could_not_login_to_bgg), null, null);
						return;
					}
					importCollection(bggThingXmlReader, importCollectionReturnHandler);
				}
			});
			
			return;
		}
		
		String loggedInUser = AppUtils.getBggAuthorizer().getLoggedInUser();
		boolean ratingEnabled = (AppUtils.getSharedPreferenceBool(mActivity, "EnableRatings", false) 
				|| AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false));
		
		boolean ratingsOnlyAllowGamesWithStatuses = 
				ratingEnabled && 
				AppUtils.getSharedPreferenceBool(mActivity, "CollectionSyncOnlyAddGameswithStatus", false);
		
		// Parts and descriptions are paired by index, since importCollectionForUser reads both
		// with the same index; index 2 is part 3 with the wishlisted name.
		List<Integer> statuses = ratingEnabled 
				? Arrays.asList(0) 
				: Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9); 
		List<String> statusDescriptions = ratingEnabled 
				? Arrays.asList(mActivity.getString(R.string.all)) 
				: Arrays.asList(
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusOwned),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreviouslyOwned),
						(mActivity == null) ? null : mActivity.getString(R.string.status_name_wishlisted),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToBuy),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToPlay),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreordered),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusForTrade),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantInTrade));
		
		lockForSync(new LockCompletionHandler()
		{
			@Override
			public void completion(boolean success, Integer lockKey)
			{
				if (!success)
				{
					importCollectionReturnHandler.error(mActivity.getString(R.string.sync_could_not_be_started_because_of_sync_lock), null, null);
					return;
				}
				// Keeps the timer from scanning while the import runs.
				pauseCheckLocalChanges = true;
				setStatus(mActivity.getString(R.string.sync_status_loading_bgg_collection));
				importCollectionForUser(loggedInUser, 0, statuses, statusDescriptions, true, null, null,
						new CollectionImportHandler(BGGCollectionSyncer.this, importCollectionReturnHandler, bggThingXmlReader, lockKey));
			}
		});
	}

	public boolean isSavedXmlDataProcessed()
	{
		return savedXmlDataProcessed;
	}
	
	
	/**
	 * Needs a logged-in user and the initialized setting.
	 */
	public boolean isSyncEnabled()
	{
		BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
		if (bggAuthorizer.getLoggedInUser() == null)
			return false;
		
		return AppUtils.getSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", false);
	}

    /**
     * Null when no scan has been stored.
     */
    public Date lastQuickScan() {
        long time = AppUtils.getSharedPreferenceLong(mActivity, "BGGCollectionSyncLastQuickScan", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    /**
     * Null when no check has been stored yet.
     */
    public Date lastSyncDate() {
        long time = AppUtils.getSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", 0L);
        if (time == 0)
            return null;
        return new Date(time);
    }

    /**
     * updatedBggIds is filled only when changes were found without being synced automatically.
     */
    public interface BggChangesCheckHandler {
        void completion(boolean success, boolean gamesUpdated, List<Integer> updatedBggIds);
    }

    public interface LoadInfoCallback {
        void done();
    }

    /**
     * Fills one version per thing from the matching BGG record, handling the list head and calling
     * itself with the rest, so the caller's list ends up empty. A failed fetch skips the thing.
     * callback runs once the list is empty.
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
                        // The record is matched by collection id, and its version replaces any
                        // versions the thing had.
                        if (item.getCollectionId().equals(thing.getCollectionId())) {
                            BGGThingVersion version = new BGGThingVersion();
                            version.setVersionId(item.getVersionId());
                            version.setName(item.getVersionName());
                            version.setYearPublished(item.getVersionYear());
                            thing.setVersions(new ArrayList<>());
                            thing.getVersions().add(version);
                            break;
                        }
                    }
                }
                things.remove(0);
                loadVersionDetailsForThings(things, callback);
            }
        });
    }

    /**
     * Takes the cloud collection-sync lock when the lock is enabled and cloud sync is on,
     * authorized and subscribed. In every other case, and when a lock is already held, it reports
     * success with a null key. A cloud failure, a needed sync (which is started here) or a refused
     * lock reports failure. On success, the expiry (now plus the granted minutes) is stored and a
     * key is returned.
     */
    public void lockForSync(LockCompletionHandler lockCompletionHandler) {
        if (!useSyncLock) {
            lockCompletionHandler.completion(true, null);
            return;
        }

        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);

        if (cloudSyncer != null && cloudSyncer.isSyncEnabled() && cloudSyncer.isAuthorized() && cloudSyncer.hasSubscription() == 1) {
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
                    // A random number below 100000; unlockForSync only checks that a key is
                    // present.
                    int lockId = (int) (Math.random()*100000);
                    Calendar currentCalendar = Calendar.getInstance();
                    currentCalendar.add(Calendar.MINUTE, lockLifeTimeInMinutes);
                    AppUtils.setSharedPreferenceLong(mActivity, "SyncLockExpiryDate", currentCalendar.getTime().getTime());
                    lockCompletionHandler.completion(success, lockId);
                }
            });
        } else {
            lockCompletionHandler.completion(true, null);
        }
    }

    /**
     * Asks BGG which records changed since the last check and syncs the affected games. A record
     * counts as a change when no local game has its id, or when the game's lastBggSync is missing
     * or older than BGG's modification time. With automatic syncing, changed games are updated at
     * once and the check time is stored after success. Without it, the found-changes flag is set,
     * and the time is stored only when nothing was found, so the same changes are seen again.
     * After the read starts, every end clears isCheckingBGG and starts a pending ratings import.
     */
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

        // Null means no check yet; the reader receives it as its since-date.
        Date date = lastSyncDate();

        if (date == null) {
            Log.d(getClass().getName(), "quickCheckAndProcessBggChanges: no sync done yet, not checking for changes on BGG since last sync.");
        }

        BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
        if (bggAuthorizer.getLoggedInUser() == null) {
            // Logs in and calls itself again; a failed login reports failure.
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

        isCheckingBGG = true;
        // Stored before the read, so checkChangesOnBggIfApplicable holds off while this check
        // runs, and also for a while if it fails.
        AppUtils.setSharedPreferenceLong(mActivity, "BGGCollectionSyncLastQuickScan", new Date().getTime());
        setStatus(mActivity.getString(R.string.sync_status_looking_for_changes));

        SimpleDateFormat lastModFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        lastModFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"));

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
                // Taken before any syncing, so changes made on BGG while this check syncs are
                // found next time.
                final Date collectionCheckTime = new Date();
                DataLoader dataLoader = AppUtils.getDataLoader(mActivity);

                CHANGES:
                for (BGGThing thing : things) {
                    List<Game> games = dataLoader.getGamesByBggId(thing.getBggId());
                    if (games.size() == 0) {
                        gameIds.add(thing.getBggId());
                        continue;
                    }

                    for (Game game : games) {
                        try {
                            Date modified = lastModFormat.parse(thing.getLastModified());
                            // gameForCopies gives the game that holds the copies; its lastBggSync
                            // is compared with BGG's modification time.
                            if (game.gameForCopies().getLastBggSync() == null || game.gameForCopies().getLastBggSync().before(modified)) {
                                gameIds.add(thing.getBggId());
                                continue CHANGES;
                            }
                        } catch (ParseException e) {
                            Log.w(BGGCollectionSyncer.this.getClass().getName(), "quickCheck found thing with incompatible date format: " + thing.getLastModified());
                            continue;
                        }
                    }
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck ignores change on BggId " + thing.getBggId() + " because sync has been done after that.");
                }

                final int count = gameIds.size();
                Log.d(BGGCollectionSyncer.this.getClass().getName(), "quickCheck: " + count + " changes found.");

                if (count > 0 && shouldSyncChangesAutomatically()) {
                    setStatus(mActivity.getString(R.string.sync_status_syncing_changes));
                    // isAutoRun is true only when nobody waits for the result.
                    updateCollectionForGameIds(gameIds, false, updateHandler == null && completionHandler == null, false, new ProgressHandler() {
                        @Override
                        public void progress(int gameNumber) {
                            if (updateHandler != null) {
                                // gameNumber is the count still queued. With 5 changes, 5 left
                                // shows 1 of 5, 1 left shows 5 of 5, and the final 0 is capped at
                                // 5.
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
                                AppUtils.getMainActivity().notifyObservers(new ArrayList<>(gameIds));

                                AppUtils.setSharedPreferenceLong(mActivity, "LastCollectionCheckChangesOnBggDate", collectionCheckTime.getTime());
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
                    // Without automatic syncing the changes are only flagged for the user.
                    AppUtils.setSharedPreferenceBool(mActivity, "BGGFoundCollectionChanges", count > 0);
                    setStatus(null);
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
     * Starts a timer that runs checkAndProcessLocalChanges every minute, after a first minute, on
     * the timer's own thread, or stops it. Calling it again keeps an existing timer.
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
     * Both checks need a logged-in user, and the settings default to off here.
     */
    public boolean shouldCheckForChanges() {
        BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
        if (bggAuthorizer.getLoggedInUser() == null) {
            return false;
        }

        return AppUtils.getSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", false);
    }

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
	 * The first flag tells whether loading worked, the second whether details were actually
	 * loaded.
	 */
	public interface SuccessHandler {
		void completion(boolean success, boolean changed);
	}
	/**
	 * Wraps the caller's handler. When finished, ratingsEnablingStarted is cleared in every case.
	 * On success, ratings are switched on, the initial groups are created and a dialog is shown on
	 * the top activity before the caller hears of it.
	 */
	public void startImportForEnablingRatings(boolean scrapeData, final StartImportForEnablingRatingsResultHandler updateHandler) {
		importForEnablingRatings(scrapeData, new StartImportForEnablingRatingsResultHandler() {
			@Override
			public void update(String message) {
				if (updateHandler != null) {
					updateHandler.update(message);
				}
			}

			@Override
			public void finished(boolean success, String failMessage) {
				Activity activity = AppUtils.getTopActivity();
				Log.d(getClass().getName(), "startImportForEnablingRatings completed, success: " + success);
				AppUtils.setSharedPreferenceBool(activity, "ratingsEnablingStarted", false); /* in any case */
				if (success) {
					AppUtils.setSharedPreferenceBool(activity, "ratingsBeingEnabled", false);
					AppUtils.setSharedPreferenceBool(activity, "EnableRatings", true);
					Group.createInitialGroups(mActivity);
					new AlertDialog.Builder(activity)
							.setTitle(R.string.title_personal_ratings)
							.setMessage("Ratings are successfully enabled.\n\n" +
									"Ratings will automatically sync with your BGG Collection.")
							.setPositiveButton(R.string.alert_OK, null).create().show();
				} else {
					String defMessage = activity.getString(R.string.an_error_occurred);
					if (failMessage != null) {
						defMessage += "\n\n" + failMessage;
					}
					Log.d(getClass().getName(), "StartImportForEnablingRatings: " + defMessage);
				}
				if (updateHandler != null) {
					updateHandler.finished(success, failMessage);
				}
			}
		});
	}

	/**
	 * Groups the diffs by BGG id, taken from the record when there is one, else from the copy's
	 * game, and syncs them game by game through doSyncAllDiffs with all counters at 0.
	 */
	public void syncAllDiffs(final List<CollectionSyncDiff> diffs, final BGGCollectionSyncer.SyncDiffsReturnHandler returnHandler) {
		// group the diffs per BGG ID
		Map<Integer, List<CollectionSyncDiff>> mappedDiffs = new HashMap<>();
		for (CollectionSyncDiff oneDiff : diffs) {
			Integer currentId = null;
			if (oneDiff.getCollectionItem() != null) {
				currentId = Integer.parseInt(oneDiff.getCollectionItem().getBggId());
			} else if (oneDiff.getGameCopy() != null) {
				currentId = oneDiff.getGameCopy().getGame().getBggId();
			}
			List<CollectionSyncDiff> getDiffsForBggId = mappedDiffs.get(currentId);
			if (getDiffsForBggId == null) {
				getDiffsForBggId = new ArrayList<>();
				mappedDiffs.put(currentId, getDiffsForBggId);
			}

			getDiffsForBggId.add(oneDiff);
		}

		List<Integer> bggObjectIds = new ArrayList<>(mappedDiffs.keySet());
		doSyncAllDiffs(mappedDiffs, bggObjectIds, 0, 0, 0,0,0,new ArrayList<String>(), returnHandler);
	}

	/**
	 * Releases the cloud lock for a caller that got a key; a null key, a disabled lock or no lock
	 * held does nothing. The stored expiry is reset to 0 only after the cloud confirms.
	 */
	public void unlockForSync(Integer lockOwnerId) {
		if (!useSyncLock) {
			return;
		}

		if (lockOwnerId == null) {
			Log.d(getClass().getName(), "UnlockForSync: skipping unlock; not locked by this caller");
			return;
		}
		if (!isLockedForSync()) {
			Log.d(getClass().getName(), "UnlockForSync: skipping unlock; wasn't locked");
			return;
		}

		final BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(mActivity);
		if (appComSyncer.isSyncEnabled() && appComSyncer.isAuthorized() && appComSyncer.hasSubscription() == 1) {
			appComSyncer.unlockForCollectionSync(new BGStatsAppComSyncer.CollectionSyncUnlockReturn() {
				@Override
				public void unlockResult(boolean success, String message) {
					if (success) {
						AppUtils.setSharedPreferenceLong(mActivity, "SyncLockExpiryDate", 0L);
					}
				}
			});
		}
	}

	/**
	 * Updates one game. With sync off or no id it answers Done with an empty list, and a non-dry
	 * run also needs automatic syncing. The stateless records handed back are reordered in place,
	 * so those with a rating, comment, wishlist comment or price come first; a rating of "0" or
	 * "0.0" counts as no data.
	 */
	public void updateCollectionForGameId(final Integer bggId, boolean doDryRun, final boolean isAutoRun,
										  final UpdateCollectionForBggIdHandler completionHandler) {
		if (!isSyncEnabled() || bggId == null || bggId == 0) {
			completionHandler.completion(BGGSyncStatus.Done, null, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, false);
			return;
		}

		if (doDryRun) {
			this.setStatus(mActivity.getString(R.string.sync_status_checking_status));
		} else if (!shouldSyncChangesAutomatically()) {
			completionHandler.completion(BGGSyncStatus.Done, null, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, false);
			return;
		} else {
			this.setStatus(mActivity.getString(R.string.sync_status_syncing_game));
		}
		doUpdateCollectionForGameId(bggId, doDryRun, isAutoRun, false, false, new UpdateCollectionForBggIdHandler() {
			@Override
			public void completion(BGGSyncStatus status, String serverMessage, List<CollectionSyncDiff> diffs,
			   int added, int updated, int removed, int ignored, int notFound, List<BGGCollectionItem> itemsAdded, boolean checkedCloud) {

				setStatus(null);
				// collection items with data first, then the others
				if (itemsAdded != null && itemsAdded.size() > 0) {
					List<BGGCollectionItem> itemsWithData = new ArrayList<>();
					List<BGGCollectionItem> itemsWithNoData = new ArrayList<>();
					for (BGGCollectionItem collectionItem : itemsAdded) {
						if (!AppUtils.isEmpty(collectionItem.getRating()) && !collectionItem.getRating().equals("0") &&
								!collectionItem.getRating().equals("0.0")) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getPrivateComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getWishlistComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getPricePaid())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						itemsWithNoData.add(collectionItem);
					}

					itemsAdded.clear();
					itemsAdded.addAll(itemsWithData);
					itemsAdded.addAll(itemsWithNoData);
				}
				completionHandler.completion(status, serverMessage, diffs, added, updated, removed, ignored, notFound, itemsAdded, checkedCloud);
			}

		});
	}

	/**
	 * Updates several games in the set's iteration order; pdoPartialsync limits syncing to games
	 * with incoming changes. completionHandler may be null.
	 */
	public void updateCollectionForGameIds (Set<Integer> bggIds, boolean doDryRun, final boolean isAutoRun,
							   boolean pdoPartialsync, final ProgressHandler progressHandler, final UpdateCollectionForBggIdHandler completionHandler) {
		final ArrayList<CollectionSyncDiff> diffs = new ArrayList<>();
		if (!isSyncEnabled()) {
			if (completionHandler != null) {
				completionHandler.completion(BGGSyncStatus.Done, null, diffs, 0, 0, 0, 0, 0, null, false);
			}
			return;
		}
		if (doDryRun) {
			this.setStatus(mActivity.getString(R.string.sync_status_checking_status));
		} else {
			this.setStatus(mActivity.getString(R.string.sync_status_syncing_games));
		}

		doUpdateCollectionForGameIds(new ArrayList<>(bggIds), doDryRun, isAutoRun, pdoPartialsync, diffs,
				0, 0, 0, 0, 0, false, progressHandler,
				new UpdateCollectionForBggIdHandler() {

					@Override
					public void completion(BGGSyncStatus status, String serverMessage, List<CollectionSyncDiff> diffs, int added, int updated, int removed, int ignored,
										   int notFound, List<BGGCollectionItem> itemsAdded, boolean checkedCloud) {
						setStatus(null);
						if (completionHandler != null) {
							completionHandler.completion(status, serverMessage, diffs, added, updated, removed, ignored, notFound, itemsAdded, checkedCloud);
						}
					}
				});
	}

	/**
	 * When any copy lacks its private details, fetches the records of the first copy's game once
	 * and copies details into every copy whose collection id matches, without saving. Reports
	 * (true, true) after loading, (true, false) when nothing was needed and (false, false) when
	 * the fetch failed.
	 */
	public void updateUnloadedPrivateDetailsForGameForCopies(List<GameCopy> copies, final SuccessHandler successHandler) {
		for (GameCopy copy: copies) {
			if (copy.hasUnloadedPrivateDetails()) {
				// we assume at this point all collection items for this bgg_id indeed have this information
				getCurrentCollectionForGameId(copies.get(0).getGame().getBggId(), false, null, null, false, new GetCollectionResult() {
					@Override
					public void completion(BGGSyncStatus status, List<BGGCollectionItem> gameCollection, String serverMessage) {
						if (status != BGGSyncStatus.Done) {
							Log.d(BGGCollectionSyncer.this.getClass().getName(), "updateUnloadedPrivateDetailsForGameForCopies could not load details.");
							successHandler.completion(false, false);
							return;
						}
						for (BGGCollectionItem item: gameCollection) {
							for (GameCopy copy: copies) {
								if (copy.getBggCollectionId() != null && copy.getBggCollectionId().equals(item.getCollectionId())) {
									copy.copyPrivateDetailsFromCollectionItem(item, true, false);
									break; // break inner loop
								}
							}
						}
						successHandler.completion(true, true);
					}
				});
				return;
			}
		}

		successHandler.completion(true, false);
	}
	/**
	 * Parses the record's latest modification time as America/Chicago local time, returning null
	 * when it is missing or unparseable. For a scraped record this is the end of its day.
	 */
	public Date utcModDateForCollectionItem(BGGCollectionItem item) {
		if (item.getLastModifiedDateTime() == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		TimeZone centralTZ = TimeZone.getTimeZone("America/Chicago");
		sdf.setTimeZone(centralTZ);
		try {
			return sdf.parse(item.getLastModifiedDateTime());
		} catch (Exception e) {
			Log.d(getClass().getName(), "Exception while parsing bggLongDate " + item.getLastModifiedDateTime() +": " + e);
			return null;
		}
	}
}
