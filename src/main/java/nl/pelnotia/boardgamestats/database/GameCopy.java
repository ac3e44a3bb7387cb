/*
 * Represents one copy of a board game in a BGG user's collection: the linked Game, the version
 * details, eight collection status flags with a wishlist priority, and private details stored
 * under metadata keys. BGG collection items feed it through copyBasicInfoFromCollectionItem and
 * then copyPrivateDetailsFromCollectionItem. The second ends by filling every checked key, which
 * is what makes hasUnloadedPrivateDetails return false. setCombinedStatus merges the statuses and
 * rating of several copies into this one, and setVersion replaces the version fields and clears
 * cached images whose URLs change. lazyGame caches the Game looked up from gameId until the id
 * changes.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import nl.pelnotia.boardgamestats.bgg.BGGBoardGameVersion;
import nl.pelnotia.boardgamestats.bgg.BGGCollectionItem;
import nl.pelnotia.boardgamestats.bgg.BGSImagesHandler;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

public class GameCopy extends DataClass implements Comparable {
    
    /**
     * Starts at 0 rather than null and doubles as the external id. The sort in setCombinedStatus
     * places null ids before any number, including this 0.
     */
    private Long bggCollectionId = 0L;
    private Long gameId;
    private String gameName;
    private String versionName;
    private Integer yearPublished;
    private Integer bggVersionId;
    private String bggUserName;
    /**
     * The flags start as false because isEmpty and setCombinedStatus unbox them with plain boolean
     * operators. A null passed to any status setter makes those methods throw
     * NullPointerException.
     */
    private Boolean statusOwned = false;
    private Boolean statusWishlist = false;
    private Boolean statusWantToPlay = false;
    private Boolean statusWantInTrade = false;
    private Boolean statusForTrade = false;
    private Boolean statusPreviouslyOwned = false;
    private Boolean statusPreordered = false;
    private Boolean statusWantToBuy = false;
    /**
     * Null or 0 means no priority has been chosen; setCollectionStatus fills in a default when the
     * wishlist flag is switched on in that state.
     */
    private Integer wishlistStatus;
    private String thumbUrl;
    private String imageUrl;
    /**
     * Package-visible cache for getGame, dropped by setGameId when the id changes and replaced
     * directly by setGame.
     */
    Game lazyGame;
    
    /**
     * Writes one private detail into metadata unless preserveValue is set and a value is already
     * stored. With removeEmptyStringToPreserve, a stored empty string counts as absent. Example:
     * stored Barcode "" with both flags true is overwritten by the incoming value, but with only
     * preserveValue true the "" is kept. When a write happens, an incoming null is written as
     * well.
     */
    private void copyPrivateDetail(Object object, String key, boolean preserveValue, boolean removeEmptyStringToPreserve) {
        Object currentObject = getMeta(key);
        if (currentObject instanceof String && ((String) currentObject).length() == 0 && removeEmptyStringToPreserve) {
            currentObject = null;
        }
        if (currentObject != null && preserveValue) {
            return;
        }
        setMetaData(AppUtils.setValueForKeyInMetaData(key, object, getMetaData()));
    }
    
    public static GameCopy getInstance(Context context, Long id) {
        return (GameCopy) getInstance(context, new GameCopy(), id);
    }
    
    public static GameCopy getInstance(Context context, String id) {
        return (GameCopy) getInstance(context, new GameCopy(), id);
    }
    
    /**
     * Builds the label for a played game from the shortened form of gameName, with historyName as
     * the reference. The label drops the name part when that form equals historyName, ignoring
     * case. Example: versionName "Deluxe" with a short name that equals historyName gives
     * "Deluxe", while a short name "X" that differs gives "X: Deluxe". With no versionName the
     * result is "" or just the short name.
     */
    public static String getPlayedVersionNameForGameName(String versionName, String gameName, String historyName) {
        if (historyName == null) {
            historyName = "";
        } else {
            // Emojis are removed so they do not stop the case-insensitive match below.
            historyName = AppUtils.removeEmojisFromString(historyName);
        }
        String shortName = Game.getShortenedName(gameName, null, historyName);
        // An empty shortened name falls back to historyName, which then counts as the main name.
        if (shortName.length() == 0) {
            shortName = historyName;
        }
        boolean shortNameIsMain = shortName.equalsIgnoreCase(historyName);
        if (versionName == null || versionName.length() == 0) {
            return shortNameIsMain ? "" : shortName;
        }
        if (!shortNameIsMain) {
            return shortName + ": " + versionName;
        }
        return versionName;
    }
    
    /**
     * The 17 keys whose presence decides whether private details are loaded. CustomImageId is
     * copied by copyPrivateDetailsFromCollectionItem but is not in this list, so it never affects
     * the loaded check.
     */
    private List<String> keysToCheck() {
        return Arrays.asList("PricePaid", "PricePaidCurrency", "PublicComment", "PrivateComment", "WishlistComment",
                "CurrentPrice", "CurrentPriceCurrency", "Barcode", "AcquiredFrom", "AcquisitionDate", "InventoryDate",
                "InventoryLocation", "Quantity", "HaveParts", "WantParts", "Rating", "TradeCondition");
    }
    
    public void copyBasicInfoFromCollectionItem(BGGCollectionItem collectionItem) {
        // The BGG user name always becomes the currently logged-in user, replacing any earlier
        // value.
        setBggUserName(AppUtils.getBggAuthorizer().getLoggedInUser());
        if (collectionItem.getVersionName() != null) {
            setVersionName(collectionItem.getVersionName());
        }
        // A named version without a known id gets -1 as a placeholder. For non-scraped items a
        // positive version id further down replaces it.
        if (!AppUtils.isEmpty(getVersionName()) && (getBggVersionId() == null || getBggVersionId() == 0)) {
            setBggVersionId(-1);
        }
        if (collectionItem.getVersionThumbUrl() != null) {
            setThumbUrl(collectionItem.getVersionThumbUrl());
        }
        if (collectionItem.getVersionImageUrl() != null) {
            setImageUrl(collectionItem.getVersionImageUrl());
        }
        // Scraped items only provide version name and images, so game name, year and version id
        // are left unchanged for them.
        if (!collectionItem.isScrapedCollectionItem()) {
            if (collectionItem.getLinkedName() != null) {
                setGameName(collectionItem.getLinkedName());
            }
            try {
                // A year that does not parse as an integer is ignored and the previous year stays.
                setYearPublished(collectionItem.getYear() == null ? getYearPublished() : Integer.valueOf(collectionItem.getYear()));
            } catch (NumberFormatException ignored) {
            }
            setBggVersionId(collectionItem.getVersionId() != null && collectionItem.getVersionId() > 0 ? collectionItem.getVersionId() : getBggVersionId());
        }
        // When thing properties are present, the image URL is assigned even when it is null,
        // unlike the null-guarded assignment above. The version year wins over the game year set
        // earlier. Here a non-numeric version year is not caught and the exception propagates.
        if (collectionItem.isHasXmlThingProperties()) {
            setImageUrl(collectionItem.getVersionImageUrl());
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionPublishers", collectionItem.getPublishers(), getMetaData()));
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionLanguages", collectionItem.getLanguages(), getMetaData()));
            setYearPublished(collectionItem.getVersionYear() == null ? getYearPublished() : Integer.valueOf(collectionItem.getVersionYear()));
        }
    }
    
    /**
     * Scraped items return before any detail is copied and before the keys are marked loaded, so
     * hasUnloadedPrivateDetails stays as it was.
     */
    public void copyPrivateDetailsFromCollectionItem(BGGCollectionItem collectionItem, boolean preserveValues, boolean removeEmptyStringToPreserve) {
        if (collectionItem.isScrapedCollectionItem()) return;
        copyPrivateDetail(collectionItem.getPricePaid(), "PricePaid", preserveValues, removeEmptyStringToPreserve);
        if (collectionItem.getPricePaidCurrency() == null || collectionItem.getPricePaidCurrency().length() == 0) {
            // if currency not set but set in meta, make sure to preserve it
            String currencyFromMeta = (String) getMeta("PricePaidCurrency");
            // Only a stored currency missing from the BGG currency list is pushed into the item.
            // Its copy below then rewrites the same value instead of clearing it. This changes the
            // passed collectionItem.
            if (currencyFromMeta != null && !AppUtils.bggCurrencies().contains(currencyFromMeta)) {
                collectionItem.setPricePaidCurrency(currencyFromMeta);
            }
        }
        copyPrivateDetail(collectionItem.getPricePaidCurrency(), "PricePaidCurrency", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getComment(), "PublicComment", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getPrivateComment(), "PrivateComment", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getWishlistComment(), "WishlistComment", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getCurrentPrice(), "CurrentPrice", preserveValues, removeEmptyStringToPreserve);
        if (collectionItem.getCurrentPriceCurrency() == null || collectionItem.getCurrentPriceCurrency().length() == 0) {
            // if currency not set but set in meta, make sure to preserve it
            String currencyFromMeta = (String) getMeta("CurrentPriceCurrency");
            if (currencyFromMeta != null && !AppUtils.bggCurrencies().contains(currencyFromMeta)) {
                collectionItem.setCurrentPriceCurrency(currencyFromMeta);
            }
        }
        copyPrivateDetail(collectionItem.getCurrentPriceCurrency(), "CurrentPriceCurrency", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getBarcode(), "Barcode", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getAcquiredFrom(), "AcquiredFrom", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getAcquisitionDate(), "AcquisitionDate", preserveValues, removeEmptyStringToPreserve);
        // InventoryDate is also preserved whenever the item carries thing properties, even when
        // the caller asked to overwrite values.
        copyPrivateDetail(collectionItem.getInventoryDate(), "InventoryDate", collectionItem.isHasXmlThingProperties() || preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getInventoryLocation(), "InventoryLocation", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getQuantity(), "Quantity", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getHasPartsList(), "HaveParts", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getWantPartsList(), "WantParts", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getRating(), "Rating", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getTradeCondition(), "TradeCondition", preserveValues, removeEmptyStringToPreserve);
        copyPrivateDetail(collectionItem.getCustomImageId(), "CustomImageId", preserveValues, removeEmptyStringToPreserve);
        // Any of the checked keys that is still missing is stored as "", so later loaded checks
        // see them as present.
        markPrivateDetailsAsLoaded();
    }
    
    @Override
    public DeletedObject deleteFromDatabase(Context context, String awsUserId) {
        return super.deleteFromDatabase(context, awsUserId);
    }
    
    public Long getBggCollectionId() {
        return bggCollectionId;
    }
    
    public String getBggUserName() {
        return bggUserName;
    }
    
    public Integer getBggVersionId() {
        return bggVersionId;
    }
    
    /**
     * Returns a new snapshot built from the current flags and priority; changing it does not
     * change this copy.
     */
    public CollectionStatus getCollectionStatus() {
        CollectionStatus collectionStatus = new CollectionStatus();
        collectionStatus.setStatusOwned(statusOwned);
        collectionStatus.setStatusWishlist(statusWishlist);
        collectionStatus.setStatusWantToPlay(statusWantToPlay);
        collectionStatus.setStatusWantToBuy(statusWantToBuy);
        collectionStatus.setStatusPreordered(statusPreordered);
        collectionStatus.setStatusWantInTrade(statusWantInTrade);
        collectionStatus.setStatusForTrade(statusForTrade);
        collectionStatus.setStatusPreviouslyOwned(statusPreviouslyOwned);
        collectionStatus.setWishlistStatus(wishlistStatus);
        return collectionStatus;
    }
    
    @Override
    public Long getExternalId() {
        return bggCollectionId;
    }
    
    public Game getGame() {
        // A missing or 0 game id returns null without caching anything, so a later setGameId still
        // triggers a lookup.
        if (lazyGame == null) {
            if (gameId == null || gameId == 0)
                return null;
            lazyGame = Game.getInstance(getContext(), gameId);
        }
        return lazyGame;
    }
    
    public Long getGameId() {
        // An id of 0 is reported as null, the same as an unset id.
        if (gameId == null || gameId == 0)
            return null;
        return gameId;
    }
    
    public String getGameName() {
        return gameName;
    }
    
    public String getImageUrl() {
        return imageUrl;
    }
    
    public String getNormalVersionName() {
        // Gives "" instead of null so callers can concatenate or compare without a null check.
        return versionName == null ? "" : versionName;
    }
    
    public Boolean getStatusForTrade() {
        return statusForTrade;
    }
    
    public Boolean getStatusOwned() {
        return statusOwned;
    }
    
    public Boolean getStatusPreordered() {
        return statusPreordered;
    }
    
    public Boolean getStatusPreviouslyOwned() {
        return statusPreviouslyOwned;
    }
    
    public Boolean getStatusWantInTrade() {
        return statusWantInTrade;
    }
    
    public Boolean getStatusWantToBuy() {
        return statusWantToBuy;
    }
    
    public Boolean getStatusWantToPlay() {
        return statusWantToPlay;
    }
    
    public Boolean getStatusWishlist() {
        return statusWishlist;
    }
    
    public String getThumbUrl() {
        return thumbUrl;
    }
    
    public String getVersionName() {
        return versionName;
    }
    
    public Integer getWishlistStatus() {
        return wishlistStatus;
    }
    
    public Integer getYearPublished() {
        return yearPublished;
    }
    
    /**
     * True as soon as any checked key has no stored value at all. An empty string counts as
     * loaded.
     */
    public boolean hasUnloadedPrivateDetails() {
        for (String key : keysToCheck()
        ) {
            Object currentObject = getMeta(key);
            if (currentObject == null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Only the eight flags count; wishlistStatus and metadata do not make a copy non-empty.
     */
    public boolean isEmpty() {
        return !(statusOwned || statusWishlist || statusWantToPlay || statusWantInTrade || statusForTrade || statusPreviouslyOwned || statusPreordered || statusWantToBuy);
    }
    
    /**
     * Clears the flags only. wishlistStatus and the metadata, including Rating, are kept.
     */
    public void makeEmpty() {
        boolean noInfo = false;
        setStatusOwned(noInfo);
        setStatusWishlist(noInfo);
        setStatusWantToPlay(noInfo);
        setStatusWantToBuy(noInfo);
        setStatusPreordered(noInfo);
        setStatusWantInTrade(noInfo);
        setStatusForTrade(noInfo);
        setStatusPreviouslyOwned(noInfo);
    }
    
    /**
     * Existing values, including empty strings, are never overwritten; only missing keys receive
     * "".
     */
    public void markPrivateDetailsAsLoaded() {
        for (String key : keysToCheck()
        ) {
            Object currentObject = getMeta(key);
            if (currentObject == null) {
                setMetaData(AppUtils.setValueForKeyInMetaData(key, "", getMetaData()));
            }
        }
    }
    
    /**
     * The stored rating is cast to String and parsed as a float, so a non-numeric value throws. A
     * rating of 0 is treated as unrated. The BigDecimal takes the float's exact binary value, so
     * 7.5 stays 7.5 but 7.3 becomes a long decimal just above it.
     */
    public BigDecimal myRating() {
        String rating = (String) getMeta("Rating");
        if (rating == null || rating.isEmpty()) return null;
        float ratingFloat = Float.parseFloat(rating);
        if (ratingFloat != 0.0f) {
            return new BigDecimal(ratingFloat);
        }
        return null;
    }
    
    public String playedVersionNameForGameName(String historyName) {
        return getPlayedVersionNameForGameName(versionName, gameName, historyName);
    }
    
    public void setBggCollectionId(Long bggCollectionId) {
        this.bggCollectionId = bggCollectionId;
    }
    
    public void setBggUserName(String bggUserName) {
        this.bggUserName = bggUserName;
    }
    
    public void setBggVersionId(Integer bggVersionId) {
        this.bggVersionId = bggVersionId;
    }
    
    /**
     * Each branch compares against one type, so only the matching flag is changed.
     */
    public void setCollectionStatus(CollectionStatus.CollectionStatusType statusCollectionStatusType, boolean enabled) {
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusOwned) setStatusOwned(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusWishlist) {
            setStatusWishlist(enabled);
            // Switching the wishlist on without a priority (null or 0) sets the like-to-have
            // priority. Switching it off leaves the priority as it was.
            if (statusWishlist && (wishlistStatus == null || wishlistStatus == 0)) {
                wishlistStatus = CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistLikeToHave);
            }
        }
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToPlay) setStatusWantToPlay(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantToBuy) setStatusWantToBuy(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreordered) setStatusPreordered(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusWantInTrade) setStatusWantInTrade(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusForTrade) setStatusForTrade(enabled);
        if (statusCollectionStatusType == CollectionStatus.CollectionStatusType.statusPreviouslyOwned) setStatusPreviouslyOwned(enabled);
    }
    
    /**
     * Copies all eight flags but not the wishlist priority, which keeps its current value.
     */
    public void setCollectionStatus(CollectionStatus collectionStatus) {
        setStatusOwned(collectionStatus.hasStatusOwned());
        setStatusWishlist(collectionStatus.hasStatusWishlist());
        setStatusWantToPlay(collectionStatus.hasStatusWantToPlay());
        setStatusWantToBuy(collectionStatus.hasStatusWantToBuy());
        setStatusPreordered(collectionStatus.hasStatusPreordered());
        setStatusWantInTrade(collectionStatus.hasStatusWantInTrade());
        setStatusForTrade(collectionStatus.hasStatusForTrade());
        setStatusPreviouslyOwned(collectionStatus.hasStatusPreviouslyOwned());
    }
    
    /**
     * Rebuilds this copy's status as the union of the given copies' flags. The result does not
     * depend on the caller's list order, because the copies are sorted first. The wishlist
     * priority is taken from the first wishlisted copy and becomes the mixed value once a later
     * copy's priority differs. Example: priorities 2 then 2 give 2, and 2 then 4 give mixed. Once
     * mixed, it stays mixed.
     */
    void setCombinedStatus(List<GameCopy> gameCopies) {
        makeEmpty();
        
        Integer unspecifiedWishlistStatus = CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistUndefined);
        Integer mixedWishlistStatus = CollectionStatus.wishlistStatusForIdentifier(CollectionStatus.CollectionWishlistStatus.wishlistMixed);
        // Starting from the undefined value lets the loop tell the first wishlisted copy from the
        // later ones.
        wishlistStatus = unspecifiedWishlistStatus;

        // Sort copies by BGG collection id, copies without one first
        List<GameCopy> sortedGameCopies = new ArrayList<>(gameCopies);
        // Integer.compare(1,2) is -1 and Integer.compare(2,1) is 1, so null ids sort first; ids
        // [null, 5, 3] become [null, 3, 5]. The sort works on a new list, so the caller's list is
        // not reordered.
        Collections.sort(sortedGameCopies, (copy1, copy2) -> {
            if (copy1.getBggCollectionId() == null) {
                if (copy2.getBggCollectionId() == null) return 0;
                return Integer.compare(1,2);
            } else {
                if (copy2.getBggCollectionId() == null) return Integer.compare(2,1);
                return copy1.getBggCollectionId().compareTo(copy2.getBggCollectionId());
            }
        });
        String combinedRating = null;
        for (GameCopy copy: sortedGameCopies) {
            if (copy.statusOwned) statusOwned = true;
            if (copy.statusWishlist) {
                statusWishlist = true;
                // Objects.equals also handles a null priority on the copy without throwing.
                if (Objects.equals(wishlistStatus, unspecifiedWishlistStatus)) {
                    // we assume our wishlist prio is the same as the first copies
                    wishlistStatus = copy.wishlistStatus;
                } else if (! Objects.equals(wishlistStatus, copy.wishlistStatus)) {
                    // we have prios for wishlist and it's not the same
                    wishlistStatus = mixedWishlistStatus;
                }
            }
            if (copy.statusWantToPlay) statusWantToPlay = true;
            if (copy.statusWantToBuy) statusWantToBuy = true;
            if (copy.statusPreordered) statusPreordered = true;
            if (copy.statusWantInTrade) statusWantInTrade = true;
            if (copy.statusForTrade) statusForTrade = true;
            if (copy.statusPreviouslyOwned) statusPreviouslyOwned = true;
            // The first non-empty rating in sorted order wins, and later ratings are ignored.
            if (combinedRating == null) {
                String rating = (String) copy.getMeta("Rating");
                if (rating != null && ! rating.isEmpty()) {
                    combinedRating = rating;
                }
            }
        }
        // When no copy has a rating, the Rating already stored on this copy is left in place.
        if (combinedRating != null) {
            setMetaData(AppUtils.setValueForKeyInMetaData("Rating", combinedRating, getMetaData()));
        }
    }
    
    public void setGame(Game game) {
        lazyGame = game;
        // Keeps gameId in step with the cached Game; a null game clears both.
        gameId = game == null ? null : game.getId();
        
    }
    
    public void setGameId(Long gameId) {
        this.gameId = gameId;
        // The cache is dropped only when the id really changes, so setting the same id keeps the
        // loaded Game. Setting null also drops it, because equals(null) is false.
        if (lazyGame != null && !lazyGame.getId().equals(gameId)) {
            lazyGame = null;
        }
    }
    
    public void setGameName(String gameName) {
        this.gameName = gameName;
    }
    
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    
    public void setStatusForTrade(Boolean statusForTrade) {
        this.statusForTrade = statusForTrade;
    }
    
    public void setStatusOwned(Boolean statusOwned) {
        this.statusOwned = statusOwned;
    }
    
    public void setStatusPreordered(Boolean statusPreordered) {
        this.statusPreordered = statusPreordered;
    }
    
    public void setStatusPreviouslyOwned(Boolean statusPreviouslyOwned) {
        this.statusPreviouslyOwned = statusPreviouslyOwned;
    }
    
    public void setStatusWantInTrade(Boolean statusWantInTrade) {
        this.statusWantInTrade = statusWantInTrade;
    }
    
    public void setStatusWantToBuy(Boolean statusWantToBuy) {
        this.statusWantToBuy = statusWantToBuy;
    }
    
    public void setStatusWantToPlay(Boolean statusWantToPlay) {
        this.statusWantToPlay = statusWantToPlay;
    }
    
    public void setStatusWishlist(Boolean statusWishlist) {
        this.statusWishlist = statusWishlist;
    }
    
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    
    public void setVersion(BGGBoardGameVersion version) {
        BGSImagesHandler imagesHandler = AppUtils.getBgsImagesHandler(AppUtils.getMainActivity());
        // Any non-null CustomImageId, even an empty one, counts as a custom image, and then the
        // image URLs are left alone in both branches.
        boolean hasCustomImage = getMeta("CustomImageId") != null;
        // A null version clears every version field, including the game name and the version
        // metadata. The cached images and URLs are cleared only without a custom image.
        if (version == null) {
            if (! hasCustomImage) {
                imagesHandler.removeCacheForUrl(getImageUrl());
                imagesHandler.removeCacheForUrl(getThumbUrl());
                setImageUrl(null);
                setThumbUrl(null);
            }
            setGameName(null);
            setVersionName(null);
            setYearPublished(null);
            setBggVersionId(null);
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionPublishers", null, getMetaData()));
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionLanguages", null, getMetaData()));
        } else {
            if (! hasCustomImage) {
                String versionImageUrl = version.getImageUrl();
                // Only cache entries for URLs that actually change are removed, so an unchanged
                // image stays cached.
                if (getImageUrl() != null && !getImageUrl().equals(version.getImageUrl())) {
                    imagesHandler.removeCacheForUrl(getImageUrl());
                }
                if (getThumbUrl() != null && !getThumbUrl().equals(version.getThumbUrl())) {
                    imagesHandler.removeCacheForUrl(getThumbUrl());
                }
                setImageUrl(versionImageUrl);
                setThumbUrl(version.getThumbUrl());
            }
            setGameName(version.getLinkedName());
            setVersionName(version.getVersionName());
            setYearPublished(version.getYearPublished());
            // The version's object id becomes the BGG version id, replacing any -1 placeholder set
            // during import.
            setBggVersionId(Integer.valueOf(version.getObjectId()));
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionPublishers", version.getPublishers(), getMetaData()));
            setMetaData(AppUtils.setValueForKeyInMetaData("VersionLanguages", version.getLanguages(), getMetaData()));
        }
        // Both branches stamp the modification time, so clearing the version also counts as a
        // change.
        setModificationDateTime(new Date());
        
    }
    
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
    
    public void setWishlistStatus(Integer wishlistStatus) {
        this.wishlistStatus = wishlistStatus;
    }
    
    public void setYearPublished(Integer yearPublished) {
        this.yearPublished = yearPublished;
    }

}
