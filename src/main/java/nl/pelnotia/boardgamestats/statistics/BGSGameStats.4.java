package nl.pelnotia.boardgamestats.statistics;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Location;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.statistics.playData.PlayDataBase;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

/**
 * Aggregated statistics for one game or one game group. The per-player-count getters take -1 to
 * mean all player counts.
 */
public class BGSGameStats implements Serializable {
	
	private Game game;
	private GameGroup gameGroup;
	private PlayDataBase playDataBase;
	
	private BGSScore averageScore;
	private BGSScore bestScore;
	private BGSScore bestLosingScore;
	private BGSScore averageWinMargin;
	private BGSScore averageLossMargin;
	private BGSScore averageWinningScore;
	private int averageDurationMins;
	private int averageDurationMinsMyAndUnknownCopy;
	private ScoreHashMap<Long, BGSScore> averageScorePerPlayer;
	private ScoreHashMap<String, BGSScore> averageScorePerRole;
	private ScoreHashMap<String, BGSScore> averageScorePerRolePerPlayer;
	private ScoreHashMap<String, BGSScore> bestScorePerRole;
	private ScoreHashMap<String, BGSScore> bestScorePerRolePerPlayer;
	private ScoreHashMap<Long, BGSScore> averageWinningScorePerPlayer;
	private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayer;
	private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayer;
	private ScoreHashMap<Long, BGSScore> bestScorePerPlayer;
	
	
	private HashMap<Long, Integer> winChancePerPlayer;
	private HashMap<Long, Integer> winChancePerPlayerPerPlayerCount;
	
	private HashSet<Integer> playerCounts;
	
	private ScoreHashMap<Integer, BGSScore> averageScorePerPlayerCount;
	private ScoreHashMap<Long, BGSScore> averageScorePerPlayerPerPlayerCount;
	private ScoreHashMap<Integer, BGSScore> averageWinningScorePerPlayerCount;
	private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayerPerPlayerCount;
	private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayerPerPlayerCount;
	private ScoreHashMap<Integer, BGSScore> bestScorePerPlayerCount;
	private ScoreHashMap<Integer, BGSScore> bestLosingScorePerPlayerCount;
	private ScoreHashMap<Integer, BGSScore> averageWinMarginPerPlayerCount;
	private ScoreHashMap<Integer, BGSScore> averageLossMarginPerPlayerCount;
	private CounterHashMap<Long, Counter> brokenTieCountPerPlayer;
	private CounterHashMap<Long, Counter> basePlayCountPerPlayer;
	private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayer;
	private CounterHashMap<Long, Counter> baseWinCountPerPlayer;
	private CounterHashMap<Integer, Counter> numberOfRoundsPerPlayerCount;
	private CounterHashMap<Integer, Counter> playCountForNumberOfRoundsPerPlayerCount;
	private CounterHashMap<Integer, Counter> averageDurationPerPlayerCount;
	private CounterHashMap<Integer, Counter> averageDurationPerPlayerCountMyAndUnknownCopy;
	private CounterHashMap<Integer, Counter> coopWinLosePlayCountPerPlayerCount;
	private HashMap<String, HashSet<String>> playerNamesPerRoleKey;
	private int numberOfRounds;
	private int playCountForNumberOfRounds;
	private int playCount;
	private int anonymousPlayerCount;
	private HashSet<Long> anonymousPlayerIds;
	private int playCountOtherCopy;
	private int coopPlayCount;
	private int coopWinLosePlayCount;
	
	// combines a player id and a player count into one map key
	private Long playerAndCountKey(Long playerId, int playerCount) {
		// Player 7 at 4 players gives key 704; the player count fills the last two decimal digits.
		return playerId * 100L + playerCount;
	}
	
	private String roleAndPlayerKey(String roleKey, String playerName) {
		// Only the role part is lowercased, so role "Spy" with player "Ann" gives "spy-Ann" and
		// player names stay case-sensitive.
		return roleKey.toLowerCase() + "-" + playerName;
	}
	
	private boolean highestWins;

	private HashMap<String, String> boardNamePerBoardKey;

	private HashMap<String, String> roleNamePerRoleKey;
	private CounterHashMap<String, Counter> playCountPerRole;
	private CounterHashMap<String, Counter> winCountPerRole;
	private CounterHashMap<String, Counter> lossCountPerRole;
	private CounterHashMap<String, Counter> ignoredCountPerRole;
	private CounterHashMap<String, Counter> winPercentagePerRole;
	private CounterHashMap<String, Counter> lossPercentagePerRole;
	
	private int basePlayCount;
	private BigDecimal purchaseCost;
	private String purchaseCostCurrency;
	private int purchaseCostCopyCount;

	private ArrayList<Player> playersFilter;

	private ArrayList<Long> playerIdsFilter;

	private ArrayList<Location> locationsFilter;
	private ArrayList<Long> locationIdsFilter;

	private void updateFilteredLocationIds() {
		// With no location filter the previous id list is kept unchanged.
		if(locationsFilter != null) {
			locationIdsFilter = new ArrayList<>(locationsFilter.size());
			for (Location location : locationsFilter) {
				locationIdsFilter.add(location.getId());
			}
		}
	}
	
	private void updateFilteredPlayerIds() {
		// With no player filter the previous id list is kept unchanged.
		if(playersFilter != null) {
			playerIdsFilter = new ArrayList<>(playersFilter.size());
			for (Player player : playersFilter) {
				playerIdsFilter.add(player.getId());
			}
		}
	}

	public void addAddedBoards(boolean getLatest) {
		if(game != null || gameGroup != null) {
			// A single game takes precedence; the group's games are used only when no game is set.
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				List<String> addedBoards = game.getAddedBoards();
				// getLatest reloads the game to read its current list, and falls back to the held
				// game's list when the reload returns null.
				if(getLatest && game.getContext() != null) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedBoards = gameFull.getAddedBoards();
					}
				}

				for(String boardName : addedBoards) {
					// Boards are keyed by lowercase name, so case variants collapse into one board
					// variable.
					String boardNameKey = boardName.toLowerCase();
					playDataBase.updateVariable(Variable.PlayVariableType.Board, boardNameKey, boardName, null, null, null, false, highestWins, false, null, null);
				}
			}
		}
	}

	public void addAddedExpansions(boolean getLatest) {
		if(game != null || gameGroup != null) {
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				Context context = game.getContext();
				// The expansion lookup needs a context, so a game without one adds no expansions
				// at all, even when getLatest is false.
				if(context == null) {
					continue;
				}

				List<String> addedExpansionIds = game.getAddedExpansions();
				if(getLatest) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedExpansionIds = gameFull.getAddedExpansions();
					}
				}

				for(String expansionId : addedExpansionIds) {
					// Empty ids and ids starting with '-' are skipped and never looked up.
					if(expansionId.length() == 0 || expansionId.charAt(0) == '-') {
						continue;
					}
					// Ids that no longer resolve to a game are skipped.
					Game expansion = Game.getInstance(context, expansionId);
					if(expansion == null) {
						continue;
					}
					playDataBase.updateVariable(Variable.PlayVariableType.Expansion, expansion.getId(), expansion.getName(), null, null, null, false, highestWins, false, null, expansion.getBggId());
				}
			}
		}
	}

	public void addAddedRoles(boolean getLatest) {
		if(game != null || gameGroup != null) {
			Collection<Game> games = game != null ? Collections.singletonList(game) : gameGroup.getGames(null);
			for(Game game : games) {
				List<String> addedRoles = game.getAddedRoles();
				if(getLatest && game.getContext() != null) {
					Game gameFull = Game.getInstance(game.getContext(), game.getId());
					if(gameFull != null) {
						addedRoles = gameFull.getAddedRoles();
					}
				}

				for(String roleName : addedRoles) {
					String roleNameKey = roleName.toLowerCase();
					// Keys are lowercase, so names differing only in case share one entry and the
					// last spelling seen becomes the display name.
					roleNamePerRoleKey.put(roleNameKey, roleName);
					// put replaces, so every counter and score for this role is reset to zero or a
					// fresh BGSScore, and the role shows up even with no plays.
					playerNamesPerRoleKey.put(roleNameKey, new HashSet<String>());
					lossPercentagePerRole.put(roleNameKey, 0);
					winPercentagePerRole.put(roleNameKey, 0);
					lossCountPerRole.put(roleNameKey, 0);
					winCountPerRole.put(roleNameKey, 0);
					ignoredCountPerRole.put(roleNameKey, 0);
					playCountPerRole.put(roleNameKey, 0);
					bestScorePerRole.put(roleNameKey, new BGSScore());
					averageScorePerRole.put(roleNameKey, new BGSScore());
					playDataBase.updateVariable(Variable.PlayVariableType.Role, roleNameKey, roleName, null, null, null, false, highestWins, false, null, null);
				}
			}
		}
	}
	
	
	public int getAnonymousPlayerCount() {
		return anonymousPlayerCount;
	}
	
	
	public HashSet<Player> getAnonymousPlayers(Context context) {
		HashSet<Player> anonymousPlayers = getPlayersWithIds(context, anonymousPlayerIds);
		return anonymousPlayers;
	}
	
	public int getAverageDurationMin() {
		return averageDurationMins;
	}
	
	public int getAverageDurationMinForPlayerCount(int playerCount) {
    	// Zero or negative counts, or no per-count data, fall back to the overall average.
    	if(playerCount <= 0 || averageDurationPerPlayerCount == null) {
    		return getAverageDurationMin();
    	}
    	return averageDurationPerPlayerCount.get(playerCount).getValue();
    }
    
    public int getAverageDurationMinForPlayerCountMyAndUnknownCopy(int playerCount) {
    	// Zero or negative counts fall back to the overall own-or-unknown-copy average.
    	if(playerCount <= 0) {
    		return getAverageDurationMinMyAndUnknownCopy();
    	}
    	return averageDurationPerPlayerCountMyAndUnknownCopy.get(playerCount).getValue();
    }
    

	public int getAverageDurationMinMyAndUnknownCopy() {
		return averageDurationMinsMyAndUnknownCopy;
	}
	
	public BGSScore getAverageLossMargin() {
		return averageLossMargin;
	}
	
	public BGSScore getAverageLossMarginForPlayer(Player player) {
		// Returns null when per-player margins were never built.
		if(averageLossMarginPerPlayer == null) {
			return null;
		}
		return averageLossMarginPerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageLossMarginForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageLossMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageLossMarginForPlayerCount(int playerCount) {
    	// -1 returns the margin over all player counts.
    	if(playerCount == -1) {
    		return getAverageLossMargin();
    	}
    	return averageLossMarginPerPlayerCount.get(playerCount);
    }
	
	public float getAverageNumberOfRoundsForPlayerCount(int playerCount) {
		// Returns 0 when no play recorded a number of rounds, so the overall division never
		// divides by zero.
		if(playCountForNumberOfRounds == 0) {
			return 0 ;
		}
		if(playerCount == -1) {
			// 45 rounds over 9 plays gives 5.0.
			return (float) numberOfRounds / playCountForNumberOfRounds;
		} else {
			return ((float) numberOfRoundsPerPlayerCount.get(playerCount).getValue()) / playCountForNumberOfRoundsPerPlayerCount.get(playerCount).getValue();
		}
	}
	
	public BGSScore getAverageScore() {
		return averageScore;
	}
	
	public BGSScore getAverageScoreForPlayer(Player player) {
		return averageScorePerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageScoreForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageScore();
    	}
    	return averageScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getAverageScoreForRole(String roleName) {
		// Role lookups lowercase the name to match the keys stored by addAddedRoles.
		return averageScorePerRole.get(roleName.toLowerCase());
	}
	
	public BGSScore getAverageScoreForRoleWithPlayerName(String roleName, String playerName) {
		return averageScorePerRolePerPlayer.get(roleAndPlayerKey(roleName, playerName));
	}
	
	public Integer getAverageWinChanceForPlayerAndPlayerCount(Player player, int playerCount, boolean modifyToHandleMissingDataPlayerCounts) {
		// -1 reads the win chance over all player counts.
		if(playerCount == -1) {
			return winChancePerPlayer.get(player.getId());
		}
		return winChancePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
	public BGSScore getAverageWinMargin() {
		return averageWinMargin;
	}
	
	public BGSScore getAverageWinMarginForPlayer(Player player) {
		// Returns null when per-player margins were never built.
		if(averageWinMarginPerPlayer == null) {
			return null;
		}
		return averageWinMarginPerPlayer.get(player.getId());
	}
	
	public BGSScore getAverageWinMarginForPlayerAndPlayerCount(Player player, int playerCount) {
		return averageWinMarginPerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getAverageWinMarginForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageWinMargin();
    	}
    	return averageWinMarginPerPlayerCount.get(playerCount);
    }
	
	
	public BGSScore getAverageWinningScore() {
		return averageWinningScore;
	}
	
	public BGSScore getAverageWinningScoreForPlayer(Player player) {
		return averageWinningScorePerPlayer.get(player.getId());
	}
    public BGSScore getAverageWinningScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getAverageWinningScore();
    	}
    	return averageWinningScorePerPlayerCount.get(playerCount);
    }
    

	public int getBasePlayCount() {
		return basePlayCount;
	}

	public int getBasePlayCountForPlayer(Player player) {
		// Without per-player data the count is 0 rather than a lookup.
		if(basePlayCountPerPlayer == null) {
			return 0;
		}
	    return basePlayCountPerPlayer.get(player.getId()).getValue();
    }

	public int getBasePlayMinusIgnoredAndNoWinLoseCountForPlayer(Player player) {
		// A missing map counts as zero ignored plays, so 12 base plays with none ignored gives 12,
		// and with 2 ignored gives 10.
		int ignoredAndNoWinLoseCount = baseIgnoredAndNoWinLoseCountPerPlayer == null ? 0 : baseIgnoredAndNoWinLoseCountPerPlayer.get(player.getId()).getValue();
		return getBasePlayCountForPlayer(player) - ignoredAndNoWinLoseCount;
	}

	public int getBaseWinCountForPlayer(Player player) {
	    return baseWinCountPerPlayer.get(player.getId()).getValue();
    }
    
	public BGSScore getBestLosingScore() {
		return bestLosingScore;
	}
	
	public BGSScore getBestLosingScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getBestLosingScore();
    	}
    	return bestLosingScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getBestScore() {
		return bestScore;
	}
	
	public BGSScore getBestScoreForPlayer(Player player) {
		// Returns null when per-player best scores were never built.
		if(bestScorePerPlayer == null) {
			return null;
		}
		return bestScorePerPlayer.get(player.getId());
	}
	
	public BGSScore getBestScoreForPlayerAndPlayerCount(Player player, int playerCount) {
		return bestScorePerPlayerPerPlayerCount.get(playerAndCountKey(player.getId(), playerCount));
	}
	
    public BGSScore getBestScoreForPlayerCount(int playerCount) {
    	if(playerCount == -1) {
    		return getBestScore();
    	}
    	return bestScorePerPlayerCount.get(playerCount);
    }
	
	public BGSScore getBestScoreForRole(String roleName) {
		// Role lookups lowercase the name to match the keys stored by addAddedRoles.
		return bestScorePerRole.get(roleName.toLowerCase());
	}
	
	public BGSScore getBestScoreForRoleWithPlayerName(String roleName, String playerName) {
		return bestScorePerRolePerPlayer.get(roleAndPlayerKey(roleName, playerName));
	}

	public ArrayList<String> getBoards() {
		Collection<String> boardNames = boardNamePerBoardKey.values();
		final Collator collator = Collator.getInstance();
		// Sorts a new list of display names, so callers can change the result without touching the
		// map.
		ArrayList<String> sortedBoardNames = new ArrayList<>(boardNames);
		// Collator orders names by the default locale's rules instead of raw character codes.
		Collections.sort(sortedBoardNames, new Comparator<String>() {
			public int compare(String boardName1, String boardName2) {
				return collator.compare(boardName1, boardName2);
			}
		});
		return sortedBoardNames;
	}
	
	public int getBrokenTieCountForPlayer(Player player) {
		return brokenTieCountPerPlayer.get(player.getId()).getValue();
	}

	public int getCoopPlayCount() {
		return coopPlayCount;
	}

	public int getCoopWinLoseCountForPlayerCount(int playerCount) {

		// -1 returns the count over all player counts.
		if(playerCount == -1) {
			return getCoopWinLosePlayCount();
		}
		return coopWinLosePlayCountPerPlayerCount.get(playerCount).getValue();
	}

	public int getCoopWinLosePlayCount() {
		return coopWinLosePlayCount;
	}

	public int getCostCopyCount() {
		return purchaseCostCopyCount;
	}
	
	public String getCostCurrency() {
		// "MIX" is treated like an empty currency, so both give null.
		if(AppUtils.isEmpty(purchaseCostCurrency) || purchaseCostCurrency.equals("MIX")) {
			return null;
		}
		return purchaseCostCurrency;
	}
	
	public BigDecimal getCostPerHour() {
		if(purchaseCost == null) {
			return null;
		}
		int durationMin = getEstimatedTotalDurationMinWithTotalGameStats(this, true);
		// A total under one hour gives null rather than a per-hour figure.
		if(durationMin < 60) {
			return null;
		}
		BigDecimal durationBD = new BigDecimal(durationMin);
		// Dividing to 5 decimals before scaling to an hour means 30.00 over 90 minutes gives
		// 0.33333 * 60 = 19.99980.
		return purchaseCost.divide(durationBD, 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(60));
	}
	
	public BigDecimal getCostPerPlay() {
    	if(purchaseCost != null && playCount != 0) {
    		// Plays on another copy are left out, so only own-copy plays share the purchase cost.
    		int playCountOwnCopy = playCount - playCountOtherCopy;
    		if(playCountOwnCopy <= 0) {
    			return null;
    		}
    		// 40.00 over 8 own-copy plays gives 5.00000.
    		BigDecimal resultBest = purchaseCost.divide(new BigDecimal(playCountOwnCopy), 5, BigDecimal.ROUND_HALF_UP);
    		return resultBest;
    	}
    	return null;
	}
	
	public int getCostPerPlayPlayCount() {
		return playCount - playCountOtherCopy;
	}
	
	public BigDecimal getCostPerPlayer() {
    	if(purchaseCost != null && playerCounts != null) {
    		int costPerPlayerMinuteBase = getCostPerPlayerBase();
    		// Zero player-plays would divide by zero, so null is returned instead.
    		if(costPerPlayerMinuteBase == 0) {
    			return null;
    		}
    		BigDecimal result = purchaseCost.divide(new BigDecimal(costPerPlayerMinuteBase), 5, BigDecimal.ROUND_HALF_UP);
    		return result;
    	}
    	return null;
	}
	
	public int getCostPerPlayerBase() {
		// This is a player-play count: 3 plays at 2 players plus 1 play at 4 players gives 10.
		int costPerPlayerMinuteBase = 0;
		// Requires playerCounts to be non-null; getCostPerPlayer checks it before calling.
		for(Integer playerCount : playerCounts) {
			int countForPlayerCount = getPlayCountForPlayerCountMyAndUnknownCopy(playerCount);
			costPerPlayerMinuteBase += countForPlayerCount * playerCount;
		}
		return costPerPlayerMinuteBase;
	}
	
	public BigDecimal getCostPerPlayerHour() {
    	if(purchaseCost != null && playerCounts != null) {
    		int costPerPlayerMinuteBase = getCostPerPlayerMinuteBase();
    		// Under 60 the per-hour figure is not given and null is returned.
    		if(costPerPlayerMinuteBase < 60) {
    			return null;
    		}
    		BigDecimal result = purchaseCost.divide(new BigDecimal(costPerPlayerMinuteBase), 5, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(60));
    		return result;
    	}
    	return null;
	}

}
