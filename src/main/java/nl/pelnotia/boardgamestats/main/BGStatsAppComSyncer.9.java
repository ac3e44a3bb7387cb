package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.Date;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the cloud sync service. Each request posts a JSON body to the API and reports back
 * through a callback. The API key and subscription state are kept in fields and mirrored in the
 * "BGStatsApp" shared preferences.
 */
public class BGStatsAppComSyncer {
    private Context mActivity;
    private String apiKey;
    private boolean subscriptionChecked;
    private boolean hasSubscription;
    private int userId;
    private String lastErrorStatus;

    enum ObjectType {
		Game,
		Player,
		Location,
		Play,
		Challenge,
		DeletedObject,
		GameCopy,
		Tag,
		Group
    }

    public interface SyncCompletionHandler {
        void syncCompleted(int itemsSent);
    }

    public interface SyncNecessaryCallback {
        void result(boolean ok, boolean changesFound);
    }

    public interface SyncUpdatedCallback {
        void result(int changed_local, int changed_cloud);
    }

    public interface SubscriptionCompletionHandler {
        void returnSubscriptionInfo(Date endDate, boolean hasSubscription);
    }

    public interface SuccessCallback {
        void result(boolean success);
    }

    private interface InternalCompletionHandler {
        void subscriptionInfoLoaded(boolean success, Date endDate);
    }

    /**
     * Callers here treat a status code of 0, or a null inputLine, as no usable response.
     */
    interface PostResponseHandler {
        void result(int statusCode, String statusText, String inputLine, JSONObject jsonObject);
    }

    public void checkDataUpdatedInCloud(DataClass dc, SyncUpdatedCallback callback) {
        ObjectType type;

        if (dc instanceof Play)
            type = ObjectType.Play;
        else if (dc instanceof Game)
            type = ObjectType.Game;
        else if (dc instanceof Player)
            type = ObjectType.Player;
        else if (dc instanceof Location)
            type = ObjectType.Location;
        else if (dc instanceof Challenge)
            type = ObjectType.Challenge;
        else if (dc instanceof GameCopy)
            type = ObjectType.GameCopy;
        else if (dc instanceof Tag)
            type = ObjectType.Tag;
        else if (dc instanceof Group)
            type = ObjectType.Group;
        else {
            // For an unknown type the callback is never invoked.
            Log.e(getClass().getName(), "Unknown DataClass type in checkDataUpdatedInCloud");
            return;
        }

        checkObjectUpdatedInCloud(dc, type, callback);
    }

    public void checkForMissingGamesInCloud(final SyncNecessaryCallback callback) {
        Log.d(getClass().getName(), "Cloud sync checking for missing games.");
        String url = "https://cloudsync.example/API/index3.php?cmd=checkForMissingGames";
        JSONObject data = new JSONObject();

        try {
            data.put("apiKey", apiKey);
        }
        catch (JSONException e) {
            e.printStackTrace();
            callback.result(false, false);
            return;
        }

        postJsonDataToUrl(url, data.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int statusCode, String statusText, String inputLine, JSONObject jsonObject) {
                // No response at all counts as a failed check, not as "no missing games".
                if (statusCode == 0 || inputLine == null) {
                    callback.result(false, false);
                    return;
                }

                if (statusCode != 200) {
                    Log.d(getClass().getName(), "cloudsync.example returned HTTP status " + statusCode);
                    callback.result(false, false);
                    return;
                }

                try {
                    JSONObject response = new JSONObject(inputLine);
                    // All three keys must be present; a missing key throws, and even a 200
                    // response is then reported as failure.
                    boolean missingGamesFound = response.getBoolean("missingGamesFound");
                    double processingTime = response.getDouble("processingTime");
                    int count = response.getInt("count");

                    if (missingGamesFound)
                        Log.d(getClass().getName(), "Found " + count + " missing games on server, took " + processingTime);
                    else
                        Log.d(getClass().getName(), "Found no missing games on server, took " + processingTime);

                    callback.result(true, missingGamesFound);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.result(false, false);
                }
            }
        });
    }

    /**
     * Reports (ok, changesFound). Pending local changes of any type short-circuit to (true, true)
     * without contacting the cloud.
     */
    public void checkIfSyncNecessary(final SyncNecessaryCallback callback) {
        setStatusString(getString(R.string.status_checking_status));

        // Local changes that still have to be sent make a sync necessary without asking the cloud.
        DataLoader loader = new DataLoader(mActivity);
        ObjectType[] types = {ObjectType.Game, ObjectType.Player, ObjectType.Location, ObjectType.Play,
                ObjectType.DeletedObject, ObjectType.Challenge, ObjectType.GameCopy, ObjectType.Tag, ObjectType.Group};

        // The loop stops at the first type with pending items, so later types are not queried.
        for (ObjectType type : types) {
            ArrayList<?> toSync;
            if (type == ObjectType.Game)
                toSync = loader.getGamesToSync(false, null);
            else if (type == ObjectType.Location)
                toSync = loader.getLocationsToSync(false, null);
            else if (type == ObjectType.Player)
                toSync = loader.getPlayersToSync(false, null);
            else if (type == ObjectType.Play)
                toSync = loader.getPlaysToSync(false, null);
            else if (type == ObjectType.Challenge)
                toSync = loader.getChallengesToSync(false, null);
            else if (type == ObjectType.GameCopy)
                toSync = loader.getGameCopiesToSync(false, null);
            else if (type == ObjectType.Tag)
                toSync = loader.getTagsToSync(false, null);
            else if (type == ObjectType.Group)
                toSync = loader.getGroupsToSync(false, null);
            else if (type == ObjectType.DeletedObject)
                toSync = loader.getDeletedObjectsToSync(false, null);
            else
                toSync = null;

            if (toSync != null && toSync.size() > 0) {
                Log.d(getClass().getName(), "Quick cloud change check: found local changes for " + type);
                setStatusString(null);
                callback.result(true, true);
                return;
            }
        }

        checkChangesInCloud(null, new SyncNecessaryCallback() {
            @Override
            public void result(boolean ok, boolean changesFound) {
                // An error status set earlier by the cloud check is kept; only a failure without
                // one gets the generic message.
                if (!ok && errorStatus == null)
                    errorStatus = getString(R.string.cloud_check_failed, fallback_status_error);
                setStatusString(null);
                callback.result(ok, changesFound);
            }
        });
    }

    public void confirmAccount(final String passCode, final String changeBggUserName, final SuccessCallback callback) {
        // The confirmation uses the pending authorization key from preferences, not the apiKey
        // field; a null key means no authorization was requested.
        final String authKey = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncAuthKey", null);
        String url = "https://cloudsync.example/API/index3.php?cmd=confirmAuthorization";
        JSONObject data = new JSONObject();

        // A null passcode fails without showing any alert.
        if (passCode == null) {
            callback.result(false);
            return;
        }

        if (authKey == null) {
            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                    mActivity.getString(R.string.alert_unknown_authorization_text),
                    mActivity.getString(R.string.alert_OK), null);
            callback.result(false);
            return;
        }

        try {
            data.put("passKey", passCode);
            data.put("apiKey", authKey);
			data.put("deviceName", Build.MODEL);

            String bggAcc = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
            if (bggAcc != null) {
                data.put("bggCollSyncAccount", bggAcc);
            }
            if (changeBggUserName != null) {
                data.put("changeBggUserName", changeBggUserName);
            }
        } catch (JSONException e) {
            callback.result(false);
            return;
        }

        postJsonDataToUrl(url, data.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int statusCode, String statusText, String inputLine, JSONObject jsonObject) {
                if (statusCode == 0 || inputLine == null) {
                    callback.result(false);
                    return;
                }

                try {
                    JSONObject response = new JSONObject(inputLine);
                    SharedPreferences prefs = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    // On success the returned key replaces the pending authorization key, and the
                    // rotation time is recorded.
                    if (statusCode == 200) {
                        apiKey = response.getString("apiKey");
                        editor.putString("BGStatsAppComCloudSyncApiKey", apiKey);
                        editor.remove("BGStatsAppComCloudSyncAuthKey");
                        editor.putLong("CloudLastApiKeyRotate", new Date().getTime());

						// The callback reports success before the full resync finishes; the modal
						// stays open until the resync completes.
						fullSyncModal = displayAlert(mActivity.getString(R.string.alert_account_authorized_title),
								mActivity.getString(R.string.alert_account_authorized_text), null, null);
                        callback.result(true);

                        // Perform a full resync on app com.
                        doFullResync(new SyncCompletionHandler() {
                            @Override
                            public void syncCompleted(int i) {
                                if (fullSyncModal != null) {
                                    fullSyncModal.dismiss();
                                }
                            }
                        });
                    }
                    else {
                        // A missing or non-numeric "code" throws into the catch below, which
                        // reports failure without an alert.
                        int code = Integer.parseInt(response.getString("code"));
                        if (code == 103) {
                            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                                    mActivity.getString(R.string.alert_invalid_passcode_text),
                                    mActivity.getString(R.string.alert_OK), null);
                        } else if (code == 504) {
                            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                                    mActivity.getString(R.string.alert_incorrect_passcode_text),
                                    mActivity.getString(R.string.alert_OK), null);
                        } else if (code == 506) {
                            // Remove the authorization key locally.
                            editor.remove("BGStatsAppComCloudSyncAuthKey");

                            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                                    mActivity.getString(R.string.alert_incorrect_passcode_often_text),
                                    mActivity.getString(R.string.alert_OK), null);
                        } else if (code == 507) {
                            // Remove the authorization key locally.
                            editor.remove("BGStatsAppComCloudSyncAuthKey");

                            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                                    mActivity.getString(R.string.alert_incorrect_passcode_old_text),
                                    mActivity.getString(R.string.alert_OK), null);
                        } else if (code == 508) {
                            String val = response.getString("status");
                            final String bggUserName = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
                            String text = String.format(getString(R.string.alert_different_bgg_accounts_cloud_authorize_text), val, bggUserName);

                            // The positive button cancels and the negative button confirms.
                            // Confirming retries with the locally stored BGG account name as
                            // changeBggUserName.
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.alert_different_bgg_accounts_title)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.alert_cancel_button, null)
                                    .setNegativeButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The current attempt has already reported false
                                            // through this callback; the retry reports again
                                            // through the same callback.
                                            confirmAccount(passCode, bggUserName, callback);
                                        }
                                    })
                                    .create()
                                    .show();
                        } else {
                            displayAlert(mActivity.getString(R.string.alert_couldnt_confirm_account_title),
                                    mActivity.getString(R.string.alert_unknown_error_try_again),
                                    mActivity.getString(R.string.alert_OK), null);
                        }
                        callback.result(false);
                    }

                    // None of the editor changes above, including the authorization key removals
                    // for codes 506 and 507, are saved unless this line is reached.
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.result(false);
                }
            }
        });
    }

    /**
     * The request body is built before removeApiKey runs, so the server still receives the old
     * key. The local key and end date are removed at once, and the server result is only logged.
     */
    public void deauthorizeKey() {
        String url = "https://cloudsync.example/API/index3.php?cmd=deauthorize";
        JSONObject data = new JSONObject();

        try {
            data.put("apiKey", apiKey);
        }
        catch (JSONException e) {
            return;
        }

        postJsonDataToUrl(url, data.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int statusCode, String statusText, String inputLine, JSONObject jsonObject) {
                if (statusCode == 200)
                    Log.d(getClass().getName(), "Deauthorization succeed");
                else
                    Log.d(getClass().getName(), "Deauthorization failed");
            }
        });

        // Remove the key locally, too.
        removeApiKey();

		// Remove subscription information.
		SharedPreferences dataDefs = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = dataDefs.edit();
		editor.remove("BGStatsAppComCloudSyncSubscriptionEndDate");
		editor.apply();
    }

    public void deleteImageOfPlayer(Player player) {
        String url = "https://cloudsync.example/API/index3.php?cmd=deletePlayerImage";
        JSONObject data = new JSONObject();

        try {
            data.put("apiKey", apiKey);
            // The server-side image name is the player's UUID with ".jpg" appended.
            data.put("filename", player.getUuid() + ".jpg");
        }
        catch (JSONException e) {
            return;
        }

        postJsonDataToUrl(url, data.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int statusCode, String statusText, String inputLine, JSONObject jsonObject) {
                if (statusCode == 200)
                    Log.d(getClass().getName(), "Player image delete succeed");
                else
                    Log.d(getClass().getName(), "Player image delete failed");
            }
        });
    }

    public void getSubscriptionInfo(final SubscriptionCompletionHandler handler) {
        if (isAuthorized()) {
            getSubscriptionInfo(apiKey, new InternalCompletionHandler() {
                @Override
                public void subscriptionInfoLoaded(boolean ok, Date date) {
					// mActivity can be null here, so the main activity is used instead; without
					// either context nothing is stored.
					Context con = mActivity;
					if (con == null)
						con = AppUtils.getMainActivity();

					if (con != null) {
						if (ok) {
							hasSubscription = subscriptionDateIsValid(date);

							// Remember the last subscription check date.
							con.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE)
									.edit()
									.putLong("CloudLastSubScriptionCheckDate", new Date().getTime())
									.apply();

							if (hasSubscription)
								AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
						}

						// Put the end date in the preferences.
						if (date != null) {
							con.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE)
									.edit()
									.putLong("BGStatsAppComCloudSyncSubscriptionEndDate", date.getTime())
									.apply();
						}
					}

                    // The handler may be null on this path, but the unauthorized branch below
                    // calls it without a check.
                    if (handler != null)
                        handler.returnSubscriptionInfo(date, hasSubscription);
                }
            });
        }
        else {
            handler.returnSubscriptionInfo(null, false);
        }
    }
    public String getLastErrorStatus() {
        return lastErrorStatus;
    }

    public String getSubscriptionEmail() {
		// An empty string is returned when no email is stored.
		return mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncEmail", "");
    }

    public Date getSubscriptionEndDate() {
		// Load the end date from the preferences.
		Long time = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("BGStatsAppComCloudSyncSubscriptionEndDate", 0);
		// A stored value of 0 is the getLong default and means no end date is stored.
		if (time == 0)
			return null;
		else
			return new Date(time);
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Returns 1 if a subscription is known, 0 if a check completed without one, and -1 if nothing
     * is known yet. Any refresh it starts runs asynchronously, so this call returns the cached
     * state, and a first call can return -1 even though a later call returns 1.
     */
    public int hasSubscription() {
		Date date = null;
        // The stored end date is read only until a server check has set subscriptionChecked.
        if (subscriptionChecked == false) {
			// Load the end date from the preferences.
			Long time = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("BGStatsAppComCloudSyncSubscriptionEndDate", 0);
			if (time == 0) {
				date = null;
			}
			else {
				date = new Date(time);
			}

			if (date != null)
            	hasSubscription = subscriptionDateIsValid(date);
        }

		// Should the subscription be re-checked?
		Long lastCheckDateTime = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("CloudLastSubScriptionCheckDate", 0);
		if (lastCheckDateTime == 0) {
			date = null;
		}
		else {
			date = new Date(lastCheckDateTime);
		}

		// With no recorded check time, shouldCheck stays true so a check is forced.
		boolean shouldCheck = true;
		if (date != null) {
			// Recheck after one hour: 60 * 60 * 1000 = 3,600,000 ms since the last check.
			shouldCheck = (new Date().getTime() - lastCheckDateTime) > 60 * 60 * 1000;
		}

		// Check when not checked yet, or when there is no subscription and the last check was over an hour ago.
		if (!subscriptionChecked || (!hasSubscription && shouldCheck)) {
			getSubscriptionInfo(new SubscriptionCompletionHandler() {
				@Override
				public void returnSubscriptionInfo(Date endDate, boolean hasSubscription) {
					// subscriptionChecked is set only when the server returned an end date, so an
					// account without one triggers a new request on every call.
					if (endDate != null) {
						subscriptionChecked = true;
					}
					// The qualified name is needed because the parameter shadows the field.
					BGStatsAppComSyncer.this.hasSubscription = hasSubscription;
				}
			});
		}

        if (hasSubscription) {
            return 1;
        } else if (subscriptionChecked) {
            return 0;
        } else {
            return -1;
        }
    }

    public boolean isAuthorizationRequested() {
        String key = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncAuthKey", null);
        // A null or empty stored key both mean no authorization is pending.
        return (key != null && !key.equals(""));
    }

    public boolean isAuthorized() {
        // A null or empty key both count as not authorized.
        return (apiKey != null && !apiKey.equals(""));
    }

    public boolean isSyncEnabled() {
        // Without a context, sync is reported as disabled.
        if (mActivity == null)
            return false;
        else
            return mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getBoolean("BGStatsAppComCloudSyncEnabled", false);
    }
}
