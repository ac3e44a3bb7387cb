package nl.pelnotia.boardgamestats.main;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.DatabaseHelper;
import nl.pelnotia.boardgamestats.database.DeletedObject;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGStatsAppComSyncer {

    public interface SyncCallbackHandler {
        void syncDone(boolean success, int syncedAmount, int failedAmount, String errorCode);
    }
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

    /**
     * Applies one batch of cloud objects of a single type to the local database and reports the
     * count through callbackHandler. Each object is matched by UUID first and then, if enabled, by
     * other properties. It is then added, updated, deleted or ignored by comparing modification
     * dates.
     */
    private void handleRetrievedObjects(final JSONArray objectArray, final ObjectType objectType, final boolean setSyncDateForMatchingObjects, final SyncCallbackHandler callbackHandler) {
        // A null or empty array reports success with zero counts without starting a background
        // task.
        if (objectArray == null || objectArray.length() == 0) {
            callbackHandler.syncDone(true, 0, 0, null);
            return;
        }
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them.
        new AsyncTask<JSONArray, Integer, Integer>() {
            @Override
            protected Integer doInBackground(JSONArray... params) {
                boolean alreadyUsedBggIdBs = false;
                boolean alreadyCheckedForPlaysWithExpansions = false;
                // Matching by properties other than the UUID happens only while this preference is
                // set.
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
                // The whole batch runs in one transaction. An exception on any object rolls back
                // every change made to earlier objects in the same batch.
                database.beginTransaction();

                ArrayList<Player> playersWithImages = new ArrayList<>();
                // -1 marks failure. onPostExecute turns it into success false with a count of 0.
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
                        // Progress is published only for batches over 300 objects. It is a whole
                        // percent: object 150 of 600 gives 150 * 100 / 600 = 25.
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
                                // Zero and these two ids are never used for bggId matching. Such
                                // games go straight to matching by name.
                                if (bggId != 0 && bggId != 18291 && bggId != 23953) {
                                    List<Game> gamesByDifferentUuidWithSameBggId = dataLoader.getGamesByBggId(bggId);
                                    if (gamesByDifferentUuidWithSameBggId.size() > 0) {
                                        // When several local games share the bggId, one is chosen
                                        // only if the game found by name also has that bggId.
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
                                // Falls back to the name when bggId matching found nothing,
                                // including when several games share the bggId.
                                if (dataClass == null) {
                                    dataClass = dataLoader.getGameByName(object.getString("name"));
                                }
                            } else if (objectType == ObjectType.GameCopy) {
                                Long collectionId = null;
                                if (!object.isNull("bgg_collection_id")) {
                                    collectionId = object.getLong("bgg_collection_id");
                                }
                                // A JSON null or a non-positive collection id skips matching,
                                // leaving the copy unmatched.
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
                                String bggUserName = object.getString("bgg_name");
                                if (bggUserName != null && bggUserName.length() > 0) {
                                    dataClass = dataLoader.getPlayerByBggUser(bggUserName);
                                }
                                if (dataClass == null) {
                                    dataClass = dataLoader.getPlayerByName(object.getString("name"));
                                }
                            } else if (objectType == ObjectType.Play) {
                                int bggId = object.getInt("bgg_id");
                                if (bggId != 0) {
                                    dataClass = dataLoader.getPlayByBggId(bggId);
                                }
                                // A play not found by bggId may be one of the extra plays created
                                // when an imported play had a quantity above 1. ImportSourceId
                                // finds the original play, and ImportDuplicateCounter selects the
                                // duplicate.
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
                        if (dataClass == null && !isDeleted) {

                            boolean addThisObject = false;
                            // A local deletion record wins unless the remote object was modified
                            // after it. Only then is the record removed and the object added
                            // again.
                            DeletedObject existingDeletedObject = DeletedObject.getDeletedObject(database, objectType.toString(), uuid);
                            if (existingDeletedObject != null) {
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
                            } else {
                                dataClass = null;
                            }
                        } else if (dataClass != null) {

                            // An object matched by properties takes the cloud UUID, so later syncs
                            // match it by UUID directly.
                            dataClass.setAllowUuidChange(true);
                            dataClass.setUuid(uuid);
                            boolean shouldSave = remoteModDate.after(dataClass.getModificationDateTime());
                            // Remote changes are ignored unless the remote date is newer. While
                            // checkedForPlaysWithExpansions is unset, equal dates also fall
                            // through and re-copy the JSON. Deletions follow the same rule: an
                            // older remote deletion is ignored.
                            if (!shouldSave && (alreadyCheckedForPlaysWithExpansions || !remoteModDate.equals(dataClass.getModificationDateTime()))) {
                                // Local object is not older: only link a missing played game of a play
                                if (objectType == ObjectType.Play && ((Play) dataClass).getPlayedGame() == null && object.getString("game_uuid") != null) {
                                    String gameUuid = object.getString("game_uuid");
                                    Game playedGame = Game.getInstance(mActivity, gameUuid);
                                    if (playedGame == null) {
                                        Log.d(getClass().getName(), "Couldn't find existing Game with uuid " + gameUuid);
                                        savedButIgnored++;
                                        // A play whose game cannot be found locally is counted as
                                        // ignored and not written.
                                        dataClass = null;
                                    } else {
                                        ((Play) dataClass).setPlayedGame(playedGame);
                                        saved++;
                                    }
                                } else {
                                    savedButIgnored++;
                                    // Objects with identical dates only get their last cloud sync
                                    // time stamped. savedMatching is a subset of savedButIgnored.
                                    if (setSyncDateForMatchingObjects && remoteModDate.equals(dataClass.getModificationDateTime())) {
                                        dataClass.setLastCloudSync(new Date());
                                        savedMatching++;
                                    }
                                }
                            } else if (!isDeleted) {
                                copyJsonIntoObject(object, dataClass);
                                saved++;
                            } else {
                                // Before a deleted object is removed, every play referring to it
                                // is unlinked and rewritten, so the plays themselves are kept.
                                if (objectType == ObjectType.Game) {
                                    Game game = (Game) dataClass;
                                    // Copies are deleted one by one only when gameForCopies()
                                    // returns an object other than this game.
                                    if (game.gameForCopies() != game) {
                                        for (GameCopy gameCopy : game.getCopies()) {
                                            gameCopy.deleteFromDatabase(mActivity, remoteModDate, "Cloud");
                                        }
                                    }
                                    for (Play play : game.getPlays()) {
                                        play.setPlayedGame(null);
                                        ArrayList<Play.ExpansionPlay> remainingExpansionPlays = new ArrayList<>();
                                        // Expansion entries pointing at the deleted game are
                                        // dropped. Entries for other expansions stay in the play.
                                        for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                                            if (!game.getId().equals(expansionPlay.getExpansionGameId())) {
                                                remainingExpansionPlays.add(expansionPlay);
                                            }
                                        }
                                        play.setExpansionPlays(remainingExpansionPlays);
                                        databaseHelper.update(play);
                                    }
                                } else if (objectType == ObjectType.Location) {
                                    for (Play play : AppUtils.getDataLoader().getPlaysForLocationId(dataClass.getId(), 0, 0, null, null)) {
                                        play.setPlayLocation(null);
                                        databaseHelper.update(play);
                                    }
                                } else if (objectType == ObjectType.Player) {
                                    for (Play play : AppUtils.getDataLoader().getPlaysForPlayerId(dataClass.getId(), 0, 0, null, null)) {
                                        // Only the deleted player's scores are removed from each
                                        // play. The other players' scores remain.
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
                                dataClass.deleteFromDatabase(mActivity, remoteModDate, "Cloud");
                                deleted++;
                                dataClass = null;
                            }
                        }
                        // Players with an image URL are collected here and their images are
                        // fetched once the loop has finished.
                        if (dataClass != null && objectType == ObjectType.Player) {
                            Player player = (Player) dataClass;
                            if (player.getImageUrl() != null && !player.getImageUrl().isEmpty()) {
                                playersWithImages.add((Player) dataClass);
                            }
                        }
                        if (dataClass != null) {
                            databaseHelper.update(dataClass);
                        }
                    }
                    publishProgress(100);
                    Log.d(getClass().getName(), "Committing transaction");
                    database.setTransactionSuccessful();
                    Log.d(getClass().getName(), "Adding "+added+", Re-adding "+reAdded+", updating "+saved+", deleting "+deleted+", ignoring "+savedButIgnored+" (of which "+savedMatching+" matched) "+objectType+"s.");
                    // Ignored objects are not part of the returned count, so a batch that only
                    // matched existing data reports 0.
                    totalReturnAmount = added + reAdded + saved + deleted;
                    if (playersWithImages.size() > 0) {
                        Log.d(getClass().getName(), "Loading images of players");
                        getImageOfPlayersFromCloud(playersWithImages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(getClass().getName(), "Exception in handling retrieved JSON objects: " + e);
                    totalReturnAmount = -1;
                } finally {
                    database.endTransaction();
                }

                return totalReturnAmount;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The dialog text is updated only while the full-sync dialog is showing and has
                // base text.
                if (fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
                    fullSyncModal.setMessage(lastAlertText + "\n\n" + currentSyncStatus + ": " + values[0] + "%");
                }
            }

            @Override
            protected void onPostExecute(Integer syncableObjectCount) {
                if (fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
                    fullSyncModal.setMessage(lastAlertText + "\n\n" + ((currentSyncStatus == null) ? "" : currentSyncStatus));
                }
                // failedAmount is always 0 and errorCode always null on this path. Failure is
                // signalled only through success.
                callbackHandler.syncDone(syncableObjectCount == -1 ? false : true, syncableObjectCount == -1 ? 0 : syncableObjectCount, 0, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectArray);
    }

    /**
     * Builds the upload JSON for a challenge. Booleans are sent as 1 or 0, and start and end dates
     * are left out when null.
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
        // Game UUIDs become one comma-separated string, and games marked as not included get a
        // leading minus. For example, two games "a" and an excluded "b" give "a,-b".
        StringBuilder gameUuidsAsList = new StringBuilder();
        for (Challenge.ChallengeGame challengeGame : challenge.getGamesForce()) {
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
     * Builds the upload JSON for a game. Keys here are camelCase, while the downloaded objects use
     * snake_case keys.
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
        // minPointsToWin and tags are left out entirely when they have no value.
        if (game.getMinPointsToWin() != null) {
            json.put("minPointsToWin", game.getMinPointsToWin());
        }
        json.put("localImageFileName", notNull(game.getLocalImageFileName()));
        // An unknown base-game or expansion flag is sent as the string "null" rather than omitted,
        // so it stays distinct from 0.
        json.put("isBaseGame", game.getBaseGame() == null ? "null" : (game.getBaseGame() ? 1 : 0));
        json.put("isExpansion", game.getExpansion() == null ? "null" : (game.getExpansion() ? 1 : 0));
        json.put("minPlayerCount", game.getMinPlayerCount());
        json.put("maxPlayerCount", game.getMaxPlayerCount());
        json.put("minPlayTime", game.getMinPlayTime());
        json.put("maxPlayTime", game.getMaxPlayTime());
        json.put("minAge", game.getMinAge());
        json.put("preferredImage", game.getPreferredImage());
        json.put("previouslyPlayedAmount", game.getPreviouslyPlayedAmount());
        String jsonTags = tagsJsonStringFrom(game);
        if (jsonTags != null) {
            json.put("tags", jsonTags);
        }
        json.put("metaData", encodedString(game.getMetaData()));
        json.put("modificationDateTime", cloudStringFromDate(game.getModificationDateTime()));
        return json;
    }

}
