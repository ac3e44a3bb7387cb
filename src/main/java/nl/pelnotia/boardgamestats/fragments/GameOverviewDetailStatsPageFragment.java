/*
 * Fills a detail statistics page for one game from a BGSGameStats object supplied by the hosting
 * GameOverviewActivity. onCreateView inflates the layout, copies the stats subset, selected player
 * count and deep-stats flag from the activity, then calls updateLabels. update swaps in new stats
 * and re-reads the player count before refreshing the same view. updateLabels handles cooperative
 * and competitive games differently. For cooperative games it shows group streaks in one column.
 * For competitive games it picks subjects for a "me" column and a "highest" column. When deep
 * stats are off it shows fixed sample values and a visible example marker instead of computed
 * ones.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Player;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;

public class GameOverviewDetailStatsPageFragment extends Fragment {

    /**
     * Stats subset being shown; stays null until onCreateView or update assigns it, and
     * updateLabels returns early while it is null.
     */
    private BGSGameStats gameStats;
    /**
     * Player-count filter read from the activity; -1 until then, and it is passed unchanged to
     * every per-player-count getter for the bottom rows.
     */
    private int selectedPlayerCount = -1;
    /**
     * Chooses between sample values and computed values. It is read only in onCreateView; update
     * leaves it unchanged.
     */
    private boolean deepstatsActive = false;

    /**
     * Joins the four row captions of the streak and tie rows into one newline-separated message
     * and shows it in a dialog. The OK button has a null listener, so it only dismisses the
     * dialog.
     */
    private void displayStreakLabels() {
        String toDisplay = getString(R.string.longest_win_streak) + "\n";
        toDisplay += getString(R.string.current_win_streak) + "\n";
        toDisplay += getString(R.string.plays_tied_on_score) + "\n";
        toDisplay += getString(R.string.of_which_won);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(toDisplay);
        builder.setPositiveButton(R.string.alert_OK, null);
        builder.create().show();
    }

    private void updateLabels(View parentView) {
        // getView() can be null when update runs before the view exists, and the game lookup needs
        // the activity. Any missing piece leaves the current texts untouched.
        if (parentView == null || gameStats == null || gameStats.getGame(getActivity()) == null) {
            return;
        }
        TextView scoringTypeLabel = parentView.findViewById(R.id.scoringTypeLabel);
        scoringTypeLabel.setText(AppUtils.getScoringStringForGame(getActivity(), gameStats));

        AppUtils.getDetailScreenWidth(getActivity(), false);
        TextView meLabel = parentView.findViewById(R.id.meLabel);
        TextView highestLabel = parentView.findViewById(R.id.highestLabel);
        TextView longestWinStreakLabel = parentView.findViewById(R.id.longestWinStreakLabel);
        TextView longestWinStreakMeValue = parentView.findViewById(R.id.longestWinStreakMeValue);
        TextView longestWinStreakHighestValue = parentView.findViewById(R.id.longestWinStreakHighestValue);
        TextView currentWinStreakLabel = parentView.findViewById(R.id.currentWinStreakLabel);
        TextView currentWinStreakMeValue = parentView.findViewById(R.id.currentWinStreakMeValue);
        TextView currentWinStreakHighestValue = parentView.findViewById(R.id.currentWinStreakHighestValue);
        TextView playsTiedOnScoreLabel = parentView.findViewById(R.id.playsTiedOnScoreLabel);
        TextView playsTiedOnScoreMeValue = parentView.findViewById(R.id.playsTiedOnScoreMeValue);
        TextView playsTiedOnScoreHighestValue = parentView.findViewById(R.id.playsTiedOnScoreHighestValue);
        TextView ofWhichWonLabel = parentView.findViewById(R.id.ofWhichWonLabel);
        TextView ofWhichWonMeValue = parentView.findViewById(R.id.ofWhichWonMeValue);
        TextView ofWhichWonHighestValue = parentView.findViewById(R.id.ofWhichWonHighestValue);
        TextView newPlayersLabel = parentView.findViewById(R.id.newPlayersLabel);
        TextView newPlayersValue = parentView.findViewById(R.id.newPlayersValue);
        TextView newPlayerWinsLabel = parentView.findViewById(R.id.newPlayerWinsLabel);
        TextView newPlayerWinsValue = parentView.findViewById(R.id.newPlayerWinsValue);
        TextView averageRoundsLabel = parentView.findViewById(R.id.averageRoundsLabel);
        TextView averageRoundsValue = parentView.findViewById(R.id.averageRoundsValue);
        TextView startPlayerWinsLabel = parentView.findViewById(R.id.startPlayerWinsLabel);
        TextView startPlayerWinsValue = parentView.findViewById(R.id.startPlayerWinsValue);

        // All four row captions open the same dialog, which lists all four captions together.
        longestWinStreakLabel.setOnClickListener(v -> displayStreakLabels());
        currentWinStreakLabel.setOnClickListener(v -> displayStreakLabels());
        playsTiedOnScoreLabel.setOnClickListener(v -> displayStreakLabels());
        ofWhichWonLabel.setOnClickListener(v -> displayStreakLabels());

        // The cooperative flag decides the column layout. Cooperative games get one shared column,
        // and competitive games get "me" and "highest" columns.
        boolean cooperativeGame = gameStats.getGame(getActivity()).getCooperative();

        // In cooperative games only streaks are shown. The second column is blanked and both tie
        // rows become "-".
        if (cooperativeGame) {
            meLabel.setText(getString(R.string.players));
            highestLabel.setText("");
            if (!deepstatsActive) {
                // Example values shown while deep stats are not active
                String longestWinStreakValue = "6 (Alex)";
                String currentWinStreakValue = "2 (Mila";
                longestWinStreakMeValue.setText(longestWinStreakValue);
                currentWinStreakMeValue.setText(currentWinStreakValue);
            } else {
                // A null streak shows "-". A zero streak omits the player label, so the format
                // gives "0 " with a trailing space. A streak of 3 gives "3 " followed by
                // getPlayerLabel for its players.
                BGSGameStats.Streak longestStreak = gameStats.getLongestWinningStreak(getActivity());
                if (longestStreak != null) {
                    int streakCount = longestStreak.getStreak();
                    String streakPlayerString = "";
                    if (streakCount != 0) {
                        streakPlayerString = AppUtils.getPlayerLabel(getActivity(), longestStreak.getPlayers());
                    }
                    String streakDisplayString = String.format("%1$d %2$s", streakCount, streakPlayerString);
                    longestWinStreakMeValue.setText(streakDisplayString);
                } else {
                    longestWinStreakMeValue.setText("-");
                }
                BGSGameStats.Streak currentStreak = gameStats.getCurrentWinningStreak(getActivity());
                if (currentStreak != null) {
                    int streakCount = currentStreak.getStreak();
                    String streakPlayerString = "";
                    if (streakCount != 0) {
                        streakPlayerString = AppUtils.getPlayerLabel(getActivity(), currentStreak.getPlayers());
                    }
                    String streakDisplayString = String.format("%1$d %2$s", streakCount, streakPlayerString);
                    currentWinStreakMeValue.setText(streakDisplayString);
                } else {
                    currentWinStreakMeValue.setText("-");
                }
            }
            // Tie rows are set to "-" for cooperative games whether or not deep stats are active.
            playsTiedOnScoreMeValue.setText("-");
            ofWhichWonMeValue.setText("-");
            longestWinStreakHighestValue.setText("");
            currentWinStreakHighestValue.setText("");
            playsTiedOnScoreHighestValue.setText("");
            ofWhichWonHighestValue.setText("");
        } else {
            // Label me/highest
            Player me = gameStats.getMe(getActivity());
            // Filtered players take precedence. When the filter yields null or an empty set, the
            // named players of the game are used instead.
            HashSet<Player> players = gameStats.getFilteredPlayers(getActivity());
            if (players == null || players.size() == 0) {
                players = gameStats.getNamedPlayers(getActivity());
            }

            Player myStatsSubject = null;
            Player highestStatsSubject = null;

            // One player puts that player in the "me" column and leaves "highest" as the aggregate
            // column. Two players fill both columns with one player each. Zero or three or more
            // players put me in the first column against the aggregate.
            int namedPlayerCount = players.size();
            if (namedPlayerCount == 1) {
                myStatsSubject = players.iterator().next();
            } else if (namedPlayerCount == 2) {
                // Without me among the two, both columns follow HashSet iteration order, which is
                // not fixed. With me present, me is removed from the set it got back so the single
                // remaining element is the other player.
                if (!players.contains(me)) {
                    Iterator<Player> it = players.iterator();
                    myStatsSubject = it.next();
                    highestStatsSubject = it.next();
                } else {
                    myStatsSubject = me;
                    players.remove(me);
                    highestStatsSubject = players.iterator().next();
                }
            } else {
                myStatsSubject = me;
            }

            // Reference comparison. The caption reads "me" whenever the subject is the me object,
            // including when both are null; otherwise it shows the player's name.
            meLabel.setText(myStatsSubject == me ? getString(R.string.me) : myStatsSubject.getName());
            highestLabel.setText(highestStatsSubject == null ? getString(R.string.highest) : highestStatsSubject.getName());
            // Value me/highest
            if (myStatsSubject == null) {
                longestWinStreakMeValue.setText("--");
                currentWinStreakMeValue.setText("--");
                playsTiedOnScoreMeValue.setText("--");
                ofWhichWonMeValue.setText("--");
            } else if (!deepstatsActive) {
                longestWinStreakMeValue.setText("7");
                currentWinStreakMeValue.setText("1");
                // Games recorded without points have no scores to tie on, so both tie rows show
                // "-".
                if (gameStats.getGame(getActivity()).getNoPoints()) {
                    playsTiedOnScoreMeValue.setText("-");
                    ofWhichWonMeValue.setText("-");
                } else {
                    playsTiedOnScoreMeValue.setText("5");
                    ofWhichWonMeValue.setText("2");
                }
            } else {
                // Computed per-player counts for the first column, each formatted as a bare
                // integer.
                longestWinStreakMeValue.setText(String.format("%1$d", gameStats.getWinningStreakForPlayer(myStatsSubject)));
                currentWinStreakMeValue.setText(String.format("%1$d", gameStats.getCurrentWinStreakForPlayer(myStatsSubject)));
                if (gameStats.getGame(getActivity()).getNoPoints()) {
                    playsTiedOnScoreMeValue.setText("-");
                    ofWhichWonMeValue.setText("-");
                } else {
                    playsTiedOnScoreMeValue.setText(String.format("%1$d", gameStats.getSameScoreCountForPlayer(myStatsSubject)));
                    ofWhichWonMeValue.setText(String.format("%1$d", gameStats.getBrokenTieCountForPlayer(myStatsSubject)));
                }
            }

            // With a second named player, the highest column shows that player's own counts.
            // Otherwise it shows the best value across all players together with who holds it.
            if (highestStatsSubject != null) {
                if (!deepstatsActive) {
                    longestWinStreakHighestValue.setText("3");
                    currentWinStreakHighestValue.setText("0");
                    if (gameStats.getGame(getActivity()).getNoPoints()) {
                        playsTiedOnScoreHighestValue.setText("-");
                        ofWhichWonHighestValue.setText("-");
                    } else {
                        playsTiedOnScoreHighestValue.setText("5");
                        ofWhichWonHighestValue.setText("3");
                    }
                } else {
                    longestWinStreakHighestValue.setText(String.format("%1$d", gameStats.getWinningStreakForPlayer(highestStatsSubject)));
                    currentWinStreakHighestValue.setText(String.format("%1$d", gameStats.getCurrentWinStreakForPlayer(highestStatsSubject)));
                    if (gameStats.getGame(getActivity()).getNoPoints()) {
                        playsTiedOnScoreHighestValue.setText("-");
                        ofWhichWonHighestValue.setText("-");
                    } else {
                        playsTiedOnScoreHighestValue.setText(String.format("%1$d", gameStats.getSameScoreCountForPlayer(highestStatsSubject)));
                        ofWhichWonHighestValue.setText(String.format("%1$d", gameStats.getBrokenTieCountForPlayer(highestStatsSubject)));
                    }
                }
            } else {
                // Sample values for the aggregate column when deep stats are inactive.
                if (!deepstatsActive) {
                    String longestWinStreakHighest = "14 (Mila";
                    String currentWinStreakHighest = "2 (Tom";
                    longestWinStreakHighestValue.setText(longestWinStreakHighest);
                    currentWinStreakHighestValue.setText(currentWinStreakHighest);
                    if (gameStats.getGame(getActivity()).getNoPoints()) {
                        playsTiedOnScoreHighestValue.setText("-");
                        ofWhichWonHighestValue.setText("-");
                    } else {
                        playsTiedOnScoreHighestValue.setText("7 (Mila)");
                        ofWhichWonHighestValue.setText("4 (of 7) (Mila)");
                    }
                } else {
                    // Unlike the cooperative branch, a zero streak here shows just "0" with no
                    // trailing space or names. A null streak shows "-".
                    BGSGameStats.Streak longestStreak = gameStats.getLongestWinningStreak(getActivity());
                    if (longestStreak != null) {
                        int streakCount = longestStreak.getStreak();
                        String streakPlayerString = "";
                        if (streakCount == 0) {
                            streakPlayerString = "0";
                        } else {
                            streakPlayerString = String.format("%1$d %2$s", streakCount, AppUtils.getPlayerLabel(getActivity(), longestStreak.getPlayers()));
                        }
                        longestWinStreakHighestValue.setText(streakPlayerString);
                    } else {
                        longestWinStreakHighestValue.setText("-");
                    }
                    BGSGameStats.Streak currentStreak = gameStats.getCurrentWinningStreak(getActivity());
                    if (currentStreak != null) {
                        int streakCount = currentStreak.getStreak();
                        String streakPlayerString = "";
                        if (streakCount == 0) {
                            streakPlayerString = "0";
                        } else {
                            streakPlayerString = String.format("%1$d %2$s", streakCount, AppUtils.getPlayerLabel(getActivity(), currentStreak.getPlayers()));
                        }
                        currentWinStreakHighestValue.setText(streakPlayerString);
                    } else {
                        currentWinStreakHighestValue.setText("-");
                    }
                    if (gameStats.getGame(getActivity()).getNoPoints()) {
                        playsTiedOnScoreHighestValue.setText("-");
                        ofWhichWonHighestValue.setText("-");
                    } else {
                        // Both lists name the players sharing the top value. An empty same-score
                        // list means no ties, so both tie rows show "-".
                        ArrayList<Player> playersWithMostSameScores = gameStats.getPlayersWithMostSameScores(getActivity());
                        ArrayList<Player> playersWithMostBrokenTies = gameStats.getPlayersWithMostBrokenTies(getActivity());
                        if (playersWithMostSameScores.size() == 0) {
                            playsTiedOnScoreHighestValue.setText("-");
                            ofWhichWonHighestValue.setText("-");
                        } else {
                            // The count is read from the first listed player and printed with
                            // getPlayerLabel for the whole list. A count of 5 shows "5 " followed
                            // by the label.
                            int playedCount = gameStats.getSameScoreCountForPlayer(playersWithMostSameScores.get(0));
                            String playedCountString = playedCount == 0 ? "0" : String.format("%1$d %2$s", playedCount, AppUtils.getPlayerLabel(getActivity(), playersWithMostSameScores));
                            playsTiedOnScoreHighestValue.setText(playedCountString);
                            // Ties exist but none was won, so the won column shows "0".
                            if (playersWithMostBrokenTies.size() == 0) {
                                ofWhichWonHighestValue.setText("0");
                            } else {
                                // Won and tie counts both come from the first broken-tie leader,
                                // then fill the resource format string with the label. For
                                // example, 4 won out of 7 tied passes 4, 7 and the label. A won
                                // count of 0 shows just "0".
                                int wonCount = gameStats.getBrokenTieCountForPlayer(playersWithMostBrokenTies.get(0));
                                int tieCount = gameStats.getSameScoreCountForPlayer(playersWithMostBrokenTies.get(0));
                                String wonCountString = wonCount == 0 ? "0" : String.format(getString(R.string.game_stats_broken_ties_detail_stats), wonCount, tieCount, AppUtils.getPlayerLabel(getActivity(), playersWithMostBrokenTies));
                                ofWhichWonHighestValue.setText(wonCountString);
                            }
                        }
                    }
                }
            }
        }
        // Bottom labels
        ImageView exampleLabel = parentView.findViewById(R.id.exampleLabel);
        // Without deep stats the bottom rows get sample values and the example marker becomes
        // visible. Tapping the marker casts the activity to GameOverviewActivity and asks it for
        // the deep-stats info popup. The return skips every computed value.
        if (!deepstatsActive) {
            newPlayersValue.setText("8");
            newPlayerWinsValue.setText("33%");
            averageRoundsValue.setText("3");
            startPlayerWinsValue.setText("41%");
            exampleLabel.setVisibility(View.VISIBLE);
            exampleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GameOverviewActivity) getActivity()).popupDeepstatsInfo();
                }
            });
            return;
        }

        // Bottom rows are computed for the selected player count, which is passed through as -1 if
        // it was never read.
        int newPlayerCount = gameStats.getNewPlayerCountForPlayerCount(selectedPlayerCount);
        Integer newPlayerWinPercentage = gameStats.getNewPlayerWinPercentageForPlayerCount(selectedPlayerCount);

        newPlayersValue.setText(String.format("%1$d", newPlayerCount));
        // A null percentage shows "-". Otherwise "%%" adds a literal percent sign, so 41 becomes
        // "41%".
        newPlayerWinsValue.setText(newPlayerWinPercentage == null ? "-" : String.format("%1$d%%", newPlayerWinPercentage));

        float averageRounds = gameStats.getAverageNumberOfRoundsForPlayerCount(selectedPlayerCount);
        // An average of exactly 0 is treated as no data and shows "-". Other values go through the
        // app's shared decimal formatter.
        averageRoundsValue.setText(averageRounds == 0 ? "-" : AppUtils.getDecimalFormatter().format(averageRounds));

        Integer startPlayerWinPercentage = gameStats.getStartPlayerWinPercentageForPlayerCount(selectedPlayerCount);
        startPlayerWinsValue.setText(startPlayerWinPercentage == null ? "-" : String.format("%1$d%%", startPlayerWinPercentage));
        // Real values are shown, so the example marker is removed from the layout rather than just
        // hidden.
        exampleLabel.setVisibility(View.GONE);
    }

    /**
     * Only calls the superclass; all state is loaded in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_detail_stats_page, container, false);
        // With any other host the fields keep their defaults and the layout is returned unfilled.
        if (getActivity() instanceof GameOverviewActivity) {
            gameStats = ((GameOverviewActivity) getActivity()).getGameStatsSubSelection();
            selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();
            deepstatsActive = ((GameOverviewActivity) getActivity()).isDeepstatsActive();
            // Labels are filled only when the activity supplied stats; the same check is repeated
            // inside updateLabels.
            if (gameStats != null) {
                updateLabels(rootView);
            }
        }
        return rootView;
    }

    /**
     * Stores the new stats even while detached. A later onCreateView replaces them with the
     * activity's current subset.
     */
    public void update(BGSGameStats gameStats) {
        this.gameStats = gameStats;
        if (getActivity() == null) {
            return;
        }
        // Re-reads the player count but not the deep-stats flag. Before the view exists, getView()
        // returns null and updateLabels does nothing.
        selectedPlayerCount = ((GameOverviewActivity) getActivity()).getSelectedPlayerCount();
        updateLabels(getView());
    }
}
