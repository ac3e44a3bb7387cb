/*
 * Reads the expansions and then the integrations linked to a board game from a paged JSON web API,
 * collecting both into one list. readExpansionsForBoardGame chains two AsyncTask runs, and the
 * second starts only from the first one's callback. Each run requests pages of up to 50 items
 * until a page comes back short. It builds a BGGExpansion from each item. A 404 switches this
 * reader to the alternate URLs for all later requests. Results are appended to a shared list as
 * they are parsed, so a failed run still hands on what it already read.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BGGExpansionsReader {
    /**
     * Format arguments: %1$s is the game id, %2$d the page size and %3$d the 1-based page number.
     * The _2 variants differ only in the path and are used after a 404.
     */
    private static String BGG_JSON_EXPANSIONS_URL = "https://api.geekdo.com/api/geekitem/linkeditems?ajax=1&linkdata_index=boardgameexpansion&nosession=1&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&sort=name&subtype=boardgameexpansion";
    private static String BGG_JSON_EXPANSIONS_URL_2 = "https://api.geekdo.com/api/geekitem/linkeditem?ajax=1&linkdata_index=boardgameexpansion&nosession=1&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&sort=name&subtype=boardgameexpansion";
    private static String BGG_JSON_INTEGRATIONS_URL = "https://api.geekdo.com/api/geekitem/linkeditems?ajax=1&linkdata_index=boardgameintegration&nosession=1&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&sort=name&subtype=boardgame";
    private static String BGG_JSON_INTEGRATIONS_URL_2 = "https://api.geekdo.com/api/geekitem/linkeditem?ajax=1&linkdata_index=boardgameintegration&nosession=1&objectid=%1$s&objecttype=thing&showcount=%2$d&pageid=%3$d&sort=name&subtype=boardgame";
    /**
     * Page size sent with each request, and also the test for another page: a page with exactly
     * this many items prompts the next request.
     */
    private static int DEFAULT_RESULT_COUNT = 50;
    /**
     * Set to the message of a JSON parsing exception.
     */
    private String errorMessage;
    /**
     * Per reader instance and never reset. After one 404 on a primary URL, every later request
     * from this reader, expansions and integrations alike, uses the fallback URLs.
     */
    private boolean useFallbackUrl;

    public interface ReadCallbackHandler {
        void readResult(List<BGGExpansion> list);
    }

    /**
     * Runs the expansions read (type 0) and then the integrations read (type 1) into the same
     * list. The caller gets that combined list whether or not either read failed; the lists passed
     * to the inner callbacks are ignored.
     */
    public void readExpansionsForBoardGame(final Context context, final Integer bggId, final ReadCallbackHandler callbackHandler) {
        final ArrayList results = new ArrayList();
        readExpansionsIntegrationsForBoardGame(context, bggId, 1, 0, results, new ReadCallbackHandler() {
            public void readResult(List<BGGExpansion> list) {
                BGGExpansionsReader.this.readExpansionsIntegrationsForBoardGame(context, bggId, 1, 1, results, new ReadCallbackHandler() {
                    public void readResult(List<BGGExpansion> list) {
                        callbackHandler.readResult(results);
                    }
                });
            }
        });
    }

    // type 0 reads expansions, any other type reads integrations
    private void readExpansionsIntegrationsForBoardGame(Context context, final Integer bggId, final int unusedFlag, final int type, final ArrayList<BGGExpansion> results, final ReadCallbackHandler callbackHandler) {
        // Pages are fetched one after another on the thread pool. A failed request cancels the
        // task, and the callback then gets null from onCancelled, while the pages already read
        // stay in the shared results list.
        new AsyncTask<Integer, Float, List<BGGExpansion>>() {
            @Override
            protected List<BGGExpansion> doInBackground(Integer... ids) {
                JSONObject images;
                boolean hasMorePages = true;
                // Incremented before the first request, so the first page sent is 1.
                int page = 0;
                while (hasMorePages) {
                    page++;
                    StringBuilder sb = new StringBuilder();
                    if (BGGExpansionsReader.this.useFallbackUrl) {
                        Log.d(getClass().getName(), "Using fallback url for " + (type == 0 ? "GetExpansions" : "GetIntegrations"));
                    }
                    // Picks expansions or integrations by type, and the primary or fallback URL by
                    // useFallbackUrl. sb receives the response body, and the return value is
                    // compared with HTTP status codes below.
                    int loadJsonUrl = AppUtils.loadJsonUrl(String.format(Locale.US, type == 0 ? BGGExpansionsReader.this.useFallbackUrl ? BGGExpansionsReader.BGG_JSON_EXPANSIONS_URL_2 : BGGExpansionsReader.BGG_JSON_EXPANSIONS_URL : BGGExpansionsReader.this.useFallbackUrl ? BGGExpansionsReader.BGG_JSON_INTEGRATIONS_URL_2 : BGGExpansionsReader.BGG_JSON_INTEGRATIONS_URL, new Object[]{ids[0], Integer.valueOf(BGGExpansionsReader.DEFAULT_RESULT_COUNT), Integer.valueOf(page)}), null, sb, false);
                    // The same page is retried once with the fallback URL; the flag change also
                    // makes every later page use it.
                    if (loadJsonUrl == 404 && !BGGExpansionsReader.this.useFallbackUrl) {
                        Log.d(getClass().getName(), "url not found, switching to fallback");
                        BGGExpansionsReader.this.useFallbackUrl = true;
                        sb = new StringBuilder();
                        loadJsonUrl = AppUtils.loadJsonUrl(String.format(Locale.US, type == 0 ? BGGExpansionsReader.this.useFallbackUrl ? BGGExpansionsReader.BGG_JSON_EXPANSIONS_URL_2 : BGGExpansionsReader.BGG_JSON_EXPANSIONS_URL : BGGExpansionsReader.this.useFallbackUrl ? BGGExpansionsReader.BGG_JSON_INTEGRATIONS_URL_2 : BGGExpansionsReader.BGG_JSON_INTEGRATIONS_URL, new Object[]{ids[0], Integer.valueOf(BGGExpansionsReader.DEFAULT_RESULT_COUNT), Integer.valueOf(page)}), null, sb, false);
                    }
                    // Any status other than 200, or an empty body, ends the whole run, including
                    // the paging loop.
                    if (loadJsonUrl != 200 || sb.length() == 0) {
                        cancel(true);
                        return null;
                    } else {
                        try {
                            JSONArray items = new JSONObject(sb.toString()).getJSONArray("items");
                            // a full page means there may be another page
                            hasMorePages = items.length() == BGGExpansionsReader.DEFAULT_RESULT_COUNT;
                            for (int index = 0; index < items.length(); index++) {
                                JSONObject item = items.getJSONObject(index);
                                BGGExpansion expansion = new BGGExpansion();
                                results.add(expansion);
                                // The id comes as a string in the JSON and must parse as an int;
                                // otherwise the catch below ends the run.
                                expansion.setBggId(Integer.valueOf(Integer.parseInt(item.getString("objectid"))));
                                expansion.setName(item.getString("name"));
                                if (item.has("images")) {
                                    images = item.getJSONObject("images");
                                } else {
                                    images = null;
                                }
                                if (images != null) {
                                    expansion.setThumbUrl(images.getString("thumb"));
                                    // The preview thumbnail replaces the plain thumbnail when both
                                    // exist. A missing "thumb" key throws even when "previewthumb"
                                    // is present.
                                    if (images.has("previewthumb")) {
                                        expansion.setThumbUrl(images.getString("previewthumb"));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The parsing error ends paging; the task is cancelled and returns
                            // whatever results hold so far.
                            BGGExpansionsReader.this.errorMessage = e.getMessage();
                            cancel(true);
                            return results;
                        }
                    }
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<BGGExpansion> list) {
                // Both completion paths hand their value straight to the same callback, so callers
                // get null after a failed request and a list otherwise.
                callbackHandler.readResult(list);
            }

            @Override
            protected void onCancelled(List<BGGExpansion> list) {
                callbackHandler.readResult(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{bggId});
    }
}
