/*
 * Finishes the collection update done while enabling ratings: it clears the syncer's status, then
 * reports success or failure to the caller's handler. On success it tells observers which games
 * were synced. If anything changed, it starts a cloud push of games, and that push's completion
 * handler follows up with deleted objects.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

class BGGCollectionSyncerRatingsImportUpdateHandler implements BGGCollectionSyncer.UpdateCollectionForBggIdHandler {
    final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler;
    final Set gameIdsToSync;
    final BGGCollectionSyncerRatingsImportHandler importHandler;

    BGGCollectionSyncerRatingsImportUpdateHandler(BGGCollectionSyncerRatingsImportHandler importHandler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler, Set gameIdsToSync) {
        this.importHandler = importHandler;
        this.updateHandler = updateHandler;
        this.gameIdsToSync = gameIdsToSync;
    }

    @Override
    public void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, String error, List<CollectionSyncDiff> diffItems, int changedGamesNum, int syncedPlaysNum, int syncedPlayerNum, int deletedPlaysNum, int erroredPlays, List<BGGCollectionItem> uriObjects, boolean hasMorePages) {
        // The status is cleared before either branch, so it is reset on failure too.
        BGGCollectionSyncer.setStatus(this.importHandler.collectionSyncer, null);
        if (syncStatus != BGGPlaySyncer.BGGSyncStatus.Done) {
            Log.d(this.getClass().getName(), "importForEnablingRatings could not update collection because: " + error);
            this.updateHandler.finished(false, error);
        } else {
            AppUtils.getMainActivity().notifyObservers(new ArrayList<>(gameIdsToSync));
            // With zero changed games, plays and players there is nothing to upload, so the cloud
            // is left alone.
            if (changedGamesNum + syncedPlaysNum + syncedPlayerNum > 0) {
                // Push the changed games to the cloud, then the deletions
                BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(BGGCollectionSyncer.getActivity(this.importHandler.collectionSyncer));
                if (cloudSyncer.shouldDoSync()) {
                    cloudSyncer.syncGamesWithCloud(new BGGCollectionSyncerDeletedObjectsSyncHandler(this, cloudSyncer));
                }
            }

            // Success is reported right after the cloud push is started, not from its completion
            // handler.
            updateHandler.finished(true, null);
        }

    }
}
