package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import java.util.Date;
import java.util.Timer;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Synchronises the local data with the cloud sync service.
public class BGStatsAppComSyncer {

    public static final String PREFS_CLOUD_SYNC_INVITATION_OPT_OUT = "BGStatsAppComCloudSyncInvitationOptOut";
    public static final String PREFS_TRY_MATCHING_WITHOUT_UUID = "BGStatsAppComCloudSyncTryMatchingWithoutUuid";
    public static final String PREFS_CLOUD_SYNC_NEEDS_REAUTHORIZATION = "BGStatsAppComCloudSyncReauthorizationNeeded";
    private int BATCH_SIZE = 100;
    private static final String PREFS_IS_SYNC_ENABLED = "BGStatsAppComCloudSyncEnabled";
    public static final String PREFS_EMAIL = "BGStatsAppComCloudSyncEmail";
    private static final String PREFS_API_KEY = "BGStatsAppComCloudSyncApiKey";
    private static final String PREFS_API_AUTH_KEY = "BGStatsAppComCloudSyncAuthKey";
    private static final String CLOUD_TOTAL_NUMBER_OF_PLAYS_TO_SEND = "CloudTotalNumberOfPlaysToSend";
    private static final String PREFS_SUBSCRIPTION_END_DATE = "BGStatsAppComCloudSyncSubscriptionEndDate";
    public static final String CLOUD_LAST_SUCCESSFUL_SYNC = "CloudLastSuccessfulSync";
    public static final String CLOUD_LAST_API_KEY_ROTATE = "CloudLastApiKeyRotate";
    /**
     * Used as a prefix. The ObjectType name is appended per type.
     */
    private static final String CLOUD_LAST_RECEIVED_SYNC_OF_ = "CloudLastReceivedSyncOf";
    private static final String CLOUD_LAST_SUBSCRIPTION_CHECK_DATE = "CloudLastSubScriptionCheckDate";

    /**
     * Static, so it is shared by all syncer instances.
     */
    private static boolean errorAlertDisplayed;
    private final String JSON_TAG_UUID = "uuid";

    private final String JSON_TAG_META_DATA = "metaData";
    private final String JSON_TAG_PIN_ID = "pinId";
    private int userId;
    private final String fallback_status_syncing;
    private final String fallback_status_error;
    private AlertDialog fullSyncModal;
    private String currentSyncStatus;
    private String lastErrorStatus;
    private boolean isSyncing;
    private boolean subscriptionChecked;
    private boolean hasSubscription;
    private Timer hideStatusTimer;
    private String lastAlertText;
    private Context mActivity;

    private static final String BGSAPP_CHECK_CHANGES_URL = "https://cloudsync.example/API/index3.php?cmd=checkChangesInCloud";
    private static final String BGSAPP_REGISTER_USER_URL = "https://cloudsync.example/API/index3.php?cmd=register";
    private static final String BGSAPP_AUTHORIZE_USER_URL = "https://cloudsync.example/API/index3.php?cmd=authorize";
    private static final String BGSAPP_CONFIRM_USER_URL = "https://cloudsync.example/API/index3.php?cmd=confirmAuthorization";
    private static final String BGSAPP_BASE_HOST = "https://cloudsync.example";

    private String apiKey;
    private static final String BGSAPP_SAVE_OBJECTS_URL = "https://cloudsync.example/API/index3.php?cmd=saveObjects";
    private static final String BGSAPP_GET_OBJECTS_URL = "https://cloudsync.example/API/index3.php?cmd=getObjects";
    private static final String BGSAPP_DELETE_OBJECTS_URL = "https://cloudsync.example/API/index3.php?cmd=deleteObjects";
    private static final String BGSAPP_SUBSCRIPTION_INFO_URL = "https://cloudsync.example/API/index3.php?cmd=getSubscriptionInfo";
    private static final String BGSAPP_SUBSCRIPTION_ADD_URL = "https://cloudsync.example/API/index3.php?cmd=addSubscriptionPeriod";
    private static final String BGSAPP_CHECK_FOR_MISSING_GAMES_URL = "https://cloudsync.example/API/index3.php?cmd=checkForMissingGames";
    private static final String BGSAPP_POST_PLAYER_IMAGE_URL = "https://cloudsync.example/API/index3.php?cmd=postPlayerImage";
    private static final String BGSAPP_DELETE_PLAYER_IMAGE_URL = "https://cloudsync.example/API/index3.php?cmd=deletePlayerImage";
    private static final String BGSAPP_ROTATE_KEY_URL = "https://cloudsync.example/API/index3.php?cmd=rotateKey";
    private static final String BGSAPP_DEAUTHORIZE_KEY_URL = "https://cloudsync.example/API/index3.php?cmd=deauthorize";
    private static final String BGSAPP_LOCK_FOR_COLLECTION_SYNC_URL = "https://cloudsync.example/API/index3.php?cmd=lockForCollectionSync";
    private static final String BGSAPP_UPDATE_COLL_SYNC_ACCOUNT_URL = "https://cloudsync.example/API/index3.php?cmd=updateCollSyncAccount";
    private static final String BGSAPP_CHANGE_COLL_SYNC_ACCOUNT_URL = "https://cloudsync.example/API/index3.php?cmd=changeCollSyncAccount";

    /**
     * The first placeholder fills the image file name and the second fills the random query value.
     */
    private static final String BGSAPP_PLAYER_IMAGE_URL = "https://cloudsync.example/API/player-images/%s.jpg?random=%s";
    private static final String BGSAPP_BASE_URL = "https://cloudsync.example/API/index3.php?";
    private String errorStatus;

    public BGStatsAppComSyncer(Context mActivity) {
        this.mActivity = mActivity;
        // Mode 0 is MODE_PRIVATE. The key is read once here and is null if none was stored.
        apiKey = mActivity.getSharedPreferences("BGStatsApp", 0).getString(PREFS_API_KEY, null);
        fallback_status_syncing = this.mActivity.getString(R.string.status_syncing_with_cloud);
        fallback_status_error = this.mActivity.getString(R.string.status_sync_error);
    }

    private void checkChangesInCloud(ObjectType[] onObjectTypeList, SyncNecessaryCallback callback) {
        JSONObject postDict = new JSONObject();
        try {
            if(onObjectTypeList == null) {
                // A null list means every type except DeletedObject, which is never checked by
                // default.
                onObjectTypeList = new ObjectType[]{ObjectType.Game, ObjectType.Player, ObjectType.Location, ObjectType.Play, ObjectType.Challenge, ObjectType.GameCopy, ObjectType.Tag, ObjectType.Group};
            }
            // With no stored key, put with a null value leaves apiKey out of the request instead
            // of sending null.
            postDict.put("apiKey", apiKey);
            for(ObjectType objType: onObjectTypeList) {
                // The preference key is the prefix plus the enum name, e.g.
                // "CloudLastReceivedSyncOfPlay".
                String lastDateReceivedString = AppUtils.getSharedPreferenceString(mActivity, CLOUD_LAST_RECEIVED_SYNC_OF_ + objType, null);
                // The first type with no stored date reports a needed sync without asking the
                // server, so later types in the list are not checked.
                if(lastDateReceivedString == null) {
                    // we have not received a sync of this object ever, so apparently there are still changes on the cloud
                    callback.result(true, true);
                    return;
                }
                // Each type adds its own field, e.g. "changesSincePlay", holding the stored date
                // string unchanged.
                postDict.put("changesSince"+objType, lastDateReceivedString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.result(false, false);
            return;
        }
        postJsonDataToUrl(BGSAPP_CHECK_CHANGES_URL, postDict.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int status, String url, String result, JSONObject resultJSON) {
                // Status 0 or a null body is treated as no response and reported as failure.
                if(status == 0 || result == null) {
                    callback.result(false, false);
                    return;
                }
                switch(status) {
                    case 200:
                        try {
                            // Any missing field, including count or ref when changes are found,
                            // falls through to the failure result at the end.
                            JSONObject resultData = new JSONObject(result);
                            boolean changesFound = resultData.getBoolean("changesFound");
                            double time = resultData.getDouble("processingTime");
                            if(changesFound) {
                                int count = resultData.getInt("count");
                                String ref = resultData.getString("ref");
                                Log.d(getClass().getName(), "Found "+count+" changes on server in "+ref+", took "+time);
                            }
                            else {
                                Log.d(getClass().getName(), "Found no changes on server, took "+time);
                            }
                            callback.result(true, changesFound);
                            return;
                        } catch (Exception till) {
                            till.printStackTrace();
                        }
                        break;
                    case 404:
                        // 404 error == not authorized
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        // The flag stays set so other code can ask for authorization again. This
                        // request still ends in failure.
                        AppUtils.setSharedPreferenceBool(mActivity, PREFS_CLOUD_SYNC_NEEDS_REAUTHORIZATION, true);
                        break;
                    default:
                        Log.d(getClass().getName(), "cloudsync.example returned HTTP status "+status);
                        break;
                }
                // Every path except a parsed 200 ends here, so the callback fires exactly once.
                callback.result(false, false);
            }
        });
    }

    /**
     * Reports how many cloud copies are newer than obj. A null obj or a failed fetch gives (0,0),
     * the same as no changes.
     */
    private void checkObjectUpdatedInCloud(DataClass obj, ObjectType type, SyncUpdatedCallback callback) {
        if(obj == null) {
            // ouch, some error
            callback.result(0,0);
            return;
        }
        final Date objModifiedDate = obj.getModificationDateTime();
        final String uuid = obj.getUuid();
        String[] uuids = new String[] {uuid};
        // Only this one uuid is requested, so at most its own cloud records come back.
        getObjectsFromCloud(type, GetMode.OPTIONAL, uuids, new CloudResultsHandler() {
            @Override
            public void objectsRetrieved(boolean success, JSONArray objects, String errorMsg) {
                if(!success) {
                    // ouch, some error
                    callback.result(0,0);
                    return;
                }
                int totalChanged = 0;
                int totalDeleted = 0;
                int len = objects.length();
                for(int i = 0; i < len; i++) {
                    try {
                        JSONObject cloudObject = objects.getJSONObject(i);
                        int deleted = cloudObject.getInt("deleted");
                        boolean isDeleted = deleted == 1;
                        String cloudDateString = cloudObject.getString("modification_date_time");
                        Date cloudObjectModDate = dateFromCloudDateString(cloudDateString);
                        // If either date is missing, the entry counts as changed.
                        if(cloudObjectModDate != null && objModifiedDate != null) {
                            // Equal dates do not count. Only a strictly later cloud date counts as
                            // a change.
                            if(!cloudObjectModDate.after(objModifiedDate)) {
                                // cloud object is not younger than this one
                                continue;
                            }
                        }
                        // the cloud object is newer, or a date is missing
                        totalChanged++;
                        // A deleted entry counts in both totals, so deleted never exceeds total.
                        if(isDeleted) {
                            totalDeleted++;
                        }
                    } catch (Exception till) {
                        till.printStackTrace();
                    }

                }
                callback.result(totalChanged, totalDeleted);
            }
        });
    }

    /**
     * In the shown code, success false always comes with syncNecessary false.
     */
    public interface SyncNecessaryCallback {
        void result(boolean success, boolean syncNecessary);
    }

    /**
     * deleted is a subset of total. Both are 0 on error.
     */
    public interface SyncUpdatedCallback {
        void result(int total, int deleted);
    }

    public interface CollectionSyncLockReturn {
        void lockResult(boolean success, boolean isLocked, boolean isOwnLock, Integer lockUserId, String message);
    }

    public interface SyncCompletionHandler {
        void syncCompleted(int result);
    }

    public interface SyncCallbackHandler {
        void syncDone(boolean success, int sent, int received, String errorMsg);
    }

    interface PostResponseHandler {
        void result(int status, String url, String result, JSONObject resultJSON);
    }

    private interface CloudResultsHandler {

        void objectsRetrieved(boolean success, JSONArray objects, String errorMsg);

    }

    /**
     * The names feed preference keys and request field names, so renaming a constant changes both.
     */
    enum ObjectType {
        Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group
    }

    enum SendMode{
        OPTIONAL, FORCE
    }

    private enum GetMode {
        OPTIONAL, FORCE
    }
}
