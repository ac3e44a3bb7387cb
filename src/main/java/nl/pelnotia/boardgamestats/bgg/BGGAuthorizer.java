/*
 * Runs a BGG login on a background thread and keeps the resulting session in memory and in
 * preferences. login posts the credentials as JSON and turns the Set-Cookie headers into one
 * cookie string. It then posts finishLogin to the main looper, which updates loggedInUser,
 * cookieString and lastLoginFailed and calls every handler queued in waitingHandlers. While busy
 * is set, further login calls only join that queue, so one request answers all of them.
 * getLoggedInUserId chains on doLogin, then reads and caches the user id from the XML user API;
 * the cache is dropped when a different user logs in.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Logs in to BGG with the user name and password kept in the secure preferences "BGGUserName" and
 * "BGGPassword". The session cookies are kept in the preference "BGGLoggedInCookieString", which
 * the scrapers and syncers send along; the "SessionID" cookie is also the token of the GeekAuth
 * header that AppUtils adds to the api.geekdo.com calls. Handlers are called on the main thread.
 */
public class BGGAuthorizer {
    /**
     * The credentials are sent here as a JSON POST body, and the session comes back in the
     * Set-Cookie headers of the reply.
     */
    private static final String BGG_LOGIN_URL = "https://boardgamegeek.com/login/api/v1";
    /**
     * readUserId fills %1$s with the URL-encoded user name.
     */
    private static final String BGG_USER_URL = "https://boardgamegeek.com/xmlapi2/user?name=%1$s";
    /**
     * A non-empty value of this cookie is what turns a 2xx login reply into LoggedIn, and it is
     * also what getAuthToken returns.
     */
    private static final String SESSION_COOKIE_NAME = "SessionID";

    /**
     * LoginFailed comes from a 4xx reply or a 2xx reply without the session cookie. BGGDown comes
     * from any other status or exception, InternetOffline only from UnknownHostException, and None
     * only from doLogin when credentials are missing.
     */
    public enum BGGAuthorizationStatus {
        None,
        LoggedIn,
        LoginFailed,
        InternetOffline,
        BGGDown
    }

    /**
     * cookieString is null unless the status is LoggedIn.
     */
    public interface BGGLoginResultHandler {
        void handleResult(String cookieString, BGGAuthorizationStatus status);
    }

    /**
     * userId is null when nobody is logged in or the id could not be read.
     */
    public interface BGGLoginUserIdResultHandler {
        void handleResult(String userId, String cookieString, BGGAuthorizationStatus status);
    }

    /**
     * loggedInUser and cookieString are set together on a successful login and cleared together on
     * a failed one or on logout.
     */
    private String loggedInUser;
    /**
     * Cached id of loggedInUser; it is kept only while it belongs to that user.
     */
    private String loggedInUserId;
    private String cookieString;
    /**
     * login sets busy under the waitingHandlers lock, and finishLogin clears it under the same
     * lock.
     */
    private boolean busy = false;
    /**
     * Set by a LoginFailed status and cleared by a later successful login or by logout;
     * InternetOffline and BGGDown leave it as it was.
     */
    private boolean lastLoginFailed = false;
    private BGGPlaySyncer bggPlaySyncer;
    /**
     * Handlers of logins asked for while one is running; they all get that login's result.
     */
    private final List<BGGLoginResultHandler> waitingHandlers = new ArrayList<>();
    /**
     * Used to bring results back to the main looper, so state updates and handler calls happen on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use; later calls return the same instance.
     */
    public BGGPlaySyncer getBggPlaySyncer() {
        if (bggPlaySyncer == null) {
            bggPlaySyncer = new BGGPlaySyncer();
        }
        return bggPlaySyncer;
    }

    /**
     * The user name of the running session, or null when not logged in.
     */
    public String getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * This is the name doLogin logs in with, while loggedInUser is only set once a login has
     * succeeded.
     */
    public String getUserName(Context context) {
        return AppUtils.getSharedPreferenceStringSecure(context, "BGGUserName", null);
    }

    /**
     * Null when there is no session, or when the SessionID cookie is missing or empty, because
     * cookieValue returns null in those cases.
     */
    public String getAuthToken() {
        return cookieValue(cookieString, SESSION_COOKIE_NAME);
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean lastLoginFailed() {
        return lastLoginFailed;
    }

    /**
     * Logs in with the stored credentials. Without forceLogin a running session of the same user
     * is reused. Without stored credentials the handler gets status None.
     */
    public void doLogin(Context context, boolean forceLogin, BGGLoginResultHandler handler) {
        String username = getUserName(context);
        String password = AppUtils.getSharedPreferenceStringSecure(context, "BGGPassword", null);

        // An empty string counts as missing, so the handler is called at once on the caller's
        // thread and no request is made.
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            handler.handleResult(null, BGGAuthorizationStatus.None);
            return;
        }
        login(context, username, password, forceLogin, handler);
    }

    /**
     * The handler is called once. It runs on the main thread after a request, or at once on the
     * caller's thread when the cached session below is reused.
     */
    public void login(Context context, final String username, final String password, boolean forceLogin, BGGLoginResultHandler handler) {
        // Reuse needs the same user and a cookie string. A forced login, or one asked for while
        // another runs, goes through the queue instead.
        if (!forceLogin && !busy && username.equals(loggedInUser) && cookieString != null) {
            handler.handleResult(cookieString, BGGAuthorizationStatus.LoggedIn);
            return;
        }
        // The add and the busy check share the lock, so a handler added while busy is copied out
        // by finishLogin for the running request.
        synchronized (waitingHandlers) {
            waitingHandlers.add(handler);
            if (busy) {
                return;
            }
            busy = true;
        }
        // The application context outlives the calling activity and is what finishLogin uses to
        // write the cookie preference.
        final Context appContext = context.getApplicationContext();

        // Each login gets a new single-thread executor, which keeps the network work off the
        // calling thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            BGGAuthorizationStatus status;
            String newCookies = null;
            HttpsURLConnection connection = null;
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("username", username);
                credentials.put("password", password);
                JSONObject body = new JSONObject();
                body.put("credentials", credentials);

                connection = (HttpsURLConnection) new URL(BGG_LOGIN_URL).openConnection();
                // Redirects are not followed, so a 3xx reply falls into the BGGDown branch below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                connection.setDoOutput(true);
                // The body sent is {"credentials":{"username":…,"password":…}} as UTF-8 bytes.
                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(body.toString().getBytes("UTF-8"));
                out.close();

                // For example, 200 with a SessionID cookie gives LoggedIn, 200 without one gives
                // LoginFailed, 401 gives LoginFailed and 503 gives BGGDown.
                int responseCode = connection.getResponseCode();
                if (responseCode >= 200 && responseCode < 300) {
                    newCookies = cookieStringFromHeaders(connection.getHeaderFields().get("Set-Cookie"));
                    status = cookieValue(newCookies, SESSION_COOKIE_NAME) != null ? BGGAuthorizationStatus.LoggedIn : BGGAuthorizationStatus.LoginFailed;
                } else if (responseCode >= 400 && responseCode < 500) {
                    status = BGGAuthorizationStatus.LoginFailed;
                } else {
                    status = BGGAuthorizationStatus.BGGDown;
                }
            } catch (UnknownHostException uhe) {
                status = BGGAuthorizationStatus.InternetOffline;
            } catch (Exception e) {
                Log.d("BGGAuthorizer", "login: " + e);
                status = BGGAuthorizationStatus.BGGDown;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            final BGGAuthorizationStatus finalStatus = status;
            final String finalCookies = newCookies;
            // State changes and handler calls all happen on the main thread, so two finishLogin
            // runs never overlap.
            mainHandler.post(() -> finishLogin(appContext, username, finalCookies, finalStatus));
        });
    }

    /**
     * Only LoggedIn and LoginFailed change state. InternetOffline and BGGDown keep the old session
     * and stored cookie, so a network error does not log the user out.
     */
    private void finishLogin(Context context, String username, String newCookies, BGGAuthorizationStatus status) {
        if (status == BGGAuthorizationStatus.LoggedIn) {
            // A different user makes the cached id stale, so it is dropped; the same user keeps
            // it.
            if (!username.equals(loggedInUser)) {
                loggedInUserId = null;
            }
            loggedInUser = username;
            cookieString = newCookies;
            lastLoginFailed = false;
            AppUtils.setSharedPreferenceString(context, "BGGLoggedInCookieString", newCookies);
        } else if (status == BGGAuthorizationStatus.LoginFailed) {
            loggedInUser = null;
            loggedInUserId = null;
            cookieString = null;
            lastLoginFailed = true;
            AppUtils.setSharedPreferenceString(context, "BGGLoggedInCookieString", null);
        }

        List<BGGLoginResultHandler> handlers;
        // busy is cleared and the queue emptied before any handler runs. A handler that calls
        // login therefore starts a new request instead of waiting on this finished one.
        synchronized (waitingHandlers) {
            busy = false;
            handlers = new ArrayList<>(waitingHandlers);
            waitingHandlers.clear();
        }
        for (BGGLoginResultHandler handler : handlers) {
            // Cookies are passed only with LoggedIn, as BGGLoginResultHandler promises.
            handler.handleResult(status == BGGAuthorizationStatus.LoggedIn ? newCookies : null, status);
        }
    }

    /**
     * Logs in when needed, then reads the user's BGG id once per session.
     */
    public void getLoggedInUserId(Context context, final BGGLoginUserIdResultHandler handler) {
        // Not forced, so a running session of the stored user is reused without a request.
        doLogin(context, false, (cookies, status) -> {
            // Null cookies mean the login did not succeed; its status is passed on with a null id
            // and null cookies.
            if (cookies == null) {
                handler.handleResult(null, null, status);
                return;
            }
            if (loggedInUserId != null) {
                handler.handleResult(loggedInUserId, cookies, status);
                return;
            }
            // The user name is captured before the background read. The id is cached below only if
            // that user is still logged in when the reply arrives.
            final String username = loggedInUser;
            final String bggApiKey = AppUtils.getSharedPreferenceStringSecure(context, "bggApiKey", null);

            Executors.newSingleThreadExecutor().execute(() -> {
                String userId = null;
                // The login status is kept unless reading throws. A reply without a usable id
                // therefore gives LoggedIn with a null id.
                BGGAuthorizationStatus idStatus = status;
                try {
                    userId = readUserId(username, cookies, bggApiKey);
                } catch (UnknownHostException uhe) {
                    idStatus = BGGAuthorizationStatus.InternetOffline;
                } catch (Exception e) {
                    Log.d("BGGAuthorizer", "getLoggedInUserId: " + e);
                    idStatus = BGGAuthorizationStatus.BGGDown;
                }
                final String finalUserId = userId;
                final BGGAuthorizationStatus finalStatus = idStatus;
                mainHandler.post(() -> {
                    if (finalUserId != null && username.equals(loggedInUser)) {
                        loggedInUserId = finalUserId;
                    }
                    handler.handleResult(finalUserId, cookies, finalStatus);
                });
            });
        });
    }

    /**
     * Repeats the request while the server answers 429, waiting 2 seconds between tries; any other
     * status than 200 throws.
     */
    private String readUserId(String username, String cookies, String bggApiKey) throws Exception {
        while (true) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(String.format(BGG_USER_URL, URLEncoder.encode(username, "UTF-8"))).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-encoding", "gzip");
                connection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                // The Authorization header is added only for a non-empty stored key; the session
                // cookie is sent either way.
                if (bggApiKey != null && !bggApiKey.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bggApiKey);
                }
                connection.setRequestProperty("Cookie", cookies);

                int responseCode = connection.getResponseCode();
                if (responseCode == 429) {
                    Thread.sleep(2000);
                    continue;
                }
                if (responseCode != 200) {
                    throw new IOException("Status " + responseCode);
                }
                InputStream in = connection.getInputStream();
                String contentEncoding = connection.getHeaderField("Content-Encoding");
                // The body is unzipped only when the server says it is gzip, even though gzip was
                // asked for.
                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(in, "UTF-8");
                // Stops at the first user element; getAttributeValue gives null when it has no id.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("user")) {
                        String id = parser.getAttributeValue(null, "id");
                        // An empty id or "0" is treated as no user.
                        return id == null || id.isEmpty() || id.equals("0") ? null : id;
                    }
                }
                return null;
            } finally {
                // This finally also runs on the continue after a 429, so each attempt's connection
                // is closed before the next one opens.
                connection.disconnect();
            }
        }
    }

    /**
     * Every Set-Cookie header gives one "name=value" pair; a later header for the same name wins.
     */
    private static String cookieStringFromHeaders(List<String> setCookies) {
        if (setCookies == null) {
            return null;
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String setCookie : setCookies) {
            // Only the part before the first ';' is kept, which drops attributes such as Path or
            // Max-Age. For example, "SessionID=x1; Path=/" and "other=y; Max-Age=60" give
            // "SessionID=x1; other=y".
            String pair = setCookie.split(";", 2)[0];
            int equals = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped.
            if (equals > 0) {
                // The LinkedHashMap keeps first-seen order, and a repeated name replaces the
                // earlier value in place.
                cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        // Null when no header held a valid pair, which login then treats as LoginFailed.
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * Returns the trimmed value of the first pair with that name, or null. For example, "a=1;
     * SessionID=x" with name SessionID gives "x", and "SessionID=" gives null.
     */
    private static String cookieValue(String cookies, String name) {
        if (cookies == null) {
            return null;
        }
        for (String pair : cookies.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).trim().equals(name)) {
                String value = pair.substring(equals + 1).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Asks for the user name and password. They are stored before the login, so a failed login
     * shows as such in the BGG settings.
     */
    public void displayLoginDialog(final FragmentActivity activity, final BGGPlaySyncActor.LoginToBggWithCredentialsCallback callback) {
        View loginView = activity.getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText usernameText = loginView.findViewById(R.id.usernameText);
        final EditText passwordText = loginView.findViewById(R.id.passwordText);
        String currentUsername = getUserName(activity);
        // The field is prefilled with the stored name so only the password has to be typed again.
        if (currentUsername != null) {
            usernameText.setText(currentUsername);
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.login_to_bgg_button)
                .setView(loginView)
                .setPositiveButton(R.string.alert_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, but the password is taken exactly as typed.
                        String username = usernameText.getText().toString().trim();
                        String password = passwordText.getText().toString();
                        // Empty input cancels without storing anything or starting a login.
                        if (username.length() == 0 || password.length() == 0) {
                            callback.cancelled();
                            return;
                        }
                        AppUtils.setSharedPreferenceStringSecure(activity, "BGGUserName", username);
                        AppUtils.setSharedPreferenceStringSecure(activity, "BGGPassword", password);

                        // Forced, so new credentials are tried even when a session of the same
                        // user is running.
                        login(activity, username, password, true, new BGGLoginResultHandler() {
                            @Override
                            public void handleResult(String cookies, BGGAuthorizationStatus status) {
                                // statusUpdated runs again when the result arrives, before success
                                // or failure, so the caller can redraw with the final state.
                                callback.statusUpdated();
                                if (status == BGGAuthorizationStatus.LoggedIn) {
                                    callback.success();
                                } else {
                                    callback.failure();
                                }
                            }
                        });
                        // Called right after the forced login has set busy, so the caller can show
                        // that a login is running.
                        callback.statusUpdated();
                    }
                })
                .setNegativeButton(R.string.alert_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.cancelled();
                    }
                })
                .create()
                .show();
    }

    /**
     * Forgets the credentials and the session.
     */
    public void logout(FragmentActivity activity) {
        // Clears the stored credentials and cookie and the in-memory session. A login still
        // running can set the session again when its finishLogin runs.
        AppUtils.setSharedPreferenceString(activity, "BGGUserName", null);
        AppUtils.setSharedPreferenceString(activity, "BGGPassword", null);
        AppUtils.setSharedPreferenceString(activity, "BGGLoggedInCookieString", null);
        loggedInUser = null;
        loggedInUserId = null;
        cookieString = null;
        lastLoginFailed = false;
    }
}
