package nl.pelnotia.boardgamestats.adapters;
import android.view.View;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.fragments.HeatmapFragment;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.InsightsActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.Counter;
import nl.pelnotia.boardgamestats.statistics.CounterHashMap;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;
import nl.pelnotia.boardgamestats.statistics.StatsHashMap;
import nl.pelnotia.boardgamestats.statistics.playData.Variable;

public class MyInsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface InsightsBrowserCallback {
        void started();
        void progress(int i, int j);
        void done(int year, HeatmapFragment.HeatmapData data);
    }

    private final InsightsActivity mActivity;
    private InsightsView viewMode;
    private int selectedYear;

    private Date fromDate;
    private Date toDate;
    private FilterSettings filterSettings;

    private boolean queueRunning = false;
    private boolean restartQueue = false;

    private int playCount, playerCount, locationCount, anonymousPlayerCount, namedPlayerCount, npcPlayerCount;

    private HashSet<Long> namedPlayerIds;
    private HashSet<Long> npcPlayerIds;

    private InsightsBrowserCallback insightsBrowserCallback;

    private CounterHashMap<Long, Counter> playCountPerLocation;

    private CounterHashMap<Long, Counter> playerPlaysCount;

    private CounterHashMap<Long, Counter> playerPlaysMinusIgnoredAndNoWinLoseCount;

    private CounterHashMap<Long, Counter> playerWinCount;

    private HashMap<Long, BGSGameStats> statsForGames;

    private HashMap<Long, HashSet<String>> playDatesPerPlayer;

    private StatsHashMap<Long, BigDecimal> playerWinPercentage;

    private StatsHashMap<Long, Integer> playerDaysPlayed;

    private HeatmapFragment.HeatmapData heatmapData;

    private ArrayList<PlayCounts> gameLoadQueue;
    private ArrayList<PlayCounts> sortedGames;

    public enum InsightsView {
        MONTH,
        YEAR,
        ALL,
        CUSTOM
    }

    /**
     * Games are processed one at a time: this flag blocks re-entry until the current game's stats
     * callback clears it and calls back in here.
     */
    private void handleQueue() {
        if(queueRunning)
            return;

        // A pending restart takes priority over both finishing and continuing, so stale queue
        // results are never published.
        if(restartQueue) {
            restartQueue = false;
            loadGames();
            return;
        }

        if(gameLoadQueue.size() == 0) {
            updatePlayCountsAndHindex();

            namedPlayerCount = namedPlayerIds.size();
            npcPlayerCount = npcPlayerIds.size();

            // NPC players are counted separately and left out of the player total.
            playerCount = namedPlayerCount + anonymousPlayerCount;

            locationCount = playCountPerLocation.size();

            for(Long i : playerPlaysCount.getKeyList()) {
                int playCount = playerPlaysMinusIgnoredAndNoWinLoseCount.get(i).getValue();
                int winCount = playerWinCount.get(i).getValue();
                // Players without any plays that count toward winning get 0 instead of a division
                // by zero.
                if(playCount == 0) {
                    playerWinPercentage.put(i, new BigDecimal(0));
                }
                else {
                    // Two decimals, rounded half up: 3 wins out of 8 counted plays gives 37.50.
                    BigDecimal winPercentage = new BigDecimal(winCount).multiply(new BigDecimal(100)).divide(new BigDecimal(playCount), 2, RoundingMode.HALF_UP);
                    playerWinPercentage.put(i, winPercentage);
                }
            }

            for(Map.Entry<Long, HashSet<String>> entry : playDatesPerPlayer.entrySet()) {
                playerDaysPlayed.put(entry.getKey(), entry.getValue().size());
            }

            // Sorting happens after all totals are final, and the list is refreshed only
            // afterwards.
            sortPlayers();
            sortGames();

            notifyDataSetChanged();

            ProgressBar progressBar = mActivity.findViewById(R.id.insightsLoadingProgress);
            ProgressBar loadingBar = mActivity.findViewById(R.id.insightsLoadingBar);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if(loadingBar != null) {
                loadingBar.setVisibility(View.INVISIBLE);
            }

            if(insightsBrowserCallback != null) {
                insightsBrowserCallback.done(selectedYear, heatmapData);
            }

            // Cleared only once the whole queue is done, so the flag stays set for the full run.
            AppUtils.setSharedPreferenceBool(mActivity, "InsightsLoading", false);
            mActivity.doneLoading();
        }
        else {
            queueRunning = true;
            ProgressBar progressBar = mActivity.findViewById(R.id.insightsLoadingProgress);
            ProgressBar loadingBar = mActivity.findViewById(R.id.insightsLoadingBar);
            // Computed before the next game is removed, so with 10 sorted games and 3 still queued
            // this reports 7 of 10.
            int total = sortedGames.size(), current = sortedGames.size() - gameLoadQueue.size();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if(loadingBar != null) {
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.setMax(total);
                loadingBar.setProgress(current);
            }
            if(insightsBrowserCallback != null) {
                insightsBrowserCallback.progress(current, total);
            }
            PlayCounts game = gameLoadQueue.remove(0);
            Long id = game.objectId;
            Game theGame = Game.getInstance(mActivity, id);

            // A game that can't be loaded is skipped by moving straight on to the next queue
            // entry.
            if(theGame == null) {
                queueRunning = false;
                handleQueue();
                return;
            }

            // In ALL mode no date range is passed, so every play counts regardless of the stored
            // dates.
            BGSGameStats bgsGameStats = new BGSGameStats(theGame, viewMode == InsightsView.ALL ? null : fromDate, viewMode == InsightsView.ALL ? null : toDate, filterSettings, null, null, null, new BGSGameStats.GameStatsCallback() {
                @Override
                public void gameStatsLoaded(BGSGameStats gameStats) {

                    game.playCount = gameStats.getBasePlayCount();
                    game.locationCount = gameStats.getLocationCount();

                    int esMin = gameStats.getEstimatedTotalDurationMinAsBase();
                    int trMin = gameStats.getTotalDurationMinsAsBase();
                    // Any game whose estimated total differs from its recorded total marks the
                    // overall play time as an estimate.
                    if(trMin != esMin) {
                        playMinutesIsEstimate = true;
                    }
                    playMinutes = playMinutes + esMin;
                    recordedMinutes = recordedMinutes + trMin;

                    playDates.addAll(gameStats.getPlayDates());

                    summedPlayCount = summedPlayCount + gameStats.getBasePlayCount();
                    namedPlayerIds.addAll(gameStats.getNamedPlayerIds());
                    npcPlayerIds.addAll(gameStats.getNpcPlayerIds());
                    anonymousPlayerCount = anonymousPlayerCount + gameStats.getAnonymousPlayerCount();

                    for(Player player : gameStats.getPlayers(mActivity)) {
                        // NPC players are left out of every per-player total and pie chart count.
                        if(npcPlayerIds.contains(player.getId())) {
                            //do nothing
                        }
                        else {
                            if(!player.getAnonymous()) {
                                //None anonymous
                                int basePlayCount = gameStats.getBasePlayCountForPlayer(player);
                                int basePlayMinusIgnoredAndNoWinLoseCount = gameStats.getBasePlayMinusIgnoredAndNoWinLoseCountForPlayer(player);
                                int winCount = gameStats.getBaseWinCountForPlayer(player);
                                // These four counters always receive the same player id together,
                                // which lets the summary loop read any of them for a key taken
                                // from the play counter.
                                playerGameCount.add(player.getId(), 1);
                                playerPlaysCount.add(player.getId(), basePlayCount);
                                playerPlaysMinusIgnoredAndNoWinLoseCount.add(player.getId(), basePlayMinusIgnoredAndNoWinLoseCount);
                                playerWinCount.add(player.getId(), winCount);
                                Integer winChances = gameStats.getAverageWinChanceForPlayerAndPlayerCount(player, -1, true);
                                if (winChances != null) {
                                    BigDecimal currentValue = playerWinChanceSum.get(player.getId());
                                    if (currentValue == null)
                                        currentValue = new BigDecimal(0);
                                    // Win chance is weighted by the player's counted plays, e.g. a
                                    // 25 chance over 4 plays adds 100.
                                    BigDecimal voor = new BigDecimal(winChances * basePlayMinusIgnoredAndNoWinLoseCount);
                                    playerWinChanceSum.put(player.getId(), currentValue.add(voor));
                                }

                                playerRecordedPlayTime.add(player.getId(), gameStats.getRecordedTotalDurationMinForPlayer(player));
                                playerEstTotalPlayTime.add(player.getId(), gameStats.getEstimatedTotalDurationMinForPlayer(player));

                                playerNames.put(player.getId(), player.getName());

                            }
                            if(!player.getMe() || prefShowMeInPieCharts){
                                Long id = player.getId();
                                // All anonymous players are folded into the id of the first
                                // anonymous player seen, so they form a single pie slice.
                                if(player.getAnonymous()) {
                                    if(anonymousPlayer == null) {
                                        anonymousPlayer = player;
                                    }
                                    id = anonymousPlayer.getId();
                                }
                                if(prefShowAnonymousPlayers || !player.getAnonymous()) {
                                    playCountPerPlayer.add(id, gameStats.getBasePlayCountForPlayer(player));
                                }
                            }
                        }

                    }

                    for(Long locationId : gameStats.getLocationIds()) {
                        playCountPerLocation.add(locationId, gameStats.getPlayCountForLocationId(locationId));
                    }

                    for(Integer playerCount : gameStats.getPlayerCounts()) {
                        if(playerCount == 0) {//Play info is empty, so skip it...
                            continue;
                        }
                        playCountPerPlayerCount.add(playerCount, gameStats.getPlayCountForPlayerCount(playerCount));
                    }

                    for(Integer dayOfWeek : gameStats.getDaysOfWeek()) {
                        playCountPerDayOfWeek.add(dayOfWeek, gameStats.getPlayCountForDayOfWeek(dayOfWeek));
                    }

                    // Heatmap data and play counts per year, month and day
                    for(String playDate : gameStats.getPlayDates()) {
                        int playCount = gameStats.getPlayBaseCountOnDate(playDate);
                        // Play dates are read as yyyyMMdd: four digits year, then two each for
                        // month and day.
                        Integer playYear = Integer.valueOf(playDate.substring(0, 4));
                        Integer playMonth = Integer.valueOf(playDate.substring(4, 6));
                        Integer playDay = Integer.valueOf(playDate.substring(6, 8));

                        playCountPerYear.add(playYear, playCount);
                        playCountPerMonth.add(playMonth, playCount);
                        // Keyed by day of month only, so the same day number in different months
                        // shares one counter.
                        playCountPerDate.add(playDay, playCount);

                        // A game without an average duration falls back to its default minutes per
                        // play.
                        int dur = gameStats.getAverageDurationMin();
                        if(dur == 0) {
                            dur = gameStats.getDefaultAverageMinutes();
                        }

                        // Month and day are 1-based in the date but 0-based in the heatmap lists;
                        // several games on one day add up.
                        heatmapData.months.get(playMonth-1).days.get(playDay-1).playCount +=  playCount; //could be set but also added
                        // Duration is minutes times plays, e.g. 45 minutes over 2 plays adds 90.
                        heatmapData.months.get(playMonth-1).days.get(playDay-1).duration +=  dur * playCount; //could be set but also added
                    }

                    // Dates are merged as a set, so a day played across several games counts once
                    // toward that player's days played.
                    for(Map.Entry<Long, HashSet<String>> entry : gameStats.getPlayDatesPerPlayer().entrySet()) {
                        HashSet<String> dates = playDatesPerPlayer.get(entry.getKey());
                        if(dates == null) {
                            dates = new HashSet<>();
                            playDatesPerPlayer.put(entry.getKey(), dates);
                        }
                        dates.addAll(entry.getValue());
                    }

                    if(gameStats.isNewForMe())
                        newGamesCount = newGamesCount + 1;

                    boolean isOwned = theGame.getCombinedCollectionStatus().hasStatusOwned();

                    // A game counts as owned and played if a play used the player's own copy, or
                    // an unknown copy of a game marked owned.
                    if((gameStats.playedCopyMineCount() > 0 || (gameStats.playedCopyUnknownCount() > 0 && isOwned))) {
                        gamesPlayedOwnedCount = gamesPlayedOwnedCount + 1;
                        if(isOwned && (theGame.getBaseGame() == null || theGame.getBaseGame())) {
                            baseGamesPlayedOwnedCount = baseGamesPlayedOwnedCount + 1;
                        }
                        List<Variable> variables = gameStats.getPlayDataBase().getVariables(Variable.PlayVariableType.Expansion);
                        playedGameIds.add(id);
                        // Played expansions count as played games too
                        for(Variable v : variables) {
                            // The placeholder label, unplayed expansions and keys that aren't game
                            // ids are skipped.
                            if(v.getLabel().equals("*NONE SELECTED*") || v.getPlayCount() == 0 || !(v.getKey() instanceof Long)) {
                                continue;
                            }
                            playedGameIds.add((Long) v.getKey());
                        }
                    }
                    else if(gameStats.played() && isOwned) {
                        // ...like played but by some unknown copy...
                        if(gameStats.getRealPlaysCount() == 0 || gameStats.getPlayCount() > gameStats.getRealPlaysCount()) {
                            gamesPlayedOwnedCount = gamesPlayedOwnedCount + 1;
                            if(gameStats.getGame(mActivity) != null && gameStats.getGame(mActivity).getBaseGame()) {
                                baseGamesPlayedOwnedCount = baseGamesPlayedOwnedCount + 1;
                            }

                            playedGameIds.add(id);
                        }
                    }

                    // The flag must be cleared before recursing, otherwise the guard would stop
                    // the next game from loading.
                    queueRunning = false;
                    handleQueue();
                }
            });
            // The stats object is kept by game id; its callback drives the queue forward.
            statsForGames.put(id, bgsGameStats);
        }

    }

}
