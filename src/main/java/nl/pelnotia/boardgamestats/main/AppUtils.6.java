package nl.pelnotia.boardgamestats.main;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {
    private static Date lastDataUpdate = null;

    public interface ScoreSheetResult {
        void loadFinished(@NonNull String jsonResponse);
        void loadFailed();
    }

    public static BackupCheckResult loadBackupCheckData(Context context, Date cloudSubscriptionEndDate) {
        BackupCheckResult result = new BackupCheckResult();
        Date sampleDate;

        result.cloudSubscriptionEndDate = cloudSubscriptionEndDate;

        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(context);
        result.cloudSyncActive = cloudSyncer.isSyncEnabled() && cloudSyncer.isAuthorized() && cloudSyncer.hasSubscription() == 1;
        result.cloudSyncExpiring = false;
        result.cloudSyncTooLongAgo = false;
        result.lastSuccessfulCloudSync = null;

        if (result.cloudSyncActive) {
            // A stored 0 is the preference default and means no sync was ever recorded, so it maps
            // to null.
            sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "CloudLastSuccessfulSync", 0));;
            result.lastSuccessfulCloudSync = sampleDate.getTime() == 0 ? null : sampleDate;
            // A missing sync date counts as too long ago, as does one older than 24 hours.
            if (result.lastSuccessfulCloudSync == null || (new Date().getTime() - result.lastSuccessfulCloudSync.getTime()) > (1000 * 60 * 60 * 24 * 1)) {
                result.cloudSyncTooLongAgo = true;
            }
            // The subscription counts as expiring when it ends within 8 days, including when it
            // has already ended.
            if (cloudSubscriptionEndDate != null && (cloudSubscriptionEndDate.getTime() - new Date().getTime()) < (1000 * 60 * 60 * 24 * 8)) {
                result.cloudSyncExpiring = true;
            }
        }

        sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "LastSuccessfulExport", 0));
        result.lastExport = sampleDate.getTime() == 0 ? null : sampleDate;
        if (result.lastExport == null) {
            result.neverExported = true;
        } else if ((new Date().getTime() - result.lastExport.getTime()) < (1000L * 60 * 60 * 24 * 30)) {
            result.exportedLessThanMonthAgo = true;
            if ((new Date().getTime() - result.lastExport.getTime()) < (1000 * 60 * 60 * 24 * 7)) {
                result.exportedLessThanWeekAgo = true;
            }
        }

        result.autoPostToBgg = AppUtils.getSharedPreferenceBool(context, "BggAutoPostPlays", false);
        result.anonymizeEnabled = AppUtils.getSharedPreferenceBool(context, "BggAnonymizePlayerNames", false) || AppUtils.getSharedPreferenceBool(context, "BggAnonymizeLocationNames", false);

        sampleDate = new Date(AppUtils.getSharedPreferenceLong(context, "LastCollectionCheckChangesOnBggDate", 0));
        result.lastCollectionSyncDate = sampleDate.getTime() != 0 ? sampleDate : null;
        if (AppUtils.getBggAuthorizer().getLoggedInUser() != null) {
          result.bggAuthorized = true;
          result.collectionSyncActive = AppUtils.getBggCollectionSyncer().isSyncEnabled();
          // This only applies when a BGG user is logged in. It flags a collection sync that is
          // enabled but has never run or ran more than 3 days ago.
          if (result.collectionSyncActive && (result.lastCollectionSyncDate == null || new Date().getTime() - result.lastCollectionSyncDate.getTime() > (1000L * 60 * 60 * 24 * 3))) {
            result.collectionSyncTooLongAgo = true;
          }
        }

        result.unpostedPlayCount= AppUtils.getDataLoader(context).getCountOfPlaysWithoutABggId();

        // The branches below are ordered by priority and the first match wins. A fully healthy
        // cloud sync comes first, then an export under a week old, then a cloud sync with
        // problems, then an export under a month old, then BGG auto-posting with fewer than 20
        // unposted plays.
        result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_BAD;
        result.statusString = "";
        if (result.cloudSyncActive && !result.cloudSyncExpiring && !result.cloudSyncTooLongAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_GOOD;
            result.statusString = context.getString(R.string.status_cloud_sync_backup_is_active);
        } else if (!result.neverExported && result.exportedLessThanWeekAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_GOOD;
            result.statusString = context.getString(R.string.status_recently_created_manual_export);
        } else if (result.cloudSyncActive) {
            // One of the two flags must be set here, since otherwise the first branch would have
            // matched. statusString therefore always gets a message.
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            if (result.cloudSyncTooLongAgo) {
                result.statusString = context.getString(R.string.status_cloud_sync_is_active_but_last_sync_some_time_ago);
            } else if (result.cloudSyncExpiring) {
                result.statusString = context.getString(R.string.status_cloud_sync_is_active_but_expiring_soon);
            }
        } else if (!result.neverExported && result.exportedLessThanMonthAgo) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            result.statusString = context.getString(R.string.status_manual_export_created_a_while_ago);
        } else if (result.bggAuthorized && result.collectionSyncActive && result.autoPostToBgg && !result.anonymizeEnabled && result.unpostedPlayCount < 20) {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_WARNING;
            result.statusString = context.getString(R.string.status_data_posted_to_bgg_but_not_all);
        } else {
            result.backupStatus = BackupCheckResult.BackupStatus.BACKUP_STATUS_BAD;
            result.statusString = context.getString(R.string.status_no_recent_backup_risk_of_data_loss);
        }

        return result;
    }

    private static DataLoader dataLoader = null;

    public static void loadScoreSheet(Context context, int bggId, @NonNull ScoreSheetResult callback, boolean saveInCache) {
        String enabledFeatures = AppUtils.getSharedPreferenceString(context, "enabledFeatureViaCloudSync", "");
        boolean allowDevelop = enabledFeatures != null && enabledFeatures.contains("score_sheet_dev");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        JSONObject postData = new JSONObject();
        try {
            postData.put("bggId", bggId);
            postData.put("allowDevelop", allowDevelop);
        } catch (JSONException ex) {
            // Should never happen
            callback.loadFailed();
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder result = new StringBuilder();
                String cacheKey = "scoreSheetData" + bggId;

                int httpResult = AppUtils.postJsonDataToUrl("https://api.scoresheets.example/API/scoresheet.php?cmd=getScoreSheet", postData.toString(), null, result, null, false);
                // Fall back to a previously stored sheet when the request fails
                String finalResultJson = httpResult == 200 ? result.toString() : AppUtils.getSharedPreferenceString(context, cacheKey, null);

                // Callbacks always run on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResultJson != null) {
                            callback.loadFinished(finalResultJson);
                        } else {
                            callback.loadFailed();
                        }
                    }
                });
            }
        });
    }

    private enum JsonHttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    public static int postJsonDataToUrl(@NonNull String url, @NonNull String postData, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, @Nullable List<String> addHeaders, boolean returnError) {
        return getOrPostJsonUrl(url, postData, excludeTokenForHash, result, JsonHttpMethod.POST, addHeaders, returnError);
    }
    public static int loadJsonUrl(@NonNull String url, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, boolean returnError) {
        // GET sends no body and no extra headers.
        return AppUtils.getOrPostJsonUrl(url, null, excludeTokenForHash, result, JsonHttpMethod.GET, null, returnError);
    }
    public static int putJsonDataToUrl(@NonNull String url, @NonNull String putData, @Nullable String excludeTokenForHash, @NonNull StringBuilder result, boolean returnError) {
        return getOrPostJsonUrl(url, putData, excludeTokenForHash, result, JsonHttpMethod.PUT, null, returnError);
    }

    public interface PostScoreSheetSuggestionCallback {
        void result(boolean success, @NonNull String message, @Nullable Integer bggId);
    }

    public static void postScoreSheetSuggestion(Context context, int bggId, @NonNull String gamename, @NonNull String templateDraft, int playerCount, int dataVersion, int pdfSize, Bitmap pdfThumbNail, @NonNull String bugReport, @Nullable String scoresheetId, @Nullable String savedOnCloudDate, @NonNull PostScoreSheetSuggestionCallback callback) {
        AsyncTask.execute(() -> {
            boolean success = true;
            StringBuilder responseMessage = new StringBuilder("");
            // If building the request throws, success stays true with an empty response. The parse
            // below then fails and reports the generic error.
            int responseCode = 404;

            try {
                JSONObject postData = new JSONObject();
                postData.put("bggId", bggId);
                postData.put("type", "scoreSheetSuggestion");
                postData.put("gamename", gamename);
                postData.put("templateDraft", templateDraft);
                postData.put("playerCount", playerCount);
                postData.put("dataVersion", dataVersion);
                postData.put("pdfSize", pdfSize);
                if (pdfThumbNail != null) {
                    ByteArrayOutputStream thumbNailStream = new ByteArrayOutputStream();
                    // The thumbnail is sent as JPEG at quality 70, Base64-encoded inside the JSON
                    // body.
                    pdfThumbNail.compress(Bitmap.CompressFormat.JPEG, 70, thumbNailStream);
                    postData.put("pdfThumbNail", Base64.encodeToString(thumbNailStream.toByteArray(), Base64.DEFAULT));
                }
                postData.put("report", bugReport);
                if (scoresheetId != null) {
                    postData.put("scoresheetId", scoresheetId);
                }
                if (savedOnCloudDate != null) {
                    postData.put("savedOnCloudDate", savedOnCloudDate);
                }

                responseCode = postJsonDataToUrl("https://api.scoresheets.example/API/feedback.php?action=post", postData.toString(), null, responseMessage, null, true);
                // Any status below 300 counts as success. The body must then be JSON with a
                // "message", and an "id" is optional.
                success = responseCode < 300;
            } catch (JSONException ignored) {}

            // The lambda needs effectively final copies, because these variables are reassigned
            // above.
            boolean finalSuccess = success;
            StringBuilder finalResponseMessage = responseMessage;
            int finalResponseCode = responseCode;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject(finalResponseMessage.toString());
                        if (jsonObject.get("message") != null) {
                            Integer id = jsonObject.has("id") ? Integer.valueOf(jsonObject.getInt("id")) : null;
                            callback.result(true, jsonObject.optString("message"), id);
                        } else {
                            callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                        }
                    } catch (JSONException e) {
                        callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                    }
                } else {
                    // 401 and 429 get their own messages, and every other failure gets the generic
                    // one.
                    if (finalResponseCode == 401) {
                        callback.result(false, context.getString(R.string.problem_with_authentication), null);
                    } else if (finalResponseCode == 429) {
                        callback.result(false, context.getString(R.string.too_many_requests), null);
                    } else {
                        callback.result(false, context.getString(R.string.toast_something_went_wrong_saving_data), null);
                    }
                }
            });
        });
    }

    /**
     * A null date returns 0. The result truncates toward zero, so 90 seconds gives 1, and future
     * dates give negative values.
     */
    public static int minutesSince(Date date) {
        return date == null ? 0 : (int)((new Date().getTime() - date.getTime()) / (1000 * 60));
    }

    public static Comparator<Game> naturalOrderingComparator(Collator collator, String[] ignoredWordsInTitle, boolean desc) {
        return new Comparator<Game>() {
            @Override
            public int compare(Game g1, Game g2) {
                // Games are compared by their sortable names, which skip the given ignored title
                // words.
                return naturalOrderingCompare(g1.getSortableName(ignoredWordsInTitle), g2.getSortableName(ignoredWordsInTitle), collator, desc);
            }
        };
    }

    public static int naturalOrderingCompare(String str1, String str2, Collator collator, boolean desc) {
        // Compares word by word, treating the numeric parts of words as numbers
        String[] words1 = str1.split(" ");
        String[] words2 = str2.split(" ");
        for(int i = 0; i < Math.min(words1.length, words2.length); i++) {
            String st1 = words1[i];
            String st2 = words2[i];
            String nst1 = st1.replaceAll("\\D", "");
            String nst2 = st2.replaceAll("\\D", "");
            if (nst1.isEmpty() || nst2.isEmpty()) {
                int res = desc ? collator.compare(st2, st1) : collator.compare(st1, st2);
                if (res == 0) {
                    continue;
                }
                return res;
            } else {
                boolean st1in = nst1.length() == st1.length();
                boolean st2in = nst2.length() == st2.length();
                if (st1in && st2in) {
                    int nr1 = Integer.parseInt(nst1);
                    int nr2 = Integer.parseInt(nst2);
                    int res = desc ? Integer.compare(nr2, nr1) : Integer.compare(nr1, nr2);
                    if (res == 0) {
                        continue;
                    }
                    return res;
                } else {
                    // A word mixing digits and text is split into its joined digits and its joined
                    // non-digits. For example "Age10" gives 10 and "Age", and "2nd" gives 2 and
                    // "nd".
                    int nr1 = 0;
                    try {
                        nr1 = Integer.parseInt(nst1);
                    } catch (Exception e) {} // Ignored

                    int nr2 = 0;
                    try {
                        nr2 = Integer.parseInt(nst2);
                    } catch (Exception e) {} // Ignored
                    int txtpos1 = 0;
                    int txtpos2 = 0;
                    String txt1 = st1.replaceAll("\\d", "");
                    String txt2 = st2.replaceAll("\\d", "");
                    // This is 1 exactly when the word starts with a non-digit.
                    if (txt1.length() > 0 && st1.startsWith(txt1.substring(0,1))) {
                        txtpos1 = 1;
                    }
                    if (txt2.length() > 0 && st2.startsWith(txt2.substring(0,1))) {
                        txtpos2 = 1;
                    }
                    // When one word starts with text and the other with a digit, the whole words
                    // go to the collator.
                    if (txtpos1 != txtpos2) {
                        int res = desc ? collator.compare(st2, st1) : collator.compare(st1, st2);
                        if (res == 0) {
                            continue;
                        }
                        return res;
                    } else {
                        // Words that start with text compare their text first, then their number,
                        // so "Age2" sorts before "Age10". Words that start with digits compare
                        // their number first, then their text, so "2nd" sorts before "10th".
                        int res = 0;
                        if (txtpos1 != 0) {
                            res = desc ? collator.compare(txt2, txt1) : collator.compare(txt1, txt2);
                        }
                        if (res == 0) {
                            res = desc ? Integer.compare(nr2, nr1) : Integer.compare(nr1, nr2);
                        }
                        if (res == 0) {
                            if (txtpos1 == 0) {
                                res = desc ? collator.compare(txt2, txt1) : collator.compare(txt1, txt2);
                            }
                            if (res == 0) {
                                continue;
                            }
                            return res;
                        } else {
                            return res;
                        }
                    }
                }
            }
        }

        // When all shared words tie, the title with fewer words comes first. The full strings are
        // then compared as a final tie-break. With desc the operands are swapped everywhere.
        int res = desc ? Integer.compare(words2.length, words1.length) : Integer.compare(words1.length, words2.length);
        if (res == 0) {
            res = desc ? collator.compare(str2, str1) : collator.compare(str1, str2);
        }
        return res;
    }

    public static String playerListHtml(@NonNull Context ctx, @NonNull ArrayList<Play.PlayerScore> playerScores, boolean sortByScoreWinOrPosition, boolean secondarySort, boolean highlightWinners, boolean showPlayerIcons, boolean showAnonymous, float maxWidth, String prefix, boolean emptyIsGame, boolean gameLost) {
        ArrayList<Play.PlayerScore> sortedPlayerScores = AppUtils.sortedPlayerScores(playerScores, sortByScoreWinOrPosition, secondarySort);
        return AppUtils.playerListHtml(ctx, sortedPlayerScores, highlightWinners, showPlayerIcons, showAnonymous, maxWidth, prefix, emptyIsGame, gameLost);
    }

    @NonNull
    public static String playerListHtml(@NonNull Context ctx, @NonNull ArrayList<Play.PlayerScore> sortedPlayerScores, boolean highlightWinners, boolean showPlayerIcons, boolean showAnonymous, float maxWidth, String prefix, boolean emptyIsGame, boolean gameLost) {
        int size = sortedPlayerScores.size();
        int anonymousCount = 0;
        StringBuilder result = new StringBuilder(prefix != null ? prefix : "");
        if (sortedPlayerScores.size() == 0) {
            // An empty list reads as "the game" unless the game was lost, in which case it reads
            // as nobody won or lost. If emptyIsGame is false it reads as nobody.
            if (emptyIsGame && !gameLost) {
                result.append("<em>" + ctx.getString(R.string.the_game) + "</em>");
            } else if (gameLost) {
                result.append("<em>" + ctx.getString(R.string.nobody_won_slash_lost) + "</em>");
            } else {
                result.append(ctx.getString(R.string.nobody));
            }
        } else {
            TextPaint paint = new TextPaint();
            float scale = ctx.getResources().getDisplayMetrics().density;
            StringBuilder emptyHtmlResult = new StringBuilder(result);
            for (int i = 0; i < size; ++i) {
                StringBuilder itemHtmlResult = new StringBuilder();
                Play.PlayerScore ps = sortedPlayerScores.get(i);
                Player player = ps.getPlayer();
                if (player != null) {
                    Object isNpcMeta = ps.getMeta("isNpc");
                    int isNpc = isNpcMeta instanceof Integer && ((Integer) isNpcMeta).intValue() == 1 ? 1 : 0;
                    Play play = ps.getPlay();
                    if (!player.getAnonymous() || showAnonymous)
                    {
                        // Winners of a play whose stats are ignored are shown in italics instead
                        // of bold green.
                        if (ps.getWin() && highlightWinners) {
                            if (play != null && play.getIgnoreStats()) {
                                itemHtmlResult.append("<em>"); // Italic
                            } else {
                                itemHtmlResult.append("<b><font color=\"#1f8447\">"); // Green color
                            }
                        }
                        // NPC players get a marker appended, unless their name already ends with
                        // the other marker.
                        itemHtmlResult.append((player.getAnonymous() ? ctx.getString(R.string.anonymous) : player.getName()) + (isNpc != 0 && !player.getName().endsWith(" \uD83E\uDD16") ? " \uD83D\uDCD6" : ""));

                        if (ps.getWin() && highlightWinners) {
                            if (play != null && play.getIgnoreStats()) {
                                itemHtmlResult.append("</em>");
                            } else {
                                itemHtmlResult.append("</font></b>");
                            }
                        }

                        // The measured copy holds no icon tags. Each icon instead adds a fixed 15
                        // to the measured width.
                        StringBuilder itemHtmlMeasuredResult = new StringBuilder(itemHtmlResult);
                        int anchorResult = 0;
                        if (showPlayerIcons && ps.getNewPlayer()) {
                            itemHtmlResult.append("<img src=\"icon_star\">");
                            anchorResult += 15;
                        }
                        if (showPlayerIcons && ps.getStartPlayer()) {
                            itemHtmlResult.append("<img src=\"icon_flag\">");
                            anchorResult += 15;
                        }
                        // A comma follows when more players come after this one or anonymous
                        // players have already been counted. The count is appended at the end.
                        if (i < size - 1 || anonymousCount > 0) {
                            itemHtmlResult.append(", ");
                            itemHtmlMeasuredResult.append(", ");
                        }
                        if (maxWidth > 0) {
                            int totalOthers = size - i - 1 + anonymousCount;
                            String othersString = totalOthers > 0 ? (totalOthers + " " + ctx.getString(totalOthers == 1 ? R.string.other : R.string.others)) : "";
                            // The text so far, this item and the "N others" tail that would follow
                            // are measured together. This checks that the line still fits with the
                            // tail attached.
                            Spanned measuredHtml = Html.fromHtml(emptyHtmlResult.toString() + itemHtmlMeasuredResult.toString() + othersString);
                            StaticLayout layout = new StaticLayout(measuredHtml, paint, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            float width = layout.getLineWidth(0) + anchorResult;
                            // The width is scaled by display density before the comparison with
                            // maxWidth. If it overflows, this player and all later ones, plus the
                            // anonymous ones counted so far, collapse into "N other(s)".
                            if (width * scale > maxWidth) {
                                int totalRemaining = size - i + anonymousCount;
                                return result.append(totalRemaining + " " + ctx.getString(totalRemaining == 1 ? R.string.other : R.string.others)).toString();
                            }
                        }
                        result.append(itemHtmlResult.toString());
                        emptyHtmlResult.append(itemHtmlMeasuredResult.toString());
                    } else {
                        // Hidden anonymous players are only counted here. They appear as a count
                        // after the names.
                        ++anonymousCount;
                    }
                }
            }
        }
        if (anonymousCount > 0) {
            result.append(anonymousCount);
            result.append(" ");
            result.append(anonymousCount == 1 ? ctx.getString(R.string.other) : ctx.getString(R.string.others));
        }

        return result.toString();
    }

    /**
     * This maps language codes to English language names.
     */
    public static Map<String, String> languageMapEn() {
        HashMap<String, String> languageMap = new HashMap<>();

        languageMap.put("en", "English");
        languageMap.put("nl", "Dutch");
        languageMap.put("fr", "French");
        languageMap.put("de", "German");
        languageMap.put("pt", "Portuguese");
        languageMap.put("es", "Spanish");
        languageMap.put("fi", "Finnish");
        languageMap.put("it", "Italian");
        languageMap.put("uk", "Ukrainian");
        languageMap.put("sv", "Swedish");
        languageMap.put("bg", "Bulgarian");
        languageMap.put("zh", "Chinese");
        languageMap.put("el", "Greek");
        languageMap.put("pl", "Polish");
        languageMap.put("ko", "Korean");
        languageMap.put("ru", "Russian");
        languageMap.put("tr", "Turkish");
        languageMap.put("ca", "Catalan");
        languageMap.put("cs", "Czech");
        languageMap.put("da", "Danish");
        languageMap.put("et", "Estonian");
        languageMap.put("hu", "Hungarian");
        languageMap.put("ja", "Japanese");
        languageMap.put("lv", "Latvian");
        languageMap.put("lt", "Lithuanian");
        languageMap.put("ro", "Romanian");
        languageMap.put("sr", "Serbian");
        languageMap.put("sk", "Slovak");
        languageMap.put("th", "Thai");

        return languageMap;
    }

    public static void notifyDataUpdated() {
        // Caches are cleared only if the loader has already been created.
        AppUtils.lastDataUpdate = new Date();
        if (AppUtils.dataLoader != null) {
            AppUtils.dataLoader.clearCaches();
        }
    }

    @Nullable
    public static DataClass loadObjectOfClass(Context ctx, String classString, String pk) {
        DataClass dataObject = null;
        if (classString.equals("Player")) {
            dataObject = Player.getInstance(ctx, pk);
        } else if (classString.equals("Game")) {
            dataObject = Game.getInstance(ctx, pk);
        } else if (classString.equals("Location")) {
            dataObject = Location.getInstance(ctx, pk);
        } else if (classString.equals("Play")) {
            dataObject = Play.getInstance(ctx, pk);
        }
        return dataObject;
    }

    @NonNull
    public static HashMap<String, Object> metaValuesForMetaData(String metaData) {
        // The result is never null. Null, empty or unparsable meta data yields a new empty map.
        if (metaData != null && !metaData.isEmpty()) {
            try {
                return (HashMap<String, Object>) AppUtils.convertFromJsonObject(new JSONObject(metaData));
            } catch (Exception ex) {
                // Unreadable meta data yields an empty map
            }
        }
        return new HashMap<>();
    }

    public static void makeMenuIconsWhite(Context ctx, Menu menu) {
        for (int i = 0; i < menu.size(); ++i) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() keeps the white filter off other users of the same drawable state.
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(ctx, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private static List<String> obfuscateKeys() {
        return Arrays.asList(
            "langCode",
            "bggId",
            "scoreType",
            "groups",
            "templateId",
            "repetition",
            "isExtra",
            "hideSingleGroupLabel",
            "showWithExpansions",
            "hideWithExpansions",
            "hasSubTotal",
            "bestTotalWins",
            "minPlayerCount",
            "maxPlayerCount",
            "minRealPlayerCont",
            "maxRealPlayerCount",
            "defaultLanguage",
            "bestSingleRoundWins",
            "mostBestRoundsWins",
            "worstSingleRoundWins",
            "bestScore",
            "canWinWhenLost",
            "variants",
            "groupIds",
            "includedGroupId",
            "minRepeat",
            "maxRepeat",
            "headerColor",
            "footerColor",
            "headerTextColor",
            "footerTextColor",
            "radioOverall",
            "ignoredForTotal",
            "radio",
            "checkbox",
            "subtotal",
            "include",
            "value",
            "win",
            "lose",
            "textColor",
            "color",
            "total",
            "version",
            "name",
            "id",
            "type",
            "rounds",
            "false",
            "true",
            "label",
            "rows",
            "scores",
            "negative",
            "repeatable",
            "highest",
            "lowest",
            "†",
            "‡",
            "æ",
            "º",
            "œ",
            "®",
            "∑"
        );
    }

    // Replaces known keys by numbered tokens and JSON punctuation by other characters, then Base64-encodes
    public static String obfuscate(String s) {
        // Keys are replaced in list order with tokens numbered from 1, so a key that contains a
        // later one must stay ahead of it: "radioOverall" before "radio" and "includedGroupId"
        // before "include". Otherwise the shorter key would split the longer one. Replacement is
        // plain text, so matching text inside string values is tokenised too.
        if (s == null) {
            return null;
        }
        List<String> keyList = AppUtils.obfuscateKeys();
        for (int i = 1; i <= keyList.size(); i++) {
            s = s.replace(keyList.get(i-1), "π" + i + "ø");
        }
        // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks. The leading "ƒ" is
        // prefixed to every non-null result.
        return "ƒ" + Base64.encodeToString(
                s
                .replace("{", "†")
                .replace("}", "‡")
                .replace("[", "®")
                .replace("]", "∑")
                .replace(":", "æ")
                .replace(",", "º")
                .replace("\"", "œ")
                .getBytes(StandardCharsets.UTF_8)
        , 0);
    }

    public static void provideHapticFeedback(@Nullable View view, boolean mightWantLowFeedback) {
        if (view == null) return;

        // The app preference is only consulted when a main activity exists.
        if (AppUtils.getMainActivity() != null && AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "DisableHapticFeedback", false)) return;

        view.setHapticFeedbackEnabled(true);

        int feedBackLevel = HapticFeedbackConstants.CONTEXT_CLICK;
        // CONFIRM requires API 30, so older devices always use CONTEXT_CLICK.
        if (Build.VERSION.SDK_INT >= 30 && mightWantLowFeedback) {
            feedBackLevel = HapticFeedbackConstants.CONFIRM;
        }
        // This flag bypasses the system haptic setting, so DisableHapticFeedback is the only
        // opt-out.
        view.performHapticFeedback(feedBackLevel, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    public static String ordinalForNumber(Context ctx, int number) {
        String ordinal= ctx.getString(R.string.ordinal_default_suffix);
        String str = "" + number;
        // Only the last digit picks the suffix, and anything other than 1, 2 or 3 keeps the
        // default.
        switch (str.charAt(str.length() - 1)) {
            case '1':
                ordinal = ctx.getString(R.string.ordinal_1_suffix);
                break;
            case '2':
                ordinal = ctx.getString(R.string.ordinal_2_suffix);
                break;
            case '3':
                ordinal = ctx.getString(R.string.ordinal_3_suffix);
                break;
        }
        // Numbers whose tens digit is 1 use their own suffix
        if (number > 10 && str.charAt(str.length() - 2) == '1') {
            ordinal = ctx.getString(R.string.ordinal_1x_suffix);
        }
        return str + ordinal;
    }

    public static String normalizedString(@NonNull String string) {
        // NFD splits accented letters into a base letter and combining marks, which are then
        // removed. For example "Été" becomes "ete".
        return Normalizer.normalize(string, Normalizer.Form.NFD)
            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

}
