/*
 * Holds one record of a collection sync: which game and item were touched, when, what kind of
 * change it was, and before and after values for version, status, wishlist status, metadata and
 * collection data. Every field is a boxed type with a plain getter and setter, so any field may be
 * null when never set. saveToDatabase passes the whole entry to CollectionSyncLogHelper.save on
 * the app's writable database.
 */
package nl.pelnotia.boardgamestats.database;

import android.content.Context;

import java.util.Date;

import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * The class does no validation or defaulting, so callers decide which fields make sense together
 * for a given kind of change.
 */
public class CollectionSyncLogEntry {
    public Long getEntryId() {
        return entryId;
    }

    public String getGameName() {
        return gameName;
    }

    public Long getBggCollectionId() {
        return bggCollectionId;
    }

    public Integer getBggGameId() {
        return bggGameId;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    /**
     * These flag getters return Boolean, so unboxing an unset flag into a boolean throws
     * NullPointerException.
     */
    public Boolean getOutgoingChange() {
        return isOutgoingChange;
    }

    public Boolean getNewItem() {
        return isNewItem;
    }

    public Boolean getUpdate() {
        return isUpdate;
    }

    public Boolean getDelete() {
        return isDelete;
    }

    public Boolean getNewGame() {
        return isNewGame;
    }

    public Long getOldVersionId() {
        return oldVersionId;
    }

    public String getOldVersionName() {
        return oldVersionName;
    }

    public Long getNewVersionId() {
        return newVersionId;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public Integer getOldStatus() {
        return oldStatus;
    }

    public Integer getNewStatus() {
        return newStatus;
    }

    public Integer getOldWishlistStatus() {
        return oldWishlistStatus;
    }

    public Integer getNewWishlistStatus() {
        return newWishlistStatus;
    }

    public String getOldMetaData() {
        return oldMetaData;
    }

    public String getNewMetaData() {
        return newMetaData;
    }

    public String getOldCollectionData() {
        return oldCollectionData;
    }

    public String getNewCollectionData() {
        return newCollectionData;
    }

    public Date getOldLastModificationDate() {
        return oldLastModificationDate;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setBggCollectionId(Long bggCollectionId) {
        this.bggCollectionId = bggCollectionId;
    }

    public void setBggGameId(Integer bggGameId) {
        this.bggGameId = bggGameId;
    }

    /**
     * The given Date is stored as it is, so later changes to that object also change this entry.
     */
    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public void setOutgoingChange(Boolean outgoingChange) {
        isOutgoingChange = outgoingChange;
    }

    public void setNewItem(Boolean newItem) {
        isNewItem = newItem;
    }

    public void setUpdate(Boolean update) {
        isUpdate = update;
    }

    public void setDelete(Boolean delete) {
        isDelete = delete;
    }

    public void setNewGame(Boolean newGame) {
        isNewGame = newGame;
    }

    public void setOldVersionId(Long oldVersionId) {
        this.oldVersionId = oldVersionId;
    }

    public void setOldVersionName(String oldVersionName) {
        this.oldVersionName = oldVersionName;
    }

    public void setNewVersionId(Long newVersionId) {
        this.newVersionId = newVersionId;
    }

    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }

    public void setOldStatus(Integer oldStatus) {
        this.oldStatus = oldStatus;
    }

    public void setNewStatus(Integer newStatus) {
        this.newStatus = newStatus;
    }

    public void setOldWishlistStatus(Integer oldWishlistStatus) {
        this.oldWishlistStatus = oldWishlistStatus;
    }

    public void setNewWishlistStatus(Integer newWishlistStatus) {
        this.newWishlistStatus = newWishlistStatus;
    }

    public void setOldMetaData(String oldMetaData) {
        this.oldMetaData = oldMetaData;
    }

    public void setNewMetaData(String newMetaData) {
        this.newMetaData = newMetaData;
    }

    public void setOldCollectionData(String oldCollectionData) {
        this.oldCollectionData = oldCollectionData;
    }

    public void setNewCollectionData(String newCollectionData) {
        this.newCollectionData = newCollectionData;
    }

    public void setOldLastModificationDate(Date oldLastModificationDate) {
        this.oldLastModificationDate = oldLastModificationDate;
    }

    /**
     * This fetches the writable database through AppUtils on every call, and how the row is
     * written is left to CollectionSyncLogHelper.save.
     */
    public void saveToDatabase(Context c) {
        CollectionSyncLogHelper.save(AppUtils.getDatabaseHelper(c).getWritableDatabase(), this);
    }

    private Long entryId;
    private String gameName;

    private Long bggCollectionId;
    private Integer bggGameId;

    private Date syncDate;

    /**
     * These flags can be set independently, since nothing here stops more than one of new item,
     * update and delete from being true at once.
     */
    private Boolean isOutgoingChange;
    private Boolean isNewItem;
    private Boolean isUpdate;
    private Boolean isDelete;
    private Boolean isNewGame;

    /**
     * Fields are paired as old and new, so each pair records the value before and after the change
     * described by this entry.
     */
    private Long oldVersionId;
    private String oldVersionName;
    private Long newVersionId;
    private String newVersionName;
    private Integer oldStatus;
    private Integer newStatus;
    private Integer oldWishlistStatus;
    private Integer newWishlistStatus;

    private String oldMetaData;
    private String newMetaData;
    private String oldCollectionData;
    private String newCollectionData;

    private Date oldLastModificationDate;
}
