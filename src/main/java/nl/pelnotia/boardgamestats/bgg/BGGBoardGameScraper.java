/*
 * Searches BoardGameGeek by scraping its HTML search results page and turns each result row into a
 * BGGGame. A caller passes a search string and a ScrapeCallbackHandler to
 * scrapeBoardGamesWithString. The request, gzip handling and Jsoup parsing run on the AsyncTask
 * thread pool, and the list comes back through the callback when the task completes or is
 * cancelled. The busy flag allows one search at a time per instance, and the errorMessage field
 * carries failure text from the background thread to onCancelled. A login cookie read from shared
 * preferences at construction is sent with every request when it is present.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BGGBoardGameScraper {

    /**
     * The %s receives the URL-encoded query, and the search always asks for the first results
     * page.
     */
    private final String BGG_SCRAPE_GAMES_URL = "https://boardgamegeek.com/search/boardgame/page/1?q=%s";
    private Context mContext;
    /**
     * Read once in the constructor, so a cookie saved later is not picked up by this instance;
     * null or empty means the request goes out without a Cookie header.
     */
    private String loggedInCookieString;
    /**
     * Set before the task starts and cleared in both onCancelled and onPostExecute, so a second
     * search is refused until the callback of the first has run.
     */
    private boolean busy;
    /**
     * Written on the background thread when a failure cancels the task, then read by onCancelled;
     * on success the callback gets null instead of this value.
     */
    private String errorMessage;

    public BGGBoardGameScraper(Context context) {
        this.mContext = context;
        this.loggedInCookieString = AppUtils.getSharedPreferenceString(this.mContext, "BGGLoggedInCookieString", null);
    }

    /**
     * Takes the path segment after the first one in a result link: "/boardgame/13/catan" splits
     * into "", "boardgame", "13", "catan" and yields "13". Paths with fewer than three parts give
     * null.
     */
    private String getBggIdFrom(String input) {

        String result = null;

        String[] splits = input.split("/");
        if (splits.length >= 3){
            result = splits[2];
        }

        return result;
    }

    /**
     * Strips every round bracket, so "(1995)" becomes "1995"; null passes through as null.
     */
    private String removeBracketsFrom(String string) {
        if (string == null) {
            return null;
        }

        string = string.replace("(", "");
        string = string.replace(")", "");

        return string;
    }

    /**
     * Returns false without doing anything while a search from this instance is still running, and
     * true once the background task has been queued; results always arrive later through
     * callbackHandler.
     */
    public boolean scrapeBoardGamesWithString(final String search, final ScrapeCallbackHandler callbackHandler) {
        if (this.busy) {
            return false;
        }

        this.busy = true;

        // execute in new thread
        new AsyncTask<String, Float, ArrayList<BGGGame>>() {

            @Override
            protected ArrayList<BGGGame> doInBackground(String... strings) {
                ArrayList<BGGGame> result = new ArrayList<BGGGame>();

                HttpsURLConnection connection = null;
                InputStream inputStream = null;

                try {
                    String searchString = strings[0];
                    // Encoding keeps spaces and symbols in the query from breaking the URL, so
                    // "ticket to ride" becomes "ticket+to+ride".
                    String encodedSearchString = URLEncoder.encode(searchString, "UTF-8");
                    String urlString = String.format(BGG_SCRAPE_GAMES_URL, encodedSearchString);

                    connection = (HttpsURLConnection) (new URL(urlString)).openConnection();

                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.setRequestProperty("Accept-encoding", "gzip");
                    connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    if (loggedInCookieString != null && loggedInCookieString.length() > 0) {
                        connection.setRequestProperty("Cookie", loggedInCookieString);
                    }

                    // Sends the request and waits for the status line before the body stream is
                    // requested.
                    connection.getResponseCode();
                    inputStream = connection.getInputStream();
                    if (inputStream == null) {
                        errorMessage = "Invalid response from BGG search";
                        throw new IOException("No response from BGG search");
                    }

                    // unzip
                    String contentEncoding = connection.getHeaderField("Content-Encoding");
                    // The body is buffered and marked before GZIPInputStream reads the gzip
                    // header. If the header turns out not to be gzip, the assignment never
                    // completes, inputStream still refers to the buffered stream, and reset
                    // rewinds it so the plain bytes are parsed instead.
                    try {
                        if (contentEncoding != null && contentEncoding.contains("gzip")) {
                            inputStream = new BufferedInputStream(inputStream);
                            inputStream.mark(10);
                            inputStream = new GZIPInputStream(inputStream);

                        }
                    } catch (ZipException e) {
                        // ignore, no unzipping done.
                        inputStream.reset();
                    }

                    // parse
                    Document doc = Jsoup.parse(inputStream, "utf-8", "https://boardgamegeek.com");

                    // parse using jsoup
                    Element table = doc.select("table[class='collection_table']").first();
                    // A page without the results table, for example one with no matches, yields an
                    // empty list and is reported as a normal, non-cancelled result.
                    if (table == null) {
                        return result;
                    }

                    // Each result row has an id starting with row_, and every row adds one BGGGame
                    // even if none of its cells matched a known class.
                    Elements trs = table.select("tr[id^=row_]");
                    for (Element tr : trs) {
                        BGGGame game = new BGGGame();
                        Elements tds = tr.select("td");

                        for (Element td : tds) {
                            // Cells are dispatched by their class attribute; each handled branch
                            // continues to the next cell, so a cell is never matched by two
                            // branches.
                            String type = td.attr("class");
                            if (type == null) {
                                continue;
                            }

                            // parse thumbnail url
                            if (type.contains("collection_thumbnail")) {
                                Element a = td.select("a").first();
                                if (a == null) {
                                    continue;
                                }
                                Element thumbImg = a.select("img").first();

                                String href = a.attr("href");
                                game.setBggId(getBggIdFrom(href));
                                // The href is site-relative, so the host is prefixed to build an
                                // absolute game link.
                                game.setGameUrl("https://boardgamegeek.com" + a.attr("href"));

                                if (thumbImg != null) {
                                    String thumbUrl = thumbImg.attr("src");
                                    // Protocol-relative sources such as "//host/pic_mt.jpg" are
                                    // given an https scheme.
                                    if (thumbUrl != null && thumbUrl.startsWith("//")) {
                                        thumbUrl = "https:" + thumbUrl;
                                    }
                                    game.setThumbUrl(thumbUrl);

                                    // clean up the thumb url

                                    if (thumbUrl.contains("_mt.")) {
                                        // For "pic_mt.jpg", "_mt." starts at index 3, so the
                                        // result is "pic" + "_t" + ".jpg" = "pic_t.jpg"; cutting
                                        // at fromIndex + 3 keeps the dot.
                                        int fromIndex = thumbUrl.indexOf("_mt.");
                                        game.setThumbUrl(thumbUrl.substring(0, fromIndex) + "_t" + thumbUrl.substring(fromIndex + 3));
                                    }
                                }
                                continue;
                            }

                            // parse title and year
                            if (type.contains("collection_objectname")) {
                                Elements objectNameDivs = td.select("div");

                                for (Element objectNameDiv : objectNameDivs) {

                                    String id = objectNameDiv.attr("id");
                                    if (id.contains("results_objectname")) {

                                        // parse title
                                        Element link = objectNameDiv.select("a").first();
                                        game.setName(link.text());

                                        Elements objectNameSpans = objectNameDiv.select("span");
                                        // Each span overwrites the year and shifts a year already
                                        // set into aka, so starting with no year, spans "(A)" and
                                        // "(1995)" end as aka "A" and year "1995".
                                        for (Element yearElement : objectNameSpans) {
                                            if (game.getYear() != null) {
                                                game.setAka(game.getYear());
                                            }
                                            game.setYear(removeBracketsFrom(yearElement.text()));
                                        }
                                    }
                                }
                                continue;
                            }

                            // owned status
                            if (type.contains("collection_status")) {
                                Elements statusDivs = td.select("div");
                                for (Element statusDiv : statusDivs) {
                                    String id = statusDiv.attr("id");

                                    if (id.contains("results_status")) {
                                        // Only a div whose class is exactly owned supplies the
                                        // status text; rows without it leave the owned status
                                        // unset.
                                        Element ownedDiv = statusDiv.select("div[class='owned']").first();
                                        if (ownedDiv != null && "owned".equals(ownedDiv.attr("class"))) {
                                            game.setOwnedStatus(ownedDiv.text());
                                        }
                                    }
                                }
                            }

                        }

                        result.add(game);
                    }

                } catch (UnknownHostException e) {
                    // UnknownHostException is a subclass of IOException, so it must be caught
                    // first to report the offline message rather than the generic site-down text.
                    errorMessage = mContext.getString(R.string.alert_text_bgg_internet_offline);
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute,
                    // passing it the list as filled so far.
                    cancel(true);

                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    errorMessage = mContext.getString(R.string.boardgamegeek_seems_to_be_down) + "\n" + mContext.getString(R.string.bgg_no_results_found);

                    cancel(true);

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();

                    cancel(true);

                } catch (Throwable e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();

                    cancel(true);

                } finally {
                    // Runs on every path, including the early return for a missing table, so the
                    // stream and connection are always released.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onCancelled(ArrayList<BGGGame> bggBoardGames) {
                busy = false;
                // Receives whatever rows were parsed before the failure, together with the message
                // set in doInBackground.
                callbackHandler.scrapeResults(bggBoardGames, true, errorMessage);
            }

            @Override
            protected void onPostExecute(ArrayList<BGGGame> bggBoardGames) {
                busy = false;
                // Success path, which also covers an empty list when nothing matched.
                callbackHandler.scrapeResults(bggBoardGames, false, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search);

        return true;
    }

    /**
     * Called on the main thread once per accepted search. cancelled is true with an error message
     * when the request or parsing failed, and false with a null message otherwise.
     */
    public interface ScrapeCallbackHandler {
        public void scrapeResults(ArrayList<BGGGame> results, boolean cancelled, String errorMessage);
    }
}
