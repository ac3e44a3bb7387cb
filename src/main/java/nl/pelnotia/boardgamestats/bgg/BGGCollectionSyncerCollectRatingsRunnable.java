package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.Handler;

import java.util.List;

/**
 * Runnable that hands the values captured at construction to lambdaImport when run.
 */
public final class BGGCollectionSyncerCollectRatingsRunnable implements Runnable {
   public final BGGCollectionSyncerRatingsImportHandler f$0;
   public final Activity f$1;
   public final List f$2;
   public final boolean f$3;
   public final Handler f$4;
   public final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler f$5;

   public BGGCollectionSyncerCollectRatingsRunnable(BGGCollectionSyncerRatingsImportHandler outer, Activity activity, List items, boolean flag, Handler handler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler) {
      this.f$0 = outer;
      this.f$1 = activity;
      this.f$2 = items;
      this.f$3 = flag;
      this.f$4 = handler;
      this.f$5 = updateHandler;
   }

   @Override
   public final void run() {
      // Arguments go in the order they were given to the constructor.
      BGGCollectionSyncerRatingsImportHandler.lambdaImport(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
   }
}
