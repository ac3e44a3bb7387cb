/*
 * Applies the user's collection ratings read from the game-listing XML reader to the matching
 * local game copies, then has the syncer fetch the games that have no local copy yet. The reader
 * calls completion() on success or error. A full, error-free read starts collectRatings() on a
 * one-off background thread. It updates ratings in the database and gathers the missing ids. It
 * then posts onChangesFound() back to the main looper, which either reports finished right away or
 * starts the syncer's update with its own progress and update handlers. The result handler given
 * at construction is told the outcome in every case except a reader reply that is neither an error
 * nor done.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Callback handed to the XML reader; every field is fixed at construction.
 */
class BGGCollectionSyncerRatingsImportHandler implements BGGThingXmlReader.ReadCollectionReturnHandler {

    final boolean isTest;
    /**
     * syncer and collectionSyncer are set to the same object by the constructor.
     */
    final BGGCollectionSyncer syncer;
    final BGGCollectionSyncer collectionSyncer;
    final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler;
    final BGGThingXmlReader xmlReader;
    final Activity activity;

    /**
     * Runs on the main thread, posted from collectRatings. Example: three missing ids give size 3,
     * which sets the syncing status and passes 3 to the progress handler. The same set goes to the
     * update handler.
     */
    private void onChangesFound(Set gameIdsToSync, boolean isTest, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
        int size = gameIdsToSync.size();
        Log.d(getClass().getName(), "importForEnablingRatings " + size + " changes found.");
        // Nothing is missing locally, so the import ends successfully with no error message.
        if (size <= 0) {
            resultHandler.finished(true, null);
            return;
        }
        this.syncer.setStatus(this.syncer.mActivity.getString(R.string.sync_status_syncing_changes));
        this.syncer.updateCollectionForGameIds(gameIdsToSync, isTest, false, true, new BGGCollectionSyncerRatingsImportProgressHandler(this, resultHandler, size), new BGGCollectionSyncerRatingsImportUpdateHandler(this, resultHandler, gameIdsToSync));
    }

    /**
     * Runs off the main thread. Each thing is looked up by its collection id. Unknown ones have
     * their BGG id gathered for syncing. Known ones with a new rating are updated. The gathered
     * set always reaches onChangesFound through the handler.
     */
    private void collectRatings(Activity activity, List things, boolean isTest, Handler handler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
        DataLoader dataLoader = AppUtils.getDataLoader(activity);
        DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(activity);
        HashSet missingGameIds = new HashSet();
        Iterator it = things.iterator();
        while (it.hasNext()) {
            BGGThing thing = (BGGThing) it.next();
            // Local copies are matched by collection id, not by BGG id.
            GameCopy gameCopyByCollectionId = dataLoader.getGameCopyByCollectionId(thing.getCollectionId());
            if (gameCopyByCollectionId == null) {
                missingGameIds.add(thing.getBggId());
            } else if (thing.getRating() != null && !thing.getRating().isEmpty() && !thing.getRating().equals("N/A")) {
                String rating = (String) AppUtils.valueForKeyInMetaData("Rating", gameCopyByCollectionId.getMetaData());
                // Only a changed value is written. Example: incoming "7.5" against stored "7"
                // triggers an update; "7.5" against "7.5" does not.
                if (!thing.getRating().equals(rating)) {
                    Log.d(getClass().getName(), "importForEnablingRatings: setting rating for " + gameCopyByCollectionId.getGame() + " " + gameCopyByCollectionId.getBggCollectionId() + " to " + thing.getRating());
                    gameCopyByCollectionId.setMetaData(AppUtils.setValueForKeyInMetaData("Rating", thing.getRating(), gameCopyByCollectionId.getMetaData()));
                    // Copy was not modified since its last cloud sync: clear the sync date so it gets synced again
                    if (!(gameCopyByCollectionId.getLastCloudSync() == null || gameCopyByCollectionId.getModificationDateTime().after(gameCopyByCollectionId.getLastCloudSync()))) {
                        gameCopyByCollectionId.setLastCloudSync(null);
                    }
                    // In test mode the copy's metadata is still changed in memory, but the
                    // database is never written.
                    if (!isTest) {
                        databaseHelper.update(gameCopyByCollectionId);
                    }
                }
            }
        }
        // Hands the result back to the main looper so the syncer and the UI status are touched
        // only from the main thread.
        handler.post(new Runnable() {
            public void run() {
                BGGCollectionSyncerRatingsImportHandler.this.onChangesFound(missingGameIds, isTest, resultHandler);
            }
        });
    }

    /**
     * Static forwarders that call the private instance methods for a given handler.
     */
    static void onChangesFound(BGGCollectionSyncerRatingsImportHandler importHandler, Set gameIdsToSync, boolean isTest, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
        importHandler.onChangesFound(gameIdsToSync, isTest, resultHandler);
    }

    static void collectRatings(BGGCollectionSyncerRatingsImportHandler importHandler, Activity activity, List things, boolean isTest, Handler handler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
        importHandler.collectRatings(activity, things, isTest, handler, resultHandler);
    }

    BGGCollectionSyncerRatingsImportHandler(BGGCollectionSyncer syncer, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler, BGGThingXmlReader xmlReader, Activity activity, boolean isTest) {
        this.syncer = syncer;
        this.collectionSyncer = syncer;
        this.updateHandler = updateHandler;
        this.xmlReader = xmlReader;
        this.activity = activity;
        this.isTest = isTest;
    }

    @Override
    public void completion(List<BGGThing> things, boolean error, String errorMessage) {
        Log.d(getClass().getName(), "importForEnablingRatings BGGThingXmlReader returned");
        if (error || things == null) {
            this.updateHandler.finished(false, errorMessage);
        } else if (this.xmlReader.done()) {
            final Activity activity = this.activity;
            final boolean isTest = this.isTest;
            // Bound to the main looper so that the later post lands on the UI thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler = this.updateHandler;
            // A new single-thread executor per completion. Calling shutdown right after execute
            // still lets the queued task run, and lets the thread end when the task is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                public void run() {
                    BGGCollectionSyncerRatingsImportHandler.this.collectRatings(activity, things, isTest, handler, resultHandler);
                }
            });
            executor.shutdown();
        }
    }
}
