package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.pelnotia.boardgamestats.database.Challenge;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.statistics.playData.PlayData;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;
import nl.pelnotia.boardgamestats.statistics.playData.SelectableSet;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

public class BGSGameStats implements Serializable {
    public interface GameStatsCallback {
        public void gameStatsLoaded(BGSGameStats gameStats);
    }

    public interface GameStatsArgument {

    }

    /**
     * Streak length with all players who share it; the private setters are used only by the
     * enclosing class.
     */
    public class Streak {
        private int streak;
        private ArrayList<Player> players;

        public Streak(int streak, ArrayList<Player> players) {
            this.streak = streak;
            this.players = players;    }

        private void setPlayers(ArrayList<Player> players) {
            this.players = players;
        }

        private void setStreak(int streak) {
            this.streak = streak;

        }

        public ArrayList<Player> getPlayers() {
            if (players == null) {
                players = new ArrayList<>();
            }
            return players;
        }

        public int getStreak() {
            return streak;
        }
    }

    private final int DEFAULT_AVERAGE_MIN = 30;

    private ArrayList<Player> playersFilter = null;
    private ArrayList<Long> playerIdsFilter = null;
    private boolean exactPlayers = false;
    private boolean needAllPlayers = false;
    private ArrayList<Location> locationsFilter = null;
    private ArrayList<Long> locationIdsFilter = null;

    private ArrayList<Integer> playerCountsFilter = null;
    private List<List<Long>> positiveTagIdsList = null;
    private List<List<Long>> negativeTagIdsList = null;
    private Date startDate = null;
    private Date endDate = null;

    /* Cached players */
    private HashMap<Long, Player> playerPerId = new HashMap<>();

    /* Current status */
    private int playCount;
    private HashSet<Long> playerIds;

    private boolean statsLoaded = false;
    private ArrayList<GameStatsCallback> extraCallbacks = new ArrayList<>();

    private PlayDataBase playDataBase;


    private HashMap<String, HashSet<String>> playerNamesPerRoleKey;
    private CounterHashMap<Long, Counter> playCountPerPlayer;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayer;
    private CounterHashMap<Long, Counter> playCountPerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerPlayerCount;

    private SelectableSet selectedBoards;
    private SelectableSet selectedExpansions;
    private SelectableSet selectedBaseGames;
    private String selectedRole;

    private GameStatsCallback callback;

    private FilterSettings filterSettings;

    /**
     * Leaves filterSettings and all selections null, so countPreviousPlays sees no board,
     * expansion, base game or role selection.
     */
    public BGSGameStats(Game game, GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        setGameOrGameGroup(game);
    }

    public BGSGameStats(GameStatsArgument gameOrGameGroup, FilterSettings filterSettings, BGSGameStats.GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        this.filterSettings = filterSettings;
        setGameOrGameGroup(gameOrGameGroup);
    }

    public BGSGameStats(GameStatsArgument gameOrGameGroup,
                        FilterSettings filterSettings,
                        SelectableSet selectedBoards,
                        SelectableSet selectedExpansions,
                        SelectableSet selectedBaseGames,
                        String selectedRole,
                        GameStatsCallback callback) {
        playDataBase = new PlayDataBase();

        this.callback = callback;
        this.filterSettings = filterSettings;
        this.selectedBoards = selectedBoards;
        this.selectedExpansions = selectedExpansions;
        this.selectedBaseGames = selectedBaseGames;
        this.selectedRole = selectedRole;
        setGameOrGameGroup(gameOrGameGroup);
    }

    /*
    LINKS DATA
     */

    private void addLinksForPlay(Play play, String playKey, int countToAdd, boolean addStats,
                                 BGSScore firstNodeScore, BGSScore secondNodeScore) {
        // A null ignore flag counts as not ignored; ignored plays are still recorded, with the
        // flag passed along instead of skipping them.
        boolean ignore = play.getIgnoreStats() == null ? false : play.getIgnoreStats();

        // Add play data.
        PlayData playData = new PlayData(this, play.getId(), play.getDuration(), play.getScores().size(), ignore);
        playDataBase.addPlayData(playKey, playData);

        // Links for board.
        HashSet<Variable> boardVariables = new HashSet<>();
        List<String> boardsLists = Play.listFromOptionsString(play.getBoard());
        // A play without boards is counted under a placeholder variable so it still shows up in
        // the board statistics.
        if (boardsLists.size() == 0) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.Board, "*NONE SELECTED*", "*NONE SELECTED*",
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
            boardVariables.add(variable);
        } else {
            // Boards are keyed in lower case but shown with their original spelling, so names
            // differing only in case merge into one variable.
            for (String boardName : boardsLists) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Board, boardName.toLowerCase(), boardName,
                                playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
                boardVariables.add(variable);
            }
        }
        playData.getLinks().put(Variable.PlayVariableType.Board, new ArrayList<Variable>(boardVariables));

        // Links for expansion. Always add 'none' if no expansions.
        HashSet<Variable> expansionVariables = new HashSet<>();
        if (play.getExpansionPlays().size() == 0) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.Expansion, "*NONE SELECTED*", "*NONE SELECTED*",
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, null);
            expansionVariables.add(variable);
        } else {
            for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                Game expansionGame = expansionPlay.getExpansionGame();

                // Expansions without a game are skipped; if every expansion lacks one, the play
                // gets no expansion link at all, not even the placeholder.
                if (expansionGame == null) {
                    continue;
                }

                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Expansion, expansionGame.getId(), expansionGame.getName(),
                                playData, firstNodeScore, secondNodeScore, false, addStats, ignore, null, expansionGame.getBggId());
                expansionVariables.add(variable);
            }
        }
        playData.getLinks().put(Variable.PlayVariableType.Expansion, new ArrayList<Variable>(expansionVariables));

        // Links for base game, linked to the expansions of this play.
        if (play.getPlayedGame() != null) {
            Variable variable = playDataBase
                    .updateVariable(Variable.PlayVariableType.BaseGame, play.getPlayedGameId(), play.getPlayedGame().getName(),
                            playData, firstNodeScore, secondNodeScore, false, addStats, ignore, new ArrayList<Variable>(expansionVariables), play.getPlayedGame().getBggId());
            playData.getLinks().put(Variable.PlayVariableType.BaseGame, Collections.singletonList(variable));
        }

        // Links to roles, rolesets, and players.
        HashSet<Variable> roleVariables = new HashSet<>();
        HashSet<Variable> roleSetVariables = new HashSet<>();
        HashSet<Variable> playerVariables = new HashSet<>();
        // Win/lose statistics are skipped both for ignored plays and for plays marked as having no
        // winner.
        boolean ignoreWinLoseRatio = ignore || play.isNoWinLose();
        for (Play.PlayerScore playerScore : play.getScores()) {
            Player player = playerScore.getPlayer();
            BGSScore calculatedScore = playerScore.getCalculatedBGSScore();
            boolean playerWon = playerScore.getWin() != null && playerScore.getWin();

            // The player variable, when present, goes in first, so every role and role set of this
            // score is linked to the player as well as to the roles added before it.
            List<Variable> linkedVariables = new ArrayList<>();

            // Player-level variables use the player's calculated score for both nodes, unlike the
            // play-level ones above.
            if (player != null) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Player, player.getId(), player.getName(),
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, null, null);
                linkedVariables.add(variable);
                playerVariables.add(variable);
            }

            // Team plays take the team role instead of the player's own role.
            List<String> rolesList = Play.listFromOptionsString(play.getUsesTeams() ? playerScore.getTeamRole() : playerScore.getRole());
            if (rolesList.size() == 0) {
                Variable variable = playDataBase
                        .updateVariable(Variable.PlayVariableType.Role, "*NONE SELECTED*", "*NONE SELECTED*",
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleVariables.add(variable);
                linkedVariables.add(variable);

                Variable roleSetVariable = playDataBase
                        .updateVariable(Variable.PlayVariableType.RoleSet, "*NONE SELECTED*", "*NONE SELECTED*",
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleSetVariables.add(roleSetVariable);
            } else {
                for (String role : rolesList) {
                    Variable variable = playDataBase
                            .updateVariable(Variable.PlayVariableType.Role, role.toLowerCase(), role,
                                    playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                    linkedVariables.add(variable);
                    roleVariables.add(variable);
                }

                // Update roleset
                Collections.sort(rolesList);
                String roleSetString = Play.optionStringFromList(rolesList);
                Variable roleSetVariable = playDataBase
                        .updateVariable(Variable.PlayVariableType.RoleSet, roleSetString.toLowerCase(), roleSetString,
                                playData, calculatedScore, calculatedScore, playerWon, addStats, ignoreWinLoseRatio, linkedVariables, null);
                roleSetVariables.add(roleSetVariable);
            }
        }

        playData.getLinks().put(Variable.PlayVariableType.Player, new ArrayList<Variable>(playerVariables));
        playData.getLinks().put(Variable.PlayVariableType.Role, new ArrayList<Variable>(roleVariables));
        playData.getLinks().put(Variable.PlayVariableType.RoleSet, new ArrayList<Variable>(roleSetVariables));
    }

    /**
     * Returns true only when nothing but the game itself narrows the plays: no real start date, no
     * player, location or player-count filter, and no active board, expansion, base game or role
     * selection.
     */
    private boolean countPreviousPlays() {
        // Check if we need list of all plays, or a large number.
        // Check for date: first play or really early date.
        if (startDate != null && !Challenge.isExtremeDate(startDate)) {
            return false;
        }
        // Check for players: no values set.
        if (playersFilter != null && !playersFilter.isEmpty()) {
            return false;
        }
        if (playerIdsFilter != null && !playerIdsFilter.isEmpty()) {
            return false;
        }
        // Check for locations: no values set.
        if (locationsFilter != null && !locationsFilter.isEmpty()) {
            return false;
        }
        if (locationIdsFilter != null && !locationIdsFilter.isEmpty()) {
            return false;
        }
        // Check for playercounts: no values set.
        if (playerCountsFilter != null && !playerCountsFilter.isEmpty()) {
            return false;
        }
        // Check for boards, expansions, base games, and role: no filters set.
        if (selectedBoards != null && selectedBoards.isFilterActive()) {
            return false;
        }
        if (selectedExpansions != null && selectedExpansions.isFilterActive()) {
            return false;
        }
        if (selectedBaseGames != null && selectedBaseGames.isFilterActive()) {
            return false;
        }
        if (selectedRole != null) {
            return false;
        }

        return true;
    }

    /**
     * Collects every player tied for the highest count. Because the start value is 0, players with
     * a count of 0 are also returned when no one has a positive count.
     */
    private Streak getLongestStreak(Context context, CounterHashMap<Long, Counter> playerStreakCounts) {
        // Built with a null list; getPlayers creates it on first use.
        final Streak currentLongestStreak = new Streak(0, null);
        for (Long id : playerStreakCounts.getKeyList()) {
            Player player = getPlayerWithId(context, id);
            int streakCount = playerStreakCounts.get(id).getValue();
            if (streakCount == currentLongestStreak.getStreak()) {
                currentLongestStreak.getPlayers().add(player);
            } else if (streakCount > currentLongestStreak.getStreak()) {
                currentLongestStreak.setStreak(streakCount);
                currentLongestStreak.getPlayers().clear();
                currentLongestStreak.getPlayers().add(player);
            }
        }

        return currentLongestStreak;
    }

    /**
     * Later checks overwrite earlier ones, giving these bands: 0–1 plays → 0 (no minimum), 2–9 →
     * 2, 10–49 → 3, 50–99 → 5, 100 and more → 10.
     */
    private int getMinimumNumberOfPlaysToCount() {
        int minimumNumberOfPlays = 0;

        // Based on play count of game(group).
        if (playCount > 1) {
            minimumNumberOfPlays = 2;
        }
        if (playCount >= 10) {
            minimumNumberOfPlays = 3;
        }
        if (playCount >= 50) {
            minimumNumberOfPlays = 5;
        }
        if (playCount >= 100) {
            minimumNumberOfPlays = 10;
        }

        return minimumNumberOfPlays;
    }

    /**
     * Returns all ids tied for the highest counter value, in playerIds order. Ignored plays are
     * subtracted before the minimum check, so a player with 12 plays of which 4 are ignored fails
     * a minimum of 10. A minimum of 0 lets every player through. With values 3, 5, 5 both players
     * with 5 are returned; with all values 0 every eligible player is returned.
     */
    private ArrayList<Long> getPlayerIdsWithMost(CounterHashMap<Long, Counter> counters, int minimumNumberOfPlays) {
        ArrayList<Long> playersWithTop = new ArrayList<>();
        int top = 0;

        // playerIds must be filled before this is called.
        for (Long id : playerIds) {
            int countOfPlays = playCountPerPlayer.get(id).getValue();
            int numberOfIgnoredPlays = ignoredCountPerPlayer.get(id).getValue();

            countOfPlays -= numberOfIgnoredPlays;

            if (minimumNumberOfPlays > 0 && countOfPlays < minimumNumberOfPlays) {
                continue;
            }

            int value = counters.get(id).getValue();
            if (value > top) {
                playersWithTop.clear();
                playersWithTop.add(id);
                top = value;
            } else if (value == top) {
                playersWithTop.add(id);
            }
        }

        return playersWithTop;
    }

    /**
     * Same selection as getPlayerIdsWithMost, but every count is read under the combined
     * player/player-count key.
     */
    private ArrayList<Long> getPlayerIdsWithMostForPlayerCount(CounterHashMap<Long, Counter> counters,
                                                               int minimumNumberOfPlays, int playerCount) {
        ArrayList<Long> playersWithTop = new ArrayList<>();
        int top = 0;

        for (Long id : playerIds) {
            Long playerAndCountKey = playerAndCountKey(id, playerCount);
            int countOfPlays = playCountPerPlayerPerPlayerCount.get(playerAndCountKey).getValue();
            int numberOfIgnoredPlays = ignoredCountPerPlayerPerPlayerCount.get(playerAndCountKey).getValue();

            countOfPlays -= numberOfIgnoredPlays;

            if (minimumNumberOfPlays > 0 && countOfPlays < minimumNumberOfPlays) {
                continue;
            }

            int value = counters.get(playerAndCountKey).getValue();
            if (value > top) {
                playersWithTop.clear();
                playersWithTop.add(id);
                top = value;
            } else if (value == top) {
                playersWithTop.add(id);
            }
        }

        return playersWithTop;
    }

    private ArrayList<String> getPlayerNamesForRoleOrderedBy(Context context, String role, CounterHashMap<String, Counter> counters) {
        StatsHashMap<Long, Integer> playerCounts = new StatsHashMap<Long, Integer>(new SharedKeyList<>());
        for (Player player : getPlayers(context)) {
            // Counters are keyed by player name, so players sharing a name share a count.
            int value = counters.get(roleAndPlayerKey(role, player.getName())).getValue();
            playerCounts.put(player.getId(), value);
        }

        ArrayList<Long> list = playerCounts.getKeysOrderedByValues();

        // Reverses the order from getKeysOrderedByValues before the ids are turned into names.
        Collections.reverse(list);

        return getPlayerNamesWithIds(context, list);
    }

    /**
     * Ids without a player are left out, so the result can be shorter than the input.
     */
    private ArrayList<String> getPlayerNamesWithIds(Context context, ArrayList<Long> playerIds) {
        ArrayList<String> playerNames = new ArrayList<>();
        for (Long id : playerIds) {
            Player player = getPlayerWithId(context, id);
            if (player != null) {
                playerNames.add(player.getName());
            }
        }
        return playerNames;
    }

    /**
     * Looked-up players are cached per id. A null result is stored too, but the cache check cannot
     * tell it from a miss, so a missing player is looked up again on every call.
     */
    private Player getPlayerWithId(Context context, Long id) {
        Player player = playerPerId.get(id);
        if (player == null) {
            player = Player.getInstance(context, id);
            playerPerId.put(id, player);
        }
        return player;
    }

    /**
     * Unlike getPlayerNamesWithIds, ids without a player give null entries here, keeping the
     * positions of the input ids.
     */
    private ArrayList<Player> getPlayersWithIds(Context context, ArrayList<Long> playerIds) {
        ArrayList<Player> players = new ArrayList<>();
        for (Long id : playerIds) {
            Player player = getPlayerWithId(context, id);
            players.add(player);
        }
        return players;
    }

    /**
     * A null id set gives an empty result.
     */
    private HashSet<Player> getPlayersWithIds(Context context, HashSet<Long> playerIds) {
        HashSet<Player> players = new HashSet<>();
        if (playerIds != null) {
            for (Long id : playerIds) {
                Player player = getPlayerWithId(context, id);
                players.add(player);
            }
        }
        return players;
    }

    private ArrayList<Player> getPlayersWithMost(Context context, CounterHashMap<Long, Counter> counters,
                                                 int minimumNumberOfPlays) {
        return getPlayersWithIds(context, getPlayerIdsWithMost(counters, minimumNumberOfPlays));
    }

    private ArrayList<Player> getPlayersWithMostForPlayerCount(Context context, CounterHashMap<Long, Counter> counters,
                                                               int minimumNumberOfPlays, int playerCount) {
        return getPlayersWithIds(context, getPlayerIdsWithMostForPlayerCount(counters,
                minimumNumberOfPlays, playerCount));
    }

    private ArrayList<String> getRoleKeysForPlayerNameOrderedBy(Context context, String name, CounterHashMap<String, Counter> counters) {
        StatsHashMap<String, Integer> keyCounts = new StatsHashMap<>(new SharedKeyList<>());
        for (String key : playerNamesPerRoleKey.keySet()) {
            // Counters are looked up with the key as stored, while the returned keys are
            // lower-cased.
            int value = counters.get(roleAndPlayerKey(key, name)).getValue();
            keyCounts.put(key.toLowerCase(), value);
        }

        ArrayList<String> list = keyCounts.getKeysOrderedByValues();

        Collections.reverse(list);

        return list;
    }

    /**
     * Scores are gathered into a set first so that a score object shared by several maps, or also
     * present in firstNodeScores, is inverted only once. Null scores are skipped.
     */
    private void invertScoresOnce(List<BGSScore> firstNodeScores, List<ScoreHashMap> mapsToInvert) {
        Set<BGSScore> invertedScores = new HashSet<>();

        for (ScoreHashMap map : mapsToInvert) {
            invertedScores.addAll(map.getValues());
        }
        invertedScores.addAll(firstNodeScores);

        for (BGSScore score : invertedScores) {
            if (score != null) {
                score.invertScore();
            }
        }
    }

}
