/*
 * Persistent Realm record of one row in a score table: it links back to its table and to a game
 * round, carries a numeric type code and holds the ordered list of its cells.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ScoreRowRealm extends RealmObject {

    private ScoreTableRealm scoreTable;
    private GameRoundsRealm gameRound;
    private long type;
    /**
     * A RealmList is Realm's persisted to-many link; the setter replaces the whole list reference
     * rather than merging cells, and the cells' own row links are not touched.
     */
    private RealmList<ScoreCellRealm> listScoreCells;

    public ScoreRowRealm() {
    }

    public GameRoundsRealm getGameRound() {
        return gameRound;
    }

    public RealmList<ScoreCellRealm> getListScoreCells() {
        return listScoreCells;
    }

    public ScoreTableRealm getScoreTable() {
        return scoreTable;
    }

    public long getType() {
        return type;
    }

    public void setGameRound(GameRoundsRealm gameRound) {
        this.gameRound = gameRound;
    }

    public void setListScoreCells(RealmList<ScoreCellRealm> listScoreCells) {
        this.listScoreCells = listScoreCells;
    }

    public void setScoreTable(ScoreTableRealm scoreTable) {
        this.scoreTable = scoreTable;
    }

    public void setType(long type) {
        this.type = type;
    }
}
