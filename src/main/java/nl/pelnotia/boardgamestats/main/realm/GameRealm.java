/*
 * Realm-stored record of a game: a long id serving as primary key, its name and original name, a
 * bggID, rules text and the winner score type. Each field is read and written through plain
 * getters and setters with no checks.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GameRealm extends RealmObject {

    /**
     * Realm treats id as the primary key, so two stored games may not share a value.
     */
    @PrimaryKey
    private long id;
    private String name;
    private String originalName;
    private long bggID;
    private String rules;
    /**
     * -1 means the lowest score wins; any other value means the highest.
     */
    private long winnerScoreType;

    /**
     * Realm needs this no-argument constructor to build the objects it reads back.
     */
    public GameRealm() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public long getBggID() {
        return bggID;
    }

    public void setBggID(long bggID) {
        this.bggID = bggID;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public long getWinnerScoreType() {
        return winnerScoreType;
    }

    public void setWinnerScoreType(long winnerScoreType) {
        this.winnerScoreType = winnerScoreType;
    }
}
