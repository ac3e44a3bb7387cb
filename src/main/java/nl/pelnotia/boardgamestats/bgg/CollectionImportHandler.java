/*
 * Carries the results of a user's collection import through the sync. On completion it compares
 * the scraped items with the local collection on a background thread. It then resolves unknown
 * diffs on the main thread and, when the thing reader finished without error, enriches the
 * completed changes with the reader's collection map before passing them to the return handler.
 * The cancel, stop and error paths each clear pauseCheckLocalChanges, release the sync lock under
 * lockKey and notify the return handler.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;

class CollectionImportHandler implements BGGCollectionSyncer.ImportCollectionForUserResult {

	final BGGCollectionSyncer syncer;
	final BGGCollectionSyncer.ImportCollectionReturnHandler importCollectionReturnHandler;
	final BGGThingXmlReader bggThingXmlReader;
	/**
	 * Passed to syncer.unlockForSync when the import is cancelled, stopped or fails.
	 */
	final Integer lockKey;

	CollectionImportHandler(BGGCollectionSyncer syncer, BGGCollectionSyncer.ImportCollectionReturnHandler importCollectionReturnHandler, BGGThingXmlReader bggThingXmlReader, Integer lockKey) {
		this.syncer = syncer;
		this.importCollectionReturnHandler = importCollectionReturnHandler;;
		this.bggThingXmlReader = bggThingXmlReader;
		this.lockKey = lockKey;
	}

	@Override
	public void cancelled() {
		syncer.pauseCheckLocalChanges = false;
		syncer.setStatus(syncer.mActivity.getString(R.string.sync_status_load_collection_cancelled));
		syncer.setStatus(null);

		// The thing reader is optional; when present it is cancelled so it stops together with the
		// collection import.
		if (null != bggThingXmlReader) {
			bggThingXmlReader.cancel();
		}

		syncer.unlockForSync(lockKey);
		importCollectionReturnHandler.cancelled();
	}

	@Override
	public void completion(List<BGGScrapedCollectionItem> scrapedItems) {
		// The return handler's update result acts as a continue flag: false runs the same teardown
		// as cancelled() and no comparison starts.
		if (!importCollectionReturnHandler.update(syncer.mActivity.getString(R.string.sync_status_comparing_collection))) {
			syncer.pauseCheckLocalChanges = false;
			syncer.setStatus(syncer.mActivity.getString(R.string.sync_status_load_collection_cancelled));
			syncer.setStatus(null);
			if (null != bggThingXmlReader) {
				bggThingXmlReader.cancel();
			}
			syncer.unlockForSync(lockKey);
			importCollectionReturnHandler.cancelled();
			return;
		}

		// The comparison runs off the main thread, and the handler bound to the main looper posts
		// the diffs back so they are resolved on the UI thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			//background thread

			List<CollectionSyncChange> diffs = syncer.findChangesInCollection(scrapedItems, true);

			handler.post(() -> {
				//UI Thread work here
				syncer.resolveUnknownDiffs(diffs, null, new BGGCollectionSyncer.ResolveDiffsResultHandler() {
					@Override
					public boolean update(String message) {
						//once BGGThingXmlReader has finished without error, don't forward updates from here
						if (null != bggThingXmlReader && bggThingXmlReader.done() && !bggThingXmlReader.error()) {
							return false;
						}

						return importCollectionReturnHandler.update(message);
					}

					@Override
					public void completion(boolean success, String message, List<CollectionSyncChange> changesCompleted) {
						syncer.pauseCheckLocalChanges = false;
						// Only a finished reader without error counts; a null reader gives false.
						boolean thingReaderSuccess = (null != bggThingXmlReader && bggThingXmlReader.done() && !bggThingXmlReader.error());

						// The import stops only when both the diff resolution and the thing reader
						// failed; for example, success=false with a finished, error-free reader
						// still delivers changesCompleted.
						if (!success && !thingReaderSuccess) {
							if (null != bggThingXmlReader) {
								bggThingXmlReader.cancel();
							}

							syncer.setStatus(syncer.mActivity.getString(R.string.sync_status_load_collection_stopped));
							syncer.setStatus(null);
							syncer.unlockForSync(lockKey);
							importCollectionReturnHandler.cancelled();
						}
						else {
							if (thingReaderSuccess) {
								// Enrichment with the reader's collection map runs on its own
								// background thread, and the result is delivered on the main
								// thread.
								ExecutorService enrichExecutor = Executors.newSingleThreadExecutor();
								enrichExecutor.execute(() -> {
									//background thread
									syncer.enrichChanges(changesCompleted, bggThingXmlReader.getCollectionMap());

									handler.post(() -> {
										//UI thread
										syncer.setStatus(null);
										importCollectionReturnHandler.expectedChanges(changesCompleted);
									});
								});
								enrichExecutor.shutdown();
							}
							else {
								syncer.setStatus(null);
								importCollectionReturnHandler.expectedChanges(changesCompleted);
							}
						}
					}
				});
			});
		});
		// shutdown() lets the submitted task run to its end and lets the single worker thread
		// finish afterwards.
		executor.shutdown();
	}

	@Override
	public void error(String title, String message, String status) {
		syncer.setStatus(syncer.mActivity.getString(R.string.sync_status_load_collection_failed));
		syncer.setStatus(null);
		syncer.unlockForSync(lockKey);
		syncer.pauseCheckLocalChanges = false;
		// The status is set and then cleared, the lock is released and the pause lifted before
		// title, message and status pass on unchanged.
		importCollectionReturnHandler.error(title, message, status);
	}

	@Override
	public boolean update(String message) {
		// Progress messages pass straight through, and the boolean is the return handler's
		// continue flag, as used in completion.
		return importCollectionReturnHandler.update(message);
	}
}
