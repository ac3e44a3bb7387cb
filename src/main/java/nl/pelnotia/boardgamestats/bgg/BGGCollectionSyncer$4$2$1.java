package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

class BGGCollectionSyncer$4$2$1 implements BGStatsAppComSyncer.SyncCompletionHandler {
    final BGGCollectionSyncer$4$2 this$2;
    final BGStatsAppComSyncer val$cloudSyncer;

    BGGCollectionSyncer$4$2$1(BGGCollectionSyncer$4$2 this$2, BGStatsAppComSyncer cloudSyncer) {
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
