/*
 * Loads board game data from the BoardGameGeek XML API 2 and turns the returned XML into BGGThing
 * objects, either for one user's collection or for a list of game ids. A read starts from
 * readCollectionForUser or readDetailsForGameIds, which reset the shared status flags and store
 * the completion handler; the busy flag allows one read per instance at a time. A detail read for
 * several ids first asks a cache service which ids it holds, downloads those compressed fragments
 * one after another, and sends the remaining ids to the API, and fresh API results with full game
 * data are split per item and uploaded back to the cache. Both paths feed parseXML and merge into
 * resultingBGGThings, and doCallback then saves linked entities in the database and calls the
 * handler.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.database.BggEntityHelper;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance handles one read at a time, and its status fields are reused by the next read, so
 * done(), error() and errorMessage() describe the most recent read started on it.
 */
public class BGGThingXmlReader {
    /**
     * Template for the thing endpoint; %1$s receives a comma-joined id list, and versions=1 and
     * stats=1 ask for the version and statistics elements that parseXML reads into BGGThingVersion
     * objects and the stats fields.
     */
    private static final String BGG_XMLAPI2_GAMES_URL = "https://boardgamegeek.com/xmlapi2/thing?id=%1$s&versions=1&stats=1";
    /**
     * Collection template; %1$s receives the URL-encoded user name, and the private info, status
     * and stats elements it asks for are read by the matching branches of parseXML.
     */
    private static final String BGG_XMLAPI2_COLLECTION_URL = "https://boardgamegeek.com/xmlapi2/collection?username=%1$s&version=1&subtype=boardgame&stats=1&showprivate=1";
    /**
     * Appended only when a modifiedSince date is given; its value arrives already formatted with
     * an encoded space, so it is not encoded again.
     */
    private static final String BGG_XMLAPI2_MODIFIED_SINCE = "&modifiedsince=%1$s";

    /**
     * Retry waits in milliseconds used by doReadCollection: the first 202 of a read waits 500,
     * each later 202 waits 2000, and any 429 waits 3000. Example: the replies 202, 202, 200 sleep
     * 500 and then 2000 before the result is read.
     */
    private static final int FIRST_TRY_AGAIN_TIME_INTERVAL = 500;
    private static final int NEXT_TRY_AGAIN_TIME_INTERVAL = 2000;
    private static final int TOO_MANY_REQUESTS_TIME_INTERVAL = 3000;

    /**
     * Set by cancel(); checked only at the start of each pass of the retry loop in
     * doReadCollection, so a request already under way is finished before the read stops.
     */
    private boolean cancelled;
    /**
     * True from the first 202 or 429 until a 200 body is read; it picks the longer 202 wait and is
     * reported by waitingForResults().
     */
    private boolean waitingForResults;
    /**
     * Guards against a second read on the same instance; both public read methods set it and only
     * doCallback clears it.
     */
    private boolean busy;
    private boolean resultDone;
    private boolean resultError;
    /**
     * When true, parseXML drops items for which hasStatus() is false; readDetailsForGameIds sets
     * it to false and readCollectionForUser keeps whatever value it holds.
     */
    private boolean skipItemsWithoutStatus = true;
    /**
     * Copied into every parsed BGGThing; when true, fresh API responses are uploaded to the cache
     * and doCallback saves the things' links as entities.
     */
    private boolean isFullGameData;

    private String errorMessage;
    private String calledUrl;
    private String loggedInCookieString;
    /**
     * Merged result of all parse passes of a read: cache hits and API results of one detail read
     * are appended to the same list. The read methods do not reset it, so a list left from an
     * earlier read on this instance is appended to.
     */
    private List<BGGThing> resultingBGGThings;
    /**
     * Kept collection things keyed by their collid, filled in parseXML for every item with a
     * positive collection id; a repeated collid replaces the earlier entry.
     */
    private Map<Long, BGGThing> collectionMap = new HashMap<>();

    /**
     * Stored by each read method and called by doCallback with the merged list, the error flag and
     * the message.
     */
    private ReadCollectionReturnHandler completionHandler;

    /**
     * Collects the uncompressed item fragments downloaded from the cache during a detail read;
     * created in readDetailsForGameIds and set to null once copied for parsing.
     */
    private StringBuilder cachedData;

    /**
     * Opening of a wrapper items document for the cached fragments, so that parseXML sees the same
     * structure as an API response; loadCacheForIds appends the closing tag.
     */
    private static final String THINGS_XML_LIST_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?><items termsofuse=\"https://boardgamegeek.com/xmlapi/termsofuse\">";
    /**
     * Address of one cached game file; the first two placeholders take the last and the
     * next-to-last digit of the zero-padded id and the third takes the id itself, as built in
     * loadCacheForIds.
     */
    private static final String GAME_XML_CACHE_URL = "https://cache.bgstatsapp.com/bgg/%1$s/%2$s/%3$s.zlib";
    /**
     * Batch lookup that answers, per listed id, whether the cache holds that id's XML.
     */
    private static final String GAME_XML_GET_CACHE_URL = "https://bgstatsapp.com/API/cache.php?cmd=getThingXml&bggIds=%s";
    /**
     * Upload endpoint used by doPostXmlsToCache, one compressed item per request.
     */
    private static final String GAME_XML_POST_CACHE_URL = "https://bgstatsapp.com/API/cache.php?cmd=postThingXml";


    // region : callback interface

    /**
     * Callback return function. completion is called when data is completely loaded.
     */
    public interface ReadCollectionReturnHandler {
        /**
         * resultArray may be null when no pass produced a list, for example after an HTTP error on
         * the first read; errored mirrors resultError.
         */
        void completion(List<BGGThing> resultArray, boolean errored, String errorMessage);
    }


    // region : public methods

    /**
     * readCollectionForUser
     * <p>
     * Kicks off a read of the collection data of the given user, through the xmlapi2 functions
     * of BGG. Collection data is returned as an array of board games, with lots of details.
     * Because of queueing at the BGG side of things, this can take a few seconds.
     *
     * @param loggedInCookieString - If logged in, this cookie string gives access to full details
     *                             of a user's own library.
     * @param completion           - A block of code to run when loading of the collection is complete.
     */
    public boolean readCollectionForUser(String username, Date modifiedSince,
                                         String loggedInCookieString, ReadCollectionReturnHandler completion) {
        // A running read, a null user name or an empty one makes this return false, and no
        // callback follows for this call.
        if (busy || username == null || username.length() == 0) {
            return false;
        }

        // Status is reset before starting; isFullGameData false means the collection result is
        // neither uploaded to the cache nor used to save entities in doCallback.
        busy = true;
        waitingForResults = false;
        resultDone = false;
        resultError = false;
        isFullGameData = false;
        completionHandler = completion;
        this.loggedInCookieString = loggedInCookieString;

        try {
            // The pattern writes the space between date and time as %20, which SimpleDateFormat
            // copies literally because % and digits are not pattern letters, so the text can go
            // into the query unchanged; the wall-clock time is that of the America/Chicago zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
            String url = String.format(BGG_XMLAPI2_COLLECTION_URL, URLEncoder.encode(username, "UTF-8"));
            if (modifiedSince != null) {
                // The formatted date is passed as an argument to String.format, so its % sign is
                // inserted as text and not read as a format specifier.
                url = url + String.format(BGG_XMLAPI2_MODIFIED_SINCE, formatter.format(modifiedSince));
            }

            // Kept so callers can report which address this read used, through calledUrl().
            calledUrl = url;
            doReadCollection(url);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure ends the read without calling the completion handler; callers
            // can only see it through done(), error() and errorMessage().
            busy = false;
            resultError = true;
            resultDone = true;
            errorMessage = "Invalid username encoding";
            return false;
        }

        // true only means the read was started; the result arrives later through the handler on
        // the main thread.
        return true;
    }


    /**
     * readDetailsForGameIDs
     * <p>
     * Kicks off a read of the details on the games of in a given array of IDs, through the xmlapi2
     * functions of BGG. Details are returned as an array of board games, with lots of details.
     * Because of queueing at the BGG side of things, this can take a few seconds.
     *
     * @param ids        - An array of BGG ids to read.
     * @param completion - A block of code to run when loading of the collection is complete.
     */
    public boolean readDetailsForGameIds(final List<Integer> ids, ReadCollectionReturnHandler completion) {
        // Only the busy flag guards this read; the id list is used as given.
        if (busy) {
            return false;
        }

        busy = true;
        waitingForResults = false;
        resultDone = false;
        resultError = false;
        // Detail reads mark every parsed thing as full game data and keep all items whatever their
        // status.
        isFullGameData = true;
        completionHandler = completion;
        skipItemsWithoutStatus = false;

        // The cache path is taken only when a main activity exists and more than one id is asked
        // for. Example: [13] goes straight to the API with id=13, while [13, 822] first queries
        // the cache. cachedData must exist before loadCachesForIds starts, because the download
        // steps append to it from worker threads.
        if (AppUtils.getMainActivity() != null && ids.size() > 1) {
            cachedData = new StringBuilder();
            loadCachesForIds(ids, new ArrayList<>());
        } else {
            // Ids are joined with commas, so [13, 822] becomes 13,822 in the query.
            StringBuilder idString = new StringBuilder();
            for (Integer gameId : ids) {
                if (idString.length() > 0) {
                    idString.append(",");
                }
                idString.append(gameId);
            }

            calledUrl = String.format(BGG_XMLAPI2_GAMES_URL, idString.toString());
            doReadCollection(calledUrl);
        }
        return true;
    }

    /**
     * Asks the cache service in one request which ids it holds, hands the hits to loadCacheForIds
     * and collects every other id in failedIds for the API. The network work runs through
     * AsyncTask.execute, which uses the serial executor, and any exception sends the whole id list
     * to the API instead.
     */
    private void loadCachesForIds(List<Integer> gameIds, List<Integer> failedIds) {
        StringBuilder idString = new StringBuilder();
        for (Integer gameId : gameIds) {
            if (idString.length() > 0) {
                idString.append(",");
            }
            idString.append(gameId);
        }
        String loadUrl = String.format(GAME_XML_GET_CACHE_URL, idString);

        AsyncTask.execute(() -> {
            HttpsURLConnection connection = null;

            // Do network action in this function
            try {
                URL url = new URL(loadUrl);
                connection = (HttpsURLConnection) url.openConnection();
                // Redirects are not followed, so a redirect status comes back as the answer of
                // this request itself.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000 /* milliseconds */);
                connection.setReadTimeout(10000 /* milliseconds */);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "text/html");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                // Open communications link (network traffic occurs here).
                int responseCode = connection.getResponseCode();
                connection.getResponseMessage();

                InputStream bais;
                // Error statuses carry their body on the error stream, which may be null; then
                // source stays null and only a 200 is parsed below.
                if (responseCode >= 400 && responseCode <= 599) {
                    bais = connection.getErrorStream();
                } else {
                    bais = connection.getInputStream();
                }

                String source = null;
                if (bais != null) {
                    // read the response body

                    String contentEncoding = connection.getHeaderField("Content-Encoding");
                    try {
                        // GZIPInputStream reads and checks the 10-byte gzip header in its
                        // constructor. mark(10) lets reset() rewind those bytes when the body is
                        // not gzip, and reset works because bais still refers to the
                        // BufferedInputStream when the constructor throws.
                        if (contentEncoding != null && contentEncoding.contains("gzip")) {
                            bais = new BufferedInputStream(bais);
                            bais.mark(10);
                            bais = new GZIPInputStream(bais);
                        }
                    } catch (ZipException e) {
                        // Not a zip so just keep going with no zip.
                        bais.reset();
                    }

                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine drops line breaks, so the lines are joined without them before the
                    // JSON is parsed.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    bais.close();

                    // parse
                    source = responseStrBuilder.toString();
                }

                // Only a 200 is parsed; the JSON is expected to hold one object per requested id,
                // keyed by the id as a string, plus a processingTime number used in the log.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject json = new JSONObject(source);
                    int hitCount = 0;
                    int expiredCount = 0;
                    int errorCount = 0;
                    List<Integer> hitIds = new ArrayList<>();

                    for (Integer gameId : gameIds) {
                        // Each id's entry decides its route: status 302 is a hit to download, 404
                        // counts as not found, 410 as expired, and any non-302 status or a missing
                        // entry sends the id to the API. Example: ids 13 and 822 with 13 at 302
                        // and 822 missing give hitIds [13] and failedIds [822].
                        JSONObject cacheEntry = json.optJSONObject("" + gameId);
                        if (cacheEntry != null) {
                            int status = cacheEntry.optInt("status");
                            cacheEntry.optLong("age");
                            if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                                hitCount++;
                                hitIds.add(gameId);
                            } else {
                                failedIds.add(gameId);
                                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                                    errorCount++;
                                }
                                if (status == HttpURLConnection.HTTP_GONE) {
                                    expiredCount++;
                                }
                            }
                        } else {
                            errorCount++;
                            failedIds.add(gameId);
                        }
                    }

                    Log.d("BGGThingXmlReader", "loadCachesForIds: " + hitCount + " cached, " + expiredCount + " expired, " + errorCount + " not found in " + json.getDouble("processingTime"));

                    // Starts the one-by-one download of the hits at index 0; failedIds travels
                    // along and gains every id whose download does not succeed.
                    loadCacheForIds(hitIds, 0, failedIds);
                } else {
                    // Cache lookup failed, request all ids from BGG
                    loadCacheForIds(Collections.emptyList(), 0, gameIds);
                }

            } catch (Exception e) {
                // Any exception here, such as a JSON parse error or a missing processingTime,
                // sends every requested id to the API through the end branch of loadCacheForIds.
                Log.d("BGGThingXmlReader", "loadCachesForIds: exception " + e.getLocalizedMessage());
                loadCacheForIds(Collections.emptyList(), 0, gameIds);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Downloads the cached XML of gameIds one at a time from index onwards and continues by
     * posting index + 1 to the main looper after each attempt. Past the end, the collected
     * fragments are parsed and merged, then the leftover failedIds are read from the API, or
     * doCallback is posted when none are left.
     */
    private void loadCacheForIds(List<Integer> gameIds, int index, List<Integer> failedIds) {
        // End of the chain; with an empty hit list it is reached at once, as on the failure paths
        // of loadCachesForIds.
        if (index >= gameIds.size()) {
            if (cachedData.length() > 0) {
                Log.d("BGGThingXmlReader", "loadCacheForIds: done loading cache, processing…");
                // Wrapping the joined item fragments in one items element gives parseXML a single
                // document with one root.
                cachedData.insert(0, THINGS_XML_LIST_START);
                cachedData.append("</items>");
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    String source = cachedData.toString();
                    // The builder is dropped once copied so its text is not held twice while
                    // parsing.
                    cachedData = null;

                    StringReader xmlReader = new StringReader(source);

                    Log.d(getClass().getName(), "BGGThingXmlReader starting xml parsing for cached data");

                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(xmlReader);

                    ArrayList<BGGThing> resultArray = parseXML(parser);
                    xmlReader.close();

                    Log.d(getClass().getName(), "BGGThingXmlReader done parsing xml for cached data, " + resultArray.size() + " things.");
                    // Cached results are merged with any list already present rather than
                    // replacing it.
                    if (resultingBGGThings == null) {
                        resultingBGGThings = resultArray;
                    } else {
                        resultingBGGThings.addAll(resultArray);
                    }
                } catch (Throwable e) {
                    // A parse failure marks the read as errored but still goes on: with ids left,
                    // the API read below runs and its callback reports the error; with none left,
                    // the posted doCallback does.
                    e.printStackTrace();
                    resultError = true;
                    resultDone = true;
                    errorMessage = e.getMessage();
                }
                // With nothing left to fetch, doCallback is posted to the main thread, the same
                // thread onPostExecute uses on the API path.
                if (failedIds.isEmpty()) {
                    handler.post(() -> doCallback());
                    return;
                }
            }

            // Also reached when no cached fragment was read at all; all leftover ids go to the API
            // in one comma-joined request, whose completion runs doCallback.
            if (!failedIds.isEmpty()) {
                Log.d("BGGThingXmlReader", "loadCacheForIds: done loading cache, missing " + failedIds.size() + " ids, requesting from BGG");
                StringBuilder idString = new StringBuilder();
                for (Integer gameId : failedIds) {
                    if (idString.length() > 0) {
                        idString.append(",");
                    }
                    idString.append(gameId);
                }

                calledUrl = String.format(BGG_XMLAPI2_GAMES_URL, idString.toString());
                doReadCollection(calledUrl);
            }

            return;
        }
        // Zero-padding to at least three characters makes both directory digits exist for short
        // ids. Example: id 7 gives 007, so subdir is 7 and subsubdir is 0; id 1234 gives 001234,
        // subdir 4 and subsubdir 3.
        Integer gameId = gameIds.get(index);
        String gameString = "00" + gameId;
        String subdir = gameString.substring(gameString.length() - 1);
        String subsubdir = gameString.substring(gameString.length() - 2, gameString.length() - 1);
        String loadUrl = String.format(GAME_XML_CACHE_URL, subdir, subsubdir, gameId);
        // The handler is bound to the main looper, so each next step is started from the main
        // thread whichever worker finished this one; one download is in flight at a time, which
        // keeps the appends to cachedData in order.
        Handler handler = new Handler(Looper.getMainLooper());
        AsyncTask.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(loadUrl);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(10000 /* milliseconds */);
                connection.setReadTimeout(10000 /* milliseconds */);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Content-Encoding", "gzip");

                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Cache-Control", "no-cache");

                // Open communications link (network traffic occurs here).
                int responseCode = connection.getResponseCode();

                InputStream bais;

                if (responseCode >= 400 && responseCode <= 599) {
                    bais = connection.getErrorStream();
                } else {
                    bais = connection.getInputStream();
                }

                if (bais != null) {
                    String contentEncoding = connection.getHeaderField("Content-Encoding");
                    try {
                        // Same gzip probing as in loadCachesForIds: mark the first 10 bytes and
                        // rewind them when the header is not gzip.
                        if (contentEncoding != null && contentEncoding.contains("gzip")) {
                            bais = new BufferedInputStream(bais);
                            bais.mark(10);
                            bais = new GZIPInputStream(bais);
                        }
                    } catch (ZipException e) {
                        // Not a zip so just keep going with no zip.
                        bais.reset();
                    }
                    String lastModified = connection.getHeaderField("Last-Modified");
                    String cacheStatus = connection.getHeaderField("cf-cache-status");

                    // Parses the HTTP date of the Last-Modified header; the result only feeds the
                    // expired flag in the log below. Example: a file changed 30 hours ago gives
                    // tSince 108000 seconds, above 86400, so isExpired is true.
                    SimpleDateFormat modifiedFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH':'mm':'ss 'GMT'");
                    boolean isExpired = false;
                    try {
                        Date lastModifiedDate = modifiedFormat.parse(lastModified);
                        long tSince = ((new Date().getTime() - lastModifiedDate.getTime()) / 1000);
                        isExpired = tSince > (60 * 60 * 24);
                    } catch (Exception e) {
                        // Missing or unparseable date: treat as not expired.
                    }

                    Log.d("BGGThingXmlReader", "loadCacheForIds: Cache-status: " + cacheStatus + ", Last modified date:  " + lastModified + ", Expired: " + isExpired);
                    Log.d("BGGThingXmlReader", "loadCacheForIds: loaded cache from url: " + loadUrl + " with status: " + responseCode);

                    // Any status other than 200 sends this id to the API instead of the cache.
                    if (responseCode != 200) {
                        failedIds.add(gameId);
                        bais.close();
                    } else {
                        byte[] buffer = new byte[1024];
                        // available() only sizes the starting buffer; the loop reads 1024-byte
                        // chunks until read returns 0 or less and the output grows as needed.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bais.available());
                        String source = null;
                        while (true) {
                            int bytesRead = bais.read(buffer);
                            if (bytesRead <= 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                        }


                        byte[] xmlByteArray = outputStream.toByteArray();
                        bais.close();
                        // The body is compressed data that AppUtils.uncompressString turns back
                        // into the item's XML text before it is appended.
                        source = AppUtils.uncompressString(xmlByteArray);

                        outputStream.close();
                        cachedData.append(source);
                    }

                }
            } catch (Exception e) {
                Log.d("BGGThingXmlReader", "loadCacheForIds: exception: " + e.getLocalizedMessage());
                // A failed download sends the id to the API; the finally block still moves the
                // chain on.
                failedIds.add(gameId);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Posting the next step from finally means every id is tried, whether this one
                // succeeded, failed or threw.
                handler.post(() -> loadCacheForIds(gameIds, index + 1, failedIds));
            }
        });
    }

    // endregion

    private void postXmlsToCache(String source) {
        // Splits an API response into one XML text per thing for upload. Pieces that do not start
        // with a quote, such as the document header before the first item, are skipped; a piece
        // whose type is boardgame, boardgameexpansion or thing starts a new thing, and other
        // nested items, such as version items, are glued back onto the current thing with the
        // split delimiter restored.
        String[] xmlItems = source.split("<item type=");
        HashMap<String, String> xmlMap = new HashMap<>();

        StringBuilder currentXml = null;
        for (String xmlItem : xmlItems) {
            if (xmlItem.startsWith("\"")) {
                if (xmlItem.startsWith("\"boardgame\"") || xmlItem.startsWith("\"boardgameexpansion\"") || xmlItem.startsWith("\"thing\"")) {
                    if (currentXml != null) {
                        processXmlIntoMap(currentXml.toString(), xmlMap);
                    }
                    currentXml = new StringBuilder(xmlItem);
                } else if (currentXml != null) {
                    // adding to current thing
                    currentXml.append("<item type=");
                    currentXml.append(xmlItem);
                }
            }
        }
        if (currentXml != null) {
            processXmlIntoMap(currentXml.toString(), xmlMap);
        }

        Log.d("BGGThingXmlReader", "postXmlsToCache: post map created");
        // Uploads run in the key order of the map, one after another.
        List<String> keyArray = new ArrayList(xmlMap.keySet());
        doPostXmlsToCache(keyArray, xmlMap, 0);
    }

    /**
     * The id is taken from after the first id=" up to the first closing quote and bracket.
     * Example: for a piece starting "boardgame" id="13"> the id begins four characters after the
     * start of id=" and ends before ">, giving 13. A trailing </items> left on the last piece is
     * cut off, and the restored opening tag carries cacheTime in whole seconds, which parseXML
     * reads back into the thing.
     */
    private void processXmlIntoMap(String source, HashMap<String, String> map) {
        int idIndex = source.indexOf("id=\"");
        String thingId = source.substring(idIndex + 4, source.indexOf("\">"));

        int itemIndex = source.indexOf("</items>");
        if (itemIndex > -1) {
            source = source.substring(0, itemIndex);
        }
        source = "<item cacheTime=\"" + (new Date().getTime() / 1000) + "\" type=" + source;
        // A later piece with the same id replaces the earlier one.
        map.put(thingId, source);

        Log.d("BGGThingXmlReader", "postXmlsToCache: added " + thingId + " to xml map");
    }

    /**
     * Uploads one entry per call and starts the next only after the server answered, so uploads
     * never overlap. A non-200 status is logged and the chain goes on, while an exception ends it
     * and the remaining entries are not sent.
     */
    private void doPostXmlsToCache(List<String> ids, HashMap<String, String> xmlMap, int index) {
        if (index >= ids.size()) {
            return;
        }
        String id = ids.get(index);
        String xml = xmlMap.get(id);
        // The directory digits come from the same zero-padded id as in loadCacheForIds, so an
        // upload lands where a later download looks for it.
        String gameString = "00" + id;
        String subdir = gameString.substring(gameString.length() - 1);
        String subsubdir = gameString.substring(gameString.length() - 2, gameString.length() - 1);
        // Compression runs on the calling thread before the upload task starts.
        byte[] fileData = AppUtils.compressString(xml);
        AsyncTask.execute(() -> {
            HttpURLConnection connection = null;
            // Do network action in this function
            String boundary = "---------------------------38fw34q38we4fwo48ro23f348fjo4";

            // Form fields sent after the file part: subDir, subSubDir and bggId, each preceded by
            // the boundary line.
            String postString = "\r\n" + "-----------------------------38fw34q38we4fwo48ro23f348fjo4\r\nContent-Disposition: form-data; name=\"subDir\"" +
                    "Content-Type: text/plain\r\n\r\n" + subdir +
                    "\r\n-----------------------------38fw34q38we4fwo48ro23f348fjo4\r\nContent-Disposition: form-data; name=\"subSubDir\"" +
                    "Content-Type: text/plain\r\n\r\n" + subsubdir +
                    "\r\n-----------------------------38fw34q38we4fwo48ro23f348fjo4\r\nContent-Disposition: form-data; name=\"bggId\"" +
                    "Content-Type: text/plain\r\n\r\n" + id +
                    "\r\n-----------------------------38fw34q38we4fwo48ro23f348fjo4\r\n";

            try {
                URL url = new URL(GAME_XML_POST_CACHE_URL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                connection.setDoOutput(true);
                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                // The file part goes first, under the field name userfile, carrying the compressed
                // XML as raw bytes.
                String dataString = "\r\n" + "-----------------------------38fw34q38we4fwo48ro23f348fjo4\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"upload.zlib\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n";
                outputStream.write(dataString.getBytes(StandardCharsets.UTF_8));
                outputStream.write(fileData);
                outputStream.write(postString.getBytes(StandardCharsets.UTF_8));

                outputStream.close();

                // getResponseCode completes the request and waits for the answer, which is what
                // holds back the next upload.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    Log.d("BGGThingXmlReader", "loadCacheForIds: status: " + responseCode + ", continuing");
                }
                doPostXmlsToCache(ids, xmlMap, index + 1);

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BGGThingXmlReader", "doPostXmlsToCache: exception: " + e.getLocalizedMessage());
                return;
            }
        });
    }

    /**
     * doReadCollection
     * <p>
     * Uses a HTTP connection to the given URL to read the details of the returned collection.
     * This returned data is interpreted by {@link #parseXML(XmlPullParser)}
     *
     * @param url - the full URL to visit. Note this call is simply passed on from other
     *            functions of this class that create the relevant XMLAPI2 url based on the function
     *            call.
     */
    @SuppressLint("StaticFieldLeak")
    private void doReadCollection(final String url) {

        // The stored API key is read on the calling thread before the task starts and, when
        // present, is sent as a Bearer token with every attempt.
        String bggCookie = AppUtils.getSharedPreferenceStringSecure(AppUtils.getMainActivity(), "bggApiKey", null);

        // Runs on the thread pool executor, so it is not queued behind the serial
        // AsyncTask.execute work of the cache steps.
        new AsyncTask<String, Float, ArrayList<BGGThing>>() {
            /**
             * doInBackground
             * <p/>
             * Attempts to load the details of the calledURL. If loading should be
             * 'tried again' due to a 202 (repeat later) or 429 http status, does so.
             */
            @Override
            protected ArrayList<BGGThing> doInBackground(String... urls) {
                HttpsURLConnection connection = null;
                InputStream bais = null;
                StringBuilder responseStrBuilder = new StringBuilder();

                try {
                    ArrayList<BGGThing> resultArray = new ArrayList<>();

                    boolean keepLoading = true;
                    String url = urls[0];
                    // Each pass opens a new connection; the loop ends by a return or by a 200 with
                    // a body, which clears keepLoading.
                    while (keepLoading) {

                        // A cancelled read returns null with resultDone false and no error;
                        // onPostExecute still runs doCallback, so the handler gets whatever list
                        // was already merged.
                        if (cancelled) {
                            resultError = false;
                            resultDone = false;
                            return null;
                        }

                        // Do network action in this function
                        Log.d(getClass().getName(), "BGGThingXmlReader calling " + url);
                        URL calledURL = new URL(url);
                        connection = (HttpsURLConnection) calledURL.openConnection();
                        // The 60-second timeouts apply to each attempt separately; the loop itself
                        // sets no limit on the number of attempts.
                        connection.setConnectTimeout(60000 /* milliseconds */);
                        connection.setReadTimeout(60000 /* milliseconds */);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                        connection.setRequestProperty("Content-Encoding", "gzip");
                        connection.setRequestProperty("Accept-encoding", "gzip");
                        connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                        if (bggCookie != null && !bggCookie.isEmpty()) {
                            connection.setRequestProperty("Authorization", "Bearer " + bggCookie);
                        }

                        // If user is logged in, add the cookie of the logged in user so the
                        // data returned by the XMLAPI2 has user specific info.
                        if (loggedInCookieString != null && loggedInCookieString.length() > 0) {
                            connection.setRequestProperty("Cookie", loggedInCookieString);
                        }

                        // Open communications link (network traffic occurs here).
                        int responseCode = connection.getResponseCode();

                        // A 401 triggers AppUtils.checkMessages and then falls through to the
                        // general error branch below, so the read ends with the message Http error
                        // 401.
                        if (responseCode == 401) {
                            AppUtils.checkMessages(AppUtils.getMainActivity(), true, false);
                        }

                        // Repeat if we get a 202 or 429 (too many requests)
                        if (responseCode == HttpURLConnection.HTTP_ACCEPTED || responseCode == 429) {
                            // The wait is chosen before waitingForResults is set, so only the
                            // first 202 of a read gets the short wait.
                            int timeInterval = FIRST_TRY_AGAIN_TIME_INTERVAL;
                            if (responseCode == 429) {
                                timeInterval = TOO_MANY_REQUESTS_TIME_INTERVAL;
                            } else if (waitingForResults) {
                                timeInterval = NEXT_TRY_AGAIN_TIME_INTERVAL;
                            }

                            Log.d(getClass().getName(), "Got HTTP status " + responseCode + ", waiting " + timeInterval + " ms and trying again.");

                            waitingForResults = true;
                            try {
                                // The body of a 202 or 429 is opened and closed before
                                // disconnecting; errors doing so are ignored because the request
                                // is sent again.
                                bais = connection.getInputStream();
                                if (bais != null) {
                                    bais.close();
                                }
                            } catch (Exception e) {

                            }
                            connection.disconnect();

                            // The sleep blocks only this pool thread; a cancel() made meanwhile
                            // takes effect at the top of the next pass.
                            Thread.sleep(timeInterval);
                        } else if (responseCode == HttpURLConnection.HTTP_OK) {
                            bais = connection.getInputStream();

                            // read the response body if there is one
                            if (bais != null) {
                                String contentEncoding = connection.getHeaderField("Content-Encoding");
                                try {
                                    // Same gzip probing as in the cache methods: rewind the 10
                                    // marked bytes when the body is not gzip.
                                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                                        bais = new BufferedInputStream(bais);
                                        bais.mark(10);
                                        bais = new GZIPInputStream(bais);
                                    }
                                } catch (ZipException e) {
                                    // Not a zip so just keep going with no zip.
                                    bais.reset();
                                }

                                BufferedReader streamReader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));

                                String inputStr;
                                // Lines are appended without separators, so the text parsed below
                                // has no line breaks and text content spread over several lines is
                                // joined directly.
                                while ((inputStr = streamReader.readLine()) != null)
                                    responseStrBuilder.append(inputStr);
                                streamReader.close();

                                String source = responseStrBuilder.toString();
                                waitingForResults = false;
                                keepLoading = false;

                                Log.d(getClass().getName(), "BGGThingXmlReader read results for " + url);

                                // The upload runs only for detail reads with a main activity and
                                // starts before parsing; it is handed to worker tasks and does not
                                // delay the parse.
                                if (AppUtils.getMainActivity() != null && isFullGameData) {
                                    Log.d(getClass().getName(), "BGGThingXmlReader posting result to cache for " + url);
                                    postXmlsToCache(source);
                                }

                                Log.d(getClass().getName(), "BGGThingXmlReader starting xml parsing for " + url);

                                StringReader xmlReader = new StringReader(source);

                                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                parser.setInput(xmlReader);

                                // Parse errors throw out of this block into the catch below, which
                                // marks the whole read as errored.
                                resultArray = parseXML(parser);
                                Log.d(getClass().getName(), "BGGThingXmlReader done parsing xml for " + url);
                                xmlReader.close();

                            } else {
                                errorMessage = "Invalid response from BGG API";
                                resultError = true;
                                resultDone = true;
                                return null;
                            }

                        } else {
                            // Any other status, including 401 and server errors, ends the read
                            // without a retry.
                            errorMessage = "Http error " + responseCode;
                            resultError = true;
                            resultDone = true;
                            return null;
                        }

                    }

                    return resultArray;
                } catch (Throwable e) {
                    // The response text read so far is logged to help locate what made reading or
                    // parsing fail.
                    Log.d(getClass().getName(), "Source:\n" + responseStrBuilder.toString());

                    resultError = true;
                    resultDone = true;
                    errorMessage = e.getMessage();
                } finally {
                    // Closing again here covers the early returns and the exceptions; any error
                    // from closing is ignored.
                    if (bais != null) {
                        try {
                            bais.close();
                        } catch (Exception ex) {

                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return null;

            }

            @Override
            protected void onPostExecute(ArrayList<BGGThing> results) {
                // null means an error or a cancel; otherwise the list is merged, for example
                // behind cache hits already added by loadCacheForIds.
                if (results != null) {
                    if (resultingBGGThings == null) {
                        resultingBGGThings = results;
                    } else {
                        resultingBGGThings.addAll(results);
                    }
                }
                // Runs on the main thread, where onPostExecute is called.
                doCallback();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Maps link types to the entity type names passed to BggEntityHelper; any other type, such as
     * rank or boardgameexpansion, gives null and is not saved.
     */
    private String mapEntityType(String type) {
        if (type.equals("boardgamecategory")) {
            return "category";
        } else if (type.equals("boardgamemechanic")) {
            return "mechanic";
        } else if (type.equals("boardgamefamily")) {
            return "family";
        } else if (type.equals("boardgamedesigner")) {
            return "designer";
        } else if (type.equals("boardgameartist")) {
            return "artist";
        } else if (type.equals("boardgamepublisher")) {
            return "publisher";
        } else {
            return null;
        }
    }

    /**
     * doCallback
     * <p>
     * Calls the return block (callback) specified at the start when this class was asked to read
     * a game's details.
     */
    private void doCallback() {
        // busy is cleared first so the completion handler may start a new read.
        busy = false;

        // Entities are saved only for reads without error that have a result list, and only while
        // a main activity exists.
        if (!resultError && resultingBGGThings != null) {

            Activity mainActivity = AppUtils.getMainActivity();
            if (mainActivity != null) {

                // Every call of doCallback happens on the main thread, where runOnUiThread runs
                // the action at once, so the entities are saved before the completion handler
                // below is called.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(getClass().getName(), "Saving BggEntity objects for " + resultingBGGThings.size() + " things.");

                        SQLiteDatabase mDb = AppUtils.getDatabaseHelper(mainActivity).getWritableDatabase();
                        // One transaction covers all saved links of all things.
                        mDb.beginTransaction();

                        int count = 0;
                        try {
                            for (BGGThing thing : resultingBGGThings) {
                                // Only things parsed as full game data are used here; things from
                                // a collection read are skipped.
                                if (thing.isFullGameData() && thing.getThingLinks() != null) {
                                    for (BGGThingLink thingLink : thing.getThingLinks()) {
                                        String entityType = mapEntityType(thingLink.getType());
                                        if (entityType != null) {
                                            count++;
                                            // count counts the calls to createBggEntityIfNew,
                                            // whether or not a new row resulted.
                                            BggEntityHelper.createBggEntityIfNew(mDb, entityType, thingLink.getObjectId(), thingLink.getObjectName());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failing link is reported to Crashlytics and ends the loop for all
                            // remaining links.
                            FirebaseCrashlytics.getInstance().log("Could not process entities for resultingBGGThings");
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        } finally {
                            // Marking success in finally commits every row written before an
                            // exception ended the loop.
                            mDb.setTransactionSuccessful();
                            mDb.endTransaction();
                            Log.d(getClass().getName(), "Saved " + count + " BggEntity objects for " + resultingBGGThings.size() + " BGGThings.");
                        }
                    }
                });
            }
        }

        // Reached on every path through doCallback, with the merged list, which may be null, and
        // the current error state.
        completionHandler.completion(resultingBGGThings, resultError, errorMessage);
    }

    /**
     * parseXML
     * <p>
     * This function parses the XML returned by the XMLAPI2's interfaces into a structured BGGThing
     * class object.
     */
    private ArrayList<BGGThing> parseXML(XmlPullParser pp) throws Exception {
        // Walks the pull events once and keeps the thing and version being filled in locals. A
        // version or versions start tag turns inVersion on, so item, name, image, thumbnail,
        // yearpublished and link tags fill currentVersion instead of the thing, and the matching
        // end tag turns it off. A thing is only added at the end of its item tag, after defaults
        // are filled in.
        ArrayList<BGGThing> resultArray = new ArrayList<>();

        int eventType = pp.getEventType();
        BGGThing currentThing = null;
        boolean inVersion = false;
        BGGThingVersion currentVersion = null;
        // Poll state: the poll tag gives the name and total votes, each results tag gives the
        // player count, and result tags use all three.
        String currentPollName = null;
        Integer currentPollPlayers = null;
        Integer currentPollVotes = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {

                String s = pp.getName();

                if (s.equals("item")) {

                    // An item inside versions is a version of the current thing, not a new thing.
                    if (inVersion) {
                        currentVersion = new BGGThingVersion();
                        currentVersion.setPublishers(new ArrayList<String>());
                        currentVersion.setLanguages(new ArrayList<String>());
                        currentVersion.setVersionId(Integer.parseInt(pp.getAttributeValue(null, "id")));

                    } else {
                        currentThing = new BGGThing();
                        currentThing.setFullGameData(isFullGameData);
                        currentThing.setVersions(new ArrayList<BGGThingVersion>());
                        currentThing.setDesigners(new ArrayList<String>());

                        // Collection items carry objectid next to a collid, while thing items
                        // carry only id; objectid wins when present.
                        String objectId = pp.getAttributeValue(null, "objectid");
                        String id = pp.getAttributeValue(null, "id");
                        if (objectId == null) {
                            currentThing.setBggId(Integer.parseInt(id));
                        } else {
                            currentThing.setBggId(Integer.parseInt(objectId));
                        }
                        Log.d("BGGThingXMLReader", "parseXML: adding Thing with id " + currentThing.getBggId());
                        String cacheTime = pp.getAttributeValue(null, "cacheTime");
                        if (cacheTime != null && !cacheTime.isEmpty()) {
                            // A fractional cacheTime is cut at the dot, so 123.9 becomes 123.
                            if (cacheTime.contains(".")) {
                                cacheTime = cacheTime.split("\\.")[0];
                            }
                            currentThing.setCacheTime(Long.parseLong(cacheTime));
                        }
                        // collid is only present on collection items; it later keys collectionMap.
                        String collId = pp.getAttributeValue(null, "collid");
                        if (collId != null) {
                            currentThing.setCollectionId(Long.parseLong(collId));
                        }

                        currentThing.setObjectType(pp.getAttributeValue(null, "type"));
                    }

                } else if (s.equals("version") || s.equals("versions")) {
                    inVersion = true;

                } else if (s.equals("imageid")) {
                    String imageIdString = pp.getAttributeValue(null, "value");
                    if (imageIdString != null) {
                        currentThing.setCustomImageId(Integer.parseInt(imageIdString));
                    }

                } else if (s.equals("name")) {
                    // A name with a value attribute is in thing format: primary sets the name of
                    // the thing or version and alternate names are collected for the thing only. A
                    // name without value is in collection format and its text becomes the name.
                    String nameString = pp.getAttributeValue(null, "value");
                    if (nameString != null) {

                        if ("primary".equals(pp.getAttributeValue(null, "type"))) {
                            if (inVersion) {
                                currentVersion.setName(nameString);
                            } else {
                                currentThing.setName(nameString);
                            }
                        } else if (!inVersion && "alternate".equals(pp.getAttributeValue(null, "type"))) {
                            if (currentThing.getAlternateNames() == null) {
                                currentThing.setAlternateNames(new ArrayList<String>());
                            }
                            currentThing.getAlternateNames().add(nameString);
                        }
                    } else {
                        // nextText moves the parser to the end tag, so the event loop goes on
                        // after this element.
                        nameString = pp.nextText();
                        if (inVersion) {
                            currentVersion.setName(nameString);
                        } else {
                            currentThing.setName(nameString);
                        }
                    }
                } else if (s.equals("yearpublished")) {
                    // Takes the value attribute when present, otherwise the element text.
                    String yearPublished = pp.getAttributeValue(null, "value");
                    if (yearPublished == null) {
                        yearPublished = pp.nextText();
                    }
                    if (inVersion) {
                        currentVersion.setYearPublished(yearPublished);
                    } else {
                        currentThing.setYearPublished(yearPublished);
                    }

                } else if (s.equals("releasedate")) {
                    if (!inVersion) {
                        String releaseDate = pp.getAttributeValue(null, "value");
                        if (releaseDate != null) {
                            currentThing.setReleaseDate(releaseDate);
                        }
                    }

                } else if (s.equals("image")) {
                    // image and thumbnail are read as element text for both things and versions.
                    if (inVersion) {
                        currentVersion.setImage(pp.nextText());
                    } else {
                        currentThing.setImage(pp.nextText());
                    }

                } else if (s.equals("thumbnail")) {
                    if (inVersion) {
                        currentVersion.setThumbnail(pp.nextText());
                    } else {
                        currentThing.setThumbnail(pp.nextText());
                    }

                } else if (s.equals("comment")) {
                    currentThing.setComment(pp.nextText());

                } else if (s.equals("wishlistcomment")) {
                    currentThing.setWishlistComment(pp.nextText());

                } else if (s.equals("privatecomment")) {
                    currentThing.setPrivateComment(pp.nextText());

                } else if (s.equals("wantpartslist")) {
                    currentThing.setWantPartsList(pp.nextText());

                } else if (s.equals("haspartslist")) {
                    currentThing.setHasPartsList(pp.nextText());

                } else if (s.equals("conditiontext")) {
                    currentThing.setTradeCondition(pp.nextText());

                } else if (s.equals("barcode")) {
                    currentThing.setBarcode(pp.nextText());

                } else if (s.equals("stats")) {

                    // Collection stats carry player and play-time values as attributes of the
                    // stats tag itself; the thing format uses separate tags handled in the
                    // branches below.
                    if (pp.getAttributeValue(null, "minplayers") != null) {
                        currentThing.setMinPlayers(Integer.parseInt(pp.getAttributeValue(null, "minplayers")));
                    }
                    if (pp.getAttributeValue(null, "maxplayers") != null) {
                        currentThing.setMaxPlayers(Integer.parseInt(pp.getAttributeValue(null, "maxplayers")));
                    }
                    if (pp.getAttributeValue(null, "minplaytime") != null) {
                        currentThing.setMinPlayTime(Integer.parseInt(pp.getAttributeValue(null, "minplaytime")));
                    }
                    if (pp.getAttributeValue(null, "maxplaytime") != null) {
                        currentThing.setMaxPlayTime(Integer.parseInt(pp.getAttributeValue(null, "maxplaytime")));
                    }
                    if (pp.getAttributeValue(null, "playingtime") != null) {
                        currentThing.setPlayingTime(Integer.parseInt(pp.getAttributeValue(null, "playingtime")));
                    }


                } else if (pp.getAttributeValue(null, "value") != null && s.equals("minplayers")) {
                    // The value check comes before the name check, so a tag of this name without a
                    // value attribute matches none of these branches and is skipped.
                    currentThing.setMinPlayers(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (pp.getAttributeValue(null, "value") != null && s.equals("maxplayers")) {
                    currentThing.setMaxPlayers(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (pp.getAttributeValue(null, "value") != null && s.equals("playingtime")) {
                    currentThing.setPlayingTime(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (pp.getAttributeValue(null, "value") != null && s.equals("minplaytime")) {
                    currentThing.setMinPlayTime(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (pp.getAttributeValue(null, "value") != null && s.equals("maxplaytime")) {
                    currentThing.setMaxPlayTime(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (s.equals("minage")) {
                    currentThing.setMinAge(Integer.parseInt(pp.getAttributeValue(null, "value")));

                } else if (s.equals("rating")) {
                    // Ratings and weights are kept as the raw attribute strings.
                    currentThing.setRating(pp.getAttributeValue(null, "value"));

                } else if (s.equals("average")) {
                    currentThing.setAverageRating(pp.getAttributeValue(null, "value"));

                } else if (s.equals("usersrated")) {
                    currentThing.setUsersRated(pp.getAttributeValue(null, "value"));

                } else if (s.equals("bayesaverage")) {
                    currentThing.setBayesAverage(pp.getAttributeValue(null, "value"));

                } else if (s.equals("numweights")) {
                    currentThing.setNumWeights(pp.getAttributeValue(null, "value"));

                } else if (s.equals("averageweight")) {
                    currentThing.setAverageWeight(pp.getAttributeValue(null, "value"));

                } else if (s.equals("rank")) {
                    // Rank entries become links of type rank whose fourth value holds the rank
                    // instead of an inbound flag. Example: a rank with value Not Ranked is stored
                    // with rank 0, and an entry with id 0 is dropped.
                    if (currentThing.getThingLinks() == null) {
                        currentThing.setThingLinks(new ArrayList<BGGThingLink>());
                    }

                    String sId = pp.getAttributeValue(null, "id");
                    String sName = pp.getAttributeValue(null, "friendlyname");
                    String sRank = pp.getAttributeValue(null, "value");

                    if (sId != null && sName != null && sRank != null) {
                        Integer id = Integer.parseInt(sId);
                        Integer value = 0;
                        if (!"Not Ranked".equals(sRank)) {
                            value = Integer.parseInt(sRank);
                        }
                        if (id != 0) {
                            BGGThingLink newLink = new BGGThingLink("rank", id, sName, value);
                            currentThing.getThingLinks().add(newLink);
                        }
                    }

                } else if (s.equals("status")) {

                    // All eight flags are parsed as required integers; hasStatus() later decides
                    // whether the item is kept.
                    currentThing.setStatusOwn(Integer.parseInt(pp.getAttributeValue(null, "own")));
                    currentThing.setStatusPrevOwned(Integer.parseInt(pp.getAttributeValue(null, "prevowned")));
                    currentThing.setStatusForTrade(Integer.parseInt(pp.getAttributeValue(null, "fortrade")));
                    currentThing.setStatusWantInTrade(Integer.parseInt(pp.getAttributeValue(null, "want")));
                    currentThing.setStatusWantToPlay(Integer.parseInt(pp.getAttributeValue(null, "wanttoplay")));
                    currentThing.setStatusWantToBuy(Integer.parseInt(pp.getAttributeValue(null, "wanttobuy")));
                    currentThing.setStatusWishlist(Integer.parseInt(pp.getAttributeValue(null, "wishlist")));
                    currentThing.setStatusPreordered(Integer.parseInt(pp.getAttributeValue(null, "preordered")));

                    String wishlistPriority = pp.getAttributeValue(null, "wishlistpriority");
                    if (wishlistPriority != null) {
                        currentThing.setWishlistPriority(Integer.parseInt(wishlistPriority));
                    }
                    currentThing.setLastModified(pp.getAttributeValue(null, "lastmodified"));


                } else if (s.equals("privateinfo")) {

                    // Private info fields are copied as raw strings and stay null when an
                    // attribute is missing.
                    currentThing.setPricePaid(pp.getAttributeValue(null, "pricepaid"));
                    currentThing.setPricePaidCurrency(pp.getAttributeValue(null, "pp_currency"));
                    currentThing.setQuantity(pp.getAttributeValue(null, "quantity"));
                    currentThing.setAcquisitionDate(pp.getAttributeValue(null, "acquisitiondate"));
                    currentThing.setAcquiredFrom(pp.getAttributeValue(null, "acquiredfrom"));
                    currentThing.setInventoryLocation(pp.getAttributeValue(null, "inventorylocation"));
                    currentThing.setCurrentPrice(pp.getAttributeValue(null, "currvalue"));
                    currentThing.setCurrentPriceCurrency(pp.getAttributeValue(null, "cv_currency"));

                } else if (s.equals("poll")) {
                    currentPollName = pp.getAttributeValue(null, "name");
                    // totalvotes is kept for this poll's result tags, where it becomes the entry
                    // under key 0 of the vote maps.
                    currentPollVotes = Integer.parseInt(pp.getAttributeValue(null, "totalvotes"));

                } else if (s.equals("results")) {
                    String sNumPlayers = pp.getAttributeValue(null, "numplayers");
                    // An open-ended count such as 4+ is stored under key 99; a missing numplayers
                    // keeps the previous count.
                    if (sNumPlayers != null && sNumPlayers.contains("+")) {
                        sNumPlayers = "99";
                    }
                    currentPollPlayers = sNumPlayers != null ? Integer.valueOf(sNumPlayers) : currentPollPlayers;

                } else if (s.equals("result")) {
                    if (currentPollName != null) {
                        // Player-count votes build a map from player count to three numbers, best,
                        // recommended and not recommended, with key 0 holding a one-element list
                        // of the poll's total votes. Example: a poll of 20 votes whose results for
                        // 3 have Best 5, Recommended 10 and Not Recommended 2 gives {0: [20], 3:
                        // [5, 10, 2]}.
                        if ("suggested_numplayers".equals(currentPollName) && currentPollPlayers != null && currentPollPlayers != 0) {
                            if (currentThing.getSuggestedPlayersDict() == null) {
                                currentThing.setSuggestedPlayersDict(new HashMap<Integer, List<Integer>>());
                                if (currentPollVotes == null) {
                                    currentPollVotes = 0;
                                }
                                currentThing.getSuggestedPlayersDict().put(0, Collections.singletonList(currentPollVotes));
                            }
                            List<Integer> votes = currentThing.getSuggestedPlayersDict().get(currentPollPlayers);
                            if (votes == null) {
                                // Arrays.asList gives a fixed-size list whose elements can still
                                // be replaced, which is all the code below does.
                                votes = Arrays.asList(0, 0, 0);
                                currentThing.getSuggestedPlayersDict().put(currentPollPlayers, votes);
                            }

                            String sNumVotes = pp.getAttributeValue(null, "numvotes");
                            int numVotes = Integer.parseInt(sNumVotes);
                            String result = pp.getAttributeValue(null, "value");

                            if ("Best".equals(result)) {
                                votes.set(0, numVotes);
                            }
                            if ("Recommended".equals(result)) {
                                votes.set(1, numVotes);
                            }
                            if ("Not Recommended".equals(result)) {
                                votes.set(2, numVotes);
                            }

                        } else if ("suggested_playerage".equals(currentPollName)) {
                            // Age votes map age to votes, with key 0 holding the poll total.
                            // Example: value 12 and up with 7 votes puts 12 to 7, because only the
                            // first space-separated word is parsed.
                            if (currentThing.getSuggestedAgeDict() == null) {
                                currentThing.setSuggestedAgeDict(new HashMap<Integer, Integer>());
                                currentThing.getSuggestedAgeDict().put(0, currentPollVotes);
                            }

                            String sNumVotes = pp.getAttributeValue(null, "numvotes");
                            Integer numvotes = sNumVotes == null ? null : Integer.parseInt(sNumVotes);

                            String sNumAge = pp.getAttributeValue(null, "value");

                            Integer nAge = null;
                            if (sNumAge != null && !sNumAge.isEmpty()) {
                                sNumAge = sNumAge.split(" ")[0];
                                nAge = Integer.parseInt(sNumAge);
                            }

                            if (nAge != null && numvotes != null) {
                                currentThing.getSuggestedAgeDict().put(nAge, numvotes);
                            }


                        } else if ("language_dependence".equals(currentPollName)) {
                            // Language dependence votes map level to votes; level 0 is not stored
                            // because key 0 holds the poll total.
                            if (currentThing.getLanguageDependenceDict() == null) {
                                currentThing.setLanguageDependenceDict(new HashMap<Integer, Integer>());
                                currentThing.getLanguageDependenceDict().put(0, currentPollVotes);
                            }

                            String sNumVotes = pp.getAttributeValue(null, "numvotes");
                            Integer numvotes = sNumVotes == null ? null : Integer.parseInt(sNumVotes);

                            String sLevel = pp.getAttributeValue(null, "level");

                            Integer nLevel = sLevel == null ? null : Integer.parseInt(sLevel);

                            if (nLevel != null && nLevel != 0 && numvotes != null) {
                                currentThing.getLanguageDependenceDict().put(nLevel, numvotes);
                            }
                        }
                    }

                } else if (s.equals("link")) {
                    // Outside versions, links set the expansion and base game flags and are kept
                    // as BGGThingLink with the inbound flag as value; inside versions only
                    // publisher and language names are kept.
                    String type = pp.getAttributeValue(null, "type");
                    if (!inVersion) {
                        String sId = pp.getAttributeValue(null, "id");
                        String sName = pp.getAttributeValue(null, "value");
                        String inboundStr = pp.getAttributeValue(null, "inbound");
                        // Example: a boardgameexpansion link with inbound true marks the thing as
                        // an expansion, and the same link without inbound marks that it has
                        // expansions.
                        int inbound = "true".equals(inboundStr) ? 1 : 0;

                        if ("boardgameexpansion".equals(type)) {
                            if (inbound == 1) {
                                currentThing.setIsExpansion(true);
                            } else {
                                currentThing.setHasExpansions(true);
                            }

                        } else if ("boardgameintegration".equals(type)) {
                            currentThing.setIsBaseGame(true);
                            currentThing.setIsExpansion(true);

                        } else if ("boardgame".equals(type)) {
                            currentThing.setIsExpansion(true); // if this links to a boardgame, it must be the base game.
                            if (inbound == 0) {
                                currentThing.setIsBaseGame(true);
                            }

                        } else if ("boardgamedesigner".equals(type)) {
                            // Designer names are also collected as plain strings, besides being
                            // stored as links below.
                            currentThing.getDesigners().add(pp.getAttributeValue(null, "value"));

                        }

                        if (currentThing.getThingLinks() == null) {
                            currentThing.setThingLinks(new ArrayList<BGGThingLink>());
                        }

                        // Links missing type, id or name, and links with id 0, are not stored.
                        if (type != null && sId != null && sName != null) {
                            int id = Integer.parseInt(sId);

                            if (id != 0) {
                                BGGThingLink newLink = new BGGThingLink(type, id, sName, inbound);

                                currentThing.getThingLinks().add(newLink);
                            }
                        }

                    } else {
                        if ("boardgamepublisher".equals(type)) {
                            currentVersion.getPublishers().add(pp.getAttributeValue(null, "value"));

                        } else if ("language".equals(type)) {
                            currentVersion.getLanguages().add(pp.getAttributeValue(null, "value"));
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String s = pp.getName();

                // Item end tags are ignored while no thing is open.
                if (s.equals("item") && currentThing != null) {

                    if (inVersion) {
                        // The finished version is attached to the thing it is nested in.
                        currentThing.getVersions().add(currentVersion);
                        currentVersion = null;

                    } else {
                        // Fill in defaults for values not set by the item's data.
                        if (currentThing.getExpansion() == null) {
                            currentThing.setIsExpansion(false);
                        }
                        // Example: a thing with no links ends as no expansion, base game true and
                        // no expansions; one with only an inbound boardgameexpansion link ends as
                        // an expansion with base game false.
                        if (!currentThing.getExpansion()) {
                            currentThing.setIsBaseGame(true);
                        }
                        if (currentThing.getBaseGame() == null) {
                            currentThing.setIsBaseGame(false);
                        }
                        if (currentThing.getHasExpansions() == null) {
                            currentThing.setHasExpansions(false);
                        }

                        // Skip items without status data, unless skipping is disabled
                        // (as when reading details for specific IDs, which carry no status data).
                        if (!skipItemsWithoutStatus || currentThing.hasStatus()) {
                            resultArray.add(currentThing);

                            // Only kept items enter collectionMap, and only with a positive
                            // collid.
                            if (currentThing.getCollectionId() != null && currentThing.getCollectionId() > 0) {
                                collectionMap.put(currentThing.getCollectionId(), currentThing);
                            }
                        }

                        currentThing = null;
                    }

                } else if (s.equals("version") || s.equals("versions")) {
                    inVersion = false;
                } else if (s.equals("poll")) {
                    // Clearing the poll name makes result tags outside a poll do nothing.
                    currentPollName = null;

                } else if (s.equals("results")) {
                    // Clearing the player count keeps it from carrying over into the next results
                    // group.
                    currentPollPlayers = null;

                }
            }

            eventType = pp.next();

        }

        // Set by every completed parse, including the cache parse, before the callback has run.
        resultDone = true;

        return resultArray;

    }


    // region : getters and setters

    public boolean waitingForResults() {
        return waitingForResults;
    }

    public void cancel() {
        // Only raises the flag; the read ends at the next check in doReadCollection.
        cancelled = true;
    }

    public boolean done() {
        // true after a parse finished or a read failed; a cancelled read leaves it false.
        return this.resultDone;
    }

    public boolean error() {
        return this.resultError;
    }

    public String errorMessage() {
        return this.errorMessage;
    }

    public String calledUrl() {
        return this.calledUrl;
    }

    public boolean isSkipItemsWithoutStatus() {
        return skipItemsWithoutStatus;
    }

    public void setSkipItemsWithoutStatus(boolean skipItemsWithoutStatus) {
        this.skipItemsWithoutStatus = skipItemsWithoutStatus;
    }

    public Map<Long, BGGThing> getCollectionMap() {
        // Returns the live map, which keeps growing across reads on this instance.
        return collectionMap;
    }

    public void setCollectionMap(Map<Long, BGGThing> collectionMap) {
        // Replacing the map lets a caller share it between readers or start from an empty one.
        this.collectionMap = collectionMap;
    }

    // endregion

}
