/*
 * Each post or delete runs the same way. The authorizer is asked for session cookies, and the form
 * is built in its callback. The request then runs on a pooled thread, and the outcome is sent back
 * through the main-looper handler. There it updates sessionExpired, saves the play after a post,
 * unmarks it and calls the result handler. sessionExpired carries the outcome of one request into
 * the login of the next. The set of plays being synced is guarded by synchronized methods, while
 * the actor and observer lists have no locking.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Posts plays to BGG and deletes them there, with the session of BGGAuthorizer, and writes the
 * BGG play ids back on the play. It also keeps which plays are being synced and who watches them.
 * Result handlers are called on the main thread.
 */
public class BGGPlaySyncer {
    /**
     * Both saves and deletes are posted as form data to this one address.
     */
    private static final String BGG_PLAY_URL = "https://boardgamegeek.com/geekplay.php";

    /**
     * Posted marks a successful save request, while deletePlayFromBgg reports success as Done.
     * HTTP codes are mapped in syncStatusForResponse and login outcomes in
     * syncStatusForAuthorizationStatus.
     */
    public enum BGGSyncStatus {
        None,
        Pending,
        Posted,
        Done,
        FailedLogin,
        WrongLogin,
        SessionExpired,
        NoUserId,
        InternetOffline,
        BGGDown,
        BGGTerms,
        BGGInvalidItem,
        GetFailed,
        PostFailed,
        SaveFailed
    }

    /**
     * play is null for deletes; success is true only for Posted after a post, or Done after a
     * delete.
     */
    public interface BGGPostResultHandler {
        void handleResult(Play play, boolean success, BGGSyncStatus syncStatus);
    }

    /**
     * Ids are added by callers through addPlayBeingSynced and removed here once a post ends or its
     * login fails.
     */
    private final Set<Long> playsBeingSynced = new HashSet<>();
    private final List<BGGPlaySyncActor> activeActors = new ArrayList<>();
    private final List<BGGPlaySyncActor.BggSyncCompletionHandler> observers = new ArrayList<>();
    /**
     * Delivers each request's outcome to the main thread, so sessionExpired and the play are
     * changed there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool, so several posts and deletes can be in flight at the same time.
     */
    private final ExecutorService postExecutor = Executors.newCachedThreadPool();
    /**
     * Set after BGG refused the session, so that the next post or delete logs in anew.
     */
    private boolean sessionExpired = false;

    /**
     * A null status gives an empty string; otherwise the constant's name, e.g. "BGGDown".
     */
    public static String syncStatusLabel(BGGSyncStatus status) {
        return status == null ? "" : status.name();
    }

    public synchronized void addPlayBeingSynced(Long playId) {
        playsBeingSynced.add(playId);
    }

    public synchronized void removePlayBeingSynced(Long playId) {
        playsBeingSynced.remove(playId);
    }

    /**
     * Ids that are not in the set are ignored.
     */
    public synchronized void removePlaysBeingSynced(List<Long> playIds) {
        playsBeingSynced.removeAll(playIds);
    }

    public synchronized boolean isPlaySyncing(Long playId) {
        return playsBeingSynced.contains(playId);
    }

    public synchronized boolean arePlaysSyncing() {
        return !playsBeingSynced.isEmpty();
    }

    public void addActiveActor(BGGPlaySyncActor actor) {
        activeActors.add(actor);
    }

    public void removeActiveActor(BGGPlaySyncActor actor) {
        activeActors.remove(actor);
    }

    /**
     * Registering the same observer twice (by equals) leaves a single entry.
     */
    public void addObserver(BGGPlaySyncActor.BggSyncCompletionHandler observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(BGGPlaySyncActor.BggSyncCompletionHandler observer) {
        observers.remove(observer);
    }

    /**
     * A copy, so callers can iterate it while observers are added or removed.
     */
    public List<BGGPlaySyncActor.BggSyncCompletionHandler> getObservers() {
        return new ArrayList<>(observers);
    }

    /**
     * Returns false when the play cannot be posted, that is when its game has no BGG id; the
     * handler is then not called. With the preference "BggPostExpansionPlays" each expansion with
     * a BGG id gets its own play on BGG after the main one; otherwise the expansions are listed in
     * the comments.
     */
    public boolean postPlayToBgg(final Activity activity, final Play play, boolean gameWasChanged, final BGGPostResultHandler handler) {
        // Checked before any login or network work: a missing game, a null id, or an id of zero or
        // below all end here.
        if (play.getPlayedGame() == null || play.getPlayedGame().getBggId() == null || play.getPlayedGame().getBggId() <= 0) {
            return false;
        }

        // The flag from the previous result is passed on so the authorizer can renew a session BGG
        // refused.
        AppUtils.getBggAuthorizer().doLogin(activity, sessionExpired, (cookies, authorizationStatus) -> {
            // Login failed: the play is unmarked and the handler is called straight from this
            // callback, not through mainHandler.
            if (cookies == null) {
                removePlayBeingSynced(play.getId());
                handler.handleResult(play, false, syncStatusForAuthorizationStatus(authorizationStatus));
                return;
            }
            // The form is built before going to the pool, so preferences and play fields are read
            // on the login callback's thread.
            final List<String> mainPost = playPostData(activity, play, null, null);
            postExecutor.execute(() -> {
                BGGSyncStatus status;
                StringBuilder response = new StringBuilder();
                try {
                    status = syncStatusForResponse(postToBgg(mainPost, cookies, response));
                    Integer playId = null;
                    if (status == BGGSyncStatus.Posted) {
                        // A 200 reply must carry "playid" in JSON; a missing field or bad JSON
                        // throws and ends as BGGDown.
                        playId = new JSONObject(response.toString()).getInt("playid");
                        play.setBggId(playId);
                    }
                    // Expansions are posted only after the main play succeeded; playId is passed
                    // so their comments link to the parent.
                    if (status == BGGSyncStatus.Posted && AppUtils.getSharedPreferenceBool(activity, "BggPostExpansionPlays", false)) {
                        for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                            // Expansions without a positive BGG id are skipped and stay out of
                            // BGG.
                            if (expansionPlay.getExpansionGame() == null || expansionPlay.getExpansionGame().getBggId() == null || expansionPlay.getExpansionGame().getBggId() <= 0) {
                                continue;
                            }
                            // Cleared so the next JSON parse sees only this reply.
                            response.setLength(0);
                            status = syncStatusForResponse(postToBgg(playPostData(activity, play, expansionPlay, playId), cookies, response));
                            // An expansion play that is gone from BGG is posted anew.
                            if (status == BGGSyncStatus.WrongLogin && expansionPlay.getBggId() != null && expansionPlay.getBggId() > 0) {
                                // With id 0, playPostData leaves out the playid field, so the
                                // retry is a save without a play id.
                                expansionPlay.setBggId(0);
                                response.setLength(0);
                                status = syncStatusForResponse(postToBgg(playPostData(activity, play, expansionPlay, playId), cookies, response));
                            }
                            // The first failing expansion stops the loop, and its status becomes
                            // the final one, so the handler reports failure although the main play
                            // was posted.
                            if (status != BGGSyncStatus.Posted) {
                                break;
                            }
                            expansionPlay.setBggId(new JSONObject(response.toString()).getInt("playid"));
                        }
                    }
                } catch (UnknownHostException uhe) {
                    // Any other exception, including JSON parse errors, is reported as BGGDown.
                    status = BGGSyncStatus.InternetOffline;
                } catch (Exception e) {
                    Log.d("BGGPlaySyncer", "postPlayToBgg: " + e);
                    status = BGGSyncStatus.BGGDown;
                }

                final BGGSyncStatus finalStatus = status;
                mainHandler.post(() -> {
                    // Any other status clears the flag, so only a SessionExpired outcome makes the
                    // next login renew the session.
                    sessionExpired = finalStatus == BGGSyncStatus.SessionExpired;
                    if (finalStatus == BGGSyncStatus.Posted) {
                        // The sync date is set only for a fully successful post.
                        play.setLastBggSync(new Date());
                    }
                    // Ids of the plays that did get posted are kept, also after a later failure.
                    play.saveToDatabase(activity);
                    // Unmarked only after the save, so isPlaySyncing stays true until the play is
                    // stored.
                    removePlayBeingSynced(play.getId());
                    handler.handleResult(play, finalStatus == BGGSyncStatus.Posted, finalStatus);
                });
            });
        });
        // True means a login was started, not that the post succeeded.
        return true;
    }

    /**
     * Logs in with the given credentials and deletes the BGG play. A play that BGG no longer has
     * counts as deleted.
     */
    public void deletePlayFromBgg(final Context context, final int bggPlayId, String username, String password, final BGGPostResultHandler handler) {
        // Unlike postPlayToBgg, this logs in with the given username and password.
        AppUtils.getBggAuthorizer().login(context, username, password, sessionExpired, (cookies, authorizationStatus) -> {
            if (cookies == null) {
                handler.handleResult(null, false, syncStatusForAuthorizationStatus(authorizationStatus));
                return;
            }
            final List<String> postData = new ArrayList<>();
            addField(postData, "ajax", "1");
            addField(postData, "action", "delete");
            addField(postData, "playid", String.valueOf(bggPlayId));
            addField(postData, "finalize", "1");

            postExecutor.execute(() -> {
                BGGSyncStatus status;
                try {
                    int responseCode = postToBgg(postData, cookies, new StringBuilder());
                    // 404 is taken as Done before mapping, since syncStatusForResponse would make
                    // it BGGInvalidItem; e.g. 200 gives Posted, turned into Done below, while 403
                    // gives WrongLogin.
                    status = responseCode == 404 ? BGGSyncStatus.Done : syncStatusForResponse(responseCode);
                    if (status == BGGSyncStatus.Posted) {
                        status = BGGSyncStatus.Done;
                    }
                } catch (UnknownHostException uhe) {
                    status = BGGSyncStatus.InternetOffline;
                } catch (Exception e) {
                    Log.d("BGGPlaySyncer", "deletePlayFromBgg: " + e);
                    status = BGGSyncStatus.BGGDown;
                }
                final BGGSyncStatus finalStatus = status;
                mainHandler.post(() -> {
                    sessionExpired = finalStatus == BGGSyncStatus.SessionExpired;
                    handler.handleResult(null, finalStatus == BGGSyncStatus.Done, finalStatus);
                });
            });
        });
    }

    /**
     * Only offline and BGG-down login outcomes are kept; every other value, null included, becomes
     * FailedLogin.
     */
    private static BGGSyncStatus syncStatusForAuthorizationStatus(BGGAuthorizer.BGGAuthorizationStatus status) {
        if (status == BGGAuthorizer.BGGAuthorizationStatus.InternetOffline) {
            return BGGSyncStatus.InternetOffline;
        } else if (status == BGGAuthorizer.BGGAuthorizationStatus.BGGDown) {
            return BGGSyncStatus.BGGDown;
        }
        return BGGSyncStatus.FailedLogin;
    }

    /**
     * 401: the session is no longer valid. 403: the play id is not one of this user's plays. 404:
     * BGG has no thing with the posted object id.
     */
    private static BGGSyncStatus syncStatusForResponse(int responseCode) {
        // Examples: 503 and 0 give BGGDown, while 302 or 400 fall through to PostFailed.
        if (responseCode == 200) {
            return BGGSyncStatus.Posted;
        } else if (responseCode == 401) {
            return BGGSyncStatus.SessionExpired;
        } else if (responseCode == 403) {
            return BGGSyncStatus.WrongLogin;
        } else if (responseCode == 404) {
            return BGGSyncStatus.BGGInvalidItem;
        } else if (responseCode >= 500 || responseCode == 0) {
            return BGGSyncStatus.BGGDown;
        }
        return BGGSyncStatus.PostFailed;
    }

    private static int postToBgg(List<String> postData, String cookies, StringBuilder response) throws Exception {
        // A new connection per request, always disconnected in the finally block.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BGG_PLAY_URL).openConnection();
        try {
            // Ten seconds each for connecting and for reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // Asks for gzip, but the body is only unwrapped when the Content-Encoding header says
            // gzip.
            connection.setRequestProperty("Accept-encoding", "gzip");
            connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
            // The session cookies from the authorizer are sent as one Cookie header.
            connection.setRequestProperty("Cookie", cookies);
            connection.setDoOutput(true);
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            // The fields are already URL-encoded, so joining them with "&" yields the form body.
            out.write(android.text.TextUtils.join("&", postData).getBytes("UTF-8"));
            out.close();

            int responseCode = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream, so failure bodies are still
            // captured; if that stream is null the response stays empty.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
            }
            // Error codes are returned, not thrown; only connection and stream failures become
            // exceptions.
            return responseCode;
        } finally {
            connection.disconnect();
        }
    }

    private static void addField(List<String> postData, String name, String value) {
        try {
            // A null value is sent as an empty string. Name and value are encoded in UTF-8, e.g.
            // "players[0][name]" becomes "players%5B0%5D%5Bname%5D".
            postData.add(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (Exception e) {
            Log.d("BGGPlaySyncer", "addField: " + e);
        }
    }

    /**
     * The form fields of one play: the play itself when expansionPlay is null, else the play of
     * that expansion, which refers to the parent play on BGG. The comment texts are the ones
     * BGGPlaysImporter reads back.
     */
    private static List<String> playPostData(Context context, Play play, Play.ExpansionPlay expansionPlay, Integer parentPlayId) {
        // Preferences are read again on every call, so a change applies to the next post.
        boolean postExpansionPlays = AppUtils.getSharedPreferenceBool(context, "BggPostExpansionPlays", false);
        boolean anonymizePlayers = AppUtils.getSharedPreferenceBool(context, "BggAnonymizePlayerNames", false);
        boolean anonymizeLocation = AppUtils.getSharedPreferenceBool(context, "BggAnonymizeLocationNames", false);

        List<String> postData = new ArrayList<>();
        // The id of the play already on BGG, for the main play or for this expansion.
        Integer bggPlayId = expansionPlay == null ? play.getBggId() : expansionPlay.getBggId();
        addField(postData, "ajax", "1");
        addField(postData, "action", "save");
        addField(postData, "objecttype", "thing");
        addField(postData, "objectid", String.valueOf(expansionPlay == null ? play.getPlayedGame().getBggId() : expansionPlay.getExpansionGame().getBggId()));
        // Only a positive id is sent; null or 0 sends the save with no playid.
        if (bggPlayId != null && bggPlayId > 0) {
            addField(postData, "playid", String.valueOf(bggPlayId));
        }
        // A missing date falls back to now. The US locale keeps the digits independent of the
        // device language.
        Date playDate = play.getPlayDateTime() == null ? new Date() : play.getPlayDateTime();
        addField(postData, "playdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(playDate));
        // A null duration is sent as 0.
        addField(postData, "length", String.valueOf(play.getDuration() == null ? 0 : play.getDuration()));
        addField(postData, "location", anonymizeLocation || play.getPlayLocation() == null ? "" : play.getPlayLocation().getName());
        // The quantity preference applies to expansion plays only; the main play always sends "1".
        String quantity = expansionPlay == null ? null : AppUtils.getSharedPreferenceString(context, "BggQuantityForExpansionPlays", null);
        addField(postData, "quantity", quantity == null ? "1" : quantity);
        Object incomplete = AppUtils.valueForKeyInMetaData("playIncomplete", play.getMetaData());
        // Sent as "1" only when the metadata value's text is exactly "1".
        addField(postData, "incomplete", incomplete != null && incomplete.toString().equals("1") ? "1" : "0");
        addField(postData, "nowinstats", play.getIgnoreStats() != null && play.getIgnoreStats() ? "1" : "0");

        StringBuilder comments = new StringBuilder();
        // Comments, board and tags go on the main play, and on expansion plays only when that
        // preference is set.
        if (expansionPlay == null || AppUtils.getSharedPreferenceBool(context, "BggPutCommentsInExpansionPlays", false)) {
            if (play.getComments() != null) {
                comments.append(play.getComments().trim());
            }
            if (AppUtils.getSharedPreferenceBool(context, "BggAddBoardToComments", false) && !AppUtils.isEmpty(play.getBoard())) {
                appendLine(comments, play.getBoard());
            }
            if (AppUtils.getSharedPreferenceBool(context, "BggAddPlayTagsToComments", false) && AppUtils.hasTagging(context)) {
                StringBuilder tags = new StringBuilder();
                for (Tag tag : play.getTags()) {
                    // Tags are joined as "#a #b".
                    tags.append(tags.length() == 0 ? "#" : " #").append(tag.getName());
                }
                if (tags.length() > 0) {
                    appendLine(comments, tags.toString());
                }
            }
        }
        if (expansionPlay != null) {
            appendLine(comments, "Played as expansion for [thing=" + play.getPlayedGame().getBggId() + "]" + play.getPlayedGame().getName()
                    + "[/thing] in [geekurl=/play/" + parentPlayId + "]this parent play[/geekurl]");
        } else if (!postExpansionPlays && play.getExpansionPlays().size() > 0) {
            StringBuilder expansions = new StringBuilder("Played with expansions:");
            for (Play.ExpansionPlay expPlay : play.getExpansionPlays()) {
                if (expPlay.getExpansionGame() == null) {
                    continue;
                }
                Integer expansionBggId = expPlay.getExpansionGame().getBggId();
                // Expansions with a positive BGG id are linked; others appear by name only.
                expansions.append("\n- ").append(expansionBggId != null && expansionBggId > 0
                        ? "[thing=" + expansionBggId + "]" + expPlay.getExpansionGame().getName() + "[/thing]"
                        : expPlay.getExpansionGame().getName());
            }
            appendLine(comments, expansions.toString());
        }
        // The hashtag is added last, after any expansion text.
        if (AppUtils.getSharedPreferenceBool(context, "BggAddHashtagInComments", false)) {
            appendLine(comments, "#bgstats");
        }
        addField(postData, "comments", comments.toString());

        int index = 0;
        // Players are numbered from 0 in form order, e.g. the second score uses "players[1]".
        for (Play.PlayerScore score : play.getScores(context)) {
            String prefix = "players[" + index++ + "]";
            String name = score.getPlayer() != null ? score.getPlayer().getName() : score.getName();
            String username = score.getPlayer() != null ? score.getPlayer().getBggName() : null;
            // Either the global preference or the score's own flag blanks the name; the username
            // field is sent as before.
            if (anonymizePlayers || (score.getPlayerIsAnonymous() != null && score.getPlayerIsAnonymous())) {
                name = "";
            }
            addField(postData, prefix + "[name]", name);
            addField(postData, prefix + "[username]", username);
            addField(postData, prefix + "[score]", score.getScore());
            // The color field carries the team when the play uses teams, otherwise the role.
            addField(postData, prefix + "[color]", play.getUsesTeams() != null && play.getUsesTeams() ? score.getTeam() : score.getRole());
            // A start player sends "start player" in place of the start position.
            addField(postData, prefix + "[position]", score.getStartPlayer() != null && score.getStartPlayer() ? "start player" : score.getStartPosition());
            Object rating = score.getMeta("scoreRating");
            // Missing ratings are sent as "0".
            addField(postData, prefix + "[rating]", rating == null ? "0" : rating.toString());
            addField(postData, prefix + "[new]", score.getNewPlayer() != null && score.getNewPlayer() ? "1" : "0");
            addField(postData, prefix + "[win]", score.getWin() != null && score.getWin() ? "1" : "0");
        }
        return postData;
    }

    /**
     * Blocks are separated by a blank line, with no separator before the first: "a" followed by
     * "b" gives "a\n\nb".
     */
    private static void appendLine(StringBuilder text, String line) {
        if (text.length() > 0) {
            text.append("\n\n");
        }
        text.append(line);
    }
}
