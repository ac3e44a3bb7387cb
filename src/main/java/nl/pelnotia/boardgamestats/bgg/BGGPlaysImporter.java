/*
 * Downloads a user's logged plays from the BoardGameGeek XML plays API page by page and turns them
 * into local Play records with their games, locations, players, scores and expansions. importPlays
 * starts the paged read (readPlays, readPlaysPage, parseXML) on background tasks. Once every page
 * is read, it hands the collected BGGPlay list to the callback's readyForImport, and the actual
 * import only runs when continueImportPlays is called with that list. doImportPlays matches or
 * creates games, locations and players against lists loaded once up front, writes each play, and
 * then attaches expansion plays to their parent plays in a second pass. The options set by
 * importPlays and the cancel flag are instance fields shared by these steps, and error text from a
 * failed page read travels through the errorMessage field.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BGGPlaysImporter {
    /**
     * Request template holding the URL-encoded username, the subtype, the page number and a random
     * number from 0 up to 1000. It is formatted with Locale.US, so the decimal separator stays a
     * dot, and the random value makes each request URL differ.
     */
    private static final String BGG_PLAYS_URL = "https://boardgamegeek.com/xmlapi2/plays?username=%1$s&subtype=%2$s&page=%3$d&random=%4$f";
    /**
     * Optional date filters, appended only when a start or end Calendar is given, each formatted
     * as yyyy-MM-dd.
     */
    private static final String BGG_PLAYS_FROM_DATE = "&mindate=%1$s";
    private static final String BGG_PLAYS_TO_DATE = "&maxdate=%1$s";
    /**
     * Milliseconds to wait before retrying a page that came back with HTTP 429.
     */
    private static final int TOO_MANY_REQUESTS_TIME_INTERVAL = 2000;

    /**
     * Set by the page download task on failure and read in its onPostExecute, so it carries the
     * reason from the background thread to the callback; the latest failing page overwrites it.
     */
    private String errorMessage;
    /**
     * Both options are copied in by importPlays and read later by doImportPlays. When
     * skipLowQuantity is false, a quantity below 1 is imported as a single play.
     */
    private boolean skipLowQuantity = false;
    private boolean setIgnoreIfNoWinners = true;
    /**
     * Checked only between pages in readPlays. Once set, the page chain stops without calling
     * back, and a running doImportPlays is not affected.
     */
    private boolean importCancelled = false;

    /**
     * Runs the import on a thread-pool AsyncTask. The background step writes to the database and
     * returns five counters, progress goes to importProgress, and both success and failure end in
     * playsImported. addedPlays collects every Play created, including the extra copies for a
     * quantity above 1, and is handed to the cloud syncer afterwards.
     */
    private void doImportPlays(final Activity activity, final ArrayList<BGGPlay> allPlays, final PlaysImporterCallback callback) {
        Player anonymousPlayer = Player.getAnonymousPlayer(activity);
        // Each play date is a bare yyyy-MM-dd, so a fixed 10:00:00 is appended before parsing; the
        // result is read in the device's default time zone.
        final SimpleDateFormat dateEntryFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        final ArrayList<Play> addedPlays = new ArrayList<>();

        new AsyncTask<ArrayList<BGGPlay>, Integer, Integer[]>() {
            @Override
            protected Integer[] doInBackground(ArrayList<BGGPlay>... arrayLists) {
                try {

                    DataLoader dataLoader = AppUtils.getDataLoader(activity);
                    Player curPlayer;
                    Location curLocation;
                    Game curGame;

                    // progressCount counts every play visited, including those dropped by subtype,
                    // so progress is reported against the full list size even though dropped plays
                    // publish nothing.
                    int progressCount = 0;
                    int total = arrayLists[0].size();
                    int added = 0;
                    int skippedLow = 0;
                    int skippedAlreadyImported = 0;
                    int skippedNoDate = 0;

                    // Loaded once and extended in memory as games, players and locations are
                    // created, so later plays in the same run match the new records instead of
                    // creating duplicates.
                    ArrayList<Game> allGames = dataLoader.getAllGames(AppUtils.SortOption.ALPHABETICAL);
                    ArrayList<Player> allPlayers = dataLoader.getAllPlayers(AppUtils.SortOption.ALPHABETICAL, false);
                    ArrayList<Location> allLocations = dataLoader.getAllLocations(AppUtils.SortOption.ALPHABETICAL, false);
                    // Sorts the incoming list in place by BGG play id, highest first; this is the
                    // same list object the caller passed in, so the caller sees the new order.
                    Collections.sort(arrayLists[0], new Comparator<BGGPlay>() {
                        @Override
                        public int compare(BGGPlay play1, BGGPlay play2) {
                            return Integer.compare(play2.playId, play1.playId);
                        }
                    });

                    int expansionPlayTo;
                    int expansionPlaysTo;
                    int alsoAllowsExpansions;
                    List<Integer> playedWithExpansions;
                    List<String> playedWithExpansionNames;
                    // expansionPlays groups expansion plays by the BGG id of their parent play.
                    // allBGGPlays maps each imported BGG play id to the first local Play created
                    // for it. Both are used after the main loop to attach expansions to parents.
                    HashMap<Integer, List<BGGPlay>> expansionPlays = new HashMap<>();
                    HashMap<Integer, Play> allBGGPlays = new HashMap<>();

                    for (BGGPlay play : arrayLists[0]) {
                        progressCount++;

                        // Plays whose subtypes include none of boardgame, videogame or rpgitem are
                        // dropped. They are not counted in any skip counter and get no progress
                        // update.
                        if (!play.itemSubTypes.contains("boardgame") && !play.itemSubTypes.contains("videogame") && !play.itemSubTypes.contains("rpgitem")) {
                            continue;
                        }

                        publishProgress(progressCount, total);

                        // A play already stored with this BGG id counts as already imported. Only
                        // the first copy of a multi-quantity play carries the BGG id, so that copy
                        // is the one found.
                        if (dataLoader.getPlayByBggId(play.playId) != null) {
                            skippedAlreadyImported++;
                            continue;
                        }

                        // Null comments become empty so that the marker searches below cannot
                        // fail.
                        if (play.comments == null) {
                            play.comments = "";
                        }
                        // Three markers are searched in the comment text. The first two mark this
                        // play as an expansion play linked to a parent play; the third starts a
                        // list of expansions played with this play.
                        int expansionPlayFrom = play.comments.indexOf("Logged as part of this [geekurl=/play/");
                        expansionPlayTo = play.comments.indexOf("Played as expansion for [thing=");
                        expansionPlaysTo = play.comments.indexOf("Played with expansions:\n- ");

                        boolean hasExpansionPlays = (expansionPlayFrom > -1 || expansionPlayTo > -1);
                        alsoAllowsExpansions = expansionPlaysTo > -1 ? 1 : 0;
                        playedWithExpansions = new ArrayList<>();
                        playedWithExpansionNames = new ArrayList<>();

                        if (hasExpansionPlays) {
                            Integer playId = null;
                            String parentPlayId = "";
                            if (expansionPlayFrom > -1) {
                                // 38 is the length of the first marker, so the substring starts at
                                // the parent id. Example: '...Logged as part of this
                                // [geekurl=/play/12345]Parent Play[/geekurl]' gives '12345'.
                                // expansionPlayTo is reused here to hold the end-marker index.
                                parentPlayId = play.comments.substring(expansionPlayFrom + 38);
                                expansionPlayTo = parentPlayId.indexOf("]Parent Play[/geekurl]");
                                if (expansionPlayTo > -1) {
                                    parentPlayId = parentPlayId.substring(0, expansionPlayTo);
                                    try {
                                        playId = Integer.valueOf(parentPlayId);
                                    } catch (NumberFormatException ex) {
                                        // not a parent play id - skip
                                    }
                                }
                            } else if (expansionPlayTo > -1) {
                                // 31 is the length of 'Played as expansion for [thing='. The
                                // parent id then follows 'in [geekurl=/play/' (18 characters) and
                                // ends at ']this parent play[/geekurl]'. expansionPlayFrom is
                                // reused here for the middle marker's index.
                                parentPlayId = play.comments.substring(expansionPlayTo + 31);
                                expansionPlayFrom = parentPlayId.indexOf("in [geekurl=/play/");
                                if (expansionPlayFrom > -1) {
                                    parentPlayId = parentPlayId.substring(expansionPlayFrom + 18);
                                    int temp = parentPlayId.indexOf("]this parent play[/geekurl]");
                                    if (temp > -1) {
                                        parentPlayId = parentPlayId.substring(0, temp);
                                        try {
                                            playId = Integer.valueOf(parentPlayId);
                                        } catch (NumberFormatException ex) {
                                            // not a parent play id - skip
                                        }
                                    }
                                }
                            }
                            // If no numeric parent id could be extracted, the play is imported as
                            // an ordinary play. Otherwise it is queued under its parent id and is
                            // not imported on its own.
                            if (playId == null) {
                                hasExpansionPlays = false;
                            } else {
                                Log.d(getClass().getName(), "Play id " + play.playId + " is an expansionPlay for parentPlay id " + playId);
                                List<BGGPlay> plays = expansionPlays.get(playId);
                                if (plays == null) {
                                    plays = new ArrayList<>();
                                    expansionPlays.put(playId, plays);
                                }
                                plays.add(play);
                            }
                        }

                        if (expansionPlaysTo > -1) {
                            // 26 is the length of the list marker. The comment is cut at the
                            // marker, so the expansion list is not kept in the play's comments,
                            // and the rest is read one '\n- ' separated entry at a time.
                            String expansionString = play.comments.substring(expansionPlaysTo + 26);
                            play.comments = play.comments.substring(0, expansionPlaysTo);
                            boolean moreThanOne = true;
                            String gameId;
                            String gameName;
                            int multiFrom;
                            int singleFrom;
                            // Example: 'Played with expansions:\n- [thing=111]Exp A[/thing]\n- Exp
                            // B' yields (111, 'Exp A') on the first pass. On the next pass 'Exp B'
                            // has no line break left, so the loop adds (0, 'Exp B') and ends.
                            while (moreThanOne) {
                                singleFrom = expansionString.indexOf("\n");
                                multiFrom = expansionString.indexOf("\n- ");
                                moreThanOne = multiFrom > -1;

                                if (moreThanOne) {
                                    gameId = expansionString.substring(0, multiFrom);
                                } else if (singleFrom > -1) {
                                    gameId = expansionString.substring(0, singleFrom);
                                } else {
                                    gameId = expansionString;
                                }

                                // A tagged entry is kept only if it has a numeric id and a closing
                                // [/thing]; otherwise it is dropped. Untagged text is kept as a
                                // name with id 0, which findGameForPlay can then match only by
                                // name.
                                if (gameId.startsWith("[thing=")) {
                                    int tagEnd = gameId.indexOf("]");
                                    if (tagEnd > -1) {
                                        String theId = gameId.substring(7, tagEnd);
                                        Integer theIntId = null;
                                        try {
                                            theIntId = Integer.valueOf(theId);
                                        } catch (NumberFormatException ex) {
                                        }
                                        if (theIntId != null) {
                                            gameId = gameId.substring(tagEnd + 1);
                                            tagEnd = gameId.indexOf("[/thing]");
                                            if (tagEnd > -1) {
                                                gameName = gameId.substring(0, tagEnd);
                                                playedWithExpansions.add(theIntId);
                                                playedWithExpansionNames.add(gameName);
                                            }
                                        }
                                    }
                                } else {
                                    playedWithExpansions.add(0);
                                    playedWithExpansionNames.add(gameId);
                                }

                                if (moreThanOne) {
                                    expansionString = expansionString.substring(multiFrom + 3);
                                }
                            }
                            // With no usable entries, the play is treated as having no expansions.
                            if (playedWithExpansions.size() > 0) {
                                Log.d(getClass().getName(), "Play id " + play.playId + " hasExpansions: " + playedWithExpansions + " with names: " + playedWithExpansionNames);
                            } else {
                                alsoAllowsExpansions = 0;
                            }
                        }

                        // Expansion plays linked to a parent are held in expansionPlays and never
                        // become plays of their own.
                        if (hasExpansionPlays) {
                            continue;
                        }

                        // These skip checks run after the expansion scan, so a queued expansion
                        // play is never counted as low quantity or missing a date.
                        if (play.quantity < 1 && skipLowQuantity) {
                            skippedLow++;
                            continue;
                        }

                        // An all-zero date, an unparsable date and a null parse result all count
                        // as skippedNoDate.
                        if (play.dateString.equals("0000-00-00")) {
                            skippedNoDate++;
                            continue;
                        }
                        Date playDate = null;
                        try {
                            playDate = dateEntryFormat.parse(play.dateString + " 10:00:00");
                        } catch (ParseException ex) {
                            Log.d(getClass().getName(), "Importer: could not parase dateString " + play.dateString + " 10:00:00");
                            skippedNoDate++;
                            continue;
                        }

                        if (playDate == null) {
                            skippedNoDate++;
                            continue;
                        }

                        // Matches by BGG id or name, or creates and saves a new game, so curGame
                        // is always a game here.
                        curGame = findGameForPlay(play, allGames, activity, false);

                        curLocation = null;
                        // Empty and '(null)' locations leave the play without a location.
                        // Otherwise the name is matched case-insensitively, and when nothing
                        // matches a new Location is saved and added to the list.
                        if (!play.location.equals("") && !play.location.equals("(null)")) {
                            for (Location loc : allLocations) {
                                if (loc.getName().equalsIgnoreCase(play.location)) {
                                    curLocation = loc;
                                    break;
                                }
                            }
                            if (curLocation == null) {
                                curLocation = new Location();
                                allLocations.add(curLocation);
                                curLocation.setName(play.location);
                                curLocation.saveToDatabase(activity);
                            }
                        }

                        // A quantity of N becomes N separate plays, each given the logged length
                        // split by integer division; for example, length 90 with quantity 4 gives
                        // 22 each. A quantity of 0 or below that is not skipped becomes one play
                        // with the full length.
                        int quantity = Math.max(1, play.quantity);
                        int singleRoundDuration = play.length;
                        if (quantity > 1) {
                            singleRoundDuration = singleRoundDuration / quantity;
                        }

                        Play scoringPlay;
                        for (int i = 0; i < quantity; i++) {
                            // added counts every copy, so a play with quantity 3 adds 3.
                            added++;
                            scoringPlay = new Play();
                            addedPlays.add(scoringPlay);
                            Date now = new Date();
                            // Only the first copy carries the BGG play id and goes into
                            // allBGGPlays. It gets a last-sync time only for a single play; for N
                            // above 1 it records the quantity in metadata. Later copies record the
                            // source play id and their index, 1 to N-1, instead.
                            if (i == 0) {
                                scoringPlay.setBggId(play.playId);
                                if (quantity == 1) {
                                    scoringPlay.setLastBggSync(now);
                                } else {
                                    scoringPlay.setMetaData(AppUtils.setValueForKeyInMetaData("ImportSourceQuantity", quantity, scoringPlay.getMetaData()));
                                }
                                allBGGPlays.put(scoringPlay.getBggId(), scoringPlay);
                            } else {
                                scoringPlay.setMetaData(AppUtils.setValueForKeyInMetaData("ImportSourceId", play.playId, scoringPlay.getMetaData()));
                                scoringPlay.setMetaData(AppUtils.setValueForKeyInMetaData("ImportDuplicateCounter", i, scoringPlay.getMetaData()));
                            }
                            scoringPlay.setPlayedGame(curGame);
                            scoringPlay.setPlayLocation(curLocation);
                            scoringPlay.setEntryDateTime(now);
                            scoringPlay.setImportDateTime(now);
                            scoringPlay.setMetaData(AppUtils.setValueForKeyInMetaData("MetaDataImportSourceType", "bggPlay", scoringPlay.getMetaData()));
                            scoringPlay.setModificationDateTime(now);
                            scoringPlay.setPlayDateTime(playDate);
                            scoringPlay.setDuration(singleRoundDuration);
                            // Stats are ignored when BGG flags the play as no-win-stats or
                            // incomplete; the winner check further down can also set this.
                            scoringPlay.setIgnoreStats(play.isNoWinStats == 1
                                    || play.isIncomplete == 1
                            );
                            if (play.isIncomplete == 1) {
                               scoringPlay.setMetaData(AppUtils.setValueForKeyInMetaData("playIncomplete", 1, scoringPlay.getMetaData()));
                            }

                            scoringPlay.setUsesTeams(curGame.getUsesTeams());

                            // Text from '#bgstats' onward is cut from play.comments itself, so
                            // later copies of the same play see the already shortened text.
                            if (play.comments != null) {
                                int hashTag = play.comments.indexOf("#bgstats");
                                if (hashTag > -1) {
                                    play.comments = play.comments.substring(0, hashTag);
                                }
                                scoringPlay.setComments(play.comments.trim());
                            }

                            int computedWinners = 0;
                            // Each BGG player entry becomes one score on this copy. The player is
                            // resolved once per entry and copy, against allPlayers, which grows as
                            // players are created.
                            for (BGGPlayPlayer player : play.players) {

                                // Entries with neither a name nor a username map to the shared
                                // anonymous player.
                                if (player.name.equals("") && player.username.equals("")) {
                                    // no name or username - assign to anonymous player
                                    curPlayer = anonymousPlayer;

                                } else {
                                    curPlayer = null;
                                    Player offset = null;
                                    // One pass looks for two candidates. curPlayer is a player
                                    // whose stored BGG name equals the username, ignoring case;
                                    // offset is a player whose display name equals the entry name.
                                    // A username match always wins.
                                    for (Player p : allPlayers) {
                                        if (curPlayer == null && !player.username.equals("") && player.username.equalsIgnoreCase(p.getBggName())) {
                                            // this is a known player based on username
                                            curPlayer = p;
                                        }

                                        if (offset == null && p.getName().equalsIgnoreCase(player.name)) {
                                            offset = p;
                                        }

                                        if (offset != null && curPlayer != null) {
                                            break;
                                        }
                                    }

                                    // if a player by name was encountered, check if this is a different entry for the same player by checking against BGG name
                                    if (curPlayer == null && offset != null) {
                                        // Here the name matched but no username did. If the entry
                                        // has a username and the named player has no BGG name, the
                                        // two are linked and saved. If the named player already
                                        // has another BGG name, the entry is renamed, for example
                                        // name 'A' with username 'a1' becomes 'A (a1)', and
                                        // matched again by that new name.
                                        if (!player.username.equals("")) {
                                            if ("".equals(offset.getBggName())) {
                                                // resolve this player by linking offset with username
                                                offset.setBggName(player.username);
                                                offset.saveToDatabase(activity);
                                            } else {
                                                // this is clearly a different person
                                                player.name = player.name + " (" + player.username + ")";
                                                // perhaps resolve this player
                                                offset = null;
                                                for (Player p : allPlayers) {
                                                    if (p.getName().equalsIgnoreCase(player.name)) {
                                                        offset = p;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (!"".equals(offset.getBggName())) {
                                            // An entry without a username, whose name matches a
                                            // player linked to BGG name 'b2', becomes 'A (≠ b2)'
                                            // so it stays apart from that linked player.
                                            player.name = player.name + " (≠ " + offset.getBggName() + ")";
                                            // perhaps resolve this player
                                            offset = null;
                                            for (Player p : allPlayers) {
                                                if (p.getName().equalsIgnoreCase(player.name)) {
                                                    offset = p;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // With no match by username or by the possibly adjusted name,
                                    // a new player is created and saved. It is named after the
                                    // entry name or, if that is empty, after the username.
                                    if (offset == null && curPlayer == null) {
                                        curPlayer = new Player();
                                        allPlayers.add(curPlayer);
                                        curPlayer.setName(player.name.equals("") ? player.username : player.name);
                                        curPlayer.setBggName(player.username);
                                        curPlayer.saveToDatabase(activity);
                                    } else if (curPlayer == null) {
                                        curPlayer = offset;
                                    }
                                }

                                Play.PlayerScore score = scoringPlay.addScoreInstance();
                                score.setPlayer(curPlayer);

                                // The score is stored as the raw text from the XML, and both team
                                // and role take the player's color.
                                score.setScore(player.score);
                                score.setWin(player.isWinner == 1);
                                if (score.getWin()) {
                                    computedWinners++;
                                }


                                score.setTeam(player.color);
                                score.setRole(player.color);
                                score.setNewPlayer(player.isNew == 1);

                                score.setStartPosition(player.startposition);
                                // A 'start player' position, in any letter case, becomes the
                                // start-player flag with an empty position.
                                if (score.getStartPosition() != null && score.getStartPosition().equalsIgnoreCase("start player")) {
                                    score.setStartPlayer(true);
                                    score.setStartPosition("");
                                }
                                // A rating of 0 is what parseXML leaves when none could be read,
                                // so only non-zero ratings are stored.
                                if (player.rating != 0) {
                                    score.setMetaData(AppUtils.setValueForKeyInMetaData("scoreRating", player.rating, score.getMetaData()));
                                }
                            }

                            scoringPlay.setPlayerCount();
                            // With setIgnoreIfNoWinners on, a play with no winning entry is left
                            // out of stats unless its game is cooperative.
                            if (computedWinners == 0 && setIgnoreIfNoWinners && (curGame == null || !curGame.getCooperative())) {
                                scoringPlay.setIgnoreStats(true);
                            }

                            // Each expansion parsed from the comments is resolved through
                            // findGameForPlay using a throwaway BGGPlay. A game with no BGG id
                            // whose base-game and expansion flags are both unset is stored as an
                            // expansion.
                            if (alsoAllowsExpansions > 0) {
                                for (int i1 = 0; i1 < playedWithExpansions.size(); i1++) {
                                    BGGPlay bggPlay = new BGGPlay();
                                    bggPlay.itemObjectId = playedWithExpansions.get(i1);
                                    bggPlay.itemName = playedWithExpansionNames.get(i1);
                                    Game g = findGameForPlay(bggPlay, allGames, activity, false);
                                    if ((g.getBggId() == null || g.getBggId() == 0) && g.getBaseGame() == null & g.getExpansion() == null) {
                                        // cache unknown game as expansion
                                        g.setBaseGame(false);
                                        g.setExpansion(true);
                                        g.saveToDatabase(activity);
                                    }
                                    scoringPlay.addExpansionPlayInstance().setExpansionGame(g);
                                }
                            }
                            // Writes each copy once its scores and expansions are set.
                            AppUtils.getDatabaseHelper(activity).update(scoringPlay);
                        }

                    }

                    // Second pass: attaches queued expansion plays to parents created in this run.
                    // Parents imported in an earlier run are absent from allBGGPlays, so their
                    // queued expansion plays are not attached.
                    for (Integer parentId: expansionPlays.keySet()) {
                        List<BGGPlay> plays = expansionPlays.get(parentId);
                        Play parentPlay = allBGGPlays.get(parentId);
                        if (parentPlay == null || plays == null) {
                            continue;
                        }
                        List<Play.ExpansionPlay> existingPlays = parentPlay.getExpansionPlays();

                        // If the parent already lists this expansion game, matched by the game's
                        // BGG id, only the BGG play id is recorded on that entry; otherwise a new
                        // expansion entry is added. The parent is saved after each change.
                        for (BGGPlay expPlay : plays) {
                            Integer expGameId = expPlay.itemObjectId;

                            boolean found = false;
                            for (Play.ExpansionPlay ep : existingPlays) {
                                if (ep.getExpansionGame().getBggId() != null && ep.getExpansionGame().getBggId().equals(expGameId)) {
                                    ep.setBggId(expPlay.playId);
                                    AppUtils.getDatabaseHelper(activity).update(parentPlay);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                Game g = findGameForPlay(expPlay, allGames, activity, false);
                                if ((g.getBggId() == null || g.getBggId() == 0) && g.getBaseGame() == null & g.getExpansion() == null) {
                                    // cache unknown game as expansion
                                    g.setBaseGame(false);
                                    g.setExpansion(true);
                                    g.saveToDatabase(activity);
                                }
                                Play.ExpansionPlay expPlay2 = parentPlay.addExpansionPlayInstance();
                                expPlay2.setExpansionGame(g);
                                expPlay2.setBggId(expPlay.playId);
                                AppUtils.getDatabaseHelper(activity).update(parentPlay);
                            }
                        }
                    }
                    dataLoader.clearCaches();
                    // onPostExecute relies on this order: added, the size of the whole input list
                    // (including dropped and expansion plays), skippedLow, skippedAlreadyImported,
                    // skippedNoDate.
                    return new Integer[]{added, arrayLists[0].size(), skippedLow, skippedAlreadyImported, skippedNoDate};
                } catch(Exception ex) {
                    // Any exception cancels the task, so onCancelled reports a failure in place of
                    // onPostExecute.
                    ex.printStackTrace();
                    cancel(true);
                    return null;
                }
            }

            @Override
            protected void onCancelled(Integer[] result) {
                // Failure path: the shared XML queuer is started as on success, and playsImported
                // gets zero counts, success false and a fixed message.
                AppUtils.getBggXmlQueuer().start();
                callback.playsImported(0, 0, 0, 0, 0, false, "An exception occurred while importing plays.");
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(activity);
                // Plays created in this run, including extra copies, are sent to the cloud only
                // when the syncer says a sync is due.
                if (addedPlays.size() > 0 && cloudSyncer.shouldDoSync()) {
                    cloudSyncer.savePlaysToCloud(addedPlays, false);
                }

                AppUtils.getBggXmlQueuer().start();
                callback.playsImported(result[0], result[1], result[2], result[3], result[4],true, null);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values are the plays visited so far and the total, as published from
                // doInBackground.
                callback.importProgress(values[0], values[1]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, allPlays);
    }

    /**
     * Returns the game for a play, preferring a BGG id match over a case-insensitive name match;
     * when neither fits, it creates a new game, saves it and appends it to games. An id of 0 never
     * matches by id. If only the name matches and that game has another positive BGG id,
     * play.itemName is changed, e.g. 'Foo' with id 13 becomes 'Foo (13)', and a new game with that
     * name is created.
     */
    private Game findGameForPlay(BGGPlay play, ArrayList<Game> games, Activity activity, boolean log) {
        Game gById = null;
        Game g = null;
        Game gByName = null;

        gameIteration:
        for (Game searchGame : games) {
            // The null check comes before the comparison, which unboxes the stored Integer id.
            if (gById == null && searchGame.getBggId() != null && play.itemObjectId != 0
                    && play.itemObjectId == searchGame.getBggId()) {
                // this is a known game based on BGG id
                gById = searchGame;
            }

            if (gByName == null && play.itemName.equalsIgnoreCase(searchGame.getName())) {
                gByName = searchGame;
            }

            // Stops once both kinds of match are found; for each kind, the first match in list
            // order wins.
            if (gById != null && gByName != null) {
                break gameIteration;
            }
        }

        if (gById == null && play.itemObjectId != 0 && gByName != null && gByName.getBggId() != null && gByName.getBggId() > 0) {
            // different game but same name
            play.itemName += " (" + play.itemObjectId + ")";
        } else {
            g = gByName;
        }

        if (gById == null && g == null) {
            g = new Game();
            games.add(g);
            g.setBggName(play.itemName);
            g.setName(play.itemName);
            // A new game gets the BGG id only when it is non-zero, and defaults to highest score
            // wins, not cooperative and scored.
            if (play.itemObjectId != 0)
                g.setBggId(play.itemObjectId);
            g.setHighestScoreWins(true);
            g.setCooperative(false);
            g.setNoPoints(false);
            g.saveToDatabase(activity);
            if (log) Log.d(getClass().getName(), "Import: Added game " + g.getName() + " with bggId " + g.getBggId());
        } else {
            if (gById != null) g = gById;
            if (log) Log.d(getClass().getName(), "Import: Found existing game " + g.getName() + " with bggId " + g.getBggId());
        }

        return g;
    }

    /**
     * Walks the pull-parser events once and builds one BGGPlay per play element. Item, subtype,
     * comments and player elements fill the play that is currently open. Numeric attributes go
     * through Integer.parseInt, so a missing or non-numeric value throws and fails the whole page;
     * the one exception is rating, which stays 0 on error.
     */
    private ArrayList<BGGPlay> parseXML(XmlPullParser parser) throws Exception {
        ArrayList<BGGPlay> allPlays = new ArrayList<>();
        BGGPlay curPlay = null;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("play")) {
                        curPlay = new BGGPlay();
                        curPlay.playId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        curPlay.dateString = parser.getAttributeValue(null, "date");
                        curPlay.quantity = Integer.parseInt(parser.getAttributeValue(null, "quantity"));
                        curPlay.length = Integer.parseInt(parser.getAttributeValue(null, "length"));
                        curPlay.isIncomplete = Integer.parseInt(parser.getAttributeValue(null, "incomplete"));
                        curPlay.isNoWinStats = Integer.parseInt(parser.getAttributeValue(null, "nowinstats"));
                        curPlay.location = parser.getAttributeValue(null, "location");
                    } else if (name.equals("item")) {
                        if (curPlay != null) {
                            curPlay.itemObjectId = Integer.parseInt(parser.getAttributeValue(null, "objectid"));
                            curPlay.itemName = parser.getAttributeValue(null, "name");
                        }
                    } else if (name.equals("subtype")) {
                        if (curPlay != null) {
                            curPlay.itemSubTypes.add(parser.getAttributeValue(null, "value"));
                        }
                    } else if (name.equals("comments")) {
                        // nextText leaves the parser on the comments end tag, so the switch never
                        // sees that event; only the play end tag matters there.
                        if (curPlay != null) curPlay.comments = parser.nextText();
                    } else if (name.equals("player")) {
                        if (curPlay != null) {
                            BGGPlayPlayer curPlayer = new BGGPlayPlayer();
                            curPlayer.userid = Integer.parseInt(parser.getAttributeValue(null, "userid"));
                            curPlayer.username = parser.getAttributeValue(null, "username");
                            curPlayer.name = parser.getAttributeValue(null, "name");
                            curPlayer.startposition = parser.getAttributeValue(null, "startposition");
                            curPlayer.color = parser.getAttributeValue(null, "color");
                            curPlayer.score = parser.getAttributeValue(null, "score");
                            curPlayer.isNew = Integer.parseInt(parser.getAttributeValue(null, "new"));
                            try {
                                curPlayer.rating = Integer.parseInt(parser.getAttributeValue(null, "rating"));
                            } catch (Exception ex) {
                                Log.d(getClass().getName(), "Invalid rating on playId " + curPlay.playId);
                            }
                            curPlayer.isWinner = Integer.parseInt(parser.getAttributeValue(null, "win"));
                            curPlay.players.add(curPlayer);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("play")) {
                        if (curPlay != null) {
                            // A play is collected only when its end tag arrives.
                            allPlays.add(curPlay);
                            curPlay = null;
                        }
                    }
                    break;
            }
            eventType = parser.next();
        }

        return allPlays;
    }

    /**
     * Reads pages one after another starting at pageNo, requesting each new page from the previous
     * page's callback and adding results to previouslyReadPlays. An empty page ends the chain and
     * returns the accumulated list, while a failed page returns null with its message. Example:
     * pages of 100, 100 and 0 plays report progress 100 then 200 and finish with 200 plays.
     */
    private void readPlays(final Activity activity, final ArrayList<BGGPlay> previouslyReadPlays,
                           final String userName,
                           final Calendar startDate,
                           final Calendar endDate,
                           final boolean includeRpgsAndVideoGames,
                           final int pageNo,
                           final PlaysReaderCallback callback) {
        readPlaysPage(activity, userName, startDate, endDate, includeRpgsAndVideoGames, pageNo, new PlaysReaderCallback() {
            @Override
            public void playsRead(ArrayList<BGGPlay> readPlays, boolean failure, String errorMessage) {
                // Checked as each page arrives, so a cancel takes effect after the page in flight,
                // and no callback follows.
                if (importCancelled) {
                    return;
                }

                if (failure) {
                    callback.playsRead(null, true, errorMessage);
                } else if (readPlays.size() == 0) {
                    // we're done
                    callback.playsRead(previouslyReadPlays, false, null);
                } else {
                    // add plays and read the next page
                    previouslyReadPlays.addAll(readPlays);
                    callback.readProgress(previouslyReadPlays.size());
                    readPlays(activity, previouslyReadPlays, userName, startDate, endDate, includeRpgsAndVideoGames, pageNo + 1, callback);
                }
            }

            @Override
            public void readProgress(int numberPlays) {
                callback.readProgress(numberPlays);
            }
        });
    }

    /**
     * Downloads and parses one page on a thread-pool AsyncTask and reports it through
     * callback.playsRead from onPostExecute. Exceptions while building the request are reported at
     * once as a failure.
     */
    private void readPlaysPage(final Activity activity, final String userName,
                               final Calendar startDate,
                               final Calendar endDate,
                               final boolean includeRpgsAndVideoGames,
                               final int pageNo,
                               final PlaysReaderCallback callback) {

        try {
            String requestString = "";

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            // An empty subtype is sent when RPGs and video games are wanted; otherwise only the
            // boardgame subtype is requested.
            requestString = String.format(Locale.US, BGG_PLAYS_URL,
                    URLEncoder.encode(userName, "UTF-8"),
                    includeRpgsAndVideoGames ? "" : "boardgame",
                    pageNo,
                    1000 * Math.random());
            if (startDate != null)
                requestString += String.format(BGG_PLAYS_FROM_DATE, dateFormatter.format(startDate.getTime()));
            if (endDate != null)
                requestString += String.format(BGG_PLAYS_TO_DATE, dateFormatter.format(endDate.getTime()));

            Log.d(getClass().getName(), "Request string: " + requestString);

            // A stored API key, when present and non-empty, is sent as a Bearer token.
            final String bggApiKey = AppUtils.getSharedPreferenceStringSecure(activity, "bggApiKey", null);

            new AsyncTask<String, Float, ArrayList<BGGPlay>>() {
                @Override
                protected ArrayList<BGGPlay> doInBackground(String... strings) {
                    HttpsURLConnection urlConnection = null;
                    boolean done = false;
                    ArrayList<BGGPlay> result = null;
                    InputStream is;
                    String deflate;
                    // Loops only to retry HTTP 429. Success sets done; any other status or an
                    // exception returns null with errorMessage set. Each attempt's connection is
                    // closed in finally.
                    while (!done) {
                        int statusCode = 0;
                        try {
                            URL url = new URL(strings[0]);
                            urlConnection = (HttpsURLConnection) url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(20000);
                            urlConnection.setRequestMethod("GET");
                            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                            urlConnection.setRequestProperty("Content-Encoding", "gzip");
                            urlConnection.setRequestProperty("Accept-encoding", "gzip");
                            urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                            if (bggApiKey != null && !bggApiKey.isEmpty()) {
                                urlConnection.setRequestProperty("Authorization", "Bearer " + bggApiKey);
                            }

                            statusCode = urlConnection.getResponseCode();
                            if (statusCode == HttpsURLConnection.HTTP_OK) {
                                is = urlConnection.getInputStream();

                                if (is == null) {
                                    errorMessage = activity.getString(R.string.bgg_import_empty_document_message);
                                    return null;
                                }

                                // The body is unzipped only when the response says gzip. The
                                // stream is marked first, so that if GZIPInputStream rejects the
                                // header, reset returns to the start and the raw bytes are parsed.
                                deflate = urlConnection.getHeaderField("Content-Encoding");
                                try {
                                    if (deflate != null && deflate.contains("gzip")) {
                                        is = new BufferedInputStream(is);
                                        is.mark(10);
                                        is = new GZIPInputStream(is);
                                    }
                                } catch (ZipException ex) {
                                    // not gzipped - parse as is
                                    is.reset();
                                }
                                // The body is always decoded as UTF-8, whatever charset the
                                // response declares.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                XmlPullParser parser = factory.newPullParser();
                                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                parser.setInput(reader);

                                result = parseXML(parser);

                                reader.close();
                                done = true;

                            } else {
                                // A 401 also calls AppUtils.checkMessages before the request fails
                                // with the status code in the message.
                                if (statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                                    AppUtils.checkMessages(activity, true, false);
                                }

                                if (statusCode != 429) {
                                    errorMessage = activity.getString(R.string.bgg_import_http_status_message) + statusCode;
                                    return null;
                                } else {

                                    // Too many requests: the response is drained and closed, and
                                    // the same URL is retried after
                                    // TOO_MANY_REQUESTS_TIME_INTERVAL, with no limit on attempts.
                                    Log.d(getClass().getName(), "Got HTTP status " + statusCode + ", waiting 2 secs and trying again.");
                                    urlConnection.disconnect();
                                    try {
                                        // flush response, fail silently
                                        is = urlConnection.getInputStream();
                                        if (is != null) is.close();
                                    } catch (Exception ex) {
                                    }
                                    Thread.sleep(TOO_MANY_REQUESTS_TIME_INTERVAL);
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            errorMessage = ex.getMessage();
                            return null;
                        } finally {
                            if (urlConnection != null)
                                urlConnection.disconnect();
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<BGGPlay> bggExports) {
                    // null means failure, with errorMessage holding the text set in
                    // doInBackground; an empty list is a successful but empty page.
                    if (bggExports == null) {
                        // reading failed, pass on the error message
                        callback.playsRead(null, true, errorMessage);
                    } else {
                        callback.playsRead(bggExports, false, null);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestString);

        } catch (Exception ex) {
            callback.playsRead(null, true, ex.getMessage());
        }
    }

    public void cancel() {
        importCancelled = true;
    }

    /**
     * Runs the import on a list delivered through readyForImport, using the option flags from the
     * last importPlays call.
     */
    public void continueImportPlays(final Activity activity, final ArrayList<BGGPlay> allPlays, final PlaysImporterCallback callback) {
        doImportPlays(activity, allPlays, callback);
    }

    /**
     * Saves the import options, clears an earlier cancel and reads all pages from page 1. A
     * failure goes straight to playsImported with zero counts. On success the full list goes to
     * readyForImport together with the same callback, and nothing is written until
     * continueImportPlays is called.
     */
    public void importPlays(final Activity activity,
                            final String userName,
                            final Calendar startDate,
                            final Calendar endDate,
                            final boolean skipLowQuantity,
                            final boolean setIgnoreIfNoWinners,
                            final boolean includeRpgsAndVideoGames,
                            final PlaysImporterCallback callback) {

        this.skipLowQuantity = skipLowQuantity;
        this.setIgnoreIfNoWinners = setIgnoreIfNoWinners;

        importCancelled = false;

        readPlays(activity, new ArrayList<BGGPlay>(), userName, startDate, endDate, includeRpgsAndVideoGames, 1, new PlaysReaderCallback() {
            @Override
            public void playsRead(ArrayList<BGGPlay> readPlays, boolean failure, String errorMessage) {
                if (failure) {
                    callback.playsImported(0, 0,0, 0, 0, false, errorMessage);
                } else {
                    callback.readyForImport(readPlays, callback);
                }
            }

            @Override
            public void readProgress(int readProgress) {
                callback.readProgress(readProgress);
            }
        });
    }

    /**
     * Internal callback for the paging chain: playsRead delivers one page or the final list, and
     * readProgress the running count of plays read.
     */
    private interface PlaysReaderCallback {
        void playsRead(ArrayList<BGGPlay> readPlays, boolean failure, String errorMessage);
        void readProgress(int readProgress);
    }

    /**
     * Call order: readProgress while pages load, then readyForImport or a failed playsImported;
     * after continueImportPlays come importProgress updates and a final playsImported.
     */
    public interface PlaysImporterCallback {
        void readyForImport(ArrayList<BGGPlay> allPlays, PlaysImporterCallback callback);
        void importProgress(int progress, int total);
        void playsImported(int added, int total, int skippedLow, int skippedAlreadyImported, int skippedNoDate, boolean success, String errorMessage);
        void readProgress(int readProgress);
    }

    /**
     * One play as read from the XML. isIncomplete and isNoWinStats hold the 0/1 attribute values,
     * and itemSubTypes every subtype listed for the item. Non-static inner class, so each instance
     * belongs to an importer.
     */
    public class BGGPlay {
        public int playId;
        public String dateString;
        public int quantity;
        public int length;
        public int isIncomplete;
        public int isNoWinStats;
        public String comments;
        public String location;
        public int itemObjectId;
        public String itemName;
        public ArrayList<BGGPlayPlayer> players = new ArrayList<>();
        public ArrayList<String> itemSubTypes = new ArrayList<>();
    }

    /**
     * One player entry of a play. score, color and startposition stay as text, isWinner and isNew
     * hold 0/1, and rating is 0 when absent or unreadable.
     */
    public class BGGPlayPlayer {
        public int userid;
        public String username;
        public String name;
        public String startposition;
        public String color;
        public String score;
        public int isWinner;
        public int isNew;
        public int rating;
    }
}
