package nl.pelnotia.boardgamestats.bgg;

import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Runs once the sync lock request is answered; on success it imports the user's collection and
 * must release the same lock when the import ends.
 */
class BGGCollectionSyncer$13 implements BGGCollectionSyncer.LockCompletionHandler {
    final String val$userName;
    final List val$collectionParts;
    final List val$collectionPartNames;
    final BGGThingXmlReader val$bggThingXmlReader;
    final BGGCollectionSyncer this$0;
    final BGGCollectionSyncer.ImportCollectionReturnHandler val$importCollectionReturnHandler;

    BGGCollectionSyncer$13(BGGCollectionSyncer this$0, BGGCollectionSyncer.ImportCollectionReturnHandler importCollectionReturnHandler, String userName, List collectionParts, List collectionPartNames, BGGThingXmlReader bggThingXmlReader) {
        this.this$0 = this$0;
        this.val$importCollectionReturnHandler = importCollectionReturnHandler;
        this.val$userName = userName;
        this.val$collectionParts = collectionParts;
        this.val$collectionPartNames = collectionPartNames;
        this.val$bggThingXmlReader = bggThingXmlReader;
    }

    @Override
    public void completion(boolean success, Integer lockRequestId) {
        // No lock was granted here, so there is nothing to unlock; only the caller is told.
        if (!success) {
            if (BGGCollectionSyncer.getActivity(this.this$0) == null) {
                BGGCollectionSyncer.setActivity(this.this$0, AppUtils.getMainActivity());
            }
            this.val$importCollectionReturnHandler.error(BGGCollectionSyncer.getActivity(this.this$0).getString(R.string.sync_could_not_be_started_because_of_sync_lock), null, null);
        } else {
            // The syncer may have lost its activity; the main activity stands in so the status
            // string below can be loaded.
            if (BGGCollectionSyncer.getActivity(this.this$0) == null) {
                BGGCollectionSyncer.setActivity(this.this$0, AppUtils.getMainActivity());
            }

            BGGCollectionSyncer.setStatus(this.this$0, BGGCollectionSyncer.getActivity(this.this$0).getString(R.string.sync_status_loading_bgg_collection));
            // Starts the import at index 0, the first of the collection parts.
            BGGCollectionSyncer.importCollectionForUser(this.this$0, this.val$userName, 0, this.val$collectionParts, this.val$collectionPartNames, true, null, null, new BGGCollectionSyncer.ImportCollectionMergeReturnHandler() {
                public void error(String errorMsg, String bggId, GameInFetch game) {
                    BGGCollectionSyncer.setStatus(BGGCollectionSyncer$13.this.this$0, (String)null);
                    // The lock is released before the caller is notified, on both paths, so a new
                    // sync can be started from the caller's handler.
                    BGGCollectionSyncer.getLocker(BGGCollectionSyncer$13.this.this$0).unlock(lockRequestId);
                    BGGCollectionSyncer$13.this.val$importCollectionReturnHandler.error(errorMsg, bggId, game);
                }

                public void completion(boolean processed, List<GameInFetch> collection) {
                    BGGCollectionSyncer.setStatus(BGGCollectionSyncer$13.this.this$0, (String)null);
                    BGGCollectionSyncer.getLocker(BGGCollectionSyncer$13.this.this$0).unlock(lockRequestId);
                    // Reports true whatever value of processed the import passed.
                    BGGCollectionSyncer$13.this.val$importCollectionReturnHandler.completion(true, collection);
                }

                public void update(String status) {
                }
            });
        }

    }
}
