package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;

/**
 * Statistics for one game or one game group. They are collected in the background, and listeners
 * are told through GameStatsCallback once loading is done.
 */
public class BGSGameStats implements Serializable {

    private ScoreHashMap<String, BGSScore> averageScorePerRole;
    private ScoreHashMap<String, BGSScore> bestScorePerRole;
    private CounterHashMap<Long, Counter> brokenTieCountPerPlayer;
    private Game game;
    private GameGroup gameGroup;
    private CounterHashMap<Long, Counter> lossCountPerPlayer;
    private CounterHashMap<String, Counter> lossCountPerRole;
    private CounterHashMap<String, Counter> lossCountPerRolePerPlayer;
    private boolean newForMe;
    private int playCountMyCopy;
    private int playCountOtherCopy;
    private CounterHashMap<String, Counter> playCountPerRole;
    private CounterHashMap<String, Counter> playCountPerRolePerPlayer;
    private int playCountUnknownCopy;
    private int playCountWithStartPlayer;
    /**
     * Keyed by player count. Lookups with -1 are answered from the overall fields instead.
     */
    private CounterHashMap<Integer, Counter> playCountWithStartPlayerPerPlayerCount;
    private boolean played;
    /**
     * Together with roleKeysPerPlayerName, this gives both directions of the role-key and
     * player-name relation. Its key set is what the role orderings treat as the full list of
     * roles.
     */
    private HashMap<String, HashSet<String>> playerNamesPerRoleKey;
    private int playsWithSameScoreSettingCount;
    private int playsWithScoresCount;
    private int realPlaysCount;
    private HashMap<String, HashSet<String>> roleKeysPerPlayerName;
    /**
     * Maps role keys to the role names shown by rolesFromRoleKeys.
     */
    private HashMap<String, String> roleNamePerRoleKey;
    private CounterHashMap<Long, Counter> sameScoreCountPerPlayer;
    private int startPlayerWins;
    private CounterHashMap<Integer, Counter> startPlayerWinsPerPlayerCount;
    private CounterHashMap<Long, Counter> tieCountPerPlayer;
    private CounterHashMap<Long, Counter> tieCountPerPlayerPerPlayerCount;
    private int totalDurationMins;
    private int totalDurationMinsAsBase;
    private CounterHashMap<Long, Counter> totalRecordedMinsPerPlayer;
    private ScoreHashMap<Long, BGSScore> totalScorePerPlayer;
    private CounterHashMap<Long, Counter> winCountPerPlayer;
    private CounterHashMap<Long, Counter> winCountPerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winCountPerRole;
    private CounterHashMap<String, Counter> winCountPerRolePerPlayer;
    private CounterHashMap<Long, Counter> winPercentagePerPlayer;
    private CounterHashMap<Long, Counter> winPercentagePerPlayerPerPlayerCount;
    private CounterHashMap<String, Counter> winPercentagePerRole;
    private CounterHashMap<String, Counter> winPercentagePerRolePerPlayer;
    private StatsHashMap<Long, Date> winningStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> winningStreakSizePerPlayer;
    private BGSScore worstScore;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> worstScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> worstScorePerPlayerPerPlayerCount;
    private BGSScore worstWinningScore;
    private ScoreHashMap<Integer, BGSScore> worstWinningScorePerPlayerCount;
    private Date startDate;
    /**
     * Written only in onPostExecute, after collection has finished.
     */
    private boolean statsLoaded;

    // Interface stuff

    private ArrayList<GameStatsCallback> extraCallbacks;

    public interface GameStatsCallback {
        void gameStatsLoaded(BGSGameStats stats);
    }

    public interface GameStatsArgument { }

    /**
     * The game is loaded off the main thread. Statistics are started from onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    public void setGameId(final Context context, final Long gameId) {
        new AsyncTask<Game, Void, Void>() {

            // This field shadows the outer game field. The outer field is only assigned once
            // setGameOrGameGroup accepts the argument.
            private Game game;

            @Override
            protected Void doInBackground(Game... arg) {
                game = DaoInteraction.loadGame(context, gameId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null game fails both instanceof checks in setGameOrGameGroup, so nothing is
                // collected and queued callbacks are never called.
                setGameOrGameGroup(game);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Anything that is neither a Game nor a GameGroup, including null, is ignored. No statistics
     * are collected and no callbacks fire.
     */
    public void setGameOrGameGroup(GameStatsArgument argument) {
        boolean isGame = argument instanceof Game, isGameGroup = argument instanceof GameGroup;
        if (!isGame && !isGameGroup) {
            return;
        }
        // Only the field matching the argument's type is assigned. The other one keeps whatever it
        // held before.
        if (isGame) {
            game = (Game) argument;
        } else {
            gameGroup = (GameGroup) argument;
        }
        // The game or group fields are set before the task is submitted, so the background
        // collection sees them. The argument travels in the varargs only to tell
        // collectOwnStatistics which kind it is.
        new AsyncTask<GameStatsArgument, Void, Void>() {
            @Override
            protected Void doInBackground(GameStatsArgument... arg) {
                collectOwnStatistics(arg[0] instanceof GameGroup);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This is set on the main thread before the callbacks run, so a callback that
                // calls getStatsWhenLoaded again is answered at once instead of being queued. The
                // callbacks stay in the list and are called again after any later load.
                statsLoaded = true;
                for (GameStatsCallback callback : extraCallbacks) {
                    callback.gameStatsLoaded(BGSGameStats.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, argument);
    }

    // Getters & Setters

    public void getStatsWhenLoaded(GameStatsCallback callback) {
        if (statsLoaded()) {
            // When already loaded, the callback runs right away on the caller's thread. Otherwise
            // it runs later from onPostExecute on the main thread.
            callback.gameStatsLoaded(this);
        } else {
            // called once loading has finished
            extraCallbacks.add(callback);
        }
    }

    /**
     * A playerCount of -1 means all player counts together. Returns null rather than 0 when there
     * are no start-player games to divide by.
     */
    public Integer getStartPlayerWinPercentageForPlayerCount(int playerCount) {
        int numberOfStartPlayerGames = playCountWithStartPlayer;
        // This guard checks the count over all player counts, even when a specific player count is
        // asked for. The per-count zero check below covers that case.
        if (numberOfStartPlayerGames == 0) {
            return null; // otherwise we'd get a divide by zero exception
        }
        Integer percentage;
        if (playerCount == -1) {
            // Integer division truncates. For example, 3 start-player wins in 7 games gives 300 /
            // 7 = 42, not 43.
            percentage = startPlayerWins * 100 / playCountWithStartPlayer;
        } else {
            int numberOfStartPlayerGamesForPlayerCount =
                    playCountWithStartPlayerPerPlayerCount.get(playerCount).getValue();
            if (numberOfStartPlayerGamesForPlayerCount == 0) {
                percentage = null; // otherwise we'd get a divide by zero exception
            } else {
                int numberOfStartPlayerWinsForPlayerCount =
                        startPlayerWinsPerPlayerCount.get(playerCount).getValue();
                percentage = numberOfStartPlayerWinsForPlayerCount * 100 /
                        numberOfStartPlayerGamesForPlayerCount;
            }
        }
        return percentage;
    }

    public boolean statsLoaded() {
        return statsLoaded;
    }

    public boolean isNewForMe() {
        return newForMe;
    }

    public boolean played() {
        return played;
    }
    
    public int getTotalDurationMin() {
        return totalDurationMins;
    }

    public int getTotalDurationMinsAsBase() {
        return totalDurationMinsAsBase;
    }

    public BGSScore getWorstScore() {
        return worstScore;
    }

    public int getRealPlaysCount() {
        return realPlaysCount;
    }

    public int getPlaysWithScoresCount() {
        return playsWithScoresCount;
    }

    public int getRecordedTotalDurationMinForPlayer(Player player) {
        return totalRecordedMinsPerPlayer.get(player.getId()).getValue();
    }

    public BGSScore getTotalScoreForPlayer(Player player) {
        return totalScorePerPlayer.get(player.getId());
    }

    public BGSScore getWorstScoreForPlayer(Player player) {
        return worstScorePerPlayer.get(player.getId());
    }

    public BGSScore getWorstScoreForPlayerAndPlayerCount(Player player, int playerCount) {
        // Per-count values for a player are stored under one combined key built by
        // playerAndCountKey.
        return worstScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
    }

    public BGSScore getWorstWinningScore() {
        return worstWinningScore;
    }

    /**
     * A playerCount of -1 returns the value over all player counts. The same convention is used by
     * the other ForPlayerCount methods.
     */
    public BGSScore getWorstScoreForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getWorstScore();
        }
        return worstScorePerPlayerCount.get(playerCount);
    }

    public BGSScore getWorstWinningScoreForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getWorstWinningScore();
        }
        return worstWinningScorePerPlayerCount.get(playerCount);
    }

    public ArrayList<Player> getPlayersWithMostWins(Context context) {
        return getPlayersWithMost(context, winCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithHighestWinPercentage(Context context) {
        return getPlayersWithMost(context, winPercentagePerPlayer, 0);
    }

    /**
     * This passes the minimum play count as the third argument. The unweighted variants pass 0
     * there instead.
     */
    public ArrayList<Player> getPlayersWithHighestWinPercentageWeighted(Context context) {
        int minimumPlays = getMinimumNumberOfPlaysToCount();
        return getPlayersWithMost(context, winPercentagePerPlayer,
                minimumPlays);
    }

    public ArrayList<Player> getPlayersWithHighestWinPercentageWeightedForPlayerCount(Context context, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithHighestWinPercentageWeighted(context);
        }
        int minimumPlays = getMinimumNumberOfPlaysToCount();
        return getPlayersWithMostForPlayerCount(context, winPercentagePerPlayerPerPlayerCount,
                minimumPlays, playerCount);
    }

    public ArrayList<Player> getPlayersWithMostLosses(Context context) {
        return getPlayersWithMost(context, lossCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostTies(Context context) {
        return getPlayersWithMost(context, tieCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostTiesForPlayerCount(Context context, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithMostTies(context);
        }
        return getPlayersWithMostForPlayerCount(context, tieCountPerPlayerPerPlayerCount,
                0, playerCount);
    }

    public ArrayList<Player> getPlayersWithMostSameScores(Context context) {
        return getPlayersWithMost(context, sameScoreCountPerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithMostBrokenTies(Context context) {
        return getPlayersWithMost(context, brokenTieCountPerPlayer, 0);
    }

    public int getPlaysWithSameScoreSettingCount() {
        return playsWithSameScoreSettingCount;
    }

    public int getWinCountForPlayer(Player player) {
        return winCountPerPlayer.get(player.getId()).getValue();
    }

    public int getWinCountForPlayerAndPlayerCount(Player player, int playerCount) {
        return winCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getWinningStreakForPlayer(Player player) {
        return winningStreakSizePerPlayer.get(player.getId()).getValue();
    }

    public Date getWinningStreakDateForPlayer(Player player) {
        return winningStreakDatePerPlayer.get(player.getId());
    }

    public Integer getWinPercentageForPlayer(Player player) {
        // Null means no data: either percentages were never collected or this player has no entry.
        // This keeps "no data" distinct from 0%.
        if (winPercentagePerPlayer == null || !winPercentagePerPlayer.hasKey(player.getId())) {
            return null;
        }
        return winPercentagePerPlayer.get(player.getId()).getValue();
    }

    public Integer getWinPercentageForPlayerAndPlayerCount(Player player, int playerCount) {
        if (playerCount == -1) {
            return getWinPercentageForPlayer(player);
        }
        Long hashKey = playerAndCountKey(player.getId(), playerCount);
        // Same null rule as for the overall percentage, applied to the combined player-and-count
        // key.
        if (winPercentagePerPlayerPerPlayerCount == null || !winPercentagePerPlayerPerPlayerCount.hasKey(hashKey)) {
            return null;
        }
        return winPercentagePerPlayerPerPlayerCount.get(hashKey).getValue();
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getTieCountForPlayer(Player player) {
        return tieCountPerPlayer.get(player.getId()).getValue();
    }

    public int getTieCountForPlayerAndPlayerCount(Player player, int playerCount) {
        if (playerCount == -1) {
            return getTieCountForPlayer(player);
        }
        return tieCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getSameScoreCountForPlayer(Player player) {
        return sameScoreCountPerPlayer.get(player.getId()).getValue();
    }

    public int playedCopyMineCount() {
        return playCountMyCopy;
    }

    public int playedCopyOtherCount() {
        return playCountOtherCopy;
    }

    public int playedCopyUnknownCount() {
        return playCountUnknownCopy;
    }

    public int getWinCountForRole(String role) {
        // Role keys are looked up in lowercase.
        return winCountPerRole.get(role.toLowerCase()).getValue();
    }

    public Integer getWinPercentageForRole(String role) {
        // Null when percentages were not collected or the role has no entry.
        if (winPercentagePerRole == null || !winPercentagePerRole.hasKey(role)) {
            return null;
        }
        return winPercentagePerRole.get(role.toLowerCase()).getValue();
    }

    public int getWinCountForRoleWithPlayerName(String role, String playerName) {
        return winCountPerRolePerPlayer.get(roleAndPlayerKey(role, playerName)).getValue();
    }

    public Integer getWinPercentageForRoleWithPlayerName(String role, String playerName) {
        String key = roleAndPlayerKey(role, playerName);
        if (winPercentagePerRolePerPlayer == null || !winPercentagePerRolePerPlayer.hasKey(key)) {
            return null;
        }
        return winPercentagePerRolePerPlayer.get(key).getValue();
    }

    public HashMap<String, String> getRoleNamePerRoleKey() {
        return roleNamePerRoleKey;
    }

    public HashMap<String, HashSet<String>> getRoleKeysPerPlayerName() {
        return roleKeysPerPlayerName;
    }

    // Get ordered rolekeys

    public ArrayList<String> rolesFromRoleKeys(List<String> roleKeys) {
        ArrayList<String> roleNames = new ArrayList<>();
        for (String roleKey : roleKeys) {
            // HashMap.get returns null for a key not in roleNamePerRoleKey, so the result can
            // contain nulls. It always keeps the same length and order as roleKeys.
            roleNames.add(roleNamePerRoleKey.get(roleKey));
        }
        return roleNames;
    }

    /**
     * The role keys themselves are sorted, not the display names, using natural ordering with the
     * default-locale Collator.
     */
    public ArrayList<String> getRoleKeysOrderedByName() {
        ArrayList<String> roleKeys = new ArrayList<>(roleNamePerRoleKey.keySet());
        final Collator collator = Collator.getInstance();
        // The collator is created once outside the comparator rather than on every comparison.
        Collections.sort(roleKeys, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return AppUtils.naturalOrderingCompare(s1, s2, collator, false);
            }
        });
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByPlayCount(Context context) {
        ArrayList<String> roleKeys = playCountPerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByWinCount(Context context) {
        HashMap<String, Counter> allRoleWinCountsPerRoleKey = winCountPerRole.toHashMap();
        // Roles that were played but never won are added with a zero count. This way every known
        // role appears in the ordering, not only the roles that have a win.
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleWinCountsPerRoleKey.containsKey(roleKey)) {
                allRoleWinCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleWinCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByWinPercentage(Context context) {
        // Roles with no recorded percentage are given 0 here, so they sort together with real 0%
        // roles.
        HashMap<String, Counter> allRoleWinCountsPerRoleKey = winPercentagePerRole.toHashMap();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleWinCountsPerRoleKey.containsKey(roleKey)) {
                allRoleWinCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleWinCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByLossCount(Context context) {
        HashMap<String, Counter> allRoleLossCountsPerRoleKey = lossCountPerRole.toHashMap();
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!allRoleLossCountsPerRoleKey.containsKey(roleKey)) {
                allRoleLossCountsPerRoleKey.put(roleKey, new Counter(0));
            }
        }
        Map<String, Counter> sortedRoleCounts = AppUtils.sortByValue(allRoleLossCountsPerRoleKey);
        ArrayList<String> sortedRoleKeys = new ArrayList<>(sortedRoleCounts.keySet());
        Collections.reverse(sortedRoleKeys);
        return sortedRoleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByBestScore(Context context) {
        ArrayList<String> roleKeys = bestScorePerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        // Roles with no best score are appended after the ordered ones, in the HashMap's
        // unspecified key order.
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!roleKeys.contains(roleKey)) {
                roleKeys.add(roleKey);
            }
        }
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysOrderedByAverageScore(Context context) {
        ArrayList<String> roleKeys = averageScorePerRole.getKeysOrderedByValues();
        Collections.reverse(roleKeys);
        // Roles with no average score go last, in the HashMap's unspecified key order.
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            if (!roleKeys.contains(roleKey)) {
                roleKeys.add(roleKey);
            }
        }
        return roleKeys;
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByPlayCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, playCountPerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByWinCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, winCountPerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByWinPercentage(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, winPercentagePerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByLossCount(Context context, String name) {
        return getRoleKeysForPlayerNameOrderedBy(context, name, lossCountPerRolePerPlayer);
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByBestScore(Context context, String name) {
        ScoreHashMap<String, BGSScore> bestScorePerRoleKeyForPlayerName =
                new ScoreHashMap<>(new SharedKeyList<String>());
        ArrayList<String> roleKeysWithoutScore = new ArrayList<>();
        // Keys are lowercased before use. Roles where this player has no best score go after the
        // ordered ones.
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            BGSScore bestScore = getBestScoreForRoleWithPlayerName(roleKey, name);
            if (bestScore != null) {
                bestScorePerRoleKeyForPlayerName.put(roleKey.toLowerCase(), bestScore);
            } else {
                roleKeysWithoutScore.add(roleKey.toLowerCase());
            }
        }
        ArrayList<String> roleKeysWithBestScoresOrdered =
                bestScorePerRoleKeyForPlayerName.getKeysOrderedByValues();
        Collections.reverse(roleKeysWithBestScoresOrdered);
        roleKeysWithBestScoresOrdered.addAll(roleKeysWithoutScore);
        return roleKeysWithBestScoresOrdered;
    }

    public ArrayList<String> getRoleKeysForPlayerNameOrderedByAverageScore(Context context, String name) {
        ScoreHashMap<String, BGSScore> averageScorePerRoleKeyForPlayerName =
                new ScoreHashMap<>(new SharedKeyList<String>());
        ArrayList<String> roleKeysWithoutScore = new ArrayList<>();
        // Keys are lowercased as in the best-score variant. Roles where this player has no average
        // score go after the ordered ones.
        for (String roleKey : playerNamesPerRoleKey.keySet()) {
            BGSScore averageScore = getAverageScoreForRoleWithPlayerName(roleKey, name);
            if (averageScore != null) {
                averageScorePerRoleKeyForPlayerName.put(roleKey.toLowerCase(), averageScore);
            } else {
                roleKeysWithoutScore.add(roleKey.toLowerCase());
            }
        }
        ArrayList<String> roleKeysWithBestScoresOrdered =
                averageScorePerRoleKeyForPlayerName.getKeysOrderedByValues();
        Collections.reverse(roleKeysWithBestScoresOrdered);
        roleKeysWithBestScoresOrdered.addAll(roleKeysWithoutScore);
        return roleKeysWithBestScoresOrdered;
    }

    /**
     * This is an inner (non-static) class, so every Streak holds a reference to its BGSGameStats.
     */
    public class Streak {
        private int streak;
        private ArrayList<Player> players;

        public Streak(int streak, ArrayList<Player> players) {
            this.streak = streak;
            this.players = players;
        }

        private void setPlayers(ArrayList<Player> players) {
            this.players = players;
        }

        private void setStreak(int streak) {
            this.streak = streak;
        }

        public ArrayList<Player> getPlayers() {
            // Never returns null. The empty list is stored, so items added to the returned list
            // stay in this Streak.
            if (players == null) {
                players = new ArrayList<>();
            }
            return players;
        }

        public int getStreak() {
            return streak;
        }
    }

}
