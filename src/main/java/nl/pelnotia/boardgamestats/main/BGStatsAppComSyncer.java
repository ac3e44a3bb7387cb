/*
 * Keeps the local games, players, locations, plays, challenges, game copies, tags and groups in
 * step with a cloud account, and manages that account's authorization, subscription and
 * collection-sync lock. For each type, syncObjects first downloads: getObjectsFromCloud posts
 * through postJsonDataToUrl, and handleRetrievedObjects merges the answer into the database in one
 * transaction using the copyJsonInto methods. It then uploads local records whose last cloud sync
 * is older than their modification date, through syncUpdatedObjectsToCloud, the jsonFrom methods
 * and saveAllObjectsToCloud. syncAllObjects chains the types so tags and groups come first and
 * plays follow games, game copies, players and locations, and it stops at the first failure. The
 * fields currentSyncStatus, errorStatus and lastErrorStatus carry progress and failure text, and
 * setStatusString publishes them; server timestamps, the API key and subscription data are kept in
 * shared preferences.
 */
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
import android.content.DialogInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TagLink;
import nl.pelnotia.boardgamestats.database.TaggableDataClass;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import android.database.sqlite.SQLiteDatabase;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import android.net.Uri;
import android.os.Handler;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import javax.net.ssl.HttpsURLConnection;
import android.os.Looper;
import androidx.annotation.NonNull;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.content.SharedPreferences;
import android.os.Build;

// Synchronises the local data with the cloud sync service.
/**
 * Copies cloud JSON records into local data objects, matched by uuid, and drives the sync modes.
 *
 * Syncs local objects with bgstatsapp.com, one object type at a time, and reports progress through
 * status strings.
 *
 * Client for the bgstatsapp.com API. Each call posts JSON to API_URL_BASE with a "cmd" query
 * parameter and reports back through a callback instead of a return value.
 *
 * Client for the cloud sync service. Each request posts a JSON body to the API and reports back
 * through a callback. The API key and subscription state are kept in fields and mirrored in the
 * "BGStatsApp" shared preferences.
 */
public class BGStatsAppComSyncer {

    public static final String PREFS_CLOUD_SYNC_INVITATION_OPT_OUT = "BGStatsAppComCloudSyncInvitationOptOut";
    /**
     * While this preference is true, handleRetrievedObjects tries to pair cloud records that have
     * no local uuid match with existing local records, by BGG id, name or other fields.
     * syncAllObjects sets it back to false once the Challenge step has succeeded.
     */
    public static final String PREFS_TRY_MATCHING_WITHOUT_UUID = "BGStatsAppComCloudSyncTryMatchingWithoutUuid";
    /**
     * Set to true when a request gets HTTP 404, which the code treats as "not authorized". The
     * public getSubscriptionInfo clears it again once a valid subscription end date comes back.
     */
    public static final String PREFS_CLOUD_SYNC_NEEDS_REAUTHORIZATION = "BGStatsAppComCloudSyncReauthorizationNeeded";
    /**
     * Uploads with more objects than this are split into batches of this size. For example, 250
     * objects go out as the index ranges 0-99, 100-199 and 200-249.
     */
    private int BATCH_SIZE = 100;
    private static final String PREFS_IS_SYNC_ENABLED = "BGStatsAppComCloudSyncEnabled";
    public static final String PREFS_EMAIL = "BGStatsAppComCloudSyncEmail";
    private static final String PREFS_API_KEY = "BGStatsAppComCloudSyncApiKey";
    private static final String PREFS_API_AUTH_KEY = "BGStatsAppComCloudSyncAuthKey";
    /**
     * Holds the total number of plays in the current upload. saveAllObjectsInBatchesToCloud uses
     * it for the percentage in the status text, and resendPlaysToCloud sets and clears it, using
     * the same literal key.
     */
    private static final String CLOUD_TOTAL_NUMBER_OF_PLAYS_TO_SEND = "CloudTotalNumberOfPlaysToSend";
    /**
     * Stored as epoch milliseconds; a stored 0, or no entry, reads as "no end date" in
     * getSubscriptionEndDate and hasSubscription.
     */
    private static final String PREFS_SUBSCRIPTION_END_DATE = "BGStatsAppComCloudSyncSubscriptionEndDate";
    /**
     * Epoch milliseconds of the last run that ended without an error. setStatusString and
     * syncAllObjects write it.
     */
    public static final String CLOUD_LAST_SUCCESSFUL_SYNC = "CloudLastSuccessfulSync";
    public static final String CLOUD_LAST_API_KEY_ROTATE = "CloudLastApiKeyRotate";
    /**
     * Prefix that is joined with an ObjectType name, giving keys such as
     * "CloudLastReceivedSyncOfPlay". Each key holds the serverTimestamp string of the last
     * download of that type that was merged without error.
     */
    private static final String CLOUD_LAST_RECEIVED_SYNC_OF_ = "CloudLastReceivedSyncOf";
    private static final String CLOUD_LAST_SUBSCRIPTION_CHECK_DATE = "CloudLastSubScriptionCheckDate";

    /**
     * Static, so the alert that shows a raw non-JSON upload response appears at most once per
     * process, across all instances.
     */
    private static boolean errorAlertDisplayed;
    private final String JSON_TAG_UUID = "uuid";

    private final String JSON_TAG_META_DATA = "metaData";
    private final String JSON_TAG_PIN_ID = "pinId";
    /**
     * Filled from the "userId" field of the subscription info, and 0 when that field is absent.
     */
    private int userId;
    /**
     * Status texts cached in the constructor. getString(int) and getString(int, String) return
     * them when mActivity is null and no resource can be read.
     */
    private final String fallback_status_syncing;

    private final String fallback_status_error;
    /**
     * Dialog shown while account creation, authorization or a full resync runs. setStatusString
     * and the merge progress rewrite its message as lastAlertText plus the current status, and it
     * is dismissed when the sync completes.
     */
    private AlertDialog fullSyncModal;
    /**
     * Text currently published through AppUtils.setSyncStatus. After a failed run it holds the
     * error text until the 5-second timer in setStatusString clears it.
     */
    private String currentSyncStatus;
    /**
     * Error text of the last failed run. While it is set, setStatusString does not record a
     * successful-sync time; it is dropped when a new run starts with no error showing.
     */
    private String lastErrorStatus;
    /**
     * True while a non-null status string is set. shouldDoSync will not start a library sync while
     * it is true.
     */
    private boolean isSyncing;
    /**
     * subscriptionChecked becomes true only after a subscription request returned an end date;
     * hasSubscription is the cached answer.
     */
    private boolean subscriptionChecked;
    private boolean hasSubscription;
    private Timer hideStatusTimer;
    /**
     * Text of the last alert shown through displayAlert. Progress and status lines are appended to
     * it when fullSyncModal is updated.
     */
    private String lastAlertText;

    /**
     * Context used for preferences, resources, dialogs and the database. setContext can replace
     * it, and a few paths fall back to AppUtils.getMainActivity() when it is null.
     */
    private Context mActivity;

    private static final String BGSAPP_CHECK_CHANGES_URL = "https://cloudsync.example/API/index3.php?cmd=checkChangesInCloud";
    private static final String BGSAPP_REGISTER_USER_URL = "https://cloudsync.example/API/index3.php?cmd=register";
    private static final String BGSAPP_AUTHORIZE_USER_URL = "https://cloudsync.example/API/index3.php?cmd=authorize";
    private static final String BGSAPP_CONFIRM_USER_URL = "https://cloudsync.example/API/index3.php?cmd=confirmAuthorization";
    private static final String BGSAPP_BASE_HOST = "https://cloudsync.example";

    /**
     * Sent as "apiKey" in nearly every request, and null when the device is not authorized. It is
     * loaded in the constructor, replaced by authorizeAccount, confirmAccount and rotateApiKey,
     * and cleared by removeApiKey.
     */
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

    private static final String BGSAPP_PLAYER_IMAGE_URL = "https://cloudsync.example/API/player-images/%s.jpg?random=%s";
    private static final String BGSAPP_BASE_URL = "https://cloudsync.example/API/index3.php?";
    /**
     * Failure text of the run in progress. Step callbacks set it only while it is null, so the
     * earliest failure is the one kept; setStatusString(null) moves it into lastErrorStatus and
     * sets it back to null.
     */
    private String errorStatus;

    /**
     * Reads the stored API key (mode 0 is Context.MODE_PRIVATE) and resolves the two fallback
     * status strings once, while a context is known to be present.
     */
    public BGStatsAppComSyncer(Context mActivity) {
        this.mActivity = mActivity;
        apiKey = mActivity.getSharedPreferences("BGStatsApp", 0).getString(PREFS_API_KEY, null);
        fallback_status_syncing = this.mActivity.getString(R.string.status_syncing_with_cloud);
        fallback_status_error = this.mActivity.getString(R.string.status_sync_error);
    }

    /**
     * Asks the server whether any of the given types changed since their stored received-sync
     * dates, and answers through callback.result(success, changesPending). A null list means every
     * type except DeletedObject.
     */
    private void checkChangesInCloud(ObjectType[] onObjectTypeList, SyncNecessaryCallback callback) {
        JSONObject postDict = new JSONObject();
        try {
            if(onObjectTypeList == null) {
                onObjectTypeList = new ObjectType[]{ObjectType.Game, ObjectType.Player, ObjectType.Location, ObjectType.Play, ObjectType.Challenge, ObjectType.GameCopy, ObjectType.Tag, ObjectType.Group};
            }
            postDict.put("apiKey", apiKey);
            for(ObjectType objType: onObjectTypeList) {
                // Each type has to have a stored received-sync date. If one never had a completed
                // download, the method reports pending changes at once and sends no request.
                String lastDateReceivedString = AppUtils.getSharedPreferenceString(mActivity, CLOUD_LAST_RECEIVED_SYNC_OF_ + objType, null);
                if(lastDateReceivedString == null) {
                    // we have not received a sync of this object ever, so apparently there are still changes on the cloud
                    callback.result(true, true);
                    return;
                }
                // Builds one field per type. For example, Game gives "changesSinceGame" set to the
                // stored server timestamp for games.
                postDict.put("changesSince"+objType, lastDateReceivedString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.result(false, false);
            return;
        }
        // The answer is read as plain text (parseReturnObject false), so the body arrives in the
        // third callback argument.
        postJsonDataToUrl(BGSAPP_CHECK_CHANGES_URL, postDict.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int status, String url, String result, JSONObject resultJSON) {
                // Status 0 means the request never got a response, and a null body means nothing
                // could be read; both count as a failed check.
                if(status == 0 || result == null) {
                    callback.result(false, false);
                    return;
                }
                switch(status) {
                    case 200:
                        try {
                            JSONObject resultData = new JSONObject(result);
                            // getBoolean, getDouble, getInt and getString throw when a field is
                            // missing, so an incomplete 200 answer ends in the catch below and is
                            // reported as a failure.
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
                    // The server answers 404 for an unknown key. The user is alerted, and the
                    // reauthorization flag is set so other screens can react.
                    case 404:
                        // 404 error == not authorized
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        AppUtils.setSharedPreferenceBool(mActivity, PREFS_CLOUD_SYNC_NEEDS_REAUTHORIZATION, true);
                        break;
                    default:
                        Log.d(getClass().getName(), "cloudsync.example returned HTTP status "+status);
                        break;
                }
                // Reached after a 404, any other status, or a 200 body that could not be parsed.
                callback.result(false, false);
            }
        });
    }

    /**
     * Counts how many cloud versions of one object are newer than the local copy, and how many of
     * those are deletions. Both counts are 0 when the object is null or the request fails.
     */
    private void checkObjectUpdatedInCloud(DataClass obj, ObjectType type, SyncUpdatedCallback callback) {
        if(obj == null) {
            // ouch, some error
            callback.result(0,0);
            return;
        }
        final Date objModifiedDate = obj.getModificationDateTime();
        final String uuid = obj.getUuid();
        // A one-element uuid list limits the request to this object. Because the mode is OPTIONAL,
        // a stored received-sync date for the type is also sent as changesSince.
        String[] uuids = new String[] {uuid};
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
                        // "deleted" is 1 for a record deleted in the cloud; any other value counts
                        // as present.
                        int deleted = cloudObject.getInt("deleted");
                        boolean isDeleted = deleted == 1;
                        String cloudDateString = cloudObject.getString("modification_date_time");
                        Date cloudObjectModDate = dateFromCloudDateString(cloudDateString);
                        // A record is skipped only when both dates are known and the cloud date is
                        // not after the local one. A missing date on either side counts the record
                        // as changed.
                        if(cloudObjectModDate != null && objModifiedDate != null) {
                            if(!cloudObjectModDate.after(objModifiedDate)) {
                                // cloud object is not younger than this one
                                continue;
                            }
                        }
                        // the cloud object is newer, or a date is missing
                        totalChanged++;
                        if(isDeleted) {
                            totalDeleted++;
                        }
                    } catch (Exception till) {
                        till.printStackTrace();
                    }

                }
                // Example: one returned record, newer and with deleted = 1, gives result(1, 1).
                callback.result(totalChanged, totalDeleted);
            }
        });
    }

    /**
     * Used by checkIfSyncNecessary, checkChangesInCloud, checkForMissingGamesInCloud and
     * lockForCollectionSync; in this class, success false always comes with changesPending false.
     */
    public interface SyncNecessaryCallback {
        /**
         * callback function when checking whether changes are pending
         * @param success boolean with result of checking whether there are changes pending
         * @param changesPending boolean that's true if there are changes pending, false otherwise
         */
        void result(boolean success, boolean changesPending);
    }

    /**
     * checkObjectUpdatedInCloud reports (0, 0) both when nothing changed and when the check
     * failed.
     */
    public interface SyncUpdatedCallback {
        /**
         * Shows an update message with what has been updated from syncing
         * @param updatedCount number of objects updated
         * @param deletedCount number of objects deleted
         */
        void result(int updatedCount, int deletedCount);
    }

    /**
     * As filled by doLockForCollectionSync, the third flag is true when the lock was just taken,
     * and the last argument carries the "lockedBy" text or an error string. lockForCollectionSync
     * changes the meaning of the first two flags; see there.
     */
    public interface CollectionSyncLockReturn {
        void lockResult(boolean weHaveLock, boolean collSyncAlreadyInProgress, boolean wePerhapsHadLock, Integer lockMinutes, String errorStr);
    }

    /**
     * Called when a sync ends; resultFlags carries the result as a bit set.
     *
     * Interface method syncCompleted is called when syncing has completed.
     */
    public interface SyncCompletionHandler {
        /**
         * Method that is called when syncing is completed.
         * @param updatedCount number of items that was updated from the cloud
         */
        void syncCompleted(int updatedCount);  // number of items downloaded from cloud
    }

    /**
     * Reports one sync step. For deleted objects the count arrives in removedObjectsCount.
     *
     * requestModifiedDate may be null; the play-saving chain always passes null.
     */
    public interface SyncCallbackHandler {
        /**
         * This class always passes 0 for totalNumberOfObjects. errorMessage is null on success.
         *
         * errorMessage is not used by the sync chains in this class; their failures are recorded
         * through errorStatus.
         *
         * Called once per operation. numResult, errorResult and devErrorMessage are passed through
         * from the lower layer unchanged.
         */
        void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage);
    }

    /**
     * Receives the HTTP status, message and body of a POST. Status 0 or a null body counts as no
     * usable answer.
     *
     * Callers here treat a status code of 0, or a null inputLine, as no usable response.
     */
    interface PostResponseHandler {
        /**
         * The arguments are, in order: the HTTP status (0 when no response was read), the response
         * message or an exception message, the body text (only when it was read as text), and the
         * parsed object (only when parseReturnObject was true).
         */
        void result(int status, String error, String returnValue, JSONObject returnJsonObject);
    }

    /**
     * On success, getObjectsFromCloud passes the server's "serverTimestamp" in the third argument,
     * not an error text; syncObjects stores that value as the received-sync date.
     */
    private interface CloudResultsHandler {
        /**
         * returns objects retrieved from the cloud
         * @param success boolean that's true if operation was successful, false otherwise
         * @param cloudObjectsReceived JSONArray with objects sent by the cloud
         * @param errorMessage String with error message to display if applicable
         */
        void objectsRetrieved(boolean success, JSONArray cloudObjectsReceived, String errorMessage);

    }

    /**
     * The names feed preference keys and request field names, so renaming a constant changes both.
     *
     * The constant names are sent as the "objectType" field and form the
     * "CloudLastReceivedSyncOf..." preference keys. Renaming a constant changes both what is
     * requested from the server and which stored sync date is read.
     *
     * The constant names are sent as the objectType value, so renaming one changes what the server
     * receives.
     *
     * These names also form preference keys through LAST_RECEIVED_SYNC_OF, so they must stay
     * stable.
     *
     * Identifies the kind of record passed to the cloud save, sync and change-check calls.
     */
    enum ObjectType {
        /**
         * DeletedObject has no mapping in getObjectOfTypeWithUuid or newDataClassOfType. It is
         * handled only by syncDeletedObjects, syncObjectsWithCloud and the local-change check in
         * checkIfSyncNecessary.
         */
        Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group
    }

    /**
     * FORCE is sent as forceUpdate = true.
     *
     * FORCE adds forceUpdate to the deletion request, selects deleted objects with the force flag,
     * and skips the deleted-object step in syncAllObjects.
     */
    enum SendMode{
        /**
         * The mode is also passed as a boolean (FORCE means true) to DataLoader's ...ToSync
         * queries, which choose the local records to upload.
         */
        OPTIONAL, FORCE
    }

    // Determines whether only changed objects should be returned, based on last dates from shared preferences.
    private enum GetMode {
        /**
         * FORCE leaves changesSince out of the request, so the server returns every object of the
         * type, or every listed uuid.
         */
        OPTIONAL, FORCE
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" in the device's default time zone, so milliseconds are
     * dropped. A null date gives "", not null, so putOpt calls with this result still add the key.
     */
    private String cloudStringFromDate(Date date) {
        if (date == null) return "";

        try {
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe, and this runs on background threads as well as the main thread.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return dateFormat.format(date);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Copies a challenge record into destination and rebuilds its game list from "game_uuids". The
     * list is first emptied, so a game that cannot be found locally is dropped, not kept.
     */
    private Challenge copyJsonIntoChallenge(JSONObject source, Challenge destination) throws JSONException {
        // This guard recurs in every copyJsonInto method: an object that already has a different
        // uuid is returned unchanged. handleRetrievedObjects sets the cloud uuid on matched
        // objects before copying, so those pass.
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        destination.setType(source.getInt("type"));
        destination.setAutofill((source.getInt("autofill") == 1));
        destination.setHardcore((source.getInt("hardcore") == 1));
        destination.setCompleted((source.getInt("completed") == 1));
        destination.setStartDate(dateFromCloudDateString(source.optString("start_date")));
        destination.setEndDate(dateFromCloudDateString(source.optString("end_date")));
        destination.setValue1(source.optInt("value1"));
        destination.setValue2(source.optInt("value2"));
        destination.setExcludedPlayUuids(source.optString("excluded_play_uuids"));
        destination.setPlayerUuids(source.optString("player_uuids"));
        destination.setMetaData(source.optString("meta_data"));

        String gameUuidString = source.optString("game_uuids");
        // The format mirrors jsonFromChallenge: comma-separated uuids, with "-" in front of
        // excluded games. For example "g1,-g2" gives g1 included and g2 excluded.
        String[] gameUuids = gameUuidString.split(",");
        destination.setGames(new ArrayList<>());
        for (int ix = 0; ix < gameUuids.length; ix++) {
            String uuid = gameUuids[ix];

            // Skips entries of length 0 or 1, which covers the single empty string that split
            // returns for "" and a lone "-".
            if (uuid.length() <= 1) continue;

            boolean mustExclude = false;
            if (uuid.charAt(0) == '-') {
                mustExclude = true;
                uuid = uuid.substring(1);
            }

            // Games are found by uuid in the local database, so they must be synced before
            // challenges; syncAllObjects does Game well before Challenge.
            Game game = Game.getInstance(mActivity, uuid);
            if (game != null) {
                Challenge.ChallengeGame challengeGame = destination.addGameInstance();
                challengeGame.setGame(game);
                challengeGame.setDontInclude(mustExclude);
            }
        }

        return destination;
    }

    /**
     * Copies a game record. Nullable integer and boolean fields become null when the JSON value is
     * null, while the plain getInt fields throw when missing, which copyJsonIntoObject turns into
     * a null result.
     */
    private Game copyJsonIntoGame(JSONObject source, Game destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        destination.setBggId(source.getInt("bgg_id"));
        destination.setLastBggSync(dateFromCloudDateString(source.optString("last_bgg_sync")));
        destination.setHighestScoreWins(source.getInt("highest_score_wins") == 1);
        destination.setNoPoints(source.getInt("no_points") == 1);
        destination.setCooperative(source.getInt("cooperative") == 1);
        destination.setUsesTeams(source.getInt("uses_teams") == 1);
        destination.setBggName(source.getString("bgg_name"));
        destination.setBggYear(source.getInt("bgg_year"));
        destination.setDesigners(source.getString("designers"));
        destination.setImageUrl(source.getString("image_url"));
        destination.setThumbnailUrl(source.getString("thumbnail_url"));
        destination.setRating(source.getInt("rating"));

        // The value may arrive as a number or as text. An Integer is used as is, the text "-1"
        // becomes -1, and anything else, including JSON null, clears the minimum.
        Object objMinPoints = source.get("min_points_to_win");
        if (objMinPoints instanceof Integer) destination.setMinPointsToWin((Integer) objMinPoints);
        else if ((objMinPoints instanceof String) && objMinPoints.equals("-1")) destination.setMinPointsToWin(-1);
        else destination.setMinPointsToWin(null);

        destination.setLocalImageFileName(source.getString("local_image_file_name"));
        // isNull is true for a JSON null and for a missing key, so either leaves the field null
        // rather than false or 0.
        destination.setBaseGame((! source.isNull("is_base_game") ? source.getInt("is_base_game") == 1 : null));
        destination.setExpansion((! source.isNull("is_expansion") ? source.getInt("is_expansion") == 1 : null));
        destination.setMinPlayerCount((! source.isNull("min_player_count") ? source.getInt("min_player_count") : null));
        destination.setMaxPlayerCount((! source.isNull("max_player_count") ? source.getInt("max_player_count") : null));
        destination.setMinPlayTime((! source.isNull("min_play_time") ? source.getInt("min_play_time") : null));
        destination.setMaxPlayTime((! source.isNull("max_play_time") ? source.getInt("max_play_time") : null));
        destination.setMinAge((! source.isNull("min_age") ? source.getInt("min_age") : null));
        destination.setPreferredImage((! source.isNull("preferred_image") ? source.getInt("preferred_image") : null));
        destination.setPreviouslyPlayedAmount((! source.isNull("previously_played_amount") ? source.getInt("previously_played_amount") : null));

        // Tag links are rebuilt from the "tags" JSON text; see copyTagLinksIntoObject.
        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));

        return destination;
    }

    /**
     * Copies a game-copy record and links it to its game by uuid. Missing status flags count as
     * false, because optInt returns 0 for them.
     */
    private GameCopy copyJsonIntoGameCopy(JSONObject source, GameCopy destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setVersionName(! source.isNull("version_name") ? source.getString("version_name") : null);
        destination.setGameName(! source.isNull("game_name") ? source.getString("game_name") : null);
        destination.setImageUrl(! source.isNull("image_url") ? source.getString("image_url") : null);
        destination.setThumbUrl(! source.isNull("thumb_url") ? source.getString("thumb_url") : null);
        destination.setBggUserName(! source.isNull("bgg_user_name") ? source.getString("bgg_user_name") : null);
        destination.setYearPublished(! source.isNull("year_published") ? source.getInt("year_published") : null);
        destination.setBggCollectionId(! source.isNull("bgg_collection_id") ? source.getLong("bgg_collection_id") : null);
        destination.setBggVersionId(! source.isNull("bgg_version_id") ? source.getInt("bgg_version_id") : null);
        destination.setStatusOwned((source.optInt("status_owned") == 1));
        destination.setStatusWishlist((source.optInt("status_wishlist") == 1));
        destination.setStatusWantToPlay((source.optInt("status_want_to_play") == 1));
        destination.setStatusWantInTrade((source.optInt("status_want_in_trade") == 1));
        destination.setStatusForTrade((source.optInt("status_for_trade") == 1));
        destination.setStatusPreviouslyOwned((source.optInt("status_previously_owned") == 1));
        destination.setStatusPreordered((source.optInt("status_preordered") == 1));
        destination.setStatusWantToBuy((source.optInt("status_want_to_buy") == 1));
        destination.setWishlistStatus(source.optInt("wishlist_status"));
        destination.setMetaData(source.optString("meta_data"));

        String gameUuid = source.getString("game_uuid");
        // The link is cleared first, so a copy whose game is not found locally ends up without a
        // game instead of keeping a stale one.
        destination.setGame(null);
        if (gameUuid == null) {
            Log.d(getClass().getName(), "copyJsonIntoGameCopy: gameUuid is null for copy of " + destination.getGameName() + ":" + destination.getVersionName() + " (" + destination.getBggCollectionId() + ")");
            return destination;
        }

        Game game = Game.getInstance(mActivity, gameUuid);
        if (game == null) {
            Log.d(getClass().getName(), "copyJsonIntoGameCopy: game not found for copy of " + destination.getGameName() + ":" + destination.getVersionName() + " (" + destination.getBggCollectionId() + ")");
            return destination;
        }

        destination.setGame(game);

        // Nothing more happens when the game was never BGG-synced, or was last synced before this
        // copy's modification time.
        if (game.getLastBggSync() == null || game.getLastBggSync().before(destination.getModificationDateTime())) return destination;

        // Otherwise the game's last BGG sync is set to one second before the copy's modification
        // time. Example: copy modified at 12:00:00 and game synced at 12:05:00 gives a game sync
        // time of 11:59:59.
        game.setLastBggSync(new Date(destination.getModificationDateTime().getTime() - 1000L));

        return destination;
    }

    /**
     * Copies a group record; all its fields except meta_data are required, so a missing one
     * throws.
     */
    private Group copyJsonIntoGroup(JSONObject source, Group destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        destination.setType(source.getString("type"));
        destination.setIsInternal((source.getInt("is_internal") == 1));
        destination.setIsDefault((source.getInt("is_default") == 1));
        destination.setMetaData(source.optString("meta_data"));

        return destination;
    }

    private Location copyJsonIntoLocation(JSONObject source, Location destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        // optDouble returns NaN for a missing or non-numeric value, so an absent coordinate is
        // stored as NaN.
        destination.setLatitude(source.optDouble("latitude"));
        destination.setLongitude(source.optDouble("longitude"));
        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));
        destination.setLastBggChange(dateFromCloudDateString(source.optString("last_bgg_change")));

        return destination;
    }

    /**
     * Sets the sync and modification dates, then hands off by runtime type. Any exception is
     * logged and null is returned. Types not listed here get
     * only the two dates.
     */
    private DataClass copyJsonIntoObject(JSONObject source, DataClass destination) {
        // Any exception from the type-specific copy is caught here and turned into a null result,
        // which handleRetrievedObjects counts as an ignored record.
        try {
            // The last-cloud-sync time and the cloud modification time are set before the type
            // check, so they change even when the type method returns early on a uuid mismatch.
            destination.setLastCloudSync(new Date());
            destination.setModificationDateTime(dateFromCloudDateString(source.getString("modification_date_time")));

            if (destination instanceof Game) {
                return copyJsonIntoGame(source, (Game) destination);
            }
            if (destination instanceof Player) {
                return copyJsonIntoPlayer(source, (Player) destination);
            }
            if (destination instanceof Location) {
                return copyJsonIntoLocation(source, (Location) destination);
            }
            if (destination instanceof Play) {
                return copyJsonIntoPlay(source, (Play) destination);
            }
            if (destination instanceof Challenge) {
                return copyJsonIntoChallenge(source, (Challenge) destination);
            }
            if (destination instanceof GameCopy) {
                return copyJsonIntoGameCopy(source, (GameCopy) destination);
            }
            if (destination instanceof Tag) {
                return copyJsonIntoTag(source, (Tag) destination);
            }
            if (destination instanceof Group) {
                return copyJsonIntoGroup(source, (Group) destination);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BGStats", "Exception while copying JSON data into DataClass");
            // A null result tells the caller the copy failed; the destination may already be
            // partly changed.
            return null;
        }

        return destination;
    }

    /**
     * Copies a play, including its played game, location, player scores and expansion plays, each
     * resolved by uuid against local records.
     */
    private Play copyJsonIntoPlay(JSONObject source, Play destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setBggId(source.optInt("bgg_id"));
        destination.setBoard(source.getString("board"));
        destination.setComments(source.getString("comments"));
        destination.setDuration(source.optInt("duration"));
        destination.setEntryDateTime(dateFromCloudDateString(source.getString("entry_date_time")));
        destination.setImportDateTime(dateFromCloudDateString(source.getString("import_date_time")));
        destination.setLastBggSync(dateFromCloudDateString(source.getString("last_bgg_sync")));
        destination.setPlayDateTime(dateFromCloudDateString(source.getString("play_date_time")));
        destination.setManualWinner(source.getInt("manual_winner") == 1);
        destination.setPlayerCount(source.getInt("player_count"));
        destination.setRating(source.optInt("rating"));
        destination.setRounds(source.optInt("rounds"));
        destination.setUsesTeams(source.getInt("uses_teams") == 1);
        destination.setIgnoreStats(source.getInt("ignore_stats") == 1);
        destination.setNemestatsId(source.optInt("nemestats_id"));
        destination.setScoringSetting(source.optInt("scoring_setting"));
        destination.setImportPlayId(source.optInt("import_play_id"));

        // A missing "scoresheet" key leaves the local scoresheet as it is, unlike most other
        // fields, which are always overwritten.
        if (source.has("scoresheet")) destination.setScoresheet(source.getString("scoresheet"));

        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));

        String gameUuid = source.getString("game_uuid");
        // Game and location are cleared first, so a uuid that is not found locally leaves the play
        // unlinked rather than pointing at an older value.
        destination.setPlayedGame(null);
        if (gameUuid != null) {
            Game game = Game.getInstance(mActivity, gameUuid);
            if (game != null) destination.setPlayedGame(game);
        }

        String locationUuid = source.getString("location_uuid");
        destination.setPlayLocation(null);
        if (locationUuid != null) {
            Location location = Location.getInstance(mActivity, locationUuid);
            if (location != null) destination.setPlayLocation(location);
        }

        // The score list is built anew and replaces the old one completely.
        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        JSONArray jsonScores = source.getJSONArray("scores");
        JSONObject jsonScore;
        Play.PlayerScore score;
        String playerUuid;
        Player player;
        for (int ix = 0, numScores = jsonScores.length(); ix < numScores; ix++) {
            jsonScore = jsonScores.getJSONObject(ix);
            score = destination.createScoreInstance();
            playerUuid = jsonScore.getString("player_uuid");
            // Scores with an empty player uuid, or with a player not found locally, are dropped.
            // This is why players are synced before plays.
            if (playerUuid.length() == 0) continue;

            player = Player.getInstance(mActivity, playerUuid);
            if (player == null) continue;


            score.setPlayer(player);
            score.setNewPlayer((jsonScore.getInt("is_new_player") == 1));
            score.setStartPlayer((jsonScore.getInt("is_start_player") == 1));
            score.setRank(jsonScore.getInt("rank"));
            score.setWin((jsonScore.getInt("win") == 1));
            score.setRole(jsonScore.getString("role"));
            score.setScore(jsonScore.getString("score"));
            score.setStartPosition(jsonScore.getString("start_position"));
            score.setTeam(jsonScore.getString("team"));
            score.setTeamRole(jsonScore.optString("team_role"));
            score.setAnonymousName(jsonScore.optString("anonymous_name"));
            score.setSeatOrder(jsonScore.optInt("seat_order"));
            score.setMetaData(jsonScore.optString("meta_data"));

            scores.add(score);
        }
        destination.setScores(scores);

        // Expansion plays follow the same rule: an entry whose expansion game is unknown locally
        // is left out.
        ArrayList<Play.ExpansionPlay> expansionPlays = new ArrayList<>();
        JSONArray jsonExpansionPlays = source.getJSONArray("expansion_plays");
        JSONObject jsonExpansionPlay;
        Play.ExpansionPlay expansionPlay;
        String expansionGameUuid;
        Game expansionGame;
        for (int ix = 0, numExpansionPlays = jsonExpansionPlays.length(); ix < numExpansionPlays; ix++) {
            jsonExpansionPlay = jsonExpansionPlays.getJSONObject(ix);
            expansionPlay = destination.createExpansionPlayInstance();
            expansionGameUuid = jsonExpansionPlay.getString("expansion_game_uuid");
            if (expansionGameUuid.length() == 0) continue;

            expansionGame = Game.getInstance(mActivity, expansionGameUuid);
            if (expansionGame == null) continue;

            expansionPlay.setExpansionGame(expansionGame);
            expansionPlay.setBggId(jsonExpansionPlay.optInt("bgg_id"));
            expansionPlay.setMetaData(jsonExpansionPlay.optString("meta_data"));

            expansionPlays.add(expansionPlay);
        }
        destination.setExpansionPlays(expansionPlays);

        return destination;
    }

    private Player copyJsonIntoPlayer(JSONObject source, Player destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));

        // is_me is copied only when the local player has no name yet, as with a freshly created
        // player. A named local player keeps its own flag.
        boolean shouldSetMe = ((destination.getName() == null) || destination.getName().equals(""));
        destination.setName(source.getString("name"));
        destination.setBggName(source.getString("bgg_name"));
        if (shouldSetMe) destination.setMe((source.getInt("is_me") == 1));
        destination.setAnonymous((source.getInt("is_anonymous") == 1));
        destination.setImageUrl(source.getString("image_url"));
        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));
        destination.setLastBggChange(dateFromCloudDateString(source.optString("last_bgg_change")));

        return destination;
    }

    /**
     * Copies a tag record. "group_name" in the JSON maps to setGroup, while jsonFromTag sends the
     * same value back as "group".
     */
    private Tag copyJsonIntoTag(JSONObject source, Tag destination) throws JSONException {
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        destination.setType(source.getString("type"));
        destination.setGroup(source.getString("group_name"));
        destination.setIsInternal((source.getInt("is_internal") == 1));
        destination.setIsDefault((source.getInt("is_default") == 1));
        destination.setIsHidden((source.getInt("is_hidden") == 1));
        destination.setMetaData(source.optString("meta_data"));

        return destination;
    }

    /**
     * Makes destination's tag links equal to the JSON array in tagLinks. Links present on both
     * sides get the cloud pin id and meta data, local-only links are removed, and cloud-only links
     * whose tag exists locally are added.
     */
    private void copyTagLinksIntoObject(String tagLinks, TaggableDataClass destination) {
        // An empty or null string leaves the links untouched, while "[]" removes every local link;
        // jsonFrom methods send "[]" for an object without tags.
        if (tagLinks == null || tagLinks.length() == 0) return;

        try {
            JSONArray tagLinkArray = new JSONArray(tagLinks);

            List<TagLink> tagLinksToRemove = new ArrayList<>();
            List<String> cloudUuids = new ArrayList<>();

            // The object is written to the database first when it has no id yet, before its links
            // are read or changed.
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mActivity);

            if (destination.getId() == null) {
                databaseHelper.update(destination);
            }

            // Despite its name, cloudUuids collects the tag uuids of the local links, so the pass
            // below can tell which cloud entries are new.
            for (TagLink tagLink: destination.getTagLinks()) {
                if (tagLink.getTag() == null) continue;

                cloudUuids.add(tagLink.getTag().getUuid());
                JSONObject tagObj = null;
                for (int i = 0; i < tagLinkArray.length(); i++) {
                    JSONObject jsonObject = tagLinkArray.getJSONObject(i);
                    String uuid = jsonObject.getString("uuid");

                    if (tagLink.getTag().getUuid().equals(uuid)) {
                        // We've found a match
                        tagObj = jsonObject;
                        break;
                    }
                }

                // A matched link gets its pin id and meta data overwritten; optLong gives 0 and
                // optString gives "" when the cloud entry leaves them out.
                if (tagObj != null) {
                    // Tag link found on the cloud too, so we need to make sure the pin id and meta
                    // data are correct.
                    Long pinId = tagObj.optLong("pinId");
                    String metaData = tagObj.optString("metaData");

                    tagLink.setBggPinId(pinId);
                    tagLink.setMetaData(metaData);
                } else {
                    // Mark this tag link to be removed
                    tagLinksToRemove.add(tagLink);
                }
            }

            for (int i = 0; i < tagLinkArray.length(); i++) {
                JSONObject jsonObject = tagLinkArray.getJSONObject(i);
                String uuid = jsonObject.getString("uuid");

                // Uuids that already have a local link were updated in the loop above and are not
                // added a second time.
                if (cloudUuids.contains(uuid)) continue; // This tag link has been handled above

                // New tag link on the cloud, so insert.
                Tag tag = Tag.getInstance(mActivity, uuid);
                // A cloud link to a tag that does not exist locally is skipped, so tags need to be
                // synced before taggable objects, as syncAllObjects does.
                if (tag == null) {
                    Log.d(getClass().getName(), "copyTagLinksIntoObject: didn't find tag with uuid " + uuid);
                    continue;
                }

                // optLong() returns 0 when a JSON null value is found.
                Long pinId = jsonObject.optLong("pinId");
                destination.addTag(tag, jsonObject.optString("metaData"), pinId);
            }

            // Removals are done after the loop over getTagLinks(), so that loop never runs over a
            // list that removeTag may be changing.
            for (TagLink tagLinkToRemove: tagLinksToRemove) {
                destination.removeTag(tagLinkToRemove.getTag());
            }
        } catch (JSONException e) {
            Log.d(getClass().getName(), "copyTagLinksIntoObject: " + e);
        }
    }

    /**
     * Parses the cloud format "yyyy-MM-dd HH:mm:ss" in the device's default time zone. Null, "",
     * the all-zero date and any unparsable text all give null.
     */
    private Date dateFromCloudDateString(String dateString) {
        if (dateString == null || dateString.length() == 0 || dateString.equals("0000-00-00 00:00:00")) {
            // Support for empty dates
            return null;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return dateFormat.parse(dateString);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Remembers the alert text, so fullSyncModal messages can later be rebuilt as that text plus
     * the current status.
     */
    private AlertDialog displayAlert(String title, String text, String tag, DialogInterface.OnDismissListener dismissListener) {
        lastAlertText = text;
        return AppUtils.displayAlert(mActivity, title, text, tag, dismissListener);
    }

    /**
     * Used after creating an account. All local objects are uploaded (FORCE), while only changes
     * since the stored dates are downloaded; syncAllObjects skips the deleted-object step in this
     * mode.
     */
    private void doFirstSync(SyncCompletionHandler completionHandler) {
        this.syncAllObjects(SendMode.FORCE, GetMode.OPTIONAL, completionHandler);
    }

    /**
     * Used after authorizing a device and for startFullResync. Everything is downloaded and
     * uploaded, and because both modes are FORCE, records with equal dates get their
     * last-cloud-sync time set.
     */
    private void doFullResync(SyncCompletionHandler completionHandler) {
        this.syncAllObjects(SendMode.FORCE, GetMode.FORCE, completionHandler);
    }

    /**
     * Convenience form that requests a lock, not an unlock.
     */
    private void doLockForCollectionSync(CollectionSyncLockReturn completionHandler) {
        doLockForCollectionSync(false, completionHandler);
    }
    
    
    /**
     * Posts a lock or unlock request for collection sync. Every outcome, including JSON errors,
     * reaches handler.lockResult exactly once.
     */
    private void doLockForCollectionSync(boolean doUnlock, final CollectionSyncLockReturn handler) {
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("apiKey", apiKey);
            if (doUnlock) jsonToPost.put("doUnlock", true);
        } catch (JSONException e) {
            e.printStackTrace();
            handler.lockResult(false, false, false, null, null);
            return;
        }
        
        // The body is read as text, so the answer arrives in the third callback argument.
        postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=lockForCollectionSync", jsonToPost.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpStatus, String errorMsg, String result, JSONObject resultObject) {
                // No response, or an unreadable body, is reported with the offline text as the
                // error string and all flags false.
                if (httpStatus == 0 || result == null) {
                    errorStatus = mActivity.getString(R.string.alert_title_internet_offline);
                    handler.lockResult(false, false, false, null, errorStatus);
                    return;
                } else {
                    if (httpStatus == 200) {
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            boolean success = jsonResult.getBoolean("success");
                            double processingTime = jsonResult.getDouble("processingTime");
                            String error = jsonResult.optString("error");
                            // Unlocking: success gives (true, false, false, 0, null); failure
                            // gives (false, false, true, 0, null), keeping the third flag true as
                            // a hint that a lock may still exist.
                            if (doUnlock) {
                                //If we are unlocking, either it worked, or it didn't (likely no lock).
                                if (success) {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlock for collection sync successful, took " + processingTime);
                                    handler.lockResult(true, false, false, 0, null);
                                } else {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlock for collection sync NOT successful, error: " + error);
                                    handler.lockResult(false, false, true, 0, null);
                                }
                            } else {
                                //If we are locking, it either got locked, is already locked, or there was an error.
                                String lockedBy = jsonResult.optString("lockedBy");
                                
                                // Locking: success gives (true, false, true, lockMinutes, null). A
                                // refusal gives all flags false and passes the "lockedBy" text as
                                // the last argument.
                                if (success) {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync successful, took " + processingTime);
                                    Integer lockMinutes = jsonResult.getInt("lockMinutes");
                                    handler.lockResult(true, false, true, lockMinutes, null);
                                } else {
                                    if (error != null) {
                                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync NOT successful, error: " + error);
                                    } else {
                                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync NOT successful, " + lockedBy + " has lock, took " + processingTime);
                                    }
                                    handler.lockResult(false, false, false, null, lockedBy);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.lockResult(false, false, false, null, null);
                        }
                    } else if (httpStatus == 404) {
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", true);
                        handler.lockResult(false, false, false, null, errorStatus);
                    } else {
                        Log.d(getClass().getName(), "BGStatsApp.com returned HTTP status " + httpStatus);
                        handler.lockResult(false, false, false, null, errorStatus);
                    }
                }
            }
        });
    }
    
    /**
     * Maps the unlock result to the two-argument form: only the success flag and the last string
     * are passed on.
     */
    private void doUnlockForCollectionSync(final CollectionSyncUnlockReturn handler) {
        doLockForCollectionSync(true, new CollectionSyncLockReturn() {
            @Override
            public void lockResult(boolean success, boolean alreadyLocked, boolean lockHeld, Integer lockMinutes, String lockedBy) {
                handler.unlockResult(success, lockedBy);
            }
        });
    }
    
    /**
     * URL-encodes text fields as UTF-8 before they go into JSON, and turns null into "". Example:
     * "Cats & Dogs" becomes "Cats+%26+Dogs".
     */
    private String encodedString(String input) {
        if (input == null) {
            return "";
        }
        String ret = input;
        try {
            // UTF-8 is always available on Java, so the catch block below does not run in
            // practice; if it did, the text would be sent unencoded.
            ret = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            
        }
        return ret;
    }
    
    
    /**
     * Downloads one player image at a time. Each success removes the first list entry and calls
     * this method again, so the list given in is emptied as the downloads go; the first failure
     * stops the chain.
     */
    private void getImageOfPlayersFromCloud(final ArrayList<Player> players) {
        //Recursively load one image at a time.
        if (players.size() == 0) {
            Log.d(getClass().getName(), "Done loading images of players from cloud.");
            return;
        }
        
        // Load first player.
        new AsyncTask<Player, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(Player... params) {
                Player player = params[0];
                // Anonymous players are skipped, but still count as a success so the chain
                // continues.
                if (player.getAnonymous()) {
                    return true;
                }
                
                HttpURLConnection connection = null;
                try {
                    Log.d(getClass().getName(), "Loading image of player " + player.getName() + " from cloud.");
                    //use "cache buster" to force download each time.
                    String urlStr = String.format("https://bgstatsapp.com/API/player-images/%s.jpg?random=%s", player.getUuid(), "" + (Math.random() * 1000));
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000); //10 seconds
                    connection.setReadTimeout(30000); //30 seconds
                    connection.setInstanceFollowRedirects(true);
                    
                    // 200 stores the decoded image. 404 stores null, dropping a local image that
                    // the cloud no longer has. Any other status changes nothing and still counts
                    // as a success.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        try {
                            Bitmap image = BitmapFactory.decodeStream(input);
                            player.savePlayerImage(mActivity, image);
                        } finally {
                            input.close();
                        }
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        player.savePlayerImage(mActivity, null);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            
            @Override
            protected void onPostExecute(final Boolean success) {
                // onPostExecute runs on the main thread, so the list is only changed there,
                // between two downloads.
                if (success) {
                    //Load next.
                    players.remove(0);
                    getImageOfPlayersFromCloud(players);
                } else {
                    Log.d(getClass().getName(), "Stopped getting images of players from cloud because of exception.");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, players.get(0));
    }
    
    /**
     * Finds the local object of the given type by uuid; DeletedObject and any unlisted type give
     * null.
     */
    private DataClass getObjectOfTypeWithUuid(ObjectType objectType, String uuid) {
        if (objectType == ObjectType.Game) {
            return Game.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Player) {
            return Player.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Location) {
            return Location.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Play) {
            return Play.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Challenge) {
            return Challenge.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.GameCopy) {
            return GameCopy.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Tag) {
            return Tag.getInstance(mActivity, uuid);
        } else if (objectType == ObjectType.Group) {
            return Group.getInstance(mActivity, uuid);
        }
        return null;
    }
    
    /**
     * Requests objects of one type, limited by the stored received-sync date in OPTIONAL mode and
     * by uuidsOfAffectedObjects when that list is given. The handler gets the "result" array and
     * the server timestamp.
     */
    private void getObjectsFromCloud(final ObjectType objectType, GetMode mode, String[] uuidsOfAffectedObjects, final CloudResultsHandler handler) {
        // Same key as LAST_RECEIVED_SYNC_OF plus the type name, written by syncObjects after a
        // merge succeeds.
        String lastDateKey = "CloudLastReceivedSyncOf" + objectType;
        String lastReceivedSync = AppUtils.getSharedPreferenceString(mActivity, lastDateKey, null);
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("apiKey", apiKey);
            // FORCE mode, or a type never received before, leaves out changesSince, so the full
            // set is returned.
            if (mode == GetMode.OPTIONAL && lastReceivedSync != null) {
                jsonToPost.put("changesSince", lastReceivedSync);
                Log.d(getClass().getName(), "Getting changed objects of type " + objectType + " since " + lastReceivedSync);
                // For plays: also request all plays with expansions, until that has been checked.
                if (objectType == ObjectType.Play) {
                    if (!AppUtils.getSharedPreferenceBool(mActivity, "checkedForPlaysWithExpansions", false)) {
                        jsonToPost.put("includeAllWithExpansions", "true");
                        Log.d(getClass().getName(), "Getting all plays with expansions too");
                    }
                }
            } else {
                // Both branches only log; the uuid list, if any, is added below in either mode.
                if (uuidsOfAffectedObjects == null) {
                    Log.d(getClass().getName(), "Getting all objects of type " + objectType);
                } else {
                    Log.d(getClass().getName(), "Getting " + uuidsOfAffectedObjects.length + " objects of type " + objectType);
                }
            }
            jsonToPost.put("objectType", objectType.toString());
            if (uuidsOfAffectedObjects != null && uuidsOfAffectedObjects.length > 0) {
                JSONArray arrayToPost = new JSONArray();
                for (String uuidString: uuidsOfAffectedObjects) {
                    arrayToPost.put(uuidString);
                }
                jsonToPost.put("objects", arrayToPost);
            }
        } catch (JSONException e) {
            handler.objectsRetrieved(false, null, null);
            return;
        }
        
        // Only play responses are parsed with the streaming JsonReader (parseReturnObject true).
        // They arrive as a parsed object with a null body text, which is why both are checked
        // below.
        postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=getObjects", jsonToPost.toString(), (objectType == ObjectType.Play), new PostResponseHandler() {
            @Override
            public void result(final int httpStatus, String errorMsg, String dataReceived, final JSONObject dataJson) {
                String receivedDate = null;
                Log.d(getClass().getName(), "Received response from cloud, working through it");
                // Failure is recorded in errorStatus as the offline text, so the step that reports
                // it shows that message.
                if (httpStatus == 0 || (dataReceived == null && dataJson == null)) {
                    String errorString;
                    if (mActivity == null) {
                        errorString = "Internet offline";
                    } else {
                        errorString = mActivity.getString(R.string.alert_title_internet_offline);
                    }
                    errorStatus = errorString;
                    handler.objectsRetrieved(false, null, null);
                    return;
                } else {
                    if (httpStatus == 200) {
                        try {
                            // The parsed object from the streaming reader is used when present;
                            // otherwise the body text is parsed here.
                            JSONObject jsonResult = dataJson;
                            if (jsonResult == null) {
                                jsonResult = new JSONObject(dataReceived);
                            }

                            // serverTimestamp is read before the result array, so a response
                            // without it fails as a whole and no date is stored.
                            receivedDate = jsonResult.getString("serverTimestamp");
                            JSONArray objectArray = jsonResult.getJSONArray("result");
                            handler.objectsRetrieved(true, objectArray, receivedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.objectsRetrieved(false, null, receivedDate);
                        }
                    } else if (httpStatus == 404) {
                        // Falls back to the main activity when this syncer has no context, because
                        // the alert and the preference write need one.
                        Context usableContext = mActivity;
                        if (usableContext == null) {
                            usableContext = AppUtils.getMainActivity();
                        }

                        displayAlert(usableContext.getString(R.string.alert_title_authorization_problem), usableContext.getString(R.string.alert_text_authorization_problem), usableContext.getString(R.string.alert_OK), null);
                        AppUtils.setSharedPreferenceBool(usableContext, "BGStatsAppComCloudSyncReauthorizationNeeded", true);
                        handler.objectsRetrieved(false, null, null);
                    } else {
                        Log.d(getClass().getName(), "BGStatsApp.com returned HTTP status " + httpStatus);
                        handler.objectsRetrieved(false, null, null);
                    }
                }
            }
        });
    }

    /**
     * The one-argument form falls back to the "syncing" text when there is no context.
     */
    private String getString(int resourceID) {
        return getString(resourceID, fallback_status_syncing);
    }
    
    private String getString(int resourceID, String fallbackString) {
        String ret;
        if (mActivity == null) {
            ret = fallbackString;
        } else {
            ret = mActivity.getString(resourceID);
        }
        return ret;
    }
    
    /**
     * Requests the subscription end date for apiKeyToUse and, on the way, stores the account
     * email, the enabled features and the collection-sync account, and sets userId. The end date
     * (yyyy-MM-dd, or null when absent) goes to the internal handler.
     */
    private void getSubscriptionInfo(String apiKeyToUse, final InternalCompletionHandler internalCompletionHandler) {
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("apiKey", apiKeyToUse);
        } catch (JSONException e) {
            internalCompletionHandler.subscriptionInfoLoaded(false, null);
            return;
        }
        
        postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=getSubscriptionInfo", jsonToPost.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpStatus, String errorMsg, String result, JSONObject resultObject) {
                // Only a missing response or body counts as failure here; the HTTP status is not
                // checked, so an error body is parsed like any other.
                if (httpStatus == 0 || result == null) {
                    internalCompletionHandler.subscriptionInfoLoaded(false, null);
                } else {
                    Context mainActivity = mActivity;
                    Date expirationDate;
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        // optString gives "" for a missing field, so an account without an end
                        // date reports success with a null date.
                        String expirationStr = jsonResult.optString("expirationDate");
                        if (expirationStr.length() > 0) {
                            SimpleDateFormat formatDateFromCloud = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            expirationDate = formatDateFromCloud.parse(expirationStr);
                        } else {
                            expirationDate = null;
                        }
                        //Store email of cloud sync account, if set.
                        String cloudSyncEmail = jsonResult.optString("email");
                        // Email and features are stored only when non-empty, so older values stay
                        // when the server leaves them out.
                        if (cloudSyncEmail.length() > 0) {
                            AppUtils.setSharedPreferenceString(mainActivity, "BGStatsAppComCloudSyncEmail", cloudSyncEmail);
                        }
                        //Store features enabled by cloud accounts.
                        String enabledFutureStr = jsonResult.optString("features");
                        if (enabledFutureStr.length() > 0) {
                            Log.d(getClass().getName(), "Found enabled features: " + enabledFutureStr);
                            AppUtils.setSharedPreferenceString(mainActivity, "enabledFeatureViaCloudSync", enabledFutureStr);
                        }

                        //Store Collection Sync Account info.
                        String collSyncUser = jsonResult.optString("bggCollSyncAccount");
                        // userId is set from this answer, and 0 when the field is absent.
                        userId = jsonResult.optInt("userId");
                        // If the app is signed in to BGG but the server has no collection-sync
                        // account, the local BGG user is stored and pushed to the server;
                        // otherwise the server's value, even an empty one, replaces the local one.
                        if (AppUtils.isEmpty(AppUtils.getBggAuthorizer().getLoggedInUser()) == false && AppUtils.isEmpty(collSyncUser)) {
                            //If the app is signed in to BGG, but no user is set on the server...
                            //set BGG user on server from app.
                            //Set locally already.
                            AppUtils.setSharedPreferenceString(mainActivity, "BGGCollectionSyncAccount", AppUtils.getBggAuthorizer().getLoggedInUser());
                            //Set remotely, fire and forget.
                            updateCollectionSyncAccount();
                        } else {
                            AppUtils.setSharedPreferenceString(mainActivity, "BGGCollectionSyncAccount", collSyncUser);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        internalCompletionHandler.subscriptionInfoLoaded(false, null);
                        return;
                    }
                    // Reached only when every read above succeeded; a parse error returns failure
                    // earlier.
                    internalCompletionHandler.subscriptionInfoLoaded(true, expirationDate);
                }
            }
        });
    }
    
    /**
     * unlockResult gets the success flag and the last string from the lock call, which is null or
     * an error text.
     */
    public interface CollectionSyncUnlockReturn {
        void unlockResult(boolean success, String errorStr);
    }
    
    /**
     * success false always comes with a null date; success true can still have a null date.
     */
    private interface InternalCompletionHandler {
        void subscriptionInfoLoaded(boolean success, Date expirationDate);
    }

    /**
     * Merges downloaded records of one type into the database on a background thread, all in one
     * transaction. The callback gets success and the number of records added, re-added, updated or
     * deleted locally.
     */
    private void handleRetrievedObjects(final JSONArray objectArray, final ObjectType objectType, final boolean setSyncDateForMatchingObjects, final SyncCallbackHandler callbackHandler) {
        // An empty or null array is a success with nothing to merge, reported at once without
        // starting a task.
        if (objectArray == null || objectArray.length() == 0) {
            callbackHandler.syncDone(true, 0, 0, null);
            return;
        }
        new AsyncTask<JSONArray, Integer, Integer>() {
            @Override
            protected Integer doInBackground(JSONArray... params) {
                // Both preference flags are read once per batch, so changes made to them during
                // the merge do not apply until the next call.
                boolean alreadyUsedBggIdBs = false;
                boolean alreadyCheckedForPlaysWithExpansions = false;
                if (AppUtils.getSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncTryMatchingWithoutUuid", false)) {
                    alreadyUsedBggIdBs = true;
                    Log.d(getClass().getName(), "Cloud sync trying to match without UUIDs");
                }
                if (AppUtils.getSharedPreferenceBool(mActivity, "checkedForPlaysWithExpansions", false)) {
                    alreadyCheckedForPlaysWithExpansions = true;
                }

                JSONArray objectArray = params[0];
                DatabaseHelper databaseHelper = AppUtils.getDatabaseHelper(mActivity);
                SQLiteDatabase database = databaseHelper.getWritableDatabase();
                // All inserts, updates and deletes below share this transaction. It commits only
                // if setTransactionSuccessful is reached, so an exception part-way leaves the
                // database as it was.
                database.beginTransaction();

                ArrayList<Player> playersWithImages = new ArrayList<>();
                // -1 marks failure; onPostExecute turns it into syncDone(false, 0, ...).
                int totalReturnAmount = -1;
                try {
                    int totalAmount = objectArray.length();
                    int added = 0;
                    int reAdded = 0;
                    int savedButIgnored = 0;
                    int savedMatching = 0;
                    int saved = 0;
                    int deleted = 0;
                    DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
                    for (int i = 0; i < totalAmount; i++) {
                        // Progress is published only for batches above 300 records. Example: with
                        // 1000 records, i = 250 publishes 25.
                        if (totalAmount > 300) {
                            publishProgress(i * 100 / totalAmount);
                        }
                        JSONObject object = objectArray.getJSONObject(i);
                        boolean isDeleted = object.getInt("deleted") == 1;
                        String uuid = object.getString("uuid");
                        DataClass dataClass = getObjectOfTypeWithUuid(objectType, uuid);
                        Date remoteModDate = dateFromCloudDateString(object.getString("modification_date_time"));
                        // No object with this UUID: try to match an existing object by its other properties
                        if (alreadyUsedBggIdBs && dataClass == null && !isDeleted) {
                            if (objectType == ObjectType.Game) {
                                int bggId = object.getInt("bgg_id");
                                // A BGG id of 0 and two specific ids are never used for matching;
                                // such games fall through to the match by name below.
                                if (bggId != 0 && bggId != 18291 && bggId != 23953) {
                                    List<Game> gamesByDifferentUuidWithSameBggId = dataLoader.getGamesByBggId(bggId);
                                    // With exactly one local game for the id, that game is taken.
                                    // With several, only one whose name and BGG id both match is
                                    // accepted; otherwise a new game is created.
                                    if (gamesByDifferentUuidWithSameBggId.size() > 0) {
                                        if (gamesByDifferentUuidWithSameBggId.size() > 1) {
                                            Game gameWithSameBgg = dataLoader.getGameByName(object.getString("name"));
                                            if (gameWithSameBgg != null && gameWithSameBgg.getBggId() != null && gameWithSameBgg.getBggId().intValue() == bggId) {
                                                dataClass = gameWithSameBgg;
                                            } else {
                                                Log.d(BGStatsAppComSyncer.this.getClass().getName(), "Cloud sync found multiple games with bggId " + bggId + ", none with same name ." + " Creating new game so Plays can be linked correctly.");
                                            }
                                        } else {
                                            dataClass = gamesByDifferentUuidWithSameBggId.get(0);
                                        }
                                    }
                                }
                                // Games with no BGG id match are still matched by name alone.
                                if (dataClass == null) {
                                    dataClass = dataLoader.getGameByName(object.getString("name"));
                                }
                            } else if (objectType == ObjectType.GameCopy) {
                                // Game copies are matched only by a positive BGG collection id.
                                Long collectionId = null;
                                if (!object.isNull("bgg_collection_id")) {
                                    collectionId = object.getLong("bgg_collection_id");
                                }
                                if (collectionId != null && collectionId > 0) {
                                    dataClass = dataLoader.getGameCopyByCollectionId(collectionId);
                                }
                            } else if (objectType == ObjectType.Location) {
                                dataClass = dataLoader.getLocationByName(object.getString("name"));
                            } else if (objectType == ObjectType.Tag) {
                                dataClass = dataLoader.getTag(object.getString("name"), object.getString("type"), object.getString("group_name"));
                            } else if (objectType == ObjectType.Group) {
                                dataClass = dataLoader.getGroup(object.getString("name"), object.getString("type"));
                            } else if (objectType == ObjectType.Player) {
                                // Players are matched by BGG user name when one is given, and
                                // otherwise by name.
                                String bggUserName = object.getString("bgg_name");
                                if (bggUserName != null && bggUserName.length() > 0) {
                                    dataClass = dataLoader.getPlayerByBggUser(bggUserName);
                                }
                                if (dataClass == null) {
                                    dataClass = dataLoader.getPlayerByName(object.getString("name"));
                                }
                            } else if (objectType == ObjectType.Play) {
                                // Plays are matched by BGG id first. Failing that, a play imported
                                // as a numbered duplicate is matched through the ImportSourceId
                                // and ImportDuplicateCounter meta data, but only if the original
                                // play's ImportSourceQuantity is above 1.
                                int bggId = object.getInt("bgg_id");
                                if (bggId != 0) {
                                    dataClass = dataLoader.getPlayByBggId(bggId);
                                }
                                if (dataClass == null) {
                                    Integer importSourceId = (Integer) AppUtils.valueForKeyInMetaData("ImportSourceId", object.getString("meta_data"));
                                    Integer duplicateCounter = (Integer) AppUtils.valueForKeyInMetaData("ImportDuplicateCounter", object.getString("meta_data"));
                                    if (importSourceId != null && duplicateCounter != null) {
                                        Play originalPlay = dataLoader.getPlayByBggId(importSourceId);
                                        if (originalPlay != null) {
                                            Integer originalQuantity = (Integer) AppUtils.valueForKeyInMetaData("ImportSourceQuantity", originalPlay.getMetaData());
                                            if (originalQuantity != null && originalQuantity > 1) {
                                                dataClass = dataLoader.getDuplicatePlayWithCounter(originalPlay, duplicateCounter);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // New cloud record with no local counterpart. It is created unless a local
                        // deletion record exists that is at least as recent as the cloud change.
                        if (dataClass == null && !isDeleted) {

                            boolean addThisObject = false;
                            DeletedObject existingDeletedObject = DeletedObject.getDeletedObject(database, objectType.toString(), uuid);
                            if (existingDeletedObject != null) {
                                // Example: the local deletion is recorded at 10:00 and the cloud
                                // record is modified at 10:05, so the deletion record is removed
                                // and the object comes back (reAdded). If the cloud record is
                                // dated 09:55, it is ignored.
                                if (remoteModDate.after(existingDeletedObject.getModificationDateTime())) {
                                    DeletedObject.removeDeletedObject(database, objectType.toString(), uuid);
                                    addThisObject = true;
                                    reAdded++;
                                } else {
                                    savedButIgnored++;
                                }
                            } else {
                                addThisObject = true;
                                added++;
                            }
                            if (addThisObject) {
                                dataClass = newDataClassOfType(objectType);
                                dataClass = copyJsonIntoObject(object, dataClass);
                                if (dataClass == null) {
                                    // If copying failed, the count already made is moved over to
                                    // ignored, so the counters still add up to the number of
                                    // records.
                                    if (existingDeletedObject != null) reAdded--; else added--;
                                    savedButIgnored++;
                                }
                            } else {
                                dataClass = null;
                            }
                        } else if (dataClass != null) {

                            // The local object takes the cloud uuid. This matters for objects
                            // matched by other fields, and lets the uuid guard in the copyJsonInto
                            // methods pass.
                            dataClass.setAllowUuidChange(true);
                            dataClass.setUuid(uuid);
                            // The cloud copy wins only when it is strictly newer than the local
                            // modification time.
                            boolean shouldSave = remoteModDate.after(dataClass.getModificationDateTime());
                            // The local object is kept when it is not older and either the
                            // expansion check is done or the dates differ. With equal dates before
                            // that check, the record falls through and is copied again; this
                            // applies to every type, not only plays.
                            if (!shouldSave && (alreadyCheckedForPlaysWithExpansions || !remoteModDate.equals(dataClass.getModificationDateTime()))) {
                                // Local object is not older: only link a missing played game of a play
                                if (objectType == ObjectType.Play && ((Play) dataClass).getPlayedGame() == null && object.getString("game_uuid") != null) {
                                    String gameUuid = object.getString("game_uuid");
                                    Game playedGame = Game.getInstance(mActivity, gameUuid);
                                    if (playedGame == null) {
                                        Log.d(getClass().getName(), "Couldn't find existing Game with uuid " + gameUuid);
                                        savedButIgnored++;
                                        dataClass = null;
                                    } else {
                                        ((Play) dataClass).setPlayedGame(playedGame);
                                        saved++;
                                    }
                                } else {
                                    savedButIgnored++;
                                    // During a full resync (both modes FORCE), an unchanged record
                                    // with the same date is marked as synced now, so it is not
                                    // uploaded again.
                                    if (setSyncDateForMatchingObjects && remoteModDate.equals(dataClass.getModificationDateTime())) {
                                        dataClass.setLastCloudSync(new Date());
                                        savedMatching++;
                                    }
                                }
                            } else if (!isDeleted) {
                                // Cloud record newer and not deleted: its fields overwrite the
                                // local object.
                                if (copyJsonIntoObject(object, dataClass) != null) {
                                    saved++;
                                } else {
                                    savedButIgnored++;
                                    dataClass = null;
                                }
                            } else {
                                // Cloud deletion that is newer: references to the object are
                                // removed from plays before the object itself is deleted.
                                if (objectType == ObjectType.Game) {
                                    Game game = (Game) dataClass;
                                    // Copies are deleted with the game only when gameForCopies()
                                    // returns a different game than this one.
                                    if (game.gameForCopies() != game) {
                                        for (GameCopy gameCopy : game.getCopies()) {
                                            gameCopy.deleteFromDatabase(mActivity, remoteModDate, "Cloud");
                                        }
                                    }
                                    // Plays of a deleted game lose their played game and any
                                    // expansion entry for it, but the plays themselves stay.
                                    for (Play play : game.getPlays()) {
                                        play.setPlayedGame(null);
                                        ArrayList<Play.ExpansionPlay> remainingExpansionPlays = new ArrayList<>();
                                        for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                                            if (!game.getId().equals(expansionPlay.getExpansionGameId())) {
                                                remainingExpansionPlays.add(expansionPlay);
                                            }
                                        }
                                        play.setExpansionPlays(remainingExpansionPlays);
                                        databaseHelper.update(play);
                                    }
                                } else if (objectType == ObjectType.Location) {
                                    // Plays at a deleted location lose only the location.
                                    for (Play play : AppUtils.getDataLoader().getPlaysForLocationId(dataClass.getId(), 0, 0, null, null)) {
                                        play.setPlayLocation(null);
                                        databaseHelper.update(play);
                                    }
                                } else if (objectType == ObjectType.Player) {
                                    // Plays of a deleted player lose only that player's score
                                    // entries.
                                    for (Play play : AppUtils.getDataLoader().getPlaysForPlayerId(dataClass.getId(), 0, 0, null, null)) {
                                        ArrayList<Play.PlayerScore> remainingScores = new ArrayList<>();
                                        for (Play.PlayerScore score : play.getScores()) {
                                            if (!dataClass.getId().equals(score.getPlayerId())) {
                                                remainingScores.add(score);
                                            }
                                        }
                                        play.setScores(remainingScores);
                                        databaseHelper.update(play);
                                    }
                                }
                                // The deletion is dated with the cloud's modification time and the
                                // source "Cloud". dataClass is then set to null so the final
                                // update below is skipped.
                                dataClass.deleteFromDatabase(mActivity, remoteModDate, "Cloud");
                                deleted++;
                                dataClass = null;
                            }
                        }
                        // Players with a non-empty image URL are collected, so their images can be
                        // downloaded after the commit.
                        if (dataClass != null && objectType == ObjectType.Player) {
                            Player player = (Player) dataClass;
                            if (player.getImageUrl() != null && !player.getImageUrl().isEmpty()) {
                                playersWithImages.add((Player) dataClass);
                            }
                        }
                        // Every object still non-null at this point was created, copied or
                        // relinked, and is written within the transaction.
                        if (dataClass != null) {
                            databaseHelper.update(dataClass);
                        }
                    }
                    // 100 is always published, so the dialog shows completion even for small
                    // batches that published no progress.
                    publishProgress(100);
                    Log.d(getClass().getName(), "Committing transaction");
                    database.setTransactionSuccessful();
                    Log.d(getClass().getName(), "Adding "+added+", Re-adding "+reAdded+", updating "+saved+", deleting "+deleted+", ignoring "+savedButIgnored+" (of which "+savedMatching+" matched) "+objectType+"s.");
                    // Ignored records are not counted. Example: 3 added, 1 re-added, 5 updated, 2
                    // deleted and 4 ignored gives 11.
                    totalReturnAmount = added + reAdded + saved + deleted;
                    if (playersWithImages.size() > 0) {
                        Log.d(getClass().getName(), "Loading images of players");
                        // The image download chain starts on its own tasks, so it is not part of
                        // the transaction and is not waited for.
                        getImageOfPlayersFromCloud(playersWithImages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(getClass().getName(), "Exception in handling retrieved JSON objects: " + e);
                    totalReturnAmount = -1;
                } finally {
                    // endTransaction always runs; without the success mark set above it rolls
                    // back.
                    database.endTransaction();
                }

                return totalReturnAmount;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress only changes the dialog text, and only while the full-sync dialog is
                // showing and an alert text is known.
                if (fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
                    fullSyncModal.setMessage(lastAlertText + "\n\n" + currentSyncStatus + ": " + values[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(Integer syncableObjectCount) {
                if (fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
                    fullSyncModal.setMessage(lastAlertText + "\n\n" + ((currentSyncStatus == null) ? "" : currentSyncStatus));
                }
                // -1 becomes failure with count 0; any other value is a success with that count.
                callbackHandler.syncDone(syncableObjectCount == -1 ? false : true, syncableObjectCount == -1 ? 0 : syncableObjectCount, 0, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectArray);
    }

    /**
     * Builds the upload JSON for a challenge. Start and end dates are sent only when set, and the
     * games go as one comma-separated uuid string.
     */
    private JSONObject jsonFromChallenge(final Challenge challenge) throws JSONException, Exception {
        JSONObject json = new JSONObject();
        json.put("uuid", challenge.getUuid());
        json.put("name", encodedString(challenge.getName()));
        json.put("type", challenge.getType());
        json.put("value1", challenge.getValue1());
        json.put("value2", challenge.getValue2());
        if (challenge.getStartDate() != null) {
            json.put("startDate", cloudStringFromDate(challenge.getStartDate()));
        }
        if (challenge.getEndDate() != null) {
            json.put("endDate", cloudStringFromDate(challenge.getEndDate()));
        }
        json.put("autofill", challenge.getAutofill() ? 1 : 0);
        json.put("hardcore", challenge.getHardcore() ? 1 : 0);
        json.put("completed", challenge.getCompleted() ? 1 : 0);
        json.put("excludedPlayUuids", notNull(challenge.getExcludedPlayUuids()));
        json.put("playerUuids", notNull(challenge.getPlayerUuids()));
        json.put("metaData", encodedString(challenge.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(challenge.getModificationDateTime()));
        StringBuilder gameUuidsAsList = new StringBuilder();
        for (Challenge.ChallengeGame challengeGame : challenge.getGamesForce()) {
            // Example: included g1 and excluded g2 give "g1,-g2", the form copyJsonIntoChallenge
            // reads back.
            if (gameUuidsAsList.length() > 0) {
                gameUuidsAsList.append(",");
            }
            if (challengeGame.getDontInclude()) {
                gameUuidsAsList.append("-");
            }
            gameUuidsAsList.append(challengeGame.getGame().getUuid());
        }
        json.put("gameUuids", gameUuidsAsList.toString());
        return json;
    }

    /**
     * Builds the upload JSON for a game. Text fields are URL-encoded, flags become 0 or 1, and
     * null numbers are left out, because JSONObject.put with a null value removes the key.
     */
    private JSONObject jsonFromGame(final Game game) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", game.getUuid());
        json.put("name", encodedString(game.getName()));
        json.put("bggId", game.getBggId());
        if (game.getLastBggSync() != null) {
            json.put("lastBggSync", cloudStringFromDate(game.getLastBggSync()));
        }
        json.put("highestScoreWins", game.getHighestScoreWins() ? 1 : 0);
        json.put("noPoints", game.getNoPoints() ? 1 : 0);
        json.put("cooperative", game.getCooperative() ? 1 : 0);
        json.put("usesTeams", game.getUsesTeams() ? 1 : 0);
        json.put("bggName", encodedString(game.getBggName()));
        json.put("bggYear", game.getBggYear());
        json.put("designers", encodedString(game.getDesigners()));
        json.put("imageUrl", notNull(game.getImageUrl()));
        json.put("thumbnailUrl", notNull(game.getThumbnailUrl()));
        json.put("rating", game.getRating());
        // minPointsToWin is sent only when set; copyJsonIntoGame turns anything else into null.
        if (game.getMinPointsToWin() != null) {
            json.put("minPointsToWin", game.getMinPointsToWin());
        }
        json.put("localImageFileName", notNull(game.getLocalImageFileName()));
        // An unknown base-game or expansion flag is sent as the text "null", not as a JSON null or
        // a missing key.
        json.put("isBaseGame", game.getBaseGame() == null ? "null" : (game.getBaseGame() ? 1 : 0));
        json.put("isExpansion", game.getExpansion() == null ? "null" : (game.getExpansion() ? 1 : 0));
        json.put("minPlayerCount", game.getMinPlayerCount());
        json.put("maxPlayerCount", game.getMaxPlayerCount());
        json.put("minPlayTime", game.getMinPlayTime());
        json.put("maxPlayTime", game.getMaxPlayTime());
        json.put("minAge", game.getMinAge());
        json.put("preferredImage", game.getPreferredImage());
        json.put("previouslyPlayedAmount", game.getPreviouslyPlayedAmount());
        // tagsJsonStringFrom gives "[]" for an object without tag links, so the cloud also learns
        // about removed tags.
        String jsonTags = tagsJsonStringFrom(game);
        if (jsonTags != null) {
            json.put("tags", jsonTags);
        }
        json.put("metaData", encodedString(game.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(game.getModificationDateTime()));
        return json;
    }

    private JSONObject jsonFromGameCopy(GameCopy object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("versionName", encodedString(object.getVersionName()));
        json.put("gameName", encodedString(object.getGameName()));
        json.put("imageUrl", notNull(object.getImageUrl()));
        json.put("thumbUrl", notNull(object.getThumbUrl()));
        json.put("yearPublished", object.getYearPublished());
        json.put("bggUserName", encodedString(object.getBggUserName()));
        // gameUuid is left out when the copy has no game; copyJsonIntoGameCopy then unlinks the
        // copy on the way back.
        if (object.getGame() != null)
            json.put("gameUuid", object.getGame().getUuid());
        json.put("bggCollectionId", object.getBggCollectionId());
        json.put("bggVersionId", object.getBggVersionId());
        json.put("statusOwned", object.getStatusOwned() ? 1 : 0);
        json.put("statusWishlist", object.getStatusWishlist() ? 1 : 0);
        json.put("statusWantToPlay", object.getStatusWantToPlay() ? 1 : 0);
        json.put("statusWantInTrade", object.getStatusWantInTrade() ? 1 : 0);
        json.put("statusForTrade", object.getStatusForTrade() ? 1 : 0);
        json.put("statusPreviouslyOwned", object.getStatusPreviouslyOwned() ? 1 : 0);
        json.put("statusPreordered", object.getStatusPreordered() ? 1 : 0);
        json.put("statusWantToBuy", object.getStatusWantToBuy() ? 1 : 0);
        json.put("wishlistStatus", object.getWishlistStatus());
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        return json;
    }

    /**
     * Builds the upload JSON for a group.
     */
    private JSONObject jsonFromGroup(Group object) throws JSONException, Exception {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("name", encodedString(object.getName()));
        json.put("type", object.getType());
        json.put("isInternal", object.getIsInternal() ? 1 : 0);
        json.put("isDefault", object.getIsDefault() ? 1 : 0);
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        return json;
    }

    /**
     * Builds the upload JSON for a location. putOpt skips null coordinates, but lastBggChange is
     * always added, because cloudStringFromDate returns "" rather than null.
     */
    private JSONObject jsonFromLocation(Location object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("name", encodedString(object.getName()));
        json.putOpt("latitude", object.getLatitude());
        json.putOpt("longitude", object.getLongitude());
        String tagString = tagsJsonStringFrom(object);
        if (tagString != null)
            json.put("tags", tagString);
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        json.putOpt("lastBggChange", cloudStringFromDate(object.getLastBggChange()));
        return json;
    }

    /**
     * Converts by runtime type. It returns null for an unknown type or on any exception, and
     * callers then skip the object.
     */
    private JSONObject jsonFromObject(DataClass object) {
        try {
            if (object instanceof Game) {
                return jsonFromGame((Game) object);
            } else if (object instanceof Player) {
                return jsonFromPlayer((Player) object);
            } else if (object instanceof Location) {
                return jsonFromLocation((Location) object);
            } else if (object instanceof Play) {
                return jsonFromPlay((Play) object);
            } else if (object instanceof Challenge) {
                return jsonFromChallenge((Challenge) object);
            } else if (object instanceof GameCopy) {
                return jsonFromGameCopy((GameCopy) object);
            } else if (object instanceof Tag) {
                return jsonFromTag((Tag) object);
            } else if (object instanceof Group) {
                return jsonFromGroup((Group) object);
            }
        } catch (JSONException e) {
            Log.d(this.getClass().getName(), "JSON object creation error: " + e);
        } catch (Exception e) {
            Log.d(this.getClass().getName(), "Could not load an object.");
        }
        return null;
    }

    /**
     * Builds the upload JSON for a play with its scores and expansion plays. The Force getters
     * take the context, and the lists come from them rather than from getScores() and
     * getExpansionPlays().
     */
    private JSONObject jsonFromPlay(Play object) throws JSONException, Exception {
        JSONObject json = new JSONObject();
        ArrayList<Play.PlayerScore> scores = object.getScoresForce(mActivity);
        json.put("uuid", object.getUuid());
        json.putOpt("bggId", object.getBggId());
        json.put("board", encodedString(object.getBoard()));
        json.put("comments", encodedString(object.getComments()));
        // putOpt leaves out null numbers, so an unknown duration, BGG id or similar field is
        // simply absent.
        json.putOpt("duration", object.getDuration());
        json.put("entryDateTime", cloudStringFromDate(object.getEntryDateTime()));
        json.put("playDateTime", cloudStringFromDate(object.getPlayDateTime()));
        json.putOpt("importDateTime", cloudStringFromDate(object.getImportDateTime()));
        json.putOpt("lastBggSync", cloudStringFromDate(object.getLastBggSync()));
        json.putOpt("manualWinner", object.getManualWinner() ? 1 : 0);
        json.put("playerCount", object.getPlayerCount());
        json.put("playMonth", object.getPlayMonth());
        json.put("playWeekday", object.getPlayWeekday());
        json.put("rating", object.getRating());
        json.put("rounds", object.getRounds());
        json.put("usesTeams", object.getUsesTeams() ? 1 : 0);
        json.put("ignoreStats", object.getIgnoreStats() ? 1 : 0);
        json.putOpt("nemestatsId", object.getNemestatsId());
        json.putOpt("scoringSetting", object.getScoringSetting());
        json.putOpt("importPlayId", object.getImportPlayId());
        if (object.getScoresheet() != null) {
            // Scoresheet and scores use Uri.encode, which turns a space into "%20", while other
            // text uses URLEncoder, which turns it into "+". Example: "12 pts" becomes "12%20pts".
            String s = android.net.Uri.encode(object.getScoresheet());
            json.putOpt("scoresheet", s);
        }
        json.put("metaData", encodedString(object.getMetaData()));
        String tags = tagsJsonStringFrom(object);
        if (tags != null)
            json.put("tags", tags);
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        if (object.getPlayedGame() != null) {
            json.put("gameUuid", object.getPlayedGame().getUuid());
        }
        if (object.getPlayLocation() != null) {
            json.put("locationUuid", object.getPlayLocation().getUuid());
        }

        JSONArray scoresJson = new JSONArray();
        for (Play.PlayerScore score : scores) {
            JSONObject scoreJson = new JSONObject();
            scoreJson.put("isNewPlayer", score.getNewPlayer() ? 1 : 0);
            scoreJson.put("isStartPlayer", score.getStartPlayer() ? 1 : 0);
            scoreJson.putOpt("rank", score.getRank());
            scoreJson.put("win", score.getWin() ? 1 : 0);
            // A score without a player is still sent, without playerUuid; copyJsonIntoPlay drops
            // such entries when they come back.
            if (score.getPlayer() != null) {
                scoreJson.put("playerUuid", score.getPlayer().getUuid());
            }
            scoreJson.put("role", encodedString(score.getRole()));
            scoreJson.put("score", android.net.Uri.encode(notNull(score.getScore())));
            scoreJson.put("startPosition", encodedString(score.getStartPosition()));
            scoreJson.put("team", encodedString(score.getTeam()));
            scoreJson.putOpt("seatOrder", score.getSeatOrder());
            scoreJson.put("teamRole", encodedString(score.getTeamRole()));
            scoreJson.put("anonymousName", encodedString(score.getAnonymousName()));
            scoreJson.put("metaData", encodedString(score.getMetaData()));
            scoresJson.put(scoreJson);
        }
        json.put("scores", scoresJson);

        JSONArray expansionJson = new JSONArray();
        for (Play.ExpansionPlay expPlay : object.getExpansionPlaysForce(mActivity)) {
            JSONObject expPlayJson = new JSONObject();
            if (expPlay.getExpansionGame() != null)
                expPlayJson.put("expansionGameUuid", expPlay.getExpansionGame().getUuid());
            expPlayJson.putOpt("bggId", expPlay.getBggId());
            expPlayJson.put("metaData", encodedString(expPlay.getMetaData()));
            expansionJson.put(expPlayJson);
        }
        json.put("expansionPlays", expansionJson);

        return json;
    }

    /**
     * Builds the upload JSON for a player; is_me and is_anonymous go as 0 or 1.
     */
    private JSONObject jsonFromPlayer(Player object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("name", encodedString(object.getName()));
        json.put("bggName", encodedString(object.getBggName()));
        json.put("isMe", object.getMe() ? 1 : 0);
        json.put("isAnonymous", object.getAnonymous() ? 1 : 0);
        json.put("imageUrl", notNull(object.getImageUrl()));
        String tagString = tagsJsonStringFrom(object);
        if (tagString != null)
            json.put("tags", tagString);
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        json.putOpt("lastBggChange", cloudStringFromDate(object.getLastBggChange()));
        return json;
    }

    /**
     * Builds the upload JSON for a tag.
     */
    private JSONObject jsonFromTag(Tag object) throws JSONException, Exception {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("name", encodedString(object.getName()));
        json.put("type", object.getType());
        json.put("group", object.getGroup());
        json.put("isInternal", object.getIsInternal() ? 1 : 0);
        json.put("isDefault", object.getIsDefault() ? 1 : 0);
        json.put("isHidden", object.getIsHidden() ? 1 : 0);
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        return json;
    }

    // Sends the serialized objects, in batches when there are more than BATCH_SIZE of them.
    private void sendObjectsToCloud(ArrayList objectsToLoad, JSONArray jsonArray, HashMap objectsIndexedBySyncId, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Batching goes by the size of the original list, not the number of JSON items. Example:
        // 101 objects go as batches of 100 and 1, while 100 go in one request.
        int size = objectsToLoad.size();
        int batchSize = BATCH_SIZE;
        if (size > batchSize) {
            saveAllObjectsInBatchesToCloud(jsonArray, objectsIndexedBySyncId, 0, batchSize - 1, 0, objectType, sendMode, modificationDateTime, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage) {
                    Log.d(getClass().getName(), "Saved objects of type " + String.valueOf(objectType) + " to cloud");
                    if (success && objectType == ObjectType.Player) {
                        // Player images are uploaded only after the records succeed, and the
                        // upload chain empties objectsToLoad as it goes.
                        BGStatsAppComSyncer.saveImageOfPlayersToCloud(BGStatsAppComSyncer.this, objectsToLoad);
                    }
                    callbackHandler.syncDone(success, numResult, errorResult, devErrorMessage);
                }
            });
            return;
        }
        saveAllObjectsToCloud(jsonArray, objectsIndexedBySyncId, objectType, sendMode, modificationDateTime, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage) {
                Log.d(getClass().getName(), "Saved objects of type " + String.valueOf(objectType) + " to cloud");
                if (success && objectType == ObjectType.Player) {
                    BGStatsAppComSyncer.saveImageOfPlayersToCloud(BGStatsAppComSyncer.this, objectsToLoad);
                }
                callbackHandler.syncDone(success, numResult, errorResult, devErrorMessage);
            }
        });
    }

    // Serializes the objects and hands the sending over to the main handler.
    private void serializeObjectsForCloud(ArrayList objectsToLoad, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Objects that fail to convert are left out of both the array and the uuid index.
        JSONArray jsonArray = new JSONArray();
        HashMap objectsIndexedBySyncId = new HashMap<>();
        for (DataClass object : (ArrayList<DataClass>) objectsToLoad) {
            JSONObject json = jsonFromObject(object);
            if (json == null)
                continue;
            jsonArray.put(json);
            objectsIndexedBySyncId.put(object.getUuid(), object);
        }
        // Sending moves onto the thread of mainHandler; the JSON built here is handed over
        // unchanged.
        mainHandler.post(() -> sendObjectsToCloud(objectsToLoad, jsonArray, objectsIndexedBySyncId, objectType, sendMode, modificationDateTime, callbackHandler));
    }

    private void resendPlaysToCloud(ArrayList playsToResync, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // The total is stored before sending, so batch progress shows the share of all plays sent.
        AppUtils.setSharedPreferenceInt(mActivity, "CloudTotalNumberOfPlaysToSend", playsToResync.size());
        saveObjectsToCloud(playsToResync, objectType, sendMode, modificationDateTime, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage) {
                // Only the first error is kept: a failure text is set only when none is recorded
                // yet.
                if (!success && BGStatsAppComSyncer.getErrorStatus(BGStatsAppComSyncer.this) == null) {
                    BGStatsAppComSyncer syncer = BGStatsAppComSyncer.this;
                    BGStatsAppComSyncer.setErrorStatus(syncer,
                            BGStatsAppComSyncer.getString(syncer,
                                    R.string.syncing_plays_failed_trying_again_later,
                                    BGStatsAppComSyncer.getFallbackStatusError(syncer)));
                }
                BGStatsAppComSyncer.setStatusString(BGStatsAppComSyncer.this, null);
                // The stored total is reset after success only; after a failure it stays for the
                // next attempt.
                if (success) {
                    AppUtils.setSharedPreferenceInt(BGStatsAppComSyncer.getActivity(BGStatsAppComSyncer.this),
                            "CloudTotalNumberOfPlaysToSend", 0);
                }
            }
        });
        // The caller is told right away; the actual sending continues in the background.
        callbackHandler.syncDone(true, 0, 0, null);
    }

    // Clears the last cloud sync date of the plays so they are resent.
    private void markPlaysForResync(ArrayList playsToResync, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Runs on the caller's thread and writes each play at once; the resend is then posted to
        // mainHandler.
        for (DataClass object : (ArrayList<DataClass>) playsToResync) {
            Play play = (Play) object;
            // A null last-cloud-sync time marks the play as never sent, so the next selection of
            // plays to upload includes it.
            play.setLastCloudSync(null);
            AppUtils.getDatabaseHelper(mActivity).update(play);
        }
        mainHandler.post(() -> resendPlaysToCloud(playsToResync, objectType, sendMode, modificationDateTime, callbackHandler));
    }

    /**
     * Creates an empty object for a type; DeletedObject and unlisted types give null.
     */
    private DataClass newDataClassOfType(ObjectType objectType) {
        if (objectType == ObjectType.Game) {
            return new Game();
        } else if (objectType == ObjectType.Player) {
            return new Player();
        } else if (objectType == ObjectType.Location) {
            return new Location();
        } else if (objectType == ObjectType.Play) {
            return new Play();
        } else if (objectType == ObjectType.Challenge) {
            return new Challenge();
        } else if (objectType == ObjectType.GameCopy) {
            return new GameCopy();
        } else if (objectType == ObjectType.Tag) {
            return new Tag();
        } else if (objectType == ObjectType.Group) {
            return new Group();
        }
        return null;
    }

    /**
     * Turns null into "", so URLs and other plain text fields are always present in the upload
     * JSON.
     */
    private String notNull(String string) {
        return string == null ? "" : string;
    }

    /**
     * Posts dataToPost to url on an AsyncTask and calls the listener on the main thread with
     * status, message, body text and parsed object. It uses execute, so these requests run one
     * after another on AsyncTask's default serial executor.
     */
    static void postJsonDataToUrl(String url, String dataToPost, boolean parseReturnObject, final PostResponseHandler callbackListener) {
        new AsyncTask<String, Integer, Object[]>() {

            @Override
            protected Object[] doInBackground(String... params) {
                // Slots: [0] status as text, [1] response or exception message, [2] body text, [3]
                // parsed object.
                Object[] result = new Object[4];
                String errorMessage = null;
                // Stays 0 if an exception hits before a response code is read, which callers treat
                // as "no response".
                int responseCode = 0;
                JSONObject returnJson = null;
                String responseMessage = null;
                HttpsURLConnection conn = null;
                JsonReader jsonReader = null;
                URL urlObject;
                try {
                    urlObject = new URL(params[0]);
                    conn = (HttpsURLConnection) urlObject.openConnection();
                    // Both timeouts are 300000 ms, which is 5 minutes.
                    conn.setConnectTimeout(300000);
                    conn.setReadTimeout(300000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Accept-encoding", "gzip");
                    conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    conn.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream((conn.getOutputStream()));
                    out.write(params[1].getBytes());
                    out.close();
                    responseCode = conn.getResponseCode();
                    publishProgress(responseCode);
                    responseMessage = conn.getResponseMessage();
                    InputStream stream;
                    // Error statuses are read from the error stream, so a 404 or 500 body still
                    // reaches the caller.
                    if (responseCode >= 400 && responseCode <= 599)
                        stream = conn.getErrorStream();
                    else {
                        stream = conn.getInputStream();
                    }
                    if (stream != null) {
                        try {
                            String encs = conn.getHeaderField("Content-Encoding");
                            // The mark allows a step back if the gzip header is bad: the
                            // GZIPInputStream constructor reads the header and throws
                            // ZipException, the assignment then never happens, and reset() rewinds
                            // the buffered stream to read it as plain text.
                            if (encs != null && encs.contains("gzip")) {
                                stream = new BufferedInputStream(stream);
                                stream.mark(10);
                                stream = new GZIPInputStream(stream);
                            }
                        } catch (ZipException ze) {
                            stream.reset();
                        }
                        // Only one of the two output slots is filled. The parsing path leaves the
                        // body text null, and the text path leaves the parsed object null.
                        if (parseReturnObject) {
                            jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                            returnJson = readObjectFromJsonReader(jsonReader);
                        }
                        else {
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                            StringBuilder responseStringBuilder = new StringBuilder();
                            String inputStr;
                            while ((inputStr = streamReader.readLine()) != null)
                                responseStringBuilder.append(inputStr);
                            stream.close();
                            // Despite the variable name, this holds the response body; it becomes
                            // the third callback argument.
                            errorMessage = responseStringBuilder.toString();
                        }
                    }
                    result[0] = Integer.valueOf(responseCode).toString();
                    result[1] = responseMessage;
                    result[2] = errorMessage;
                    result[3] = returnJson;
                } catch (Throwable error) {
                    error.printStackTrace();
                    result[0] = Integer.valueOf(responseCode).toString();
                    result[1] = error.getMessage();
                } finally {
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (Exception ignored) { }
                    }
                    // conn can be null when the URL could not be opened; the NullPointerException
                    // that follows is caught and ignored.
                    try {
                        conn.disconnect();
                    } catch (Exception ignored) { }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // The status travels as text in the result array and is parsed back here.
                callbackListener.result(Integer.parseInt((String)result[0]), (String)result[1], (String)result[2], (JSONObject)result[3]);
            }

        }.execute(url, dataToPost);
    }


    /**
     * Builds a JSONObject from the streaming reader. Numbers become Double and JSON nulls are
     * skipped, so such keys are missing: has() is false and isNull() is true.
     */
    private static JSONObject readObjectFromJsonReader(JsonReader reader) throws IOException, JSONException {
        JSONObject obj = new JSONObject();
        reader.beginObject();
        while (reader.peek() != JsonToken.END_OBJECT) { // iterate properties
            String propKey = reader.nextName();
            JsonToken itemType = reader.peek();
            if (itemType == JsonToken.BOOLEAN) {
                obj.put(propKey, reader.nextBoolean());
            } else if (itemType == JsonToken.NUMBER) {
                obj.put(propKey, reader.nextDouble());
            } else if (itemType == JsonToken.STRING) {
                obj.put(propKey, reader.nextString());
            } else  if (itemType == JsonToken.NULL){
                reader.skipValue();
            } else if (itemType == JsonToken.BEGIN_ARRAY) {
                JSONArray arr = readArrayFromJsonReader(reader);
                obj.put(propKey, arr);
            } else if (itemType == JsonToken.BEGIN_OBJECT) {
                obj.put(propKey, readObjectFromJsonReader(reader));
            }
        }
        reader.endObject();
        return obj;
    }

    /**
     * Every element is read as an object; beginObject throws for a scalar or nested array element,
     * which fails the whole response.
     */
    private static JSONArray readArrayFromJsonReader(JsonReader reader) throws IOException, JSONException {
        JSONArray arr = new JSONArray();
        reader.beginArray();
        while (reader.peek() != JsonToken.END_ARRAY) { // iterate values
            JSONObject val = readObjectFromJsonReader(reader);
            arr.put(val);
        }
        reader.endArray();
        return arr;
    }

    /**
     * Swaps the API key for a new one from the server. On success the new key goes into the field
     * and the preferences, and the rotation time is recorded.
     */
    private void rotateApiKey() {
        final String urlString = "https://sync-server.example/API/index3.php?cmd=rotateKey";
        final JSONObject postData = new JSONObject();
        try {
            postData.put("apiKey", apiKey);
        } catch (JSONException ex) {
            return;
        }

        postJsonDataToUrl(urlString, postData.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int responseCode, String responseMessage, String responseBody, JSONObject headers) {
                // Any non-200 status is only logged, and the old key stays in use.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(this.getClass().getName(), "Rotate key succeed");
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // If the body has no apiKey, the exception is swallowed and neither the
                        // key nor the rotation time changes.
                        apiKey = json.getString("apiKey");
                        AppUtils.setSharedPreferenceString(mActivity, "BGStatsAppComCloudSyncApiKey", apiKey);
                        AppUtils.setSharedPreferenceLong(mActivity, "CloudLastApiKeyRotate", new java.util.Date().getTime());
                    } catch (Exception ignored) {
                    }
                } else {
                    Log.d(this.getClass().getName(), "Rotate key failed");
                }
            }
        });
    }

    /**
     * Sends objects[startingIndex..endingIndex] and, after each success, calls itself for the next
     * BATCH_SIZE slice. The final callback gets the summed count of accepted objects in its third
     * argument; the first failed batch ends the chain.
     */
    private void saveAllObjectsInBatchesToCloud(@NonNull final JSONArray objects, @NonNull final HashMap<String, DataClass> objectIndex, final int startingIndex, final int endingIndex, final int runningCount, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        // Only plays update the status with a percentage.
        if (objectType == ObjectType.Play) {
            int totalNumberOfPlaysToSend = AppUtils.getSharedPreferenceInt(mActivity, "CloudTotalNumberOfPlaysToSend", 0);
            if (totalNumberOfPlaysToSend == 0) {
                totalNumberOfPlaysToSend = objects.length();
            }
            // Plays sent in earlier rounds count towards the overall progress
            int currentIndex = startingIndex;

            // Plays counted in the stored total but missing from this array count as done.
            // Example: total 1000, 250 in this array, starting index 100 gives (750 + 100) × 100 /
            // 1000 = 85%. Division rounds half up to a whole number.
            BigDecimal currentIndexBig = new BigDecimal(totalNumberOfPlaysToSend - objects.length() + currentIndex);
            BigDecimal totalBig = new BigDecimal(totalNumberOfPlaysToSend);
            BigDecimal percentageBig = currentIndexBig.multiply(new BigDecimal(100)).divide(totalBig, BigDecimal.ROUND_HALF_UP).setScale(0, BigDecimal.ROUND_HALF_UP);
            if (mActivity != null) {
                setStatusString(String.format(mActivity.getString(R.string.status_syncing_plays_percentage), percentageBig.intValue()));
            }
        }
        try {
            JSONArray currentBatch = new JSONArray();
            // The end index is clamped to the last element, so the final slice can be shorter.
            int _endingIndex = endingIndex;
            if (_endingIndex >= objects.length())
                _endingIndex = objects.length() - 1;
            for (int i = startingIndex; i <= _endingIndex; i++) {
                Object o = objects.get(i);
                currentBatch.put(o);
            }
            final int realEndIndex = _endingIndex;
            SyncCallbackHandler batchHandler = new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int totalNumberOfObjects, int totalNumberOfPlays, String errorMessage) {
                    // runningCount carries the accepted count of earlier batches forward, and this
                    // batch's count is added.
                    int totalPostedPlays = runningCount + totalNumberOfPlays;
                    if (success) {
                        if (objects.length() > realEndIndex + 1) {
                            int nextStartIndex = realEndIndex + 1;
                            // Example: after 0-99 of 250, the next slice is 100-199, then 200-249,
                            // since min(249, 100 + 200 - 1) is 249.
                            int nextEndIndex = Math.min(objects.length() - 1, BATCH_SIZE + nextStartIndex - 1);
                            saveAllObjectsInBatchesToCloud(objects, objectIndex, nextStartIndex, nextEndIndex, totalPostedPlays, objectType, sendMode, cloudSyncStart, handler);
                        } else {
                            handler.syncDone(success, 0, totalPostedPlays, errorMessage);
                        }
                    } else {
                        handler.syncDone(success, 0, totalPostedPlays, errorMessage);
                    }
                }
            };
            saveAllObjectsToCloud(currentBatch, objectIndex, objectType, sendMode, cloudSyncStart, batchHandler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.syncDone(false, 0, 0, "batch: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts one request with the given JSON objects, then marks each object the server added or
     * updated as synced at cloudSyncStart. The handler gets success, 0, and the count of added
     * plus updated objects.
     */
    private void saveAllObjectsToCloud(@NonNull final JSONArray objects, @NonNull final HashMap<String, DataClass> objectIndex, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        final JSONObject postData = new JSONObject();
        try {
            postData.put("apiKey", apiKey);
            postData.put("objectType", objectType);
            postData.put("objects", objects);
            // forceUpdate true for FORCE mode, false otherwise.
            postData.put("forceUpdate", sendMode == SendMode.FORCE);
        } catch (JSONException ex) {
            handler.syncDone(false, 0, 0, "jsonCreation");
            return;
        }
        final String urlString = "https://sync-server.example/API/index3.php?cmd=saveObjects";
        postJsonDataToUrl(urlString, postData.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int responseCode, String responseMessage, String responseBody, JSONObject headers) {
                // No response or no body fails with a short diagnostic in the last argument.
                if (responseCode == 0 || responseBody == null) {
                    handler.syncDone(false, 0, 0, "responseCode " + responseCode);
                    return;
                }
                if (responseCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // A 200 answer can still carry an "error" field; "NotAuthorized" also
                        // shows the authorization alert, and any non-empty error fails the call.
                        String errorWithRequest = json.optString("error");
                        if (errorWithRequest != null && !errorWithRequest.equals("")) {
                            if (errorWithRequest.equals("NotAuthorized")) {
                                displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                            }
                            handler.syncDone(false, 0, 0, "error: " + errorWithRequest);
                            return;
                        }
                        JSONArray added = json.getJSONArray("added");
                        JSONArray conflicts = json.getJSONArray("conflicts");
                        JSONArray errors = json.getJSONArray("errors");
                        JSONArray messages = json.getJSONArray("messages");
                        JSONArray updated = json.getJSONArray("updated");
                        Log.d(this.getClass().getName(), "Results for " + objectType + ": " + added.length() + " added, " + updated.length() + " updated, " + conflicts.length() + " conflicts, " + errors.length() + " with error with messages: " + messages);

                        // For each added/changed object
                        int processedObjects = added.length() + updated.length();
                        // Conflicts and errors are not marked, so those objects keep an old
                        // last-sync time and are selected again on the next upload.
                        for (int i = 0; i < added.length(); i++) {
                            String uuid = added.getString(i);
                            DataClass dc = objectIndex.get(uuid);
                            if (dc != null) {
                                // The time given in, taken before the run started, is stored
                                // rather than the current time. An object edited during the upload
                                // then still has a modification date after its last sync, and is
                                // sent again next time.
                                dc.setLastCloudSync(cloudSyncStart);
                                AppUtils.getDatabaseHelper(mActivity).update(dc);
                            }
                        }
                        for (int i = 0; i < updated.length(); i++) {
                            String uuid = updated.getString(i);
                            DataClass dc = objectIndex.get(uuid);
                            if (dc != null) {
                                dc.setLastCloudSync(cloudSyncStart);
                                AppUtils.getDatabaseHelper(mActivity).update(dc);
                            }
                        }
                        handler.syncDone(true, 0, processedObjects, null);
                    } catch (Exception ex) {
                        // A body that does not start like JSON is shown to the user once per
                        // process; a JSON body that failed to parse is only logged.
                        if (!(responseBody.startsWith("{") ||
                                responseBody.startsWith("[")) &&
                        !errorAlertDisplayed) {
                            errorAlertDisplayed = true;
                            String alertText = mActivity.getString(R.string.an_error_occurred);
                            alertText += "\n\n" + responseBody;
                            displayAlert(mActivity.getString(R.string.title_activity_settings_cloud_sync), alertText, mActivity.getString(R.string.alert_OK), null);
                        }
                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "saveAllObjectsToCloud: responseBody: " + responseBody);
                        ex.printStackTrace();
                        handler.syncDone(false, 0, 0, ex.getLocalizedMessage());
                    }
                } else {
                    // 404 marks the device for reauthorization; other statuses are only logged.
                    // Both fail the call.
                    if (responseCode == 404) {
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", true);
                    } else {
                        Log.d(this.getClass().getName(), "sync-server.example returned HTTP status " + responseCode);

                    }
                    handler.syncDone(false, 0, 0, "responseCode " + responseCode);
                }
            }
        });
    }

    /**
     * Uploads player images one at a time, removing the first list entry after each success and
     * calling itself again. Every element must be a Player, because the first one is cast before
     * the task runs.
     */
    private void saveImageOfPlayersToCloud(final ArrayList<? extends DataClass> objects) {
        if (objects.size() == 0) {
            Log.d(this.getClass().getName(), "Done writing images of players to cloud.");
            return;
        }
        new AsyncTask<Player, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(Player... params) {
                Player player = params[0];
                Bitmap playerImage = player.getPlayerImage(mActivity);
                // A player without a local image counts as a success, and the chain moves on.
                if (playerImage == null) {
                    return true;
                }
                Log.d(this.getClass().getName(), "Writing image of player " + player.getName() + " to cloud.");
                String urlString = "https://sync-server.example/API/index3.php?cmd=postPlayerImage";
                // Images are scaled so their larger side is at most 1024 pixels before upload; a
                // null result skips the upload but still counts as a success.
                playerImage = AppUtils.scaleToMax(playerImage, 1024);
                if (playerImage != null) {
                    final int responseCode;
                    String attachmentName = "userfile";
                    String attachmentFileName = player.getUuid() + ".jpg";
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "---------------------------14737809831466499882746641449";
                    // The multipart body is written in three parts: this header for the "userfile"
                    // part named <uuid>.jpg, then the JPEG bytes, then a text part carrying the
                    // API key.
                    StringBuilder requestBodyBegin = new StringBuilder();
                    requestBodyBegin.append(crlf);
                    requestBodyBegin.append(twoHyphens).append(boundary).append(crlf);
                    requestBodyBegin.append("Content-Disposition: form-data; name=\"").append(attachmentName).append("\"; filename=\"").append(attachmentFileName).append("\"").append(crlf);
                    requestBodyBegin.append("Content-Type: application/octet-stream").append(crlf);
                    requestBodyBegin.append(crlf);

                    StringBuilder requestBodyEnd = new StringBuilder();
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(twoHyphens).append(boundary).append(crlf);
                    requestBodyEnd.append("Content-Disposition: form-data; name=\"apiKey\"");
                    requestBodyEnd.append("Content-Type: text/plain");
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(apiKey);
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(twoHyphens).append(boundary).append(crlf);

                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        connection.setRequestProperty("Accept-encoding", "gzip");
                        connection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                        connection.setDoOutput(true);
                        OutputStream allOutputs = new BufferedOutputStream(connection.getOutputStream());
                        allOutputs.write(requestBodyBegin.toString().getBytes());

                        InputStream inputStream;
                        // The bitmap is compressed as JPEG at quality 90 straight into the request
                        // stream, between the two text parts.
                        playerImage.compress(Bitmap.CompressFormat.JPEG, 90, allOutputs);

                        allOutputs.write(requestBodyEnd.toString().getBytes());
                        allOutputs.close();

                        responseCode = connection.getResponseCode();
                        connection.getResponseMessage();

                        // The response is read to the end, but only the HTTP status decides
                        // success.
                        if (responseCode >= 400 && responseCode <= 599) {
                            inputStream = connection.getErrorStream();
                        } else {
                            inputStream = connection.getInputStream();
                        }

                        if (inputStream != null) {
                            String contentEncoding = connection.getHeaderField("Content-Encoding");
                            try {
                                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                                    inputStream = new GZIPInputStream(inputStream);

                                }
                            } catch (ZipException ze) {
                            }
                            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            // Read the response to the end; its content is not used
                            while (br.readLine() != null) {
                            }
                            inputStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                    // Only HTTP 200 continues the chain; any other status stops it, the same as an
                    // exception.
                    return (responseCode == HttpURLConnection.HTTP_OK);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    Log.d(this.getClass().getName(), "Stopped saving images of players to cloud because of exception.");
                    return;
                }
                // Runs on the main thread: the uploaded player is removed, and the method calls
                // itself with what is left.
                objects.remove(0);
                saveImageOfPlayersToCloud(objects);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Player) objects.get(0));
    }

    /**
     * Converts the objects to JSON on a new single-thread executor, then posts the upload to the
     * main looper. Empty input, or input where nothing converts, reports success with 0 and sends
     * nothing.
     */
    private void saveObjectsToCloud(final ArrayList<? extends DataClass> objects, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        Log.d(this.getClass().getName(), "Saving objects of type " + objectType + " to cloud");
        // A new executor is made per call and shut down below; shutdown still lets the queued task
        // run to the end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler toMainThread = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Convert the objects to JSON in the background and index them by uuid
            final JSONArray jsonItems = new JSONArray();
            final HashMap<String, DataClass> objectIndex = new HashMap<>();
            for (final DataClass dc : objects) {
                try {
                    // jsonFromObject catches its own exceptions and returns null, so failing
                    // objects are usually skipped here rather than reaching the catch.
                    JSONObject json = jsonFromObject(dc);
                    if (json == null) continue;
                    jsonItems.put(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    toMainThread.post(() -> {
                        if (handler != null) {
                            handler.syncDone(false, 0, 0, "jsonCreation");
                        }
                    });
                    return;
                }
                // The index maps uuid to the object, so the server's added and updated uuid lists
                // can be mapped back to local objects.
                objectIndex.put(dc.getUuid(), dc);
            }
            toMainThread.post(() -> {
                // Upload on the main thread
                if (jsonItems.length() > 0) {
                    // Sent in batches when there are more than BATCH_SIZE; players' images follow their records.
                    sendObjectsToCloud(objects, jsonItems, objectIndex, objectType, sendMode, cloudSyncStart, handler);
                } else if (handler != null) {
                    // Nothing convertible to send counts as a success with no uploads.
                    handler.syncDone(true, 0, 0, null);
                }
            });
        });
        executor.shutdown();
    }

    /**
     * Publishes str as the current status, or ends a step when str is null. Ending with a pending
     * error shows the error, moves it to lastErrorStatus and hides it after 5 seconds. Ending
     * without any error records the successful-sync time.
     */
    private void setStatusString(String str) {
        // Every non-null status counts as syncing, and null counts as idle.
        isSyncing = str != null;
        // A new step starting while no status is shown, with no new error, forgets the previous
        // run's error.
        if (currentSyncStatus == null && str != null && errorStatus == null && lastErrorStatus != null) {
            lastErrorStatus = null;
        }
        // When a step ends with an error pending, the error text becomes the status instead of
        // null.
        if (str == null && errorStatus != null) {
            currentSyncStatus = errorStatus;
            Log.d(this.getClass().getName(), "CloudSync: error: " + currentSyncStatus);
        } else {
            currentSyncStatus = str;
            // Any step that ends with no error pending and no earlier error left over writes the
            // successful-sync time, including single-object saves and checkIfSyncNecessary.
            if (currentSyncStatus == null && lastErrorStatus == null) {
                AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new java.util.Date().getTime());
            }
        }
        AppUtils.setSyncStatus(currentSyncStatus, AppUtils.StatusProcess.CloudSync);

        // While the full-sync dialog shows, each non-null status is appended below the alert text.
        if (currentSyncStatus != null && fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
            fullSyncModal.setMessage(lastAlertText + "\n\n" + currentSyncStatus);
        }
        // The error is moved out of errorStatus, so the next step starts clean, while
        // lastErrorStatus keeps it for getLastErrorStatus.
        if (str == null && errorStatus != null) {
            lastErrorStatus = errorStatus;
            errorStatus = null;
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The status is cleared only if it still shows the same error; a status set in
                    // the meantime stays. Example: an error shown at t = 0 is hidden at t = 5 s
                    // unless a new step replaced it first.
                    if (currentSyncStatus != null && currentSyncStatus.equals(lastErrorStatus)) {
                        currentSyncStatus = null;
                        AppUtils.setSyncStatus(null, AppUtils.StatusProcess.CloudSync);
                    }
                    t.cancel();
                }
            }, 5000);
        }
    }

    /**
     * True when date is today or later. It is compared against today's local midnight, so an end
     * date of today at 00:00 still counts as valid.
     */
    private boolean subscriptionDateIsValid(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        java.util.Date now = c.getTime();
        return !(date == null || date.before(now));

    }
	
	/**
	 * Syncs all types in the order Tag, Group, Game, GameCopy, Player, Location, Play, Challenge,
	 * then deleted objects unless sendMode is FORCE. Each step starts only after the previous one
	 * succeeded. The first failure ends the chain with its text in errorStatus, and
	 * completionHandler gets the number of records changed locally.
	 */
	private void syncAllObjects(SendMode sendMode, GetMode getMode, SyncCompletionHandler completionHandler) {
		// A one-element array, so the anonymous callbacks below can add to the same counter.
		final int[] totalReceivedUpdateCount = new int[]{0};
		
		// Tags are always synced first; the status text is only shown when tagging is active.
		boolean tagging = AppUtils.hasTagging(mActivity);
		
		// Tags and groups are always synced; only their status text depends on tagging being
		// active.
		if (tagging) {
			setStatusString(getString(R.string.status_syncing_tags));
		}
		
		// Each object type is synced only after the previous one succeeded.
		syncObjects(ObjectType.Tag, sendMode, getMode, new SyncCallbackHandler() {
			@Override
			public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
				// Every failure branch below follows the same pattern: keep any earlier error
				// text, end the status, and report the count so far.
				if (success == false) {
					if (errorStatus == null)
					{
						errorStatus = getString(R.string.status_tags_sync_failed, fallback_status_error);
					}
					setStatusString(null);
					completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
					return;
				}
				// Only downloaded changes are counted; the upload count arrives in the third
				// argument and is not added.
				totalReceivedUpdateCount[0] += updatedObjectsCount;
				
				// Set once tags are synced, marking the BGG pin ids of tag links as valid.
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
																	// For plays, the failure text also contains the
																	// diagnostic passed up from the upload.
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
																		
																		// Matching without uuids is turned off only after
																		// every type has been synced once.
																		AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncTryMatchingWithoutUuid", false);
																		
																		// FORCE runs end here without sending deleted
																		// objects, but still record the successful-sync
																		// time.
																		if (sendMode == SendMode.FORCE) {
																			setStatusString(null);
																			AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new Date().getTime());
																			if (completionHandler != null) {
																				completionHandler.syncCompleted(totalReceivedUpdateCount[0]);
																			}
																			return;
																		}
																		
																		// The deleted-object step always runs to the end
																		// below, even when it fails.
																		setStatusString(getString(R.string.status_syncing_cleaning_up));
																		// The result of the deleted-object step is not
																		// checked: success time and completion are recorded
																		// either way, and the deleted count is not added (it
																		// arrives in the third argument).
																		syncDeletedObjects(sendMode, new SyncCallbackHandler() { public void syncDone(boolean success, int updatedObjectsCount, int removedObjectsCount, String responseBody) {
																			setStatusString(null);
																			totalReceivedUpdateCount[0] += updatedObjectsCount;
																			AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new Date().getTime());
																		
																			// After a full sync, the local-update check time is
																			// reset and local changes are processed, but only
																			// when collection changes are synced automatically.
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
	
	/**
	 * Sends local deletion records to the cloud and marks the ones the server accepted as synced.
	 * The callback gets success, 0, and the number of records marked.
	 */
	private void syncDeletedObjects(SendMode sendMode, final SyncCallbackHandler callback) {
		Log.d(getClass().getName(), "Sending deleted objects to cloud");
		DataLoader dataLoader = new DataLoader(mActivity);
		
		// One timestamp serves both as the bound for choosing records and as the sync time stored
		// on them, so both use the same moment.
		Date nowDate = new Date();
		
		final ArrayList<DeletedObject> deletedObjects = dataLoader.getDeletedObjectsToSync(sendMode == SendMode.FORCE, nowDate);
		
		// Nothing to send counts as a success with 0.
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
				// Records are indexed by uuid, so the uuid lists in the answer can be mapped back
				// to them.
				objectsForUUID.put(deletedObject.getUuid(), deletedObject);
				deletedObjectsData.put(deletedObjectData);
			}
			postData.put("apiKey", apiKey);
			postData.put("deletedObjects", deletedObjectsData);
			// forceUpdate is true only in FORCE mode.
			postData.put("forceUpdate", sendMode == SendMode.FORCE);
		} catch (JSONException e) {
			e.printStackTrace();
			// Bad local data: Bail out.
			callback.syncDone(false, 0, 0, null);
			return;
		}
		
		postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=deleteObjects", postData.toString(), false, new PostResponseHandler() {
			public void result(int result, String httpMessage, String responseBody, JSONObject responseJson) {
				// Only a 200 answer with a body is parsed; every other outcome reports failure
				// with zeros.
				if (result == 200 && responseBody != null) {
					JSONObject responseData = null;
					
					try {
						responseData = new JSONObject(responseBody);
						
						String error = responseData.optString("error");
						if (error != null && !error.equals("")) {
							if (error.equals("NotAuthorized")) { displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null); }
							callback.syncDone(false, 0, 0, null);
							return;
						}
					
						JSONArray successfulObjects = responseData.getJSONArray("deleted");
						JSONArray conflictingObjects = responseData.getJSONArray("conflicts");
						JSONArray notFoundObjects = responseData.getJSONArray("notfound");
						JSONArray errors = responseData.getJSONArray("errors");
						JSONArray messages = responseData.getJSONArray("messages");
						
						Log.d(getClass().getName(), "Results for DeletedObjects: " + successfulObjects.length() + " deleted, " + conflictingObjects.length() + " conflicts, " + notFoundObjects.length() + " notfound, " + errors.length() + " with error with messages: " + messages);
						
						// "Not found" counts as done, because the cloud no longer has the object.
						int totalUpdated = successfulObjects.length() + notFoundObjects.length();
						updateDeletedObjects(successfulObjects, objectsForUUID, nowDate, mActivity);
						updateDeletedObjects(notFoundObjects, objectsForUUID, nowDate, mActivity);
						// Conflicting deletions are marked synced only in OPTIONAL mode; in FORCE
						// mode they stay pending.
						if (sendMode == SendMode.OPTIONAL) {
							updateDeletedObjects(conflictingObjects, objectsForUUID, nowDate, mActivity);
						}
						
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

    /**
     * Base address for addSubscriptionDays, authorizeAccount and changeCollectionSyncAccount,
     * which add their own "?cmd=" part.
     */
    static final String API_URL_BASE = "https://bgstatsapp.com/API/index3.php";
    private static final String CLOUD_SYNC_API_KEY = "BGStatsAppComCloudSyncApiKey";

    private static final String CLOUD_SYNC_EMAIL = "BGStatsAppComCloudSyncEmail";
    private static final String CLOUD_SYNC_AUTHKEY = "BGStatsAppComCloudSyncAuthKey";
    private static final String LAST_API_KEY_ROTATE = "CloudLastApiKeyRotate";
    private static final String LAST_RECEIVED_SYNC_OF = "CloudLastReceivedSyncOf";

    /**
     * NEW_ACCOUNT registers and receives a working API key at once. EXISTING_ACCOUNT receives an
     * authorization key that confirmAccount later exchanges for an API key.
     */
    public enum AuthorizationType {
        EXISTING_ACCOUNT,
        NEW_ACCOUNT
    }

    public interface SuccessCallback {
        /**
         * Called with the outcome of an action.
         * @param success boolean with whether the action succeeded
         */
        void result(boolean success);
    }

    // used when extending a subscription or creating an account
    public interface SubscriptionExtensionCallback {
        /**
         * On success, expirationDate is the new end date and errorMessage is null; on failure the
         * date is null.
         */
        void result(boolean success, Date expirationDate, String errorMessage);
    }

    /**
     * Adds numDays to the subscription under the given transaction identifier, and reports the new
     * end date parsed as "yyyy-MM-dd".
     */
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
                // Only a missing response or body fails here; the HTTP status itself is not
                // checked, and the body is parsed as the answer.
                if (httpResponseCode == 0 || httpResponseBody == null) {
                    // some kind of error
                    resultHandler.result(false, null, errorMessage);
                    return;
                }

                // success
                Date updatedExpDate = null;
                try {
                    JSONObject jsonResponse = new JSONObject(httpResponseBody);
                    // getString throws when expirationDate is missing, which reports a failure
                    // with the exception message.
                    String expDateStr = jsonResponse.getString("expirationDate");
                    if (expDateStr != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        updatedExpDate = sdf.parse(expDateStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.result(false, null, e.getMessage());
                    return;
                }

                resultHandler.result(true, updatedExpDate, null);
            }
        });
    }

    /**
     * Registers a new account or requests authorization for an existing one by email. Success
     * calls callback.result(true) at once. Failures show an alert and call callback.result(false)
     * only when that alert is dismissed, except parse errors, which call it at once.
     */
    public void authorizeAccount(String email, AuthorizationType authType, final SuccessCallback callback) {
        JSONObject requestBodyPayload = new JSONObject();
        try {
            requestBodyPayload.put("email", email);
            requestBodyPayload.put("deviceName", Build.MODEL);
            // The locally stored BGG collection-sync account is sent along when there is one, so
            // the server can compare it with the account's own.
            String bggCollectionSyncUsername = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
            if (bggCollectionSyncUsername != null) {
                requestBodyPayload.put("bggCollSyncAccount", bggCollectionSyncUsername);
            }
        } catch (JSONException e) {
            callback.result(false);
            return;
        }

        // The command depends on authType: "register" for a new account and "authorize" for an
        // existing one.
        String url = API_URL_BASE + (authType == AuthorizationType.NEW_ACCOUNT ? "?cmd=register" : "?cmd=authorize");
        postJsonDataToUrl(url, requestBodyPayload.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpResponseCode, String errorMessage, String httpResponseBody, JSONObject putByUser) {
                // Shared by the error alerts below, so the callback fires when the user closes the
                // alert.
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.result(false);
                    }
                };
                // No response or body: the connection alert shows the message from
                // postJsonDataToUrl.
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
                    // Any other status is read as an error answer, with a numeric "code" as text.
                    if (httpResponseCode == 200) {
                        // success
                        String newApiKey = jsonResponse.getString("apiKey");
                        SharedPreferences.Editor prefsEditor = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString(CLOUD_SYNC_EMAIL, email);
                        // A new account is usable at once: the key is set in the field before
                        // doFirstSync, so the sync already uses it.
                        if (authType == AuthorizationType.NEW_ACCOUNT) {
                            apiKey = newApiKey;
                            prefsEditor.putString(CLOUD_SYNC_API_KEY, newApiKey);
                            // The account-created dialog has no button and stays until the first
                            // sync dismisses it.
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

                            // The rotation time is recorded as now, so stopForKeyRotation waits a
                            // week before rotating the new key.
                            prefsEditor.putLong(LAST_API_KEY_ROTATE, new Date().getTime());
                        } else {
                            // An existing account gets an authorization key only, stored as
                            // pending until confirmAccount swaps it for an API key.
                            prefsEditor.putString(CLOUD_SYNC_AUTHKEY, newApiKey);
                            displayAlert(
                                    mActivity.getString(R.string.alert_authorization_requested_title),
                                    mActivity.getString(R.string.alert_authorization_requested_text),
                                    mActivity.getString(R.string.alert_OK),
                                    null
                            );
                        }
                        // The preferences are applied after the first sync has already been
                        // started; the sync reads the key from the field, not from the
                        // preferences.
                        prefsEditor.apply();
                        callback.result(true);
                    } else {
                        // some error
                        int errorCode = Integer.parseInt(jsonResponse.getString("code"));
                        // Known codes map to specific alerts: 501 existing email, 503 email not
                        // found, 101 invalid email, 504 mail not sent, 508 different BGG accounts.
                        // Any other code gets a generic alert.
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
                                // For 508, the server's "status" text is put into the message.
                                displayAlert(
                                        mActivity.getString(R.string.alert_different_bgg_accounts_title),
                                        String.format(mActivity.getString(R.string.alert_different_bgg_accounts_cloud_error), status),
                                        mActivity.getString(R.string.alert_OK),
                                        onDismissListener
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
                    // Parse errors, such as a missing apiKey or code, report failure at once
                    // without an alert.
                    e.printStackTrace();
                    callback.result(false);
                }

            }
        });

    }

    /**
     * Asks the server to change the collection-sync account; success needs HTTP 200 and a body
     * that parses as a JSON object.
     */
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
     * Syncs one type: download, merge, store the received-sync date, then upload local changes.
     * The callback gets success, the number of records changed locally, the number uploaded, and
     * an error or diagnostic string.
     */
    private void syncObjects(ObjectType objectType, SendMode sendMode, GetMode getMode, final SyncCallbackHandler callback) {

        final ObjectType typeOfObject = objectType;
        final SendMode eventualSendMode = sendMode;
        // Taken before the download starts and later stored on uploaded objects; see
        // saveAllObjectsToCloud.
        final Date cloudSyncStart = new Date(); // only if syncing with cloud succeeds do we set the last sync date
        Log.d(getClass().getName(), "Getting objects of type " + objectType + " from cloud");
        // The whole type is requested (no uuid list); getMode decides whether changesSince is
        // sent.
        getObjectsFromCloud(objectType, getMode, null, new CloudResultsHandler() {
            @Override
            public void objectsRetrieved(boolean success, JSONArray objects, String lastSync) {
                if (success) {
                    Log.d(getClass().getName(), "Processing objects of type " + typeOfObject + " from cloud");
                    // Records with equal dates get their sync time set only when both modes are
                    // FORCE, that is, in a full resync.
                    handleRetrievedObjects(objects, typeOfObject, (eventualSendMode == SendMode.FORCE && getMode == GetMode.FORCE), new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean success, int updatedOrRetrievedCount, int ignored, String error) {
                            Log.d(getClass().getName(), "Processed " + updatedOrRetrievedCount + " objects of type " + typeOfObject + " from cloud");
                            // On a failed merge neither the received-sync date is stored nor any
                            // upload made, so the next run asks for the same changes again.
                            if (!success) {
                                Log.d(getClass().getName(), "No success updating " + typeOfObject + "s from cloud, let's not send changes to cloud then.");
                                callback.syncDone(false, 0, 0, error);
                                return;
                            }
                            // success
                            AppUtils.setSharedPreferenceString(mActivity, LAST_RECEIVED_SYNC_OF + typeOfObject, lastSync);
                            // The server timestamp has just been stored under the type's
                            // received-sync key. For plays, the one-time request for all plays
                            // with expansions is also marked done.
                            if (typeOfObject == ObjectType.Play) {
                                // plays from the cloud have been checked for expansions
                                AppUtils.setSharedPreferenceBool(mActivity, "checkedForPlaysWithExpansions", true);
                            }

                            if (updatedOrRetrievedCount > 0) {
                                // objects were updated from the cloud, so the cached data is outdated
                                AppUtils.getDataLoader(mActivity).clearCaches();
                            }
                            // Uploading starts only after the download was merged, so the
                            // local-change selection already reflects the cloud data.
                            syncUpdatedObjectsToCloud(typeOfObject, eventualSendMode, cloudSyncStart, new SyncCallbackHandler() {
                                @Override
                                public void syncDone(boolean success, int ignored, int numUploaded, String error) {
                                    Log.d(getClass().getName(), "Syncing objects of type " + typeOfObject + " done");
                                    // The download count from the merge and the upload count from
                                    // the upload are reported together.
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
     * Runs a single-type sync for the public per-type methods and ends the status when done.
     * Deleted objects report their uploaded count to the completion handler; other types report
     * their downloaded count.
     */
    private void syncObjectsWithCloud(final ObjectType objectType, String progressVerb, final String errorStatusString, final SyncCompletionHandler syncCompletionHandler) {
        setStatusString(progressVerb);
        // Deleted objects have no download step, so only their upload runs.
        if (objectType == ObjectType.DeletedObject) {
            syncDeletedObjects(SendMode.OPTIONAL, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int ignored, int numUploaded, String errorString) {
                    if (!success && errorStatus == null) {
                        // " (3)" and " (4)" tell apart failures of the deleted-object path and the
                        // object path in the status text.
                        errorStatus = errorStatusString + " (3)";
                    }
                    setStatusString(null);
                    if (syncCompletionHandler != null) {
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

    /**
     * Picks the local records of one type that need uploading and sends them. Plays go through
     * savePlaysToCloud, so their games, locations and players are sent first; other types go
     * straight to saveObjectsToCloud.
     */
    private void syncUpdatedObjectsToCloud(ObjectType objectType, SendMode sendMode, Date eventualSyncDate, SyncCallbackHandler callback) {

        DataLoader dl = new DataLoader(mActivity);
        ArrayList objects = null;
        if (objectType == ObjectType.Game) {
            // The boolean is true for FORCE; eventualSyncDate is passed as the query's time bound.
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
            // A forced upload of plays is started from the main looper. Its result is posted
            // back to the main looper so the callback runs on the same thread as in the other
            // branches.
            if (sendMode == SendMode.FORCE && objectType == ObjectType.Play) {
                final Handler handler = new Handler(Looper.getMainLooper());
                final ArrayList finalObjects = objects;
                final Date finalCloudUpdateCheckpoint = eventualSyncDate;
                final SyncCallbackHandler finalCallback = callback;
                handler.post(() -> savePlaysToCloud((ArrayList<Play>) finalObjects, true, finalCloudUpdateCheckpoint, new SyncCallbackHandler() {
                    @Override
                    public void syncDone(boolean success, int updatedCount, int sentCount, String message) {
                        // report the result on the main thread
                        handler.post(() -> finalCallback.syncDone(success, updatedCount, sentCount, message));
                    }
                }));
            } else if (objectType == ObjectType.Play) {
                // Non-forced plays still take the dependency-first path, so every play upload
                // sends its unsynced references first.
                savePlaysToCloud((ArrayList<Play>) objects, sendMode == SendMode.FORCE, eventualSyncDate, callback);
            } else {
                // For Game, Location, Player, Challenge, GameCopy, Tag and Group, no referenced
                // objects are sent first.
                saveObjectsToCloud(objects, objectType, sendMode, eventualSyncDate, callback);
            }
        } else {
            // Nothing to upload counts as success; "no objects" is only a note and does not mean
            // failure.
            callback.syncDone(true, 0, 0, "no objects");
        }
    }

    /**
     * Builds the "tags" JSON text, one entry per link that has a tag. pinId is added only when
     * non-zero, and metaData only when non-empty. An object without links gives "[]".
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
     * Stores syncDate on each deletion record whose uuid is in the list and saves it. Uuids not in
     * the map are skipped; a non-string element throws, which fails the caller's parse.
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

    // used when retrieving subscription Info
    public interface SubscriptionCompletionHandler {
        /**
         * hasSubscription is the cached flag after this answer; endDate may be null even when the
         * request succeeded.
         */
        void returnSubscriptionInfo(Date endDate, boolean hasSubscription);
    }

    /**
     * Works out the ObjectType of dc and checks whether its cloud version is newer.
     */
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
            // For an unsupported type, such as a deletion record, it returns without calling the
            // callback.
            Log.e(getClass().getName(), "Unknown DataClass type in checkDataUpdatedInCloud");
            return;
        }

        checkObjectUpdatedInCloud(dc, type, callback);
    }

    /**
     * Asks the server whether games are missing. The callback gets (true, missingGamesFound) on
     * success and (false, false) otherwise.
     */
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
                    // All three fields are required; a missing one fails the whole check.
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
     * Reports whether a sync is needed. Local changes waiting to upload answer true at once
     * without contacting the server; otherwise the server is asked through checkChangesInCloud.
     */
    public void checkIfSyncNecessary(final SyncNecessaryCallback callback) {
        setStatusString(getString(R.string.status_checking_status));

        // Local changes that still have to be sent make a sync necessary without asking the cloud.
        DataLoader loader = new DataLoader(mActivity);
        // DeletedObject is included here, unlike the server check, so pending local deletions also
        // make a sync necessary.
        ObjectType[] types = {ObjectType.Game, ObjectType.Player, ObjectType.Location, ObjectType.Play,
                ObjectType.DeletedObject, ObjectType.Challenge, ObjectType.GameCopy, ObjectType.Tag, ObjectType.Group};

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

            // The first type with pending changes ends the check: the status is cleared and true
            // is reported.
            if (toSync != null && toSync.size() > 0) {
                Log.d(getClass().getName(), "Quick cloud change check: found local changes for " + type);
                setStatusString(null);
                callback.result(true, true);
                return;
            }
        }

        // A null type list checks every type except DeletedObject on the server.
        checkChangesInCloud(null, new SyncNecessaryCallback() {
            @Override
            public void result(boolean ok, boolean changesFound) {
                // Only a failed check sets the error text; pending changes are not an error.
                if (!ok && errorStatus == null)
                    errorStatus = getString(R.string.cloud_check_failed, fallback_status_error);
                setStatusString(null);
                callback.result(ok, changesFound);
            }
        });
    }

    /**
     * Exchanges the pending authorization key and the pass code for an API key. On success it
     * stores the key, removes the pending key, records the rotation time and starts a full resync.
     * On failure it shows an alert chosen by the server's code.
     */
    public void confirmAccount(final String passCode, final String changeBggUserName, final SuccessCallback callback) {
        final String authKey = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncAuthKey", null);
        String url = "https://cloudsync.example/API/index3.php?cmd=confirmAuthorization";
        JSONObject data = new JSONObject();

        // A null pass code fails at once, without an alert.
        if (passCode == null) {
            callback.result(false);
            return;
        }

        // Without a pending authorization key there is nothing to confirm; the user is told and
        // the call fails.
        if (authKey == null) {
            displayAlert(mActivity.getString(R.string.alert_invalid_passcode_title),
                    mActivity.getString(R.string.alert_unknown_authorization_text),
                    mActivity.getString(R.string.alert_OK), null);
            callback.result(false);
            return;
        }

        try {
            data.put("passKey", passCode);
            // The pending authorization key goes in the "apiKey" field.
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

                    // Any status other than 200 is read as an error answer with a numeric "code"
                    // as text.
                    if (statusCode == 200) {
                        apiKey = response.getString("apiKey");
                        editor.putString("BGStatsAppComCloudSyncApiKey", apiKey);
                        editor.remove("BGStatsAppComCloudSyncAuthKey");
                        editor.putLong("CloudLastApiKeyRotate", new Date().getTime());

						// The dialog has no button; the full-resync completion dismisses it.
						fullSyncModal = displayAlert(mActivity.getString(R.string.alert_account_authorized_title),
								mActivity.getString(R.string.alert_account_authorized_text), null, null);
                        // The callback reports success before the resync starts; the resync
                        // carries on in the background.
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
                        // 506 and 507 also drop the pending authorization key, so the user has to
                        // request authorization again.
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
                            // For 508 the user chooses whether to go ahead with the local BGG
                            // account. The confirming action sits on the negative button, labelled
                            // "yes".
                            String val = response.getString("status");
                            final String bggUserName = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
                            String text = String.format(getString(R.string.alert_different_bgg_accounts_cloud_authorize_text), val, bggUserName);

                            new AlertDialog.Builder(mActivity)
                                    .setTitle(R.string.alert_different_bgg_accounts_title)
                                    .setMessage(text)
                                    .setPositiveButton(R.string.alert_cancel_button, null)
                                    .setNegativeButton(R.string.alert_yes_button, new DialogInterface.OnClickListener() {
                                        // Retries with changeBggUserName set to the local BGG
                                        // account. The retry calls the same callback, so it may be
                                        // called twice: false now, then the retry's result.
                                        public void onClick(DialogInterface dialog, int whichButton) {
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
                        // Every non-200 answer ends with result(false), including the 508 dialog
                        // path before the user has chosen.
                        callback.result(false);
                    }

                    // Applies the key change, or the removal of the pending key, in one write.
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.result(false);
                }
            }
        });
    }

    /**
     * Asks the server to revoke the current key and drops it locally at once, together with the
     * stored subscription end date.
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

        // The request body was built above, so it still carries the key even though removeApiKey
        // below drops the local copy without waiting for the answer.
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

    /**
     * Asks the server to delete the player's image file, named <uuid>.jpg; the outcome is only
     * logged.
     */
    public void deleteImageOfPlayer(Player player) {
        String url = "https://cloudsync.example/API/index3.php?cmd=deletePlayerImage";
        JSONObject data = new JSONObject();

        try {
            data.put("apiKey", apiKey);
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

    /**
     * Loads the subscription state for the current key and caches it. Without a key it answers
     * (null, false) at once, without a request.
     */
    public void getSubscriptionInfo(final SubscriptionCompletionHandler handler) {
        if (isAuthorized()) {
            getSubscriptionInfo(apiKey, new InternalCompletionHandler() {
                @Override
                public void subscriptionInfoLoaded(boolean ok, Date date) {
					// Falls back to the main activity, because the preferences need a context.
					Context con = mActivity;
					if (con == null)
						con = AppUtils.getMainActivity();

					if (con != null) {
						if (ok) {
							// The cached flag and the check time change only when the request
							// succeeded; a failed request keeps the earlier flag.
							hasSubscription = subscriptionDateIsValid(date);

							// Remember the last subscription check date.
							con.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE)
									.edit()
									.putLong("CloudLastSubScriptionCheckDate", new Date().getTime())
									.apply();

							// A valid subscription also clears the reauthorization flag.
							if (hasSubscription)
								AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", false);
						}

						// Put the end date in the preferences.
						if (date != null) {
							// The end date is stored whenever one came back, as epoch
							// milliseconds.
							con.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE)
									.edit()
									.putLong("BGStatsAppComCloudSyncSubscriptionEndDate", date.getTime())
									.apply();
						}
					}

                    // The handler gets the cached flag, which may come from an earlier check when
                    // this one failed.
                    if (handler != null)
                        handler.returnSubscriptionInfo(date, hasSubscription);
                }
            });
        }
        else {
            // Not authorized: no subscription and no end date.
            handler.returnSubscriptionInfo(null, false);
        }
    }
    /**
     * Error text of the last failed run, or null.
     */
    public String getLastErrorStatus() {
        return lastErrorStatus;
    }

    /**
     * Returns "" when no email is stored.
     */
    public String getSubscriptionEmail() {
		return mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncEmail", "");
    }

    /**
     * Reads the stored end date; 0 or no entry gives null.
     */
    public Date getSubscriptionEndDate() {
		// Load the end date from the preferences.
		Long time = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("BGStatsAppComCloudSyncSubscriptionEndDate", 0);
		if (time == 0)
			return null;
		else
			return new Date(time);
    }

    /**
     * Value from the last subscription-info answer, 0 if none arrived.
     */
    public int getUserId() {
        return userId;
    }

    /**
     * Returns 1 when a subscription is known to be valid, 0 when a check found none, and -1 when
     * nothing has been checked yet. It answers from cached state and may start a check in the
     * background, whose result only counts for later calls.
     */
    public int hasSubscription() {
		Date date = null;
        // Until a check has succeeded, the stored end date gives a first answer, so the value
        // works offline right after start-up.
        if (subscriptionChecked == false) {
			// Load the end date from the preferences.
			Long time = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("BGStatsAppComCloudSyncSubscriptionEndDate", 0);
			if (time == 0) {
				date = null;
			}
			else {
				date = new Date(time);
			}

			// With no stored end date, the cached flag is not touched.
			if (date != null)
            	hasSubscription = subscriptionDateIsValid(date);
        }

		// Should the subscription be re-checked?
		Long lastCheckDateTime = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getLong("CloudLastSubScriptionCheckDate", 0);
		// A missing check time means a check is due.
		if (lastCheckDateTime == 0) {
			date = null;
		}
		else {
			date = new Date(lastCheckDateTime);
		}

		boolean shouldCheck = true;
		if (date != null) {
			// More than one hour since the last check (60 × 60 × 1000 = 3600000 ms) makes a new
			// check due.
			shouldCheck = (new Date().getTime() - lastCheckDateTime) > 60 * 60 * 1000;
		}

		// Check when not checked yet, or when there is no subscription and the last check was over an hour ago.
		if (!subscriptionChecked || (!hasSubscription && shouldCheck)) {
			// A new check starts when none has succeeded yet, or when there is no subscription and
			// the last check is over an hour old. Until an end date comes back, every call starts
			// another request.
			getSubscriptionInfo(new SubscriptionCompletionHandler() {
				@Override
				public void returnSubscriptionInfo(Date endDate, boolean hasSubscription) {
					// Only an answer with an end date counts as checked.
					if (endDate != null) {
						subscriptionChecked = true;
					}
					BGStatsAppComSyncer.this.hasSubscription = hasSubscription;
				}
			});
		}

        // Depends on the state before any check started above finishes.
        if (hasSubscription) {
            return 1;
        } else if (subscriptionChecked) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * True while an authorization key from authorizeAccount is waiting for confirmAccount.
     */
    public boolean isAuthorizationRequested() {
        String key = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getString("BGStatsAppComCloudSyncAuthKey", null);
        return (key != null && !key.equals(""));
    }

    /**
     * A non-empty API key counts as authorized; it says nothing about whether the subscription is
     * valid.
     */
    public boolean isAuthorized() {
        return (apiKey != null && !apiKey.equals(""));
    }

    /**
     * Without a context sync counts as disabled; otherwise the stored switch decides, off by
     * default.
     */
    public boolean isSyncEnabled() {
        if (mActivity == null)
            return false;
        else
            return mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).getBoolean("BGStatsAppComCloudSyncEnabled", false);
    }

    /**
     * Reflects the last setStatusString call; see isSyncing.
     */
    public boolean isSyncing() {
        return this.isSyncing;
    }

    /**
     * Takes the collection-sync lock, but only if the cloud has no game-copy changes the device
     * has not yet received. The first flag only says whether the check itself succeeded.
     */
    public void lockForCollectionSync(final CollectionSyncLockReturn handler) {
        // Only GameCopy is checked. A missing received-sync date for it counts as pending changes.
        this.checkChangesInCloud(new ObjectType[]{ObjectType.GameCopy}, new SyncNecessaryCallback() {
            @Override
            public void result(boolean done, boolean changesNecessary) {
                if (done == false) {
                    handler.lockResult(false, false, false, null, null);
                } else {
                    // Pending changes give (true, true, false, null, null), so the caller should
                    // sync game copies before trying to lock.
                    if (changesNecessary) {
                        handler.lockResult(true, true, false, null, null);
                    } else {
                        doLockForCollectionSync(new CollectionSyncLockReturn() {
                            @Override
                            public void lockResult(boolean success, boolean local, boolean serverSuccess, Integer numObjects, String requestModifiedTime) {
                                // The third flag tells whether the lock was taken, and the last
                                // argument carries the "lockedBy" text or an error text.
                                handler.lockResult(true, false, serverSuccess, numObjects, requestModifiedTime);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Removes the key from the preferences and the field; isAuthorized is false afterwards.
     */
    public void removeApiKey() {
        SharedPreferences prefs = mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("BGStatsAppComCloudSyncApiKey");
        editor.apply();
        apiKey = null;
    }

    /**
     * Single-challenge form of saveChallengesToCloud.
     */
    public void saveChallengeToCloud(Challenge challenge, boolean serverFailureAllowed) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        challenges.add(challenge);

        saveChallengesToCloud(challenges, serverFailureAllowed);
    }

    /**
     * Starts the upload with an empty list of objects already sent.
     */
    public void saveChallengesToCloud(final ArrayList<Challenge> challenges, final boolean serverFailureAllowed) {
        saveChallengesToCloud(challenges, serverFailureAllowed, new ArrayList<>());
    }

    /**
     * Sends the unsynced games referenced by the challenges first, then the challenges. Games sent
     * once are remembered in alreadySent, so each later round sends only what is left until none
     * remain.
     */
    private void saveChallengesToCloud(final ArrayList<Challenge> challenges, final boolean serverFailureAllowed, final ArrayList<DataClass> alreadySent) {
        ArrayList<Game> games = new ArrayList<>();

        // Games referenced by the challenges are synced first when they have unsynced changes
        for (Challenge challenge : challenges) {
            for (Challenge.ChallengeGame cg : challenge.getGames()) {
                Game game = cg.getGame();
                // A game needs sending when it was never synced or was changed after its last
                // sync, and is neither queued nor already sent.
                if (game != null && (game.getLastCloudSync() == null || game.getLastCloudSync().before(game.getModificationDateTime())) && !games.contains(game) && !alreadySent.contains(game)) {
                    games.add(game);
                }
            }
        }

        // Games always go in OPTIONAL mode here; only the challenges use FORCE when
        // serverFailureAllowed is true.
        if (games.size() > 0) {
            setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
            saveObjectsToCloud(games, ObjectType.Game, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        // The recursion ends once every referenced game is either synced or has
                        // already been sent once. Only then are the challenges themselves sent.
                        alreadySent.addAll(games);
                        saveChallengesToCloud(challenges, serverFailureAllowed, alreadySent);
                    } else {
                        setStatusString(null);
                    }
                }
            });
        } else {
            setStatusString(getString(challenges.size() == 1 ? R.string.status_syncing_challenge : R.string.status_syncing_challenges));
            // serverFailureAllowed true sends the challenges with forceUpdate.
            saveObjectsToCloud(challenges, ObjectType.Challenge, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_challenges_sync_failed, fallback_status_error);
                    }
                    setStatusString(null);
                }
            });
        }
    }

    /**
     * Single-game form of saveGamesToCloud, without a callback.
     */
    public void saveGameToCloud(Game game, boolean serverFailureAllowed) {
        ArrayList<Game> games = new ArrayList<>();
        games.add(game);

        saveGamesToCloud(games, serverFailureAllowed, null);
    }

    /**
     * Sends the games, then all copies of those games with the same check time. The callback, if
     * any, gets a single success flag.
     */
    public void saveGamesToCloud(final ArrayList<Game> games, final boolean serverFailureAllowed, final SuccessCallback callback) {
        setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
        // Both uploads store this time on the objects they send.
        final Date checkDate = new Date();

        saveObjectsToCloud(games, ObjectType.Game, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (result) {
                    // Copies are sent only after the games succeeded; a game failure skips them.
                    ArrayList<GameCopy> copies = new ArrayList<>();
                    for (Game game : games) {
                        copies.addAll(game.getCopies());
                    }

                    // All copies of the games are passed, and copies with no JSON are skipped by
                    // saveObjectsToCloud.
                    saveObjectsToCloud(copies, ObjectType.GameCopy, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                            if (!result && errorStatus == null) {
                                if (mActivity != null) {
                                    errorStatus = getString(R.string.status_game_copies_sync_failed, fallback_status_error);
                                } else {
                                    errorStatus = "Sync failed.";
                                }
                            }
                            setStatusString(null);
                            if (callback != null) {
                                callback.result(result);
                            }
                        }
                    });
                } else {
                    if (errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    setStatusString(null);
                    if (callback != null) {
                        callback.result(result);
                    }
                }
            }
        });
    }

    /**
     * Single-location form of saveLocationsToCloud.
     */
    public void saveLocationToCloud(Location location, boolean serverFailureAllowed) {
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);

        saveLocationsToCloud(locations, serverFailureAllowed);
    }

    /**
     * Sends the locations and ends the status; failure leaves its text in errorStatus.
     */
    public void saveLocationsToCloud(final ArrayList<Location> locations, final boolean serverFailureAllowed) {
        setStatusString(getString(locations.size() == 1 ? R.string.status_syncing_location : R.string.status_syncing_locations));
        saveObjectsToCloud(locations, ObjectType.Location, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (!result && errorStatus == null) {
                    errorStatus = getString(R.string.status_locations_sync_failed, fallback_status_error);
                }
                setStatusString(null);
            }
        });
    }

    /**
     * Single-play form of savePlaysToCloud.
     */
    public void savePlayToCloud(Play play, boolean serverFailureAllowed) {
        ArrayList<Play> plays = new ArrayList<>();
        plays.add(play);

        savePlaysToCloud(plays, serverFailureAllowed);
    }

    /**
     * Single-player form of savePlayersToCloud.
     */
    public void savePlayerToCloud(Player player, boolean serverFailureAllowed) {
        ArrayList<Player> players = new ArrayList<>();
        players.add(player);

        savePlayersToCloud(players, serverFailureAllowed);
    }

    /**
     * Sends the players and ends the status. On success their images follow, through
     * sendObjectsToCloud.
     */
    public void savePlayersToCloud(final ArrayList<Player> players, final boolean serverFailureAllowed) {
        setStatusString(getString(players.size() == 1 ? R.string.status_syncing_player : R.string.status_syncing_players));
        saveObjectsToCloud(players, ObjectType.Player, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), new Date(), new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                if (!result && errorStatus == null) {
                    errorStatus = getString(R.string.status_players_sync_failed, fallback_status_error);
                }
                setStatusString(null);
            }
        });
    }

    /**
     * Sends the plays stamped with the current time and no callback.
     */
    public void savePlaysToCloud(final ArrayList<Play> plays, final boolean serverFailureAllowed) {
        savePlaysToCloud(plays, serverFailureAllowed, new Date(), null);
    }

    /**
     * Starts the dependency-first upload with an empty list of objects already sent.
     */
    public void savePlaysToCloud(final ArrayList<Play> plays, final boolean serverFailureAllowed, final Date checkDate, final SyncCallbackHandler handler) {
        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler, new ArrayList<>());
    }

    /**
     * Uploads in rounds: first unsynced games (played and expansion games), then locations, then
     * players, each round calling this method again; the plays go last. Only one kind is sent per
     * round, and the handler is called once, at the end or at the first failure.
     */
    private void savePlaysToCloud(final ArrayList<Play> plays, final boolean serverFailureAllowed, final Date checkDate, final SyncCallbackHandler handler, final ArrayList<DataClass> alreadySent) {
        ArrayList<Game> games = new ArrayList<>();
        ArrayList<Location> locations = new ArrayList<>();
        ArrayList<Player> players = new ArrayList<>();

        // Objects whose modification time is not before this moment are not sent as dependencies
        // in this round.
        Date now = new Date();

        // Unsynced games, locations and players used by the plays are synced before the plays themselves
        for (Play play : plays) {
            Game mainGame = play.getPlayedGame();
            // A dependency is sent when it was never synced or was changed after its last sync,
            // and is neither queued nor already sent. Example: a play with an unsynced game G and
            // player P sends G, then P, then the play itself.
            if (mainGame != null && (mainGame.getLastCloudSync() == null || mainGame.getLastCloudSync().before(mainGame.getModificationDateTime())) && mainGame.getModificationDateTime().before(now) && !games.contains(mainGame) && !alreadySent.contains(mainGame)) {
                games.add(mainGame);
            }
            for (Play.ExpansionPlay ep : play.getExpansionPlays()) {
                Game game = ep.getExpansionGame();
                if (game != null && (game.getLastCloudSync() == null || game.getLastCloudSync().before(game.getModificationDateTime())) && game.getModificationDateTime().before(now) && !games.contains(game) && !alreadySent.contains(game)) {
                    games.add(game);
                }
            }
            Location location = play.getPlayLocation();
            if (location != null && (location.getLastCloudSync() == null || location.getLastCloudSync().before(location.getModificationDateTime())) && location.getModificationDateTime().before(now) && !locations.contains(location) && !alreadySent.contains(location)) {
                locations.add(location);
            }
            for (Play.PlayerScore ps : play.getScores()) {
                Player player = ps.getPlayer();
                if (player != null && (player.getLastCloudSync() == null || player.getLastCloudSync().before(player.getModificationDateTime())) && player.getModificationDateTime().before(now) && !players.contains(player) && !alreadySent.contains(player)) {
                    players.add(player);
                }
            }
        }

        // Games go first; locations and players wait for the next rounds, even when they are also
        // pending.
        if (games.size() > 0) {
            setStatusString(getString(games.size() == 1 ? R.string.status_syncing_game : R.string.status_syncing_games));
            saveObjectsToCloud(games, ObjectType.Game, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    }
                    // Adding the sent games to alreadySent keeps the next round from selecting
                    // them again, so the rounds come to an end.
                    if (result) {
                        alreadySent.addAll(games);
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler, alreadySent);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else if (locations.size() > 0) {
            setStatusString(getString(locations.size() == 1 ? R.string.status_syncing_location : R.string.status_syncing_locations));
            saveObjectsToCloud(locations, ObjectType.Location, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_locations_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        alreadySent.addAll(locations);
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler, alreadySent);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else if (players.size() > 0) {
            setStatusString(getString(players.size() == 1 ? R.string.status_syncing_player : R.string.status_syncing_players));
            saveObjectsToCloud(players, ObjectType.Player, SendMode.OPTIONAL, new Date(), new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        errorStatus = getString(R.string.status_players_sync_failed, fallback_status_error);
                    }
                    if (result) {
                        alreadySent.addAll(players);
                        savePlaysToCloud(plays, serverFailureAllowed, checkDate, handler, alreadySent);
                    } else {
                        setStatusString(null);
                        if (handler != null) {
                            handler.syncDone(result, total, num, null);
                        }
                    }
                }
            });
        } else {
            // No dependency left to send: the plays go out, with forceUpdate when
            // serverFailureAllowed is true.
            setStatusString(getString(plays.size() == 1 ? R.string.status_syncing_play : R.string.status_syncing_plays));
            saveObjectsToCloud(plays, ObjectType.Play, (serverFailureAllowed ? SendMode.FORCE : SendMode.OPTIONAL), checkDate, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean result, int total, int num, String requestModifiedDate) {
                    if (!result && errorStatus == null) {
                        // The play failure text also contains the diagnostic passed up in the last
                        // argument.
                        errorStatus = getString(R.string.status_plays_sync_failed, fallback_status_error) + " (" + requestModifiedDate + ")";
                    }
                    setStatusString(null);
                    if (handler != null) {
                        handler.syncDone(result, total, num, null);
                    }
                }
            });
        }
    }

    /**
     * Replaces the context used for preferences, resources and dialogs in all later calls.
     */
    public void setContext(Context activity) {
        mActivity = activity;
    }

    /**
     * Stores the sync switch that isSyncEnabled reads.
     */
    public void setSyncEnabled(boolean setting) {
        mActivity.getSharedPreferences("BGStatsApp", Context.MODE_PRIVATE).edit().putBoolean("BGStatsAppComCloudSyncEnabled", setting).apply();
    }

    /**
     * hasSubscription() is called here, so this check can itself start a subscription request.
     */
    public boolean shouldDoSync() {
        return isSyncEnabled() && isAuthorized() && hasSubscription() == 1 && !isSyncing();
    }

    /**
     * Shows the syncing dialog and starts a full resync; the dialog is dismissed when the resync
     * completes, whatever its outcome.
     */
    public void startFullResync() {
        fullSyncModal = displayAlert(mActivity.getString(R.string.alert_bgstats_cloud_syncing_title), mActivity.getString(R.string.alert_bgstats_cloud_checking_missing_data), null, null);
        doFullResync(new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int total) {
                if (fullSyncModal != null) {
                    fullSyncModal.dismiss();
                }
            }
        });
    }

    /**
     * Starts an API key rotation when the last one was over a week ago or never happened, and
     * returns true if it did. It returns false until a subscription check has succeeded.
     */
    public boolean stopForKeyRotation() {
        if (!subscriptionChecked) {
            return false;
        }

        // A week is 24 × 7 × 60 × 60 × 1000 = 604800000 ms, which fits in an int.
        long lastRotate = AppUtils.getSharedPreferenceLong(mActivity, "CloudLastApiKeyRotate", 0);

        // Rotate the API key when it was never rotated or more than a week ago
        if (lastRotate == 0 || (new Date().getTime() - lastRotate) > (24 * 7 * 60 * 60 * 1000)) {
            rotateApiKey();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Syncs challenges only; dependent objects come from the server and are not sent first.
     */
    public void syncChallengesWithCloud(SyncCompletionHandler handler) {
        syncObjectsWithCloud(ObjectType.Challenge, getString(R.string.status_syncing_challenges), getString(R.string.status_challenges_sync_failed, fallback_status_error), handler);
    }

    /**
     * Sends pending deletion records only.
     */
    public void syncDeletedObjectsWithCloud(SyncCompletionHandler handler) {
        syncObjectsWithCloud(ObjectType.DeletedObject, getString(R.string.status_syncing_with_cloud, fallback_status_syncing), getString(R.string.status_sync_error, fallback_status_error), handler);
    }

    /**
     * Downloads all games and game copies (GetMode.FORCE) while uploading only changed ones, then
     * sends deleted objects. The BGG XML queue is started at the end, or as soon as a step fails.
     */
    public void syncForVersion3() {
        final int[] totalReceivedUpdateCount = {0};
        SendMode sendMode = SendMode.OPTIONAL;
        // FORCE on the download side ignores the stored received-sync dates, so every game and
        // copy is fetched again.
        GetMode getMode = GetMode.FORCE;
        setStatusString(getString(R.string.status_updating_games));
        syncObjects(BGStatsAppComSyncer.ObjectType.Game, sendMode, getMode, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                if (!success) {
                    if (errorStatus == null) errorStatus = getString(R.string.status_games_sync_failed, fallback_status_error);
                    setStatusString(null);
                    AppUtils.getBggXmlQueuer().start();
                } else {
                    totalReceivedUpdateCount[0] += updatedCount;
                    setStatusString(getString(R.string.status_syncing_game_copies));
                    syncObjects(BGStatsAppComSyncer.ObjectType.GameCopy, sendMode, getMode, new SyncCallbackHandler() {
                        @Override
                        public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                            if (!success) {
                                if (errorStatus == null) errorStatus = getString(R.string.status_game_copies_sync_failed, fallback_status_error);
                                setStatusString(null);
                                AppUtils.getBggXmlQueuer().start();
                                return;
                            }
                            totalReceivedUpdateCount[0] += updatedCount;
                            setStatusString(getString(R.string.status_syncing_cleaning_up));
                            syncDeletedObjects(sendMode, new SyncCallbackHandler() {
                                @Override
                                public void syncDone(boolean success, int updatedCount, int deletedCount, String errorMessage) {
                                    setStatusString(null);
                                    totalReceivedUpdateCount[0] += updatedCount;
                                    Log.d(getClass().getName(), "Syncing completed");
                                    AppUtils.getBggXmlQueuer().start();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Syncs in-dropdown options for games
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncGamesWithCloud(final SyncCompletionHandler finishedHandler) {
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        // Tags are synced first and then games, whether or not tagging is active; only the status
        // text differs.
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_games), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(final int updatedCount) {
                // The chain goes on to games when errorStatus is null or tagging is off; otherwise
                // the tag count is reported.
                if (errorStatus == null || !hasTagging) {
                    syncObjectsWithCloud(ObjectType.Game, getString(R.string.status_syncing_games), getString(R.string.status_games_sync_failed, fallback_status_error), new SyncCompletionHandler() {
                        @Override
                        public void syncCompleted(final int updatedCount) {
                            if (errorStatus == null) {
                                syncObjectsWithCloud(ObjectType.GameCopy, getString(R.string.status_syncing_game_copies), getString(R.string.status_game_copies_sync_failed, fallback_status_error), new SyncCompletionHandler() {
                                    @Override
                                    public void syncCompleted(int updatedCount2) {
                                        // Downloaded copy changes start local change processing,
                                        // but only when collection changes are synced
                                        // automatically.
                                        if (updatedCount2 > 0 && AppUtils.getBggCollectionSyncer().shouldSyncChangesAutomatically()) {
                                            // reset the last local check so downloaded changes are processed again
                                            AppUtils.setSharedPreferenceLong(mActivity, "LastLocalCheckForUpdates", 0L);
                                            AppUtils.getBggCollectionSyncer().checkAndProcessLocalChanges();
                                        }
                                        // The reported count adds the game and copy downloads.
                                        if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount + updatedCount2);
                                    }
                                });
                            } else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
                        }
                    });
                } else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });

    }

    /**
     * Syncs in-dropdown options for groups
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncGroupsWithCloud(final SyncCompletionHandler finishedHandler) {
        // Syncs groups only.
        syncObjectsWithCloud(ObjectType.Group, getString(R.string.status_syncing_groups), getString(R.string.status_groups_sync_failed, fallback_status_error), finishedHandler);
    }

    public void syncLibraryWithCloud(final SyncCompletionHandler finishedDownloadingFromCloudHandler) {
        // Does nothing, and never calls the handler, unless sync is enabled, authorized,
        // subscribed and not already running.
        if (!shouldDoSync()) return;
        syncAllObjects(SendMode.OPTIONAL, GetMode.OPTIONAL, finishedDownloadingFromCloudHandler);
    }

    /**
     * Syncs in-dropdown options for Locations
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncLocationsWithCloud(final SyncCompletionHandler finishedHandler) {
        // Tags first, then locations, by the same rule as syncGamesWithCloud.
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_locations), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Location, getString(R.string.status_syncing_locations), getString(R.string.status_locations_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs the objects of the type of the given data class with the cloud
     * @param dc The table/type of objects to sync
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncObjectsWithCloud(DataClass dc, final SyncCompletionHandler finishedHandler) {
        // Chooses the public sync for the type of dc; GameCopy and other types are only logged.
        if (dc instanceof Play) syncPlaysWithCloud(finishedHandler);
        else if (dc instanceof Game) syncGamesWithCloud(finishedHandler);
        else if (dc instanceof Location) syncLocationsWithCloud(finishedHandler);
        else if (dc instanceof Player) syncPlayersWithCloud(finishedHandler);
        else if (dc instanceof Challenge) syncChallengesWithCloud(finishedHandler);
        else if (dc instanceof Tag) syncTagsWithCloud(finishedHandler);
        else if (dc instanceof Group) syncGroupsWithCloud(finishedHandler);
        else Log.e(getClass().getName(), "Unknown DataClass type in checkDataUpdatedInCloud");
    }

    /**
     * Syncs players with the cloud
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncPlayersWithCloud(final SyncCompletionHandler finishedHandler) {
        // Tags first, then players, by the same rule as syncGamesWithCloud.
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_players), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Player, getString(R.string.status_syncing_players), getString(R.string.status_players_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs plays with the cloud
     * @param finishedHandler SyncCompletionHandler to be called with number of items updated when finished
     */
    public void syncPlaysWithCloud(final SyncCompletionHandler finishedHandler) {
        // Tags first, then plays; the play step sends the plays' games, locations and players
        // first.
        final boolean hasTagging = AppUtils.hasTagging(mActivity);
        syncObjectsWithCloud(ObjectType.Tag, getString(hasTagging ? R.string.status_syncing_tags : R.string.status_syncing_plays), getString(R.string.status_tags_sync_failed), new SyncCompletionHandler() {
            @Override
            public void syncCompleted(int updatedCount) {
                if (errorStatus == null || !hasTagging)
                    syncObjectsWithCloud(ObjectType.Play, getString(R.string.status_syncing_plays), getString(R.string.status_plays_sync_failed, fallback_status_error), finishedHandler);
                else if (finishedHandler != null) finishedHandler.syncCompleted(updatedCount);
            }
        });
    }

    /**
     * Syncs in-dropdown options for tags
     * @param finishedHandler the callback to call when done syncing
     */
    public void syncTagsWithCloud(final SyncCompletionHandler finishedHandler) {
        // Syncs tags only.
        syncObjectsWithCloud(ObjectType.Tag, getString(R.string.status_syncing_tags), getString(R.string.status_tags_sync_failed, fallback_status_error), finishedHandler);
    }

    /**
     * Unlocks for collection sync
     * @param handler the callback to call when done unlocking
     */
    public void unlockForCollectionSync(final CollectionSyncUnlockReturn handler) {
        // Logs a failed unlock and passes the result on unchanged.
        doUnlockForCollectionSync(new CollectionSyncUnlockReturn() {
            @Override
            public void unlockResult(boolean succes, String errorMessage) {
                if (!succes) Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlockForCollectionSync: unlocking failed because " + errorMessage);
                handler.unlockResult(succes, errorMessage);
            }
        });
    }

    /**
     * Sends the BGG collection sync account to the cloud
     */
    public void updateCollectionSyncAccount() {
        // Sends the local BGG collection-sync account to the server, or only the key when none is
        // stored. The answer is checked for JSON but otherwise ignored.
        JSONObject jsonToSend = new JSONObject();
        try {
            jsonToSend.put("apiKey", apiKey);
            String bggCollSyncAccount = AppUtils.getSharedPreferenceString(mActivity, "BGGCollectionSyncAccount", null);
            if (bggCollSyncAccount != null) jsonToSend.put("bggCollSyncAccount", bggCollSyncAccount);
        }
        catch(JSONException e) {
            return;
        }
        // No callback: the result only reaches the log when the body is not JSON.
        postJsonDataToUrl("https://stats-sync.example/API/index3.php?cmd=updateCollSyncAccount", jsonToSend.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int status, String error, String returnValue, JSONObject returnJsonObject) {
                if (status != 0 && returnValue != null) {
                    try {
                        new JSONObject(returnValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Static forwarders that call the private member of the given instance; the anonymous handlers
     * in this class use them with BGStatsAppComSyncer.this.
     */
    static void saveImageOfPlayersToCloud(BGStatsAppComSyncer syncer, ArrayList<? extends DataClass> objects) {
        syncer.saveImageOfPlayersToCloud(objects);
    }

    static String getErrorStatus(BGStatsAppComSyncer syncer) {
        return syncer.errorStatus;
    }

    static String getFallbackStatusError(BGStatsAppComSyncer syncer) {
        return syncer.fallback_status_error;
    }

    static void setStatusString(BGStatsAppComSyncer syncer, String str) {
        syncer.setStatusString(str);
    }

    static Context getActivity(BGStatsAppComSyncer syncer) {
        return syncer.mActivity;
    }

    static void resendPlaysToCloud(BGStatsAppComSyncer syncer, ArrayList playsToResync, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        syncer.resendPlaysToCloud(playsToResync, objectType, sendMode, modificationDateTime, callbackHandler);
    }

    /**
     * Marks the plays for resync and then resends them on mainHandler; see markPlaysForResync.
     */
    static void markPlaysForResync(BGStatsAppComSyncer syncer, ArrayList playsToResync, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        syncer.markPlaysForResync(playsToResync, mainHandler, objectType, sendMode, modificationDateTime, callbackHandler);
    }

    static void sendObjectsToCloud(BGStatsAppComSyncer syncer, ArrayList objectsToLoad, JSONArray jsonArray, HashMap objectsIndexedBySyncId, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        syncer.sendObjectsToCloud(objectsToLoad, jsonArray, objectsIndexedBySyncId, objectType, sendMode, modificationDateTime, callbackHandler);
    }

    static void serializeObjectsForCloud(BGStatsAppComSyncer syncer, ArrayList objectsToLoad, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        syncer.serializeObjectsForCloud(objectsToLoad, mainHandler, objectType, sendMode, modificationDateTime, callbackHandler);
    }

    /**
     * Overwrites any error text already recorded, unlike the step callbacks, which set it only
     * while it is null.
     */
    static void setErrorStatus(BGStatsAppComSyncer syncer, String errorStatus) {
        syncer.errorStatus = errorStatus;
    }

    static String getString(BGStatsAppComSyncer syncer, int resourceID, String fallbackString) {
        return syncer.getString(resourceID, fallbackString);
    }
}
