/*
 * Reacts to the outcome of a sync lock request made before a collection import. On failure it
 * reports a lock error through the given return handler. On success it sets a loading status and
 * starts importCollectionForUser from index 0 with the stored user name and collection parts. When
 * that import errors or completes, it clears the status, releases the lock under the same request
 * id and passes the result on. Both branches read strings from the syncer's activity, so the
 * activity is filled in from the main activity whenever it is missing.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

class BGGCollectionSyncerCollectionImportLockHandler implements BGGCollectionSyncer.LockCompletionHandler {
    final String userName;
    final List collectionParts;
    final List collectionPartNames;
    final BGGThingXmlReader bggThingXmlReader;
    final BGGCollectionSyncer syncer;
    final BGGCollectionSyncer.ImportCollectionReturnHandler importCollectionReturnHandler;

    BGGCollectionSyncerCollectionImportLockHandler(BGGCollectionSyncer syncer, BGGCollectionSyncer.ImportCollectionReturnHandler importCollectionReturnHandler, String userName, List collectionParts, List collectionPartNames, BGGThingXmlReader bggThingXmlReader) {
        this.syncer = syncer;
        this.importCollectionReturnHandler = importCollectionReturnHandler;
        this.userName = userName;
        this.collectionParts = collectionParts;
        this.collectionPartNames = collectionPartNames;
        this.bggThingXmlReader = bggThingXmlReader;
    }

    @Override
    public void completion(boolean success, Integer lockRequestId) {
        // When the lock was not obtained, nothing is imported and this branch makes no unlock
        // call.
        if (!success) {
            if (BGGCollectionSyncer.getActivity(this.syncer) == null) {
                BGGCollectionSyncer.setActivity(this.syncer, AppUtils.getMainActivity());
            }
            this.importCollectionReturnHandler.error(BGGCollectionSyncer.getActivity(this.syncer).getString(R.string.sync_could_not_be_started_because_of_sync_lock), null, null);
        } else {
            if (BGGCollectionSyncer.getActivity(this.syncer) == null) {
                BGGCollectionSyncer.setActivity(this.syncer, AppUtils.getMainActivity());
            }

            BGGCollectionSyncer.setStatus(this.syncer, BGGCollectionSyncer.getActivity(this.syncer).getString(R.string.sync_status_loading_bgg_collection));
            BGGCollectionSyncer.importCollectionForUser(this.syncer, this.userName, 0, this.collectionParts, this.collectionPartNames, true, null, null, new BGGCollectionSyncer.ImportCollectionMergeReturnHandler() {
                public void error(String errorMsg, String bggId, GameInFetch game) {
                    BGGCollectionSyncer.setStatus(BGGCollectionSyncerCollectionImportLockHandler.this.syncer, (String)null);
                    // The status is cleared and the lock released before the caller's handler
                    // runs, so the caller already sees an unlocked syncer.
                    BGGCollectionSyncer.getLocker(BGGCollectionSyncerCollectionImportLockHandler.this.syncer).unlock(lockRequestId);
                    BGGCollectionSyncerCollectionImportLockHandler.this.importCollectionReturnHandler.error(errorMsg, bggId, game);
                }

                public void completion(boolean processed, List<GameInFetch> collection) {
                    BGGCollectionSyncer.setStatus(BGGCollectionSyncerCollectionImportLockHandler.this.syncer, (String)null);
                    BGGCollectionSyncer.getLocker(BGGCollectionSyncerCollectionImportLockHandler.this.syncer).unlock(lockRequestId);
                    // Whatever the import's processed flag is, the caller receives true together
                    // with the collection.
                    BGGCollectionSyncerCollectionImportLockHandler.this.importCollectionReturnHandler.completion(true, collection);
                }

                // Progress updates from the import are dropped, so the loading status set above
                // stays until the import ends.
                public void update(String status) {
                }
            });
        }

    }
}
