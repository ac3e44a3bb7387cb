package nl.pelnotia.boardgamestats.database;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.realm.GameRealm;
import nl.pelnotia.boardgamestats.main.realm.GameRoundsRealm;
import nl.pelnotia.boardgamestats.main.realm.LocationRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayParticipantsRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayerRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreCellRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreRowRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreTableRealm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds BGS import json from ScorePal and Yucata plays. Also wraps export and import so that
 * cleanup and logging happen before the caller's callbacks.
 */
public class ImportExportHelper {

    /**
     * Progress and result callbacks for an import. Cancel is signalled by returning true from
     * progressUpdateCheckCancel.
     */
    public interface ImportCallback {
        boolean progressUpdateCheckCancel(String messageToUser);   //returns true if the user has pressed cancel

        void cancelled();

        void failed(String message);

        void reportUpdateCounts(int[][] updatesAndAdditions);

        void matchPrepared(Player me,
                           HashMap<Long, Game> bgsGamesBggIds,
                           HashMap<Long, Player> scorePalPlayers,
                           HashMap<Long, Location> scorePalLocations,
                           ArrayList<Play> plays);

        void completed(int[][] updatesAndAdditions);
    }

    public interface ExportCallback {
        boolean progressUpdateCheckCancel(String messageToUser);

        void cancelled();

        void failed(String message);

        void completed();
    }

    /**
     * SimpleDateFormat keeps internal state while formatting, so one helper instance must not
     * format from several threads at once. Locale.US keeps the digits ASCII.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Converts ScorePal plays into a BGS import json object.
     *
     * @param context
     * @param plays
     * @return the json object, or null on failure
     */
    public JSONObject createBgsPlayFromScorePalPlays (Context context, final RealmResults<PlayRealm> plays) {
        JSONObject jsonObject = null;

        try {
            // One timestamp is taken per call and used for every modificationDate in this output.
            String nowString = jsonDateTimeFormat.format(new Date());

            jsonObject = new JSONObject();
            JSONObject jsonUserInfo = new JSONObject();
            jsonObject.put("userInfo", jsonUserInfo);
            // meRefId 0 points at the app player written below with id 0.
            jsonUserInfo.put("meRefId", 0);
            JSONArray jsonPlayers = new JSONArray();
            JSONArray jsonPlays = new JSONArray();
            JSONArray jsonGames = new JSONArray();
            JSONArray jsonLocations = new JSONArray();

            jsonObject.put("players", jsonPlayers);
            jsonObject.put("games", jsonGames);

            //first provide ScorePal player
            JSONObject jsonPlayer = new JSONObject();
            jsonPlayers.put(jsonPlayer);
            jsonPlayer.put("id", 0); //make ourselves the default player
            jsonPlayer.put("uuid", "ScorePal");
            jsonPlayer.put("name", "ScorePal");
            String metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", Integer.valueOf(1), null);
            jsonPlayer.put("metaData", metaData);

            jsonObject.put("locations", jsonLocations);
            jsonObject.put("plays", jsonPlays);

            //collect games and players in plays:
// get them in the same order they occur in plays
            HashSet<Long> knownGames = new HashSet<>();
            HashSet<Long> knownLocations = new HashSet<>();
            HashSet<Long> knownPlayers = new HashSet<>();


            // Plays without a game are skipped entirely; no play entry is written for them.
            for (PlayRealm play : plays) {

                GameRealm game = play.getGame();
                if (game == null)
                    continue;

                JSONObject jsonPlay = new JSONObject();
                jsonPlays.put(jsonPlay);
                JSONArray jsonPlayerScores = new JSONArray();
                jsonPlay.put("playerScores", jsonPlayerScores);

                //players are other players
                for (PlayParticipantsRealm participant : play.getListParticipants()) {
                    PlayerRealm player = participant.getPlayer();
                    if (player == null) {
                        continue;
                    }


                    // All exported entities use "PAL-" plus their app id as uuid. Players, games,
                    // locations and plays are told apart only by which array they sit in.
                    String uuid = "PAL-" + player.getId();

                    // Each player, game and location is written once, at first sight. The arrays
                    // therefore follow the order of first appearance in plays, and later plays
                    // only add references.
                    if (!knownPlayers.contains(player.getId())) {
                        knownPlayers.add(player.getId());
                        //add as json object
                        JSONObject jsonPlayerInner = new JSONObject();
                        jsonPlayers.put(jsonPlayerInner);
                        String name = player.getName();
                        // An empty name is replaced by the localized anonymous label.
                        if (name.isEmpty()) {
                            name = context.getString(R.string.anonymous);
                        }
                        jsonPlayerInner.put("name", name);
                        jsonPlayerInner.put("id", player.getId()); // unique ID within the application
                        if (player.isIsDefaultPlayer()) {
                            jsonPlayerInner.put("thisIsMe", true);
                        }

                        jsonPlayerInner.put("uuid", uuid); //unique id for the player for this user and this app
                        String metaDataP = AppUtils.setValueForKeyInMetaData("sourceId", player.getId(), null);
                        if (player.getBggUsername() != null) {
                            jsonPlayerInner.put("bggUsername", player.getBggUsername());
                        }
                        if (player.getAnonymousIndex() > 0) {
                            jsonPlayerInner.put("isAnonymous", true);
                        }
                        jsonPlayerInner.put("metaData", metaDataP);
                        jsonPlayerInner.put("modificationDate", nowString);
                    }

                    JSONObject jsonPlayerScore = new JSONObject();
                    jsonPlayerScores.put(jsonPlayerScore);

                    jsonPlayerScore.put("playerRefId", player.getId());
                    // A finish place of 0 or less means no rank is written.
                    if (participant.getFinishPlace() > 0) {
                        jsonPlayerScore.put("rank", participant.getFinishPlace());
                    }
                    jsonPlayerScore.put("winner", participant.isIsWinner());
                    jsonPlayerScore.put("seatOrder", (1 + participant.getOrder())); //ordering starts at 1 instead of 0 here!
                    jsonPlayerScore.put("newPlayer", participant.isIsNew());
                    jsonPlayerScore.put("score", "" + participant.getScore());
                    String metaDataPS = AppUtils.setValueForKeyInMetaData("scoreUuid", "PAL-" + player.getId(), null);
                    jsonPlayerScore.put("metaData", metaDataPS);

                    if (participant.getTeamOrColor() != null) {
                        jsonPlayerScore.put("role", participant.getTeamOrColor());
                    }
                }


                //also: a scoresheet
                ScoreTableRealm scoreTable = play.getScoreTable();
                if (scoreTable != null) {

                    // The score sheet is assembled as JSON text and stored as a string value, not
                    // a nested object. Labels and cell values therefore go through
                    // JSONObject.quote so quotes and backslashes in them stay valid JSON. The
                    // sheet always has one round, with one row per score row.
                    StringBuilder jsonScoreSheet = new StringBuilder();

                    jsonScoreSheet.append("{\"langCode\":\"en\"");
                    if (game.getBggID() > 0) {
                        jsonScoreSheet.append(", \"bggId\": ").append(game.getBggID());
                    }
                    jsonScoreSheet.append(", \"scoreType\": \"bestTotalWins\"");
                    // Only winnerScoreType -1 means lowest wins; every other value counts as
                    // highest. The same test drives highestWins at 264.
                    if (game.getWinnerScoreType() == -1) {
                        jsonScoreSheet.append(", \"bestScore\": \"lowest\"");
                    } else {
                        jsonScoreSheet.append(", \"bestScore\": \"highest\"");
                    }
                    jsonScoreSheet.append(", \"version\": 0");
                    jsonScoreSheet.append(", \"rounds\": [")
                                  .append("{\"rows\": [");
                    StringBuilder jsonScoreRows = new StringBuilder();
                    for (ScoreRowRealm scoreRow : scoreTable.getListScoreRows()) {
                        GameRoundsRealm round = scoreRow.getGameRound();
                        // Rows without a game round are left out of the sheet.
                        if (round == null) {
                            continue;
                        }
                        // The comma is written only once a row exists, so rows skipped above never
                        // leave a stray separator. Cells use the same rule at 227.
                        if (jsonScoreRows.length() > 0) {
                            jsonScoreRows.append(",");
                        }
                        jsonScoreRows.append("{\"templateId\":\"row1\", \"repetition\": 1, \"isExtra\": false, \"repeatable\": true, \"negative\": false");
                        jsonScoreRows.append(", \"label\": ").append(JSONObject.quote(round.getName()));
                        jsonScoreRows.append(", \"scores\": {");

                        StringBuilder jsonScoreCells = new StringBuilder();
                        for (ScoreCellRealm cell : scoreRow.getListScoreCells()) {
                            PlayerRealm player = cell.getPlayer();
                            String value = cell.getValue();
                            boolean enabled = cell.isIsEnabled();

                            //for now assume we know the players
                            String uuid = "PAL-" + player.getId();
                            if (jsonScoreCells.length() > 0) {
                                jsonScoreCells.append(",");
                            }
                            jsonScoreCells.append("\"").append(uuid).append("\": ").append(JSONObject.quote(value));

                        }
                        jsonScoreRows.append(jsonScoreCells).append("}}");

                    }
                    //finish up
                    jsonScoreSheet.append(jsonScoreRows)
                                  .append("], \"hasSubTotal\": false, \"templateId\": \"1\", " +
                                                  "\"repetition\": 1, \"hideSingleGroupLabel\": false, \"isExtra\": false }")
                                  .append("]")
                                  .append("}");
                    jsonPlay.put("scoresheet", jsonScoreSheet.toString());
                }

                // Add this game IF we do not yet have it!!!
                if (!knownGames.contains(game.getId())) {
                    knownGames.add(game.getId());
                    JSONObject jsonGame = new JSONObject();
                    jsonGames.put(jsonGame);
                    jsonGame.put("id", game.getId()); // unique ID within the application
                    jsonGame.put("uuid", "PAL-" + game.getId()); //unique id for the game for this user and this app

                    String metaDataG = AppUtils.setValueForKeyInMetaData("sourceId", game.getId(), null);
                    //add the game notes, if any, to the metaData
                    String gameNotes = game.getRules();
                    // Notes are added only when non-empty, chained onto the sourceId metadata.
                    if (gameNotes != null && !gameNotes.isEmpty()) {
                        metaDataG = AppUtils.setValueForKeyInMetaData("GameNotes",
                                gameNotes, metaDataG);
                    }

                    jsonGame.put("metaData", metaDataG);
                    jsonGame.put("modificationDate", nowString);
                    jsonGame.put("name", game.getName());
                    jsonGame.put("highestWins", (game.getWinnerScoreType() != -1)); //win/loss toggle inverted
                    if (game.getOriginalName() != null) {
                        jsonGame.put("bggName", game.getOriginalName());
                    }
                    if (game.getBggID() > 0) {
                        jsonGame.put("bggId", game.getBggID());
                    }

                }
                // gameRefId matches the "id" written in the games array, not the uuid.
                jsonPlay.put("gameRefId", game.getId());

                LocationRealm location = play.getLocation();
                if (location != null) {
                    if (!knownLocations.contains(location.getId())) {
                        knownLocations.add(location.getId());
                        // Add this location IF we do not yet have it
                        JSONObject jsonLocation = new JSONObject();
                        jsonLocations.put(jsonLocation);
                        jsonLocation.put("id", location.getId()); // unique ID within the application
                        jsonLocation.put("uuid", "PAL-" + location.getId());
                        jsonLocation.put("modificationDate", nowString);
                        jsonLocation.put("name", location.getName());
                    }
                    // locationRefId is written only for plays that have a location.
                    jsonPlay.put("locationRefId", location.getId());
                }

                jsonPlay.put("importPlayId", play.getId());
                jsonPlay.put("rounds", 0);
                jsonPlay.put("comments", play.getComment());
                Date date = new Date(play.getDateLong());
                jsonPlay.put("playDate", jsonDateTimeFormat.format(date));
                //duration is in ms
                long duration = play.getDuration();
                // Durations of zero or less write no durationMin. Anything up to 60 s becomes 1
                // minute. Longer ones round to the nearest minute, half up: 150000 ms is 150 s,
                // which is 2 min plus 30 s, so 3. And 89 s is 1 min plus 29 s, so 1.
                if (duration > 0) {
                    duration = duration / 1000; /// seconds
                    if (duration <= 60) {
                        jsonPlay.put("durationMin", 1);
                    } else {
                        long minutes = duration / 60;
                        if (duration % 60 >= 30) {
                            minutes++; //round up
                        }
                        jsonPlay.put("durationMin", minutes);
                    }
                }

                if (play.getBggID() > 0) {
                    jsonPlay.put("bggId", play.getBggID());
                }
                //"ignored" matches 'isIgnoredFromStats'
                jsonPlay.put("ignored", play.isIsIgnoredFromStats());
                jsonPlay.put("uuid", "PAL-" + play.getId());
                String metaDataP = AppUtils.setValueForKeyInMetaData("sourceId",
                        play.getId(), null);
                jsonPlay.put("metaData", metaDataP);

            }

            return jsonObject;
        } catch (Exception exc) {
            Log.d("ImportExportHelper", "createBgsPlayFromScorePalPlays: " + exc);
            exc.printStackTrace();
        }


        return null;
    }


    /**
     * Converts fetched Yucata plays into a BGS import json object. Returns null on any failure.
     */
    public JSONObject createBgsPlayFromYucataPlays (Context context,
                                                    final List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> plays,
                                                    Integer userId) {
        JSONObject jsonObject = null;

        try {
            // Final results for these games are divided by the factor and written with two
            // decimals, half up. For example, 253 with factor 10 becomes "25.30".
            HashMap<String, BigDecimal> scoreAdjusters = new HashMap();
            scoreAdjusters.put("RajasDice", new BigDecimal(10));
            scoreAdjusters.put("Voluspa", new BigDecimal(10));
            scoreAdjusters.put("FieldsOfArle", new BigDecimal(2));

            //games that report their score in another result field:
            HashMap<String, String> llResultReplacements = new HashMap<>();
            llResultReplacements.put("Innovation", "ResultLevel2");
            llResultReplacements.put("Automobiles", "ResultLevel2");
            llResultReplacements.put("CuBirds", "ResultLevel2");

            String nowString = jsonDateTimeFormat.format(new Date());

            jsonObject = new JSONObject();
            JSONObject jsonUserInfo = new JSONObject();
            jsonObject.put("userInfo", jsonUserInfo);
            jsonUserInfo.put("meRefId", 0);
            JSONArray jsonPlayers = new JSONArray();
            JSONArray jsonPlays = new JSONArray();
            JSONArray jsonGames = new JSONArray();
            JSONArray jsonLocations = new JSONArray();

            jsonObject.put("players", jsonPlayers);
            jsonObject.put("games", jsonGames);

            //first provide Yucata player
            JSONObject jsonPlayer = new JSONObject();
            jsonPlayers.put(jsonPlayer);
            jsonPlayer.put("id", 0); //make ourselves the default player
            jsonPlayer.put("uuid", "Yucata");
            jsonPlayer.put("name", "Yucata");
            String metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", Integer.valueOf(1), null);
            jsonPlayer.put("metaData", metaData);

            jsonObject.put("locations", jsonLocations);
            jsonObject.put("plays", jsonPlays);

            //create a location ...!!!

            JSONObject jsonLocation = new JSONObject();
            jsonLocations.put(jsonLocation);
            // Every Yucata play references this single location, id 1 (see 411).
            jsonLocation.put("id", 1);
            jsonLocation.put("uuid", "Yucata"); // unique ID within the application
            jsonLocation.put("name", "Yucata");
            jsonLocation.put("modificationDate", nowString); //new Date ...

            HashSet<String> knownGames = new HashSet<>();
            HashMap<String, Integer> knownGameRef = new HashMap();
            HashSet<Integer> knownPlayers = new HashSet<>();

            //sort the play list 'plays' by play date
            Collections.sort(plays, Comparator.comparing(
                    (SettingsImportYucataBgaFragment.ImportedOnlinePlay importedPlay) -> importedPlay.playDateTime));

            for (SettingsImportYucataBgaFragment.ImportedOnlinePlay importedPlay : plays) {
                String playUUID = importedPlay.importerUniqueId;
                JSONObject jsonObj = importedPlay.detailJsonObject;

                // Any missing required key (Game, GameInfo, BaseData, IdName, GamePlayers, PID,
                // CustomGameName) throws. The method then returns null instead of a partial
                // object.
                JSONObject jsonGamePlay = jsonObj.getJSONObject("Game");
                JSONObject jsonGameInfo = jsonObj.getJSONObject("GameInfo");
                JSONObject jsonBaseData = jsonGameInfo.getJSONObject("BaseData");
                String gameName = jsonBaseData.getString("IdName");
                int startingPlayerPID = jsonGamePlay.optInt("StartPlayer"); //or 0 if not set
                JSONArray jsonGamePlayers = jsonObj.getJSONArray("GamePlayers");
                //extract board options into 'board', if present, as when present the custom name is formatted like this:
                //The first play of this free-for-all will be  Iron Steel (Board 5, Focus 9, Expedition required, Little time, Stripped board)
                //so extract data inbetween () into board, and then everything upto ( into the displayed game name

                JSONObject jsonPlay = new JSONObject();
                jsonPlays.put(jsonPlay);
                JSONArray jsonPlayerScores = new JSONArray();
                jsonPlay.put("playerScores", jsonPlayerScores);
                jsonPlay.put("locationRefId", 1);
                jsonPlay.put("importPlayId", playUUID);
                jsonPlay.put("rounds", 0);
                // HTML tags are stripped first. A custom name like "Iron Steel (Board 5, Focus 9)"
                // gives display name "Iron Steel" and board "Board 5／Focus 9", with each ", "
                // replaced by a fullwidth solidus. With no "(" or no ")", the display name falls
                // back to the Yucata IdName.
                String customGameName = jsonGameInfo.getString("CustomGameName").replaceAll("<[^>]+>", "");
                String displayName;
                int bracketIndex = customGameName.indexOf("(");
                if (bracketIndex != -1) {
                    displayName = customGameName.substring(0, bracketIndex).trim();
                    customGameName = customGameName.substring(bracketIndex + 1);

                    bracketIndex = customGameName.indexOf(")");
                    if (bracketIndex != -1) {
                        customGameName = customGameName.substring(0, bracketIndex).trim();
                        customGameName = customGameName.replaceAll(", ", "\uFF0F");

                        jsonPlay.put("board", customGameName);
                    } else {
                        displayName = gameName;
                    }
                } else {
                    displayName = gameName;
                }


                Integer gameRefIdRetrieve = null;
                if (!knownGames.contains(gameName)) {
                    //create Game Data ref
                    knownGames.add(gameName);
                    // Game ids are assigned in first-seen order as 1, 2, 3 and so on. knownGameRef
                    // keeps them so later plays of the same game reuse the id. Only the first
                    // play's display name is ever used for the game.
                    gameRefIdRetrieve = jsonGames.length() + 1;
                    knownGameRef.put(gameName, gameRefIdRetrieve);

                    //and create the game
                    String bggIdS = jsonBaseData.optString("BoardgamegeekId");
                    Integer bggId = null;
                    if (!bggIdS.isEmpty()) {
                        // A non-numeric BoardgamegeekId throws here, and the whole conversion then
                        // returns null.
                        bggId = Integer.parseInt(bggIdS);
                    }

                    JSONObject jsonGame = new JSONObject();
                    jsonGames.put(jsonGame);
                    jsonGame.put("id", gameRefIdRetrieve); // unique ID within the application
                    jsonGame.put("uuid", "YUC-" + gameName); //unique id for the game for this user and this app
                    String metaDataG = AppUtils.setValueForKeyInMetaData("sourceId", gameName, null);

                    jsonGame.put("metaData", metaDataG);
                    jsonGame.put("modificationDate", nowString);
                    jsonGame.put("name", displayName);

                    // A BGG id of 0 is treated the same as no id.
                    if (bggId != null && bggId != 0) {
                        jsonGame.put("bggId", bggId);
                    }
                } else {
                    gameRefIdRetrieve = knownGameRef.get(gameName); //already stored
                }
                jsonPlay.put("gameRefId", gameRefIdRetrieve);

                //players are also other players
                for (int k = 0; k < jsonGamePlayers.length(); k++) {
                    JSONObject jsonGamePlayer = jsonGamePlayers.getJSONObject(k);
                    JSONObject jsonPlayerData = jsonGamePlayer.getJSONObject("BaseData");
                    int PID = jsonPlayerData.getInt("PID");

                    if (!knownPlayers.contains(PID)) {
                        knownPlayers.add(PID);
                        //add as json object,


                        JSONObject jsonPlayerInner = new JSONObject();
                        jsonPlayers.put(jsonPlayerInner);
                        //anon has no 'login name'
                        Object nameObj = jsonPlayerData.opt("Login");
                        Object name = null;

                        // A missing or JSON-null Login marks the player anonymous and uses the
                        // localized label. That label also becomes their yucataUsername below.
                        if (nameObj == null || jsonPlayerData.isNull("Login")) {
                            name = context.getString(R.string.anonymous);
                            jsonPlayerInner.put("isAnonymous", true);
                        } else {
                            name = nameObj;
                        }
                        jsonPlayerInner.put("name", name);
                        jsonPlayerInner.put("id", PID); // unique ID within the application
                        // userId is unboxed for this compare, so a null userId makes the
                        // conversion fail and return null.
                        if (PID == userId) {
                            jsonPlayerInner.put("thisIsMe", true);
                        }
                        jsonPlayerInner.put("uuid", "YUC-" + PID); //unique id for the player for this user and this app
                        String metaDataP = AppUtils.setValueForKeyInMetaData("sourceId",
                                PID,
                                null);
                        metaDataP = AppUtils.setValueForKeyInMetaData("yucataUsername",
                                name,
                                metaDataP);

                        jsonPlayerInner.put("metaData", metaDataP);
                        jsonPlayerInner.put("modificationDate", nowString); //new Date ...
                    }


                    JSONObject jsonPlayerScore = new JSONObject();
                    jsonPlayerScores.put(jsonPlayerScore);

                    jsonPlayerScore.put("playerRefId", PID);

                    // Missing or non-positive positions write no rank. Only position 1 counts as a
                    // winner, so players tied at 1 are all winners.
                    int rank = jsonPlayerData.optInt("FinalPosition");
                    if (rank > 0) {
                        jsonPlayerScore.put("rank", jsonPlayerData.getInt("FinalPosition"));
                    }
                    jsonPlayerScore.put("winner", rank == 1);
                    Object elo0 = jsonPlayerData.opt("score");
                    String scoreResult = llResultReplacements.get(gameName);
                    //if expedition, use ResultLevel2
                    if (gameName.equals("PortRoyal") && customGameName.contains("Expedition required")) {
                        scoreResult = "ResultLevel2";
                    }


                    if (scoreResult == null)
                        scoreResult = "ResultLevel1"; //default ...
                    Integer scoreNumber = null;
                    // A missing or null result field gives an empty score string rather than
                    // failing.
                    if (jsonPlayerData.has(scoreResult) && !jsonPlayerData.isNull(scoreResult)) {
                        scoreNumber = jsonPlayerData.getInt(scoreResult);
                    }

                    String scoreStr = "";
                    if (scoreNumber == null) {
                        scoreStr = "";
                    } else {
                        scoreStr = jsonPlayerData.getInt(scoreResult) + "";
                    }
                    jsonPlayerScore.put("score", scoreStr);

                    // StartPlayer defaults to 0 when absent, and then matches only a player whose
                    // PID is 0.
                    if (startingPlayerPID == PID) {
                        jsonPlayerScore.put("startPlayer", true);
                    }

                    //check on known games, and if there, adjust score ...here
                    BigDecimal factor = scoreAdjusters.get(gameName);

                    // The adjusted score replaces the plain integer string written at 539. Games
                    // without a factor, or with no result, keep that string.
                    if (factor != null && scoreNumber != null) {
                        BigDecimal scoreValue = new BigDecimal(jsonPlayerData.getInt(scoreResult));
                        //divide by the factor:
                        scoreValue = scoreValue.divide(factor, 2, RoundingMode.HALF_UP);
                        jsonPlayerScore.put("score", scoreValue.toString());
                    }
                }

                //write date and UID
                String playDateTime = jsonDateTimeFormat.format(importedPlay.playDateTime);
                jsonPlay.put("playDate", playDateTime);
                // An existing uuid is reused so a re-imported play keeps its identity. Otherwise
                // every run generates a new random uuid.
                if (importedPlay.existingPlayUuid != null) {
                    jsonPlay.put("uuid", importedPlay.existingPlayUuid);
                } else {
                    jsonPlay.put("uuid", UUID.randomUUID().toString());
                }
                String metaDataP = AppUtils.setValueForKeyInMetaData("sourceId",
                        playUUID, null);
                metaDataP = AppUtils.setValueForKeyInMetaData("playUsedGameCopy",
                        2, metaDataP);

                metaDataP = AppUtils.setValueForKeyInMetaData("isOnlinePlay",
                        Integer.valueOf(1), metaDataP);
                jsonPlay.put("metaData", metaDataP);
            }
            return jsonObject;
        } catch (Exception exc) {
            Log.d("ImportExportHelper", "createBgsPlayFromYucataPlays: " + exc);
            exc.printStackTrace();
        }

        return null;
    }

    /**
     * Export data to json, global entry point.
     * Use callbacks to communicate back to the caller for feedback and
     * completion of the export
     *
     * @param context
     * @param plays
     * @param fileName
     * @param callback
     * @return
     */
    public File exportJsonToFile(final Context context, final ArrayList<Play> plays,
                                 final String fileName,
                                 final ExportCallback callback) {
        File dstFile = null;

        try {
            // The file is placed at the root of external storage under the given name.
            dstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);


            final File fDstFile = dstFile;

            // The returned File only means the stream opened and writeJson returned without
            // throwing. The outcome of the write arrives through the callback.
            final OutputStream out = new FileOutputStream(dstFile);
            writeJson(context, plays, out, new ExportCallback() {
                @Override
                public boolean progressUpdateCheckCancel(String messageToUser) {
                    return callback.progressUpdateCheckCancel(messageToUser);
                }

                @Override
                public void cancelled() {
                    // On cancel or failure the partial file is closed and deleted. Errors here are
                    // swallowed so the caller is always notified.
                    try {
                        out.close();
                        if (fDstFile.exists()) {
                            fDstFile.delete();
                        }
                    } catch (Exception exc) {
                    }

                    callback.cancelled();
                }

                @Override
                public void failed(String message) {
                    try {
                        out.close();
                        if (fDstFile.exists()) {
                            fDstFile.delete();
                        }
                    } catch (Exception exc) {
                    }

                    callback.failed(message);
                }

                @Override
                public void completed() {
                    Log.d(getClass().getName(), "Wrote to file: " + fDstFile.getAbsolutePath() + ", exists: " + fDstFile.exists());
                    callback.completed();
                }
            });

            Log.d(getClass().getName(), "Writing to file: " + fDstFile.getAbsolutePath() + ", exists: " + fDstFile.exists());


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or starting the write yields null.
            dstFile = null;
        }

        return dstFile;
    }

    /**
     * Export data to json, global entry point.
     * Use callbacks to communicate back to the caller for feedback and
     * completion of the export
     *
     * @param context
     * @param plays
     * @param uriDst
     * @param callback
     */

    public boolean exportJsonToFile(final Context context,
                                    final ArrayList<Play> plays,
                                    final Uri uriDst,
                                    final ExportCallback callback) {
        try {
            final OutputStream out = context.getContentResolver().openOutputStream(uriDst);
            writeJson(context, plays, out, new ExportCallback() {
                @Override
                public boolean progressUpdateCheckCancel(String messageToUser) {
                    return callback.progressUpdateCheckCancel(messageToUser);
                }

                @Override
                public void cancelled() {
                    if (out != null) {
                        try {
                            out.close();
                            // After closing the partial stream, the destination is opened and
                            // closed once more. Exceptions from either step are ignored so the
                            // caller's callback still runs.
                            context.getContentResolver().openOutputStream(uriDst).close();
                        } catch (Exception exc) {
                        }


                    }
                    callback.cancelled();
                }

                @Override
                public void failed(String message) {
                    if (out != null) {
                        try {
                            out.close();
                            context.getContentResolver().openOutputStream(uriDst).close();
                        } catch (Exception exc) {
                        }
                    }
                    callback.failed(message);
                }

                @Override
                public void completed() {
                    Log.d(getClass().getName(), "wrote to: " + uriDst);
                    // out may be null, since it is checked in every callback before closing.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception exc) {
                        }
                    }
                    callback.completed();
                }
            });

            Log.d(getClass().getName(), "Writing to: " + uriDst);

            // true only means writeJson returned without throwing; completion is reported through
            // the callback.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Import data from json, global entry point.
     * Use callbacks to communicate back to the caller for feedback and
     * completion of the import
     *
     * @param context
     * @param importFile
     * @param callback
     * @return
     */
    public boolean importJsonFromFile(final Context context,
                                      final Uri importFile,
                                      final String importString,
                                      boolean doCommit, boolean prepareMatch,
                                      final ImportCallback callback) {

        // Either a file or a string is required. With neither, false is returned and no callback
        // fires.
        if (importFile == null && importString == null)
            return false;


        try {
            // A URI with no path is rejected before reading starts.
            if (importFile != null && importFile.getPath() == null)
                return false;

            // This is used only as a label in the log lines; "String" marks a string import.
            final String jsonUriFinal = importFile != null ? importFile.toString() : "String";

            // Every callback is forwarded unchanged; completion is also logged.
            readJson(context, importFile, importString, doCommit, prepareMatch, new ImportCallback() {
                @Override
                public boolean progressUpdateCheckCancel(String messageToUser) {
                    return callback.progressUpdateCheckCancel(messageToUser);
                }

                @Override
                public void cancelled() {
                    callback.cancelled();
                }

                @Override
                public void failed(String message) {
                    callback.failed(message);
                }

                @Override
                public void reportUpdateCounts(int[][] updatesAndAdditions) {
                    callback.reportUpdateCounts(updatesAndAdditions);
                }

                @Override
                public void matchPrepared(Player de, HashMap<Long, Game> bgsGameVmId, HashMap<Long, Player> bgsPlayerVmId, HashMap<Long, Location> bgsLocation, ArrayList<Play> islandPlays) {
                    callback.matchPrepared(de, bgsGameVmId, bgsPlayerVmId, bgsLocation, islandPlays);
                }

                @Override
                public void completed(int[][] updatesAndAdditions) {
                    Log.d(getClass().getName(), "read from: " + jsonUriFinal);
                    callback.completed(updatesAndAdditions);
                }
            });

            Log.d(getClass().getName(), "Reading from: " + jsonUriFinal);
        } catch (Exception e) {
            e.printStackTrace();
            // false means readJson threw; true only means it returned.
            return false;
        }

        return true;
    }

}
