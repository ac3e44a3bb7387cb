/*
 * Keeps a game's tags in the app and the user's tags on BGG in step, using each BGG tag's pin id
 * to tell which side changed. A full sync scrapes all of the logged-in user's tags and runs
 * syncTagsForGames once as a dry run to count changes. It may then ask the user to confirm, runs
 * the sync again for real and finishes in handleSyncCompleted. A single-game sync instead reads
 * that game's tags directly and calls syncTags. syncTags decides per game what to add or remove on
 * each side, using the game's stored MaxPinId, and calls addPinToGame, deletePinFromBgg and
 * postTagLinksToBggForGame. Every network call runs in an AsyncTask; the tasks share the
 * useFallbackUrl flag and one retry-after-login pattern, and report back through the small
 * completion interfaces.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.database.TagLink;
import nl.pelnotia.boardgamestats.database.TagSyncLogHelper;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps state that all its syncs share: the login cookie, the fallback switch, the
 * busy and cancel flags and the progress dialog.
 */
public class BGGTagSyncer {

    /**
     * Shared-preference key under which handleSyncCompleted stores the time of the last successful
     * sync, in milliseconds since the epoch.
     */
    public static final String BGG_LAST_TAG_SYNC_DATE = "LastTagSyncDate";

    /**
     * Pause in milliseconds before a request is repeated after HTTP 429; the log lines divide it
     * by 1000 to print whole seconds.
     */
    private static final int TOO_MANY_REQUESTS_TIME_INTERVAL = 2000; // 2 secs
    /**
     * Primary endpoints. The %d placeholders take a BGG object id or a pin id and are formatted
     * with Locale.US, so the digits stay ASCII whatever the device locale.
     */
    private final String BGG_READ_TAGS_URL = "https://api.geekdo.com/api/tag?objectid=%d&objecttype=thing";
    private final String BGG_POST_TAG_URL = "https://api.geekdo.com/api/tag";
    private final String BGG_DELETE_TAG_PIN_URL = "https://api.geekdo.com/api/pin/%d";
    /**
     * Fallback endpoints with plural path names, used once useFallbackUrl has been set after a 404
     * from a primary endpoint.
     */
    private final String BGG_READ_TAGS_URL_2 = "https://api.geekdo.com/api/tags?objectid=%d&objecttype=thing";
    private final String BGG_POST_TAG_URL_2 = "https://api.geekdo.com/api/tags";
    private final String BGG_DELETE_TAG_PIN_URL_2 = "https://api.geekdo.com/api/pins/%d";

    private final Activity mActivity;
    /**
     * Login cookie read once at construction and sent with every request; the preference default
     * passed here is null.
     */
    private final String loggedInCookieString;
    /**
     * Used only by syncTagsForGame. While one single-game sync runs, a second call returns at once
     * without calling its handler.
     */
    private boolean busy;
    /**
     * Set by the Cancel button of the progress dialog and passed to the scraper through
     * scrapeUpdate; reset at the start of each full sync.
     */
    private boolean cancelSync;
    /**
     * Shared by all requests of this instance. Once any request sees a 404 it becomes true and
     * every later request goes to the fallback URLs; nothing sets it back to false.
     */
    private boolean useFallbackUrl;
    /**
     * Progress dialog of the current full sync. It stays null in quiet mode unless the
     * confirmation path creates one.
     */
    private AlertDialog importModal;
    /**
     * The cookie field is final, so a changed stored cookie is only picked up by a new instance.
     */
    public BGGTagSyncer(Activity activity) {
        super();
        this.mActivity = activity;
        this.loggedInCookieString = AppUtils.getSharedPreferenceString(activity, "BGGLoggedInCookieString", null);
    }

    /**
     * Puts an app tag name into the form that is compared with BGG rawtag values: spaces become
     * hyphens and double quotes become single quotes, so "Two Player" becomes "Two-Player".
     * Because postTagLinksToBggForGame joins tags with spaces, an inner space would otherwise
     * split one tag into two.
     */
    private String cleanTagName(String name) {
        return name.replace(" ", "-").replace("\"", "'");
    }

    /**
     * Links a scraped BGG pin to a Personal tag on the game, finding or creating that tag, and
     * stores the pin id on the link so later syncs match the pin by id.
     */
    private void addPinToGame(Activity activity, DataLoader dataLoader, BGGScrapedTag scrapedTag, Game game) {
        // First lookup: a Personal tag matching the scraped name as it is.
        Tag attachTag = dataLoader.getTagLike(scrapedTag.getTag(), "Personal", null);
        if (attachTag == null) {
            // Second lookup with hyphens turned back into spaces, so the rawtag "Two-Player" can
            // find a local tag named "Two Player".
            attachTag = dataLoader.getTagLike(scrapedTag.getTag().replace("-", " "), "Personal", null);
        }
        if (attachTag == null) {
            // Last lookup: clean every Personal tag name and compare exactly, which also finds
            // names whose double quotes were turned into single quotes.
            List<Tag> tags = dataLoader.getAllTags("Personal");
            for (Tag tag : tags) {
                String tagName = cleanTagName(tag.getName());
                if (tagName.equals(scrapedTag.getTag())) {
                    attachTag = tag;
                    break;
                }
            }
        }
        if (attachTag == null) {
            // No match at all, so a new Personal tag is created with the BGG name.
            attachTag = Tag.createTag(activity, scrapedTag.getTag(), "Personal", "Default", false, false, false);
        }
        // If the game already carries the tag, only the pin id of its matching links is updated,
        // so no duplicate link is made. Otherwise a new link is created that carries the pin id.
        boolean alreadyAdded = game.getTags().contains(attachTag);
        if (alreadyAdded) {
            for (TagLink link: game.getTagLinks()) {
                if (link.getTag().equals(attachTag)) {
                    // set pinId on existing tagLink
                    link.setBggPinId(scrapedTag.getPinId());
                    link.update(activity);
                }
            }
        } else {
            dataLoader.addTagToObject(attachTag, game, null, scrapedTag.getPinId());
        }
    }

    /**
     * Deletes one pin on BGG in the background and reports true only after HTTP 200. A 401 on the
     * first attempt triggers a login and one more call with retry set, so a second 401 counts as
     * failure. A 404 switches to the fallback URL and loops, and a 429 waits and loops. Any other
     * status, or an exception, reports false.
     */
    private void deletePinFromBgg(final Context context, final BGGScrapedTag scrapedTag, final boolean retry, SyncTagDeleteHandler handler) {
        new AsyncTask<String, Float, String>() {

            // These fields shadow the method parameters of the same names; setParams fills them
            // before the task starts.
            private SyncTagDeleteHandler handler;
            private boolean retry;

            @Override
            protected String doInBackground(String... params) {

                StringBuilder sb = new StringBuilder();
                boolean isBusy = true;
                // The URL is rebuilt on every pass, so switching to the fallback after a 404 takes
                // effect on the next request.
                while(isBusy) {
                    try {
                        int responseStatus = AppUtils.deleteJsonDataAtUrl(useFallbackUrl ? String.format(Locale.US, BGG_DELETE_TAG_PIN_URL_2, scrapedTag.getPinId())
                                                                : String.format(Locale.US, BGG_DELETE_TAG_PIN_URL, scrapedTag.getPinId()), loggedInCookieString, true);
                        // Returning through cancel(true) makes AsyncTask call onCancelled with
                        // this value instead of onPostExecute, which is how the retry marker
                        // reaches the UI thread.
                        if (responseStatus == 401 && !retry) {
                            cancel(true);
                            return "retry";
                        }
                        else if (responseStatus == 404 && !useFallbackUrl) {
                            Log.d(getClass().getName(), "url not found, switching to fallback");
                            useFallbackUrl = true;
                        }
                        else if (responseStatus == 429) {
                            Log.d(getClass().getName(), "deletePinFromBGG Got HTTP status " + responseStatus + ", waiting " + String.valueOf(TOO_MANY_REQUESTS_TIME_INTERVAL/1000) + " secs and trying again.");
                            Thread.sleep(TOO_MANY_REQUESTS_TIME_INTERVAL);
                        }
                        else if (responseStatus != 200) {
                            cancel(true);
                            return null;
                        } else {
                            isBusy = false;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        cancel(true);
                        return null;
                    }
                }
                // Nothing is ever appended here, so success yields an empty string; onPostExecute
                // does not look at it.
                return sb.toString();
            }

            @Override
            protected void onCancelled(String result) {

                // After a successful login the whole delete runs again as a new task with retry
                // true. Any other login outcome reports failure.
                if ("retry".equals(result)) {
                    AppUtils.getBggAuthorizer().doLogin(context, true, (result1, status) -> {
                        if (result1 != null && status == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                            deletePinFromBgg(context, scrapedTag, true, handler);
                        } else {
                            handler.completion(false);
                        }
                    });
                } else {
                    handler.completion(false);
                }
            }

            @Override
            protected void onPostExecute(String result) {

                // Reached only when doInBackground returned normally, which happens only after
                // HTTP 200.
                handler.completion(true);
            }

            // Hands the handler and retry flag to the anonymous task and returns it, so the call
            // can be chained into executeOnExecutor.
            public AsyncTask<String, Float, String> setParams(SyncTagDeleteHandler handler, boolean retry) {

                this.handler = handler;
                this.retry = retry;
                return this;
            }
        }.setParams(handler, retry).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts all given tag links for one game in a single request and stores the returned pin ids
     * on those links. The handler gets the highest pin id seen, starting from highestPinId, and
     * the caller saves it as the game's MaxPinId. An empty list completes at once with success and
     * the unchanged highestPinId, without any request.
     */
    private void postTagLinksToBggForGame(Activity activity, List<TagLink> tagLinks, Game game, long highestPinId, boolean retry, SyncTagAddHandler handler) {

        if (tagLinks.size() == 0) {
            handler.completion(true, highestPinId);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Keyed by cleaned name, so each created entry's rawtag in the response can be matched
        // back to the link it came from.
        final HashMap<String, TagLink> tagNameToTagLinkMapping = new HashMap<>();
        for (TagLink link: tagLinks) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            String cleanedTagName = cleanTagName(link.getTag().getName());
            sb.append(cleanedTagName);
            tagNameToTagLinkMapping.put(cleanedTagName, link);
        }
        // JSONObject.quote escapes and quotes the joined names. Example: for tags "Co op" and
        // "Solo", newtags is the string "Co-op Solo".
        String json = String.format(Locale.US, "{\"objecttype\":\"thing\", \"objectid\":\"%1$d\", \"newtags\":%2$s}", game.getBggId(), JSONObject.quote(sb.toString()));
        new AsyncTask<String, Float, String>() {

            private SyncTagAddHandler handler;
            private long maxPinId;

            @Override
            protected String doInBackground(String... params) {

                StringBuilder sb = new StringBuilder();
                boolean isBusy = true;
                while(isBusy) {
                    try {
                        // Cleared on each pass so a repeated request does not append to an earlier
                        // body.
                        sb.setLength(0);
                        int responseStatus = AppUtils.postJsonDataToUrl(useFallbackUrl ? BGG_POST_TAG_URL_2 : BGG_POST_TAG_URL, loggedInCookieString, params[0], sb, null, true);
                        if (responseStatus == 401 && !retry) {
                            cancel(true);
                            return "retry";
                        }
                        else if (responseStatus == 404 && !useFallbackUrl) {
                            Log.d(getClass().getName(), "url not found, switching to fallback");
                            useFallbackUrl = true;
                        }
                        else if (responseStatus == 429) {
                            Log.d(getClass().getName(), "PostTagLinks Got HTTP status " + responseStatus + ", waiting " + String.valueOf(TOO_MANY_REQUESTS_TIME_INTERVAL/1000) + " secs and trying again.");
                            Thread.sleep(TOO_MANY_REQUESTS_TIME_INTERVAL);
                        }
                        else if (responseStatus != 200 || sb.length() == 0) {
                            cancel(true);
                            return null;
                        } else {
                            isBusy = false;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        cancel(true);
                        return null;
                    }
                }
                return sb.toString();
            }

            @Override
            protected void onCancelled(String result) {

                // On login success the whole post is redone with retry true and the original
                // highestPinId, which rebuilds the body and the name mapping.
                if ("retry".equals(result)) {
                    AppUtils.getBggAuthorizer().doLogin(activity, true, (result1, status) -> {
                        if (result1 != null && status == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                            postTagLinksToBggForGame(activity, tagLinks, game, highestPinId, true, handler);
                        } else {
                            // maxPinId still holds the starting highestPinId here, because it only
                            // grows in onPostExecute.
                            handler.completion(false, maxPinId);
                        }
                    });
                } else {
                    handler.completion(false, maxPinId);
                }
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    JSONObject json = new JSONObject(result);
                    // Each created entry carries a pinid and the rawtag it was stored under.
                    JSONArray created = json.getJSONArray("created");
                    for (int i = 0; i < created.length(); i++) {
                        JSONObject tag = created.getJSONObject(i);
                        long pinId = tag.getLong("pinid");
                        String rawTag = tag.getString("rawtag");
                        // A rawtag that does not equal a cleaned name sent in this request is
                        // skipped, and its link keeps no pin id.
                        TagLink link = tagNameToTagLinkMapping.get(rawTag);
                        if (link != null) {
                            link.setBggPinId(pinId);
                            link.update(activity);
                            // Example: starting from 500, created pins 512 and 509 leave maxPinId
                            // at 512.
                            maxPinId = Math.max(maxPinId, pinId);
                        }
                    }
                    handler.completion(true, maxPinId);
                }
                catch (JSONException ex) {
                    Log.d(BGGTagSyncer.this.getClass().getName(), "Exception in processing create tags json: " + ex);
                    // On malformed JSON the starting value is reported, even if some links were
                    // already updated before the error.
                    handler.completion(false, highestPinId);
                }
            }

            public AsyncTask<String, Float, String> setParams(SyncTagAddHandler handler, long maxPinId) {

                this.handler = handler;
                this.maxPinId = maxPinId;
                return this;
            }
        }.setParams(handler, highestPinId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
    }

    /**
     * Reads the logged-in user's own tag pins for one BGG game and returns them as BGGScrapedTag
     * objects, or null on any failure. A response whose config user differs from username also
     * gives null. Status handling matches deletePinFromBgg, including one retry after login on
     * 401.
     */
    private void readBggTagsForGameId(Context context, final Integer bggId, String username, boolean retry, ReadTagsForGameHandler handler) {

        new AsyncTask<Integer, Float, String>() {

            private ReadTagsForGameHandler handler;

            @Override
            protected String doInBackground(Integer... params) {

                StringBuilder sb = new StringBuilder();
                if (useFallbackUrl) {
                    Log.d(getClass().getName(), "Using fallback url for ReadTags");
                }
                // Unlike the other two tasks, the URL is built once here, so it has to be rebuilt
                // explicitly when switching to the fallback.
                String urlString = String.format(Locale.US, useFallbackUrl ? BGG_READ_TAGS_URL_2 : BGG_READ_TAGS_URL, params[0]);
                boolean isBusy = true;
                while(isBusy) {
                    try {
                        sb.setLength(0);
                        int responseStatus = AppUtils.loadJsonUrl(urlString, loggedInCookieString, sb, true);
                        if (responseStatus == 401 && !retry) {
                            cancel(true);
                            return "retry";
                        }
                        else if (responseStatus == 404 && !useFallbackUrl) {
                            Log.d(getClass().getName(), "url not found, switching to fallback");
                            useFallbackUrl = true;
                            urlString = String.format(Locale.US, useFallbackUrl ? BGG_READ_TAGS_URL_2 : BGG_READ_TAGS_URL, params[0]);
                        }
                        else if (responseStatus == 429) {
                            Log.d(getClass().getName(), "readBggTagsForGameId Got HTTP status " + responseStatus + ", waiting " + String.valueOf(TOO_MANY_REQUESTS_TIME_INTERVAL/1000) + " secs and trying again.");
                            Thread.sleep(TOO_MANY_REQUESTS_TIME_INTERVAL);
                        }
                        else if (responseStatus != 200 || sb.length() == 0) {
                            cancel(true);
                            return null;
                        } else {
                            isBusy = false;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        cancel(true);
                        return null;
                    }
                }
                return sb.toString();
            }

            @Override
            protected void onCancelled(String result) {

                if ("retry".equals(result)) {
                    AppUtils.getBggAuthorizer().doLogin(context, true, (result1, status) -> {
                        if (result1 != null && status == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                            readBggTagsForGameId(context, bggId, username, true, handler);
                        } else {
                            handler.completion(null);
                        }
                    });
                } else {
                    handler.completion(null);
                }
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    ArrayList<BGGScrapedTag> results = new ArrayList<>();
                    JSONObject json = new JSONObject(result);
                    JSONObject config = json.getJSONObject("config");
                    String userName = config == null ? null : config.getString("username");
                    // The mytags list is used only when the response's config username equals the
                    // given name, ignoring case; otherwise the call reports null rather than a
                    // list.
                    if (userName != null && userName.equalsIgnoreCase(username)) {
                        JSONArray tagPins = json.getJSONArray("mytags");
                        for (int i = 0; i < tagPins.length(); i++) {
                            JSONObject tagPin = tagPins.getJSONObject(i);
                            String tag = tagPin.getString("rawtag");
                            // pinid arrives as a string and is parsed. Entries with pin id 0 are
                            // dropped, so every returned tag has a non-zero pin id.
                            long pinId = Long.parseLong(tagPin.getString("pinid"));
                            if (tag != null && pinId != 0) {
                                BGGScrapedTag scrapedTag = new BGGScrapedTag();
                                scrapedTag.setObjectId(bggId);
                                scrapedTag.setObjectType("thing");
                                scrapedTag.setTag(tag);
                                scrapedTag.setPinId(pinId);
                                results.add(scrapedTag);
                            }
                        }
                        // An empty mytags array yields an empty list, not null, which callers
                        // treat as success with no remote tags.
                        handler.completion(results);
                    } else {
                        handler.completion(null);
                    }
                }
                catch (JSONException ex) {
                    Log.d(BGGTagSyncer.this.getClass().getName(), "Exception in processing get tags for game json: " + ex);
                    handler.completion(null);
                }
            }

            public AsyncTask<Integer, Float, String> setParams(ReadTagsForGameHandler handler) {

                this.handler = handler;
                return this;
            }
        }.setParams(handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bggId);
    }

    /**
     * Result of one pin deletion.
     */
    interface SyncTagDeleteHandler {
        void completion(boolean success);
    }

    /**
     * Result of a post: whether it worked, and the highest pin id known afterwards.
     */
    interface SyncTagAddHandler {
        void completion(boolean success, long highestPinId);
    }

    /**
     * Success plus four change counts: tags added and removed in the app, then tags added and
     * removed on BGG.
     */
    private interface SyncTagsForGamesHandler {
        void completion(boolean success, int localAdded, int localDeleted, int remoteAdded, int remoteDeleted);
    }

    /**
     * Null means the read failed; a list, even an empty one, means success.
     */
    interface ReadTagsForGameHandler {
        void completion(ArrayList<BGGScrapedTag> tags);
    }

    /**
     * Result handed to callers of syncTagsForGame.
     */
    public interface SyncTagsForGameHandler {
        void completion(boolean success);
    }

    /**
     * Entry point for a full sync, which does nothing unless a BGG user is logged in. It clears
     * old sync log entries, then starts at once when quiet, or after the user confirms in a
     * dialog.
     */
    public void syncAllTags(final boolean doQuiet) {

        String username = AppUtils.getBggAuthorizer().getLoggedInUser();
        if (username == null) return;

        AppUtils.getDataLoader(mActivity).cleanTagSyncLogEntries(mActivity);
        if (doQuiet) {
            startSyncTags(doQuiet);
        } else {
            new android.app.AlertDialog.Builder(mActivity)
                    .setTitle(R.string.alert_title_bgg_tag_sync)
                    .setMessage(R.string.alert_text_sync_all_tags)
                    .setPositiveButton(R.string.action_sync, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSyncTags(doQuiet);
                        }
                    })
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .create()
                    .show();
        }
    }

    /**
     * Scrapes all of the user's tags, then dry-runs the affected games to count changes before
     * syncing for real. With doQuiet false, a progress dialog with a Cancel button is shown. That
     * button only sets cancelSync, which reaches the scraper through scrapeUpdate.
     */
    private void startSyncTags(final boolean doQuiet) {

        cancelSync = false;
        if (!doQuiet) {
            importModal = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.alert_title_bgg_tag_sync)
                    .setMessage(R.string.status_reading_tags)
                    .setPositiveButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelSync = true;
                        }
                    })
                    .setCancelable(false)
                    .create();
            importModal.show();
        }

        TagSyncLogHelper.createEntry(mActivity, "Starting " + (doQuiet ? "silent " : "") + "Tags sync");
        final String username = AppUtils.getBggAuthorizer().getLoggedInUser();
        // Checked again because the login state is read anew here, after the dialogs.
        if (username == null) return;

        BGGTagScraper scraper = new BGGTagScraper(mActivity);
        scraper.scrapeTagsForUser(username, new BGGTagScraper.BGGTagScraperCallback() {
            @Override
            public void cancelled() {

                TagSyncLogHelper.createEntry(mActivity, "Tag scraping and syncing cancelled.");
                handleSyncCompleted(false, 0, 0, 0, 0, doQuiet);
            }

            @Override
            public void scrapeResults(HashMap<Integer, ArrayList<BGGScrapedTag>> resultingTagsPerGame, boolean hasError, String errorMsg) {

                // An error or a null map ends the sync as failed with zero counts.
                if (hasError || resultingTagsPerGame == null) {
                    TagSyncLogHelper.createEntry(mActivity, "Tag scraper had null result and/or error: " + errorMsg);
                    handleSyncCompleted(false, 0, 0, 0, 0, doQuiet);
                } else {
                    DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
                    // The set removes games that appear both among the scraped BGG ids and among
                    // the games that already have tags. Each BGG id lookup can add more than one
                    // local game.
                    Set<Game> uniqueGames = new HashSet<>();
                    Set<Integer> scrapedBggIds = resultingTagsPerGame.keySet();
                    for (Integer bggId : scrapedBggIds) {
                        uniqueGames.addAll(dataLoader.getGamesByBggId(bggId));
                    }
                    // insert all games that have tags
                    List<Game> tagGames = dataLoader.getGamesWithTags();
                    uniqueGames.addAll(tagGames);
                    ArrayList<Game> gamesToSync = new ArrayList<>(uniqueGames);
                    TagSyncLogHelper.createEntry(mActivity, "Scraped games: " + scrapedBggIds.size() + ", total games to sync: " + gamesToSync.size());

                    // The scraping is done, so the Cancel button is disabled; the syncs below
                    // never read cancelSync.
                    if (importModal != null) {
                        importModal.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    // Dry run that only counts changes. syncTagsForGames removes games from the
                    // list it gets, which empties gamesToSync, so each real run below gets a fresh
                    // copy of uniqueGames. Tags read during the dry run are stored in
                    // resultingTagsPerGame and reused by the real run.
                    syncTagsForGames(mActivity, username, gamesToSync, resultingTagsPerGame, true, 0, 0, 0, 0, mActivity, new SyncTagsForGamesHandler() {
                        @Override
                        public void completion(boolean success, int totalLocalAdded, int totalLocalDeleted, int totalRemoteAdded, int totalRemoteDeleted) {

                            int changeCount = totalLocalAdded + totalLocalDeleted + totalRemoteAdded + totalRemoteDeleted;
                            // The user is asked to confirm when not quiet and anything changed,
                            // and also in quiet mode when there are 10 or more changes. Example: a
                            // quiet sync with 3 changes syncs directly below; a quiet sync with 12
                            // asks first.
                            if ((!doQuiet && changeCount > 0) || changeCount >= 10) {
                                if (importModal != null) {
                                    importModal.dismiss();
                                }
                                if (mActivity != null && !mActivity.isFinishing() && mActivity.getWindow() != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The message lists the four dry-run counts, one per
                                            // line.
                                            String message = mActivity.getString(R.string.alert_text_tag_sync_found_following_changes);
                                            message += "\n" + String.format("\n%1$s: %2$d", mActivity.getString(R.string.tags_to_apply_in_the_app), totalLocalAdded);
                                            message += String.format("\n%1$s: %2$d", mActivity.getString(R.string.tags_to_remove_in_the_app), totalLocalDeleted);
                                            message += String.format("\n%1$s: %2$d", mActivity.getString(R.string.tags_to_add_on_bgg), totalRemoteAdded);
                                            message += String.format("\n%1$s: %2$d", mActivity.getString(R.string.tags_to_remove_on_bgg), totalRemoteDeleted);
                                            new AlertDialog.Builder(mActivity)
                                                    .setTitle(R.string.alert_title_bgg_tag_sync)
                                                    .setMessage(message)
                                                    .setNegativeButton(R.string.alert_cancel_button, null)
                                                    .setPositiveButton(R.string.action_sync, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            // Only a confirmed sync reaches the real run.
                                                            // Choosing Cancel just closes the dialog, and
                                                            // handleSyncCompleted is not called for this sync.
                                                            TagSyncLogHelper.createEntry(mActivity, "Tag sync confirmed by user, doing actual sync, change counts (local add del, remote add, del): " + totalLocalAdded + ", " + totalLocalDeleted + ", " + totalRemoteAdded + ", " + totalRemoteDeleted);
                                                            // A new progress dialog without buttons replaces the
                                                            // dismissed one for the real run.
                                                            importModal = new AlertDialog.Builder(mActivity)
                                                                    .setTitle(R.string.alert_title_bgg_tag_sync)
                                                                    .setMessage(R.string.status_syncing_tags)
                                                                    .setCancelable(false)
                                                                    .create();
                                                            importModal.show();
                                                            syncTagsForGames(mActivity, username, new ArrayList<>(uniqueGames), resultingTagsPerGame, false, 0, 0, 0, 0, mActivity, new SyncTagsForGamesHandler() {
                                                                @Override
                                                                public void completion(boolean success, int localAdded, int localDeleted, int remoteAdded, int remoteDeleted) {

                                                                    // Passes doQuiet false, so the result is always
                                                                    // shown after a confirmed sync.
                                                                    handleSyncCompleted(success, localAdded, localDeleted, remoteAdded, remoteDeleted, false);
                                                                }
                                                            });
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }
                                    });
                                }
                            } else if (changeCount > 0) {
                                // Reached only in quiet mode with 1 to 9 changes, which are
                                // applied without asking.
                                if (importModal != null) {
                                    importModal.setMessage(mActivity.getString(R.string.status_syncing_tags));
                                }
                                TagSyncLogHelper.createEntry(mActivity, "Tag sync doing actual sync, changeCount: " + changeCount);
                                syncTagsForGames(mActivity, username, new ArrayList<>(uniqueGames), resultingTagsPerGame, false, 0, 0, 0, 0, mActivity, new SyncTagsForGamesHandler() {
                                    @Override
                                    public void completion(boolean success, int localAdded, int localDeleted, int remoteAdded, int remoteDeleted) {

                                        handleSyncCompleted(success, localAdded, localDeleted, remoteAdded, remoteDeleted, doQuiet);
                                    }
                                });
                            } else {
                                // With no changes counted, the sync finishes with the dry-run
                                // result and counts.
                                TagSyncLogHelper.createEntry(mActivity, "Tag sync not syncing, changeCount: " + changeCount);
                                handleSyncCompleted(success, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted, doQuiet);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean scrapeUpdate(int page) {

                Log.d(BGGTagSyncer.this.getClass().getName(), "Tag scraper update page " + page);
                return !cancelSync;
            }
        });
    }

    /**
     * Ends a full sync. It logs the outcome, marks stored MaxPinId values as usable, closes the
     * progress dialog and then, on the UI thread, records the sync time and may start a cloud sync
     * before reporting the result.
     */
    private void handleSyncCompleted (boolean success, int localAdded, int localDeleted, int remoteAdded, int remoteDeleted, boolean doQuiet) {

        if (success) {
            TagSyncLogHelper.createEntry(mActivity, "Tags successfully synced.");
        } else {
            TagSyncLogHelper.createEntry(mActivity, "Tags sync not successful.");
        }
        // This is set whether or not the sync succeeded. Until it is true, syncTags ignores every
        // game's MaxPinId and syncTagsForGame refuses to run.
        AppUtils.setSharedPreferenceBool(mActivity, "taggingMaxBggPinIdValid", true);
        if (importModal != null) {
            importModal.dismiss();
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String message;
                    if (success) {
                        AppUtils.setSharedPreferenceLong(mActivity, BGG_LAST_TAG_SYNC_DATE, new Date().getTime());
                        int localChangeCount = localAdded + localDeleted;
                        // A cloud sync starts only when app data changed: local adds or deletes,
                        // or remote adds, which store new pin ids on local links. Remote deletes
                        // alone do not start one.
                        if ((localChangeCount + remoteAdded) > 0) {
                            BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(mActivity);
                            if (syncer.shouldDoSync()) {
                                syncer.syncGamesWithCloud(null);
                            }
                        }
                        message = mActivity.getString(R.string.alert_text_tag_sync_completed);
                        int totalChangeCount = localAdded + localDeleted + remoteAdded + remoteDeleted;
                        if (totalChangeCount == 0) {
                            message += "\n" + mActivity.getString(R.string.sync_status_no_changes_found);
                        }
                    } else {
                        message = mActivity.getString(R.string.alert_text_tag_sync_failed);
                    }
                    // Quiet syncs finish without any dialog.
                    if (!doQuiet) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.alert_title_bgg_tag_sync)
                                .setMessage(message)
                                .setPositiveButton(R.string.alert_OK, null)
                                .create()
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Processes gamesToSync one game at a time as an asynchronous loop. Each step removes the
     * first game, syncs it, and comes back here with the running totals until the list is empty,
     * then reports the sums. The list is used up, and resultingTagsPerGame may gain entries.
     */
    private void syncTagsForGames(Context context, String username, ArrayList<Game> gamesToSync, HashMap<Integer, ArrayList<BGGScrapedTag>> resultingTagsPerGame, boolean dryRun, int totalLocalAdded, int totalLocalDeleted, int totalRemoteAdded, int totalRemoteDeleted, Activity activity, SyncTagsForGamesHandler handler) {

        if (gamesToSync.size() == 0) {
            handler.completion(true, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted);
        } else {
            // Removing the game is what moves the loop forward, so callers must pass a list they
            // no longer need.
            Game game = gamesToSync.remove(0);
            ArrayList<BGGScrapedTag> scrapedTags = resultingTagsPerGame.get(game.getBggId());
            // Only the dry run reads missing tags. For a game whose links hold pin ids but whose
            // scraped list is empty, syncTags would count every such link as removed on BGG, since
            // it keeps only links whose pin id is in the scraped list.
            if ((scrapedTags == null || scrapedTags.size() == 0) && dryRun) {
                boolean loadNeededTags = false;
                for (TagLink link: game.getTagLinks()) {
                    if (link.getBggPinId() != null && link.getBggPinId() > 0) {
                        loadNeededTags = true;
                        TagSyncLogHelper.createEntry(mActivity, "Reading tags for game " + game.getName() + " because none scraped but has pinIds");
                        break;
                    }
                }
                if (loadNeededTags) {
                    Log.d(getClass().getName(), "Loading tags for " + game.getName() + " because had pinIds, but none were loaded.");
                    readBggTagsForGameId(context, game.getBggId(), username, false, new ReadTagsForGameHandler() {
                        @Override
                        public void completion(ArrayList<BGGScrapedTag> tags) {

                            if (tags == null) {
                                TagSyncLogHelper.createEntry(mActivity, "Tag reader found null tags for " + game.getName());
                                Log.d(BGGTagSyncer.this.getClass().getName(), "syncTagsForGame: null results from readBggTagsForGame");
                                // A failed read stops the whole run and reports the totals so far
                                // as a failure.
                                handler.completion(false, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted);
                            } else {
                                TagSyncLogHelper.createEntry(mActivity, "Tag reader found " + tags.size() + " tags for " + game.getName());
                                Log.d(BGGTagSyncer.this.getClass().getName(), "syncTagsForGame: found " + tags.size() + " tags, syncing");
                                // put these tags into the scraped tags map
                                resultingTagsPerGame.put(game.getBggId(), tags);
                                doSyncTagsForGames(context, username, game, gamesToSync, resultingTagsPerGame, dryRun, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted, activity, handler);
                            }
                        }
                    });
                } else {
                    doSyncTagsForGames(context, username, game, gamesToSync, resultingTagsPerGame, dryRun, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted, activity, handler);
                }
            } else {
                doSyncTagsForGames(context, username, game, gamesToSync, resultingTagsPerGame, dryRun, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted, activity, handler);
            }
        }
    }

    /**
     * Syncs one game, adds its counts to the totals and carries on with the remaining games. On
     * failure the rest are skipped and the totals from before this game are reported. Example:
     * totals 1,0,2,0 plus this game's 0,1,0,0 continue as 1,1,2,0.
     */
    private void doSyncTagsForGames(Context context, String username, Game game, ArrayList<Game> gamesToSync, HashMap<Integer, ArrayList<BGGScrapedTag>> resultingTagsPerGame, boolean dryRun, int totalLocalAdded, int totalLocalDeleted, int totalRemoteAdded, int totalRemoteDeleted, Activity activity, SyncTagsForGamesHandler handler) {

        ArrayList<BGGScrapedTag> scrapedTags = resultingTagsPerGame.get(game.getBggId());
        syncTags(context, scrapedTags, game, dryRun, activity, new SyncTagsForGamesHandler() {
            @Override
            public void completion(boolean success, int localAdded, int localDeleted, int remoteAdded, int remoteDeleted) {

                if (!success) {
                    handler.completion(false, totalLocalAdded, totalLocalDeleted, totalRemoteAdded, totalRemoteDeleted);
                } else {
                    syncTagsForGames(context, username, gamesToSync, resultingTagsPerGame, dryRun, totalLocalAdded + localAdded, totalLocalDeleted + localDeleted, totalRemoteAdded + remoteAdded, totalRemoteDeleted + remoteDeleted, activity, handler);
                }
            }
        });
    }

    /**
     * Syncs one game at once, with no dry run and no confirmation, reading its tags from BGG
     * instead of using scraped ones. It returns without calling the handler when another
     * single-game sync is busy or the game has no BGG id. It reports false when no user is logged
     * in, or when the valid-MaxPinId flag set by handleSyncCompleted is still false.
     */
    public void syncTagsForGame(Activity activity, Game game, SyncTagsForGameHandler handler) {
        if (busy) return;
        if (game.getBggId() == null || game.getBggId() == 0) return;
        boolean pinMaxValid = AppUtils.getSharedPreferenceBool(mActivity, "taggingMaxBggPinIdValid", false);
        if (!pinMaxValid) {
            handler.completion(false);
            return;
        }
        String username = AppUtils.getBggAuthorizer().getLoggedInUser();
        if (username == null) {
            Log.d(getClass().getName(), "SyncTagsForGame: no user logged in to BGG");
            handler.completion(false);
            return;
        }
        busy = true;
        TagSyncLogHelper.createEntry(mActivity, "Starting Tag sync for " + game.getName());
        readBggTagsForGameId(activity, game.getBggId(), username, false, new ReadTagsForGameHandler() {
            @Override
            public void completion(ArrayList<BGGScrapedTag> tags) {

                if (tags == null) {
                    TagSyncLogHelper.createEntry(mActivity, "Tag reader found null tags for " + game.getName());
                    Log.d(BGGTagSyncer.this.getClass().getName(), "syncTagsForGame: null results from readBggTagsForGame");
                    busy = false;
                    handler.completion(false);
                } else {
                    TagSyncLogHelper.createEntry(mActivity, "Tag reader found " + tags.size() + " tags for " + game.getName());
                    Log.d(BGGTagSyncer.this.getClass().getName(), "syncTagsForGame: found " + tags.size() + " tags, syncing");
                    syncTags(activity, tags, game, false, activity, new SyncTagsForGamesHandler() {
                        @Override
                        public void completion(boolean success, int totalLocalAdded, int totalLocalDeleted, int totalRemoteAdded, int totalRemoteDeleted) {
                            // Remote deletions are left out of the count that decides on a cloud
                            // sync, because deleting a pin on BGG changes nothing stored in the
                            // app.
                            int changeCount = totalLocalAdded + totalLocalDeleted + totalRemoteAdded;
                            int totalChangeCount = totalRemoteDeleted + changeCount;
                            if (success) {
                                TagSyncLogHelper.createEntry(mActivity, totalChangeCount + " tags successfully synced for " + game.getName());
                            } else {
                                TagSyncLogHelper.createEntry(mActivity, "Tags not successfully synced for " + game.getName());
                            }
                            if (success && changeCount > 0) {
                                BGStatsAppComSyncer syncer = AppUtils.getCloudSyncer(activity);
                                if (syncer.shouldDoSync()) {
                                    syncer.syncTagsWithCloud(null);
                                }
                            }
                            // busy is cleared before the handler runs, so the handler may start
                            // another sync.
                            busy = false;
                            handler.completion(success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Compares one game's BGG pins with its local tag links and, unless dryRun is set, applies the
     * changes in both directions; the handler gets the four change counts. An unlinked pin above
     * the game's MaxPinId counts as new on BGG and is added locally. An unlinked pin at or below
     * it counts as removed in the app and is deleted on BGG.
     */
    private void syncTags(Context context, ArrayList<BGGScrapedTag> scrapedTags, Game game, boolean dryRun, Activity activity, SyncTagsForGamesHandler handler) {
        Object validMaxPinIdKey = AppUtils.valueForKeyInMetaData("MaxPinId", game.getMetaData());
        // The stored value may come back as Long or as Integer, so both are accepted and widened
        // to Long.
        Long maxPinId = validMaxPinIdKey == null ? null : (validMaxPinIdKey instanceof Long ? (Long)validMaxPinIdKey : (Integer)validMaxPinIdKey);
        boolean pinMaxValid = AppUtils.getSharedPreferenceBool(mActivity, "taggingMaxBggPinIdValid", false);
        // Until a full sync has completed, the stored value is ignored and highestPinId starts at
        // 0. Every unlinked scraped pin with a positive id then counts as new and is added
        // locally, so nothing is deleted on BGG.
        if (!pinMaxValid) {
            maxPinId = null;
        }
        long highestPinId = maxPinId == null ? 0L : maxPinId;
        DataLoader dataLoader = AppUtils.getDataLoader(activity);
        List<TagLink> links = game.getTagLinks();
        // determine which tags should be added and which removed
        int localTagsToAdd = 0;
        int localTagsToDelete = 0;
        List<Long> remotePinIdsForGame = new ArrayList<>();
        List<BGGScrapedTag> remoteTagsToRemove = new ArrayList<>();
        List<TagLink> remoteTagLinksToAdd = new ArrayList<>();
        if (scrapedTags != null) {
            // pins up to the highest pinId known before this sync were already synced earlier
            long previousHighestPinId = highestPinId;
            for (BGGScrapedTag tag : scrapedTags) {
                remotePinIdsForGame.add(tag.getPinId());
                boolean pinTagLinkFound = false;
                boolean pinTagNameFound = false;
                // Stops at the first link that matches either by pin id or by cleaned name, so a
                // name match on an earlier link wins over a pin match on a later one.
                for (TagLink link : links) {
                    if (tag.getPinId().equals(link.getBggPinId())) {
                        pinTagLinkFound = true;
                        break;
                    } else if (tag.getTag().equals(cleanTagName(link.getTag().getName()))) {
                        pinTagNameFound = true;
                        break;
                    }
                }
                if (!pinTagLinkFound) {
                    // Example with MaxPinId 500: an unlinked pin 520 is added locally, and an
                    // unlinked pin 480 whose name matches a local tag has that pin id set on the
                    // local link. An unlinked pin 480 with no such tag is deleted on BGG.
                    if (tag.getPinId() > previousHighestPinId || pinTagNameFound) {
                        Log.d(getClass().getName(), "Adding tag " + tag.getTag() + " from " + game.getName());
                        if (!dryRun) {
                            // highestPinId grows only in a real run, and MaxPinId is saved after
                            // each added pin, so a run that stops part-way keeps what it stored.
                            highestPinId = Math.max(highestPinId, tag.getPinId());
                            TagSyncLogHelper.createEntry(mActivity, "BGG tag " + tag.getTag() + " with pinId " + tag.getPinId() + (pinTagLinkFound ? " added" : " set pinId") + " for game " + game.getName());
                            addPinToGame(activity, dataLoader, tag, game);
                            game.setMetaData(AppUtils.setValueForKeyInMetaData("MaxPinId", highestPinId, game.getMetaData()));
                            game.saveToDatabase(activity);
                        } else {
                            TagSyncLogHelper.createEntry(mActivity, "BGG tag " + tag.getTag() + " with pinId " + tag.getPinId() + (pinTagLinkFound ?  " is new" : " has no pinId") +" for game " + game.getName());
                        }
                        localTagsToAdd++;
                    } else {
                        TagSyncLogHelper.createEntry(mActivity, "BGG tag " + tag.getTag() + " with pinId " + tag.getPinId() + " for game " + game.getName() + " should be removed");
                        Log.d(getClass().getName(), "Will remove tag " + tag.getTag() + " for " + game.getName() + " from BGG");
                        remoteTagsToRemove.add(tag);
                    }
                }
            }
        }

        List<TagLink> tagLinksToRemove = new ArrayList<>();
        List<TagLink> tagLinks = new ArrayList<>(links);
        for (TagLink link : tagLinks) {
            // Internal tags are neither posted to BGG nor removed by this pass.
            if (link.getTag().getIsInternal()) {
                continue;
            }
            // A link without a pin id is a candidate to post to BGG. A name containing "<",
            // holding emoji or exactly "0" is only logged and not posted.
            if (link.getBggPinId() == null || link.getBggPinId() == 0) {
                if (link.getTag().getName().contains("<")) {
                    TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " for game " + game.getName() + " has invalid characters for sync to BGG.");
                } else if (!link.getTag().getName().equals(AppUtils.removeEmojisFromString(link.getTag().getName()))) {
                    TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " for game " + game.getName() + " has emoji, will not sync to BGG.");
                } else if (link.getTag().getName().equals("0")) {
                    TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " for game " + game.getName() + " in incompatible with BGG, will not sync to BGG.");
                } else {
                    TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " for game " + game.getName() + " should be added to BGG");
                    Log.d(getClass().getName(), "Will add tag " + link.getTag().getName() + " for " + game.getName() + " on BGG");
                    remoteTagLinksToAdd.add(link);
                }
            } else if (!remotePinIdsForGame.contains(link.getBggPinId())) {
                if (dryRun) {
                    TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " with pinId " + link.getBggPinId() + " not found in BGG's pins for game " + game.getName());
                }
                Log.d(getClass().getName(), "Will remove tag " + link.getTag().getName() + " from " + game.getName());
                tagLinksToRemove.add(link);
            }
        }
        // Local removals are applied, and saved once, only in a real run; the counts are the same
        // in both modes.
        if (!dryRun) {
            for (TagLink link : tagLinksToRemove) {
                TagSyncLogHelper.createEntry(mActivity, "App tag " + link.getTag().getName() + " with pinId " + link.getBggPinId() + " removed, not found in BGG's pins for game " + game.getName());
                Log.d(getClass().getName(), "Removing tag " + link.getTag().getName() + " from " + game.getName());
                game.removeTag(link.getTag());
            }
            if (tagLinksToRemove.size() > 0) {
                game.saveToDatabase(activity);
            }
        }
        localTagsToDelete += tagLinksToRemove.size();
        int remoteTagsToAdd = remoteTagLinksToAdd.size();
        int remoteTagsToDelete = remoteTagsToRemove.size();

        // The dry run stops here, without any network call.
        if (dryRun){
            handler.completion(true, localTagsToAdd, localTagsToDelete, remoteTagsToAdd, remoteTagsToDelete);
            return;
        }

        // Deletes are started without waiting for them. Their outcome is only logged and changes
        // neither the counts nor the success reported below.
        for (BGGScrapedTag tagToDelete : remoteTagsToRemove) {
            TagSyncLogHelper.createEntry(mActivity, "Removing BGG tag " + tagToDelete.getTag() + " with pinId " + tagToDelete.getPinId() + " for game " + game.getName());
            deletePinFromBgg(context, tagToDelete, false, new SyncTagDeleteHandler() {
                @Override
                public void completion(boolean success) {

                    if (!success) {
                        TagSyncLogHelper.createEntry(mActivity, "Could not remove BGG tag " + tagToDelete.getTag() + " with pinId " + tagToDelete.getPinId() + " for game " + game.getName());
                        Log.d(BGGTagSyncer.this.getClass().getName(), "Deleting pin from BGG not succeeded, will try again.");
                    }
                }
            });
        }
        if (remoteTagLinksToAdd.size() > 0) {
            TagSyncLogHelper.createEntry(mActivity, "Posting " + remoteTagLinksToAdd.size() + " App tags to BGG for game " + game.getName());
        }
        final int finalLocalTagsToAdd = localTagsToAdd;
        final int finalLocalTagsToDelete = localTagsToDelete;
        // Called even with an empty list, which completes at once; its completion is what reports
        // this game's result.
        postTagLinksToBggForGame(activity, remoteTagLinksToAdd, game, highestPinId, false, new SyncTagAddHandler() {
            @Override
            public void completion(boolean success, long highestPinId) {
                // The pin id from the post is saved as MaxPinId whether or not the post succeeded.
                // On failure it is the value the post started with.
                game.setMetaData(AppUtils.setValueForKeyInMetaData("MaxPinId", highestPinId, game.getMetaData()));
                game.saveToDatabase(activity);
                int remoteTagsAdded = remoteTagsToAdd;
                if (success) {
                    if (remoteTagLinksToAdd.size() > 0) {
                        TagSyncLogHelper.createEntry(mActivity, "Posted " + remoteTagLinksToAdd.size() + " App tags with highest pinId " + highestPinId + " to BGG for game " + game.getName());
                    }
                } else {
                    TagSyncLogHelper.createEntry(mActivity, "Error posting " + remoteTagLinksToAdd.size() + " App tags to BGG, highest pinId " + highestPinId + " for game " + game.getName());
                    // A failed post reports no remote additions, and success false then stops
                    // syncTagsForGames.
                    remoteTagsAdded = 0;
                }
                handler.completion(success, finalLocalTagsToAdd, finalLocalTagsToDelete, remoteTagsAdded, remoteTagsToDelete);
            }
        });
    }




}
