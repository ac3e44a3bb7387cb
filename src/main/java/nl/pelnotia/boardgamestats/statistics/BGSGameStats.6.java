package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.io.Serializable;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;

/**
 * Holds per-game statistics; it is Serializable, so every field must stay serializable and a
 * Context is passed into each method that needs one instead of being stored.
 */
public class BGSGameStats implements Serializable {

    private PlayDataBase playDataBase;

    private Long meId;
    private HashSet<Long> playerIds;
    private HashSet<Long> newPlayerIds;
    private HashMap<Integer, HashSet<Long>> newPlayerIdsPerPlayerCount;
    private HashSet<Long> namedPlayerIds;
    private HashSet<Long> npcPlayerIds;
    private HashSet<Integer> playerCounts;
    private ArrayList<Long> playIdsUpToPlayCount;
    private ArrayList<String> playUuidsWithScoresSheets;
    private CounterHashMap<String, Counter> playCountPerDate;
    private CounterHashMap<Long, Counter> playCountPerPlayer;
    private HashMap<Long, HashSet<String>> playDatesPerPlayer;
    private CounterHashMap<String, Counter> playCountPerRole;
    private CounterHashMap<String, Counter> playCountPerRolePerPlayer;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCount;
    private CounterHashMap<Integer, Counter> playCountPerPlayerCountOtherCopy;
    private CounterHashMap<Long, Counter> playCountPerPlayerPerPlayerCount;
    private HashMap<Long, Integer> playCountPerLocation;
    private HashMap<Integer, Integer> playCountPerDayOfWeek;
    private CounterHashMap<String, Counter> playBaseCountPerDate;

    private int playCount;
    private int playCountWithNewPlayer;
    private int newPlayerWins;
    private CounterHashMap<Integer, Counter> newPlayerWinsPerPlayerCount;
    private CounterHashMap<Integer, Counter> playCountWithNewPlayerPerPlayerCount;


    private int playCountMyCopy;
    private int playCountOtherCopy;
    private int playCountUnknownCopy;
    private int ignoredCount;

    private CounterHashMap<Long, Counter> lossPercentagePerPlayer;
    private CounterHashMap<Long, Counter> lossPercentagePerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> winPercentagePerPlayer;
    private CounterHashMap<String, Counter> winPercentagePerRolePerPlayer;
    private CounterHashMap<Long, Counter> lossCountPerPlayer;
    private CounterHashMap<String, Counter> lossCountPerRolePerPlayer;
    private CounterHashMap<Long, Counter> winCountPerPlayer;
    private CounterHashMap<String, Counter> winCountPerRolePerPlayer;

    private ScoreHashMap<Integer, BGSScore> lowestWinMarginPerPlayerCount;
    private ScoreHashMap<Integer, BGSScore> lowestLossMarginPerPlayerCount;
    private BGSScore	lowestWinMargin;
    private ScoreHashMap<Long, BGSScore> lowestWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> bestScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayer;
    private ScoreHashMap<Long, BGSScore> totalScorePerPlayer;
    private ScoreHashMap<Long, BGSScore> averageScorePerPlayer;
    private ScoreHashMap<Long, BGSScore> lowestWinMarginPerPlayerPerPlayerCount;

    private HashMap<String, HashSet<String>> playerNamesPerRoleKey;

    private int noWinsCount;
    private CounterHashMap<Integer, Counter> noWinsCountPerPlayerCount;

    public BGSScore getLowestLossMarginForPlayerCount(int playerCount) {
        // -1 stands for all player counts and returns the overall value, as in the other
        // *ForPlayerCount methods.
        if (playerCount == -1) {
            return getLowestLossMargin();
        }

        return lowestLossMarginPerPlayerCount.get(playerCount);
    }

    public BGSScore getLowestWinMargin() {
        return lowestWinMargin;
    }

    public BGSScore getLowestWinMarginForPlayer(Player player) {
        // Returns null when no per-player win margins were built, and also when this player has
        // none.
        if (lowestWinMarginPerPlayer == null) {
            return null;
        }

        return lowestWinMarginPerPlayer.get(player.getId());
    }

    public BGSScore getLowestWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
        return lowestWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
    }

    public BGSScore getLowestWinMarginForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getLowestWinMargin();
        }

        return lowestWinMarginPerPlayerCount.get(playerCount);
    }

    public Player getMe(Context context) {
        // Returns null when no player was marked as "me".
        if (meId == null) {
            return null;
        }
        return Player.getInstance(context, meId);
    }

    public int getNamedPlayerCount() {
        return namedPlayerIds.size();
    }

    public HashSet<Long> getNamedPlayerIds() {
        // Returns the internal set, not a copy, so changing it changes these statistics.
        return namedPlayerIds;
    }

    public HashSet<Player> getNamedPlayers(Context c) {
        return getPlayersWithIds(c, namedPlayerIds);
    }

    public int getNewPlayerCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            // -1 uses the set of new players across all player counts. That set can be smaller
            // than the sum of the per-count sets, because a player can be new in several player
            // counts.
            return newPlayerIds.size();
        }
        HashSet<Long> ids = newPlayerIdsPerPlayerCount.get(playerCount);
        // A player count with no new players has no entry, which counts as 0.
        if (ids == null) {
            return 0;
        }

        return ids.size();
    }

    /**
     * Integer division truncates, so 2 wins out of 3 plays with a new player gives 66, not 67.
     * Returns null rather than dividing by zero when there are no such plays, overall or for the
     * requested count.
     */
    public Integer getNewPlayerWinPercentageForPlayerCount(int playerCount) {
        if (playCountWithNewPlayer == 0) {
            return null;
        }
        if (playerCount == -1) {
            return newPlayerWins * 100 / playCountWithNewPlayer;
        }

        // The overall guard above does not cover this count: a player count can have zero plays
        // with a new player even when other counts have some.
        int playsWithNewPlayer = playCountWithNewPlayerPerPlayerCount.get(playerCount).getValue();
        if (playsWithNewPlayer == 0) {
            return null;
        }

        return newPlayerWinsPerPlayerCount.get(playerCount).getValue() * 100 / playsWithNewPlayer;
    }

    public HashSet<Player> getNewPlayers(Context c) {
        return getPlayersWithIds(c, newPlayerIds);
    }

    public int getNoWinnersCount() {
        return noWinsCount;
    }

    public int getNoWinnersCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getNoWinnersCount();
        }
        return noWinsCountPerPlayerCount.get(playerCount).getValue();
    }

    public int getNpcPlayerCount() {
        return npcPlayerIds.size();
    }

    public HashSet<Long> getNpcPlayerIds() {
        return npcPlayerIds;
    }

    public HashSet<Player> getNpcPlayers(Context c) {
        return getPlayersWithIds(c, npcPlayerIds);
    }

    public int getPlayBaseCountOnDate(String date) {
        return playBaseCountPerDate.get(date).getValue();
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getPlayCountForDayOfWeek(int dayOfWeek) {
        // A day with no plays has no entry, which counts as 0.
        Integer count = playCountPerDayOfWeek.get(dayOfWeek);
        if (count == null) {
            return 0;
        }
        return count;
    }

    public int getPlayCountForLocation(Location location) {
        // A null location or one without any plays counts as 0.
        if (location == null) {
            return 0;
        }
        Integer c = playCountPerLocation.get(location.getId());
        if (c == null) {
            return 0;
        }
        return c;
    }

    public int getPlayCountForLocationId(Long locationId) {
        if (locationId == null) {
            return 0;
        }
        Integer c = playCountPerLocation.get(locationId);
        if (c == null) {
            return 0;
        }
        return c;
    }

    public int getPlayCountForPlayer(Player player) {
        // Returns 0 when no per-player counts were built. The player must be non-null, because its
        // id is read.
        if (playCountPerPlayer == null) {
            return 0;
        }

        return playCountPerPlayer.get(player.getId()).getValue();
    }

    public int getPlayCountForPlayerAndPlayerCount(Player player, int playerCount) {
        return playCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
    }

    public int getPlayCountForPlayerCount(int playerCount) {
        if (playerCount == -1) {
            return getPlayCount();
        }
        return playCountPerPlayerCount.get(playerCount).getValue();
    }

    /**
     * @param playerCount The given player count, or -1 for all player counts
     * @return The count of plays of the given player count that were not played on another
     *      person's copy.
     */
    public int getPlayCountForPlayerCountMyAndUnknownCopy(int playerCount) {
        // For example, 10 plays of which 3 were on another person's copy gives 7. Plays on an
        // unknown copy stay in the total.
        if (playerCount == -1) {
            return playCount - playCountOtherCopy;
        }
        return playCountPerPlayerCount.get(playerCount).getValue()
                - playCountPerPlayerCountOtherCopy.get(playerCount).getValue();
    }

    public int getPlayCountForRole(String role) {
        // The role is lowercased with the default locale before the lookup, so callers may pass
        // any casing as long as the keys were stored lowercase.
        return playCountPerRole.get(role.toLowerCase()).getValue();
    }

    public int getPlayCountForRoleWithPlayerName(String role, String playerName) {
        return playCountPerRolePerPlayer.get(roleAndPlayerKey(role, playerName)).getValue();
    }

    public int getPlayCountOnDate(String date) {
        return playCountPerDate.get(date).getValue();
    }

    /**
     * Walks one calendar day at a time from startDate up to and including endDate. The time of day
     * in startDate carries over, so if endDate falls earlier in the day than that time on the last
     * date, the last date is not visited. Dates with a zero count are left out of the result.
     */
    public HashMap<String, Integer> getPlayCountPerDate(Date startDate, Date endDate) {
        // Locale.US keeps the digits of the yyyyMMdd keys ASCII whatever the device locale is, so
        // the keys match the ones in playCountPerDate.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        HashMap<String, Integer> playCountMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        while (!calendar.getTime().after(endDate)) {
            String dateKey = sdf.format(calendar.getTime());
            Counter counter = playCountPerDate.get(dateKey);
            if (counter.getValue() != 0) {
                playCountMap.put(dateKey, counter.getValue());
            }
            calendar.add(Calendar.DATE, 1);
        }
        return playCountMap;
    }

    public PlayDataBase getPlayDataBase() {
        return playDataBase;
    }

    /**
     * @return The dates on which plays occurred.
     */
    public List<String> getPlayDates() {
        return playCountPerDate.getKeyList();
    }

    public HashMap<Long, HashSet<String>> getPlayDatesPerPlayer() {
        return playDatesPerPlayer;
    }

    /**
     * @return The play ids up to the play count, or an empty list if there are none.
     */
    public ArrayList<Long> getPlayIdsUpToPlayCount() {
        // When there are none, a fresh empty list is returned, so changes a caller makes to it are
        // not kept here. Otherwise the internal list itself is returned.
        return playIdsUpToPlayCount == null ? new ArrayList<Long>() : playIdsUpToPlayCount;
    }

    public int getPlayMinusIgnoredCount() {
        // The ignored plays are subtracted from the full play count. For example, 12 plays with 2
        // ignored gives 10.
        return playCount - ignoredCount;
    }

    public int getPlayMinusIgnoredCountForPlayer(Player player) {
        return getPlayCountForPlayer(player) - getIgnoredCountForPlayer(player);
    }

    public int getPlayMinusIgnoredCountForRole(String role) {
        return getPlayCountForRole(role) - getIgnoredCountForRole(role);
    }

    public int getPlayMinusIgnoredCountForRoleWithPlayerName(String role, String playerName) {
        return getPlayCountForRoleWithPlayerName(role, playerName) - getIgnoredCountForRoleWithPlayerName(role, playerName);
    }

    /**
     * @return The uuids of the plays with score sheets, or an empty list if there are none.
     */
    public ArrayList<String> getPlayUuidsWithScoreSheets() {
        // Same rule as getPlayIdsUpToPlayCount: a new empty list when there are none, otherwise
        // the internal list.
        return playUuidsWithScoresSheets == null ? new ArrayList<String>() : playUuidsWithScoresSheets;
    }

    public int getPlayedCopyMineCount() {
        return playCountMyCopy;
    }

    public int getPlayedCopyOtherCount() {
        return playCountOtherCopy;
    }

    public int getPlayedCopyUnknownCount() {
        return playCountUnknownCopy;
    }

    public int getPlayerCount() {
        return playerIds.size();
    }

    public HashSet<Integer> getPlayerCounts() {
        return playerCounts;
    }

    public HashSet<Integer> getPlayerCountsWithScores() {
        HashSet<Integer> playerCount = new HashSet<>();
        for (Integer i : playerCounts) {
            // Keeps only the player counts whose best score is not a null score, so player counts
            // that were played without any scores are dropped.
            if (!bestScorePerPlayerCount.get(i).isNull()) {
                playerCount.add(i);
            }
        }

        return playerCount;
    }

    public ArrayList<Long> getPlayerIdsWithMostWins() {
        // A minimum of 0 plays means every player with a win count is considered.
        return getPlayerIdsWithMost(winCountPerPlayer, 0);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByAverageScore(Context c, String role) {
        ScoreHashMap<Long, BGSScore> playerAverageScores = new ScoreHashMap<>(new SharedKeyList<Long>());

        ArrayList<Long> playersWithoutAverageScore = new ArrayList<>();
        for (Player player : getPlayers(c)) {
            BGSScore averageScore = getAverageScoreForRoleWithPlayerName(role, player.getName());
            if (averageScore != null) {
                playerAverageScores.put(player.getId(), averageScore);
            } else {
                playersWithoutAverageScore.add(player.getId());
            }
        }

        // The order from getKeysOrderedByValues is reversed. Players without an average score for
        // this role are appended afterwards, so they always come last.
        ArrayList<Long> playersOrderedByAverageScore = playerAverageScores.getKeysOrderedByValues();
        Collections.reverse(playersOrderedByAverageScore);
        playersOrderedByAverageScore.addAll(playersWithoutAverageScore);

        ArrayList<String> playerNames = getPlayerNamesWithIds(c, playersOrderedByAverageScore);

        return playerNames;
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByBestScore(Context c, String role) {
        ScoreHashMap<Long, BGSScore> playerBestScores = new ScoreHashMap<>(new SharedKeyList<Long>());

        ArrayList<Long> playersWithoutBestScore = new ArrayList<>();
        for (Player player : getPlayers(c)) {
            BGSScore bestScore = getBestScoreForRoleWithPlayerName(role, player.getName());
            if (bestScore != null) {
                playerBestScores.put(player.getId(), bestScore);
            } else {
                playersWithoutBestScore.add(player.getId());
            }
        }

        // Same as above: the order of the scored players is reversed and players without a best
        // score for this role always come last.
        ArrayList<Long> playersOrderedByBestScore = playerBestScores.getKeysOrderedByValues();
        Collections.reverse(playersOrderedByBestScore);
        playersOrderedByBestScore.addAll(playersWithoutBestScore);

        ArrayList<String> playerNames = getPlayerNamesWithIds(c, playersOrderedByBestScore);

        return playerNames;
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByLossCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, lossCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByPlayCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, playCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByWinCount(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, winCountPerRolePerPlayer);
    }

    public ArrayList<String> getPlayerNamesForRoleOrderedByWinPercentage(Context c, String role) {
        return getPlayerNamesForRoleOrderedBy(c, role, winPercentagePerRolePerPlayer);
    }

    public HashMap<String, HashSet<String>> getPlayerNamesPerRoleKey() {
        return playerNamesPerRoleKey;
    }

    public HashSet<Player> getPlayers(Context c) {
        return getPlayersWithIds(c, playerIds);
    }

    public ArrayList<Player> getPlayersOrderedByAverageScore(Context c) {
        // Players who have no average score are appended after the reversed ordering, so every
        // player still appears exactly once.
        ArrayList<Long> playerIdList = averageScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByBestScore(Context c) {
        // Players who have no best score are appended after the reversed ordering, so every player
        // still appears exactly once.
        ArrayList<Long> playerIdList = bestScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByLossCount(Context c) {
        // We add the players with 0 loss counts to the list, otherwise they would not show up
        HashMap<Long, Counter> hashMap = lossCountPerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!hashMap.containsKey(id)) {
                hashMap.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> lossCountPerPlayersOrdered = AppUtils.sortByValue(hashMap);
        // The key order of the map returned by sortByValue is taken as is and then reversed. Ties
        // keep whatever relative order that map gives.
        ArrayList<Long> playerIdList = new ArrayList<>(lossCountPerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByName(Context c) {
        HashSet<Player> players = getPlayersWithIds(c, playerIds);
        ArrayList<Player> orderedPlayers = new ArrayList<>(players);
        // A Collator gives locale-aware name ordering, for example accented names sort next to
        // their base letters, instead of plain char-code order.
        final Collator collator = Collator.getInstance();
        Collections.sort(orderedPlayers, new Comparator<Player>() {
            public int compare(Player p1, Player p2) {
                return collator.compare(p1.getName(), p2.getName());
            }
        });

        return orderedPlayers;
    }

    public ArrayList<Player> getPlayersOrderedByPlayCount(Context c) {
        // Unlike the other orderings, this one does not pad with missing playerIds, so it holds
        // only players that are keys of playCountPerPlayer.
        ArrayList<Long> playerIdList = playCountPerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByTotalScore(Context c) {
        // Players who have no total score are appended after the reversed ordering, so every
        // player still appears exactly once.
        ArrayList<Long> playerIdList = totalScorePerPlayer.getKeysOrderedByValues();
        Collections.reverse(playerIdList);

        for (Long playerId : playerIds) {
            if (!playerIdList.contains(playerId)) {
                playerIdList.add(playerId);
            }
        }

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByWinCount(Context c) {
        // We add the players with 0 win counts to the list, otherwise they would not show up
        HashMap<Long, Counter> hashMap = winCountPerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!hashMap.containsKey(id)) {
                hashMap.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> winCountPerPlayersOrdered = AppUtils.sortByValue(hashMap);
        ArrayList<Long> playerIdList = new ArrayList<>(winCountPerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersOrderedByWinPercentage(Context c) {
        // We add the players with 0 win percentages to the list, otherwise they would not show up
        HashMap<Long, Counter> hashMap = winPercentagePerPlayer.toHashMap();
        for (Long id : playerIds) {
            if (!hashMap.containsKey(id)) {
                hashMap.put(id, new Counter(0));
            }
        }
        HashMap<Long, Counter> winPercentagePerPlayersOrdered = AppUtils.sortByValue(hashMap);
        ArrayList<Long> playerIdList = new ArrayList<>(winPercentagePerPlayersOrdered.keySet());
        Collections.reverse(playerIdList);

        return getPlayersWithIds(c, playerIdList);
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentage(Context c) {
        return getPlayersWithMost(c, lossPercentagePerPlayer, 0);
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentageWeighted(Context c) {
        // Only players with at least the minimum number of plays are considered, so a single loss
        // does not top the list. The unweighted variant passes 0 and considers every player.
        return getPlayersWithMost(c, lossPercentagePerPlayer, getMinimumNumberOfPlaysToCount());
    }

    public ArrayList<Player> getPlayersWithHighestLossPercentageWeightedForPlayerCount(Context c, int playerCount) {
        if (playerCount == -1) {
            return getPlayersWithHighestLossPercentageWeighted(c);
        }
        return getPlayersWithMostForPlayerCount(c, lossPercentagePerPlayerPerPlayerCount, getMinimumNumberOfPlaysToCount(), playerCount);
    }

}
