/*
 * Fetches every published version of one board game from a paged remote JSON API on a background
 * thread and hands the result to a callback. The read asks for pages of DEFAULT_RESULT_COUNT
 * items, one at a time, and maps each item to a BGGBoardGameVersion. If the primary URL answers
 * 404, the reader switches to a second URL template and keeps using it. A parse failure ends the
 * read and reports the versions gathered so far as an error, while an HTTP failure reports a null
 * list. Results arrive through ReadCallbackHandler, with isError telling the two outcomes apart.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BGGVersionsReader {

    /**
     * Page size. A page holding exactly this many items is taken to mean more pages may follow.
     */
    private static int DEFAULT_RESULT_COUNT = 50;
    /**
     * Format arguments are the game object id (%1$s), page size (%2$d) and 1-based page number
     * (%3$d). Locale.US keeps the digits ASCII.
     */
    private static String BGG_JSON_VERSIONS_URL = "https://api.geekdo.com/api/geekitem/linkeditems?ajax=1&linkdata_index=boardgameversion&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&subtype=boardgameversion";
    private static String BGG_JSON_VERSIONS_URL_2 = "https://api.geekdo.com/api/geekitem/linkeditem?ajax=1&linkdata_index=boardgameversion&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&subtype=boardgameversion";

    /**
     * Written on the background thread and read in onCancelled to explain why the read stopped.
     */
    private String errorMessage;

    /**
     * Instance state, not per call: once set by a 404, every later page and every later read
     * through this same reader goes to the fallback template.
     */
    private boolean useFallbackUrl;

    /**
     * Returns at once. The callback fires later on the UI thread, either from onPostExecute or
     * from onCancelled.
     */
    public void readVersionsForBoardGame(final Context context, final Integer boardGameObjectId, final ReadCallbackHandler callbackHandler) {

        AsyncTask<Integer, Float, List<BGGBoardGameVersion>> readTask = new AsyncTask<Integer, Float, List<BGGBoardGameVersion>>() {

            @Override
            protected List<BGGBoardGameVersion> doInBackground(Integer... params) {
                List<BGGBoardGameVersion> versions = new ArrayList<>();
                boolean requestMoreVersions = true;
                // Starts at 0 and is incremented before each request, so the first page asked for
                // is 1.
                int page = 0;
                while (requestMoreVersions) {
                    page++;
                    StringBuilder stringReponse = new StringBuilder();
                    if (useFallbackUrl) {
                        Log.d(getClass().getName(), "Using fallback url for GetVersions");
                    }
                    String requestUrl = String.format(Locale.US, useFallbackUrl ? BGG_JSON_VERSIONS_URL_2 : BGG_JSON_VERSIONS_URL, params[0], DEFAULT_RESULT_COUNT, page);
                    // The status code comes back as the return value, and the body is appended to
                    // stringReponse.
                    int response = AppUtils.loadJsonUrl(requestUrl, null, stringReponse, false);
                    // Only the first 404 triggers a retry of the same page on the fallback URL. A
                    // 404 on the fallback itself falls through to the error branch below.
                    if (response == 404 && !useFallbackUrl) {
                        Log.d(getClass().getName(), "url not found, switching to fallback");
                        useFallbackUrl = true;
                        // A fresh builder makes sure no body from the failed request is mixed into
                        // the retry's body.
                        stringReponse = new StringBuilder();
                        response = AppUtils.loadJsonUrl(String.format(Locale.US, useFallbackUrl ? BGG_JSON_VERSIONS_URL_2 : BGG_JSON_VERSIONS_URL, params[0], DEFAULT_RESULT_COUNT, page), null, stringReponse, false);
                    }
                    // A 200 with an empty body is treated the same as an HTTP error.
                    if (response == 200 && stringReponse.length() != 0) {
                        try {
                            JSONArray versionsJsonArr = new JSONObject(stringReponse.toString()).getJSONArray("items");
                            // Decided before the items are parsed. With 120 versions, pages hold
                            // 50, 50 and 20, so the loop stops after page 3. With exactly 100, a
                            // third request returns 0 items and stops it.
                            requestMoreVersions = versionsJsonArr.length() == DEFAULT_RESULT_COUNT;
                            for (int i = 0; i < versionsJsonArr.length(); i++) {
                                JSONObject versionJson = versionsJsonArr.getJSONObject(i);
                                BGGBoardGameVersion boardGameVersion = new BGGBoardGameVersion();
                                // The version is added before its fields are filled, so if a parse
                                // exception hits this item, the list that is passed on still holds
                                // it half-populated.
                                versions.add(boardGameVersion);
                                boardGameVersion.setObjectId(versionJson.getString("objectid"));
                                String yearStr = versionJson.getString("yearpublished");
                                // A non-numeric year makes parseInt throw, which lands in the
                                // catch below and ends the whole read.
                                boardGameVersion.setYearPublished(yearStr == null ? null : Integer.parseInt(yearStr));
                                boardGameVersion.setLinkedName(versionJson.getString("linkedname"));
                                // Falls back to a localized placeholder when the linked name is
                                // empty.
                                if (AppUtils.isEmpty(boardGameVersion.getLinkedName())) {
                                    boardGameVersion.setLinkedName(context.getString(R.string.name_pending));
                                }
                                boardGameVersion.setName(versionJson.getString("name"));
                                // The optional fields use opt getters: missing strings become ""
                                // and missing dimensions become 0.
                                boardGameVersion.setVersionName(versionJson.optString("versionname"));
                                boardGameVersion.setReleaseDate(versionJson.optString("releasedate"));
                                boardGameVersion.setProductCode(versionJson.optString("productcode"));
                                boardGameVersion.setLengthInch(versionJson.optInt("length"));
                                boardGameVersion.setWidthInch(versionJson.optInt("width"));
                                boardGameVersion.setDepthInch(versionJson.optInt("depth"));
                                JSONObject imagesJson = versionJson.has("images") ? versionJson.getJSONObject("images") : null;
                                if (imagesJson != null) {
                                    // When images is present, "thumb" is required, since getString
                                    // throws if it is missing. A previewthumb, if there is one,
                                    // then overwrites it.
                                    boardGameVersion.setThumbUrl(imagesJson.getString("thumb"));
                                    if (imagesJson.has("previewthumb")) {
                                        boardGameVersion.setThumbUrl(imagesJson.getString("previewthumb"));
                                    }
                                }
                                JSONObject linksJson = versionJson.has("links") ? versionJson.getJSONObject("links") : null;
                                if (linksJson != null) {
                                    // Artists, publishers and languages are each joined with ", ",
                                    // skipping entries that have no name. For example
                                    // [{name:A},{id:1},{name:B}] gives "A, B".
                                    JSONArray entityJson = linksJson.has("boardgameartist") ? linksJson.getJSONArray("boardgameartist") : null;
                                    if (entityJson != null) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int ei = 0; ei < entityJson.length(); ei++) {
                                            JSONObject entity = entityJson.getJSONObject(ei);
                                            if (entity.has("name")) {
                                                if (stringBuilder.length() > 0) {
                                                    stringBuilder.append(", ");
                                                }
                                                stringBuilder.append(entity.getString("name"));
                                            }
                                        }
                                        boardGameVersion.setArtists(stringBuilder.toString());
                                    }
                                    entityJson = linksJson.has("boardgamepublisher") ? linksJson.getJSONArray("boardgamepublisher") : null;
                                    if (entityJson != null) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int ei = 0; ei < entityJson.length(); ei++) {
                                            JSONObject entity = entityJson.getJSONObject(ei);
                                            if (entity.has("name")) {
                                                if (stringBuilder.length() > 0) {
                                                    stringBuilder.append(", ");
                                                }
                                                stringBuilder.append(entity.getString("name"));
                                            }
                                        }
                                        boardGameVersion.setPublishers(stringBuilder.toString());
                                    }
                                    entityJson = linksJson.has("languages") ? linksJson.getJSONArray("languages") : null;
                                    if (entityJson != null) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int ei = 0; ei < entityJson.length(); ei++) {
                                            JSONObject entity = entityJson.getJSONObject(ei);
                                            if (entity.has("name")) {
                                                if (stringBuilder.length() > 0) {
                                                    stringBuilder.append(", ");
                                                }
                                                stringBuilder.append(entity.getString("name"));
                                            }
                                        }
                                        boardGameVersion.setLanguages(stringBuilder.toString());
                                    }
                                }
                            }
                        } catch (Exception jsonException) {
                            // cancel(true) routes the result to onCancelled. The versions parsed
                            // so far, including those from earlier pages, are returned and reach
                            // the callback as an error result.
                            errorMessage = jsonException.getMessage();
                            cancel(true);
                            return versions;
                        }
                    } else {
                        // A non-200 status or an empty body reports a null list. errorMessage is
                        // set to the status of this request.
                        errorMessage = context.getString(R.string.bgg_import_http_status_message) + response;
                        cancel(true);
                        return null;
                    }
                }

                return versions;
            }

            // AsyncTask passes doInBackground's return value here: a partial list after a parse
            // error, or null after an HTTP error.
            @Override
            protected void onCancelled(List<BGGBoardGameVersion> object) {
                callbackHandler.readResult(object, true, errorMessage);
            }

            @Override
            protected void onPostExecute(List<BGGBoardGameVersion> object) {
                // Only reached when every page parsed. The list may be empty if the first page
                // held no items.
                callbackHandler.readResult(object, false, null);
            }
        };
        // The thread pool executor lets this read run alongside other AsyncTasks instead of
        // queuing behind them. The id arrives as params[0].
        readTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, boardGameObjectId);
    }

    /**
     * Implemented by callers to receive the outcome. When isError is true, boardGames may be null
     * or partial and errorMessage explains why.
     */
    public interface ReadCallbackHandler {
        void readResult(List<BGGBoardGameVersion> boardGames, boolean isError, String errorMessage);
    }


}
