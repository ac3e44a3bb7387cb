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

public class BGGCollectionSyncer {

    public interface ProgressHandler {
        void progress(int progress);
    }

    public interface UpdateCollectionForBggIdHandler {
        void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int addedCount, int updatedCount, int deletedCount,
                int incomingCount, int outgoingCount, List<BGGCollectionItem> collectionItems, boolean cancelled);
    }

    public interface GetCollectionResult {
        void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String message);
    }

    public interface SyncDiffsReturnHandler {
        void completion(boolean success, int addedCount, int updatedCount, int deletedCount, int incomingCount, int outgoingCount, ArrayList<String> messages);

        void error(String message);

        void update(String message);
    }

    public interface DoSyncDiffsReturnHandler extends SyncDiffsReturnHandler {
        void isThreaded();
    }

    private interface PostDiffsResultHandler {
        void completion(boolean success, int addedCount, int updatedCount, String message, String details);
    }

    interface ResolveDiffsResultHandler {
        void completion(boolean success, String message, List<CollectionSyncChange> changes);

        boolean update(String message);
    }

    interface ImportCollectionForUserResult {
        void cancelled();

        void completion(List<BGGScrapedCollectionItem> scrapedCollectionItems);

        void error(String title, String message, String details);

        boolean update(String message);
    }

    interface LoadCollectionDataResultHandler {
        void completion(JSONObject collectionData, BGGPlaySyncer.BGGSyncStatus status);
    }

    public static final String BGG_COLLECTION_SYNC_INITALIZED = "BGGCollectionSyncInitialized";
    public static final String BGG_COLLECTION_SYNC_ACCOUNT = "BGGCollectionSyncAccount";
    public static final String BGG_COLLECTION_SYNC_SYNC_CHANGES_AUTOMATICALLY = "BGGCollectionSyncSyncChangesAutomatically";
    private static final String BGG_COLLECTION_SYNC_LOCK_EXPIRY_DATE = "SyncLockExpiryDate";
    private static final String BGG_COLLECTION_SYNC_LAST_QUICK_SCAN = "BGGCollectionSyncLastQuickScan";
    private static final String BGG_COLLECTION_SYNC_CHECK_FOR_CHANGES = "BGGCollectionSyncCheckForChanges";

    private static final String BGG_GET_GAME_COLLECTION_URL = "https://api.geekdo.com/api/collections?objectid=%1$d&objecttype=thing&userid=%2$d";
    private static final String BGG_GET_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem/%1$d";
    private static final String BGG_GET_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems/%1$d";
    private static final String BGG_UPDATE_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem/%1$d";
    private static final String BGG_UPDATE_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems/%1$d";
    private static final String BGG_ADD_GAME_COLLECTION_ITEM_URL = "https://api.geekdo.com/api/collectionitem";
    private static final String BGG_ADD_GAME_COLLECTION_ITEM_URL_2 = "https://api.geekdo.com/api/collectionitems";

    public static final String BGG_LAST_COLLECTION_CHECK_CHANGES_ON_BGG_DATE = "LastCollectionCheckChangesOnBggDate";
    public static final String BGG_LAST_LOCAL_CHECK_FOR_UPDATES = "LastLocalCheckForUpdates";
    public static final String BGG_LAST_LOCAL_CHECK_FOR_DELETIONS = "LastLocalCheckForDeletions";
    public static final String BGG_FOUND_COLLECTION_CHANGES = "BGGFoundCollectionChanges";

    private static final int CHECK_BGG_CHANGES_NAV_INTERVAL = 300000; // 5 minutes.
    private static final int CHECK_BGG_CHANGES_STARTUP = 5000; // 5 seconds.
    private static final int CHECK_LOCAL_CHANGES_INTERVAL = 60000; // 1 minute.
    private static final int TOO_MANY_REQUESTS_TIME_INTERVAL = 2000; // 2 seconds.
    private static final int DO_BGG_QUICK_SCAN_AGAIN_INTERVAL = 900000; // 15 minutes.

    private final String bggLongDateFormatString = "yyyy-MM-dd HH:mm:ss";

    private boolean useSyncLock;
    private Activity mActivity;

    private Map<Integer, List<UpdateCollectionForBggIdHandler>> completionsForUpdateCollectionForGameId = new HashMap<>();

    private boolean waitForFirstBGGCheck;
    private boolean isCheckingBGG;
    private boolean useFallbackUrl;

    private Timer checkLocalChangesTimer;
    private boolean pauseCheckLocalChanges;

    private boolean savedXmlDataProcessed;
    private boolean savedFirstRun;
    private SettingsBggCollectionSyncFragment.CollectionImportResultHandler savedHandler;
    private BGGThingXmlReader savedReader;
    private List<CollectionSyncDiff> savedDiffs;
    private List<CollectionSyncChange> savedChanges;
    private boolean enrichChangesDone;

    /**
     * Startup sync is scheduled only when collection sync is initialised or tags sync
     * automatically. Tag sync alone schedules the task, but it does nothing.
     */
    public BGGCollectionSyncer(Activity activity) {
        mActivity = activity;
        useSyncLock = false;

        boolean syncTagsAutomatically = AppUtils.hasTagging(activity) && AppUtils.getSharedPreferenceBool(activity, "BggAutoSyncTags", false);
        if (AppUtils.getSharedPreferenceBool(mActivity, BGG_COLLECTION_SYNC_INITALIZED, false) || syncTagsAutomatically) {
            // Runs on the main looper after 2000 ms. The initialised flag is read again when the
            // task runs, so it counts at run time, not at construction.
            new Handler(mActivity.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (AppUtils.getSharedPreferenceBool(mActivity, BGGCollectionSyncer.BGG_COLLECTION_SYNC_INITALIZED, false)) {
                        // Both local-check timestamps are reset to now on every start, so local
                        // checks only look from this start onward.
                        AppUtils.setSharedPreferenceString(mActivity, BGGCollectionSyncer.BGG_LAST_LOCAL_CHECK_FOR_UPDATES, AppUtils.dateToDateTimeString(new Date()));
                        AppUtils.setSharedPreferenceString(mActivity, BGGCollectionSyncer.BGG_LAST_LOCAL_CHECK_FOR_DELETIONS, AppUtils.dateToDateTimeString(new Date()));
                        boolean shouldCheckForChanges = AppUtils.getSharedPreferenceBool(mActivity, BGG_COLLECTION_SYNC_CHECK_FOR_CHANGES, true);
                        // A quick scan runs when checking is enabled and the last scan was more
                        // than 900000 ms (15 minutes) ago. A missing timestamp defaults to the
                        // epoch, so the first start always scans.
                        if (shouldCheckForChanges && ((System.currentTimeMillis() - AppUtils.getSharedPreferenceDate(mActivity, BGG_COLLECTION_SYNC_LAST_QUICK_SCAN, new Date(0)).getTime()) > DO_BGG_QUICK_SCAN_AGAIN_INTERVAL)) {
                            waitForFirstBGGCheck = true;
                            runCheckCollectionForChangesOnBgg();
                        }
                        else {
                            // waitForFirstBGGCheck is raised on the background thread and cleared
                            // here only when no log entries are found.
                            new Thread(new Runnable() {
                                public void run() {
                                    waitForFirstBGGCheck = true;
                                    if (checkForLogEntries()) {
                                        doSyncLogEntries();
                                    }
                                    else {
                                        waitForFirstBGGCheck = false;
                                    }
                                }
                            }).start();
                            // In this branch, local-change checking starts at once, without
                            // waiting for the log-entry thread.
                            handleCheckLocalChanges();
                        }
                    }
                }
            }, TOO_MANY_REQUESTS_TIME_INTERVAL);
        }
    }

    /**
     * Builds one collection item per scraped item, in the same order. An empty input list gives an
     * empty result.
     */
    private List<BGGCollectionItem> collectionItemsFromScrapedCollectionItems(List<BGGScrapedCollectionItem> scrapedCollectionItems) {
        List<BGGCollectionItem> collectionItemsList = new ArrayList<>();
        for (BGGScrapedCollectionItem scrapedCollectionItem : scrapedCollectionItems) {
            BGGCollectionItem collectionItem = BGGCollectionItem.getInstanceFromScrapedCollectionItem(scrapedCollectionItem);
            // A named version without a known id is marked with -1.
            if (!AppUtils.isEmpty(scrapedCollectionItem.getVersionName())) collectionItem.setVersionId(-1);
            // The scraped modification value holds only a day, so the item is bracketed by that
            // whole day. A day D gives latest "D 23:59:59" and earliest "D 00:00:00".
            collectionItem.setLastModifiedDateTime(scrapedCollectionItem.getLastModified() + " 23:59:59");
            collectionItem.setEarliestModifiedDateTime(scrapedCollectionItem.getLastModified() + " 00:00:00");
            collectionItemsList.add(collectionItem);
        }
        return collectionItemsList;
    }

    private Game createGameFromCollectionItem(BGGCollectionItem collectionItem) {
        Game g = new Game();
        updateGameWithCollectionItem(g, collectionItem);
        return g;
    }

    private GameCopy addCopyToGameFromCollectionItem(Game g, BGGCollectionItem collectionItem) {
        GameCopy copy = new GameCopy();
        copy.setGame(g);
        putCollectionStatusFromCollectionItemIntoCopy(copy, collectionItem);
        return copy;
    }

    /**
     * Builds a sync log snapshot of one diff. At least one of the collection item and the game
     * copy must be non-null. Ids and name come from the collection item when present, otherwise
     * from the game copy.
     */
    private CollectionSyncLogEntry createLogEntryFromDiff(CollectionSyncDiff diff, String jsonDataString) {
        CollectionSyncLogEntry entry = new CollectionSyncLogEntry();
        entry.setSyncDate(new Date());
        entry.setBggGameId(diff.getCollectionItem() == null ? diff.getGameCopy().getGame().getBggId() : Integer.valueOf(diff.getCollectionItem().getBggId()));
        entry.setBggCollectionId(diff.getCollectionItem() == null ? diff.getGameCopy().getBggCollectionId() : diff.getCollectionItem().getCollectionId());
        entry.setGameName(diff.getCollectionItem() == null ? diff.getGameCopy().getGameName() : diff.getCollectionItem().getName());
        entry.setNewGame(diff.isNewGame());
        // Outgoing means a local copy change going to BGG: a new, newer or deleted game copy. The
        // new, update and delete flags each cover both directions.
        entry.setOutgoingChange(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted);
        entry.setNewItem(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewCollectionItem || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy);
        entry.setUpdate(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemNewer || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer);
        entry.setDelete(diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted || diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted);
        // Old and new sides swap with direction. Outgoing records the BGG item as old and the
        // local copy as new. Incoming records the local copy as old and the BGG item as new. A
        // side whose object is null, as with new or deleted items, leaves its fields unset.
        if (entry.getOutgoingChange()) {
            if (diff.getCollectionItem() != null) {
                entry.setOldStatus(diff.getCollectionItem().getCollectionStatus().bitmap());
                entry.setOldWishlistStatus(diff.getCollectionItem().wishlistStatus());
                entry.setOldVersionName(diff.getCollectionItem().getVersionName());
                // For outgoing changes the old modification date is taken through
                // utcModDateForCollectionItem. Incoming changes use the copy's own modification
                // date and time.
                entry.setOldLastModificationDate(utcModDateForCollectionItem(diff.getCollectionItem()));
                // Version ids are copied as long only when present, so an absent id leaves the
                // field unset instead of failing on unboxing.
                if (diff.getCollectionItem().getVersionId() != null) entry.setOldVersionId(diff.getCollectionItem().getVersionId().longValue());
                // The caller's jsonDataString is stored only for outgoing changes, as the old BGG
                // data. Incoming changes store the item's own data string as the new data instead.
                entry.setOldCollectionData(jsonDataString);
            }
            if (diff.getGameCopy() != null) {
                entry.setNewStatus(diff.getGameCopy().getCollectionStatus().bitmap());
                entry.setNewWishlistStatus(diff.getGameCopy().getWishlistStatus());
                entry.setNewVersionName(diff.getGameCopy().getVersionName());
                if (diff.getGameCopy().getBggVersionId() != null) entry.setNewVersionId(diff.getGameCopy().getBggVersionId().longValue());
                // Only the local side keeps metadata: as new metadata when outgoing, as old
                // metadata when incoming.
                entry.setNewMetaData(diff.getGameCopy().getMetaData());
            }
        }
        else {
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
}
