/*
 * Downloads a BoardGameGeek user's tag pages one after another, parses each HTML page with Jsoup
 * and returns the tags grouped by the numeric id of their game. scrapeTagsForUser starts an
 * AsyncTask whose background thread calls doScrapeTags once per page, each call recursing to the
 * next and filling one shared map. The callback hears each page number first and may stop the run.
 * busy allows one run per scraper, and errorMessage lets onCancelled tell a user stop from a
 * failure.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BGGTagScraper
{
    private final Context mContext;

    /**
     * Called on the UI thread: scrapeUpdate once per page, then cancelled or scrapeResults when a
     * started run ends. A call dropped while the scraper is busy gets no callback.
     */
    interface BGGTagScraperCallback
    {
        /**
         * Returning false clears errorMessage and cancels the task, so the run ends in
         * cancelled().
         */
        boolean scrapeUpdate(int page);

        void cancelled();

        /**
         * tags maps a game's objectId to its tags; when error is true it holds only the pages read
         * before the failure.
         */
        void scrapeResults(HashMap<Integer, ArrayList<BGGScrapedTag>> tags, boolean error, String errorMessage);
    }

    /**
     * Read once in the constructor and sent as the Cookie header when non-empty; later changes to
     * the stored value do not reach this scraper.
     */
    private final String loggedInCookieString;

    /**
     * True from the start of a run until the last page is parsed or the task ends; while true,
     * scrapeTagsForUser returns without doing anything.
     */
    private boolean busy = false;

    /**
     * Example: user "john doe", page 2 and random 417.3 give the path
     * tags/user/john+doe/page/2&random=417.300000.
     */
    private final String BGG_SCRAPE_TAGS_URL = "https://boardgamegeek.com/tags/user/%1$s/page/%2$d&random=%3$f";

    /**
     * Set by the background catch blocks before cancel(true), cleared when the handler asks to
     * stop, and read in onCancelled to choose which callback to call.
     */
    private String errorMessage;

    public BGGTagScraper(final Context context)
    {
        mContext = context;
        this.loggedInCookieString = AppUtils.getSharedPreferenceString(mContext, "BGGLoggedInCookieString", null);
    }

    /**
     * Returns at once; the scrape runs on AsyncTask's thread pool instead of queuing behind other
     * tasks on the default serial executor.
     */
    public void scrapeTagsForUser(final String userName, final BGGTagScraperCallback handler)
    {
        if (this.busy)
        {
            return;
        }
        this.busy = true;

        AsyncTask<String, Integer, HashMap<Integer, ArrayList<BGGScrapedTag>>> task = new AsyncTask<String, Integer, HashMap<Integer, ArrayList<BGGScrapedTag>>>()
        {
            @Override
            protected HashMap<Integer, ArrayList<BGGScrapedTag>> doInBackground(String... params)
            {
                // One map for the whole run; each page adds to it, so a cancel or failure still
                // returns what earlier pages found.
                HashMap<Integer, ArrayList<BGGScrapedTag>> foundTags = new HashMap<>();

                try
                {
                    String encodedUserName = URLEncoder.encode(userName, "UTF-8");

                    doScrapeTags(foundTags, 1, encodedUserName);
                }
                catch (UnknownHostException e)
                {
                    // A failed host lookup is reported as the device being offline.
                    errorMessage = mContext.getString(R.string.alert_text_bgg_internet_offline);
                    cancel(true);
                }
                catch (InterruptedIOException e)
                {
                    // Interruption of network request triggered either by onCancel or timeout.
                    // A timeout is an error; a cancel has already cleared the message.
                    if (!isCancelled())
                    {
                        errorMessage = mContext.getString(R.string.boardgamegeek_seems_to_be_down);
                        cancel(true);
                    }
                }
                catch (IOException e)
                {
                    // Also covers HTTP error statuses, since getInputStream throws for them, and
                    // read errors while unzipping or parsing.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    errorMessage = mContext.getString(R.string.boardgamegeek_seems_to_be_down);
                    cancel(true);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    cancel(true);
                }

                // After an error or cancel, the pages read so far reach onCancelled.
                return foundTags;
            }

            // Fetches one page, adds its tags to foundTags and calls itself for page + 1 while
            // hasMorePages is set, so the call depth equals the page count. Streams close after
            // the recursive call returns, last page first.
            private void doScrapeTags(HashMap<Integer, ArrayList<BGGScrapedTag>> foundTags, int page, String encodedUserName) throws Exception
            {
                // publishProgress only posts to the UI thread, so this page's request may already
                // be running when the handler answers false; cancel(true) then interrupts it.
                publishProgress(page);

                // Locale.US keeps '.' as the decimal separator of the random value on every
                // device; the random part makes each request URL differ.
                String apiUrl = String.format(Locale.US, BGG_SCRAPE_TAGS_URL, encodedUserName, page, Math.random() * 1000);
                Log.d(getClass().getName(), "Connecting to " + apiUrl);

                URL url = new URL(apiUrl);
                HttpsURLConnection bggInputStream = (HttpsURLConnection) url.openConnection();
                // Exceeding either limit raises a SocketTimeoutException, which doInBackground
                // handles as an InterruptedIOException.
                bggInputStream.setConnectTimeout(60 * 1000); // 60 seconds
                bggInputStream.setReadTimeout(60 * 1000); // 60 seconds
                bggInputStream.setRequestMethod("GET");
                bggInputStream.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                bggInputStream.setRequestProperty("Content-Encoding", "gzip");
                bggInputStream.setRequestProperty("Accept-encoding", "gzip");
                bggInputStream.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (null != loggedInCookieString && loggedInCookieString.length() > 0)
                {
                    bggInputStream.setRequestProperty("Cookie", loggedInCookieString);
                }

                // The returned status is ignored; an error status instead makes getInputStream
                // below throw an IOException.
                bggInputStream.getResponseCode();

                InputStream inputStream = bggInputStream.getInputStream();
                if (inputStream == null)
                {
                    errorMessage = "Invalid response from BGG search";
                    throw new IOException("No response from BGG search");
                }

                String contentEncoding = bggInputStream.getHeaderField("Content-Encoding");

                if (null != contentEncoding)
                {
                    try
                    {
                        if (contentEncoding.contains("gzip"))
                        {
                            inputStream = new BufferedInputStream(inputStream);
                            // The GZIPInputStream constructor reads the header at once. The mark
                            // lets those bytes be pushed back, and ten bytes covers the fixed gzip
                            // header.
                            inputStream.mark(10);
                            inputStream = new GZIPInputStream(inputStream);
                        }
                    }
                    catch (ZipException ignored)
                    {
                        // Only the constructor can throw here, so inputStream is still the
                        // buffered stream; reset rewinds it and the body is parsed as plain text.
                        inputStream.reset();
                    }
                }

                Document responseDocument = Jsoup.parse(inputStream, "utf-8", "https://boardgamegeek.com");
                Elements tagResults = responseDocument.select("div[class='tagouter']");

                // Stays false when no tag block on the page holds an anchor, which makes this the
                // last page.
                boolean hasMorePages = false;
                // Holds the latest tag and the ids read after its link; it is stored when the next
                // tag link starts a new item or when the page ends.
                BGGScrapedTag currentItem = new BGGScrapedTag();

                for (Element tagResult : tagResults)
                {
                    Elements postTags = tagResult.children().select("div");
                    for (Element postTag : postTags)
                    {
                        Elements spans = postTag.select("span");
                        if (spans.first() != null)
                        {
                            postTag = spans.first();
                        }

                        Elements linkElementsWithClass = postTag.select("a");
                        for (Element linkElementWithClass : linkElementsWithClass)
                        {
                            String elementClass = linkElementWithClass.attr("class");
                            // The first tag link on a page stores an empty item, which
                            // storeCurrentItemInResults rejects.
                            if (elementClass != null && "tag".equals(elementClass))
                            {
                                // We found an A class containing the actual tag
                                storeCurrentItemInResults(currentItem, foundTags);
                                currentItem = new BGGScrapedTag();

                                currentItem.setTag(linkElementWithClass.text());
                            }

                            // The ids go to currentItem, so they belong to the latest tag link,
                            // this anchor included when it is that link.
                            String onClickAttribute = linkElementWithClass.attr("onclick");
                            if (onClickAttribute != null)
                            {
                                hasMorePages = true;
                                // Each value is the part after the one holding its key. For
                                // example, f({objecttype:'thing',objectid:'123',pinid:'456'})
                                // splits into f({objecttype:, thing, ,objectid:, 123, ,pinid:,
                                // 456, }), giving type thing, id 123 and pin 456. The length
                                // checks keep a key in the last part from reading past the end.
                                String[] onClickParts = onClickAttribute.split("'");
                                int i = 0;
                                for (String onClickPart : onClickParts)
                                {
                                    if (onClickPart.contains("objecttype") && onClickParts.length > i + 1)
                                    {
                                        currentItem.setObjectType(onClickParts[i + 1]);
                                    }

                                    if (onClickPart.contains("objectid") && onClickParts.length > i + 1)
                                    {
                                        currentItem.setObjectId(Integer.parseInt(onClickParts[i + 1]));
                                    }

                                    if (onClickPart.contains("pinid") && onClickParts.length > i + 1)
                                    {
                                        currentItem.setPinId(Long.parseLong(onClickParts[i + 1]));
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }

                storeCurrentItemInResults(currentItem, foundTags);

                if (hasMorePages)
                {
                    doScrapeTags(foundTags, page + 1, encodedUserName);
                }
                else
                {
                    // Cleared here at the last page; onPostExecute or onCancelled clears it again
                    // on the UI thread.
                    BGGTagScraper.this.busy = false;
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                if (bggInputStream != null)
                {
                    bggInputStream.disconnect();
                }
            }

            // Keeps an item only when tag, object type, object id and pin id are all set and the
            // type is 'thing'; others are dropped. Items are grouped by objectId in the order
            // found, duplicates included.
            private void storeCurrentItemInResults(BGGScrapedTag currentItem, HashMap<Integer, ArrayList<BGGScrapedTag>> foundTags)
            {
                if (currentItem != null
                        && currentItem.getTag() != null
                        && currentItem.getObjectType() != null
                        && currentItem.getObjectId() != null
                        && currentItem.getPinId() != null
                        && currentItem.getObjectType().equals("thing")
                )
                {
                    ArrayList<BGGScrapedTag> thisItemTags = foundTags.get(currentItem.getObjectId());
                    if (thisItemTags == null)
                    {
                        thisItemTags = new ArrayList<>();
                        foundTags.put(currentItem.getObjectId(), thisItemTags);
                    }
                    thisItemTags.add(currentItem);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress)
            {
                boolean scrapeUpdate = handler.scrapeUpdate(progress[0]);
                if (!scrapeUpdate)
                {
                    // A null message marks the cancel as the user's, so onCancelled calls
                    // cancelled() rather than reporting an error.
                    errorMessage = null;
                    Log.d(BGGTagScraper.this.getClass().getName(), "Cancelled scraping tags for user.");
                    cancel(true);
                }
            }

            @Override
            protected void onCancelled(HashMap<Integer, ArrayList<BGGScrapedTag>> result)
            {
                BGGTagScraper.this.busy = false;

                if (BGGTagScraper.this.errorMessage == null)
                {
                    handler.cancelled();
                }
                else
                {
                    handler.scrapeResults(result, true, BGGTagScraper.this.errorMessage);
                }
            }

            @Override
            protected void onPostExecute(HashMap<Integer, ArrayList<BGGScrapedTag>> result)
            {
                BGGTagScraper.this.busy = false;

                Log.d(BGGTagScraper.this.getClass().getName(), "Scraping tags for user " + userName + " completed, found items for " + result.size() + " games.");
                handler.scrapeResults(result, false, null);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
    }
}
