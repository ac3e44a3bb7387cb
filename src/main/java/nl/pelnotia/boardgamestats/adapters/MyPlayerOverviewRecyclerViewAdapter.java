/*
 * Drives a scrolling screen for one player. Position 0 is a summary header with play counts, win
 * rate, an h-index, tags, charts and a weekly plays graph; each middle position is one game the
 * player has played; the last position is a footer. The constructor restores the saved sort choice
 * and calls loadPlayer, which counts plays on a background thread and posts the results to the
 * main thread to fill sortedGames and refresh. Binding a game row queues its holder, and
 * handleGameStatsLoadQueue loads per-game stats one at a time into statsForGames, re-sorting by
 * loaded win percentages once the queue empties. Tapping a column header changes the sort, stores
 * it and reloads the game list.
 */
package nl.pelnotia.boardgamestats.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.imageview.ShapeableImageView;

import java.math.BigDecimal;
import java.text.Collator;
import java.text.DateFormat;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.DataLoader;
import nl.pelnotia.boardgamestats.database.Play;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.database.Tag;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.AvatarHelper;
import nl.pelnotia.boardgamestats.main.BGStatsAppComSyncer;
import nl.pelnotia.boardgamestats.main.FilterSettings;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.main.ImageViewerActivity;
import nl.pelnotia.boardgamestats.main.MainActivity;
import nl.pelnotia.boardgamestats.main.PlayerOverviewActivity;
import nl.pelnotia.boardgamestats.main.PopupActivity;
import nl.pelnotia.boardgamestats.main.RoundImage;
import nl.pelnotia.boardgamestats.statistics.Avatar;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;
import nl.pelnotia.boardgamestats.statistics.BGSPlaysGraph;
import nl.pelnotia.boardgamestats.statistics.BGSScore;
import nl.pelnotia.boardgamestats.statistics.HorizontalBarChart;
import nl.pelnotia.boardgamestats.statistics.PlayCounts;

/**
 * Serves three row kinds from one adapter, chosen by position in getItemViewType, so the header
 * and footer shift every game row down by one.
 */
public class MyPlayerOverviewRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; the
     * header is always position 0 and the footer always the last position.
     */
    private static final int TYPE_GAME_HEADER = 0;
    private static final int TYPE_GAME_ITEM = 1;
    private static final int TYPE_GAME_FOOTER = 2;

    /**
     * Number of weekly bars in the plays graph; 26 weeks is the span the graph titles describe as
     * the last six months.
     */
    private int graphWeekCount = 26;
    /**
     * Games in display order; row n maps to index n-1, because row 0 is the header.
     */
    private ArrayList<PlayCounts> sortedGames = new ArrayList<>();
    /**
     * Per-game stats keyed by game id. An entry is stored as soon as loading starts, so a non-null
     * entry can still be loading; statsLoaded() tells the two apart.
     */
    private HashMap<Long, BGSGameStats> statsForGames = new HashMap<>();
    /**
     * True while one game's stats are loading; keeps handleGameStatsLoadQueue to a single request
     * at a time.
     */
    private boolean queueRunning = false;
    /**
     * Set once the load queue is first found empty; from then on the win-percentage sort uses
     * loaded stats instead of the PlayCounts estimate.
     */
    private boolean allStatsLoaded = false;
    /**
     * Row holders waiting for their game's stats, served first in, first out. A holder may have
     * been rebound to another game by the time it is served, so its gameId is read only then.
     */
    private ArrayList<GameItemViewHolder> gameStatsLoadQueue = new ArrayList<>();
    private final PlayerOverviewActivity mActivity;
    private Player mPlayer;
    /**
     * Weekly play minutes for the graph. It is created lazily in createPlaysGraph and then cleared
     * and refilled in place, so the graph keeps receiving the same list object.
     */
    private ArrayList<Integer> playMinutesPerWeek;

    /**
     * Summary counts written by the background task in loadPlayer and read when the header is
     * bound after the posted refresh.
     */
    private int countPlays;
    private int countStatsPlays;
    private int countIgnoredPlays;
    private int countWins;
    /**
     * h-index computed in loadPlayer: the largest n such that n games each have at least n plays.
     */
    private int playerHIndex;
    private int countLocations;
    private boolean taggingActive;
    private boolean enableAvatars;
    /**
     * True from the start of loadPlayer until its results are posted; while set, the header shows
     * an ellipsis in place of counts.
     */
    private boolean loadingData;
    private DataLoader loader;
    /**
     * Fallback text for a missing score, read from resources in loadPlayer; noneIfEmpty returns
     * it.
     */
    private String noneString;
    /**
     * Overwritten in the constructor by the stored sort or MOST_PLAYS, so this initial value is
     * never used for sorting.
     */
    private AppUtils.SortOption selectedSort = AppUtils.SortOption.ALPHABETICAL;

    /**
     * Shared-preference key under which the chosen sort option's enum name is stored.
     */
    private final String SORT_STATE_PREF = "PlayerOverviewGameSortState";

    /**
     * The most recently bound header holder; the stats queue and the layout listener draw into it
     * later.
     */
    PlayerOverviewHolder playerOverviewHolder;

    /**
     * Loads the player's data as soon as the adapter is built; rows show placeholders until
     * loadPlayer posts its results.
     */
    public MyPlayerOverviewRecyclerViewAdapter(PlayerOverviewActivity activity, Player player, DataLoader dataLoader) {
        mActivity = activity;
        mPlayer = player;
        taggingActive = AppUtils.hasTagging(activity);
        enableAvatars = true;
        loader = dataLoader;

        // The stored value is an enum name. A missing value falls back to MOST_PLAYS, and a name
        // that no longer matches a constant makes valueOf throw IllegalArgumentException, which is
        // caught and also mapped to MOST_PLAYS.
        try {
            final String selectedSortText = AppUtils.getSharedPreferenceString(activity, SORT_STATE_PREF, AppUtils.SortOption.MOST_PLAYS.name());
            selectedSort = AppUtils.SortOption.valueOf(selectedSortText);
        } catch (IllegalArgumentException e) {
            selectedSort = AppUtils.SortOption.MOST_PLAYS;
        }

        // Called after the sort is restored, because loadPlayer decides from selectedSort whether
        // one or two list queries are needed.
        loadPlayer();
    }

    /**
     * Fills the header's plays graph with one bar per week of play counts and, when no stats load
     * is running, requests play minutes per day to add the play-time series. Does nothing when no
     * header holder has been bound yet.
     */
    private void createPlaysGraph(DataLoader loader, PlayerOverviewHolder itemHolder) {
        if (itemHolder != null) {
            itemHolder.graphView.setWeekGraph(true);
            itemHolder.graphView.setInDarkMode(AppUtils.inDarkMode(mActivity));

            // Graph mode 0 draws counts and play time, 1 only counts, 2 only play time; the title
            // text follows the same mode.
            int graphViewMode = AppUtils.getSharedPreferenceInt(mActivity, "PlayerOverviewGraphViewMode",0);
            itemHolder.graphView.setDrawPlayTime(graphViewMode == 0 || graphViewMode == 2);
            itemHolder.graphView.setHidePlayCount(graphViewMode == 2);

            if (graphViewMode == 0) { itemHolder.playsLastMonthsTitle.setText(R.string.plays_and_time_last_six_months); }
            else if (graphViewMode == 1) { itemHolder.playsLastMonthsTitle.setText(R.string.plays_last_six_months); }
            else if (graphViewMode == 2) { itemHolder.playsLastMonthsTitle.setText(R.string.play_time_last_six_months); }

            // Each tap cycles the mode 0 to 1 to 2 and back to 0, saving it so the choice persists
            // across screens, then redraws.
            itemHolder.graphView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int newGraphViewMode = AppUtils.getSharedPreferenceInt(mActivity,"PlayerOverviewGraphViewMode",0);
                    newGraphViewMode++;
                    if (newGraphViewMode > 2) { newGraphViewMode = 0; }
                    AppUtils.setSharedPreferenceInt(mActivity, "PlayerOverviewGraphViewMode", newGraphViewMode);

                    itemHolder.graphView.setDrawPlayTime(newGraphViewMode == 0 || newGraphViewMode == 2);
                    itemHolder.graphView.setHidePlayCount(newGraphViewMode == 2);

                    if (newGraphViewMode == 0) { itemHolder.playsLastMonthsTitle.setText(R.string.plays_and_time_last_six_months); }
                    else if (newGraphViewMode == 1) { itemHolder.playsLastMonthsTitle.setText(R.string.plays_last_six_months); }
                    else if (newGraphViewMode == 2) { itemHolder.playsLastMonthsTitle.setText(R.string.play_time_last_six_months); }

                    itemHolder.graphView.invalidate();
                }
            });

            // Day keys in the maps returned by the loader are looked up with this year-month-day
            // pattern, so the format must match the loader's keys.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);

            // The range ends today at 10:00 with seconds and milliseconds cleared.
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.set(Calendar.HOUR_OF_DAY, 10);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);

            // The start walks back to this week's Monday, then back 25 more weeks. Example: on a
            // Wednesday it steps back 2 days, then 175 more, giving 26 Monday-based weeks whose
            // last week runs past today; days after today simply find no entry and add zero.
            Calendar startCalendar = (Calendar)endCalendar.clone();
            while (startCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                startCalendar.add(Calendar.DATE, -1);
            }
            startCalendar.add(Calendar.DATE, (graphWeekCount-1)*-7);

            // Play counts per day for this player in the range, keyed by the date pattern above;
            // days without plays are absent from the map.
            HashMap<String, Integer> playActivity = loader.getPlayCountPerDate(startCalendar.getTime(), endCalendar.getTime(), null, mPlayer.getId());
            ArrayList<Integer> playCountsPerWeek = new ArrayList<>();
            int totalWeekPlayCount = 0;

            // Every seventh day closes the running week total and records the next week's Monday,
            // so playDates holds one start date per bar and playCountsPerWeek ends with one total
            // per bar.
            Calendar loopCalendar = (Calendar)startCalendar.clone();
            ArrayList<Calendar> playDates = new ArrayList<>();
            playDates.add((Calendar)loopCalendar.clone());

            for (int i=0; i< graphWeekCount*7; i++) {
                if (i > 0 && i%7 == 0) {
                    playCountsPerWeek.add(totalWeekPlayCount);
                    playDates.add((Calendar)loopCalendar.clone());
                    totalWeekPlayCount = 0;
                }

                String dateKey = sdf.format(loopCalendar.getTime());
                Integer todayPlayCount = playActivity.get(dateKey);

                totalWeekPlayCount += (todayPlayCount == null) ? 0 : todayPlayCount;
                loopCalendar.add(Calendar.DATE, 1);
            }
            // The final week is closed after the loop, because the loop only closes a week when
            // the next one begins.
            playCountsPerWeek.add(totalWeekPlayCount);

            itemHolder.graphView.setNumberOfBars(playCountsPerWeek.size());
            itemHolder.graphView.setPlayDates(playDates);
            itemHolder.graphView.setPlayCounts(playCountsPerWeek);

            // Created once; later calls reuse the same list so the graph and the duration callback
            // share it.
            if (playMinutesPerWeek == null) {
                playMinutesPerWeek = new ArrayList<>();
            }

            // The duration request is made only when no game-stats load is in progress, and it is
            // given statsForGames.
            if (!queueRunning) {
                loader.getPlayDurationPerDate(statsForGames, null, mPlayer, startCalendar, endCalendar, new DataLoader.PlayDurationCalculatorCallback() {
                    @Override
                    public void playDurationPerDate(HashMap<String, Integer> minutesPlayedPerDate) {
                        // Cleared before refilling so repeated callbacks do not append a second
                        // set of weeks.
                        playMinutesPerWeek.clear();

                        int totalWeekPlayMinutes = 0;
                        // A fresh copy of the start date, because the outer loop has already moved
                        // its own calendar to the end of the range.
                        Calendar loopCalendar = (Calendar)startCalendar.clone();

                        for (int i=0; i< graphWeekCount*7; i++) {
                            if (i > 0 && i%7 == 0) {
                                playMinutesPerWeek.add(totalWeekPlayMinutes);
                                totalWeekPlayMinutes = 0;
                            }

                            String dateKey = sdf.format(loopCalendar.getTime());
                            Integer minutesOnDay = minutesPlayedPerDate.get(dateKey);

                            totalWeekPlayMinutes += (minutesOnDay == null) ? 0 : minutesOnDay;
                            loopCalendar.add(Calendar.DATE, 1);
                        }
                        // Closes the final week, matching the count series above so both series
                        // have the same number of bars.
                        playMinutesPerWeek.add(totalWeekPlayMinutes);

                        itemHolder.graphView.setPlayMinutes(playMinutesPerWeek);
                        // postInvalidate schedules the redraw on the UI thread, so it may be
                        // called from any thread.
                        itemHolder.graphView.postInvalidate();
                    }
                });
            }
        }
    }

    /**
     * Converts an adapter position to a list index by skipping the header at position 0.
     */
    private PlayCounts getCountsForGame(int position) {
        return sortedGames.get(position-1);
    }

    /**
     * Loads stats for one queued game at a time. Each completion callback clears queueRunning and
     * calls this method again, so the queue drains as a chain of sequential loads.
     */
    private void handleGameStatsLoadQueue() {
        if (!queueRunning) {
            queueRunning = true;
            // An empty queue means every bound game has stats. queueRunning is still true during
            // this createPlaysGraph call, so it rebuilds the weekly counts but does not request
            // play durations.
            if (gameStatsLoadQueue.size() == 0) {
                createPlaysGraph(loader, playerOverviewHolder);
                queueRunning = false;
                allStatsLoaded = true;

                // Only the win-percentage order depends on loaded stats, so only that sort is
                // redone, and the change is signalled for rows 1 through sortedGames.size().
                if (selectedSort == AppUtils.SortOption.WIN_PERCENTAGE) {
                    sortGames();
                    notifyItemRangeChanged(1, sortedGames.size());
                }

                return;
            }

            // Takes the oldest waiting holder.
            final GameItemViewHolder itemHolder = gameStatsLoadQueue.remove(0);

            // A game that already has an entry, loaded or still loading, is skipped; the flag is
            // cleared first so the recursive call can take the next holder.
            if (statsForGames.get(itemHolder.gameId) != null) {
                queueRunning = false;
                handleGameStatsLoadQueue();
                return;
            }

            // The stats object reports back through the callback, which fills the row and then
            // moves on to the next queued holder.
            BGSGameStats stats = new BGSGameStats(mActivity, itemHolder.gameId, new BGSGameStats.GameStatsCallback() {
                @Override
                public void gameStatsLoaded(BGSGameStats gameStats) {
                    // The holder may have been recycled for another game while loading, so the
                    // details are written only when the loaded game's id still matches the
                    // holder's gameId and the stats report as loaded.
                    if (gameStats.statsLoaded() && itemHolder.gameId != null && itemHolder.gameId.equals(gameStats.getGame(mActivity).getId())) {
                        setGameDetails(itemHolder, gameStats);
                    }

                    queueRunning = false;
                    handleGameStatsLoadQueue();
                }
            });
            // The entry is stored even before loading finishes, so later binds of the same game
            // find it and do not queue it again.
            statsForGames.put(itemHolder.gameId, stats);
        }
    }

    /**
     * Counts this player's games and plays on a single background thread, then posts the results
     * to the main looper, where the list is replaced, sorted and refreshed.
     */
    private void loadPlayer() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        loadingData = true;

        ProgressBar loadingProgressBar = mActivity.findViewById(R.id.loadingProgress);
        // The activity's progress bar, if present in its layout, is shown until the posted result
        // hides it.
        if (loadingProgressBar != null) { loadingProgressBar.setVisibility(View.VISIBLE); }

        executor.execute(() -> {
            // Games in most-plays order, which the h-index loop needs. Example with play counts
            // 10, 5, 3, 2: positions 1, 2 and 3 each have at least that many plays, and position 4
            // has only 2, so the h-index is 3.
            ArrayList<PlayCounts> playStatsFromDb = loader.getPlayStatsPerGameForPlayer(mPlayer, AppUtils.SortOption.MOST_PLAYS);
            int countHIndex = 0;
            int index = 0;
            for (PlayCounts games : playStatsFromDb) {
                index ++;
                if (games.playCount >= index) {
                    countHIndex = index;
                }
            }
            playerHIndex = countHIndex;

            ArrayList<PlayCounts> gamesFromDb;
            // The first query is reused when the saved sort is already MOST_PLAYS; any other sort
            // needs a second query in that order.
            if (selectedSort == AppUtils.SortOption.MOST_PLAYS) { gamesFromDb = playStatsFromDb; }
            else { gamesFromDb = loader.getPlayStatsPerGameForPlayer(mPlayer, selectedSort); }

            noneString = mActivity.getString(R.string.score_none);

            // Every play of this player, used for the totals shown in the header.
            List<Play> playsFromDb = loader.getPlaysForPlayerId(mPlayer.getId(), null, null);
            HashSet<Long> locationIds = new HashSet<>();
            int tmpCountPlays = 0;
            int tmpCountStatsPlays = 0;
            int tmpCountIgnoredPlays = 0;
            int tmpCountWins = 0;
            // Plays marked to ignore only add to the ignored count, and plays marked as having no
            // win or loss add to neither the ignored count nor the stats plays. Any other play
            // counts once toward stats plays unless this player's score is flagged NPC, and once
            // toward wins if their score is a win.
            for (Play play : playsFromDb) {
                tmpCountPlays++;

                if (play.getPlayLocationId() != null) {
                    locationIds.add(play.getPlayLocationId());
                }

                if (play.getPlayLocationId() != null) {
                    locationIds.add(play.getPlayLocationId());
                }
                if (play.getIgnoreStats()) {
                    tmpCountIgnoredPlays++;
                } else if (!play.isNoWinLose()) {
                    boolean isNpc = false;
                    for (Play.PlayerScore playerScore : play.getScores()) {
                        if (mPlayer.getId().equals(playerScore.getPlayerId())) {
                            Object isNpcValue = AppUtils.valueForKeyInMetaData("isNpc", playerScore.getMetaData());
                            // Only an Integer metadata value of exactly 1 marks the player as an
                            // NPC in that play; any other value or type counts as not an NPC.
                            isNpc = isNpcValue instanceof Integer && (int)isNpcValue == 1;
                            if (!isNpc && playerScore.getWin()) {
                                tmpCountWins++;
                                // Stops after the first winning score for this player, so a play
                                // adds at most one win.
                                break;
                            }
                        }
                    }

                    if (!isNpc) {
                        tmpCountStatsPlays++;
                    }
                }
            }
            // The totals are copied to the fields only after the whole loop, so the fields never
            // hold partial sums.
            countPlays = tmpCountPlays;
            countStatsPlays = tmpCountStatsPlays;
            countIgnoredPlays = tmpCountIgnoredPlays;
            countWins = tmpCountWins;
            countLocations = locationIds.size();

            // Adapter data and views are changed on the main thread; sortGames runs again here so
            // ALPHABETICAL and WIN_PERCENTAGE orders are applied to the fresh list.
            handler.post(() -> {
                loadingData = false;
                if (loadingProgressBar != null) { loadingProgressBar.setVisibility(View.GONE); }
                sortedGames = gamesFromDb;
                sortGames();
                notifyDataSetChanged();
            });
        });
        executor.shutdown();
    }

    /**
     * Returns noneString when the score is null or its text is empty, otherwise the score's own
     * text.
     */
    private String noneIfEmpty(BGSScore score) {
        if (score == null) { return noneString; }
        String scoreString = score.getScoreString();
        return "".equals(scoreString) ? noneString : scoreString;
    }

    /**
     * Fills a game row from loaded stats: win percentage, play count, and either the win count
     * (games without points) or best and average scores, highlighting the best cell when this
     * player holds a top result.
     */
    private void setGameDetails(@NonNull final GameItemViewHolder holder, BGSGameStats stats) {
        Integer winPercentage = stats.getWinPercentageForPlayer(mPlayer);
        // A dash is shown when every play of this game by the player is ignored or no percentage
        // is available, so a zero count never shows as a percentage.
        if (stats.getPlayMinusIgnoredCountForPlayer(mPlayer) == 0 || winPercentage == null) {
            holder.mWinPercentageText.setText("-");
        } else {
            String winPercentString = String.format(mActivity.getString(R.string.win_percentage_value), winPercentage);
            holder.mWinPercentageText.setText(winPercentString);
        }

        holder.mPlayCountText.setText(String.format("%1$d", stats.getPlayCountForPlayer(mPlayer)));

        // Recycled holders can keep a highlight or player-count text from a previous game, so both
        // are reset before deciding again.
        holder.mBestText.setBackground(null);
        holder.mPlayerCountText.setText("");

        if (stats.getGame(mActivity) != null && stats.getGame(mActivity).getNoPoints()) {
            int countWon = stats.getWinCountForPlayer(mPlayer);
            // Text for wins
            String winsString = mActivity.getString(countWon == 1 ? R.string.n_win : R.string.n_wins);
            holder.mBestText.setText(String.format(winsString, countWon));
            holder.mAverageText.setText("");

            // The win count is highlighted when this player is among those with the most wins in
            // this game.
            if (stats.getPlayerIdsWithMostWins().contains(mPlayer.getId())) {
                Drawable bubbleBackgroundLight = ContextCompat.getDrawable(mActivity, R.drawable.bubble_background_light);
                holder.mBestText.setBackground(bubbleBackgroundLight);
            }
        } else {
            // Text for score
            BGSScore bestScore = stats.getBestScoreForPlayer(mPlayer);
            holder.mBestText.setText(noneIfEmpty(bestScore));
            holder.mAverageText.setText(noneIfEmpty(stats.getAverageScoreForPlayer(mPlayer)));

            // The best cell is highlighted when this player shares the overall best score.
            // Otherwise each player count is checked in ascending order, and the cell is
            // highlighted when the player holds the best score for that count with the same value
            // as their own best.
            if (stats.getBestScore().getAllPlayerIds().contains(mPlayer.getId())) {
                Drawable bubbleBackgroundLight = ContextCompat.getDrawable(mActivity, R.drawable.bubble_background_light);
                holder.mBestText.setBackground(bubbleBackgroundLight);
            } else {
                List<Integer> playerCounts = new ArrayList<>(stats.getPlayerCounts());
                Collections.sort(playerCounts);
                for (Integer pCount : playerCounts) {
                    BGSScore scoreForCount = stats.getBestScoreForPlayerCount(pCount);
                    if (scoreForCount.getAllPlayerIds().contains(mPlayer.getId()) && scoreForCount.getScore().equals(bestScore.getScore())) {
                        Drawable bubbleBackgroundLight = ContextCompat.getDrawable(mActivity, R.drawable.bubble_background_light);
                        holder.mBestText.setBackground(bubbleBackgroundLight);
                        // Written on every match, so the largest matching count is what remains;
                        // with matches at 2 and 4 players, the row shows the text for 4.
                        holder.mPlayerCountText.setText(String.format(mActivity.getString(R.string.n_p_playercount), pCount));
                    }
                }
            }
        }
    }

    /**
     * Refreshes all three sortable headers so only the active sort is underlined, and rebinds
     * their click actions.
     */
    private void setGameListHeaders(PlayerOverviewHolder holder) {
        setUnderlineAndAction(holder, holder.playerHeader, AppUtils.SortOption.ALPHABETICAL);
        setUnderlineAndAction(holder, holder.playCountHeader, AppUtils.SortOption.MOST_PLAYS);
        setUnderlineAndAction(holder, holder.winPercentageHeader, AppUtils.SortOption.WIN_PERCENTAGE);
        holder.winPercentageHeader.setText(String.format(mActivity.getString(R.string.scores_header_win_percentage)));
    }

    /**
     * Underline is switched with bit operations so other paint flags on the header stay as they
     * are.
     */
    private void setUnderlineAndAction(final PlayerOverviewHolder itemHolder, TextView header, final AppUtils.SortOption sortOption) {
        if (selectedSort == sortOption) {
            header.setPaintFlags(header.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            header.setPaintFlags(header.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        // Tapping a header stores the new sort, redraws the underlines and replaces the game list
        // with a fresh query in that order; setGames then sorts and refreshes it.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedSort = sortOption;
                AppUtils.setSharedPreferenceString(mActivity, SORT_STATE_PREF, selectedSort.name());

                setGameListHeaders(itemHolder);

                setGames(loader.getPlayStatsPerGameForPlayer(mPlayer, selectedSort));
            }
        });
    }

    /**
     * Opens the full-size player image; nothing happens when the player has no image URI.
     */
    private void showLargePlayerImage() {
        String uri = mPlayer.getPlayerImageUri(mActivity);
        if (uri == null) { return;  }

        Intent intent = new Intent(mActivity, ImageViewerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("imageUri", uri);
        bundle.putString("title", mPlayer.getName());
        intent.putExtras(bundle);

        mActivity.startActivity(intent);
    }

    /**
     * Sorts sortedGames in place by selectedSort. MOST_PLAYS has no branch here and keeps the
     * order the loader returned.
     */
    private void sortGames() {
        final Collator collator = Collator.getInstance();

        if (selectedSort == AppUtils.SortOption.ALPHABETICAL) {
            // Leading words returned by articlesForSorting are dropped by sortableName before
            // comparing, and the Collator compares in the default locale's order.
            final String[] ignorePrefixes = AppUtils.articlesForSorting(mActivity);
            Collections.sort(sortedGames, new Comparator<PlayCounts>() {
                @Override
                public int compare(PlayCounts playCounts, PlayCounts playCounts2) {
                    return collator.compare(AppUtils.sortableName(playCounts.name, ignorePrefixes), AppUtils.sortableName(playCounts2.name, ignorePrefixes));
                }
            });
        }
        else if (selectedSort == AppUtils.SortOption.WIN_PERCENTAGE) {
            // With all stats loaded, games are ordered by the player's loaded win percentage,
            // highest first, treating a missing entry or value as 0; equal percentages put the
            // game with more non-ignored plays first.
            if (allStatsLoaded) {
                // Sort based on win percentage
                Collections.sort(sortedGames, new Comparator<PlayCounts>() {
                    @Override
                    public int compare(PlayCounts o1, PlayCounts o2) {
                        BGSGameStats o1Stats = statsForGames.get(o1.objectId);
                        BGSGameStats o2Stats = statsForGames.get(o2.objectId);

                        Integer wp1 = o1Stats == null ? null : o1Stats.getWinPercentageForPlayer(mPlayer);
                        Integer wp2 = o2Stats == null ? null : o2Stats.getWinPercentageForPlayer(mPlayer);
                        int countPlays1 = o1Stats == null ? 0 : o1Stats.getPlayMinusIgnoredCountForPlayer(mPlayer);
                        int countPlays2 = o2Stats == null ? 0 : o2Stats.getPlayMinusIgnoredCountForPlayer(mPlayer);

                        if (wp1 == null) { wp1 = 0; }
                        if (wp2 == null) { wp2 = 0; }

                        if (wp1.equals(wp2)) {
                            return Integer.compare(countPlays2, countPlays1);
                        } else {
                            return wp2.compareTo(wp1);
                        }
                    }
                });
            } else {
                // Before stats are loaded, an estimate from PlayCounts is used. Games with no
                // non-ignored plays go last; others compare realWinCount*100 divided by
                // non-ignored plays. Example: 3 wins in 4 plays is 75 and 1 win in 2 is 50, so the
                // first comes earlier. Equal percentages fall back to more total plays first.
                final String[] ignorePrefixes = AppUtils.articlesForSorting(mActivity);
                Collections.sort(sortedGames, new Comparator<PlayCounts>() {
                    @Override
                    public int compare(PlayCounts o1, PlayCounts o2) {
                        int countPlays1 = o1.playCount - o1.ignoredCount;
                        int countPlays2 = o2.playCount - o2.ignoredCount;

                        if (countPlays1 == 0 && countPlays2 == 0) {
                            return 0;
                        } else if (countPlays1 == 0) {
                            return 1;
                        } else if (countPlays2 == 0) {
                            return -1;
                        }

                        float winPercentage1 = ((float) o1.realWinCount * 100) / (float) countPlays1;
                        float winPercentage2 = ((float) o2.realWinCount * 100) / (float) countPlays2;

                        if (winPercentage2 > winPercentage1) {
                            return 1;
                        } else if (winPercentage1 > winPercentage2) {
                            return -1;
                        } else {
                            return Integer.compare(o2.playCount, o1.playCount);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows or hides the tag section by the tagging setting and rebuilds the tag chips on every
     * call; removeAllViews runs first so rebinding does not duplicate chips.
     */
    private void updateTags(PlayerOverviewHolder holder) {
        if (!taggingActive) {
            holder.taggingSeparator.setVisibility(View.GONE);
            holder.tagsLayout.setVisibility(View.GONE);
            return;
        } else {
            holder.taggingSeparator.setVisibility(View.VISIBLE);
            holder.tagsLayout.setVisibility(View.VISIBLE);
        }

        HashMap<Long, Tag> tags = new HashMap<>();
        final List<Tag> playerTags = mPlayer.getTags();

        holder.tagsContainer.removeAllViews();

        if (playerTags.size() == 0) {
            holder.tagsContainer.setVisibility(View.GONE);
            holder.noTagsSetText.setVisibility(View.VISIBLE);
            holder.editTagsButton.setText(mActivity.getString(R.string.add_ellipsis_button));
        } else {
            holder.noTagsSetText.setVisibility(View.GONE);
            holder.tagsContainer.setVisibility(View.VISIBLE);
            holder.editTagsButton.setText(mActivity.getString(R.string.edit_ellipsis_button));

            for (final Tag tag : playerTags) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                // Inflating with the container as root attaches the chip and returns the
                // container, so the new chip is fetched as the container's last child.
                inflater.inflate(R.layout.tag_view, holder.tagsContainer);

                View tagView = holder.tagsContainer.getChildAt(holder.tagsContainer.getChildCount() - 1);
                TextView tagLabel = tagView.findViewById(R.id.filterBarItemLabel);
                tagLabel.setText(tag.getDisplayName());

                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog message is the date the tag was set, when the player has one;
                        // otherwise the dialog shows no message.
                        final Date tagDate = mPlayer.dateForTag(tag);
                        String tagMessage = null;
                        if (tagDate != null) {
                            tagMessage = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(tagDate);
                        }

                        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                                .setTitle(tag.getDisplayName())
                                .setMessage(tagMessage)
                                .setPositiveButton(AppUtils.warningText(mActivity.getString(R.string.alert_remove_tag_button)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Removing a tag saves the player at once and rebinds the
                                        // list, which rebuilds the chips; tags are then synced
                                        // when the cloud syncer says a sync is due.
                                        mPlayer.removeTag(tag);
                                        mPlayer.saveToDatabase(mActivity);
                                        notifyDataSetChanged();

                                        BGStatsAppComSyncer cloudSyncer = AppUtils.getCloudSyncer(mActivity);
                                        if (cloudSyncer.shouldDoSync()) {
                                            cloudSyncer.syncTagsWithCloud(null);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.alert_cancel_button, null)
                                .create();

                        dialog.show();
                    }
                });
            }
        }


        // Opens the tag selector in editor mode for this player, identified by class name and
        // UUID; the result returns to the activity under the tag-selector request code.
        holder.editTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, PopupActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.TAG_SELECTOR);
                bundle.putString("dataClassName", mPlayer.getClass().getSimpleName());
                bundle.putString("dataClassUuid", mPlayer.getUuid());
                bundle.putBoolean("isEditor", true);
                bundle.putBoolean("isFilterAnd", false);
                bundle.putBoolean("isAdvanced", false);
                bundle.putBoolean("isNegative", false);
                bundle.putString("tagType", "Player");
                bundle.putLongArray("preselectedTagIds", new long[0]);
                bundle.putBoolean("isFilterPopup", false);
                intent.putExtras(bundle);

                mActivity.startActivityForResult(intent, MainActivity.ACTIVITY_RESULT_TAG_SELECTOR);
            }
        });
    }

    /**
     * One row per game plus the header and the footer, so an empty list still yields 2 rows.
     */
    @Override
    public int getItemCount() {
        return sortedGames.size()+2;
    }

    /**
     * Example with 3 games: position 0 is the header, positions 1 to 3 are games and position 4 is
     * the footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_GAME_HEADER;
        } else if (position == sortedGames.size()+1) {
            return TYPE_GAME_FOOTER;
        } else {
            return TYPE_GAME_ITEM;
        }
    }

    /**
     * Binds either a game row or the header; the footer needs no binding.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder vHolder, int position) {
        if (vHolder instanceof GameItemViewHolder) {
            final GameItemViewHolder holder = (GameItemViewHolder) vHolder;
            final PlayCounts playCounts = getCountsForGame(position);
            // The game id is stored on the holder so asynchronous stats results can be matched to
            // the row it now shows.
            holder.gameId = playCounts.objectId;

            holder.mGameName.setText(playCounts.name);
            // Loaded stats fill the row at once; otherwise placeholders are shown, and the game is
            // queued only when it has no entry yet, since a pending entry will finish on its own.
            BGSGameStats stats = statsForGames.get(holder.gameId);
            if (stats != null && stats.statsLoaded()) {
                setGameDetails(holder, stats);
            }
            else {
                if (stats == null) {
                    gameStatsLoadQueue.add(holder);
                    handleGameStatsLoadQueue();
                }

                holder.mWinPercentageText.setText("-");
                holder.mPlayCountText.setText(String.format("%1$d", playCounts.playCount));
                holder.mBestText.setText("...");
                holder.mAverageText.setText("...");
                holder.mBestText.setBackground(null);
                holder.mPlayerCountText.setText("");
            }

            // Tapping the row opens the game's overview with a filter already set to this player.
            holder.mView.findViewById(R.id.playerScore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, GameOverviewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("gameId", holder.gameId);

                    FilterSettings initialFilter = new FilterSettings();
                    initialFilter.setFilterActive(true);
                    initialFilter.getFilteredPlayerIds().add(mPlayer.getId());
                    bundle.putSerializable("filterSettings", initialFilter);

                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });
        }
        else if (vHolder instanceof PlayerOverviewHolder) {
            final PlayerOverviewHolder holder = (PlayerOverviewHolder) vHolder;
            // Stored so the stats queue and the layout listener can draw into the header after
            // this bind.
            playerOverviewHolder = holder;

            holder.showPlays.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("fragmentToView", MainActivity.FragmentToView.PLAYS);
                    bundle.putLong("playerId", mPlayer.getId());
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            });

            Drawable arrow = ContextCompat.getDrawable(mActivity, R.drawable.menu_show_detail);
            // setCompoundDrawables uses the drawable's bounds as given, so bounds are set here to
            // a quarter of the intrinsic size.
            arrow.setBounds(0, 0, (int) (arrow.getIntrinsicWidth() * 0.25), (int) (arrow.getIntrinsicHeight() * 0.25));
            holder.showPlays.setCompoundDrawables(null, null, arrow, null);

            holder.showNotes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showPlayerNotes();
                }
            });
            Drawable notes = ContextCompat.getDrawable(mActivity, mPlayer.hasNotes() ? R.drawable.menu_notes : R.drawable.menu_notes_add);
            notes.setBounds(0, 0, (int) (notes.getIntrinsicWidth() * 0.3), (int) (notes.getIntrinsicHeight() * 0.3));
            holder.showNotes.setCompoundDrawables(notes, null, null, null);

            holder.showOnBgg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { mActivity.showOnBgg(v); }
            });
            // The button bound to showOnBgg is enabled and fully opaque only when the player has a
            // non-empty BGG name; otherwise it is disabled and half transparent.
            holder.showOnBgg.setEnabled(mPlayer.getBggName() != null && mPlayer.getBggName().length() > 0);
            holder.showOnBgg.setAlpha(mPlayer.getBggName() != null && mPlayer.getBggName().length() > 0 ? 1.0f : 0.5f);

            if (enableAvatars) {
                // Draws either the player's image or an avatar; the returned avatar, when not
                // null, is what the image viewer shows on tap.
                final Avatar avatar = AvatarHelper.drawPlayerImageOrAvatar(mActivity, null, mPlayer, holder.playerAvatarView, holder.playerImageView, 75, false, false);

                holder.playerImageWrapper.setOnClickListener(view -> {
                        if (avatar != null) {
                            Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("avatarJson", avatar.jsonValue().toString());
                            bundle.putLong("playerId", mPlayer.getId());
                            bundle.putString("title", mPlayer.getName());
                            intent.putExtras(bundle);

                            mActivity.startActivity(intent);
                        } else {
                            showLargePlayerImage();
                        }
                });
            } else {
                // Without avatars, a stored image is drawn round with a one-pixel border and opens
                // full size on tap; with no image, a default picture is shown and the tap action
                // removed.
                Bitmap image = mPlayer.getPlayerImage(mActivity);

                if (image != null) {
                    RoundImage rImage = new RoundImage(image);
                    rImage.setBorderColor(ContextCompat.getColor(mActivity, R.color.colorPrimary));
                    rImage.setBorderWidth(1);

                    holder.playerImageView.setImageDrawable(rImage);

                    holder.playerImageWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLargePlayerImage();
                        }
                    });
                } else {
                    holder.playerImageView.setImageResource(R.drawable.player_default_image);
                    holder.playerImageWrapper.setOnClickListener(null);
                }
            }

            holder.bggName.setText(mPlayer.getBggName()!=null ? mPlayer.getBggName() : "");
            // While loading, the counts show an ellipsis; afterwards the ignored count is appended
            // to the total when there are any.
            if (loadingData) {
                holder.valuePlays.setText("\u2026");
                holder.bubble.setText("\u2026");
            } else {
                String playsString = String.format("%1$d", countPlays);
                if (countIgnoredPlays > 0) {
                    playsString += " (" + String.format(mActivity.getString(R.string.label_count_ignored), countIgnoredPlays) + ")";
                }
                holder.valuePlays.setText(playsString);
                holder.bubble.setText(String.format("%1$d", countPlays));
            }

            // Whether anonymous players are counted is read from a stored setting.
            boolean showAnonymous = AppUtils.getSharedPreferenceBool(mActivity, "PieChartShowAnonymous", false);
            HashMap<String, BigDecimal> opponentsWithCounts = loader.getPlayCountPerPlayer(mPlayer, false, showAnonymous);

            ArrayList<String> playerNames = new ArrayList<>();
            ArrayList<BigDecimal> playerCounts = new ArrayList<>();
            int maxPlayerCount = 0;
            // Opponents are walked in descending order of play count; the largest count sets the
            // bar chart's scale.
            for (String key : AppUtils.sortByValueDesc(opponentsWithCounts).keySet()) {
                playerNames.add(key);
                BigDecimal playCount = opponentsWithCounts.get(key);
                if (playCount == null) { continue; }
                maxPlayerCount = Math.max(maxPlayerCount, playCount.intValue());
                playerCounts.add(playCount);
            }
            int countPlayers = opponentsWithCounts.size();

            HashMap<String, BigDecimal> locationsWithCounts = loader.getPlayCountPerLocation(mPlayer);
            ArrayList<String> locationNames = new ArrayList<>();
            ArrayList<BigDecimal> locationCounts = new ArrayList<>();
            boolean unknownLocation = false;
            // A null key holds plays without a location. It is shown under a no-location label but
            // not counted: with 3 keys including null, the label shows 2 locations.
            for (String key : locationsWithCounts.keySet()) {
                if (key == null) {
                    //noinspection ConstantConditions
                    locationNames.add(mActivity.getString(R.string.no_location));
                    unknownLocation = true;
                } else {
                    locationNames.add(key);
                }
                locationCounts.add(locationsWithCounts.get(key));
            }
            final int countLocations = locationsWithCounts.size() - (unknownLocation ? 1 : 0);

            holder.labelPlayers.setText(String.format("%1$s: %2$d", mActivity.getString(R.string.players_header), countPlayers));
            holder.labelLocations.setText(String.format("%1$s: %2$d", mActivity.getString(R.string.locations_header), countLocations));

            // Integer division truncates: 7 wins in 9 stats plays shows 77%. With no stats plays a
            // dash is shown, so the division never runs on zero.
            if (countStatsPlays > 0) {
                int win_percentage = (countWins * 100) / countStatsPlays;
                holder.valueWinPercentage.setText(loadingData ? "\u2026" : String.format("%1$d%%", win_percentage));
            } else {
                holder.valueWinPercentage.setText("-");
            }

            holder.valueHIndex.setText(loadingData ? "\u2026" : String.format("%1$d", playerHIndex));
            // Tapping the h-index explains it in a dialog with the current value.
            holder.valueHIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.alert_hindex_title)
                            .setMessage(String.format(mActivity.getString(R.string.h_index_explanation_string), playerHIndex))
                            .setPositiveButton(R.string.alert_OK, null)
                            .create()
                            .show();
                }
            });

            // The metadata user names, where set and non-empty, are joined into one line with a
            // separator between them.
            StringBuilder accountNames = new StringBuilder();

            String bgaUsername = (String) AppUtils.valueForKeyInMetaData("bgaUsername", mPlayer.getMetaData());
            String yucataUsername = (String) AppUtils.valueForKeyInMetaData("yucataUsername", mPlayer.getMetaData());
            if (bgaUsername != null && bgaUsername.length() > 0) {
                accountNames.append("BGA: "); accountNames.append(bgaUsername);
            }
            if (yucataUsername != null && yucataUsername.length() > 0) {
                if (accountNames.length() > 0) { accountNames.append("  |  "); }
                accountNames.append("Yucata: "); accountNames.append(yucataUsername);
            }

            holder.accountNames.setText(accountNames);

            // Opponents are shown as the horizontal bar chart below, and this pie is kept
            // invisible.
            holder.piePlayedWith.setVisibility(View.INVISIBLE);

            holder.valueGames.setText(loadingData ? "\u2026" : String.format("%1$d", sortedGames.size()));

            // The location pie is sorted by size, labels at most 4 slices with percentages, and
            // colors slices across a hue range from a blue base.
            holder.pieLocations.setLabels(locationNames);
            holder.pieLocations.setValues(locationCounts);
            holder.pieLocations.setBaseColor(Color.argb(255, 80, 155, 255));
            holder.pieLocations.setHueRange(125);
            holder.pieLocations.setSortBySize(true);
            holder.pieLocations.setMaxLabels(4);
            holder.pieLocations.setDrawPercentages(true);
            holder.pieLocations.setTitle(mActivity.getString(R.string.locations));

            updateTags(holder);

            final int finalMaxPlayerCount = maxPlayerCount;

            // The bar chart needs the header's laid-out width, so it is built in a global-layout
            // listener that removes itself after the first call and draws once per bind.
            if (!loadingData) {
                // Create horizontal bar chart, but do it after the view is set-up so that we can use its width
                ViewTreeObserver vto = holder.view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        HorizontalBarChart.createBarChart(mActivity, playerOverviewHolder.barChartLayout, playerNames, playerCounts, finalMaxPlayerCount, 6, false, mActivity.getString(R.string.played_with));
                        playerOverviewHolder.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            } else {
                // While data is loading, an empty chart is drawn so the section keeps its place.
                HorizontalBarChart.createBarChart(mActivity, holder.barChartLayout, new ArrayList<>(), new ArrayList<>(), maxPlayerCount, 6, false, mActivity.getString(R.string.played_with));
            }

            // Each header bind rebuilds the weekly graph.
            createPlaysGraph(loader, holder);

            // Headers are bound last so their underline reflects the current sort.
            setGameListHeaders(holder);
        }
    }

    /**
     * An unknown view type throws, since only the three codes above are ever returned by
     * getItemViewType.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_GAME_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_player_overview_game, parent, false);
            return new GameItemViewHolder(view);
        } else if (viewType == TYPE_GAME_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_player_main, parent, false);
            return new PlayerOverviewHolder(view);
        } else if (viewType == TYPE_GAME_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_list_footer, parent, false);
            return new FooterViewHolder(view);
        }

        throw new RuntimeException("there is not type that matches the type " + viewType);
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of one game row plus the id of the game it currently shows.
     */
    public class GameItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mGameName;
        public final TextView mWinPercentageText;
        public final TextView mPlayCountText;
        public final TextView mAverageText;
        public final TextView mBestText;
        public final TextView mPlayerCountText;
        public final View mBottomLine;

        /**
         * Null until the holder is first bound; rewritten on every bind, which is how stale stats
         * callbacks are detected.
         */
        public Long gameId;

        public GameItemViewHolder(View view) {
            super(view);
            mView = view;

            mGameName = view.findViewById(R.id.gameName);
            mWinPercentageText = view.findViewById(R.id.winPercentage);
            mPlayCountText = view.findViewById(R.id.playCount);
            mAverageText = view.findViewById(R.id.average);
            mBestText = view.findViewById(R.id.best);
            mPlayerCountText = view.findViewById(R.id.playerCount);

            mBottomLine = view.findViewById(R.id.bottomLine);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mGameName.getText() + "'";
        }
    }

    /**
     * Looks up every view of the summary header once, so binding can fill them without repeated
     * searches.
     */
    public class PlayerOverviewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final Button showPlays;
        public final Button showNotes;
        public final Button showOnBgg;
        public final ShapeableImageView playerImageView;
        public final FrameLayout playerAvatarView;
        public final View playerImageWrapper;
        public final TextView bggName;
        public final TextView valuePlays;
        public final TextView valueGames;
        public final TextView labelPlayers;
        public final TextView labelLocations;
        public final TextView valueWinPercentage;
        public final TextView accountNames;
        public final TextView valueHIndex;
        public final TextView bubble;
        public final BGSPieGraph piePlayedWith;
        public final BGSPieGraph pieLocations;
        public final TextView playerHeader;
        public final TextView playCountHeader;
        public final TextView winPercentageHeader;
        public final BGSPlaysGraph graphView;
        public final CardView headerCardView;
        public final View headerBottomLine;
        public final TextView playsLastMonthsTitle;
        public final View taggingSeparator;
        public final View tagsLayout;
        public final FlexboxLayout tagsContainer;
        public final Button editTagsButton;
        public final TextView noTagsSetText;
        public final LinearLayout barChartLayout;

        public PlayerOverviewHolder(View view) {
            super(view);
            this.view = view;

            showPlays = view.findViewById(R.id.showPlays);
            showNotes = view.findViewById(R.id.showNotes);
            showOnBgg = view.findViewById(R.id.showOnBGG);
            playerImageView = view.findViewById(R.id.playerImage);
            playerAvatarView = view.findViewById(R.id.playerAvatarView);
            playerImageWrapper = view.findViewById(R.id.playerImageWrapper);
            bggName = view.findViewById(R.id.bggName);
            valuePlays = view.findViewById(R.id.valuePlays);
            valueGames = view.findViewById(R.id.valueGames);
            labelPlayers = view.findViewById(R.id.labelPlayers);
            labelLocations = view.findViewById(R.id.labelLocations);
            valueWinPercentage = view.findViewById(R.id.valueWinPercentage);
            accountNames = view.findViewById(R.id.accountNames);
            valueHIndex = view.findViewById(R.id.valueHIndex);
            bubble = view.findViewById(R.id.bubble);
            piePlayedWith = view.findViewById(R.id.piePlayedWith);
            pieLocations = view.findViewById(R.id.pieLocations);
            playerHeader = view.findViewById(R.id.playerNameHeader);
            playCountHeader = view.findViewById(R.id.playCountHeader);
            winPercentageHeader = view.findViewById(R.id.winPercentageHeader);
            graphView = view.findViewById(R.id.graphView);
            headerCardView = view.findViewById(R.id.headerCardView);
            headerBottomLine = view.findViewById(R.id.headerBottomLine);
            playsLastMonthsTitle = view.findViewById(R.id.playsLastMonthsTitle);
            taggingSeparator = view.findViewById(R.id.taggingSeparator);
            tagsLayout = view.findViewById(R.id.tagsLayout);
            tagsContainer = view.findViewById(R.id.tagsContainer);
            editTagsButton = view.findViewById(R.id.editTagsButton);
            noTagsSetText = view.findViewById(R.id.noTagsText);
            barChartLayout = view.findViewById(R.id.barChartLayout);
        }

        @Override
        public String toString() {
            return super.toString() + " 'PlayerOverviewHeader'";
        }
    }

    /**
     * Replaces the list, sorts it by the current option and rebinds every row, header and footer
     * included.
     */
    public void setGames(ArrayList<PlayCounts> games) {
        sortedGames = games;
        sortGames();

        notifyDataSetChanged();
    }

    /**
     * Only replaces the player reference; nothing is reloaded or redrawn until the rows are
     * rebound.
     */
    public void setPlayer(Player player) {
        mPlayer = player;
    }
}
