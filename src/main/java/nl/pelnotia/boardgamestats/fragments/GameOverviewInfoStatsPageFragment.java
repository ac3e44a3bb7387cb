/*
 * Fills the game overview's statistics page for a single game or a game group: play count with
 * notes on ignored and previously played plays, player and location counts, first and last play
 * dates, a header with either total play time or game type, and a pie chart of plays per player
 * count. Stats come from the hosting GameOverviewActivity in onCreateView, together with whether
 * this is the play stats overview, or arrive later through update. Both paths call updateLabels,
 * which returns early without a view, stats, or a game or group. The pie is drawn only once the
 * stats report they are loaded.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import nl.pelnotia.boardgamestats.R;
import nl.pelnotia.boardgamestats.database.Game;
import nl.pelnotia.boardgamestats.main.AppUtils;
import nl.pelnotia.boardgamestats.main.GameOverviewActivity;
import nl.pelnotia.boardgamestats.statistics.BGSGameStats;
import nl.pelnotia.boardgamestats.statistics.BGSPieGraph;
import nl.pelnotia.boardgamestats.statistics.GameGroup;

public class GameOverviewInfoStatsPageFragment extends Fragment {

    private BGSGameStats gameStats;
    private int selectedPlayerCount;
    /**
     * Read only in onCreateView from the host; update leaves it alone. When true, the header shows
     * total play time instead of the game type.
     */
    private boolean isPlayStatsOverview;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the page layout.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_game_info_stats_page, container, false);

        FragmentActivity activity = getActivity();
        if (activity instanceof GameOverviewActivity) {
            GameOverviewActivity goActivity = (GameOverviewActivity) activity;
            gameStats = goActivity.getGameStats();
            isPlayStatsOverview = goActivity.isPlayStatsOverview();
            if (gameStats != null) {

                updateLabels(rootView);
            }
        }

        return rootView;
    }

    public void update(BGSGameStats gameStats) {

        this.gameStats = gameStats;

        // A detached fragment only stores the stats, because updateLabels needs the activity for
        // strings, dates and the chart.
        if (getActivity() == null) {
            return;
        }

        updateLabels(getView());

    }

    private void updateLabels(View rootView) {

        if (rootView == null || gameStats == null) return;
        if (gameStats.getGame(getActivity()) == null && gameStats.getGameGroup() == null) return;

        AppUtils.hasDeepStats(getActivity());
        ((GameOverviewActivity) getActivity()).getFilterSettings();

        TextView playsLabel = (TextView) rootView.findViewById(R.id.valuePlays);
        TextView playersLabel = (TextView) rootView.findViewById(R.id.valuePlayers);
        TextView gamesLabel = (TextView) rootView.findViewById(R.id.valueGames);
        TextView firstPlayLabel = (TextView) rootView.findViewById(R.id.valueFirstPlay);
        TextView lastPlayLabel = (TextView) rootView.findViewById(R.id.valueLastPlay);
        TextView ignoredPlaysLabel = (TextView) rootView.findViewById(R.id.valueIgnoredPlays);
        TextView previousPlaysLabel = (TextView) rootView.findViewById(R.id.valuePreviousPlays);

        View ignoredPreviousLayout = rootView.findViewById(R.id.ignoredPreviousLayout);
        View ignoredPlaysLayout = rootView.findViewById(R.id.ignoredPlaysLayout);
        View previouslyPlayedLayout = rootView.findViewById(R.id.previouslyPlayedLayout);

        if (gameStats == null) {
            playsLabel.setText("...");
            playersLabel.setText("...");
            gamesLabel.setText("...");
            firstPlayLabel.setText("...");
            lastPlayLabel.setText("...");
            ignoredPreviousLayout.setVisibility(View.GONE);
        } else {
            final int gamePlayCount = gameStats.getPlayCount();
            final int ignoreCount = gameStats.getIgnoredCount();
            // Plays counted but not backed by real play records. For example, a play count of 12
            // with 9 real plays gives 3.
            final int previouslyPlayedCount = (gamePlayCount - gameStats.getRealPlaysCount());
            final boolean previouslyPlayed = gameStats.played();

            String gamePlayCountStr = String.format("%1$d", gamePlayCount);
            // A game flagged as played but with zero counted plays shows the "played" text instead
            // of "0".
            if (gamePlayCount == 0 && previouslyPlayed) {
                gamePlayCountStr = getString(R.string.played);
            }
            playsLabel.setText(gamePlayCountStr);

            // The combined row appears only when either count is positive, and each part is
            // toggled on its own. The comma after the previous count appears only when an ignored
            // count follows, e.g. "3, " then "2".
            if (ignoreCount + previouslyPlayedCount > 0) {
                ignoredPreviousLayout.setVisibility(View.VISIBLE);
                if (previouslyPlayedCount > 0) {
                    previouslyPlayedLayout.setVisibility(View.VISIBLE);
                    previousPlaysLabel.setText((String.format("%1$d", previouslyPlayedCount)) + (ignoreCount > 0 ? ", " : ""));
                } else {
                    previouslyPlayedLayout.setVisibility(View.GONE);
                }
                if (ignoreCount > 0) {
                    ignoredPlaysLayout.setVisibility(View.VISIBLE);
                    ignoredPlaysLabel.setText( (String.format("%1$d", ignoreCount)));
                } else {
                    ignoredPlaysLayout.setVisibility(View.GONE);
                }
            } else {
                ignoredPreviousLayout.setVisibility(View.GONE);
            }

            // The lambda captures this call's final counts, so the dialog matches the labels as
            // they were set here. It lists one line per fact that applies.
            ignoredPreviousLayout.setOnClickListener(view -> {

                StringBuilder finalText = new StringBuilder();
                // The singular string is used only for exactly 1; a count of 0 takes the plural
                // form.
                finalText.append(String.format(getString(gamePlayCount == 1 ? R.string.n_play : R.string.n_plays), gamePlayCount));
                finalText.append("\n");
                if (gamePlayCount == 0 && previouslyPlayed) {
                    finalText.append("\n");
                    finalText.append(getString(R.string.game_option_previously_played));
                }
                if (ignoreCount > 0) {
                    finalText.append("\n");
                    finalText.append(String.format(getString(R.string.label_count_ignored), ignoreCount));
                }
                if (previouslyPlayedCount > 0) {
                    finalText.append("\n");
                    finalText.append(String.format(getString(R.string.label_count_previously_played), previouslyPlayedCount));
                }

                AlertDialog alertDialog = new AlertDialog.Builder(GameOverviewInfoStatsPageFragment.this.getActivity()).setTitle(R.string.plays).
                        setMessage(finalText).
                        setPositiveButton(R.string.alert_OK, null).create();
                alertDialog.show();

            });


            // The short date style of the default locale, passed to the relative date formatter
            // for first and last play.
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

            // Named and anonymous players are added together. For example, 4 named and 2 anonymous
            // show 6.
            playersLabel.setText(String.format("%1$d", gameStats.getNamedPlayerCount() + gameStats.getAnonymousPlayerCount()));
            gamesLabel.setText(String.format("%1$d", gameStats.getLocationCount()));
            firstPlayLabel.setText(AppUtils.formatRelativeDate(getActivity(), gameStats.getFirstPlayDate(), format, false));
            lastPlayLabel.setText(AppUtils.formatRelativeDate(getActivity(), gameStats.getLastPlayDate(), format, false));
        }

        Game game = gameStats.getGame(getActivity());
        GameGroup gameGroup = gameStats.getGameGroup();

        ImageView gameTypeIcon = (ImageView) rootView.findViewById(R.id.gameTypeIcon);
        TextView gameTypeLabel = (TextView) rootView.findViewById(R.id.gameTypeLabel);
        if (isPlayStatsOverview) {
            gameTypeIcon.setVisibility(View.VISIBLE);
            gameTypeLabel.setVisibility(View.VISIBLE);
            gameTypeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.small_time_black));

            // The formatter gets the estimated total and whether it differs from the recorded
            // total. For example, 300 recorded and 340 estimated minutes pass 340 and true.
            int totalTime = gameStats.getTotalDurationMin();
            int totalEstimatedTime = gameStats.getEstimatedTotalDurationMin();
            gameTypeLabel.setText(AppUtils.formatTotalTime(getActivity(), totalEstimatedTime, totalTime != totalEstimatedTime, false));
        } else {
            // Otherwise the header shows the same game type info as the properties page.
            GameOverviewActivity.displayGameTypeInfo(getActivity(), game, gameGroup, gameTypeIcon, gameTypeLabel);
        }

        BGSPieGraph playerCountPie = (BGSPieGraph) rootView.findViewById(R.id.playerCountPie);
        if (gameStats.statsLoaded()) {
            playerCountPie.setVisibility(View.VISIBLE);

            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<BigDecimal> vals = new ArrayList<BigDecimal>();

            // One slice for each player count, skipping 0, labelled like "3p" and sized by the
            // number of plays at that count.
            Iterator<Integer> iterator = gameStats.getPlayerCounts().iterator();
            while (iterator.hasNext()) {

                Integer playerCount = iterator.next();
                if (playerCount == 0) {
                    continue;
                }
                int countFor = gameStats.getPlayCountForPlayerCount(playerCount);
                labels.add(playerCount + "p");
                vals.add(new BigDecimal(countFor));
            }
            // Opaque blue base color. The legend is drawn inside the pie and no percentages are
            // shown.
            playerCountPie.setBaseColor(Color.argb(255, 80, 155, 255));
            playerCountPie.setMaxLabels(null);
            playerCountPie.setLabels(labels);
            playerCountPie.setValues(vals);
            playerCountPie.setDrawPercentages(false);
            playerCountPie.setDrawLegendInPie(true);
            playerCountPie.setTitle(getText(R.string.player_counts).toString());

        } else {
            // INVISIBLE keeps the chart's space in the layout until the stats finish loading.
            playerCountPie.setVisibility(View.INVISIBLE);
        }

    }

}
