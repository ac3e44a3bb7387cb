/*
 * Receives the result of one round of diff syncing and decides how the overall sync goes on. The
 * one-element arrays are shared with the code that created this handler, so flags and running
 * counts written here are seen there. When the round reported itself threaded, the next
 * doSyncAllDiffs round starts on a new single-thread executor with the counts so far added in.
 * Otherwise the counts are only added into the shared array. A failure without parse errors ends
 * the sync through the return handler.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BGGCollectionSyncerSyncAllDiffsHandler implements BGGCollectionSyncer.DoSyncDiffsReturnHandler {
    /**
     * A shared one-element flag, set to true by error and by a failure that carries no parse
     * errors.
     */
    final boolean[] hasError;
    final BGGCollectionSyncer.SyncDiffsReturnHandler syncDiffsReturnHandler;
    final boolean[] isThreaded;
    /**
     * Running totals, in this order: added, updated, updatedOptional, deleted, errored.
     */
    final int[] addedAndUpdatedNumbers;
    final ArrayList invalidItems;
    final Map diffsPerBggGameId;
    final List newGameIds;
    final BGGCollectionSyncer syncer;

    BGGCollectionSyncerSyncAllDiffsHandler(BGGCollectionSyncer syncer, boolean[] hasError, BGGCollectionSyncer.SyncDiffsReturnHandler syncDiffsReturnHandler, boolean[] isThreaded, int[] addedAndUpdatedNumbers, ArrayList invalidItems, Map diffsPerBggGameId, List newGameIds) {
        this.syncer = syncer;
        this.hasError = hasError;
        this.syncDiffsReturnHandler = syncDiffsReturnHandler;
        this.isThreaded = isThreaded;
        this.addedAndUpdatedNumbers = addedAndUpdatedNumbers;
        this.invalidItems = invalidItems;
        this.diffsPerBggGameId = diffsPerBggGameId;
        this.newGameIds = newGameIds;
    }

    @Override
    public void update(String status) {
    }

    @Override
    public void completion(boolean success, int added, int updated, int updatedOptional, int deleted, int errored, ArrayList<String> parseErrors) {
        // A failure that carries parse errors is not fatal: only the first parse error is kept as
        // an invalid item, and syncing goes on.
        if (!success && parseErrors.size() == 0) {
            this.hasError[0] = true;
            this.syncDiffsReturnHandler.completion(false, this.addedAndUpdatedNumbers[0], this.addedAndUpdatedNumbers[1], this.addedAndUpdatedNumbers[2], this.addedAndUpdatedNumbers[3], this.addedAndUpdatedNumbers[4], this.invalidItems);
        } else {
            if (parseErrors.size() > 0) {
                this.invalidItems.add(parseErrors.get(0));
            }

            if (this.isThreaded[0]) {
                // Example: totals {2,1,0,0,0} and a round with added 3 pass 5 as added to the next
                // round, while the array itself is left unchanged here.
                ExecutorService syncExec = Executors.newSingleThreadExecutor();
                syncExec.execute(() -> {
                    BGGCollectionSyncer.doSyncAllDiffs(this.syncer, this.diffsPerBggGameId, this.newGameIds, added + this.addedAndUpdatedNumbers[0], updated + this.addedAndUpdatedNumbers[1], updatedOptional + this.addedAndUpdatedNumbers[2], deleted + this.addedAndUpdatedNumbers[3], errored + this.addedAndUpdatedNumbers[4], this.invalidItems, this.syncDiffsReturnHandler);
                });
                syncExec.shutdown();
            } else {
                this.addedAndUpdatedNumbers[0] += added;
                this.addedAndUpdatedNumbers[1] += updated;
                this.addedAndUpdatedNumbers[2] += updatedOptional;
                this.addedAndUpdatedNumbers[3] += deleted;
                this.addedAndUpdatedNumbers[4] += errored;
            }
        }

    }

    @Override
    public void error(String errorMsg) {
        this.hasError[0] = true;
        this.syncDiffsReturnHandler.error(errorMsg);
    }

    @Override
    public void isThreaded() {
        this.isThreaded[0] = true;
    }
}
