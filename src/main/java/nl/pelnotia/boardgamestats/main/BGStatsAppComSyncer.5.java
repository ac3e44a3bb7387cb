package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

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
    /**
     * Above this many objects a save is split into batches. The check is strict, so exactly 100
     * objects still go in one request.
     */
    private int BATCH_SIZE = 100;

    enum ObjectType {
        Game, Player, Location, Play, Challenge, DeletedObject, GameCopy, Tag, Group
    }

    enum SendMode {
        OPTIONAL, FORCE
    }

    public interface SyncCallbackHandler {
        /**
         * Called once per operation. numResult, errorResult and devErrorMessage are passed through
         * from the lower layer unchanged.
         */
        void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage);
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
        // gameUuid is omitted when the copy has no linked game, rather than sent empty.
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

    private JSONObject jsonFromLocation(Location object) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", object.getUuid());
        json.put("name", encodedString(object.getName()));
        json.putOpt("latitude", object.getLatitude());
        json.putOpt("longitude", object.getLongitude());
        // The tags key is left out entirely when there is no tag string.
        String tagString = tagsJsonStringFrom(object);
        if (tagString != null)
            json.put("tags", tagString);
        json.put("metaData", encodedString(object.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(object.getModificationDateTime()));
        json.putOpt("lastBggChange", cloudStringFromDate(object.getLastBggChange()));
        return json;
    }

    /**
     * Returns null for types without a serializer, such as DeletedObject, and for any failure.
     * Callers must skip null results.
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

    private JSONObject jsonFromPlay(Play object) throws JSONException, Exception {
        JSONObject json = new JSONObject();
        // Scores are loaded up front so that a loading failure aborts before any field is written.
        ArrayList<Play.PlayerScore> scores = object.getScoresForce(mActivity);
        json.put("uuid", object.getUuid());
        json.putOpt("bggId", object.getBggId());
        json.put("board", encodedString(object.getBoard()));
        json.put("comments", encodedString(object.getComments()));
        json.putOpt("duration", object.getDuration());
        json.put("entryDateTime", cloudStringFromDate(object.getEntryDateTime()));
        json.put("playDateTime", cloudStringFromDate(object.getPlayDateTime()));
        // putOpt leaves the key out when the value is null, so optional dates and ids are simply
        // missing from the JSON.
        json.putOpt("importDateTime", cloudStringFromDate(object.getImportDateTime()));
        json.putOpt("lastBggSync", cloudStringFromDate(object.getLastBggSync()));
        // The value is a primitive int and never null, so putOpt always adds this key.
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
            // The scoresheet and the score are URI-encoded directly rather than passed through
            // encodedString.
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
            // Scores without a linked player are sent without playerUuid.
            if (score.getPlayer() != null) {
                scoreJson.put("playerUuid", score.getPlayer().getUuid());
            }
            scoreJson.put("role", encodedString(score.getRole()));
            // A missing score is sent as an empty string, not left out.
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
    private void _lambda$saveObjectsToCloud$2(ArrayList objectsToLoad, JSONArray jsonArray, HashMap objectsIndexedBySyncId, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        int size = objectsToLoad.size();
        int batchSize = BATCH_SIZE;
        if (size > batchSize) {
            saveAllObjectsInBatchesToCloud(jsonArray, objectsIndexedBySyncId, 0, batchSize - 1, 0, objectType, sendMode, modificationDateTime, new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage) {
                    Log.d(getClass().getName(), "Saved objects of type " + String.valueOf(objectType) + " to cloud");
                    // Player images are uploaded only after the player records themselves were
                    // saved successfully.
                    if (success && objectType == ObjectType.Player) {
                        BGStatsAppComSyncer._$$Nest$msaveImageOfPlayersToCloud(BGStatsAppComSyncer.this, objectsToLoad);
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
                    BGStatsAppComSyncer._$$Nest$msaveImageOfPlayersToCloud(BGStatsAppComSyncer.this, objectsToLoad);
                }
                callbackHandler.syncDone(success, numResult, errorResult, devErrorMessage);
            }
        });
    }

    // Serializes the objects and hands the sending over to the main handler.
    private void _lambda$saveObjectsToCloud$3(ArrayList objectsToLoad, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Objects that fail to serialize are skipped. They end up neither in the array nor in the
        // map, so they are not reported back.
        JSONArray jsonArray = new JSONArray();
        HashMap objectsIndexedBySyncId = new HashMap<>();
        for (DataClass object : (ArrayList<DataClass>) objectsToLoad) {
            JSONObject json = jsonFromObject(object);
            if (json == null)
                continue;
            jsonArray.put(json);
            // Keyed by uuid, so two objects sharing a uuid leave only the last one in the map,
            // while both stay in the array.
            objectsIndexedBySyncId.put(object.getUuid(), object);
        }
        mainHandler.post(() -> _lambda$saveObjectsToCloud$2(objectsToLoad, jsonArray, objectsIndexedBySyncId, objectType, sendMode, modificationDateTime, callbackHandler));
    }

    private void _lambda$syncUpdatedObjectsToCloud$0(ArrayList playsToResync, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Stored so progress can be shown. It is reset to 0 only after a successful send, so a
        // failed run leaves the old total in place.
        AppUtils.setSharedPreferenceInt(mActivity, "CloudTotalNumberOfPlaysToSend", playsToResync.size());
        saveObjectsToCloud(playsToResync, objectType, sendMode, modificationDateTime, new SyncCallbackHandler() {
            @Override
            public void syncDone(boolean success, int numResult, int errorResult, String devErrorMessage) {
                // Only the first failure is recorded. An error status that is already set is kept.
                if (!success && BGStatsAppComSyncer._$$Nest$fgeterrorStatus(BGStatsAppComSyncer.this) == null) {
                    BGStatsAppComSyncer syncer = BGStatsAppComSyncer.this;
                    BGStatsAppComSyncer._$$Nest$fputerrorStatus(syncer,
                            BGStatsAppComSyncer._$$Nest$mgetString_2(syncer,
                                    R.string.syncing_plays_failed_trying_again_later,
                                    BGStatsAppComSyncer._$$Nest$fgetfallback_status_error(syncer)));
                }
                BGStatsAppComSyncer._$$Nest$msetStatusString(BGStatsAppComSyncer.this, null);
                if (success) {
                    AppUtils.setSharedPreferenceInt(BGStatsAppComSyncer._$$Nest$fgetmActivity(BGStatsAppComSyncer.this),
                            "CloudTotalNumberOfPlaysToSend", 0);
                }
            }
        });
        // The caller is told right away; the actual sending continues in the background.
        callbackHandler.syncDone(true, 0, 0, null);
    }

    // Clears the last cloud sync date of the plays so they are resent.
    private void _lambda$syncUpdatedObjectsToCloud$1(ArrayList playsToResync, Handler mainHandler, ObjectType objectType, SendMode sendMode, Date modificationDateTime, SyncCallbackHandler callbackHandler) {
        // Every element is cast to Play, so the list must hold plays only. Each change is written
        // to the database before the send is scheduled.
        for (DataClass object : (ArrayList<DataClass>) playsToResync) {
            Play play = (Play) object;
            play.setLastCloudSync(null);
            AppUtils.getDatabaseHelper(mActivity).update(play);
        }
        mainHandler.post(() -> _lambda$syncUpdatedObjectsToCloud$0(playsToResync, objectType, sendMode, modificationDateTime, callbackHandler));
    }

    /**
     * Returns null for DeletedObject, which has no class to create.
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
     * Lets optional strings be sent as an empty string instead of being left out of the JSON.
     */
    private String notNull(String string) {
        return string == null ? "" : string;
    }

    interface PostResponseHandler {
        void result(int respCode, String respMessage, String respMessageError, JSONObject respJson);
    }

    /**
     * Runs one POST on an AsyncTask and reports the outcome on the UI thread. With
     * parseReturnObject the response body must be a JSON object and arrives as respJson. Without
     * it, the body text arrives as respMessageError, even when the request succeeded.
     */
    static void postJsonDataToUrl(String url, String dataToPost, boolean parseReturnObject, final PostResponseHandler callbackListener) {
        new AsyncTask<String, Integer, Object[]>() {

            @Override
            protected Object[] doInBackground(String... arg0) {
                // Slots are the response code as text, the status message or exception message,
                // the raw body text and the parsed body. After a failure only the first two are
                // set, so the last two reach the callback as null.
                Object[] result = new Object[4];
                String errorMessage = null;
                // Stays 0 when the failure happens before a response code was read, so the
                // callback receives 0 in that case.
                int responseCode = 0;
                JSONObject returnJson = null;
                String responseMessage = null;
                HttpsURLConnection conn = null;
                JsonReader jsonReader = null;
                URL urlObject;
                try {
                    urlObject = new URL(arg0[0]);
                    conn = (HttpsURLConnection) urlObject.openConnection();
                    // Both timeouts are 300000 ms, which is five minutes each, to allow for large
                    // sync payloads.
                    conn.setConnectTimeout(300000);
                    conn.setReadTimeout(300000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    conn.setRequestProperty("Accept-encoding", "gzip");
                    conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    OutputStream out = new BufferedOutputStream((conn.getOutputStream()));
                    out.write(arg0[1].getBytes());
                    out.close();
                    responseCode = conn.getResponseCode();
                    publishProgress(responseCode);
                    responseMessage = conn.getResponseMessage();
                    InputStream stream;
                    // For 4xx and 5xx codes getInputStream throws, so the body has to come from
                    // the error stream. That stream can be null, hence the check below.
                    if (responseCode >= 400 && responseCode <= 599)
                        stream = conn.getErrorStream();
                    else {
                        stream = conn.getInputStream();
                    }
                    if (stream != null) {
                        try {
                            // The body is only unzipped when the server labels it gzip. Otherwise
                            // the stream is read as it is.
                            String encs = conn.getHeaderField("Content-Encoding");
                            if (encs != null && encs.contains("gzip")) {
                                stream = new GZIPInputStream(stream);
                            }
                        } catch (ZipException ze) {
                            // do nothing
                        }
                        // In this branch errorMessage stays null, so the callback gets the parsed
                        // object but no raw text.
                        if (parseReturnObject) {
                            jsonReader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
                            returnJson = readObjectFromJsonReader(jsonReader);
                        }
                        else {
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                            StringBuilder responseStringBuilder = new StringBuilder();
                            String inputStr;
                            // readLine drops the line breaks, so multi-line bodies are joined into
                            // a single line.
                            while ((inputStr = streamReader.readLine()) != null)
                                responseStringBuilder.append(inputStr);
                            stream.close();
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
                    try {
                        // conn is null when building the URL or opening the connection failed. The
                        // exception raised here is swallowed.
                        conn.disconnect();
                    } catch (Exception ignored) { }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                // Called on the UI thread. result[0] is always a number string, so this parse
                // cannot fail.
                callbackListener.result(Integer.parseInt((String)result[0]), (String)result[1], (String)result[2], (JSONObject)result[3]);
            }

        }.execute(url, dataToPost);
    }


    /**
     * Converts a streamed object into a JSONObject. Every number becomes a double, so an id of 5
     * arrives as 5.0. Null values are skipped, so their keys are absent rather than
     * JSONObject.NULL.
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
     * Every element must be an object. A string, number or nested array makes beginObject throw,
     * which fails the whole request.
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
}
