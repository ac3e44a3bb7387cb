package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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

import javax.annotation.Nullable;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.realm.PlayRealm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportExportHelper
{
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The time zone is the device
     * default. SimpleDateFormat is not thread-safe, so one helper instance should not be shared
     * across threads.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Copies the selected ScorePal .realm file into app storage, reads its plays
     * and returns them as BGS import JSON, or null after showing an alert.
     */
    @Nullable
    public String convertRealmFile(Activity activity, Uri uri)
    {
        // Read failures during the copy are only logged. The realmFile check below decides whether
        // the import goes on.
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File realmFile = null;
            try {
                Log.d("SettingsExport", "Copying .realm file");
                ContentResolver contentResolver = activity.getContentResolver();
                AppUtils.getContentName(contentResolver, uri);
                inputStream = contentResolver.openInputStream(uri);

                // The name is fixed, so each call overwrites the previous copy in the app files
                // directory.
                realmFile = new File(activity.getFilesDir(), "scorepal.realm");
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(realmFile)));

                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at end of stream. It only returns 0 for an empty buffer, so this
                // loop ends on end of stream.
                while ((read = inputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, read);
            } catch (Exception e) {
                Log.d("ImportExportHelper", "ContentResolver exception: " + e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {inputStream.close();} catch (Exception e) {}
                }
                if (outputStream != null) {
                    try {outputStream.close();} catch (Exception e) {}
                }
            }
            Log.d("ImportExportHelper", "Done copying .realm file");

            if (realmFile != null && realmFile.exists()) {
                try {
                    Realm.init(activity);
                    // Opened read-only, so the copied file is never migrated or written. UI-thread
                    // queries are allowed so findAll works when the caller is on the main thread.
                    RealmConfiguration configuration = new RealmConfiguration.Builder()
                            .assetFile(realmFile.getAbsolutePath())
                            .name(realmFile.getName())
                            .schemaVersion(22L)
                            .readOnly()
                            .allowQueriesOnUiThread(true)
                            .build();
                    // This replaces the process-wide default Realm configuration, not just the one
                    // used here.
                    Realm.setDefaultConfiguration(configuration);
                    Realm realm = Realm.getInstance(configuration);
                    RealmResults<PlayRealm> playRealms = realm.where(PlayRealm.class).findAll();
                    JSONObject bgs_json = new ImportExportHelper().createBgsPlayFromScorePalPlays(activity, playRealms);
                    // The Realm is closed before the file it reads is deleted.
                    realm.close();
                    realmFile.delete();

                    // The converter signals failure with null rather than an exception.
                    if (bgs_json == null) {
                        AppUtils.displayAlert(activity, "ScorePal import", "An error occurred", activity.getString(R.string.alert_cancel_button), null);
                        return null;
                    }
                    return bgs_json.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.displayAlert(activity, "ScorePal import", "An error occurred during import: " + e.getLocalizedMessage(), activity.getString(R.string.alert_OK), null);
                    return null;
                }
            }

            AppUtils.displayAlert(activity, "ScorePal import", "Could not read selected file.", activity.getString(R.string.alert_OK), null);
            return null;
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }


    /**
     * Builds BGS import JSON from online plays. The import tool is player 0 (meRefId) and its
     * location is id 1. Any exception ends the call, and it then returns null.
     */
    public JSONObject createBgsPlayFromBgaPlays(Context context, List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> importedOnlinePlays, HashMap<Integer, HashMap<String, Object>> gameInfoMapping, Integer myPlayerId) {
        Exception exception;
        try {
            // One timestamp is shared by every modificationDate written in this call.
            String currentSqlDate = jsonDateTimeFormat.format(new Date());

            JSONObject bgs_json = new JSONObject();

            JSONObject userInfo = new JSONObject();
            bgs_json.put("userInfo", userInfo);
            userInfo.put("meRefId", 0);

            JSONArray players = new JSONArray();
            JSONArray game_plays = new JSONArray();
            JSONArray games = new JSONArray();
            JSONArray locations = new JSONArray();

            bgs_json.put("players", players);
            bgs_json.put("games", games);


            //Set interactive tool info
            JSONObject autoImportPlayer = new JSONObject();
            players.put(autoImportPlayer);
            autoImportPlayer.put("id", 0);
            autoImportPlayer.put("uuid", "BoardGameArena");
            autoImportPlayer.put("name", "Board Game Arena");

            String metaDataAppPlayer = AppUtils.setValueForKeyInMetaData("isAppPlayer", 1, null);
            autoImportPlayer.put("metaData", metaDataAppPlayer);

            bgs_json.put("locations", locations);
            bgs_json.put("plays", game_plays);


            //Set interactive tool location info
            JSONObject autoImportLocation = new JSONObject();
            locations.put(autoImportLocation);
            // Id 1 is the location every play references below.
            autoImportLocation.put("id", 1);
            autoImportLocation.put("uuid", "BoardGameArena");
            autoImportLocation.put("name", "Board Game Arena");
            autoImportLocation.put("modificationDate", currentSqlDate);


            // Keep track of game and players to add to JSON
            HashSet<Integer> distinctGames = new HashSet<>();
            HashSet<Integer> distinctPlayers = new HashSet<>();

            //Iterate over importedOnlinePlays
            Collections.sort(importedOnlinePlays, Comparator.comparing(playImport -> playImport.playDateTime));

            for (SettingsImportYucataBgaFragment.ImportedOnlinePlay onlinePlay : importedOnlinePlays) {

                String playId = onlinePlay.importerUniqueId;
                JSONObject curPlay = onlinePlay.jsonObject;
                // The four lists are matched by position. For example, players "12,34" with scores
                // "10,7" gives player 12 score 10. Names, ranks and scores need at least as many
                // entries as players, or the index error makes the method return null. An empty
                // string splits to a single "".
                String[] playerNames = curPlay.getString("player_names").split(",");
                String[] playerIds = curPlay.getString("players").split(",");
                String[] playerRanks = curPlay.getString("ranks").split(",");
                String[] playerScores = curPlay.getString("scores").split(",");

                JSONObject bgs_play = new JSONObject();
                game_plays.put(bgs_play);

                //Add player scores for this play
                final JSONArray bgs_playerScores = new JSONArray();
                bgs_play.put("playerScores", bgs_playerScores);

                // Keep track of ranks to get winner(s) in case no winner info is given
                HashSet<Integer> ranksUsed = new HashSet<>();
                List<JSONObject> winners = new ArrayList<>();


                // This stays true only if every added player's score is exactly "0". If no player
                // is added, it stays true, but there are no winners to unmark.
                boolean isZeroZero = true;

                //Place every player score in this array
                for (int i = 0; i < playerIds.length; i++) {
                    Integer curPlayerId = null;
                    // An id that does not parse, such as "" from an empty list, skips that slot
                    // entirely. No player and no score are added for it.
                    try {curPlayerId = Integer.parseInt(playerIds[i]);} catch (Exception e) {}
                    if(curPlayerId != null) {
                        String curPlayerName = playerNames[i];

                        // Players are deduplicated across all plays by BGA id, so each appears
                        // once in "players".
                        if (!distinctPlayers.contains(curPlayerId)) {
                            distinctPlayers.add(curPlayerId);

                            JSONObject bgs_player = new JSONObject();
                            players.put(bgs_player);

                            String finalPlayerName = curPlayerName.length() == 0 ? context.getString(R.string.anonymous) : curPlayerName;
                            bgs_player.put("name", finalPlayerName);
                            bgs_player.put("id", curPlayerId);
                            if (curPlayerId.equals(myPlayerId))
                                bgs_player.put("thisIsMe", true);
                            bgs_player.put("uuid", "BGA-" + curPlayerId);

                            String metaData = AppUtils.setValueForKeyInMetaData("bgaUsername", curPlayerName, AppUtils.setValueForKeyInMetaData("sourceId", curPlayerId, null));
                            bgs_player.put("metaData", metaData);

                            bgs_player.put("modificationDate", currentSqlDate);
                        }
                        JSONObject bgs_playerScore = new JSONObject();
                        bgs_playerScores.put(bgs_playerScore);
                        bgs_playerScore.put("playerRefId", curPlayerId);

                        Integer curPlayerRank = null;
                        try {curPlayerRank = Integer.parseInt(playerRanks[i]);} catch (Exception e) {}
                        // A rank of 0 or one that does not parse counts as no rank. The score is
                        // kept but no winner flag is set.
                        if (curPlayerRank != null && curPlayerRank > 0) {
                            ranksUsed.add(curPlayerRank);
                            bgs_playerScore.put("rank", curPlayerRank);

                            // In a solo play, a score starting with "-" is never a win. The score
                            // "-1" is left out, while other negative scores are kept.
                            if(playerIds.length == 1 && playerScores[i].startsWith("-")) {
                                bgs_playerScore.put("winner", false);
                                if(!playerScores[i].equals("-1"))
                                    bgs_playerScore.put("score", playerScores[i]);
                            } else {
                                bgs_playerScore.put("winner", curPlayerRank == 1);
                                if(curPlayerRank == 1)
                                    winners.add(bgs_playerScore);
                                bgs_playerScore.put("score", playerScores[i]);
                            }
                        } else {
                            bgs_playerScore.put("score", playerScores[i]);
                        }

                        if(!playerScores[i].equals("0"))
                            isZeroZero = false;
                    }
                }

                // All scores are zero and fewer than two distinct ranks were given:
                // the result carries no real outcome, so unmark the rank 1 winners
                if (isZeroZero && ranksUsed.size() < 2) {
                    for (JSONObject winner : winners)
                        winner.put("winner", false);
                }


                int curGameId = curPlay.getInt("game_id");
                if (!distinctGames.contains(curGameId)) {
                    distinctGames.add(curGameId);

                    // Every game_id must have an entry in gameInfoMapping. A missing entry throws,
                    // and the method returns null.
                    HashMap<String, Object> curGameInfo = gameInfoMapping.get(curGameId);
                    Integer bggId = (Integer) curGameInfo.get("bggId");
                    String curGameName = (String) curGameInfo.get("name");
                    // The name falls back first to the mapping, then to the play's own game name,
                    // then to the localized no-name text.
                    if(curGameName == null || curGameName.length() == 0)
                        curGameName = onlinePlay.gameName;
                    if(curGameName == null || curGameName.length() == 0)
                        curGameName = context.getString(R.string.no_name);


                    JSONObject bgs_game = new JSONObject();
                    games.put(bgs_game);

                    bgs_game.put("id", curGameId);
                    bgs_game.put("uuid", "BGA-" + curGameId);

                    String metaData = AppUtils.setValueForKeyInMetaData("sourceId", curGameId, null);
                    bgs_game.put("metaData", metaData);
                    bgs_game.put("modificationDate", currentSqlDate);
                    bgs_game.put("name", curGameName);
                    // A bggId of 0 is treated the same as no bggId.
                    if(bggId != null && bggId != 0)
                        bgs_game.put("bggId", bggId);
                }

                bgs_play.put("gameRefId", curGameId);
                bgs_play.put("locationRefId", 1); // reference the BGA location

                bgs_play.put("importPlayId", playId);
                bgs_play.put("rounds", 0);
                bgs_play.put("playDate", jsonDateTimeFormat.format(onlinePlay.playDateTime));
                if(onlinePlay.durationMin != null)
                    bgs_play.put("durationMin", onlinePlay.durationMin);

                // An existing play's uuid is reused. New plays each get a fresh random uuid.
                if(onlinePlay.existingPlayUuid != null)
                    bgs_play.put("uuid", onlinePlay.existingPlayUuid);
                else
                    bgs_play.put("uuid", UUID.randomUUID().toString());

                String metaDataPlay = AppUtils.setValueForKeyInMetaData("sourceId", playId, null);
                metaDataPlay = AppUtils.setValueForKeyInMetaData("playUsedGameCopy", 2, metaDataPlay);
                metaDataPlay = AppUtils.setValueForKeyInMetaData("isOnlinePlay", 1, metaDataPlay);
                bgs_play.put("metaData", metaDataPlay);
            }

            return bgs_json;
        } catch (Exception e) {
            exception = e;
        }
        Log.d("ImportExportHelper", "createBgsPlayFromBgaPlays: " + exception);
        exception.printStackTrace();
        return null;
    }


    /**
     * Converts create-play payload JSON into the JSON format of a BGS import.
     */
    public JSONObject createBgsPlayFromCreatePlayJson(Context context, JSONObject createPlayJson) throws JSONException {
        String currentTimeStamp = jsonDateTimeFormat.format(new Date());

        String sourceName = createPlayJson.getString("sourceName");

        JSONObject bgs_json = new JSONObject();

        JSONObject userInfo = new JSONObject();
        bgs_json.put("userInfo", userInfo);
        userInfo.put("meRefId", 0);

        JSONArray players = new JSONArray();
        bgs_json.put("players", players);

        //Set import app info
        JSONObject importAppPlayer = new JSONObject();
        players.put(importAppPlayer);
        // Id 0 is reserved for the importing app, which matches meRefId above. Real players are
        // numbered from 1.
        importAppPlayer.put("id", 0);

        importAppPlayer.put("uuid", sourceName);
        importAppPlayer.put("name", sourceName);

        String metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", 1, null);
        // This flag goes on userInfo, not on the app player's metadata.
        if(createPlayJson.has("autoImportableFrom")){
            int autoImportableFrom = createPlayJson.getInt("autoImportableFrom");
            userInfo.put("autoImportableFrom", autoImportableFrom);
        }

        if(createPlayJson.has("sourceAppId")) {
            int sourceAppId = createPlayJson.getInt("sourceAppId");
            // When an app id is given, it replaces the sourceName uuid set above.
            importAppPlayer.put("uuid", "AppImport-" + sourceAppId);
            metaData = AppUtils.setValueForKeyInMetaData("appId", sourceAppId, metaData);
        }
        if(createPlayJson.has("sourcePlatform")) {
            String sourcePlatform = createPlayJson.getString("sourcePlatform");
            metaData = AppUtils.setValueForKeyInMetaData("appPlatform", sourcePlatform, metaData);
        }
        if(createPlayJson.has("sourceIconUrl")){
            String sourceIconUrl = createPlayJson.getString("sourceIconUrl");
            metaData = AppUtils.setValueForKeyInMetaData("appIconUrl", sourceIconUrl, metaData);
        }

        importAppPlayer.put("metaData", metaData);


        // Add Players JSONArrays

        JSONArray createPlayJsonPlayers = createPlayJson.getJSONArray("players");

        JSONArray playerScores = new JSONArray();

        boolean playUsesTeams = false;
        List<String> createPlayTeams = new ArrayList<>();
        // The index starts at 1 so player ids and playerRefIds skip the app player's 0.
        for (int i = 1; i <= createPlayJsonPlayers.length(); i++) {
            JSONObject player = createPlayJsonPlayers.getJSONObject(i - 1);
            JSONObject bgsPlayer = new JSONObject();

            players.put(bgsPlayer);

            bgsPlayer.put("name", player.get("name"));
            bgsPlayer.put("id", i);
            // Concatenating with "" turns a numeric source id into a string uuid.
            bgsPlayer.put("uuid", player.get("sourcePlayerId") + "");

            String metaDataPlayer = "{\"sourceId\":\"" + player.get("sourcePlayerId") + "\"}";
            bgsPlayer.put("metaData", metaDataPlayer);

            bgsPlayer.put("modificationDate", currentTimeStamp);

            //Add player score to separate array
            final JSONObject bgs_playerScore = new JSONObject();
            playerScores.put(bgs_playerScore);

            bgs_playerScore.put("playerRefId", i);
            bgs_playerScore.put("rank", player.opt("rank"));
            Object teamName = player.opt("team");
            if(teamName != null) {
                String teamNameS = teamName + "";
                // Teams are numbered in order of first appearance. For example, "Red","Blue","Red"
                // gives team "0","1","0". The team name goes in role, and the player's own role
                // goes in teamRole.
                int teamI = createPlayTeams.indexOf(teamNameS);
                if(teamI == -1) {
                    createPlayTeams.add(teamNameS);
                    teamI = createPlayTeams.size() - 1;
                }
                bgs_playerScore.put("team", teamI + "");
                bgs_playerScore.put("role", teamNameS);
                bgs_playerScore.put("teamRole", player.opt("role"));
                playUsesTeams = true;
            } else {
                bgs_playerScore.put("role", player.opt("role"));
            }
            String scoreUuid = player.optString("scoreUuid");
            // optString returns "" for a missing key, so metadata is only added when a uuid is
            // present.
            if(scoreUuid.length() > 0) {
                bgs_playerScore.put("metaData", AppUtils.setValueForKeyInMetaData("scoreUuid", scoreUuid, null));
            }

            // winner and startPlayer are required on every player.
            bgs_playerScore.put("winner", player.getBoolean("winner"));
            Object score = player.opt("score");
            // A missing score is stored as an empty string, not omitted.
            bgs_playerScore.put("score", (score == null ? "" : (score + "")));
            bgs_playerScore.put("startPlayer", player.getBoolean("startPlayer"));
        }


        // Add Game JSONObject

        JSONObject createPlayJsonGame = createPlayJson.getJSONObject("game");
        JSONArray games = new JSONArray();
        bgs_json.put("games", games);

        JSONObject bgsGame = new JSONObject();
        games.put(bgsGame);

        bgsGame.put("id", 1);
        bgsGame.put("uuid", createPlayJsonGame.get("sourceGameId") + "");
        String metaDataGame = "{\"sourceId\":\"" + createPlayJsonGame.get("sourceGameId") + "\"}";
        bgsGame.put("metaData", metaDataGame);

        bgsGame.put("modificationDate", currentTimeStamp);
        bgsGame.put("name", createPlayJsonGame.get("name"));
        // highestWins and noPoints are required. cooperative defaults to false when absent.
        bgsGame.put("highestWins", createPlayJsonGame.getBoolean("highestWins"));
        bgsGame.put("noPoints", createPlayJsonGame.getBoolean("noPoints"));
        bgsGame.put("cooperative", createPlayJsonGame.optBoolean("cooperative"));
        bgsGame.put("bggId", createPlayJsonGame.opt("bggId"));


        // Add Location JSONObject

        JSONArray locations = new JSONArray();
        bgs_json.put("locations", locations);

        JSONObject bgsLocation = new JSONObject();
        locations.put(bgsLocation);

        bgsLocation.put("id", 1);
        String createPlayJsonLocation = createPlayJson.optString("location");
        // Without a location, a random uuid is used, so location-less imports never share a uuid.
        // The name falls back to the localized no-location text.
        bgsLocation.put("uuid", createPlayJsonLocation.isEmpty() ? UUID.randomUUID().toString() : createPlayJsonLocation);
        bgsLocation.put("name", createPlayJsonLocation.isEmpty() ? context.getString(R.string.no_location) : createPlayJsonLocation);
        bgsLocation.put("modificationDate", currentTimeStamp);


        //Add CreatePlay JSONArray to bgs play
        JSONArray playArray = new JSONArray();
        bgs_json.put("plays", playArray);

        JSONObject play = new JSONObject();
        play.put("playerScores", playerScores);
        playArray.put(play);

        play.put("board", createPlayJson.opt("board"));
        play.put("playDate", createPlayJson.get("playDate"));
        play.put("comments", createPlayJson.opt("comments"));
        play.put("durationMin", createPlayJson.opt("durationMin"));
        if(playUsesTeams)
            play.put("usesTeams", true);

        // sourcePlayId is required and becomes both the play uuid and its sourceId metadata.
        play.put("uuid", createPlayJson.get("sourcePlayId") + "");
        play.put("metaData", "{\"sourceId\":\"" + createPlayJson.get("sourcePlayId") + "\"}");
        play.put("scoresheet", createPlayJson.opt("scoresheet"));
        play.put("scoringSetting", createPlayJson.opt("scoringSetting"));
        play.put("gameRefId", 1);

        play.put("locationRefId", 1); // reference the location added above

        return bgs_json;
    }
}
