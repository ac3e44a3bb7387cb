/*
 * Holds the arguments of one collectRatings call so that whoever runs it chooses the thread and
 * the moment the collection happens.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.Handler;

import java.util.List;

/**
 * Runnable that hands the values captured at construction to collectRatings when run.
 */
public final class BGGCollectionSyncerCollectRatingsRunnable implements Runnable {
   public final BGGCollectionSyncerRatingsImportHandler importHandler;
   public final Activity activity;
   /**
    * A raw List; nothing here checks its elements, and it is passed on as given.
    */
   public final List things;
   public final boolean isTest;
   /**
    * This handler is only passed on to collectRatings; nothing is posted to it here.
    */
   public final Handler handler;
   public final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler;

   public BGGCollectionSyncerCollectRatingsRunnable(BGGCollectionSyncerRatingsImportHandler importHandler, Activity activity, List things, boolean isTest, Handler handler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler resultHandler) {
      this.importHandler = importHandler;
      this.activity = activity;
      this.things = things;
      this.isTest = isTest;
      this.handler = handler;
      this.resultHandler = resultHandler;
   }

   @Override
   public final void run() {
      // Arguments go in the order they were given to the constructor.
      BGGCollectionSyncerRatingsImportHandler.collectRatings(this.importHandler, this.activity, this.things, this.isTest, this.handler, this.resultHandler);
   }
}
