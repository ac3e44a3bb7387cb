/*
 * Realm-stored object that holds only a name, set and read with no checks.
 */
package nl.pelnotia.boardgamestats.main.realm;

import io.realm.RealmObject;

public class GameRoundsRealm extends RealmObject {

    private String name;

    public GameRoundsRealm() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
