/*
 * Scrapes a user's board game collection from the BoardGameGeek collection page HTML and turns
 * each table row into a BGGScrapedCollectionItem. scrapeCollectionForUser starts an AsyncTask
 * whose doScrapeCollection fetches one page, parses it with Jsoup, appends items to one shared
 * list and calls itself for the next page until the last page or onlyFirstPage. Before each page,
 * ScrapeCallbackHandler.scrapeUpdate gets the progress and can cancel the task by returning false.
 * The final list, an error message or a plain cancel reaches the handler on the main thread. The
 * busy flag rejects a second scrape while one runs, and errorMessage and calledUrl keep the last
 * outcome for the getters.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.MainActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class BGGCollectionScraper {

    /**
     * Positional format arguments: 1 encoded username, 2 sort suffix placed directly after the
     * username, 3 page number, 4 column query, 5 excluded subtype, 6 to 14 the status filters in
     * the order own, wanttobuy, prevowned, wishlist, played, wanttoplay, preordered, trade, want,
     * and 15 a random value so that no two request URLs are the same.
     */
    private final String BGG_SCRAPE_COLLECTION_URL = "https://boardgamegeek.com/geekcollection.php?ajax=1&action=collectionpage&username=%1$s%2$s&pageID=%3$d&%4$s&subtype=boardgame&excludesubtype=%5$s&own=%6$s&wanttobuy=%7$s&prevowned=%8$s&wishlist=%9$s&played=%10$s&wanttoplay=%11$s&preordered=%12$s&trade=%13$s&want=%14$s&wishlistpriority=&direct=1&random=%15$f";
    private final String SCRAPE_URL_DEFAULT_COLUMNS = "columns[]=title&columns[]=version";
    /**
     * Used instead of the default columns when importCollectionInfo is set, so that status,
     * last-modified, rating and thumbnail cells appear in each row for the parser below.
     */
    private final String SCRAPE_URL_COLLECTION_COLUMNS = "columns[]=title&columns[]=version&columns[]=status&columns[]=lastmodified&columns[]=rating&columns[]=thumbnail";
    /**
     * Starts with '&' because it is glued straight after the username inside the username
     * parameter slot.
     */
    private final String SCRAPE_URL_COLLECTION_SORT = "&sort=lastmodified&sortdir=desc";

    /**
     * Each status flag passed as true is sent as "1" and each false flag as "both".
     */
    private final String COLLECTION_STATUS_BOTH = "both";
    private final String COLLECTION_STATUS_YES = "1";
    private final String COLLECTION_STATUS_NO = "0";

    /**
     * Sent as excludesubtype only when includeExpansions is false; otherwise that parameter is
     * empty.
     */
    private final String COLLECTION_TYPE_EXPANSION = "boardgameexpansion";

    /**
     * Set on failure and read by onCancelled: a null message there means the user cancelled, and a
     * non-null one is reported as an error.
     */
    private String errorMessage;

    private Context mContext;
    /**
     * Read once in the constructor and sent as the Cookie header on every page request when
     * non-empty.
     */
    private String loggedInCookieString;

    private boolean enableRatings;
    /**
     * Both flags are recomputed from preferences at the start of each scrape and are false when
     * there is no MainActivity.
     */
    private boolean createGamesForCollectionItemsWithouStatus;

    /**
     * True from the start of a scrape until the last page is parsed, the page count is zero or
     * missing, or the task finishes or is cancelled.
     */
    private boolean busy;
    /**
     * Total page count parsed from the current page's links; reset to 0 per scrape, so the first
     * progress update reports page 1 of 0.
     */
    private int numPages;
    /**
     * URL of the most recent page request, set before connecting, so after a failure it holds the
     * URL that failed.
     */
    private String calledUrl;

    /**
     * Read on every page, so it should be set before starting a scrape if all pages are to request
     * the same columns.
     */
    private boolean importCollectionInfo;

    /**
     * Receives the outcome of a scrape; every method is called on the main thread from the
     * AsyncTask callbacks.
     */
    public interface ScrapeCallbackHandler {

       /**
        * On success cancelled is false and errorMessage null; on failure cancelled is true and
        * results holds the items gathered from pages parsed before the failure.
        */
       void scrapeResults(ArrayList<BGGScrapedCollectionItem> results, boolean cancelled, String errorMessage);

       /**
        * Called once per page before its request; returning false cancels the task.
        */
       boolean scrapeUpdate(int currentPage, int totalPages);

       /**
        * Called when the task is cancelled while errorMessage is null, as after scrapeUpdate
        * returns false.
        */
       void cancelled();

    }

    /**
     * Takes the third '/'-separated part of the relative game link; "/boardgame/13/catan" splits
     * into "", "boardgame", "13", "catan" and yields "13". A link with fewer than three parts
     * gives null.
     */
    private String getBggIdFrom(String gameUrl) {
        String[] urlParts = gameUrl.split("/");
        if (urlParts.length >= 3) {
            return urlParts[2];
        }
        return null;
    }

    /**
     * The login cookie is read only here, so a cookie stored in preferences later is not seen by
     * this instance.
     */
    public BGGCollectionScraper(Context context) {
        mContext = context;

        loggedInCookieString = AppUtils.getSharedPreferenceString(context, "BGGLoggedInCookieString", null);

    }

    public String getCalledUrl() {
        return calledUrl;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Same scrape with the for-trade and want-in-trade filters off and all pages fetched.
     */
    public boolean scrapeCollectionForUser(String username, boolean includeExpansions, boolean ownedItems, boolean previouslyOwnedItems,
                                        boolean wishlistItems, boolean wantToBuyItems, boolean playedItems, boolean wantToPlayItems, boolean preorderedItems, ScrapeCallbackHandler scrapeCallbackHandler) {
        return scrapeCollectionForUser(username, includeExpansions, ownedItems, previouslyOwnedItems, wishlistItems, wantToBuyItems,
                    playedItems, wantToPlayItems, preorderedItems, false, false, false, scrapeCallbackHandler);
    }

    /**
     * Returns false at once, without any callback, when a scrape is already running; otherwise
     * starts the background task and returns true, with results arriving later through the
     * handler.
     */
    public boolean scrapeCollectionForUser(String username, boolean includeExpansions, boolean ownedItems, boolean previouslyOwnedItems,
                                           boolean wishlistItems, boolean wantToBuyItems, boolean playedItems, boolean wantToPlayItems, boolean preorderedItems,
                                           boolean forTradeItems, boolean wantInTradeItems, boolean onlyFirstPage, ScrapeCallbackHandler scrapeCallbackHandler) {

        if (busy) {
            return false;
        }

        busy = true;
        // Resetting here makes the first progress update report an unknown total of 0.
        numPages = 0;

        final MainActivity mainActivity = AppUtils.getMainActivity();

        enableRatings = mainActivity != null && AppUtils.getSharedPreferenceBool(mainActivity, "EnableRatings", false);
        // Creating games for items without a status requires ratings enabled and the
        // only-add-games-with-status preference off.
        createGamesForCollectionItemsWithouStatus = mainActivity != null && enableRatings &&
                ! AppUtils.getSharedPreferenceBool(mainActivity, "CollectionSyncOnlyAddGameswithStatus", false);

        AsyncTask<String, Integer, ArrayList<BGGScrapedCollectionItem>> asyncTask = new AsyncTask<String, Integer, ArrayList<BGGScrapedCollectionItem>>() {
            // Fetches and parses one page, then recurses for the next one, so call depth grows by
            // one per page; any exception goes up to doInBackground, and items added by earlier
            // pages stay in the shared list.
            private void doScrapeCollection(ArrayList<BGGScrapedCollectionItem> bggScrapedCollectionItems, int pageNr, String encodedUserName, boolean includeExpansions,
                                            boolean ownedItems, boolean previouslyOwnedItems, boolean wishlistItems,
                                            boolean wantToBuyItems, boolean playedItems, boolean wantToPlayItems,
                                            boolean preorderedItems, boolean forTradeItems, boolean wantInTradeItems,
                                            boolean onlyFirstPage, ScrapeCallbackHandler scrapeCallbackHandler) throws UnknownHostException, IOException, Exception {
                // Reports the page about to be fetched and the total known so far;
                // onProgressUpdate may cancel the task in response.
                publishProgress(pageNr, numPages);
                String columns = importCollectionInfo ? SCRAPE_URL_COLLECTION_COLUMNS : SCRAPE_URL_DEFAULT_COLUMNS;
                String collectionSort = importCollectionInfo ? SCRAPE_URL_COLLECTION_SORT : "";
                String excludeSubtype = includeExpansions ? "" : COLLECTION_TYPE_EXPANSION;

                // Locale.US keeps ASCII digits and a '.' decimal separator in the page number and
                // random value whatever the device locale is.
                String urlToCall = String.format(Locale.US, BGG_SCRAPE_COLLECTION_URL, encodedUserName, collectionSort,
                        pageNr, columns, excludeSubtype, ownedItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        wantToBuyItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        previouslyOwnedItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        wishlistItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        playedItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        wantToPlayItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        preorderedItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        forTradeItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        wantInTradeItems ? COLLECTION_STATUS_YES : COLLECTION_STATUS_BOTH,
                        (Math.random() * 1000));

                calledUrl = urlToCall;
                Log.d(getClass().getName(), "Connecting to " + urlToCall);

                InputStream urlStream = null;
                HttpsURLConnection connection = null;
                try {
                    URL connectUrl = new URL(urlToCall);

                    connection = (HttpsURLConnection) connectUrl.openConnection();
                    // A connect or read taking longer than 60 s throws SocketTimeoutException.
                    // That is an InterruptedIOException, which fails the scrape in
                    // doInBackground.
                    connection.setConnectTimeout(60_000);
                    connection.setReadTimeout(60_000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type","text/xml; charset=utf-8");
                    connection.setRequestProperty("Content-Encoding","gzip");
                    connection.setRequestProperty("Accept-encoding","gzip");
                    connection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                    if (loggedInCookieString!= null && loggedInCookieString.length() > 0) {
                        connection.setRequestProperty ( "Cookie", loggedInCookieString );
                    }

                    // Sends the request; getInputStream then throws an IOException for error
                    // status codes, which doInBackground reports as the site seeming to be down.
                    connection.getResponseCode();

                    urlStream = connection.getInputStream();
                    if (urlStream != null) {

                        String contentEncoding = connection.getHeaderField("Content-Encoding");
                        try {
                            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                                // Buffering with a mark lets the stream be rewound if the body
                                // turns out not to be gzip; the 10-byte mark covers the fixed gzip
                                // header that the GZIPInputStream constructor reads.
                                urlStream = new BufferedInputStream(urlStream);
                                urlStream.mark(10);
                                urlStream = new GZIPInputStream(urlStream);
                            }
                        } catch (ZipException ze) {
                            // ignored, response is not in GZIP format
                            urlStream.reset();
                        }
                        // The base URI lets Jsoup resolve relative links against the site root.
                        Document doc = Jsoup.parse(urlStream, "utf-8", "https://boardgamegeek.com");
                        // The last link in the first pager span is taken as the page count; for
                        // links "1 2 3 7" it is 7. A page with no pager span gives null from
                        // first(), and the NullPointerException ends the scrape through the
                        // generic catch in doInBackground.
                        Element numPagesEl = doc.select("span[class='geekpages']").first().select("a").last();
                        if (numPagesEl != null) {
                            String numPagesString = numPagesEl.text();
                            // A non-numeric last link throws NumberFormatException, which ends the
                            // scrape with that exception's message.
                            numPages = Integer.parseInt(numPagesString);
                            if (numPages == 0) {
                                busy = false;
                                return;
                            }

                            String table_class = "collection_table";
                            String gameName, gameUrl, gameBggId, thumbUrl;
                            // Collection id 0 means no id was read; such an id is never stored on
                            // the item.
                            long collectionId = 0;
                            thumbUrl = null;
                            BGGScrapedCollectionItem bggScrapedCollectionItem;
                            // Only rows whose id starts with "row_" in the first collection table
                            // are items; a page without that table fails in the same way as a
                            // missing pager.
                            for (Element tbl : doc.select("table[class='" + table_class + "']").first().select("tr[id^='row_']")) {
                                String id = tbl.attr("id");
                                if (id == null) {
                                    collectionId = 0;
                                } else {
                                    // Strips the "row_" prefix, so "row_987" gives 987; a
                                    // non-numeric suffix throws and ends the scrape.
                                    collectionId = Long.parseLong(id.substring(4));
                                }

                                bggScrapedCollectionItem = new BGGScrapedCollectionItem();
                                // Cleared per row so that a row without a thumbnail does not get
                                // the previous row's image.
                                thumbUrl = null;

                                // Cells are handled in page order; the thumbnail is attached only
                                // if its cell comes before the title cell, because the item is
                                // added at the title.
                                for (Element subElement : tbl.select("td")) {

                                    if ("collection_thumbnail".equals(subElement.attr("class"))) {

                                        Element subElementA = subElement.select("a").first();
                                        if (subElementA != null) {
                                            Element subElementImg = subElementA.select("img").first();
                                            if (subElementImg != null) {
                                                thumbUrl = subElementImg.attr("src");
                                                if (thumbUrl != null && thumbUrl.length() > 2 && thumbUrl.startsWith("//")) {
                                                    thumbUrl = "https:" + thumbUrl;
                                                }
                                            }
                                        } else {
                                            Log.d("BGGCollectionScraper", "subElement a for img null");
                                            // Skips this cell's div scan and its last-modified
                                            // check.
                                            continue;
                                        }
                                    }
                                    // select returns every nested div, not just direct children.
                                    for (Element subSubElement : subElement.select("div")) {

                                        if (subSubElement.attr("id").startsWith("results_objectname")) {
                                            Element subElementA = subSubElement.select("a").first();
                                            if (subElementA == null) {
                                                // With no title link, the rest of this cell is
                                                // skipped and the row's item is not added by this
                                                // div.
                                                break;
                                            }

                                            gameName = subElementA.text();
                                            gameUrl = subElementA.attr("href");
                                            if (gameUrl == null) {
                                                continue;
                                            }
                                            // A link too short to hold an id skips this div, and
                                            // the item is not added from it.
                                            gameBggId = getBggIdFrom(gameUrl);
                                            if (gameBggId == null) {
                                                continue;
                                            }

                                            bggScrapedCollectionItem.setName(gameName);

                                            bggScrapedCollectionItem.setBggId(gameBggId);
                                            // The scraped href is a site-relative path, so the
                                            // host is prefixed to make a full URL.
                                            bggScrapedCollectionItem.setGameUrl("https://boardgamegeek.com" + gameUrl);

                                            if (collectionId != 0) {
                                                bggScrapedCollectionItem.setCollectionId(collectionId);
                                            }
                                            if (thumbUrl != null) {
                                                bggScrapedCollectionItem.setThumbUrl(thumbUrl);
                                            }

                                            // The item is added as soon as its title is read;
                                            // version, rating, status and last-modified cells met
                                            // later in the row still change the same object inside
                                            // the list.
                                            bggScrapedCollectionItems.add(bggScrapedCollectionItem);

                                        } else if (subSubElement.attr("id").startsWith("results_version")) {
                                            // add versionname
                                            Elements subElementDivs = subSubElement.select("div");
                                            // Jsoup's select includes the element itself, so index
                                            // 0 is the version div and index 1 is its first nested
                                            // div.
                                            Element subSubElementDivDiv = subElementDivs != null && subElementDivs.size() >= 2 ? subElementDivs.get(1) : null;
                                            if (subSubElementDivDiv != null) {
                                                String versionName = subSubElementDivDiv.text().trim();
                                                List<TextNode> textNodes = subSubElementDivDiv.textNodes();
                                                // text() also joins the text of child elements; with
                                                // exactly one direct text node that node alone is
                                                // used, so "2nd edition <span>x</span>" gives "2nd
                                                // edition" instead of "2nd edition x".
                                                if (textNodes.size() == 1) {
                                                    versionName = textNodes.get(0).getWholeText().trim();
                                                }
                                                bggScrapedCollectionItem.setVersionName(versionName);

                                                // Removes the version suffix from the title: name
                                                // "Catan (Second Edition)" with version "Second
                                                // Edition" becomes "Catan"; everything from the
                                                // first match onward is dropped, and nothing happens
                                                // if the title has not been read yet.
                                                String versionNameMarker = " (" + versionName + ")";
                                                if (bggScrapedCollectionItem.getName() != null && bggScrapedCollectionItem.getName().contains(versionNameMarker)) {
                                                    bggScrapedCollectionItem.setName(bggScrapedCollectionItem.getName().substring(0, bggScrapedCollectionItem.getName().indexOf(versionNameMarker)));
                                                }
                                            }
                                        } else if (subSubElement.attr("id").startsWith("results_rating")) {

                                            Elements subElementDivs = subSubElement.select("div");
                                            // As with the version block, index 0 is the rating div
                                            // itself and index 1 is its first nested div, which
                                            // must have class "rating".
                                            Element subSubElementDivDiv = subElementDivs.size() >= 2 ? subElementDivs.get(1) : null;
                                            if (subSubElementDivDiv != null && "rating".equals(subSubElementDivDiv.attr("class"))) {
                                                Elements subSubElementDivs = subSubElementDivDiv.select("div");
                                                Element ratingTextElement = subSubElementDivs.size() >= 2 ?
                                                        subSubElementDivs.get(1) : null;
                                                ratingTextElement = ratingTextElement == null ? null : ratingTextElement.select("div").first();
                                                // The rating is kept as trimmed text and not parsed
                                                // as a number, and only when the chosen div has
                                                // class "ratingtext".
                                                if (ratingTextElement != null && "ratingtext".equals(ratingTextElement.attr("class"))) {
                                                    bggScrapedCollectionItem.setRating(ratingTextElement.text().trim());
                                                }
                                            }
                                        } else if (subSubElement.attr("id").startsWith("results_status")) {
                                            Elements subElementDivs = subSubElement.select("div");
                                            List<String> collectionStatuses = new ArrayList<>();
                                            // Every div in the status block with a non-empty
                                            // class, the block itself included, adds that class
                                            // string as one status.
                                            for (Element statusDiv : subElementDivs) {
                                                String classText = statusDiv.attr("class");
                                                if (!classText.isEmpty()) {
                                                    collectionStatuses.add(classText);

                                                    if ("wishlist".equals(classText)) {
                                                        // priority is the single digit following "("
                                                        String statusDivText = statusDiv.text().trim();
                                                        // For "Wishlist(2)" the '(' is at 8, the length 11
                                                        // is greater than 10, and substring(9, 10) gives 2;
                                                        // a non-digit there throws and ends the scrape.
                                                        int priorityIndicatorIndex = statusDivText.indexOf("(");
                                                        if (priorityIndicatorIndex > -1 && statusDivText.length() > priorityIndicatorIndex + 2) {
                                                            int wishlistPriority = Integer.parseInt(statusDivText.substring(
                                                                    priorityIndicatorIndex + 1, priorityIndicatorIndex + 2
                                                            ));
                                                            bggScrapedCollectionItem.setWishlistPriority(wishlistPriority);
                                                        }
                                                    }
                                                }
                                            }

                                            // Each status block replaces the item's status list as
                                            // a whole.
                                            bggScrapedCollectionItem.setCollectionStatuses(collectionStatuses);
                                        }
                                    }

                                    if ("collection_lastmodified".equals(subElement.attr("class"))) {
                                        // Kept as the cell's trimmed display text without date
                                        // parsing.
                                        bggScrapedCollectionItem.setLastModified(subElement.text().trim());
                                    }

                                }
                            } // end for collection items in table

                            // numPages is re-read on every page, so the stop test uses the count
                            // from the page just parsed. The recursive call runs inside this
                            // page's try, so this page's stream and connection are closed only
                            // after all later pages finish.
                            if (pageNr >= numPages || onlyFirstPage) {
                                busy = false;
                            } else {
                                doScrapeCollection(bggScrapedCollectionItems, pageNr + 1, encodedUserName, includeExpansions,
                                        ownedItems, previouslyOwnedItems, wishlistItems,
                                        wantToBuyItems, playedItems, wantToPlayItems,
                                        preorderedItems, forTradeItems, wantInTradeItems,
                                        onlyFirstPage, scrapeCallbackHandler);
                            }

                        } else {
                            // With no pager links the rows of this page are not read, and the
                            // scrape ends with the items gathered so far.
                            numPages = 0;
                            busy = false;
                        }

                    } else {
                        // The IOException catch in doInBackground replaces this message with the
                        // site-down string.
                        errorMessage = "Invalid response from BGG search";
                        throw new IOException("No response from BGG search");
                    }
                } finally {
                    // Closing errors are ignored so that they cannot hide the outcome of the page.
                    if (urlStream != null) {
                        try {
                            urlStream.close();
                        } catch (Exception ignore) {}
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected ArrayList<BGGScrapedCollectionItem> doInBackground(String... strings) {

                ArrayList<BGGScrapedCollectionItem> bggScrapedCollectionItems = new ArrayList<>();

                try {

                    // URLEncoder uses form encoding, so "john doe" becomes "john+doe" in the URL.
                    String encodedUserName = URLEncoder.encode(username, "UTF-8");

                    doScrapeCollection(bggScrapedCollectionItems, 1, encodedUserName, includeExpansions,
                            ownedItems, previouslyOwnedItems, wishlistItems,
                            wantToBuyItems, playedItems, wantToPlayItems,
                            preorderedItems, forTradeItems, wantInTradeItems,
                            onlyFirstPage, scrapeCallbackHandler);

                } catch (UnknownHostException uhe) {
                    errorMessage = mContext.getString(R.string.alert_text_bgg_internet_offline);
                    cancel(true);
                } catch (InterruptedIOException timeOuts) {
                    // A time out is an error; a user cancel has already cleared the message.
                    if (!isCancelled()) {
                        errorMessage = mContext.getString(R.string.boardgamegeek_seems_to_be_down);
                        cancel(true);
                    }
                } catch (IOException ioe) {
                    // Unexpected I/O failures are sent to Crashlytics before the user sees the
                    // generic site-down message.
                    FirebaseCrashlytics.getInstance().recordException(ioe);
                    errorMessage = mContext.getString(R.string.boardgamegeek_seems_to_be_down);
                    cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // getMessage() can be null, and onCancelled then reports a plain cancel
                    // instead of an error.
                    errorMessage = ex.getMessage();
                    cancel(true);
                }

                return bggScrapedCollectionItems;
            }

            @Override
            protected void onCancelled(ArrayList<BGGScrapedCollectionItem> bggScrapedCollectionItems) {
                busy = false;
                if (errorMessage == null) {
                    scrapeCallbackHandler.cancelled();
                } else {
                    scrapeCallbackHandler.scrapeResults(bggScrapedCollectionItems, true, errorMessage);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<BGGScrapedCollectionItem> result) {
                busy = false;
                if (! onlyFirstPage) {
                    Log.d(BGGCollectionScraper.this.getClass().getName(), "Scraping collection for user " + username + " completed, found " + result.size() + " items.");
                } else {
                    Log.d(BGGCollectionScraper.this.getClass().getName(), "Scraping collection for user " + username + " completed, found " + result.size() + " items on first page only.");
                }

                scrapeCallbackHandler.scrapeResults(result, false, null);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (! scrapeCallbackHandler.scrapeUpdate(values[0], values[1])) {
                    errorMessage = null;
                    Log.d(BGGCollectionScraper.this.getClass().getName(), "Cancelled scraping collection for user.");
                    cancel(true);
                }
            }

        };

        // Execute the AsyncTask in parallel instead of the default serial executor
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username);

        // True only means a task was started; the outcome reaches the handler later.
        return true;
    }

    /**
     * Takes effect on the next page request, as each page reads the flag when building its URL.
     */
    public void setImportCollectionInfo(boolean importCollectionInfo) {
        this.importCollectionInfo = importCollectionInfo;
    }

}
