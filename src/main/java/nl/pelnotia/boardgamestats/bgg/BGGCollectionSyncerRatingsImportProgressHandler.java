/*
 * Turns the syncer's per-game progress callbacks during the ratings import into formatted "game x
 * of y" text for the import's result handler. The format string is read from the syncer's
 * activity, and the total is fixed when the update starts.
 */
package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.R;

class BGGCollectionSyncerRatingsImportProgressHandler implements BGGCollectionSyncer.ProgressHandler {
    final BGGCollectionSyncerRatingsImportHandler importHandler;
    final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler;
    /**
     * Number of game ids handed to the update; shown as the total and also used as the cap on the
     * current number.
     */
    final int count;

    BGGCollectionSyncerRatingsImportProgressHandler(BGGCollectionSyncerRatingsImportHandler importHandler, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler, int count) {
        this.importHandler = importHandler;
        this.updateHandler = updateHandler;
        this.count = count;
    }

    @Override
    public void progress(int currentNum) {
        // The number counts down as currentNum rises: with count 10, currentNum 1 shows 10 of 10
        // and 4 shows 7; currentNum 0 is capped at 10.
        this.updateHandler.update(String.format(BGGCollectionSyncer.getActivity(this.importHandler.collectionSyncer).getString(R.string.syncing_game_x_of_y), Math.min(this.count, this.count - (currentNum - 1)), this.count));
    }
}
