package nl.pelnotia.boardgamestats.bgg;

import java.io.Serializable;
import java.util.List;

import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.CollectionStatus;

@SuppressWarnings("WeakerAccess")
public class BGGCollectionItem implements Serializable {
    /**
     * True only for items made by getInstanceFromScrapedCollectionItem or through
     * setScrapedCollectionItem.
     */
    private boolean isScrapedCollectionItem;
    /**
     * Set only from outside through setHasXmlThingProperties; this class never reads it for its
     * own logic.
     */
    private boolean hasXmlThingProperties;

    private String name;
    private String thumbUrl;
    private String gameUrl;
    private String bggId;
    private String versionName;
    /**
     * Boxed, so an item without a collection id keeps null.
     */
    private Long collectionId;
    private String rating;
    private List<String> collectionStatuses;
    /**
     * Null when no priority is known; wishlistStatus() maps that to 0.
     */
    private Integer wishlistPriority;
    private String lastModifiedDateTime;

    /**
     * Stored separately from lastModifiedDateTime and only set through its setter. It stays null
     * for items made from a scraped item.
     */
    private String earliestModifiedDateTime;
    private Integer customImageId;
    // Game versions
    private Integer versionId;
    private String versionYear;
    private String imageUrl;
    private String versionImageUrl;
    private String versionThumbUrl;
    // Costs and quantity
    private String pricePaid;
    private String pricePaidCurrency;
    private String currentPrice;
    private String currentPriceCurrency;
    private Integer quantity;
    // Comments
    private String comment;
    private String privateComment;
    private String wishlistComment;
    // Footnotes/acquisition details
    private String hasPartsList;
    private String wantPartsList;
    private String acquisitionDate;
    private String acquiredFrom;
    private String inventoryDate;
    private String inventoryLocation;
    private String barcode;
    private String tradeCondition;

    /**
     * The player, age and play time fields are boxed and stay null until set; callers must check
     * before unboxing.
     */
    private Integer minPlayers;
    private Integer maxPlayers;
    private String year;
    private String publishers;
    private String languages;
    private String linkedName;
    private Integer minAge;
    private Integer minPlayTime;
    private Integer maxPlayTime;

    private String earliestModifiedDateTime() {
        return earliestModifiedDateTime == null ? lastModifiedDateTime : earliestModifiedDateTime;
    }

    /**
     * Creates a collection item from a scraped collection item. The last modified date of the scraped item is
     * extended with the end of that day.
     *
     * @param item The parsed item to base a new collection item on
     * @return A new collection item
     */
    public static BGGCollectionItem getInstanceFromScrapedCollectionItem(BGGScrapedCollectionItem item) {
        // Only the fields the scraped item provides are filled. Prices, comments, version data and
        // play properties stay null, so hasPrivateProperties() is false for such an item unless it
        // has a rating.
        BGGCollectionItem res = new BGGCollectionItem();
        // Fill the item
        res.isScrapedCollectionItem = true;
        res.name = item.getName();
        res.thumbUrl = item.getThumbUrl();
        res.gameUrl = item.getGameUrl();
        res.bggId = item.getBggId();
        res.versionName = item.getVersionName();
        res.collectionId = item.getCollectionId();
        res.rating = item.getRating();
        // The list returned by the scraped item is stored as given.
        res.collectionStatuses = item.getCollectionStatuses();
        res.wishlistPriority = item.getWishlistPriority();
        // The scraped value carries no time, so the end of that day is appended to it. For
        // example, a date of "2020-03-14" becomes "2020-03-14 23:59:59". A null date becomes "null
        // 23:59:59" through string concatenation.
        res.lastModifiedDateTime = item.getLastModified() + " 23:59:59";
        return res;
    }

    /**
     * Collection object toString.
     *
     * @return A string containing all the game's collection data
     */
    public String collectionDataString() {
        // Lists the per-user collection fields only; name, ids, statuses and play properties are
        // left out. Null fields appear as "null".
        return "versionId: " + versionId + ", pricePaid: " + pricePaid + ", pricePaidCurrency: " +
                pricePaidCurrency + ", comment: " + comment + ", privateComment: " + privateComment +
                ", wishlistComment: " + wishlistComment + ", hasPartsList: " + hasPartsList + ", wantPartsList: " +
                wantPartsList + ", currentPrice: " + currentPrice + ", currentPriceCurrency: " + currentPriceCurrency +
                ", quantity: " + quantity + ", acquiredFrom: " + acquiredFrom + ", acquisitionDate: " +
                acquisitionDate + ", inventoryDate: " + inventoryDate + ", inventoryLocation: " + inventoryLocation +
                ", barcode: " + barcode + ", tradeCondition: " + tradeCondition + ", customImageId: " +
                customImageId + ", rating: " + rating;
    }

    /**
     * Get where the user acquired the game.
     *
     * @return The name of where the game was acquired from
     */
    public String getAcquiredFrom() {
        return acquiredFrom;
    }

    /**
     * Get the acquisition date
     *
     * @return The acquisition date
     */
    public String getAcquisitionDate() {
        return acquisitionDate;
    }

    /**
     * Get the barcode of the item.
     *
     * @return Arbitrary barcode
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * Get the object's BGG id.
     *
     * @return BGG id of linked game
     */
    public String getBggId() {
        return bggId;
    }

    /**
     * Collection ID of the BGGCollectionItem.
     *
     * @return The ID of the collection item object
     */
    public Long getCollectionId() {
        return collectionId;
    }

    /**
     * Get a summary of the collection status for the game, built from its collection statuses.
     *
     * @return Summary of the item's status
     */
    public CollectionStatus getCollectionStatus() {
        // Only the eight status names below are recognised. Any other string in collectionStatuses
        // sets no flag and so does not count for hasState().
        CollectionStatus res = new CollectionStatus();
        if (hasStatus("owned")) {
            res.statusOwned(true);
        }
        if (hasStatus("wishlist")) {
            res.statusWishlist(true);
            // The wishlist priority reaches the summary only when the "wishlist" status is
            // present. A stored priority without that status is ignored here.
            res.wishlistStatus(wishlistStatus());
        }
        if (hasStatus("wanttoplay")) {
            res.statusWantToPlay(true);
        }
        if (hasStatus("wanttobuy")) {
            res.statusWantToBuy(true);
        }
        if (hasStatus("preordered")) {
            res.statusPreordered(true);
        }
        if (hasStatus("prevowned")) {
            res.statusPreviouslyOwned(true);
        }
        if (hasStatus("wanted")) {
            res.statusWantInTrade(true);
        }
        if (hasStatus("fortrade")) {
            res.statusForTrade(true);
        }
        return res;
    }

    /**
     * Get the collection statuses as a list of strings.
     *
     * @return List of statuses such as ["prevowned"]
     */
    public List<String> getCollectionStatuses() {
        return collectionStatuses;
    }

    /**
     * Get the comment the user added to the item's collection data.
     *
     * @return The collection comment
     */
    public String getComment() {
        return comment;
    }

    public String getCurrentPrice() {
        return currentPrice;
    }

    public String getCurrentPriceCurrency() {
        return currentPriceCurrency;
    }

    public Integer getCustomImageId() {
        return customImageId;
    }

    public String getEarliestModifiedDateTime() {
        return earliestModifiedDateTime;
    }

    public String getEffectiveVersionName() {
        // Returns "" both when there is no version name and when it equals the game name. A
        // version named after the game is therefore never shown as a separate version.
        if (versionName != null && !versionName.equals(name)) {
            return versionName;
        }
        return "";
    }

    /**
     * Get the game URL.
     *
     * @return The url of the game
     */
    public String getGameUrl() {
        return gameUrl;
    }

    public String getHasPartsList() {
        return hasPartsList;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInventoryDate() {
        return inventoryDate;
    }

    public String getInventoryLocation() {
        return inventoryLocation;
    }

    public String getLanguages() {
        return languages;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public String getLinkedName() {
        return linkedName;
    }

    public Integer getMaxPlayTime() {
        return maxPlayTime;
    }

    public Integer getMaxPlayers() {
        return maxPlayers;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public Integer getMinPlayTime() {
        return minPlayTime;
    }

    public Integer getMinPlayers() {
        return minPlayers;
    }

    public String getName() {
        return name;
    }

    /**
     * Get name without version identifier, i.e. without the " (version name)" part.
     *
     * @return The name of the game without the version identifier
     */
    public String getNameWithoutVersionIdentifier() {
        String name = getName();

        if (getVersionName() != null) {
            String versionIdentifier = "(" + getVersionName() + ")";
            if (name.contains(versionIdentifier)) {
                // Cuts just before the match and also drops the one character in front of it,
                // which the format assumes is a space. For example, "Catan (Korean edition)" with
                // version name "Korean edition" gives "Catan". Only the first occurrence is
                // removed, and the name is returned unchanged when the bracketed version name is
                // not in it.
                name = name.substring(0, name.indexOf(versionIdentifier) - 1);
            }
        }

        return name;
    }

    /**
     * @return The version name, or an empty string for an absent version name
     */
    public String getNormalVersionName() {
        // Unlike getEffectiveVersionName(), this keeps a version name that equals the game name;
        // only null is mapped to "".
        return versionName == null ? "" : versionName;
    }

    public String getPricePaid() {
        return pricePaid;
    }

    public String getPricePaidCurrency() {
        return pricePaidCurrency;
    }

    public String getPrivateComment() {
        return privateComment;
    }

    public String getPublishers() {
        return publishers;
    }

    /**
     * Get the quantity of this item in the user's possession.
     *
     * @return Arbitrary quantity
     */
    public Integer getQuantity() {
        return quantity;
    }

    public String getRating() {
        return rating;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    /**
     * Get the BGG trade condition state.
     *
     * @return Value for trade condition
     */
    public String getTradeCondition() {
        return tradeCondition;
    }

    /**
     * Get the ID of the game version.
     *
     * @return An ID for the game version on BGG
     */
    public Integer getVersionId() {
        return versionId;
    }

    public String getVersionImageUrl() {
        return versionImageUrl;
    }

    /**
     * Get the name of the game version.
     *
     * @return Name of the version, such as 'Korean edition'
     */
    public String getVersionName() {
        return versionName;
    }

    public String getVersionThumbUrl() {
        return versionThumbUrl;
    }

    /**
     * Get the version year.
     *
     * @return Year of the version
     */
    public String getVersionYear() {
        return versionYear;
    }

    public String getWantPartsList() {
        return wantPartsList;
    }

    public String getWishlistComment() {
        return wishlistComment;
    }

    public Integer getWishlistPriority() {
        return wishlistPriority;
    }

    /**
     * Get the year the game was published in.
     *
     * @return The year the game was published in
     */
    public String getYear() {
        return year;
    }

    /**
     * Does the item contain a state or private properties?
     * @return Returns true if the object contains a state or private properties.
     */
    public boolean hasContent() {
        // An item counts as having content when it has either a recognised status or any private
        // property. An item with only a name, URLs or play properties has none.
        if (hasState()) {
            return true;
        }
        if (hasPrivateProperties()) {
            return true;
        }
        return false;
    }

    /**
     * Does the game contain private properties?<br>
     * The private properties are the rating, purchase, value, comment, parts list, acquisition and inventory
     * properties, and a positive quantity.
     * @return Returns true if the object contains private properties
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean hasPrivateProperties() {
        // Each string field counts as set when AppUtils.isEmpty reports it non-empty. Version id
        // and custom image id are not considered private properties.
        if (!AppUtils.isEmpty(getRating())) {
            return true;
        }
        if (!AppUtils.isEmpty(getPricePaid())) {
            return true;
        }
        if (!AppUtils.isEmpty(getPricePaidCurrency())) {
            return true;
        }
        if (!AppUtils.isEmpty(getComment())) {
            return true;
        }
        if (!AppUtils.isEmpty(getPrivateComment())) {
            return true;
        }
        if (!AppUtils.isEmpty(getWishlistComment())) {
            return true;
        }
        if (!AppUtils.isEmpty(getHasPartsList())) {
            return true;
        }
        if (!AppUtils.isEmpty(getWantPartsList())) {
            return true;
        }
        if (!AppUtils.isEmpty(getCurrentPrice())) {
            return true;
        }
        if (!AppUtils.isEmpty(getCurrentPriceCurrency())) {
            return true;
        }
        if (!AppUtils.isEmpty(getAcquiredFrom())) {
            return true;
        }
        if (!AppUtils.isEmpty(getAcquisitionDate())) {
            return true;
        }
        if (!AppUtils.isEmpty(getInventoryDate())) {
            return true;
        }
        if (!AppUtils.isEmpty(getInventoryLocation())) {
            return true;
        }
        if (!AppUtils.isEmpty(getBarcode())) {
            return true;
        }
        if (!AppUtils.isEmpty(getTradeCondition())) {
            return true;
        }
        // A null, zero or negative quantity does not count, so an item with quantity 0 and nothing
        // else has no private properties.
        if (quantity != null && quantity > 0) {
            return true;
        }
        return false;
    }

    public boolean hasState() {
        // A new summary is built from the status list on every call, so later changes to the
        // statuses are always reflected.
        return getCollectionStatus().statusCount() > 0;
    }

    public boolean hasStatus(String statusName) {
        // No statuses at all is treated as having none, so getCollectionStatus() returns an empty
        // summary instead of failing.
        if (collectionStatuses == null) {
            return false;
        }
        for (String status : collectionStatuses) {
            // Only the stored status is lower-cased, so statusName must already be lower case. A
            // call such as hasStatus("Owned") never matches.
            if (status.toLowerCase().equals(statusName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isHasXmlThingProperties() {
        return hasXmlThingProperties;
    }

    public boolean isScrapedCollectionItem() {
        return isScrapedCollectionItem;
    }

    public void setAcquiredFrom(String acquiredFrom) {
        this.acquiredFrom = acquiredFrom;
    }

    public void setAcquisitionDate(String acquisitionDate) {
        this.acquisitionDate = acquisitionDate;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setBggId(String bggId) {
        this.bggId = bggId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionStatuses(List<String> collectionStatuses) {
        this.collectionStatuses = collectionStatuses;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCurrentPrice(String currentPrice) {
        this.currentPrice = currentPrice;
    }

    public void setCurrentPriceCurrency(String currentPriceCurrency) {
        this.currentPriceCurrency = currentPriceCurrency;
    }

    public void setCustomImageId(Integer customImageId) {
        this.customImageId = customImageId;
    }

    public void setEarliestModifiedDateTime(String earliestModifiedDateTime) {
        this.earliestModifiedDateTime = earliestModifiedDateTime;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public void setHasPartsList(String hasPartsList) {
        this.hasPartsList = hasPartsList;
    }

    public void setHasXmlThingProperties(boolean hasXmlThingProperties) {
        this.hasXmlThingProperties = hasXmlThingProperties;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInventoryDate(String inventoryDate) {
        this.inventoryDate = inventoryDate;
    }

    public void setInventoryLocation(String inventoryLocation) {
        this.inventoryLocation = inventoryLocation;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public void setLinkedName(String linkedName) {
        this.linkedName = linkedName;
    }

    public void setMaxPlayTime(Integer maxPlayTime) {
        this.maxPlayTime = maxPlayTime;
    }

    public void setMaxPlayers(Integer maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public void setMinPlayTime(Integer minPlayTime) {
        this.minPlayTime = minPlayTime;
    }

    public void setMinPlayers(Integer minPlayers) {
        this.minPlayers = minPlayers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPricePaid(String pricePaid) {
        this.pricePaid = pricePaid;
    }

    public void setPricePaidCurrency(String pricePaidCurrency) {
        this.pricePaidCurrency = pricePaidCurrency;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public void setPublishers(String publishers) {
        this.publishers = publishers;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setScrapedCollectionItem(boolean scrapedCollectionItem) {
        isScrapedCollectionItem = scrapedCollectionItem;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setTradeCondition(String tradeCondition) {
        this.tradeCondition = tradeCondition;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    public void setVersionImageUrl(String versionImageUrl) {
        this.versionImageUrl = versionImageUrl;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionThumbUrl(String versionThumbUrl) {
        this.versionThumbUrl = versionThumbUrl;
    }

    public void setVersionYear(String versionYear) {
        this.versionYear = versionYear;
    }

    public void setWantPartsList(String wantPartsList) {
        this.wantPartsList = wantPartsList;
    }

    public void setWishlistComment(String wishlistComment) {
        this.wishlistComment = wishlistComment;
    }

    public void setWishlistPriority(Integer wishlistPriority) {
        this.wishlistPriority = wishlistPriority;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Get the game's wishlist status from its wishlist priority.
     *
     * @return Wishlist priority, or 0 when absent
     */
    public int wishlistStatus() {
        // Guards the unboxing, which would throw on a null priority. A missing priority is
        // reported as 0.
        if (wishlistPriority == null) {
            return 0;
        } else {
            return wishlistPriority;
        }
    }
    // End class BGGCollectionItem
}
