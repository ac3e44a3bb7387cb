package nl.pelnotia.boardgamestats.database;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

public class ImportExportHelper {

    //JSON Import
    public interface ImportCallback{
        /**
         * Called on the UI thread with each progress message. Returning true cancels the task,
         * which then ends in cancelled() instead of completed or failed.
         */
        boolean progressUpdateCheckCancel(String message);
        /**
         * Five rows of [new, updated, unchanged], in the order games, players, locations, plays,
         * challenges. Only sent when changes were committed outside match mode.
         */
        void completed(int[][] counts);
        void cancelled();
        void failed(String message);
        /**
         * Same layout as completed(); sent when commitChanges is false, where nothing outside
         * challenges in match mode is written.
         */
        void reportUpdateCounts(int[][] counts);
        /**
         * Sent only in match mode. The maps are keyed by the export file's own ids, and me is
         * removed from playerMap when its metadata marks it as the app player.
         */
        void matchPrepared(Player me, HashMap<Long, Game> gameMap, HashMap<Long, Player> playerMap, HashMap<Long, Location> locationMap, ArrayList<Play> plays);
    }

    /**
     * Reads a JSON export from the uri (or from inputString when uri is null) in three passes:
     * tags, then games/locations/players/groups, then plays/challenges/user info.
     */
    private void readJson(final Context context, final Uri uri, final String inputString, final boolean commitChanges, final boolean doMatch, final ImportCallback importCallback){
        final DatabaseHelper db = AppUtils.getDatabaseHelper(context);
        // Runs on the thread pool executor so it does not queue behind serial AsyncTasks.
        new AsyncTask<String, String, Object>(){

            protected void onProgressUpdate(String... message){
                // Besides this request, every read loop polls isCancelled once per record.
                if (importCallback.progressUpdateCheckCancel(message[0])) this.cancel(true);
            }

            // Runs instead of onPostExecute once cancel was requested, even if doInBackground had
            // finished.
            protected void onCancelled(){
                importCallback.cancelled();
            }

            // The result is a String error, an Object[] in match mode, or int[][] counts
            // otherwise.
            protected void onPostExecute (Object result){
                if (result instanceof String)
                    importCallback.failed((String)result);
                else if (result instanceof Object[] && doMatch){
                    // Layout is [me, games, players, locations, plays], as built at the end of
                    // doInBackground.
                    Object[] resultObj = (Object[]) result;
                    //me
                    Player me = (Player) resultObj[0];
                    //players
                    HashMap<Long, Player> players = (HashMap<Long, Player>) resultObj[2];
                    if (me != null) {
                        //if me.meta_data says isAppPlayer and me appears in players, remove me from players
                        Object isAppPlayer = AppUtils.valueForKeyInMetaData("isAppPlayer", me.getMetaData());
                        if (isAppPlayer != null){
                            // Only an integer flag of 1 marks the app player.
                            if ((Integer) isAppPlayer == 1 && players != null) {
                                for (Long key : players.keySet()) {
                                    // The match is by identity, so only the exact instance from
                                    // the map is removed.
                                    if (players.get(key) == me) {
                                        players.remove(key);
                                        // Stopping right after the removal avoids continuing to
                                        // iterate a keySet that was just modified.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    importCallback.matchPrepared(me, (HashMap<Long, Game>) resultObj[1], players, (HashMap<Long, Location>) resultObj[3], (ArrayList<Play>) resultObj[4]);
                } else {
                    //commit counts
                    if (commitChanges)
                        importCallback.completed((int [][]) result); //[new, updated, unchanged] for games, players, locations, plays and challenges
                    else
                        importCallback.reportUpdateCounts((int [][]) result);
                }
            }
            // Parses the games array and returns [new, updated, unchanged]. It fills gamesMap with
            // export id to game, which plays, expansions and challenges resolve against later.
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
                String progressFormat = context.getString(commitChanges ? R.string.importing_games_progress : R.string.import_reading_games_progress);
                reader.beginArray();
                while (reader.hasNext()){
                    // Cancelling returns zero counts with the array only partly read. The caller's
                    // next isCancelled check then stops the pass.
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    // Per-record state is reset here so values from the previous object never
                    // carry over.
                    changeAllowed = true;
                    gameId = 0L;
                    tagLinks = null;
                    copies = null;
                    game = new Game();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("id")){
                            // The map entry is made as soon as the id is read; because it holds
                            // the same instance, fields read afterwards still apply. A record
                            // without id keeps key 0 and is never mapped. A repeated id replaces
                            // the earlier mapping.
                            gameId = reader.nextLong();
                            gamesMap.put(gameId, game);
                        } else if (name.equals("uuid") && reader.peek() != JsonToken.NULL){
                            game.setUuid(reader.nextString());
                        } else if (name.equals("name")){
                            game.setName(reader.nextString());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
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
                            // isBaseGame may be null (ignored), a number (1 means true) or a
                            // boolean.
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
                            copies = readCopies(reader);
                        } else if (name.equals("tags")){
                            tagLinks = readTagLinks(reader, tagMap);
                        } else {
                            //nothing to read
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // In match mode records are only parsed into the maps; no lookup or database
                    // write happens.
                    if (!doMatch) {
                        //check if game with same uuid is in sync db
                        Game game2;
                        // A game without uuid is never matched to a stored one and is always
                        // inserted as new.
                        if (game.getUuid() != null)
                            game2 = Game.getInstance(context, game.getUuid());
                        else
                            game2 = null;
                        if (game2 != null) {
                            //update if the imported game is newer
                            if (game.getModificationDateTime().after(game2.getModificationDateTime())) {
                                // Taking the stored id makes db.update overwrite that row instead
                                // of inserting a new one.
                                game.setId(game2.getId());
                                if (commitChanges)
                                    db.update(game);
                                updated++;
                            } else {
                                //skip import and ref original game
                                gamesMap.put(gameId, game2); //retarget references from imported game to original game
                                changeAllowed = false;
                                unchanged++;
                            }
                        } else {
                            //insert game
                            if (commitChanges)
                                db.update(game);
                            imports++;
                        }
                        //get copies for game
                        if (copies != null) {
                            // Copies are processed for every game, even unchanged ones, and they
                            // add nothing to the counters. Each copy is linked to game.getId() as
                            // it stands after the step above.
                            for (GameCopy copy : copies) {
                                //set linked game
                                copy.setGameId(game.getId());
                                //find copy based on uuid
                                GameCopy copy2 = (copy.getUuid() != null) ? GameCopy.getInstance(context, copy.getUuid()) : null;
                                if (copy2 != null) {
                                    //update if the imported copy is newer
                                    if (copy.getModificationDateTime() != null && copy.getModificationDateTime().after(copy2.getModificationDateTime())) {
                                        //copy id of original so insert becomes update
                                        copy.setId(copy2.getId());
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
                            // Tags are replaced only when this game was inserted or updated and
                            // changes are being written; an unchanged game keeps its stored tags.
                            // A missing tags key leaves tagLinks null and the tags alone, but an
                            // empty tags array yields an empty list and clears all tags.
                            if (commitChanges && changeAllowed) {
                                //remove current tags from game
                                for (Tag tag : game.getTags()) {
                                    game.removeTag(tag);
                                }
                                //add new tags to game
                                for (TagLink link: tagLinks) {
                                    game.addTag(link.getTag(), link.getMetaData(), link.getBggPinId());
                                }
                            }
                        }
                    }
                }
                reader.endArray();
                return new int[]{imports, updated, unchanged};
            }
            // Same flow as readGames for locations: map by export id, uuid match, the newer one
            // wins, and tags are replaced only on insert or update. Returns [new, updated,
            // unchanged].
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
                        Location location2 = (location.getUuid() != null) ? Location.getInstance(context, location.getUuid()) : null;
                        if (location2 != null) {
                            //update if the imported location is newer
                            if (location.getModificationDateTime().after(location2.getModificationDateTime())) {
                                location.setId(location2.getId());
                                if (commitChanges)
                                    db.update(location);
                                updated++;
                            } else {
                                //skip import and ref original location
                                locationMap.put(locationId, location2); //retarget references from imported location to original location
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
            // Same flow as readGames for players; the map also serves score playerRefId, meRefId
            // and the play owner lookup.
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
                            player.setMe(reader.nextBoolean());
                        } else if (name.equals("modificationDate") && reader.peek() != JsonToken.NULL){
                            player.setModificationDateTime(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("bggUsername")){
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
                        Player player2 = (player.getUuid() != null) ? Player.getInstance(context, player.getUuid()) : null;
                        if (player2 != null) {
                            //update if the imported player is newer
                            if (player.getModificationDateTime().after(player2.getModificationDateTime())) {
                                player.setId(player2.getId());
                                if (commitChanges)
                                    db.update(player);
                                updated++;
                            } else {
                                //skip import and ref original player
                                playerMap.put(playerId, player2); //retarget references from imported player to original player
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
            // Fills tagMap for every later pass. Tags have no counters and no cancel result; on
            // cancel the method just returns.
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
                        Tag tag2 = (tag.getUuid() != null) ? Tag.getInstance(context, tag.getUuid()) : null;
                        // When the uuid is absent or not found, a stored tag with the same name
                        // and type is reused, so it is not duplicated under a second uuid.
                        if (tag2 == null) tag2 = dataLoader.getTag(tag.getName(), tag.getType());
                        if (tag2 != null) {
                            //update if the imported tag is newer
                            if (tag.getModificationDateTime().after(tag2.getModificationDateTime())) {
                                tag.setId(tag2.getId());
                                if (commitChanges) db.update(tag);
                            } else {
                                //skip import and ref original tag
                                tagMap.put(tagId, tag2); //retarget references from imported tag to original tag
                            }
                        } else {
                            //insert tag
                            if (commitChanges) db.update(tag);
                        }
                    }
                }
                reader.endArray();
            }
            // Must run after games, players and locations are mapped, since every reference is
            // resolved through those maps. Returns [new, updated, unchanged].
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
                Date importDate = new Date();
                Player.getMeInstance(context);
                while (reader.hasNext()){
                    if (this.isCancelled()) return new int[]{0,0,0};
                    publishProgress(String.format(progressFormat, ++progressCount));
                    reader.beginObject();
                    changeAllowed = true;
                    tagLinks = null;
                    play = new Play();
                    // In match mode every play is collected, including those whose game, players
                    // or location did not resolve.
                    if (plays != null && doMatch) {
                        plays.add(play);
                    }
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("playerScores")){
                            readScores(reader, play, playersMap);
                            // The player count is derived from the scores just read, so it must
                            // follow readScores.
                            play.setPlayerCount();
                        } else if (name.equals("expansionPlays")){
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
                            play.setRounds(reader.nextInt());
                        } else if (name.equals("bggId")){
                            play.setBggId(reader.nextInt());
                        } else if (name.equals("importPlayId")){
                            play.setImportPlayId(reader.nextInt());
                        } else if (name.equals("scoresheet")){
                            String scoreSheet = reader.nextString();
                            // Only values longer than one character that start with the marker
                            // character are converted before storing; other values are kept as
                            // read.
                            if (scoreSheet != null && scoreSheet.length() > 1 && scoreSheet.startsWith("\u0192"))
                                scoreSheet = AppUtils.deobfuscate(scoreSheet);
                            play.setScoresheet(scoreSheet);
                        } else if (name.equals("bggLastSync") && reader.peek() != JsonToken.NULL){
                            play.setLastBggSync(jsonDateTimeFormat.parse(reader.nextString()));
                        } else if (name.equals("locationRefId")){
                            // An unknown or absent ref id gives a null location; the same applies
                            // to gameRefId below.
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
                        playGameOwner = playersMap.get((playerId instanceof Integer) ? (long) (Integer) playerId : (Long) playerId);
                        if (playGameOwner != null && playGameOwner.getUuid() != null)
                             play.setMetaData(AppUtils.setValueForKeyInMetaData("playGameOwnerUuid", playGameOwner.getUuid(), play.getMetaData()));
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("playerRefId", null, play.getMetaData()));
                    }
                    if (!doMatch) {
                        // The import time, source name and source type are stamped only outside
                        // match mode. All plays of one import share the same importDate.
                        play.setImportDateTime(importDate);
                        // A play without a modification date gets the import time. It therefore
                        // counts as newer than any stored play with the same uuid, unless that one
                        // is dated in the future.
                        if (play.getModificationDateTime() == null)
                            play.setModificationDateTime(importDate);
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceName", sourceName, play.getMetaData()));
                        play.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceType", "bgsJsonExport", play.getMetaData()));
                        //check if play with same uuid is in sync db
                        Play play2 = (play.getUuid() != null) ? Play.getInstance(context, play.getUuid()) : null;
                        if (play2 != null) {
                            //update if the imported play is newer
                            if (play.getModificationDateTime().after(play2.getModificationDateTime())) {
                                play.setId(play2.getId());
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
            // Unlike the other readers, this one has no doMatch check, so lookup, counting and
            // (with commitChanges) writes happen in match mode too. Challenges are not added to
            // any map.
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
                            // Boolean flags accept true/false or a number, where only 1 means
                            // true.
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
                    Challenge challenge2 = (challenge.getUuid() != null) ? Challenge.getInstance(context, challenge.getUuid()) : null;
                    if (challenge2 != null){
                        //update if the imported challenge is newer
                        if (challenge.getModificationDateTime().after(challenge2.getModificationDateTime())) {
                            challenge.setId(challenge2.getId());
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
            // Each object adds a ChallengeGame before its fields are read. An unknown gameRefId
            // leaves its game null, and the entry is still kept.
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
            // Returns an empty list, never null, for an empty array; callers treat that as "clear
            // all tags". Links whose tagRefId is missing or not in tagMap are dropped.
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
                    // The tag is null when tagRefId was absent or referred to a tag not read in
                    // the first pass.
                    if (null != link.getTag()) {
                        links.add(link);
                    }
                }
                reader.endArray();
                return links;
            }
            // Each object adds a score to the play before its fields are read. The score is kept
            // as a string, and an unknown playerRefId leaves the player null.
            private void readScores(JsonReader reader, Play play, HashMap<Long, Player> playersMap) throws Exception{
                Play.PlayerScore score;
                reader.beginArray();
                while (reader.hasNext()){
                    reader.beginObject();
                    score = play.addScoreInstance();
                    while (reader.hasNext()){
                        String name = reader.nextName();
                        if (name.equals("score") && reader.peek() != JsonToken.NULL){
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
            // An expansion play is attached to the play's list only when its gameRefId resolved;
            // otherwise it is discarded.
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
            // Each copy is added to the list before its fields are read. A copy without a
            // modification date is stamped with the current time.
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
                    if (copy.getModificationDateTime() == null) copy.setModificationDateTime(new Date());
                }
                reader.endArray();
                return copies;
            }
            // Groups get no progress messages, no counters and no map entry, so nothing else in
            // the file refers to them by export id. Cancelling returns silently with the array
            // only partly read.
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
                        Group group2 = (group.getUuid() != null) ? Group.getInstance(context, group.getUuid()) : null;
                        // Lookup order: uuid first, then dataLoader.getGroup by name and type,
                        // then the scan below.
                        if (group2 == null) {
                            //find group of same name and type
                            group2 = dataLoader.getGroup(group.getName(), group.getType());
                            if (group2 == null){
                                //find any group of same type with the same name
                                for (Group otherGroup : dataLoader.getGroupsOfType(group.getType())){
                                    // The fallback scan matches names exactly (case-sensitive)
                                    // within groups of the same type.
                                    if (otherGroup.getName().equals(group.getName())){
                                        group2 = otherGroup;
                                        break;
                                    }
                                }
                            }
                        }
                        if (group2 != null) {
                            //update if the imported group is newer
                            if (group.getModificationDateTime().after(group2.getModificationDateTime())) {
                                group.setId(group2.getId());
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

            @Override
            protected Object doInBackground(String... params) {
                InputStream is = null;
                InputStream is2 = null;
                InputStream is3 = null;
                JsonReader reader;
                // Source name recorded on plays when reading from inputString instead of a uri.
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
                    // Lenient parsing accepts input a strict JsonReader would reject.
                    reader.setLenient(true);
                    DataLoader dataLoader = AppUtils.getDataLoader(context);

                    //originals - used to retarget imported IDs to updated originals, so updates work
                    HashMap<Long, Game> originalGames;
                    HashMap<Long, Player> originalPlayers;
                    HashMap<Long, Location> originalLocations;
                    // The tag map is built in the first pass and shared by every later pass; the
                    // other maps are created after the early return.
                    HashMap<Long, Tag> originalTags = new HashMap<>();

                    //first pass: read tags and detect BG Catalog exports
                    boolean isBgCatalogExport = false;
                    // The first pass reads only the top-level tags, so every later pass can
                    // resolve tagRefId no matter where tags sits in the file.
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
                    reader.close();
                    // This result string reaches failed(). It is only checked after the whole
                    // first pass, so when commitChanges is set, tags from this file have already
                    // been written by then.
                    if (isBgCatalogExport) return "BGCatalogExport";

                    //main reader for import results
                    if (uri == null){
                        reader = new JsonReader(new StringReader(inputString));
                    } else {
                        // Each pass has its own stream variable, so the finally block can close
                        // all three.
                        is2 = context.getContentResolver().openInputStream(uri);
                        reader = new JsonReader(new InputStreamReader(is2, "UTF-8"));
                    }
                    originalGames = new HashMap<>();
                    originalPlayers = new HashMap<>();
                    originalLocations = new HashMap<>();
                    ArrayList<Play> matchPlayCandidates = (doMatch) ? new ArrayList<Play>() : null;
                    // Sections missing from the file report zero counts.
                    int[] gameCounters = {0,0,0};
                    int[] playerCounters = {0,0,0};
                    int[] locationCounters = {0,0,0};
                    int[] playCounters = {0,0,0};
                    int[] challengeCounters = {0,0,0};
                    reader.beginObject();
                    // The second pass fills the game, location and player maps that plays and
                    // challenges in the third pass resolve against. This keeps the import
                    // independent of the key order in the file.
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
                            playCounters = readPlays(reader, fileNameString, originalGames, originalPlayers, originalLocations, matchPlayCandidates, originalTags);
                        } else if (keyName.equals("challenges")){
                            challengeCounters = readChallenges(reader, originalGames);
                        } else if (keyName.equals("userInfo")){
                            reader.beginObject();
                            while (reader.hasNext()){
                                keyName = reader.nextName();
                                if (keyName.equals("meRefId")){
                                    // meRefId resolves through the player map, so outside match
                                    // mode it may be the stored original player rather than the
                                    // imported one. It is null if the id is unknown or players was
                                    // not read.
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
                    // Match mode returns the raw maps and play list; preferences and the me flag
                    // are left untouched.
                    if (doMatch){
                        //return found items
                        return new Object[]{myPlayer, originalGames, originalPlayers, originalLocations, matchPlayCandidates };
                    } else {
                        //return import counts
                        if (commitChanges){
                            //Set user name and cloud email
                            String currentBggName = AppUtils.getSharedPreferenceStringSecure(context, "BGGUserName", null);
                            String currentCloudEmail = AppUtils.getSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", null);
                            // Preferences are only filled when currently empty and the export has
                            // a non-empty value; existing settings are never overwritten.
                            if ((currentBggName == null || currentBggName.length() == 0) && (bggUserName != null && bggUserName.length() > 0)){
                                AppUtils.setSharedPreferenceStringSecure(context, "BGGUserName", bggUserName);
                            }
                            if ((currentCloudEmail == null || currentCloudEmail.length() == 0) && (cloudAccountName != null && cloudAccountName.length() > 0)){
                                AppUtils.setSharedPreferenceString(context, "BGStatsAppComCloudSyncEmail", cloudAccountName);
                            }
                            //Update the me entry if one was found
                            if (myPlayer != null && !doMatch) {
                                // Marks the resolved me player in the database only when changes
                                // are committed.
                                myPlayer.setMe(true);
                                db.update(myPlayer);
                            }
                            //force refresh of loaded data
                            AppUtils.notifyDataUpdated();
                        }
                        return (new int[][]{gameCounters, playerCounters, locationCounters, playCounters, challengeCounters});
                    }
                } catch (MalformedJsonException je){
                    return "Malformed Json format\n\n" + je.getMessage();
                } catch (Exception e){
                    e.printStackTrace();
                    return e.getMessage();
                } finally {
                    // Readers were closed on the normal path; this closes the streams on every
                    // path, ignoring close errors.
                    if (is  != null) try {is.close();} catch (Exception e) {}
                    if (is2 != null) try {is2.close();}catch (Exception e) {}
                    if (is3 != null) try {is3.close();}catch (Exception e) {}
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
