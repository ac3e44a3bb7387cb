/*
 * Plain holder for one tag sync log row: its id, text and timestamp. entryId stays null until
 * TagSyncLogHelper.save inserts the entry.
 */
package nl.pelnotia.boardgamestats.database;

import java.util.Date;

public class TagSyncLogEntry {
    private Long entryId;
    private String entry;
    private Date entryTimestamp;

    public String getEntry() {
        return entry;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Date getEntryTimestamp() {
        return entryTimestamp;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public void setEntryTimestamp(Date entryTimestamp) {
        this.entryTimestamp = entryTimestamp;
    }
}
