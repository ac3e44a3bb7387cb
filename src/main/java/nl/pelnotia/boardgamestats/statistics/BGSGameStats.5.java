package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;

/**
 * This is a data class (and also the entrypoint to get the important statistics out).
 */
public class BGSGameStats implements Serializable {
  private Game game;
  private GameGroup gameGroup;

  private int ignoredCount;
  private int playCount;
  private int realPlaysCount;
  private int expansionPlayCount;

  private int totalDurationMins;
  private int totalDurationMinsAsBase;
  private int totalDurationMinsOtherCopy;

  private int totalPlayerDurationMins;
  private int totalPlayerDurationMinsOtherCopy;

  private Date firstPlayDate;
  private Date lastPlayDate;
  private Date endDate;
  private BigDecimal purchaseCost;

  private CounterHashMap<Long, Counter> totalRecordedMinsPerPlayer;
  private HashMap<Integer, Integer> playCountPerDayOfWeek;

  private HashMap<Long, CounterHashMap<Integer, Counter>> noDurationPlayCountPerPlayerCountPerPlayer;

  private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCount;
  private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountAsBase;
  private CounterHashMap<Integer, Counter> noDurationPlayCountsPerPlayerCountOtherCopy;

  private ScoreHashMap<Integer, BGSScore> highestWinMarginPerPlayerCount;
  private ScoreHashMap<Integer, BGSScore> highestLossMarginPerPlayerCount;

  private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayer;
  private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayer;
  private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayerPerPlayerCount;
  private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayerPerPlayerCount;
  private ScoreHashMap<Long, BGSScore> lowestLossMarginPerPlayer;
  private ScoreHashMap<Long, BGSScore> lowestLossMarginPerPlayerPerPlayerCount;
  private BGSScore highestWinMargin;
  private BGSScore highestLossMargin;
  private BGSScore lowestLossMargin;

  private HashSet<Integer> playerCounts;
  private HashSet<Long> locationIds;

  private boolean highestWins;

  private StatsHashMap<Long, Date> currentWinStreakDatePerPlayer;
  private StatsHashMap<Long, Date> losingStreakDatePerPlayer;
  private CounterHashMap<Long, Counter> currentWinStreakSizePerPlayer;
  private CounterHashMap<Long, Counter> losingStreakSizePerPlayer;
  private CounterHashMap<Long, Counter> winningStreakSizePerPlayer;

  private CounterHashMap<Long, Counter> lossCountPerPlayer;
  private CounterHashMap<Long, Counter> lossCountPerPlayerPerPlayerCount;
  private CounterHashMap<Long, Counter> lossPercentagePerPlayer;
  private CounterHashMap<Long, Counter> lossPercentagePerPlayerPerPlayerCount;

  private CounterHashMap<Long, Counter> ignoredCountPerPlayer;
  private CounterHashMap<Integer, Counter> ignoredCountPerPlayerCount;
  private CounterHashMap<String, Counter> ignoredCountPerRolePerPlayer;
  private CounterHashMap<String, Counter> lossCountPerRolePerPlayer;
  private CounterHashMap<String, Counter> ignoredCountPerRole;
  private CounterHashMap<String, Counter> lossCountPerRole;
  private CounterHashMap<String, Counter> lossPercentagePerRolePerPlayer;
  private CounterHashMap<String, Counter> lossPercentagePerRole;

  private ArrayList<Long> playerIdsFilter;

  public class Streak {
    private ArrayList<Player> players;
    private int streak;

    public Streak(int streak, ArrayList<Player> players) {
      this.streak = streak;
      this.players = players;
    }

    private void setPlayers(ArrayList<Player> players){
      this.players = players;
    }

    private void setStreak(int streak){
      this.streak = streak;
    }

    public ArrayList<Player> getPlayers() {
      // Created lazily so callers always get a list, even when the streak was built with null
      // players.
      if (players == null) {
        players = new ArrayList<>();
      }
      return this.players;
    }

    public int getStreak() {
      return streak;
    }
  }

  /**
   * Converts play time into player-minutes for plays on this copy or an unknown copy. Recorded
   * player-minutes from another copy are removed first. Each remaining play without a duration is
   * then estimated as average minutes times player count, so 3 such plays at 4 players with a
   * 45-minute average add 540.
   */
  public int getCostPerPlayerMinuteBase() {
    int totalDurationMins = this.totalPlayerDurationMins - this.totalPlayerDurationMinsOtherCopy;
    for (Integer playerCount : playerCounts) {
      int plays = this.noDurationPlayCountsPerPlayerCount.get(playerCount).getValue() - this.noDurationPlayCountsPerPlayerCountOtherCopy.get(playerCount).getValue();
      // Falls back from the per-count average to the overall average and then to the game's
      // default, so a play without a duration is never counted as zero minutes.
      int averageMinutesMy = this.getAverageDurationMinForPlayerCountMyAndUnknownCopy(playerCount);
      if (averageMinutesMy == 0) {
        averageMinutesMy = this.getAverageDurationMinMyAndUnknownCopy();
      }
      if (averageMinutesMy == 0) {
        averageMinutesMy = this.getDefaultAverageMinutes();
      }
      totalDurationMins += (plays * averageMinutesMy * playerCount);
    }
    return totalDurationMins;
  }

  public BigDecimal getCostTotal() {
    return this.purchaseCost;
  }

  public Date getCurrentWinStreakDateForPlayer(Player player) {
    return this.currentWinStreakDatePerPlayer.get(player.getId());
  }

  public int getCurrentWinStreakForPlayer(Player player) {
    return currentWinStreakSizePerPlayer.get(player.getId()).getValue();
  }

  /**
   * Picks from current streak sizes, not the all-time winning streaks used by
   * getLongestWinningStreak.
   */
  public Streak getCurrentWinningStreak(Context context) {
    return getLongestStreak(context, this.currentWinStreakSizePerPlayer);
  }

  public Set<Integer> getDaysOfWeek() {
    return playCountPerDayOfWeek.keySet();
  }

  /**
   * Midpoint of the game's min and max play time, with integer division: 45 and 60 give 52. A
   * missing or non-positive bound is ignored, and 30 is used when both are missing or there is no
   * game.
   */
  public int getDefaultAverageMinutes() {
    if (game == null) {
      return 30;
    } else if (game.getMinPlayTime() != null && game.getMinPlayTime() > 0) {
      if (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0) {
        return (game.getMaxPlayTime() + game.getMinPlayTime()) / 2;
      } else {
        return game.getMinPlayTime();
      }
    } else if (game.getMaxPlayTime() != null && game.getMaxPlayTime() > 0) {
      return game.getMaxPlayTime();
    } else {
      return 30;
    }
  }

  public Date getEndDate() {
    return endDate;
  }

  public int getEstimatedTotalDurationMin() {
    // Counts all copies and uses this object's own averages.
    return this.getEstimatedTotalDurationMinWithTotalGameStats(this, false);
  }

  public int getEstimatedTotalDurationMinAsBase() {
    return getEstimatedTotalDurationMinAsBaseWithTotalGameStats(this);
  }

  /**
   * Same estimate as the total, but it starts from minutes played as a base game and counts only
   * duration-less plays recorded as base.
   */
  public int getEstimatedTotalDurationMinAsBaseWithTotalGameStats(BGSGameStats totalGameStats) {
    if (playerCounts == null) {
      return 0;
    }

    if (totalGameStats == null) {
      totalGameStats = this;
    }

    int estimatedTotalDurationAsBase = totalDurationMinsAsBase;

    for (Integer playerCount : playerCounts) {
      int noDurationPlays = this.noDurationPlayCountsPerPlayerCountAsBase.get(playerCount).getValue();
      int averageMinutes;
      // Player count 0 has no meaningful per-count average, so the overall average is used
      // directly.
      if (playerCount == 0) {
        averageMinutes = totalGameStats.getAverageDurationMin();
      } else {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCount(playerCount);
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getAverageDurationMin();
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDurationAsBase += noDurationPlays * averageMinutes;
    }


    if (game != null) {
      boolean calculateTemporary = false;
      // Temporary plays count for base games, and for games of unknown base status that are not expansions
      if (game.getBaseGame() != null && game.getBaseGame()) {
        calculateTemporary = true;
      } else if (game.getBaseGame() == null &&
              (game.getExpansion() == null || !game.getExpansion())) {
        calculateTemporary = true;
      }
      if (calculateTemporary) {
        int temporaryPlays = playCount - realPlaysCount;
        if (temporaryPlays > 0) {
          int averageDuration = totalGameStats.getAverageDurationMin();
          if (averageDuration == 0) {
            averageDuration = totalGameStats.getDefaultAverageMinutes();
          }
          estimatedTotalDurationAsBase += temporaryPlays * averageDuration;
        }
      }
    }

    return estimatedTotalDurationAsBase;
  }

  /**
   * Uses this object's own averages, not those of a total, and counts only plays where the player
   * took part. The recorded-minutes counter is read without a null check.
   */
  public int getEstimatedTotalDurationMinForPlayer(Player player) {
    int estimatedDurationMinutes = totalRecordedMinsPerPlayer.get(player.getId()).getValue();

    CounterHashMap<Integer, Counter> noDurationPlayCountPerPlayerCount =
            noDurationPlayCountPerPlayerCountPerPlayer.get(player.getId());

    if (noDurationPlayCountPerPlayerCount != null) {
      for (Integer playerCount : noDurationPlayCountPerPlayerCount.getKeyList()) {
        int averageDuration = getAverageDurationMinForPlayerCount(playerCount);
        if (averageDuration == 0) {
          averageDuration = getAverageDurationMin();
        }
        if (averageDuration == 0) {
          averageDuration = getDefaultAverageMinutes();
        }

        Counter counter = noDurationPlayCountPerPlayerCount.get(playerCount);
        estimatedDurationMinutes += counter.getValue() * averageDuration;
      }
    }

    return estimatedDurationMinutes;
  }

  /**
   * Estimates total minutes by adding averaged time for plays without a duration to the recorded
   * minutes. Averages come from totalGameStats, so a subset can borrow averages from fuller stats;
   * null means this object's own averages.
   */
  public int getEstimatedTotalDurationMinWithTotalGameStats(BGSGameStats totalGameStats, boolean ignoreOtherCopy) {
    // With no player counts collected there is nothing to iterate, so the estimate is 0 rather
    // than a failure.
    if (playerCounts == null) {
      return 0;
    }

    if (totalGameStats == null) {
      totalGameStats = this;
    }

    int estimatedTotalDuration = totalDurationMins;
    // When ignoring the other copy, both its recorded minutes and its duration-less plays are
    // subtracted, and the averages switch to my and unknown copies, so the estimate covers only
    // those copies.
    if (ignoreOtherCopy) {
      estimatedTotalDuration -= this.totalDurationMinsOtherCopy;
    }

    for (Integer playerCount : playerCounts) {
      int noDurationPlays = this.noDurationPlayCountsPerPlayerCount.get(playerCount).getValue();
      if (ignoreOtherCopy) {
        noDurationPlays -= this.noDurationPlayCountsPerPlayerCountOtherCopy.get(playerCount).getValue();
      }
      int averageMinutes;
      if (ignoreOtherCopy) {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCountMyAndUnknownCopy(playerCount);
      } else {
        averageMinutes = totalGameStats.getAverageDurationMinForPlayerCount(playerCount);
      }
      if (averageMinutes == 0) {
        if (ignoreOtherCopy) {
          averageMinutes = totalGameStats.getAverageDurationMinMyAndUnknownCopy();
        } else {
          averageMinutes = totalGameStats.getAverageDurationMin();
        }
      }
      if (averageMinutes == 0) {
        averageMinutes = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDuration += noDurationPlays * averageMinutes;
    }

    // Temporary plays are playCount minus realPlaysCount and have no player count, so they get the
    // overall average. A zero or negative difference adds nothing. Unlike the as-base estimate,
    // this is not limited by base or expansion status.
    int temporaryPlays = playCount - realPlaysCount;
    if (temporaryPlays > 0) {
      int averageDuration;
      if (ignoreOtherCopy) {
        averageDuration = totalGameStats.getAverageDurationMinMyAndUnknownCopy();
      } else {
        averageDuration = totalGameStats.getAverageDurationMin();
      }
      if (averageDuration == 0) {
        averageDuration = totalGameStats.getDefaultAverageMinutes();
      }
      estimatedTotalDuration += temporaryPlays * averageDuration;
    }

    return estimatedTotalDuration;
  }

  public int getExpansionPlayCount() {
    return expansionPlayCount;
  }


  /**
   * Null means no player filter is active, which is distinct from an empty result.
   */
  public HashSet<Player> getFilteredPlayers(Context context) {
    if (this.playerIdsFilter == null) {
      return null;
    }
    HashSet<Player> players = new HashSet<>();
    players.addAll(getPlayersWithIds(context, this.playerIdsFilter));
    return players;
  }

  public Date getFirstPlayDate() {
    return firstPlayDate;
  }

  /**
   * Without a single game, the first game of the group stands in. Otherwise the result is null.
   */
  public Game getGame(Context context) {
    if (game != null) {
      return game;
    } else if (gameGroup != null && !gameGroup.getGames(context).isEmpty()) {
      return gameGroup.getGames(context).get(0);
    }
    return this.game;
  }

  public GameGroup getGameGroup() {
    return gameGroup;
  }

  public BGSScore getHighestLossMargin() {
    return highestLossMargin;
  }

  public BGSScore getHighestLossMarginForPlayer(Player player) {
    if (highestLossMarginPerPlayer == null) {
      return null;
    }
    return highestLossMarginPerPlayer.get(player.getId());
  }

  public BGSScore getHighestLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return highestLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

  public BGSScore getHighestLossMarginForPlayerCount(int playerCount) {
    // A player count of -1 means all player counts and returns the overall value.
    if (playerCount == -1) {
      return getHighestLossMargin();
    }
    return highestLossMarginPerPlayerCount.get(playerCount);
  }

  public BGSScore getHighestWinMargin() {
    return highestWinMargin;
  }

  public BGSScore getHighestWinMarginForPlayer(Player player) {
    if (highestWinMarginPerPlayer == null) {
      return null;
    }
    return highestWinMarginPerPlayer.get(player.getId());
  }

  public BGSScore getHighestWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return highestWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

  public BGSScore getHighestWinMarginForPlayerCount(int playerCount) {
    if (playerCount == -1) {
      return getHighestWinMargin();
    }
    return highestWinMarginPerPlayerCount.get(playerCount);
  }

  public boolean getHighestWins() {
    return highestWins;
  }

  public int getIgnoredCount() {
    return ignoredCount;
  }

  public int getIgnoredCountForPlayer(Player player) {
    if (ignoredCountPerPlayer == null) {
      return 0;
    }
    return ignoredCountPerPlayer.get(player.getId()).getValue();
  }

  public int getIgnoredCountForPlayerCount(int playerCount) {
    if (playerCount == -1) {
      return getIgnoredCount();
    }
    return ignoredCountPerPlayerCount.get(playerCount).getValue();
  }

  public int getIgnoredCountForRole(String role) {
    // Role keys are lowercased, so lookups here ignore the caller's casing.
    return ignoredCountPerRole.get(role.toLowerCase()).getValue();
  }

  public int getIgnoredCountForRoleWithPlayerName(String role, String player) {
    return ignoredCountPerRolePerPlayer.get(roleAndPlayerKey(role, player)).getValue();
  }

  public Date getLastPlayDate() {
    return lastPlayDate;
  }

  /**
   * Assumes locationIds was filled; a null set would throw here.
   */
  public int getLocationCount() {
    return locationIds.size();
  }

  public HashSet<Long> getLocationIds() {
    return locationIds;
  }

  public HashSet<Location> getLocations(Context context) {
    HashSet<Location> locations = new HashSet<>();
    // Each id is looked up separately. Equal locations collapse in the set.
    for (Long locationId : locationIds) {
      locations.add(Location.getInstance(context, locationId));
    }
    return locations;
  }

  public Streak getLongestLosingStreak(Context context) {
    return getLongestStreak(context, this.losingStreakSizePerPlayer);
  }

  public Streak getLongestWinningStreak(Context context) {
    return getLongestStreak(context, this.winningStreakSizePerPlayer);
  }

  public Date getLosingStreakDateForPlayer(Player player) {
    return losingStreakDatePerPlayer.get(player.getId());
  }

  public int getLosingStreakForPlayer(Player player) {
    return losingStreakSizePerPlayer.get(player.getId()).getValue();
  }

  public int getLossCountForPlayer(Player player) {
    return lossCountPerPlayer.get(player.getId()).getValue();
  }

  public int getLossCountForPlayerAndPlayerCount(Player player, int playerCount) {
    return lossCountPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount)).getValue();
  }

  public int getLossCountForRole(String role) {
    return lossCountPerRole.get(role.toLowerCase()).getValue();
  }

  public int getLossCountForRoleWithPlayerName(String role, String player) {
    return lossCountPerRolePerPlayer.get(roleAndPlayerKey(role, player)).getValue();
  }

  /**
   * Null means no loss percentage exists for this player, which keeps it apart from a real 0%.
   */
  public Integer getLossPercentageForPlayer(Player player) {
    if (lossPercentagePerPlayer != null && lossPercentagePerPlayer.hasKey(player.getId())) {
      return lossPercentagePerPlayer.get(player.getId()).getValue();
    } else {
      return null;
    }
  }

  /**
   * Player and count are folded into one Long key, which is shared by all per-player-per-count
   * maps.
   */
  public Integer getLossPercentageForPlayerAndPlayerCount(Player player, int playerCount) {
    if (playerCount == -1) {
      return getLossPercentageForPlayer(player);
    }
    Long key = playerAndCountKey(player.getId(), playerCount);
    if (lossPercentagePerPlayerPerPlayerCount != null && lossPercentagePerPlayerPerPlayerCount.hasKey(key)) {
      return lossPercentagePerPlayerPerPlayerCount.get(key).getValue();
    } else {
      return null;
    }
  }

  public Integer getLossPercentageForRole(String role) {
    if (!lossPercentagePerRole.hasKey(role.toLowerCase())) {
      return null;
    }
    return lossPercentagePerRole.get(role.toLowerCase()).getValue();
  }

  public Integer getLossPercentageForRoleWithPlayerName(String role, String player) {
    String key = roleAndPlayerKey(role, player);
    if (!lossPercentagePerRolePerPlayer.hasKey(key)) {
      return null;
    }
    return lossPercentagePerRolePerPlayer.get(key).getValue();
  }

  public BGSScore getLowestLossMargin() {
    return lowestLossMargin;
  }

  public BGSScore getLowestLossMarginForPlayer(Player player) {
    if (lowestLossMarginPerPlayer == null) {
      return null;
    }
    return lowestLossMarginPerPlayer.get(player.getId());
  }

  public BGSScore getLowestLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
    return lowestLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
  }

}
