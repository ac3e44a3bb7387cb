package nl.pelnotia.boardgamestats.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataClass;
import nl.pelnotia.boardgamestats.database.Player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BGStatsAppComSyncer {

    /**
     * The constant names are sent as the objectType value, so renaming one changes what the server
     * receives.
     */
    enum ObjectType {
        Game,
        Player,
        Location,
        Play,
        Challenge,
        DeletedObject,
        GameCopy,
        Tag,
        Group
    }

    /**
     * FORCE is sent as forceUpdate = true.
     */
    enum SendMode {
        OPTIONAL,
        FORCE
    }

    private boolean isSyncing;
    private String currentSyncStatus, errorStatus, lastErrorStatus, lastAlertText;
    private Context mActivity;
    private String apiKey;
    private AlertDialog fullSyncModal;

    public interface SyncCallbackHandler {
        /**
         * This class always passes 0 for totalNumberOfObjects. errorMessage is null on success.
         */
        void syncDone(boolean success, int totalNumberOfObjects, int totalNumberOfPlays, String errorMessage);
    }

    interface PostResponseHandler {
        void result(int responseCode, String responseMessage, String responseBody, JSONObject headers);
    }

    /**
     * Sends the current key and, on HTTP 200, stores the returned key and the rotation time. If
     * the request cannot be built or the reply cannot be read, the old key stays in use.
     */
    private void rotateApiKey() {
        final String urlString = "https://sync-server.example/API/index3.php?cmd=rotateKey";
        final JSONObject postData = new JSONObject();
        try {
            postData.put("apiKey", apiKey);
        } catch (JSONException ex) {
            return;
        }

        postJsonDataToUrl(urlString, postData.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int responseCode, String responseMessage, String responseBody, JSONObject headers) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.d(this.getClass().getName(), "Rotate key succeed");
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        apiKey = json.getString("apiKey");
                        AppUtils.setSharedPreferenceString(mActivity, "BGStatsAppComCloudSyncApiKey", apiKey);
                        AppUtils.setSharedPreferenceLong(mActivity, "CloudLastApiKeyRotate", new java.util.Date().getTime());
                    } catch (Exception ignored) {
                    }
                } else {
                    Log.d(this.getClass().getName(), "Rotate key failed");
                }
            }
        });
    }

    private void saveAllObjectsInBatchesToCloud(@NonNull final JSONArray objects, @NonNull final HashMap<String, DataClass> objectIndex, final int startingIndex, final int endingIndex, final int runningCount, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        if (objectType == ObjectType.Play) {
            // A stored total of 0 means no total was saved, so this array's length becomes the
            // total. That keeps the divisor above zero, since batching only starts for a non-empty
            // array; a zero divisor would throw here, outside the try below.
            int totalNumberOfPlaysToSend = AppUtils.getSharedPreferenceInt(mActivity, "CloudTotalNumberOfPlaysToSend", 0);
            if (totalNumberOfPlaysToSend == 0) {
                totalNumberOfPlaysToSend = objects.length();
            }
            // Plays sent in earlier rounds count towards the overall progress
            int currentIndex = startingIndex;

            // Plays sent in earlier rounds are counted as done, e.g. 500 plays in total, 200 left
            // in this array, batch starting at 100: (500 - 200 + 100) * 100 / 500 = 80 %. The
            // dividend has scale 0, so the division already rounds half-up to a whole percentage.
            BigDecimal currentIndexBig = new BigDecimal(totalNumberOfPlaysToSend - objects.length() + currentIndex);
            BigDecimal totalBig = new BigDecimal(totalNumberOfPlaysToSend);
            BigDecimal percentageBig = currentIndexBig.multiply(new BigDecimal(100)).divide(totalBig, BigDecimal.ROUND_HALF_UP).setScale(0, BigDecimal.ROUND_HALF_UP);
            if (mActivity != null) {
                setStatusString(String.format(mActivity.getString(R.string.status_syncing_plays_percentage), percentageBig.intValue()));
            }
        }
        try {
            JSONArray currentBatch = new JSONArray();
            // The requested end index may pass the array end, so it is clamped to the last
            // element.
            int _endingIndex = endingIndex;
            if (_endingIndex >= objects.length())
                _endingIndex = objects.length() - 1;
            for (int i = startingIndex; i <= _endingIndex; i++) {
                Object o = objects.get(i);
                currentBatch.put(o);
            }
            final int realEndIndex = _endingIndex;
            SyncCallbackHandler batchHandler = new SyncCallbackHandler() {
                @Override
                public void syncDone(boolean success, int totalNumberOfObjects, int totalNumberOfPlays, String errorMessage) {
                    // Counts from earlier batches are carried forward so the final callback
                    // reports the total for all batches.
                    int totalPostedPlays = runningCount + totalNumberOfPlays;
                    if (success) {
                        // Next range, e.g. with 250 objects and a BATCH_SIZE of 100: 0–99, then
                        // 100–199, then 200–249. The last end index is clamped to the array.
                        if (objects.length() > realEndIndex + 1) {
                            int nextStartIndex = realEndIndex + 1;
                            int nextEndIndex = Math.min(objects.length() - 1, BATCH_SIZE + nextStartIndex - 1);
                            saveAllObjectsInBatchesToCloud(objects, objectIndex, nextStartIndex, nextEndIndex, totalPostedPlays, objectType, sendMode, cloudSyncStart, handler);
                        } else {
                            handler.syncDone(success, 0, totalPostedPlays, errorMessage);
                        }
                    } else {
                        // A failed batch ends the chain; later batches are not sent.
                        handler.syncDone(success, 0, totalPostedPlays, errorMessage);
                    }
                }
            };
            saveAllObjectsToCloud(currentBatch, objectIndex, objectType, sendMode, cloudSyncStart, batchHandler);
        } catch (Exception e) {
            e.printStackTrace();
            handler.syncDone(false, 0, 0, "batch: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts one batch. On HTTP 200 without an "error" field, every added or updated object found
     * in objectIndex gets cloudSyncStart as its last sync time and is written to the database.
     */
    private void saveAllObjectsToCloud(@NonNull final JSONArray objects, @NonNull final HashMap<String, DataClass> objectIndex, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        final JSONObject postData = new JSONObject();
        try {
            postData.put("apiKey", apiKey);
            postData.put("objectType", objectType);
            postData.put("objects", objects);
            postData.put("forceUpdate", sendMode == SendMode.FORCE);
        } catch (JSONException ex) {
            handler.syncDone(false, 0, 0, "jsonCreation");
            return;
        }
        final String urlString = "https://sync-server.example/API/index3.php?cmd=saveObjects";
        postJsonDataToUrl(urlString, postData.toString(), false, new PostResponseHandler() {
            @Override
            public void result(int responseCode, String responseMessage, String responseBody, JSONObject headers) {
                // A code of 0 or a missing body means there was no usable response.
                if (responseCode == 0 || responseBody == null) {
                    handler.syncDone(false, 0, 0, "responseCode " + responseCode);
                    return;
                }
                if (responseCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // optString returns "" for an absent key, so only a non-empty value counts
                        // as an error.
                        String errorWithRequest = json.optString("error");
                        if (errorWithRequest != null && !errorWithRequest.equals("")) {
                            if (errorWithRequest.equals("NotAuthorized")) {
                                displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                            }
                            handler.syncDone(false, 0, 0, "error: " + errorWithRequest);
                            return;
                        }
                        // Each of these keys must be present; a missing one throws and the batch
                        // is reported as failed below.
                        JSONArray added = json.getJSONArray("added");
                        JSONArray conflicts = json.getJSONArray("conflicts");
                        JSONArray errors = json.getJSONArray("errors");
                        JSONArray messages = json.getJSONArray("messages");
                        JSONArray updated = json.getJSONArray("updated");
                        Log.d(this.getClass().getName(), "Results for " + objectType + ": " + added.length() + " added, " + updated.length() + " updated, " + conflicts.length() + " conflicts, " + errors.length() + " with error with messages: " + messages);

                        // For each added/changed object
                        int processedObjects = added.length() + updated.length();
                        for (int i = 0; i < added.length(); i++) {
                            String uuid = added.getString(i);
                            // Uuids that the server returns but that are not in this batch's index
                            // are skipped.
                            DataClass dc = objectIndex.get(uuid);
                            if (dc != null) {
                                dc.setLastCloudSync(cloudSyncStart);
                                AppUtils.getDatabaseHelper(mActivity).update(dc);
                            }
                        }
                        for (int i = 0; i < updated.length(); i++) {
                            String uuid = updated.getString(i);
                            DataClass dc = objectIndex.get(uuid);
                            if (dc != null) {
                                dc.setLastCloudSync(cloudSyncStart);
                                AppUtils.getDatabaseHelper(mActivity).update(dc);
                            }
                        }
                        handler.syncDone(true, 0, processedObjects, null);
                    } catch (Exception ex) {
                        // The alert is shown only for a body that does not start like JSON, and at
                        // most once while errorAlertDisplayed stays set.
                        if (!(responseBody.startsWith("{") ||
                                responseBody.startsWith("[")) &&
                        !errorAlertDisplayed) {
                            errorAlertDisplayed = true;
                            String alertText = mActivity.getString(R.string.an_error_occurred);
                            alertText += "\n\n" + responseBody;
                            displayAlert(mActivity.getString(R.string.title_activity_settings_cloud_sync), alertText, mActivity.getString(R.string.alert_OK), null);
                        }
                        Log.d(BGStatsAppComSyncer.this.getClass().getName(), "saveAllObjectsToCloud: responseBody: " + responseBody);
                        ex.printStackTrace();
                        handler.syncDone(false, 0, 0, ex.getLocalizedMessage());
                    }
                } else {
                    // A 404 is handled as an authorization problem and flags that reauthorization
                    // is needed.
                    if (responseCode == 404) {
                        displayAlert(mActivity.getString(R.string.alert_title_authorization_problem), mActivity.getString(R.string.alert_text_authorization_problem), mActivity.getString(R.string.alert_OK), null);
                        AppUtils.setSharedPreferenceBool(mActivity, "BGStatsAppComCloudSyncReauthorizationNeeded", true);
                    } else {
                        Log.d(this.getClass().getName(), "sync-server.example returned HTTP status " + responseCode);

                    }
                    handler.syncDone(false, 0, 0, "responseCode " + responseCode);
                }
            }
        });
    }

    /**
     * Uploads player images one at a time and removes each player from the given list once its
     * upload succeeds. Every element must be a Player because of the cast below. The first failure
     * stops the run, and the rest stay in the list.
     */
    private void saveImageOfPlayersToCloud(final ArrayList<? extends DataClass> objects) {
        if (objects.size() == 0) {
            Log.d(this.getClass().getName(), "Done writing images of players to cloud.");
            return;
        }
        new AsyncTask<Player, Float, Boolean>() {
            @Override
            protected Boolean doInBackground(Player... params) {
                Player player = params[0];
                Bitmap playerImage = player.getPlayerImage(mActivity);
                // A player without an image counts as done, so the run goes on.
                if (playerImage == null) {
                    return true;
                }
                Log.d(this.getClass().getName(), "Writing image of player " + player.getName() + " to cloud.");
                String urlString = "https://sync-server.example/API/index3.php?cmd=postPlayerImage";
                // The image is scaled so that it is at most 1024 pixels.
                playerImage = AppUtils.scaleToMax(playerImage, 1024);
                if (playerImage != null) {
                    final int responseCode;
                    String attachmentName = "userfile";
                    String attachmentFileName = player.getUuid() + ".jpg";
                    String crlf = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "---------------------------14737809831466499882746641449";
                    StringBuilder requestBodyBegin = new StringBuilder();
                    requestBodyBegin.append(crlf);
                    requestBodyBegin.append(twoHyphens).append(boundary).append(crlf);
                    requestBodyBegin.append("Content-Disposition: form-data; name=\"").append(attachmentName).append("\"; filename=\"").append(attachmentFileName).append("\"").append(crlf);
                    requestBodyBegin.append("Content-Type: application/octet-stream").append(crlf);
                    requestBodyBegin.append(crlf);

                    StringBuilder requestBodyEnd = new StringBuilder();
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(twoHyphens).append(boundary).append(crlf);
                    requestBodyEnd.append("Content-Disposition: form-data; name=\"apiKey\"");
                    requestBodyEnd.append("Content-Type: text/plain");
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(apiKey);
                    requestBodyEnd.append(crlf);
                    requestBodyEnd.append(twoHyphens).append(boundary).append(crlf);

                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        connection.setRequestProperty("Accept-encoding", "gzip");
                        connection.setRequestProperty("User-agent", AppUtils.getUserAgent());

                        OutputStream allOutputs = new BufferedOutputStream(connection.getOutputStream());
                        // The order matters: the file part headers, then the raw JPEG bytes at
                        // quality 90, then the apiKey part and the closing boundary.
                        allOutputs.write(requestBodyBegin.toString().getBytes());

                        InputStream inputStream;
                        playerImage.compress(Bitmap.CompressFormat.JPEG, 90, allOutputs);

                        allOutputs.write(requestBodyEnd.toString().getBytes());
                        allOutputs.close();

                        // Reading the code sends the request and waits for the response.
                        responseCode = connection.getResponseCode();
                        connection.getResponseMessage();

                        // For 4xx and 5xx the body comes from the error stream, because
                        // getInputStream throws for those codes.
                        if (responseCode >= 400 && responseCode <= 599) {
                            inputStream = connection.getErrorStream();
                        } else {
                            inputStream = connection.getInputStream();
                        }

                        if (inputStream != null) {
                            String contentEncoding = connection.getHeaderField("Content-Encoding");
                            try {
                                // The request sets Accept-encoding itself, so a gzip body has to
                                // be unwrapped here. If the gzip header cannot be read, the raw
                                // stream is kept.
                                if (contentEncoding != null && contentEncoding.contains("gzip")) {
                                    inputStream = new GZIPInputStream(inputStream);

                                }
                            } catch (ZipException ze) {
                            }
                            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                            // Read the response to the end; its content is not used
                            while (br.readLine() != null) {
                            }
                            inputStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                    // Only HTTP 200 counts as success; any other code stops the chain of uploads.
                    return (responseCode == HttpURLConnection.HTTP_OK);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    Log.d(this.getClass().getName(), "Stopped saving images of players to cloud because of exception.");
                    return;
                }
                // This runs on the main thread. The head of the list is removed only after
                // success, then the next player is started.
                objects.remove(0);
                saveImageOfPlayersToCloud(objects);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Player) objects.get(0));
    }

    /**
     * Converts the objects to JSON off the main thread, then starts the batched upload on the main
     * thread. The handler may be null.
     */
    private void saveObjectsToCloud(final ArrayList<? extends DataClass> objects, final ObjectType objectType, final SendMode sendMode, final java.util.Date cloudSyncStart, final SyncCallbackHandler handler) {
        Log.d(this.getClass().getName(), "Saving objects of type " + objectType + " to cloud");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler toMainThread = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Convert the objects to JSON in the background and index them by uuid
            final JSONArray jsonItems = new JSONArray();
            final HashMap<String, DataClass> objectIndex = new HashMap<>();
            for (final DataClass dc : objects) {
                try {
                    jsonItems.put(dc.createJSONObject());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    toMainThread.post(() -> {
                        if (handler != null) {
                            handler.syncDone(false, 0, 0, "jsonCreation");
                        }
                    });
                    return;
                }
                // With duplicate uuids, both objects are sent but the index keeps only the later
                // one.
                objectIndex.put(dc.getUuid(), dc);
            }
            toMainThread.post(() -> {
                // Upload on the main thread
                if (jsonItems.length() > 0) {
                    // The first batch covers indices 0 to BATCH_SIZE - 1, with no plays counted
                    // yet.
                    saveAllObjectsInBatchesToCloud(jsonItems, objectIndex, 0, BATCH_SIZE - 1, 0, objectType, sendMode, cloudSyncStart, handler);
                } else if (handler != null) {
                    // An empty list reports success with zero counts.
                    handler.syncDone(true, 0, 0, null);
                }
            });
        });
    }

    /**
     * A null str means the sync has finished. A pending errorStatus is then shown instead and
     * moved to lastErrorStatus. The time of the last successful sync is saved only when finishing
     * with no error, pending or recent.
     */
    private void setStatusString(String str) {
        isSyncing = str != null;
        // When a new sync starts without a fresh error, the previous error is dropped, so a clean
        // finish can again save the time of the last successful sync.
        if (currentSyncStatus == null && str != null && errorStatus == null && lastErrorStatus != null) {
            lastErrorStatus = null;
        }
        if (str == null && errorStatus != null) {
            currentSyncStatus = errorStatus;
            Log.d(this.getClass().getName(), "CloudSync: error: " + currentSyncStatus);
        } else {
            currentSyncStatus = str;
            if (currentSyncStatus == null && lastErrorStatus == null) {
                AppUtils.setSharedPreferenceLong(mActivity, "CloudLastSuccessfulSync", new java.util.Date().getTime());
            }
        }
        AppUtils.setSyncStatus(currentSyncStatus, AppUtils.StatusProcess.CloudSync);

        if (currentSyncStatus != null && fullSyncModal != null && fullSyncModal.isShowing() && lastAlertText != null) {
            fullSyncModal.setMessage(lastAlertText + "\n\n" + currentSyncStatus);
        }
        if (str == null && errorStatus != null) {
            lastErrorStatus = errorStatus;
            errorStatus = null;
            Timer t = new Timer();
            // After 5 seconds the shown error is cleared on the Timer's thread, but only if it is
            // still the current status, so a newer status is kept.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (currentSyncStatus != null && currentSyncStatus.equals(lastErrorStatus)) {
                        currentSyncStatus = null;
                        AppUtils.setSyncStatus(null, AppUtils.StatusProcess.CloudSync);
                    }
                }
            }, 5000);
        }
    }

    /**
     * A date is valid from local midnight today onward: 00:00 today passes, 23:59 yesterday fails,
     * and null fails.
     */
    private boolean subscriptionDateIsValid(java.util.Date date) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        java.util.Date now = c.getTime();
        return !(date == null || date.before(now));

    }
}
