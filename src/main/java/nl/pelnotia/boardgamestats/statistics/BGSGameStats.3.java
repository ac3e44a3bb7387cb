package nl.pelnotia.boardgamestats.statistics;

import android.util.Pair;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.Set;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.GameCopy;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;

/**
 * Statistics over the plays of either one Game or a GameGroup. Game takes precedence when both are
 * set.
 */
public class BGSGameStats implements Serializable {
    private int anonymousPlayerCount;
    private HashSet<Long> anonymousPlayerIds;
    private int averageDurationMins;
    private int averageDurationMinsMyAndUnknownCopy;
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCount;
    private CounterHashMap<Integer, Counter> averageDurationPerPlayerCountMyAndUnknownCopy;
    private BGSScore averageLossMargin;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageLossMarginPerPlayerPerPlayerCount;
    private BGSScore averageScore;
    private ScoreHashMap<Long, BGSScore> averageScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageScorePerPlayerPerPlayerCount;
    private ScoreHashMap<String, BGSScore> averageScorePerRole;
    private ScoreHashMap<String, BGSScore> averageScorePerRolePerPlayer;
    private BGSScore averageWinMargin;
    private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> averageWinMarginPerPlayerPerPlayerCount;
    private BGSScore averageWinningScore;
    private ScoreHashMap<Long, BGSScore> averageWinningScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> averageWinningScorePerPlayerCount;
    private int baseCoopPlayCount;
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayer;
    private CounterHashMap<Long, Counter> baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount;
    private int basePlayCount;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayer;
    private CounterHashMap<Long, Counter> basePlayCountPerPlayerPerTeamCount;
    private CounterHashMap<Long, Counter> baseWinCountPerPlayer;
    private BGSScore bestLosingScore;
    private ScoreHashMap<Integer, BGSScore> bestLosingScorePerPlayerCount;
    private BGSScore bestScore;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayer;
    private ScoreHashMap<Integer, BGSScore> bestScorePerPlayerCount;
    private ScoreHashMap<Long, BGSScore> bestScorePerPlayerPerPlayerCount;
    private ScoreHashMap<String, BGSScore> bestScorePerRole;
    private ScoreHashMap<String, BGSScore> bestScorePerRolePerPlayer;
    private HashMap<String, String> boardNamePerBoardKey;
    private CounterHashMap<Long, Counter> brokenTieCountPerPlayer;
    private int coopIgnoredCount;
    private int coopPlayCount;
    private int coopWinLosePlayCount;
    private CounterHashMap<Integer, Counter> coopWinLosePlayCountPerPlayerCount;
    private StatsHashMap<Long, Date> currentWinStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> currentWinStreakSizePerPlayer;
    private int expansionPlayCount;
    private Date firstPlayDate;
    private Game game;
    private GameGroup gameGroup;
    private BGSScore highestLossMargin;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestLossMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestLossMarginPerPlayerPerPlayerCount;
    private BGSScore highestWinMargin;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayer;
    private ScoreHashMap<Integer, BGSScore> highestWinMarginPerPlayerCount;
    private ScoreHashMap<Long, BGSScore> highestWinMarginPerPlayerPerPlayerCount;
    private boolean highestWins;
    private int ignoredCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayer;
    private CounterHashMap<Integer, Counter> ignoredCountPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerPlayerCount;
    private CounterHashMap<Long, Counter> ignoredCountPerPlayerPerTeamCount;
    private CounterHashMap<String, Counter> ignoredCountPerRole;
    private CounterHashMap<String, Counter> ignoredCountPerRolePerPlayer;
    private Date lastPlayDate;
    private HashSet<Long> locationIds;
    private StatsHashMap<Long, Date> losingStreakDatePerPlayer;
    private CounterHashMap<Long, Counter> losingStreakSizePerPlayer;
    private Long meId;

    /**
     * Recomputes all statistics for the game or group from its plays, applying the current
     * filters. The steps run in order, because the filter fields are rewritten before the plays
     * are read.
     */
    private void loadStats() {
        if (game != null) {
            highestWins = game.getHighestScoreWins();
        } else if (this.gameGroup != null) {
            highestWins = gameGroup.isHighestWins(null);
        } else {
            highestWins = true;
        }

        // Without a game or group, only highestWins is set. Every other field keeps its previous
        // value.
        if (this.game == null && this.gameGroup == null) {
            return;
        }

        List<Game> games;
        if (this.game != null) {
            games = Collections.singletonList(this.game);
        } else {
            games = this.gameGroup.getGames(null);
        }

        // Prices that do not parse are skipped and are not counted as copies with a price.
        purchaseCostCopyCount = 0;
        for (Game aGame : games) {
            for (GameCopy copy : aGame.gameForCopies().getCopies()) {
                String priceString = (String) copy.getMeta("PricePaid");
                String priceCurrCode = (String) copy.getMeta("PricePaidCurrency");
                if (priceString != null && priceString.length() > 0) {
                    try {
                        BigDecimal price = new BigDecimal(priceString);
                        if (purchaseCost == null) {
                            purchaseCost = price;
                        } else {
                            purchaseCost = purchaseCost.add(price);
                        }
                        purchaseCostCopyCount++;
                    } catch (Exception e) {
                        // Parse error, ignore
                    }
                }

                // The currency is checked even when the price failed to parse. Any second,
                // different code turns it into "MIX" for good.
                if (!AppUtils.isEmpty(priceCurrCode)) {
                    if (purchaseCostCurrency == null) {
                        purchaseCostCurrency = priceCurrCode;
                    } else if (!purchaseCostCurrency.equals(priceCurrCode)) {
                        purchaseCostCurrency = "MIX";
                    }
                }
            }
        }

        // Maps with the same kind of key are built on the same list. A new map of that kind should
        // use the matching list.
        SharedKeyList<Long> sharedList = new SharedKeyList<>();
        SharedKeyList<String> roleSharedList = new SharedKeyList<>();
        SharedKeyList<String> sharedListPlayerRole = new SharedKeyList<>();

        SharedKeyList<Integer> sharedListPlayerCount = new SharedKeyList<>();
        SharedKeyList<Long> sharedListPlayerCountPlayer = new SharedKeyList<>();
        SharedKeyList<String> dateSharedList = new SharedKeyList<>();

        // The digit-only date key sorts in date order. Locale.US keeps the digits ASCII.
        SimpleDateFormat playDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        bestScore = new BGSScore();
        worstScore = new BGSScore();
        worstWinningScore = new BGSScore();
        bestLosingScore = new BGSScore();

        averageScore = new BGSScore();
        averageWinningScore = new BGSScore();

        highestWinMargin = new BGSScore();
        lowestWinMargin = new BGSScore();
        averageWinMargin = new BGSScore();

        highestLossMargin = new BGSScore();
        lowestLossMargin = new BGSScore();
        averageLossMargin = new BGSScore();

        highestWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        lowestWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageWinMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        highestLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        lowestLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageLossMarginPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        highestWinMarginPerPlayer = new ScoreHashMap<>(sharedList);
        lowestWinMarginPerPlayer = new ScoreHashMap<>(sharedList);
        averageWinMarginPerPlayer = new ScoreHashMap<>(sharedList);

        highestLossMarginPerPlayer = new ScoreHashMap<>(sharedList);
        lowestLossMarginPerPlayer = new ScoreHashMap<>(sharedList);
        averageLossMarginPerPlayer = new ScoreHashMap<>(sharedList);

        highestWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        lowestWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageWinMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        highestLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        lowestLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageLossMarginPerPlayerPerPlayerCount = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        bestScorePerPlayer = new ScoreHashMap<>(sharedList);
        bestScorePerRole = new ScoreHashMap<>(roleSharedList);
        bestScorePerRolePerPlayer = new ScoreHashMap<>(sharedListPlayerRole);
        bestScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        bestScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        worstScorePerPlayer = new ScoreHashMap<>(sharedList);
        worstScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        worstScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);

        averageScorePerPlayer = new ScoreHashMap<>(sharedList);
        totalScorePerPlayer = new ScoreHashMap<>(sharedList);
        averageScorePerRole = new ScoreHashMap<>(roleSharedList);
        averageScorePerRolePerPlayer = new ScoreHashMap<>(sharedListPlayerRole);
        averageScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        averageScorePerPlayerPerPlayerCount
                = new ScoreHashMap<>(sharedListPlayerCountPlayer);
        averageWinningScorePerPlayer = new ScoreHashMap<>(sharedList);
        averageWinningScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        playCountPerPlayer = new CounterHashMap<>(sharedList);
        basePlayCountPerPlayer = new CounterHashMap<>(sharedList);
        playCountPerRole = new CounterHashMap<>(roleSharedList);
        playCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);

        ignoredCountPerPlayer = new CounterHashMap<>(sharedList);
        baseIgnoredAndNoWinLoseCountPerPlayer = new CounterHashMap<>(sharedList);
        ignoredCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        ignoredCountPerRole = new CounterHashMap<>(roleSharedList);
        ignoredCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        winCountPerPlayer = new CounterHashMap<>(sharedList);
        baseWinCountPerPlayer = new CounterHashMap<>(sharedList);
        winCountPerRole = new CounterHashMap<>(roleSharedList);
        winCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        lossCountPerPlayer = new CounterHashMap<>(sharedList);
        lossCountPerRole = new CounterHashMap<>(roleSharedList);
        lossCountPerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);

        tieCountPerPlayer = new CounterHashMap<>(sharedList);
        brokenTieCountPerPlayer = new CounterHashMap<>(sharedList);
        sameScoreCountPerPlayer = new CounterHashMap<>(sharedList);

        playCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        playCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        basePlayCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        ignoredCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        winCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        lossCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        tieCountPerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        winPercentagePerPlayer = new CounterHashMap<>(sharedList);
        winPercentagePerRole = new CounterHashMap<>(roleSharedList);
        winPercentagePerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        lossPercentagePerPlayer = new CounterHashMap<>(sharedList);
        lossPercentagePerRole = new CounterHashMap<>(roleSharedList);
        lossPercentagePerRolePerPlayer = new CounterHashMap<>(sharedListPlayerRole);
        winPercentagePerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);
        lossPercentagePerPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        winChancePerPlayer = new HashMap<>();
        winChancePerPlayerPerPlayerCount = new HashMap<>();

        worstWinningScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);
        bestLosingScorePerPlayerCount = new ScoreHashMap<>(sharedListPlayerCount);

        winningStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        winningStreakDatePerPlayer = new StatsHashMap<>(sharedList);
        losingStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        losingStreakDatePerPlayer = new StatsHashMap<>(sharedList);
        currentWinStreakSizePerPlayer = new CounterHashMap<>(sharedList);
        currentWinStreakDatePerPlayer = new StatsHashMap<>(sharedList);

        // A player without an entry is treated as having lost the last play.
        HashMap<Long, Boolean> playerWonLastGamePerPlayer = new HashMap<>(20);
        // Length of the running win or losing streak per player
        CounterHashMap<Long, Counter> streakPerPlayer
                = new CounterHashMap<>(sharedList);

        playCountPerLocation = new HashMap<>(5);

        playerPerId = new HashMap<>();
        playerIds = new HashSet<>();
        namedPlayerIds = new HashSet<>();
        npcPlayerIds = new HashSet<>();
        anonymousPlayerIds = new HashSet<>();
        anonymousPlayerCount = 0;
        newPlayerIds = new HashSet<>();
        newPlayerIdsPerPlayerCount = new HashMap<>();

        roleNamePerRoleKey = new HashMap<>();
        roleKeysPerPlayerName = new HashMap<>();
        playerNamesPerRoleKey = new HashMap<>();

        boardNamePerBoardKey = new HashMap<>();

        playUuidsWithScoresSheets = new ArrayList<>();
        playIdsUpToPlayCount = new ArrayList<>();

        addAddedRoles(false);
        addAddedBoards(false);
        addAddedExpansions(false);

        locationIds = new HashSet<>();
        playerCounts = new HashSet<>();
        teamCounts = new HashSet<>();
        noWinsCount = 0;

        coopWinLosePlayCount = 0;
        ignoredCount = 0;
        coopIgnoredCount = 0;
        newPlayerWins = 0;

        newPlayerWinsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        numberOfRounds = 0;
        numberOfRoundsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountForNumberOfRounds = 0;
        playCountForNumberOfRoundsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        startPlayerWins = 0;

        startPlayerWinsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountWithStartPlayer = 0;
        playCountWithStartPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountWithNewPlayer = 0;
        playCountWithNewPlayerPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        playCountUnknownCopy = 0;
        playCountMyCopy = 0;
        playCountOtherCopy = 0;
        playCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        ignoredCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        playCountPerPlayerCountOtherCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        totalRecordedMinsPerPlayer
                = new CounterHashMap<>(sharedList);
        noDurationPlayCountPerPlayerCountPerPlayer = new HashMap<>();

        noWinsCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        coopWinLosePlayCountPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        playCountPerDayOfWeek = new HashMap<>(7);
        playCountPerDate
                = new CounterHashMap<>(dateSharedList);
        playBaseCountPerDate
                = new CounterHashMap<>(dateSharedList);
        playDatesPerPlayer = new HashMap<>();

        totalDurationMins = 0;
        totalDurationMinsAsBase = 0;
        totalDurationMinsOtherCopy = 0;
        totalPlayerDurationMins = 0;
        totalPlayerDurationMinsOtherCopy = 0;

        averageDurationPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);
        averageDurationPerPlayerCountMyAndUnknownCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        noDurationPlayCountsPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCount);

        noDurationPlayCountsPerPlayerCountAsBase
                = new CounterHashMap<>(sharedListPlayerCount);
        noDurationPlayCountsPerPlayerCountOtherCopy
                = new CounterHashMap<>(sharedListPlayerCount);

        // Summed durations and counts of the plays that have a duration
        CounterHashMap<Integer, Counter> sumDurationPlaysPerPlayerCount =
                new CounterHashMap<>(sharedListPlayerCount);
        CounterHashMap<Integer, Counter> countDurationPlaysPerPlayerCount =
                new CounterHashMap<>(sharedListPlayerCount);

        CounterHashMap<Integer, Counter> sumDurationPlaysPerPlayerCountOtherCopy =
                new CounterHashMap<>(sharedListPlayerCount);
        CounterHashMap<Integer, Counter> countDurationPlaysPerPlayerCountOtherCopy =
                new CounterHashMap<>(sharedListPlayerCount);

        HashMap<Long, BigDecimal> playerWinChancePerPlayer = new HashMap<>();
        HashMap<Long, BigDecimal> playerWinChancePerPlayerCount = new HashMap<>();

        CounterHashMap<Long, Counter> chancePlaysPerPlayer
                = new CounterHashMap<>(sharedList);
        CounterHashMap<Long, Counter> chancePlaysPerPlayerCount
                = new CounterHashMap<>(sharedListPlayerCountPlayer);

        HashMap<Long, Player> filterIdToPlayerHashMap = new HashMap<>();
        // The number of anonymous players in the filter is the minimum (or, for an exact filter,
        // the precise) number of anonymous scores a play needs.
        int playersFilterAnonymousCount = 0;
        if (playersFilter != null) {
            for (Player player : playersFilter) {
                filterIdToPlayerHashMap.put(player.getId(), player);
                if (player.getAnonymous()) {
                    playersFilterAnonymousCount++;
                }
            }
        }

        // The scoring direction is taken before any play is read. Plays whose own setting differs
        // are left out of playsWithSameScoreSettingCount.
        boolean scoreHighestWins = highestWins;
        // Active filter settings replace the filter fields. playersFilter is set to null so the
        // player check below uses the id list. playersFilterAnonymousCount was already taken from
        // the earlier playersFilter, so it keeps that value.
        if (filterSettings != null && filterSettings.isFilterActive()) {
            playerIdsFilter = filterSettings.getFilteredPlayerIds();
            playersFilter = null;
            locationIdsFilter = filterSettings.getFilteredLocationIds();
            locationsFilter = null;
            playerCountsFilter = filterSettings.getFilteredPlayerCounts();
            needAllPlayers = filterSettings.isAndPlayerFilter();
            exactPlayers = filterSettings.isExactPlayerFilter();
            Pair positiveNegativeTagIdsList = filterSettings.getPositiveNegativeTagIdsList();
            this.positiveTagIdsList = positiveNegativeTagIdsList == null ? null
                    : (List<List<Long>>) positiveNegativeTagIdsList.first;
            this.negativeTagIdsList = positiveNegativeTagIdsList == null ? null
                    : (List<List<Long>>) positiveNegativeTagIdsList.second;
        }
        // A tag filter counts as set only when its first group is non-empty. Later empty groups
        // are skipped one by one in the loops.
        boolean usePositiveTagFilters = positiveTagIdsList != null && !positiveTagIdsList.isEmpty() && !positiveTagIdsList.get(0).isEmpty();
        boolean useNegativeTagFilters = negativeTagIdsList != null && !negativeTagIdsList.isEmpty() && !negativeTagIdsList.get(0).isEmpty();

        // Dates are only used as a pair. If either one is missing, both are dropped before the
        // filter dates are considered.
        if (startDate == null) {
            // If only endDate is set, set endDate to null
            endDate = null;
        }
        if (endDate == null) {
            // If only startDate is set, set startDate to null
            startDate = null;
        }
        // Filter dates are used only when both are set. The end moves to the start of the
        // following day so plays on the last chosen day are included. The Calendar uses the
        // default time zone.
        if (startDate == null && endDate == null
                && filterSettings != null
                && filterSettings.isFilterActive()
                && filterSettings.getFilterFromDate() != null
                && filterSettings.getFilterToDate() != null) {
            startDate = filterSettings.getFilterFromDate();
            // Use until the start of the next day
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(filterSettings.getFilterToDate());
            calendar.add(Calendar.DATE, 1);
            endDate = calendar.getTime();
        }

        boolean isPlayStatsPeriod = countPreviousPlays();

        // Use HashSet to prevent duplicates if called for expansion stats as well
        HashSet<Play> gamePlayHashSet = new HashSet<>();
        final HashSet<Play> expansionPlayHashSet = new HashSet<>();
        // Expansion plays that aren't also a play of one of the games
        final HashSet<Play> filteredExpansionPlayHashSet = new HashSet<>();

        for (Game aGame : games) {
            gamePlayHashSet.addAll(aGame.getPlaysIncludingScores(
                    startDate, endDate, false));
            List<Play> expPlays = aGame.getExpansionPlaysIncludingScores(
                    startDate, endDate, false);

            // Whether a play is expansion-only is decided against the plays collected so far,
            // including expansion plays of games handled earlier in this loop.
            for (Play play : expPlays) {
                if (!gamePlayHashSet.contains(play)) {
                    filteredExpansionPlayHashSet.add(play);
                }
            }
            expansionPlayHashSet.addAll(expPlays);
            gamePlayHashSet.addAll(expPlays);

            // A non-zero previously played amount marks the game as played. Only a positive amount
            // is added to the counts.
            if (isPlayStatsPeriod) {
                Integer previouslyPlayedAmount = aGame.getPreviouslyPlayedAmount();
                if (previouslyPlayedAmount != null && previouslyPlayedAmount != 0) {
                    played = true;
                    if (previouslyPlayedAmount > 0) {
                        playCount += previouslyPlayedAmount;
                        if (aGame.getBaseGame() != null && aGame.getBaseGame()) {
                            basePlayCount += previouslyPlayedAmount;
                        } else if (aGame.getExpansion() != null && aGame.getExpansion()) {
                            expansionPlayCount += previouslyPlayedAmount;
                        }
                    }
                }
            }
        }

        realPlaysCount = 0;
        coopPlayCount = 0;
        baseCoopPlayCount = 0;
        playsWithScoresCount = 0;
        playsWithSameScoreSettingCount = 0;
        HashMap<Long, Player> scorePlayerHashMap = new HashMap<>();
        List<Play> gamePlays = new ArrayList<>(gamePlayHashSet);
        // Sorting by play time, then entry time, sets the order used for streaks,
        // playIdsUpToPlayCount and the lastPlayFromCount cut-off.
        Collections.sort(gamePlays, new Comparator<Play>() {
            @Override
            public int compare(Play play1, Play play2) {
                int dateTimeCompare = play1.getPlayDateTime().compareTo(play2.getPlayDateTime());
                if (dateTimeCompare == 0) {
                    return play1.getEntryDateTime().compareTo(play2.getEntryDateTime());
                }
                return dateTimeCompare;
            }
        });

        int durationPlayCount = 0;
        int durationTotal = 0;
        int durationPlayCountOtherCopy = 0;
        int durationTotalOtherCopy = 0;
        for (Play play : gamePlays) {
            // Plays without an id are passed over completely, as are plays whose UUID is excluded.
            if (play.getId() != null) {
                if (excludedPlayUuids != null &&
                        excludedPlayUuids.contains(play.getUuid())) {
                    continue;
                }

                // Share the loaded players between the scores
                for (Play.PlayerScore playerScore : play.getScores()) {
                    // Each player is loaded once per call and then set on later scores with the
                    // same id, so those scores use the same Player object.
                    if (playerScore.getPlayerId() == null) {
                        continue;
                    }
                    Player scorePlayer = scorePlayerHashMap.get(playerScore.
                            getPlayerId());
                    if (scorePlayer != null) {
                        playerScore.setLazyPlayer(scorePlayer);
                    } else {
                        scorePlayer = playerScore.getPlayer();
                        if (scorePlayer != null) {
                            scorePlayerHashMap.put(scorePlayer.getId(), scorePlayer);
                        }
                    }
                }

                // playCountSum is the player count of the play. teamCountSum is the number of
                // distinct team names among non-NPC scores, and falls back to the player count
                // when no names are set.
                Integer playCountSum = play.getPlayerCount();
                Integer chancePlayCountSum;
                Integer teamCountSum;
                if (play.getUsesTeams()) {
                    HashSet<String> teams = new HashSet<>();

                    for (Play.PlayerScore playerScore : play.getScores()) {
                        Object npcValueObject = playerScore.getMeta("isNpc");
                        boolean isNpc = npcValueObject instanceof Integer &&
                                ((Integer) npcValueObject) == 1;
                        if (!isNpc && playerScore.getTeam() != null) {
                            teams.add(playerScore.getTeam());
                        }
                    }
                    if (teams.size() != 0) {
                        teamCountSum = teams.size();
                    } else {
                        // No team names are set
                        teamCountSum = playCountSum;
                    }
                    // On team plays the win chance is based on the number of teams. Example: 4
                    // players in 2 teams give 2 sides.
                    chancePlayCountSum = teamCountSum;
                } else {
                    teamCountSum = playCountSum;
                    chancePlayCountSum = Play.winChancePlayerCountFor(play);
                }

                if (playerIdsFilter != null &&
                        playerIdsFilter.size() > 0) {
                    List<Long> playListPlayerIds = new ArrayList<>();
                    int anonymousPlayersFound = 0;
                    boolean playerFound = false;
                    // playerFound means some named player outside the filter took part, not that a
                    // filtered player was found.
                    for (Play.PlayerScore score : play.getScores()) {
                        if (score.getPlayerIsAnonymous()) {
                            anonymousPlayersFound++;
                        } else if (!playerIdsFilter.contains(score.getPlayerId())) {
                            playerFound = true;
                        }
                        playListPlayerIds.add(score.getPlayerId());
                    }

                    // An exact filter skips plays that have outsiders or a different number of
                    // anonymous players. Every other filter still needs at least as many anonymous
                    // players as the filter holds.
                    if (exactPlayers && (playerFound ||
                            anonymousPlayersFound != playersFilterAnonymousCount)) {
                        continue;
                    } else if (anonymousPlayersFound < playersFilterAnonymousCount) {
                        continue;
                    }

                    // Counts the filter players missing from this play. Anonymous filter players
                    // are left out when playersFilter is set.
                    int notFoundCount = 0;
                    if (playersFilter != null) {
                        for (Player filterPlayer : playersFilter) {
                            if (!filterPlayer.getAnonymous()
                                    && !playListPlayerIds.contains(filterPlayer.getId())) {
                                notFoundCount++;
                            }
                        }
                    } else {
                        for (Long filterId : playerIdsFilter) {
                            if (!playListPlayerIds.contains(filterId)) {
                                notFoundCount++;
                            }
                        }
                    }

                    // Example with filter {A, B} and a play by A and C: an exact filter skips it
                    // because of C, an AND filter skips it because B is missing, and an OR filter
                    // keeps it because only 1 of 2 is missing.
                    if (needAllPlayers && notFoundCount > 0) {
                        continue;
                    } else if (notFoundCount == playerIdsFilter.size()) {
                        continue;
                    }
                }

                // While a location filter is active, plays without a location are left out.
                if (locationIdsFilter != null &&
                        locationIdsFilter.size() > 0) {
                    if (play.getPlayLocationId() == null
                            || !locationIdsFilter.contains(
                            play.getPlayLocationId())) {
                        continue;
                    }
                }

                // This filter checks the player count, not the team count.
                if (playerCountsFilter != null &&
                        playerCountsFilter.size() > 0
                        && !playerCountsFilter.contains(playCountSum)) {
                    continue;
                }

                // Used for both the board filter and the board names
                List<String> playBoards = Play.listFromOptionsString(
                        play.getBoard());
                if (selectedBoards != null && !selectedBoards.isVisibleForSelection(
                        playBoards)) {
                    continue;
                }

                if (selectedBaseGames != null && selectedBaseGames.isFilterActive() &&
                        !selectedBaseGames.isVisibleForSelectionLong(Collections.<Long>singletonList(
                                play.getPlayedGameId()))) {
                    continue;
                }

                if (selectedExpansions != null) {
                    List<Long> expIds = new ArrayList<>();
                    for (Play.ExpansionPlay expansionPlay : play.getExpansionPlays()) {
                        Long expansionId = expansionPlay.getExpansionGameId();
                        if (expansionId != null) {
                            expIds.add(expansionId);
                        }
                    }
                    if (!selectedExpansions.isVisibleForSelectionLong(expIds)) {
                        continue;
                    }
                }

                // Roles match case-insensitively. Team plays use the team role instead of the
                // player role.
                if (selectedRole != null) {
                    boolean hasRole = false;
                    for (Play.PlayerScore score : play.getScores()) {
                        List<String> roleList = Play.listFromOptionsString(
                                play.getUsesTeams() != null && play.getUsesTeams() ?
                                        score.getTeamRole() : score.getRole());
                        for (String role : roleList) {
                            if (role.equalsIgnoreCase(selectedRole)) {
                                hasRole = true;
                                break;
                            }
                        }
                        if (hasRole) {
                            break;
                        }
                    }
                    if (!hasRole) {
                        continue;
                    }
                }

                // 0 = unknown, 1 = my, 2 = other
                Integer playUsedGameCopy = (Integer) play.getMeta("playUsedGameCopy");
                // Only code 2 is dropped. Unknown (null or 0) and own copies stay in.
                if (ignoreOtherCopies && playUsedGameCopy != null && playUsedGameCopy == 2) {
                    continue;
                }

                if (usePositiveTagFilters || useNegativeTagFilters) {
                    List<Long> playTagIdList = new ArrayList<>();
                    for (Tag tag : play.getTags()) {
                        playTagIdList.add(tag.getId());
                    }
                    // A play without tags cannot pass a positive filter. With only negative
                    // filters it is kept, since no tag can match.
                    if (playTagIdList.isEmpty() && usePositiveTagFilters) {
                        continue;
                    } else if (!playTagIdList.isEmpty() || usePositiveTagFilters) {
                        boolean skipPlay = false;
                        // Positive groups are combined with AND, and the tags inside a group with
                        // OR. Negative groups are consulted only when no positive filter is in
                        // use.
                        if (usePositiveTagFilters) {
                            // Each non-empty filter needs at least one of its tags on the play
                            for (List<Long> positiveTagIds : positiveTagIdsList) {
                                if (positiveTagIds.isEmpty()) {
                                    continue;
                                }

                                boolean tagFound = false;
                                for (Long tagId : positiveTagIds) {
                                    if (playTagIdList.contains(tagId)) {
                                        tagFound = true;
                                        break;
                                    }
                                }
                                if (!tagFound) {
                                    skipPlay = true;
                                    break;
                                }
                            }
                        } else if (useNegativeTagFilters) {
                            // If any of the filters matches, exclude the play
                            skipPlay = false;
                            outer:
                            for (List<Long> negativeTagIds : negativeTagIdsList) {
                                if (negativeTagIds.isEmpty()) {
                                    continue;
                                }

                                for (Long tagId : negativeTagIds) {
                                    if (playTagIdList.contains(tagId)) {
                                        skipPlay = true;
                                        break outer;
                                    }
                                }
                            }
                        }
                        if (skipPlay) {
                            continue;
                        }
                    }
                }

                // playCount also includes previously played amounts added earlier. realPlaysCount
                // counts only the plays that pass the filters here.
                playCount++;
                realPlaysCount++;

                // Keeps the ids of the first lastPlayFromCount plays in sorted order. A null limit
                // keeps them all.
                if (lastPlayFromCount == null || lastPlayFromCount >= realPlaysCount) {
                    playIdsUpToPlayCount.add(play.getId());
                }

                // The literal text "null" counts as no score sheet.
                if (play.getScoresheet() != null
                        && play.getScoresheet().length() > 0
                        && !play.getScoresheet().equals("null")) {
                    playUuidsWithScoresSheets.add(play.getUuid());
                }

                // isExpansionPlay is any play found through an expansion. expansionOnlyPlay
                // excludes plays that were already found as plays of a game, so only plays that
                // are not expansion-only count as base plays.
                boolean isExpansionPlay = expansionPlayHashSet.contains(play);
                boolean expansionOnlyPlay = filteredExpansionPlayHashSet.contains(play);
                boolean isCoopGame = play.isCooperative();
                boolean highestWinsPlay = play.isHighestScoreWins();

                boolean usesDifferentScoringPlay = highestWinsPlay != scoreHighestWins;

                if (isExpansionPlay) {
                    expansionPlayCount++;
                }
                if (!expansionOnlyPlay) {
                    basePlayCount++;
                }
                if (isCoopGame) {
                    coopPlayCount++;
                }
                if (isCoopGame && !expansionOnlyPlay) {
                    baseCoopPlayCount++;
                }

                String playDateString = playDateFormat.format(play.getPlayDateTime());
                boolean isOtherCopy = false;
                // Copy codes other than null, 0, 1 and 2 are added to none of the three copy
                // counters.
                if (playUsedGameCopy == null || playUsedGameCopy == 0) {
                    playCountUnknownCopy++;
                } else if (playUsedGameCopy == 1) {
                    playCountMyCopy++;
                } else if (playUsedGameCopy == 2) {
                    playCountOtherCopy++;
                    isOtherCopy = true;
                }

                // Playcount for this player count
                playCountPerPlayerCount.add(playCountSum, 1);
                if (isOtherCopy) {
                    playCountPerPlayerCountOtherCopy.add(playCountSum, 1);
                }
                playerCounts.add(playCountSum);
                teamCounts.add(teamCountSum);
                // The first date takes the minimum over all counted plays. The last date only
                // looks at plays within the lastPlayFromCount limit.
                if (firstPlayDate == null || play.getPlayDateTime().compareTo(firstPlayDate) < 0) {
                    firstPlayDate = play.getPlayDateTime();
                }
                // Only plays up to lastPlayFromCount count for the last play date
                if ((lastPlayDate == null || play.getPlayDateTime().compareTo(lastPlayDate) > 0) &&
                        (lastPlayFromCount == null || lastPlayFromCount >= realPlaysCount)) {
                    lastPlayDate = play.getPlayDateTime();
                }

                if (play.getPlayLocationId() != null) {
                    locationIds.add(play.getPlayLocationId());

                    Integer locPlayCount = playCountPerLocation.get(play.getPlayLocationId());
                    locPlayCount = locPlayCount == null ? 1 : (locPlayCount + 1);
                    playCountPerLocation.put(play.getPlayLocationId(), locPlayCount);
                }

                Integer dayPlayCount = playCountPerDayOfWeek.get(play.getPlayWeekday());
                dayPlayCount = dayPlayCount == null ? 1 : (dayPlayCount + 1);
                playCountPerDayOfWeek.put(play.getPlayWeekday(), dayPlayCount);
                playCountPerDate.add(playDateString, 1);
                if (!expansionOnlyPlay) {
                    playBaseCountPerDate.add(playDateString, 1);
                }

                // Winners of this play
                HashSet<Long> playWinnerPlayerIdList = new HashSet<>();
                // Best score of this play, used to find broken ties
                BGSScore playScore = new BGSScore();

                // Zero means no duration was recorded. Missing durations are stored as 0 just
                // below.
                int duration;

                // Ignored plays still count in play, date, location and duration totals. They are
                // left out of results, ties, same scores and rounds.
                boolean playIgnored = play.getIgnoreStats();

                if (playIgnored) {
                    ignoredCount++;
                    ignoredCountPerPlayerCount.add(playCountSum, 1);
                    if (isCoopGame) {
                        coopIgnoredCount++;
                    }
                }

                // Best and average score of this play
                BGSScore bestPlayScore = new BGSScore();
                BGSScore averagePlayScore = new BGSScore();

                if (!AppUtils.isEmpty(play.getBoard())) {
                    for (String board : playBoards) {
                        String boardLower = board.toLowerCase();
                        boardNamePerBoardKey.put(boardLower, board);
                    }
                }

                Set<String> winningTeams = new HashSet<>();
                // Only used to calculate same score count
                Set<String> teamsWithScoreSet = new HashSet<>();

                HashMap<Long, BGSScore> playerScoreMap = new HashMap<>();
                HashMap<Long, Boolean> playerWinMap = new HashMap<>();
                List<BGSScore> losingScoresList = new ArrayList<>();

                if (play.getDuration() == null) {
                    duration = 0;
                } else {
                    duration = play.getDuration();
                }

                boolean hasScore = false;
                boolean newPlayer = false;
                boolean newPlayerFoundForWin = false;
                // Scores without a player id add nothing to any statistic of the play.
                for (Play.PlayerScore score : play.getScores()) {
                    Long playerId = score.getPlayerId();
                    if (playerId == null) {
                        continue;
                    }

                    // meId ends as the id of the last "me" score met. newForMe is only ever
                    // switched on here.
                    if (score.getPlayerIsMe()) {
                        this.meId = playerId;
                        if (score.getNewPlayer()) {
                            this.newForMe = true;
                        }
                    }

                    // NPC flag stored on the score, next to the NPC flag of the player
                    Object npcValueObject = score.getMeta("isNpc");
                    boolean scoreIsNpcMeta = npcValueObject instanceof Integer &&
                            ((Integer) npcValueObject) == 1;
                    boolean scoreIsNpc = score.getPlayerIsNpc() != null
                            && score.getPlayerIsNpc();
                    // Both keys come from the same function, so player-and-player-count and
                    // player-and-team-count entries share one key space.
                    Long playerIdCountSharedKey = playerAndCountKey(playerId, playCountSum);
                    Long teamIdSharedKey = playerAndCountKey(playerId, teamCountSum);

                    ArrayList<String> roleDisplayKeys = null;
                    ArrayList<String> roleKeys = null;

                    // The role names of team plays are taken from the team role field.
                    String roles = play.getUsesTeams() ? score.getTeamRole() : score.getRole();
                    if (roles != null && roles.length() > 0) {
                        roleDisplayKeys = new ArrayList<>();
                        roleKeys = new ArrayList<>();

                        List<String> roleListSplit = Play.listFromOptionsString(roles);
                        // Roles are only recorded when the score's player is loaded. Otherwise the
                        // role lists stay empty and no role statistic is updated.
                        if (score.getPlayer() != null) {
                            String playerName = score.getPlayer().getName();

                            for (String role : roleListSplit) {
                                // The lowercase role is the key, so roles differing only in case
                                // are merged. The casing seen last is kept for display.
                                String roleLower = role.toLowerCase();
                                String roleKey = roleAndPlayerKey(role, playerName);
                                roleDisplayKeys.add(roleLower);
                                roleKeys.add(roleKey);
                                roleNamePerRoleKey.put(roleLower, role);

                                HashSet<String> playerRoles = roleKeysPerPlayerName.get(playerName);
                                if (playerRoles == null) {
                                    playerRoles = new HashSet<>();
                                }
                                playerRoles.add(roleLower);
                                roleKeysPerPlayerName.put(playerName, playerRoles);

                                HashSet<String> playerNames = playerNamesPerRoleKey.get(roleLower);
                                if (playerNames == null) {
                                    playerNames = new HashSet<>();
                                }
                                playerNames.add(playerName);
                                playerNamesPerRoleKey.put(roleLower, playerNames);
                            }
                        }
                    }

                    playerIds.add(playerId);
                    // The anonymous flag wins over the NPC flag. anonymousPlayerCount counts
                    // appearances, so one anonymous player in 3 plays adds 3.
                    if (score.getPlayerIsAnonymous()) {
                        anonymousPlayerIds.add(playerId);
                        anonymousPlayerCount++;
                    } else if (scoreIsNpc) {
                        npcPlayerIds.add(playerId);
                    } else {
                        namedPlayerIds.add(playerId);
                    }
                    if (score.getNewPlayer()) {
                        newPlayerIds.add(playerId);
                        HashSet<Long> newPlayerIdsForCount = newPlayerIdsPerPlayerCount.
                                get(playCountSum);
                        if (newPlayerIdsForCount == null) {
                            newPlayerIdsForCount = new HashSet<>();
                            newPlayerIdsPerPlayerCount.put(playCountSum, newPlayerIdsForCount);
                        }
                        newPlayerIdsForCount.add(playerId);
                    }

                    // Per-player play counts include ignored plays. The percentage loops subtract
                    // the ignored ones again.
                    playCountPerPlayer.add(playerId, 1);
                    if (!expansionOnlyPlay) {
                        basePlayCountPerPlayer.add(playerId, 1);
                    }
                    playCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                    playCountPerPlayerPerTeamCount.add(teamIdSharedKey, 1);
                    if (!expansionOnlyPlay) {
                        basePlayCountPerPlayerPerTeamCount.add(teamIdSharedKey, 1);
                    }

                    if (roleDisplayKeys != null) {
                        for (int index = 0; index < roleDisplayKeys.size(); index++) {
                            String roleDisplayKey = roleDisplayKeys.get(index);
                            String roleKey = roleKeys.get(index);
                            playCountPerRole.add(roleDisplayKey, 1);
                            playCountPerRolePerPlayer.add(roleKey, 1);
                        }
                    }

                    // Per-player minutes only add plays with a duration. Plays without one are
                    // counted per player count instead.
                    if (duration > 0) {
                        totalRecordedMinsPerPlayer.add(playerId, duration);
                    } else {
                        CounterHashMap<Integer, Counter> noDurationPlayCount
                                = noDurationPlayCountPerPlayerCountPerPlayer.get(playerId);
                        if (noDurationPlayCount == null) {
                            noDurationPlayCount = new CounterHashMap<>(sharedListPlayerCount);
                            noDurationPlayCountPerPlayerCountPerPlayer.put(playerId, noDurationPlayCount);
                        }
                        noDurationPlayCount.add(playCountSum, 1);
                    }

                    HashSet<String> playDatesList = playDatesPerPlayer.get(playerId);
                    if (playDatesList == null) {
                        playDatesList = new HashSet<>();
                        playDatesPerPlayer.put(playerId, playDatesList);
                    }
                    playDatesList.add(playDateString);

                    // This branch takes the whole score out of win, loss, streak, win chance,
                    // start player, new player and score statistics. It still counts toward plays
                    // per player, roles, durations and play dates above.
                    if (playIgnored || (scoreIsNpcMeta && !scoreIsNpc)) {
                        // Ignored play, or a score marked as NPC for a player that isn't one
                        ignoredCountPerPlayerPerTeamCount.add(playerIdCountSharedKey, 1);
                        if (!expansionOnlyPlay) {
                            baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount.
                                    add(playerIdCountSharedKey, 1);
                        }
                        ignoredCountPerPlayer.add(playerId, 1);
                        if (!expansionOnlyPlay) {
                            baseIgnoredAndNoWinLoseCountPerPlayer.add(playerId, 1);
                        }
                        ignoredCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                        if (roleDisplayKeys != null) {
                            for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                String roleDisplayKey = roleDisplayKeys.get(index);
                                String roleKey = roleKeys.get(index);
                                ignoredCountPerRole.add(roleDisplayKey, 1);
                                ignoredCountPerRolePerPlayer.add(roleKey, 1);
                            }
                        }

                    } else {
                        // No-win-lose plays still reach the score statistics below, but they add
                        // no win, loss, streak or win chance. For base plays they are counted
                        // together with the ignored plays.
                        if (play.isNoWinLose()) {
                            // Counted along with the ignored plays of the base game
                            if (!expansionOnlyPlay) {
                                baseIgnoredAndNoWinLoseCountPerPlayerPerTeamCount.
                                        add(playerIdCountSharedKey, 1);
                                baseIgnoredAndNoWinLoseCountPerPlayer.add(playerId, 1);
                            }
                        } else {
                            playerWinMap.put(playerId, score.getWin());
                            if (score.getWin()) {
                                winCountPerPlayer.add(playerId, 1);
                                if (!expansionOnlyPlay) {
                                    baseWinCountPerPlayer.add(playerId, 1);
                                }
                                winCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        winCountPerRole.add(roleDisplayKey, 1);
                                        winCountPerRolePerPlayer.add(roleKey, 1);
                                        // We must also initialize the
                                        // CounterHashMap entries, to correctly
                                        // calculate win/loss percentages.
                                        lossCountPerRole.add(roleDisplayKey, 0);
                                        lossCountPerRolePerPlayer.add(roleKey, 0);
                                    }
                                }
                            } else {
                                lossCountPerPlayer.add(playerId, 1);
                                lossCountPerPlayerPerPlayerCount.add(playerIdCountSharedKey, 1);
                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        lossCountPerRole.add(roleDisplayKey, 1);
                                        lossCountPerRolePerPlayer.add(roleKey, 1);
                                        winCountPerRole.add(roleDisplayKey, 0);
                                        winCountPerRolePerPlayer.add(roleKey, 0);
                                    }
                                }
                            }

                            // Start player wins are counted per winning score, so a play with two
                            // winning start players adds 2.
                            if (score.getWin()) {
                                playWinnerPlayerIdList.add(playerId);

                                if (score.getNewPlayer()) {
                                    newPlayerFoundForWin = true;
                                }
                                if (score.getStartPlayer()) {
                                    startPlayerWins++;
                                    startPlayerWinsPerPlayerCount.add(playCountSum, 1);
                                }
                            }

                            // Streak tracking relies on plays arriving in date order.
                            // streakPerPlayer holds the length of the player's current run, and
                            // playerWonLastGamePerPlayer tells whether that run is wins or losses.
                            // Example: results W W L L L W give a winning record of 2, a losing
                            // record of 3, and end with a current win streak of 1.
                            boolean playerWonLastResultGame
                                    = playerWonLastGamePerPlayer.get(playerId) == null ?
                                    false : playerWonLastGamePerPlayer.get(playerId);
                            // This relies on get returning a zero counter for a player that has no
                            // entry yet. The first result of every player reads it before anything
                            // was stored.
                            int currentStreak
                                    = streakPerPlayer.get(playerId).getValue();
                            if (score.getWin()) {
                                if (playerWonLastResultGame) {
                                    streakPerPlayer.add(playerId, 1);
                                    currentWinStreakSizePerPlayer.add(playerId, 1);
                                    currentWinStreakDatePerPlayer.put(playerId,
                                            play.getPlayDateTime());
                                    int winningStreak
                                            = winningStreakSizePerPlayer.get(playerId).getValue();
                                    if (++currentStreak > winningStreak) {
                                        winningStreakSizePerPlayer.put(playerId,
                                                currentStreak);
                                        winningStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                } else {
                                    streakPerPlayer.put(playerId, 1);
                                    currentWinStreakSizePerPlayer.put(playerId, 1);
                                    currentWinStreakDatePerPlayer.put(playerId,
                                            play.getPlayDateTime());
                                    // A first win is a winning streak of one
                                    if (winningStreakSizePerPlayer.get(playerId).getValue() == 0) {
                                        winningStreakSizePerPlayer.put(playerId, 1);
                                        winningStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                }
                            } else {
                                // Reset, but don't "reset the record"
                                currentWinStreakSizePerPlayer.put(playerId, 0);
                                if (playerWonLastResultGame) {
                                    streakPerPlayer.put(playerId, 1);
                                    if (losingStreakSizePerPlayer.get(playerId).getValue() == 0) {
                                        losingStreakSizePerPlayer.put(playerId, 1);
                                        losingStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                } else {
                                    streakPerPlayer.add(playerId, 1);
                                    int losingStreak
                                            = losingStreakSizePerPlayer.get(playerId).getValue();
                                    if (++currentStreak > losingStreak) {
                                        losingStreakSizePerPlayer.put(playerId,
                                                currentStreak);
                                        losingStreakDatePerPlayer.put(playerId,
                                                play.getPlayDateTime());
                                    }
                                }
                            }
                            // Only plays with a result reach this point. Ignored plays, NPC-marked
                            // scores and no-win-lose plays neither extend nor break a run.
                            playerWonLastGamePerPlayer.put(playerId, score.getWin());

                            // Only used to tell a real tie from several winners on one team.
                            if (score.getWin() && score.getTeam() != null) {
                                winningTeams.add(score.getTeam());
                            }

                            // Each play with a result adds the player's expected share of the win
                            // to two sums: one per player and one per player and player count. The
                            // shares are divided by the number of such plays later on.
                            if (teamCountSum > 0) {
                                BigDecimal bigWinCount =
                                        playerWinChancePerPlayer.get(playerId);
                                BigDecimal bigPlayCount =
                                        playerWinChancePerPlayerCount.get(playerIdCountSharedKey);
                                if (bigWinCount == null) {
                                    bigWinCount = new BigDecimal(0);
                                }
                                if (bigPlayCount == null) {
                                    bigPlayCount = new BigDecimal(0);
                                }
                                // Expected share of the win for this player
                                BigDecimal winAdd;
                                // Coop plays and plays with fewer than 3 sides count as an even
                                // chance. Otherwise the share is 1 divided by the number of sides,
                                // rounded to 2 decimals: 4 sides give 0.25, 3 give 0.33, 6 give
                                // 0.17.
                                if (isCoopGame || chancePlayCountSum < 3) {
                                    winAdd = new BigDecimal("0.5");
                                } else {
                                    winAdd = new BigDecimal(1)
                                            .divide(new BigDecimal(chancePlayCountSum),
                                                    2, RoundingMode.HALF_UP);
                                }
                                bigWinCount = bigWinCount.add(winAdd);
                                bigPlayCount = bigPlayCount.add(winAdd);

                                playerWinChancePerPlayer.put(playerId, bigWinCount);
                                playerWinChancePerPlayerCount.put(
                                        playerIdCountSharedKey, bigPlayCount);
                                chancePlaysPerPlayer.add(playerId, 1);
                                chancePlaysPerPlayerCount.add(playerIdCountSharedKey, 1);
                            }
                        }

                        if (score.getStartPlayer()) {
                            playCountWithStartPlayer++;
                            playCountWithStartPlayerPerPlayerCount.add(playCountSum, 1);
                        }
                        if (score.getNewPlayer()) {
                            newPlayer = true;
                        }

                        // Empty scores are skipped. hasScore is set only when at least one score
                        // in the play has a value.
                        if (!play.isNoScores()) {
                            BGSScore currentScore = score.getCalculatedBGSScore();
                            if (!currentScore.isNull()) {
                                playerScoreMap.put(playerId, currentScore);
                                if (!score.getWin()) {
                                    losingScoresList.add(currentScore);
                                }

                                currentScore.getScore().intValue();
                                currentScore.getScore().intValue();
                                // Best and worst both use the game's scoring direction, not the
                                // play's own setting. Worst is best with the direction flipped.
                                bestPlayScore = BGSScore.bestOfScores(bestPlayScore, currentScore, highestWins);
                                averagePlayScore = BGSScore.averageOfScores(averagePlayScore, currentScore);
                                bestScore = BGSScore.bestOfScores(bestScore, currentScore, highestWins);
                                worstScore = BGSScore.bestOfScores(worstScore, currentScore, !highestWins);
                                averageScore = BGSScore.averageOfScores(averageScore, currentScore);
                                playScore = BGSScore.bestOfScores(playScore, currentScore, highestWins);

                                // Anonymous players feed the overall and per-player-count records,
                                // but not the per-player ones.
                                if (!score.getPlayerIsAnonymous()) {
                                    bestScorePerPlayer.putBest(playerId, currentScore, highestWins);
                                    bestScorePerPlayerPerPlayerCount.putBest(playerIdCountSharedKey, currentScore, highestWins);
                                    worstScorePerPlayer.putBest(playerId, currentScore, !highestWins);
                                    worstScorePerPlayerPerPlayerCount.putBest(playerIdCountSharedKey, currentScore, !highestWins);
                                    averageScorePerPlayer.putAverage(playerId, currentScore);
                                    totalScorePerPlayer.putSum(playerId, currentScore);
                                    averageScorePerPlayerPerPlayerCount.putAverage(playerIdCountSharedKey, currentScore);
                                }

                                // Winning and losing score records only take plays that have a
                                // result.
                                if (!play.isNoWinLose()) {
                                    if (score.getWin()) {
                                        worstWinningScore = BGSScore.bestOfScores(worstWinningScore, currentScore, !highestWins);
                                        averageWinningScore = BGSScore.averageOfScores(averageWinningScore, currentScore);
                                        worstWinningScorePerPlayerCount.putBest(playCountSum, currentScore, !highestWins);
                                        if (!score.getPlayerIsAnonymous()) {
                                            averageWinningScorePerPlayer.putAverage(playerId, currentScore);
                                        }
                                    } else {
                                        bestLosingScore = BGSScore.bestOfScores(bestLosingScore, currentScore, highestWins);
                                        bestLosingScorePerPlayerCount.putBest(playCountSum, currentScore, highestWins);
                                    }
                                }

                                if (roleDisplayKeys != null) {
                                    for (int index = 0; index < roleDisplayKeys.size(); index++) {
                                        String roleDisplayKey = roleDisplayKeys.get(index);
                                        String roleKey = roleKeys.get(index);
                                        bestScorePerRole.putBest(roleDisplayKey, currentScore, highestWins);
                                        bestScorePerRolePerPlayer.putBest(roleKey, currentScore, highestWins);
                                        averageScorePerRole.putAverage(roleDisplayKey, currentScore);
                                        averageScorePerRolePerPlayer.putAverage(roleKey, currentScore);
                                    }
                                }
                                bestScorePerPlayerCount.putBest(playCountSum, currentScore, highestWins);
                                worstScorePerPlayerCount.putBest(playCountSum, currentScore, !highestWins);
                                averageScorePerPlayerCount.putAverage(playCountSum, currentScore);
                                if (score.getWin()) {
                                    averageWinningScorePerPlayerCount.putAverage(playCountSum, currentScore);
                                }
                                // Holds one entry per distinct team and raw score. When it has as
                                // many entries as there are teams, each team has a single score,
                                // so team members sharing that score are not a tie.
                                if (score.getScore() != null && score.getScore().length() > 0) {
                                    if (score.getTeam() != null) {
                                        teamsWithScoreSet.add(score.getTeam() + "-" + score.getScore());
                                    }
                                }
                                hasScore = true;
                            }
                        }
                    }
                }
                // Counts plays where at least one score had a value. Ignored plays are included.
                if (hasScore) {
                    playsWithScoresCount++;
                    if (!usesDifferentScoringPlay) {
                        playsWithSameScoreSettingCount++;
                    }

                    // Win and loss margins, only for plays with winners as well as scored losers
                    if (bestPlayScore != null && play.getScoresCount() > 1 && !play.isNoWinLose() &&
                            playWinnerPlayerIdList.size() < play.getScoresCount() &&
                            !losingScoresList.isEmpty() &&
                            !playWinnerPlayerIdList.isEmpty()) {
                        // Winners are measured against the last losing score after sorting, and
                        // losers against the play's best score. Example: scores 50 (win), 42 and
                        // 30 compare the winner with 42 and each loser with 50.
                        Collections.sort(losingScoresList);
                        BGSScore topLosingScore = losingScoresList.get(losingScoresList.size() - 1);
                        for (Long playerId : playerWinMap.keySet()) {
                            Long playerIdCountSharedKey = playerAndCountKey(playerId, playCountSum);

                            boolean playerWon = playerWinMap.get(playerId);
                            BGSScore playerPlayScore = playerScoreMap.get(playerId);
                            // Players without a score in this play get no margin.
                            if (playerPlayScore == null) {
                                continue;
                            }

                            // The direction is chosen so the margin comes out in the expected
                            // direction for both highest-wins and lowest-wins games.
                            boolean ascending = highestWins ? !playerWon : playerWon;
                            BGSScore differenceScore = BGSScore.differenceOfScores(playerPlayScore,
                                    playerWon ? topLosingScore : bestPlayScore, ascending);

                            if (playerWon) {
                                highestWinMargin = BGSScore.bestOfScores(highestWinMargin, differenceScore, true);
                                lowestWinMargin = BGSScore.bestOfScores(lowestWinMargin, differenceScore, false);
                                averageWinMargin = BGSScore.averageOfScores(averageWinMargin, differenceScore);

                                highestWinMarginPerPlayer.put(playerId, BGSScore.bestOfScores(highestWinMarginPerPlayer.get(playerId), differenceScore, true));
                                lowestWinMarginPerPlayer.put(playerId, BGSScore.bestOfScores(lowestWinMarginPerPlayer.get(playerId), differenceScore, false));
                                averageWinMarginPerPlayer.put(playerId, BGSScore.averageOfScores(averageWinMarginPerPlayer.get(playerId), differenceScore));

                                highestWinMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(highestWinMarginPerPlayerCount.get(playCountSum), differenceScore, true));
                                lowestWinMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(lowestWinMarginPerPlayerCount.get(playCountSum), differenceScore, false));
                                averageWinMarginPerPlayerCount.put(playCountSum, BGSScore.averageOfScores(averageWinMarginPerPlayerCount.get(playCountSum), differenceScore));

                                highestWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(highestWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, true));
                                lowestWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(lowestWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, false));
                                averageWinMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.averageOfScores(averageWinMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore));
                            } else {
                                highestLossMargin = BGSScore.bestOfScores(highestLossMargin, differenceScore, true);
                                lowestLossMargin = BGSScore.bestOfScores(lowestLossMargin, differenceScore, false);
                                averageLossMargin = BGSScore.averageOfScores(averageLossMargin, differenceScore);

                                highestLossMarginPerPlayer.put(playerId, BGSScore.bestOfScores(highestLossMarginPerPlayer.get(playerId), differenceScore, true));
                                lowestLossMarginPerPlayer.put(playerId, BGSScore.bestOfScores(lowestLossMarginPerPlayer.get(playerId), differenceScore, false));
                                averageLossMarginPerPlayer.put(playerId, BGSScore.averageOfScores(averageLossMarginPerPlayer.get(playerId), differenceScore));

                                highestLossMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(highestLossMarginPerPlayerCount.get(playCountSum), differenceScore, true));
                                lowestLossMarginPerPlayerCount.put(playCountSum, BGSScore.bestOfScores(lowestLossMarginPerPlayerCount.get(playCountSum), differenceScore, false));
                                averageLossMarginPerPlayerCount.put(playCountSum, BGSScore.averageOfScores(averageLossMarginPerPlayerCount.get(playCountSum), differenceScore));

                                highestLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(highestLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, true));
                                lowestLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.bestOfScores(lowestLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore, false));
                                averageLossMarginPerPlayerPerPlayerCount.put(playerIdCountSharedKey, BGSScore.averageOfScores(averageLossMarginPerPlayerPerPlayerCount.get(playerIdCountSharedKey), differenceScore));
                            }
                        }
                    }
                }

                // Called for every counted play, including ignored ones.
                addLinksForPlay(play, playDateString, playCountSum, highestWinsPlay, bestPlayScore, averagePlayScore);

                // Duration totals include ignored plays. The averages further down only use plays
                // that are not ignored.
                totalDurationMins += duration;
                // Player minutes are duration times players. Example: 4 players for 90 minutes
                // give 360.
                totalPlayerDurationMins += playCountSum * duration;
                if (!expansionOnlyPlay) {
                    totalDurationMinsAsBase += duration;
                }
                if (isOtherCopy) {
                    totalDurationMinsOtherCopy += duration;
                    totalPlayerDurationMinsOtherCopy += playCountSum * duration;
                }

                if (duration == 0) {
                    noDurationPlayCountsPerPlayerCount.add(playCountSum, 1);
                    if (!expansionOnlyPlay) {
                        noDurationPlayCountsPerPlayerCountAsBase.add(playCountSum, 1);
                    }
                    if (isOtherCopy) {
                        noDurationPlayCountsPerPlayerCountOtherCopy.add(playCountSum, 1);
                    }
                }

                if (newPlayer) {
                    playCountWithNewPlayer++;
                    playCountWithNewPlayerPerPlayerCount.add(playCountSum, 1);
                }
                if (newPlayerFoundForWin) {
                    newPlayerWins++;
                    newPlayerWinsPerPlayerCount.add(playCountSum, 1);
                }

                if (!playIgnored) {
                    // Only for team plays: a single winning team is no tie, and equal
                    // scores don't count as same scores when every team has a score
                    boolean singleOrNoWinningTeam = false;
                    boolean allTeamsHaveScoreForPlay = false;

                    // A play counts as a team play only when there are fewer teams than players.
                    // One player per team is handled as a normal play.
                    if (teamCountSum.intValue() != playCountSum.intValue()) {
                        singleOrNoWinningTeam = winningTeams.size() < 2;
                        allTeamsHaveScoreForPlay = teamsWithScoreSet.size() == teamCountSum;
                    }

                    // When several scores share the best score, each of their players gets one
                    // same-score count. This is skipped when every team has exactly one score.
                    if (!bestPlayScore.isNull() && bestPlayScore.getAllPlayScoreRefs() != null
                            && bestPlayScore.getAllPlayScoreRefs().size() > 1 && !allTeamsHaveScoreForPlay) {
                        // All players that got the same best score
                        for (Long playerIdWithSameScore : bestPlayScore.getUniquePlayScoreRefPlayerIds()) {
                            sameScoreCountPerPlayer.add(playerIdWithSameScore, 1);
                        }
                    }

                    if (duration > 0) {
                        durationPlayCount++;
                        if (isOtherCopy) {
                            durationPlayCountOtherCopy++;
                        }
                        durationTotal += duration;
                        if (isOtherCopy) {
                            durationTotalOtherCopy += duration;
                        }

                        sumDurationPlaysPerPlayerCount.add(playCountSum, duration);
                        countDurationPlaysPerPlayerCount.add(playCountSum, 1);
                        if (isOtherCopy) {
                            sumDurationPlaysPerPlayerCountOtherCopy.add(playCountSum, duration);
                            countDurationPlaysPerPlayerCountOtherCopy.add(playCountSum, 1);
                        }
                    }

                    if (!play.isNoWinLose()) {
                        if (isCoopGame) {
                            coopWinLosePlayCount++;
                            coopWinLosePlayCountPerPlayerCount.add(playCountSum, 1);
                        }
                        // Several winners are a tie, except in a team play where they all belong
                        // to one winning team.
                        if (playWinnerPlayerIdList.size() > 1 && !singleOrNoWinningTeam) {
                            for (Long winnerId : playWinnerPlayerIdList) {
                                Long winnerCountIdCompositeId = playerAndCountKey(winnerId, playCountSum);
                                tieCountPerPlayer.add(winnerId, 1);
                                tieCountPerPlayerPerPlayerCount.add(winnerCountIdCompositeId, 1);
                            }
                        } else if (playWinnerPlayerIdList.size() == 0) {
                            // A play without winners counts as "no wins" only for coop games.
                            if (isCoopGame) {
                                noWinsCount++;
                                noWinsCountPerPlayerCount.add(playCountSum, 1);
                            }
                        } else if ((playWinnerPlayerIdList.size() == 1
                                || teamCountSum.intValue() != playCountSum.intValue())
                                && !playScore.isNull() && playScore.getAllPlayScoreRefs() != null
                                && playScore.getAllPlayScoreRefs().size() > 1 && !allTeamsHaveScoreForPlay) {
                            // The best score was shared, so the winner broke the tie
                            for (Play.PlayerScore tiedScore : playScore.getAllPlayScoreRefs()) {
                                // Only the first winning score among those sharing the best score
                                // is credited with breaking the tie.
                                if (tiedScore.getWin()) {
                                    brokenTieCountPerPlayer.add(tiedScore.getPlayerId(), 1);
                                    break;
                                }
                            }
                        }
                    }

                    // Rounds count only when positive. The play counter next to them is the
                    // divisor for an average.
                    if (play.getRounds() != null && play.getRounds() > 0) {
                        numberOfRounds += play.getRounds();
                        numberOfRoundsPerPlayerCount.add(playCountSum, play.getRounds());
                        playCountForNumberOfRounds++;
                        playCountForNumberOfRoundsPerPlayerCount.add(playCountSum, 1);
                    }
                }
            }
        }

        // Integer division truncates: 40 and 45 minutes average to 42.
        if (durationPlayCount > 0) {
            averageDurationMins = durationTotal / durationPlayCount;
        }
        // Own and unknown copies are all plays with a duration minus those played on other copies.
        int durationPlayCountMyAndUnknownCopy
                = durationPlayCount - durationPlayCountOtherCopy;
        if (durationPlayCountMyAndUnknownCopy > 0) {
            averageDurationMinsMyAndUnknownCopy = (durationTotal
                    - durationTotalOtherCopy) / durationPlayCountMyAndUnknownCopy;
        }

        // Averages exist only for player counts that had a play with a duration. The other-copy
        // counters return zero for counts they never saw.
        for (Integer key : countDurationPlaysPerPlayerCount.getKeyList()) {
            int sumDuration = sumDurationPlaysPerPlayerCount.get(key).getValue();
            int countDuration = countDurationPlaysPerPlayerCount.get(key).getValue();
            if (countDuration > 0) {
                averageDurationPerPlayerCount.put(key, sumDuration / countDuration);
            }

            int sumDurationOtherCopy = sumDurationPlaysPerPlayerCountOtherCopy.get(key).getValue();
            int countDurationOtherCopy = countDurationPlaysPerPlayerCountOtherCopy.get(key).getValue();
            if (countDuration - countDurationOtherCopy > 0) {
                averageDurationPerPlayerCountMyAndUnknownCopy.put(key, (sumDuration - sumDurationOtherCopy) / (countDuration - countDurationOtherCopy));
            }
        }

        for (Long key : playCountPerPlayer.getKeyList()) {
            int playCount = playCountPerPlayer.get(key).getValue();
            if (playCount == 0) {
                continue;
            }

            // This relies on get returning a zero counter for keys the other maps never received.
            int ignoredCount = ignoredCountPerPlayer.get(key).getValue();
            int winCount = winCountPerPlayer.get(key).getValue();
            int loseCount = lossCountPerPlayer.get(key).getValue();
            // Ignored plays are removed first. zeroCount is the plays without win or loss, such as
            // no-win-lose plays, so nonZeroCount comes to winCount + loseCount.
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            // No play with a result stores null rather than 0, so a caller can tell "no result"
            // apart from "never won". The integer division truncates: 2 wins in 3 plays give 66
            // and 33, which sum to 99.
            if (nonZeroCount == 0) {
                winPercentagePerPlayer.put(key, null);
                lossPercentagePerPlayer.put(key, null);
            } else {
                winPercentagePerPlayer.put(key, (100 * winCount) / nonZeroCount);
                lossPercentagePerPlayer.put(key, (100 * loseCount) / nonZeroCount);
            }

            // The win chance is the summed expected share times 100, divided by the plays counted
            // and rounded half up. Example: one 2-sided play (0.5) and one 4-sided play (0.25)
            // give 75 / 2 = 37.5, stored as 38.
            BigDecimal bigWinChance = playerWinChancePerPlayer.get(key);
            int winChancePlayCount = chancePlaysPerPlayer.get(key).getValue();
            if (winChancePlayCount > 0 && bigWinChance != null) {
                int winChance = bigWinChance.multiply(new BigDecimal(100))
                        .divide(new BigDecimal(winChancePlayCount), 0, RoundingMode.HALF_UP)
                        .intValue();
                winChancePerPlayer.put(key, winChance);
            }
        }
        for (Long key : playCountPerPlayerPerPlayerCount.getKeyList()) {
            int playCount = playCountPerPlayerPerPlayerCount.get(key).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerPlayerPerPlayerCount.get(key).getValue();
            int winCount = winCountPerPlayerPerPlayerCount.get(key).getValue();
            int loseCount = lossCountPerPlayerPerPlayerCount.get(key).getValue();
            // Same rules as per player, but using the key that combines player and player count.
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerPlayerPerPlayerCount.put(key, null);
                lossPercentagePerPlayerPerPlayerCount.put(key, null);
            } else {
                winPercentagePerPlayerPerPlayerCount.put(key, (100 * winCount) / nonZeroCount);
                lossPercentagePerPlayerPerPlayerCount.put(key, (100 * loseCount) / nonZeroCount);
            }

            BigDecimal bigWinChance = playerWinChancePerPlayerCount.get(key);
            int winChancePlayCount = chancePlaysPerPlayerCount.get(key).getValue();
            if (winChancePlayCount > 0 && bigWinChance != null) {
                int winChance = bigWinChance.multiply(new BigDecimal(100))
                        .divide(new BigDecimal(winChancePlayCount), 0, RoundingMode.HALF_UP)
                        .intValue();
                winChancePerPlayerPerPlayerCount.put(key, winChance);
            }
        }
        // Role entries only exist for scores whose player was loaded. The zero-adds made at each
        // win or loss keep the win and loss maps in step with these keys.
        for (String role : playCountPerRole.getKeyList()) {
            int playCount = playCountPerRole.get(role).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerRole.get(role).getValue();
            int winCount = winCountPerRole.get(role).getValue();
            int loseCount = lossCountPerRole.get(role).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerRole.put(role, null);
                lossPercentagePerRole.put(role, null);
            } else {
                winPercentagePerRole.put(role, (100 * winCount) / nonZeroCount);
                lossPercentagePerRole.put(role, (100 * loseCount) / nonZeroCount);
            }
        }
        for (String roleKey : playCountPerRolePerPlayer.getKeyList()) {
            int playCount = playCountPerRolePerPlayer.get(roleKey).getValue();
            if (playCount == 0) {
                continue;
            }

            int ignoredCount = ignoredCountPerRolePerPlayer.get(roleKey).getValue();
            int winCount = winCountPerRolePerPlayer.get(roleKey).getValue();
            int loseCount = lossCountPerRolePerPlayer.get(roleKey).getValue();
            int tournamentCount = (playCount - ignoredCount);
            int zeroCount = tournamentCount - winCount - loseCount;
            int nonZeroCount = tournamentCount - zeroCount;
            if (nonZeroCount == 0) {
                winPercentagePerRolePerPlayer.put(roleKey, null);
                lossPercentagePerRolePerPlayer.put(roleKey, null);
            } else {
                winPercentagePerRolePerPlayer.put(roleKey, (100 * winCount) / nonZeroCount);
                lossPercentagePerRolePerPlayer.put(roleKey, (100 * loseCount) / nonZeroCount);
            }
        }
    }
}
