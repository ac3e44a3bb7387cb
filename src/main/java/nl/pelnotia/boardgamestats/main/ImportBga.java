/*
 * Signs in to Board Game Arena over HTTPS and lists the user's finished tables as importable plays
 * for the online-import settings screen. start fetches the home page to learn the base URL, the
 * game catalogue and a request token. doBgaLoginPost then posts the stored credentials,
 * doBgaLoginGet fetches a fresh token, and loadBgaData pulls pages of tables until it hands the
 * list to the callback. Each step runs on its own single-thread executor and starts the next one
 * itself. Steps share cookies only through shared preferences: each step reads the stored cookie
 * string before its request and writes the merged cookies back before starting the next step.
 * doImport later turns the chosen plays into JSON for the receive-plays popup, and doBgaLoginOld
 * and doBgaLoginPostOld chain a form-based version of the same token-then-post login.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.ImportExportHelper;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.fragments.ReceivePlaysFragment;
import nl.pelnotia.boardgamestats.fragments.SettingsImportYucataBgaFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one import session's state in fields that the login chain fills in and later calls read.
 * callback, baseUrl, requestToken, playerId and bgaGameMap are all set by start or the steps it
 * triggers, so reload, loadAll and doImport depend on a completed start.
 */
public class ImportBga implements SettingsImportYucataBgaFragment.OnlinePlayImporter {

    /**
     * Shared-preferences key of the session cookies, stored as "name=value;" pairs written by
     * cookieMapToString and parsed back by cookieStringToMap at the start of each request step.
     */
    private static final String BGA_COOKIE_STRING = "bgaCookieString";
    /**
     * Preference key of a comma-separated list that loadBgaData compares against each table id. An
     * absent value reads as an empty string, whose single empty entry matches no table id.
     */
    public static final String BGA_IGNORED_GAME_IDS = "bgaIgnoredGameIds";
    /**
     * Credential keys are read and written only through the secure preference helpers, and logout
     * clears both.
     */
    public static final String PREFS_BGA_PASSWORD = "bgaPassword";
    public static final String PREFS_BGA_USERNAME = "bgaUsername";
    /**
     * Username from the login response; each login post assigns it whether or not the login
     * succeeded.
     */
    private String loggedInPlayerName;
    /**
     * BGA user id from the login response. It is null until a login post has run, then used as the
     * player parameter of the table query and passed to doImport.
     */
    private Integer playerId;
    /**
     * Token sent as the x-request-token header. It is replaced by each step that scrapes one,
     * first the home page in start and then the login page in doBgaLoginGet, so table requests use
     * the latest.
     */
    private String requestToken;
    /**
     * Game catalogue keyed by BGA game id, each entry holding "bggId" (Integer) and "name"
     * (String). start rebuilds it, loadBgaData takes display names from it and doImport passes it
     * on.
     */
    private HashMap<Integer, HashMap<String, Object>> bgaGameMap = new HashMap<>();

    /**
     * Merges raw Set-Cookie header values into the map by splitting each on ';' and keeping only
     * pieces that split into exactly two parts on '='. Attribute pairs such as " path=/" pass the
     * same test and are stored under their key, including the leading space, while bare flags like
     * HttpOnly are dropped. A later header overwrites an earlier value with the same key.
     */
    private static void addCookieStringsToMap(List<String> cookieStrings, HashMap<String, String> map) {
        for (String s : cookieStrings) {
            String[] split = s.split(";");
            for (String v : split) {
                String[] keyValue = v.split("=");
                if (keyValue.length == 2) {
                    map.put(keyValue[0], keyValue[1]);
                }
            }
        }
    }

    /**
     * Builds a Cookie header from raw Set-Cookie strings by keeping each string's text before its
     * first ';' and joining non-empty pieces with "; ". For example, ["a=1; path=/", "b=2;
     * HttpOnly"] gives "a=1; b=2", and a null list gives an empty string.
     */
    private static String cookieListToCookieString(List<String> cookiesList) {
        StringBuilder cookies = new StringBuilder("");
        if (cookiesList != null) {
            for (String s : cookiesList) {
                String cookie = s.substring(0, s.indexOf(";"));
                if (cookie.length() > 0) {
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(cookie);
                }
            }
        }
        return cookies.toString();
    }

    /**
     * Serialises the map as "key=value;" with no spaces and a trailing ';', in HashMap iteration
     * order. {a=1, b=2} gives "a=1;b=2;" or "b=2;a=1;", and the server-side order does not matter.
     * This same string is both the stored preference and the Cookie header of redirect requests.
     */
    private static String cookieMapToString(HashMap<String, String> cookiesMap) {
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, String> entry : cookiesMap.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * Parses the stored string back into a map, giving an empty map for null. For
     * "a=1;b=deleted;c" the result is {a=1}: c has no '=' and b's value contains "deleted", so
     * neither is sent again.
     */
    private static HashMap<String, String> cookieStringToMap(String cookieString) {
        HashMap<String, String> cookies = new HashMap<>();
        if (cookieString != null) {
            String[] split = cookieString.split(";");
            for (String s : split) {
                String[] keyValue = s.split("=");
                if (keyValue.length == 2 && !keyValue[1].contains("deleted")) {
                    cookies.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return cookies;
    }

    /**
     * Final login step: loads the login page with the session cookies to scrape a fresh request
     * token, then starts loading table pages from page 1 on the main thread. Any failure is
     * reported as NotLoggedIn.
     */
    private void doBgaLoginGet(Context context, String baseUrl) {

        // The handler brings the callback and the next step back onto the main thread from the
        // worker.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Read at call time so it includes the cookies that doBgaLoginPost saved just before
        // calling this method.
        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {

            HttpsURLConnection connection = null;
            HttpsURLConnection redir = null;
            int responseCode = 0;
            String result = null;

            try {

                URL url = new URL("https://boardgamearena.com/?page=login");
                // Step 1 - Start Get
                connection = (HttpsURLConnection) url.openConnection();
                // Automatic redirects are off so that Set-Cookie headers on the redirect response
                // can be merged before the single hop below is followed by hand.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                // The first request sends the stored string unchanged, while the redirect request
                // sends the map that also holds the redirect's new cookies.
                if (cookieString != null && cookieString.length() > 0) {
                    connection.setRequestProperty("Cookie", cookieString);
                }
                responseCode = connection.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }
                    String locationUrl = connection.getHeaderField("Location");
                    // A relative Location such as /x is made absolute with this request's protocol
                    // and host.
                    if (!locationUrl.startsWith("http")) {
                        locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                    }
                    // The target is forced to https because the new connection is cast to
                    // HttpsURLConnection, and an http URL would make that cast throw.
                    if (locationUrl.startsWith("http://")) {
                        locationUrl = "https://" + locationUrl.substring(7);
                    }
                    URL newUrl = new URL(locationUrl);
                    // Only this one hop is handled by hand; the new connection keeps
                    // HttpURLConnection's default redirect handling, so cookies from any further
                    // hop are not captured here.
                    redir = (HttpsURLConnection) newUrl.openConnection();
                    redir.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    if (cookies.size() > 0) {
                        redir.setRequestProperty("Cookie", cookieMapToString(cookies));
                    }
                    redir.setRequestProperty("Accept-encoding", "gzip");
                    connection.disconnect();
                    connection = redir;
                    responseCode = connection.getResponseCode();
                }

                connection.getResponseMessage();
                result = readData(connection);

                // Cookies set by the final response are merged too, so both hops' cookies end up
                // in preferences.
                List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                if (responseCookies != null) {
                    addCookieStringsToMap(responseCookies, cookies);
                }

                // Saved before the token check so loadBgaData, which reads cookies from
                // preferences, sees them.
                AppUtils.setSharedPreferenceString(context, ImportBga.BGA_COOKIE_STRING, cookieMapToString(cookies));

            } catch (final Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // For a page containing "requestToken: 'abc'", pos + 15 skips the 15-character marker
            // and the next quote ends the token, giving abc.
            if (result != null && responseCode == 200) {
                int pos = result.indexOf("requestToken: '");
                if (pos > -1) {
                    result = result.substring(pos + 15);
                    pos = result.indexOf("'");
                    if (pos > -1) {
                        requestToken = result.substring(0, pos);
                        // Posted to the main thread: status goes back to Loading and page 1 is
                        // fetched in incremental mode.
                        handler.post(() -> {
                            callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
                            loadBgaData(context, 1, false);
                        });
                        return;
                    }
                }
            }
            // Non-200 status, an exception or a missing token all end here as NotLoggedIn with no
            // message.
            handleNoResult(false, null);
        });
    }

    /**
     * Form-based login start: fetches the account page under baseUrl with a cache-busting
     * timestamp, scrapes the hidden request_token input and then calls doBgaLoginPost.
     */
    private void doBgaLoginOld(Context context, String baseUrl, String username, String password) {

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Loading is posted before the network call so the UI shows progress while the worker
        // runs.
        handler.post(() -> callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null));
        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The millisecond timestamp makes each URL unique so no cached copy is returned.
        String loginUrl = baseUrl + "account?refreshtemplate=1&dojo.preventCache=" + new Date().getTime();
        executorService.execute(() -> {

            HttpsURLConnection connection = null;
            HttpsURLConnection redir = null;
            String result = null;
            int responseCode = 0;

            try {
                URL url = new URL(loginUrl);
                // Step 1 - Start Get
                connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    connection.setRequestProperty("Cookie", cookieString);
                }
                responseCode = connection.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }
                    String locationUrl = connection.getHeaderField("Location");
                    if (!locationUrl.startsWith("http")) {
                        locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                    }
                    if (locationUrl.startsWith("http://")) {
                        locationUrl = "https://" + locationUrl.substring(7);
                    }
                    URL newUrl = new URL(locationUrl);
                    redir = (HttpsURLConnection) newUrl.openConnection();
                    if (cookies.size() > 0) {
                        redir.setRequestProperty("Cookie", cookieMapToString(cookies));
                    }
                    redir.setRequestProperty("Accept-encoding", "gzip");
                    redir.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    connection.disconnect();
                    connection = redir;
                    responseCode = connection.getResponseCode();
                }

                connection.getResponseMessage();
                result = readData(connection);

                List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                if (responseCookies != null) {
                    addCookieStringsToMap(responseCookies, cookies);
                }

                AppUtils.setSharedPreferenceString(context, ImportBga.BGA_COOKIE_STRING, cookieMapToString(cookies));

            } catch (final Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (result != null && responseCode == 200) {
                // 68 is the length of the marker up to and including value=' . For value='xyz' the
                // substring starts at x and the next quote ends the token, giving xyz.
                int pos = result.indexOf("<input type='hidden' name='request_token' id='request_token' value='");
                if (pos > -1) {
                    result = result.substring(pos + 68);
                    pos = result.indexOf("'");
                    if (pos > -1) {
                        requestToken = result.substring(0, pos);
                        // Runs on this worker thread; doBgaLoginPost only builds the request here
                        // and does its network work on a new executor.
                        doBgaLoginPost(context, baseUrl, username, password);
                        return;
                    }
                }
            }
            // Failures in this step count as NotLoggedIn, not as a failed login.
            handleNoResult(false, null);
        });
    }

    /**
     * Posts the stored username and password with the current request token and reads the user id
     * from the JSON reply. Success continues to doBgaLoginGet; every failure is reported as
     * FailedLogin.
     */
    private void doBgaLoginPost(Context context, String baseUrl, String username, String password) {

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null));
        // Read on the calling thread after start has saved the home-page cookies, so the login
        // request carries them.
        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            String loginUrl = baseUrl  + "account/auth/loginUserWithPassword.html";
            // Username and password are URL-encoded and the token is inserted as is. User "a b"
            // with password "p&q" and token T gives
            // username=a+b&password=p%26q&remember_me=true&request_token=T.
            String body = String.format("username=%1$s&password=%2$s&remember_me=true&request_token=%3$s",
                            URLEncoder.encode(username, "UTF-8"),
                            URLEncoder.encode(password, "UTF-8"),
                            requestToken);
            executorService.execute(() -> {

                HttpsURLConnection connection = null;
                HttpsURLConnection redir = null;
                int responseCode = 0;

                try {

                    URL url = new URL(loginUrl);
                    // Step 1 - Login Post
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // The token is sent both in the body and in this header.
                    connection.setRequestProperty("x-request-token", requestToken);
                    connection.setRequestProperty("Accept-encoding", "gzip");
                    connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    if (cookieString != null && cookieString.length() > 0) {
                        connection.setRequestProperty("Cookie", cookieString);
                    }
                    // Output must be enabled before getOutputStream, and closing the stream before
                    // getResponseCode completes the body.
                    connection.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(body.getBytes());
                    out.close();

                    responseCode = connection.getResponseCode();
                    if (responseCode == 302 || responseCode == 301) {
                        List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                        if (responseCookies != null) {
                            addCookieStringsToMap(responseCookies, cookies);
                        }
                        String locationUrl = connection.getHeaderField("Location");
                        // A redirect whose Location contains AuthenticationFailed means rejected
                        // credentials; the return still runs the finally block that disconnects.
                        if (locationUrl != null && locationUrl.contains("AuthenticationFailed")) {
                            handleNoResult(true, null);
                            return;
                        }
                        locationUrl = connection.getHeaderField("Location");
                        // A redirect without Location throws here and ends in the catch below as a
                        // failed login.
                        if (!locationUrl.startsWith("http")) {
                            locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                        }
                        if (locationUrl.startsWith("http://")) {
                            locationUrl = "https://" + locationUrl.substring(7);
                        }
                        URL newUrl = new URL(locationUrl);
                        // The redirect is followed with a fresh connection that uses the default
                        // GET method and does not resend the form body.
                        redir = (HttpsURLConnection) newUrl.openConnection();
                        if (cookies.size() > 0) {
                            redir.setRequestProperty("Cookie", cookieMapToString(cookies));
                        }
                        redir.setRequestProperty("Accept-encoding", "gzip");
                        redir.setRequestProperty("User-agent", AppUtils.getUserAgent());
                        connection.disconnect();
                        connection = redir;
                        responseCode = connection.getResponseCode();
                    }

                    connection.getResponseMessage();
                    String result = readData(connection);

                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }

                    // Saved before doBgaLoginGet runs, because that step reads its cookies from
                    // preferences.
                    AppUtils.setSharedPreferenceString(context, ImportBga.BGA_COOKIE_STRING, cookieMapToString(cookies));

                    // Expects {"data":{"success":true,"username":...,"user_id":N}}. With user_id
                    // 123 playerId becomes 123 and the chain continues; a missing user_id leaves
                    // id null and the login fails.
                    if (result != null && responseCode == 200) {
                        JSONObject jsonResult = new JSONObject(result);
                        JSONObject infos = jsonResult.optJSONObject("data");
                        if (infos != null) {
                            boolean success = infos.optBoolean("success");
                            String infoName = infos.has("username") ? infos.optString("username") : null;
                            Integer id = infos.has("user_id") ? infos.optInt("user_id") : null;
                            // Both fields are assigned before the success check, so a failed reply
                            // can set them to null or 0.
                            playerId = id;
                            loggedInPlayerName = infoName;
                            if (success && id != null && id > 0) {
                                doBgaLoginGet(context, baseUrl);
                                return;
                            }
                        }
                        handleNoResult(true, null);
                        return;
                    }
                    // A non-200 reply also counts as a failed login here, unlike the GET steps,
                    // which report NotLoggedIn.
                    handleNoResult(true, null);
                } catch (final Exception e) {
                    e.printStackTrace();
                    handleNoResult(true, null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        } catch (final Exception e) {
            Log.d("ImportBga", "Exception logging in: " + e);
            handleNoResult(true, null);
        }
    }

    /**
     * Form-based login post to account/account/login.html with email, password and token fields.
     * It reads the name and id from data.infos and continues to doBgaLoginGet on success.
     */
    private void doBgaLoginPostOld(Context context, String baseUrl, String username, String password) {

        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null));
        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            String loginUrl = baseUrl  + "account/account/login.html";
            // Locale.US keeps the %4$d timestamp in ASCII digits whatever the device locale.
            String body = String.format(Locale.US, "email=%1$s&password=%2$s&rememberme=on&redirect=join&request_token=%3$s&form_id=loginform&dojo.preventCache=%4$d",
                            URLEncoder.encode(username, "UTF-8"),
                            URLEncoder.encode(password, "UTF-8"),
                            requestToken,
                            new Date().getTime());
            executorService.execute(() -> {

                HttpsURLConnection connection = null;
                HttpsURLConnection redir = null;
                int responseCode = 0;

                try {

                    URL url = new URL(loginUrl);
                    // Step 1 - Login Post
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // This header marks the post as an XMLHttpRequest call, and the reply is
                    // parsed as JSON below.
                    connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
                    connection.setRequestProperty("x-request-token", requestToken);
                    connection.setRequestProperty("Accept-encoding", "gzip");
                    connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    if (cookieString != null && cookieString.length() > 0) {
                        connection.setRequestProperty("Cookie", cookieString);
                    }
                    connection.setDoOutput(true);
                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(body.getBytes());
                    out.close();

                    responseCode = connection.getResponseCode();
                    if (responseCode == 302 || responseCode == 301) {
                        List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                        if (responseCookies != null) {
                            addCookieStringsToMap(responseCookies, cookies);
                        }
                        String locationUrl = connection.getHeaderField("Location");
                        if (locationUrl != null && locationUrl.contains("AuthenticationFailed")) {
                            handleNoResult(true, null);
                            return;
                        }
                        locationUrl = connection.getHeaderField("Location");
                        if (!locationUrl.startsWith("http")) {
                            locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                        }
                        if (locationUrl.startsWith("http://")) {
                            locationUrl = "https://" + locationUrl.substring(7);
                        }
                        URL newUrl = new URL(locationUrl);
                        redir = (HttpsURLConnection) newUrl.openConnection();
                        if (cookies.size() > 0) {
                            redir.setRequestProperty("Cookie", cookieMapToString(cookies));
                        }
                        redir.setRequestProperty("Accept-encoding", "gzip");
                        redir.setRequestProperty("User-agent", AppUtils.getUserAgent());
                        connection.disconnect();
                        connection = redir;
                        responseCode = connection.getResponseCode();
                    }

                    connection.getResponseMessage();
                    String result = readData(connection);

                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }

                    AppUtils.setSharedPreferenceString(context, ImportBga.BGA_COOKIE_STRING, cookieMapToString(cookies));

                    if (result != null && responseCode == 200) {
                        JSONObject jsonResult = new JSONObject(result);
                        JSONObject infos = jsonResult.optJSONObject("data");
                        if (infos != null) {
                            boolean success = infos.optBoolean("success");
                            // The user details are nested one level deeper than in doBgaLoginPost.
                            // optInt returns 0 when id is absent, so the id > 0 test rejects a
                            // reply without an id.
                            infos = infos.optJSONObject("infos");
                            String infoName = (infos == null ? null : infos.optString("name"));
                            Integer id = (infos == null ? null : infos.optInt("id"));
                            playerId = id;
                            loggedInPlayerName = infoName;
                            if (success && id != null && id > 0) {
                                doBgaLoginGet(context, baseUrl);
                                return;
                            }
                        }
                        handleNoResult(true, null);
                        return;
                    }
                    handleNoResult(true, null);
                } catch (final Exception e) {
                    e.printStackTrace();
                    handleNoResult(true, null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            });
        } catch (final Exception e) {
            Log.d("ImportBga", "Exception logging in: " + e);
            handleNoResult(true, null);
        }
    }

    /**
     * Maps the flag to FailedLogin (true) or NotLoggedIn (false) and posts the status through the
     * main looper, so worker threads can call it directly.
     */
    private void handleNoResult(boolean loginFailed, String responseMessage) {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(() -> callback.statusChanged(
                (loginFailed ?
                        SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.FailedLogin :
                        SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.NotLoggedIn),
                responseMessage)
        );
    }

    /**
     * Set by start from the home-page redirect or a fixed default, always ending in '/', so login
     * paths are appended without a leading slash.
     */
    private String baseUrl;
    /**
     * True when the most recently parsed page held no tables; passed to importDone.
     */
    private boolean lastPageWasEmpty;
    /**
     * Number of the last page that returned status 200, recorded before parsing. It stays 0 until
     * a page loads, so loadAll's first request is then page 1.
     */
    private int lastLoadedPage;
    /**
     * Fetches one page of the player's finished tables, turns each table into an
     * ImportedOnlinePlay in loadedPlays, and either posts the next page or reports the whole list.
     * Each page runs on a new executor started from the main thread.
     */
    private void loadBgaData(Context context, int page, boolean loadAll) {

        Log.d("ImportBga", "Loading BGA tables for playerId " + playerId + ", page " + page);
        // Page 1 starts a fresh list; later pages append, which lets loadAll extend the list
        // already shown.
        if (page == 1) {
            loadedPlays.clear();
        }
        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        String extra = "";
        // For selected year Y, start is midnight on the first of January of Y and end the same
        // moment of Y+1, both in the device's time zone. Milliseconds left over from the current
        // time are cut off by the division by 1000.
        if (selectedYear != null) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, selectedYear);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            Date start = c.getTime();
            c.set(Calendar.YEAR, selectedYear + 1);
            Date end = c.getTime();
            extra = "&start_date=" + (start.getTime() / 1000) + "&end_date=" + (end.getTime() / 1000);
        }
        // Asks for finished tables of playerId against any opponent, with an optional date range
        // and a cache-busting timestamp.
        String urlString = String.format(Locale.US, "https://boardgamearena.com/gamestats/gamestats/getGames.html?player=%1$d&page=%2$d&opponent_id=0%3$s&finished=1&updateStats=0&dojo.preventCache=%4$d", playerId, page, extra, new Date().getTime());

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        executorService.execute(() -> {

            HttpsURLConnection connection = null;
            HttpsURLConnection redir = null;
            int responseCode = 0;
            String result = null;
            URL newUrl;

            try {

                URL url = new URL(urlString);
                // Step 1 - Start Get
                connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("x-requested-with", "XMLHttpRequest");
                // Uses the token from doBgaLoginGet, which is newer than the home-page token.
                connection.setRequestProperty("x-request-token", requestToken);
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    connection.setRequestProperty("Cookie", cookieString);
                }
                responseCode = connection.getResponseCode();
                if (responseCode == 302 || responseCode == 301) {
                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }
                    String locationUrl = connection.getHeaderField("Location");
                    if (!locationUrl.startsWith("http")) {
                        locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                    }
                    if (locationUrl.startsWith("http://")) {
                        locationUrl = "https://" + locationUrl.substring(7);
                    }
                    newUrl = new URL(locationUrl);
                    redir = (HttpsURLConnection) newUrl.openConnection();
                    if (cookies.size() > 0) {
                        redir.setRequestProperty("Cookie", cookieMapToString(cookies));
                    }
                    redir.setRequestProperty("Accept-encoding", "gzip");
                    redir.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    connection.disconnect();
                    connection = redir;
                    responseCode = connection.getResponseCode();
                }

                connection.getResponseMessage();
                result = readData(connection);

                List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                if (responseCookies != null) {
                    addCookieStringsToMap(responseCookies, cookies);
                }

                // Unlike the login steps, this step writes cookies back only when the map is
                // non-empty.
                if (cookies.size() > 0) {
                    AppUtils.setSharedPreferenceString(context, BGA_COOKIE_STRING, cookieMapToString(cookies));
                }

                // Non-200 or a missing body is reported as NotLoggedIn and no further pages are
                // requested.
                if (result == null || responseCode != 200) {
                    handleNoResult(false, null);
                    return;
                }
                lastLoadedPage = page;
                // Parse JSON
                DataLoader dataLoader = AppUtils.getDataLoader(context);
                try {
                    JSONObject parsedResult = new JSONObject(result);
                    // A server error is only logged; parsing continues and usually ends at the
                    // missing tables check.
                    if (parsedResult.has("error")) {
                        Log.d("ImportBga", "Returned error: " + parsedResult.getString("error"));
                    }
                    JSONObject data = parsedResult.optJSONObject("data");
                    JSONArray tables = (data == null ? null : data.optJSONArray("tables"));
                    // A reply without data.tables is treated as not logged in.
                    if (tables == null) {
                        handleNoResult(false, null);
                        return;
                    } else {
                        String ignoredIdsStr = AppUtils.getSharedPreferenceString(context, BGA_IGNORED_GAME_IDS, "");
                        List<String> ignoredGameIds = Arrays.asList(ignoredIdsStr.split(","));
                        // Reflects only the page just parsed, so after paging it describes the
                        // final page.
                        lastPageWasEmpty = (tables.length() == 0);
                        int imported = 0;
                        for (int i = 0; i < tables.length(); i++) {
                            JSONObject table = tables.getJSONObject(i);
                            int tableId = table.getInt("table_id");
                            // Tables with id 0 are skipped, do not count toward paging and are not
                            // listed.
                            if (tableId != 0) {
                                // The table id is the import id of previously imported plays, so a
                                // match marks the row as imported and carries that play's uuid.
                                Play play = dataLoader.getPlayWithImportPlayId(tableId);
                                SettingsImportYucataBgaFragment.ImportedOnlinePlay onlinePlay = new SettingsImportYucataBgaFragment.ImportedOnlinePlay();
                                int gameId = table.getInt("game_id");
                                HashMap<String, Object> bgaGame = bgaGameMap.get(gameId);
                                onlinePlay.jsonObject = table;
                                // The catalogue name from start wins; the table's own game_name is
                                // used when the game is unknown or has an empty name.
                                onlinePlay.gameName = (bgaGame == null ? null : (String)bgaGame.get("name"));
                                if (onlinePlay.gameName == null || onlinePlay.gameName.length() == 0) {
                                    onlinePlay.gameName = table.optString("game_name");
                                }
                                onlinePlay.imported = (play != null);
                                // Compared as a decimal string, the same form importerUniqueId
                                // uses.
                                onlinePlay.ignored = ignoredGameIds.contains("" + tableId);
                                onlinePlay.existingPlayUuid = (play == null ? null : play.getUuid());
                                onlinePlay.importerUniqueId = "" + tableId;
                                // end is in Unix seconds; a missing end gives time 0.
                                onlinePlay.playDateTime = new Date(table.optLong("end") * 1000);
                                // "A,B" becomes "A, B" for display.
                                onlinePlay.playerNames = table.getString("player_names").replace(",", ", ");
                                loadedPlays.add(onlinePlay);
                                // In incremental mode only new, non-ignored tables count; with
                                // loadAll every listed table counts.
                                if (loadAll || (!onlinePlay.imported && !onlinePlay.ignored)) {
                                    imported++;
                                }
                            }
                        }
                        // Without loadAll, paging stops at page 10 or at the first page with no
                        // new, non-ignored tables. For example, if page 3 holds only imported
                        // tables, pages 1 to 3 are listed. With loadAll, paging stops only at a
                        // page with no listed tables.
                        if (imported > 0 && (page < 10 || loadAll)) {
                            // load next page
                            handler.post(() -> loadBgaData(context, page + 1, loadAll));
                            return;
                        }
                    }
                } catch (final Exception e) {
                    handleNoResult(false, null);
                    return;
                }

            } catch (final Exception e) {
                e.printStackTrace();
                handleNoResult(false, null);
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Hands the full list gathered over all pages to the callback, then marks the status
            // Done, both on the main thread.
            handler.post(() -> {
                Log.d("ImportBga", "Loaded " + loadedPlays.size() + " BGA tables.");
                callback.importDone(loadedPlays, lastPageWasEmpty);
                callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Done, null);
            });
        });
    }

    /**
     * Merges two "k=v;" cookie strings, with newValue winning on shared keys. "a=1;b=2;" merged
     * with "b=3;" gives a=1 and b=3 in map order, each followed by ';'.
     */
    private static String mergeCookies(String oldValue, String newValue) {
        HashMap<String, String> cookies = new HashMap<>();
        String[] split = oldValue.split(";");
        for (String s : split) {
            String[] sa = s.split("=");
            if (sa.length == 2) {
                cookies.put(sa[0], sa[1]);
            }
        }
        split = newValue.split(";");
        for (String s : split) {
            String[] sa = s.split("=");
            if (sa.length == 2) {
                cookies.put(sa[0], sa[1]);
            }
        }
        StringBuilder cookieString = new StringBuilder("");
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            cookieString.append(entry.getKey());
            cookieString.append("=");
            cookieString.append(entry.getValue());
            cookieString.append(";");
        }
        return cookieString.toString();
    }

    /**
     * Reads the whole response body as UTF-8 text, unzipping it when the server says it is gzip.
     * Returns null when the connection has no body stream.
     */
    private String readData(HttpsURLConnection connection) throws IOException {
        InputStream inputStream;
        int rc = connection.getResponseCode();
        // The error stream is used for 4xx and 5xx codes because getInputStream throws for them,
        // so error bodies are returned as text.
        if (rc >= 400 && rc <= 599) {
            inputStream = connection.getErrorStream();
        } else {
            inputStream = connection.getInputStream();
        }
        if (inputStream != null) {
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            try {
                // mark(10) covers the 10-byte gzip header, so reset can rewind the buffered stream
                // after a failed header check.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    inputStream = new BufferedInputStream(inputStream);
                    inputStream.mark(10);
                    inputStream = new GZIPInputStream(inputStream);
                }
            } catch (ZipException ignored) {
                // The GZIPInputStream constructor threw before its assignment, so inputStream is
                // still the buffered stream; after the rewind the body is read as plain text.
                inputStream.reset();
            }
            // Lines are joined without separators, which leaves the JSON and the markers searched
            // later intact.
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = in.readLine()) != null) {
                response.append(responseLine);
            }
            // Closes only the stream; callers disconnect the connection in their finally blocks.
            inputStream.close();
            return response.toString();
        }
        return null;
    }

    /**
     * Year filter for loadBgaData; null means no date range.
     */
    private Integer selectedYear;
    /**
     * Filled by loadBgaData and passed as the same list object to importDone.
     */
    private List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> loadedPlays = new ArrayList<>();
    /**
     * Set by start and used by every status report, so no status can be sent before start.
     */
    private SettingsImportYucataBgaFragment.OnlinePlayImporterCallback callback;

    /**
     * Prompts for credentials, pre-filled with any stored username and password.
     */
    @Override
    public void askCredentials(Context context) {
        String username = AppUtils.getSharedPreferenceStringSecure(context, PREFS_BGA_USERNAME, null);
        String password = AppUtils.getSharedPreferenceStringSecure(context, PREFS_BGA_PASSWORD, null);
        callback.askCredentials(
                context.getString(R.string.alert_login_to_board_game_arena_title),
                context.getString(R.string.alert_login_to_board_game_arena_text),
                context.getString(R.string.hint_email_address_or_username),
                context.getString(R.string.password),
                username,
                password);
    }

    /**
     * Converts the chosen plays into one JSON document using the game catalogue and playerId, then
     * opens the receive-plays popup. A null conversion result shows an error dialog instead.
     */
    @Override
    public void doImport(Context context, List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> importedOnlinePlays) {

        ImportExportHelper importExportHelper = new ImportExportHelper();
        JSONObject jsonObject = importExportHelper.createBgsPlayFromBgaPlays(context, importedOnlinePlays, bgaGameMap, playerId);
        if (jsonObject == null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert_title_loading_details)
                    .setMessage(R.string.an_error_occurred)
                    .setNegativeButton(R.string.alert_cancel_button, null)
                    .create()
                    .show();
            return;
        }

        Intent intent = new Intent(context, PopupActivity.class);
        Bundle bundle = new Bundle();
        String playsJson = jsonObject.toString();
        // The JSON goes to the popup through the main activity's ref object; the intent carries
        // only the fragment to show and the bga source name.
        AppUtils.getMainActivity().setRefObject(jsonObject.toString());
        bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.RECEIVE_PLAYS);
        bundle.putString("ArgPlatform", ReceivePlaysFragment.ImportSource.bga.name());
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Continues after the last loaded page in load-all mode, appending to the current list. If
     * nothing has loaded yet, lastLoadedPage is 0, so page 1 is requested and the list starts
     * fresh.
     */
    @Override
    public void loadAll(Context context) {
        callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        loadBgaData(context, lastLoadedPage + 1, true);
    }

    /**
     * Clears stored credentials and cookies, so the next start asks for credentials and sends no
     * cookies.
     */
    @Override
    public void logout(Context context) {
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_BGA_USERNAME, null);
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_BGA_PASSWORD, null);
        AppUtils.setSharedPreferenceString(context, ImportBga.BGA_COOKIE_STRING, null);
    }

    /**
     * Reloads from page 1 in incremental mode, reusing the current playerId and token.
     */
    @Override
    public void reload(Context context) {
        callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        loadBgaData(context, 1, false);
    }

    /**
     * Only stores the credentials; a later start reads them and runs the login.
     */
    @Override
    public void saveCredentials(Context context, String username, String password) {
        // Save credentials
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_BGA_USERNAME, username);
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_BGA_PASSWORD, password);
    }

    /**
     * Takes effect on the next call to loadBgaData.
     */
    @Override
    public void setSelectedYear(Integer selectedYear) {
        this.selectedYear = selectedYear;
    }

    /**
     * Entry point: stores the callback and, if credentials are stored, loads the home page to set
     * baseUrl, the game catalogue and the request token, then runs the login post.
     */
    @Override
    public void start(Context context, SettingsImportYucataBgaFragment.OnlinePlayImporterCallback callback) {

        // With no context nothing is done and callback stays unset.
        if (context == null) {
            return;
        }

        this.callback = callback;
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        String username = AppUtils.getSharedPreferenceStringSecure(context, PREFS_BGA_USERNAME, null);
        String password = AppUtils.getSharedPreferenceStringSecure(context, PREFS_BGA_PASSWORD, null);

        // Missing or empty credentials make the callback ask for them, and no request is sent.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            callback.askCredentials(
                    context.getString(R.string.alert_login_to_board_game_arena_title),
                    context.getString(R.string.alert_login_to_board_game_arena_text),
                    context.getString(R.string.hint_email_address_or_username),
                    context.getString(R.string.password),
                    username,
                    password);
            return;
        }

        String cookieString = AppUtils.getSharedPreferenceString(context, BGA_COOKIE_STRING, null);
        HashMap<String, String> cookies = cookieStringToMap(cookieString);
        // Reported directly on the calling thread, before the worker starts.
        callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {

            HttpsURLConnection connection = null;
            String result = null;
            int responseCode = 0;

            try {
                URL url = new URL("https://www.boardgamearena.com/");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookies.size() > 0) {
                    connection.setRequestProperty("Cookie", cookieMapToString(cookies));
                }

                responseCode = connection.getResponseCode();
                if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                    List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                    if (responseCookies != null) {
                        addCookieStringsToMap(responseCookies, cookies);
                    }
                    String locationUrl = connection.getHeaderField("Location");
                    if (!locationUrl.startsWith("http")) {
                        locationUrl = url.getProtocol() + "://" + url.getHost() + connection.getHeaderField("Location");
                    }
                    if (locationUrl.startsWith("http://")) {
                        locationUrl = "https://" + locationUrl.substring(7);
                    }
                    // A trailing '/' is ensured so baseUrl plus "account/..." forms a valid path;
                    // a relative Location /x becomes this request's protocol and host followed by
                    // /x/.
                    if (!locationUrl.endsWith("/")) {
                        locationUrl += "/";
                    }
                    // baseUrl comes from the redirect target when there is one, and otherwise from
                    // the fixed address below.
                    baseUrl = locationUrl;
                    URL newUrl = new URL(locationUrl);
                    connection.disconnect();
                    connection = (HttpsURLConnection) newUrl.openConnection();
                    if (cookies.size() > 0) {
                        connection.setRequestProperty("Cookie", cookieMapToString(cookies));
                    }
                    connection.setRequestProperty("Accept-encoding", "gzip");
                    connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    responseCode = connection.getResponseCode();
                } else {
                    baseUrl = "https://www.boardgamearena.com/";
                }

                connection.getResponseMessage();
                result = readData(connection);

                List<String> responseCookies = connection.getHeaderFields().get("Set-Cookie");
                if (responseCookies != null) {
                    addCookieStringsToMap(responseCookies, cookies);
                }

                // Saved before doBgaLoginPost, which reads the cookies from preferences on this
                // thread.
                AppUtils.setSharedPreferenceString(context, BGA_COOKIE_STRING, cookieMapToString(cookies));

            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // responseCode stays 0 and result stays null when the request threw, which ends in the
            // final handleNoResult.
            if (result != null && responseCode == 200) {
                String message;
                try {
                    // The page embeds the game list as JSON, followed by the game tags
                    int pos = result.indexOf("\"game_list\":[");
                    // pos + 12 skips the 12 characters of "game_list": so gameListPart starts at
                    // the array's '['.
                    if (pos > -1) {
                        String gameListPart = result.substring(pos + 12);
                        // The array is cut at the end of its last object. For
                        // "game_list":[{"id":1}],"game_tags": the substring up to endPos + 2 is
                        // [{"id":1}].
                        int endPos = gameListPart.indexOf("}],\"game_tags\":");
                        if (endPos > -1) {
                            // The token must also be found before anything changes, so bgaGameMap
                            // is cleared only when both parts are present.
                            int tokenPos = result.indexOf("requestToken: '");
                            if (tokenPos > -1) {
                                String tokenPart = result.substring(tokenPos + 15);
                                int tokenEnd = tokenPart.indexOf("'");
                                if (tokenEnd > -1) {
                                    String token = tokenPart.substring(0, tokenEnd);
                                    JSONArray gameList = new JSONArray(gameListPart.substring(0, endPos + 2));
                                    bgaGameMap.clear();
                                    for (int i = 0; i < gameList.length(); i++) {
                                        JSONObject game = gameList.getJSONObject(i);
                                        HashMap<String, Object> bgaGame = new HashMap<>();
                                        // optInt gives 0 when a game has no bgg_id.
                                        bgaGame.put("bggId", game.optInt("bgg_id"));
                                        String name = game.optString("display_name");
                                        // An empty display_name falls back to display_name_en.
                                        if (name.length() == 0) {
                                            name = game.optString("display_name_en");
                                        }
                                        bgaGame.put("name", name);
                                        // Keyed by BGA game id, which loadBgaData matches against
                                        // each table's game_id; a repeated id keeps the last
                                        // entry.
                                        bgaGameMap.put(game.getInt("id"), bgaGame);
                                    }
                                    // Stored before the login post, which puts the token into both
                                    // the form body and the header.
                                    requestToken = token;
                                    doBgaLoginPost(context, baseUrl, username, password);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when any marker is missing; the message is passed on as the
                    // NotLoggedIn response text.
                    message = "GameList not found";
                } catch (final Exception e) {
                    Log.d("ImportBga", "Could not read game_list: " + e);
                    message = e.getMessage();
                }
                handleNoResult(false, message);
                return;
            }
            // Non-200 or a failed request is reported with its status code, 0 if no response
            // arrived.
            handleNoResult(false, "Empty result, status " + responseCode);
        });
    }
}
