/*
 * Models one game entry: the user's own settings for it, many fields imported from BGG, and its
 * links to copies, plays, challenges and metadata, reached through the data loader and helper
 * classes. Copies are loaded lazily into a cached list, and several values derived from them (last
 * acquisition date, total purchase price, last collection-status change) are computed once and
 * kept behind loaded flags; GameDetailCache can carry these to another instance that has the same
 * modification time. Entries that share a bggId are tied together by the
 * GameEntryUuidForCollectionSync metadata key: gameForCopies follows it, and moveCopies and
 * organizeGameCopies rewrite it so that one entry owns the real copies. Deleting games, changing a
 * rating and renaming a role write to the database and then start BGG collection and cloud syncs.
 * saveInstanceState and restoreInstanceState must use the same Bundle keys.
 */
package nl.pelnotia.boardgamestats.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionSyncer;
import nl.pelnotia.boardgamestats.bgg.BGGPlaySyncer;
import nl.pelnotia.boardgamestats.bgg.CollectionSyncDiff;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.ShareNineItem;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

/**
 * Much of the per-game state lives in the metadata string kept by the base class. It is read with
 * getMeta and rewritten as a whole through AppUtils.setValueForKeyInMetaData and setMetaData.
 */
public class Game extends TaggableDataClass implements Comparable, BGSGameStats.GameStatsArgument, ShareNineItem {

    /**
     * bggId starts at 0. The copy and collection methods treat both null and 0 as not linked to a
     * BGG entry.
     */
    private Integer bggId = 0, rating, minPlayerCount, maxPlayerCount, minPlayTime, maxPlayTime, minAge, bgg_rank, bggYear, minPointsToWin, my_averageDuration;
    private String bggName, thumbnailUrl, imageUrl, bgg_objectType;
    /**
     * The scoring flags default to a competitive game with points, where the highest score wins
     * and no teams are used. isBaseGame and isExpansion stay null until known, and the
     * instance-state methods preserve that third state.
     */
    private Boolean cooperative = false, highestScoreWins = true, noPoints = false, usesTeams = false, isBaseGame = null, isExpansion = null;

    private String bgg_families, bgg_mechanics, designers, bgg_publishers, my_languages, my_ratings;
    private String bgg_artists, bgg_expansions, bgg_designers, bgg_categories, bgg_publishersPrimary, bgg_expands;
    private Integer bgg_playersOfficialMin, bgg_playersOfficialMax, bgg_playersRecMin, bgg_playersRecMax, bgg_playersBestMin, bgg_playersBestMax, bgg_minAgeOfficial, bgg_minAgePoll;
    private Integer bgg_playTimeMin, bgg_playTimeMax;
    private String bgg_playersNotRec20, bgg_playersNotRec30, bgg_playersNotRec40;
    /**
     * bgg_ratingAverage holds a scaled integer that getBggRating divides by 100000.
     */
    private Integer bgg_ratingAverage, bgg_ratingVoteCount, bgg_ratingGeek, bgg_weight, bgg_weightVoteCount;
    private Integer bgg_playersVoteCount, bgg_minAgeVoteCount, bgg_languageVoteCount;
    private String bgg_accessories, bgg_reimplementations, bgg_reimplements, bgg_integrations, bgg_containers, bgg_contains;
    private Integer bgg_rankStrategy, bgg_rankFamily, bgg_rankAbstract, bgg_rankWargame, bgg_rankChildren, bgg_rankCustomizable, bgg_rankThematic, bgg_rankParty;
    private String bgg_alternateNames, rpgg_producers, rpgg_systems, rpgg_rpgs, rpgg_genres, rpgg_settings;
    private Integer bgg_languagePoll, bgg_yearOfficial;
    private String vgg_developers, vgg_platforms, vgg_modes, vgg_franchises, vgg_themes, vgg_series, vgg_releaseDate;

    private Date lastPlay = null, lastBggSync;
    private Date firstPlay = null, lastCollectionModification, lastAcquisitionDate;
    /**
     * realPlaysCount is null when the count was never set, and getPlayCount then returns null.
     * previouslyPlayedAmount is added on top of it.
     */
    private Integer realPlaysCount = null, previouslyPlayedAmount;
    private ArrayList<Play> plays;

    private ArrayList<Long> challengePlayIds = null;

    private Long bgg_lastUpdateDateTime;

    /**
     * copies is null until getCopies loads it. resetCopies sets it back to null so the next read
     * reloads it from the database.
     */
    private ArrayList<GameCopy> copies;

    private Object sortValue = null;
    /**
     * nameWithoutArticle caches the result of getSortableName(String[]), and setName clears it.
     */
    private String nameWithoutArticle = null, localImageFileName, lastCollectionStatusModDate;
    /**
     * Each Loaded flag records that the matching lazy value has been computed, even when the
     * result was null, so it is not computed again. The matching setters also set these flags.
     */
    private boolean lastCollectionStatusModDateLoaded = false, lastAcquisitionDateLoaded = false;
    private Integer preferredImage;
    private PriceAndCurrency purchaseCost;
    private boolean purchaseCostLoaded = false;

    /**
     * Values for preferredImage. NOT_SET is 0, which restoreInstanceState also reads as a missing
     * value.
     */
    public static final int GAME_PREFERRED_IMAGE_NOT_SET = 0;
    public static final int GAME_PREFERRED_IMAGE_NONE = 1;
    public static final int GAME_PREFERRED_IMAGE_LOCAL = 2;
    public static final int GAME_PREFERRED_IMAGE_ORIGINAL_URL = 3;
    public static final int GAME_PREFERRED_IMAGE_BGG_REP = 4;

    public Game() {
        super();
    }

    /**
     * Deletes the games in list order. For a BGG-linked game with copies, it first hands the
     * copies to another entry with the same bggId that will survive. The handler's shouldStop is
     * checked after each deletion; a stop request after the last game still counts as done. Then
     * the BGG collection is refreshed for the bggIds collected. When that refresh completes, the
     * cloud sync runs games, then challenges, then deleted objects, each step started from the
     * completion of the one before.
     */
    public static void deleteGames(Activity activity, List<Game> games, DeleteGamesResultHandler deleteGamesResultHandler) {
        boolean stopped = false;
        Set<Integer> bggIds = new HashSet<>();
        for (int i = 0; i < games.size(); i++) {
            Game g = games.get(i);
            if (g.getBggId() != null && g.getBggId() > 0) {
                if (g.getCopies().size() > 0) {
                    Game ftm = gameToMoveCopiesToForGame(activity, g, games);
                    // A null result means there is nowhere to move the copies. Getting the same
                    // game back means it is linked to another entry, so the move is skipped in
                    // both cases.
                    if (ftm != null && !ftm.getUuid().equals(g.getUuid())) {
                        moveCopies(activity, g, ftm);
                    }
                }
                // The id is collected even when no copies were moved, so every deleted BGG-linked
                // game gets its collection refreshed.
                bggIds.add(g.getBggId());
            }
            // Deletion comes after the move, and deleteFromDatabase only deletes the copies still
            // stored for this game, so the copies that moved survive.
            g.deleteFromDatabase(activity, null);
            // Example: with three games and shouldStop true after the first, stopped is set and
            // the other two stay. If shouldStop is true only after the third, nothing changes and
            // done is reported.
            if (deleteGamesResultHandler != null && deleteGamesResultHandler.shouldStop()) {
                if (i != games.size() - 1) {
                    stopped = true;
                    break;
                }
            }
        }
        // Sync bgg
        AppUtils.getBggCollectionSyncer().updateCollectionForGameIds(bggIds, false, false, false,
                null, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                    @Override
                    public void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, String errorMessage, List<CollectionSyncDiff> diff, int countAdded, int countMod, int countNoDif, int playsAdded, int playsMod, List<BGGCollectionItem> items, boolean hasNewImages) {
                        // Runs from the BGG completion handler whatever the sync status or error
                        // message is.
                        BGStatsAppComSyncer s = AppUtils.getCloudSyncer(activity);
                        if (s.shouldDoSync()) {
                            s.syncGamesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                @Override
                                public void syncCompleted(int errorCode) {
                                    s.syncChallengesWithCloud(new BGStatsAppComSyncer.SyncCompletionHandler() {
                                        @Override
                                        public void syncCompleted(int errorCode) {
                                            s.syncDeletedObjectsWithCloud(null);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
        // These handler calls run once updateCollectionForGameIds has returned. They do not wait
        // for its completion handler.
        if (deleteGamesResultHandler != null) {
            if (stopped) {
                deleteGamesResultHandler.stopped();
            } else {
                // Did finish deleting all
                deleteGamesResultHandler.done();
            }
        }
    }

    /**
     * Picks the entry that should receive currentGame's copies before currentGame is deleted. The
     * checks run in this order. No bggId gives null. A set GameEntryUuidForCollectionSync gives
     * currentGame itself, which the caller treats as "don't move". A single database entry for the
     * bggId gives null. Otherwise the result is the first other entry with that bggId that is not
     * in toBeDeletedLater, or null if every such entry is in that list.
     */
    public static Game gameToMoveCopiesToForGame(Context context, Game currentGame, List<Game> toBeDeletedLater) {
        if (currentGame.getBggId() == null || currentGame.getBggId() == 0) {
            // No bgg game; no copies to move
            return null;
        }
        if (!AppUtils.isEmpty((String) currentGame.getMeta("GameEntryUuidForCollectionSync"))) {
            // This game is linked to another entry for its copies
            return currentGame;
        }

        // Find games now on database with same bggId
        List<Game> dbGames = AppUtils.getDataLoader(context).getGamesByBggId(currentGame.getBggId());
        if (dbGames.size() == 1) {
            // This is the only one; don't move anything
            return null;
        }
        // Now find the first one that isn't also to be delete later
        for (Game dbCur : dbGames) {
            if (dbCur.getUuid().equals(currentGame.getUuid())) {
                // Don't move to current game
                continue;
            }
            boolean inToBeDelete = false;
            // Games are matched by uuid, so separately loaded instances of the same record still
            // match.
            for (Game g : toBeDeletedLater) {
                if (g.getUuid().equals(dbCur.getUuid())) {
                    // This game will be deleted later; don't move to this one
                    inToBeDelete = true;
                    break;
                }
            }
            if (inToBeDelete) {
                continue;
            }
            return dbCur;
        }
        return null;
    }

    /**
     * Both lookups pass a new Game for the base class to fill in, and cast the result back to
     * Game.
     */
    public static Game getInstance(Context c, Long id) {
        return (Game) getInstance(c, new Game(), id);
    }

    public static Game getInstance(Context c, String uuid) {
        return (Game) getInstance(c, new Game(), uuid);
    }

    /**
     * Removes the base name from the start of gameName to get a short label. The base name is
     * game's name when game is given, otherwise bggName; game's BGG name is tried as a second
     * prefix. Matching ignores case. Example: gameName 'Catan: Seafarers' with the name 'Catan'
     * leaves ': Seafarers', and dropping the leading colon gives 'Seafarers'.
     */
    public static String getShortenedName(String gameName, Game game, String bggName) {
        if (gameName == null) {
            gameName = "";
        }
        if (game == null && bggName == null) {
            return gameName;
        }
        String cName = game == null ? bggName : game.getName();
        cName = cName.toLowerCase();
        String bggNameToUse = null;
        if (game != null && game.getBggName() != null) {
            bggNameToUse = game.getBggName().toLowerCase();
        }
        String newName = gameName;
        // The prefix test uses lower case, but the cut uses cName's length on the original string,
        // so the rest keeps its original casing.
        if (gameName.toLowerCase().startsWith(cName)) {
            newName = gameName.substring(cName.length()).trim();
        } else if (bggNameToUse != null && bggNameToUse.length() > 0 && gameName.toLowerCase().startsWith(bggNameToUse)) {
            newName = gameName.substring(bggNameToUse.length()).trim();
        }
        // A leading colon, hyphen or en dash is removed. Without one, the shortening is kept only
        // if the remainder or the base name contains a space. 'Ticket to Ride Europe' against
        // 'Ticket to Ride' gives 'Europe', while 'CatanJunior' against 'Catan' leaves 'Junior'
        // with no space in either, so the full name is returned.
        if (newName.startsWith(":") || newName.startsWith("-") || newName.startsWith("–")) {
            newName = newName.substring(1).trim();
        } else if (newName.contains(" ") || cName.contains(" ")) {
            // Ok; leave as is
        } else {
            // If there's no more space in either name, don't shorten
            return gameName;
        }
        // This happens when gameName equals the base name, or is the base name followed only by a
        // separator.
        if (newName.length() == 0) {
            return gameName;
        }
        // A remainder fully wrapped in brackets loses them: '(Europe)' becomes 'Europe'.
        if (newName.charAt(0) == '(' && newName.charAt(newName.length() - 1) == ')') {
            return newName.substring(1, newName.length() - 1);
        }

        return newName;
    }

    /**
     * Copies sort by BGG collection id when both have one, otherwise by modification time.
     * getSortedCopies uses this order, so gameCopyForRating looks at the lowest collection id
     * first.
     */
    static int compareCopies(GameCopy o1, GameCopy o2) {
        if (o1.getBggCollectionId() != null && o2.getBggCollectionId() != null) {
            return o1.getBggCollectionId().compareTo(o2.getBggCollectionId());
        }
        return o1.getModificationDateTime().compareTo(o2.getModificationDateTime());
    }

    /**
     * Does nothing unless fromGame's bggId has more than one database entry. Every other entry
     * with that bggId gets toGame's uuid as its GameEntryUuidForCollectionSync marker and is saved
     * at once. toGame's own marker is cleared, and toGame is saved at the end.
     */
    public static void moveCopies(Context context, Game fromGame, Game toGame) {
        // Move all copies of Game to another record in the db
        // Use for organizing bgg copies and deleting games

        // Make sure there exists another Game record for this bggId
        List<Game> dbGames = AppUtils.getDataLoader(context).getGamesByBggId(fromGame.getBggId());
        if (dbGames.size() == 1) {
            // This is the only one; don't move anything
            return;
        }
        for (Game dbCur : dbGames) {
            if (dbCur.getId().equals(toGame.getId())) {
                // Don't set on toGame; should be set to null instead
                continue;
            }
            // Use this game as a marker to find copies for toGame
            String meta = AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", toGame.getUuid(), dbCur.getMetaData());
            dbCur.setMetaData(meta);
            dbCur.saveToDatabase(context);
        }
        String meta = AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, toGame.getMetaData());
        // toGame should be the original game; make sure to unset it here
        toGame.setMetaData(meta);

        // toGame's earlier copies are unlinked and deleted before fromGame's copies are attached.
        // toGame ends up holding only fromGame's copies, not a merge of both sets.
        for (GameCopy gc : toGame.getCopies()) {
            gc.setGame(null);
            gc.deleteFromDatabase(context, "App");
        }
        // Clearing the caches makes later getCopies calls on either instance reload from the
        // database instead of returning the lists changed above.
        toGame.resetCopies();
        for (GameCopy gc : fromGame.getCopies()) {
            gc.setGame(toGame);
            gc.saveToDatabase(context);
        }
        fromGame.resetCopies();
        // fromGame's CollectionHistory replaces toGame's history along with the moved copies.
        // toGame is saved last, after both its marker and its history are set.
        meta = AppUtils.setValueForKeyInMetaData("CollectionHistory", fromGame.getMeta("CollectionHistory"), toGame.getMetaData());
        toGame.setMetaData(meta);
        toGame.saveToDatabase(context);
    }

    /**
     * List.remove matches oldRole exactly, whereas the score edits in renameRole ignore case.
     * newRole is added only when no identical entry exists. The method edits a new list, so the
     * list returned by getAddedRoles is left as it was, and then saves this game.
     */
    private void renameAddedRoles(Activity activity, String oldRole, String newRole) {
        List<String> roles = getAddedRoles();
        roles = new ArrayList<>(roles);
        roles.remove(oldRole);
        if (! roles.contains(newRole)) {
            roles.add(newRole);
        }
        setAddedRoles(roles);
        saveToDatabase(activity);
    }

    /**
     * Rewrites each given score's role list without oldRole and with newRole appended unless
     * already present. Names are compared ignoring case. Example: [A, Old] becomes [A, New], and
     * [Old, New] becomes [New].
     */
    private void renameRole(Activity activity, String oldRole, String newRole, List<Play.PlayerScore> forPlayerScores) {
        for (Play.PlayerScore ps : forPlayerScores) {
            boolean usesTeams = ps.getPlay().getUsesTeams();
            // Roles are stored as an options string. When the score's play uses teams, the team
            // role is the one read and rewritten.
            List<String> roles = Play.listFromOptionsString(usesTeams ? ps.getTeamRole() : ps.getRole());
            List<String> newRoles = new ArrayList<>();
            boolean didAddNewRole = false;
            for (String r : roles) {
                if (r.equalsIgnoreCase(oldRole)) {
                    // Skip oldRole
                } else {
                    if (r.equalsIgnoreCase(newRole)) {
                        didAddNewRole = true;
                    }
                    newRoles.add(r);
                }
            }
            if (! didAddNewRole) {
                newRoles.add(newRole);
            }
            if (usesTeams) {
                ps.setTeamRole(Play.optionStringFromList(newRoles));
            } else {
                ps.setRole(Play.optionStringFromList(newRoles));
            }
            // The play is saved once per score, so a play with several matching scores is saved
            // several times.
            ps.getPlay().saveToDatabase(activity);
        }
        // Runs after all plays are saved. The cloud sync of plays starts only when the cloud
        // syncer reports that a sync is due.
        renameAddedRoles(activity, oldRole, newRole);
        if (AppUtils.getCloudSyncer(activity).shouldDoSync()) {
            AppUtils.getCloudSyncer(activity).syncPlaysWithCloud(null);
        }
    }

    @Override
    public DeletedObject deleteFromDatabase(Context context, String deletedReason) {
        ChallengeHelper challengeHelper = new ChallengeHelper(AppUtils.getDatabaseHelper(context).getReadableDatabase());
        // Include challenges where this game is used (included or excluded games)
        ArrayList<Challenge> challenges = challengeHelper.getChallengesForGameId(getId());
        ArrayList<Challenge> challengesWithExcludeGame = challengeHelper.getChallengesWithExcludedGameId(getId());
        // The helper's list is copied before addAll so it is not extended. A challenge returned by
        // both queries is processed twice.
        challenges = new ArrayList<>(challenges);
        challenges.addAll(challengesWithExcludeGame);
        for (Challenge challenge : challenges) {
            List<Challenge.ChallengeGame> games = challenge.getGames();
            for (Challenge.ChallengeGame g : games) {
                if (g.getGameId().equals(this.getId())) {
                    // Only the first entry for this game is removed. The break also ends the
                    // for-each loop right after the remove, before the iterator sees the changed
                    // list.
                    games.remove(g);
                    break;
                }
            }
            challenge.saveToDatabase(context);
        }

        // Clearing the cache means the copies deleted are the ones in the database now, not an
        // in-memory list that was edited or restored from a Bundle.
        resetCopies();
        for (GameCopy gc : getCopies()) {
            gc.deleteFromDatabase(context, "App");
        }

        return super.deleteFromDatabase(context, deletedReason);
    }

    public void displayImage(Context context, ImageView image, int typeOfImage) {
        AppUtils.getBgsImagesHandler(context).displayImageForGame(this, image, typeOfImage);
    }

    public void displayImage(Context context, ImageView image, ImageView loadingIndicatorView, int typeOfImage, boolean isForDetails) {
        AppUtils.getBgsImagesHandler(context).displayImageForGame(this, image, loadingIndicatorView, typeOfImage, null, false, R.drawable.gamebox_loading);
    }

    /**
     * Chooses the copy whose rating stands for the game: the first copy in sorted order that has a
     * rating, otherwise the first copy, or null when the game has no copies.
     */
    public GameCopy gameCopyForRating() {
        GameCopy first = null;
        for (GameCopy cur : getSortedCopies()) {
            if (first == null) {
                first = cur;
            }
            if (cur.myRating() != null) {
                return cur;
            }
        }
        return first;
    }

    /**
     * Follows the GameEntryUuidForCollectionSync marker one step to the entry that owns the copies
     * for this bggId. Returns this game when no marker is set or no game has that uuid. The
     * target's own marker is not followed.
     */
    public Game gameForCopies() {
        String uuid = (String) getMeta("GameEntryUuidForCollectionSync");
        if (uuid != null) {
            Game g = getInstance(mContext, uuid);
            if (g != null) {
                return g;
            }
        }
        return this;
    }

    /**
     * Returns a new empty list when the key is absent. Adding to that list stores nothing, so
     * changes must go through setAddedBoards.
     */
    public List<String> getAddedBoards() {
        List<String> out = (List<String>) getMeta("GameAddedBoards");
        if (out == null) {
            out = new ArrayList<>();
        }
        return out;
    }

    /**
     * Same rule as getAddedBoards: changes must be stored with setAddedExpansions.
     */
    public List<String> getAddedExpansions() {
        List<String> out = (List<String>) getMeta("GameAddedExpansions");
        if (out == null) {
            out = new ArrayList<>();
        }
        return out;
    }

    /**
     * Same rule as getAddedBoards: changes must be stored with setAddedRoles.
     */
    public List<String> getAddedRoles() {
        List<String> out = (List<String>) getMeta("GameAddedRoles");
        if (out == null) {
            out = new ArrayList<>();
        }
        return out;
    }

    public Boolean getBaseGame() {
        return isBaseGame;
    }

    public Integer getBggId() {
        return bggId;
    }

    public String getBggName() {
        return bggName;
    }

    /**
     * Divides the scaled average by 100000 and keeps one decimal, rounding half up. Example:
     * 712345 gives 7.12345, returned as 7.1; 765000 gives 7.65, returned as 7.7.
     */
    public BigDecimal getBggRating() {
        if (bgg_ratingAverage == null) {
            return null;
        }
        BigDecimal rating = new BigDecimal(bgg_ratingAverage).divide(new BigDecimal(100000), 1, RoundingMode.HALF_UP);

        return rating;
    }

    public Integer getBggYear() {
        return bggYear;
    }

    public String getBgg_accessories() {
        return bgg_accessories;
    }

    public String getBgg_alternateNames() {
        return bgg_alternateNames;
    }

    public String getBgg_artists() {
        return bgg_artists;
    }

    public String getBgg_categories() {
        return bgg_categories;
    }

    public String getBgg_containers() {
        return bgg_containers;
    }

    public String getBgg_contains() {
        return bgg_contains;
    }

    public String getBgg_designers() {
        return bgg_designers;
    }

    public String getBgg_expands() {
        return bgg_expands;
    }

    public String getBgg_expansions() {
        return bgg_expansions;
    }

    public String getBgg_families() {
        return bgg_families;
    }

    public String getBgg_integrations() {
        return bgg_integrations;
    }

    public Integer getBgg_languagePoll() {
        return bgg_languagePoll;
    }

    public Integer getBgg_languageVoteCount() {
        return bgg_languageVoteCount;
    }

    public Long getBgg_lastUpdateDateTime() {
        return bgg_lastUpdateDateTime;
    }

    public String getBgg_mechanics() {
        return bgg_mechanics;
    }

    public Integer getBgg_minAgeOfficial() {
        return bgg_minAgeOfficial;
    }

    public Integer getBgg_minAgePoll() {
        return bgg_minAgePoll;
    }

    public Integer getBgg_minAgeVoteCount() {
        return bgg_minAgeVoteCount;
    }

    public String getBgg_objectType() {
        return bgg_objectType;
    }

    public Integer getBgg_playTimeMax() {
        return bgg_playTimeMax;
    }

    public Integer getBgg_playTimeMin() {
        return bgg_playTimeMin;
    }

    public Integer getBgg_playersBestMax() {
        return bgg_playersBestMax;
    }

    public Integer getBgg_playersBestMin() {
        return bgg_playersBestMin;
    }

    public String getBgg_playersNotRec20() {
        return bgg_playersNotRec20;
    }

    public String getBgg_playersNotRec30() {
        return bgg_playersNotRec30;
    }

    public String getBgg_playersNotRec40() {
        return bgg_playersNotRec40;
    }

    public Integer getBgg_playersOfficialMax() {
        return bgg_playersOfficialMax;
    }

    public Integer getBgg_playersOfficialMin() {
        return bgg_playersOfficialMin;
    }

    public Integer getBgg_playersRecMax() {
        return bgg_playersRecMax;
    }

    public Integer getBgg_playersRecMin() {
        return bgg_playersRecMin;
    }

    public Integer getBgg_playersVoteCount() {
        return bgg_playersVoteCount;
    }

    public String getBgg_publishers() {
        return bgg_publishers;
    }

    public String getBgg_publishersPrimary() {
        return bgg_publishersPrimary;
    }

    public Integer getBgg_rank() {
        return bgg_rank;
    }

    public Integer getBgg_rankAbstract() {
        return bgg_rankAbstract;
    }

    public Integer getBgg_rankChildren() {
        return bgg_rankChildren;
    }

    public Integer getBgg_rankCustomizable() {
        return bgg_rankCustomizable;
    }

    public Integer getBgg_rankFamily() {
        return bgg_rankFamily;
    }

    public Integer getBgg_rankParty() {
        return bgg_rankParty;
    }

    public Integer getBgg_rankStrategy() {
        return bgg_rankStrategy;
    }

    public Integer getBgg_rankThematic() {
        return bgg_rankThematic;
    }

    public Integer getBgg_rankWargame() {
        return bgg_rankWargame;
    }

    public Integer getBgg_ratingAverage() {
        return bgg_ratingAverage;
    }

    public Integer getBgg_ratingGeek() {
        return bgg_ratingGeek;
    }

    public Integer getBgg_ratingVoteCount() {
        return bgg_ratingVoteCount;
    }

    public String getBgg_reimplementations() {
        return bgg_reimplementations;
    }

    public String getBgg_reimplements() {
        return bgg_reimplements;
    }

    public Integer getBgg_weight() {
        return bgg_weight;
    }

    public Integer getBgg_weightVoteCount() {
        return bgg_weightVoteCount;
    }

    public Integer getBgg_yearOfficial() {
        return bgg_yearOfficial;
    }

    public ArrayList<Long> getChallengePlayIds() {
        return challengePlayIds;
    }

    /**
     * Merges the collection status of every copy held by the entry that owns this game's copies
     * (see gameForCopies). A status flag is set when any copy has it. The wishlist level comes
     * from wishlisted copies with a defined level: the first such level is kept, and a different
     * later level marks the result as mixed. Example: two wishlisted copies at the same level give
     * that level; at two different levels they give 0.
     */
    public CollectionStatus getCombinedCollectionStatus() {
        CollectionStatus output = new CollectionStatus();

        for (GameCopy gc : gameForCopies().getCopies()) {
            CollectionStatus cs = gc.getCollectionStatus();
            output.setStatusOwned(output.hasStatusOwned() || cs.hasStatusOwned());
            output.setStatusWishlist(output.hasStatusWishlist() || cs.hasStatusWishlist());
            output.setStatusWantToPlay(output.hasStatusWantToPlay() || cs.hasStatusWantToPlay());
            output.setStatusWantToBuy(output.hasStatusWantToBuy() || cs.hasStatusWantToBuy());
            output.setStatusPreordered(output.hasStatusPreordered() || cs.hasStatusPreordered());
            output.setStatusWantInTrade(output.hasStatusWantInTrade() || cs.hasStatusWantInTrade());
            output.setStatusForTrade(output.hasStatusForTrade() || cs.hasStatusForTrade());
            output.setStatusPreviouslyOwned(output.hasStatusPreviouslyOwned() || cs.hasStatusPreviouslyOwned());

            if (cs.hasStatusWishlist()) {
                CollectionStatus.CollectionWishlistStatus wIdCur = cs.wishlistStatusIdentifier();
                if (wIdCur != CollectionStatus.CollectionWishlistStatus.wishlistUndefined) {
                    if (output.wishlistStatusIdentifier() == CollectionStatus.CollectionWishlistStatus.wishlistUndefined) {
                        // The first defined level seen is copied over unchanged.
                        output.setWishlistStatus(cs.getWishlistStatus());
                    } else if (output.wishlistStatusIdentifier() != wIdCur) {
                        // Mixed wishlist statuses
                        output.setWishlistStatus(-1);
                    }
                }
            }
        }
        // -1 only marks a mixed result inside this method and is turned into 0 before returning.
        if (output.getWishlistStatus() != null && output.getWishlistStatus() == -1) {
            output.setWishlistStatus(0);
        }

        return output;
    }

    public Boolean getCooperative() {
        return cooperative;
    }

    /**
     * Loads the copies once and caches the list. Callers get that same list, so sorting or editing
     * it changes what later calls return until resetCopies.
     */
    public ArrayList<GameCopy> getCopies() {
        if (copies == null) {
            // Try and load from appDataLoader
            try {
                // The shared loader is tried first. mContext is used only when no shared loader is
                // registered.
                DataLoader loader = AppUtils.getDataLoader();
                if (loader == null && mContext != null) {
                    loader = AppUtils.getDataLoader(mContext);
                }
                if (loader == null) {
                    // Throwing here sends the no-loader case to the catch below, which caches an
                    // empty list.
                    throw new Exception();
                }
                GameCopyHelper copyHelper = loader.getGameCopyHelper();
                copies = copyHelper.getGameCopiesForGame(this);
            } catch (Exception e) {
                // Assign empty list so just in case getCopies() gets called multiple times in the instance, this isn't run multiple times
                Log.w(getClass().getName(), "Exception loading copies, probably dataLoader not loaded in AppUtils before calling getCopies() on a Game");
                copies = new ArrayList<>();
            }
        }
        return copies;
    }

    public String getDesigners() {
        return designers;
    }

    /**
     * Takes a snapshot of the lazy values that have already been computed, each tagged with this
     * game's current modification time. setDataFromCache on another instance accepts a value only
     * when that instance has the same modification time, so any later edit to the record makes the
     * snapshot stale.
     */
    public GameDetailCache getDetailCache() {
        GameDetailCache output = new GameDetailCache();
        Date modDate = getModificationDateTime();
        if (lastCollectionStatusModDateLoaded) {
            output.lastCollectionChange = lastCollectionStatusModDate;
            output.lastCollectionChangeModDate = modDate;
        }
        if (lastAcquisitionDateLoaded) {
            output.lastAcquisitionDate = lastAcquisitionDate;
            output.lastAcquisitionDateModDate = modDate;
        }
        if (purchaseCostLoaded) {
            output.purchasePrice = purchaseCost;
            output.purchaseCostModDate = modDate;
        }
        return output;
    }

    public Boolean getExpansion() {
        return isExpansion;
    }

    /**
     * Returns an empty list, not null, when no data loader is registered or the game has no id
     * yet.
     */
    public ArrayList<Play> getExpansionPlaysIncludingScores(Date fromDate, Date toDate, boolean includeIncomplete) {
        DataLoader dl = AppUtils.getDataLoader();
        if (dl == null || getId() == null) {
            return new ArrayList<>();
        }
        return dl.getExpansionPlaysIncludingScores(getId(), fromDate, toDate, includeIncomplete);
    }

    /**
     * Widens the BGG id to long. A bggId of 0 is returned as 0; only null gives null.
     */
    @Override
    public Long getExternalId() {
        if (getBggId() == null) {
            return null;
        }
        return (long) getBggId();
    }

    public Date getFirstPlay() {
        return firstPlay;
    }

    public Boolean getHighestScoreWins() {
        return highestScoreWins;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Computes and caches the latest AcquisitionDate among all copies, reading each in the
     * yyyy-MM-dd pattern. Copies with no date or with text that does not parse are skipped. The
     * result is cached even when it is null, until setLastAcquisitionDate replaces it.
     */
    public Date getLastAcquisitionDate() {
        if (! lastAcquisitionDateLoaded) {
            Date lastDate = null;
            // Locale.US makes parsing of this numeric pattern independent of the device locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (GameCopy gc : getCopies()) {
                String acquisitionString = (String) gc.getMeta("AcquisitionDate");
                if (acquisitionString == null) {
                    continue;
                }
                try {
                    Date parsed = formatter.parse(acquisitionString);
                    if (lastDate == null || parsed.after(lastDate)) {
                        lastDate = parsed;
                    }
                } catch (Exception e) {

                }
            }
            lastAcquisitionDate = lastDate;
            lastAcquisitionDateLoaded = true;
        }
        return lastAcquisitionDate;
    }

    public Date getLastBggSync() {
        return lastBggSync;
    }

    public Date getLastCollectionModification() {
        return lastCollectionModification;
    }

    /**
     * Returns the greatest key of the CollectionHistory map. updateCollectionHistory writes these
     * keys as yyyyMMdd strings, and fixed-width digit strings sort in date order, so the last key
     * after sorting is the latest change. The flag is set first, so a missing or empty history is
     * also cached as null.
     */
    public String getLastCollectionStatusModDate() {
        if (! lastCollectionStatusModDateLoaded) {
            lastCollectionStatusModDateLoaded = true;
            Map collectionHistory = (Map) getMeta("CollectionHistory");
            if (collectionHistory != null) {
                List<String> keys = new ArrayList<>(collectionHistory.keySet());
                Collections.sort(keys);
                if (keys.size() > 0) {
                    lastCollectionStatusModDate = keys.get(keys.size() - 1);
                }
            }
        }
        return lastCollectionStatusModDate;
    }

    public Date getLastPlay() {
        return lastPlay;
    }

    public String getLocalImageFileName() {
        return localImageFileName;
    }

    public Integer getMaxPlayTime() {
        return maxPlayTime;
    }

    public Integer getMaxPlayerCount() {
        return maxPlayerCount;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public Integer getMinPlayTime() {
        return minPlayTime;
    }

    public Integer getMinPlayerCount() {
        return minPlayerCount;
    }

    public Integer getMinPointsToWin() {
        return minPointsToWin;
    }

    /**
     * Returns the rating of the copy chosen by gameCopyForRating, or null when the game has no
     * copies.
     */
    public BigDecimal getMyRating() {
        GameCopy cc = gameCopyForRating();
        if (cc == null) return null;

        return cc.myRating();
    }

    public Integer getMy_averageDuration() {
        return my_averageDuration;
    }

    public String getMy_languages() {
        return my_languages;
    }

    public String getMy_ratings() {
        return my_ratings;
    }

    public Boolean getNoPoints() {
        return noPoints;
    }

    /**
     * Missing notes come back as an empty string. setNotes stores an empty string as null, so both
     * mean no notes.
     */
    public String getNotes() {
        String out = (String) getMeta("GameNotes");
        if (out == null) {
            out = "";
        }
        return out;
    }

    /**
     * Example: 5 stored plays with a previously played amount of 3 give 8. An amount of null, 0 or
     * -2 adds nothing, giving 5. A null stored count gives null whatever the amount.
     */
    @Nullable
    public Integer getPlayCount() {
        // Count saved plays + previously played amount
        if (getRealPlaysCount() == null) {
            return null;
        }
        Integer addedPlays = getPreviouslyPlayedAmount();
        if (addedPlays == null || addedPlays <= 0) {
            addedPlays = 0;
        }
        return getRealPlaysCount() + addedPlays;
    }

    /**
     * Loads every play of this game by id and sets this instance as each play's game, so all the
     * plays share this one object. Without a loader or an id, the result is an empty list.
     */
    public ArrayList<Play> getPlays() {
        DataLoader dl = AppUtils.getDataLoader();
        if (dl == null || getId() == null) {
            return new ArrayList<Play>();
        }
        ArrayList<Play> plays = dl.getPlaysForGameId(getId(), 0, 0, null, -1, null, null, null, null, null, null, null);
        plays.forEach((play) -> play.setLazyPlayedGame(this));

        return plays;
    }

    /**
     * Passes the date range and includeIncomplete to the loader, then links the plays back to this
     * instance as getPlays does.
     */
    public ArrayList<Play> getPlaysIncludingScores(Date fromDate, Date toDate, boolean includeIncomplete) {
        DataLoader dl = AppUtils.getDataLoader();
        if (dl == null || getId() == null) {
            return new ArrayList<>();
        }
        ArrayList<Play> plays = dl.getPlaysIncludingScores(getId(), fromDate, toDate, includeIncomplete);
        plays.forEach((play) -> play.setLazyPlayedGame(this));

        return plays;
    }

    public Integer getPreferredImage() {
        return preferredImage;
    }

    public Integer getPreviouslyPlayedAmount() {
        return previouslyPlayedAmount;
    }

    public Integer getRating() {
        return rating;
    }

    public Integer getRealPlaysCount() {
        return realPlaysCount;
    }

    public String getRpgg_genres() {
        return rpgg_genres;
    }

    public String getRpgg_producers() {
        return rpgg_producers;
    }

    public String getRpgg_rpgs() {
        return rpgg_rpgs;
    }

    public String getRpgg_settings() {
        return rpgg_settings;
    }

    public String getRpgg_systems() {
        return rpgg_systems;
    }

    /**
     * Shortens this game's name against toGame's name; see the static getShortenedName for the
     * rules.
     */
    public String getShortenedName(Game toGame) {
        return getShortenedName(getName(), toGame, null);
    }

    public Object getSortValue() {
        return sortValue;
    }

    /**
     * Returns the cached name without its article if getSortableName(String[]) has run since the
     * last setName, otherwise the full name. It never computes the shortened form itself.
     */
    public String getSortableName() {
        if (nameWithoutArticle != null) {
            return nameWithoutArticle;
        }
        return getName();
    }

    /**
     * The first result is cached, so a later call with a different articles array returns the
     * earlier value until setName clears it.
     */
    public String getSortableName(String[] articles) {
        if (nameWithoutArticle != null) {
            return nameWithoutArticle;
        }
        nameWithoutArticle = AppUtils.sortableName(getName(), articles);
        return nameWithoutArticle;
    }

    /**
     * Sorts the cached copies list in place with compareCopies and returns it. Later getCopies
     * calls return the same sorted list.
     */
    public ArrayList<GameCopy> getSortedCopies() {
        ArrayList<GameCopy> output = getCopies();
        Collections.sort(output, (o1, o2) -> compareCopies(o1, o2));
        return output;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Sums PricePaid over all copies, works out one currency, and caches the result. Prices that
     * are empty or not valid decimals are skipped; if none remain, price is null. The currency is
     * the first non-empty PricePaidCurrency, or 'MIX' once two copies disagree. Example: '10.50'
     * EUR and '5' EUR give 15.50 EUR; adding '3' USD gives 18.50 MIX.
     */
    public PriceAndCurrency getTotalPurchasePrice() {
        if (! purchaseCostLoaded) {
            BigDecimal newPrice = null;
            String currency = null;
            for (GameCopy gc : getCopies()) {
                String priceCur = (String) gc.getMeta("PricePaid");
                String currencyCur = (String) gc.getMeta("PricePaidCurrency");
                if (priceCur != null && priceCur.length() > 0) {
                    try {
                        BigDecimal p = new BigDecimal(priceCur);
                        if (newPrice != null) {
                            p = newPrice.add(p);
                        }
                        newPrice = p;
                    } catch (Exception e) {

                    }
                }
                if (currencyCur != null && currencyCur.length() > 0) {
                    if (currency == null) {
                        currency = currencyCur;
                    } else if (! currency.equals(currencyCur)) {
                        currency = "MIX";
                    }
                }
            }
            purchaseCost = new PriceAndCurrency();
            purchaseCost.price = newPrice;
            purchaseCost.currency = currency;
            purchaseCostLoaded = true;
        }

        return purchaseCost;
    }

    /**
     * Adds up the character codes of the name, multiplies by 1000 and adds the BGG id. Example:
     * the name 'Go' gives 71 + 111 = 182, times 1000 is 182000, and a bggId of 13 makes 182013.
     */
    public Object getUniqueId() {
        int hash = 0;
        for (int i = 0; i < getName().length(); i++) {
            hash += getName().charAt(i);
        }
        hash *= 1000;
        if (getBggId() != null) {
            hash += getBggId();
        }
        return hash;
    }

    public Boolean getUsesTeams() {
        return usesTeams;
    }

    public String getVgg_developers() {
        return vgg_developers;
    }

    public String getVgg_franchises() {
        return vgg_franchises;
    }

    public String getVgg_modes() {
        return vgg_modes;
    }

    public String getVgg_platforms() {
        return vgg_platforms;
    }

    public String getVgg_releaseDate() {
        return vgg_releaseDate;
    }

    public String getVgg_series() {
        return vgg_series;
    }

    public String getVgg_themes() {
        return vgg_themes;
    }

    public boolean hasNotes() {
        String notes = (String) getMeta("GameNotes");
        return notes != null && notes.length() > 0;
    }

    /**
     * Returns false for a game without a BGG id without looking at its copies. Otherwise it
     * returns true if any copy reports unloaded private details.
     */
    public boolean hasUnloadedPrivateDetails() {
        // Will always be false if there are no copies
        if (getBggId() == null || getBggId() == 0) {
            return false;
        }
        for (GameCopy gc : getCopies()) {
            if (gc.hasUnloadedPrivateDetails()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when previouslyPlayedAmount is set to any value other than 0, negative values included.
     */
    public boolean markedPlayed() {
        Integer prevPlayed = getPreviouslyPlayedAmount();
        return !(prevPlayed == null || prevPlayed == 0);
    }

    /**
     * Starts from gameForCopies, so on a linked entry it works on the owner and returns the
     * owner's result plus this game. The owner's marker is cleared, and every other entry with the
     * bggId is pointed at the owner. These metadata changes stay on the in-memory instances that
     * are returned in the set; only copies are saved here.
     */
    public Set<Game> organizeGameCopies() {
        // Organize copies of all games with the same bggId into this game
        // Return all games that were processed

        Set<Game> processedGames = new HashSet<>();
        processedGames.add(this);
        // A game without a BGG id has no shared copies, so only this game is returned.
        if (getBggId() == null || getBggId() == 0) {
            return processedGames;
        }

        // Use games for copies, since that's the uuid's used in meta data
        Game actualGame = gameForCopies();
        // The entries are compared by id. A linked entry hands the work to its owner through one
        // recursive call.
        if (! getId().equals(actualGame.getId())) {
            // Update collection on main game for this id
            processedGames.addAll(actualGame.organizeGameCopies());
            return processedGames;
        }
        setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, getMetaData()));
        // The shared loader is used without a null check, so it must be registered before this
        // method runs.
        DataLoader dataLoader = AppUtils.getDataLoader();
        List<Game> games = dataLoader.getGamesByBggId(getBggId());
        // With one entry or none for the bggId, there is nothing to link.
        if (games == null || games.size() < 2) {
            return processedGames;
        }
        Date now = new Date();

        for (Game g : games) {
            if (g.getUuid().equals(this.getUuid())) {
                continue;
            }
            processedGames.add(g);
            String metaUUid = (String) g.getMeta("GameEntryUuidForCollectionSync");
            // The marker is rewritten only when it is missing or points to another entry.
            if (metaUUid == null || !metaUUid.equals(this.getUuid())) {
                metaUUid = AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", getUuid(), g.getMetaData());
                g.setMetaData(metaUUid);
            }
            // Create copy for this game
            List<GameCopy> copies = g.getCopies();
            GameCopy currentCopy = null;
            // An entry without copies gets a new copy linked to it. With several copies, the first
            // is kept and the rest are emptied, stripped of their collection id and metadata, and
            // saved instead of deleted.
            if (copies.size() == 0) {
                currentCopy = new GameCopy();
                currentCopy.setGame(g);
            } else {
                // Use one copy object; destroy the remaining
                for (int i = 0; i < copies.size(); i++) {
                    if (i == 0) {
                        currentCopy = copies.get(i);
                    } else {
                        // Destroy copy to clear up the database
                        GameCopy hiddenCopy = copies.get(i);
                        hiddenCopy.makeEmpty();
                        hiddenCopy.setBggCollectionId(null);
                        hiddenCopy.setMetaData(null);
                        hiddenCopy.saveToDatabase(mContext);
                    }
                }
            }
            // The kept copy loses its BGG collection id and takes the combined status of the
            // owner's copies; getCopies here is this game's list.
            currentCopy.setBggCollectionId(null);
            // Set combined status of this game's copies
            currentCopy.setCombinedStatus(getCopies());
            // g's cache is cleared before saving, so a later g.getCopies reloads the edited rows.
            g.resetCopies();
            currentCopy.saveToDatabase(mContext);
        }
        return processedGames;
    }

    /**
     * Stores a rating on the given copy, or on a new copy linked to this game when none is given.
     * Recent ratings are updated twice: before the change, to record the earlier rating as the
     * initial entry when the history is empty, and after it, to add the new rating. A null rating
     * is written as an empty string. The copy is saved, then the BGG collection for this bggId is
     * updated, and on completion this game is saved to the cloud if a sync is due.
     */
    public void putRatingIntoCopy(Context context, BigDecimal rating, GameCopy gameCopy) {
        // Copy may be provided
        GameCopy gc = gameCopy;
        if (gc == null) {
            gc = new GameCopy();
            gc.setGame(this);
            gc.setGameName(this.getName());
        }
        updateRecentRatings(gc, true);
        String metaDataString = AppUtils.setValueForKeyInMetaData("Rating", rating == null ? "" : rating.toString(), gc.getMetaData());
        gc.setMetaData(metaDataString);
        updateRecentRatings(gc, false);
        // fieldsAllowedToPost
        List fieldsAllowedToPost = (List) gc.getMeta("FieldsAllowedToPost");
        if (fieldsAllowedToPost == null) {
            fieldsAllowedToPost = new ArrayList();
        }
        fieldsAllowedToPost.add("Rating");
        metaDataString = AppUtils.setValueForKeyInMetaData("FieldsAllowedToPost", fieldsAllowedToPost, gc.getMetaData());
        gc.setMetaData(metaDataString);
        gc.saveToDatabase(context);
        // Make sure to update this on bgg as well
        BGGCollectionSyncer syncer = AppUtils.getBggCollectionSyncer();
        // With no BGG syncer registered, the cloud save is skipped too, because it only runs from
        // the BGG completion handler.
        if (syncer != null) {
            syncer.updateCollectionForGameId(this.getBggId(), false, false, new BGGCollectionSyncer.UpdateCollectionForBggIdHandler() {
                @Override
                public void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, String errorMessage, List<CollectionSyncDiff> diff, int countAdded, int countMod, int countNoDif, int playsAdded, int playsMod, List<BGGCollectionItem> items, boolean hasNewImages) {
                    if (AppUtils.getCloudSyncer(context).shouldDoSync()) {
                        AppUtils.getCloudSyncer(context).saveGamesToCloud(new ArrayList(Collections.singletonList(Game.this)), true, null);
                    }
                }
            });
        }
    }

    /**
     * Returns the RecentRatings history of the given copy, or of the rating copy when the argument
     * is null. Each entry is a [unix seconds, rating] pair, with 0 as the time of an initial
     * rating. No copy, or no history, gives an empty list.
     */
    public ArrayList<ArrayList> recentRatingsForCopy(GameCopy gameCopy) {
        GameCopy gc = gameCopy;
        if (gc == null) {
            gc = gameCopyForRating();
        }
        if (gc == null) {
            return new ArrayList<ArrayList>();
        }

        ArrayList<ArrayList> values = (ArrayList<ArrayList>) gc.getMeta("RecentRatings");
        if (values == null) {
            values = new ArrayList<ArrayList>();
        }
        return values;
    }

    /**
     * Collects every score in this game's plays that lists oldRole, ignoring case, and hands them
     * to the private renameRole. That method rewrites the scores, saves their plays and then
     * renames the added role.
     */
    public void renameRole(Activity activity, String oldRole, String newRole) {
        // Also rename in all plays
        HashSet<String> curRoles = new HashSet<>();
        for (String role : getAddedRoles()) {
            curRoles.add(role.toLowerCase());
        }
        List<Play.PlayerScore> renameToScores = new ArrayList<>();
        List<Play.PlayerScore> renameFromScores = new ArrayList<>();
        for (Play p : getPlays()) {
            for (Play.PlayerScore ps : p.getScores()) {
                boolean usesTeams = p.getUsesTeams();
                List<String> roles = Play.listFromOptionsString(usesTeams ? ps.getTeamRole() : ps.getRole());
                for (String role : roles) {
                    curRoles.add(role.toLowerCase());
                    if (role.equalsIgnoreCase(oldRole)) {
                        renameFromScores.add(ps);
                    }
                    if (role.equalsIgnoreCase(newRole)) {
                        renameToScores.add(ps);
                    }
                }
            }
        }
        renameRole(activity, oldRole, newRole, renameFromScores);
    }

    /**
     * Before a rename, counts how many scores would be merged into a role that already exists, as
     * {scores having newRole, scores having oldRole}. It counts as a merge only when the names
     * differ by more than case and newRole already appears in the added roles or in any score;
     * otherwise the result is {0, 0}. Example: 'Red' to 'Blue' with 2 Blue scores and 3 Red scores
     * gives {2, 3}; 'red' to 'Red' gives {0, 0}.
     */
    public int[] renameRoleMergeCount(Activity activity, String oldRole, String newRole) {
        boolean doRename = !oldRole.equalsIgnoreCase(newRole);
        // Also rename in all plays
        HashSet<String> curRoles = new HashSet<>();
        for (String role : getAddedRoles()) {
            curRoles.add(role.toLowerCase());
        }
        List<Play.PlayerScore> renameToScores = new ArrayList<>();
        List<Play.PlayerScore> renameFromScores = new ArrayList<>();
        for (Play p : getPlays()) {
            for (Play.PlayerScore ps : p.getScores()) {
                boolean usesTeams = p.getUsesTeams();
                List<String> roles = Play.listFromOptionsString(usesTeams ? ps.getTeamRole() : ps.getRole());
                for (String role : roles) {
                    curRoles.add(role.toLowerCase());
                    if (role.equalsIgnoreCase(oldRole)) {
                        renameFromScores.add(ps);
                    }
                    if (role.equalsIgnoreCase(newRole)) {
                        renameToScores.add(ps);
                    }
                }
            }
        }
        int willReplace = renameToScores.size(), willChange = renameFromScores.size();

        // Only a merge if the new role already exists
        if (doRename && curRoles.contains(newRole.toLowerCase())) {
            int[] output = {willReplace, willChange};

            return output;
        }
        int[] output = {0, 0};
        return output;
    }

    /**
     * Only clears the cache; the stored copies are not touched.
     */
    public void resetCopies() {
        copies = null;
    }

    /**
     * Reverses saveInstanceState, so every key must match the one written there, including
     * 'gaemDesigners'. A missing key leaves the current value. The getters passed as defaults for
     * bggId and the flags are unboxed, so those fields must not be null.
     */
    public void restoreInstanceState(Context context, Bundle savedInstanceState) {
        setBggId(savedInstanceState.getInt("gameBggId", getBggId()));
        setCooperative(savedInstanceState.getBoolean("gameCoop", getCooperative()));
        setHighestScoreWins(savedInstanceState.getBoolean("gameHighestWins", getHighestScoreWins()));
        setNoPoints(savedInstanceState.getBoolean("gameNoPoints", getNoPoints()));
        setUsesTeams(savedInstanceState.getBoolean("gameUsesTeams", getUsesTeams()));
        setName(savedInstanceState.getString("gameName", getName()));
        setBggName(savedInstanceState.getString("gameBggName", getBggName()));
        // Integer fields treat 0 as not saved, because Bundle.getInt returns 0 for a missing key.
        // A real value of 0 is therefore not restored.
        if (savedInstanceState.getInt("gameYear") != 0) {
            setBggYear(savedInstanceState.getInt("gameYear"));
        }
        setDesigners(savedInstanceState.getString("gaemDesigners", getDesigners()));
        setImageUrl(savedInstanceState.getString("gameImageUrl", getImageUrl()));
        setLocalImageFileName(savedInstanceState.getString("gameLocalImageUrl", getLocalImageFileName()));
        if (savedInstanceState.getInt("gameMinPointsToWin") != 0) {
            setMinPointsToWin(savedInstanceState.getInt("gameMinPointsToWin"));
        }
        if (savedInstanceState.getInt("gameRating") != 0) {
            setRating(savedInstanceState.getInt("gameRating"));
        }
        setThumbnailUrl(savedInstanceState.getString("gameThumbnailUrl", getThumbnailUrl()));
        setMetaData(savedInstanceState.getString("gameMetaData", getMetaData()));
        // Booleans; 1 or -1 as values, 0 when not set
        if (savedInstanceState.getInt("gameBase") != 0) {
            // If 0, leave NULL
            setBaseGame(savedInstanceState.getInt("gameBase") == 1);
        }
        if (savedInstanceState.getInt("gameExpansion") != 0) {
            setExpansion(savedInstanceState.getInt("gameExpansion") == 1);
        }

        if (savedInstanceState.getInt("gameMinPlayerCount") != 0) {
            setMinPlayerCount(savedInstanceState.getInt("gameMinPlayerCount"));
        }
        if (savedInstanceState.getInt("gameMaxPlayerCount") != 0) {
            setMaxPlayerCount(savedInstanceState.getInt("gameMaxPlayerCount"));
        }
        if (savedInstanceState.getInt("gameMinPlayTime") != 0) {
            setMinPlayTime(savedInstanceState.getInt("gameMinPlayTime"));
        }
        if (savedInstanceState.getInt("gameMaxPlayTime") != 0) {
            setMaxPlayTime(savedInstanceState.getInt("gameMaxPlayTime"));
        }
        if (savedInstanceState.getInt("gameMinAge") != 0) {
            setMinAge(savedInstanceState.getInt("gameMinAge"));
        }
        if (savedInstanceState.getInt("gamePreferredImage") != 0) {
            setPreferredImage(savedInstanceState.getInt("gamePreferredImage"));
        }
        if (savedInstanceState.getInt("previouslyPlayedAmount") != 0) {
            setPreviouslyPlayedAmount(savedInstanceState.getInt("previouslyPlayedAmount"));
        }

        // Each map written by saveInstanceState becomes a new GameCopy. Fields that were null were
        // never put in the map, so they come back as null.
        ArrayList<HashMap> copyArray = (ArrayList<HashMap>) savedInstanceState.getSerializable("gameCopies");
        if (copyArray != null) {
            resetCopies();
            // The restored list becomes the cache, so getCopies returns it and does not reload
            // from the database.
            copies = new ArrayList<>();
            for (HashMap copyMap : copyArray) {
                GameCopy copy = new GameCopy();
                copy.setBggCollectionId((Long) copyMap.get("copyCollectionId"));
                copy.setStatusOwned((Boolean) copyMap.get("statusOwned"));
                copy.setStatusWishlist((Boolean) copyMap.get("statusWishlist"));
                copy.setStatusWantToPlay((Boolean) copyMap.get("statusWantToPlay"));
                copy.setStatusWantInTrade((Boolean) copyMap.get("statusWantInTrade"));
                copy.setStatusForTrade((Boolean) copyMap.get("statusForTrade"));
                copy.setStatusPreviouslyOwned((Boolean) copyMap.get("statusPrevOwned"));
                copy.setStatusPreordered((Boolean) copyMap.get("statusPreordered"));
                copy.setStatusWantToBuy((Boolean) copyMap.get("statusWantToBuy"));
                copy.setWishlistStatus((Integer) copyMap.get("copyWishlistStatus"));
                copy.setVersionName((String) copyMap.get("copyVersionName"));
                copy.setBggVersionId((Integer) copyMap.get("copyBggVersionId"));
                copy.setMetaData((String) copyMap.get("copyMetaData"));
                copy.setBggUserName((String) copyMap.get("copyBggUserName"));
                copy.setGameName((String) copyMap.get("copyGameName"));
                copy.setYearPublished((Integer) copyMap.get("copyYearPublished"));
                copy.setImageUrl((String) copyMap.get("copyImageUrl"));
                copy.setThumbUrl((String) copyMap.get("copyThumbUrl"));
                copies.add(copy);
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to <uuid>.jpg in the app's 'Game images' folder and
     * returns its file Uri, or null if any step throws. Any existing <uuid>.png or <uuid>.jpg is
     * deleted first, so only the new JPEG remains for this game.
     */
    public Uri saveGameImage(Bitmap bitmap) {
        FileOutputStream out = null;

        try {
            String dirName = "Game images";
            File dir = new File(getContext().getFilesDir(), dirName);

            // mkdirs also creates any missing parent folders.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File pngOutFile = new File(dir, getUuid() + ".png");
            if (pngOutFile.exists()) {
                pngOutFile.delete();
            }
            File outFile = new File(dir, getUuid()  + ".jpg");
            if (outFile.exists()) {
                outFile.delete();
            }
            out = new FileOutputStream(outFile);

            // bitmap.compress saves to open FileOutputStream; no need to pass file path
            Log.d("BGStats", "Writing game image to " + outFile.toString());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(outFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Writes the game's own settings and its copies into the Bundle. Null values are left out, and
     * Boolean flags that may be null are stored as 1 or -1, so a missing key restores null. bggId
     * and the four scoring flags are unboxed here, so they must not be null.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putInt("gameBggId", getBggId());
        outState.putBoolean("gameCoop", getCooperative());
        outState.putBoolean("gameHighestWins", getHighestScoreWins());
        outState.putBoolean("gameNoPoints", getNoPoints());
        outState.putBoolean("gameUsesTeams", getUsesTeams());
        if (getName() != null) {
            outState.putString("gameName", getName());
        }
        if (getBggName() != null) {
            outState.putString("gameBggName", getBggName());
        }
        if (getBggYear() != null) {
            outState.putInt("gameYear", getBggYear());
        }
        if (getDesigners() != null) {
            outState.putString("gaemDesigners", getDesigners());
        }
        if (getImageUrl() != null) {
            outState.putString("gameImageUrl", getImageUrl());
        }
        if (getLocalImageFileName() != null) {
            outState.putString("gameLocalImageUrl", getLocalImageFileName());
        }
        if (getMinPointsToWin() != null) {
            outState.putInt("gameMinPointsToWin", getMinPointsToWin());
        }
        if (getRating() != null) {
            outState.putInt("gameRating", getRating());
        }
        if (getThumbnailUrl() != null) {
            outState.putString("gameThumbnailUrl", getThumbnailUrl());
        }
        if (getMetaData() != null) {
            outState.putString("gameMetaData", getMetaData());
        }
        // Booleans; 1 or -1 as values, not stored when not set
        if (getBaseGame() != null) {
            outState.putInt("gameBase", getBaseGame() ? 1 : -1);
        }
        if (getExpansion() != null) {
            outState.putInt("gameExpansion", getExpansion() ? 1 : -1);
        }

        if (getMinPlayerCount() != null) {
            outState.putInt("gameMinPlayerCount", getMinPlayerCount());
        }
        if (getMaxPlayerCount() != null) {
            outState.putInt("gameMaxPlayerCount", getMaxPlayerCount());
        }
        if (getMinPlayTime() != null) {
            outState.putInt("gameMinPlayTime", getMinPlayTime());
        }
        if (getMaxPlayTime() != null) {
            outState.putInt("gameMaxPlayTime", getMaxPlayTime());
        }
        if (getMinAge() != null) {
            outState.putInt("gameMinAge", getMinAge());
        }
        if (getPreferredImage() != null) {
            outState.putInt("gamePreferredImage", getPreferredImage());
        }
        if (getPreviouslyPlayedAmount() != null) {
            outState.putInt("previouslyPlayedAmount", getPreviouslyPlayedAmount());
        }

        // Each copy becomes a HashMap so the whole list can be stored with putSerializable.
        // getCopies loads the copies first if they are not loaded yet.
        ArrayList<HashMap> copyArray = new ArrayList<>();
        for (GameCopy gc : getCopies()) {
            HashMap item = new HashMap();
            // Put values of a copy in a hashmap
            item.put("copyCollectionId", gc.getBggCollectionId());
            item.put("statusOwned", gc.getStatusOwned());
            item.put("statusWishlist", gc.getStatusWishlist());
            item.put("statusWantToPlay", gc.getStatusWantToPlay());
            item.put("statusWantInTrade", gc.getStatusWantInTrade());
            item.put("statusForTrade", gc.getStatusForTrade());
            item.put("statusPrevOwned", gc.getStatusPreviouslyOwned());
            item.put("statusPreordered", gc.getStatusPreordered());
            item.put("statusWantToBuy", gc.getStatusWantToBuy());
            if (gc.getWishlistStatus() != null) {
                item.put("copyWishlistStatus", gc.getWishlistStatus());
            }
            if (gc.getVersionName() != null) {
                item.put("copyVersionName", gc.getVersionName());
            }
            if (gc.getBggVersionId() != null) {
                item.put("copyBggVersionId", gc.getBggVersionId());
            }
            if (gc.getMetaData() != null) {
                item.put("copyMetaData", gc.getMetaData());
            }
            if (gc.getBggUserName() != null) {
                item.put("copyBggUserName", gc.getBggUserName());
            }
            if (gc.getGameName() != null) {
                item.put("copyGameName", gc.getGameName());
            }
            if (gc.getYearPublished() != null) {
                item.put("copyYearPublished", gc.getYearPublished());
            }
            if (gc.getImageUrl() != null) {
                item.put("copyImageUrl", gc.getImageUrl());
            }
            if (gc.getThumbUrl() != null) {
                item.put("copyThumbUrl", gc.getThumbUrl());
            }

            copyArray.add(item);
        }
        outState.putSerializable("gameCopies", copyArray);
    }

    /**
     * A stored 8 becomes 14 for cooperative games and 11 otherwise. A stored 7 becomes 12 or 13
     * for cooperative games and 9 or 10 otherwise, taking the lower number when the highest score
     * wins.
     */
    public List<Play> saveScoringSettingsInPlays() {
        // Store a scoring setting based on this game's settings in plays that have no setting,
        // or that have 7 or 8 set. Other settings are left as they are.
        // Returns the changed plays.
        List<Play> missingScoringSettings = new ArrayList<>();

        // getCooperative is unboxed, so cooperative must be set. highestScoreWins and noPoints are
        // null-checked and count as false when null.
        for (Play p : getPlays()) {
            // Both null and 0 mean the play has no setting.
            if (p.getScoringSetting() != null && p.getScoringSetting() != 0) {
                // Play has setting saved; only replace 7 or 8
                if (p.getScoringSetting() == 7 || p.getScoringSetting() == 8) {
                    // Set scoring setting based on this game
                    if (p.getScoringSetting() == 8) {
                        if (getCooperative()) {
                            p.setScoringSetting(14);
                        } else {
                            p.setScoringSetting(11);
                        }
                    } else {
                        if (getCooperative()) {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(12);
                            } else {
                                p.setScoringSetting(13);
                            }
                        } else {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(9);
                            } else {
                                p.setScoringSetting(10);
                            }
                        }
                    }
                    missingScoringSettings.add(p);
                }
            } else {
                // No setting saved; assign setting based on this game
                if (getMinPointsToWin() != null && getMinPointsToWin() == -1) {
                    if (getCooperative()) {
                        if (getNoPoints() != null && getNoPoints()) {
                            p.setScoringSetting(14);
                        } else {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(12);
                            } else {
                                p.setScoringSetting(13);
                            }
                        }
                    } else {
                        if (getNoPoints() != null && getNoPoints()) {
                            p.setScoringSetting(11);
                        } else {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(9);
                            } else {
                                p.setScoringSetting(10);
                            }
                        }
                    }
                } else {
                    if (getCooperative()) {
                        if (getNoPoints() != null && getNoPoints()) {
                            p.setScoringSetting(6);
                        } else {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(4);
                            } else {
                                p.setScoringSetting(5);
                            }
                        }
                    } else {
                        if (getNoPoints() != null && getNoPoints()) {
                            p.setScoringSetting(3);
                        } else {
                            if (getHighestScoreWins() != null && getHighestScoreWins()) {
                                p.setScoringSetting(1);
                            } else {
                                p.setScoringSetting(2);
                            }
                        }
                    }
                }
                // Plays are changed in memory only; nothing is saved here.
                missingScoringSettings.add(p);
            }
        }

        return missingScoringSettings;
    }

    /**
     * An empty list is stored as null, the same as no list, so getAddedBoards then returns a new
     * empty list.
     */
    public void setAddedBoards(List<String> boards) {
        if (boards == null || boards.size() == 0) boards = null;
        setMetaData(AppUtils.setValueForKeyInMetaData("GameAddedBoards", boards, getMetaData()));
    }

    /**
     * Empty lists are stored as null, as in setAddedBoards.
     */
    public void setAddedExpansions(List<String> expansions) {
        if (expansions == null || expansions.size() == 0) expansions = null;
        setMetaData(AppUtils.setValueForKeyInMetaData("GameAddedExpansions", expansions, getMetaData()));
    }

    /**
     * Empty lists are stored as null, as in setAddedBoards.
     */
    public void setAddedRoles(List<String> roles) {
        if (roles == null || roles.size() == 0) roles = null;
        setMetaData(AppUtils.setValueForKeyInMetaData("GameAddedRoles", roles, getMetaData()));
    }

    public void setBaseGame(Boolean baseGame) {
        this.isBaseGame = baseGame;
    }

    public void setBggId(Integer bggId) {
        this.bggId = bggId;
    }

    public void setBggName(String bggName) {
        this.bggName = bggName;
    }

    public void setBggYear(Integer bggYear) {
        this.bggYear = bggYear;
    }

    public void setBgg_accessories(String bgg_accessories) {
        this.bgg_accessories = bgg_accessories;
    }

    public void setBgg_alternateNames(String bgg_alternateNames) {
        this.bgg_alternateNames = bgg_alternateNames;
    }

    public void setBgg_artists(String bgg_artists) {
        this.bgg_artists = bgg_artists;
    }

    public void setBgg_categories(String bgg_categories) {
        this.bgg_categories = bgg_categories;
    }

    public void setBgg_containers(String bgg_containers) {
        this.bgg_containers = bgg_containers;
    }

    public void setBgg_contains(String bgg_contains) {
        this.bgg_contains = bgg_contains;
    }

    public void setBgg_designers(String bgg_designers) {
        this.bgg_designers = bgg_designers;
    }

    public void setBgg_expands(String bgg_expands) {
        this.bgg_expands = bgg_expands;
    }

    public void setBgg_expansions(String bgg_expansions) {
        this.bgg_expansions = bgg_expansions;
    }

    public void setBgg_families(String bgg_families) {
        this.bgg_families = bgg_families;
    }

    public void setBgg_integrations(String bgg_integrations) {
        this.bgg_integrations = bgg_integrations;
    }

    public void setBgg_languagePoll(Integer bgg_languagePoll) {
        this.bgg_languagePoll = bgg_languagePoll;
    }

    public void setBgg_languageVoteCount(Integer bgg_languageVoteCount) {
        this.bgg_languageVoteCount = bgg_languageVoteCount;
    }

    public void setBgg_lastUpdateDateTime(Long bgg_lastUpdateDateTime) {
        this.bgg_lastUpdateDateTime = bgg_lastUpdateDateTime;
    }

    public void setBgg_mechanics(String bgg_mechanics) {
        this.bgg_mechanics = bgg_mechanics;
    }

    public void setBgg_minAgeOfficial(Integer bgg_minAgeOfficial) {
        this.bgg_minAgeOfficial = bgg_minAgeOfficial;
    }

    public void setBgg_minAgePoll(Integer bgg_minAgePoll) {
        this.bgg_minAgePoll = bgg_minAgePoll;
    }

    public void setBgg_minAgeVoteCount(Integer bgg_minAgeVoteCount) {
        this.bgg_minAgeVoteCount = bgg_minAgeVoteCount;
    }

    public void setBgg_objectType(String bgg_objectType) {
        this.bgg_objectType = bgg_objectType;
    }

    public void setBgg_playTimeMax(Integer bgg_playTimeMax) {
        this.bgg_playTimeMax = bgg_playTimeMax;
    }

    public void setBgg_playTimeMin(Integer bgg_playTimeMin) {
        this.bgg_playTimeMin = bgg_playTimeMin;
    }

    public void setBgg_playersBestMax(Integer bgg_playersBestMax) {
        this.bgg_playersBestMax = bgg_playersBestMax;
    }

    public void setBgg_playersBestMin(Integer bgg_playersBestMin) {
        this.bgg_playersBestMin = bgg_playersBestMin;
    }

    public void setBgg_playersNotRec20(String bgg_playersNotRec20) {
        this.bgg_playersNotRec20 = bgg_playersNotRec20;
    }

    public void setBgg_playersNotRec30(String bgg_playersNotRec30) {
        this.bgg_playersNotRec30 = bgg_playersNotRec30;
    }

    public void setBgg_playersNotRec40(String bgg_playersNotRec40) {
        this.bgg_playersNotRec40 = bgg_playersNotRec40;
    }

    public void setBgg_playersOfficialMax(Integer bgg_playersOfficialMax) {
        this.bgg_playersOfficialMax = bgg_playersOfficialMax;
    }

    public void setBgg_playersOfficialMin(Integer bgg_playersOfficialMin) {
        this.bgg_playersOfficialMin = bgg_playersOfficialMin;
    }

    public void setBgg_playersRecMax(Integer bgg_playersRecMax) {
        this.bgg_playersRecMax = bgg_playersRecMax;
    }

    public void setBgg_playersRecMin(Integer bgg_playersRecMin) {
        this.bgg_playersRecMin = bgg_playersRecMin;
    }

    public void setBgg_playersVoteCount(Integer bgg_playersVoteCount) {
        this.bgg_playersVoteCount = bgg_playersVoteCount;
    }

    public void setBgg_publishers(String bgg_publishers) {
        this.bgg_publishers = bgg_publishers;
    }

    public void setBgg_publishersPrimary(String bgg_publishersPrimary) {
        this.bgg_publishersPrimary = bgg_publishersPrimary;
    }

    public void setBgg_rank(Integer bgg_rank) {
        this.bgg_rank = bgg_rank;
    }

    public void setBgg_rankAbstract(Integer bgg_rankAbstract) {
        this.bgg_rankAbstract = bgg_rankAbstract;
    }

    public void setBgg_rankChildren(Integer bgg_rankChildren) {
        this.bgg_rankChildren = bgg_rankChildren;
    }

    public void setBgg_rankCustomizable(Integer bgg_rankCustomizable) {
        this.bgg_rankCustomizable = bgg_rankCustomizable;
    }

    public void setBgg_rankFamily(Integer bgg_rankFamily) {
        this.bgg_rankFamily = bgg_rankFamily;
    }

    public void setBgg_rankParty(Integer bgg_rankParty) {
        this.bgg_rankParty = bgg_rankParty;
    }

    public void setBgg_rankStrategy(Integer bgg_rankStrategy) {
        this.bgg_rankStrategy = bgg_rankStrategy;
    }

    public void setBgg_rankThematic(Integer bgg_rankThematic) {
        this.bgg_rankThematic = bgg_rankThematic;
    }

    public void setBgg_rankWargame(Integer bgg_rankWargame) {
        this.bgg_rankWargame = bgg_rankWargame;
    }

    public void setBgg_ratingAverage(Integer bgg_ratingAverage) {
        this.bgg_ratingAverage = bgg_ratingAverage;
    }

    public void setBgg_ratingGeek(Integer bgg_ratingGeek) {
        this.bgg_ratingGeek = bgg_ratingGeek;
    }

    public void setBgg_ratingVoteCount(Integer bgg_ratingVoteCount) {
        this.bgg_ratingVoteCount = bgg_ratingVoteCount;
    }

    public void setBgg_reimplementations(String bgg_reimplementations) {
        this.bgg_reimplementations = bgg_reimplementations;
    }

    public void setBgg_reimplements(String bgg_reimplements) {
        this.bgg_reimplements = bgg_reimplements;
    }

    public void setBgg_weight(Integer bgg_weight) {
        this.bgg_weight = bgg_weight;
    }

    public void setBgg_weightVoteCount(Integer bgg_weightVoteCount) {
        this.bgg_weightVoteCount = bgg_weightVoteCount;
    }

    public void setBgg_yearOfficial(Integer bgg_yearOfficial) {
        this.bgg_yearOfficial = bgg_yearOfficial;
    }

    public void setChallengePlayIds(ArrayList<Long> challengePlayIds) {
        this.challengePlayIds = challengePlayIds;
    }

    public void setCooperative(Boolean cooperative) {
        this.cooperative = cooperative;
    }

    /**
     * Takes each cached value only when this game's modification time equals the time stored with
     * that value. If there is no modification time, nothing is taken. Each accepted value marks
     * its field as loaded, so the getter does not recompute it from copies.
     */
    public void setDataFromCache(GameDetailCache cache) {
        if (cache == null) return;
        Date today = getModificationDateTime();
        if (today != null) {
            if (today.equals(cache.lastAcquisitionDateModDate)) {
                setLastAcquisitionDate(cache.lastAcquisitionDate);
            }
            if (today.equals(cache.lastCollectionChangeModDate)) {
                setLastCollectionStatusModDate(cache.lastCollectionChange);
            }
            if (today.equals(cache.purchaseCostModDate)) {
                setPurchaseCost(cache.purchasePrice);
            }
        }
    }

    public void setDesigners(String designers) {
        this.designers = designers;
    }

    public void setExpansion(Boolean expansion) {
        this.isExpansion = expansion;
    }

    public void setFirstPlay(Date firstPlay) {
        this.firstPlay = firstPlay;
    }

    public void setHighestScoreWins(Boolean highestScoreWins) {
        this.highestScoreWins = highestScoreWins;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Setting the flag makes getLastAcquisitionDate return this value, null included, instead of
     * scanning the copies.
     */
    public void setLastAcquisitionDate(Date date) {
        lastAcquisitionDateLoaded = true;
        lastAcquisitionDate = date;

    }

    public void setLastBggSync(Date lastBggSync) {
        this.lastBggSync = lastBggSync;
    }

    public void setLastCollectionModification(Date lastCollectionModification) {
        this.lastCollectionModification = lastCollectionModification;
    }

    /**
     * Setting the flag makes getLastCollectionStatusModDate return this value instead of reading
     * CollectionHistory.
     */
    public void setLastCollectionStatusModDate(String modDate) {
        lastCollectionStatusModDate = modDate;
        lastCollectionStatusModDateLoaded = true;
    }

    void setLastPlay(Date lastPlay) {
        this.lastPlay = lastPlay;
    }

    public void setLocalImageFileName(String localImageFileName) {
        this.localImageFileName = localImageFileName;
    }

    public void setMaxPlayTime(Integer maxPlayTime) {
        this.maxPlayTime = maxPlayTime;
    }

    public void setMaxPlayerCount(Integer maxPlayerCount) {
        this.maxPlayerCount = maxPlayerCount;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public void setMinPlayTime(Integer minPlayTime) {
        this.minPlayTime = minPlayTime;
    }

    public void setMinPlayerCount(Integer minPlayerCount) {
        this.minPlayerCount = minPlayerCount;
    }

    public void setMinPointsToWin(Integer minPointsToWin) {
        this.minPointsToWin = minPointsToWin;
    }

    public void setMy_averageDuration(Integer my_averageDuration) {
        this.my_averageDuration = my_averageDuration;
    }

    public void setMy_languages(String my_languages) {
        this.my_languages = my_languages;
    }

    public void setMy_ratings(String my_ratings) {
        this.my_ratings = my_ratings;
    }

    /**
     * The cached sortable name depends on the name, so it is cleared on every rename.
     */
    @Override
    public void setName(String name) {
        nameWithoutArticle = null;
        super.setName(name);
    }

    public void setNoPoints(Boolean noPoints) {
        this.noPoints = noPoints;
    }

    public void setNotes(String notes) {
        if (notes != null && notes.length() == 0) {
            notes = null; // Store empty notes as null
        }
        setMetaData(AppUtils.setValueForKeyInMetaData("GameNotes", notes, getMetaData()));
    }

    public void setPreferredImage(Integer preferredImage) {
        this.preferredImage = preferredImage;
    }

    public void setPreviouslyPlayedAmount(Integer previouslyPlayedAmount) {
        this.previouslyPlayedAmount = previouslyPlayedAmount;
    }

    /**
     * Marks the total as loaded, so getTotalPurchasePrice returns cost as given, even when it is
     * null.
     */
    public void setPurchaseCost(PriceAndCurrency cost) {
        purchaseCostLoaded = true;
        purchaseCost = cost;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    void setRealPlaysCount(Integer realPlaysCount) {
        this.realPlaysCount = realPlaysCount;
    }

    public void setRpgg_genres(String rpgg_genres) {
        this.rpgg_genres = rpgg_genres;
    }

    public void setRpgg_producers(String rpgg_producers) {
        this.rpgg_producers = rpgg_producers;
    }

    public void setRpgg_rpgs(String rpgg_rpgs) {
        this.rpgg_rpgs = rpgg_rpgs;
    }

    public void setRpgg_settings(String rpgg_settings) {
        this.rpgg_settings = rpgg_settings;
    }

    public void setRpgg_systems(String rpgg_systems) {
        this.rpgg_systems = rpgg_systems;
    }

    public void setSortValue(Object sortValue) {
        this.sortValue = sortValue;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setUsesTeams(Boolean usesTeams) {
        this.usesTeams = usesTeams;
    }

    public void setVgg_developers(String vgg_developers) {
        this.vgg_developers = vgg_developers;
    }

    public void setVgg_franchises(String vgg_franchises) {
        this.vgg_franchises = vgg_franchises;
    }

    public void setVgg_modes(String vgg_modes) {
        this.vgg_modes = vgg_modes;
    }

    public void setVgg_platforms(String vgg_platforms) {
        this.vgg_platforms = vgg_platforms;
    }

    public void setVgg_releaseDate(String vgg_releaseDate) {
        this.vgg_releaseDate = vgg_releaseDate;
    }

    public void setVgg_series(String vgg_series) {
        this.vgg_series = vgg_series;
    }

    public void setVgg_themes(String vgg_themes) {
        this.vgg_themes = vgg_themes;
    }

    /**
     * Records today's combined collection status in CollectionHistory under a yyyyMMdd key, but
     * only when it differs from the latest earlier entry. Example: with history {D1: 5} and status
     * 5 today, no entry is kept for today, and one written earlier today is removed. With status
     * 6, the map becomes {D1: 5, today: 6}. With no earlier entry, today's status is always
     * stored.
     */
    public void updateCollectionHistory() {
        Map histMap = (Map) getMeta("CollectionHistory");
        if (histMap == null) {
            histMap = new HashMap();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String todayKey = formatter.format(new Date());
        Integer currentStatus = getCombinedCollectionStatus().bitmapWithWishlist();
        // Find the most recent date before today in histMap; if it has the same status, drop today's entry
        // If changed status, add key with today's status
        Integer prevMaxKeyInt = null;
        for (String key : (Set<String>) histMap.keySet()) {
            // Keys are parsed as integers, so every key must be a plain number; as integers,
            // yyyyMMdd values compare in date order.
            Integer keyInt = Integer.valueOf(key);
            if (key.equals(todayKey)) {
                continue;
            }
            if (prevMaxKeyInt == null || keyInt > prevMaxKeyInt) {
                prevMaxKeyInt = keyInt;
            }
        }
        // The key string is rebuilt from the integer, so the lookup matches keys written without
        // leading zeros or signs.
        String prevMaxKey = prevMaxKeyInt == null ? null : "" + prevMaxKeyInt;
        Integer prevMaxValue = null;
        if (prevMaxKeyInt != null) {
            prevMaxValue = (Integer) histMap.get(prevMaxKey);
        }
        if (prevMaxValue != null && prevMaxValue.equals(currentStatus)) {
            // Make sure not to duplicate today's date history if it's the same as the max
            histMap.remove(todayKey);
        } else {
            histMap.put(todayKey, currentStatus);
        }
        // The map is written back through setMetaData, so the metadata string holds the edited
        // map.
        setMetaData(AppUtils.setValueForKeyInMetaData("CollectionHistory", histMap, getMetaData()));
    }

    /**
     * Appends the copy's current rating to its RecentRatings history as [unix seconds, rating], or
     * as [0, rating] for an initial entry. A missing rating counts as 0.
     */
    public void updateRecentRatings(GameCopy gameCopy, boolean firstRating) {
        // First rating is initial rating
        ArrayList<ArrayList> values = (ArrayList<ArrayList>) gameCopy.getMeta("RecentRatings");
        if (values == null) {
            values = new ArrayList<>();
        }
        BigDecimal currentRating = gameCopy.myRating();
        if (currentRating == null) {
            // Save initial rating 0 timestamp instead of null/nothing if no initial rating set
            currentRating = new BigDecimal(0);
        }
        // The last stored rating can come back from the metadata as an Integer or a Double. Any
        // other type, or an empty history, counts as 0.
        Object lastRatingUntyped = values.isEmpty() ? null : values.get(values.size() - 1).get(1);
        Double lastRatingValue;
        if (lastRatingUntyped instanceof Integer) {
            lastRatingValue = ((Integer) lastRatingUntyped).doubleValue();
        } else if (lastRatingUntyped instanceof Double) {
            lastRatingValue = (Double) lastRatingUntyped;
        } else {
            lastRatingValue = (double) 0;
        }
        // Example: empty history, firstRating true and a current rating of 0 still store [0, 0],
        // because an initial rating is only stopped by a non-empty history. A history of [[0, 7.0]]
        // with rating 7.0 adds nothing.
        if ((firstRating && ! values.isEmpty()) || (! firstRating && lastRatingValue == currentRating.doubleValue())) {
            // No change in rating, or an initial rating is already stored
            return;
        }
        // Trimming runs before the new entry is added: a history of 3 drops its oldest entry and
        // then gains the new one, so at most 3 entries are kept.
        if (values.size() > 2) {
            // Only keep 2 previous ratings besides current rating
            values.remove(0);
        }
        int now = 0;
        if (! firstRating) {
            Date date = new Date();
            long unixTime = date.getTime() / 1000;
            // Seconds since the epoch, narrowed to int.
            now = (int) unixTime;
        }
        // Both values are stored as doubles. listOf rejects nulls and returns an unmodifiable
        // list, which is copied into an ArrayList.
        ArrayList<Double> newRating = new ArrayList<>(JavaBackports.listOf((double) now, currentRating.doubleValue()));
        values.add(newRating);
        String metaData = AppUtils.setValueForKeyInMetaData("RecentRatings", values, gameCopy.getMetaData());
        gameCopy.setMetaData(metaData);
    }

    /**
     * shouldStop is asked after each deletion. Once the loop ends, exactly one of done or stopped
     * is called.
     */
    public interface DeleteGamesResultHandler {
        void done();
        boolean shouldStop();
        void stopped();
    }

    /**
     * Each cached value is paired with the game's modification time when it was cached, and
     * setDataFromCache uses that pair to reject stale values.
     */
    public static class GameDetailCache {
        public Date lastAcquisitionDate;
        public Date lastAcquisitionDateModDate;

        public String lastCollectionChange;
        public Date lastCollectionChangeModDate;

        public PriceAndCurrency purchasePrice;
        public Date purchaseCostModDate;
    }

    /**
     * currency is 'MIX' when the copies use different currencies, and either field may be null.
     */
    public static class PriceAndCurrency {
        public BigDecimal price;
        public String currency;
    }
}
