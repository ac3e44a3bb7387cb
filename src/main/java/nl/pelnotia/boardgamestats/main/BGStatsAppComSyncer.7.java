package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DeletedObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs local objects with bgstatsapp.com, one object type at a time, and reports progress through
 * status strings.
 */
public class BGStatsAppComSyncer {
	private Context mActivity;
	private String apiKey;
	
	/**
	 * Receives the HTTP status, message and body of a POST. Status 0 or a null body counts as no
	 * usable answer.
	 */
	interface PostResponseHandler {
		void result(int statusCode, String httpMessage, String responseBody, JSONObject responseJson);
	}
	
	/**
	 * FORCE adds forceUpdate to the deletion request, selects deleted objects with the force flag,
	 * and skips the deleted-object step in syncAllObjects.
	 */
	enum SendMode {
		OPTIONAL,
		FORCE,
	}
	
	public interface SyncCompletionHandler {
		void syncCompleted(int totalReceivedUpdateCount);
	}
	
	/**
	 * Reports one sync step. For deleted objects the count arrives in removedObjectsCount.
	 */
	public interface SyncCallbackHandler {
		void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String jsonResponseBody);
	}
	
	enum ObjectType { Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group }
	
	private enum GetMode {
		OPTIONAL,
		FORCE,
	}
	
	private void syncAllObjects(SendMode sendMode, GetMode getMode, SyncCompletionHandler completionHandler) {
		// A one-element array lets the nested callbacks add to the running total, since captured
		// locals must be effectively final.
		final int[] totalReceivedUpdateCount = new int[]{0};
		
		// Tags are always synced first; the status text is only shown when tagging is active.
		boolean tagging = AppUtils.hasTagging(mActivity);
		
		if (tagging) {
			setStatusString(getString(R.string.status_syncing_tags));
		}
		
		// Each object type is synced only after the previous one succeeded.
		syncObjects(ObjectType.Tag, sendMode, getMode, new SyncCallbackHandler() {
			@Override
			public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
				if (success == false) {
					// Only the first failure's message is kept; later failures leave errorStatus
					// unchanged.
					if (errorStatus == null)
					{
						errorStatus = getString(R.string.status_tags_sync_failed, fallback_status_error);
					}
					setStatusString(null);
					completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
					return;
				}
				totalReceivedUpdateCount[0] += updatedObjectsCount;
				
				AppUtils.setSharedPreferenceBool(mActivity, "taggingMaxBggPinIdValid", true);
				
				if (tagging) {
					setStatusString(getString(R.string.status_syncing_groups));
				}
				
				syncObjects(ObjectType.Group, sendMode, getMode, new SyncCallbackHandler() {
					@Override
					public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
						if (success == false) {
							if (errorStatus == null) { errorStatus = getString(R.string.status_groups_sync_failed, fallback_status_error); }
							setStatusString(null);
							completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
							return;
						}
						totalReceivedUpdateCount[0] += updatedObjectsCount;
						
						setStatusString(getString(R.string.status_syncing_games));
						syncObjects(ObjectType.Game, sendMode, getMode, new SyncCallbackHandler() {
							@Override
							public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
								if (success == false) {
									if (errorStatus == null) { errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error); }
									setStatusString(null);
									completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
									return;
								}
								
								totalReceivedUpdateCount[0] += updatedObjectsCount;
								
								setStatusString(getString(R.string.status_syncing_game_copies));
								syncObjects(ObjectType.GameCopy, sendMode, getMode, new SyncCallbackHandler() {
									@Override
									public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
										if (success == false) {
											if (errorStatus == null) { errorStatus = getString(R.string.status_game_copies_sync_failed, fallback_status_error); }
											setStatusString(null);
											completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
											return;
										}
										totalReceivedUpdateCount[0] += updatedObjectsCount;
		
										setStatusString(getString(R.string.status_syncing_players));
										
										syncObjects(ObjectType.Player, sendMode, getMode, new SyncCallbackHandler() {
											@Override
											public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
												if (success == false) {
													if (errorStatus == null) { errorStatus = getString(R.string.status_players_sync_failed, fallback_status_error); }
													setStatusString(null);
													completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
													return;
												}
												totalReceivedUpdateCount[0] += updatedObjectsCount;
												
												setStatusString(getString(R.string.status_syncing_locations, fallback_status_error));
												syncObjects(ObjectType.Location, sendMode, getMode, new SyncCallbackHandler() {
													@Override
													public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
														if (success == false) {
															if (errorStatus == null) { errorStatus = getString(R.string.status_locations_sync_failed, fallback_status_error); }
															setStatusString(null);
															completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
															return;
														}
														totalReceivedUpdateCount[0] += updatedObjectsCount;
														
														setStatusString(getString(R.string.status_syncing_plays));
														syncObjects(ObjectType.Play, sendMode, getMode, new SyncCallbackHandler() {
															@Override
															public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
																if (success == false) {
																	// The failed play response body is appended to the
																	// status text in parentheses.
																	if (errorStatus == null) { errorStatus = getString(R.string.status_plays_sync_failed, fallback_status_error) + " (" + responseBody + ")"; }
																	setStatusString(null);
																	completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
																	return;
																}
																totalReceivedUpdateCount[0] += updatedObjectsCount;
																
																setStatusString(getString(R.string.status_syncing_challenges));
																syncObjects(ObjectType.Challenge, sendMode, getMode, new SyncCallbackHandler() {
																	@Override
																	public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
																		if (success == false) {
																			if (errorStatus == null) { errorStatus = getString(R.string.status_challenges_sync_failed, fallback_status_error); }
																			setStatusString(null);
																			completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
																			return;
																		}
																		totalReceivedUpdateCount[0] += updatedObjectsCount;
																		
																		// This flag is cleared only after all object types
																		// have synced without error.
																		AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncTryMatchingWithoutUuid", false);
																		
																		// In FORCE mode the deleted-object step is skipped,
																		// and the chain ends here with the sync time
																		// recorded.
																		if (sendMode == SendMode.FORCE) {
																			setStatusString(null);
																			AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new Date().getTime());
																			if (completionHandler != null) {
																				completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
																			}
																			return;
																		}
																		
																		setStatusString(getString(R.string.status_syncing_cleaning_up));
																		// The callback does not check its success flag, so
																		// the sync time and completion are always recorded
																		// once this step answers.
																		syncDeletedObjects(sendMode, new SyncCallbackHandler() { public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
																			setStatusString(null);
																			// The deleted-object step always reports 0 updated
																			// objects, so this adds nothing to the total.
																			totalReceivedUpdateCount[0] += updatedObjectsCount;
																			AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new Date().getTime());
																		
																			if (AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically()) {
																				AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", 0L);
																				AppUtils.getBggCollectionSyncer().checkAndProcessLocalChanges();
																			}
																		
																			Log.d(getClass().getName(), "Syncing completed");
																			if (completionHandler != null) {
																				completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
																			}
																		}});
																	}
																});
															}
														});
													}
												});
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}
	
	private void syncDeletedObjects(SendMode sendMode, final SyncCallbackHandler callback) {
		Log.d(getClass().getName(), "Sending deleted objects to cloud");
		DataLoader dataLoader = new DataLoader(mActivity);
		
		Date nowDate = new Date();
		
		// The same nowDate is used to select objects and later to mark the answered ones, so both
		// steps use one timestamp.
		final ArrayList<DeletedObject> deletedObjects = dataLoader.getDeletedObjectsToSync(sendMode == SendMode.FORCE, nowDate);
		
		// With nothing to send, no request is made and the step reports success with zero counts.
		if (deletedObjects == null || deletedObjects.size() == 0) {
			callback.syncDone(true, 0, 0, null);
			return;
		}
		
		// Create JSON request
		JSONObject postData = new JSONObject();
		
		// Deleted objects by UUID, used to update them once the cloud has answered.
		final HashMap<String, DeletedObject> objectsForUUID = new HashMap<>();
		
		try {
			JSONArray deletedObjectsData = new JSONArray();
			for (DeletedObject deletedObject : deletedObjects) {
				JSONObject deletedObjectData = new JSONObject();
				deletedObjectData.put("uuid", deletedObject.getUuid());
				deletedObjectData.put("objectType", deletedObject.getObjectType());
				deletedObjectData.put("modificationDateTime", cloudStringFromDate(deletedObject.getModificationDateTime()));
				// A UUID that appears twice keeps only its last DeletedObject here.
				objectsForUUID.put(deletedObject.getUuid(), deletedObject);
				deletedObjectsData.put(deletedObjectData);
			}
			postData.put("apiKey", apiKey);
			postData.put("deletedObjects", deletedObjectsData);
			// The server receives forceUpdate true only in FORCE mode.
			postData.put("forceUpdate", sendMode == SendMode.FORCE);
		} catch (JSONException e) {
			e.printStackTrace();
			// Bad local data: Bail out.
			callback.syncDone(false, 0, 0, null);
			return;
		}
		
		postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=deleteObjects", postData.toString(), false, new PostResponseHandler() {
			public void result(int result, String httpMessage, String responseBody, JSONObject responseJson) {
				if (result == 200 && responseBody != null) {
					JSONObject responseData = null;
					
					try {
						responseData = new JSONObject(responseBody);
						
						String error = responseData.optString("error");
						// Any non-empty error string fails the step. Only "NotAuthorized" also
						// shows an alert.
						if (error != null && !error.equals("")) {
							if (error.equals("NotAuthorized")) { displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null); }
							callback.syncDone(false, 0, 0, null);
							return;
						}
					
						// getJSONArray throws if one of these keys is missing. The catch below
						// then reports failure, and no local object is updated.
						JSONArray successfulObjects = responseData.getJSONArray("deleted");
						JSONArray conflictingObjects = responseData.getJSONArray("conflicts");
						JSONArray notFoundObjects = responseData.getJSONArray("notfound");
						JSONArray errors = responseData.getJSONArray("errors");
						JSONArray messages = responseData.getJSONArray("messages");
						
						Log.d(getClass().getName(), "Results for DeletedObjects: " + successfulObjects.length() + " deleted, " + conflictingObjects.length() + " conflicts, " + notFoundObjects.length() + " notfound, " + errors.length() + " with error with messages: " + messages);
						
						// Conflicts are not counted. With 3 deleted, 1 notfound and 2 conflicts,
						// this gives 4.
						int totalUpdated = successfulObjects.length() + notFoundObjects.length();
						updateDeletedObjects(successfulObjects, objectsForUUID, nowDate, mActivity);
						updateDeletedObjects(notFoundObjects, objectsForUUID, nowDate, mActivity);
						// Conflicting objects are marked as handled only in OPTIONAL mode, so
						// FORCE mode leaves them to be sent again.
						if (sendMode == SendMode.OPTIONAL) {
							updateDeletedObjects(conflictingObjects, objectsForUUID, nowDate, mActivity);
						}
						
						// The count is reported as removed objects, not updated ones.
						callback.syncDone(true, 0, totalUpdated, null);
					} catch (Exception e) {
						e.printStackTrace();
						callback.syncDone(false, 0, 0, null);
						return;
					}
				} else if (result == 404 && responseBody != null) {
					displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
					AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", true);
					callback.syncDone(false, 0, 0, null);
					
				} else if (result != 0 && responseBody != null) {
					Log.d(getClass().getName(), "BGStatsApp.com returned HTTP status " + result);
					callback.syncDone(false, 0, 0, null);
				} else {
					callback.syncDone(false, 0, 0, null);
				}
			}
			
		});
	}
}
