/*
 * Serializable name and game-id list for a group. GameGroup builds it in getGameGroupRef and
 * rebuilds from it, and setGameIds keeps the given list without copying.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameGroupRef implements Serializable {

    private List<Long> gameIds = new ArrayList<>();
    private String name;

    public List<Long> getGameIds() {
        return gameIds;
    }

    public String getName() {
        return name;
    }

    public void setGameIds(List<Long> gameIds) {
        this.gameIds = gameIds;
    }

    public void setName(String name) {
        this.name = name;
    }
}
