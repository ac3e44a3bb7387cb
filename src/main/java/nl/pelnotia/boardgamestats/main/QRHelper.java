/*
 * Talks to a remote QR sharing service over HTTPS. It uploads a binary payload to get a share
 * code, downloads the payload for a code, deletes an upload by its management code, and fetches
 * info for several management codes at once. Each public method does its network work inside
 * AsyncTask.execute and reports through one of the callback interfaces at the bottom, so most
 * results arrive on a background thread rather than the caller's. postQR and readQR drive
 * HttpURLConnection themselves, including optional gzip decoding of the reply. deleteQR and
 * getQRInfos hand the request to AppUtils.postJsonDataToUrl and only interpret its status code and
 * reply text; every request sends the fixed userId "0".
 */
package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;

import nl.pelnotia.boardgamestats.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRHelper {

    /**
     * The four endpoints share one script and differ only in the cmd query parameter, which
     * selects the operation.
     */
    private static final String QR_POST_DATA_URL = "https://qr-stats.example/API/qr.php?cmd=postQRData";
    private static final String QR_GET_DATA_URL = "https://qr-stats.example/API/qr.php?cmd=getQRData";
    private static final String QR_DELETE_DATA_URL = "https://qr-stats.example/API/qr.php?cmd=deleteQRData";
    private static final String QR_GET_INFO_URL = "https://qr-stats.example/API/qr.php?cmd=getQRInfo";

    //region Public Interface

    public static void postQR(byte[] data, String location, int timeLimitDays, PostQRCallback callback) {

        // Execute the request asynchronously.
        AsyncTask.execute(() -> {
            // Create the multipart post body.
            String boundary = "---------------------------38fw34q38we4fwo48ro23f348fjo4";
            // The multipart request is built as two strings: header holds the preamble of the file
            // part, and body holds the text fields plus the trailing boundary. They are written as
            // header, raw data, body, so the file part comes first on the wire.
            StringBuilder postBody = new StringBuilder();
            postBody.append("\r\n--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"userId\"").append("Content-Type: text/plain\r\n\r\n").append("0");
            // location is optional; when it is null, its form field is left out entirely.
            if (location != null) {
                postBody.append("\r\n--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"location\"").append("Content-Type: text/plain\r\n\r\n").append(location);
            }
            // timeLimitDays is sent under the form field playCount, and this append also writes
            // the boundary line that ends the upload.
            postBody.append("\r\n--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"playCount\"").append("Content-Type: text/plain\r\n\r\n").append(timeLimitDays).append("\r\n--").append(boundary).append("\r\n");
            // Ends with the blank line after the part headers, so the bytes of data written right
            // after it form the part content.
            String header = "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"upload.zlib\""
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n";
            String body = postBody.toString();

            // Build and initiate the httpsUrlConnection.
            HttpURLConnection httpsURLConnection = null;
            // Assigned only once the request has gone through; any earlier exception returns
            // early, so the checks below always see a real status.
            int responseCode;
            InputStream is;
            // Stays null only when the connection gives no stream to read, which is reported as
            // Empty response.
            String resultString = null;
            try {
                // Build the httpsURLConnection.
                httpsURLConnection = (HttpURLConnection) new URL(QR_POST_DATA_URL).openConnection();
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                httpsURLConnection.setRequestProperty("Accept-encoding", "gzip");
                httpsURLConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                // setDoOutput must be enabled before getOutputStream, otherwise the connection
                // will not provide a stream for the POST body.
                httpsURLConnection.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(httpsURLConnection.getOutputStream());

                // Write the manual POST post data.
                byte[] bytes = header.getBytes(StandardCharsets.UTF_8);
                os.write(bytes);
                os.write(data);
                bytes = body.getBytes(StandardCharsets.UTF_8);
                os.write(bytes);
                // Closing flushes the buffered bytes; getResponseCode below then completes the
                // exchange.
                os.close();

                // Get the response code and the input stream.
                responseCode = httpsURLConnection.getResponseCode();
                httpsURLConnection.getResponseMessage();
                is = (responseCode >= 400 && responseCode <= 599) ? httpsURLConnection.getErrorStream() : httpsURLConnection.getInputStream();

                // Extract the result string.
                if (is != null) {
                    // Because Accept-encoding is set by hand, the connection does not unzip the
                    // reply itself, so it is decoded here when the header mentions gzip.
                    String contentEncoding = httpsURLConnection.getHeaderField("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                        is = new BufferedInputStream(is);
                        // GZIPInputStream reads the 10-byte gzip header in its constructor;
                        // marking first lets reset rewind to the start when that header is not
                        // valid gzip.
                        is.mark(10);
                        try {
                            is = new GZIPInputStream(is);
                        } catch (ZipException ignored) {
                            // is still holds the BufferedInputStream here, because the failed
                            // constructor never reassigned it, so the rewound bytes are read as
                            // plain text.
                            is.reset();
                        }
                    }
                    BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder total = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line reply is joined into one string
                    // before JSON parsing.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    is.close();
                    resultString = total.toString();
                }
            } catch (Exception e) {
                // Any setup or I/O failure is reported with the exception's message; the finally
                // block still disconnects.
                callback.completed(false, e.getLocalizedMessage(), null, null, null);
                return;
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }

            // If there's no result string, something went wrong.
            if (resultString == null) {
                callback.completed(false, "Empty response", null, null, null);
                return;
            }

            // Parse the result string.
            JSONObject result;
            try {
                 // An empty or non-JSON reply, such as an HTML error page, throws here and is
                 // reported as a failure.
                 result = new JSONObject(resultString);
            } catch (JSONException e) {
                callback.completed(false, e.getLocalizedMessage(), null, null, null);
                return;
            }

            // Any status other than 200, even another 2xx, counts as a failure; the server's
            // status text is used when present, otherwise Unknown.
            if (responseCode != 200) {
                String status = result.optString("status");
                if (status.isEmpty())
                    status = "Unknown";
                callback.completed(false, status, null, null, null);
                return;
            }

            // optString returns an empty string for a missing key, so these values are never null
            // and the code check below depends on isEmpty.
            String qrCode = result.optString("qrCode");
            String manageCode = result.optString("manageCode");
            String expirationString = result.optString("expiration");
            // Stays null when the expiration is missing or malformed, because the parse exception
            // is swallowed; the upload is still reported as successful.
            String prettifiedExpiration = null;

            // Output expirationString has the form yyyy-mm-dd. Convert it to a pretty date.
            try {
                // The server date is parsed with a fixed US locale so parsing does not depend on
                // the device, then reformatted in the device's short local style.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                DateFormat prettyDf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                Date date = df.parse(expirationString);
                prettifiedExpiration = date == null ? "-" : prettyDf.format(date);
            } catch  (Exception ignored) {}

            // Checked after the date conversion, so a 200 reply without a code is still a failure.
            if (qrCode == null || qrCode.isEmpty()) {
                callback.completed(false, "Invalid response: no code returned.", null, null, null);
                return;
            }

            // manageCode may be an empty string here if the server omitted it.
            callback.completed(true, null, qrCode, prettifiedExpiration, manageCode);
        });
    }

    /**
     * Downloads the stored payload for qrCode as raw bytes, with 10-second connect and read
     * timeouts; context is used only to look up localized messages for 404 and 410.
     */
    public static void readQR(Context context, String qrCode, ReadQRCallback callback) {
        AsyncTask.execute(() -> {
            HttpsURLConnection httpsURLConnection = null;
            // Starts at 0 so that failures before any status arrives, such as a timeout, reach the
            // callback with errorCode 0.
            int responseCode = 0;
            try {
                // Setup the connection.
                httpsURLConnection = (HttpsURLConnection) new URL(QR_GET_DATA_URL).openConnection();
                httpsURLConnection.setConnectTimeout(10_000);
                httpsURLConnection.setReadTimeout(10_000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setRequestProperty("User-agent", AppUtils.getUserAgent());
                httpsURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                httpsURLConnection.setRequestProperty("Content-Encoding", "gzip");
                httpsURLConnection.setRequestProperty("Accept", "application/octet-stream");

                // Write the OutputStream.
                JSONObject jsonPost = new JSONObject();
                // The request body is a small JSON object with the keys userId and qrCode, sent as
                // UTF-8.
                jsonPost.put("userId", "0");
                jsonPost.put("qrCode", qrCode);
                String jsonPostString = jsonPost.toString();

                httpsURLConnection.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(httpsURLConnection.getOutputStream());
                byte[] data = jsonPostString.getBytes(StandardCharsets.UTF_8);
                os.write(data);
                os.close();

                // Get response code.
                responseCode = httpsURLConnection.getResponseCode();

                // Fetch the stream itself.
                InputStream stream;

                // If the request failed, try to fetch the error stream.
                if (responseCode < 400 || responseCode > 599) {
                    stream = httpsURLConnection.getInputStream();
                } else {
                    stream = httpsURLConnection.getErrorStream();
                }

                if (stream != null) {
                    // Same optional gzip decoding as in postQR: mark, try the gzip header, rewind
                    // on ZipException.
                    String contentEncoding = httpsURLConnection.getHeaderField("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                        stream = new BufferedInputStream(stream);
                        stream.mark(10);
                        try {
                            stream = new GZIPInputStream(stream);
                        } catch (ZipException ignored) {
                            stream.reset();
                        }
                    }

                    // If the request failed, try to fetch the result as JSON object to show the status message.
                    if (responseCode != 200) {
                        // Fetch the result string.
                        BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null) {
                            total.append(line);
                        }
                        stream.close();
                        String resultString = total.toString();
                        // If the error body is not JSON, even a 404 or 410 is reported as Failed
                        // JSON parsing, because the localized lookup runs only after parsing
                        // succeeds.
                        try {
                            JSONObject result = new JSONObject(resultString);
                            String status = result.optString("status");
                            // 404 and 410 replace whatever status the server sent with localized
                            // messages; other codes keep the server text or fall back to Unknown.
                            if (responseCode == 404) {
                                status = context.getString(R.string.invalid_link_or_qr_code);
                            } else if (responseCode == 410) {
                                status = context.getString(R.string.this_link_is_no_longer_available);
                            }
                            callback.completed(false, status.isEmpty() ? "Unknown" : status, null, responseCode);
                        } catch (JSONException e) {
                            // Since we couldn't fetch the result as JSON object, show a generic error message.
                            callback.completed(false, "Failed JSON parsing", null, responseCode);
                        }
                    } else {
                        // If the request was successful, fetch the inputstream as byte stream.
                        byte[] buffer = new byte[1024];
                        // available() is only a sizing hint and may be 0; the output grows as
                        // 1024-byte chunks are copied until read returns -1.
                        ByteArrayOutputStream buffos = new ByteArrayOutputStream(stream.available());
                        int len;
                        while ((len = stream.read(buffer)) > 0) {
                            buffos.write(buffer, 0, len);
                        }
                        // Convert it to a byte[] and return it.
                        byte[] a = buffos.toByteArray();
                        stream.close();
                        // Reached only for status 200; the array holds the whole decoded body.
                        callback.completed(true, null, a, responseCode);
                    }
                } else {
                    // Reached when the connection gives no stream, as with an error status that
                    // has no body.
                    callback.completed(false, "Empty response", null, responseCode);
                }
            } catch (Exception e) {
                callback.completed(false, e.getLocalizedMessage(), null, responseCode);
            } finally {
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        });

    }

    /**
     * Builds the JSON request on the calling thread and posts it in the background through
     * AppUtils.postJsonDataToUrl. Its return value is compared with HTTP status codes, and the
     * reply text is read from result afterwards.
     */
    public static void deleteQR(Context context, String manageCode, DeleteQRCallback callback) {
        try {
            JSONObject dataToSend = new JSONObject();
            dataToSend.put("userId", "0");
            dataToSend.put("manageCode", manageCode);
            // Shared with the background task, which reads it only after postJsonDataToUrl has
            // returned.
            StringBuilder result = new StringBuilder();
            AsyncTask.execute(() -> {
                int success = AppUtils.postJsonDataToUrl(QR_DELETE_DATA_URL, null, dataToSend.toString(), result, null, false);
                if (success != 200) {
                    String status = "Unknown";
                    try {
                        JSONObject jsonResponse = new JSONObject(result.toString());
                        // A reply that is not JSON or has no status leaves the message as Unknown.
                        if (jsonResponse.has("status")) {
                            status = jsonResponse.optString("status");
                        }
                    } catch (JSONException ignored) {
                    }
                    // Checked after the JSON, so 404 and 410 always show the localized message
                    // whatever the server text says.
                    if (success == 404) {
                        status = context.getString(R.string.invalid_link_or_qr_code);
                    } else if (success == 410) {
                        status = context.getString(R.string.this_link_is_no_longer_available);
                    }
                    callback.completed(false, status);
                    return;
                }
                callback.completed(true, null);
            });
        } catch (Exception e) {
            // Exceptions raised before the background task runs land here and are reported on the
            // caller's thread, unlike the other outcomes.
            callback.completed(false, e.getLocalizedMessage());
        }
    }

    /** Takes a list of management codes and tries to fetch the info about all of them. */
    public static void getQRInfos(List<String> manageCodes, QRInfosCallback callback) {
        try {
            JSONObject dataToSend = new JSONObject();
            dataToSend.put("userId", "0");
            // The codes go as one JSON array under manageCodes, so a single request covers the
            // whole list.
            dataToSend.put("manageCodes", new JSONArray(manageCodes));
            StringBuilder result = new StringBuilder();
            AsyncTask.execute(() -> {
                int success = AppUtils.postJsonDataToUrl(QR_GET_INFO_URL, null, dataToSend.toString(), result, null, false);
                JSONObject jsonResponse = null;
                try {
                    jsonResponse = new JSONObject(result.toString());
                } catch (JSONException ignored) {
                }
                // A 200 reply with an unparseable body is still a failure, so the callback never
                // gets null infos on success; on success the parsed reply is passed on whole.
                if (success != 200 || jsonResponse == null) {
                    String status = "Unknown";
                    if (jsonResponse != null && jsonResponse.has("status")) {
                        status = jsonResponse.optString("status");
                    }
                    callback.completed(false, status, null);
                } else {
                    callback.completed(true, null, jsonResponse);
                }
            });
        } catch (Exception e) {
            callback.completed(false, e.getLocalizedMessage(), null);
        }
    }


    //endregion

    //region Callbacks

    public interface ReadQRCallback {
        /**
         * errorCode carries the HTTP status: 200 on success, or 0 when the request failed before a
         * status arrived. result is non-null only on success.
         */
        void completed(boolean success, String failureMessage, byte[] result, int errorCode);
    }

    public interface DeleteQRCallback {
        void completed(boolean success, String failureMessage);
    }

    public interface PostQRCallback {
        /**
         * On failure only failureMessage is set. On success qrCode is non-empty, while
         * prettifiedExpiration may be null and manageCode may be empty.
         */
        void completed(boolean success, String failureMessage, String qrCode, String prettifiedExpiration, String manageCode);
    }

    public interface QRInfosCallback {
        /**
         * infos is the whole parsed reply on success and null on failure.
         */
        void completed(boolean success, String failureMessage, JSONObject infos);
    }

    //endregion
}
