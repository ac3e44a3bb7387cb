package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Group;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGStatsAppComSyncer {
    
    private Context mActivity;
    private String apiKey;
    
    /**
     * The constant names are sent as the "objectType" field and form the
     * "CloudLastReceivedSyncOf..." preference keys. Renaming a constant changes both what is
     * requested from the server and which stored sync date is read.
     */
    enum ObjectType {
        Game,
        Player,
        Location,
        Play,
        Challenge,
        DeletedObject,
        GameCopy,
        Tag,
        Group,
    }
    
    // Determines whether only changed objects should be returned, based on last dates from shared preferences.
    private enum GetMode {
        OPTIONAL,
        FORCE
    }
    
    
    /**
     * This one call both locks and unlocks. doUnlock picks the request and how the reply is mapped
     * onto lockResult's positional flags. The second flag, collSyncAlreadyInProgress, is always
     * false in this method.
     */
    private void doLockForCollectionSync(boolean doUnlock, final CollectionSyncLockReturn handler) {
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("apiKey", apiKey);
            if (doUnlock) jsonToPost.put("doUnlock", true);
        } catch (JSONException e) {
            e.printStackTrace();
            // Every failure path still calls the handler exactly once, so callers waiting on the
            // lock are never left hanging.
            handler.lockResult(false, false, false, null, null);
            return;
        }
        
        // The third argument is false here. Only getObjectsFromCloud passes true, and only for
        // plays.
        postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=lockForCollectionSync", jsonToPost.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int httpStatus, String errorMsg, String result, JSONObject resultObject) {
                // Status 0 or a missing body is treated as offline. The offline text goes out in
                // the last argument, where a lock holder's name would otherwise be.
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
                            if (doUnlock) {
                                //If we are unlocking, either it worked, or it didn't (likely no lock).
                                if (success) {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlock for collection sync successful, took " + processingTime);
                                    handler.lockResult(true, false, false, 0, null);
                                } else {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "unlock for collection sync NOT successful, error: " + error);
                                    // A failed unlock still reports wePerhapsHadLock, because the
                                    // usual cause is that no lock was held.
                                    handler.lockResult(false, false, true, 0, null);
                                }
                            } else {
                                //If we are locking, it either got locked, is already locked, or there was an error.
                                String lockedBy = jsonResult.optString("lockedBy");
                                
                                if (success) {
                                    Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync successful, took " + processingTime);
                                    Integer lockMinutes = jsonResult.getInt("lockMinutes");
                                    // On success both weHaveLock and wePerhapsHadLock are true,
                                    // and lockMinutes comes from the server. A missing
                                    // "lockMinutes" throws and falls through to the catch below.
                                    handler.lockResult(true, false, true, lockMinutes, null);
                                } else {
                                    if (error != null) {
                                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync NOT successful, error: " + error);
                                    } else {
                                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "lock for collection sync NOT successful, " + lockedBy + " has lock, took " + processingTime);
                                    }
                                    // When the lock is refused, the name of the current holder is
                                    // passed as the error string.
                                    handler.lockResult(false, false, false, null, lockedBy);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.lockResult(false, false, false, null, null);
                        }
                    } else if (httpStatus == 404) {
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        // A 404 means the stored key is no longer accepted. This flag marks that
                        // the cloud sync must be authorized again.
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
     * This keeps only success and the error string from the lock callback. After a refused unlock,
     * the error string is null.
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
     * A null input gives "". If UTF-8 were reported as unsupported, the input would be returned
     * unencoded. Form encoding turns "a b&c" into "a+b%26c".
     */
    private String encodedString(String input) {
        if (input == null) {
            return "";
        }
        String ret = input;
        try {
            ret = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            
        }
        return ret;
    }
    
    
    /**
     * The list is consumed from the front, one player per background task, so downloads never
     * overlap. The caller's list is changed in place. If an exception stops the chain, the players
     * not yet loaded stay in it.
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
                // Anonymous players are skipped but count as a success, so the chain goes on.
                if (player.getAnonymous()) {
                    return true;
                }
                
                try {
                    Log.d(getClass().getName(), "Loading image of player " + player.getName() + " from cloud.");
                    //use "cache buster" to force download each time.
                    String urlStr = String.format("https://bgstatsapp.com/API/player-images/%s.jpg?random=%s", player.getUuid(), "" + (Math.random() * 1000));
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000); //10 seconds
                    connection.setReadTimeout(30000); //30 seconds
                    connection.setInstanceFollowRedirects(true);
                    
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream input = connection.getInputStream();
                        Bitmap image = BitmapFactory.decodeStream(input);
                        player.savePlayerImage(mActivity, image);
                    } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        // A 404 saves a null image for the player. Any other non-200 status saves
                        // nothing but still lets the chain continue.
                        player.savePlayerImage(mActivity, null);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(final Boolean success) {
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
     * DeletedObject, or any type not listed, returns null.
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
    
    private void getObjectsFromCloud(final ObjectType objectType, GetMode mode, String[] uuidsOfAffectedObjects, final CloudResultsHandler handler) {
        String lastDateKey = "CloudLastReceivedSyncOf" + objectType;
        String lastReceivedSync = AppUtils.getSharedPreferenceString(mActivity, lastDateKey, null);
        JSONObject jsonToPost = new JSONObject();
        try {
            jsonToPost.put("apiKey", apiKey);
            // An incremental request is made only in OPTIONAL mode and only once a sync date has
            // been stored. FORCE, or no stored date, asks for everything, narrowed only by the
            // uuid list.
            if (mode == GetMode.OPTIONAL && lastReceivedSync != null) {
                jsonToPost.put("changesSince", lastReceivedSync);
                Log.d(getClass().getName(), "Getting changed objects of type " + objectType + " since " + lastReceivedSync);
                // For plays: also request all plays with expansions, until that has been checked.
                if (objectType == ObjectType.Play) {
                    // Full expansion data for plays is requested on every incremental play sync
                    // until the "checkedForPlaysWithExpansions" preference is true.
                    if (!AppUtils.getSharedPreferenceBool(mActivity, "checkedForPlaysWithExpansions", false)) {
                        jsonToPost.put("includeAllWithExpansions", "true");
                        Log.d(getClass().getName(), "Getting all plays with expansions too");
                    }
                }
            } else {
                if (uuidsOfAffectedObjects == null) {
                    Log.d(getClass().getName(), "Getting all objects of type " + objectType);
                } else {
                    Log.d(getClass().getName(), "Getting " + uuidsOfAffectedObjects.length + " objects of type " + objectType);
                }
            }
            jsonToPost.put("objectType", objectType.toString());
            // An empty uuid array is treated like null, so no "objects" filter is sent.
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
        
        postJsonDataToUrl("https://bgstatsapp.com/API/index3.php?cmd=getObjects", jsonToPost.toString(), (objectType == ObjectType.Play), new PostResponseHandler() {
            @Override
            public void result(final int httpStatus, String errorMsg, String dataReceived, final JSONObject dataJson) {
                String receivedDate = null;
                Log.d(getClass().getName(), "Received response from cloud, working through it");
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
                            // A JSON object that has already been parsed is preferred. The raw
                            // text is parsed only when no parsed object is present.
                            JSONObject jsonResult = dataJson;
                            if (jsonResult == null) {
                                jsonResult = new JSONObject(dataReceived);
                            }

                            receivedDate = jsonResult.getString("serverTimestamp");
                            JSONArray objectArray = jsonResult.getJSONArray("result");
                            handler.objectsRetrieved(true, objectArray, receivedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If "serverTimestamp" was read before "result" failed, that timestamp
                            // is still passed on with the failure.
                            handler.objectsRetrieved(false, null, receivedDate);
                        }
                    } else if (httpStatus == 404) {
                        Context usableContext = mActivity;
                        if (usableContext == null) {
                            // This falls back to the main activity so the alert and preference can
                            // still be written when no context was given.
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
    
    private final String fallback_status_syncing;

    /**
     * With no context, any resource lookup returns fallback_status_syncing, whatever resourceID is
     * asked for.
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
                if (httpStatus == 0 || result == null) {
                    internalCompletionHandler.subscriptionInfoLoaded(false, null);
                } else {
                    Context mainActivity = mActivity;
                    Date expirationDate;
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        String expirationStr = jsonResult.optString("expirationDate");
                        // An empty or missing expiration date is a success with a null date. The
                        // pattern uses Locale.US so that "yyyy-MM-dd" parses the same on every
                        // device.
                        if (expirationStr.length() > 0) {
                            SimpleDateFormat formatDateFromCloud = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            expirationDate = formatDateFromCloud.parse(expirationStr);
                        } else {
                            expirationDate = null;
                        }
                        //Store email of cloud sync account, if set.
                        String cloudSyncEmail = jsonResult.optString("email");
                        // The email and features are stored only when present, so an empty reply
                        // keeps any earlier stored values.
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
                        // When "userId" is missing this becomes 0.
                        userId = jsonResult.optInt("userId");
                        // The app's BGG login is sent to the server only when the server has no
                        // account set. Otherwise the server value, empty included, replaces the
                        // local one.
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
                    internalCompletionHandler.subscriptionInfoLoaded(true, expirationDate);
                }
            }
        });
    }
    
   
    public interface CollectionSyncLockReturn {
        /**
         * wePerhapsHadLock is true after a successful lock and after a failed unlock. errorStr may
         * hold either the name of the lock holder or an offline message.
         */
        void lockResult(boolean weHaveLock, boolean collSyncAlreadyInProgress, boolean wePerhapsHadLock, Integer lockMinutes, String errorStr);
    }
    
    public interface CollectionSyncUnlockReturn {
        void unlockResult(boolean success, String errorStr);
    }
    
    private interface InternalCompletionHandler {
        void subscriptionInfoLoaded(boolean success, Date expirationDate);
    }
    
    private interface CloudResultsHandler {
        void objectsRetrieved(boolean success, JSONArray arrayOfObjects, String dateFromServer);
    }

    interface PostResponseHandler {
        void result(int httpStatus, String errorMsg, String dataReceived, JSONObject dataJson);
    }
}
