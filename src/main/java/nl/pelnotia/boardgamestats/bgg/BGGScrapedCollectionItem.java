/*
 * Holds one scraped row as plain fields with getters and setters that do no checks or conversion,
 * so any field is null until the scraper sets it and text values stay exactly as read.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.List;

/**
 * One row of the collection page that BGGCollectionScraper reads. The values are kept as the page
 * shows them; BGGCollectionItem.getInstanceFromScrapedCollectionItem turns it into a collection
 * item.
 */
public class BGGScrapedCollectionItem {
    /**
     * The BGG id stays text; nothing here checks that it is numeric.
     */
    private String bggId;
    /**
     * A Long object, so a row without a collection id holds null rather than 0.
     */
    private Long collectionId;
    /**
     * The setter keeps the given list itself, not a copy, so later changes to that list show
     * through the getter.
     */
    private List<String> collectionStatuses;
    private String gameUrl;
    /**
     * A date without time, "yyyy-MM-dd".
     */
    private String lastModified;
    private String name;
    /**
     * The rating stays text as shown on the page; it is not parsed into a number here.
     */
    private String rating;
    private String thumbUrl;
    private String versionName;
    /**
     * An Integer object, so a row without a wishlist priority holds null rather than 0.
     */
    private Integer wishlistPriority;

    public String getBggId() {
        return this.bggId;
    }

    public Long getCollectionId() {
        return this.collectionId;
    }

    public List<String> getCollectionStatuses() {
        return this.collectionStatuses;
    }

    public String getGameUrl() {
        return this.gameUrl;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getName() {
        return this.name;
    }

    public String getRating() {
        return this.rating;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public Integer getWishlistPriority() {
        return this.wishlistPriority;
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

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setWishlistPriority(Integer wishlistPriority) {
        this.wishlistPriority = wishlistPriority;
    }
}
