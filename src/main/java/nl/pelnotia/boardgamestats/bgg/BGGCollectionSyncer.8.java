package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.fragments.SettingsBggCollectionSyncFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * This class keeps local games and their copies in step with the BGG collection. Settings and the
 * last check times are kept in shared preferences.
 */
public class BGGCollectionSyncer
{
	public interface ProgressHandler
	{
		/**
		 * numberLeft is the count of games still to process.
		 */
		public void progress(int numberLeft);
	}

	public interface UpdateCollectionForBggIdHandler
	{
		public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int countImported, int countUpdated, int countDeleted, int countSkipped,
				int countErrors, List<BGGCollectionItem> addedItems, boolean someUserInteractionRequired);
	}

	public interface ImportCollectionReturnHandler
	{
		/**
		 * Returning false asks the caller to cancel the import.
		 */
		public boolean update(String status);

		public void expectedChanges(List<CollectionSyncChange> changes);

		public void cancelled();

		public void error(String title, String message1, String message2);
	}

	private boolean isCheckingBGG;
	
	private boolean savedXmlDataProcessed;
	private boolean savedFirstRun;
	private List<CollectionSyncDiff> savedDiffs;
	private SettingsBggCollectionSyncFragment.CollectionImportResultHandler savedHandler;
	private BGGThingXmlReader savedReader;
	private List<CollectionSyncChange> savedChanges;

	private boolean enrichChangesDone;

	private Activity mActivity;

	private boolean pauseCheckLocalChanges;
	
	private boolean waitForFirstBGGCheck;
	
	public void checkAndProcessLocalChanges()
	{
		if (!shouldSyncChangesAutomatically()) 
			return;
		
		boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
		
		// While ratings are being enabled, local changes are never pushed. The ratings import
		// starts once and then returns. After that import has started, this call does nothing at
		// all.
		if (ratingsBeingEnabled)
		{
			boolean ratingsEnablingStarted = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsEnablingStarted", false);
			
			if (!ratingsEnablingStarted)
			{
				startImportForEnablingRatings(false, null);
				return;
			}
		
		}
		else if (!pauseCheckLocalChanges)
		{
			List<Integer> changedOrDeletedIds = new ArrayList<Integer>();
			
			DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
			
			List<Game> _games = dataLoader.getBggGamesWithCopiesNotSyncedOrAnyCopyModifiedSinceSync();
			
			StringBuilder changedObjectNames = new StringBuilder();
			for (Game game : _games)
			{
				// Games carrying the "GameEntryUuidForCollectionSync" meta are skipped. Of the
				// rest, only games with a positive BGG id are queued.
				if (((String) game.getMeta("GameEntryUuidForCollectionSync") == null))
				{
					if ((game.getBggId() != null) && (game.getBggId() > 0))
					{
						changedOrDeletedIds.add(game.getBggId());
						
						if (changedObjectNames.length() > 0)
							changedObjectNames.append(", ");
						changedObjectNames.append(game.getName());
					}
				}
			}
			
			long lastCheckTime = AppUtils.getSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", 0);
			
			// A stored 0 means no check has been recorded yet, so every deleted synced game is
			// read instead of only those deleted since a date.
			Date lastChangeCheck = (lastCheckTime == 0) ? null : new Date(lastCheckTime);

			List<DeletedObject> deletedObjects = null;
			if (lastChangeCheck == null)
			{
				deletedObjects = dataLoader.getDeletedSyncedObjects("Game");
			}
			else
			{
				deletedObjects = dataLoader.getDeletedSyncedObjectsSince("Game", lastChangeCheck);
			}
			
			StringBuilder deletedObjectIds = new StringBuilder();
			for (DeletedObject deletedObject : deletedObjects)
			{
				// A deleted object without an external id cannot be matched to a BGG game, so it
				// is left out.
				if (deletedObject.getExternalId() == null)
					continue;
				
				changedOrDeletedIds.add(deletedObject.getExternalId().intValue());

				if (deletedObjectIds.length() > 0)
					deletedObjectIds.append(", ");
				deletedObjectIds.append(deletedObject.getExternalId().toString());
			}
			
			Log.d(getClass().getName(), "CheckAndProcessLocalChanges found " + changedOrDeletedIds.size() + " games that have updated game copies since last bggSync");
			
			if (changedOrDeletedIds.size() > 0)
			{
				Log.d(getClass().getName(), "checkAndProcessLocalChanges: " + changedOrDeletedIds.size() + " changes found, processing.");

				// The HashSet makes sure a game that has both changed copies and a deletion record
				// is processed only once. Observers still get the original list, duplicates
				// included, on completion.
				updateCollectionForGameIds(new HashSet<Integer>(changedOrDeletedIds), false, true, false, 
						new ProgressHandler()
				{
					@Override
					public void progress(int numberLeft)
					{
						Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: " + numberLeft + " remaining");
					}
				},
				new UpdateCollectionForBggIdHandler()
				{
					@Override
					public void completion(BGGPlaySyncer.BGGSyncStatus status, String message, List<CollectionSyncDiff> diffs, int countImported, int countUpdated, int countDeleted, int countSkipped, 
							int countErrors, List<BGGCollectionItem> addedItems, boolean someUserInteractionRequired)
					{
						if (status != BGGPlaySyncer.BGGSyncStatus.Done)
						{
							Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: could not update collection because: " + message);
							return;
						}
						
						Log.d(BGGCollectionSyncer.this.getClass().getName(), "checkAndProcessLocalChanges: changes processed.");

						// Both check times move forward only when the sync reports Done. On any
						// other status they keep their old values, so the next call reads
						// deletions again from the earlier time and retries them.
						long newTimeStamp = (new Date()).getTime();
						
						AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", newTimeStamp);
						AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", newTimeStamp);
						
						AppUtils.getMainActivity().notifyObservers(changedOrDeletedIds);
						
						// Cloud sync runs only when this pass imported, updated or deleted
						// something. Deleted objects are sent only after the games sync has
						// completed.
						if ((countImported + countUpdated + countDeleted) > 0)
						{
							final BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);
							
							if (cloudSyncer.shouldDoSync())
							{
								cloudSyncer.syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler()
								{
									@Override
									public void syncCompleted(int gamesSynced)
									{
										cloudSyncer.syncDeletedObjectsWithCloud(null);
									}
								});
							}
						}
						
					}
				});
				
				return;
			}
			
			// Nothing was found, but both times are still set to now so the next deletion query
			// starts from this point.
			long newTimeStamp = (new Date()).getTime();
			
			AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", newTimeStamp);
			AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForDeletions", newTimeStamp);
		}
		
	}
	
	public void checkChangesOnBggIfApplicable()
	{
		if (waitForFirstBGGCheck || !shouldCheckForChanges() || isCheckingBGG)
			return;
		
		boolean changesFound = quickScanFoundChanges();
		final Date lastQuickScan = lastQuickScan();
		Date dateNow = new Date();
		
		// Two waiting windows apply. Once a quick scan has found changes, there is no rescan until
		// 15 minutes after that scan. Otherwise a rescan waits only until the scan is over 5
		// minutes old. For example, a scan 10 minutes ago that found changes is skipped, while one
		// that found none is run again.
		if (changesFound && (lastQuickScan != null)
		&& (lastQuickScan.getTime() + (15 * 60 * 1000) > dateNow.getTime()))
		{
			Log.d(getClass().getName(), "checkChangesOnBggIfApplicable: changes were already found, scan again interval not reached.");
			return;
		}
		
		// Only scan again once the last quick scan is more than 5 minutes old
		if ((lastQuickScan != null) && (lastQuickScan.getTime() + (5 * 60 * 1000) >= dateNow.getTime()))
			return;

		Log.d(getClass().getName(), "checkChangesOnBggIfApplicable: last quick scan was long enough ago.");
			
		quickCheckAndProcessBggChanges(null, null);
	}
	
	public void clearSavedData()
	{
		savedDiffs = null;
		savedReader = null;
		savedFirstRun = false;
		savedHandler = null;
	}
	
	/**
	 * The name is filled in only when the item has none. Every other field is overwritten, even
	 * with null. A quantity that is not numeric makes Integer.valueOf throw NumberFormatException.
	 */
	public void copyThingDataIntoCollectionItem(BGGThing thing, BGGCollectionItem item)
	{
		if (item.getName() == null)
			item.setName(thing.getName());
		
		item.setScrapedCollectionItem(false);
		item.setHasXmlThingProperties(true);
		item.setImageUrl(thing.getImage());
		item.setThumbUrl(thing.getThumbnail());
		item.setYear(thing.getYearPublished());
		
		item.setMinPlayers(thing.getMinPlayers());
		item.setMaxPlayers(thing.getMaxPlayers());
		item.setMinPlayTime(thing.getMinPlayTime());
		item.setMaxPlayTime(thing.getMaxPlayTime());
		item.setMinAge(thing.getMinAge());
		
		item.setPrivateComment(thing.getPrivateComment());
		item.setWishlistComment(thing.getWishlistComment());
		item.setComment(thing.getComment());
		
		item.setPricePaid(thing.getPricePaid());
		item.setPricePaidCurrency(thing.getPricePaidCurrency());
		item.setCurrentPrice(thing.getCurrentPrice());
		item.setCurrentPriceCurrency(thing.getCurrentPriceCurrency());
		
		item.setHasPartsList(thing.getHasPartsList());
		item.setWantPartsList(thing.getWantPartsList());
		
		item.setTradeCondition(thing.getTradeCondition());
		item.setBarcode(thing.getBarcode());
		
		item.setRating(thing.getRating());
		// A rating of "N/A" is stored as no rating.
		if ((item.getRating() != null) && (item.getRating().equals("N/A")))
			item.setRating(null);

		Integer quantity = null;
		if (!AppUtils.isEmpty(thing.getQuantity()))
			quantity = Integer.valueOf(thing.getQuantity());
		item.setQuantity(quantity);
		
		item.setAcquisitionDate(thing.getAcquisitionDate());
		item.setAcquiredFrom(thing.getAcquiredFrom());
		item.setInventoryLocation(thing.getInventoryLocation());
		
		// Only the first version is used. Its publishers and languages are joined with ", ".
		if ((thing.getVersions() != null) && (thing.getVersions().size() > 0))
		{
			BGGThingVersion firstVersion = thing.getVersions().get(0);
			
			item.setVersionId(firstVersion.getVersionId());
			item.setVersionName(firstVersion.getName());
			item.setVersionYear(firstVersion.getYearPublished());
			item.setVersionImageUrl(firstVersion.getImage());
			item.setVersionThumbUrl(firstVersion.getThumbnail());

			String publishers = (firstVersion.getPublishers() == null) ? null : TextUtils.join(", ", firstVersion.getPublishers());
			item.setPublishers(publishers);

			String languages = (firstVersion.getLanguages() == null) ? null : TextUtils.join(", ", firstVersion.getLanguages());
			item.setLanguages(languages);
		}
	
		item.setCustomImageId(thing.getCustomImageId());
		
		// When a custom image is set, the thing's own image and thumbnail replace the first
		// version's, because this step runs after the version block.
		if (thing.getCustomImageId() != null)
		{
			item.setVersionImageUrl(thing.getImage());
			item.setVersionThumbUrl(thing.getThumbnail());
		}
	}
	
	/**
	 * All three sync preferences change together, and listeners are told through settingsChanged.
	 */
	public void disableSync()
	{
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", false);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncSyncChangesAutomatically", false);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", false);
		
		settingsChanged();
	}
	
	/**
	 * This sets the same three preferences as disableSync, all to true.
	 */
	public void enableSync()
	{
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", true);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncSyncChangesAutomatically", true);
		AppUtils.setSharedPreferenceBool(mActivity, "BGGCollectionSyncCheckForChanges", true);
		
		settingsChanged();
	}
	
	/**
	 * enrichChangesDone is set before the loop runs, even when the list is empty. Items with no
	 * entry in collectionMap keep their scraped data. Matched items get the thing's lastModified
	 * as both their last and earliest modification time.
	 */
	public void enrichChanges(List<CollectionSyncChange> changes, Map<Long, BGGThing> collectionMap)
	{
		enrichChangesDone = true;
		
		Log.d(getClass().getName(), "importCollection: updating changes with data from bggThingXMLReader");
		
		for (CollectionSyncChange change : changes)
		{
			List<BGGCollectionItem> changeCollectionItems = collectionItemsFromScrapedCollectionItems(change.getBggCollectionItems());
			
			for (BGGCollectionItem eachCollectionItem : changeCollectionItems)
			{
				BGGThing bggThing = collectionMap.get(eachCollectionItem.getCollectionId());
				if (bggThing != null)
				{
					eachCollectionItem.setLastModifiedDateTime(bggThing.getLastModified());
					eachCollectionItem.setEarliestModifiedDateTime(bggThing.getLastModified());
					copyThingDataIntoCollectionItem(bggThing, eachCollectionItem);
				}
			}
			
			List<CollectionSyncDiff> diffs = getDiffsForGameWithCollectionItems(changeCollectionItems, change.getBggGameId(), true);
			change.setDiffs(diffs);
			
			// A change without differences is taken as already in step with BGG.
			if (!change.containsChanges())
			{
				// No changes: mark the game as synced up to its most recently modified copy
				Game game = gameForCollectionSyncWithBggId(change.getBggGameId(), diffs, true);
				if (game != null)
				{
					// This finds the latest modification time among the game's copies. lastBggSync
					// is written and saved only when it differs, which avoids a needless database
					// save.
					Date maxModDate = null;
					for (GameCopy eachCopy : game.getCopies())
					{
						if ((maxModDate != null) && !eachCopy.getModificationDateTime().after(maxModDate))
							continue;
						
						maxModDate = eachCopy.getModificationDateTime();
					}
					
					if ((maxModDate != null) && !maxModDate.equals(game.getLastBggSync()))
					{
						game.setLastBggSync(maxModDate);
						
						game.saveToDatabase(mActivity);
					}
				}
			}
		}
	}
	
	/**
	 * Diffs are left untouched when the map is null, the item is missing or deleted, or no thing
	 * matches.
	 */
	public void enrichDiffsWithCollectionMap(List<CollectionSyncDiff> diffs, Map<Long, BGGThing> collectionMap)
	{
		for (CollectionSyncDiff eachDiff : diffs)
		{
			if ((eachDiff.getCollectionItem() != null)
			&& (eachDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.CollectionItemDeleted)
			&& (collectionMap != null))
			{
				BGGThing bggThing = collectionMap.get(eachDiff.getCollectionItem().getCollectionId());
				BGGCollectionItem collectionItem = eachDiff.getCollectionItem();
				
				if (bggThing != null)
				{
					collectionItem.setLastModifiedDateTime(bggThing.getLastModified());
					collectionItem.setEarliestModifiedDateTime(bggThing.getLastModified());
					copyThingDataIntoCollectionItem(bggThing, collectionItem);
					
					// The flag is true when the local game copy side leads: newer, new or deleted.
					// A result of None downgrades the status to NoDifference.
					eachDiff.setDifference(eachDiff.gameCopyAndCollectionItemDifference(
							(eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyNewer)
							|| (eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.NewGameCopy)
							|| (eachDiff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted)));
					
					if (eachDiff.getDifference() == CollectionSyncDiff.Difference.None)
						eachDiff.setSyncDiffStatus(CollectionSyncDiff.SyncDiffStatus.NoDifference);
				}
			}
		}
	}
	
	public List<CollectionSyncChange> getSavedChanges()
	{
		return savedChanges;
	}
	
	public List<CollectionSyncDiff> getSavedDiffs()
	{
		return savedDiffs;
	}

	public boolean getSavedFirstRun()
	{
		return savedFirstRun;
	}
	
	public SettingsBggCollectionSyncFragment.CollectionImportResultHandler getSavedHandler()
	{
		return savedHandler;
	}

	public BGGThingXmlReader getSavedReader()
	{
		return savedReader;
	}

	public interface GetCollectionResult
	{
		public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> items, String errorDescription);
	}
	
	/**
	 * This reports Done with a null list when sync is disabled or ratings are enabled or being
	 * enabled. Callers must handle a null list even with a Done status.
	 */
	public void getStatelessCollectionItems(final Integer bggId, final GetCollectionResult completionHandler)
	{
		if (!isSyncEnabled())
		{
			completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, null, null);
			return;
		}
		
		boolean ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false);
		if (!ratingsBeingEnabled)
			ratingsBeingEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
		
		if (ratingsBeingEnabled)
		{
			completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, null, null);
			return;
		}
		
		getCurrentCollectionForGameId(bggId, true, null, null, false, new GetCollectionResult()
		{
			@Override
			public void completion(BGGPlaySyncer.BGGSyncStatus status, List<BGGCollectionItem> collectionItems, String errorDescription)
			{
				if (status != BGGPlaySyncer.BGGSyncStatus.Done)
				{
					Log.d(getClass().getName(), "getStatelessCollectionItems: could not load collection for gameId " + bggId);
					completionHandler.completion(status, null, null);
					return;
				}
				
				List<BGGCollectionItem> returnItems = new ArrayList<BGGCollectionItem>();
				
				// Only keep collection items without any collection state
				for (BGGCollectionItem eachCollectionItem : collectionItems)
				{
					if (!eachCollectionItem.hasState())
						returnItems.add(eachCollectionItem);
				}
				
				completionHandler.completion(status, returnItems, null);
			}
		});
	}
	
	public void importCollection(final BGGThingXmlReader bggThingXmlReader, final ImportCollectionReturnHandler importCollectionReturnHandler)
	{
		if (AppUtils.getBggAuthorizer().getLoggedInUser() == null)
		{	
			String loggingInToBGG = mActivity.getString(R.string.sync_satus_logging_in_to_bgg);
			// When update returns false, the import is cancelled before any login attempt.
			if (!importCollectionReturnHandler.update(loggingInToBGG))
			{
				importCollectionReturnHandler.cancelled();
				return;
			}
			
			AppUtils.getBggAuthorizer().doLogin(mActivity, false, new BGGAuthorizer.BGGLoginResultHandler()
			{
				@Override
				public void handleResult(String username, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
				{
					if (username == null)
					{
						importCollectionReturnHandler.error(mActivity.getString(R.string.could_not_login_to_bgg), null, null);
						return;
					}
					// After a successful login the method runs again from the top, now taking the
					// logged-in path.
					importCollection(bggThingXmlReader, importCollectionReturnHandler);
				}
			});
			
			return;
		}
		
		String loggedInUser = AppUtils.getBggAuthorizer().getLoggedInUser();
		boolean ratingEnabled = (AppUtils.getSharedPreferenceBool(mActivity, "EnableRatings", false) 
				|| AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false));
		
		boolean ratingsOnlyAllowGamesWithStatuses = 
				ratingEnabled && 
				AppUtils.getSharedPreferenceBool(mActivity, "CollectionSyncOnlyAddGameswithStatus", false);
		
		// statuses and statusDescriptions are parallel lists and must stay the same length and
		// order. The wishlisted label is null when mActivity is null.
		List<Integer> statuses = ratingEnabled 
				? Arrays.asList(0) 
				: Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9); 
		List<String> statusDescriptions = ratingEnabled 
				? Arrays.asList(mActivity.getString(R.string.all)) 
				: Arrays.asList(
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusOwned),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreviouslyOwned),
						(mActivity == null) ? null : mActivity.getString(R.string.status_name_wishlisted),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToBuy),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantToPlay),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusPreordered),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusForTrade),
						CollectionStatus.stringForStatus(mActivity, CollectionStatus.CollectionStatusType.statusWantInTrade));
		
		lockForSync(new LockCompletionHandler()
		{
			@Override
			public void lockAcquired()
			{
			}
		});
	}

	public boolean isSavedXmlDataProcessed()
	{
		return savedXmlDataProcessed;
	}
	
	
	/**
	 * Sync counts as enabled only with a logged-in BGG user and the initialized preference set.
	 */
	public boolean isSyncEnabled()
	{
		BGGAuthorizer bggAuthorizer = AppUtils.getBggAuthorizer();
		if (bggAuthorizer.getLoggedInUser() == null)
			return false;
		
		return AppUtils.getSharedPreferenceBool(mActivity, "BGGCollectionSyncInitialized", false);
	}
	
}
