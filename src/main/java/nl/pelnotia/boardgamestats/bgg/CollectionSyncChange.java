/*
 * Carries the data gathered for one entry of a BGG collection sync: the local game and copy, the
 * BGG game id and collection id, the scraped game and collection items, and a list of
 * CollectionSyncDiff entries. The query methods only scan the diffs. A null or empty list counts
 * as no changes, no undetermined diffs and no unloaded private details. The static containsChanges
 * asks the same question of a whole batch.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.List;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;

public class CollectionSyncChange {

    private Long bggCollectionId;
    private Game game;
    private GameCopy gameCopy;
    private Integer bggGameId;
    private BGGGame scrapedGame;
    private List<BGGScrapedCollectionItem> bggCollectionItems;
    private List<CollectionSyncDiff> diffs;
    private boolean mergeStatuses;
    private boolean hasMultipleGameEntries;

    /**
     * Returns true as soon as any change in the list has a diff other than NoDifference; a null or
     * empty list gives false.
     */
    public static boolean containsChanges(List<CollectionSyncChange> changes) {

        if (changes == null || changes.size() == 0)
            return false;

        for (CollectionSyncChange change: changes) {
            if (change.containsChanges())
                return true;
        }

        return false;
    }

    /**
     * Undetermined diffs count as changes here, since only NoDifference is excluded.
     */
    public boolean containsChanges() {

        if (diffs == null || diffs.size() == 0)
            return false;

        for (CollectionSyncDiff diff: diffs) {
            if (diff.getSyncDiffStatus() != CollectionSyncDiff.SyncDiffStatus.NoDifference)
                return true;
        }

        return false;
    }

    /**
     * Unlike containsChanges, this is true only for a diff whose status is exactly Undetermined.
     */
    public boolean containsUndeterminedDiffs() {
        if (diffs == null || diffs.size() == 0)
            return false;

        for (CollectionSyncDiff diff: diffs) {
            if (diff.getSyncDiffStatus() == CollectionSyncDiff.SyncDiffStatus.Undetermined)
                return true;
        }
        return false;
    }

    public Long getBggCollectionId() {
        return bggCollectionId;
    }

    public List<BGGScrapedCollectionItem> getBggCollectionItems() {
        return bggCollectionItems;
    }

    public Integer getBggGameId() {
        return bggGameId;
    }

    public List<CollectionSyncDiff> getDiffs() {
        return diffs;
    }

    public Game getGame() {
        return game;
    }

    public GameCopy getGameCopy() {
        return gameCopy;
    }

    public BGGGame getScrapedGame() {
        return scrapedGame;
    }

    /**
     * Checks the copies attached to the diffs, not the gameCopy field of this change.
     */
    public boolean hasUnloadedPrivateDetails() {
        if (diffs == null || diffs.size() == 0)
            return false;

        for (CollectionSyncDiff diff: diffs) {
            if (diff.getGameCopy() != null && diff.getGameCopy().hasUnloadedPrivateDetails())
                return true;
        }

        return false;
    }

    public boolean isHasMultipleGameEntries() {
        return hasMultipleGameEntries;
    }

    public boolean isMergeStatuses() {
        return mergeStatuses;
    }

    public void setBggCollectionId(Long bggCollectionId) {
        this.bggCollectionId = bggCollectionId;
    }

    public void setBggCollectionItems(List<BGGScrapedCollectionItem> bggCollectionItems) {
        this.bggCollectionItems = bggCollectionItems;
    }

    public void setBggGameId(Integer bggGameId) {
        this.bggGameId = bggGameId;
    }

    public void setDiffs(List<CollectionSyncDiff> diffs) {
        this.diffs = diffs;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public void setGameCopy(GameCopy gameCopy) {
        this.gameCopy = gameCopy;
    }

    /**
     * Stored as given; nothing in this class reads it besides its getter.
     */
    public void setHasMultipleGameEntries(boolean hasMultipleGameEntries) {
        this.hasMultipleGameEntries = hasMultipleGameEntries;
    }

    public void setMergeStatuses(boolean mergeStatuses) {
        this.mergeStatuses = mergeStatuses;
    }

    public void setScrapedGame(BGGGame scrapedGame) {
        this.scrapedGame = scrapedGame;
    }
}
