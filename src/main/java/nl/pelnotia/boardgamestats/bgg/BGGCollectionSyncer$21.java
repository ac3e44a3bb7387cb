package nl.pelnotia.boardgamestats.bgg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one-element arrays are shared with the code that created this handler, so flags and counts
 * set here are visible there.
 */
class BGGCollectionSyncer$21 implements BGGCollectionSyncer.DoSyncDiffsReturnHandler {
    final boolean[] val$hasError;
    final BGGCollectionSyncer.SyncDiffsReturnHandler val$syncDiffsReturnHandler;
    final boolean[] val$isThreaded;
    final int[] val$addedAndUpdatedNumbers;
    final ArrayList val$invalidItems;
    final Map val$diffsPerBggGameId;
    final List val$newGameIds;
    final BGGCollectionSyncer this$0;

    BGGCollectionSyncer$21(BGGCollectionSyncer this$0, boolean[] hasError, BGGCollectionSyncer.SyncDiffsReturnHandler syncDiffsReturnHandler, boolean[] isThreaded, int[] addedAndUpdatedNumbers, ArrayList invalidItems, Map diffsPerBggGameId, List newGameIds) {
        this.this$0 = this$0;
        this.val$hasError = hasError;
        this.val$syncDiffsReturnHandler = syncDiffsReturnHandler;
        this.val$isThreaded = isThreaded;
        this.val$addedAndUpdatedNumbers = addedAndUpdatedNumbers;
        this.val$invalidItems = invalidItems;
        this.val$diffsPerBggGameId = diffsPerBggGameId;
        this.val$newGameIds = newGameIds;
    }

    @Override
    public void update(String status) {
    }

    @Override
    public void completion(boolean success, int added, int updated, int updatedOptional, int deleted, int errored, ArrayList<String> parseErrors) {
        // A failure that carries a parse error is not treated as fatal; the run goes on and keeps
        // the error as an invalid item.
        if (!success && parseErrors.size() == 0) {
            this.val$hasError[0] = true;
            this.val$syncDiffsReturnHandler.completion(false, this.val$addedAndUpdatedNumbers[0], this.val$addedAndUpdatedNumbers[1], this.val$addedAndUpdatedNumbers[2], this.val$addedAndUpdatedNumbers[3], this.val$addedAndUpdatedNumbers[4], this.val$invalidItems);
        } else {
            if (parseErrors.size() > 0) {
                // Only the first parse error of each batch is kept.
                this.val$invalidItems.add(parseErrors.get(0));
            }

            // isThreaded() must be called before completion for this branch to be taken.
            if (this.val$isThreaded[0]) {
                ExecutorService syncExec = Executors.newSingleThreadExecutor();
                syncExec.execute(() -> {
                    // Totals are passed on as sums rather than stored, e.g. added 3 with 2 already
                    // counted gives 5; array slots are added, updated, updatedOptional, deleted,
                    // errored.
                    BGGCollectionSyncer.doSyncAllDiffs(this.this$0, this.val$diffsPerBggGameId, this.val$newGameIds, added + this.val$addedAndUpdatedNumbers[0], updated + this.val$addedAndUpdatedNumbers[1], updatedOptional + this.val$addedAndUpdatedNumbers[2], deleted + this.val$addedAndUpdatedNumbers[3], errored + this.val$addedAndUpdatedNumbers[4], this.val$invalidItems, this.val$syncDiffsReturnHandler);
                });
                syncExec.shutdown();
            } else {
                // Without threading the counts are only accumulated here and are reported later by
                // whoever reads the array.
                this.val$addedAndUpdatedNumbers[0] += added;
                this.val$addedAndUpdatedNumbers[1] += updated;
                this.val$addedAndUpdatedNumbers[2] += updatedOptional;
                this.val$addedAndUpdatedNumbers[3] += deleted;
                this.val$addedAndUpdatedNumbers[4] += errored;
            }
        }

    }

    @Override
    public void error(String errorMsg) {
        this.val$hasError[0] = true;
        this.val$syncDiffsReturnHandler.error(errorMsg);
    }

    @Override
    public void isThreaded() {
        this.val$isThreaded[0] = true;
    }
}
