/*
 * Fetches one collection item as JSON from the BGG web API on a background thread and hands it to
 * a result handler. The loop retries on rate limiting, and on a first 404 it sets the syncer's
 * shared fallback-URL flag so this and later tasks use the other endpoint. Failures cancel the
 * task, and the returned value steers onCancelled: an empty object means log in again and retry
 * once, null means report BGGDown.
 */
package nl.pelnotia.boardgamestats.bgg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONObject;

import java.util.Locale;

class BGGCollectionSyncerLoadCollectionDataTask extends AsyncTask<Long, Float, JSONObject> {
    final boolean isRetry;
    final String cookieString;
    final Long collectionId;
    final BGGCollectionSyncer.LoadCollectionDataResultHandler handler;
    final Context context;
    final BGGCollectionSyncer syncer;

    BGGCollectionSyncerLoadCollectionDataTask(BGGCollectionSyncer syncer, String cookieString, boolean isRetry, Context context, Long collectionId, BGGCollectionSyncer.LoadCollectionDataResultHandler handler) {
        this.syncer = syncer;
        this.cookieString = cookieString;
        this.isRetry = isRetry;
        this.context = context;
        this.collectionId = collectionId;
        this.handler = handler;
    }

    @Override
    protected JSONObject doInBackground(Long... collectionIds) {
        int resultCode = 0;
        boolean keepTrying = true;

        JSONObject result = null;
        while (keepTrying) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                if (BGGCollectionSyncer.getUseFallbackUrl(this.syncer)) {
                    Log.d(this.getClass().getName(), "Using fallback url for GetCollection");
                }

                // The endpoint depends on the syncer's fallback flag, and the id comes from the
                // execute argument, whereas a retry uses the collectionId field.
                resultCode = AppUtils.loadJsonUrl(String.format(Locale.US, BGGCollectionSyncer.getUseFallbackUrl(this.syncer) ? "https://api.geekdo.com/api/collectionitems/%1$d" : "https://api.geekdo.com/api/collectionitem/%1$d", collectionIds[0]), this.cookieString, stringBuilder, true);
                // The empty, non-null object on a first 401 makes onCancelled log in again; on a
                // retry a 401 falls through to the non-200 check and yields null.
                if (resultCode == 401 && !this.isRetry) {
                    this.cancel(true);
                    return new JSONObject();
                }

                // Once the fallback flag is set, a further 404 is not retried and ends in the
                // non-200 branch.
                if (resultCode == 404 && !BGGCollectionSyncer.getUseFallbackUrl(this.syncer)) {
                    Log.d(this.getClass().getName(), "url not found, switching to fallback");
                    BGGCollectionSyncer.setUseFallbackUrl(this.syncer, true);
                    continue;
                }

                // HTTP 429 has no retry limit; the loop keeps sleeping two seconds until some
                // other status arrives.
                if (resultCode == 429) {
                    Log.d(this.getClass().getName(), "Got HTTP status " + resultCode + ", waiting 2 secs and trying again.");
                    Thread.sleep(2000L);
                    continue;
                }

                if (resultCode != 200 || stringBuilder.length() == 0) {
                    this.cancel(true);
                    return null;
                }

                result = new JSONObject(stringBuilder.toString());
                keepTrying = false;
            } catch (Exception e) {
                this.cancel(true);
                return null;
            }
        }

        return result;
    }

    @Override
    protected void onCancelled(JSONObject result) {
        // After cancel(true), AsyncTask delivers the result here instead of to onPostExecute.
        if (result != null) {
            AppUtils.getBggAuthorizer().doLogin(this.context, true, (user_id, authStatus) -> {
                if (user_id != null && authStatus == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn) {
                    // The reload passes isRetry as true, so a second 401 is reported as BGGDown
                    // instead of looping.
                    BGGCollectionSyncer.loadCollectionData(this.syncer, this.context, this.cookieString, this.collectionId, true, this.handler);
                } else {
                    this.handler.completion(result, BGGPlaySyncer.BGGSyncStatus.BGGDown);
                }

            });
        } else {
            this.handler.completion(result, BGGPlaySyncer.BGGSyncStatus.BGGDown);
        }

    }

    @Override
    protected void onPostExecute(JSONObject result) {
        this.handler.completion(result, BGGPlaySyncer.BGGSyncStatus.Done);
    }
}
