/*
 * Plain holder for one expansion or integrated game: its BGG id, name and thumbnail URL, plus an
 * optional list of games.
 */
package nl.pelnotia.boardgamestats.bgg;

import java.util.List;

import nl.pelnotia.boardgamestats.database.Game;

public class BGGExpansion {
    private Integer bggId;
    /**
     * BGGExpansionsReader never sets this list, so it stays null for entries built there.
     */
    private List<Game> games;
    private String name;
    /**
     * BGGExpansionsReader stores the preview thumbnail here when one exists, and the plain
     * thumbnail otherwise.
     */
    private String thumbUrl;

    public Integer getBggId() {
        return this.bggId;
    }

    public List<Game> getGames() {
        return this.games;
    }

    public String getName() {
        return this.name;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public void setBggId(Integer bggId) {
        this.bggId = bggId;
    }

    public void setGames(List<Game> games) {
        this.games = games;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
