/*
 * Defers a call to the import handler's onChangesFound, with the game id set, test flag and result
 * handler fixed at construction. The thread that calls run is the one on which the handler reports
 * success or starts the collection update.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.Set;

/**
 * Runnable that hands the captured game id set, flag and handler to onChangesFound when run.
 */
public final class BGGCollectionSyncerRatingChangesFoundRunnable implements Runnable {
   public final BGGCollectionSyncerRatingsImportHandler importHandler;
   public final Set gameIdsToSync;
   public final boolean isTest;
   public final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler;

   public BGGCollectionSyncerRatingChangesFoundRunnable(BGGCollectionSyncerRatingsImportHandler importHandler, Set gameIdsToSync, boolean isTest, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
      this.importHandler = importHandler;
      this.gameIdsToSync = gameIdsToSync;
      this.isTest = isTest;
      this.resultHandler = resultHandler;
   }

   @Override
   public final void run() {
      // Goes through the static bridge to the private instance method, so an empty set makes the
      // result handler report success at once.
      BGGCollectionSyncerRatingsImportHandler.onChangesFound(this.importHandler, this.gameIdsToSync, this.isTest, this.resultHandler);
   }
}
