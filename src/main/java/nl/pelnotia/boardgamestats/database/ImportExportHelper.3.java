package nl.pelnotia.boardgamestats.database;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.JsonWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class ImportExportHelper {

    /**
     * After a run, either completed or failed is called, or cancelled is called instead of both;
     * AsyncTask never delivers onPostExecute for a cancelled task. progressUpdateCheckCancel
     * returns true to ask for cancellation.
     */
    public interface ExportCallback {
        void completed();
        void cancelled();
        void failed(String error);
        boolean progressUpdateCheckCancel(String progress);
    }

    /**
     * Two modes. With playsToExport null this writes a full backup of every table. With a list it
     * writes a shareable file holding only those plays and what they reference, with account-bound
     * fields left out.
     */
    private void writeJson(Context context, ArrayList<Play> playsToExport, OutputStream outputStream, ExportCallback callback) {
        // Runs the whole export on a worker thread and reports back through the callback; the
        // parallel pool executor lets it run beside other tasks instead of waiting in the serial
        // queue.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    DataLoader dataLoader = AppUtils.getDataLoader(context);

                    HashSet<Player> players = null;
                    HashSet<Game> games = null;
                    HashSet<Location> locations = null;

                    // In share mode, every game, expansion, location and player a play refers to
                    // is gathered first. That way the gameRefId, locationRefId and playerRefId
                    // values written later can point to entries inside the same file. The sets
                    // keep each referenced object once, as far as the model classes' equality
                    // allows.
                    if (playsToExport != null) {
                        games = new HashSet<>();
                        players = new HashSet<>();
                        locations = new HashSet<>();

                        // The "me" player is always exported in share mode, even when absent from
                        // every play, so mainPlayerId can be found in the players loop. meRefId
                        // and game-copy owner refs depend on it.
                        players.add(Player.getMeInstance(context));

                        for (Play play : playsToExport) {
                            // Plays may lack a game or location, and scores may lack a player
                            // (anonymous names), so nulls are skipped rather than added to the
                            // sets.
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

                    // UTF-8 is set explicitly so the file does not depend on the platform's
                    // default charset.
                    JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.beginObject();

                    // The explanatory "about" text is written first, only in share files, so it is
                    // the first thing seen when the file is opened as plain text.
                    if (playsToExport != null)
                        writer.name("about").value("This is a Play file that can be read by Board Game Stats. If you see this text, try to use a share, export or open-in function to open it with Board Game Stats.");

                    // Tags and groups are part of full backups only; share files never contain
                    // them.
                    if (playsToExport == null) {
                        writer.name("tags");
                        writer.beginArray();

                        String progressTagName = context.getString(R.string.export_tags_progress);
                        int currentNumberTag = 0;
                        ArrayList<Tag> allTags = dataLoader.getAllTags();
                        int totalNumberTag = allTags.size();
                        for (Tag tag : allTags) {
                            // Each item checks for cancellation, so a cancel requested through the
                            // progress callback stops the export within one item. A return here
                            // skips close(), so the output holds an incomplete document.
                            if (isCancelled()) return null;
                            currentNumberTag++;
                            // The progress string is formatted with the 1-based current item and
                            // the total, for example 3 and 10 for the third of ten tags. The same
                            // pattern is used for each section below.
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
                        // Groups and deleted objects publish no progress, so the callback cannot
                        // request a cancel while they are being written; only earlier requests are
                        // seen here.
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

                    // Players must be written before plays. This loop sets mainPlayerId, which the
                    // plays section and userInfo read later.
                    writer.name("players");
                    writer.beginArray();

                    String progressPlayerName = context.getString(R.string.export_players_progress);
                    int currentNumberPlayer = 0;
                    // A full backup lists players alphabetically. In share mode they come from a
                    // HashSet, so their order is unspecified.
                    ArrayList<Player> allPlayers = (players == null) ? dataLoader.getAllPlayers(AppUtils.SortOption.ALPHABETICAL, false, true) : new ArrayList<>(players);
                    int totalNumberPlayer = allPlayers.size();
                    Long mainPlayerId = null;
                    for (Player player : allPlayers) {
                        if (isCancelled()) return null;
                        currentNumberPlayer++;
                        publishProgress(String.format(progressPlayerName, currentNumberPlayer, totalNumberPlayer));
                        // Only the first player flagged as "me" counts; any later one is ignored.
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
                            // Shared players carry only the isAppPlayer, isNpc and playerAvatar
                            // metadata keys, rebuilt into a fresh string starting from null. If
                            // none of them is present, no metaData field is written.
                            String metaData = null;
                            Object meta = AppUtils.valueForKeyInMetaData("isAppPlayer", player.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isAppPlayer", meta, metaData);
                            meta = AppUtils.valueForKeyInMetaData("isNpc", player.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isNpc", meta, metaData);
                            meta = player.getMeta("playerAvatar");
                            // playerAvatar is copied only when it is a map; a value of any other
                            // type is dropped.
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
                    // Full backups sort locations alphabetically; share mode uses the collected
                    // set.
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
                    // Same rule as players and locations: all games sorted alphabetically in a
                    // full backup, only referenced games in a share.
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
                        // Base-game and expansion flags are written as 1 or 0, and stay null when
                        // unknown.
                        putNameValue(writer, true, "isBaseGame", (game.getBaseGame() == null) ? null : (game.getBaseGame() ? 1 : 0));
                        putNameValue(writer, true, "isExpansion", (game.getExpansion() == null) ? null : (game.getExpansion() ? 1 : 0));
                        putNameValue(writer, true, "rating", game.getRating());
                        putNameValue(writer, true, "minPlayerCount", game.getMinPlayerCount());
                        putNameValue(writer, true, "maxPlayerCount", game.getMaxPlayerCount());
                        putNameValue(writer, true, "minPlayTime", game.getMinPlayTime());
                        putNameValue(writer, true, "maxPlayTime", game.getMaxPlayTime());
                        putNameValue(writer, true, "minAge", game.getMinAge());
                        // Preferred image, previous play count and the owned copies are written
                        // only in full backups.
                        if (playsToExport == null) {
                            putNameValue(writer, true, "preferredImage", game.getPreferredImage());
                            putNameValue(writer, true, "previouslyPlayedAmount", game.getPreviouslyPlayedAmount());

                            writer.name("copies");
                            writer.beginArray();
                            // Copies are written without cancellation checks; a cancel is seen at
                            // the next game.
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
                    // In share mode the given list is written exactly as passed, in its order.
                    ArrayList<Play> allPlays = (playsToExport != null) ? playsToExport : dataLoader.getPlaysIncludingScores(-1L, null, null, false);
                    int totalNumberPlay = allPlays.size();
                    for (Play play : allPlays) {
                        if (isCancelled()) return null;
                        currentNumberPlay++;
                        publishProgress(String.format(progressPlayName, currentNumberPlay, totalNumberPlay));
                        writer.beginObject();
                        putNameValue(writer, false, "uuid", play.getUuid());
                        putNameValue(writer, false, "modificationDate", play.getModificationDateTime());
                        putNameValue(writer, false, "entryDate", play.getEntryDateTime());
                        putNameValue(writer, false, "playDate", play.getPlayDateTime());
                        putNameValue(writer, false, "usesTeams", play.getUsesTeams());
                        putNameValue(writer, false, "durationMin", play.getDuration());
                        putNameValue(writer, false, "ignored", play.getIgnoreStats());
                        putNameValue(writer, false, "manualWinner", play.getManualWinner());
                        putNameValue(writer, false, "rounds", play.getRounds());
                        // BGG sync ids, import ids, ratings, nemestats ids and play images are
                        // only written in full backups; shared files never carry them.
                        if (playsToExport == null)
                            putNameValue(writer, true, "bggId", play.getBggId());
                        if (playsToExport == null)
                            putNameValue(writer, true, "bggLastSync", play.getLastBggSync());
                        if (playsToExport == null)
                            putNameValue(writer, true, "importPlayId", play.getImportPlayId());
                        putNameValue(writer, true, "scoresheet", play.getScoresheet());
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
                            // Shared play metadata is rebuilt from nothing with a whitelist of
                            // keys, the same way as for players.
                            String metaData = null;
                            Object meta = AppUtils.valueForKeyInMetaData("isOnlinePlay", play.getMetaData());
                            if (meta != null)
                                metaData = AppUtils.setValueForKeyInMetaData("isOnlinePlay", meta, metaData);
                            // The cast means a playUsedGameCopy value that is not an Integer
                            // throws. The outer catch then turns the whole export into a failed
                            // result.
                            Integer usedGameCopy = (Integer) AppUtils.valueForKeyInMetaData("playUsedGameCopy", play.getMetaData());
                            // Plays without playUsedGameCopy keep no copy information at all. Any
                            // present value, including ones other than 1 or 2, ends up rewritten
                            // to 2 below.
                            if (usedGameCopy != null) {
                                // Value 1 points to a local game copy the recipient cannot have.
                                // The copy is turned into an embedded BGG version description, and
                                // the exporting "me" player is recorded as its owner.
                                if (usedGameCopy == 1) {
                                    //game copy
                                    metaData = AppUtils.setValueForKeyInMetaData("playerRefId", mainPlayerId, metaData);
                                    meta = AppUtils.valueForKeyInMetaData("playGameCopyUuid", play.getMetaData());
                                    if (meta instanceof String) {
                                        String gameUUID = (String) meta;
                                        GameCopy gameCopy = GameCopy.getInstance(context, gameUUID);
                                        // If the copy uuid no longer resolves to a copy, no
                                        // version is written, but the owner ref and the value 2
                                        // still are.
                                        if (gameCopy != null) {
                                            BGGBoardGameVersion bggVersion = new BGGBoardGameVersion();
                                            // A copy without a BGG version id gets object id "0",
                                            // so the version object always has an id string.
                                            bggVersion.setObjectId((gameCopy.getBggVersionId() == null) ? "0" : gameCopy.getBggVersionId().toString());
                                            bggVersion.setName(gameCopy.getName());
                                            bggVersion.setLinkedName(gameCopy.getGameName());
                                            bggVersion.setVersionName(gameCopy.getVersionName());
                                            bggVersion.setImageUrl(gameCopy.getImageUrl());
                                            bggVersion.setThumbUrl(gameCopy.getThumbUrl());
                                            // These two casts throw if the copy's metadata holds a
                                            // non-string under these keys, which fails the export.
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

                        // Scores and expansion plays have no cancellation check of their own. A
                        // cancel takes effect at the next play.
                        writer.name("playerScores");
                        writer.beginArray();
                        for (Play.PlayerScore score : play.getScores()) {
                            writer.beginObject();
                            putNameValue(writer, false, "score", score.getScore());
                            putNameValue(writer, false, "winner", score.getWin());
                            putNameValue(writer, false, "newPlayer", score.getNewPlayer());
                            putNameValue(writer, false, "startPlayer", score.getStartPlayer());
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
                            // In share mode the expansion games were collected into the games
                            // array, so this ref resolves within the file.
                            putNameValue(writer, true, "gameRefId", expPlay.getExpansionGameId());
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

                    // Challenges and deleted-object records exist only in full backups.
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

                    // meRefId is written in both modes and is null if no player flagged as "me"
                    // was exported. Sync email, BGG name, export date and troubleshooting info are
                    // only added to full backups.
                    writer.name("userInfo");
                    writer.beginObject();
                    putNameValue(writer, true, "meRefId", mainPlayerId);
                    if (playsToExport == null) {
                        putNameValue(writer, true, "cloudEmail", AppUtils.getSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", null));
                        putNameValue(writer, true, "bggUsername", AppUtils.getSharedPreferenceStringSecure(context, "BGGUserName", null));

                        putNameValue(writer, true, "exportDate", jsonDateTimeFormat.format(new Date()));

                        //info for troubleshooting
                        String versionName = "unknown";
                        // If the package lookup fails, the version stays "unknown" and the export
                        // continues.
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            versionName = String.format("v%1$s (%2$d)", packageInfo.versionName, packageInfo.versionCode);
                        } catch (PackageManager.NameNotFoundException nnfEx) {
                        }
                        // Example output: "Android 13 (33)", with the release name followed by the
                        // API level.
                        String osVersion = String.format("Android %1$s (%2$d)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
                        String deviceName = String.format("%1$s %2$s", Build.DEVICE, Build.MODEL);

                        putNameValue(writer, true, "appVersion", versionName);
                        putNameValue(writer, true, "systemVersion", osVersion);
                        putNameValue(writer, true, "device", deviceName);
                    }
                    writer.endObject();

                    writer.endObject();

                    // Closing the JsonWriter flushes buffered text and closes the
                    // OutputStreamWriter and the stream under it. Only a fully successful run
                    // reaches this point.
                    writer.close();

                    // A null result means success to onPostExecute.
                    return null;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex.getMessage();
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
                // Every publishProgress call passes exactly one string, so values[0] is always
                // present. A true reply cancels with interruption, and the worker loops see it
                // through isCancelled().
                if (callback.progressUpdateCheckCancel(values[0])) {
                    cancel(true);
                }
            }

            @Override
            protected void onCancelled() {
                // Called on the main thread instead of onPostExecute once a cancelled task
                // finishes, so completed is not reported for that run.
                callback.cancelled();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
