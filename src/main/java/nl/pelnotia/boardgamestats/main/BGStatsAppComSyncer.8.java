package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.TagLink;
import nl.pelnotia.boardgamestats.database.TaggableDataClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the bgstatsapp.com API. Each call posts JSON to API_URL_BASE with a "cmd" query
 * parameter and reports back through a callback instead of a return value.
 */
public class BGStatsAppComSyncer {

    static final String API_URL_BASE = "https://bgstatsapp.com/API/index3.php";
    private static final String CLOUD_SYNC_API_KEY = "BGStatsAppComCloudSyncApiKey";

    private static final String CLOUD_SYNC_EMAIL = "BGStatsAppComCloudSyncEmail";
    private static final String CLOUD_SYNC_AUTHKEY = "BGStatsAppComCloudSyncAuthKey";
    private static final String LAST_API_KEY_ROTATE = "CloudLastApiKeyRotate";
    /**
     * Used as a prefix: syncObjects appends the ObjectType name, giving one key per type such as
     * "CloudLastReceivedSyncOfPlay". Renaming an ObjectType constant therefore orphans its stored
     * checkpoint.
     */
    private static final String LAST_RECEIVED_SYNC_OF = "CloudLastReceivedSyncOf";

    public enum AuthorizationType {
        EXISTING_ACCOUNT,
        NEW_ACCOUNT
    }

    public interface SyncCompletionHandler {
        void syncCompleted(int updatedCount);
    }

    public interface SyncCallbackHandler {
        void syncDone(boolean success, int updatedOrRetrievedCount, int sentCount, String message);
    }

    private interface CloudResultsHandler {
        void objectsRetrieved(boolean success, JSONArray objects, String serverTime);
    }

    public interface SuccessCallback {
        void result(boolean success);
    }

    public interface SubscriptionExtensionCallback {
        void result(boolean success, Date expirationDate, String errorMessage);
    }

    interface PostResponseHandler {
        void result(int httpResponseCode, String errorMessage, String httpResponseBody, JSONObject putByUser);
    }

    /**
     * These names also form preference keys through LAST_RECEIVED_SYNC_OF, so they must stay
     * stable.
     */
    enum ObjectType {
        Game,
        Player,
        Location,
        Play,
        Challenge,
        DeletedObject, GameCopy, Tag, Group,
    }

    private enum GetMode {
        OPTIONAL,
        FORCE,
    }

    enum SendMode {
        OPTIONAL,
        FORCE
    }

    public void addSubscriptionDays(int numDays, String transactionIdentifier, SubscriptionExtensionCallback resultHandler) {
        JSONObject requestBodyPayload = new JSONObject();
        try {
            requestBodyPayload.put("apiKey", apiKey);
            requestBodyPayload.put("dayCount", numDays);
            requestBodyPayload.put("transactionIdentifier", transactionIdentifier);
        } catch (JSONException e) {
            resultHandler.result(false, null, e.getMessage());
            return;
        }
        String url = API_URL_BASE + "?cmd=addSubscriptionPeriod";
        postJsonDataToUrl(url, requestBodyPayload.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpResponseCode, String errorMessage, String httpResponseBody, JSONObject putByUser) {
                // Code 0 or a null body means no usable response. In that case errorMessage
                // carries the reason.
                if (httpResponseCode == 0 || httpResponseBody == null) {
                    // some kind of error
                    resultHandler.result(false, null, errorMessage);
                    return;
                }

                // success
                Date updatedExpDate = null;
                try {
                    JSONObject jsonResponse = new JSONObject(httpResponseBody);
                    // getString throws when "expirationDate" is absent, which reports failure
                    // through the catch below rather than success with a null date.
                    String expDateStr = jsonResponse.getString("expirationDate");
                    if (expDateStr != null) {
                        // Locale.US keeps the digit parsing independent of the device locale. The
                        // date has no time or zone, so it parses to midnight in the device's
                        // default time zone, e.g. "2025-03-01" becomes 00:00 local on that day.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        updatedExpDate = sdf.parse(expDateStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.result(false, null, e.getMessage());
                    return;
                }

                // Reached only when the response parsed and held an expiration date.
                resultHandler.result(true, updatedExpDate, null);
            }
        });
    }

    public void authorizeAccount(String email, AuthorizationType authType, final SuccessCallback callback) {
        JSONObject requestBodyPayload = new JSONObject();
        try {
            requestBodyPayload.put("email", email);
            requestBodyPayload.put("deviceName", Build.MODEL);
            // The collection sync account is sent only when one is set. A mismatch with the
            // server's record comes back as error 508.
            String bggCollectionSyncUsername = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
            if (bggCollectionSyncUsername != null) {
                requestBodyPayload.put("bggCollSyncAccount", bggCollectionSyncUsername);
            }
        } catch (JSONException e) {
            callback.result(false);
            return;
        }

        // NEW_ACCOUNT registers a new account; anything else asks the server to authorize this
        // device for an existing one.
        String url = API_URL_BASE + (authType == AuthorizationType.NEW_ACCOUNT ? "?cmd=register" : "?cmd=authorize");
        postJsonDataToUrl(url, requestBodyPayload.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpResponseCode, String errorMessage, String httpResponseBody, JSONObject putByUser) {
                // Failure is reported only when the user dismisses the alert, so the callback runs
                // after the dialog closes rather than straight away.
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.result(false);
                    }
                };
                if (httpResponseCode == 0 || httpResponseBody == null) {
                    // some kind of error
                    displayAlert(
                            mActivity.getString(R.string.alert_connection_failed_title),
                            String.format(mActivity.getString(R.string.alert_connection_failed_text), errorMessage),
                            mActivity.getString(R.string.alert_OK),
                            onDismissListener
                    );
                    return;
                }

                // some success (or just plain error?)

                try {
                    JSONObject jsonResponse = new JSONObject(httpResponseBody);
                    // Any non-200 response must still be a JSON body; if it cannot be parsed, the
                    // catch below reports failure.
                    if (httpResponseCode == 200) {
                        // success
                        String newApiKey = jsonResponse.getString("apiKey");
                        SharedPreferences.Editor prefsEditor = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString(CLOUD_SYNC_EMAIL, email);
                        if (authType == AuthorizationType.NEW_ACCOUNT) {
                            // The field is set before prefsEditor.apply() so that doFirstSync,
                            // started just below, already uses the new key while the preference
                            // write is still pending.
                            apiKey = newApiKey;
                            prefsEditor.putString(CLOUD_SYNC_API_KEY, newApiKey);
                            // This alert has no button, so it stays open until the first sync's
                            // completion handler dismisses it.
                            fullSyncModal = displayAlert(
                                    mActivity.getString(R.string.alert_account_created_title),
                                    mActivity.getString(R.string.alert_account_created_text),
                                    null,
                                    null
                            );

                            // do FIRST sync
                            doFirstSync(new SyncCompletionHandler() {
                                @Override
                                public void syncCompleted(int updatedCount) {
                                    if (fullSyncModal != null) {
                                        fullSyncModal.dismiss();
                                    }
                                }
                            });

                            // The key was just issued, so the rotation clock starts now.
                            prefsEditor.putLong(LAST_API_KEY_ROTATE, new Date().getTime());
                        } else {
                            // For an existing account the returned key is kept only under
                            // CLOUD_SYNC_AUTHKEY. The active apiKey field and CLOUD_SYNC_API_KEY
                            // are left unchanged here.
                            prefsEditor.putString(CLOUD_SYNC_AUTHKEY, newApiKey);
                            displayAlert(
                                    mActivity.getString(R.string.alert_authorization_requested_title),
                                    mActivity.getString(R.string.alert_authorization_requested_text),
                                    mActivity.getString(R.string.alert_OK),
                                    null
                            );
                        }
                        prefsEditor.apply();
                        // Called right after the first sync is started, not after it completes;
                        // fullSyncModal is what stays up until the sync finishes.
                        callback.result(true);
                    } else {
                        // some error
                        int errorCode = Integer.parseInt(jsonResponse.getString("code"));
                        switch (errorCode) {
                            case 501:
                                // already exists
                                displayAlert(
                                        mActivity.getString(R.string.alert_existing_email_title),
                                        mActivity.getString(R.string.alert_existing_email_text),
                                        mActivity.getString(R.string.alert_OK),
                                        onDismissListener
                                );

                                break;
                            case 503:
                                // failed to authorize because email address not found
                                displayAlert(
                                        mActivity.getString(R.string.alert_email_not_found_title),
                                        mActivity.getString(R.string.alert_email_not_found_text),
                                        mActivity.getString(R.string.alert_cancel_button),
                                        onDismissListener
                                );

                                break;
                            case 101:
                                // failed to create new account because email not correctly formatted
                                displayAlert(
                                        mActivity.getString(R.string.alert_invalid_email_title),
                                        mActivity.getString(R.string.alert_invalid_email_text),
                                        mActivity.getString(R.string.alert_OK),
                                        onDismissListener
                                );
                                break;
                            case 504:
                                // failed to send authorization email to address
                                displayAlert(
                                        mActivity.getString(R.string.alert_mail_not_sent_title),
                                        mActivity.getString(R.string.alert_mail_not_sent_text),
                                        mActivity.getString(R.string.alert_OK),
                                        onDismissListener
                                );
                                break;
                            case 508:
                                // collection sync account mismatch, show dialog
                                String status = jsonResponse.getString("status");
                                displayAlert(
                                        mActivity.getString(R.string.alert_different_bgg_accounts_title),
                                        String.format(mActivity.getString(R.string.alert_different_bgg_accounts_cloud_error), status),
                                        mActivity.getString(R.string.alert_OK),
                                        null
                                );
                                break;
                            default:
                                // some unknown error
                                if (authType == AuthorizationType.NEW_ACCOUNT) {
                                    displayAlert(
                                            mActivity.getString(R.string.alert_couldnt_create_account_title),
                                            mActivity.getString(R.string.alert_unknown_error_try_again),
                                            mActivity.getString(R.string.alert_OK),
                                            onDismissListener
                                    );
                                } else {
                                    displayAlert(
                                            mActivity.getString(R.string.alert_couldnt_authorize_account_title),
                                            mActivity.getString(R.string.alert_unknown_error_try_again),
                                            mActivity.getString(R.string.alert_OK),
                                            onDismissListener
                                    );

                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.result(false);
                }

            }
        });

    }

    public void changeCollectionSyncAccount(String newUserName, final SuccessCallback successCallback) {
        JSONObject requestBodyPayload = new JSONObject();
        try {
            requestBodyPayload.put("apiKey", apiKey);
            requestBodyPayload.put("userName", newUserName);
        } catch (JSONException e) {
            successCallback.result(false);
            return;
        }
        String url = API_URL_BASE + "?cmd=changeCollSyncAccount";
        postJsonDataToUrl(url, requestBodyPayload.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpResponseCode, String errorMessage, String httpResponseBody, JSONObject putByUser) {
                // Success needs both HTTP 200 and a body that parses as a JSON object; its
                // contents are not read.
                if (httpResponseCode == 200 && httpResponseBody != null) {
                    try {
                        // the response has to be valid JSON
                        new JSONObject(httpResponseBody);
                        successCallback.result(true);
                    } catch (Exception e) {
                        successCallback.result(false);
                        e.printStackTrace();
                    }
                } else {
                    successCallback.result(false);
                }
            }
        });

    }

    /**
     * Used both as the Context for preferences and string resources and as the owner of the alerts
     * shown.
     */
    private Context mActivity;
    private String apiKey;

    /**
     * Downloads objects of one type first and, only if that works, uploads local changes. The
     * callback receives the download count and the upload count.
     */
    private void syncObjects(ObjectType objectType, SendMode sendMode, GetMode getMode, final SyncCallbackHandler callback) {

        final ObjectType typeOfObject = objectType;
        final SendMode eventualSendMode = sendMode;
        // Taken before the download starts and handed to the upload step as the sync date for the
        // objects sent.
        final Date cloudSyncStart = new Date(); // only if syncing with cloud succeeds do we set the last sync date
        Log.d(getClass().getName(), "Getting objects of type " + objectType + " from cloud");
        getObjectsFromCloud(objectType, getMode, null, new CloudResultsHandler() {
            @Override
            public void objectsRetrieved(boolean success, JSONArray objects, String lastSync) {
                if (success) {
                    Log.d(getClass().getName(), "Processing objects of type " + typeOfObject + " from cloud");
                    // Objects from the cloud are handled in overwrite mode only when both the send
                    // and get modes are FORCE; any other combination passes false.
                    handleRetrievedObjects(objects, typeOfObject, (eventualSendMode == SendMode.FORCE && getMode == GetMode.FORCE), new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean success, int updatedOrRetrievedCount, int ignored, String error) {
                            Log.d(getClass().getName(), "Processed " + updatedOrRetrievedCount + " objects of type " + typeOfObject + " from cloud");
                            // A failed download skips the upload entirely, so local changes are
                            // never sent on top of an incomplete merge.
                            if (!success) {
                                Log.d(getClass().getName(), "No success updating " + typeOfObject + "s from cloud, let's not send changes to cloud then.");
                                callback.syncDone(false, 0, 0, error);
                                return;
                            }
                            // success
                            AppUtils.setSharedPreferenceString(mActivity, LAST_RECEIVED_SYNC_OF + typeOfObject, lastSync);
                            if (typeOfObject == ObjectType.Play) {
                                // plays from the cloud have been checked for expansions
                                AppUtils.setSharedPreferenceBool(mActivity, "checkedForPlaysWithExpansions", true);
                            }

                            // Caches are cleared only when something actually changed, so a sync
                            // with no incoming objects keeps them.
                            if (updatedOrRetrievedCount > 0) {
                                // objects were updated from the cloud, so the cached data is outdated
                                AppUtils.getDataLoader(mActivity).clearCaches();
                            }
                            syncUpdatedObjectsToCloud(typeOfObject, eventualSendMode, cloudSyncStart, new SyncCallbackHandler() {
                                @Override
                                public void syncDone(boolean success, int ignored, int numUploaded, String error) {
                                    Log.d(getClass().getName(), "Syncing objects of type " + typeOfObject + " done");
                                    // The download count captured above is reported together with
                                    // the upload count from this step.
                                    callback.syncDone(success, updatedOrRetrievedCount, numUploaded, error);
                                }
                            });
                        }
                    });
                } else {
                    Log.d(getClass().getName(), "No success updating " + typeOfObject + "s from cloud, let's not send changes to cloud then.");
                    callback.syncDone(false, 0 , 0, null);
                }

            }
        });
    }

    /**
     * Shows progressVerb while syncing and clears it afterwards. errorStatus keeps only the first
     * failure; the suffix (3) marks deletions and (4) the other types.
     */
    private void syncObjectsWithCloud(final ObjectType objectType, String progressVerb, final String errorStatusString, final SyncCompletionHandler syncCompletionHandler) {
        setStatusString(progressVerb);
        if (objectType == ObjectType.DeletedObject) {
            syncDeletedObjects(SendMode.OPTIONAL, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int ignored, int numUploaded, String errorString) {
                    if (!success && errorStatus == null) {
                        errorStatus = errorStatusString + " (3)";
                    }
                    setStatusString(null);
                    if (syncCompletionHandler != null) {
                        // For deletions the handler receives the number uploaded, while for other
                        // types it receives the number updated from the cloud.
                        syncCompletionHandler.syncCompleted(numUploaded);
                    }
                }
            });
        } else {
            syncObjects(objectType, SendMode.OPTIONAL, GetMode.OPTIONAL, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int numUpdated, int ignored, String errorString) {
                    if (!success && errorStatus == null) {
                        errorStatus = errorStatusString + " (4)";
                    }
                    setStatusString(null);
                    if (syncCompletionHandler != null) {
                        syncCompletionHandler.syncCompleted(numUpdated);
                    }
                }
            });
        }
    }

    private void syncUpdatedObjectsToCloud(ObjectType objectType, SendMode sendMode, Date eventualSyncDate, SyncCallbackHandler callback) {

        DataLoader dl = new DataLoader(mActivity);
        ArrayList objects = null;
        if (objectType == ObjectType.Game) {
            objects = dl.getGamesToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Location) {
            objects = dl.getLocationsToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Player) {
            objects = dl.getPlayersToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Play) {
            objects = dl.getPlaysToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Challenge) {
            objects = dl.getChallengesToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.GameCopy) {
            objects = dl.getGameCopiesToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Tag) {
            objects = dl.getTagsToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        } else if (objectType == ObjectType.Group) {
            objects = dl.getGroupsToSync(sendMode == SendMode.FORCE, eventualSyncDate);
        }

        if (objects != null && !objects.isEmpty() ) {
            // A forced upload of plays runs on a single background thread. Its result is posted
            // back to the main looper so the callback runs on the same thread as in the other
            // branches.
            if (sendMode == SendMode.FORCE && objectType == ObjectType.Play) {
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                final Handler handler = new Handler(Looper.getMainLooper());
                final ArrayList finalObjects = objects;
                final Date finalCloudUpdateCheckpoint = eventualSyncDate;
                final SyncCallbackHandler finalCallback = callback;
                executor.execute(() -> savePlaysToCloud((ArrayList<Play>) finalObjects, true, finalCloudUpdateCheckpoint, new SyncCallbackHandler() {
                    @Override
                    public void syncDone(boolean success, int updatedCount, int sentCount, String message) {
                        // report the result on the main thread
                        handler.post(() -> finalCallback.syncDone(success, updatedCount, sentCount, message));
                    }
                }));
            } else if (objectType == ObjectType.Play) {
                // Non-forced play uploads and all other types run on the calling thread.
                savePlaysToCloud((ArrayList<Play>) objects, sendMode == SendMode.FORCE, eventualSyncDate, callback);
            } else {
                saveObjectsToCloud(objects, objectType, sendMode, eventualSyncDate, callback);
            }
        } else {
            // An empty set, or a type with no branch above such as DeletedObject, counts as a
            // successful sync of zero objects.
            callback.syncDone(true, 0, 0, "no objects");
        }
    }

    /**
     * Builds the JSON array sent for an object's tags. Links without a tag are skipped. pinId is
     * left out when null or 0, and metaData when null or empty. Returns "[]" when there are no
     * usable links and null if building the JSON fails.
     */
    private String tagsJsonStringFrom(TaggableDataClass taggable) {
        try {
            JSONArray tagsJson = new JSONArray();
            for (TagLink tagLink : taggable.getTagLinks()) {
                if (tagLink.getTag() != null) {
                    JSONObject tagJson = new JSONObject();
                    tagJson.put("uuid", tagLink.getTag().getUuid());
                    if (tagLink.getBggPinId() != null && tagLink.getBggPinId().longValue() != 0L) {
                        tagJson.put("pinId", tagLink.getBggPinId());
                    }
                    if (tagLink.getMetaData() != null && tagLink.getMetaData().length() > 0) {
                        tagJson.put("metaData", tagLink.getMetaData());
                    }
                    tagsJson.put(tagJson);
                }
            }
            return tagsJson.toString();
        } catch (JSONException e) {
            Log.d(getClass().getName(), "tagsJsonStringFrom: " + e);
            return null;
        }
    }

    /**
     * Uuids not present in objectMap are ignored. Each match is saved on its own, so an exception
     * partway through leaves the earlier entries already marked as synced.
     */
    private void updateDeletedObjects(JSONArray uuids, HashMap<String, DeletedObject> objectMap, Date syncDate, Context context) throws JSONException {
        // mark the deleted objects with the given uuids as synced
        for (int i = 0; i < uuids.length(); i++) {
            DeletedObject deletedObject = objectMap.get(uuids.getString(i));
            if (deletedObject != null) {
                deletedObject.setLastCloudSync(syncDate);
                deletedObject.saveToDatabase(context);
            }
        }
    }

}
