package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer.BGGSyncStatus;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import org.json.JSONObject;

public class BGGCollectionSyncer {

	public interface SuccessHandler {
		void completion(boolean success, boolean changed);
	}

	public interface UpdateHandler {
		void update(String message);
	}

	interface LoadCollectionDataResultHandler {
		void completion(JSONObject jsonData, BGGSyncStatus status);
	}

	public interface LockCompletionHandler {
		void completion(boolean locked, Integer expires);
	}

	public interface ImportCollectionReturnHandler {
		boolean update(String message);
		void cancelled();
		void error(String message, String userMessage, String log);
		void expectedChanges(List<CollectionSyncChange> changes);
	}

	public interface UpdateCollectionForBggIdHandler {
		void completion(BGGSyncStatus status, String serverMessage, List<CollectionSyncDiff> diffs,
						int added, int updated, int removed, int ignored, int notFound,
						List<BGGCollectionItem> itemsAdded, boolean checkedCloud);
	}

	public interface BggChangesCheckHandler {
		void completion(boolean hasChanges, boolean scrapedChangedData, List<Integer> changedGameIds);
	}

	public interface GetCollectionResult {
		void completion(BGGSyncStatus status, List<BGGCollectionItem> gameCollection, String serverMessage);
	}

	public interface ProgressHandler {
		void progress(int progress);
	}

	public interface SyncDiffsReturnHandler {
		void completion(boolean success, int added, int updated, int removed, int ignored, int failed,
						ArrayList<String> errorLog);
		void error(String message);
		void update(String message);
	}

	private interface PostDiffsResultHandler {
		void completion(boolean success, int updated, int failed, String message, String log);
	}

	private interface PostGameCopyResultHandler {
		void completion(BGGSyncStatus status, String message);
	}

	interface ResolveDiffsResultHandler {
		void completion(boolean success, String message, List<CollectionSyncChange> changes);
		boolean update(String message);
	}

	public interface LoadInfoCallback {
		void done();
	}

	interface ImportCollectionForUserResult {
		void cancelled();
		void completion(List<BGGScrapedCollectionItem> items);
		void error(String message, String userMessage, String log);
		boolean update(String message);
	}

	private boolean useSyncLock = false;
	private Activity mActivity;


	public interface StartImportForEnablingRatingsResultHandler {
		void update(String message);
		void finished(boolean success, String failMessage);
	}
	public void startImportForEnablingRatings(boolean scrapeData, final StartImportForEnablingRatingsResultHandler updateHandler) {
		importForEnablingRatings(scrapeData, new StartImportForEnablingRatingsResultHandler() {
			@Override
			public void update(String message) {
				if (updateHandler != null) {
					updateHandler.update(message);
				}
			}

			@Override
			public void finished(boolean success, String failMessage) {
				Activity activity = AppUtils.getTopActivity();
				Log.d(getClass().getName(), "startImportForEnablingRatings completed, success: " + success);
				// The started flag is cleared whether or not the import succeeded.
				AppUtils.setSharedPreferenceBool(activity, "ratingsEnablingStarted", false); /* in any case */
				if (success) {
					// On success ratings are switched on and the initial groups are created before
					// the confirmation dialog is shown.
					AppUtils.setSharedPreferenceBool(activity, "ratingsBeingEnabled", false);
					AppUtils.setSharedPreferenceBool(activity, "EnableRatings", true);
					Group.createInitialGroups(mActivity);
					new AlertDialog.Builder(activity)
							.setTitle(R.string.title_personal_ratings)
							.setMessage("Ratings are successfully enabled.\n\n" +
									"Ratings will automatically sync with your BGG Collection.")
							.setPositiveButton(R.string.alert_OK, null).create().show();
				} else {
					// On failure the message is only logged; the caller's handler still receives
					// the original failure message.
					String defMessage = activity.getString(R.string.an_error_occurred);
					if (failMessage != null) {
						defMessage += "\n\n" + failMessage;
					}
					Log.d(getClass().getName(), "StartImportForEnablingRatings: " + defMessage);
				}
				if (updateHandler != null) {
					updateHandler.finished(success, failMessage);
				}
			}
		});
	}
	public interface DoSyncDiffsReturnHandler extends BGGCollectionSyncer.SyncDiffsReturnHandler {
		public void isThreaded();
	}

	public void syncAllDiffs(final List<CollectionSyncDiff> diffs, final BGGCollectionSyncer.SyncDiffsReturnHandler returnHandler) {
		// group the diffs per BGG ID
		Map<Integer, List<CollectionSyncDiff>> mappedDiffs = new HashMap<>();
		for (CollectionSyncDiff oneDiff : diffs) {
			Integer currentId = null;
			if (oneDiff.getCollectionItem() != null) {
				// Throws NumberFormatException if the item's BGG ID is not numeric.
				currentId = Integer.parseInt(oneDiff.getCollectionItem().getBggId());
			} else if (oneDiff.getGameCopy() != null) {
				currentId = oneDiff.getGameCopy().getGame().getBggId();
			}
			// A diff with neither a collection item nor a game copy is grouped under a null key,
			// which HashMap accepts.
			List<CollectionSyncDiff> getDiffsForBggId = mappedDiffs.get(currentId);
			if (getDiffsForBggId == null) {
				getDiffsForBggId = new ArrayList<>();
				mappedDiffs.put(currentId, getDiffsForBggId);
			}

			getDiffsForBggId.add(oneDiff);
		}

		// IDs are processed in HashMap iteration order, not in the order the diffs arrived.
		List<Integer> bggObjectIds = new ArrayList<>(mappedDiffs.keySet());
		// All counters and the error log start empty; the recursion works through the IDs from
		// index 0.
		doSyncAllDiffs(mappedDiffs, bggObjectIds, 0, 0, 0,0,0,new ArrayList<String>(), returnHandler);
	}

	public void unlockForSync(Integer lockOwnerId) {
		// Unlocking does nothing unless sync locking is turned on for this instance.
		if (!useSyncLock) {
			return;
		}

		// A null owner means this caller never obtained the lock, so another holder's lock is left
		// alone.
		if (lockOwnerId == null) {
			Log.d(getClass().getName(), "UnlockForSync: skipping unlock; not locked by this caller");
			return;
		}
		if (!isLockedForSync()) {
			Log.d(getClass().getName(), "UnlockForSync: skipping unlock; wasn't locked");
			return;
		}

		final BGStatsAppComSyncer appComSyncer = AppUtils.getCloudSyncer(mActivity);
		if (appComSyncer.isSyncEnabled() && appComSyncer.isAuthorized() && appComSyncer.hasSubscription() == 1) {
			appComSyncer.unlockForCollectionSync(new BGStatsAppComSyncer.CollectionSyncUnlockReturn() {
				@Override
				public void unlockResult(boolean success, String message) {
					if (success) {
						// The stored expiry is cleared only after the server confirms the unlock;
						// a failed unlock keeps it.
						AppUtils.setSharedPreferenceLong(mActivity, "SyncLockExpiryDate", 0L);
					}
				}
			});
		}
	}

	public void updateCollectionForGameId(final Integer bggId, boolean doDryRun, final boolean isAutoRun,
										  final UpdateCollectionForBggIdHandler completionHandler) {
		// Sync disabled, or a null or 0 ID, reports Done with no diffs and zero counts without
		// contacting BGG.
		if (!isSyncEnabled() || bggId == null || bggId == 0) {
			completionHandler.completion(BGGSyncStatus.Done, null, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, false);
			return;
		}

		// A dry run always proceeds; a real sync also requires automatic syncing to be enabled.
		if (doDryRun) {
			this.setStatus(mActivity.getString(R.string.sync_status_checking_status));
		} else if (!shouldSyncChangesAutomatically()) {
			completionHandler.completion(BGGSyncStatus.Done, null, new ArrayList<CollectionSyncDiff>(), 0, 0, 0, 0, 0, null, false);
			return;
		} else {
			this.setStatus(mActivity.getString(R.string.sync_status_syncing_game));
		}
		doUpdateCollectionForGameId(bggId, doDryRun, isAutoRun, false, false, new UpdateCollectionForBggIdHandler() {
			@Override
			public void completion(BGGSyncStatus status, String serverMessage, List<CollectionSyncDiff> diffs,
			   int added, int updated, int removed, int ignored, int notFound, List<BGGCollectionItem> itemsAdded, boolean checkedCloud) {

				setStatus(null);
				// collection items with data first, then the others
				if (itemsAdded != null && itemsAdded.size() > 0) {
					List<BGGCollectionItem> itemsWithData = new ArrayList<>();
					List<BGGCollectionItem> itemsWithNoData = new ArrayList<>();
					for (BGGCollectionItem collectionItem : itemsAdded) {
						if (!AppUtils.isEmpty(collectionItem.getRating()) && !collectionItem.getRating().equals("0") &&
								!collectionItem.getRating().equals("0.0")) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getPrivateComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getWishlistComment())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						if (!AppUtils.isEmpty(collectionItem.getPricePaid())) {
							itemsWithData.add(collectionItem);
							continue;
						}
						itemsWithNoData.add(collectionItem);
					}

					itemsAdded.clear();
					itemsAdded.addAll(itemsWithData);
					itemsAdded.addAll(itemsWithNoData);
				}
				completionHandler.completion(status, serverMessage, diffs, added, updated, removed, ignored, notFound, itemsAdded, checkedCloud);
			}

		});
	}

	public void updateCollectionForGameIds (Set<Integer> bggIds, boolean doDryRun, final boolean isAutoRun,
							   boolean pdoPartialsync, final ProgressHandler progressHandler, final UpdateCollectionForBggIdHandler completionHandler) {
		final ArrayList<CollectionSyncDiff> diffs = new ArrayList<>();
		if (!isSyncEnabled()) {
			if (completionHandler != null) {
				completionHandler.completion(BGGSyncStatus.Done, null, diffs, 0, 0, 0, 0, 0, null, false);
			}
			return;
		}
		if (doDryRun) {
			this.setStatus(mActivity.getString(R.string.sync_status_checking_status));
		} else {
			this.setStatus(mActivity.getString(R.string.sync_status_syncing_games));
		}

		// The set is copied into a list so the recursion can step through it by index.
		doUpdateCollectionForGameIds(new ArrayList<>(bggIds), doDryRun, isAutoRun, pdoPartialsync, diffs,
				0, 0, 0, 0, 0, false, progressHandler,
				new UpdateCollectionForBggIdHandler() {

					@Override
					public void completion(BGGSyncStatus status, String serverMessage, List<CollectionSyncDiff> diffs, int added, int updated, int removed, int ignored,
										   int notFound, List<BGGCollectionItem> itemsAdded, boolean checkedCloud) {
						// The status line is cleared before the caller's handler runs; that
						// handler may be null.
						setStatus(null);
						if (completionHandler != null) {
							completionHandler.completion(status, serverMessage, diffs, added, updated, removed, ignored, notFound, itemsAdded, checkedCloud);
						}
					}
				});
	}

	public void updateUnloadedPrivateDetailsForGameForCopies(List<GameCopy> copies, final SuccessHandler successHandler) {
		for (GameCopy copy: copies) {
			if (copy.hasUnloadedPrivateDetails()) {
				// we assume at this point all collection items for this bgg_id indeed have this information
				getCurrentCollectionForGameId(copies.get(0).getGame().getBggId(), false, null, null, false, new GetCollectionResult() {
					@Override
					public void completion(BGGSyncStatus status, List<BGGCollectionItem> gameCollection, String serverMessage) {
						if (status != BGGSyncStatus.Done) {
							Log.d(BGGCollectionSyncer.this.getClass().getName(), "updateUnloadedPrivateDetailsForGameForCopies could not load details.");
							successHandler.completion(false, false);
							return;
						}
						for (BGGCollectionItem item: gameCollection) {
							for (GameCopy copy: copies) {
								if (copy.getBggCollectionId() != null && copy.getBggCollectionId().equals(item.getCollectionId())) {
									copy.copyPrivateDetailsFromCollectionItem(item, true, false);
									// Each collection item updates at most one copy, the first
									// with a matching collection ID.
									break; // break inner loop
								}
							}
						}
						// Reports a change even when no collection ID matched; copies without a
						// collection ID are left untouched.
						successHandler.completion(true, true);
					}
				});
				// Return after starting the single fetch, so the handler is called once and not
				// once per copy with unloaded details.
				return;
			}
		}

		// Reached when no copy has unloaded details, including an empty list, so nothing was
		// fetched or changed.
		successHandler.completion(true, false);
	}
	public Date utcModDateForCollectionItem(BGGCollectionItem item) {
		if (item.getLastModifiedDateTime() == null) return null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The text carries no zone, so it is read as Chicago local time; 10:00:00 in winter
		// (UTC-6) becomes 16:00 UTC in the returned Date. Locale.US keeps parsing independent of
		// the device locale.
		TimeZone centralTZ = TimeZone.getTimeZone("America/Chicago");
		sdf.setTimeZone(centralTZ);
		try {
			return sdf.parse(item.getLastModifiedDateTime());
		} catch (Exception e) {
			Log.d(getClass().getName(), "Exception while parsing bggLongDate " + item.getLastModifiedDateTime() +": " + e);
			return null;
		}
	}
}
