/*
 * Converts the app's records to and from one JSON layout. writeJson streams tags, groups, players,
 * locations, games, plays, challenges, deleted objects and user info to an output stream on a
 * background task. readJson reads that layout back on another background task and merges each
 * record with the database by uuid and modification date. The readers share maps keyed by the ids
 * written in the file, so tag, game, player and location references in later sections resolve to
 * the stored or the newly created objects. Three converters build the same layout as org.json
 * objects from other sources so it can go through the same import. One SimpleDateFormat formats
 * and parses the dates, so one helper instance should not run an import and an export at the same
 * time.
 */
package nl.pelnotia.boardgamestats.database;

import android.util.JsonWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Map;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import android.app.Activity;
import android.util.Log;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import javax.annotation.Nullable;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment;
import nl.pelnotia.boardgamestats.main.realm.PlayRealm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Environment;
import java.math.BigDecimal;
import java.math.RoundingMode;
import nl.pelnotia.boardgamestats.main.realm.GameRealm;
import nl.pelnotia.boardgamestats.main.realm.GameRoundsRealm;
import nl.pelnotia.boardgamestats.main.realm.LocationRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayParticipantsRealm;
import nl.pelnotia.boardgamestats.main.realm.PlayerRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreCellRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreRowRealm;
import nl.pelnotia.boardgamestats.main.realm.ScoreTableRealm;

/**
 * The only state is the date format, so a fresh instance can be made for each task, as
 * convertRealmFile does for its conversion.
 */
public class ImportExportHelper {
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The time zone is the device
     * default. SimpleDateFormat is not thread-safe, so one helper instance should not be shared
     * across threads.
     *
     * SimpleDateFormat keeps internal state while formatting, so one helper instance must not
     * format from several threads at once. Locale.US keeps the digits ASCII.
     *
     * Locale.US keeps the digits and separators ASCII whatever the device language is. No time
     * zone is set, so the default zone is used and the text carries no offset. A value comes out
     * as 19 characters, four-digit year first, on a 24-hour clock. SimpleDateFormat keeps state
     * while it formats, so one helper instance must not format from two threads at once.
     */
    private DateFormat jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final String JSON_ABOUT = "about";
    /**
     * This text is what writeJson puts under the about key as the first entry of a share export,
     * so a person who opens the file as plain text sees how to open it; readJson skips the key.
     */
    private final String JSON_ABOUT_STRING = "This is a Play file that can be read by Board Game Stats. If you see this text, try to use a share, export or open-in function to open it with Board Game Stats.";

    private final String JSON_UUID = "uuid";
    private final String JSON_ID = "id";
    private final String JSON_MODIFICATION_DATE = "modificationDate";
    private final String JSON_NAME = "name";
    private final String JSON_META_DATA = "metaData";

    private final String JSON_USER_INFO = "userInfo";
    private final String JSON_USER_ME_REF = "meRefId";
    private final String JSON_USER_CLOUD_EMAIL = "cloudEmail";
    private final String JSON_USER_BGG_USERNAME = "bggUsername";

    private final String JSON_EXPORT_DATE = "exportDate";
    private final String JSON_APP_VERSION = "appVersion";
    private final String JSON_SYSTEM = "systemVersion";
    private final String JSON_DEVICE = "device";

    private final String JSON_PLAYERS = "players";
    private final String JSON_PLAYER_IS_ANONYMOUS = "isAnonymous";
    /**
     * Same key text as JSON_USER_BGG_USERNAME; the reader tells the two apart only by the
     * enclosing object, a player entry or the userInfo object.
     */
    private final String JSON_PLAYER_BGG_USERNAME = "bggUsername";
    private final String JSON_PLAYER_THIS_IS_ME = "thisIsMe";

    private final String JSON_LOCATIONS = "locations";
    private final String JSON_LOCATION_NAME = "location";

    private final String JSON_GAMES = "games";
    private final String JSON_GAME_COOPERATIVE = "cooperative";
    private final String JSON_GAME_HIGHEST_WINS = "highestWins";
    private final String JSON_GAME_NO_POINTS = "noPoints";
    private final String JSON_GAME_USES_TEAMS = "usesTeams";
    private final String JSON_GAME_URL_THUMB = "urlThumb";
    private final String JSON_GAME_URL_IMAGE = "urlImage";
    private final String JSON_GAME_BGG_NAME = "bggName";
    private final String JSON_GAME_BGG_YEAR = "bggYear";
    private final String JSON_GAME_BGG_ID = "bggId";
    private final String JSON_GAME_DESIGNERS = "designers";
    private final String JSON_GAME_IS_BASE_GAME = "isBaseGame";
    private final String JSON_GAME_IS_EXPANSION = "isExpansion";
    private final String JSON_GAME_RATING = "rating";
    private final String JSON_GAME_MIN_PLAYER_COUNT = "minPlayerCount";
    private final String JSON_GAME_MAX_PLAYER_COUNT = "maxPlayerCount";
    private final String JSON_GAME_MIN_PLAY_TIME = "minPlayTime";
    private final String JSON_GAME_MAX_PLAY_TIME = "maxPlayTime";
    private final String JSON_GAME_MIN_AGE = "minAge";
    private final String JSON_GAME_PREFERRED_IMAGE = "preferredImage";
    private final String JSON_GAME_PREVIOUSLY_PLAYED_AMOUNT = "previouslyPlayedAmount";

    private final String JSON_GAME_COPIES = "copies";
    private final String JSON_GAME_COPY_BGG_COLL_ID = "bggCollId";
    private final String JSON_GAME_COPY_STATUS_OWNED = "statusOwned";
    private final String JSON_GAME_COPY_STATUS_WISHLIST = "statusWishlist";
    private final String JSON_GAME_COPY_STATUS_WANT_TO_PLAY = "statusWantToPlay";
    private final String JSON_GAME_COPY_STATUS_WANT_IN_TRADE = "statusWantInTrade";
    private final String JSON_GAME_COPY_STATUS_FOR_TRADE = "statusForTrade";
    private final String JSON_GAME_COPY_STATUS_PREV_OWNED = "statusPrevOwned";
    private final String JSON_GAME_COPY_STATUS_PREORDERED = "statusPreordered";
    private final String JSON_GAME_COPY_STATUS_WANT_TO_BUY = "statusWantToBuy";
    private final String JSON_GAME_COPY_WISHSLIST_STATUS = "wishlistStatus";
    private final String JSON_GAME_COPY_VERSION_NAME = "versionName";
    private final String JSON_GAME_COPY_BGG_VERSION_ID = "bggVersionId";
    private final String JSON_GAME_COPY_BGG_USER_NAME = "bggUserName";
    private final String JSON_GAME_COPY_GAME_NAME = "gameName";
    private final String JSON_GAME_COPY_YEAR = "year";
    /**
     * Copy entries reuse the urlImage and urlThumb keys of game entries; they are read inside
     * their own objects by readCopies, so the shared text does not clash.
     */
    private final String JSON_GAME_COPY_URL_IMAGE = "urlImage";
    private final String JSON_GAME_COPY_URL_THUMB = "urlThumb";

    private final String JSON_PLAYS = "plays";
    private final String JSON_PLAY_ENTRY_DATE = "entryDate";
    private final String JSON_PLAY_PLAY_DATE = "playDate";
    /**
     * Plays reuse the usesTeams key that games carry, and readPlays and readGames each read it
     * inside their own object.
     */
    private final String JSON_PLAY_USES_TEAM = "usesTeams";
    private final String JSON_PLAY_DURATION = "durationMin";
    private final String JSON_PLAY_IGNORED = "ignored";
    private final String JSON_PLAY_MANUAL_WINNER = "manualWinner";
    private final String JSON_PLAY_ROUNDS = "rounds";
    private final String JSON_PLAY_BOARD = "board";
    private final String JSON_PLAY_COMMENTS = "comments";
    /**
     * The rating key is shared by games and plays; both readers read it with nextInt.
     */
    private final String JSON_PLAY_RATING = "rating";
    private final String JSON_PLAY_NEMESTATS_ID = "nemestatsId";
    private final String JSON_PLAY_SCORING_SETTING = "scoringSetting";
    private final String JSON_PLAY_BGG_ID = "bggId";
    private final String JSON_PLAY_IMAGES = "playImages";
    private final String JSON_BGG_LAST_SYNC = "bggLastSync";

    private final String JSON_LOCATION_REF_ID = "locationRefId";
    private final String JSON_PLAYER_REF = "playerRefId";
    private final String JSON_GAME_REF_ID = "gameRefId";

    private final String JSON_PLAY_SCORES = "playerScores";
    private final String JSON_PLAY_EXPANSION_PLAYS = "expansionPlays";

    private final String JSON_SCORE_SCORE = "score";
    private final String JSON_SCORE_WIN = "winner";
    private final String JSON_SCORE_NEW_PLAYER = "newPlayer";
    private final String JSON_SCORE_START_PLAYER = "startPlayer";
    private final String JSON_SCORE_ROLE = "role";
    private final String JSON_SCORE_RANK = "rank";
    private final String JSON_SCORE_TEAM = "team";
    private final String JSON_SCORE_TEAM_ROLE = "teamRole";
    private final String JSON_SCORE_ANONYMOUS_NAME = "anonymousName";
    private final String JSON_SCORE_SEAT_ORDER = "seatOrder";
    private final String JSON_SCORE_START_POSITION = "startPosition";
    private final String JSON_SCORE_UUID = "scoreUuid";

    private final String JSON_PLAY_IMPORT_PLAY_ID = "importPlayId";
    private final String JSON_PLAY_SCORESHEET = "scoresheet";

    private final String JSON_LAST_BGG_CHANGE = "lastBggChange";

    private final String JSON_CHALLENGES = "challenges";
    private final String JSON_CHALLENGE_AUTO_FILL = "autoFill";
    private final String JSON_CHALLENGE_END_DATE = "endDate";
    private final String JSON_CHALLENGE_START_DATE = "startDate";
    private final String JSON_CHALLENGE_HARDCORE = "hardCore";
    private final String JSON_CHALLENGE_TYPE = "type";
    private final String JSON_CHALLENGE_VALUE_1 = "value1";
    private final String JSON_CHALLENGE_VALUE_2 = "value2";
    private final String JSON_CHALLENGE_COMPLETED = "completed";
    private final String JSON_CHALLENGE_EXCLUDED_PLAY_UUIDS = "excludedPlayUuids";
    private final String JSON_CHALLENGE_PLAYER_UUIDS = "playerUuids";
    /**
     * Inside a challenge object, games holds challenge-game entries with dontInclude and
     * gameRefId, not game records as at the top level.
     */
    private final String JSON_CHALLENGE_GAMES = "games";
    private final String JSON_CHALLENGE_GAME_DONT_INCLUDE = "dontInclude";


    private final String JSON_DELETED_OBJECTS = "deletedObjects";
    private final String JSON_OBJECT_TYPE = "objectType";

    private final String JSON_EXTERNAL_ID = "externalId";

    private final String JSON_LAST_CLOUD_SYNC = "lastCloudSync";

    private final String JSON_DELETION_SOURCE = "deletionSource";

    private final String JSON_PLAY_SOURCE_NAME = "sourceName";
    private final String JSON_PLAYER_SOURCE_PLAYER_ID = "sourcePlayerId";
    private final String JSON_PLAY_GAME = "game";
    private final String JSON_GAME_SOURCE_GAME_ID = "sourceGameId";
    private final String JSON_PLAY_SOURCE_PLAY_ID = "sourcePlayId";
    private final String JSON_PLAY_AUTO_IMPORTABLE_FROM = "autoImportableFrom";
    private final String JSON_PLAY_SOURCE_PLATFORM = "sourcePlatform";
    private final String JSON_PLAY_SOURCE_ICON_URL = "sourceIconUrl";
    private final String JSON_PLAY_SOURCE_APP_ID = "sourceAppId";

    private final String JSON_TAGS = "tags";
    private final String JSON_GROUPS = "groups";
    /**
     * The type key is shared by tags, groups and challenges; tags and groups read it as a string,
     * challenges read it as an int.
     */
    private final String JSON_TYPE = "type";
    private final String JSON_TAG_GROUP = "group";
    private final String JSON_IS_INTERNAL = "isInternal";
    private final String JSON_IS_DEFAULT = "isDefault";
    private final String JSON_IS_HIDDEN = "isHidden";
    private final String JSON_TAG_REF = "tagRefId";
    private final String JSON_TAG_BGG_PIN_ID = "bggPinId";

    /**
     * OPT (true) makes putNameValue leave a null value out entirely; REQ (false) makes it write
     * the key with a JSON null, so the key is present on every record.
     */
    private final boolean OPT = true;
    private final boolean REQ = !OPT;

    /**
     * Writes nothing, not even the key, when the list is empty. On import a missing tags key
     * leaves tagLinks null and the stored tags untouched, while an empty array would clear them.
     * Each entry carries the tag's database id, which matches the id written for that tag in the
     * top-level tags array and so resolves through readTagLinks' map.
     */
    private void addTagLinks(JsonWriter writer, List<TagLink> tagLinks) throws IOException {
        if (tagLinks.size() > 0) {
            writer.name(JSON_TAGS);
            writer.beginArray();
            for (TagLink tl : tagLinks) {
                writer.beginObject();
                putNameValue(writer, REQ, JSON_TAG_REF, tl.getTag().getId());
                // A null or non-positive pin id is left out, so readTagLinks leaves the link's pin
                // id unset for it.
                if (tl.getBggPinId() != null && tl.getBggPinId() > 0) {
                    putNameValue(writer, REQ, JSON_TAG_BGG_PIN_ID, tl.getBggPinId());
                }
                putNameValue(writer, OPT, JSON_META_DATA, tl.getMetaData());
                writer.endObject();
            }
            writer.endArray();
        }
    }


    /**
     * The five overloads share one rule: a non-null value is written under its key; a null value
     * writes "name": null when optional is false and nothing when it is true. The readers test
     * peek() for NULL on many keys, and a key that is absent leaves the field at its default.
     */
    private void putNameValue(JsonWriter writer, boolean optional, String name, Boolean value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, Integer value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, Long value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    private void putNameValue(JsonWriter writer, boolean optional, String name, String value) throws IOException {
        if (value == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(value);
        }
    }

    /**
     * Dates go out as yyyy-MM-dd HH:mm:ss text in the device's local time with no zone, so a file
     * read on a device in another zone parses the same wall-clock text as a different instant.
     */
    private void putNameValue(JsonWriter writer, boolean optional, String name, Date date) throws IOException {
        if (date == null) {
            if (!optional) {
                writer.name(name).nullValue();
            }
        } else {
            writer.name(name).value(jsonDateTimeFormat.format(date));
        }
    }

    //JSON Import
    public interface ImportCallback{
        /**
         * Called from onProgressUpdate on the main thread for each message; returning true calls
         * cancel(true), after which the reader loops return at their next isCancelled check and
         * cancelled() arrives instead of completed().
         */
        boolean progressUpdateCheckCancel(String message);   //returns true if the user has pressed cancel
        /**
         * counts holds games, players, locations, plays and challenges in that order, each as
         * {new, updated, unchanged}; it arrives here when commitChanges is true and doMatch is
         * false.
         */
        void completed(int[][] counts);
        void cancelled();
        void failed(String message);
        /**
         * Gets the same counts as completed() when commitChanges is false, a dry run in which the
         * readers compare with the database but skip every db.update and tag change.
         */
        void reportUpdateCounts(int[][] counts);
        /**
         * Called when doMatch is true with the parsed objects keyed by the file's ids. In this
         * mode the game, location, player, tag, group and play readers skip their lookups and
         * writes, and me is removed from the player map first when its metadata marks it as the
         * app player.
         */
        void matchPrepared(Player me, HashMap<Long, Game> gameMap, HashMap<Long, Player> playerMap, HashMap<Long, Location> locationMap, ArrayList<Play> plays);
    }

    /**
     * Reads a JSON export from the uri (or from inputString when uri is null) in three passes:
     * tags, then games/locations/players/groups, then plays/challenges/user info.
     */
    private void readJson(final Context context, final Uri uri, final String inputString, final boolean commitChanges, final boolean doMatch, final ImportCallback importCallback){
        // The database helper is fetched on the calling thread and captured by the task, which
        // writes through it from the worker thread.
        final DatabaseHelper db = AppUtils.getDatabaseHelper(context);
        // The result type is Object because doInBackground returns one of three shapes: a String
        // error text, an Object[] of match data, or an int[][] of counts. onPostExecute tells them
        // apart with instanceof. A cancelled task returns null, but AsyncTask then calls
        // onCancelled instead of onPostExecute.
        new AsyncTask<String, String, Object>(){

            protected void onProgressUpdate(String... message){
                // cancel(true) may interrupt the worker thread; the readers themselves react only
                // at their isCancelled checks between records, and records already written in this
                // run stay in the database.
                if (importCallback.progressUpdateCheckCancel(message[0])) this.cancel(true);
            }

            protected void onCancelled(){
                importCallback.cancelled();
            }

            protected void onPostExecute (Object result){
                // A String result is an error text; this includes the marker returned when the
                // first pass finds a finalScoringCategories key, which reaches the caller through
                // failed().
                if (result instanceof String)
                    importCallback.failed((String)result);
                else if (result instanceof Object[] && doMatch){
                    Object[] resultObj = (Object[]) result;
                    //me
                    Player me = (Player) resultObj[0];
                    //players
                    HashMap<Long, Player> players = (HashMap<Long, Player>) resultObj[2];
                    // When me's metadata has isAppPlayer equal to 1, the map entry holding that
                    // same object is removed before the data is handed on. myPlayer was read out
                    // of this map through meRefId, so comparing by identity finds the right entry.
                    if (me != null) {
                        //if me.meta_data says isAppPlayer and me appears in players, remove me from players
                        Object isAppPlayer = AppUtils.valueForKeyInMetaData("isAppPlayer", me.getMetaData());
                        if (isAppPlayer != null){
                            if ((Integer) isAppPlayer == 1 && players != null) {
                                for (Long key : players.keySet()) {
                                    // The loop stops with break right after the removal, so the
                                    // key set is not iterated further once the map has changed.
                                    if (players.get(key) == me) {
                                        players.remove(key);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The array order is fixed by doInBackground: me, the game map, the player
                    // map, the location map and the play candidates.
                    importCallback.matchPrepared(me, (HashMap<Long, Game>) resultObj[1], players, (HashMap<Long, Location>) resultObj[3], (ArrayList<Play>) resultObj[4]);
                } else {
                    //commit counts
                    if (commitChanges)
                        importCallback.completed((int [][]) result); //[new, updated, unchanged] for games, players, locations, plays and challenges
                    else
                        importCallback.reportUpdateCounts((int [][]) result);
                }
            }
            // Reads the games array one object at a time. Each new Game goes into gamesMap under
            // its file id as soon as the id key is seen, so later references resolve even if the
            // game is then swapped for the stored one. With doMatch false, a game whose uuid is
            // stored replaces the stored record when its modification date is later; otherwise it
            // is dropped and its map entry points at the stored game. A game with no stored match
            // is inserted. Returns {new, updated, unchanged}, or zeros on cancel.
            private int[] readGames(JsonReader reader, HashMap<Long, Game> gamesMap, HashMap<Long, Tag> tagMap) throws Exception{
                Game game;
                int imports = 0;
                int updated = 0;
                int unchanged = 0;
                boolean changeAllowed;
                long gameId;
                List<TagLink> tagLinks = null;
                List<GameCopy> copies = null;
                int progressCount = 0;
                // Committing and read-only passes use different progress texts; both take the
                // running record number, so the third game formats with 3.
                String progressFormat = context.getString(commitChanges ? R.string.importing_games_progress : R.string.import_reading_games_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    // A cancel returns zeros while the reader is still inside the array;
                    // doInBackground then meets its own isCancelled check at the top of its loop
                    // and returns null without reading further.
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    // The per-object state is reset here, so copies, tag links and the id of the
                    // previous game cannot carry over to the next one.
                    changeAllowed = true;
                    gameId = 0L;
                    tagLinks = null;
                    copies = null;
                    game = new Game();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        // The file id serves only as a reference key; it is not copied into the
                        // Game, whose id stays unset unless a stored match supplies one, and the
                        // insert branch below relies on that.
                        if (name.equals("id")){
                            gameId = reader.nextLong();
                            // The entry is made before the remaining keys are read, and it is
                            // overwritten below with the stored game when that one is kept.
                            gamesMap.put(gameId, game);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            game.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            game.setName(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            // Parsed with the shared format; text in another layout throws
                            // ParseException, which ends the whole import with that message as the
                            // failure text.
                            game.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("cooperative")){
                            game.setCooperative(reader.nextBoolean());
                        } else if (name.equals("highestWins")){
                            game.setHighestScoreWins(reader.nextBoolean());
                        } else if (name.equals("noPoints")){
                            game.setNoPoints(reader.nextBoolean());
                        } else if (name.equals("usesTeams")){
                            game.setUsesTeams(reader.nextBoolean());
                        } else if (name.equals("urlThumb")){
                            game.setThumbnailUrl(reader.nextString());
                        } else if (name.equals("urlImage")){
                            game.setImageUrl(reader.nextString());
                        } else if (name.equals("bggName")){
                            game.setBggName(reader.nextString());
                        } else if (name.equals("bggYear")){
                            game.setBggYear(reader.nextInt());
                        } else if (name.equals("bggId")){
                            game.setBggId(reader.nextInt());
                        } else if (name.equals("designers")){
                            game.setDesigners(reader.nextString());
                        } else if (name.equals("metaData")){
                            game.setMetaData(reader.nextString());
                        } else if (name.equals("isBaseGame")){
                            // writeJson writes this flag as 1 or 0, and other files may carry a
                            // boolean, so the token type decides how it is read; a null is skipped
                            // and leaves the flag unset.
                            JsonToken token = reader.peek();
                            if (token == JsonToken.NULL)
                                reader.skipValue();
                            else if (token == JsonToken.NUMBER)
                                game.setBaseGame(reader.nextInt() == 1);
                            else if (token == JsonToken.BOOLEAN)
                                game.setBaseGame(reader.nextBoolean());
                        } else if (name.equals("isExpansion")){
                            JsonToken token = reader.peek();
                            if (token == JsonToken.NULL)
                                reader.skipValue();
                            else if (token == JsonToken.NUMBER)
                                game.setExpansion(reader.nextInt() == 1);
                            else if (token == JsonToken.BOOLEAN)
                                game.setExpansion(reader.nextBoolean());
                        } else if (name.equals("rating")){
                            game.setRating(reader.nextInt());
                        } else if (name.equals("minPlayerCount")){
                            game.setMinPlayerCount(reader.nextInt());
                        } else if (name.equals("maxPlayerCount")){
                            game.setMaxPlayerCount(reader.nextInt());
                        } else if (name.equals("minPlayTime")){
                            game.setMinPlayTime(reader.nextInt());
                        } else if (name.equals("maxPlayTime")){
                            game.setMaxPlayTime(reader.nextInt());
                        } else if (name.equals("minAge")){
                            game.setMinAge(reader.nextInt());
                        } else if (name.equals("preferredImage")){
                            game.setPreferredImage(reader.nextInt());
                        } else if (name.equals("previouslyPlayedAmount")){
                            game.setPreviouslyPlayedAmount(reader.nextInt());
                        } else if (name.equals("copies")){
                            // Copies are only collected here; they are linked and merged after the
                            // object ends, once it is known whether this game or the stored one is
                            // kept.
                            copies = readCopies(reader);
                        } else if (name.equals("tags")){
                            // Tag links resolve against the tag map filled in the first pass, so
                            // each tagRefId points at the stored tag or at the imported one that
                            // was written.
                            tagLinks = readTagLinks(reader, tagMap);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // In match mode nothing is compared or written; the game lives only in
                    // gamesMap for the caller's matching step.
                    if (!doMatch) {
                        //check if game with same uuid is in sync db
                        Game existingGame;
                        // A game without a uuid finds no stored match and is therefore treated as
                        // new and inserted.
                        if (game.getUuid() != null)
                            existingGame = Game.getInstance(context, game.getUuid());
                        else
                            existingGame = null;
                        if (existingGame != null) {
                            //update if the imported game is newer
                            if (game.getModificationDateTime().after(existingGame.getModificationDateTime())) {
                                // Taking the stored id makes db.update write over that row instead
                                // of adding a second one.
                                game.setId(existingGame.getId());
                                if (commitChanges)
                                    db.update(game);
                                updated++;
                            } else {
                                //skip import and ref original game
                                gamesMap.put(gameId, existingGame); //retarget references from imported game to original game
                                // changeAllowed false keeps the stored game's tags as they are and
                                // makes its copies link to the stored game's id.
                                changeAllowed = false;
                                unchanged++;
                            }
                        } else {
                            //insert game
                            if (commitChanges)
                                db.update(game);
                            // Counted as new in a dry run as well, where nothing is written.
                            imports++;
                        }
                        //get copies for game
                        if (copies != null) {
                            // Copies are processed for every game, even unchanged ones, and they
                            // add nothing to the counters. Each copy is linked to the imported
                            // game's id as it stands after the step above, or to the stored game
                            // when that one was kept.
                            for (GameCopy copy : copies) {
                                //set linked game
                                copy.setGameId(changeAllowed ? game.getId() : existingGame.getId());
                                //find copy based on uuid
                                GameCopy existingCopy = (copy.getUuid() != null) ? GameCopy.getInstance(context, copy.getUuid()) : null;
                                // A stored copy is replaced only when the imported copy's date is
                                // strictly later; a copy with no stored match is inserted. No
                                // counter records copy outcomes.
                                if (existingCopy != null) {
                                    //update if the imported copy is newer
                                    if (copy.getModificationDateTime() != null && copy.getModificationDateTime().after(existingCopy.getModificationDateTime())) {
                                        //copy id of original so insert becomes update
                                        copy.setId(existingCopy.getId());
                                        if (commitChanges)
                                            db.update(copy);
                                    }
                                } else {
                                    //insert game copy
                                    if (commitChanges)
                                        db.update(copy);
                                }
                            }
                        }
                        //replace tags if the game was imported or updated
                        if (null != tagLinks) {
                            // Tags change only when this run commits and the game was inserted or
                            // updated. All current tags are removed first, so the file's list
                            // replaces the stored one rather than being merged into it.
                            if (commitChanges && changeAllowed) {
                                //remove current tags from game
                                for (Tag tag : game.getTags()) {
                                    game.removeTag(tag);
                                }
                                //add new tags to game
                                for (TagLink link: tagLinks) {
                                    // The link's metadata and pin id are passed on, so the new
                                    // association carries them as written in the file.
                                    game.addTag(link.getTag(), link.getMetaData(), link.getBggPinId());
                                }
                            }
                        }
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // Follows the same steps as readGames for locations, without copies: map each object
            // by its file id, look it up by uuid, then update it when newer, keep the stored one
            // and retarget the map entry, or insert it. Tags are replaced only when the location
            // changed and the run commits. Returns {new, updated, unchanged}, or zeros on cancel.
            private int[] readLocations(JsonReader reader, HashMap<Long, Location> locationMap, HashMap<Long, Tag> tagMap) throws Exception{
                Location location;
                int imports = 0;
                int updated = 0;
                int unchanged = 0;
                boolean changeAllowed;
                long locationId;
                List<TagLink> tagLinks = null;
                int progressCount = 0;
                String progressFormat = context.getString(commitChanges ? R.string.importing_locations_progress : R.string.import_reading_locations_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    changeAllowed = true;
                    locationId = 0L;
                    tagLinks = null;
                    location = new Location();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("id")){
                            locationId = reader.nextLong();
                            locationMap.put(locationId, location);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            location.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            location.setName(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            location.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("metaData")){
                            location.setMetaData(reader.nextString());
                        } else if (name.equals("lastBggChange") && reader.peek() != JsonToken.NULL){
                            location.setLastBggChange(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("tags")){
                            tagLinks = readTagLinks(reader, tagMap);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (!doMatch) {
                        //check if location with same uuid is in sync db
                        Location existingLocation = (location.getUuid() != null) ? Location.getInstance(context, location.getUuid()) : null;
                        if (existingLocation != null) {
                            //update if the imported location is newer
                            if (location.getModificationDateTime().after(existingLocation.getModificationDateTime())) {
                                location.setId(existingLocation.getId());
                                if (commitChanges)
                                    db.update(location);
                                updated++;
                            } else {
                                //skip import and ref original location
                                locationMap.put(locationId, existingLocation); //retarget references from imported location to original location
                                changeAllowed = false;
                                unchanged++;
                            }
                        } else {
                            //insert location
                            if (commitChanges)
                                db.update(location);
                            imports++;
                        }
                        //replace tags if the location was imported or updated
                        if (null != tagLinks) {
                            if (commitChanges && changeAllowed) {
                                //remove current tags from location
                                for (Tag tag : location.getTags()) {
                                    location.removeTag(tag);
                                }
                                //add new tags to location
                                for (TagLink link: tagLinks) {
                                    location.addTag(link.getTag(), link.getMetaData(), link.getBggPinId());
                                }
                            }
                        }
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // Reads players with the same merge rules as games and locations, returning {new,
            // updated, unchanged}. The thisIsMe flag is copied into the Player, but the me entry
            // is decided later from userInfo.meRefId after all passes have run.
            private int[] readPlayers(JsonReader reader, HashMap<Long, Player> playerMap, HashMap<Long, Tag> tagMap) throws Exception{
                Player player;
                int imports = 0;
                int updated = 0;
                int unchanged = 0;
                boolean changeAllowed;
                long playerId;
                List<TagLink> tagLinks = null;
                int progressCount = 0;
                String progressFormat = context.getString(commitChanges ? R.string.importing_players_progress : R.string.import_reading_players_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    changeAllowed = true;
                    playerId = 0L;
                    tagLinks = null;
                    player = new Player();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("id")){
                            playerId = reader.nextLong();
                            playerMap.put(playerId, player);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            player.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            player.setName(reader.nextString());
                        } else if (name.equals("isAnonymous")){
                            player.setAnonymous(reader.nextBoolean());
                        } else if (name.equals("thisIsMe")){
                            // A JSON null here would make nextBoolean throw, so this key must hold
                            // a boolean when present.
                            player.setMe(reader.nextBoolean());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            player.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("bggUsername")){
                            // The player's key is bggUsername, the same text as the userInfo key
                            // that doInBackground reads in its third pass.
                            player.setBggName(reader.nextString());
                        } else if (name.equals("metaData")){
                            player.setMetaData(reader.nextString());
                        } else if (name.equals("lastBggChange") && reader.peek() != JsonToken.NULL){
                            player.setLastBggChange(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("tags")){
                            tagLinks = readTagLinks(reader, tagMap);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (!doMatch) {
                        //check if player with same uuid is in sync db
                        Player existingPlayer = (player.getUuid() != null) ? Player.getInstance(context, player.getUuid()) : null;
                        if (existingPlayer != null) {
                            //update if the imported player is newer
                            if (player.getModificationDateTime().after(existingPlayer.getModificationDateTime())) {
                                player.setId(existingPlayer.getId());
                                if (commitChanges)
                                    db.update(player);
                                updated++;
                            } else {
                                //skip import and ref original player
                                playerMap.put(playerId, existingPlayer); //retarget references from imported player to original player
                                changeAllowed = false;
                                unchanged++;
                            }
                        } else {
                            //insert player
                            if (commitChanges)
                                db.update(player);
                            imports++;
                        }
                        //replace tags if the player was imported or updated
                        if (null != tagLinks) {
                            if (commitChanges && changeAllowed) {
                                //remove current tags from player
                                for (Tag tag : player.getTags()) {
                                    player.removeTag(tag);
                                }
                                //add new tags to player
                                for (TagLink link: tagLinks) {
                                    player.addTag(link.getTag(), link.getMetaData(), link.getBggPinId());
                                }
                            }
                        }
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // Runs in the first pass, before any section that refers to tags is read. A tag is
            // matched by uuid, then by name and type through the DataLoader, so a tag with the
            // same name and type joins the stored one instead of adding a second. It keeps no
            // counts and returns early on cancel, which doInBackground notices at its next check.
            private void readTags(JsonReader reader, HashMap<Long, Tag> tagMap, DataLoader dataLoader) throws Exception{
                Tag tag;
                long tagId;
                int progressCount = 0;
                String progressFormat = context.getString(commitChanges ? R.string.importing_tags_progress : R.string.import_reading_tags_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    if (this.isCancelled()) return;
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    tagId = 0L;
                    tag = new Tag();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("id")){
                            tagId = reader.nextLong();
                            tagMap.put(tagId, tag);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            tag.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            tag.setName(reader.nextString());
                        } else if (name.equals("type")){
                            tag.setType(reader.nextString());
                        } else if (name.equals("group")){
                            tag.setGroup(reader.nextString());
                        } else if (name.equals("isInternal")){
                            tag.setIsInternal(reader.nextBoolean());
                        } else if (name.equals("isDefault")){
                            tag.setIsDefault(reader.nextBoolean());
                        } else if (name.equals("isHidden")){
                            tag.setIsHidden(reader.nextBoolean());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            tag.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("metaData")){
                            tag.setMetaData(reader.nextString());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (!doMatch) {
                        //check if tag with same uuid, or else same name and type, is in sync db
                        Tag existingTag = (tag.getUuid() != null) ? Tag.getInstance(context, tag.getUuid()) : null;
                        // The name-and-type search also runs when the imported tag has a uuid that
                        // is not stored.
                        if (existingTag == null) existingTag = dataLoader.getTag(tag.getName(), tag.getType());
                        if (existingTag != null) {
                            //update if the imported tag is newer
                            if (tag.getModificationDateTime().after(existingTag.getModificationDateTime())) {
                                tag.setId(existingTag.getId());
                                if (commitChanges) db.update(tag);
                            } else {
                                //skip import and ref original tag
                                tagMap.put(tagId, existingTag); //retarget references from imported tag to original tag
                            }
                        } else {
                            //insert tag
                            if (commitChanges) db.update(tag);
                        }
                    }
                }
                reader.endArray();
            }
            // Reads plays in the third pass, after games, players, locations and tags are mapped,
            // so gameRefId, locationRefId and playerRefId resolve to the stored or new objects. In
            // match mode each Play goes into plays as it is created and nothing is merged.
            // Otherwise the play is stamped with the import time and source, then merged by uuid
            // and modification date; a play that loses has no map to retarget. Returns {new,
            // updated, unchanged}, or zeros on cancel.
            private int[] readPlays(JsonReader reader, String sourceName, HashMap<Long, Game> gamesMap, HashMap<Long, Player> playersMap, HashMap<Long, Location> locationsMap, ArrayList<Play> plays, HashMap<Long, Tag> tagMap) throws Exception{
                Play play;
                int imports = 0;
                int updated = 0;
                int unchanged = 0;
                boolean changeAllowed;
                List<TagLink> tagLinks = null;
                int progressCount = 0;
                String progressFormat = context.getString(commitChanges ? R.string.importing_plays_progress : R.string.import_reading_plays_progress);
                reader.beginArray();
                // One timestamp serves the whole run, so the plays merged from this file share one
                // import time and the same default modification date.
                Date importDate = new Date();
                Player.getMeInstance(context);
                while (reader.hasNext()){
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    changeAllowed = true;
                    tagLinks = null;
                    play = new Play();
                    // The play is added before its keys are read, so the list keeps file order;
                    // doInBackground passes a null list outside match mode.
                    if (plays != null && doMatch) {
                        plays.add(play);
                    }
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("playerScores")){
                            // setPlayerCount runs after the scores are read, as it counts them.
                            readScores(reader, play, playersMap);
                            play.setPlayerCount();
                        } else if (name.equals("expansionPlays")){
                            // Expansion references resolve through gamesMap, which the second pass
                            // has already filled.
                            readExpansionPlays(reader, play, gamesMap);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            play.setUuid(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            play.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("entryDate") && reader.peek() != JsonToken.NULL){
                            play.setEntryDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("playDate") && reader.peek() != JsonToken.NULL){
                            play.setPlayDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("usesTeams")){
                            play.setUsesTeams(reader.nextBoolean());
                        } else if (name.equals("durationMin")){
                            play.setDuration(reader.nextInt());
                        } else if (name.equals("ignored")){
                            play.setIgnoreStats(reader.nextBoolean());
                        } else if (name.equals("manualWinner")){
                            play.setManualWinner(reader.nextBoolean());
                        } else if (name.equals("rounds") && reader.peek() != JsonToken.NULL){
                            // A null rounds value falls through to the skip branch and keeps the
                            // Play's default.
                            play.setRounds(reader.nextInt());
                        } else if (name.equals("bggId")){
                            play.setBggId(reader.nextInt());
                        } else if (name.equals("importPlayId")){
                            play.setImportPlayId(reader.nextInt());
                        } else if (name.equals("scoresheet")){
                            String scoreSheet = reader.nextString();
                            if (scoreSheet != null && scoreSheet.length() > 1 && scoreSheet.startsWith("\u0192"))
                                scoreSheet = AppUtils.deobfuscate(scoreSheet);
                            play.setScoresheet(scoreSheet);
                        } else if (name.equals("bggLastSync") && reader.peek() != JsonToken.NULL){
                            play.setLastBggSync(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("locationRefId")){
                            // An id that is not in the map yields null, so the play is left
                            // without a location or game rather than failing.
                            play.setPlayLocation(locationsMap.get(reader.nextLong()));
                        } else if (name.equals("gameRefId")){
                            play.setPlayedGame(gamesMap.get(reader.nextLong()));
                        } else if (name.equals("board")){
                            play.setBoard(reader.nextString());
                        } else if (name.equals("comments")){
                            play.setComments(reader.nextString());
                        } else if (name.equals("rating")){
                            play.setRating(reader.nextInt());
                        } else if (name.equals("nemestatsId")){
                            play.setNemestatsId(reader.nextInt());
                        } else if (name.equals("scoringSetting")){
                            play.setScoringSetting(reader.nextInt());
                        } else if (name.equals("playImages")){
                            play.setImageUrl(reader.nextString());
                        } else if (name.equals("metaData")){
                            play.setMetaData(reader.nextString());
                        } else if (name.equals("tags")){
                            tagLinks = readTagLinks(reader, tagMap);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    //find game owner
                    Object playerId = AppUtils.valueForKeyInMetaData("playerRefId", play.getMetaData());
                    Player playGameOwner = null;
                    if (playerId instanceof Integer || playerId instanceof Long) {
                        // Metadata numbers may come back as Integer or Long, so both are widened
                        // to the Long map key; an Integer 7 becomes 7L.
                        playGameOwner = playersMap.get((playerId instanceof Integer) ? (long) (Integer) playerId : (Long) playerId);
                        if (playGameOwner != null && playGameOwner.getUuid() != null)
                             play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid", playGameOwner.getUuid(), play.getMetaData()));
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("playerRefId", null, play.getMetaData()));
                    }
                    // Match mode skips stamping and merging; the caller works with the parsed Play
                    // objects directly.
                    if (!doMatch) {
                        play.setImportDateTime(importDate);
                        // A play without modificationDate gets the import time, which the date
                        // comparison below needs, and which is later than a stored play's date set
                        // before this run.
                        if (play.getModificationDateTime() == null)
                            play.setModificationDateTime(importDate);
                        // The source name is the file's display name, or "AppLink" for string
                        // input, as set at the start of doInBackground.
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceName", sourceName, play.getMetaData()));
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceType", "bgsJsonExport", play.getMetaData()));
                        //check if play with same uuid is in sync db
                        Play existingPlay = (play.getUuid() != null) ? Play.getInstance(context, play.getUuid()) : null;
                        if (existingPlay != null) {
                            //update if the imported play is newer
                            if (play.getModificationDateTime().after(existingPlay.getModificationDateTime())) {
                                play.setId(existingPlay.getId());
                                if (commitChanges)
                                    db.update(play);
                                updated++;
                            } else {
                                //skip import
                                changeAllowed = false;
                                unchanged++;
                            }
                        } else {
                            //insert play
                            if (commitChanges)
                                db.update(play);
                            imports++;
                        }
                        //replace tags if the play was imported or updated
                        if (null != tagLinks) {
                            if (commitChanges && changeAllowed) {
                                //remove current tags from play
                                for (Tag tag : play.getTags()) {
                                    play.removeTag(tag);
                                }
                                //add new tags to play
                                for (TagLink link: tagLinks) {
                                    play.addTag(link.getTag(), link.getMetaData(), link.getBggPinId());
                                }
                            }
                        }
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // Reads challenges in the third pass after games, so challenge games resolve through
            // gamesMap. Unlike the other readers it has no doMatch test: it looks up stored
            // challenges by uuid in every mode and writes whenever commitChanges is true. Returns
            // {new, updated, unchanged}, or zeros on cancel.
            private int[] readChallenges(JsonReader reader, HashMap<Long, Game> gamesMap) throws Exception{
                Challenge challenge;
                int imports = 0;
                int updated = 0;
                int unchanged = 0;
                int progressCount = 0;
                String progressFormat = context.getString(commitChanges ? R.string.importing_challenges_progress : R.string.import_reading_challenges_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    challenge = new Challenge();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("games")) {
                            readChallengeGames(reader, challenge, gamesMap);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            challenge.setUuid(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            challenge.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("name")){
                            challenge.setName(reader.nextString());
                        } else if (name.equals("autoFill")){
                            // Flags may be booleans or numbers; a number reads as true only when
                            // it is 1, so 2 gives false.
                            challenge.setAutofill(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("hardCore")){
                            challenge.setHardcore(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("startDate") && reader.peek() != JsonToken.NULL){
                            challenge.setStartDate(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("endDate") && reader.peek() != JsonToken.NULL){
                            challenge.setEndDate(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("type")){
                            challenge.setType(reader.nextInt());
                        } else if (name.equals("value1")){
                            challenge.setValue1(reader.nextInt());
                        } else if (name.equals("value2") && reader.peek() != JsonToken.NULL){
                            challenge.setValue2(reader.nextInt());
                        } else if (name.equals("completed")){
                            challenge.setCompleted(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("excludedPlayUuids")){
                            // excludedPlayUuids and playerUuids are stored as the strings given,
                            // without parsing.
                            challenge.setExcludedPlayUuids(reader.nextString());
                        } else if (name.equals("playerUuids")){
                            challenge.setPlayerUuids(reader.nextString());
                        } else if (name.equals("metaData")){
                            challenge.setMetaData(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    //check if challenge with same uuid is in sync db
                    Challenge existingChallenge = (challenge.getUuid() != null) ? Challenge.getInstance(context, challenge.getUuid()) : null;
                    if (existingChallenge != null){
                        //update if the imported challenge is newer
                        if (challenge.getModificationDateTime().after(existingChallenge.getModificationDateTime())) {
                            challenge.setId(existingChallenge.getId());
                            if (commitChanges) db.update(challenge);
                            updated++;
                        } else {
                            unchanged++;
                        }
                    } else {
                        //import challenge
                        if (commitChanges) db.update(challenge);
                        imports++;
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // addGameInstance attaches an entry to the challenge before its keys are read, so an
            // entry whose gameRefId is not in gamesMap stays on the challenge with a null game.
            private void readChallengeGames(JsonReader reader, Challenge challenge, HashMap<Long, Game> gamesMap) throws Exception{
                Challenge.ChallengeGame cg;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    cg = challenge.addGameInstance();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("dontInclude")){
                            cg.setDontInclude(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("gameRefId")){
                            cg.setGame(gamesMap.get(reader.nextLong()));
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            }
            // Returns a list that is empty for an empty array. Links whose tagRefId is absent or
            // unknown in tagMap are dropped. An empty list still counts as present, so the caller
            // removes all current tags of a changed object.
            private List<TagLink> readTagLinks(JsonReader reader, HashMap<Long, Tag> tagMap) throws Exception{
                List<TagLink> links = new ArrayList<>();
                TagLink link;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    link = new TagLink();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("metaData") && reader.peek() != JsonToken.NULL){
                            link.setMetaData(reader.nextString());
                        } else if (name.equals("tagRefId")){
                            link.setTag(tagMap.get(reader.nextLong()));
                        } else if (name.equals("bggPinId") && reader.peek() != JsonToken.NULL){
                            link.setBggPinId(reader.nextLong());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (null != link.getTag()) {
                        links.add(link);
                    }
                }
                reader.endArray();
                return links;
            }
            // Each score is created on the play before its keys are read; a playerRefId that is
            // not in playersMap leaves the score with a null player, and the score is kept.
            private void readScores(JsonReader reader, Play play, HashMap<Long, Player> playersMap) throws Exception{
                Play.PlayerScore score;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    score = play.addScoreInstance();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("score") && reader.peek() != JsonToken.NULL){
                            // Scores are read as strings; android's JsonReader also returns a
                            // number token as its text through nextString, so 12 and "12" give the
                            // same result.
                            score.setScore(reader.nextString());
                        } else if (name.equals("winner")){
                            score.setWin(reader.nextBoolean());
                        } else if (name.equals("newPlayer")){
                            score.setNewPlayer(reader.nextBoolean());
                        } else if (name.equals("startPlayer")){
                            score.setStartPlayer(reader.nextBoolean());
                        } else if (name.equals("playerRefId")){
                            score.setPlayer(playersMap.get(reader.nextLong()));
                        } else if (name.equals("role")){
                            score.setRole(reader.nextString());
                        } else if (name.equals("anonymousName")){
                            score.setAnonymousName(reader.nextString());
                        } else if (name.equals("rank")){
                            score.setRank(reader.nextInt());
                        } else if (name.equals("teamRole")){
                            score.setTeamRole(reader.nextString());
                        } else if (name.equals("seatOrder")){
                            score.setSeatOrder(reader.nextInt());
                        } else if (name.equals("team")){
                            score.setTeam(reader.nextString());
                        } else if (name.equals("startPosition")){
                            score.setStartPosition(reader.nextString());
                        } else if (name.equals("metaData")){
                            score.setMetaData(reader.nextString());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                reader.endArray();
            }
            // The back link to the play is set before reading. Entries whose game is not in
            // gamesMap are dropped here, unlike challenge games, which are kept.
            private void readExpansionPlays(JsonReader reader, Play play, HashMap<Long, Game> gamesMap) throws Exception{
                Play.ExpansionPlay expansionPlay;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    expansionPlay = play.createExpansionPlayInstance();
                    expansionPlay.setPlay(play);
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("gameRefId")){
                            expansionPlay.setExpansionGame(gamesMap.get(reader.nextLong()));
                        } else if (name.equals("bggId")){
                            expansionPlay.setBggId(reader.nextInt());
                        } else if (name.equals("metaData")){
                            expansionPlay.setMetaData(reader.nextString());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (null != expansionPlay.getExpansionGame()) play.getExpansionPlays().add(expansionPlay);
                }
                reader.endArray();
            }
            // Collects copies without touching the database; readGames links and merges them once
            // the game's own merge is settled.
            private List<GameCopy> readCopies(JsonReader reader) throws Exception{
                List<GameCopy> copies = new ArrayList<>();
                GameCopy copy;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    copy = new GameCopy();
                    copies.add(copy);
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            copy.setUuid(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            copy.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("metaData")){
                            copy.setMetaData(reader.nextString());
                        } else if (name.equals("bggCollId")){
                            copy.setBggCollectionId(reader.nextLong());
                        } else if (name.equals("statusOwned")){
                            copy.setStatusOwned(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusWishlist")){
                            copy.setStatusWishlist(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusWantToPlay")){
                            copy.setStatusWantToPlay(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusWantInTrade")){
                            copy.setStatusWantInTrade(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusForTrade")){
                            copy.setStatusForTrade(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusPrevOwned")){
                            copy.setStatusPreviouslyOwned(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusWantToBuy")){
                            copy.setStatusWantToBuy(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("statusPreordered")){
                            copy.setStatusPreordered(reader.peek() == JsonToken.BOOLEAN ? reader.nextBoolean() : reader.nextInt() == 1);
                        } else if (name.equals("wishlistStatus")){
                            copy.setWishlistStatus(reader.nextInt());
                        } else if (name.equals("versionName")){
                            copy.setVersionName(reader.nextString());
                        } else if (name.equals("bggVersionId")){
                            copy.setBggVersionId(reader.nextInt());
                        } else if (name.equals("bggUserName")){
                            copy.setBggUserName(reader.nextString());
                        } else if (name.equals("gameName")){
                            copy.setGameName(reader.nextString());
                        } else if (name.equals("year")){
                            copy.setYearPublished(reader.nextInt());
                        } else if (name.equals("urlImage")){
                            copy.setImageUrl(reader.nextString());
                        } else if (name.equals("urlThumb")){
                            copy.setThumbUrl(reader.nextString());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // A copy without modificationDate gets the current time, so it wins against a
                    // stored copy with an earlier date.
                    if (copy.getModificationDateTime() == null) copy.setModificationDateTime(new Date());
                }
                reader.endArray();
                return copies;
            }
            // Reads groups in the second pass with three matching steps: uuid, then
            // DataLoader.getGroup by name and type, then a scan of the groups of that type
            // comparing getName(). A newer import writes over the match; otherwise the stored
            // group stays. No reader here refers to groups by id, so there is no map and no count.
            private void readGroups(JsonReader reader, DataLoader dataLoader) throws Exception{
                Group group;
                reader.beginArray();
                while (reader.hasNext()){
                    if (this.isCancelled()) return;
                    reader.beginObject();
                    group = new Group();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            group.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            group.setName(reader.nextString());
                        } else if (name.equals("type")){
                            group.setType(reader.nextString());
                        } else if (name.equals("isInternal")){
                            group.setIsInternal(reader.nextBoolean());
                        } else if (name.equals("isDefault")){
                            group.setIsDefault(reader.nextBoolean());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            group.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("metaData")){
                            group.setMetaData(reader.nextString());
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    if (!doMatch) {
                        //check if group with same uuid is in sync db
                        Group existingGroup = (group.getUuid() != null) ? Group.getInstance(context, group.getUuid()) : null;
                        if (existingGroup == null) {
                            //find group of same name and type
                            existingGroup = dataLoader.getGroup(group.getName(), group.getType());
                            if (existingGroup == null){
                                //find any group of same type with the same name
                                for (Group otherGroup : dataLoader.getGroupsOfType(group.getType())){
                                    // The first group of that type whose name equals the imported
                                    // name is taken.
                                    if (otherGroup.getName().equals(group.getName())){
                                        existingGroup = otherGroup;
                                        break;
                                    }
                                }
                            }
                        }
                        if (existingGroup != null) {
                            //update if the imported group is newer
                            if (group.getModificationDateTime().after(existingGroup.getModificationDateTime())) {
                                group.setId(existingGroup.getId());
                                if (commitChanges)
                                    db.update(group);
                            }
                        } else {
                            //insert group
                            if (commitChanges)
                                db.update(group);
                        }
                    }
                }
                reader.endArray();
            }

            // Reads the input three times with a new JsonReader over a fresh stream or over the
            // same string, because each pass needs the one before: tags so that tag links resolve,
            // then games, locations, players and groups, then plays, challenges and userInfo,
            // which refer to them. The order of the top-level keys in the file therefore does not
            // matter. Failures become a String result, and the streams are closed in finally.
            @Override
            protected Object doInBackground(String... params) {
                InputStream is = null;
                InputStream is2 = null;
                InputStream is3 = null;
                JsonReader reader;
                // Becomes the import source name in play metadata; with a uri it is replaced by
                // the content's display name.
                String fileNameString = "AppLink";
                try{
                    if (uri == null){
                        reader = new JsonReader(new StringReader(inputString));
                    } else {
                        ContentResolver cr = context.getContentResolver();
                        fileNameString = AppUtils.getContentName(cr, uri);
                        is = cr.openInputStream(uri);
                        reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    }
                    // Lenient mode lets the reader accept input that is not strict JSON, such as
                    // unquoted names.
                    reader.setLenient(true);
                    DataLoader dataLoader = AppUtils.getDataLoader(context);

                    //originals - used to retarget imported IDs to updated originals, so updates work
                    HashMap<Long, Game> originalGames;
                    HashMap<Long, Player> originalPlayers;
                    HashMap<Long, Location> originalLocations;
                    // The tag map is filled in the first pass and reused by the second and third
                    // passes; the other maps are created at the start of the second pass.
                    HashMap<Long, Tag> originalTags = new HashMap<>();

                    //first pass: read tags and detect BG Catalog exports
                    boolean isBgCatalogExport = false;
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (this.isCancelled()) return null;
                        String keyName = reader.nextName();
                        if (keyName.equals("tags")) {
                            readTags(reader, originalTags, dataLoader);
                        } else if (keyName.equals("finalScoringCategories")){
                            reader.skipValue();
                            isBgCatalogExport = true;
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Closing the reader also closes the first stream; is stays set, so the
                    // finally block closes it too.
                    reader.close();
                    if (isBgCatalogExport) return "BGCatalogExport";

                    //main reader for import results
                    if (uri == null){
                        reader = new JsonReader(new StringReader(inputString));
                    } else {
                        is2 = context.getContentResolver().openInputStream(uri);
                        reader = new JsonReader(new InputStreamReader(is2, "UTF-8"));
                    }
                    reader.setLenient(true);
                    originalGames = new HashMap<>();
                    originalPlayers = new HashMap<>();
                    originalLocations = new HashMap<>();
                    // The candidate list exists only in match mode; readPlays tests it for null
                    // before adding.
                    ArrayList<Play> matchPlayCandidates = (doMatch) ? new ArrayList<Play>() : null;
                    // Counters start as zeros, so a file without a section reports {0,0,0} for it.
                    int[] gameCounters = {0,0,0};
                    int[] playerCounters = {0,0,0};
                    int[] locationCounters = {0,0,0};
                    int[] playCounters = {0,0,0};
                    int[] challengeCounters = {0,0,0};
                    reader.beginObject();
                    while (reader.hasNext()){
                        if (this.isCancelled()) return null;
                        String keyName = reader.nextName();
                        if (keyName.equals("games")){
                            gameCounters = readGames(reader, originalGames, originalTags);
                        } else if (keyName.equals("locations")){
                            locationCounters = readLocations(reader, originalLocations, originalTags);
                        } else if (keyName.equals("players")){
                            playerCounters = readPlayers(reader, originalPlayers, originalTags);
                        } else if (keyName.equals("groups")){
                            readGroups(reader, dataLoader);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    //plays last to make sure tables that it links to exist
                    if (uri == null){
                        reader = new JsonReader(new StringReader(inputString));
                    } else {
                        is3 = context.getContentResolver().openInputStream(uri);
                        reader = new JsonReader(new InputStreamReader(is3, "UTF-8"));
                    }
                    reader.setLenient(true);
                    //get user info that could be useful
                    Player myPlayer = null;
                    String bggUserName = null;
                    String cloudAccountName = null;
                    reader.beginObject();
                    while (reader.hasNext()){
                        if (this.isCancelled()) return null;
                        String keyName = reader.nextName();
                        if (keyName.equals("plays")){
                            // fileNameString becomes MetaDataImportSourceName in the metadata of
                            // each merged play.
                            playCounters = readPlays(reader, fileNameString, originalGames, originalPlayers, originalLocations, matchPlayCandidates, originalTags);
                        } else if (keyName.equals("challenges")){
                            challengeCounters = readChallenges(reader, originalGames);
                        } else if (keyName.equals("userInfo")){
                            reader.beginObject();
                            while (reader.hasNext()){
                                keyName = reader.nextName();
                                if (keyName.equals("meRefId")){
                                    // meRefId resolves through the player map, so myPlayer is the
                                    // stored Player when the stored record was kept and the
                                    // imported one otherwise; an id not in the map gives null.
                                    myPlayer = originalPlayers.get(reader.nextLong());
                                } else if (keyName.equals("bggUsername")){
                                    bggUserName = reader.nextString();
                                } else if (keyName.equals("cloudEmail")){
                                    cloudAccountName = reader.nextString();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    reader.close();
                    // In match mode the parsed maps and candidates go back to onPostExecute, and
                    // nothing below runs.
                    if (doMatch){
                        //return found items
                        return new Object[]{myPlayer, originalGames, originalPlayers, originalLocations, matchPlayCandidates };
                    } else {
                        //return import counts
                        if (commitChanges){
                            //Set user name and cloud email
                            String currentBggName = AppUtils.getSharedPreferenceStringSecure(context, "BGGUserName", null);
                            String currentCloudEmail = AppUtils.getSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", null);
                            if ((currentBggName == null || currentBggName.length() == 0) && (bggUserName != null && bggUserName.length() > 0)){
                                AppUtils.setSharedPreferenceStringSecure(context, "BGGUserName", bggUserName);
                            }
                            if ((currentCloudEmail == null || currentCloudEmail.length() == 0) && (cloudAccountName != null && cloudAccountName.length() > 0)){
                                AppUtils.setSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", cloudAccountName);
                            }
                            //Update the me entry if one was found
                            if (myPlayer != null && !doMatch) {
                                myPlayer.setMe(true);
                                db.update(myPlayer);
                            }
                            //force refresh of loaded data
                            AppUtils.notifyDataUpdated();
                        }
                        // Locations come after players in this array, unlike the order in which
                        // they are read.
                        return (new int[][]{gameCounters, playerCounters, locationCounters, playCounters, challengeCounters});
                    }
                } catch (MalformedJsonException je){
                    return "Malformed Json format\n\n" + je.getMessage();
                } catch (Exception e){
                    e.printStackTrace();
                    return (e.getMessage() != null) ? e.getMessage() : e.toString();
                } finally {
                    // Each stream is closed on its own with errors ignored, so one failing close
                    // does not keep the others open.
                    if (is  != null) try {is.close();} catch (Exception e) {}
                    if (is2 != null) try {is2.close();}catch (Exception e) {}
                    if (is3 != null) try {is3.close();}catch (Exception e) {}
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Same cancel rule as ImportCallback: progressUpdateCheckCancel returning true cancels the
     * task, which then ends in cancelled() instead of completed() or failed().
     */
    public interface ExportCallback {
        void completed();
        void cancelled();
        void failed(String error);
        boolean progressUpdateCheckCancel(String progress);
    }

    /**
     * Streams the export on a background task. With playsToExport null it writes a full backup:
     * tags, groups, all players, locations and games with copies and tags, all plays, challenges,
     * deleted objects and user info with account and device details. With a list it writes a share
     * file: the about text, only the players, locations and games those plays touch, and reduced
     * metadata. Ids written are database ids, which readJson uses only as reference keys inside
     * the file.
     */
    private void writeJson(Context context, ArrayList<Play> playsToExport, OutputStream outputStream, ExportCallback callback) {
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    DataLoader dataLoader = AppUtils.getDataLoader(context);

                    HashSet<Player> players = null;
                    HashSet<Game> games = null;
                    HashSet<Location> locations = null;

                    // The sets are built only for share mode; a null set tells the sections below
                    // to load everything through the DataLoader.
                    if (playsToExport != null) {
                        games = new HashSet<>();
                        players = new HashSet<>();
                        locations = new HashSet<>();

                        // The "me" player, if there is one, is exported in share mode even when absent
                        // from every play, so mainPlayerId can be found in the players loop. meRefId
                        // and game-copy owner refs depend on it.
                        Player me = Player.getMeInstance(context);
                        if (me != null) players.add(me);

                        // A play's game, location, score players and expansion games are
                        // collected; HashSet keeps one entry for objects that are equal by their
                        // equals and hashCode.
                        for (Play play : playsToExport) {
                            if (play.getPlayedGame() != null)
                                games.add(play.getPlayedGame());
                            if (play.getPlayLocation() != null)
                                locations.add(play.getPlayLocation());
                            for (Play.PlayerScore score : play.getScores()) {
                                if (score.getPlayer() != null)
                                    players.add(score.getPlayer());
                            }
                            for (Play.ExpansionPlay expsPlay : play.getExpansionPlays()) {
                                if (expsPlay.getExpansionGame() != null)
                                    games.add(expsPlay.getExpansionGame());
                            }
                        }
                    }

                    // UTF-8 matches the encoding readJson uses when it reads a uri.
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.beginObject();

                    // The about key is written only in share mode.
                    if (playsToExport != null)
                        writer.name("about").value("This is a Play file that can be read by Board Game Stats. If you see this text, try to use a share, export or open-in function to open it with Board Game Stats.");

                    // Tags and groups are written for a full backup only; share files also leave
                    // out tag links, so readTags finds nothing in them.
                    if (playsToExport == null) {
                        writer.name("tags");
                        writer.beginArray();

                        String progressTagName = context.getString(R.string.export_tags_progress);
                        int currentNumberTag = 0;
                        ArrayList<Tag> allTags = dataLoader.getAllTags();
                        int totalNumberTag = allTags.size();
                        for (Tag tag : allTags) {
                            if (isCancelled()) return null;
                            currentNumberTag++;
                            // Progress texts take the current number and the total, so the third
                            // of forty tags formats with 3 and 40.
                            publishProgress(String.format(progressTagName, currentNumberTag, totalNumberTag));
                            writer.beginObject();
                            putNameValue(writer, false, "uuid", tag.getUuid());
                            putNameValue(writer, false, "id", tag.getId());
                            putNameValue(writer, false, "name", tag.getName());
                            putNameValue(writer, false, "type", tag.getType());
                            putNameValue(writer, false, "group", tag.getGroup());
                            putNameValue(writer, false, "isInternal", tag.getIsInternal());
                            putNameValue(writer, false, "isDefault", tag.getIsDefault());
                            putNameValue(writer, false, "isHidden", tag.getIsHidden());
                            putNameValue(writer, false, "modificationDate", tag.getModificationDateTime());
                            putNameValue(writer, true, "metaData", tag.getMetaData());
                            writer.endObject();
                        }

                        writer.endArray();

                        writer.name("groups");
                        writer.beginArray();
                        for (Group group : dataLoader.getAllGroups()) {
                            if (isCancelled()) return null;
                            writer.beginObject();
                            putNameValue(writer, false, "uuid", group.getUuid());
                            putNameValue(writer, false, "id", group.getId());
                            putNameValue(writer, false, "name", group.getDataName());
                            putNameValue(writer, false, "type", group.getType());
                            putNameValue(writer, false, "isInternal", group.getIsInternal());
                            putNameValue(writer, false, "isDefault", group.getIsDefault());
                            putNameValue(writer, false, "modificationDate", group.getModificationDateTime());
                            putNameValue(writer, true, "metaData", group.getMetaData());
                            writer.endObject();
                        }

                        writer.endArray();
                    }

                    writer.name("players");
                    writer.beginArray();

                    String progressPlayerName = context.getString(R.string.export_players_progress);
                    int currentNumberPlayer = 0;
                    // A full backup loads players from the DataLoader in alphabetical order; share
                    // mode copies the set into a list in the set's iteration order.
                    ArrayList<Player> allPlayers = (players == null) ? dataLoader.getAllPlayers(AppUtils.SortOption.ALPHABETICAL, false, true) : new ArrayList<>(players);
                    int totalNumberPlayer = allPlayers.size();
                    Long mainPlayerId = null;
                    for (Player player : allPlayers) {
                        if (isCancelled()) return null;
                        currentNumberPlayer++;
                        publishProgress(String.format(progressPlayerName, currentNumberPlayer, totalNumberPlayer));
                        // The first player flagged as me gives mainPlayerId, written later as
                        // userInfo.meRefId and, in share mode, as the copy-owner reference in play
                        // metadata. The players section is written before the plays section, so
                        // the id is known when the plays need it.
                        if (mainPlayerId == null && player.getMe())
                            mainPlayerId = player.getId();
                        writer.beginObject();
                        putNameValue(writer, false, "uuid", player.getUuid());
                        putNameValue(writer, false, "id", player.getId());
                        putNameValue(writer, false, "name", player.getName());
                        putNameValue(writer, false, "isAnonymous", player.getAnonymous());
                        putNameValue(writer, false, "modificationDate", player.getModificationDateTime());
                        if (playsToExport == null) {
                            putNameValue(writer, true, "bggUsername", player.getBggName());
                            putNameValue(writer, true, "metaData", player.getMetaData());
                            putNameValue(writer, true, "lastBggChange", player.getLastBggChange());
                            addTagLinks(writer, player.getTagLinks());
                        } else {
                            // Share mode builds new metadata holding only isAppPlayer, isNpc and a
                            // map-valued playerAvatar; the key is left out when none of these is
                            // present.
                            String metaData = null;
                            Object meta = AppUtils.valueForKeyInMetaData("isAppPlayer", player.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", meta, metaData);
                            meta = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isNpc", meta, metaData);
                            meta = player.getMeta("playerAvatar");
                            if (meta instanceof Map)
                                metaData = AppUtils.setValueForKeyInMetaData("playerAvatar", meta, metaData);
                            if (metaData != null)
                                putNameValue(writer, true, "metaData", metaData);
                        }
                        writer.endObject();
                    }

                    writer.endArray();

                    writer.name("locations");
                    writer.beginArray();

                    String progressLocationName = context.getString(R.string.export_locations_progress);
                    int currentNumberLocation = 0;
                    // Locations follow the same rule as players: all of them in alphabetical order
                    // for a full backup, the collected set in share mode.
                    ArrayList<Location> allLocations = (locations == null) ? dataLoader.getAllLocations(AppUtils.SortOption.ALPHABETICAL, false) : new ArrayList<>(locations);
                    int totalNumberLocation = allLocations.size();
                    for (Location location : allLocations) {
                        if (isCancelled()) return null;
                        currentNumberLocation++;
                        publishProgress(String.format(progressLocationName, currentNumberLocation, totalNumberLocation));
                        writer.beginObject();
                        putNameValue(writer, false, "uuid", location.getUuid());
                        putNameValue(writer, false, "id", location.getId());
                        putNameValue(writer, false, "name", location.getName());
                        putNameValue(writer, false, "modificationDate", location.getModificationDateTime());
                        // Share exports carry a location's uuid, id, name and modification date
                        // only.
                        if (playsToExport == null) {
                            putNameValue(writer, true, "metaData", location.getMetaData());
                            putNameValue(writer, true, "lastBggChange", location.getLastBggChange());
                            addTagLinks(writer, location.getTagLinks());
                        }
                        writer.endObject();
                    }

                    writer.endArray();

                    writer.name("games");
                    writer.beginArray();

                    String progressGameName = context.getString(R.string.export_games_progress);
                    int currentNumberGame = 0;
                    ArrayList<Game> allGames = (games == null) ? dataLoader.getAllGames(AppUtils.SortOption.ALPHABETICAL) : new ArrayList<>(games);
                    int totalNumberGame = allGames.size();
                    for (Game game : allGames) {
                        if (isCancelled()) return null;
                        currentNumberGame++;
                        publishProgress(String.format(progressGameName, currentNumberGame, totalNumberGame));
                        writer.beginObject();
                        putNameValue(writer, false, "uuid", game.getUuid());
                        putNameValue(writer, false, "id", game.getId());
                        putNameValue(writer, false, "name", game.getName());
                        putNameValue(writer, false, "modificationDate", game.getModificationDateTime());
                        putNameValue(writer, false, "cooperative", game.getCooperative());
                        putNameValue(writer, false, "highestWins", game.getHighestScoreWins());
                        putNameValue(writer, false, "noPoints", game.getNoPoints());
                        putNameValue(writer, false, "usesTeams", game.getUsesTeams());
                        putNameValue(writer, true, "urlThumb", game.getThumbnailUrl());
                        putNameValue(writer, true, "urlImage", game.getImageUrl());
                        putNameValue(writer, true, "bggName", game.getBggName());
                        putNameValue(writer, true, "bggYear", game.getBggYear());
                        putNameValue(writer, true, "bggId", game.getBggId());
                        putNameValue(writer, true, "designers", game.getDesigners());
                        if (playsToExport == null) {
                            putNameValue(writer, true, "metaData", game.getMetaData());
                            addTagLinks(writer, game.getTagLinks());
                        }
                        // These flags are written as 1 or 0; readGames accepts numbers and
                        // booleans for them.
                        putNameValue(writer, true, "isBaseGame", (game.getBaseGame() == null) ? null : (game.getBaseGame() ? 1 : 0));
                        putNameValue(writer, true, "isExpansion", (game.getExpansion() == null) ? null : (game.getExpansion() ? 1 : 0));
                        putNameValue(writer, true, "rating", game.getRating());
                        putNameValue(writer, true, "minPlayerCount", game.getMinPlayerCount());
                        putNameValue(writer, true, "maxPlayerCount", game.getMaxPlayerCount());
                        putNameValue(writer, true, "minPlayTime", game.getMinPlayTime());
                        putNameValue(writer, true, "maxPlayTime", game.getMaxPlayTime());
                        putNameValue(writer, true, "minAge", game.getMinAge());
                        // preferredImage, previouslyPlayedAmount and the copies array belong to a
                        // full backup only; the copies array is written even when the game has no
                        // copies.
                        if (playsToExport == null) {
                            putNameValue(writer, true, "preferredImage", game.getPreferredImage());
                            putNameValue(writer, true, "previouslyPlayedAmount", game.getPreviouslyPlayedAmount());

                            writer.name("copies");
                            writer.beginArray();
                            for (GameCopy copy : game.getCopies()) {
                                writer.beginObject();
                                putNameValue(writer, false, "uuid", copy.getUuid());
                                putNameValue(writer, false, "modificationDate", copy.getModificationDateTime());
                                putNameValue(writer, true, "metaData", copy.getMetaData());

                                putNameValue(writer, true, "bggCollId", copy.getBggCollectionId());
                                putNameValue(writer, true, "statusOwned", copy.getStatusOwned());
                                putNameValue(writer, true, "statusWishlist", copy.getStatusWishlist());
                                putNameValue(writer, true, "statusWantToPlay", copy.getStatusWantToPlay());
                                putNameValue(writer, true, "statusWantInTrade", copy.getStatusWantInTrade());
                                putNameValue(writer, true, "statusForTrade", copy.getStatusForTrade());
                                putNameValue(writer, true, "statusPrevOwned", copy.getStatusPreviouslyOwned());
                                putNameValue(writer, true, "statusPreordered", copy.getStatusPreordered());
                                putNameValue(writer, true, "statusWantToBuy", copy.getStatusWantToBuy());
                                putNameValue(writer, true, "wishlistStatus", copy.getWishlistStatus());
                                putNameValue(writer, true, "versionName", copy.getVersionName());
                                putNameValue(writer, true, "bggVersionId", copy.getBggVersionId());
                                putNameValue(writer, true, "bggUserName", copy.getBggUserName());
                                putNameValue(writer, true, "gameName", copy.getGameName());
                                putNameValue(writer, true, "year", copy.getYearPublished());
                                putNameValue(writer, true, "urlImage", copy.getImageUrl());
                                putNameValue(writer, true, "urlThumb", copy.getThumbUrl());

                                writer.endObject();
                            }
                            writer.endArray();
                        }
                        writer.endObject();
                    }

                    writer.endArray();

                    writer.name("plays");
                    writer.beginArray();

                    String progressPlayName = context.getString(R.string.export_plays_progress);
                    int currentNumberPlay = 0;
                    // A full backup loads the plays with their scores through the DataLoader;
                    // share mode writes the given list in its own order.
                    ArrayList<Play> allPlays = (playsToExport != null) ? playsToExport : dataLoader.getPlaysIncludingScores(-1L, null, null, false);
                    int totalNumberPlay = allPlays.size();
                    for (Play play : allPlays) {
                        if (isCancelled()) return null;
                        currentNumberPlay++;
                        publishProgress(String.format(progressPlayName, currentNumberPlay, totalNumberPlay));
                        writer.beginObject();
                        // uuid, dates and core flags use REQ, so these keys are present on every
                        // play even when their value is null.
                        putNameValue(writer, false, "uuid", play.getUuid());
                        putNameValue(writer, false, "modificationDate", play.getModificationDateTime());
                        putNameValue(writer, false, "entryDate", play.getEntryDateTime());
                        putNameValue(writer, false, "playDate", play.getPlayDateTime());
                        putNameValue(writer, false, "usesTeams", play.getUsesTeams());
                        putNameValue(writer, false, "durationMin", play.getDuration());
                        putNameValue(writer, false, "ignored", play.getIgnoreStats());
                        putNameValue(writer, false, "manualWinner", play.getManualWinner());
                        putNameValue(writer, false, "rounds", play.getRounds());
                        if (playsToExport == null)
                            putNameValue(writer, true, "bggId", play.getBggId());
                        if (playsToExport == null)
                            putNameValue(writer, true, "bggLastSync", play.getLastBggSync());
                        if (playsToExport == null)
                            putNameValue(writer, true, "importPlayId", play.getImportPlayId());
                        // The scoresheet is written as stored in both modes.
                        putNameValue(writer, true, "scoresheet", play.getScoresheet());
                        // Location and game are referenced by database id, the same ids their
                        // sections wrote above, so readPlays can resolve them through its maps.
                        putNameValue(writer, true, "locationRefId", play.getPlayLocationId());
                        putNameValue(writer, true, "gameRefId", play.getPlayedGameId());
                        putNameValue(writer, true, "board", play.getBoard());
                        putNameValue(writer, true, "comments", play.getComments());
                        if (playsToExport == null)
                            putNameValue(writer, true, "rating", play.getRating());
                        if (playsToExport == null)
                            putNameValue(writer, true, "nemestatsId", play.getNemestatsId());
                        putNameValue(writer, true, "scoringSetting", play.getScoringSetting());
                        if (playsToExport == null)
                            putNameValue(writer, true, "playImages", play.getImageUrl());
                        if (playsToExport == null) {
                            putNameValue(writer, true, "metaData", play.getMetaData());
                            addTagLinks(writer, play.getTagLinks());
                        } else {
                            String metaData = null;
                            Object meta = AppUtils.valueForKeyInMetaData("isOnlinePlay", play.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isOnlinePlay", meta, metaData);
                            Integer usedGameCopy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", play.getMetaData());
                            if (usedGameCopy != null) {
                                if (usedGameCopy == 1) {
                                    //game copy
                                    metaData = AppUtils.setValueForKeyInMetaData("playerRefId", mainPlayerId, metaData);
                                    meta = AppUtils.valueForKeyInMetaData("playGameCopyUuid", play.getMetaData());
                                    if (meta instanceof String) {
                                        String gameUUID = (String) meta;
                                        GameCopy gameCopy = GameCopy.getInstance(context, gameUUID);
                                        if (gameCopy != null) {
                                            BGGBoardGameVersion bggVersion = new BGGBoardGameVersion();
                                            // A copy without a version id gets "0" as its object
                                            // id.
                                            bggVersion.setObjectId((gameCopy.getBggVersionId() == null) ? "0" : gameCopy.getBggVersionId().toString());
                                            bggVersion.setName(gameCopy.getName());
                                            bggVersion.setLinkedName(gameCopy.getGameName());
                                            bggVersion.setVersionName(gameCopy.getVersionName());
                                            bggVersion.setImageUrl(gameCopy.getImageUrl());
                                            bggVersion.setThumbUrl(gameCopy.getThumbUrl());
                                            bggVersion.setLanguages((String) AppUtils.valueForKeyInMetaData("VersionLanguages", gameCopy.getMetaData()));
                                            bggVersion.setPublishers((String) AppUtils.valueForKeyInMetaData("VersionPublishers", gameCopy.getMetaData()));
                                            bggVersion.setYearPublished(gameCopy.getYearPublished());
                                            metaData = AppUtils.setValueForKeyInMetaData("playGameBggVersion", bggVersion.jsonValue(), metaData);
                                        }
                                    }
                                } else if (usedGameCopy == 2) {
                                    //bggversion or uuid ref
                                    meta = AppUtils.valueForKeyInMetaData("playGameBggVersion", play.getMetaData());
                                    if (meta != null)
                                        metaData = AppUtils.setValueForKeyInMetaData("playGameBggVersion", meta, metaData);
                                    meta = AppUtils.valueForKeyInMetaData("playGameOwnerUuid", play.getMetaData());
                                    if (meta instanceof String) {
                                        String gameOwnerUUID = (String) meta;
                                        // The owner is looked up by uuid on this device; its
                                        // database id resolves on import only if that player was
                                        // also written to the players section.
                                        Player player = Player.getInstance(context, gameOwnerUUID);
                                        if (player != null)
                                            metaData = AppUtils.setValueForKeyInMetaData("playerRefId", player.getId(), metaData);
                                    }
                                }
                                //exported plays never refer to a local game copy
                                metaData = AppUtils.setValueForKeyInMetaData("playUsedGameCopy", 2, metaData);
                            }
                            if (metaData != null)
                                putNameValue(writer, true, "metaData", metaData);
                        }

                        // Scores and expansion plays are written in both modes; an empty list
                        // still writes an empty array.
                        writer.name("playerScores");
                        writer.beginArray();
                        for (Play.PlayerScore score : play.getScores()) {
                            writer.beginObject();
                            putNameValue(writer, false, "score", score.getScore());
                            putNameValue(writer, false, "winner", score.getWin());
                            putNameValue(writer, false, "newPlayer", score.getNewPlayer());
                            putNameValue(writer, false, "startPlayer", score.getStartPlayer());
                            // playerRefId is left out for a score without a player, which
                            // readScores then leaves with a null player.
                            putNameValue(writer, true, "playerRefId", score.getPlayerId());
                            putNameValue(writer, true, "role", score.getRole());
                            putNameValue(writer, true, "anonymousName", score.getAnonymousName());
                            putNameValue(writer, true, "rank", score.getRank());
                            putNameValue(writer, true, "teamRole", score.getTeamRole());
                            putNameValue(writer, true, "seatOrder", score.getSeatOrder());
                            putNameValue(writer, true, "team", score.getTeam());
                            putNameValue(writer, true, "startPosition", score.getStartPosition());
                            putNameValue(writer, true, "metaData", score.getMetaData());
                            writer.endObject();
                        }
                        writer.endArray();

                        writer.name("expansionPlays");
                        writer.beginArray();
                        for (Play.ExpansionPlay expPlay : play.getExpansionPlays()) {
                            writer.beginObject();
                            putNameValue(writer, true, "gameRefId", expPlay.getExpansionGameId());
                            // bggId and metadata of expansion plays belong to a full backup only.
                            if (playsToExport == null)
                                putNameValue(writer, true, "bggId", expPlay.getBggId());
                            if (playsToExport == null)
                                putNameValue(writer, true, "metaData", expPlay.getMetaData());
                            writer.endObject();
                        }
                        writer.endArray();
                        writer.endObject();
                    }

                    writer.endArray();

                    // Challenges and deleted objects belong to a full backup only; readJson's
                    // passes skip the deletedObjects key.
                    if (playsToExport == null) {
                        writer.name("challenges");
                        writer.beginArray();

                        String progressChallengeName = context.getString(R.string.export_challenges_progress);
                        int currentNumberChallenge = 0;
                        ArrayList<Challenge> allChallenges = dataLoader.getAllChallenges();
                        int totalNumberChallenge = allChallenges.size();
                        for (Challenge challenge : allChallenges) {
                            if (isCancelled()) return null;
                            currentNumberChallenge++;
                            publishProgress(String.format(progressChallengeName, currentNumberChallenge, totalNumberChallenge));
                            writer.beginObject();
                            putNameValue(writer, false, "uuid", challenge.getUuid());
                            putNameValue(writer, false, "name", challenge.getName());
                            putNameValue(writer, false, "modificationDate", challenge.getModificationDateTime());
                            putNameValue(writer, false, "type", challenge.getType());
                            putNameValue(writer, false, "autoFill", challenge.getAutofill());
                            putNameValue(writer, false, "startDate", challenge.getStartDate());
                            putNameValue(writer, false, "endDate", challenge.getEndDate());
                            putNameValue(writer, false, "hardCore", challenge.getHardcore());
                            putNameValue(writer, false, "completed", challenge.getCompleted());
                            putNameValue(writer, false, "value1", challenge.getValue1());
                            putNameValue(writer, true, "value2", challenge.getValue2());
                            putNameValue(writer, true, "excludedPlayUuids", challenge.getExcludedPlayUuids());
                            putNameValue(writer, true, "playerUuids", challenge.getPlayerUuids());
                            putNameValue(writer, true, "metaData", challenge.getMetaData());
                            writer.name("games");
                            writer.beginArray();
                            for (Challenge.ChallengeGame challengeGame : challenge.getGames()) {
                                writer.beginObject();
                                putNameValue(writer, false, "dontInclude", challengeGame.getDontInclude());
                                putNameValue(writer, false, "gameRefId", challengeGame.getGameId());
                                writer.endObject();
                            }
                            writer.endArray();
                            writer.endObject();
                        }

                        writer.endArray();

                        writer.name("deletedObjects");
                        writer.beginArray();
                        for (DeletedObject deletedObject : dataLoader.getAllDeletedObjects()) {
                            if (isCancelled()) return null;
                            writer.beginObject();
                            putNameValue(writer, false, "uuid", deletedObject.getUuid());
                            putNameValue(writer, false, "modificationDate", deletedObject.getModificationDateTime());
                            putNameValue(writer, false, "objectType", deletedObject.getObjectType());
                            putNameValue(writer, true, "externalId", deletedObject.getExternalId());
                            putNameValue(writer, true, "lastCloudSync", deletedObject.getLastCloudSync());
                            putNameValue(writer, true, "deletionSource", deletedObject.getDeletionSource());
                            writer.endObject();
                        }

                        writer.endArray();
                    }

                    writer.name("userInfo");
                    writer.beginObject();
                    // meRefId is written in both modes and left out when no exported player is
                    // flagged as me.
                    putNameValue(writer, true, "meRefId", mainPlayerId);
                    if (playsToExport == null) {
                        putNameValue(writer, true, "cloudEmail", AppUtils.getSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", null));
                        putNameValue(writer, true, "bggUsername", AppUtils.getSharedPreferenceStringSecure(context, "BGGUserName", null));

                        // exportDate, appVersion, systemVersion and device describe the export;
                        // readJson's userInfo loop skips them.
                        putNameValue(writer, true, "exportDate", jsonDateTimeFormat.format(new Date()));

                        //info for troubleshooting
                        String versionName = "unknown";
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            // versionCode is an int and fills the %2$d slot; a
                            // NameNotFoundException leaves the text "unknown".
                            versionName = String.format("v%1$s (%2$d)", packageInfo.versionName, packageInfo.versionCode);
                        } catch (PackageManager.NameNotFoundException nnfEx) {
                        }
                        String osVersion = String.format("Android %1$s (%2$d)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
                        String deviceName = String.format("%1$s %2$s", Build.DEVICE, Build.MODEL);

                        putNameValue(writer, true, "appVersion", versionName);
                        putNameValue(writer, true, "systemVersion", osVersion);
                        putNameValue(writer, true, "device", deviceName);
                    }
                    writer.endObject();

                    writer.endObject();

                    // Closing the writer flushes it and closes the wrapped stream, which is how
                    // the exported file is finished on success.
                    writer.close();

                    // Null tells onPostExecute the export succeeded and an error text tells it the
                    // export failed; a cancelled run also returns null, but onCancelled runs
                    // instead.
                    return null;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    callback.completed();
                } else {
                    callback.failed(error);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // cancel(true) is asked for from the main thread; the loops above return at their
                // next isCancelled check.
                if (callback.progressUpdateCheckCancel(values[0])) {
                    cancel(true);
                }
            }

            @Override
            protected void onCancelled() {
                callback.cancelled();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Copies the selected ScorePal .realm file into app storage, reads its plays
     * and returns them as BGS import JSON, or null after showing an alert.
     */
    @Nullable
    public String convertRealmFile(Activity activity, Uri uri)
    {
        // Any Throwable from the steps below is passed to rethrow$, so checked exceptions leave
        // this method unchecked.
        try {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File realmFile = null;
            // The uri's content is copied into a file in the app's files directory, because the
            // realm configuration below is given that file's path.
            try {
                Log.d("SettingsExport", "Copying .realm file");
                ContentResolver contentResolver = activity.getContentResolver();
                AppUtils.getContentName(contentResolver, uri);
                inputStream = contentResolver.openInputStream(uri);

                realmFile = new File(activity.getFilesDir(), "scorepal.realm");
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(realmFile)));

                // Copies in 8192-byte chunks; read returns -1 at the end of the stream, and the >
                // 0 test ends the loop there.
                byte[] buffer = new byte[8192];
                int read;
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

            // A copy failure was only logged above; this test decides whether a conversion is
            // tried or the could-not-read alert is shown.
            if (realmFile != null && realmFile.exists()) {
                try {
                    Realm.init(activity);
                    // The configuration opens the copied file read-only under its own name with a
                    // fixed schema version, and allowQueriesOnUiThread lets findAll run on the
                    // calling thread.
                    RealmConfiguration configuration = new RealmConfiguration.Builder()
                            .assetFile(realmFile.getAbsolutePath())
                            .name(realmFile.getName())
                            .schemaVersion(22L)
                            .readOnly()
                            .allowQueriesOnUiThread(true)
                            .build();
                    Realm.setDefaultConfiguration(configuration);
                    Realm realm = Realm.getInstance(configuration);
                    RealmResults<PlayRealm> playRealms = realm.where(PlayRealm.class).findAll();
                    // The conversion runs on a new helper instance, which has its own date format.
                    JSONObject bgs_json = new ImportExportHelper().createBgsPlayFromScorePalPlays(activity, playRealms);
                    // The realm is closed before the copied file is deleted.
                    realm.close();
                    realmFile.delete();

                    // A null result means the conversion logged an exception; the user sees a
                    // generic alert and the caller gets null.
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
     * Lets a caught Throwable leave a method without a throws clause: unchecked ones as they are,
     * checked ones wrapped.
     */
    private static RuntimeException rethrow$(Throwable throwable) {
        // An Error is thrown here directly; any other Throwable is returned for the caller's throw
        // statement, wrapped unless it is already unchecked.
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        return throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
    }


    /**
     * Builds an import document from online-play records: an app player with file id 0 that
     * meRefId points to, one shared location with id 1, a player for each distinct numeric player
     * id, a game for each distinct game id, and a play for each record in date order. Each
     * record's jsonObject supplies comma-separated player_names, players, ranks and scores lists,
     * read in step by index. Returns null after logging when any JSON access fails.
     */
    public JSONObject createBgsPlayFromBgaPlays(Context context, List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> importedOnlinePlays, HashMap<Integer, HashMap<String, Object>> gameInfoMapping, Integer myPlayerId) {
        Exception exception;
        try {
            // One timestamp text serves all the modification dates in this document.
            String currentSqlDate = jsonDateTimeFormat.format(new Date());

            JSONObject bgs_json = new JSONObject();

            JSONObject userInfo = new JSONObject();
            bgs_json.put("userInfo", userInfo);
            // meRefId 0 refers to the app player written with id 0, so readJson resolves myPlayer
            // to that player.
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
            // Location id 1 is the value that the locationRefId of each play below refers to.
            autoImportLocation.put("id", 1);
            autoImportLocation.put("uuid", "BoardGameArena");
            autoImportLocation.put("name", "Board Game Arena");
            autoImportLocation.put("modificationDate", currentSqlDate);


            // Keep track of game and players to add to JSON
            HashSet<Integer> distinctGames = new HashSet<>();
            HashSet<Integer> distinctPlayers = new HashSet<>();

            //Iterate over importedOnlinePlays
            Collections.sort(importedOnlinePlays, Comparator.comparing(playImport -> playImport.playDateTime));

            // The list was sorted by playDateTime in place just above, changing the caller's list;
            // plays, players and games are therefore written in date order.
            for (SettingsImportYucataBgaFragment.ImportedOnlinePlay onlinePlay : importedOnlinePlays) {

                String playId = onlinePlay.importerUniqueId;
                JSONObject curPlay = onlinePlay.jsonObject;
                // The four lists are split on commas and read by the same index; a names, ranks or
                // scores list shorter than the players list throws and ends the conversion with
                // null.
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


                // Starts true and turns false at the first score other than "0"; an empty score
                // text also counts as not zero.
                boolean isZeroZero = true;

                //Place every player score in this array
                for (int i = 0; i < playerIds.length; i++) {
                    Integer curPlayerId = null;
                    // A player id that is not a number skips that position entirely, score
                    // included.
                    try {curPlayerId = Integer.parseInt(playerIds[i]);} catch (Exception e) {}
                    if(curPlayerId != null) {
                        String curPlayerName = playerNames[i];

                        if (!distinctPlayers.contains(curPlayerId)) {
                            distinctPlayers.add(curPlayerId);

                            JSONObject bgs_player = new JSONObject();
                            players.put(bgs_player);

                            // An empty name becomes the localized anonymous text, while the
                            // bgaUsername metadata keeps the raw name.
                            String finalPlayerName = curPlayerName.length() == 0 ? context.getString(R.string.anonymous) : curPlayerName;
                            bgs_player.put("name", finalPlayerName);
                            bgs_player.put("id", curPlayerId);
                            // Integer.equals also copes with a null myPlayerId, which simply
                            // matches no one.
                            if (curPlayerId.equals(myPlayerId))
                                bgs_player.put("thisIsMe", true);
                            // A uuid derived from the source id lets a later import of the same
                            // player find the stored row by uuid.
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
                        // A rank of 0 or less, or one that is not a number, writes the score
                        // without a rank or winner flag.
                        if (curPlayerRank != null && curPlayerRank > 0) {
                            ranksUsed.add(curPlayerRank);
                            bgs_playerScore.put("rank", curPlayerRank);

                            // A solo play whose score starts with "-" counts as a loss: winner is
                            // false, and the score is written unless it is exactly "-1". So "-5"
                            // keeps score "-5", while "-1" writes no score.
                            if(playerIds.length == 1 && playerScores[i].startsWith("-")) {
                                bgs_playerScore.put("winner", false);
                                if(!playerScores[i].equals("-1"))
                                    bgs_playerScore.put("score", playerScores[i]);
                            } else {
                                // Otherwise rank 1 marks a winner, and ties at rank 1 give
                                // several; the winners are collected so the rule below can clear
                                // them.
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
                    // Two players scoring "0" with ranks 1 and 1 give ranksUsed {1}, so both
                    // winner flags are cleared; ranks 1 and 2 give two distinct ranks and the
                    // winner stays.
                    for (JSONObject winner : winners)
                        winner.put("winner", false);
                }


                // getInt throws when game_id is absent, ending the conversion with null.
                int curGameId = curPlay.getInt("game_id");
                if (!distinctGames.contains(curGameId)) {
                    distinctGames.add(curGameId);

                    // gameInfoMapping needs an entry for each game id met; without one curGameInfo
                    // is null and the next line throws.
                    HashMap<String, Object> curGameInfo = gameInfoMapping.get(curGameId);
                    Integer bggId = (Integer) curGameInfo.get("bggId");
                    String curGameName = (String) curGameInfo.get("name");
                    // The name comes from the mapping, then from the record's gameName, then the
                    // localized no-name text.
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
                    // A bggId of 0 or null is left out of the game entry.
                    if(bggId != null && bggId != 0)
                        bgs_game.put("bggId", bggId);
                }

                bgs_play.put("gameRefId", curGameId);
                bgs_play.put("locationRefId", 1); // reference the BGA location

                // The importer's unique id goes into importPlayId and again as sourceId in the
                // play metadata.
                bgs_play.put("importPlayId", playId);
                bgs_play.put("rounds", 0);
                bgs_play.put("playDate", jsonDateTimeFormat.format(onlinePlay.playDateTime));
                if(onlinePlay.durationMin != null)
                    bgs_play.put("durationMin", onlinePlay.durationMin);

                // Reusing a stored play's uuid makes the import update that play: no
                // modificationDate is written, so readPlays stamps the import time, which wins the
                // date check. Otherwise a random uuid creates a new play.
                if(onlinePlay.existingPlayUuid != null)
                    bgs_play.put("uuid", onlinePlay.existingPlayUuid);
                else
                    bgs_play.put("uuid", UUID.randomUUID().toString());

                String metaDataPlay = AppUtils.setValueForKeyInMetaData("sourceId", playId, null);
                // playUsedGameCopy 2 and isOnlinePlay 1 match what createBgsPlayFromYucataPlays
                // writes for its plays.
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
        // One timestamp text serves the modification dates of the players, game and location built
        // here.
        String currentTimeStamp = jsonDateTimeFormat.format(new Date());

        // sourceName is required; getString throws a JSONException, which this method passes on to
        // its caller.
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
        // The app player takes id 0, which meRefId points to; its uuid is sourceName unless
        // sourceAppId replaces it with "AppImport-" plus the id.
        importAppPlayer.put("id", 0);

        importAppPlayer.put("uuid", sourceName);
        importAppPlayer.put("name", sourceName);

        String metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", 1, null);
        // autoImportableFrom is copied into userInfo when the payload has it.
        if(createPlayJson.has("autoImportableFrom")){
            int autoImportableFrom = createPlayJson.getInt("autoImportableFrom");
            userInfo.put("autoImportableFrom", autoImportableFrom);
        }

        if(createPlayJson.has("sourceAppId")) {
            int sourceAppId = createPlayJson.getInt("sourceAppId");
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
        // Players get file ids by position starting at 1, so the third entry gets id 3, and id 0
        // stays with the app player.
        for (int i = 1; i <= createPlayJsonPlayers.length(); i++) {
            JSONObject player = createPlayJsonPlayers.getJSONObject(i - 1);
            JSONObject bgsPlayer = new JSONObject();

            players.put(bgsPlayer);

            bgsPlayer.put("name", player.get("name"));
            bgsPlayer.put("id", i);
            // The uuid is the source player id as text, so the same source player finds its stored
            // row on a later import.
            bgsPlayer.put("uuid", player.get("sourcePlayerId") + "");

            // The metadata is a JSON object text holding the source id as a string value.
            String metaDataPlayer = "{\"sourceId\":\"" + player.get("sourcePlayerId") + "\"}";
            bgsPlayer.put("metaData", metaDataPlayer);

            bgsPlayer.put("modificationDate", currentTimeStamp);

            //Add player score to separate array
            final JSONObject bgs_playerScore = new JSONObject();
            playerScores.put(bgs_playerScore);

            bgs_playerScore.put("playerRefId", i);
            bgs_playerScore.put("rank", player.opt("rank"));
            // Team names get numbers by first appearance: players on "Red", "Blue", "Red" get
            // teams "0", "1", "0". The team name goes into role and the player's own role into
            // teamRole, and the play is marked as using teams.
            Object teamName = player.opt("team");
            if(teamName != null) {
                String teamNameS = teamName + "";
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
            // optString returns an empty string when scoreUuid is absent, so no score metadata is
            // written then.
            String scoreUuid = player.optString("scoreUuid");
            if(scoreUuid.length() > 0) {
                bgs_playerScore.put("metaData", AppUtils.setValueForKeyInMetaData("scoreUuid", scoreUuid, null));
            }

            // winner and startPlayer are required booleans; getBoolean throws when either is
            // absent.
            bgs_playerScore.put("winner", player.getBoolean("winner"));
            Object score = player.opt("score");
            // An absent score becomes the empty string and a number becomes its text, so 12 gives
            // "12".
            bgs_playerScore.put("score", (score == null ? "" : (score + "")));
            bgs_playerScore.put("startPlayer", player.getBoolean("startPlayer"));
        }


        // Add Game JSONObject

        JSONObject createPlayJsonGame = createPlayJson.getJSONObject("game");
        JSONArray games = new JSONArray();
        bgs_json.put("games", games);

        JSONObject bgsGame = new JSONObject();
        games.put(bgsGame);

        // The single game takes id 1, which the play's gameRefId uses; its uuid is the source game
        // id as text.
        bgsGame.put("id", 1);
        bgsGame.put("uuid", createPlayJsonGame.get("sourceGameId") + "");
        String metaDataGame = "{\"sourceId\":\"" + createPlayJsonGame.get("sourceGameId") + "\"}";
        bgsGame.put("metaData", metaDataGame);

        bgsGame.put("modificationDate", currentTimeStamp);
        bgsGame.put("name", createPlayJsonGame.get("name"));
        bgsGame.put("highestWins", createPlayJsonGame.getBoolean("highestWins"));
        bgsGame.put("noPoints", createPlayJsonGame.getBoolean("noPoints"));
        // optBoolean gives false when cooperative is absent. opt returns null for absent keys, and
        // org.json's put removes the key for a null value, so absent fields here and on the play
        // below stay absent.
        bgsGame.put("cooperative", createPlayJsonGame.optBoolean("cooperative"));
        bgsGame.put("bggId", createPlayJsonGame.opt("bggId"));


        // Add Location JSONObject

        JSONArray locations = new JSONArray();
        bgs_json.put("locations", locations);

        JSONObject bgsLocation = new JSONObject();
        locations.put(bgsLocation);

        bgsLocation.put("id", 1);
        // optString gives an empty string when location is absent; then a random uuid and the
        // localized no-location name are used, otherwise the location text serves as both uuid and
        // name.
        String createPlayJsonLocation = createPlayJson.optString("location");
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
        // playDate is copied as given, so it must already be in the yyyy-MM-dd HH:mm:ss layout
        // that readPlays parses; get throws when it is absent.
        play.put("playDate", createPlayJson.get("playDate"));
        play.put("comments", createPlayJson.opt("comments"));
        play.put("durationMin", createPlayJson.opt("durationMin"));
        if(playUsesTeams)
            play.put("usesTeams", true);

        // The play uuid is the source play id as text. With no modificationDate, readPlays stamps
        // the import time, so sending the same source play again updates the stored one.
        play.put("uuid", createPlayJson.get("sourcePlayId") + "");
        play.put("metaData", "{\"sourceId\":\"" + createPlayJson.get("sourcePlayId") + "\"}");
        play.put("scoresheet", createPlayJson.opt("scoresheet"));
        play.put("scoringSetting", createPlayJson.opt("scoringSetting"));
        play.put("gameRefId", 1);

        play.put("locationRefId", 1); // reference the location added above

        return bgs_json;
    }


    /**
     * Converts ScorePal plays into a BGS import json object.
     *
     * @param context
     * @param plays
     * @return the json object, or null on failure
     */
    public JSONObject createBgsPlayFromScorePalPlays (Context context, final RealmResults<PlayRealm> plays) {
        // The object is returned from the end of the try; a failure logs and falls through to
        // return null.
        JSONObject jsonObject = null;

        try {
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


            // Plays without a game are skipped entirely, so they add no players, location or
            // entry.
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
                    // Participants without a player are skipped, and their scores are not written.
                    PlayerRealm player = participant.getPlayer();
                    if (player == null) {
                        continue;
                    }


                    // The "PAL-" plus source id uuid lets a later import of the same file find the
                    // stored player by uuid.
                    String uuid = "PAL-" + player.getId();

                    if (!knownPlayers.contains(player.getId())) {
                        knownPlayers.add(player.getId());
                        //add as json object
                        JSONObject jsonPlayerInner = new JSONObject();
                        jsonPlayers.put(jsonPlayerInner);
                        String name = player.getName();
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
                        // A positive anonymous index marks the player as anonymous.
                        if (player.getAnonymousIndex() > 0) {
                            jsonPlayerInner.put("isAnonymous", true);
                        }
                        jsonPlayerInner.put("metaData", metaDataP);
                        jsonPlayerInner.put("modificationDate", nowString);
                    }

                    JSONObject jsonPlayerScore = new JSONObject();
                    jsonPlayerScores.put(jsonPlayerScore);

                    jsonPlayerScore.put("playerRefId", player.getId());
                    if (participant.getFinishPlace() > 0) {
                        jsonPlayerScore.put("rank", participant.getFinishPlace());
                    }
                    jsonPlayerScore.put("winner", participant.isIsWinner());
                    jsonPlayerScore.put("seatOrder", (1 + participant.getOrder())); //ordering starts at 1 instead of 0 here!
                    jsonPlayerScore.put("newPlayer", participant.isIsNew());
                    jsonPlayerScore.put("score", "" + participant.getScore());
                    // scoreUuid uses the same text as the player's uuid, so it is unique per
                    // player within one play but repeats across plays.
                    String metaDataPS = AppUtils.setValueForKeyInMetaData("scoreUuid", "PAL-" + player.getId(), null);
                    jsonPlayerScore.put("metaData", metaDataPS);

                    if (participant.getTeamOrColor() != null) {
                        jsonPlayerScore.put("role", participant.getTeamOrColor());
                    }
                }


                //also: a scoresheet
                ScoreTableRealm scoreTable = play.getScoreTable();
                // The scoresheet is assembled as JSON text by hand: one round holding a row for
                // each score row that has a game round, with each row's scores keyed by player
                // uuid. A row for round "R" with cells "5" and "7" for players 3 and 4 gives
                // "label": "R", "scores": {"PAL-3": "5","PAL-4": "7"}. JSONObject.quote escapes
                // labels and values.
                if (scoreTable != null) {

                    StringBuilder jsonScoreSheet = new StringBuilder();

                    jsonScoreSheet.append("{\"langCode\":\"en\"");
                    if (game.getBggID() > 0) {
                        jsonScoreSheet.append(", \"bggId\": ").append(game.getBggID());
                    }
                    jsonScoreSheet.append(", \"scoreType\": \"bestTotalWins\"");
                    // A winner score type of -1 maps to lowest-wins here and to highestWins false
                    // on the game below.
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
                        if (round == null) {
                            continue;
                        }
                        if (jsonScoreRows.length() > 0) {
                            jsonScoreRows.append(",");
                        }
                        jsonScoreRows.append("{\"templateId\":\"row1\", \"repetition\": 1, \"isExtra\": false, \"repeatable\": true, \"negative\": false");
                        // Commas go only between rows, as the builder adds one before a row when
                        // text is already present.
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
                    // A game is added once by its source id; later plays of it only write
                    // gameRefId.
                    knownGames.add(game.getId());
                    JSONObject jsonGame = new JSONObject();
                    jsonGames.put(jsonGame);
                    jsonGame.put("id", game.getId()); // unique ID within the application
                    jsonGame.put("uuid", "PAL-" + game.getId()); //unique id for the game for this user and this app

                    String metaDataG = AppUtils.setValueForKeyInMetaData("sourceId", game.getId(), null);
                    //add the game notes, if any, to the metaData
                    String gameNotes = game.getRules();
                    // Non-empty game rules are carried into the game metadata under GameNotes.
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
                jsonPlay.put("gameRefId", game.getId());

                LocationRealm location = play.getLocation();
                // A play without a location writes no locationRefId, and readPlays then leaves it
                // without one.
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
                    jsonPlay.put("locationRefId", location.getId());
                }

                jsonPlay.put("importPlayId", play.getId());
                jsonPlay.put("rounds", 0);
                jsonPlay.put("comments", play.getComment());
                // The play date comes from epoch milliseconds and is formatted in local time like
                // the other dates.
                Date date = new Date(play.getDateLong());
                jsonPlay.put("playDate", jsonDateTimeFormat.format(date));
                //duration is in ms
                long duration = play.getDuration();
                // Duration is in milliseconds, made into whole seconds and then rounded to minutes
                // with 30 seconds rounding up; up to 60 seconds gives 1. So 45 s gives 1, 90 s
                // gives 2, 149 s gives 2 and 150 s gives 3.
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
                // The play uuid repeats the source play id, so a later import of the same file
                // matches the stored play.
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
     * Builds an import document from online-play detail records: an app player with id 0, one
     * location with id 1, a game for each distinct IdName numbered 1, 2 and so on by first
     * appearance, a player for each distinct PID, and a play for each record in date order. Scores
     * come from ResultLevel1 unless the game is listed for ResultLevel2, and games in
     * scoreAdjusters have their scores divided. Returns null after logging on a JSON error.
     */
    public JSONObject createBgsPlayFromYucataPlays (Context context,
                                                    final List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> plays,
                                                    Integer userId) {
        JSONObject jsonObject = null;

        try {
            // The stored result is divided by the factor and rounded half up to two decimals, so
            // 135 with factor 10 gives "13.50".
            HashMap<String, BigDecimal> scoreAdjusters = new HashMap();
            scoreAdjusters.put("RajasDice", new BigDecimal(10));
            scoreAdjusters.put("Voluspa", new BigDecimal(10));
            scoreAdjusters.put("FieldsOfArle", new BigDecimal(2));

            //games that report their score in another result field:
            HashMap<String, String> llResultReplacements = new HashMap<>();
            // Games listed here take their score from ResultLevel2 instead of ResultLevel1.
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

            // The list was sorted in place by playDateTime just above, changing the caller's list,
            // so games take their numbers and names from their earliest play.
            for (SettingsImportYucataBgaFragment.ImportedOnlinePlay importedPlay : plays) {
                String playUUID = importedPlay.importerUniqueId;
                JSONObject jsonObj = importedPlay.detailJsonObject;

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
                    // The next game number is the array size plus one, so the first game gets 1
                    // and the second 2.
                    gameRefIdRetrieve = jsonGames.length() + 1;
                    knownGameRef.put(gameName, gameRefIdRetrieve);

                    //and create the game
                    String bggIdS = jsonBaseData.optString("BoardgamegeekId");
                    Integer bggId = null;
                    // A BoardgamegeekId that is not a number throws here and ends the conversion
                    // with null.
                    if (!bggIdS.isEmpty()) {
                        bggId = Integer.parseInt(bggIdS);
                    }

                    JSONObject jsonGame = new JSONObject();
                    jsonGames.put(jsonGame);
                    jsonGame.put("id", gameRefIdRetrieve); // unique ID within the application
                    // The uuid "YUC-" plus IdName lets a later import of the same game find the
                    // stored row.
                    jsonGame.put("uuid", "YUC-" + gameName); //unique id for the game for this user and this app
                    String metaDataG = AppUtils.setValueForKeyInMetaData("sourceId", gameName, null);

                    jsonGame.put("metaData", metaDataG);
                    jsonGame.put("modificationDate", nowString);
                    jsonGame.put("name", displayName);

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

                        // An absent or null Login marks the player as anonymous with the localized
                        // anonymous name.
                        if (nameObj == null || jsonPlayerData.isNull("Login")) {
                            name = context.getString(R.string.anonymous);
                            jsonPlayerInner.put("isAnonymous", true);
                        } else {
                            name = nameObj;
                        }
                        jsonPlayerInner.put("name", name);
                        jsonPlayerInner.put("id", PID); // unique ID within the application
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

                    // optInt gives 0 when FinalPosition is absent; then no rank is written and the
                    // player is not a winner.
                    int rank = jsonPlayerData.optInt("FinalPosition");
                    if (rank > 0) {
                        jsonPlayerScore.put("rank", jsonPlayerData.getInt("FinalPosition"));
                    }
                    jsonPlayerScore.put("winner", rank == 1);
                    Object elo0 = jsonPlayerData.opt("score");
                    // A game listed in llResultReplacements reads ResultLevel2; the PortRoyal
                    // entry switches to it when the board text contains "Expedition required".
                    String scoreResult = llResultReplacements.get(gameName);
                    //if expedition, use ResultLevel2
                    if (gameName.equals("PortRoyal") && customGameName.contains("Expedition required")) {
                        scoreResult = "ResultLevel2";
                    }


                    if (scoreResult == null)
                        scoreResult = "ResultLevel1"; //default ...
                    Integer scoreNumber = null;
                    // The score is written only when the field is present and not null; otherwise
                    // the score is the empty string.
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

                    // optInt gave 0 for an absent StartPlayer, which matches a player only if one
                    // has PID 0.
                    if (startingPlayerPID == PID) {
                        jsonPlayerScore.put("startPlayer", true);
                    }

                    //check on known games, and if there, adjust score ...here
                    BigDecimal factor = scoreAdjusters.get(gameName);

                    // Adjusted only when both a factor and a score exist; the divided value
                    // replaces the score written above.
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
                // A stored play's uuid is reused so the import updates that play, as the missing
                // modificationDate gets the import time; otherwise a random uuid makes a new one.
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
        // Stays null when the stream cannot be opened, so the caller can tell that no export
        // started.
        File dstFile = null;

        try {
            // The file sits at the root of external storage under fileName; FileOutputStream
            // creates it or truncates an existing one.
            dstFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);


            final File fDstFile = dstFile;

            final OutputStream out = new FileOutputStream(dstFile);
            // writeJson returns at once, so the File returned below exists but is complete only
            // when completed() is called.
            writeJson(context, plays, out, new ExportCallback() {
                @Override
                public boolean progressUpdateCheckCancel(String messageToUser) {
                    return callback.progressUpdateCheckCancel(messageToUser);
                }

                @Override
                public void cancelled() {
                    // A cancelled export closes the stream and deletes the partial file before
                    // telling the caller.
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
                    // writer.close() in writeJson has already closed the stream, so this only logs
                    // and forwards.
                    Log.d(getClass().getName(), "Wrote to file: " + fDstFile.getAbsolutePath() + ", exists: " + fDstFile.exists());
                    callback.completed();
                }
            });

            Log.d(getClass().getName(), "Writing to file: " + fDstFile.getAbsolutePath() + ", exists: " + fDstFile.exists());


        } catch (Exception e) {
            // When the stream cannot be opened, no callback fires, and the caller sees only the
            // null return.
            e.printStackTrace();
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
        // Returns true once the task is started, not when the export ends; false means opening the
        // destination failed and no callback fires.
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
                            // After closing, the destination is opened for writing and closed
                            // again with nothing written.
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
                    if (out != null) {
                        try {
                            // writer.close() in writeJson has already closed this stream; errors
                            // from this second close are ignored.
                            out.close();
                        } catch (Exception exc) {
                        }
                    }
                    callback.completed();
                }
            });

            Log.d(getClass().getName(), "Writing to: " + uriDst);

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

        // Without a uri or a string nothing starts, no callback fires, and false is returned.
        if (importFile == null && importString == null)
            return false;


        try {
            // A uri without a path is rejected before any task starts.
            if (importFile != null && importFile.getPath() == null)
                return false;

            // Only a label for the log lines below.
            final String jsonUriFinal = importFile != null ? importFile.toString() : "String";

            // When both a uri and a string are given, readJson reads the uri and ignores the
            // string. The wrapper forwards every callback unchanged and logs on completion.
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

            // Logged when the task has been started; reading happens in the background.
            Log.d(getClass().getName(), "Reading from: " + jsonUriFinal);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // True means the task was started; results arrive through the callback.
        return true;
    }


}
