/*
 * Persists a named group of players as a Realm object with a unique id and a list of PlayerRealm
 * links; the list holds links, not copies, so a player can belong to several groups and removing
 * it from one leaves the player stored.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PlayerGroupRealm extends RealmObject{

    @PrimaryKey
    private long id;

    private String name;

    private RealmList<PlayerRealm> listPlayers;

    public PlayerGroupRealm(){}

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

    public RealmList<PlayerRealm> getListPlayers() {
        return listPlayers;
    }

    public void setListPlayers(RealmList<PlayerRealm> listPlayers) {
        this.listPlayers = listPlayers;
    }
}
