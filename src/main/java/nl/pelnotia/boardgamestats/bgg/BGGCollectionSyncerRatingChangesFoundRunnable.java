package nl.pelnotia.boardgamestats.bgg;

import java.util.Set;

/**
 * Runnable that hands the captured game id set, flag and handler to lambdaSync when run.
 */
public final class BGGCollectionSyncerRatingChangesFoundRunnable implements Runnable {
   public final BGGCollectionSyncerRatingsImportHandler f$0;
   public final Set f$1;
   public final boolean f$2;
   public final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler f$3;

   public BGGCollectionSyncerRatingChangesFoundRunnable(BGGCollectionSyncerRatingsImportHandler outer, Set items, boolean flag, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler) {
      this.f$0 = outer;
      this.f$1 = items;
      this.f$2 = flag;
      this.f$3 = updateHandler;
   }

   @Override
   public final void run() {
      BGGCollectionSyncerRatingsImportHandler.lambdaSync(this.f$0, this.f$1, this.f$2, this.f$3);
   }
}
