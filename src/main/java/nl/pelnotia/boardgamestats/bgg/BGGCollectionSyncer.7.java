package nl.pelnotia.boardgamestats.bgg;

import android.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class BGGCollectionSyncer {

    private boolean enrichChangesDone;

    /**
     * The first block runs only when the copy and item have the same version id, or both have
     * none. It brings the copy's version name and image URLs in line with the item.
     */
    private void setImageAndCustomInfo(CollectionSyncDiff diff) {
        // Update image if necessary
        if (diff.getGameCopy() != null && diff.getCollectionItem() != null
                && ((diff.getGameCopy().getBggVersionId() != null && diff.getGameCopy().getBggVersionId().equals(diff.getCollectionItem().getVersionId())) ||
                (diff.getGameCopy().getBggVersionId() == null && diff.getCollectionItem().getVersionId() == null))) {

            // Only positive ids on both sides update the name, so 0 and the temporary -1 leave it
            // unchanged.
            if (diff.getGameCopy().getBggVersionId() != null && diff.getGameCopy().getBggVersionId() > 0
                    && diff.getCollectionItem().getVersionId() != null && diff.getCollectionItem().getVersionId() > 0
                    && (diff.getGameCopy().getVersionName() == null || !diff.getGameCopy().getVersionName().equals(diff.getCollectionItem().getVersionName()))) {
                Log.d(getClass().getName(), "doSyncDiffs: updating versionName from " + diff.getGameCopy().getVersionName() + " to " + diff.getCollectionItem().getVersionName() + " for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setVersionName(diff.getCollectionItem().getVersionName());
            }

            // In effect the copy always takes the item's URL whenever they differ, including when
            // the item's URL is empty.
            if (AppUtils.isEmpty(diff.getGameCopy().getImageUrl()) || !diff.getGameCopy().getImageUrl().equals(diff.getCollectionItem().getImageUrl())) {
                Log.d(getClass().getName(), "doSyncDiffs: updating imageUrl for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setImageUrl(diff.getCollectionItem().getImageUrl());
            }
            if (AppUtils.isEmpty(diff.getGameCopy().getThumbUrl()) || !diff.getGameCopy().getThumbUrl().equals(diff.getCollectionItem().getThumbUrl())) {
                Log.d(getClass().getName(), "doSyncDiffs: updating thumbUrl for " + diff.getCollectionItem().getName());
                diff.getGameCopy().setThumbUrl(diff.getCollectionItem().getThumbUrl());
            }
        }

        // For items with a custom image, fill in missing version info on the matching copy.
        if (diff.getCollectionItem() != null && diff.getCollectionItem().getCustomImageId() != null
                && diff.getGameCopy() != null && diff.getGameCopy().getBggCollectionId() != null && diff.getGameCopy().getBggCollectionId().equals(diff.getCollectionItem().getCollectionId())) {
            // An id of 0 counts as unset here. The item's id is copied even if it is null.
            if (diff.getGameCopy().getBggVersionId() == null || diff.getGameCopy().getBggVersionId() == 0) {
                Log.d(getClass().getName(), "doSyncDiffs: updated versionId for gameCopy with custom image");
                diff.getGameCopy().setBggVersionId(diff.getCollectionItem().getVersionId());
            }
            if (AppUtils.isEmpty(diff.getGameCopy().getVersionName())) {
                Log.d(getClass().getName(), "doSyncDiffs: updated versionName for gameCopy with custom image");
                diff.getGameCopy().setVersionName(diff.getCollectionItem().getVersionName());
            }
        }
    }

    private void setStatus(String status) {
        AppUtils.setSyncStatus(status, AppUtils.StatusProcess.CollectionSync);
    }

    /**
     * Overwrites the name and thumbnail and resets the scoring flags to fixed values. Both the
     * name and the BGG name get the version-free item name.
     */
    private void updateGameWithCollectionItem(Game g, BGGCollectionItem item) {
        String name = item.getNameWithoutVersionIdentifier();
        g.setBggName(name);
        g.setName(name);
        g.setBggId(Integer.valueOf(item.getBggId()));
        g.setThumbnailUrl(item.getThumbUrl());
        g.setHighestScoreWins(true);
        g.setCooperative(false);
        g.setNoPoints(false);
        g.setModificationDateTime(new Date());

        // The year is only taken from items that were not scraped:
        if (!item.isScrapedCollectionItem()) {
            // A null year clears the game's year. Scraped items leave the existing year untouched.
            g.setBggYear(item.getYear() == null ? null : Integer.valueOf(item.getYear()));
        }

        // further information from the thing endpoint, if present:
        if (item.isHasXmlThingProperties()) {
            g.setImageUrl(item.getImageUrl());
            g.setMinPlayerCount(item.getMinPlayers());
            g.setMaxPlayerCount(item.getMaxPlayers());
            g.setMinPlayTime(item.getMinPlayTime());
            g.setMaxPlayTime(item.getMaxPlayTime());
            g.setMinAge(item.getMinAge());
        }
    }

    /**
     * Writes the copy's collection status and meta data into json["item"] in place and returns
     * true if any written value differed. Unless updateAll is set, meta data fields are written
     * only when listed under FieldsAllowedToPost. With no copy, those fields are cleared instead.
     */
    private boolean updateJsonWithGameCopyAndCollectionItem(JSONObject json, GameCopy existingCopy, BGGCollectionItem existingItem, boolean updateAll, List<String> posts, boolean onlyUpdateForGameCopy) throws JSONException
    {
        JSONObject item = json.has("item") ? json.getJSONObject("item") : new JSONObject();

        JSONObject status = !item.has("status") ? new JSONObject() : item.getJSONObject("status");
        JSONObject version = !item.has("version") || item.isNull("version") ? new JSONObject() : item.getJSONObject("version");
        JSONObject textfield = !item.has("textfield") ? new JSONObject() : item.getJSONObject("textfield");

        item.remove("user");
        json.put("item", item);
        item.put("status", status);
        item.put("textfield", textfield);

        // The json as it is before any changes is always added to the posts first.
        posts.add(json.toString());
        // No edits are made to the json here, but true is still returned.
        if (existingCopy == null && onlyUpdateForGameCopy) {
            return true;
        }

        // default always sent:
        if (existingItem != null && existingItem.getCollectionId() != null) {
            item.put("collid", existingItem.getCollectionId());
        }
        item.put("objecttype", "thing");
        // Either existingItem or existingCopy must be non-null. With both null, this line throws.
        item.put("objectid", existingItem == null ? (existingCopy.getGame().getBggId()+"") : existingItem.getBggId());

        // Without a copy, the statuses come from a new CollectionStatus.
        CollectionStatus cs = existingCopy == null ? new CollectionStatus() : existingCopy.getCollectionStatus();

        // This block must run before the status puts below. It reads the collection statuses and
        // names as they are in the json, before the copy's values overwrite them.
        if (existingItem != null) {
            if (!item.isNull("linkedname")) {
                existingItem.setLinkedName(item.getString("linkedname"));
            }
            if (existingItem.getLinkedName() == null) {
                // Falls back to objectname when there is no linked name; objectname must then be
                // present or this throws.
                existingItem.setLinkedName(item.getString("objectname"));
            }
            if (!version.isNull("versionname")) {
                existingItem.setVersionName(version.getString("versionname"));
            }
            List<String> collectionStatuses = new ArrayList<String>();
            if (status != null) {
                if (status.has("own") && status.getBoolean("own")) {
                    collectionStatuses.add("owned");
                }
                if (status.has("wishlist") && status.getBoolean("wishlist")) {
                    collectionStatuses.add("wishlist");
                }
                if (status.has("wanttoplay") && status.getBoolean("wanttoplay")) {
                    collectionStatuses.add("wanttoplay");
                }
                if (status.has("want") && status.getBoolean("want")) {
                    collectionStatuses.add("wanted");
                }
                if (status.has("fortrade") && status.getBoolean("fortrade")) {
                    collectionStatuses.add("fortrade");
                }
                if (status.has("prevowned") && status.getBoolean("prevowned")) {
                    collectionStatuses.add("prevowned");
                }
                if (status.has("preordered") && status.getBoolean("preordered")) {
                    collectionStatuses.add("preordered");
                }
                if (status.has("wanttobuy") && status.getBoolean("wanttobuy")) {
                    collectionStatuses.add("wanttobuy");
                }
                // Throws JSONException when the item has no wishlistpriority.
                existingItem.setWishlistPriority(item.getInt("wishlistpriority"));
            }
            existingItem.setCollectionStatuses(collectionStatuses);
        }

        // Each put is its own if statement so that every field is always written into the json.
        // Folding them into "dif = dif || put(...)" would skip the remaining writes after the
        // first difference.
        boolean dif = putBoolIntoDictWithKey(cs.hasStatusOwned(), status, "own");
        if (putBoolIntoDictWithKey(cs.hasStatusPreviouslyOwned(), status, "prevowned")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusForTrade(), status, "fortrade")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantToPlay(), status, "wanttoplay")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantToBuy(), status, "wanttobuy")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusPreordered(), status, "preordered")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWishlist(), status, "wishlist")) { dif = true; }
        if (putBoolIntoDictWithKey(cs.hasStatusWantInTrade(), status, "want")) { dif = true; }

        // A priority of null or 0 leaves the json's wishlistpriority as it is.
        if (cs.getWishlistStatus() != null && cs.getWishlistStatus() > 0) {
            if (putObjectIntoDictWithKey(cs.getWishlistStatus(), item, "wishlistpriority")) { dif = true; }
        }

        if (existingCopy != null) {
            // unless updateAll is set, only the fields listed in the meta data are posted:
            List<String> allowedUpdateFieldsFromMetaData = (List<String>) AppUtils.valueForKeyInMetaData("FieldsAllowedToPost", existingCopy.getMetaData());
            // No list means only updateAll can post the meta data fields below. The version id and
            // statuses are posted regardless.
            if (allowedUpdateFieldsFromMetaData == null) {
                allowedUpdateFieldsFromMetaData = new ArrayList<String>();
            }

            // The version id is written even when it is not among the allowed fields.
            if (putObjectIntoDictWithKey(existingCopy.getBggVersionId(), item, "versionid")) { dif = true; }

            // PricePaid must be present in the meta data, because a null value throws on the next
            // line. A plain "0" is posted as "0.00"; any other string is passed on unchanged.
            String origPricePaid = (String) AppUtils.valueForKeyInMetaData("PricePaid", existingCopy.getMetaData());
            if (origPricePaid.equals("0")) {
                origPricePaid = "0.00";
            }

            String pricePaidCurrency = (String) AppUtils.valueForKeyInMetaData("PricePaidCurrency", existingCopy.getMetaData());
            String publicComment = (String) AppUtils.valueForKeyInMetaData("PublicComment", existingCopy.getMetaData());
            String privateComment = (String) AppUtils.valueForKeyInMetaData("PrivateComment", existingCopy.getMetaData());
            String wishlistComment = (String) AppUtils.valueForKeyInMetaData("WishlistComment", existingCopy.getMetaData());

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PricePaid")) {
                if (putObjectIntoDictWithKey(origPricePaid, item, "pricepaid")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PricePaidCurrency")) {
                // BGG expects YEN instead of JPY
                if (putObjectIntoDictWithKey(pricePaidCurrency != null && pricePaidCurrency.equals("JPY") ? "YEN" : pricePaidCurrency, item, "pp_currency")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PublicComment")) {
                if (putObjectIntoDictWithKey(publicComment, textfield.optJSONObject("comment"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("PrivateComment")) {
                // The private comment is written both as an item field and as a textfield value.
                if (putObjectIntoDictWithKey(privateComment, item, "privatecomment")) { dif = true; }
                if (putObjectIntoDictWithKey(privateComment, textfield.optJSONObject("privatecomment"), "value")) { dif = true; }
            }

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("WishlistComment")) {
                if (putObjectIntoDictWithKey(wishlistComment, textfield.optJSONObject("wishlistcomment"), "value")) { dif = true; }
            }

            String currentValue = (String) AppUtils.valueForKeyInMetaData("CurrentPrice", existingCopy.getMetaData());
            String currentPriceCurrency = (String) AppUtils.valueForKeyInMetaData("CurrentPriceCurrency", existingCopy.getMetaData());
            String haveParts = (String) AppUtils.valueForKeyInMetaData("HaveParts", existingCopy.getMetaData());
            String wantParts = (String) AppUtils.valueForKeyInMetaData("WantParts", existingCopy.getMetaData());
            String barcode = (String) AppUtils.valueForKeyInMetaData("Barcode", existingCopy.getMetaData());
            // Quantity may be stored as an Integer or a String. An empty string gives null, and a
            // non-numeric string throws NumberFormatException.
            Object q = AppUtils.valueForKeyInMetaData("Quantity", existingCopy.getMetaData());
            Integer quantity = null;
            if (q instanceof Integer) {
                quantity = (Integer) q;
            } else if (q instanceof String && !AppUtils.isEmpty((String) q)) {
                quantity = Integer.parseInt((String) q);
            }
            String acquiredFrom = (String) AppUtils.valueForKeyInMetaData("AcquiredFrom", existingCopy.getMetaData());
            String acquisitionDate = (String) AppUtils.valueForKeyInMetaData("AcquisitionDate", existingCopy.getMetaData());
            String inventoryDate = (String) AppUtils.valueForKeyInMetaData("InventoryDate", existingCopy.getMetaData());
            String inventoryLocation = (String) AppUtils.valueForKeyInMetaData("InventoryLocation", existingCopy.getMetaData());
            String ratingString = (String) AppUtils.valueForKeyInMetaData("Rating", existingCopy.getMetaData());
            String tradeCondition = (String) AppUtils.valueForKeyInMetaData("TradeCondition",  existingCopy.getMetaData());

            if (updateAll || allowedUpdateFieldsFromMetaData.contains("CurrentPrice")) {
                if (putObjectIntoDictWithKey(currentValue, item, "currvalue")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("CurrentPriceCurrency")) {
                // Same JPY to YEN mapping as for the price paid currency.
                if (putObjectIntoDictWithKey(currentPriceCurrency != null && currentPriceCurrency.equals("JPY") ? "YEN" : currentPriceCurrency, item, "cv_currency")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("HaveParts")) {
                if (putObjectIntoDictWithKey(haveParts, textfield.optJSONObject("haspartslist"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("WantParts")) {
                if (putObjectIntoDictWithKey(wantParts, textfield.optJSONObject("wantpartslist"), "value")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Barcode")) {
                if (putObjectIntoDictWithKey(barcode, item, "barcode")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Quantity")) {
                if (putObjectIntoDictWithKey(quantity, item, "quantity")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("AcquiredFrom")) {
                if (putObjectIntoDictWithKey(acquiredFrom, item, "acquiredfrom")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("AcquisitionDate")) {
                if (putObjectIntoDictWithKey(acquisitionDate, item, "acquisitiondate")) {
                    dif = true;
                }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("InventoryDate")) {
                if (putObjectIntoDictWithKey(inventoryDate, item, "invdate")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("InventoryLocation")) {
                if (putObjectIntoDictWithKey(inventoryLocation, item, "invlocation")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("Rating")) {
                if (putObjectIntoDictWithKey(ratingString, item, "rating")) { dif = true; }
            }
            if (updateAll || allowedUpdateFieldsFromMetaData.contains("TradeCondition")) {
                if (putObjectIntoDictWithKey(tradeCondition, textfield.optJSONObject("conditiontext"), "value")) { dif = true; }
            }

        } else {
            // no game copy: clear the fields; the rating only when ratings are (being) enabled
            boolean ratingsEnabled = AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "EnableRatings", false)
                    || AppUtils.getSharedPreferenceBool(AppUtils.getMainActivity(), "ratingsBeingEnabled", false);
            if (putObjectIntoDictWithKey(null, item, "pricepaid")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "pp_currency")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("comment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "privatecomment")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("privatecomment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, textfield.optJSONObject("wishlistcomment"), "value")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "haspartslist")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "wantpartslist")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "acquiredfrom")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "acquisitiondate")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "invdate")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "invlocation")) { dif = true; }
            // The && short-circuits, so with ratings off the rating is not touched at all and no
            // difference is counted for it.
            if (ratingsEnabled && putObjectIntoDictWithKey(null, item, "rating")) { dif = true; }
            if (putObjectIntoDictWithKey(null, item, "conditiontext")) { dif = true; }

        }

        return dif;
    }

    /**
     * Matches when one side has the temporary id -1 and the other side has any non-zero id,
     * including -1. Both version names must be non-null and equal.
     */
    private boolean versionNameEqualForTempVersionId(BGGCollectionItem item, GameCopy gameCopy) {
        // A version id of -1 is temporary; such a version matches a set version on equal version names.
        return ((gameCopy.getBggVersionId() != null && gameCopy.getBggVersionId() == -1 && item.getVersionId() != null && item.getVersionId() != 0)
                || (item.getVersionId() != null && item.getVersionId() == -1 && gameCopy.getBggVersionId() != null && gameCopy.getBggVersionId() != 0))
                && gameCopy.getVersionName() != null && item.getVersionName() != null && gameCopy.getVersionName().equals(item.getVersionName());
    }

    private boolean versionsEqual(BGGCollectionItem item1, GameCopy gameCopy) {
        // missing version ids count as 0
        int itemVersionId = item1.getVersionId() == null ? 0 : item1.getVersionId();
        int copyVersionId = gameCopy.getBggVersionId() == null ? 0 : gameCopy.getBggVersionId();
        // Missing version ids count as 0, and a negative id never matches, not even an equal one.
        // So null vs 0 is equal, 5 vs 5 is equal, and -1 vs -1 is not.
        return itemVersionId == copyVersionId && copyVersionId >= 0;
    }

    public boolean areChangesEnriched() {
        return enrichChangesDone;
    }
}
