/*
 * Holds one recorded play: its duration, player count and ignored flag, plus the variables linked
 * to it, grouped by variable type. links and gameStats are package-visible so that PlayDataBase
 * can read and fill them.
 */
package nl.pelnotia.boardgamestats.statistics.playData;

import java.util.HashMap;
import java.util.List;

import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.playData.Variable.PlayVariableType;

public class PlayData {
    private Long playId;
    private Integer duration;
    private int playerCount;
    private boolean ignored;
    HashMap<PlayVariableType, List<Variable>> links = new HashMap<>();
    BGSGameStats gameStats;

    public PlayData(BGSGameStats gameStats, Long playId, Integer duration, int playerCount, boolean ignored) {
        this.gameStats = gameStats;
        this.playId = playId;
        this.duration = duration;
        this.playerCount = playerCount;
        this.ignored = ignored;
    }

    Integer getDuration() {
        return duration;
    }

    public HashMap<PlayVariableType, List<Variable>> getLinks() {
        return links;
    }

    public Long getPlayId() {
        return playId;
    }

    /**
     * Falls back in two steps: a missing or zero duration uses the game's average for this player
     * count, and if that is also 0, the game's default average minutes. For example, no duration
     * with 3 players and an average of 0 yields the default.
     */
    public int getPlayTime() {
        int result;
        if(duration == null || duration == 0)
            result = gameStats.getAverageDurationMinForPlayerCount(playerCount);
        else
            result = duration;

        if(result == 0)
            result = gameStats.getDefaultAverageMinutes();

        return result;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public boolean isIgnored() {
        return ignored;
    }
}
