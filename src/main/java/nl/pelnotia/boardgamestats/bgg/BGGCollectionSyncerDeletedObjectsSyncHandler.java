package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

class BGGCollectionSyncerDeletedObjectsSyncHandler implements BGStatsAppComSyncer.SyncCompletionHandler {
    final BGGCollectionSyncerRatingsImportUpdateHandler this$2;
    final BGStatsAppComSyncer val$cloudSyncer;

    BGGCollectionSyncerDeletedObjectsSyncHandler(BGGCollectionSyncerRatingsImportUpdateHandler this$2, BGStatsAppComSyncer cloudSyncer) {
        this.this$2 = this$2;
        this.val$cloudSyncer = cloudSyncer;
    }

    /**
     * The changed-object count is ignored; deletions are pushed after every game sync that
     * completes.
     */
    @Override
    public void syncCompleted(int nrOfChangedObjects) {
        // No handler is passed, so the result of deleting is not reported.
        val$cloudSyncer.syncDeletedObjectsWithCloud(null);
    }
}
