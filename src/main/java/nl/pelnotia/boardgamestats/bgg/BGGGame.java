/*
 * Serializable holder for one game's details. Ids, year, rank and rating are kept as text, and
 * player counts, play times and minimum age as boxed integers. Every field is a nullable object,
 * so an unset value reads back as null.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing or
 * retyping a field makes older serialized instances unreadable.
 */
public class BGGGame implements Serializable {
    private String aka;
    /**
     * Kept as a String here, while BGGExpansion holds its BGG id as an Integer.
     */
    private String bggId;
    private String designer;
    private String gameUrl;
    /**
     * Boxed Boolean flags: null means unset, and unboxing an unset value into a boolean throws.
     */
    private Boolean isBaseGame;
    private Boolean isExpansion;
    private Integer maxPlayTime;
    private Integer maxPlayers;
    private Integer minAge;
    private Integer minPlayTime;
    private Integer minPlayers;
    private String name;
    private String nick;
    /**
     * Text form of the player count, kept apart from the numeric minPlayers and maxPlayers.
     */
    private String numberOfPlayers;
    private String ownedStatus;
    private String rank;
    /**
     * Text, like the ratings BGGCollectionSyncerRatingsImportHandler compares and stores.
     */
    private String rating;
    private String thumbUrl;
    private String versionName;
    private String versionThumUrl;
    private String year;

    public String getAka() {
        return this.aka;
    }

    /**
     * Accessors for isBaseGame and isExpansion are named getBaseGame/setBaseGame and
     * getExpansion/setExpansion.
     */
    public Boolean getBaseGame() {
        return this.isBaseGame;
    }

    public String getBggId() {
        return this.bggId;
    }

    public String getDesigner() {
        return this.designer;
    }

    public Boolean getExpansion() {
        return this.isExpansion;
    }

    public String getGameUrl() {
        return this.gameUrl;
    }

    public Integer getMaxPlayTime() {
        return this.maxPlayTime;
    }

    public Integer getMaxPlayers() {
        return this.maxPlayers;
    }

    public Integer getMinAge() {
        return this.minAge;
    }

    public Integer getMinPlayTime() {
        return this.minPlayTime;
    }

    public Integer getMinPlayers() {
        return this.minPlayers;
    }

    public String getName() {
        return this.name;
    }

    public String getNick() {
        return this.nick;
    }

    public String getNumberOfPlayers() {
        return this.numberOfPlayers;
    }

    public String getOwnedStatus() {
        return this.ownedStatus;
    }

    public String getRank() {
        return this.rank;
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

    public String getVersionThumUrl() {
        return this.versionThumUrl;
    }

    public String getYear() {
        return this.year;
    }

    public void setAka(String aka) {
        this.aka = aka;
    }

    public void setBaseGame(Boolean isBaseGame) {
        this.isBaseGame = isBaseGame;
    }

    public void setBggId(String bggId) {
        this.bggId = bggId;
    }

    public void setDesigner(String designer) {
        this.designer = designer;
    }

    public void setExpansion(Boolean isExpansion) {
        this.isExpansion = isExpansion;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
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

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setNumberOfPlayers(String numberOfPlayers) {
        this.numberOfPlayers = numberOfPlayers;
    }

    public void setOwnedStatus(String ownedStatus) {
        this.ownedStatus = ownedStatus;
    }

    public void setRank(String rank) {
        this.rank = rank;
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

    public void setVersionThumUrl(String versionThumUrl) {
        this.versionThumUrl = versionThumUrl;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
