/*
 * Persistent Realm record of one score-sheet cell, linking a player to a score row and holding the
 * entered value and an enabled flag.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;

public class ScoreCellRealm extends RealmObject {

    private PlayerRealm player;
    private ScoreRowRealm scoreRow;

    /**
     * Kept as text, so numbers are neither parsed nor validated here; null or empty values are
     * stored as given.
     */
    private String value;
    private boolean isEnabled;

    public ScoreCellRealm() {
    }

    public PlayerRealm getPlayer() {
        return player;
    }

    public ScoreRowRealm getScoreRow() {
        return scoreRow;
    }

    public String getValue() {
        return value;
    }

    public boolean isIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setPlayer(PlayerRealm player) {
        this.player = player;
    }

    public void setScoreRow(ScoreRowRealm scoreRow) {
        this.scoreRow = scoreRow;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
