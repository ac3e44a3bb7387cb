package nl.pelnotia.boardgamestats.bgg;

import nl.pelnotia.boardgamestats.R;

class BGGCollectionSyncerRatingsImportProgressHandler implements BGGCollectionSyncer.ProgressHandler {
    final BGGCollectionSyncerRatingsImportHandler this$1;
    final BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler val$updateHandler;
    final int val$count;

    BGGCollectionSyncerRatingsImportProgressHandler(BGGCollectionSyncerRatingsImportHandler this$1, BGGCollectionSyncer.StartImportForEnablingRatingsResultHandler updateHandler, int count) {
        this.this$1 = this$1;
        this.val$updateHandler = updateHandler;
        this.val$count = count;
    }

    @Override
    public void progress(int currentNum) {
        // The number counts down as currentNum rises: with count 10, currentNum 1 shows 10 of 10
        // and 4 shows 7; currentNum 0 is capped at 10.
        this.val$updateHandler.update(String.format(BGGCollectionSyncer.getActivity(this.this$1.this$0).getString(R.string.syncing_game_x_of_y), Math.min(this.val$count, this.val$count - (currentNum - 1)), this.val$count));
    }
}
