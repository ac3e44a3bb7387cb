/*
 * In-memory score-sheet column holding an id, a label, score ids and player scores. Getters return
 * the live lists, so adding to them changes the column directly.
 */
package nl.pelnotia.boardgamestats.sheet;

import java.util.ArrayList;

import nl.pelnotia.boardgamestats.database.Play;

public class ScoreSheetColumn {
    private String uuid;
    private ArrayList<String> scoreUuids;
    private String label;
    private ArrayList<Play.PlayerScore> playerScores;

    public ScoreSheetColumn(String uuid, String label) {
        scoreUuids = new ArrayList<>();
        playerScores = new ArrayList<>();
        this.uuid = uuid;
        this.label = label;
    }

    /**
     * The column's own uuid also becomes its first score id, while a null score is skipped, so
     * scoreUuids gets one entry and playerScores may stay empty.
     */
    public ScoreSheetColumn(String uuid, String label, Play.PlayerScore score) {
        scoreUuids = new ArrayList<>();
        playerScores = new ArrayList<>();
        this.uuid = uuid;
        this.scoreUuids.add(uuid);
        this.label = label;
        if (score != null) {
            this.playerScores.add(score);
        }
    }
    /**
     * Both lists are copied into fresh ArrayLists, so later edits to the arguments don't reach
     * this column; a null list makes addAll throw NullPointerException.
     */
    public ScoreSheetColumn(String uuid, ArrayList<String> scoreUuidList, String label, ArrayList<Play.PlayerScore> playerScoreList) {
        scoreUuids = new ArrayList<>();
        playerScores = new ArrayList<>();
        this.uuid = uuid;
        scoreUuids.addAll(scoreUuidList);
        this.label = label;
        this.playerScores.addAll(playerScoreList);
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<Play.PlayerScore> getPlayerScores() {
        return playerScores;
    }

    public ArrayList<String> getScoreUuids() {
        return scoreUuids;
    }

    public String getUuid() {
        return uuid;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPlayerScores(ArrayList<Play.PlayerScore> playerScores) {
        this.playerScores = playerScores;
    }

    public void setScoreUuids(ArrayList<String> scoreUuids) {
        this.scoreUuids = scoreUuids;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
