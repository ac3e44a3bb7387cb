/*
 * Chains a cloud sync step: when a games sync reports completion, it pushes deleted objects to the
 * cloud, whatever number of changed objects was reported.
 */
package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

class BGGCollectionSyncerDeletedObjectsSyncHandler implements BGStatsAppComSyncer.SyncCompletionHandler {
    final BGGCollectionSyncerRatingsImportUpdateHandler collectionUpdateHandler;
    final BGStatsAppComSyncer cloudSyncer;

    BGGCollectionSyncerDeletedObjectsSyncHandler(BGGCollectionSyncerRatingsImportUpdateHandler collectionUpdateHandler, BGStatsAppComSyncer cloudSyncer) {
        this.collectionUpdateHandler = collectionUpdateHandler;
        this.cloudSyncer = cloudSyncer;
    }

    @Override
    public void syncCompleted(int nrOfChangedObjects) {
        // No completion handler is passed, so the result of the deletion sync is not reported back
        // to anyone.
        cloudSyncer.syncDeletedObjectsWithCloud(null);
    }
}
