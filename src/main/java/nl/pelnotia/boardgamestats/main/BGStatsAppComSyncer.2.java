package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.DataClass;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies cloud JSON records into local data objects, matched by uuid, and drives the sync modes.
 */
@SuppressWarnings("SpellCheckingInspection")
public class BGStatsAppComSyncer {
    private String lastAlertText;
    private Context mActivity;

    /**
     * Called when a sync ends; resultFlags carries the result as a bit set.
     */
    public interface SyncCompletionHandler {
        void syncCompleted(int resultFlags);
    }

    private enum GetMode {OPTIONAL, FORCE}

    enum SendMode {OPTIONAL, FORCE}

    /**
     * Uses the same pattern as dateFromCloudDateString so dates round-trip. A null date or a
     * formatting failure gives "".
     */
    private String cloudStringFromDate(Date date) {
        if (date == null) return "";

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return dateFormat.format(date);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    private Challenge copyJsonIntoChallenge(JSONObject source, Challenge destination) throws JSONException {
        // A destination that already has a different uuid is returned unchanged. A missing "uuid"
        // key makes getString throw, and copyJsonIntoObject catches that.
        if (destination.getUuid() != null && !destination.getUuid().equals(source.getString("uuid"))) return destination;

        destination.setUuid(source.getString("uuid"));
        destination.setName(source.getString("name"));
        destination.setType(source.getInt("type"));
        destination.setAutofill((source.getInt("autofill") == 1));
        destination.setHardcore((source.getInt("hardcore") == 1));
        destination.setCompleted((source.getInt("completed") == 1));
        destination.setStartDate(dateFromCloudDateString(source.optString("start_date")));
        destination.setEndDate(dateFromCloudDateString(source.optString("end_date")));
        // Missing values read as 0.
        destination.setValue1(source.optInt("value1"));
        destination.setValue2(source.optInt("value2"));
        destination.setExcludedPlayUuids(source.optString("excluded_play_uuids"));
        destination.setPlayerUuids(source.optString("player_uuids"));
        destination.setMetaData(source.optString("meta_data"));

        String gameUuidString = source.optString("game_uuids");
        // The list is comma separated and a leading '-' marks a game to leave out. Example:
        // "abc,-def" adds abc as included and def as excluded.
        String[] gameUuids = gameUuidString.split(",");
        // The game list is cleared first so a repeated sync does not append duplicates. Unknown
        // local games are dropped silently.
        destination.setGames(new ArrayList<>());
        for (int ix = 0; ix < gameUuids.length; ix++) {
            String uuid = gameUuids[ix];

            // Skips empty entries and a lone "-" from stray commas.
            if (uuid.length() <= 1) continue;

            boolean mustExclude = false;
            if (uuid.charAt(0) == '-') {
                mustExclude = true;
                uuid = uuid.substring(1);
            }

            Game game = Game.getInstance(mActivity, uuid);
            if (game != null) {
                Challenge.ChallengeGame challengeGame = destination.addGameInstance();
                challengeGame.setGame(game);
                challengeGame.setDontInclude(mustExclude);
            }
        }

        return destination;
    }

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

        // The value may arrive as a number or as a string. Only an Integer or the string "-1" is
        // kept; anything else, such as "5" as text or JSON null, is stored as null.
        Object objMinPoints = source.get("min_points_to_win");
        if (objMinPoints instanceof Integer) destination.setMinPointsToWin((Integer) objMinPoints);
        else if ((objMinPoints instanceof String) && objMinPoints.equals("-1")) destination.setMinPointsToWin(-1);
        else destination.setMinPointsToWin(null);

        destination.setLocalImageFileName(source.getString("local_image_file_name"));
        // isNull is true for both a missing key and JSON null, so these nullable fields become
        // null in either case.
        destination.setBaseGame((! source.isNull("is_base_game") ? source.getInt("is_base_game") == 1 : null));
        destination.setExpansion((! source.isNull("is_expansion") ? source.getInt("is_expansion") == 1 : null));
        destination.setMinPlayerCount((! source.isNull("min_player_count") ? source.getInt("min_player_count") : null));
        destination.setMaxPlayerCount((! source.isNull("max_player_count") ? source.getInt("max_player_count") : null));
        destination.setMinPlayTime((! source.isNull("min_play_time") ? source.getInt("min_play_time") : null));
        destination.setMaxPlayTime((! source.isNull("max_play_time") ? source.getInt("max_play_time") : null));
        destination.setMinAge((! source.isNull("min_age") ? source.getInt("min_age") : null));
        destination.setPreferredImage((! source.isNull("preferred_image") ? source.getInt("preferred_image") : null));
        destination.setPreviouslyPlayedAmount((! source.isNull("previously_played_amount") ? source.getInt("previously_played_amount") : null));

        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));

        return destination;
    }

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
        // optInt gives 0 for a missing key, so absent status flags read as false.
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
        // The game is cleared before lookup so a copy whose game is unknown locally ends up with
        // none.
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

        // Nothing changes when the game has never synced or already synced before this copy was
        // modified. Only an equal or later sync date is pulled back below.
        if (game.getLastBggSync() == null || game.getLastBggSync().before(destination.getModificationDateTime())) return destination;

        // Moves the game's last BGG sync to one second before this copy's modification time, so
        // the game's sync date ends up strictly earlier than the copy's change. Example: copy
        // modified 12:00:05 and game synced 12:00:10 gives a game sync time of 12:00:04.
        game.setLastBggSync(new Date(destination.getModificationDateTime().getTime() - 1000L));

        return destination;
    }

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
        // optDouble gives NaN when the key is missing.
        destination.setLatitude(source.optDouble("latitude"));
        destination.setLongitude(source.optDouble("longitude"));
        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));
        destination.setLastBggChange(dateFromCloudDateString(source.optString("last_bgg_change")));

        return destination;
    }

    /**
     * Sets the sync and modification dates, then hands off by runtime type. Any exception is
     * logged and swallowed, so the caller gets a partly filled object. Types not listed here get
     * only the two dates.
     */
    private DataClass copyJsonIntoObject(JSONObject source, DataClass destination) {
        try {
            destination.setLastCloudSync(new Date());
            // The modification date is set before the typed copy runs, because
            // copyJsonIntoGameCopy compares it with the game's last BGG sync.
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
        }

        return destination;
    }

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

        // The scoresheet is only overwritten when the key is present; otherwise the local value
        // stays.
        if (source.has("scoresheet")) destination.setScoresheet(source.getString("scoresheet"));

        copyTagLinksIntoObject(source.getString("tags"), destination);
        destination.setMetaData(source.optString("meta_data"));

        String gameUuid = source.getString("game_uuid");
        // Cleared first so an unknown local game leaves no link instead of the old one.
        destination.setPlayedGame(null);
        if (gameUuid != null) {
            Game game = Game.getInstance(mActivity, gameUuid);
            if (game != null) destination.setPlayedGame(game);
        }

        String locationUuid = source.getString("location_uuid");
        // Cleared first, like the played game, so an unknown location leaves no link.
        destination.setPlayLocation(null);
        if (locationUuid != null) {
            Location location = Location.getInstance(mActivity, locationUuid);
            if (location != null) destination.setPlayLocation(location);
        }

        ArrayList<Play.PlayerScore> scores = new ArrayList<>();
        JSONArray jsonScores = source.getJSONArray("scores");
        JSONObject jsonScore;
        Play.PlayerScore score;
        String playerUuid;
        Player player;
        for (int ix = 0, numScores = jsonScores.length(); ix < numScores; ix++) {
            jsonScore = jsonScores.getJSONObject(ix);
            // Only instances added to the scores list below are kept. Entries with an empty or
            // unknown player uuid are dropped.
            score = destination.createScoreInstance();
            playerUuid = jsonScore.getString("player_uuid");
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

        ArrayList<Play.ExpansionPlay> expansionPlays = new ArrayList<>();
        JSONArray jsonExpansionPlays = source.getJSONArray("expansion_plays");
        JSONObject jsonExpansionPlay;
        Play.ExpansionPlay expansionPlay;
        String expansionGameUuid;
        Game expansionGame;
        for (int ix = 0, numExpansionPlays = jsonExpansionPlays.length(); ix < numExpansionPlays; ix++) {
            jsonExpansionPlay = jsonExpansionPlays.getJSONObject(ix);
            // Expansion entries with an empty or unknown game uuid are dropped the same way.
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

        // Must be read before setName overwrites the name. The cloud is_me flag is only taken
        // while the local player has no name yet, so a stored player keeps its own flag.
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

    private void copyTagLinksIntoObject(String tagLinks, TaggableDataClass destination) {
        // A null or empty tags string leaves existing links untouched. An empty JSON array "[]"
        // would instead remove them all.
        if (tagLinks == null || tagLinks.length() == 0) return;

        try {
            JSONArray tagLinkArray = new JSONArray(tagLinks);

            List<TagLink> tagLinksToRemove = new ArrayList<>();
            List<String> cloudUuids = new ArrayList<>();

            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mActivity);

            // An object without a database id is written first, so the tag link changes below run
            // on a stored object.
            if (destination.getId() == null) {
                databaseHelper.update(destination);
            }

            // Local links are matched to cloud entries by tag uuid. Matches get the cloud pin id
            // and meta data; unmatched links are queued for removal.
            for (TagLink tagLink: destination.getTagLinks()) {
                if (tagLink.getTag() == null) continue;

                // Collects the uuids of local links so the second loop only adds tags that were
                // not already linked.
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

            // Cloud entries with no local link become new links. Tags not found locally are
            // skipped.
            for (int i = 0; i < tagLinkArray.length(); i++) {
                JSONObject jsonObject = tagLinkArray.getJSONObject(i);
                String uuid = jsonObject.getString("uuid");

                if (cloudUuids.contains(uuid)) continue; // This tag link has been handled above

                // New tag link on the cloud, so insert.
                Tag tag = Tag.getInstance(mActivity, uuid);
                if (tag == null) {
                    Log.d(getClass().getName(), "copyTagLinksIntoObject: didn't find tag with uuid " + uuid);
                    continue;
                }

                // optLong() returns 0 when a JSON null value is found.
                Long pinId = jsonObject.optLong("pinId");
                destination.addTag(tag, jsonObject.optString("metaData"), pinId);
            }

            // Removal waits until after the loops so the link list is not changed while it is
            // being iterated.
            for (TagLink tagLinkToRemove: tagLinksToRemove) {
                destination.removeTag(tagLinkToRemove.getTag());
            }
        } catch (JSONException e) {
            Log.d(getClass().getName(), "copyTagLinksIntoObject: " + e);
        }
    }

    private Date dateFromCloudDateString(String dateString) {
        // The all-zero date string is treated like an empty date. Any unparsable string also gives
        // null.
        if (dateString == null || dateString.length() == 0 || dateString.equals("0000-00-00 00:00:00")) {
            // Support for empty dates
            return null;
        }

        // A new formatter is made per call because SimpleDateFormat keeps state and is not thread
        // safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return dateFormat.parse(dateString);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Keeps the shown text in lastAlertText before displaying it.
     */
    private AlertDialog displayAlert(String title, String text, String tag, DialogInterface.OnDismissListener dismissListener) {
        lastAlertText = text;
        return AppUtils.displayAlert(mActivity, title, text, tag, dismissListener);
    }

    /**
     * The first sync forces sending local objects but only fetches from the cloud when needed.
     */
    private void doFirstSync(SyncCompletionHandler completionHandler) {
        this.syncAllObjects(SendMode.FORCE, GetMode.OPTIONAL, completionHandler);
    }

    /**
     * A full resync forces both sending and fetching.
     */
    private void doFullResync(SyncCompletionHandler completionHandler) {
        this.syncAllObjects(SendMode.FORCE, GetMode.FORCE, completionHandler);
    }

    /**
     * Shorthand that always passes false as the first argument.
     */
    private void doLockForCollectionSync(CollectionSyncLockReturn completionHandler) {
        doLockForCollectionSync(false, completionHandler);
    }

    /**
     * Reports the outcome of a collection sync lock request, including who holds the lock when it
     * is taken.
     */
    public interface CollectionSyncLockReturn {
        void lockResult(boolean success, boolean wasUnlock, boolean timedOut, Integer lockHolderId, String lockHolderEmail);
    }
}
