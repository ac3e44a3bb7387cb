package nl.pelnotia.boardgamestats.bgg;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BGGCollectionSyncer
{
    private Activity mActivity;

    /**
     * The collection is null on every failure. The message is null on success and may be null on
     * failure.
     */
    public interface GetCollectionResult { void completion(BGGPlaySyncer.BGGSyncStatus syncStatus, List<BGGCollectionItem> collection, String message); }

    /**
     * Finds or creates the local game that receives collection data for a BGG id. It returns null
     * when no local game has the id and no usable diff exists.
     */
    private Game gameForCollectionSyncWithBggId(Integer bggId, List<CollectionSyncDiff> collectionSyncDiffs, boolean test)
    {
        DataLoader dataLoader = AppUtils.getDataLoader(mActivity);
        List<Game> matchingGames = dataLoader.getGamesByBggId(bggId);
        if (matchingGames.size() == 0 && collectionSyncDiffs.size() > 0)
        {
            for (CollectionSyncDiff collectionSyncDiff: collectionSyncDiffs)
            {
                // Only the first diff that has a collection item and real changes is used; the
                // method returns from inside this loop, so later diffs are never looked at. If
                // none qualifies, it falls through to return null.
                if (collectionSyncDiff.getCollectionItem() != null && collectionSyncDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.GameCopyDeleted && collectionSyncDiff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference)
                {
                    Game matchingGame = dataLoader.getGameByName(collectionSyncDiff.getCollectionItem().getNameWithoutVersionIdentifier());
                    if (matchingGame != null)
                    {
                        // A local game with the same name but no BGG id (null or <= 0) is linked
                        // to this BGG entry instead of creating a duplicate.
                        if (matchingGame.getBggId() == null || matchingGame.getBggId() <= 0)
                        {
                            updateGameWithCollectionItem(matchingGame, collectionSyncDiff.getCollectionItem());
                            return matchingGame;
                        }
                        else
                        {
                            // The name is already taken by a game linked to another BGG id, so the
                            // new game gets the id appended to keep names apart, e.g. "Catan"
                            // becomes "Catan (13)".
                            Game gameCopy = createGameFromCollectionItem(collectionSyncDiff.getCollectionItem());
                            gameCopy.setName(gameCopy.getName() + " (" + bggId + ")");
                            return gameCopy;
                        }
                    }
                    return createGameFromCollectionItem(collectionSyncDiff.getCollectionItem());
                }
            }
        }
        else if (matchingGames.size() > 1)
        {
            // Several local games share this BGG id. "GameEntryUuidForCollectionSync" in a game's
            // metadata holds the uuid of the game that receives collection data, and the chosen
            // game keeps that key cleared. This block picks that game and points all the others at
            // it.
            String uuidForCollectionSync = null;
            Game gameForCollectionSync = null;
            for (Game matchingGame : matchingGames)
            {
                // A game is chosen when its uuid equals the pointer read from the game just before
                // it in the list. Its own pointer is cleared so it is marked as the target.
                if (uuidForCollectionSync != null && uuidForCollectionSync.equals(matchingGame.getUuid()))
                {
                    matchingGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, matchingGame.getMetaData()));
                    if (!test)
                        matchingGame.saveToDatabase(mActivity);
                    gameForCollectionSync = matchingGame;
                    break;
                }
                uuidForCollectionSync = (String)AppUtils.valueForKeyInMetaData("GameEntryUuidForCollectionSync", matchingGame.getMetaData());
                // A game without a pointer is taken as the target.
                if (uuidForCollectionSync == null)
                {
                    uuidForCollectionSync = matchingGame.getUuid();
                    gameForCollectionSync = matchingGame;
                    break;
                }
            }
            // Every game had a pointer and none matched the game after it, so the first game
            // becomes the target and its pointer is cleared.
            if (gameForCollectionSync == null) // No games matched the converted uuids, so just use the first game
            {
                gameForCollectionSync = matchingGames.get(0);
                uuidForCollectionSync = gameForCollectionSync.getUuid();
                gameForCollectionSync.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", null, gameForCollectionSync.getMetaData()));
                if (!test)
                    gameForCollectionSync.saveToDatabase(mActivity);
            }
            // Every other copy is pointed at the chosen uuid. With test set, metadata changes are
            // made in memory only and nothing is saved.
            for (Game matchingGame: matchingGames)
            {
                if (matchingGame == gameForCollectionSync) continue;
                matchingGame.setMetaData(AppUtils.setValueForKeyInMetaData("GameEntryUuidForCollectionSync", uuidForCollectionSync, matchingGame.getMetaData()));
                if (!test)
                    matchingGame.saveToDatabase(mActivity);
            }
            return gameForCollectionSync;
        }
        else if (matchingGames.size() == 1)
            return matchingGames.get(0);
        return null;
    }

    private void getCurrentCollectionAfterLogin(final String bggUserId, final String cookies, final Integer bggGameId, final boolean includeAll,
            final List<BGGCollectionItem> skippedCollection, final Integer collectionGameId,
                                                  final boolean doingRelogin, final GetCollectionResult completionHandler)
    {
        // Without a logged-in user id no request is made.
        if (bggUserId == null)
        {
            completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.NoUserId, null, null);
            return;
        }
        // A one-element array lets the background task pass an error message to onCancelled. A
        // local variable captured by the anonymous class would have to be final.
        final String[] strResult = new String[]{null};

        AsyncTask<Integer, Float, List<BGGCollectionItem>> bggCollectionTask = new AsyncTask<Integer, Float, List<BGGCollectionItem>>()
        {
            boolean bggLoginInvalid = false, sessionExpired = false;
            @Override
            protected List<BGGCollectionItem> doInBackground(Integer... params)
            {
                List<BGGCollectionItem> gameCollection = new ArrayList<>();
                boolean repeat = true;

                while (repeat)
                {
                    repeat = false;
                    Log.d(BGGCollectionSyncer.this.getClass().getName(), "getCurrentCollectionForGameId: Getting current collection for game " + bggGameId + ", " + (includeAll ? "including empty items" : "excluding empty items"));
                    try
                    {
                        StringBuilder jsonStringBuilder = new StringBuilder();
                        String urlString = String.format("https://api.geekdo.com/api/collections?objectid=%1$d&objecttype=thing&userid=%2$d", params[0], params[1]);
                        int httpStatus = AppUtils.loadJsonUrl(urlString, cookies, jsonStringBuilder, true);
                        // HTTP 429 retries every 2 seconds with no retry limit. The loop only runs
                        // again in this case.
                        if (httpStatus == 429) // API limit reached
                        {
                            Log.d(getClass().getName(), "Got HTTP status " + httpStatus + ", waiting 2 secs and trying again.");
                            Thread.sleep(2000);
                            repeat = true;
                            continue;
                        }
                        if (httpStatus == 401)
                        {
                            sessionExpired = true;
                            strResult[0] = "Status " + httpStatus;
                            cancel(true);
                            return null;
                        }
                        if (httpStatus == 200 && jsonStringBuilder.length() != 0)
                        {
                            JSONObject collectionObj = new JSONObject(jsonStringBuilder.toString());
                            JSONArray collectionArray = collectionObj.getJSONArray("items");
                            for (int i = 0; i < collectionArray.length(); i++)
                            {
                                JSONObject itemObj = collectionArray.getJSONObject(i);
                                // Items without "pricepaid" are treated like a 401, so onCancelled
                                // starts one forced re-login and retry.
                                if (!itemObj.has("pricepaid"))
                                {
                                    sessionExpired = true;
                                    strResult[0] = "Status " + httpStatus;
                                    cancel(true);
                                    return null;
                                }
                                JSONObject statusObj = null;
                                if (itemObj.has("status"))
                                    statusObj = itemObj.getJSONObject("status");
                                // Unless includeAll is set, entries without a "status" object are
                                // skipped.
                                if (!includeAll && statusObj == null) continue;
                                BGGCollectionItem collectionItem = new BGGCollectionItem();
                                collectionItem.setName(itemObj.getString("objectname"));
                                collectionItem.setLastModifiedDateTime(itemObj.getString("lastmodified"));
                                // Both timestamps start at the server's lastmodified value.
                                collectionItem.setEarliestModifiedDateTime(itemObj.getString("lastmodified"));
                                Object ratingObj = itemObj.get("rating");
                                // The rating may arrive as an int or a double. A value of 0 is not
                                // stored, so it reads as unrated.
                                if (ratingObj instanceof Integer && (Integer)ratingObj > 0) collectionItem.setRating((Integer)ratingObj + "");
                                if (ratingObj instanceof Double && (Double)ratingObj > 0.0f) collectionItem.setRating(ratingObj + "");
                                Object pricePaidObj = null;
                                if (!itemObj.isNull("pricepaid"))
                                    pricePaidObj = itemObj.get("pricepaid");
                                if (pricePaidObj != null) collectionItem.setPricePaid(pricePaidObj + "");
                                if (!itemObj.isNull("pp_currency"))
                                {
                                    collectionItem.setPricePaidCurrency(itemObj.getString("pp_currency"));
                                    if (collectionItem.getPricePaidCurrency().equals("YEN")) // Map YEN to the currency code JPY
                                        collectionItem.setPricePaidCurrency("JPY");
                                }
                                if (!itemObj.isNull("privatecomment"))
                                    collectionItem.setPrivateComment(itemObj.getString("privatecomment"));
                                JSONObject textFieldObj = itemObj.getJSONObject("textfield");
                                try
                                {
                                    JSONObject commentObj = textFieldObj.getJSONObject("comment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setComment(commentObj.getString("value"));
                                    // A private comment from "textfield" overrides the top-level
                                    // "privatecomment" read above.
                                    commentObj = textFieldObj.getJSONObject("privatecomment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setPrivateComment(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("wishlistcomment");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setWishlistComment(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("haspartslist");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setHasPartsList(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("wantpartslist");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setWantPartsList(commentObj.getString("value"));
                                    commentObj = textFieldObj.getJSONObject("conditiontext");
                                    if (!commentObj.isNull("value"))
                                        collectionItem.setTradeCondition(commentObj.getString("value"));
                                }
                                catch (Exception e)
                                {
                                    // A missing or non-object entry under "textfield" ends the
                                    // sync as FailedLogin, not BGGDown. A missing "textfield"
                                    // itself throws outside this try and ends as BGGDown.
                                    bggLoginInvalid = true;
                                    cancel(true);
                                    return null;
                                }

                                if (!itemObj.isNull("barcode"))
                                    collectionItem.setBarcode(itemObj.getString("barcode"));
                                if (!itemObj.isNull("acquiredfrom"))
                                    collectionItem.setAcquiredFrom(itemObj.getString("acquiredfrom"));
                                if (!itemObj.isNull("acquisitiondate"))
                                    collectionItem.setAcquisitionDate(itemObj.getString("acquisitiondate"));
                                if (!itemObj.isNull("invdate"))
                                    collectionItem.setInventoryDate(itemObj.getString("invdate"));
                                if (!itemObj.isNull("invlocation"))
                                    collectionItem.setInventoryLocation(itemObj.getString("invlocation"));
                                if (!itemObj.isNull("quantity"))
                                    collectionItem.setQuantity(itemObj.isNull("quantity") ? null : itemObj.getInt("quantity"));
                                if (!itemObj.isNull("imageid"))
                                    collectionItem.setCustomImageId(itemObj.getInt("imageid"));
                                Object currentPriceObj = null;
                                if (!itemObj.isNull("currvalue"))
                                    currentPriceObj = itemObj.get("currvalue");
                                if (currentPriceObj != null) collectionItem.setCurrentPrice(currentPriceObj + "");
                                if (!itemObj.isNull("cv_currency"))
                                {
                                    collectionItem.setCurrentPriceCurrency(itemObj.getString("cv_currency"));
                                    if (collectionItem.getCurrentPriceCurrency().equals("YEN")) // Map YEN to the currency code JPY
                                        collectionItem.setCurrentPriceCurrency("JPY");
                                }

                                JSONObject imagesObj = null;
                                if (!itemObj.isNull("images"))
                                    imagesObj = itemObj.getJSONObject("images");
                                if (imagesObj != null)
                                {
                                    String thumbUrl = null, imageUrl = null;
                                    if (!imagesObj.isNull("thumb"))
                                        thumbUrl = imagesObj.getString("thumb");
                                    if (!imagesObj.isNull("previewthumb"))
                                        imageUrl = imagesObj.getString("previewthumb");
                                    // The image prefers "previewthumb" and the thumbnail prefers
                                    // "thumb". Each falls back to the other, so one present URL
                                    // fills both.
                                    collectionItem.setImageUrl(AppUtils.isEmpty(imageUrl) ? thumbUrl : imageUrl);
                                    if (AppUtils.isEmpty(thumbUrl)) thumbUrl = imageUrl;
                                    collectionItem.setThumbUrl(thumbUrl);
                                }
                                JSONObject versionObj = null;
                                if (!itemObj.isNull("version"))
                                {
                                    versionObj = itemObj.getJSONObject("version");
                                    if (versionObj != null)
                                    {
                                        // Version data replaces the name from "objectname". The
                                        // version images copy the item images set just above, so
                                        // this must stay after the images block.
                                        collectionItem.setName(versionObj.getString("name"));
                                        collectionItem.setLinkedName(versionObj.getString("linkedname"));
                                        collectionItem.setVersionName(versionObj.getString("versionname"));
                                        collectionItem.setVersionId(versionObj.getInt("objectid"));
                                        Object yearObj = versionObj.get("yearpublished");
                                        if (yearObj != null) collectionItem.setYear(yearObj + "");
                                        collectionItem.setVersionImageUrl(collectionItem.getImageUrl());
                                        collectionItem.setVersionThumbUrl(collectionItem.getThumbUrl());
                                    }
                                }
                                else if (itemObj.isNull("versionid"))
                                {
                                    collectionItem.setVersionName("");
                                    collectionItem.setVersionId(null);
                                    collectionItem.setVersionImageUrl(null);
                                    collectionItem.setVersionThumbUrl(null);
                                }
                                collectionItem.setBggId(itemObj.get("objectid") + "");
                                collectionItem.setCollectionId((long)itemObj.getInt("collid")); // Id of the collection record at BGG
                                List<String> statuses = new ArrayList<>();
                                if (statusObj != null)
                                {
                                    if (statusObj.has("own") && statusObj.getBoolean("own")) statuses.add("owned");
                                    if (statusObj.has("wishlist") && statusObj.getBoolean("wishlist")) statuses.add("wishlist");
                                    if (statusObj.has("wanttoplay") && statusObj.getBoolean("wanttoplay")) statuses.add("wanttoplay");
                                    if (statusObj.has("want") && statusObj.getBoolean("want")) statuses.add("wanted");
                                    if (statusObj.has("fortrade") && statusObj.getBoolean("fortrade")) statuses.add("fortrade");
                                    if (statusObj.has("prevowned") && statusObj.getBoolean("prevowned")) statuses.add("prevowned");
                                    if (statusObj.has("preordered") && statusObj.getBoolean("preordered")) statuses.add("preordered");
                                    if (statusObj.has("wanttobuy") && statusObj.getBoolean("wanttobuy")) statuses.add("wanttobuy");
                                    // Read only for items with a status. A missing
                                    // "wishlistpriority" throws and reports the whole fetch as
                                    // BGGDown.
                                    collectionItem.setWishlistPriority(itemObj.getInt("wishlistpriority"));
                                }
                                collectionItem.setCollectionStatuses(statuses);
                                gameCollection.add(collectionItem);
                            }
                        }
                        else
                        {
                            // Any other status, or a 200 with an empty body, reports BGGDown with
                            // the status text.
                            strResult[0] = "Status " + httpStatus;
                            cancel(true);
                            return null;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        strResult[0] = "Error " + e.getMessage();
                        cancel(true);
                        return null;
                    }
                }
                return gameCollection;
            }

            @Override
            protected void onCancelled(List<BGGCollectionItem> gameNames)
            {
                // Every failure path calls cancel(true), so results arrive here instead of
                // onPostExecute. A session expiry triggers one re-login and retry. On the retry
                // doingRelogin is true, so a second expiry reports FailedLogin instead of looping.
                if (sessionExpired && !doingRelogin)
                    getCurrentCollectionForGameId(bggGameId, includeAll, skippedCollection, collectionGameId, true, completionHandler);
                else if (bggLoginInvalid || sessionExpired)
                    completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.FailedLogin, null, "Please login again in the Settings.");
                else
                    completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.BGGDown, null, strResult[0]);
            }

            @Override
            protected void onPostExecute(List<BGGCollectionItem> gameNames)
            {
                completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, gameNames, null);
            }
        };
        // The parameter order must match the URL format: params[0] is the game id and params[1] is
        // the user id. onPostExecute and onCancelled run on the main thread.
        bggCollectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bggGameId, Integer.valueOf(bggUserId));
    }

        private void getCurrentCollectionForGameId(final Integer bggGameId, final boolean includeAll, final List<BGGCollectionItem> skippedCollection, final Integer collectionGameId,
                                                   final boolean doingRelogin, final GetCollectionResult completionHandler)
    {

        // Reuses a collection already fetched for this game and skips the network call and login.
        if (bggGameId.equals(collectionGameId) && skippedCollection != null)
        {
            completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.Done, skippedCollection, null);
            return;
        }
        // A retry after an expired session forces a fresh login before fetching the user id.
        // Otherwise the current login is used.
        if (doingRelogin)
            AppUtils.getBggAuthorizer().doLogin(mActivity, true, new BGGAuthorizer.BGGLoginResultHandler()
            {
                @Override
                public void handleResult(String bggCookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                {
                    if (authorizationStatus == BGGAuthorizer.BGGAuthorizationStatus.LoggedIn)
                        AppUtils.getBggAuthorizer().getLoggedInUserId(mActivity, new BGGAuthorizer.BGGLoginUserIdResultHandler()
                        {

                            @Override
                            public void handleResult(String userId, String totalCookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                            {
                                // The status from the user id lookup is ignored here; a null
                                // userId is reported as NoUserId by the called method.
                                getCurrentCollectionAfterLogin(userId, totalCookies, bggGameId, includeAll, skippedCollection, collectionGameId, doingRelogin, completionHandler);
                            }
                        });
                    else
                        completionHandler.completion(BGGPlaySyncer.BGGSyncStatus.FailedLogin, null, null);
                }
        });
        else
            AppUtils.getBggAuthorizer().getLoggedInUserId(mActivity, new BGGAuthorizer.BGGLoginUserIdResultHandler()
            {

                @Override
                public void handleResult(String userId, String cookies, BGGAuthorizer.BGGAuthorizationStatus authorizationStatus)
                {
                    getCurrentCollectionAfterLogin(userId, cookies, bggGameId, includeAll, skippedCollection, collectionGameId, doingRelogin, completionHandler);
                }
            });
    }

}
