/*
 * Persistent Realm record of a named score table belonging to a play, holding its rows as a
 * RealmList. Each row keeps its own back link to the table, which setListScoreRows does not
 * update.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ScoreTableRealm extends RealmObject {

	private PlayRealm play;
	private String name;
	private RealmList<ScoreRowRealm> listScoreRows;

    public ScoreTableRealm() {
    }

    public RealmList<ScoreRowRealm> getListScoreRows() {
        return listScoreRows;
    }

    public String getName() {
        return name;
    }

    public PlayRealm getPlay() {
        return play;
    }

    public void setListScoreRows(RealmList<ScoreRowRealm> listScoreRows) {
        this.listScoreRows = listScoreRows;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlay(PlayRealm play) {
        this.play = play;
    }
}
