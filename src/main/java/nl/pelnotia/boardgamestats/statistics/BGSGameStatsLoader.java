/*
 * Loads statistics for several games one after another under a single set of filters. loadNextGame
 * takes the head of the queue and builds a BGSGameStats with a callback, and that callback stores
 * the result by game id and calls loadNextGame again. When the queue is empty, the whole map goes
 * to the caller's callback. All progress lives in the loader's fields, so only one load should run
 * per loader at a time.
 */
package nl.pelnotia.boardgamestats.statistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.FilterSettings;

public class BGSGameStatsLoader {

    private ArrayList<Game> gamesToLoad;
    /**
     * Keyed by game id, so two games with the same id keep only the later result.
     */
    private HashMap<Long, BGSGameStats> loadedGameStats;

    private ArrayList<Player> selectedPlayers;
    private boolean andFilterPlayers;
    private boolean exactFilterPlayers;
    private ArrayList<Location> selectedLocations;
    private ArrayList<Integer> selectedPlayerCounts;
    private Date fromDate;
    private Date beforeDate;
    private FilterSettings filterSettings;

    private GameStatsLoaderCallback callback;

    private void loadNextGame() {
        // An empty input list reaches this branch at once and delivers an empty map.
        if (gamesToLoad.size() == 0) {
            callback.gameStatsLoaded(loadedGameStats);
            // Clears the loader's reference after delivery; the caller keeps the map it was
            // handed.
            loadedGameStats = null;
        } else {
            // Takes from the head, so results arrive in input order.
            final Game game = gamesToLoad.remove(0);
            new BGSGameStats(game, selectedPlayers, andFilterPlayers, exactFilterPlayers, selectedLocations, selectedPlayerCounts, fromDate, beforeDate, filterSettings, new BGSGameStats.GameStatsCallback() {
                @Override
                public void gameStatsLoaded(BGSGameStats gameStats) {
                    loadedGameStats.put(gameStats.getGame(null).getId(), gameStats);
                    loadNextGame();
                }
            });
        }
    }

    public void loadGameStats(List<Game> games,
                              ArrayList<Player> selectedPlayers,
                              boolean andFilterPlayers,
                              boolean exactFilterPlayers,
                              ArrayList<Location> selectedLocations,
                              ArrayList<Integer> selectedPlayerCounts,
                              Date fromDate, Date beforeDate,
                              FilterSettings filterSettings,
                              GameStatsLoaderCallback callback) {
        loadedGameStats = new HashMap<>();
        // Copies the list so that removing items while loading leaves the caller's list untouched.
        gamesToLoad = new ArrayList<>(games);
        this.selectedPlayers = selectedPlayers;
        this.andFilterPlayers = andFilterPlayers;
        this.exactFilterPlayers = exactFilterPlayers;
        this.selectedLocations = selectedLocations;
        this.selectedPlayerCounts = selectedPlayerCounts;
        this.fromDate = fromDate;
        this.beforeDate = beforeDate;
        this.filterSettings = filterSettings;
        this.callback = callback;

        loadNextGame();
    }

    public interface GameStatsLoaderCallback {
        void gameStatsLoaded(Map<Long, BGSGameStats> gameStats);
    }

}
