/*
 * Holds one version of a thing as plain fields with getters and setters that do no checks; each
 * value stays null until the reader sets it, and the setters keep the given lists themselves
 * rather than copies.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One version of a thing as read by BGGThingXmlReader (versions=1). Serializable because it sits
 * in BGGThing's version list.
 */
public class BGGThingVersion implements Serializable {
    /**
     * An Integer object, so a version without an id holds null.
     */
    private Integer versionId;
    private String name;
    /**
     * The year is kept as text, as read; it is not parsed here.
     */
    private String yearPublished;
    private String image;
    private String thumbnail;
    /**
     * Declared as ArrayList, a Serializable type, so these lists can be serialized along with the
     * version; a plain List type would not promise that.
     */
    private ArrayList<String> publishers;
    private ArrayList<String> languages;

    public Integer getVersionId() {
        return this.versionId;
    }

    public String getName() {
        return this.name;
    }

    public String getYearPublished() {
        return this.yearPublished;
    }

    public String getImage() {
        return this.image;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public ArrayList<String> getPublishers() {
        return this.publishers;
    }

    public ArrayList<String> getLanguages() {
        return this.languages;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYearPublished(String yearPublished) {
        this.yearPublished = yearPublished;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPublishers(ArrayList<String> publishers) {
        this.publishers = publishers;
    }

    public void setLanguages(ArrayList<String> languages) {
        this.languages = languages;
    }
}
