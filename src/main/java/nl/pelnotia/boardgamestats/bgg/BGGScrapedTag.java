package nl.pelnotia.boardgamestats.bgg;

/**
 * One tag pinned on a BGG object, as BGGTagScraper reads it from the user's tag pages. The pin id
 * is what BGGTagSyncer deletes on BGG.
 */
public class BGGScrapedTag {
    private Integer objectId;
    private String objectType;
    private Long pinId;
    private String tag;

    public Integer getObjectId() {
        return this.objectId;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public Long getPinId() {
        return this.pinId;
    }

    public String getTag() {
        return this.tag;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setPinId(Long pinId) {
        this.pinId = pinId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
