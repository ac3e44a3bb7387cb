package nl.pelnotia.boardgamestats.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import javax.net.ssl.HttpsURLConnection;
import nl.pelnotia.boardgamestats.database.Game;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUtils {

    private static boolean drawerIsLocked = false;

    /**
     * setValueAlertOk passes at most one non-null argument, and passes all three as null when the
     * input is empty or cannot be parsed.
     */
    public interface SetValueCallback {
        void setValue(Integer i, String s, BigDecimal d);

        boolean isValidValue(Integer i, String s, BigDecimal d);
    }

    public interface HasScoreSheetResult {
        void hasScoreSheet(boolean result);
    }

    public interface ScoreSheetResult {
        void loadFailed();

        void loadFinished(String d);
    }

    public interface AnimateColorCallback {
        void newColor(int c);
    }

    public interface PostScoreSheetSuggestionCallback {
        void result(boolean success, String message, Integer ticketId);
    }

    /**
     * Disables redirects for every HttpURLConnection in the process, not just this one, so a
     * redirected URL counts as missing because only a 200 reply returns true.
     */
    private static boolean httpFileExists(String url) {
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A null activity counts as light mode.
     */
    public static boolean inDarkMode(Activity activity) {
        return activity != null && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDrawerIsLocked() {
        return drawerIsLocked;
    }

    /**
     * Whitespace-only strings are not empty here.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    /**
     * The animated value must be a Float or the cast throws. Channels are truncated, e.g. rFrom 0,
     * rDiff 255 at fraction 0.5 gives 127.
     */
    static void animateColorStep(int rFrom, float rDiff, int gFrom, float gDiff, int bFrom, float bDiff, AnimateColorCallback callback, ValueAnimator animation) {
        double animationFraction = (float) animation.getAnimatedValue();
        callback.newColor(Color.rgb(
                (int) (rFrom + rDiff * animationFraction),
                (int) (gFrom + gDiff * animationFraction),
                (int) (bFrom + bDiff * animationFraction)
        ));
    }

    /**
     * Blocks on network I/O, so it must run off the main thread; the result is always delivered
     * through the handler. Only status 204 means a sheet exists; every other status, including
     * 200, and every exception report false.
     */
    static void runHasScoreSheetRequest(String url, JSONObject object, Handler handler, HasScoreSheetResult callback) {
        String LOG_TAG = "AppUtils";
        HttpsURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpsURLConnection) u.openConnection();
            urlConnection.setSSLSocketFactory(new NoSSLv3SocketFactory());
            // Connect and read each time out after 10 seconds.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
            OutputStream outStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outStream.write(object.toString().getBytes());
            outStream.close();

            int status = urlConnection.getResponseCode();
            if (status == 204) {
                handler.post(() -> callback.hasScoreSheet(true));
            } else {
                handler.post(() -> callback.hasScoreSheet(false));
                Log.d(LOG_TAG, "hasScoreSheet: status " + status);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "hasScoreSheet: exception " + e.getLocalizedMessage());
            handler.post(() -> callback.hasScoreSheet(false));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Blocks on network I/O and reports through the handler. A usable online sheet is cached under
     * Sheets/<bggId>.bgssheet. A non-200 status, an exception, or a reply that is not a JSON
     * object falls back to that cached file.
     */
    static void runLoadScoreSheetRequest(String url, JSONObject object, Context context, int bggId, Handler handler, ScoreSheetResult callback) {
        StringBuilder result = new StringBuilder();
        String LOG_TAG = "AppUtils";
        HttpsURLConnection urlConnection = null;
        String scoreSheet;
        try {
            URL u = new URL(url);
            urlConnection = (HttpsURLConnection) u.openConnection();
            urlConnection.setSSLSocketFactory(new NoSSLv3SocketFactory());
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
            OutputStream outStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outStream.write(object.toString().getBytes());
            outStream.close();

            int status = urlConnection.getResponseCode();
            if (status == 200) {
                String responseLine;
                InputStream stream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                while ((responseLine = reader.readLine()) != null) {
                    result.append(responseLine);
                }
                reader.close();
                stream.close();

                // A 200 reply with an empty body leaves this empty and skips the local fallback,
                // so the load reports failure.
                scoreSheet = "";
                if (result.length() > 0) {
                    try {
                        scoreSheet = result.toString();
                        // Replies that begin with this marker character are converted before the
                        // JSON check below.
                        if (scoreSheet.startsWith("\u0192")) {
                            scoreSheet = deobfuscate(scoreSheet);
                        }

                        // When online scoresheet was available, save locally
                        if (scoreSheet != null && scoreSheet.startsWith("{") && !scoreSheet.startsWith("{\"error\":")) {
                            File directory = new File(context.getFilesDir(), "Sheets");
                            if (!directory.exists())
                                directory.mkdir();
                            File path = new File(directory, bggId + ".bgssheet");
                            // Deleted first so the new sheet replaces the old file rather than
                            // mixing with it.
                            if (path.exists())
                                path.delete();
                            FileOutputStream fileOutput = new FileOutputStream(path);
                            OutputStreamWriter writer = new OutputStreamWriter(fileOutput, StandardCharsets.UTF_8);
                            writer.write(scoreSheet);
                            writer.close();
                            Log.d(LOG_TAG, "loadScoreSheet: wrote local bgssheet file");
                        } else {
                            Log.d(LOG_TAG, "loadScoreSheet: could not decode scoresheet template");
                            scoreSheet = readLocalScoreSheet(context, bggId);
                        }
                    } catch (Exception e) {
                        // If only the cache write fails, scoreSheet still holds the online sheet
                        // and is delivered.
                        Log.d(LOG_TAG, "loadScoreSheet: could not write local file: " + e);
                    }
                }
            } else {
                Log.d(LOG_TAG, "loadScoreSheet: status " + status + ": no online scoresheet found");
                scoreSheet = readLocalScoreSheet(context, bggId);
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "loadScoreSheet: exception " + e.getLocalizedMessage() + ": no online scoresheet found");
            scoreSheet = readLocalScoreSheet(context, bggId);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        final String finalScoreSheet = scoreSheet;
        handler.post(() -> {
            // An empty sheet is reported as null to loadFinished.
            if (finalScoreSheet == null || finalScoreSheet.length() == 0) {
                callback.loadFailed();
            }
            callback.loadFinished(finalScoreSheet == null || finalScoreSheet.length() == 0 ? null : finalScoreSheet);
        });
    }

    /**
     * Runs on the calling thread and calls the callback directly, not through a handler.
     * scoreSheetInBox is -1 when not answered, 0 for yes, 1 for no, and any other value for
     * unknown. players 0 leaves out the player count.
     */
    static void runPostScoreSheetSuggestion(String email, int bggId, String gameName, int scoreSheetInBox, Bitmap image, String rulesLink, String otherInfo, String expansions, int players, int maxPlayers, Context context, PostScoreSheetSuggestionCallback callback) {
        StringBuilder dataBuilder = new StringBuilder();
        StringBuilder dataEndBuilder = new StringBuilder();

        String LINE_FEED = "\r\n";
        String multipartBoundary = "-----------------------------fw3fsdv33q3sdvsk32k2jkdvsq3jg";

        String dataEmail = email == null || email.isEmpty() ? "templates@support.example" : email;
        // The " [details]" suffix marks requests that carry any optional detail.
        String dataSubject = String.format("Scoresheet Template request %1$d %2$s%3$s", bggId, gameName, scoreSheetInBox != -1 || image != null || rulesLink != null || otherInfo != null || email != null ? " [details]" : "");
        StringBuilder info = new StringBuilder();
        info.append("BGG ID: ").append(bggId).append("<br>Game: ").append(gameName);
        if (expansions != null && !expansions.isEmpty())
            info.append("<br>Expansions: ").append(expansions);
        if (players != 0) {
            // Remaining seats are reported as bots, e.g. players 2 and maxPlayers 4 give "2 (2
            // bots)".
            info.append("<br>Player count: ").append(players).append(" (").append(maxPlayers - players).append(" bots)");
        }
        List<String> languages = new ArrayList<>();
        Configuration sysConfig = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = sysConfig.getLocales();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                languages.add(locale.getLanguage());
            }
        } else {
            languages.add(sysConfig.locale.getLanguage());
        }
        // The language chosen in the app wins. Otherwise the first system locale is used, shown by
        // its English name when languageMapEn knows the code and by the bare code when it does
        // not.
        String customLanguage = getSharedPreferenceString(context, "CustomLanguage", null);
        if (customLanguage == null && !languages.isEmpty()) {
            customLanguage = languageMapEn().get(languages.get(0));
            if (customLanguage == null)
                customLanguage = languages.get(0);
        }
        if (customLanguage != null)
            info.append("<br>App language: ").append(customLanguage);
        info.append("<br>Platform: Android");
        if (scoreSheetInBox != -1) {
            info.append("<br>Scoresheet in box: ").append(scoreSheetInBox == 0 ? "Yes" : (scoreSheetInBox == 1 ? "No" : "I don't know")).append(image != null ? " (image included)" : "");
        }
        if (rulesLink != null && !rulesLink.isEmpty())
            info.append("<br>Rules link: ").append(rulesLink);
        if (otherInfo != null && !otherInfo.isEmpty())
            info.append("<br><br>Other information:<br>").append(otherInfo.replace("\n", "<br>"));
        // Spaces become dashes, e.g. 9209 and "Ticket to Ride" give "9209-Ticket-to-Ride.jpg".
        String fileName = bggId + "-" + gameName.replace(" ", "-") + ".jpg";

        // Build data
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"email\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(dataEmail).append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"name\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("Scoresheet Template requester").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"subject\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(dataSubject).append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"priority\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("2").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"status\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("2").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"type\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("Suggestion").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"tags[]\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append("TemplateRequest").append(LINE_FEED);
        dataBuilder.append(multipartBoundary).append(LINE_FEED);
        dataBuilder.append("Content-Disposition: form-data; name=\"description\"").append(LINE_FEED).append(LINE_FEED);
        dataBuilder.append(info).append(LINE_FEED);
        // No line feed follows this boundary. Without an image, the "--" appended below turns it
        // into the closing delimiter. With an image, the attachment part header follows, and the
        // closing boundary is written after the JPEG bytes.
        dataBuilder.append(multipartBoundary);
        if (image != null) {
            dataBuilder.append(LINE_FEED);
            dataBuilder.append("Content-Disposition: form-data; name=\"attachments[]\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
            dataBuilder.append("Content-Type: application/octet-stream").append(LINE_FEED).append(LINE_FEED);
            dataEndBuilder.append(LINE_FEED);
            dataEndBuilder.append(multipartBoundary);
        }
        // The trailing "--" marks the end of the multipart body.
        dataEndBuilder.append("--").append(LINE_FEED);

        int statusCode;
        String result = null;
        String errorMessage = null;
        try {
            URL url = new URL("https://helpdesk.example/api/v2/tickets");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The header boundary lacks the two leading dashes used in the body
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "---------------------------fw3fsdv33q3sdvsk32k2jkdvsq3jg");
            connection.setRequestProperty("Accept", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept-encoding", "*");
            connection.setRequestProperty("Authorization", "Basic " + getFreshDeskCredentials());
            // Write order matters: text parts, then the raw JPEG at quality 90, then the closing
            // boundary.
            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(dataBuilder.toString().getBytes(StandardCharsets.UTF_8));
            if (image != null) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            }
            outputStream.write(dataEndBuilder.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.close();

            statusCode = connection.getResponseCode();
            connection.getResponseMessage();
            // HttpURLConnection throws here for status 400 and above, so those replies end in the
            // catch below with the exception message.
            InputStream is = connection.getInputStream();
            if (is != null) {
                String encoding = connection.getHeaderField("Content-Encoding");
                try {
                    if (encoding != null && encoding.contains("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                } catch (ZipException ignored) {}
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line;
                StringBuilder responseOutput = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    responseOutput.append(line);
                }
                is.close();
                result = responseOutput.toString();
            }
        } catch (Exception e) {
            callback.result(false, e.getLocalizedMessage(), null);
            return;
        }

        if (result == null) {
            callback.result(false, "Empty response", null);
            return;
        }

        try {
            JSONObject resultJson = new JSONObject(result);
            // Any status other than 201 Created counts as failure. The server's message is used
            // when present, otherwise "Unknown".
            if (statusCode != 201) {
                errorMessage = resultJson.optString("message");
                errorMessage = (errorMessage.isEmpty() ? "Unknown" : errorMessage);
                callback.result(false, errorMessage, null);
            } else {
                String id = resultJson.optString("id");
                // The preference holds a JSON array of requested BGG ids. A missing or unparsable
                // value starts a new array, which drops the old entries.
                Object requested = getSharedPreferenceString(context, "requestedScoreSheetTemplates", null);
                JSONArray requestedArray = null;
                if (requested instanceof String) {
                    try {
                        requestedArray = new JSONArray((String) requested);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (requestedArray == null)
                    requestedArray = new JSONArray();
                // Appended even if this id is already in the list.
                requestedArray.put(bggId);
                setSharedPreferenceString(context, "requestedScoreSheetTemplates", requestedArray.toString());
                callback.result(true, null, Integer.valueOf(id));
            }
        } catch (JSONException e) {
            callback.result(false, e.getLocalizedMessage(), null);
        }
    }

    /**
     * The mode is picked by which argument is non-null, so the value of decimal itself is unused.
     * A comma is accepted as the decimal separator, e.g. "3,5" gives 3.5.
     */
    static void setValueAlertOk(String puretext, SetValueCallback callback, EditText valueEdit, BigDecimal decimal, DialogInterface dialogInterface, int i) {
        if (puretext != null) {
            callback.setValue(null, valueEdit.getText().toString(), null);
        } else if (decimal != null) {
            try {
                callback.setValue(null, null, new BigDecimal(valueEdit.getText().toString().replace(",", ".")));
            } catch (Exception e) {
                callback.setValue(null, null, null);
            }
        } else {
            try {
                String text = valueEdit.getText().toString();
                // An empty integer field clears the value rather than counting as an error.
                if (text.isEmpty()) {
                    callback.setValue(null, null, null);
                } else {
                    callback.setValue(Integer.parseInt(text), null, null);
                }
            } catch (Exception e) {
                callback.setValue(null, null, null);
            }
        }
    }

    /**
     * Enter or the IME Done action acts like pressing OK. Returning false leaves the event
     * unconsumed.
     */
    static boolean setValueAlertKey(AlertDialog dialog, TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.callOnClick();
        }
        return false;
    }

    static void setValueAlertFocus(EditText valueEdit) {
        valueEdit.requestFocus();
    }

    /**
     * Descending order is produced by swapping the arguments. Both names are built with the same
     * ignored prefixes before collation.
     */
    static int compareGamesNaturally(boolean desc, Collator collator, String[] ignoredPrefixes, Game g1, Game g2) {
        return desc ? collator.compare(g2.getSortableName(ignoredPrefixes), g1.getSortableName(ignoredPrefixes)) : collator.compare(g1.getSortableName(ignoredPrefixes), g2.getSortableName(ignoredPrefixes));
    }

    /**
     * Keys are two-letter language codes; each value is the language's name in that language.
     */
    public static Map<String, String> languageMap() {
        Map<String, String> map = new HashMap<>();
        map.put("en", "English (US)");
        map.put("nl", "Nederlands");
        map.put("fr", "Français");
        map.put("de", "Deutsch");
        map.put("pt", "Português");
        map.put("es", "Español");
        map.put("fi", "Suomi");
        map.put("it", "Italiano");
        map.put("uk", "Українська");
        map.put("sv", "Svenska");
        map.put("bg", "Български");
        map.put("zh", "中文");
        map.put("el", "Ελληνική");
        map.put("pl", "Polski");
        map.put("is", "Íslenska");
        map.put("cs", "Čeština");
        map.put("ko", "한국어");
        map.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
        map.put("tr", "Türkçe");
        map.put("hu", "Magyar");
        map.put("ca", "Català");
        return map;
    }
}
