/*
 * Imports a user's finished games from the Yucata website for the settings import screen. It works
 * through the OnlinePlayImporter interface and reports back through the callback given to start.
 * start probes the site with the stored session cookie; if that fails it logs in with JSON and
 * checks the Overview page. Once it finds a user id, it pulls the ranking list 100 rows per page
 * into loadedPlays and hands the list to importDone. doImport then fetches each game's details one
 * after another behind a progress dialog with cancel, converts the plays and opens the
 * receive-plays popup. Network calls run on new single-thread executors and post results to the
 * main looper; start must be called first, since it sets callback and, through the login chain,
 * baseUrl and userId.
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.content.DialogInterface;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ImportYucata implements SettingsImportYucataBgaFragment.OnlinePlayImporter {
    /**
     * Yucata's numeric id for the logged-in user, parsed from page source by userIdFromResponse.
     * It fills the UserID query parameter of the ranking request and is passed to the converter in
     * doImport. It stays null until a page with a positive id has been read.
     */
    private Integer userId;
    private String baseUrl;
    /**
     * True when the last ranking page read had an empty data array; it is passed to importDone
     * along with the plays.
     */
    private boolean lastPageWasEmpty;
    /**
     * Number of the last ranking page that came back with HTTP 200, so loadAll can resume at the
     * next page instead of starting over.
     */
    private int lastLoadedPage;
    /**
     * Plays collected across pages. reload and loadRecentYucataData clear it, while loadAll
     * appends to it.
     */
    private List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> loadedPlays = new ArrayList<>();
    /**
     * Receives status changes, credential prompts and the final result. It is set only in start,
     * so every method here that reports needs start to have run.
     */
    private SettingsImportYucataBgaFragment.OnlinePlayImporterCallback callback;
    private String loggedInPlayerName;
    /**
     * Year filter for the ranking request; null asks for all dates.
     */
    private Integer selectedYear;
    /**
     * Game ids left out while paging; loadRecentYucataData replaces it with an empty list before
     * requesting the first page.
     */
    private List<Integer> skipGameIds;

    /**
     * The credential keys are read and written through the secure preference helpers, while the
     * cookie string and the ignored ids use the plain ones.
     */
    public static final String PREFS_YUCATA_USERNAME = "yucataUsername";
    public static final String PREFS_YUCATA_PASSWORD = "yucataPassword";
    /**
     * Preference holding ignored Yucata game ids as one comma-separated string, matched as text
     * against each row's GameId.
     */
    public static final String YUCATA_IGNORED_GAME_IDS = "yucataIgnoredGameIds";
    public static final String BGA_IGNORED_GAME_IDS = "bgaIgnoredGameIds";

    /**
     * Preference key for the session Cookie header value, in the name=value; name=value form built
     * by cookieListToCookieString.
     */
    private static final String YUCATA_COOKIE_STRING = "yucataCookieString";

    /**
     * Prompts again with the stored username and password prefilled; either may be null.
     */
    @Override
    public void askCredentials(Context context) {
        String username = AppUtils.getSharedPreferenceStringSecure(context, PREFS_YUCATA_USERNAME, null);
        String password = AppUtils.getSharedPreferenceStringSecure(context, PREFS_YUCATA_PASSWORD, null);
        callback.askCredentials(
                context.getString(R.string.alert_login_to_yucata_title),
                context.getString(R.string.alert_login_to_yucata_text),
                "Login", context.getString(R.string.password),
                username, password
        );
    }

    /**
     * Loads the detail record of each selected play in order, then converts the list and opens the
     * receive-plays popup. The update callback is called from worker threads, so all dialog work
     * is posted to the main looper. Its return value is the cancel flag, which stops the chain
     * before the next request.
     */
    @Override
    public void doImport(Context context, List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> plays) {
        // A one-element array lets the click listener and the callback, both anonymous classes,
        // share one mutable flag.
        final boolean[] doCancel = {false};
        AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.alert_title_loading_details)
                .setMessage(String.format(context.getString(R.string.alert_text_loading_details_from_yucata_x_of_y), 0, plays.size()))
                .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doCancel[0] = true;
                    }
                })
                .create();
        progressDialog.show();
        Handler progressHandler = new Handler(Looper.getMainLooper());
        // The chain starts at index 0. update carries three cases: success false is a progress
        // tick for index played, success true with finished false is a failed request, and success
        // true with finished true is the end of the list or a cancel.
        loadGameDetails(context, baseUrl, plays, 0, new LoadYucataGameDetailsCallback() {
            @Override
            public boolean update(boolean success, boolean finished, int played) {
                progressHandler.post(() -> {
                    // Progress tick: played is the zero-based index about to load, so index 0 of 5
                    // plays shows 1 of 5.
                    if (!success) {
                        progressDialog.setMessage(String.format(context.getString(R.string.alert_text_loading_details_from_yucata_x_of_y), played + 1, plays.size()));
                        return;
                    }
                    // A failed detail request ends the chain; the progress dialog is replaced by
                    // an error dialog and nothing is imported.
                    if (!finished) {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.alert_title_loading_details)
                                .setMessage(R.string.an_error_occurred)
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create().show();
                        return;
                    }
                    // A cancel also ends with update(true, true, 0). The dialog's negative button
                    // has already closed the dialog, so nothing more is shown.
                    if (doCancel[0]) {
                        return;
                    }
                    progressDialog.dismiss();
                    ImportExportHelper importExportHelper = new ImportExportHelper();
                    // Converts the plays to the app's play JSON; a null result is shown as the
                    // same generic error as a failed request.
                    JSONObject playsToImport = importExportHelper.createBgsPlayFromYucataPlays(context, plays, userId);
                    if (playsToImport == null) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.alert_title_loading_details)
                                .setMessage(R.string.an_error_occurred)
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create().show();
                        return;
                    }
                    Intent popupIntent = new Intent(context, PopupActivity.class);
                    Bundle b = new Bundle();
                    // The converted JSON reaches the popup as a string through the main activity's
                    // reference object. The extras carry only which fragment to show and the
                    // source platform name.
                    AppUtils.getMainActivity().setRefObject(playsToImport.toString());
                    b.putSerializable("fragmentToView", MainActivity.FragmentToView.RECEIVE_PLAYS);
                    b.putString("ArgPlatform", ReceivePlaysFragment.ImportSource.yucata.name());
                    popupIntent.putExtras(b);
                    context.startActivity(popupIntent);
                });
                // loadGameDetails reads this at once, before the posted runnable runs, to decide
                // whether to stop.
                return doCancel[0];
            }
        });
    }

    /**
     * Logs in by posting the saved username and password as JSON to the authentication service,
     * then confirms the session with checkYucataLoggedIn. It reports Loading first and runs the
     * request on its own executor; a failure after building the body ends in FailedLogin.
     */
    private void doNewYucataLogin(Context context, String baseUrl, String yucataUser, String yucataPass) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<String> cookies = new ArrayList<>();
            JSONObject postData = new JSONObject();
            try {
                postData.put("login", yucataUser);
                postData.put("password", yucataPass);
                postData.put("remember", true);
            } catch (Exception e) {
                Log.d("ImportYucata", "doNewYucataLogin: " + e);
                return;
            }
            HttpsURLConnection conn = null;
            try {
                URL url = new URL("https://www.yucata.de/Services/YucataService.svc/AuthenticateViaAjax");
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // With redirects off, the Set-Cookie headers read below are those of this response
                // itself.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                conn.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset, which is UTF-8 on Android, matching
                // the declared content type.
                os.write(postData.toString().getBytes());
                os.close();
                int responseCode = conn.getResponseCode();
                conn.getResponseMessage();
                String responseString = readData(conn);
                List<String> headerCookies = conn.getHeaderFields().get("Set-Cookie");
                if (headerCookies != null) {
                    cookies.addAll(headerCookies);
                }
                // The stored cookie is overwritten whether or not the login succeeded. With no
                // Set-Cookie headers it becomes an empty string, which later requests treat as no
                // cookie because they check its length.
                String cookieString = cookieListToCookieString(cookies);
                AppUtils.setSharedPreferenceString(context, YUCATA_COOKIE_STRING, cookieString);

                if (responseString == null || responseCode != HttpsURLConnection.HTTP_OK) {
                    handleNoResult(true);
                    return;
                }

                try {
                    JSONObject jObject = new JSONObject(responseString);
                    // The service answers with a JSON object whose boolean d is true on success. A
                    // missing or false d, or a body that is not JSON, falls through to
                    // FailedLogin.
                    if (jObject.optBoolean("d")) {
                        handler.post(() -> {
                            // Called on the main thread, the check starts its own executor, so the
                            // network call still stays off the main looper.
                            checkYucataLoggedIn(context, callback);
                        });
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleNoResult(true);
            } catch (Exception e) {
                e.printStackTrace();
                handleNoResult(true);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Resumes paging in loadAll mode after the last page loaded, adding to loadedPlays; with
     * lastLoadedPage 10 it starts at page 11. It resets neither skipGameIds nor loadedPlays.
     */
    @Override
    public void loadAll(Context context) {
        callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        loadYucataData(context, lastLoadedPage + 1, true);
    }

    /**
     * Fetches the detail record for one play. The worker-thread result is posted to the main
     * looper, where its d member is stored on the play and passed on; on any failure
     * parentCallback gets null.
     */
    public void loadDetails(Context context, SettingsImportYucataBgaFragment.ImportedOnlinePlay play, LoadYucataGameDetailsSubCallback parentCallback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        String importerUniqueId = play.importerUniqueId;

        loadGameDetails(context, baseUrl, importerUniqueId, new ImportYucata.LoadYucataGameDetailsSubCallback() {
            @Override
            public void finished(JSONObject jsonObject) {
                if (jsonObject != null) {
                    handler.post(() -> {
                        // optJSONObject gives null when d is missing or not an object, so
                        // parentCallback can get null even after a successful request.
                        JSONObject detailJsonObject = jsonObject.optJSONObject("d");
                        play.detailJsonObject = detailJsonObject;
                        parentCallback.finished(detailJsonObject);
                    });
                } else {
                    handler.post(() -> parentCallback.finished(null));
                }
            }
        });
    }

    /**
     * Clears both credentials and the session cookie, so the next start asks for credentials
     * again. userId and loadedPlays in this instance are left as they are.
     */
    @Override
    public void logout(Context context) {
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_YUCATA_USERNAME, null);
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_YUCATA_PASSWORD, null);
        AppUtils.setSharedPreferenceString(context, YUCATA_COOKIE_STRING, null);
    }

    /**
     * Starts again from page 1 without loadAll, so paging stops after page 10 or at the first page
     * with nothing new. Unlike loadRecentYucataData, it keeps skipGameIds.
     */
    @Override
    public void reload(Context context) {
        this.callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
        this.loadedPlays.clear();
        loadYucataData(context, 1, false);
    }

    /**
     * Only stores the values; no login is tried here.
     */
    @Override
    public void saveCredentials(Context context, String idOrEmail, String password) {
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_YUCATA_USERNAME, idOrEmail);
        AppUtils.setSharedPreferenceStringSecure(context, PREFS_YUCATA_PASSWORD, password);
    }

    /**
     * Takes effect on the next ranking request; pages already loaded are not filtered again.
     */
    @Override
    public void setSelectedYear(Integer selectedYear) {
        this.selectedYear = selectedYear;
    }

    /**
     * Stores the callback, then prompts when the username or password is missing or empty;
     * otherwise it checks the stored session. A page with a user id leads straight to loading
     * recent plays, any other 200 page to a fresh login, and a failed request to NotLoggedIn.
     */
    @Override
    public void start(Context context, SettingsImportYucataBgaFragment.OnlinePlayImporterCallback callback) {
        this.callback = callback;
        String yucataUser = AppUtils.getSharedPreferenceStringSecure(context, PREFS_YUCATA_USERNAME, null);
        String yucataPass = AppUtils.getSharedPreferenceStringSecure(context, PREFS_YUCATA_PASSWORD, null);
        if (yucataUser == null || yucataUser.isEmpty() || yucataPass == null || yucataPass.isEmpty()) {
            callback.askCredentials(
                    context.getString(R.string.alert_login_to_yucata_title),
                    context.getString(R.string.alert_login_to_yucata_text),
                    context.getString(R.string.alert_login), context.getString(R.string.password),
                    yucataUser, yucataPass);
            return;
        }
        String cookieString = AppUtils.getSharedPreferenceString(context, YUCATA_COOKIE_STRING, null);
        this.callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<String> cookies = new ArrayList<>();
            HttpsURLConnection conn = null;
            String responseString = null;
            int responseCode = 0;
            try {
                URL url = new URL("https://www.yucata.de");
                conn = (HttpsURLConnection) url.openConnection();
                // Redirects are handled by hand below, so cookies set on the redirect response can
                // be captured and sent to the target.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                conn.setRequestProperty("Accept-encoding", "gzip");
                conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    conn.setRequestProperty("Cookie", cookieString);
                }
                responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_MOVED_PERM || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    List<String> headerCookies = conn.getHeaderFields().get("Set-Cookie");
                    if (headerCookies != null) {
                        cookies.addAll(headerCookies);
                    }
                    baseUrl = url.getProtocol() + "://" + url.getHost() + conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpsURLConnection) new URL(baseUrl).openConnection();
                    conn.setRequestProperty("Cookie", cookieListToCookieString(cookies));
                    conn.setRequestProperty("Accept-encoding", "gzip");
                    conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    responseCode = conn.getResponseCode();
                } else {
                    baseUrl = "https://www.yucata.de";
                }
                conn.getResponseMessage();
                responseString = readData(conn);
                List<String> headerCookies = conn.getHeaderFields().get("Set-Cookie");
                if (headerCookies != null) {
                    cookies.addAll(headerCookies);
                }
                // When cookies were set during this exchange, the stored cookie string is
                // replaced by only those. The cookie sent with the request is not merged back in.
                if (cookies.size() > 0) {
                    AppUtils.setSharedPreferenceString(context, YUCATA_COOKIE_STRING, cookieListToCookieString(cookies));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Exceptions above are only printed, so a network failure arrives here with
            // responseString null and reports NotLoggedIn rather than FailedLogin.
            if (responseString == null || responseCode != HttpsURLConnection.HTTP_OK) {
                handleNoResult(false);
                return;
            }

            // userId is written on this worker thread; loadYucataData reads it only after the post
            // below reaches the main looper.
            userId = userIdFromResponse(responseString);
            if (userId != null) {
                handler.post(() -> {
                    callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
                    loadRecentYucataData(context);
                });
                return;
            }
            // A 200 page without a user id means the stored cookie is no valid session, so a login
            // with the saved credentials follows. It is called from this worker thread and starts
            // another executor.
            doNewYucataLogin(context, baseUrl, yucataUser, yucataPass);
        });
    }

    /**
     * Confirms the cookie saved by the login by fetching baseUrl plus /Overview and looking for
     * the user id. Unlike start, it neither follows redirects nor updates the stored cookie, so a
     * redirect status ends in NotLoggedIn.
     */
    private void checkYucataLoggedIn(Context context, SettingsImportYucataBgaFragment.OnlinePlayImporterCallback callback) {
        String cookieString = AppUtils.getSharedPreferenceString(context, YUCATA_COOKIE_STRING, null);
        // Needs baseUrl from start; this method is reached only through doNewYucataLogin, which
        // start calls after setting baseUrl.
        String checkCookieUrl = baseUrl + "/Overview";

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<String> cookies = new ArrayList<>();
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(checkCookieUrl);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
                conn.setRequestProperty("Accept-encoding", "gzip");
                conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    conn.setRequestProperty("Cookie", cookieString);
                }
                int responseCode = conn.getResponseCode();
                conn.getResponseMessage();
                String responseString = readData(conn);
                if (responseString == null || responseCode != HttpsURLConnection.HTTP_OK) {
                    handleNoResult(false);
                    return;
                }
                userId = userIdFromResponse(responseString);
                if (userId != null) {
                    handler.post(() -> {
                        callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Loading, null);
                        loadRecentYucataData(context);
                    });
                    return;
                }
                handleNoResult(false);
            } catch (Exception e) {
                e.printStackTrace();
                handleNoResult(false);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    /**
     * Turns Set-Cookie header values into a Cookie request header, so ["a=1; Path=/; HttpOnly",
     * "b=2"] becomes "a=1; b=2". A null or empty list gives an empty string, and entries starting
     * with a semicolon are dropped.
     */
    private static String cookieListToCookieString(List<String> headerCookies) {
        StringBuilder cookieSb = new StringBuilder("");
        if (headerCookies != null) {
            for (String cookie : headerCookies) {
                // Keep only the name=value part, without the cookie attributes
                int endPosition = cookie.indexOf(";");
                String thisCookie = endPosition > -1 ? cookie.substring(0, endPosition) : cookie;
                if (thisCookie.length() > 0) {
                    if (cookieSb.length() > 0) {
                        cookieSb.append("; ");
                    }
                    cookieSb.append(thisCookie);
                }
            }
        }
        return cookieSb.toString();
    }

    /**
     * Reports failure on the main looper. true maps to FailedLogin, used after a login attempt;
     * false maps to NotLoggedIn, used for every other failed or unexpected response.
     */
    private void handleNoResult(boolean failedLogin) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> callback.statusChanged(failedLogin ? SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.FailedLogin : SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.NotLoggedIn, null));
    }

    /**
     * Loads details for playsToLoad from index onward. Each request's callback starts the next, so
     * only one detail request is in flight at a time. It sends a progress tick before each request
     * and stops at the first null result.
     */
    private void loadGameDetails(Context context, String baseUrl, List<SettingsImportYucataBgaFragment.ImportedOnlinePlay> playsToLoad, int index, LoadYucataGameDetailsCallback callback) {
        // Past the end, an empty list at index 0 included, the run counts as complete.
        if (index >= playsToLoad.size()) {
            callback.update(true, true, 0);
            return;
        }
        SettingsImportYucataBgaFragment.ImportedOnlinePlay play = playsToLoad.get(index);
        String gameId = play.importerUniqueId;
        // A true return means cancel; update(true, true, 0) then closes the run without loading
        // this play.
        if (callback.update(false, true, index)) {
            callback.update(true, true, 0);
            return;
        }
        loadGameDetails(context, baseUrl, gameId, new ImportYucata.LoadYucataGameDetailsSubCallback() {
            @Override
            public void finished(JSONObject jsonObject) {
                if (jsonObject == null) {
                    callback.update(true, false, 0);
                } else {
                    // Only the d member of the response is kept on the play. If d is missing,
                    // detailJsonObject becomes null and the chain still goes on.
                    JSONObject detailJsonObject = jsonObject.optJSONObject("d");
                    play.detailJsonObject = detailJsonObject;
                    loadGameDetails(context, baseUrl, playsToLoad, index + 1, callback);
                }
            }
        });
    }

    /**
     * Posts the game id to the recently-finished detail service and hands callback, on the worker
     * thread, the parsed JSON object. On a non-200 status, an absent stream, an unparsable body or
     * an exception it passes null instead. The cookie is read before the task starts.
     */
    private void loadGameDetails(Context context, String baseUrl, String gameId, LoadYucataGameDetailsSubCallback callback) {
        Log.d("ImportYucata", "Loading details for gameId " + gameId + " from Yucata");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        String cookieString = AppUtils.getSharedPreferenceString(context, YUCATA_COOKIE_STRING, null);
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // gameId goes in unquoted, so it must be integer text such as 12345 to form
            // {"gameId":12345}; loadYucataData builds these ids from an int.
            String postData = String.format("{\"gameId\":%1$s}", gameId);
            HttpsURLConnection conn = null;
            try {
                URL url = new URL("https://www.yucata.de/Services/YucataService.svc/GetRecentlyFinishedGameDetail");
                conn = (HttpsURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("content-type", "application/json; charset=utf-8");
                conn.setRequestProperty("accept", "application/json, text/javascript, */*; q=0.01");
                conn.setRequestProperty("referer", baseUrl + "/Overview");
                conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
                conn.setRequestProperty("Accept-encoding", "gzip");
                conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    conn.setRequestProperty("Cookie", cookieString);
                }

                conn.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(postData.getBytes());
                os.close();

                int responseCode = conn.getResponseCode();
                conn.getResponseMessage();
                String responseString = readData(conn);

                if (responseString == null || responseCode != HttpsURLConnection.HTTP_OK) {
                    callback.finished(null);
                    return;
                }
                try {
                    JSONObject jObject = new JSONObject(responseString);
                    callback.finished(jObject);
                } catch (Exception e) {
                    callback.finished(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.finished(null);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        // shutdown lets the one queued task finish and then ends the worker thread, so the
        // executor does not linger.
        executor.shutdown();
    }

    /**
     * Fresh load after login: clears the collected plays and the skip list, then starts at page 1
     * without loadAll.
     */
    private void loadRecentYucataData(Context context) {
        this.loadedPlays.clear();
        this.skipGameIds = new ArrayList<>();
        loadYucataData(context, 1, false);
    }

    /**
     * Receives the whole parsed detail response, or null for any failure.
     */
    public interface LoadYucataGameDetailsSubCallback {
        void finished(JSONObject jsonObject);
    }
    /**
     * Returning true asks the caller to cancel; loadGameDetails and doImport show what each flag
     * combination means.
     */
    interface LoadYucataGameDetailsCallback {
        boolean update(boolean success, boolean finished, int played);
    }

    /**
     * Requests one 100-row page of the user's ranked games and turns each row into an
     * ImportedOnlinePlay in loadedPlays. It posts the next page to the main looper while new games
     * keep turning up. When paging stops it sends the list to importDone and reports Done; a
     * failure reports NotLoggedIn without calling importDone.
     */
    private void loadYucataData(Context context, int page, boolean loadAll) {
        Log.d("ImportYucata", "Loading ranked games from Yucata, page " + page);
        String cookieString = AppUtils.getSharedPreferenceString(context, YUCATA_COOKIE_STRING, null);

        String fromDate;
        String toDate;
        // With a year, the range runs from January 1 of that year to January 1 of the next, so
        // 2023 gives FromDate 01/01/2023 and ToDate 01/01/2024. -1 on both means no date limit.
        if (this.selectedYear == null) {
            fromDate = "-1";
            toDate = "-1";
        } else {
            fromDate = "01/01/" + this.selectedYear;
            toDate = "01/01/" + (this.selectedYear + 1);
        }

        // Locale.US keeps the numbers in plain ASCII digits. %% yields a literal percent, so
        // columns%%5B0%%5D%%5Bdata%%5D becomes columns%5B0%5D%5Bdata%5D, the encoded form of
        // columns[0][data]. start is 100 times (page - 1), so page 3 asks for rows 200 to 299. The
        // last value is the current time in milliseconds, which makes each URL distinct.
        String urlString = String.format(Locale.US,
                "https://www.yucata.de/data.jqdt?" +
                        "dataSource=RankingDetailsUser" +
                        "&UserID=%1$d" +
                        "&OppID=-1" +
                        "&GameType=-1" +
                        "&FromDate=%2$s" +
                        "&ToDate=%3$s" +
                        "&draw=1" +
                        "&columns%%5B0%%5D%%5Bdata%%5D=function" +
                        "&columns%%5B0%%5D%%5Bname%%5D=" +
                        "&columns%%5B0%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B0%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B0%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B0%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&columns%%5B1%%5D%%5Bdata%%5D=FinishedOnString" +
                        "&columns%%5B1%%5D%%5Bname%%5D=" +
                        "&columns%%5B1%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B1%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B1%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B1%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&columns%%5B2%%5D%%5Bdata%%5D=CustomGameName" +
                        "&columns%%5B2%%5D%%5Bname%%5D=" +
                        "&columns%%5B2%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B2%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B2%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B2%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&columns%%5B3%%5D%%5Bdata%%5D=Opponents" +
                        "&columns%%5B3%%5D%%5Bname%%5D=" +
                        "&columns%%5B3%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B3%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B3%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B3%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&columns%%5B4%%5D%%5Bdata%%5D=GameId" +
                        "&columns%%5B4%%5D%%5Bname%%5D=" +
                        "&columns%%5B4%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B4%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B4%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B4%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&columns%%5B5%%5D%%5Bdata%%5D=PointResult" +
                        "&columns%%5B5%%5D%%5Bname%%5D=" +
                        "&columns%%5B5%%5D%%5Bsearchable%%5D=true" +
                        "&columns%%5B5%%5D%%5Borderable%%5D=false" +
                        "&columns%%5B5%%5D%%5Bsearch%%5D%%5Bvalue%%5D=" +
                        "&columns%%5B5%%5D%%5Bsearch%%5D%%5Bregex%%5D=false" +
                        "&start=%4$d" +
                        "&length=%5$d" +
                        "&search%%5Bvalue%%5D=" +
                        "&search%%5Bregex%%5D=false" +
                        "&_=%6$d",
                userId, fromDate, toDate, 100 * (page - 1), 100, (new Date()).getTime()
        );

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            List<String> cookies = new ArrayList<>();
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(10000);
                // The ranking call gets a 60 second read timeout, longer than the 10 seconds used
                // for the other requests.
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("content-type", "application/json; charset=utf-8");
                conn.setRequestProperty("accept", "application/json, text/javascript, */*; q=0.01");
                conn.setRequestProperty("referer", baseUrl + "/Overview");
                conn.setRequestProperty("x-requested-with", "XMLHttpRequest");
                conn.setRequestProperty("Accept-encoding", "gzip");
                conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                if (cookieString != null && cookieString.length() > 0) {
                    conn.setRequestProperty("Cookie", cookieString);
                }
                int responseCode = conn.getResponseCode();
                // Redirects are followed by hand as in start, but the target URL serves only this
                // request and leaves baseUrl unchanged.
                if (responseCode == HttpsURLConnection.HTTP_MOVED_PERM || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    List<String> headerCookies = conn.getHeaderFields().get("Set-Cookie");
                    if (headerCookies != null) {
                        cookies.addAll(headerCookies);
                    }
                    String newUrl = url.getProtocol() + "://" + url.getHost() + conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpsURLConnection) new URL(newUrl).openConnection();
                    conn.setRequestProperty("Cookie", cookieListToCookieString(cookies));
                    conn.setRequestProperty("Accept-encoding", "gzip");
                    conn.setRequestProperty("User-agent", AppUtils.getUserAgent());
                    responseCode = conn.getResponseCode();
                }
                conn.getResponseMessage();
                String responseString = readData(conn);
                List<String> headerCookies = conn.getHeaderFields().get("Set-Cookie");
                if (headerCookies != null) {
                    cookies.addAll(headerCookies);
                }
                // Like start, this keeps the stored cookies when the response sets none.
                if (cookies.size() > 0) {
                    AppUtils.setSharedPreferenceString(context, YUCATA_COOKIE_STRING, cookieListToCookieString(cookies));
                }
                // The status check comes after the cookie update, so cookies from a non-200
                // response are still stored.
                if (responseString == null || responseCode != HttpsURLConnection.HTTP_OK) {
                    handleNoResult(false);
                    return;
                }
                // Recorded before parsing, so a page whose rows fail to parse still counts as
                // loaded for loadAll.
                this.lastLoadedPage = page;

                DataLoader dataLoader = AppUtils.getDataLoader(context);
                try {
                    JSONObject jObject = new JSONObject(responseString);

                    String ignoredGameIdsString = AppUtils.getSharedPreferenceString(context, YUCATA_IGNORED_GAME_IDS, "");
                    // With no ignored ids the preference is "", and split gives a one-element list
                    // holding an empty string, which matches no game id.
                    List<String> ignoredGameIds = Arrays.asList(ignoredGameIdsString.split(","));

                    JSONArray jsonArray = jObject.getJSONArray("data");
                    this.lastPageWasEmpty = jsonArray.length() == 0;
                    boolean atLeastOneNewGame = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        int gameId = json.getInt("GameId");
                        // Rows with GameId 0 are skipped and do not count toward continuing.
                        if (gameId == 0 || this.skipGameIds.contains(gameId)) {
                            continue;
                        }
                        // A play already in the local database with this import id marks the row
                        // as imported and supplies its uuid.
                        Play existingPlay = dataLoader.getPlayWithImportPlayId(gameId);

                        SettingsImportYucataBgaFragment.ImportedOnlinePlay importedOnlinePlay
                                = new SettingsImportYucataBgaFragment.ImportedOnlinePlay();
                        importedOnlinePlay.jsonObject = json;
                        importedOnlinePlay.gameName = json.getString("CustomGameName");
                        importedOnlinePlay.imported = (existingPlay != null);
                        importedOnlinePlay.ignored = ignoredGameIds.contains("" + gameId);
                        importedOnlinePlay.existingPlayUuid = existingPlay == null ? null : existingPlay.getUuid();
                        importedOnlinePlay.importerUniqueId = "" + gameId;
                        // FinishedOn is read as a literal of the form /Date(1700000000000)/, where
                        // the digits between /Date( and )/ are milliseconds since the epoch.
                        String finishedOnString = json.getString("FinishedOn");
                        int startPosition = finishedOnString.indexOf("/Date(");
                        if (startPosition > -1) {
                            // Skips the six characters of /Date( to reach the first digit.
                            startPosition += 6;
                            int endPosition = finishedOnString.indexOf(")/", startPosition);
                            if (endPosition > -1) {
                                long timestamp = Long.parseLong(finishedOnString.substring(startPosition, endPosition));
                                importedOnlinePlay.playDateTime = new Date(timestamp);
                            }
                        }
                        // Fallback when FinishedOn has no usable marker: the display date gets a
                        // fixed time of 10:00:00 and is parsed as dd.MM.yyyy. So 24.12.2023
                        // becomes 24 December 2023 at 10:00 in the device's default time zone.
                        if (importedOnlinePlay.playDateTime == null) {
                            String finishedOnLocalDateString = json.getString("FinishedOnString") + " 10:00:00";
                            importedOnlinePlay.playDateTime = yucataDateFormatter.parse(finishedOnLocalDateString);
                        }
                        JSONArray playersArray = json.getJSONArray("Opponents");
                        for (int o = 0; o < playersArray.length(); o++) {
                            JSONObject playerObject = playersArray.getJSONObject(o);
                            String playerName = playerObject.optString("Login");
                            // A missing, null or empty Login is shown as the anonymous label.
                            // Names are joined with a comma and a space, so logins A and B give
                            // "A, B".
                            if (playerObject.isNull("Login") || playerName.length() == 0) {
                                playerName = context.getString(R.string.anonymous);
                            }
                            if (importedOnlinePlay.playerNames.length() > 0) {
                                importedOnlinePlay.playerNames = importedOnlinePlay.playerNames + ", ";
                            }
                            importedOnlinePlay.playerNames = importedOnlinePlay.playerNames + playerName;
                        }
                        // Without loadAll, only a row that is neither imported nor ignored sets
                        // the flag, so a page of games already imported or ignored ends paging
                        // even before page 10. Every kept row is added to loadedPlays regardless
                        // of the flag.
                        if (loadAll || (!importedOnlinePlay.imported && !importedOnlinePlay.ignored)) {
                            atLeastOneNewGame = true;
                        }
                        this.loadedPlays.add(importedOnlinePlay);
                    }
                    // Without loadAll, paging stops once page 10 has been handled. In loadAll mode
                    // paging goes on until a page has no rows other than GameId 0 or skipped ones.
                    if (atLeastOneNewGame && (page < 10 || loadAll)) {
                        // The next page starts from the main looper with a new executor, so pages
                        // load strictly one after another.
                        handler.post(() -> {
                            loadYucataData(context, page + 1, loadAll);
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure on any row drops the rest of the page and reports
                    // NotLoggedIn; rows already added stay in loadedPlays.
                    handleNoResult(false);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                handleNoResult(false);
                return;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached once paging stops, so importDone is posted with all plays loaded.
            handler.post(() -> {
                Log.d("ImportYucata", "Loaded " + this.loadedPlays.size() + " Yucata games.");
                this.callback.importDone(this.loadedPlays, this.lastPageWasEmpty);
                this.callback.statusChanged(SettingsImportYucataBgaFragment.OnlinePlayImporterStatus.Done, null);
            });
        });
    }

    /**
     * Reads the whole body as UTF-8 text with line breaks removed, since readLine drops them and
     * lines are appended directly. It returns null only when the connection yields no stream.
     */
    private String readData(HttpsURLConnection conn) throws IOException {
        InputStream input;
        int responseCode = conn.getResponseCode();
        // The combined test holds only for 400 to 599, which are read from the error stream; every
        // other status, redirects included, is read from the normal stream.
        if ((responseCode < 200 || responseCode > 299) && (responseCode >= 400 && responseCode <= 599)) {
            input = conn.getErrorStream();
        } else {
            input = conn.getInputStream();
        }
        if (input == null) {
            return null;
        }
        String encodingHeader = conn.getHeaderField("Content-Encoding");
        try {
            // The stream is buffered and marked before GZIPInputStream reads the gzip header, so a
            // body labelled gzip that is not compressed can be reset and read as plain text. On
            // ZipException, input still holds the buffered stream, since the assignment never ran.
            if (encodingHeader != null && encodingHeader.contains("gzip")) {
                input = new BufferedInputStream(input);
                input.mark(10);
                input = new GZIPInputStream(input);
            }
        } catch (ZipException ignored) {
            input.reset();
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        String inputLine;
        StringBuilder sb = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            sb.append(inputLine);
        }
        input.close();
        return sb.toString();
    }

    /**
     * Parses day.month.year display dates with a time appended. Locale.US fixes the parsing rules
     * whatever the device locale, while the time zone stays the device default.
     */
    private final SimpleDateFormat yucataDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

    /**
     * Pulls the user id out of page source by searching for the text var UserID = '...', so var
     * UserID = '4711'; gives 4711. A missing marker, a missing closing quote, non-numeric text or
     * a value of zero or less gives null, which callers treat as not logged in.
     */
    private Integer userIdFromResponse(String responseString) {
        Integer userId = null;
        int startPosition = responseString.indexOf("var UserID = '");
        if (startPosition > -1) {
            // 14 is the length of the marker text, so startPosition lands on the first character
            // of the id.
            startPosition = startPosition + 14;
            int endPosition = responseString.indexOf("'", startPosition);
            if (endPosition > -1) {
                try {
                    userId = Integer.parseInt(responseString.substring(startPosition, endPosition));
                } catch (Exception parseError) {
                    userId = null;
                }
                if (userId != null && userId <= 0) {
                    userId = null;
                }
            }
        }
        return userId;
    }
}
